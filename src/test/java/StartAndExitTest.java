import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J1 start and J13 exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {
  @BeforeClass
  public static void start() {
    Emulator.start();
  }

  @Test
  public void j01_startShowsMainWithTheMidletNameAndPlaysTheWelcome() throws Exception {
    assertEquals("VoCo", Emulator.current().getTitle());
    assertEquals("Ivan Petrov", Emulator.get(Emulator.voco, "APP_VENDOR"));
    Emulator.waitFor("the welcome prompt", () -> Emulator.printedSince(0, "speaker: audio/x-wav").size() == 1, 5000);
    assertEquals(-39, Emulator.get(Emulator.voco, "PTT_KEY_CODE"));
  }

  @Test
  public void j13_exitClosesTheStoresAndThePromptPlayerAndEndsTheMidlet() throws Exception {
    Object manager = Emulator.get(Emulator.voco, "manager");
    Emulator.choose("Выход");
    assertNotSame(Emulator.voco, MIDletBridge.getCurrentMIDlet());
    assertEquals(Player.CLOSED, ((Player) Emulator.get(Emulator.voco.getClass().getClassLoader().loadClass("Studio"), "pl")).getState());
    for (String store : new String[] {"rmsVoice", "rmsCommand", "rmsOption"}) {
      try {
        ((RecordStore) Emulator.get(manager, store)).getNumRecords();
        fail(store + " is still open");
      } catch (RecordStoreNotOpenException expected) {
      }
    }
  }
}

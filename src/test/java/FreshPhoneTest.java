/*
 * Starts VoCo once for the whole class and checks it while no voice command is stored yet. The
 * tests run in name order and share one MIDlet, so each relies on the state the one before it
 * left. The first checks the main screen and the welcome prompt, the next two open the empty list
 * and run an announcement with nothing in it, the fourth stores commands through the manager by
 * reflection, and the last exits and checks that the stores and the prompt player were closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** VoCo on a phone with no commands yet: the start, the list and the announcement with nothing to list or announce (then a voice that fails), the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreshPhoneTest {
  @BeforeClass
  public static void start() {
    Emulator.start();
  }

  @Test
  public void test1_startShowsMainWithTheMidletNameAndPlaysTheWelcome() throws Exception {
    assertEquals("VoCo", Emulator.current().getTitle());
    assertEquals("Ivan Petrov", Emulator.get(Emulator.voco, "APP_VENDOR"));
    // The welcome prompt must be the only WAV line printed since the start, so counting from index
    // 0 covers all output.
    Emulator.waitFor("the welcome prompt", () -> Emulator.printedSince(0, "speaker: audio/x-wav").size() == 1, 5000);
    // Later tests send this field's value to the display to press the push-to-talk key.
    assertEquals(-39, Emulator.get(Emulator.voco, "PTT_KEY_CODE"));
  }

  @Test
  public void test2_deletingFromTheEmptyListDoesNothing() throws Exception {
    Emulator.choose("Список команд");
    Emulator.waitForScreen("ListCommand");
    List list = (List) Emulator.current();
    assertEquals(0, list.size());
    // The list's cmdDelete field is sent straight to the display rather than looked up among the
    // screen's commands.
    Emulator.display().commandAction((Command) Emulator.get(list, "cmdDelete"), list);
    assertEquals(0, list.size());
    Emulator.choose("Назад");
    Emulator.waitForScreen("Main");
  }

  @Test
  public void test3_announcingWithNoCommandsPlaysOnlyThePrompt() throws Exception {
    // Counting from the current size keeps this test's checks to the lines it causes.
    int from = Emulator.printed.size();
    Object main = Emulator.current();
    Emulator.display().keyRepeated(-39);
    Emulator.waitFor("the prompt", () -> Emulator.printedSince(from, "speaker:").size() == 1, 5000);
    // The main screen's announcement flag turns false once the announcement is over.
    Emulator.waitFor("the end of the announcement", () -> !(Boolean) Emulator.get(main, "announcement"), 5000);
    // The pause gives any further voice time to print, so a second line would still be caught by
    // the count.
    Thread.sleep(500);
    assertEquals(1, Emulator.printedSince(from, "speaker:").size());
    assertTrue(Emulator.printedSince(from, "speaker:").get(0).startsWith("speaker: audio/x-wav"));
  }

  @Test
  public void test4_aCommandWithNoVoiceIsNotStoredAndOneWithAnEmptyVoiceEndsTheAnnouncement() throws Exception {
    Object manager = Emulator.get(Emulator.voco, "manager");
    try {
      // The cast passes one null argument rather than a null varargs array, so create picks the
      // one-argument constructor; InvocationTargetException wraps whatever addVoiceCommand throws.
      Emulator.call(manager, "addVoiceCommand", Emulator.create("ClockCommand", (Object) null)); // the recording failed
      fail("stored with no voice");
    } catch (InvocationTargetException expected) {
    }
    assertEquals(0, Emulator.call(manager, "getNumRecords"));
    // An empty voice is accepted and stored, and the announcement that reaches it must still end.
    Emulator.call(manager, "addVoiceCommand", Emulator.create("ClockCommand", new byte[0]));
    Object main = Emulator.current();
    Emulator.display().keyRepeated(-39);
    Emulator.waitFor("the end of the announcement", () -> !(Boolean) Emulator.get(main, "announcement"), 5000);
  }

  @Test
  public void test5_exitClosesTheStoresAndThePromptPlayerAndEndsTheMidlet() throws Exception {
    Object manager = Emulator.get(Emulator.voco, "manager");
    Emulator.choose("Выход");
    assertNotSame(Emulator.voco, MIDletBridge.getCurrentMIDlet());
    // Studio is loaded through VoCo's class loader, and get reads a static field when it is given
    // a Class.
    Object studio = Emulator.voco.getClass().getClassLoader().loadClass("Studio");
    assertEquals(Player.CLOSED, ((Player) Emulator.get(studio, "pl")).getState());
    // Reading a closed RecordStore throws RecordStoreNotOpenException, which is what each pass
    // through this loop expects.
    for (String store : new String[] {"rmsVoice", "rmsCommand", "rmsOption"}) {
      try {
        ((RecordStore) Emulator.get(manager, store)).getNumRecords();
        fail(store + " is still open");
      } catch (RecordStoreNotOpenException expected) {
      }
    }
  }
}

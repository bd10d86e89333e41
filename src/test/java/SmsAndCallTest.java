/*
 * Starts VoCo and builds CallCommand and MessageCommand objects through its class loader, running
 * them by execute rather than through an announcement. The call is checked by the text of the
 * emulator's Message listener and by the closed stores. The SMS is checked by the "SMS to" line
 * that the emulated radio prints and by how many WAV prompts the countdown plays. The tests run in
 * name order on one emulator, and each starts its counts at the current size of the printed lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The call and the SMS, run as a picked command runs them: by its execute. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsAndCallTest {
  @BeforeClass
  public static void start() {
    Emulator.start();
  }

  @Test
  public void test1_callClosesTheStoresAndAsksTheDeviceToDial() throws Exception {
    List<String> requests = new Vector<>();
    // Collects the text of every message the emulator reports, which is where a platform request
    // shows up.
    Message.addListener((level, title, text, throwable) -> requests.add(text));
    // The command takes the number and a null second argument.
    Emulator.call(Emulator.create("CallCommand", "+79001234567", null), "execute", Emulator.voco);
    Emulator.waitFor("the request", () -> requests.contains(
        "MIDlet requests that the device handle the following URL: tel:+79001234567"), 5000);
    try {
      ((RecordStore) Emulator.get(Emulator.get(Emulator.voco, "manager"), "rmsCommand")).getNumRecords();
      fail("the stores are still open");
    } catch (RecordStoreNotOpenException expected) {
    }
    Emulator.choose("Список команд"); // VoCo goes on while the device dials: its list still goes back
    Emulator.waitForScreen("ListCommand");
    Emulator.choose("Назад");
    Emulator.waitForScreen("Main");
  }

  static void sendSms(String number) throws Exception {
    // The command takes the number, the text and a null last argument.
    Object sms = Emulator.create("MessageCommand", number, "Буду поздно", null);
    Emulator.call(sms, "execute", Emulator.voco);
    // The SMSSender screen runs the spoken countdown before sending.
    Emulator.waitForScreen("SMSSender");
  }

  @Test
  public void test2_smsCountsDownThenSendsTheTextAndGoesHome() throws Exception {
    int from = Emulator.printed.size();
    sendSms("+79007654321");
    Emulator.waitFor("the message", () -> Emulator.printedSince(from, "SMS to").size() == 1, 10000);
    assertEquals("SMS to sms://+79007654321: Буду поздно", Emulator.printedSince(from, "SMS to").get(0));
    assertEquals(6, Emulator.printedSince(from, "speaker: audio/x-wav").size()); // 5, 4, 3, 2, 1, "sended"
    Emulator.waitForScreen("Main");
  }

  @Test
  public void test3_longPttDuringTheCountdownSendsNothing() throws Exception {
    int from = Emulator.printed.size();
    sendSms("+79007654321");
    // A long press during the countdown cancels it and returns to Main.
    Emulator.display().keyRepeated(-39);
    Emulator.waitForScreen("Main");
    // The wait lasts long enough for a countdown left running to print further lines.
    Thread.sleep(2500);
    assertTrue(Emulator.printedSince(from, "SMS to").isEmpty());
    // One prompt may already have started before the key arrived.
    assertTrue(Emulator.printedSince(from, "speaker:").size() <= 1);
  }

  @Test
  public void test4_anSmsWithNoNumberIsNotSentNorSaidToBe() throws Exception {
    int from = Emulator.printed.size();
    // The countdown still runs with an empty number, but no message is sent.
    sendSms("");
    Emulator.waitForScreen("Main");
    assertTrue(Emulator.printedSince(from, "SMS to").isEmpty());
    assertEquals(5, Emulator.printedSince(from, "speaker: audio/x-wav").size()); // the countdown, no "sended"
  }
}

/*
 * Runs VoCo through calibration, creating one command of each type, the list, announcing with a
 * pick, frequency order and the clock, in name order. Each test relies on the commands and
 * counters that the earlier ones left. Recording is emulated: the microphone prints a line and a
 * tone plays first, and each stored voice is read back as WAV to check its length. The manager's
 * methods and the screens' private fields are reached by reflection through Emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The voice jobs in the order a user meets them: calibrate, create a command of each type,
 * list them, announce and pick, say the time; with the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceJobsTest {
  static final int PTT = 35; // the # key

  @BeforeClass
  public static void start() {
    Emulator.start();
  }

  static Object manager() {
    return Emulator.get(Emulator.voco, "manager");
  }

  @Test
  public void test1_calibratedKeyIsPttAndSurvivesARestart() throws Exception {
    // Calibrate takes the next key pressed as push-to-talk and returns to Main.
    Emulator.choose("Гарнитура");
    Emulator.waitForScreen("Calibrate");
    Emulator.display().keyPressed(PTT);
    Emulator.waitForScreen("Main");
    assertEquals(PTT, Emulator.get(Emulator.voco, "PTT_KEY_CODE"));
    Object before = Emulator.voco;
    // The value read from the new MIDlet instance shows that the calibrated key was kept across
    // the restart.
    Emulator.restart();
    assertTrue(before != Emulator.voco);
    assertEquals(PTT, Emulator.get(Emulator.voco, "PTT_KEY_CODE"));
  }

  /** Creates a command in "Создать" as a user does: its type, its fields, "Запись". */
  static void create(int type, String number, String text, int fields) throws Exception {
    Form form = Emulator.createForm(type);
    // The number of items on the form depends on the chosen type, for example 2 for a call and 1
    // for the clock.
    assertEquals(fields, form.size());
    if (number != null) ((TextField) Emulator.get(form, "txtNumber")).setString(number);
    if (text != null) ((TextField) Emulator.get(form, "txtMessage")).setString(text);
    int from = Emulator.printed.size();
    Emulator.choose("Запись");
    // Each recording prints one microphone line and plays one tone on the speaker.
    Emulator.waitFor("the recording", () -> Emulator.printedSince(from, "microphone:").size() == 1, 10000);
    assertTrue(Emulator.printedSince(from, "speaker: tone").size() == 1);
    Emulator.waitForScreen("Main");
  }

  @Test
  public void test2_eachTypeIsStoredWithAThreeSecondVoice() throws Exception {
    create(0, "+79001234567", null, 2);
    create(1, "+79007654321", "Буду поздно", 3);
    create(2, null, null, 1);
    create(3, null, null, 3);
    Object manager = manager();
    // The four commands get ids 1 to 4 in the order they were created.
    assertEquals(4, Emulator.call(manager, "getNumRecords"));
    String[] details = {"Позвонить на +79001234567",
        "Отправить на номер +79007654321 сообщение с текстом Буду поздно", "Сообщить время",
        "Запустить плеер\n\n\nСформировать плейлист автоматически\n"};
    for (int id = 1; id <= 4; id++) {
      assertEquals(details[id - 1], Emulator.call(Emulator.call(manager, "getVoiceCommand", id), "getDetails"));
      byte[] voice = (byte[]) Emulator.call(manager, "getSpeech", id);
      AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(voice));
      // Frames divided by frames per second gives the length in seconds, which must be 3 within
      // 0.2.
      assertEquals(3.0, wav.getFrameLength() / wav.getFormat().getFrameRate(), 0.2);
    }
  }

  /** Selects the command of this entry in the list; the details that its alert shows. */
  static String details(List list, String entry) {
    // Selecting an entry shows its details in an alert and plays its stored voice. Dismissing the
    // alert returns to the list.
    int i = 0;
    while (!list.getString(i).equals(entry)) i++;
    list.setSelectedIndex(i, true);
    Emulator.display().commandAction(List.SELECT_COMMAND, list);
    Emulator.waitForScreen("javax.microedition.lcdui.Alert");
    String details = ((Alert) Emulator.current()).getString();
    Emulator.display().commandAction(Alert.DISMISS_COMMAND, Emulator.current());
    Emulator.waitForScreen("ListCommand");
    return details;
  }

  @Test
  public void test3_listShowsDetailsPlaysTheVoiceAndDeletes() throws Exception {
    Emulator.choose("Список команд");
    Emulator.waitForScreen("ListCommand");
    List list = (List) Emulator.current();
    assertEquals(4, list.size());
    int from = Emulator.printed.size();
    assertTrue(details(list, "SMS на +79007654321").endsWith("с текстом Буду поздно"));
    // The stored voice plays as AMR.
    assertEquals(1, Emulator.printedSince(from, "speaker: audio/amr").size());

    assertEquals("Позвонить на +79001234567", details(list, "Позвонить на +79001234567"));
    // This deletes the entry selected last, the call.
    Emulator.choose("Удалить");
    assertEquals(3, list.size());
    assertEquals(3, Emulator.call(manager(), "getNumRecords"));
    // map turns a list index into a record id. After the deletion each remaining entry still
    // matches its record's toString.
    int[] map = (int[]) Emulator.get(list, "map"); // the rest still lead to their commands
    for (int i = 0; i < list.size(); i++)
      assertEquals(list.getString(i), Emulator.call(Emulator.call(manager(), "getVoiceCommand", map[i]), "toString"));
    Emulator.choose("Назад");
    Emulator.waitForScreen("Main");
  }

  @Test
  public void test4_pickedCommandRunsAndIsAnnouncedFirstNextTime() throws Exception {
    Object main = Emulator.current();
    int from = Emulator.printed.size();
    // A long press starts the announcement: a WAV prompt, then the stored voices in turn until the
    // clock's voice is playing.
    Emulator.display().keyRepeated(PTT);
    Emulator.waitFor("the clock's voice", () -> Emulator.get(main, "nowAnnouncing") != null
        && Emulator.get(main, "nowAnnouncing").getClass().getName().equals("ClockCommand"), 10000);
    assertEquals(1, Emulator.printedSince(from, "speaker: audio/x-wav").size()); // "select"
    assertEquals(2, Emulator.printedSince(from, "speaker: audio/amr").size()); // the other voice, the clock's
    // A short press while the clock's voice plays picks it, so the Clock screen runs and then
    // returns to Main.
    Emulator.display().keyPressed(PTT);
    Emulator.waitForScreen("Clock");
    Emulator.waitForScreen("Main");
    assertEquals(3, Emulator.printedSince(from, "speaker: audio/amr").size()); // the clock's again

    // The pick leaves the clock's id 3 in recordId and raises its frequency, so the next
    // announcement starts with it.
    Emulator.waitFor("the frequency", () -> (Integer) Emulator.get(main, "recordId") == 3
        && Emulator.get(main, "nowAnnouncing") == null, 5000);
    int again = Emulator.printed.size();
    Emulator.display().keyRepeated(PTT);
    // Two speaker lines mean the prompt and the first voice.
    Emulator.waitFor("the first voice", () -> Emulator.printedSince(again, "speaker:").size() == 2, 5000);
    assertEquals("ClockCommand", Emulator.get(main, "nowAnnouncing").getClass().getName());
    // The long wait lets every remaining voice play.
    Emulator.waitFor("the end of the announcement", () -> !(Boolean) Emulator.get(main, "announcement"), 15000);
  }

  @Test
  public void test5_commandsComeInDescendingFrequency() throws Exception {
    Object manager = manager();
    // Two increments put the SMS (id 2) at frequency 2, above the clock's 1 from the pick and the
    // player's 0. reset starts the iteration over.
    Emulator.call(manager, "incrementFrequency", 2);
    Emulator.call(manager, "incrementFrequency", 2);
    Emulator.call(manager, "reset");
    int[] order = new int[3];
    for (int i = 0; i < 3; i++) order[i] = (Integer) Emulator.call(manager, "nextRecord");
    assertArrayEquals(new int[] {2, 3, 4}, order); // frequencies 2, 1, 0
    // Only three records remain, so nothing follows the third.
    assertEquals(false, Emulator.call(manager, "hasNextRecord"));
    assertTrue(Emulator.call(Emulator.call(manager, "getVoiceCommand", 2), "getDetails").toString().endsWith("Буду поздно"));
  }

  @Test
  public void test6_clockSaysTheTimeAndGoesHome() throws Exception {
    int from = Emulator.printed.size();
    // The cast passes a single null argument, so the one-argument ClockCommand constructor is
    // used.
    Emulator.call(Emulator.create("ClockCommand", (Object) null), "execute", Emulator.voco);
    Emulator.waitForScreen("Clock");
    // Each prompt on the Clock screen's playlist plays as one WAV line before it returns to Main.
    String[] prompts = (String[]) Emulator.get(Emulator.current(), "playlist");
    Emulator.waitForScreen("Main");
    assertEquals(prompts.length, Emulator.printedSince(from, "speaker: audio/x-wav").size());

    Emulator.call(Emulator.create("ClockCommand", (Object) null), "execute", Emulator.voco);
    Emulator.waitForScreen("Clock");
    int cancelled = Emulator.printed.size();
    // A long press cancels the spoken time. At most one prompt may already have started.
    Emulator.display().keyRepeated(PTT);
    Emulator.waitForScreen("Main");
    Thread.sleep(700);
    assertTrue(Emulator.printedSince(cancelled, "speaker:").size() <= 1);
  }

  @Test
  public void test7_timeIsSaidInRussianWordForms() throws Exception {
    // The Clock is built on VoCo, and its hour and minute fields are set by reflection so
    // makePlaylist can be tried on fixed times.
    Object clock = Emulator.create("Clock", Emulator.voco);
    // Hours and minutes above 20 are split into tens and units. For example, 21:11 gives "20",
    // "1h", "hour1", then "11" and "minutes". The word forms follow the last digit.
    Object[][] cases = {
        {1, 0, "1h hour1 0 minutes"}, {2, 1, "2h hour2 1m minute1"}, {11, 2, "11 hours 2m minute2"},
        {21, 11, "20 1h hour1 11 minutes"}, {22, 21, "20 2h hour2 20 1m minute1"},
        {0, 22, "0 hours 20 2m minute2"}, {5, 25, "5 hours 20 5 minutes"}, {23, 30, "20 3 hour2 30 minutes"}};
    java.lang.reflect.Field hour = clock.getClass().getDeclaredField("hour");
    java.lang.reflect.Field minute = clock.getClass().getDeclaredField("minute");
    hour.setAccessible(true);
    minute.setAccessible(true);
    for (Object[] c : cases) {
      hour.set(clock, c[0]);
      minute.set(clock, c[1]);
      StringBuilder said = new StringBuilder();
      for (String prompt : (String[]) Emulator.call(clock, "makePlaylist")) {
        // Each prompt is a resource path that must exist on VoCo's class path.
        assertTrue(prompt + " is missing", Emulator.voco.getClass().getResource(prompt) != null);
        // Dropping the first character and the ".wav" ending leaves the word compared in the
        // cases.
        said.append(' ').append(prompt.substring(1, prompt.length() - ".wav".length()));
      }
      // The hour:minute message names the case that failed.
      assertEquals(c[0] + ":" + c[1], c[2], said.toString().trim());
    }
  }
}

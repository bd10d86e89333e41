/*
 * Writes WAV files and other files into the folder behind the phone's drives, then starts VoCo and
 * drives the player command's playlist form, the file browser, the Jukebox player and the about
 * alert against those files. The tests run in name order on one emulator, so the playlist test is
 * declared second but runs first. Played files show up as speaker lines that hold a file URL, and
 * played turns them into drive paths. The helpers select, open, add and items all work on
 * whichever List is on screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs on the phone's drives: the playlist, the file browser, the player, the about screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiemensJobsTest {
  /**
   * Folders 0 and 4 under this path appear as the drives "0:" ("Мои файлы") and "4:" ("Карта
   * памяти").
   */
  static final File drives = new File(System.getProperty("phone.drives"));

  /**
   * At 8000 frames a second with one unsigned byte per frame, each millisecond takes 8 bytes. For
   * example, 200 ms gives 1600 silent bytes and a frame length of 1600.
   */
  static void wav(String path, int millis) throws Exception {
    File file = new File(drives, path);
    file.getParentFile().mkdirs();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[millis * 8]),
        new AudioFormat(8000f, 8, 1, false, false), millis * 8), AudioFileFormat.Type.WAVE, file);
  }

  static void file(String path) throws Exception {
    File file = new File(drives, path);
    file.getParentFile().mkdirs();
    // The 1600 zero bytes carry no audio header, so this makes a file that is not music.
    Files.write(file.toPath(), new byte[1600]);
  }

  @BeforeClass
  public static void start() throws Exception {
    // The autofill and search checks later expect exactly c.mp3, a.wav and b.wav from these files.
    wav("0/Music/a.wav", 200);
    wav("0/Music/Rock/b.wav", 200);
    wav("0/Other/long.wav", 2000);
    file("0/Music/notes.txt");
    file("0/Docs/readme.txt");
    file("4/Sounds/c.mp3");
    Emulator.start();
  }

  /**
   * Selects the entry with exactly this label and fails if the current list has none.
   */
  static List select(String name) {
    List list = (List) Emulator.current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(name)) {
        list.setSelectedIndex(i, true);
        return list;
      }
    }
    throw new AssertionError("no " + name + " in " + list.getTitle());
  }

  static void open(String name, String title) {
    List list = select(name);
    // SELECT_COMMAND is what picking an entry sends, and the list title changes to the folder that
    // was opened.
    Emulator.display().commandAction(List.SELECT_COMMAND, list);
    Emulator.waitFor("the list " + title, () -> title.equals(Emulator.current().getTitle()), 5000);
  }

  static String[] items() {
    List list = (List) Emulator.current();
    String[] items = new String[list.size()];
    for (int i = 0; i < items.length; i++) items[i] = list.getString(i);
    return items;
  }

  /** "+" on an entry; the alert it gives, dismissed, or null. */
  static String add(String name) throws Exception {
    Object folder = select(name);
    Emulator.choose("+");
    // The pause gives "+" time to show an alert. If none is current after it, the result is null.
    Thread.sleep(300);
    if (!(Emulator.current() instanceof Alert)) return null;
    String text = ((Alert) Emulator.current()).getString();
    Emulator.display().commandAction(Alert.DISMISS_COMMAND, Emulator.current());
    // The wait checks by identity that dismissing the alert brings back the same folder list.
    Emulator.waitFor("the folder again", () -> Emulator.current() == folder, 5000);
    return text;
  }

  @Test
  public void test2_browserOpensFoldersPreviewsAndAddsMusic() throws Exception {
    // Type 3 is the player command, whose details start with "Запустить плеер".
    Form form = Emulator.createForm(3);
    Emulator.chooseOnItem((ChoiceGroup) Emulator.get(form, "plrPlaylist"), "Обзор");
    Emulator.waitFor("the root list", () -> "SIEMENS-S65".equals(Emulator.current().getTitle()), 5000);
    assertArrayEquals(new String[] {"Мои файлы", "Карта памяти"}, items());
    open("Мои файлы", "0:");
    // Each folder lists "/" (back to the root list) and ".." (up one level) first, then its
    // subfolders and files.
    assertArrayEquals(new String[] {"/", "..", "Docs", "Music", "Other"}, items());
    open("Music", "0:/Music");
    assertArrayEquals(new String[] {"/", "..", "Rock", "a.wav", "notes.txt"}, items());

    int from = Emulator.printed.size();
    Emulator.display().commandAction(List.SELECT_COMMAND, select("a.wav"));
    // Selecting a file plays it as a preview, which prints exactly one speaker line with its file
    // URL.
    assertEquals(1, Emulator.printedSince(from, "speaker: file:///0:/Music/a.wav").size());

    // A music file is added with no alert. "/" and ".." add nothing and give no alert.
    assertEquals(null, add("a.wav"));
    assertEquals(null, add("/"));
    assertEquals(null, add(".."));
    assertEquals("Формат файла notes.txt не поддерживается", add("notes.txt"));
    open("..", "0:");
    assertEquals("В папке 0:/Docs не найдено ни одного музыкального файла", add("Docs"));
    // Adding Music counts only a.wav: notes.txt is skipped and the file in the Rock subfolder is
    // not counted.
    assertEquals("Добавлено 1 файл(а, ов) из папки 0:/Music", add("Music"));
    open("/", "SIEMENS-S65");
    open("Карта памяти", "4:");
    assertArrayEquals(new String[] {"/", "..", "Sounds"}, items());

    Emulator.choose("Закрыть");
    Emulator.waitForScreen("CreateRecord");
    // Both additions of a.wav are kept in order, duplicates included. The shown entry is the bare
    // name with no folder or extension.
    assertEquals(Arrays.asList("0:/Music/a.wav", "0:/Music/a.wav"), Emulator.get(form, "playlist"));
    assertEquals("a", ((ChoiceGroup) Emulator.get(form, "plrPlaylist")).getString(1));
    Emulator.choose("Назад");
    Emulator.waitForScreen("Main");
  }

  @Test
  public void test1_playlistIsFoundClearedAndStoredWithItsOptions() throws Exception {
    Form form = Emulator.createForm(3);
    ChoiceGroup shown = (ChoiceGroup) Emulator.get(form, "plrPlaylist");
    java.util.List<String> found = Arrays.asList("4:/Sounds/c.mp3", "0:/Music/a.wav", "0:/Music/Rock/b.wav");
    Emulator.chooseOnItem(shown, "Автозаполнение");
    // Autofill fills the playlist in the background, with drive 4's file ahead of drive 0's and
    // Rock's file found as well.
    Emulator.waitFor("the search", () -> found.equals(Emulator.get(form, "playlist")), 5000);
    Emulator.waitForScreen("CreateRecord");
    assertEquals("b", shown.getString(2));

    shown.setSelectedIndex(1, true);
    // The selected entry, index 1 (a.wav), is the one removed.
    Emulator.chooseOnItem(shown, "Удалить выдел.");
    Emulator.waitFor("the deletion", () -> ((Vector<?>) Emulator.get(form, "playlist")).size() == 2, 5000);
    Emulator.waitForScreen("CreateRecord");
    assertEquals(Arrays.asList("4:/Sounds/c.mp3", "0:/Music/Rock/b.wav"), Emulator.get(form, "playlist"));
    assertEquals(2, shown.size());
    // Clearing empties the shown list and the playlist at once, with no wait needed.
    Emulator.chooseOnItem(shown, "Очистить");
    assertEquals(0, shown.size());
    assertEquals(0, ((Vector<?>) Emulator.get(form, "playlist")).size());

    Emulator.chooseOnItem(shown, "Автозаполнение");
    Emulator.waitFor("the search", () -> found.equals(Emulator.get(form, "playlist")), 5000);
    Emulator.waitForScreen("CreateRecord");
    ((ChoiceGroup) Emulator.get(form, "plrOption")).setSelectedFlags(new boolean[] {true, true});
    Emulator.choose("Запись");
    // Recording ends on Main, and the form check keeps a Main-less in-between state from passing.
    Emulator.waitFor("the recording", () -> Emulator.current() != form && Emulator.current().getClass().getName().equals("Main"), 10000);
    // The command just stored has id 1 because this emulator run stored nothing before it.
    Object stored = Emulator.call(Emulator.get(Emulator.voco, "manager"), "getVoiceCommand", 1);
    assertEquals("Запустить плеер\n\nПовторять плейлист\nВ случайном порядке\n\nПлейлист:\nc\na\nb\n", Emulator.call(stored, "getDetails"));
  }

  static java.util.List<String> played(int from) {
    java.util.List<String> files = new Vector<>();
    for (String line : Emulator.printedSince(from, "speaker: file:///")) files.add(line.substring(17, line.indexOf(',')));
    return files;
  }

  static void play(String[] playlist, boolean repeat, boolean shuffle) throws Exception {
    // The PlayerCommand is given the playlist, repeat, shuffle and a null last argument, and
    // execute runs it on VoCo as a picked command would.
    Emulator.call(Emulator.create("PlayerCommand", playlist, repeat, shuffle, null), "execute", Emulator.voco);
    Emulator.waitForScreen("Jukebox");
  }

  @Test
  public void test3_playerPlaysSkipsRepeatsAndResumes() throws Exception {
    int from = Emulator.printed.size();
    // long.wav lasts 2000 ms, so the 2500 ms pauses below would outlast it if it played on.
    play(new String[] {"0:/Other/long.wav", "0:/Music/a.wav"}, false, false);
    Object jukebox = Emulator.current();
    Emulator.waitFor("the first file", () -> played(from).size() == 1, 5000);
    // pauseApp with another screen shown acts as an incoming call. No new file may start while it
    // lasts.
    MIDletBridge.getMIDletAccess(Emulator.voco).pauseApp(); // a call comes in
    Emulator.display().setCurrent(new Form("Входящий звонок"));
    Thread.sleep(2500);
    assertEquals(1, played(from).size());
    MIDletBridge.getMIDletAccess(Emulator.voco).startApp();
    Emulator.waitFor("the player again", () -> Emulator.current() == jukebox, 5000);
    MIDletBridge.getMIDletAccess(Emulator.voco).pauseApp(); // and another
    Emulator.display().setCurrent(new Form("Входящий звонок"));
    Thread.sleep(2500);
    // The second entry is long.wav again, started over when the app was resumed.
    assertEquals(2, played(from).size());
    MIDletBridge.getMIDletAccess(Emulator.voco).startApp();
    Emulator.waitFor("the player again", () -> Emulator.current() == jukebox, 5000);
    // A short press skips the long file. a.wav then ends the playlist because repeat is off, which
    // returns to Main.
    Emulator.display().keyPressed(-39);
    Emulator.waitForScreen("Main");
    assertEquals(Arrays.asList("0:/Other/long.wav", "0:/Other/long.wav", "0:/Other/long.wav", "0:/Music/a.wav"), played(from));

    int again = Emulator.printed.size();
    play(new String[] {"0:/Music/a.wav", "0:/Music/Rock/b.wav"}, true, true);
    // With repeat on, a fourth played file means the playlist started over. A long press then
    // stops it.
    Emulator.waitFor("a repeat", () -> played(again).size() >= 4, 5000);
    Emulator.display().keyRepeated(-39);
    Emulator.waitForScreen("Main");
    // Shuffle lets the first round come in either order, but it must hold both files.
    java.util.List<String> firstRound = played(again).subList(0, 2);
    assertTrue(firstRound.contains("0:/Music/a.wav") && firstRound.contains("0:/Music/Rock/b.wav"));
    Thread.sleep(100);
    int stopped = played(again).size();
    Thread.sleep(500);
    // Nothing more is played in the 500 ms after the stop.
    assertEquals(stopped, played(again).size());
    // Resuming after the stop must leave Main on screen and not bring the player back.
    MIDletBridge.getMIDletAccess(Emulator.voco).pauseApp();
    MIDletBridge.getMIDletAccess(Emulator.voco).startApp();
    Thread.sleep(300);
    assertEquals("Main", Emulator.current().getClass().getName());
  }

  @Test
  public void test4_emptyPlaylistIsFilledBySearchAndOneThatCannotBeReadEnds() throws Exception {
    int from = Emulator.printed.size();
    // An empty playlist is filled by the same search as autofill, played once in that order, and
    // then ends on Main.
    play(new String[0], false, false);
    Emulator.waitForScreen("Main");
    assertEquals(Arrays.asList("4:/Sounds/c.mp3", "0:/Music/a.wav", "0:/Music/Rock/b.wav"), played(from));

    wav("0/Other/gone.wav", 1000);
    int again = Emulator.printed.size();
    play(new String[] {"0:/Other/gone.wav"}, true, false);
    Emulator.waitFor("the file", () -> played(again).size() == 1, 5000);
    // The file is deleted while it plays. With repeat on, the next round cannot read it and the
    // player must still end on Main.
    assertTrue(new File(drives, "0/Other/gone.wav").delete()); // the file is deleted meanwhile
    Emulator.waitForScreen("Main");
  }

  @Test
  public void test5_aboutShowsVersionPlatformMemoryAndFreeDisk() throws Exception {
    Emulator.choose("О приложении");
    Emulator.waitForScreen("javax.microedition.lcdui.Alert");
    String about = ((Alert) Emulator.current()).getString();
    assertTrue(about.startsWith("VoCo вер. 1.0.0\n"));
    assertTrue(about.contains("Телефон:\n SIEMENS-S65\n"));
    assertTrue(about.contains("Свободно Java-памяти:\n "));
    // (?s) lets .* run across line breaks, so only the number of Кб after "Свободно на диске:" is
    // kept.
    long free = Long.parseLong(about.replaceAll("(?s).*Свободно на диске:\n (\\d+) Кб.*", "$1"));
    // The result is checked against the usable space of drive 0's folder in KiB, within 1%,
    // because free space can change meanwhile.
    assertEquals(new File(drives, "0").getUsableSpace() / 1024, free, free / 100);
    Emulator.display().commandAction(Alert.DISMISS_COMMAND, Emulator.current());
  }
}

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts VoCo in MicroEmulator's Headless emulator as the emulator loads a MIDlet (its MIDlet class
 * loader, the JAD's properties, the Siemens S65 device of stubs/) and drives it as a user would.
 * VoCo's own classes live in that class loader: their fields are reached by reflection.
 */
final class Emulator {
  /** The lines printed to standard output since the start: the speaker, the microphone, the SMS radio. */
  static final List<String> printed = new Vector<>();
  /**
   * The MIDlet under test. restart replaces it with the new instance, so read it anew each time
   * rather than keeping a copy.
   */
  static MIDlet voco;

  static void start() {
    PrintStream console = System.out;
    // Every write still reaches the console. Bytes are gathered until a newline and only then
    // decoded, so a UTF-8 character split across two writes stays whole. The trimmed line, without
    // its carriage return, goes to printed; a last line with no newline is never added.
    System.setOut(new PrintStream(new ByteArrayOutputStream() {
      public synchronized void write(byte[] b, int off, int len) {
        console.write(b, off, len);
        for (int i = off; i < off + len; i++) {
          if (b[i] == '\n') {
            printed.add(new String(toByteArray(), StandardCharsets.UTF_8).trim());
            reset();
          } else write(b[i]);
        }
      }
    }, true, StandardCharsets.UTF_8));
    // Needs the system properties voco.classes and voco.jad to be set.
    Headless.main(new String[] {"--appclasspath", System.getProperty("voco.classes"),
        "--propertiesjad", System.getProperty("voco.jad"),
        "--device", "org/microemu/device/default/siemens-s65.xml", "VoCo"});
    voco = MIDletBridge.getCurrentMIDlet();
    // Headless.main may return before VoCo shows anything.
    waitForScreen("Main");
  }

  /** Ends VoCo as the phone does when it is switched off, and starts it anew. */
  static void restart() throws Exception {
    // Common keeps both its instance and startMidlet private, so they are reached by reflection.
    Field common = org.microemu.app.Common.class.getDeclaredField("instance");
    common.setAccessible(true);
    Method startMidlet = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    startMidlet.setAccessible(true);
    // The class is VoCo's own, loaded by its MIDlet class loader, so the new instance comes from
    // that same loader.
    startMidlet.invoke(common.get(null), voco.getClass(), MIDletBridge.getMIDletAccess());
    voco = MIDletBridge.getCurrentMIDlet();
    waitForScreen("Main");
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(voco).getDisplayAccess();
  }

  static Displayable current() {
    return display().getCurrent();
  }

  /**
   * Polls every 20 ms, and checks the condition once even when millis is 0. An interrupt fails the
   * test rather than ending the wait quietly.
   */
  static void waitFor(String what, BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static void waitForScreen(String className) {
    // Compares the full class name: VoCo's screens have bare names such as "Main", while the
    // platform's need theirs, such as "javax.microedition.lcdui.Alert". current() is null until
    // the first screen.
    waitFor("the screen " + className, () -> current() != null && current().getClass().getName().equals(className), 20000);
  }

  /** Chooses the command of this label on the current screen, as the soft keys and the menu do. */
  static void choose(String label) throws Exception {
    Displayable screen = current();
    // Displayable does not make its commands public.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    for (Object command : (Vector<?>) getCommands.invoke(screen)) {
      if (((Command) command).getLabel().equals(label)) {
        // The first command with the label wins. Going through the display makes the screen's own
        // listener receive it.
        display().commandAction((Command) command, screen);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen.getClass().getName());
  }

  /** Opens "Создать" and picks the type of command there, as the form's pop-up tells the form. */
  static Form createForm(int type) throws Exception {
    choose("Создать");
    waitForScreen("CreateRecord");
    Form form = (Form) current();
    ChoiceGroup recType = (ChoiceGroup) get(form, "recType");
    // MIDP does not call the ItemStateListener for a change the program makes, so the form is told
    // directly on the next line.
    recType.setSelectedIndex(type, true);
    ((ItemStateListener) form).itemStateChanged(recType);
    return form;
  }

  /** Chooses a command of an item, as the phone's menu does for the item in focus. */
  static void chooseOnItem(Item item, String label) {
    // The commands and the listener are private fields of the item.
    for (Object command : (Vector<?>) get(item, "commands")) {
      if (((Command) command).getLabel().equals(label)) {
        ((ItemCommandListener) get(item, "commandListener")).commandAction((Command) command, item);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on the item " + item.getLabel());
  }

  /** The lines printed since line from that start with prefix. */
  static List<String> printedSince(int from, String prefix) {
    List<String> lines = new ArrayList<>();
    // Vector locks on itself when adding, so holding its lock keeps the writer out while the
    // sublist is read. A from beyond the size throws.
    synchronized (printed) {
      for (String line : printed.subList(from, printed.size())) if (line.startsWith(prefix)) lines.add(line);
    }
    return lines;
  }

  /** A field of a VoCo object, or a static one of a VoCo class. */
  static Object get(Object object, String field) {
    // For a Class, the static field is read and the object passed to get is ignored. The subclass
    // is searched first, so its field hides a superclass field of the same name.
    for (Class<?> c = object instanceof Class ? (Class<?>) object : object.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
      } catch (NoSuchFieldException e) {
        continue;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + field);
  }

  /** A new object of a VoCo class, by its constructor that takes as many arguments. */
  static Object create(String className, Object... args) throws Exception {
    for (Constructor<?> c : voco.getClass().getClassLoader().loadClass(className).getConstructors()) {
      // Only public constructors are tried, and the first with the right count wins, whatever its
      // argument types. A single null must be cast to Object to count as one argument rather than
      // as the array.
      if (c.getParameterCount() == args.length) return c.newInstance(args);
    }
    throw new NoSuchMethodException(className);
  }

  /** Calls a method of a VoCo object, its own or inherited, by its name and number of arguments. */
  static Object call(Object object, String method, Object... args) throws Exception {
    // Nothing tells apart overloads with the same count: the first one listed wins. Whatever the
    // method throws comes wrapped in InvocationTargetException.
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(object, args);
        }
      }
    }
    throw new NoSuchMethodException(method);
  }
}

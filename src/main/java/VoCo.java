/*
 * Runs the application as a MIDlet. The constructor builds the main screen with its menu commands
 * and loads the database manager, the background image and the saved settings. commandAction sends
 * each menu command to its own screen, and other screens call back through home, startPlayer,
 * startSender and showAlert. The Jukebox that startPlayer shows is kept in saved, so pauseApp can
 * pause it and startApp can return to it instead of showing the main screen; home clears it.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Настоящий виртуальный помощник!
 *
 */
public class VoCo extends MIDlet implements CommandListener {
  // displayable
  private Display display = Display.getDisplay(this);
  /**
   * MIDP puts lower priority numbers more prominently, so Создать (1) and the command list (2)
   * come first and Выход (99) last.
   */
  private Command cmdExit = new Command("Выход", Command.BACK, 99);
  private Command cmdCalibrate = new Command("Гарнитура", Command.SCREEN, 97);
  private Command cmdCommands = new Command("Список команд", Command.SCREEN, 2);
  private Command cmdNewRecord = new Command("Создать", "Новая команда", Command.SCREEN, 1);
  private Command cmdAbout = new Command("О приложении", Command.SCREEN, 98);

  Command cmdOK = new Command("OK", Command.OK, 0);
  /**
   * Other screens use these two instances directly: SMSSender adds cmdBack and compares commands
   * against it by reference, so they must stay these same objects.
   */
  Command cmdBack = new Command("Назад", Command.BACK, 99);

  // главный экран и база данных
  private Main main;
  DatabaseManager manager;

  // хранится экран плеера при покидании приложения
  private Jukebox saved = null;

  public VoCo() {
	main = new Main(this);
	main.setCommandListener(this);
	main.addCommand(cmdExit);
	main.addCommand(cmdCalibrate);
	main.addCommand(cmdCommands);
	main.addCommand(cmdNewRecord);
	main.addCommand(cmdAbout);

	// If DatabaseManager cannot be created, manager stays null and loadSettings below throws. The
	// separate try absorbs that, so construction still completes. A failed image load leaves
	// background null.
	try {
	  manager = new DatabaseManager();
	  background = Image.createImage("/back.png");
	} catch (Exception ex) {
	}

	try {
	  manager.loadSettings(this);
	} catch (Exception e) {
	}
  }

  /**Показывает главный экран с приветствием либо возвращает сохранённый экран плеера.*/
  public void startApp() {
	// Only a fresh start with no player screen kept shows the main screen and plays the welcome
	// clip.
	if (saved == null) {
	  home();
	  try { Studio.getStudioVoice(Studio.WELCOME).start(); }
	  catch (Exception exc) { }
	} else {
	  display.setCurrent(saved);
	}
  }

  /**Приостанавливает плеер.*/
  public void pauseApp() {
	if (saved != null) saved.pause();
  }

  /**Подчищаем после себя постелю.*/
  public void destroyApp(boolean unconditional) {
	// Cleanup runs only for a conditional call, which is the one commandAction makes on Выход.
	if (!unconditional) {
	  try {
		manager.closeDatabase();
		Studio.finalize();
	  } catch (Exception ex) {
	  }
	}
  }

  /**Обрабатывает нажатие кнопок.*/
  public void commandAction(Command command, Displayable displayable) {
	if (command == cmdExit) {
	  // Cleanup must be done here, because under MIDP the platform does not call destroyApp after
	  // notifyDestroyed.
	  destroyApp(false);
	  notifyDestroyed();
	} else if (command == cmdCalibrate) {
	  display.setCurrent(new Calibrate(this));
	} else if (command == cmdNewRecord) {
	  display.setCurrent(new CreateRecord(this));
	} else if (command == cmdCommands) {
	  display.setCurrent(new ListCommand(this));
	} else if (command == cmdAbout) {
	  about();
	}
  }

  /**Возвращает на главную страницу.*/
  public boolean home() {
	// Clearing saved means the next startApp shows the main screen with the greeting instead of
	// the player.
	saved = null;
	display.setCurrent(main);
	return true;
  }

  /**Показывает часы.*/
  public void showClock() { display.setCurrent(new Clock(this)); }

  /**Запускает плеер.*/
  public void startPlayer(PlayerCommand pc) {
	// The new Jukebox is both shown and kept, so it survives a pause and resume of the
	// application.
	display.setCurrent(saved = new Jukebox(this, pc));
  }

  /**Запускает отправку сообщения.*/
  public void startSender(MessageCommand mc) {
	display.setCurrent(new SMSSender(this, mc));
  }

  /**Показывает Алерт.*/
  public void showAlert(Alert alert) {
	display.setCurrent(alert);
  }

  // PLATFORM DEPENDING CONSTANTS======================================================
  public int PTT_KEY_CODE = -39;
  /**
   * These platform values are used elsewhere; RECORD_LENGTH is in milliseconds, and
   * VoiceCommand.play sleeps that long before closing playback.
   */
  public String CAPTURE_TYPE = "capture://audio";
  public String VOICE_TYPE = "audio/amr";
  public String RECORD_CONTROL = "RecordControl";
  public String VOLUME_CONTROL = "VolumeControl";
  public int RECORD_LENGTH = 3000;

  // global resources are here...
  public Image background;

  /**
   * These are read from the application descriptor while the instance is being initialised.
   */
  public final String APP_NAME = getAppProperty("MIDlet-Name");
  public final String APP_VENDOR = getAppProperty("MIDlet-Vendor");
  public final String APP_VERSION = getAppProperty("MIDlet-Version");
  

  // not interactive about function
  public void about() {
	// Collecting garbage first makes the free memory figure below reflect the heap after
	// collection.
	System.gc();

	StringBuffer sb = new StringBuffer();

	sb.append(APP_NAME).append(" вер. ").append(APP_VERSION).append("\n\n");
	sb.append("Разработка:\n Иван Петров\n\n");
	sb.append("Замечания и предложения присылайте на\n feedback@mail.example\n\n");
	sb.append("Посетите также сайт\n voco.example\n\n");

	// System.getProperty returns null for an unknown key, and StringBuffer then appends the text
	// null.
	sb.append("Телефон:\n ")
			.append(System.getProperty("microedition.platform"))
			.append("\n\n");
	sb.append("Процессор:\n ")
			.append(System.getProperty("com.siemens.mp.cpuclock"))
			.append("\n\n");
	sb.append("Версия ПО:\n ")
			.append(System.getProperty("com.siemens.mp.osversion"))
			.append("\n\n");
	sb.append("IMEI:\n ").append(System.getProperty("com.siemens.mp.imei"))
			.append("\n\n");

	Runtime rt = Runtime.getRuntime();
	// Integer division truncates to whole kilobytes, for example 1536000 bytes gives 1500.
	sb.append("Свободно Java-памяти:\n ").append(rt.freeMemory() / 1024).
		append(" Кб\n\n");
	sb.append("Всего Java-памяти:\n ").append(rt.totalMemory() / 1024).
		append(" Кб\n\n");

	// An exception from the Siemens File call is absorbed, so the rest of the text is still shown.
	try {
	  sb.append("Свободно на диске:\n ").append(
		  File.spaceAvailable() / 1024).append(" Кб\n\n");
	} catch (Exception e) {
	  // do nothing
	}

	Alert a = new Alert("О приложении", sb.toString(), null, null);
	// With FOREVER the alert stays until the user dismisses it.
	a.setTimeout(Alert.FOREVER);

	showAlert(a);
  }

}

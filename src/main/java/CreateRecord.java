/*
 * Form for defining a new voice command: the user picks an action type, fills the fields that type
 * needs, then records the voice sample that will trigger it. applyType rebuilds the items under
 * the type popup. cmdRecord runs record() on a separate thread, passes the resulting command to
 * voco.manager.addVoiceCommand and then goes home. For the player type, the playlist Vector holds
 * full file paths, while plrPlaylist shows their bare names at the same indices, so every add,
 * clear or delete changes both together.
 */
import browser.AutoSearch;
import browser.Browser65;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Интерфейс создания новой команды.
 */
public class CreateRecord extends Form
implements CommandListener,ItemStateListener,ItemCommandListener {
  VoCo voco;

  /**
   * Positions in this array must equal each command class's TYPE constant, since the selected
   * index is switched on directly; the call entry is 0 and the clock entry 2.
   */
  private String[] recTypeItems = {"Позвонить","Отправить SMS","Сообщить время",
                                   "Включить плеер"};
  ChoiceGroup recType = new ChoiceGroup("Нужно",ChoiceGroup.POPUP,recTypeItems,null);
  /**
   * The phone number is used by both the call and SMS types, up to 64 characters.
   */
  TextField txtNumber = new TextField("на номер",null,64,TextField.PHONENUMBER);
  /**
   * The SMS text is capped at 160 characters.
   */
  TextField txtMessage = new TextField("с текстом",null,160,TextField.ANY);

  private Command cmdRecord = new Command("Запись",Command.OK,0);
  /**
   * Lower priority values come first, so the playlist menu is ordered Обзор, Автозаполнение,
   * Удалить выдел., Очистить.
   */
  private Command cmdAddFiles = new Command("Обзор",Command.ITEM,0);
  private Command cmdClear = new Command("Очистить",Command.ITEM,3);
  private Command cmdAuto = new Command("Автозаполнение",Command.ITEM,1);
  private Command cmdDeleteSelected = new Command("Удалить выдел.",Command.ITEM,2);

  private String[] plrOptionItems = {"Повторять","Перемешивать"};
  ChoiceGroup plrOption = new ChoiceGroup("Параметры воспроизведения",
                          ChoiceGroup.MULTIPLE,plrOptionItems,null);
  /**
   * Full paths of the chosen files. Element i is kept aligned with entry i of plrPlaylist.
   */
  Vector playlist = new Vector();
  private ChoiceGroup plrPlaylist = new ChoiceGroup("Плейлист",ChoiceGroup.MULTIPLE);

  /**
   * Held only while the file browser is open, and cleared by its close notifier.
   */
  private Browser65 browser;

  public CreateRecord(VoCo voco) {
    super("Создать команду");
    this.voco=voco;
    this.setCommandListener(this);
    setItemStateListener(this);
    addCommand(cmdRecord);
    addCommand(this.voco.cmdBack);
    append(recType);
    // Called after the popup is appended, so the form holds exactly the one item that applyType
    // keeps.
    applyType();

    // These commands belong to the playlist item and arrive in commandAction(Command, Item).
    plrPlaylist.setItemCommandListener(this);
    plrPlaylist.addCommand(cmdAddFiles);
    plrPlaylist.addCommand(cmdClear);
    plrPlaylist.addCommand(cmdAuto);
    plrPlaylist.addCommand(cmdDeleteSelected);
  }
  /**
   * Обработчик команд.
   */
  public void commandAction(Command command, Displayable displayable) {
     if (command == voco.cmdBack) {
       // Teardown happens only when voco.home() succeeds; otherwise the form is left intact.
       if (voco.home()) {
         setItemStateListener(null);
         setCommandListener(null);
         deleteAll();
         plrPlaylist.deleteAll();
         recType.deleteAll();
         removeCommand(cmdRecord);
         removeCommand(voco.cmdBack);
         playlist.removeAllElements();
         playlist=null;
         voco=null;
       }
     }
     else
     if (command == cmdRecord) {
       // Recording sleeps for seconds, so it runs off the event thread to keep the interface
       // responsive.
       Thread recordThread = new Thread() {
         public void run() {
           byte[] voiceData = record();
           VoiceCommand newCmd = null;
           switch (recType.getSelectedIndex()) {
             case CallCommand.TYPE:
               newCmd = new CallCommand(txtNumber.getString(),voiceData);
               break;
             case MessageCommand.TYPE:
               newCmd = new MessageCommand(txtNumber.getString(),txtMessage.getString(),voiceData);
               break;
             case ClockCommand.TYPE:
               newCmd = new ClockCommand(voiceData);
               break;
             case PlayerCommand.TYPE:
               String[] listArray = new String[playlist.size()];
               for (int i=0;i<listArray.length;i++) {
                 listArray[i]=(String)playlist.elementAt(i);
               }
               // Option 0 is repeat and option 1 is shuffle, in plrOptionItems order.
               newCmd = new PlayerCommand(listArray,plrOption.isSelected(0),
                                          plrOption.isSelected(1),voiceData);
               break;
           }
           // An error while storing the command is ignored, and the form still returns home.
           try {
             voco.manager.addVoiceCommand(newCmd);
           } catch (Exception ex) { }
           // This handler does not read the Displayable argument, so null is passed.
           commandAction(voco.cmdBack,(Displayable)null);
         }
       };
       recordThread.start();
     }
  }
  /**
   * Вызывается при выборе типа команды, меняет отображение.
   */
  public void itemStateChanged(Item item) {
   if (item == recType) {
    applyType();
   }
  }
  /**
   * Формирование отображения для различных типов команд.
   */
  private void applyType() {
    // Everything after index 0, the type popup, is removed before the fields for the new type are
    // appended.
    while (size()>1) {
      delete(1);
    }
    switch (recType.getSelectedIndex()) {
      case CallCommand.TYPE:
        append(txtNumber);
        break;
      case MessageCommand.TYPE:
        append(txtNumber);
        append(txtMessage);
        break;
      case ClockCommand.TYPE:
        break;
      case PlayerCommand.TYPE:
        append(plrOption);
        append(plrPlaylist);
        break;
    }
  }
  /**
   * Запись голоса.
   * @return Записанные данные или null при ошибке.
   */
  final byte[] record() {
    // Back and Record are removed so neither can be triggered while capture is in progress.
    this.removeCommand(voco.cmdBack);
    this.removeCommand(cmdRecord);
    deleteAll();
    append("Приготовьтесь к записи...");
    // The buffer starts at 50000 bytes and grows as needed.
    ByteArrayOutputStream output = new ByteArrayOutputStream(50000);
    Player player = null;
    try {
        player = Manager.createPlayer(voco.CAPTURE_TYPE);
        player.realize();
        RecordControl recordControl =
            (RecordControl)player.getControl(voco.RECORD_CONTROL);
        try {
          // Gain is raised to 100 where a VolumeControl exists; a missing control leads to an
          // exception that is caught without stopping the capture.
          VolumeControl volumeControl =
              (VolumeControl)player.getControl(voco.VOLUME_CONTROL);
          volumeControl.setLevel(100);
        }
        catch (Exception ex) {
        }
        recordControl.setRecordStream(output);
        // A two-second pause lets the user read the prompt before capture starts.
        Thread.sleep(2000);
        player.start();
        // A short beep at MIDI note 60, lasting 100 ms at full volume, signals the moment to
        // speak.
        Manager.playTone(60,100,100);
        append("Говорите!");
        // Index 0 is the prepare message, so after this only the speak prompt remains.
        delete(0);
        recordControl.startRecord();
        // Recording lasts voco.RECORD_LENGTH milliseconds, then commit writes the captured data
        // into output.
        Thread.sleep(voco.RECORD_LENGTH);
        recordControl.commit();
        player.close();
        byte[] voiceData = output.toByteArray();
        output.close();
        return voiceData;
    } catch (Exception er) {
      if (player != null) player.close();
      return null;
    }
  }

  public void commandAction(Command command, Item item) {
    if (command==cmdAuto) {
      // поиск файлов мелодий
      Form splash = new Form("Подождите");
      splash.append("Идет поиск мелодий. Это может занять несколько минут.");
      Display.getDisplay(voco).setCurrent(splash);
      // callSerially defers the search until the event thread has handled the splash screen, and
      // the form comes back once the search finishes.
      Display.getDisplay(voco).callSerially(new Runnable() {
        public void run() {
          String[] filesArray = AutoSearch.findFiles();
          for (int i=0;i<filesArray.length;i++) {
            playlist.addElement(filesArray[i]);
            // The shown name is the part after the last slash without its extension. For example,
            // /Music/song.mp3 becomes song, and a name with no dot is kept whole.
            String name=filesArray[i].substring(filesArray[i].lastIndexOf('/')+1);
            plrPlaylist.append(name.indexOf('.')<0?name:name.substring(0,name.lastIndexOf('.')),null);
          }
          Display.getDisplay(voco).setCurrent(CreateRecord.this);
        }
      });
    }
    else if (command==cmdAddFiles) {
      browser = new Browser65(Display.getDisplay(voco));
      // The notifier copies the browser's selected files into both lists, returns to this form and
      // drops the browser reference.
      browser.setCloseNotifier(new Runnable() {
        public void run() {
          String[] filesArray = browser.getSelectedFiles();
          for (int i=0;i<filesArray.length;i++) {
            playlist.addElement(filesArray[i]);
            String name=filesArray[i].substring(filesArray[i].lastIndexOf('/')+1);
            plrPlaylist.append(name.indexOf('.')<0?name:name.substring(0,name.lastIndexOf('.')),null);
          }
          Display.getDisplay(voco).setCurrent(CreateRecord.this);
          browser=null;
        }
      });
    }
    else if (command==cmdClear) {
      // Both lists are emptied together to keep their indices matched.
      playlist.removeAllElements();
      plrPlaylist.deleteAll();
    }
    else if (command==cmdDeleteSelected) {
      Form splash = new Form("Подождите");
      // getSelectedFlags returns the number of selected entries, which is shown in the message.
      splash.append("Идет удаление. " +
                      "Удаляется "+
                      plrPlaylist.getSelectedFlags(
                          new boolean[plrPlaylist.size()])+
                      " элемент(а, ов).");
      Display.getDisplay(voco).setCurrent(splash);
      Display.getDisplay(voco).callSerially(new Runnable() {
        public void run() {
          // Walking from the end keeps the unvisited lower indices valid while entries are
          // removed. Each removal hits the same index in both lists.
          for (int i=plrPlaylist.size()-1;i>=0;i--) {
            if (plrPlaylist.isSelected(i)) {
              try {
                playlist.removeElementAt(i);
                plrPlaylist.delete(i);
              } catch (Exception ex) { }
            }
          }
          Display.getDisplay(voco).setCurrent(CreateRecord.this);
        }
      });

    }
  }

}

/*
 * Speaks the current time by playing a chain of WAV clips while showing it as HH:MM. The time is
 * read once at construction, and makePlaylist turns it into resource paths. showNotify starts the
 * first clip, and playerUpdate starts each next one on END_OF_MEDIA, returning home after the
 * last. Back or a held PTT key also goes home, which releases Studio only if voco.home() succeeds.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Сообщение текущего времени.
 */
public class Clock extends Canvas implements CommandListener,PlayerListener {
  private VoCo voco;
  private int hour;
  private int minute;
  private String[] playlist;
  private int current=0;

  public Clock(VoCo voco) {
    this.voco=voco;

    setTitle("Текущее время");

    // Hour and minute are captured once, so neither the display nor the speech updates while the
    // screen stays open.
    Calendar calendar = Calendar.getInstance();
    hour=calendar.get(Calendar.HOUR_OF_DAY);
    minute=calendar.get(Calendar.MINUTE);

    setCommandListener(this);
    addCommand(this.voco.cmdBack);

    playlist=makePlaylist();
  }
  /**
   * Запуск проигрывания первого файла.
   */
  public void showNotify() {
    try {
      // Resetting the index makes each new showing restart the announcement from the first clip.
      current=0;
      Player player = Studio.getStudioVoice(playlist[current]);
      player.addPlayerListener(this);
      player.start();
    }
    catch (Exception ex) {}
  }
  /**
   * Отображение времени.
   */
  public void paint(Graphics g) {
    g.drawImage(voco.background,getWidth()/2,0,Graphics.TOP|Graphics.HCENTER);
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
    g.setColor(0xffffff);
    StringBuffer buf = new StringBuffer();
    if (hour<10) buf.append('0');
    buf.append(hour).append(':');
    if (minute<10) buf.append('0');
    buf.append(minute);
    g.drawString(buf.toString(),getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.BASELINE);
  }
  /**
   * Поиск нажатия кнопки гарнитуры.
   */
  public void keyRepeated(int keyCode) {
    // Only repeat events are handled here, so holding the PTT button leaves the screen.
    if (keyCode==voco.PTT_KEY_CODE) {
      commandAction(voco.cmdBack,this);
    }
  }
  /**
   * Начатие проигрывания следующей композиции.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    if (PlayerListener.END_OF_MEDIA.equals(event)) {
      // The finished player is unhooked before the next one is created, so it sends this listener
      // no further events.
      player.removePlayerListener(this);
      current++;
      if (current<playlist.length) {
        try {
          player = Studio.getStudioVoice(playlist[current]);
          player.addPlayerListener(this);
          player.start();
        }
        catch (Exception ex) {}
      }
      else {
        // After the last clip the screen closes on its own, as if back were chosen.
        commandAction(voco.cmdBack,this);
      }
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == voco.cmdBack) {
      if (voco.home()) {
        Studio.finalize();
        setCommandListener(null);
        this.removeCommand(voco.cmdBack);
        voco=null;
      }
    }
  }
  /**
   * Формирование плейлиста проигрывателя.
   */
  private String[] makePlaylist() {
    // Clips are queued for the hour number, an hour word, the minute number and a minute word,
    // with numbers above twenty split into tens and units. For 21:34 the list is /20.wav, /1h.wav,
    // /hour1.wav, /30.wav, /4.wav, /minute2.wav.
    Vector temp = new Vector();
    // Ones and twos, including the units of 21 and 22, use separate h-suffixed clips instead of
    // the plain number clip.
    if ((hour==1)||(hour==2)) {
      temp.addElement(Integer.toString(hour)+"h.wav");
    }
    else {
      if (hour<21) {
        temp.addElement(Integer.toString(hour)+".wav");
      }
      else {
        temp.addElement("20.wav");
        if ((hour-20==1)||(hour-20==2)) {
          temp.addElement(Integer.toString(hour-20)+"h.wav");
        }
        else {
          temp.addElement(Integer.toString(hour-20)+".wav");
        }
      }
    }
    // hour1.wav follows hours ending in 1 except 11, hour2.wav the listed hours ending in 2 to 4,
    // and hours.wav the rest, such as 0 and 5 to 20.
    if ((hour%10==1)&&(hour!=11)) {
      temp.addElement("hour1.wav");
    }
    else {
      if ((hour==2)||(hour==3)||(hour==4)||(hour==22)||(hour==23)||(hour==24)) {
        temp.addElement("hour2.wav");
      }
      else {
        temp.addElement("hours.wav");
      }
    }
    if ((minute==1)||(minute==2)) {
      temp.addElement(Integer.toString(minute)+"m.wav");
    }
    else {
      // Minutes below 21 and whole tens have a single clip, so 40 plays 40.wav. Otherwise the tens
      // clip is followed by the units, so 47 plays 40.wav then 7.wav.
      if ((minute<21)||(minute%10==0)) {
        temp.addElement(Integer.toString(minute)+".wav");
      }
      else {
        temp.addElement(Integer.toString((minute/10)*10)+".wav");
        if ((minute-minute/10*10==1)||(minute-minute/10*10==2)) {
          temp.addElement(Integer.toString(minute-minute/10*10)+"m.wav");
        }
        else {
          temp.addElement(Integer.toString(minute-minute/10*10)+".wav");
        }
      }
    }
    // Minute words follow the same endings rule as hours. Endings 2 to 4 count only after twenty,
    // so 12 to 14 get minutes.wav.
    if ((minute%10==1)&&(minute!=11)) {
      temp.addElement("minute1.wav");
    }
    else {
      if ((minute==2)||(minute==3)||(minute==4)||
          ((minute>20)&&((minute%10==2)||(minute%10==3)||(minute%10==4)))) {
        temp.addElement("minute2.wav");
      }
      else {
        temp.addElement("minutes.wav");
      }
    }
    String[] playlist = new String[temp.size()];
    for (int i=0;i<temp.size();i++) {
      playlist[i]="/"+temp.elementAt(i);
    }
    temp.removeAllElements();
    return playlist;
  }
}

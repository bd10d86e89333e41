/*
 * Home canvas that draws the app name, vendor, version and a live clock, repainted every 50 ms by
 * a timer while shown. Holding the push-to-talk key starts an announcement: a studio prompt plays,
 * then Announcer chains one player per stored command in frequency order, publishing each as
 * nowAnnouncing. A press during that run picks the command being heard: it stops playback, calls
 * play and execute on that command, and increments its frequency. announcement, nowAnnouncing and
 * recordId are shared between the key handlers and Announcer threads, and the
 * recordId/nowAnnouncing pair is written and read under this object's lock.
 */
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Main extends Canvas {
  VoCo voco;
  private static class RefreshTimerTask extends TimerTask {
    private final Main owner;

    private RefreshTimerTask(Main owner) {
      this.owner=owner;
    }

    public void run() {
      owner.repaint();
    }
  }

  private Timer timer=new Timer();
  private TimerTask refresh;

  public Main(VoCo voco) {
    this.voco=voco;
    setTitle(this.voco.APP_NAME);
  }

  public void paint(Graphics g) {
    g.drawImage(voco.background,getWidth()/2,0,Graphics.TOP|Graphics.HCENTER);

    Font fontBig=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
    Font fontSmall=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);

    g.setFont(fontBig);
    g.setColor(0x00FFFFFF);
    g.drawString(voco.APP_NAME,getWidth()/2,(getHeight()+fontBig.getHeight())/2,Graphics.BASELINE|Graphics.HCENTER);

    g.setFont(fontSmall);
    g.drawString(voco.APP_VENDOR,getWidth()/2,fontSmall.getHeight(),Graphics.BASELINE|Graphics.HCENTER);
    g.drawString(voco.APP_VERSION,0,getHeight(),Graphics.BASELINE|Graphics.LEFT);

    Calendar c=Calendar.getInstance();

    int hh=c.get(Calendar.HOUR_OF_DAY);
    int mm=c.get(Calendar.MINUTE);
    int ss=c.get(Calendar.SECOND);
    int year=c.get(Calendar.YEAR);
    int month=c.get(Calendar.MONTH)+1; //from 0 (January)
    int day=c.get(Calendar.DAY_OF_MONTH);

    StringBuffer sb=new StringBuffer();
    // Zero-pads each field, so 9:05:07 is drawn as 09:05:07.
    if (hh<10) sb.append('0');
    sb.append(hh).append(':');
    if (mm<10) sb.append('0');
    sb.append(mm).append(':');
    if (ss<10) sb.append('0');
    sb.append(ss);
    g.drawString(sb.toString(),getWidth()/2,getHeight()/2+fontBig.getHeight(),Graphics.BASELINE|Graphics.HCENTER);

    sb.setLength(0);
    if (day<10) sb.append('0');
    sb.append(day).append('.');
    if (month<10) sb.append('0');
    sb.append(month).append('.');
    sb.append(year);
    g.drawString(sb.toString(),getWidth()/2,getHeight()/2+fontBig.getHeight()+fontSmall.getHeight(),Graphics.BASELINE|Graphics.HCENTER);
  }

  public void showNotify() {
    // A new task is created each time because a cancelled TimerTask cannot be scheduled again. The
    // 50 ms delay and period keep the seconds display current.
    refresh=new RefreshTimerTask(this);
    timer.schedule(refresh,50,50);
  }
  
  public void hideNotify() {
    if (refresh!=null) refresh.cancel();
  }

  public void keyPressed(int keyCode) {
    if (keyCode==voco.PTT_KEY_CODE) synchronized (this) {
      // The fields are copied inside the synchronized block, so the command and its record id come
      // from the same Announcer update even if announcing moves on.
      if (announcement&&nowAnnouncing!=null) new Thread() {
        private final VoiceCommand command=nowAnnouncing; //as announced at the press
        private final int id=recordId;

        public void run() {
          // Closing the current player stops the chain, since Announcer only continues on
          // END_OF_MEDIA.
          panic();
          announcement=false;
          command.play(voco);
          command.execute(voco);
          try {
            voco.manager.incrementFrequency(id);
          } catch (Exception e) {
          }
          nowAnnouncing=null;
        }
      }.start();
    }
  }

  public void keyReleased(int keyCode) {
    if (keyCode==voco.PTT_KEY_CODE&&!announcement) {
    }
  }

  public void keyRepeated(int keyCode) {
    if (keyCode==voco.PTT_KEY_CODE&&!announcement) {
      announcement=true; //no nowAnnouncing thread/player yet
      nowAnnouncing=null;
      announce();
     }
  }
  boolean announcement=false; //announcement in progress
  VoiceCommand nowAnnouncing=null; //command being announced (executed on key press)

  int recordId=0;
  Player player=null;

  /**
   * Rewinds the enumeration before the prompt so Announcer starts from the most used command. With
   * no records, the prompt says so and the chain then finds nothing and ends.
   */
  public void announce() {
    try {
      voco.manager.reset();
      player=Studio.getStudioVoice(voco.manager.getNumRecords()==0?Studio.YOU_HAVE_NO_COMMANDS:Studio.SELECT_A_COMMAND);
      player.addPlayerListener(new Announcer()); 
      player.start();
    } catch (Exception e) {
      panic();
    }
  }

  class Announcer implements PlayerListener { //constructing new player for each voice command
    private Announcer() {}

    /**
     * The work runs on a new thread rather than inside the listener callback. The finished player
     * is closed before the next one is built, and when no record remains the flags are cleared to
     * end the announcement.
     */
    public void playerUpdate(final Player _player, String event, Object object) {
      if (END_OF_MEDIA.equals(event)) {
        new Thread() {
          public void run() {
            try {
              _player.removePlayerListener(Announcer.this);
              _player.close();
              if (voco.manager.hasNextRecord()) {
                int recordId=voco.manager.nextRecord();
                VoiceCommand vcmd=voco.manager.getVoiceCommand(recordId);
                vcmd.voice=voco.manager.getSpeech(recordId);
                Player next=Manager.createPlayer(new ByteArrayInputStream(vcmd.voice),voco.VOICE_TYPE);
                try {
                  // Volume control is optional: if it is unavailable or fails, the clip still
                  // plays at its default level.
                  VolumeControl vc=(VolumeControl)next.getControl(voco.VOLUME_CONTROL);
                  vc.setLevel(100);
                } catch (Exception e) {
                }
                next.addPlayerListener(Announcer.this);
                player=next;
                player.start();
                synchronized (Main.this) {
                  Main.this.recordId=recordId;
                  nowAnnouncing=vcmd;
                }
              } else synchronized (Main.this) {
                announcement=false;
                nowAnnouncing=null;
              }
            } catch (Exception e) {
              panic();
            }
          }
        }.start();
      }
    }
  }

  /**
   * Shared stop path for errors and for picking a command: closes whatever player is current and
   * clears the flag.
   */
  public void panic() {
    if (player!=null) player.close();
    announcement=false;
  }  
}

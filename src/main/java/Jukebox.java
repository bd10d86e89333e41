/*
 * Canvas that plays a list of files one after another with MMAPI players, showing the current name
 * and position. showNotify does the start-up on the display's serial queue: it fills an empty
 * playlist from AutoSearch.findFiles(), resumes an existing player, or advances current to the
 * first file that opens. Each END_OF_MEDIA closes the finished player and advances the same index,
 * wrapping to the start when repeat is set. Pressing the push-to-talk key forces that step to skip
 * a track, and holding it returns home. current and player are the shared state, with current -1
 * meaning nothing chosen yet.
 */
import browser.AutoSearch;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Jukebox extends Canvas implements CommandListener, PlayerListener {
  private VoCo voco;
  private String[] playlist;
  private int current=-1;
  private boolean repeat;
  private boolean shuffle;
  private Player player=null;

  public Jukebox(VoCo voco, PlayerCommand pcmd) {
    this.voco=voco;
    setTitle("Плеер");
    setCommandListener(this);
    addCommand(this.voco.cmdBack);
    playlist=pcmd.playlist;
    repeat=pcmd.repeat;
    if (pcmd.shuffle) {
      shuffle=true;
      shuffle();
    }
    current=-1;
  }

  public void showNotify() {
    Display.getDisplay(voco).callSerially(new Runnable() {
      public void run() {
        try {
          if (playlist.length==0) {
            playlist=AutoSearch.findFiles();
            if (shuffle) shuffle();
          }
          // A player left from an earlier showing is resumed rather than restarting the list.
          if (player!=null) { player.start(); return; }  //resume existing player
        } catch (Exception e) { stop(); }
        boolean searching=true;
        // Each failed open is swallowed and current still advances, so the loop ends on a playable
        // file or by leaving past the end.
        while(searching) {
          try {
            current++;
            if (current>=playlist.length) {
              commandAction(voco.cmdBack,null);
              searching=false;
            } else {
              player=Manager.createPlayer("file:///"+playlist[current]);
              player.addPlayerListener(Jukebox.this);
              player.start();
              searching=false;
            }
          } catch (Exception e) {}
        }       
        repaint();
      }
    });
  }
  
  public void pause() {
    if (player!=null) try { player.stop(); } catch (Exception e) {}
  }

  public void stop() {
    if (player!=null) {
      player.removePlayerListener(this);
      player.close();
      player=null;
    }
  }

  public void paint(Graphics g) {
    g.drawImage(voco.background,getWidth()/2,0,Graphics.TOP|Graphics.HCENTER);
    
    Font fontBig=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    Font fontSmall=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    
    g.setFont(fontBig);
    g.setColor(0x00FFFFFF); 
    if (current>-1) {
      // Drops the directory and the last extension: "music/a.b.mp3" is drawn as "a.b".
      String name=playlist[current].substring(playlist[current].lastIndexOf('/')+1);
      g.drawString(name.indexOf('.')<0?name:name.substring(0,name.lastIndexOf('.')),getWidth()/2,getHeight()/2,Graphics.BASELINE|Graphics.HCENTER);
    } else
      g.drawString("Поиск файлов...",getWidth()/2,getHeight()/2,Graphics.BASELINE|Graphics.HCENTER);
    
    g.setFont(fontSmall);
      
    // Shows the 1-based position, for example "2/10" when current is 1 of ten entries.
    if (current>-1) g.drawString(new StringBuffer().append(Integer.toString(current+1)).append('/').append(Integer.toString(playlist.length)).toString(),0,getHeight(),Graphics.BASELINE|Graphics.LEFT);
  }

  public void keyRepeated(int keyCode) {
    if (keyCode==voco.PTT_KEY_CODE) {
      commandAction(voco.cmdBack,this);
    }
  }
  
  public void keyPressed(int keyCode) {
    if (keyCode==voco.PTT_KEY_CODE) {
      // Reuses the end-of-media path to close the current track and skip to the next one.
      playerUpdate(player,PlayerListener.END_OF_MEDIA,null);
    }
  }  

  public void playerUpdate(Player player, String event, Object object) {
    if (PlayerListener.END_OF_MEDIA.equals(event)) {
      player.removePlayerListener(this);
      player.close();
      boolean searching=true;
      // Failures count across wraps, so a repeating playlist with no playable entry stops after
      // one full pass instead of looping. With three bad entries, failed reaches 3 at the end of
      // the pass, and an empty list exits at once since 0>=0.
      int failed=0; //files in a row that could not be opened
      while(searching) {
        current++;
        if (current<playlist.length)
          try {
            this.player=Manager.createPlayer("file:///"+playlist[current]);
            this.player.addPlayerListener(this);
            this.player.start();
            repaint();
            searching=false;
          } catch (Exception e) { failed++; }
        else
          if (!repeat||failed>=playlist.length) {
            searching=false;
            commandAction(voco.cmdBack,this);
          } else {
            current=-1;
          }
      }
    }
  }

  /**
   * Tears down only when voco.home() accepts leaving. Afterwards voco is null, so this canvas must
   * not handle further events.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command==voco.cmdBack)
    if (voco.home()) {
      stop();
      setCommandListener(null);
      removeCommand(voco.cmdBack);
      voco=null;
    }
  }    
  
  private void shuffle() {
    Vector arr=new Vector();
    Vector shuff=new Vector();
    for (int i=0; i<playlist.length; i++)
      arr.addElement(playlist[i]);
	  
    Random rnd=new Random();
    int j;
    while (arr.size()>0) {
      // nextInt() can be negative and % keeps the sign, so abs maps the result into 0..size-1.
      // With size 4 and -7, -7%4 is -3, giving index 3.
      j=Math.abs(rnd.nextInt() % arr.size());
      shuff.addElement(arr.elementAt(j));
      arr.removeElementAt(j);
    }			
    // Writes back into the same array the PlayerCommand handed over, so its order changes too.
    for (int i=0; i<shuff.size(); i++)
      playlist[i]=(String)shuff.elementAt(i);
  }
}

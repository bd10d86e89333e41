/*
 * List screen of the stored voice commands in the manager's frequency order, where map turns a
 * list index into its record id. Selecting an entry shows the command's details in an alert and
 * plays its recorded speech. Delete removes the record from storage and from the list. Back
 * releases everything once voco.home() agrees.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ListCommand extends List implements CommandListener {
  private VoCo voco;
  private int[] map=null;
  private Command cmdDelete=new Command("Удалить",Command.SCREEN,1);
  private Player p=null;
  
  public ListCommand(VoCo voco) {
    super("Список команд",List.IMPLICIT);
    this.voco=voco;
    addCommand(this.voco.cmdBack);
    setCommandListener(this);
    try {
      // Rewinds the shared enumeration so the loop reads every record starting from the most used
      // one. Any failure leaves the list partly filled.
      this.voco.manager.reset();
      map=new int[this.voco.manager.getNumRecords()];
      for (int i=0; i<map.length; i++) {
        int recordId=this.voco.manager.nextRecord();
        append(this.voco.manager.getVoiceCommand(recordId).toString(),null);
        map[i]=recordId;
      }
      if (map.length>0) addCommand(cmdDelete);
    } catch (Exception e) {}
  }

  public void commandAction(Command command, Displayable displayable)  {
    if (command==List.SELECT_COMMAND) {
      if (getSelectedIndex()<0) return;
      int recordId=map[getSelectedIndex()];
      try {
        VoiceCommand vcmd=voco.manager.getVoiceCommand(recordId);
        Alert a=new Alert("Описание команды",vcmd.getDetails(),null,null);
        a.setTimeout(Alert.FOREVER);
        voco.showAlert(a);
        try {
          if (p!=null) p.close();
          // Any previous clip is closed first so only one preview player is kept.
          p=Manager.createPlayer(new ByteArrayInputStream(voco.manager.getSpeech(recordId)),voco.VOICE_TYPE);
          p.start();
        } catch (Exception e) {
        }
      } catch (Exception e) {
      }
    } else if (command==cmdDelete) {
      if (getSelectedIndex()<0) return;
      int sel=getSelectedIndex();
      int recordId=map[sel];
      try {
        voco.manager.deleteVoiceCommand(recordId);
        // Closing the gap keeps map aligned with list indices. For example, map [7,3,9] with sel 0
        // becomes [3,9,9] and the list has two entries, so the stale last slot is never read.
        for (int i=sel; i<map.length-1; i++)   //shift elems to left
          map[i]=map[i+1];
        delete(sel);
        if (size()==0) removeCommand(cmdDelete);
      } catch (Exception e) {
      }
    } else if (command==voco.cmdBack) {
      if (voco.home()) {
        setCommandListener(null);
        removeCommand(voco.cmdBack);
        removeCommand(cmdDelete);
        deleteAll();
        map=null;
        voco=null;
        if (p!=null) { try { p.close(); p=null; } catch (Exception e) {} }
      }
    }
  }
}

/*
 * Persists voice commands, their recorded speech and one setting in three MIDP record stores. Each
 * command is split across two stores under the same record id: the speech bytes go to the voice
 * store, and a serialized record goes to the command store. That record holds a type byte, a
 * use-frequency int, then type-specific fields. A live enumeration over the command store, ordered
 * by frequency with the most used first, drives the next/previous navigation callers use, and
 * incrementFrequency rewrites a record so that order shifts as commands are used. closeDatabase
 * must be the last call, since it destroys the enumeration and closes all three stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DatabaseManager {   
  private static final String VOICE_STORE="VoiceStore";
  private static final String COMMAND_STORE="CommandStore";   
  private static final String OPTION_STORE="OptionStore";
  private RecordStore rmsVoice;
  private RecordStore rmsCommand;
  private RecordStore rmsOption;
  /**
   * Built with keepUpdated true, so adds, deletes and setRecord calls on the command store show up
   * in it and are re-sorted without rebuilding it.
   */
  private RecordEnumeration enumCommand;
  
  public DatabaseManager() throws RecordStoreException {
    rmsVoice=RecordStore.openRecordStore(VOICE_STORE,true,RecordStore.AUTHMODE_PRIVATE,false);
    rmsCommand=RecordStore.openRecordStore(COMMAND_STORE,true,RecordStore.AUTHMODE_PRIVATE,false);
    rmsOption=RecordStore.openRecordStore(OPTION_STORE,true,RecordStore.AUTHMODE_PRIVATE,false);
    enumCommand=rmsCommand.enumerateRecords(null,new CommandFrequencyComparator(),true);
  }

  public void closeDatabase() throws RecordStoreException {
    enumCommand.destroy();
    rmsVoice.closeRecordStore();
    rmsCommand.closeRecordStore();
    rmsOption.closeRecordStore();
  }
  
  public void saveSettings(VoCo voco) throws RecordStoreException, IOException {
    while (rmsOption.getNumRecords()<1) rmsOption.addRecord(null,0,0); //to save settings
    ByteArrayOutputStream output=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(output);
    // One pass per setting, with the record id equal to i. Only i=1 (the push-to-talk key code)
    // exists, and output.reset() keeps each record from carrying the previous one's bytes.
    for (int i=1; i<2; i++) {
      output.reset();
      switch (i) {
        case 1:
          dos.writeInt(voco.PTT_KEY_CODE); break;
      }      
      byte[] data=output.toByteArray();
      rmsOption.setRecord(i,data,0,data.length);
    }    
    dos.close();
  }

  /**
   * Reads settings back by the same record ids saveSettings wrote. getRecord throws if nothing was
   * ever saved, leaving voco unchanged.
   */
  public void loadSettings(VoCo voco) throws RecordStoreException, IOException {
    for (int i=1; i<2; i++) {
      ByteArrayInputStream input=new ByteArrayInputStream(rmsOption.getRecord(i));
      DataInputStream dis=new DataInputStream(input);
      switch (i) {
        case 1:
          voco.PTT_KEY_CODE=dis.readInt(); break;
      }      
      dis.close();
    }   
  }
  
  /**
   * Serializes the command with frequency 0 and appends it. The voice record is added first, and
   * the two stores share ids only while every add and delete touches both in step.
   */
  public void addVoiceCommand(VoiceCommand vcmd) throws RecordStoreException, IOException {
    ByteArrayOutputStream output=new ByteArrayOutputStream();    
    DataOutputStream dos=new DataOutputStream(output);

    //Command part
    dos.writeByte(vcmd.getType());
    dos.writeInt(0); //initial frequency
    // MessageCommand extends CallCommand, so a message passes this branch too. Its record
    // therefore holds number then text, the order getVoiceCommand reads back.
    if (vcmd instanceof CallCommand) {
      CallCommand c=(CallCommand)vcmd;
      dos.writeUTF(c.number);
    }

    if (vcmd instanceof MessageCommand) {
      MessageCommand m=(MessageCommand)vcmd;
      dos.writeUTF(m.text);
    }
    
    if (vcmd instanceof PlayerCommand) {
      PlayerCommand pc=(PlayerCommand)vcmd;
      // The count is written before the flags and names so the reader can size the array first.
      dos.writeInt(pc.playlist.length);
      dos.writeBoolean(pc.repeat);
      dos.writeBoolean(pc.shuffle);
      for (int i=0; i<pc.playlist.length; i++)
        dos.writeUTF(pc.playlist[i]);
    }    
      
    byte[] data=output.toByteArray();
    dos.close();
    rmsVoice.addRecord(vcmd.voice,0,vcmd.voice.length);
    rmsCommand.addRecord(data,0,data.length);
  }

  /**
   * Uses the same layout as addVoiceCommand but overwrites an existing id with a caller-chosen
   * frequency. The voice record is rewritten only when voice is non-null, so commands decoded by
   * getVoiceCommand, which carry no voice, leave the stored speech untouched.
   */
  private void setVoiceCommand(int recordId, VoiceCommand vcmd, int freq) throws RecordStoreException, IOException {
    ByteArrayOutputStream output=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(output);

    //Command part
    dos.writeByte(vcmd.getType());
    dos.writeInt(freq);
    if (vcmd instanceof CallCommand) {
      CallCommand c=(CallCommand)vcmd;
      dos.writeUTF(c.number);
    }

    if (vcmd instanceof MessageCommand) {
      MessageCommand m=(MessageCommand)vcmd;
      dos.writeUTF(m.text);
    }
    
    if (vcmd instanceof PlayerCommand) {
      PlayerCommand pc=(PlayerCommand)vcmd;
      dos.writeInt(pc.playlist.length);
      dos.writeBoolean(pc.repeat);
      dos.writeBoolean(pc.shuffle);
      for (int i=0; i<pc.playlist.length; i++)
        dos.writeUTF(pc.playlist[i]);
    }    

    byte[] data=output.toByteArray();
    dos.close();
    rmsCommand.setRecord(recordId,data,0,data.length);
    if (vcmd.voice!=null) rmsVoice.setRecord(recordId,vcmd.voice,0,vcmd.voice.length);
  }
    
  private class CommandFrequencyComparator implements RecordComparator {
    /**
     * Reads only the leading type byte and frequency. If either record is too short to read, its
     * frequency stays 0. Example: f1=5 and f2=2 give PRECEDES, so rec1 is enumerated first.
     */
    public int compare(byte[] rec1, byte[] rec2) { //desc order, most frequents first
      int f1=0, f2=0;
      try {
        ByteArrayInputStream input=new ByteArrayInputStream(rec1);
        DataInputStream dis=new DataInputStream(input);
        dis.readByte(); //type
        f1=dis.readInt(); //frequency
        dis.close();

        input=new ByteArrayInputStream(rec2);
        dis=new DataInputStream(input);
        dis.readByte(); //type
        f2=dis.readInt(); //frequency
        dis.close(); 
      } catch (IOException e) {
      }
     
      if (f1<f2) return RecordComparator.FOLLOWS;
      if (f1>f2) return RecordComparator.PRECEDES;
      return RecordComparator.EQUIVALENT;
    }
  }

  public byte[] getSpeech(int recordId) throws RecordStoreException {
    return rmsVoice.getRecord(recordId);
  }
  
  /**
   * Decodes a command record into a VoiceCommand whose voice is null; fetch the speech separately
   * through getSpeech. An unrecognized type byte yields null.
   */
  public VoiceCommand getVoiceCommand(int recordId) throws RecordStoreException, IOException {
    ByteArrayInputStream input=new ByteArrayInputStream(rmsCommand.getRecord(recordId));
    DataInputStream dis=new DataInputStream(input);
    byte type=dis.readByte();
    dis.readInt(); //freq
    VoiceCommand vcmd=null;
    switch (type) {
      case CallCommand.TYPE:
        vcmd=new CallCommand(dis.readUTF(),null); break;
        
      case MessageCommand.TYPE:
        vcmd=new MessageCommand(dis.readUTF(),dis.readUTF(),null); break;
        
      case ClockCommand.TYPE:
        vcmd=new ClockCommand(null); break;

      case PlayerCommand.TYPE:
        String[] playlist=new String[dis.readInt()];
        boolean repeat=dis.readBoolean();
        boolean shuffle=dis.readBoolean();
        for (int i=0; i<playlist.length; i++)  
          playlist[i]=dis.readUTF();
        vcmd=new PlayerCommand(playlist,repeat,shuffle,null);
        break;
    }
    dis.close();
    return vcmd;
  }
  
  /**
   * Removes the same id from both stores, matching how addVoiceCommand pairs them.
   */
  public void deleteVoiceCommand(int recordId) throws RecordStoreException {
    rmsVoice.deleteRecord(recordId);
    rmsCommand.deleteRecord(recordId);
  }

  /**
   * Navigation follows the frequency order of enumCommand. Call reset() first to start from the
   * most used command.
   */
  public int nextRecord() throws RecordStoreException {
    return enumCommand.nextRecordId();
  }
  
  public int prevRecord() throws RecordStoreException {
    return enumCommand.previousRecordId();
  }
  
  public boolean hasNextRecord() throws RecordStoreException {
    return enumCommand.hasNextElement();
  }
  
  public boolean hasPrevRecord() throws RecordStoreException {
    return enumCommand.hasPreviousElement();
  }
  
  public void reset() throws RecordStoreException {
    enumCommand.reset();
  }
  
  public int getNumRecords() throws RecordStoreException {
    return rmsCommand.getNumRecords();
  }
    
  /**
   * Decodes the record with the same switch as getVoiceCommand and bumps the count, so 3 becomes
   * 4. It then re-encodes it through setVoiceCommand, after which the kept-updated enumeration
   * re-sorts it.
   */
  public void incrementFrequency(int recordId) throws RecordStoreException, IOException {
    ByteArrayInputStream input=new ByteArrayInputStream(rmsCommand.getRecord(recordId));
    DataInputStream dis=new DataInputStream(input);
    byte type=dis.readByte();
    int freq=dis.readInt(); //freq
    freq++;
    
    VoiceCommand vcmd=null;
    switch (type) {
      case CallCommand.TYPE:
        vcmd=new CallCommand(dis.readUTF(),null); break;
        
      case MessageCommand.TYPE:
        vcmd=new MessageCommand(dis.readUTF(),dis.readUTF(),null); break;
        
      case ClockCommand.TYPE:
        vcmd=new ClockCommand(null); break;

      case PlayerCommand.TYPE:
        String[] playlist=new String[dis.readInt()];
        boolean repeat=dis.readBoolean();
        boolean shuffle=dis.readBoolean();
        for (int i=0; i<playlist.length; i++)  
          playlist[i]=dis.readUTF();
        vcmd=new PlayerCommand(playlist,repeat,shuffle,null);
        break;
    }
    dis.close();
    
    setVoiceCommand(recordId,vcmd,freq);
  }
}

/** Запустить плеер.*/
public class PlayerCommand extends VoiceCommand {
  String[] playlist;
  boolean repeat;
  boolean shuffle;

  /**
   * getType returns this value to identify the command kind.
   */
  static final int TYPE = 0x03;

  public PlayerCommand(String[] playlist, boolean repeat, boolean shuffle, byte[] voice) {
	super(voice);

	this.playlist = playlist;
	this.repeat = repeat;
	this.shuffle = shuffle;
  }

  public int getType() {
	return TYPE;
  }

  public String toString() {
	return "Запустить плеер";
  }

  public String getDetails() {
	StringBuffer sb = new StringBuffer(toString()).append('\n');
	if (repeat) sb.append("\nПовторять плейлист");
	if (shuffle) sb.append("\nВ случайном порядке");
	sb.append("\n\n");
	// A null or empty playlist is shown as an automatically built one.
	if (playlist == null || playlist.length == 0) {
	  sb.append("Сформировать плейлист автоматически\n");
	} else {
	  sb.append("Плейлист:\n");
	  for (int i=0; i<playlist.length; i++) {
		// This keeps only the part after the last slash, so /music/song.mp3 becomes song.mp3; with
		// no slash lastIndexOf gives -1 and the whole string is kept.
		String name = playlist[i].substring(playlist[i].lastIndexOf('/')+1);
		// Only the last extension is removed: song.mp3 gives song and a.b.c gives a.b.
		sb.append(name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')))
		  .append('\n');
	  }
	}

	return sb.toString();
  }

  public void execute(VoCo midlet) {
	midlet.startPlayer(this);
  }

}

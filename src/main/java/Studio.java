/*
 * Plays bundled WAV resources one at a time. Each getStudioVoice call first closes the player and
 * stream kept in two static fields, then opens the named resource and returns a new player that
 * has not been started, or null on failure.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Быстро воспроизводит Звуки.*/
public abstract class Studio {
  public static final String YOU_HAVE_NO_COMMANDS = "/nocommands.wav";
  public static final String WELCOME = "/welcome.wav";
  public static final String SELECT_A_COMMAND = "/select.wav";

  private static final String VOICE_TYPE = "audio/x-wav";

  private static InputStream    last = null;
  private static Player         pl   = null;

  public static Player getStudioVoice(String file) {
    finalize();

    try {
      // The resource is looked up through String's class; a leading slash makes the path relative
      // to the resource root.
      last = file.getClass().getResourceAsStream(file);
      return Studio.pl = Manager.createPlayer(last, VOICE_TYPE);
    } catch (Exception ex) {
      return null;
    }
  }

  public static void finalize() {
    try {
      if (pl != null) pl.close();
      if (last != null) last.close();
    } catch (IOException ex1) {}
  }
}

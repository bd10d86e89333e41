import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Абстрактное представление голосовой команды.
 * 
 */
public abstract class VoiceCommand {
  // голосовой шаблон этой Команды !!!
  byte[] voice;

  public VoiceCommand(byte[] voice) {
	this.voice = voice;
  }

  /**
   * Type code of the concrete command; PlayerCommand returns 0x03.
   */
  public abstract int getType();

  /**Возвращает детализацию действия.*/
  public abstract String getDetails();

  /**Выполняет действие.*/
  public abstract void execute(VoCo midlet);

  /**Воспроизводит запись, по которой команда идентифицируется.*/
  public final void play(VoCo midlet) {
	Player p = null;
	try {
        // A command without a recorded template plays nothing.
        if (voice == null) return;

        p = Manager.createPlayer(new ByteArrayInputStream(voice), midlet.VOICE_TYPE);
        p.start();
        // Blocks the caller for RECORD_LENGTH ms whatever the clip's real length, then closes the
        // player.
        Thread.sleep(midlet.RECORD_LENGTH);
        p.close();
    } catch (Exception ex) {
        // The player is still released on failure.
        if (p != null) p.close();
    }	
  }
}

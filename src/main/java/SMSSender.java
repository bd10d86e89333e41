import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Отправка SMS после обратного отсчёта.*/
public class SMSSender extends Canvas implements CommandListener, PlayerListener {
  private VoCo voco;
  private String[] playlist = { "/5.wav", "/4.wav", "/3.wav", "/2h.wav", "/1h.wav" };
  private int current = 0;
  private String text, number;

  public SMSSender(VoCo voco, MessageCommand mc) {
	this.voco = voco;

	setTitle("Отправка сообщения");

	setCommandListener(this);
	addCommand(voco.cmdBack);

	this.text = mc.text;
	this.number = mc.number;
  }

  public void showNotify () {
	try {
	  // Setting current to 0 restarts the countdown from the first clip whenever the canvas is
	  // shown again.
	  Player mp = Studio.getStudioVoice(playlist[current = 0]);
	  mp.addPlayerListener(this);
	  mp.start();
	} catch (Exception e) {
	  // do nothing
	}
  }

  /**Рисует экран отправки.*/
  public void paint(Graphics g) {
	// фон
	g.drawImage(voco.background, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);

	// надпись
	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
	g.setColor(0x00ffffff);
	g.drawString("Отправка...", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BASELINE);
  }

  /**Реагирует на нажатие.*/
  public void keyRepeated(int keyCode) {
	// Holding the push-to-talk key, which produces repeat events, cancels the send just like Back.
	if (keyCode == voco.PTT_KEY_CODE) commandAction(voco.cmdBack, this);
  }

  public void playerUpdate(Player player, String event, Object eventData) {
	if (PlayerListener.END_OF_MEDIA.equals(event)) {
	  // Detaching from the finished player stops it from delivering further events to this canvas.
	  player.removePlayerListener(this);
	  current++;
	  if (current < playlist.length) {
		try {
		  Player mp = Studio.getStudioVoice(playlist[current]);
		  mp.addPlayerListener(this);
		  mp.start();
		} catch (Exception e) {
		  // do nothing
		}
	  } else {
		MessageConnection c = null;
		try {
		  // The same URL serves both as the connection target and as the message address.
		  String url = "sms://" + number;

		  c = (MessageConnection) Connector.open(url);
		  TextMessage msg = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
		  msg.setAddress(url);
		  msg.setPayloadText(text);
		  c.send(msg);
		  Studio.getStudioVoice("/sended.wav").start();
		} catch (Exception e) {
		  // do nothing
		} finally {
		  // The connection is closed whether or not sending succeeded, and a failure to close is
		  // ignored.
		  if (c != null) {
			try { c.close(); } catch (Exception e) { }
		  }
		}
		commandAction(voco.cmdBack, this);
	  }
	}
  }

  public void commandAction(Command c, Displayable d) {
	if (c == voco.cmdBack) {
	  // home always returns true, so this cleanup always runs: the shared Studio player is closed
	  // and the canvas drops its listener, its command and its midlet reference.
	  if (voco.home()) {
		Studio.finalize();

		setCommandListener(null);
		removeCommand(voco.cmdBack);

		voco = null;
	  }
	}	
  }
}

/**
 * SMS command: a CallCommand that also carries message text. It is stored with type 1, listed by
 * its number and, when executed, handed to voco.startSender.
 */
public class MessageCommand extends CallCommand {
  String text;
  static final int TYPE=1;
	
  public MessageCommand(String number, String text, byte[] voice) {
    super(number,voice);
    this.text=text;
  }

  public int getType() {
    return TYPE;
  }
	
  public String toString() {
    return new StringBuffer().append("SMS на ").append(number).toString();
  }
	
  public String getDetails() {
    return new StringBuffer().append("Отправить на номер ").append(number).append(" сообщение с текстом ").append(text).toString();
  }
	
  public void execute(VoCo voco) {
    voco.startSender(this);
  }
}

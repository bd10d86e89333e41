/**
 * Команда "позвонить".
 */
public class CallCommand extends VoiceCommand {
  /**
   * Equals the position of the call entry in CreateRecord's type list.
   */
  static final int TYPE=0;
  String number;

  public CallCommand(String number,byte[] voiceData) {
    super(voiceData);
    this.number=number;
  }
  /**
   * Тип команды.
   */
  public int getType() {
    return TYPE;
  }
  /**
   * Краткое описание.
   */
  public String toString() {
    return "Позвонить на "+number;
  }
  /**
   * Полное описание.
   */
  public String getDetails() {
    return toString();
  }
  /**
   * Выполнение действий.
   */
  public void execute(VoCo voco) {
    // The app is shut down before the "tel:" dial request. If platformRequest throws, the MIDlet
    // reports itself destroyed instead.
    voco.destroyApp(false);
    try {
      voco.platformRequest("tel:"+number);
    }
    catch (Exception ex) {
      voco.notifyDestroyed();
    }
  }


}

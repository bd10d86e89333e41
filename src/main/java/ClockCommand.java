/**
 * Команда "сообщить времья".
 */
public class ClockCommand extends VoiceCommand {
  /**
   * TYPE must equal this command's position in CreateRecord's type list, which switches on that
   * index.
   */
  static final int TYPE=2;

  public ClockCommand(byte[] voiceData) {
    super(voiceData);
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
    return "Сообщить время";
  }
  /**
   * Полное описание.
   */
  public String getDetails() {
    return toString();
  }
  /**
   * Выполнение команды.
   */
  public void execute(VoCo voco) {
    voco.showClock();
  }
}

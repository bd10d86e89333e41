/*
 * Captures the key code of the headset's push-to-talk button. It draws a centred prompt over the
 * shared background. The first key press is stored in voco.PTT_KEY_CODE, saved through
 * voco.manager, and then the screen returns home.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Calibrate extends Canvas implements CommandListener {
  private VoCo voco;
  /**
   * Конструктор.
   */
  public Calibrate(VoCo voco) {
    this.voco=voco;

    setTitle("Калибровка PTT");
    this.setCommandListener(this);
    addCommand(this.voco.cmdBack);
  }
  /**
   * Отрисовка.
   */
  public void paint(Graphics g) {
    g.drawImage(voco.background,getWidth()/2,0,Graphics.TOP|Graphics.HCENTER);
    Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    Font fontBig = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    // The three lines start one and a half font heights above the middle, so the block sits
    // roughly centred vertically.
    int y = drawText("Нажмите кнопку",g,font,getHeight()/2-font.getHeight()*3/2);
    y = drawText("Push-To-Talk",g,fontBig,y);
    drawText("на гарнитуре.",g,font,y);
  }
  /**
   * Вывод текста по центру экрана.
   * @return координата следующей строки
   */
  private int drawText(String text,Graphics g,Font font,int y) {
    g.setColor(0xffffff);
    g.drawString(text,getWidth()/2,y,Graphics.HCENTER|Graphics.BASELINE);
    // The next baseline is one font height plus a 3 pixel gap below this one.
    return y+font.getHeight()+3;
  }
  /**
   * Перехват кнопки.
   */
  public void keyPressed(int keyCode) {
    voco.PTT_KEY_CODE=keyCode;
    try {
      // A failed save is ignored, and the new code stays in memory.
      voco.manager.saveSettings(voco);
    }
    catch (Exception ex) {}
    commandAction(this.voco.cmdBack,this);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == voco.cmdBack) {
      // The listener, command and voco link are dropped only when home() reports success.
      if (voco.home()) {
        setCommandListener(null);
        this.removeCommand(voco.cmdBack);
        voco=null;
      }
    }
  }
}

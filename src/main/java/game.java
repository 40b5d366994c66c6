/*
 * MIDlet entry point that owns the Display, the MenuCanvas and the GameScreen and switches which
 * one is shown. showMenu runs on each startApp. startGame puts up the game screen and starts a new
 * thread running its loop, and that loop later ends the MIDlet through exitGame. It also keeps
 * level titles and story text and offers shared drawing helpers: a boxed selection list, outlined
 * text and a modal alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet
{
  public MenuCanvas menuCanvas;
  public GameScreen gameScreen;
  public Display display;
  public int counter;
  public int currentLevel;
  /**
   * Six level titles, filled in by the constructor.
   */
  public String[] levelNames = new String[6];
  public String[] storyTexts;

  public game()
  {
    this.levelNames[0] = "大战平顶山";
    this.levelNames[1] = "受阻小雷音";
    this.levelNames[2] = "智过火焰山";
    this.levelNames[3] = "斗法车迟国";
    this.levelNames[4] = "情迷盘丝洞";
    this.levelNames[5] = "勇闯无底洞";

    this.storyTexts = new String[3];
    this.storyTexts[0] = "唐僧赴西天取经，途中收了三个徒弟。孙悟空,猪八戒,沙悟净,一路上降妖除魔，历尽九九八十一难。";
    this.storyTexts[1] = "途经平顶山,小雷音,车迟国,盘丝洞,无底洞,玄奘屡屡被妖魔所虏，徒弟们浴血营救";
    this.storyTexts[2] = "传奇般的故事，缓缓的拉开了序幕...";

    this.display = Display.getDisplay(this);
    this.menuCanvas = new MenuCanvas(this);
    this.gameScreen = new GameScreen(this);
  }

  public void startApp()
  {
    // startApp also runs on resume from pause, so the menu is shown again then.
    showMenu();
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public void exitGame()
  {
    // notifyDestroyed does not call destroyApp, so destroyApp is called first here.
    destroyApp(false);
    notifyDestroyed();
  }

  public void showMenu()
  {
    if (this.menuCanvas != null) {
      this.display.setCurrent(this.menuCanvas);
    }
  }

  public void startGame()
  {
    if (this.gameScreen != null) {
      this.display.setCurrent(this.gameScreen);
      // Each call starts another thread running GameScreen.run.
      new Thread(this.gameScreen).start();
    }
  }

  public Image loadImage(String path)
  {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      // A missing or unreadable image prints its path and returns null, so callers must check.
      System.out.println("No pic " + path);
    }
    return null;
  }

  // Draws a boxed list with the selected entry highlighted
  public void drawList(Graphics graphics, String[] items, int y, int x, int width, int lineHeight, int selected)
  {
    graphics.setColor(0, 0, 0);
    // The box is items.length * lineHeight + 5 tall, and the fill and the outline share its
    // bounds.
    graphics.fillRect(x, y, width, items.length * lineHeight + 5);
    graphics.setColor(0, 0, 255);
    graphics.drawRect(x, y, width, items.length * lineHeight + 5);
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    for (int i = 0; i < items.length; i++) {
      // Anchor 0 is treated as TOP | LEFT.
      graphics.drawString(items[i], x + 5, i * lineHeight + y + 6, 0);
    }

    graphics.setColor(0, 0, 128);
    // The highlight starts at row selected, 4 px below the box top, and its fill covers that row's
    // text, so the text is drawn again on top. With lineHeight 12, y 10 and selected 2, the bar is
    // at 38 and the text at 40.
    graphics.fillRect(x + 3, selected * lineHeight + y + 4, width - 7, lineHeight - 2);

    graphics.setColor(0, 0, 255);
    graphics.drawRect(x + 3, selected * lineHeight + y + 4, width - 7, lineHeight - 2);

    graphics.setColor(255, 255, 255);
    graphics.drawString(items[selected], x + 5, selected * lineHeight + y + 6, 0);
  }

  public void drawOutlined(Graphics graphics, String text, int x, int y)
  {
    graphics.setColor(0);
    // The black copies at three one-pixel offsets form an outline under the white text.
    graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(255, 255, 255);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void showAlert(String message)
  {
    Alert alert = new Alert("信息：", message, null, AlertType.INFO);

    // The alert stays until the user dismisses it.
    alert.setTimeout(Alert.FOREVER);
    // Given just the alert, Display returns to the screen shown before once the alert is
    // dismissed.
    this.display.setCurrent(alert);
  }
}

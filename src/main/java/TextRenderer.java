/*
 * Holds the game's display strings and draws them as white text with a one-pixel black outline on
 * a fixed-size area. Layout assumes every char is charWidth pixels wide, so centering and right
 * alignment are computed from string length rather than font metrics. Every string is drawn with a
 * top-left anchor at the computed point. drawLines and drawLinesAt stack lines lineHeight apart
 * around the vertical middle.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
  public String[] menuLabels;
  public String[][] levelTexts;
  public String[] levelNames;
  public String[] menuItems;
  public String[] titleLabel;
  public String[][] helpLines;
  public String[] helpText;
  public String[] creditLines;
  public String[] selectLabel;
  /**
   * Layout estimates: chars count as 6 px wide, lines sit 10 px apart, and bottom-aligned text
   * sits 9 px above the bottom edge.
   */
  public static int charWidth = 6;
  public static int lineHeight = 10;
  public static int bottomPadding = 9;

  /**
   * This holds the same value as Graphics.RIGHT, so it can be passed as the align argument of
   * drawAlignedText.
   */
  public static int ALIGN_RIGHT = 8;
  private int width;
  private int height;
  private boolean enabled = false;
  private int defaultY = 100;

  public TextRenderer(int width, int height)
  {
    this.menuLabels = new String[] { "返回", "菜单", "暂停" };
    this.levelTexts = new String[][] { { "关", "完成" }, 
      { "你", "死了" }, { "最后关", "完成", "", "赢了" } };

    this.levelNames = new String[] { "平顶山", "小雷音", "火焰山", "车迟国", "盘丝洞", "无底洞", "锁定" };

    this.menuItems = new String[] { "游戏", "选项", "帮助", "Credits", "结束", "Vibrate", 
      "是", "否", "确定", "返回", 
      "改变" };

    this.titleLabel = new String[] { "命" };
    this.helpLines = new String[][] { { "Move Your", "Character", "With 2 4 6 and 8   " }, 
      { "Attack", "with 5" }, { "Retreat with", "1 and 3" } };

    this.helpText = new String[] { "Help", "", "Move your character", "with 4 and 6", 
      "Attack with 5", "Retreat with 1 and 3" };

    this.creditLines = new String[] { "Lead Programmer", "Alex Morgan", "", "Lead Designer", 
      "Sam Carter", "", 
      "Project Manager", "Robin Hale", "", "", 
      "Kyushus Devils", 
      "is the exclusive", 
      "property of", 
      "Sample Games 2004", "", "", "Greetings", "", 
      "Jamie Brooks", "", "", "", "", "", 
      "and You", 
      "for playing", 
      "our games" };

    this.selectLabel = new String[] { "选择角色" };

    this.width = width;
    this.height = height;
  }

  private int textWidth(String text)
  {
    // For example, "Attack" counts as 36 px whatever font is set.
    return charWidth * text.length();
  }

  public void drawText(Graphics graphics, int x, int y, String text)
  {
    drawOutlinedText(graphics, text, x, y);
  }

  public void drawOutlinedText(Graphics graphics, String text, int x, int y)
  {
    // Sprite and tile draws leave the clip at their last frame, which would hide the text.
    graphics.setClip(0, 0, this.width, this.height);
    // The small system font is set on each call because callers may leave another font on the
    // Graphics.
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.setColor(0);
    // The black copies below, right and diagonal to the white one form its outline.
    graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(255, 255, 255);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawCenteredText(Graphics graphics, int x, int y, String text)
  {
    // With width 128, "Attack" starts at (128 - 36) / 2 = 46, plus x.
    drawText(graphics, (this.width - text.length() * charWidth) / 2 + x, y, text);
  }

  // Draws the lines centered horizontally and vertically, shifted by x and y
  public void drawLinesAt(Graphics graphics, String[] lines, int x, int y)
  {
    int count = lines.length;
    // >> binds looser than - and +, so the centering halves height - count * lineHeight. For
    // example, 3 lines at height 128 give 49, and GameScreen's -27 moves that to 22.
    int lineY = (this.height - count * lineHeight >> 1) + y;

    // Each line is centered on its own, so lines of different length share a middle rather than a
    // left edge.
    for (int k = 0; k < count; k++) {
      drawCenteredText(graphics, x, lineY, lines[k]);
      lineY += lineHeight;
    }
  }

  public void drawLines(Graphics graphics, String[] lines)
  {
    drawLinesAt(graphics, lines, 0, 0);
  }

  public void drawAlignedText(Graphics graphics, int x, int y, String text, int align)
  {
    int dx = 0;
    int dy = 0;
    // Right alignment puts the text's right end at the area's right edge, plus x: "Help" starts at
    // 128 - 24 = 104. Bottom alignment puts the top at height - 9, which is 119 at height 128,
    // plus y.
    if ((align & Graphics.RIGHT) != 0) {
      dx = this.width - textWidth(text);
    }
    if ((align & Graphics.BOTTOM) != 0) {
      dy = this.height - bottomPadding;
    }
    drawText(graphics, dx + x, dy + y, text);
  }
}

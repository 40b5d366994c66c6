/*
 * Checks MenuCanvas, the title and main-menu screen, by pressing keys through the headless host,
 * with a fresh MIDlet on the title for each test. Host.press returns only after the host's event
 * thread has handled the key. Because of that, most tests assert the canvas's flags and indices
 * straight after each press without polling. Two tests check the trial version's alerts by their
 * exact text.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuCanvasTest
{
  private game midlet;
  private MenuCanvas menu;

  @Before
  public void startGame() throws Exception
  {
    this.midlet = Host.start();
    this.menu = this.midlet.menuCanvas;
  }

  @Test
  public void theTitleIsTheFirstScreen() throws Exception
  {
    assertSame(this.menu, this.midlet.display.getCurrent());
    assertTrue(this.menu.showTitle);
    assertFalse(this.menu.menuOpen);
    // The title picture covers the screen under the label.
    Image screen = Image.createImage(128, 128);
    // Painted into an offscreen image so that its pixels can be read back.
    this.menu.paint(screen.getGraphics());
    Image title = this.midlet.loadImage("/firstP.png");
    int[] shown = new int[1];
    int[] picture = new int[1];
    screen.getRGB(shown, 0, 1, 64, 64, 1, 1);
    title.getRGB(picture, 0, 1, 64, 64, 1, 1);
    // The centre pixel equals the picture's pixel at the same point, so the picture is drawn at
    // the origin at its own size.
    assertEquals(picture[0], shown[0]);
  }

  @Test
  public void theMenuOpensWrapsAndCloses() throws Exception
  {
    // -6 opens the menu at entry 0. Then -1 wraps back to entry 3, the last of four, -2 wraps
    // forward to 0, and -7 closes the menu.
    Host.press(-6);
    assertTrue(this.menu.menuOpen);
    Host.press(-1);
    assertEquals(3, this.menu.menuIndex);
    Host.press(-2);
    assertEquals(0, this.menu.menuIndex);
    Host.press(-7);
    assertFalse(this.menu.menuOpen);
  }

  @Test
  public void startTypesTheStoryAndStepsToTheLevelList() throws Exception
  {
    Host.press(-6);
    Host.press(-5);
    assertTrue(this.menu.showDetail);
    String page = this.midlet.storyTexts[0];
    // After one press, currentLine is just the last character of story page 0.
    assertEquals(page.substring(page.length() - 1), this.menu.currentLine);
    // -6 turns to the next page; the second -5 then reaches page 2, and only the third opens the
    // level list.
    Host.press(-6);
    assertEquals(1, this.menu.stageIndex);
    Host.press(-5);
    page = this.midlet.storyTexts[2];
    assertEquals(page.substring(page.length() - 1), this.menu.currentLine);
    assertFalse(this.menu.showLevels);
    Host.press(-5);
    assertTrue(this.menu.showLevels);
  }

  @Test
  public void continueShowsTheTrialAlert() throws Exception
  {
    Host.press(-6);
    // Entry 1 is continue, which shows an alert instead of loading a save.
    Host.press(-2);
    Host.press(-6);
    assertEquals("试玩版不提供游戏保存！", ((Alert) this.midlet.display.getCurrent()).getString());
  }

  @Test
  public void helpPagesWrapAndClose() throws Exception
  {
    // Entry 2 opens the help, whose five pages wrap: -1 on page 0 goes to page 4.
    Host.press(-6);
    Host.press(-2);
    Host.press(-2);
    Host.press(-5);
    assertTrue(this.menu.showHelp);
    Host.press(-1);
    assertEquals(4, this.menu.helpPage);
    Host.press(-2);
    assertEquals(0, this.menu.helpPage);
    Host.press(-7);
    assertFalse(this.menu.showHelp);
  }

  @Test
  public void theLevelListWrapsGoesBackAndStartsOnlyTheFirstLevel() throws Exception
  {
    openLevelList();
    Host.press(-1);
    // Six levels, so -1 on level 0 wraps to 5.
    assertEquals(5, this.menu.levelIndex);
    Host.press(-2);
    assertEquals(0, this.menu.levelIndex);
    Host.press(-7);
    assertFalse(this.menu.showLevels);
    assertTrue(this.menu.showTitle);

    openLevelList();
    Host.press(-2);
    // Choosing any level but the first shows this alert instead of starting it.
    Host.press(-6);
    assertEquals("试玩版仅提供游戏第一关", ((Alert) this.midlet.display.getCurrent()).getString());

    // Dismissed, the alert gives back the level list.
    this.midlet.display.setCurrent(this.menu);
    Host.idle();
    assertTrue(this.menu.showLevels);
    Host.press(-1);
    Host.press(-6);
    assertSame(this.midlet.gameScreen, this.midlet.display.getCurrent());
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    Host.press(-6);
    // -1 wraps from entry 0 to the last entry, exit.
    Host.press(-1);
    // The ended MIDlet's event queue takes nothing more, so the key is only posted.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-6);
    Host.waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
  }

  private void openLevelList() throws Exception
  {
    Host.openLevelList();
    assertTrue(this.menu.showLevels);
  }
}

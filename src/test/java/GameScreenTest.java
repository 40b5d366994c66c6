import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class GameScreenTest
{
  private game midlet;
  private GameScreen screen;

  @Before
  public void startGameScreen() throws Exception
  {
    this.midlet = Host.start();
    // 开始游戏, the three story pages, then the first level of the list.
    Host.press(-6);
    Host.press(-6);
    for (int i = 0; i < 3; i++) {
      Host.press(-5);
    }
    Host.press(-6);
    this.screen = this.midlet.gameScreen;
    assertSame(this.screen, this.midlet.display.getCurrent());
    Host.waitFor("character select", () -> this.screen.level != null);
  }

  @Test
  public void characterSelectMovesWrapsAndStartsWorldOne() throws Exception
  {
    // A few seconds of ticks and of paints the host asks for itself, as its window does, so that
    // the loops are compiled.
    int frames = this.screen.frameCount;
    for (int i = 0; i < 30; i++) {
      Host.repaint();
      Thread.sleep(100);
    }
    assertEquals(1, this.screen.level.selectedIndex);
    Host.press(-4);
    assertEquals(2, this.screen.level.selectedIndex);
    Host.press('6');
    assertEquals(0, this.screen.level.selectedIndex);
    Host.press(-3);
    assertEquals(2, this.screen.level.selectedIndex);
    Host.waitFor("the host paints", () -> this.screen.frameCount > frames + 20);

    Host.press(-5);
    Host.waitFor("world 1", () -> this.screen.nextLevel != null);
    assertNull(this.screen.level);
    assertEquals(1, this.screen.nextLevel.worldIndex);
    assertEquals(3, this.screen.nextLevel.playerType);
  }
}

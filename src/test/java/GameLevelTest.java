import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameLevelTest
{
  private KeyState keys = new KeyState();
  private Image screen;

  @BeforeClass
  public static void startHost() throws Exception
  {
    Host.start();
  }

  /** Built the way GameScreen builds a level, with the first character. */
  private GameLevel level(int world)
  {
    this.screen = Image.createImage(128, 128);
    return new GameLevel(world, 1, 128, 128, this.keys, new TextRenderer(128, 128), true,
        Image.createImage(176, 80), Image.createImage(176, 24));
  }

  /** One tick of GameScreen's level loop: update, then paint. */
  private boolean tick(GameLevel level)
  {
    boolean going = level.update();
    level.paint(this.screen.getGraphics());
    return going;
  }

  private void walkIn(GameLevel level)
  {
    while (level.introPhase) {
      tick(level);
    }
  }

  @Test
  public void walkingRightScrollsTheCameraUntilAFlaggedColumnStartsAWaveThatHoldsIt()
  {
    GameLevel level = level(1);
    this.keys.pressKey(-4);
    for (int i = 0; !level.waveActive; i++) {
      assertTrue("no wave", i < 200);
      tick(level);
    }
    // World 1 flags column 10: the wave starts as it comes into view, and its flag is spent.
    assertEquals(10, level.cameraX / 24 + level.backgroundLayer.columns - 1);
    assertEquals(0, level.backgroundLayer.tileFlags[10]);
    int heldAt = level.cameraX;
    for (int i = 0; i < 20; i++) {
      tick(level);
    }
    assertTrue(level.waveActive);
    assertEquals(heldAt, level.cameraX);
  }

  @Test
  public void hitsKillAnEnemyAndEndItsWave()
  {
    GameLevel level = level(1);
    walkIn(level);
    // One enemy of type 1, which takes two hits, just in front of the player.
    level.spawnWave((byte) 1, level.playerX + 10);
    this.keys.pressKey('5');
    for (int i = 0; level.waveActive; i++) {
      assertTrue("the enemy is still there", i < 200);
      tick(level);
    }
    assertTrue(level.health > 0);
  }

  @Test
  public void atZeroHealthThePlayerDiesWithTheTextShownAndTheLevelEnds()
  {
    GameLevel level = level(1);
    walkIn(level);
    level.health = 0;
    int ticks = 0;
    boolean textShown = false;
    while (tick(level)) {
      ticks++;
      textShown |= textInTheMiddle();
    }
    assertEquals(48, ticks);
    assertTrue("你 死了 is not shown", textShown);
  }

  @Test
  public void aSheetNotYetLoadedLoadsToBuildItsMirror()
  {
    AnimatedSprite sprite = new AnimatedSprite("/gfx/e6.png", 3, 1, false);
    sprite.createBuffer();
    assertEquals(48, sprite.bufferImage.getWidth());
    assertEquals(16, sprite.bufferImage.getHeight());
  }

  /** Light grey to white is only in text: world 1's placeholder art has none. */
  private boolean textInTheMiddle()
  {
    int[] pixels = new int[50 * 40];
    this.screen.getRGB(pixels, 0, 50, 40, 35, 50, 40);
    for (int pixel : pixels) {
      if ((pixel & 0xc0c0c0) == 0xc0c0c0) {
        return true;
      }
    }
    return false;
  }
}

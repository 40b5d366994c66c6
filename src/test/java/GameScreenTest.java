/*
 * Drives GameScreen through the headless host, from character select into the levels and back out
 * again. Before each test, the MIDlet is started and the title, story and level list are stepped
 * through; -6 then opens the game screen, and the test waits until its character-select menu
 * exists. The screen reacts to keys on its own schedule, so every check after a key press polls a
 * field of the screen, its menu or its level through Host.waitFor rather than asserting at once.
 * One test reads the saved world straight from the "mightsw" record store.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameScreenTest
{
  private game midlet;
  private GameScreen screen;

  @Before
  public void startGameScreen() throws Exception
  {
    this.midlet = Host.start();
    Host.openLevelList();
    Host.press(-6);
    this.screen = this.midlet.gameScreen;
    assertSame(this.screen, this.midlet.display.getCurrent());
    // The menu appears only after the screen is shown, so it is waited for rather than asserted.
    Host.waitFor("character select", () -> this.screen.menu != null);
  }

  @Test
  public void characterSelectMovesWrapsAndStartsWorldOne() throws Exception
  {
    // A few seconds of ticks and of paints the host asks for itself, as its window does, so that
    // the loops are compiled.
    int frames = this.screen.frameCount;
    // Thirty host repaints at 100 ms apart, about three seconds in all.
    for (int i = 0; i < 30; i++) {
      Host.repaint();
      Thread.sleep(100);
    }
    // The selection starts at index 1: -4 steps it up, '6' wraps it from 2 to 0, and -3 wraps it
    // from 0 back to 2.
    assertEquals(1, this.screen.menu.selectedIndex);
    Host.press(-4);
    assertEquals(2, this.screen.menu.selectedIndex);
    Host.press('6');
    assertEquals(0, this.screen.menu.selectedIndex);
    Host.press(-3);
    assertEquals(2, this.screen.menu.selectedIndex);
    // Counted from before the repaints, so more than 20 frames must have been painted in all.
    Host.waitFor("the host paints", () -> this.screen.frameCount > frames + 20);

    startWorldOne();
    assertNull(this.screen.menu);
    // Index 2 in the menu gives player type 3.
    assertEquals(1, this.screen.level.worldIndex);
    assertEquals(3, this.screen.level.playerType);
  }

  @Test
  public void pauseResumesAndFireQuitsToCharacterSelect() throws Exception
  {
    GameLevel level = startWorldOne();
    // -7 toggles the pause; while paused, -5 drops the level and reopens character select.
    Host.press(-7);
    Host.waitFor("pause", () -> level.paused);
    Host.press(-7);
    Host.waitFor("resume", () -> !level.paused);
    Host.press(-7);
    Host.waitFor("pause", () -> level.paused);
    Host.press(-5);
    Host.waitFor("character select", () -> this.screen.menu != null);
    assertNull(this.screen.level);
  }

  @Test
  public void completingAWorldLoadsTheNextAndSavesTheHighestWorld() throws Exception
  {
    GameLevel level = startWorldOne();
    TileMap worldOneMap = level.backgroundLayer;
    // With every flag cleared, no wave starts to hold the camera, so holding -4 walks to the end
    // of the map.
    Arrays.fill(worldOneMap.tileFlags, (byte) 0);
    Host.hold(-4);
    // A new map object means the next world has loaded.
    Host.waitFor("the next map", () -> level.backgroundLayer != worldOneMap);
    Host.release(-4);
    assertEquals(2, level.worldIndex);
    // Record 4 holds the highest world as text: "1" after world 1, which readSavedLevel returns as
    // 1.
    Host.waitFor("the save", () -> "1".equals(savedWorld()));
    assertEquals(1, this.screen.readSavedLevel());
  }

  @Test
  public void pastX2200InWorldSixTheCreditsComeUpAndGoBackAfter395Ticks() throws Exception
  {
    startWorldOne();
    KeyState keys = new KeyState();
    // Built with its own KeyState and advanced only by update() on the test thread, so it reaches
    // x 2200 without the screen's loop or any painting.
    GameLevel world6 = new GameLevel(6, 1, 128, 128, keys, this.screen.textRenderer, true,
        Image.createImage(176, 80), Image.createImage(176, 24));
    Arrays.fill(world6.backgroundLayer.tileFlags, (byte) 0);
    keys.pressKey(-4);
    // The map is wide enough that x 2200 comes before the world ends.
    while (world6.playerX <= 2200) {
      // The level keeps running and is never complete before x 2200.
      assertTrue(world6.update());
      assertFalse(world6.levelComplete);
    }
    // Swapped in so the screen's loop meets the player already past x 2200.
    this.screen.level = world6;
    // Menu state 6 is the credits, and the level is cleared when they appear.
    Host.waitFor("the credits", () -> this.screen.menu != null && this.screen.menu.state == 6);
    assertNull(this.screen.level);
    GameMenu credits = this.screen.menu;
    Host.waitFor("character select", () -> credits.state == 1);
    // The credits hand back to state 1 when frameTimer has reached 395.
    assertEquals(395, credits.frameTimer);
  }

  private GameLevel startWorldOne() throws Exception
  {
    // -5 on character select starts world 1 with the chosen character.
    Host.press(-5);
    Host.waitFor("world 1", () -> this.screen.level != null);
    return this.screen.level;
  }

  private String savedWorld()
  {
    try {
      // Opening without creating it, or reading a missing record, throws a RecordStoreException,
      // which gives null so the waiting test keeps polling.
      RecordStore store = RecordStore.openRecordStore("mightsw", false);
      String value = new String(store.getRecord(4));
      store.closeRecordStore();
      return value;
    } catch (RecordStoreException e) {
      return null;
    }
  }
}

/*
 * Runs the game on its own thread as a full-screen canvas that switches between a GameMenu and a
 * GameLevel, and never holds both at once. Key events fill the shared KeyState, which the menu and
 * the level read. run ticks whichever is active every 50 ms, then repaints and waits for paint to
 * finish through the runBusy and paintBusy handshake. The highest level reached is read from
 * SaveData at start and written back whenever a level beyond it begins. Leaving the menu with its
 * paused flag set ends the thread and the MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas
  implements Runnable
{
  public game owner;
  public GameMenu menu = null;

  /**
   * One renderer, built for a 128 by 128 area, serves the menu, every level and the hints painted
   * here.
   */
  public TextRenderer textRenderer = new TextRenderer(128, 128);

  public KeyState input = new KeyState();

  public int frameCount = 0;

  public GameLevel level = null;

  public boolean soundEnabled = true;

  public boolean running = false;

  public int loopFlag = 0;
  public int tickCounter = 0;

  /**
   * Set by paint while it draws and cleared at its end; run spins on it before starting the next
   * tick.
   */
  public volatile boolean paintBusy = false;

  /**
   * Set by run between ticks; paint spins until it is cleared.
   */
  public volatile boolean runBusy = false;

  public GameScreen(game midlet)
  {
    this.owner = midlet;
  }

  public void keyPressed(int keyCode)
  {
    this.input.pressKey(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    this.input.releaseKey(keyCode);
  }

  public void run()
  {
    // While loopFlag is nonzero, setup is held back and the screen is repainted every 50 ms.
    while (this.loopFlag != 0) {
      repaint();
      sleepFor(50);
    }

    // Both buffers are made once and handed to each new menu and level, so switching screens
    // reuses them.
    Image largeBuffer = Image.createImage(176, 80);

    Image smallBuffer = Image.createImage(176, 24);

    // highestLevel is the highest level index reached so far, where index = level number - 1.
    int highestLevel = readSavedLevel();
    int playing = 1;
    int inMenu = 1;
    int inLevel = 0;

    this.menu = new GameMenu(this.owner, 128, 128, 
      highestLevel, this.input, this.textRenderer, largeBuffer, smallBuffer);

    this.menu.optionOn = this.soundEnabled;

    this.running = true;
    while (playing != 0) {
      // Menu loop
      while (inMenu != 0) {
        if (!this.menu.update())
        {
          if (this.menu.paused) {
            playing = 0; inMenu = 0;
          } else {
            // running stays false while the menu is dropped and the level is built, so a paint in
            // that gap returns at once.
            this.running = false;
            inMenu = 0;
            int world = this.menu.startWorld;
            int character = this.menu.selectedIndex;

            this.soundEnabled = this.menu.optionOn;
            // Dropping the menu and collecting before the level is allocated keeps the two from
            // taking memory together. The level gets the character as 1-based, so menu index 0
            // gives 1.
            this.menu = null;
            System.gc();
            this.level = new GameLevel(world, character + 1, 128, 128, this.input, this.textRenderer, this.soundEnabled, largeBuffer, smallBuffer);

            inLevel = 1;
            this.running = true;
          }
        }

        // serviceRepaints makes paint run now; only after paint has cleared paintBusy does run set
        // runBusy and sleep.
        this.runBusy = false;
        repaint();
        serviceRepaints();
        synchronized (this) {
          while (this.paintBusy);
          this.runBusy = true;
        }
        sleepFor(50);
      }
      // Level loop
      while (inLevel != 0) {
        // While key 5 is held, tickCounter is reset on every tick; key 6 forces a collection on
        // each tick it is held.
        if (this.input.digitKeys[5])
          this.tickCounter = 0;
        if (this.input.digitKeys[6]) {
          System.gc();
        }
        if (this.level != null)
        {
          // Saves only on reaching a new highest level. For example, entering level 3 with
          // highestLevel 1 stores 2.
          if (this.level.worldIndex - 1 > highestLevel) {
            highestLevel = this.level.worldIndex - 1;
            saveLevel(highestLevel);
          }
          if (!this.level.update())
          {
              // A restartable level keeps running with its two layers dropped. Any other ending
              // returns to a fresh menu that starts from the saved highest level and the current
              // sound setting.
              if (this.level.restartable) {
            	  this.level.backgroundLayer = null;
            	  this.level.foregroundLayer = null;
            	  System.gc();
              }
              else {
            	  this.level = null;
            	  System.gc();
            	  inLevel = 0;
            	  inMenu = 1;
            	  this.menu = new GameMenu(this.owner, 128, 128, highestLevel, 
            			  this.input, this.textRenderer, largeBuffer, smallBuffer);
            	  this.menu.optionOn = this.soundEnabled;
              }
          }
          // On world 6, passing x 1971 shows the final text in paint, and passing 2200 leaves the
          // level for a menu whose state is set to 6.
          if (this.level != null && this.level.worldIndex == 6) {
        	  if (this.level.playerX > 1971) {
        		  if (this.level.playerX > 2200) {
        			  this.level = null;
        			  System.gc();
        			  inLevel = 0;
        			  inMenu = 1;
        			  this.menu = new GameMenu(this.owner, 128, 128, highestLevel, 
        					  this.input, this.textRenderer, largeBuffer, smallBuffer);
        			  this.menu.optionOn = this.soundEnabled;
        			  this.menu.state = 6;
        		  }
        	  }
          }
        }
        this.runBusy = false;
        repaint();
        serviceRepaints();
        synchronized (this) {
          while (this.paintBusy);
          this.runBusy = true;
        }
        sleepFor(50);
      }
    }

    this.runBusy = false;
    this.owner.exitGame();
  }

  /**
   * The first argument of setNumberValue is the slot, so the level index lands in number slot 1;
   * flush then writes only that changed slot.
   */
  public void saveLevel(int levelIndex)
  {
    SaveData saveData = new SaveData();
    saveData.setNumberValue(1, levelIndex);
    saveData.flush();
    saveData = null;
    System.gc();
  }

  /**
   * Records that fail to read give 0, and so do the default "0" records, which means the first
   * level.
   */
  public int readSavedLevel()
  {
    SaveData saveData = new SaveData();
    int savedLevel = saveData.numberValues[1];
    saveData = null;
    System.gc();
    return savedLevel;
  }

  public void paint(Graphics graphics)
  {
    // paint starts only once the run loop has cleared runBusy between ticks. The check and the set
    // are one step, so the run loop cannot pass its own check in between.
    synchronized (this) {
      while (this.runBusy);
      this.paintBusy = true;
    }

    if (!this.running) return;

    if (this.menu != null) {
      this.menu.render(graphics);
    }
    
    if (this.level != null) {
      this.level.paint(graphics);
      // This is the same threshold run uses, so the final text appears from x 1972 on while the
      // level is still drawn.
      if (this.level.worldIndex == 6 && this.level.playerX > 1971) {
        this.textRenderer.drawLines(graphics, this.textRenderer.levelTexts[2]);
      }

      // Control hints shown along the first level
      if (this.level.worldIndex == 1) {
        int x = this.level.playerX;

        // The three zones leave gaps: x from 80 to 85 and from 190 to 200 shows no hint. For
        // example, x 100 shows helpLines[1].
        if (x < 80) {
          this.textRenderer.drawLinesAt(graphics, this.textRenderer.helpLines[0], 0, -27);
        }

        if ((x > 85) && (x < 190)) {
          this.textRenderer.drawLinesAt(graphics, this.textRenderer.helpLines[1], 0, -27);
        }

        if ((x > 200) && (x < 290)) {
          this.textRenderer.drawLinesAt(graphics, this.textRenderer.helpLines[2], 0, -27);
        }

      }

    }

    // Counts every paint that gets past the running check.
    this.frameCount += 1;
    this.paintBusy = false;
  }

  public void sleepFor(int milis) {
    try {
      // An interrupt ends the sleep early and is ignored.
      Thread.sleep(milis);
    }
    catch (InterruptedException e)
    {
    }
  }
}

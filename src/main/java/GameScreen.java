import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game on its own thread as a menu loop and a level loop, each ticking about every 50 ms.
 */
public class GameScreen extends FullCanvas
  implements Runnable
{
  public game owner;
  public GameMenu level = null;

  public TextRenderer textRenderer = new TextRenderer(128, 128);

  public KeyState input = new KeyState();

  public int frameCount = 0;

  public GameLevel nextLevel = null;

  public boolean soundEnabled = true;

  public boolean running = false;

  public int loopFlag = 0;
  public int tickCounter = 0;

  public volatile boolean paintBusy = false;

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
    // This spins, repainting, until loopFlag is zero. With its initial value of 0 it is skipped.
    while (this.loopFlag != 0) {
      repaint();
      sleepFor(50);
    }

    // Both buffers are created once and passed to every menu and level built below.
    Image largeBuffer = Image.createImage(176, 80);

    Image smallBuffer = Image.createImage(176, 24);

    // i is the highest level index reached so far, where index = level number - 1.
    int i = readSavedLevel();
    int k = 1;
    int m = 1;
    int n = 0;

    this.level = new GameMenu(this.owner, 128, 128, 
      i, this.input, this.textRenderer, largeBuffer, smallBuffer);

    this.level.optionOn = this.soundEnabled;

    this.running = true;
    while (k != 0) {
      // Menu loop
      while (m != 0) {
        // When update returns false the menu is over. Paused leaves the game; otherwise the chosen
        // level starts.
        if (!this.level.update())
        {
          if (this.level.paused) {
            k = 0; m = 0;
          } else {
            this.running = false;
            m = 0;
            int i1 = this.level.startState;
            int j = this.level.selectedIndex;

            this.soundEnabled = this.level.optionOn;
            // The menu is dropped and collected before the level is built, so the two are never
            // held at once.
            this.level = null;
            System.gc();
            // selectedIndex is zero-based, while level numbers start at 1.
            this.nextLevel = new GameLevel(i1, j + 1, 128, 128, this.input, this.textRenderer, this.soundEnabled, largeBuffer, smallBuffer);

            n = 1;
            this.running = true;
          }
        }

        // Lets paint run, then waits until paint has finished before the next tick, so paint never
        // sees a half-updated state.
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
      while (n != 0) {
        if (this.input.digitKeys[5])
          this.tickCounter = 0;
        if (this.input.digitKeys[6]) {
          System.gc();
        }
        if (this.nextLevel != null)
        {
          // Saves only on reaching a new highest level. For example, entering level 3 with i = 1
          // stores 2.
          if (this.nextLevel.worldIndex - 1 > i) {
            i = this.nextLevel.worldIndex - 1;
            saveLevel(i);
          }
          if (!this.nextLevel.update())
          {
              // A restartable level keeps its object but drops its map and cache. Any other end
              // returns to the menu.
              if (this.nextLevel.restartable) {
            	  this.nextLevel.backgroundLayer = null;
            	  this.nextLevel.foregroundLayer = null;
            	  System.gc();
              }
              else {
            	  this.nextLevel = null;
            	  System.gc();
            	  n = 0;
            	  m = 1;
            	  this.level = new GameMenu(this.owner, 128, 128, i, 
            			  this.input, this.textRenderer, largeBuffer, smallBuffer);
            	  this.level.optionOn = this.soundEnabled;
              }
          }
          // Past x 2200 on level 6 the game returns to the menu in state 6. Between 1971 and 2200,
          // paint shows the final-level text.
          if (this.nextLevel != null && this.nextLevel.worldIndex == 6) {
        	  if (this.nextLevel.playerX > 1971) {
        		  if (this.nextLevel.playerX > 2200) {
        			  this.nextLevel = null;
        			  System.gc();
        			  n = 0;
        			  m = 1;
        			  this.level = new GameMenu(this.owner, 128, 128, i, 
        					  this.input, this.textRenderer, largeBuffer, smallBuffer);
        			  this.level.optionOn = this.soundEnabled;
        			  this.level.state = 6;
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

  public void saveLevel(int levelIndex)
  {
    // Each call opens the store afresh. Number value 1 holds the level index.
    SaveData saveData = new SaveData();
    saveData.setNumberValue(1, levelIndex);
    saveData.flush();
    saveData = null;
    System.gc();
  }

  public int readSavedLevel()
  {
    SaveData saveData = new SaveData();
    int i = saveData.numberValues[1];
    saveData = null;
    System.gc();
    return i;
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

    if (this.level != null) {
      this.level.render(graphics);
    }
    
    if (this.nextLevel != null) {
      this.nextLevel.paint(graphics);
      if (this.nextLevel.worldIndex == 6 && this.nextLevel.playerX > 1971) {
        this.textRenderer.drawLines(graphics, this.textRenderer.levelTexts[2]);
      }

      // Control hints shown along the first level
      if (this.nextLevel.worldIndex == 1) {
        int i = this.nextLevel.playerX;

        // The hint ranges leave gaps, such as x from 80 to 85, where no hint is shown.
        if (i < 80) {
          this.textRenderer.drawLinesAt(graphics, this.textRenderer.helpLines[0], 0, -27);
        }

        if ((i > 85) && (i < 190)) {
          this.textRenderer.drawLinesAt(graphics, this.textRenderer.helpLines[1], 0, -27);
        }

        if ((i > 200) && (i < 290)) {
          this.textRenderer.drawLinesAt(graphics, this.textRenderer.helpLines[2], 0, -27);
        }

      }

    }

    this.frameCount += 1;
    this.paintBusy = false;
  }

  public void sleepFor(int milis) {
    try {
      Thread.sleep(milis);
    }
    catch (InterruptedException e)
    {
    }
  }
}

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game in MicroEmulator's headless host, as a user would on a 128x128 screen, and
 * presses keys through the host's event queue.
 */
public class Host
{
  public static game start() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] { "--resizableDevice", "128", "128", "--rms", "memory", "--appclassloader", "system", "game" });
    waitFor("the game starts", () -> {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      return midlet instanceof game && ((game) midlet).display.getCurrent() != null;
    });
    return (game) MIDletBridge.getCurrentMIDlet();
  }

  /** Pressed, held for about three ticks of the game loop, released. */
  public static void press(int keyCode) throws Exception
  {
    hold(keyCode);
    Thread.sleep(150);
    release(keyCode);
  }

  /** From the title: 开始游戏, then the three story pages, to the level list. */
  public static void openLevelList() throws Exception
  {
    press(-6);
    press(-6);
    for (int i = 0; i < 3; i++) {
      press(-5);
    }
  }

  public static void hold(int keyCode) throws Exception
  {
    display().keyPressed(keyCode);
    idle();
  }

  public static void release(int keyCode) throws Exception
  {
    display().keyReleased(keyCode);
    idle();
  }

  /** A paint that the host asks for by itself, as its window does when it is shown again. */
  public static void repaint()
  {
    display().repaint();
  }

  /** Waits until the host's event thread has handled every event queued so far. */
  public static void idle() throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    display().getDisplay().callSerially(done::countDown);
    assertTrue("the host's event thread is stuck", done.await(5, TimeUnit.SECONDS));
  }

  public static void waitFor(String what, BooleanSupplier condition) throws Exception
  {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out: " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }
}

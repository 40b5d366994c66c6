import javax.microedition.lcdui.Canvas;

/**
 * Latched key flags. pressKey and releaseKey set and clear them, and GameMenu.update clears them
 * itself so that each press is handled once.
 */
public class KeyState
{

	public KeyState ()
	{
		this.upKey = false;
		this.downKey = false;
		this.leftKey = false;
		this.rightKey = false;
		this.fireKey = false;
		this.backKey = false;
		this.digitKeys = new boolean[10];
		for (int i = 0; i < 10; i++)
			this.digitKeys[i] = false;
	}

	/**
	 * Each direction code also sets its keypad digit (2 up, 8 down, 4 left, 6 right), so both read
	 * the same. Any other code is ignored.
	 */
	public void pressKey (int key)
	{
		/* Set the specific direction key states */
		if (key == -1)
		{
			this.upKey = true;
			this.digitKeys[2] = true;
		}
		if (key == -2)
		{
			this.downKey = true;
			this.digitKeys[8] = true;
		}
		if (key == -3)
		{
			this.leftKey = true;
			this.digitKeys[4] = true;
		}
		if (key == -4)
		{
			this.rightKey = true;
			this.digitKeys[6] = true;
		}

		/* All the possible Fire keys (Joypad and softkeys) */
		if ((key == -6) || (key == -5))
			this.fireKey = true;

		/* Back option */
		if (key == -7)
			this.backKey = true;

		/* Digit keys */
		if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9))
			this.digitKeys[key - Canvas.KEY_NUM0] = true;
	}

	public void releaseKey (int key)
	{
		/* Reset the specific direction key states */
		if (key == -1)
		{
			this.upKey = false;
			this.digitKeys[2] = false;
		}
		if (key == -2)
		{
			this.downKey = false;
			this.digitKeys[8] = false;
		}
		if (key == -3)
		{
			this.leftKey = false;
			this.digitKeys[4] = false;
		}
		if (key == -4)
		{
			this.rightKey = false;
			this.digitKeys[6] = false;
		}

		/* All the possible Fire keys (Joypad and softkeys) */
		if ((key == -6) || (key == -5))
			this.fireKey = false;

		/* Back option */
		if (key == -7)
			this.backKey = false;

		/* Digit keys */
		if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9))
			this.digitKeys[key - Canvas.KEY_NUM0] = false;
	}

	public boolean upKey;

	public boolean downKey;

	public boolean leftKey;

	public boolean rightKey;

	public boolean fireKey;

	public boolean backKey;

	public boolean digitKeys[];
}

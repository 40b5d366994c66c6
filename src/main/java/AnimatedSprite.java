/*
 * Draws single frames from a sprite sheet cut into a grid of columns by rows. Each draw clips the
 * Graphics to one frame's rectangle and shifts the whole sheet so that the wanted frame lands
 * inside the clip. The sheet loads in the constructor or, failing that, on the first draw or
 * buffer call, and loadImage derives the frame size used by every draw. createBuffer and
 * createStripBuffer build a second image, and drawFrameOrBuffer maps a frame number onto that
 * image or onto the sheet. Each draw leaves its clip set on the Graphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{

	/**
	 * With load false the sheet is read lazily, so frameWidth and frameHeight stay at 1 until a
	 * draw or buffer call loads it.
	 */
	public AnimatedSprite (String name, int column, int row, boolean load)
	{
		this.path = name;
		this.columns = column;
		this.rows = row;
		this.image = null;
		this.loaded = false;
		if (load)
		{
			this.loadImage();
		}
	}

	public void createBuffer ()
	{
		if (this.loaded == false)
			this.loadImage();
		// The buffer is a horizontally mirrored copy of the whole sheet. drawFrameOrBuffer takes
		// frames below columns from it. Pixels past the last whole frame fall off its left edge.
		this.bufferImage = DirectUtils.createImage(this.frameWidth * this.columns, this.imageHeight, 0);
		DirectGraphics auxDirect = DirectUtils.getDirectGraphics(this.bufferImage.getGraphics());
		auxDirect.drawImage(this.image, this.frameWidth * this.columns - this.imageWidth, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
		this.hasBuffer = true;
	}

	public void createStripBuffer ()
	{
		if (this.loaded == false)
			this.loadImage();
		// This flag, not hasBuffer, is what makes drawFrameOrBuffer read frames 0 to 4 from this
		// buffer.
		this.useBuffer = true;
		this.bufferImage = DirectUtils.createImage(this.frameWidth * 5, this.imageHeight, 0);
		DirectGraphics auxDirect = DirectUtils.getDirectGraphics(this.bufferImage.getGraphics());
		auxDirect.drawImage(this.image, this.frameWidth * 5, 0, 0, 0);
		auxDirect.drawImage(this.image, this.frameWidth * this.columns - this.imageWidth, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
	}

	/**
	 * Frame sizes come from integer division, so a 100-pixel-wide sheet with 3 columns gives
	 * frameWidth 33 and drops one pixel. A columns or rows value of zero throws inside the try,
	 * and the method then returns false even though image is already set.
	 */
	public boolean loadImage ()
	{
		boolean result = false;
		try
		{
			this.image = Image.createImage(this.path);
			this.imageWidth = this.image.getWidth();
			this.imageHeight = this.image.getHeight();
			this.frameWidth = this.imageWidth / this.columns;
			this.frameHeight = this.imageHeight / this.rows;
			result = true;
			this.loaded = true;
		} catch (Exception e)
		{
			this.loaded = false;
		}
		return result;
	}

	/**
	 * Example: with areaWidth 128, frameWidth 24 and HCENTER, x_d is (128 - 24) / 2 = 52, so the
	 * frame is drawn at x + 52.
	 */
	public void drawAligned (Graphics g, int x, int y, int anchor)
	{
		if (this.loaded == false)
			this.loadImage();
		if (this.loaded)
		{
			int x_d = 0;
			int y_d = 0;

			// The centering checks come later and override bottom and right. Offsets are measured
			// inside areaWidth by areaHeight.
			if ((anchor & Graphics.BOTTOM) != 0)
				y_d = this.areaHeight - this.frameHeight;
			if ((anchor & Graphics.RIGHT) != 0)
				x_d = this.areaWidth - this.frameWidth;
			if ((anchor & Graphics.HCENTER) != 0)
				x_d = (this.areaWidth - this.frameWidth) / 2;
			if ((anchor & Graphics.VCENTER) != 0)
				y_d = (this.areaHeight - this.frameHeight) / 2;

			this.drawCurrentFrame(g, x_d + x, y_d + y);
		}
	}

	public void drawCurrentFrame (Graphics g, int x, int y)
	{
		if (this.loaded == false)
			this.loadImage();
		if (this.loaded)
		{
			int f = this.currentFrame;
			// This clip replaces any clip the caller set and is still in force after the method
			// returns.
			g.setClip(x, y, this.frameWidth, this.frameHeight);
			// Example: with 6 columns and frame 8, col is 2 and the row is 1, so the sheet is
			// shifted left by 2 frame widths and up by 1 frame height.
			int col = f % this.columns;
			if (col < 0)
				col *= -1;
			int x_set = x - col * this.frameWidth;
			int y_set = y - (f / this.columns) * this.frameHeight;
			g.drawImage(this.image, x_set, y_set, 0);
		}
	}

	public void drawCentered (Graphics g, int x, int y, int frame)
	{
		// The frame size is known only once the sheet is loaded.
		if (this.loaded == false)
			this.loadImage();
		// Halving with a shift puts the frame's centre at (x, y).
		int xaux = x - (this.frameWidth >> 1);
		int yaux = y - (this.frameHeight >> 1);
		this.drawFrameOrBuffer(g, xaux, yaux, frame);
	}

	/**
	 * useBuffer is checked before hasBuffer. With hasBuffer and 5 columns, frame 2 comes from the
	 * buffer and frame 7 from the sheet as frame 2. With useBuffer the split is always at 5,
	 * whatever columns is.
	 */
	public void drawFrameOrBuffer (Graphics g, int x, int y, int frame)
	{
		boolean useB = false;
		int f = frame;

		if (this.loaded == false)
			this.loadImage();

		if (this.loaded)
		{
			if (useBuffer == true)
			{
				useB = true;
				if (f > 4)
				{
					useB = false;
					f -= 5;
				}
			} else
			{
				if (hasBuffer == true)
				{
					useB = true;
					if (f >= this.columns)
					{
						useB = false;
						f -= this.columns;
					}
				} else
					useB = false;
			}

			g.setClip(x, y, this.frameWidth, this.frameHeight);
			int col = f % this.columns;
			if (col < 0)
				col *= -1;
			int x_set = x - col * this.frameWidth;
			int y_set = y - (f / this.columns) * this.frameHeight;
			if (useB)
				g.drawImage(this.bufferImage, x_set, y_set, 0);
			else
				g.drawImage(this.image, x_set, y_set, 0);
		}
	}

	/**
	 * Only drawAligned reads the area size, as the box that its anchor offsets are measured in.
	 */
	public int areaHeight = 128;

	public int areaWidth = 128;

	public Image image;

	public Image bufferImage;

	private boolean loaded;

	private String path;

	public int columns = 1;

	public int rows = 1;

	public int imageWidth = 0;

	public int imageHeight = 0;

	public int frameWidth = 1;

	public int frameHeight = 1;

	private int currentFrame = 0;

	private int frameStep = 1;

	public boolean visible = false;

	private boolean ready = false;

	private int pixels[] = null;

	private int flags = 0;

	public boolean useBuffer = false;

	public boolean hasBuffer = false;
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine. States 1 to 3 are the main panels, 4 options, 5 information and 6 credits.
 * update and render keep out of each other through the updating and drawing flags.
 */
public class GameMenu
{
	public GameMenu (game parent, int width, int height, int highestLevel, KeyState keyState, TextRenderer menuTextRenderer, Image bgImage, Image fgImage)
	{
		this.owner = parent;
		this.optionOn = false;
		this.selectedIndex = 1;
		this.startWorld = 1;
		this.state = 2;
		this.paused = false;
		this.scrollX = 0;
		this.nextState = 1;
		this.exiting = false;
		this.transitionDone = false;
		this.initialized = false;
		this.playerSprites = new AnimatedSprite[3];

		this.tick = 0;

		this.updating = false;
		this.drawing = false;

		/* Initial settings */
		this.screenWidth = width;
		this.screenHeight = height;
		this.highestLevel = highestLevel;
		this.keyState = keyState;
		this.menuRenderer = menuTextRenderer;

		/* Menu bars */
		this.backgroundLayer = new TileMap(6, 3, 1, 9, 24, 24, 0, null, bgImage);
		this.foregroundLayer = new TileMap(6, 1, 0, 9, 24, 24, 0, this.backgroundLayer, fgImage);

		/* Sprites */
		this.arrowMenu = new AnimatedSprite("/gfx/menuscreen_arrow.png", 6, 1, true);
		this.arrowSprite = new AnimatedSprite("/gfx/menu_arrow.png", 1, 1, true);
		this.fireIcon = new AnimatedSprite("/gfx/menu_fire.png", 3, 1, true);
		this.playerSprites[0] = new AnimatedSprite("/gfx/p1.png", 5, 1, true);
		this.playerSprites[1] = new AnimatedSprite("/gfx/p2.png", 5, 1, true);
		this.playerSprites[2] = new AnimatedSprite("/gfx/p3.png", 5, 1, true);
		this.titleSprite = new AnimatedSprite("/gfx/title.png", 1, 1, true);

		/* Mark the menu as initialized */
		this.initialized = true;
	}

	/* Main game object */
	public game owner;

	/* Image sprites for the menu  */
	public AnimatedSprite arrowMenu;

	public AnimatedSprite fireIcon;

	public AnimatedSprite arrowSprite;

	public AnimatedSprite[] playerSprites;

	public AnimatedSprite titleSprite;

	public TileMap backgroundLayer;
	public TileMap foregroundLayer;
	
	/* Menu text renderer */
	public TextRenderer menuRenderer;

	/* Menu option on/off internal control variable. Toggled in state 4 */
	public boolean optionOn;
	
	/* Selected menu item index (defaults to the player 2 item) */
	public int selectedIndex;

	/* World the game starts in */
	public int startWorld;

	/* Current state */
	public int state;

	/* Pause flag */
	public boolean paused;

	private int highestLevel;

	/* Scroll position, and the state entered after a transition */
	public int scrollX;
	public int nextState;

	/* Flag for the menu leaving state */
	public boolean exiting;

	/* Flag for the menu entering state */
	public boolean transitionDone;

	/* Transition offsets and frame needed control variables */
	public int transitionOffset;

	public int frameTimer;

	/* Flag for the initialization of the menu */
	private boolean initialized;

	/* Control variables for main menu */
	public KeyState keyState;
	
	/* iconPositions stand for the X and Y positions of the icons in the menu */
	public int[] iconPositions = { 12, 65, 41, 53, 79, 63 };

	/* Display dimensions */
	public int screenWidth;
	public int screenHeight;

	/* Internal ticking for drawing routines */
	public int tick;

	/* True while the GameMenu is updating */
	public volatile boolean updating;

	/* True while the GameMenu is drawing */
	public volatile boolean drawing;

	/*
	 * =========
	 * Actions
	 * =========
	 */

	/* Returns false when fire is pressed on the main menu */
	public boolean update ()
	{
		boolean keepRunning = true;

		// Spins without sleeping until render clears drawing. render waits on updating the same
		// way.
		// The check and the set are one step, so render cannot pass its own check in between.
		synchronized (this)
		{
			while (drawing)
			{
				/* Wait for the drawing methods to end first */
			}
			/* We are updating */
			updating = true;
		}

		/* Key reading control variables */
		boolean upFlag = false, downFlag = false;
		boolean leftFlag = false, rightFlag = false;
		boolean fireFlag = false, backFlag = false;

		/* Collect key input */
		upFlag |= this.keyState.upKey;
		upFlag |= this.keyState.digitKeys[1];
		upFlag |= this.keyState.digitKeys[2];
		upFlag |= this.keyState.digitKeys[3];
		downFlag |= this.keyState.downKey;
		downFlag |= this.keyState.digitKeys[7];
		downFlag |= this.keyState.digitKeys[8];
		downFlag |= this.keyState.digitKeys[9];
		leftFlag |= this.keyState.leftKey;
		leftFlag |= this.keyState.digitKeys[1];
		leftFlag |= this.keyState.digitKeys[4];
		leftFlag |= this.keyState.digitKeys[7];
		rightFlag |= this.keyState.rightKey;
		rightFlag |= this.keyState.digitKeys[3];
		rightFlag |= this.keyState.digitKeys[6];
		rightFlag |= this.keyState.digitKeys[9];
		fireFlag |= this.keyState.fireKey;
		fireFlag |= this.keyState.digitKeys[5];
		backFlag |= this.keyState.backKey;

		/* Consume the pressed keys */
		for (int j = 0; j < 10; j++)
		{
			this.keyState.digitKeys[j] = false;
		}
		this.keyState.upKey = false;
		this.keyState.downKey = false;
		this.keyState.leftKey = false;
		this.keyState.rightKey = false;
		this.keyState.fireKey = false;
		this.keyState.backKey = false;

		// Input is dropped while a page slide runs. The else branch only advances the slide.
		if ((exiting == false) && (transitionDone == false))
		{
			switch (state)
			{
			/* Main menu */
			case 1:
			case 2:
			case 3:
				// Fire returns false at once, and left or right in the same update are not
				// applied.
				if (fireFlag)
				{
					keepRunning = false;
					break;
				}
				if (leftFlag)
				{
					/* Previous panel */
					selectedIndex--;
					// selectedIndex wraps within 0 to 2.
					if (selectedIndex == -1)
						selectedIndex = 2;
				}
				if (rightFlag)
				{
					/* Next panel */
					selectedIndex++;
					if (selectedIndex == 3)
						selectedIndex = 0;
				}
				break;
			/* Menu pages: options, information and credits */
			case 4:
			case 5:
			case 6:
				if (state == 4 && backFlag)
				{
					/* Toggle the option flag */
					optionOn = !optionOn;
				}
				// Counts updates spent on pages 4 to 6. The credits leave by themselves at 395,
				// and drawPage scrolls them with the same counter.
				frameTimer++;
				if (fireFlag || ((frameTimer >= 395) && (state == 6)))
				{
					/* Return */
					nextState = 1;
					// transitionDone marks a backward slide. render moves the current page right
					// and brings nextState in from the left.
					transitionDone = true;
					transitionOffset = 0;

				}

				break;
			default:
				break;
			}

		} else
		{
			/* Menu pages transition */
			transitionOffset += 4;

			if (transitionOffset >= screenWidth)
			{
				exiting = false;
				transitionDone = false;
				transitionOffset = 0;
				state = nextState;
			}
		}
		updating = false;
		return keepRunning;
	}

	public void drawPage (Graphics g, int pageNum, int initialX)
	{
		int animFrame = 0;
		switch (pageNum)
		{
		/* Main menu panels */
		case 1:
		case 2:
		case 3:

			/* Draw all the player icons */
			for (int j = 0; j < 3; j++)
			{
				// iconPositions holds x,y pairs per icon. initialX shifts the whole page during
				// slides.
				playerSprites[j].drawFrameOrBuffer(g, iconPositions[j * 2] + initialX, iconPositions[j * 2 + 1], 0);
			}

			/* Animation speed */
			animFrame = (Math.abs((tick >> 1) % 4));
			if (animFrame == 3)
			{
				animFrame = 1;
			}

			int offsetX = 0;

			/* Do the arrow correction */
			if (selectedIndex == 1)
			{
				offsetX = 3;
			}
			if (selectedIndex == 2)
			{
				offsetX = 1;
			}

			/* Arrow accordingly */
			arrowSprite.drawCurrentFrame(g, this.iconPositions[selectedIndex * 2] + initialX + 12 + offsetX - selectedIndex, this.iconPositions[selectedIndex * 2 + 1] - 7 - animFrame);

			/* Draw the fire message */
			fireIcon.drawCentered(g, (screenWidth >> 1) + initialX, screenHeight - 39, (tick >> 1) % 3);
			break;

		/* Options */
		case 4:
			menuRenderer.drawCenteredText(g, initialX, 30, menuRenderer.menuItems[5]);
			if (optionOn)
				menuRenderer.drawCenteredText(g, initialX, 50, menuRenderer.menuItems[6]);
			else
				menuRenderer.drawCenteredText(g, initialX, 50, menuRenderer.menuItems[7]);
			break;

		/* Information */
		case 5:
			menuRenderer.drawLinesAt(g, menuRenderer.helpText, initialX, -10);
			break;

		/* Credits */
		case 6:
			// Scrolls up 1 px per update: y is 198 - frameTimer, reaching -197 at the 395 limit.
			menuRenderer.drawLinesAt(g, menuRenderer.creditLines, initialX, ((195 - frameTimer) + 3));
			break;
		default:
			break;
		}
	}

	public void drawBars (Graphics g, int initialX)
	{
		backgroundLayer.drawBackground(g, initialX, 12 + backgroundLayer.tileHeight);
		foregroundLayer.drawBackground(g, initialX, 12);
	}

	public void render (Graphics g)
	{
		if (initialized == false)
			return;
		synchronized (this)
		{
			while (updating)
			{
				/* Wait if updating, for sync purposes */
			}
			/* We are drawing */
			drawing = true;
		}

		/* Default to black background */
		g.setColor(0x0);
		// Sprite draws leave the clip at the last frame, so it is reset before filling.
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Black strips cover the top 12 px and the bottom row of tile height.
		g.fillRect(0, 0, this.screenWidth, 12);
		g.fillRect(0, this.screenHeight - backgroundLayer.tileHeight, this.screenWidth, this.screenHeight);

		if ((exiting == false) && (transitionDone == false))
		{
			drawBars(g, 0);
			drawPage(g, this.state, 0);
		} else
		{
			// exiting slides the current page left and brings nextState in from the right.
			if (exiting)
			{
				drawBars(g, -transitionOffset);
				drawBars(g, this.screenWidth - transitionOffset);
				drawPage(g, this.state, -transitionOffset);
				drawPage(g, this.nextState, this.screenWidth - transitionOffset);

			} else
			{
				/* Backward transition */
				drawBars(g, transitionOffset - this.screenWidth);
				drawBars(g, transitionOffset);
				drawPage(g, this.state, transitionOffset);
				drawPage(g, this.nextState, transitionOffset - this.screenWidth);
			}
		}

		// tick advances once per render and drives every menu animation.
		this.tick++;

		/* Done drawing */
		drawing = false;
	}
}

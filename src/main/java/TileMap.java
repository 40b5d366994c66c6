/*
 * Draws a horizontally scrolling tile layer from a level file and a tile sheet. Visible tiles are
 * pre-rendered into an image the caller supplies, used as a ring of column slots. renderAll fills
 * the ring, scroll redraws one column as each tile boundary is crossed, and drawBackground blits
 * the ring twice so the wrap point stays hidden. A map built with a source shares that map's
 * sheet, animations and level arrays, and differs only in its rows and buffer. drawSprites draws
 * the animated tiles separately, using their own scroll offset.
 */
import java.io.IOException;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  /**
   * A ring of tile-wide column slots; callers give the image, and this class only draws into it.
   */
  public Image buffer;
  public int tileWidth;
  public int tileHeight;
  public int columns;
  public int rows;
  public int firstRow;
  public int mapHeight;
  public int mapWidth;
  public AnimatedSprite[] animations;
  /**
   * The next map column to draw into the ring. It wraps to 0 at mapColumns, so the map repeats.
   */
  public int nextSlot;
  public int mapColumns;
  public int sheetColumns;
  public int sheetRows;
  /**
   * Row-major tile ids, one byte each: the tile at column c and row r sits at c + r * mapWidth.
   */
  public byte[] tileIds;
  /**
   * One byte per map column, built from the level file's entries.
   */
  public byte[] tileFlags;
  public Image tileSheet;
  private int scrollX;
  private int pixelWidth;
  private int scrollOffset;
  private int pixelHeight;

  public TileMap(int visibleColumns, int visibleRows, int firstRow, int levelIndex, int tileWidth, int tileHeight, int reserved, TileMap source, Image buffer)
  {
    this.pixelWidth = (visibleColumns * tileWidth);
    this.pixelHeight = (visibleRows * tileHeight);

    this.buffer = buffer;
    // One slot more than the visible count, so the ring still covers the view when scrollX sits
    // mid-tile.
    this.columns = (visibleColumns + 1);
    this.rows = visibleRows;
    this.firstRow = firstRow;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;

    // Graphics and level data are shared with the source map when one is given
    if (source == null)
    {
      try {
        String str = "" + levelIndex;
        // Level 9 uses the tile sheet of level 5, but its own animations and level file.
        if (levelIndex == 9) {
          str = "" + 5;
        }
        this.tileSheet = Image.createImage("/gfx/tile_0" + str + ".png");
      } catch (IOException e) {
      }
      this.animations = new AnimatedSprite[2];
      for (int i = 0; i < 2; i++)
      {
        // Chars 97 + 1 and 97 + 2 are 'b' and 'c', so level 3 loads /gfx/tile_03_b.png and
        // /gfx/tile_03_c.png.
        this.animations[i] = new AnimatedSprite("/gfx/tile_0" + levelIndex + "_" + (char)(97 + (i + 1)) + ".png", 1, 1, true);
      }
    }
    else
    {
      // Images and arrays are shared by reference, so a change in one map shows in the other.
      this.tileSheet = source.tileSheet;
      this.animations = source.animations;
    }

    // A 128-px-wide sheet of 16-px tiles gives 8 sheet columns.
    this.sheetColumns = (this.tileSheet.getWidth() / tileWidth);
    this.sheetRows = (this.tileSheet.getHeight() / tileHeight);

    if (source == null)
      loadLevel("/level/level_0" + levelIndex + ".lyr");
    else {
      this.tileIds = source.tileIds;
      this.mapColumns = source.mapColumns; this.mapHeight = source.mapHeight; this.mapWidth = source.mapWidth; this.tileFlags = source.tileFlags;
    }

    renderAll();
  }

  public void renderAll() {
    for (int i = 0; i < this.columns; i++) {
      // Slot i gets map column i, and later scroll calls continue from nextSlot.
      drawColumn(i, i);
    }
    this.nextSlot = this.columns;
  }

  // Draws one map column into a column of the wrapping buffer
  public void drawColumn(int column, int mapColumn)
  {
    // The slot wraps, so a slot index equal to columns lands back on slot 0.
    column %= this.columns;
    Graphics bufferGraphics = this.buffer.getGraphics();

    for (int i = 0; i < this.rows; i++) {
      bufferGraphics.setClip(column * this.tileWidth, i * this.tileHeight, this.tileWidth, this.tileHeight);

      // Ids are 1-based. With 8 sheet columns, id 11 gives tile 10, which is sheet column 2, row 1.
      // The one-tile clip copies just that tile.
      int tile = this.tileIds[(mapColumn + (i + this.firstRow) * this.mapWidth)] - 1;
      // Shifting the sheet left and up by the tile's sheet position puts that tile under the
      // clipped cell.
      bufferGraphics.drawImage(this.tileSheet, column * this.tileWidth - tile % this.sheetColumns * this.tileWidth, i * this.tileHeight - tile / this.sheetColumns * this.tileHeight, 0);
    }
  }

  public void scroll(int dx) {
    // Crossing a tile boundary redraws the slot the old position started in, which has just left
    // the view, with the next map column. With 16-px tiles, scrollX 30 and dx 4 move from slot 1
    // to slot 2, so slot 1 is redrawn. At most one column is redrawn per call.
    int column = this.scrollX / this.tileWidth;
    int newColumn = (this.scrollX + dx) / this.tileWidth;
    if (column != newColumn) {
      drawColumn(column, this.nextSlot++);
      if (this.nextSlot >= this.mapColumns) {
        this.nextSlot = 0;
      }
    }
    this.scrollX += dx;
    // Past the ring width, scrollX is brought back into range; the slots keep their place because
    // the ring repeats.
    if (this.scrollX > this.columns * this.tileWidth)
    {
      this.scrollX %= this.columns * this.tileWidth;
    }
  }

  public void addScrollOffset(int amount)
  {
    // This is independent of scrollX; only drawSprites reads it.
    this.scrollOffset += amount;
  }

  public void drawBackground(Graphics graphics, int x, int y) {
    graphics.setClip(x, y, this.pixelWidth, this.pixelHeight);
    // The second copy sits one ring width to the right and covers the view past the ring's end.
    // With a 144-px ring and scrollX 100, the copies start at x - 100 and x + 44.
    graphics.drawImage(this.buffer, x - this.scrollX, y, 0);
    graphics.drawImage(this.buffer, x - this.scrollX + this.columns * this.tileWidth, y, 0);
  }

  // Draws the animated tiles of one map row
  public void drawSprites(Graphics graphics, int x, int y, int row)
  {
	  int firstColumn = this.scrollOffset / this.tileWidth;
	  int shift = this.scrollOffset % this.tileWidth;

	  x -= 70;

	  int index = firstColumn + row * this.mapWidth;

	  // Steps back one map row at a time until the index lies inside tileIds.
	  for (; index >= this.mapHeight * this.mapColumns; index -= this.mapColumns);

	  // Draws columns + 3 cells, and jumps back to the start of the last row when the end of the
	  // array is reached.
	  for (int n = 0; n < this.columns + 3; n++) {

		  int id = this.tileIds[index];

		  // Ids from 29 up pick an animation: 29 gives animations[0] and 30 gives animations[1].
		  if ((id != 0) && (id >= 29)) {
			  this.animations[(id - 29)].drawCurrentFrame(graphics, x - shift, y);
		  }

		  index++;

		  if (index == this.mapHeight * this.mapColumns) {
			  index -= this.mapColumns;
		  }

		  x += this.tileWidth;
	  }
  }

  public int unsigned(byte value)
  {
    // Maps a byte to 0..255, so -1 becomes 255.
    int i = value;
    if (value < 0) i += 256;
    return i;
  }

  public void loadLevel(String path) {
	  // Scroll state restarts at the map's left edge.
	  this.nextSlot = this.columns;
	  this.scrollX = 0;
	  this.scrollOffset = 0;

	  // The old arrays are dropped and collected before the new ones are allocated, so both never
	  // take memory together.
	  this.tileIds = null;
	  this.tileFlags = null;
	  System.gc();

	  byte[] header = new byte[8];
	  // A missing resource leaves the stream reading from null. The exception from the first read is
	  // caught and the arrays stay null. readFully waits for every byte asked, however the stream
	  // splits them.
	  DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
	  try {
		  in.readFully(header, 0, 4);

		  // Width and height are stored as big-endian 16-bit values
		  this.mapColumns = (unsigned(header[1]) + (unsigned(header[0]) << 8));
		  this.mapHeight = (unsigned(header[3]) + (unsigned(header[2]) << 8));

		  // mapColumns and mapWidth always hold the same value, the map width.
		  this.mapWidth = this.mapColumns;
		  this.tileIds = new byte[this.mapColumns * this.mapHeight];
		  this.tileFlags = new byte[this.mapColumns];

		  in.readFully(this.tileIds, 0, this.mapColumns * this.mapHeight);
		  in.readFully(header, 0, 2);

		  // A 2-byte big-endian count of flag entries follows the tile ids, and each entry is 3
		  // bytes.
		  int entries = unsigned(header[1]) + (unsigned(header[0]) << 8);

		  for (int j = 0; j < this.mapColumns; j++) {
			  this.tileFlags[j] = 0;
		  }
		  for (int j = 0; j < entries; j++) {
			  in.readFully(header, 0, 3);

			  // Byte 0 names the column and byte 2 minus 30 is the value. The first entry for a
			  // column sets its low value; later ones add the value shifted left by 4, since -
			  // binds tighter than <<. Entries of 32 then 33 for one column give 2, then 2 + 48 =
			  // 50.
			  if (this.tileFlags[unsigned(header[0])] == 0)
				  this.tileFlags[unsigned(header[0])] = (byte)(header[2] - 30);
			  else
				  this.tileFlags[unsigned(header[0])] += ((header[2] - 30 << 4));
		  }
	  }
	  catch (Exception e)
	  {
	  }

	  try {
		  // The stream is closed even when reading failed part way.
		  in.close();
	  }
	  catch (Exception e)
	  {
	  }
	  in = null;
	  System.gc();
  }
}

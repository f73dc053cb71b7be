/*
 * Draws a scrolling tile map and its sprites inside a rectangle of the screen. attachMap sizes the
 * view to a map and, when buffered, creates an off-screen buffer holding enough whole tiles to
 * cover the view at any pixel offset. scrollTo keeps that buffer as a wrap-around ring and redraws
 * only the rows and columns that come into view; centerOn and easeCenterOn work out a target and
 * pass it to scrollTo. paint either copies the ring to the screen or draws the tiles directly,
 * clipped to the view, and paintSprites culls and sorts the map's sprite layers and draws them on
 * top. attachMap must run before any scrolling, repainting or painting, because those read the
 * map, the tile counts and the buffer it sets up.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
	private int backgroundColor;

	public boolean buffered;
	/**
	 * Holds the ring of tiles. Its pixel size is tilesAcross by tilesDown tiles.
	 */
	private Image bufferImage;
	public Graphics bufferGraphics;
	/**
	 * Scratch image the same size as the ring. drawTileRange composes a block of tiles here before
	 * copying it into the ring.
	 */
	private Image backImage;
	private Graphics backGraphics;

	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Map pixel shown at the view's left/top edge. It is negative when the map is smaller than the
	 * view, because clampScroll then centres the map.
	 */
	public int scrollX;
	public int scrollY;

	/**
	 * Map column and row of the top-left tile held in the ring, or drawn when unbuffered. Found
	 * with floor division, so a scroll of -8 with 16-pixel tiles gives -1.
	 */
	private int firstCol;
	private int firstRow;
	/**
	 * When buffered, the buffer pixel that appears at the view's left/top edge. It always stays in
	 * 0..bufferWidth-1 and 0..bufferHeight-1.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Unbuffered: the screen position of tile (firstCol, firstRow). Buffered: the offset from
	 * viewX/viewY where paint places the buffer part that lies before offsetX/offsetY.
	 */
	private int drawX;
	private int drawY;
	/**
	 * Ring slot, counted in tiles, that holds column firstCol or row firstRow. Columns after it
	 * wrap round to slot 0.
	 */
	private int ringCol;
	private int ringRow;

	private int tilesAcross;
	private int tilesDown;
	private int bufferWidth;
	private int bufferHeight;

	private GameMap map;
	private boolean visible;
	/**
	 * Sprites drawn in the last paintSprites call, sorted by drawOrder. paintSprites rebuilds this
	 * array on every call.
	 */
	public Sprite[] sprites;

	public TileMapView(
			int viewX, int viewY, int viewWidth, int viewHeight,
			int backgroundColor, boolean buffered) {
		visible = true;

		this.viewX = viewX;
		this.viewY = viewY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.backgroundColor = backgroundColor;
		this.buffered = buffered;
	}

	public final void attachMap(GameMap map) {
		this.map = map;

		int mapTileWidth = map.tileWidth;
		int mapTileHeight = map.tileHeight;
		// Works out floor((viewWidth - 1) / tileWidth) + 2 columns, enough for a view that starts
		// partway into a tile. For example, a view 176 pixels wide with 16-pixel tiles gives 207 /
		// 16 = 12.
		tilesAcross = (viewWidth + (mapTileWidth << 1) - 1) / mapTileWidth;
		tilesDown = (viewHeight + (mapTileHeight << 1) - 1) / mapTileHeight;

		bufferImage = null;
		if ( buffered ) {
			bufferWidth = tilesAcross * mapTileWidth;
			bufferHeight = tilesDown * mapTileHeight;
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = bufferImage.getGraphics();
			backImage = Image.createImage(bufferWidth, bufferHeight);
			backGraphics = backImage.getGraphics();
		}

		// Setting the scroll far from any real position makes the first scrollTo see a huge move.
		// That forces the full-redraw branch, which sets firstCol, the offsets and the ring
		// contents from nothing.
		scrollX = Integer.MAX_VALUE;
		scrollY = Integer.MAX_VALUE;
		scrollTo(0, 0);

		sprites = new Sprite[0];
	}

	private void clampScroll() {
		if (map.mapPixelWidth <= viewWidth) {
			// For example, a view 176 pixels wide over a map 160 pixels wide gives scrollX = -8,
			// which leaves 8 pixels of background on each side.
			scrollX = -((viewWidth - map.mapPixelWidth) >> 1);
		} else {
			if (scrollX < 0) {
				scrollX = 0;
			} else if ((scrollX + viewWidth) > map.mapPixelWidth) {
				scrollX = map.mapPixelWidth - viewWidth;
			}
		}

		if (map.mapPixelHeight <= viewHeight) {
			scrollY = -((viewHeight - map.mapPixelHeight) >> 1);
		} else {
			if (scrollY < 0) {
				scrollY = 0;
			} else if ((scrollY + viewHeight) > map.mapPixelHeight) {
				scrollY = map.mapPixelHeight - viewHeight;
			}
		}
	}

	public final void centerOn(int x, int y) {
		scrollTo(x - (viewWidth >> 1), y - (viewHeight >> 1));
	}

	/**
	 * Moves a quarter of the way toward centring on (x, y) per call. Within 4 pixels it steps by
	 * 1 pixel, so it reaches the target instead of stalling at a zero quarter.
	 */
	public final void easeCenterOn(int x, int y) {
		int tx = x - (viewWidth >> 1);
		int ty = y - (viewHeight >> 1);

		int nx = scrollX;
		int ny = scrollY;

		if (tx != scrollX) {
			if (Math.abs(tx - scrollX) < 4) {
				if (scrollX >= tx) {
					nx = scrollX - 1;
				} else {
					nx = scrollX + 1;
				}
			} else {
				// Integer division truncates toward zero, so a gap of 10 moves 2 pixels and a gap
				// of -10 moves -2.
				nx = scrollX + ((tx - scrollX) / 4);
			}
		}

		if (ty != scrollY) {
			if (Math.abs(ty - scrollY) < 4) {
				if (scrollY >= ty) {
					ny = scrollY - 1;
				} else {
					ny = scrollY + 1;
				}
			} else {
				ny = scrollY + ((ty - scrollY) / 4);
			}
		}

		scrollTo(nx, ny);
	}

	public final void scrollTo(int x, int y) {
		int mapTileWidth = map.tileWidth;
		int mapTileHeight = map.tileHeight;

		int prevscrollX = scrollX;
		int prevscrollY = scrollY;
		scrollX = x;
		scrollY = y;

		clampScroll();

		int dx = scrollX - prevscrollX;
		int dy = scrollY - prevscrollY;
		// Subtracting tileWidth - 1 first turns Java's truncating division into floor division for
		// negative scrolls.
		int newFirstCol = (scrollX < 0 ? (scrollX - mapTileWidth + 1) : scrollX) / mapTileWidth;
		int newFirstRow = (scrollY < 0 ? (scrollY - mapTileHeight + 1) : scrollY) / mapTileHeight;

		// The ring can be patched only when the move is smaller than the buffer. Any larger jump,
		// or an unbuffered view, takes the full-redraw branch.
		if (Math.abs(dx) < bufferWidth
				&& Math.abs(dy) < bufferHeight
				&& buffered) {
			// The buffer is a ring: only the newly exposed rows and columns are redrawn
			int newOffsetX = offsetX + dx;
			// The ring slot that will hold column newFirstCol. newOffsetX and this slot wrap together,
			// and one correction is enough because |dx| < bufferWidth.
			int newRingCol = ringCol + newFirstCol - firstCol;
			if (newOffsetX >= bufferWidth) {
				newOffsetX -= bufferWidth;
				newRingCol -= tilesAcross;
			} else if (newOffsetX < 0) {
				newOffsetX += bufferWidth;
				newRingCol += tilesAcross;
			}

			// The row pass draws new rows only across the columns shared by the old and new spans.
			// The column pass then fills the new columns for every row.
			if (newFirstRow != firstRow) {
				int startRing;
				int destY;
				int startRow;
				if (newFirstRow > firstRow) {
					startRing = ringRow;
					destY = ringRow * mapTileHeight;
					startRow = firstRow + tilesDown;
					// Going down, the new rows go into the slots the leaving rows free, starting
					// at the old ringRow, and ringRow then moves past them.
					ringRow += newFirstRow - firstRow;
					if (ringRow >= tilesDown) {
						ringRow -= tilesDown;
					}
				} else {
					ringRow += newFirstRow - firstRow;
					if (ringRow < 0) {
						ringRow += tilesDown;
					}
					startRing = ringRow;
					destY = ringRow * mapTileHeight;
					startRow = newFirstRow;
				}
				// splitCol is the first map column that wraps to ring slot 0. Columns before it go
				// at destX, the rest go at x 0.
				int destX = ((newFirstCol > firstCol) ? newRingCol : ringCol) * mapTileWidth;
				int splitCol = firstCol + tilesAcross - ringCol;
				// The count of new rows minus one, so startRow + numRows is the last new row.
				int numRows = Math.abs(newFirstRow - firstRow) - 1;
				// For example, with tilesDown 12, ringRow 10 and a 3-row move, startRing + numRows
				// is 12. The third row goes at y 0 and numRows is trimmed to 1, so slots 10 and 11
				// get the first two rows.
				if (startRing + numRows >= tilesDown) {
					// Rows past the bottom of the ring wrap to its top
					if (newFirstCol > firstCol) {
						drawTileRange(
								bufferGraphics, destX, 0, newFirstCol, (startRow + tilesDown) - startRing,
								(splitCol - 1), (startRow + numRows),
								backgroundColor);
						drawTileRange(
								bufferGraphics, 0, 0, splitCol, (startRow + tilesDown) - startRing,
								((firstCol + tilesAcross) - 1), (startRow + numRows),
								backgroundColor);
					} else {
						drawTileRange(
								bufferGraphics, destX, 0, firstCol, (startRow + tilesDown) - startRing,
								(splitCol - 1), (startRow + numRows),
								backgroundColor);
						drawTileRange(
								bufferGraphics, 0, 0, splitCol, (startRow + tilesDown) - startRing,
								((newFirstCol + tilesAcross) - 1), (startRow + numRows),
								backgroundColor);
					}
					numRows = (tilesDown - 1) - startRing;
				}
				if (newFirstCol > firstCol) {
					drawTileRange(
							bufferGraphics, destX, destY, newFirstCol, startRow,
							(splitCol - 1), (startRow + numRows),
							backgroundColor);
					drawTileRange(
							bufferGraphics, 0, destY, splitCol, startRow,
							((firstCol + tilesAcross) - 1), (startRow + numRows),
							backgroundColor);
				} else {
					drawTileRange(
							bufferGraphics, destX, destY, firstCol, startRow,
							(splitCol - 1), (startRow + numRows),
							backgroundColor);
					drawTileRange(
							bufferGraphics, 0, destY, splitCol, startRow,
							((newFirstCol + tilesAcross) - 1), (startRow + numRows),
							backgroundColor);
				}
				// firstRow is updated before the column pass, so new columns are drawn for the
				// rows that are now held.
				firstRow = newFirstRow;
			}
			offsetY += dy;
			if (offsetY >= bufferHeight) {
				offsetY -= bufferHeight;
			} else if (offsetY < 0) {
				offsetY += bufferHeight;
			}

			if (newFirstCol != firstCol) {
				int destX;
				int startRing;
				int startCol;
				if (newFirstCol > firstCol) {
					destX = ringCol * mapTileWidth;
					startRing = ringCol;
					ringCol = newRingCol;
					startCol = firstCol + tilesAcross;
				} else {
					ringCol = newRingCol;
					startRing = ringCol;
					destX = ringCol * mapTileWidth;
					startCol = newFirstCol;
				}
				int destY = ringRow * mapTileHeight;
				// Rows firstRow up to splitRow - 1 sit from ring slot ringRow downward. Later rows
				// wrap to y 0, so each column range is drawn in these two vertical parts.
				int splitRow = firstRow + tilesDown - ringRow;
				int numColumns = Math.abs(newFirstCol - firstCol) - 1;
				if (startRing + numColumns >= tilesAcross) {
					// Columns past the right edge of the ring wrap to its left
					drawTileRange(
							bufferGraphics, 0, destY,
							startCol + tilesAcross - startRing, firstRow,
							startCol + numColumns, splitRow - 1,
							backgroundColor);
					drawTileRange(
							bufferGraphics, 0, 0,
							startCol + tilesAcross - startRing, splitRow,
							startCol + numColumns, firstRow + tilesDown - 1,
							backgroundColor);
					numColumns = (tilesAcross - 1) - startRing;
				}
				drawTileRange(
						bufferGraphics, destX, destY, startCol, firstRow,
						(startCol + numColumns), (splitRow - 1),
						backgroundColor);
				drawTileRange(
						bufferGraphics, destX, 0, startCol, splitRow,
						(startCol + numColumns), (firstRow + tilesDown - 1),
						backgroundColor);
				firstCol = newFirstCol;
			}
			offsetX = newOffsetX;

			// paint shows the buffer from offsetX at the left of the view, and puts the
			// wrapped-round part 0..offsetX-1 bufferWidth - offsetX pixels further right.
			drawX = bufferWidth - offsetX;
			drawY = bufferHeight - offsetY;
		} else {
			firstCol = newFirstCol;
			firstRow = newFirstRow;

			// Java's % keeps the sign, so a scroll of -8 with 16-pixel tiles gives -8, and the
			// next check turns it into 8.
			offsetX = scrollX % mapTileWidth;
			offsetY = scrollY % mapTileHeight;
			ringCol = 0;
			ringRow = 0;

			if (offsetX < 0) {
				offsetX += mapTileWidth;
			}
			if (offsetY < 0) {
				offsetY += mapTileHeight;
			}

			if (!buffered) {
				drawX = viewX - offsetX;
				drawY = viewY - offsetY;
			} else {
				// The rebuilt buffer starts with column firstCol at x 0 and ringCol 0, so the
				// view's left edge is offsetX pixels into it.
				drawX = viewWidth - offsetX;
				drawY = viewHeight - offsetY;

				bufferGraphics.setColor(backgroundColor);
				bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

				drawTileRange(
						bufferGraphics, 0, 0,
						firstCol, firstRow,
						firstCol + tilesAcross - 1, firstRow + tilesDown - 1,
						backgroundColor);
			}
		}
	}

	/**
	 * The arguments are an inclusive range of map columns and rows. Only tiles now held in the
	 * ring are redrawn, each at its ring slot wrapped by the buffer size. Unbuffered views do
	 * nothing here because paint redraws every tile anyway.
	 */
	public final void repaintRegion(int left, int top, int right, int bottom) {
		if (buffered) {
			int row, col;
			for (row = top; row <= bottom; row++) {
				for (col = left; col <= right; col++) {
					if ((col >= firstCol) && (col < (firstCol + tilesAcross))
							&& (row >= firstRow)
							&& (row < (firstRow + tilesDown))) {
						drawTileRange(
								bufferGraphics,
								((ringCol + col - firstCol)
								* map.tileWidth) % bufferWidth,
								((ringRow + row - firstRow)
								* map.tileHeight) % bufferHeight,
								col, row, col, row, backgroundColor);
					}
				}
			}
		}
	}

	/**
	 * Draws the inclusive tile range with its top-left corner at (dx, dy) on g. Columns and rows
	 * outside the map are filled with fillColor, and the given bounds are kept so those fills line
	 * up with the requested range.
	 */
	private void drawTileRange(
			Graphics g, int dx, int dy,
			int startCol, int startRow, int endCol, int endRow,
			int fillColor) {
		if (endCol < startCol || endRow < startRow) {
			return;
		}
		int givenDx = dx;
		int givenDy = dy;
		int givenStartCol = startCol;
		int givenStartRow = startRow;
		int givenEndCol = endCol;
		int givenEndRow = endRow;

		int mapTileWidth = map.tileWidth;
		int mapTileHeight = map.tileHeight;
		int mapColumns = map.columns;
		int mapRows = map.rows;

		// Parts of the range outside the map get the background color
		if (startCol < 0) {
			g.setColor(fillColor);
			g.fillRect(dx, dy, -startCol * mapTileWidth,
					((endRow - startRow) + 1) * mapTileHeight);
			dx += -startCol * mapTileWidth;
			startCol = 0;
		}

		if (startRow < 0) {
			g.setColor(fillColor);
			g.fillRect(givenDx, givenDy, ((endCol - givenStartCol) + 1) * mapTileWidth,
					-startRow * mapTileHeight);
			dy += -startRow * mapTileHeight;
			startRow = 0;
		}

		if (endCol >= mapColumns) {
			int x = mapColumns - givenStartCol;
			g.setColor(fillColor);
			g.fillRect(givenDx + x * mapTileWidth, givenDy,
					((endCol - mapColumns) + 1) * mapTileWidth,
					((endRow - givenStartRow) + 1) * mapTileHeight);
			endCol = mapColumns - 1;
		}

		if (endRow >= mapRows) {
			int y = mapRows - givenStartRow;
			g.setColor(fillColor);
			g.fillRect(givenDx, givenDy + y * mapTileHeight,
					((givenEndCol - givenStartCol) + 1) * mapTileWidth,
					((endRow - mapRows) + 1) * mapTileHeight);
			endRow = mapRows - 1;
		}

		int tile;

		if (buffered) {
			if (endCol < startCol || endRow < startRow) {
				return;
			}

			// Tiles are drawn into the back image first, then copied to the target
			int backY = 0;
			for (int row = startRow; row <= endRow; row++) {
				int backX = 0;
				for (int col = startCol; col <= endCol; col++) {
					// The low 7 bits of a grid cell are the frame index, and bits 7-8 are the
					// extra argument, which also selects the tile set.
					map.frameImages.draw(backGraphics,
							map.tileGrid[row][col] & 0x7F,
							backX, backY, (map.tileGrid[row][col]
							& 0x180) >>> 7);
					if (GameMap.ready) {
						GameMap.tileSets[(map.tileGrid[row][col]
								& 0x180) >>> 7].draw(backGraphics,
								map.getTileType(col, row), backX, backY, 0xFFFFFF00);
					}
					backX += mapTileWidth;
				}
				backY += mapTileHeight;
			}

			// Overlay images are drawn from a wider area, from marginRight columns before the
			// range to marginLeft columns after it, and marginBottom/marginTop rows likewise. This
			// lets an overlay from a nearby tile reach into the range.
			int destX = -map.marginRight * mapTileWidth;
			int destY = -map.marginBottom * mapTileHeight;
			int fromCol = startCol - map.marginRight;
			int fromRow = startRow - map.marginBottom;
			int toCol = givenEndCol + map.marginLeft;
			int toRow = givenEndRow + map.marginTop;

			if (fromCol < 0) {
				destX += -fromCol * mapTileWidth;
				fromCol = 0;
			}

			if (fromRow < 0) {
				destY += -fromRow * mapTileHeight;
				fromRow = 0;
			}

			if (toCol >= mapColumns) {
				toCol = mapColumns - 1;
			}

			if (toRow >= mapRows) {
				toRow = mapRows - 1;
			}

			for (int row = fromRow; row <= toRow; row++) {
				int rowDestX = destX;
				for (int col = fromCol; col <= toCol; col++) {
					// Only cells with bit 0x8000 set carry an overlay. Bits 9-12 index tileAttrs
					// and altImages, and bits 13-14 are passed as the draw argument.
					if (Platform.testBit(
							map.tileGrid[row][col], 0x8000)) {
						tile = (map.tileGrid[row][col] & 0x1E00) >>> 9;
						int attr = map.tileAttrs[tile];
						Platform.drawImageClipped(
								backGraphics, map.altImages.getImage(tile),
								rowDestX, (destY - ((attr & 0x1F80) >>> 7)),
								((attr & 0x70000) >>> 16) * mapTileWidth,
								((attr & 0x0E000) >>> 13) * mapTileHeight,
								(map.tileGrid[row][col] & 0x6000) >>> 13, Graphics.HCENTER | Graphics.BOTTOM);
					}
					rowDestX += mapTileWidth;
				}
				destY += mapTileHeight;
			}

			// Copies only the part of backImage filled above, sized from the clamped range, to
			// (dx, dy). dx and dy already skip any background margin drawn earlier.
			Platform.drawRegion(
					g, backImage,
					0, 0, ((endCol - startCol) + 1) * mapTileWidth,
					((endRow - startRow) + 1) * mapTileHeight, dx, dy);
			return;
		}

		if (buffered) {
			g.setClip(dx, dy, ((endCol - startCol) + 1) * mapTileWidth,
					((endRow - startRow) + 1) * mapTileHeight);
		}

		for (int row = startRow; row <= endRow; row++) {
			int destX = dx;
			for (int col = startCol; col <= endCol; col++) {
				map.frameImages.draw(g,
						map.tileGrid[row][col] & 0x7F,
						destX, dy, (map.tileGrid[row][col]
						& 0x180) >>> 7);
				if (GameMap.ready) {
					GameMap.tileSets[(map.tileGrid[row][col]
							& 0x180) >>> 7].draw(g,
							map.getTileType(col, row), destX, dy, 0xFFFFFF00);
				}
				destX += mapTileWidth;
			}
			dy += mapTileHeight;
		}

		// The unbuffered overlay pass uses the same widened area as the buffered one, measured
		// from the caller's original origin.
		int destX = givenDx - (map.marginRight * mapTileWidth);
		int destY = givenDy - (map.marginBottom * mapTileHeight);
		startCol = givenStartCol - map.marginRight;
		startRow = givenStartRow - map.marginBottom;
		endCol = givenEndCol + map.marginLeft;
		endRow = givenEndRow + map.marginTop;

		if (startCol < 0) {
			destX += -startCol * mapTileWidth;
			startCol = 0;
		}

		if (startRow < 0) {
			destY += -startRow * mapTileHeight;
			startRow = 0;
		}

		if (endCol >= mapColumns) {
			endCol = mapColumns - 1;
		}

		if (endRow >= mapRows) {
			endRow = mapRows - 1;
		}

		int mapDestX = destX;
		for (int row = startRow; row <= endRow; row++) {
			destX = mapDestX;
			for (int col = startCol; col <= endCol; col++) {
				if (Platform.testBit(
						map.tileGrid[row][col], 0x8000)) {
					tile = (map.tileGrid[row][col] & 0x1E00) >>> 9;
					int attr = map.tileAttrs[tile];
					Platform.drawImageClipped(
							g, map.altImages.getImage(tile),
							destX, (destY - ((attr & 0x1F80) >>> 7)),
							((attr & 0x70000) >>> 16) * mapTileWidth,
							((attr & 0x0E000) >>> 13) * mapTileHeight,
							(map.tileGrid[row][col] & 0x6000) >>> 13, Graphics.HCENTER | Graphics.BOTTOM);
				}
				destX += mapTileWidth;
			}
			destY += mapTileHeight;
		}

		if (buffered) {
			g.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
		}
	}

	public final void paint(Graphics graphics) {
		if ( !visible ) return;

		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();

		// clipRect intersects the view with the caller's clip, and the saved clip is put back at
		// the end.
		graphics.clipRect(viewX, viewY, viewWidth, viewHeight);

		if (!buffered) {
			drawTileRange(
					graphics, drawX, drawY,
					firstCol, firstRow,
					firstCol + tilesAcross - 1, firstRow + tilesDown - 1,
					backgroundColor);
		} else {
			// Splits the ring at (offsetX, offsetY) into four parts and moves each one to the
			// opposite corner of the view. With bufferWidth 192 and offsetX 40, buffer columns
			// 40..191 fill the first 152 pixels and 0..39 follow at viewX + 152.
			int leftWidth = offsetX;
			int rightWidth = bufferWidth - offsetX;
			int topHeight = offsetY;
			int bottomHeight = bufferHeight - offsetY;

			if (leftWidth > 0) {
				if (topHeight > 0) {
					Platform.drawRegion(graphics, bufferImage,
							0, 0, leftWidth, topHeight, viewX + drawX, viewY
							+ drawY);
				}
			}

			if (rightWidth > 0) {
				if (topHeight > 0) {
					Platform.drawRegion(graphics, bufferImage,
							offsetX, 0, rightWidth, topHeight, viewX, viewY + drawY);
				}
			}

			if (leftWidth > 0) {
				if (bottomHeight > 0) {
					Platform.drawRegion(graphics, bufferImage,
							0, offsetY, leftWidth, bottomHeight, viewX + drawX, viewY);
				}
			}

			if (rightWidth > 0) {
				if (bottomHeight > 0) {
					Platform.drawRegion(graphics, bufferImage,
							offsetX, offsetY, rightWidth, bottomHeight, viewX, viewY);
				}
			}
		}

		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	public final void paintSprites(Graphics graphics) {
		if ( !visible ) return;

		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();

		// Unlike paint, this replaces the caller's clip with the view rectangle rather than
		// intersecting with it.
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		sprites = null;
		sprites = new Sprite[0];
		int x, y;
		int j;

		for (int i = 0; i < 8; i++) {
			Sprite[] layer = map.layerSprites[i];
			for (j = 0; j < layer.length; j++) {
				// Culls in map pixel coordinates: a sprite is kept when its box, moved by
				// minX/minY, overlaps the scrolled view window. Sprites that fail this test are
				// skipped without changing their onScreen flag.
				if ((layer[j].screenX + layer[j].minX
						+ layer[j].getWidth()) > scrollX
						&& (layer[j].screenX + layer[j].minX)
								< scrollX + viewWidth
						&& (layer[j].screenY + layer[j].minY
						+ layer[j].getHeight()) > scrollY
						&& (layer[j].screenY + layer[j].minY)
								< scrollY + viewHeight) {
					layer[j].onScreen = true;
					// Keep the visible sprites sorted by draw order
					int insertIndex = sprites.length - 1;
					while (insertIndex >= 0
							&& layer[j].drawOrder < sprites[insertIndex].drawOrder) {
						insertIndex--;
					}
					// Scanning from the end places a sprite after any with an equal draw order, so
					// equal draw orders keep layer order. Draw orders [1, 2, 2] plus a 2 give index 3.
					insertIndex++;
					sprites = Sprite.insertSprites(sprites, insertIndex, 1);
					sprites[insertIndex] = layer[j];
				}
			}
		}

		// Subtracting the scroll turns map coordinates into screen coordinates for drawParts and
		// drawShapes.
		x = viewX - scrollX;
		y = viewY - scrollY;

		for (j = 0; j < sprites.length; j++) {
			sprites[j].drawParts(graphics, x, y);
			if (GameMap.ready) {
				sprites[j].drawShapes(graphics, x, y, 0xFFFF0000);
			}
		}

		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}

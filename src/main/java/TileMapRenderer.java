/*
 * Loads one map, chosen by index, from a packed resource into static tile layers and sprite lookup
 * tables, and draws it through a 256x304 off-screen buffer that wraps in both directions. loadMap
 * must run before anything reads the layers, and initBuffer before updateView or render.
 * updateView keeps the buffer holding the tiles around the camera, redrawing only the columns and
 * rows that scrolled in, each into the fixed slot given by its position modulo the buffer size.
 * render then copies the 240x284 view out of the buffer in up to four clipped pieces, or draws the
 * ground layer directly when wrapping is off. getAttribute answers per-tile attribute lookups for
 * the rest of the game and for the debug views.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapRenderer {
	// Size of the off-screen tile buffer
	public static int screenWidth,screenHeight;
	public static Image buffer;
	public static Graphics graphics;
	/**
	 * Map size in pixels, set by loadMap as tiles times tile size.
	 */
	public static int mapPixelWidth,mapPixelHeight;
	/**
	 * Map size in tiles, each 0..255 because loadMap reads them as unsigned bytes.
	 */
	public static int mapWidth, mapHeight;
	/**
	 * drawTileRegion draws layers in order: 0 ground, 1 object, 2 attribute markers, so later
	 * layers cover earlier ones.
	 */
	public static int layerCount = 3;
	/**
	 * Row-major, one byte per tile at tileY * mapWidth + tileX; -1 means no tile and other
	 * negative bytes are read as unsigned 128..254.
	 */
	public static byte[] groundLayer;
	public static byte[] objectLayer;
	/**
	 * Holds values after loadMap's remapping; getAttribute splits each byte into a low 7-bit
	 * attribute and a high-nibble flag.
	 */
	public static byte[] attributeLayer;
	/**
	 * Inclusive tile bounds currently drawn into the buffer, compared by updateView to find what
	 * scrolled in.
	 */
	public static int viewLeft;
	public static int viewRight;
	public static int viewTop;
	public static int viewBottom;
	private static byte spriteCount;
	private static SpriteSheet[] sprites;
	/**
	 * Pairs of (sprite sheet index, frame index).
	 */
	private static byte[] spriteIndexes;
	/**
	 * Pairs of (entry in spriteIndexes, drawing flags), one pair per ground tile index.
	 */
	private static byte[] tileSpriteInfo;
	private static byte animationCount;
	private static SpriteSheet[] animations;
	private static byte[] animationIndexes;
	private static byte[] animationInfo;
	public static byte tileWidth;
	public static byte tileHeight;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * When false, render skips the buffer and draws the ground layer with drawLayer.
	 */
	public static boolean wrapEnabled = true;
	/**
	 * High nibble of the last in-map attribute read; out-of-map lookups leave it unchanged.
	 */
	public static int lastAttribute;
	public static int[] scratchBuffer = new int[1000];



	/**
	 * The file is read strictly in sequence: each section holds a count byte, count+1 int offsets,
	 * then entries. The chosen entry is reached by skipping to its offset, and after reading it
	 * the rest of the section is skipped so the next section starts aligned. Any failure is
	 * printed and swallowed, leaving the fields partly assigned.
	 */
	public static void loadMap(int idx) {
		try {
			// Fetched through the String class so the absolute path is resolved from the resource
			// root.
			InputStream in =  "".getClass().getResourceAsStream("/bin/map.bin");
			DataInputStream dis = new DataInputStream(in);

			// A leading table of count+1 ints, read only to move the stream past it.
			int[] skipped = new int[dis.readByte() + 1];
			for (int i =0; i < skipped.length; i++) {
				skipped[i] = dis.readInt();
			}

			byte count = dis.readByte();
			// This table holds count+1 offsets. Map idx spans offsets[idx] to offsets[idx+1], and
			// offsets[count] marks the end of the last map.
			int[] offsets = new int[count + 1];

			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
			}

			// Offsets count from the end of the offset table, where the stream now sits. With
			// offsets {0, 1200, 2500} and idx 1, this skips 1200 bytes, and after the map the
			// later skip of 2500 - 2500 moves 0 bytes.
			dis.skip((long) offsets[idx]);

			// Masked so 200 stays 200 instead of becoming -56.
			mapWidth = (short) (dis.readByte() & 255);
			mapHeight = (short) (dis.readByte() & 255);
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			mapPixelWidth = (short) (mapWidth * tileWidth);
			mapPixelHeight = (short) (mapHeight * tileHeight);

			// Select the entries read later from the sprite and animation sections.
			byte spriteSet = dis.readByte();
			byte animationSet = dis.readByte();
			groundLayer = new byte[mapWidth * mapHeight];
			dis.readFully(groundLayer);
			objectLayer = new byte[mapWidth * mapHeight];
			dis.readFully(objectLayer);
			attributeLayer = new byte[mapWidth * mapHeight];
			dis.readFully(attributeLayer);

			// Codes 20, 21 and 22 become bytes with the high bit set and 12 becomes 10; the other
			// listed codes keep their value, as do unlisted ones. Code 20 becomes 0x86, which
			// getAttribute returns as 6 with lastAttribute 0x80.
			for (int j = 0; j < attributeLayer.length; j++) {
				if (attributeLayer[j] == 6) {
					attributeLayer[j] = 6;
				} else if (attributeLayer[j] == 5) {
					attributeLayer[j] = 5;
				} else if (attributeLayer[j] == 4) {
					attributeLayer[j] = 4;
				} else if (attributeLayer[j] == 20) {
					attributeLayer[j] = (byte) 0x86;
				} else if (attributeLayer[j] == 21) {
					attributeLayer[j] = (byte) 0x85;
				} else if (attributeLayer[j] == 22) {
					attributeLayer[j] = (byte) 0x84;
				} else if (attributeLayer[j] == 0) {
					attributeLayer[j] = 0;
				} else if (attributeLayer[j] == 12) {
					attributeLayer[j] = 10;
				} else if (attributeLayer[j] == 7) {
					attributeLayer[j] = 7;
				} else if (attributeLayer[j] == 5) {
					attributeLayer[j] = 7;
				}
			}

			// Skips the maps after idx: with offsets {0, 1200, 2500} and idx 0 this is 2500 - 1200
			// = 1300 bytes.
			dis.skip((long) (offsets[count] - offsets[idx + 1]));

			byte spriteSetCount = dis.readByte();
			offsets = new int[spriteSetCount + 1];

			for (int k = 0; k < offsets.length; k++) {
				offsets[k] = dis.readInt();
			}

			dis.skip((long) offsets[spriteSet]);
			spriteCount = dis.readByte();
			sprites = new SpriteSheet[spriteCount];

			for (int l = 0; l < spriteCount; l++) {
				sprites[l] = SpriteSheet.read(dis);
				// In debug mode every loaded sheet is compacted right after reading.
				if (GameCanvas.debugMode) {
					sprites[l].compact(true);
				}
			}

			// The count byte is unsigned and each entry is two bytes, so 3 gives a 6-byte array.
			spriteIndexes = new byte[(dis.readByte() & 255) << 1];
			dis.readFully(spriteIndexes);
			tileSpriteInfo = new byte[(dis.readByte() & 255) << 1];
			dis.readFully(tileSpriteInfo);
			// Moves past the remaining sprite sets so the animation section starts next.
			dis.skip((long) (offsets[spriteSetCount] - offsets[spriteSet + 1]));

			byte animationSetCount = dis.readByte();
			offsets = new int[animationSetCount + 1];

			for (int m = 0; m < offsets.length; m++) {
				offsets[m] = dis.readInt();
			}

			dis.skip((long) offsets[animationSet]);
			animationCount = dis.readByte();
			animations = new SpriteSheet[animationCount];

			for (int n = 0; n < animationCount; n++) {
				animations[n] = SpriteSheet.read(dis);
				if (GameCanvas.debugMode) {
					animations[n].compact(true);
				}
			}

			animationIndexes = new byte[(dis.readByte() & 255) << 1];
			dis.readFully(animationIndexes);
			animationInfo = new byte[(dis.readByte() & 255) << 1];
			dis.readFully(animationInfo);
			dis.skip((long) (offsets[animationSetCount] - offsets[animationSet + 1]));
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every reference so the collector can free the map; viewLeft..viewBottom are kept. With
	 * mapWidth 0, every getAttribute call falls outside the map and returns 0.
	 */
	public static void unloadMap() {
		mapWidth = 0;
		mapHeight = 0;
		groundLayer = null;
		objectLayer = null;
		attributeLayer = null;

		for (int k = 0; k < spriteCount; k++) {
			sprites[k] = null;
		}

		sprites = null;
		spriteIndexes = null;
		tileSpriteInfo = null;

		spriteCount = 0;

		for (int l = 0; l < animationCount; l++) {
			animations[l] = null;
		}

		animations = null;
		animationIndexes = null;
		animationInfo = null;
		animationCount = 0;
		System.gc();
	}
	
	/*
	 * Creates the off-screen tile buffer.
	 * */
	public static void initBuffer() {
		// 256 is 16 tile columns and 304 is 19 rows, exactly the ranges updateView keeps in the
		// buffer.
		screenWidth=256;
		screenHeight=304;
		buffer = Image.createImage(screenWidth, screenHeight);
		graphics=buffer.getGraphics();
	}
	
	// Redraws the tile columns and rows that scrolled into view
	public static void updateView(int cameraX, int cameraY,boolean redrawAll) {
		// The grid view draws straight to the screen, so the buffer is left untouched.
		if (Trace.attributeGrid) {
			return;
		}

		// cameraX 100 gives columns 6..21, covering pixels 96..351, enough for a 240-pixel view
		// starting 4 pixels into column 6.
		int leftTile = cameraX / 16;
		int rightTile = leftTile + ((240 + 15) / 16);
		int topTile = cameraY / 16;
		int bottomTile = topTile + 17 + 1;

		// A full redraw records the new bounds, so the checks below find nothing changed.
		if (redrawAll) {
			drawTileRegion(leftTile, topTile, rightTile, bottomTile);
			viewLeft = leftTile;
			viewTop = topTile;
			viewRight = rightTile;
			viewBottom = bottomTile;
		}

		// Moving right draws from past the old right edge to the new one, otherwise from the new
		// left to before the old left. From columns 6..21 to 7..22 only column 22 is drawn, at x
		// 352 % 256 = 96, the slot column 6 used.
		if (viewLeft != leftTile || viewRight != rightTile) {
			int startColumn;
			int endColumn;

			if (viewLeft < leftTile) {
				startColumn = viewRight + 1;
				endColumn = rightTile;
			} else {
				startColumn = leftTile;
				endColumn = viewLeft - 1;
			}

			drawTileRegion(startColumn, topTile, endColumn, bottomTile);
			viewLeft = leftTile;
			viewRight = rightTile;
		}

		// Rows are filled the same way, across the already updated column range.
		if (viewTop != topTile || viewBottom != bottomTile) {
			int startRow;
			int endRow;

			if (viewTop < topTile) {
				startRow = viewBottom + 1;
				endRow = bottomTile;
			} else {
				startRow = topTile;
				endRow = viewTop - 1;
			}

			drawTileRegion(leftTile, startRow, rightTile, endRow);
			viewTop = topTile;
			viewBottom = bottomTile;
		}
	}
	
	/*
	 * Draws the given tile rectangle into the wrapping buffer.
	 * */
	public static void drawTileRegion(int left, int top, int right, int bottom) {
		int index = 0;

		// Bounds are inclusive and clamped to the map, so tiles off the map are never drawn.
		if (left < 0) {
			left = 0;
		}

		if (top < 0) {
			top = 0;
		}

		if (right >= mapWidth) {
			right = mapWidth - 1;
		}

		if (bottom >= mapHeight) {
			bottom = mapHeight - 1;
		}

		// Each tile has a fixed buffer slot: row 20 goes to y 320 % 304 = 16.
		int y = top * 16 % screenHeight;

		for (int tileY = top; tileY <= bottom; tileY++) {
			int x = left * 16 % screenWidth;

			for (int tileX = left; tileX <= right; tileX++) {
				for (int layer = 0; layer < layerCount; layer++) {
					int offset = mapWidth * tileY + tileX;

					if (layer == 0) {
						index = groundLayer[offset];
						// Keeps -1 as empty and maps -2..-128 to 254..128.
						if (index < -1) {
							index &= 255;
						}
					} else if (layer == 1) {
						index = objectLayer[offset];
						if (index < -1) {
							index &= 255;
						}
					} else if (layer == 2) {
						index = getAttribute(tileX, tileY);
					}

					if (index >= 0) {
						if (layer == 0) {
							// A failing ground tile is printed and skipped; object-layer failures
							// are not caught here and leave the method.
							try {
								// Two lookups: tile index to (entry, flags), then entry to (sheet,
								// frame). Anchor 20 is TOP | LEFT.
								int spriteInfoIndex = tileSpriteInfo[index << 1] & 255;
								byte spriteFlags = tileSpriteInfo[(index << 1) + 1];
								index = spriteInfoIndex << 1;
								byte spriteSheetIndex = spriteIndexes[index++];
								int frameIndex = spriteIndexes[index] & 255;
								sprites[spriteSheetIndex].drawFrame(graphics, frameIndex, x, y, 20, spriteFlags);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (layer == 1) {
							int animInfoIndex = animationInfo[index << 1] & 255;
							byte animFlags = animationInfo[(index << 1) + 1];
							index = animInfoIndex << 1;
							byte animSheetIndex = animationIndexes[index++];
							int animFrameIndex = animationIndexes[index] & 255;
							animations[animSheetIndex].drawFrame(graphics, animFrameIndex, x, y, 20, animFlags);
						} else if (layer == 2 && Trace.attributeMarkers) {
							// Attribute markers are drawn only with Trace.attributeMarkers.
							drawMarker(index, x, y, tileY);
						}
					}
				}

				// Wraps to the left edge of the buffer after the last slot.
				x += 16;
				if (x >= screenWidth) {
					x -= screenWidth;
				}
			}

			y += 16;
			if (y >= screenHeight) {
				y -= screenHeight;
			}
		}
	}
	
	/*
	 * Draws a debug marker for an attribute tile.
	 * */
	public static void drawMarker(int type, int x, int y, int number) {
		// Resets the clip, since render's clipping may still be set on the buffer's Graphics.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);

		switch (type) {
			case 1:
				graphics.setColor(1193046);
				graphics.fillRect(x, y, 15, 15);
				break;
			case 3:
				graphics.setColor(255);
				graphics.fillRect(x, y, 15, 15);
				graphics.setColor(0);
				graphics.drawString(String.valueOf(number), x, y, 20);
				break;
			case 10:
				graphics.setColor(65280);//green
				graphics.fillRect(x, y, 15, 15);
				graphics.setColor(0);// Black
				graphics.drawString(String.valueOf(number), x, y, 20);
				break;
			case 13:
				graphics.setColor(255);//Blue
				graphics.fillRect(x, y, 15, 15);
				break;
			case 16:
				graphics.setColor(291);
				graphics.fillRect(x, y, 15, 15);
			default:
		}
	}

	/**
	 * Draws only the ground layer straight to g, tile (startTileX, startTileY) placed at minus the
	 * pixel offsets, skipping negative rows and columns and stopping at the map edge.
	 */
	private static void drawLayer(Graphics g, int startTileX, int startTileY, int offsetX, int offsetY) {
		int row = startTileY;
		int column = startTileX;
		int rowEnd = row + mapHeight - 1;
		int columnEnd = column + mapWidth - 1;

		for (int tileY = row; tileY < rowEnd; tileY++) {
			if (tileY >= 0) {
				if (tileY >= mapHeight) {
					break;
				}
				for (int j = column; j < columnEnd; j++) {
					if (j >= 0) {
						if (j >= mapWidth) {
							break;
						}

						int drawX = (j - startTileX) * 16 - offsetX;
						int drawY = (tileY - startTileY) * 16 - offsetY;
						int tileIndex = groundLayer[tileY * mapWidth + j];
						if (tileIndex < -1) {
							tileIndex &= 255;
						}

						if (tileIndex > -1) {
							int tileInfoIndex = tileSpriteInfo[tileIndex << 1] & 255;
							byte tileFlags = tileSpriteInfo[(tileIndex << 1) + 1];
							int spriteOffset = tileInfoIndex << 1;
							byte spriteSheetIndex = spriteIndexes[spriteOffset++];
							int frameIndex = spriteIndexes[spriteOffset] & 255;

							sprites[spriteSheetIndex].drawFrame(g, frameIndex, drawX, drawY, 20, tileFlags);
						}
					}
				}
			}
		}
	}
	
	/**
	 * With Trace.attributeGrid, draws the attribute grid over a grey fill instead of the map.
	 * Before the first frame, the view is only cleared to black.
	 */
	public static void render(Graphics g, int cameraX, int cameraY) {
		// Camera coordinates here are in pixels of the 240x284 view.
		if (Trace.attributeGrid) {
			g.setClip(0, 0, 240, 284);
			g.setColor(10461087);
			g.fillRect(0, 0, 240, 284);
			drawAttributeGrid(cameraX, cameraY, g);
			return;
		}

		// firstFrame false means the view is only cleared.
		if (!GameCanvas.firstFrame) {
			g.setColor(0);
			g.setClip(0, 0, 240, 284);
			g.fillRect(0, 0, 240, 284);
		} else {
			// The buffer wraps around, so the view may be split into up to four parts
			int bottomRightCornerX = (cameraX + 240) % screenWidth;
			// cameraX 100 gives initialCameraX 100 and bottomRightCornerX 340 % 256 = 84, so the
			// view wraps horizontally: buffer x 100..255 fills screen x 0..155 and buffer x 0..83
			// fills 156..239. Comparing each corner with its start picks one, two or four pieces.
			int bottomRightCornerY = (cameraY + 284) % screenHeight;
			int initialCameraX = cameraX % screenWidth;
			int initialCameraY = cameraY % screenHeight;
			// tile
			short tileY = (short) (cameraY / 16);
			short tileX = (short) (cameraX / 16);
			byte offsetY = (byte) (cameraY % 16);
			byte offsetX = (byte) (cameraX % 16);
			
			if (!wrapEnabled) {
				drawLayer(g, tileX, tileY, offsetX, offsetY);
			} else if (bottomRightCornerX > initialCameraX) {
				if (bottomRightCornerY > initialCameraY) {
					drawBufferRegion(g, initialCameraX, initialCameraY, 240, 284, 0, 0);
				} else {
					drawBufferRegion(g, initialCameraX, initialCameraY, 240, 284 - bottomRightCornerY, 0, 0);
					drawBufferRegion(g, initialCameraX, 0, 240, bottomRightCornerY, 0, 284 - bottomRightCornerY);
				}
			} else if (bottomRightCornerY > initialCameraY) {
				drawBufferRegion(g, initialCameraX, initialCameraY, 240 - bottomRightCornerX, 284, 0, 0);
				drawBufferRegion(g, 0, initialCameraY, bottomRightCornerX, 284, 240 - bottomRightCornerX, 0);
			} else {
				drawBufferRegion(g, initialCameraX, initialCameraY, 240 - bottomRightCornerX, 284 - bottomRightCornerY, 0, 0);
				drawBufferRegion(g, initialCameraX, 0, 240 - bottomRightCornerX, bottomRightCornerY, 0, 284 - bottomRightCornerY);
				drawBufferRegion(g, 0, initialCameraY, bottomRightCornerX, 284 - bottomRightCornerY, 240 - bottomRightCornerX, 0);
				drawBufferRegion(g, 0, 0, bottomRightCornerX, bottomRightCornerY, 240 - bottomRightCornerX, 284 - bottomRightCornerY);
			}
		}
	}

	/**
	 * Draws in screen coordinates relative to the camera; attributes without a case, including 15
	 * off the map, leave the grey fill.
	 */
	public static void drawAttributeGrid(int cameraX, int cameraY, Graphics graphics) {

		int leftTile = cameraX / 16;
		int rightTile = (cameraX + 240) / 16;
		int topTile = cameraY / 16;
		int bottomTile = (cameraY + 284) / 16;

		for (int tileY = topTile; tileY <= bottomTile; tileY++) {
			for (int tileX = leftTile; tileX <= rightTile; tileX++) {
				int renderX = tileX * 16;
				int renderY = tileY * 16;

				graphics.setClip(0, 0, 240, 284);

				switch (getAttribute(tileX, tileY)) {
				case 4:
					graphics.setColor(16777184);// Yellow
					graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(4), renderX - cameraX, renderY - cameraY, 20);
					break;

				case 5:
					graphics.setColor(16773120);
					graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(5), renderX - cameraX, renderY - cameraY, 20);
					break;

				case 6:
					graphics.setColor(1044704);
					graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(6), renderX - cameraX, renderY - cameraY, 20);
					break;

				case 7:
					graphics.setColor(61632);
					graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(7), renderX - cameraX, renderY - cameraY, 20);
					break;

				case 8:
					graphics.setColor(65504);
					graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(8), renderX - cameraX, renderY - cameraY, 20);
					break;

				case 9:
					graphics.setColor(65472);
					graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(9), renderX - cameraX, renderY - cameraY, 20);
					break;
				case 10:
					// Bit 64 of the 7-bit attribute chooses between the two colors.
					if ((getAttribute(tileX, tileY) & 64) == 64) {
						graphics.setColor(11141290);
						graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					} else {
						graphics.setColor(11141120);// Red
						graphics.fillRect(renderX - cameraX, renderY - cameraY, 15, 15);
					}

					graphics.setColor(0);// Black
					graphics.drawString(String.valueOf(tileX), renderX - cameraX, renderY - cameraY, 20);
					break;
				}
			}
		}
	}

	/**
	 * Clips to the target rectangle and offsets the whole buffer so buffer point (originX,
	 * originY) lands on (targetX, targetY); (100, 0) to (0, 0) draws the buffer at x -100.
	 */
	public static void drawBufferRegion(Graphics g, int originX, int originY, int width, int height, int targetX, int targetY) {
		g.setClip(targetX, targetY, width, height);

		g.drawImage(buffer, targetX - originX, targetY - originY, 20);
	}

	/**
	 * Off the map the result is 15 once attributes are loaded and 0 before. On the map, 0x86
	 * returns 6 and sets lastAttribute to 0x80.
	 */
	public static int getAttribute(int tileX, int tileY) {
		if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
			return (attributeLayer == null) ? 0 : 15;
		}
		byte attribute = attributeLayer[tileY * mapWidth + tileX];
		lastAttribute = attribute & 240;
		return attribute & 127;
	}

	/**
	 * Takes coordinates with 8 fractional bits: 5120 becomes pixel 20, then tile 1.
	 */
	public static int getAttributeAtPixel(int pixelX, int pixelY) {
		pixelX >>= 8;
		pixelY >>= 8;
		return getAttribute(pixelX / 16, pixelY / 16);
	}
}

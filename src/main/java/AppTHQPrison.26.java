import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet
    implements Runnable
{
	public static int targetFps = 60;
	public static GameCanvas canvas;
	public static AppTHQPrison instance;
	public static final Object lock = new Object();
	public static int score;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int frameCounter2;
	public static int cursorY2;
	public static int index;
	public static int bonusPoints2;
	private static byte tileData[][];
	private static byte chunkData[][];
	private static String fontName;
	private static char separator;
	public static int hitCount2;
	public static int coins;
	public static boolean hasSave;
	public static int activeIndex;
	public static int activeUnit;
	public static int boardX;
	public static byte mode;
	public static int unitCount;
	public static int pendingAction;
	public static int itemStart;
	public static byte cellGrid[][];
	public static byte itemKinds[];
	public static int enemyX[];
	public static int enemyY[];
	public static int clock2[];
	public static int currentKey[];
	public static byte unitKind[];
	public static byte itemLocked[];
	public static int cursorPos;
	public static byte cellData[][];
	public static int cellX[][];
	public static int cellY[][];
	public static byte activeSide;
	public static byte currentSide;
	public static int anchorIndex2;
	public static int currentTick;
	public static int currentLevel;
	public static int choiceIndex;
	public static boolean hasTarget;
	public static int layoutSlot3;
	public static int layoutSlot4;
	public static int layoutSlot5;
	public static int colIndex;
	public static int flashTimer;
	public static int hintTimer;
	public static int iconOffsetX;
	public static int iconOffsetY;
	public static int metricS;
	public static int metricT;
	public static int anchorB;
	public static int anchorC;
	public static int anchorD;
	public static int anchorE;
	public static int anchorH;
	public static int anchorI;
	public static int drawX;
	public static int drawY;
	public static int dirtyFlags;
	public static int boardChanged;
	public static boolean hidden;
	public static int lastCursor;
	public static boolean fadingIn;
	public static Image images[];
	public static boolean flagJ;
	public static boolean debugOn;
	public static boolean autoSave;
	public static String labels[][];

	// Draws a shaded block out of filled triangles and finishes it with a three-line outline.
	private static void drawPillar(Graphics graphics1, int x, int y, int style, int topColor, int sideColor, int height, int depth,
			int x1, int x2, int x3, int x4, boolean mirrored)
	{
		// This keeps about 40% of the height, rounded up: height 50 gives 50 - 30 = 20.
		int lowerHeight = height - (height * 60) / 100;
		int endX = x + iconOffsetX * (mirrored ? -1 : 1);
		int endY = y + iconOffsetY;
		if(style == 0)
		{
			// Each lower corner sits half its x distance below the base, on the absolute value: x1
			// = -30 gives y1 = 15.
			int y1 = (x1 >= 0 ? x1 : -x1) >> 1;
			int y2 = (x2 >= 0 ? x2 : -x2) >> 1;
			int y3 = (x3 >= 0 ? x3 : -x3) >> 1;
			int y4 = (-x4 >= 0 ? -x4 : x4) >> 1;
			setColor(graphics1, topColor);
			drawTriangle(graphics1, x, y - height, endX, endY - depth, endX, endY - height);
			drawTriangle(graphics1, x, y - height, endX, endY - depth, x, y - depth);
			drawTriangle(graphics1, x1, y1 - depth, x, y - lowerHeight, x, y - depth);
			drawTriangle(graphics1, x1, y1 - depth, x, y - lowerHeight, x1, y1 - lowerHeight);
			drawTriangle(graphics1, x3, y3 - depth, x2, y2 - lowerHeight, x2, y2 - depth);
			drawTriangle(graphics1, x3, y3 - depth, x2, y2 - lowerHeight, x3, y3 - lowerHeight);
			drawTriangle(graphics1, endX, endY - depth, x4, y4 - lowerHeight, x4, y4 - depth);
			drawTriangle(graphics1, endX, endY - depth, x4, y4 - lowerHeight, endX, endY - lowerHeight);
			setColor(graphics1, sideColor);
			drawTriangle(graphics1, x1, y1 - lowerHeight, x, y, x, y - lowerHeight);
			drawTriangle(graphics1, x1, y1 - lowerHeight, x, y, x1, y1);
			drawTriangle(graphics1, x3, y3 - lowerHeight, x2, y2, x2, y2 - lowerHeight);
			drawTriangle(graphics1, x3, y3 - lowerHeight, x2, y2, x3, y3);
			drawTriangle(graphics1, endX, endY - lowerHeight, x4, y4, x4, y4 - lowerHeight);
			drawTriangle(graphics1, endX, endY - lowerHeight, x4, y4, endX, endY);
		} else
		{
			setColor(graphics1, topColor);
			drawTriangle(graphics1, x, y - height, endX, endY - lowerHeight, endX, endY - height);
			drawTriangle(graphics1, x, y - height, endX, endY - lowerHeight, x, y - lowerHeight);
			setColor(graphics1, sideColor);
			drawTriangle(graphics1, x, y - lowerHeight, endX, endY, endX, endY - lowerHeight);
			drawTriangle(graphics1, x, y - lowerHeight, endX, endY, x, y);
		}
		drawOutline(graphics1, x, endX, (y - height) + 1, endY - height);
		if(style != 0)
		{
			drawOutline(graphics1, x, endX, y - 6, endY - 6);
		} else
		{
			// These three segments change the clip, so it is saved here and restored after them.
			// The caller's clip is then unchanged.
			saveClip(graphics1);
			drawSegment(graphics1, x, y, endX, endY, endX, x4);
			drawSegment(graphics1, x, y, endX, endY, x3, x2);
			drawSegment(graphics1, x, y, endX, endY, x1, 0);
			restoreClip(graphics1);
		}
	}

	// Draws the lower outline clipped to the horizontal span between fromX and toX.
	private static void drawSegment(Graphics graphics1, int x, int y, int endX, int endY, int fromX, int toX)
	{
		// The clip spans the whole screen height in both directions, so only the horizontal range
		// between fromX and toX limits the outline. fromX 40 with toX 10 clips to x 10, width 30.
		setClipRect(graphics1, fromX >= toX ? toX : fromX, -screenHeight, fromX - toX >= 0 ? fromX - toX : -(fromX - toX), screenHeight << 1);
		drawOutline(graphics1, x, endX, y - 6, endY - 6);
	}

	private static void drawOutline(Graphics graphics1, int x1, int x2, int y1, int y2)
	{
		setColor(graphics1, 0xeaf2d4);
		drawLine(graphics1, x1, y1, x2, y2);
		y1++;
		y2++;
		setColor(graphics1, 0xb6bda2);
		drawLine(graphics1, x1, y1, x2, y2);
		y1++;
		y2++;
		setColor(graphics1, 0xc4cbb2);
		drawLine(graphics1, x1, y1, x2, y2);
	}

	private static final void drawAtCursor(Graphics graphics1, int x, int y)
	{
		drawTileGrid(graphics1, x + anchorB, y + anchorC, 4, 4, -1);
	}

	private static void drawTileGrid(Graphics g, int offsetX, int offsetY, int cols, int rows, int fallback)
	{
		int count = cols * rows;
		for(int n = 0; n < count; n++)
		{
			int col = n % cols;
			// Columns step by layoutSlot3/layoutSlot4 and rows by layoutSlot5/colIndex, so the
			// grid follows skewed axes. A negative fallback draws sprite 46.
			int row = n / rows;
			drawSprite(g, fallback >= 0 ? fallback : 46, offsetX + col * layoutSlot3 + row * layoutSlot5, offsetY + col * layoutSlot4 + row * colIndex);
		}

	}

	private static final void drawIconAt(Graphics graphics1, int slot, boolean left, int percent, int unitFlags)
	{
		boolean flag1 = hasUnitFlag(unitFlags, 8192);
		boolean flag2 = hasUnitFlag(unitFlags, 16384);
		if(flag1 || flag2)
		{
			selectAnchor(slot);
			int anchorX = drawX;
			int anchorY = drawY;
			anchorX += left ? -48 : -2;
			// The icon rises by 58 plus that share of 58: percent 50 lifts it 87 pixels.
			anchorY -= 58 + (58 * percent) / 100;
			anchorX += left ? 2 : 1;
			anchorY--;
			// Bit 0 picks the flag2 frame, which wins when both flags are set. Bit 1 is set on the
			// right side.
			drawSprite(graphics1, 137, anchorX, anchorY, (flag2 ? 1 : 0) + (left ? 0 : 2));
		}
	}

	private static final void drawIndicator(Graphics g, int r, boolean all)
	{
		selectAnchor(r);
		int x = drawX;
		int y = drawY;
		x += r >= 2 ? -1 : -flashTimer;
		x += r >= 2 ? 0 : 3;
		y += -81 + hintTimer;
		if(all)
		{
			drawSprite(g, 55, x, y, 2 + (r >= 2 ? 1 : 0));
			return;
		}
		// Draws layers 2, 1, 0, so frames 4, 2, 0, plus 1 for slots 2 and 3, with layer 0 ending
		// on top.
		int layer = 3;
		
		do
		{
			layer--;
			if(layer < 0)
			{
				break;
			}
			drawSprite(g, 55, x, y, 2 * layer + (r >= 2 ? 1 : 0));
		} while(true);
	}
	
	// Sets drawX/drawY to the anchor point of the given slot.
	private static final void selectAnchor(int slot)
	{
		// Slots outside 0..3 leave drawX/drawY unchanged.
		switch(slot)
		{
		case 0:
			drawX = anchorE + 0;
			drawY = metricT + 0;
			return;

		case 1:
			drawX = anchorD + 0;
			drawY = metricS;
			return;

		case 2:
			drawX = anchorH + 0;
			drawY = metricS;
			return;

		case 3:
			drawX = anchorI + 0;
			drawY = metricT + 0;
			return;
		}
	}
	public static final void drawStatusBar()
	{
		if(hidden)
		{
			return;
		}
		if(hasTarget)
		{
			return;
		}
		Graphics graphics1 = graphics;
		// Counts as the other side only while some index is active.
		boolean otherSide = currentSide != activeSide && activeIndex >= 0;
		int bob = sinTimes(currentTick << 6, 3);
		int baseX = boardX;
		int baseY = getAdjustedY() + bob - (otherSide ? 0 : 7);
		int lift = 0;
		// Range check before indexing unitKind; an activeUnit of -1 means no unit.
		if(activeUnit >= 0 && activeUnit < unitCount && unitKind[activeUnit] == 6)
		{
			lift = 25;
		}
		// A kind of 17 cancels any lift. Kinds 7..10 sink further with the level: level 2 gives
		// -14 - 28 = -42.
		if(activeUnit >= itemStart)
		{
			if(itemKinds[activeUnit] == 17)
			{
				lift = 0;
			} else
			if(itemKinds[activeUnit] >= 7 && itemKinds[activeUnit] <= 10)
			{
				lift -= 14;
				lift -= 56 * currentLevel / 4;
			} else
			{
				lift -= 14;
			}
		}
		drawSprite(graphics1, otherSide ? 73 : 72, baseX + 1 + (otherSide ? -bob + 8 : -2), baseY + lift, otherSide ? 1 : 0);
	}

	public static final void drawMarkers(Graphics graphics1)
	{
		byte cell = currentSide;
		// Visits the 10 cells of the current side, from 9 down to 0.
		for(int i = 10; --i >= 0;)
		{
			if(cellData[cell][i] == -1 || !isCellOpen(cell, i, 1))
			{
				continue;
			}
			int offsetX = cellX[cell][i];
			int offsetY = cellY[cell][i];
			if((mode == 1 || mode == 2) && activeIndex >= 0 && !isLocked(activeIndex))
			{
				// Adding i<<1 to the tick staggers the animation frame from cell to cell.
				drawSprite(graphics1, 76, offsetX, offsetY, currentTick + (i << 1));
			}
			drawSprite(graphics1, 75, offsetX, offsetY);
		}

	}

	/**
	 * Offsets are percentages of the sprite's own offsets; sprite 131 attached with offX 50 gives
	 * drawX -34. Sprites not listed get 0,0. A negative sprite leaves drawX/drawY as they were.
	 */
	public static final void setDrawOffset(boolean attached, int sprite, boolean alternate)
	{
		if(sprite < 0)
		{
			return;
		}
		int offX = getOffsetX(sprite);
		int offY = getOffsetY(sprite);
		drawX = 0;
		drawY = 0;
		if(attached)
		{
			if(sprite == 132)
			{
				if(alternate)
				{
					drawX = (-offY * 47) / 100;
				} else
				{
					drawX = (-offY * 20) / 100;
				}
				drawY = (-offY * 77) / 100;
			} else
			if(sprite == 131)
			{
				drawX = (-offX * 68) / 100;
				drawY = (-offY * 74) / 100;
			} else
			if(sprite == 133)
			{
				drawX = (-offX * 45) / 100;
				drawY = (-offY * 70) / 100;
			} else
			if(sprite == 135)
			{
				drawX = alternate ? 0 : (-offX * 10) / 100;
				drawY = (offY * 80) / 100;
			} else
			if(sprite == 113)
			{
				drawY = (offY * 10) / 100;
			} else
			if(sprite == 114)
			{
				drawY = (offY * 8) / 100;
			} else
			if(sprite == 115)
			{
				drawX = (offX * 6) / 100;
				drawY = (offY * 8) / 100;
			} else
			if(sprite == 116)
			{
				drawY = (offY * 15) / 100;
			} else
			if(sprite == 117)
			{
				drawY = (offY * 10) / 100;
			} else
			if(sprite == 118)
			{
				drawY = (offY * 15) / 100;
			} else
			if(sprite == 119)
			{
				drawX = 0;
				drawY = (offY * 10) / 100;
			} else
			if(sprite == 120)
			{
				drawX = alternate ? (offX * 12) / 100 : (-offX * 18) / 100;
				drawY = alternate ? (offY * 8) / 100 : (offY * 12) / 100;
			} else
			if(sprite == 122)
			{
				drawY = (offY * 50) / 100;
			} else
			if(sprite == 123)
			{
				drawX = (offX * 15) / 100;
				drawY = (offY * 60) / 100;
			} else
			if(sprite == 124)
			{
				drawX = alternate ? 0 : (offX * 20) / 100;
				drawY = (offY * 65) / 100;
			} else
			if(sprite == 125)
			{
				drawY = (offY * 50) / 100;
			} else
			if(sprite == 126)
			{
				drawX = (offX * 10) / 100;
				drawY = (offY * 10) / 100;
			}
		} else
		if(sprite == 131)
		{
			drawX = (-offX * 10) / 100;
			drawY = 0;
		} else
		if(sprite == 133)
		{
			drawX = (offX * 10) / 100;
			drawY = (-offY * 5) / 100;
		}
	}
	
	public static final boolean isMultiplayer()
	{
		return false;
	}

	public static final void drawEntry(int entryIndex)
	{
		projectHalf(enemyX[entryIndex], enemyY[entryIndex]);
		queueShake(drawX, drawY);
	}

	public static final boolean isSupported()
	{
		return true;
	}

	public static final boolean isDemo()
	{
		return false;
	}

	public static final int tickScroll()
	{
		// A zero scroll also clears debugOn.
		int scroll = scrollBy(screenWidth, 0, 400) * choiceIndex;
		if(scroll == 0)
		{
			debugOn = false;
		}
		if(scroll != 0)
		{
			markDirty(true);
		}
		return scroll;
	}

	public static final int scrollBy(int delta, int step, int max)
	{
		int advance = 0;
		if(flagJ)
		{
			// Nothing advances unless flagJ is set.
			advance = advanceScroll(delta, step, getClock(), max);
		}
		if(advance != 0)
		{
			markDirty(true);
		}
		return advance;
	}

	public static final boolean finishFade(boolean fadeIn)
	{
		return updateFade(fadeIn, getClock(), false);
	}

	// Wipes the screen with a solid color over 400 time units; returns true once the wipe is done.
	public static final boolean updateFade(boolean fadeIn, int elapsedMs, boolean invert)
	{
		// A request in the opposite direction to the fadingIn state counts as finished at once.
		// Only a completed fade-in clears fadingIn.
		if(fadeIn && !fadingIn || !fadeIn && fadingIn)
		{
			return true;
		}
		// Width example at screenWidth 240 and elapsed 100: a fade-in covers 300*240/400 = 180
		// pixels, a fade-out covers 60.
		int elapsed = min(elapsedMs, 400);
		if(elapsed >= 400)
		{
			if(fadeIn)
			{
				fadingIn = false;
			}
			return true;
		}
		Graphics graphics1 = graphics;
		setColor(graphics1, invert ? 0xffffff : 0x15);
		fillRectangle(graphics1, 0, 0, (fadeIn ? 400 - elapsed : elapsed) * screenWidth / 400, screenHeight);
		markDirty(true);
		return false;
	}

	public static final void drawScrollbar(int leftMargin, int rightMargin)  
	{  
		Graphics g = graphics;
		int tile = 62;
		if(screenHeight > 16)
		{
			saveClip(g);
			// Each 5-pixel band is clipped and shows the same slice of the ruler, drawn 5 pixels
			// above it. screenHeight 40 gives 7 bands at y 5..35. The two 8-pixel caps are then
			// redrawn over the ends, which needs more than 16 rows.
			int rows = 1 + (screenHeight - 10) / 5;
			for(int i = rows; --i >= 0;)
			{
				int ry = 5 + i * 5;
				setClipRect(g, 0, ry, screenWidth, 5);
				drawRuler(g, tile, ry - 5, leftMargin, rightMargin);
			}

			setClipRect(g, 0, 0, screenWidth, 8);
			drawRuler(g, tile, 0, leftMargin, rightMargin);
			setClipRect(g, 0, screenHeight - 8, screenWidth, 8);
			drawRuler(g, tile, screenHeight - 16, leftMargin, rightMargin);
			restoreClip(g);
		} else
		{
			drawRuler(g, tile, 0, leftMargin, rightMargin);
		}
	}

	private static void drawRuler(Graphics graphics1, int tile, int y, int leftMargin, int rightMargin)
	{
		int startX = leftMargin;
		int span = screenWidth - leftMargin - rightMargin;
		// The 10-pixel tiles fill the span between the two end caps. span 100 gives 8 middle tiles
		// at startX+10..80. Any remainder is covered by one more tile at span-20, which overlaps
		// its neighbour.
		int stripes = (span - 20) / 10;
		for(int seg = stripes; --seg >= 0;)
		{
			drawSprite(graphics1, tile, startX + 10 * (1 + seg), y, 1);
		}
		if((span - 20) % 10 > 0)
		{
			drawSprite(graphics1, tile, (startX + span) - 20, y, 1);
		}
		drawSprite(graphics1, tile, startX, y);
		drawSprite(graphics1, tile, (startX + span) - 10, y, 2);
	}

	// A packed rect holds x, y, width and height in 16-bit fields, from the high bits down.
	public static final long offsetPacked(long rect, int dx, int dy)
	{
		return packRect(((int)(rect >> 48) & 0xffff) + dx, ((int)(rect >> 32) & 0xffff) + dy, (int)(rect >> 16) & 0xffff, (int)rect & 0xffff);
	}

	public static final void drawGrid(Graphics g, int topColor, int bottomColor, int x, int y, int width, int height, int bandHeight)
	{
		// At least one band avoids dividing by zero when height is below bandHeight. bandHeight 0
		// still throws. bands+1 strips are each height/bands+1 tall, so they overlap without gaps.
		// Height 100 with bandHeight 30 gives 4 strips of 34 at offsets 0, 25, 50 and 75.
		int bands = max(1, height / bandHeight);
		int stripe = height / bands + 1;
		for(int seg = 0; seg <= bands; seg++)
		{
			int stripeY = y + height * seg / (bands + 1);
			setColor(g, blendColor(topColor, bands - seg, bottomColor, seg));
			fillRectangle(g, x, stripeY, width, stripe);
		}
	}

	public static final void drawPanel(int topColor, int bottomColor, int top, int height)
	{
		Graphics g = graphics;
		// Clamped to 1..5 layers; height 20 gives 2 layers, each 11 tall.
		int layers = max(1, min(height / 8, 5));
		int width = height / layers + 1;
		for(int seg = 0; seg <= layers; seg++)
		{
			int rOff = height * seg / (layers + 1);
			int nextTop = top + rOff;
			setColor(g, blendColor(topColor, layers - seg, bottomColor, seg));
			fillRectangle(g, 0, nextTop, screenWidth, width);
			if(width > 4)
			{
				// The line takes the current band colour and sits 2 pixels above the band. It is
				// drawn only when bands are taller than 4.
				drawHorizontalLine(g, 0, nextTop -  2, screenWidth - 1);
			}
		}
		setColor(g, topColor);
		fillRectangle(g, 0, 0, screenWidth, top);
		setColor(g, bottomColor);
		fillRectangle(g, 0, top + height, screenWidth, screenHeight - (top + height));
	}

	public static final void drawLabel(String text)
	{
		int w0 = measureText(0, text);
		int h0 = getTextHeight(0);
		// Tries font 0, then font 2, and falls back to wrapping; each must be strictly smaller
		// than the screen.
		if(w0 < screenWidth && h0 < screenHeight)
		{
			drawText(0, text, 3);
			return;
		}
		int w2 = measureText(2, text);
		int h2 = getTextHeight(2);
		if(w2 < screenWidth && h2 < screenHeight) {
			drawText(2, text, 3);
			return;
		}
		drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 3, true);
	}

	public static final void showMenu(boolean flag, int direction)
	{
		if(getSetting() != 13)
			drawScrollbar(0, screenWidth & 1);
		drawCorner(direction, flag, false);
	}

	// Draws the arrow for one direction (1, 2, 4 or 8) near the screen centre.
	public static final void drawCorner(int direction, boolean active, boolean background)
	{
		int sprite;
		
		switch(direction)
		{
		case 1: 
			sprite = background ? 2 : 4;
			break;

		case 2: 
			sprite = background ? 1 : 7;
			break;

		case 4: 
			sprite = background ? 3 : 5;
			break;

		case 8: 
			sprite = background ? 0 : 6;
			break;

		default:
			return;
		}
		// Nudges each arrow by one pixel from the exact centre.
		int dx = 0;
		int dy = 0;
		if(direction == 1)
		{
			dx = 0;
			dy = 1;
		} else
		if(direction == 2)
		{
			dx = 0;
			dy = -1;
		} else
		if(direction == 8)
		{
			dx = -1;
			dy = -1;
		} else
		if(direction == 4)
		{
			dx = 0;
			dy = -1;
		}
		drawSprite(graphics, sprite, (screenWidth >> 1) + dx, (screenHeight >> 1) + dy, active ? 1 : 0);
	}

	public static final boolean hasChanged()
	{
		if(getCursor() != lastCursor)
			return true;
		return false;
	}

	public static final void drawDialog(Graphics graphics1)
	{
		drawTitleBar(graphics1, false, false, null, null, false);
	}

	public static final boolean drawTitleBar(Graphics graphics1, boolean skipDraw, boolean useGiven, String leftText, String rightText, boolean highlighted)
	{
		boolean drawn = false;
		int font = highlighted ? getButtonCode(true, highlighted) : 1;
		String left;
		String right;
		if(useGiven)
		{
			left = leftText;
			right = rightText;
		} else
		{
			left = getTopLabel();
			right = getBottomLabel();
		}
		if(left != null)
		{
			// The left button starts at x 3 and the right one ends at x 173, both at y 202 and 16
			// tall. Width is the text plus 6 pixels on each side, so text 40 wide gives a 52-wide
			// rect starting at 121.
			long rect = packRect(3, 202, measureText(font, left) + 12, 16);
			if(!skipDraw)
			{
				drawn |= drawCentered(graphics1, highlighted, rect, left);
			}
		}
		if(right != null)
		{
			int width = measureText(font, right) + 12;
			long rect = packRect(173 - width, 202, width, 16);
			if(!skipDraw)
			{
				drawn |= drawCentered(graphics1, highlighted, rect, right);
			}
		}
		return drawn;
	}

	public static boolean drawCentered(Graphics graphics1, boolean highlighted, long rect, String s)
	{
		int font = highlighted ? getButtonCode(true, highlighted) : 1;

		// drawPacked and the popClip below bracket this drawing; keep them paired.
		drawPacked(rect);
		drawScrollbar(0, 0);
		drawString(font, graphics1, s, screenWidth >> 1, screenHeight >> 1, 3);
		popClip();
		return false;
	}

	// Overlay blend of two RGB colors, channel by channel.
	public static final int blendColors(int c1, int c2)
	{
		int r1 = (c1 & 0xff0000) >> 16;
		int g1 = (c1 & 0xff00) >> 8;
		int b1 = c1 & 0xff;
		int r2 = (c2 & 0xff0000) >> 16;
		int g2 = (c2 & 0xff00) >> 8;
		int b2 = c2 & 0xff;
		int r;
		// Above 0x80 the channel screens and at or below it multiplies, so 0x80 leaves the base
		// unchanged: r2 128, r1 100 gives (128*100*2)>>8 = 100. Each result stays within 0..255,
		// so the channels never overlap.
		if(r2 > 0x80)
		{
			int rLift = (r2 - 0x80) << 1;
			r = 255 - (((255 - rLift) * (255 - r1)) >> 8);
		} else
		{
			r = (r2 * r1) << 1 >> 8;
		}
		
		int g;
		if(g2 > 0x80)
		{
			int gLift = (g2 - 0x80) << 1;
			g = 255 - (((255 - gLift) * (255 - g1)) >> 8);
		} else
		{
			g = (g2 * g1) << 1 >> 8;
		}
		
		int b;
		if(b2 > 0x80)
		{
			int bLift = (b2 - 0x80) << 1;
			b = 255 - (((255 - bLift) * (255 - b1)) >> 8);
		} else
		{
			b = (b2 * b1) << 1 >> 8;
		}
		int packedInt = (r << 16) | (g << 8) | b;
		return packedInt;
	}

	public static final boolean supportsAlpha()
	{
		return true;
	}

	public static final boolean isLowMemory()
	{
		return false;
	}

	public static final boolean isTrial()
	{
		if(isLowMemory())
			return true;
		return false;
	}
	
	public static final boolean isReady2()
	{
		return isTrial();
	}

	public static final void showSplash(Effect screen, boolean flag)  
	{  
		// The two layouts differ in both position and size; the true one is the 129-tall frame at
		// y 53.
		int flagX = flag ? 62 : 27;
		int flagY = flag ? 53 : 99;
		int flagW = flag ? 87 : 122;
		int flagH = flag ? 129 : 83;
		long rect = packRect(flagX, flagY, flagW, flagH);
		String s = Effect.getTitle();
		screen.setFrame(rect, 1, 2, 11);
		if(s != null)
		{
			screen.setText(s);
		}
		autoSave = flag;
	}

	public static final void layoutCursor(int sprite, int left, int right, int top, int bottom, int areaLeft, int areaRight, int areaTop, int areaBottom, boolean flag)
	{
		// A negative left leaves drawX as it was.
		boolean hasX = left >= 0;
		int height = bottom - top;
		int offsetY = -getAdjustedY2(sprite) + (flag ? getOffsetY(sprite) : 0) - top;
		// Since + binds tighter than >>, the whole sum is halved, which centres the sprite:
		// areaTop 0, areaBottom 100, offsetY 0 and height 20 give drawY 40.
		drawY = areaTop + offsetY + (areaBottom + offsetY - height) >> 1;
		
		if(hasX)
		{
			int width = right - left;
			int offsetX = -getAdjustedX2(sprite) - left;
			drawX = areaLeft + offsetX + (areaRight + offsetX - width) >> 1;
		}
	}
	public static final void resetState3()
	{
		popMove();
		markDirty(true);
	}

    public static final void drawBox(long rect1, long rect2, long rect3, boolean flag, boolean flag1, int x, 
            int y, boolean flag2)
    {
        paintAll(findActiveScreen(), rect1, rect2, rect3, x, y, false, flag, flag2);
    }

    public static final boolean paintAll(Effect screen, long rect, long nextRect, long prevRect, int x, int y, boolean swapped, boolean timed, 
			boolean centered)
	{
		if(centered)
		{
			// The shift applies to (screenHeight - 129), centring a 129-tall frame, then removes
			// the 53 that the frame's own top already adds; screenHeight 320 gives 95 - 53 = 42.
			y = (screenHeight - 129 >> 1) - 53;
		}
		// A rect of 0 skips the timed frame; while it runs, nothing else is painted.
		if(rect != 0L && runTimedFrame(rect, x, y, timed, false, -1L))
		{
			return false;
		}
		if(screen == null)
		{
			return false;
		}
		Graphics g = graphics;
		if(screen.kind == 1)
		{
			long tp = screen.bounds;  
			// Widens the frame by 4 pixels on each side.
			drawPackedAt(packRect(unpackLeft(tp) - 4, unpackTop(tp) - 0, unpackWidth(tp) + 8, unpackHeight(tp) + 0), x, y);  
			setColor(g, 0x4f595d);  
			drawHorizontalLine(g, 0, screenHeight - 1, screenWidth);  
			drawVerticalLine(g, screenWidth - 1, 0, screenHeight);  
			popClip();  
		}
		boolean ready;
		// autoSave records which splash layout was last set, so the splash is set up again only
		// when readiness changes.
		if((ready = isReady2()) != autoSave)
		{
			 showSplash(getScreen(1), ready);
		}
		screen.paint(g, x, y);
		if(Effect.hasPrevious())
		{
			drawPackedAt(prevRect, x, y);
			// swapped exchanges which arrows mark the previous and next pages.
			if(swapped)
				drawCorner(2, false, true);
			else
				drawCorner(4, false, true);
			popClip();
		}
		if(Effect.hasNext())
		{
			drawPackedAt(nextRect, x, y);
			if(swapped)
				drawCorner(8, false, true);
			else
				drawCorner(1, false, true);
			popClip();
		}
		return false;
	}

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
	public static int	targetFps	= 60;
	public static int	displayWidth;
	public static int	stepX;
	public static int	stepY;
	public static int	displayHeight;
	public static int	frameCounter;
	public static int	stateTimer;
	public static int	scrollOffset;
	public static int	menuSelection;
	public static int	menuTop;
	public static int	keyState;
	public static int	keyRepeat;
	public static int	viewX;
	public static int	viewY;
	public static int	gameState;
	public static int	activeIndex;
	public static byte	collectCol;
	public static byte	collectRow;
	public static boolean	soundOn;
	public static boolean	flagQueried;
	public static byte	mode;
	public static int	loadStep;
	public static byte[]	itemKinds;
	public static byte[]	unitCol;
	public static byte[]	unitRow;
	public static byte[]	enemyKind;
	public static byte[]	unitSide;
	public static int[]	unitY2;
	public static int	turnCounter;
	public static int	scoreTotal;
	public static int	scoreBonus;
	public static int	scoreTarget;
	public static byte	actionCount;
	public static int	moveCount;
	public static int	moveLimit;
	public static int	roundCounter;
	public static int	selectedSlot;
	public static byte	currentTile;
	public static int	dialogTimer;
	public static int	messageTimer;
	public static int	entryCount;
	public static int	scoreDisplay;
	public static int	highlightIndex;
	public static int	cellOffsetX;
	public static int	cellOffsetY;
	public static byte[][]	cellData;
	public static byte[][]	cellColors;
	public static byte[][]	cellStates;
	public static byte[][]	tileValues;
	public static byte[][]	cellTimes;
	public static int[][]	cellX;
	public static int[][]	cellY;
	public static int[][]	gridScore;
	public static final int[]	bonusTable;
	public static int	cellCount2;
	public static byte	defaultIndex;
	public static byte	spawnSide;
	public static byte[]	boardRowFlags;
	public static byte[]	rowMarkers;
	public static byte	currentSide;
	public static byte[]	durability;
	public static int	comboB;
	public static int[]	heldBuffs;
	public static int	heroCostB;
	public static byte[]	histLevel;
	public static byte[]	heroTypes;
	public static int[]	flagCells;
	public static byte[]	cursorRects;
	public static byte[]	cursorFlags;
	public static int[]	cursorIds;
	public static int	levelTimer;
	public static int	turnTimer;
	public static int	roundScore;
	public static int	currentTick;
	public static int	panelX;
	public static int	panelY;
	public static int	panelTimer;
	public static int	labelCount;
	public static int	currentLevel;
	private static int[]	scratchValues;
	public static int[]	slotValues;
	public static int	pieceWidth;
	public static int	pieceHeight;
	public static int	unitWidth;
	public static int	cameraX;
	public static int	cameraX2;
	public static int	boardY;
	public static int	barHeight;
	public static int	layoutSlot22;
	public static int	hudX2;
	public static int	blinkTicks;
	public static int	cursorIndexB;
	public static final int	metricK;
	public static final byte[]	cornerOffsets;
	public static int	drawX;
	public static int	drawY;
	public static int	boardChanged;
	public static String	statusText;
	public static int	goldCount;
	public static boolean	paused;

	public static final void drawTiles(Graphics g, int side) {
		// Slots 1 to 4 are drawn in order, with slots 3 and 4 passing true as the first flag.
		drawCell(g, false, true, side, 1, 0, 69, 10);
		drawCell(g, false, true, side, 2, 0, 69, 10);
		drawCell(g, true, true, side, 3, 0, 69, 10);
		drawCell(g, true, true, side, 4, 0, 69, 10);
	}

	public static final void drawCellMarkLeft(Graphics g, int col, int row) {
		// The left mark shifts left by cellOffsetX and the right mark shifts right. Both are
		// raised by cellOffsetY.
		drawCellAt(g, cellX[col][row] - cellOffsetX, cellY[col][row]
				- cellOffsetY, false, true, currentSide, 5, 8, 0, 10);
	}

	public static final void drawCellMarkRight(Graphics g, int col, int row) {
		drawCellAt(g, cellX[col][row] + cellOffsetX, cellY[col][row]
				- cellOffsetY, true, true, currentSide, 6, 0, 69, 10);
	}

	public static final void drawUnitLeft(Graphics g, int unit, int x, int y) {
		drawCellAt(g, x, y, false, true, unitSide[unit], enemyKind[unit], 0, 0,
				5);
	}

	public static final void drawUnitRight(Graphics g, int index, int x, int y) {
		drawCellAt(g, x, y, false, true, unitSide[index], enemyKind[index], 0,
				0, 5);
	}

	public static final int sumCellScores(int total, int side) {
		int row = 10;
		while (--row >= 0) {
			byte type = cellData[side][row];
			// Negative cellData marks an empty entry and is skipped. Special tiles score with
			// their stored tileValues instead of getTileValue.
			if (type >= 0 && canMoveOn((byte) side, row)) {
				int value = getTileValue(side, row);
				if (isSpecialTile(type))
					value = tileValues[side][row];
				total += scoreMove((byte) side, row, type, -128, value);
			}
		}
		return total;
	}

	public static final void orderIfDue(int unit) {
		// Unit n is handled only every (n + 1) ticks: unit 0 every tick, unit 3 every fourth tick.
		// This spreads the work across frames.
		if (currentTick % (unit + 1) == 0)
			if (!assignNearestCell(unit))
				orderUnit(unit, false);
	}

	public static final boolean tryOrder(int unit) {
		// The order is refused when the side's durability is nonzero. It is also refused when
		// actionCount is not -1 and sameOwner holds. comboB is set only when an order is actually
		// given.
		if ((actionCount != -1 && sameOwner(unit))
				|| durability[unitSide[unit]] != 0)
			return false;
		if (!assignNearestCell(unit))
			orderUnit(unit, false);
		comboB = 1;
		return true;
	}

	public static final boolean assignNearestCell(int unit) {
		byte side = unitSide[unit];
		int row = 10;
		// Rows are scanned from 9 down to 0, so the highest matching row wins. A cellData value of
		// 1 selects kind 21, any other non-empty value selects kind 20.
		while (--row >= 0) {
			if (cellData[side][row] != -1 && canMoveOn(currentSide, row)) {
				byte col = cellColors[side][row];
				byte rowPos = cellStates[side][row];
				int kind = cellData[side][row] == 1 ? 21 : 20;
				// If the unit already occupies the cell's position, it takes the kind directly,
				// and enemyKind records the row index as its link back to the cell.
				if (getCell(side, col, rowPos) == unit) {
					setUnitKind(unit, (byte) kind, true);
					enemyKind[unit] = (byte) row;
					return true;
				} else if (tryMoveTo(unit, row, (byte) kind))
					return true;
			}
		}
		return false;
	}

	public static final boolean tryTriggerAt(int col, int destCol) {
		// A trigger is tried only while the column's flag is not set.
		if (!isFlagSet(col))
			return tryTrigger(col, false, isBlocked(currentSide, (byte) destCol,
					currentTile), false, -1, -1, -1, false, false);
		return false;
	}

	public static final void drawTileIcon(Graphics g, int side, int row) {
		int x = cellX[side][row];
		int y = cellY[side][row];
		byte value;
		// A tileValues entry of -128 draws sparks instead of an icon. A value of 0 draws nothing,
		// and a positive value picks sprite 121 + value.
		if ((value = tileValues[side][row]) == -128) {
			drawSparks(g, x + 9, y + metricK * 90 / 100, 4);
			return;
		}
		if (value > 0) {
			boolean off = x > 0;
			int idx = 121 + value;
			// drawX/drawY are read only after setDrawOffset, so that call must stay first.
			setDrawOffset(true, idx, off);
			drawSprite(g, idx, x + drawX, y + drawY, off ? 1 : 0);
		}
	}

	public static final void drawUnitIcon(Graphics g, int unit, int x, int y) {
		byte side = currentSide;
		byte slot = enemyKind[unit];
		byte value;
		if ((value = tileValues[side][slot]) == -128) {
			drawSparks(g, x, y, 2);
			return;
		}
		boolean off = x > 0;
		// Unlike drawTileIcon, a zero or negative value is still drawn here, as sprite 112 +
		// value.
		int idx = 112 + value;
		setDrawOffset(true, idx, off);
		drawSprite(g, idx, x + drawX, y + drawY, off ? 1 : 0);
	}

	public static final void announce(String message) {
		runTurnSequence(true, true, false, true, false);
		showMessageBox(message);
	}

	public static final void resetAllCellRows() {
		// Clears every side from cellCount2 - 1 down to 0.
		int side = cellCount2;
		while (--side >= 0)
			clearRow(side);
	}

	public static final void clearRow(int side) {
		int col = 10;
		while (--col >= 0) {
			// -1 marks the entry empty. Every other array for the column is zeroed.
			cellData[side][col] = -1;
			cellColors[side][col] = 0;
			cellStates[side][col] = 0;
			tileValues[side][col] = 0;
			cellTimes[side][col] = 0;
			cellX[side][col] = 0;
			cellY[side][col] = 0;
			gridScore[side][col] = 0;
		}
	}

	public static final void applyMode() {
		if (mode == 2)
			layoutA(activeIndex);
		else if (mode == 1)
			layoutB(activeIndex);
		else
			resetLayout();
	}

	// Searches growing rings around the center for a free cell; the result
	// is left in drawX/drawY (-128 when none was found).
	public static final void findFreeCell(int unit, int centerX, int centerY,
			int x0, int x1, int y0, int y1, boolean checkOwner, boolean checkGrid) {
		// Bounds are clamped to 0..8 before scanning, so out-of-range limits are harmless.
		int minX = clamp(x0, 0, 8);
		int maxX = clamp(x1, 0, 8);
		int minY = clamp(y0, 0, 8);
		int maxY = clamp(y1, 0, 8);
		drawX = -128;
		drawY = -128;
		byte side = unitSide[unit];
		// There are four rings, so the search reaches at most three steps from the center. Each
		// ring rescans the inner ones, and within a ring x rises while y falls. For example, ring
		// 1 around (4,4) tries x 3..5 and, for each x, y 5..3.
		for (int ring = 0; ring < 4; ++ring)
			for (int x = centerX - ring; x <= centerX + ring; ++x)
				for (int y = centerY + ring; y >= centerY - ring; --y)
					if (x >= minX && x <= maxX && y >= minY && y <= maxY
							&& !canPlaceAt(side, x, y, unit, false))
						if (!checkOwner || findPath(unit, x, y, false) == 1) {
							boolean free = true;
							// With checkGrid false, the candidate is also rejected when any
							// non-empty cell entry of this side already sits at (x, y). The
							// labelled break leaves free true once all ten entries are checked
							// without a match.
							search: if (!checkGrid) {
								int s = 10;
								do {
									if (--s < 0)
										break search;
								} while (cellData[side][s] < 0
										|| cellColors[side][s] != x
										|| cellStates[side][s] != y);
								free = false;
							}
							if (free) {
								drawX = x;
								drawY = y;
								return;
							}
						}
	}

	public static final boolean testGridCell(int grid, int x, int y) {
		return testBit(gridScore[grid], x, y);
	}

	public static final void setGridCell(int grid, int x, int y, boolean value) {
		setBitWithRecord(gridScore[grid], x, y, value, false, null, 0);
	}

	public static final void setupSide(byte side, int level) {
		// All ten entries are emptied first. Slot 0 is placed by placeCorner and slot 9 by
		// placeFrontUnits. Slots 1..4 and 5..8 are filled only on level 0 or for a side other than
		// defaultIndex.
		int row = 10;
		while (--row >= 0)
			cellData[side][row] = -1;
		placeCorner(side);
		placeFrontUnits(side);
		if (currentLevel == 0 || side != defaultIndex) {
			placeBasicUnits(side, level);
			placeSpecialUnits(side, level);
		}
	}

	public static final void resetLayout() {
		clearSideRow(currentSide);
		resetSideLayout(true);
		refreshAllSides(true, true);
		refreshUpper(true, true);
		// An actionCount of 2 or more turns sound off. Below that it turns sound on, and
		// flagQueried is always cleared.
		if (actionCount >= 2) {
			soundOn = false;
			flagQueried = false;
		} else {
			soundOn = true;
			flagQueried = false;
		}
	}

	public static final void layoutA(int unit) {
		// A negative index means there is no active unit, so nothing changes.
		if (unit < 0)
			return;
		clearSideRow(unitSide[unit]);
		if (actionCount >= 2) {
			soundOn = false;
			flagQueried = false;
		} else {
			soundOn = true;
			flagQueried = false;
			if (actionCount == -1)
				refreshAuxCell();
		}
	}

	public static final void layoutB(int unit) {
		if (unit < 0)
			return;
		// The level is read before the side row is cleared.
		byte levelValue = getLevel(unitY2, unit);
		clearSideRow(unitSide[unit]);
		if (actionCount >= 2) {
			soundOn = false;
			flagQueried = false;
			refreshAllSides(false, false);
		} else {
			if (getBusyState() > 1)
				resetSideLayout(false);
			refreshAllSides(false, false);
			if (levelValue < 100)
				refreshUpper(false, false);
			soundOn = false;
			flagQueried = true;
		}
	}

	public static final void clearSideRow(int side) {
		int col = 10;
		while (--col >= 0)
			setGridCell(side, col, 1, false);
	}

	private static final void updateCell(int col, boolean force,
			boolean checkOccupied) {
		byte side = currentSide;
		byte type = cellData[side][col];
		byte posX = cellColors[side][col];
		byte posY = cellStates[side][col];
		int unit = activeIndex;
		// Nothing is flagged when the active unit is already linked to this cell and stands on its
		// position.
		if (!force && unit >= 0 && enemyKind[unit] == col
				&& unitCol[unit] == posX && unitRow[unit] == posY)
			return;
		if (!force && unit >= 0 && matchesFirstMove(unit, posX, posY))
			return;
		// A cell is flagged when it is not type 1 and, when forced, also outside types 2..4. It is
		// also flagged when nobody, ally or occupant, is at its position.
		if ((type != 1 && (!force || type < 2 || type > 4))
				|| (!hasAlly(side, posX, posY, -1) && getCell(side, posX, posY) < 0)) {
			// Spark tiles (-128) are flagged only when checkOccupied is set. Unforced special
			// tiles are flagged only for effects 36, 41 or 47.
			if (!checkOccupied && tileValues[side][col] == -128)
				return;
			if (!force && isSpecialTile(type)
					&& !isSpecialEffect(isReached(type, tileValues[side][col])))
				return;
			// Flag 1 of cell col is what clearSideRow clears again.
			setGridCell(side, col, 1, true);
		}
	}

	private static final boolean isSpecialEffect(int type) {
		if (type != 36 && type != 41 && type != 47)
			return false;
		return true;
	}

	private static final void placeCell(int side, int index, byte type, int x,
			int y, byte posX, byte posY, boolean secondary) {
		cellData[side][index] = type;
		cellX[side][index] = x;
		cellY[side][index] = y;
		cellColors[side][index] = posX;
		cellStates[side][index] = posY;
		gridScore[side][index] = 0;
		// cellTimes is set to -1 before resetTile runs, so the clearUnit branch in resetTile never
		// fires here and a freshly placed cell never releases a unit. Keep this order if the two
		// steps are moved.
		cellTimes[side][index] = -1;
		resetTile(side, index, true);
		setGridCell(side, index, 2, secondary);
	}

	public static final void resetTile(int side, int col, boolean clearTimer) {
		tileValues[side][col] = 0;
		if (clearTimer) {
			byte time;
			if ((time = cellTimes[side][col]) >= 0)
				clearUnit(time);
		}
	}

	public static final void placeBasicUnits(int side, int level) {
		byte kind;
		// The kind is 1 + level, so level 0 gives kind 1. Levels above 3 place no basic units. For
		// example, with metricK 40 each y sits 24 pixels below its HUD anchor.
		if ((kind = (byte) (1 + level - 0)) == 1) {
			int baseY1 = cameraX2 + metricK * 60 / 100;
			placeCell(side, 1, kind, cameraX - unitWidth * 5 / 100, baseY1,
					(byte) 0, (byte) 4, true);
			baseY1 = barHeight + metricK * 60 / 100;
			placeCell(side, 2, kind, boardY - unitWidth * 5 / 100, baseY1,
					(byte) 0, (byte) 1, true);
			baseY1 = hudX2 + metricK * 60 / 100;
			placeCell(side, 3, kind, layoutSlot22 + unitWidth * 5 / 100,
					baseY1, (byte) 1, (byte) 0, true);
			baseY1 = cursorIndexB + metricK * 60 / 100;
			placeCell(side, 4, kind, blinkTicks + unitWidth * 5 / 100, baseY1,
					(byte) 4, (byte) 0, true);
		} else if (kind == 2) {
			placeLinkedPair((byte) side, (byte) 1, (byte) 6, (byte) 1, true,
					true);
			placeLinkedPair((byte) side, (byte) 1, (byte) 3, (byte) 2, true,
					true);
			placeLinkedPair((byte) side, (byte) 3, (byte) 1, (byte) 3, false,
					true);
			placeLinkedPair((byte) side, (byte) 6, (byte) 1, (byte) 4, false,
					true);
		} else if (kind == 3) {
			placeLinked((byte) side, (byte) 0, (byte) 4, (byte) 3, true);
			placeLinked((byte) side, (byte) 6, (byte) 0, (byte) 2, true);
			placeLinked((byte) side, (byte) 6, (byte) 4, (byte) 4, true);
		} else if (kind == 4) {
			placeStep((byte) side, 2, 1, (byte) 1, true);
			placeStep((byte) side, 2, 4, (byte) 2, true);
			placeStep((byte) side, 6, 1, (byte) 3, true);
			placeStep((byte) side, 6, 4, (byte) 4, true);
		}
	}

	public static final void refreshAllSides(boolean force,
			boolean checkOccupied) {
		updateCell(1, force, checkOccupied);
		updateCell(2, force, checkOccupied);
		updateCell(3, force, checkOccupied);
		updateCell(4, force, checkOccupied);
	}

	public static final void placeSpecialUnits(byte side, int level) {
		if (level == 0) {
			placeBoardUnit(side, (byte) 2, true);
			placeNumbered(side, 3, true);
		} else if (level == 1) {
			placeSlot(side, 0, 0, (byte) 5);
			placeSide(side, 2, 0, (byte) 6);
			placeSlot(side, 7, 4, (byte) 7);
			placeSlot(side, 7, 6, (byte) 8);
		} else if (level == 2) {
			placeSide(side, 0, 1, (byte) 5);
			placeSlot(side, 3, 0, (byte) 6);
		} else if (level == 3) {
			placeSlot(side, 0, 0, (byte) 5);
			placeSlot(side, 0, 2, (byte) 6);
			placeSlot(side, 0, 7, (byte) 7);
			placeSlot(side, 7, 0, (byte) 8);
		}
	}

	public static final void placeBoardUnit(byte side, byte kind,
			boolean secondary) {
		if (kind == 2)
			placeLinkedPair(side, (byte) 1, (byte) 6, (byte) 5, true, secondary);
		else if (kind == 3)
			placeLinked(side, (byte) 1, (byte) 6, (byte) 5, secondary);
		else if (kind == 4)
			placeStep(side, 1, 6, (byte) 5, secondary);
	}

	public static final void placeNumbered(byte side, int kind,
			boolean secondary) {
		if (kind == 2)
			placeLinkedPair(side, (byte) 6, (byte) 1, (byte) 6, false, secondary);
		else if (kind == 3)
			placeLinked(side, (byte) 6, (byte) 1, (byte) 6, secondary);
		else if (kind == 4)
			placeStep(side, 6, 1, (byte) 6, secondary);
		else if (kind == 9) {
			int x = 0;
			int off;
			// Groups 1, 2 and 3 map to rows 1, 6 and 7. Any other group uses row 0.
			if ((off = kindToGroup(boardRowFlags[side])) == 1)
				x = 1;
			else if (off == 2)
				x = 6;
			else if (off == 3)
				x = 7;
			placeSide(side, 0, x, (byte) 6);
		}
	}

	private static void placeLinked(byte side, byte x, byte y, byte index,
			boolean secondary) {
		byte nx, ny;
		if (secondary) {
			projectIsoTopLeft(x, y);
			int px = drawX, py = drawY;
			placeCell(side, index, (byte) 3, px + pieceWidth * 15 / 100, py
					+ -(pieceHeight * 22 / 100), x, y, true);
			// The linked unit spawns two columns right of and one row below the cell.
			nx = (byte) (x + 2);
			ny = (byte) (y + 1);
			int unit = spawnUnitAt(side, (byte) 2, nx, ny, 1);
			// The unit index is stored as a byte and a negative value means no linked unit, so
			// linked unit indices must stay within 0..127. enemyKind points back from the unit to
			// its cell index.
			cellTimes[side][index] = (byte) unit;
			enemyKind[unit] = index;
		} else {
			clearCellTimer(selectedSlot);
			nx = (byte) (x + 2);
			ny = (byte) (y + 1);
		}
		placeRing(side, nx, ny, secondary);
	}

	private static void placeLinkedPair(byte side, byte x, byte y, byte index,
			boolean horizontal, boolean secondary) {
		placeAxis(horizontal, side, x, y, secondary);
		if (secondary) {
			// Horizontal pairs project from the column to the left and shift right by cellOffsetX.
			// Vertical pairs project from the row above and shift left.
			if (horizontal)
				projectIsoLeft(x - 1, y);
			else
				projectIsoRight(x, y - 1);
			placeCell(side, index, (byte) 2, drawX + cellOffsetX
					* (horizontal ? 1 : -1), drawY + cellOffsetY, x, y, false);
		}
	}

	private static void placeStep(byte side, int x, int y, byte index,
			boolean secondary) {
		if (secondary) {
			projectIsoTopLeft(x, y);
			placeCell(side, index, (byte) 4, drawX - pieceWidth * 30 / 100,
					drawY - (pieceHeight >> 3), (byte) x, (byte) y, false);
			// The unit and the cross of marks sit one row below the cell.
			y++;
			int unit = spawnUnitAt(side, (byte) 3, x, y, 0);
			cellTimes[side][index] = (byte) unit;
			enemyKind[unit] = index;
		} else {
			clearCellTimer(selectedSlot);
			y++;
		}
		placeCross(side, x, y, secondary);
	}

	private static void placeSlot(byte side, int x, int y, byte index) {
		projectIsoTopLeft(x, y);
		int px = drawX, py = drawY;
		byte sx = (byte) x, sy = (byte) (y + 1);
		// When the cell below is blocked, the right-hand neighbour becomes the cell's stored
		// position instead.
		if (canPlaceAt(side, sx, sy, -1, false)) {
			sx = (byte) (x + 1);
			sy = (byte) y;
		}
		placeCell(side, index, (byte) 8, px, py, sx, sy, false);
		int unit = spawnUnitAt(side, (byte) 20, x, y, 0);
		cellTimes[side][index] = (byte) unit;
		enemyKind[unit] = index;
		markCell(side, x, y, true, false);
	}

	private static void placeSide(byte side, int x, int y, byte index) {
		projectIsoTopLeft(x, y);
		// The cell is drawn metricK pixels above its projected point.
		placeCell(side, index, (byte) 9, drawX, drawY - metricK, (byte) x,
				(byte) y, false);
	}

	public static final void clearCellTimer(int row) {
		byte unit;
		if ((unit = cellTimes[currentSide][row]) >= 0)
			clearUnit(unit);
	}

	public static final void placeRing(byte side, byte x, byte y,
			boolean secondary) {
		markCell(side, x - 1, y + 1, secondary, false);
		markCell(side, x - 1, y, secondary, false);
		markCell(side, x - 1, y - 1, secondary, false);
		markCell(side, x - 1, y - 2, secondary, true);
		markCell(side, x, y - 1, secondary, true);
	}

	public static final void placeAxis(boolean horizontal, byte side, byte x,
			byte y, boolean secondary) {
		if (horizontal) {
			markCell(side, x - 1, y, secondary, false);
			markCell(side, x - 1, y + 1, secondary, false);
		} else {
			markCell(side, x, y - 1, secondary, false);
			markCell(side, x + 1, y - 1, secondary, false);
		}
	}

	public static final void placeCross(byte side, int x, int y,
			boolean secondary) {
		markCell(side, x, y, secondary, false);
		markCell(side, x - 1, y, secondary, false);
		markCell(side, x + 1, y, secondary, false);
		markCell(side, x + 1, y - 1, secondary, true);
	}

	public static final void refreshUpper(boolean force, boolean checkOccupied) {
		updateCell(5, force, checkOccupied);
		updateCell(6, force, checkOccupied);
		updateCell(7, force, checkOccupied);
		updateCell(8, force, checkOccupied);
	}

	public static final void placeCorner(byte side) {
		projectIsoTopLeft(6, 8);
		// The cell is projected at (6,8) but stored with position (6,7).
		placeCell(side, 0, (byte) 0, drawX, drawY, (byte) 6, (byte) 7, false);
	}

	public static final void placeFrontUnits(byte side) {
		projectIsoTopLeft(3, 8);
		// The cell is stored at (4,8) and lifted 23 pixels, while its unit and mark use (3,8).
		placeCell(side, 9, (byte) 5, drawX, drawY - 23, (byte) 4, (byte) 8,
				false);
		spawnUnitAt(side, (byte) 6, 3, 8, 0);
		markCell(side, 3, 8, true, false);
	}

	public static final void resetSideLayout(boolean force) {
		// Slot 0 is refreshed only from level 1 on.
		if (currentLevel > 0)
			updateCell(0, force, true);
	}

	public static final void refreshAuxCell() {
		updateCell(9, false, true);
	}

	public static final void setBoardPhase(int delta) {
		// Java's remainder keeps the dividend's sign, so a non-negative delta gives 15..17 and a
		// negative one gives 13..15. For example, -4 gives 14.
		boardChanged = 15 + delta % 3;
	}

	public static final void setOffsetFromCase(int type) {
		int x = 0;
		int y = 0;
		// Types outside 1..9 leave both offsets at 0.
		switch (type) {
		case 1:
			x = 1;
			break;
		case 2:
			x = 2;
			break;
		case 3:
			x = 3;
			break;
		case 4:
			y = 1;
			break;
		case 5:
			y = 2;
			break;
		case 6:
			y = 3;
			break;
		case 7:
			x = 1;
			y = 1;
			break;
		case 8:
			x = 2;
			y = 1;
			break;
		case 9:
			x = 1;
			y = 2;
			break;
		}
		drawX = x;
		drawY = y;
	}

	public static final void setDirectionOffset(int type) {
		// Unlisted types leave drawX/drawY unchanged from their previous values.
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 13:
		case 16:
		case 17:
		case 21:
		case 22:
		case 26:
		case 29:
			drawX = -stepX;
			drawY = -stepY;
			break;
		case 4:
		case 5:
		case 9:
		case 15:
		case 25:
		case 30:
		case 33:
			drawX = stepX;
			drawY = -stepY;
			break;
		case 6:
		case 7:
		case 8:
		case 19:
		case 23:
		case 32:
			drawX = -stepX;
			drawY = stepY;
			break;
		case 10:
		case 11:
		case 12:
		case 14:
		case 18:
		case 20:
		case 24:
		case 27:
		case 28:
		case 31:
		case 34:
			drawX = stepX;
			drawY = stepY;
			break;
		}
	}

	public static final byte mapPieceKind(byte kind) {
		switch (kind) {
		case 1:
			return 11;
		case 2:
			return 8;
		case 3:
			return 7;
		case 4:
			return 9;
		case 8:
		case 9:
			return 27;
		}
		// Kinds not listed map to 5.
		return 5;
	}

	public static final void moveCollectedPiece() {
		byte col = collectCol;
		byte row = collectRow;
		removeEntry(findEntry(col, row, -1));
		refreshLabels();
		int resultIndex;
		if ((resultIndex = findPieceAt(col, row)) >= 0)
			drawEntry(resultIndex);
		int group = kindToGroup(itemKinds[resultIndex]);
		clearUnit(resultIndex);
		int slot = spawnUnitAt(spawnSide, (byte) 17, col, row, 0);
		setCursorState(slot, -1, slot, 7, col, row);
		resetState3();
		// Half the group's score is added both to the score and to heroCostB. For example, 30 adds
		// 15 to each.
		int amount = getScore(group) >> 1;
		addScore(amount);
		heroCostB += amount;
	}

	public static final void addBonusGold() {
		addExperience(tryShiftAndReset(4, goldCount));
	}

	public static final void refreshCounts() {
		goToStart();
		int levelCount = 0;
		int level = 4;
		// Sums heldBuffs[0..3]. currentLevel below must also be a valid index into heldBuffs.
		while (--level >= 0)
			levelCount += heldBuffs[level];
		diffDigits(histLevel, heroTypes, flagCells, 7, levelCount);
		diffDigits(cursorRects, cursorFlags, cursorIds, 7,
				heldBuffs[currentLevel]);
	}

	public static final boolean isEntryClear() {
		if (!hasPending())
			return true;
		return false;
	}
}

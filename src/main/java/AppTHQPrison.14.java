import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {

	public static int frameRate = 60;
	public static int screenWidth;
	public static int screenHeight;
	public static int score;
	private static boolean hadDialogue;
	private static boolean inBattle;
	public static int title;
	public static int index;
	private static boolean isPaused;
	private static boolean isGameOver;
	private static boolean moved;
	private static boolean resetPending;
	private static byte[][] tileData;
	private static byte[][][] mapLayers;
	private static byte[][] chunkData;
	private static byte[] keyPressBits;
	private static byte[] clearArray;
	private static String fontName;
	public static int flashPhase;
	private static boolean mapLoaded;
	private static boolean sfxOn;
	public static int gameSpeed;
	public static int cameraX;
	public static int cameraY;
	public static int hitCount;
	private static boolean dragging;
	public static int cursorX;
	public static int cellCount;
	public static int hitCount2;
	public static int coins;
	public static int bonusCount;
	public static int cameraY2;
	public static int killCount;
	public static int layoutMode;
	public static int hoverUnit;
	public static int pressedUnit;
	public static final int maxUnits;
	public static final int rowCountB;
	public static int activeIndex;
	public static int activeUnit;
	public static int lastUnit;
	public static int boardX;
	public static int anchorX;
	public static int bestDistX;
	public static int bestDistY;
	public static byte mode;
	public static int activeSlot;
	public static int cameraAngle;
	public static int unitCount;
	public static int enemyCount2;
	public static int countAs;
	public static int anim;
	public static int firstUnitIndex;
	public static int itemStart;
	public static int activeEnd;
	public static int lastUnitIndex;
	public static int cursor;
	public static int lastSlot;
	public static byte defaultOrder;
	public static byte canAct;
	public static byte keyInputB;
	public static byte attackOrder;
	public static byte dirCode;
	public static int[] slotState;
	public static byte[] itemKinds;
	public static byte[] keyStates;
	public static int[] unitX;
	public static int[] unitY;
	public static int[] enemyX;
	public static int[] enemyY;
	public static byte[] unitCol;
	public static byte[] unitRow;
	public static byte[] enemyKind;
	public static byte[] unitSide;
	public static int[] hpValues;
	public static int[] cooldownTimes;
	public static int[] clock2;
	public static int[] currentKey;
	public static byte[] unitKind;
	public static byte[] colorCells;
	public static int[] enemyBirth;
	public static int[] frameIndexes;
	public static int[] frameDelays;
	public static int[] itemSpeed;
	public static int[] itemLife;
	public static byte[][] animFrames;
	public static byte[][] animCells;
	public static int[] animTicks;
	public static byte[] unitPartner;
	public static byte[] attackCooldown;
	public static byte[] cellOwner;
	public static int[] unitX2;
	public static int[] unitY2;
	public static int[] accelZ;
	public static byte[] noiseTable;
	public static byte[] cmdOrderA;
	public static byte[] cmdOrderB;
	public static byte[] cmdOrderC;
	public static byte[] cmdOrderD;
	public static byte[] cmdOrderE;
	public static byte[] structureHpA;
	public static byte[] itemLocked;
	public static byte[] pieceLevels;
	public static int[] spriteOffsets;
	public static byte[] pieceStates;
	public static byte[] flagTable;
	public static boolean alertFlag;
	public static int alertCount;
	public static int activeCount;
	public static int difficulty;
	public static int lastActionTime;
	public static int bonusCount2;
	public static byte targetIndex;
	public static final int[] cellOffsetX;
	public static byte[][] cellData;
	public static byte[][] cellColors;
	public static byte[][] cellStates;
	public static int cellCount2;
	public static byte defaultIndex;
	public static byte[] boardRowFlags;
	public static byte currentSide;
	public static int blockFlags;
	public static byte[] durability;
	public static int blockCount;
	public static int hitCount3;
	public static int chainCount;
	public static int cellCount3;
	public static int ammoBonus;
	public static int bossFlag;
	public static int armor;
	public static int readyCount;
	public static byte[] heroTypes;
	public static int[] flagCells;
	public static int currentTick;
	public static int flagsA;
	public static int flagsB;
	public static int currentLevel;
	public static boolean cheatUsed;
	public static int[] cellScore;
	public static int drawX;
	public static int drawY;
	public static String statusText3;
	public static final int[] nextSector;
	public static int freeContentTimer;
	public static boolean foundTile;
	public static Image cursorImage2;

	/**
	 * Moves unit i one step along its velocity and settles what happens when the target cell is
	 * taken.
	 */
	public static final void updateUnit(int i) {
		int j = hpValues[i];
		int k = cooldownTimes[i];
		// A side flag or unit flag 1024 speeds the step by 20%, e.g. a step of 50 becomes 60 and
		// -10 becomes -12.
		if (isFlagSet2(unitSide[i]) || hasUnitFlag(i, 1024)) {
			j = (j * 120) / 100;
			k = (k * 120) / 100;
		}
		int l = unitX[i] + j;
		int i1 = unitY[i] + k;
		projectScaled(l, i1);
		projectFixed(drawX, drawY);
		boolean flag = drawX == unitCol[i] && drawY == unitRow[i];
		byte byte0 = -1;
		if (!flag) {
			byte0 = getCell(unitSide[i], drawX, drawY);
			// The step is allowed into an empty cell, the unit's own cell, a cell marked 126, or
			// its partner's cell.
			flag = byte0 < 0 || byte0 == i || byte0 == 126 || byte0 == unitPartner[i];
		}
		if (flag) {
			moveWithRefresh(i, l, i1);
			return;
		}
		// While blocked, unitX2 of both units rises by 1000 at most once every 20 ticks, not on
		// every blocked frame.
		if (activeSlot < 0 || currentTick - activeSlot > 20) {
			activeSlot = currentTick;
			addValue(unitX2, i, 1000);
			addValue(unitX2, byte0, 1000);
			if (i < unitCount && unitSide[i] == currentSide) {
				queueCloud(unitX[i], unitY[i], getLevel(unitX2, i));
			}
		}
		byte byte1 = animFrames[i][0];
		byte byte2 = animCells[i][0];
		// -128 in animFrames or animCells means no queued cell; with one, the unit moves there if
		// it is safe.
		if (byte1 > -128 && byte2 > -128) {
			if (isSafeSquare(i, byte1, byte2)) {
				placePiece(i);
				popMove(i);
				return;
			}
			if (i >= firstUnitIndex && i <= lastUnitIndex) {
				setUnitKind(i, (byte) 30, true);
			}
		}
	}	

	/**
	 * The end cell is added before the start cell, then one entry is popped.
	 */
	public static final void setPathCells(int i, int x1, int y1, int x2, int y2) {
		clearMoves(i);
		addMove(i, (byte) x2, (byte) y2);
		addMove(i, (byte) x1, (byte) y1);
		popMove(i);
	}

	public static final void retreatUnit(int i) {
		byte byte0 = flagTable[i];
		byte byte1 = unitSide[i];
		byte byte2 = cellColors[byte1][byte0];
		byte byte3 = cellStates[byte1][byte0];
		// If the waypoint is unreachable, unitX2 rises by 250 and the unit goes to a free cell in
		// a 1..6 box around the waypoint instead.
		if (tryMoveAndAct(i, byte2, byte3, cellFlag(cellData[byte1][byte0]))) {
			enemyKind[i] = byte0;
		} else {
			addValue(unitX2, i, 250);
			// A negative drawX or drawY means placeInBox found no cell, and the unit stays put.
			placeInBox(i, byte2, byte3, 1, 6, 1, 6, true, true);
			byte byte4 = (byte) drawX;
			byte byte5 = (byte) drawY;
			if (byte4 >= 0 && byte5 >= 0)
				moveUnitAndMark(i, byte4, byte5, (byte) 25);
		}
	}

	public static final boolean tryMoveTo(int i, int j, byte byte0) {
		byte byte1 = unitSide[i];
		if (tryMoveAndAct(i, (int) cellColors[byte1][j], (int) cellStates[byte1][j], byte0)) {
			enemyKind[i] = (byte) j;
			return true;
		} else {
			return false;
		}
	}

	public static final boolean tryMoveAndAct(int i, int j, int k, byte byte0) {
		if (isSafeSquare(i, (byte) j, (byte) k)) {
			if (isUnplaced(i)) {
				byte byte1;
				// enemyKind holds the current waypoint; an unplaced unit is first sent toward it
				// with direction enemyKind - 1.
				int l = (byte1 = enemyKind[i]) - 1;
				byte byte2 = unitSide[i];
				moveUnitDirected(i, (byte) l, cellColors[byte2][byte1], cellStates[byte2][byte1], false);
			}
			setUnitFlag(i, byte0);
			popMove(i);
			return true;
		} else {
			return false;
		}
	}

	public static final boolean tryRetreatTo(int i, boolean flag, int j) {
		byte byte0 = unitCol[i];
		byte byte1 = unitRow[i];
		// A result of 40 means the try count ran out and the last point was never tested, so it
		// counts as failure.
		int k = findFreeTile(unitSide[i], 40, byte0, byte1, flag);
		int l = drawX;
		int i1 = drawY;
		if (k >= 40 || !isSafeSquare(i, (byte) l, (byte) i1)) {
			return false;
		} else {
			// An explicit flag j wins; otherwise a long retreat uses 30 and a short one 5.
			setUnitFlag(i, j >= 0 ? (byte) j : flag ? (byte) 30 : (byte) 5);
			popMove(i);
			return true;
		}
	}

	// Tries up to i random points around (x1, y1); returns the number of tries used.
	public static final int findFreeTile(byte byte0, int i, int x1, int y1, boolean flag) {
		int j = 0;
		int k, l;
		do {
			pickRandomPoint(x1, y1);
			k = drawX;
			l = drawY;
		} while ( ++j < i && 
			      (flag && !canOccupy(byte0, true, k, l) ||
				  getCell(byte0, k, l) >= 0 ||
				  hasAlly(byte0, k, l, -1))
				);
		return j;
	}

	public static final void clearAllUnits() {
		for (int i = countAs; --i >= 0;) {
			clearUnit(i);
			// The draw order is reset to identity; keyStates stores indices as bytes, so this
			// holds only for indices up to 127.
			keyStates[i] = (byte) i;
		}

	}

	public static final void clearUnit(int i) {
		if (activeUnit == i || activeIndex == i) {
			setCursorState(-1, -1, -1, -1, -1, -1);
			clearSelection2();
		}
		slotState[i] = -1;
		itemKinds[i] = -1;
		unitX[i] = 0;
		unitY[i] = 0;
		enemyX[i] = 0;
		enemyY[i] = 0;
		byte byte0 = unitCol[i];
		byte byte1 = unitRow[i];
		byte byte2;
		// The grid cell is cleared only if it still names this unit, since another unit may
		// already sit there.
		if ((byte2 = unitSide[i]) >= 0 && getCell(byte2, byte0, byte1) == i)
			clearCell(byte2, (int) byte0, (int) byte1);
		unitRow[i] = 0;
		unitCol[i] = 0;
		enemyKind[i] = -1;
		setSlot(i, (byte) -1);
		// Each index range gets a different amount of reset: below firstUnitIndex timers too,
		// below itemStart the full unit state.
		if (i < firstUnitIndex)
			resetUnitTimers(i);
		if (i < itemStart)
			initUnit(i);
	}

	private static void initUnit(int i) {
		if (hasUnitFlag(i, 1024)) {
			// Clearing a unit with flag 1024 uses up one bonus, never going below 0; a random move
			// follows only while bonuses remain.
			bonusCount2 = max(0, bonusCount2 - 1);
			if (bonusCount2 > 0)
				tryRandomMove(i);
		}
		if (activeIndex == i)
			activeIndex = -1;
		clearLink(i);
		hpValues[i] = 0;
		cooldownTimes[i] = 0;
		clock2[i] = 0;
		currentKey[i] = 0;
		unitKind[i] = 5;
		colorCells[i] = 5;
		setUnitFlag(i, i >= firstUnitIndex ? (byte) 30 : (byte) 5);
		enemyBirth[i] = 0;
		frameIndexes[i] = 0;
		frameDelays[i] = 0;
		itemSpeed[i] = 0;
		itemLife[i] = 0;
		resetTimer(i);
		clearMoves(i);
		animTicks[i] = -1;
	}

	private static void resetUnitTimers(int i) {
		attackCooldown[i] = -1;
		cellOwner[i] = -1;
		setLevel(unitX2, i, 0);
		setLevel(unitY2, i, 0);
		setLevel(accelZ, i, 0);
		noiseTable[i] = 0;
		cmdOrderA[i] = 0;
		cmdOrderB[i] = 0;
		cmdOrderC[i] = 0;
		cmdOrderD[i] = 0;
		cmdOrderE[i] = 0;
		structureHpA[i] = 0;
		itemLocked[i] = 0;
		pieceLevels[i] = -1;
	}

	public static final int spawnUnit(byte byte0, int i, int j, byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7) {
		return placeUnitRecord(byte0, (byte) 0, anim, activeEnd, i, j, byte1, byte2, byte3, byte4, byte5, byte6, byte7, 0);
	}

	public static final int spawnPlayerUnit(byte byte0, int i, int j) {
		int k;
		if ((k = placeUnitRecord(byte0, (byte) 1, firstUnitIndex, lastUnitIndex, i, j, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, 0)) >= 0)
			setUnitKind(k, (byte) 30, true);
		return k;
	}

	public static final int spawnUnitAt(byte byte0, byte byte1, int i, int j, int k) {
		return placeUnitRecord(byte0, byte1, itemStart, lastSlot, i, j, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, k);
	}

	public static final int createRandomUnit( int j, int k) {
		int l = 1 + randomMod(5);
		int i1 = 1 + randomMod(5);
		// k other than -1 overrides the table value; the spawn position is a random 1..5 on each
		// axis.
		int j1 = k != -1 ? k : getTableValue(13, j, 0, 1);
		int k1 = getTableValue(13, j, 5, 6);
		int l1 = getTableValue(13, j, 7, 8);
		int i2 = getTableValue(13, j, 9, 10);
		int j2 = getTableValue(13, j, 11, 12);
		int k2 = getTableValue(13, j, 13, 14);
		return spawnUnit(pickUnitType(), l, i1, (byte) j, (byte) l1, (byte) i2, (byte) k1, (byte) j1, (byte) j2, (byte) k2);
	}

	public static final byte pickUnitType() {
		byte byte0 = -1;
		// On level 0 the default index is used; otherwise the highest row whose flag matches the
		// type key, or -1 if none does.
		if (currentLevel != 0) {
			int i = getTypeKey(0);
			for (int j = AppTHQPrison.cellCount2; --j >= 0;)
				if (boardRowFlags[j] == i)
					return (byte) j;
	
		} else {
			byte0 = defaultIndex;
		}
		return byte0;
	}

	private static final int placeUnitRecord(byte byte0, byte byte1, int i, int j, int k, int l, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7, byte byte8, int i1) {
		int j1;
		// Returns -1 when the range holds no free slot; the slot is cleared before reuse.
		if ((j1 = findEmptySlot(i, j)) < 0)
			return -1;
		clearUnit(j1);
		// i1 selects which iso anchor turns (k, l) into drawX/drawY.
		if (i1 == 0)
			projectIsoTopLeft(k, l);
		else
		if (i1 == 1)
			projectIsoTop(k, l);
		else
		if (i1 == 3)
			projectIsoBottom(k, l);
		else
		if (i1 == 4)
			projectIsoLeft(k, l);
		initUnitSlot(byte1, byte0, j1, drawX, drawY, byte2, byte3, byte4, byte5, byte6, byte7, byte8);
		return j1;
	}

	private static final void initUnitSlot(byte itemKind, byte slotSide, int slot, int x, int y, byte b3, byte b4, byte b5, byte b6, byte b7,
			byte b8, byte b9) {
		itemKinds[slot] = itemKind;
		setSlot(slot, slotSide);
		// A negative slotState marks a free slot, so the packed value must keep its sign bit
		// clear.
		int i = randomMod(0x7fffffff);
		// For 85% of units below firstUnitIndex, the two low bytes get values unused by other
		// units, e.g. 0x12345678 with picks 3 and 9 becomes 0x12340903.
		if (slot < firstUnitIndex && randomMod(100) < 85)
			i = i & 0xffff0000 | pickFreeSlot(true)
					| pickFreeSlot(false) << 8;
		slotState[slot] = i;
		moveTo(slot, x, y);
		enemyKind[slot] = -1;
		if (slot < firstUnitIndex)
			initUnitStats(slot, b3, b4, b5, b6, b7, b8, b9);
		if (slot < itemStart) {
			setClockTimer(slot, 1, true, false);
			setClockTimer(slot, 2, false, false);
		}
	}

	// Picks a value below 14 not yet used in the low (flag) or second (!flag) byte of any unit's slot state.
	private static final int pickFreeSlot(boolean flag) {
		int i = randomMod(0x7fffffff);
		// The scan starts at a random offset so picks spread out; if all 14 values are taken, the
		// random fallback is not checked against units.
		for (int j = 0; j <= 14; j++) {
			int k = (j + i) % 14;
			boolean flag1 = false;
			for (int l = AppTHQPrison.unitCount; --l >= 0;) {
				int i1;
				if ((i1 = slotState[l]) >= 0
						&& ((flag && (i1 & 0xff) == k) || (!flag && (i1 & 0xff00) >> 8 == k)))
					flag1 = true;
			}
			if (!flag1)
				return k;
		}
	
		return randomMod(255);
	}

	private static final void initUnitStats(int i, byte byte0, byte byte1, byte byte2, byte byte3,
			byte byte4, byte byte5, byte byte6) {
		attackCooldown[i] = byte0;
		cellOwner[i] = -1;
		setLevel(unitX2, i, byte1);
		setLevel(unitY2, i, byte2);
		setLevel(accelZ, i, byte3);
		noiseTable[i] = byte4;
		structureHpA[i] = byte5;
		itemLocked[i] = byte6;
		pieceLevels[i] = -1;
		spriteOffsets[i] = -1;
		pieceStates[i] = -1;
		flagTable[i] = -1;
		setClockTimer(i, 256, randomMod(2) == 0, false);
	}

	public static final void setCellPacked(int i, byte byte0) {
		byte byte1 = (byte) getTableValue(12, byte0, 0, 1);
		byte byte2 = (byte) getTableValue(12, byte0, 2, 3);
		byte byte3 = (byte) getTableValue(12, byte0, 4, 5);
		byte byte4 = (byte) getTableValue(12, byte0, 6, 7);
		byte byte5 = (byte) getTableValue(12, byte0, 8, 9);
		cellOwner[i] = byte0;
		cmdOrderA[i] = byte1;
		cmdOrderB[i] = byte2;
		cmdOrderC[i] = byte3;
		cmdOrderD[i] = byte4;
		cmdOrderE[i] = byte5;
	}

	public static final int findEmptySlot(int i, int j) {
		// The range is inclusive at both ends; -1 means every slot in it is taken.
		for (int k = i; k <= j; k++) {
			if (slotState[k] < 0) {
				return k;
			}
		}

		return -1;
	}

	public static final void sortUnitsByKey() {
		// A bubble sort that repeats passes until one makes no swap, leaving keyStates in order of
		// falling enemyY.
		boolean flag = false;
		do {
			flag = true;
			for (int i = countAs; --i > 0;) {
				byte byte0 = keyStates[i];
				byte byte1 = keyStates[i - 1];
				if (enemyY[byte0] > enemyY[byte1]) {
					keyStates[i] = byte1;
					keyStates[i - 1] = byte0;
					flag = false;
				}
			}
		} while (!flag);
	}

	public static final void setClockTimer(int i, int j, boolean flag, boolean flag1) {
		setBitWithRecord(clock2, i, j, flag, flag1, currentKey, currentTick);
	}

	public static final boolean hasUnitFlag(int i, int j) {
		return testBit(clock2, i, j);
	}

	public static final void updateUnits() {
		activeCount = 0;
		alertCount = 0;
		alertFlag = false;
		int i = blockFlags;
		hitCount3 = blockCount;
		blockCount = blockFlags;
		flagsA = flagsB;
		flagsB = blockFlags;
		// j marks sides seen at least once, k sides seen at least twice; sides must be below 32 to
		// fit the masks.
		int j = 0;
		int k = 0;
		for (int l = AppTHQPrison.enemyCount2; --l >= 0;) {
			if (slotState[l] < 0)
				continue;
			byte byte0 = unitSide[l];
			if (l < unitCount) {
				if ((j & 1 << byte0) != 0)
					k |= 1 << byte0;
				else
					j |= 1 << byte0;
				activeCount++;
				byte byte1 = getLevel(unitX2, l);
				alertCount += byte1;
				if (byte1 < 100)
					i &= ~(1 << byte0);
				if (byte1 < 100 || !hasUnitFlag(l, 8)) {
					setMark(byte0, false);
					setFlag3(byte0, false);
				}
			} else if (l < AppTHQPrison.enemyCount2 && durability[byte0] > 0) {
				setFlag3(byte0, false);
			}
			if (l < AppTHQPrison.enemyCount2)
				runUnitAi(l);
		}

		// flagsB and blockCount keep only sides with two or more active units.
		flagsB &= k;
		blockCount &= k;
		if (!isFlagSet(330)) {
			int i1;
			// e.g. side 2 with two units both at 100 leaves bit 2 in i & k, so j1 is 2 and the
			// trigger gets that side.
			int j1 = findLowestSetBit(i1 = i & k);
			tryTrigger(330, false, i1 > 0, false, -1, -1, j1 >= 0
					&& j1 < cellCount2 ? j1 : -1, false, true);
		}
	}

	public static final void runUnitAi(int i) {
		int j = enemyX[i];
		int k = enemyY[i];
		byte byte0 = -1;
		byte byte1 = unitSide[i];
		// Order priority: flag 512, then the side flag, then unitX2 at 100, then unitY2 at 100; a
		// later kind may fill it only while it is still -1.
		if (hasUnitFlag(i, 512)) {
			alertFlag = true;
			byte0 = defaultOrder;
		}
		if (byte0 < 0 && i < firstUnitIndex && isFlagSet2(byte1))
			byte0 = defaultOrder;
		byte byte2 = unitKind[i];
		// Age since birth in flashPhase steps; effects fire every 32 or 48 of them, and only for
		// units on currentSide.
		int l = flashPhase - enemyBirth[i];
		if (byte0 < 0 && i < firstUnitIndex)
			if (getLevel(unitX2, i) == 100) {
				byte0 = canAct;
			} else if (getLevel(unitY2, i) == 100) {
				byte0 = keyInputB;
			}
		boolean flag = i < firstUnitIndex;
		if (byte2 == 0)
			idleUnit(i);
		else
		if (byte2 == 1)
			moveUnit(i);
		else
		if (byte2 == 2)
			resumeMove(i);
		else
		if (byte2 == 3)
			removeUnit(i);
		else
		if (flag) {
			if (byte2 == 5) {
				updateIdle(i);
			} else
			if (byte2 == 6) {
				if (byte1 == currentSide && l % 32 == 0)
					queueSpark(unitX[i], unitY[i], getLevel(unitX2, i));
				checkUnitAlert(i);
			} else
			if (byte2 == 7) {
				stepUnit(i);
				if (byte1 == currentSide && l % 32 == 0)
					queueBlast(unitX[i], unitY[i], getLevel(unitX2, i));
				if (byte0 == -1)
					byte0 = attackOrder;
			} else
			if (byte2 == 8) {
				hideUnit(i);
				if (byte0 == -1)
					byte0 = attackOrder;
			} else
			if (byte2 == 9) {
				if (byte1 == currentSide && l % 48 == 0)
					queueRain(unitX[i], unitY[i]);
				activateUnit(i);
				if (byte0 == -1)
					byte0 = attackOrder;
			} else
			if (byte2 == 10) {
				updateUnitMovement(i);
				if (byte0 < 0)
					byte0 = defaultOrder;
			} else
			if (byte2 == 11)
				orderMove(i);
			else
			if (byte2 == 12)
				retreatUnit2(i);
			else
			if (byte2 == 13)
				resetUnitTarget(i);
			else
			if (byte2 == 14) {
				if (waitThenAct(i, 1, (byte) 6)) {
					stepUnitDirection(i, (byte) (enemyKind[i] - 1), unitCol[i], unitRow[i], true);
					setNeedsRedraw(true);
				}
			} else
			if (byte2 == 15)
				waitThenAct(i, 2, (byte) 18);
			else
			if (byte2 == 16)
				waitThenAct(i, 2, (byte) 19);
			else
			if (byte2 == 17)
				waitThenAct(i, 2, (byte) 14);
			else
			if (byte2 == 18)
				waitThenAct(i, 4, (byte) 12);
			else
			if (byte2 == 19)
				waitThenAct(i, 4, (byte) 0);
			else
			if (byte2 == 20)
				updateEnemy(i);
			else
			if (byte2 == 21)
				orderAttack(i);
			else
			if (byte2 == 22)
				resetDemo(i);
			else
			if (byte2 == 23)
				updateUnitFlag(i);
			else
			if (byte2 == 24)
				tryUnitAttack(i);
			else
			if (byte2 == 25)
				tickUnit(i);
			else
			if (byte2 == 26)
				updateUnitAi(i);
			else
			if (byte2 == 27)
				updateUnitState(i);
			else
			if (byte2 == 28)
				endUnitTurn(i);
			else
			if (byte2 == 29)
				checkUnitIdle(i);
		} else
		if (byte2 == 30)
			tryWander(i);
		else
		if (byte2 == 31)
			findUnitTarget(i);
		else
		if (byte2 == 32)
			waitThenAct(i, 100, (byte) 30);
		else
		if (byte2 == 33)
			fortifyUnit(i);
		else
		if (byte2 == 34)
			holdPosition(i);
		else
		if (byte2 == 35)
			handleUnitAction(i);
		else
		if (byte2 == 36)
			attackUnit(i);
		else
		if (byte2 == 37)
			resetUnit(i);
		else
		if (byte2 == 38)
			stopUnit(i);
		else
		if (byte2 == 39)
			checkIdleUnit(i);
		else if (byte2 == 40)
			checkUnitDecay(i);
		
		if (i < itemStart) {
			int i1 = enemyX[i] - j;
			int k1 = enemyY[i] - k;
			boolean flag1 = i1 != 0 || k1 != 0;
			setClockTimer(i, 2, flag1, false);
			// Facing follows the sign of the horizontal move; vertical-only moves and kind 2 keep
			// the current facing.
			if (flag1 && byte2 != 2 && (i1 < 0 ? -i1 : i1) > 0)
				setUnitActive(i, i1 < 0, true);
		}
		if (i < firstUnitIndex) {
			// Every unit below firstUnitIndex counts one order per tick, dirCode when no other was
			// chosen.
			if (byte0 == -1)
				byte0 = dirCode;
			incrementCell(byte1, byte0);
		}
	}

	public static final void moveUnit(int i) {
		// Within twice cameraAngle of the target, the unit stops normal stepping and switches to
		// kind 2, which blends from the saved start point to the target.
		if (isWithinRadius(unitX[i], unitY[i], itemSpeed[i], itemLife[i],
				cameraAngle << 1)) {
			// Kind 0 is the kind restored once the blend ends.
			colorCells[i] = 0;
			frameIndexes[i] = unitX[i];
			frameDelays[i] = unitY[i];
			setUnitKind(i, (byte) 2, true);
			return;
		}
		
			updateUnit(i);
		
	}

	public static final void resumeMove(int i) {
		int j;
		// The blend lasts 4 ticks; after that the unit snaps to the exact target and takes back
		// its saved kind.
		if ((j = currentTick - enemyBirth[i]) > 4) {
			moveWithRefresh(i, itemSpeed[i], itemLife[i]);
			setUnitKind(i, colorCells[i], true);
		} else
			moveWithRefresh(i, stepTowardsC(frameIndexes[i], itemSpeed[i], j,
					4), stepTowardsC(frameDelays[i], itemLife[i], j, 4));
	}

	public static final void checkUnitAlert(int i) {
		int j = currentTick - enemyBirth[i];
		// Bonuses keep the action alive; otherwise the side flag, passing freeContentTimer, or
		// more than 20 ticks with unitY2 at 0 cancels it.
		if (bonusCount2 == 0
				&& (isFlagSet2(unitSide[i]) || j > freeContentTimer || (getLevel(
						unitY2, i) == 0 && j > 20)))
			cancelUnitAction(i);
	}

	public static final void updateIdle(int i) {
		if (isMarked(i))
			return;
		if (mode == 1 && activeUnit == i)
			return;
		boolean flag = false;
		byte byte0 = unitCol[i];
		byte byte1 = unitRow[i];
		byte byte2 = unitSide[i];
		// Standing on the side's first cell counts as being home, and a home unit with no target
		// always retreats.
		if (byte0 == cellColors[byte2][0] && byte1 == cellStates[byte2][0])
			flag = true;
		if (flag || (i < firstUnitIndex && getLevel(unitY2, i) < 100)) {
			// Seeding with the index makes units that idle in the same millisecond draw
			// differently.
			Timer.instance.setSeed(i + System.currentTimeMillis());
			// The range grows as unitX2 falls: 128 at level 100, 192 at 50, 256 at 0, so weaker
			// units act less often.
			int k = randomMod(128 + (128 * (100 - getLevel(unitX2, i))) / 100);
			if (!(targetIndex != -1) && (flag || k == 0)) {
				tryRetreatTo(i, false, -1);
				return;
			}
			// Values 1 to 7 refresh the status instead of retreating.
			if (k < 8)
				refreshUnitStatus(i, !hasUnitFlag(i, 256), false);
		}
	}

	public static final void idleUnit(int i) {
		popMove(i);
	}
	
}

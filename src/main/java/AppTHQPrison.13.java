import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable
{
    public static final void loadRowPairs(final int row, final long[] dest) {
        int col = 4;
        // Fills columns 3 down to 0, so entries 0 to 7 of dest are written.
        while (--col >= 0) {
            computeSlotPair(col, row, dest);
        }
    }

    /**
     * Stores the two edge vectors of the direction cone for one quadrant.
     */
    public static final void computeSlotPair(int col, int row, long[] dest) {
        // The cone is centred on col * 128 and spans row units, half on each side. For example,
        // col 2 and row 64 give start 224 and end 288.
        int size = (col << 7);
        int start = size - (row >> 1);
        int end = start + row;
        int x1 = polarX(0, start, 65536);
        int y1 = polarY(0, start, 65536);
        int x2 = polarX(0, end, 65536);
        int y2 = polarY(0, end, 65536);
        // The y half is masked so that a negative y does not sign-extend over the x held in the
        // high 32 bits.
        long slot1 = (long) x1 << 32 | y1 & 0xffffffffL;
        long slot2 = (long) x2 << 32 | y2 & 0xffffffffL;
        // Each column owns two adjacent entries, so dest must hold at least 8 values.
        dest[(col << 1)] = slot1;
        dest[(col << 1) + 1] = slot2;
    }

    public static final boolean isCodeKind(final byte kind) {
        if ((kind == 0) ||
            (kind == 2) ||
            (kind == 5) ||
            (kind == 6) ||
            (kind == 7) ||
            (kind == 3) ||
            (kind == 4) ||
            (kind == 8)
        ) {
            return true;
        }
        return false;
    }

    public static final void chooseMove() {
        if (currentSide == activeSide) {
            moveBack();
            return;
        }
        moveFromIndex();
    }

    public static final void moveBack() {
        int i1;
        i1 = cellCount2 - 3;
        // Scans backwards from cellCount2 - 3 for the last entry with a non-negative value. It
        // falls back to defaultIndex when none is found or the hit equals activeSide.
        while ((i1 >= 0) && (entryLife[i1] < 0)) {
            --i1;
        }
        if ((i1 < 0) || (entryLife[i1] < 0) || (i1 == activeSide)) {
            i1 = defaultIndex;
        }
        byte i = entryLife[i1];
        byte lo = entryLife[i1];
        applyMove(i, lo);
    }

    public static final void moveFromIndex() {
        int i1;
        // A negative result means no slot, and nothing is selected.
        if ((i1 = findFreeSlot2(currentSide)) >= 0) {
            applyMove(-1, i1);
        }
    }

    public static final void resetTables() {
        loadRowPairs(SLOT_MAX, bestTimes);
        loadRowPairs(SLOT_B, mixSeedB);
    }

    /**
     * Set cursor coordinates.
     */
    public static final void setCursorState(int slotIndex, int index, int detectCollision, int maxItems, int col, int row) {
        // Parameters map out of order. index goes to lockFlag, detectCollision to activeUnit, and
        // maxItems to menuState. The byte fields keep only the low 8 bits.
        activeIndex = slotIndex;
        activeUnit = detectCollision;
        menuState = (byte)(maxItems & 0xFF);
        cursorCol = (byte)(col & 0xFF);
        cursorRow = (byte)(row & 0xFF);
        lockFlag = (byte)(index & 0xFF);
    }

    /**
     * Set selection coordinates.
     */
    public static final void setSelection(int x, int y) {
        lastUnit = x;
        selectY = y;
        // projectScaled leaves its result in drawX/drawY. boardX must be assigned before
        // refreshView, which reads it.
        projectScaled(lastUnit, selectY);
        boardX = drawX;
        setBaseY(drawY);
        refreshView();
    }

    /**
     * Refresh the view.
     */
    public static final void refreshView() {
        layoutCentered(boardX, getAdjustedY());
        // This overwrites the clamped drawX/drawY with the projected position. That position is
        // kept in adjustY/adjustZ for updateAnchor.
        projectHalf(drawX, drawY);
        adjustY = drawX;
        adjustZ = drawY;
    }

    /**
     * Clamps the given position so the panel stays inside the buffer; the result is in drawX/drawY.
     */
    public static final void layoutCentered(int i, int j) {
        int lowX;
        // highX is never below lowX, so the clamp range cannot be inverted. For example, bufferW
        // 240 and screenWidth2 176 give a range of -31 to 31.
        int highX = max(lowX = min((bufferW - screenWidth2) >> 1, -((bufferW >> 1) - (screenWidth2 >> 1)) + 1), (bufferW >> 1) - (screenWidth2 >> 1) - 1);
        drawX = clamp(i, lowX, highX);
        int lowY;
        // The vertical range is asymmetric, 32% of bufferH above and 45% below. For example,
        // bufferH 320 and panelHalfHeight 100 give -51 to 93.
        int highY = max(lowY = min((bufferH - panelHalfHeight) >> 1, -(bufferH * 32 / 100 - (panelHalfHeight >> 1)) + 1), bufferH * 45 / 100 - (panelHalfHeight >> 1) - 1);
        drawY = clamp(j, lowY, highY);
    }

    public static final void tryMove(int i) {
        long pos = (((long)(boardX) << 32L) | (getAdjustedY()) & 0xffffffffL);
        long l = pos;
        // For a non-negative bitIndex, this equals (bitIndex + 3) % 4. For example, 1 maps to
        // quadrant 0 and 0 maps to 3.
        final int moveIndex = (bitIndex(i) + 8 - 1) % 4;
        // The cones in bestTimes are tried first. Those in mixSeedB are used only when nothing
        // lies inside the first.
        boolean moved = findBestMove(l, moveIndex, bestTimes, dirX(i), dirY(i));
        if (!moved) {
            moved = findBestMove(l, moveIndex, mixSeedB, dirX(i), dirY(i));
        }
        if (moved) {
            dirty3 = true;
            resetBits();
            resetFlags2();
        }
    }

    /**
     * Picks the nearest piece inside the direction cone and selects it; returns whether one was found.
     */
    public static final boolean findBestMove(long pos, int dir, long[] dirBase, int fromX, int fromY) {
        final long dirA = dirBase[(dir << 1)];
        final long dirB = dirBase[(dir << 1) + 1];
        bitQueried = false;
        bestPiece = -1;
        // These start at their maximums so that the first candidate inside the cone always wins.
        bestCost = 2147483647L;
        bestDistX = Integer.MAX_VALUE;
        bestDistY = Integer.MAX_VALUE;
        final byte candSide = currentSide;
        final boolean highPriority = (flagQueried && (actionCount == -1));
        int i;
        if (candSide == activeSide) {
            for (i = itemStart; i <= lastSlot; i++) {
                if (!isFreePiece(candSide, highPriority, i)) {
                    considerCandidate(true, pos, fromX, fromY, dirA, dirB, i, enemyX[i], enemyY[i]);
                }
            }
        } else {
            final boolean testing = (isDownHeld && (actionCount == -1));
            if (testing || highPriority) {
                // Enemy units are only candidates while down is held or in high-priority mode.
                // They are measured 40 units above their stored y.
                for (i = enemyCount2; --i >= 0; ) {
                    if (isMovablePiece(candSide, i)) {
                        continue;
                    }
                    considerCandidate(true, pos, fromX, fromY, dirA, dirB, i, enemyX[i], enemyY[i] - 40);
                }
            }
            // Only the 10 cells that are in use (not -1) and carry flag 1 can be picked.
            for (i = 10; --i >= 0; ) {
                if (cellData[candSide][i] != -1) {
                    if (hasCellFlag(candSide, i, 1)) {
                        considerCandidate(false, pos, fromX, fromY, dirA, dirB, i, cellX[candSide][i], cellY[candSide][i]);
                    }
                }
            }
        }
        if (bestPiece != -1) {
            // bitQueried is set when the winner came from the unit arrays, which go through
            // applyMove. Cell entries go through selectPiece.
            if (bitQueried) {
                applyMove(activeIndex, bestPiece);
            } else {
                selectPiece(bestPiece);
            }
            return true;
        }
        return false;
    }

    /**
     * This returns false for a usable piece. A usable piece is alive, on the given side, is the
     * active one when highPriority is set, and has a kind outside 7 to 10.
     */
    private static boolean isFreePiece(final byte candSide, final boolean highPriority, int i) {
        if ((slotState[i] >= 0) &&
            (unitSide[i] == candSide) &&
            ((!highPriority) || (i == activeIndex)) &&
            ((itemKinds[i] < 7) || (itemKinds[i] > 10))
        ) {
            return false;
        }
        return true;
    }

    /**
     * As with isFreePiece, false means the piece may be picked. Every condition must hold for
     * that.
     */
    public static final boolean isMovablePiece(final byte candSide, final int i) {
        if ((slotState[i] >= 0) &&
            (!hasUnitFlag(i, 1024)) &&
            (unitSide[i] == candSide) &&
            ((!flagQueried) || (i == activeIndex)) &&
            ((mode != 2) || (!isUnplaced(i))) &&
            ((mode != 2) || (!isFlagSet2(candSide)) || (i >= firstUnitIndex)) &&
            ((mode != 1) || (i == activeIndex) || (activeIndex >= firstUnitIndex))) {
            return false;
        }
        return true;
    }

    private static void considerCandidate(boolean isBestActive, long pos1px, int dx, int dy, long dirA, long dirB, int candIdx, int value, int candVal) {
        long pos2px = (((long)(value) << 32L) | (candVal) & 0xffffffffL);
        // A candidate counts only when it passes the isLeftOf test for the first cone edge and
        // fails it for the second.
        boolean lexLess = (isLeftOf(dirA, pos1px, pos2px, 1)) &&
                                !isLeftOf(dirB, pos1px, pos2px, 1);
        if (!lexLess) {
            return;
        }
        final int adjustedY = getAdjustedY();
        final long magnitude = squaredDistance(value, boardX, candVal, adjustedY);
        // The second weight scales the horizontal offset, the first the vertical one.
        final int x = dy * (value - boardX);
        int absXDelta = ((x < 0) ? (x * -1) : x);
        final int y = dx * (candVal - adjustedY);
        int absYDelta = ((y < 0) ? (y * -1) : y);
        // The sum is computed in long because bestCost comes first, so the Integer.MAX_VALUE
        // starting values cannot overflow. The strict less-than means a tie keeps the earlier
        // candidate.
        if ((magnitude + absXDelta + absYDelta) < (bestCost + bestDistX + bestDistY)) {
            bitQueried = isBestActive;
            bestPiece = candIdx;
            bestCost = magnitude;
            bestDistX = absXDelta;
            bestDistY = absYDelta;
        }
    }

    public static final void selectPiece(int i) {
        byte candSide = currentSide;
        int tx = cellX[candSide][i];
        int ty = cellY[candSide][i];
        projectHalf(tx, ty);
        setSelection(drawX, drawY);
        byte previousFlag = lockFlag;
        // setCursorState stores i in lockFlag as well. The value before the change is compared to
        // decide whether the tile flag needs updating.
        lockFlag = (byte)i;
        setCursorState(activeIndex, i, -1, cellData[candSide][i], cellColors[candSide][i], cellStates[candSide][i]);
        if (lockFlag != previousFlag) {
            updateCurrentTileFlag();
        }
    }

    public static final void applyMove(int fromIdx, int unit) {
        setSelection(unitX[unit], unitY[unit]);
        byte colByte = -1;
        byte rowByte = -1;
        byte kindByte = itemKinds[unit];
        // Kinds 7 to 16 take their tile from the entry table. If no entry refers to the unit, the
        // cursor tile stays at -1.
        if ((kindByte < 7) || (kindByte > 16)) {
            colByte = unitCol[unit];
            rowByte = unitRow[unit];
        } else {
            for (int i = cellCount2; --i >= 0; ) {
                if (entryLife[i] == unit) {
                    colByte = entryArg1[i];
                    rowByte = entryArg2[i];
                    break;
                }
            }
        }
        // A menuState of 7 marks a unit selection. Passing -1 as index sets lockFlag to -1.
        setCursorState(fromIdx, -1, unit, 7, colByte, rowByte);
    }

    public static final void updateAnchor() {
        if (currentSide == activeSide) {
            // On the active side the anchor moves 40% of the way toward the view target each call,
            // otherwise 20%. For example, anchorX 100 and adjustY 200 give 140 here and 120 below.
            setAnchor((anchorX * 60 + adjustY * 40) / 100, (adjustX * 60 + adjustZ * 40) / 100);
            return;
        }
        setAnchor((anchorX * 80 + adjustY * 20) / 100, (adjustX * 80 + adjustZ * 20) / 100);
    }

    public static final void setAnchor(int x, int y) {
        anchorX = x;
        adjustX = y;
        projectScaled(anchorX, adjustX);
        targetViewX = drawX;
        frameCounter = drawY;
    }

    public static final void resetMode() {
        mode = 0;
        onSelectionCleared();
    }

    public static final void tick() {
        int keyFlags;
        // Key moves are taken at most once every 3 ticks, and not while cheatTarget is
        // non-negative.
        if ((cheatTarget < 0) && (currentTick - lastIndex > 2) && ((keyFlags = getKeyFlags(false)) != 0)) {
            tryMove(keyFlags);
            lastIndex = currentTick;
            resetState3();
        }
        // Fire is only handled while actionCount is -1.
        if (actionCount == -1) {
            if (!isFirePressed()) {
                return;
            }
            handleMode();
            resetKeys();
            resetState3();
        }
    }

    private static final void handleMode() {
        if (mode == 0) {
            if (menuState == 7) {
                // Selecting a unit from the other side makes it the active one. updateState2 then
                // picks mode 2 for indices at or above firstUnitIndex and mode 1 below.
                if (currentSide != activeSide) {
                    activeIndex = activeUnit;
                    if (activeIndex >= 0) {
                        updateState2();
                    }
                }
            }
        } else if (mode == 2) {
            handleTarget();
        } else if (mode == 1) {
            handleSelection();
        }
    }

    private static void handleSelection() {
        byte b = menuState;
        if (b == 7) {
            if (activeIndex == activeUnit) {
                clearSelection2();
            }
        } else if (b == 0) {
            resetOrders();
            int x = cellX[currentSide][0];
            int y = cellY[currentSide][0];
            projectHalf(x, y);
            pointCursorAt(drawX, drawY, true, true);
        } else {
            int i = activeIndex;
            if (isLocked(i)) {
                return;
            }
            byte b2 = toMoveFlags(menuState);
            boolean moved = moveUnitAndMark(i, cursorCol, cursorRow, b2);
            byte b3 = 0;
            if (moved) {
                clearSelection2();
                enemyKind[i] = lockFlag;
                b3 = lockFlag;
                moved = true;
            } else if (b == 2 || b == 3 || b == 4) {
                clearSelection2();
                flagTable[i] = lockFlag;
                b3 = lockFlag;
                retreatUnit(i);
                moved = true;
            }
            if (moved) {
                // Units of kind 3 keep flag 512.
                if (unitKind[i] != 3)
                    setUnitFlag(i, 512, false, false);
                canRedo = true;
                // lockFlag is -1 after a unit selection, and the guard keeps that negative value
                // out of the cellX/cellY index.
                if (b3 >= 0) {
                    int cx = cellX[currentSide][b3];
                    int cy = cellY[currentSide][b3];
                    projectHalf(cx, cy);
                    pointCursorAt(drawX, drawY, isCodeKind(b), true);
                }
            }
        }
    }

    private static void handleTarget() {
        int i = activeIndex;
        if (activeUnit >= 0) {
            if (activeUnit == i) {
                clearSelection2();
                return;
            }
            if (isMovablePiece(unitSide[i], i))
                return;
            pushUnit(i, activeUnit);
            clearSelection2();
            int cx = enemyX[activeUnit];
            // Target units are pointed at 48 units above their stored y.
            int cy = enemyY[activeUnit] - 48;
            projectHalf(cx, cy);
            pointCursorAt(drawX, drawY, false, true);
        } else if (lockFlag == 9) {
            clearSelection2();
            int cx = cellX[currentSide][9];
            int cy = cellY[currentSide][9];
            projectHalf(cx, cy);
            pointCursorAt(drawX, drawY, true, true);
            setPendingKey(71);
        }
    }

    public static final void clearSelection2() {
        onSelectionCleared();
        mode = 0;
        activeIndex = -1;
    }

    public static final void updateState2() {
        if (activeIndex >= firstUnitIndex) {
            mode = 2;
        } else {
            mode = 1;
        }
        onSelectionStarted();
    }

    public static final boolean isLocked(int i) {
        if ((unitKind[i] == 10) || ((actionCount >= 0) && (i == anchorIndex)) || (actionCount >= 2) || ((isFlagSet2(currentSide)) && (i < firstUnitIndex))) {
            return true;
        }
        return false;
    }

    public static final boolean hasFullGauge() 
    {
        // Short-circuiting means flag 4 is only tested and cleared when loadedHeroMana is at least
        // 2.
        if ((loadedHeroMana >= 2) && (testAndClearFlag(4))) {
            return true;
        }
        return false;
    }

    public static final boolean isIdleOrReady() 
    {
        if ((loadedHeroMana == 0) || (loadedHeroMana >= 2)) {
            return true;
        }
        return false;
    }

    public static final int wrapIndex(int value)
    {
        // Java's % keeps the sign, so results range from -8 to 8. For example, 0 gives -2 and 11
        // gives 0.
        return (value - 2) % 9;
    }

    public static boolean checkCondition(int condition) {
        switch (condition) {
            case 0:
                if ((comboA == 0) || (comboB == 0)) {
                    return true;
                }
                break;
            case 1:
                if (actionsDone >= 2) {
                    return true;
                }
                break;
            case 2:
                if ((baseLimit - baseValue) > 999) {
                    return true;
                }
                break;
            case 3:
                if (chainCount > 0) {
                    return true;
                }
                break;
            case 4:
                if (comboB > 0) {
                    return true;
                }
                break;
            case 5:
                if (actionsDone == 0) {
                    return true;
                }
                break;
            case 6:
                if (bonusPoints == 0) {
                    return true;
                }
                break;
            case 7:
                if ((comboB > 0) && (chainCount >= 2)) {
                    return true;
                }
                break;
            case 8:
                if (ammoBonus == 0) {
                    return true;
                }
                break;
        }
        // Any condition number outside 0 to 8 yields false.
        return false;
    }

    public static final boolean isMenuKey(int code) {
        if (code == 109) {
            return true;
        }
        return false;
    }

    /**
     * Place a unit on the board.
     */
    public static final void placePiece(int slot) {
        projectIsoTopLeft(unitCol[slot], unitRow[slot]);
        moveTo(slot, drawX, drawY);
    }

    /**
     * Check if a tile is safe for a unit.
     */
    public static final boolean isSafeSquare(int i, byte col, byte row) {
        byte j;
        if ((j = unitSide[i]) >= 0) {
            // A negative side is never safe. The tile must be empty and must not be the first
            // queued move of another unit on that side. It also needs a cost of 1 under at least
            // one of the two flag settings.
            if ((getCell(j, col, row) < 0) &&
                (!hasAlly(j, col, row, i)) &&
                ((computeTileCost(i, col, row, false) == 1) || (computeTileCost(i, col, row, true) == 1))) {
                return true;
            }
        }
        return false;
    }

    public static final void clearMoves(int unit)
    {
        int i = 16;
        for (;;)
        {
            if (--i < 0)
                break;
            // -128 marks an empty record. matchesFirstMove relies on it.
            animFrames[unit][i] = -128;
            animCells[unit][i] = -128;
        }
        cellPhase[unit] = 0;
    }

    public static final void addMove(int unit, byte arg, byte col)
    {
        // There is no bound check, so cellPhase must stay below the length of the move arrays.
        byte count = cellPhase[unit];
        animFrames[unit][count] = arg;
        animCells[unit][count] = col;
        cellPhase[unit] = (byte)(cellPhase[unit] + 1);
    }

    public static final void insertMove(int unit, byte arg, byte col)
    {
        byte count = cellPhase[unit];
        if (count > 0) {
            // At most 15 records are shifted before the new one goes in front. That makes it the
            // record matchesFirstMove reads.
            int i = min(count, 15);
            shiftBytes(animFrames[unit], 0, i);
            shiftBytes(animCells[unit], 0, i);
        }
        animFrames[unit][0] = arg;
        animCells[unit][0] = col;
        cellPhase[unit] = ((byte)(cellPhase[unit] + 1));
    }

    public static final void clearCells(int side)
    {
        // The grid holds 9 by 9 tiles, 81 in total.
        fillBytes(cellGrid[side], 81, (byte)-1);
    }

    public static final boolean isOffBoard(int col, int row)
    {
        // Valid columns and rows are 0 to 8.
        if ((col >= 0) && (row >= 0) && (col <= 8) && (row <= 8))
            return false;
        return true;
    }

    public static final boolean isOutOfRange(int col, int row)
    {
        if ((col >= 0) && (row >= 0) && (col <= 8) && (row <= 8))
            return false;
        return true;
    }

    public static final void setCell(final int type, final int n, final byte col, final byte row)
    {
        // Row-major with no bounds check, so callers check first. For example, col 3 and row 2
        // land at index 21.
        cellGrid[type][row * 9 + col] = (byte)n;
    }

    public static final void clearCell(byte side, int col, int row)
    {
        cellGrid[side][(row * 9 + col)] = -1;
    }

    public static final byte getCell(byte side, int col, int row)
    {
        // -1 is returned for a negative side or an off-board tile, so callers can treat any
        // negative value as free.
        if ((side >= 0) && (!isOutOfRange(col, row)))
            return cellGrid[side][(row * 9 + col)];
        return -1;
    }

    public static final int findPieceAt(int col, int row)
    {
        // Scans downwards, so the highest matching index wins.
        int i = countAs;
        for (;;)
        {
            if (--i < 0)
                break;
            if ((slotState[i] >= 0) && (unitCol[i] == col) && (unitRow[i] == row))
                return i;
        }
        return -1;
    }

    /**
     * Sets a marker (126 or 127) on the tile, or removes such a marker.
     */
    public static final void markCell(byte side, int col, int row, boolean mark, boolean alternate)
    {
        if (!isOutOfRange(col, row)) {
            if (mark)
            {
                setCell(side, alternate ? 126 : 127, (byte) col, (byte) row);
                return;
            }
            byte cell = getCell(side, col, row);
            // Only the marker values are removed. A unit index stored on the tile stays.
            if ((cell == 127) || (cell == 126))
                clearCell(side, col, row);
        }
    }

    /**
     * Returns true when the tile is taken, off the board or claimed by another unit.
     */
    public static final boolean canPlaceAt(byte side, int col, int row, int exclude, boolean allowMarked)
    {
        byte cell = getCell(side, col, row);
        // This returns false when placing is allowed. allowMarked lets a tile holding 126 through,
        // but not one holding 127.
        if (((allowMarked) ? cell < 0 || cell == 126 : cell < 0) && (!isOffBoard(col, row)) && (!hasAlly(side, col, row, exclude)))
            return false;
        return true;
    }

    public static final void moveWithRefresh(int unit, int x, int y)
    {
        projectScaled(x, y);
        // Here x/y are screen coordinates and the projection gives the world ones. moveTo takes
        // world coordinates.
        storePiece(unit, x, y, drawX, drawY);
    }

    public static final void moveTo(int unit, int worldX, int worldY)
    {
        projectHalf(worldX, worldY);
        storePiece(unit, drawX, drawY, worldX, worldY);
    }

    public static final void placeAndMove(byte unit, int col, int row)
    {
        projectIsoTopLeft(col, row);
        moveTo(unit, drawX, drawY);
    }

    private static void storePiece(int unit, int screenX, int screenY, int worldX, int worldY)
    {
        // The board tile is updated before the stored positions change. The selection follows the
        // unit when it is the active one.
        updateBoardPiece(unit, worldX, worldY);
        unitX[unit] = screenX;
        unitY[unit] = screenY;
        enemyX[unit] = worldX;
        enemyY[unit] = worldY;
        if (activeUnit == unit)
            setSelection(screenX, screenY);
    }

    private static final void updateBoardPiece(int unit, int worldX, int worldY)
    {
        projectFixed(worldX, worldY);
        byte col = (byte)drawX;
        byte row = (byte)drawY;
        // An off-board result leaves the unit's tile and the grid unchanged.
        if ((col < 0) || (row < 0) || (col >= 9) || (row >= 9))
            return;
        int oldX = unitCol[unit];
        int oldY = unitRow[unit];
        unitCol[unit] = col;
        unitRow[unit] = row;
        // Only indices below itemStart occupy grid cells. The old cell is cleared only if it still
        // holds this unit. The new one is written only if it is free.
        if (unit < itemStart)
        {
            byte i;
            i = unitSide[unit];
            if (getCell(i, oldX, oldY) == unit)
                clearCell(i, oldX, oldY);
            if (getCell(i, col, row) < 0)
                setCell(i, unit, col, row);
        }
    }

    public static boolean isUnplaced(int unit)
    {
        // A negative screen coordinate marks a unit that has not been placed.
        if ((unitX[unit] >= 0) && (unitY[unit] >= 0))
            return false;
        return true;
    }

    public static final void popMove(int unit)
    {
        // After decrementing, count points at the last stored record. For example, a phase of 3
        // becomes 2 and reads record 2. Going below zero clears the list and restores the kind
        // from itemLevel.
        cellPhase[unit] = ((byte)(cellPhase[unit] - 1));
        byte count;
        if ((count = cellPhase[unit]) < 0)
        {
            clearMoves(unit);
            setUnitKind(unit, itemLevel[unit], true);
            return;
        }
        int recA = animFrames[unit][count];
        int recB = animCells[unit][count];
        applyRecord(unit, recA, recB);
    }

    private static void applyRecord(int unit, int recA, int recB)
    {
        projectIsoTopLeft(recA, recB);
        projectHalf(drawX, drawY);
        int x1 = unitX[unit];
        int y1 = unitY[unit];
        int x2 = drawX;
        int y2 = drawY;
        int angle = angleOf((long)(x2 - x1) << 32L | (y2 - y1) & 4294967295L);
        // Units below firstUnitIndex whose level exceeds 95 move at half this radius.
        int radius2 = cameraAngle * 60 / 60;
        byte levA;
        if (unit < firstUnitIndex)
            if ((levA = getLevel(unitY2, unit)) > 95)
                radius2 = 50 * radius2 / 100;
        // The two components come from the same sine helper with angles 128 units apart.
        hpValues[unit] = sinTimes(angle + 128, radius2);
        cooldownTimes[unit] = sinTimes(angle, radius2);
        itemSpeed[unit] = x2;
        itemLife[unit] = y2;
    
        setUnitKind(unit, (byte)1, true);
    }

    public static final boolean hasAlly(int side, int col, int row, int exclude)
    {
        int i = enemyCount2;
        for (;;)
        {
            if (--i < 0)
                break;
            // Only live units of the given side other than exclude count, and only when their
            // first queued move is this tile.
            if ((unitSide[i] != side) || (i == exclude) || (slotState[i] < 0) || (!matchesFirstMove(i, col, row)))
                continue;
            return true;
        }
        return false;
    }

    public static final boolean matchesFirstMove(int unit, int col, int row)
    {
        byte first = animFrames[unit][0];
        if ((first > -128) && (first == col) && (animCells[unit][0] == row))
            return true;
        return false;
    }

    public static int targetFps = 60;
    public static int score;
    public static int scoreMaj;
    public static int frameCounter2;
    public static int index;
    public static boolean paused4;
    private static byte[][] boardCells;
    private static byte[][] boardMoves;
    public static int width;
    public static int height;
    public static int cameraX;
    public static int cameraY;
    public static int base_level_timer;
    public static int comboCount;
    private static long[] closedNodes;
    public static int hitCount;
    public static int hitCount2;
    public static int cursorX;
    public static int cellCount;
    public static int cameraY2;
    public static int maxSelections;
    public static final int SLOT_MAX;
    public static final int SLOT_B;
    public static long[] bestTimes;
    public static long[] mixSeedB;
    public static int activeIndex;
    public static int activeUnit;
    public static byte menuState;
    public static byte lockFlag;
    public static int lastUnit;
    public static int selectY;
    public static int boardX;
    public static byte cursorCol;
    public static byte cursorRow;
    public static int anchorX;
    public static int adjustX;
    public static int adjustY;
    public static int adjustZ;
    public static int targetViewX;
    public static int frameCounter;
    public static boolean isDownHeld;
    public static boolean flagQueried;
    public static boolean bitQueried;
    public static int bestPiece;
    public static long bestCost;
    public static int bestDistX;
    public static int bestDistY;
    public static byte mode;
    public static int lastIndex;
    public static boolean dirty3;
    public static int cameraAngle;
    public static int enemyCount2;
    public static int countAs;
    public static int firstUnitIndex;
    public static int itemStart;
    public static int lastSlot;
    public static byte canAct;
    public static byte[][] cellGrid;
    public static int[] slotState;
    public static byte[] itemKinds;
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
    public static byte[] unitKind;
    public static byte[] itemLevel;
    public static int[] itemSpeed;
    public static int[] itemLife;
    public static byte[] cellPhase;
    public static byte[][] animFrames;
    public static byte[][] animCells;
    public static int[] unitY2;
    public static byte[] itemLocked;
    public static byte[] pieceLevels;
    public static byte[] pieceStates;
    public static byte[] flagTable;
    public static int anchorIndex;
    public static byte actionCount;
    public static final int[] cellOffsetX;
    public static int attackCount;
    public static byte[][] cellData;
    public static byte[][] cellColors;
    public static byte[][] cellStates;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int[][] gridScore;
    public static int cellCount2;
    public static byte defaultIndex;
    public static byte activeSide;
    public static byte[] entryLife;
    public static String[] labels3;
    public static byte[] entryArg1;
    public static byte[] entryArg2;
    public static int campaignStep;
    public static byte currentSide;
    public static int blockFlags;
    public static int blockCount;
    public static int hitCount3;
    public static byte[] cellCounts;
    public static int comboA;
    public static int comboB;
    public static int chainCount;
    public static int actionsDone;
    public static int ammoBonus;
    public static int bonusPoints;
    public static int baseValue;
    public static int baseLimit;
    public static byte[] heroTypes;
    public static int bonusB;
    public static int fieldStartY;
    public static int batchIndex;
    public static boolean canRedo;
    public static int currentTick;
    public static int loadedHeroMana;
    public static int bonusCount3;
    public static int cheatTarget;
    public static boolean hasTarget;
    public static int screenWidth2;
    public static int panelHalfHeight;
    public static int drawX;
    public static int drawY;
    public static int boardChanged;
    public static Graphics backGraphics;
    public static int bufferW;
    public static int bufferH;
    public static String statusText2;
    public static boolean flagG;
    public static Image cursorImage2;
}

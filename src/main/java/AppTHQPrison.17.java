import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int frameDelay = 60;
    public static int gameState;
    public static int gameSubState;
    private static boolean started;
    public static int index;
    private static byte[][] tileData;
    private static byte[][][] cardState;
    private static String keyName;
    public static int scrX;
    public static int cursorX;
    private static boolean demoEnabled;
    private static String demoUrl;
    public static int saveError;
    public static byte[] bufferD;
    public static int hitCount2;
    public static int lastSaveSlot;
    public static int enemyCount;
    public static byte lockFlag;
    public static int countXGain;
    public static int unitCount;
    public static int enemyCount2;
    public static int bufferSize;
    public static int anim;
    public static int firstUnitIndex;
    public static int itemStart;
    public static int activeEnd;
    public static int lastUnitIndex;
    public static int cursor2;
    public static int lastSlot;
    public static int[] slotState;
    public static byte[] itemKinds;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] unitCol;
    public static byte[] unitRow;
    public static byte[] enemyKind;
    public static byte[] unitSide;
    public static byte[] unitKind;
    public static int[] unitSpawnTick;
    public static byte[] unitPartner;
    public static int[] unitX2;
    public static byte[] noiseTable;
    public static int alertCount;
    public static int lastActionTime;
    public static int anchorIndex;
    public static boolean hasPending;
    public static int bonusAmount;
    public static int bonusCount2;
    public static byte actionCount;
    public static final byte[] fontBytes;
    public static int bufferEnd;
    public static final int[] cellOffsetX;
    public static int manaStamp;
    public static int previousManaStamp;
    public static final short[] lineWidths;
    public static final byte[] neighborTiles;
    public static int bufferLimit;
    public static byte[] rgbA;
    public static byte[] colData;
    public static int[] cellMoves;
    public static int finalRateA;
    public static int fadeLevel;
    public static int cursorPos;
    public static int playerGold;
    public static int playerWood;
    public static int actionCost;
    public static byte[][] cellData;
    public static byte[][] cellColors;
    public static byte[][] cellStates;
    public static byte[][] tileValues;
    public static int cellCount2;
    public static byte[] boardRowFlags;
    public static byte[] entryLife;
    public static byte boardSide;
    public static byte currentSide;
    public static int[] heldBuffs;
    public static int[] colOffsets;
    public static int heightPx;
    public static int heroCostA;
    public static int accumulatedCost;
    public static int HAND_R;
    public static boolean canSave;
    public static boolean canRedo;
    public static int currentTick;
    public static int loadedHeroMana;
    public static int currentLevel;
    public static int cellX2;
    public static int cellY2;
    private static int[] effectStart;
    public static int[] dropRates;
    public static int[] effectDurations;
    public static int[] dropTable;
    public static int[] rateRowD;
    public static int[] markC;
    public static int drawX;
    public static int drawY;
    public static String gmgItemName;
    public static String gmgItemUrl;
    public static Image cursorImage;
    public static String catalogueName;
    public static boolean allowExit;

    public static final boolean isPositionClear(int board, boolean allowEmpty, int col, int row)
    {
        // Without allowEmpty, cell (0,0) is never clear.
        if(!allowEmpty)
        {
            if(col == 0 && row == 0)
                return false;
        }
        int slot = 10;
        int cellType;
        int cellCol;
        int dist;
        do
        {
            if(--slot < 0)
                break;
            if((cellType = cellData[board][slot]) == -1)
                continue;
            cellCol = cellColors[board][slot];
            int cellRow = cellStates[board][slot];
            // Types 1 to 4 block only their own cell. Type 0 blocks its 3x3 neighbourhood. Empty
            // slots (-1) and all other types block nothing.
            if(cellType == 1 || cellType == 4 || cellType == 2 || cellType == 3)
            {
                if(col == cellCol && row == cellRow)
                    return false;
                continue;
            }
            if(cellType == 0 && ((dist = col - cellCol) < 0 ? -dist : dist) < 2)
            {
                if(((dist = row - cellRow) < 0 ? -dist : dist) < 2)
                    return false;
            }
        } while(true);
        boolean flag = true;
        return flag;
    }

    public static final void fortifyUnit(int i)
    {
        byte side = unitSide[i];
        byte homeCol = cellColors[side][0];
        byte homeRow = cellStates[side][0];
        // The unit is sent home only if no ally holds the home cell and getCell reports it empty.
        if(!hasAlly(side, homeCol, homeRow, i) && getCell(side, homeCol, homeRow) < 0)
        {
            clearMoves(i);
            addMove(i, homeCol, homeRow);
            setUnitOrder(i, (byte) 34);
            popMove(i);
        }
    }

    public static final void holdPosition(int i)
    {
        // Flag 4 is set once, so only the first hold spawns a pending unit.
        if(!hasUnitFlag(i, 4))
        {
            setUnitFlag(i, 4, true, false);
            processPendingUnit();
        }
        moveUnitTo(i, false, 38);
    }

    public static final void stopUnit(int i)
    {
        ensureAdjacentOwner((byte)i);
    }

    public static final void checkIdleUnit(int i)
    {
        if(currentTick - unitSpawnTick[i] > 700)
            tryMoveOrAttack(i);
    }

    public static final void attackUnit(int i)
    {
        tryMoveOrAttack(i);
    }

    public static final void resetUnit(int i)
    {
        setUnitActive(i, true, true);
    }

    public static final void handleUnitAction(int slot) {
        if (hasUnitFlag(slot, 2048)) {
            byte target;
            if ((target = unitPartner[slot]) >= 0) {
                int targetX = enemyX[target];
                int targetY = enemyY[target];
                int slotX = enemyX[slot];
                int slotY = enemyY[slot];
                // The target point lies 90% of the way toward this unit's own position and 10%
                // toward the partner's. For example, own x 100 and partner x 200 give
                // (2000+9000)/100 = 110.
                int centerX = (targetX * 10 + slotX * 90) / 100;
                int centerY = (targetY * 10 + slotY * 90) / 100;
                projectFixed(centerX, centerY);
                int projectedX = drawX;
                int projectedY = drawY;
                // The clear check runs on the projected coordinates, but the move uses the
                // unprojected centre.
                if (!isPositionClear(unitSide[slot], false, projectedX, projectedY))
                    return;
                moveTo(slot, centerX, centerY);
                return;
            }
            tryMoveOrAttack(slot);
            return;
        }
        byte partner = unitPartner[slot];
        if (kindToGroup(itemKinds[entryLife[unitSide[slot]]]) == 0) {
            setUnitKind(partner, (byte) 24, true);
        } else {
            clearLink(partner);
            addValue(unitX2, partner, -10000);
            setUnitKind(partner, (byte) 5, true);
            setUnitKind(slot, (byte) 39, true);
        }
        setUnitFlag(slot, 2048, true, false);
        setUnitFlag(partner, 2048, true, false);
    }

    public static final void updateUnitFlag(int i)
    {
        if(randomMod(128) < 16)
            refreshUnitStatus(i, !hasUnitFlag(i, 256), false);
    }

    public static final void tryRandomMove(int i)
    {
        seedRandom((int)System.currentTimeMillis());
        int offset = nextNoise() % 10;
        int range = lastUnitIndex - firstUnitIndex + 1;
        // The scan starts at a varying offset and wraps around, so the same unit is not always
        // tried first. For example, range 5 with offset 3 tries first+3, first+4, first, first+1
        // and first+2. It stops at the first unit that accepts the move.
        for(int step = 0; step < range; step++)
        {
            int candidate;
            if((candidate = firstUnitIndex + (step + offset) % range) == i)
                continue;
            if(slotState[candidate] < 0 || !hasUnitFlag(candidate, 1024))
                continue;
            if(moveUnitTo(candidate, false, (byte)-1))
                break;
        }

    }

    private static boolean hasOtherUnit(int i, byte kind, boolean z, boolean z1, boolean z2) {
        boolean noneOther = true;
        // The method returns true, and records an action, only when no live unit on side i passes
        // the filters with a kind other than `kind`.
        for (int unitIndex = enemyCount2 - 1; unitIndex >= 0; unitIndex--) {
            if (slotState[unitIndex] >= 0 && unitSide[unitIndex] == i && (!z || unitIndex < unitCount) && (!z1 || unitIndex >= firstUnitIndex) && (!z2 || hasUnitFlag(unitIndex, 1024)) &&
                    unitKind[unitIndex] != kind) {
                noneOther = false;
                break;
            }
        }
        if (noneOther) {
            markActionTaken();
            return true;
        }
        return false;
    }

    private static final boolean cooldownElapsed(int ticks) {
        // The action is recorded only on success, so later calls inside the same window keep
        // returning false.
        if (currentTick - lastActionTime >= ticks) {
            markActionTaken();
            return true;
        }
        return false;
    }

    private static final void markActionTaken() {
        // actionCount is a byte, so it wraps from 127 to -128.
        actionCount++;
        lastActionTime = currentTick;
    }

    private static final void processPendingUnit() {
        if (bonusAmount > 0) {
            // One pending bonus is used up even when the spawn fails. bonusCount2 counts only the
            // spawns that succeeded.
            bonusAmount--;
            byte side = unitSide[anchorIndex];
            int newUnit;
            if ((newUnit = spawnPlayerUnit(side, cellColors[side][0], cellStates[side][0] + 1)) >= 0) {
                bonusCount2++;
                setUnitFlag(newUnit, 1024, true, false);
                setUnitKind(newUnit, (byte) 33, true);
            }
        }
    }

    public static final boolean canAllUnitsAct() {
        boolean allDone = true;
        int i = unitCount;
        while (--i >= 0) {
            if (slotState[i] >= 0 && unitSide[i] == unitSide[anchorIndex]) {
                // Every unit on the side is processed even after one fails, because each call also
                // clears flag 512 and may nudge the unit.
                allDone = updateUnitState(allDone, i);
            }
        }
        return allDone;
    }

    public static boolean updateUnitState(boolean allDone, int unitIndex) {
        setUnitFlag(unitIndex, 512, false, false);
        byte action = unitKind[unitIndex];
        byte col = unitCol[unitIndex];
        byte row = unitRow[unitIndex];
        // A unit is done only when its kind is 5 and both its column and row lie from 1 to 6.
        if (col <= 0 || col >= 7 || row <= 0 || row >= 7 || action != 5) {
            allDone = false;
            if (isUnplaced(unitIndex)) {
                if (action == 20) {
                    setUnitKind(unitIndex, (byte) 12, true);
                } else if (action == 6) {
                    cancelUnitAction(unitIndex);
                }
            } else if (!hasUnitFlag(unitIndex, 2048) &&
                    moveUnitTo(unitIndex, false, 5)) {
                addValue(unitX2, unitIndex, -500);
                setUnitFlag(unitIndex, 2048, true, false);
            }
        } else {
            unitPartner[unitIndex] = -1;
        }
        return allDone;
    }

    private static final boolean ensureAdjacentOwner(byte owner) {
        byte side = unitSide[owner];
        // A unit that already has a partner counts as anchored. Otherwise it tries the cells
        // right, left, below and above each unpaired kind-5 ally, in that order, and links with
        // the first one that works.
        if (unitPartner[owner] < 0) {
            int other = unitCount;
            while (--other >= 0) {
                if (slotState[other] < 0 || unitSide[other] != side || unitPartner[other] >= 0 || unitKind[other] != 5) {
                    continue;
                }
                byte col = unitCol[other];
                byte row = unitRow[other];
                boolean anchored;
                if (!(anchored = swapUnitsWith(owner, (byte) other, col + 1, (int) row)) &&
                        !(anchored = swapUnitsWith(owner, (byte) other, col - 1, (int) row)) &&
                        !(anchored = swapUnitsWith(owner, (byte) other, col, row + 1))) {
                    anchored = swapUnitsWith(owner, (byte) other, col, row - 1);
                }
                if (anchored) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static final boolean swapUnitsWith(byte unitA, byte unitB, int col, int row) {
        // Column and row 0 are never accepted. clearLink runs before the new two-way link is
        // written.
        if (col > 0 && row > 0 && isSafeSquare((int) unitA, (byte) col, (byte) row)) {
            clearLink(unitA);
            unitPartner[unitB] = unitA;
            unitPartner[unitA] = unitB;
            setUnitKind((int) unitB, (byte) 23, true);
            setUnitOrder((int) unitA, (byte) 35);
            popMove(unitA);
            return true;
        }
        return false;
    }

    private static final void attackAllOfType(int i) {
        int unitIndex = firstUnitIndex;

        do {
            if (unitIndex > lastUnitIndex) {
                return;
            }

            if (slotState[unitIndex] >= 0 && unitSide[unitIndex] == unitSide[i] && hasUnitFlag(unitIndex, 1024)) {
                tryMoveOrAttack(unitIndex);
            }

            unitIndex++;
        } while (true);
    }

    private static final void tryMoveOrAttack(int i) {
        if (unitKind[i] != 37) {
            byte side = unitSide[i];
            byte homeCol = cellColors[side][0];
            byte homeRow = cellStates[side][0];
            // The loop checks bonusCount2+1 rows in the column left of home, going upward. For
            // example, home row 5 with bonusCount2 2 checks rows 4, 3 and 2. This leaves room for
            // each bonus spawn.
            for (int k = 0; k <= bonusCount2; k++) {
                if (isSafeSquare(i, (byte) (homeCol - 1), (byte) (homeRow - k - 1))) {
                    setUnitOrder(i, (byte) 37);
                    popMove(i);
                    return;
                }
            }

            moveUnitTo(i, false, 36);
        }
    }

    public static final boolean isKeyRight(int i)
    {
        if(i == 102)
            return true;
        else
            return false;
    }

    public static final boolean isKeyLeft(int i)
    {
        if(i == 4)
            return true;
        else
            return false;
    }

    public static final int countScore(int board, int category)
    {
        int total = 0;
        int col = 10;
        do
        {
            if(--col < 0)
                break;
            byte cellType;
            if((cellType = cellData[board][col]) < 1 || cellType > 4)
                continue;
            // Shift binds looser than minus, so this reads (cellType-1)<<1. Type 3, for example,
            // uses fontBytes[4] and fontBytes[5]. Types outside 1 to 4 are skipped above, which
            // keeps the index inside the four pairs.
            byte keepReaction = fontBytes[cellType - 1 << 1];
            byte loseReaction = fontBytes[(cellType - 1 << 1) + 1];
            loadTileCounts(board, col);
            int keepCount = max(0, drawX);
            int loseCount = max(0, drawY);
            if(keepReaction == category)
                total += keepCount;
            if(loseReaction == category)
                total += loseCount;
        } while(true);
        return total;
    }

    public static final void setShortEntry(byte index, int value)
    {
        // The cast keeps only the low 16 bits of value.
        lineWidths[index] = (short) value;
    }

    public static final short getShortEntry(int index)
    {
        return lineWidths[index];
    }

    public static final void storeRecordShort(byte baseCol, byte baseRow, int offset, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, offset, -1, -1, -1, -1, highWaterMark);
    }

    public static final void storeRecordMedium(byte baseCol, byte baseRow, int byteA, int byteB, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, byteA, byteB, -1, -1, -1, highWaterMark);
    }

    public static final void storeRecordWide(byte baseCol, byte baseRow, int byteA, int byteB, int byteC, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, byteA, byteB, byteC, -1, -1, highWaterMark);
    }

    public static final void storeRecordExtra(byte baseCol, byte baseRow, int byteA, int byteB, int byteC, int byteD, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, byteA, byteB, byteC, byteD, -1, highWaterMark);
    }

    public static final void storeRecord(byte baseCol, byte baseRow, int byteA, int byteB,
                                         int byteC, int byteD, int byteE, int highWaterMark)
    {
        // byteA goes to the highest of the five bytes and byteE to the lowest. The shorter
        // variants fill the unused bytes with -1, which containsValue never matches because it
        // only compares non-negative bytes.
        int offset = calcRecordOffset(baseCol, baseRow);
        neighborTiles[offset + 4] = (byte) byteA;
        neighborTiles[offset + 3] = (byte) byteB;
        neighborTiles[offset + 2] = (byte) byteC;
        neighborTiles[offset + 1] = (byte) byteD;
        neighborTiles[offset] = (byte) byteE;
        bufferD[recordIndex(baseRow, baseCol)] = (byte) highWaterMark;
        // hitCount2 only grows here, as a running maximum of the stored marks.
        if(highWaterMark > hitCount2)
            hitCount2 = highWaterMark;
    }

    public static final int calcRecordOffset(byte block, int level)
    {
        // Each record is 5 bytes, each block holds 10 records, and blocks are numbered from 1. For
        // example, block 2 at level 3 starts at 5*1*10 + 5*3 = 65.
        return 5 * (block - 1) * 10 + 5 * level;
    }

    /**
     * This maps a (keep, lose) pair to a key from 0 to 9, which is the range findNextSlot scans
     * and the form fillTileRow passes to decodeCounts. For example, (2,0) gives 2, (0,2) gives 5,
     * (1,1) gives 7 and (2,2) gives 9. (0,0) gives 0 because the lose==0 test runs first. An empty
     * tile gives -128.
     */
    public static final int getTileValue(int side, int slot)
    {
        loadTileCounts(side, slot);
        int keepCount = drawX;
        int loseCount = drawY;
        if(keepCount < 0)
            return -128;
        if(loseCount == 0)
            return keepCount;
        if(keepCount == 0)
            return 3 + loseCount;
        if(loseCount == 1)
            return keepCount + 6;
        else
            return 9;
    }

    public static final boolean canMoveOn(byte side, int slot)
    {
        if(slot >= 1 && slot <= 8)
        {
            byte slotValue = tileValues[side][slot];
            // Only slots 1 to 8 are playable. A special tile needs a positive value, and any other
            // tile needs any value except the -128 empty marker.
            if(isSpecialTile(cellData[side][slot]))
            {
                if(slotValue > 0)
                    return true;
                else
                    return false;
            }
            if(slotValue != -128)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static final void clearTileState(int board, int col)
    {
        // The bonus is measured before the tile is cleared. Only a drop is added to
        // accumulatedCost, so a clear that raises the bonus adds nothing.
        int beforeCost = computeTotalBonus();
        tileValues[board][col] = -128;
        // recomputeTotals always reads currentSide, so clearing another board leaves the totals
        // unchanged.
        if(board == currentSide)
            recomputeTotals();
        // Event 18 unlocks on level 0 once no slot from 1 to 8 on the board holds a value. A
        // special tile counts only while its value is positive.
        if(currentLevel == 0 && !isEventSet(18))
        {
            boolean anyFilled = false;
            for(int c = 1; c <= 8; c++)
            {
                if(cellData[board][c] < 0)
                    continue;
                byte slotVal = tileValues[board][c];
                if(isSpecialTile(cellData[board][c]))
                {
                    if(slotVal > 0)
                    {
                        anyFilled = true;
                        break;
                    }
                    continue;
                }
                if(slotVal >= 0)
                {
                    anyFilled = true;
                    break;
                }
            }

            unlockIfReady(anyFilled == false, 18, true);
        }
        int afterCost = computeTotalBonus();
        accumulatedCost += max(0, beforeCost - afterCost);
    }

    public static final void findNextSlot(int board, int col, int from, int previous)
    {
        cellX2 = col;
        cellY2 = -1;
        for(int slot = previous; slot < 10; slot++)
        {
            if(!isValidMove(board, col, from, previous, slot))
                continue;
            cellY2 = slot;
            return;
        }

        // When no key fits in this column, the search may move one column right. The new key
        // depends on the current total marks: 0 gives 0, 1 gives 1, and 2 or more gives 2.
        if(col < 4)
        {
            boolean edgeB = isEdgeCaseB(board, col);
            if(isEdgeCaseA(board, col) || edgeB)
            {
                cellX2 = col + 1;
                decodeCounts(from);
                int sum;
                cellY2 = (sum = drawX + drawY) == 0 ? 0 : sum != 1 ? 2 : 1;
            }
        }
    }

    public static final void findPrevSlot(int board, int col, int from, int previous)
    {
        cellX2 = col;
        cellY2 = -1;
        for(int slot = previous; slot >= 0; slot--)
        {
            if(isValidMove(board, col, from, previous, slot))
            {
                cellY2 = slot;
                return;
            }
        }
        // The fallback goes back one column. It starts at key 7 under edge case A and at key 4
        // under edge case B. cellY2 stays -1 when nothing fits.
        if(col > 2)
        {
            boolean edgeB = isEdgeCaseB(board, col);
            boolean edgeA;
            if((edgeA = isEdgeCaseA(board, col)) || edgeB)
            {
                cellX2 = col - 1;
                cellY2 = 7;
                if(edgeA)
                {
                    cellY2 = 7;
                    return;
                }
                if(edgeB)
                    cellY2 = 4;
            }
        }
    }

    public static final boolean isValidMove(int side, int col, int keepMax, int loseMax, int candidate)
    {
        boolean edgeB = isEdgeCaseB(side, col);
        boolean edgeA = isEdgeCaseA(side, col);
        decodeCounts(candidate);
        int keepCount = drawX;
        int loseCount = drawY;
        // The candidate must differ from the current key. This lets the scans in findNextSlot and
        // findPrevSlot start at `previous` without returning it again. Edge case A caps the total
        // marks below 3, and edge case B caps them at 1.
        if(candidate != loseMax && isNotCostlier(keepMax, candidate) && (!edgeA || keepCount + loseCount < 3) && (!edgeB || keepCount + loseCount <= 1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean isEdgeCaseA(int side, int col)
    {
        // A and B are mutually exclusive. Both apply only to side 0 away from column 1, and B
        // takes over once currentLevel exceeds 1.
        if(!isEdgeCaseB(side, col) && side == 0 && col != 1)
            return true;
        else
            return false;
    }

    private static boolean isEdgeCaseB(int side, int col)
    {
        if(currentLevel > 1 && side == 0 && col != 1)
            return true;
        else
            return false;
    }

    public static final boolean isNotCostlier(int keepKey, int loseKey)
    {
        // Save the first decoded pair before the second decodeCounts call overwrites drawX and
        // drawY.
        decodeCounts(keepKey);
        int keepCount = drawX;
        int loseCount = drawY;
        decodeCounts(loseKey);
        if(keepCount + loseCount <= drawX + drawY)
            return true;
        else
            return false;
    }

    public static final void placeTile(int slot, int col, int counts)
    {
        decodeCounts(counts);
        // A tile value keeps the keep count in bits 4 to 7 and the lose count in bits 0 to 3. For
        // example, keep 2 and lose 1 store 0x21, which is 33. The keep count must stay below 8: a
        // larger count makes the byte negative, and loadTileCounts then reads the tile as empty.
        tileValues[slot][col] = (byte)(drawX << 4 | drawY);
        setNeedsRedraw(true);
        recomputeTotals();
        // The previous stamp must be saved before manaStamp is overwritten.
        previousManaStamp = manaStamp;
        manaStamp = loadedHeroMana;
        int category;
        // The unlocks depend on the board's category. Each needs a category score of 12, except
        // event 8, which needs at least 9.
        unlockIfReady((category = kindToGroup(boardRowFlags[slot])) == 0 && countScore(slot, 1) == 12, 5, true);
        unlockIfReady(category == 0 && countScore(slot, 0) == 12, 6, true);
        unlockIfReady(category == 1 && countScore(slot, 3) == 12, 7, true);
        unlockIfReady(category == 2 && countScore(slot, 4) >= 9, 8, true);
        unlockIfReady(category == 3 && countScore(slot, 2) == 12, 9, true);
        byte cellType;
        // When the locked cell on the current board holds type 2, 3 or 4, every live unit tied to
        // that cell is moved, scanning down from activeEnd-1 to anim.
        if(currentSide >= 0 && slot == currentSide && lockFlag >= 0 && ((cellType = cellData[currentSide][lockFlag]) == 2 || cellType == 3 || cellType == 4))
        {
            int i = activeEnd;
            do
            {
                if(--i < anim)
                    break;
                if(slotState[i] >= 0 && enemyKind[i] == lockFlag)
                    moveUnitTo(i, false, 5);
            } while(true);
        }
    }

    public static final boolean checkRecordTile(int target, int side, int slot)
    {
        return containsValue(calcRecordOffset(cellData[target][side], getTileValue(target, side)), slot);
    }

    // A tile value packs the keep count in its high nibble and the lose count in its low nibble.
    public static final void loadTileCounts(int board, int col)
    {
        if(isSpecialTile(cellData[board][col]))
        {
            drawX = -128;
            drawY = -128;
            return;
        }
        byte raw;
        if((raw = tileValues[board][col]) < 0)
        {
            drawX = -128;
            drawY = -128;
        } else
        {
            drawX = (raw & 0xf0) >> 4;
            drawY = raw & 0xf;
        }
    }

    public static final void recomputeTotals()
    {
        byte side = currentSide;
        playerWood = 0;
        actionCost = 0;
        for(int slot = 1; slot <= 4; slot++)
        {
            loadTileCounts(side, slot);
            int keepCount = max(0, drawX);
            int loseCount = max(0, drawY);
            playerWood += keepCount;
            actionCost += loseCount;
        }

        updateSummary();
    }

    public static final boolean hasAnyTile()
    {
        boolean found = false;
        int nSides = cellCount2;
        do
        {
            if(--nSides < 0 || found)
                break;
            // Rows with a negative flag are skipped, and the search stops at the first tile with
            // any mark.
            if(boardRowFlags[nSides] >= 0)
            {
                int col = 10;
                do
                {
                    if(--col < 0 || found)
                        break;
                    if(cellData[nSides][col] >= 0)
                    {
                        loadTileCounts(nSides, col);
                        if(drawX > 0 || drawY > 0)
                            found = true;
                    }
                } while(true);
            }
        } while(true);
        return found;
    }

    public static final void updateSummary()
    {
        int r2 = 2236979;
        int[] tableKeep = dropRates;
        int[] tableLose = effectDurations;
        int cat;
        // Categories 1 to 3 read the same table for keep and lose.
        if((cat = kindToGroup(boardRowFlags[currentSide])) == 1)
        {
            tableKeep = rateRowD;
            tableLose = rateRowD;
        } else
        if(cat == 2)
        {
            tableKeep = dropTable;
            tableLose = dropTable;
        } else
        if(cat == 3)
        {
            tableKeep = markC;
            tableLose = markC;
        }
        int rateKeep = lookupRate(playerWood, tableKeep, true);
        int rateLose = lookupRate(actionCost, tableLose, true);
        int rateKeepHalf = lookupRate(playerWood, tableKeep, false);
        int rateLoseHalf = lookupRate(actionCost, tableLose, false);
        // With no lose marks, only the keep rates are used. With no keep marks, only the lose
        // rates are used. Otherwise both are mixed.
        if(playerWood + actionCost == 0 || actionCost == 0)
        {
            cursorPos = rateKeep;
            playerGold = rateKeepHalf;
        } else
        {
            int interpKeep;
            int interpLose;
            if(playerWood == 0)
            {
                cursorPos = rateLose;
                playerGold = rateLoseHalf;
            } else
            {
                interpKeep = blendColors(rateLose, rateKeep);
                interpLose = blendColors(rateLoseHalf, rateKeepHalf);
                rateKeep = blendColors(rateKeep, rateLose);
                rateLoseHalf = blendColors(rateKeepHalf, rateLoseHalf);
                cursorPos = interpolateColor(interpKeep, rateKeep, 128);
                playerGold = interpolateColor(interpLose, rateLoseHalf, 128);
            }
        }
        finalRateA = interpolateColor(cursorPos, r2, 34);
        fadeLevel = interpolateColor(playerGold, r2, 34);
    }

    private static int lookupRate(int index, int[] table, boolean leftSide)
    {
        // Entries 0 to 6 of the table serve the left side and entries 7 onward serve the right
        // side. An even index reads one entry directly. An odd index blends that entry with the
        // next one, so the table needs an entry past topIndex. For example, index 5 on the right
        // side blends entries 9 and 10.
        int topIndex = (index >> 1) + (leftSide ? 0 : 7);
        if((index & 1) == 0)
            return table[topIndex];
        else
            return interpolateColor(table[topIndex], table[topIndex + 1], 128);
    }

    public static final boolean containsValue(int offset, int value)
    {
        // A negative offset means there is no record. This happens when checkRecordTile passes the
        // -128 key of an empty tile with a small block. Bytes at or past bufferEnd are skipped.
        if(offset < 0)
            return false;
        boolean found = false;
        int i = 5;
        do
        {
            if(--i < 0 || found)
                break;
            if(offset + i >= bufferEnd)
                continue;
            byte neighbor;
            if((neighbor = neighborTiles[offset + i]) >= 0 && neighbor == value)
                found = true;
        } while(true);
        return found;
    }

    public static final void updateCurrentTileFlag()
    {
        byte row = currentSide;
        byte col = lockFlag;
        byte raw;
        // fillTileRow indexes pairs by type, so only types 1 to 4 are passed on.
        if((raw = cellData[row][col]) < 1 || raw > 4)
        {
            return;
        } else
        {
            int value = getTileValue(row, col);
            fillTileRow(cellData[row][col], value);
            return;
        }
    }

    public static final void fillTileRow(int row, int value)
    {
        // rgbA keeps the three entries from before this refill. The copy must run before
        // setBufferValue overwrites colData.
        System.arraycopy(colData, 0, rgbA, 0, 3);
        // The row is filled with keepCount copies of the first byte, then loseCount copies of the
        // second, then -1 up to three entries. For example, keep 1 and lose 1 give [first, second,
        // -1].
        int i = (row - 1) * 2;
        byte badSlot = fontBytes[i];
        byte okSlot = fontBytes[i + 1];
        decodeCounts(value);
        int keepCount = drawX;
        int loseCount = drawY;
        int bufferIndex = 0;
        int j = keepCount;
        do
        {
            if(--j < 0)
                break;
            setBufferValue(bufferIndex++, badSlot);
        } while(true);
        j = loseCount;
        do
        {
            if(--j < 0)
                break;
            setBufferValue(bufferIndex++, okSlot);
        } while(true);
        j = 3 - keepCount - loseCount;
        do
        {
            if(--j < 0)
                break;
            setBufferValue(bufferIndex++, -1);
        } while(true);
    }

    /**
     * The result is returned through cellX2 and cellY2. In slots 11 to 26, cellY2 counts from
     * startSkip.
     */
    public static final void computeFrameIndex(int slot, int startSkip, boolean isRedWarTheme)
    {
        cellX2 = 0;
        cellY2 = slot - startSkip;
        if(slot <= 3)
        {
            cellX2 = 136;
            cellY2 = slot;
            if(isRedWarTheme)
                cellY2 += 4;
            return;
        }
        if(slot == 4)
        {
            cellX2 = 137;
            return;
        }
        if(slot == 5)
        {
            cellX2 = 137;
            cellY2 = 1;
            return;
        }
        if(slot == 6)
        {
            cellX2 = 46;
            return;
        }
        if(slot == 7)
        {
            cellX2 = 47;
            return;
        }
        if(slot == 8)
        {
            cellX2 = 48;
            return;
        }
        if(slot == 9)
        {
            cellX2 = 134;
            return;
        }
        if(slot == 10)
        {
            cellX2 = 135;
            cellY2 = isRedWarTheme ? 1 : 0;
            return;
        }
        if(slot < 20)
        {
            cellX2 = 131;
            cellY2 = slot - startSkip;
            return;
        }
        if(slot < 27)
        {
            cellX2 = 132;
            cellY2 = slot - startSkip;
            if(isRedWarTheme)
                cellY2 += 7;
        } else
        {
            cellX2 = 133;
        }
    }

    /**
     * The starts returned here (0, 11, 20 and 27) match the bands computeFrameIndex uses for slots
     * 11 to 19, 20 to 26 and 27 onward.
     */
    public static final int getTierBase(int slot)
    {
        if(slot < 11)
            return 0;
        if(slot < 20)
            return 11;
        return slot >= 27 ? 27 : 20;
    }

    private static void setBufferValue(int index, int value)
    {
        // An entry that keeps its value keeps its old cursorX stamp. Only real changes are
        // re-stamped.
        if(colData[index] != value)
        {
            colData[index] = (byte)value;
            cellMoves[index] = cursorX;
        }
    }
}

import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static int gameState;
    private static boolean initialized;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    public static int pageIndex;
    public static int menuSelection;
    public static int flashPhase;
    public static volatile int frameCounter5;
    private static boolean running;
    private static boolean paused;
    public static int viewX;
    public static int viewY;
    public static int scrollX;
    public static int killCount;
    public static int scrollY;
    public static int activeIndex;
    public static int activeUnit;
    public static int selectionX;
    public static int selectionY;
    public static int unitTimer;
    public static int unitCount;
    public static int objectCount;
    public static int pendingAction;
    public static int enemyCount2;
    public static int countAs;
    public static int anim;
    public static int firstUnitIndex;
    public static int itemStart;
    public static int activeEnd;
    public static int lastUnitIndex;
    public static int cursor;
    public static int lastSlot;
    public static byte itemStride;
    public static byte cellStride;
    public static byte[][] cellGrid;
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
    public static byte[] itemLevel;
    public static int[] enemyBirth;
    public static int[] frameIndexes;
    public static int[] frameDelays;
    public static int[] itemSpeed;
    public static int[] itemLife;
    public static byte[] cellPhase;
    public static byte[][] animFrames;
    public static byte[][] animCells;
    public static int[] actionCode;
    public static int[] actionTime;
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
    public static int activeCount;
    public static int difficulty;
    public static int anchorIndex;
    public static byte pendingScreen;
    public static int bonus;
    public static final short[] lineWidths;
    public static int itemYStart;
    public static int itemMax;
    public static int hintVisible;
    public static int statusTimer;
    public static byte[][] cellData;
    public static byte[][] cellColors;
    public static byte[][] cellStates;
    public static byte[][] tileValues;
    public static byte[][] cellTimes;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int[][] gridScore;
    public static int cellCount2;
    public static byte defaultIndex;
    public static byte activeSide;
    public static byte[] boardRowFlags;
    public static byte[] entryLife;
    public static String[] labels3;
    public static byte[] entryArg1;
    public static byte[] entryArg2;
    public static int campaignStep;
    public static byte boardSide;
    public static byte currentSide;
    public static int blockFlags;
    public static byte[] durability;
    public static int hintBlink;
    public static byte[] cellCounts;
    public static int hintTimer;
    public static int iconBlink;
    public static int iconTimer;
    public static int effectTimer;
    public static byte energy;
    public static int[] heldBuffs;
    public static int[] colOffsets;
    public static int bonusPoints;
    public static int baseLimit;
    public static byte[] histLevel;
    public static byte[] heroTypes;
    public static int[] flagCells;
    public static byte[] cursorRects;
    public static byte[] cursorFlags;
    public static int[] cursorIds;
    public static int currentStep;
    public static int batchIndex;
    public static byte alertFlags;
    public static boolean canSave;
    public static boolean canRedo;
    public static int currentTick;
    public static int loadedHeroMana;
    public static int lastTick2;
    public static int[] bitTable;
    public static int currentScreenId;
    public static int selectedItem;
    public static int totalSteps;
    public static byte[] hintTiles;
    public static int currentLevel;
    public static int fieldStartY;
    public static int cellDx;
    public static int currentPhase;
    public static int cellDy;
    public static boolean isPaused2;
    public static int cellDxB;
    public static int[] layoutOffsets;
    public static int[] layoutSizes;
    public static int colIndex;
    public static Ticker clock;
    public static int enemyCount;
    public static int currentSelectKind;
    public static int spawnBudget;
    public static int gameSpeed;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutSlot2;
    public static int layoutSlot3;
    public static int layoutSlot4;
    public static int layoutSlot5;
    public static int adjustY;
    public static int bestPiece;
    public static int width;
    public static int panelX;
    public static int panelY;
    public static int lastSelected;
    public static String statusText;
    public static String statusText2;
    public static boolean soundOn;
    public static boolean musicOn;
    public static final byte[] keyBytes;
    public static int effectIndex;
    public static int cycleLength;
    public static boolean isReady;
    public static boolean autoSave;
    public static boolean hintsShown;
    public static boolean tutorialDone;
    public static boolean introShown;
    public static byte costA;
    public static byte[] costTable;
    public static byte costB;
    public static byte costC;
    public static byte costD;
    public static int pickedRow;
    public static int pickedCol;

    public static final void refreshStageObjects() {
        // Type 18 is forced, so kind 127 never indexes itemKinds and no bonus or player unit is
        // added.
        addEntry(-128, 127, 18, -128, -128);
        if (currentLevel == 0) {
            int slot = addEntry(0, spawnUnitAt(activeSide, (byte) (7 + AppTHQPrison.currentLevel), 2, 2, 0), -1, 2, 2);
            if (canProceed()) {
                byte kind;
                placeTile(kind = (byte) slot, 1, 1);
                placeTile(kind, 2, 1);
                placeTile(kind, 3, 3);
                placeTile(kind, 4, 6);
                placeTile(kind, 5, 7);
                placeTile(kind, 6, 2);
            }
            return;
        }
        addEntry(-1, spawnUnitAt(activeSide, (byte) (7 + AppTHQPrison.currentLevel), -1, 2, 0), -1, -1, 2);
        // The base entry sits at (variantCountB, 0), which is (3,0) on level 3; spawnStageUnits
        // later skips any pair an entry already holds.
        int slot2 = addEntry(0, spawnUnitAt(activeSide, (byte) tokenForStage(0), variantCountB(), baseOffsetA(), 0), -1, variantCountB(), baseOffsetA());
        // Level 3 with loadedHeroMana 0 also holds (3,3) and (3,6), so spawnStageUnits then spawns
        // only (6,0), (6,3) and (6,6).
        if (AppTHQPrison.currentLevel == 3 && loadedHeroMana == 0) {
            clearTileState(slot2, 1);
            clearTileState(slot2, 2);
            clearTileState(slot2, 3);
            clearTileState(slot2, 4);
            clearTileState(slot2, 5);
            if (AppTHQPrison.currentLevel == 3) {
                spawnGroup(variantCountB(), variantCountA());
                spawnGroup(variantCountB(), fixedCount());
            }
        }
        spawnStageUnits();
    }

    private static void spawnGroup(int variantA, int variantB) {
        int slot = addEntry(0, spawnUnitAt(activeSide, (byte) tokenForStage(0), variantA, variantB, 0), -1, variantA, variantB);
        clearTileState(slot, 1);
        clearTileState(slot, 2);
        clearTileState(slot, 3);
        clearTileState(slot, 4);
        clearTileState(slot, 5);
        clearTileState(slot, 6);
    }

    /**
     * Spawns kind 17 at each (arg1, arg2) pair no entry holds yet. Level 1 covers (3,0), (3,3);
     * level 2 covers (2,0), (2,4), (5,0), (5,4); level 3 covers (3,0), (3,3), (3,6), (6,0), (6,3),
     * (6,6). Level 0 spawns nothing.
     */
    public static final void spawnStageUnits() {
        if (currentLevel == 1) {
            spawnIfAbsent(variantCountB(), baseOffsetA());
            spawnIfAbsent(variantCountB(), variantCountA());
            return;
        }
        if (currentLevel == 2) {
            spawnIfAbsent(variantCountB(), baseOffsetA());
            spawnIfAbsent(variantCountB(), variantCountA());
            spawnIfAbsent(variantCountC(), baseOffsetA());
            spawnIfAbsent(variantCountC(), variantCountA());
            return;
        }
        if (currentLevel == 3) {
            spawnIfAbsent(variantCountB(), baseOffsetA());
            spawnIfAbsent(variantCountB(), variantCountA());
            spawnIfAbsent(variantCountB(), fixedCount());
            spawnIfAbsent(variantCountC(), baseOffsetA());
            spawnIfAbsent(variantCountC(), variantCountA());
            spawnIfAbsent(variantCountC(), fixedCount());
        }
    }

    public static final int findEntry(int arg1, int arg2, int life) {
        int slots = cellCount2;
        while (--slots >= 0) {
            // Integer.MIN_VALUE for arg1 or arg2, and a negative life, match anything. Empty slots
            // have boardRowFlags -1 and are skipped. The highest matching slot wins.
            if (boardRowFlags[slots] >= 0 && (arg1 == Integer.MIN_VALUE || entryArg1[slots] == arg1) && (arg2 == Integer.MIN_VALUE || entryArg2[slots] == arg2)
                    && (life < 0 || entryLife[slots] == life)) {
                return slots;
            }
        }
        return -1;
    }

    private static int spawnIfAbsent(int arg1, int arg2) {
        if (findEntry(arg1, arg2, -1) < 0) {
            return spawnUnitAt(activeSide, (byte) 17, arg1, arg2, 0);
        }
        return -1;
    }

    public static final void resetActiveToken() {
        if (AppTHQPrison.currentLevel != 0) {
            // Levels other than 0 start with activeSide, slot 7 after initArrays; level 0 uses
            // defaultIndex, slot 6.
            AppTHQPrison.currentSide = activeSide;
            boardSide = activeSide;
            return;
        }
        AppTHQPrison.currentSide = defaultIndex;
        boardSide = defaultIndex;
    }

    public static final int addEntry(int pos, int kind, int typeOverride, int argA, int argB) {
        byte slot;
        if ((slot = (byte) findFreeSlot()) >= 0) {
            // kind indexes itemKinds only when typeOverride is negative.
            byte type = typeOverride >= 0 ? (byte) typeOverride : itemKinds[kind];
            boardRowFlags[slot] = type;
            entryLife[slot] = (byte) kind;
            AppTHQPrison.labels3[slot] = null;
            // Args are stored as bytes, so values outside -128..127 wrap.
            entryArg1[slot] = (byte) argA;
            entryArg2[slot] = (byte) argB;
            durability[slot] = 100;
            // campaignStep counts live entries; removeEntry decrements it and clearEntries resets
            // it.
            AppTHQPrison.campaignStep++;
            refreshLabels();
            int flag = 0;
            // Level 0 gives a bonus and a player unit to types 7..10, other levels to types
            // 11..16; any other type, such as 18, gets neither.
            if (AppTHQPrison.currentLevel == 0) {
                if (type >= 7 && type <= 10) {
                    flag = 1;
                }
            } else if (type >= 11 && type <= 16) {
                flag = 1;
            }
            if (flag != 0) {
                placeEntryBonus(slot, pos);
                spawnPlayerUnit(slot, 0, 0);
            }
            return slot;
        }
        return -1;
    }

    public static final void clearEntries() {
        int slots = cellCount2;
        while (--slots >= 0) {
            clearEntry(slots);
        }
        AppTHQPrison.campaignStep = 0;
        AppTHQPrison.currentSide = currentLevel == 0 ? defaultIndex : activeSide;
        boardSide = AppTHQPrison.currentSide;
        blockFlags = 0;
    }

    private static void clearEntry(int slot) {
        boardRowFlags[slot] = -1;
        entryLife[slot] = -1;
        AppTHQPrison.labels3[slot] = null;
        entryArg1[slot] = -1;
        entryArg2[slot] = -1;
        durability[slot] = -1;
    }

    public static final int findFreeSlot() {
        int slots = cellCount2;
        while (--slots >= 0) {
            // A slot is free when entryLife is negative, as clearEntry leaves it. Slots fill from
            // the top, 7, downward.
            if (entryLife[slots] < 0) {
                return slots;
            }
        }
        return -1;
    }

    public static final void removeEntry(int slot) {
        detachEntry(slot);
        // Units tied to this entry are cleared across all countAs slots only after detach and
        // release, and the entry itself is wiped last.
        releaseEntry(slot);
        int total = countAs;
        while (--total >= 0) {
            if (slotState[total] >= 0 && unitSide[total] == slot) {
                clearUnit(total);
            }
        }
        clearEntry(slot);
        AppTHQPrison.campaignStep--;
    }

    public static final int tokenForStage(int stage) {
        if (stage == 0) {
            // Stage 0 gives 10 + currentLevel, i.e. 11, 12, 13 for levels 1..3; any other stage n
            // gives 13 + n.
            return 11 + (AppTHQPrison.currentLevel - 1);
        }
        return 14 + (stage - 1);
    }

    /**
     * Types 7..13 share group 0; 14, 15, 16 map to 1, 2, 3; anything else gives -1.
     */
    public static final int kindToGroup(int kind) {
        switch (kind) {
            case 7:
            case 8:
            case 9:
            case 10:
                return 0;
            case 11:
            case 12:
            case 13:
                return 0;
            case 14:
                return 1;
            case 15:
                return 2;
            case 16:
                return 3;
            default:
                return -1;
        }
    }

    public static final int countEntriesOfKind(int kind) {
        int count = 0;
        for (int idx = 0; idx < cellCount2; idx++) {
            if (boardRowFlags[idx] == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only the first unitCount slots are scanned, unlike removeEntry, which scans all countAs
     * slots.
     */
    public static final int countSlotsInGroup(int group) {
        int count = 0;
        int units = unitCount;
        while (--units >= 0) {
            if (slotState[units] >= 0 && unitSide[units] == group) {
                count++;
            }
        }
        return count;
    }

    public static int baseOffsetA() {
        return 0;
    }

    public static int variantCountA() {
        int count = 3;
        if (AppTHQPrison.currentLevel == 2) {
            count++;
        }
        return count;
    }

    public static int fixedCount() {
        return 6;
    }

    public static int variantCountB() {
        if (AppTHQPrison.currentLevel == 2) {
            return 2;
        }
        return 3;
    }

    public static int variantCountC() {
        if (AppTHQPrison.currentLevel == 2) {
            return 5;
        }
        return 6;
    }

    public static final void applyEnergyRegen() {
        addEnergy(tryShiftAndReset(menuCount(), energy));
    }

    public static final void addEnergy(int amount) {
        // energy is a byte, so totals past 127 wrap.
        if (amount != 0) {
            AppTHQPrison.energy += amount;
        }
    }

    public static final int gradeForRatio(int total, int part) {
        // A total of 0 throws ArithmeticException. Thresholds are tried from keyBytes[4] down, and
        // the first one the ratio exceeds gives the grade; 0 also covers no match. Example: part 3
        // of total 4 gives a ratio of 75.
        int ratio = 100 * part / total;
        int idx = 5;
        while (--idx >= 0) {
            if (ratio > keyBytes[idx]) {
                return idx;
            }
        }
        return 0;
    }

    public static final void allocHistoryArrays() {
        // Seven entries each, one per digit of a stat up to 9999999.
        histLevel = new byte[7];
        heroTypes = new byte[7];
        flagCells = new int[7];
        cursorRects = new byte[7];
        cursorFlags = new byte[7];
        cursorIds = new int[7];
    }

    public static final void resetStats() {
        int idx = 4;
        // The stats are set only after the per-level arrays are zeroed; setStat also resets
        // baseLimit and both digit sets.
        while (--idx >= 0) {
            heldBuffs[idx] = 0;
            colOffsets[idx] = 0;
        }
        setStat(0, 0);
        setStat(1, 0);
    }

    public static final int sumStatTotals() {
        int total = 0;
        int idx = 4;
        while (--idx >= 0) {
            total += colOffsets[idx] + heldBuffs[idx];
        }
        return total;
    }

    public static final void addScore(int amount) {
        setStat(0, baseLimit + amount);
    }

    public static final void setStat(int slot, int value) {
        // Seven digits at most, matching the 7-entry digit arrays.
        int clamped = clamp(value, 0, 9999999);
        if (slot == 0) {
            AppTHQPrison.baseLimit = clamped;
            // heldBuffs has 4 entries, so currentLevel must be 0..3.
            heldBuffs[AppTHQPrison.currentLevel] = clamped;
            diffDigits(histLevel, heroTypes, flagCells, 7, clamped);
            return;
        }
        // Any slot other than 0 updates the second digit set.
        diffDigits(cursorRects, cursorFlags, cursorIds, 7, clamped);
    }

    public static final int computeBonusScore() {
        // difficulty doubles as the group passed to getCell; negative cells are skipped.
        int total = sumSlotBonus(AppTHQPrison.difficulty);
        if (AppTHQPrison.difficulty == 1) {
            total += 200;
        } else if (AppTHQPrison.difficulty == 2) {
            total += 400;
        }
        return total;
    }

    private static int sumSlotBonus(int group) {
        int total = 0;
        int idx = 4;
        while (--idx >= 0) {
            byte cell;
            if ((cell = getCell(group, idx)) >= 0) {
                total += readRecordValue(13, attackCooldown[cell], 2);
            }
        }
        return total;
    }

    public static final int computeTotalBonus() {
        int total = 0;
        int slots = cellCount2;
        while (--slots >= 0) {
            byte kind;
            byte group;
            if ((kind = boardRowFlags[slots]) >= 0 && (group = (byte) kindToGroup(kind)) >= 0) {
                total = addToTotal(total + getScore(group), slots);
            }
        }
        return total;
    }

    public static final void resetFlags() {
        batchIndex = 0;
        AppTHQPrison.alertFlags = 0;
        AppTHQPrison.canSave = false;
    }

    public static final boolean canProceed() {
        // False only when the animation is ready and demo mode is off.
        if (isAnimReady() && !isDemoEnabled()) {
            return false;
        }
        return true;
    }

    public static boolean isLevelDone() {
        return canSave;
    }

    public static final boolean isAnyKeyPressed() {
        int i = 5;
        while (--i >= 0) {
            // Event ids 337..341 pair with 0..4.
            if (isEventPending(337 + i, 0 + i)) {
                return true;
            }
        }
        return false;
    }

    // Flag ids start at 321; each id maps to one bit of batchIndex.
    public static final boolean isFlagSet(int flag) {
        if ((batchIndex & 1 << flag - 321) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag2(int flag, boolean on) {
        // Java uses only the low five bits of a shift count, so ids must stay within 321..352; id
        // 353 would alias bit 0, the bit of id 321.
        int bit = flag - 321;
        if (on) {
            AppTHQPrison.batchIndex |= 1 << bit;
            return;
        }
        AppTHQPrison.batchIndex &= ~(1 << bit);
    }

    public static final boolean tryTrigger(int id, boolean canFire, boolean wantFire, boolean flagB, int selected, int arg1, int arg2, boolean flagC,
            boolean flagD) {
        // Nothing fires while pendingScreen is 0 or more. canFire marks the id as done without
        // opening anything; otherwise wantFire opens the screen only when no screen is current.
        // Returns true only when a screen was opened.
        if (pendingScreen <= -1) {
            if (canFire) {
                setFlag2(id, true);
            } else if (wantFire && AppTHQPrison.currentScreenId == -1) {
                setFlag2(id, true);
                AppTHQPrison.selectedItem = selected;
                openScreen(id, flagB, arg1, arg2);
                return true;
            }
            return false;
        }
        return false;
    }

    public static final boolean testAndClearFlag(int flag) {
        // Returns true only when none of the mask bits were set before, and then sets them. While
        // demo mode is on the bits never stick, so every call returns true.
        boolean was = hasFlagBits(flag);
        addFlagBits(flag);
        if (!was) {
            return true;
        }
        return false;
    }

    public static final boolean hasFlagBits(int mask) {
        if ((AppTHQPrison.alertFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void addFlagBits(int mask) {
        if (!isDemoEnabled()) {
            AppTHQPrison.alertFlags |= mask;
        }
    }

    public static final void initArrays() {
        // cellCount2 and unitCount must be set first, since every other size derives from them.
        // With 8 and 24: objectCount 8, pendingAction 7*6+8+1 = 51, enemyCount2 32, countAs 83.
        // Index bands are 0..23 for unitCount arrays, 24..31, then 32..82; activeEnd is 23,
        // lastUnitIndex 31 and lastSlot 82.
        cellCount2 = 8;
        AppTHQPrison.unitCount = 24;
        AppTHQPrison.defaultIndex = (byte) (cellCount2 - 2);
        AppTHQPrison.activeSide = (byte) (cellCount2 - 1);
        objectCount = cellCount2;
        pendingAction = (cellCount2 - 1) * 6 + cellCount2 + 1;
        AppTHQPrison.enemyCount2 = AppTHQPrison.unitCount + objectCount;
        AppTHQPrison.countAs = AppTHQPrison.enemyCount2 + pendingAction;
        AppTHQPrison.anim = 0;
        AppTHQPrison.firstUnitIndex = AppTHQPrison.unitCount;
        AppTHQPrison.itemStart = AppTHQPrison.enemyCount2;
        AppTHQPrison.activeEnd = AppTHQPrison.firstUnitIndex - 1;
        AppTHQPrison.lastUnitIndex = AppTHQPrison.itemStart - 1;
        AppTHQPrison.cursor = AppTHQPrison.lastUnitIndex;
        AppTHQPrison.lastSlot = AppTHQPrison.countAs - 1;
        AppTHQPrison.boardRowFlags = new byte[cellCount2];
        AppTHQPrison.entryLife = new byte[cellCount2];
        AppTHQPrison.labels3 = new String[cellCount2];
        AppTHQPrison.entryArg1 = new byte[cellCount2];
        AppTHQPrison.entryArg2 = new byte[cellCount2];
        AppTHQPrison.durability = new byte[cellCount2];
        // cellStride must already hold its value; it is not assigned here.
        AppTHQPrison.cellCounts = new byte[cellCount2 * cellStride];
        AppTHQPrison.cellData = new byte[cellCount2][10];
        AppTHQPrison.cellColors = new byte[cellCount2][10];
        AppTHQPrison.cellStates = new byte[cellCount2][10];
        AppTHQPrison.tileValues = new byte[cellCount2][10];
        AppTHQPrison.cellTimes = new byte[cellCount2][10];
        AppTHQPrison.cellX = new int[cellCount2][10];
        AppTHQPrison.cellY = new int[cellCount2][10];
        AppTHQPrison.gridScore = new int[cellCount2][10];
        AppTHQPrison.cellGrid = new byte[cellCount2][81];
        AppTHQPrison.slotState = new int[AppTHQPrison.countAs];
        AppTHQPrison.itemKinds = new byte[AppTHQPrison.countAs];
        AppTHQPrison.keyStates = new byte[AppTHQPrison.countAs];
        AppTHQPrison.unitX = new int[AppTHQPrison.countAs];
        AppTHQPrison.unitY = new int[AppTHQPrison.countAs];
        AppTHQPrison.enemyX = new int[AppTHQPrison.countAs];
        AppTHQPrison.enemyY = new int[AppTHQPrison.countAs];
        AppTHQPrison.unitCol = new byte[AppTHQPrison.countAs];
        AppTHQPrison.unitRow = new byte[AppTHQPrison.countAs];
        AppTHQPrison.enemyKind = new byte[AppTHQPrison.countAs];
        AppTHQPrison.unitSide = new byte[AppTHQPrison.countAs];
        AppTHQPrison.hpValues = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.cooldownTimes = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.clock2 = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.currentKey = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.unitKind = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.colorCells = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.itemLevel = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.enemyBirth = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.frameIndexes = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.frameDelays = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.itemSpeed = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.itemLife = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.cellPhase = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.animFrames = new byte[AppTHQPrison.enemyCount2][16];
        AppTHQPrison.animCells = new byte[AppTHQPrison.enemyCount2][16];
        AppTHQPrison.actionCode = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.actionTime = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.animTicks = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.unitPartner = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.attackCooldown = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cellOwner = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.unitX2 = new int[AppTHQPrison.unitCount];
        AppTHQPrison.unitY2 = new int[AppTHQPrison.unitCount];
        AppTHQPrison.accelZ = new int[AppTHQPrison.unitCount];
        AppTHQPrison.noiseTable = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderA = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderB = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderC = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderD = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderE = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.structureHpA = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.itemLocked = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.pieceLevels = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.spriteOffsets = new int[AppTHQPrison.unitCount];
        AppTHQPrison.pieceStates = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.flagTable = new byte[AppTHQPrison.unitCount];
        allocHistoryArrays();
        initColorTables();
        resetTables();
        AppTHQPrison.hintTiles = new byte[4];
        AppTHQPrison.bitTable = new int[80];
    }

    // Each bitTable entry holds a value shifted left by one; the low bit is a marker flag.
    public static final void buildBitTable() {
        for (int idx = 0; idx < 80; idx++) {
            AppTHQPrison.bitTable[idx] = readRecordValue(11, 0 + idx, 0) << 1 | 1;
        }
    }

    public static final boolean isAtPhase() {
        if (currentPhase == flashPhase) {
            return true;
        }
        return false;
    }

    public static final void addRankBonus() {
        AppTHQPrison.pageIndex += tryShiftAndReset(getPageSize(), AppTHQPrison.pageIndex);
    }

    public static final int getBitValue(int row, int col) {
        // The index is row*20+col, so rows 0..3 fill the 80 entries, and >>1 drops the flag bit.
        // Example: row 2, col 5 reads entry 45.
        return AppTHQPrison.bitTable[row * 20 + col] >> 1;
    }

    public static final int readBitTableAux(int index) {
        // Record 11 holds the 80 table values first, so this reads from position 80 on.
        return readRecordValue(11, 80 + index, 0);
    }

    public static final boolean isBitClear(int row, int col) {
        // This holds only for entries written by updateBitTable; buildBitTable sets the bit on
        // every loaded entry.
        if ((AppTHQPrison.bitTable[row * 20 + col] & 1) == 0) {
            return true;
        }
        return false;
    }

    // Inserts a new entry into a row of 20 sorted values, shifting lower ones down,
    // and records where it landed.
    public static final void updateBitTable(int row, int limit) {
        AppTHQPrison.pickedRow = -1;
        AppTHQPrison.pickedCol = -1;
        int found = 0;
        int cap = limit << 1;
        for (int idx = 19; idx >= 0; idx--) {
            int prev;
            // Index 0 compares against cap+1, so a value above every entry lands at position 0. A
            // stored v<<1|1 is above cap when v equals limit, so equal values stay ahead of the
            // new one. Example: a row starting 181 (90), 161 (80) with limit 85 gives cap 170;
            // entries from index 1 move down one place, 170 goes to index 1, and the old bottom
            // entry is dropped.
            if ((prev = idx == 0 ? cap + 1 : AppTHQPrison.bitTable[row * 20 + idx - 1]) < cap) {
                AppTHQPrison.bitTable[row * 20 + idx] = prev;
                found = 1;
            } else if (found != 0) {
                AppTHQPrison.bitTable[row * 20 + idx] = cap;
                // pickedRow is the 1-based rank, 2 in the example above; both picked values stay
                // -1 when nothing is written.
                AppTHQPrison.pickedRow = idx + 1;
                AppTHQPrison.pickedCol = row;
                return;
            }
        }
    }

    public static final void finishSelection() {
        if (AppTHQPrison.activeIndex >= 0) {
            applyMove(AppTHQPrison.activeIndex, AppTHQPrison.activeIndex);
            updateState2();
        } else {
            clearSelection2();
        }
        resetState3();
    }

    public static final void clearSelection3() {
        if (AppTHQPrison.activeIndex >= 0) {
            applyMove(AppTHQPrison.activeIndex, AppTHQPrison.activeIndex);
        }
        clearSelection2();
        resetState3();
    }

    public static final void cancelPending() {
        int unit;
        if ((unit = AppTHQPrison.activeUnit) >= 0) {
            tryRetreatTo(unit, false, 5);
            resetState3();
        }
    }

    public static final boolean canSelectCurrent() {
        // True only with no icon showing, a current side other than activeSide, and a selection
        // made.
        if (!isIconVisible() && AppTHQPrison.currentSide != activeSide && AppTHQPrison.activeIndex >= 0) {
            return true;
        }
        return false;
    }

    public static final boolean isSelectableCell() {
        int unit = AppTHQPrison.activeUnit;
        // A selected index that differs from activeUnit blocks the selection.
        if (AppTHQPrison.activeIndex >= 0 && AppTHQPrison.activeIndex != AppTHQPrison.activeUnit) {
            return false;
        }
        byte kind;
        // anim is 0 and activeEnd 23 after initArrays, so only the unitCount band, with unit kinds
        // 7, 8 or 9, can be selected.
        if (unit >= anim && unit <= AppTHQPrison.activeEnd && ((kind = unitKind[unit]) == 7 || kind == 8 || kind == 9)) {
            return true;
        }
        return false;
    }

    public static final void resetBoardView() {
        startScroll(1024, AppTHQPrison.killCount, 4000);
    }

    public static final void clearSelectedSlot() {
        AppTHQPrison.lastSelected = -1;
    }

    public static final void runTick() {
        advanceTick();
    }

    private static final void advanceTick() {
        // Once effectIndex ticks have passed since lastTick2, no update runs: while paused the
        // window restarts, otherwise playIntroSound runs instead.
        if (currentTick - lastTick2 >= effectIndex) {
            if (isPaused2) {
                lastTick2 = currentTick;
                return;
            }
            playIntroSound();
            return;
        }
        tick();
        updateAnchor();
        clearCells();
        updateUnits();
        updateUnitLogic(currentTick % cycleLength);
        runStateMachine();
        int phase;
        // Phases repeat every 64 ticks: 8 advances the field, 16 boosts every live entry, 24
        // checks activeCount.
        if ((phase = currentTick & 0x3f) == 8) {
            advanceField();
        } else if (phase == 16) {
            int slots = cellCount2;
            while (--slots >= 0) {
                if (boardRowFlags[slots] >= 0) {
                    boostMorale(slots);
                }
            }
        } else if (phase == 24 && AppTHQPrison.activeCount == 0) {
            // This returns before clock.advance and the increment, so while activeCount stays 0
            // every later call lands on phase 24 again.
            playLevelSound();
            return;
        }
        // The tick advances before the trigger checks below, so they see the new value.
        clock.advance();
        AppTHQPrison.currentTick++;
        boolean set350 = isFlagSet(350);
        int spare = 0;
        if (!set350) {
            tryTrigger(350, false, getElapsed2() > 1000, true, findSlot(AppTHQPrison.currentSide), -1, -1, false, false);
        }
        if (!isFlagSet(322)) {
            tryTrigger(322, AppTHQPrison.canRedo, getElapsed2() > 15000 && AppTHQPrison.currentSide != activeSide, false, -1, -1, -1, false, false);
        }
        // Checked only on every 37th tick.
        if (!isFlagSet(334) && loadedHeroMana >= 1 && AppTHQPrison.currentTick % 37 == 0) {
            tryTrigger(334, hasAnyTile(), getElapsed2() > 3000 && AppTHQPrison.currentSide != activeSide, false, -1, -1, -1, false, false);
        }
        if (isFlagSet(334) && !isFlagSet(342) && AppTHQPrison.currentSide != activeSide && getElapsed2() > 2000 && AppTHQPrison.currentTick % 37 == 0
                && loadedHeroMana - bonus >= 2) {
            openScreen(342, false, -1, -1);
            setFlag2(342, true);
        }
        if (loadedHeroMana == 0 && !isFlagSet(344)) {
            // Fires once more than half the window has passed since lastTick2.
            tryTrigger(344, AppTHQPrison.bonusPoints > 0, AppTHQPrison.currentTick - lastTick2 > effectIndex >> 1, false, -1, -1, -1, false, false);
        }
        // Runs every quarter window, e.g. every 1000 ticks for effectIndex 4000; an effectIndex
        // below 4 makes the divisor 0. Screen 345 opens when no cellData cell holds 2.
        if ((AppTHQPrison.currentTick - lastTick2) % (effectIndex >> 2) == 0) {
            int found = 0;
            int slots = cellCount2;
            while (--slots >= 0) {
                int col = 10;
                while (--col >= 0) {
                    if (AppTHQPrison.cellData[slots][col] == 2) {
                        found = 1;
                    }
                }
            }
            if (found == 0) {
                openScreen(345, false, -1, -1);
            }
        }
        checkTimeout();
    }
}

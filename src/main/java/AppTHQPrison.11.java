import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int TARGET_FPS = 60;
    public static int mainState;
    public static int subState;
    public static int frameCounter;
    public static String currentText;
    public static DataInputStream resourceStream;
    public static int loadStep;
    public static boolean resourceOpen;
    private static byte[][][] levelData;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewOffset;
    /**
     * Bit n set marks level n as unlocked. See setBitA and isBitA.
     */
    public static byte keyState;
    /**
     * Progress counter, kept within 0 to hitCount2 by moveProgress.
     */
    public static int hitCount;
    /**
     * Bit n marks bonus n as granted. Only bits 0 to 7 survive the byte cast.
     */
    public static byte savedFlagB;
    /**
     * Bit n marks extra n as granted.
     */
    public static byte savedFlagC;
    /**
     * cursorX and cellCount serve as bit masks for the helpers below, not as counts.
     */
    public static int cursorX;
    public static int cellCount;
    public static byte[] bufferD;
    public static int hitCount2;
    public static byte keyCodeByte;
    public static byte dirLeft;
    public static byte dirUp;
    public static byte dirRight;
    public static byte dirDown;
    public static byte dirFire;
    public static byte alignByte;
    public static byte altDirection;
    public static byte altDirection2;
    public static int coins;
    public static int cameraY2;
    public static long[] timeRecords;
    public static int countAs;
    public static int activeEnd;
    public static int cursor;
    public static byte pauseState;
    public static byte[][] cellGrid;
    public static int[] slotState;
    public static byte[] itemKinds;
    public static byte[] keyStates;
    public static int[] hpValues;
    public static int[] unitX;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] unitCol;
    public static byte[] unitRow;
    public static byte[] enemyKind;
    public static byte[] unitSide;
    public static int[] unitPosX;
    public static int[] unitPosY;
    public static int[] unitDestX;
    public static int[] unitDestY;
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
    public static byte[] cmdOrderA;
    public static int[] unitX2;
    public static int[] unitY2;
    public static int[] accelZ;
    public static byte[] noiseTable;
    public static byte[] cmdOrderB;
    public static byte[] cmdOrderC;
    public static byte[] cmdOrderD;
    public static byte[] cmdOrderE;
    public static byte[] structureHpA;
    public static byte[] itemLocked;
    public static byte[] pieceLevels;
    public static byte[] pieceKinds;
    public static int[] spriteOffsets;
    public static byte[] pieceStates;
    public static byte[] flagTable;
    public static byte inputMode;
    public static int cameraX;
    public static int cameraMode;
    public static boolean soundOn;
    public static int cameraZoom;
    public static int cameraTarget;
    public static byte viewMode;
    public static int cameraY;
    public static int cameraSpeed;
    public static int menuIndex;
    public static int menuScroll;
    public static int menuCount;
    public static int menuTop;
    public static int menuTimer;
    public static int menuAnim;
    public static int menuResult;
    public static boolean vibrationOn;
    public static byte[][] cellData;
    public static byte[][] cellColors;
    public static byte[][] cellStates;
    public static byte[][] tileValues;
    public static byte[][] cellTimes;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int[][] gridScore;
    public static int cellCount2;
    public static byte[] boardRowFlags;
    public static byte[] entryLife;
    public static byte[] entryArg1;
    public static byte[] entryArg2;
    public static int campaignStep;
    public static byte boardSide;
    public static byte currentSide;
    public static int blockFlags;
    public static byte[] durability;
    public static int soundLevel;
    public static int musicLevel;
    public static int vibrationMode;
    public static int languageIndex;
    public static int selectedSlot;
    public static int stageIndex;
    public static int escapes;
    public static int highScore;
    public static int kills;
    public static int guardsKnockedOut;
    public static int keysFound;
    public static int doorsOpened;
    public static int alarmsRaised;
    public static int itemsUsed;
    public static int distanceWalked;
    public static int timesCaught;
    public static int bonusScore;
    public static int cash;
    public static int levelScore;
    public static int score;
    public static int difficulty;
    public static int money;
    public static byte[] hintTiles;
    public static int currentLevel;
    public static boolean gameLoaded;
    /**
     * Cycles through 0 to 65 in advanceCycle.
     */
    public static int cheatSlot;
    public static int scrollIndex;
    public static int listCount;
    public static String[] textLines;
    public static final int[] levelUnlockCost;
    public static final int[] bonusUnlockCost;
    public static final byte[] bonusUnlockLevel;
    public static final int[] extraUnlockCost;
    public static final byte[] extraUnlockLevel;
    public static int playTime;
    public static int sessionTime;
    public static int idleTime;
    public static final int progressBonus1;
    public static final int progressBonus2;
    public static final int progressBonus3;

    public static final boolean isOne(int i) {
        return i == 1;
    }

    public static boolean hasCursorBit(int bit) {
        return (cursorX & (1 << bit)) != 0;
    }

    public static boolean hasCellCountBit(int bit) {
        return (cellCount & (1 << bit)) != 0;
    }

    public static void setCursorBit(int bit) {
        cursorX |= 1 << bit;
    }

    public static void setCellCountBit(int bit) {
        cellCount |= 1 << bit;
    }

    // Grants at most one reward at the end of a level: a level unlock, a bonus, an extra or progress.
    public static final void evaluateLevelEnd() {
        // Clear every result marker first. getLabel picks the first one that is 0 or more, so a
        // stale marker from an earlier call would win.
        keyCodeByte = -1;
        dirLeft = -1;
        dirUp = -1;
        dirRight = -1;
        dirDown = -1;
        altDirection = -1;
        altDirection2 = -1;
        boolean unlocked = false;
        int next;
        // Only levels 1 to 3 can be unlocked here, so levelUnlockCost needs at least 4 entries.
        if (currentLevel < 3 && !isBitA(next = currentLevel + 1) && cash >= levelUnlockCost[next]) {
            setBitA(next);
            keyCodeByte = (byte) next;
            unlocked = true;
        }
        // Bonuses are tried in index order, and the break grants at most one. Bonus 0 only sets
        // its bit and moves no progress.
        for (int bonus = 0; bonus < 4; bonus++) {
            if (!unlocked && !isBitB(bonus) && currentLevel >= bonusUnlockLevel[bonus] && cash >= bonusUnlockCost[bonus]) {
                setBitB(bonus);
                if (bonus == 1) {
                    // max keeps progress from dropping when hitCount is already past the bonus
                    // threshold.
                    moveProgress(max(hitCount, progressBonus1));
                } else if (bonus == 2) {
                    moveProgress(max(hitCount, progressBonus2));
                } else if (bonus == 3) {
                    moveProgress(max(hitCount, progressBonus3));
                }
                dirLeft = (byte) bonus;
                unlocked = true;
                break;
            }
        }
        for (int extra = 0; extra < 3; extra++) {
            if (!unlocked && !isBitC(extra) && currentLevel >= extraUnlockLevel[extra] && cash >= extraUnlockCost[extra]) {
                setBitC(extra);
                dirUp = (byte) extra;
                unlocked = true;
                break;
            }
        }
        // Score rewards apply only while progress is below its cap. Example: target 20 gives +2
        // from score 30 (20*150/100) and +1 from 20 to 29.
        if (!unlocked && hitCount < hitCount2) {
            int level = currentLevel;
            byte target = levelTarget(level);
            if (levelScore >= target * 150 / 100) {
                // moveProgress returns the real change after clamping, so near the cap this can be
                // 1 or 0.
                dirRight = (byte) moveProgress(hitCount + 2);
                unlocked = true;
            } else if (levelScore >= target) {
                dirRight = (byte) moveProgress(hitCount + 1);
                unlocked = true;
            }
            // The hint count per level stops at 9.
            if (unlocked && hintTiles[level] < 9) {
                hintTiles[level]++;
            }
        }
        if (!unlocked && hitCount == hitCount2) {
            int level = currentLevel;
            byte target = levelTarget(level);
            // Short-circuit: tryLevelBonus runs only once the target is met, and the hint count
            // rises only if it returns true.
            if (levelScore >= target && (unlocked = tryLevelBonus()) && hintTiles[level] < 9) {
                hintTiles[level]++;
            }
        }
        // With no reward, a result of 80 percent of the target is recorded, at least 1. Example:
        // target 20 gives 16, and target 1 gives 1.
        if (!unlocked && hitCount < hitCount2) {
            int level = currentLevel;
            byte result = (byte) max(1, levelTarget(level) * 80 / 100);
            recordLevelResult(level, result);
        }
    }

    /**
     * Returns the actual change. Example: hitCount 8, hitCount2 9 and i 10 set hitCount to 9 and
     * return 1.
     */
    public static final int moveProgress(int i) {
        int i2 = hitCount;
        hitCount = clamp(i, 0, hitCount2);
        return hitCount - i2;
    }

    /**
     * Side 1 maps to value and side 2 to value + 10, so values must stay within 0 to 9 to keep
     * sides apart. Example: value 3 on side 2 gives 13.
     */
    public static final int toIndex(int value, int side) {
        return value + ((side - 1) * 10);
    }

    public static final void setBitC(int bit) {
        savedFlagC = (byte) (savedFlagC | (1 << bit));
    }

    public static final boolean isBitC(int bit) {
        return (savedFlagC & (1 << bit)) != 0;
    }

    public static final void setBitB(int bit) {
        savedFlagB = (byte) (savedFlagB | (1 << bit));
    }

    public static final boolean isBitB(int bit) {
        return (savedFlagB & (1 << bit)) != 0;
    }

    /**
     * board goes to toIndex as the value and bit as the side. True when that bufferD entry is
     * greater than hitCount.
     */
    public static final boolean isReached(byte bit, int board) {
        return bufferD[toIndex(board, bit)] > hitCount;
    }

    public static final void setBitA(int bit) {
        keyState = (byte) (keyState | (1 << bit));
    }

    public static final boolean isBitA(int bit) {
        return (keyState & (1 << bit)) != 0;
    }

    /**
     * True while the bit for the current level is still clear in keyState.
     */
    public static final boolean canAct() {
        return !isBitA(currentLevel);
    }

    public static void resetState() {
        // Bit 0 is preset in keyState, savedFlagB and savedFlagC, so level 0, bonus 0 and extra 0
        // count as granted and evaluateLevelEnd never awards them.
        keyState = 1;
        hitCount = 0;
        savedFlagB = 1;
        savedFlagC = 1;
        // Only the first 4 hint entries are cleared.
        int i = 4;
        while (--i >= 0) {
            hintTiles[i] = 0;
        }
        // 3 sets bits 0 and 1. 5 sets bits 0 and 2.
        cursorX = 3;
        cellCount = 5;
    }

    /**
     * The difficulty parameter hides the static field of the same name. Markers are checked in
     * fixed order, and altDirection2 comes before altDirection.
     */
    public static final String getLabel(int set, int difficulty) {
        int index;
        if (keyCodeByte >= 0) {
            index = 289 + keyCodeByte;
        } else if (dirLeft >= 0) {
            index = 228 + dirLeft;
        } else if (dirUp >= 0) {
            index = 296 + dirUp;
        } else if (altDirection2 >= 0) {
            index = 393 + altDirection2;
        } else if (altDirection >= 0) {
            index = 402 + altDirection;
        } else {
            // Used only when every marker is negative.
            index = 353 + toIndex(set, difficulty);
        }
        return getString(index);
    }

    /**
     * Each call moves to the next slot and sets one marker family. All others are reset to -1
     * first.
     */
    public static final void advanceCycle() {
        cheatSlot = (cheatSlot + 1) % 66;
        keyCodeByte = -1;
        dirLeft = -1;
        dirUp = -1;
        dirFire = -1;
        alignByte = -1;
        dirRight = -1;
        altDirection2 = -1;
        altDirection = -1;
        switch (cheatSlot) {
            case 0:
                keyCodeByte = 0;
                break;
            case 1:
                keyCodeByte = 1;
                break;
            case 2:
                keyCodeByte = 2;
                break;
            case 3:
                keyCodeByte = 3;
                break;
            case 4:
                dirLeft = 2;
                break;
            case 5:
                dirLeft = 1;
                break;
            case 6:
                dirLeft = 2;
                break;
            case 7:
                dirLeft = 3;
                break;
            case 8:
                dirUp = 0;
                break;
            case 9:
                dirUp = 1;
                break;
            case 10:
                dirUp = 2;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // Slots 11 to 50 give dirFire 0 to 9, with alignByte 1 to 4 for each block of ten.
                // Example: slot 34 gives dirFire 3 and alignByte 3.
                dirFire = (byte) (0 + cheatSlot - 11);
                alignByte = 1;
                dirRight = 1;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                dirFire = (byte) (0 + cheatSlot - 21);
                alignByte = 2;
                dirRight = 1;
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                dirFire = (byte) (0 + cheatSlot - 31);
                alignByte = 3;
                dirRight = 1;
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                dirFire = (byte) (0 + cheatSlot - 41);
                alignByte = 4;
                dirRight = 1;
                break;
            default:
                break;
        }
        // Slot 60 falls into the first branch, so altDirection only takes 1 to 5, for slots 61 to
        // 65. The modulus keeps cheatSlot below 66.
        if (cheatSlot >= 51 && cheatSlot <= 60) {
            altDirection2 = (byte) (cheatSlot - 51);
        } else if (cheatSlot >= 60 && cheatSlot <= 66) {
            altDirection = (byte) (cheatSlot - 60);
        }
    }

    /**
     * Moves buf[index .. index+count-1] one place left. index must be at least 1, and the last
     * slot keeps its old value.
     */
    public static final void shiftLongs(long[] buf, int index, int count) {
        int end = index + count;
        for (int i = index; i < end; i++) {
            buf[i - 1] = buf[i];
        }
    }

    /**
     * Moves buf[0 .. index+count-1] one place right. It walks downward so no value is overwritten
     * before it is copied. buf[0] keeps its value, and buf must hold index+count+1 entries.
     */
    public static final void shiftBytes(byte[] buf, int index, int count) {
        int index2 = index + count + 1;
        while (true) {
            index2--;
            if (index2 > 0) {
                buf[index2] = buf[index2 - 1];
            } else {
                return;
            }
        }
    }

    /**
     * Checks bits 0 to max inclusive and returns -1 when all are set. Example: value 7 with max 5
     * gives 3.
     */
    public static final int findFirstZeroBit(int value, int max) {
        for (int i = 0; i <= max; i++) {
            if ((value & (1 << i)) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 only for 0. Bit 31 is found too, since 1 << 31 is the sign bit.
     */
    public static final int findLowestSetBit(int value) {
        for (int i = 0; i < 32; i++) {
            if ((value & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * bit is a mask, not a bit index.
     */
    public static final boolean testBit(int[] values, int index, int bit) {
        return (values[index] & bit) != 0;
    }

    /**
     * snapshot[index] receives frameValue only when record is set and the bit actually changes.
     */
    public static final void setBitWithRecord(int[] values, int index, int bit, boolean set, boolean record, int[] snapshot,
                                              int frameValue) {
        if (record && (((values[index] & bit) != 0) != set)) {
            snapshot[index] = frameValue;
        }
        if (set) {
            values[index] = values[index] | bit;
        } else {
            values[index] = values[index] & (bit ^ -1);
        }
    }

    /**
     * Fills indexes 0 to count-1. A count of 0 or less writes nothing.
     */
    public static final void fillBytes(byte[] buf, int count, byte value) {
        int i = count;
        while (true) {
            i--;
            if (i >= 0) {
                buf[i] = value;
            } else {
                return;
            }
        }
    }

    public static final int interpolate(int rec, int field, int frame1, int frame2) {
        int low = readRecordValue(rec, field, frame1);
        int diff = readRecordValue(rec, field, frame2) - low;
        // randomMod is not called when both frames give the same value.
        return low + (diff == 0 ? 0 : randomMod(diff));
    }

    // Splits the value into decimal digits and marks the digits that changed against the previous ones.
    public static final void diffDigits(byte[] newDigits, byte[] oldDigits, int[] dirtyFlags, int length, int divisor) {
        int remainder = 0;
        int oldRemainder = 0;
        // Digits are read from the millions place down, so length must be at most 7: at i = 7
        // shift is 0 and the division throws. Example: 1234567 with length 7 gives 1, 2, 3, 4, 5,
        // 6, 7.
        int shift = 1000000;
        for (int i = 0; i < length; i++) {
            byte old = newDigits[i];
            byte digit = (byte) ((divisor / shift) % 10);
            // remainder records whether the old number had a non-zero digit at or before this
            // place. oldRemainder records the same for the new number.
            if (old > 0) {
                remainder = 1;
            }
            if (digit > 0) {
                oldRemainder = 1;
            }
            // A zero that stays zero is still marked when it turns from a leading zero into an
            // inner one, or back.
            if (old != digit || (old == 0 && digit == 0 && remainder != oldRemainder)) {
                // Marks grow toward the front: length 7 gives 14 at i 0 and 2 at i 6. A mark of -1
                // means unchanged.
                dirtyFlags[i] = (length - i) << 1;
            } else {
                dirtyFlags[i] = -1;
            }
            oldDigits[i] = old;
            newDigits[i] = digit;
            shift /= 10;
        }
    }

    public static final int addShifted(int x, int r, int c) {
        // Same as addDelta with r shifted by 128.
        return x + sinTimes(r + 128, c);
    }

    public static final int addDelta(int x, int r, int c) {
        return x + sinTimes(r, c);
    }

    public static final long squaredDistance(int x1, int x2, int y1, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (dx * dx) + (dy * dy);
    }

    public static final int stepTowardsA(int from, int to, int time, int maxTime) {
        // time is clamped, so the angle stops at 384 + 256 = 640. maxTime must not be zero.
        // Example: maxTime 20 and time 10 give angle 512.
        int t = min(time, maxTime);
        int dist = to - from;
        int dist2 = dist < 0 ? -dist : dist;
        return from + sign(dist) * (sinTimes((384 + ((t * 256) / maxTime)), dist2) + dist2) / 2;
    }

    public static final int stepTowardsB(int from, int to, int time, int maxTime) {
        // The angle runs from 384 to 512 as time goes from 0 to maxTime.
        int t = min(time, maxTime);
        int dist = to - from;
        int dist2 = dist < 0 ? -dist : dist;
        return from + ((dist2 + sinTimes((384 + ((t * 128) / maxTime)), dist2)) * sign(dist));
    }

    public static final int stepTowardsC(int from, int to, int time, int maxTime) {
        // The angle runs from 0 to 128.
        int t = min(time, maxTime);
        int dist = to - from;
        int dist2 = dist < 0 ? -dist : dist;
        return from + (sinTimes(((t * 128) / maxTime), dist2) * sign(dist));
    }

    public static final void resetAll() {
        clearMasks();
        resetScroll();
        resetStats();
        buildBitTable();
        resetState();
        resetState2();
    }

    public static final void clearMasks() {
        coins = 0;
        cameraY2 = 0;
    }

    public static final void setFlagI(int bit, boolean enabled) {
        // While debugFlagEnabled is true, the setters ignore changes and the getters report false.
        if (debugFlagEnabled()) {
            return;
        }
        if (enabled) {
            coins |= 1 << bit;
        } else {
            coins &= (1 << bit) ^ -1;
        }
    }

    public static final boolean isFlagI(int bit) {
        return !debugFlagEnabled() && (coins & (1 << bit)) != 0;
    }

    public static final void setFlagJ(int bit, boolean enabled) {
        if (debugFlagEnabled()) {
            return;
        }
        if (enabled) {
            cameraY2 |= 1 << bit;
        } else {
            cameraY2 &= (1 << bit) ^ -1;
        }
    }

    public static final boolean isFlagJ(int bit) {
        return isFlagI(bit) && (cameraY2 & (1 << bit)) != 0;
    }

    // Writes the game state into the buffer starting at the given offset and returns the offset after it.
    public static final int transformBytes(byte[] buf, int seed) {
        // Writes nothing and returns seed unchanged.
        if (debugFlagEnabled()) {
            return seed;
        }
        // The layout is positional only, with no lengths or tags, so the order and width of every
        // write is the format. The header constant goes first.
        int v = writeInt(buf, seed, 100076);
        v = writeInt(buf, v, playTime);
        v = writeInt(buf, v, sessionTime);
        v = writeInt(buf, v, idleTime);
        v = writeInt(buf, v, score);
        v = writeByte(buf, v, difficulty);
        v = writeInt(buf, v, money);
        v = writeByte(buf, v, soundLevel);
        v = writeByte(buf, v, musicLevel);
        v = writeByte(buf, v, vibrationMode);
        v = writeByte(buf, v, languageIndex);
        v = writeInt(buf, v, highScore);
        v = writeByte(buf, v, selectedSlot);
        v = writeInt(buf, v, kills);
        v = writeByte(buf, v, stageIndex);
        v = writeInt(buf, v, escapes);
        v = writeInt(buf, v, guardsKnockedOut);
        v = writeInt(buf, v, keysFound);
        v = writeInt(buf, v, doorsOpened);
        v = writeInt(buf, v, alarmsRaised);
        v = writeInt(buf, v, itemsUsed);
        v = writeInt(buf, v, distanceWalked);
        v = writeInt(buf, v, timesCaught);
        v = writeInt(buf, v, bonusScore);
        v = writeInt(buf, v, cameraX);
        v = writeByte(buf, v, cameraMode);
        v = writeByte(buf, v, cameraZoom);
        v = writeByte(buf, v, cameraTarget);
        v = writeByte(buf, v, (int) viewMode);
        v = writeInt(buf, v, cameraY);
        v = writeInt(buf, v, cameraSpeed);
        int cell = AppTHQPrison.cellCount2;
        // Cells and units are written from the highest index down to 0.
        while (--cell >= 0) {
            // Each cell holds 81 grid bytes, then 10 entries of 5 bytes and 3 ints, then 5 bytes.
            int k = 81;
            while (--k >= 0) {
                v = writeByte(buf, v, (int) cellGrid[cell][k]);
            }
            int j = 10;
            while (--j >= 0) {
                v = writeByte(buf, v, (int) cellData[cell][j]);
                v = writeByte(buf, v, (int) cellColors[cell][j]);
                v = writeByte(buf, v, (int) cellStates[cell][j]);
                v = writeByte(buf, v, (int) tileValues[cell][j]);
                v = writeByte(buf, v, (int) cellTimes[cell][j]);
                v = writeInt(buf, v, cellX[cell][j]);
                v = writeInt(buf, v, cellY[cell][j]);
                v = writeInt(buf, v, gridScore[cell][j]);
            }
            v = writeByte(buf, v, (int) boardRowFlags[cell]);
            v = writeByte(buf, v, (int) entryLife[cell]);
            v = writeByte(buf, v, (int) entryArg1[cell]);
            v = writeByte(buf, v, (int) entryArg2[cell]);
            v = writeByte(buf, v, (int) durability[cell]);
        }
        v = writeByte(buf, v, campaignStep);
        v = writeByte(buf, v, (int) boardSide);
        v = writeByte(buf, v, (int) currentSide);
        v = writeInt(buf, v, blockFlags);
        int unit = AppTHQPrison.countAs;
        while (--unit >= 0) {
            v = writeInt(buf, v, slotState[unit]);
            v = writeByte(buf, v, (int) itemKinds[unit]);
            v = writeByte(buf, v, (int) keyStates[unit]);
            v = writeInt(buf, v, hpValues[unit]);
            v = writeInt(buf, v, unitX[unit]);
            v = writeInt(buf, v, enemyX[unit]);
            v = writeInt(buf, v, enemyY[unit]);
            v = writeByte(buf, v, (int) unitCol[unit]);
            v = writeByte(buf, v, (int) unitRow[unit]);
            v = writeByte(buf, v, (int) enemyKind[unit]);
            v = writeByte(buf, v, (int) unitSide[unit]);
            // Units up to cursor add a second block and units up to activeEnd a third, so record
            // size varies with those two values.
            if (unit <= cursor) {
                v = writeInt(buf, v, unitPosX[unit]);
                v = writeInt(buf, v, unitPosY[unit]);
                v = writeInt(buf, v, unitDestX[unit]);
                v = writeInt(buf, v, unitDestY[unit]);
                v = writeByte(buf, v, (int) unitKind[unit]);
                v = writeByte(buf, v, (int) colorCells[unit]);
                v = writeByte(buf, v, (int) itemLevel[unit]);
                v = writeInt(buf, v, enemyBirth[unit]);
                v = writeInt(buf, v, frameIndexes[unit]);
                v = writeInt(buf, v, frameDelays[unit]);
                v = writeInt(buf, v, itemSpeed[unit]);
                v = writeInt(buf, v, itemLife[unit]);
                v = writeByte(buf, v, (int) cellPhase[unit]);
                int sc = 16;
                while (--sc >= 0) {
                    v = writeByte(buf, v, (int) animFrames[unit][sc]);
                    v = writeByte(buf, v, (int) animCells[unit][sc]);
                }
                v = writeInt(buf, v, actionCode[unit]);
                v = writeInt(buf, v, actionTime[unit]);
                v = writeInt(buf, v, animTicks[unit]);
                v = writeByte(buf, v, (int) unitPartner[unit]);
            }
            if (unit <= activeEnd) {
                v = writeByte(buf, v, (int) attackCooldown[unit]);
                v = writeByte(buf, v, (int) cmdOrderA[unit]);
                // getLevel results are stored through writeByte.
                v = writeByte(buf, v, (int) getLevel(unitX2, unit));
                v = writeByte(buf, v, (int) getLevel(unitY2, unit));
                v = writeByte(buf, v, (int) getLevel(accelZ, unit));
                v = writeByte(buf, v, (int) noiseTable[unit]);
                v = writeByte(buf, v, (int) cmdOrderB[unit]);
                v = writeByte(buf, v, (int) cmdOrderC[unit]);
                v = writeByte(buf, v, (int) cmdOrderD[unit]);
                v = writeByte(buf, v, (int) cmdOrderE[unit]);
                v = writeByte(buf, v, (int) structureHpA[unit]);
                v = writeByte(buf, v, (int) itemLocked[unit]);
                v = writeByte(buf, v, (int) pieceLevels[unit]);
                v = writeByte(buf, v, (int) pieceKinds[unit]);
                v = writeInt(buf, v, spriteOffsets[unit]);
                v = writeByte(buf, v, (int) pieceStates[unit]);
                v = writeByte(buf, v, (int) flagTable[unit]);
            }
        }
        return v;
    }
}

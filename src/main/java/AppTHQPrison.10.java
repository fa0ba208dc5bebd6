import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable
{
    public static int targetFps = 60;
    public static byte[] buffer;
    public static int score;
    public static Graphics graphics;
    public static int screenWidth;
    public static int frameCounter2;
    public static final Object[] loadedSounds = new Object[54];
    public static String currentText;
    public static int[] levelIds2;
    public static int cursorX3;
    public static int cursorY2;
    public static int index;
    private static byte[][] tileData;
    private static byte[][] fontTable;
    private static byte[][] chunkData;
    public static int helpScrollStep;
    public static int menuCursor;
    public static int screenState;
    private static Thread[] workerThreads;
    public static StringBuffer logBuffer;
    public static StringBuffer debugBuffer;
    public static int height;
    public static int gridRows;
    public static int gameSpeed;
    public static int pendingC;
    public static int[] gridSizes;
    public static int[] gridIds;
    public static int pendingB;
    public static int comboCount;
    public static int bonusCount;
    private static boolean demoEnabled;
    private static String demoMenuItem;
    private static String demoUrl;
    private static int demoLinkHandle;
    public static boolean pendingAction2;
    private static long[] openNodes;
    private static long[] closedNodes;
    private static int openCount;
    private static int closedCount;
    private static int pendingD;
    private static int pendingE;
    private static int pendingF;
    private static int pendingG;
    public static byte keyState;
    public static int hitCount;
    public static byte savedFlagB;
    public static byte savedFlagC;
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
    public static int killCount;
    public static int layoutMode;
    public static boolean hasSound;
    public static int selectY;
    public static boolean flagQueried;
    public static boolean bitQueried;
    public static byte mode;
    public static int itemStart;
    public static int activeEnd;
    public static int lastUnitIndex;
    public static int cursor;
    public static int lastSlot;
    public static byte canAct;
    public static byte keyInputB;
    public static byte attackOrder;
    public static byte dirCode;
    public static byte cellStride;
    public static int[] slotState;
    public static byte[] keyStates;
    public static int[] unitX;
    public static int[] unitY;
    public static byte[] unitCol;
    public static byte[] unitRow;
    public static byte[] enemyKind;
    public static byte[] unitSide;
    public static int[] cooldownTimes;
    public static int[] currentKey;
    public static byte[] unitKind;
    public static int[] enemyBirth;
    public static int[] itemSpeed;
    public static int[] itemLife;
    public static byte[] cellPhase;
    public static byte[][] tileLayers;
    public static byte[][] overlayLayers;
    public static int[] xSpeeds;
    public static int[] ySpeeds;
    public static int[] zSpeeds;
    public static byte[] unitPartner;
    public static byte[] attackCooldown;
    public static int[] unitX2;
    public static int[] unitY2;
    public static int[] accelZ;
    public static byte[] noiseTable;
    public static byte[] cmdOrderB;
    public static byte[] cmdOrderE;
    public static int[] spriteOffsets;
    public static byte[] flagTable;
    public static byte loadStage;
    public static int alertCount;
    public static int activeCount;
    public static int colorIndex;
    public static final byte[] presetTable;
    public static byte[] workBytes;
    public static byte[] spareBytes;
    public static int difficulty;
    public static int anchorIndex;
    public static int anchorOffset;
    public static boolean hasPending;
    public static int bonusAmount;
    public static int bonusCount2;
    public static final byte[] fontBytes;
    public static int bufferEnd;
    public static int itemCount2;
    public static int bonus;
    public static final byte[] neighborTiles;
    public static int bufferLimit;
    public static int currentRow;
    public static int prevRow;
    public static int goldCount;
    public static int hudX;
    public static int hudY;
    public static int endX;
    public static int endY;
    public static int curValue;
    public static String defaultLabel;
    public static byte[] rgbA;
    public static byte[] colData;
    public static int cursorPos;
    public static int actionCost;
    public static byte[][] cellData;
    public static byte[][] cellColors;
    public static byte[][] cellStates;
    public static byte[][] tileValues;
    public static int[][] cellX;
    public static int[] heldBuffs;
    public static int[] colOffsets;
    public static int bitState;
    public static int batchIndex;
    public static byte alertFlags;
    public static boolean canSave;
    public static int selectedItem;
    public static int activeItem;
    public static boolean inputLocked;
    public static byte[] hintTiles;
    public static int currentLevel;
    public static String defaultText;
    public static boolean cheatUsed;
    public static Clock clock;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutSlot3;
    public static int cursorIndexB;
    public static int drawX;
    public static int drawY;
    public static int cooldownHacked;
    public static int deadline;
    public static String creditsText;
    public static String aboutText;
    public static String footerText;
    public static int eventBits;

    public static final void appendTagged(StringBuffer buffer, int tagIndex, int count, String text)
    {
        if (count <= 1)
        {
            return;
        }

        String message = buildMessage(227, intToString(tagIndex), intToString(count), null, null, null, null, null, null);
        buffer.setLength(0);
        buffer.append("{h}");
        buffer.append(message);
        buffer.append(" ");

        if (text != null)
        {
            buffer.append(text);
            buffer.append('|');
            buffer.append('|');
        }
    }

    public static final void setTextBuffer(String text)
    {
        logBuffer.setLength(0);

        if (text != null)
        {
            logBuffer.append(text);
        }
    }

    public static final String buildMessage(int code, String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7)
    {
        logBuffer.setLength(0);
        logBuffer.append(getString(code));

        if (arg0 != null) replaceMarkers(logBuffer, 0, arg0);
        if (arg1 != null) replaceMarkers(logBuffer, 1, arg1);
        if (arg2 != null) replaceMarkers(logBuffer, 2, arg2);
        if (arg3 != null) replaceMarkers(logBuffer, 3, arg3);
        if (arg4 != null) replaceMarkers(logBuffer, 4, arg4);
        if (arg5 != null) replaceMarkers(logBuffer, 5, arg5);
        if (arg6 != null) replaceMarkers(logBuffer, 6, arg6);
        if (arg7 != null) replaceMarkers(logBuffer, 7, arg7);

        return logBuffer.toString();
    }

    public static final String intToString(int value)
    {
        debugBuffer.setLength(0);
        debugBuffer.append(value);
        return debugBuffer.toString();
    }

    public static final String signedToString(int value)
    {
        debugBuffer.setLength(0);

        if (value >= 0)
        {
            debugBuffer.append("+");
        }

        debugBuffer.append(value);
        return debugBuffer.toString();
    }

    public static int getKeyFlags(boolean flag)
    {
        if (isKey1Pressed(flag)) return 1;
        if (isKey6Pressed(flag)) return 4;
        if (isKey2Pressed(flag)) return 8;
        if (isKey5Pressed(flag)) return 2;
        return 0;
    }

    public static boolean isKey6Pressed(boolean flag)
    {
        return isBitSet(6) || isFlagSet3(56);
    }

    public static boolean isKey1Pressed(boolean flag)
    {
        return isBitSet(1) || isFlagSet3(50);
    }

    public static boolean isKey2Pressed(boolean flag)
    {
        return isBitSet(2) || isFlagSet3(52);
    }

    public static boolean isKey5Pressed(boolean flag)
    {
        return isBitSet(5) || isFlagSet3(54);
    }

    public static boolean isKey8Pressed()
    {
        return isBitSet(8) || isFlagSet3(53);
    }

    public static void resetKeys()
    {
        clearBit(8);
        clearFlag(53);
    }

    public static int getKeyState()
    {
        return getKeyFlags(false);
    }

    public static boolean isSelectKey(int key)
    {
        return keyToAction(key) == 8 || key == 53;
    }

    public static void checkTimeout()
    {
        if (pendingB < 1 || pendingB > 15
            || getTicks() - comboCount > gridSizes[pendingB - 1])
        {
            pickRandomNext();
        }
    }

    public static final void goToStart()
    {
        setCurrentIndex(0);
    }

    public static final void retryCurrent()
    {
        if (pendingB >= 0)
        {
            setCurrentIndex(pendingB);
            return;
        }

        pickRandomNext();
    }

    public static final void pickRandomNext()
    {
        boolean flag = activeCount > 0 && alertCount / activeCount < 50;
        seedRandom((int) System.currentTimeMillis());

        if (nextRandom() % 100 < 20)
        {
            int range = flag ? gameSpeed : gridRows;
            bonusCount = (bonusCount + 1) % range;
        }

        int rows = height;
        int slot = (flag ? 7 : 1) + bonusCount * height + nextRandom() % rows;
        setCurrentIndex(gridIds[slot - 1]);
    }

    public static final void setCurrentIndex(int value)
    {
        if (value != pendingB)
        {
            queueAction(0);
            pendingB = value;
            comboCount = getTicks();
            queueCommand(value, 100, 0);
        }
    }

    public static final void stopCurrent()
    {
        queueAction(1000);
        pendingB = -1;
    }

    public static final void loadDemoConfig()
    {
        if (!loadSettings("/demo-mode.txt"))
        {
            showMenu();
        }
        else
        {
            demoEnabled = "TRUE".equals(getSetting("DemoModeEnabled"));

            if (demoEnabled)
            {
                String language = getLanguageCode();
                setTextBuffer("MenuItem-");
                logBuffer.append(language);
                demoMenuItem = getSetting(logBuffer.toString());
                setTextBuffer("Url-");
                logBuffer.append(language);
                demoUrl = getSetting(logBuffer.toString());
            }
        }
    }

    public static String getDemoMenuItem()
    {
        return demoMenuItem;
    }

    public static final String getDemoText()
    {
        if (isDemoEnabled())
        {
            return getHelpText();
        }

        return null;
    }

    public static void openDemoLink()
    {
        demoLinkHandle = initStore(4, demoUrl, null, getString(6), getString(70), getString(71));
    }

    public static boolean isDemoLinkReady()
    {
        return isCurrentId(demoLinkHandle);
    }

    public static void clearDemoLink()
    {
        demoLinkHandle = -1;
    }

    public static boolean isDemoMode()
    {
        return isDemoEnabled();
    }

    public static final boolean isDemoEnabled()
    {
        return demoEnabled;
    }

    public static boolean checkDemoState()
    {
        if (isDemoEnabled())
        {
            return isFeatureOn();
        }

        return false;
    }

    public static void resetDemo()
    {
        clearMasks();
    }

    public static String getMenuLabelA()
    {
        return getString(68);
    }

    public static String getMenuLabelB()
    {
        return getString(69);
    }

    public static String getMenuLabelC()
    {
        return getString(67);
    }

    public static boolean isPending()
    {
        return pendingAction2;
    }

    public static boolean canAdvance2()
    {
        int menuValue = getValue2();
        if (getCurrentIndex() != 80 && !allowsInput())
        {
            return false;
        }

        return menuValue == 0;
    }

    public static void handleChoice()
    {
        int slot;

        if ((slot = getSlot(getValue2())) == 31)
        {
            applyFlagB();
        }
        else if (slot == 30)
        {
            applyFlagA();
        }
    }

    public static boolean allowsInput()
    {
        return true;
    }

    public static void applyFlagA()
    {
        pendingAction2 = true;
        setLocked(!isAnyKeyHeld());
        markDirty(true);
    }

    public static void applyFlagB()
    {
        pendingAction2 = true;
        setPaused(!isLeftHeld());
        markDirty(true);
    }

    public static boolean isLegacyDevice()
    {
        return false;
    }

    public static boolean isTrialOnly()
    {
        return false;
    }

    public static void refreshIfReady()
    {
        if (hasChanged())
        {
            resetState3();
        }
    }

    public static final int decodeSaveData(byte[] data, int pos)
    {
        if (isDemoEnabled())
        {
            return pos;
        }

        // 100076 marks the start of the save block
        int afterId = writeInt(data, writeInt(data, pos, 100076), batchIndex);
        killCount = layoutMode;
        int afterKill = writeInt(data, afterId, killCount);

        for (int n = 4; --n >= 0;)
        {
            afterKill = writeInt(data, writeInt(data, writeBoolean(data, writeBoolean(data, afterKill, isFlagI(n)), isFlagJ(n)), heldBuffs[n]), colOffsets[n]);
        }

        int result = writeByte(data, writeState(data, loadNextState(data, writeBoolean(data, writeBoolean(data, writeByte(data, afterKill, (int) alertFlags), canSave), cheatUsed))), (int) (byte) getStatusByte());
        pendingAction2 = false;
        return result;
    }

    public static final int loadSaveData(byte[] data, int pos)
    {
        if (isDemoEnabled())
        {
            resetSaveState();
            return pos;
        }

        int marker = readInt(data, pos);
        pos += 4;

        if (marker != 100076)
        {
            resetSaveState();
            return pos;
        }

        batchIndex = readInt(data, pos);
        pos += 4;
        killCount = readInt(data, pos);
        pos += 4;

        for (int n = 4; --n >= 0;)
        {
            boolean flagI = readBoolean(data, pos);
            pos++;
            boolean flagJ = readBoolean(data, pos);
            pos++;
            setFlagI(n, flagI);
            setFlagJ(n, flagJ);
            heldBuffs[n] = readInt(data, pos);
            pos += 4;
            colOffsets[n] = readInt(data, pos);
            pos += 4;
        }

        alertFlags = readByte(data, pos);
        pos++;
        canSave = readBoolean(data, pos);
        pos++;
        cheatUsed = readBoolean(data, pos);
        pos++;

        int next = readState(data, readHeader(data, pos));
        boolean anyKey = isAnyKeyHeld();

        byte value = readByte(data, next);
        next++;

        resetSlot((int) value);
        setLocked(anyKey);

        return next;
    }

    public static final void resetSaveState()
    {
        resetFlags();
        clearMasks();
        resetScroll();
        resetStats();
        buildBitTable();
        resetState();
        resetEventState();
        cheatUsed = false;
    }

    public static boolean hasMultipleItems()
    {
        if (getLanguageCount() > 1)
        {
            return true;
        }

        return false;
    }

    public static int getItemCount()
    {
        return getLanguageCount();
    }

    public static String getNamedItem(int index)
    {
        return getAllLanguageNames()[index];
    }

    public static void resetLevel()
    {
        finishLoad();
        requestRefresh();
    }

    public static void goToStartPoint()
    {
        goToStart();
    }

    public static void restoreScroll()
    {
        setSetting(getLanguageIndex());
    }

    public static boolean hasPendingChange()
    {
        if (getSelectedSetting() != getLanguageIndex())
        {
            return true;
        }

        return false;
    }

    public static final void initSearchArrays()
    {
        openNodes = new long[256];
        closedNodes = new long[256];
    }

    // Returns 1 when the goal is reached, 2 when a partial path was traced, 0 otherwise.
    public static final int findPath(int unit, int goalX, int goalY, boolean flag)
    {
        if (openNodes == null)
        {
            initSearchArrays();
        }

        openCount = 0;
        closedCount = 0;

        byte startCol = unitCol[unit];
        byte startRow = unitRow[unit];
        int targetX = unitX[unit];
        int targetY = unitY[unit];

        pendingF = startCol;
        pendingG = startRow;
        projectIsoTopLeft(startCol, startRow);
        projectHalf(drawX, drawY);

        int dirFlags = dominantAxisFlags(targetX - drawX, targetY - drawY);
        pendingD = startCol + dirX(dirFlags);
        pendingE = startRow + dirY(dirFlags);

        addNode(-1, startCol, startRow, startCol, startRow, goalX, goalY);

        int bestX;
        int bestY;
        boolean keepGoing;

        do
        {
            int best;

            if ((best = findMinIndex(openNodes, openCount)) == -1)
            {
                return 0;
            }

            bestX = getNodeX(openNodes, best);
            bestY = getNodeY(openNodes, best);

            int parent;

            if ((parent = popOpenNode(best)) == -1)
            {
                int last = closedCount - 1;

                if (tracePath(unit, getNodeX(closedNodes, last), getNodeY(closedNodes, last)))
                {
                    return 2;
                }

                return 0;
            }

            if (getNodeCost(closedNodes, best) > 256)
            {
                if (tracePath(unit, bestX, bestY))
                {
                    return 2;
                }

                return 0;
            }

            if (bestX == goalX && bestY == goalY)
            {
                if (tracePath(unit, bestX, bestY))
                {
                    return 1;
                }

                return 0;
            }

            if (keepGoing = expandNode(unit, parent, bestX, bestY, bestX, bestY - 1, goalX, goalY, flag))
            {
                keepGoing = expandNode(unit, parent, bestX, bestY, bestX + 1, bestY, goalX, goalY, flag);
            }

            if (keepGoing)
            {
                keepGoing = expandNode(unit, parent, bestX, bestY, bestX, bestY + 1, goalX, goalY, flag);
            }

            if (keepGoing)
            {
                keepGoing = expandNode(unit, parent, bestX, bestY, bestX - 1, bestY, goalX, goalY, flag);
            }
        }
        while (keepGoing);

        tracePath(unit, bestX, bestY);
        return 2;
    }

    private static final boolean tracePath(int unit, int x, int y)
    {
        clearMoves(unit);
        byte startCol = unitCol[unit];
        byte startRow = unitRow[unit];
        int lastDir = -1;
        int dir;

        for (; x != startCol || y != startRow; x += dirX(dir), y += dirY(dir))
        {
            int found;
            if ((found = findNodeIndex(closedNodes, closedCount, x, y)) < 0) return false;

            dir = getNodeDir(closedNodes, found);
            if (lastDir < 0 || dir != lastDir) addMove(unit, (byte) x, (byte) y);
            lastDir = dir;
        }

        return true;
    }

    private static final boolean expandNode(int unit, int parent, int fromX, int fromY, int x, int y, int goalX, int goalY, boolean flag)
    {
        if (findNodeIndex(closedNodes, closedCount, x, y) != -1)
        {
            return true;
        }

        if (!canPlaceAt(unitSide[unit], x, y, unit, flag))
        {
            int slot;

            if ((slot = findNodeIndex(openNodes, openCount, x, y)) == -1)
            {
                if (!addNode(parent, fromX, fromY, x, y, goalX, goalY))
                {
                    return false;
                }
            }
            else
            {
                int oldCost = getNodeG(openNodes, slot);
                int newCost;

                // A cheaper route to an open node replaces its costs and direction
                if ((newCost = getNodeG(closedNodes, parent) + 1) < oldCost)
                {
                    long step = getNodeStep(openNodes, slot);
                    long dirFlags = dominantAxisFlags(fromX - x, fromY - y);
                    openNodes[slot] = (long) x << 36 | (long) y << 28 | newCost + step << 20 | newCost << 12 | step << 4 | dirFlags;
                }
            }
        }

        return true;
    }

    private static final boolean addNode(int parent, int fromX, int fromY, int x, int y, int goalX, int goalY)
    {
        if (openCount == 256)
        {
            return false;
        }

        int penalty;

        if (fromX == pendingF && fromY == pendingG && x == pendingD && y == pendingE)
        {
            penalty = 1;
        }
        else
        {
            penalty = 4;
        }

        int parentDir = parent < 0 ? 0 : getNodeDir(closedNodes, parent);
        long dirBits;

        if ((dirBits = dominantAxisFlags(fromX - x, fromY - y)) != parentDir)
        {
            penalty++;
        }

        long gCost = parent == -1 ? 0 : getNodeG(closedNodes, parent) + penalty;
        int dx;
        int dy;
        long hCost = ((dx = x - goalX) < 0 ? -dx : dx) + ((dy = y - goalY) < 0 ? -dy : dy);
        openNodes[openCount] = (long) x << 36 | (long) y << 28 | gCost + hCost << 20 | gCost << 12 | hCost << 4 | dirBits;
        openCount++;
        return true;
    }

    private static final int popOpenNode(int index)
    {
        if (closedCount == 256)
        {
            return -1;
        }

        long node = openNodes[index];

        if (openCount > index + 1)
        {
            shiftLongs(openNodes, index + 1, openCount - index - 1);
        }

        openCount--;
        closedNodes[closedCount] = node;
        closedCount++;
        return closedCount - 1;
    }

    private static final int findMinIndex(long[] nodes, int count)
    {
        int minCost = Integer.MAX_VALUE;
        int best = -1;

        for (int k = count - 1; k >= 0; k--)
        {
            int cost;

            if ((cost = getNodeCost(nodes, k)) < minCost)
            {
                minCost = cost;
                best = k;
            }
        }

        return best;
    }

    private static final int findNodeIndex(long[] nodes, int count, int x, int y)
    {
        for (int k = count - 1; k >= 0; k--)
        {
            if (getNodeX(nodes, k) == x && getNodeY(nodes, k) == y)
            {
                return k;
            }
        }

        return -1;
    }

    // Node layout: x at bit 36, y at 28, total cost at 20, path cost at 12, heuristic at 4, direction in the low 4 bits.
    private static final int getNodeX(long[] nodes, int index)
    {
        return (int) ((0xff000000000L & nodes[index]) >> 36);
    }

    private static final int getNodeY(long[] nodes, int index)
    {
        return (int) ((0xff0000000L & nodes[index]) >> 28);
    }

    private static final int getNodeCost(long[] nodes, int index)
    {
        return (int) ((0xff00000L & nodes[index]) >> 20);
    }

    private static final int getNodeG(long[] nodes, int index)
    {
        return (int) ((0xff000L & nodes[index]) >> 12);
    }

    private static final int getNodeStep(long[] nodes, int index)
    {
        return (int) ((0xff0L & nodes[index]) >> 4);
    }

    private static final int getNodeDir(long[] nodes, int index)
    {
        return (int) (0xfL & nodes[index]);
    }

    public static final boolean isKeyCode89(int key)
    {
        if (key == 89)
        {
            return true;
        }

        return false;
    }

    public static final boolean isKeyCode91(int key)
    {
        if (key == 91)
        {
            return true;
        }

        return false;
    }

    public static final void setCurrentLevel(int level)
    {
        queueWave(level, true, false);
        selectedItem = level;
        activeItem = level;
        inputLocked = true;
        setMode(80);
    }

    public static final void resetGameState(boolean flag)
    {
        eventBits = 67108863;
        setTimer(Integer.MAX_VALUE);
        keyState = -1;
        savedFlagB = -1;
        savedFlagC = -1;

        if (!flag)
        {
            cellCount = -1;
            cursorX = -1;
        }
    }

    public static final boolean isNoneSelected()
    {
        for (int i = 4; --i >= 0;)
        {
            if (getCell(difficulty, i) >= 0)
            {
                return false;
            }
        }

        return true;
    }

    public static final boolean hasActiveSelection()
    {
        for (int i = 4; --i >= 0;)
        {
            byte cell;
            if ((cell = getCell(difficulty, i)) >= 0
                && !isBitC(attackCooldown[cell]))
            {
                return true;
            }
        }

        return false;
    }

    public static final void renderSelection()
    {
        if (dirRight > 0 && dirFire < 0)
        {
            int target = hitCount - dirRight + 1;
            for (int row = 1; dirFire < 0 && row <= 4; row++)
            {
                for (int col = 0; dirFire < 0 && col <= 6; col++)
                {
                    int index = toIndex(col, row);
                    if (bufferD[index] == target)
                    {
                        alignByte = (byte) row;
                        dirFire = (byte) col;
                    }
                }
            }
        }

        int scroll = scrollBy(screenWidth, 0, 400);

        long packed = drawPanel(true, false, getString(214), getLabel(dirFire, alignByte), false, (byte) 2, false, false, true, scroll, scroll, false);
        queueCommand(4503771435499674L, scroll, 0);

        Graphics graphics = AppTHQPrison.graphics;
        int left = unpackLeft(packed);
        int top = unpackTop(packed);
        int width = unpackWidth(packed);
        int heightValue = unpackHeight(packed);
        int translated;

        if ((translated = keyCodeByte >= 0 ? 1 : 0) != 0)
        {
            graphics.translate(left, top);
        }
        else
        {
            pushClip(left, top, width, heightValue);
        }

        if (keyCodeByte >= 0)
        {
            drawTitle(width, heightValue);
        }
        else if (dirLeft >= 0)
        {
            drawSubtitle(width, heightValue);
        }
        else if (dirUp >= 0)
        {
            drawIcon(graphics, width);
        }
        else if (dirRight >= 0)
        {
            drawSprite(graphics, width, heightValue, false);
        }
        else if (altDirection2 >= 0 || altDirection >= 0)
        {
            boolean altFirst = altDirection2 >= 0;
            drawAltSprite(graphics, width, heightValue, altFirst, altFirst ? altDirection2 : altDirection);
        }

        if (translated != 0)
        {
            graphics.translate(-left, -top);
        }
        else
        {
            popClip();
        }

        popClip();
        finishFade(true);
        markDirty(true);
    }

    public static final boolean hasExtraLives()
    {
        if (dirRight > 1)
        {
            return true;
        }

        return false;
    }

    public static final void decrementLives()
    {
        dirRight--;
    }

    public static final void applyPending()
    {
        if (dirDown >= 0)
        {
            clearUnit(dirDown);
        }
    }

    public static final void clearSelection()
    {
        dirFire = alignByte = dirDown = -1;
        deadline = getTicks();
    }

    public static final boolean isDirectionSet()
    {
        if (keyCodeByte >= 0)
        {
            return true;
        }

        return false;
    }

    public static void commitDirection()
    {
        currentLevel = keyCodeByte;
        resetSession();
    }

    private static final void drawIcon(Graphics graphics, int x)
    {
        if (dirDown < 0)
        {
            dirDown = (byte) createRandomUnit(0 + dirUp, 2);
        }

        byte dir = dirDown;
        drawSlotSprite(graphics, dir, slotState[dir], x >> 1, centerOffset(8), false, false, true);
    }

    public static final boolean hasNoInput()
    {
        if (keyCodeByte < 0
            && dirLeft < 0
            && dirUp < 0
            && dirRight < 0
            && altDirection2 < 0
            && altDirection < 0)
        {
            return false;
        }

        return true;
    }

    public static final int loadNextState(byte[] data, int pos)
    {
        int next = writeByte(data, writeByte(data, writeByte(data, writeByte(data, pos, (int) keyState), hitCount), (int) savedFlagB), (int) savedFlagC);

        for (int n = 4; --n >= 0;)
        {
            next = writeByte(data, next, (int) hintTiles[n]);
        }

        return writeInt(data, writeInt(data, next, cursorX), cellCount);
    }

    public static final int readHeader(byte[] data, int pos)
    {
        keyState = readByte(data, pos);
        pos++;

        setTimer(readByte(data, pos));
        pos++;
        savedFlagB = readByte(data, pos);
        pos++;
        savedFlagC = readByte(data, pos);
        pos++;

        for (int n = 4; --n >= 0;)
        {
            hintTiles[n] = readByte(data, pos);
            pos++;
        }

        cursorX = readInt(data, pos);
        pos += 4;
        cellCount = readInt(data, pos);
        pos += 4;

        return pos;
    }

}

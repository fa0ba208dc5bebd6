import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static int runState;
    public static Graphics graphics;
    public static int screenWidth;
    public static String currentText;
    public static int displayFlags;
    public static int loopCounter;
    public static int inputState;
    private static byte[][] resourceTables;
    public static int pageIndex;
    /**
     * Volatile, so writes are visible across threads without locking.
     */
    public static volatile int threadState;
    private static boolean initialized;
    public static int stageWidth;
    public static StringBuffer logBuffer;
    public static int stageHeight;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int offsetY;
    private static String lastMessage;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int listPosition;
    public static int listDuration;
    public static int listStart;
    public static int listEnd;
    public static int activeIndex;
    public static byte menuState;
    public static byte energy;
    public static int anchorX;
    public static int adjustY;
    public static int adjustZ;
    public static int cameraY;
    public static byte pendingKey;
    public static int lastIndex;
    public static int turnCount;
    public static int lastUnitIndex;
    public static int unitCapacity;
    public static int randomSeed;
    public static int[] tickHistory;
    public static int[] indexTable;
    public static byte[] randomTable;
    public static byte[] levelFlags;
    public static byte loadStage;
    public static int menuCursor;
    public static int pendingCommand;
    public static byte[] eventFlags;
    public static int pendingTarget;
    public static final byte[] sideTable;
    public static final byte[] kindTable;
    public static int statMoves;
    public static int statTurns;
    public static int statKills;
    public static int statBonus;
    public static int statLosses;
    public static int statTime;
    public static byte[] cellTypes;
    public static byte[] cellStates;
    public static int fadeLevel;
    public static int roundCount;
    public static int moveCount;
    public static byte[][] levelData;
    public static byte activeSide;
    public static byte[] selectionFlags;
    public static String[] labels;
    public static byte[] inputBuffer;
    public static byte currentSide;
    public static byte[] flagBits;
    public static byte[] pendingFlags;
    public static int modeIndex;
    public static int pendingBonus;
    public static byte availableCount;
    public static int readyCount;
    public static int[] levelStats;
    public static int boardRows;
    public static int boardCols;
    public static int turnIndex;
    public static int cursorIndex;
    public static int shiftAmount;
    public static int tileFlag;
    public static int roundScore;
    public static int inputValue;
    public static int moveValue;
    public static int percent;
    public static int fieldSize;
    public static int currentTick;
    public static int manaValue;
    public static int lastMarkTick;
    public static int[] keyTable;
    public static int sequenceIndex;
    public static int selectionIndex;
    public static int resetTimer;
    public static int startTimer;
    public static boolean soundEnabled;
    public static int menuSelection;
    public static int currentLevel;
    public static int dropCount;
    public static int errorCode;
    public static String defaultText;
    public static int descriptionIndex;
    public static int clearTimer;
    public static int stageObjectCount;
    public static int choiceIndex;
    public static boolean statsChanged;
    public static int pendingCount;
    private static int[] tempValues;
    private static int[] tempIndices;
    private static int[] tempCounts;
    public static int[] basePalette;
    public static int[] groundPalette;
    public static int[] wallShadePalette;
    public static int[] wallLightPalette;
    public static int[] floorPalette;
    public static int[] brickPalette;
    public static int[] stonePalette;
    public static int[] highlightPalette;
    public static int[] shadowPalette;
    /**
     * 0 is stopped, 1 running and 2 paused, set together with the matching clock call.
     */
    public static int clockState;
    public static GameClock clock;
    /**
     * Tick when the pause menu opened, or -1 when no slide-out timing applies.
     */
    public static int pauseStartTime;
    public static boolean appPaused;
    public static int bonusRank;
    public static int selectionEnd;
    public static int comboCount;
    public static int pendingTurns;
    public static int viewResetTimer;
    public static int slotIndex;
    public static int itemCount;
    public static int roundIndex;
    public static int barWidth;
    public static int tickInterval;
    public static int livesShown;
    public static int dialogState;
    public static int effectCount;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutSpacing;
    public static int layoutMargin;
    public static final int fontHeight;
    public static final int fontWidth;
    public static final int lineSpacing;
    public static final int iconSize;
    public static final int iconOffsetX;
    public static final int iconOffsetY;
    public static final int iconGap;
    public static final int panelWidth;
    public static final int panelHeight;
    public static final int panelPadding;
    public static final int buttonWidth;
    public static final int buttonHeight;
    public static final int barHeight;
    public static final int arrowSize;
    public static final int cursorSize;
    public static final int tileWidth;
    public static final int tileHeight;
    public static final int tileDepth;
    public static final int unitWidth;
    public static final int unitHeight;
    public static final int markerSize;
    public static final int shadowOffset;
    public static final int hudHeight;
    public static final int hudPadding;
    public static final int gaugeWidth;
    public static final int gaugeHeight;
    public static final int textMargin;
    public static final byte[] directionTable;
    public static final int labelMargin;
    public static final int labelY;
    public static final int labelHeight;
    public static final int labelGap;
    public static final int statusX;
    public static final int statusY;
    public static final int statusWidth;
    public static final int statusHeight;
    public static final int menuX;
    public static final int menuY;
    public static final int menuWidth;
    public static final int menuItemHeight;
    public static final int dialogX;
    public static final int dialogY;
    public static final int dialogWidth;
    public static final int dialogHeight;
    public static final int scrollStep;
    public static final int scrollDelay;
    public static final int blinkPeriod;
    public static final int fadeSteps;
    public static int[] selectionCandidates;
    public static int viewWidth;
    public static int viewHeight;
    public static int drawX;
    public static int drawY;
    public static int bufferState;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferW;
    public static int bufferH;
    public static boolean redrawPending;
    public static boolean hidden;
    public static String statusLine;
    public static boolean countValid;
    public static boolean statusPending;
    public static final int[] rankThresholds;
    public static final int[] singleOffsets;
    public static final int[] helpIndices;
    public static final int[] lifeBonuses;
    public static final int[] itemSlots;
    public static final int[] equipSlots;
    public static final int newGameLevel;
    public static int scoreIndex;
    public static boolean startRequested;
    public static boolean gameplayActive;
    public static final byte[] specialSlots;

    /**
     * Reseeding with the same seed gives the same particle layout on every frame, so only progress
     * moves the particles. Particle n starts at progress n * 256 / count and lives while its age
     * is between 1 and 767. Over that life it rises 32 pixels and spreads sideways. For example,
     * with count 4 and progress 300 the ages are 300, 236, 172 and 108. An age of 384 puts a
     * particle 16 pixels above the raised origin.
     */
    public static final void drawParticles(Graphics graphics, int x, int y, int progress, int seed, int count) {
        seedRandom(seed);
        y -= 32;
        x -= 8;
        for (int n = 0; n < count; n++) {
            int age;
            if ((age = progress - (n << 8) / count) > 0 && age < 768) {
                int py = y - age * 32 / 768;
                // Both random draws must stay in this order. The else branch mirrors the two
                // calls.
                plotPoint(graphics, x + ((nextRandom() >> 3) % 16 - 8) * age / 768 + (nextRandom() >> 3) % 16, py, 1);
            } else {
                // keep the random sequence in step for particles that are not drawn
                advanceRandom();
                advanceRandom();
            }
        }
    }

    /**
     * Each 14-entry palette must be allocated before fillPalette runs.
     */
    public static final void initPalettes() {
        basePalette = new int[4];
        basePalette[0] = 0;
        basePalette[1] = 14273440;
        basePalette[2] = 6256756;
        basePalette[3] = 5268305;
        groundPalette = new int[4];
        groundPalette[0] = 7435351;
        groundPalette[1] = 9145715;
        groundPalette[2] = 11251342;
        groundPalette[3] = 13290667;
        wallShadePalette = new int[14];
        wallLightPalette = new int[14];
        fillPalette(wallShadePalette, 7703422, 8291766, 7699889, 6647464, 5792156, 5265549, 4804736, 7703422, 6850724,
                6193052, 5402504, 4743543, 4018789, 3425877);
        fillPalette(wallLightPalette, 7703422, 8032853, 9215306, 10594367, 12106045, 13682214, 14663703, 7703422,
                6650436, 7701562, 8949297, 11573296, 13674022, 14653975);
        floorPalette = new int[14];
        brickPalette = new int[14];
        stonePalette = new int[14];
        fillPalette(floorPalette, 5327446, 6115685, 6969462, 7889031, 8677271, 9399717, 9990832, 7959419, 8353411,
                8747659, 9601179, 10520493, 11111608, 11505600);
        fillPalette(brickPalette, 8616042, 9403753, 10257512, 11832677, 13802081, 14917983, 15837790, 6048579, 7492677,
                8936519, 8936519, 11824458, 12940364, 13990477);
        fillPalette(stonePalette, 8094062, 8686446, 9213551, 10201967, 11388015, 12309616, 12771184, 5790532, 6975303,
                8160329, 8426067, 9479768, 10335579, 10994526);
        highlightPalette = new int[5];
        highlightPalette[0] = 12446297;
        highlightPalette[1] = 13981659;
        highlightPalette[2] = 6271971;
        highlightPalette[3] = 16086094;
        highlightPalette[4] = 16774003;
        shadowPalette = new int[5];
        shadowPalette[0] = 8627766;
        shadowPalette[1] = 9975452;
        shadowPalette[2] = 3898529;
        shadowPalette[3] = 11488046;
        shadowPalette[4] = 13994527;
    }

    /**
     * Writes indices 0..13, so the palette array needs at least 14 entries or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static void fillPalette(int[] palette, int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7,
            int c8, int c9, int c10, int c11, int c12, int c13) {
        palette[0] = c0;
        palette[1] = c1;
        palette[2] = c2;
        palette[3] = c3;
        palette[4] = c4;
        palette[5] = c5;
        palette[6] = c6;
        palette[7] = c7;
        palette[8] = c8;
        palette[9] = c9;
        palette[10] = c10;
        palette[11] = c11;
        palette[12] = c12;
        palette[13] = c13;
    }

    public static boolean isAppPaused() {
        return appPaused;
    }

    public static void setAppPaused() {
        appPaused = true;
    }

    public static void clearAppPaused() {
        appPaused = false;
    }

    public static final int getSceneValue() {
        return clock.state;
    }

    /**
     * -1 marks no pending command, target or pause time. The level stat is set last, after the
     * stage objects are refreshed.
     */
    public static void resetSession() {
        pendingCommand = -1;
        pauseStartTime = -1;
        pendingTarget = -1;
        resetState2();
        refreshStageObjects();
        setStat(0, levelStats[currentLevel]);
    }

    public static void restoreGame() {
        chooseMove();
        // Same energy range of 1..8 as canAdvance.
        if (energy >= 1 && energy <= 8) {
            updateCurrentTileFlag();
        }
        setAnchor(adjustY, adjustZ);
        setNeedsRedraw(true);
        lastIndex = currentTick;
        // When the sides differ, the field is rebuilt and loadStage restarts at 1 before totals
        // are recomputed.
        if (currentSide != activeSide) {
            resetField();
            loadStage = 1;
            recomputeTotals();
        }
        resetMode();
        initEffects();
    }

    public static void startLevel() {
        clock.start();
        clockState = 1;
        startNewGame();
        resetBits();
        resetFlags2();
    }

    public static void refreshScreen() {
        showMenu2();
        stopCurrent();
    }

    public static void markStarted() {
        startRequested = true;
    }

    public static void showMenu2() {
        setMenuVisible(true);
    }

    public static void showMenuIfSelected() {
        setMenuVisible(menuSelection >= 0);
    }

    /**
     * pauseStartTime records the tick the menu opened, and drawBonusLabel uses it for its
     * slide-out. -1 turns the slide off. clockState 2 makes updateMenu do nothing until the clock
     * is restarted.
     */
    public static final void setMenuVisible(boolean z) {
        clock.pause();
        clockState = 2;
        pauseStartTime = z ? getTicks() : -1;
    }

    public static void startGameplay() {
        clock.start();
        clockState = 1;
        retryCurrent();
        if (energy >= 1 && energy <= 8) {
            updateCurrentTileFlag();
        }
        startRequested = true;
        gameplayActive = true;
        choiceIndex = 1;
        resetBits();
        resetFlags2();
    }

    public static void stopScreen() {
        clock.stop();
        clockState = 0;
    }

    /**
     * False while a unit is selected or menuState is 7. Otherwise energy must be within 1..8.
     */
    public static boolean canAdvance() {
        if (activeIndex >= 0) {
            return false;
        }
        if (menuState != 7) {
            byte b;
            if ((b = energy) >= 1 && b <= 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isKeyUpHeld() {
        return isFlagSet(321);
    }

    public static boolean canContinue() {
        if (!isReady() && !isFlagSet(349) && percent < 0) {
            return true;
        }
        return false;
    }

    /**
     * Each call also runs pickRandomNext, so this advances random state and is not a pure query.
     */
    public static boolean isSoundOn() {
        pickRandomNext();
        return testAndClearFlag(8);
    }

    public static boolean isFirstLevel() {
        if (currentLevel == 0 && !isFlagI(currentLevel)) {
            return true;
        }
        return false;
    }

    public static boolean isLevelDone2() {
        return testAndClearFlag(2);
    }

    public static boolean isLevelVisited() {
        return isFlagI(currentLevel);
    }

    public static boolean isLevelLocked() {
        return isFlagJ(currentLevel);
    }

    public static void refreshMenu() {
        updateMenu(clockState != 0);
    }

    /**
     * Does nothing while paused. With flag set or a special key it retries the current entry,
     * otherwise it returns to the start.
     */
    public static final void updateMenu(boolean flag) {
        if (clockState != 2) {
            pageIndex = 0;
            int i = getCurrentIndex();
            if (flag || isSpecialKey(i)) {
                retryCurrent();
            } else {
                goToStart();
            }
            redrawPanel();
        }
    }

    public static void resetPage() {
        pageIndex = 0;
        startNewGame();
    }

    public static boolean supportsSound() {
        return true;
    }

    public static boolean supportsVibration() {
        return false;
    }

    public static boolean supportsPause() {
        return true;
    }

    public static boolean supportsSave() {
        return true;
    }

    public static boolean hasNextPage() {
        return checkTrial();
    }

    /**
     * Returns an empty string when there is no k-th available entry.
     */
    public static String getLabel(int k) {
        int i = 0;
        if ((i = findNthAvailable(k)) < 0) {
            return "";
        }
        return labels[i];
    }

    public static void flushText() {
        tryStart2();
    }

    public static int getPageSize() {
        return 5;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * True when either readyCount or pendingBonus is positive.
     */
    public static boolean hasDelay() {
        if (readyCount <= 0 && pendingBonus <= 0) {
            return false;
        }
        return true;
    }

    public static void tickIfReady() {
        if (isAtPhase()) {
            return;
        }
        finishLevel(false);
    }

    /**
     * Code 256 is formatted with the current score. Every other code is looked up in the string
     * table as it is.
     */
    public static void updateErrorText() {
        errorCode = getStatusCodeA();
        if (errorCode == 256) {
            defaultText = buildMessage(256, intToString(getScore(scoreIndex)), null, null, null, null, null, null, null);
            return;
        }
        defaultText = getString(errorCode);
    }

    /**
     * Interpolates listPosition from listStart to listEnd over listDuration. Key 81 is queued only
     * once elapsed time exceeds the duration, not when it equals it.
     */
    public static void updateListIndex() {
        int i = getElapsed2();
        listPosition = stepTowardsA(listStart, listEnd, i, listDuration);
        if (i > listDuration) {
            setPendingKey(81);
        }
    }

    /**
     * Messages start at string 193.
     */
    public static String getMessage(int j) {
        return getString(193 + j);
    }

    /**
     * Page 0 is the ranking, with the current total inserted once above the first stored entry it
     * strictly beats. Ties stay below the stored entry. rank does not advance on the inserted row,
     * so later entries shift down one place and the 20th stored entry is not shown. For example,
     * stored 50, 40, 30 and total 45 give "1: 50|{h}2: 45 *|3: 40|4: 30|...". Later pages read
     * table pageIndex - 1 and mark entries where isBitClear holds. Rows end in "|", "{h}" starts a
     * highlighted row, and " *" ends it.
     */
    public static String buildLog() {
        logBuffer.setLength(0);
        appendTagged(logBuffer, pageIndex + 1, getPageSize(), getPlayerName());
        if (pageIndex > 0) {
            for (int i = 1; i <= 20; i++) {
                boolean highlighted;
                if (highlighted = isBitClear(pageIndex - 1, i - 1)) {
                    logBuffer.append("{h}");
                }
                logBuffer.append(new StringBuffer().append(i).append(": ").toString());
                logBuffer.append(getBitValue(pageIndex - 1, i - 1));
                if (highlighted) {
                    logBuffer.append(" *");
                }
                logBuffer.append("|");
            }

        } else {
            int rank = 0;
            int total = sumStatTotals();
            boolean inserted = false;
            for (int j = 1; j <= 20; j++) {
                int entry = readBitTableAux(rank);
                if (total > entry && !inserted) {
                    inserted = true;
                    logBuffer.append("{h}");
                    logBuffer.append(new StringBuffer().append(j).append(": ").toString());
                    logBuffer.append(total);
                    logBuffer.append(" *");
                    logBuffer.append("|");
                } else {
                    logBuffer.append(new StringBuffer().append(j).append(": ").toString());
                    logBuffer.append(entry);
                    logBuffer.append("|");
                    rank++;
                }
            }

        }
        return logBuffer.toString();
    }

    public static void advanceSelection() {
        advanceSector(tryShiftAndReset(4, currentLevel));
    }

    public static void updateBest() {
        handleInput();
    }

    public static boolean isLevelBest() {
        return hasNoInput2();
    }

    public static void updateBestTime() {
        commitMove();
    }

    public static void updateBonus() {
        markLastTick();
    }

    public static void setFade2() {
        commitDirection();
    }

    public static void setFade(int i) {
        setFadeLevel(i);
    }

    public static void redrawPanel() {
        clearSelectedSlot();
    }

    public static void updateCells() {
        updateDescription();
    }

    public static void updateHover() {
        selectGlyph();
    }

    public static String getName() {
        return buildScreenTitle();
    }

    /**
     * A negative code marks an error.
     */
    public static boolean hasError() {
        if (errorCode < 0) {
            return true;
        }
        return false;
    }

    public static boolean isBoardFull() {
        return hasSingles();
    }

    public static void updateScroll2() {
        finishSelection();
    }

    public static void updateText() {
        resetSelection2();
    }

    public static void updateIcons() {
        resetRound();
    }

    public static String getTitle() {
        return buildScreenTitle();
    }

    public static String getSubtitle() {
        return buildScreenTitle();
    }

    public static void updatePanel() {
        addRankBonus();
    }

    public static boolean isPanelOpen() {
        return hasPendingScreen();
    }

    public static boolean isIconVisible() {
        return isSelectableCell();
    }

    public static boolean isTileEmpty() {
        return isOtherSelectionAvailable();
    }

    public static void updateTiles() {
        resetBoard();
    }

    public static boolean isMoveValid() {
        return isIdleOrReady();
    }

    public static void updateBoard() {
        loadHeroMana();
    }

    public static void updateLayout() {
        clearSelection();
    }

    public static boolean isBonusActive() {
        return isSpecialSlot();
    }

    public static void updateBonuses() {
        resetCursor();
    }

    public static boolean isBonusTimed() {
        return isItemSlot();
    }

    public static void updateBonusDisplay() {
        tryShift();
    }

    public static boolean isBonusFlagged() {
        return isEquipSlot();
    }

    public static void updateTimers() {
        advanceTurn();
    }

    public static void updateCombo() {
        clearSelection3();
    }

    public static void updateStartPosition() {
        decrementLives();
    }

    public static void updateDrop() {
        beginTurn();
    }

    public static void updateBlink() {
        updateTick();
    }

    public static void updateFlash() {
        tryStart();
    }

    public static boolean isCurrentSelectable() {
        return canSelectCurrent();
    }

    public static void updateWobble() {
        resetDialog();
    }

    public static int getStatusCodeA2() {
        return 2;
    }

    public static void updateOffset() {
        resetBoardView();
    }

    public static boolean hasExtraLives() {
        return hasExtraLives2();
    }

    public static void updateKeys() {
        markGameOver();
    }

    public static boolean isSelectionActive() {
        return hasActiveSelection();
    }

    public static void updateScreen() {
        redrawItems();
    }

    public static void updateFrame() {
        runTick();
    }

    public static void updateAnim() {
        resetRound2();
    }

    public static boolean canShowHelp() {
        return isHelpAvailable();
    }

    public static boolean tutorialFinished() {
        return isTutorialDone();
    }

    public static boolean canMoveInDirection() {
        return isDirectionValid();
    }

    public static boolean rankReached() {
        return isRankReached();
    }

    public static boolean isSetUp() {
        return isInitialized();
    }

    public static void updateData() {
        clearFlagsA();
    }

    public static boolean hasEvent() {
        return hasPendingEvent();
    }

    public static void updateHud() {
        applyEnergyRegen();
    }

    public static void updateTitle() {
        cancelPending();
    }

    /**
     * Setting flag 321 here makes isKeyUpHeld return true once this text has been fetched.
     */
    public static String getStatusText2() {
        setFlag2(321, true);
        return getString(321);
    }

    public static String getHelpText2() {
        return getString(268);
    }

    public static void updateCamera() {
        redrawStatusPlaceholder();
    }

    public static void updateColumns() {
        refreshColumns();
    }

    public static boolean isDataReady() {
        return isCellReady();
    }

    public static String getCachedName() {
        return buildStatusText();
    }

    public static void selectCurrentNow() {
        selectCurrent();
    }

    public static void startTurnNow() {
        startTurn();
    }

    public static boolean hasKindAvailable() {
        return hasKind();
    }

    public static int getBusyState() {
        return getCount();
    }

    public static boolean isSideAvailable() {
        return isSideReady();
    }

    /**
     * The step lies in 0..period-1, taken from phase when phase is not negative, else from
     * currentTick. period must not be zero. The ellipse's height is its width shifted right by
     * shift, so shift 1 halves it. Drawing it five times with one-pixel offsets in a plus shape
     * thickens the outline.
     */
    public static final void drawSpinner(int x, int y, int size, int shift, int color, int phase, int period) {
        if (hidden) {
            return;
        }
        Graphics g = graphics;
        int step = phase >= 0 ? phase % period : currentTick % period;
        setColor(g, color);
        int width;
        int height = (width = sinTimes(step * 128 / period, size)) >> shift;
        int left = x - width / 2;
        int top = y - height / 2;
        drawArc(g, left, top, width, height, 0, 360);
        drawArc(g, left - 1, top, width, height, 0, 360);
        drawArc(g, left + 1, top, width, height, 0, 360);
        drawArc(g, left, top - 1, width, height, 0, 360);
        drawArc(g, left, top + 1, width, height, 0, 360);
    }

    /**
     * Default view size of 176 by 220.
     */
    public static final void setDefaultSizeValues() {
        viewWidth = 176;
        viewHeight = 220;
    }

    public static final void clearBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * The buffer is at least the view size. It is dropped only when its size changes, so
     * createBuffer rebuilds it at the new size on the next frame.
     */
    public static final void computeBufferSize() {
        int i = max(viewWidth, iconOffsetX * 2);
        int j = max(viewHeight, iconOffsetY * 5);
        int k = bufferW;
        int l = bufferH;
        bufferW = i;
        bufferH = j;
        if (backBuffer != null && (bufferW != k || bufferH != l)) {
            clearBuffer();
        }
    }

    public static final void createBuffer() {
        if (backBuffer == null) {
            // A new image starts blank, so a full redraw is requested.
            backBuffer = Image.createImage(bufferW, bufferH);
            backGraphics = backBuffer.getGraphics();
            setNeedsRedraw(true);
        }
    }

    public static final void setNeedsRedraw(boolean flag) {
        redrawPending = flag;
    }

    // Isometric tile corner and centre positions, written to drawX / drawY
    public static final void projectIsoTopLeft(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + (tileHeight >> 1);
    }

    public static final void projectIsoTop(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1);
    }

    public static final void projectIsoRight(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1) + (tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + (tileHeight >> 1);
    }

    public static final void projectIsoLeft(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1) - (tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + (tileHeight >> 1);
    }

    public static final void projectIsoBottom(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + tileHeight;
    }

    // Screen position back to tile coordinates
    public static final void projectFixed(int i, int j) {
        int k = 1024 * i / tileWidth;
        int l = 1024 * j / tileHeight;
        drawX = (k + l) / 1024;
        drawY = (l - k) / 1024;
    }

    /**
     * Inputs are 12-bit fixed point. fromFixed is an arithmetic shift, so negative results round
     * down, unlike the division in projectFixed.
     */
    public static final void projectScaled(int i, int j) {
        drawX = fromFixed(i * 2 / 2 - j * 2 / 2);
        drawY = fromFixed(i * 1 / 2 + j * 1 / 2);
    }

    /**
     * The result stays in 12-bit fixed point. Call fromFixed on drawX and drawY to get whole
     * units.
     */
    public static final void projectHalf(int i, int j) {
        int k = toFixed(i);
        int l = toFixed(j);
        drawX = (2 * l + 1 * k) / 2;
        drawY = (2 * l - 1 * k) / 2;
    }

    /**
     * 12 fractional bits, so 1.0 is 4096. Values of magnitude 524288 or more overflow int.
     */
    public static final int toFixed(int i) {
        return i << 12;
    }

    public static final int fromFixed(int i) {
        return i >> 12;
    }

    public static final void drawFrame(boolean flag) {
        boolean markersMode = getCurrentIndex() == 15;
        // Cleared each frame so drawSpinner draws during this frame.
        hidden = false;
        // The buffer is created lazily on the first frame or after clearBuffer, and chooseMove
        // then runs once for it.
        if (backBuffer == null) {
            createBuffer();
            chooseMove();
        }
        Graphics g = graphics;
        Graphics g1 = backGraphics;
        int k = bufferW;
        int l = bufferH;
        setColor(g, 2238248);
        fillRectangle(g, 0, 0, screenWidth, screenHeight);
        int selected = activeIndex;
        // Shift binds looser than minus, so this is (viewWidth - k) >> 1, half of any excess of
        // the view over the buffer. For example, viewWidth 176 and a buffer width of 200 give
        // max(0, -12) = 0, so ox = 88 - cameraX.
        int ox = (viewWidth >> 1) - cameraX - max(0, viewWidth - k >> 1);
        int oy = (viewHeight >> 1) - cameraY - max(0, viewHeight - l >> 1);
        g.translate(ox, oy);
        // The back buffer is repainted only when marked dirty. Otherwise last frame's image is
        // reused. drawDialog draws with the origin moved to the buffer centre, and the translate
        // is undone right after.
        if (redrawPending) {
            setColor(g1, 2238248);
            fillRectangle(g1, 0, 0, k, l);
            g1.translate((k >> 1) + 0, (l >> 1) + 0);
            drawDialog(g1, flag);
            g1.translate(-(k >> 1) - 0, -(l >> 1) - 0);
            redrawPending = false;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Offsetting by half the buffer centres the
        // image on the camera origin.
        g.drawImage(backBuffer, -(k >> 1), -(l >> 1), 20);
        g.translate(0, 0);
        drawSprites(g, flag);
        byte state;
        if ((state = menuState) != 7) {
            drawIcon(state);
        }
        if (currentSide != activeSide && markersMode) {
            drawMarkers(graphics);
        }
        if (showTargets && activeIndex >= 0 && activeIndex < unitCount && activeUnit != activeIndex) {
            drawTargetDots(g, selected);
        }
        drawStatusBar();
        renderEffects(g);
        g.translate(0, 0);
        // Undoes the camera offset so the bonus label and gauge are placed in screen coordinates.
        g.translate(-ox, -oy);
        if (currentSide != activeSide) {
            drawBonusLabel(g, selected >= 0 ? selected : activeUnit, menuState);
        }
        drawGauge(g);
    }

    private static void drawIcon(byte byte0) {
        // Code kinds draw a flattened spinner. Phase -1 follows currentTick over a 12-tick cycle.
        drawSpinner(boardX, getAdjustedY(), barWidth >> 1, isCodeKind(byte0) ? 1 : 0, getHighlightColor(), -1, 12);
    }

    /**
     * The unit index must be within 0..lastUnitIndex, or nothing is drawn. While paused with a
     * recorded start tick, the panel slides from 0 toward -64 pixels over 500 ticks and is hidden
     * after that.
     */
    public static final void drawBonusLabel(Graphics g, int i, int j) {
        if (i < 0 || i > lastUnitIndex) {
            return;
        }
        // Keeps a 73-pixel panel plus labelMargin inside the right edge of the view.
        int k = viewWidth - 73 - labelMargin;
        int l = labelY;
        if (clockState == 2 && pauseStartTime >= 0) {
            int elapsed;
            if ((elapsed = getTicks() - pauseStartTime) >= 500) {
                return;
            }
            l += stepTowardsB(0, -64, elapsed, 500);
        }
        drawStatusPanel(g, i, k, l, -1, -1, -1, -1);
    }

}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQPrison instance;
    public static final Object lock = new Object();
    public static int score;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCounter2;
    private static final int[] queue = new int[16];
    private static boolean running;
    private static int[] modeTableA = {0, 1, 0};
    private static int[] directionOffsets = {0, 1, 0};
    private static int[] activeSound = {-1, -1, -1};
    private static final int[] flagBits = new int[421];
    public static int cursorX3;
    public static int index;
    private static boolean isPaused;
    private static boolean forceRefresh;
    private static byte[][] tileData;
    private static byte[][] boardCells;
    private static byte[][] boardMoves;
    private static Image[] images2;
    private static boolean pendingSkip;
    private static byte[] backupData;
    public static int helpScrollStep;
    private static char separator;
    public static int lastKey;
    public static int pageIndex;
    public static int menuCursor;
    public static int screenState;
    /**
     * First visible row of the scrolling list.
     */
    public static int frameCounter4;
    /**
     * Selection index at the last drawList.
     */
    private static int fightLosses;
    /**
     * Index of the current splash screen, 0 to 2.
     */
    private static int escapeTries;
    private static boolean soundEnabled;
    /**
     * Tick at which the current splash started.
     */
    private static int contrabandCount;
    public static int flashPhase;
    /**
     * 0 before initialize, 1 after startGame, 2 after setRunning. It is volatile because paint and
     * the lifecycle callbacks read it outside the main loop.
     */
    public static volatile int frameCounter5;
    private static boolean paused2;
    private static boolean paused1;
    private static boolean paused3;
    public static volatile boolean running2;
    private static byte[][] levelData;
    private static int[] menuOrder;
    private static final GameClock mainLoader;
    private static int currentIndex;
    private static int pendingKey;
    /**
     * -128 marks an empty slot.
     */
    private static int[] cellCounts2;
    private static int[] colorTable2;
    private static int itemTotal;
    private static int baseTime;
    private static int bestTime2;
    private static boolean dirty;
    private static boolean dirtyFull;
    private static boolean busy;
    private static KeyCommand currentMenu;
    private static int comboCount2;
    private static int comboIndex;
    private static boolean dirty2;
    /**
     * For each screen, the screen to return to; 0 means none.
     */
    private static int[] links;
    public static int width;
    public static int height;
    public static int cameraX;
    public static int comboCount;
    public static int bonusCount;
    public static boolean optionFlag;
    public static int hitCount;
    public static int hitCount2;
    public static byte keyCodeByte;
    public static byte alignByte;
    public static boolean hasSave;
    public static int lastLevel;
    public static byte menuState;
    public static byte lockFlag;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte mode;
    public static boolean isTouch;
    public static int cameraAngle;
    public static int pendingAction;
    public static int countAs;
    public static byte[][] cellGrid;
    public static byte[] itemKinds;
    public static byte[] enemyKind;
    public static int[] hpValues;
    public static int[] cooldownTimes;
    public static int[] clock2;
    public static int[] currentKey;
    public static byte[] unitKind;
    public static byte[] colorCells;
    public static byte[] itemLevel;
    public static int[] frameIndexes;
    public static boolean alertFlag;
    public static int colorIndex;
    public static int difficulty;
    public static int lastActionTime;
    public static int anchorIndex;
    public static int bonusAmount;
    public static int bufferEnd;
    public static int bonus;
    public static int bufferLimit;
    public static int currentRow;
    public static int chainCount;
    public static int actionsDone;
    public static int cellCount3;
    public static int lastTick;
    public static GameClock clock;
    public static int hudX2;
    public static int blinkTicks;
    public static int cursorIndexB;
    public static int hudHeight;
    public static int hudPad;
    public static final int metricK;
    public static final int metricL;
    public static final int metricM;
    public static final int metricN;
    public static final int iconOffsetX;
    public static final int iconOffsetY;
    public static final int maxSlots;
    public static final int metricR;
    public static final int metricS;
    public static final int metricU;
    public static final int metricV;
    public static final int metricW;
    public static final int metricX;
    public static final int metricY;
    public static final int metricZ;
    public static final int metricDa;
    public static final int anchorB;
    public static final int anchorC;
    public static final int anchorD;
    public static final int anchorE;
    public static final int anchorF;
    public static final int anchorG;
    public static final int anchorH;
    public static final int anchorI;
    public static final int anchorJ;
    public static final int anchorK;
    public static final int sizeL;
    public static final int sizeM;
    public static final int sizeN;
    public static final int minSlots;
    public static final int sizeP;
    public static final int sizeQ;
    public static final int sizeR;
    public static final int sizeS;
    public static final int sizeT;
    public static final int sizeU;
    public static final int sizeV;
    public static final int sizeW;
    public static final int sizeX;
    public static final int sizeY;
    public static final int sizeZ;
    public static final int sizeAa;
    public static final int sizeAb;
    public static final int sizeAc;
    public static final int sizeAd;
    public static final int sizeAe;
    public static int screenWidth2;
    public static int gridX;
    public static int lastIndex2;
    public static int firstVisible;
    public static int storeIdB;
    public static int deadline;
    public static int lastSelected;
    public static int carouselIndex;
    public static int carouselPrevIndex;
    public static int freeContentTimer;
    public static int cycleLength;
    public static final int colorTop;
    public static final int colorMid;
    public static final int colorShadow;
    public static final int colorHighlight;
    public static final int maxLevels;
    public static final int maxCols;
    public static final int screenWidth3;
    
    // Draws the two soft-key captions; the bar is raised when the text is taller than the default height.
    public static final boolean drawLabels(final boolean b, final String s, final String s2, final boolean b2, final boolean b3) {
        boolean b4 = false;
        final int currentButtonFromCharset = getButtonCode(true, b2);
        String topLabel;
        String bottomLabel;
        if (b) {
            topLabel = s;
            bottomLabel = s2;
        }
        else {
            topLabel = getTopLabel();
            bottomLabel = getBottomLabel();
        }
        int n = 0;
        // Without b3, n stays 0 and the bar keeps its 21-pixel default whatever the font.
        if (b3) {
            final int n2 = 0;
            n = getTextHeight(currentButtonFromCharset) + 8;
        }
        if (topLabel != null) {
            final int n3 = measureText(currentButtonFromCharset, topLabel) + 12;
            // Bar height is at least 21. The top edge moves up by whatever exceeds 21, so the
            // bottom stays at y 218. With text 17 high and b3 set, n = 25 and top = 197 - 4 = 193.
            final int n4 = max(n, 21);
            b4 |= drawCaption(b2, packRect(3, 197 + min(0, 21 - n4), n3, n4), topLabel);
        }
        if (bottomLabel != null) {
            final int n5 = measureText(currentButtonFromCharset, bottomLabel) + 12;
            final int n6 = max(n, 21);
            // Width is the text plus 12 pixels. The right edge stays at x 173, 3 pixels in from x
            // 176, mirroring the top label at x 3.
            b4 |= drawCaption(b2, packRect(173 - n5, 197 + min(0, 21 - n6), n5, n6), bottomLabel);
        }
        // drawCaption always returns false, so this is always false as well.
        return b4;
    }
    
    public static boolean drawCaption(final boolean b, final long n, final String s) {
        drawPacked(n);
        drawFrame2(false, false);
        drawText(getButtonCode(true, b), s, 3);
        popClip();
        return false;
    }
    
    private static final void drawProgress(final String s, final int n, final int n2) {
        int n3 = n;
        int n4 = n2;
        // A zero total would divide by zero in the clip width; both values become 1, so the bar is
        // drawn full.
        if (n4 == 0) {
            n4 = (n3 = 1);
        }
        if (s != null && running2) {
            drawPacked(4222455372709902L);
            drawText(getButtonCode(true, false), s, 3);
            popClip();
        }
        drawPacked(4222528387153929L);
        drawFrame2(false, false);
        saveClip(graphics);
        // The filled width runs from 18 pixels at n3 = 0 to 146 at n3 = n4; at half progress it is
        // (146 + 511) / 8 = 82. 1022 * n3 fits in an int only while n3 is below about 2.1 million,
        // and an n3 above n4 fills past 146.
        setClipRect(graphics, 0, 0, (146 + 1022 * n3 / n4) / 8, 9);
        drawFrame2(true, false);
        restoreClip(graphics);
        popClip();
    }
    
    private static final void drawRows(final long n, final boolean b, final boolean b2) {
        final Graphics instance = graphics;
        drawPacked(n);
        final int n2 = screenWidth / 2;
        final int n3 = b2 ? 0 : (screenHeight - 1);
        // Row i is centred and spans i pixels on each side of the centre. It starts at the top
        // when b2 is true and at the bottom otherwise. With i = 3 it covers n2 - 3 to n2 + 3.
        for (int n4 = unpackHeight(n), i = 0; i < n4; ++i) {
            final int n5 = i * 2;
            final int n6 = n2 - i;
            final int n7 = n3 + (b2 ? i : (-i));
            setColor(instance, b ? 2202329 : 8179711);
            drawHorizontalLine(instance, n6, n7, n6 + n5);
            // Row 0 is one pixel wide and has no inner part to recolour.
            if (i > 0) {
                setColor(instance, b ? 29106 : 16777215);
                drawHorizontalLine(instance, n6 + 1, n7, n6 + n5 - 1);
            }
        }
        popClip();
    }
    
    private static final boolean drawHint(final long n, final long n2, final int n3, final boolean b) {
        drawPackedAt(n, 0, n3);
        drawFrame2(false, false);
        drawRows(n2, true, b);
        popClip();
        return false;
    }
    
    private static final void drawFrame2(final boolean b, final boolean b2) {
        final Graphics instance = graphics;
        setColor(instance, 14279409);
        // The outer edges start one or two pixels in from each corner, so the box comes out
        // rounded.
        fillRectangle(instance, 0, 2, 1, screenHeight - 3);
        fillRectangle(instance, 1, screenHeight - 2, 1, 2);
        fillRectangle(instance, 2, screenHeight - 1, screenWidth - 4, 1);
        fillRectangle(instance, screenWidth - 2, screenHeight - 2, 1, 2);
        fillRectangle(instance, screenWidth - 1, 2, 1, screenHeight - 3);
        setColor(instance, 11387106);
        fillRectangle(instance, 2, screenHeight - 2, screenWidth - 4, 1);
        setColor(instance, b ? 6400478 : 11387106);
        fillRectangle(instance, 1, screenHeight - 3, 1, 1);
        fillRectangle(instance, screenWidth - 2, screenHeight - 3, 1, 1);
        if (b) {
            setColor(instance, 6405867);
            fillRectangle(instance, 1, 0, 1, 1);
            fillRectangle(instance, screenWidth - 2, 0, 1, 1);
        }
        setColor(instance, b ? 29106 : 10479103);
        fillRectangle(instance, 2, 0, screenWidth - 4, 1);
        fillRectangle(instance, 1, 1, screenWidth - 2, screenHeight - 4);
        fillRectangle(instance, 2, screenHeight - 3, screenWidth - 4, 1);
        setColor(instance, b ? 2202329 : 12841215);
        int n = 1;
        // b2 adds a 2-pixel band at the top and pushes the highlight lines down by 2.
        if (b2) {
            fillRectangle(instance, 3, 1, screenWidth - 6, 2);
            n += 2;
        }
        fillRectangle(instance, 4, n, screenWidth - 8, 1);
        ++n;
        fillRectangle(instance, 6, n, screenWidth - 12, 1);
    }
    
    public static final boolean hasSelectionChanged() {
        return (isMenuKeyDown() ? getLanguageIndex() : getSetting()) != fightLosses;
    }
    
    public static final void drawList(final boolean b) {
        final boolean menuKeyDown = isMenuKeyDown();
        int n = getSettingCount();
        int n2 = getSetting();
        int n3 = 16;
        int n4 = b ? 149 : 49;
        if (menuKeyDown) {
            n = getLanguageCount();
            n2 = getLanguageIndex();
            n3 = 21;
        }
        final int n5 = n3 + 1;
        // Rows are n3 high with a 1-pixel gap, and at most seven show. Seven 16-pixel rows give 7
        // * 17 - 1 = 118.
        final int n6 = min(7, n) * n5 - 1;
        if (menuKeyDown) {
            // The language list is centred on y 110, half of the 220-pixel screen.
            n4 = 110 - (n6 >> 1);
        }
        // Keep the selected entry inside the seven visible rows.
        if (fightLosses != n2) {
            if (n2 < frameCounter4) {
                frameCounter4 = n2;
            }
            if (n2 >= frameCounter4 + 7) {
                frameCounter4 = n2 - 7 + 1;
            }
        }
        // Only true when fewer than seven entries exist or the window start is stale; the first
        // visible row then falls back to 0.
        if (frameCounter4 + 7 > n) {
            frameCounter4 = max(0, 0);
        }
        final int visibleCount = min(7, n);
        final int n7 = 0;
        if (frameCounter4 > 0) {
            drawHint(22799640618270729L, 24207024091103235L, n4 - 1 - 9 - 39, true);
        }
        // The arrows are shown only when entries are hidden above or below the window.
        if (frameCounter4 + 7 < n) {
            drawHint(22800207553953801L, 24207591026786307L, n4 + n6 + 1 - 171, false);
        }
        // An empty list draws no rows. With fewer than seven entries, only n rows are drawn.
        for (int i = 0; i < visibleCount; ++i) {
            final long rect = packRect(15, n4 + i * n5, 146, n3);
            String s;
            if (menuKeyDown) {
                s = getAllLanguageNames()[i + frameCounter4];
            }
            else {
                s = getStringSetting(i + frameCounter4);
            }
            drawItem(rect, i + frameCounter4, s, n2, false);
        }
        // Remembered so the next draw, and hasSelectionChanged, can tell whether the selection
        // moved.
        fightLosses = n2;
    }
    
    public static final void drawItem(final long n, final int n2, final String s, final int n3, final boolean b) {
        drawPacked(n);
        final boolean b2 = n2 == n3;
        drawFrame2(b2, true);
        // The selected entry uses the other text style of the pair, drawn in its selected frame.
        drawStringAt(getButtonCode(!b2, b), s, screenWidth / 2, screenHeight / 2, 3);
        popClip();
    }
    
    public static final int getButtonCode(final boolean b, final boolean b2) {
        // b2 picks the pair 5/6 instead of 3/4; b picks the first code of the pair.
        if (b2) {
            if (b) {
                return 5;
            }
            return 6;
        }
        else {
            if (b) {
                return 3;
            }
            return 4;
        }
    }
    
    public static boolean isEnabled2() {
        return true;
    }
    
    private final void advanceState() {
        // The splash screens run in order 0, 1, 2. Each is cleared before the index moves on, and
        // the next one is loaded afterwards.
        if (AppTHQPrison.escapeTries < 2) {
            exitState();
            ++AppTHQPrison.escapeTries;
            markDirty(true);
            enterState();
            return;
        }
        // soundEnabled makes finishGame run only once, however often the last splash reports done.
        if (!AppTHQPrison.soundEnabled) {
            AppTHQPrison.soundEnabled = true;
            finishGame();
        }
    }
    
    public static boolean isReady3() {
        return AppTHQPrison.running2 && AppTHQPrison.soundEnabled;
    }
    
    public final void updateState() {
        boolean b = false;
        switch (AppTHQPrison.escapeTries) {
            case 0: {
                // Each splash gets the ticks elapsed since enterState stored its start time. For
                // an index above 2, b stays false and nothing advances.
                b = splashDoneA(getTicks() - AppTHQPrison.contrabandCount);
                break;
            }
            case 1: {
                b = splashDoneB(getTicks() - AppTHQPrison.contrabandCount);
                break;
            }
            case 2: {
                b = drawProgressSplash(getTicks() - AppTHQPrison.contrabandCount);
                break;
            }
        }
        if (b) {
            this.advanceState();
        }
    }
    
    public static void enterState() {
        switch (AppTHQPrison.escapeTries) {
            case 0: {
                loadFirstSplash();
                break;
            }
            case 1: {
                loadSecondSplash();
                break;
            }
            case 2: {
                break;
            }
        }
        // Screen 2 loads nothing, but its start tick is still recorded.
        AppTHQPrison.contrabandCount = getTicks();
    }
    
    public static void exitState() {
        switch (AppTHQPrison.escapeTries) {
            case 0: {
                clearSplashA();
                break;
            }
            case 1: {
                clearSplashB();
                break;
            }
            case 2: {
                clearSplashC();
                break;
            }
        }
    }
    
    public void pauseApp() {
        synchronized (AppTHQPrison.lock) {
            pause();
        }
    }
    
    public static final void incrementPause() {
        synchronized (AppTHQPrison.lock) {
            ++AppTHQPrison.flashPhase;
            updateQueue();
        }
    }
    
    public static final void resumeIfPaused() {
        synchronized (AppTHQPrison.lock) {
            if (AppTHQPrison.paused3) {
                delayRestart();
            }
        }
    }
    
    public static final void pauseGame() {
        synchronized (AppTHQPrison.lock) {
            pause();
        }
    }
    
    public static final void delayRestart() {
        try {
            // Sleeps on the calling thread. resumeIfPaused calls this while holding lock, so paint
            // and the pause calls wait the full 1.2 seconds. An interrupted sleep still restarts.
            Thread.sleep(1200L);
        }
        catch (Exception ex) {}
        startGame();
    }
    
    public static final void paint(final Graphics graphics, final int n, final int n2) {
        synchronized (AppTHQPrison.lock) {
            // In state 2 without paused3, only the overlay screen is drawn. Otherwise the frame is
            // rendered first, and the overlay follows if rendering moved the state to 2.
            if (isPlaying()) {
                if (AppTHQPrison.paused3) {
                    renderFrame(graphics, n, n2);
                }
                else {
                    paintScreen(graphics);
                    drawSplash(graphics);
                    drawDebugOverlay();
                }
            }
            else {
                renderFrame(graphics, n, n2);
                if (isPlaying()) {
                    paintScreen(graphics);
                    drawSplash(graphics);
                    drawDebugOverlay();
                }
            }
            drawHelpOverlay(graphics, n, n2);
            paintReport(graphics, n, n2);
        }
    }
    
    private static final void drawSplash(final Graphics graphics) {
        final Graphics graphics2 = AppTHQPrison.graphics;
        // The passed Graphics replaces the shared one for the drawing helpers and is put back
        // after popClip. The 176 x 220 clip covers the whole screen.
        AppTHQPrison.graphics = graphics;
        pushClip(0, 0, 176, 220);
        paintFrame(16777215);
        final int currentButtonFromCharset = getButtonCode(true, true);
        final String menuLabel = getMenuLabel(5);
        drawWrappedText(AppTHQPrison.graphics, 0, 0, screenWidth, screenHeight, getMenuLabel(0), currentButtonFromCharset, currentButtonFromCharset, 3);
        drawLabels(true, menuLabel, null, true, true);
        popClip();
        AppTHQPrison.graphics = graphics2;
    }
    
    public static final boolean isPlaying() {
        return AppTHQPrison.frameCounter5 == 2;
    }
    
    public static final void startGame() {
        resetBits();
        resetFlags2();
        // Only the change from 2 to 1 happens here. The clock is resumed before the menu opens and
        // sounds resume.
        if (AppTHQPrison.frameCounter5 == 2) {
            AppTHQPrison.frameCounter5 = 1;
            tickA();
            openMenu();
            resumeAll();
            markDirty(true);
            AppTHQPrison.canvas.refresh();
        }
    }

    public static final void setHoldFlag(final boolean x) {
        AppTHQPrison.paused2 = x;
    }

    public static final void pause() {
        setRunning(true);
    }
    
    public static final void setRunning(final boolean b) {
        // A pause request (b true) is refused while either hold flag is set. shutdown sets
        // paused2, so later pause requests do nothing.
        if (b && (AppTHQPrison.paused1 || AppTHQPrison.paused2)) {
            return;
        }
        // Only the change from 1 to 2 happens here; a repeated call in state 2 does nothing.
        if (AppTHQPrison.frameCounter5 == 1) {
            AppTHQPrison.frameCounter5 = 2;
            resetBits();
            resetFlags2();
            pauseAll();
            markDirty(true);
            tickB();
            openSettings();
            AppTHQPrison.canvas.refresh();
        }
    }
    
    public static void shutdown() {
        synchronized (AppTHQPrison.lock) {
            tickC();
            openHelp();
            // The clock is stopped and help opened even when running2 is false. Flushing and the
            // hold flag happen only while it is set.
            if (!AppTHQPrison.running2) {
                return;
            }
            flushQueue();
            setHoldFlag(true);
            flushCounts();
        }
    }
    
    public final void initialize() {
        synchronized (AppTHQPrison.lock) {
            if (AppTHQPrison.frameCounter5 == 0) {
                // startGame acts only in state 2, so setting 2 first is what lets it run and move
                // the state to 1. The check on 0 makes initialize run only once.
                AppTHQPrison.frameCounter5 = 2;
                initDisplay(this);
                initStrings();
                loadDatabase();
                startGame();
                AppTHQPrison.canvas.attach(AppTHQPrison.display);
                redrawAll();
            }
        }
    }

    public static final int getTicks() {
        return AppTHQPrison.mainLoader.ticks;
    }
    
    public static final int getElapsed2() {
        // Elapsed time is capped at the best time. With base 100, best 400 and ticks 550, this
        // gives min(450, 300) = 300.
        return min(getTicks() - AppTHQPrison.baseTime, AppTHQPrison.bestTime2 - AppTHQPrison.baseTime);
    }
    
    public static final int getCurrentIndex() {
        return AppTHQPrison.currentIndex;
    }
    
    public static final GameClock getTimer() {
        return AppTHQPrison.mainLoader;
    }
    
    public static final String getTopLabel() {
        int n;
        // Slot 0 falls back to slot 5. If both are empty the label is null and drawLabels skips
        // it.
        if ((n = AppTHQPrison.cellCounts2[0]) == -128) {
            n = AppTHQPrison.cellCounts2[5];
        }
        if (n == -128) {
            return null;
        }
        return getStringOrFallback(n);
    }
    
    public static final String getBottomLabel() {
        int n;
        // Slot 1 falls back to slot 3; null when both are empty.
        if ((n = AppTHQPrison.cellCounts2[1]) == -128) {
            n = AppTHQPrison.cellCounts2[3];
        }
        if (n == -128) {
            return null;
        }
        return getStringOrFallback(n);
    }
    
    public static final boolean applyItem(final int n) {
        final int n2;
        if ((n2 = AppTHQPrison.cellCounts2[n]) == -128) {
            return false;
        }
        performAction(n2);
        return true;
    }
    
    public static final int getCount2() {
        return AppTHQPrison.itemTotal;
    }
    
    public static final int getValue2() {
        return AppTHQPrison.menuOrder[AppTHQPrison.currentIndex];
    }
    
    public static final void setValue(final int n) {
        AppTHQPrison.menuOrder[AppTHQPrison.currentIndex] = n;
        // A selection change needs only a partial redraw.
        markDirty(false);
    }
    
    public static final String getName(final int n) {
        return getStringOrFallback(AppTHQPrison.colorTable2[n]);
    }
    
    public static final int getSlot(final int n) {
        // Indexes from itemTotal up give the empty marker -128; negative indexes are not checked
        // here.
        if (AppTHQPrison.itemTotal <= n) {
            return -128;
        }
        return AppTHQPrison.colorTable2[n];
    }
    
    public static final void markDirty(final boolean b) {
        AppTHQPrison.dirty = true;
        // A partial request never clears a full one that is already pending.
        AppTHQPrison.dirtyFull = (b || AppTHQPrison.dirtyFull);
    }
    
    private static final boolean needsRedraw() {
        return (readRecordValue(0, AppTHQPrison.currentIndex, 1) & 0xFF) != 0x0 || AppTHQPrison.dirty || isPlaying();
    }
    
    public static final boolean isBusy() {
        return AppTHQPrison.busy || isPlaying();
    }
    
    public static final void tickA() {
        AppTHQPrison.mainLoader.resume();
    }
    
    public static final void tickB() {
        AppTHQPrison.mainLoader.pause();
    }
    
    public static final void tickC() {
        AppTHQPrison.mainLoader.stop();
    }
    
    public static final void setListener(final KeyCommand currentMenu) {
        AppTHQPrison.currentMenu = currentMenu;
    }
    
    // links[] holds, for each screen, the screen to go back to; jumping back clears the chain in between.
    private static final void moveTo(final int currentIndex, final boolean b) {
        final int currentIndex2 = AppTHQPrison.currentIndex;
        if (b) {
            AppTHQPrison.links[currentIndex2] = 0;
        }
        else if (AppTHQPrison.links[currentIndex] != 0) {
            int next;
            // Walks back from the current screen, clearing each link, until it reaches the target
            // or an unlinked screen. With links[12] = 9 and links[9] = 7, moving from 12 to 7
            // clears links[12] and links[9], while links[7] stays.
            for (int currentIndex3 = currentIndex2; currentIndex3 != currentIndex && currentIndex3 != 0; currentIndex3 = next) {
                next = AppTHQPrison.links[currentIndex3];
                AppTHQPrison.links[currentIndex3] = 0;
            }
        }
        else {
            // A value of 0 means both "no link" and screen 0, so a screen entered from screen 0
            // looks unlinked, and going back from it lands on screen 0.
            AppTHQPrison.links[currentIndex] = currentIndex2;
        }
        AppTHQPrison.dirty2 = true;
        saveState();
        AppTHQPrison.currentIndex = currentIndex;
        restoreState();
        AppTHQPrison.dirty2 = false;
        // A full redraw is requested only when the screen actually changed.
        markDirty(currentIndex2 != currentIndex);
    }
    
    private static final boolean tryUseSlot(final int n) {
        if (AppTHQPrison.cellCounts2[n] != -128) {
            applyItem(n);
            resetFlags2();
            return true;
        }
        return false;
    }
    
    public static final boolean handleKey2(final int n) {
        // Key 8 uses slot 5 and key -8 slot 4 when those slots are filled. Otherwise the negated
        // key goes to performAction.
        if (n == 8 && tryUseSlot(5)) {
            return true;
        }
        if (n == -8 && tryUseSlot(4)) {
            return true;
        }
        if (performAction(-n)) {
            return true;
        }
        return false;
    }
    
    public static final void setPendingKey(final int pendingKey) {
        AppTHQPrison.pendingKey = pendingKey;
    }
    
    public static final boolean consumePendingKey() {
        // -1 means no key is pending.
        if (AppTHQPrison.pendingKey != -1) {
            return performAction(AppTHQPrison.pendingKey);
        }
        return false;
    }
    
    public static final boolean performAction(final int n) {
        // Cleared first, so a pending key run through consumePendingKey is not run again.
        AppTHQPrison.pendingKey = -1;
        if (AppTHQPrison.comboCount2 > 0) {
            final int comboIndex = AppTHQPrison.comboIndex;
            switch (AppTHQPrison.currentIndex) {
                case 31:
                case 39:
                case 77:
                case 92:
                case 112: {
                    // On these screens, input moves the combo selection; any change is stored and
                    // triggers a redraw.
                    AppTHQPrison.comboIndex = moveSelectionByInput(AppTHQPrison.comboIndex, AppTHQPrison.comboCount2, true);
                    break;
                }
            }
            if (AppTHQPrison.comboIndex != comboIndex) {
                markDirty(false);
                setSetting(AppTHQPrison.comboIndex);
            }
        }
        // A registered listener whose key code matches takes the key before the screen's own
        // table.
        if (AppTHQPrison.currentMenu != null && AppTHQPrison.currentMenu.getKeyCode() == n) {
            AppTHQPrison.currentMenu.execute();
            finishEffect();
            return true;
        }
        final int currentIndex = AppTHQPrison.currentIndex;
        final int n2;
        // Packed entry: low byte is the condition, next byte the action, upper bits the follow-up.
        if (!isKeyAllowed((n2 = encodeKey(n)) & 0xFF)) {
            return false;
        }
        dispatchAction(n2 >> 8 & 0xFF);
        // If the action itself changed the screen, the follow-up code is ignored and the key
        // counts as unhandled.
        if (currentIndex == AppTHQPrison.currentIndex) {
            return processResult(n2 >> 16);
        }
        return false;
    }
    
    private static final void dispatchAction(final int n) {
        // Action codes run from 1 to 112; 0 and any other value do nothing.
        switch (n) {
            case 1: {
                updateLayout();
                break;
            }
            case 2: {
                updateCamera();
                break;
            }
            case 3: {
                updateStartPosition();
                break;
            }
            case 4: {
                updateSpeed();
                break;
            }
            case 5: {
                fetchFirstAd();
                break;
            }
            case 6: {
                fetchSecondAd();
                break;
            }
            case 7: {
                loadStoreName();
                break;
            }
            case 8: {
                reloadStoreName();
                break;
            }
            case 9: {
                requestOpenAction();
                break;
            }
            case 10: {
                clearActiveBlock();
                break;
            }
            case 11: {
                advancePage2();
                break;
            }
            case 12: {
                requestMenuLoad();
                break;
            }
            case 13: {
                updateBest();
                break;
            }
            case 14: {
                updateColumns();
                break;
            }
            case 15: {
                updateBestTime();
                break;
            }
            case 16: {
                initGame();
                break;
            }
            case 17: {
                updateFlash();
                break;
            }
            case 18: {
                updateWobble();
                break;
            }
            case 19: {
                updateListIndex();
                break;
            }
            case 20: {
                requestFreeContent();
                break;
            }
            case 21: {
                clearFreeContentRequest();
                break;
            }
            case 22: {
                requestLevelAction();
                break;
            }
            case 23: {
                updateText();
                break;
            }
            case 24: {
                updateScreen();
                break;
            }
            case 25: {
                updateBonus();
                break;
            }
            case 26: {
                updateErrorText();
                break;
            }
            case 27: {
                updateCells();
                break;
            }
            case 28: {
                updateRows();
                break;
            }
            case 29: {
                updateBoard();
                break;
            }
            case 30: {
                flushText();
                break;
            }
            case 31: {
                updateData();
                break;
            }
            case 32: {
                updateScroll2();
                break;
            }
            case 33: {
                updateDrop();
                break;
            }
            case 34: {
                updateBlink();
                break;
            }
            case 35: {
                restoreGame();
                break;
            }
            case 36: {
                updateTiles();
                break;
            }
            case 37: {
                updateShake();
                break;
            }
            case 38: {
                showMenuIfSelected();
                break;
            }
            case 39: {
                showMenu2();
                break;
            }
            case 40: {
                startGameplay();
                break;
            }
            case 41: {
                startLevel();
                break;
            }
            case 42: {
                stopScreen();
                break;
            }
            case 43: {
                updateFrame();
                break;
            }
            case 44: {
                updateHud();
                break;
            }
            case 45: {
                checkSlotAchievement();
                break;
            }
            case 46: {
                updateCombo();
                break;
            }
            case 47: {
                updateTitle();
                break;
            }
            case 48: {
                startRunLoop();
                break;
            }
            case 49: {
                requestSlotLoad();
                break;
            }
            case 50: {
                resetDemo();
                break;
            }
            case 51: {
                openDemoLink();
                break;
            }
            case 52: {
                clearDemoLink();
                break;
            }
            case 53: {
                requestLevelTwoAction();
                break;
            }
            case 54: {
                refreshScores();
                break;
            }
            case 55: {
                AppTHQPrison.instance.reloadLanguage();
                break;
            }
            case 56: {
                cycleLanguage();
                break;
            }
            case 57: {
                updateKeys();
                break;
            }
            case 58: {
                advanceSelection();
                break;
            }
            case 59: {
                updateOffset();
                break;
            }
            case 60: {
                resetCarousel();
                break;
            }
            case 61: {
                updateCarousel();
                break;
            }
            case 62: {
                loadCatalogueEntry();
                break;
            }
            case 63: {
                clearCatalogueEntry();
                break;
            }
            case 64: {
                requestHelpAction();
                break;
            }
            case 65: {
                requestCreditsAction();
                break;
            }
            case 66: {
                requestForceRefresh();
                break;
            }
            case 67: {
                updateSkip();
                break;
            }
            case 68: {
                refreshMenu();
                break;
            }
            case 69: {
                resetPage();
                break;
            }
            case 70: {
                startNewGame();
                break;
            }
            case 71: {
                resumeGame();
                break;
            }
            case 72: {
                checkGameState();
                break;
            }
            case 73: {
                resetSession();
                break;
            }
            case 74: {
                advancePage();
                break;
            }
            case 75: {
                updateHover();
                break;
            }
            case 76: {
                redrawPanel();
                break;
            }
            case 77: {
                refreshIfReady();
                break;
            }
            case 78: {
                handleChoice();
                break;
            }
            case 79: {
                toggleSound();
                break;
            }
            case 80: {
                togglePause();
                break;
            }
            case 81: {
                enterState();
                break;
            }
            case 82: {
                exitState();
                break;
            }
            case 83: {
                restoreLastLevel();
                break;
            }
            case 84: {
                updateBonuses();
                break;
            }
            case 85: {
                finishLoad();
                break;
            }
            case 86: {
                requestQuitAction();
                break;
            }
            case 87: {
                requestFreeAction();
                break;
            }
            case 88: {
                requestGcAction();
                break;
            }
            case 89: {
                requestSaveAction();
                break;
            }
            case 90: {
                requestMenuAction();
                break;
            }
            case 91: {
                requestLevelFallbackAction();
                break;
            }
            case 92: {
                requestCurrentLevelAction();
                break;
            }
            case 93: {
                updateIcons();
                break;
            }
            case 94: {
                enable();
                break;
            }
            case 95: {
                disable();
                break;
            }
            case 96: {
                updatePanel();
                break;
            }
            case 97: {
                refreshScreen();
                break;
            }
            case 98: {
                markStarted();
                break;
            }
            case 99: {
                fetchGmgUrl();
                break;
            }
            case 100: {
                clearGmgRequest();
                break;
            }
            case 101: {
                requestSoundAction();
                break;
            }
            case 102: {
                requestMusicAction();
                break;
            }
            case 103: {
                requestRestartAction();
                break;
            }
            case 104: {
                updateBonusDisplay();
                break;
            }
            case 105: {
                updateTimers();
                break;
            }
            case 106: {
                updateAnim();
                break;
            }
            case 107: {
                applyFlagA();
                break;
            }
            case 108: {
                requestPauseAction();
                break;
            }
            case 109: {
                requestResumeAction();
                break;
            }
            case 110: {
                resetLevel();
                break;
            }
            case 111: {
                restoreScroll();
                break;
            }
            case 112: {
                goToStartPoint();
                break;
            }
        }
    }
    
    private static final void handleCode(final int n) {
        // 255 means no code.
        if (n == 255) {
            return;
        }
        startThread(n);
    }
    
    private static final void runSelected() {
        final int n = AppTHQPrison.menuOrder[AppTHQPrison.currentIndex];
        // menuOrder holds each screen's selected entry, and colorTable2 turns it into an action
        // key.
        performAction(AppTHQPrison.colorTable2[n]);
    }
    
    private static final boolean processResult(final int n) {
        // Result codes: 0 leaves the key unhandled; -3 handles it with no further step; -2 runs
        // the selected entry; -1 resets; -4 goes back one screen; 115 and up scan a table; any
        // other value is a screen index.
        if (n == 0) {
            return false;
        }
        if (n == -3) {
            return true;
        }
        if (n == -2) {
            runSelected();
        }
        else if (n == -1) {
            reset();
        }
        else if (n == -4) {
            moveTo(AppTHQPrison.links[AppTHQPrison.currentIndex], true);
        }
        else if (n >= 115) {
            scanFrom(n);
        }
        else {
            moveTo(n, false);
        }
        return true;
    }
    
    private static final void reset() {
        // Sets the screen directly rather than through moveTo, so the back links are left as they
        // were.
        AppTHQPrison.currentIndex = 0;
        resetFrame();
        quit();
    }
    
    // Runs the first entry of the chosen table whose condition holds.
    private static final void scanFrom(final int n) {
        // Result codes from 115 up name a table; record 2 holds each table's first index in record
        // 3.
        int n2 = readRecordValue(2, n - 115, 0);
        while (true) {
            final int n3;
            // Entries are packed like performAction's: the low byte is the condition and the next
            // byte the action. The walk has no end check, so every table must contain an entry
            // whose condition passes.
            if (isKeyAllowed((n3 = readRecordValue(3, n2, 0)) & 0xFF)) {
                dispatchAction(n3 >> 8 & 0xFF);
                // Unlike performAction, this shift is unsigned, so the result code here is never
                // negative and never selects reset, back or the selected-entry codes.
                processResult(n3 >>> 16);
                return;
            }
            ++n2;
        }
    }
}

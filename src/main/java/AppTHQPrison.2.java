import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable
{
    public static int targetFps = 60;
    public static final int[] sineTable = new int[128 + 1];
    public static int[] levelIds2;
    public static final byte[] byteBuffer;
    public static int index;
    private static boolean initialized;
    private static byte[][] chunkData;
    private static Font[] fonts;
    public static int helpFontIndex;
    public static int helpScrollStep;
    private static int lastCommand;
    private static byte[] flagArray;
    private static byte[] keyPressBits;
    private static byte[] clearArray;
    private static final Effect[] effects;
    private static short[] levelScores;
    private static Thread[] workerThreads;
    public static final String[] labels2;
    public static volatile int frameCounter5;
    private static byte[][] levelData;
    private static int[] menuOrder;
    private static final GameTimer mainLoader;
    private static int currentIndex;
    private static int pendingKey;
    private static int[] cellCounts2;
    private static int[] colorTable2;
    private static int bestTime2;
    private static boolean dirty2;
    private static int menuCursorE;
    private static int[] links;
    public static StringBuffer logBuffer;
    public static StringBuffer debugBuffer;
    public static int height;
    public static int gridRows;
    public static int gameSpeed;
    public static int cameraX;
    public static int[] gridSizes;
    public static int[] gridIds;
    public static int cameraY;
    public static byte[] bufferD;
    public static int cameraY2;
    public static int lastSaveSlot;
    public static boolean hasSave;
    public static int lastLevel;
    public static boolean hasSound;
    public static final int maxUnits;
    public static final int rowCountB;
    public static long[] bestTimes;
    public static long[] mixSeedB;
    public static int cameraAngle;
    public static byte defaultOrder;
    public static byte canAct;
    public static byte keyInputB;
    public static byte attackOrder;
    public static byte dirCode;
    public static byte cellStride;
    public static final byte[] boardSlots;
    public static byte[] keyTableB;
    public static byte[] compressedData;
    public static final byte[] fontBytes;
    public static int bufferEnd;
    public static final int[] cellOffsetX;
    public static final short[] lineWidths;
    public static final byte[] neighborTiles;
    public static byte[] rgbA;
    public static byte[] colData;
    public static int[] cellMoves;
    public static int bonusB2;
    public static int attackCount;
    public static final int[] colorTable;
    public static final int[] bonusTable;
    public static int[] heldBuffs;
    public static int[] colOffsets;
    public static boolean isPaused2;
    public static boolean hasTarget;
    public static GameTimer clock;
    public static int layoutHeight;
    public static int layoutSlot2;
    public static int layoutSlot3;
    public static int layoutSlot4;
    public static int layoutSlot5;
    public static int colIndex;
    public static int layoutSlot7;
    public static int cellDx;
    public static int cellDy;
    public static int cellDxB;
    public static int cellDyB;
    public static int barWidth;
    public static int layoutSlot13;
    public static int flashTimer;
    public static int hintTimer;
    public static int dropTicks;
    public static int bonusCount4;
    private static int animStepR;
    private static int animStepS;
    private static int animStepT;
    private static int animStepU;
    private static int animStepV;
    private static int animStepW;
    public static int boardX2;
    public static int layoutSlot19;
    public static int boardY;
    public static int barHeight;
    public static int layoutSlot22;
    public static int hudX2;
    public static int blinkTicks;
    public static int cursorIndexB;
    public static int[] damageSteps;
    public static int[] cellScore;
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
    public static final int metricT;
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
    public static final byte[] cornerOffsets;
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
    public static boolean hidden;
    public static int lastIndex2;
    public static final int[] bonusColors;
    public static final int[] bonusSizes;
    public static final int[] bonusX;
    public static final int[] bonusY;
    public static byte[] moraleDelta;
    public static final int[] nextSector;
    public static final int[] bonusFlags;
    public static final byte[] COLOR_LOTS;
    public static final int[] bonusTimes;
    public static final byte[] levelIds;
    public static final byte[] keyBytes;
    public static byte[] itemBytes;
    public static final int colorTop;
    public static final int colorMid;
    public static final int colorBottom;
    public static final int colorAccent;
    public static final int colorText;
    public static final int colorShadow;
    public static final int colorHighlight;
    public static final int maxSectors;
    public static final int statSlot8;
    public static final int statSlot9;
    public static final int statSlot10;
    public static final int statSlot11;
    public static final int statSlot12;
    public static final int statSlot13;
    public static final int statSlot14;
    public static final int statSlot15;
    public static final int statSlot16;
    public static final int statSlot17;
    public static final int statSlot18;
    public static final int statSlot19;
    public static final int statSlot20;
    public static final int statSlot21;
    public static final int statSlot22;
    public static final int statSlot23;
    public static final int statSlot24;
    public static final int statSlot25;
    public static final int statSlot26;
    public static final int statSlot27;
    public static final int pairSlotL;
    public static final int pairSlotM;
    public static final int pairSlotN;
    public static final int pairSlotO;
    public static final int pairSlotP;
    public static final int pairSlotQ;

    static
    {
        // Fills sineTable by stepping a fixed-point (24-bit) rotation 128 times.
        long sine = 0L;
        long cosine = 16777216L;
        // The two coefficients are 2^24 times 1 − cos(π/256) and sin(π/256), about 1263.3 and
        // 205882. Each pass therefore rotates by π/256, and 128 passes sweep a quarter turn from 0
        // to 90 degrees.
        long coeff0 = 1263L;
        long coeff1 = 205882L;

        for (int i = 0; i < 128; ++i)
        {
            // Both updates must use the values from before this step. The old cosine is kept
            // because the next line overwrites it, and the sine line runs second so it still sees
            // the old sine.
            long previousCosine = cosine;
            cosine -= (coeff0 * cosine >> 24) + (coeff1 * sine >> 24);
            sine += (coeff1 * previousCosine >> 24) - (coeff0 * sine >> 24);
            // Shifting the 2^24 scale down by 8 stores the sines in 16.16 fixed point, so index
            // 128 holds close to 65536 (1.0). Index 0 is never written and stays 0, which is why
            // the table has 129 entries.
            sineTable[i + 1] = (int) (sine >> 8);
        }

        levelIds2 = new int[2];
        byteBuffer = new byte[32000];
        initialized = false;
        chunkData = new byte[7][];
        fonts = new Font[7];
        helpFontIndex = -1;
        helpScrollStep = 0;
        lastCommand = -1;
        flagArray = new byte[64];
        keyPressBits = new byte[64];
        clearArray = new byte[64];

        char[] keyChars = new char[]{ '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
        // Each code is the character code of the key at the same index in keyChars ('1' is 49, '*'
        // is 42, '#' is 35). These match MIDP's KEY_NUM, KEY_STAR and KEY_POUND values.
        int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };

        effects = new Effect[3];
        levelScores = new short[20];
        workerThreads = new Thread[5];
        labels2 = new String[17];
        frameCounter5 = 0;
        levelData = new byte[115][9];
        menuOrder = new int[115];
        mainLoader = new GameTimer(null);
        currentIndex = 0;
        pendingKey = -1;
        cellCounts2 = new int[6];
        colorTable2 = new int[16];
        bestTime2 = Integer.MAX_VALUE;
        dirty2 = false;
        menuCursorE = -128;
        links = new int[115];
        logBuffer = new StringBuffer(1000);
        debugBuffer = new StringBuffer(1000);
        height = 3;
        gridRows = 2;
        gameSpeed = 3;
        height = 3;
        gridRows = 2;
        gameSpeed = 3;
        // 3 × (2 + 3) = 15, which is the length of gridSizes and gridIds; both are filled for
        // indices 0 to 14, with gridIds[i] equal to i + 1.
        cameraX = height * (gridRows + gameSpeed);
        gridSizes = new int[cameraX];
        int i = 0;
        gridSizes[0] = 28872;
        gridSizes[1] = 43300;
        gridSizes[2] = 43300;
        gridSizes[3] = 29400;
        gridSizes[4] = 29400;
        gridSizes[5] = 29400;
        gridSizes[6] = 17400;
        gridSizes[7] = 34900;
        gridSizes[8] = 34900;
        gridSizes[9] = 21200;
        gridSizes[10] = 21200;
        gridSizes[11] = 21200;
        gridSizes[12] = 32359;
        gridSizes[13] = 18876;
        gridSizes[14] = 18876;
        gridIds = new int[cameraX];
        gridIds[0] = 1;
        gridIds[1] = 2;
        gridIds[2] = 3;
        gridIds[3] = 4;
        gridIds[4] = 5;
        gridIds[5] = 6;
        gridIds[6] = 7;
        gridIds[7] = 8;
        gridIds[8] = 9;
        gridIds[9] = 10;
        gridIds[10] = 11;
        gridIds[11] = 12;
        gridIds[12] = 13;
        gridIds[13] = 14;
        gridIds[14] = 15;
        cameraY = -1;
        bufferD = new byte[40];
        lastSaveSlot = -1;
        hasSave = false;
        lastLevel = -1;
        hasSound = false;
        maxUnits = 136;
        rowCountB = 256;
        bestTimes = new long[8];
        mixSeedB = new long[8];
        defaultOrder = 0;
        canAct = 1;
        keyInputB = 2;
        attackOrder = 3;
        dirCode = 4;
        cellStride = 5;
        boardSlots = new byte[12];
        keyTableB = new byte[5];
        compressedData = new byte[5];
        fontBytes = new byte[]{ 0, 1, 3, 2, 4, 2, 3, 2 };
        bufferEnd = 200;
        cellOffsetX = new int[]{ 19, 54, 1, 51, 1, 55, 3, 56, 19, 59, 4, 56, 19, 60, 4, 57, 10, 80, 8, 50, 8, 82, 6, 48, 0, 41,
                0, 66, 0, 41, 0, 66, 0, 41, 0, 66, 41, 68, 6, 26, 7, 36, 2, 58, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                101, 136, 15, 84, 81, 114, 19, 41, 63, 117, 10, 48, 89, 123, 3, 20, 31, 74, 12, 38, 31, 74, 12, 38, 31,
                74, 12, 38, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, 7, 68, -1, -1, 29, 68, -1, -1, 16, 68, -1, -1, 28, 68,
                -1, -1, 2, 67, -1, -1, 28, 68, -1, -1, 31, 67, -1, -1, 1, 68, -1, -1, 0, 0, -1, -1, 14, 68, -1, -1, 37,
                68, -1, -1, 30, 66, -1, -1, 15, 68, -1, -1, 41, 67, -1 };
        lineWidths = new short[50];
        neighborTiles = new byte[bufferEnd];
        rgbA = new byte[3];
        colData = new byte[3];
        cellMoves = new int[3];
        bonusB2 = 16;
        attackCount = 8;
        colorTable = new int[]{ 16743174, 16743174, 12583167, 15654144, 3198214 };
        bonusTable = new int[]{ 46, 100, 42, 95, 23, 100, 1, 110, 54, 94, 54, 95, 54, 93, 55, 94, 58, 97, 59, 98 };
        heldBuffs = new int[4];
        colOffsets = new int[4];
        isPaused2 = false;
        hasTarget = false;
        clock = new GameTimer(rootTimer());
        layoutHeight = -33;
        layoutSlot2 = 0;
        layoutSlot3 = 34;
        layoutSlot4 = 17;
        layoutSlot5 = -34;
        colIndex = 17;
        layoutSlot7 = 8;
        cellDx = 26;
        cellDy = 13;
        cellDxB = -26;
        cellDyB = 13;
        barWidth = 64;
        layoutSlot13 = 32;
        flashTimer = 49;
        hintTimer = 24;
        dropTicks = 5;
        bonusCount4 = 2;
        animStepR = 18;
        animStepS = 36;
        animStepT = 20;
        animStepU = 29;
        animStepV = 10;
        animStepW = 36;
        boardX2 = -80;
        layoutSlot19 = -26;
        boardY = -26;
        barHeight = -53;
        damageSteps = new int[]{ -99, -84, -69, -45, -30, -15 };
        cellScore = new int[]{ -9, -17, -24, -35, -43, -50 };
        hudHeight = 15;
        hudPad = 69;
        // Halving layoutSlot7 from 8 to 4 must happen before metricN is computed. metricN then
        // becomes ((53 − 29) << 2) − 4 = 92, because the subtraction binds tighter than the shift.
        layoutSlot7 >>= 1;
        metricZ = barWidth / 2;
        metricDa = layoutSlot13 / 2;
        layoutSlot22 = -boardY;
        hudX2 = barHeight;
        blinkTicks = -boardX2;
        cursorIndexB = layoutSlot19;
        // 280 × 64 / 90 / 100 gives 199 and then 1 under integer division, so this is
        // scaleValue(pair(1, 1)).
        cameraAngle = scaleValue(pair(1, 280 * barWidth / 90 / 100));
        metricK = 56;
        metricL = 10;
        metricM = metricK - 2;
        metricN = (53 - animStepU << 2) - layoutSlot7;
        iconOffsetX = 4 * layoutSlot3;
        iconOffsetY = 4 * colIndex;
        maxSlots = -dropTicks;
        // metricR is −5 × 2 − 49 = −59. With metricT = 2 × 2 + 24 = 28, this gives metricW = −68 −
        // 59 + 5 = −122 and metricX = −34 + 28 − 2 = −8.
        metricR = -dropTicks * 2 - flashTimer;
        metricS = bonusCount4;
        metricT = metricS * 2 + hintTimer;
        metricU = -layoutSlot3 * 2;
        metricV = -colIndex * 2;
        metricW = metricU + metricR + dropTicks;
        metricX = metricV + metricT - bonusCount4;
        metricY = 2 * layoutSlot3;
        anchorB = layoutHeight;
        anchorC = layoutSlot2;
        anchorD = maxSlots;
        anchorE = metricR;
        // With maxSlots −5, metricR −59, flashTimer 49 and metricL 10, the anchors come out as:
        // anchorF −49, anchorG −103, anchorH 3, anchorI 57, anchorJ 47 and anchorK 101.
        anchorF = anchorD - flashTimer + (metricL >> 1);
        anchorG = anchorE - flashTimer + (metricL >> 1);
        anchorH = -maxSlots - 2;
        anchorI = anchorH + dropTicks + flashTimer;
        anchorJ = anchorH + flashTimer - (metricL >> 1);
        anchorK = anchorI + flashTimer - (metricL >> 1);
        cornerOffsets = new byte[]{ 0, 1, 2, 1 };
        sizeL = 2;
        sizeM = 2;
        sizeN = 16;
        minSlots = 7;
        sizeP = 13;
        sizeQ = 19;
        sizeR = 26;
        sizeS = 2;
        sizeT = 3;
        sizeU = 5;
        sizeV = 43;
        sizeW = 18;
        sizeX = 37;
        sizeY = 6;
        sizeZ = 13;
        sizeAa = 18;
        sizeAb = 6;
        sizeAc = 27;
        sizeAd = 22;
        sizeAe = 52;
        hidden = false;
        lastIndex2 = -1;
        bonusColors = new int[]{ 100, 150, 200, 220, 250, 300 };
        bonusSizes = new int[]{ 100, 250, 300, 300, 350, 350 };
        bonusX = new int[]{ 100, 250, 300, 350, 400, 450 };
        bonusY = new int[]{ 2000, 4000, 3000, 5000, 4000, 4500, 8000, 15000, 6000 };
        moraleDelta = new byte[3];
        moraleDelta[0] = 2;
        moraleDelta[1] = 3;
        moraleDelta[2] = 4;
        nextSector = new int[]{ 0, 8000, 30000, 50000 };
        bonusFlags = new int[]{ 0, 5000, 12000, 30000 };
        COLOR_LOTS = new byte[]{ 0, 1, 1, 2 };
        bonusTimes = new int[]{ 0, 8000, 10000 };
        levelIds = new byte[]{ 0, 1, 2 };
        keyBytes = new byte[]{ -100, 0, 20, 50, 70 };
        itemBytes = new byte[]{ 5, 20, 18, 16, 14, 12, 10, 8, 6, 4, 30, 25, 20, 18, 15, 13, 10, 8, 7, 6, 30, 25, 20, 18, 15,
                13, 10, 8, 7, 6, 18, 17, 16, 15, 14, 13, 12, 11, 10, 6 };
        colorTop = 0;
        colorMid = 0;
        colorBottom = 0;
        colorAccent = 0;
        colorText = 0;
        colorShadow = 0;
        colorHighlight = 0;
        maxSectors = 4;
        statSlot8 = 1;
        statSlot9 = 2;
        statSlot10 = 3;
        statSlot11 = 4;
        statSlot12 = 5;
        statSlot13 = 6;
        statSlot14 = 7;
        statSlot15 = 8;
        statSlot16 = 9;
        statSlot17 = 10;
        statSlot18 = 11;
        statSlot19 = 12;
        statSlot20 = 13;
        statSlot21 = 14;
        statSlot22 = 15;
        statSlot23 = 16;
        statSlot24 = 17;
        statSlot25 = 18;
        statSlot26 = 19;
        statSlot27 = 20;
        pairSlotL = pair(colorText, statSlot8);
        pairSlotM = pair(colorShadow, statSlot9);
        pairSlotN = pair(colorHighlight, statSlot10);
        pairSlotO = pair(maxSectors, statSlot11);
        pairSlotP = pair(statSlot8, statSlot12);
        pairSlotQ = pair(statSlot9, statSlot13);
        pairSlotR = pair(statSlot10, statSlot14);
        maxLevels = pair(statSlot11, statSlot15);
        maxCols = pair(statSlot16, colorText);
        screenWidth3 = pair(statSlot17, colorShadow);
        pairSlotV = pair(statSlot18, colorHighlight);
        pairSlotW = pair(statSlot19, maxSectors);
        bonusTable2 = new byte[]{ 2, 0, 1, 2, 0, 1, 1, 1, 2, 1, 0, 1, 2, 2, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 2, 2 };
        counters = new byte[3];
    }

    public static void runKeyAction(String key)
    {
        // key must not be null. Here a bare "gf" is matched, while the read methods expect "gf"
        // followed by currentLevel.
        if (key.equals("la"))
            resetLanguageIndex();
        else if (key.equals("gd"))
            resetSaveState();
        else if (key.equals("gf"))
            resetAndRedraw();
    }

    public static int readByKey(String key, byte[] data, int pos)
    {
        // key must not be null. The level record key carries the current level number, for example
        // "gf3" when currentLevel is 3. A key that matches nothing reads no bytes and returns 0.
        if (key.equals("la"))
            return readLanguageIndex(data, pos);
        else if (key.equals("gd"))
            return loadSaveData(data, pos);
        else if (key.equals("gf" + currentLevel))
            return loadState(data, pos);
        return 0;
    }

    public static int readByKeyAlt(String key, byte[] data, int pos)
    {
        // The keys follow the same rules as readByKey, and an unmatched key returns 0.
        if (key.equals("la"))
            return writeLanguageIndex(data, pos);
        else if (key.equals("gd"))
            return decodeSaveData(data, pos);
        else if (key.equals("gf" + currentLevel))
            return transformBytes(data, pos);
        return 0;
    }

    public static void initGame()
    {
        initArrays();

        commandId = false;
        isGamePaused = true;
        allowInput = true;

        markStarted();
        resetFirstUnit();
        clearBuffer();
        createBuffer();
        clearCheatFlag();
        loadDemoConfig();
        loadGetMoreGames();
        loadCatalogue();
        initSoundsAndSlots();
        currentScreenId = -1;
        initMoveCosts();
        initTileTable();
        activeItem = -1;
        inputLocked = false;
        resetSession();
        clearActiveBlock();
        autoSave = false;
        redrawPanel();
    }

    public static final void showMenu()
    {
        setPendingKey(70);
    }

    public final MIDlet getMidlet()
    {
        return this;
    }

    public static final void quit()
    {
        // MIDP's notifyDestroyed does not call destroyApp, so destroyApp is called first to let
        // the MIDlet release its resources.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static final void initDisplay(AppTHQPrison midlet)
    {
        // quit relies on instance, so this must run before quit is ever called.
        instance = midlet;
        display = Display.getDisplay(midlet.getMidlet());
        canvas = new MainCanvas();
    }

    public static final void toggleBuffer()
    {
        if (buffer == null)
        {
            // This toggles between a 2048-byte buffer and none. score records the moment, so the
            // overlay reports whether a buffer now exists.
            buffer = new byte[2048];
        } else
        {
            buffer = null;
        }
        score = getTicks();
        markDirty(true);
    }

    public static final long getViewport()
    {
        int pos;

        // With only the base entry on the stack (cursorX2 is 2), the full 176×220 screen is
        // returned. Otherwise the result is the top entry's x, y, width and height, with x and y
        // relative to the entry beneath it.
        if ((pos = cursorX2) < 6)
        {
            return packRect(0, 0, 176, 220);
        }

        return packRect(
                stateA[pos - 6],
                stateA[pos - 5],
                stateA[pos - 2],
                stateA[pos - 1]);
    }

    public static final void drawPacked(final long v)
    {
        drawPackedAt(v, 0, 0);
    }

    public static final void drawPackedAt(final long v, int ox, int oy)
    {
        // The packed x and y are absolute, and subtracting the accumulated offsetX and
        // frameCounter2 turns them into a move from the current origin. ox and oy shift only the
        // graphics translation. After this push, offsetX and frameCounter2 equal the packed x and
        // y, while drawing happens ox, oy further on. Unpacked fields are unsigned, from 0 to
        // 65535.
        AppTHQPrison.pushRect(
                (int) ((v >> 48) & 0xFFFF) - AppTHQPrison.offsetX + ox,
                (int) ((v >> 32) & 0xFFFF) - AppTHQPrison.frameCounter2 + oy,
                (int) ((v >> 16) & 0xFFFF), (int) (v & 0xFFFF),
                (int) ((v >> 48) & 0xFFFF) - AppTHQPrison.offsetX,
                (int) ((v >> 32) & 0xFFFF) - AppTHQPrison.frameCounter2);
    }

    public static final void pushClip(int x, int y, int w, int h)
    {
        pushRect(x, y, w, h, x, y);
    }

    public static final void popClip()
    {
        // Skip the current width and height, then restore the previous entry.
        cursorX2 -= 2;
        // These reads take the popped entry's offsets and position and leave cursorX2 at that
        // entry's start. The previous entry's width and height are only read, not removed. This
        // must follow a matching push: with only the base entry left, the index drops below 0 and
        // the read throws.
        int offY = stateA[--cursorX2];
        int offX = stateA[--cursorX2];
        int y = stateA[--cursorX2];
        int x = stateA[--cursorX2];
        int h = screenHeight = stateA[cursorX2 - 1];
        int w = screenWidth = stateA[cursorX2 - 2];
        graphics.translate(-x, -y);
        // The clip becomes the whole area of the entry now on top.
        setClipRect(graphics, 0, 0, w, h);
        AppTHQPrison.offsetX -= offX;
        AppTHQPrison.frameCounter2 -= offY;
    }

    public static final void paintFrame(int col)
    {
        setColor(graphics, col);
        fillRectangle(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawText(final int fontByteNr, String text, int alignFlags)
    {
        // Null text draws nothing and returns 0.
        if (text == null)
        {
            return 0;
        }
        int x = 0;
        int y = 0;
        // The flags are the MIDP Graphics anchor bits (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32,
        // BASELINE 64), turned here into the matching point of the current area. For example,
        // RIGHT|BOTTOM on a 176×220 area anchors at (176, 220). Without horizontal or vertical
        // flags, x and y stay 0, and BASELINE moves y down by getBaseline(fontByteNr).
        if ((alignFlags & 8) != 0)
        {
            x += screenWidth;
        } else if ((alignFlags & 1) != 0)
        {
            x += screenWidth >> 1;
        }
        if ((alignFlags & 0x20) != 0)
        {
            y += screenHeight;
        } else if ((alignFlags & 2) != 0)
        {
            y += screenHeight >> 1;
        } else if ((alignFlags & 0x40) != 0)
        {
            y += getBaseline(fontByteNr);
        }
        return drawStringAt(fontByteNr, text, x, y, alignFlags);
    }

    // Packs a rectangle as four 16-bit fields: x, y, width, height (high to low).
    public static final long packRect(int x, int y, int w, int h)
    {
        // w and h are combined as an int before widening, so that int is sign-extended into the
        // upper fields. w must stay below 32768 and h must be non-negative and below 65536, or the
        // other fields come back wrong. For example, packRect(0, 0, 176, 220) has the low word
        // 0x00B000DC.
        return ((long) x) << 48 | ((long) y) << 32 | w << 16 | h;
    }

    public static final int unpackLeft(long clip)
    {
        return (int) (clip >> 48) & 0xFFFF;
    }

    public static final int unpackTop(long clip)
    {
        return (int) (clip >> 32) & 0xFFFF;
    }

    public static final int unpackWidth(long clip)
    {
        return (((int) clip) >> 16) & 0xFFFF;
    }

    public static final int unpackHeight(long clip)
    {
        return ((int) clip) & 0xFFFF;
    }

    public static void paintScreen(Graphics g)
    {
        graphics = g;

        // The stack, the offsets and the base 176×220 entry must be reset before any push in this
        // paint.
        resetStack();
        setClipRect(graphics, 0, 0, 176, 220);
    }

    public static void drawDebugOverlay()
    {
        if (score > 0)
        {
            // The overlay shows for 2500 ticks after toggleBuffer stamps score, calling markDirty
            // on each frame it draws. After that, score returns to 0, so the check is skipped
            // until the next toggle.
            if (score >= getTicks() - 2500)
            {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0x000000);
                String s = "TST " + (buffer != null);
                // 1 | 16 is HCENTER | TOP, so the label is centred on the middle of the 176×220
                // screen.
                graphics.drawString(s, 88, 110, (0 << 1) | (0 << 2) | 1 | 16);
                markDirty(true);
            } else
            {
                score = 0;
            }
        }
        // graphics is cleared at the end of each paint, so drawing helpers work only between
        // paintScreen and this call.
        graphics = null;
    }

    // Each stack entry holds x, y, offset x, offset y, width and height.
    private static final void pushRect(int x, int y, int w, int h, int newOffx, int newOffy)
    {
        // Each push adds six ints on top of the two-int base entry from resetStack, so cursorX2 is
        // always 2 + 6 × depth.
        stateA[cursorX2++] = x;
        stateA[cursorX2++] = y;

        stateA[cursorX2++] = newOffx;
        stateA[cursorX2++] = newOffy;

        stateA[cursorX2++] = w;
        screenWidth = w;

        stateA[cursorX2++] = h;
        screenHeight = h;

        // Graphics.translate adds to the existing translation, so x and y are relative to the
        // enclosing entry; popClip undoes this with the negated values.
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, w, h);
        offsetX += newOffx;
        AppTHQPrison.frameCounter2 += newOffy;
    }

    private static final void resetStack()
    {
        cursorX2 = 0;
        offsetX = 0;
        AppTHQPrison.frameCounter2 = 0;

        stateA[cursorX2++] = 176;
        screenWidth = 176;

        stateA[cursorX2++] = 220;
        screenHeight = 220;
    }

    public static final void queueCommand(final int num, final int arg, final int value)
    {
        if (canPlay(1, num))
        {
            enqueueCommand(2, num, arg, value);
        }
    }

    public static final void queueAction(final int num)
    {
        // This uses unit 5 with page 63, the largest 6-bit page, and puts the action number in the
        // count field.
        enqueueCommand(5, 63, 0, num);
    }

    public static final void flushQueue()
    {
        // Playback stops before the reset command is queued.
        stopPlayback();
        queueReset();
    }

    public static final void queueReset()
    {
        // This packs to 0x7FC00000: unit 7, page 63, and zero mode and count.
        enqueueCommand(7, 63, 0, 0);
    }

    public static final int getStatusByte()
    {
        return modeTableA[1];
    }

    public static final void resetSlot(int i)
    {
        setChannelState(i, 1);
    }

    public static final boolean isSolid(int i)
    {
        if (players[i].state == 1)
        {
            return true;
        }
        return false;
    }

    public static final boolean isWater(int i)
    {
        if (players[i].state == 2)
        {
            return true;
        }
        return false;
    }

    public static final boolean isEmpty(int i)
    {
        if (players[i].state == 0)
        {
            return true;
        }
        return false;
    }

    public static final void setPaused(final boolean a)
    {
        setEnabled(a, 1);
    }

    public static final void setLocked(final boolean a)
    {
        setEnabled(a, 1);
    }

    public static final boolean isAnyKeyHeld()
    {
        return (isLeftHeld() || isRightHeld() || isFireHeld());
    }

    public static final boolean isLeftHeld()
    {
        return isEnabled(1);
    }

    public static final boolean isRightHeld()
    {
        return isEnabled(2);
    }

    public static final boolean isFireHeld()
    {
        return isEnabled(0);
    }

    private static final void pushCode(final int code)
    {
        // Once 16 codes are queued, further codes are dropped without notice.
        if (cursorY < 16)
        {
            queue[cursorY++] = code;
        }
    }

    private static final void enqueueCommand(final int num, final int arg, final int value, final int operation)
    {
        // The parameters map in order to unit, page, mode and count. queueCommand therefore packs
        // unit 2, page num, mode arg and count value.
        pushCode(packCommand(num, arg, value, operation));
    }

    // Layout: bits 28-31 unit, 22-27 page, 15-21 mode, 0-14 count.
    private static final int packCommand(final int unitId, final int pageIndex, final int mode, final int count)
    {
        // The fields are not masked, so a value wider than its field spills into the next one. The
        // ranges are: unit 0–7 (8 and up makes the int negative), page 0–63, mode 0–127 and count
        // 0–32767.
        return (unitId << 28 | pageIndex << 22 | mode << 15 | count << 0);
    }

    private static final void clearCommands(int count, final int arg, final int num)
    {
        for (int i = 0; i < count; ++i)
        {
            // -1 matches any unit or any page. The >> 28 is signed, so a unit of 8 or more reads
            // back negative and never equals a given arg. Matching entries are zeroed in place,
            // not removed, and cursorY is left unchanged; only the first count entries are
            // scanned.
            if ((arg == -1 || ((queue[i] & 0xF0000000) >> 28) == arg)
                    && (num == -1 || ((queue[i] & 0x0FC00000) >> 22) == num))
            {
                queue[i] = 0;
            }
        }
    }
}

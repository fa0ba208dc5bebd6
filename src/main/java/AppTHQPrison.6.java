import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQPrison extends MIDlet implements Runnable {
    
    //#######################
    //#    GLOBAL OBJECTS   #
    //#######################
    /** Target frame time in milliseconds. */
    public static int targetFps = 60;  

    /** The canvas everything is drawn on. */
    public static GameCanvas canvas;

    /** Just an instance to itself; for easier access. */
    public static AppTHQPrison instance;
    
    /** A mutex to synchronize multithreading accesses. */
    public static final Object lock = new Object();
    
    public static int score;
    
    public static int screenWidth;
    
    public static int frameCounter2;
    
    private static int[] directionOffsets = { 0, 1, 0 };
    
    /** Localized texts; cleared when the language changes. */
    public static final String[] strings = new String[421];
    
    private static final int[] flagBits = new int[421];
    
    public static final byte[] byteBuffer;
    
    
    public static int cursorX3;
    
    
    public static int cursorY2;
    
    
    public static int index;
    
    public static int bonusPoints2;
    
    private static byte[] backupData;
    
    private static boolean dataCached;
    
    private static byte[][][] framesA;

    private static byte[][] chunkData;

    private static Font[] fonts;

    public static int helpFontIndex;

    public static int helpScrollStep;

    /** Digits of the code typed after '*', one hex digit per key. */
    private static int lastCommand;
    
    /** Game actions currently down, one bit per action. */
    private static long bitFlags;

    /** Game actions pressed, one bit per action; checked on release. */
    private static long heldKeys;

    /** Game actions released while still marked as pressed. */
    private static long clearMask;

    /** Keys currently down, one bit per key code (-255..255). */
    private static byte[] flagArray;

    /** Keys pressed, one bit per key code; checked on release. */
    private static byte[] keyPressBits;

    /** Keys released while still marked as pressed. */
    private static byte[] clearArray;

    private static int frameCounter3;

    private static int lastReleaseTime;
    
    /** The number of used records for the database. */
    public static int dbRecordCount;
    /** The number of used records for the game data. */
    public static int gameRecordCount;
    /** The record data: [number of the record][data for this record]. */
    public static byte[][] animData;
    /** The size in bytes of every field of each record: [number of record][number of field]. */
    public static byte[][] recordFieldSizes;
    /** Number of entries in each record. */
    public static short[] recordIds;
    /** Per-record load condition; 0 means the record is always loaded. */
    public static byte[] mapBytes;
    private static int guardCount;
    private static String fontName;
    private static int cellCount4;
    private static String keyName;
    /** True when no saved language was found and the choice should be offered. */
    private static boolean fontsReady;
    /** current clip x start pos */
    private static int clipX;
    /** current clip y start pos */
    private static int clipY;
    /** current clip width */
    private static int clipWidth;
    /** current clip height */
    private static int clipHeight;
    private static short[] levelScores;

    public static int lastKey;

    public static int cameraX2;
    
    
    public static int screenState;
    
    private static Thread[] workerThreads;
    
    /** Menu labels, each a comma-separated list with one entry per language. */
    public static final String[] labels2;
    
    public static int frameCounter4;

    public static int flashPhase;

    public static volatile int frameCounter5;
    
    
    private static boolean paused3;
    
    private static Effect currentMenu;
    
    private static String saveName;

    
    public static int width;
    public static StringBuffer logBuffer;
    public static int height;
    
    public static int gameSpeed;
    
    public static int cameraX;
    public static int cameraY;
    public static int comboCount;
    
    public static int bonusCount;

    public static boolean pendingAction2;
    private static long[] openNodes;
    public static byte keyState;

    public static int globalValue;

    public static int globalCounter;

    public static int globalIndex;
    public static int globalLimit;
    public static byte dirDown;
    public static byte alignByte;

    public static byte altDirection;
    public static int globalState;
    public static int globalMode;
    public static long[] bestTimes;
    public static byte cursorCol;

    public static byte cursorRow;
    public static boolean soundOn;

    public static long bestCost;
    
    public static boolean dirty3;

    public static boolean isTouch;

    public static int unitCount;
    public static int objectCount;
    public static int[] unitY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] unitCol;
    public static byte[] unitRow;
    public static byte[] enemyKind;
    public static byte[] unitSide;
    public static int[] hpValues;
    public static int[] cooldownTimes;
    public static int[] currentKey;
    public static byte[] colorCells;
    public static byte[] itemLevel;
    public static int[] frameIndexes;
    public static int[] frameDelays;
    public static byte[] cellPhase;
    

    public static boolean alertFlag;
    public static int fadeLevel;
    public static int[][] cellX;
    public static int comboB;
    
    
    public static int bitState;
    public static int baseLimit;
    public static Timer clock;
    
    //#####################
    //#       SCREEN      #
    //#####################
    
    public static Image backBuffer;

    public static Image[] images;
    
    /**
     * Handles a key press: updates the pressed/held key bitmasks and dispatches the key.
     */
    public static final void onKeyPressed(int key) {
        // This check runs before the lock and before the zero-key check. These two codes pause
        // even when the key is otherwise consumed.
        if (key == -36 || key == -37) {
            pause();
        }
        int act = 0;

        synchronized (lock) {
            if (key == 0) {
                return;
            }
            // set last timer
            frameCounter3 = getTicks();

            // one bit per key code in the byte arrays
            if (key >= -255 && key <= 255) {
                // Codes -255..255 map to bit indexes 0..511, with negative codes in the upper
                // half: -6 & 0x1ff = 506, which is byte 63, bit 2. So the three arrays need 64
                // bytes each.
                int k = key & 0x1ff;
                int b = key & 7;
                keyPressBits[k>>3] |= (1<<b);
                flagArray[k>>3] |= (1<<b);
                clearArray[k>>3] &= ~(1<<b);
            }

            // While isPlaying() holds, handleSoftKey consumes every key. In that case only the
            // per-key-code bits above are updated, not the action bitmasks or the dial code.
            if (handleSoftKey(key)) {
                return;
            }
            act = keyToAction(key);
            // Canvas.FIRE is 8, so a FIRE from the platform mapping is dropped here. FIRE is set
            // only when isSelectKey accepts the key.
            if (act == 8) {
                act = 0;
            }
            if (isSelectKey(key)) {
                act = Canvas.FIRE;
            }
            if (act != 0) {
                heldKeys |= (1L<<act);
                bitFlags |= (1L<<act);
                clearMask &= ~(1L<<act);
            }
            handleDialKey(key);

            if (consumePendingKey()) {
                return;
            }

            if (consumeMenuKey()) {
                return;
            }

            if (act != 0 && handleKey2(act)) {
                return;
            }
            performAction(68);
        }
    }
    
    
    /** Handles a key release and updates the key bitmasks. */
    public static final void onKeyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            lastReleaseTime = getTicks();
            if (key >= -255 && key <= 255) {
                int k = key & 0x1ff;
                int b = key & 7;
                if ((keyPressBits[k>>3] & (1<<b)) != 0) {
                    // was pressed and released fast enough, has to be set anyway
                    clearArray[k >> 3] |= (1<<b);
                } else {
                    flagArray[k >> 3] &= ~(1<<b);
                }
            }

            int act = keyToAction(key);
            if (act == 8) {
                act = 0;
            }
            if (isSelectKey(key)) {
                act = Canvas.FIRE;
            }
            if (act != 0) {
                // A release of an action that is still marked as pressed only queues the clear in
                // clearMask. bitFlags keeps the action down, so a press and release between two
                // reads is still seen once.
                if ((heldKeys & (1L<<act)) != 0) {
                    // was pressed and released fast enough, has to be cleared later
                    clearMask |= (1L<<act);
                } else {
                    bitFlags &= ~(1L<<act);
                }
            }
        }
    }
    
    /**
     * Moves the selection by the given step; out-of-range values wrap around if {@code a} is set, otherwise they
     * are clamped to [0, max).
     */
    public static final int moveSelection(int current, int max, boolean a, int inc) {
        if (inc != 0) {
            current += inc;
            // max becomes the last valid index. An overshoot goes to the opposite end rather than
            // wrapping by the remainder: from 1 with inc -3 and max 5 the result is 4 with wrap, 0
            // without. With max 0 and no wrap, a step up returns -1.
            --max;
            if (current < 0) {
                current = a ? (max) : 0;
            }
            if (current > max) {
                current = a ? 0 : max;
            }
            resetBits();
            resetFlags2();
        }
        return current;
    }
    
    public static final int moveSelectionByInput(int cur, int max, boolean debounce) {
        return moveSelection(cur, max, debounce, dirY(getSpecialCount()));
    }
    
    //#######################
    //#       Input         #
    //#######################
    
    public static final int keyToAction(int key) {
        // Key 0 maps to FIRE. -6 and -7 map to no action, so they never set action bits.
        if (key == 0)
            return Canvas.FIRE;
        if (key == -6)
            return 0;
        if (key == -7)
            return 0;

        return ((Canvas) canvas).getGameAction(key);
    }

    /** Digits typed between '*' and '#' form a code that is checked when '#' is pressed. */
    private static final void handleDialKey(int key) {
        switch (key) {
            case Canvas.KEY_STAR:
                lastCommand = 0;
                break;

            case Canvas.KEY_POUND:
                // After '#' the code is -1, and shifting digits into -1 keeps it negative. So only
                // a sequence started with '*' can match one of the codes below. '*' followed by
                // '#' just resets.
                if (lastCommand == 0) {
                    lastCommand = -1;
                    return;
                }
                setFade(lastCommand);

                if (lastCommand == 2168) {
                    toggleBuffer();
                } else if (lastCommand == 1927 && getLanguageCode() != null) {
                    buildReport();
                } else if (lastCommand == 872) {
                    selectNextFont();
                } else if (lastCommand == 13954) {
                    helpScrollStep++;
                } else if (lastCommand == 13960) {
                    helpScrollStep--;
                }
                lastCommand = -1;
                return;

            default:
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    // Each digit takes four bits, so the code reads as hexadecimal digits: '*',
                    // '1', '2', '#' gives 0x12 = 18. After eight digits the oldest ones are
                    // shifted out.
                    lastCommand <<= 4;
                    lastCommand |= key - Canvas.KEY_NUM0;
                }
                return;
        }
    }
    
    //#######################
    //#       RMS           #
    //#######################
    
    /** Loads the first record of the record store "pris" + name; falls back to the defaults if it is missing. */
    public static final void loadSaveData(String on) {
        String def = "pris".concat(on);
        try {
            byte[] buffer = AppTHQPrison.byteBuffer;
            // Opening with false throws when the store does not exist, which lands in the catch
            // and uses the defaults. The record must fit into byteBuffer; otherwise getRecord
            // throws, with the same result.
            RecordStore fetch = RecordStore.openRecordStore(def, false);
            if (fetch == null) {
                runKeyAction(on);
                return;
            }
            if (fetch.getNumRecords() == 0) {
                runKeyAction(on);
                return;
            }
            fetch.getRecord(1, buffer, 0);
            readByKey(on, buffer, 0);
            fetch.closeRecordStore();
        } catch (Exception e) {
            // fall back to the defaults
            runKeyAction(on);
        }
    }
    
    /**
     * Saves the data for the given name into the first record of the record store "pris" + name.
     */
    public static final void saveData(String on) {
        byte[] buffer = AppTHQPrison.byteBuffer;
        String def = "pris".concat(on);
        try {
            // The data is serialized into the shared byteBuffer before the store is opened. Any
            // failure is swallowed, so a failed save is not reported.
            int chunkLength = readByKeyAlt(on, buffer, 0);
            RecordStore store = RecordStore.openRecordStore(def, true);
            // In a new store addRecord creates record id 1, the id that later saves overwrite and
            // loadSaveData reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, chunkLength);
            } else {
                store.setRecord(1, buffer, 0, chunkLength);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    public static final boolean readBoolean(byte[] from, int resetBits2) {

        if (from[resetBits2] != (byte) 0) {
            return true;
        }
        return false;
    }
    
    public static final byte readByte(byte[] from, int resetBits2) {
        return from[resetBits2];
    }
    
    public static final char readChar(byte[] from, int resetBits2) {
        // All readers are big-endian and take the offset of the first byte. readChar and
        // readUnsignedShort give 0..65535, readShort2 gives -32768..32767.
        return (char) ((from[resetBits2++] << 8) | (from[resetBits2] & 255));
    }
    
    public static final int readInt(byte[] from, int resetBits2) {
        // Bytes 0x00 0x00 0x01 0x02 read as 258.
        return ((from[resetBits2++]) << 24 | ((from[resetBits2++] & 255) << 16 | ((from[resetBits2++] & 255) << 8 | (from[resetBits2] & 255))));
    }
    
    public static final short readShort2(byte[] from, int resetBits2) {
        return (short) ((from[resetBits2++] << 8) | (from[resetBits2] & 255));
    }
    
    public static final int readUnsignedShort(byte[] from, int resetBits2) {
        return ((from[resetBits2++] & 255) << 8 | (from[resetBits2] & 255));
    }
    
    public static final int writeBoolean(byte[] buffer, int bufferOffset, boolean from) {
        // Writers return the offset just past what they wrote, so calls can be chained.
        buffer[bufferOffset++] = (byte) (from ? 1 : 0);
        return bufferOffset;
    }
    
    public static final int writeByte(byte[] buffer, int bufferOffset, int from) {
        buffer[bufferOffset++] = (byte) from;
        return bufferOffset;
    }

    public static final int writeInt(byte[] buffer, int bufferOffset, int from) {
        buffer[bufferOffset++] = (byte) (from >> 24);
        buffer[bufferOffset++] = (byte) (from >> 16);
        buffer[bufferOffset++] = (byte) (from >> 8);
        buffer[bufferOffset++] = (byte) from;
        return bufferOffset;
    }
    
    //#######################
    //#       DATABASE      #
    //#######################

    /**
     * Returns the value of field contentValue for entry componentId of record arrayToFetchFrom. The value is read
     * big-endian; only its first byte is sign-extended.
     */
    public static final int readRecordValue(int arrayToFetchFrom, int componentId, int contentValue) {
        byte[] dat = animData[arrayToFetchFrom];
        int length = recordIds[arrayToFetchFrom] & 0xFFFF;
        byte size = recordFieldSizes[arrayToFetchFrom][contentValue];
        // Fields are stored one after another, each holding the value for every entry. With sizes
        // {1, 2} and 10 entries, field 1 of entry 3 starts at 10*1 + 3*2 = 16.
        int off = computeRecordOffset(arrayToFetchFrom, length, contentValue);
        off += componentId * size;
        int v = 0;
        // A 2-byte field holding 0xFF 0xFE reads as -2. A field size of 0 yields 0.
        for (int i = 0; i < size; i++) {
            v <<= 8;
            int k = dat[off + i];
            if (i > 0) {
                k &= 0xFF;
            }
            v = v | k;
        }
        return v;
    }
    
    public static final int getRecordId(int id) {
        return recordIds[id] & 0xFFFF;
    }
    
    public static final void loadDatabase() {
        readResource(toAbsolutePath("/dbmeta"));
        // The first three bytes are skipped. Both counts are unsigned bytes, so there are at most
        // 255 records of each kind. Per record follow a field count, one size byte per field and a
        // big-endian 2-byte entry count; after all records comes one load-condition byte per
        // record.
        int pos = 3;
        dbRecordCount = byteBuffer[pos++] & 0xFF;
        gameRecordCount = byteBuffer[pos++] & 0xFF;
        int totalRecords = dbRecordCount + gameRecordCount;
        recordFieldSizes = new byte[totalRecords][];
        recordIds = new short[totalRecords];

        int len;
        byte[] sizes;
        for (int i = 0; i < totalRecords; i++) {
            len = byteBuffer[pos++] & 0xFF;
            sizes = new byte[len];
            for (int s = 0; s < len; s++) {
                sizes[s] = byteBuffer[pos++];
            }
            recordFieldSizes[i] = sizes;
            short db = (short) ((byteBuffer[pos++] & 0xFF) << 8);
            recordIds[i] = (short) (db | (byteBuffer[pos++] & 0xFF));
        }

        // load condition of each record
        mapBytes = new byte[totalRecords];
        for (int i = 0; i < totalRecords; i++) {
            mapBytes[i] = readByte(byteBuffer, pos++);
        }
        
        // A fresh array drops every loaded record. Only the base records are loaded here; game
        // records stay null until loadRecords gets a non-null selector or loadRecordSet a nonzero
        // setId.
        animData = new byte[totalRecords][];
        loadRecords(null);
    }

    /** Loads the records of "/db" if selector is null, otherwise those of "/dbgame". */
    public static final void loadRecords(byte[] selector) {
        int rEnd;
        int addC;
        String dbSource;
        if (selector == null) {
            rEnd = dbRecordCount;
            addC = 0;
            dbSource = "/db";
        } else {
            rEnd = gameRecordCount;
            addC = dbRecordCount;
            dbSource = "/dbgame";
        }
        byte[] contentValue;
        int castLen = 0;
        // The resource starts with 4 header bytes, then each record as a big-endian 2-byte length
        // followed by its data. Lengths 5 and 3 put record 1 at 11 and record 2 at 16.
        int direction = 4;

        int mapIdx;
        int i;
        boolean noChang;
        for (i = 0; i < rEnd; i++) {
            mapIdx = mapBytes[i];
            // A record with condition 0 is never unloaded. Any other is unloaded when isDisabled()
            // is false and loaded otherwise. Records already loaded and still needed are kept.
            noChang = mapIdx != 0 && !isDisabled();

            // noChang: the record is not needed now and gets unloaded
            if (animData[addC + i] == null && !noChang) {
                // open the source file only once, when the first record has to be filled
                if (castLen == 0) {
                    // readResource overwrites byteBuffer. Records before i were passed while
                    // nothing was read yet, so their lengths are skipped now to reach record i.
                    readResource(toAbsolutePath(dbSource));
                    castLen = 1;
                    for (int j = 0; j < i; j++) {
                        direction += readUnsignedShort(byteBuffer, direction) + 2;
                    }
                }
                contentValue = new byte[readUnsignedShort(byteBuffer, direction)];
                System.arraycopy(byteBuffer, direction + 2, contentValue, 0, contentValue.length); // skip the 2-byte length
                animData[addC + i] = contentValue;
            } else if (noChang) {
                // needs to be deleted
                animData[addC + i] = null;
            }
            // Once the file has been read, the offset must move past every record, loaded or not,
            // to stay aligned with i.
            if (castLen != 0) {
                direction += readUnsignedShort(byteBuffer, direction) + 2;
            }
        }
    }

    /**
     * Same walk as loadRecords, but a conditional record is kept or loaded only when hasFlag
     * accepts it for setId.
     */
    public static final void loadRecordSet(int setId) {
        int rEnd, addC;
        rEnd = setId == 0 ? dbRecordCount : gameRecordCount;
        addC = setId == 0 ? 0 : dbRecordCount;
        String dbSource = setId == 0 ? "/db" : "/dbgame";
        byte[] contentValue;
        int castLen = 0;
        int direction = 4;

        int mapIdx;
        int i;
        boolean noChang;
        for (i = 0; i < rEnd; i++) {
            mapIdx = mapBytes[i];
            noChang = mapIdx != 0 && !hasFlag(mapBytes[i], setId);

            // noChang: the record is not needed now and gets unloaded
            if (animData[addC + i] == null && !noChang) {
                // open the source file only once, when the first record has to be filled
                if (castLen == 0) {
                    readResource(toAbsolutePath(dbSource));
                    castLen = 1;
                    for (int j = 0; j < i; j++) {
                        direction += readUnsignedShort(byteBuffer, direction) + 2;
                    }
                }
                contentValue = new byte[readUnsignedShort(byteBuffer, direction)];
                System.arraycopy(byteBuffer, direction + 2, contentValue, 0, contentValue.length); // skip the 2-byte length
                animData[addC + i] = contentValue;
            } else if (noChang) {
                // needs to be deleted
                animData[addC + i] = null;
            }
            if (castLen != 0) {
                direction += readUnsignedShort(byteBuffer, direction) + 2;
            }
        }
    }

    /**
     * Sums the sizes of all fields before contentValue, each times the entry count. The result is
     * the offset where field contentValue begins.
     */
    private static final int computeRecordOffset(int arrayToFetchFrom, int length, int contentValue) {
        int off = 0;
        for (int i = 0; i < contentValue; i++) {
            off += length * recordFieldSizes[arrayToFetchFrom][i];
        }
        return off;
    }

    //#######################
    //#       FIXED         #
    //#######################
    
    public static final int fixedMul(int multA, int multB) {
        // Values carry 12 fractional bits, so 4096 is 1.0. The long product avoids overflow: 6144
        // * 8192 >> 12 = 12288, i.e. 1.5 * 2.0 = 3.0. A result outside int range wraps on the
        // cast.
        return (int) (((long) multA * multB) >> 12);
    }

    public static final int fixedDiv(int numerator, int denominator) {
        // The numerator is widened before the shift: (12288 << 12) / 8192 = 6144, i.e. 3.0 / 2.0 =
        // 1.5. A zero denominator throws ArithmeticException.
        return (int) ((((long) numerator << 12) / denominator));
    }

    public static final int fixedDivSmall(int numerator, int denominator) {
        // The shift happens in int, so the numerator must stay below 2^19 (524288) in magnitude.
        return (int) ((numerator << 12) / denominator);
    }
    
    public static final int fixedCosine(int currentAngle) {
        // An odd cubic in the same 12-bit fixed point; each product is shifted right by 12 to keep
        // that scale. The intermediate products are int, so the angle must stay small enough for
        // them to fit.
        return -((65519 * (currentAngle * (currentAngle * currentAngle >> 12) >> 12) >> 12) - (327664 * currentAngle >> 12)) >> 12;
    }
    
    public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = (long) (x1 - x2);
        long dy = (long) (y1 - y2);

        // Differences are widened to long so the squares cannot overflow. A point exactly at the
        // radius counts as inside.
        return dx * dx + dy * dy <= (long) radius * radius;
    }
    
    //#######################
    //#   GRAPHICS (GEN)    #
    //#######################
    public static final Image loadImage(String path) {
        try {
            // Any failure, such as a missing resource, yields null instead of an exception.
            return Image.createImage(path);
        } catch (Exception ex) {

        }
        return null;
    }
    
    public static final void drawImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
        // The image must not be null; loadImage returns null on failure.
        drawRegionAligned(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
    
    public static final void drawTiledFrame(Graphics g, int x, int y, int tileWidth, int tileHeight, Image source, int frame, int transform) {
        int w = source.getWidth();
        w = tileWidth > w ? tileWidth : w;
        int columns = w / tileWidth;

        // Frames run in rows, with image width / tileWidth columns. With a 64-px image and 16-px
        // tiles, frame 6 is at x 32, y tileHeight. The clamp keeps at least one column when the
        // tile is wider than the image.
        drawRegionAligned(g, source, frame % columns * tileWidth, frame / columns * tileHeight, tileWidth, tileHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws an image region; centered anchors are converted to top/left, taking rotating transforms into account. */
    public static final void drawRegionAligned(Graphics g, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        // Transforms above 3 rotate by 90 or 270 degrees, which swaps the drawn width and height.
        // The half-size is therefore taken from the other side.
        if ((anchor & Graphics.HCENTER) != 0) {
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
            destX -= (transform > 3 ? height : width) >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            destY -= (transform > 3 ? width : height) >> 1;
        }
        g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }

    public static final Image createImageFromBytes(byte[] buf, int length) {
        return Image.createImage(buf, 0, length);
    }

    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Updates and repaints, then yields until the frame time has passed. */
    public static void runGameLoop() {
        while (!isThreadStale(3)) {
            long millisLoop = Timer.currentTime();
            incrementPause();
            long millisRender = Timer.currentTime();
            int deltaLoop = (int) (millisRender - millisLoop);
            canvas.redraw();
            // targetFps is a frame time in milliseconds. The wait is what remains after the
            // update, at least 10 ms: a 15 ms update leaves 60 - 15 = 45 ms. The wait is measured
            // from millisRender, so redraw time counts toward it.
            int deltaRender = max(10, targetFps - deltaLoop);
            do {
                Thread.yield();
            } while (Timer.currentTime() - millisRender < deltaRender);
        }
    }

    public static void openMenu() {
        startThread(3);
    }

    public static void openSettings() {
        clearThread(3);
    }

    public static void openHelp() {
        clearThread(3);
    }

    public static void renderFrame(Graphics g, int w, int h) {
        if (!isPlaying()) {
            updateFrame();
            updateScene();
            updateOverlay();
        }
        // The clip is reset to the full area so a clip left by earlier drawing does not cut the
        // scene.
        setClipRect(g, 0, 0, w, h);
        drawScene(g);
        consumePendingKey();
    }

    public static boolean handleSoftKey(int key) {
        // While isPlaying() holds, every key is consumed here; -6 also calls delayRestart.
        if (isPlaying()) {
            if (key == -6) delayRestart();
            return true;
        }
        if (key == -6) {
            // Each soft key tries its first item and falls back to the second when applyItem
            // declines.
            if (applyItem(0)) return true;
            return applyItem(5);
        }
        if (key == -7) {
            if (applyItem(1)) return true;
            return applyItem(3);
        }
        if (key == 0) {
            return applyItem(3);
        }
        return false;
    }

    //#########################
    //#       LOCALE          #
    //#########################

    /** The language key; "de" etc. */
    public static String getLanguageCode() {
        return fontName;
    }
    /** The current Language index is stored. */
    public static int getLanguageIndex() {
        return cellCount4;
    }
    /** The maximum count of languages, available in this release. */
    public static int getLanguageCount() {
        return guardCount;
    }
    
    public static boolean isMenuKeyDown() {
        if (getCurrentIndex() == 38) {
            return true;
        }
        return false;
    }

    public static void drawTitleScreen() {
        // Redraws only when busy or when the selection changed.
        if (!isBusy() && !hasSelectionChanged()) {
            return;
        }
        drawPacked(11534556L);
        paintFrame(16777215);
        popClip();
        drawList(false);
        drawDialog();
    }

    /**
     * Sets the current language again and saves it.
     */
    public final void reloadLanguage() {
        setLanguageAndReload(cellCount4);
    }

    /** Sets and saves the language; if a language was set before, the localized texts are unloaded. */
    public static void setLanguageAndReload(int index) {
        // Checked before setLanguageIndex, which sets fontName. setLanguageIndex then runs before
        // saveData and the reloads, so they see the new language.
        boolean firstLoad = fontName == null;
        setLanguageIndex(index);
        saveData("la");
        // initial init: nothing loaded yet
        if (!firstLoad) {
            loadFonts();
            loadStringIndex();
            // Every cached text is dropped so none of the old language remains.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
            System.gc();
        }
    }
    
    /** Returns the entry of the label's comma-separated list for the current language. */
    public static String getMenuLabel(int index) {
        // Label lists follow the full supported list, not the available languages, so the position
        // is looked up by code. With no language set, the first entry is used.
        int lang = (fontName == null) ? 0 : indexOfLanguage("en,de,es,fr,it", fontName);
        return nthToken(labels2[index], lang, ',');
    }
    
    /** Returns the display name of the available language with the given index. */
    private static String getLanguageDisplayName(int lang) {
        // Maps an available-language index to its code, then to that code's position in the full
        // supported list, which is the order of the display names.
        return nthToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", nthToken(keyName, lang, ',')), ',');
    }
    
    /** Builds the array of the display names of all available languages. */
    public static String[] getAllLanguageNames() {
        String[] names = new String[guardCount];
        for (int i = 0; i < guardCount; i++) {
            names[i] = getLanguageDisplayName(i);
        }
        return names;
    }

    /**
     * Switches to the next or previous language depending on the input.
     */
    public static void cycleLanguage() {
        int changeLang = dirY(getSpecialCount());
        if (changeLang != 0) {
            setLanguageIndex(cellCount4 + changeLang);
            resetFlags2();
            resetBits();
            markDirty(true);
        }
    }
    private static void loadLanguageOptions() {
        String j2meLangOptions = ((MIDlet) AppTHQPrison.instance).getAppProperty("Multi-Language-Options");
        if (j2meLangOptions == null) {
            keyName = "en,de,es,fr,it";
        } else {
            String langs = j2meLangOptions.trim();
            // Only supported codes are kept, in the order the property gives. Without the
            // property, all supported languages are offered.
            int count = countListItems(langs);
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < count; i++) {
                String check = nthToken(langs, i, ',');
                // skip codes that are not supported
                if (indexOfLanguage("en,de,es,fr,it", check) != -1) {
                    if (buf.length() != 0) {
                        buf.append(",");
                    }
                    buf.append(check);
                }
            }
            keyName = buf.toString();
        }
    }
    /** Position of needle in List-object "available". */
    private static int indexOfLanguage(String available, String needle) {
        int count = countListItems(available);
        for (int i = 0; i < count; i++) {
            if (nthToken(available, i, ',').equals(needle)) {
                return i;
            }
        }
        return -1;
    }
    private static int countListItems(String langs) {
        int count = 0;
        int index = -1;
        do {
            // Counts commas plus one, so "en,de" gives 2. A comma at position 0 is not counted,
            // and an empty string counts as one item.
            if ((index = langs.indexOf(",", index + 1)) != 0) {
                ++count;
            }
        } while (index != -1);
        return count;
    }
    public static final void initLanguage() {
        fontsReady = detectLanguage();
    }
    
    public static boolean isLanguageReady() { return fontsReady; }
    
    /** Picks the language: the only one, the saved one, or the one of the device locale. */
    private static boolean detectLanguage() {
        loadLanguageOptions();
        guardCount = countListItems(keyName);
        // Set to -1 first so that a missing or out-of-range saved index falls through to the
        // device locale.
        cellCount4 = -1;
        if (guardCount == 1) { 
            // with one language, language menu is not available for changing language
            setLanguageIndex(0);
            return false;
        }
        loadSaveData("la");
        if (cellCount4 >= 0 && cellCount4 < guardCount) {
            // saved language found
            setLanguageIndex(cellCount4);
            return false;
        }
        // since the above didn't succeed
        selectLocaleLanguage();
        if (cellCount4 == -1) { 
            // nothing found, use default
            setLanguageIndex(0);
        }
        // True means no saved language was used and the choice should be offered. With a single
        // language nothing is read and false is returned.
        return true;
    }
    
    /**
     * Selects the available language that matches the device locale.
     */
    private static void selectLocaleLanguage() {
        String loc = readLocaleProperty();
        if (loc != null) {
            for (int i = 0; i < guardCount; i++) {
                if (nthToken(keyName, i, ',').equals(loc)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        cellCount4 = -1;
    }
    
    private static String readLocaleProperty() {
        String loc = null;
        try {
            loc = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (loc == null || loc.equals("")) { 
            return null;
        }
        // strip the region part, e.g. "de-DE" or "en_GB"
        int len = loc.indexOf('-');
        if (len == -1) {
            len = loc.indexOf('_');
        }
        if (len != -1) { 
            loc = loc.substring(0, len);
        }
        // check language validity
        if (loc.equals("") || "en,de,es,fr,it".indexOf(loc) == -1) {
            return null;
        }
        if (loc.equals("ml")) {
            loc = "en";
        }
        return loc;
    }
    
    public static void setLanguageIndex(int langIndex) {
        if (langIndex < 0) {
            // Out-of-range indexes wrap by one step: -1 selects the last language and guardCount
            // the first. This lets cycleLanguage wrap in both directions.
            langIndex = guardCount - 1;    // select last one
        } else if (langIndex >= guardCount) {
            langIndex = 0;
        }
        cellCount4 = langIndex;
        fontName = nthToken(keyName, cellCount4, ',');
    }
    
    public static void resetLanguageIndex() {
        cellCount4 = -1;
    }
    
    public static int readLanguageIndex(byte[] array, int off) {
        cellCount4 = array[off++];
        return off;
    }
    
    public static int writeLanguageIndex(byte[] array, int off) {
        // One byte, read back sign-extended, so -1 survives a save and load; indexes above 127
        // would not.
        array[off++] = (byte) cellCount4;
        return off;
    }
    
    //#######################
    //#       GRAPHICS      #
    //#######################
    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }
    public static final void restoreClip(Graphics g) {
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
    }
    public static final void setClipRect(Graphics g, int l, int t, int r, int b) {
        g.setClip(l, t, r, b);
    }
    public static final void clipRect(Graphics g, int l, int t, int r, int b) {
        g.clipRect(l, t, r, b);
    }
    public static final void drawLine(Graphics g, int x, int y, int x2, int y2) {
        g.drawLine(x, y, x2, y2);
    }
    public static final void setColor(Graphics g, int color) {
       g.setColor(color);
    }
    public static final void drawRectangle(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }
    public static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fillRect(x, y, w, h);
    }
    public static final void fillCircle(Graphics g, int x, int y, int r, int r2) {
        // x, y is the top-left of the bounding box and r, r2 its width and height, not a centre
        // and radius.
        g.fillArc(x, y, r, r2, 0, 360);
    }
    public static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVerticalLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }
    
    //#######################
    //#       COLOR         #
    //#######################
    public static final int getRed(int val) {
        return val >> 16 & 255;
    }

    public static final int getGreen(int val) {
        return val >> 8 & 255;
    }

    public static final int getBlue(int val) {
        return val & 255;
    }

    public static final int blendColor(int color1, int weight1, int color2, int weight2) {
        // The factor is weight2 * 256 / (weight1 + weight2). Weights 1 and 3 give 192, three
        // quarters toward color2. Two zero weights throw ArithmeticException.
        return interpolateColor(color1, color2, (weight2 << 8) / (weight1 + weight2));
    }
    
    /** Interpolates between two colors; the factor runs from 0 to 256. */
    public static final int interpolateColor(int from, int to, int factor) {
        // Red and blue are interpolated together in one int, green separately, and the top byte of
        // the result is always 0. Factor 128 is halfway: 0x000000 to 0x0000FF gives 0x00007F.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * factor >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * factor >> 8) & 0xff00;
    }

    /** Scales (darkens) a color by a factor from 0 to 256. */
    public static final int scaleColor(int col, int by) {
        // Each channel is multiplied and its high byte kept, and the top byte is dropped. By 256
        // leaves the color unchanged; by 128 turns 0xFFFFFF into 0x7F7F7F.
        return ((col & 0xff00ff) * by & ~0xff00ff | (col & 0xff00) * by & 0xff0000) >>> 8;
    }
}

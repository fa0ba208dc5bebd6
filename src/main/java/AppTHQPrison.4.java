import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
  public static AppTHQPrison instance;
  public static int BASE_SPEED = 60;
  public static int screenWidth;
  public static int frameCounter2;
  public static int score;
  private static final int[] flagBits = new int[421];
  public static final int[] sineTable = new int[129];
  public static final byte[] byteBuffer;
  public static int cursorY2, bonusPoints2;
  public static int[] levelIds2;
  private static int[] offsetPattern = { 0, 1, 0 };
  private static int[] stepPattern = { 0, 1, 0 };
  private static int[] emptySlots = { -1, -1, -1 };
  public static boolean paused4;
  public static DataInputStream imageStream;
  public static int currentScene;
  public static int index;
  public static int[] lastArgs;
  private static int dataLength, imageCount;
  private static boolean isPaused, isGameOver, gameOver, pendingSkip, forceRefresh, loadStarted, dataCached;
  private static byte[][] fontTable, tileData, boardCells, boardMoves;
  private static byte[] buffer2;
  private static byte[] backupData;
  private static long lastTime;
  private static byte[][][] framesA, mapLayers;
  private static Image[] images2;
  private static Font[] fonts;
  public static byte[][] animData;
  public static byte[] mapBytes;
  public static short[] recordIds;
  public static String statusText;
  private static long lastTick;
  private static String pendingText;
  private static char separator;
  public static int screenState, frameCounter4, gameSpeed;
  public static int[] gridIds, gridValues;
  private static long[] closedNodes;
  public static byte[] bufferD;
  public static byte dirLeft, dirUp, dirRight, dirDown, dirFire;
  public static long gameTime;
  public static boolean dirty3;
  public static int bitState, baseValue, baseRoll;

  /**
   * Checks whether the given text fits within the bounds with the given id.
   *
   * @param text     the text to measure.
   * @param headFont the font used for text marked with a "{h}" tag.
   * @param bodyFont the font used for the remaining text.
   * @param boundsId the id of the bounds, width in the upper and height in the
   *                 lower 16 bits.
   * @param doWrap   whether wrapping is allowed.
   * @param allowTag whether special tags involve measuring height.
   * @return 0 if it fits, else an error/overflow code:
   *         2 - UNSUPPORTED_CHARACTER
   *         3 - UNEXPECTED_WRAP_POINT
   *         4 - MAX_WIDTH_EXCEEDED
   *         5 - VERTICAL_BOUNDS_EXCEEDED
   *         6 - LINE_COUNT_EXCEEDED
   */
  private static final int checkTextFit(final String text, final int headFont, final int bodyFont, final int boundsId,
      final boolean doWrap, final boolean allowTag) {
    final long h = getStringHash(boundsId);
    final int targetMaxH = (int) h & 0xffff;
    final int targetMaxW = (int) (h >> 16) & 0xffff;

    if (doWrap) {
      if (!allowTag) {
        final int neededHeight = AppTHQPrison.measureWrappedHeight(targetMaxW, targetMaxH, text, headFont, bodyFont);
        if (neededHeight > targetMaxH)
          return 5; // VERTICAL_BOUNDS_EXCEEDED

      } else {
        final int neededHeight = getTextHeight(text.indexOf("{h}") >= 0 ? headFont : bodyFont);

        if (neededHeight > targetMaxH && targetMaxH > 0)
          return 5; // VERTICAL_BOUNDS_EXCEEDED

      }

      final int lineCheck = checkLines(text, targetMaxW, headFont, bodyFont, allowTag);
      if (lineCheck != 0)
        return lineCheck;

    } else {
      if (getFontType(bodyFont) == 1 && hasUnsupportedChar(text, 0, text.length(), bodyFont))
        return 2;
      // A zero width or height limit turns that check off.
      if (measureText(bodyFont, text) > targetMaxW && targetMaxW > 0)
        return 4;
      if (getTextHeight(bodyFont) > targetMaxH && targetMaxH > 0)
        return 5;
    }
    return 0;
  }

  /**
   * Every wrap must end right after a space, '-', soft hyphen, zero-width space or '|', else 3.
   * Allows 256 lines with tags, 20 without.
   */
  private static final int checkLines(final String text, final int maxWidth, final int headFont, final int bodyFont,
      final boolean allowTag) {
    int lineCount = 0;
    int totalChars = 0;
    char lastCh = 0;
    int font = -1;
    int charCount;
    final int textLen = text.length();

    while (totalChars < textLen) {
      font = selectCharWidth(font, text, totalChars, headFont, bodyFont);
      charCount = AppTHQPrison.findLineBreak(font, maxWidth, text, totalChars);
      // Stops when nothing fits, so the loop cannot spin.
      if (charCount == 0)
        break;
      ++lineCount;
      if (AppTHQPrison.getFontType(font) == 1
          && AppTHQPrison.hasUnsupportedChar(text, totalChars, charCount, font))
        return 2;

      totalChars += charCount;
      if (totalChars >= textLen)
        break;

      lastCh = text.charAt(totalChars - 1);
      if (lastCh != ' ' && lastCh != '-' && lastCh != 0xad && lastCh != 0x200b && lastCh != '|')
        return 3;

    }
    if ((allowTag && lineCount > 256) || (!allowTag && lineCount > 20))
      return 6; // LINE_COUNT_EXCEEDED

    return 0;
  }

  public final static String decodeUnicode(final String input) {
    return replaceEscapes(input, "\\u");
  }

  /**
   * Each match must be the two-character pattern plus four hex digits, six characters in all; a
   * shorter tail makes substring throw. Null gives an empty string; with no match pos2 stays -2
   * and the input is returned unchanged.
   */
  public final static String replaceEscapes(final String in, final String pattern) {
    final StringBuffer out = new StringBuffer();
    if (in != null) {
      int pos1 = in.indexOf(pattern), pos2 = -2;
      final int n = in.length();
      while (pos1 < n && pos1 >= 0) {
        if (pos1 > 0)
          out.append(in.substring(pos2 >= 0 ? pos2 + 6 : 0, pos1));

        final String hexStr = in.substring(pos1 + 2, pos1 + 6);
        out.append(parseHexChar(hexStr));
        pos2 = pos1;
        pos1 = in.indexOf(pattern, pos1 + 1);
      }
      if (pos2 >= 0)
        out.append(in.substring(pos2 + 6));
      else if (pos2 == -2)
        out.append(in);

    }
    return out.toString();
  }

  public final static String parseHexChar(final String hex) {
    final int i = Integer.parseInt(hex.trim(), 16);
    return String.valueOf((char) i);
  }

  public final static int sign(final int i) {
    return i == 0 ? 0 : i < 0 ? -1 : 1;
  }

  public final static int max(final int i, final int j) {
    return i > j ? i : j;
  }

  public final static int min(final int i, final int j) {
    return i < j ? i : j;
  }

  public final static int clamp(final int i, final int min, final int max) {
    return i < min ? min : i > max ? max : i;
  }

  /**
   * angle wraps to 0..511 with 128 units per quarter. sineTable holds one quarter (indices 0..128)
   * and is mirrored for the rest; angle 384 uses -sineTable[128]. The shift by 16 treats entries
   * as 16.16 fixed point.
   */
  public final static int sinTimes(final int angle, final int value) {
    final int index = angle & 0x1FF;
    long factor = 0L;
    switch (index >> 7) {
      case 0:
        factor = sineTable[index];
        break;
      case 1:
        factor = sineTable[0x100 - index];
        break;
      case 2:
        factor = -sineTable[index - 0x100];
        break;
      case 3:
        factor = -sineTable[0x200 - index];
        break;
    }
    return (int) (factor * value >> 16);
  }

  /**
   * i must be non-zero.
   */
  public final static int randomMod(final int i) {
    final int n = Timer.random();
    return (n < 0 ? -n : n) % i;
  }

  /**
   * Replaces "{N}" where N equals oldN. Only one or two digits fit, so "{123}" never matches, and
   * "{}" counts as 0. Scanning resumes after newV, so markers inside it are left alone.
   */
  public final static void replaceMarkers(final StringBuffer b, final int oldN, final String newV) {
    for (int k = 0; k < b.length(); ++k) {
      if (b.charAt(k) == '{') {
        int n = 0;
        int l = k + 1;

        while (l < k + 4 && l < b.length()) {
          final int c = b.charAt(l++) - '0';
          if (c >= 0 && c < 10) {
            n = n * 10 + c;
          } else {
            if (c != ('}' - '0') || n != oldN)
              break;

            b.delete(k, l);
            b.insert(k, newV);
            k += newV.length() - 1;
            break;
          }
        }
      }
    }
  }

  /**
   * Zero-based: nthToken("a,b,c", 1, ',') gives "b", and token 1 of "a,,b" is empty. Returns null
   * past the last token or for an empty string; a trailing separator adds no token.
   */
  public final static String nthToken(final String s, int n, final char c) {
    int i = 0, len = s.length();
    while (i <= len - 1) {
      int k = s.indexOf(c, i);
      if (k == -1) {
        k = len;
      }
      if (n == 0) {
        return s.substring(i, k);
      }
      --n;
      i = k + 1;
    }
    return null;
  }

  public final static int bitCount(int bits) {
    int count = 0;
    while (bits != 0) {
      ++count;
      bits &= bits - 1; // clear the lowest set bit
    }
    return count;
  }

  public final static String getProperty(final String key) {
    String key2 = ((MIDlet) instance).getAppProperty(key);

    if (key2 != null) {
      key2 = replaceEscapes(key2, "\\u");
    }
    return key2;
  }

  /**
   * Bits: 1 for dy < 0, 2 for dx > 0, 4 for dy > 0, 8 for dx < 0.
   */
  public final static int directionFlags(final int dx, final int dy) {
    int directionFlags = 0;

    // Calculate X axis direction
    if (dx < 0) {
      directionFlags = 8;
    } else if (dx > 0) {
      directionFlags = 2;
    }

    // Calculate Y axis direction
    if (dy < 0) {
      directionFlags |= 1;
    } else if (dy > 0) {
      directionFlags |= 4;
    }

    return directionFlags;
  }

  public final static int dominantAxisFlags(final int dx, final int dy) {
    final int flags = directionFlags(dx, dy);
    // 0xa keeps the x bits, 5 the y bits; ties go to x, so (3, -3) gives 2.
    return Math.abs(dx) >= Math.abs(dy) ? flags & 0xa : flags & 5;
  }

  /**
   * Only single bits map; combined or zero values give -1.
   */
  public final static int bitIndex(int bit) {
    switch (bit) {
      case 1:
        return 0;
      case 2:
        return 1;
      case 4:
        return 2;
      case 8:
        return 3;
    }
    return -1;
  }

  public final static int dirX(final int bits) {
    return ((bits & 2) >> 1) - ((bits & 8) >> 3);
  }

  public final static int dirY(final int bits) {
    return ((bits & 4) >> 2) - (bits & 1);
  }

// ---- Integer Fixed Point Math ----
  public final static int angleOf(final long value) {
    if (value == 0)
      return 0;

    final int yh = (int) (value >> 32);
    int yl = (int) value;
    yl = yl < 0 ? -yl : yl;

    int r = 0;

    if (yh >= 0)
      r = 64 - AppTHQPrison.arcTan(AppTHQPrison.fixedDiv(yh - yl, yh + yl));
    else
      r = 192 - AppTHQPrison.arcTan(AppTHQPrison.fixedDiv(yh + yl, yl - yh));

    return ((int) value < 0) ? 0x200 - r : r;
  }

  public final static boolean isLeftOf(final long e, final long p1, final long p2, final int t) {
    final int x = (int) (p2 >> 32) - (int) (p1 >> 32);
    final int y = (int) p2 - (int) p1;

    final int nx = (int) (e >> 32);
    final int ny = (int) e;

    final int dy = nx >= 0 ? (y - t) : (y + t);
    final int dx = ny >= 0 ? (x + t) : (x - t);

    // Zero divisors are handled before fixedDiv is called.
    if (dx == 0)
      return nx > 0 ? (dy > 0) : (nx < 0) ? (dy < 0) : false;

    final int a1 = AppTHQPrison.fixedDiv(dy, dx);

    if (nx == 0)
      return ny < 0 ? (dx > 0) : (dx < 0);

    final int a2 = AppTHQPrison.fixedDiv(ny, nx);

    return ((dx > 0 && nx > 0) || (dx < 0 && nx < 0)) ? (a1 > a2) : (a1 < a2);
  }

  public final static boolean isReady(final int scene) {
    return AppTHQPrison.update(scene, null, true, false);
  }

  public final static boolean isReadyWith(final int scene, final int[] records) {
    return AppTHQPrison.update(scene, records, true, false);
  }

  public final static int getLastKey() {
    return AppTHQPrison.currentScene;
  }

  public final static void requestRefresh() {
    AppTHQPrison.forceRefresh = true;
  }

  /**
   * Returns what one read call got, at most byteBuffer's length: -1 for an empty resource, 0 if
   * opening or reading throws.
   */
  public final static int readResource(final String path) {
    int n = 0;
    try {
      final DataInputStream g = new DataInputStream(
          AppTHQPrison.instance.getClass().getResourceAsStream(path));

      n = g.read(AppTHQPrison.byteBuffer);

      g.close();
    } catch (final Exception e2) {
    }
    return n;
  }

  /**
   * Throws EOFException if the stream ends early; otherwise always returns length.
   */
  public final static int readFully(final DataInputStream is, final byte[] b, final int offset,
      final int length) throws Exception {
    is.readFully(b, offset, length);

    return length;
  }

  /**
   * Two nulls count as equal.
   */
  private static final boolean differs(final int[] args, final int[] previous) {
    if (previous == null && args == null)
      return false;
    if (previous == null || args == null || previous.length != args.length)
      return true;

    for (int i = previous.length - 1; i >= 0; --i)
      if (previous[i] != args[i])
        return true;

    return false;
  }

  public final static boolean hasFlag(final int handle, final int mask) {
    return (AppTHQPrison.readRecordValue(0x08, handle, 0x0) & mask) != 0x0;
  }

  public final static boolean isDisabled() {
    return false;
  }

  /**
   * currentScene is used as the bit mask.
   */
  public final static boolean isKeyHeld(final int right) {
    return AppTHQPrison.hasFlag(right, AppTHQPrison.currentScene);
  }

  /**
   * Incremental loader. levelIds2[0] holds the total work count and levelIds2[1] the items done,
   * which loadImage bumps. The first call only loads the record set and returns false. Work is
   * recounted when the scene, the args or forceRefresh change; otherwise it runs in time slices.
   * Returns true once per cycle, after every stage is done.
   */
  private final static boolean update(final int scene, final int[] args, final boolean animate, final boolean nice) {
    // While anything is playing nothing loads and progress reads 0 of 1.
    if (AppTHQPrison.isAnyPlaying()) {
      AppTHQPrison.levelIds2[0] = 1;
      AppTHQPrison.levelIds2[1] = 0;
      return false;
    }

    final long now = Timer.currentTime();

    if (!loadStarted) {
      lastTime = now;
      AppTHQPrison.loadRecordSet(scene);
      final int pending = AppTHQPrison.pullPendingMask();
      gameOver = pending == 0;

      if (!gameOver) {
        AppTHQPrison.levelIds2[0] = pending;
        AppTHQPrison.levelIds2[1] = 0;
      } else {
        AppTHQPrison.levelIds2[0] = 1;
        AppTHQPrison.levelIds2[1] = 0;
      }
      loadStarted = true;
      return false;
    }

    if (forceRefresh || scene != currentScene || differs(args, lastArgs)) {
      forceRefresh = false;
      AppTHQPrison.currentScene = scene;

      if (args != null) {
        if (lastArgs == null || lastArgs.length != args.length)
          lastArgs = new int[args.length];

        // Copied so the caller may reuse its array without hiding a change.
        System.arraycopy(args, 0, lastArgs, 0, args.length);
      } else {
        lastArgs = null;
      }
      // While the record stage is still pending, its count from the first call stays in the total.
      final int previous = gameOver ? 0 : AppTHQPrison.levelIds2[0];
      final int images = AppTHQPrison.countPendingImages();
      // Each flag is true when its stage has nothing left to do.
      isPaused = images == 0;
      final int sounds = AppTHQPrison.countMissingStrings();
      isGameOver = sounds == 0;
      final int strings = AppTHQPrison.pendingLoadStart();
      paused4 = strings == 0;
      AppTHQPrison.levelIds2[0] = previous + images + sounds + strings;

      if (nice)
        System.gc();
    } else if (paused4 && isPaused && isGameOver && gameOver) {
      // Keeps the loading state for at least 1000 ms from the cycle start, even when nothing
      // needed loading.
      if (now - lastTime < 1000)
        return false;

      loadStarted = false; // force a update to cycle the loading again
      return true;
    } else {
      final int r = BASE_SPEED;

      // With animate false only one step runs; otherwise steps repeat until BASE_SPEED ms pass or
      // every stage is done.
      while (AppTHQPrison.loadNextStep() && animate && Timer.currentTime() - now < r) {
      }
    }
    return false;
  }

  /**
   * Stages run strictly in order: images, audio, strings, pending events. Returns false only when
   * all four are finished.
   */
  private static boolean loadNextStep() {
    if (!isPaused) {
      isPaused = AppTHQPrison.loadImagesStep();
      return true;
    } else if (!isGameOver) {
      AppTHQPrison.openAudioStream();
      isGameOver = advanceLoad();
      return true;
    } else if (!paused4) {
      AppTHQPrison.openStringStream();
      paused4 = AppTHQPrison.readStrings();
      return true;
    } else if (!gameOver) {
      gameOver = AppTHQPrison.instance.processPendingEvents();
      return true;
    }
    return false;
  }

  /**
   * Always one leading slash: "a" and "/a" both give "/a".
   */
  public static String toAbsolutePath(final String file) {
    return "/" + (file.startsWith("/") ? file.substring(1) : file);
  }

  public final static void drawSprite(final Graphics g, final int fHandle, final int ms,
      final int angle) {
    drawSprite(g, fHandle, ms, angle, 0);
  }

  private static final boolean hasImage(final int fHandle) {
    return tileData[fHandle] != null;
  }

  public final static int getFrameCount(final int fHandle) {
    return tileData[fHandle][8] & 0xFF;
  }

  /**
   * High bit scales by ten: 0x85 gives 50, 0x05 gives 5.
   */
  private static final int readSize(final byte[] buffer) {
    final byte size = buffer[3];
    return (size & 0x80) != 0 ? (size & 0x7F) * 10 : size & 0x7F;
  }

  public final static int getOffsetX(final int fHandle) {
    return tileData[fHandle][8 - 2] & 0xFF;
  }

  public final static int getOffsetY(final int fHandle) {
    return tileData[fHandle][8 - 1] & 0xFF;
  }

  public final static int getOriginX(final int fHandle) {
    return tileData[fHandle][4];
  }

  public final static int getOriginY(final int fHandle) {
    return tileData[fHandle][5];
  }

  public final static Image getFrameImage(final int fHandle, final int frame) {
    return images2[getEntryIndex(tileData[fHandle], frame)];
  }

  /**
   * /outfits layout: 3 skipped bytes, image count, 3 bytes per image, sprite count, one skipped
   * byte, then per sprite an 8-byte header, frame count, 4 bytes per frame, entry count and 2-byte
   * image ids; then boards. Any exception is swallowed and leaves the tables partly filled.
   */
  public final static void loadOutfits() {
    try {
      // A sprite count above 151 throws and stops loading.
      tileData = new byte[151][];
      final String path = AppTHQPrison.toAbsolutePath("/outfits");
      final Class cls = AppTHQPrison.instance.getClass();
      final DataInputStream g = new DataInputStream(cls.getResourceAsStream(path));

      g.skipBytes(3);
      imageCount = g.readUnsignedShort();

      fontTable = new byte[imageCount][];
      buffer2 = new byte[imageCount];

      images2 = new Image[imageCount];
      for (int i = 0, l = imageCount; i < l; ++i) {
        final byte[] buffer = new byte[5];
        // Stored at offsets 2..4; offsets 0 and 1 come from the owning sprite's header, and bytes
        // 3..4 form the frame key.
        AppTHQPrison.readFully(g, buffer, 2, 3);
        fontTable[i] = buffer;
      }

      final int spriteCount = g.readUnsignedShort();
      g.readByte();
      for (int i = 0; i < spriteCount; ++i) {
        final byte[] h1 = new byte[8];
        AppTHQPrison.readFully(g, h1, 0, 8);
        int n = g.readByte() & 0xFF;
        final byte[] f1 = new byte[4 * n];
        AppTHQPrison.readFully(g, f1, 0, 4 * n);
        int k = g.readUnsignedShort();
        final byte[] ids1 = new byte[k << 1];
        AppTHQPrison.readFully(g, ids1, 0, k << 1);

        final byte[] buffer = new byte[8 + 1 + 4 * n + 2 + (k << 1)];
        // Stored before the loop because getEntryCount reads tileData[i].
        tileData[i] = buffer;

        System.arraycopy(h1, 0, buffer, 0, 8);
        int off = 9;
        buffer[8] = (byte) n;

        System.arraycopy(f1, 0, buffer, off, 4 * n);
        off += 4 * n;
        buffer[off] = (byte) (k >> 8);
        buffer[off + 1] = (byte) (k);
        off += 2;

        System.arraycopy(ids1, 0, buffer, off, k << 1);

        // An image shared by several sprites keeps the header bytes of the last one.
        for (int j = 0, fCount = getEntryCount(i); j < fCount; ++j) {
          final int fHandle = getEntryIndex(buffer, j);
          fontTable[fHandle][0] = h1[0];
          fontTable[fHandle][1] = h1[1];
        }
      }
      final int boardCount = g.readUnsignedShort();
      boardCells = new byte[boardCount][];
      boardMoves = new byte[boardCount][];

      for (int i = 0; i < boardCount; ++i) {
        byte[] buffer = new byte[g.readUnsignedShort() * 3];
        AppTHQPrison.readFully(g, buffer, 0, buffer.length);
        boardCells[i] = buffer;

        final int n = g.readUnsignedShort();
        // boardMoves[i] stays null for a board with no moves.
        if (n > 0) {
          final byte[] grid = new byte[n];
          AppTHQPrison.readFully(g, grid, 0, grid.length);
          boardMoves[i] = grid;
        }
      }
      g.close();
    } catch (final Exception e1) {
    }
  }

  /**
   * Marks images used by sprites that must load, releases the rest, and counts needed images not
   * yet in memory.
   */
  public final static int countPendingImages() {
    int n = 0;
    for (int l = imageCount, i = 0; i < l; ++i) {
      buffer2[i] = 0;
    }
    // 151 matches the size loadOutfits gives tileData.
    for (int i = 0, l = 151; i < l; ++i) { // tileData.length

      if (needsLoad(i)) {
        for (int j = 0, fCount = AppTHQPrison.getEntryCount(i); j < fCount; ++j) {
          buffer2[AppTHQPrison.getEntryIndex(tileData[i], j)] = 1;
        }
      }
    }
    for (int i = 0, l = imageCount; i < l; ++i) {
      if (buffer2[i] == 0)
        images2[i] = null;

      else if (images2[i] == null)
        ++n;

    }
    // Restarts the sequential pass over /images.
    index = 0;
    pendingSkip = true;

    return n;
  }

  /**
   * Loads at most one image per call, skipping unneeded entries. Closes the stream and returns
   * true once every index is visited; a failing close is ignored.
   */
  public final static boolean loadImagesStep() {
    for (boolean loaded = false; index < imageCount && !loaded;)
      loaded = loadOneImage();

    if (index == imageCount) {
      try {
        imageStream.close();
      } catch (final Exception e1) {
      }
      imageStream = null;
      return true;
    }

    return false;
  }

  /**
   * The /images stream is read once, front to back. Entries sharing a frame key share one
   * length-prefixed block. When the key changes and nothing from the previous block was loaded
   * (pendingSkip), that block is skipped to keep the stream aligned.
   */
  private static boolean loadOneImage() {
    boolean loaded = false;
    try {
      if (imageStream == null) {
        final String path = AppTHQPrison.toAbsolutePath("/images");
        imageStream = new DataInputStream(AppTHQPrison.instance.getClass().getResourceAsStream(path));
        imageStream.skipBytes(5);
      }

      final int key = getFrameKey(index);

      if (index != 0 && key != AppTHQPrison.getFrameKey(index - 1)) {
        dataCached = false;

        if (pendingSkip) {
          final int size = AppTHQPrison.readShortLength();
          imageStream.skipBytes(size);
        }
        pendingSkip = true;
      }

      // A later image of the same block reuses the bytes already in byteBuffer instead of reading
      // the stream again.
      final boolean skipImage = AppTHQPrison.isSameAsPrevious(key, index);

      if (buffer2[index] == 1 && images2[index] == null) {
        pendingSkip = false;
        images2[index] = loadImage(skipImage);
        loaded = true;
      }
    } catch (final Exception e1) {
    }
    // index advances even when reading throws, so loadImagesStep always ends.
    ++index;
    return loaded;
  }

  private static boolean containsArg(final int needle) {
    if (lastArgs != null)
      for (int i = lastArgs.length - 1; i >= 0; --i)
        if (lastArgs[i] == needle)
          return true;

    return false;
  }

  private static boolean needsLoad(final int n) {
    if (AppTHQPrison.hasImage(n) && (isKeyHeld(AppTHQPrison.readRecordValue(0x06, n, 0))
        || containsArg(n)))
    return true;
    return false;
  }

  /**
   * True only if this block's bytes were read in the current pass and an earlier entry with the
   * same key holds an image.
   */
  private static boolean isSameAsPrevious(final int key, final int currentIndex) {
    if (!dataCached || currentIndex <= 0 || key != getFrameKey(currentIndex - 1))
      return false;

    if (images2[currentIndex - 1] != null)
      return true;

    return isSameAsPrevious(key, currentIndex - 1);
  }

  private static int getFrameKey(final int i) {
    final byte[] h = fontTable[i];
    return ((h[2 + 1] & 0xFF) << 8) | ((h[2 + 2] & 0xFF));
  }

  private static int getEntryCount(final int i) {
    final byte[] buffer = tileData[i];
    final int o = 8 + 1 + getFrameCount(i) * 4;
    return ((buffer[o] & 0xFF) << 8) | (buffer[o + 1] & 0xFF);
  }

  /**
   * Skips the 8-byte header, frame count and 4 bytes per frame to reach the big-endian entry
   * count. fIndex wraps: with 3 entries, index 4 gives entry 1. Zero entries throw
   * ArithmeticException.
   */
  private static int getEntryIndex(final byte[] buffer, final int fIndex) {
    int o = 8 + 1 + (buffer[8] & 0xFF) * 4;
    o += 2 + ((fIndex % (((buffer[o] & 0xFF) << 8) | (buffer[o + 1] & 0xFF))) << 1);
    return ((buffer[o] & 0xFF) << 8) | (buffer[o + 1] & 0xFF);
  }

  private static int readShortLength() throws Exception {
    // length of the next data block
    return imageStream.readUnsignedShort();
  }

  private static Image loadImage(final boolean skipImage) throws Exception {
    javax.microedition.lcdui.Image instance = null;

    instance = decodeImage(skipImage);
    ++levelIds2[1];
    return instance;
  }

  /**
   * Bytes 0 and 1 of the image record give the board id; 0x7FFF means no board pass and clears
   * backupData.
   */
  private final static javax.microedition.lcdui.Image decodeImage(final boolean skipImage) throws Exception {
    final int id = ((fontTable[index][0] & 0xFF) << 8) | (fontTable[index][1] & 0xFF);

    if (!skipImage) {
      dataLength = imageStream.readUnsignedShort();

      AppTHQPrison.readFully(imageStream, byteBuffer, 0, dataLength);

      dataCached = true;

      if (id == 0x7FFF)
        backupData = null;

    } else if (backupData != null) {
      // Reused bytes get backupData laid back in at offset 41 before decoding.
      System.arraycopy(backupData, 0, AppTHQPrison.byteBuffer, 41, backupData.length);
    }

    if (id != 0x7FFF) {
      final byte[] grid = boardCells[id];
      for (int i = AppTHQPrison.skipChunkHeader(0); !AppTHQPrison.checkMagic(i); i = AppTHQPrison
          .decodeBlock(skipImage, i, grid))
        ;
    }

    // dataLength stays from the last read, so a reused image is built with its block's length.
    return AppTHQPrison.createImageFromBytes(AppTHQPrison.byteBuffer, dataLength);
  }

}

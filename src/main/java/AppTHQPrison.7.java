import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
  public static int targetFps = 60;
  public static Display display;
  public static AppTHQPrison instance;
  public static int appState;
  public static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameCounter;
  private static int[] stateA = new int[72];
  private static boolean paused;
  private static boolean running;
  public static String currentText;
  public static int[] loadProgress;
  public static int index;
  private static boolean soundEnabled;
  private static boolean isGameOver;
  private static boolean forceRefresh;
  private static boolean isPaused;
  private static boolean flagR;
  private static byte[][] levelData;
  private static byte[][] tileData;
  private static byte[][] boardCells;
  private static boolean pendingSkip;
  public static int scrollX;
  public static int scrollY;
  public static int scrollStep;
  private static String fontName;
  private static boolean needsRepaint;
  private static final Effect[] effects = new Effect[3];
  // Character counts of the lines laid out by layoutLines, -1 after the last line.
  private static short[] levelScores;
  // Alignment tag ('l', 'c' or 'i') active for the current line, '\0' if none.
  private static char separator;
  // Widest line width met while measuring text.
  private static int staminaValue;
  public static int[] crcTable;
  public static int lastKey;
  public static int pageIndex;
  public static int menuCursor;
  public static int cameraX2;
  public static int screenState;
  private static Thread[] workerThreads;
  private static int fightWins;
  public static final String[] labels2 = new String[17];
  public static int ticks;
  private static boolean promptShown;
  public static int selection;
  private static boolean suspended;
  private static boolean resumePending;
  private static boolean softKeysVisible;
  public static volatile boolean running2;
  private static byte[][] boardMoves;
  private static int[] cellCounts;
  private static final Loader mainLoader = new Loader();
  private static int[] levelIds;
  public static int[] gridSizes;
  public static int score;
  public static boolean confirmed;
  public static byte cursorRow;
  public static byte cursorCol;
  public static byte cursorLayer;
  public static int coins;
  public static int killCount;
  public static int lastLevel;
  public static int layoutMode;
  public static byte gameMode;
  public static byte nextMode;
  public static int helpScrollStep;
  public static int flashPhase;
  public static byte[] unitKind;
  public static byte[] unitFlags;
  public static int[] markers;
  public static int[] rateRows;
  public static byte[] tileKinds;
  public static int[] delays;
  public static byte[][] cellStates;
  public static byte[][] spriteRows;
  public static int dbRecordCount;
  public static boolean finished;
  public static int[] scoreTable;
  public static int[] starTable;
  public static int[] keyTable;
  public static int[] pageTable;
  public static String footerText;
  public static String aboutText;
  public static String[][] labels;

  public static final Effect findActiveScreen() {
    int property;
    // The low byte of property 2 must be 1 for the current index to have a screen; bits 8 to 15
    // select its slot in effects.
    if (((property = getValue(0, getCurrentIndex(), 2)) & 0xff) != 1) {
      return null;
    }
    return effects[property >> 8 & 0xff];
  }

  public static final Effect getScreen(int i) {
    return effects[i];
  }

  public static final void setScreenTitle() {
    Effect app;
    // Requires a screen for the current index, since app is used without a check.
    setListener(app = findActiveScreen());
    // Bits 16 to 23 hold the title: 0 uses getLabel(), n uses string 314 + n.
    int titleIndex = getValue(0, getCurrentIndex(), 2) >> 16 & 0xff;
    app.setText(titleIndex == 0 ? instance.getLabel() : getString(314 + titleIndex));
  }

  public static final void setScreen(Effect app, int i, long l, int columns, int rows, int style) {
    app.load(l, columns, rows, style);
    effects[i] = app;
  }

  public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String str, int headerFont, int bodyFont, int anchor) {
    drawWrappedTextWithSoftHyphens(g, x, y, width, height, str, headerFont, bodyFont, anchor, true);
  }

  public static final void drawWrappedTextWithSoftHyphens(Graphics g, int x, int y, int width, int height, String str, int headerFont, int bodyFont, int anchor,
      boolean checkSoftBreaks) {
    boolean softBreaks = false;
    if (checkSoftBreaks) {
      softBreaks = hasSoftBreaks(str);
    }
    // Layout and the loop below pick each line's font from the previous one in the same order, so
    // both agree on line heights.
    int textHeight = layoutLines(width, height, str, headerFont, bodyFont);
    int offset = 0;
    int font = -1;
    // Ends at the -1 terminator, or after 20 lines when layoutLines filled them all.
    for (int line = 0; line < 20; line++) {
      short lineLength;
      if ((lineLength = levelScores[line]) < 0) {
        return;
      }
      int rowHeight = getLineHeight(font = selectLineFont(font, str, offset, headerFont, bodyFont)) + 0;
      if (line == 0) {
        // Anchor bits follow Graphics: VCENTER (2) or BOTTOM (0x20) is applied once as a y offset,
        // then replaced by TOP (0x10) so lines stack downward. Example: height 100, text 60 moves
        // y down 20.
        if ((anchor & 2) != 0) {
          y += height - textHeight >> 1;
          anchor = anchor & ~2 | 0x10;
        } else if ((anchor & 0x20) != 0) {
          y = y + height - textHeight;
          anchor = anchor & ~0x20 | 0x10;
        }
      }
      drawLine(g, font, str, offset, lineLength, -1, x, y, anchor, softBreaks, width);
      y += rowHeight;
      offset += lineLength;
    }
  }

  /**
   * Splits the text into at most 20 lines and stores their lengths in levelScores.
   * Returns the total height, or more than maxHeight if the text needs more lines.
   */
  public static final int layoutLines(int width, int maxHeight, String str, int headerFont, int bodyFont) {
    // levelScores must already hold at least 20 entries.
    int height = 0;
    int offset = 0;
    int line = 0;
    int font = -1;
    int length = str.length();
    // The loop stops only once height reaches maxHeight, so the last line added may reach past it.
    while (line < 20 && offset < length && height < maxHeight) {
      int rowHeight = getLineHeight(font = selectLineFont(font, str, offset, headerFont, bodyFont)) + 0;
      levelScores[line] = (short) measureLine(font, width, str, offset);
      height += rowHeight;
      offset += levelScores[line];
      line++;
    }
    // Filling all 20 lines counts as overflow even if the text ended there, and levelScores then
    // has no -1 terminator.
    if (line >= 20) {
      return maxHeight + 1;
    }
    for (; line < 20; line++) {
      levelScores[line] = -1;
    }
    return height;
  }

  /**
   * Returns how many characters from start fit into one line of maxWidth, breaking at
   * spaces, hyphens, soft hyphens, zero-width spaces or a forced break ('|').
   */
  public static final int measureLine(int font, int maxWidth, String str, int start) {
    int length;
    if ((length = str.length()) >= 1 && start < length) {
      int breakPos = -1;
      int forcedBreak = 0;
      int pos = start;
      int charCount = 0;
      int spacing = 0;
      int pendingTrim = 0;
      int trimWidth = 0;
      // For fonts below 7 in mode 1, each character after the first in a run is narrowed by metric
      // 14; spaces, tags, hyphens and '|' end the run.
      if (font < 7 && getFontMode(font) == 1) {
        trimWidth = getFontMetric(font, 14);
      }
      // Sets separator by scanning back from start-2 to the previous '|'; a start below 2 always
      // gives no tag.
      setScannerText(str, start - 2);
      // An indented line ('i') starts 17 pixels in, matching the indent drawLine applies.
      int startWidth = 'i' == separator ? 17 : 0;
      restart: while (true) {
        int width = startWidth;
        while (forcedBreak == 0 && width < maxWidth && pos < length) {
          char ch;
          if ((ch = str.charAt(pos)) == '{') {
            pendingTrim = 0;
            pos++;
            for (; ch != '}' && pos < length; pos++) {
              if ((ch = str.charAt(pos)) == 't') {
                // Any tag containing 't' moves to the next 17-pixel stop, e.g. width 20 becomes
                // 34; drawLine uses the same stops.
                width = (width / 17 + 1) * 17;
              }
            }
            continue;
          }
          int advanced = width + spacing;
          spacing = getCharSpacing(font, ch);
          width = advanced + getCharWidth(font, ch);
          if (ch != ' ' && ch != '\t') {
            if (pos > 0 && ch == '-' && width < maxWidth) {
              pendingTrim = 0;
              char previous;
              // A hyphen is a break point only when it fits and does not follow a space or a tag's
              // closing brace.
              if ((previous = str.charAt(pos - 1)) != ' ' && previous != '}') {
                breakPos = pos;
                if (width > staminaValue) {
                  staminaValue = width;
                }
              }
              pos++;
              continue;
            }
            if (ch != '\u00ad' && ch != '\u200b' || width >= maxWidth) {
              if (ch == '|') {
                pendingTrim = 0;
                forcedBreak = 1;
                pos++;
                continue;
              }
              // A character that does not fit is not consumed, so it starts the next line.
              if (0 < width && width < maxWidth) {
                width -= pendingTrim;
                pendingTrim = trimWidth;
                pos++;
              }
              continue;
            }
            pendingTrim = 0;
            breakPos = pos;
            if (width > staminaValue) {
              staminaValue = width;
            }
            pos++;
            // A soft hyphen or zero-width space that fits becomes a break point and counts as zero
            // width: the scan restarts from the width before it.
            startWidth = width - (getCharWidth(font, ch) + spacing);
            continue restart;
          }
          pendingTrim = 0;
          if (pos < length - 1) {
            char next;
            // A space before a digit breaks only if the character before the space is not a digit,
            // keeping groups like "1 000" on one line.
            if ((next = str.charAt(pos + 1)) >= '0' && next <= '9') {
              char previous;
              if (pos > 0 && ((previous = str.charAt(pos - 1)) < '0' || previous > '9')) {
                breakPos = pos;
                if (width > staminaValue) {
                  staminaValue = width;
                }
              }
            } else if (next != ':' && next != '?' && next != '!') {
              breakPos = pos;
              if (width > staminaValue) {
                staminaValue = width;
              }
            }
          } else {
            breakPos = pos;
            if (width > staminaValue) {
              staminaValue = width;
            }
          }
          pos++;
        }
        trailing: {
          if (forcedBreak == 0 && pos < length) {
            char ch;
            if ((ch = str.charAt(pos)) == ' ' || ch == '\t') {
              while (true) {
                if (ch != ' ' && ch != '\t' || pos >= length) {
                  break trailing;
                }
                ch = str.charAt(pos);
                pos++;
              }
            }
            // The line stopped inside a word: end it just after the last break point. With no
            // break point the word is cut where it overflowed.
            if (breakPos > -1) {
              pos = breakPos + 1;
            }
          }
        }
        if (width < maxWidth && width > staminaValue) {
          staminaValue = width;
        }
        return pos - start;
      }
    }
    return 0;
  }

  public static final void drawLines(Graphics g, int x, int y, String str, int start, short[] lineLengths, int visibleChars, int firstLine, int lineCount,
      int headerFont, int bodyFont, int anchor, boolean softBreaks) {
    int offset = start;
    int font = -1;
    for (int line = 0; line < lineCount; line++) {
      short lineLength = lineLengths[firstLine + line];
      // Takes the alignment tag in force near the end of this line, so a tag inside the line
      // applies to it.
      setScannerText(str, offset + lineLength - 2);
      font = selectLineFont(font, str, offset, headerFont, bodyFont);
      drawLine(g, font, str, offset, lineLength, visibleChars, x, y, anchor, softBreaks, getAreaWidth(getLayout()));
      y = y + getLineHeight(font) + 0;
      offset += lineLength;
    }
  }

  /** Lines starting with "{h}" use the header font, all others the body font. */
  public static final int selectLineFont(int previousFont, String str, int offset, int headerFont, int bodyFont) {
    int length = str.length();
    // First line drawn: scan back to the paragraph start to see whether it began with "{h}". With
    // 2 or fewer characters left the body font is used.
    if (previousFont < 0) {
      if (length - offset > 2) {
        char next = str.charAt(offset + 1);
        char afterNext = str.charAt(offset + 2);
        for (int pos = offset; pos >= 0; pos--) {
          char current;
          if ((current = str.charAt(pos)) == '{' && next == 'h' && afterNext == '}'
              && (pos == 0 || str.charAt(pos - 1) == '|')) {
            return headerFont;
          }
          if (current == '|') {
            return bodyFont;
          }
          afterNext = next;
          next = current;
        }
      }
      return bodyFont;
    }
    // A line not starting right after '|' continues the paragraph and keeps its font.
    if (offset > 0 && str.charAt(offset - 1) != '|') {
      return previousFont;
    }
    if (length - offset > 2 && str.charAt(offset) == '{' && str.charAt(offset + 1) == 'h' && str.charAt(offset + 2) == '}') {
      return headerFont;
    }
    return bodyFont;
  }

  /**
   * Returns the index of the first "{tag}" starting at or after from and ending before to, or -1.
   */
  public static final int findTag(String str, char tag, int from, int to) {
    for (int open = str.indexOf(123, from); open >= from && open < to - 2; open = str.indexOf(123, open + 3)) {
      if (str.charAt(open + 1) == tag && str.charAt(open + 2) == '}') {
        return open;
      }
    }
    return -1;
  }

  public static final boolean hasSoftBreaks(String str) {
    if (str.indexOf(173) < 0 && str.indexOf(8203) < 0) {
      return false;
    }
    return true;
  }

  private static final void drawLine(Graphics g, int font, String str, int start, int length, int visibleChars, int x, int y, int anchor,
      boolean softBreaks, int areaWidth) {
    int trimmedLength;
    char ch;
    // trimmedLength drops trailing spaces, tabs and '|'; without soft breaks centering measures
    // the whole line, so partly revealed text does not shift.
    for (trimmedLength = length; trimmedLength > 0 && ((ch = str.charAt(start + trimmedLength - 1)) == ' ' || ch == '\t' || ch == '|'); trimmedLength--) {}
    // visibleChars below 0 shows the whole line; otherwise only that many characters from start.
    if (visibleChars >= 0) {
      length = visibleChars;
    }
    char last;
    for (; length > 0 && ((last = str.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
    if (softBreaks) {
      // Drop soft hyphens and zero-width spaces; at the line end they become '-' or ' '.
      StringBuffer buffer = new StringBuffer();
      for (int pos = 0; pos < length; pos++) {
        char current;
        if ((current = str.charAt(start + pos)) != '\u00ad' && current != '\u200b') {
          buffer.append(current);
        } else if (pos == length - 1) {
          if (current == '\u00ad') {
            buffer.append('-');
          } else {
            buffer.append(' ');
          }
        }
      }
      str = buffer.toString();
      start = 0;
      trimmedLength = length = str.length();
    }
    int end = start + length;
    int resetPos;
    // Only text up to and including the first "{r}" is drawn here; the rest goes to the recursive
    // call below.
    if ((resetPos = findTag(str, 'r', start, end)) >= start) {
      end = resetPos + 3;
    }
    if (separator != '\0') {
      // Alignment tags override horizontal anchor bits: 'c' sets HCENTER and clears LEFT and RIGHT
      // (0xc); 'l' and 'i' set LEFT and clear HCENTER and RIGHT (9).
      if (separator == 'c') {
        anchor = (anchor | 1) & ~0xc;
      } else {
        anchor = (anchor | 4) & ~9;
        if (separator == 'i') {
          int indentPos = str.indexOf("{i}", start);
          // A line holding its own "{i}" tag, not directly after another tag, is not shifted;
          // other lines of an indented paragraph move 17 pixels right.
          int indentTagged = start < indentPos && indentPos < start + length ? str.charAt(indentPos - 1) != '}' ? 1 : 0 : 0;
          int indentShift = 0;
          if (indentTagged == 0) {
            x += 17;
          }
        }
      }
    }
    // HCENTER becomes a left position. Example: areaWidth 176 and text 100 wide move x by 38.
    if ((anchor & 1) != 0) {
      x += areaWidth - getStringWidth(font, str, start, trimmedLength) >> 1;
      anchor = anchor & ~1 | 4;
    } else if ((anchor & 8) != 0) {
      x += areaWidth;
    }
    int segmentStart = start;
    // Text between tags is drawn piece by piece; each tag is skipped to its '}', and one ending in
    // "t}" moves x to the next 17-pixel stop, as measureLine does.
    for (int open = str.indexOf(123, segmentStart); open >= 0 && open < end; open = str.indexOf(123, segmentStart)) {
      x += drawSegment(font, g, str, segmentStart, open - segmentStart, x, y, anchor);
      if ((segmentStart = str.indexOf(125, segmentStart)) < 0 || segmentStart >= end) {
        segmentStart = end;
        break;
      }
      if (str.charAt(segmentStart - 1) == 't') {
        x = (x / 17 + 1) * 17;
      }
      segmentStart++;
    }
    drawSegment(font, g, str, segmentStart, end - segmentStart, x, y, anchor);
    if (end < start + length) {
      // Text after "{r}" is drawn right-aligned without the line's alignment tag.
      char savedSeparator = separator;
      separator = '\0';
      // 24 is TOP and RIGHT; with x 0 the RIGHT bit adds areaWidth, so the remainder ends at the
      // area's right edge.
      drawLine(g, font, str, end, length + start - end, visibleChars, 0, y, 24, softBreaks, areaWidth);
      separator = savedSeparator;
    }
  }

  /**
   * Sets separator to the nearest "{l}", "{c}" or "{i}" at or before from, stopping at a '|'; a
   * negative from or no tag gives '\0'.
   */
  private static final void setScannerText(String str, int from) {
    for (int pos = from; pos >= 0; pos--) {
      char ch;
      if ((ch = str.charAt(pos)) == '|') {
        separator = '\0';
        return;
      }
      char tag;
      if (ch == '}' && pos > 1 && str.charAt(pos - 2) == '{'
          && ((tag = str.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
        separator = tag;
        return;
      }
    }
    separator = '\0';
  }

  public static Effect newScreen() {
    return new Effect(0);
  }

  public static Effect newFlaggedScreen() {
    Effect app = new Effect(0);
    app.flagged = true;
    return app;
  }

  /** CRC-32 of length bytes of data starting at offset. */
  public static long crc32(byte[] data, int offset, int length) {
    // Reflected polynomial 0xEDB88320, start and final value all ones; a length of 0 returns 0.
    int crc = -1;
    // The 256-entry table is built on first use and shared by later calls.
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int value = n;
        for (int bit = 7; bit >= 0; bit--) {
          if ((value & 1) != 0) {
            value = 0xedb88320 ^ value >>> 1;
          } else {
            value >>>= 1;
          }
        }
        crcTable[n] = value;
      }
    }
    while (--length >= 0) {
      crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
    }
    // Masked into a long so the result is never negative.
    return ~crc & 0xffffffffL;
  }

  public static void initSprites() {
    setScreen(newScreen(), 0, 7600052012449921L, 1, 2, 11);
    setScreen(newScreen(), 1, 7600249580945491L, 1, 2, 11);
    setScreen(newFlaggedScreen(), 2, 5348204955172894L, 1, 1, 11);
  }

  public final String getLabel() {
    switch (getCurrentIndex()) {
      case 2:
        return getIntroText();
      case 3:
        return getExitText();
      case 5:
        return getSettingsText();
      case 6:
        return getFooterText();
      case 7:
        return getTitleText();
      case 8:
        return getTagline();
      case 9:
        return getHelpText2();
      case 10:
        return getStatusText2();
      case 11:
        return getLabelFour();
      case 14:
        return getSlotLabel();
      case 16:
        return getActiveBlockName();
      case 18:
        return getActiveBlockLabel();
      case 19:
        return getPanelTitle();
      case 48:
        return getDefaultText();
      case 49:
        return getCachedName();
      case 50:
        return getResultText();
      case 51:
        return getName();
      case 53:
        return buildSummary();
      case 54:
        return buildLog2();
      case 55:
        return getTitleText2();
      case 59:
        return getMenuLabelB();
      case 61:
        return getMenuLabelA();
      case 64:
        return getMenuCountLabel();
      case 68:
        return getHelpText4();
      case 74:
        return getInfoText();
      case 79:
        return getRecordText();
      case 89:
        return getTitle();
      case 90:
        return getLabelTwo();
      case 101:
        return getStatusText();
      case 102:
        return buildLog();
      case 110:
        return getBackText();
      default:
        return null;
    }
  }

  /**
   * Indices 31, 39, 77, 92 and 112 keep their value in a static field; all others go through
   * getValue2 and setValue.
   */
  public static final int getSetting() {
    switch (getCurrentIndex()) {
      case 31:
        return cameraX2;
      case 39:
        return lastKey;
      case 77:
        return menuCursor;
      case 92:
        return pageIndex;
      case 112:
        return screenState;
      default:
        return getValue2();
    }
  }

  public static final void setSetting(int value) {
    int previous = getSetting();
    switch (getCurrentIndex()) {
      case 31:
        cameraX2 = value;
        break;
      case 39:
        lastKey = value;
        break;
      case 77:
        menuCursor = value;
        break;
      case 92:
        pageIndex = value;
        break;
      case 112:
        screenState = value;
        break;
      default:
        setValue(value);
        break;
    }
    // Redraws only when the value actually changed.
    if (value != previous) {
      requestRedraw();
    }
  }

  public static final int getSettingMax() {
    switch (getCurrentIndex()) {
      case 31:
        return getPageSize();
      case 39:
        return getBusyState();
      case 77:
        return getMaxPages();
      case 92:
        return getPageCount();
      case 112:
        return getItemCount();
      default:
        return getCount2();
    }
  }

  public static final int getIndexedValue(int i) {
    switch (getCurrentIndex()) {
      case 39:
        return getMaxStars();
      default:
        return getFlagValue(i);
    }
  }

  public static final String getStringSetting(int i) {
    switch (getCurrentIndex()) {
      case 31:
        return getMessage(i);
      case 39:
        return getKeyLabel(i);
      case 77:
        return getOptionText(i);
      case 92:
        return getPageLabel(i);
      case 112:
        return getNamedItem(i);
      default:
        return getEntryName(i);
    }
  }

  public final void runTask(int i) {
    switch (i) {
      case 0:
        return;
      case 1:
        return;
      case 2:
        startLoading();
        return;
      case 3:
        runGameLoop();
        break;
      default:
        break;
    }
  }

  public final void run() {
    // When workerThreads is null the thread exits before running any task.
    if (workerThreads == null) {
      return;
    }
    int task;
    // Each worker finds its task number from its slot in workerThreads; a thread with no slot runs
    // nothing.
    synchronized (workerThreads) {
      if ((task = findCurrentThreadIndex()) == -1) {
        return;
      }
    }
    try {
      runTask(task);
    } catch (Exception ignored) {
    }
    if (workerThreads == null) {
      return;
    }
    synchronized (workerThreads) {
      // If the slot now holds a newer thread started meanwhile, that entry is left alone.
      if (!isThreadStale(task)) {
        clearThread(task);
      }
    }
  }

  public static final boolean isThreadStale(int threadId) {
    if (workerThreads == null) {
      return true;
    }
    synchronized (workerThreads) {
      return workerThreads[threadId] != Thread.currentThread();
    }
  }

  public static final void clearThread(int i) {
    synchronized (workerThreads) {
      workerThreads[i] = null;
    }
  }

  public static final void startThread(int i) {
    startThreadWithPriority(i, 1);
  }

  public static final void startThreadWithPriority(int i, int j) {
    Thread thread = new Thread(instance);
    thread.setPriority(j);
    synchronized (workerThreads) {
      // Storing the slot before start() lets run() find this thread; from startThread the priority
      // is 1, Thread.MIN_PRIORITY.
      workerThreads[i] = thread;
    }
    thread.start();
  }

  private static final int findCurrentThreadIndex() {
    Thread thread = Thread.currentThread();
    // workerThreads must have at least 5 slots.
    for (int i = 0; i < 5; i++) {
      if (workerThreads[i] == thread) {
        return i;
      }
    }
    return -1;
  }

  public void destroyApp(boolean unconditional) {
    shutdown();
  }

  public void startApp() {
    initialize();
  }

  public static void startLoading() {
    try {
      Thread.sleep(500L);
    } catch (Exception ignored) {
    }
    initLanguage();
    // fightWins is the loading step out of 20 shown by paintLoading.
    fightWins = 1;
    loadFonts();
    fightWins = 2;
    loadOutfits();
    fightWins = 3;
    initSprites();
    fightWins = 4;
    initSounds();
    fightWins = 5;
    loadStringIndex();
    fightWins = 6;
    fightWins = 7;
    while (!isReady(1)) {
      // Steps 7 to 19 track loadProgress[1] of loadProgress[0]; e.g. 5 of 10 gives 13.
      // loadProgress[0] must not be 0.
      fightWins = 7 + 12 * loadProgress[1] / loadProgress[0];
      try {
        Thread.sleep(10L);
      } catch (Exception ignored) {
      }
    }
    fightWins = 20;
    // running2 is volatile so threads reading it, such as updateLoading's caller, see this
    // worker's write.
    running2 = true;
    requestRedraw();
  }

  /** Built-in texts; each entry holds the English, German, Spanish, French and Italian variant. */
  public static final void initSystemTexts() {
    labels2[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
    labels2[1] = "Enable Sounds?,Ton an?,\u00bfActivar sonido?,Activer le son ?,Abilitare il suono?";
    labels2[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
    labels2[3] = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
    labels2[4] = "Exit,Been.,Salir,Quit.,Esci";
    labels2[5] = "Continue,Weiter,Contin\u00faa,Contin.,Continua";
    labels2[6] = "Yes,Ja,S\u00ed,Oui,S\u00ec";
    labels2[7] = "No,Nein,No,Non,No";
    labels2[8] = "More,Mehr,M\u00e1s,Plus,Altro";
    labels2[9] = "Back,Zur\u00fcck,Atr\u00e1s,Retour,Ind.";
    labels2[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
    labels2[11] = "Start,Start,Com.,Lancer,Avvia";
    labels2[12] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota lo schermo per continuare.";
    // Entries 13 to 16 are the ordinal suffixes for 1st, 2nd, 3rd and the rest.
    labels2[13] = "st,.,\u00ba,er,\u00ba";
    labels2[14] = "nd,.,\u00ba,e,\u00ba";
    labels2[15] = "rd,.,\u00ba,e,\u00ba";
    labels2[16] = "th,.,\u00ba,e,\u00ba";
    setPaletteColor(5, 27302);
    setPaletteColor(6, 16777215);
  }

  public static final void exitState() {
    cleanupState();
  }

  public static void paintSplash() {
    clearScreen();
  }

  public static void paintTitle() {
    clearScreen();
  }

  public static void paintLoading() {
    clearScreen();
    drawProgress((String) null, fightWins, 20);
  }

  public static void beginLoading() {
    startThread(2);
  }

  public static void updateLoading() {
    // Moves on only after loading has finished and getElapsed() has reached 200.
    if (running2 && getElapsed() >= 200) {
      changeState(78);
    }
  }

  public static void updateSplash() {
    if (isReady(2)) {
      changeState(81);
    }
  }

  private static final void clearScreen() {
    if (canPaint()) {
      useResource(11534556L);
      useResource(16777215);
      flushPaint();
    }
  }

  public static void paintPrompt() {
    Graphics g = graphics;
    if (!canPaint()) {
      return;
    }
    useResource(11534556L);
    useResource(16777215);
    useResource(21955370307354644L);
    drawIndicator(g, 150, screenWidth / 2, screenHeight / 2);
    flushPaint();
    useResource(4222545567023170L);
    int font;
    prepareFont(font = pickFont(true, false), ".", 2048, 2048, 0);
    drawWrappedText(g, 0, 0, screenWidth, screenHeight, getText(1), font, font, 17);
    flushPaint();
    clearCommands();
    flushPaint();
  }

  public static void answerYes() {
    answerPrompt(true);
  }

  public static void answerNo() {
    answerPrompt(false);
  }

  public static void paintEmpty() {
    clearScreen();
  }

  public static final void clearCommands() {
    setCommandBar(false, null, null, false);
  }

  public static final boolean setCommandBar(boolean enabled, String left, String right, boolean immediate) {
    return updateCommandBar(enabled, left, right, immediate, false);
  }
}

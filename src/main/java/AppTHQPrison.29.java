import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
  public static int targetFps = 60;

  public static AppTHQPrison instance;
  public static final Object lock = new Object();

  public static int score;

  public static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;

  public static int frameCounter2;

  private static int cursorX2;
  private static int cursorY;

  public static String currentText;

  public static int cursorX3;

  public static int index;

  public static int bonusPoints2;

  public static boolean paused4;

  private static byte[][] tileData;
  private static byte[][] fontTable;
  private static byte[][] boardCells;
  private static byte[][] boardMoves;
  private static int imageCount;
  private static int dataLength;
  private static byte[][][] mapLayers;
  private static int lastCommand;
  private static int frameCounter3;
  private static int lastReleaseTime;

  private static int guardCount;
  private static int cellCount4;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int staminaValue;
  public static int pageIndex;
  public static int menuCursor;
  private static int fightWins;
  private static int fightLosses;
  private static int escapeTries;
  private static int contrabandCount;
  private static int currentIndex;
  private static int pendingKey;
  public static StringBuffer logBuffer;

  public static int killCount;
  public static int frameCounter;
  public static int[] slotState;
  public static int[] clock2;
  public static int[] currentKey;
  public static int[] actionCode;
  public static byte[] cmdOrderC;
  public static int difficulty;
  public static int playerWood;
  public static int actionCost;
  public static byte activeSide;
  public static byte currentSide;
  public static int cellCount3;
  public static int readyCount;
  public static int currentScreenId;
  public static boolean confirmed;
  public static int selectedItem;
  public static int bonusCount3;
  public static int commitMove;
  public static int cellX2;
  public static int cellY2;
  public static int choiceIndex;
  public static int[] dropTable;
  public static int ammoCount;
  public static int[] damageSteps;
  public static int drawX;
  public static int drawY;
  public static int baseValue2;
  public static int bufferW;
  public static int bufferH;

  public static String creditsText;
  public static boolean flagB;
  public static final int[] bonusColors;
  public static final int[] bonusSizes;
  public static final int[] bonusX;
  public static byte[] moraleDelta;
  public static final byte[] panelHeightConst;
  public static final byte[] levelIds;
  public static int effectIndex;
  public static int freeContentTimer;
  public static int cycleLength;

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
  public static final int pairSlotR;
  public static final int maxLevels;
  public static final int maxCols;
  public static final int screenWidth3;
  public static final int statSlot38;
  public static final int statSlot39;
  public static int lastLevel2;
  public static boolean canScrollUp;
  public static boolean canScrollDown;
  public static boolean flagJ;
  public static boolean debugOn;
  public static int eventBits;
  public static int activeBlock;
  public static int pickedRow;
  public static int pickedCol;
  public static int pendingMask;
  public static int saveSlotF;

  public static final int wealthScore() {
    // The multiply comes before the divide, so the integer result is playerWood*5+40. For example,
    // 7 gives 420/12+40 = 75. playerWood*60 overflows int above about 35.7 million.
    return (playerWood * 60) / 12 + 40;
  }

  public static final void setPriceScale() {
    int tier = getBonusTier();

    // The table entries are percentages. A bonusColors entry of 100 gives 3333, and bonusSizes 50
    // gives 750. getBonusTier() must return an index valid for all three arrays.
    effectIndex = (bonusColors[tier] * 3333) / 100;
    freeContentTimer = (bonusSizes[tier] * 1500) / 100;
    cycleLength = (bonusX[tier] * 24) / 100;
  }

  public static final void initMoveCosts() {
    // This maps each key to a cost. An entry of 0 makes that move free.
    setShortEntry((byte) 0, 50);
    setShortEntry((byte) 1, 100);
    setShortEntry((byte) 2, 150);
    setShortEntry((byte) 3, 350);
    setShortEntry((byte) 4, 800);
    setShortEntry((byte) 5, 1000);
    setShortEntry((byte) 6, 50);
    setShortEntry((byte) 7, 100);
    setShortEntry((byte) 8, 350);
    setShortEntry((byte) 9, 550);
    setShortEntry((byte) 10, 450);
    setShortEntry((byte) 11, 550);
    setShortEntry((byte) 12, 50);
    setShortEntry((byte) 13, 210);
    setShortEntry((byte) 14, 320);
    setShortEntry((byte) 15, 50);
    setShortEntry((byte) 16, 50);
    setShortEntry((byte) 17, 300);
    setShortEntry((byte) 18, 250);
    setShortEntry((byte) 19, 1500);
    setShortEntry((byte) 20, 100);
    setShortEntry((byte) 21, 350);
    setShortEntry((byte) 22, 550);
    setShortEntry((byte) 23, 850);
    setShortEntry((byte) 24, 300);
    setShortEntry((byte) 25, 500);
    setShortEntry((byte) 26, 1200);
    setShortEntry((byte) 27, 300);
    setShortEntry((byte) 28, 150);
    setShortEntry((byte) 29, 400);
    setShortEntry((byte) 30, 450);
    setShortEntry((byte) 31, 750);
    setShortEntry((byte) 32, 200);
    setShortEntry((byte) 33, 150);
    setShortEntry((byte) 34, 500);
    setShortEntry((byte) 35, 0);
    setShortEntry((byte) 36, 650);
    setShortEntry((byte) 37, 50);
    setShortEntry((byte) 38, 100);
    setShortEntry((byte) 39, 150);
    setShortEntry((byte) 40, 350);
    setShortEntry((byte) 41, 380);
    setShortEntry((byte) 42, 150);
    setShortEntry((byte) 44, 0);
    setShortEntry((byte) 45, 50);
    setShortEntry((byte) 46, 400);
    setShortEntry((byte) 47, 150);
    setShortEntry((byte) 48, 80);
    setShortEntry((byte) 49, 500);
  }

  public static final void initTileTable() {
    // There are four groups, first byte 1..4, each with ten records indexed 0..9. The store
    // variant matches how many ids precede the final value: Short takes 1, Medium 2, Wide 3, Extra
    // 4 and storeRecord 5.
    storeRecordMedium((byte) 1, (byte) 0, 6, 0, colorTop);
    storeRecordWide((byte) 1, (byte) 1, 6, 1, 4, colorText);
    storeRecordExtra((byte) 1, (byte) 2, 7, 1, 4, 9, statSlot12);
    storeRecordExtra((byte) 1, (byte) 3, 7, 3, 5, 9, statSlot20);
    storeRecordMedium((byte) 1, (byte) 4, 8, 1, statSlot8);
    storeRecordWide((byte) 1, (byte) 5, 8, 10, 1, statSlot16);
    storeRecordWide((byte) 1, (byte) 6, 8, 10, 2, statSlot24);
    storeRecordWide((byte) 1, (byte) 7, 8, 1, 4, pairSlotL);
    storeRecordExtra((byte) 1, (byte) 8, 8, 1, 4, 9, pairSlotP);
    storeRecordExtra((byte) 1, (byte) 9, 8, 10, 1, 4, maxCols);

    storeRecordShort((byte) 2, (byte) 0, 20, colorMid);
    storeRecordMedium((byte) 2, (byte) 1, 20, 21, colorShadow);
    storeRecordMedium((byte) 2, (byte) 2, 20, 22, statSlot13);
    storeRecordWide((byte) 2, (byte) 3, 20, 22, 23, statSlot21);
    storeRecordMedium((byte) 2, (byte) 4, 20, 24, statSlot9);
    storeRecordMedium((byte) 2, (byte) 5, 20, 25, statSlot17);
    storeRecordMedium((byte) 2, (byte) 6, 20, 26, statSlot25);
    storeRecordWide((byte) 2, (byte) 7, 20, 21, 24, pairSlotM);
    storeRecordWide((byte) 2, (byte) 8, 20, 22, 24, pairSlotQ);
    storeRecordWide((byte) 2, (byte) 9, 20, 21, 25, screenWidth3);

    storeRecordMedium((byte) 3, (byte) 0, 11, 12, colorBottom);
    storeRecordWide((byte) 3, (byte) 1, 11, 12, 13, colorHighlight);
    storeRecordExtra((byte) 3, (byte) 2, 11, 12, 13, 14, statSlot14);
    storeRecord((byte) 3, (byte) 3, 11, 12, 13, 14, 19, statSlot22);
    storeRecordWide((byte) 3, (byte) 4, 11, 15, 16, statSlot10);
    storeRecordExtra((byte) 3, (byte) 5, 11, 15, 17, 18, statSlot18);
    storeRecord((byte) 3, (byte) 6, 11, 15, 17, 18, 19, statSlot26);
    storeRecordExtra((byte) 3, (byte) 7, 11, 15, 13, 14, pairSlotN);
    storeRecordExtra((byte) 3, (byte) 8, 11, 15, 13, 19, pairSlotR);
    storeRecordExtra((byte) 3, (byte) 9, 11, 15, 17, 19, statSlot38);

    storeRecordMedium((byte) 4, (byte) 0, 27, 28, colorAccent);
    storeRecordMedium((byte) 4, (byte) 1, 27, 32, maxSectors);
    storeRecordWide((byte) 4, (byte) 2, 27, 32, 33, statSlot15);
    storeRecordMedium((byte) 4, (byte) 3, 27, 34, statSlot23);
    storeRecordMedium((byte) 4, (byte) 4, 27, 29, statSlot11);
    storeRecordWide((byte) 4, (byte) 5, 27, 29, 30, statSlot19);
    storeRecordExtra((byte) 4, (byte) 6, 27, 29, 30, 31, statSlot27);
    storeRecordMedium((byte) 4, (byte) 7, 27, 32, pairSlotO);
    storeRecordExtra((byte) 4, (byte) 8, 27, 32, 33, 29, maxLevels);
    storeRecordWide((byte) 4, (byte) 9, 27, 33, 30, statSlot39);
  }

  public static void showMainMenu() {
    showSimpleMessage(getText(46), false);
  }

  public static void showSaveMenu() {
    if (isBusy()) {
      return;
    } else {
      int tick = tickScroll();
      drawMenuEntry(getText(46), pageIndex, getPageSize(), 2, true, false, tick, debugOn ? tick : 0, false);
      return;
    }
  }

  public static String getBackText() {
    return getLabel2(pageIndex);
  }

  public static final void setScrollFlags(int low, int high, int value) {
    // Both comparisons are strict, so scrolling stops at the bounds. With (0,2,v), v 0 disables up
    // and v 2 disables down.
    canScrollUp = value > low;
    canScrollDown = value < high;
  }

  public static void drawScreen() {
    paintScene(graphics);
    return;
  }

  public static void saveNow() {
    startGame2();
  }

  public static void clearScreenWhite() {
    paintFrame(0xffffff);
  }

  public static void showPrisonMenu() {
    showOverlay(201, false);
  }

  public static void showGuardMenu() {
    showOverlay(201, false);
  }

  public static void showInmateMenu() {
    showOverlay(201, false);
  }

  public static void showCellStatus() {
    int dy = getScrollPercent(screenWidth, 0, 400);
    // flagJ is cleared only when the slide offset has reached 0.
    if (dy == 0) {
      flagJ = false;
    }

    showCaption(getText(199), 3, dy);
    finishFade(true);
  }

  public static void showExitPrompt() {
    drawFrame(currentSide == activeSide);
    showText(getText(199), 0, true);
    showMessage(getText(254), false, 4503771435499674L);
    drawDialog(graphics);
  }

  public static void showRollCall() {
    paintScene(graphics);
    drawText(0, getText(200), 3);
  }

  public static void showDiary() {
    showOverlay(200, false);
  }

  public static void showMap() {
    showOverlay(200, false);
  }

  public static void showRules() {
    showOverlay(-1, false);
  }

  public static void showStats() {
    showOverlay(200, false);
  }

  public static void showInventory() {
    showOverlay(200, false);
  }

  public static void startTimer() {
    handleKey(1);
    markDirty(false);
  }

  public static void showFightResult() {
    int dy = getScrollPercent(screenWidth, 0, 400);
    if (isDemoMode()) {
      handleAction(2, dy);
      drawFightPanel();
    } else {
      handleAction(2, dy);
    }
    finishFade(true);
  }

  private static void drawFightPanel() {
    String text = getCreditsText();
    int right = screenWidth - 8;
    int align = 0;
    int width = measureText(0, text);
    // The panel is 19 px tall and keeps a 4 px margin each side. Font 0 is tried first, then 2,
    // and 1 is used last without being measured. The chosen index is passed as both the font and
    // the alignment arguments.
    if (getTextHeight(0) > 19 || width > right) {
      align = 2;
      int width2 = measureText(2, text);
      if (getTextHeight(2) > 19 || width2 > right) {
        align = 1;
      }
    }

    drawWrappedText(graphics, 0, 0, screenWidth, 19, text, align, align, 3);
  }

  public static void showCanteen() {
    int dy = getScrollPercent(screenWidth, 0, 400);
    if (dy == 0) {
      flagJ = false;
    }

    showPrompt(getText(44), 2, dy, false);
    finishFade(true);
  }

  public static void showWorkMenu() {
    showSimpleMessage(getText(210), false);
  }

  public static void showYardMenu() {
    showPrompt(getText(53), 2, 0, false);
  }

  public static void showMealMenu() {
    // The slide offset only runs when ammoCount is 0. Otherwise dy stays 0, so flagJ is cleared at
    // once and caption type 3 is used.
    int dy = 0;
    if (ammoCount == 0) {
      dy = getScrollPercent(screenWidth, 0, 400);
    }

    if (dy == 0) {
      flagJ = false;
    }

    int type = ammoCount == 0 ? 2 : 3;
    showCaption(getText(50), type, dy);
  }

  public static void showLibrary() {
    showDialog(null, getText(244), 2, -1L, false);
  }

  public static final void showSimpleMessage(String text, boolean flag) {
    if (flag) {
      drawFrame(currentSide == activeSide);
    } else {
      refreshScreen2();
    }

    if (!debugOn) {
      int w = screenWidth;
      // dx is the part of the width not yet covered by the scroll. Multiplying by -choiceIndex
      // moves the box left when choiceIndex is 1.
      int dx = w - getScrollPercent(w, 0, 300);

      drawBox(4503771435499674L, 23362801024958473L, 23363213341818888L, false, false, dx * -choiceIndex, 0, false);

      showText(text, 0, true);
    }

    drawDialog(graphics);
  }

  public static void showShop() {
    showTimedMenu(getText(207), pageIndex, getPageCount());
  }

  public static final void showTimedMenu(String text, int value, int extra) {
    if (!isBusy()) {
      int tick = tickScroll();
      drawMenuEntry(text, value, extra, 2, true, false, tick, debugOn ? tick : 0, false);
    }
  }

  public static void showHelpMenu() {
    showSimpleMessage(getText(207), false);
  }

  public static void startNewGame() {
    // This matches resumeGame except for the final updateMenu call, which is told whether any ammo
    // remains.
    debugOn = true;
    flagJ = true;
    choiceIndex = 1;
    updateMenu(ammoCount != 0);
  }

  public static void resumeGame() {
    debugOn = true;
    flagJ = true;
    choiceIndex = 1;
  }

  public static void checkGameState() {
    // Both flags are set only on index 77 with no ammo. In every other case both are cleared.
    if (getCurrentIndex() == 77 && ammoCount == 0) {
      flagJ = true;
      debugOn = true;
    } else {
      flagJ = false;
      debugOn = false;
    }
  }

  public static void showEscapeMenu() {
    boolean flag = ammoCount == 0;

    int type = flag ? 2 : 3;

    showTimedMessage(getOptionText(menuCursor), type, isReady2() ? 23362603456462857L : 23362801024958473L, false);
    drawSlot(0, !flag, -1);
  }

  public static void showTradeMenu() {
    showDialog(getText(44), getText(245), 2, 4503771435499674L, false);
  }

  public static void showDayStart() {
    showOverlay(202, false);
  }

  public static void endDay() {
    redrawStatus();
    finishFade(true);
  }

  public static void showCountdown() {
    int dy = getScrollPercent(screenWidth, 0, 400);

    showCaption(getCurrentName(), 3, dy);
  }

  public static void showRecord() {
    showStatusBar(true);
  }

  public static final void showStatusBar(boolean flag) {
    if (!isBusy()) {
      String title = getStageName(lastLevel2);
      // lastLevel2 is expected in 0..3. The arrows are disabled at each end.
      boolean canUp = lastLevel2 > 0;
      boolean canDown = lastLevel2 < 3;
      int tick = flag ? tickScroll() : 0;
      long packed = drawPanel(true, true,
          getText(236), title,
          true, (byte) 1, canUp, canDown, true, tick, debugOn ? tick : 0, false);

      drawPacked(4503771435499674L);
      // The clip's left edge follows the scroll tick, so the clip slides with the panel.
      pushClip(unpackLeft(packed) + tick, unpackTop(packed), unpackWidth(packed), unpackHeight(packed));
      int token = tokenForStage(lastLevel2);
      // Tokens start at 11 and map onto consecutive images from 92. For example, token 13 gives
      // image 94.
      drawImage(graphics, 92 + (token - 11), screenWidth >> 1, (screenHeight >> 1) + 8);
      if (!isBitB(lastLevel2)) {
        int x = screenWidth >> 1;
        int y = screenHeight >> 1;
        String hint = getText(215);
        drawString(0, graphics, hint, x, y, 3);
      }

      popClip();
      popClip();
      finishFade(true);
    }
  }

  public static void showConfirmMenu() {
    showSimpleMessage(getText(236), true);
  }

  public static void showWarning() {
    showPanel(null, getText(commitMove), -1L);
  }

  public final void showRoutine() {
    if (!isBusy()) {
      setScrollFlags(0, 2, difficulty);
      // difficulty 0..2 selects texts 293..295, the same range passed to setScrollFlags above.
      drawStatusLines(false, canScrollUp, canScrollDown, getText(209), getText(293 + difficulty), true, true);
      finishFade(true);
      markDirty(true);
    }
  }

  public static void showNews() {
    showSimpleMessage(getText(209), false);
  }

  public final void showRoutineAlt() {
    setScrollFlags(0, 2, difficulty);
    drawStatusLines(false, canScrollUp, canScrollDown, getText(209), getText(293 + difficulty), true, false);
    showMessageBox(getRoutineText());
  }

  public final void showAlertPanel() {
    if (!isBusy()) {
      boolean left = cellCount3 > 0;
      boolean right = readyCount > 0;
      int extra = 0;
      // Difficulty 0 hides the left arrow and reports cellCount3 beyond four. Other values hide
      // the right arrow and report readyCount beyond four. For example, 7 ready gives "+3".
      if (difficulty == 0) {
        left = false;
        if (cellCount3 > 4) {
          extra = cellCount3 - 4;
        }
      } else {
        right = false;
        if (readyCount > 4) {
          extra = readyCount - 4;
        }
      }

      int tick = drawStatusLines(true, left, right, getText(223), getText(224 + difficulty), difficulty == 0, true);

      if (extra > 0) {
        drawPackedAt(4503771435499674L, tick, 0);

        // The badge is twice the font height wide, centred on the point (screenWidth-w, 2/3 of
        // screenHeight). For example, h 12 gives a 24×14 panel.
        int h, w = ((h = getTextHeight(0)) << 1), x = (screenWidth - w), y = (screenHeight << 1) / 3;
        setColor(graphics, 1185304);
        fillPanel(graphics, w, h + 2, x - (w >> 1), y - (h >> 1));

        // logBuffer is shared, so it is emptied before building the "+n" label.
        logBuffer.setLength(0);
        logBuffer.append('+');
        logBuffer.append(extra);
        drawStringAt(0, logBuffer.toString(), x, y, 3);

        popClip();
      }

      finishFade(true);
    }
  }

  public static void showAlertInfo() {
    showSimpleMessage(getText(223), true);
  }

  private static int drawStatusLines(boolean wide, boolean canLeft, boolean canRight, String title, String text, boolean highlight, boolean animate) {
    // The same tick is returned so callers can offset later drawing by it.
    int tick = animate ? tickScroll() : 0;
    long packed = drawPanel(true, wide, title, text, highlight, (byte) 0, canLeft, canRight, true, tick, debugOn ? tick : 0, false);

    drawPackedAt(4503771435499674L, tick, 0);
    pushClip(unpackLeft(packed), unpackTop(packed), unpackWidth(packed), unpackHeight(packed));

    int difficulty;
    // This local shadows the field of the same name. A negative difficulty skips all item drawing,
    // but both clips are still popped below.
    if ((difficulty = AppTHQPrison.difficulty) >= 0) {
      int count = 0;
      // The slots are scanned from 3 down to 0. Only cells with a non-negative id count toward the
      // centring.
      for (int slot = 4; --slot >= 0; ) {
        if (getCell(difficulty, slot) >= 0) {
          ++count;
        }
      }

      int placed = 0;
      // seeded from the difficulty so the random offsets repeat on every redraw
      Randomizer.random.setSeed(AppTHQPrison.difficulty);
      for (int k = 4; --k >= 0; ) {
        byte cell;
        if ((cell = getCell(difficulty, k)) >= 0) {
          int color;
          // A slot whose state is negative is skipped and does not advance placed. Because count
          // also includes it, the ranks of the remaining items then leave a gap.
          if ((color = slotState[cell]) >= 0) {
            // Ranks count down from count-1 as slots are placed. Even ranks go right of centre and
            // odd ranks go left, in 24 px steps: rank 0 sits at the centre, 1 at centre-24, 2 at
            // centre+24, 3 at centre-48.
            int rank = count - placed - 1;

            int x;
            if ((rank & 1) == 0) {
              x = (screenWidth >> 1) + ((rank >> 1) * 24);
            } else {
              x = (screenWidth >> 1) - (((rank >> 1) + 1) * 24);
            }

            // spanA is the vertical scatter range, screenHeight/64 capped at 8. For example, a 320
            // px screen gives 5.
            int spanA = min(screenHeight >> 6, 8);
            // Each item is shifted by x-2 plus a random amount. When the count of filled slots is
            // even, a further 12 px shift is added to balance the row.
            int jitter = x - 2 + randomMod(4)
                        + ((count & 1) == 1 ? 0 : 1) * 12;

            int spanB = min(screenHeight >> 5, 8);
            // Each rank raises the item by spanB, plus a random vertical spread when spanA is
            // positive. The result is clamped to 58..screenHeight, so small screens stack items at
            // the floor.
            int rowY = clamp(centerOffset(8) + spanB - rank * spanB
                + (spanA > 0 ? -(spanA >> 1) + randomMod(spanA) : 0), 58, screenHeight);
            drawItem(graphics, cell, color, jitter, rowY, false, false, true);

            ++placed;
          }
        }
      }

      if (isFontLoaded()) {
        int x = screenWidth >> 1;
        int y = screenHeight >> 1;
        String hint = getText(215);
        drawString(0, graphics, hint, x, y, 3);
      }
    }

    popClip();
    popClip();
    return tick;
  }

  public static final int centerOffset(int i) {
    // Centres a block i px tall in the area below a 51 px header (8+13+30). For example, with
    // screenHeight 320 and i 8: (320-51-8)>>1 = 130, plus 51 plus 8 gives 189, minus
    // getOriginY(12).
    return ((screenHeight - 8 - 13 - 30 - i) >> 1) + 8 + 13 + 30 - getOriginY(12) + i;
  }

  public static void showSearch() {
    paintScene(graphics);

    showMessageBox(getSearchText());

    finishFade(true);
  }

  public final void showRoutineInfo() {
    setScrollFlags(0, 2, difficulty);
    drawStatusLines(false, canScrollUp, canScrollDown, getText(209), getText(293 + difficulty), true, false);
    showMessageBox(getText(248));
  }

  public static void showEscapeStatus() {
    int dy = getScrollPercent(screenWidth, 0, 400);

    showLabeledPanel(getText(211), true, dy, dy, false);
    finishFade(true);
    if (ammoCount != 0) {
      return;
    }

    markDirty(false);
  }

  public static final void showLabeledPanel(String text, boolean flag, int value, int extra, boolean flag2) {
    // The value passed on is 3 when ammoCount is 2 and 2 for any other count.
    showSelectMessage(text, flag, false, ammoCount == 2 ? 3 : 2, value, extra);
    drawPanel2(value, drawX, drawY, cellX2, cellY2);
  }

  public static final void drawPanel2(int value, int x, int y, int w, int h) {
    Graphics graphics = AppTHQPrison.graphics;
    if (isReady2()) {
      int base = 0;

      drawImage(graphics, base - 1, 39 + value, 53);
      return;
    }

    // Every translate must be undone with the same values before returning. The early return above
    // happens before any translate.
    graphics.translate(x + value, y);

    // Subtraction binds before the shift, so this is (h-39)/2. The same holds for the left, top
    // and image offsets below.
    int half = h - 39 >> 1;
    drawImageAnchored(graphics, 45, (w >> 1) - 60, h - half, 0);
    drawImageAnchored(graphics, 45, (w >> 1), h - half, 1);

    drawImage(graphics, 44, (w >> 1), h - (h - 46 >> 1));

    graphics.translate(-(x + value), -y);
  }

  public static final void showPanelMessage(String text, boolean flag, boolean flag2, int value) {
    int width = getScrollPercent(screenWidth, 0, 400);

    showSelectMessage(text, flag, flag2, value, width, width);

    int selected = AppTHQPrison.selectedItem;
    if (isReady2()) {
      if (selected >= 0) {
        // When isReady2() holds, only the selected item is drawn, and only if one is selected
        // (index 0 or more).
        drawItem(graphics, selected, slotState[selected], width + 27 + 12, 149, false, false, true);
      }
    } else {
      int originX = drawX + width;
      int originY = AppTHQPrison.drawY;
      int w = AppTHQPrison.cellX2;
      int h = AppTHQPrison.cellY2;
      // (w-73)/2 and (h-26)/2 centre the status panel inside the cell area. For example, w 122
      // gives a left of 24.
      int left = w - 73 >> 1;
      int top = h - 26 >> 1;

      // Screens 323/350, 325/352 and 326/351/348/347 each pick a status panel variant 0, 1 or 2.
      // The second id of each group animates one channel. Any other screen falls back to drawSlot.
      if (currentScreenId == 335) {
        graphics.translate(originX, originY);
        int cx = w >> 1;
        int cy = h + 0;
        drawImageAnchored(graphics, 103, cx, cy, 1);
        drawImageAnchored(graphics, 107, cx, cy, 0);

        graphics.translate(-originX, -originY);
      } else {
        if (currentScreenId == 323
            || currentScreenId == 350) {
          graphics.translate(originX, originY);
          if (currentScreenId == 350) {
            // The animated component advances once every 16 units of getElapsed2() and wraps at
            // 256, scaled to 100. The -1 arguments in the other branch select the static form.
            drawStatusPanel(graphics, selected, left, top, 0, sinTimes((getElapsed2() >> 4) % 256, 100), 0, 0);
          } else {
            drawStatusPanel(graphics, selected, left, top, 0, -1, -1, -1);
          }

          graphics.translate(-originX, -originY);
          markDirty(false);
        } else {
          if (currentScreenId == 325
              || currentScreenId == 352) {
            graphics.translate(originX, originY);
            if (currentScreenId == 352) {
              drawStatusPanel(graphics, selected, left, top, 1, 0, sinTimes((getElapsed2() >> 4) % 256, 100), 0);
            } else {
              drawStatusPanel(graphics, selected, left, top, 1, -1, -1, -1);
            }

            graphics.translate(-originX, -originY);
            markDirty(false);
          } else {
            if (currentScreenId == 326
                || currentScreenId == 351
                || currentScreenId == 348
                || currentScreenId == 347) {
              graphics.translate(originX, originY);
              if (currentScreenId == 351) {
                drawStatusPanel(graphics, selected, left, top, 2, 0, 0, sinTimes((getElapsed2() >> 4) % 256, 100));
              } else {
                drawStatusPanel(graphics, selected, left, top, 2, -1, -1, -1);
              }

              graphics.translate(-originX, -originY);
              markDirty(false);
            } else {
              drawSlot(width, false, selected);
            }
          }
        }
      }
    }
  }

  public static final void showSelectMessage(String text, boolean flag, boolean flag2, int value, int slide, int textSlide) {
    if (isSupported()) {
      handleKey(value);
      int pw = getPanelWidth();
      int ph = getPanelHeight();

      if (flag) {
        drawBox(4503771435499674L, isReady2() ? 23362603456462857L : 23362801024958473L,
                 23363213341818888L, flag2, false, slide, 0, false);
      }

      // With flag2 set, the body text is held back until getElapsed2() passes 700. Without it, the
      // text is drawn at once.
      if (!flag2 || getElapsed2() > 700) {
        showBodyText(text, textSlide, true);
      }

      drawDialog(graphics);
      // These layout fields are read afterwards by drawPanel2 and showPanelMessage. They are only
      // written when isSupported() holds, so otherwise the values from an earlier call remain.
      drawX = 27;
      drawY = ph;
      cellX2 = 122;
      cellY2 = pw;

      markDirty(true);
    }
  }

  public static final int getPanelHeight() {
    return 45;
  }

  public static final int getPanelWidth() {
    return 43;
  }

  public static void showSubtitle() {
    showPanel(null, getSubtitle(), -1L);
  }

  public static void showChoiceB() {
    showPanelMessage(getText(bonusCount3), true, false, 3);
  }

  public static void showChoiceA() {
    runResultScreen(getText(217), getLabelTwo(), (byte) 0);
  }

  public static void showPaused() {
    runResultScreen(getText(218), getLabelThree(), (byte) 1);
  }

  public static void showLoseScreen() {
    paintScene(graphics);

    showMessageBox(getStatusText2());
  }

  public static void showWinScreen() {
    showOverlay(200, false);
  }

  public static void showSummary() {
    showOverlay(200, false);
  }

  public static void showTransition() {
    paintScene(graphics);
    drawBox(4503771435499674L, 23362603456462857L, 23363213341818888L, true, false, 0, 0, true);
    drawDialog(graphics);
    finishFade(true);
  }

  public static void showQuit() {
    showOverlay(201, true);
  }

  public static void showConfirmQuit() {
    showOverlay(201, true);
  }

  public static void showHelpScreen() {
    paintScene(graphics);

    showText(getText(214), 0, true);

    showMessage(Effect.getDescription(), false, 4503771435499674L);
    drawDialog(graphics);
  }

  public static void showOptions() {
    showTextDialog(getText(214), 2, false);
  }

  public static final void drawSprite(Graphics graphics, int id, int anchor, int x, int cellX, int cellY, int step, boolean flag) {
    layoutCursor(id, -1, -1, cellX, cellY, -1, -1, 0, step - 1, flag);
    // drawY is read after layoutCursor, which is given step-1, so the two calls must stay in this
    // order.
    drawImageAnchored(graphics, id, x, drawY, anchor);
  }

  public static void showLastScreen() {
    showPanel(null, getCachedName(), -1L);
    finishFade(true);
  }
}

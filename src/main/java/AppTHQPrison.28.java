import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet holds all game and store state in static fields, and every drawing helper uses the
 * shared static graphics.
 */
public class AppTHQPrison extends MIDlet implements Runnable {

  public static int frameRate = 60;
  public static final Object syncLock = new Object();
  public static int score;
  public static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameCounter2;
  public static String currentText;
  public static int gameState;
  public static int index;
  public static int bonusPoints2;
  private static byte[][] resourceData;
  private static byte[][] levelData;
  private static byte[][] mapData;
  private static byte[][][] frameData;
  private static byte[][] tileData;
  public static byte[][] spriteData;
  public static int width;
  public static int flashPhase;
  public static int frameTicks;
  public static StringBuffer logBuffer;
  public static StringBuffer debugBuffer;
  public static int height;
  public static int coins;
  public static long[] bestTimes;
  public static byte cursorRow;
  public static int frameCounter;
  public static boolean soundOn;
  public static int enemyCount2;
  public static int firstUnitIndex;
  public static int lastUnitIndex;
  public static int[] slotState;
  public static int[] playerIds;
  public static int[] keyStates;
  public static int[] bullets;
  public static byte[][] unitFrames;
  public static int[] unitX2;
  public static int[] unitY2;
  public static int[] accelZ;
  public static int actionId;
  public static int itemCount2;
  public static int endX;
  public static int playerGold;
  public static int playerWood;
  public static int actionCost;
  public static int bonusB2;
  public static int[][] cellX;
  public static int cellCount2;
  public static byte defaultIndex;
  public static byte activeSide;
  public static int campaignStep;
  public static byte currentSide;
  public static int cellCount3;
  public static int bossFlag;
  public static int bitState;
  public static int bonusPoints;
  public static int accumulatedCost;
  public static byte[] histLevel;
  public static byte[] heroTypes;
  public static int[] flagCells;
  public static byte[] cursorRects;
  public static byte[] cursorFlags;
  public static int[] cursorIds;
  public static int selectedItem;
  public static int[] bandColors;
  public static int barWidth;
  public static int bufferW;
  public static int bufferH;
  public static int lastCursor;
  public static int lastIndex2;
  public static boolean fadingIn;
  public static int firstVisible;
  public static int storeIdB;
  public static int deadline;
  public static int lastSelected;
  public static int soundEnabled2;
  public static int lastSelection;
  public static String statusText2;
  public static String creditsText;
  public static String aboutText;
  public static String footerText;
  public static String statusText3;
  public static String cachedName;
  public static int musicEnabled;
  public static boolean flagA;
  public static boolean flagB;
  public static String gmgItemName;
  public static String gmgItemUrl;
  public static boolean flagC;
  public static Image cursorImage;
  private static int fieldX;
  public static boolean catalogueImagesLoaded;
  public static boolean catalogueEnabled;
  public static String catalogueName;
  public static String[] cataloguePageUrls;
  public static Image[] images;
  public static String[] cataloguePageLinks;
  public static int carouselIndex;
  public static int carouselPrevIndex;
  public static int carouselStartTime;
  public static int carouselDirection;
  public static int carouselOffset;
  public static int catalogueRequest;
  public static boolean catalogueBusy;
  public static boolean flagG;
  public static String freeContentName;
  public static String freeContentUrl;
  public static int freeContentRequest;
  public static int effectIndex;
  public static int freeContentTimer;
  public static int freeContentState;
  public static int colorTop;
  public static int colorMid;
  public static int colorBottom;
  public static int colorAccent;
  public static int colorText;
  public static int colorShadow;
  public static int colorHighlight;

  public static final void showMessage(String text, int index, int selection, boolean flag) {
    if (canDraw() || hasChanged()) {
      handleKey(index);
      drawSelection(selection);
      drawText(text, selection, true);
      drawDialog(graphics);
    }
  }

  public static final void showTimedMessage(String text, int index, long time, boolean flag) {
    if (canDraw()) {
      handleKey(index);
      showMenuScreen(false, false, time, false);
      drawText(text, 0, true);
      drawDialog(graphics);
    }
  }

  public static final void drawMenuEntry(String text, int x, int y, int index, boolean redraw, boolean highlight, int slot, int row, boolean dim) {
    if (canDraw()) {
      handleKey(index);
      startSequence(slot);
      drawSlot(slot, false, -1);
      drawArrows(x, y, highlight, slot);
      showText(text, row, true);
      if (redraw) {
        drawDialog(graphics);
      }
    }
  }

  public static final void drawSlot(int slot, boolean flag, int unitIndex) {
    int unit;
    // A negative target means nothing to draw.
    if ((unit = unitIndex >= 0 ? unitIndex : chooseTarget(flag)) < 0) {
      return;
    }
    if (isReady2()) {
      drawUnitSprite(graphics, unit, slotState[unit], 41 + slot, 104, false, false, false);
      return;
    }
    saveClip(graphics);
    setClipRect(graphics, 0, 42, screenWidth, 46);
    drawUnitSprite(graphics, unit, slotState[unit], 88 + slot, 90, false, false, false);
    int center;
    // The shadow line is 25 pixels wide, centred on the slot's x, drawn as two rows at y 86 and 87
    // inside a clip from y 42 to 88.
    int left = (center = (screenWidth >> 1) + slot) - 12;
    int right = center + 12;
    setColor(graphics, 3351091);
    drawHorizontalLine(graphics, left, 87, right);
    setColor(graphics, 2236962);
    drawHorizontalLine(graphics, left, 86, right);
    restoreClip(graphics);
  }

  public static final int chooseTarget(boolean retry) {
    // The current target is kept while its slot state is non-negative; a new one is chosen only
    // when none is set or it has died.
    if (lastSelected < 0 || slotState[lastSelected] < 0) {
      if (retry) {
        int start = randomMod(AppTHQPrison.enemyCount2);
        int count = AppTHQPrison.enemyCount2;
        int candidate;
        do {
          // Scans every slot once, wrapping from a random start. With 5 enemies and start 3, the
          // candidates are 2, 1, 0, 4, 3. If all are dead, the old and still invalid lastSelected
          // is returned.
          if (--count < 0) {
            return lastSelected;
          }
          candidate = (start + count) % AppTHQPrison.enemyCount2;
        } while (slotState[candidate] < 0);
        lastSelected = candidate;
      } else {
        clearAllUnits();
        // 60% chance of a random unit of type 0 to 2, otherwise a player unit.
        lastSelected = randomMod(100) < 60 ? createRandomUnit(0 + randomMod(3), 1) : spawnPlayerUnit(defaultIndex, 0, 0);
        if (lastSelected >= firstUnitIndex && lastSelected <= lastUnitIndex) {
          // The 1024 flag is set on 20% of picks, and only for indices inside the unit range.
          setUnitFlag(lastSelected, 1024, randomMod(100) < 20, false);
        }
        bossFlag = 1;
      }
    }
    return lastSelected;
  }

  public static final void showTextDialog(String text, int index, boolean flag) {
    if (canDraw()) {
      handleKey(index);
      showText(text, 0, true);
      drawMessage(Effect.getDescription(), false, -1L);
      drawDialog(graphics);
    }
  }

  public static final void showDialog(String title, String text, int index, long time, boolean flag) {
    if (canDraw()) {
      handleKey(index);
      showText(title, 0, true);
      drawMessage(text, false, time);
      drawDialog(graphics);
    }
  }

  public static final void redrawStatus() {
    drawFrame(currentSide == activeSide);
    drawDialog(graphics);
  }

  public static final void showPanel(String title, String text, long time) {
    if (canDraw()) {
      drawFrame(currentSide == activeSide);
      showText(title, 0, true);
      drawMessage(text, false, time);
      drawDialog(graphics);
    }
  }

  public static final void runResultScreen(String title, String text, byte style) {
    // The same scroll value serves as both the panel offset and its selection.
    int scroll = scrollBy(screenWidth, 0, 400);
    long packed = drawPanel(true, true, title, text, true, style, false, false, true, scroll, scroll, true);
    drawPackedAt(4503771435499674L, scroll, 0);
    // The unit sprite is clipped to the panel body rectangle returned by drawPanel.
    pushClip(unpackLeft(packed), unpackTop(packed), unpackWidth(packed), unpackHeight(packed));
    drawUnitSprite(graphics, selectedItem, slotState[selectedItem], screenWidth >> 1, centerOffset(8), false, false, true);
    popClip();
    popClip();
  }

  public static final void startGame2() {
    fadingIn = true;
    drawLoadingSplash();
    markDirty(true);
  }

  public static final void showOverlay(int index, boolean flag) {
    // The level screen is drawn only once the fade reports done.
    if (finishFade(false)) {
      showLevel(index, flag);
    }
  }

  public static final void showLevel(int index, boolean flag) {
    if (canDraw()) {
      fillBackground(21);
    }
    drawTitle(index);
  }

  public static final void drawTitle(int index) {
    Graphics graphics = AppTHQPrison.graphics;
    String s = null;
    if (index >= 0) {
      s = getString(index);
    }
    int textHeight = getTextHeight(0);
    int centerX = screenWidth >> 1;
    int top = 35 * screenHeight / 100;
    Image image;
    if ((image = getFrameImage(60, 0)) != null) {
      drawSprite(graphics, 60, centerX, top);
    }
    int bob = 0;
    int logoHeight = screenHeight / 10;
    int logoY = 45 * logoHeight / 100 + top;
    if (getFrameImage(61, 0) != null) {
      logoHeight = textHeight * 172 / 100;
      // Bob amplitude is logoHeight / 32, but at least 1 pixel.
      bob = sinTimes(flashPhase << 7, max(1, logoHeight >> 5));
      logoY = 45 * logoHeight / 100 + top;
      drawSprite(graphics, 61, centerX, logoY + bob + 0);
    }
    if (image != null) {
      setColor(graphics, 16777215);
      int x1 = centerX - 28;
      int y1 = top + 5;
      int x2 = centerX - 17;
      int y2 = top + 10;
      saveClip(graphics);
      // a narrow clip window sweeps along the line to make it glint
      int shift = flashPhase << 1;
      // With x1 = cx-28 and x2 = cx-17, span is 17, so the 6-pixel window steps left from x1+11 to
      // x1-5 as flashPhase grows, then jumps back.
      int span = x2 - x1 + 6;
      setClipRect(graphics, x1 - 6 + (span - shift % span), y1, 6, 25);
      drawLine(graphics, x1, y1, x2, y2);
      restoreClip(graphics);
    }
    int textX = screenWidth >> 1;
    // The title text moves by -bob while the logo moves by +bob, so the two bob in opposite
    // directions.
    int textY = -bob + logoY + (logoHeight >> 1) + (textHeight >> 1);
    // When both fonts have the same height, the text is pushed down another half line.
    if (getTextHeight(0) == getTextHeight(1)) {
      textY += getTextHeight(0) >> 1;
    }
    if (s != null) {
      drawString(0, graphics, s, textX, textY, 3);
    }
    markDirty(true);
  }

  public static final long drawPanel(boolean animate, boolean useFrame, String title, String text, boolean wide, byte style, boolean up, boolean down, boolean showDialog, int offset, int selection, boolean redraw) {
    if (isBusy() && animate) {
      if (useFrame) {
        drawFrame(currentSide == activeSide);
      } else {
        paintFrame(true);
      }
    }
    Graphics graphics = AppTHQPrison.graphics;
    int elapsed = getElapsed2();
    // Keeps repainting while the panel is offset or during its first 500 elapsed units.
    if (offset != 0 || elapsed < 500) {
      markDirty(true);
    }
    drawPackedAt(4503771435499674L, offset, 0);
    fillBackground(2236962);
    prepareScreen(false, false);
    // The title strip is 21 pixels tall; the body row is 8 pixels when wide, otherwise 5.
    int titleHeight = max(15, 21);
    int bottom = screenHeight - titleHeight - 5;
    int width = screenWidth - 8;
    int left = screenWidth - width >> 1;
    int rowHeight = max(5, wide ? 8 : 2);
    int top = bottom - rowHeight;
    pushClip(left, rowHeight, width, top);
    long packed = packRect(left, rowHeight, width, top);
    drawBackground(graphics);
    popClip();
    int bannerWidth = screenWidth - 8;
    pushClip(screenWidth - bannerWidth >> 1, bottom, bannerWidth, titleHeight);
    String bannerText = formatText(text);
    setFont(0, false);
    drawBanner(graphics, bannerText);
    popClip();
    // The pushes in this method are already matched, so this pop closes a clip opened before it;
    // runResultScreen likewise follows drawPackedAt with an extra popClip.
    popClip();
    if (up || down) {
      scrollMenu(up, down, offset, redraw);
    }
    showText(title, selection, true);
    if (isBusy() && showDialog) {
      drawDialog(AppTHQPrison.graphics);
    }
    if (wide) {
      pushClip(19 + offset, 32, 69, 16);
      drawHelp((byte) 2, histLevel, flagCells, heroTypes);
      popClip();
      pushClip(88 + offset, 32, 69, 16);
      drawHelp(style, cursorRects, cursorIds, cursorFlags);
      popClip();
      drawSprite(graphics, 84, 122 + offset, 48 - 3 * barWidth / 90);
    }
    // Callers get 0 instead of the body rectangle at this phase.
    if (isAtPhase()) {
      return 0L;
    }
    return packed;
  }

  public static final void drawBanner(Graphics graphics, String text) {
    setColor(graphics, 6718863);
    drawHorizontalLine(graphics, 0, 0, screenWidth - 1);
    drawHorizontalLine(graphics, 0, screenHeight, screenWidth - 1);
    setColor(graphics, 12310496);
    drawHorizontalLine(graphics, 0, 1, screenWidth - 1);
    drawHorizontalLine(graphics, 0, screenHeight - 1, screenWidth - 1);
    int textWidth;
    if ((textWidth = measureText(1, text)) < screenWidth - 8) {
      drawCenteredText(1, text, 3);
      return;
    }
    // text too wide: scroll it across the banner
    int period = screenWidth + textWidth;
    // Scroll period is screenWidth + textWidth, and the text moves one pixel left every 32 ticks,
    // starting half a screen in. With width 176 and text 200 the period is 376, so x runs from 88
    // down to -199 and wraps to 176, always entering from the right edge.
    drawString(1, graphics, text, period - ((getTicks() - deadline >> 5) + (screenWidth >> 1)) % period - textWidth, screenHeight >> 1, 6);
    // The scrolling text needs repainting every frame, so the screen is kept dirty while it
    // scrolls.
    markDirty(false);
  }

  public static final void drawBackground(Graphics graphics) {
    int h = screenHeight + 1;
    setColor(graphics, bandColors[3]);
    fillRectangle(graphics, 0, 0, screenWidth, h - 1);
    int band = 4;
    while (--band >= 0) {
      setColor(graphics, bandColors[band % 4]);
      // Four bands of h/8 each at the top, mirrored at the bottom, with band 2 cut by 30%. With
      // height 208, the bands are 26 pixels and band 2 is 19. bandColors needs at least 4 entries.
      int bandHeight = h / 8;
      int inset = band == 2 ? bandHeight * 30 / 100 : 0;
      fillRectangle(graphics, 0, 0 + band * bandHeight, screenWidth, bandHeight - inset);
      fillRectangle(graphics, 0, screenHeight - (1 + band) * bandHeight + inset, screenWidth, bandHeight - inset);
    }
    setColor(graphics, 2171426);
    fillRectangle(graphics, 0, 0, screenWidth, 3);
    fillRectangle(graphics, 0, screenHeight - 3, screenWidth, 3);
  }

  public static final void scrollMenu(boolean up, boolean down, int index, boolean flag) {
    if (up && runSelectFrame(1970591126126610L, 8, false, index, flag)) {
      moveCursor2(-1);
    }
    if (down && runSelectFrame(42502987772461074L, 2, false, index, flag)) {
      moveCursor2(1);
    }
  }

  public static final void drawHelp(byte style, byte[] levels, int[] ids, byte[] flags) {
    drawScrollbar(0, 0);
    Graphics graphics = AppTHQPrison.graphics;
    int insetY = screenHeight * 15 / 100;
    int insetX;
    // The inner box is inset 7% per side horizontally and 15% vertically; 176 by 208 gives a 152
    // by 146 box at (12, 31).
    pushClip(insetX = screenWidth * 7 / 100, insetY, screenWidth - (insetX << 1), screenHeight - (insetY << 1));
    if (!isMultiplayer()) {
      fillBackground(0);
    }
    popClip();
    int left = screenWidth - 52 >> 1;
    if (style == 2) {
      drawSprite(graphics, 81, left, screenHeight - 11 >> 1);
    } else {
      drawSpriteFrame(graphics, 82, left, screenHeight - 9 >> 1, (int) style);
    }
    drawSlotIcons(graphics, 10 + left, 0 + (screenHeight - 12 >> 1), levels, ids, flags);
  }

  public static final void paintFrame(boolean flag) {
    paintScene(graphics);
  }

  public static final void showMessageBox(String text) {
    drawMessage(text, true, -1L);
    drawDialog(graphics);
  }

  public static final void showCatalogueScreen() {
    if (canDraw()) {
      handleKey(5);
      drawCatalogueScreen();
      drawDialog(graphics);
    }
  }

  public static boolean isTrueGate() {
    return isAlwaysOn();
  }

  public static final boolean isAlwaysOn() {
    return true;
  }

  public static final boolean isFlagSet() {
    return true;
  }

  /**
   * This always returns false, since isFlagSet always returns true.
   */
  public static boolean isDisabledPlatform() {
    if (isAlwaysOn() && !isFlagSet()) {
      return true;
    }
    return false;
  }

  /**
   * The request id is the tick count when the request is made. Only the most recent request across
   * GMG, catalogue and free content matches isCurrentId, and two requests in the same tick share
   * an id.
   */
  public static final int initStore(int lastSelection, String statusText2, String creditsText, String aboutText, String footerText, String statusText3) {
    soundEnabled2 = getTicks();
    AppTHQPrison.lastSelection = lastSelection;
    AppTHQPrison.statusText2 = statusText2;
    AppTHQPrison.creditsText = creditsText;
    AppTHQPrison.aboutText = aboutText;
    AppTHQPrison.footerText = footerText;
    AppTHQPrison.statusText3 = statusText3;
    cachedName = getString(7);
    return soundEnabled2;
  }

  public static final boolean isCurrentId(int id) {
    if (soundEnabled2 == id) {
      return true;
    }
    return false;
  }

  public static void fetchFirstAd() {
    setHoldFlag(true);
  }

  public static void loadStoreName() {
    parseStatus(statusText2);
  }

  public static void reloadStoreName() {
    parseStatus(statusText2);
  }

  private static final void parseStatus(String s) {
    musicEnabled = lookupStatus(s);
  }

  public static void fetchSecondAd() {
    setHoldFlag(false);
  }

  public static boolean isStatusOk() {
    return isStatusOne();
  }

  public static boolean hasHandler() {
    if (footerText != null) {
      return true;
    }
    return false;
  }

  private static final boolean isStatusOne() {
    if (musicEnabled == 1) {
      return true;
    }
    return false;
  }

  public static String getTagline() {
    return statusText3;
  }

  public static String getTitleText() {
    // isAlwaysOn always returns true, so creditsText is never returned here.
    if (isAlwaysOn()) {
      if (isStatusOne()) {
        return aboutText;
      }
      return footerText;
    }
    return creditsText;
  }

  public static String getFooterText() {
    return cachedName;
  }

  public static void refreshScores() {
    resetSaveState();
  }

  public static boolean isFeatureOn() {
    return true;
  }

  public static String getHelpText() {
    return getString(66);
  }

  public static boolean isGmgOn() {
    return gmgIsEnabled();
  }

  public static final boolean gmgIsEnabled() {
    return flagB;
  }

  public static final boolean isGmgAdLoaded() {
    return flagC;
  }

  public static final String getGmgItemName() {
    return gmgItemName;
  }

  public static final void loadGetMoreGames() {
    if (!loadSettings("/get-more-games-simple.txt")) {
      onSettingsMissing();
      return;
    }
    flagB = "TRUE".equals(getSetting("GetMoreGamesSimpleEnabled"));
    if (flagB) {
      String s = getLanguageCode();
      setTextBuffer("MenuItem-");
      logBuffer.append(s);
      gmgItemName = getSetting(logBuffer.toString());
      setTextBuffer("Url-");
      logBuffer.append(s);
      gmgItemUrl = getSetting(logBuffer.toString());
      // The ad stays marked as not loaded, so drawGmgAd shows the text dialog until flagC is set.
      flagC = false;
    }
  }

  public static final void loadGmgAd() {
    if (isGmgAdLoaded()) {
      cursorImage = loadImage(toAbsolutePath("/gmg-ad.png"));
    }
    // flagA records that loading ran even when no image was loaded, so unloadGmgAd knows to reset
    // it.
    flagA = true;
  }

  public static final void unloadGmgAd() {
    if (flagA) {
      if (isGmgAdLoaded()) {
        cursorImage = null;
        // The image reference is dropped first so the collection request can free its memory.
        System.gc();
      }
      flagA = false;
    }
  }

  public static void fetchGmgUrl() {
    fieldX = initStore(4, gmgItemUrl, getString(130), getString(6), getString(131), getString(132));
  }

  public static boolean isGmgReady() {
    return isCurrentId(fieldX);
  }

  public static void clearGmgRequest() {
    // Setting -1 keeps isGmgReady false until the next fetchGmgUrl, unless the stored id is also
    // -1.
    fieldX = -1;
  }

  public static final void drawGmgAd() {
    if (isGmgAdLoaded()) {
      drawGmgAdImage();
      return;
    }
    showDefaultDialog();
  }

  public static void drawGmgAdImage() {
    if (isDemo()) {
      // Anchor 6 is VCENTER|LEFT; otherwise the image is centred above an 18-pixel bottom strip,
      // with height 208 giving y = 95.
      graphics.drawImage(cursorImage, 0, AppTHQPrison.screenHeight >> 1, 6);
      return;
    }
    int h = AppTHQPrison.screenHeight;
    h -= 18;
    graphics.drawImage(cursorImage, screenWidth >> 1, h >> 1, 3);
  }

  public static void showDefaultDialog() {
    showTextDialog(null, 4, false);
  }

  public static boolean isCatalogueEnabled() {
    return isCatalogueActive();
  }

  public static final boolean isCatalogueActive() {
    return catalogueEnabled;
  }

  public static final String getCatalogueName() {
    return catalogueName;
  }

  public static final void loadCatalogue() {
    if (!loadSettings("/gmg-cat.txt")) {
      onSettingsMissing();
      return;
    }
    // The comparison is exact and case-sensitive; a missing setting counts as disabled.
    catalogueEnabled = "TRUE".equals(getSetting("GetMoreGamesCatalogueEnabled"));
    if (catalogueEnabled) {
      String s = getLanguageCode();
      setTextBuffer("MenuItem-");
      logBuffer.append(s);
      catalogueName = getSetting(logBuffer.toString());
      int pageCount;
      // A non-numeric page count throws NumberFormatException out of this method; the three page
      // arrays share this length.
      cataloguePageUrls = new String[pageCount = Integer.parseInt(getSetting("NumberOfPages"))];
      images = new Image[pageCount];
      cataloguePageLinks = new String[pageCount];
      for (int i = 0; i < pageCount; i++) {
        // Keys are built in the shared logBuffer, so each one is read before setTextBuffer resets
        // it. {0} is the 1-based page number and {1} the language code.
        setTextBuffer("Page-{0}-Image");
        replaceMarkers(logBuffer, 0, Integer.toString(i + 1));
        cataloguePageUrls[i] = getSetting(logBuffer.toString());
        setTextBuffer("Page-{0}-Url-{1}");
        replaceMarkers(logBuffer, 0, Integer.toString(i + 1));
        replaceMarkers(logBuffer, 1, s);
        cataloguePageLinks[i] = getSetting(logBuffer.toString());
      }
    }
  }

  public static final void loadCatalogueImages() {
    for (int i = 0; i < cataloguePageUrls.length; i++) {
      images[i] = loadImage(toAbsolutePath(new StringBuffer().append("/").append(cataloguePageUrls[i]).toString()));
    }
  }

  public static final void unloadCatalogueImages() {
    if (catalogueImagesLoaded) {
      int length = images.length;
      while (--length >= 0) {
        images[length] = null;
      }
      System.gc();
      catalogueImagesLoaded = false;
    }
  }

  public static void resetCarousel() {
    if (!catalogueBusy) {
      carouselIndex = 0;
      carouselPrevIndex = 0;
    }
    carouselStartTime = -1;
    carouselDirection = 0;
    carouselOffset = 0;
    catalogueBusy = false;
  }

  public static void updateCarousel() {
    if (carouselDirection == 0) {
      int keys = getSpecialCount();
      int i = 0;
      int direction;
      if ((direction = dirX(keys)) != 0) {
        advancePage(direction);
        resetBits();
        resetFlags2();
      }
      return;
    }
    int elapsed;
    // A slide lasts 1200 elapsed units; once it ends, the direction is cleared so input is read
    // again.
    if ((elapsed = getElapsed2() - carouselStartTime) >= 1200) {
      carouselDirection = 0;
      return;
    }
    int step = 0;
    // If ease returns 4096 the offset reaches the full 298-pixel slide; 2048 gives 149, the
    // halfway point drawCatalogueScreen switches pages at. The offset's sign is opposite to the
    // direction.
    carouselOffset = -carouselDirection * (298 * ease(elapsed, 1200, 200, 900) >> 12);
  }

  private static void advancePage(int direction) {
    if (direction == 0) {
      return;
    }
    carouselStartTime = getElapsed2();
    AppTHQPrison.carouselDirection = direction;
    carouselOffset = 0;
    carouselPrevIndex = carouselIndex;
    carouselIndex += direction;
    // The index wraps both ways; the previous index is kept so the outgoing page can be drawn
    // during the slide.
    if (carouselIndex < 0) {
      carouselIndex = cataloguePageUrls.length - 1;
      return;
    }
    if (carouselIndex >= cataloguePageUrls.length) {
      carouselIndex = 0;
    }
  }

  public static void loadCatalogueEntry() {
    catalogueRequest = initStore(5, cataloguePageLinks[carouselIndex], getString(130), getString(6), null, getString(132));
  }

  public static boolean isCatalogueEntryReady() {
    return isCurrentId(catalogueRequest);
  }

  public static void clearCatalogueEntry() {
    catalogueRequest = -1;
    catalogueBusy = true;
  }

  public static final void drawCataloguePanel() {
    fillBackground(16777215);
    int top = screenHeight >> 1;
    drawGradient(16777215, 12961221, top, 37);
    top += 37;
    fillRectangle(graphics, 0, top, screenWidth, screenHeight - top);
  }

  public static final void drawCatalogueScreen() {
    Graphics graphics = AppTHQPrison.graphics;
    int page = AppTHQPrison.carouselIndex;
    int shift = 0;
    if (getCurrentIndex() == 70) {
      if (carouselDirection == 0) {
        page = AppTHQPrison.carouselIndex;
        shift = 0;
        int arrowY = (screenHeight >> 1) - 10;
        // Arrows are drawn only when no slide is running.
        pushClip(10, arrowY, 24, 40);
        int pad = 0;
        drawSpriteFrame(graphics, 41, 0, 0, 0);
        popClip();
        pushClip(142, arrowY, 24, 40);
        drawSpriteFrame(graphics, 41, screenWidth - 12 - 1 + 0, 0, 1);
        popClip();
      } else if (-carouselDirection * carouselOffset < 149) {
        // first half of the slide still shows the previous page
        page = carouselPrevIndex;
        shift = carouselOffset;
      } else {
        page = AppTHQPrison.carouselIndex;
        // The new page enters from the far side. For direction 1 and offset -200, the shift is 298
        // - 200 = 98, reaching 0 when the offset hits -298.
        shift = carouselDirection * 298 + carouselOffset;
      }
    }
    int imageY = 0;
    int imageHeight = 0;
    if (images[page] != null) {
      imageHeight = images[page].getHeight();
      imageY = max(4, (screenHeight >> 1) - (imageHeight >> 1));
      int drawOffset = 0;
      // Anchor 17 is TOP|HCENTER, so the page is centred on x = 88 plus the slide shift.
      graphics.drawImage(images[page], shift + 88, imageY, 17);
    }
    if (page == cataloguePageUrls.length - 1) {
      // The last page also gets a text block starting 7/16 of the way down the image, moving with
      // it.
      pushClip(36 + shift, imageY + (imageHeight * 7 >> 4), 105, 170);
      drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, getString(133), 3, 3, 17, true);
      popClip();
    }
  }

  public static void loadFreeContent() {
    if (!loadSettings("/free-content.txt")) {
      onSettingsMissing();
      return;
    }
    flagG = "TRUE".equals(getSetting("FreeContentEnabled"));
    if (flagG) {
      String s = getLanguageCode();
      setTextBuffer("MenuItem-");
      logBuffer.append(s);
      freeContentName = getSetting(logBuffer.toString());
      setTextBuffer("Url-");
      logBuffer.append(s);
      freeContentUrl = getSetting(logBuffer.toString());
    }
  }

  public static String getFreeContentName() {
    return freeContentName;
  }

  public static void requestFreeContent() {
    freeContentRequest = initStore(4, freeContentUrl, null, getString(6), getString(129), getString(128));
  }

  public static boolean isFreeContentReady() {
    return isCurrentId(freeContentRequest);
  }

  public static void clearFreeContentRequest() {
    freeContentRequest = -1;
  }

  public static boolean isFreeContentEnabled() {
    return flagG;
  }

  public static final void applyTilt(int index, int weightA, int weightB, byte dir) {
    if (dir > 0) {
      // With weightA 4 and weightB 2, the factor is 40 + 40 - 20 = 60, so Y changes by -1200.
      int lift = -2000 * (40 + weightB * 20 - weightA * 5) / 100;
      addValue(unitY2, index, lift);
      addValue(unitX2, index, -100);
      return;
    }
    addValue(unitX2, index, 200);
  }

  public static final void setMotion(int index, int strength, int weight, byte skill) {
    int force = strength;
    int mass = weight;
    // Integer division yields whole steps: skill 100 gives 2, 60 gives 0 and 20 gives -1. With
    // strength 3, weight 2 and skill 100, X gets +600, accelZ -160 and Y +1000.
    int pushX = force * ((skill - 50) / 25);
    addValue(unitX2, index, pushX * 100);
    int lift = max(1, (1 + mass * 2 + skill / 30) / 2);
    addValue(accelZ, index, -lift * 40);
    addValue(unitY2, index, (5 + (mass + force)) * 100);
  }

  public static final void stopMotion(int index) {
    addValue(unitX2, index, -1000);
    addValue(unitY2, index, -1000);
  }

  public static final void resetMotion(int index) {
    addValue(accelZ, index, 1000);
    addValue(unitX2, index, 1000);
  }

  public static final void updateMotion(int index, int strength, int weight, byte skill, byte bonus) {
    // Nothing changes once the Y level is exactly 100.
    if (getLevel(unitY2, index) == 100) {
      return;
    }
    int force = strength;
    int mass = weight;
    // Speed is always -2 or lower. With strength 3, skill 50 and weight 5 it is -10, and bonus 100
    // adds half again, giving -1500 on X.
    int speed = -max(2, 10 * (force * skill - mass * 10) / 100);
    int speedCopy = speed;
    int speedB = speed + speed * bonus / 200;
    addValue(unitX2, index, speedB * 100);
    addValue(unitY2, index, 100);
    int dropZ = -max(0, mass - force / 2);
    addValue(accelZ, index, dropZ * 30);
  }

  public static final void applyImpulse(int index, int strength, int weight, int wear, int fatigue, byte skill) {
    int force = strength;
    int mass = weight;
    int gain;
    // The multiplier is 1 at skill 100 with no wear or fatigue; strength 3 and weight 2 then give
    // 85 points. The base turns negative once weight exceeds 7 + 4 × strength.
    addScore(gain = (35 + force * 20 - mass * 5) * ((skill << 1) + (100 - wear) + (100 - fatigue)) / 400);
    bonusPoints += gain;
    addValue(unitY2, index, (2 + (force + mass) * 2) * 100);
    // X push shrinks with skill: skill 100 gives 150, skill 10 gives 1500.
    addValue(unitX2, index, 1500 * (110 - skill) / 100);
    int dropZ = -max(0, mass - force / 2);
    addValue(accelZ, index, dropZ * 60);
  }

}

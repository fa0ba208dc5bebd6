import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
	public static int targetFps = 60;
	
	public static AppTHQPrison instance;

	public static int score;
	public static Graphics graphics;
	public static int screenWidth, screenHeight;

	public static int frameCounter2;

	public static String currentText;
	public static final int[] sineTable = new int[129];
	
	public static int[] levelIds2;
	public static final byte[] byteBuffer;
	public static int cursorX3, cursorY2;
	public static int index;

	private static byte[][] tileData;
	private static byte[][] fontTable;
	private static byte[][] boardMoves;

	public static byte[][] recordFieldSizes;
	public static byte[] mapBytes;
	private static short[] levelScores;

	public static int pageIndex;
	public static int screenState;

	private static Thread[] workerThreads;
	private static int itemTotal;
	private static int baseTime;

	private static int bestTime2;

	private static int menuCursorB;

	private static int comboCount2;
	private static int comboIndex;
	private static int menuCursorE;

	public static int width;
	public static StringBuffer logBuffer;
	private static String demoUrl;
	private static int demoLinkHandle;
	private static int openCount;
	private static int closedCount;
	private static int pendingD;
	private static int pendingE;
	private static int pendingF;
	private static int pendingG;
	public static byte[] bufferD;

	public static int layoutMode;
	public static long[] bestTimes;

	public static int activeUnit;
	private static int baseY;
	public static int adjustX;
	public static int frameCounter;

	public static byte mode;
	
	public static int unitCount;
	public static int lastUnitIndex;
	public static int[] slotState;
	public static int[] enemyX;
	
	public static int[] cooldownTimes;
	public static int[] clock2;
	public static int[] currentKey;
	public static byte[] noiseTable;
	public static byte[] cmdOrderE;
	
	public static byte loadStage;

	public static int alertCount;
	public static int activeCount;

	private static int pendingK;
	private static int pendingL;
	private static int pendingM;
	private static int pendingN;
	
	public static byte actionCount;
	public static int itemCount2;
	public static int goldCount;

	public static int fadeLevel;
	public static int playerGold;

	public static int actionCost;
	public static int attackCount;
	public static byte[][] cellData;

	public static byte activeSide;
	public static byte[] entryLife;

	public static String[] labels3;

	public static byte currentSide;
	public static int blockFlags;
	public static int blockCount;
	public static int comboB;
	public static int chainCount;
	public static int actionsDone;

	public static byte energy;
	public static int bitState;
	public static int baseValue;
	public static int bestTime;
	public static int rangeValue;

	public static boolean canSave;
	public static int loadedHeroMana;

	public static int[] bitTable;
	public static int selectedItem;
	public static int currentLevel;

	public static String defaultText;

	public static int cellX2;
	public static int currentPhase;
	private static int animStepR, animStepS, animStepT, animStepU, animStepV, animStepW;

	public static int drawX, drawY;
	public static int lastCursor;
	public static boolean fadingIn;
	public static int soundEnabled2;

	public static int lastSelection;
	public static int musicEnabled;

	private static int fieldX;
	public static int catalogueRequest;
	public static int freeContentRequest;
	
	public static final byte[] keyBytes;
	public static byte[] itemBytes;

	public static int effectIndex;
	public static final int colorText;
	public static int lastLevel2;
	public static boolean debugOn;
	public static Image cursorImage2;

	public static final byte[] bonusTable2;
	public static int eventBits;
	public static byte costA;
	public static byte[] counters;
	public static byte costB, costC, costD;
	public static int activeBlock;

	public static int pickedRow;
	public static int pickedCol;

	private static int pendingFlags;
	public static int pendingMask;
	public static String[][] labels;
	public static int saveSlotF;

	public final void drawMenuHud() {
		drawHud(true, false);
	}

	private static void drawHud(boolean drawAll, boolean skipMask) {
		if (isAtPhase()) {
			return;
		}
		int hudScroll = drawAll ? tickScroll() : 0;
		// The background offset follows the scroll only while debugOn is set.
		int bgW = debugOn ? hudScroll : 0;
		showTimedMessage(buildMenuText(), skipMask ? false : true, hudScroll, bgW, false);
		// The left arrow shows when energy > 0 and the right arrow while it is below the last
		// entry.
		scrollMenu(energy > 0, energy < menuCount() - 1, hudScroll, skipMask);
		finishFade(true);
	}

	private static String buildMenuText() {
		return buildMessage(212, intToString(loadedHeroMana), null, null, null, null, null, null, null);
	}
	
	public static void showMenuText() {
		showTextBox(buildMenuText(), false);
	}

	public static final int menuCount() {
		// Gives 5 entries, or 4 when wrapIndex returns a negative value.
		return 5 + (wrapIndex(loadedHeroMana - 1) >= 0 ? 0 : -1);
	}

	public static void drawInfoBox() {
		beginPaint(graphics);
		drawBox(4503771435499674L, 23362603456462857L, 23363213341818888L, true, true, 0, 0, true);
		endPaint(graphics);
		finishFade(true);
		markDirty(false);
	}
	
	public static void drawInfoBoxAndRefresh() {
		drawInfoBox();
		markDirty(true);
	}

	public static void showLevelScore() {
		int s0 = lastLevel2;
		showMessage(buildMessage(237, getLabel2(s0), intToString(getScore(s0)), null, null, null, null, null, null));
	}
	
	public static final void showMessage(String str) {
		showStatusBar(false);
		showMessageBox(str);
	}

	public static final String getCurrentName() {
		// The result is used as an index without a range check.
		int i = findEntry(Integer.MIN_VALUE, Integer.MIN_VALUE, activeUnit);
		return labels3[i];
	}

	public static final String getLabel2(int i) {
		return getString(228 + i);
	}

	public static void showBoard() {
		drawBoard();
	}

	public static void showHalfScorePanel() {
		String str;
		int s0 = lastLevel2;
		// Halves by shifting, e.g. 1501 gives 750.
		str = buildMessage(238, intToString(getScore(s0) >> 1), null, null, null, null, null, null, null);
		showPanel(getCurrentName(), str, 4503771435499674L);
	}

	public static void showNamePanel() {
		showPanel(getCurrentName(), defaultText, 4503771435499674L);
	}

	public static void showDefaultMessage() {
		showMessage(defaultText);
	}

	public static void showPendingDialog() {
		int subtitleHash;
		int mainTitleHash;
		mainTitleHash = hasPending() ? 262 : 263;
		subtitleHash = scrollBy(screenWidth, 0, 400);
		showDialog(getString(mainTitleHash), 3, subtitleHash);
	}

	public static void showEmptyPanel() {
		showPanel(null, getString(-1), -1L);
	}

	public static void showBonusPanel() {
		showPanel(null, buildMessage(243, intToString(2000), null, null, null, null, null, null, null), -1L);
	}

	public static void showDefaultPanel() {
		showPanel(null, defaultText, -1L);
	}

	public static void showOverlayBeforeSelection() {
		showOverlay(200, false);
	}

	public static void showOverlayOnSelectionEnter() {
		showOverlay(200, false);
	}

	public static void showOverlayOnSelectionLeave() {
		showOverlay(200, false);
	}

	public static void showOverlayOnSelectionReturn() {
		showOverlay(200, false);
	}

	public static void showSelectionDialog() {
		showTextDialog(null, lastSelection, false);
		finishFade(true);
	}

	public static void refreshSelectionDialog() {
		showTextDialog(null, lastSelection, false);
		finishFade(true);
	}

	public static void showOptionDialog() {
		showTextDialog(null, 4, false);
	}

	public static void showOverlayBeforeCatalogue() {
		showOverlay(200, false);
	}

	public static void showOverlayOnCatalogueEnter() {
		showOverlay(200, false);
	}

	public static void openCatalogue() {
		showCatalogueScreen();
	}

	public static void showOverlayAfterCatalogue() {
		showOverlay(200, false);
	}

	public static void showOverlayBeforeQuestion() {
		showOverlay(200, false);
	}

	public static void showQuestionDialog() {
		showTextDialog(getString(66), 2, false);
		finishFade(true);
	}

	public static void showOverlayAfterQuestion() {
		showOverlay(200, false);
	}

	public static void showOverlayBeforeRepeatQuestion() {
		showOverlay(200, false);
	}

	public static void showRepeatQuestionDialog() {
		showTextDialog(getString(66), 2, false);
		finishFade(true);
	}
	
	public static void showOverlayAfterRepeatQuestion() {
		showOverlay(200, false);
	}

	public static void showPlainQuestionDialog() {
		showTextDialog(getString(66), 2, false);
	}

	public static void showOverlayAfterPlainQuestion() {
		showOverlay(200, false);
	}

	public static void showPlainSelectionDialog() {
		showTextDialog(null, lastSelection, false);
	}

	public static void showOverlayAfterPlainSelection() {
		showOverlay(200, false);
	}

	public static void showResultMessage() {
		showResult(false, true);
		showMessageBox(getString(259));
	}

	public static void runTurnAndShowName() {
		runTurnSequence(true, true, true, true, false);
		showMessageBox(getName());
	}

	public static void showInfoText() {
		showInfo(getString(255));
	}

	public static void showTitleText() {
		showTextBox(getString(226), true);
	}

	public static void showDefaultInfo() {
		showInfo(defaultText);
	}

	public static void runQuietTurnSequence() {
		runTurnSequence(true, true, true, false, true);
	}

	public static void handleFirstKey() {
		handleKey(1);
		finishFade(true);
		markDirty(false);
	}

	public static void drawSelection() {
		renderSelection();
	}

	private static boolean drawSplashFrame(int width, int x, boolean drawInstant, boolean drawLogo, boolean flag, boolean flag2) {
		drawPacked(11534556L);
		paintFrame(0);
		if (drawInstant) {
			// Anchor 17 is HCENTER | TOP; anchor 3 below is HCENTER | VCENTER.
			graphics.drawImage(cursorImage2, screenWidth / 2, 0, 17);
		} else {
			graphics.drawImage(cursorImage2, screenWidth / 2, screenHeight / 2, 3);
		}
		endPaint(graphics);
		popClip();
		if (flag || drawLogo) {
			fadingIn = true;
			updateFade(true, x, flag2);
		}
		// Done once the elapsed value reaches the given length.
		if (x >= width) {
			return true;
		}
		return false;
	}

	public static void loadThqSplash() {
		cursorImage2 = loadImage(toAbsolutePath("/splash-thq.png"));
	}

	public static void loadSecondThqSplash() {
		cursorImage2 = loadImage(toAbsolutePath("/splash-thq.png"));
	}

	public static void loadUniSplash() {
		cursorImage2 = loadImage(toAbsolutePath("/splash-uni.png"));
	}

	public static boolean isLongSplashDone(int drawX) {
		if (drawSplashFrame(2300, drawX, false, true, false, true) && drawX > 0) {
			return true;
		}
		return false;
	}

	public static boolean isShortSplashDone(int drawX) {
		if (drawSplashFrame(2000, drawX, false, false, false, false) && drawX > 0) {
			return true;
		}
		return false;
	}

	public static final void drawSplashFadeFrame() {
		drawSplashFrame(2300, getElapsed2(), false, true, true, false);
	}

	public static boolean drawProgressSplash(int drawX) {
		layoutMode = 1024;
		Graphics g = AppTHQPrison.graphics;
		beginPaint(g);
		// The sprite appears only after 4000. Its x comes from stepTowardsC from screenWidth + 159
		// toward the centre, with progress drawX - 4000 out of 500. y is 19% of the height but at
		// least 41, e.g. a height of 320 gives 60.
		if (drawX > 4000) {
			drawSprite(g, 111, AppTHQPrison.stepTowardsC(AppTHQPrison.screenWidth + 159, AppTHQPrison.screenWidth >> 1, drawX - 4000, 500), AppTHQPrison.max(41, (AppTHQPrison.screenHeight * 19) / 100));
		}
		endPaint(g);
		fadingIn = true;
		updateFade(true, drawX, false);
		// The splash ends once 4500 is reached.
		if (drawX >= 4500) {
			return true;
		}
		return false;
	}

	public static void releaseThqSplash() {
		cursorImage2 = null;
	}

	public static void releaseSecondThqSplash() {
		cursorImage2 = null;
	}

	public static void releaseUniSplash() {
		cursorImage2 = null;
	}

	public static void startFullRedraw() {
		beginPaint(graphics);
		markDirty(true);
	}

	public static final boolean isStateFourteen(int state) {
		if (state == 14) {
			return true;
		}
		return false;
	}
	/**
	 * True only when bits 0 to 25 are all set (67108863 is 2^26 - 1, one bit per unlock id 0..25).
	 * Setting eventBits to -1 afterwards makes the test fail from then on, so this reports true at
	 * most once.
	 */
	public static boolean consumeEventFlag() {
		boolean result = eventBits == 67108863 ? true : false;
		if (result) eventBits = -1;
		return result;
	}

	/**
	 * bitTable is left as is; only the unlock bits and counters are zeroed.
	 */
	public static final void resetCounters() {
		eventBits = 0;
		costA = 0;
		for (int i = 3; --i >= 0;) counters[i] = 0;
		costB = 0;
		costC = 0;
		costD = 0;
	}

	// Layout: 80 ints of the bit table, the event bits, then the counter bytes.
	public static final int writeState(byte[] arr, int pos) {
		for (int i = 0; i < 80; i++) {
			pos = writeInt(arr, pos, bitTable[i]);
		}
		pos = writeInt(arr, pos, eventBits);
		pos = writeByte(arr, pos, (int)costA);
		for (int i = 3; --i >= 0;) pos = writeByte(arr, pos, (int)counters[i]);
		pos = writeByte(arr, pos, costB);
		pos = writeByte(arr, pos, costC);
		pos = writeByte(arr, pos, costD);
		return pos;
	}

	/**
	 * Reads the layout written by writeState and returns the position just past it. The 4-byte and
	 * 1-byte steps here have to match what writeInt and writeByte consume.
	 */
	public static final int readState(byte[] arr, int pos) {
		for (int i = 0; i < 80; i++) {
			bitTable[i] = readInt(arr, pos);
			pos += 4;
		}
		eventBits = readInt(arr, pos);
		pos += 4;
		costA = readByte(arr, pos);
		pos += 1;
		for (int i = 3; --i >= 0;) {
			counters[i] = readByte(arr, pos);
			pos++;
		}
		costB = readByte(arr, pos);
		pos += 1;
		costC = readByte(arr, pos);
		pos += 1;
		costD = readByte(arr, pos);
		pos += 1;
		return pos;
	}

	public static void clearActiveBlock() {
		activeBlock = -1;
	}

	/**
	 * Does anything only while saving is allowed, and sets each unlock bit once. activeBlock keeps
	 * only the first unlock since it was last cleared, and only that first one can raise message
	 * key 69. Returns true for every new unlock, first or not.
	 */
	public static final boolean unlockIfReady(boolean cond, int unlockBit, boolean showMessage) {
		if (canSave && cond && !isEventSet(unlockBit)) {
			setEventBit(unlockBit);
			if (activeBlock == -1) {
				activeBlock = unlockBit;
				if (showMessage) {
					setPendingKey(69);
				}
			}
			return true;
		}
		return false;
	}

	public static final int countActiveSlots() {
		int cnt = 0;
		// Only slots 0..unitCount-1 are counted; a negative state means the slot is not active.
		for (int i = unitCount; --i >= 0;) {
			if (slotState[i] >= 0) {
				cnt++;
			}
		}
		return cnt;
	}

	public static void checkSlotAchievement() {
		unlockIfReady(countActiveSlots() >= 12, 15, true);
	}

	public static final void checkCounterAchievements() {
		unlockIfReady(costB >= 5, 13, true);
		// The total-of-counters unlock is tried only when nothing has been unlocked since
		// activeBlock was last cleared.
		if (activeBlock == -1) {
			int total = 0;
			for (int i = 3; --i >= 0;) total += counters[i];
			unlockIfReady(total >= 10, 10, true);
		}
		unlockIfReady(counters[1] >= 5, 11, true);
		unlockIfReady(counters[2] >= 1, 12, true);
	}

	/**
	 * Call order matters: the first check that passes becomes activeBlock and is the one shown.
	 * Returns whether any unlock is waiting.
	 */
	public static final boolean checkAllAchievements() {
		boolean bestTimeZero = findFirstFreeSlot() == 1;
		boolean noCounters = bestTimeZero;
		for (int i = 4; !noCounters && --i >= 0;) noCounters = noCounters && isBitClear(i, 0);
		unlockIfReady(noCounters, 25, false);
		unlockIfReady(bestTimeZero, 24, false);
		unlockIfReady(pickedCol == 2 && pickedRow <= 1, 23, false);
		unlockIfReady(pickedCol == 1 && pickedRow <= 3, 22, false);
		unlockIfReady(pickedCol == 0 && pickedRow <= 5, 21, false);
		unlockIfReady(currentLevel == 2 && bestTime >= 100000, 3, false);
		unlockIfReady(costA >= 10, 0, false);
		unlockIfReady(currentLevel == 0 && loadedHeroMana >= 20, 14, false);
		unlockIfReady(rangeValue < 0, 20, false);
		unlockIfReady(currentLevel == 1 && bestTime >= 50000, 2, false);
		unlockIfReady(currentLevel == 0 && bestTime >= 30000, 1, false);
		unlockIfReady(costC >= 5, 16, false);
		unlockIfReady(costD >= 3, 19, false);
		return activeBlock >= 0;
	}

	public static void drawSlotScreen() {
		if (isAtPhase()) {
			return;
		}
		drawSlotEntry();
	}

	public static void showSlotTitle() {
		showTextBox(getString(208), false);
	}

	public static void paintSlotPanel() {
		drawSlotPanel();
	}

	public static void repaintSlotPanel() {
		drawSlotPanel();
	}

	public static void showScrolledSlotTitle() {
		int arrowAnim = scrollBy(screenWidth, 0, 400);
		showTimedMessage(getString(208), true, arrowAnim, arrowAnim, true);
		markDirty(false);
	}

	public static String getPanelTitle() {
		int panelTitle = 75;
		return getString(panelTitle);
	}

	private static void drawSlotPanel() {
		int arrowAnim = scrollBy(screenWidth, 0, 400);
		showSelectMessage(getString(73), true, false, 3, arrowAnim, arrowAnim);
		if (isReady2()) {
			int offset = 0;
			graphics.translate(27, 53);
			drawRoomItem(activeBlock, 28, arrowAnim);
			graphics.translate(-27, -53);
		} else {
			final int offsetX = drawX + arrowAnim;
			final int offsetY = drawY;
			graphics.translate(offsetX, offsetY);
			drawRoomItem(activeBlock, cellX2, 0);
			graphics.translate(-offsetX, -offsetY);
		}
	}

	public static void drawTitleScreen() {
		fadingIn = false;
		drawFrame(currentSide == activeSide);
		drawTitle(201);
	}

	public static final boolean isEventSet(int unlockId) {
		// The shift binds tighter than &, so this tests bit unlockId alone. Ids 0..30 work; bit 31
		// would give a negative result and read as not set.
		if ((eventBits & 1 << unlockId) > 0) {
			return true;
		}
		return false;
	}

	public static final void setEventBit(int unlockId) {
		eventBits |= 1 << unlockId;
	}

	public static boolean canContinueGame() {
		if (!isReady() && checkAllAchievements()) {
			return true;
		}
		return false;
	}

	public static void requestGlobalSave() {
		requestAction(getLastKey(), 1);
	}

	public static String getSlotLabel() {
		return formatSlotLabel(pageIndex);
	}

	public static final String formatSlotLabel(int slot) {
		appendTagged(logBuffer, slot + 1, 26, getString(102 + slot));
		logBuffer.append(getString(76 + slot));
		return logBuffer.toString();
	}

	public static void advancePage() {
		pageIndex += tryShiftAndReset(26, pageIndex);
	}

	public static final void drawSlotEntry() {
		int scroll = tickScroll();
		showSelectMessage(getString(45), true, false, 2, scroll, debugOn ? scroll : 0);
		drawArrows(pageIndex, 26, false, scroll);
		if (isReady2()) {
			final int rowOffset = 0;
			final int colOffset = 0;
			graphics.translate(27, 53);
			drawRoomItem(pageIndex, 30, scroll);
			graphics.translate(-27, -53);
		} else {
			final int offsetX = AppTHQPrison.drawX;
			final int offsetY = AppTHQPrison.drawY;
			graphics.translate(offsetX, offsetY);
			drawRoomItem(pageIndex, cellX2, scroll);
			graphics.translate(-offsetX, -offsetY);
		}
		endPaint(graphics);
	}

	public static final void drawRoomItem(int col, int x, int yOffset) {
		if (isAtPhase()) {
			return;
		}
		// When isReady2 holds, one pair is drawn; otherwise bonusTable2[col] + 1 pairs are drawn,
		// using frames 2i and 2i+1.
		int numLanes = isReady2() ? 0 : bonusTable2[col];
		Graphics gfx = AppTHQPrison.graphics;
		int base = yOffset;
		if (isEventSet(col)) {
			// The shift applies to (x - 90) and centres a 90-wide pair, e.g. x = 130 gives 45 + 20
			// = 65 before the offset is added.
			int baseX = 45 + (x - 90 >> 1) + base;
			int baseY = -7 + sinTimes(getElapsed2() * 20 / 100, 2);
			for (int i = 0; i <= numLanes; i++) {
				drawSprite(gfx, 32, baseX, baseY, (i << 1) + 0);
				drawSprite(gfx, 32, baseX + 45, baseY, (i << 1) + 1);
			}
			int animFrame = getTicks() >> 7;
			playTone(col * 14050 + (animFrame >> 3));
			int midY = baseY + 16;
			int skyRange = 50 - (midY >> 1);
			drawSprite(gfx, 34,
				baseX - 16 + (nextRandom() % 32),
				(midY >> 1) + (nextRandom() % skyRange),
				(((animFrame + 0 & 7) * 5) >> 3)
			);
			// Shifting by 18 ticks moves the second sprite 2 steps later in the 8-step cycle, so
			// the two sprites never share a frame.
			animFrame += 18;
			playTone(baseX + baseY + (animFrame >> 3));
			drawSprite(gfx, 34,
				baseX - 16 + (nextRandom() % 32),
				(midY >> 1) + (nextRandom() % skyRange),
				(((animFrame + 0 & 7) * 5) >> 3)
			);
		} else {
			// Centres a 60-wide sprite, e.g. x = 100 gives 30 + 20 = 50.
			int baseX = 30 + (x - 60 >> 1) + base;
			int baseY = 0;
			int altFrame = 1;
			drawSprite(gfx, 33,
				baseX,
				18,
				0 + altFrame
			);
		}
		markDirty(false);
	}

	/**
	 * Returns the first rank 1..20 whose stored value is below the summed totals, or -1 when none
	 * is. A return of 1 means first place.
	 */
	public static final int findFirstFreeSlot() {
		int row = 0;
		int total = sumStatTotals();
		for (int i = 1; i <= 20; i++) {
			if (total > readBitTableAux(row)) {
				return i;
			}
			row++;
		}
		return -1;
	}

	public static String getActiveBlockName() {
		return formatBlockName(activeBlock);
	}

	public static String getActiveBlockLabel() {
		return formatBlockName(activeBlock);
	}

	public static final String formatBlockName(int checkIndex) {
		int unlockCount = bitCount(eventBits);
		String prefix = getString(74);
		logBuffer.setLength(0);
		appendTagged(logBuffer, unlockCount, 26, getString(102 + checkIndex));
		logBuffer.append(prefix);
		logBuffer.append(" \"");
		logBuffer.append(getString(76 + checkIndex));
		logBuffer.append("\"");
		return logBuffer.toString();
	}

	/**
	 * costC counts turns in a row with no chain, and costD counts turns in a row with a combo;
	 * each resets on the opposite case. costB is only zeroed here, when no actions were done.
	 */
	public static final void updateStreakCounters() {
		if (actionsDone == 0) costB = 0;
		if (chainCount == 0) {
			costC++;
		} else {
			costC = 0;
		}
		if (comboB > 0) {
			costD++;
		} else {
			costD = 0;
		}
	}

	// Runs the work for one pending request bit.
	public final void handleEvent(int flag) {
		if (flag == 1) {
			saveData("gd");
		} else if (flag == 2) {
			loadSaveData("gd");
		} else if (flag == 4) {
			saveData(new StringBuffer().append("gf").append(currentLevel).toString());
		} else if (flag == 8) {
			loadSaveData(new StringBuffer().append("gf").append(currentLevel).toString());
		} else if (flag == 16) {
			currentLevel = 0;
			pageIndex = 0;
			resetSaveState();
			resetAndRedraw();
			// Writes the freshly reset state over all four gf slots (3 down to 0) and then gd.
			for (int j = 4; --j >= 0;) saveData(new StringBuffer().append("gf").append(j).toString());
			saveData("gd");
		} else if (flag == 32) {
			loadSlotData(screenState);
		} else if (flag == 64) {
			loadThqSplash();
		} else if (flag == 128) {
			loadGmgAd();
		} else if (flag == 256) {
			unloadGmgAd();
		} else if (flag == 512) {
			loadCatalogueImages();
		} else if (flag == 1024) {
			unloadCatalogueImages();
		}
	}

	private void loadSlotData(int value) {
		setLanguageAndReload(value);
		loadDemoConfig();
		loadGetMoreGames();
		loadCatalogue();
		loadFreeContent();
	}

	/**
	 * Clears the bit before its work runs and counts each handled request in levelIds2[1].
	 */
	public static boolean takeEventFlag(int flag) {
		boolean wasSet = (pendingFlags & flag) != 0;
		if (wasSet) {
			pendingFlags &= ~flag;
			levelIds2[1]++;
		}
		return wasSet;
	}

	/**
	 * Handles only the lowest pending bit per call, so a caller keeps calling until this returns
	 * true, meaning no bits are left.
	 */
	public final boolean processPendingEvents() {
		for (int bit = 0; bit < 32; bit++) {
			int flag = 1 << bit;
			if (takeEventFlag(flag)) {
				handleEvent(flag);
				break;
			}
		}
		return pendingFlags == 0;
	}

	public static int pullPendingMask() {
		int total = 0;
		// Only the low 24 bits become work bits; higher bits of pendingMask are dropped here.
		int masked = pendingMask & 0x00FFFFFF;
		if (masked != 0) {
			pendingFlags |= masked;
			total += bitCount(masked);
		}
		return total;
	}

	public static void startSession() {
		canSave = true;
		resetAll();
		finishLoad();
	}
	public static void requestFullSave() {
		requestAction(getLastKey(), 5);
	}

	public static void finishLoad() {
		stopCurrent();
		if (getCurrentIndex() == 98 && !isFlagJ(currentLevel)) {
			resetActiveToken();
		}
	}

	public static boolean requestAction(int stage, int extra) {
		return tryAction(stage, extra, null, false);
	}
	
	/**
	 * Nothing is accepted during the first 800 of elapsed time. The stage passed in is kept, with
	 * 16 added, only when it is 4 or hasPending is set; any other value is replaced by -5.
	 */
	public static boolean tryAction(int stage, int extra, int[] path, boolean hasPending) {
		if (getElapsed2() < 800) {
			return false;
		} else {
			// extra becomes the request bits for handleEvent (1 save gd, 2 load gd, 4 save
			// gf<level>, 8 load it, 16 wipe, and so on); it is cleared only on success.
			pendingMask = extra;
			if (stage == 4 || hasPending) {
				stage |= 16;
			} else {
				stage = -5;
			}
			if (isReadyWith(stage, path)) {
				fadingIn = getCurrentIndex() != 94;
				pendingMask = 0;
				setPendingKey(81);
				return true;
			} else {
				// Past 10000 of elapsed time, a refused request also queues a reset.
				if (getElapsed2() > 10000) {
					queueReset();
				}
				return false;
			}
		}
	}

	public static void requestMenuReturn() {
		int extra = 0;
		int amount;
		if (currentSide == activeSide) {
			amount = 2952;
		} else {
			amount = 0x188 | (currentLevel == 0 ? 0 : 2560);
		}
		requestAction(amount | 0x40, 0);
	}

	public static void requestGlobalSaveFromMenu() {
		requestAction(getLastKey(), 1);
	}

	public static void requestResetAndRestart() {
		if (requestAction(getLastKey(), 16)) {
			goToStart();
		}
	}

	public static void requestGlobalLoad() {
		requestAction(104, 2);
	}

	public static void requestSplashLoad() {
		clearBuffer();
		if (requestAction(4, 64)) {
			System.gc();
		}
	}

	public static void requestTransitionAndCollect() {
		if (requestAction(4, 0)) {
			System.gc();
		}
	}

	public static void requestSlotReload() {
		requestAction(getLastKey(), 32);
	}

	public static void requestTransition() {
		requestAction(getLastKey(), 0);
	}

	public static void requestLevelLoad() {
		requestAction(getLastKey(), 8);
	}

	public static void requestMenuTransition() {
		requestAction(33554536, 0);
	}

	public static void requestGameTransition() {
		requestAction(67108969, 0);
	}

	public static void requestAdLoad() {
		requestAction(6291560, 128);
	}

	public static void requestAdUnload() {
		requestAction(104, 256);
	}

	public static void requestCatalogueLoad() {
		tryAction(10485769, 512, null, true);
	}

	public static void requestCatalogueUnload() {
		tryAction(-5, 1024, null, true);
	}

	public static void finishLevelWithoutFlag() {
		int mapId;
		mapId = currentLevel;
		if (!isFlagI(mapId)) {
			setFlagI(mapId, true);
		}
		if (isFlagJ(mapId)) {
			setFlagJ(mapId, false);
		}
		// Mask 5 queues bits 1 and 4: save gd, then save gf for the current level.
		requestAction(8200, 5);
	}

	public static void finishLevelWithFlag() {
		int mapId;
		mapId = currentLevel;
		if (!isFlagI(mapId)) {
			setFlagI(mapId, true);
		}
		if (!isFlagJ(mapId)) {
			setFlagJ(mapId, true);
		}
		// Sets both per-level flags before the same save of gd and the level slot.
		requestAction(104, 5);
	}

	private static void initSettings() {
		if (labels == null) {
			labels = new String[64][2];
		}
		saveSlotF = 0;
	}
	
	// Reads key=value lines; empty lines and lines starting with '!' are skipped.
	public static boolean loadSettings(String fileName) {
		initSettings();
		InputStream is = null;
		try {
			is = instance.getClass().getResourceAsStream(toAbsolutePath(fileName));
			int readed = is.read(byteBuffer);
			is.close();
			String s = decodeUnicode(new String(byteBuffer, 0, readed));
			final int length = s.length();
			int from = 0;
			int index = 0;
			boolean done = false;
			int n;
			do {
				int to = s.indexOf('\n', from);
				if (to == -1) {
					to = length;
					done = true;
				}
				final String line = s.substring(from, min(to, length));
				n = 0;
				if (line != null) {
					n = line.length();
					int index2;
					if (!line.equals("") && !line.startsWith("!") && (index2 = line.indexOf('=')) != -1) {
						labels[index][0] = line.substring(0, index2).trim();
						// labels holds 64 pairs, so a file with more entries does not fit.
						labels[index++][1] = line.substring(index2 + 1, n).trim();
					}
				} else {
					done = true;
				}
			} while ((from += n + 1) < length && !done);
			saveSlotF = index + 1;
			return true;
		} catch (IOException ex) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex2) {
				}
			}
			return false;
		}
	}
	
	/**
	 * A null key gives null. With duplicate keys, the first one loaded wins.
	 */
	public static final String getSetting(String s) {
		if (s == null) {
			return null;
		}
		for (int i = 0; i < saveSlotF; i++) {
			if (s.equals(labels[i][0])) {
				return labels[i][1];
			}
		}
		return null;
	}
}

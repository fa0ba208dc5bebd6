import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static AppTHQPrison instance;
    public static final Object lock = new Object();
    public static byte[] buffer;
    public static int score;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int level;
    public static String currentText;
    public static int bestTime;
    public static int pressedKeys;
    public static int releasedKeys;
    private static byte[][] spriteData;
    private static byte[][] fontData;
    public static int pageIndex;
    public static int menuCursor;
    public static volatile int frameCounter;
    public static int loadStep;
    public static StringBuffer logBuffer;
    public static StringBuffer debugBuffer;
    public static byte keyCodeByte;
    public static byte labelCount;
    public static int cameraX;
    public static int cameraY;
    public static int hudY;
    public static int menuState;
    public static boolean isTouch;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int[] xList;
    public static int[] yList;
    public static byte[] unitKind;
    public static int[] enemyTimer;
    public static byte[][] cellColors;
    public static byte[] unitLevel;
    public static int[] heroFlags;
    public static byte[] enemyHp;
    public static byte[] attackCooldown;
    public static int actionCount;
    public static byte currentSide;
    public static int actionCost;
    public static int bonusPoints;
    public static int bonusPoints2;
    public static int bonusCount;
    public static int bonusTimer;
    public static byte[][] animCells;
    public static byte[][] drawCodes;
    public static byte fsmState;
    public static byte targetState;
    public static byte energy;
    public static int dayCount;
    public static int rankIndex;
    public static int[] posX;
    public static int[] posY;
    public static int upkeepCost;
    public static int repairCost;
    public static int heroCostA;
    public static int heroCostB;
    public static int heroCostC;
    public static int dailyIncome;
    public static int bonusIncome;
    public static int otherIncome;
    public static int baseValue;
    public static int rollStart;
    public static int baseLimit;
    public static int extraCost;
    public static int tradeIncome;
    public static int rentIncome;
    public static int baseRoll;
    public static int bonusTotal;
    public static int rangeValue;
    public static int percent;
    public static int gradeLevel;
    public static boolean confirmed;
    public static int statusIndex;
    public static String defaultText;
    public static int choiceIndex;
    public static int transitionTimer;
    public static int[] labelIndices;
    public static int pendingItemCount;
    public static int menuScrollOffset;
    public static int lastCursor;
    public static int lastIndex2;
    public static int firstVisible;
    public static int storeIdB;
    public static boolean flashFlag;
    public static boolean flagA;
    public static int autoActionTimer;
    public static final byte[] menuIds;
    public static final int catalogueId;
    public static String[][] menuTexts;

    /**
     * Draws the popup frame, animating it towards rect while the transition time is within
     * duration. A negative startRect means there is no start rectangle, so the frame grows from
     * the centre of rect. Returns true only while the animation is still running.
     */
    public static final boolean runTimedFrame(long rect, int x, int y, boolean animate, boolean solidFill, long startRect) {
        if (animate) {
            final boolean longPopup = getCurrentIndex() == 49;
            // A morph from a start rectangle takes 200, the screen with index 49 takes 700, and
            // the rest take 500, in the units of getTransitionTime.
            final int duration = startRect >= 0L ? 200 : longPopup ? 700 : 500;
            final int elapsed;
            if ((elapsed = getTransitionTime()) <= duration) {
                final int endW = rectWidth(rect);
                final int endH = rectHeight(rect);
                final int endX = rectX(rect);
                final int endY = rectY(rect);
                int curX;
                int curY;
                int curW;
                int curH;
                if (startRect >= 0L) {
                    final int startX = rectX(startRect);
                    final int startY = rectY(startRect);
                    final int startW = rectWidth(startRect);
                    final int startH = rectHeight(startRect);
                    curX = lerp(startX, endX, elapsed, duration);
                    curY = lerp(startY, endY, elapsed, duration);
                    curW = lerp(startW, endW, elapsed, duration);
                    curH = lerp(startH, endH, elapsed, duration);
                } else {
                    // Grow from the centre of the target rectangle
                    curW = lerp(0, endW, elapsed, duration);
                    curH = lerp(0, endH, elapsed, duration);
                    // Keeps the growing box centred. For example, endW 100 and curW 40 give curX =
                    // endX + 30.
                    curX = endX + (endW - curW >> 1);
                    curY = endY + (endH - curH >> 1);
                }
                rect = packRect(curX, curY, curW, curH);
                // Asks for another repaint so the next frame continues the animation. Once elapsed
                // passes duration, rect is drawn unchanged and no more repaints are asked for
                // here.
                markDirty(true);
            }
            drawPackedAt(rect, x, y);
            drawFrame(true, solidFill);
            popClip();
            return elapsed <= duration;
        }
        drawPackedAt(rect, x, y);
        drawFrame(true, solidFill);
        popClip();
        return false;
    }

    public static final void showMenuScreen(boolean animate, boolean solidFill, long rect, boolean modal) {
        drawMenuScreen(4503771435499674L, rect, 23363213341818888L, animate, solidFill, 0, 0, modal);
    }

    public static final void showInGameMenu(int x) {
        drawMenuScreen(4503771435499674L, isInGame() ? 23362603456462857L : 23362801024958473L, 23363213341818888L, false,
                false, x, 0, false);
    }

    public static String getHelpText3() {
        return getString(259);
    }

    public static String getDefaultText() {
        return defaultText;
    }

    public static String getTitleText2() {
        // Calling this sets flag 349 as a side effect, not only reading the string.
        setFlag2(349, true);
        return getString(349);
    }

    /**
     * energy selects the summary page from 0 to 4, and message 409 + energy formats it.
     * debugBuffer is shared, so only the returned string survives the next call.
     */
    public static String buildSummary() {
        String a = null, b = null, c = null, d = null, e = null, f = null;
        // Page 0 adds a hint line only when there are more than four pages to scroll through.
        if (energy == 0) {
            final String aa = buildMessage(409, signedToString(rangeValue), intToString(dayCount), null, null, null, null, null, null);
            debugBuffer.setLength(0);
            appendTagged(debugBuffer, energy + 1, menuCount(), getString(414 + rankIndex));
            if (menuCount() > 4) {
                debugBuffer.append(buildMessage(408, getString(isTouch ? 233 : 234), null, null, null, null, null, null, null));
                debugBuffer.append('|');
            }
            debugBuffer.append(aa);
            return debugBuffer.toString();
        }
        if (energy == 1) {
            // Page 1 shows signed differences, so a drop prints with a sign.
            a = signedToString(baseLimit - baseValue);
            b = signedToString(baseRoll - rollStart);
            c = signedToString(rangeValue);
            d = intToString(bonusTotal);
            e = signedToString(percent);
            f = intToString(sumStatTotals());
        } else if (energy == 2) {
            a = intToString(heroCostA);
            b = intToString(heroCostB + heroCostC);
            c = intToString(upkeepCost);
            d = intToString(repairCost);
            e = intToString(extraCost);
            f = intToString(heroCostA + heroCostB + heroCostC + upkeepCost + repairCost + extraCost);
        } else if (energy == 3) {
            a = intToString(dailyIncome);
            b = intToString(bonusIncome);
            c = intToString(tradeIncome);
            d = intToString(rentIncome);
            e = intToString(otherIncome);
            f = intToString(dailyIncome + bonusIncome + tradeIncome + rentIncome + otherIncome);
        } else if (energy == 4) {
            a = getString(isTouch ? 233 : 234);
            b = intToString(extraCost);
        }
        debugBuffer.setLength(0);
        appendTagged(debugBuffer, energy + 1, menuCount(), null);
        debugBuffer.append(buildMessage(409 + energy, a, b, c, d, e, f, null, null));
        if (energy == 4) {
            debugBuffer.append('|');
            debugBuffer.append('|');
            // The grade text here is offset by gradeLevel - 1. getStatusText uses gradeLevel
            // itself.
            debugBuffer.append(getString(276 + wrapIndex(gradeLevel - 1)));
        }
        return debugBuffer.toString();
    }

    public static String getLabelOne() {
        return getString(273);
    }

    public static String getLabelTwo() {
        return getString(270);
    }

    public static String getLabelThree() {
        return getString(271);
    }

    public static String getLabelFour() {
        return getString(272);
    }

    public static String getStatusText() {
        if (canProceed()) {
            return getString(315);
        }
        return getString(gradeLevel >= 1 ? 276 + wrapIndex(gradeLevel) : 317 + statusIndex);
    }

    public static String getLevelText() {
        return getString(187 + menuCursor);
    }

    public static String getPageText() {
        return getPageLabel(pageIndex);
    }

    /**
     * This method is not static because getProperty reads the MIDlet's own attributes.
     */
    public final String buildPageInfo() {
        String bonusInfo = null;
        if (pageIndex == 0) {
            // The first page shows the application version and name
            String pVersion = getProperty("MIDlet-Version");
            // A missing attribute is shown as "N/A" instead of passing null into the message.
            if (pVersion == null) pVersion = "N/A";
            String pName = getProperty("MIDlet-Name");
            if (pName == null) pName = "N/A";
            bonusInfo = buildMessage(3, pVersion, pName, null, null, null, null, null, null);
        }
        logBuffer.setLength(0);
        appendTagged(logBuffer, pageIndex + 1, getPageCount(), getPageText());
        if (pageIndex == 0) {
            logBuffer.append(bonusInfo);
        } else {
            // Pages after the first take their body from string 3 + pageIndex. String 3 itself is
            // the version template of page 0.
            logBuffer.append(getString(3 + pageIndex));
        }
        return logBuffer.toString();
    }

    public static String getBackText() {
        return getString(260);
    }

    public static String getNextText() {
        return getString(274);
    }

    public static String getExitText() {
        return getString(275);
    }

    /**
     * Slots 41, 40, 39 and 33 have dynamic names. All other slots use their stored setting text.
     */
    public static final String getKeyName(int i) {
        if (getSlot(i) == 41) return getFreeContentName();
        if (getSlot(i) == 40) return getGmgItemName();
        if (getSlot(i) == 39) return getCatalogueName();
        if (getSlot(i) == 33) return getDemoMenuItem();
        return getStringSetting(i);
    }

    /**
     * The current screen decides what delta moves. choiceIndex keeps the direction so
     * runSelectFrame can highlight the matching arrow, and startTransition restarts the animation
     * timer.
     */
    public static void moveCursor2(int delta) {
        final int cur = getCurrentIndex();
        if (cur == 74 || isStateFourteen(cur) || isKeyRight(cur)) {
            pageIndex += delta;
        } else if (isMenuKey(cur)) {
            shiftBy(delta);
        } else if (isKeyCode91(cur)) {
            shiftAndRefresh(delta);
        } else if (cur == 53) {
            addEnergy(delta);
        } else if (isKeyLeft(cur)) {
            moveCursor(delta);
        } else {
            applyBonus(cur, delta);
        }
        choiceIndex = delta;
        startTransition();
    }

    // Picks the visible window of entries that fits the list area; returns the unused height
    public static int layoutLines(int word, int height) {
        // The low 16 bits of the layout word are the space the lines are summed against.
        // measureText must measure in the same unit, because drawItems advances drawY by the same
        // values.
        final int areaW = (int) getLayoutC(word) & 0xFFFF;
        final int sel = getSetting();
        final int total = getValue();
        if (flashFlag && firstVisible > sel) firstVisible = sel;
        int consumed = 0;
        storeIdB = 0;
        // storeIdB counts the entries in the visible window, starting at firstVisible. With no
        // entries it stays 0 and the whole extent is returned.
        for (int idx = firstVisible; idx < total; idx++) {
            final int lineW = measureText(word, getKeyName(idx), height);
            if (consumed + lineW > areaW && (!flashFlag || idx > sel)) break;
            // Without a selection change the window only has to fit. With flashFlag set, a
            // selection above the window scrolls the window up to it, and the fill loop below
            // keeps adding lines past the limit until it reaches the selection. The trim loop then
            // drops lines from the top until the total fits again.
            consumed += lineW;
            storeIdB++;
        }
        // Drops lines from the top only, so a selection that forced an overflow stays near the
        // bottom of the window.
        while (consumed > areaW) {
            consumed -= measureText(word, getKeyName(firstVisible), height);
            firstVisible++;
            storeIdB--;
        }
        // Grows the window upward first, then downward, until neither neighbour fits. A short list
        // therefore uses every free slot, even after scrolling down.
        boolean canExpand = true;
        while (consumed < areaW && canExpand) {
            canExpand = false;
            if (firstVisible > 0) {
                final int lineW = measureText(word, getKeyName(firstVisible - 1), height);
                if (consumed + lineW <= areaW) {
                    consumed += lineW;
                    firstVisible--;
                    storeIdB++;
                    canExpand = true;
                }
            }
            if (firstVisible + storeIdB < total) {
                final int lineW = measureText(word, getKeyName(firstVisible + storeIdB), height);
                if (consumed + lineW <= areaW) {
                    consumed += lineW;
                    storeIdB++;
                    canExpand = true;
                }
            }
        }
        return areaW - consumed;
    }

    // Packed screen rectangles for each list layout
    public static long getLayoutA(int word) {
        switch (word) {
            case 0:
                return 7318431006982326L;
            case 1:
                return 7318491136524456L;
            case 2:
                return 1407516628353192L;
            case 3:
                return 1407705606914172L;
            default:
                return 0L;
        }
    }

    public static long getLayoutB(int word) {
        switch (word) {
            case 2:
                return 4503771435499674L;
            case 3:
                return 4503960414060654L;
            default:
                return 0L;
        }
    }

    public static long getLayoutC(int word) {
        switch (word) {
            case 0:
                return 7318512611360912L;
            case 1:
                return 7318572740903042L;
            case 2:
                return 4503822975107202L;
            case 3:
                return 4504011953668182L;
            default:
                return 0L;
        }
    }

    public static long getWidthData(int word, boolean longFlag) {
        if (longFlag) {
            switch (word) {
                case 0:
                    return 7318512611360804L;
                case 1:
                    return 7318572740902948L;
                case 2:
                    return 4503822975107104L;
                case 3:
                    return 4504011953668128L;
                default:
                    return 0L;
            }
        }
        switch (word) {
            case 0:
                return 7318512611360790L;
            case 1:
                return 7318572740902934L;
            case 2:
                return 4503822975107089L;
            case 3:
                return 4504011953668113L;
            default:
                return 0L;
        }
    }

    public static long getColorData(int word, boolean longFlag) {
        if (longFlag) {
            switch (word) {
                case 0:
                    return 8162950426001438L;
                case 1:
                    return 13229560133976094L;
                case 2:
                    return 9288901871927326L;
                case 3:
                    return 9289090850488350L;
                default:
                    return 0L;
            }
        }
        switch (word) {
            case 0:
                return 8162950426001423L;
            case 1:
                return 13229560133976079L;
            case 2:
                return 9288901871927311L;
            case 3:
                return 9289090850488335L;
            default:
                return 0L;
        }
    }

    public static long getCursorSprite(int word) {
        switch (word) {
            case 2:
                return 1407598222573585L;
            case 3:
                return 1407598222573585L;
            default:
                return 0L;
        }
    }

    public static long getSelectSprite(int word) {
        switch (word) {
            case 2:
                return 45036219612725265L;
            case 3:
                return 45036219612725265L;
            default:
                return 0L;
        }
    }

    public static long getHighlightSprite(int word) {
        switch (word) {
            case 0:
                return 22799554719121426L;
            case 1:
                return 22799614848663570L;
            case 2:
                return 22236664895242258L;
            case 3:
                return 22236853873803282L;
            default:
                return 0L;
        }
    }

    public static long getMarkerSprite(int word) {
        switch (word) {
            case 0:
                return 22800259093757970L;
            case 1:
                return 22800259093757970L;
            case 2:
                return 22237309140336658L;
            case 3:
                return 22237309140336658L;
            default:
                return 0L;
        }
    }

    public static long getIconData(int word, boolean longFlag) {
        if (longFlag) {
            switch (word) {
                case 1:
                    return 7318607093825556L;
                case 2:
                    return 4503857326522385L;
                case 3:
                    return 4504046305083409L;
                default:
                    return 0L;
            }
        }
        switch (word) {
            case 1:
                return 7318577029054484L;
            case 2:
                return 4503822966784017L;
            case 3:
                return 4504011945345041L;
            default:
                return 0L;
        }
    }

    public static void advancePage() {
        pageIndex += tryShiftAndReset(getPageCount(), pageIndex);
    }

    public static String getPageLabel(int value) {
        return getString(0 + value);
    }

    public static int getPageCount() {
        return 3;
    }

    public static int getMaxPages() {
        return 6;
    }

    public static String getOptionText(int value) {
        return getString(181 + value);
    }

    /**
     * Wraps the text to the width kept in bits 16 to 31 of the colour word. Returns true when the
     * result is taller than getTextHeight(height), so the row needs the tall layout.
     */
    public static final boolean fitsWidth(int word, String text, int height) {
        final long keyW = getColorData(word, false);
        final int maxH = getTextHeight(height);
        final int neededW = wrapText((int) (keyW >> 16) & 0xFFFF, 220, text, height, height);
        return neededW > maxH;
    }

    public static final int measureText(int word, String text, int height) {
        return fitsWidth(word, text, height) ? getWidth2(word, true) : getWidth2(word, false);
    }

    public static final int getWidth2(int word, boolean narrow) {
        return (int) getWidthData(word, narrow) & 0xFFFF;
    }

    public static int getFlagValue(int number) {
        int flags = 0;
        if (getSlot(number) == 30) flags |= getStatusByte() | 0x10000000;
        return flags;
    }

    public static final void drawLine(int word, int x) {
        drawItems(word, x, 0);
    }

    public static final void drawItems(int word, int x, int y) {
        final int txtH = word == 0 ? 2 : 1;
        // Starts the window from the top whenever a different screen is shown, so a scroll
        // position is not carried across menus.
        if (lastIndex2 != getCurrentIndex()) {
            firstVisible = 0;
            lastIndex2 = getCurrentIndex();
        }
        final int sel;
        // A changed selection sets flashFlag, which lets layoutLines scroll the window so the
        // selection is visible.
        if ((sel = getSetting()) != lastCursor) flashFlag = true;
        lastCursor = sel;
        int thumbSpace = layoutLines(word, txtH);
        final int startY;
        if (word <= 1) {
            // Smaller lists are centred by moving the whole block down by half the unused space
            // returned from layoutLines.
            y += thumbSpace / 2;
            startY = 0;
        } else {
            final long area = getLayoutC(word);
            // A list with a frame does not centre by leftover space. It offsets by half of its
            // extent modulo 17. For example, an extent of 100 gives 100 % 17 = 15, so startY is 7.
            startY = (thumbSpace = ((int) area & 0xFFFF) % 17) / 2;
        }
        drawPackedAt(getLayoutA(word), x, y);
        if (word > 1) {
            drawPacked(getLayoutB(word));
            drawFrame(true, false);
            popClip();
        }
        if (firstVisible > 0) {
            drawPacked(getHighlightSprite(word));
            showMenu(false, 1);
            popClip();
        }
        if (firstVisible + storeIdB < getValue()) {
            long markerPacked = getMarkerSprite(word);
            // Lifts the lower marker by the full unused space, because the block was moved down by
            // only half of it.
            if (word <= 1) markerPacked = offsetPacked(markerPacked, 0, -thumbSpace);
            drawPacked(markerPacked);
            showMenu(false, 4);
            popClip();
        }
        final int lastVisibleIdx = firstVisible + storeIdB - 1;
        int drawY = startY;
        for (int jdx = firstVisible; jdx <= lastVisibleIdx; jdx++) {
            drawItem(word, jdx, drawY, txtH);
            if (jdx == lastCursor) {
                if (isLegacyDevice()) {
                    drawPackedAt(getCursorSprite(word), 0, drawY);
                    drawCorner(8, false, false);
                    popClip();
                }
                if (isTrialOnly()) {
                    drawPackedAt(getSelectSprite(word), 0, drawY);
                    drawCorner(2, false, false);
                    popClip();
                }
            }
            // Must use the same measure and text height as layoutLines, or the drawn rows drift
            // from the computed window.
            drawY += measureText(word, getKeyName(jdx), txtH);
        }
        // Matches the drawPackedAt of getLayoutA above. Every drawPacked and drawPackedAt in this
        // method is paired with a popClip.
        popClip();
    }

    public static final void drawFrame(boolean slow, boolean targetEnd) {
        final Graphics g = AppTHQPrison.graphics;

        if (slow) {
            if (targetEnd) {
                paintFrame(2173992);
            } else {
                saveClip(g);
                setClipRect(g, 5, 5, screenWidth - 10, screenHeight - 10);

                final int tileW = 19;
                final int tileH = 34;
                // The extra column and row cover the partial tile at the far edge. The clip set
                // above trims the overhang to the 5 px inset.
                final int cols = 1 + (screenWidth - 10) / tileW;
                final int rows = 1 + (screenHeight - 10) / tileH;

                for (int c = cols; --c >= 0; ) {
                    for (int r = rows; --r >= 0; ) {
                        drawSprite(g, 64, 5 + c * tileW, 5 + r * tileH);
                    }
                }

                restoreClip(g);
            }
        }

        // Smaller screens would give negative lengths to the border lines and rectangles, so the
        // frame is skipped.
        if (screenWidth > 10 && screenHeight > 7) {
            // Outer border
            setColor(g, 5068115);
            drawHorizontalLine(g, 2, 0, screenWidth - 4);
            drawHorizontalLine(g, 2, screenHeight - 1, screenWidth - 4);
            drawVerticalLine(g, 0, 2, screenHeight - 4);
            drawVerticalLine(g, screenWidth - 1, 2, screenHeight - 4);

            // Inner layers
            setColor(g, 1448733);
            // Each rectangle is inset one more pixel, making four nested outlines inside the outer
            // edge, with 5 px corner sprites on top.
            drawRectangle(g, 1, 1, screenWidth - 3, screenHeight - 3);

            setColor(g, 12310496);
            drawRectangle(g, 2, 2, screenWidth - 5, screenHeight - 5);

            setColor(g, 6718863);
            drawRectangle(g, 3, 3, screenWidth - 7, screenHeight - 7);

            setColor(g, 1052688);
            drawRectangle(g, 4, 4, screenWidth - 9, screenHeight - 9);

            // Corners
            drawSpriteTransformed(g, 68, 0, 0, 0);
            drawSpriteTransformed(g, 68, screenWidth - 5, 0, 1);
            drawSpriteTransformed(g, 68, screenWidth - 5, screenHeight - 5, 2);
            drawSpriteTransformed(g, 68, 0, screenHeight - 5, 3);
        }
    }

    public static final void drawItem(int word, int number, int y, int height) {
        final int sel = number == getSetting() ? 1 : 0;
        final boolean s2 = getSlot(number) == 39;
        final String str = getKeyName(number);
        final int i = getIndexedValue(number);
        final boolean flag = fitsWidth(word, str, height);
        drawPackedAt(getWidthData(word, flag), 0, y);
        drawBackground(word, s2);
        if (sel != 0) resetClip();
        drawPacked(getColorData(word, flag));
        final int w = getStringWidth(height, str);
        final int cx = screenWidth / 2 - w / 2;
        final int cy = screenHeight / 2;
        // The top four bits tag the value. 0x20000000 marks a numbered choice in the low 12 bits.
        // Zero uses string 310, and j picks string 311 + 2j, so j = 3 gives 317.
        if ((i & 0xf0000000) == 536870912) {
            final int j = i & 0xfff;
            final String s = (j == 0) ? getString(310) : getString(311 + j * 4 / 2);
            logBuffer.setLength(0);
            logBuffer.append(getString(308));
            replaceMarkers(logBuffer, 0, str);
            replaceMarkers(logBuffer, 1, s);
            if (flag) {
                drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, logBuffer.toString(), height, height, 1 | 2, true);
            } else {
                drawStringAt(height, logBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if ((i & 0xf0000000) == 268435456) {
            final int j = i & 0x1;
            logBuffer.setLength(0);
            logBuffer.append(getString(308));
            final String s = j == 0 ? getString(310) : getString(309);
            replaceMarkers(logBuffer, 0, str);
            replaceMarkers(logBuffer, 1, s);
            if (flag) {
                drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, logBuffer.toString(), height, height, 1 | 2, true);
            } else {
                drawStringAt(height, logBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else {
            if (flag) {
                drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, str, height, height, 1 | 2, true);
            } else {
                drawStringAt(height, str, cx, cy, 6);
            }
        }
        // The two pops match the drawPackedAt of the row and the drawPacked of its colour area.
        popClip();
        if (i == 2) drawEntry(word, number, flag);
        popClip();
    }

    public static final void drawBackground(int word, boolean s2) {
        if (word == 0) drawPanel(graphics, s2);
    }

    private static void resetClip() {
        drawHighlight(0, 0);
    }

    /**
     * The earlier arrow appears only after the first entry, and the later arrow only before the
     * last. Direction codes 8 and 2 are compared with directionFlags of choiceIndex.
     */
    public static final void drawArrows(int current, int count, boolean flag, int x) {
        if (current > 0) runSelectFrame(1970591126126610L, 8, flag, x, false);
        if (current < count - 1) runSelectFrame(42502987772461074L, 2, flag, x, false);
    }

    public static final boolean runSelectFrame(long code, int number, boolean canActivate, int x, boolean animDone) {
        drawPackedAt(code, x, 0);
        final int i = canActivate && number == directionFlags(choiceIndex, 0) ? 1 : 0;
        showMenu((i != 0 && !animDone), number);
        popClip();
        // This method always returns false, whatever is drawn.
        return false;
    }

    public static final void handleKey(int key) {
        if (key == 4) {
            paintFrame(21);
        } else if (key == 5) {
            drawCataloguePanel();
        } else if (key == 1 || key == 2) {
            refreshScreen2();
        } else if (key == 3) {
            drawConfirmBox(targetState == fsmState);
        }
    }

    public static final void refreshScreen2() {
        drawBackdrop(true);
    }

    public static final void drawSelection(int set) {
        drawItems(2, set, 0);
    }

    public static final void showText(String text, int x, boolean active) {
        drawText(text, x, active);
    }

    public static final void drawText(String text, int x, boolean active) {
        // Null text draws nothing, not even the bar.
        if (text == null) return;

        final Graphics g = AppTHQPrison.graphics;

        drawPackedAt(11534368L, x, 0);

        if (active) {
            // The extra tile covers the partial width left at the right edge.
            for (int i = 1 + screenWidth / 23; --i >= 0; ) {
                drawSprite(g, 63, i * 23, (screenHeight - 35) >> 1);
            }

            if (screenHeight < 31) {
                setColor(g, 8294807);
                drawHorizontalLine(g, 0, screenHeight - 1, screenWidth - 1);
            }
        }
        popClip();
        drawPackedAt(281479283081246L, x, 0);
        drawLabel(text);
        popClip();
    }

    public static final void showMessage(String message, boolean active, long code) {
        if (flagA && isGmgAdLoaded()) {
            paintFrame(0);
            drawGmgAd();
            return;
        }
        // The wrap height is capped at 64. Reaching the cap, or the confirmed state, means the
        // text cannot fit this popup, so the menu screen is shown instead.
        final int sw = wrapText(124, 64, message, 1, 1);
        if (confirmed || sw >= 64) {
            // Text too tall for the popup: fall back to the menu screen
            if (findActiveScreen() != null) showMenuScreen(true, active, 23362603456462857L, true);
            return;
        }
        final int w = 124;
        final int h = sw;
        // Puts the box 40% of the way down the free height. For example, h 40 gives (220 - 40) *
        // 40 / 100 = 72.
        final int y = (220 - h) * 40 / 100;
        final long pi = packRect(26, y, w, h);
        // The outer frame is 16 px above the text and 32 px taller than it, so text sits 16 px
        // inside at the top and bottom.
        final long packed = packRect(10, y - 16, 156, sw + 32);
        final Graphics g = AppTHQPrison.graphics;
        // Text is drawn only after the frame has finished growing. While it grows, only the frame
        // is painted.
        if (runTimedFrame(packed, 0, 0, true, false, code)) {
            markDirty(false);
        } else {
            drawPacked(pi);
            int lines = 1;
            // Text taller than three lines is drawn with 4 in place of 1 in the alignment flags.
            if (sw > getTextHeight(1) * 3) lines = 4;
            drawWrappedTextWithSoftHyphens(g, 0, 0, screenWidth, screenHeight, message, 1, 1, 2 | lines, true);
            popClip();
        }
    }

    public static final void drawPanel(Graphics g, boolean t) {
        // Only whole 46 px tiles fit between the two 8 px end caps. The extra tile is
        // right-aligned to fill the remainder, and the clip stops it from overlapping the left
        // cap.
        final int i = (screenWidth - 16) / 46;
        final int y = (screenHeight - 21) >> 1;
        saveClip(g);
        setClipRect(g, 8, 0, screenWidth - 8 - 8, screenHeight);
        for (int u = i; --u >= 0; ) {
            drawSpriteTransformed(g, t ? 42 : 65, 8 + u * 46, y, 1 + (u & 1));
        }
        drawSpriteTransformed(g, t ? 42 : 65, screenWidth - 8 - 46, y, 1);
        restoreClip(g);
        // The caps are drawn after the clip is restored, because they sit outside the clipped
        // middle.
        drawSpriteTransformed(g, t ? 43 : 66, 0, y, 0);
        drawSpriteTransformed(g, t ? 43 : 66, screenWidth - 8, y, 1);
    }

    public static final void handleAction(int key, int set) {
        // Nothing is drawn unless isSupported() or hasChanged() is true.
        if (isSupported() || hasChanged()) {
            handleKey(key);
            drawItems(0, set, 0);
            drawDialog(graphics);
        }
    }

    public static final void showDialog(String text, int key, int set) {

        if (isSupported() || hasChanged()) {
            handleKey(key);
            showText(text, set, true);
            drawLine(2, set);
            drawDialog(graphics);
        }
    }
}

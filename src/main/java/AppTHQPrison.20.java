import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static final Object lock = new Object();
    public static int gameState;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    public static String currentText;
    public static int gameMode;
    public static int elapsedTime;
    private static byte[][] tileData;
    private static byte[][] fontTable;
    private static String keyName;
    private static char separator;
    public static int selectionIndex;
    public static int lastTime;
    public static int animFrame;
    public static StringBuffer textBuffer;
    public static byte backgroundIndex;
    public static byte panelIndex;
    public static int pressedKey;
    public static int activeIndex;
    public static int selectedSlot;
    public static byte busyFlag;
    public static byte cursorCol;
    public static byte cursorRow;
    public static int actionCount;
    public static byte pendingAction;
    public static int slotCount;
    public static int pieceStart;
    public static int unitStart;
    public static int objectStart;
    public static int pieceEnd;
    public static int unitEnd;
    public static byte firstStat;
    public static byte secondStat;
    public static byte thirdStat;
    public static byte fourthStat;
    public static byte fifthStat;
    public static byte statCount;
    public static int[] slotObjects;
    public static byte[] slotKinds;
    public static int[] slotValues;
    public static byte[] slotCols;
    public static byte[] slotRows;
    public static byte[] slotOwners;
    public static int[] slotFlags;
    public static byte[] slotStates;
    public static byte[] slotTypes;
    public static byte[] slotLevels;
    public static byte[] slotTimers;
    public static byte[] slotDirections;
    public static byte[] slotAssignments;
    public static boolean hasPending;
    public static int menuSelection;
    public static int menuScroll;
    public static int cashDisplay;
    public static int turnCounter;
    public static int clearedCount;
    public static byte[][] levelData;
    public static final int[] statColors;
    public static final int[] backgroundBounds;
    public static int memberCount;
    public static byte activeUnit;
    public static byte playerSide;
    public static byte[] memberKinds;
    public static byte[] memberStatus;
    public static String[] memberLabels;
    public static byte[] memberData;
    public static int rosterSize;
    public static byte previousSide;
    public static byte currentSide;
    public static int blockFlags;
    public static byte[] memberLevels;
    public static int markBits;
    public static int checkBits;
    public static byte[] statTable;
    public static int bonusCount;
    public static byte displayMode;
    public static int totalSpent;
    public static int funds;
    public static byte[] digitValues;
    public static byte[] digitTargets;
    public static int[] digitOffsets;
    public static byte filterType;
    public static int[] filterList;
    public static int spawnX;
    public static int spawnY;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int spawnCount;
    public static boolean menuOpen;
    public static int floorCount;
    public static int currentLevel;
    public static int floorTarget;
    public static int statusCode;
    public static String statusText;
    public static int secondStatLeft;
    public static int thirdStatLeft;
    public static int firstStatLeft;
    public static boolean soundOn;
    public static int[] barValues;
    public static int[] barTargets;
    public static int[] barLimits;
    public static int[] barColors;
    public static int[] barShadeColors;
    public static int isoColX;
    public static int isoColY;
    public static int isoRowX;
    public static int isoRowY;
    public static int wallColX;
    public static int wallColY;
    public static int wallRowX;
    public static int wallRowY;
    public static int highlightSize;
    public static int effectCount;
    public static int[] effectList;
    public static int wallHalfHeight;
    public static int fourthStatLeft;
    public static int fifthStatLeft;
    public static int lastDelta;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static boolean needsRefresh;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static boolean hintsEnabled;
    public static boolean tutorialEnabled;
    public static boolean autoSave;
    public static final int[] wallPalette;
    public static final int[] floorPalette;
    public static final int[] panelPalette;
    public static final int[] textPalette;
    public static final int[] iconPalette;
    public static final int[] shadowPalette;
    public static final int tileSize;
    public static int upgradeLevel;
    public static boolean showLeftArrow;
    public static boolean showRightArrow;
    public static boolean arrowsBlocked;
    public static boolean keepScroll;
    public static final byte[] bonusTable;
    public static byte bonusIndex;

    public static final boolean isOtherSelectionAvailable() {
        int index = findNthAvailable(selectionIndex);
        // Outside versus mode any selection counts. In versus mode the chosen member must differ
        // from the current side.
        return (!isVersusMode() || index != currentSide) ? true : false;
    }

    public static final boolean isNotSelected() {
        return ((byte) findNthAvailable(selectionIndex) != currentSide) ? true : false;
    }

    public static final void selectCurrent() {
        setState((byte) findNthAvailable(selectionIndex));
    }

    public static final void resetSelection2() {
        // Falls back to the first entry when the current side is not among the available members.
        selectionIndex = 0;

        for (int i = getAvailableCount(); --i >= 0;) {
            if (findNthAvailable(i) == currentSide) {
                selectionIndex = i;
                break;
            }
        }
    }

    public static final boolean canUndo() {
        // Undo needs a level past 0, no active index, a side other than the player's, no busy flag
        // and at least two available members.
        if (currentLevel > 0
                && activeIndex < 0
                && currentSide != playerSide
                && busyFlag == 0
                && getAvailableCount() > 1) {
            return true;
        }
        return false;
    }

    public static final void placeItem() {
        final byte member = (byte) findNthAvailable(selectionIndex);
        int unit = activeIndex;
        // Only unlocked slots from pieceStart to pieceEnd inclusive take an item. When
        // holdPosition returns false the member is assigned and the kind set to 26. chooseAction
        // runs either way.
        if (unit >= pieceStart && unit <= pieceEnd && !itemLocked(unit)) {
            if (!holdPosition(unit, false, member)) {
                slotAssignments[unit] = member;
                setUnitKind(unit, (byte) 26, true);
            }
            chooseAction();
        }
    }

    public static final void drawBoard() {
        final Graphics gfx = graphics;

        setDrawOffset(currentSide == playerSide);

        drawPackedAt(4503771435499674L, 0, 0);
        drawFrame(true, false);

        popClip();

        drawPackedAt(7600052012449921L, 0, 0);
        final byte member = (byte) findEntry(cursorCol, cursorRow, -1);
        final int columnWidth = screenWidth / 5;
        final int labelY = screenHeight - 16;

        // Shift binds after the subtraction, so this centres a 15-pixel bar in the first of five
        // columns. A 240-pixel screen gives columns of 48 and a start of 16.
        int x = columnWidth - 15 >> 1;
        final int barBottom = labelY - 9 - 4;
        final int barMax = barBottom;
        final int inset = max(0, 1);
        for (int column = 0; column < 5; column++) {
            // Middle pieces are stacked every 9 pixels between the top cap at 0 and the bottom cap
            // at barBottom.
            for (int y = 9; y < barBottom; y += 9) {
                drawSprite(gfx, 87, x + 7, y, 1);
            }

            drawSprite(gfx, 87, x + 7, 0, 0);
            drawSprite(gfx, 87, x + 7, barBottom, 2);

            // A score of 12 fills the bar to barMax, and a score of 6 fills half of it.
            final int fill = barMax * countScore(member, column) / 12;
            final int barX = x + 7 - 3;

            if (fill > 0) {
                setColor(gfx, barColors[column]);
                fillRectangle(gfx, barX, barBottom + 4 - fill, 5, fill);
                // A full bar gets a one-pixel cap, narrowed by inset on each side.
                if (fill == barMax) {
                    fillRectangle(gfx, barX + inset, barBottom + 4 - fill - inset,
                            6 - (inset << 1), 1);
                }

                setColor(gfx, barShadeColors[column]);
                fillRectangle(gfx, barX + 3 + 1, barBottom + 4 - fill, 1, fill);
                fillRectangle(gfx, barX + inset, barBottom + 4, 6 - (inset << 1), 1);
            }

            drawSprite(gfx, 129, x, labelY, column);

            x += columnWidth;
        }
        popClip();

        showText(getCurrentName(), 0, true);
        drawDialog(graphics);
        markDirty(true);
    }

    public static final int getScore(final int level) {
        return tableValue(10, 0 + level, 0);
    }

    public static final int getCount() {
        int floor = currentLevel;
        // On floor 0 the count is always 0. Otherwise it is rosterSize - 2 in versus mode and
        // rosterSize - 1 outside it, for example 3 and 4 for a roster of 5.
        int last = isVersusMode() ? ((floor == 0) ? 0 : rosterSize - 1)
                : ((floor == 0) ? 0 : rosterSize);
        if (floor > 0) {
            --last;
        }
        return last;
    }

    /**
     * Counts from the highest member index down. It skips members with negative status, the active
     * unit and, in versus mode, the player side, and returns -1 when fewer than n + 1 qualify.
     */
    public static final int findNthAvailable(int n) {
        boolean includePlayer = !isVersusMode();
        for (int i = memberCount; --i >= 0;) {
            if (memberStatus[i] >= 0 && i != activeUnit
                    && (includePlayer || i != playerSide)) {
                if (n == 0) {
                    return i;
                }
                --n;
            }
        }
        return -1;
    }

    public static final void refreshLabels() {
        // Members with a negative kind keep their old label.
        for (int i = memberCount; --i >= 0;) {
            if (memberKinds[i] >= 0) {
                memberLabels[i] = buildLabel(i);
            }
        }
    }

    public static final String buildLabel(final int index) {
        final byte kind = memberKinds[index];

        // The shared buffer is cleared first. toString copies the label out, so later calls leave
        // it unchanged.
        textBuffer.setLength(0);

        switch (kind) {
            case 7:
            case 8:
            case 9:
            case 10:
                textBuffer.append(getString(-1));
                break;
            case 11:
            case 12:
            case 13:
                textBuffer.append(getString(228));
                break;
            case 14:
                textBuffer.append(getString(229));
                break;
            case 15:
                textBuffer.append(getString(230));
                break;
            case 16:
                textBuffer.append(getString(231));
                break;
            case 18:
                textBuffer.append(getString(232));
                break;
            // Other kinds get no name, only the number suffix if there is one.
            default:
                break;
        }

        // number the member when more than one shares its kind
        final byte count = countSameKind(index);
        // countSameKind counts from the end, so the member with the highest index of its kind gets
        // 1 and no number. The next one down gets 2.
        if (count > 1) {
            textBuffer.append(" ");
            textBuffer.append(intToString(count));
        }

        return textBuffer.toString();
    }

    public static final void drawEntry(final int index, final int member,
            final boolean refresh) {
        drawText(describeEntry(index, refresh));
        selectAt(member);
        popClip();
    }

    public static final void drawPiece(Graphics graphics, int slot, int x, int y, byte kind) {
        if (selectedSlot == slot) {
            int offset = 0;
            // The highlight is 120% of highlightSize, so 20 becomes 24.
            drawHighlight(x, y + 8, highlightSize * 120 / 100, 1, getHighlightColor(), -1, 12);
        }
        // Kinds start at 7, so kind 7 uses sprite 88 and each later kind uses the next sprite.
        drawSprite(graphics, 88 + kind - 7, x, y + 0, 0);
        if (kind >= 11 && kind <= 13 && slotCols[slot] == getFocusCol() && slotRows[slot] == getFocusRow()) {
            // animFrame >> 1 advances this marker every second frame.
            drawSprite(graphics, 99, x - 21, y - 5, animFrame >> 1);
        }
        if (kind >= 11 && kind <= 16) {
            int member = findEntry(Integer.MIN_VALUE, Integer.MIN_VALUE, slot);
            drawMemberBadge(x + (selectedSlot == slot ? 14 : 0), y + (selectedSlot == slot ? -8 : -19), member, true);
            if (selectedSlot == slot) {
                prepareText(2, memberLabels[member]);
                AppTHQPrison.graphics.getTranslateX();
                drawString(2, AppTHQPrison.graphics, memberLabels[member], x, y - 42, 3);
            }
        }
    }

    public static final void selectAt(int index) {
        int member;
        // No badge is drawn when no member is at that position or the member is the player side.
        if ((member = findNthAvailable(index)) >= 0 && member != playerSide) {
            drawMemberBadge(11, 9, member, false);
        }
    }

    public static final void drawMemberBadge(int x, int y, int member, boolean large) {
        final Graphics gfx = graphics;
        if (member == -1) {
            return;
        }
        int left = x - 7;
        int top = y - 7;
        int dotSize;
        int firstX;
        int secondX;
        int thirdX;
        int fourthX;
        int firstY;
        int secondY;
        int thirdY;
        int fourthY;
        // Large badges place four 2-pixel dots in a row, 3 pixels apart. Small ones place a 2 by 2
        // grid of 3-pixel dots, 5 apart, shifted one pixel up and left.
        if (large) {
            drawImage(gfx, 102, left, top);
            dotSize = 2;
            firstX = 2;
            secondX = 5;
            thirdX = 8;
            fourthX = 11;
            firstY = 2;
            secondY = 2;
            thirdY = 2;
            fourthY = 2;
        } else {
            left--;
            top--;
            drawImage(gfx, 86, left, top);
            dotSize = 3;
            firstX = 3;
            secondX = 8;
            thirdX = 3;
            fourthX = 8;
            firstY = 3;
            secondY = 3;
            thirdY = 8;
            fourthY = 8;
        }
        // Each counter holds one of this member's stats. The four dots below use them up one unit
        // at a time, in stat order, through nextStatColor, so these fields must be loaded first.
        // Example: values 1, 2, 0, 3, 0 give a blinking first dot, two second-stat dots and one
        // fourth-stat dot, and the 2 fourth points left over show the marker.
        firstStatLeft = getStat(member, firstStat);
        secondStatLeft = getStat(member, secondStat);
        thirdStatLeft = getStat(member, thirdStat);
        fourthStatLeft = getStat(member, fourthStat);
        fifthStatLeft = getStat(member, fifthStat);
        drawStatDot(gfx, left, top, dotSize, firstX, firstY);
        drawStatDot(gfx, left, top, dotSize, secondX, secondY);
        drawStatDot(gfx, left, top, dotSize, thirdX, thirdY);
        drawStatDot(gfx, left, top, dotSize, fourthX, fourthY);
        // stats left over after the four dots get a marker
        if (firstStatLeft + secondStatLeft + thirdStatLeft + fourthStatLeft + fifthStatLeft > 0) {
            if (large) {
                drawImage(gfx, 82, left + 12, top + 1);
                return;
            }
            drawImage(gfx, 82, left + 6, top + 5);
        }
    }

    public static final void applyEffect(int type, int amount) {
        // Only types 42 and 67 have an effect, and other types are ignored.
        if (type == 42) {
            addUpgrade(amount);
            return;
        }
        if (type == 67) {
            addReward(amount);
        }
    }

    public static final boolean isSpecialEvent(int type) {
        return type == 45;
    }

    private static void drawStatDot(Graphics graphics, int x, int y, int size, int offsetX, int offsetY) {
        int color;
        if ((color = nextStatColor(graphics)) >= 0) {
            int dotX = x + offsetX;
            int dotY = y + offsetY;
            fillRectangle(graphics, dotX, dotY, size, size);
            if (size > 2) {
                // shaded corners round off larger dots
                setColor(graphics, shadeColor(color, 221));
                fillRectangle(graphics, dotX, dotY, 1, 1);
                fillRectangle(graphics, dotX + size - 1, dotY, 1, 1);
                fillRectangle(graphics, dotX, dotY + size - 1, 1, 1);
                fillRectangle(graphics, dotX + size - 1, dotY + size - 1, 1, 1);
            }
        }
    }

    /**
     * Takes one point from the first counter still above zero, in order first to fifth, and sets
     * that stat's colour. Once all are spent it returns -1, and drawStatDot then skips the dot.
     */
    private static final int nextStatColor(Graphics graphics) {
        int color = -1;
        if (firstStatLeft > 0) {
            // the first stat blinks
            color = (animFrame & 1) == 0 ? 0 : statColors[firstStat];
            firstStatLeft--;
            // Requests another frame so the blink keeps alternating between colour 0 and the stat
            // colour.
            markDirty(true);
        } else if (secondStatLeft > 0) {
            color = statColors[secondStat];
            secondStatLeft--;
        } else if (thirdStatLeft > 0) {
            color = statColors[thirdStat];
            thirdStatLeft--;
        } else if (fourthStatLeft > 0) {
            color = statColors[fourthStat];
            fourthStatLeft--;
        } else if (fifthStatLeft > 0) {
            color = statColors[fifthStat];
            fifthStatLeft--;
        }
        if (color >= 0) {
            setColor(graphics, color);
        }
        return color;
    }

    public static final void addUpgrade(int amount) {
        // Zero changes nothing. Otherwise the digits are moved toward the score of the new level.
        if (amount != 0) {
            upgradeLevel += amount;
            diffDigits(digitValues, digitTargets, digitOffsets, 7, getScore(upgradeLevel));
        }
    }

    public static final void drawWalls(Graphics graphics) {
        drawFloor(graphics);
        // Levels 1 and 2 get widths 136 and 171. Any other level, including 0, gets 204.
        int wallWidth = currentLevel == 1 ? 136 : currentLevel == 2 ? 171 : 204;
        saveClip(graphics);
        // Clips to a band 2 * wallHalfHeight tall, centred on y 0 and right of the origin. The
        // left-hand draws use the mirrored band.
        setClip(graphics, 0, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
        drawWallRow(graphics, -3, -1, -1, -1, true, 14);
        int translateX;
        // Walls left of the origin are drawn only when the horizontal translation is not negative.
        if ((translateX = graphics.getTranslateX()) >= 0) {
            setClip(graphics, -wallWidth, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
            drawWallRow(graphics, -1, -3, 0, 0, false, 14);
        }
        restoreClip(graphics);
        saveClip(graphics);
        setClip(graphics, 0, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
        drawWallRow(graphics, currentLevel == 1 ? 3 : currentLevel == 2 ? 4 : 5, -3, 0, 0, false, 14);
        if (translateX >= 0) {
            setClip(graphics, -wallWidth, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
            drawWallRow(graphics, -3, currentLevel == 1 ? 3 : currentLevel == 2 ? 4 : 5, 0, -1, true, 14);
        }
        restoreClip(graphics);
    }

    public static final void drawWallRow(Graphics graphics, int col, int row, int offsetX, int offsetY, boolean alongCols, int length) {
        int x = offsetX + (col * isoColX + row * isoRowX);
        int y = offsetY + (col * isoRowY + row * isoRowY);
        // Rows along rows start 30 pixels further left, and all rows are raised 15 pixels.
        int startX = x + (alongCols ? 0 : -30);
        y -= 15;
        int rowStep = 0;
        int colStep = 0;
        for (int n = 0; n < length; n++) {
            // Rows along columns use frame currentLevel, and rows along rows use the frame 4
            // higher.
            drawSprite(graphics, 98, colStep * wallColX + rowStep * wallRowX + startX, colStep * wallColY + rowStep * wallRowY + y, currentLevel + (alongCols ? 0 : 4));
            if (alongCols) {
                colStep++;
            } else {
                rowStep++;
            }
        }
    }

    private static final void drawFloor(Graphics graphics) {
        int image = 50 + currentLevel;
        int radius;
        // The radius grows with map size. A 240 by 320 map gives max(4, 8) = 8, so tiles run from
        // -8 to 7 on both axes.
        for (int col = -(radius = max(1 + mapPixelWidth / 66, 1 + mapPixelHeight / 41)); col < radius; col++) {
            for (int row = -radius; row < radius; row++) {
                drawImage(graphics, image, col * isoColX + row * isoRowX, col * isoColY + row * isoRowY);
            }
        }
    }

    public static final int showFloorDialog(boolean animate) {
        int scroll = drawFloorDialog(true, animate);
        closeDialog(true);
        markDirty(true);
        return scroll;
    }

    public static final void drawBackground(int x, int bottom) {
        // x >> 1 is passed as the centre, so callers give a full width.
        drawBackdrop(88 + backgroundIndex, backgroundIndex, x >> 1, 2, bottom);
    }

    public static final void drawPanel(int x, int bottom) {
        drawBackdrop(95 + panelIndex - 1, 6 + panelIndex, x >> 1, 2, bottom);
    }

    public static final int drawFloorDialog(boolean scrolled, boolean animate) {
        int floor = currentLevel;
        setDialogRange(0, 3, currentLevel);
        // Without scrolled the dialog is laid out at offset 0. The second offset is kept only when
        // keepScroll is set.
        int scroll = scrolled ? getScrollOffset() : 0;
        long area = layoutDialog(true, false, getString(210), getString(285 + floor), true, (byte) 2, showLeftArrow, showRightArrow, true, scroll, keepScroll ? scroll : 0, animate);
        drawPackedAt(4503771435499674L, scroll, 0);
        setDialogArea(unpackX(area), unpackY(area), unpackWidth(area), unpackHeight(area));
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        drawBackdrop(88 + floor, floor, centerX, 0, screenHeight);
        // A locked floor shows text 215, and an unlocked new floor shows a bobbing marker.
        if (!isFloorUnlocked(floor)) {
            drawCenteredText(0, getString(215), 3);
        } else if (isFloorNew(floor)) {
            drawSprite(graphics, 71, centerX + 26, centerY + 19 + oscillate(getAnimTime() * 90 / 100, 2), 3);
        }
        popClip();
        popClip();
        return scroll;
    }

    public static final void drawBackdrop(int image, int variant, int centerX, int top, int bottom) {
        int height = bottom - top;
        int boundsIndex = variant << 1;
        // backgroundBounds holds a top and bottom pair per variant, starting at variant * 2.
        int clipTop = backgroundBounds[boundsIndex];
        int clipBottom;
        int span = (clipBottom = backgroundBounds[boundsIndex + 1]) - clipTop;
        // tall backdrops of variants 1 to 3 are tiled from a narrower image
        if (variant > 0 && variant < 4 && span > height) {
            // Shift binds after the addition, so this is (3 + variant) * 2. Variants 1, 2 and 3
            // read the bound pairs at 8, 10 and 12.
            int tileIndex = 3 + variant << 1;
            int tileTop = backgroundBounds[tileIndex];
            int tileBottom = backgroundBounds[tileIndex + 1];
            int tileImage;
            // Side copies sit 41 and 82 pixels either side of the centre. Each is drawn only if it
            // stays more than 45% of the tile width away from the screen edge.
            int margin = imageWidth(tileImage = 92 + (variant - 1)) * 45 / 100;
            for (int step = 2; step >= 1; step--) {
                int leftX;
                if ((leftX = centerX - step * 41) > margin) {
                    drawImageRegion(graphics, tileImage, 0, leftX, tileTop, tileBottom, height, true);
                }
                int rightX;
                if ((rightX = centerX + step * 41) < screenWidth - margin) {
                    drawImageRegion(graphics, tileImage, 0, rightX, tileTop, tileBottom, height, true);
                }
            }
            // The centre copy is drawn last so it lies over the side copies.
            drawImageRegion(graphics, tileImage, 0, centerX, tileTop, tileBottom, height, true);
            return;
        }
        drawImageRegion(graphics, image, 0, centerX, clipTop, clipBottom, height, true);
    }

    public static final void triggerFloorAction() {
        runAction(72);
    }

    public static final int getStat(final int member, final int stat) {
        // statTable is laid out row by member, with statCount entries each. With statCount 5,
        // member 2, stat 3 is entry 13.
        return statTable[member * statCount + stat];
    }

    public static final void incrementStat(final int member, final int stat) {
        // Entries are bytes, so incrementing past 127 wraps to -128.
        statTable[member * statCount + stat]++;
    }

    public static final void clearStats() {
        // Clears every member's row, memberCount * statCount entries in all.
        int i = memberCount * statCount;
        while (--i >= 0) {
            statTable[i] = 0;
        }
    }

    public static final int getLastIndex() {
        // Never below 0. A roster of 5 gives 3 on level 0 and 2 on later levels.
        return max(0, rosterSize - (currentLevel == 0 ? 2 : 3));
    }

    public static final void commitMove() {
        resumeGame();

        final byte col = cursorCol, row = cursorRow;
        int slot = findPieceAt(col, row);

        // Any piece already at the cursor is released and cleared before the new unit is spawned
        // there.
        if (slot >= 0) {
            releaseSlot(slot);
            clearUnit(slot);
        }

        int unit = spawnUnitAt(playerSide, (byte) memberForLevel(upgradeLevel), (int) col, (int) row, 0);
        addEntry(upgradeLevel, unit, -1, col, row);
        setCursorState(unit, -1, unit, 7, (int) col, (int) row);
        refreshPlacement();

        int cost;
        // The cost of the current upgrade level is taken from the score and added to totalSpent.
        addScore(-(cost = getScore(upgradeLevel)));

        totalSpent += cost;

        boolean triggered = false;

        // Event 4 is checked only when trigger 346 did not fire here and the event is not yet set.
        if (!isFlagSet(346)) {
            triggered = tryTrigger(346, false, true, false, -1, -1, -1, true, false);
        }

        if (!triggered && !isEventSet(4)) {
            // Event 4 unlocks once groups 1, 2 and 3 each have at least one member other than the
            // active unit.
            boolean hasGroupOne = false, hasGroupThree = false, hasGroupTwo = false;
            int n = memberCount;

            while (--n >= 0) {
                int group = kindToGroup(memberKinds[n]);

                if (n == activeUnit) {
                    continue;
                }

                if (group == 1) {
                    hasGroupOne = true;
                } else if (group == 3) {
                    hasGroupThree = true;
                } else if (group == 2) {
                    hasGroupTwo = true;
                }
            }

            unlockIfReady(hasGroupOne && hasGroupThree && hasGroupTwo, 4, true);
        }
    }

    public static final void selectAtCursor() {
        setState((byte) findEntry(cursorCol, cursorRow, -1));
    }

    public final static boolean canPurchase() {
        return getStatusCodeA() < 0;
    }

    public final static boolean canAssign() {
        return getStatusCodeB() < 0;
    }

    public static final void updateDescription() {
        statusCode = getStatusCodeB();
        statusText = getString(statusCode);
    }

    /**
     * Codes are string ids for the reason an action is refused, and -1 means allowed, which is
     * what canPurchase tests. Availability is checked before funds, so an unavailable level
     * reports 261 even when funds are short.
     */
    public static final int getStatusCodeA() {
        if (!isUpgradeAvailable(upgradeLevel)) {
            return 261;
        }

        if (funds < getScore(upgradeLevel)) {
            return 256;
        }

        return -1;
    }

    public static final int getStatusCodeB() {
        if (currentLevel == 0) {
            return 240;
        }

        final int slot = selectedSlot;
        final byte kind = slotKinds[slot];

        // Refused with 240 when this is the only entry of a kind from 11 to 13.
        if (kind >= 11 && kind <= 13 && countEntriesOfKind(kind) == 1) {
            return 240;
        }

        final int member = findEntry(cursorCol, cursorRow, -1);
        boolean assigned = false;

        for (int i = pieceStart; i < pieceEnd; ++i) {
            if (slotObjects[i] >= 0 && slotAssignments[i] == member) {
                assigned = true;
                break;
            }
        }

        // Refused with 241 if the member is blocked or already assigned to a piece.
        if (!isBlockFlag(member) && !assigned) {
            return -1;
        }

        return 241;
    }

    public static final boolean isSpecialSlot() {
        return currentSide == playerSide && selectedSlot >= objectStart
                && slotKinds[selectedSlot] == 17;
    }

    public static final boolean isItemSlot() {
        if (currentSide == playerSide && selectedSlot >= objectStart) {
            final byte kind = slotKinds[selectedSlot];
            return kind >= 11 && kind <= 16;
        }
        return false;
    }

    public static final boolean isEquipSlot() {
        if (currentSide == playerSide && selectedSlot >= objectStart) {
            final byte kind = slotKinds[selectedSlot];
            return kind >= 11 && kind <= 16;
        }
        return false;
    }

    public static boolean isReady() {
        return hasPending;
    }

    public static final void redrawItems() {
        diffDigits(digitValues, digitTargets, digitOffsets, 7, getScore(upgradeLevel));
    }

    public static final void setSlot(final int index, final byte owner) {
        final byte previous = slotOwners[index];
        slotOwners[index] = owner;

        // Block flags are kept only for slots below slotCount. The new owner is stored first, so
        // isOwnerPlaced no longer counts this slot for the previous owner. That owner's flag is
        // cleared only if it holds no other slot.
        if (index < slotCount) {
            if (previous >= 0 && !isOwnerPlaced(previous)) {
                setBlockFlag(previous, false);
            }
            if (owner >= 0) {
                setBlockFlag(owner, true);
            }
        }
    }

    /**
     * There is one bit per index in an int, so index must be 0 to 31. Java masks the shift count,
     * so 32 would alias bit 0.
     */
    public static final boolean isBlockFlag(final int index) {
        return (blockFlags & (1 << index)) != 0;
    }

    public static final void setBlockFlag(final int index, final boolean add) {
        if (add) {
            blockFlags |= 1 << index;
        } else {
            blockFlags &= ~(1 << index);
        }
    }

    /**
     * Scans only slots below slotCount, from the top down.
     */
    public static final int findOwnedSlot(final int owner) {
        int i = slotCount;
        while (--i >= 0) {
            if (slotObjects[i] >= 0 && slotOwners[i] == owner) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans unitStart to unitEnd inclusive and skips units carrying flag 1024.
     */
    public static final int findOwnedUnit(final int owner) {
        for (int i = unitStart; i <= unitEnd; ++i) {
            if (slotObjects[i] >= 0 && slotOwners[i] == owner && !hasUnitFlag(i, 1024)) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean isOwnerPlaced(final int owner) {
        return findOwnedSlot(owner) >= 0;
    }

    public static final void setMark(final int index, final boolean add) {
        if (add) {
            markBits |= 1 << index;
        } else {
            markBits &= ~(1 << index);
        }
    }

    public static final boolean isCheckBit(final int index) {
        return (checkBits & (1 << index)) != 0;
    }

    public static final void setState(final byte member) {
        // Does nothing on level 0 or when the member is already current. Otherwise the old side is
        // kept in previousSide.
        if (currentLevel > 0 && currentSide != member) {
            previousSide = currentSide;
            currentSide = member;

            // A refresh is requested only when no animation is running. The redraw flag is set
            // either way.
            if (!isAnimating()) {
                needsRefresh = true;
            }

            setNeedsRedraw(true);
            clearEffects();
        }
    }

    // position of the member among those of its kind, counted from the end
    public static final byte countSameKind(final int index) {
        final byte kind = memberKinds[index];
        byte count = 0;

        int n = memberCount;

        while (--n >= 0) {
            if (memberKinds[n] == kind) {
                ++count;
            }
            if (n == index) {
                break;
            }
        }

        return count;
    }
}

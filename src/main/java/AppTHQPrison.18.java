import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static final Object lock = new Object();
    public static int mainState;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameTimer;
    public static String loadedText;
    public static DataInputStream resourceStream;
    public static int viewHeight;
    public static int keyState;
    public static boolean pauseRequested;
    private static byte[][] imageData;
    private static byte[][] frameData;
    private static byte[][] moduleData;
    public static int roomIndex;
    public static int scrollOffset;
    private static boolean previewDirty;
    public static int waitCounter;
    public static StringBuffer textBuffer;
    public static int cursorX;
    private static String pendingText;
    public static int pendingAlertMask;
    public static int pendingNoticeMask;
    public static int hudOffset;
    public static byte previewLevel;
    public static byte previewType;
    public static byte currentAlert;
    public static byte currentNotice;
    public static byte cursorSlot;
    public static int activeDialog;
    public static boolean touchActive;
    public static int[] entityX;
    public static int[] entityY;
    public static byte[] entitySlot;
    public static byte[] entityBlock;
    public static int[] entityState;
    public static int[] entityStartTime;
    public static byte[] entityKind;
    public static byte[] entityFacing;
    public static int menuOffsetX;
    public static int menuOffsetY;
    public static int menuIndex;
    public static final byte[] slotRoomTypes;
    public static int itemTableSize;
    public static final int[] frameRects;
    public static final byte[] itemTable;
    public static int selectedSlot;
    public static byte selectedType;
    public static int originalLevel;
    public static int previousLevel;
    public static int selectedLevel;
    public static int previousOptionLevel;
    public static int nextOptionLevel;
    public static int previousOptionType;
    public static int nextOptionType;
    public static int levelCount;
    public static int upgradeLevel;
    public static String levelLabel;
    public static byte[] statIcons;
    public static boolean refreshPending;
    public static int swayX;
    public static int swayY;
    public static byte[][] roomTypes;
    public static byte[][] roomLevels;
    public static int[][] slotX;
    public static int[][] slotY;
    public static byte[] blockKinds;
    public static byte lastBlock;
    public static byte currentBlock;
    public static int buildTimer;
    public static int totalSpent;
    public static int money;
    public static byte[] priceDigits;
    public static byte[] priceDigitWidths;
    public static int[] priceDigitX;
    public static int hudValue;
    public static int hudTarget;
    public static int hudStep;
    public static int hudDelay;
    public static boolean gridVisible;
    public static boolean tooltipVisible;
    public static int gameTime;
    public static byte[] alertQueue;
    public static int purchaseStatus;
    public static String statusText;
    public static int outFirst;
    public static int outSecond;
    public static int lastDirection;
    public static boolean unlockChecked;
    public static int repaintCount;
    public static int outX;
    public static int outY;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static boolean menuLocked;
    public static int animStartTime;
    public static String titleText;
    public static String subtitleText;
    public static String hintText;
    public static String footerText;
    public static final int menuColor;
    public static final int menuBorderColor;
    public static boolean debugMode;
    public static boolean showSoftkeyLabels;

    // Status codes: 256 = not enough money, 257 = nothing changes, 258 = locked.
    public static final int updatePurchaseStatus() {
        int status = -1;
        int cost = 0;
        byte currentType;
        // Upgrade types are checked against the stored level. Other types are checked against the
        // type and level they started with.
        if (isUpgradeType(currentType = roomTypes[currentBlock][selectedSlot])) {
            boolean altType = currentType == 9;
            // Type 9 uses its own unlock rule.
            if (altType && !isAltUpgradeUnlocked(upgradeLevel) || !altType && !isUpgradeUnlocked(upgradeLevel)) {
                status = 258;
            } else if (upgradeLevel == roomLevels[currentBlock][selectedSlot]) {
                status = 257;
            } else {
                int price = purchaseCost(currentBlock, selectedSlot, selectedType, originalLevel, selectedLevel);
                if (money < price) {
                    status = 256;
                    cost = price;
                }
            }
        } else if (selectedType == currentType && selectedLevel == originalLevel) {
            status = 257;
        } else {
            int price = purchaseCost(currentBlock, selectedSlot, selectedType, originalLevel, selectedLevel);
            if (isLevelLocked(selectedType, selectedLevel)) {
                status = 258;
            } else if (money < price) {
                status = 256;
                cost = price;
            }
        }
        // Only the "not enough money" text has the missing amount filled in.
        if (status == 256) {
            statusText = formatText(256, intToString(cost), null, null, null, null, null, null, null);
        } else {
            statusText = getText(status);
        }
        return status;
    }

    public static final void openUpgradeMenu() {
        refreshPending = true;
        beginUpgradeMenu();
        byte block = currentBlock;
        byte slot = AppTHQPrison.cursorSlot;
        selectedSlot = AppTHQPrison.cursorSlot;
        AppTHQPrison.selectedType = roomTypes[block][slot];
        if (isUpgradeType(AppTHQPrison.selectedType)) {
            upgradeLevel = roomLevels[block][slot];
            // A negative stored level is shown as level 1.
            if (upgradeLevel < 0) {
                upgradeLevel = 1;
            }
            selectedLevel = upgradeLevel;
            int count = maxUpgradeLevel() + 1;
            // A slot that already has an upgrade (stored level not 0) can't go back to 0. So one
            // level is dropped from the count, and the label index is shifted down by one.
            // Example: type 8 with an upgrade gives 8+1-1 = 8 levels, and level 1 shows "1/8".
            if (hasExistingUpgrade()) {
                count--;
            }
            levelCount = count;
            updateLevelLabel(upgradeLevel - (hasExistingUpgrade() ? 1 : 0));
            updatePriceDisplay();
            purchaseStatus = updatePurchaseStatus();
            return;
        }
        int level;
        originalLevel = level = slotLevel(block, slot);
        // originalLevel keeps the negative value so purchaseCost gives no refund. The selection
        // itself starts at level 0.
        selectedLevel = level < 0 ? 0 : level;
        previousLevel = selectedLevel;
        purchaseStatus = updatePurchaseStatus();
        loadRoomPreview(AppTHQPrison.selectedType, selectedLevel);
        updatePriceDisplay();
        int layout = blockLayout(blockKinds[block]);
        byte type = AppTHQPrison.selectedType;
        // Neighbours must be found before counting levels and positions. updateNeighborOptions
        // reads selectedLevel, which is set above.
        updateNeighborOptions(layout, type, AppTHQPrison.selectedType, level);
        levelCount = countAvailableLevels(level, limitsToThreeLevels(layout, type), limitsToTwoLevels(layout, type));
        // For room types, upgradeLevel holds the position among the options rather than a room
        // level, so the "n/total" label shows where the selection sits.
        setUpgradeLevel(countPreviousOptions(layout, type, level, level));
    }

    public static final boolean hasExistingUpgrade() {
        if (roomLevels[currentBlock][selectedSlot] != 0) {
            return true;
        }
        return false;
    }

    public static final void setUpgradeLevel(int level) {
        AppTHQPrison.upgradeLevel = level;
        updateLevelLabel(level);
    }

    // Builds the "current/total" label.
    private static void updateLevelLabel(int index) {
        // The shared buffer is cleared first. A zero-based index of 2 with 5 levels gives "3/5".
        textBuffer.setLength(0);
        textBuffer.append(intToString(index + 1));
        textBuffer.append("/");
        textBuffer.append(intToString(levelCount));
        levelLabel = textBuffer.toString();
    }

    public static final void handleUpgradeInput() {
        int direction;
        if ((direction = directionFromKeys(pressedKeys())) != 0) {
            boolean canMove;
            if (isUpgradeType(selectedType)) {
                int minLevel = minUpgradeLevel();
                int maxLevel = maxUpgradeLevel();
                // Moving is allowed only inside the bounds, so input at an end is ignored.
                canMove = direction < 0 && upgradeLevel > minLevel || direction > 0 && upgradeLevel < maxLevel;
            } else {
                // A negative level means there is no option in that direction.
                canMove = direction < 0 && previousOptionLevel >= 0 || direction > 0 && nextOptionLevel >= 0;
            }
            if (canMove) {
                lastDirection = direction;
                resetSelectionAnim();
                resetPreviewAnim();
                changeUpgradeSelection(direction);
                requestRepaint();
            }
        }
        // The preview is refreshed once after the menu opens, and only for room types.
        if (refreshPending && !isUpgradeType(selectedType)) {
            refreshPending = false;
            refreshRoomPreview();
        }
    }

    public static final void changeUpgradeSelection(int direction) {
        if (direction != 0) {
            byte block = currentBlock;
            int oldLevel = AppTHQPrison.selectedLevel;
            if (isUpgradeType(selectedType)) {
                int oldUpgrade = AppTHQPrison.upgradeLevel;
                int minLevel = minUpgradeLevel();
                int maxLevel = maxUpgradeLevel();
                AppTHQPrison.upgradeLevel = clamp(AppTHQPrison.upgradeLevel + direction, minLevel, maxLevel);
                AppTHQPrison.selectedLevel = AppTHQPrison.upgradeLevel;
                if (AppTHQPrison.upgradeLevel != oldUpgrade) {
                    updateLevelLabel(AppTHQPrison.upgradeLevel - (hasExistingUpgrade() ? 1 : 0));
                    updatePriceDisplay();
                    purchaseStatus = updatePurchaseStatus();
                    // At either end a redraw is requested so the arrows can update.
                    if (AppTHQPrison.upgradeLevel == minLevel || AppTHQPrison.upgradeLevel == maxLevel) {
                        setRedraw(true);
                    }
                }
                return;
            }
            int targetLevel;
            if ((targetLevel = direction > 0 ? nextOptionLevel : previousOptionLevel) >= 0) {
                selectedType = (byte) (direction > 0 ? nextOptionType : previousOptionType);
                // The level being left becomes the "old" level, so drawRoomItems slides in only
                // the items the new level adds.
                previousLevel = oldLevel;
                AppTHQPrison.selectedLevel = targetLevel;
                loadRoomPreview(selectedType, AppTHQPrison.selectedLevel);
                updatePriceDisplay();
                purchaseStatus = updatePurchaseStatus();
                // This moves the position counter in step with the chosen option so the label
                // stays in sync.
                setUpgradeLevel(AppTHQPrison.upgradeLevel + direction);
            }
            byte currentType = roomTypes[block][selectedSlot];
            // Neighbours are recomputed around the new selection.
            updateNeighborOptions(blockLayout(blockKinds[block]), selectedType, currentType, originalLevel);
        }
    }

    public static final int maxUpgradeLevel() {
        if (selectedType == 8) {
            return 8;
        }
        return 5;
    }

    public static final int minUpgradeLevel() {
        // A slot with no stored level may go down to 0. Once a level is stored, the minimum is 1.
        if (roomLevels[currentBlock][selectedSlot] == 0) {
            return 0;
        }
        return 1;
    }

    public static final boolean isUpgradeType(byte type) {
        if (type != 8 && type != 9) {
            return false;
        }
        return true;
    }

    public static final boolean canPlaceInSlot(int block, byte type, byte area) {
        countWorkers(block, selectedSlot);
        // Negative counts from countWorkers are treated as zero.
        int firstCount = max(0, outX);
        int secondCount = max(0, outY);
        int total = firstCount + secondCount;
        // The subtraction binds before the shift, so the index is (area - 1) * 2. For example,
        // area 3 reads slotRoomTypes[4] and [5].
        int pairIndex = area - 1 << 1;
        boolean isFirst = slotRoomTypes[pairIndex] == type;
        boolean isSecond = slotRoomTypes[pairIndex + 1] == type;
        if (isFirst) {
            // Tier n of the first type (level n) allows up to n workers in total. The second type
            // uses levels 4 to 6 in the same way.
            if (firstCount < 1 && total <= 1 && !isLevelLocked(area, 1) || firstCount < 2 && total <= 2 && !isLevelLocked(area, 2)
                    || firstCount < 3 && total <= 3 && !isLevelLocked(area, 3)) {
                return true;
            }
            return false;
        }
        if (isSecond) {
            if (secondCount < 1 && total <= 1 && !isLevelLocked(area, 4) || secondCount < 2 && total <= 2 && !isLevelLocked(area, 5)
                    || secondCount < 3 && total <= 3 && !isLevelLocked(area, 6)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final void updateNeighborOptions(int layout, int type, int currentType, int level) {
        findNextOption(layout, type, level, selectedLevel);
        nextOptionType = outFirst;
        nextOptionLevel = outSecond;
        findPreviousOption(layout, type, level, selectedLevel);
        previousOptionType = outFirst;
        previousOptionLevel = outSecond;
        // A redraw is requested when either end is reached.
        if (nextOptionLevel < 0 || previousOptionLevel < 0) {
            setRedraw(true);
        }
    }

    public static final int countAvailableLevels(int level, boolean limitThree, boolean limitTwo) {
        countOccupants(level);
        int occupied = outX + outY;
        int total = 0;
        int n = 4;
        while (--n >= 0) {
            // Each n from 3 down to 0 adds n+1 when it is at or above the occupied count and
            // within the limits. Examples: occupied 0 with no limits gives 4+3+2+1 = 10.
            // limitThree gives (3+2+1)*3 = 18. limitTwo gives (2+1)*3 = 9, and it wins over
            // limitThree. Occupied 2 with no limits gives 4+3 = 7.
            if (n >= occupied && (!limitThree || n < 3) && (!limitTwo || n < 2)) {
                total += n + 1;
            }
        }
        if (!limitThree && !limitTwo) {
            return total;
        }
        return total * 3;
    }

    public static final int countPreviousOptions(int layout, int type, int level, int option) {
        int count = 0;
        while (true) {
            // This walks back one option at a time until outSecond is -1. The count is the
            // zero-based position of the selection, which the level label then shows.
            findPreviousOption(layout, type, level, option);
            if (outSecond == -1) {
                return count;
            }
            count++;
            type = outFirst;
            option = outSecond;
        }
    }

    public static final void confirmPurchase() {
        beginPurchase();
        int cost;
        // The cost must be computed before anything below changes roomTypes or roomLevels, because
        // purchaseCost reads the slot's current contents to work out the refund.
        addMoney(-(cost = purchaseCost(currentBlock, selectedSlot, selectedType, originalLevel, selectedLevel)));
        totalSpent += cost;
        if (isUpgradeType(selectedType)) {
            roomLevels[currentBlock][selectedSlot] = (byte) upgradeLevel;
            setSaveNeeded(true);
            return;
        }
        if (selectedSlot == 5 || selectedSlot == 6) {
            byte oldType = roomTypes[currentBlock][selectedSlot];
            // The old type's feature is cleared before the new one is set. If the type is
            // unchanged, the feature therefore ends up set.
            if (selectedType != oldType || originalLevel < 0) {
                byte block = currentBlock;
                if (selectedSlot == 5) {
                    setPrimaryFeature(block, oldType, false);
                    setPrimaryFeature(block, selectedType, true);
                } else {
                    setSecondaryFeature(block, oldType, false);
                    setSecondaryFeature(block, selectedType, true);
                }
            }
        }
        applyUpgrade(currentBlock, selectedSlot, selectedLevel);
        toScreenPosition(slotX[currentBlock][selectedSlot], slotY[currentBlock][selectedSlot]);
        spawnEffect(outX, outY);
    }

    public static final void updatePriceDisplay() {
        // Upgrade types are priced at the chosen upgrade level, and room types at the selected
        // level.
        layoutNumber(priceDigits, priceDigitWidths, priceDigitX, 7,
                purchaseCost(currentBlock, selectedSlot, selectedType, originalLevel, isUpgradeType(selectedType) ? upgradeLevel : selectedLevel));
    }

    // Items already owned are refunded at 33% of their price.
    public static final int purchaseCost(byte block, int slot, byte type, int oldLevel, int newLevel) {
        if (isUpgradeType(type)) {
            // A negative oldLevel means the slot holds nothing yet, so no refund is taken.
            byte currentLevel = oldLevel < 0 ? (byte) -1 : roomLevels[block][slot];
            short refund = 0;
            if (currentLevel >= 0) {
                refund = itemPrice(upgradeItemIndex(type, currentLevel));
            }
            // The refund is truncated by integer division. For example, a current-level price of
            // 100 refunds 33, and a price of 50 refunds 16. This branch has no floor at zero,
            // unlike the room branch.
            return itemPrice(upgradeItemIndex(type, (byte) newLevel)) - refund * 33 / 100;
        }
        byte currentType = roomTypes[block][slot];
        int cost = 0;
        int oldIndex = oldLevel < 0 ? -1 : itemTableIndex(currentType, oldLevel);
        int newIndex = itemTableIndex(type, newLevel);
        int n = 5;
        while (--n >= 0) {
            byte item;
            // When the type stays the same, an item in both the old and new level is neither
            // charged nor refunded. Example: old items {A, B}, new items {A, B, C} gives cost =
            // price(C). On a type change, the full new price is charged and every old item is
            // refunded at 33%.
            if (newIndex + n < itemTableSize && ((item = itemTable[newIndex + n]) >= 0 && (currentType != type || !containsItem(oldIndex, item)))) {
                cost += itemPrice(item);
            }
        }
        if (oldIndex >= 0) {
            int k = 5;
            while (--k >= 0) {
                byte item;
                if ((item = itemTable[oldIndex + k]) >= 0 && (currentType != type || !containsItem(newIndex, item))) {
                    cost -= itemPrice(item) * 33 / 100;
                }
            }
        }
        return max(0, cost);
    }

    public static final int upgradeItemIndex(byte type, byte level) {
        // Type 8 items start at 35 and type 9 items at 44. For example, type 9 at level 2 is item
        // 46.
        return upgradeItemBase(type) + level;
    }

    public static final byte upgradeItemBase(byte type) {
        if (type == 9) {
            return 44;
        }
        return 35;
    }

    public static final void drawPreview(Graphics graphics, int width, int height, boolean offset) {
        int x = (width >> 1) + (offset ? 6 : 0);
        int y = (height >> 1) + (offset ? 8 : 0);
        int index = itemTableIndex(previewType, previewLevel);
        int baseIndex = itemTableIndex(previewType, 0);
        drawRoomItems(graphics, x, y, false, false, previewLevel, index, baseIndex, false);
    }

    public static final void drawUpgradeIcon(Graphics graphics, int width, int y, boolean primaryType, byte level) {
        drawIconFrame(graphics, width, y, primaryType ? 112 + level : 121 + level, primaryType ? 35 + level : 44 + level);
    }

    private static final void drawIconFrame(Graphics graphics, int width, int y, int frame, int item) {
        // frameRects holds four values per item, and only the first two are used here.
        drawFrameRegion(graphics, frame, 0, width >> 1, frameRects[item << 2], frameRects[(item << 2) + 1], y, true);
    }

    public static final void drawItem(Graphics graphics, boolean compact, boolean mirrored, int elapsed, boolean bounce, boolean hasNewItems,
            int item, int baseX, int baseY, boolean wasPresent, boolean landscapeShift) {
        resolveItemFrame(item, itemVariant(item), mirrored);
        // These are read right away because prepareItemFrame and later calls reuse the shared out
        // fields.
        int frame = AppTHQPrison.outFirst;
        int transform = AppTHQPrison.outSecond;
        prepareItemFrame(compact, frame, mirrored);
        int x = baseX + outX;
        int y = baseY + outY;
        if (!compact) {
            // Items below 11 are centred by the size of frame 136, not their own frame.
            int sizeFrame = item < 11 ? 136 : frame;
            x -= frameWidth(sizeFrame) >> 1;
            y -= frameHeight(sizeFrame) >> 1;
        }
        if (!compact && frame != 133 && frame != 131) {
            int rectIndex = item << 2;
            int minY = frameRects[rectIndex];
            int maxY = frameRects[rectIndex + 1];
            int minX = frameRects[rectIndex + 2];
            int maxX = frameRects[rectIndex + 3];
            clipFramePosition(frame, minX, maxX, minY, maxY, 0, screenWidth - 1, 0, screenHeight - 1, false);
            int offsetX = 0;
            int offsetY = 0;
            int spanX = maxX - minX;
            int spanY = maxY - minY;
            int areaWidth = min(screenWidth * 60 / 100, 80);
            int areaHeight = min(screenHeight * 60 / 100, 80);
            // Alignment bits: 4 left, 8 right, 0x10 up, 0x20 down.
            int align = 3;
            if (item == 20) {
                align = 32;
            } else if (item != 21 && item != 22) {
                if (item == 23) {
                    align = 4;
                } else if (item >= 24 && item <= 26) {
                    align = 20;
                } else if (item < 0 || item > 3) {
                    if (item >= 4 && item <= 5) {
                        align = 40;
                    } else if (item >= 6 && item <= 8) {
                        align = 32;
                    } else if (item == 9) {
                        align = 20;
                    } else if (item == 10) {
                        align = 36;
                    }
                }
            }
            if ((align & 4) != 0) {
                // The offset is half the area minus half the item span, floored at 0. Example: a
                // width of 240 gives min(144, 80) = 80, and a span of 30 gives 40 - 15 = 25.
                offsetX = -max(0, (areaWidth >> 1) - (spanX >> 1));
            } else if ((align & 8) != 0) {
                offsetX = max(0, (areaWidth >> 1) - (spanX >> 1));
            }
            if ((align & 0x10) != 0) {
                offsetY = -max(0, (areaHeight >> 1) - (spanY >> 1));
            } else if ((align & 0x20) != 0) {
                offsetY = max(0, (areaHeight >> 1) - (spanY >> 1));
            }
            // This replaces the centred position with the one clipFramePosition left in outX/outY,
            // plus the alignment offset.
            x = outX + offsetX;
            y = outY + offsetY;
        }
        if (landscapeShift) {
            if (isLandscape()) {
                x += 15;
            } else {
                y -= 3;
            }
        }
        int startX = x;
        int startY = y;
        itemAnchor(item);
        // Items that were not in the old level start offset by the anchor and slide into place
        // over 400 ms.
        if (!wasPresent) {
            startX += outX;
            startY += outY;
        }
        int drawX = interpolate(startX, x, elapsed, 400);
        int drawY = interpolate(startY, y, elapsed, 400);
        // The bounce plays only in the 400 to 500 ms window, and only when the room gained at
        // least one item.
        if (bounce && hasNewItems && elapsed > 400 && elapsed < 500) {
            drawY += bounceOffset(outY);
            setRedraw(true);
        }
        drawFrame(graphics, frame, drawX, drawY, transform);
        // A redraw is requested until the slide ends so the animation keeps running.
        if (elapsed <= 400) {
            setRedraw(true);
        }
    }

    private static void drawDebris(Graphics graphics, int x, int y, int count) {
        // The generator is seeded from the position so the debris scatter is the same on every
        // repaint.
        setRandomSeed(x + y);
        int n = count;
        while (--n >= 0) {
            drawFrame(graphics, 130, x - 16 + nextRandom() % 32, y - 4 + nextRandom() % 8, nextRandom() % 15);
        }
    }

    public static boolean popNextAlert() {
        int alertBit = firstSetBit(pendingAlertMask, 5);
        int noticeBit = firstSetBit(pendingNoticeMask, 8);
        if (alertBit < 0 && noticeBit < 0) {
            return false;
        }
        // When an alert and a notice share the lowest bit, the notice is taken first.
        if (alertBit != -1 && (noticeBit == -1 || alertBit < noticeBit)) {
            int bit = alertBit;
            clearAlert(alertBit);
            currentAlert = (byte) bit;
            return true;
        }
        if (noticeBit != -1 && (alertBit == -1 || noticeBit <= alertBit)) {
            int bit = noticeBit;
            clearNotice(noticeBit);
            currentNotice = (byte) bit;
            return true;
        }
        return false;
    }

    public static final void updateConstruction(int entity) {
        int elapsed = gameTime - entityStartTime[entity];
        byte slot = entitySlot[entity];
        countWorkers(entityBlock[entity], slot);
        // Build time grows with worker count. 0 workers takes 200, 1 takes 200+133 = 333, and 3
        // take 200+400 = 600.
        if (elapsed > 200 + 400 * (max(0, outX) + max(0, outY)) / 3) {
            byte block;
            // The effect is spawned only when the entity's block is the one on screen. The slot is
            // still finished either way.
            if ((block = entityBlock[entity]) == currentBlock) {
                int side = hasEntityFlag(entity, 128) ? -1 : 1;
                // Flag 128 puts the effect on the left. The horizontal offset is 30*60/100 = 18.
                toScreenPosition(entityX[entity] + side * 30 * 60 / 100, entityY[entity] - 15);
                spawnEffect(outX, outY);
            }
            setSlotWorking(block, slot, false);
            finishConstruction(block, slot);
            setSaveNeeded(true);
            setEntityState(entity, (byte) 22, true);
        }
        updateEntity(entity, true);
    }

    public static final void drawSlot(Graphics graphics, int x, int y, boolean mirrored, boolean compact, int slot, byte type, int level,
            int oldLevel, int debrisX, int debrisY, int debrisCount, boolean landscapeShift) {
        // An unbuilt slot in compact view shows only debris.
        if (compact && !isSlotBuilt(currentBlock, slot)) {
            drawDebris(graphics, x + debrisX, y + debrisY, debrisCount);
            return;
        }
        drawRoom(graphics, x, y, mirrored, compact, type, level, oldLevel, landscapeShift);
    }

    public static final void drawRoom(Graphics graphics, int x, int y, boolean mirrored, boolean compact, byte type, int level, int oldLevel,
            boolean landscapeShift) {
        // With no old level, the old index is -1. Every item then counts as already present, so
        // nothing slides in and there is no bounce.
        drawRoomItems(graphics, x, y, mirrored, compact, level, itemTableIndex(type, level), oldLevel < 0 ? -1 : itemTableIndex(type, oldLevel),
                landscapeShift);
    }

    public static final void drawRoomItems(Graphics graphics, int x, int y, boolean mirrored, boolean compact, int level, int itemIndex,
            int oldItemIndex, boolean landscapeShift) {
        int elapsed = currentTime() - animStartTime;
        // True when the room holds an item that the old level did not have.
        boolean hasNewItems = false;
        scanNew: {
            if (oldItemIndex >= 0) {
                int n = 5;
                byte item;
                do {
                    if (--n < 0) {
                        break scanNew;
                    }
                } while ((item = itemTable[itemIndex + n]) < 0 || containsItem(oldItemIndex, item));
                hasNewItems = true;
            }
        }
        int n = 5;
        while (--n >= 0) {
            byte item;
            // Compact drawing leaves out items 4 to 9.
            if ((item = itemTable[itemIndex + n]) >= 0 && (!compact || item < 4 || item > 9)) {
                int itemX = x;
                int itemY = y;
                boolean wasPresent = false;
                scanOld: {
                    if (oldItemIndex >= 0) {
                        int k = 5;
                        byte oldItem;
                        do {
                            if (--k < 0) {
                                break scanOld;
                            }
                        } while ((oldItem = itemTable[oldItemIndex + k]) < 0 || oldItem != item);
                    }
                    wasPresent = true;
                }
                drawItem(graphics, compact, mirrored, elapsed, true, hasNewItems, item, itemX, itemY, wasPresent, landscapeShift);
            }
        }
    }

    private static void drawRoomUpgradeScreen() {
        boolean landscape;
        // In landscape, type 1 rooms are moved down by 10% of the screen height.
        int offsetY = (landscape = isLandscape()) && selectedType == 1 ? screenHeight * 10 / 100 : 0;
        int centerX = (screenWidth >> 1) + 0;
        int centerY = (screenHeight >> 1) + offsetY;
        drawSlot(screenGraphics, centerX, centerY, false, false, selectedSlot, selectedType, selectedLevel, previousLevel, 0, 0, 0, true);
        drawStatusText(centerX + (landscape ? 7 : 0), centerY);
        int iconX;
        int iconY;
        if (landscape) {
            iconX = 15;
            iconY = screenHeight - 48 >> 1;
        } else {
            // Three 26-pixel steps from centre-39 put the icons at centre-39, centre-13 and
            // centre+13.
            iconX = (screenWidth >> 1) - 39;
            iconY = min(screenHeight * 80 / 100, screenHeight - 26);
        }
        for (int n = 0; n < 3; n++) {
            byte icon = statIcons[n];
            if (!landscape) {
                drawStatIcon(iconX, iconY, icon);
            } else if (icon >= 0) {
                drawFrame(screenGraphics, landscape ? 129 : 127, iconX, iconY, icon);
            } else {
                drawFrame(screenGraphics, landscape ? 129 : 127, iconX, iconY, 5);
            }
            if (landscape) {
                iconY += 17;
            } else {
                iconX += 26;
            }
        }
        drawLevelLabel();
    }

    private static void drawStatIcon(int x, int y, int icon) {
        if (icon >= 0) {
            drawFrame(screenGraphics, 127, x, y, icon);
            return;
        }
        drawFrame(screenGraphics, 128, x, y, 0);
    }

    public static final void drawStatusText(int x, int y) {
        String text = null;
        // Status 256 shows no text here.
        if (purchaseStatus == 258) {
            text = getText(215);
        } else if (purchaseStatus == 257) {
            text = getText(216);
        }
        if (text != null) {
            drawText(0, screenGraphics, text, x, y, 3);
        }
    }

    private static void drawLevelLabel() {
        int lineHeight = fontHeight(1);
        if (isLandscape()) {
            drawText(1, screenGraphics, levelLabel, 46, screenHeight - (lineHeight >> 1) + 0, 33);
            return;
        }
        drawText(1, screenGraphics, levelLabel, (screenWidth >> 1) + 0, (lineHeight << 1) + 0, 17);
    }

    public static final void paintUpgradeMenu(boolean focused, boolean animated, boolean withSoftkeys, boolean pressed, boolean fullRedraw) {
        if (isMenuBusy()) {
            return;
        }
        slotLevel(currentBlock, selectedSlot);
        boolean upgrade;
        boolean canGoBack;
        boolean canGoForward;
        if (upgrade = isUpgradeType(selectedType)) {
            int minLevel = minUpgradeLevel();
            int maxLevel = maxUpgradeLevel();
            canGoBack = upgradeLevel > minLevel;
            canGoForward = upgradeLevel < maxLevel;
        } else {
            canGoBack = previousOptionLevel >= 0;
            canGoForward = nextOptionLevel >= 0;
        }
        String title;
        if (upgrade) {
            // Upgrade titles start at text 394 for item 36. Example: type 8 at level 1 is item 36,
            // giving text 394.
            title = getText(394 + upgradeItemIndex(selectedType, (byte) upgradeLevel) - 36);
        } else {
            // Each room type has ten title texts in a row. Example: type 2 at level 3 gives 353 +
            // 13 = 366.
            title = getText(353 + ((selectedType - 1) * 10 + selectedLevel));
        }
        int softkeys = withSoftkeys ? softkeyMask() : 0;
        long area = drawMenuFrame(animated, true, getText(226), title, true, (byte) 1, canGoBack, canGoForward, focused, softkeys,
                showSoftkeyLabels ? softkeys : 0, pressed);
        drawSoftkeys(4503771435499674L, softkeys, 0);
        setContentArea(rectX(area), rectY(area), rectWidth(area), rectHeight(area));
        if (upgrade) {
            drawUpgradeIcon(screenGraphics, screenWidth, screenHeight, selectedType == 8, (byte) upgradeLevel);
            drawStatusText(screenWidth >> 1, screenHeight >> 1);
            drawLevelLabel();
            if (purchaseStatus == 258) {}
        } else {
            drawRoomUpgradeScreen();
        }
        flushLayer();
        flushLayer();
    }

    public static final void drawBlockSlot(Graphics graphics, boolean mirrored, boolean compact, int block, int slot, int debrisX, int debrisY,
            int debrisCount) {
        int x = slotX[block][slot];
        int y = slotY[block][slot];
        if (roomTypes[block][slot] == 2) {
            // Type 2 rooms sway, and the horizontal sway is flipped when mirrored.
            x -= swayX * (mirrored ? -1 : 1);
            y -= swayY;
        }
        drawSlot(graphics, x, y, mirrored, compact, slot, roomTypes[currentBlock][slot], slotLevel(block, slot), -1, debrisX, debrisY, debrisCount,
                false);
    }

    public static final void drawSlotAt(Graphics graphics, int x, int y, boolean mirrored, boolean compact, int block, int slot, int debrisX,
            int debrisY, int debrisCount) {
        drawSlot(graphics, x, y, mirrored, compact, slot, roomTypes[currentBlock][slot], slotLevel(block, slot), -1, debrisX, debrisY, debrisCount,
                false);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable
{
    public static int targetFps = 60;
    public static int btnCode;
    public static Graphics graphics;
    public static int screenWidth;
    public static int frameCounter2;
    public static int cursorX3;
    public static int index;
    public static int bonusPoints2;
    private static boolean isPaused;
    private static boolean isGameOver;
    private static byte[][] tileData;
    private static byte[][] boardCells;
    private static byte[][] boardMoves;
    public static int flashPhase;
    public static int gameSpeed;
    public static int cameraX;
    public static int cellCount;
    public static int activeIndex;
    public static int activeUnit;
    public static int lastUnit;
    public static int selectY;
    public static byte mode;
    public static int countAs;
    public static int anim;
    public static int firstUnitIndex;
    public static int itemStart;
    public static int activeEnd;
    public static int lastUnitIndex;
    public static int[] slotState;
    public static byte[] itemKinds;
    public static byte[] keyStates;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] unitSide;
    public static int[] cooldownTimes;
    public static byte[] unitKind;
    public static byte[] unitPartner;
    public static int[] unitX2;
    public static int[] unitY2;
    public static int[] accelZ;
    public static byte[] itemLocked;
    public static byte[] pieceLevels;
    public static int[] spriteOffsets;
    public static boolean alertFlag;
    public static int alertCount;
    public static int activeCount;
    public static byte actionCount;
    public static final int[] cellOffsetX;
    public static int[] cellMoves;
    public static int finalRateA;
    public static int fadeLevel;
    public static int cursorPos;
    public static int playerGold;
    public static byte[][] cellData;
    public static int[][] cellX;
    public static int[][] cellY;
    public static byte activeSide;
    public static byte[] entryLife;
    public static byte[] entryArg2;
    public static byte currentSide;
    public static byte[] durability;
    public static int ammoBonus;
    public static int bitState;
    public static byte[] histLevel;
    public static byte[] heroTypes;
    public static int[] flagCells;
    public static int currentTick;
    public static int lastTick2;
    public static int currentLevel;
    public static int[] accentPalette;
    public static int ammoCount;
    public static int layoutWidth;
    public static int layoutSlot3;
    public static int layoutSlot4;
    public static int layoutSlot5;
    public static int colIndex;
    public static int layoutSlot7;
    public static int barWidth;
    public static int flashTimer;
    public static int hintTimer;
    private static int animStepR;
    private static int animStepS;
    private static int animStepT;
    private static int animStepU;
    private static int animStepV;
    private static int animStepW;
    public static int[] damageSteps;
    public static int[] cellScore;
    public static int hudHeight;
    public static int hudPad;
    public static final int metricK;
    public static final int metricM;
    public static final int metricN;
    public static final int iconOffsetX;
    public static final int iconOffsetY;
    public static final int metricU;
    public static final int metricV;
    public static final int metricW;
    public static final int metricX;
    public static final int anchorD;
    public static final int anchorE;
    public static final int anchorF;
    public static final int anchorG;
    public static final int anchorH;
    public static final int anchorI;
    public static final int anchorJ;
    public static final int anchorK;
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
    public static int[] rowOffsets;
    public static int drawX;
    public static int drawY;
    public static boolean hidden;
    public static Image cursorImage;
    public static int effectIndex;
    public static boolean canScrollDown;

    public static final void drawStatusBlock(Graphics graphics, int unit, int x, int y, int highlight, int energy, int attack, int defense)
    {
        drawSprite(graphics, 79, x, y);
        int portraitX = x + 75 - 15;
        int portraitY = y + 43;
        int nameBoxX0 = x + sizeN;
        int labelY1 = y + minSlots;
        int labelY2 = y + sizeP;
        int labelY3 = y + sizeQ;
        // The portrait is drawn only for units from anim to lastUnitIndex, while the bars are
        // drawn only up to activeEnd. Units from firstUnitIndex on also get the split box, painted
        // before the portrait.
        if (unit >= anim && unit <= lastUnitIndex) {
            boolean isMission = unit >= firstUnitIndex;
            boolean mirror = false;
            if (isMission) {
                drawSplitBox(x, y);
            }
            drawEntity(graphics, unit, slotState[unit], portraitX, portraitY, mirror, true, true);
        }

        // empty bar backgrounds
        drawStatusPanel(graphics, 100, 1118481, nameBoxX0, labelY1, sizeR, sizeS);
        drawStatusPanel(graphics, 100, 1118481, nameBoxX0, labelY2, sizeR, sizeS);
        drawStatusPanel(graphics, 100, 1118481, nameBoxX0, labelY3, sizeR, sizeS);
        if (unit >= 0) {
            if (unit >= anim && unit <= activeEnd) {
                // A negative energy, attack or defense argument means the stored level of the unit
                // is shown instead.
                drawStatusPanel(graphics, energy >= 0 ? energy : (int) getLevel(unitX2, unit), 16743174, nameBoxX0, labelY1, sizeR, sizeS);
                drawStatusPanel(graphics, attack >= 0 ? attack : (int) getLevel(unitY2, unit), 12583167, nameBoxX0, labelY2, sizeR, sizeS);
                drawStatusPanel(graphics, defense >= 0 ? defense : (int) getLevel(accelZ, unit), 57087, nameBoxX0, labelY3, sizeR, sizeS);
            }
            if (highlight >= 0) {
                // Highlight 0 and 1 pick the first and second bar; any other non-negative value
                // picks the third.
                int hy = (highlight == 0) ? minSlots : ((highlight == 1) ? sizeP : sizeQ);
                drawSprite(graphics, 73, nameBoxX0 + sizeR + sinTimes(getTicks(), 3), y + hy + 1 - sinTimes(getTicks(), 3) - 1);
                markDirty(false);
            }
        }
    }

    private static void drawSplitBox(int x, int y)
    {
        Graphics pg = graphics;
        int cx = x + sizeT;
        int cy = y + sizeU;
        setColor(pg, 1910573);
        // Each half is sizeW >> 1 tall, so for an odd sizeW the last row is left unpainted.
        fillRect(pg, cx, cy, sizeV, sizeW >> 1);
        setColor(pg, 1646369);
        fillRect(pg, cx, cy + (sizeW >> 1), sizeV, sizeW >> 1);
    }


    private static void drawGauge(Graphics graphics)
    {
        final int WARN_MS = 500;
        int toggleY = 0;
        // the gauge slides out during the first half second
        if (ammoCount == 2 && layoutWidth >= 0)
        {
            // layoutWidth holds the tick the slide began. From WARN_MS on the gauge is not drawn
            // at all; before that it moves from 0 towards -64.
            int elapsed = getTicks() - layoutWidth;
            if (elapsed >= WARN_MS)
            {
                return;
            }
            toggleY = stepTowardsB(0, -64, elapsed, WARN_MS);
        }
        final int baseX = sizeL;
        final int baseY = sizeM + toggleY;
        drawSprite(graphics, 77, baseX, baseY);
        drawSlotIcons(graphics, baseX + sizeX, baseY + sizeY, histLevel, flagCells, heroTypes);
        int elapsedProgress = currentTick - lastTick2;
        if (hasFlags()) {
            drawDrumLead(graphics, baseX, baseY, 2);
        }
        else {
            if (alertFlag) {
                drawDrumLead(graphics, baseX, baseY, 1);
            }
            else {
                // The warning lead starts once 95 percent of effectIndex has passed. With
                // effectIndex 2000, that is after 1900.
                if (elapsedProgress > ((95 * effectIndex) / 100)) {
                    drawDrumLead(graphics, baseX, baseY, 3);
                    if ((flashPhase & 63) == 20) {
                    }
                }
                else {
                    // clock hand with a black outline
                    int centerX = baseX + sizeZ;
                    int centerY = baseY + sizeAa;
                    int cycleSpan = sizeAb;
                    // An active count of zero gives the full sweep of 192 and avoids dividing by
                    // zero. Otherwise, activeCount 4 and alertCount 100 give (400 - 100) * 192 /
                    // 100 / 4 = 144.
                    int sweepUnits = (activeCount == 0) ? 192 : (((100 * activeCount) - alertCount) * 192 / 100 / activeCount);
                    int sweepAngle = 288 + sweepUnits;
                    // X and Y sample sinTimes 128 angle units apart to get the two components of
                    // the hand.
                    int handEndX = centerX + sinTimes(sweepAngle + 128, cycleSpan);
                    int handEndY = centerY + sinTimes(sweepAngle, cycleSpan);
                    setColor(graphics, 0);
                    // Four copies offset by one pixel in each direction form the outline before
                    // the red hand is drawn on top.
                    drawLine(graphics, centerX + 1, centerY, handEndX + 1, handEndY);
                    drawLine(graphics, centerX - 1, centerY, handEndX - 1, handEndY);
                    drawLine(graphics, centerX, centerY + 1, handEndX, handEndY + 1);
                    drawLine(graphics, centerX, centerY - 1, handEndX, handEndY - 1);
                    setColor(graphics, 16711680);
                    drawLine(graphics, centerX, centerY, handEndX, handEndY);
                }
            }
        }

        final int barX = baseX + sizeAc;
        final int barY = baseY + sizeAd;
        // The marker stops at sizeAe once elapsed progress reaches effectIndex. For example,
        // progress 1500 of 3000 with sizeAe 40 puts it 20 pixels in. effectIndex must be nonzero
        // here.
        final int indicatorW = min(sizeAe, (elapsedProgress * sizeAe) / effectIndex);
        drawSprite(graphics, 80, barX + indicatorW, barY);
    }

    private static void drawDrumLead(Graphics graphics, int x, int y, int mode)
    {
        drawSpriteFrame(graphics, 78, x, y, 0);
        // The mode frame is overlaid only while bit 1 of currentTick is clear, so it shows for two
        // ticks and hides for two.
        if ((currentTick >> 1 & 1) == 0)
        {
            drawSpriteFrame(graphics, 78, x, y, mode);
        }
    }


    public static final void drawSlotIcons(Graphics graphics, int x, int y, byte[] types, int[] states, byte[] frames)
    {
        final int SPACING = 6;
        boolean hasType = false;
        boolean hasFrame = false;

        // Exactly seven entries are read, so all three arrays need at least seven elements.
        for (int i = 0; i < 7; ++i)
        {
            final int dx = x + i * SPACING;
            byte type = types[i];
            // hasType and hasFrame are never reset inside the loop. Once any earlier slot had a
            // positive value, later zero values are drawn as they are instead of as frame 10.
            if (type > 0)
            {
                hasType = true;
            }

            int state = states[i];
            byte frame = frames[i];
            if (frame > 0)
            {
                hasFrame = true;
            }

            byte value = (state == -1) ? type : frame;
            int frameIdx;
            // A state of -1 is idle and shows the type. From 0 to 3 the slot blinks between frames
            // 11 and 12, and from 4 up it shows the frame. Each draw call decrements the state, so
            // the countdown runs per drawn frame. A slot set to 5 shows its frame twice, blinks
            // for four draws, and then settles at -1.
            if (state == -1)
            {
                frameIdx = hasType ? (int) value : 10;
                AppTHQPrison.drawSpriteFrame(graphics, 83, dx, y, frameIdx);
            }
            else if (state < 4)
            {
                // blinking frames while the countdown runs out
                frameIdx = 11 + (state & 1);
                AppTHQPrison.drawSpriteFrame(graphics, 83, dx, y, frameIdx);
                states[i]--;
            }
            else
            {
                frameIdx = hasFrame ? (int) value : 10;
                AppTHQPrison.drawSpriteFrame(graphics, 83, dx, y, frameIdx);
                states[i]--;
            }

            if (frameIdx == 11 || frameIdx == 12)
            {
                markDirty(false);
            }
        }
    }

    private static void drawUnitMarks(Graphics graphics, int unit)
    {
        int sx = unitX[unit];
        int sy = unitY[unit];
        int tx = lastUnit;
        int ty = selectY;
        // The path is split into 84 steps, and the division truncates. A distance of 200 gives a
        // step of 2, so the dots fall short of the target.
        int dx = (tx - sx) / 84;
        int dy = (ty - sy) / 84;
        int cycle = isLocked(unit) ? 16733525 : 15663103;
        // amp is 50 at a barWidth of 90 and scales linearly with it.
        int amp = (50 * barWidth) / 90;
        int gravity = (unitKind[unit] == 6) ? 17 : 38;
        int scroll = (unit < firstUnitIndex) ? 0 : ((activeUnit >= 0) ? 38 : 0);
        // dotted arc from the unit towards the target
        for (int t = 78 + currentTick % 6; t >= 0; t -= 6)
        {
            projectScaled(sx + t * dx - 1, sy + t * dy - 1);
            int px = drawX;
            int py = drawY;
            int phase = (t * 256) / 84;
            int yOsc = sinTimes(phase, amp);
            py -= yOsc;
            // The drop is largest at the unit, where t is 0, and zero at t 84. It is 17 pixels for
            // kind 6 and 38 otherwise.
            int drop = ((84 - t) * gravity) / 84;
            py -= drop;
            // Scroll applies only to units from firstUnitIndex on while activeUnit is set. It
            // lifts the far dots by up to 38 pixels.
            int move = (t * scroll) / 84;
            py -= move;
            setColor(graphics, 3355443);
            fillRect(graphics, px - 1, py - 1, 4, 4);
            setColor(graphics, cycle);
            fillRect(graphics, px, py, 2, 2);
        }
    }


    private static void drawStatusPanel(Graphics graphics, int value, int color, int x, int y, int barWidth, int barHeight)
    {
        // Values are a percentage of the bar width. A value above zero that rounds down still gets
        // one pixel: 3 on a 20-pixel bar gives 0 and is drawn as 1. Values over 100 draw past
        // barWidth.
        int fill = value * barWidth / 100;
        if (value > 0 && fill == 0)
        {
            fill = 1;
        }
        int highlight = interpolateColor(color, 16777215, 119);
        // In multiplayer no bar is drawn at all.
        if (!isMultiplayer())
        {
            setColor(graphics, color);
            fillRect(graphics, x, y, fill, barHeight);
            setColor(graphics, highlight);
            // This is a one-pixel line along the top edge in the colour blended towards white.
            fillRect(graphics, x, y, fill, 1);
        }
    }

    private static void drawDialog(Graphics graphics, boolean compact)
    {
        if (compact)
        {
            drawScreen(graphics);
            return;
        }
        int offset = metricW - metricU;
        int stripe = metricX - metricV;
        byte side = currentSide;
        int drawAngle;
        // Group 0 gets the frames, shadow boxes and edge arrows, and group 1 gets the side marker.
        if ((drawAngle = kindToGroup(itemKinds[entryLife[side]])) == 0)
        {
            drawOverlayFrame(graphics, 0, 0, 1, 3421504, 0, 0, metricU, metricV, 0, 0);
            drawOverlayFrame(graphics, 0, 0, 2, 4409420, 0, 0, metricU, metricV, 0, 0);
            drawOverlayFrame(graphics, 0, 0, 0, 3421504, offset, stripe, metricW, metricX, offset, stripe);
            drawOverlayFrame(graphics, 0, 0, 3, 4409420, metricU - metricW, stripe, metricW, metricX, -offset, stripe);
        }

        drawAtCursor(graphics, 0, 0);
        if (!compact && !hidden)
        {
            drawDigitIcons(graphics, countSameKind(currentSide));
        }
        if (drawAngle == 0 && !hidden)
        {
            drawShadowBox(graphics, 0, 0, 0, 0, 1);
            drawShadowBox(graphics, 0, 0, 0, 0, 2);
            drawShadowBox(graphics, 0, 0, offset, stripe, 0);
            drawShadowBox(graphics, 0, 0, metricU - metricW, stripe, 3);
        }
        drawCommandPanel(graphics, 0, 0, drawAngle, finalRateA, fadeLevel, metricN, metricM, anchorD, anchorF, anchorE, anchorG, true);

        drawCommandPanel(graphics, 0, 0, drawAngle, cursorPos, playerGold, metricN, metricM, anchorH, anchorJ, anchorI, anchorK, false);
        drawBackdrop(graphics);
        projectIsoTopLeft(6, 8);
        drawSprite(graphics, 56, drawX - 8, drawY - 13);
        if ((drawAngle == 1))
        {
            drawSideMarker(graphics, side);
        }
        if ((drawAngle == 0))
        {
            // Edges 3 down to 0 check cell slots 4 down to 1. Edges 0 and 1 use frame 0, and the
            // others use frame 11.
            for (int edge = 4; --edge >= 0; )
            {
                drawArrowPair(graphics, edge, false);
                if (checkRecordTile(side, 1 + edge, 9))
                {
                    boolean alt = edge < 2;
                    AppTHQPrison.drawSpriteFrame(graphics, 134, cellX[side][1 + edge] - 15, cellY[side][1 + edge] - 17 - 47 - ((metricK * 55) / 100), (alt ? 0 : 11));
                }
            }
        }
        // Slots 5 and 6 show a badge or flag for value 2 and a glow for value 9.
        byte right = cellData[side][5];
        if (right == 2)
        {
            drawCellBadge(graphics, side, 5);
        }
        else
        {
            if (right == 9)
            {
                drawCellGlow(graphics, side, 5);
            }
        }
        byte up = cellData[side][6];
        if (up == 2)
        {
            drawCellFlag(graphics, side, 6);
        }
        else
        {
            if (up == 9)
            {
                drawCellGlow(graphics, side, 6);
            }
        }
    }

    private static final void drawBackdrop(Graphics graphics)
    {
        // animStepS must be nonzero. The 3 extra tiles reach beyond the span given by iconOffsetX.
        int count = iconOffsetX / animStepS + 3;
        int baseY = 2 * iconOffsetY - animStepR + layoutSlot7;
        // Counting i down draws tiles with larger i first, so lower indices overlap them. Frames
        // alternate every tile: even frames on this run and odd frames on the run below.
        for (int i = count; --i >= 0; )
        {
            drawSpriteFrame(graphics, 57, 0 + i * animStepS, baseY - i * animStepR, (i & 1) * 2);
        }
        int baseY2 = 2 * iconOffsetY - animStepR + layoutSlot7;
        for (int i = count; --i >= 0; )
        {
            drawSpriteFrame(graphics, 57, -56 - i * animStepS, baseY2 - i * animStepR, 1 + (i & 1) * 2);
        }
        int edgeY = -animStepW - metricN;
        int edgeX = -animStepT;
        int edgeSpanY = edgeY - animStepV;
        int step = (53 - animStepU);
        // side walls, left then right
        for (int i = 0; i < 6; ++i)
        {
            for (int j = 2; --j >= 0; )
            {
                int gx = -56 + 1 - iconOffsetX - j * animStepS;
                int gy = (iconOffsetY >> 1) - i * step - 3 - layoutSlot7 - j * animStepR;
                AppTHQPrison.drawSpriteFrame(graphics, 57, gx, gy, 1 + (i & 1) * 2);
            }
        }

        for (int i = 0; i < 6; ++i)
        {
            for (int j = 2; --j >= 0; )
            {
                int gx = iconOffsetX + j * animStepS;
                int gy = (iconOffsetY >> 1) - i * step - 3 - layoutSlot7 - j * animStepR;
                AppTHQPrison.drawSpriteFrame(graphics, 57, gx, gy, 0 + (i & 1) * 2);
            }
        }
        drawEdgeSprite(graphics, edgeX, edgeSpanY, 4, false);
        drawEdgeSprite(graphics, -56, edgeY, 4, true);
        drawEdgeSprite(graphics, -56 + animStepT, edgeY - animStepW, 4, true);
        drawEdgeSprite(graphics, edgeX + animStepT, edgeY - (53 - animStepU) - 1, 4, false);
    }

    private static void drawDigitIcons(Graphics graphics, int n)
    {
        final int w = 2;
        final int dx = 2 * layoutSlot3 + w * layoutSlot5;
        final int dy = 2 * layoutSlot4 + 2 * colIndex;
        // three icon slots per count, -1 leaves a slot empty
        if (rowOffsets == null)
        {
            rowOffsets = new int[18];
            rowOffsets[0] = 0;
            rowOffsets[1] = -1;
            rowOffsets[2] = -1;
            rowOffsets[3] = 0;
            rowOffsets[4] = 0;
            rowOffsets[5] = -1;
            rowOffsets[6] = 0;
            rowOffsets[7] = 0;
            rowOffsets[8] = 0;
            rowOffsets[9] = 0;
            rowOffsets[10] = 1;
            rowOffsets[11] = -1;
            rowOffsets[12] = 1;
            rowOffsets[13] = -1;
            rowOffsets[14] = -1;
            rowOffsets[15] = 1;
            rowOffsets[16] = 0;
            rowOffsets[17] = -1;
        }
        // n must be 1 to 6. Row n - 1 picks three entries of rowOffsets, and any other value
        // indexes outside the table.
        final int row = n - 1;
        int xOff = 0;
        int yOff = 0;
        int spanX = 0;
        int spanY = 0;
        switch (n)
        {
            case 1:
                spanX = 18;
                spanY = 13;
                break;
            case 2:
                spanX = 23;
                spanY = 16;
                break;
            case 3:
                spanX = 30;
                spanY = 19;
                break;
            case 4:
                spanX = 29;
                spanY = 18;
                break;
            case 5:
                spanX = 25;
                spanY = 15;
                break;
            case 6:
                spanX = 32;
                spanY = 18;
                break;
        }
        for (int i = 0; i < 3; ++i)
        {
            int set;
            if ((set = rowOffsets[row * 3 + i]) >= 0)
            {
                AppTHQPrison.drawSpriteFrame(graphics, 54, dx + xOff - (spanX >> 1), dy + yOff - (spanY >> 1), set);
                // After frame 0 the next icon moves by (6, 3), and after other frames by (11, 6).
                // For example, n 4 reads 0, 1, -1, drawing frame 0 and then frame 1 six pixels
                // right. The group is shifted left by 14 and up by 9 to centre it.
                xOff += ((set == 0) ? 6 : 11);
                yOff += ((set == 0) ? 3 : 6);
            }
        }
    }

    private static void drawOverlayFrame(Graphics graphics, int baseX, int baseY, int corner, int segment, int offsetX, int offsetY, int clipW, int clipH, int dirX, int dirY)
    {
        // Corners 0 to 3 map to cell slots 1 to 4, and corners 0 and 1 are mirrored.
        final int slot = 1 + corner;
        final boolean mirror = corner < 2;
        // When hidden, only the split frame is skipped; the marker and button still draw.
        if (!hidden)
        {
            drawSplitFrame(graphics, baseX, baseY, segment, offsetX, offsetY, mirror);
        }
        final byte side = currentSide;
        // Record 8 takes precedence over record 7; with neither, sprite 46 is used.
        final int color = checkRecordTile(side, slot, 8) ? 48 : (checkRecordTile(side, slot, 7) ? 47 : 46);
        drawMarker(graphics, baseX, baseY, color, clipW, clipH, mirror);
        drawButton(graphics, dirX, dirY, corner, mirror, slot);
    }

    private static void drawShadowBox(Graphics graphics, int baseX, int baseY, int offsetX, int offsetY, int corner)
    {
        final boolean mirror = corner < 2;
        final int x0 = baseX + offsetX;
        final int y0 = baseY + offsetY;
        final int dx = mirror ? -flashTimer : flashTimer;
        final int dy = hintTimer;
        int drawX = x0;
        final int drawY = y0;
        // Three lines are stacked one pixel apart upwards. Mirrored corners run the slope to the
        // left.
        drawX += dx;
        final int drawY2 = drawY + dy;
        setColor(graphics, 3751490);
        drawLine(graphics, x0, drawY, drawX, drawY2);
        setColor(graphics, 5133395);
        drawLine(graphics, x0, drawY - 1, drawX, drawY2 - 1);
        setColor(graphics, 55267664);
        drawLine(graphics, x0, drawY - 2, drawX, drawY2 - 2);
    }

    private static void drawButton(Graphics graphics, int offsetX, int offsetY, int corner, boolean mirror, int slot)
    {
        // Mirrored buttons sit 60 pixels further left, with their token 5 pixels left of the
        // button; other tokens sit 5 pixels right.
        final int buttonX = offsetX - 60 * (mirror ? 1 : 0);
        final int buttonY = offsetY - 52;
        final int textX = buttonX + 5 * (mirror ? -1 : 1);
        final int textY = buttonY - 2;
        drawTokenFrame(graphics, textX, textY, !mirror, true, currentSide, slot, 34, 45, 13);
        if (hasCommandFor(corner))
        {
            AppTHQPrison.drawSpriteFrame(graphics, 21, textX, textY, mirror ? 0 : 1);
        }
    }

    private static final void drawSprites(Graphics graphics, boolean skipMain)
    {
        // Units are sorted before drawing, and the loop walks keyStates from the last entry down.
        sortUnitsByKey();
        for (int i = countAs; --i >= 0; )
        {
            byte unit = keyStates[i];
            int state = slotState[unit];
            if (state >= 0 && unitSide[unit] == currentSide)
            {
                int x = enemyX[unit];
                int y = enemyY[unit];
                // Indices below firstUnitIndex are main units, those below itemStart are other
                // units, and the rest are items. skipMain hides both unit groups, but items still
                // draw.
                if (unit < firstUnitIndex)
                {
                    if (!skipMain) {
                        drawUnit(graphics, unit, state, x, y);
                        if (mode == 2 && !isUnitSettled(currentSide, (int) unit) && unitPartner[unit] < 0) {
                            // This marker appears only in mode 2, for unsettled main units without
                            // a partner.
                            drawSpriteFrame(graphics, 74, x, y - 51, getSceneValue());
                        }
                    }
                }
                else if (unit < itemStart)
                {
                    if (!skipMain) {
                        drawUnit(graphics, unit, state, x, y);
                    }
                }
                else
                {
                    drawTerrain(graphics, unit, x, y);
                }
            }
        }
    }

    private static void drawUnit(Graphics graphics, int unit, int frame, int x, int y) {
        boolean isBlink;
        if (unit < firstUnitIndex && isUnplaced(unit)) {
            byte facing = pieceLevels[unit];
            boolean isBullet = unitKind[unit] == 6;


            if (facing < 2) {
                isBlink = true;
            } else {
                isBlink = false;
            }

            saveClip(graphics);
            int simplifiedFacing;
            // Facings 0 and 1 are used as they are. Facing 2 maps to 1, and anything above maps to
            // 0.
            if (facing < 2) {
                simplifiedFacing = facing;
            } else if (facing == 2) {
                simplifiedFacing = 1;
            } else {
                simplifiedFacing = 0;
            }

            // the unit is drawn in three clipped pieces
            int set = 3;

            // Each of the three passes redraws the selector, entity and icon inside its own clip
            // rectangle. restoreClip must follow the loop.
            while (--set >= 0) {
                int clipX = damageSteps[simplifiedFacing * 3 + set];
                int clipY = cellScore[simplifiedFacing * 3 + set];
                if (!isBlink) {
                    // This mirrors the clip strip horizontally for facings from 2 up. For example,
                    // clipX 10 with hudHeight 20 becomes -29, so the strip covers -29 to -10
                    // instead of 10 to 29.
                    clipX = -clipX - hudHeight + 1;
                }

                setClip(graphics, clipX, clipY, hudHeight, hudPad);
                if (activeIndex == unit || activeUnit == unit) {
                    drawSelector(x, y + (isBullet ? -15 : 0));
                }

                if (!isBullet) {
                    drawEntity(graphics, unit, frame, x, y, true, false, true);
                }

                int spriteOff;
                if ((spriteOff = spriteOffsets[unit]) >= 0) {
                    boolean fading = hasUnitFlag(unit, 4096);
                    // The fade advances 4 units per tick, so it spans 100 after 25 ticks from the
                    // tick stored in spriteOffsets.
                    int alpha = stepTowardsA(fading ? 0 : 100, fading ? 100 : 0, (currentTick - spriteOff) << 2, 100);
                    if (alpha > 100 && fading) {
                        // Once a fade-out passes 100, the offset is cleared to -1 so the icon
                        // stops being drawn.
                        spriteOffsets[unit] = -1;
                    } else {
                        drawIconAt(graphics, facing, isBlink, alpha, unit);
                    }
                }
            }

            restoreClip(graphics);
            drawArrowPair(graphics, facing, true);
        } else {
            if (hasUnitFlag(unit, 512)) {
                // Flag 512 shows a blinking marker, two ticks on and two off, in place of the
                // effect.
                if ((currentTick >> 1 & 1) == 0) {
                    drawSpriteFrame(graphics, 78, x - 13, y - 76, 1);
                }
            } else {
                drawEffect(graphics, unit, x, y);
            }

            if (activeIndex == unit || activeUnit == unit) {
                drawSelector(x, y);
            }

            drawEntity(graphics, unit, frame, x, y, true, false, true);
        }

        // Main units show their unitX2 level. Other units show a bar only when their side passes
        // isMark, and it shows that side's durability.
        if (unit < firstUnitIndex) {
            drawValueBar(graphics, unit, x, y, getLevel(unitX2, unit), 30, 16743174);
        } else {
            byte sideX;
            if (isMark(sideX = unitSide[unit])) {
                drawValueBar(graphics, unit, x, y, durability[sideX], 0, 65280);
            }
        }

    }

    private static void drawSelector(int x, int y)
    {
        drawSpinner(x, y, barWidth >> 1, 1, getHighlightColor(), -1, 12);
    }

    private static void drawTerrain(Graphics graphics, int unit, int x, int y)
    {
        // Only kinds 2, 3, 6, 7 to 16, 17 and 20 draw anything; any other kind draws nothing.
        byte id;
        if ((id = itemKinds[unit]) == 2)
        {
            drawItemBadge(graphics, unit, x, y);
            return;
        }
        if (id == 3)
        {
            drawItemFlag(graphics, unit, x, y);
            return;
        }
        if (id == 6)
        {
            x -= 1;
            y += 4;
            // For kind 6, frame 1 is overlaid on even ticks once actionCount reaches 2.
            boolean bullet = actionCount >= 2;
            drawSpriteFrame(graphics, 58, x, y, 0);
            if (bullet && (currentTick & 1) == 0)
            {
                drawSpriteFrame(graphics, 58, x, y, 1);
            }
            return;
        }
        if (id >= 7 && id <= 16)
        {
            int skip = 0;
            drawSpriteFrame(graphics, unit, x, y - 6, id);
            return;
        }
        if (id == 17)
        {
            int skip = 0;
            if (activeIndex == unit || activeUnit == unit)
            {
                drawSpinner(x, y + 1, barWidth >> 1, 1, getHighlightColor(), -1, 12);
            }
            drawSprite(graphics, 59, x, y + 1 + 7);
            return;
        }
        if (id == 20)
        {
            drawItemGlow(graphics, unit, x, y);
        }
    }

    public static final int getHighlightColor()
    {
        if (currentSide == activeSide)
        {
            return (currentLevel <= 1) ? 16777215 : 12311787;
        }
        // On other sides the highlight takes the locked colour only when activeIndex names a
        // locked unit. This is the same colour drawUnitMarks uses for locked units.
        return (activeIndex < 0 || !isLocked(activeIndex)) ? 12311787 : 16733525;
    }


}

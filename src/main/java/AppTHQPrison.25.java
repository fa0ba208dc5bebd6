import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
  public static int targetFps = 60;
  public static int score = 0;
  public static int screenWidth;
  public static int frameCounter2;
  private static byte[][] fontTable;
  private static byte[][] boardCells;
  private static byte[][][] mapLayers;
  private static String fontName;
  public static int height;
  private static String demoUrl;
  public static int hitCount2;
  public static int bestDistY;
  public static int unitCount;
  public static int anim;
  public static int firstUnitIndex;
  public static int activeEnd;
  public static int[] slotState;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] enemyX;
  public static int[] enemyY;
  public static byte[] unitCol;
  public static byte[] unitRow;
  public static byte[] enemyKind;
  public static byte[] unitSide;
  public static int[] currentKey;
  public static byte[] unitKind;
  public static int[] enemyBirth;
  public static int[] actionCode;
  public static int[] actionTime;
  public static byte[] unitPartner;
  public static byte[] attackCooldown;
  public static byte[] cellOwner;
  public static int[] unitX2;
  public static int[] unitY2;
  public static int[] accelZ;
  public static byte[] noiseTable;
  public static byte[] cmdOrderC;
  public static int anchorIndex;
  public static byte actionCount;
  public static int bonus;
  public static int bonusB2;
  public static int attackCount;
  public static byte[][] cellData;
  public static byte[][] cellTimes;
  public static int[][] cellX;
  public static int[][] cellY;
  public static byte defaultIndex;
  public static byte currentSide;
  public static int bossFlag;
  public static int bonusTimer;
  public static int currentTick;
  public static int[] accentPaletteAlt;
  private static int animStepR;
  private static int animStepS;
  public static final int metricK;
  public static final int metricY;
  public static final int anchorB;
  public static final int anchorC;
  public static final byte[] cornerOffsets;
  public static int drawX;
  public static int drawY;
  public static int scrollStep;
  public static int dirtyFlags;
  public static int boardChanged;
  public static int gridX;
  public static int baseValue2;
  public static boolean hidden;
  public static Image cursorImage;
  
  


  // colors packs shade, accent and border frames in its three low bytes
  public static final void drawUnit(Graphics g, int unitIndex, int colors, int x, int y, boolean drawAura, boolean unused, boolean showSelection) {
    // Units of kind 33 draw nothing and skip the random flag toggles at the end as well.
    byte kind = unitKind[unitIndex];
    if (kind == 33) {
      return;
    }
    int offset = 0;
    boolean isFriendly = unitIndex < firstUnitIndex;
    int extraFrame = 0;
    int frameA;
    int frameB;
    if (!isFriendly) {
      if (hasUnitFlag(unitIndex, 1024)) {
        frameA = 4;
        frameB = 20;
      } else {
        frameA = 3;
        frameB = 20;
      }
    } else {
      frameA = 0 + attackCooldown[unitIndex];
      frameB = 19;
    }
    // Every static below is shared by all units, so this block resets them for each call. The kind
    // helpers (moveSprite, tryAttack) shift dirtyFlags, baseValue2, scrollStep and gridX after
    // this point, and the later layers draw at the shifted values.
    dirtyFlags = x;
    // Only friendly units (index below firstUnitIndex) read these levels; others use 0.
    byte accX = isFriendly ? getLevel(unitX2, unitIndex) : 0;
    byte accY = isFriendly ? getLevel(unitY2, unitIndex) : 0;
    byte accZ = isFriendly ? getLevel(accelZ, unitIndex) : 0;
    int tick = currentTick - enemyBirth[unitIndex];
    // With drawAura, kinds 14 to 16 draw only sprite 22 and stop here. Frame 0 is used when
    // enemyKind - 1, as a byte, is below 2, otherwise frame 1.
    if (drawAura && (kind == 14 || kind == 15 || kind == 16)) {
      byte enemyKindVal = enemyKind[unitIndex];
      int pad = 0;
      drawSpriteFrame(g, 22, dirtyFlags, y, (byte) (enemyKindVal - 1) < 2 ? 0 : 1);
      return;
    }
    // This parses as (tick - 2) & 0x3F, so the phase cycles through 0..63. At a full accY, kind 8
    // moves its birth tick to now once every 64 ticks.
    int phase = tick - 2 & 0x3F;
    if (kind == 8 && accY == 100 && phase == 0) {
      enemyBirth[unitIndex] = currentTick;
    }
    boolean hasFlag1024 = hasUnitFlag(unitIndex, 1024);
    boolean hasFlag2 = hasUnitFlag(unitIndex, 2);
    int marker = isUnitMarked(unitIndex);
    int baseIndex = isUnitLocked(unitIndex);
    // Example: colors 0x030205 gives shade 5, accent 2 and border 3.
    int shade = colors & 0xFF;
    int accent = (colors & 0xFF00) >> 8;
    int border = (colors & 0xFF0000) >> 16;
    // A friendly shade that is a multiple of 3 (0 included) gives -1, which skips the head layer.
    // Shade 5 gives head frame 5.
    int headFrame = hasFlag1024 ? ((bossFlag & 7) == 0 ? 19 : 17) : (isFriendly ? ((shade % 3 == 0) ? -1 : (shade % 15)) : 15);
    int bodyFrame = hasFlag1024 ? 16 : (isFriendly ? (accent % 15) : (15 + accent % 3));
    int armFrame = isFriendly ? border : 1;
    // With accY above 95 the animation runs at a quarter of the tick rate; otherwise it runs at
    // full or half rate, depending on hasFlags(). Example: currentTick 100 with accY 96 gives 25.
    int tick2 = currentTick >> (accY > 95 ? 2 : (hasFlags() ? 0 : 1));
    // This indexes cornerOffsets with 0..3 while currentTick is not negative.
    gridX = hasFlag2 ? cornerOffsets[tick2 % 4] : 1;
    baseValue2 = 0;
    scrollStep = y + 1;
    boolean nearPlayer = false;
    boolean alternate = false;
    if (unitIndex < unitCount) {
      byte enemyKindVal = enemyKind[unitIndex];
      byte sideVal = unitSide[unitIndex];
      nearPlayer = enemyKindVal >= 0 && isMatchingAt(sideVal, enemyKindVal, 2);
    }
    // Flag 1024 overrides every kind-specific frame. A value of 32 later swaps sprite 18 for
    // sprite 17.
    if (hasUnitFlag(unitIndex, 1024)) {
      boardChanged = 32;
    } else if (hasFlag2) {
      boardChanged = 9 + cornerOffsets[tick2 % 4];
    } else {
      int sinceBirth = currentTick - enemyBirth[unitIndex];
      if (kind == 7) {
        advanceBonus(tick2);
      } else if (kind == 8) {
        setBoardState(unitIndex, tick, accY, marker, drawAura);
      } else if (kind == 9) {
        alternate = canPickUp(unitIndex);
      } else if (kind == 10) {
        moveSprite(unitIndex, marker, tick);
      } else if (kind == 40) {
        setSpriteFrameByTimer(unitIndex);
      } else if (kind == 29) {
        boardChanged = 10;
        int delay = sinceBirth;
        if (sinceBirth > 10) {
          baseValue2 = sinTimes((delay + slotState[unitIndex]) << 5, 2);
        }
      } else if (kind == 20) {
        setSpriteAnim(unitIndex, tick, nearPlayer);
      } else if (kind == 27) {
        setIdleFrame();
      } else if (kind == 30) {
        boolean activeBonus = (unitIndex == anchorIndex && actionCount == 2);
        if (activeBonus) {
          boardChanged = 7;
        } else {
          // Adding colors staggers units of kind 30, so each one animates during a different 50 of
          // every 200 ticks.
          int period = (currentTick + colors) % 200;
          if (period < 50) {
            boardChanged = 24 + tick2 % 3;
          } else {
            boardChanged = 10;
          }
        }
      } else if (kind == 5 && isFriendly && accX == 0 && accY == 0 && accZ < 50) {
        if (sinceBirth > 10) {
          boardChanged = 30 + (tick2 & 1);
          scrollStep += tick2 & 1;
          // This cycles every 64 steps: 0..15 lifts the sprite, 16..31 keeps it level, and 32..63
          // lowers it.
          int bonusIdx = tick2 % 64;
          gridX = (bonusIdx < 16) ? 0 : ((bonusIdx < 32) ? 1 : 2);
        } else {
          boardChanged = 10;
        }
      } else {
        boardChanged = 10;
      }
    }
    // Example: boardChanged 10 with marker 1 gives 21.
    int frameOffset = (boardChanged << 1) + marker;
    int frameOffset2 = (gridX << 1) + marker;
    // These back layers stay at the unshifted y. The arm, body and head layers that follow use
    // scrollStep.
    if (!unused) {
      drawSprite(g, 23, dirtyFlags, y);
      drawSpriteFrame(g, frameB, dirtyFlags, y, frameOffset2);
      drawSpriteFrame(g, 12, dirtyFlags, y, (frameA << 1) + marker);
    }
    if (!drawAura && !unused && unitIndex >= anim && unitIndex <= activeEnd && showSelection) {
      int key = getCurrentIndex();
      if (!isStateOne(key) && !isKeyCode89(key)) {
        drawSelectionHint(g, unitIndex, x, y + 0);
      }
    }
    // gridX 0 raises the upper layers by one pixel and gridX 2 lowers them by one.
    if (gridX == 0) {
      scrollStep--;
    } else if (gridX == 2) {
      scrollStep++;
    } else if (alternate) {
      scrollStep += (tick >> 1) & 1;
    }
    int baseX = dirtyFlags + baseValue2;
    drawSpriteFrame(g, 11, baseX, scrollStep, (armFrame << 1) + baseIndex);
    // With marker 0 or 1, this excludes boardChanged 8 (the value tryAttack sets), so the body
    // layer is hidden during the attack pose.
    if (frameOffset != 16 && frameOffset != 17) {
      drawSpriteFrame(g, 13, baseX, scrollStep, (bodyFrame << 1) + baseIndex);
    }
    if (headFrame >= 0) {
      if (headFrame == 17) {
        drawSpriteFrame(g, 14, baseX, scrollStep, baseIndex);
      } else if (headFrame == 15) {
        drawSpriteFrame(g, 15, baseX, scrollStep, baseIndex);
      } else {
        drawSpriteFrame(g, 16, baseX, scrollStep, (headFrame << 1) + baseIndex);
      }
    }
    if (!unused) {
      if (boardChanged == 32) {
        drawSpriteFrame(g, 17, dirtyFlags, y, baseIndex);
      } else {
        drawSpriteFrame(g, 18, dirtyFlags, y, frameOffset);
      }
    }
    // The aura pass returns before the random toggles, so those run only on the normal pass.
    if (drawAura) {
      if (kind == 8 && accY < 100) {
        int maxR = 15;
        // Example: cmdOrderC 40 gives endFrame 9. With accY 50, tick3 is then 50 * 9 / 100 = 4.
        int endFrame = (100 - cmdOrderC[unitIndex]) * maxR / 100;
        int tick3 = (100 - accY) * endFrame / 100;
        drawUnitSprite(unitIndex, g, dirtyFlags, y, phase, marker, tick3);
        return;
      }
      return;
    }
    // Seeding with the clock plus the index gives each unit its own draw. Each call has a 50 in
    // 10000 chance to flip flag 256 and a 2 in 10000 chance to flip 128 with 256 following it.
    int seedVal = (int) System.currentTimeMillis();
    seedRandom(seedVal + unitIndex);
    if (nextRandom() % 10000 < 50) {
      setUnitFlag(unitIndex, 256, !hasUnitFlag(unitIndex, 256), false);
    }
    if (nextRandom() % 10000 < 2) {
      boolean hasFlagNew = hasUnitFlag(unitIndex, 128);
      setUnitFlag(unitIndex, 128, !hasFlagNew, false);
      setUnitFlag(unitIndex, 256, !hasFlagNew, false);
    }
  }

  
  
  /**
   * Each frame is held for 3 ticks: 9, 21, 28, 29, 28, 21, 6, 22, 21, 9. From tick 30 on the frame
   * is 10, and ticks before the birth give 9.
   */
  private static void setSpriteFrameByTimer(int unitIndex) {
    boardChanged = 10;
    int tick = currentTick - enemyBirth[unitIndex];
    if (tick < 3) {
      boardChanged = 9;
      return;
      
    } else if (tick < 6) {
      boardChanged = 21;
      return;
      
    } else if (tick < 9) {
      boardChanged = 28;
      return;
      
    } else if (tick < 12) {
      boardChanged = 29;
      return;
      
    } else if (tick < 15) {
      boardChanged = 28;
      return;
      
    } else if (tick < 18) {
      boardChanged = 21;
      return;
      
    } else if (tick < 21) {
      boardChanged = 6;
      return;
      
    } else if (tick < 24) {
      boardChanged = 22;
      return;
      
    } else if (tick < 27) {
      boardChanged = 21;
      return;
      
    } else if (tick < 30) {
      boardChanged = 9;
      return;
      
    }
  }

  
  
  private static void drawSelectionHint(Graphics g, int unitIndex, int x, int y) {
    byte noise = noiseTable[unitIndex];
    // A hint appears only for a positive value.
    if (noise > 0) {
      int baseX = x;
      setColor(g, 0x121618);
      int textHeight = getTextHeight(1);
      // The box is square, at 130% of the text height. Example: text height 20 gives a 26 by 26
      // box.
      int boxW = textHeight * 130 / 100;
      int boxH = boxW;
      int textY = y - 48 + ((-3));
      drawFrame(g, boxW, boxH, baseX - (boxW >> 1), textY - (boxH * 45 / 100));
      drawString(1, g, intToString(noise), baseX, textY, 3);
    }
  }
  
  
  /**
   * Two bars, each one pixel larger than the box on one axis, plus four corner pixels give a
   * rectangle with notched corners. Its outer size is (w + 2) by (h + 2).
   */
  public static final void drawFrame(Graphics g, int w, int h, int x, int y) {
    fillRectangle(g, x + 1, y - 1, w - 2, h + 2);
    fillRectangle(g, x - 1, y + 1, w + 2, h - 2);
    fillRectangle(g, x, y, 1, 1);
    fillRectangle(g, x + w - 1, y, 1, 1);
    fillRectangle(g, x, y + h - 1, 1, 1);
    fillRectangle(g, x + w - 1, y + h - 1, 1, 1);
  }


  
  
  public static final void setBoardState(int unit, int nextTime, int accY, int marker, boolean upgrade) {
    if (accY == 100) {
      boardChanged = 10;
      return;
    }
    if (hasUnitFlag(unit, 32768)) {
      // With upgrade set, frames 0..6 give 12, 13 or 14 (frame / 3). Frames 7..8 give 13, frames
      // 9..36 give 10 and frames 37..63 give 12.
      int frame = nextTime & 63;
      if (!upgrade) {
        boardChanged = 10;
        return;
      }
      if (frame < 7) {
        boardChanged = 12 + frame / 3;
        return;
      }
      if (frame < 9) {
        boardChanged = 13;
        return;
      }
      if (frame < 37) {
        boardChanged = 10;
        return;
      }
      boardChanged = 12;
      return;
    }
    if (hasUnitFlag(unit, 65536)) {
      applyCode(nextTime, marker);
      return;
    }
    // Both flags are read before refreshUnitStatus runs, so the comparison below uses their values
    // on entry.
    boolean oldFlag = hasUnitFlag(unit, 128);
    boolean newFlag = hasUnitFlag(unit, 256);
    refreshUnitStatus(unit, !oldFlag, false);
    if (oldFlag != newFlag) {
      // This repeats every 128 ticks. Raw codes 0..45 repeat a 9-step pattern, codes 46..89 give
      // one long pose, and codes 90..127 give 18.
      int code = nextTime & 127;
      if (code < 46) {
        code %= 9;
        if (code >= 2) {
          if (code == 2) {
            boardChanged = 19;
          } else if (code < 7) {
            boardChanged = 20;
          } else if (code == 7) {
            boardChanged = 19;
          } else if (code == 8) {
            boardChanged = 18;
          }
        } else {
          boardChanged = 18;
        }
      } else if (code < 90) {
        code -= 46;
        if (code >= 2) {
          if (code < 4) {
            boardChanged = 19;
          } else if (code < 28) {
            boardChanged = 20;
          } else if (code == 28) {
            boardChanged = 19;
          } else {
            boardChanged = 18;
          }
        } else {
          boardChanged = 18;
        }
      } else {
        boardChanged = 18;
      }
      // At this point code is the reduced value. It equals 7 for raw codes 7, 16, 25, 34, 43 and
      // 53, and never in the 90..127 range.
      if (code == 7 && unitSide[unit] == currentSide) {
        queueFog(unitX[unit], unitY[unit]);
      }
      return;
    }
    boardChanged = 10;
    // If the birth tick lies more than 50 ticks ahead, the two flags are made unequal again, 128
    // set and 256 clear.
    if (enemyBirth[unit] - currentTick > 50) {
      setUnitFlag(unit, 128, true, true);
      setUnitFlag(unit, 256, false, true);
    }
  }

  
  
  public static final boolean canPickUp(int unitIndex) {
    byte kindVal = enemyKind[unitIndex];
    byte sideIndex = unitSide[unitIndex];
    // boardChanged is set to 27 whatever the result.
    boardChanged = 27;
    if (kindVal >= 0 && checkRecordTile(sideIndex, kindVal, 32)) {
      return true;
    }
    return false;
  }
  
  
  private static final void moveSprite(int unit, int marker, int tick) {
    int sign = (marker == 0) ? 1 : -1;
    // An attack in progress takes the whole frame.
    if (tryAttack(unit, sign)) {
      return;
    }
    // The cycle has 32 steps of 2 ticks each. slotState shifts the start so units differ.
    int code = ((tick >> 1) + slotState[unit]) & 31;
    // At step 4 there is a 60% chance to give a neighbour flag 32, which starts its own tryAttack
    // sequence.
    if (code == 4 && randomMod(100) < 60) {
      int nearby = findNeighbor(unit, hasUnitFlag(unit, 16), unitCol[unit], unitRow[unit]);
      if (nearby >= 0) {
        setUnitFlag(nearby, 32, true, false);
      }
    }
    if (code < 4) {
      int step = code;
      boardChanged = code;
      // Example: code 3 with sign -1 moves the sprite 6 pixels left.
      int offset = sign * (step << 1);
      dirtyFlags += offset;
      gridX = (byte) ((step < 2) ? 2 : 0);
      return;
    }
    if (code >= 10 && code <= 12) {
      int step = code - 10;
      boardChanged = step + 3;
      int offset2 = sign * (step << 1);
      dirtyFlags += offset2;
      gridX = (byte) ((step < 2) ? 2 : 0);
      return;
    }
    if (code >= 24 && code <= 26) {
      int step = code - 24;
      boardChanged = step + 5;
      int offset3 = sign * (step << 1);
      dirtyFlags += offset3;
      gridX = (byte) ((step < 2) ? 2 : 0);
      return;
    }
    baseValue2 += sign;
    scrollStep++;
    boardChanged = 3;
  }
  
  
  /**
   * There are two stages. Flag 32 becomes 64 and sets off smoke with a 2-pixel recoil. Flag 64 is
   * then cleared with a 4-pixel recoil. Both frames raise the sprite by 2.
   */
  public static final boolean tryAttack(int unit, int sign) {
    boolean hasMarked = hasUnitFlag(unit, 32);
    boolean hasCharging = hasUnitFlag(unit, 64);
    if (!hasMarked && !hasCharging) {
      return false;
    }
    if (hasMarked) {
      setUnitFlag(unit, 32, false, false);
      setUnitFlag(unit, 64, true, false);
      int seedVal = (int) System.currentTimeMillis();
      seedRandom(seedVal);
      // With nextRandom() % 30 in 0..29, the smoke lands 6 to 14 units sideways and 15 to 30 units
      // up.
      int projX = enemyX[unit] + sign * 30 * (20 + nextRandom() % 30) / 100;
      int projY = enemyY[unit] - 51 * (30 + nextRandom() % 30) / 100;
      projectHalf(projX, projY);
      // This uses drawX and drawY as they stand right after projectHalf.
      queueSmoke(drawX, drawY);
    } else if (hasCharging) {
      setUnitFlag(unit, 64, false, false);
    }
    int shift = hasMarked ? 1 : 2;
    baseValue2 = baseValue2 - (sign << shift);
    boardChanged = 8;
    scrollStep -= 2;
    return true;
  }
  
  
  public static final void setSpriteAnim(int unit, int tick, boolean isAttacking) {
    int phase = tick & 63;
    if ((phase >= 0xA && phase <= 80) || isAttacking) {
      if (phase < 8 || (phase >= 16 && phase < 24)) {
        boardChanged = 15 + tick % 3;
      } else {
        boardChanged = tick % 8;
      }
      if ((phase & 1) == 0) {
        scrollStep++;
      }
      gridX = tick % 3;
    } else if (phase < 2) {
      boardChanged = 6;
    } else if (phase < 4) {
      boardChanged = 13;
    } else if (phase < 6) {
      boardChanged = 12;
    } else if (phase > 50) {
      boardChanged = 9;
    } else {
      boardChanged = 10;
    }
    // The smoke is emitted every 8 ticks. The side comes from flag 128.
    if ((tick & 7) == 0) {
      int seedVal = (int) System.currentTimeMillis();
      seedRandom(seedVal);
      int sign = hasUnitFlag(unit, 128) ? -1 : 1;
      int projX = enemyX[unit] + sign * 30 * (20 + nextRandom() % 50) / 100;
      int projY = enemyY[unit] - 51 * (30 + nextRandom() % 30) / 100;
      projectHalf(projX, projY);
      queueSmoke(drawX, drawY);
    }
  }
  
  
  private static final void setIdleFrame() {
    boardChanged = 11;
  }
  
  private static void drawUnitSprite(int unitIndex, Graphics g, int offsetX, int offsetY, int picIndex, int marker, int unused) {
    if (hasUnitFlag(unitIndex, 32768)) {
      drawSpriteBody(g, offsetX, offsetY, picIndex, marker, unused, unitIndex);
    } else {
      if (hasUnitFlag(unitIndex, 65536)) {
        drawSpinner(g, offsetX, offsetY, marker);
        return;
      }
      
    }
  }
  
  private static void drawSpriteBody(Graphics g, int offsetX, int offsetY, int picIndex, int marker, int unused, int unitIndex) {
    byte kind = enemyKind[unitIndex];
    byte side = unitSide[unitIndex];
    int baseX = cellX[side][kind];
    int baseY = cellY[side][kind];
    boolean mirror = (marker == 0);
    setDrawOffset(true, 132, mirror);
    int origX = baseX + drawX;
    int origY = baseY + drawY;
    int originX = origX + (mirror ? (62 + bonusB2) : (31 - bonusB2));
    int originY = origY + 65;
    seedRandom(currentTick - picIndex);
    boolean attackedHalf = (nextRandom() >> 6 & 0xF) > unused;
    int targetCX = offsetX - marker * 7;
    int targetCY = offsetY - 7;
    int dx = targetCX - originX;
    int dy = targetCY - originY;
    if (attackedHalf) {
      if ((nextRandom() >> 5 & 0x1F) > 16) {
        dx = dx + 7;
      } else {
        dx = dx + ((-7));
      }
    }
    int fallY = 7 + dy;
    if (picIndex == 16 && side == currentSide) {
      queueFog(unitX[unitIndex], unitY[unitIndex]);
    }
    if (picIndex < 16) {
      targetCY -= sinTimes(picIndex * 12, dy * 10 / 7);
      int dxOffset = picIndex * dx >> 4;
      targetCX = targetCX - dxOffset;
    } else if (!attackedHalf) {
      if (picIndex < 24) {
        targetCY = offsetY - sinTimes((-picIndex + 24) << 4, fallY);
        targetCX = targetCX - dx;
      } else if (picIndex < 36) {
        int dxOffset2 = dx * (-picIndex + 36) / 12;
        targetCX = targetCX - dxOffset2;
        if (picIndex < 32) {
          targetCY = offsetY - sinTimes((picIndex - 24) << 5, 14);
        } else {
          targetCY = offsetY - sinTimes((picIndex - 32) << 5, 7);
        }
      }
    } else if (picIndex < 36) {
      int part1 = -dx;
      int part2 = dx;
      int phase = (picIndex - 16) * 128 / 20;
      int part3 = sinTimes(phase, part2);
      targetCX = targetCX + (part1 + part3);
      if (picIndex < 32) {
        targetCY = offsetY - sinTimes((-picIndex + 32) * 12, (7 + dy) * 10 / 7);
      } else {
        targetCY = offsetY - sinTimes((picIndex - 32) << 5, 7);
      }
    }
    drawSprite(g, 8, targetCX, targetCY);
    int bob = 0;
    if (attackedHalf && picIndex > 15 && picIndex < 18) {
      bob = picIndex - 15;
    } else if (!attackedHalf && picIndex > 17 && picIndex < 20) {
      bob = picIndex - 17;
    }
    int bodyX = origX + (mirror ? bonusB2 : (-bonusB2));
    int bodyY = origY + bob - attackCount;
    drawSpriteFrame(g, 9, bodyX, bodyY, mirror ? 1 : 0);
  }
  
  private static void drawCountdown(Graphics g, int unitIndex, int centerX, int centerY, byte level, int holdTicks, int maxCount) {
    if (hidden) {
      return;
    }
    int markerX = centerX - 5;
    int baseY = centerY - 51;
    // active while the unit is full without flag 8, or within holdTicks of its key with flag 8
    boolean active = !hasUnitFlag(unitIndex, 8) && level == 100 || hasUnitFlag(unitIndex, 8) && currentTick - currentKey[unitIndex] <= holdTicks;
    // A full gauge that is not active shows only frame 1, with no bar.
    if (!active && level >= 100) {
      drawSpriteFrame(g, 85, markerX, baseY, 1);
      return;
    }
    drawSpriteFrame(g, 85, markerX, baseY, 0);
    drawSlotFrame(g, markerX, baseY, level, maxCount, active);
  }
  
  
  private static void drawSlotFrame(Graphics g, int baseX, int baseY, int level, int maxCount, boolean flag) {
    if (hidden) {
      return;
    }
    drawProgressBar(g, level, maxCount, baseX + 2, baseY + 2, 6, 1);
  }
  
  
  private static void drawEffect(Graphics g, int index, int baseX, int baseY) {
    if (hidden) {
      return;
    }
    int start;
    // A negative time means no effect is pending.
    if ((start = actionTime[index]) < 0) {
      return;
    }
    int delta;
    // An effect lasts 80 ticks and then clears its own timer. A start in the future draws nothing
    // yet.
    if ((delta = currentTick - start) > 80) {
      resetTimer(index);
      return;
    }
    if (delta < 0) {
      return;
    }
    int code = actionCode[index];
    // The high 16 bits select the sprite and the low 16 bits select its frame.
    int type = code >> 16;
    boolean aim = type == 0x6B || type == 0x6C || type == 0x6D;
    // The sway shrinks from 4 to 0 over 13 ticks. Example: delta 0 gives 4 and delta 7 gives 1.
    int accuracyTicks = aim ? (13 - clampMax(delta, 13)) * 4 / 13 : 0;
    int x = baseX - sinTimes(clampMax(delta, 5) * 256 / 5, 3);
    if (aim) {
      x += sinTimes(currentTick * 128, accuracyTicks);
    }
    int y = baseY - 51;
    y += stepTowardsC(51, 0, delta, 5);
    if (type == 0x6B) {
      drawSpriteFrame(g, 103, x, y, 1);
    } else {
      drawSpriteFrame(g, 103, x, y, 0);
    }
    drawSpriteFrame(g, type, x, y, code & 0xFFFF);
  }
  
  private static void drawHealthBar(Graphics g, int x0, int y0, int segments, boolean dir) {
    int x = x0;
    int y = y0;
    int mirror = dir ? -1 : 1;
    // This draws segments + 1 pieces, because the bound is inclusive.
    for (int i = 0; i <= segments; i++) {
      int dx = i * animStepS;
      int dy = i * animStepR;
      int frameIndex = 57;
      drawSpriteFrame(g, frameIndex, x + dx * mirror, y + dy, i * 2 + (dir ? 0 : 1));
    }
  }
  
  private static void drawArrow(Graphics g, int arrowX, int arrowY, int color, int offsetX, int offsetY, boolean dir) {
    setColor(g, color);
    int arrowWidth = metricK;
    int fill = metricY;
    int k = dir ? -1 : 1;
    int x0 = arrowX + offsetX;
    int y0 = arrowY + offsetY;
    int dx = x0 + fill * k;
    int dy = y0 - (fill >> 1);
    drawLineSegment(g, x0, y0, dx, dy - arrowWidth, dx, dy);
    drawLineSegment(g, x0, y0, dx, dy - arrowWidth, x0, y0 - arrowWidth);
  }
  
  private static void drawMarker(Graphics g, int x, int y, int color, int offsetX, int offsetY, boolean dir) {
    int dy = anchorC;
    int dx = anchorB;
    int k = dir ? 1 : -1;
    int startX = x + dx + offsetX * k;
    int startY = y + dy + offsetY;
    int pattern = color;
    drawTileGrid(g, startX, startY, 3, 3, pattern);
  }
}

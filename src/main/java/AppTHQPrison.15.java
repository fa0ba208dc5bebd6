import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {

   public static int targetFps = 60;

   public static int score;

   public static int screenWidth;

   public static boolean paused4;
   private static boolean alertFlag;
   private static byte[][] tileData;
   private static byte[][][] mapLayers;

   private static byte[] keyPressBits;

   private static byte[] clearArray;

   private static boolean mapLoaded;
   private static boolean sfxOn;
   public static int gridRows;
   public static int cameraX;
   public static int comboCount;
   public static int hitCount2;
   private static boolean keyHeld;
   public static int cameraY2;

   public static int killCount;
   public static int hoverUnit;
   public static int pressedUnit;
   public static int focusUnit;

   public static final int maxUnits;

   public static final int rowCountB;

   public static int activeIndex;
   public static int activeUnit;

   public static int lastUnit;

   public static int boardX;

   public static int anchorX;

   public static int bestPiece;

   public static int bestDistX;

   public static int lastIndex;

   public static int unitCount;

   public static int pendingAction;

   public static int firstUnitIndex;

   public static int lastUnitIndex;

   public static int[] slotState;

   public static int[] unitX;

   public static int[] unitY;

   public static int[] enemyX;

   public static int[] enemyY;
   public static byte[] unitCol;

   public static byte[] unitRow;

   public static byte[] enemyKind;

   public static byte[] unitSide;

   public static byte[] unitKind;

   public static byte[] itemLevel;

   public static int[] enemyBirth;
   public static byte[][] animFrames;
   public static byte[][] animCells;
   public static int[] actionTime;
   public static int[] animTicks;

   public static byte[] unitPartner;

   public static int[] unitX2;

   public static int[] unitY2;

   public static int[] accelZ;

   public static byte[] cmdOrderC;

   public static byte[] cmdOrderD;

   public static byte[] cmdOrderE;

   public static byte[] structureHpA;

   public static byte[] itemLocked;

   public static byte[] pieceStates;

   public static byte loadStage;

   public static boolean dirty;

   public static int overlayState;

   public static byte actionCount;

   public static final int[] cellOffsetX;

   public static byte currentTile;

   public static int[] cellMoves;

   public static byte[][] cellData;

   public static byte[][] cellColors;

   public static byte[][] cellStates;

   public static final int[] bonusTable;

   public static int cellCount2;

   public static byte defaultIndex;

   public static byte activeSide;

   public static int readyCount;

   public static byte currentSide;

   public static byte[] heroTypes;

   public static int campaignStep;

   public static int comboA;

   public static int columnCount;

   public static int armor;

   public static byte[] cursorRects;

   public static int[] flagCells;

   public static byte[] cellFlags;

   public static int currentTick;

   public static int[] cellScore;

   public static int drawX;

   public static int drawY;

   public static int boardVersion;

   public static String statusText;

   public static String linkText;
   public static Image cursorImage;

   public static String[] cataloguePageLinks;

   public static final int[] nextSector;

   public static final void strikeUnit(int unit) {
      if (AppTHQPrison.isUnitDisabled(unit)) {
         return;
      }
      AppTHQPrison.updateUnitState(unit, true);
      AppTHQPrison.handleHit(unit, true, true);
   }

   public static final void hideUnit(int unit) {
      if (AppTHQPrison.isUnitDisabled(unit)) {
         return;
      }
      // Flags 32768 and 65536 are the ones set on the kind 8 path in setUnitKind.
      if (AppTHQPrison.hasUnitFlag(unit, 32768)) {
         AppTHQPrison.updateUnitState(unit, false);
      } else if (AppTHQPrison.hasUnitFlag(unit, 65536)) {
         AppTHQPrison.updateUnitState(unit, false);
      }
      AppTHQPrison.handleHit(unit, false, true);
   }

   public static final void activateUnit(int unit) {
      if (AppTHQPrison.isUnitDisabled(unit)) {
         return;
      }
      AppTHQPrison.updateUnitState(unit, true);
      AppTHQPrison.handleHit(unit, false, true);
   }

   public static final void orderMove(int unit) {
      AppTHQPrison.assignSlot(unit, (byte) 17);
   }

   public static final void orderAttack(int unit) {
      AppTHQPrison.assignSlot(unit, (byte) 20);
   }

   public static final void removeUnit(int unit) {
      AppTHQPrison.queueOverlay(unitX[unit], unitY[unit], true, false);
      boolean wasRetreating = false;

      // A unit with no piece state is marked as retreating first, so finishRetreat below handles
      // it.
      if (unit < AppTHQPrison.unitCount && pieceStates[unit] < 0) {
         AppTHQPrison.setUnitFlag(unit, 512, true, false);
      }

      if (AppTHQPrison.hasUnitFlag(unit, 512)) {
         wasRetreating = AppTHQPrison.finishRetreat(unit);
      }

      if (unit < AppTHQPrison.unitCount && pieceStates[unit] >= 0) {
         byte side = unitSide[unit];
         byte col = unitCol[unit];
         byte row = unitRow[unit];

         // Remove unit from board
         if (AppTHQPrison.getCell(side, col, row) == unit) {
            AppTHQPrison.clearCell(side, (int) col, (int) row);
         }

         // Must run before pieceStates is reset, because it takes the old value.
         AppTHQPrison.setUnitTarget(unit, pieceStates[unit]);
         pieceStates[unit] = -1;

         // If the removed unit was selected, the selection is dropped and the settings screen
         // reset to 0.
         if (AppTHQPrison.activeUnit == unit || AppTHQPrison.activeIndex == unit) {
            AppTHQPrison.activeIndex = -1;
            AppTHQPrison.openSettings(0);
         }

         AppTHQPrison.placeAndMove((byte) unit, 6, 7);

         if (!AppTHQPrison.tryRetreatTo(unit, false, -1)) {
            AppTHQPrison.setUnitKind(unit, (byte) 5, true);
         }

         AppTHQPrison.refreshBoard();
         return;
      }

      // Only a unit that was neither on the board nor mid-retreat is cleared outright.
      if (!wasRetreating) {
         AppTHQPrison.clearUnit(unit);
      }
   }

   public static final void tickUnit(int unit) {
      // Fires on the tick the unit got its current kind (age 0), then every 25 + 25 * (100 -
      // level) / 100 ticks. Level 100 gives every 25 ticks, level 60 every 35, level 0 every 50.
      if (currentTick - enemyBirth[unit] == 0 || currentTick % (25 + 25 * (100 - AppTHQPrison.getLevel(unitX2, unit)) / 100) == 0) {
         AppTHQPrison.retreatUnit(unit);
      }
   }

   public static final void updateUnitAi(int unit) {
      if (!AppTHQPrison.moveUnitTo(unit, false, pieceStates[unit])) {
         byte side = unitSide[unit];
         AppTHQPrison.probeMove(unit, cellColors[side][0], cellStates[side][0], 1, 6, 1, 6, true, true);
         byte dx = (byte) drawX;
         byte dy = (byte) drawY;
         if (dx >= 0 && dy >= 0) {
            AppTHQPrison.moveUnitAndMark(unit, dx, dy, (byte) 26);
         }
      }
   }

   public static final void checkUnitRecovery(int unit) {
      if (AppTHQPrison.isUnitDisabled(unit)) {
         return;
      }
      int age;
      // stopMotion runs once, on the first tick after the kind change.
      if ((age = currentTick - enemyBirth[unit]) == 1) {
         AppTHQPrison.stopMotion(unit);
      }
      AppTHQPrison.updateUnitState(unit, true);
      if (age > 30) {
         AppTHQPrison.setUnitKind(unit, (byte) 5, true);
      }
   }

   public static final void endUnitTurn(int unit) {
      // A unit without a partner falls back to kind 5, but its facing is still updated.
      if (unitPartner[unit] < 0) {
         AppTHQPrison.setUnitKind(unit, (byte) 5, true);
      }
      AppTHQPrison.updateUnitFacing(unit);
   }

   public static final void checkUnitDecay(int unit) {
      byte partner = unitPartner[unit];
      AppTHQPrison.updateUnitFacing(unit);
      int age;
      // The sequence runs by age: the flash at tick 21, the partner's kind 29 at tick 22, and the
      // link is undone after 55.
      if ((age = currentTick - enemyBirth[unit]) == 21 && partner >= 0) {
         // The flash point is 60% of the way toward the partner's x and 35 above the partner. With
         // partner x 100 and unit x 50 it is (6000 + 2000) / 100 = 80.
         AppTHQPrison.projectHalf((enemyX[partner] * 60 + enemyX[unit] * 40) / 100, enemyY[partner] - 35);
         AppTHQPrison.queueFlash(drawX, drawY);
      }
      if (partner >= 0 && age == 22 && unitKind[partner] != 29) {
         AppTHQPrison.setUnitKind((int) partner, (byte) 29, true);
      }
      if (age > 55) {
         AppTHQPrison.setUnitKind(unit, (byte) 30, true);
         if (partner >= 0) {
            // Releases the partner with fixed adjustments to all three levels before it retreats
            // and the link is cleared.
            AppTHQPrison.setUnitFlag(partner, 512, false, false);
            AppTHQPrison.addValue(unitX2, partner, -1000);
            AppTHQPrison.addValue(unitY2, partner, 1000);
            AppTHQPrison.addValue(accelZ, partner, 1000);
            AppTHQPrison.tryRetreatTo((int) partner, false, 5);
            AppTHQPrison.clearLink(unit);
         }
      }
   }

   public static final void checkUnitIdle(int unit) {
      if (unitPartner[unit] == -1) {
         AppTHQPrison.setUnitKind(unit, (byte) 5, true);
         return;
      }
      AppTHQPrison.updateUnitFacing(unit);
   }

   private static void updateUnitFacing(int unit) {
      byte partner;
      if ((partner = unitPartner[unit]) >= 0) {
         // The unit is set to face left when its partner has a smaller x.
         AppTHQPrison.setUnitActive(unit, enemyX[partner] < enemyX[unit], true);
      }
   }

   public static final void tryUnitAttack(int unit) {
      // This spreads the work across units by index. Unit 0 tries every tick, unit 3 every 4th
      // tick.
      if (currentTick % (unit + 1) == 0) {
         byte side = unitSide[unit];
         // Checks directions 9 down to 0 and stops at the first attack order that succeeds.
         for (int dir = 10;
              --dir >= 0;) {
            if (cellData[side][dir] == 1 && AppTHQPrison.canStepOn(side, dir, 1) && AppTHQPrison.orderAttackAt(unit, dir, (byte) 11)) {
               return;
            }
         }
      }
   }

   public static final void retreatUnit2(int unit) {
      byte col = unitCol[unit];
      byte row = unitRow[unit];
      AppTHQPrison.setUnitOrder(unit, (byte) 13);
      // A direction index below 2 puts the path two columns back; any other index puts it two rows
      // back. This matches setUnitDirection.
      if (((byte) (enemyKind[unit] - 1) < 2 ? 1 : 0) != 0) {
         AppTHQPrison.setPathCells(unit, col - 2, row, col, row);
         return;
      }
      AppTHQPrison.setPathCells(unit, col, row - 2, col, row);
   }

   public static final void resetUnitTarget(int unit) {
      AppTHQPrison.tryRetreatTo(unit, false, -1);
   }

   public static final void tryWander(int unit) {
      if (overlayState == 0 && actionCount == -1) {
         // The generator is reseeded on every call from the unit index and wall-clock time.
         Timer.random.setSeed(unit + System.currentTimeMillis());
         if (currentTick - enemyBirth[unit] < 2) {
            AppTHQPrison.getAge(unit, true);
         }
         // After age 10, each eligible call has a 1 in 128 chance to retreat.
         if (AppTHQPrison.getAge(unit, true) > 10 && AppTHQPrison.randomMod(128) == 0) {
            AppTHQPrison.tryRetreatTo(unit, true, -1);
         }
      }
   }

   private static final void updateUnitMovement(int unit) {
      AppTHQPrison.dirty = true;
      boolean flagged = AppTHQPrison.hasUnitFlag(unit, 16);
      AppTHQPrison.refreshUnitStatus(unit, !flagged, false);
      byte col = unitCol[unit];
      byte row = unitRow[unit];
      // The neighbour scan runs every 10th tick only.
      if (currentTick % 10 == 0) {
         for (int other = AppTHQPrison.lastUnitIndex;
              other >= AppTHQPrison.firstUnitIndex;
              other--) {
            if (slotState[other] >= 0 && unitSide[other] == unitSide[unit]) {
               byte oCol = unitCol[other];
               byte oRow = unitRow[other];
               int dx;
               int adx = (dx = oCol - col) < 0 ? -dx : dx;
               int dy;
               int ady = (dy = oRow - row) < 0 ? -dy : dy;
               if (adx <= 1 && ady <= 1) {
                  boolean facing = AppTHQPrison.hasUnitFlag(unit, 128);
                  int dOrder = enemyX[other] - enemyX[unit];
                  // The unit falls back to kind 5 when an adjacent same-side unit lies on the side
                  // it faces: at or left of it with flag 128, at or right of it without.
                  if (facing && dOrder <= 0 || !facing && dOrder >= 0) {
                     AppTHQPrison.setUnitKind(unit, (byte) 5, false);
                     return;
                  }
               } else if (unitKind[other] == 30 && actionCount == -1) {
                  AppTHQPrison.setUnitKind(other, (byte) 31, false);
               }
            }
         }
      }
      // After 40 ticks with no neighbour found, the unit falls back to kind 5.
      if (currentTick - enemyBirth[unit] > 40 && AppTHQPrison.findNeighbor(unit, flagged, col, row) < 0) {
         AppTHQPrison.setUnitKind(unit, (byte) 5, false);
      }
      if (flagged) {
         AppTHQPrison.focusAt(col, row);
      } else {
         AppTHQPrison.selectAt(col, row);
      }
      // focusAt or selectAt leaves its result in drawX, and measureAt overwrites that shared
      // field, so the first value is saved before the call.
      int savedDrawX = AppTHQPrison.drawX;
      AppTHQPrison.measureAt(col, row);
      // midX is the average of the two measured x positions.
      int midX = savedDrawX + AppTHQPrison.drawX >> 1;
      int curX;
      int dist;
      // ease towards the midpoint unless already close
      if (((dist = (curX = enemyX[unit]) - midX) < 0 ? -dist : dist) > 4) {
         AppTHQPrison.moveTo(unit, (curX * 80 + midX * 20) / 100, enemyY[unit]);
      } else {
         AppTHQPrison.setUnitFlag(unit, 2, false, false);
      }
      AppTHQPrison.setUnitActive(unit, !flagged, false);
   }

   private static final void findUnitTarget(int unit) {
      int count = AppTHQPrison.unitCount;
      while (--count >= 0) {
         if (slotState[count] >= 0 && unitKind[count] == 10 && AppTHQPrison.hasUnitFlag(count, 16)) {
            // The probe targets the row above each live kind 10 unit that has flag 16. If no safe
            // square is found, the unit becomes kind 30.
            AppTHQPrison.probeMove(unit, unitCol[count], unitRow[count] - 1, 0, 8, 0, 8, true, true);
            if (AppTHQPrison.isSafeSquare(unit, (byte) drawX, (byte) drawY)) {
               AppTHQPrison.setUnitOrder(unit, (byte) 32);
               AppTHQPrison.popMove(unit);
               return;
            }
         }
      }
      AppTHQPrison.setUnitKind(unit, (byte) 30, true);
   }

   /**
    * Acts only on units with no piece state. z forces the attempt; otherwise it is staggered by
    * index like tryUnitAttack.
    */
   public static final void orderUnit(int unit, boolean z) {
      if (pieceStates[unit] >= 0) {
         return;
      }
      if (z || currentTick % (unit + 1) == 0) {
         if (!AppTHQPrison.moveUnitTo(unit, true, (byte) -1)) {
            AppTHQPrison.setUnitKind(unit, (byte) 5, true);
         }
      }
   }

   /**
    * Returns false, changing nothing, when the side's base square is not safe for the unit.
    */
   public static final boolean moveUnitTo(int unit, boolean z, byte target) {
      byte side = unitSide[unit];
      byte baseCol = cellColors[side][0];
      byte baseRow = cellStates[side][0];
      if (AppTHQPrison.isSafeSquare(unit, baseCol, baseRow)) {
         if (AppTHQPrison.isUnplaced(unit)) {
            byte dirIdx;
            int prev = (dirIdx = enemyKind[unit]) - 1;
            AppTHQPrison.setUnitDirection(unit, (byte) prev, cellColors[side][dirIdx], cellStates[side][dirIdx], false);
            int extra = 0;
            if (unitKind[unit] == 6) {
               extra = 1;
               AppTHQPrison.stepUnitDirection(unit, (byte) prev, unitCol[unit], unitRow[unit], false);
               AppTHQPrison.setNeedsRedraw(true);
            }
            AppTHQPrison.setUnitKind(unit, extra != 0 ? (byte) 16 : (byte) 0, true);
         }
         // If the second queued step is already the base column, the first step is overwritten
         // instead of inserting another one.
         if (animFrames[unit][1] == baseCol) {
            animFrames[unit][0] = baseCol;
            animCells[unit][0] = (byte) (baseRow + 2);
         } else {
            AppTHQPrison.insertMove(unit, baseCol, (byte) (baseRow + 2));
         }
         AppTHQPrison.setUnitOrder(unit, (byte) 3);
         // A negative target keeps the current piece state; indices at or beyond unitCount have
         // none.
         if (unit < AppTHQPrison.unitCount && target >= 0) {
            pieceStates[unit] = target;
         }
         if (z) {
            AppTHQPrison.setUnitFlag(unit, 512, true, false);
            // The flag 343 trigger fires only while that flag is unset.
            if (!AppTHQPrison.isFlagSet(343)) {
               AppTHQPrison.tryTrigger(343, AppTHQPrison.isPlayerSide(side), true, true, unit, 218, unitSide[unit], false, true);
            }
         }
         AppTHQPrison.popMove(unit);
         return true;
      }
      return false;
   }

   public static final void setUnitOrder(int unit, byte order) {
      itemLevel[unit] = order;
   }

   /**
    * Candidate squares are tried left, above, right, then below the target. A negative drawX means
    * none was found.
    */
   public static final void probeAndStep(int unit, int target) {
      byte col = unitCol[target];
      byte row = unitRow[target];
      AppTHQPrison.probeMove(unit, col, row, col - 1, col - 1, row, row, true, true);
      if (drawX < 0) {
         AppTHQPrison.probeMove(unit, col, row, col, col, row - 1, row - 1, true, true);
         if (drawX < 0) {
            AppTHQPrison.probeMove(unit, col, row, col + 1, col + 1, row, row, true, true);
            if (drawX < 0) {
               AppTHQPrison.probeMove(unit, col, row, col, col, row + 1, row + 1, true, true);
            }
         }
      }
      if (drawX >= 0) {
         // Any old link is dropped before both units are pointed at each other.
         AppTHQPrison.clearLink(unit);
         unitPartner[unit] = (byte) target;
         unitPartner[target] = (byte) unit;
         AppTHQPrison.setUnitKind(target, (byte) 28, true);
         AppTHQPrison.moveUnitAndMark(unit, (byte) drawX, (byte) drawY, (byte) 40);
      }
   }

   public static final void expireUnit(int unit, int maxAge) {
      if (currentTick - enemyBirth[unit] > maxAge) {
         AppTHQPrison.tryRetreatTo(unit, false, -1);
      }
   }

   public static final boolean swapUnits(int unitA, int unitB, boolean z) {
      boolean swapped = false;
      int first;
      int second;
      // first and second are chosen from x order and z. The goal square is diagonal to second: one
      // column left and one row down with z, the mirror without.
      if (enemyX[unitA] < enemyX[unitB]) {
         if (!z) {
            first = unitB;
            second = unitA;
         } else {
            first = unitA;
            second = unitB;
         }
      } else if (z) {
         first = unitB;
         second = unitA;
      } else {
         first = unitA;
         second = unitB;
      }
      byte firstCol = unitCol[second];
      byte firstRow = unitRow[second];
      byte secondCol = unitCol[first];
      byte secondRow = unitRow[first];
      int targetCol = z ? firstCol - 1 : firstCol + 1;
      int targetRow = z ? firstRow + 1 : firstRow - 1;
      // If first already stands on the goal square, no move is queued.
      if (secondCol == targetCol && secondRow == targetRow) {
         AppTHQPrison.setUnitKind(first, (byte) 10, true);
         swapped = true;
      } else if (AppTHQPrison.isSafeSquare(first, (byte) targetCol, (byte) targetRow)) {
         AppTHQPrison.setUnitOrder(first, (byte) 10);
         AppTHQPrison.popMove(first);
         swapped = true;
      }
      if (swapped) {
         AppTHQPrison.setUnitKind(second, (byte) 10, true);
         // The two units get opposite values of flag 16.
         AppTHQPrison.setUnitFlag(second, 16, !z, false);
         AppTHQPrison.setUnitFlag(first, 16, z, false);
      }
      return swapped;
   }

   public static final void setUnitKind(int unit, byte kind, boolean z) {
      byte side = unitSide[unit];
      byte oldKind = unitKind[unit];
      if (kind == 10) {
         if (!AppTHQPrison.isPlayerSide(side)) {
            // For a non-player side, the kind is left unchanged when any live same-side unit in
            // the scanned index range is within one cell in both axes.
            for (int other = AppTHQPrison.lastUnitIndex; other >= AppTHQPrison.firstUnitIndex; other--) {
               if (slotState[other] >= 0 && unitSide[other] == side) {
                  byte oCol = unitCol[other];
                  byte oRow = unitRow[other];
                  byte uCol = unitCol[unit];
                  byte uRow = unitRow[unit];
                  int dx;
                  int dy;
                  if (((dx = uCol - oCol) < 0 ? -dx : dx) <= 1 && ((dy = uRow - oRow) < 0 ? -dy : dy) <= 1) {
                     return;
                  }
               }
            }
            if (!AppTHQPrison.isFlagSet(327)) {
               AppTHQPrison.tryTrigger(327, false, AppTHQPrison.currentSide != activeSide, true, unit, -1, unitSide[unit], false, true);
            }
         }
         campaignStep = 1;
      } else if (kind == 6) {
         AppTHQPrison.updateStatus(unit, false);
      } else if (kind == 8) {
         byte target = enemyKind[unit];
         AppTHQPrison.setUnitFlag(unit, 32768, false, false);
         AppTHQPrison.setUnitFlag(unit, 65536, false, false);
         int hasA;
         // loadStage cycles 0, 1, 2. A stage with no matching record tile is skipped here before
         // the final advance. For example, stage 1 with no tile 24 to 26 moves to 2, and the last
         // step wraps it to 0.
         if ((hasA = target >= 0 && (AppTHQPrison.checkRecordTile(side, target, 24) || AppTHQPrison.checkRecordTile(side, target, 25) || AppTHQPrison.checkRecordTile(side, target, 26)) ? 1 : 0) == 0 && loadStage == 1) {
            loadStage = (byte) ((loadStage + 1) % 3);
         }
         int hasB;
         if ((hasB = target >= 0 && AppTHQPrison.checkRecordTile(side, target, 23) ? 1 : 0) == 0 && loadStage == 0) {
            loadStage = (byte) ((loadStage + 1) % 3);
         }
         if (loadStage == 1 && hasA != 0) {
            AppTHQPrison.setUnitFlag(unit, 32768, true, false);
         } else if (loadStage == 0 && hasB != 0) {
            AppTHQPrison.setUnitFlag(unit, 65536, true, false);
            // slotState % 101 gives a level of 0..100 for a non-negative slot value.
            AppTHQPrison.setLevel(slotState[unit] % 101);
         }
         // Always advances the stage, so successive kind 8 changes rotate through the three
         // stages.
         loadStage = (byte) ((loadStage + 1) % 3);
      }
      // Runs before unitKind is overwritten, because it compares against the old kind.
      // updateStatus(true) on leaving kind 6 pairs with updateStatus(false) on entering it.
      if (oldKind == 6 && kind != 6) {
         AppTHQPrison.updateStatus(unit, true);
      }
      unitKind[unit] = kind;
      // Restarts the age clock, so all age checks (currentTick - enemyBirth) count from this kind
      // change.
      if (z) {
         enemyBirth[unit] = currentTick;
      }
      if (unit == activeUnit && (kind == 8 || kind == 7 || kind == 9 || oldKind == 8 || oldKind == 7 || oldKind == 9)) {
         AppTHQPrison.refreshBoard();
      }
   }

   public static final void placeOrMoveStatus(int seedX, int seedY) {
      int offsetX = 0;
      int offsetY = 0;
      // The result is 1..5 for non-negative seeds. The clamp catches negative seeds, where % can
      // go below zero. With seed 2 and random 3: 1 + (2 + 1 + 3) % 5 = 2.
      byte dx = (byte) (1 + (seedX + 1 + AppTHQPrison.randomMod(4)) % 5);
      byte dy = (byte) (1 + (seedY + 1 + AppTHQPrison.randomMod(4)) % 5);
      drawX = AppTHQPrison.clamp(dx, 1, 5);
      drawY = AppTHQPrison.clamp(dy, 1, 5);
   }

   public static final void cancelUnitAction(int unit) {
      AppTHQPrison.setUnitKind(unit, (byte) 15, true);
      AppTHQPrison.stepUnitDirection(unit, (byte) (enemyKind[unit] - 1), unitCol[unit], unitRow[unit], false);
      AppTHQPrison.setNeedsRedraw(true);
   }

   public static final int isUnitMarked(int unit) {
      if (AppTHQPrison.hasUnitFlag(unit, 128)) {
         return 1;
      }
      return 0;
   }

   public static final int isUnitLocked(int unit) {
      if (AppTHQPrison.hasUnitFlag(unit, 256)) {
         return 1;
      }
      return 0;
   }

   public static final void setUnitActive(int unit, boolean z, boolean z1) {
      AppTHQPrison.setUnitFlag(unit, 128, z, false);
      AppTHQPrison.refreshUnitStatus(unit, z, z1);
   }

   public static final void refreshUnitStatus(int unit, boolean z, boolean z1) {
      int now = AppTHQPrison.currentTick;
      // Flag 256 changes at most once per 16 ticks unless z1 forces it.
      if (z1 || now - animTicks[unit] > 15) {
         AppTHQPrison.setUnitFlag(unit, 256, z, false);
         animTicks[unit] = now;
      }
   }

   public static final boolean hasOtherCommand(int unit) {
      int count = AppTHQPrison.unitCount;
      while (--count >= 0) {
         // True when a live current-side unit of kind 6 has enemyKind equal to unit + 1.
         if (slotState[count] >= 0 && unitSide[count] == AppTHQPrison.currentSide && unitKind[count] == 6 && unit == enemyKind[count] - 1) {
            return true;
         }
      }
      return false;
   }

   public static final boolean moveUnitAndMark(int unit, byte col, byte row, byte mark) {
      if (AppTHQPrison.isSafeSquare(unit, col, row)) {
         int extra = 0;
         if (AppTHQPrison.isUnplaced(unit)) {
            byte prev = (byte) (enemyKind[unit] - 1);
            AppTHQPrison.setUnitDirection(unit, prev, unitCol[unit], unitRow[unit], false);
            if (unitKind[unit] == 6) {
               extra = 1;
               AppTHQPrison.stepUnitDirection(unit, prev, unitCol[unit], unitRow[unit], false);
               AppTHQPrison.setNeedsRedraw(true);
            }
         }
         AppTHQPrison.setUnitOrder(unit, mark);
         AppTHQPrison.setUnitKind(unit, extra != 0 ? (byte) 16 : (byte) 0, true);
         return true;
      }
      return false;
   }

   /**
    * A direction index below 2 offsets two columns, otherwise two rows. Without z, col and row are
    * ignored and the unit's own cell is queued.
    */
   public static final void setUnitDirection(int unit, byte dir, int col, int row, boolean z) {
      int isWest = dir < 2 ? 1 : 0;
      if (z) {
         if (isWest != 0) {
            AppTHQPrison.insertMove((int) (byte) unit, (byte) (col - 2), (byte) row);
            return;
         }
         AppTHQPrison.insertMove((int) (byte) unit, (byte) col, (byte) (row - 2));
         return;
      }
      AppTHQPrison.addMove((byte) unit, unitCol[unit], unitRow[unit]);
   }

   /**
    * With z the step is diagonal, one unit off on the other axis.
    */
   public static final void stepUnitDirection(int unit, byte dir, int col, int row, boolean z) {
      int isWest = dir < 2 ? 1 : 0;
      if (z) {
         if (isWest != 0) {
            AppTHQPrison.placeAndMove((byte) unit, (int) (byte) (col - 2), (int) (byte) (row - 1));
            return;
         }
         AppTHQPrison.placeAndMove((byte) unit, (int) (byte) (col - 1), (int) (byte) (row - 2));
         return;
      }
      if (isWest != 0) {
         AppTHQPrison.placeAndMove((byte) unit, (int) (byte) (col - 2), (int) (byte) row);
         return;
      }
      AppTHQPrison.placeAndMove((byte) unit, (int) (byte) col, (int) (byte) (row - 2));
   }

   public static final void updateMotionFor(int unit) {
      // Indices at or above unitCount have no motion state.
      if (unit > unitCount - 1) {
         return;
      }
      int slot;
      if ((slot = slotState[unit]) >= 0) {
         byte cellA = AppTHQPrison.getLevel(unitX2, unit);
         byte cellB = AppTHQPrison.getLevel(unitY2, unit);
         byte cellC = AppTHQPrison.getLevel(accelZ, unit);
         if (!AppTHQPrison.isFlagSet(323)) {
            AppTHQPrison.tryTrigger(323, false, cellA == 100 && AppTHQPrison.currentSide != activeSide, true, unit, 219, unitSide[unit], false, true);
         }
         if (!AppTHQPrison.isFlagSet(325)) {
            AppTHQPrison.tryTrigger(325, false, cellB == 100 && AppTHQPrison.currentSide != activeSide, true, unit, 220, unitSide[unit], false, true);
         }
         if (AppTHQPrison.handleIdleUnit(unit, cellC, cellA)) {
            return;
         }
         byte side;
         if (AppTHQPrison.isPlayerSide(side = unitSide[unit])) {
            // Player-side units have their unitY2 level capped at 10.
            AppTHQPrison.setLevel2(unitY2, unit, AppTHQPrison.min(10, (int) AppTHQPrison.getLevel(unitY2, unit)));
         }
         if (actionCount >= 3 && AppTHQPrison.sameOwner(unit)) {
            AppTHQPrison.addValue(unitX2, unit, -300);
         }
         byte kind = unitKind[unit];
         // Neighbour damage is applied only when actionCount is -1.
         if (actionCount == -1) {
            AppTHQPrison.attackNeighbors(unit, cellA, cellB, AppTHQPrison.addUnitValue(unit, (int) cellA, (int) cellC, kind));
         }
         AppTHQPrison.penalize(unit);
         if (kind >= 6 && kind <= 10) {
            byte mode;
            if ((mode = enemyKind[unit]) >= 0) {
               byte orderE = cmdOrderE[unit];
               byte orderD = cmdOrderD[unit];
               byte orderC = cmdOrderC[unit];
               // loadTileCounts leaves its results in drawX and drawY. Negative values are raised
               // to 0 before use.
               AppTHQPrison.loadTileCounts(side, mode);
               int cx = AppTHQPrison.max(0, drawX);
               int cy = AppTHQPrison.max(0, drawY);
               if (kind == 7) {
                  AppTHQPrison.applyImpulse(unit, cx, cy, cellA, cellB, orderE);
               } else if (kind == 8) {
                  AppTHQPrison.updateMotion(unit, cx, cy, orderE, orderC);
               } else if (kind == 6) {
                  AppTHQPrison.applyTilt(unit, cx, cy, cellB);
               } else if (kind == 9) {
                  AppTHQPrison.setMotion(unit, cx, cy, orderD);
               }
            } else if (kind == 10) {
               AppTHQPrison.moveFromIndex(unit);
            }
         }
         AppTHQPrison.chooseAction(unit, slot, cellA, cellB);
      }
   }

   public static final void attackNeighbors(int unit, int strength, int pct, boolean z) {
      byte power;
      // Spreads damage only when pct is below 100, the unit is not kind 6, it has positive
      // structureHpA and strength is above 90.
      if (pct < 100 && unitKind[unit] != 6 && (power = structureHpA[unit]) > 0 && strength > 90) {
         int total = 0;
         int budget = 4000 * strength / 100;
         byte col = unitCol[unit];
         byte row = unitRow[unit];
         // The window is 5x5 around the unit, clipped to board columns and rows 0..8.
         int minX = AppTHQPrison.max(0, col - 2);
         int maxX = AppTHQPrison.min(8, col + 2);
         int minY = AppTHQPrison.max(0, row - 2);
         int maxY = AppTHQPrison.min(8, row + 2);
         byte side = unitSide[unit];
         // spread damage over the units around this one, weaker with distance
         for (int x = minX;
              x <= maxX;
              x++) {
            for (int y = minY;
                 y <= maxY;
                 y++) {
               byte cell;
               // Hits only other indices below firstUnitIndex whose unitY2 level is below 100;
               // empty cells are negative and skipped.
               if ((cell = AppTHQPrison.getCell(side, x, y)) != unit && cell >= 0 && cell < firstUnitIndex && AppTHQPrison.getLevel(unitY2, cell) < 100) {
                  byte otherDur = itemLocked[cell];
                  int dx;
                  int dy;
                  // Distance is at least 1, so the division below never divides by zero.
                  int dist = AppTHQPrison.max(1, ((dx = x - col) < 0 ? -dx : dx) + ((dy = y - row) < 0 ? -dy : dy));
                  // The budget is split by the armour gap and divided by Manhattan distance. With
                  // strength 95 (budget 3800), power 50, neighbour value 20 and distance 2, the
                  // share is 3800 * 30 / 100 / 2 = 570. A neighbour whose value is at or above
                  // power gets 0.
                  int share = budget * AppTHQPrison.max(0, power - otherDur) / 100 / dist;
                  AppTHQPrison.addValue(unitX2, cell, share);
                  total += share;
                  if (share > 1) {
                     if (AppTHQPrison.randomMod(4) == 0) {
                        AppTHQPrison.tryTriggerSprite((int) cell, 109, AppTHQPrison.randomMod(1), true, true);
                     } else {
                        AppTHQPrison.tryTriggerSprite((int) cell, 108, AppTHQPrison.randomMod(1), true, true);
                     }
                     if (!AppTHQPrison.isFlagSet(335)) {
                        AppTHQPrison.tryTrigger(335, false, AppTHQPrison.currentSide != activeSide, true, unit, 222, unitSide[unit], false, true);
                     }
                  }
                  byte cellKind = unitKind[cell];
                  if (z && (cellKind == 5 || cellKind == 7 || cellKind == 8 || cellKind == 9 || cellKind == 25)) {
                     int ex;
                     int ey;
                     if (((ex = col - x) < 0 ? -ex : ex) <= 1 && ((ey = row - y) < 0 ? -ey : ey) <= 1) {
                        boolean swapped;
                        // If the first swap attempt works, z is cleared, so the rest of the loop
                        // swaps nothing more. A success of the reversed fallback is not recorded
                        // and does not stop later swaps.
                        if (!(swapped = AppTHQPrison.swapUnits(unit, cell, true))) {
                           AppTHQPrison.swapUnits(cell, unit, false);
                        }
                        if (swapped) {
                           z = false;
                        }
                     }
                  }
               }
            }
         }
         if (total > 1) {
            AppTHQPrison.tryTriggerSprite(unit, 107, 0, true, false);
         }
      }
   }

   /**
    * When both levels are zero, the unit gets setCurrentLevel and the rest of the motion update is
    * skipped.
    */
   private static final boolean handleIdleUnit(int unit, int zLevel, int xLevel) {
      if (zLevel == 0 && xLevel == 0) {
         AppTHQPrison.setCurrentLevel(unit);
         return true;
      }
      return false;
   }
}

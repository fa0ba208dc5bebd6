import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
	public static int frameDelay = 60;
	public static int gameState;
	public static int nextState;
	public static int menuIndex;
	public static int menuCount;
	public static int loopCounter;
	public static boolean running;
	private static byte[][][] levelData;
	private static byte[][] mapLayers;
	public static int viewWidth;
	public static int viewHeight;
	public static int keyState;
	public static int pendingAction;
	public static int actionParam;
	public static int actionResult;
	public static int keyPressed;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int mapWidth;
	public static int mapHeight;
	public static int unitCount;
	public static int buildingCount;
	public static int effectCount;
	public static int activeUnitCount;
	public static int firstUnitIndex;
	public static int activeEnd;
	public static int lastUnitIndex;

	public static int[] slotState;
	public static byte[] heroTypes;
	public static int[] unitX;
	public static int[] unitY;
	public static int[] enemyX;
	public static byte[] unitCol;
	public static byte[] unitRow;
	public static byte[] enemyKind;
	public static byte[] unitSide;
	public static int[] currentKey;
	public static byte[] unitKind;
	public static int[] enemyBirth;
	public static int[] actionData;
	public static int[] actionTime;
	public static byte[] unitPartner;
	public static byte[] attackCooldown;
	public static byte[] unitGroup;
	public static int[] unitX2;
	public static int[] unitY2;
	public static int[] accelZ;
	public static byte[] noiseTable;
	public static byte[] cmdOrderA;
	public static byte[] cmdOrderB;
	public static byte[] pieceLevels;
	public static int[] flagTime;
	public static int alertLevel;
	public static int lastActionUnit;
	// Arm sway: limit, current amount, pending impulse and phase
	private static int swayLimit;
	private static int swayAmount;
	private static int swayImpulse;
	private static int swayPhase;
	// Lineup grid of 3 rows by 4 slots; -1 is a free slot, -2 a closed one
	public static final byte[] lineupSlots;
	public static byte[] groupCounts;
	public static byte[] groupSpecialCounts;
	public static int currentRow;
	public static int eventStartTick;
	public static int eventUnit;
	public static int eventTarget;
	public static int eventCount;
	public static byte eventStage;
	public static int reward;
	public static byte[][] messageTable;
	public static byte[][] waypointCol;
	public static byte[][] waypointRow;
	public static byte[][] waypointFlags;
	public static int[][] cellX;
	public static final int[] bonusTable;
	public static final int[] penaltyTable;
	public static int roomCount;
	public static byte cursorIndex;
	public static byte[] roomIds;
	public static byte[] sideRoom;
	public static byte[] boardRowFlags;
	public static byte alarmRoom;
	public static byte[] morale;
	public static int actionsDone;
	public static int cellCount3;
	public static int alarmCount;
	public static int alarmTotal;
	public static int escapeCount;
	public static int captureCount;
	public static int bonusRounds;
	public static int bitState;
	public static int heightPx;
	public static int rewardTotal;
	public static int riotCount;
	public static int fightCount;
	public static int visitCount;
	public static int workCount;
	public static int mealCount;
	public static int cash;
	public static byte[] zoneTable;
	public static int fieldStartY;
	public static int currentTick;
	public static int loadedHeroMana;
	public static int missionIndex;
	public static int messageId;
	public static String messageText;
	public static boolean paused;
	private static int[] timers;
	public static boolean soundOn;
	public static final int levelLimit;
	public static final int versionCode;
	public static int armOffset;
	public static int stepDistance;
	public static int poseFrame;
	public static int poseShift;
	public static int bodyOffsetX;
	public static boolean vibrationOn;
	public static byte[] moraleDelta;
	public static int freeContentTimer;
	public static boolean enabledFlag;
	public static boolean debugOn;
	public static boolean autoSave;
	public static byte[] counters;
	public static byte costB;

	private static boolean shouldRetreat(int index, int health, int damage_taken, byte job) {
		// Flag 8 is set only at health 100 and cleared at any other health.
		if (health == 100) {
			if (!hasUnitFlag(index, 8))
				setUnitFlag(index, 8, true, true);
		} else {
			setUnitFlag(index, 8, false, false);
		}

		int ave = wealthScore();
		boolean retreat = hasUnitFlag(index, 8);
		if (!retreat) {
			if (damage_taken >= 60) {
				// Scores rise from 0 at 60 damage to 100 at 100 damage; e.g. damage 80 gives 50,
				// and with wealth 66 the wealth score is 49, so the unit retreats.
				int unit_score = 100*(damage_taken - 60)/40;
				int mcv_score = 100*(ave - 33)/67;
				retreat = unit_score > mcv_score;
			}
		}

		byte unitCW = cmdOrderB[index];
		byte unitCA = cmdOrderA[index];

		if (!retreat) {
			if (unitCA >= 60 && unitCA > unitCW) retreat = true;
		}
		if (!retreat) return false;

		boolean go_retreat = false;

		// A retreat only goes ahead for jobs 5 and 25, more than 30 ticks after currentKey, and
		// then at random; otherwise false is returned even when a retreat was wanted.
		if (job == 5 || job == 25) {
			if (currentTick - currentKey[index] > 30) {
				int r = randomMod(100);
				if (unitCW > unitCA) {
					if (r < unitCW) go_retreat = true;
				} else {
					if (r < unitCA && ave < unitCA) orderUnit(index, true);
				}
			}
		}

		return go_retreat;
	}

	public static final void placeUnit(int index, boolean isAppear, boolean doRemove) {
		if (isAppear) {
			queueOverlay(unitX[index], unitY[index], true, false);
		}
		byte unit_type = attackCooldown[index];
		int cost;
		if (isAppear) {
			// Appearing uses cost variant 4, leaving uses variant 3.
			cost = computeCost(13, unit_type, 4);
		} else {
			cost = computeCost(13, unit_type, 3);
		}
		if (isAppear) {
			counters[unit_type]++;
			// Must run before actionsDone++ below, so costB counts only an appearance made before
			// any other action.
			if (actionsDone == 0) costB++;
		}
		if (doRemove) {
			clearUnit(index);
		}
		if (isAppear) {
			actionsDone++;
			bitState += cost;
			fieldStartY = cost;
			setStat(1, cost);
		} else {
			cellCount3++;
			heightPx += cost;
		}
	}

	/** Deducts 2500 and records the amount in stat 1. */
	public static final void spendGold() {
		addScore(-2500);
		setStat(1, 2500);
	}

	/** Counts down each unit's timer and places the unit when it reaches zero. */
	public static final void tickCooldowns() {
		int i = unitCount;
		while (--i >= 0) {
			if (slotState[i] < 0) continue;
			// Units left at 0 by placement are removed later by removeMarkedUnits, not here.
			if (--noiseTable[i] == 0) {
				placeUnit(i, false, false);
				setUnitFlag(i, 131072, true, false);
			}
		}
	}

	/** Clears every unit marked with flag 131072. */
	public static final void removeMarkedUnits() {
		int i = unitCount;
		while (--i >= 0) {
			if (slotState[i] >= 0 && hasUnitFlag(i, 131072)) {
				clearUnit(i);
			}
		}
	}

	/** Reads a stat stored in hundredths. */
	public static final byte getLevel(int[] arr, int index) {
		return (byte)(arr[index] / 100);
	}

	/** Stores a stat in hundredths. */
	public static final void setLevel(int[] arr, int index, int p8bitValue) {
		arr[index] = p8bitValue * 100;
	}

	/** Adds @value to the given stat for unit at @index, clamped to 0–10000. */
	public static final void addValue(int[] arr, int index, int value) {
		if (index < 0 || index >= unitCount) return;
		if (loadedHeroMana < 2) {
			if (value > 0 && arr == unitX2) {
				// Below a loadedHeroMana of 2, gains to unitX2 are halved, rounding down; e.g. 9
				// becomes 4.
				value >>= 1;
			}
		}
		// Values stay in 0–10000, so getLevel gives 0–100.
		int result = clamp(arr[index] + value, 0, 10000);
		arr[index] = result;

		// Each trigger is tried only until its flag is set.
		if (!isFlagSet(326)) tryTrigger(326, false, (arr == accelZ && value < 0), true, index, 221, unitSide[index], true, false);
		if (!isFlagSet(347)) tryTrigger(347, false, (arr == accelZ && result == 0 && getLevel(unitX2, index) > 0), true, index, 221, unitSide[index], true, false);
		if (!isFlagSet(348)) tryTrigger(348, false, (arr == accelZ && value > 0), true, index, 221, unitSide[index], false, true);
	}

	public static final void updateUnitState(int index, boolean visible) {
		byte type;
		if ((type = enemyKind[index]) < 0) return;
		byte side = unitSide[index];
		int mx = cellX[side][type];
		int nx = enemyX[index];
		setUnitActive(index, mx < nx, visible);
	}

	public static final void assignSlot(int index, byte position) {
		clearLink(index);
		byte cur_sect_num = (byte)(enemyKind[index] - 1);

		pieceLevels[index] = cur_sect_num;

		setUnitPosition(index, cur_sect_num, unitCol[index], unitRow[index], true);
		setUnitOrder(index, position);
		popMove(index);
	}

	// Unlink a unit from its paired entry (if any), by clearing unitPartner[index] and resetting the partner's unitPartner to -1.
	public static final void clearLink(int index) {
		byte link;
		if ((link = unitPartner[index]) >= 0) {
			unitPartner[link] = -1;
		}
		unitPartner[index] = -1;
	}

	// Switches the unit to @state once @ticks have passed since its last change.
	public static final boolean waitThenAct(int index, int ticks, byte state) {
		if (currentTick - enemyBirth[index] < ticks) return false;
		setUnitKind(index, state, true);
		return true;
	}

	public static final int getAge(int index, boolean refreshScram) {
		setUnitActive(index, enemyX[index] > 0, refreshScram);
		return currentTick - enemyBirth[index];
	}

	/** Finds a diagonal neighbour of kind 10 whose flag 128 differs from the unit's. */
	public static final int findNeighbor(int index, boolean absolute, byte r, byte c) {
		// @absolute looks down-left, otherwise up-right; neighbours beyond activeEnd are ignored.
		int row = absolute ? r+1 : r-1;
		int col = absolute ? c-1 : c+1;
		byte neighbour;
		if ((neighbour = getCell(unitSide[index], row, col)) >= 0 && neighbour <= activeEnd) {
			if (unitKind[neighbour] == 10 && hasUnitFlag(neighbour, 128) != hasUnitFlag(index, 128)) return neighbour;
		}
		return -1;
	}

	public static final void handleHit(int index, boolean powerFilter, boolean pwrAbility) {
		// At full level (10000) a unit older than 3 ticks retreats instead of expiring.
		if ((pwrAbility && getLevel(unitY2, index) == 100) || (powerFilter && getLevel(unitX2, index) == 100)) {
			if (currentTick - enemyBirth[index] > 3) {
				tryRetreatTo(index, false, 5);
				return;
			}
		}
		expireUnit(index, freeContentTimer);
	}

	/** Clears flag 2048 on every active unit. */
	public static final void markIdle() {
		int i = activeUnitCount;
		while (--i >= 0) {
			if (slotState[i] >= 0) {
				setUnitFlag(i, 2048, false, false);
			}
		}
	}

	public static final void updateExitFlags(int index, boolean state) {
		byte side;
		boolean nearA = hasCellFeature(side = unitSide[index], 1 + pieceLevels[index], 4);
		boolean nearB = hasCellFeature(side, 1 + pieceLevels[index], 5);
		setUnitFlag(index, 8192, nearA, false);
		setUnitFlag(index, 16384, nearB, false);
		// 4096 and flagTime change only when one exit is near; otherwise they keep their previous
		// values.
		if (nearA || nearB) {
			setUnitFlag(index, 4096, state, false);
			flagTime[index] = currentTick;
		}
	}

	/** Queues an action (packed as action << 16 | variant) unless one is pending and @force is false. */
	public static final void queueAction(int unit, int action, int variant, boolean force, boolean delayed) {
		// actionTime of -1 means nothing pending, as set by clearAction.
		if (!force && actionTime[unit] >= 0) {
			return;
		}
		// Delayed actions are due 10 ticks later.
		actionTime[unit] = currentTick + (delayed ? 10 : 0);
		// E.g. action 105, variant 0 packs to 6881280; variants must fit in 16 bits.
		actionData[unit] = action << 16 | variant;
		lastActionUnit = unit;
	}

	public static final void clearAction(int index) {
		actionData[index] = -1;
		actionTime[index] = -1;
	}

	public static final void chooseAction(int index, int seed, byte mood, byte health) {
		if (health == 100) {
			queueAction(index, 105, 0, false, false);
			return;
		}
		// Only a unit other than the last one queued gets this 1-in-20 action.
		if (index != lastActionUnit && randomMod(20) == 0) {
			queueAction(index, 110, seed % 1, false, false);
			return;
		}
		if (randomMod(5) == 0) {
			if (mood >= 50) {
				queueAction(index, 106, (mood - 50) * 0 / 50, false, false);
				return;
			}
			if (mood < 10) {
				queueAction(index, 104, randomMod(1), false, false);
			}
		}
	}

	public static final void setSwayLimit(int percent) {
		// Maps 0–100 percent to a limit of 60–100; e.g. 50 gives 80.
		swayLimit = 60 + 40 * percent / 100;
		swayAmount = 0;
	}

	/** Picks the pose frame for animation step @frame and moves the body on stepping frames. */
	public static final void updatePose(int frame, int direction) {
		int step;
		// Only steps 0–5, 24–29, 60–77, 84–89 and 120–155 animate; every other step holds frame 3.
		if ((step = frame & 0xff) >= 6 && (step < 24 || step > 29) && (step < 60 || step > 77) && (step < 84 || step > 89)
				&& (step < 120 || step > 155)) {
			poseFrame = 3;
			return;
		}
		// Base frame is 5 below step 6, 3 below 60, 0 below 84 or from 100, and 5 for 84–99.
		int base = step < 6 ? 5 : step < 60 ? 3 : step < 84 || step >= 100 ? 0 : 5;
		int phase;
		if ((phase = step % 6) < 2) {
			poseFrame = base;
		} else if (phase == 2) {
			poseFrame = base + 1;
			addSwayImpulse(step < 120 ? 40 : 5);
		} else if (phase < 5) {
			poseFrame = base + 2;
		} else {
			poseFrame = 3;
		}
		// Phases 1–3 of each 6-step cycle move the body 2 px toward @direction, so 6 px per cycle.
		if (phase >= 1 && phase <= 3) {
			int shift = direction == 0 ? 2 : -2;
			bodyOffsetX += shift;
			stepDistance += 2;
			poseShift = step < 64 ? 2 : 0;
		}
	}

	public static final void drawArm(Graphics graphics, int x, int y, int facing) {
		int dir = facing == 1 ? -1 : 1;
		int phase;
		swayPhase = phase = currentTick << 4;
		int ampX = 30 * swayAmount / 100;
		int ampY = 6 * swayAmount / 100;
		// + binds tighter than >>, so the offset is (wave + amp) / 2; at swayAmount 100, ampX is
		// 30 and ampY is 6.
		int dx = (wave(384 + phase % 512, ampX) + ampX >> 1) * dir;
		int dy = -(wave(128 + (phase << 1) % 512, ampY) - ampY) >> 1;
		// The shoulder sits 15 px to the facing side.
		int baseX = x + dir * 30 * 50 / 100;
		int baseY = y - 48;
		int tipX = baseX + dx;
		int tipY = baseY + dy;
		setColor(graphics, 15397588);
		drawLine(graphics, tipX, tipY, baseX, baseY - armOffset);
		drawFrame(graphics, 10, tipX, tipY, 3);
		// Sway advances once per drawn arm, so its rate follows the draw rate.
		updateSway();
	}

	private static final void updateSway() {
		if (swayImpulse > 0) {
			// While impulse is pending, sway grows 7 per call up to the limit; otherwise it decays
			// by 1.
			swayAmount = minOf(swayLimit, swayAmount + 7);
			swayImpulse = maxOf(0, swayImpulse - 7);
			return;
		}
		swayAmount = maxOf(0, swayAmount - 1);
	}

	private static final void addSwayImpulse(int amount) {
		int angle = swayPhase % 512;
		// Impulses are taken while sway is small or the phase lies outside 128–384 of the 512-step
		// cycle; pending impulse never exceeds 50.
		if (swayAmount < 50 || angle > 384 || angle < 128) {
			swayImpulse = minOf(50, swayImpulse + amount);
		}
	}

	public static final void startLineup() {
		buildLineup();
		currentRow = 0;
	}

	public static final void refreshLineupStat() {
		applyLineup();
		setStat(1, lineupValue());
	}

	public static final void advanceLineup() {
		moveLineup(nextRow(3, currentRow));
	}

	public static final void moveLineup(int step) {
		if (step != 0) {
			currentRow += step;
			int col = 4;
			while (--col >= 0) {
				byte slot;
				if ((slot = lineupSlot(currentRow, col)) >= 0) {
					// Even rows set flag 128, odd rows clear it.
					setUnitFlag(slot, 128, (currentRow & 1) == 0, false);
				}
			}
			setStat(1, lineupValue());
		}
	}

	public static final void advanceBonusLineup() {
		if (bonusRounds > 0 && cellCount3 > 0) {
			shiftLineup(nextRow(bonusRounds > 0 ? 2 : 1, currentRow));
		}
	}

	public static final void shiftLineup(int step) {
		if (step != 0) {
			currentRow += step;
			int col = 4;
			while (--col >= 0) {
				byte slot;
				if ((slot = lineupSlot(currentRow, col)) >= 0) {
					setUnitFlag(slot, 128, (currentRow & 1) == 0, false);
				}
			}
			refreshView(true);
		}
	}

	public static final void endLineup() {
		// currentRow must be -1 before the release, so no row is kept and no score is added; every
		// lineup unit is cleared.
		currentRow = -1;
		releaseLineup(-1);
	}

	public static final void buildLineup() {
		// Reseeded from the clock, so each lineup differs.
		Randomizer.random.setSeed(System.currentTimeMillis());
		resetLineup(freeCapacity());
		int expiring = countExpiring();
		// In mission 0 with loadedHeroMana 0, each row gets two units of group 4 and nothing else
		// is filled.
		if (missionIndex == 0 && loadedHeroMana == 0) {
			boolean easy = useEasyMode();
			int i = 3;
			while (--i >= 0) {
				setUnitGroup(fillLineupSlot(-1, 0 + i, 0, easy ? 1 : 2), (byte) 4);
				setUnitGroup(fillLineupSlot(-1, 0 + i, 0 + i, easy ? 1 : 2), (byte) 4);
			}
			return;
		}
		if (!isUnlocked(1)) {
			fillLineupSlot(-1, 0, 0, 1);
			fillLineupSlot(-1, 0, 0, 1);
			fillLineupSlot(-1, 0, 0, 1);
		}
		if (expiring == 0) {
			int i = 3;
			while (--i >= 0) {
				fillLineupSlot(-1, i, 0 + i, 1);
			}
		}
		if (isUnlocked(1) && isUnlocked(2)) {
			fillLineupSlot(-1, 1, 1 + randomMod(2), -1);
			fillLineupSlot(-1, 2, 1 + randomMod(2), -1);
		}
		int i = 4;
		// Four passes fill every remaining open slot of each row.
		while (--i >= 0) {
			fillLineupSlot(-1, 0, 0, -1);
			fillLineupSlot(-1, 1, 1, -1);
			fillLineupSlot(-1, 2, 2, -1);
		}
		int row = 3;
		while (--row >= 0) {
			// Counts are rebuilt per row so each row sees the groups already assigned.
			countGroups();
			int col = 4;
			while (--col >= 0) {
				byte slot;
				if ((slot = lineupSlot(row, col)) != -1 && slot != -2) {
					// Type 2 units balance on special counts first, others on total counts.
					if (attackCooldown[slot] == 2) {
						int group = smallestIndex(groupSpecialCounts);
						setUnitGroup((int) slot, (byte) group);
						groupSpecialCounts[group]++;
						groupCounts[group]++;
						continue;
					}
					int group = smallestIndex(groupCounts);
					setUnitGroup((int) slot, (byte) group);
					groupCounts[group]++;
				}
			}
		}
	}

	public static final byte lineupSlot(int row, int col) {
		return lineupSlots[row * 4 + col];
	}

	/** Releases the units of lineup row @row and clears the rest. */
	public static final void releaseLineup(int row) {
		int released = 0;
		int i = 12;
		while (--i >= 0) {
			byte unit;
			if ((unit = lineupSlots[i]) != -1 && unit != -2) {
				// Units of the kept row get order values 7, 6, 5, 4 from the highest slot down;
				// all other occupied slots are cleared.
				if (i / 4 == row) {
					setUnitFlag(unit, 1, false, false);
					computeCost(unit, 6, 7 - released);
					tryRetreatTo((int) unit, false, -1);
					released++;
					continue;
				}
				clearUnit(unit);
			}
		}
		// Score is paid only while a lineup row is active.
		if (currentRow >= 0) {
			int value;
			addScore(value = lineupValue());
			rewardTotal += value;
		}
	}

	public static final void countGroups() {
		fill(groupCounts, 5, (byte) 0);
		fill(groupSpecialCounts, 5, (byte) 0);
		int i = unitCount;
		while (--i >= 0) {
			byte group = unitGroup[i];
			// Only five groups exist; units with flag 1 are not counted.
			if (slotState[i] >= 0 && group >= 0 && !hasUnitFlag(i, 1)) {
				byte type = attackCooldown[i];
				groupCounts[group]++;
				if (type == 2) {
					groupSpecialCounts[group]++;
				}
			}
		}
	}

	/** Index of the smallest of the first five entries. */
	public static final int smallestIndex(byte[] values) {
		int best = 0;
		int lowest = Integer.MAX_VALUE;
		int i = 5;
		while (--i >= 0) {
			byte value;
			// Strict < while scanning down from 4, so ties go to the highest index; e.g.
			// {0,0,1,0,2} gives 3.
			if ((value = values[i]) < lowest) {
				best = i;
				lowest = value;
			}
		}
		return best;
	}

	/** Opens the first @open slots of every row and closes the others. */
	public static final void resetLineup(int open) {
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				// @open of 4 or more opens every slot; 0 or less, which freeCapacity can return,
				// closes them all.
				lineupSlots[row * 4 + col] = col < open ? (byte) -1 : (byte) -2;
			}
		}
	}

	/** Puts @unit (or a newly spawned one when -1) in the first free slot of @row. */
	public static final int fillLineupSlot(int unit, int row, int kind, int level) {
		int slot;
		if ((slot = firstFreeSlot(row)) >= 0) {
			// Returns -1 with nothing spawned when the row is full.
			int placed = unit == -1 ? spawnUnit(kind, level) : unit;
			lineupSlots[slot] = (byte) placed;
			return placed;
		}
		return -1;
	}

	public static final int freeCapacity() {
		int used = 0;
		int i = unitCount;
		while (--i >= 0) {
			if (slotState[i] >= 0) {
				used++;
			}
		}
		int capacity = 0;
		int room = roomCount;
		while (--room >= 0) {
			byte id;
			if ((id = roomIds[room]) >= 0 && roomState(id) == 0) {
				// Each room in state 0 holds 4 units; e.g. 3 rooms and 5 units give 7.
				capacity += 4;
			}
		}
		return capacity - used;
	}

	public static final int countExpiring() {
		int count = 0;
		int i = unitCount;
		while (--i >= 0) {
			// A timer of 1 means the unit is placed on the next tick.
			if (slotState[i] >= 0 && noiseTable[i] == 1) {
				count++;
			}
		}
		return count;
	}

	public static final int firstFreeSlot(int row) {
		int first;
		// Row 2 covers slots 8–11.
		int last = (first = row * 4) + 4 - 1;
		for (int slot = first; slot <= last; slot++) {
			if (lineupSlots[slot] == -1) {
				return slot;
			}
		}
		return -1;
	}

	public static final void resetEvent() {
		eventStartTick = -1;
		eventUnit = -1;
		eventTarget = 0;
		eventCount = 0;
		// Stage -1 means no event is running.
		eventStage = -1;
		for (int i = firstUnitIndex; i <= lastUnitIndex; i++) {
			if (slotState[i] >= 0 && hasUnitFlag(i, 1024)) {
				clearUnit(i);
			}
		}
	}

	public static final void triggerAlarm() {
		// Only starts when no event is running; each alarm costs 2000.
		if (eventStage == -1) {
			soundAlarm();
			nextEventStage();
			alarmCount++;
			alarmTotal++;
			addScore(-2000);
		}
	}

	/** True if there are at least 2000; otherwise prepares message 256. */
	public static final boolean canAfford() {
		boolean enough;
		if (!(enough = cash >= 2000)) {
			messageId = 256;
			messageText = formatMessage(messageId, moneyText(2000), null, null, null, null, null, null, null);
		}
		return enough;
	}

	/** Runs the current stage of the alarm event. */
	public static final void updateEvent() {
		int state;
		// The event allows 500 ticks when the alarm room is in state 0, else 100.
		int timeout = (state = roomState(roomIds[alarmRoom])) == 0 ? 500 : 100;
		int unit = eventUnit;
		int elapsed = currentTick - eventStartTick;
		switch (eventStage) {
			case -1:
				return;
			case 0:
				if (findAlarmUnit()) {
					nextEventStage();
					markIdle();
				}
				return;
			case 1:
				if (reachedWaypoint(unit)) {
					nextEventStage();
				}
				return;
			case 2:
				updateUnitState(unit, true);
				if (eventElapsed(10)) {
					markIdle();
					showPopup(zoneOf(unitSide[eventUnit]), 17, true);
				}
				return;
			case 3:
				if (eventDone() || elapsed > timeout) {
					nextEventStage();
				}
				return;
			case 4:
				if (eventElapsed(20)) {
					eventTarget = maxOf(1, minOf(state == 0 ? 4 : 2, guardCount(unitSide[unit])));
					eventCount = 0;
					startSearch();
				}
				return;
			case 5:
				if (currentTick % 22 == 0) {
					if (roomState(heroTypes[sideRoom[unitSide[unit]]]) == 0) {
						int found = 0;
						boolean done;
						if (elapsed > timeout) {
							done = true;
						} else {
							int inside = 0;
							int outside = 0;
							int i = unitCount;
							while (--i >= 0) {
								if (slotState[i] >= 0 && unitSide[i] == unitSide[unit]) {
									if (unitKind[i] == 6) {
										inside++;
										continue;
									}
									outside++;
								}
							}
							int total;
							// Done when every expected unit is inside (kind 6) with at least
							// eventCount present, or when fewer than eventCount remain and none is
							// outside; && binds tighter than ||.
							done = (total = inside + outside) >= eventCount && inside == eventCount || total < eventCount && outside == 0;
						}
						if (done) {
							escortUnit(unit);
							nextEventStage();
						}
						return;
					}
					if (sendOrder(unitSide[unit], (byte) 39, false, true, true) || eventElapsed(timeout)) {
						escortUnit(unit);
					}
				}
				return;
			case 6:
				if (currentTick % 33 == 0 && (sendOrder(unitSide[unit], (byte) 37, false, true, true) || eventElapsed(timeout))) {
					endEventPhase(-1);
				}
				return;
			case 7:
				if (currentTick % 66 == 0) {
					// After twice the timeout, remaining flagged units are removed outright.
					if (elapsed > timeout << 1) {
						for (int i = firstUnitIndex; i <= lastUnitIndex; i++) {
							if (slotState[i] >= 0 && hasUnitFlag(i, 1024)) {
								clearUnit(i);
							}
						}
					} else if (elapsed > timeout) {
						endEventPhase(-1);
					}
					// The event ends once no unit of the event side carries flag 1024.
					boolean finished = true;
					for (int i = firstUnitIndex; i <= lastUnitIndex; i++) {
						if (slotState[i] >= 0 && unitSide[i] == unitSide[unit] && hasUnitFlag(i, 1024)) {
							finished = false;
							break;
						}
					}
					if (finished) {
						if (eventUnit >= 0) {
							tryRetreatTo(eventUnit, true, 30);
						}
						eventStage = -1;
						eventFinished();
					}
					return;
				}
				return;
			default:
				return;
		}
	}

	/** Checked every 33 ticks: unit of kind 30 standing on waypoint 9 of the event's side. */
	public static final boolean reachedWaypoint(int index) {
		if (currentTick % 33 == 0) {
			byte side = unitSide[eventUnit];
			byte col = waypointCol[side][9];
			byte row = waypointRow[side][9];
			if (unitCol[index] == col && unitRow[index] == row && unitKind[index] == 30) {
				return true;
			}
		}
		return false;
	}

	public static final boolean findAlarmUnit() {
		int found = -1;
		for (int i = firstUnitIndex; i <= lastUnitIndex; i++) {
			// Picks the first unit whose side equals alarmRoom; eventUnit stays -1 when none is
			// found.
			if (slotState[i] >= 0 && unitSide[i] == alarmRoom) {
				found = i;
				break;
			}
		}
		eventUnit = found;
		return checkEventUnit();
	}

	public static final boolean checkEventUnit() {
		if (eventUnit >= 0) {
			if (waitUnit(eventUnit, 9, (byte) 30)) {
				return true;
			}
			// A unit that fails to reach waypoint 9 retreats and the stage does not advance.
			tryRetreatTo(eventUnit, true, 30);
		}
		return false;
	}

	public static final boolean sameSideAsEvent(int index) {
		if (eventUnit >= 0 && unitSide[eventUnit] == unitSide[index]) {
			return true;
		}
		return false;
	}

	public static final void lowerMorale(int index) {
		byte side;
		if (isLockedDown(side = unitSide[index])) {
			// Morale is not lowered during an event or a cutscene, and stays within 0–100.
			if (eventStage > -1 || isCutscene()) {
				return;
			}
			byte type = attackCooldown[index];
			morale[side] = (byte) clamp(morale[side] - moraleDelta[type], 0, 100);
		}
	}

	public static final void raiseMorale(int side) {
		// Morale rises by 4 only on sides not locked down.
		if (!isLockedDown(side)) {
			morale[side] = (byte) clamp(morale[side] + 4, 0, 100);
		}
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQPrison extends MIDlet implements Runnable {
    public static int checksum = 60;
    public static int X2;
    public static int score;
    public static int screenWidth;
    public static String currentText;
    public static int cursorX3;
    public static int cursorY2;
    public static int index;
    public static int bonusPoints2;
    private static byte[][] tileData;
    public static int flashPhase;
    public static int width;
    public static StringBuffer logBuffer;
    public static StringBuffer goalsBuffer;
    public static int height;
    public static int viewTop;
    public static int viewLeft;
    private static String statusText;
    public static int rating;
    public static int mapColumns;
    public static int ratingGoal;
    public static int mapRows;
    public static int hoveredEntity;
    public static int modeFlags;
    public static boolean inputLocked;
    public static byte currentScreenId;
    public static boolean bonusAwarded;
    public static int highlightedEntity;
    public static int entityCount;
    public static int entityCapacity;
    public static int firstInmate;
    public static int firstStaff;
    public static int lastInmate;
    public static int lastStaff;
    public static int dayTime;
    public static int[] entityKinds;
    public static byte[] entityPosts;
    public static int[] entityTargets;
    public static int[] entityPaths;
    public static byte[] entityRoles;
    public static int[] entityMood;
    public static int[] entityHealth;
    public static int[] entityHunger;
    public static byte[] entityDirections;
    public static byte[] entityFrames;
    public static byte[] entitySpeeds;
    public static byte[] entityCells;
    public static byte[] entityTimers;
    public static int pendingEvent;
    public static int eventTimer;
    public static int levelTimer;
    public static int cheatInput;
    public static int hudMode;
    public static int popupTimer;
    public static byte[][] levelMaps;
    public static int roomCount;
    public static String[] speakerNames;
    public static int roomCapacity;
    public static byte narratorId;
    public static byte[] roomConditions;
    public static int roundVisitors;
    public static int roundTransfers;
    public static int roundFights;
    public static int roundRepairs;
    public static int incidentCount;
    public static int escapeCount;
    public static int releaseCount;
    public static int injuryCount;
    public static byte reportStep;
    public static int targetPercent;
    public static int targetProfit;
    public static int activeEntityCount;
    public static int[] levelResources;
    public static int[] levelAssetRecords;
    public static int escapeCost;
    public static int releasePayout;
    public static int injuryCost;
    public static int wageCost;
    public static int bonusIncome;
    public static int buildCost;
    public static int upkeepCost;
    public static int miscCost;
    public static int startCash;
    public static int startAssets;
    public static int cash;
    public static byte[] levelFlags;
    public static byte[] levelTiles;
    public static byte[] levelObjects;
    public static int[] levelOffsets;
    public static int bonusAmount;
    public static int incidentPenalty;
    public static int injuryPenalty;
    public static int endAssets;
    public static int startWorth;
    public static int endWorth;
    public static int profit;
    public static int profitPercent;
    public static int incidentReward;
    public static byte portraitId;
    public static boolean roundEnding;
    public static int progressPoints;
    public static int roundCounter;
    public static int progressAtRoundStart;
    public static int unlockedBits;
    public static int alertBits;
    public static int messageTextId;
    public static int messageSpeaker;
    public static boolean messageBlocking;
    public static int incidentId;
    public static int activeIncident;
    public static boolean incidentRewardPending;
    public static int messageOption;
    public static byte[] levelDifficulty;
    public static int currentLevel;
    public static int summaryTextId;
    public static int scrollDirection;
    public static int transitionPhase;
    public static boolean cheatsEnabled;
    public static boolean cheatsUsed;
    public static int cheatTarget;
    public static boolean incidentsEnabled;
    public static int followedEntity;
    public static boolean effectsHidden;
    // Effect slots: type (-1 when free), start time, position and parameters
    private static byte[] effectTypes;
    private static int[] effectStartTimes;
    private static int[] effectXs;
    private static int[] effectYs;
    private static int[] effectParams;
    private static int[] effectExtras;
    public static int[] levelScores;
    public static int[] levelRecords;
    public static int roundEndTime;
    public static int reportPage;
    public static int reportPageCount;
    public static int reportLine;
    public static int reportLineCount;
    public static int reportTop;
    public static int reportLeft;
    public static int reportWidth;
    public static int reportHeight;
    public static int reportScroll;
    public static int reportScrollMax;
    public static int reportTimer;
    public static final int maxEntities;
    public static int screenX;
    public static int screenY;
    public static int transitionEndTime;
    public static String goalsText;
    public static final int[] bonusAmounts;
    public static final int[] levelValues;
    public static final int[] featureValues;
    public static final byte[] featureUnlockLevels;
    public static final int[] itemValues;
    public static final byte[] itemUnlockLevels;
    public static byte[] levelTargets;
    public static int progressTarget;
    public static final int maxRooms;
    public static final int maxLevels;
    public static boolean redrawNeeded;
    public static boolean transitionDone;
    public static byte bonusCount;

    public static final void startRound() {
        if (!isGameOver()) {
            prepareRound();
            roundVisitors = 0;
            roundTransfers = 0;
            resetCounters();
            progressAtRoundStart = progressPoints;
            // Cash and assets are captured before the upkeep charge, so the charge counts against
            // this round's profit.
            startCash = cash;
            startAssets = computeAssetValue();
            roundFights = 0;
            roundRepairs = 0;
            incidentCount = 0;
            escapeCount = 0;
            escapeCost = 0;
            releaseCount = 0;
            releasePayout = 0;
            injuryCount = 0;
            injuryCost = 0;
            wageCost = 0;
            bonusIncome = 0;
            buildCost = 0;
            upkeepCost = 0;
            miscCost = 0;
            if (pendingEvent != -1) {
                // Runs the event queued by endRound (0 after releases, 1 when entities remained),
                // then clears it so it runs only once.
                startPendingEvent(pendingEvent);
                pendingEvent = -1;
            }
            // Charge 15% of the asset value
            int i;
            // The counters were zeroed above, so upkeepCost holds only this charge. Assets worth
            // 20000 cost 3000.
            addMoney(-(i = startAssets * 15 / 100));
            upkeepCost += i;
            for (int staff = firstStaff; staff <= lastStaff; staff++) {
                // Slots with a negative kind are empty and skipped. The same test is used in every
                // entity loop.
                if (entityKinds[staff] >= 0) {
                    queueTask(entityPosts[staff], 40, 1, 1, true);
                    placeEntity((byte) staff, screenX, screenY);
                    setEntityState(staff, (byte) 30, true);
                }
            }
            int room = roomCount;
            while (--room >= 0) {
                roomConditions[room] = 100;
            }
            for (int inmate = firstInmate; inmate <= lastInmate; inmate++) {
                if (entityKinds[inmate] >= 0) {
                    adjustStat(entityMood, inmate, -1000);
                    setEntityFlag(inmate, 8, false, false);
                    setEntityFlag(inmate, 2048, false, false);
                    byte b1;
                    // Inmates with roles 20 to 22 are released at the start of each round.
                    if ((b1 = entityRoles[inmate]) >= 20 && b1 <= 22) {
                        releaseEntity(false, inmate);
                    }
                }
            }
            highlightedEntity = -1;
        }
        // Runs even when the game is over, so the ending flag never stays set.
        roundEnding = false;
        setHintState(342, false);
        refreshView();
    }

    public static final void endRound() {
        roundEndTime = currentTime();
        pauseSimulation();
        closeDialogs();
        setGameMode(4);
        activeEntityCount = 0;
        int entity = entityCount;
        while (--entity >= 0) {
            if (entityKinds[entity] >= 0) {
                // Entities with this flag get animation 0 and are left out of the active count.
                if (hasEntityFlag(entity, 131072)) {
                    setEntityAnimation(entity, 0, -1, -1);
                    continue;
                }
                setEntityAnimation(entity, 1, -1, -1);
                activeEntityCount++;
            }
        }
        // Releases take precedence: the release report is shown and event 0 is queued even if
        // other entities are active.
        if (releaseCount > 0) {
            pendingEvent = 0;
            showReport(1, releasePayout);
        } else if (activeEntityCount > 0) {
            pendingEvent = 1;
        }
        reportStep = 0;
    }

    public static final void computeRoundResults() {
        setGameMode(0);
        resumeSimulation();
        addMoney(releasePayout);
        int bonusIndex;
        // The bonus index comes from roundCounter before it is incremented below.
        bonusAwarded = isBonusEarned(bonusIndex = bonusIndexFor(roundCounter));
        if (bonusAwarded) {
            addMoney(bonusAmounts[bonusIndex]);
            bonusCount++;
        }
        roundCounter++;
        if (!isTrialMode()) {
            saveProgress();
        }
        int i;
        endAssets = i = computeAssetValue();
        levelAssetRecords[currentLevel] = i;
        startWorth = startCash + startAssets;
        endWorth = cash + i;
        profit = endWorth - startWorth;
        // Startcash 10000 plus startAssets 20000 gives startWorth 30000. An endWorth of 33000 then
        // makes profit 3000 and profitPercent 10. startWorth must not be zero.
        profitPercent = 100 * profit / startWorth;
        byte target = levelTarget(currentLevel);
        // With a target of 20, a 10% profit gives targetPercent 50, capped at 100. targetProfit is
        // max(20*30000/100, 3000) = 6000. The target must not be zero.
        targetPercent = minOf(profitPercent * 100 / target, 100);
        targetProfit = maxOf(target * startWorth / 100, profit);
        if (!isTrialMode()) {
            updateHighScores();
        }
        if (isCampaignMode() && !isTrialMode()) {
            unlockNextLevel();
        }
        // Recomputed from the same index used for the payout above.
        bonusAmount = bonusAwarded ? bonusAmounts[bonusIndex] : 0;
        // These penalties are computed after profit and are not taken from cash here.
        incidentPenalty = incidentCount * 2500;
        injuryPenalty = injuryCount * 2000;
        if (isCampaignMode()) {
            recordLevelResult(currentLevel, profit);
        }
    }

    public static final void showEventSummary() {
        if (incidentCount > 0 && escapeCount > 0) {
            summaryTextId = 267;
        } else if (incidentCount > 0) {
            summaryTextId = 265;
        } else if (escapeCount > 0) {
            summaryTextId = 266;
        }
        showScreen(75);
    }

    public static final void showPlainSummary() {
        summaryTextId = 264;
        showScreen(75);
    }

    public static final void requestRedraw() {
        redrawNeeded = true;
    }

    public static final void changeLevel(int i) {
        // A zero delta leaves the level and its loaded data unchanged.
        if (i != 0) {
            currentLevel += i;
            loadLevelData(levelTiles, levelObjects, levelOffsets, 7, levelResources[currentLevel]);
        }
    }

    // Moves a selection between min and max by the pressed direction; returns the step taken
    public static final int scrollSelection(int min, int max, int current) {
        int direction;
        // Moves only if the key points inward from the current end. At min moving down, or at max
        // moving up, it returns 0 and nothing changes.
        if ((direction = keyToDirection(lastKey())) < 0 && current > min || direction > 0 && current < max) {
            scrollDirection = direction;
            playMoveSound();
            refreshList();
            // Flags the edge when this step lands on min or max. With min 0, current 1 and
            // direction -1, the selection reaches 0.
            if (direction < 0 && current == min + 1 || direction > 0 && current == max - 1) {
                setAtEdge(true);
            }
            return direction;
        }
        return 0;
    }

    public static final int scrollPage(int count, int current) {
        int direction;
        // Pages run from 0 to count-1. A transition starts only when the page actually changed.
        if ((direction = scrollSelection(0, count - 1, current)) != 0) {
            startPageTransition();
        }
        return direction;
    }

    public static final void startPageTransition() {
        // The transition ends 550 ms from now.
        transitionEndTime = currentTime() + 550;
        transitionPhase = flashPhase;
        transitionDone = false;
        redrawNeeded = true;
        prepareTransition();
        showScreen(73);
    }

    public static final byte levelTarget(int level) {
        return levelTargets[levelTargetSlot(level)];
    }

    // Ten target entries per level, picked by the level's difficulty
    public static final int levelTargetSlot(int level) {
        // Level 2 with difficulty 3 uses slot 23. Difficulty must stay between 0 and 9, or it
        // reads the next level's entries.
        return level * 10 + levelDifficulty[level];
    }

    public static final void setLevelTarget(int level, byte target) {
        int i1 = levelTargetSlot(level);
        levelTargets[i1] = target;
    }

    public static final String buildGoalsText() {
        if (!isCampaignMode()) {
            if (isGameOver()) {
                return getText(249);
            }
            return getText(316);
        }
        String s = null;
        String s1 = null;
        String s2 = null;
        int i = -1;
        for (int i1 = 0; i1 < 4; i1++) {
            int i2 = featureValues[i1];
            // Takes the first feature that is still locked and whose unlock level has been
            // reached.
            if (!isFeatureUnlocked(i1) && currentLevel >= featureUnlockLevels[i1]) {
                i = i2;
                break;
            }
        }
        for (int i1 = 0; i1 < 3; i1++) {
            int i2 = itemValues[i1];
            // An item replaces that value only if it is cheaper or no feature qualified. The first
            // such item wins.
            if (!isItemUnlocked(i1) && currentLevel >= itemUnlockLevels[i1] && (i < 0 || i2 < i)) {
                i = i2;
                break;
            }
        }
        if (i >= 0) {
            s = valueText(i);
        }
        if (rating < ratingGoal) {
            s1 = valueText(levelTarget(currentLevel));
        }
        // Levels 3 and up never show a next-level goal. levelValues is indexed one past the
        // current level.
        if (currentLevel < 3 && !isLevelUnlocked(currentLevel + 1)) {
            s2 = valueText(levelValues[currentLevel + 1]);
        }
        goalsBuffer.setLength(0);
        goalsBuffer.append(isGameOver() ? getText(249) : getText(250));
        if (s != null) {
            // Each goal is preceded by two '|' characters, as in the message text.
            goalsBuffer.append('|');
            goalsBuffer.append('|');
            goalsBuffer.append(formatText(251, s, null, null, null, null, null, null, null));
        }
        if (s1 != null) {
            goalsBuffer.append('|');
            goalsBuffer.append('|');
            goalsBuffer.append(formatText(252, s1, null, null, null, null, null, null, null));
        }
        if (s2 != null) {
            goalsBuffer.append('|');
            goalsBuffer.append('|');
            goalsBuffer.append(formatText(253, s2, null, null, null, null, null, null, null));
        }
        return goalsBuffer.toString();
    }

    public static final String buildMessageText() {
        int speaker;
        // Negative speakers and the narrator show the text without a name prefix.
        if ((speaker = messageSpeaker) >= 0 && speaker != narratorId) {
            logBuffer.setLength(0);
            logBuffer.append(speakerNames[speaker]);
            logBuffer.append(":");
            logBuffer.append('|');
            logBuffer.append('|');
            logBuffer.append(getText(messageTextId));
            return logBuffer.toString();
        }
        return getText(messageTextId);
    }

    /**
     * i must be between 0 and 31, since it is a bit index in an int.
     */
    public static final void setAlertBit(int i, boolean z) {
        if (z) {
            alertBits |= 1 << i;
            return;
        }
        alertBits &= ~(1 << i);
    }

    public static final boolean hasUnlockBit(int i) {
        if ((unlockedBits & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean hasAlerts() {
        if (alertBits != 0) {
            return true;
        }
        return false;
    }

    public static final boolean hasMessage() {
        if (messageTextId >= 0) {
            return true;
        }
        return false;
    }

    public static final void closeMessage() {
        // Saved before messageTextId is cleared, because it decides which follow-up hint is
        // queued.
        int textId = messageTextId;
        hideMessageBox();
        messageTextId = -1;
        messageBlocking = false;
        messageOption = -1;
        incidentId = -1;
        if (activeIncident >= 0) {
            // The reward is paid before finishIncident runs, and only when it is pending.
            if (incidentRewardPending) {
                addMoney(incidentReward);
            }
            finishIncident(activeIncident);
            activeIncident = -1;
            incidentRewardPending = false;
        }
        resumeAfterMessage();
        // Hint 352 is queued until it has been seen; 351 is queued only after that.
        if (!isHintSeen(352)) {
            queueHint(352, false, textId == 350, true, speakerPortrait(narratorId), -1, -1, false, false);
            return;
        }
        if (!isHintSeen(351)) {
            queueHint(351, false, textId == 352, true, speakerPortrait(narratorId), -1, -1, false, false);
        }
    }

    public static final void openMessage(int textId, boolean blocking, int option, int speaker) {
        AppTHQPrison.messageTextId = textId;
        AppTHQPrison.messageSpeaker = speaker;
        AppTHQPrison.messageBlocking = blocking;
        AppTHQPrison.messageOption = option;
        showScreen(76);
    }

    public static final boolean startIncident(int id) {
        // Every call counts as an incident for the round summary. The method always returns true.
        incidentCount++;
        AppTHQPrison.incidentId = id;
        activeIncident = id;
        pauseForIncident();
        showScreen(77);
        return true;
    }

    public static final void initCheats() {
        String s;
        // Enabled only when the property exists and reads exactly "TRUE" after trimming. The test
        // is case-sensitive.
        cheatsEnabled = (s = readProperty("Enable-Cheats")) != null && "TRUE".equals(s.trim());
        cheatTarget = -1;
    }

    public static final void applyCheat(int i) {
        if (cheatsEnabled) {
            boolean handled = true;
            int screen = currentScreen();
            if (i == 37671) {
                if (screen == 15) {
                    showPlainSummary();
                }
            } else if (i == 26422) {
                endLevel(false);
            } else if (i == 17539) {
                int i1 = 0;
                addMoney(15000);
                bonusIncome += 15000;
            } else {
                switch (i) {
                    case 119:
                        // Toggles: the first use picks the hovered entity, and the next use clears
                        // the target.
                        if (cheatTarget < 0) {
                            cheatTarget = hoveredEntity;
                            break;
                        }
                        cheatTarget = -1;
                        break;
                    case 134:
                        refreshDisplay();
                        break;
                    case 4626:
                        break;
                    case 9284:
                        {
                            int entity = entityCount;
                            while (--entity >= 0) {
                                if (entityKinds[entity] >= 0) {
                                    adjustStat(entityMood, entity, -10000);
                                }
                            }
                            break;
                        }
                    case 9286:
                        {
                            int entity = entityCount;
                            while (--entity >= 0) {
                                if (entityKinds[entity] >= 0) {
                                    adjustStat(entityMood, entity, 10000);
                                }
                            }
                            break;
                        }
                    case 12868:
                        adjustStat(entityMood, cheatTarget, -2500);
                        break;
                    case 12902:
                        adjustStat(entityHunger, cheatTarget, -2500);
                        break;
                    case 13096:
                        adjustStat(entityHealth, cheatTarget, -2500);
                        break;
                    case 14114:
                        removeEntity(cheatTarget, true);
                        cheatTarget = -1;
                        updateEntityCount();
                        break;
                    case 16964:
                        adjustStat(entityMood, cheatTarget, 2500);
                        break;
                    case 16998:
                        adjustStat(entityHunger, cheatTarget, 2500);
                        break;
                    case 17192:
                        adjustStat(entityHealth, cheatTarget, 2500);
                        break;
                    case 29830:
                        followedEntity = -1;
                        refreshDisplay();
                        break;
                    case 30579:
                        if (cheatTarget < AppTHQPrison.entityCount && cheatTarget >= 0) {
                            setStat(entityMood, cheatTarget, 0);
                            setStat(entityHunger, cheatTarget, 0);
                        }
                        break;
                    case 30822:
                        endLevel(true);
                        break;
                    case 33891:
                        {
                            // Move progress halfway to the target
                            int i1 = progressPoints - progressAtRoundStart;
                            // With a round-start value of 100, a current value of 140 and a target
                            // of 100, the gain is 40 and 60 remains, so progress becomes 170.
                            int i2 = progressTarget - i1;
                            progressPoints = progressAtRoundStart + i1 + i2 * 50 / 100;
                            break;
                        }
                    case 78641:
                        effectsHidden = !effectsHidden;
                        break;
                    case 7566179:
                        incidentsEnabled = false;
                        break;
                    case 7566182:
                        incidentsEnabled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
            }
            // Any recognised code marks cheats as used, including codes that do nothing on the
            // current screen.
            cheatsUsed |= handled;
        }
    }

    public static final void spawnBurstEffect(int x, int y, boolean flag, boolean large) {
        addEffect((byte) 10, x, y, flag ? 1 : 0, large ? 1 : 0);
    }

    public static final void spawnSmoke(int i, int i1, int i2) {
        addEffect((byte) 1, i, i1, i2, 0);
    }

    public static final void spawnFire(int i, int i1, int i2) {
        addEffect((byte) 2, i, i1, i2, 0);
    }

    public static final void spawnSteam(int i, int i1) {
        addEffect((byte) 3, i, i1, 0, 0);
    }

    public static final void spawnSplash(int i, int i1) {
        addEffect((byte) 4, i, i1, 0, 0);
    }

    public static final void spawnExplosion(int i, int i1) {
        addEffect((byte) 5, i, i1, 0, 0);
    }

    public static final void spawnSparkles(int i, int i1) {
        addEffect((byte) 8, i, i1, 0, 0);
    }

    public static final void spawnDebris(int i, int i1) {
        addEffect((byte) 6, i, i1, 0, 0);
    }

    public static final void spawnValueEffect(int i, int i1, int i2) {
        // The parameter is 5% of the value: 2000 gives 100.
        addEffect((byte) 7, i, i1, i2 * 5 / 100, 0);
    }

    // Stores the effect in the first free slot; returns the slot or -1 when all are taken
    public static final int addEffect(byte type, int i, int i1, int i2, int i3) {
        int i4 = -1;
        for (int i5 = 0; i5 < 20; i5++) {
            if (effectTypes[i5] == -1) {
                i4 = i5;
                break;
            }
        }
        // With all 20 slots taken, the new effect is dropped.
        if (i4 == -1) {
            return i4;
        }
        effectTypes[i4] = type;
        effectXs[i4] = i;
        effectYs[i4] = i1;
        effectParams[i4] = i2;
        effectExtras[i4] = i3;
        // The start time feeds both the lifetime and the random seed used when drawing.
        effectStartTimes[i4] = frameTime();
        return i4;
    }

    public static final void initEffects() {
        // The arrays are created once; later calls only free every slot.
        if (effectTypes == null) {
            effectTypes = new byte[20];
            effectStartTimes = new int[20];
            effectXs = new int[20];
            effectYs = new int[20];
            effectParams = new int[20];
            effectExtras = new int[20];
        }
        clearEffects();
    }

    public static final void clearEffects() {
        // Does nothing until initEffects has allocated the slots.
        if (effectTypes != null) {
            for (int i = 0; i < 20; i++) {
                effectTypes[i] = -1;
            }
        }
    }

    public static final int effectDuration(int i) {
        switch (effectTypes[i]) {
            case 1:
                return 3000;
            case 2:
                return 3000;
            case 3:
                return 2000;
            case 4:
                return 1000;
            case 5:
                return 600;
            case 6:
                return 800;
            case 7:
                return 800;
            case 8:
                return 1200;
            case 9:
                return 2000;
            case 10:
                return 500;
            default:
                // Types without their own entry last 1000 ms. Type 9 lasts 2000 ms but draws
                // nothing.
                return 1000;
        }
    }

    public static final void removeEffect(int i) {
        effectTypes[i] = -1;
    }

    public static final void drawEffects(Graphics graphics) {
        if (effectTypes == null) {
            return;
        }
        int i = frameTime();
        for (int i1 = 0; i1 < 20; i1++) {
            // Only positive types are drawn. -1 marks a free slot, and type 0 is never drawn.
            if (effectTypes[i1] > 0) {
                // A smoke effect (3000 ms) that is 1500 ms old is at 512. At 3000 ms it reaches
                // 1024 and its slot is freed.
                int i2;
                // Progress runs from 0 to 1024 over the effect's lifetime
                if ((i2 = (i - effectStartTimes[i1] << 10) / effectDuration(i1)) < 1024) {
                    drawEffect(graphics, i2, i1);
                } else {
                    // Slots are released only here, so an effect lasts until the first draw after
                    // its duration has passed.
                    removeEffect(i1);
                }
            }
        }
    }

    public static final void drawEffect(Graphics graphics, int i, int i1) {
        if (effectsHidden) {
            return;
        }
        // toScreen sets screenX and screenY, which every case below reads, so it must run first.
        toScreen(effectXs[i1], effectYs[i1]);
        switch (effectTypes[i1]) {
            case 1:
                drawSmoke(graphics, screenX, screenY, i, effectStartTimes[i1], effectParams[i1]);
                return;
            case 2:
                drawFire(graphics, screenX, screenY, i, effectStartTimes[i1], effectParams[i1]);
                return;
            case 3:
                drawSteam(graphics, screenX, screenY, i, effectStartTimes[i1]);
                return;
            case 4:
                drawSplash(graphics, screenX, screenY, i, effectStartTimes[i1]);
                return;
            case 5:
                drawExplosion(graphics, screenX, screenY, i, effectStartTimes[i1]);
                return;
            case 6:
                drawScatter(graphics, screenX, screenY, i, effectStartTimes[i1], 27, 32, 32, 3);
                return;
            case 7:
                drawValueEffect(graphics, screenX, screenY, i, effectStartTimes[i1], effectParams[i1]);
                return;
            case 8:
                drawScatter(graphics, screenX, screenY, i, effectStartTimes[i1], 28, 16, 16, 3);
                return;
            case 9:
                return;
            case 10:
                drawBurstEffect(screenX, screenY, i, effectParams[i1] == 1, effectExtras[i1] == 1);
                break;
            default:
                break;
        }
    }

    public static final void drawParticle(Graphics graphics, int i, int i1, int i2, int i3) {
        drawSprite(graphics, 29 + i2, i, i1, i3);
    }

    // Random draws are skipped for hidden particles so the sequence stays the same every frame
    public static final void drawParticleStream(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        // Seeding from the effect's start time gives each effect its own pattern, and that pattern
        // repeats exactly on every redraw.
        seedRandom(i3);
        for (int i7 = 0; i7 < 5; i7++) {
            int i8;
            // Particles trail each other by 102 progress units (512/5). Each is visible only while
            // its own phase is strictly between 0 and 512, so at progress 300 particles 0 to 2 are
            // shown.
            if ((i8 = i2 - (i7 << 9) / 5) > 0 && i8 < 512) {
                int i9 = i1 - (i8 * 16 >> 7);
                int i10 = i + (((nextRandom() >> 4) % 16 - 8) * i8 >> 9) + (sinScaled((nextRandom() >> 3 & 0x1ff) + i8, 8) * i8 >> 9);
                // When a sprite is given, even-numbered particles use it and odd ones draw sparks.
                // Smoke passes -1, so all of its particles are sparks.
                if (i5 != -1 && (i7 & 1) == 0) {
                    drawParticle(graphics, i10, i9, i5, i8 >> 4);
                    advanceRandom();
                } else {
                    // The threshold drops by 50 before every spark, so later sparks in the same
                    // frame are less likely to switch to frame 1.
                    i4 -= 50;
                    int i11 = i6;
                    if ((nextRandom() >> 3) % 25 < i4) {
                        i11 = 1;
                    }
                    drawSpark(graphics, i10, i9, i11);
                }
            } else {
                // A hidden particle advances the generator three times, the same as a drawn one:
                // two draws for its position plus one in either the sprite or the spark branch.
                // This keeps later particles on the same values.
                advanceRandom();
                advanceRandom();
                advanceRandom();
            }
        }
    }

    private static final void drawSpark(Graphics graphics, int i, int i1, int i2) {
        drawSprite(graphics, 24, i, i1, i2);
    }

    public static final void drawSmoke(Graphics graphics, int i, int i1, int i2, int i3, int i4) {
        i += 8;
        i1 -= 4;
        drawParticleStream(graphics, i, i1, i2, i3, i4, -1, 0);
    }

    public static final void drawFire(Graphics graphics, int i, int i1, int i2, int i3, int i4) {
        i1 -= 16;
        drawParticleStream(graphics, i, i1, i2, i3, i4, 1, 3);
    }

    public static final void drawSteam(Graphics graphics, int i, int i1, int i2, int i3) {
        seedRandom(i3);
        i1 -= 32;
        int i4 = i1 - 16 - sinScaled(i2, 4);
        i1 -= 8;
        drawSpark(graphics, i, i4, 4);
        for (int i5 = 0; i5 < 5; i5++) {
            int i6;
            if ((i6 = i2 - (i5 << 8) / 5) > 0 && i6 < 768) {
                int i7 = i1 - i6 * 16 / 768 + sinScaled(i6 + 128, 8);
                int i8;
                drawParticle(graphics, i + sinScaled((i8 = i6 + 128) + 128, 8), i7, 2, i6 * 6 / 768);
            }
        }
    }

    public static final void drawExplosion(Graphics graphics, int i, int i1, int i2, int i3) {
        seedRandom(i3);
        for (int i4 = 0; i4 < 3; i4++) {
            int i5;
            if ((i5 = i2 - (i4 << 8) / 3) > 0 && i5 < 768) {
                int i6 = nextRandom() >> 3;
                int i7 = i5 * (16 + (nextRandom() >> 3) % 8) / 768;
                int i8 = i + sinScaled(i6 + 128, i7);
                int i9 = i1 + sinScaled(i6, i7);
                if ((nextRandom() >> 3 & 0xff) < 180) {
                    drawSprite(graphics, 26, i8, i9, i5 >> 6);
                } else {
                    drawSpark(graphics, i8, i9, 2);
                }
            } else {
                // Each explosion piece uses three draws (angle, radius, sprite choice). A piece
                // outside its window therefore skips three to keep the others stable.
                advanceRandom();
                advanceRandom();
                advanceRandom();
            }
        }
        // The centre flash lasts until progress 550 and steps through frames 0, 1 and 2, one every
        // 200 units.
        if (i2 < 550) {
            drawSprite(graphics, 25, i, i1, i2 / 200);
        }
    }

    public static final void drawSplash(Graphics graphics, int i, int i1, int i2, int i3) {
        seedRandom(i3);
        i1 -= 40;
        for (int i4 = 0; i4 < 5; i4++) {
            int i5;
            if ((i5 = i2 - (i4 << 8) / 5) > 0 && i5 < 768) {
                drawParticle(graphics, i + (((nextRandom() >> 3) % 64 - 32) * (i5 + 128) >> 10), i1 - sinScaled(i5 / 3, 16) + (8 * i5 * i5 >> 19),
                        0, i5 >> 7);
            } else {
                // Each splash drop uses one draw, so one skip keeps the remaining drops aligned.
                advanceRandom();
            }
        }
    }

    public static final void drawScatter(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        seedRandom(i3);
        drawScatterFrames(graphics, i, i1, i2, i4, i5, i6, i7);
    }

    public static final void drawScatterFrames(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i - (i4 >> 1);
        int i8 = i1 - (i5 >> 1);
        int i9 = i6;
        while (--i9 >= 0) {
            int i10;
            // Pieces run from the last index down, each starting 256/count later. The frame,
            // i10*7/768, ranges from 0 to 6 over the visible window.
            if ((i10 = i2 - (i9 << 8) / i6) > 0 && i10 < 768) {
                // The width and height must be nonzero, since they are used as remainder divisors.
                drawSprite(graphics, i3, i7 + (nextRandom() >> 3) % i4, i8 + (nextRandom() >> 3) % i5, i10 * 7 / 768);
                continue;
            }
            // Two draws (x and y offset) are used up per piece, whether or not it is drawn.
            advanceRandom();
            advanceRandom();
        }
    }

    public static final void drawBurstEffect(int i, int i1, int i2, boolean z, boolean z1) {
        // The large form doubles the size from 16 to 32 and uses a different colour.
        drawBurst(i, i1, z1 ? 32 : 16, z ? 1 : 0, z1 ? 6750054 : 16777215, i2, 1024);
    }
}

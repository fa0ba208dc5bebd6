import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet whose game state lives in static fields; the entity, character and object arrays are
 * parallel and share one entity index.
 */
public class AppTHQPrison extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static int frameTime;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState;
    public static int nextGameState;
    public static int stateTimer;
    public static int menuIndex;
    public static boolean paused;
    private static byte[][][] resourceData;
    private static byte[] saveBuffer;
    private static Thread[] threads;
    public static int frameCounter;
    public static int keyState;
    private static String statusText;
    public static int gameMode;
    public static int dayStart;
    public static int dayTime;
    public static int transitionDuration;
    public static int transitionFrom;
    public static int transitionTo;
    public static int transitionStartTime;
    public static int lastLightningTime;
    public static boolean lightningActive;
    public static int shootingStarX;
    public static int shootingStarY;
    public static int shootingStarAngle;
    public static int lastShootingStarTime;
    public static boolean shootingStarActive;
    public static int activeIndex;
    public static int activeUnit;
    private static int baseY;
    public static int entityCount;
    public static int castleDim;
    public static int objectLimit;
    public static int castleDimEnd;
    public static int characterLimit;
    public static byte saveSlot;
    public static byte[][] roomTiles;
    public static int[] entityPosX;
    public static byte[] entityType;
    public static byte[] entityState;
    public static int[] entityPosY;
    public static int[] entityTargetX;
    public static int[] entityTargetY;
    public static int[] entityTimer;
    public static byte[] entityDirection;
    public static byte[] entityFrame;
    public static byte[] entityRoom;
    public static int[] characterHealth;
    public static int[] characterEnergy;
    public static int[] characterMoney;
    public static int[] characterRespect;
    public static byte[] characterMood;
    public static byte[] characterGang;
    public static int[] characterStrength;
    public static int[] characterAgility;
    public static int[] characterIntelligence;
    public static int[] characterCharisma;
    public static int[] characterExperience;
    public static byte[] characterLevel;
    public static byte[][] characterInventory;
    public static byte[][] characterInventoryCount;
    public static int[] characterTaskTimer;
    public static int[] characterTaskTarget;
    public static int[] characterTaskProgress;
    public static byte[] characterTask;
    public static byte[] objectKind;
    public static byte[] objectOwner;
    public static int[] objectOffsetX;
    public static int[] objectOffsetY;
    public static int[] objectOffsetZ;
    public static byte[] objectHealth;
    public static byte[] objectLock;
    public static byte[] objectAlarm;
    public static byte[] objectLight;
    public static byte[] objectDoor;
    public static byte[] objectGuard;
    public static byte[] objectKeyId;
    public static byte[] objectTrap;
    public static byte[] objectVisible;
    public static int[] objectTimer;
    public static byte[] objectTargetRoom;
    public static byte[] objectTargetSlot;
    public static int totalPlayTime;
    public static int difficulty;
    public static int soundVolume;
    public static int musicVolume;
    public static byte tutorialStep;
    public static int questProgress;
    public static int questTimer;
    public static final short[] lookupTable;
    public static int loadedVersion;
    public static int progressFlags;
    public static int dayCount;
    public static int weatherState;
    public static byte[][] roomSlotType;
    public static byte[][] roomSlotState;
    public static byte[][] roomSlotOwner;
    public static byte[][] roomSlotX;
    public static byte[][] roomSlotY;
    public static int[][] roomSlotTimer;
    public static int[][] roomSlotValue;
    public static int[][] roomSlotTarget;
    public static int roomCount;
    public static byte[] roomType;
    public static byte[] roomState;
    public static String[] roomNames;
    public static byte[] roomOwner;
    public static byte[] roomLock;
    public static int selectedRoom;
    public static byte cursorRow;
    public static byte cursorColumn;
    public static int playerMoney;
    public static byte[] roomLight;
    public static int escapeAttempts;
    public static int fightsWon;
    public static int fightsLost;
    public static int itemsCrafted;
    public static int tasksDone;
    public static int friendsMade;
    public static int distanceWalked;
    public static int moodLevel;
    public static int moneyEarned;
    public static int moneySpent;
    public static int hoursSlept;
    public static int mealsEaten;
    public static int workoutCount;
    public static int booksRead;
    public static int searchesSurvived;
    public static int daysInSolitary;
    public static int contrabandFound;
    public static int tunnelProgress;
    public static int alertLevel;
    public static int playTimeSeconds;
    public static int chapter;
    public static int score;
    public static int currentLevel;
    public static int messageCount;
    public static boolean soundEnabled;
    public static int savedDate;
    public static int savedTime;
    public static int savedChecksum;

    /**
     * Reads a save image starting at offset i and returns the offset just past the last byte read.
     * Fields are read in a fixed order, and arrays are walked from the highest index down, so the
     * writer must emit them the same way or every later field shifts.
     */
    public static final int loadGameState(byte[] data, int i) {
        // With no save present the game restarts from scratch and the offset is returned
        // unchanged.
        if (isSaveEmpty()) {
            resetAndRestart();
            return i;
        }
        int header = readInt(data, i);
        i += 4;
        // saved data must start with this marker
        if (header != 100076) {
            // A bad header still returns the offset advanced past its 4 bytes.
            resetAndRestart();
            return i;
        }
        // The header block is 16 bytes: marker, date, time and checksum, each a 4-byte int.
        savedDate = readInt(data, i);
        i += 4;
        savedTime = readInt(data, i);
        i += 4;
        savedChecksum = readInt(data, i);
        i += 4;
        playTimeSeconds = readInt(data, i);
        i += 4;
        // Counters read with readByte take one byte in the save, so values beyond a byte's range
        // do not survive a save and load.
        chapter = readByte(data, i);
        i++;
        score = readInt(data, i);
        i += 4;
        escapeAttempts = readByte(data, i);
        i++;
        fightsWon = readByte(data, i);
        i++;
        fightsLost = readByte(data, i);
        i++;
        itemsCrafted = readByte(data, i);
        i++;
        moneyEarned = readInt(data, i);
        i += 4;
        tasksDone = readByte(data, i);
        i++;
        moneySpent = readInt(data, i);
        i += 4;
        friendsMade = readByte(data, i);
        i++;
        distanceWalked = readInt(data, i);
        i += 4;
        hoursSlept = readInt(data, i);
        i += 4;
        mealsEaten = readInt(data, i);
        i += 4;
        workoutCount = readInt(data, i);
        i += 4;
        booksRead = readInt(data, i);
        i += 4;
        searchesSurvived = readInt(data, i);
        i += 4;
        daysInSolitary = readInt(data, i);
        i += 4;
        contrabandFound = readInt(data, i);
        i += 4;
        tunnelProgress = readInt(data, i);
        i += 4;
        totalPlayTime = readInt(data, i);
        i += 4;
        difficulty = readByte(data, i);
        i++;
        soundVolume = readByte(data, i);
        i++;
        musicVolume = readByte(data, i);
        i++;
        tutorialStep = readByte(data, i);
        i++;
        questProgress = readInt(data, i);
        i += 4;
        questTimer = readInt(data, i);
        i += 4;
        // The room and entity counts come from the current state, not from the data, so they must
        // match the counts in force when the save was written.
        int room = roomCount;
        // Each room takes 256 bytes: 81 tiles, then 10 slots of 17 bytes (5 bytes plus three
        // ints), then 5 trailing bytes.
        while (--room >= 0) {
            int tile = 81;
            while (--tile >= 0) {
                roomTiles[room][tile] = readByte(data, i);
                i++;
            }
            int slot = 10;
            while (--slot >= 0) {
                roomSlotType[room][slot] = readByte(data, i);
                i++;
                roomSlotState[room][slot] = readByte(data, i);
                i++;
                roomSlotOwner[room][slot] = readByte(data, i);
                i++;
                roomSlotX[room][slot] = readByte(data, i);
                i++;
                roomSlotY[room][slot] = readByte(data, i);
                i++;
                roomSlotTimer[room][slot] = readInt(data, i);
                i += 4;
                roomSlotValue[room][slot] = readInt(data, i);
                i += 4;
                roomSlotTarget[room][slot] = readInt(data, i);
                i += 4;
            }
            roomType[room] = readByte(data, i);
            i++;
            roomState[room] = readByte(data, i);
            i++;
            // Room names are not stored; they are rebuilt from the room index.
            roomNames[room] = getRoomName(room);
            roomOwner[room] = readByte(data, i);
            i++;
            roomLock[room] = readByte(data, i);
            i++;
            roomLight[room] = readByte(data, i);
            i++;
        }
        selectedRoom = readByte(data, i);
        i++;
        cursorRow = readByte(data, i);
        i++;
        cursorColumn = readByte(data, i);
        i++;
        playerMoney = readInt(data, i);
        i += 4;
        int entity = entityCount;
        while (--entity >= 0) {
            // Every entity starts with a 26-byte block: five ints and six bytes.
            entityPosX[entity] = readInt(data, i);
            i += 4;
            entityType[entity] = readByte(data, i);
            i++;
            entityState[entity] = readByte(data, i);
            i++;
            entityPosY[entity] = readInt(data, i);
            i += 4;
            entityTargetX[entity] = readInt(data, i);
            i += 4;
            entityTargetY[entity] = readInt(data, i);
            i += 4;
            entityTimer[entity] = readInt(data, i);
            i += 4;
            entityDirection[entity] = readByte(data, i);
            i++;
            entityFrame[entity] = readByte(data, i);
            i++;
            entityRoom[entity] = readByte(data, i);
            i++;
            setEntityMode(entity, readByte(data, i));
            i++;
            // only the first entities are characters with full stats
            if (entity <= characterLimit) {
                // The bound is inclusive, so index characterLimit itself gets this 85-byte
                // character block.
                characterHealth[entity] = readInt(data, i);
                i += 4;
                characterEnergy[entity] = readInt(data, i);
                i += 4;
                characterMoney[entity] = readInt(data, i);
                i += 4;
                characterRespect[entity] = readInt(data, i);
                i += 4;
                characterMood[entity] = readByte(data, i);
                i++;
                characterGang[entity] = readByte(data, i);
                i++;
                setCharacterRole(entity, readByte(data, i));
                i++;
                characterStrength[entity] = readInt(data, i);
                i += 4;
                characterAgility[entity] = readInt(data, i);
                i += 4;
                characterIntelligence[entity] = readInt(data, i);
                i += 4;
                characterCharisma[entity] = readInt(data, i);
                i += 4;
                characterExperience[entity] = readInt(data, i);
                i += 4;
                characterLevel[entity] = readByte(data, i);
                i++;
                // 16 item and count pairs, 32 bytes, read from slot 15 down to 0.
                int item = 16;
                while (--item >= 0) {
                    characterInventory[entity][item] = readByte(data, i);
                    i++;
                    characterInventoryCount[entity][item] = readByte(data, i);
                    i++;
                }
                characterTaskTimer[entity] = readInt(data, i);
                i += 4;
                characterTaskTarget[entity] = readInt(data, i);
                i += 4;
                characterTaskProgress[entity] = readInt(data, i);
                i += 4;
                characterTask[entity] = readByte(data, i);
                i++;
            }
            if (entity <= objectLimit) {
                // This 20-byte object block is independent of the character block, so an entity at
                // or below both limits carries both.
                objectKind[entity] = readByte(data, i);
                i++;
                objectOwner[entity] = readByte(data, i);
                i++;
                setPackedEntry(objectOffsetX, entity, readByte(data, i));
                i++;
                setPackedEntry(objectOffsetY, entity, readByte(data, i));
                i++;
                setPackedEntry(objectOffsetZ, entity, readByte(data, i));
                i++;
                objectHealth[entity] = readByte(data, i);
                i++;
                objectLock[entity] = readByte(data, i);
                i++;
                objectAlarm[entity] = readByte(data, i);
                i++;
                objectLight[entity] = readByte(data, i);
                i++;
                objectDoor[entity] = readByte(data, i);
                i++;
                objectGuard[entity] = readByte(data, i);
                i++;
                objectKeyId[entity] = readByte(data, i);
                i++;
                objectTrap[entity] = readByte(data, i);
                i++;
                objectVisible[entity] = readByte(data, i);
                i++;
                objectTimer[entity] = readInt(data, i);
                i += 4;
                objectTargetRoom[entity] = readByte(data, i);
                i++;
                objectTargetSlot[entity] = readByte(data, i);
                i++;
            }
        }
        return i;
    }

    /**
     * Clears progress and starts currentLevel again.
     */
    public static final void resetAndRestart() {
        resetProgress();
        startLevel(currentLevel, false);
    }

    /**
     * totalPlayTime, difficulty, the volumes and tutorialStep are left as they are, so settings
     * survive a reset.
     */
    public static final void resetProgress() {
        playTimeSeconds = 0;
        chapter = 0;
        score = 0;
        escapeAttempts = 0;
        fightsWon = 0;
        fightsLost = 0;
        itemsCrafted = 0;
        moneyEarned = 0;
        tasksDone = 0;
        moneySpent = 0;
        friendsMade = 0;
        distanceWalked = 0;
        hoursSlept = 0;
        mealsEaten = 0;
        workoutCount = 0;
        booksRead = 0;
        searchesSurvived = 0;
        daysInSolitary = 0;
        contrabandFound = 0;
        tunnelProgress = 0;
        resetCamera();
        questProgress = 0;
        questTimer = 0;
        int room = roomCount;
        while (--room >= 0) {
            resetRoom(room);
        }
        clearInventory();
        clearMessages();
        updateObjectives();
    }

    public static final void resetDayTime() {
        dayStart = 512;
        // On model 94 dayTime keeps its current value; only dayStart is reset.
        if (getDeviceModel() != 94) {
            dayTime = 512;
        }
    }

    private static int getElapsed() {
        return getTime() - transitionStartTime;
    }

    public static final void startDayTransition(int from, int to, int duration) {
        transitionFrom = from;
        transitionTo = to;
        transitionDuration = duration;
        transitionStartTime = getTime();
        lastLightningTime = 0;
    }

    public static void advanceDayTime() {
        // Mood shifts the target by 4 units per point away from 50. moodLevel 75 gives -100, 50
        // gives 0, and 0 gives +200.
        int shift = -(moodLevel - 50) * 200 / 50;
        startDayTransition(dayTime, clamp(dayTime + shift, 0, 1024), 6000);
        // dayTime jumps straight to the clamped target; the transition fields record the start
        // point and timing.
        dayTime = transitionTo;
    }

    // linear blend of two values by weight 0..255
    public static final int blendColor(int from, int to, int weight) {
        // Neither end is exact, since the weights sum to 255 but the result is shifted by 8.
        // blendColor(32, 8, 128) = (32*127 + 8*128) >> 8 = 19.
        return from * (255 - weight) + to * weight >> 8;
    }

    /**
     * dayTime selects the sky: below 128 day, 128..255 fade to dusk, 256..383 dusk, 384..511 fade
     * to night, 512..767 deepening night, and 768 and above storm.
     */
    public static final void paint(Graphics g) {
        int flashLevel = 0;
        int boltX = 0;
        int boltY = 0;
        int phase = dayTime;
        int elapsed = getElapsed();
        int top;
        int bottom;
        if (phase < 128) {
            top = 0x53C8FF;
            bottom = 0x8AC9FD;
        } else if (phase < 256) {
            // (phase - 128) << 1 maps the 128-unit band onto weights 0..254.
            top = interpolateColor(0x53C8FF, 0xC47313, (phase - 128) << 1);
            bottom = interpolateColor(0x8AC9FD, 0xACA632, (phase - 128) << 1);
        } else if (phase < 384) {
            top = 0xC47313;
            bottom = 0xACA632;
        } else if (phase < 512) {
            top = interpolateColor(0xC47313, 0x051E29, (phase - 384) << 1);
            bottom = interpolateColor(0xACA632, 0x0D3C2F, (phase - 384) << 1);
        } else if (phase < 768) {
            top = interpolateColor(0x051E29, 0x0E1824, phase - 512);
            bottom = interpolateColor(0x0D3C2F, 0x061B27, phase - 512);
        } else {
            top = 0x0E1824;
            bottom = 0x061B27;
            // Flash odds grow with phase, reaching a threshold of 128 at phase 1024.
            int flashChance = (phase - 768) >> 1;
            int flashTime = elapsed;
            // Reseeding from elapsed >> 9 keeps the same random draws for each 512-unit window, so
            // a flash lasts through that window instead of changing every frame.
            seedRandom((elapsed >> 9) * 11003781);
            int wave;
            int waveAbs = (wave = sinTimes(nextNoise() >> 3 & 0xFF, 512)) < 0 ? -wave : wave;
            if (waveAbs < flashChance) {
                // flashLevel is 0..127; on even frames it is halved, which makes the flash
                // flicker.
                flashLevel = flashTime >> 1 & 0x7F;
                int flash = (frameCounter & 1) == 0 ? flashLevel >> 1 : flashLevel;
                top = interpolateColor(top, 0x236789, flash << 1);
                bottom = interpolateColor(bottom, 0x122838, flash << 1);
                boltX = nextNoise() >> 3 & 0xFF;
                boltY = nextNoise() >> 3 & 0xFF;
            }
        }
        drawGrid(g, top, bottom, 0, 0, screenWidth, screenHeight, 8);
        // Stars fade in over 384..511 at 2 per phase unit, stay full to 704, then fade by 4 per
        // unit. At phase 767 alpha is 255 - 63*4 = 3.
        if (phase > 384 && phase < 768) {
            int alpha;
            if (phase > 704) {
                alpha = clamp(255 - ((phase - 704) << 2), 0, 255);
            } else if (phase < 512) {
                alpha = clamp((phase - 384) << 1, 0, 255);
            } else {
                alpha = 255;
            }
            // The fixed seed puts the stars in the same places every frame. It must be set before
            // the loop draws positions.
            seedRandom(212577482);
            // A 240x320 screen gives 76800 / 700 = 109 stars.
            int numStars = screenWidth * screenHeight / 700;
            // Stars lie in the top 5/8 of the screen; on a 320-pixel screen that is y below 200.
            int horizon = (screenHeight * 5) >> 3;
            for (int k = 0; k < numStars; k++) {
                int x = nextNoise() % screenWidth;
                int y;
                int skyColor = interpolateColor(top, bottom, fixedMul(fixedDivSmall(y = nextNoise() % horizon, screenHeight), 1044480) >> 12);
                // Stars within 64 pixels of the horizon dim toward it. At 32 pixels above it the
                // weight is 128, which roughly halves alpha.
                int starAlpha = y < horizon - 64 ? alpha : blendColor(alpha, 0, clamp((y - (horizon - 64)) << 2, 0, 255));
                int c1 = ((k & 3) != 0) ? 0x888858 : 0x125D74;
                int c2 = ((k & 3) != 0) ? 0x125D74 : 0x822270;
                if ((k & 1) == 0) starAlpha >>= 1;
                int ra = k + (elapsed >> 4);
                if ((k & 3) == 0) ra <<= 1;
                int twinkle;
                int starColor = interpolateColor(skyColor, interpolateColor(c1, c2, (twinkle = sinTimes(ra, 255)) < 0 ? -twinkle : twinkle), starAlpha);
                setColor(g, interpolateColor(starColor, skyColor, 192));
                fillRectangle(g, x - 1, y, 3, 1);
                fillRectangle(g, x, y - 1, 1, 3);
                setColor(g, starColor);
                fillRectangle(g, x, y, 1, 1);
            }
            if (phase <= 600 && phase > 450) {
                // Shooting stars appear only while phase is 451..600, on even frames, at about one
                // chance in 150.
                boolean spawn = (frameCounter & 1) == 0 && randomMod(150) < 1;
                // -1 means no shooting star has appeared yet; a new one needs more than 2000
                // elapsed units since the last, and only one is active at a time.
                int dT = lastShootingStarTime > 0 ? elapsed - lastShootingStarTime : -1;
                if (spawn && (dT < 0 || dT > 2000) && !shootingStarActive) {
                    shootingStarX = (screenWidth >> 3) + randomMod(screenWidth >> 1);
                    shootingStarY = 0;
                    shootingStarAngle = 20 + randomMod(40);
                    shootingStarActive = true;
                    lastShootingStarTime = elapsed;
                    dT = 0;
                }
                if (shootingStarActive) {
                    int size = screenHeight > screenWidth ? 16 : 12;
                    // The step shrinks from twice the size to half the size as dT runs from 0 to
                    // 255.
                    int scale = blendColor(size * 2, size >> 1, clamp(dT, 0, 255));
                    int dx = sinTimes(shootingStarAngle, scale);
                    int dy = sinTimes(shootingStarAngle + 128, scale);
                    setColor(g, 0xC8B45F);
                    drawLine(g, shootingStarX - (dx >> 1), shootingStarY - (dy >> 1), shootingStarX - (dx << 1), shootingStarY - (dy << 1));
                    drawLine(g, shootingStarX - 1, shootingStarY, shootingStarX - (dx >> 1) - 1, shootingStarY - (dy >> 1));
                    drawLine(g, shootingStarX + 1, shootingStarY, shootingStarX - (dx >> 1) + 1, shootingStarY - (dy >> 1));
                    setColor(g, 0xFFFFAF);
                    drawLine(g, shootingStarX, shootingStarY, shootingStarX - (dx >> 1), shootingStarY - (dy >> 1));
                    fillCircle(g, shootingStarX - 1, shootingStarY - 1, 2, 2);
                    setColor(g, 0xFF90AF);
                    fillRectangle(g, shootingStarX - 1, shootingStarY, 1, 1);
                    fillRectangle(g, shootingStarX + 1, shootingStarY, 1, 1);
                    fillRectangle(g, shootingStarX, shootingStarY - 1, 1, 1);
                    fillRectangle(g, shootingStarX, shootingStarY + 1, 1, 1);
                    setColor(g, 0xFFFFAF);
                    fillRectangle(g, shootingStarX, shootingStarY, 1, 1);
                    shootingStarX += dx;
                    shootingStarY += dy;
                    // The star stays active until it passes 16 pixels below the screen.
                    if (shootingStarY > screenHeight + 16) {
                        shootingStarActive = false;
                    }
                }
            }
        }
        if (phase < 512) {
            int moonPhase = phase >> 2;
            int moonY = 32 + sinTimes(moonPhase + 128, 83) - 83;
            drawSprite(g, 141, screenWidth * 1 / 3 - (phase * 16 >> 8), moonY);
            drawSprite(g, 140, screenWidth * 2 / 3 + (phase * 16 >> 8), moonY);
            int sunColor = interpolateColor(0xFFFFFF, 0xFF6C00, phase >> 1);
            int sunX = (screenWidth >> 1) - 12 + ((phase * 16) >> 8);
            int sunY = screenHeight - 16 - sinTimes(128 - (phase >> 2), screenHeight - 32);
            setColor(g, sunColor);
            fillCircle(g, sunX, sunY, 16, 16);
        }
        if (phase > 384) {
            int planetY = phase > 640 ? 32 : -40 + sinTimes((phase - 384) >> 1, 72);
            drawSprite(g, 142, screenWidth * 2 / 3 + (((phase - 512) * 16) >> 7), planetY, 0);
        }
        drawSprite(g, 138, 0, screenHeight, 0);
        drawSprite(g, 138, screenWidth - 88, screenHeight, 1);
        if (phase < 512) {
            drawSmokePuffs(sinTimes(128 - (phase >> 2), 64) - 32, 64 + ((phase * 16) >> 7), 5, 0xA634E8);
            drawSmokePuffs(screenWidth - sinTimes(128 - (phase >> 2), 64) + 16, 80 + ((phase * 16) >> 7), 3, 0xB287CA);
        } else if (phase > 640) {
            int wallY = 0;
            // The wall is raised so its 157-pixel height fits within 2/3 of the screen. A
            // 200-pixel screen gives 132 - 157 = -25.
            if (157 > ((screenHeight / 3) << 1)) wallY = ((screenHeight / 3) << 1) - 157;
            int leftY = phase > 896 ? wallY : wallY - 157 + sinTimes((phase - 640) >> 1, 157);
            int slide = phase > 896 ? 167 : 0 + sinTimes((phase - 640) >> 1, 167);
            drawSprite(g, 144, slide - 83 - 2, leftY, 0);
            drawSprite(g, 144, screenWidth + 83 - slide + 2, wallY, 1);
        }
        int sinceLightning = lastLightningTime > 0 ? elapsed - lastLightningTime : -1;
        int lightningX;
        // boltX 0..255 places the bolt in roughly the left half, and points past the middle are
        // pushed 64 pixels right. Width 240 and boltX 255 give 119, which becomes 183.
        if ((lightningX = (boltX * screenWidth - 64) >> 9) > (screenWidth >> 1) - 32) lightningX += 64;
        // The bolt starts between the middle and about a quarter of the height above it.
        int lightningY = screenHeight / 2 - ((boltY * screenHeight) >> 10);
        if (flashLevel > 32) {
            setColor(g, 0xFFFFFF);
            setColor(g, 0xFFFFFF);
            int coin;
            // A new bolt needs a strong flash, a coin flip, and more than 500 units since the last
            // one. startDayTransition zeroes lastLightningTime, which counts as no bolt yet.
            if (((coin = nextNoise() & 1) < 0 ? -coin : coin) == 0 && (sinceLightning > 500 || sinceLightning < 0)) {
                lastLightningTime = elapsed;
                drawZigzag(g, lightningX, lightningY, nextNoise() % 32 - 16, screenHeight - lightningY - 16, 3, false);
                sinceLightning = 0;
                lightningActive = true;
            }
        }
        // A bolt is redrawn for 250 units after it strikes, and only in storm phase.
        if (sinceLightning < 250 && sinceLightning > 0 && phase > 768 && lightningActive) {
            drawZigzag(g, lightningX, lightningY, nextNoise() % 32 - 16, screenHeight - lightningY - 16, 3, false);
        }
        drawSprite(g, 139, 0, screenHeight, 0);
        drawSprite(g, 139, screenWidth - 88, screenHeight, 1);
        drawSprite(g, 143, screenWidth >> 1, screenHeight);
        if (phase > 600) {
            // The fixed seed makes the rain pattern repeat, animated only by elapsed.
            seedRandom(15049851);
            int len = max(screenWidth, screenHeight) + 64;
            // Rain thickens with phase; phase 1024 gives 80 * 424 >> 9 = 66 drops.
            int numDrops = 80 * (phase - 600) >> 9;
            setColor(g, 0x2F5469);
            for (int q = 0; q < numDrops; q++) {
                int dropSeed;
                int baseY2 = ((((dropSeed = elapsed / ((nextNoise() & 1) + 2) + (nextNoise() >> 3)) & 0xFF) * len) >> 8) - 32;
                int offsetX3 = ((nextNoise() >> 3) + (dropSeed >> 8) * q * 20) % len - (len >> 1);
                drawLine(g, baseY2 + offsetX3, baseY2, baseY2 + 32 + offsetX3 + (nextNoise() >> 2) % 10, baseY2 + 32 + (nextNoise() >> 2) % 10);
            }
        }
        // Marks the screen for redraw every frame, since the sky animates.
        markDirty(true);
    }

    /**
     * Draws a bolt in steps of 4 pixels along the main axis, vertical unless invert is set.
     * totalDist must be at least 4 in magnitude, because drift is divided by the segment count.
     */
    public static final void drawZigzag(Graphics g, int startX, int startY, int drift, int totalDist, int numOffshoots, boolean invert) {
        int cx22 = startX;
        int cy22 = startY;
        int offshootIntv8 = -1;
        setColor(g, 0xFFFFFF);
        int step3 = 4;
        int tDist2 = totalDist;
        int numSegs2 = (totalDist < 0 ? -tDist2 : tDist2) / 4;
        if (totalDist < 0) step3 = -4;
        int sy6 = drift / numSegs2;
        // Branch spacing. totalDist 100 gives 25 segments, and 3 offshoots give an interval of 6,
        // so branches start at segments 6, 13 and 20.
        int segIntv6 = numSegs2 / (numOffshoots + 1);
        int ty5 = 0;
        for (int i = 0; i < numSegs2; i++) {
            int off2 = (nextNoise() >> 3) % 8 - 4;
            if (numOffshoots > 0 && i - offshootIntv8 > segIntv6) {
                int offLen9 = nextNoise() % 16 + 8;
                if ((nextNoise() >> 4 & 0xFF) > 128) offLen9 = -offLen9;
                // Branches are drawn with zero offshoots on the other axis, so recursion goes one
                // level deep.
                drawZigzag(g, cx22, cy22, nextNoise() % 16, offLen9, 0, !invert);
                offshootIntv8 = i;
            }
            // The sideways wander ty5 is pulled back once it passes about 8 pixels either way,
            // keeping the bolt near its drift line.
            if (off2 > 0 && ty5 > 8) off2 -= 16;
            if (off2 < 0 && ty5 < -8) off2 += 16;
            ty5 += off2;
            int side = off2 + sy6;
            int nx7, ny7;
            if (invert) {
                nx7 = cx22 + step3;
                ny7 = cy22 + side;
            } else {
                nx7 = cx22 + side;
                ny7 = cy22 + step3;
            }
            // Darker side lines are drawn first so the white core lies on top.
            setColor(g, 0x125D74);
            drawLine(g, cx22 - 1, cy22, nx7 - 1, ny7);
            drawLine(g, cx22 + 1, cy22, nx7 + 1, ny7);
            setColor(g, 0xFFFFFF);
            drawLine(g, cx22, cy22, nx7, ny7);
            cx22 = nx7;
            cy22 = ny7;
        }
    }

    /**
     * Draws hgt9 puffs stacked upward over 16 pixels; zero or fewer draws nothing. It draws on the
     * static graphics, not a passed context.
     */
    public static final void drawSmokePuffs(int x99, int y99, int hgt9, int colr5) {
        Graphics gg7 = AppTHQPrison.graphics;
        // Seeding with the colour gives each call its own stable wobble pattern.
        seedRandom(colr5);
        int tDif5;
        // The base sprite frame advances every 256 elapsed units and cycles through 5.
        int n5 = ((tDif5 = getElapsed()) >> 8) % 5;
        for (int k = hgt9; k > 0; k--) {
            drawSprite(gg7, 145, x99 + sinTimes((nextNoise() & 0xFF) + (tDif5 >> 4), 16),
                    y99 + (sinTimes((nextNoise() & 0xFF) + (tDif5 >> 2), 4) - k * 16 / hgt9), n5 + k);
        }
    }

    public static final void setBaseY(int value) {
        AppTHQPrison.baseY = value;
    }

    public static final int getAdjustedY() {
        // Units in the inclusive range castleDim..castleDimEnd are lifted by 40 pixels.
        return baseY - (activeUnit >= castleDim && activeUnit <= castleDimEnd ? 40 : 0);
    }

    public static final boolean hasPending() {
        // A negative activeIndex means nothing is pending.
        return activeIndex >= 0;
    }

}

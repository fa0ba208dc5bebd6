import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all threads and any second instance of this MIDlet share one copy of
 * the game state. A second instance would overwrite the same fields rather than get its own.
 */
public class AppTHQPrison extends MIDlet implements Runnable {
    /**
     * Starts at 60 and is not final, so any class can change it at run time. The field is neither
     * volatile nor guarded here, so threads reading it get no visibility guarantee.
     */
    public static int frameInterval = 60;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQPrison instance;
    /**
     * Final, so this monitor object can never be replaced. Every thread that synchronizes on it
     * contends for the same lock, which would not hold for a lock taken on any of the reassignable
     * fields.
     */
    public static final Object syncLock = new Object();
    public static byte[] dataBuffer;
    public static int screenWidth;
    public static Graphics graphics;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    /**
     * An int counter wraps after 2,147,483,647 increments to -2,147,483,648. From then on a
     * remainder such as frameCount % 60 turns negative (-2147483648 % 60 is -8).
     */
    public static int frameCount;
    private static int[] keyCodeTable = new int[72];
    private static int keyCodeCount;
    /**
     * Final and fixed at 16 entries, so the queue never grows. A write at index 16 or above throws
     * ArrayIndexOutOfBoundsException. keyQueueLength must stay within 0 to 16 for reads through it
     * to stay in bounds.
     */
    private static final int[] keyQueue = new int[16];
    private static int keyQueueLength;
    /**
     * Same length, 54, as sprites below, so an index valid in one is valid in the other. Resizing
     * one means resizing both. Final fixes only the reference; the public elements stay writable
     * by any class.
     */
    public static final Object[] resources = new Object[54];
    public static final Sprite[] sprites = new Sprite[54];
    /**
     * A single slot, so 0 is the only valid index.
     */
    public static final AudioPlayer[] audioPlayers = new AudioPlayer[1];
    /**
     * This array and soundLoopCounts, soundPriorities, soundLoaded and soundQueue each hold three
     * entries. They line up by position, so one sound's settings sit at the same index in all
     * five, and adding a sound means extending every one of them. Entry 1 is the only looping one,
     * matching the 1 at the same position in soundLoopCounts.
     */
    private static boolean[] soundLooping = {false, true, false};
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] soundLoopCounts = {0, 1, 0};
    private static int[] soundPriorities = {0, 1, 0};
    private static boolean[] soundLoaded = new boolean[3];
    /**
     * Every slot starts at -1, which is never a valid index into the three-entry tables above.
     * Using a stored value as an index without checking it throws ArrayIndexOutOfBoundsException.
     */
    private static int[] soundQueue = {-1, -1, -1};
    /**
     * Same length, 421, as textOffsets. The two are parallel arrays read with the same index.
     */
    public static final String[] texts = new String[421];
    private static final int[] textOffsets = new int[421];
    public static String languageCode;
    /**
     * 129 entries, so valid indices run from 0 to 128.
     */
    public static final int[] gameVars = new int[129];
    public static int[] saveSlots;
    /**
     * Blank final: assigned exactly once while the class initializes, and it must be assigned
     * before the class finishes initializing. The reference never changes afterwards, though the
     * bytes inside it can.
     */
    public static final byte[] saveData;
    public static DataInputStream dataInput;
    public static int readPosition;
    public static int readLength;
    public static int resourceId;
    public static int resourceSize;
    public static int[] paletteColors;
    /**
     * A plain boolean, not volatile. A change made on one thread, such as the Runnable loop versus
     * the system's pause and resume calls, is only guaranteed visible to another thread through
     * synchronization, for example on syncLock. The same applies to running, repaintPending,
     * hideNotified, showNotified and exitRequested below.
     */
    public static boolean paused;
    private static boolean running;
    private static boolean repaintPending;
    private static boolean hideNotified;
    private static long lastFrameTime;
    private static boolean showNotified;
    private static boolean exitRequested;
    private static byte[][] imageData;
    private static byte[][] imagePalettes;
    private static byte[][] frameData;
    private static byte[][] moduleData;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int imageCount;
    private static boolean imagesLoaded;
    private static int loadedImageIndex;
    private static byte[] fontWidths;
    private static boolean fontLoaded;
    private static byte[][][] animFrames;
    private static byte[][][] animTimings;
    private static byte[][] animOffsets;
    private static byte[][][] collisionBoxes;
    private static Font[] systemFonts;
    public static String currentMessage;
    public static int messageX;
    public static int messageY;
    private static int messageTimer;
    private static long startTime;
    private static long elapsedTime;
    private static long pauseTime;
    private static byte[] tileMap;
    private static byte[] tileFlags;
    private static byte[] tileLayer;
    private static int mapWidth;
    private static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static byte[][] levelData;
    public static byte[][] objectData;
    /**
     * A short holds -32,768 to 32,767. A larger int stored here with a cast is silently truncated;
     * for example, (short) 40000 is -25536.
     */
    public static short[] objectPositions;
    public static byte[] objectTypes;
    private static int textScroll;
    private static String dialogText;
    private static int dialogLine;
    private static String dialogTitle;
    private static boolean dialogVisible;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static final Effect[] effects;
    private static short[] effectTimers;
    private static char lastChar;
    private static int effectCount;
    public static int[] menuItems;
    public static int menuSelection;
    public static int menuSize;
    public static int menuTop;
    public static int menuX;
    public static int menuY;
    private static Thread[] workerThreads;
    private static int threadState;
    public static final String[] fileNames;
    public static int gameState;
    private static int previousState;
    private static int nextState;
    private static boolean stateChanged;
    private static int stateTimer;
    public static int subState;
    /**
     * Volatile makes each write visible to other threads without locking. A read-modify-write such
     * as loadingProgress++ is still not atomic, so more than one writing thread needs a lock
     * around the update.
     */
    public static volatile int loadingProgress;
    private static boolean loadingDone;
    private static boolean loadingStarted;
    private static boolean loadingFailed;
    /**
     * Also volatile, so a flag set by one thread is seen promptly by a thread polling it. The
     * plain booleans loadingDone, loadingStarted and loadingFailed above carry no such guarantee.
     */
    public static volatile boolean loadingActive;
    private static byte[][] layerData;
    private static int[] layerOffsets;
    private static final Animation mainAnimation;
    private static int scrollX;
    private static int scrollY;
    private static int[] scrollSpeedsX;
    private static int[] scrollSpeedsY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static boolean keyPressedFlag;
    private static boolean keyReleasedFlag;
    private static boolean keyRepeatFlag;
    private static Effect activeEffect;
    private static int pressedKey;
    private static int releasedKey;
    private static boolean pointerPressed;
    private static boolean pointerReleased;
    private static boolean pointerDragged;
    private static boolean pointerEnabled;
    private static int pointerTimer;
    private static int[] pointerHistory;
    private static String inputText;
    public static int textWidth;
    /**
     * Each StringBuffer method is synchronized on its own, but a sequence of calls such as
     * setLength followed by append is not atomic. Two threads sharing these public buffers can
     * interleave between calls.
     */
    public static StringBuffer textBuffer;
    public static StringBuffer lineBuffer;
    public static int pointerX;
    public static int pointerY;
    public static int dragStartX;
    public static int dragStartY;
    public static int[] touchAreasX;
    public static int[] touchAreasY;
    public static int touchAreaCount;
    public static int touchedArea;
    public static int touchHoldTime;
    private static boolean softKeysVisible;
    private static String leftSoftKeyLabel;
    private static String rightSoftKeyLabel;
    private static int softKeyHeight;
    public static boolean debugMode;
    private static long[] timerStarts;
    private static long[] timerDurations;
    private static int randomSeed;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int flashTimer;
    private static int flashColor;
    public static byte difficulty;
    public static int score;
    /**
     * A byte holds -128 to 127. Compound updates such as lives += 1 or lives++ cast silently, so
     * 127 + 1 wraps to -128 and 0 - 1 gives -1. The other byte fields here, such as currentLevel,
     * playerHealth and playerAmmo, behave the same way.
     */
    public static byte lives;
    public static byte currentLevel;
    public static int highScore;
    public static int totalScore;
    public static byte[] levelScores;
    public static int bonusScore;
    public static byte playerDirection;
    public static byte playerAction;
    public static byte playerFrame;
    public static byte playerAnimTimer;
    public static byte playerHealth;
    public static byte playerMaxHealth;
    public static byte playerWeapon;
    public static byte playerAmmo;
    public static byte playerItem;
    public static int playerX;
    public static int playerY;
    public static int playerVelocityX;
    public static int playerVelocityY;
    public static int playerTargetX;
    public static int playerTargetY;
    public static int playerWidth;
    public static int playerHeight;
    public static int playerTimer;
    public static boolean playerVisible;
    public static int playerStartX;
    public static int playerStartY;
    public static int playerSpeed;
    public static int playerState;
    public static boolean playerHit;
    /**
     * Blank finals with no initializer on the declaration, so they are not compile-time constants.
     * Other classes read their value at run time instead of inlining it.
     */
    public static final int tileWidth;
    public static final int tileHeight;
    public static long[] eventTimes;
    public static long[] eventDurations;
    public static int eventIndex;
    public static int eventCount;
    public static byte alarmLevel;
    public static byte alarmState;
    public static int alarmTimer;
    public static int alarmX;
    public static int alarmY;
    private static int alarmCounter;
    public static byte guardCount;
    public static byte guardIndex;
    public static int guardX;
    public static int guardY;
    public static int guardTargetX;
    public static int guardTargetY;
    public static int guardTimer;
    public static int guardState;
    public static boolean guardAlerted;
    public static boolean guardVisible;
    public static boolean guardActive;
    public static int elapsedSeconds;
    public static long levelStartTime;
    public static int timeLimit;
    public static int timeRemaining;
    public static byte objectiveIndex;
    public static int objectiveCount;
    public static boolean objectiveComplete;
    public static boolean levelComplete;
    public static int doorX;
    public static int doorY;
    public static int exitX;
    public static int exitY;
    public static int spawnX;
    public static int spawnY;
    public static int itemX;
    public static int itemY;
    public static int targetX;
    public static int targetY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTimer;
    public static int cursorFrame;
    public static byte doorState;
    public static byte exitState;
    public static byte itemState;
    public static byte targetState;
    public static byte cursorState;
    public static byte spawnState;
    public static byte[][] roomData;
    public static int[] roomOffsets;
    public static byte[] roomTypes;
    public static byte[] roomFlags;
    public static int[] npcX;
    public static int[] npcY;
    public static int[] npcTargetX;
    public static int[] npcTargetY;
    public static byte[] npcTypes;
    public static byte[] npcStates;
    public static byte[] npcDirections;
    public static byte[] npcFrames;
    public static int[] npcTimers;
    public static int[] npcSpeeds;
    public static int[] npcHealth;
    public static int[] npcAnimations;
    public static byte[] npcFlags;
    public static byte[] npcPaths;
    public static byte[] npcPathIndex;
    public static int[] pickupX;
    public static int[] pickupY;
    public static int[] pickupTypes;
    public static int[] pickupValues;
    public static int[] pickupTimers;
    public static byte[] pickupStates;
    public static byte[][] pathNodes;
    public static byte[][] pathLinks;
    public static int[] projectileX;
    public static int[] projectileY;
    public static int[] projectileTimers;
    public static byte[] projectileTypes;
    public static byte[] projectileDirections;
    public static byte[] projectileOwners;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleTimers;
    public static byte[] particleTypes;
    public static byte[] particleVelocityX;
    public static byte[] particleVelocityY;
    public static byte[] inventoryItems;
    public static byte[] inventoryCounts;
    public static byte[] inventoryFlags;
    public static byte[] skillLevels;
    public static byte[] skillPoints;
    public static byte[] skillFlags;
    public static int[] statValues;
    public static byte[] statBonuses;
    public static byte[] statFlags;
    public static byte selectedItem;
    public static boolean inventoryOpen;
    public static int inventoryScroll;
    public static int inventoryCursor;
    public static int inventorySize;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    /**
     * Final only fixes the array reference. Because the array is public, any class can still
     * overwrite its elements, and the same holds for mapLegend, mapColors, mapRoomPositions and
     * mapRoomSizes below.
     */
    public static final byte[] hudLayout;
    public static byte[] hudIcons;
    public static byte[] hudValues;
    public static int hudTimer;
    public static int hudAlpha;
    public static int hudMode;
    public static boolean hudVisible;
    public static int mapScrollX;
    public static int mapScrollY;
    public static byte mapZoom;
    public static final byte[] mapLegend;
    public static int mapMarker;
    public static final int[] mapColors;
    public static int mapCursorX;
    public static int mapCursorY;
    public static final short[] mapRoomPositions;
    public static final byte[] mapRoomSizes;
    public static int mapRoomCount;
    public static byte minigameType;
    public static int minigameScore;
    public static int minigameTimer;
    public static int minigameState;
    public static int minigameTarget;
    public static int minigameProgress;
    public static int minigameSpeed;
    public static int minigameX;
    public static int minigameY;
    public static int minigameResult;
    public static String minigameTitle;
    public static byte[] minigameData;
    public static byte[] minigameFlags;
    public static int[] minigameValues;
    public static int fightPlayerHealth;
    public static int fightEnemyHealth;
    public static int fightPlayerStamina;
    public static int fightEnemyStamina;
    public static int fightTimer;
    public static int fightRound;
    public static boolean fightOver;
    public static int fightPlayerMove;
    public static int fightEnemyMove;
    public static byte[][] fightMoves;
    public static byte[][] fightFrames;
    public static byte[][] fightDamage;
    public static byte[][] fightTimings;
    public static byte[][] fightCombos;
    public static int[][] fightHitBoxes;
    public static int[][] fightHurtBoxes;
    public static int[][] fightOffsets;
    public static final int[] fightDamageTable;
    public static final int[] fightStaminaTable;
    public static int fightComboCount;
    public static byte fightPlayerState;
    public static byte fightEnemyState;
    public static byte[] dialogueIds;
    public static byte[] dialogueSpeakers;
    public static String[] dialogueLines;
    public static byte[] dialogueChoices;
    public static byte[] dialogueFlags;
    public static int dialogueIndex;
    public static byte dialogueSpeaker;
    public static byte dialogueChoice;
    public static int dialogueTimer;
    public static byte[] questFlags;
    public static int questIndex;
    public static int questProgress;
    public static byte[] questStates;
    public static int moneyAmount;
    public static int respectLevel;
    public static int strengthLevel;
    public static int staminaLevel;
    public static int healthLevel;
    public static int reputationLevel;
    public static int dayCount;
    public static byte timeOfDay;
    public static int hourCount;
    public static int minuteCount;
    public static int clockTimer;
    public static int[] scheduleTimes;
    public static int[] scheduleEvents;
    public static int scheduleIndex;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int barValue;
    public static int barMaximum;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static byte[] popupIcons;
    public static byte[] popupTypes;
    public static int[] popupTimers;
    public static byte[] notifyIcons;
    public static byte[] notifyTypes;
    public static int[] notifyTimers;
    public static int notifyCount;
    public static int notifyIndex;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeSpeed;
    public static int fadeColor;
    public static int transitionTimer;
    public static int transitionType;
    public static int transitionX;
    public static int transitionY;
    public static byte transitionState;
    public static boolean transitionActive;
    public static boolean transitionDone;
    public static int sceneIndex;
    public static int sceneTimer;
    public static int sceneStep;
    public static int[] sceneScript;
    public static int sceneActorX;
    public static int sceneActorY;
    public static int sceneCameraX;
    public static int sceneCameraY;
    public static boolean sceneSkippable;
    public static int sceneWait;
    public static int sceneCommand;
    public static boolean sceneActive;
    public static int saveSlot;
    public static byte[] saveBuffer;
    public static int saveVersion;
    public static int saveChecksum;
    public static int saveSize;
    public static String saveName;
    public static int optionIndex;
    public static int optionCount;
    public static int optionScroll;
    public static int optionValue;
    public static int optionTimer;
    public static boolean soundOn;
    public static boolean musicOn;
    public static int volume;
    public static boolean vibrationOn;
    public static int language;
    public static boolean tutorialShown;
    private static byte[] tutorialFlags;
    private static int[] tutorialSteps;
    private static int[] tutorialTimers;
    private static int[] tutorialX;
    private static int[] tutorialY;
    private static int[] tutorialTexts;
    public static int[] pathCostTable;
    public static int[] pathOpenList;
    public static int[] pathClosedList;
    public static int[] pathParents;
    public static int[] pathGCosts;
    public static int[] pathHCosts;
    public static int[] pathResultX;
    public static int[] pathResultY;
    public static int[] pathResultDirections;
    public static int pathLength;
    public static Animation currentAnimation;
    public static int animationFrame;
    public static boolean animationLooping;
    public static int animationTimer;
    public static int animationX;
    public static int animationY;
    public static int textX;
    public static int textY;
    public static int textColor;
    public static int textAnchor;
    public static int textLineHeight;
    public static int textLineCount;
    public static int textScrollOffset;
    public static int textMaxWidth;
    public static int textStart;
    public static int textEnd;
    public static int textCursor;
    public static int textSpeed;
    public static int textTimer;
    public static int textPage;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxColor;
    private static int boxBorderColor;
    public static int listTop;
    public static int listBottom;
    public static int listSelection;
    public static int listScroll;
    public static int listSize;
    public static int listItemHeight;
    public static int listVisibleCount;
    public static int listTimer;
    public static int[] listItems;
    public static int[] listValues;
    public static int arrowTimer;
    public static int arrowFrame;
    /**
     * These colour values are blank finals, each assigned once during class initialization. They
     * are not compile-time constants, so none of them can appear as a case label in a switch, and
     * reading one before initialization completes yields 0.
     */
    public static final int COLOR_BLACK;
    public static final int COLOR_WHITE;
    public static final int COLOR_RED;
    public static final int COLOR_GREEN;
    public static final int COLOR_BLUE;
    public static final int COLOR_YELLOW;
    public static final int COLOR_GREY;
    public static final int COLOR_DARK_GREY;
    public static final int COLOR_LIGHT_GREY;
    public static final int COLOR_ORANGE;
    public static final int COLOR_BROWN;
    public static final int COLOR_PANEL;
    public static final int COLOR_PANEL_BORDER;
    public static final int COLOR_TEXT;
    public static final int COLOR_TEXT_HIGHLIGHT;
    public static final int COLOR_TEXT_SHADOW;
    public static final int COLOR_MENU;
    public static final int COLOR_MENU_SELECTED;
    public static final int COLOR_BAR;
    public static final int COLOR_BAR_BACKGROUND;
    public static final int COLOR_HEALTH;
    public static final int COLOR_STAMINA;
    public static final int COLOR_MONEY;
    public static final int COLOR_RESPECT;
    public static final int COLOR_ALERT;
    public static final int COLOR_FADE;
    public static final int COLOR_SKY;
    public static final byte[] FONT_MAP;
    /**
     * Blank finals like the colours above, so a switch on a key code cannot use case KEY_UP and
     * friends. Branching on them takes if/else comparisons.
     */
    public static final int KEY_UP;
    public static final int KEY_DOWN;
    public static final int KEY_LEFT;
    public static final int KEY_RIGHT;
    public static final int KEY_FIRE;
    public static final int KEY_SOFT_LEFT;
    public static final int KEY_SOFT_RIGHT;
    public static final int KEY_NUM0;
    public static final int KEY_NUM1;
    public static final int KEY_NUM2;
    public static final int KEY_NUM3;
    public static final int KEY_NUM4;
    public static final int KEY_NUM5;
    public static final int KEY_NUM6;
    public static final int KEY_NUM7;
    public static final int KEY_NUM8;
    public static final int KEY_NUM9;
    public static final int KEY_STAR;
    public static final int KEY_POUND;
    public static final int KEY_CLEAR;
    public static int[] keyMapping;
    public static int keyBits;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
    public static int lastKeyCode;
    public static int keyRepeatTimer;
    public static int keyRepeatDelay;
    public static int keyPressCount;
    public static int anyKeyTimer;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int offscreenWidth;
    public static int offscreenHeight;
    public static boolean offscreenValid;
    public static boolean fullRedraw;
    public static int splashTimer;
    public static int splashIndex;
    public static boolean splashDone;
    public static int loadStep;
    public static int loadTotal;
    public static boolean loadComplete;
    public static int logoX;
    public static int logoY;
    public static int logoWidth;
    public static int logoHeight;
    public static String titleText;
    public static String subtitleText;
    public static String pressKeyText;
    public static String loadingText;
    public static String versionText;
    public static String creditsText;
    public static int creditsScroll;
    public static boolean creditsShown;
    public static boolean soundPromptShown;
    public static String yesLabel;
    public static String noLabel;
    public static boolean soundPromptAnswered;
    public static Image logoImage;
    private static int logoTimer;
    public static boolean menuOpen;
    public static boolean menuAnimating;
    public static String menuTitle;
    public static String[] menuLabels;
    public static Image[] menuIcons;
    public static String[] helpPages;
    public static int helpPage;
    public static int helpScroll;
    public static int helpLineCount;
    public static int helpTop;
    public static int helpBottom;
    public static int helpTimer;
    public static boolean confirmVisible;
    public static boolean confirmResult;
    public static String confirmText;
    public static String confirmTitle;
    public static int confirmSelection;
    /**
     * Public final arrays whose elements stay writable by any class, since final covers only the
     * reference. Code that changes an entry changes it for the rest of the run.
     */
    public static final int[] LEVEL_TIME_LIMITS;
    public static final int[] LEVEL_START_X;
    public static final int[] LEVEL_START_Y;
    public static final int[] LEVEL_TARGET_SCORES;
    public static byte[] levelUnlocked;
    public static final int[] ITEM_PRICES;
    public static final int[] ITEM_VALUES;
    public static final byte[] ITEM_ICONS;
    public static final int[] RANK_THRESHOLDS;
    public static final byte[] RANK_ICONS;
    public static final byte[] SKILL_COSTS;
    public static byte[] achievementFlags;
    public static int achievementCount;
    public static int achievementTimer;
    public static int achievementIndex;
    /**
     * Blank finals, so they are not constant expressions. A switch on gameState with case
     * STATE_GAME will not compile; comparisons against these need == in if/else chains. Reading
     * one before class initialization has finished yields 0.
     */
    public static final int STATE_INIT;
    public static final int STATE_LOGO;
    public static final int STATE_SPLASH;
    public static final int STATE_SOUND_PROMPT;
    public static final int STATE_LOADING;
    public static final int STATE_MAIN_MENU;
    public static final int STATE_NEW_GAME;
    public static final int STATE_CONTINUE;
    public static final int STATE_OPTIONS;
    public static final int STATE_HELP;
    public static final int STATE_ABOUT;
    public static final int STATE_EXIT_CONFIRM;
    public static final int STATE_INTRO;
    public static final int STATE_GAME;
    public static final int STATE_PAUSE;
    public static final int STATE_MAP;
    public static final int STATE_INVENTORY;
    public static final int STATE_DIALOGUE;
    public static final int STATE_CUTSCENE;
    public static final int STATE_FIGHT;
    public static final int STATE_MINIGAME;
    public static final int STATE_SHOP;
    public static final int STATE_SKILLS;
    public static final int STATE_QUESTS;
    public static final int STATE_STATS;
    public static final int STATE_SAVE;
    public static final int STATE_LOAD;
    public static final int STATE_LEVEL_START;
    public static final int STATE_LEVEL_COMPLETE;
    public static final int STATE_LEVEL_FAILED;
    public static final int STATE_GAME_OVER;
    public static final int STATE_ENDING;
    public static final int STATE_CREDITS;
    public static final int STATE_HIGHSCORE;
    public static final int STATE_ACHIEVEMENTS;
    public static final int STATE_INTERRUPTED;
    public static final int STATE_RESUME;
    public static final int STATE_TUTORIAL;
    public static final int STATE_LANGUAGE;
    public static final int STATE_RESET_CONFIRM;
    /**
     * Public and shared by all states, so its value persists across state changes until something
     * overwrites it.
     */
    public static int stateParameter;
    public static boolean drawRequested;
    public static boolean drawHud;
    public static boolean drawMap;
    public static boolean drawDialog;
    public static boolean drawMenu;
    public static Image backgroundImage;
    public static final byte[] BACKGROUND_TILES;
    public static int backgroundOffset;
    public static byte weatherType;
    public static byte[] weatherParticles;
    public static byte lightLevel;
    public static byte lightTarget;
    public static byte lightSpeed;
    public static int vibrationTimer;
    public static int soundTimer;
    public static int musicTrack;
    private static int musicPosition;
    public static int currentSound;
    public static String[][] localizedTexts;
    public static int localizedCount;
}

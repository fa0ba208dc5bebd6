import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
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

    /** The canvas everything is drawn on. */
    public static GameCanvas canvas;
    public static Display display;

    /** Just an instance to itself; for easier access. */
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
    /** current clip x start pos */
    public static int clipX;
    /** current clip y start pos */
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
    public static final SoundSlot[] sprites = new SoundSlot[54];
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
    public static byte[] saveData;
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
    // One bit per element (9 bytes = 72 elements) for every state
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
    /**
     * Volatile, so writes are visible across threads without locking.
     */
    private static int threadState;
    public static String[] fileNames;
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
    private static GameClock mainAnimation;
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
    /**
     * A byte holds -128 to 127. Compound updates such as lives += 1 or lives++ cast silently, so
     * 127 + 1 wraps to -128 and 0 - 1 gives -1. The other byte fields here, such as currentLevel,
     * playerHealth and playerAmmo, behave the same way.
     */
    public static byte lives;
    public static int highScore;
    public static int totalScore;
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
    public static int tileWidth;
    public static int tileHeight;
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
    /**
     * cursorX and cellCount serve as bit masks for the helpers below, not as counts.
     */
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
    public static byte[] hudLayout;
    public static byte[] hudIcons;
    public static byte[] hudValues;
    public static int hudTimer;
    public static int hudAlpha;
    public static int hudMode;
    public static boolean hudVisible;
    public static int mapScrollX;
    public static int mapScrollY;
    public static byte mapZoom;
    public static byte[] mapLegend;
    public static int mapMarker;
    public static int[] mapColors;
    public static int mapCursorX;
    public static int mapCursorY;
    public static short[] mapRoomPositions;
    public static byte[] mapRoomSizes;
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
    public static int[] fightDamageTable;
    public static int[] fightStaminaTable;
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
    public static GameClock currentAnimation;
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
    public static int COLOR_BLACK;
    public static int COLOR_WHITE;
    public static int COLOR_RED;
    public static int COLOR_GREEN;
    public static int COLOR_BLUE;
    public static int COLOR_YELLOW;
    public static int COLOR_GREY;
    public static int COLOR_DARK_GREY;
    public static int COLOR_LIGHT_GREY;
    public static int COLOR_ORANGE;
    public static int COLOR_BROWN;
    public static int COLOR_PANEL;
    public static int COLOR_PANEL_BORDER;
    public static int COLOR_TEXT;
    public static int COLOR_TEXT_HIGHLIGHT;
    public static int COLOR_TEXT_SHADOW;
    public static int COLOR_MENU;
    public static int COLOR_MENU_SELECTED;
    public static int COLOR_BAR;
    public static int COLOR_BAR_BACKGROUND;
    public static int COLOR_HEALTH;
    public static int COLOR_STAMINA;
    public static int COLOR_MONEY;
    public static int COLOR_RESPECT;
    public static int COLOR_ALERT;
    public static int COLOR_FADE;
    public static int COLOR_SKY;
    public static byte[] FONT_MAP;
    /**
     * Blank finals like the colours above, so a switch on a key code cannot use case KEY_UP and
     * friends. Branching on them takes if/else comparisons.
     */
    public static int KEY_UP;
    public static int KEY_DOWN;
    public static int KEY_LEFT;
    public static int KEY_RIGHT;
    public static int KEY_FIRE;
    public static int KEY_SOFT_LEFT;
    public static int KEY_SOFT_RIGHT;
    public static int KEY_NUM0;
    public static int KEY_NUM1;
    public static int KEY_NUM2;
    public static int KEY_NUM3;
    public static int KEY_NUM4;
    public static int KEY_NUM5;
    public static int KEY_NUM6;
    public static int KEY_NUM7;
    public static int KEY_NUM8;
    public static int KEY_NUM9;
    public static int KEY_STAR;
    public static int KEY_POUND;
    public static int KEY_CLEAR;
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
    public static int[] LEVEL_TIME_LIMITS;
    public static int[] LEVEL_START_X;
    public static int[] LEVEL_START_Y;
    public static int[] LEVEL_TARGET_SCORES;
    public static byte[] levelUnlocked;
    public static int[] ITEM_PRICES;
    public static int[] ITEM_VALUES;
    public static byte[] ITEM_ICONS;
    public static int[] RANK_THRESHOLDS;
    public static byte[] RANK_ICONS;
    public static byte[] SKILL_COSTS;
    public static byte[] achievementFlags;
    public static int achievementCount;
    public static int achievementTimer;
    public static int achievementIndex;
    /**
     * Blank finals, so they are not constant expressions. A switch on gameState with case
     * STATE_GAME will not compile; comparisons against these need == in if/else chains. Reading
     * one before class initialization has finished yields 0.
     */
    public static int STATE_INIT;
    public static int STATE_LOGO;
    public static int STATE_SPLASH;
    public static int STATE_SOUND_PROMPT;
    public static int STATE_LOADING;
    public static int STATE_MAIN_MENU;
    public static int STATE_NEW_GAME;
    public static int STATE_CONTINUE;
    public static int STATE_OPTIONS;
    public static int STATE_HELP;
    public static int STATE_ABOUT;
    public static int STATE_EXIT_CONFIRM;
    public static int STATE_INTRO;
    public static int STATE_GAME;
    public static int STATE_PAUSE;
    public static int STATE_MAP;
    public static int STATE_INVENTORY;
    public static int STATE_DIALOGUE;
    public static int STATE_CUTSCENE;
    public static int STATE_FIGHT;
    public static int STATE_MINIGAME;
    public static int STATE_SHOP;
    public static int STATE_SKILLS;
    public static int STATE_QUESTS;
    public static int STATE_STATS;
    public static int STATE_SAVE;
    public static int STATE_LOAD;
    public static int STATE_LEVEL_START;
    public static int STATE_LEVEL_COMPLETE;
    public static int STATE_LEVEL_FAILED;
    public static int STATE_GAME_OVER;
    public static int STATE_ENDING;
    public static int STATE_CREDITS;
    public static int STATE_HIGHSCORE;
    public static int STATE_ACHIEVEMENTS;
    public static int STATE_INTERRUPTED;
    public static int STATE_RESUME;
    public static int STATE_TUTORIAL;
    public static int STATE_LANGUAGE;
    public static int STATE_RESET_CONFIRM;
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
    public static byte[] BACKGROUND_TILES;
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
    
    //#######################
    //#    GLOBAL OBJECTS   #
    //#######################
    /** Target frame time in milliseconds. */
    public static int targetFps = 60;
    public static final int[] sineTable = new int[128 + 1];
    public static int[] levelIds2;
    public static final byte[] byteBuffer;
    public static int index;
    private static boolean initialized;
    private static byte[][] chunkData;
    private static Font[] fonts;
    public static int helpFontIndex;
    public static int helpScrollStep;

    /** Digits of the code typed after '*', one hex digit per key. */
    private static int lastCommand;

    /** Keys currently down, one bit per key code (-255..255). */
    private static byte[] flagArray;

    /** Keys pressed, one bit per key code; checked on release. */
    private static byte[] keyPressBits;

    /** Keys released while still marked as pressed. */
    private static byte[] clearArray;
  // Character counts of the lines laid out by layoutLines, -1 after the last line.
  public static short[] levelScores;
    /**
     * 0 before initialize, 1 after startGame, 2 after setRunning. It is volatile because paint and
     * the lifecycle callbacks read it outside the main loop.
     */
    public static volatile int frameCounter5;
    private static int[] menuOrder;
    private static int currentIndex;
    private static int pendingKey;
    /**
     * One element per slot, indexed by the element's type from table 1. -128 marks an empty slot.
     */
    
    /**
     * -128 marks an empty slot.
     */
    private static int[] cellCounts2;
    /**
     * Elements of type 2 in the order they were added. Only the first listElementCount entries are
     * valid.
     */
    private static int[] colorTable2;
    private static int bestTime2;
    private static boolean dirty2;
    /**
     * Last overlay element seen by updateOverlay. -128 means none, and also forces a resync on the
     * next check.
     */
    private static int menuCursorE;
    /**
     * For each screen, the screen to return to; 0 means none.
     */
    private static int[] links;
    public static StringBuffer logBuffer;
    public static StringBuffer debugBuffer;
    public static int height;
    public static int gridRows;
    public static int gameSpeed;
    public static int[] gridSizes;
    public static int[] gridIds;
    public static byte[] bufferD;
    public static int cameraY2;
    public static int lastSaveSlot;
    public static boolean hasSave;
    public static int lastLevel;
    public static boolean hasSound;
    public static final int maxUnits;
    public static final int rowCountB;
    public static long[] bestTimes;
    public static long[] mixSeedB;
    public static int cameraAngle;
    public static byte defaultOrder;
    public static byte canAct;
    public static byte keyInputB;
    public static byte attackOrder;
    public static byte dirCode;
    public static byte cellStride;
    public static final byte[] boardSlots;
    public static byte[] keyTableB;
    public static byte[] compressedData;
    public static final byte[] fontBytes;
    public static int bufferEnd;
    public static final int[] cellOffsetX;
    public static final short[] lineWidths;
    public static final byte[] neighborTiles;
    public static byte[] rgbA;
    public static byte[] colData;
    public static int[] cellMoves;
    public static int bonusB2;
    public static int attackCount;
    public static final int[] colorTable;
    public static final int[] bonusTable;
    public static int[] heldBuffs;
    public static int[] colOffsets;
    public static boolean isPaused2;
    public static boolean hasTarget;
    public static GameClock clock;
    public static int layoutHeight;
    public static int layoutSlot2;
    public static int layoutSlot3;
    public static int layoutSlot4;
    public static int layoutSlot5;
    public static int colIndex;
    public static int layoutSlot7;
    public static int cellDx;
    public static int cellDy;
    public static int cellDxB;
    public static int cellDyB;
    public static int layoutSlot13;
    public static int hintTimer;
    public static int dropTicks;
    public static int bonusCount4;
    private static int animStepR;
    private static int animStepS;
    private static int animStepT;
    private static int animStepU;
    private static int animStepV;
    private static int animStepW;
    public static int boardX2;
    public static int layoutSlot19;
    public static int boardY;
    public static int layoutSlot22;
    public static int hudX2;
    public static int blinkTicks;
    public static int cursorIndexB;
    public static int[] damageSteps;
    public static int[] cellScore;
    public static int hudPad;
    public static final int metricK;
    public static final int metricL;
    public static final int metricM;
    public static final int metricN;
    public static final int iconOffsetX;
    public static final int iconOffsetY;
    public static final int maxSlots;
    public static final int metricR;
    public static final int metricS;
    public static final int metricT;
    public static final int metricU;
    public static final int metricV;
    public static final int metricW;
    public static final int metricX;
    public static final int metricY;
    public static final int metricZ;
    public static final int metricDa;
    public static final int anchorB;
    public static final int anchorC;
    public static final int anchorD;
    public static final int anchorE;
    public static final int anchorF;
    public static final int anchorG;
    public static final int anchorH;
    public static final int anchorI;
    public static final int anchorJ;
    public static final int anchorK;
    public static final byte[] cornerOffsets;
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
    public static boolean hidden;
    public static int lastIndex2;
    public static final int[] bonusColors;
    public static final int[] bonusSizes;
    public static final int[] bonusX;
    public static final int[] bonusY;
    public static byte[] moraleDelta;
    public static final int[] nextSector;
    public static final int[] bonusFlags;
    public static final byte[] COLOR_LOTS;
    public static final int[] bonusTimes;
    public static final byte[] levelIds;
    public static final byte[] keyBytes;
    public static byte[] itemBytes;
    public static final int colorTop;
    public static final int colorMid;
    public static final int colorBottom;
    public static final int colorAccent;
    public static final int colorText;
    public static final int colorShadow;
    public static final int colorHighlight;
    public static final int maxSectors;
    public static final int statSlot8;
    public static final int statSlot9;
    public static final int statSlot10;
    public static final int statSlot11;
    public static final int statSlot12;
    public static final int statSlot13;
    public static final int statSlot14;
    public static final int statSlot15;
    public static final int statSlot16;
    public static final int statSlot17;
    public static final int statSlot18;
    public static final int statSlot19;
    public static final int statSlot20;
    public static final int statSlot21;
    public static final int statSlot22;
    public static final int statSlot23;
    public static final int statSlot24;
    public static final int statSlot25;
    public static final int statSlot26;
    public static final int statSlot27;
    public static final int pairSlotL;
    public static final int pairSlotM;
    public static final int pairSlotN;
    public static final int pairSlotO;
    public static final int pairSlotP;
    public static final int pairSlotQ;
    public static final byte CMD_PLAY_ONCE = 1;
    public static final byte CMD_STOP_CHANNEL = 4;
    public static final byte CMD_STOP_ALL = 7;
    public static final int SOUND_SLOTS = 54;
    
    /** A mutex to synchronize multithreading accesses. */
    public static final Object lock = new Object();
    public static int frameCounter2;
    private static int[] stateA = new int[72];
    private static final int[] queue = new int[16];
    public static final Object[] loadedSounds = new Object[SOUND_SLOTS];
    public static final SoundSlot[] players = new SoundSlot[SOUND_SLOTS];
    public static final AudioPlayer[] levels = new AudioPlayer[1];
    private static boolean[] enabledFlags =
            {false, true, false};
    private static int[] modeTableA =
            {0, 1, 0};
    private static int[] directionOffsets =
            {0, 1, 0};
    private static boolean[] changedFlags = new boolean[3];
    private static int[] activeSound =
            {-1, -1, -1};
    
    /** Localized texts; cleared when the language changes. */
    public static final String[] strings = new String[421];
    private static final int[] flagBits = new int[421];
    public static String currentText;
    public static DataInputStream dataStream;
    public static int cursorX3;
    public static int cursorY2;
    public static int bonusPoints2;
    public static int[] lastArgs;
    private static long lastTime;
    private static byte[][] tileData;
    private static byte[][] fontTable;
    private static byte[][] boardCells;
    private static byte[][] boardMoves;
    private static Image[] images2;
    private static byte[] buffer2;
    
    /** Game actions currently down, one bit per action. */
    private static long bitFlags;

    /** Game actions released while still marked as pressed. */
    private static long clearMask;
    private static String fontName;
    private static String keyName;
    public static int[] stopSlots;
    public static int cameraX2;
    public static int screenState;
    private static boolean dirty;
    private static boolean dirtyFull;
    public static boolean pendingAction2;
    public static byte dirUp;
    public static byte dirRight;
    public static int layoutMode;
    public static int[][] cellX;
    public static int comboA;
    public static int bitState;
  public static int BASE_SPEED = 60;
  private static int[] offsetPattern = { 0, 1, 0 };
  private static int[] stepPattern = { 0, 1, 0 };
  private static int[] emptySlots = { -1, -1, -1 };
  public static boolean paused4;
  public static DataInputStream imageStream;
  public static int currentScene;
  private static int dataLength;
  private static boolean isPaused, isGameOver, gameOver, pendingSkip, forceRefresh, loadStarted, dataCached;
  private static byte[] backupData;
  private static byte[][][] framesA, mapLayers;
    /** The record data: [number of the record][data for this record]. */
    public static byte[][] animData;
    /** Per-record load condition; 0 means the record is always loaded. */
    public static byte[] mapBytes;
    /** Number of entries in each record. */
    public static short[] recordIds;

	// 文本

	public static String statusText;
	// The font check overlay (selectNextFont, drawHelpOverlay): every character the font has; it
	// shares no text with the purchase status that the merged pieces also named statusText.
	public static String glyphText;
  private static long lastTick;
  private static String pendingText;
  // Alignment tag ('l', 'c' or 'i') active for the current line, '\0' if none.
  private static char separator;
    /**
     * First visible row of the scrolling list.
     */
    public static int frameCounter4;
  public static int[] gridValues;
  private static long[] closedNodes;
  public static byte dirLeft, dirDown, dirFire;
  public static boolean dirty3;
  public static int baseValue, baseRoll;

	public static int frameDelay = 60;
	public static int keyMask;

	private static final int[] valueTable = new int[421];
	public static int scrollSpeed;

	private static byte[][][] fontAdvances;

    /** Game actions pressed, one bit per action; checked on release. */
    private static long heldKeys;

	private static int frameCounter3;

	private static int lastReleaseTime;
    /** True when no saved language was found and the choice should be offered. */
    private static boolean fontsReady;

	public static int flashPhase;
	private static boolean paused2;
	private static Effect currentMenu;

	public static int width;
	public static int gridCols;
    /**
     * Bit n set marks level n as unlocked. See setBitA and isBitA.
     */
    public static byte keyState;

	public static byte alignByte;

	public static boolean flagQueried;

	public static boolean bitQueried;

	public static int[] slotState;

	public static byte[] flagArray2;

	public static int[] poolPtrA;

	public static byte[] keyStates;

	public static int[] poolPtrB;

	public static int poolBase;

	public static int poolEnd;
    
    /** The number of used records for the database. */
    public static int dbRecordCount;
    /** The number of used records for the game data. */
    public static int gameRecordCount;
    /** The size in bytes of every field of each record: [number of record][number of field]. */
    public static byte[][] recordFieldSizes;
    private static int guardCount;
    private static int cellCount4;
    /** current clip width */
    private static int clipWidth;
    /** current clip height */
    private static int clipHeight;

    public static int lastKey;
    
    
    private static boolean paused3;
    public static int comboCount;
    
    public static int bonusCount;
    private static long[] openNodes;

    public static int globalValue;

    public static int globalCounter;

    public static int globalIndex;
    public static int globalLimit;

    public static byte altDirection;
    public static int globalState;
    public static int globalMode;
    public static byte cursorCol;

    public static byte cursorRow;

    public static long bestCost;

    public static boolean isTouch;

    public static int unitCount;
    public static int objectCount;
    public static int[] unitY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] unitCol;
    public static byte[] unitRow;
    public static byte[] enemyKind;
    public static byte[] unitSide;
    public static int[] hpValues;
    public static int[] cooldownTimes;
    public static int[] currentKey;
    public static byte[] colorCells;
    public static byte[] itemLevel;
    public static int[] frameIndexes;
    public static int[] frameDelays;
    public static byte[] cellPhase;
    

    public static boolean alertFlag;
    public static int comboB;
    public static int baseLimit;
    
    //#####################
    //#       SCREEN      #
    //#####################
    
    public static Image backBuffer;
  public static int appState;
  public static int frameCounter;
  public static int[] loadProgress;
  private static boolean flagR;
  public static int scrollStep;
  private static boolean needsRepaint;
  private static final Effect[] effects;
  // Widest line width met while measuring text.
  private static int staminaValue;
  public static int[] crcTable;
  public static int pageIndex;
  public static int menuCursor;
  private static int fightWins;
    
    /** Menu labels, each a comma-separated list with one entry per language. */
    public static final String[] labels2;
  public static int ticks;
  private static boolean promptShown;
  public static int selection;
  private static boolean suspended;
  private static boolean resumePending;
  public static volatile boolean running2;
    /**
     * Reset whenever a state starts its timer, and also through resetTicker.
     */
    private static final GameClock mainLoader;
  public static boolean confirmed;
  public static byte cursorLayer;
  public static int coins;
  public static int killCount;
  public static byte nextMode;
  public static byte[] unitKind;
  public static byte[] unitFlags;
  public static int[] markers;
  public static int[] rateRows;
  public static byte[] tileKinds;
  public static int[] delays;
  public static byte[][] cellStates;
  public static byte[][] spriteRows;
  public static boolean finished;
  public static int[] scoreTable;
  public static int[] starTable;
  public static int[] keyTable;
  public static int[] pageTable;
  public static String footerText;
  public static String aboutText;
  public static String[][] labels;
    /**
     * Selection index at the last drawList.
     */
    private static int fightLosses;
    /**
     * Index of the current splash screen, 0 to 2.
     */
    private static int escapeTries;
    /**
     * Tick at which the current splash started.
     */
    private static int contrabandCount;
    private static boolean paused1;
    private static int itemTotal;
    private static int baseTime;
    private static boolean busy;
    private static int comboCount2;
    private static int comboIndex;
    public static boolean optionFlag;
    /**
     * Progress counter, kept within 0 to hitCount2 by moveProgress.
     */
    public static int hitCount;
    public static int hitCount2;
    public static byte keyCodeByte;
    public static byte menuState;
    public static byte lockFlag;
    public static byte mode;
    public static int pendingAction;
    public static int countAs;
    public static byte[][] cellGrid;
    public static byte[] itemKinds;
    public static int[] clock2;
    public static int colorIndex;
    public static int difficulty;
    public static int lastActionTime;
    public static int anchorIndex;
    public static int bonusAmount;
    public static int bonus;
    public static int bufferLimit;
    public static int currentRow;
    public static int chainCount;
    public static int actionsDone;
    public static int cellCount3;
    public static int screenWidth2;
    public static int gridX;
    public static int firstVisible;
    public static int storeIdB;
    public static int deadline;
    public static int lastSelected;
    public static int carouselIndex;
    public static int carouselPrevIndex;
    public static int freeContentTimer;
    public static int cycleLength;
    public static final int maxLevels;
    public static final int maxCols;
    public static final int screenWidth3;
    public static int globalValue1;
    public static int globalValue2;
    public static int globalValue3;
    private static int globalValue4;
    public static int globalValue5;
    public static int globalValue6;
    private static boolean globalFlag1;
    private static boolean globalFlag2;
    private static boolean globalFlag3;
    private static byte[][] byteTable1;
    private static int globalValue7;
    public static int globalValue8;
    public static int globalValue9;
    private static int globalValue10;
    private static int globalValue11;
    private static int globalValue12;
    private static int globalValue13;
    private static boolean globalFlag4;
    private static int globalValue14;
    private static int globalValue15;
    private static int globalValue16;
    private static int globalValue17;
    private static int globalValue18;
    public static int globalValue19;
    private static int globalValue20;
    private static int globalValue21;
    private static int globalValue22;
    private static int globalValue23;
    private static boolean globalFlag5;
    private static boolean globalFlag6;
    private static int globalValue24;
    private static int currentTime;
    private static boolean drawActionDone;
    private static boolean extraActionDone;
    private static boolean stateDrawn;
    private static boolean elementsFrozen;
    private static int[] intTable1;
    private static String pendingUrl;
    public static StringBuffer auxTextBuffer;
    public static int globalValue25;
    private static String globalText1;
    private static String globalText2;
    private static int globalValue26;
    private static int globalValue27;
    private static int globalValue28;
    private static int globalValue29;
    private static int globalValue30;
    private static int globalValue31;
    private static int globalValue32;
    public static int globalValue33;
    public static byte globalByte1;
    public static int globalValue34;
    public static byte globalByte2;
    public static byte globalByte3;
    private static int globalValue35;
    public static int globalValue36;
    public static int globalValue37;
    public static int globalValue38;
    public static int globalValue39;
    public static int globalValue40;
    public static int globalValue41;
    public static int globalValue42;
    public static byte globalByte4;
    public static byte globalByte5;
    public static byte globalByte6;
    public static int[] intTable2;
    public static byte[] byteArray1;
    public static byte[] byteArray2;
    public static int[] intTable3;
    public static int[] intTable4;
    public static int[] intTable5;
    public static int[] intTable6;
    public static int[] intTable7;
    public static byte[] byteArray3;
    private static int globalValue43;
    private static int globalValue44;
    private static int globalValue45;
    private static int globalValue46;
    public static byte[] CONSTANT_BYTES;
    public static byte[] byteArray4;
    public static int globalValue47;
    public static int globalValue48;
    public static int globalValue49;
    public static int globalValue50;
    public static int globalValue51;
    private static int[] intTable8;
    private static int[] intTable9;
    private static int[] intTable10;
    private static int globalValue52;
    private static int globalValue53;
    private static int globalValue54;
    private static int globalValue55;
    private static int globalValue56;
    private static int globalValue57;
    public static int CONSTANT_1;
    public static int globalValue58;
    private static int globalValue59;
    public static int CONSTANT_2;
    public static int CONSTANT_3;
    public static int CONSTANT_4;
    public static int CONSTANT_5;
    public static int CONSTANT_6;
    public static int CONSTANT_7;
    public static int CONSTANT_8;
    public static int CONSTANT_9;
    public static int CONSTANT_10;
    public static int CONSTANT_11;
    public static int CONSTANT_12;
    public static int CONSTANT_13;
    public static int CONSTANT_14;
    public static int CONSTANT_15;
    public static int CONSTANT_16;
    public static int CONSTANT_17;
    public static int CONSTANT_18;
    public static int CONSTANT_19;
    public static int CONSTANT_20;
    public static int CONSTANT_21;
    public static int CONSTANT_22;
    public static int CONSTANT_23;
    public static int CONSTANT_24;
    public static int CONSTANT_25;
    public static int CONSTANT_26;
    public static int CONSTANT_27;
    public static int CONSTANT_28;
    public static int globalValue60;
    public static int globalValue61;
    public static int globalValue62;
    public static int globalValue63;
    public static int globalValue64;
    private static int globalValue65;
    public static int globalValue66;
    public static byte[] buffer;
    public static int pendingC;
    // -1 = no tune, so the first goToStart (tune 0) is queued.
    public static int pendingB = -1;
    private static boolean demoEnabled;
    private static String demoMenuItem;
    private static String demoUrl;
    private static int demoLinkHandle;
    private static int openCount;
    private static int closedCount;
    private static int pendingD;
    private static int pendingE;
    private static int pendingF;
    private static int pendingG;
    /**
     * Bit n marks bonus n as granted. Only bits 0 to 7 survive the byte cast.
     */
    public static byte savedFlagB;
    /**
     * Bit n marks extra n as granted.
     */
    public static byte savedFlagC;
    public static int cellCount;
    public static byte altDirection2;
    public static int selectY;
    public static int itemStart;
    public static int activeEnd;
    public static int lastUnitIndex;
    public static int cursor;
    public static int lastSlot;
    public static int[] unitX;
    public static int[] enemyBirth;
    public static int[] itemSpeed;
    public static int[] itemLife;
    public static byte[][] tileLayers;
    public static byte[][] overlayLayers;
    public static int[] xSpeeds;
    public static int[] ySpeeds;
    public static int[] zSpeeds;
    public static byte[] unitPartner;
    public static byte[] attackCooldown;
    public static int[] unitX2;
    public static int[] unitY2;
    public static int[] accelZ;
    public static byte[] noiseTable;
    public static byte[] cmdOrderB;
    public static byte[] cmdOrderE;
    public static int[] spriteOffsets;
    public static byte[] flagTable;
    public static byte loadStage;
    public static int alertCount;
    public static int activeCount;
    public static byte[] presetTable;
    public static byte[] workBytes;
    public static byte[] spareBytes;
    public static int anchorOffset;
    public static boolean hasPending;
    public static int bonusCount2;
    public static int itemCount2;
    public static int prevRow;
    public static int goldCount;
    public static int endX;
    public static int endY;
    public static int curValue;
    public static String defaultLabel;
    public static int cursorPos;
    public static int actionCost;
    public static byte[][] cellData;
    public static byte[][] cellColors;
    public static byte[][] tileValues;
    public static int batchIndex;
    public static byte alertFlags;
    public static boolean canSave;
    public static int selectedItem;
    public static int activeItem;
    public static boolean inputLocked;
    public static byte[] hintTiles;
    public static int currentLevel;
    public static String defaultText;
    public static boolean cheatUsed;
    public static int layoutWidth;
    public static int drawX;
    public static int drawY;
    public static int cooldownHacked;
    public static int eventBits;
    public static int TARGET_FPS = 60;
    public static int mainState;
    public static DataInputStream resourceStream;
    public static boolean resourceOpen;
    public static int viewX;
    public static int viewY;
    public static int viewOffset;
    public static long[] timeRecords;
    public static byte pauseState;
    public static int[] unitPosX;
    public static int[] unitPosY;
    public static int[] unitDestX;
    public static int[] unitDestY;
    public static byte[][] animFrames;
    public static byte[][] animCells;
    public static int[] actionCode;
    public static int[] actionTime;
    public static int[] animTicks;
    public static byte[] cmdOrderA;
    public static byte[] cmdOrderC;
    public static byte[] cmdOrderD;
    public static byte[] structureHpA;
    public static byte[] itemLocked;
    public static byte[] pieceLevels;
    public static byte[] pieceKinds;
    public static byte[] pieceStates;
    public static byte inputMode;
    public static int cameraMode;
    public static int cameraZoom;
    public static int cameraTarget;
    public static byte viewMode;
    public static int cameraSpeed;
    public static int menuIndex;
    public static int menuScroll;
    public static int menuCount;
    public static int menuTimer;
    public static int menuAnim;
    public static int menuResult;
    public static byte[][] cellTimes;
    public static int[][] cellY;
    public static int[][] gridScore;
    public static int cellCount2;
    public static byte[] boardRowFlags;
    public static byte[] entryLife;
    public static byte[] entryArg1;
    public static byte[] entryArg2;
    public static int campaignStep;
    public static byte boardSide;
    public static byte currentSide;
    public static int blockFlags;
    public static byte[] durability;
    public static int soundLevel;
    public static int musicLevel;
    public static int vibrationMode;
    public static int languageIndex;
    public static int selectedSlot;
    public static int stageIndex;
    public static int escapes;
    public static int kills;
    public static int guardsKnockedOut;
    public static int keysFound;
    public static int doorsOpened;
    public static int alarmsRaised;
    public static int itemsUsed;
    public static int distanceWalked;
    public static int timesCaught;
    public static int cash;
    public static int levelScore;
    public static int money;
    public static boolean gameLoaded;
    /**
     * Cycles through 0 to 65 in advanceCycle.
     */
    public static int cheatSlot;
    public static int scrollIndex;
    public static int listCount;
    public static String[] textLines;
    public static int playTime;
    public static int sessionTime;
    public static int idleTime;
    public static int progressBonus1;
    public static int progressBonus2;
    public static int progressBonus3;
    public static int frameTime;
    public static int nextGameState;
    private static byte[][][] resourceData;
    private static Thread[] threads;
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
    public static int soundVolume;
    public static int musicVolume;
    public static byte tutorialStep;
    public static int questTimer;
    public static short[] lookupTable;
    public static int loadedVersion;
    public static int progressFlags;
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
    public static byte cursorColumn;
    public static int playerMoney;
    public static byte[] roomLight;
    public static int escapeAttempts;
    public static int fightsWon;
    public static int fightsLost;
    public static int itemsCrafted;
    public static int tasksDone;
    public static int friendsMade;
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
    public static int messageCount;
    public static int savedDate;
    public static int savedTime;
    public static int savedChecksum;
    public static int scoreMaj;
    public static int base_level_timer;
    public static int maxSelections;
    public static int SLOT_MAX;
    public static int SLOT_B;
    public static int lastUnit;
    public static int boardX;
    public static int anchorX;
    public static int adjustX;
    public static int adjustY;
    public static int adjustZ;
    public static int targetViewX;
    public static boolean isDownHeld;
    public static int bestPiece;
    public static int bestDistX;
    public static int bestDistY;
    public static int lastIndex;
    public static int enemyCount2;
    public static int firstUnitIndex;
    public static byte defaultIndex;
    public static byte activeSide;
    public static String[] labels3;
    public static int blockCount;
    public static int hitCount3;
    public static byte[] cellCounts;
    public static int ammoBonus;
    public static int bonusPoints;
    public static byte[] heroTypes;
    public static int bonusB;
    public static int fieldStartY;
    public static boolean canRedo;
    public static int currentTick;
    public static int loadedHeroMana;
    public static int bonusCount3;
    public static int cheatTarget;
    public static int panelHalfHeight;
    public static int boardChanged;
    public static Graphics backGraphics;
    public static int bufferW;
    public static int bufferH;
    public static String statusText2;
    public static boolean flagG;
    public static Image cursorImage2;

	public static int frameRate = 60;
	private static boolean hadDialogue;
	private static boolean inBattle;
	public static int title;
	private static boolean moved;
	private static boolean resetPending;
	private static boolean mapLoaded;
	private static boolean sfxOn;
	private static boolean dragging;
	public static int hoverUnit;
	public static int pressedUnit;
	public static int activeSlot;
	public static int anim;
	public static byte[] cellOwner;
	public static byte targetIndex;
	public static int bossFlag;
	public static int armor;
	public static int readyCount;
	public static int[] flagCells;
	public static int flagsA;
	public static int flagsB;
	public static String statusText3;
	public static boolean foundTile;
   private static boolean keyHeld;
   public static int focusUnit;

   public static int overlayState;

   public static byte currentTile;

   public static int columnCount;

   public static byte[] cursorRects;

   public static byte[] cellFlags;

   public static int boardVersion;

   public static String linkText;
   public static Image cursorImage;

   public static String[] cataloguePageLinks;
	public static int loopCounter;
	public static int viewWidth;
	public static int viewHeight;
	public static int actionParam;
	public static int actionResult;
	public static int keyPressed;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int buildingCount;
	public static int activeUnitCount;
	public static byte[] unitGroup;
	public static int[] flagTime;
	public static int lastActionUnit;
	// Arm sway: limit, current amount, pending impulse and phase
	private static int swayLimit;
	private static int swayAmount;
	private static int swayImpulse;
	private static int swayPhase;
	// Lineup grid of 3 rows by 4 slots; -1 is a free slot, -2 a closed one
	public static byte[] lineupSlots;
	public static byte[] groupCounts;
	public static byte[] groupSpecialCounts;
	public static int eventStartTick;
	public static int eventUnit;
	public static int eventTarget;
	public static byte eventStage;
	public static int reward;
	public static byte[][] messageTable;
	public static byte[][] waypointCol;
	public static byte[][] waypointRow;
	public static byte[][] waypointFlags;
	public static int[] penaltyTable;
	public static byte[] roomIds;
	public static byte[] sideRoom;
	public static byte alarmRoom;
	public static byte[] morale;
	public static int alarmCount;
	public static int alarmTotal;
	public static int escapeCount;
	public static int captureCount;
	public static int bonusRounds;
	public static int heightPx;
	public static int rewardTotal;
	public static int riotCount;
	public static int fightCount;
	public static int visitCount;
	public static int workCount;
	public static int mealCount;
	public static byte[] zoneTable;
	public static int missionIndex;
	public static int messageId;
	public static String messageText;
	private static int[] timers;
	public static int levelLimit;
	public static int versionCode;
	public static int armOffset;
	public static int stepDistance;
	public static int poseFrame;
	public static int poseShift;
	public static int bodyOffsetX;
	public static boolean enabledFlag;
	public static boolean debugOn;
	public static boolean autoSave;
	public static byte[] counters;
	public static byte costB;
    public static int gameSubState;
    private static boolean started;
    private static byte[][][] cardState;
    public static int scrX;
    public static int saveError;
    public static int enemyCount;
    public static int countXGain;
    public static int bufferSize;
    public static int cursor2;
    public static int[] unitSpawnTick;
    public static int manaStamp;
    public static int previousManaStamp;
    public static int finalRateA;
    public static int playerGold;
    public static int playerWood;
    public static int heroCostA;
    public static int accumulatedCost;
    public static int HAND_R;
    public static int cellX2;
    public static int cellY2;
    private static int[] effectStart;
    public static String gmgItemName;
    public static String gmgItemUrl;
    public static String catalogueName;
    public static boolean allowExit;
    public static Graphics screenGraphics;
    public static int frameTimer;
    public static String loadedText;
    public static boolean pauseRequested;
    public static int roomIndex;
    public static int scrollOffset;
    private static boolean previewDirty;
    public static int waitCounter;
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
    public static int[] entityStartTime;
    public static byte[] entityKind;
    public static byte[] entityFacing;
    public static int menuOffsetX;
    public static int menuOffsetY;
    public static byte[] slotRoomTypes;
    public static int itemTableSize;
    public static int[] frameRects;
    public static byte[] itemTable;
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
    public static int outFirst;
    public static int outSecond;
    public static int lastDirection;
    public static boolean unlockChecked;
    public static int repaintCount;
    public static int outX;
    public static int outY;
    public static boolean menuClosing;
    public static boolean menuLocked;
    public static int animStartTime;
    public static String hintText;
    public static int menuColor;
    public static int menuBorderColor;
    public static boolean showSoftkeyLabels;
	public static int	displayWidth;
	public static int	stepX;
	public static int	stepY;
	public static int	displayHeight;
	public static int	keyRepeat;
	public static byte	collectCol;
	public static byte	collectRow;
	public static int	turnCounter;
	public static int	scoreTotal;
	public static int	scoreBonus;
	public static int	scoreTarget;
	public static int	moveCount;
	public static int	moveLimit;
	public static int	roundCounter;
	public static int	dialogTimer;
	public static int	entryCount;
	public static int	scoreDisplay;
	public static int	highlightIndex;
	public static int	markOffsetX;
	public static int	markOffsetY;
	public static byte	spawnSide;
	public static byte[]	rowMarkers;
	public static int	heroCostB;
	public static byte[]	histLevel;
	public static byte[]	cursorFlags;
	public static int[]	cursorIds;
	public static int	levelTimer;
	public static int	turnTimer;
	public static int	roundScore;
	public static int	panelX;
	public static int	panelY;
	public static int	panelTimer;
	public static int	labelCount;
	private static int[]	scratchValues;
	public static int[]	slotValues;
	public static int	pieceWidth;
	public static int	pieceHeight;
	public static int	unitWidth;
    public static int selectionIndex;
    public static int animFrame;
    public static byte backgroundIndex;
    public static byte panelIndex;
    public static byte busyFlag;
    public static int actionCount;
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
    public static int[] slotFlags;
    public static byte[] slotStates;
    public static byte[] slotTypes;
    public static byte[] slotLevels;
    public static byte[] slotTimers;
    public static byte[] slotDirections;
    public static byte[] slotAssignments;
    public static int cashDisplay;
    public static int clearedCount;
    public static int[] statColors;
    public static int[] backgroundBounds;
    public static byte playerSide;
    public static byte[] memberData;
    public static int rosterSize;
    public static byte previousSide;
    public static byte[] memberLevels;
    public static int markBits;
    public static int checkBits;
    public static byte[] statTable;
    public static byte displayMode;
    public static int funds;
    public static byte[] digitValues;
    public static byte[] digitTargets;
    public static int[] digitOffsets;
    public static byte filterType;
    public static int[] filterList;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int spawnCount;
    public static int floorCount;
    public static int floorTarget;
    public static int statusCode;
    public static int secondStatLeft;
    public static int thirdStatLeft;
    public static int firstStatLeft;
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
    public static int[] effectList;
    public static int wallHalfHeight;
    public static int fourthStatLeft;
    public static int fifthStatLeft;
    public static int lastDelta;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static boolean needsRefresh;
    public static boolean effectsEnabled;
    public static boolean hintsEnabled;
    public static boolean tutorialEnabled;
    public static int[] wallPalette;
    public static int[] floorPalette;
    public static int[] panelPalette;
    public static int[] textPalette;
    public static int[] iconPalette;
    public static int[] shadowPalette;
    public static int tileSize;
    public static boolean showLeftArrow;
    public static boolean showRightArrow;
    public static boolean arrowsBlocked;
    public static boolean keepScroll;
    public static byte bonusIndex;
    public static int selectionX;
    public static int selectionY;
    public static int unitTimer;
    public static byte itemStride;
    public static byte pendingScreen;
    public static int itemYStart;
    public static int itemMax;
    public static int hintVisible;
    public static int statusTimer;
    public static int hintBlink;
    public static int iconBlink;
    public static int iconTimer;
    public static int effectTimer;
    public static byte energy;
    public static int currentStep;
    public static int lastTick2;
    public static int[] bitTable;
    public static int currentScreenId;
    public static int totalSteps;
    public static int currentPhase;
    public static int[] layoutOffsets;
    public static int[] layoutSizes;
    public static int currentSelectKind;
    public static int spawnBudget;
    public static int effectIndex;
    public static boolean isReady;
    public static boolean hintsShown;
    public static boolean tutorialDone;
    public static boolean introShown;
    public static byte costA;
    public static byte[] costTable;
    public static byte costC;
    public static byte costD;
    public static int pickedRow;
    public static int pickedCol;
    public static int checksum = 60;
    public static int X2;
    public static StringBuffer goalsBuffer;
    public static int rating;
    public static int mapColumns;
    public static int ratingGoal;
    public static int mapRows;
    public static int hoveredEntity;
    public static int modeFlags;
    public static boolean bonusAwarded;
    public static int highlightedEntity;
    public static int entityCapacity;
    public static int firstInmate;
    public static int firstStaff;
    public static int lastInmate;
    public static int lastStaff;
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
    public static int cheatInput;
    public static int popupTimer;
    public static byte[][] levelMaps;
    public static String[] speakerNames;
    public static int roomCapacity;
    public static byte narratorId;
    public static byte[] roomConditions;
    public static int roundVisitors;
    public static int roundTransfers;
    public static int roundFights;
    public static int roundRepairs;
    public static int incidentCount;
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
    public static byte[] levelFlags;
    public static byte[] levelTiles;
    public static byte[] levelObjects;
    public static int[] levelOffsets;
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
    public static int summaryTextId;
    public static int scrollDirection;
    public static int transitionPhase;
    public static boolean cheatsEnabled;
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
    public static int maxEntities;
    public static int screenX;
    public static int screenY;
    public static int transitionEndTime;
    public static String goalsText;
    public static int[] bonusAmounts;
    public static int[] levelValues;
    public static int[] featureValues;
    public static byte[] featureUnlockLevels;
    public static int[] itemValues;
    public static byte[] itemUnlockLevels;
    public static byte[] levelTargets;
    public static int progressTarget;
    public static int maxRooms;
    public static boolean redrawNeeded;
    public static int runState;
    public static int displayFlags;
    public static int inputState;
    private static byte[][] resourceTables;
    public static int stageWidth;
    public static int stageHeight;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int offsetY;
    private static String lastMessage;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int listPosition;
    public static int listDuration;
    public static int listStart;
    public static int listEnd;
    public static int turnCount;
    public static int unitCapacity;
    public static int[] tickHistory;
    public static int[] indexTable;
    public static byte[] randomTable;
    public static int pendingCommand;
    public static byte[] eventFlags;
    public static int pendingTarget;
    public static byte[] sideTable;
    public static byte[] kindTable;
    public static int statMoves;
    public static int statTurns;
    public static int statKills;
    public static int statBonus;
    public static int statLosses;
    public static int statTime;
    public static byte[] cellTypes;
    public static int roundCount;
    public static byte[] selectionFlags;
    public static byte[] inputBuffer;
    public static int modeIndex;
    public static int pendingBonus;
    public static byte availableCount;
    public static int boardRows;
    public static int boardCols;
    public static int turnIndex;
    public static int cursorIndex;
    public static int shiftAmount;
    public static int tileFlag;
    public static int inputValue;
    public static int moveValue;
    public static int percent;
    public static int fieldSize;
    public static int manaValue;
    public static int lastMarkTick;
    public static int sequenceIndex;
    public static int resetTimer;
    public static int startTimer;
    public static int dropCount;
    public static int errorCode;
    public static int descriptionIndex;
    public static int clearTimer;
    public static int stageObjectCount;
    public static int choiceIndex;
    public static boolean statsChanged;
    public static int pendingCount;
    private static int[] tempValues;
    private static int[] tempIndices;
    private static int[] tempCounts;
    public static int[] basePalette;
    public static int[] groundPalette;
    public static int[] wallShadePalette;
    public static int[] wallLightPalette;
    public static int[] brickPalette;
    public static int[] stonePalette;
    public static int[] highlightPalette;
    /**
     * 0 is stopped, 1 running and 2 paused, set together with the matching clock call.
     */
    public static int clockState;
    /**
     * Tick when the pause menu opened, or -1 when no slide-out timing applies.
     */
    public static int pauseStartTime;
    public static boolean appPaused;
    public static int bonusRank;
    public static int selectionEnd;
    public static int pendingTurns;
    public static int viewResetTimer;
    public static int slotIndex;
    public static int itemCount;
    public static int roundIndex;
    public static int tickInterval;
    public static int livesShown;
    public static int dialogState;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutSpacing;
    public static int layoutMargin;
    public static int fontHeight;
    public static int fontWidth;
    public static int lineSpacing;
    public static int iconSize;
    public static int iconGap;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelPadding;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int arrowSize;
    public static int cursorSize;
    public static int tileDepth;
    public static int unitHeight;
    public static int markerSize;
    public static int shadowOffset;
    public static int hudPadding;
    public static int gaugeWidth;
    public static int gaugeHeight;
    public static int textMargin;
    public static byte[] directionTable;
    public static int labelMargin;
    public static int labelY;
    public static int labelHeight;
    public static int labelGap;
    public static int statusX;
    public static int statusY;
    public static int statusWidth;
    public static int statusHeight;
    public static int menuWidth;
    public static int menuItemHeight;
    public static int scrollDelay;
    public static int blinkPeriod;
    public static int fadeSteps;
    public static int[] selectionCandidates;
    public static int bufferState;
    public static boolean redrawPending;
    public static String statusLine;
    public static boolean countValid;
    public static boolean statusPending;
    public static int[] rankThresholds;
    public static int[] singleOffsets;
    public static int[] helpIndices;
    public static int[] lifeBonuses;
    public static int[] itemSlots;
    public static int[] equipSlots;
    public static int newGameLevel;
    public static int scoreIndex;
    public static boolean startRequested;
    public static boolean gameplayActive;
    public static byte[] specialSlots;
    public static int btnCode;
    public static int[] accentPalette;
    public static int ammoCount;
    public static int[] rowOffsets;
    public static boolean canScrollDown;
  public static int score = 0;
  public static int bonusTimer;
  public static int[] accentPaletteAlt;
  public static int dirtyFlags;
  public static int baseValue2;
	public static int anchorIndex2;
	public static int lastCursor;
	public static boolean fadingIn;
	public static boolean flagJ;
    public static int level;
    public static int bestTime;
    public static int pressedKeys;
    public static int releasedKeys;
    private static byte[][] spriteData;
    private static byte[][] fontData;
    public static int scrollTarget;
    public static int[] xList;
    public static int[] yList;
    public static int[] enemyTimer;
    public static byte[] unitLevel;
    public static int[] heroFlags;
    public static byte[] enemyHp;
    public static byte[][] drawCodes;
    public static byte fsmState;
    public static int rankIndex;
    public static int[] posX;
    public static int[] posY;
    public static int repairCost;
    public static int heroCostC;
    public static int dailyIncome;
    public static int otherIncome;
    public static int rollStart;
    public static int extraCost;
    public static int tradeIncome;
    public static int rentIncome;
    public static int bonusTotal;
    public static int rangeValue;
    public static int gradeLevel;
    public static int statusIndex;
    public static int[] labelIndices;
    public static int pendingItemCount;
    public static int menuScrollOffset;
    public static boolean flashFlag;
    public static boolean flagA;
    public static int autoActionTimer;
    public static byte[] menuIds;
    public static int catalogueId;
    public static String[][] menuTexts;
  private static byte[][] mapData;
  public static int frameTicks;
  public static int[] playerIds;
  public static int[] bullets;
  public static byte[][] unitFrames;
  public static int actionId;
  public static int[] bandColors;
  public static int soundEnabled2;
  public static int lastSelection;
  public static String cachedName;
  public static int musicEnabled;
  public static boolean flagB;
  public static boolean flagC;
  private static int fieldX;
  public static boolean catalogueImagesLoaded;
  public static boolean catalogueEnabled;
  public static String[] cataloguePageUrls;
  public static int carouselStartTime;
  public static int carouselDirection;
  public static int carouselOffset;
  public static int catalogueRequest;
  public static boolean catalogueBusy;
  public static String freeContentName;
  public static String freeContentUrl;
  public static int freeContentRequest;
  public static int freeContentState;

  private static boolean commandId;
  private static boolean isGamePaused;
  private static boolean allowInput;
  private static boolean showTargets;
  private static int cursorX2;
  public static int commitMove;
  public static byte[] panelHeightConst;
  public static final int pairSlotR;
  public static final int statSlot38;
  public static final int statSlot39;
  public static int lastLevel2;
  public static boolean canScrollUp;
  public static int activeBlock;
  public static int pendingMask;
  public static int saveSlotF;

	private static int menuCursorB;

	private static int pendingK;
	private static int pendingL;
	private static int pendingM;
	private static int pendingN;

	public static final byte[] bonusTable2;

	private static int pendingFlags;

    static
    {
        // Fills sineTable by stepping a fixed-point (24-bit) rotation 128 times.
        long sine = 0L;
        long cosine = 16777216L;
        // The two coefficients are 2^24 times 1 − cos(π/256) and sin(π/256), about 1263.3 and
        // 205882. Each pass therefore rotates by π/256, and 128 passes sweep a quarter turn from 0
        // to 90 degrees.
        long coeff0 = 1263L;
        long coeff1 = 205882L;

        for (int i = 0; i < 128; ++i)
        {
            // Both updates must use the values from before this step. The old cosine is kept
            // because the next line overwrites it, and the sine line runs second so it still sees
            // the old sine.
            long previousCosine = cosine;
            cosine -= (coeff0 * cosine >> 24) + (coeff1 * sine >> 24);
            sine += (coeff1 * previousCosine >> 24) - (coeff0 * sine >> 24);
            // Shifting the 2^24 scale down by 8 stores the sines in 16.16 fixed point, so index
            // 128 holds close to 65536 (1.0). Index 0 is never written and stays 0, which is why
            // the table has 129 entries.
            sineTable[i + 1] = (int) (sine >> 8);
        }

        levelIds2 = new int[2];
        byteBuffer = new byte[32000];
        initialized = false;
        chunkData = new byte[7][];
        fonts = new Font[7];
        helpFontIndex = -1;
        helpScrollStep = 0;
        lastCommand = -1;
        flagArray = new byte[64];
        keyPressBits = new byte[64];
        clearArray = new byte[64];

        char[] keyChars = new char[]{ '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
        // Each code is the character code of the key at the same index in keyChars ('1' is 49, '*'
        // is 42, '#' is 35). These match MIDP's KEY_NUM, KEY_STAR and KEY_POUND values.
        int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };

        effects = new Effect[3];
        levelScores = new short[20];
        workerThreads = new Thread[5];
        labels2 = new String[17];
        frameCounter5 = 0;
        levelData = new byte[115][9];
        menuOrder = new int[115];
        mainLoader = new GameClock(null);
        currentIndex = 0;
        pendingKey = -1;
        cellCounts2 = new int[6];
        colorTable2 = new int[16];
        bestTime2 = Integer.MAX_VALUE;
        dirty2 = false;
        menuCursorE = -128;
        links = new int[115];
        logBuffer = new StringBuffer(1000);
        debugBuffer = new StringBuffer(1000);
        textBuffer = new StringBuffer();
        goalsBuffer = new StringBuffer();
        height = 3;
        gridRows = 2;
        gameSpeed = 3;
        height = 3;
        gridRows = 2;
        gameSpeed = 3;
        // 3 × (2 + 3) = 15, which is the length of gridSizes and gridIds; both are filled for
        // indices 0 to 14, with gridIds[i] equal to i + 1.
        cameraX = height * (gridRows + gameSpeed);
        gridSizes = new int[cameraX];
        int i = 0;
        gridSizes[0] = 28872;
        gridSizes[1] = 43300;
        gridSizes[2] = 43300;
        gridSizes[3] = 29400;
        gridSizes[4] = 29400;
        gridSizes[5] = 29400;
        gridSizes[6] = 17400;
        gridSizes[7] = 34900;
        gridSizes[8] = 34900;
        gridSizes[9] = 21200;
        gridSizes[10] = 21200;
        gridSizes[11] = 21200;
        gridSizes[12] = 32359;
        gridSizes[13] = 18876;
        gridSizes[14] = 18876;
        gridIds = new int[cameraX];
        gridIds[0] = 1;
        gridIds[1] = 2;
        gridIds[2] = 3;
        gridIds[3] = 4;
        gridIds[4] = 5;
        gridIds[5] = 6;
        gridIds[6] = 7;
        gridIds[7] = 8;
        gridIds[8] = 9;
        gridIds[9] = 10;
        gridIds[10] = 11;
        gridIds[11] = 12;
        gridIds[12] = 13;
        gridIds[13] = 14;
        gridIds[14] = 15;
        cameraY = -1;
        bufferD = new byte[40];
        lastSaveSlot = -1;
        hasSave = false;
        lastLevel = -1;
        hasSound = false;
        maxUnits = 136;
        rowCountB = 256;
        bestTimes = new long[8];
        mixSeedB = new long[8];
        defaultOrder = 0;
        canAct = 1;
        keyInputB = 2;
        attackOrder = 3;
        dirCode = 4;
        cellStride = 5;
        boardSlots = new byte[12];
        keyTableB = new byte[5];
        compressedData = new byte[5];
        fontBytes = new byte[]{ 0, 1, 3, 2, 4, 2, 3, 2 };
        bufferEnd = 200;
        cellOffsetX = new int[]{ 19, 54, 1, 51, 1, 55, 3, 56, 19, 59, 4, 56, 19, 60, 4, 57, 10, 80, 8, 50, 8, 82, 6, 48, 0, 41,
                0, 66, 0, 41, 0, 66, 0, 41, 0, 66, 41, 68, 6, 26, 7, 36, 2, 58, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                101, 136, 15, 84, 81, 114, 19, 41, 63, 117, 10, 48, 89, 123, 3, 20, 31, 74, 12, 38, 31, 74, 12, 38, 31,
                74, 12, 38, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, 7, 68, -1, -1, 29, 68, -1, -1, 16, 68, -1, -1, 28, 68,
                -1, -1, 2, 67, -1, -1, 28, 68, -1, -1, 31, 67, -1, -1, 1, 68, -1, -1, 0, 0, -1, -1, 14, 68, -1, -1, 37,
                68, -1, -1, 30, 66, -1, -1, 15, 68, -1, -1, 41, 67, -1 };
        lineWidths = new short[50];
        neighborTiles = new byte[bufferEnd];
        rgbA = new byte[3];
        colData = new byte[3];
        cellMoves = new int[3];
        bonusB2 = 16;
        attackCount = 8;
        colorTable = new int[]{ 16743174, 16743174, 12583167, 15654144, 3198214 };
        bonusTable = new int[]{ 46, 100, 42, 95, 23, 100, 1, 110, 54, 94, 54, 95, 54, 93, 55, 94, 58, 97, 59, 98 };
        heldBuffs = new int[4];
        colOffsets = new int[4];
        isPaused2 = false;
        hasTarget = false;
        clock = new GameClock(getTimer());
        layoutHeight = -33;
        layoutSlot2 = 0;
        layoutSlot3 = 34;
        layoutSlot4 = 17;
        layoutSlot5 = -34;
        colIndex = 17;
        layoutSlot7 = 8;
        cellDx = 26;
        cellDy = 13;
        cellDxB = -26;
        cellDyB = 13;
        barWidth = 64;
        layoutSlot13 = 32;
        flashTimer = 49;
        hintTimer = 24;
        dropTicks = 5;
        bonusCount4 = 2;
        animStepR = 18;
        animStepS = 36;
        animStepT = 20;
        animStepU = 29;
        animStepV = 10;
        animStepW = 36;
        boardX2 = -80;
        layoutSlot19 = -26;
        boardY = -26;
        barHeight = -53;
        damageSteps = new int[]{ -99, -84, -69, -45, -30, -15 };
        cellScore = new int[]{ -9, -17, -24, -35, -43, -50 };
        hudHeight = 15;
        hudPad = 69;
        // Halving layoutSlot7 from 8 to 4 must happen before metricN is computed. metricN then
        // becomes ((53 − 29) << 2) − 4 = 92, because the subtraction binds tighter than the shift.
        layoutSlot7 >>= 1;
        metricZ = barWidth / 2;
        metricDa = layoutSlot13 / 2;
        layoutSlot22 = -boardY;
        hudX2 = barHeight;
        blinkTicks = -boardX2;
        cursorIndexB = layoutSlot19;
        // 280 × 64 / 90 / 100 gives 199 and then 1 under integer division, so this is
        // scaleValue(pair(1, 1)).
        cameraAngle = toFixed(max(1, 280 * barWidth / 90 / 100));
        metricK = 56;
        metricL = 10;
        metricM = metricK - 2;
        metricN = (53 - animStepU << 2) - layoutSlot7;
        iconOffsetX = 4 * layoutSlot3;
        iconOffsetY = 4 * colIndex;
        maxSlots = -dropTicks;
        // metricR is −5 × 2 − 49 = −59. With metricT = 2 × 2 + 24 = 28, this gives metricW = −68 −
        // 59 + 5 = −122 and metricX = −34 + 28 − 2 = −8.
        metricR = -dropTicks * 2 - flashTimer;
        metricS = bonusCount4;
        metricT = metricS * 2 + hintTimer;
        metricU = -layoutSlot3 * 2;
        metricV = -colIndex * 2;
        metricW = metricU + metricR + dropTicks;
        metricX = metricV + metricT - bonusCount4;
        metricY = 2 * layoutSlot3;
        anchorB = layoutHeight;
        anchorC = layoutSlot2;
        anchorD = maxSlots;
        anchorE = metricR;
        // With maxSlots −5, metricR −59, flashTimer 49 and metricL 10, the anchors come out as:
        // anchorF −49, anchorG −103, anchorH 3, anchorI 57, anchorJ 47 and anchorK 101.
        anchorF = anchorD - flashTimer + (metricL >> 1);
        anchorG = anchorE - flashTimer + (metricL >> 1);
        anchorH = -maxSlots - 2;
        anchorI = anchorH + dropTicks + flashTimer;
        anchorJ = anchorH + flashTimer - (metricL >> 1);
        anchorK = anchorI + flashTimer - (metricL >> 1);
        cornerOffsets = new byte[]{ 0, 1, 2, 1 };
        sizeL = 2;
        sizeM = 2;
        sizeN = 16;
        minSlots = 7;
        sizeP = 13;
        sizeQ = 19;
        sizeR = 26;
        sizeS = 2;
        sizeT = 3;
        sizeU = 5;
        sizeV = 43;
        sizeW = 18;
        sizeX = 37;
        sizeY = 6;
        sizeZ = 13;
        sizeAa = 18;
        sizeAb = 6;
        sizeAc = 27;
        sizeAd = 22;
        sizeAe = 52;
        hidden = false;
        lastIndex2 = -1;
        bonusColors = new int[]{ 100, 150, 200, 220, 250, 300 };
        bonusSizes = new int[]{ 100, 250, 300, 300, 350, 350 };
        bonusX = new int[]{ 100, 250, 300, 350, 400, 450 };
        bonusY = new int[]{ 2000, 4000, 3000, 5000, 4000, 4500, 8000, 15000, 6000 };
        moraleDelta = new byte[3];
        moraleDelta[0] = 2;
        moraleDelta[1] = 3;
        moraleDelta[2] = 4;
        nextSector = new int[]{ 0, 8000, 30000, 50000 };
        bonusFlags = new int[]{ 0, 5000, 12000, 30000 };
        COLOR_LOTS = new byte[]{ 0, 1, 1, 2 };
        bonusTimes = new int[]{ 0, 8000, 10000 };
        levelIds = new byte[]{ 0, 1, 2 };
        keyBytes = new byte[]{ -100, 0, 20, 50, 70 };
        itemBytes = new byte[]{ 5, 20, 18, 16, 14, 12, 10, 8, 6, 4, 30, 25, 20, 18, 15, 13, 10, 8, 7, 6, 30, 25, 20, 18, 15,
                13, 10, 8, 7, 6, 18, 17, 16, 15, 14, 13, 12, 11, 10, 6 };
        colorTop = 0;
        colorMid = 0;
        colorBottom = 0;
        colorAccent = 0;
        colorText = 0;
        colorShadow = 0;
        colorHighlight = 0;
        maxSectors = 4;
        statSlot8 = 1;
        statSlot9 = 2;
        statSlot10 = 3;
        statSlot11 = 4;
        statSlot12 = 5;
        statSlot13 = 6;
        statSlot14 = 7;
        statSlot15 = 8;
        statSlot16 = 9;
        statSlot17 = 10;
        statSlot18 = 11;
        statSlot19 = 12;
        statSlot20 = 13;
        statSlot21 = 14;
        statSlot22 = 15;
        statSlot23 = 16;
        statSlot24 = 17;
        statSlot25 = 18;
        statSlot26 = 19;
        statSlot27 = 20;
        pairSlotL = max(colorText, statSlot8);
        pairSlotM = max(colorShadow, statSlot9);
        pairSlotN = max(colorHighlight, statSlot10);
        pairSlotO = max(maxSectors, statSlot11);
        pairSlotP = max(statSlot8, statSlot12);
        pairSlotQ = max(statSlot9, statSlot13);
        pairSlotR = max(statSlot10, statSlot14);
        maxLevels = max(statSlot11, statSlot15);
        maxCols = max(statSlot16, colorText);
        screenWidth3 = max(statSlot17, colorShadow);
        statSlot38 = max(statSlot18, colorHighlight);
        statSlot39 = max(statSlot19, maxSectors);
        bonusTable2 = new byte[]{ 2, 0, 1, 2, 0, 1, 1, 1, 2, 1, 0, 1, 2, 2, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 2, 2 };
        counters = new byte[3];
    }

    public static void runKeyAction(String key)
    {
        // key must not be null. Here a bare "gf" is matched, while the read methods expect "gf"
        // followed by currentLevel.
        if (key.equals("la"))
            resetLanguageIndex();
        else if (key.equals("gd"))
            resetSaveState();
        else if (key.equals("gf"))
            resetAndRedraw();
    }

    public static int readByKey(String key, byte[] data, int pos)
    {
        // key must not be null. The level record key carries the current level number, for example
        // "gf3" when currentLevel is 3. A key that matches nothing reads no bytes and returns 0.
        if (key.equals("la"))
            return readLanguageIndex(data, pos);
        else if (key.equals("gd"))
            return loadSaveData(data, pos);
        else if (key.equals("gf" + currentLevel))
            return loadGameState(data, pos);
        return 0;
    }

    public static int readByKeyAlt(String key, byte[] data, int pos)
    {
        // The keys follow the same rules as readByKey, and an unmatched key returns 0.
        if (key.equals("la"))
            return writeLanguageIndex(data, pos);
        else if (key.equals("gd"))
            return decodeSaveData(data, pos);
        else if (key.equals("gf" + currentLevel))
            return transformBytes(data, pos);
        return 0;
    }

    public static void initGame()
    {
        initArrays();

        commandId = false;
        isGamePaused = true;
        allowInput = true;

        markStarted();
        resetFirstUnit();
        clearBuffer();
        createBuffer();
        clearCheatFlag();
        initCheats();
        loadDemoConfig();
        loadGetMoreGames();
        loadCatalogue();
        // The free-content item is configured like the other links, not only after a language change.
        loadFreeContent();
        initSounds();
        currentScreenId = -1;
        initMoveCosts();
        initTileTable();
        activeItem = -1;
        inputLocked = false;
        resetSession();
        clearActiveBlock();
        autoSave = false;
        redrawPanel();
    }

    public static final void showMenu()
    {
        setPendingKey(70);
    }

    public final MIDlet getMidlet()
    {
        return this;
    }

    public static final void quit()
    {
        // MIDP's notifyDestroyed does not call destroyApp, so destroyApp is called first to let
        // the MIDlet release its resources.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static final void initDisplay(AppTHQPrison midlet)
    {
        // quit relies on instance, so this must run before quit is ever called.
        instance = midlet;
        display = Display.getDisplay(midlet.getMidlet());
        canvas = new GameCanvas();
        // The board's back buffer is sized once from the default view; the splashes draw the board.
        setDefaultSizeValues();
        computeBufferSize();
    }

    public static final void toggleBuffer()
    {
        if (buffer == null)
        {
            // This toggles between a 2048-byte buffer and none. score records the moment, so the
            // overlay reports whether a buffer now exists.
            buffer = new byte[2048];
        } else
        {
            buffer = null;
        }
        score = getTicks();
        markDirty(true);
    }

    public static final long getViewport()
    {
        int pos;

        // With only the base entry on the stack (cursorX2 is 2), the full 176×220 screen is
        // returned. Otherwise the result is the top entry's x, y, width and height, with x and y
        // relative to the entry beneath it.
        if ((pos = cursorX2) < 6)
        {
            return packRect(0, 0, 176, 220);
        }

        return packRect(
                stateA[pos - 6],
                stateA[pos - 5],
                stateA[pos - 2],
                stateA[pos - 1]);
    }

    public static final void drawPacked(final long v)
    {
        drawPackedAt(v, 0, 0);
    }

    public static final void drawPackedAt(final long v, int ox, int oy)
    {
        // The packed x and y are absolute, and subtracting the accumulated offsetX and
        // frameCounter2 turns them into a move from the current origin. ox and oy shift only the
        // graphics translation. After this push, offsetX and frameCounter2 equal the packed x and
        // y, while drawing happens ox, oy further on. Unpacked fields are unsigned, from 0 to
        // 65535.
        AppTHQPrison.pushRect(
                (int) ((v >> 48) & 0xFFFF) - AppTHQPrison.offsetX + ox,
                (int) ((v >> 32) & 0xFFFF) - AppTHQPrison.frameCounter2 + oy,
                (int) ((v >> 16) & 0xFFFF), (int) (v & 0xFFFF),
                (int) ((v >> 48) & 0xFFFF) - AppTHQPrison.offsetX,
                (int) ((v >> 32) & 0xFFFF) - AppTHQPrison.frameCounter2);
    }

    public static final void pushClip(int x, int y, int w, int h)
    {
        pushRect(x, y, w, h, x, y);
    }

    public static final void popClip()
    {
        // Skip the current width and height, then restore the previous entry.
        cursorX2 -= 2;
        // These reads take the popped entry's offsets and position and leave cursorX2 at that
        // entry's start. The previous entry's width and height are only read, not removed. This
        // must follow a matching push: with only the base entry left, the index drops below 0 and
        // the read throws.
        int offY = stateA[--cursorX2];
        int offX = stateA[--cursorX2];
        int y = stateA[--cursorX2];
        int x = stateA[--cursorX2];
        int h = screenHeight = stateA[cursorX2 - 1];
        int w = screenWidth = stateA[cursorX2 - 2];
        graphics.translate(-x, -y);
        // The clip becomes the whole area of the entry now on top.
        setClipRect(graphics, 0, 0, w, h);
        AppTHQPrison.offsetX -= offX;
        AppTHQPrison.frameCounter2 -= offY;
    }

    public static final void paintFrame(int col)
    {
        setColor(graphics, col);
        fillRectangle(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawText(final int fontByteNr, String text, int alignFlags)
    {
        // Null text draws nothing and returns 0.
        if (text == null)
        {
            return 0;
        }
        int x = 0;
        int y = 0;
        // The flags are the MIDP Graphics anchor bits (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32,
        // BASELINE 64), turned here into the matching point of the current area. For example,
        // RIGHT|BOTTOM on a 176×220 area anchors at (176, 220). Without horizontal or vertical
        // flags, x and y stay 0, and BASELINE moves y down by getBaseline(fontByteNr).
        if ((alignFlags & 8) != 0)
        {
            x += screenWidth;
        } else if ((alignFlags & 1) != 0)
        {
            x += screenWidth >> 1;
        }
        if ((alignFlags & 0x20) != 0)
        {
            y += screenHeight;
        } else if ((alignFlags & 2) != 0)
        {
            y += screenHeight >> 1;
        } else if ((alignFlags & 0x40) != 0)
        {
            y += getBaseline(fontByteNr);
        }
        return drawStringAt(fontByteNr, text, x, y, alignFlags);
    }

    // Packs a rectangle as four 16-bit fields: x, y, width, height (high to low).
    public static final long packRect(int x, int y, int w, int h)
    {
        // w and h are combined as an int before widening, so that int is sign-extended into the
        // upper fields. w must stay below 32768 and h must be non-negative and below 65536, or the
        // other fields come back wrong. For example, packRect(0, 0, 176, 220) has the low word
        // 0x00B000DC.
        return ((long) x) << 48 | ((long) y) << 32 | w << 16 | h;
    }

    public static final int unpackLeft(long clip)
    {
        return (int) (clip >> 48) & 0xFFFF;
    }

    public static final int unpackTop(long clip)
    {
        return (int) (clip >> 32) & 0xFFFF;
    }

    public static final int unpackWidth(long clip)
    {
        return (((int) clip) >> 16) & 0xFFFF;
    }

    public static final int unpackHeight(long clip)
    {
        return ((int) clip) & 0xFFFF;
    }

    public static void paintScreen(Graphics g)
    {
        graphics = g;
        // The build menu (paintUpgradeMenu) draws through its own name for the screen.
        screenGraphics = g;

        // The stack, the offsets and the base 176×220 entry must be reset before any push in this
        // paint.
        resetStack();
        setClipRect(graphics, 0, 0, 176, 220);
    }

    public static void drawDebugOverlay()
    {
        if (score > 0)
        {
            // The overlay shows for 2500 ticks after toggleBuffer stamps score, calling markDirty
            // on each frame it draws. After that, score returns to 0, so the check is skipped
            // until the next toggle.
            if (score >= getTicks() - 2500)
            {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0x000000);
                String s = "TST " + (buffer != null);
                // 1 | 16 is HCENTER | TOP, so the label is centred on the middle of the 176×220
                // screen.
                graphics.drawString(s, 88, 110, (0 << 1) | (0 << 2) | 1 | 16);
                markDirty(true);
            } else
            {
                score = 0;
            }
        }
        // graphics is cleared at the end of each paint, so drawing helpers work only between
        // paintScreen and this call.
        graphics = null;
    }

    // Each stack entry holds x, y, offset x, offset y, width and height.
    private static final void pushRect(int x, int y, int w, int h, int newOffx, int newOffy)
    {
        // Each push adds six ints on top of the two-int base entry from resetStack, so cursorX2 is
        // always 2 + 6 × depth.
        stateA[cursorX2++] = x;
        stateA[cursorX2++] = y;

        stateA[cursorX2++] = newOffx;
        stateA[cursorX2++] = newOffy;

        stateA[cursorX2++] = w;
        screenWidth = w;

        stateA[cursorX2++] = h;
        screenHeight = h;

        // Graphics.translate adds to the existing translation, so x and y are relative to the
        // enclosing entry; popClip undoes this with the negated values.
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, w, h);
        offsetX += newOffx;
        AppTHQPrison.frameCounter2 += newOffy;
    }

    private static final void resetStack()
    {
        cursorX2 = 0;
        offsetX = 0;
        AppTHQPrison.frameCounter2 = 0;

        stateA[cursorX2++] = 176;
        screenWidth = 176;

        stateA[cursorX2++] = 220;
        screenHeight = 220;
    }

    public static final void queueCommand(final int num, final int arg, final int value)
    {
        if (canPlay(1, num))
        {
            enqueueCommand(2, num, arg, value);
        }
    }

    public static final void queueAction(final int num)
    {
        // This uses unit 5 with page 63, the largest 6-bit page, and puts the action number in the
        // count field.
        enqueueCommand(5, 63, 0, num);
    }

    public static final void flushQueue()
    {
        // Playback stops before the reset command is queued.
        stopPlayback();
        queueReset();
    }

    public static final void queueReset()
    {
        // This packs to 0x7FC00000: unit 7, page 63, and zero mode and count.
        enqueueCommand(7, 63, 0, 0);
    }

    public static final int getStatusByte()
    {
        return modeTableA[1];
    }

    public static final void resetSlot(int i)
    {
        setChannelState(i, 1);
    }

    public static final boolean isSolid(int i)
    {
        if (players[i].state == 1)
        {
            return true;
        }
        return false;
    }

    public static final boolean isWater(int i)
    {
        if (players[i].state == 2)
        {
            return true;
        }
        return false;
    }

    public static final boolean isEmpty(int i)
    {
        if (players[i].state == 0)
        {
            return true;
        }
        return false;
    }

    public static final void setPaused(final boolean a)
    {
        setEnabled(a, 1);
    }

    public static final void setLocked(final boolean a)
    {
        setEnabled(a, 1);
    }

    public static final boolean isAnyKeyHeld()
    {
        return (isLeftHeld() || isRightHeld() || isFireHeld());
    }

    public static final boolean isLeftHeld()
    {
        return isEnabled(1);
    }

    public static final boolean isRightHeld()
    {
        return isEnabled(2);
    }

    public static final boolean isFireHeld()
    {
        return isEnabled(0);
    }

    private static final void pushCode(final int code)
    {
        // Once 16 codes are queued, further codes are dropped without notice.
        if (cursorY < 16)
        {
            queue[cursorY++] = code;
        }
    }

    private static final void enqueueCommand(final int num, final int arg, final int value, final int operation)
    {
        // The parameters map in order to unit, page, mode and count. queueCommand therefore packs
        // unit 2, page num, mode arg and count value.
        pushCode(packCommand(num, arg, value, operation));
    }

    // Layout: bits 28-31 unit, 22-27 page, 15-21 mode, 0-14 count.
    private static final int packCommand(final int unitId, final int pageIndex, final int mode, final int count)
    {
        // The fields are not masked, so a value wider than its field spills into the next one. The
        // ranges are: unit 0–7 (8 and up makes the int negative), page 0–63, mode 0–127 and count
        // 0–32767.
        return (unitId << 28 | pageIndex << 22 | mode << 15 | count << 0);
    }

    private static final void clearCommands(int count, final int arg, final int num)
    {
        for (int i = 0; i < count; ++i)
        {
            // -1 matches any unit or any page. The >> 28 is signed, so a unit of 8 or more reads
            // back negative and never equals a given arg. Matching entries are zeroed in place,
            // not removed, and cursorY is left unchanged; only the first count entries are
            // scanned.
            if ((arg == -1 || ((queue[i] & 0xF0000000) >> 28) == arg)
                    && (num == -1 || ((queue[i] & 0x0FC00000) >> 22) == num))
            {
                queue[i] = 0;
            }
        }
    }

    // A queued command packs its kind in bits 28-31, the sound slot in bits 22-27
    // (63 meaning any slot), a parameter in bits 15-21 and a value in bits 0-14.
    private static final void resolveQueued() {
        // Walks from the newest command back to the oldest, passing target -1 in place of the
        // any-slot value 63.
        for (int pos = cursorY - 1; pos >= 0; pos--) {
            int target;
            if ((target = (queue[pos] & 0xfc00000) >> 22) == 63)
                target = -1;
            // The shift is signed, so a set bit 31 would give a negative kind; every kind tested
            // here is below 8.
            switch ((queue[pos] & 0xf0000000) >> 28) {
                case CMD_PLAY_ONCE + 1:
                    clearCommands(pos, 2, target);
                    break;
                case CMD_STOP_CHANNEL + 1:
                    clearCommands(pos, 2, -1);
                    clearCommands(pos, 5, target);
                    break;
                case CMD_STOP_ALL:
                    clearCommands(pos, -1, -1);
            }
        }
    }

    private static final void dispatchQueued() {
        int count = cursorY;
        // count is read before dispatching, so anything that raises cursorY during dispatch
        // (findChannel can queue a command) is not dispatched in this pass. updateQueue reads
        // cursorY again afterwards, so those entries are kept for the next update.
        for (int pos = 0; pos < count; pos++) {
            switch ((queue[pos] & 0xf0000000) >> 28) {
                case CMD_PLAY_ONCE + 1:
                    if (tryPlay(queue[pos]))
                        queue[pos] = 0;
                    break;
                case CMD_STOP_CHANNEL + 1:
                    stopChannel(queue[pos]);
                    queue[pos] = 0;
                    break;
                case CMD_STOP_ALL:
                    stopPlayback();
                    queue[pos] = 0;
                    break;
            }
        }
    }

    public static final void updateQueue() {
        if (cursorY != 0) {
            resolveQueued();
            dispatchQueued();
            // Compaction example: queue [a, 0, b] with count 3 becomes [a, b, 0] and cursorY 2.
            // pos is decremented so the shifted-in entry is checked again.
            int count = cursorY;
            cursorY = 0;
            // drop finished commands and close the gaps
            for (int pos = 0; pos < count; pos++)
                if (queue[pos] == 0) {
                    for (int next = pos + 1; next < count; next++)
                        queue[next - 1] = queue[next];
                    queue[count - 1] = 0;
                    count--;
                    pos--;
                } else
                    cursorY++;
        }
        // A ready player on a looping slot is stopped and started again at its current volume,
        // using the same stop and play paths as the queue.
        for (int n = 0; n < 1; n++) {
            AudioPlayer player;
            if ((player = levels[0]) != null &&
                    player.slot != null &&
                    player.isReady() &&
                    player.slot.looping) {
                int group = player.slot.group;
                int id = player.slot.id;
                int volume = player.volume;
                stopChannel(packCommand(CMD_STOP_CHANNEL + group,
                        id,
                        0,
                        0));
                tryPlay(packCommand(CMD_PLAY_ONCE + group,
                        id,
                        volume,
                        0));
            }
            if (player != null && player.isPlaying(true))
                player.advance();
        }
        // changedFlags only reports changes made since the previous update.
        for (int ch = 0; ch < 3; ch++)
            changedFlags[ch] = false;

    }

    private static final boolean isEnabled(int channel) {
        return enabledFlags[channel];
    }

    /**
     * Only activeSound[1] is reset here; channel 2's entry is left as it is.
     */
    private static final void stopPlayback() {
        for (int n = 0; n < 1; n++)
            if (levels[0] != null && levels[0].isPlaying(true))
                levels[0].stop(0);

        activeSound[1] = -1;
    }

    /**
     * Returning true means the command is used up and dispatchQueued clears it; returning false
     * keeps it queued to be tried again on the next update. A command for an empty slot is dropped
     * at once.
     */
    private static final boolean tryPlay(int code) {
        int slotId = (code & 0xfc00000) >> 22;
        int arg1 = (code & 0x3f8000) >> 15;
        int arg2 = (code & 0x7fff) >> 0;
        int kind;
        int channel = (kind = (code & 0xf0000000) >> 28) - 1;
        if (players[slotId] == null)
            return true;
        if (kind == CMD_PLAY_ONCE) {
            if (running)
                return true;
        } else if (slotId == activeSound[1] ||
                slotId == activeSound[2]) {
            if (running)
                return false;
            AudioPlayer player;
            if ((player = findPlayer(slotId)) != null) {
                player.applyParams(arg2, arg1);
                return true;
            }
            return false;
        } else {
            for (int k = 0; k < 1; k++)
                if (levels[0] != null &&
                        levels[0].isPlaying(true) &&
                        ((AudioPlayer) levels[0]).slot.id == slotId) {
                    findPlayer(slotId).applyParams(arg2, arg1);
                    activeSound[channel] = slotId;
                    return true;
                }

        }
        // For channels 1 and 2, a new sound does not interrupt the current one while the current
        // one's remaining() is above the new slot's priority; the command is still used up. An
        // idle player already holding this slot is restarted as it is; otherwise the idle player
        // is attached to the slot, or findChannel takes one over.
        if (!running && isActive(channel)) {
            if (channel != 0 &&
                    activeSound[channel] != -1 &&
                    findPlayer(activeSound[channel]).remaining() > players[slotId].priority)
                return true;
            AudioPlayer player = null;
            for (int k = 0; k < 1; k++) {
                AudioPlayer candidate;
                if ((candidate = levels[0]) != null && !candidate.isPlaying(true))
                    if (candidate.slot == players[slotId]) {
                        if (candidate.tryStart(arg2,
                                arg1)) {
                            if (channel != 0)
                                activeSound[channel] = slotId;
                            return true;
                        }
                        return false;
                    } else
                        player = candidate;
            }

            if (player == null)
                player = findChannel(slotId);
            if (player != null) {
                player.attach(players[slotId]);
                if (player.tryStart(arg2,
                        arg1)) {
                    if (channel != 0)
                        activeSound[channel] = slotId;
                    return true;
                }
                return false;
            }
            return false;
        }
        // This is reached while running is set or the channel is inactive. A looping slot stays
        // queued so it can start later; a one-shot is dropped.
        if (!players[slotId].looping)
            return true;
        return false;
    }

    private static final void stopChannel(int code) {
        int slotId = (code & 0xfc00000) >> 22;
        int arg = (code & 0x7fff) >> 0;
        // Kinds 4 to 6 map to groups 0 to 2; slot 63 matches any slot in the group.
        int channel = ((code & 0xf0000000) >> 28) - CMD_STOP_CHANNEL;
        for (int k = 0; k < 1; k++)
            if (levels[0] != null &&
                    levels[0].isPlaying(true) &&
                    ((AudioPlayer) levels[0]).slot.group == channel &&
                    (slotId == 63 ||
                            ((AudioPlayer) levels[0]).slot.id == slotId))
                levels[0].stop(arg);

        if (channel != 0)
            activeSound[channel] = -1;
    }

    private static boolean canPlay(int kind, int slotId) {
        if (players[slotId] == null)
            return false;
        if (kind == CMD_PLAY_ONCE &&
                isSolid(slotId) ||
                kind == CMD_PLAY_ONCE + 1 &&
                        isWater(slotId) ||
                kind == 0 &&
                        isEmpty(slotId))
            return true;
        return false;
    }

    /**
     * Picks a playing player to take over. A group-0 sound can be taken when remaining <=
     * priority. A grouped sound needs remaining < priority when the requester is in group 0, and
     * remaining <= priority when the requester is also grouped. With a single player,
     * bestRemaining starts at MAX_VALUE, so only the priority test decides.
     */
    private static final AudioPlayer findChannel(int slotId) {
        SoundSlot slot;
        int priority = (slot = players[slotId]).priority;
        int group = slot.group;
        int bestIndex = -1;
        int bestRemaining = Integer.MAX_VALUE;
        for (int k = 0; k < 1; k++)
            if (levels[k] != null && levels[k].isPlaying(true)) {
                int remaining = levels[k].remaining();
                int candGroup;
                if (
                        (candGroup = ((AudioPlayer) levels[k]).slot.group) == 0 &&
                                remaining <= priority &&
                                remaining <= bestRemaining ||
                                candGroup != 0 &&
                                        group == 0 &&
                                        remaining < priority &&
                                        remaining < bestRemaining ||
                                candGroup != 0 &&
                                        group != 0 &&
                                        remaining <= priority &&
                                        remaining < bestRemaining) {
                    bestIndex = k;
                    bestRemaining = remaining;
                }
            }

        if (bestIndex != -1) {
            boolean looping = ((AudioPlayer) levels[bestIndex]).slot.looping;
            int id = ((AudioPlayer) levels[bestIndex]).slot.id;
            int candGroup = ((AudioPlayer) levels[bestIndex]).slot.group;
            int volume = levels[bestIndex].volume;
            stopChannel(packCommand(CMD_STOP_CHANNEL + candGroup,
                    id,
                    0,
                    0));
            // re-queue the interrupted loop unless a pending command already covers it
            if (looping && candGroup != group) {
                // The pre-empted loop is queued to play again at its old volume unless a pending
                // stop-all, a stop for its group or a play for the same slot is already queued.
                int free = 1;
                for (int q = 0; q < cursorY; q++) {
                    int kind = (queue[q] & 0xf0000000) >> 28;
                    int target = (queue[q] & 0xfc00000) >> 22;
                    if (kind == CMD_STOP_ALL ||
                            kind == CMD_STOP_CHANNEL + candGroup &&
                                    (target == -1 ||
                                            target == id) ||
                            kind == CMD_PLAY_ONCE + candGroup &&
                                    target == id) {
                        free = 0;
                        break;
                    }
                }

                if (free != 0)
                    enqueueCommand(CMD_PLAY_ONCE + candGroup,
                            id,
                            volume,
                            0);
            }
            return levels[bestIndex];
        } else
            return null;
    }

    /**
     * Switching to mode 0 disables the channel, which saves the old mode. Switching up from 0
     * stores the new mode in directionOffsets first, so setEnabled restores it. A change between
     * two non-zero modes only raises changedFlags.
     */
    private static final void setChannelState(int mode, int channel) {
        if (modeTableA[channel] != mode) {
            int previous = modeTableA[channel];
            if (mode == 0 && previous != 0) {
                setEnabled(false, channel);
                modeTableA[channel] = mode;
            } else if (mode != 0 && previous == 0) {
                directionOffsets[channel] = mode;
                setEnabled(true, channel);
            } else {
                changedFlags[channel] = true;
                modeTableA[channel] = mode;
            }
        }
    }

    public static boolean isChanged(int channel) {
        return changedFlags[channel];
    }

    /**
     * Runs only once: paused is set even when reading fails partway. Layout after 3 skipped bytes
     * and a count byte: each slot has a presence flag, then six one-byte fields (looping,
     * priority, group, duration, flag, parent). A slot with parent -1 is followed by a 4-byte
     * length and its data. offset tracks the absolute position, so the first such slot gets offset
     * 11: 4 + 1 + 6.
     */
    public static final void loadSounds() {
        if (!paused) {
            Object marker = null;
            try {
                InputStream resourceAsStream = instance.getClass().getResourceAsStream(toAbsolutePath("/audio"));
                DataInputStream stream;
                (stream = new DataInputStream(resourceAsStream)).skipBytes(3);
                int count = stream.readUnsignedByte();
                int offset = 4;
                for (int slotIndex = 0; slotIndex < count; slotIndex++) {
                    offset++;
                    if (stream.readBoolean()) {
                        boolean looping = stream.readBoolean();
                        int priority = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        int duration = stream.readUnsignedByte();
                        boolean flag = stream.readBoolean();
                        byte parent = stream.readByte();
                        offset += 6;
                        int parentIndex = parent;
                        if (parent == -1)
                            parentIndex = slotIndex;
                        int slotOffset = offset;
                        // A parent must appear earlier in the file, since its slot is looked up
                        // here; otherwise the exception ends loading.
                        if (parentIndex != slotIndex)
                            slotOffset = players[parentIndex].offset;
                        players[slotIndex] = newSoundSlot(slotIndex,
                                priority,
                                group,
                                duration,
                                looping,
                                flag,
                                parentIndex,
                                slotOffset);
                        if (parent == -1) {
                            int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += 4 + length;
                        }
                    }
                }

                stream.close();
                for (int n = 0; n < 1; n++)
                    levels[n] = createPlayer();

            } catch (Exception ignored) {
            }
            paused = true;
        }
    }

    public static void initSounds() {
        loadSounds();
    }

    /**
     * Slots that fail the record check lose their stored sound, and a player bound to such a slot
     * is released and detached.
     */
    public static final int countLoaded() {
        int count = 0;
        for (int id = 0; id < SOUND_SLOTS; id++) {
            boolean loaded;
            if (loaded = isLoaded(id))
                count++;
            if (!loaded) {
                loadedSounds[id] = null;
                for (int n = 0; n < 1; n++)
                    if (levels[n] != null &&
                            ((AudioPlayer) levels[n]).slot != null &&
                            ((AudioPlayer) levels[n]).slot.id == id) {
                        levels[n].release();
                        ((AudioPlayer) levels[n]).slot = null;
                    }

            }
        }

        return count;
    }

    public static final void openAudioStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(toAbsolutePath("/audio")));
            bonusPoints2 = 0;
            index = 0;
        }
    }

    /**
     * The data stream only moves forward: bonusPoints2 holds how many bytes have been consumed so
     * far, and each read skips from there to the slot's offset. Slots must therefore be read in
     * ascending offset order, and a slot that shares its parent's offset can't be read again after
     * the parent. For example, with bonusPoints2 at 11 and a slot at offset 30 holding 100 bytes,
     * 19 bytes are skipped and bonusPoints2 becomes 134.
     */
    private static final byte[] readSoundData(SoundSlot slot) {
        try {
            dataStream.skipBytes(slot.offset - bonusPoints2);
            int length;
            byte[] data = new byte[length = dataStream.readInt()];
            readFully(dataStream,
                    data,
                    0,
                    length);
            bonusPoints2 = slot.offset + 4 + length;
            return data;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static final Object getSound(int id) {
        return readSoundData(players[id]);
    }

    private static final boolean hasPendingDuplicate(int id) {
        // The scan starts at id + 1 because a slot without a parent records its own index as
        // parent and must not match itself.
        for (int next = id + 1; next < SOUND_SLOTS; next++)
            if (isPendingFor(id,
                    next))
                return true;
        return false;
    }

    private static final boolean isPendingFor(int id, int other) {
        if (loadedSounds[other] == null &&
                players[other] != null &&
                players[other].parent == id)
            return true;
        return false;
    }

    private static void storeSound(int id, Object value) {
        loadedSounds[id] = value;
    }

    /**
     * Handles one slot per call and returns true once all SOUND_SLOTS slots are done, closing the
     * stream. A slot is read from the stream only if it is loaded and still empty, or if a later
     * slot naming it as parent is still empty. The same object is then stored into every such
     * child, because a child's offset equals the parent's and could not be reached again by the
     * forward-only stream.
     */
    public static final boolean advanceLoad() {
        if (index < SOUND_SLOTS) {
            boolean loaded = isLoaded(index);
            int needs = loadedSounds[index] == null &&
                    loaded ? 1 : 0;
            boolean dup = hasPendingDuplicate(index);
            if (needs != 0 || dup) {
                Object value;
                if (needs == 0 &&
                        (!dup ||
                                loadedSounds[index] != null))
                    value = loadedSounds[index];
                else
                    value = getSound(index);
                if (needs != 0)
                    storeSound(index, value);
                if (dup) {
                    for (int next = index + 1; next < SOUND_SLOTS; next++)
                        if (isPendingFor(index,
                                next))
                            storeSound(next,
                                    value);
                }
            }
            if (loaded)
                levelIds2[1]++;
            index++;
        }
        if (index == SOUND_SLOTS) {
            closeStream();
            return true;
        } else
            return false;
    }

    public static final void pauseAll() {
        running = true;
        for (int n = 0; n < 1; n++)
            if (levels[0] != null)
                levels[0].setPaused(true);

    }

    public static final void resumeAll() {
        running = false;
        for (int n = 0; n < 1; n++)
            if (levels[0] != null)
                levels[0].resume();

    }

    /**
     * Only channels 1 and 2 are handled. All slots in the group are stopped, and a looping sound
     * is queued again at its old volume, so it restarts from the start.
     */
    public static final void stopSlot(int channel) {
        if (channel != 1 &&
                channel != 2)
            return;
        int slotId;
        if ((slotId = activeSound[channel]) == -1)
            return;
        SoundSlot slot;
        if ((slot = players[slotId]) == null)
            return;
        AudioPlayer player;
        if ((player = findPlayer(slotId)) == null)
            return;
        int volume = player.volume;
        enqueueCommand(CMD_STOP_CHANNEL + channel,
                63,
                0,
                0);
        if (slot.looping)
            enqueueCommand(CMD_PLAY_ONCE + channel,
                    slotId,
                    volume,
                    0);
    }

    private static boolean isLoaded(int id) {
        if (players[id] != null &&
                isKeyHeld(readRecordValue(7, id, 0)))
            return true;
        return false;
    }

    public static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
        }
    }

    private static final AudioPlayer findPlayer(int slotId) {
        for (int n = 0; n < 1; n++) {
            AudioPlayer player;
            if ((player = levels[0]) != null &&
                    player.slot != null &&
                    player.slot.id == slotId &&
                    player.isPlaying(true))
                return player;
        }

        return null;
    }

    /**
     * Enabling restores the saved mode, or 1 when none was saved. Disabling saves the current mode
     * and sets it to 0. For channel 0 it queues a stop for every group-0 slot; other channels act
     * on the player of that group instead.
     */
    private static final void setEnabled(boolean enabled, int channel) {
        if (enabled != isEnabled(channel)) {
            enabledFlags[channel] = enabled;
            if (enabled) {
                if (directionOffsets[channel] != 0)
                    modeTableA[channel] = directionOffsets[channel];
                else
                    modeTableA[channel] = 1;
                if (channel != 0) {
                    for (int n = 0; n < 1; n++)
                        if (levels[0] != null &&
                                ((AudioPlayer) levels[0]).slot != null &&
                                ((AudioPlayer) levels[0]).slot.group == channel) {
                            levels[0].resume();
                            changedFlags[channel] = true;
                        }

                }
            } else {
                directionOffsets[channel] = modeTableA[channel];
                modeTableA[channel] = 0;
                if (channel == 0)
                    enqueueCommand(CMD_STOP_CHANNEL,
                            63,
                            0,
                            0);
                else {
                    for (int n = 0; n < 1; n++)
                        if (levels[0] != null &&
                                ((AudioPlayer) levels[0]).slot != null &&
                                ((AudioPlayer) levels[0]).slot.group == channel) {
                            levels[0].setPaused(false);
                            changedFlags[channel] = false;
                        }

                }
            }
        }
    }

    private static final boolean isActive(int channel) {
        if (enabledFlags[channel] &&
                modeTableA[channel] != 0)
            return true;
        return false;
    }

    public static boolean isAnyPlaying() {
        for (int n = 0; n < 1; n++)
            if (levels[0] != null && levels[0].isPlaying(true))
                return true;
        return false;
    }

    public static AudioPlayer createPlayer() {
        return new MidiPlayer();
    }

    public static SoundSlot newSoundSlot(int index,
                                         int priority,
                                         int group,
                                         int duration,
                                         boolean looping,
                                         boolean flag,
                                         int parent,
                                         int offset) {
        return new SoundSlot(index,
                priority,
                group,
                duration,
                looping,
                parent,
                offset);
    }

    /**
     * Ids without their own case return -1. The value for id 22 is the same one paintReport passes
     * to drawPacked.
     */
    public static final long getStringHash(int id) {
        switch (id) {
            case 91:
                return 7600249580945491L;
            case 93:
                return 7600064897351710L;
            case 89:
                return 7600052012449921L;
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 78:
            case 80:
            case 81:
            case 82:
            case 83:
            case 85:
            case 86:
            case 87:
            case 88:
            case 90:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 101:
            case 103:
            case 104:
            case 106:
            default:
                return -1;
            case 105:
                return 4503775730466949L;
            case 24:
                return 281479283081246L;
            case 102:
                return 4504024838569999L;
            case 84:
                return 5348204955172894L;
            case 5:
                return 24770644064665621L;
            case 22:
                return 11534556L;
            case 100:
                return 7318688705019968L;
            case 77:
                return 9289090850488335L;
            case 79:
                return 9289090850488350L;
            case 42:
                return 8162950426001438L;
        }
    }

    public static final String getString(int id) {
        if (id < 0)
            return null;
        else
            return strings[id];
    }

    /**
     * Example: id 56 gives menu label 3 and id 60 gives label 7; id 0 gives strings[8].
     */
    public static final String getStringOrFallback(int id) {
        if (id >= 56)
            return getMenuLabel(3 + id - 56);
        else
            return strings[8 + id];
    }

    /**
     * The header is 3 bytes plus a 2-byte count, so offset starts at 5. flagBits[id] keeps the
     * absolute offset of each entry's length field. Ids not in the file stay 0, and the loaders
     * skip them as absent. An entry id of 421 or more ends the scan through the caught exception.
     */
    public static final void loadStringIndex() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/pris").append(getLanguageCode()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int entryCount = stream.readUnsignedShort();
            int offset = 5;
            for (int e = 0; e < entryCount; e++) {
                int entryId = stream.readUnsignedShort();
                offset += 2;
                flagBits[entryId] = offset;
                int entryLength = stream.readUnsignedShort();
                stream.skipBytes(entryLength);
                offset += 2 + entryLength;
            }

            stream.close();
            return;
        } catch (Exception ignored) {
        }
    }

    public static final int countMissingStrings() {
        int missing = 0;
        for (int id = 0; id < 421; id++)
            if (!isKeyHeld(readRecordValue(5, id, 0))) strings[id] = null;
            else if (strings[id] == null &&
                    flagBits[id] != 0)
                missing++;

        return missing;
    }

    public static final void openStringStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/pris").append(getLanguageCode()).toString()));
            bonusPoints2 = 0;
            index = -1;
            advanceIndex();
        }
    }

    /**
     * Reads at most one new string per call, in id order. Entries must lie in ascending id order
     * in the file, because the stream only skips forward. The entry body is read with readUTF,
     * which consumes its own 2-byte length.
     */
    public static final boolean readStrings() {
        int done = 0;
        while (index < 421 && done == 0) try {
            dataStream.skipBytes(flagBits[index] - bonusPoints2);
            int length = dataStream.readUnsignedShort();
            if (strings[index] == null) {
                strings[index] = dataStream.readUTF();
                levelIds2[1]++;
                done = 1;
            } else
                dataStream.skipBytes(length);
            bonusPoints2 = flagBits[index] + 2 + length;
            advanceIndex();
        } catch (Exception ignored) {
        }
        if (index == 421) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
            return true;
        } else
            return false;
    }

    /**
     * Acts as a toggle: when a report exists it is cleared and the screen marked dirty. Otherwise
     * cursorX3 is set to -1 and the strings are reloaded for the check pass. The old value is then
     * restored and the strings are reloaded again before the report is stored.
     */
    public static final void buildReport() {
        if (currentText != null) {
            currentText = null;
            markDirty(true);
        } else {
            cursorY2 = cursorX3;
            cursorX3 = -1;
            countMissingStrings();
            openStringStream();
            while (!readStrings()) ;
            StringBuffer buffer = new StringBuffer();
            StringBuffer buffer1 = new StringBuffer();
            try {
                DataInputStream stream;
                // Records run until an id of -1. Each has a count, then per entry a kind, an arg
                // and one value byte, plus a second value byte only when kind is non-zero.
                // Non-zero results build text such as "12=0:3,2:1; 40=1:2".
                for (short id = (stream = new DataInputStream(instance.getClass().getResourceAsStream(toAbsolutePath("/$check")))).readShort();
                     id != -1;
                     id = stream.readShort()) {
                    byte kindCount = stream.readByte();
                    for (int slot = 0; slot < kindCount; slot++) {
                        byte kind = stream.readByte();
                        int arg = stream.readUnsignedByte();
                        byte valueA;
                        byte valueB = valueA = stream.readByte();
                        if (kind != 0)
                            valueB = stream.readByte();
                        String text = getString(id);
                        buffer1.setLength(0);
                        int result;
                        if (text != null &&
                                (result = checkTextFit(text, valueB, valueA, arg, kind != 0, kind == 2)) != 0) {
                            if (buffer1.length() != 0)
                                buffer1.append(",");
                            buffer1.append(slot);
                            buffer1.append(":");
                            buffer1.append(result);
                        }
                    }

                    if (buffer1.length() != 0) {
                        if (buffer.length() != 0)
                            buffer.append("; ");
                        buffer.append(id);
                        buffer.append("=");
                        buffer.append(buffer1);
                    }
                }

                stream.close();
                System.gc();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
            cursorX3 = cursorY2;
            countMissingStrings();
            openStringStream();
            while (!readStrings()) ;
            currentText = buffer.toString();
        }
    }

    /**
     * The static graphics field is swapped for the given one while the helpers draw, then put
     * back. An empty report fills only the top half of the x by y area.
     */
    public static final void paintReport(Graphics graphics, int x, int y) {
        if (currentText != null) {
            if (currentText.length() > 0) {
                Graphics oldGraphics = AppTHQPrison.graphics;
                AppTHQPrison.graphics = graphics;
                drawPacked(11534556L);
                paintFrame(0xff0000);
                int code = getButtonCode(true, true);
                drawWrappedText(graphics,
                        0,
                        0,
                        screenWidth,
                        screenHeight,
                        currentText,
                        code,
                        code, 20);
                popClip();
                AppTHQPrison.graphics = oldGraphics;
            } else {
                setColor(graphics, 65280);
                fillRectangle(graphics, 0, 0, x, y >> 1);
            }
        }
    }

    /**
     * Skips ids whose record check fails or that have no entry in the string file.
     */
    private static void advanceIndex() {
        index++;
        while (index < 421 && (!isKeyHeld(readRecordValue(5, index, 0)) || flagBits[index] == 0))
            index++;
    }

  /**
   * Checks whether the given text fits within the bounds with the given id.
   *
   * @param text     the text to measure.
   * @param headFont the font used for text marked with a "{h}" tag.
   * @param bodyFont the font used for the remaining text.
   * @param boundsId the id of the bounds, width in the upper and height in the
   *                 lower 16 bits.
   * @param doWrap   whether wrapping is allowed.
   * @param allowTag whether special tags involve measuring height.
   * @return 0 if it fits, else an error/overflow code:
   *         2 - UNSUPPORTED_CHARACTER
   *         3 - UNEXPECTED_WRAP_POINT
   *         4 - MAX_WIDTH_EXCEEDED
   *         5 - VERTICAL_BOUNDS_EXCEEDED
   *         6 - LINE_COUNT_EXCEEDED
   */
  private static final int checkTextFit(final String text, final int headFont, final int bodyFont, final int boundsId,
      final boolean doWrap, final boolean allowTag) {
    final long h = getStringHash(boundsId);
    final int targetMaxH = (int) h & 0xffff;
    final int targetMaxW = (int) (h >> 16) & 0xffff;

    if (doWrap) {
      if (!allowTag) {
        final int neededHeight = AppTHQPrison.layoutLines(targetMaxW, targetMaxH, text, headFont, bodyFont);
        if (neededHeight > targetMaxH)
          return 5; // VERTICAL_BOUNDS_EXCEEDED

      } else {
        final int neededHeight = getTextHeight(text.indexOf("{h}") >= 0 ? headFont : bodyFont);

        if (neededHeight > targetMaxH && targetMaxH > 0)
          return 5; // VERTICAL_BOUNDS_EXCEEDED

      }

      final int lineCheck = checkLines(text, targetMaxW, headFont, bodyFont, allowTag);
      if (lineCheck != 0)
        return lineCheck;

    } else {
      if (getFontType(bodyFont) == 1 && hasUnsupportedChar(text, 0, text.length(), bodyFont))
        return 2;
      // A zero width or height limit turns that check off.
      if (measureText(bodyFont, text) > targetMaxW && targetMaxW > 0)
        return 4;
      if (getTextHeight(bodyFont) > targetMaxH && targetMaxH > 0)
        return 5;
    }
    return 0;
  }

  /**
   * Every wrap must end right after a space, '-', soft hyphen, zero-width space or '|', else 3.
   * Allows 256 lines with tags, 20 without.
   */
  private static final int checkLines(final String text, final int maxWidth, final int headFont, final int bodyFont,
      final boolean allowTag) {
    int lineCount = 0;
    int totalChars = 0;
    char lastCh = 0;
    int font = -1;
    int charCount;
    final int textLen = text.length();

    while (totalChars < textLen) {
      font = selectLineFont(font, text, totalChars, headFont, bodyFont);
      charCount = AppTHQPrison.measureLine(font, maxWidth, text, totalChars);
      // Stops when nothing fits, so the loop cannot spin.
      if (charCount == 0)
        break;
      ++lineCount;
      if (AppTHQPrison.getFontType(font) == 1
          && AppTHQPrison.hasUnsupportedChar(text, totalChars, charCount, font))
        return 2;

      totalChars += charCount;
      if (totalChars >= textLen)
        break;

      lastCh = text.charAt(totalChars - 1);
      if (lastCh != ' ' && lastCh != '-' && lastCh != 0xad && lastCh != 0x200b && lastCh != '|')
        return 3;

    }
    if ((allowTag && lineCount > 256) || (!allowTag && lineCount > 20))
      return 6; // LINE_COUNT_EXCEEDED

    return 0;
  }

  public final static String decodeUnicode(final String input) {
    return replaceEscapes(input, "\\u");
  }

  /**
   * Each match must be the two-character pattern plus four hex digits, six characters in all; a
   * shorter tail makes substring throw. Null gives an empty string; with no match pos2 stays -2
   * and the input is returned unchanged.
   */
  public final static String replaceEscapes(final String in, final String pattern) {
    final StringBuffer out = new StringBuffer();
    if (in != null) {
      int pos1 = in.indexOf(pattern), pos2 = -2;
      final int n = in.length();
      while (pos1 < n && pos1 >= 0) {
        if (pos1 > 0)
          out.append(in.substring(pos2 >= 0 ? pos2 + 6 : 0, pos1));

        final String hexStr = in.substring(pos1 + 2, pos1 + 6);
        out.append(parseHexChar(hexStr));
        pos2 = pos1;
        pos1 = in.indexOf(pattern, pos1 + 1);
      }
      if (pos2 >= 0)
        out.append(in.substring(pos2 + 6));
      else if (pos2 == -2)
        out.append(in);

    }
    return out.toString();
  }

  public final static String parseHexChar(final String hex) {
    final int i = Integer.parseInt(hex.trim(), 16);
    return String.valueOf((char) i);
  }

  public final static int sign(final int i) {
    return i == 0 ? 0 : i < 0 ? -1 : 1;
  }

  public final static int max(final int i, final int j) {
    return i > j ? i : j;
  }

  public final static int min(final int i, final int j) {
    return i < j ? i : j;
  }

  public final static int clamp(final int i, final int min, final int max) {
    return i < min ? min : i > max ? max : i;
  }

  /**
   * angle wraps to 0..511 with 128 units per quarter. sineTable holds one quarter (indices 0..128)
   * and is mirrored for the rest; angle 384 uses -sineTable[128]. The shift by 16 treats entries
   * as 16.16 fixed point.
   */
  public final static int sinTimes(final int angle, final int value) {
    final int index = angle & 0x1FF;
    long factor = 0L;
    switch (index >> 7) {
      case 0:
        factor = sineTable[index];
        break;
      case 1:
        factor = sineTable[0x100 - index];
        break;
      case 2:
        factor = -sineTable[index - 0x100];
        break;
      case 3:
        factor = -sineTable[0x200 - index];
        break;
    }
    return (int) (factor * value >> 16);
  }

  /**
   * i must be non-zero.
   */
  public final static int randomMod(final int i) {
    final int n = GameClock.random();
    return (n < 0 ? -n : n) % i;
  }

  /**
   * Replaces "{N}" where N equals oldN. Only one or two digits fit, so "{123}" never matches, and
   * "{}" counts as 0. Scanning resumes after newV, so markers inside it are left alone.
   */
  public final static void replaceMarkers(final StringBuffer b, final int oldN, final String newV) {
    for (int k = 0; k < b.length(); ++k) {
      if (b.charAt(k) == '{') {
        int n = 0;
        int l = k + 1;

        while (l < k + 4 && l < b.length()) {
          final int c = b.charAt(l++) - '0';
          if (c >= 0 && c < 10) {
            n = n * 10 + c;
          } else {
            if (c != ('}' - '0') || n != oldN)
              break;

            b.delete(k, l);
            b.insert(k, newV);
            k += newV.length() - 1;
            break;
          }
        }
      }
    }
  }

  /**
   * Zero-based: nthToken("a,b,c", 1, ',') gives "b", and token 1 of "a,,b" is empty. Returns null
   * past the last token or for an empty string; a trailing separator adds no token.
   */
  public final static String nthToken(final String s, int n, final char c) {
    int i = 0, len = s.length();
    while (i <= len - 1) {
      int k = s.indexOf(c, i);
      if (k == -1) {
        k = len;
      }
      if (n == 0) {
        return s.substring(i, k);
      }
      --n;
      i = k + 1;
    }
    return null;
  }

  public final static int bitCount(int bits) {
    int count = 0;
    while (bits != 0) {
      ++count;
      bits &= bits - 1; // clear the lowest set bit
    }
    return count;
  }

  public final static String getProperty(final String key) {
    String key2 = ((MIDlet) instance).getAppProperty(key);

    if (key2 != null) {
      key2 = replaceEscapes(key2, "\\u");
    }
    return key2;
  }

  /**
   * Bits: 1 for dy < 0, 2 for dx > 0, 4 for dy > 0, 8 for dx < 0.
   */
  public final static int directionFlags(final int dx, final int dy) {
    int directionFlags = 0;

    // Calculate X axis direction
    if (dx < 0) {
      directionFlags = 8;
    } else if (dx > 0) {
      directionFlags = 2;
    }

    // Calculate Y axis direction
    if (dy < 0) {
      directionFlags |= 1;
    } else if (dy > 0) {
      directionFlags |= 4;
    }

    return directionFlags;
  }

  public final static int dominantAxisFlags(final int dx, final int dy) {
    final int flags = directionFlags(dx, dy);
    // 0xa keeps the x bits, 5 the y bits; ties go to x, so (3, -3) gives 2.
    return Math.abs(dx) >= Math.abs(dy) ? flags & 0xa : flags & 5;
  }

  /**
   * Only single bits map; combined or zero values give -1.
   */
  public final static int bitIndex(int bit) {
    switch (bit) {
      case 1:
        return 0;
      case 2:
        return 1;
      case 4:
        return 2;
      case 8:
        return 3;
    }
    return -1;
  }

  public final static int dirX(final int bits) {
    return ((bits & 2) >> 1) - ((bits & 8) >> 3);
  }

  public final static int dirY(final int bits) {
    return ((bits & 4) >> 2) - (bits & 1);
  }

// ---- Integer Fixed Point Math ----
  public final static int angleOf(final long value) {
    if (value == 0)
      return 0;

    final int yh = (int) (value >> 32);
    int yl = (int) value;
    yl = yl < 0 ? -yl : yl;

    int r = 0;

    if (yh >= 0)
      r = 64 - AppTHQPrison.arcTan(AppTHQPrison.fixedDiv(yh - yl, yh + yl));
    else
      r = 192 - AppTHQPrison.arcTan(AppTHQPrison.fixedDiv(yh + yl, yl - yh));

    return ((int) value < 0) ? 0x200 - r : r;
  }

  public final static boolean isLeftOf(final long e, final long p1, final long p2, final int t) {
    final int x = (int) (p2 >> 32) - (int) (p1 >> 32);
    final int y = (int) p2 - (int) p1;

    final int nx = (int) (e >> 32);
    final int ny = (int) e;

    final int dy = nx >= 0 ? (y - t) : (y + t);
    final int dx = ny >= 0 ? (x + t) : (x - t);

    // Zero divisors are handled before fixedDiv is called.
    if (dx == 0)
      return nx > 0 ? (dy > 0) : (nx < 0) ? (dy < 0) : false;

    final int a1 = AppTHQPrison.fixedDiv(dy, dx);

    if (nx == 0)
      return ny < 0 ? (dx > 0) : (dx < 0);

    final int a2 = AppTHQPrison.fixedDiv(ny, nx);

    return ((dx > 0 && nx > 0) || (dx < 0 && nx < 0)) ? (a1 > a2) : (a1 < a2);
  }

  public final static boolean isReady(final int scene) {
    return AppTHQPrison.update(scene, null, true, false);
  }

  public final static boolean isReadyWith(final int scene, final int[] records) {
    return AppTHQPrison.update(scene, records, true, false);
  }

  public final static int getLastKey() {
    return AppTHQPrison.currentScene;
  }

  public final static void requestRefresh() {
    AppTHQPrison.forceRefresh = true;
  }

  /**
   * Returns what one read call got, at most byteBuffer's length: -1 for an empty resource, 0 if
   * opening or reading throws.
   */
  public final static int readResource(final String path) {
    int n = 0;
    try {
      final DataInputStream g = new DataInputStream(
          AppTHQPrison.instance.getClass().getResourceAsStream(path));

      n = g.read(AppTHQPrison.byteBuffer);

      g.close();
    } catch (final Exception e2) {
    }
    return n;
  }

  /**
   * Throws EOFException if the stream ends early; otherwise always returns length.
   */
  public final static int readFully(final DataInputStream is, final byte[] b, final int offset,
      final int length) throws Exception {
    is.readFully(b, offset, length);

    return length;
  }

  /**
   * Two nulls count as equal.
   */
  private static final boolean differs(final int[] args, final int[] previous) {
    if (previous == null && args == null)
      return false;
    if (previous == null || args == null || previous.length != args.length)
      return true;

    for (int i = previous.length - 1; i >= 0; --i)
      if (previous[i] != args[i])
        return true;

    return false;
  }

  public final static boolean hasFlag(final int handle, final int mask) {
    return (AppTHQPrison.readRecordValue(0x08, handle, 0x0) & mask) != 0x0;
  }

  public final static boolean isDisabled() {
    return false;
  }

  /**
   * currentScene is used as the bit mask.
   */
  public final static boolean isKeyHeld(final int right) {
    return AppTHQPrison.hasFlag(right, AppTHQPrison.currentScene);
  }

  /**
   * Incremental loader. levelIds2[0] holds the total work count and levelIds2[1] the items done,
   * which loadImage bumps. The first call only loads the record set and returns false. Work is
   * recounted when the scene, the args or forceRefresh change; otherwise it runs in time slices.
   * Returns true once per cycle, after every stage is done.
   */
  private final static boolean update(final int scene, final int[] args, final boolean animate, final boolean nice) {
    // While anything is playing nothing loads and progress reads 0 of 1.
    if (AppTHQPrison.isAnyPlaying()) {
      AppTHQPrison.levelIds2[0] = 1;
      AppTHQPrison.levelIds2[1] = 0;
      return false;
    }

    final long now = GameClock.currentTime();

    if (!loadStarted) {
      lastTime = now;
      AppTHQPrison.loadRecordSet(scene);
      final int pending = AppTHQPrison.pullPendingMask();
      gameOver = pending == 0;

      if (!gameOver) {
        AppTHQPrison.levelIds2[0] = pending;
        AppTHQPrison.levelIds2[1] = 0;
      } else {
        AppTHQPrison.levelIds2[0] = 1;
        AppTHQPrison.levelIds2[1] = 0;
      }
      loadStarted = true;
      return false;
    }

    if (forceRefresh || scene != currentScene || differs(args, lastArgs)) {
      forceRefresh = false;
      AppTHQPrison.currentScene = scene;

      if (args != null) {
        if (lastArgs == null || lastArgs.length != args.length)
          lastArgs = new int[args.length];

        // Copied so the caller may reuse its array without hiding a change.
        System.arraycopy(args, 0, lastArgs, 0, args.length);
      } else {
        lastArgs = null;
      }
      // While the record stage is still pending, its count from the first call stays in the total.
      final int previous = gameOver ? 0 : AppTHQPrison.levelIds2[0];
      final int images = AppTHQPrison.countPendingImages();
      // Each flag is true when its stage has nothing left to do.
      isPaused = images == 0;
      final int sounds = AppTHQPrison.countLoaded();
      isGameOver = sounds == 0;
      final int strings = AppTHQPrison.countMissingStrings();
      paused4 = strings == 0;
      AppTHQPrison.levelIds2[0] = previous + images + sounds + strings;

      if (nice)
        System.gc();
    } else if (paused4 && isPaused && isGameOver && gameOver) {
      // Keeps the loading state for at least 1000 ms from the cycle start, even when nothing
      // needed loading.
      if (now - lastTime < 1000)
        return false;

      loadStarted = false; // force a update to cycle the loading again
      return true;
    } else {
      final int r = BASE_SPEED;

      // With animate false only one step runs; otherwise steps repeat until BASE_SPEED ms pass or
      // every stage is done.
      while (AppTHQPrison.loadNextStep() && animate && GameClock.currentTime() - now < r) {
      }
    }
    return false;
  }

  /**
   * Stages run strictly in order: images, audio, strings, pending events. Returns false only when
   * all four are finished.
   */
  private static boolean loadNextStep() {
    if (!isPaused) {
      isPaused = AppTHQPrison.loadImagesStep();
      return true;
    } else if (!isGameOver) {
      AppTHQPrison.openAudioStream();
      isGameOver = advanceLoad();
      return true;
    } else if (!paused4) {
      AppTHQPrison.openStringStream();
      paused4 = AppTHQPrison.readStrings();
      return true;
    } else if (!gameOver) {
      gameOver = AppTHQPrison.instance.processPendingEvents();
      return true;
    }
    return false;
  }

  /**
   * Always one leading slash: "a" and "/a" both give "/a".
   */
  public static String toAbsolutePath(final String file) {
    return "/" + (file.startsWith("/") ? file.substring(1) : file);
  }

  public final static void drawSprite(final Graphics g, final int fHandle, final int ms,
      final int angle) {
    drawSprite(g, fHandle, ms, angle, 0);
  }

  private static final boolean hasImage(final int fHandle) {
    return tileData[fHandle] != null;
  }

  public final static int getFrameCount(final int fHandle) {
    return tileData[fHandle][8] & 0xFF;
  }

  /**
   * High bit scales by ten: 0x85 gives 50, 0x05 gives 5.
   */
  private static final int readSize(final byte[] buffer) {
    final byte size = buffer[3];
    return (size & 0x80) != 0 ? (size & 0x7F) * 10 : size & 0x7F;
  }

  public final static int getOffsetX(final int fHandle) {
    return tileData[fHandle][8 - 2] & 0xFF;
  }

  public final static int getOffsetY(final int fHandle) {
    return tileData[fHandle][8 - 1] & 0xFF;
  }

  public final static int getOriginX(final int fHandle) {
    return tileData[fHandle][4];
  }

  public final static int getOriginY(final int fHandle) {
    return tileData[fHandle][5];
  }

  public final static Image getFrameImage(final int fHandle, final int frame) {
    return images2[getEntryIndex(tileData[fHandle], frame)];
  }

  /**
   * /outfits layout: 3 skipped bytes, image count, 3 bytes per image, sprite count, one skipped
   * byte, then per sprite an 8-byte header, frame count, 4 bytes per frame, entry count and 2-byte
   * image ids; then boards. Any exception is swallowed and leaves the tables partly filled.
   */
  public final static void loadOutfits() {
    try {
      // A sprite count above 151 throws and stops loading.
      tileData = new byte[151][];
      final String path = AppTHQPrison.toAbsolutePath("/outfits");
      final Class cls = AppTHQPrison.instance.getClass();
      final DataInputStream g = new DataInputStream(cls.getResourceAsStream(path));

      g.skipBytes(3);
      imageCount = g.readUnsignedShort();

      fontTable = new byte[imageCount][];
      buffer2 = new byte[imageCount];

      images2 = new Image[imageCount];
      for (int i = 0, l = imageCount; i < l; ++i) {
        final byte[] buffer = new byte[5];
        // Stored at offsets 2..4; offsets 0 and 1 come from the owning sprite's header, and bytes
        // 3..4 form the frame key.
        AppTHQPrison.readFully(g, buffer, 2, 3);
        fontTable[i] = buffer;
      }

      final int spriteCount = g.readUnsignedShort();
      g.readByte();
      for (int i = 0; i < spriteCount; ++i) {
        final byte[] h1 = new byte[8];
        AppTHQPrison.readFully(g, h1, 0, 8);
        int n = g.readByte() & 0xFF;
        final byte[] f1 = new byte[4 * n];
        AppTHQPrison.readFully(g, f1, 0, 4 * n);
        int k = g.readUnsignedShort();
        final byte[] ids1 = new byte[k << 1];
        AppTHQPrison.readFully(g, ids1, 0, k << 1);

        final byte[] buffer = new byte[8 + 1 + 4 * n + 2 + (k << 1)];
        // Stored before the loop because getEntryCount reads tileData[i].
        tileData[i] = buffer;

        System.arraycopy(h1, 0, buffer, 0, 8);
        int off = 9;
        buffer[8] = (byte) n;

        System.arraycopy(f1, 0, buffer, off, 4 * n);
        off += 4 * n;
        buffer[off] = (byte) (k >> 8);
        buffer[off + 1] = (byte) (k);
        off += 2;

        System.arraycopy(ids1, 0, buffer, off, k << 1);

        // An image shared by several sprites keeps the header bytes of the last one.
        for (int j = 0, fCount = getEntryCount(i); j < fCount; ++j) {
          final int fHandle = getEntryIndex(buffer, j);
          fontTable[fHandle][0] = h1[0];
          fontTable[fHandle][1] = h1[1];
        }
      }
      final int boardCount = g.readUnsignedShort();
      boardCells = new byte[boardCount][];
      boardMoves = new byte[boardCount][];

      for (int i = 0; i < boardCount; ++i) {
        byte[] buffer = new byte[g.readUnsignedShort() * 3];
        AppTHQPrison.readFully(g, buffer, 0, buffer.length);
        boardCells[i] = buffer;

        final int n = g.readUnsignedShort();
        // boardMoves[i] stays null for a board with no moves.
        if (n > 0) {
          final byte[] grid = new byte[n];
          AppTHQPrison.readFully(g, grid, 0, grid.length);
          boardMoves[i] = grid;
        }
      }
      g.close();
    } catch (final Exception e1) {
    }
  }

  /**
   * Marks images used by sprites that must load, releases the rest, and counts needed images not
   * yet in memory.
   */
  public final static int countPendingImages() {
    int n = 0;
    for (int l = imageCount, i = 0; i < l; ++i) {
      buffer2[i] = 0;
    }
    // 151 matches the size loadOutfits gives tileData.
    for (int i = 0, l = 151; i < l; ++i) { // tileData.length

      if (needsLoad(i)) {
        for (int j = 0, fCount = AppTHQPrison.getEntryCount(i); j < fCount; ++j) {
          buffer2[AppTHQPrison.getEntryIndex(tileData[i], j)] = 1;
        }
      }
    }
    for (int i = 0, l = imageCount; i < l; ++i) {
      if (buffer2[i] == 0)
        images2[i] = null;

      else if (images2[i] == null)
        ++n;

    }
    // Restarts the sequential pass over /images.
    index = 0;
    pendingSkip = true;

    return n;
  }

  /**
   * Loads at most one image per call, skipping unneeded entries. Closes the stream and returns
   * true once every index is visited; a failing close is ignored.
   */
  public final static boolean loadImagesStep() {
    for (boolean loaded = false; index < imageCount && !loaded;)
      loaded = loadOneImage();

    if (index == imageCount) {
      try {
        imageStream.close();
      } catch (final Exception e1) {
      }
      imageStream = null;
      return true;
    }

    return false;
  }

  /**
   * The /images stream is read once, front to back. Entries sharing a frame key share one
   * length-prefixed block. When the key changes and nothing from the previous block was loaded
   * (pendingSkip), that block is skipped to keep the stream aligned.
   */
  private static boolean loadOneImage() {
    boolean loaded = false;
    try {
      if (imageStream == null) {
        final String path = AppTHQPrison.toAbsolutePath("/images");
        imageStream = new DataInputStream(AppTHQPrison.instance.getClass().getResourceAsStream(path));
        imageStream.skipBytes(5);
      }

      final int key = getFrameKey(index);

      if (index != 0 && key != AppTHQPrison.getFrameKey(index - 1)) {
        dataCached = false;

        if (pendingSkip) {
          final int size = AppTHQPrison.readShortLength();
          imageStream.skipBytes(size);
        }
        pendingSkip = true;
      }

      // A later image of the same block reuses the bytes already in byteBuffer instead of reading
      // the stream again.
      final boolean skipImage = AppTHQPrison.isSameAsPrevious(key, index);

      if (buffer2[index] == 1 && images2[index] == null) {
        pendingSkip = false;
        images2[index] = loadImage(skipImage);
        loaded = true;
      }
    } catch (final Exception e1) {
    }
    // index advances even when reading throws, so loadImagesStep always ends.
    ++index;
    return loaded;
  }

  private static boolean containsArg(final int needle) {
    if (lastArgs != null)
      for (int i = lastArgs.length - 1; i >= 0; --i)
        if (lastArgs[i] == needle)
          return true;

    return false;
  }

  private static boolean needsLoad(final int n) {
    if (AppTHQPrison.hasImage(n) && (isKeyHeld(AppTHQPrison.readRecordValue(0x06, n, 0))
        || containsArg(n)))
    return true;
    return false;
  }

  /**
   * True only if this block's bytes were read in the current pass and an earlier entry with the
   * same key holds an image.
   */
  private static boolean isSameAsPrevious(final int key, final int currentIndex) {
    if (!dataCached || currentIndex <= 0 || key != getFrameKey(currentIndex - 1))
      return false;

    if (images2[currentIndex - 1] != null)
      return true;

    return isSameAsPrevious(key, currentIndex - 1);
  }

  private static int getFrameKey(final int i) {
    final byte[] h = fontTable[i];
    return ((h[2 + 1] & 0xFF) << 8) | ((h[2 + 2] & 0xFF));
  }

  private static int getEntryCount(final int i) {
    final byte[] buffer = tileData[i];
    final int o = 8 + 1 + getFrameCount(i) * 4;
    return ((buffer[o] & 0xFF) << 8) | (buffer[o + 1] & 0xFF);
  }

  /**
   * Skips the 8-byte header, frame count and 4 bytes per frame to reach the big-endian entry
   * count. fIndex wraps: with 3 entries, index 4 gives entry 1. Zero entries throw
   * ArithmeticException.
   */
  private static int getEntryIndex(final byte[] buffer, final int fIndex) {
    int o = 8 + 1 + (buffer[8] & 0xFF) * 4;
    o += 2 + ((fIndex % (((buffer[o] & 0xFF) << 8) | (buffer[o + 1] & 0xFF))) << 1);
    return ((buffer[o] & 0xFF) << 8) | (buffer[o + 1] & 0xFF);
  }

  private static int readShortLength() throws Exception {
    // length of the next data block
    return imageStream.readUnsignedShort();
  }

  private static Image loadImage(final boolean skipImage) throws Exception {
    javax.microedition.lcdui.Image instance = null;

    instance = decodeImage(skipImage);
    ++levelIds2[1];
    return instance;
  }

  /**
   * Bytes 0 and 1 of the image record give the board id; 0x7FFF means no board pass and clears
   * backupData.
   */
  private final static javax.microedition.lcdui.Image decodeImage(final boolean skipImage) throws Exception {
    final int id = ((fontTable[index][0] & 0xFF) << 8) | (fontTable[index][1] & 0xFF);

    if (!skipImage) {
      dataLength = imageStream.readUnsignedShort();

      AppTHQPrison.readFully(imageStream, byteBuffer, 0, dataLength);

      dataCached = true;

      if (id == 0x7FFF)
        backupData = null;

    } else if (backupData != null) {
      // Reused bytes get backupData laid back in at offset 41 before decoding.
      System.arraycopy(backupData, 0, AppTHQPrison.byteBuffer, 41, backupData.length);
    }

    if (id != 0x7FFF) {
      final byte[] grid = boardCells[id];
      for (int i = AppTHQPrison.skipChunkHeader(0); !AppTHQPrison.checkMagic(i); i = AppTHQPrison
          .replacePalette(skipImage, i, grid))
        ;
    }

    // dataLength stays from the last read, so a reused image is built with its block's length.
    return AppTHQPrison.createImageFromBytes(AppTHQPrison.byteBuffer, dataLength);
  }

	public static final void drawSprite(Graphics g2, int i, int i1, int i2, int i3) {

		byte abyte0[] = tileData[i];

		int dx = i1 + abyte0[4];
		int dy = i2 + abyte0[5];

		int clipW = abyte0[6] & 0xff;
		int clipH = abyte0[7] & 0xff;

		byte flags = abyte0[2];
		byte transform;

		int image_index = 0;
		int colors = abyte0[8] & 0xff;

		int step = readSize(abyte0);

		if (colors > 0) {

			// Frame entries are 4 bytes each from index 9: frame, transform, dx, dy. The entry
			// moves on every step ticks and wraps. For example, step 2, i3 5 and three entries
			// give 9 + 2 * 4 = 17. step must be nonzero here, or the division throws.
			int index = 9 + (i3 / step) % colors * 4;

			transform = abyte0[1 + index];

			dx += (int) abyte0[2 + index];
			dy += (int) abyte0[3 + index];

			// From here on, i3 is the entry's frame index, not the tick.
			i3 = abyte0[0 + index] & 0xff;

		} else {

			transform = 0;
		}

		boolean useFrame = false;
		Image image;

		if (abyte0.length <= 14 + colors * 4) {

			image = images2[getEntryIndex(abyte0, image_index)];

			int imgW = image.getWidth();
			int imgH = image.getHeight();

			if (clipW != 0 && clipH != 0) {

				// A tiled frame is used only when the image exceeds the clip box both as it is and
				// turned 90 degrees.
				if ((imgW > clipW || imgH > clipH) && (imgH > clipW || imgW > clipH)) {

					useFrame = true;
				}
			}

		} else {

			useFrame = false;
			image = null;
		}

		if (useFrame) {

			// Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
			// drawTiledFrame is given the top-left corner.
			if ((flags & 8) > 0) {

				dx -= clipW;

			} else if ((flags & 1) > 0) {

				dx -= clipW >> 1;
			}

			if ((flags & 32) > 0) {

				dy -= clipH;

			} else if ((flags & 2) > 0) {

				dy -= clipH >> 1;
			}

			drawTiledFrame(g2, dx, dy, clipW, clipH, image, i3, transform);

		} else {

			image = images2[getEntryIndex(abyte0, i3)];

			if (transform == 0) {

				g2.drawImage(image, dx, dy, flags);

			} else {

				drawImage(g2, image, dx, dy, flags, transform);
			}
		}
	}

	// Overwrites a PNG "PLTE" chunk at the given offset and recomputes its CRC.
	private static final int replacePalette(boolean skipBackup, int offset, byte[] palette) {

		int length = readInt(offset);
		int typeOffset = offset + 4;
		int chunkType = readInt(typeOffset);
		int dataOffset = typeOffset + 4;
		int next;

		if (chunkType == 0x504C5445) {

			if (!skipBackup) {

				// The backup holds the old palette data followed by its 4-byte CRC, length + 4
				// bytes in all.
				backupData = new byte[length + 4];

				System.arraycopy(byteBuffer, dataOffset, backupData, 0, length + 4);
			}

			// The chunk length is kept, so palette must hold at least length bytes.
			System.arraycopy(palette, 0, byteBuffer, dataOffset, length);

			int crcOffset = dataOffset + length;
			// The chunk is length, type, data, CRC, and the CRC covers type plus data. Here
			// crcOffset - length - 4 equals typeOffset, and the span is length + 4 bytes.
			int crc = (int) crc32(byteBuffer, crcOffset - length - 4, length + 4);

			// The CRC is stored big-endian, so the lowest byte goes to crcOffset + 3.
			for (int k = 3; k >= 0; k--) {

				byteBuffer[crcOffset + k] = (byte) crc;
				crc >>>= 8;
			}

			next = crcOffset + 4;

		} else {

			// Other chunks are skipped whole, data plus the 4-byte CRC. The return value always
			// points at the next chunk's length field.
			next = dataOffset + length + 4;
		}

		return next;
	}

	// true when the chunk at offset i is a PNG "IEND" chunk
	private static final boolean checkMagic(int i) {

		if (readInt(i + 4) == 0x49454E44) {

			return true;
		}

		return false;
	}

	private static final int skipChunkHeader(int i) {

		// Skips the 4-byte length and the 4-byte type fields.
		return i + 8;
	}

	/**
	 * Big-endian: bytes 00 00 01 0D give 269.
	 */
	private static final int readInt(int i) {

		int j = 0;

		for (int k = 0; k < 4; k++) {

			j = j << 8 | (int) byteBuffer[i++] & 0xFF;
		}

		return j;
	}

	public static final void initFont(int i, int color) {

		chunkData[i] = new byte[7];

		// Type 0 (system font) with zero spacing and zero y offset. Bytes 2-4 hold the colour.
		chunkData[i][0] = 0;
		chunkData[i][1] = 0;

		chunkData[i][2] = (byte) getRed(color);
		chunkData[i][3] = (byte) getGreen(color);
		chunkData[i][4] = (byte) getBlue(color);

		chunkData[i][5] = 0;
		chunkData[i][6] = 0;

		// Face, style and size 0 mean SYSTEM, PLAIN and MEDIUM.
		fonts[i] = Font.getFont(0, 0, 0);
	}

	public static final int getFontMetric(int i, int field) {

		// Fields 7 and 10 are 16-bit little-endian values spanning bytes 7-8 and 10-11. Every
		// other field is one signed byte.
		if (field == 7) {

			return getFontWidth(chunkData[i]);

		} else if (field == 10) {

			return getFontSpacing(chunkData[i]);

		}

		return (int) chunkData[i][field];
	}

	public static final int drawStringAt(int fontIndex, String text, int x, int y, int flags) {

		return drawString(fontIndex, graphics, text, x, y, flags);
	}

	public static final int drawText(int fontIndex, Graphics g2, Object o, int start_pos, int length, int x, int y,
			int flags) {

		byte b = chunkData[fontIndex][0];

		// Any other type draws nothing and returns 0.
		switch (b) {

		case 0:
			return drawPlainText(fontIndex, g2, o, start_pos, length, x, y, flags);

		case 1:
			return drawStyledText(fontIndex, g2, o, start_pos, length, x, y, flags);
		}

		return 0;
	}

	public static final int drawString(int fontIndex, Graphics g2, String str, int x, int y, int flags) {

		return drawText(fontIndex, g2, str, 0, str.length(), x, y, flags);
	}

	public static final int getCharAdvance(int fontIndex, char c) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return getCharWidth(fontIndex, c);

		case 1: {
			boolean flag = chunkData[fontIndex][12] != 0;

			return getCharSpacing(chunkData[fontIndex], fontAdvances[fontIndex], c, flag);
		}
		}

		return 0;
	}

	public static final int getCharKern(int fontIndex, char c) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return 0;

		case 1: {
			int i1 = (int) chunkData[fontIndex][13];

			return getGlyphSpacing(chunkData[fontIndex], framesA[i1], c);
		}
		}

		return 0;
	}

	public static final int measureText(int fontIndex, Object o) {

		if (o instanceof String) {

			return measureStyledText(fontIndex, o, 0, ((String) o).length());
		}

		return measureStyledText(fontIndex, o, 0, ((char[]) (char[]) o).length);
	}

	public static final int measureStyledText(int fontIndex, Object o, int start_pos, int length) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0: {
			int i1 = 0;
			int j = start_pos;
			int end = start_pos + length;

			if (length == 0) {

				return i1;
			}

			boolean flag = false;

			boolean flag2;
			char c;

			if (o instanceof String) {

				flag2 = true;
				c = ((String) o).charAt(j);

			} else {

				flag2 = false;
				c = ((char[]) (char[]) o)[j];
			}

			if (c == '{')
				flag = true;
			else
				flag = false;

			// skip leading {...} blocks
			while (j < end && flag) {

				if (flag2)
					c = ((String) o).charAt(++j);
				else
					c = ((char[]) (char[]) o)[++j];

				if (c != '}')
					flag = true;
				else {
					flag = false;
					j++;
				}

				if (!flag) {

					if (j < end) {

						if (flag2)
							c = ((String) o).charAt(j);
						else
							c = ((char[]) (char[]) o)[j];

						if (c == '{')
							flag = true;
						else
							flag = false;
					}
				}
			}

			i1 = end - j;
			// A trailing space is not measured. Only leading {...} blocks are stripped, so "{x}Hi
			// " measures as "Hi" plus one spacing.
			if (flag2 && ((String) o).charAt(j + i1 - 1) == ' ' || !flag2
					&& ((char[]) (char[]) o)[j + i1 - 1] == ' ') {
				i1--;
			}

			int j2 = (int) chunkData[fontIndex][5];
			int j1;

			if (o instanceof String) {

				j1 = fonts[fontIndex].substringWidth((String) o, j, i1);

			} else {

				j1 = fonts[fontIndex].charsWidth((char[]) (char[]) o, j, i1);
			}

			i1 = j1 + j2 * (i1 - 1);

			return i1;
		}

		case 1: {

			return measureHelpText(fontIndex, o, start_pos, length);
		}
		}

		return 0;
	}

	public static final int getBaseline(int fontIndex) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return fonts[fontIndex].getBaselinePosition() + (int) chunkData[fontIndex][6];

		case 1:
			return getFontAscent(fontIndex);
		}

		return 0;
	}

	public static final int getTextHeight(int fontIndex) {

		byte b = chunkData[fontIndex][0];

		switch (b) {

		case 0:
			return fonts[fontIndex].getHeight();

		case 1:
			return getFontHeight(fontIndex);
		}

		return 0;
	}

	public static final boolean hasUnsupportedChar(String s, int i, int j, int k) {

		int i1 = (int) chunkData[k][13];
		byte abyte0[][] = framesA[i1];

		for (int j1 = i; j1 < i + j; j1++) {

			char c = s.charAt(j1);

			// Markup and break chars are never flagged. A space maps to -1, so it counts as
			// supported.
			if (c != '{' && c != '}' && c != '|' && c != '\u00ad' && c != '\u200b'
					&& getGlyphCode(abyte0, c) == -2) {

				return true;
			}
		}

		return false;
	}

	public static final int getFontType(int i) {

		return (int) chunkData[i][0];
	}

	private static final int readGlyphSet(int i, byte[][][] tables, int offset, int default_width) {

		// Layout is a 2-byte page count, then a length byte per page. A nonzero length is followed
		// by a start byte and that many values, placed from start in a 64-entry page, so start +
		// length must not exceed 64. Page k covers chars k * 64 to k * 64 + 63.
		int num_glyphs = readShort2(byteBuffer, offset);

		offset += 2;

		if (num_glyphs > 0) {

			tables[i] = new byte[num_glyphs][];

			for (int k = 0; k < num_glyphs; k++) {

				int str_len = (int) byteBuffer[offset++] & 0xff;

				if (str_len != 0) {

					int line_height = (int) byteBuffer[offset++] & 0xff;

					tables[i][k] = new byte[64];

					for (int l = 0; l < 64; l++) {

						tables[i][k][l] = (byte) default_width;
					}

					System.arraycopy(byteBuffer, offset, tables[i][k], line_height, str_len);

					offset += str_len;
				}
			}
		}

		return offset;
	}

	public static final void loadFonts() {

		int offset = 0;

		readResource(toAbsolutePath("/fnt"));

		offset += 3;

		int num_font = byteBuffer[offset++]; // Number

		framesA = new byte[num_font][][];
		mapLayers = new byte[num_font][][];

		for (int i = 0; i < num_font; i++) {

			offset += 2;

			// Glyph pages default to -2 (no glyph) and overlay pages default to -1 (no overlay).
			offset = readGlyphSet(i, framesA, offset, -2);
			offset = readGlyphSet(i, mapLayers, offset, -1);

			// per-language glyph entries; only the current language is stored

			int num_lang = getLanguageCount();

			for (int j = 0; j < num_lang; j++) {

				int num_glyph = readByte(byteBuffer, offset);

				offset++;

				for (int k = 0; k < num_glyph; k++) {

					if (j == getLanguageIndex()) {

						// Each entry is 4 bytes: a 2-byte char, a glyph byte and an overlay byte.
						char ch = (char) readChar(byteBuffer, offset); // Unicode

						offset += 2;

						int i16 = readByte(byteBuffer, offset); // Index

						offset++;

						int i17 = readByte(byteBuffer, offset);

						offset++;

						setGlyphEntry(ch, framesA[i], (byte) i16, -2);
						setGlyphEntry(ch, mapLayers[i], (byte) i17, -1);

					} else {

						offset += num_glyph << 2; // 跳过字符
					}
				}
			}
		}

		//
		// createFont
		//

		num_font = byteBuffer[offset++];

		fontAdvances = new byte[num_font][][];

		for (int i = 0; i < num_font; i++) {

			offset += 2;

			short data_size = (short) readShort2(byteBuffer, offset);
			offset += 2;

			// Byte 0 selects a system font (0) or a sprite font (1). The remaining bytes are read
			// according to that type.
			chunkData[i] = new byte[data_size];

			System.arraycopy(byteBuffer, offset, chunkData[i], 0, data_size);
			offset += data_size;

			if (chunkData[i][0] == 1) {

				if (chunkData[i][12] == 1) {

					// Only sprite fonts with byte 12 set carry a per-char advance table, and its
					// default is byte 1.
					offset = readGlyphSet(i, fontAdvances, offset, chunkData[i][1]);
				}
			}
		}

		// All seven fonts must have been read above, or chunkData[i] is null here.
		for (int i = 0; i < 7; i++) {

			if (chunkData[i][0] == 0) {

				int iData = chunkData[i][1];

				// Byte 1 packs the MIDP font fields: mask 96 is face, 7 is style, 24 is size. For
				// example, 0x41 gives a proportional face, bold style and medium size.
				fonts[i] = Font.getFont(iData & 96, iData & 7, iData & 24);
			}
		}
	}

	private static final void setGlyphEntry(char ch, byte[][] dst, byte value, int default_value) {
		// Pages are created on first use and prefilled with the default. For example, 'A' (65)
		// lands in page 1, slot 1. dst must have more than ch >> 6 entries.
		if (dst[ch >> 6] == null) {
			dst[ch >> 6] = new byte[64];
			for (int i = 0; i < 64; i++) {
				dst[ch >> 6][i] = (byte) default_value;
			}
		}
		dst[ch >> 6][ch & 63] = value;
	}

	private static final int drawPlainText(int fontIndex, Graphics g2, Object o, int start_pos, int length, int x, int y,
			int flags) {

		if (length == 0) {

			return 0;
		}

		int iFontIndex = fontIndex;

		byte abyte0[] = chunkData[iFontIndex];

		setColor(g2, ((int) abyte0[2] & 0xFF) << 16 | ((int) abyte0[3] & 0xFF) << 8
				| ((int) abyte0[4] & 0xFF) << 0);

		Font font0 = fonts[iFontIndex];

		g2.setFont(font0);

		byte spacing = abyte0[5];

		int i3 = y + (int) abyte0[6];
		int j = 0;

		if ((flags & 2) != 0) {

			// MIDP text calls reject VCENTER, so it is swapped for TOP (0x10) and the text is
			// raised by half the font height.
			flags = flags ^ 2 | 0x10;

			i3 -= getTextHeight(iFontIndex) / 2;
		}

		char ch;

		boolean flag1 = false;

		if (o instanceof String) {

			flag1 = true;
		}

		if (spacing != 0) {

			int k = x;

			for (j = start_pos; j < start_pos + length; j++) {

				if (flag1) {

					ch = ((String) o).charAt(j);

				} else {

					ch = ((char[]) (char[]) o)[j];
				}

				g2.drawChar(ch, k, i3, flags);

				k += font0.charWidth(ch) + spacing;
			}

			// The spacing after the last character is not counted.
			return k - x - spacing;
		}

		if (flag1) {

			String tmp = (String) o;

			g2.drawSubstring(tmp, start_pos, length, x, i3, flags);

			return font0.substringWidth(tmp, start_pos, length);
		}

		char tmpchars[] = (char[]) (char[]) o;

		g2.drawChars(tmpchars, start_pos, length, x, i3, flags);

		return font0.charsWidth(tmpchars, start_pos, length);
	}

	private static final int getCharWidth(int i, char c) {

		return fonts[i].charWidth(c);
	}

	private static final int getFontSpacing(byte abyte0[]) {

		// Little-endian: bytes 34 12 give 0x1234.
		return abyte0[10] & 255 | (abyte0[11] & 255) << 8;
	}

	private static final int getFontWidth(byte abyte0[]) {

		return abyte0[7] & 255 | (abyte0[8] & 255) << 8;
	}

	private static final int drawStyledText(int fontIndex, Graphics g2, Object o, int start_pos, int length, int x, int y,
			int flags) {

		int i1 = 0;

		if (length == 0) {

			return 0;
		}

		byte abyte0[] = chunkData[fontIndex];

		int j1 = y + (int) abyte0[3];
		int k1 = getFontWidth(abyte0);
		int l1 = getFontHeight(fontIndex);

		int i2 = (int) abyte0[6];

		// The width comes from measureHelpText, so both must apply the same advance rules or
		// anchored text shifts. Bit 64 is BASELINE.
		if ((flags & 8) > 0) {

			x -= measureHelpText(fontIndex, o, start_pos, length);

		} else if ((flags & 1) > 0) {

			x -= measureHelpText(fontIndex, o, start_pos, length) >> 1;
		}

		if ((flags & 32) > 0) {

			j1 -= l1;

		} else if ((flags & 2) > 0) {

			j1 -= l1 >> 1;

		} else if ((flags & 64) > 0) {

			j1 -= l1 - (int) abyte0[4];
		}

		i1 = x;

		int j2 = (int) abyte0[13];
		boolean flag = (int) abyte0[12] != 0;

		byte abyte3[][] = framesA[j2];
		byte abyte4[][] = fontAdvances[fontIndex];
		byte abyte5[][] = mapLayers[j2];

		boolean flag1 = (int) abyte0[9] != 0;

		int k2 = flag1 ? getFontSpacing(abyte0) : 0;

		byte spacing = abyte0[14];

		char ch;

		boolean flag2 = false;
		String s = null;
		char ac2[] = null;

		if (o instanceof String) {

			flag2 = true;
			s = (String) o;

		} else {

			ac2 = (char[]) (char[]) o;
		}

		int l2 = -1;
		int k3 = start_pos + length;

		for (int j = start_pos; j < k3; j++) {

			if (flag2) {

				ch = s.charAt(j);

			} else {

				ch = ac2[j];
			}

			// soft hyphens are not drawn
			if (ch != '\u00ad') {

				int i3 = getCharSpacing(abyte0, abyte4, ch, flag);

				int j3 = getGlyphCode(abyte3, ch);

				// -1 means a space and -2 means no glyph.
				switch (j3) {

				default:

					drawSprite(g2, k1, x, j1, j3);

					int k4;

					// The overlay is drawn only where its table holds something other than -1. It
					// is placed byte 6 lower.
					if (flag1 && (k4 = getGlyphCodeOrMissing(abyte5, ch)) != -1) {

						drawSprite(g2, k2, x, j1 + i2, k4);
					}

					// Neighbouring glyphs overlap by byte 14, except after the last one.
					if (j != k3 - 1) {

						x -= spacing;
					}
					break;

				case -1:

					// A space gives back the overlap taken by the glyph before it. A leading space
					// does not.
					if (l2 != -1) {

						x += spacing;
					}
					break;

				case -2:

					// A missing glyph is drawn as a red box, one sprite wide.
					setColor(g2, 0xff0000);
					fillRectangle(g2, x, j1, getOffsetX(k1), l1);
					break;
				}

				x = x + i3 + getGlyphSpacing(abyte0, abyte3, ch);

				l2 = j3;
			}
		}

		i1 = x - i1;

		return i1;
	}

	private static final int getGlyphCode(byte[][] glyphTables, char ch) {

		// A space has no glyph and gives -1. A char in an absent page gives -2, the same as an
		// unset slot in a loaded page.
		if (ch == ' ') {

			return -1;
		}

		int i = ch >> 6;

		if (i < glyphTables.length && glyphTables[i] != null) {

			return glyphTables[i][ch & 63];

		} else {

			return -2;
		}
	}

	private static final int getGlyphCodeOrMissing(byte[][] glyphTables, char ch) {

		// Unlike getGlyphCode, a space is looked up like any other char.
		int i = ch >> 6;

		if (i < glyphTables.length && glyphTables[i] != null) {

			return glyphTables[i][ch & 63];

		} else {

			return -1;
		}
	}

	private static final int getCharSpacing(byte[] abyte0, byte abyte1[][], char ch, boolean flag) {

		// A space advances 0 here. Its width comes from byte 2 via getGlyphSpacing.
		if (ch == ' ') {

			return 0;
		}

		if (flag) {

			int i = ch >> 6;

			if (i < abyte1.length && abyte1[i] != null) {

				return abyte1[i][ch & 63];

			} else {

				return abyte0[1];
			}

		} else {

			return abyte0[1];
		}
	}

	private static final int getGlyphSpacing(byte[] abyte0, byte abyte1[][], char ch) {

		int i = ch >> 6;

		// Byte 2 is added for spaces and for chars in absent pages. Chars in a loaded page add 0.
		if (ch == ' ' || i >= abyte1.length || abyte1[i] == null) {

			return abyte0[2];

		} else {

			return 0;
		}
	}

	private static final int measureHelpText(int i, Object o, int j, int k) {

		if (k == 0) {

			return 0;
		}

		int l = 0;
		int i1 = 0;
		int spacing = (int) chunkData[i][14];

		byte abyte0[] = chunkData[i];

		int j1 = (int) abyte0[13];
		boolean flag = (int) abyte0[12] != 0;

		byte abyte3[][] = fontAdvances[i];
		byte abyte4[][] = framesA[j1];

		char c2 = ' ';
		boolean flag1 = false;
		String s = null;
		char ac2[] = null;

		if (o instanceof String) {

			flag1 = true;
			s = (String) o;

		} else {

			ac2 = (char[]) (char[]) o;
		}

		for (int k1 = 0; k1 < k; k1++) {

			char c1;

			if (flag1) {

				c1 = s.charAt(j + k1);

			} else {

				c1 = ac2[j + k1];
			}

			// '|' takes no width.
			if (c1 == '|') {

				continue;
			}

			// {...} blocks take no width
			if (c1 == '{') {

				do {

					k1++;

					if (flag1) {

						c1 = s.charAt(j + k1);

					} else {

						c1 = ac2[j + k1];
					}

				} while (c1 != '}' && k1 < k);

				continue;
			}

			if (c1 == '\u00ad' || c1 == '\u200b') {

				k1++;
			}

			l += getCharSpacing(abyte0, abyte3, c1, flag) + getGlyphSpacing(abyte0, abyte4, c1);

			// The overlap matches drawStyledText: subtracted after each non-space except the last,
			// and given back at the first space after a non-space.
			if (c1 != ' ' && k1 < k - 1) {

				l -= spacing;

			} else if (c1 == ' ' && c2 != ' ') {

				l += spacing;
			}

			c2 = c1;
		}

		i1 = l;

		return i1;
	}

	private static final int getFontHeight(int iFont) {

		byte abyte0[] = chunkData[iFont];
		int food = getOffsetY(getFontWidth(abyte0));

		food += abyte0[3];
		food += abyte0[4];

		return food;
	}

	private static final int getFontAscent(int iFont) {

		byte abyte0[] = chunkData[iFont];
		int i = getOffsetY(getFontWidth(abyte0));

		i += abyte0[3];
		i += abyte0[5];

		return i;
	}

	public static final void selectNextFont() {

		// Steps through the seven fonts. After the last one the overlay text is cleared and the
		// index is -1, so the next call starts again at font 0.
		helpFontIndex++;
		helpScrollStep = 0;

		if (helpFontIndex >= 7) {

			helpFontIndex = -1;
			glyphText = null;

			markDirty(true);

		} else if (chunkData[helpFontIndex][0] == 1
				&& getFrameImage(getFontWidth(chunkData[helpFontIndex]), 0) != null
				&& getFrameImage(getFontSpacing(chunkData[helpFontIndex]), 0) != null) {

			byte abyte3 = chunkData[helpFontIndex][13];
			byte abyte4[][] = framesA[abyte3];

			StringBuffer stringbuffer = new StringBuffer();

			for (int j = 0; j < abyte4.length; j++) {

				if (abyte4[j] == null) {

					continue;
				}

				for (int k = 0; k < 64; k++) {

					int i1 = (int) (j << 6) + k;
					int j1 = getGlyphCode(abyte4, (char) i1);

					// statusText lists every char that has a glyph, in ascending code order.
					if (j1 != -1 && j1 != -2) {

						stringbuffer.append((char) i1);
					}
				}
			}

			glyphText = stringbuffer.toString();

		} else {

			// Fonts without both sprite images are skipped. This recurses at most seven times
			// before reaching the reset.
			selectNextFont();
		}
	}

	public static final void drawHelpOverlay(Graphics g2, int screenWidth, int screenHeight) {

		if (glyphText != null) {

			setColor(g2, 0x666666);
			fillRectangle(g2, 0, 0, screenWidth, screenHeight);

			int i1 = getTextHeight(helpFontIndex);
			int j1 = (int) ((i1 + 0) * 20);

			int y = 0;

			// Each scroll step moves the text up 110 pixels.
			y -= helpScrollStep * 220;
			y /= 2;

			drawWrappedText(g2, 0, y, screenWidth, j1, glyphText, helpFontIndex, helpFontIndex, 6);
		}
	}

	public static final int getSpecialCount() {

		return getKeyState();
	}

	public static final boolean isFlagSet3(int index) {

		if (index >=-255 && index <=255) {

			// Indexes -255..255 map onto 64 bytes. Masking with 511 puts negatives in the upper
			// half: -1 becomes byte 63, bit 7, and 5 becomes byte 0, bit 5. Out-of-range indexes
			// read as clear.
			int bitIndex = (index &511) >>3;
			int bitPos = index &7;

			if ((flagArray[bitIndex] & (1 << bitPos)) != 0) {

				return true;
			}
		}

		return false;
	}

	public static final boolean isBitSet(int bitPos) {

		// Java uses only the low six bits of a long shift count, so bit 64 acts as bit 0.
		if ((bitFlags & (1L << bitPos)) > 0) {

			return true;
		}

		return false;
	}

	public static final void clearBit(int bitIndex) {

		bitFlags &= ~(1L << bitIndex);
	}

	public static final void clearFlag(int index) {

		if (index >=-255 && index <=255) {

			// Uses the same mapping as isFlagSet3. Out-of-range indexes are ignored.
			int bitIndex = (index &511) >>3;
			int bitPos = index &7;

			flagArray[bitIndex] &= ~(1 << bitPos);
		}
	}

	public static final void resetBits() {

		bitFlags = 0L;
	}

	public static final void resetFlags2() {

		int index = 64;

		// 64 bytes hold all 512 flags.
		while (--index >= 0) {

			flagArray[index] = 0;
		}
	}

	public static final int getFrameCounter() {

		return frameCounter3;
	}

	public static final int getTickCounter() {

		return lastReleaseTime;
	}

	public static final void resetKeyTimers() {

		frameCounter3 = 0;
		lastReleaseTime = 0;
	}

	public static final int getScrollOffset(int i, int j) {

		int k = getTicks();
		int elapsed = getFrameCounter();
		int remaining = getTickCounter();

		// Negates frameCounter3 only when it equals i. A counter of 0 stays 0, so that case cannot
		// be told apart.
		if (i == elapsed && (elapsed < remaining || k - elapsed < j)) {

			elapsed = -elapsed;
		}

		return elapsed;
	}

	public static final void clearTransientFlags() {

		// The masks are applied before being zeroed, so every pending clear takes effect exactly
		// once.
		bitFlags &= ~clearMask;
		clearMask = 0;

		heldKeys = 0;

		int i = 64;

		while (--i >= 0) {

			flagArray[i] &= ~clearArray[i];

			clearArray[i] = 0;

			keyPressBits[i] = 0;
		}
	}
    
    /**
     * Handles a key press: updates the pressed/held key bitmasks and dispatches the key.
     */
    public static final void onKeyPressed(int key) {
        // This check runs before the lock and before the zero-key check. These two codes pause
        // even when the key is otherwise consumed.
        if (key == -36 || key == -37) {
            pause();
        }
        int act = 0;

        synchronized (lock) {
            if (key == 0) {
                return;
            }
            // set last timer
            frameCounter3 = getTicks();

            // one bit per key code in the byte arrays
            if (key >= -255 && key <= 255) {
                // Codes -255..255 map to bit indexes 0..511, with negative codes in the upper
                // half: -6 & 0x1ff = 506, which is byte 63, bit 2. So the three arrays need 64
                // bytes each.
                int k = key & 0x1ff;
                int b = key & 7;
                keyPressBits[k>>3] |= (1<<b);
                flagArray[k>>3] |= (1<<b);
                clearArray[k>>3] &= ~(1<<b);
            }

            // While isPlaying() holds, handleSoftKey consumes every key. In that case only the
            // per-key-code bits above are updated, not the action bitmasks or the dial code.
            if (handleSoftKey(key)) {
                return;
            }
            act = keyToAction(key);
            // Canvas.FIRE is 8, so a FIRE from the platform mapping is dropped here. FIRE is set
            // only when isSelectKey accepts the key.
            if (act == 8) {
                act = 0;
            }
            if (isSelectKey(key)) {
                act = Canvas.FIRE;
            }
            if (act != 0) {
                heldKeys |= (1L<<act);
                bitFlags |= (1L<<act);
                clearMask &= ~(1L<<act);
            }
            handleDialKey(key);

            if (consumePendingKey()) {
                return;
            }

            if (syncSelection()) {
                return;
            }

            if (act != 0 && handleKey2(act)) {
                return;
            }
            performAction(68);
        }
    }
    
    
    /** Handles a key release and updates the key bitmasks. */
    public static final void onKeyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            lastReleaseTime = getTicks();
            if (key >= -255 && key <= 255) {
                int k = key & 0x1ff;
                int b = key & 7;
                if ((keyPressBits[k>>3] & (1<<b)) != 0) {
                    // was pressed and released fast enough, has to be set anyway
                    clearArray[k >> 3] |= (1<<b);
                } else {
                    flagArray[k >> 3] &= ~(1<<b);
                }
            }

            int act = keyToAction(key);
            if (act == 8) {
                act = 0;
            }
            if (isSelectKey(key)) {
                act = Canvas.FIRE;
            }
            if (act != 0) {
                // A release of an action that is still marked as pressed only queues the clear in
                // clearMask. bitFlags keeps the action down, so a press and release between two
                // reads is still seen once.
                if ((heldKeys & (1L<<act)) != 0) {
                    // was pressed and released fast enough, has to be cleared later
                    clearMask |= (1L<<act);
                } else {
                    bitFlags &= ~(1L<<act);
                }
            }
        }
    }
    
    /**
     * Moves the selection by the given step; out-of-range values wrap around if {@code a} is set, otherwise they
     * are clamped to [0, max).
     */
    public static final int moveSelection(int current, int max, boolean a, int inc) {
        if (inc != 0) {
            current += inc;
            // max becomes the last valid index. An overshoot goes to the opposite end rather than
            // wrapping by the remainder: from 1 with inc -3 and max 5 the result is 4 with wrap, 0
            // without. With max 0 and no wrap, a step up returns -1.
            --max;
            if (current < 0) {
                current = a ? (max) : 0;
            }
            if (current > max) {
                current = a ? 0 : max;
            }
            resetBits();
            resetFlags2();
        }
        return current;
    }
    
    public static final int moveSelectionByInput(int cur, int max, boolean debounce) {
        return moveSelection(cur, max, debounce, dirY(getSpecialCount()));
    }
    
    //#######################
    //#       Input         #
    //#######################
    
    public static final int keyToAction(int key) {
        // Key 0 maps to FIRE. -6 and -7 map to no action, so they never set action bits.
        if (key == 0)
            return Canvas.FIRE;
        if (key == -6)
            return 0;
        if (key == -7)
            return 0;

        return ((Canvas) canvas).getGameAction(key);
    }

    /** Digits typed between '*' and '#' form a code that is checked when '#' is pressed. */
    private static final void handleDialKey(int key) {
        switch (key) {
            case Canvas.KEY_STAR:
                lastCommand = 0;
                break;

            case Canvas.KEY_POUND:
                // After '#' the code is -1, and shifting digits into -1 keeps it negative. So only
                // a sequence started with '*' can match one of the codes below. '*' followed by
                // '#' just resets.
                if (lastCommand == 0) {
                    lastCommand = -1;
                    return;
                }
                setFade(lastCommand);

                if (lastCommand == 2168) {
                    toggleBuffer();
                } else if (lastCommand == 1927 && getLanguageCode() != null) {
                    buildReport();
                } else if (lastCommand == 872) {
                    selectNextFont();
                } else if (lastCommand == 13954) {
                    helpScrollStep++;
                } else if (lastCommand == 13960) {
                    helpScrollStep--;
                }
                lastCommand = -1;
                return;

            default:
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    // Each digit takes four bits, so the code reads as hexadecimal digits: '*',
                    // '1', '2', '#' gives 0x12 = 18. After eight digits the oldest ones are
                    // shifted out.
                    lastCommand <<= 4;
                    lastCommand |= key - Canvas.KEY_NUM0;
                }
                return;
        }
    }
    
    //#######################
    //#       RMS           #
    //#######################
    
    /** Loads the first record of the record store "pris" + name; falls back to the defaults if it is missing. */
    public static final void loadSaveData(String on) {
        String def = "pris".concat(on);
        try {
            byte[] buffer = AppTHQPrison.byteBuffer;
            // Opening with false throws when the store does not exist, which lands in the catch
            // and uses the defaults. The record must fit into byteBuffer; otherwise getRecord
            // throws, with the same result.
            RecordStore fetch = RecordStore.openRecordStore(def, false);
            if (fetch == null) {
                runKeyAction(on);
                return;
            }
            if (fetch.getNumRecords() == 0) {
                runKeyAction(on);
                return;
            }
            fetch.getRecord(1, buffer, 0);
            readByKey(on, buffer, 0);
            fetch.closeRecordStore();
        } catch (Exception e) {
            // fall back to the defaults
            runKeyAction(on);
        }
    }
    
    /**
     * Saves the data for the given name into the first record of the record store "pris" + name.
     */
    public static final void saveData(String on) {
        byte[] buffer = AppTHQPrison.byteBuffer;
        String def = "pris".concat(on);
        try {
            // The data is serialized into the shared byteBuffer before the store is opened. Any
            // failure is swallowed, so a failed save is not reported.
            int chunkLength = readByKeyAlt(on, buffer, 0);
            RecordStore store = RecordStore.openRecordStore(def, true);
            // In a new store addRecord creates record id 1, the id that later saves overwrite and
            // loadSaveData reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, chunkLength);
            } else {
                store.setRecord(1, buffer, 0, chunkLength);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    public static final boolean readBoolean(byte[] from, int resetBits2) {

        if (from[resetBits2] != (byte) 0) {
            return true;
        }
        return false;
    }
    
    public static final byte readByte(byte[] from, int resetBits2) {
        return from[resetBits2];
    }
    
    public static final char readChar(byte[] from, int resetBits2) {
        // All readers are big-endian and take the offset of the first byte. readChar and
        // readUnsignedShort give 0..65535, readShort2 gives -32768..32767.
        return (char) ((from[resetBits2++] << 8) | (from[resetBits2] & 255));
    }
    
    public static final int readInt(byte[] from, int resetBits2) {
        // Bytes 0x00 0x00 0x01 0x02 read as 258.
        return ((from[resetBits2++]) << 24 | ((from[resetBits2++] & 255) << 16 | ((from[resetBits2++] & 255) << 8 | (from[resetBits2] & 255))));
    }
    
    public static final short readShort2(byte[] from, int resetBits2) {
        return (short) ((from[resetBits2++] << 8) | (from[resetBits2] & 255));
    }
    
    public static final int readUnsignedShort(byte[] from, int resetBits2) {
        return ((from[resetBits2++] & 255) << 8 | (from[resetBits2] & 255));
    }
    
    public static final int writeBoolean(byte[] buffer, int bufferOffset, boolean from) {
        // Writers return the offset just past what they wrote, so calls can be chained.
        buffer[bufferOffset++] = (byte) (from ? 1 : 0);
        return bufferOffset;
    }
    
    public static final int writeByte(byte[] buffer, int bufferOffset, int from) {
        buffer[bufferOffset++] = (byte) from;
        return bufferOffset;
    }

    public static final int writeInt(byte[] buffer, int bufferOffset, int from) {
        buffer[bufferOffset++] = (byte) (from >> 24);
        buffer[bufferOffset++] = (byte) (from >> 16);
        buffer[bufferOffset++] = (byte) (from >> 8);
        buffer[bufferOffset++] = (byte) from;
        return bufferOffset;
    }
    
    //#######################
    //#       DATABASE      #
    //#######################

    /**
     * Returns the value of field contentValue for entry componentId of record arrayToFetchFrom. The value is read
     * big-endian; only its first byte is sign-extended.
     */
    public static final int readRecordValue(int arrayToFetchFrom, int componentId, int contentValue) {
        byte[] dat = animData[arrayToFetchFrom];
        int length = recordIds[arrayToFetchFrom] & 0xFFFF;
        byte size = recordFieldSizes[arrayToFetchFrom][contentValue];
        // Fields are stored one after another, each holding the value for every entry. With sizes
        // {1, 2} and 10 entries, field 1 of entry 3 starts at 10*1 + 3*2 = 16.
        int off = computeRecordOffset(arrayToFetchFrom, length, contentValue);
        off += componentId * size;
        int v = 0;
        // A 2-byte field holding 0xFF 0xFE reads as -2. A field size of 0 yields 0.
        for (int i = 0; i < size; i++) {
            v <<= 8;
            int k = dat[off + i];
            if (i > 0) {
                k &= 0xFF;
            }
            v = v | k;
        }
        return v;
    }
    
    public static final int getRecordId(int id) {
        return recordIds[id] & 0xFFFF;
    }
    
    public static final void loadDatabase() {
        readResource(toAbsolutePath("/dbmeta"));
        // The first three bytes are skipped. Both counts are unsigned bytes, so there are at most
        // 255 records of each kind. Per record follow a field count, one size byte per field and a
        // big-endian 2-byte entry count; after all records comes one load-condition byte per
        // record.
        int pos = 3;
        dbRecordCount = byteBuffer[pos++] & 0xFF;
        gameRecordCount = byteBuffer[pos++] & 0xFF;
        int totalRecords = dbRecordCount + gameRecordCount;
        recordFieldSizes = new byte[totalRecords][];
        recordIds = new short[totalRecords];

        int len;
        byte[] sizes;
        for (int i = 0; i < totalRecords; i++) {
            len = byteBuffer[pos++] & 0xFF;
            sizes = new byte[len];
            for (int s = 0; s < len; s++) {
                sizes[s] = byteBuffer[pos++];
            }
            recordFieldSizes[i] = sizes;
            short db = (short) ((byteBuffer[pos++] & 0xFF) << 8);
            recordIds[i] = (short) (db | (byteBuffer[pos++] & 0xFF));
        }

        // load condition of each record
        mapBytes = new byte[totalRecords];
        for (int i = 0; i < totalRecords; i++) {
            mapBytes[i] = readByte(byteBuffer, pos++);
        }
        
        // A fresh array drops every loaded record. Only the base records are loaded here; game
        // records stay null until loadRecords gets a non-null selector or loadRecordSet a nonzero
        // setId.
        animData = new byte[totalRecords][];
        loadRecords(null);
    }

    /** Loads the records of "/db" if selector is null, otherwise those of "/dbgame". */
    public static final void loadRecords(byte[] selector) {
        int rEnd;
        int addC;
        String dbSource;
        if (selector == null) {
            rEnd = dbRecordCount;
            addC = 0;
            dbSource = "/db";
        } else {
            rEnd = gameRecordCount;
            addC = dbRecordCount;
            dbSource = "/dbgame";
        }
        byte[] contentValue;
        int castLen = 0;
        // The resource starts with 4 header bytes, then each record as a big-endian 2-byte length
        // followed by its data. Lengths 5 and 3 put record 1 at 11 and record 2 at 16.
        int direction = 4;

        int mapIdx;
        int i;
        boolean noChang;
        for (i = 0; i < rEnd; i++) {
            mapIdx = mapBytes[i];
            // A record with condition 0 is never unloaded. Any other is unloaded when isDisabled()
            // is false and loaded otherwise. Records already loaded and still needed are kept.
            noChang = mapIdx != 0 && !isDisabled();

            // noChang: the record is not needed now and gets unloaded
            if (animData[addC + i] == null && !noChang) {
                // open the source file only once, when the first record has to be filled
                if (castLen == 0) {
                    // readResource overwrites byteBuffer. Records before i were passed while
                    // nothing was read yet, so their lengths are skipped now to reach record i.
                    readResource(toAbsolutePath(dbSource));
                    castLen = 1;
                    for (int j = 0; j < i; j++) {
                        direction += readUnsignedShort(byteBuffer, direction) + 2;
                    }
                }
                contentValue = new byte[readUnsignedShort(byteBuffer, direction)];
                System.arraycopy(byteBuffer, direction + 2, contentValue, 0, contentValue.length); // skip the 2-byte length
                animData[addC + i] = contentValue;
            } else if (noChang) {
                // needs to be deleted
                animData[addC + i] = null;
            }
            // Once the file has been read, the offset must move past every record, loaded or not,
            // to stay aligned with i.
            if (castLen != 0) {
                direction += readUnsignedShort(byteBuffer, direction) + 2;
            }
        }
    }

    /**
     * Same walk as loadRecords, but a conditional record is kept or loaded only when hasFlag
     * accepts it for setId.
     */
    public static final void loadRecordSet(int setId) {
        int rEnd, addC;
        rEnd = setId == 0 ? dbRecordCount : gameRecordCount;
        addC = setId == 0 ? 0 : dbRecordCount;
        String dbSource = setId == 0 ? "/db" : "/dbgame";
        byte[] contentValue;
        int castLen = 0;
        int direction = 4;

        int mapIdx;
        int i;
        boolean noChang;
        for (i = 0; i < rEnd; i++) {
            mapIdx = mapBytes[i];
            noChang = mapIdx != 0 && !hasFlag(mapBytes[i], setId);

            // noChang: the record is not needed now and gets unloaded
            if (animData[addC + i] == null && !noChang) {
                // open the source file only once, when the first record has to be filled
                if (castLen == 0) {
                    readResource(toAbsolutePath(dbSource));
                    castLen = 1;
                    for (int j = 0; j < i; j++) {
                        direction += readUnsignedShort(byteBuffer, direction) + 2;
                    }
                }
                contentValue = new byte[readUnsignedShort(byteBuffer, direction)];
                System.arraycopy(byteBuffer, direction + 2, contentValue, 0, contentValue.length); // skip the 2-byte length
                animData[addC + i] = contentValue;
            } else if (noChang) {
                // needs to be deleted
                animData[addC + i] = null;
            }
            if (castLen != 0) {
                direction += readUnsignedShort(byteBuffer, direction) + 2;
            }
        }
    }

    /**
     * Sums the sizes of all fields before contentValue, each times the entry count. The result is
     * the offset where field contentValue begins.
     */
    private static final int computeRecordOffset(int arrayToFetchFrom, int length, int contentValue) {
        int off = 0;
        for (int i = 0; i < contentValue; i++) {
            off += length * recordFieldSizes[arrayToFetchFrom][i];
        }
        return off;
    }

    //#######################
    //#       FIXED         #
    //#######################
    
    public static final int fixedMul(int multA, int multB) {
        // Values carry 12 fractional bits, so 4096 is 1.0. The long product avoids overflow: 6144
        // * 8192 >> 12 = 12288, i.e. 1.5 * 2.0 = 3.0. A result outside int range wraps on the
        // cast.
        return (int) (((long) multA * multB) >> 12);
    }

    public static final int fixedDiv(int numerator, int denominator) {
        // The numerator is widened before the shift: (12288 << 12) / 8192 = 6144, i.e. 3.0 / 2.0 =
        // 1.5. A zero denominator throws ArithmeticException.
        return (int) ((((long) numerator << 12) / denominator));
    }

    public static final int fixedDivSmall(int numerator, int denominator) {
        // The shift happens in int, so the numerator must stay below 2^19 (524288) in magnitude.
        return (int) ((numerator << 12) / denominator);
    }
    
    public static final int fixedCosine(int currentAngle) {
        // An odd cubic in the same 12-bit fixed point; each product is shifted right by 12 to keep
        // that scale. The intermediate products are int, so the angle must stay small enough for
        // them to fit.
        return -((65519 * (currentAngle * (currentAngle * currentAngle >> 12) >> 12) >> 12) - (327664 * currentAngle >> 12)) >> 12;
    }
    
    public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = (long) (x1 - x2);
        long dy = (long) (y1 - y2);

        // Differences are widened to long so the squares cannot overflow. A point exactly at the
        // radius counts as inside.
        return dx * dx + dy * dy <= (long) radius * radius;
    }
    
    //#######################
    //#   GRAPHICS (GEN)    #
    //#######################
    public static final Image loadImage(String path) {
        try {
            // Any failure, such as a missing resource, yields null instead of an exception.
            return Image.createImage(path);
        } catch (Exception ex) {

        }
        return null;
    }
    
    public static final void drawImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
        // The image must not be null; loadImage returns null on failure.
        drawRegionAligned(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
    
    public static final void drawTiledFrame(Graphics g, int x, int y, int tileWidth, int tileHeight, Image source, int frame, int transform) {
        int w = source.getWidth();
        w = tileWidth > w ? tileWidth : w;
        int columns = w / tileWidth;

        // Frames run in rows, with image width / tileWidth columns. With a 64-px image and 16-px
        // tiles, frame 6 is at x 32, y tileHeight. The clamp keeps at least one column when the
        // tile is wider than the image.
        drawRegionAligned(g, source, frame % columns * tileWidth, frame / columns * tileHeight, tileWidth, tileHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws an image region; centered anchors are converted to top/left, taking rotating transforms into account. */
    public static final void drawRegionAligned(Graphics g, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        // Transforms above 3 rotate by 90 or 270 degrees, which swaps the drawn width and height.
        // The half-size is therefore taken from the other side.
        if ((anchor & Graphics.HCENTER) != 0) {
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
            destX -= (transform > 3 ? height : width) >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            destY -= (transform > 3 ? width : height) >> 1;
        }
        g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }

    public static final Image createImageFromBytes(byte[] buf, int length) {
        return Image.createImage(buf, 0, length);
    }

    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Updates and repaints, then yields until the frame time has passed. */
    public static void runGameLoop() {
        while (!isThreadStale(3)) {
            long millisLoop = GameClock.currentTime();
            incrementPause();
            long millisRender = GameClock.currentTime();
            int deltaLoop = (int) (millisRender - millisLoop);
            canvas.redraw();
            // targetFps is a frame time in milliseconds. The wait is what remains after the
            // update, at least 10 ms: a 15 ms update leaves 60 - 15 = 45 ms. The wait is measured
            // from millisRender, so redraw time counts toward it.
            int deltaRender = max(10, targetFps - deltaLoop);
            do {
                Thread.yield();
            } while (GameClock.currentTime() - millisRender < deltaRender);
        }
    }

    public static void openMenu() {
        startThread(3);
    }

    public static void openSettings() {
        clearThread(3);
    }

    public static void openHelp() {
        clearThread(3);
    }

    public static void renderFrame(Graphics g, int w, int h) {
        if (!isPlaying()) {
            // The simulation tick is the play view's per-frame action 43, not a step of every frame.
            updateState();
            updateOverlay();
        }
        // The clip is reset to the full area so a clip left by earlier drawing does not cut the
        // scene.
        setClipRect(g, 0, 0, w, h);
        paintState(g);
        consumePendingKey();
    }

    public static boolean handleSoftKey(int key) {
        // While isPlaying() holds, every key is consumed here; -6 also calls delayRestart.
        if (isPlaying()) {
            if (key == -6) delayRestart();
            return true;
        }
        if (key == -6) {
            // Each soft key tries its first item and falls back to the second when applyItem
            // declines.
            if (applyItem(0)) return true;
            return applyItem(5);
        }
        if (key == -7) {
            if (applyItem(1)) return true;
            return applyItem(3);
        }
        if (key == 0) {
            return applyItem(3);
        }
        return false;
    }

    //#########################
    //#       LOCALE          #
    //#########################

    /** The language key; "de" etc. */
    public static String getLanguageCode() {
        return fontName;
    }
    /** The current Language index is stored. */
    public static int getLanguageIndex() {
        return cellCount4;
    }
    /** The maximum count of languages, available in this release. */
    public static int getLanguageCount() {
        return guardCount;
    }
    
    public static boolean isMenuKeyDown() {
        if (getCurrentIndex() == 38) {
            return true;
        }
        return false;
    }

    public static void drawTitleScreen() {
        // Redraws only when busy or when the selection changed.
        if (!isBusy() && !hasSelectionChanged()) {
            return;
        }
        drawPacked(11534556L);
        paintFrame(16777215);
        popClip();
        drawList(false);
        drawDialog(graphics);
    }

    /**
     * Sets the current language again and saves it.
     */
    public final void reloadLanguage() {
        setLanguageAndReload(cellCount4);
    }

    /** Sets and saves the language; if a language was set before, the localized texts are unloaded. */
    public static void setLanguageAndReload(int index) {
        // Checked before setLanguageIndex, which sets fontName. setLanguageIndex then runs before
        // saveData and the reloads, so they see the new language.
        boolean firstLoad = fontName == null;
        setLanguageIndex(index);
        saveData("la");
        // initial init: nothing loaded yet
        if (!firstLoad) {
            loadFonts();
            loadStringIndex();
            // Every cached text is dropped so none of the old language remains.
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
            System.gc();
            // The loader's string stage ran before this request in the same cycle, so the new
            // language's texts are read here.
            openStringStream();
            while (!readStrings()) ;
        }
    }
    
    /** Returns the entry of the label's comma-separated list for the current language. */
    public static String getMenuLabel(int index) {
        // Label lists follow the full supported list, not the available languages, so the position
        // is looked up by code. With no language set, the first entry is used.
        int lang = (fontName == null) ? 0 : indexOfLanguage("en,de,es,fr,it", fontName);
        return nthToken(labels2[index], lang, ',');
    }
    
    /** Returns the display name of the available language with the given index. */
    private static String getLanguageDisplayName(int lang) {
        // Maps an available-language index to its code, then to that code's position in the full
        // supported list, which is the order of the display names.
        return nthToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", nthToken(keyName, lang, ',')), ',');
    }
    
    /** Builds the array of the display names of all available languages. */
    public static String[] getAllLanguageNames() {
        String[] names = new String[guardCount];
        for (int i = 0; i < guardCount; i++) {
            names[i] = getLanguageDisplayName(i);
        }
        return names;
    }

    /**
     * Switches to the next or previous language depending on the input.
     */
    public static void cycleLanguage() {
        int changeLang = dirY(getSpecialCount());
        if (changeLang != 0) {
            setLanguageIndex(cellCount4 + changeLang);
            resetFlags2();
            resetBits();
            markDirty(true);
        }
    }
    private static void loadLanguageOptions() {
        String j2meLangOptions = ((MIDlet) AppTHQPrison.instance).getAppProperty("Multi-Language-Options");
        if (j2meLangOptions == null) {
            keyName = "en,de,es,fr,it";
        } else {
            String langs = j2meLangOptions.trim();
            // Only supported codes are kept, in the order the property gives. Without the
            // property, all supported languages are offered.
            int count = countListItems(langs);
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < count; i++) {
                String check = nthToken(langs, i, ',');
                // skip codes that are not supported
                if (indexOfLanguage("en,de,es,fr,it", check) != -1) {
                    if (buf.length() != 0) {
                        buf.append(",");
                    }
                    buf.append(check);
                }
            }
            keyName = buf.toString();
        }
    }
    /** Position of needle in List-object "available". */
    private static int indexOfLanguage(String available, String needle) {
        int count = countListItems(available);
        for (int i = 0; i < count; i++) {
            if (nthToken(available, i, ',').equals(needle)) {
                return i;
            }
        }
        return -1;
    }
    private static int countListItems(String langs) {
        int count = 0;
        int index = -1;
        do {
            // Counts commas plus one, so "en,de" gives 2. A comma at position 0 is not counted,
            // and an empty string counts as one item.
            if ((index = langs.indexOf(",", index + 1)) != 0) {
                ++count;
            }
        } while (index != -1);
        return count;
    }
    public static final void initLanguage() {
        fontsReady = detectLanguage();
    }
    
    public static boolean isLanguageReady() { return fontsReady; }
    
    /** Picks the language: the only one, the saved one, or the one of the device locale. */
    private static boolean detectLanguage() {
        loadLanguageOptions();
        guardCount = countListItems(keyName);
        // Set to -1 first so that a missing or out-of-range saved index falls through to the
        // device locale.
        cellCount4 = -1;
        if (guardCount == 1) { 
            // with one language, language menu is not available for changing language
            setLanguageIndex(0);
            return false;
        }
        loadSaveData("la");
        if (cellCount4 >= 0 && cellCount4 < guardCount) {
            // saved language found
            setLanguageIndex(cellCount4);
            return false;
        }
        // since the above didn't succeed
        selectLocaleLanguage();
        if (cellCount4 == -1) { 
            // nothing found, use default
            setLanguageIndex(0);
        }
        // True means no saved language was used and the choice should be offered. With a single
        // language nothing is read and false is returned.
        return true;
    }
    
    /**
     * Selects the available language that matches the device locale.
     */
    private static void selectLocaleLanguage() {
        String loc = readLocaleProperty();
        if (loc != null) {
            for (int i = 0; i < guardCount; i++) {
                if (nthToken(keyName, i, ',').equals(loc)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        cellCount4 = -1;
    }
    
    private static String readLocaleProperty() {
        String loc = null;
        try {
            loc = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (loc == null || loc.equals("")) { 
            return null;
        }
        // strip the region part, e.g. "de-DE" or "en_GB"
        int len = loc.indexOf('-');
        if (len == -1) {
            len = loc.indexOf('_');
        }
        if (len != -1) { 
            loc = loc.substring(0, len);
        }
        // check language validity
        if (loc.equals("") || "en,de,es,fr,it".indexOf(loc) == -1) {
            return null;
        }
        if (loc.equals("ml")) {
            loc = "en";
        }
        return loc;
    }
    
    public static void setLanguageIndex(int langIndex) {
        if (langIndex < 0) {
            // Out-of-range indexes wrap by one step: -1 selects the last language and guardCount
            // the first. This lets cycleLanguage wrap in both directions.
            langIndex = guardCount - 1;    // select last one
        } else if (langIndex >= guardCount) {
            langIndex = 0;
        }
        cellCount4 = langIndex;
        fontName = nthToken(keyName, cellCount4, ',');
    }
    
    public static void resetLanguageIndex() {
        cellCount4 = -1;
    }
    
    public static int readLanguageIndex(byte[] array, int off) {
        cellCount4 = array[off++];
        return off;
    }
    
    public static int writeLanguageIndex(byte[] array, int off) {
        // One byte, read back sign-extended, so -1 survives a save and load; indexes above 127
        // would not.
        array[off++] = (byte) cellCount4;
        return off;
    }
    
    //#######################
    //#       GRAPHICS      #
    //#######################
    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }
    public static final void restoreClip(Graphics g) {
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
    }
    public static final void setClipRect(Graphics g, int l, int t, int r, int b) {
        g.setClip(l, t, r, b);
    }
    public static final void clipRect(Graphics g, int l, int t, int r, int b) {
        g.clipRect(l, t, r, b);
    }
    public static final void drawLine(Graphics g, int x, int y, int x2, int y2) {
        g.drawLine(x, y, x2, y2);
    }
    public static final void setColor(Graphics g, int color) {
       g.setColor(color);
    }
    public static final void drawRectangle(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }
    public static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fillRect(x, y, w, h);
    }
    public static final void fillCircle(Graphics g, int x, int y, int r, int r2) {
        // x, y is the top-left of the bounding box and r, r2 its width and height, not a centre
        // and radius.
        g.fillArc(x, y, r, r2, 0, 360);
    }
    public static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVerticalLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }
    
    //#######################
    //#       COLOR         #
    //#######################
    public static final int getRed(int val) {
        return val >> 16 & 255;
    }

    public static final int getGreen(int val) {
        return val >> 8 & 255;
    }

    public static final int getBlue(int val) {
        return val & 255;
    }

    public static final int blendColor(int color1, int weight1, int color2, int weight2) {
        // The factor is weight2 * 256 / (weight1 + weight2). Weights 1 and 3 give 192, three
        // quarters toward color2. Two zero weights throw ArithmeticException.
        return interpolateColor(color1, color2, (weight2 << 8) / (weight1 + weight2));
    }
    
    /** Interpolates between two colors; the factor runs from 0 to 256. */
    public static final int interpolateColor(int from, int to, int factor) {
        // Red and blue are interpolated together in one int, green separately, and the top byte of
        // the result is always 0. Factor 128 is halfway: 0x000000 to 0x0000FF gives 0x00007F.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * factor >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * factor >> 8) & 0xff00;
    }

    /** Scales (darkens) a color by a factor from 0 to 256. */
    public static final int scaleColor(int col, int by) {
        // Each channel is multiplied and its high byte kept, and the top byte is dropped. By 256
        // leaves the color unchanged; by 128 turns 0xFFFFFF into 0x7F7F7F.
        return ((col & 0xff00ff) * by & ~0xff00ff | (col & 0xff00) * by & 0xff0000) >>> 8;
    }

  public static final Effect findActiveScreen() {
    int property;
    // The low byte of property 2 must be 1 for the current index to have a screen; bits 8 to 15
    // select its slot in effects.
    if (((property = readRecordValue(0, getCurrentIndex(), 2)) & 0xff) != 1) {
      return null;
    }
    return effects[property >> 8 & 0xff];
  }

  public static final Effect getScreen(int i) {
    return effects[i];
  }

  public static final void setScreenTitle() {
    Effect app;
    // Requires a screen for the current index, since app is used without a check.
    setListener(app = findActiveScreen());
    // Bits 16 to 23 hold the title: 0 uses getLabel(), n uses string 314 + n.
    int titleIndex = readRecordValue(0, getCurrentIndex(), 2) >> 16 & 0xff;
    app.setText(titleIndex == 0 ? instance.getLabel() : getString(314 + titleIndex));
  }

  public static final void setScreen(Effect app, int i, long l, int columns, int rows, int style) {
    app.load(l, columns, rows, style);
    effects[i] = app;
  }

  public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String str, int headerFont, int bodyFont, int anchor) {
    drawWrappedTextWithSoftHyphens(g, x, y, width, height, str, headerFont, bodyFont, anchor, true);
  }

  public static final void drawWrappedTextWithSoftHyphens(Graphics g, int x, int y, int width, int height, String str, int headerFont, int bodyFont, int anchor,
      boolean checkSoftBreaks) {
    boolean softBreaks = false;
    if (checkSoftBreaks) {
      softBreaks = hasSoftBreaks(str);
    }
    // Layout and the loop below pick each line's font from the previous one in the same order, so
    // both agree on line heights.
    int textHeight = layoutLines(width, height, str, headerFont, bodyFont);
    int offset = 0;
    int font = -1;
    // Ends at the -1 terminator, or after 20 lines when layoutLines filled them all.
    for (int line = 0; line < 20; line++) {
      short lineLength;
      if ((lineLength = levelScores[line]) < 0) {
        return;
      }
      int rowHeight = getTextHeight(font = selectLineFont(font, str, offset, headerFont, bodyFont)) + 0;
      if (line == 0) {
        // Anchor bits follow Graphics: VCENTER (2) or BOTTOM (0x20) is applied once as a y offset,
        // then replaced by TOP (0x10) so lines stack downward. Example: height 100, text 60 moves
        // y down 20.
        if ((anchor & 2) != 0) {
          y += height - textHeight >> 1;
          anchor = anchor & ~2 | 0x10;
        } else if ((anchor & 0x20) != 0) {
          y = y + height - textHeight;
          anchor = anchor & ~0x20 | 0x10;
        }
      }
      drawLine(g, font, str, offset, lineLength, -1, x, y, anchor, softBreaks, width);
      y += rowHeight;
      offset += lineLength;
    }
  }

  /**
   * Splits the text into at most 20 lines and stores their lengths in levelScores.
   * Returns the total height, or more than maxHeight if the text needs more lines.
   */
  public static final int layoutLines(int width, int maxHeight, String str, int headerFont, int bodyFont) {
    // levelScores must already hold at least 20 entries.
    int height = 0;
    int offset = 0;
    int line = 0;
    int font = -1;
    int length = str.length();
    // The loop stops only once height reaches maxHeight, so the last line added may reach past it.
    while (line < 20 && offset < length && height < maxHeight) {
      int rowHeight = getTextHeight(font = selectLineFont(font, str, offset, headerFont, bodyFont)) + 0;
      levelScores[line] = (short) measureLine(font, width, str, offset);
      height += rowHeight;
      offset += levelScores[line];
      line++;
    }
    // Filling all 20 lines counts as overflow even if the text ended there, and levelScores then
    // has no -1 terminator.
    if (line >= 20) {
      return maxHeight + 1;
    }
    for (; line < 20; line++) {
      levelScores[line] = -1;
    }
    return height;
  }

  /**
   * Returns how many characters from start fit into one line of maxWidth, breaking at
   * spaces, hyphens, soft hyphens, zero-width spaces or a forced break ('|').
   */
  public static final int measureLine(int font, int maxWidth, String str, int start) {
    int length;
    if ((length = str.length()) >= 1 && start < length) {
      int breakPos = -1;
      int forcedBreak = 0;
      int pos = start;
      int charCount = 0;
      int spacing = 0;
      int pendingTrim = 0;
      int trimWidth = 0;
      // For fonts below 7 in mode 1, each character after the first in a run is narrowed by metric
      // 14; spaces, tags, hyphens and '|' end the run.
      if (font < 7 && getFontType(font) == 1) {
        trimWidth = getFontMetric(font, 14);
      }
      // Sets separator by scanning back from start-2 to the previous '|'; a start below 2 always
      // gives no tag.
      setScannerText(str, start - 2);
      // An indented line ('i') starts 17 pixels in, matching the indent drawLine applies.
      int startWidth = 'i' == separator ? 17 : 0;
      restart: while (true) {
        int width = startWidth;
        while (forcedBreak == 0 && width < maxWidth && pos < length) {
          char ch;
          if ((ch = str.charAt(pos)) == '{') {
            pendingTrim = 0;
            pos++;
            for (; ch != '}' && pos < length; pos++) {
              if ((ch = str.charAt(pos)) == 't') {
                // Any tag containing 't' moves to the next 17-pixel stop, e.g. width 20 becomes
                // 34; drawLine uses the same stops.
                width = (width / 17 + 1) * 17;
              }
            }
            continue;
          }
          int advanced = width + spacing;
          spacing = getCharKern(font, ch);
          width = advanced + getCharWidth(font, ch);
          if (ch != ' ' && ch != '\t') {
            if (pos > 0 && ch == '-' && width < maxWidth) {
              pendingTrim = 0;
              char previous;
              // A hyphen is a break point only when it fits and does not follow a space or a tag's
              // closing brace.
              if ((previous = str.charAt(pos - 1)) != ' ' && previous != '}') {
                breakPos = pos;
                if (width > staminaValue) {
                  staminaValue = width;
                }
              }
              pos++;
              continue;
            }
            if (ch != '\u00ad' && ch != '\u200b' || width >= maxWidth) {
              if (ch == '|') {
                pendingTrim = 0;
                forcedBreak = 1;
                pos++;
                continue;
              }
              // A character that does not fit is not consumed, so it starts the next line.
              if (0 < width && width < maxWidth) {
                width -= pendingTrim;
                pendingTrim = trimWidth;
                pos++;
              }
              continue;
            }
            pendingTrim = 0;
            breakPos = pos;
            if (width > staminaValue) {
              staminaValue = width;
            }
            pos++;
            // A soft hyphen or zero-width space that fits becomes a break point and counts as zero
            // width: the scan restarts from the width before it.
            startWidth = width - (getCharWidth(font, ch) + spacing);
            continue restart;
          }
          pendingTrim = 0;
          if (pos < length - 1) {
            char next;
            // A space before a digit breaks only if the character before the space is not a digit,
            // keeping groups like "1 000" on one line.
            if ((next = str.charAt(pos + 1)) >= '0' && next <= '9') {
              char previous;
              if (pos > 0 && ((previous = str.charAt(pos - 1)) < '0' || previous > '9')) {
                breakPos = pos;
                if (width > staminaValue) {
                  staminaValue = width;
                }
              }
            } else if (next != ':' && next != '?' && next != '!') {
              breakPos = pos;
              if (width > staminaValue) {
                staminaValue = width;
              }
            }
          } else {
            breakPos = pos;
            if (width > staminaValue) {
              staminaValue = width;
            }
          }
          pos++;
        }
        trailing: {
          if (forcedBreak == 0 && pos < length) {
            char ch;
            if ((ch = str.charAt(pos)) == ' ' || ch == '\t') {
              while (true) {
                if (ch != ' ' && ch != '\t' || pos >= length) {
                  break trailing;
                }
                ch = str.charAt(pos);
                pos++;
              }
            }
            // The line stopped inside a word: end it just after the last break point. With no
            // break point the word is cut where it overflowed.
            if (breakPos > -1) {
              pos = breakPos + 1;
            }
          }
        }
        if (width < maxWidth && width > staminaValue) {
          staminaValue = width;
        }
        return pos - start;
      }
    }
    return 0;
  }

  public static final void drawLines(Graphics g, int x, int y, String str, int start, short[] lineLengths, int visibleChars, int firstLine, int lineCount,
      int headerFont, int bodyFont, int anchor, boolean softBreaks) {
    int offset = start;
    int font = -1;
    for (int line = 0; line < lineCount; line++) {
      short lineLength = lineLengths[firstLine + line];
      // Takes the alignment tag in force near the end of this line, so a tag inside the line
      // applies to it.
      setScannerText(str, offset + lineLength - 2);
      font = selectLineFont(font, str, offset, headerFont, bodyFont);
      drawLine(g, font, str, offset, lineLength, visibleChars, x, y, anchor, softBreaks, getAreaWidth(getLayout()));
      y = y + getTextHeight(font) + 0;
      offset += lineLength;
    }
  }

  /** Lines starting with "{h}" use the header font, all others the body font. */
  public static final int selectLineFont(int previousFont, String str, int offset, int headerFont, int bodyFont) {
    int length = str.length();
    // First line drawn: scan back to the paragraph start to see whether it began with "{h}". With
    // 2 or fewer characters left the body font is used.
    if (previousFont < 0) {
      if (length - offset > 2) {
        char next = str.charAt(offset + 1);
        char afterNext = str.charAt(offset + 2);
        for (int pos = offset; pos >= 0; pos--) {
          char current;
          if ((current = str.charAt(pos)) == '{' && next == 'h' && afterNext == '}'
              && (pos == 0 || str.charAt(pos - 1) == '|')) {
            return headerFont;
          }
          if (current == '|') {
            return bodyFont;
          }
          afterNext = next;
          next = current;
        }
      }
      return bodyFont;
    }
    // A line not starting right after '|' continues the paragraph and keeps its font.
    if (offset > 0 && str.charAt(offset - 1) != '|') {
      return previousFont;
    }
    if (length - offset > 2 && str.charAt(offset) == '{' && str.charAt(offset + 1) == 'h' && str.charAt(offset + 2) == '}') {
      return headerFont;
    }
    return bodyFont;
  }

  /**
   * Returns the index of the first "{tag}" starting at or after from and ending before to, or -1.
   */
  public static final int findTag(String str, char tag, int from, int to) {
    for (int open = str.indexOf(123, from); open >= from && open < to - 2; open = str.indexOf(123, open + 3)) {
      if (str.charAt(open + 1) == tag && str.charAt(open + 2) == '}') {
        return open;
      }
    }
    return -1;
  }

  public static final boolean hasSoftBreaks(String str) {
    if (str.indexOf(173) < 0 && str.indexOf(8203) < 0) {
      return false;
    }
    return true;
  }

  private static final void drawLine(Graphics g, int font, String str, int start, int length, int visibleChars, int x, int y, int anchor,
      boolean softBreaks, int areaWidth) {
    int trimmedLength;
    char ch;
    // trimmedLength drops trailing spaces, tabs and '|'; without soft breaks centering measures
    // the whole line, so partly revealed text does not shift.
    for (trimmedLength = length; trimmedLength > 0 && ((ch = str.charAt(start + trimmedLength - 1)) == ' ' || ch == '\t' || ch == '|'); trimmedLength--) {}
    // visibleChars below 0 shows the whole line; otherwise only that many characters from start.
    if (visibleChars >= 0) {
      length = visibleChars;
    }
    char last;
    for (; length > 0 && ((last = str.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
    if (softBreaks) {
      // Drop soft hyphens and zero-width spaces; at the line end they become '-' or ' '.
      StringBuffer buffer = new StringBuffer();
      for (int pos = 0; pos < length; pos++) {
        char current;
        if ((current = str.charAt(start + pos)) != '\u00ad' && current != '\u200b') {
          buffer.append(current);
        } else if (pos == length - 1) {
          if (current == '\u00ad') {
            buffer.append('-');
          } else {
            buffer.append(' ');
          }
        }
      }
      str = buffer.toString();
      start = 0;
      trimmedLength = length = str.length();
    }
    int end = start + length;
    int resetPos;
    // Only text up to and including the first "{r}" is drawn here; the rest goes to the recursive
    // call below.
    if ((resetPos = findTag(str, 'r', start, end)) >= start) {
      end = resetPos + 3;
    }
    if (separator != '\0') {
      // Alignment tags override horizontal anchor bits: 'c' sets HCENTER and clears LEFT and RIGHT
      // (0xc); 'l' and 'i' set LEFT and clear HCENTER and RIGHT (9).
      if (separator == 'c') {
        anchor = (anchor | 1) & ~0xc;
      } else {
        anchor = (anchor | 4) & ~9;
        if (separator == 'i') {
          int indentPos = str.indexOf("{i}", start);
          // A line holding its own "{i}" tag, not directly after another tag, is not shifted;
          // other lines of an indented paragraph move 17 pixels right.
          int indentTagged = start < indentPos && indentPos < start + length ? str.charAt(indentPos - 1) != '}' ? 1 : 0 : 0;
          int indentShift = 0;
          if (indentTagged == 0) {
            x += 17;
          }
        }
      }
    }
    // HCENTER becomes a left position. Example: areaWidth 176 and text 100 wide move x by 38.
    if ((anchor & 1) != 0) {
      x += areaWidth - measureStyledText(font, str, start, trimmedLength) >> 1;
      anchor = anchor & ~1 | 4;
    } else if ((anchor & 8) != 0) {
      x += areaWidth;
    }
    int segmentStart = start;
    // Text between tags is drawn piece by piece; each tag is skipped to its '}', and one ending in
    // "t}" moves x to the next 17-pixel stop, as measureLine does.
    for (int open = str.indexOf(123, segmentStart); open >= 0 && open < end; open = str.indexOf(123, segmentStart)) {
      x += drawText(font, g, str, segmentStart, open - segmentStart, x, y, anchor);
      if ((segmentStart = str.indexOf(125, segmentStart)) < 0 || segmentStart >= end) {
        segmentStart = end;
        break;
      }
      if (str.charAt(segmentStart - 1) == 't') {
        x = (x / 17 + 1) * 17;
      }
      segmentStart++;
    }
    drawText(font, g, str, segmentStart, end - segmentStart, x, y, anchor);
    if (end < start + length) {
      // Text after "{r}" is drawn right-aligned without the line's alignment tag.
      char savedSeparator = separator;
      separator = '\0';
      // 24 is TOP and RIGHT; with x 0 the RIGHT bit adds areaWidth, so the remainder ends at the
      // area's right edge.
      drawLine(g, font, str, end, length + start - end, visibleChars, 0, y, 24, softBreaks, areaWidth);
      separator = savedSeparator;
    }
  }

  /**
   * Sets separator to the nearest "{l}", "{c}" or "{i}" at or before from, stopping at a '|'; a
   * negative from or no tag gives '\0'.
   */
  private static final void setScannerText(String str, int from) {
    for (int pos = from; pos >= 0; pos--) {
      char ch;
      if ((ch = str.charAt(pos)) == '|') {
        separator = '\0';
        return;
      }
      char tag;
      if (ch == '}' && pos > 1 && str.charAt(pos - 2) == '{'
          && ((tag = str.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
        separator = tag;
        return;
      }
    }
    separator = '\0';
  }

  public static Effect newScreen() {
    return new Effect(0);
  }

  public static Effect newFlaggedScreen() {
    Effect app = new Effect(0);
    app.flagged = true;
    return app;
  }

  /** CRC-32 of length bytes of data starting at offset. */
  public static long crc32(byte[] data, int offset, int length) {
    // Reflected polynomial 0xEDB88320, start and final value all ones; a length of 0 returns 0.
    int crc = -1;
    // The 256-entry table is built on first use and shared by later calls.
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int value = n;
        for (int bit = 7; bit >= 0; bit--) {
          if ((value & 1) != 0) {
            value = 0xedb88320 ^ value >>> 1;
          } else {
            value >>>= 1;
          }
        }
        crcTable[n] = value;
      }
    }
    while (--length >= 0) {
      crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
    }
    // Masked into a long so the result is never negative.
    return ~crc & 0xffffffffL;
  }

  public static void initSprites() {
    setScreen(newScreen(), 0, 7600052012449921L, 1, 2, 11);
    setScreen(newScreen(), 1, 7600249580945491L, 1, 2, 11);
    setScreen(newFlaggedScreen(), 2, 5348204955172894L, 1, 1, 11);
  }

  public final String getLabel() {
    switch (getCurrentIndex()) {
      case 2:
        return getLabelOne();
      case 3:
        return getExitText();
      case 5:
        return getNextText();
      case 6:
        return getFooterText();
      case 7:
        return getTitleText();
      case 8:
        return getTagline();
      case 9:
        return getHelpText2();
      case 10:
        return getStatusText2();
      case 11:
        return getLabelFour();
      case 14:
        return getSlotLabel();
      case 16:
        return getActiveBlockName();
      case 18:
        return getActiveBlockLabel();
      case 19:
        return getPanelTitle();
      case 48:
        return getDefaultText();
      case 49:
        return getCachedName();
      case 50:
        return buildGoalsText();
      case 51:
        return getName();
      case 53:
        return buildSummary();
      case 54:
        return buildLog();
      case 55:
        return getTitleText2();
      case 59:
        return getMenuLabelB();
      case 61:
        return getMenuLabelA();
      case 64:
        return getMenuLabelC();
      case 68:
        return getHelpText3();
      case 74:
        return buildPageInfo();
      case 79:
        return getLevelText();
      case 89:
        return getTitle();
      case 90:
        return getLabelTwo();
      case 101:
        return getStatusText();
      case 102:
        return buildLog();
      case 110:
        return getBackText();
      default:
        return null;
    }
  }

  /**
   * Indices 31, 39, 77, 92 and 112 keep their value in a static field; all others go through
   * getValue2 and setValue.
   */
  public static final int getSetting() {
    switch (getCurrentIndex()) {
      case 31:
        return cameraX2;
      case 39:
        return lastKey;
      case 77:
        return menuCursor;
      case 92:
        return pageIndex;
      case 112:
        return screenState;
      default:
        return getValue2();
    }
  }

  public static final void setSetting(int value) {
    int previous = getSetting();
    switch (getCurrentIndex()) {
      case 31:
        cameraX2 = value;
        break;
      case 39:
        lastKey = value;
        break;
      case 77:
        menuCursor = value;
        break;
      case 92:
        pageIndex = value;
        break;
      case 112:
        screenState = value;
        break;
      default:
        setValue(value);
        break;
    }
    // Redraws only when the value actually changed.
    if (value != previous) {
      requestRedraw();
    }
  }

  public static final int getSettingMax() {
    switch (getCurrentIndex()) {
      case 31:
        return getPageSize();
      case 39:
        return getBusyState();
      case 77:
        return getMaxPages();
      case 92:
        return getPageCount();
      case 112:
        return getItemCount();
      default:
        return getCount2();
    }
  }

  public static final int getIndexedValue(int i) {
    switch (getCurrentIndex()) {
      case 39:
        return getMaxStars();
      default:
        return getFlagValue(i);
    }
  }

  public static final String getStringSetting(int i) {
    switch (getCurrentIndex()) {
      case 31:
        return getMessage(i);
      case 39:
        return getKeyLabel(i);
      case 77:
        return getOptionText(i);
      case 92:
        return getPageLabel(i);
      case 112:
        return getNamedItem(i);
      default:
        return getName(i);
    }
  }

  public final void runTask(int i) {
    switch (i) {
      case 0:
        return;
      case 1:
        return;
      case 2:
        startLoading();
        return;
      case 3:
        runGameLoop();
        break;
      default:
        break;
    }
  }

  public final void run() {
    // When workerThreads is null the thread exits before running any task.
    if (workerThreads == null) {
      return;
    }
    int task;
    // Each worker finds its task number from its slot in workerThreads; a thread with no slot runs
    // nothing.
    synchronized (workerThreads) {
      if ((task = findCurrentThreadIndex()) == -1) {
        return;
      }
    }
    try {
      runTask(task);
    } catch (Exception ignored) {
    }
    if (workerThreads == null) {
      return;
    }
    synchronized (workerThreads) {
      // If the slot now holds a newer thread started meanwhile, that entry is left alone.
      if (!isThreadStale(task)) {
        clearThread(task);
      }
    }
  }

  public static final boolean isThreadStale(int threadId) {
    if (workerThreads == null) {
      return true;
    }
    synchronized (workerThreads) {
      return workerThreads[threadId] != Thread.currentThread();
    }
  }

  public static final void clearThread(int i) {
    synchronized (workerThreads) {
      workerThreads[i] = null;
    }
  }

  public static final void startThread(int i) {
    startThreadWithPriority(i, 1);
  }

  public static final void startThreadWithPriority(int i, int j) {
    Thread thread = new Thread(instance);
    thread.setPriority(j);
    synchronized (workerThreads) {
      // Storing the slot before start() lets run() find this thread; from startThread the priority
      // is 1, Thread.MIN_PRIORITY.
      workerThreads[i] = thread;
    }
    thread.start();
  }

  private static final int findCurrentThreadIndex() {
    Thread thread = Thread.currentThread();
    // workerThreads must have at least 5 slots.
    for (int i = 0; i < 5; i++) {
      if (workerThreads[i] == thread) {
        return i;
      }
    }
    return -1;
  }

  public void destroyApp(boolean unconditional) {
    shutdown();
  }

  public void startApp() {
    initialize();
  }

  public static void startLoading() {
    try {
      Thread.sleep(500L);
    } catch (Exception ignored) {
    }
    // fightWins is the loading step out of 20 shown by paintLoading.
    fightWins = 1;
    loadFonts();
    fightWins = 2;
    loadOutfits();
    fightWins = 3;
    initSprites();
    fightWins = 4;
    initSounds();
    fightWins = 5;
    loadStringIndex();
    fightWins = 6;
    fightWins = 7;
    while (!isReady(1)) {
      // Steps 7 to 19 track levelIds2[1] of levelIds2[0]; e.g. 5 of 10 gives 13.
      // levelIds2[0] must not be 0.
      fightWins = 7 + 12 * levelIds2[1] / levelIds2[0];
      try {
        Thread.sleep(10L);
      } catch (Exception ignored) {
      }
    }
    fightWins = 20;
    // running2 is volatile so threads reading it, such as updateLoading's caller, see this
    // worker's write.
    running2 = true;
    requestRedraw();
  }

  /** Built-in texts; each entry holds the English, German, Spanish, French and Italian variant. */
  public static final void initSystemTexts() {
    labels2[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
    labels2[1] = "Enable Sounds?,Ton an?,\u00bfActivar sonido?,Activer le son ?,Abilitare il suono?";
    labels2[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
    labels2[3] = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
    labels2[4] = "Exit,Been.,Salir,Quit.,Esci";
    labels2[5] = "Continue,Weiter,Contin\u00faa,Contin.,Continua";
    labels2[6] = "Yes,Ja,S\u00ed,Oui,S\u00ec";
    labels2[7] = "No,Nein,No,Non,No";
    labels2[8] = "More,Mehr,M\u00e1s,Plus,Altro";
    labels2[9] = "Back,Zur\u00fcck,Atr\u00e1s,Retour,Ind.";
    labels2[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
    labels2[11] = "Start,Start,Com.,Lancer,Avvia";
    labels2[12] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota lo schermo per continuare.";
    // Entries 13 to 16 are the ordinal suffixes for 1st, 2nd, 3rd and the rest.
    labels2[13] = "st,.,\u00ba,er,\u00ba";
    labels2[14] = "nd,.,\u00ba,e,\u00ba";
    labels2[15] = "rd,.,\u00ba,e,\u00ba";
    labels2[16] = "th,.,\u00ba,e,\u00ba";
    initFont(5, 27302);
    initFont(6, 16777215);
  }

  public static final void exitStateAction() {
    cleanupState();
  }

  public static void paintSplash() {
    clearScreen();
  }

  public static void paintTitle() {
    clearScreen();
  }

  public static void paintLoading() {
    clearScreen();
    drawProgress((String) null, fightWins, 20);
  }

  public static void beginLoading() {
    // The language is known before the after-draw set-up (initGame) reads it for its link texts.
    initLanguage();
    startThread(2);
  }

  public static void updateLoading() {
    // Moves on only after loading has finished and getElapsed() has reached 200.
    if (running2 && getElapsed() >= 200) {
      setPendingKey(78);
    }
  }

  public static void updateSplash() {
    if (isReady(2)) {
      setPendingKey(81);
    }
  }

  private static final void clearScreen() {
    if (isBusy()) {
      drawPacked(11534556L);
      paintFrame(16777215);
      popClip();
    }
  }

  public static void paintPrompt() {
    Graphics g = graphics;
    if (!isBusy()) {
      return;
    }
    drawPacked(11534556L);
    paintFrame(16777215);
    drawPacked(21955370307354644L);
    drawSprite(g, 150, screenWidth / 2, screenHeight / 2);
    popClip();
    drawPacked(4222545567023170L);
    int font;
    drawStringAt(font = getButtonCode(true, false), ".", 2048, 2048, 0);
    drawWrappedText(g, 0, 0, screenWidth, screenHeight, getString(1), font, font, 17);
    popClip();
    clearCommands();
    popClip();
  }

  public static void answerYes() {
    answerPrompt(true);
  }

  public static void answerNo() {
    answerPrompt(false);
  }

  public static void paintEmpty() {
    clearScreen();
  }

  public static final void clearCommands() {
    setCommandBar(false, null, null, false);
  }

  public static final boolean setCommandBar(boolean enabled, String left, String right, boolean immediate) {
    return drawLabels(enabled, left, right, immediate, false);
  }
    
    // Draws the two soft-key captions; the bar is raised when the text is taller than the default height.
    public static final boolean drawLabels(final boolean b, final String s, final String s2, final boolean b2, final boolean b3) {
        boolean b4 = false;
        final int currentButtonFromCharset = getButtonCode(true, b2);
        String topLabel;
        String bottomLabel;
        if (b) {
            topLabel = s;
            bottomLabel = s2;
        }
        else {
            topLabel = getTopLabel();
            bottomLabel = getBottomLabel();
        }
        int n = 0;
        // Without b3, n stays 0 and the bar keeps its 21-pixel default whatever the font.
        if (b3) {
            final int n2 = 0;
            n = getTextHeight(currentButtonFromCharset) + 8;
        }
        if (topLabel != null) {
            final int n3 = measureText(currentButtonFromCharset, topLabel) + 12;
            // Bar height is at least 21. The top edge moves up by whatever exceeds 21, so the
            // bottom stays at y 218. With text 17 high and b3 set, n = 25 and top = 197 - 4 = 193.
            final int n4 = max(n, 21);
            b4 |= drawCaption(b2, packRect(3, 197 + min(0, 21 - n4), n3, n4), topLabel);
        }
        if (bottomLabel != null) {
            final int n5 = measureText(currentButtonFromCharset, bottomLabel) + 12;
            final int n6 = max(n, 21);
            // Width is the text plus 12 pixels. The right edge stays at x 173, 3 pixels in from x
            // 176, mirroring the top label at x 3.
            b4 |= drawCaption(b2, packRect(173 - n5, 197 + min(0, 21 - n6), n5, n6), bottomLabel);
        }
        // drawCaption always returns false, so this is always false as well.
        return b4;
    }
    
    public static boolean drawCaption(final boolean b, final long n, final String s) {
        drawPacked(n);
        drawFrame2(false, false);
        drawText(getButtonCode(true, b), s, 3);
        popClip();
        return false;
    }
    
    private static final void drawProgress(final String s, final int n, final int n2) {
        int n3 = n;
        int n4 = n2;
        // A zero total would divide by zero in the clip width; both values become 1, so the bar is
        // drawn full.
        if (n4 == 0) {
            n4 = (n3 = 1);
        }
        if (s != null && running2) {
            drawPacked(4222455372709902L);
            drawText(getButtonCode(true, false), s, 3);
            popClip();
        }
        drawPacked(4222528387153929L);
        drawFrame2(false, false);
        saveClip(graphics);
        // The filled width runs from 18 pixels at n3 = 0 to 146 at n3 = n4; at half progress it is
        // (146 + 511) / 8 = 82. 1022 * n3 fits in an int only while n3 is below about 2.1 million,
        // and an n3 above n4 fills past 146.
        setClipRect(graphics, 0, 0, (146 + 1022 * n3 / n4) / 8, 9);
        drawFrame2(true, false);
        restoreClip(graphics);
        popClip();
    }
    
    private static final void drawRows(final long n, final boolean b, final boolean b2) {
        final Graphics instance = graphics;
        drawPacked(n);
        final int n2 = screenWidth / 2;
        final int n3 = b2 ? 0 : (screenHeight - 1);
        // Row i is centred and spans i pixels on each side of the centre. It starts at the top
        // when b2 is true and at the bottom otherwise. With i = 3 it covers n2 - 3 to n2 + 3.
        for (int n4 = unpackHeight(n), i = 0; i < n4; ++i) {
            final int n5 = i * 2;
            final int n6 = n2 - i;
            final int n7 = n3 + (b2 ? i : (-i));
            setColor(instance, b ? 2202329 : 8179711);
            drawHorizontalLine(instance, n6, n7, n6 + n5);
            // Row 0 is one pixel wide and has no inner part to recolour.
            if (i > 0) {
                setColor(instance, b ? 29106 : 16777215);
                drawHorizontalLine(instance, n6 + 1, n7, n6 + n5 - 1);
            }
        }
        popClip();
    }
    
    private static final boolean drawHint(final long n, final long n2, final int n3, final boolean b) {
        drawPackedAt(n, 0, n3);
        drawFrame2(false, false);
        drawRows(n2, true, b);
        popClip();
        return false;
    }
    
    private static final void drawFrame2(final boolean b, final boolean b2) {
        final Graphics instance = graphics;
        setColor(instance, 14279409);
        // The outer edges start one or two pixels in from each corner, so the box comes out
        // rounded.
        fillRectangle(instance, 0, 2, 1, screenHeight - 3);
        fillRectangle(instance, 1, screenHeight - 2, 1, 2);
        fillRectangle(instance, 2, screenHeight - 1, screenWidth - 4, 1);
        fillRectangle(instance, screenWidth - 2, screenHeight - 2, 1, 2);
        fillRectangle(instance, screenWidth - 1, 2, 1, screenHeight - 3);
        setColor(instance, 11387106);
        fillRectangle(instance, 2, screenHeight - 2, screenWidth - 4, 1);
        setColor(instance, b ? 6400478 : 11387106);
        fillRectangle(instance, 1, screenHeight - 3, 1, 1);
        fillRectangle(instance, screenWidth - 2, screenHeight - 3, 1, 1);
        if (b) {
            setColor(instance, 6405867);
            fillRectangle(instance, 1, 0, 1, 1);
            fillRectangle(instance, screenWidth - 2, 0, 1, 1);
        }
        setColor(instance, b ? 29106 : 10479103);
        fillRectangle(instance, 2, 0, screenWidth - 4, 1);
        fillRectangle(instance, 1, 1, screenWidth - 2, screenHeight - 4);
        fillRectangle(instance, 2, screenHeight - 3, screenWidth - 4, 1);
        setColor(instance, b ? 2202329 : 12841215);
        int n = 1;
        // b2 adds a 2-pixel band at the top and pushes the highlight lines down by 2.
        if (b2) {
            fillRectangle(instance, 3, 1, screenWidth - 6, 2);
            n += 2;
        }
        fillRectangle(instance, 4, n, screenWidth - 8, 1);
        ++n;
        fillRectangle(instance, 6, n, screenWidth - 12, 1);
    }
    
    public static final boolean hasSelectionChanged() {
        return (isMenuKeyDown() ? getLanguageIndex() : getSetting()) != fightLosses;
    }
    
    public static final void drawList(final boolean b) {
        final boolean menuKeyDown = isMenuKeyDown();
        int n = getSettingMax();
        int n2 = getSetting();
        int n3 = 16;
        int n4 = b ? 149 : 49;
        if (menuKeyDown) {
            n = getLanguageCount();
            n2 = getLanguageIndex();
            n3 = 21;
        }
        final int n5 = n3 + 1;
        // Rows are n3 high with a 1-pixel gap, and at most seven show. Seven 16-pixel rows give 7
        // * 17 - 1 = 118.
        final int n6 = min(7, n) * n5 - 1;
        if (menuKeyDown) {
            // The language list is centred on y 110, half of the 220-pixel screen.
            n4 = 110 - (n6 >> 1);
        }
        // Keep the selected entry inside the seven visible rows.
        if (fightLosses != n2) {
            if (n2 < frameCounter4) {
                frameCounter4 = n2;
            }
            if (n2 >= frameCounter4 + 7) {
                frameCounter4 = n2 - 7 + 1;
            }
        }
        // Only true when fewer than seven entries exist or the window start is stale; the first
        // visible row then falls back to 0.
        if (frameCounter4 + 7 > n) {
            frameCounter4 = max(0, 0);
        }
        final int visibleCount = min(7, n);
        final int n7 = 0;
        if (frameCounter4 > 0) {
            drawHint(22799640618270729L, 24207024091103235L, n4 - 1 - 9 - 39, true);
        }
        // The arrows are shown only when entries are hidden above or below the window.
        if (frameCounter4 + 7 < n) {
            drawHint(22800207553953801L, 24207591026786307L, n4 + n6 + 1 - 171, false);
        }
        // An empty list draws no rows. With fewer than seven entries, only n rows are drawn.
        for (int i = 0; i < visibleCount; ++i) {
            final long rect = packRect(15, n4 + i * n5, 146, n3);
            String s;
            if (menuKeyDown) {
                s = getAllLanguageNames()[i + frameCounter4];
            }
            else {
                s = getStringSetting(i + frameCounter4);
            }
            drawItem(rect, i + frameCounter4, s, n2, false);
        }
        // Remembered so the next draw, and hasSelectionChanged, can tell whether the selection
        // moved.
        fightLosses = n2;
    }
    
    public static final void drawItem(final long n, final int n2, final String s, final int n3, final boolean b) {
        drawPacked(n);
        final boolean b2 = n2 == n3;
        drawFrame2(b2, true);
        // The selected entry uses the other text style of the pair, drawn in its selected frame.
        drawStringAt(getButtonCode(!b2, b), s, screenWidth / 2, screenHeight / 2, 3);
        popClip();
    }
    
    public static final int getButtonCode(final boolean b, final boolean b2) {
        // b2 picks the pair 5/6 instead of 3/4; b picks the first code of the pair.
        if (b2) {
            if (b) {
                return 5;
            }
            return 6;
        }
        else {
            if (b) {
                return 3;
            }
            return 4;
        }
    }
    
    public static boolean isEnabled2() {
        return true;
    }
    
    private final void advanceState() {
        // The splash screens run in order 0, 1, 2. Each is cleared before the index moves on, and
        // the next one is loaded afterwards.
        if (AppTHQPrison.escapeTries < 2) {
            exitSplash();
            ++AppTHQPrison.escapeTries;
            markDirty(true);
            enterSplash();
            return;
        }
        // soundEnabled makes finishGame run only once, however often the last splash reports done.
        if (!AppTHQPrison.soundEnabled) {
            AppTHQPrison.soundEnabled = true;
            finishGame();
        }
    }
    
    public static boolean isReady3() {
        return AppTHQPrison.running2 && AppTHQPrison.soundEnabled;
    }
    
    public final void updateSplashStep() {
        boolean b = false;
        switch (AppTHQPrison.escapeTries) {
            case 0: {
                // Each splash gets the ticks elapsed since enterSplash stored its start time. For
                // an index above 2, b stays false and nothing advances.
                b = isLongSplashDone(getTicks() - AppTHQPrison.contrabandCount);
                break;
            }
            case 1: {
                b = isShortSplashDone(getTicks() - AppTHQPrison.contrabandCount);
                break;
            }
            case 2: {
                b = drawProgressSplash(getTicks() - AppTHQPrison.contrabandCount);
                break;
            }
        }
        if (b) {
            this.advanceState();
        }
    }
    
    public static void enterSplash() {
        switch (AppTHQPrison.escapeTries) {
            case 0: {
                loadThqSplash();
                break;
            }
            case 1: {
                loadUniSplash();
                break;
            }
            case 2: {
                break;
            }
        }
        // Screen 2 loads nothing, but its start tick is still recorded.
        AppTHQPrison.contrabandCount = getTicks();
    }
    
    public static void exitSplash() {
        switch (AppTHQPrison.escapeTries) {
            case 0: {
                releaseThqSplash();
                break;
            }
            case 1: {
                releaseSecondThqSplash();
                break;
            }
            case 2: {
                releaseUniSplash();
                break;
            }
        }
    }
    
    public void pauseApp() {
        synchronized (AppTHQPrison.lock) {
            pause();
        }
    }
    
    public static final void incrementPause() {
        synchronized (AppTHQPrison.lock) {
            ++AppTHQPrison.flashPhase;
            updateQueue();
        }
    }
    
    public static final void resumeIfPaused() {
        synchronized (AppTHQPrison.lock) {
            if (AppTHQPrison.paused3) {
                delayRestart();
            }
        }
    }
    
    public static final void pauseGame() {
        synchronized (AppTHQPrison.lock) {
            pause();
        }
    }
    
    public static final void delayRestart() {
        try {
            // Sleeps on the calling thread. resumeIfPaused calls this while holding lock, so paint
            // and the pause calls wait the full 1.2 seconds. An interrupted sleep still restarts.
            Thread.sleep(1200L);
        }
        catch (Exception ex) {}
        startGame();
    }
    
    public static final void paint(final Graphics graphics, final int n, final int n2) {
        synchronized (AppTHQPrison.lock) {
            // In state 2 without paused3, only the overlay screen is drawn. Otherwise the frame is
            // rendered first, and the overlay follows if rendering moved the state to 2.
            if (isPlaying()) {
                if (AppTHQPrison.paused3) {
                    renderFrame(graphics, n, n2);
                }
                else {
                    paintScreen(graphics);
                    drawSplash(graphics);
                    drawDebugOverlay();
                }
            }
            else {
                renderFrame(graphics, n, n2);
                if (isPlaying()) {
                    paintScreen(graphics);
                    drawSplash(graphics);
                    drawDebugOverlay();
                }
            }
            drawHelpOverlay(graphics, n, n2);
            paintReport(graphics, n, n2);
        }
    }
    
    private static final void drawSplash(final Graphics graphics) {
        final Graphics graphics2 = AppTHQPrison.graphics;
        // The passed Graphics replaces the shared one for the drawing helpers and is put back
        // after popClip. The 176 x 220 clip covers the whole screen.
        AppTHQPrison.graphics = graphics;
        pushClip(0, 0, 176, 220);
        paintFrame(16777215);
        final int currentButtonFromCharset = getButtonCode(true, true);
        final String menuLabel = getMenuLabel(5);
        drawWrappedText(AppTHQPrison.graphics, 0, 0, screenWidth, screenHeight, getMenuLabel(0), currentButtonFromCharset, currentButtonFromCharset, 3);
        drawLabels(true, menuLabel, null, true, true);
        popClip();
        AppTHQPrison.graphics = graphics2;
    }
    
    public static final boolean isPlaying() {
        return AppTHQPrison.frameCounter5 == 2;
    }
    
    public static final void startGame() {
        resetBits();
        resetFlags2();
        // Only the change from 2 to 1 happens here. The clock is resumed before the menu opens and
        // sounds resume.
        if (AppTHQPrison.frameCounter5 == 2) {
            AppTHQPrison.frameCounter5 = 1;
            tickA();
            openMenu();
            resumeAll();
            markDirty(true);
            AppTHQPrison.canvas.refresh();
        }
    }

    public static final void setHoldFlag(final boolean x) {
        AppTHQPrison.paused2 = x;
    }

    public static final void pause() {
        setRunning(true);
    }
    
    public static final void setRunning(final boolean b) {
        // A pause request (b true) is refused while either hold flag is set. shutdown sets
        // paused2, so later pause requests do nothing.
        if (b && (AppTHQPrison.paused1 || AppTHQPrison.paused2)) {
            return;
        }
        // Only the change from 1 to 2 happens here; a repeated call in state 2 does nothing.
        if (AppTHQPrison.frameCounter5 == 1) {
            AppTHQPrison.frameCounter5 = 2;
            resetBits();
            resetFlags2();
            pauseAll();
            markDirty(true);
            tickB();
            openSettings();
            AppTHQPrison.canvas.refresh();
        }
    }
    
    public static void shutdown() {
        synchronized (AppTHQPrison.lock) {
            tickC();
            openHelp();
            // The clock is stopped and help opened even when running2 is false. Flushing and the
            // hold flag happen only while it is set.
            if (!AppTHQPrison.running2) {
                return;
            }
            flushQueue();
            setHoldFlag(true);
            flushCounts();
        }
    }
    
    public final void initialize() {
        synchronized (AppTHQPrison.lock) {
            if (AppTHQPrison.frameCounter5 == 0) {
                // startGame acts only in state 2, so setting 2 first is what lets it run and move
                // the state to 1. The check on 0 makes initialize run only once.
                AppTHQPrison.frameCounter5 = 2;
                initDisplay(this);
                initSystemTexts();
                loadDatabase();
                startGame();
                AppTHQPrison.canvas.attach(AppTHQPrison.display);
                initStateElements();
            }
        }
    }

    public static final int getTicks() {
        return AppTHQPrison.mainLoader.ticks;
    }
    
    public static final int getElapsed2() {
        // Elapsed time is capped at the best time. With base 100, best 400 and ticks 550, this
        // gives min(450, 300) = 300.
        return min(getTicks() - AppTHQPrison.baseTime, AppTHQPrison.bestTime2 - AppTHQPrison.baseTime);
    }
    
    public static final int getCurrentIndex() {
        return AppTHQPrison.currentIndex;
    }
    
    public static final GameClock getTimer() {
        return AppTHQPrison.mainLoader;
    }
    
    public static final String getTopLabel() {
        int n;
        // Slot 0 falls back to slot 5. If both are empty the label is null and drawLabels skips
        // it.
        if ((n = AppTHQPrison.cellCounts2[0]) == -128) {
            n = AppTHQPrison.cellCounts2[5];
        }
        if (n == -128) {
            return null;
        }
        return getStringOrFallback(n);
    }
    
    public static final String getBottomLabel() {
        int n;
        // Slot 1 falls back to slot 3; null when both are empty.
        if ((n = AppTHQPrison.cellCounts2[1]) == -128) {
            n = AppTHQPrison.cellCounts2[3];
        }
        if (n == -128) {
            return null;
        }
        return getStringOrFallback(n);
    }
    
    public static final boolean applyItem(final int n) {
        final int n2;
        if ((n2 = AppTHQPrison.cellCounts2[n]) == -128) {
            return false;
        }
        performAction(n2);
        return true;
    }
    
    public static final int getCount2() {
        return AppTHQPrison.itemTotal;
    }
    
    public static final int getValue2() {
        return AppTHQPrison.menuOrder[AppTHQPrison.currentIndex];
    }
    
    public static final void setValue(final int n) {
        AppTHQPrison.menuOrder[AppTHQPrison.currentIndex] = n;
        // A selection change needs only a partial redraw.
        markDirty(false);
    }
    
    public static final String getName(final int n) {
        return getStringOrFallback(AppTHQPrison.colorTable2[n]);
    }
    
    public static final int getSlot(final int n) {
        // Indexes from itemTotal up give the empty marker -128; negative indexes are not checked
        // here.
        if (AppTHQPrison.itemTotal <= n) {
            return -128;
        }
        return AppTHQPrison.colorTable2[n];
    }
    
    public static final void markDirty(final boolean b) {
        AppTHQPrison.dirty = true;
        // A partial request never clears a full one that is already pending.
        AppTHQPrison.dirtyFull = (b || AppTHQPrison.dirtyFull);
    }
    
    private static final boolean needsRedraw() {
        return (readRecordValue(0, AppTHQPrison.currentIndex, 1) & 0xFF) != 0x0 || AppTHQPrison.dirty || isPlaying();
    }
    
    public static final boolean isBusy() {
        return AppTHQPrison.busy || isPlaying();
    }
    
    public static final void tickA() {
        AppTHQPrison.mainLoader.resume();
    }
    
    public static final void tickB() {
        AppTHQPrison.mainLoader.pause();
    }
    
    public static final void tickC() {
        AppTHQPrison.mainLoader.stop();
    }
    
    public static final void setListener(final Effect currentMenu) {
        AppTHQPrison.currentMenu = currentMenu;
    }
    
    // links[] holds, for each screen, the screen to go back to; jumping back clears the chain in between.
    private static final void moveTo(final int currentIndex, final boolean b) {
        final int currentIndex2 = AppTHQPrison.currentIndex;
        if (b) {
            AppTHQPrison.links[currentIndex2] = 0;
        }
        else if (AppTHQPrison.links[currentIndex] != 0) {
            int next;
            // Walks back from the current screen, clearing each link, until it reaches the target
            // or an unlinked screen. With links[12] = 9 and links[9] = 7, moving from 12 to 7
            // clears links[12] and links[9], while links[7] stays.
            for (int currentIndex3 = currentIndex2; currentIndex3 != currentIndex && currentIndex3 != 0; currentIndex3 = next) {
                next = AppTHQPrison.links[currentIndex3];
                AppTHQPrison.links[currentIndex3] = 0;
            }
        }
        else {
            // A value of 0 means both "no link" and screen 0, so a screen entered from screen 0
            // looks unlinked, and going back from it lands on screen 0.
            AppTHQPrison.links[currentIndex] = currentIndex2;
        }
        AppTHQPrison.dirty2 = true;
        exitState();
        AppTHQPrison.currentIndex = currentIndex;
        enterState();
        AppTHQPrison.dirty2 = false;
        // A full redraw is requested only when the screen actually changed.
        markDirty(currentIndex2 != currentIndex);
    }
    
    private static final boolean tryUseSlot(final int n) {
        if (AppTHQPrison.cellCounts2[n] != -128) {
            applyItem(n);
            resetFlags2();
            return true;
        }
        return false;
    }
    
    public static final boolean handleKey2(final int n) {
        // Key 8 uses slot 5 and key -8 slot 4 when those slots are filled. Otherwise the negated
        // key goes to performAction.
        if (n == 8 && tryUseSlot(5)) {
            return true;
        }
        if (n == -8 && tryUseSlot(4)) {
            return true;
        }
        if (performAction(-n)) {
            return true;
        }
        return false;
    }
    
    public static final void setPendingKey(final int pendingKey) {
        AppTHQPrison.pendingKey = pendingKey;
    }
    
    public static final boolean consumePendingKey() {
        // -1 means no key is pending.
        if (AppTHQPrison.pendingKey != -1) {
            return performAction(AppTHQPrison.pendingKey);
        }
        return false;
    }
    
    public static final boolean performAction(final int n) {
        // Cleared first, so a pending key run through consumePendingKey is not run again.
        AppTHQPrison.pendingKey = -1;
        if (AppTHQPrison.comboCount2 > 0) {
            final int comboIndex = AppTHQPrison.comboIndex;
            switch (AppTHQPrison.currentIndex) {
                case 31:
                case 39:
                case 77:
                case 92:
                case 112: {
                    // On these screens, input moves the combo selection; any change is stored and
                    // triggers a redraw.
                    AppTHQPrison.comboIndex = moveSelectionByInput(AppTHQPrison.comboIndex, AppTHQPrison.comboCount2, true);
                    break;
                }
            }
            if (AppTHQPrison.comboIndex != comboIndex) {
                markDirty(false);
                setSetting(AppTHQPrison.comboIndex);
            }
        }
        // A registered listener whose key code matches takes the key before the screen's own
        // table.
        if (AppTHQPrison.currentMenu != null && AppTHQPrison.currentMenu.getKeyCode() == n) {
            AppTHQPrison.currentMenu.execute();
            markDirty(true);
            return true;
        }
        final int currentIndex = AppTHQPrison.currentIndex;
        final int n2;
        // Packed entry: low byte is the condition, next byte the action, upper bits the follow-up.
        if (!checkCondition((n2 = getElementCondition(n)) & 0xFF)) {
            return false;
        }
        dispatchAction(n2 >> 8 & 0xFF);
        // If the action itself changed the screen, the follow-up code is ignored and the key
        // counts as unhandled.
        if (currentIndex == AppTHQPrison.currentIndex) {
            return processResult(n2 >> 16);
        }
        return false;
    }
    
    private static final void dispatchAction(final int n) {
        // Action codes run from 1 to 112; 0 and any other value do nothing.
        switch (n) {
            case 1: {
                updateLayout();
                break;
            }
            case 2: {
                updateCamera();
                break;
            }
            case 3: {
                updateStartPosition();
                break;
            }
            case 4: {
                updateLoading();
                break;
            }
            case 5: {
                fetchFirstAd();
                break;
            }
            case 6: {
                fetchSecondAd();
                break;
            }
            case 7: {
                loadStoreName();
                break;
            }
            case 8: {
                reloadStoreName();
                break;
            }
            case 9: {
                requestGlobalLoad();
                break;
            }
            case 10: {
                clearActiveBlock();
                break;
            }
            case 11: {
                advancePage2();
                break;
            }
            case 12: {
                requestSplashLoad();
                break;
            }
            case 13: {
                updateBest();
                break;
            }
            case 14: {
                updateColumns();
                break;
            }
            case 15: {
                updateBestTime();
                break;
            }
            case 16: {
                initGame();
                break;
            }
            case 17: {
                updateFlash();
                break;
            }
            case 18: {
                updateWobble();
                break;
            }
            case 19: {
                updateListIndex();
                break;
            }
            case 20: {
                requestFreeContent();
                break;
            }
            case 21: {
                clearFreeContentRequest();
                break;
            }
            case 22: {
                requestLevelLoad();
                break;
            }
            case 23: {
                updateText();
                break;
            }
            case 24: {
                updateScreen();
                break;
            }
            case 25: {
                updateBonus();
                break;
            }
            case 26: {
                updateErrorText();
                break;
            }
            case 27: {
                updateCells();
                break;
            }
            case 28: {
                tickIfReady();
                break;
            }
            case 29: {
                updateBoard();
                break;
            }
            case 30: {
                flushText();
                break;
            }
            case 31: {
                updateData();
                break;
            }
            case 32: {
                updateScroll2();
                break;
            }
            case 33: {
                updateDrop();
                break;
            }
            case 34: {
                updateBlink();
                break;
            }
            case 35: {
                restoreGame();
                break;
            }
            case 36: {
                updateTiles();
                break;
            }
            case 37: {
                setFade2();
                break;
            }
            case 38: {
                showMenuIfSelected();
                break;
            }
            case 39: {
                showMenu2();
                break;
            }
            case 40: {
                startGameplay();
                break;
            }
            case 41: {
                startLevel();
                break;
            }
            case 42: {
                stopScreen();
                break;
            }
            case 43: {
                updateFrame();
                break;
            }
            case 44: {
                updateHud();
                break;
            }
            case 45: {
                checkSlotAchievement();
                break;
            }
            case 46: {
                updateCombo();
                break;
            }
            case 47: {
                updateTitle();
                break;
            }
            case 48: {
                beginLoading();
                break;
            }
            case 49: {
                requestSlotReload();
                break;
            }
            case 50: {
                resetDemo();
                break;
            }
            case 51: {
                openDemoLink();
                break;
            }
            case 52: {
                clearDemoLink();
                break;
            }
            case 53: {
                requestGameTransition();
                break;
            }
            case 54: {
                refreshScores();
                break;
            }
            case 55: {
                AppTHQPrison.instance.reloadLanguage();
                break;
            }
            case 56: {
                cycleLanguage();
                break;
            }
            case 57: {
                updateKeys();
                break;
            }
            case 58: {
                advanceSelection();
                break;
            }
            case 59: {
                updateOffset();
                break;
            }
            case 60: {
                resetCarousel();
                break;
            }
            case 61: {
                updateCarousel();
                break;
            }
            case 62: {
                loadCatalogueEntry();
                break;
            }
            case 63: {
                clearCatalogueEntry();
                break;
            }
            case 64: {
                requestCatalogueLoad();
                break;
            }
            case 65: {
                requestCatalogueUnload();
                break;
            }
            case 66: {
                requestFullSave();
                break;
            }
            case 67: {
                updateSplash();
                break;
            }
            case 68: {
                refreshMenu();
                break;
            }
            case 69: {
                resetPage();
                break;
            }
            case 70: {
                startNewGame();
                break;
            }
            case 71: {
                resumeGame();
                break;
            }
            case 72: {
                checkGameState();
                break;
            }
            case 73: {
                resetSession();
                break;
            }
            case 74: {
                advancePage();
                break;
            }
            case 75: {
                updateHover();
                break;
            }
            case 76: {
                redrawPanel();
                break;
            }
            case 77: {
                refreshIfReady();
                break;
            }
            case 78: {
                handleChoice();
                break;
            }
            case 79: {
                toggleSound();
                break;
            }
            case 80: {
                exitStateAction();
                break;
            }
            case 81: {
                enterSplash();
                break;
            }
            case 82: {
                exitSplash();
                break;
            }
            case 83: {
                startSession();
                break;
            }
            case 84: {
                updateBonuses();
                break;
            }
            case 85: {
                finishLoad();
                break;
            }
            case 86: {
                requestMenuReturn();
                break;
            }
            case 87: {
                requestTransition();
                break;
            }
            case 88: {
                requestTransitionAndCollect();
                break;
            }
            case 89: {
                requestGlobalSave();
                break;
            }
            case 90: {
                requestMenuTransition();
                break;
            }
            case 91: {
                finishLevelWithoutFlag();
                break;
            }
            case 92: {
                finishLevelWithFlag();
                break;
            }
            case 93: {
                updateIcons();
                break;
            }
            case 94: {
                answerYes();
                break;
            }
            case 95: {
                answerNo();
                break;
            }
            case 96: {
                updatePanel();
                break;
            }
            case 97: {
                refreshScreen();
                break;
            }
            case 98: {
                markStarted();
                break;
            }
            case 99: {
                fetchGmgUrl();
                break;
            }
            case 100: {
                clearGmgRequest();
                break;
            }
            case 101: {
                requestAdLoad();
                break;
            }
            case 102: {
                requestAdUnload();
                break;
            }
            case 103: {
                requestResetAndRestart();
                break;
            }
            case 104: {
                updateBonusDisplay();
                break;
            }
            case 105: {
                updateTimers();
                break;
            }
            case 106: {
                updateAnim();
                break;
            }
            case 107: {
                applyFlagA();
                break;
            }
            case 108: {
                setAppPaused();
                break;
            }
            case 109: {
                clearAppPaused();
                break;
            }
            case 110: {
                resetLevel();
                break;
            }
            case 111: {
                restoreScroll();
                break;
            }
            case 112: {
                goToStartPoint();
                break;
            }
            // Play: the message box, the buy panel and the build menu.
            case 113: {
                closeMessage();
                break;
            }
            case 114: {
                spendGold();
                break;
            }
            case 115: {
                openBuildMenu();
                break;
            }
            case 116: {
                buySelected();
                break;
            }
            case 117: {
                openLevelResult();
                break;
            }
        }
    }
    
    private static final void handleCode(final int n) {
        // 255 means no code.
        if (n == 255) {
            return;
        }
        startThread(n);
    }
    
    private static final void runSelected() {
        final int n = AppTHQPrison.menuOrder[AppTHQPrison.currentIndex];
        // menuOrder holds each screen's selected entry, and colorTable2 turns it into an action
        // key.
        performAction(AppTHQPrison.colorTable2[n]);
    }
    
    private static final boolean processResult(final int n) {
        // Result codes: 0 leaves the key unhandled; -3 handles it with no further step; -2 runs
        // the selected entry; -1 resets; -4 goes back one screen; 115 and up scan a table; any
        // other value is a screen index.
        if (n == 0) {
            return false;
        }
        if (n == -3) {
            return true;
        }
        if (n == -2) {
            runSelected();
        }
        else if (n == -1) {
            reset();
        }
        else if (n == -4) {
            moveTo(AppTHQPrison.links[AppTHQPrison.currentIndex], true);
        }
        else if (n >= 115) {
            scanFrom(n);
        }
        else {
            moveTo(n, false);
        }
        return true;
    }
    
    private static final void reset() {
        // Sets the screen directly rather than through moveTo, so the back links are left as they
        // were.
        AppTHQPrison.currentIndex = 0;
        launchPendingUrl();
        quit();
    }
    
    // Runs the first entry of the chosen table whose condition holds.
    private static final void scanFrom(final int n) {
        // Result codes from 115 up name a table; record 2 holds each table's first index in record
        // 3.
        int n2 = readRecordValue(2, n - 115, 0);
        while (true) {
            final int n3;
            // Entries are packed like performAction's: the low byte is the condition and the next
            // byte the action. The walk has no end check, so every table must contain an entry
            // whose condition passes.
            if (checkCondition((n3 = readRecordValue(3, n2, 0)) & 0xFF)) {
                dispatchAction(n3 >> 8 & 0xFF);
                // Unlike performAction, this shift is unsigned, so the result code here is never
                // negative and never selects reset, back or the selected-entry codes.
                processResult(n3 >>> 16);
                return;
            }
            ++n2;
        }
    }

    // Evaluates condition (id & 0x7f); ids above 127 negate the result
    private static final boolean checkCondition(int id) {
        // Unknown ids and id 0 evaluate to true. So an element with no condition row is always
        // shown, and id 128 is always false.
        boolean result = true;
        switch (id & 0x7f) {
            case 1:
                result = isLanguageReady();
                break;
            case 2:
                result = hasMultipleItems();
                break;
            case 3:
                result = hasPendingChange();
                break;
            case 4:
                result = isReady3();
                break;
            case 5:
                result = checkDemoState();
                break;
            case 6:
                result = isCatalogueEnabled();
                break;
            case 7:
                result = isGmgOn();
                break;
            case 8:
                result = isFreeContentEnabled();
                break;
            case 9:
                result = isDemoLinkReady();
                break;
            case 10:
                result = isGmgReady();
                break;
            case 11:
                result = isCatalogueEntryReady();
                break;
            case 12:
                result = isFreeContentReady();
                break;
            case 13:
                result = isStatusOk();
                break;
            case 14:
                result = hasHandler();
                break;
            case 15:
                result = canContinueGame();
                break;
            case 16:
                result = consumeEventFlag();
                break;
            case 17:
                result = isFirstLevel();
                break;
            case 18:
                result = isLevelVisited();
                break;
            case 19:
                result = isLevelLocked();
                break;
            case 20:
                result = canAct();
                break;
            case 21:
                result = hasNextPage();
                break;
            case 22:
                result = isSoundEnabled();
                break;
            case 23:
                result = isPending();
                break;
            case 24:
                result = isAppPaused();
                break;
            case 25:
                result = supportsSound();
                break;
            case 26:
                result = supportsVibration();
                break;
            case 27:
                result = supportsPause();
                break;
            case 28:
                result = supportsSave();
                break;
            case 29:
                result = canAdvance2();
                break;
            case 30:
                result = canAdvance();
                break;
            case 31:
                result = isKeyUpHeld();
                break;
            case 32:
                result = canContinue();
                break;
            case 33:
                result = isSoundOn();
                break;
            case 34:
                result = isLevelDone2();
                break;
            case 35:
                result = hasDelay();
                break;
            case 36:
                result = hasError();
                break;
            case 37:
                result = isBoardFull();
                break;
            case 38:
                result = isPanelOpen();
                break;
            case 39:
                result = isTileEmpty();
                break;
            case 40:
                result = isMoveValid();
                break;
            case 41:
                result = isBonusActive();
                break;
            case 42:
                result = isBonusTimed();
                break;
            case 43:
                result = isBonusFlagged();
                break;
            case 44:
                result = isCurrentSelectable();
                break;
            case 45:
                result = hasExtraLives();
                break;
            case 46:
                result = isSelectionActive();
                break;
            case 47:
                result = canShowHelp();
                break;
            case 48:
                result = tutorialFinished();
                break;
            case 49:
                result = rankReached();
                break;
            case 50:
                result = isSetUp();
                break;
            case 51:
                result = isDataReady();
                break;
            case 52:
                result = hasKindAvailable();
                break;
            case 53:
                result = isSideAvailable();
                break;
            case 54:
                result = isDirectionSet();
                break;
            case 55:
                result = hasNoInput();
                break;
            case 56:
                result = canAfford();
                break;
            case 57:
                result = canUndo();
                break;
            case 58:
                result = popNextAlert();
                break;
            case 59:
                result = isAnyKeyPressed();
                break;
            case 60:
                result = hasAlerts();
                break;
            case 61:
                result = hasMessage();
                break;
            // The round's end decides the level (the summary's Continue branches on them).
            case 62:
                result = isLevelWon();
                break;
            case 63:
                result = isGameOver();
                break;
            default:
                break;
        }
        // Bit 7 inverts the looked-up condition. For example, 0x85 is "not condition 5".
        if (id > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    /**
     * Draws the current state once per call. States without a case (78, 81, 83 and anything out of
     * range) still get beginDraw and finishDraw.
     */
    public static final void paintState(Graphics graphics) {
        // Sampled before the readiness check, so the time updateState compares against advances
        // even on frames that are not drawn.
        currentTime = getTicks();
        if (!needsRedraw()) {
            return;
        }
        dirty = false;
        // A redraw request made while drawing is kept for the next frame. Only the one pending at
        // entry is visible as busy during this draw.
        busy = dirtyFull;
        dirtyFull = false;
        paintScreen(graphics);
        switch (currentIndex) {
            case 1:
                handleFirstKey();
                break;
            case 2:
                showOptionDialog();
                break;
            case 3:
                showNews();
                break;
            case 4:
                showRecord();
                break;
            case 5:
                showWorkMenu();
                break;
            case 6:
                showSelectionDialog();
                break;
            case 7:
                refreshSelectionDialog();
                break;
            case 8:
                showPlainSelectionDialog();
                break;
            case 9:
                showOptions();
                break;
            case 10:
                showLoseScreen();
                break;
            case 11:
                showSlotTitle();
                break;
            case 12:
                showPrisonMenu();
                break;
            case 13:
                showFightResult();
                break;
            case 14:
                drawSlotScreen();
                break;
            case 15:
                drawScreen();
                break;
            case 16:
                paintSlotPanel();
                break;
            case 17:
                showDayStart();
                break;
            case 18:
                repaintSlotPanel();
                break;
            case 19:
                showScrolledSlotTitle();
                break;
            case 20:
                showExitPrompt();
                break;
            case 21:
                showSearch();
                break;
            case 22:
                endDay();
                break;
            case 23:
                showWarning();
                break;
            case 24:
                showTradeMenu();
                break;
            case 25:
                showDefaultMessage();
                break;
            case 26:
                showChoiceB();
                break;
            case 27:
                showPaused();
                break;
            case 28:
                showBonusPanel();
                break;
            case 29:
                drawSelection();
                break;
            case 30:
                showEmptyPanel();
                break;
            case 31:
                showCountdown();
                break;
            case 32:
                showRollCall();
                break;
            case 33:
                showNamePanel();
                break;
            case 34:
                showOverlayOnSelectionReturn();
                break;
            case 35:
                startFullRedraw();
                break;
            case 36:
                clearScreenWhite();
                break;
            case 37:
                saveNow();
                break;
            case 38:
                drawTitleScreen();
                break;
            case 39:
                paintUpgradeMenu(true, true, true, false, false);
                break;
            case 40:
                showInfoText();
                break;
            case 41:
                showOverlayOnSelectionLeave();
                break;
            case 42:
                showHalfScorePanel();
                break;
            case 43:
                showConfirmMenu();
                break;
            case 44:
                showDefaultInfo();
                break;
            case 45:
                showCanteen();
                break;
            case 46:
                runQuietTurnSequence();
                break;
            case 47:
                showLibrary();
                break;
            case 48:
                showDefaultPanel();
                break;
            case 49:
                showLastScreen();
                break;
            case 50:
                showResultMessage();
                break;
            case 51:
                runTurnAndShowName();
                break;
            case 52:
                startTimer();
                break;
            case 53:
                instance.drawMenuHud();
                break;
            case 54:
                showMenuText();
                break;
            case 55:
                showTitleText();
                break;
            case 56:
                showOverlayBeforeSelection();
                break;
            case 57:
                showOverlayOnSelectionEnter();
                break;
            case 58:
                showOverlayBeforeQuestion();
                break;
            case 59:
                showQuestionDialog();
                break;
            case 60:
                showOverlayAfterQuestion();
                break;
            case 61:
                showRepeatQuestionDialog();
                break;
            case 62:
                showOverlayBeforeRepeatQuestion();
                break;
            case 63:
                showOverlayAfterRepeatQuestion();
                break;
            case 64:
                showPlainQuestionDialog();
                break;
            case 65:
                showOverlayAfterPlainQuestion();
                break;
            case 66:
                showOverlayAfterPlainSelection();
                break;
            case 67:
                showBoard();
                break;
            case 68:
                showHelpScreen();
                break;
            case 69:
                showOverlayBeforeCatalogue();
                break;
            case 70:
                openCatalogue();
                break;
            case 71:
                showOverlayOnCatalogueEnter();
                break;
            case 72:
                showOverlayAfterCatalogue();
                break;
            case 73:
                showTransition();
                break;
            case 74:
                showHelpMenu();
                break;
            case 75:
                drawInfoBoxAndRefresh();
                break;
            case 76:
                drawInfoBox();
                break;
            case 77:
                showEscapeMenu();
                break;
            case 79:
                showLevelScore();
                break;
            case 80:
                showCellStatus();
                break;
            case 82:
                showMealMenu();
                break;
            case 84:
                paintPrompt();
                break;
            case 85:
                showMap();
                break;
            case 86:
                paintSplash();
                break;
            case 87:
                instance.updateSplashStep();
                break;
            case 88:
                drawSplashFadeFrame();
                break;
            case 89:
                showSubtitle();
                break;
            case 90:
                showChoiceA();
                break;
            case 91:
                instance.showAlertPanel();
                break;
            case 92:
                showShop();
                break;
            case 93:
                showInmateMenu();
                break;
            case 94:
                showGuardMenu();
                break;
            case 95:
                drawBoardTitleScreen();
                break;
            case 96:
                showWinScreen();
                break;
            case 97:
                showSummary();
                break;
            case 98:
                showConfirmQuit();
                break;
            case 99:
                showQuit();
                break;
            case 100:
                showRules();
                break;
            case 101:
                showMainMenu();
                break;
            case 102:
                showSaveMenu();
                break;
            case 103:
                showAlertInfo();
                break;
            case 104:
                paintTitle();
                break;
            case 105:
                showDiary();
                break;
            case 106:
                paintLoading();
                break;
            case 107:
                showEscapeStatus();
                break;
            case 108:
                showStats();
                break;
            case 109:
                instance.showRoutine();
                break;
            case 110:
                instance.showRoutineAlt();
                break;
            case 111:
                instance.showRoutineInfo();
                break;
            case 112:
                showYardMenu();
                break;
            case 113:
                showInventory();
                break;
            case 114:
                paintEmpty();
                break;
            default:
                break;
        }
        finishDraw();
        busy = false;
        // Setting this lets updateState run the once-per-state draw action and the extra action.
        // Both wait for the first completed draw.
        stateDrawn = true;
    }

    public static final void resetTicker() {
        mainLoader.reset();
    }

    // Per-frame update: timeout event, state actions and overlay
    public static final void updateState() {
        if (currentTime >= bestTime2) {
            performAction(67);
        }
        int actions;
        // Table 0, column 0 packs four action ids. Bits 0-7 run every frame, 8-15 on exit, 16-23
        // on entry, and 24-31 once after the first draw. For example, 0x04030201 gives per-frame
        // 1, exit 2, entry 3 and after-draw 4.
        dispatchAction((actions = readRecordValue(0, currentIndex, 0)) & 0xff);
        if (stateDrawn) {
            if (!drawActionDone) {
                drawActionDone = true;
                dispatchAction(actions >>> 24);
            }
            if (!extraActionDone) {
                extraActionDone = true;
                // Bits 8-15 of table 0, column 1 select the extra action. The top 16 bits of the
                // same word are the state's duration.
                handleCode(readRecordValue(0, currentIndex, 1) >> 8 & 0xff);
            }
        }
        if (currentMenu != null) {
            currentMenu.update();
            updateOverlay();
        }
    }

    /**
     * When the overlay's element changes, slots 0 and 5 are emptied before the new element is
     * added. If the overlay now reports -128, the state's own elements are re-evaluated instead.
     */
    private static void updateOverlay() {
        if (currentMenu != null) {
            int element = currentMenu.getElement();
            if (menuCursorE != element) {
                removeElement(cellCounts2[0]);
                removeElement(cellCounts2[5]);
                if (element != -128) {
                    menuCursorE = element;
                    addElement(element);
                } else {
                    menuCursorE = -128;
                    refreshElements();
                }
                markDirty(true);
            }
        }
    }

    /**
     * Does nothing while elements are frozen or while every element's condition still matches its
     * visibility. Otherwise it rebuilds from scratch and requests a redraw.
     */
    public static final void refreshElements() {
        if (!elementsFrozen) {
            if (!elementsChanged()) {
                return;
            }
            clearElements();
            rebuildElements();
            markDirty(true);
        }
    }

    /**
     * Clears the three per-visit flags first, so the after-draw and extra actions can fire again
     * in the new state.
     */
    private static final void enterState() {
        drawActionDone = false;
        stateDrawn = false;
        extraActionDone = false;
        dispatchAction(readRecordValue(0, currentIndex, 0) >> 16 & 0xff);
        int kind;
        // Table 0, column 2, low byte is the state kind. Kind 2 is a menu whose stored selection
        // is pulled back to the last item if it is past the end.
        if ((kind = readRecordValue(0, currentIndex, 2) & 0xff) == 1) {
            setScreenTitle();
        } else if (kind == 2) {
            comboCount2 = getSettingMax();
            comboIndex = getSetting();
            if (comboIndex >= comboCount2) {
                comboIndex = comboCount2 - 1;
                setSetting(comboIndex);
            }
        }
        // Must run after the entry action, so element conditions see any values that action set.
        rebuildElements();
        startStateTimer();
    }

    /**
     * Runs the after-draw action here if the state was left before it ran. That way it fires once
     * per visit whether or not the state was ever drawn.
     */
    private static final void exitState() {
        int actions = readRecordValue(0, currentIndex, 0);
        if (!drawActionDone) {
            dispatchAction(actions >>> 24);
            drawActionDone = true;
        }
        dispatchAction(actions >> 8 & 0xff);
        if (currentMenu != null) {
            currentMenu.release();
        }
        // The currentMenu, menu and element state are per-state. They are all dropped here so the next
        // state's enterState starts empty.
        currentMenu = null;
        comboCount2 = 0;
        comboIndex = 0;
        clearElements();
        releaseStateData();
    }

    // Row in table 4 whose key matches the current state and the element
    private static final int findElementRow(int element) {
        // Element ids sit in the upper half and state ids in the lower 16 bits. State 13 with
        // element 5 gives 13 | 5 << 16 = 327693. Linear scan; the first match wins.
        int key = currentIndex | element << 16;
        int rowCount = getRecordId(4);
        for (int row = 0; row < rowCount; row++) {
            if (readRecordValue(4, row, 0) == key) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Returns condition id 0 when no row exists. checkCondition treats 0 as true.
     */
    private static final int getElementCondition(int element) {
        int row;
        if ((row = findElementRow(element)) == -1) {
            return 0;
        }
        return readRecordValue(4, row, 1);
    }

    /**
     * Fills the element masks for all states. Element = byte index * 8 + bit number. For example,
     * 24 (bits 3 and 4) enables elements 3 and 4, 68 enables 2 and 6, -128 enables element 7, and
     * [38][7] = 3 enables elements 56 and 57.
     */
    public static void initStateElements() {
        clearElements();
        byte[] mask1 = levelData[1];
        Object none = null;
        mask1[0] = 1;
        levelData[2][0] = 24;
        levelData[3][0] = 1;
        levelData[4][0] = 68;
        levelData[5][0] = 1;
        levelData[6][0] = 24;
        levelData[7][0] = 1;
        levelData[8][0] = 24;
        levelData[9][0] = 1;
        levelData[10][0] = 1;
        levelData[11][0] = 1;
        byte[] mask13;
        (mask13 = levelData[13])[0] = 64;
        mask13[1] = 2;
        mask13[4] = -2;
        mask13[5] = 15;
        levelData[14][0] = -128;
        byte[] mask15;
        (mask15 = levelData[15])[1] = 16;
        mask15[2] = -64;
        mask15[3] = 57;
        levelData[16][0] = 1;
        levelData[18][0] = 1;
        levelData[19][0] = 1;
        levelData[20][0] = 24;
        levelData[21][0] = 1;
        levelData[23][0] = 1;
        levelData[24][0] = 24;
        levelData[25][0] = 1;
        levelData[26][0] = 68;
        byte[] mask27;
        (mask27 = levelData[27])[0] = 64;
        mask27[1] = -128;
        byte[] mask28;
        (mask28 = levelData[28])[0] = 4;
        mask28[2] = 32;
        byte[] mask29;
        (mask29 = levelData[29])[0] = 64;
        mask29[1] = -128;
        levelData[30][0] = 1;
        levelData[31][0] = -128;
        levelData[32][0] = -128;
        byte[] mask33;
        (mask33 = levelData[33])[1] = -128;
        mask33[2] = 16;
        levelData[38][7] = 3;
        levelData[39][0] = 68;
        levelData[40][0] = 1;
        byte[] mask42;
        (mask42 = levelData[42])[0] = 4;
        mask42[2] = 32;
        levelData[43][0] = 24;
        levelData[44][0] = 1;
        byte[] mask45;
        (mask45 = levelData[45])[0] = -64;
        mask45[6] = 112;
        levelData[46][0] = 1;
        levelData[47][0] = 24;
        levelData[48][0] = 1;
        levelData[49][0] = 1;
        levelData[50][0] = 1;
        levelData[51][0] = 1;
        levelData[52][0] = 1;
        byte[] mask53;
        (mask53 = levelData[53])[1] = -128;
        mask53[2] = 16;
        levelData[54][0] = 1;
        levelData[55][0] = 1;
        byte[] mask59;
        (mask59 = levelData[59])[1] = 2;
        mask59[2] = 8;
        byte[] mask61;
        (mask61 = levelData[61])[0] = -128;
        mask61[2] = 16;
        byte[] mask64;
        (mask64 = levelData[64])[1] = -128;
        mask64[2] = 8;
        byte[] mask67;
        (mask67 = levelData[67])[0] = 64;
        mask67[1] = -128;
        levelData[68][0] = 1;
        byte[] mask70;
        (mask70 = levelData[70])[1] = 1;
        mask70[2] = 8;
        levelData[73][0] = 24;
        levelData[74][0] = -128;
        byte[] mask77;
        (mask77 = levelData[77])[0] = -128;
        mask77[2] = 4;
        levelData[79][0] = -128;
        byte[] mask80;
        (mask80 = levelData[80])[0] = -64;
        mask80[2] = 2;
        mask80[3] = 64;
        mask80[5] = 96;
        byte[] mask82;
        (mask82 = levelData[82])[0] = 64;
        mask82[2] = 3;
        mask82[3] = 64;
        mask82[5] = -124;
        mask82[6] = 1;
        levelData[84][7] = 24;
        // Byte 8, bit 0 is element 64, in the last of the nine bytes the loops read.
        levelData[87][8] = 1;
        levelData[89][0] = 1;
        levelData[90][0] = 1;
        levelData[91][0] = 1;
        levelData[92][0] = -128;
        levelData[101][0] = 1;
        levelData[102][0] = -128;
        levelData[103][0] = 24;
        levelData[107][0] = 24;
        byte[] mask109;
        (mask109 = levelData[109])[0] = 64;
        mask109[1] = -128;
        levelData[110][0] = 1;
        levelData[111][0] = 24;
        levelData[112][0] = -64;
        moveTo(106, false);
    }

    // First pass adds list elements (type 2), second pass the others
    private static final void rebuildElements() {
        int listPass = 1;
        while (true) {
            byte[] mask = levelData[currentIndex];
            for (int index = 0; index < 9; index++) {
                byte bits = mask[index];
                int element = index << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        // Table 1, column 0 is the element type. Type 2 marks a list element.
                        int isList = readRecordValue(1, element, 0) == 2 ? 1 : 0;
                        if ((listPass != 0 && isList != 0 || listPass == 0 && isList == 0) && checkCondition(getElementCondition(element) & 0xff)) {
                            addElement(element);
                        }
                    }
                    element++;
                }
            }
            if (listPass == 0) {
                // Resetting to -128 makes updateOverlay see a change whenever the currentMenu
                // currently reports an element. That re-adds the currentMenu element over anything
                // this rebuild placed in its slot.
                menuCursorE = -128;
                updateOverlay();
                return;
            }
            int selection;
            // Only positive selections are clamped. A list that shrank from 5 to 3 entries moves
            // selection 4 to 2.
            if ((selection = menuOrder[currentIndex]) > 0 && selection > itemTotal - 1) {
                menuOrder[currentIndex] = itemTotal - 1;
            }
            listPass = 0;
        }
    }

    /**
     * Elements that are not type 2 replace whatever element already holds their type's slot. Type
     * 2 elements are appended, with no check for duplicates or for room in listElements.
     */
    public static final void addElement(int element) {
        int type;
        if ((type = readRecordValue(1, element, 0)) == 2) {
            colorTable2[itemTotal++] = element;
            return;
        }
        cellCounts2[type] = element;
    }

    /**
     * -128 is the empty marker and is ignored.
     */
    public static final void removeElement(int element) {
        if (element == -128) {
            return;
        }
        int type;
        if ((type = readRecordValue(1, element, 0)) == 2) {
            for (int index = 0; index < itemTotal; index++) {
                if (colorTable2[index] == element) {
                    // Shifts the whole tail left. The last array entry keeps its old value, which
                    // lies past itemTotal. Only the first matching entry is removed.
                    System.arraycopy(colorTable2, index + 1, colorTable2, index, colorTable2.length - (index + 1));
                    itemTotal--;
                    return;
                }
            }
            return;
        }
        // Empties the slot for this element's type, even if a different element of that type
        // currently holds it.
        cellCounts2[type] = -128;
    }

    // True when an element's condition no longer matches whether it is shown
    private static final boolean elementsChanged() {
        byte[] mask = levelData[currentIndex];
        for (int index = 0; index < 9; index++) {
            byte bits = mask[index];
            int element = index << 3;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0) {
                    if (checkCondition(getElementCondition(element) & 0xff)) {
                        if (!isElementActive(element)) {
                            return true;
                        }
                    } else if (isElementActive(element)) {
                        return true;
                    }
                }
                element++;
            }
        }
        return false;
    }

    private static final boolean isElementActive(int element) {
        int type;
        if ((type = readRecordValue(1, element, 0)) == 2) {
            for (int index = 0; index < itemTotal; index++) {
                if (colorTable2[index] == element) {
                    return true;
                }
            }
        } else if (cellCounts2[type] == element) {
            return true;
        }
        return false;
    }

    private static final void startStateTimer() {
        mainLoader.reset();
        baseTime = getTicks();
        // The timer is set only when element 67's condition for this state holds.
        if (checkCondition(getElementCondition(67) & 0xff)) {
            int duration;
            // The top 16 bits of table 0, column 1 give a duration of 0 to 65535 time units. Zero
            // means the state never times out.
            if ((duration = readRecordValue(0, currentIndex, 1) >>> 16) > 0) {
                bestTime2 = baseTime + duration;
                return;
            }
            bestTime2 = Integer.MAX_VALUE;
        }
    }

    private static final void clearElements() {
        itemTotal = 0;
        for (int index = 0; index < cellCounts2.length; index++) {
            cellCounts2[index] = -128;
        }
    }

    /**
     * Returns true only when the current list item was moved. An empty list is never touched.
     */
    public static final boolean syncSelection() {
        if (getCount2() == 0) {
            return false;
        }
        int current;
        int selection = current = getValue2();
        switch (currentIndex) {
            // Only these states snap the current item through adjustItemIndex. Every other state
            // leaves the item as it is.
            case 13:
            case 45:
            case 80:
            case 82:
                selection = moveSelectionByInput(getValue2(), getCount2(), true);
                break;
            default:
                break;
        }
        if (selection != current) {
            setValue(selection);
            return true;
        }
        return false;
    }

    /**
     * Opening is deferred: the URL is stored and an exit requested. launchPendingUrl hands it to
     * the platform later. The return value is always 2.
     */
    public static int openUrl(String url) {
        setPendingUrl(url);
        return 2;
    }

    public static void launchPendingUrl() {
        if (pendingUrl != null) {
            try {
                ((MIDlet) instance).platformRequest(pendingUrl);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static void setPendingUrl(String url) {
        AppTHQPrison.pendingUrl = url;
        reset();
    }

    // Fixed-point (12 bit) position on an accelerate / cruise / decelerate curve
    public static int easeInOut(int time, int duration, int easeIn, int easeOut) {
        if (time > duration) {
            return 4096;
        }
        int progress = (time << 12) / duration;
        int accelEnd = (easeIn << 12) / duration;
        int decelStart = (duration - easeOut << 12) / duration;
        int speed;
        // duration 100, easeIn 20, easeOut 20 give accelEnd 819, decelStart 3276, speed about 5120
        // (1.25) and halfSpeed 2560.
        int halfSpeed = (speed = fixedDiv(8192, decelStart - accelEnd + 4096)) >> 1;
        // With easeIn 0, accelEnd is 0 and progress is never below it, so the division by accelEnd
        // is never reached.
        if (progress < accelEnd) {
            int acceleration = fixedDiv(halfSpeed, accelEnd);
            int unusedTerm = 0;
            return fixedMul(fixedMul(acceleration, progress), progress);
        }
        // With easeOut 0, decelStart is 4096 and cannot be exceeded, because time <= duration
        // here.
        if (progress > decelStart) {
            int decelLength = 4096 - decelStart;
            int linear = fixedDiv(speed, decelLength);
            int quadratic;
            // At progress 4096 the two quadratic terms cancel the linear one, so the curve ends at
            // 1.0 apart from rounding.
            return fixedMul(fixedMul(quadratic = fixedDiv(-halfSpeed, decelLength), progress), progress) + fixedMul(linear, progress) + quadratic + 4096;
        }
        int offset = fixedMul(accelEnd, halfSpeed);
        // Subtracting accelEnd * speed / 2 joins this line to the ramp at accelEnd. With the
        // example values, time 50 gives 2560 - 511 = 2049, about 0.5.
        return fixedMul(speed, progress) - offset;
    }

    public static final void setRandomSeed(int randomSeed) {
        AppTHQPrison.randomSeed = randomSeed;
    }

    /**
     * The seed step must stay identical to advanceRandom so skipped draws keep sequences aligned.
     * The result is always 0 to 0x7fffffff. The same seed always yields the same sequence.
     */
    public static final int nextRandom() {
        randomSeed = randomSeed + 138805 ^ 0x36728ae2;
        return randomSeed * 612124363 + 11 & 0x7fffffff;
    }

    /**
     * Advances the seed exactly as one nextRandom call would, without producing a value.
     */
    public static final void advanceRandom() {
        randomSeed = randomSeed + 138805 ^ 0x36728ae2;
    }

    public static void runDeferred() {
        consumePendingKey();
    }

    /**
     * Uses the shared textBuffer and overwrites its contents. When nothing is removed, the
     * argument itself is returned rather than a new string.
     */
    public static final String stripSoftHyphens(String s) {
        textBuffer.setLength(0);
        textBuffer.append(s);
        int length = textBuffer.length();
        int removed = 0;
        for (int index = 0; index < length; index++) {
            if (textBuffer.charAt(index) == '\u00ad') {
                textBuffer.delete(index, index + 1);
                length--;
                removed = 1;
            }
        }
        if (removed != 0) {
            return textBuffer.toString();
        }
        return s;
    }

    public static final void appendTagged(StringBuffer buffer, int tagIndex, int count, String text)
    {
        if (count <= 1)
        {
            return;
        }

        String message = buildMessage(227, intToString(tagIndex), intToString(count), null, null, null, null, null, null);
        buffer.setLength(0);
        buffer.append("{h}");
        buffer.append(message);
        buffer.append(" ");

        if (text != null)
        {
            buffer.append(text);
            buffer.append('|');
            buffer.append('|');
        }
    }

    public static final void setTextBuffer(String text)
    {
        logBuffer.setLength(0);

        if (text != null)
        {
            logBuffer.append(text);
        }
    }

    public static final String buildMessage(int code, String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7)
    {
        logBuffer.setLength(0);
        logBuffer.append(getString(code));

        if (arg0 != null) replaceMarkers(logBuffer, 0, arg0);
        if (arg1 != null) replaceMarkers(logBuffer, 1, arg1);
        if (arg2 != null) replaceMarkers(logBuffer, 2, arg2);
        if (arg3 != null) replaceMarkers(logBuffer, 3, arg3);
        if (arg4 != null) replaceMarkers(logBuffer, 4, arg4);
        if (arg5 != null) replaceMarkers(logBuffer, 5, arg5);
        if (arg6 != null) replaceMarkers(logBuffer, 6, arg6);
        if (arg7 != null) replaceMarkers(logBuffer, 7, arg7);

        return logBuffer.toString();
    }

    public static final String intToString(int value)
    {
        debugBuffer.setLength(0);
        debugBuffer.append(value);
        return debugBuffer.toString();
    }

    public static final String signedToString(int value)
    {
        debugBuffer.setLength(0);

        if (value >= 0)
        {
            debugBuffer.append("+");
        }

        debugBuffer.append(value);
        return debugBuffer.toString();
    }

    public static int getKeyFlags(boolean flag)
    {
        if (isKey1Pressed(flag)) return 1;
        if (isKey6Pressed(flag)) return 4;
        if (isKey2Pressed(flag)) return 8;
        if (isKey5Pressed(flag)) return 2;
        return 0;
    }

    public static boolean isKey6Pressed(boolean flag)
    {
        return isBitSet(6) || isFlagSet3(56);
    }

    public static boolean isKey1Pressed(boolean flag)
    {
        return isBitSet(1) || isFlagSet3(50);
    }

    public static boolean isKey2Pressed(boolean flag)
    {
        return isBitSet(2) || isFlagSet3(52);
    }

    public static boolean isKey5Pressed(boolean flag)
    {
        return isBitSet(5) || isFlagSet3(54);
    }

    public static boolean isKey8Pressed()
    {
        return isBitSet(8) || isFlagSet3(53);
    }

    public static void resetKeys()
    {
        clearBit(8);
        clearFlag(53);
    }

    public static int getKeyState()
    {
        return getKeyFlags(false);
    }

    public static boolean isSelectKey(int key)
    {
        return keyToAction(key) == 8 || key == 53;
    }

    public static void checkTimeout()
    {
        if (pendingB < 1 || pendingB > 15
            || getTicks() - comboCount > gridSizes[pendingB - 1])
        {
            pickRandomNext();
        }
    }

    public static final void goToStart()
    {
        setCurrentIndex(0);
    }

    public static final void retryCurrent()
    {
        if (pendingB >= 0)
        {
            setCurrentIndex(pendingB);
            return;
        }

        pickRandomNext();
    }

    public static final void pickRandomNext()
    {
        boolean flag = activeCount > 0 && alertCount / activeCount < 50;
        setRandomSeed((int) System.currentTimeMillis());

        if (nextRandom() % 100 < 20)
        {
            int range = flag ? gameSpeed : gridRows;
            bonusCount = (bonusCount + 1) % range;
        }

        int rows = height;
        int slot = (flag ? 7 : 1) + bonusCount * height + nextRandom() % rows;
        setCurrentIndex(gridIds[slot - 1]);
    }

    public static final void setCurrentIndex(int value)
    {
        if (value != pendingB)
        {
            queueAction(0);
            pendingB = value;
            comboCount = getTicks();
            queueCommand(value, 100, 0);
        }
    }

    public static final void stopCurrent()
    {
        queueAction(1000);
        pendingB = -1;
    }

    public static final void loadDemoConfig()
    {
        if (!loadSettings("/demo-mode.txt"))
        {
            showMenu();
        }
        else
        {
            demoEnabled = "TRUE".equals(getSetting("DemoModeEnabled"));

            if (demoEnabled)
            {
                String language = getLanguageCode();
                setTextBuffer("MenuItem-");
                logBuffer.append(language);
                demoMenuItem = getSetting(logBuffer.toString());
                setTextBuffer("Url-");
                logBuffer.append(language);
                demoUrl = getSetting(logBuffer.toString());
            }
        }
    }

    public static String getDemoMenuItem()
    {
        return demoMenuItem;
    }

    public static final String getDemoText()
    {
        if (isDemoEnabled())
        {
            return getHelpText();
        }

        return null;
    }

    public static void openDemoLink()
    {
        demoLinkHandle = initStore(4, demoUrl, null, getString(6), getString(70), getString(71));
    }

    public static boolean isDemoLinkReady()
    {
        return isCurrentId(demoLinkHandle);
    }

    public static void clearDemoLink()
    {
        demoLinkHandle = -1;
    }

    public static boolean isDemoMode()
    {
        return isDemoEnabled();
    }

    public static final boolean isDemoEnabled()
    {
        return demoEnabled;
    }

    public static boolean checkDemoState()
    {
        if (isDemoEnabled())
        {
            return isFeatureOn();
        }

        return false;
    }

    public static void resetDemo()
    {
        clearMasks();
    }

    public static String getMenuLabelA()
    {
        return getString(68);
    }

    public static String getMenuLabelB()
    {
        return getString(69);
    }

    public static String getMenuLabelC()
    {
        return getString(67);
    }

    public static boolean isPending()
    {
        return pendingAction2;
    }

    public static boolean canAdvance2()
    {
        int menuValue = getValue2();
        if (getCurrentIndex() != 80 && !allowsInput())
        {
            return false;
        }

        return menuValue == 0;
    }

    public static void handleChoice()
    {
        int slot;

        if ((slot = getSlot(getValue2())) == 31)
        {
            applyFlagB();
        }
        else if (slot == 30)
        {
            applyFlagA();
        }
    }

    public static boolean allowsInput()
    {
        return true;
    }

    public static void applyFlagA()
    {
        pendingAction2 = true;
        setLocked(!isAnyKeyHeld());
        markDirty(true);
    }

    public static void applyFlagB()
    {
        pendingAction2 = true;
        setPaused(!isLeftHeld());
        markDirty(true);
    }

    public static boolean isLegacyDevice()
    {
        return false;
    }

    public static boolean isTrialOnly()
    {
        return false;
    }

    public static void refreshIfReady()
    {
        if (hasChanged())
        {
            resetState3();
        }
    }

    public static final int decodeSaveData(byte[] data, int pos)
    {
        if (isDemoEnabled())
        {
            return pos;
        }

        // 100076 marks the start of the save block
        int afterId = writeInt(data, writeInt(data, pos, 100076), batchIndex);
        killCount = layoutMode;
        int afterKill = writeInt(data, afterId, killCount);

        for (int n = 4; --n >= 0;)
        {
            afterKill = writeInt(data, writeInt(data, writeBoolean(data, writeBoolean(data, afterKill, isFlagI(n)), isFlagJ(n)), heldBuffs[n]), colOffsets[n]);
        }

        int result = writeByte(data, writeState(data, loadNextState(data, writeBoolean(data, writeBoolean(data, writeByte(data, afterKill, (int) alertFlags), canSave), cheatUsed))), (int) (byte) getStatusByte());
        pendingAction2 = false;
        return result;
    }

    public static final int loadSaveData(byte[] data, int pos)
    {
        if (isDemoEnabled())
        {
            resetSaveState();
            return pos;
        }

        int marker = readInt(data, pos);
        pos += 4;

        if (marker != 100076)
        {
            resetSaveState();
            return pos;
        }

        batchIndex = readInt(data, pos);
        pos += 4;
        killCount = readInt(data, pos);
        pos += 4;

        for (int n = 4; --n >= 0;)
        {
            boolean flagI = readBoolean(data, pos);
            pos++;
            boolean flagJ = readBoolean(data, pos);
            pos++;
            setFlagI(n, flagI);
            setFlagJ(n, flagJ);
            heldBuffs[n] = readInt(data, pos);
            pos += 4;
            colOffsets[n] = readInt(data, pos);
            pos += 4;
        }

        alertFlags = readByte(data, pos);
        pos++;
        canSave = readBoolean(data, pos);
        pos++;
        cheatUsed = readBoolean(data, pos);
        pos++;

        int next = readState(data, readHeader(data, pos));
        boolean anyKey = isAnyKeyHeld();

        byte value = readByte(data, next);
        next++;

        resetSlot((int) value);
        setLocked(anyKey);

        return next;
    }

    public static final void resetSaveState()
    {
        resetFlags();
        clearMasks();
        resetScroll();
        resetStats();
        buildBitTable();
        resetState();
        resetEventState();
        cheatUsed = false;
    }

    public static boolean hasMultipleItems()
    {
        if (getLanguageCount() > 1)
        {
            return true;
        }

        return false;
    }

    public static int getItemCount()
    {
        return getLanguageCount();
    }

    public static String getNamedItem(int index)
    {
        return getAllLanguageNames()[index];
    }

    public static void resetLevel()
    {
        finishLoad();
        requestRefresh();
    }

    public static void goToStartPoint()
    {
        goToStart();
    }

    public static void restoreScroll()
    {
        setSetting(getLanguageIndex());
    }

    public static boolean hasPendingChange()
    {
        if (getSetting() != getLanguageIndex())
        {
            return true;
        }

        return false;
    }

    public static final void initSearchArrays()
    {
        openNodes = new long[256];
        closedNodes = new long[256];
    }

    // Returns 1 when the goal is reached, 2 when a partial path was traced, 0 otherwise.
    public static final int findPath(int unit, int goalX, int goalY, boolean flag)
    {
        if (openNodes == null)
        {
            initSearchArrays();
        }

        openCount = 0;
        closedCount = 0;

        byte startCol = unitCol[unit];
        byte startRow = unitRow[unit];
        int targetX = unitX[unit];
        int targetY = unitY[unit];

        pendingF = startCol;
        pendingG = startRow;
        projectIsoTopLeft(startCol, startRow);
        projectHalf(drawX, drawY);

        int dirFlags = dominantAxisFlags(targetX - drawX, targetY - drawY);
        pendingD = startCol + dirX(dirFlags);
        pendingE = startRow + dirY(dirFlags);

        addNode(-1, startCol, startRow, startCol, startRow, goalX, goalY);

        int bestX;
        int bestY;
        boolean keepGoing;

        do
        {
            int best;

            if ((best = findMinIndex(openNodes, openCount)) == -1)
            {
                return 0;
            }

            bestX = getNodeX(openNodes, best);
            bestY = getNodeY(openNodes, best);

            int parent;

            if ((parent = popOpenNode(best)) == -1)
            {
                int last = closedCount - 1;

                if (tracePath(unit, getNodeX(closedNodes, last), getNodeY(closedNodes, last)))
                {
                    return 2;
                }

                return 0;
            }

            if (getNodeCost(closedNodes, best) > 256)
            {
                if (tracePath(unit, bestX, bestY))
                {
                    return 2;
                }

                return 0;
            }

            if (bestX == goalX && bestY == goalY)
            {
                if (tracePath(unit, bestX, bestY))
                {
                    return 1;
                }

                return 0;
            }

            if (keepGoing = expandNode(unit, parent, bestX, bestY, bestX, bestY - 1, goalX, goalY, flag))
            {
                keepGoing = expandNode(unit, parent, bestX, bestY, bestX + 1, bestY, goalX, goalY, flag);
            }

            if (keepGoing)
            {
                keepGoing = expandNode(unit, parent, bestX, bestY, bestX, bestY + 1, goalX, goalY, flag);
            }

            if (keepGoing)
            {
                keepGoing = expandNode(unit, parent, bestX, bestY, bestX - 1, bestY, goalX, goalY, flag);
            }
        }
        while (keepGoing);

        tracePath(unit, bestX, bestY);
        return 2;
    }

    private static final boolean tracePath(int unit, int x, int y)
    {
        clearMoves(unit);
        byte startCol = unitCol[unit];
        byte startRow = unitRow[unit];
        int lastDir = -1;
        int dir;

        for (; x != startCol || y != startRow; x += dirX(dir), y += dirY(dir))
        {
            int found;
            if ((found = findNodeIndex(closedNodes, closedCount, x, y)) < 0) return false;

            dir = getNodeDir(closedNodes, found);
            if (lastDir < 0 || dir != lastDir) addMove(unit, (byte) x, (byte) y);
            lastDir = dir;
        }

        return true;
    }

    private static final boolean expandNode(int unit, int parent, int fromX, int fromY, int x, int y, int goalX, int goalY, boolean flag)
    {
        if (findNodeIndex(closedNodes, closedCount, x, y) != -1)
        {
            return true;
        }

        if (!canPlaceAt(unitSide[unit], x, y, unit, flag))
        {
            int slot;

            if ((slot = findNodeIndex(openNodes, openCount, x, y)) == -1)
            {
                if (!addNode(parent, fromX, fromY, x, y, goalX, goalY))
                {
                    return false;
                }
            }
            else
            {
                int oldCost = getNodeG(openNodes, slot);
                int newCost;

                // A cheaper route to an open node replaces its costs and direction
                if ((newCost = getNodeG(closedNodes, parent) + 1) < oldCost)
                {
                    long step = getNodeStep(openNodes, slot);
                    long dirFlags = dominantAxisFlags(fromX - x, fromY - y);
                    openNodes[slot] = (long) x << 36 | (long) y << 28 | newCost + step << 20 | newCost << 12 | step << 4 | dirFlags;
                }
            }
        }

        return true;
    }

    private static final boolean addNode(int parent, int fromX, int fromY, int x, int y, int goalX, int goalY)
    {
        if (openCount == 256)
        {
            return false;
        }

        int penalty;

        if (fromX == pendingF && fromY == pendingG && x == pendingD && y == pendingE)
        {
            penalty = 1;
        }
        else
        {
            penalty = 4;
        }

        int parentDir = parent < 0 ? 0 : getNodeDir(closedNodes, parent);
        long dirBits;

        if ((dirBits = dominantAxisFlags(fromX - x, fromY - y)) != parentDir)
        {
            penalty++;
        }

        long gCost = parent == -1 ? 0 : getNodeG(closedNodes, parent) + penalty;
        int dx;
        int dy;
        long hCost = ((dx = x - goalX) < 0 ? -dx : dx) + ((dy = y - goalY) < 0 ? -dy : dy);
        openNodes[openCount] = (long) x << 36 | (long) y << 28 | gCost + hCost << 20 | gCost << 12 | hCost << 4 | dirBits;
        openCount++;
        return true;
    }

    private static final int popOpenNode(int index)
    {
        if (closedCount == 256)
        {
            return -1;
        }

        long node = openNodes[index];

        if (openCount > index + 1)
        {
            shiftLongs(openNodes, index + 1, openCount - index - 1);
        }

        openCount--;
        closedNodes[closedCount] = node;
        closedCount++;
        return closedCount - 1;
    }

    private static final int findMinIndex(long[] nodes, int count)
    {
        int minCost = Integer.MAX_VALUE;
        int best = -1;

        for (int k = count - 1; k >= 0; k--)
        {
            int cost;

            if ((cost = getNodeCost(nodes, k)) < minCost)
            {
                minCost = cost;
                best = k;
            }
        }

        return best;
    }

    private static final int findNodeIndex(long[] nodes, int count, int x, int y)
    {
        for (int k = count - 1; k >= 0; k--)
        {
            if (getNodeX(nodes, k) == x && getNodeY(nodes, k) == y)
            {
                return k;
            }
        }

        return -1;
    }

    // Node layout: x at bit 36, y at 28, total cost at 20, path cost at 12, heuristic at 4, direction in the low 4 bits.
    private static final int getNodeX(long[] nodes, int index)
    {
        return (int) ((0xff000000000L & nodes[index]) >> 36);
    }

    private static final int getNodeY(long[] nodes, int index)
    {
        return (int) ((0xff0000000L & nodes[index]) >> 28);
    }

    private static final int getNodeCost(long[] nodes, int index)
    {
        return (int) ((0xff00000L & nodes[index]) >> 20);
    }

    private static final int getNodeG(long[] nodes, int index)
    {
        return (int) ((0xff000L & nodes[index]) >> 12);
    }

    private static final int getNodeStep(long[] nodes, int index)
    {
        return (int) ((0xff0L & nodes[index]) >> 4);
    }

    private static final int getNodeDir(long[] nodes, int index)
    {
        return (int) (0xfL & nodes[index]);
    }

    public static final boolean isKeyCode89(int key)
    {
        if (key == 89)
        {
            return true;
        }

        return false;
    }

    public static final boolean isKeyCode91(int key)
    {
        if (key == 91)
        {
            return true;
        }

        return false;
    }

    public static final void setCurrentLevel(int level)
    {
        queueWave(level, true, false);
        selectedItem = level;
        activeItem = level;
        inputLocked = true;
        setPendingKey(80);
    }

    public static final void resetGameState(boolean flag)
    {
        eventBits = 67108863;
        moveProgress(Integer.MAX_VALUE);
        keyState = -1;
        savedFlagB = -1;
        savedFlagC = -1;

        if (!flag)
        {
            cellCount = -1;
            cursorX = -1;
        }
    }

    public static final boolean isNoneSelected()
    {
        for (int i = 4; --i >= 0;)
        {
            if (lineupSlot(difficulty, i) >= 0)
            {
                return false;
            }
        }

        return true;
    }

    public static final boolean hasActiveSelection()
    {
        for (int i = 4; --i >= 0;)
        {
            byte cell;
            if ((cell = lineupSlot(difficulty, i)) >= 0
                && !isBitC(attackCooldown[cell]))
            {
                return true;
            }
        }

        return false;
    }

    public static final void renderSelection()
    {
        if (dirRight > 0 && dirFire < 0)
        {
            int target = hitCount - dirRight + 1;
            for (int row = 1; dirFire < 0 && row <= 4; row++)
            {
                for (int col = 0; dirFire < 0 && col <= 6; col++)
                {
                    int index = toIndex(col, row);
                    if (bufferD[index] == target)
                    {
                        alignByte = (byte) row;
                        dirFire = (byte) col;
                    }
                }
            }
        }

        int scroll = scrollBy(screenWidth, 0, 400);

        long packed = drawPanel(true, false, getString(214), getLabel(dirFire, alignByte), false, (byte) 2, false, false, true, scroll, scroll, false);
        drawPackedAt(4503771435499674L, scroll, 0);

        Graphics graphics = AppTHQPrison.graphics;
        int left = unpackLeft(packed);
        int top = unpackTop(packed);
        int width = unpackWidth(packed);
        int heightValue = unpackHeight(packed);
        int translated;

        if ((translated = keyCodeByte >= 0 ? 1 : 0) != 0)
        {
            graphics.translate(left, top);
        }
        else
        {
            pushClip(left, top, width, heightValue);
        }

        if (keyCodeByte >= 0)
        {
            drawTitle(width, heightValue);
        }
        else if (dirLeft >= 0)
        {
            drawSubtitle(width, heightValue);
        }
        else if (dirUp >= 0)
        {
            drawIcon(graphics, width);
        }
        else if (dirRight >= 0)
        {
            drawPreview(graphics, width, heightValue, false);
        }
        else if (altDirection2 >= 0 || altDirection >= 0)
        {
            boolean altFirst = altDirection2 >= 0;
            drawUpgradeIcon(graphics, width, heightValue >> 1, altFirst, altFirst ? altDirection2 : altDirection);
        }

        if (translated != 0)
        {
            graphics.translate(-left, -top);
        }
        else
        {
            popClip();
        }

        popClip();
        finishFade(true);
        markDirty(true);
    }

    public static final boolean hasExtraLives2()
    {
        if (dirRight > 1)
        {
            return true;
        }

        return false;
    }

    public static final void decrementLives()
    {
        dirRight--;
    }

    public static final void applyPending()
    {
        if (dirDown >= 0)
        {
            clearUnit(dirDown);
        }
    }

    public static final void clearSelection()
    {
        dirFire = alignByte = dirDown = -1;
        deadline = getTicks();
    }

    public static final boolean isDirectionSet()
    {
        if (keyCodeByte >= 0)
        {
            return true;
        }

        return false;
    }

    public static void commitDirection()
    {
        currentLevel = keyCodeByte;
        resetSession();
    }

    private static final void drawIcon(Graphics graphics, int x)
    {
        if (dirDown < 0)
        {
            dirDown = (byte) createRandomUnit(0 + dirUp, 2);
        }

        byte dir = dirDown;
        drawUnit(graphics, dir, slotState[dir], x >> 1, centerOffset(8), false, false, true);
    }

    public static final boolean hasNoInput()
    {
        if (keyCodeByte < 0
            && dirLeft < 0
            && dirUp < 0
            && dirRight < 0
            && altDirection2 < 0
            && altDirection < 0)
        {
            return false;
        }

        return true;
    }

    public static final int loadNextState(byte[] data, int pos)
    {
        int next = writeByte(data, writeByte(data, writeByte(data, writeByte(data, pos, (int) keyState), hitCount), (int) savedFlagB), (int) savedFlagC);

        for (int n = 4; --n >= 0;)
        {
            next = writeByte(data, next, (int) hintTiles[n]);
        }

        return writeInt(data, writeInt(data, next, cursorX), cellCount);
    }

    public static final int readHeader(byte[] data, int pos)
    {
        keyState = readByte(data, pos);
        pos++;

        moveProgress(readByte(data, pos));
        pos++;
        savedFlagB = readByte(data, pos);
        pos++;
        savedFlagC = readByte(data, pos);
        pos++;

        for (int n = 4; --n >= 0;)
        {
            hintTiles[n] = readByte(data, pos);
            pos++;
        }

        cursorX = readInt(data, pos);
        pos += 4;
        cellCount = readInt(data, pos);
        pos += 4;

        return pos;
    }

    public static final boolean isOne(int i) {
        return i == 1;
    }

    public static boolean hasCursorBit(int bit) {
        return (cursorX & (1 << bit)) != 0;
    }

    public static boolean hasCellCountBit(int bit) {
        return (cellCount & (1 << bit)) != 0;
    }

    public static void setCursorBit(int bit) {
        cursorX |= 1 << bit;
    }

    public static void setCellCountBit(int bit) {
        cellCount |= 1 << bit;
    }

    // Grants at most one reward at the end of a level: a level unlock, a bonus, an extra or progress.
    public static final void evaluateLevelEnd() {
        // Clear every result marker first. getLabel picks the first one that is 0 or more, so a
        // stale marker from an earlier call would win.
        keyCodeByte = -1;
        dirLeft = -1;
        dirUp = -1;
        dirRight = -1;
        dirDown = -1;
        altDirection = -1;
        altDirection2 = -1;
        boolean unlocked = false;
        int next;
        // Only levels 1 to 3 can be unlocked here, so levelValues needs at least 4 entries.
        if (currentLevel < 3 && !isBitA(next = currentLevel + 1) && cash >= levelValues[next]) {
            setBitA(next);
            keyCodeByte = (byte) next;
            unlocked = true;
        }
        // Bonuses are tried in index order, and the break grants at most one. Bonus 0 only sets
        // its bit and moves no progress.
        for (int bonus = 0; bonus < 4; bonus++) {
            if (!unlocked && !isBitB(bonus) && currentLevel >= featureUnlockLevels[bonus] && cash >= featureValues[bonus]) {
                setBitB(bonus);
                if (bonus == 1) {
                    // max keeps progress from dropping when hitCount is already past the bonus
                    // threshold.
                    moveProgress(max(hitCount, progressBonus1));
                } else if (bonus == 2) {
                    moveProgress(max(hitCount, progressBonus2));
                } else if (bonus == 3) {
                    moveProgress(max(hitCount, progressBonus3));
                }
                dirLeft = (byte) bonus;
                unlocked = true;
                break;
            }
        }
        for (int extra = 0; extra < 3; extra++) {
            if (!unlocked && !isBitC(extra) && currentLevel >= itemUnlockLevels[extra] && cash >= itemValues[extra]) {
                setBitC(extra);
                dirUp = (byte) extra;
                unlocked = true;
                break;
            }
        }
        // Score rewards apply only while progress is below its cap. Example: target 20 gives +2
        // from score 30 (20*150/100) and +1 from 20 to 29.
        if (!unlocked && hitCount < hitCount2) {
            int level = currentLevel;
            byte target = levelTarget(level);
            if (levelScore >= target * 150 / 100) {
                // moveProgress returns the real change after clamping, so near the cap this can be
                // 1 or 0.
                dirRight = (byte) moveProgress(hitCount + 2);
                unlocked = true;
            } else if (levelScore >= target) {
                dirRight = (byte) moveProgress(hitCount + 1);
                unlocked = true;
            }
            // The hint count per level stops at 9.
            if (unlocked && hintTiles[level] < 9) {
                hintTiles[level]++;
            }
        }
        if (!unlocked && hitCount == hitCount2) {
            int level = currentLevel;
            byte target = levelTarget(level);
            // Short-circuit: tryLevelBonus runs only once the target is met, and the hint count
            // rises only if it returns true.
            if (levelScore >= target && (unlocked = tryLevelBonus()) && hintTiles[level] < 9) {
                hintTiles[level]++;
            }
        }
        // With no reward, a result of 80 percent of the target is recorded, at least 1. Example:
        // target 20 gives 16, and target 1 gives 1.
        if (!unlocked && hitCount < hitCount2) {
            int level = currentLevel;
            byte result = (byte) max(1, levelTarget(level) * 80 / 100);
            recordLevelResult(level, result);
        }
    }

    /**
     * Returns the actual change. Example: hitCount 8, hitCount2 9 and i 10 set hitCount to 9 and
     * return 1.
     */
    public static final int moveProgress(int i) {
        int i2 = hitCount;
        hitCount = clamp(i, 0, hitCount2);
        return hitCount - i2;
    }

    /**
     * Side 1 maps to value and side 2 to value + 10, so values must stay within 0 to 9 to keep
     * sides apart. Example: value 3 on side 2 gives 13.
     */
    public static final int toIndex(int value, int side) {
        return value + ((side - 1) * 10);
    }

    public static final void setBitC(int bit) {
        savedFlagC = (byte) (savedFlagC | (1 << bit));
    }

    public static final boolean isBitC(int bit) {
        return (savedFlagC & (1 << bit)) != 0;
    }

    public static final void setBitB(int bit) {
        savedFlagB = (byte) (savedFlagB | (1 << bit));
    }

    public static final boolean isBitB(int bit) {
        return (savedFlagB & (1 << bit)) != 0;
    }

    /**
     * board goes to toIndex as the value and bit as the side. True when that bufferD entry is
     * greater than hitCount.
     */
    public static final boolean isReached(byte bit, int board) {
        return bufferD[toIndex(board, bit)] > hitCount;
    }

    public static final void setBitA(int bit) {
        keyState = (byte) (keyState | (1 << bit));
    }

    public static final boolean isBitA(int bit) {
        return (keyState & (1 << bit)) != 0;
    }

    /**
     * True while the bit for the current level is still clear in keyState.
     */
    public static final boolean canAct() {
        return !isBitA(currentLevel);
    }

    public static void resetState() {
        // Bit 0 is preset in keyState, savedFlagB and savedFlagC, so level 0, bonus 0 and extra 0
        // count as granted and evaluateLevelEnd never awards them.
        keyState = 1;
        hitCount = 0;
        savedFlagB = 1;
        savedFlagC = 1;
        // Only the first 4 hint entries are cleared.
        int i = 4;
        while (--i >= 0) {
            hintTiles[i] = 0;
        }
        // 3 sets bits 0 and 1. 5 sets bits 0 and 2.
        cursorX = 3;
        cellCount = 5;
    }

    /**
     * The difficulty parameter hides the static field of the same name. Markers are checked in
     * fixed order, and altDirection2 comes before altDirection.
     */
    public static final String getLabel(int set, int difficulty) {
        int index;
        if (keyCodeByte >= 0) {
            index = 289 + keyCodeByte;
        } else if (dirLeft >= 0) {
            index = 228 + dirLeft;
        } else if (dirUp >= 0) {
            index = 296 + dirUp;
        } else if (altDirection2 >= 0) {
            index = 393 + altDirection2;
        } else if (altDirection >= 0) {
            index = 402 + altDirection;
        } else {
            // Used only when every marker is negative.
            index = 353 + toIndex(set, difficulty);
        }
        return getString(index);
    }

    /**
     * Each call moves to the next slot and sets one marker family. All others are reset to -1
     * first.
     */
    public static final void advanceCycle() {
        cheatSlot = (cheatSlot + 1) % 66;
        keyCodeByte = -1;
        dirLeft = -1;
        dirUp = -1;
        dirFire = -1;
        alignByte = -1;
        dirRight = -1;
        altDirection2 = -1;
        altDirection = -1;
        switch (cheatSlot) {
            case 0:
                keyCodeByte = 0;
                break;
            case 1:
                keyCodeByte = 1;
                break;
            case 2:
                keyCodeByte = 2;
                break;
            case 3:
                keyCodeByte = 3;
                break;
            case 4:
                dirLeft = 2;
                break;
            case 5:
                dirLeft = 1;
                break;
            case 6:
                dirLeft = 2;
                break;
            case 7:
                dirLeft = 3;
                break;
            case 8:
                dirUp = 0;
                break;
            case 9:
                dirUp = 1;
                break;
            case 10:
                dirUp = 2;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // Slots 11 to 50 give dirFire 0 to 9, with alignByte 1 to 4 for each block of ten.
                // Example: slot 34 gives dirFire 3 and alignByte 3.
                dirFire = (byte) (0 + cheatSlot - 11);
                alignByte = 1;
                dirRight = 1;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                dirFire = (byte) (0 + cheatSlot - 21);
                alignByte = 2;
                dirRight = 1;
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                dirFire = (byte) (0 + cheatSlot - 31);
                alignByte = 3;
                dirRight = 1;
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                dirFire = (byte) (0 + cheatSlot - 41);
                alignByte = 4;
                dirRight = 1;
                break;
            default:
                break;
        }
        // Slot 60 falls into the first branch, so altDirection only takes 1 to 5, for slots 61 to
        // 65. The modulus keeps cheatSlot below 66.
        if (cheatSlot >= 51 && cheatSlot <= 60) {
            altDirection2 = (byte) (cheatSlot - 51);
        } else if (cheatSlot >= 60 && cheatSlot <= 66) {
            altDirection = (byte) (cheatSlot - 60);
        }
    }

    /**
     * Moves buf[index .. index+count-1] one place left. index must be at least 1, and the last
     * slot keeps its old value.
     */
    public static final void shiftLongs(long[] buf, int index, int count) {
        int end = index + count;
        for (int i = index; i < end; i++) {
            buf[i - 1] = buf[i];
        }
    }

    /**
     * Moves buf[0 .. index+count-1] one place right. It walks downward so no value is overwritten
     * before it is copied. buf[0] keeps its value, and buf must hold index+count+1 entries.
     */
    public static final void shiftBytes(byte[] buf, int index, int count) {
        int index2 = index + count + 1;
        while (true) {
            index2--;
            if (index2 > 0) {
                buf[index2] = buf[index2 - 1];
            } else {
                return;
            }
        }
    }

    /**
     * Checks bits 0 to max inclusive and returns -1 when all are set. Example: value 7 with max 5
     * gives 3.
     */
    public static final int findFirstZeroBit(int value, int max) {
        for (int i = 0; i <= max; i++) {
            if ((value & (1 << i)) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 only for 0. Bit 31 is found too, since 1 << 31 is the sign bit.
     */
    public static final int findLowestSetBit(int value) {
        for (int i = 0; i < 32; i++) {
            if ((value & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * bit is a mask, not a bit index.
     */
    public static final boolean testBit(int[] values, int index, int bit) {
        return (values[index] & bit) != 0;
    }

    /**
     * snapshot[index] receives frameValue only when record is set and the bit actually changes.
     */
    public static final void setBitWithRecord(int[] values, int index, int bit, boolean set, boolean record, int[] snapshot,
                                              int frameValue) {
        if (record && (((values[index] & bit) != 0) != set)) {
            snapshot[index] = frameValue;
        }
        if (set) {
            values[index] = values[index] | bit;
        } else {
            values[index] = values[index] & (bit ^ -1);
        }
    }

    /**
     * Fills indexes 0 to count-1. A count of 0 or less writes nothing.
     */
    public static final void fillBytes(byte[] buf, int count, byte value) {
        int i = count;
        while (true) {
            i--;
            if (i >= 0) {
                buf[i] = value;
            } else {
                return;
            }
        }
    }

    public static final int randomTableValue(int rec, int field, int frame1, int frame2) {
        int low = readRecordValue(rec, field, frame1);
        int diff = readRecordValue(rec, field, frame2) - low;
        // randomMod is not called when both frames give the same value.
        return low + (diff == 0 ? 0 : randomMod(diff));
    }

    // Splits the value into decimal digits and marks the digits that changed against the previous ones.
    public static final void diffDigits(byte[] newDigits, byte[] oldDigits, int[] dirtyFlags, int length, int divisor) {
        int remainder = 0;
        int oldRemainder = 0;
        // Digits are read from the millions place down, so length must be at most 7: at i = 7
        // shift is 0 and the division throws. Example: 1234567 with length 7 gives 1, 2, 3, 4, 5,
        // 6, 7.
        int shift = 1000000;
        for (int i = 0; i < length; i++) {
            byte old = newDigits[i];
            byte digit = (byte) ((divisor / shift) % 10);
            // remainder records whether the old number had a non-zero digit at or before this
            // place. oldRemainder records the same for the new number.
            if (old > 0) {
                remainder = 1;
            }
            if (digit > 0) {
                oldRemainder = 1;
            }
            // A zero that stays zero is still marked when it turns from a leading zero into an
            // inner one, or back.
            if (old != digit || (old == 0 && digit == 0 && remainder != oldRemainder)) {
                // Marks grow toward the front: length 7 gives 14 at i 0 and 2 at i 6. A mark of -1
                // means unchanged.
                dirtyFlags[i] = (length - i) << 1;
            } else {
                dirtyFlags[i] = -1;
            }
            oldDigits[i] = old;
            newDigits[i] = digit;
            shift /= 10;
        }
    }

    public static final int addShifted(int x, int r, int c) {
        // Same as addDelta with r shifted by 128.
        return x + sinTimes(r + 128, c);
    }

    public static final int addDelta(int x, int r, int c) {
        return x + sinTimes(r, c);
    }

    public static final long squaredDistance(int x1, int x2, int y1, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (dx * dx) + (dy * dy);
    }

    public static final int stepTowardsA(int from, int to, int time, int maxTime) {
        // time is clamped, so the angle stops at 384 + 256 = 640. maxTime must not be zero.
        // Example: maxTime 20 and time 10 give angle 512.
        int t = min(time, maxTime);
        int dist = to - from;
        int dist2 = dist < 0 ? -dist : dist;
        return from + sign(dist) * (sinTimes((384 + ((t * 256) / maxTime)), dist2) + dist2) / 2;
    }

    public static final int stepTowardsB(int from, int to, int time, int maxTime) {
        // The angle runs from 384 to 512 as time goes from 0 to maxTime.
        int t = min(time, maxTime);
        int dist = to - from;
        int dist2 = dist < 0 ? -dist : dist;
        return from + ((dist2 + sinTimes((384 + ((t * 128) / maxTime)), dist2)) * sign(dist));
    }

    public static final int stepTowardsC(int from, int to, int time, int maxTime) {
        // The angle runs from 0 to 128.
        int t = min(time, maxTime);
        int dist = to - from;
        int dist2 = dist < 0 ? -dist : dist;
        return from + (sinTimes(((t * 128) / maxTime), dist2) * sign(dist));
    }

    public static final void resetAll() {
        clearMasks();
        resetScroll();
        resetStats();
        buildBitTable();
        resetState();
        clearEntries();
    }

    public static final void clearMasks() {
        coins = 0;
        cameraY2 = 0;
    }

    public static final void setFlagI(int bit, boolean enabled) {
        // While debugFlagEnabled is true, the setters ignore changes and the getters report false.
        if (isDemoEnabled()) {
            return;
        }
        if (enabled) {
            coins |= 1 << bit;
        } else {
            coins &= (1 << bit) ^ -1;
        }
    }

    public static final boolean isFlagI(int bit) {
        return !isDemoEnabled() && (coins & (1 << bit)) != 0;
    }

    public static final void setFlagJ(int bit, boolean enabled) {
        if (isDemoEnabled()) {
            return;
        }
        if (enabled) {
            cameraY2 |= 1 << bit;
        } else {
            cameraY2 &= (1 << bit) ^ -1;
        }
    }

    public static final boolean isFlagJ(int bit) {
        return isFlagI(bit) && (cameraY2 & (1 << bit)) != 0;
    }

    // Writes the game state into the buffer starting at the given offset and returns the offset after it.
    public static final int transformBytes(byte[] buf, int seed) {
        // Writes nothing and returns seed unchanged.
        if (isDemoEnabled()) {
            return seed;
        }
        // The layout is positional only, with no lengths or tags, so the order and width of every
        // write is the format. The header constant goes first.
        int v = writeInt(buf, seed, 100076);
        v = writeInt(buf, v, playTime);
        v = writeInt(buf, v, sessionTime);
        v = writeInt(buf, v, idleTime);
        v = writeInt(buf, v, score);
        v = writeByte(buf, v, difficulty);
        v = writeInt(buf, v, money);
        v = writeByte(buf, v, soundLevel);
        v = writeByte(buf, v, musicLevel);
        v = writeByte(buf, v, vibrationMode);
        v = writeByte(buf, v, languageIndex);
        v = writeInt(buf, v, highScore);
        v = writeByte(buf, v, selectedSlot);
        v = writeInt(buf, v, kills);
        v = writeByte(buf, v, stageIndex);
        v = writeInt(buf, v, escapes);
        v = writeInt(buf, v, guardsKnockedOut);
        v = writeInt(buf, v, keysFound);
        v = writeInt(buf, v, doorsOpened);
        v = writeInt(buf, v, alarmsRaised);
        v = writeInt(buf, v, itemsUsed);
        v = writeInt(buf, v, distanceWalked);
        v = writeInt(buf, v, timesCaught);
        v = writeInt(buf, v, bonusScore);
        v = writeInt(buf, v, cameraX);
        v = writeByte(buf, v, cameraMode);
        v = writeByte(buf, v, cameraZoom);
        v = writeByte(buf, v, cameraTarget);
        v = writeByte(buf, v, (int) viewMode);
        v = writeInt(buf, v, cameraY);
        v = writeInt(buf, v, cameraSpeed);
        int cell = AppTHQPrison.cellCount2;
        // Cells and units are written from the highest index down to 0.
        while (--cell >= 0) {
            // Each cell holds 81 grid bytes, then 10 entries of 5 bytes and 3 ints, then 5 bytes.
            int k = 81;
            while (--k >= 0) {
                v = writeByte(buf, v, (int) cellGrid[cell][k]);
            }
            int j = 10;
            while (--j >= 0) {
                v = writeByte(buf, v, (int) cellData[cell][j]);
                v = writeByte(buf, v, (int) cellColors[cell][j]);
                v = writeByte(buf, v, (int) cellStates[cell][j]);
                v = writeByte(buf, v, (int) tileValues[cell][j]);
                v = writeByte(buf, v, (int) cellTimes[cell][j]);
                v = writeInt(buf, v, cellX[cell][j]);
                v = writeInt(buf, v, cellY[cell][j]);
                v = writeInt(buf, v, gridScore[cell][j]);
            }
            v = writeByte(buf, v, (int) boardRowFlags[cell]);
            v = writeByte(buf, v, (int) entryLife[cell]);
            v = writeByte(buf, v, (int) entryArg1[cell]);
            v = writeByte(buf, v, (int) entryArg2[cell]);
            v = writeByte(buf, v, (int) durability[cell]);
        }
        v = writeByte(buf, v, campaignStep);
        v = writeByte(buf, v, (int) boardSide);
        v = writeByte(buf, v, (int) currentSide);
        v = writeInt(buf, v, blockFlags);
        int unit = AppTHQPrison.countAs;
        while (--unit >= 0) {
            v = writeInt(buf, v, slotState[unit]);
            v = writeByte(buf, v, (int) itemKinds[unit]);
            v = writeByte(buf, v, (int) keyStates[unit]);
            v = writeInt(buf, v, hpValues[unit]);
            v = writeInt(buf, v, unitX[unit]);
            v = writeInt(buf, v, enemyX[unit]);
            v = writeInt(buf, v, enemyY[unit]);
            v = writeByte(buf, v, (int) unitCol[unit]);
            v = writeByte(buf, v, (int) unitRow[unit]);
            v = writeByte(buf, v, (int) enemyKind[unit]);
            v = writeByte(buf, v, (int) unitSide[unit]);
            // Units up to cursor add a second block and units up to activeEnd a third, so record
            // size varies with those two values.
            if (unit <= cursor) {
                v = writeInt(buf, v, unitPosX[unit]);
                v = writeInt(buf, v, unitPosY[unit]);
                v = writeInt(buf, v, unitDestX[unit]);
                v = writeInt(buf, v, unitDestY[unit]);
                v = writeByte(buf, v, (int) unitKind[unit]);
                v = writeByte(buf, v, (int) colorCells[unit]);
                v = writeByte(buf, v, (int) itemLevel[unit]);
                v = writeInt(buf, v, enemyBirth[unit]);
                v = writeInt(buf, v, frameIndexes[unit]);
                v = writeInt(buf, v, frameDelays[unit]);
                v = writeInt(buf, v, itemSpeed[unit]);
                v = writeInt(buf, v, itemLife[unit]);
                v = writeByte(buf, v, (int) cellPhase[unit]);
                int sc = 16;
                while (--sc >= 0) {
                    v = writeByte(buf, v, (int) animFrames[unit][sc]);
                    v = writeByte(buf, v, (int) animCells[unit][sc]);
                }
                v = writeInt(buf, v, actionCode[unit]);
                v = writeInt(buf, v, actionTime[unit]);
                v = writeInt(buf, v, animTicks[unit]);
                v = writeByte(buf, v, (int) unitPartner[unit]);
            }
            if (unit <= activeEnd) {
                v = writeByte(buf, v, (int) attackCooldown[unit]);
                v = writeByte(buf, v, (int) cmdOrderA[unit]);
                // getLevel results are stored through writeByte.
                v = writeByte(buf, v, (int) getLevel(unitX2, unit));
                v = writeByte(buf, v, (int) getLevel(unitY2, unit));
                v = writeByte(buf, v, (int) getLevel(accelZ, unit));
                v = writeByte(buf, v, (int) noiseTable[unit]);
                v = writeByte(buf, v, (int) cmdOrderB[unit]);
                v = writeByte(buf, v, (int) cmdOrderC[unit]);
                v = writeByte(buf, v, (int) cmdOrderD[unit]);
                v = writeByte(buf, v, (int) cmdOrderE[unit]);
                v = writeByte(buf, v, (int) structureHpA[unit]);
                v = writeByte(buf, v, (int) itemLocked[unit]);
                v = writeByte(buf, v, (int) pieceLevels[unit]);
                v = writeByte(buf, v, (int) pieceKinds[unit]);
                v = writeInt(buf, v, spriteOffsets[unit]);
                v = writeByte(buf, v, (int) pieceStates[unit]);
                v = writeByte(buf, v, (int) flagTable[unit]);
            }
        }
        return v;
    }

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
        if (getCurrentIndex() != 94) {
            dayTime = 512;
        }
    }

    private static int getElapsed() {
        return getTicks() - transitionStartTime;
    }

    public static final void startDayTransition(int from, int to, int duration) {
        transitionFrom = from;
        transitionTo = to;
        transitionDuration = duration;
        transitionStartTime = getTicks();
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
            setRandomSeed((elapsed >> 9) * 11003781);
            int wave;
            int waveAbs = (wave = sinTimes(nextRandom() >> 3 & 0xFF, 512)) < 0 ? -wave : wave;
            if (waveAbs < flashChance) {
                // flashLevel is 0..127; on even frames it is halved, which makes the flash
                // flicker.
                flashLevel = flashTime >> 1 & 0x7F;
                int flash = (frameCounter & 1) == 0 ? flashLevel >> 1 : flashLevel;
                top = interpolateColor(top, 0x236789, flash << 1);
                bottom = interpolateColor(bottom, 0x122838, flash << 1);
                boltX = nextRandom() >> 3 & 0xFF;
                boltY = nextRandom() >> 3 & 0xFF;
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
            setRandomSeed(212577482);
            // A 240x320 screen gives 76800 / 700 = 109 stars.
            int numStars = screenWidth * screenHeight / 700;
            // Stars lie in the top 5/8 of the screen; on a 320-pixel screen that is y below 200.
            int horizon = (screenHeight * 5) >> 3;
            for (int k = 0; k < numStars; k++) {
                int x = nextRandom() % screenWidth;
                int y;
                int skyColor = interpolateColor(top, bottom, fixedMul(fixedDivSmall(y = nextRandom() % horizon, screenHeight), 1044480) >> 12);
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
            if (((coin = nextRandom() & 1) < 0 ? -coin : coin) == 0 && (sinceLightning > 500 || sinceLightning < 0)) {
                lastLightningTime = elapsed;
                drawZigzag(g, lightningX, lightningY, nextRandom() % 32 - 16, screenHeight - lightningY - 16, 3, false);
                sinceLightning = 0;
                lightningActive = true;
            }
        }
        // A bolt is redrawn for 250 units after it strikes, and only in storm phase.
        if (sinceLightning < 250 && sinceLightning > 0 && phase > 768 && lightningActive) {
            drawZigzag(g, lightningX, lightningY, nextRandom() % 32 - 16, screenHeight - lightningY - 16, 3, false);
        }
        drawSprite(g, 139, 0, screenHeight, 0);
        drawSprite(g, 139, screenWidth - 88, screenHeight, 1);
        drawSprite(g, 143, screenWidth >> 1, screenHeight);
        if (phase > 600) {
            // The fixed seed makes the rain pattern repeat, animated only by elapsed.
            setRandomSeed(15049851);
            int len = max(screenWidth, screenHeight) + 64;
            // Rain thickens with phase; phase 1024 gives 80 * 424 >> 9 = 66 drops.
            int numDrops = 80 * (phase - 600) >> 9;
            setColor(g, 0x2F5469);
            for (int q = 0; q < numDrops; q++) {
                int dropSeed;
                int baseY2 = ((((dropSeed = elapsed / ((nextRandom() & 1) + 2) + (nextRandom() >> 3)) & 0xFF) * len) >> 8) - 32;
                int offsetX3 = ((nextRandom() >> 3) + (dropSeed >> 8) * q * 20) % len - (len >> 1);
                drawLine(g, baseY2 + offsetX3, baseY2, baseY2 + 32 + offsetX3 + (nextRandom() >> 2) % 10, baseY2 + 32 + (nextRandom() >> 2) % 10);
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
            int off2 = (nextRandom() >> 3) % 8 - 4;
            if (numOffshoots > 0 && i - offshootIntv8 > segIntv6) {
                int offLen9 = nextRandom() % 16 + 8;
                if ((nextRandom() >> 4 & 0xFF) > 128) offLen9 = -offLen9;
                // Branches are drawn with zero offshoots on the other axis, so recursion goes one
                // level deep.
                drawZigzag(g, cx22, cy22, nextRandom() % 16, offLen9, 0, !invert);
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
        setRandomSeed(colr5);
        int tDif5;
        // The base sprite frame advances every 256 elapsed units and cycles through 5.
        int n5 = ((tDif5 = getElapsed()) >> 8) % 5;
        for (int k = hgt9; k > 0; k--) {
            drawSprite(gg7, 145, x99 + sinTimes((nextRandom() & 0xFF) + (tDif5 >> 4), 16),
                    y99 + (sinTimes((nextRandom() & 0xFF) + (tDif5 >> 2), 4) - k * 16 / hgt9), n5 + k);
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
    public static final void loadRowPairs(final int row, final long[] dest) {
        int col = 4;
        // Fills columns 3 down to 0, so entries 0 to 7 of dest are written.
        while (--col >= 0) {
            computeSlotPair(col, row, dest);
        }
    }

    /**
     * Stores the two edge vectors of the direction cone for one quadrant.
     */
    public static final void computeSlotPair(int col, int row, long[] dest) {
        // The cone is centred on col * 128 and spans row units, half on each side. For example,
        // col 2 and row 64 give start 224 and end 288.
        int size = (col << 7);
        int start = size - (row >> 1);
        int end = start + row;
        int x1 = addShifted(0, start, 65536);
        int y1 = addDelta(0, start, 65536);
        int x2 = addShifted(0, end, 65536);
        int y2 = addDelta(0, end, 65536);
        // The y half is masked so that a negative y does not sign-extend over the x held in the
        // high 32 bits.
        long slot1 = (long) x1 << 32 | y1 & 0xffffffffL;
        long slot2 = (long) x2 << 32 | y2 & 0xffffffffL;
        // Each column owns two adjacent entries, so dest must hold at least 8 values.
        dest[(col << 1)] = slot1;
        dest[(col << 1) + 1] = slot2;
    }

    public static final boolean isCodeKind(final byte kind) {
        if ((kind == 0) ||
            (kind == 2) ||
            (kind == 5) ||
            (kind == 6) ||
            (kind == 7) ||
            (kind == 3) ||
            (kind == 4) ||
            (kind == 8)
        ) {
            return true;
        }
        return false;
    }

    public static final void chooseMove() {
        if (currentSide == activeSide) {
            moveBack();
            return;
        }
        moveFromIndex();
    }

    public static final void moveBack() {
        int i1;
        i1 = cellCount2 - 3;
        // Scans backwards from cellCount2 - 3 for the last entry with a non-negative value. It
        // falls back to defaultIndex when none is found or the hit equals activeSide.
        while ((i1 >= 0) && (entryLife[i1] < 0)) {
            --i1;
        }
        if ((i1 < 0) || (entryLife[i1] < 0) || (i1 == activeSide)) {
            i1 = defaultIndex;
        }
        byte i = entryLife[i1];
        byte lo = entryLife[i1];
        applyMove(i, lo);
    }

    public static final void moveFromIndex() {
        int i1;
        // A negative result means no slot, and nothing is selected.
        if ((i1 = findFreeSlot2(currentSide)) >= 0) {
            applyMove(-1, i1);
        }
    }

    public static final void resetTables() {
        loadRowPairs(SLOT_MAX, bestTimes);
        loadRowPairs(SLOT_B, mixSeedB);
    }

    /**
     * Set cursor coordinates.
     */
    public static final void setCursorState(int slotIndex, int index, int detectCollision, int maxItems, int col, int row) {
        // Parameters map out of order. index goes to lockFlag, detectCollision to activeUnit, and
        // maxItems to menuState. The byte fields keep only the low 8 bits.
        activeIndex = slotIndex;
        activeUnit = detectCollision;
        menuState = (byte)(maxItems & 0xFF);
        cursorCol = (byte)(col & 0xFF);
        cursorRow = (byte)(row & 0xFF);
        lockFlag = (byte)(index & 0xFF);
    }

    /**
     * Set selection coordinates.
     */
    public static final void setSelection(int x, int y) {
        lastUnit = x;
        selectY = y;
        // projectScaled leaves its result in drawX/drawY. boardX must be assigned before
        // refreshView, which reads it.
        projectScaled(lastUnit, selectY);
        boardX = drawX;
        setBaseY(drawY);
        refreshView();
    }

    /**
     * Refresh the view.
     */
    public static final void refreshView() {
        layoutCentered(boardX, getAdjustedY());
        // This overwrites the clamped drawX/drawY with the projected position. That position is
        // kept in adjustY/adjustZ for updateAnchor.
        projectHalf(drawX, drawY);
        adjustY = drawX;
        adjustZ = drawY;
    }

    /**
     * Clamps the given position so the panel stays inside the buffer; the result is in drawX/drawY.
     */
    public static final void layoutCentered(int i, int j) {
        int lowX;
        // highX is never below lowX, so the clamp range cannot be inverted. For example, bufferW
        // 240 and screenWidth2 176 give a range of -31 to 31.
        int highX = max(lowX = min((bufferW - screenWidth2) >> 1, -((bufferW >> 1) - (screenWidth2 >> 1)) + 1), (bufferW >> 1) - (screenWidth2 >> 1) - 1);
        drawX = clamp(i, lowX, highX);
        int lowY;
        // The vertical range is asymmetric, 32% of bufferH above and 45% below. For example,
        // bufferH 320 and panelHalfHeight 100 give -51 to 93.
        int highY = max(lowY = min((bufferH - panelHalfHeight) >> 1, -(bufferH * 32 / 100 - (panelHalfHeight >> 1)) + 1), bufferH * 45 / 100 - (panelHalfHeight >> 1) - 1);
        drawY = clamp(j, lowY, highY);
    }

    public static final void tryMove(int i) {
        long pos = (((long)(boardX) << 32L) | (getAdjustedY()) & 0xffffffffL);
        long l = pos;
        // For a non-negative bitIndex, this equals (bitIndex + 3) % 4. For example, 1 maps to
        // quadrant 0 and 0 maps to 3.
        final int moveIndex = (bitIndex(i) + 8 - 1) % 4;
        // The cones in bestTimes are tried first. Those in mixSeedB are used only when nothing
        // lies inside the first.
        boolean moved = findBestMove(l, moveIndex, bestTimes, dirX(i), dirY(i));
        if (!moved) {
            moved = findBestMove(l, moveIndex, mixSeedB, dirX(i), dirY(i));
        }
        if (moved) {
            dirty3 = true;
            resetBits();
            resetFlags2();
        }
    }

    /**
     * Picks the nearest piece inside the direction cone and selects it; returns whether one was found.
     */
    public static final boolean findBestMove(long pos, int dir, long[] dirBase, int fromX, int fromY) {
        final long dirA = dirBase[(dir << 1)];
        final long dirB = dirBase[(dir << 1) + 1];
        bitQueried = false;
        bestPiece = -1;
        // These start at their maximums so that the first candidate inside the cone always wins.
        bestCost = 2147483647L;
        bestDistX = Integer.MAX_VALUE;
        bestDistY = Integer.MAX_VALUE;
        final byte candSide = currentSide;
        final boolean highPriority = (flagQueried && (actionCount == -1));
        int i;
        if (candSide == activeSide) {
            for (i = itemStart; i <= lastSlot; i++) {
                if (!isFreePiece(candSide, highPriority, i)) {
                    considerCandidate(true, pos, fromX, fromY, dirA, dirB, i, enemyX[i], enemyY[i]);
                }
            }
        } else {
            final boolean testing = (isDownHeld && (actionCount == -1));
            if (testing || highPriority) {
                // Enemy units are only candidates while down is held or in high-priority mode.
                // They are measured 40 units above their stored y.
                for (i = enemyCount2; --i >= 0; ) {
                    if (isMovablePiece(candSide, i)) {
                        continue;
                    }
                    considerCandidate(true, pos, fromX, fromY, dirA, dirB, i, enemyX[i], enemyY[i] - 40);
                }
            }
            // Only the 10 cells that are in use (not -1) and carry flag 1 can be picked.
            for (i = 10; --i >= 0; ) {
                if (cellData[candSide][i] != -1) {
                    if (testGridCell(candSide, i, 1)) {
                        considerCandidate(false, pos, fromX, fromY, dirA, dirB, i, cellX[candSide][i], cellY[candSide][i]);
                    }
                }
            }
        }
        if (bestPiece != -1) {
            // bitQueried is set when the winner came from the unit arrays, which go through
            // applyMove. Cell entries go through selectPiece.
            if (bitQueried) {
                applyMove(activeIndex, bestPiece);
            } else {
                selectPiece(bestPiece);
            }
            return true;
        }
        return false;
    }

    /**
     * This returns false for a usable piece. A usable piece is alive, on the given side, is the
     * active one when highPriority is set, and has a kind outside 7 to 10.
     */
    private static boolean isFreePiece(final byte candSide, final boolean highPriority, int i) {
        if ((slotState[i] >= 0) &&
            (unitSide[i] == candSide) &&
            ((!highPriority) || (i == activeIndex)) &&
            ((itemKinds[i] < 7) || (itemKinds[i] > 10))
        ) {
            return false;
        }
        return true;
    }

    /**
     * As with isFreePiece, false means the piece may be picked. Every condition must hold for
     * that.
     */
    public static final boolean isMovablePiece(final byte candSide, final int i) {
        if ((slotState[i] >= 0) &&
            (!hasUnitFlag(i, 1024)) &&
            (unitSide[i] == candSide) &&
            ((!flagQueried) || (i == activeIndex)) &&
            ((mode != 2) || (!isUnplaced(i))) &&
            ((mode != 2) || (!isCheckBit(candSide)) || (i >= firstUnitIndex)) &&
            ((mode != 1) || (i == activeIndex) || (activeIndex >= firstUnitIndex))) {
            return false;
        }
        return true;
    }

    private static void considerCandidate(boolean isBestActive, long pos1px, int dx, int dy, long dirA, long dirB, int candIdx, int value, int candVal) {
        long pos2px = (((long)(value) << 32L) | (candVal) & 0xffffffffL);
        // A candidate counts only when it passes the isLeftOf test for the first cone edge and
        // fails it for the second.
        boolean lexLess = (isLeftOf(dirA, pos1px, pos2px, 1)) &&
                                !isLeftOf(dirB, pos1px, pos2px, 1);
        if (!lexLess) {
            return;
        }
        final int adjustedY = getAdjustedY();
        final long magnitude = squaredDistance(value, boardX, candVal, adjustedY);
        // The second weight scales the horizontal offset, the first the vertical one.
        final int x = dy * (value - boardX);
        int absXDelta = ((x < 0) ? (x * -1) : x);
        final int y = dx * (candVal - adjustedY);
        int absYDelta = ((y < 0) ? (y * -1) : y);
        // The sum is computed in long because bestCost comes first, so the Integer.MAX_VALUE
        // starting values cannot overflow. The strict less-than means a tie keeps the earlier
        // candidate.
        if ((magnitude + absXDelta + absYDelta) < (bestCost + bestDistX + bestDistY)) {
            bitQueried = isBestActive;
            bestPiece = candIdx;
            bestCost = magnitude;
            bestDistX = absXDelta;
            bestDistY = absYDelta;
        }
    }

    public static final void selectPiece(int i) {
        byte candSide = currentSide;
        int tx = cellX[candSide][i];
        int ty = cellY[candSide][i];
        projectHalf(tx, ty);
        setSelection(drawX, drawY);
        byte previousFlag = lockFlag;
        // setCursorState stores i in lockFlag as well. The value before the change is compared to
        // decide whether the tile flag needs updating.
        lockFlag = (byte)i;
        setCursorState(activeIndex, i, -1, cellData[candSide][i], cellColors[candSide][i], cellStates[candSide][i]);
        if (lockFlag != previousFlag) {
            updateCurrentTileFlag();
        }
    }

    public static final void applyMove(int fromIdx, int unit) {
        setSelection(unitX[unit], unitY[unit]);
        byte colByte = -1;
        byte rowByte = -1;
        byte kindByte = itemKinds[unit];
        // Kinds 7 to 16 take their tile from the entry table. If no entry refers to the unit, the
        // cursor tile stays at -1.
        if ((kindByte < 7) || (kindByte > 16)) {
            colByte = unitCol[unit];
            rowByte = unitRow[unit];
        } else {
            for (int i = cellCount2; --i >= 0; ) {
                if (entryLife[i] == unit) {
                    colByte = entryArg1[i];
                    rowByte = entryArg2[i];
                    break;
                }
            }
        }
        // A menuState of 7 marks a unit selection. Passing -1 as index sets lockFlag to -1.
        setCursorState(fromIdx, -1, unit, 7, colByte, rowByte);
    }

    public static final void updateAnchor() {
        if (currentSide == activeSide) {
            // On the active side the anchor moves 40% of the way toward the view target each call,
            // otherwise 20%. For example, anchorX 100 and adjustY 200 give 140 here and 120 below.
            setAnchor((anchorX * 60 + adjustY * 40) / 100, (adjustX * 60 + adjustZ * 40) / 100);
            return;
        }
        setAnchor((anchorX * 80 + adjustY * 20) / 100, (adjustX * 80 + adjustZ * 20) / 100);
    }

    public static final void setAnchor(int x, int y) {
        anchorX = x;
        adjustX = y;
        projectScaled(anchorX, adjustX);
        targetViewX = drawX;
        frameCounter = drawY;
    }

    public static final void resetMode() {
        mode = 0;
        onSelectionCleared();
    }

    public static final void tick() {
        int keyFlags;
        // Key moves are taken at most once every 3 ticks, and not while cheatTarget is
        // non-negative.
        if ((cheatTarget < 0) && (currentTick - lastIndex > 2) && ((keyFlags = getKeyFlags(false)) != 0)) {
            tryMove(keyFlags);
            lastIndex = currentTick;
            resetState3();
        }
        // Fire is only handled while actionCount is -1.
        if (actionCount == -1) {
            if (!isKey8Pressed()) {
                return;
            }
            handleMode();
            resetKeys();
            resetState3();
        }
    }

    private static final void handleMode() {
        if (mode == 0) {
            if (menuState == 7) {
                // Selecting a unit from the other side makes it the active one. updateState2 then
                // picks mode 2 for indices at or above firstUnitIndex and mode 1 below.
                if (currentSide != activeSide) {
                    activeIndex = activeUnit;
                    if (activeIndex >= 0) {
                        updateState2();
                    }
                }
            }
        } else if (mode == 2) {
            handleTarget();
        } else if (mode == 1) {
            handleSelection();
        }
    }

    private static void handleSelection() {
        byte b = menuState;
        if (b == 7) {
            if (activeIndex == activeUnit) {
                clearSelection2();
            }
        } else if (b == 0) {
            resetOrders();
            int x = cellX[currentSide][0];
            int y = cellY[currentSide][0];
            projectHalf(x, y);
            pointCursorAt(drawX, drawY, true, true);
        } else {
            int i = activeIndex;
            if (isLocked(i)) {
                return;
            }
            byte b2 = toMoveFlags(menuState);
            boolean moved = moveUnitAndMark(i, cursorCol, cursorRow, b2);
            byte b3 = 0;
            if (moved) {
                clearSelection2();
                enemyKind[i] = lockFlag;
                b3 = lockFlag;
                moved = true;
            } else if (b == 2 || b == 3 || b == 4) {
                clearSelection2();
                flagTable[i] = lockFlag;
                b3 = lockFlag;
                retreatUnit(i);
                moved = true;
            }
            if (moved) {
                // Units of kind 3 keep flag 512.
                if (unitKind[i] != 3)
                    setClockTimer(i, 512, false, false);
                canRedo = true;
                // lockFlag is -1 after a unit selection, and the guard keeps that negative value
                // out of the cellX/cellY index.
                if (b3 >= 0) {
                    int cx = cellX[currentSide][b3];
                    int cy = cellY[currentSide][b3];
                    projectHalf(cx, cy);
                    pointCursorAt(drawX, drawY, isCodeKind(b), true);
                }
            }
        }
    }

    private static void handleTarget() {
        int i = activeIndex;
        if (activeUnit >= 0) {
            if (activeUnit == i) {
                clearSelection2();
                return;
            }
            if (isMovablePiece(unitSide[i], i))
                return;
            pushUnit(i, activeUnit);
            clearSelection2();
            int cx = enemyX[activeUnit];
            // Target units are pointed at 48 units above their stored y.
            int cy = enemyY[activeUnit] - 48;
            projectHalf(cx, cy);
            pointCursorAt(drawX, drawY, false, true);
        } else if (lockFlag == 9) {
            clearSelection2();
            int cx = cellX[currentSide][9];
            int cy = cellY[currentSide][9];
            projectHalf(cx, cy);
            pointCursorAt(drawX, drawY, true, true);
            setPendingKey(71);
        }
    }

    public static final void clearSelection2() {
        onSelectionCleared();
        mode = 0;
        activeIndex = -1;
    }

    public static final void updateState2() {
        if (activeIndex >= firstUnitIndex) {
            mode = 2;
        } else {
            mode = 1;
        }
        onSelectionStarted();
    }

    public static final boolean isLocked(int i) {
        if ((unitKind[i] == 10) || ((actionCount >= 0) && (i == anchorIndex)) || (actionCount >= 2) || ((isCheckBit(currentSide)) && (i < firstUnitIndex))) {
            return true;
        }
        return false;
    }

    public static final boolean hasFullGauge() 
    {
        // Short-circuiting means flag 4 is only tested and cleared when loadedHeroMana is at least
        // 2.
        if ((loadedHeroMana >= 2) && (testAndClearFlag(4))) {
            return true;
        }
        return false;
    }

    public static final boolean isIdleOrReady() 
    {
        if ((loadedHeroMana == 0) || (loadedHeroMana >= 2)) {
            return true;
        }
        return false;
    }

    public static final int wrapIndex(int value)
    {
        // Java's % keeps the sign, so results range from -8 to 8. For example, 0 gives -2 and 11
        // gives 0.
        return (value - 2) % 9;
    }

    public static boolean checkComboCondition(int condition) {
        switch (condition) {
            case 0:
                if ((comboA == 0) || (comboB == 0)) {
                    return true;
                }
                break;
            case 1:
                if (actionsDone >= 2) {
                    return true;
                }
                break;
            case 2:
                if ((baseLimit - baseValue) > 999) {
                    return true;
                }
                break;
            case 3:
                if (chainCount > 0) {
                    return true;
                }
                break;
            case 4:
                if (comboB > 0) {
                    return true;
                }
                break;
            case 5:
                if (actionsDone == 0) {
                    return true;
                }
                break;
            case 6:
                if (bonusPoints == 0) {
                    return true;
                }
                break;
            case 7:
                if ((comboB > 0) && (chainCount >= 2)) {
                    return true;
                }
                break;
            case 8:
                if (ammoBonus == 0) {
                    return true;
                }
                break;
        }
        // Any condition number outside 0 to 8 yields false.
        return false;
    }

    public static final boolean isMenuKey(int code) {
        if (code == 109) {
            return true;
        }
        return false;
    }

    /**
     * Place a unit on the board.
     */
    public static final void placePiece(int slot) {
        projectIsoTopLeft(unitCol[slot], unitRow[slot]);
        moveTo(slot, drawX, drawY);
    }

    /**
     * Check if a tile is safe for a unit.
     */
    public static final boolean isSafeSquare(int i, byte col, byte row) {
        byte j;
        if ((j = unitSide[i]) >= 0) {
            // A negative side is never safe. The tile must be empty and must not be the first
            // queued move of another unit on that side. It also needs a cost of 1 under at least
            // one of the two flag settings.
            if ((getCell(j, col, row) < 0) &&
                (!hasAlly(j, col, row, i)) &&
                ((findPath(i, col, row, false) == 1) || (findPath(i, col, row, true) == 1))) {
                return true;
            }
        }
        return false;
    }

    public static final void clearMoves(int unit)
    {
        int i = 16;
        for (;;)
        {
            if (--i < 0)
                break;
            // -128 marks an empty record. matchesFirstMove relies on it.
            animFrames[unit][i] = -128;
            animCells[unit][i] = -128;
        }
        cellPhase[unit] = 0;
    }

    public static final void addMove(int unit, byte arg, byte col)
    {
        // There is no bound check, so cellPhase must stay below the length of the move arrays.
        byte count = cellPhase[unit];
        animFrames[unit][count] = arg;
        animCells[unit][count] = col;
        cellPhase[unit] = (byte)(cellPhase[unit] + 1);
    }

    public static final void insertMove(int unit, byte arg, byte col)
    {
        byte count = cellPhase[unit];
        if (count > 0) {
            // At most 15 records are shifted before the new one goes in front. That makes it the
            // record matchesFirstMove reads.
            int i = min(count, 15);
            shiftBytes(animFrames[unit], 0, i);
            shiftBytes(animCells[unit], 0, i);
        }
        animFrames[unit][0] = arg;
        animCells[unit][0] = col;
        cellPhase[unit] = ((byte)(cellPhase[unit] + 1));
    }

    public static final void clearCells(int side)
    {
        // The grid holds 9 by 9 tiles, 81 in total.
        fillBytes(cellGrid[side], 81, (byte)-1);
    }

    public static final boolean isOffBoard(int col, int row)
    {
        // Valid columns and rows are 0 to 8.
        if ((col >= 0) && (row >= 0) && (col <= 8) && (row <= 8))
            return false;
        return true;
    }

    public static final boolean isOutOfRange(int col, int row)
    {
        if ((col >= 0) && (row >= 0) && (col <= 8) && (row <= 8))
            return false;
        return true;
    }

    public static final void setCell(final int type, final int n, final byte col, final byte row)
    {
        // Row-major with no bounds check, so callers check first. For example, col 3 and row 2
        // land at index 21.
        cellGrid[type][row * 9 + col] = (byte)n;
    }

    public static final void clearCell(byte side, int col, int row)
    {
        cellGrid[side][(row * 9 + col)] = -1;
    }

    public static final byte getCell(byte side, int col, int row)
    {
        // -1 is returned for a negative side or an off-board tile, so callers can treat any
        // negative value as free.
        if ((side >= 0) && (!isOutOfRange(col, row)))
            return cellGrid[side][(row * 9 + col)];
        return -1;
    }

    public static final int findPieceAt(int col, int row)
    {
        // Scans downwards, so the highest matching index wins.
        int i = countAs;
        for (;;)
        {
            if (--i < 0)
                break;
            if ((slotState[i] >= 0) && (unitCol[i] == col) && (unitRow[i] == row))
                return i;
        }
        return -1;
    }

    /**
     * Sets a marker (126 or 127) on the tile, or removes such a marker.
     */
    public static final void markCell(byte side, int col, int row, boolean mark, boolean alternate)
    {
        if (!isOutOfRange(col, row)) {
            if (mark)
            {
                setCell(side, alternate ? 126 : 127, (byte) col, (byte) row);
                return;
            }
            byte cell = getCell(side, col, row);
            // Only the marker values are removed. A unit index stored on the tile stays.
            if ((cell == 127) || (cell == 126))
                clearCell(side, col, row);
        }
    }

    /**
     * Returns true when the tile is taken, off the board or claimed by another unit.
     */
    public static final boolean canPlaceAt(byte side, int col, int row, int exclude, boolean allowMarked)
    {
        byte cell = getCell(side, col, row);
        // This returns false when placing is allowed. allowMarked lets a tile holding 126 through,
        // but not one holding 127.
        if (((allowMarked) ? cell < 0 || cell == 126 : cell < 0) && (!isOffBoard(col, row)) && (!hasAlly(side, col, row, exclude)))
            return false;
        return true;
    }

    public static final void moveWithRefresh(int unit, int x, int y)
    {
        projectScaled(x, y);
        // Here x/y are screen coordinates and the projection gives the world ones. moveTo takes
        // world coordinates.
        storePiece(unit, x, y, drawX, drawY);
    }

    public static final void moveTo(int unit, int worldX, int worldY)
    {
        projectHalf(worldX, worldY);
        storePiece(unit, drawX, drawY, worldX, worldY);
    }

    public static final void placeAndMove(byte unit, int col, int row)
    {
        projectIsoTopLeft(col, row);
        moveTo(unit, drawX, drawY);
    }

    private static void storePiece(int unit, int screenX, int screenY, int worldX, int worldY)
    {
        // The board tile is updated before the stored positions change. The selection follows the
        // unit when it is the active one.
        updateBoardPiece(unit, worldX, worldY);
        unitX[unit] = screenX;
        unitY[unit] = screenY;
        enemyX[unit] = worldX;
        enemyY[unit] = worldY;
        if (activeUnit == unit)
            setSelection(screenX, screenY);
    }

    private static final void updateBoardPiece(int unit, int worldX, int worldY)
    {
        projectFixed(worldX, worldY);
        byte col = (byte)drawX;
        byte row = (byte)drawY;
        // An off-board result leaves the unit's tile and the grid unchanged.
        if ((col < 0) || (row < 0) || (col >= 9) || (row >= 9))
            return;
        int oldX = unitCol[unit];
        int oldY = unitRow[unit];
        unitCol[unit] = col;
        unitRow[unit] = row;
        // Only indices below itemStart occupy grid cells. The old cell is cleared only if it still
        // holds this unit. The new one is written only if it is free.
        if (unit < itemStart)
        {
            byte i;
            i = unitSide[unit];
            if (getCell(i, oldX, oldY) == unit)
                clearCell(i, oldX, oldY);
            if (getCell(i, col, row) < 0)
                setCell(i, unit, col, row);
        }
    }

    public static boolean isUnplaced(int unit)
    {
        // A negative screen coordinate marks a unit that has not been placed.
        if ((unitX[unit] >= 0) && (unitY[unit] >= 0))
            return false;
        return true;
    }

    public static final void popMove(int unit)
    {
        // After decrementing, count points at the last stored record. For example, a phase of 3
        // becomes 2 and reads record 2. Going below zero clears the list and restores the kind
        // from itemLevel.
        cellPhase[unit] = ((byte)(cellPhase[unit] - 1));
        byte count;
        if ((count = cellPhase[unit]) < 0)
        {
            clearMoves(unit);
            setUnitKind(unit, itemLevel[unit], true);
            return;
        }
        int recA = animFrames[unit][count];
        int recB = animCells[unit][count];
        applyRecord(unit, recA, recB);
    }

    private static void applyRecord(int unit, int recA, int recB)
    {
        projectIsoTopLeft(recA, recB);
        projectHalf(drawX, drawY);
        int x1 = unitX[unit];
        int y1 = unitY[unit];
        int x2 = drawX;
        int y2 = drawY;
        int angle = angleOf((long)(x2 - x1) << 32L | (y2 - y1) & 4294967295L);
        // Units below firstUnitIndex whose level exceeds 95 move at half this radius.
        int radius2 = cameraAngle * 60 / 60;
        byte levA;
        if (unit < firstUnitIndex)
            if ((levA = getLevel(unitY2, unit)) > 95)
                radius2 = 50 * radius2 / 100;
        // The two components come from the same sine helper with angles 128 units apart.
        hpValues[unit] = sinTimes(angle + 128, radius2);
        cooldownTimes[unit] = sinTimes(angle, radius2);
        itemSpeed[unit] = x2;
        itemLife[unit] = y2;
    
        setUnitKind(unit, (byte)1, true);
    }

    public static final boolean hasAlly(int side, int col, int row, int exclude)
    {
        int i = enemyCount2;
        for (;;)
        {
            if (--i < 0)
                break;
            // Only live units of the given side other than exclude count, and only when their
            // first queued move is this tile.
            if ((unitSide[i] != side) || (i == exclude) || (slotState[i] < 0) || (!matchesFirstMove(i, col, row)))
                continue;
            return true;
        }
        return false;
    }

    public static final boolean matchesFirstMove(int unit, int col, int row)
    {
        byte first = animFrames[unit][0];
        if ((first > -128) && (first == col) && (animCells[unit][0] == row))
            return true;
        return false;
    }

	/**
	 * Moves unit i one step along its velocity and settles what happens when the target cell is
	 * taken.
	 */
	public static final void updateUnit(int i) {
		int j = hpValues[i];
		int k = cooldownTimes[i];
		// A side flag or unit flag 1024 speeds the step by 20%, e.g. a step of 50 becomes 60 and
		// -10 becomes -12.
		if (isCheckBit(unitSide[i]) || hasUnitFlag(i, 1024)) {
			j = (j * 120) / 100;
			k = (k * 120) / 100;
		}
		int l = unitX[i] + j;
		int i1 = unitY[i] + k;
		projectScaled(l, i1);
		projectFixed(drawX, drawY);
		boolean flag = drawX == unitCol[i] && drawY == unitRow[i];
		byte byte0 = -1;
		if (!flag) {
			byte0 = getCell(unitSide[i], drawX, drawY);
			// The step is allowed into an empty cell, the unit's own cell, a cell marked 126, or
			// its partner's cell.
			flag = byte0 < 0 || byte0 == i || byte0 == 126 || byte0 == unitPartner[i];
		}
		if (flag) {
			moveWithRefresh(i, l, i1);
			return;
		}
		// While blocked, unitX2 of both units rises by 1000 at most once every 20 ticks, not on
		// every blocked frame.
		if (activeSlot < 0 || currentTick - activeSlot > 20) {
			activeSlot = currentTick;
			addValue(unitX2, i, 1000);
			addValue(unitX2, byte0, 1000);
			if (i < unitCount && unitSide[i] == currentSide) {
				queueCloud(unitX[i], unitY[i], getLevel(unitX2, i));
			}
		}
		byte byte1 = animFrames[i][0];
		byte byte2 = animCells[i][0];
		// -128 in animFrames or animCells means no queued cell; with one, the unit moves there if
		// it is safe.
		if (byte1 > -128 && byte2 > -128) {
			if (isSafeSquare(i, byte1, byte2)) {
				placePiece(i);
				popMove(i);
				return;
			}
			if (i >= firstUnitIndex && i <= lastUnitIndex) {
				setUnitKind(i, (byte) 30, true);
			}
		}
	}	

	/**
	 * The end cell is added before the start cell, then one entry is popped.
	 */
	public static final void setPathCells(int i, int x1, int y1, int x2, int y2) {
		clearMoves(i);
		addMove(i, (byte) x2, (byte) y2);
		addMove(i, (byte) x1, (byte) y1);
		popMove(i);
	}

	public static final void retreatUnit(int i) {
		byte byte0 = flagTable[i];
		byte byte1 = unitSide[i];
		byte byte2 = cellColors[byte1][byte0];
		byte byte3 = cellStates[byte1][byte0];
		// If the waypoint is unreachable, unitX2 rises by 250 and the unit goes to a free cell in
		// a 1..6 box around the waypoint instead.
		if (tryMoveAndAct(i, byte2, byte3, cellFlag(cellData[byte1][byte0]))) {
			enemyKind[i] = byte0;
		} else {
			addValue(unitX2, i, 250);
			// A negative drawX or drawY means placeInBox found no cell, and the unit stays put.
			findFreeCell(i, byte2, byte3, 1, 6, 1, 6, true, true);
			byte byte4 = (byte) drawX;
			byte byte5 = (byte) drawY;
			if (byte4 >= 0 && byte5 >= 0)
				moveUnitAndMark(i, byte4, byte5, (byte) 25);
		}
	}

	public static final boolean tryMoveTo(int i, int j, byte byte0) {
		byte byte1 = unitSide[i];
		if (tryMoveAndAct(i, (int) cellColors[byte1][j], (int) cellStates[byte1][j], byte0)) {
			enemyKind[i] = (byte) j;
			return true;
		} else {
			return false;
		}
	}

	public static final boolean tryMoveAndAct(int i, int j, int k, byte byte0) {
		if (isSafeSquare(i, (byte) j, (byte) k)) {
			if (isUnplaced(i)) {
				byte byte1;
				// enemyKind holds the current waypoint; an unplaced unit is first sent toward it
				// with direction enemyKind - 1.
				int l = (byte1 = enemyKind[i]) - 1;
				byte byte2 = unitSide[i];
				setUnitDirection(i, (byte) l, cellColors[byte2][byte1], cellStates[byte2][byte1], false);
			}
			setUnitOrder(i, byte0);
			popMove(i);
			return true;
		} else {
			return false;
		}
	}

	public static final boolean tryRetreatTo(int i, boolean flag, int j) {
		byte byte0 = unitCol[i];
		byte byte1 = unitRow[i];
		// A result of 40 means the try count ran out and the last point was never tested, so it
		// counts as failure.
		int k = findFreeTile(unitSide[i], 40, byte0, byte1, flag);
		int l = drawX;
		int i1 = drawY;
		if (k >= 40 || !isSafeSquare(i, (byte) l, (byte) i1)) {
			return false;
		} else {
			// An explicit flag j wins; otherwise a long retreat uses 30 and a short one 5.
			setUnitOrder(i, j >= 0 ? (byte) j : flag ? (byte) 30 : (byte) 5);
			popMove(i);
			return true;
		}
	}

	// Tries up to i random points around (x1, y1); returns the number of tries used.
	public static final int findFreeTile(byte byte0, int i, int x1, int y1, boolean flag) {
		int j = 0;
		int k, l;
		do {
			pickRandomPoint(x1, y1);
			k = drawX;
			l = drawY;
		} while ( ++j < i && 
			      (flag && !canOccupy(byte0, true, k, l) ||
				  getCell(byte0, k, l) >= 0 ||
				  hasAlly(byte0, k, l, -1))
				);
		return j;
	}

	public static final void clearAllUnits() {
		for (int i = countAs; --i >= 0;) {
			clearUnit(i);
			// The draw order is reset to identity; keyStates stores indices as bytes, so this
			// holds only for indices up to 127.
			keyStates[i] = (byte) i;
		}

	}

	public static final void clearUnit(int i) {
		if (activeUnit == i || activeIndex == i) {
			setCursorState(-1, -1, -1, -1, -1, -1);
			clearSelection2();
		}
		slotState[i] = -1;
		itemKinds[i] = -1;
		unitX[i] = 0;
		unitY[i] = 0;
		enemyX[i] = 0;
		enemyY[i] = 0;
		byte byte0 = unitCol[i];
		byte byte1 = unitRow[i];
		byte byte2;
		// The grid cell is cleared only if it still names this unit, since another unit may
		// already sit there.
		if ((byte2 = unitSide[i]) >= 0 && getCell(byte2, byte0, byte1) == i)
			clearCell(byte2, (int) byte0, (int) byte1);
		unitRow[i] = 0;
		unitCol[i] = 0;
		enemyKind[i] = -1;
		setSlot(i, (byte) -1);
		// Each index range gets a different amount of reset: below firstUnitIndex timers too,
		// below itemStart the full unit state.
		if (i < firstUnitIndex)
			resetUnitTimers(i);
		if (i < itemStart)
			initUnit(i);
	}

	private static void initUnit(int i) {
		if (hasUnitFlag(i, 1024)) {
			// Clearing a unit with flag 1024 uses up one bonus, never going below 0; a random move
			// follows only while bonuses remain.
			bonusCount2 = max(0, bonusCount2 - 1);
			if (bonusCount2 > 0)
				tryRandomMove(i);
		}
		if (activeIndex == i)
			activeIndex = -1;
		clearLink(i);
		hpValues[i] = 0;
		cooldownTimes[i] = 0;
		clock2[i] = 0;
		currentKey[i] = 0;
		unitKind[i] = 5;
		colorCells[i] = 5;
		setUnitOrder(i, i >= firstUnitIndex ? (byte) 30 : (byte) 5);
		enemyBirth[i] = 0;
		frameIndexes[i] = 0;
		frameDelays[i] = 0;
		itemSpeed[i] = 0;
		itemLife[i] = 0;
		clearAction(i);
		clearMoves(i);
		animTicks[i] = -1;
	}

	private static void resetUnitTimers(int i) {
		attackCooldown[i] = -1;
		cellOwner[i] = -1;
		setLevel(unitX2, i, 0);
		setLevel(unitY2, i, 0);
		setLevel(accelZ, i, 0);
		noiseTable[i] = 0;
		cmdOrderA[i] = 0;
		cmdOrderB[i] = 0;
		cmdOrderC[i] = 0;
		cmdOrderD[i] = 0;
		cmdOrderE[i] = 0;
		structureHpA[i] = 0;
		itemLocked[i] = 0;
		pieceLevels[i] = -1;
	}

	public static final int spawnUnit(byte byte0, int i, int j, byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7) {
		return placeUnitRecord(byte0, (byte) 0, anim, activeEnd, i, j, byte1, byte2, byte3, byte4, byte5, byte6, byte7, 0);
	}

	public static final int spawnPlayerUnit(byte byte0, int i, int j) {
		int k;
		if ((k = placeUnitRecord(byte0, (byte) 1, firstUnitIndex, lastUnitIndex, i, j, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, 0)) >= 0)
			setUnitKind(k, (byte) 30, true);
		return k;
	}

	public static final int spawnUnitAt(byte byte0, byte byte1, int i, int j, int k) {
		return placeUnitRecord(byte0, byte1, itemStart, lastSlot, i, j, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, (byte) -128, k);
	}

	public static final int createRandomUnit( int j, int k) {
		int l = 1 + randomMod(5);
		int i1 = 1 + randomMod(5);
		// k other than -1 overrides the table value; the spawn position is a random 1..5 on each
		// axis.
		int j1 = k != -1 ? k : randomTableValue(13, j, 0, 1);
		int k1 = randomTableValue(13, j, 5, 6);
		int l1 = randomTableValue(13, j, 7, 8);
		int i2 = randomTableValue(13, j, 9, 10);
		int j2 = randomTableValue(13, j, 11, 12);
		int k2 = randomTableValue(13, j, 13, 14);
		return spawnUnit(pickUnitType(), l, i1, (byte) j, (byte) l1, (byte) i2, (byte) k1, (byte) j1, (byte) j2, (byte) k2);
	}

	public static final byte pickUnitType() {
		byte byte0 = -1;
		// On level 0 the default index is used; otherwise the highest row whose flag matches the
		// type key, or -1 if none does.
		if (currentLevel != 0) {
			int i = tokenForStage(0);
			for (int j = AppTHQPrison.cellCount2; --j >= 0;)
				if (boardRowFlags[j] == i)
					return (byte) j;
	
		} else {
			byte0 = defaultIndex;
		}
		return byte0;
	}

	private static final int placeUnitRecord(byte byte0, byte byte1, int i, int j, int k, int l, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6, byte byte7, byte byte8, int i1) {
		int j1;
		// Returns -1 when the range holds no free slot; the slot is cleared before reuse.
		if ((j1 = findEmptySlot(i, j)) < 0)
			return -1;
		clearUnit(j1);
		// i1 selects which iso anchor turns (k, l) into drawX/drawY.
		if (i1 == 0)
			projectIsoTopLeft(k, l);
		else
		if (i1 == 1)
			projectIsoTop(k, l);
		else
		if (i1 == 3)
			projectIsoBottom(k, l);
		else
		if (i1 == 4)
			projectIsoLeft(k, l);
		initUnitSlot(byte1, byte0, j1, drawX, drawY, byte2, byte3, byte4, byte5, byte6, byte7, byte8);
		return j1;
	}

	private static final void initUnitSlot(byte itemKind, byte slotSide, int slot, int x, int y, byte b3, byte b4, byte b5, byte b6, byte b7,
			byte b8, byte b9) {
		itemKinds[slot] = itemKind;
		setSlot(slot, slotSide);
		// A negative slotState marks a free slot, so the packed value must keep its sign bit
		// clear.
		int i = randomMod(0x7fffffff);
		// For 85% of units below firstUnitIndex, the two low bytes get values unused by other
		// units, e.g. 0x12345678 with picks 3 and 9 becomes 0x12340903.
		if (slot < firstUnitIndex && randomMod(100) < 85)
			i = i & 0xffff0000 | pickFreeSlot(true)
					| pickFreeSlot(false) << 8;
		slotState[slot] = i;
		moveTo(slot, x, y);
		enemyKind[slot] = -1;
		if (slot < firstUnitIndex)
			initUnitStats(slot, b3, b4, b5, b6, b7, b8, b9);
		if (slot < itemStart) {
			setClockTimer(slot, 1, true, false);
			setClockTimer(slot, 2, false, false);
		}
	}

	// Picks a value below 14 not yet used in the low (flag) or second (!flag) byte of any unit's slot state.
	private static final int pickFreeSlot(boolean flag) {
		int i = randomMod(0x7fffffff);
		// The scan starts at a random offset so picks spread out; if all 14 values are taken, the
		// random fallback is not checked against units.
		for (int j = 0; j <= 14; j++) {
			int k = (j + i) % 14;
			boolean flag1 = false;
			for (int l = AppTHQPrison.unitCount; --l >= 0;) {
				int i1;
				if ((i1 = slotState[l]) >= 0
						&& ((flag && (i1 & 0xff) == k) || (!flag && (i1 & 0xff00) >> 8 == k)))
					flag1 = true;
			}
			if (!flag1)
				return k;
		}
	
		return randomMod(255);
	}

	private static final void initUnitStats(int i, byte byte0, byte byte1, byte byte2, byte byte3,
			byte byte4, byte byte5, byte byte6) {
		attackCooldown[i] = byte0;
		cellOwner[i] = -1;
		setLevel(unitX2, i, byte1);
		setLevel(unitY2, i, byte2);
		setLevel(accelZ, i, byte3);
		noiseTable[i] = byte4;
		structureHpA[i] = byte5;
		itemLocked[i] = byte6;
		pieceLevels[i] = -1;
		spriteOffsets[i] = -1;
		pieceStates[i] = -1;
		flagTable[i] = -1;
		setClockTimer(i, 256, randomMod(2) == 0, false);
	}

	public static final void setCellPacked(int i, byte byte0) {
		byte byte1 = (byte) randomTableValue(12, byte0, 0, 1);
		byte byte2 = (byte) randomTableValue(12, byte0, 2, 3);
		byte byte3 = (byte) randomTableValue(12, byte0, 4, 5);
		byte byte4 = (byte) randomTableValue(12, byte0, 6, 7);
		byte byte5 = (byte) randomTableValue(12, byte0, 8, 9);
		cellOwner[i] = byte0;
		cmdOrderA[i] = byte1;
		cmdOrderB[i] = byte2;
		cmdOrderC[i] = byte3;
		cmdOrderD[i] = byte4;
		cmdOrderE[i] = byte5;
	}

	public static final int findEmptySlot(int i, int j) {
		// The range is inclusive at both ends; -1 means every slot in it is taken.
		for (int k = i; k <= j; k++) {
			if (slotState[k] < 0) {
				return k;
			}
		}

		return -1;
	}

	public static final void sortUnitsByKey() {
		// A bubble sort that repeats passes until one makes no swap, leaving keyStates in order of
		// falling enemyY.
		boolean flag = false;
		do {
			flag = true;
			for (int i = countAs; --i > 0;) {
				byte byte0 = keyStates[i];
				byte byte1 = keyStates[i - 1];
				if (enemyY[byte0] > enemyY[byte1]) {
					keyStates[i] = byte1;
					keyStates[i - 1] = byte0;
					flag = false;
				}
			}
		} while (!flag);
	}

	public static final void setClockTimer(int i, int j, boolean flag, boolean flag1) {
		setBitWithRecord(clock2, i, j, flag, flag1, currentKey, currentTick);
	}

	public static final boolean hasUnitFlag(int i, int j) {
		return testBit(clock2, i, j);
	}

	public static final void updateUnits() {
		activeCount = 0;
		alertCount = 0;
		alertFlag = false;
		int i = blockFlags;
		hitCount3 = blockCount;
		blockCount = blockFlags;
		flagsA = flagsB;
		flagsB = blockFlags;
		// j marks sides seen at least once, k sides seen at least twice; sides must be below 32 to
		// fit the masks.
		int j = 0;
		int k = 0;
		for (int l = AppTHQPrison.enemyCount2; --l >= 0;) {
			if (slotState[l] < 0)
				continue;
			byte byte0 = unitSide[l];
			if (l < unitCount) {
				if ((j & 1 << byte0) != 0)
					k |= 1 << byte0;
				else
					j |= 1 << byte0;
				activeCount++;
				byte byte1 = getLevel(unitX2, l);
				alertCount += byte1;
				if (byte1 < 100)
					i &= ~(1 << byte0);
				if (byte1 < 100 || !hasUnitFlag(l, 8)) {
					setMark(byte0, false);
					setFlag3(byte0, false);
				}
			} else if (l < AppTHQPrison.enemyCount2 && durability[byte0] > 0) {
				setFlag3(byte0, false);
			}
			if (l < AppTHQPrison.enemyCount2)
				runUnitAi(l);
		}

		// flagsB and blockCount keep only sides with two or more active units.
		flagsB &= k;
		blockCount &= k;
		if (!isFlagSet(330)) {
			int i1;
			// e.g. side 2 with two units both at 100 leaves bit 2 in i & k, so j1 is 2 and the
			// trigger gets that side.
			int j1 = findLowestSetBit(i1 = i & k);
			tryTrigger(330, false, i1 > 0, false, -1, -1, j1 >= 0
					&& j1 < cellCount2 ? j1 : -1, false, true);
		}
	}

	public static final void runUnitAi(int i) {
		int j = enemyX[i];
		int k = enemyY[i];
		byte byte0 = -1;
		byte byte1 = unitSide[i];
		// Order priority: flag 512, then the side flag, then unitX2 at 100, then unitY2 at 100; a
		// later kind may fill it only while it is still -1.
		if (hasUnitFlag(i, 512)) {
			alertFlag = true;
			byte0 = defaultOrder;
		}
		if (byte0 < 0 && i < firstUnitIndex && isCheckBit(byte1))
			byte0 = defaultOrder;
		byte byte2 = unitKind[i];
		// Age since birth in flashPhase steps; effects fire every 32 or 48 of them, and only for
		// units on currentSide.
		int l = flashPhase - enemyBirth[i];
		if (byte0 < 0 && i < firstUnitIndex)
			if (getLevel(unitX2, i) == 100) {
				byte0 = canAct;
			} else if (getLevel(unitY2, i) == 100) {
				byte0 = keyInputB;
			}
		boolean flag = i < firstUnitIndex;
		if (byte2 == 0)
			idleUnit(i);
		else
		if (byte2 == 1)
			moveUnit(i);
		else
		if (byte2 == 2)
			resumeMove(i);
		else
		if (byte2 == 3)
			removeUnit(i);
		else
		if (flag) {
			if (byte2 == 5) {
				updateIdle(i);
			} else
			if (byte2 == 6) {
				if (byte1 == currentSide && l % 32 == 0)
					queueSpark(unitX[i], unitY[i], getLevel(unitX2, i));
				checkUnitAlert(i);
			} else
			if (byte2 == 7) {
				stepUnit(i);
				if (byte1 == currentSide && l % 32 == 0)
					queueBlast(unitX[i], unitY[i], getLevel(unitX2, i));
				if (byte0 == -1)
					byte0 = attackOrder;
			} else
			if (byte2 == 8) {
				hideUnit(i);
				if (byte0 == -1)
					byte0 = attackOrder;
			} else
			if (byte2 == 9) {
				if (byte1 == currentSide && l % 48 == 0)
					queueRain(unitX[i], unitY[i]);
				activateUnit(i);
				if (byte0 == -1)
					byte0 = attackOrder;
			} else
			if (byte2 == 10) {
				updateUnitMovement(i);
				if (byte0 < 0)
					byte0 = defaultOrder;
			} else
			if (byte2 == 11)
				orderMove(i);
			else
			if (byte2 == 12)
				retreatUnit2(i);
			else
			if (byte2 == 13)
				resetUnitTarget(i);
			else
			if (byte2 == 14) {
				if (waitThenAct(i, 1, (byte) 6)) {
					stepUnitDirection(i, (byte) (enemyKind[i] - 1), unitCol[i], unitRow[i], true);
					setNeedsRedraw(true);
				}
			} else
			if (byte2 == 15)
				waitThenAct(i, 2, (byte) 18);
			else
			if (byte2 == 16)
				waitThenAct(i, 2, (byte) 19);
			else
			if (byte2 == 17)
				waitThenAct(i, 2, (byte) 14);
			else
			if (byte2 == 18)
				waitThenAct(i, 4, (byte) 12);
			else
			if (byte2 == 19)
				waitThenAct(i, 4, (byte) 0);
			else
			if (byte2 == 20)
				updateEnemy(i);
			else
			if (byte2 == 21)
				orderAttack(i);
			else
			if (byte2 == 22)
				resetDemo(i);
			else
			if (byte2 == 23)
				updateUnitFlag(i);
			else
			if (byte2 == 24)
				tryUnitAttack(i);
			else
			if (byte2 == 25)
				tickUnit(i);
			else
			if (byte2 == 26)
				updateUnitAi(i);
			else
			if (byte2 == 27)
				updateUnitState(i, false);
			else
			if (byte2 == 28)
				endUnitTurn(i);
			else
			if (byte2 == 29)
				checkUnitIdle(i);
		} else
		if (byte2 == 30)
			tryWander(i);
		else
		if (byte2 == 31)
			findUnitTarget(i);
		else
		if (byte2 == 32)
			waitThenAct(i, 100, (byte) 30);
		else
		if (byte2 == 33)
			fortifyUnit(i);
		else
		if (byte2 == 34)
			holdPosition(i);
		else
		if (byte2 == 35)
			handleUnitAction(i);
		else
		if (byte2 == 36)
			attackUnit(i);
		else
		if (byte2 == 37)
			resetUnit(i);
		else
		if (byte2 == 38)
			stopUnit(i);
		else
		if (byte2 == 39)
			checkIdleUnit(i);
		else if (byte2 == 40)
			checkUnitDecay(i);
		
		if (i < itemStart) {
			int i1 = enemyX[i] - j;
			int k1 = enemyY[i] - k;
			boolean flag1 = i1 != 0 || k1 != 0;
			setClockTimer(i, 2, flag1, false);
			// Facing follows the sign of the horizontal move; vertical-only moves and kind 2 keep
			// the current facing.
			if (flag1 && byte2 != 2 && (i1 < 0 ? -i1 : i1) > 0)
				setUnitActive(i, i1 < 0, true);
		}
		if (i < firstUnitIndex) {
			// Every unit below firstUnitIndex counts one order per tick, dirCode when no other was
			// chosen.
			if (byte0 == -1)
				byte0 = dirCode;
			incrementCell(byte1, byte0);
		}
	}

	public static final void moveUnit(int i) {
		// Within twice cameraAngle of the target, the unit stops normal stepping and switches to
		// kind 2, which blends from the saved start point to the target.
		if (isWithinRadius(unitX[i], unitY[i], itemSpeed[i], itemLife[i],
				cameraAngle << 1)) {
			// Kind 0 is the kind restored once the blend ends.
			colorCells[i] = 0;
			frameIndexes[i] = unitX[i];
			frameDelays[i] = unitY[i];
			setUnitKind(i, (byte) 2, true);
			return;
		}
		
			updateUnit(i);
		
	}

	public static final void resumeMove(int i) {
		int j;
		// The blend lasts 4 ticks; after that the unit snaps to the exact target and takes back
		// its saved kind.
		if ((j = currentTick - enemyBirth[i]) > 4) {
			moveWithRefresh(i, itemSpeed[i], itemLife[i]);
			setUnitKind(i, colorCells[i], true);
		} else
			moveWithRefresh(i, stepTowardsC(frameIndexes[i], itemSpeed[i], j,
					4), stepTowardsC(frameDelays[i], itemLife[i], j, 4));
	}

	public static final void checkUnitAlert(int i) {
		int j = currentTick - enemyBirth[i];
		// Bonuses keep the action alive; otherwise the side flag, passing freeContentTimer, or
		// more than 20 ticks with unitY2 at 0 cancels it.
		if (bonusCount2 == 0
				&& (isCheckBit(unitSide[i]) || j > freeContentTimer || (getLevel(
						unitY2, i) == 0 && j > 20)))
			cancelUnitAction(i);
	}

	public static final void updateIdle(int i) {
		if (isUnitMarked(i) != 0)
			return;
		if (mode == 1 && activeUnit == i)
			return;
		boolean flag = false;
		byte byte0 = unitCol[i];
		byte byte1 = unitRow[i];
		byte byte2 = unitSide[i];
		// Standing on the side's first cell counts as being home, and a home unit with no target
		// always retreats.
		if (byte0 == cellColors[byte2][0] && byte1 == cellStates[byte2][0])
			flag = true;
		if (flag || (i < firstUnitIndex && getLevel(unitY2, i) < 100)) {
			// Seeding with the index makes units that idle in the same millisecond draw
			// differently.
			GameClock.random.setSeed(i + System.currentTimeMillis());
			// The range grows as unitX2 falls: 128 at level 100, 192 at 50, 256 at 0, so weaker
			// units act less often.
			int k = randomMod(128 + (128 * (100 - getLevel(unitX2, i))) / 100);
			if (!(targetIndex != -1) && (flag || k == 0)) {
				tryRetreatTo(i, false, -1);
				return;
			}
			// Values 1 to 7 refresh the status instead of retreating.
			if (k < 8)
				refreshUnitStatus(i, !hasUnitFlag(i, 256), false);
		}
	}

	public static final void idleUnit(int i) {
		popMove(i);
	}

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
      AppTHQPrison.spawnBurstEffect(unitX[unit], unitY[unit], true, false);
      boolean wasRetreating = false;

      // A unit with no piece state is marked as retreating first, so finishRetreat below handles
      // it.
      if (unit < AppTHQPrison.unitCount && pieceStates[unit] < 0) {
         AppTHQPrison.setClockTimer(unit, 512, true, false);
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
            AppTHQPrison.clearSelection2();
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
         AppTHQPrison.findFreeCell(unit, cellColors[side][0], cellStates[side][0], 1, 6, 1, 6, true, true);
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
            AppTHQPrison.setClockTimer(partner, 512, false, false);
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
            if (cellData[side][dir] == 1 && AppTHQPrison.testGridCell(side, dir, 1) && AppTHQPrison.orderAttackAt(unit, dir, (byte) 11)) {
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
         GameClock.random.setSeed(unit + System.currentTimeMillis());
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
         AppTHQPrison.setClockTimer(unit, 2, false, false);
      }
      AppTHQPrison.setUnitActive(unit, !flagged, false);
   }

   private static final void findUnitTarget(int unit) {
      int count = AppTHQPrison.unitCount;
      while (--count >= 0) {
         if (slotState[count] >= 0 && unitKind[count] == 10 && AppTHQPrison.hasUnitFlag(count, 16)) {
            // The probe targets the row above each live kind 10 unit that has flag 16. If no safe
            // square is found, the unit becomes kind 30.
            AppTHQPrison.findFreeCell(unit, unitCol[count], unitRow[count] - 1, 0, 8, 0, 8, true, true);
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
            AppTHQPrison.setClockTimer(unit, 512, true, false);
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
      AppTHQPrison.findFreeCell(unit, col, row, col - 1, col - 1, row, row, true, true);
      if (drawX < 0) {
         AppTHQPrison.findFreeCell(unit, col, row, col, col, row - 1, row - 1, true, true);
         if (drawX < 0) {
            AppTHQPrison.findFreeCell(unit, col, row, col + 1, col + 1, row, row, true, true);
            if (drawX < 0) {
               AppTHQPrison.findFreeCell(unit, col, row, col, col, row + 1, row + 1, true, true);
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
         AppTHQPrison.setClockTimer(second, 16, !z, false);
         AppTHQPrison.setClockTimer(first, 16, z, false);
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
         AppTHQPrison.setClockTimer(unit, 32768, false, false);
         AppTHQPrison.setClockTimer(unit, 65536, false, false);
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
            AppTHQPrison.setClockTimer(unit, 32768, true, false);
         } else if (loadStage == 0 && hasB != 0) {
            AppTHQPrison.setClockTimer(unit, 65536, true, false);
            // slotState % 101 gives a level of 0..100 for a non-negative slot value.
            AppTHQPrison.setLevel(unitY2, unit, slotState[unit] % 101);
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
      AppTHQPrison.setClockTimer(unit, 128, z, false);
      AppTHQPrison.refreshUnitStatus(unit, z, z1);
   }

   public static final void refreshUnitStatus(int unit, boolean z, boolean z1) {
      int now = AppTHQPrison.currentTick;
      // Flag 256 changes at most once per 16 ticks unless z1 forces it.
      if (z1 || now - animTicks[unit] > 15) {
         AppTHQPrison.setClockTimer(unit, 256, z, false);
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
            AppTHQPrison.setLevel(unitY2, unit, AppTHQPrison.min(10, (int) AppTHQPrison.getLevel(unitY2, unit)));
         }
         if (actionCount >= 3 && AppTHQPrison.sameSideAsEvent(unit)) {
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
                        AppTHQPrison.queueAction((int) cell, 109, AppTHQPrison.randomMod(1), true, true);
                     } else {
                        AppTHQPrison.queueAction((int) cell, 108, AppTHQPrison.randomMod(1), true, true);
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
            AppTHQPrison.queueAction(unit, 107, 0, true, false);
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

	private static boolean shouldRetreat(int index, int health, int damage_taken, byte job) {
		// Flag 8 is set only at health 100 and cleared at any other health.
		if (health == 100) {
			if (!hasUnitFlag(index, 8))
				setClockTimer(index, 8, true, true);
		} else {
			setClockTimer(index, 8, false, false);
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
			spawnBurstEffect(unitX[index], unitY[index], true, false);
		}
		byte unit_type = attackCooldown[index];
		int cost;
		if (isAppear) {
			// Appearing uses cost variant 4, leaving uses variant 3.
			cost = readRecordValue(13, unit_type, 4);
		} else {
			cost = readRecordValue(13, unit_type, 3);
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
				setClockTimer(i, 131072, true, false);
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
				setClockTimer(i, 2048, false, false);
			}
		}
	}

	public static final void updateExitFlags(int index, boolean state) {
		byte side;
		boolean nearA = hasCellFeature(side = unitSide[index], 1 + pieceLevels[index], 4);
		boolean nearB = hasCellFeature(side, 1 + pieceLevels[index], 5);
		setClockTimer(index, 8192, nearA, false);
		setClockTimer(index, 16384, nearB, false);
		// 4096 and flagTime change only when one exit is near; otherwise they keep their previous
		// values.
		if (nearA || nearB) {
			setClockTimer(index, 4096, state, false);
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
		actionCode[unit] = action << 16 | variant;
		lastActionUnit = unit;
	}

	public static final void clearAction(int index) {
		actionCode[index] = -1;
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
		int dx = (sinTimes(384 + phase % 512, ampX) + ampX >> 1) * dir;
		int dy = -(sinTimes(128 + (phase << 1) % 512, ampY) - ampY) >> 1;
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
			swayAmount = min(swayLimit, swayAmount + 7);
			swayImpulse = max(0, swayImpulse - 7);
			return;
		}
		swayAmount = max(0, swayAmount - 1);
	}

	private static final void addSwayImpulse(int amount) {
		int angle = swayPhase % 512;
		// Impulses are taken while sway is small or the phase lies outside 128–384 of the 512-step
		// cycle; pending impulse never exceeds 50.
		if (swayAmount < 50 || angle > 384 || angle < 128) {
			swayImpulse = min(50, swayImpulse + amount);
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
					setClockTimer(slot, 128, (currentRow & 1) == 0, false);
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
					setClockTimer(slot, 128, (currentRow & 1) == 0, false);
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
		GameClock.random.setSeed(System.currentTimeMillis());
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
		if (!hasUnlockBit(1)) {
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
		if (hasUnlockBit(1) && hasUnlockBit(2)) {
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
					setClockTimer(unit, 1, false, false);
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
		fillBytes(groupCounts, 5, (byte) 0);
		fillBytes(groupSpecialCounts, 5, (byte) 0);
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
			int placed = unit == -1 ? createRandomUnit(kind, level) : unit;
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
			messageText = buildMessage(messageId, intToString(2000), null, null, null, null, null, null, null);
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
					eventTarget = max(1, min(state == 0 ? 4 : 2, guardCount(unitSide[unit])));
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
			if (eventStage > -1 || hasMessage()) {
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

    public static final boolean isPositionClear(int board, boolean allowEmpty, int col, int row)
    {
        // Without allowEmpty, cell (0,0) is never clear.
        if(!allowEmpty)
        {
            if(col == 0 && row == 0)
                return false;
        }
        int slot = 10;
        int cellType;
        int cellCol;
        int dist;
        do
        {
            if(--slot < 0)
                break;
            if((cellType = cellData[board][slot]) == -1)
                continue;
            cellCol = cellColors[board][slot];
            int cellRow = cellStates[board][slot];
            // Types 1 to 4 block only their own cell. Type 0 blocks its 3x3 neighbourhood. Empty
            // slots (-1) and all other types block nothing.
            if(cellType == 1 || cellType == 4 || cellType == 2 || cellType == 3)
            {
                if(col == cellCol && row == cellRow)
                    return false;
                continue;
            }
            if(cellType == 0 && ((dist = col - cellCol) < 0 ? -dist : dist) < 2)
            {
                if(((dist = row - cellRow) < 0 ? -dist : dist) < 2)
                    return false;
            }
        } while(true);
        boolean flag = true;
        return flag;
    }

    public static final void fortifyUnit(int i)
    {
        byte side = unitSide[i];
        byte homeCol = cellColors[side][0];
        byte homeRow = cellStates[side][0];
        // The unit is sent home only if no ally holds the home cell and getCell reports it empty.
        if(!hasAlly(side, homeCol, homeRow, i) && getCell(side, homeCol, homeRow) < 0)
        {
            clearMoves(i);
            addMove(i, homeCol, homeRow);
            setUnitOrder(i, (byte) 34);
            popMove(i);
        }
    }

    public static final void holdPosition(int i)
    {
        // Flag 4 is set once, so only the first hold spawns a pending unit.
        if(!hasUnitFlag(i, 4))
        {
            setClockTimer(i, 4, true, false);
            processPendingUnit();
        }
        moveUnitTo(i, false, (byte) 38);
    }

    public static final void stopUnit(int i)
    {
        ensureAdjacentOwner((byte)i);
    }

    public static final void checkIdleUnit(int i)
    {
        if(currentTick - unitSpawnTick[i] > 700)
            tryMoveOrAttack(i);
    }

    public static final void attackUnit(int i)
    {
        tryMoveOrAttack(i);
    }

    public static final void resetUnit(int i)
    {
        setUnitActive(i, true, true);
    }

    public static final void handleUnitAction(int slot) {
        if (hasUnitFlag(slot, 2048)) {
            byte target;
            if ((target = unitPartner[slot]) >= 0) {
                int targetX = enemyX[target];
                int targetY = enemyY[target];
                int slotX = enemyX[slot];
                int slotY = enemyY[slot];
                // The target point lies 90% of the way toward this unit's own position and 10%
                // toward the partner's. For example, own x 100 and partner x 200 give
                // (2000+9000)/100 = 110.
                int centerX = (targetX * 10 + slotX * 90) / 100;
                int centerY = (targetY * 10 + slotY * 90) / 100;
                projectFixed(centerX, centerY);
                int projectedX = drawX;
                int projectedY = drawY;
                // The clear check runs on the projected coordinates, but the move uses the
                // unprojected centre.
                if (!isPositionClear(unitSide[slot], false, projectedX, projectedY))
                    return;
                moveTo(slot, centerX, centerY);
                return;
            }
            tryMoveOrAttack(slot);
            return;
        }
        byte partner = unitPartner[slot];
        if (kindToGroup(itemKinds[entryLife[unitSide[slot]]]) == 0) {
            setUnitKind(partner, (byte) 24, true);
        } else {
            clearLink(partner);
            addValue(unitX2, partner, -10000);
            setUnitKind(partner, (byte) 5, true);
            setUnitKind(slot, (byte) 39, true);
        }
        setClockTimer(slot, 2048, true, false);
        setClockTimer(partner, 2048, true, false);
    }

    public static final void updateUnitFlag(int i)
    {
        if(randomMod(128) < 16)
            refreshUnitStatus(i, !hasUnitFlag(i, 256), false);
    }

    public static final void tryRandomMove(int i)
    {
        setRandomSeed((int)System.currentTimeMillis());
        int offset = nextRandom() % 10;
        int range = lastUnitIndex - firstUnitIndex + 1;
        // The scan starts at a varying offset and wraps around, so the same unit is not always
        // tried first. For example, range 5 with offset 3 tries first+3, first+4, first, first+1
        // and first+2. It stops at the first unit that accepts the move.
        for(int step = 0; step < range; step++)
        {
            int candidate;
            if((candidate = firstUnitIndex + (step + offset) % range) == i)
                continue;
            if(slotState[candidate] < 0 || !hasUnitFlag(candidate, 1024))
                continue;
            if(moveUnitTo(candidate, false, (byte)-1))
                break;
        }

    }

    private static boolean hasOtherUnit(int i, byte kind, boolean z, boolean z1, boolean z2) {
        boolean noneOther = true;
        // The method returns true, and records an action, only when no live unit on side i passes
        // the filters with a kind other than `kind`.
        for (int unitIndex = enemyCount2 - 1; unitIndex >= 0; unitIndex--) {
            if (slotState[unitIndex] >= 0 && unitSide[unitIndex] == i && (!z || unitIndex < unitCount) && (!z1 || unitIndex >= firstUnitIndex) && (!z2 || hasUnitFlag(unitIndex, 1024)) &&
                    unitKind[unitIndex] != kind) {
                noneOther = false;
                break;
            }
        }
        if (noneOther) {
            markActionTaken();
            return true;
        }
        return false;
    }

    private static final boolean cooldownElapsed(int ticks) {
        // The action is recorded only on success, so later calls inside the same window keep
        // returning false.
        if (currentTick - lastActionTime >= ticks) {
            markActionTaken();
            return true;
        }
        return false;
    }

    private static final void markActionTaken() {
        // actionCount is a byte, so it wraps from 127 to -128.
        actionCount++;
        lastActionTime = currentTick;
    }

    private static final void processPendingUnit() {
        if (bonusAmount > 0) {
            // One pending bonus is used up even when the spawn fails. bonusCount2 counts only the
            // spawns that succeeded.
            bonusAmount--;
            byte side = unitSide[anchorIndex];
            int newUnit;
            if ((newUnit = spawnPlayerUnit(side, cellColors[side][0], cellStates[side][0] + 1)) >= 0) {
                bonusCount2++;
                setClockTimer(newUnit, 1024, true, false);
                setUnitKind(newUnit, (byte) 33, true);
            }
        }
    }

    public static final boolean canAllUnitsAct() {
        boolean allDone = true;
        int i = unitCount;
        while (--i >= 0) {
            if (slotState[i] >= 0 && unitSide[i] == unitSide[anchorIndex]) {
                // Every unit on the side is processed even after one fails, because each call also
                // clears flag 512 and may nudge the unit.
                allDone = updateUnitState(allDone, i);
            }
        }
        return allDone;
    }

    public static boolean updateUnitState(boolean allDone, int unitIndex) {
        setClockTimer(unitIndex, 512, false, false);
        byte action = unitKind[unitIndex];
        byte col = unitCol[unitIndex];
        byte row = unitRow[unitIndex];
        // A unit is done only when its kind is 5 and both its column and row lie from 1 to 6.
        if (col <= 0 || col >= 7 || row <= 0 || row >= 7 || action != 5) {
            allDone = false;
            if (isUnplaced(unitIndex)) {
                if (action == 20) {
                    setUnitKind(unitIndex, (byte) 12, true);
                } else if (action == 6) {
                    cancelUnitAction(unitIndex);
                }
            } else if (!hasUnitFlag(unitIndex, 2048) &&
                    moveUnitTo(unitIndex, false, (byte) 5)) {
                addValue(unitX2, unitIndex, -500);
                setClockTimer(unitIndex, 2048, true, false);
            }
        } else {
            unitPartner[unitIndex] = -1;
        }
        return allDone;
    }

    private static final boolean ensureAdjacentOwner(byte owner) {
        byte side = unitSide[owner];
        // A unit that already has a partner counts as anchored. Otherwise it tries the cells
        // right, left, below and above each unpaired kind-5 ally, in that order, and links with
        // the first one that works.
        if (unitPartner[owner] < 0) {
            int other = unitCount;
            while (--other >= 0) {
                if (slotState[other] < 0 || unitSide[other] != side || unitPartner[other] >= 0 || unitKind[other] != 5) {
                    continue;
                }
                byte col = unitCol[other];
                byte row = unitRow[other];
                boolean anchored;
                if (!(anchored = swapUnitsWith(owner, (byte) other, col + 1, (int) row)) &&
                        !(anchored = swapUnitsWith(owner, (byte) other, col - 1, (int) row)) &&
                        !(anchored = swapUnitsWith(owner, (byte) other, col, row + 1))) {
                    anchored = swapUnitsWith(owner, (byte) other, col, row - 1);
                }
                if (anchored) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static final boolean swapUnitsWith(byte unitA, byte unitB, int col, int row) {
        // Column and row 0 are never accepted. clearLink runs before the new two-way link is
        // written.
        if (col > 0 && row > 0 && isSafeSquare((int) unitA, (byte) col, (byte) row)) {
            clearLink(unitA);
            unitPartner[unitB] = unitA;
            unitPartner[unitA] = unitB;
            setUnitKind((int) unitB, (byte) 23, true);
            setUnitOrder((int) unitA, (byte) 35);
            popMove(unitA);
            return true;
        }
        return false;
    }

    private static final void attackAllOfType(int i) {
        int unitIndex = firstUnitIndex;

        do {
            if (unitIndex > lastUnitIndex) {
                return;
            }

            if (slotState[unitIndex] >= 0 && unitSide[unitIndex] == unitSide[i] && hasUnitFlag(unitIndex, 1024)) {
                tryMoveOrAttack(unitIndex);
            }

            unitIndex++;
        } while (true);
    }

    private static final void tryMoveOrAttack(int i) {
        if (unitKind[i] != 37) {
            byte side = unitSide[i];
            byte homeCol = cellColors[side][0];
            byte homeRow = cellStates[side][0];
            // The loop checks bonusCount2+1 rows in the column left of home, going upward. For
            // example, home row 5 with bonusCount2 2 checks rows 4, 3 and 2. This leaves room for
            // each bonus spawn.
            for (int k = 0; k <= bonusCount2; k++) {
                if (isSafeSquare(i, (byte) (homeCol - 1), (byte) (homeRow - k - 1))) {
                    setUnitOrder(i, (byte) 37);
                    popMove(i);
                    return;
                }
            }

            moveUnitTo(i, false, (byte) 36);
        }
    }

    public static final boolean isKeyRight(int i)
    {
        if(i == 102)
            return true;
        else
            return false;
    }

    public static final boolean isKeyLeft(int i)
    {
        if(i == 4)
            return true;
        else
            return false;
    }

    public static final int countScore(int board, int category)
    {
        int total = 0;
        int col = 10;
        do
        {
            if(--col < 0)
                break;
            byte cellType;
            if((cellType = cellData[board][col]) < 1 || cellType > 4)
                continue;
            // Shift binds looser than minus, so this reads (cellType-1)<<1. Type 3, for example,
            // uses fontBytes[4] and fontBytes[5]. Types outside 1 to 4 are skipped above, which
            // keeps the index inside the four pairs.
            byte keepReaction = fontBytes[cellType - 1 << 1];
            byte loseReaction = fontBytes[(cellType - 1 << 1) + 1];
            loadTileCounts(board, col);
            int keepCount = max(0, drawX);
            int loseCount = max(0, drawY);
            if(keepReaction == category)
                total += keepCount;
            if(loseReaction == category)
                total += loseCount;
        } while(true);
        return total;
    }

    public static final void setShortEntry(byte index, int value)
    {
        // The cast keeps only the low 16 bits of value.
        lineWidths[index] = (short) value;
    }

    public static final short getShortEntry(int index)
    {
        return lineWidths[index];
    }

    public static final void storeRecordShort(byte baseCol, byte baseRow, int offset, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, offset, -1, -1, -1, -1, highWaterMark);
    }

    public static final void storeRecordMedium(byte baseCol, byte baseRow, int byteA, int byteB, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, byteA, byteB, -1, -1, -1, highWaterMark);
    }

    public static final void storeRecordWide(byte baseCol, byte baseRow, int byteA, int byteB, int byteC, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, byteA, byteB, byteC, -1, -1, highWaterMark);
    }

    public static final void storeRecordExtra(byte baseCol, byte baseRow, int byteA, int byteB, int byteC, int byteD, int highWaterMark)
    {
        storeRecord(baseCol, baseRow, byteA, byteB, byteC, byteD, -1, highWaterMark);
    }

    public static final void storeRecord(byte baseCol, byte baseRow, int byteA, int byteB,
                                         int byteC, int byteD, int byteE, int highWaterMark)
    {
        // byteA goes to the highest of the five bytes and byteE to the lowest. The shorter
        // variants fill the unused bytes with -1, which containsValue never matches because it
        // only compares non-negative bytes.
        int offset = calcRecordOffset(baseCol, baseRow);
        neighborTiles[offset + 4] = (byte) byteA;
        neighborTiles[offset + 3] = (byte) byteB;
        neighborTiles[offset + 2] = (byte) byteC;
        neighborTiles[offset + 1] = (byte) byteD;
        neighborTiles[offset] = (byte) byteE;
        bufferD[toIndex(baseRow, baseCol)] = (byte) highWaterMark;
        // hitCount2 only grows here, as a running maximum of the stored marks.
        if(highWaterMark > hitCount2)
            hitCount2 = highWaterMark;
    }

    public static final int calcRecordOffset(byte block, int level)
    {
        // Each record is 5 bytes, each block holds 10 records, and blocks are numbered from 1. For
        // example, block 2 at level 3 starts at 5*1*10 + 5*3 = 65.
        return 5 * (block - 1) * 10 + 5 * level;
    }

    /**
     * This maps a (keep, lose) pair to a key from 0 to 9, which is the range findNextSlot scans
     * and the form fillTileRow passes to decodeCounts. For example, (2,0) gives 2, (0,2) gives 5,
     * (1,1) gives 7 and (2,2) gives 9. (0,0) gives 0 because the lose==0 test runs first. An empty
     * tile gives -128.
     */
    public static final int getTileValue(int side, int slot)
    {
        loadTileCounts(side, slot);
        int keepCount = drawX;
        int loseCount = drawY;
        if(keepCount < 0)
            return -128;
        if(loseCount == 0)
            return keepCount;
        if(keepCount == 0)
            return 3 + loseCount;
        if(loseCount == 1)
            return keepCount + 6;
        else
            return 9;
    }

    public static final boolean canMoveOn(byte side, int slot)
    {
        if(slot >= 1 && slot <= 8)
        {
            byte slotValue = tileValues[side][slot];
            // Only slots 1 to 8 are playable. A special tile needs a positive value, and any other
            // tile needs any value except the -128 empty marker.
            if(isUpgradeType(cellData[side][slot]))
            {
                if(slotValue > 0)
                    return true;
                else
                    return false;
            }
            if(slotValue != -128)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public static final void clearTileState(int board, int col)
    {
        // The bonus is measured before the tile is cleared. Only a drop is added to
        // accumulatedCost, so a clear that raises the bonus adds nothing.
        int beforeCost = computeTotalBonus();
        tileValues[board][col] = -128;
        // recomputeTotals always reads currentSide, so clearing another board leaves the totals
        // unchanged.
        if(board == currentSide)
            recomputeTotals();
        // Event 18 unlocks on level 0 once no slot from 1 to 8 on the board holds a value. A
        // special tile counts only while its value is positive.
        if(currentLevel == 0 && !isEventSet(18))
        {
            boolean anyFilled = false;
            for(int c = 1; c <= 8; c++)
            {
                if(cellData[board][c] < 0)
                    continue;
                byte slotVal = tileValues[board][c];
                if(isUpgradeType(cellData[board][c]))
                {
                    if(slotVal > 0)
                    {
                        anyFilled = true;
                        break;
                    }
                    continue;
                }
                if(slotVal >= 0)
                {
                    anyFilled = true;
                    break;
                }
            }

            unlockIfReady(anyFilled == false, 18, true);
        }
        int afterCost = computeTotalBonus();
        accumulatedCost += max(0, beforeCost - afterCost);
    }

    public static final void findNextSlot(int board, int col, int from, int previous)
    {
        cellX2 = col;
        cellY2 = -1;
        for(int slot = previous; slot < 10; slot++)
        {
            if(!isValidMove(board, col, from, previous, slot))
                continue;
            cellY2 = slot;
            return;
        }

        // When no key fits in this column, the search may move one column right. The new key
        // depends on the current total marks: 0 gives 0, 1 gives 1, and 2 or more gives 2.
        if(col < 4)
        {
            boolean edgeB = isEdgeCaseB(board, col);
            if(isEdgeCaseA(board, col) || edgeB)
            {
                cellX2 = col + 1;
                decodeCounts(from);
                int sum;
                cellY2 = (sum = drawX + drawY) == 0 ? 0 : sum != 1 ? 2 : 1;
            }
        }
    }

    public static final void findPrevSlot(int board, int col, int from, int previous)
    {
        cellX2 = col;
        cellY2 = -1;
        for(int slot = previous; slot >= 0; slot--)
        {
            if(isValidMove(board, col, from, previous, slot))
            {
                cellY2 = slot;
                return;
            }
        }
        // The fallback goes back one column. It starts at key 7 under edge case A and at key 4
        // under edge case B. cellY2 stays -1 when nothing fits.
        if(col > 2)
        {
            boolean edgeB = isEdgeCaseB(board, col);
            boolean edgeA;
            if((edgeA = isEdgeCaseA(board, col)) || edgeB)
            {
                cellX2 = col - 1;
                cellY2 = 7;
                if(edgeA)
                {
                    cellY2 = 7;
                    return;
                }
                if(edgeB)
                    cellY2 = 4;
            }
        }
    }

    public static final boolean isValidMove(int side, int col, int keepMax, int loseMax, int candidate)
    {
        boolean edgeB = isEdgeCaseB(side, col);
        boolean edgeA = isEdgeCaseA(side, col);
        decodeCounts(candidate);
        int keepCount = drawX;
        int loseCount = drawY;
        // The candidate must differ from the current key. This lets the scans in findNextSlot and
        // findPrevSlot start at `previous` without returning it again. Edge case A caps the total
        // marks below 3, and edge case B caps them at 1.
        if(candidate != loseMax && isNotCostlier(keepMax, candidate) && (!edgeA || keepCount + loseCount < 3) && (!edgeB || keepCount + loseCount <= 1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static boolean isEdgeCaseA(int side, int col)
    {
        // A and B are mutually exclusive. Both apply only to side 0 away from column 1, and B
        // takes over once currentLevel exceeds 1.
        if(!isEdgeCaseB(side, col) && side == 0 && col != 1)
            return true;
        else
            return false;
    }

    private static boolean isEdgeCaseB(int side, int col)
    {
        if(currentLevel > 1 && side == 0 && col != 1)
            return true;
        else
            return false;
    }

    public static final boolean isNotCostlier(int keepKey, int loseKey)
    {
        // Save the first decoded pair before the second decodeCounts call overwrites drawX and
        // drawY.
        decodeCounts(keepKey);
        int keepCount = drawX;
        int loseCount = drawY;
        decodeCounts(loseKey);
        if(keepCount + loseCount <= drawX + drawY)
            return true;
        else
            return false;
    }

    public static final void placeTile(int slot, int col, int counts)
    {
        decodeCounts(counts);
        // A tile value keeps the keep count in bits 4 to 7 and the lose count in bits 0 to 3. For
        // example, keep 2 and lose 1 store 0x21, which is 33. The keep count must stay below 8: a
        // larger count makes the byte negative, and loadTileCounts then reads the tile as empty.
        tileValues[slot][col] = (byte)(drawX << 4 | drawY);
        setNeedsRedraw(true);
        recomputeTotals();
        // The previous stamp must be saved before manaStamp is overwritten.
        previousManaStamp = manaStamp;
        manaStamp = loadedHeroMana;
        int category;
        // The unlocks depend on the board's category. Each needs a category score of 12, except
        // event 8, which needs at least 9.
        unlockIfReady((category = kindToGroup(boardRowFlags[slot])) == 0 && countScore(slot, 1) == 12, 5, true);
        unlockIfReady(category == 0 && countScore(slot, 0) == 12, 6, true);
        unlockIfReady(category == 1 && countScore(slot, 3) == 12, 7, true);
        unlockIfReady(category == 2 && countScore(slot, 4) >= 9, 8, true);
        unlockIfReady(category == 3 && countScore(slot, 2) == 12, 9, true);
        byte cellType;
        // When the locked cell on the current board holds type 2, 3 or 4, every live unit tied to
        // that cell is moved, scanning down from activeEnd-1 to anim.
        if(currentSide >= 0 && slot == currentSide && lockFlag >= 0 && ((cellType = cellData[currentSide][lockFlag]) == 2 || cellType == 3 || cellType == 4))
        {
            int i = activeEnd;
            do
            {
                if(--i < anim)
                    break;
                if(slotState[i] >= 0 && enemyKind[i] == lockFlag)
                    moveUnitTo(i, false, (byte) 5);
            } while(true);
        }
    }

    public static final boolean checkRecordTile(int target, int side, int slot)
    {
        return containsValue(calcRecordOffset(cellData[target][side], getTileValue(target, side)), slot);
    }

    // A tile value packs the keep count in its high nibble and the lose count in its low nibble.
    public static final void loadTileCounts(int board, int col)
    {
        if(isUpgradeType(cellData[board][col]))
        {
            drawX = -128;
            drawY = -128;
            return;
        }
        byte raw;
        if((raw = tileValues[board][col]) < 0)
        {
            drawX = -128;
            drawY = -128;
        } else
        {
            drawX = (raw & 0xf0) >> 4;
            drawY = raw & 0xf;
        }
    }

    public static final void recomputeTotals()
    {
        byte side = currentSide;
        playerWood = 0;
        actionCost = 0;
        for(int slot = 1; slot <= 4; slot++)
        {
            loadTileCounts(side, slot);
            int keepCount = max(0, drawX);
            int loseCount = max(0, drawY);
            playerWood += keepCount;
            actionCost += loseCount;
        }

        updateSummary();
    }

    public static final boolean hasAnyTile()
    {
        boolean found = false;
        int nSides = cellCount2;
        do
        {
            if(--nSides < 0 || found)
                break;
            // Rows with a negative flag are skipped, and the search stops at the first tile with
            // any mark.
            if(boardRowFlags[nSides] >= 0)
            {
                int col = 10;
                do
                {
                    if(--col < 0 || found)
                        break;
                    if(cellData[nSides][col] >= 0)
                    {
                        loadTileCounts(nSides, col);
                        if(drawX > 0 || drawY > 0)
                            found = true;
                    }
                } while(true);
            }
        } while(true);
        return found;
    }

    public static final void updateSummary()
    {
        int r2 = 2236979;
        int[] tableKeep = wallShadePalette;
        int[] tableLose = wallLightPalette;
        int cat;
        // Categories 1 to 3 read the same table for keep and lose.
        if((cat = kindToGroup(boardRowFlags[currentSide])) == 1)
        {
            tableKeep = floorPalette;
            tableLose = floorPalette;
        } else
        if(cat == 2)
        {
            tableKeep = brickPalette;
            tableLose = brickPalette;
        } else
        if(cat == 3)
        {
            tableKeep = stonePalette;
            tableLose = stonePalette;
        }
        int rateKeep = lookupRate(playerWood, tableKeep, true);
        int rateLose = lookupRate(actionCost, tableLose, true);
        int rateKeepHalf = lookupRate(playerWood, tableKeep, false);
        int rateLoseHalf = lookupRate(actionCost, tableLose, false);
        // With no lose marks, only the keep rates are used. With no keep marks, only the lose
        // rates are used. Otherwise both are mixed.
        if(playerWood + actionCost == 0 || actionCost == 0)
        {
            cursorPos = rateKeep;
            playerGold = rateKeepHalf;
        } else
        {
            int interpKeep;
            int interpLose;
            if(playerWood == 0)
            {
                cursorPos = rateLose;
                playerGold = rateLoseHalf;
            } else
            {
                interpKeep = blendColors(rateLose, rateKeep);
                interpLose = blendColors(rateLoseHalf, rateKeepHalf);
                rateKeep = blendColors(rateKeep, rateLose);
                rateLoseHalf = blendColors(rateKeepHalf, rateLoseHalf);
                cursorPos = interpolateColor(interpKeep, rateKeep, 128);
                playerGold = interpolateColor(interpLose, rateLoseHalf, 128);
            }
        }
        finalRateA = interpolateColor(cursorPos, r2, 34);
        fadeLevel = interpolateColor(playerGold, r2, 34);
    }

    private static int lookupRate(int index, int[] table, boolean leftSide)
    {
        // Entries 0 to 6 of the table serve the left side and entries 7 onward serve the right
        // side. An even index reads one entry directly. An odd index blends that entry with the
        // next one, so the table needs an entry past topIndex. For example, index 5 on the right
        // side blends entries 9 and 10.
        int topIndex = (index >> 1) + (leftSide ? 0 : 7);
        if((index & 1) == 0)
            return table[topIndex];
        else
            return interpolateColor(table[topIndex], table[topIndex + 1], 128);
    }

    public static final boolean containsValue(int offset, int value)
    {
        // A negative offset means there is no record. This happens when checkRecordTile passes the
        // -128 key of an empty tile with a small block. Bytes at or past bufferEnd are skipped.
        if(offset < 0)
            return false;
        boolean found = false;
        int i = 5;
        do
        {
            if(--i < 0 || found)
                break;
            if(offset + i >= bufferEnd)
                continue;
            byte neighbor;
            if((neighbor = neighborTiles[offset + i]) >= 0 && neighbor == value)
                found = true;
        } while(true);
        return found;
    }

    public static final void updateCurrentTileFlag()
    {
        byte row = currentSide;
        byte col = lockFlag;
        byte raw;
        // fillTileRow indexes pairs by type, so only types 1 to 4 are passed on.
        if((raw = cellData[row][col]) < 1 || raw > 4)
        {
            return;
        } else
        {
            int value = getTileValue(row, col);
            fillTileRow(cellData[row][col], value);
            return;
        }
    }

    public static final void fillTileRow(int row, int value)
    {
        // rgbA keeps the three entries from before this refill. The copy must run before
        // setBufferValue overwrites colData.
        System.arraycopy(colData, 0, rgbA, 0, 3);
        // The row is filled with keepCount copies of the first byte, then loseCount copies of the
        // second, then -1 up to three entries. For example, keep 1 and lose 1 give [first, second,
        // -1].
        int i = (row - 1) * 2;
        byte badSlot = fontBytes[i];
        byte okSlot = fontBytes[i + 1];
        decodeCounts(value);
        int keepCount = drawX;
        int loseCount = drawY;
        int bufferIndex = 0;
        int j = keepCount;
        do
        {
            if(--j < 0)
                break;
            setBufferValue(bufferIndex++, badSlot);
        } while(true);
        j = loseCount;
        do
        {
            if(--j < 0)
                break;
            setBufferValue(bufferIndex++, okSlot);
        } while(true);
        j = 3 - keepCount - loseCount;
        do
        {
            if(--j < 0)
                break;
            setBufferValue(bufferIndex++, -1);
        } while(true);
    }

    /**
     * The result is returned through cellX2 and cellY2. In slots 11 to 26, cellY2 counts from
     * startSkip.
     */
    public static final void computeFrameIndex(int slot, int startSkip, boolean isRedWarTheme)
    {
        cellX2 = 0;
        cellY2 = slot - startSkip;
        if(slot <= 3)
        {
            cellX2 = 136;
            cellY2 = slot;
            if(isRedWarTheme)
                cellY2 += 4;
            return;
        }
        if(slot == 4)
        {
            cellX2 = 137;
            return;
        }
        if(slot == 5)
        {
            cellX2 = 137;
            cellY2 = 1;
            return;
        }
        if(slot == 6)
        {
            cellX2 = 46;
            return;
        }
        if(slot == 7)
        {
            cellX2 = 47;
            return;
        }
        if(slot == 8)
        {
            cellX2 = 48;
            return;
        }
        if(slot == 9)
        {
            cellX2 = 134;
            return;
        }
        if(slot == 10)
        {
            cellX2 = 135;
            cellY2 = isRedWarTheme ? 1 : 0;
            return;
        }
        if(slot < 20)
        {
            cellX2 = 131;
            cellY2 = slot - startSkip;
            return;
        }
        if(slot < 27)
        {
            cellX2 = 132;
            cellY2 = slot - startSkip;
            if(isRedWarTheme)
                cellY2 += 7;
        } else
        {
            cellX2 = 133;
        }
    }

    /**
     * The starts returned here (0, 11, 20 and 27) match the bands computeFrameIndex uses for slots
     * 11 to 19, 20 to 26 and 27 onward.
     */
    public static final int getTierBase(int slot)
    {
        if(slot < 11)
            return 0;
        if(slot < 20)
            return 11;
        return slot >= 27 ? 27 : 20;
    }

    private static void setBufferValue(int index, int value)
    {
        // An entry that keeps its value keeps its old cursorX stamp. Only real changes are
        // re-stamped.
        if(colData[index] != value)
        {
            colData[index] = (byte)value;
            cellMoves[index] = cursorX;
        }
    }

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
            statusText = buildMessage(256, intToString(cost), null, null, null, null, null, null, null);
        } else {
            statusText = getString(status);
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
        if ((direction = dirX(getSpecialCount())) != 0) {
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
                markDirty(true);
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
                        markDirty(true);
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
            markDirty(true);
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
            x -= getOffsetX(sizeFrame) >> 1;
            y -= getOffsetY(sizeFrame) >> 1;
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
        int drawX = lerp(startX, x, elapsed, 400);
        int drawY = lerp(startY, y, elapsed, 400);
        // The bounce plays only in the 400 to 500 ms window, and only when the room gained at
        // least one item.
        if (bounce && hasNewItems && elapsed > 400 && elapsed < 500) {
            drawY += bounceOffset(outY);
            markDirty(true);
        }
        drawImage(graphics, getFrameImage(frame, 0), drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
        // A redraw is requested until the slide ends so the animation keeps running.
        if (elapsed <= 400) {
            markDirty(true);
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
                int side = hasUnitFlag(entity, 128) ? -1 : 1;
                // Flag 128 puts the effect on the left. The horizontal offset is 30*60/100 = 18.
                toScreenPosition(entityX[entity] + side * 30 * 60 / 100, entityY[entity] - 15);
                spawnEffect(outX, outY);
            }
            setSlotWorking(block, slot, false);
            finishConstruction(block, slot);
            setSaveNeeded(true);
            setUnitKind(entity, (byte) 22, true);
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
        int elapsed = getTicks() - animStartTime;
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
                drawSprite(screenGraphics, landscape ? 129 : 127, iconX, iconY, icon);
            } else {
                drawSprite(screenGraphics, landscape ? 129 : 127, iconX, iconY, 5);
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
            drawSprite(screenGraphics, 127, x, y, icon);
            return;
        }
        drawSprite(screenGraphics, 128, x, y, 0);
    }

    public static final void drawStatusText(int x, int y) {
        String text = null;
        // Status 256 shows no text here.
        if (purchaseStatus == 258) {
            text = getString(215);
        } else if (purchaseStatus == 257) {
            text = getString(216);
        }
        if (text != null) {
            drawString(0, screenGraphics, text, x, y, 3);
        }
    }

    private static void drawLevelLabel() {
        int lineHeight = getTextHeight(1);
        if (isLandscape()) {
            drawString(1, screenGraphics, levelLabel, 46, screenHeight - (lineHeight >> 1) + 0, 33);
            return;
        }
        drawString(1, screenGraphics, levelLabel, (screenWidth >> 1) + 0, (lineHeight << 1) + 0, 17);
    }

    public static final void paintUpgradeMenu(boolean focused, boolean animated, boolean withSoftkeys, boolean pressed, boolean fullRedraw) {
        if (isBusy()) {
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
            title = getString(394 + upgradeItemIndex(selectedType, (byte) upgradeLevel) - 36);
        } else {
            // Each room type has ten title texts in a row. Example: type 2 at level 3 gives 353 +
            // 13 = 366.
            title = getString(353 + ((selectedType - 1) * 10 + selectedLevel));
        }
        int softkeys = withSoftkeys ? tickScroll() : 0;
        long area = drawPanel(animated, true, getString(226), title, true, (byte) 1, canGoBack, canGoForward, focused, softkeys,
                showSoftkeyLabels ? softkeys : 0, pressed);
        drawPackedAt(4503771435499674L, softkeys, 0);
        pushClip(unpackLeft(area), unpackTop(area), unpackWidth(area), unpackHeight(area));
        if (upgrade) {
            drawUpgradeIcon(screenGraphics, screenWidth, screenHeight, selectedType == 8, (byte) upgradeLevel);
            drawStatusText(screenWidth >> 1, screenHeight >> 1);
            drawLevelLabel();
            if (purchaseStatus == 258) {}
        } else {
            drawRoomUpgradeScreen();
        }
        popClip();
        popClip();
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

	public static final void drawTiles(Graphics g, int side) {
		// Slots 1 to 4 are drawn in order, with slots 3 and 4 passing true as the first flag.
		drawCell(g, false, true, side, 1, 0, 69, 10);
		drawCell(g, false, true, side, 2, 0, 69, 10);
		drawCell(g, true, true, side, 3, 0, 69, 10);
		drawCell(g, true, true, side, 4, 0, 69, 10);
	}

	public static final void drawCellMarkLeft(Graphics g, int col, int row) {
		// The left mark shifts left by markOffsetX and the right mark shifts right. Both are
		// raised by markOffsetY.
		drawCellAt(g, cellX[col][row] - markOffsetX, cellY[col][row]
				- markOffsetY, false, true, currentSide, 5, 8, 0, 10);
	}

	public static final void drawCellMarkRight(Graphics g, int col, int row) {
		drawCellAt(g, cellX[col][row] + markOffsetX, cellY[col][row]
				- markOffsetY, true, true, currentSide, 6, 0, 69, 10);
	}

	public static final void drawUnitLeft(Graphics g, int unit, int x, int y) {
		drawCellAt(g, x, y, false, true, unitSide[unit], enemyKind[unit], 0, 0,
				5);
	}

	public static final void drawUnitRight(Graphics g, int index, int x, int y) {
		drawCellAt(g, x, y, false, true, unitSide[index], enemyKind[index], 0,
				0, 5);
	}

	public static final int sumCellScores(int total, int side) {
		int row = 10;
		while (--row >= 0) {
			byte type = cellData[side][row];
			// Negative cellData marks an empty entry and is skipped. Special tiles score with
			// their stored tileValues instead of getTileValue.
			if (type >= 0 && canMoveOn((byte) side, row)) {
				int value = getTileValue(side, row);
				if (isUpgradeType(type))
					value = tileValues[side][row];
				total += scoreMove((byte) side, row, type, -128, value);
			}
		}
		return total;
	}

	public static final void orderIfDue(int unit) {
		// Unit n is handled only every (n + 1) ticks: unit 0 every tick, unit 3 every fourth tick.
		// This spreads the work across frames.
		if (currentTick % (unit + 1) == 0)
			if (!assignNearestCell(unit))
				orderUnit(unit, false);
	}

	public static final boolean tryOrder(int unit) {
		// The order is refused when the side's durability is nonzero. It is also refused when
		// actionCount is not -1 and sameOwner holds. comboB is set only when an order is actually
		// given.
		if ((actionCount != -1 && sameSideAsEvent(unit))
				|| durability[unitSide[unit]] != 0)
			return false;
		if (!assignNearestCell(unit))
			orderUnit(unit, false);
		comboB = 1;
		return true;
	}

	public static final boolean assignNearestCell(int unit) {
		byte side = unitSide[unit];
		int row = 10;
		// Rows are scanned from 9 down to 0, so the highest matching row wins. A cellData value of
		// 1 selects kind 21, any other non-empty value selects kind 20.
		while (--row >= 0) {
			if (cellData[side][row] != -1 && canMoveOn(currentSide, row)) {
				byte col = cellColors[side][row];
				byte rowPos = cellStates[side][row];
				int kind = cellData[side][row] == 1 ? 21 : 20;
				// If the unit already occupies the cell's position, it takes the kind directly,
				// and enemyKind records the row index as its link back to the cell.
				if (getCell(side, col, rowPos) == unit) {
					setUnitKind(unit, (byte) kind, true);
					enemyKind[unit] = (byte) row;
					return true;
				} else if (tryMoveTo(unit, row, (byte) kind))
					return true;
			}
		}
		return false;
	}

	public static final boolean tryTriggerAt(int col, int destCol) {
		// A trigger is tried only while the column's flag is not set.
		if (!isFlagSet(col))
			return tryTrigger(col, false, isBlocked(currentSide, (byte) destCol,
					currentTile), false, -1, -1, -1, false, false);
		return false;
	}

	public static final void drawTileIcon(Graphics g, int side, int row) {
		int x = cellX[side][row];
		int y = cellY[side][row];
		byte value;
		// A tileValues entry of -128 draws sparks instead of an icon. A value of 0 draws nothing,
		// and a positive value picks sprite 121 + value.
		if ((value = tileValues[side][row]) == -128) {
			drawSpark(g, x + 9, y + metricK * 90 / 100, 4);
			return;
		}
		if (value > 0) {
			boolean off = x > 0;
			int idx = 121 + value;
			// drawX/drawY are read only after setDrawOffset, so that call must stay first.
			setDrawOffset(true, idx, off);
			drawSprite(g, idx, x + drawX, y + drawY, off ? 1 : 0);
		}
	}

	public static final void drawUnitIcon(Graphics g, int unit, int x, int y) {
		byte side = currentSide;
		byte slot = enemyKind[unit];
		byte value;
		if ((value = tileValues[side][slot]) == -128) {
			drawSpark(g, x, y, 2);
			return;
		}
		boolean off = x > 0;
		// Unlike drawTileIcon, a zero or negative value is still drawn here, as sprite 112 +
		// value.
		int idx = 112 + value;
		setDrawOffset(true, idx, off);
		drawSprite(g, idx, x + drawX, y + drawY, off ? 1 : 0);
	}

	public static final void announce(String message) {
		runTurnSequence(true, true, false, true, false);
		showMessageBox(message);
	}

	public static final void resetAllCellRows() {
		// Clears every side from cellCount2 - 1 down to 0.
		int side = cellCount2;
		while (--side >= 0)
			clearRow(side);
	}

	public static final void clearRow(int side) {
		int col = 10;
		while (--col >= 0) {
			// -1 marks the entry empty. Every other array for the column is zeroed.
			cellData[side][col] = -1;
			cellColors[side][col] = 0;
			cellStates[side][col] = 0;
			tileValues[side][col] = 0;
			cellTimes[side][col] = 0;
			cellX[side][col] = 0;
			cellY[side][col] = 0;
			gridScore[side][col] = 0;
		}
	}

	public static final void applyMode() {
		if (mode == 2)
			layoutA(activeIndex);
		else if (mode == 1)
			layoutB(activeIndex);
		else
			resetLayout();
	}

	// Searches growing rings around the center for a free cell; the result
	// is left in drawX/drawY (-128 when none was found).
	public static final void findFreeCell(int unit, int centerX, int centerY,
			int x0, int x1, int y0, int y1, boolean checkOwner, boolean checkGrid) {
		// Bounds are clamped to 0..8 before scanning, so out-of-range limits are harmless.
		int minX = clamp(x0, 0, 8);
		int maxX = clamp(x1, 0, 8);
		int minY = clamp(y0, 0, 8);
		int maxY = clamp(y1, 0, 8);
		drawX = -128;
		drawY = -128;
		byte side = unitSide[unit];
		// There are four rings, so the search reaches at most three steps from the center. Each
		// ring rescans the inner ones, and within a ring x rises while y falls. For example, ring
		// 1 around (4,4) tries x 3..5 and, for each x, y 5..3.
		for (int ring = 0; ring < 4; ++ring)
			for (int x = centerX - ring; x <= centerX + ring; ++x)
				for (int y = centerY + ring; y >= centerY - ring; --y)
					if (x >= minX && x <= maxX && y >= minY && y <= maxY
							&& !canPlaceAt(side, x, y, unit, false))
						if (!checkOwner || findPath(unit, x, y, false) == 1) {
							boolean free = true;
							// With checkGrid false, the candidate is also rejected when any
							// non-empty cell entry of this side already sits at (x, y). The
							// labelled break leaves free true once all ten entries are checked
							// without a match.
							search: if (!checkGrid) {
								int s = 10;
								do {
									if (--s < 0)
										break search;
								} while (cellData[side][s] < 0
										|| cellColors[side][s] != x
										|| cellStates[side][s] != y);
								free = false;
							}
							if (free) {
								drawX = x;
								drawY = y;
								return;
							}
						}
	}

	public static final boolean testGridCell(int grid, int x, int y) {
		return testBit(gridScore[grid], x, y);
	}

	public static final void setGridCell(int grid, int x, int y, boolean value) {
		setBitWithRecord(gridScore[grid], x, y, value, false, null, 0);
	}

	public static final void setupSide(byte side, int level) {
		// All ten entries are emptied first. Slot 0 is placed by placeCorner and slot 9 by
		// placeFrontUnits. Slots 1..4 and 5..8 are filled only on level 0 or for a side other than
		// defaultIndex.
		int row = 10;
		while (--row >= 0)
			cellData[side][row] = -1;
		placeCorner(side);
		placeFrontUnits(side);
		if (currentLevel == 0 || side != defaultIndex) {
			placeBasicUnits(side, level);
			placeSpecialUnits(side, level);
		}
	}

	public static final void resetLayout() {
		clearSideRow(currentSide);
		resetSideLayout(true);
		refreshAllSides(true, true);
		refreshUpper(true, true);
		// An actionCount of 2 or more turns sound off. Below that it turns sound on, and
		// flagQueried is always cleared.
		if (actionCount >= 2) {
			soundOn = false;
			flagQueried = false;
		} else {
			soundOn = true;
			flagQueried = false;
		}
	}

	public static final void layoutA(int unit) {
		// A negative index means there is no active unit, so nothing changes.
		if (unit < 0)
			return;
		clearSideRow(unitSide[unit]);
		if (actionCount >= 2) {
			soundOn = false;
			flagQueried = false;
		} else {
			soundOn = true;
			flagQueried = false;
			if (actionCount == -1)
				refreshAuxCell();
		}
	}

	public static final void layoutB(int unit) {
		if (unit < 0)
			return;
		// The level is read before the side row is cleared.
		byte levelValue = getLevel(unitY2, unit);
		clearSideRow(unitSide[unit]);
		if (actionCount >= 2) {
			soundOn = false;
			flagQueried = false;
			refreshAllSides(false, false);
		} else {
			if (getBusyState() > 1)
				resetSideLayout(false);
			refreshAllSides(false, false);
			if (levelValue < 100)
				refreshUpper(false, false);
			soundOn = false;
			flagQueried = true;
		}
	}

	public static final void clearSideRow(int side) {
		int col = 10;
		while (--col >= 0)
			setGridCell(side, col, 1, false);
	}

	private static final void updateCell(int col, boolean force,
			boolean checkOccupied) {
		byte side = currentSide;
		byte type = cellData[side][col];
		byte posX = cellColors[side][col];
		byte posY = cellStates[side][col];
		int unit = activeIndex;
		// Nothing is flagged when the active unit is already linked to this cell and stands on its
		// position.
		if (!force && unit >= 0 && enemyKind[unit] == col
				&& unitCol[unit] == posX && unitRow[unit] == posY)
			return;
		if (!force && unit >= 0 && matchesFirstMove(unit, posX, posY))
			return;
		// A cell is flagged when it is not type 1 and, when forced, also outside types 2..4. It is
		// also flagged when nobody, ally or occupant, is at its position.
		if ((type != 1 && (!force || type < 2 || type > 4))
				|| (!hasAlly(side, posX, posY, -1) && getCell(side, posX, posY) < 0)) {
			// Spark tiles (-128) are flagged only when checkOccupied is set. Unforced special
			// tiles are flagged only for effects 36, 41 or 47.
			if (!checkOccupied && tileValues[side][col] == -128)
				return;
			if (!force && isUpgradeType(type)
					&& !isSpecialEffect(upgradeItemIndex(type, tileValues[side][col])))
				return;
			// Flag 1 of cell col is what clearSideRow clears again.
			setGridCell(side, col, 1, true);
		}
	}

	private static final boolean isSpecialEffect(int type) {
		if (type != 36 && type != 41 && type != 47)
			return false;
		return true;
	}

	private static final void placeCell(int side, int index, byte type, int x,
			int y, byte posX, byte posY, boolean secondary) {
		cellData[side][index] = type;
		cellX[side][index] = x;
		cellY[side][index] = y;
		cellColors[side][index] = posX;
		cellStates[side][index] = posY;
		gridScore[side][index] = 0;
		// cellTimes is set to -1 before resetTile runs, so the clearUnit branch in resetTile never
		// fires here and a freshly placed cell never releases a unit. Keep this order if the two
		// steps are moved.
		cellTimes[side][index] = -1;
		resetTile(side, index, true);
		setGridCell(side, index, 2, secondary);
	}

	public static final void resetTile(int side, int col, boolean clearTimer) {
		tileValues[side][col] = 0;
		if (clearTimer) {
			byte time;
			if ((time = cellTimes[side][col]) >= 0)
				clearUnit(time);
		}
	}

	public static final void placeBasicUnits(int side, int level) {
		byte kind;
		// The kind is 1 + level, so level 0 gives kind 1. Levels above 3 place no basic units. For
		// example, with metricK 40 each y sits 24 pixels below its HUD anchor.
		if ((kind = (byte) (1 + level - 0)) == 1) {
			int baseY1 = cameraX2 + metricK * 60 / 100;
			placeCell(side, 1, kind, cameraX - unitWidth * 5 / 100, baseY1,
					(byte) 0, (byte) 4, true);
			baseY1 = barHeight + metricK * 60 / 100;
			placeCell(side, 2, kind, boardY - unitWidth * 5 / 100, baseY1,
					(byte) 0, (byte) 1, true);
			baseY1 = hudX2 + metricK * 60 / 100;
			placeCell(side, 3, kind, layoutSlot22 + unitWidth * 5 / 100,
					baseY1, (byte) 1, (byte) 0, true);
			baseY1 = cursorIndexB + metricK * 60 / 100;
			placeCell(side, 4, kind, blinkTicks + unitWidth * 5 / 100, baseY1,
					(byte) 4, (byte) 0, true);
		} else if (kind == 2) {
			placeLinkedPair((byte) side, (byte) 1, (byte) 6, (byte) 1, true,
					true);
			placeLinkedPair((byte) side, (byte) 1, (byte) 3, (byte) 2, true,
					true);
			placeLinkedPair((byte) side, (byte) 3, (byte) 1, (byte) 3, false,
					true);
			placeLinkedPair((byte) side, (byte) 6, (byte) 1, (byte) 4, false,
					true);
		} else if (kind == 3) {
			placeLinked((byte) side, (byte) 0, (byte) 4, (byte) 3, true);
			placeLinked((byte) side, (byte) 6, (byte) 0, (byte) 2, true);
			placeLinked((byte) side, (byte) 6, (byte) 4, (byte) 4, true);
		} else if (kind == 4) {
			placeStep((byte) side, 2, 1, (byte) 1, true);
			placeStep((byte) side, 2, 4, (byte) 2, true);
			placeStep((byte) side, 6, 1, (byte) 3, true);
			placeStep((byte) side, 6, 4, (byte) 4, true);
		}
	}

	public static final void refreshAllSides(boolean force,
			boolean checkOccupied) {
		updateCell(1, force, checkOccupied);
		updateCell(2, force, checkOccupied);
		updateCell(3, force, checkOccupied);
		updateCell(4, force, checkOccupied);
	}

	public static final void placeSpecialUnits(byte side, int level) {
		if (level == 0) {
			placeBoardUnit(side, (byte) 2, true);
			placeNumbered(side, 3, true);
		} else if (level == 1) {
			placeSlot(side, 0, 0, (byte) 5);
			placeSide(side, 2, 0, (byte) 6);
			placeSlot(side, 7, 4, (byte) 7);
			placeSlot(side, 7, 6, (byte) 8);
		} else if (level == 2) {
			placeSide(side, 0, 1, (byte) 5);
			placeSlot(side, 3, 0, (byte) 6);
		} else if (level == 3) {
			placeSlot(side, 0, 0, (byte) 5);
			placeSlot(side, 0, 2, (byte) 6);
			placeSlot(side, 0, 7, (byte) 7);
			placeSlot(side, 7, 0, (byte) 8);
		}
	}

	public static final void placeBoardUnit(byte side, byte kind,
			boolean secondary) {
		if (kind == 2)
			placeLinkedPair(side, (byte) 1, (byte) 6, (byte) 5, true, secondary);
		else if (kind == 3)
			placeLinked(side, (byte) 1, (byte) 6, (byte) 5, secondary);
		else if (kind == 4)
			placeStep(side, 1, 6, (byte) 5, secondary);
	}

	public static final void placeNumbered(byte side, int kind,
			boolean secondary) {
		if (kind == 2)
			placeLinkedPair(side, (byte) 6, (byte) 1, (byte) 6, false, secondary);
		else if (kind == 3)
			placeLinked(side, (byte) 6, (byte) 1, (byte) 6, secondary);
		else if (kind == 4)
			placeStep(side, 6, 1, (byte) 6, secondary);
		else if (kind == 9) {
			int x = 0;
			int off;
			// Groups 1, 2 and 3 map to rows 1, 6 and 7. Any other group uses row 0.
			if ((off = kindToGroup(boardRowFlags[side])) == 1)
				x = 1;
			else if (off == 2)
				x = 6;
			else if (off == 3)
				x = 7;
			placeSide(side, 0, x, (byte) 6);
		}
	}

	private static void placeLinked(byte side, byte x, byte y, byte index,
			boolean secondary) {
		byte nx, ny;
		if (secondary) {
			projectIsoTopLeft(x, y);
			int px = drawX, py = drawY;
			placeCell(side, index, (byte) 3, px + pieceWidth * 15 / 100, py
					+ -(pieceHeight * 22 / 100), x, y, true);
			// The linked unit spawns two columns right of and one row below the cell.
			nx = (byte) (x + 2);
			ny = (byte) (y + 1);
			int unit = spawnUnitAt(side, (byte) 2, nx, ny, 1);
			// The unit index is stored as a byte and a negative value means no linked unit, so
			// linked unit indices must stay within 0..127. enemyKind points back from the unit to
			// its cell index.
			cellTimes[side][index] = (byte) unit;
			enemyKind[unit] = index;
		} else {
			clearCellTimer(selectedSlot);
			nx = (byte) (x + 2);
			ny = (byte) (y + 1);
		}
		placeRing(side, nx, ny, secondary);
	}

	private static void placeLinkedPair(byte side, byte x, byte y, byte index,
			boolean horizontal, boolean secondary) {
		placeAxis(horizontal, side, x, y, secondary);
		if (secondary) {
			// Horizontal pairs project from the column to the left and shift right by markOffsetX.
			// Vertical pairs project from the row above and shift left.
			if (horizontal)
				projectIsoLeft(x - 1, y);
			else
				projectIsoRight(x, y - 1);
			placeCell(side, index, (byte) 2, drawX + markOffsetX
					* (horizontal ? 1 : -1), drawY + markOffsetY, x, y, false);
		}
	}

	private static void placeStep(byte side, int x, int y, byte index,
			boolean secondary) {
		if (secondary) {
			projectIsoTopLeft(x, y);
			placeCell(side, index, (byte) 4, drawX - pieceWidth * 30 / 100,
					drawY - (pieceHeight >> 3), (byte) x, (byte) y, false);
			// The unit and the cross of marks sit one row below the cell.
			y++;
			int unit = spawnUnitAt(side, (byte) 3, x, y, 0);
			cellTimes[side][index] = (byte) unit;
			enemyKind[unit] = index;
		} else {
			clearCellTimer(selectedSlot);
			y++;
		}
		placeCross(side, x, y, secondary);
	}

	private static void placeSlot(byte side, int x, int y, byte index) {
		projectIsoTopLeft(x, y);
		int px = drawX, py = drawY;
		byte sx = (byte) x, sy = (byte) (y + 1);
		// When the cell below is blocked, the right-hand neighbour becomes the cell's stored
		// position instead.
		if (canPlaceAt(side, sx, sy, -1, false)) {
			sx = (byte) (x + 1);
			sy = (byte) y;
		}
		placeCell(side, index, (byte) 8, px, py, sx, sy, false);
		int unit = spawnUnitAt(side, (byte) 20, x, y, 0);
		cellTimes[side][index] = (byte) unit;
		enemyKind[unit] = index;
		markCell(side, x, y, true, false);
	}

	private static void placeSide(byte side, int x, int y, byte index) {
		projectIsoTopLeft(x, y);
		// The cell is drawn metricK pixels above its projected point.
		placeCell(side, index, (byte) 9, drawX, drawY - metricK, (byte) x,
				(byte) y, false);
	}

	public static final void clearCellTimer(int row) {
		byte unit;
		if ((unit = cellTimes[currentSide][row]) >= 0)
			clearUnit(unit);
	}

	public static final void placeRing(byte side, byte x, byte y,
			boolean secondary) {
		markCell(side, x - 1, y + 1, secondary, false);
		markCell(side, x - 1, y, secondary, false);
		markCell(side, x - 1, y - 1, secondary, false);
		markCell(side, x - 1, y - 2, secondary, true);
		markCell(side, x, y - 1, secondary, true);
	}

	public static final void placeAxis(boolean horizontal, byte side, byte x,
			byte y, boolean secondary) {
		if (horizontal) {
			markCell(side, x - 1, y, secondary, false);
			markCell(side, x - 1, y + 1, secondary, false);
		} else {
			markCell(side, x, y - 1, secondary, false);
			markCell(side, x + 1, y - 1, secondary, false);
		}
	}

	public static final void placeCross(byte side, int x, int y,
			boolean secondary) {
		markCell(side, x, y, secondary, false);
		markCell(side, x - 1, y, secondary, false);
		markCell(side, x + 1, y, secondary, false);
		markCell(side, x + 1, y - 1, secondary, true);
	}

	public static final void refreshUpper(boolean force, boolean checkOccupied) {
		updateCell(5, force, checkOccupied);
		updateCell(6, force, checkOccupied);
		updateCell(7, force, checkOccupied);
		updateCell(8, force, checkOccupied);
	}

	public static final void placeCorner(byte side) {
		projectIsoTopLeft(6, 8);
		// The cell is projected at (6,8) but stored with position (6,7).
		placeCell(side, 0, (byte) 0, drawX, drawY, (byte) 6, (byte) 7, false);
	}

	public static final void placeFrontUnits(byte side) {
		projectIsoTopLeft(3, 8);
		// The cell is stored at (4,8) and lifted 23 pixels, while its unit and mark use (3,8).
		placeCell(side, 9, (byte) 5, drawX, drawY - 23, (byte) 4, (byte) 8,
				false);
		spawnUnitAt(side, (byte) 6, 3, 8, 0);
		markCell(side, 3, 8, true, false);
	}

	public static final void resetSideLayout(boolean force) {
		// Slot 0 is refreshed only from level 1 on.
		if (currentLevel > 0)
			updateCell(0, force, true);
	}

	public static final void refreshAuxCell() {
		updateCell(9, false, true);
	}

	public static final void setBoardPhase(int delta) {
		// Java's remainder keeps the dividend's sign, so a non-negative delta gives 15..17 and a
		// negative one gives 13..15. For example, -4 gives 14.
		boardChanged = 15 + delta % 3;
	}

	public static final void setOffsetFromCase(int type) {
		int x = 0;
		int y = 0;
		// Types outside 1..9 leave both offsets at 0.
		switch (type) {
		case 1:
			x = 1;
			break;
		case 2:
			x = 2;
			break;
		case 3:
			x = 3;
			break;
		case 4:
			y = 1;
			break;
		case 5:
			y = 2;
			break;
		case 6:
			y = 3;
			break;
		case 7:
			x = 1;
			y = 1;
			break;
		case 8:
			x = 2;
			y = 1;
			break;
		case 9:
			x = 1;
			y = 2;
			break;
		}
		drawX = x;
		drawY = y;
	}

	public static final void setDirectionOffset(int type) {
		// Unlisted types leave drawX/drawY unchanged from their previous values.
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 13:
		case 16:
		case 17:
		case 21:
		case 22:
		case 26:
		case 29:
			drawX = -stepX;
			drawY = -stepY;
			break;
		case 4:
		case 5:
		case 9:
		case 15:
		case 25:
		case 30:
		case 33:
			drawX = stepX;
			drawY = -stepY;
			break;
		case 6:
		case 7:
		case 8:
		case 19:
		case 23:
		case 32:
			drawX = -stepX;
			drawY = stepY;
			break;
		case 10:
		case 11:
		case 12:
		case 14:
		case 18:
		case 20:
		case 24:
		case 27:
		case 28:
		case 31:
		case 34:
			drawX = stepX;
			drawY = stepY;
			break;
		}
	}

	public static final byte mapPieceKind(byte kind) {
		switch (kind) {
		case 1:
			return 11;
		case 2:
			return 8;
		case 3:
			return 7;
		case 4:
			return 9;
		case 8:
		case 9:
			return 27;
		}
		// Kinds not listed map to 5.
		return 5;
	}

	public static final void moveCollectedPiece() {
		byte col = collectCol;
		byte row = collectRow;
		removeEntry(findEntry(col, row, -1));
		refreshLabels();
		int resultIndex;
		if ((resultIndex = findPieceAt(col, row)) >= 0)
			drawEntry(resultIndex);
		int group = kindToGroup(itemKinds[resultIndex]);
		clearUnit(resultIndex);
		int slot = spawnUnitAt(spawnSide, (byte) 17, col, row, 0);
		setCursorState(slot, -1, slot, 7, col, row);
		resetState3();
		// Half the group's score is added both to the score and to heroCostB. For example, 30 adds
		// 15 to each.
		int amount = getScore(group) >> 1;
		addScore(amount);
		heroCostB += amount;
	}

	public static final void addBonusGold() {
		addExperience(tryShiftAndReset(4, goldCount));
	}

	public static final void refreshCounts() {
		goToStart();
		int levelCount = 0;
		int level = 4;
		// Sums heldBuffs[0..3]. currentLevel below must also be a valid index into heldBuffs.
		while (--level >= 0)
			levelCount += heldBuffs[level];
		diffDigits(histLevel, heroTypes, flagCells, 7, levelCount);
		diffDigits(cursorRects, cursorFlags, cursorIds, 7,
				heldBuffs[currentLevel]);
	}

	public static final boolean isEntryClear() {
		if (!hasPending())
			return true;
		return false;
	}

    public static final boolean isOtherSelectionAvailable() {
        int index = findNthAvailable(selectionIndex);
        // Outside versus mode any selection counts. In versus mode the chosen member must differ
        // from the current side.
        return (!isMultiplayer() || index != currentSide) ? true : false;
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
        return readRecordValue(10, 0 + level, 0);
    }

    public static final int getCount() {
        int floor = currentLevel;
        // On floor 0 the count is always 0. Otherwise it is rosterSize - 2 in versus mode and
        // rosterSize - 1 outside it, for example 3 and 4 for a roster of 5.
        int last = isMultiplayer() ? ((floor == 0) ? 0 : rosterSize - 1)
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
        boolean includePlayer = !isMultiplayer();
        for (int i = cellCount2; --i >= 0;) {
            if (boardRowFlags[i] >= 0 && i != activeUnit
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
        for (int i = cellCount2; --i >= 0;) {
            if (boardRowFlags[i] >= 0) {
                labels3[i] = buildLabel(i);
            }
        }
    }

    public static final String buildLabel(final int index) {
        final byte kind = boardRowFlags[index];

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
        drawLabel(describeEntry(index, refresh));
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
        if (kind >= 11 && kind <= 13 && unitCol[slot] == getFocusCol() && unitRow[slot] == getFocusRow()) {
            // animFrame >> 1 advances this marker every second frame.
            drawSprite(graphics, 99, x - 21, y - 5, animFrame >> 1);
        }
        if (kind >= 11 && kind <= 16) {
            int member = findEntry(Integer.MIN_VALUE, Integer.MIN_VALUE, slot);
            drawMemberBadge(x + (selectedSlot == slot ? 14 : 0), y + (selectedSlot == slot ? -8 : -19), member, true);
            if (selectedSlot == slot) {
                AppTHQPrison.graphics.getTranslateX();
                drawString(2, AppTHQPrison.graphics, labels3[member], x, y - 42, 3);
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
            drawSprite(gfx, 102, left, top);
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
            drawSprite(gfx, 86, left, top);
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
                drawSprite(gfx, 82, left + 12, top + 1);
                return;
            }
            drawSprite(gfx, 82, left + 6, top + 5);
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
                setColor(graphics, scaleColor(color, 221));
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
        setClipRect(graphics, 0, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
        drawWallRow(graphics, -3, -1, -1, -1, true, 14);
        int translateX;
        // Walls left of the origin are drawn only when the horizontal translation is not negative.
        if ((translateX = graphics.getTranslateX()) >= 0) {
            setClipRect(graphics, -wallWidth, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
            drawWallRow(graphics, -1, -3, 0, 0, false, 14);
        }
        restoreClip(graphics);
        saveClip(graphics);
        setClipRect(graphics, 0, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
        drawWallRow(graphics, currentLevel == 1 ? 3 : currentLevel == 2 ? 4 : 5, -3, 0, 0, false, 14);
        if (translateX >= 0) {
            setClipRect(graphics, -wallWidth, -wallHalfHeight, wallWidth, wallHalfHeight << 1);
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
                drawSprite(graphics, image, col * isoColX + row * isoRowX, col * isoColY + row * isoRowY);
            }
        }
    }

    public static final int showFloorDialog(boolean animate) {
        int scroll = drawFloorDialog(true, animate);
        finishFade(true);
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
        int scroll = scrolled ? tickScroll() : 0;
        long area = drawPanel(true, false, getString(210), getString(285 + floor), true, (byte) 2, showLeftArrow, showRightArrow, true, scroll, keepScroll ? scroll : 0, animate);
        drawPackedAt(4503771435499674L, scroll, 0);
        pushClip(unpackLeft(area), unpackTop(area), unpackWidth(area), unpackHeight(area));
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        drawBackdrop(88 + floor, floor, centerX, 0, screenHeight);
        // A locked floor shows text 215, and an unlocked new floor shows a bobbing marker.
        if (!isFloorUnlocked(floor)) {
            drawText(0, getString(215), 3);
        } else if (isFloorNew(floor)) {
            drawSprite(graphics, 71, centerX + 26, centerY + 19 + sinTimes(getTicks() * 90 / 100, 2), 3);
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
            int margin = getOffsetX(tileImage = 92 + (variant - 1)) * 45 / 100;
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
        dispatchAction(72);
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
        // Clears every member's row, cellCount2 * statCount entries in all.
        int i = cellCount2 * statCount;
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
            int n = cellCount2;

            while (--n >= 0) {
                int group = kindToGroup(boardRowFlags[n]);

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
        final byte kind = itemKinds[slot];

        // Refused with 240 when this is the only entry of a kind from 11 to 13.
        if (kind >= 11 && kind <= 13 && countEntriesOfKind(kind) == 1) {
            return 240;
        }

        final int member = findEntry(cursorCol, cursorRow, -1);
        boolean assigned = false;

        for (int i = pieceStart; i < pieceEnd; ++i) {
            if (slotState[i] >= 0 && slotAssignments[i] == member) {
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
                && itemKinds[selectedSlot] == 17;
    }

    public static final boolean isItemSlot() {
        if (currentSide == playerSide && selectedSlot >= objectStart) {
            final byte kind = itemKinds[selectedSlot];
            return kind >= 11 && kind <= 16;
        }
        return false;
    }

    public static final boolean isEquipSlot() {
        if (currentSide == playerSide && selectedSlot >= objectStart) {
            final byte kind = itemKinds[selectedSlot];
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
        final byte previous = unitSide[index];
        unitSide[index] = owner;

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
            if (slotState[i] >= 0 && unitSide[i] == owner) {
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
            if (slotState[i] >= 0 && unitSide[i] == owner && !hasUnitFlag(i, 1024)) {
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
            if (!isBusy()) {
                needsRefresh = true;
            }

            setNeedsRedraw(true);
            clearEffects();
        }
    }

    // position of the member among those of its kind, counted from the end
    public static final byte countSameKind(final int index) {
        final byte kind = boardRowFlags[index];
        byte count = 0;

        int n = cellCount2;

        while (--n >= 0) {
            if (boardRowFlags[n] == kind) {
                ++count;
            }
            if (n == index) {
                break;
            }
        }

        return count;
    }

    public static final void refreshStageObjects() {
        // Type 18 is forced, so kind 127 never indexes itemKinds and no bonus or player unit is
        // added.
        addEntry(-128, 127, 18, -128, -128);
        if (currentLevel == 0) {
            int slot = addEntry(0, spawnUnitAt(activeSide, (byte) (7 + AppTHQPrison.currentLevel), 2, 2, 0), -1, 2, 2);
            if (canProceed()) {
                byte kind;
                placeTile(kind = (byte) slot, 1, 1);
                placeTile(kind, 2, 1);
                placeTile(kind, 3, 3);
                placeTile(kind, 4, 6);
                placeTile(kind, 5, 7);
                placeTile(kind, 6, 2);
            }
            return;
        }
        addEntry(-1, spawnUnitAt(activeSide, (byte) (7 + AppTHQPrison.currentLevel), -1, 2, 0), -1, -1, 2);
        // The base entry sits at (variantCountB, 0), which is (3,0) on level 3; spawnStageUnits
        // later skips any pair an entry already holds.
        int slot2 = addEntry(0, spawnUnitAt(activeSide, (byte) tokenForStage(0), variantCountB(), baseOffsetA(), 0), -1, variantCountB(), baseOffsetA());
        // Level 3 with loadedHeroMana 0 also holds (3,3) and (3,6), so spawnStageUnits then spawns
        // only (6,0), (6,3) and (6,6).
        if (AppTHQPrison.currentLevel == 3 && loadedHeroMana == 0) {
            clearTileState(slot2, 1);
            clearTileState(slot2, 2);
            clearTileState(slot2, 3);
            clearTileState(slot2, 4);
            clearTileState(slot2, 5);
            if (AppTHQPrison.currentLevel == 3) {
                spawnGroup(variantCountB(), variantCountA());
                spawnGroup(variantCountB(), fixedCount());
            }
        }
        spawnStageUnits();
    }

    private static void spawnGroup(int variantA, int variantB) {
        int slot = addEntry(0, spawnUnitAt(activeSide, (byte) tokenForStage(0), variantA, variantB, 0), -1, variantA, variantB);
        clearTileState(slot, 1);
        clearTileState(slot, 2);
        clearTileState(slot, 3);
        clearTileState(slot, 4);
        clearTileState(slot, 5);
        clearTileState(slot, 6);
    }

    /**
     * Spawns kind 17 at each (arg1, arg2) pair no entry holds yet. Level 1 covers (3,0), (3,3);
     * level 2 covers (2,0), (2,4), (5,0), (5,4); level 3 covers (3,0), (3,3), (3,6), (6,0), (6,3),
     * (6,6). Level 0 spawns nothing.
     */
    public static final void spawnStageUnits() {
        if (currentLevel == 1) {
            spawnIfAbsent(variantCountB(), baseOffsetA());
            spawnIfAbsent(variantCountB(), variantCountA());
            return;
        }
        if (currentLevel == 2) {
            spawnIfAbsent(variantCountB(), baseOffsetA());
            spawnIfAbsent(variantCountB(), variantCountA());
            spawnIfAbsent(variantCountC(), baseOffsetA());
            spawnIfAbsent(variantCountC(), variantCountA());
            return;
        }
        if (currentLevel == 3) {
            spawnIfAbsent(variantCountB(), baseOffsetA());
            spawnIfAbsent(variantCountB(), variantCountA());
            spawnIfAbsent(variantCountB(), fixedCount());
            spawnIfAbsent(variantCountC(), baseOffsetA());
            spawnIfAbsent(variantCountC(), variantCountA());
            spawnIfAbsent(variantCountC(), fixedCount());
        }
    }

    public static final int findEntry(int arg1, int arg2, int life) {
        int slots = cellCount2;
        while (--slots >= 0) {
            // Integer.MIN_VALUE for arg1 or arg2, and a negative life, match anything. Empty slots
            // have boardRowFlags -1 and are skipped. The highest matching slot wins.
            if (boardRowFlags[slots] >= 0 && (arg1 == Integer.MIN_VALUE || entryArg1[slots] == arg1) && (arg2 == Integer.MIN_VALUE || entryArg2[slots] == arg2)
                    && (life < 0 || entryLife[slots] == life)) {
                return slots;
            }
        }
        return -1;
    }

    private static int spawnIfAbsent(int arg1, int arg2) {
        if (findEntry(arg1, arg2, -1) < 0) {
            return spawnUnitAt(activeSide, (byte) 17, arg1, arg2, 0);
        }
        return -1;
    }

    public static final void resetActiveToken() {
        if (AppTHQPrison.currentLevel != 0) {
            // Levels other than 0 start with activeSide, slot 7 after initArrays; level 0 uses
            // defaultIndex, slot 6.
            AppTHQPrison.currentSide = activeSide;
            boardSide = activeSide;
            return;
        }
        AppTHQPrison.currentSide = defaultIndex;
        boardSide = defaultIndex;
    }

    public static final int addEntry(int pos, int kind, int typeOverride, int argA, int argB) {
        byte slot;
        if ((slot = (byte) findFreeSlot()) >= 0) {
            // kind indexes itemKinds only when typeOverride is negative.
            byte type = typeOverride >= 0 ? (byte) typeOverride : itemKinds[kind];
            boardRowFlags[slot] = type;
            entryLife[slot] = (byte) kind;
            AppTHQPrison.labels3[slot] = null;
            // Args are stored as bytes, so values outside -128..127 wrap.
            entryArg1[slot] = (byte) argA;
            entryArg2[slot] = (byte) argB;
            durability[slot] = 100;
            // campaignStep counts live entries; removeEntry decrements it and clearEntries resets
            // it.
            AppTHQPrison.campaignStep++;
            refreshLabels();
            int flag = 0;
            // Level 0 gives a bonus and a player unit to types 7..10, other levels to types
            // 11..16; any other type, such as 18, gets neither.
            if (AppTHQPrison.currentLevel == 0) {
                if (type >= 7 && type <= 10) {
                    flag = 1;
                }
            } else if (type >= 11 && type <= 16) {
                flag = 1;
            }
            if (flag != 0) {
                setupSide(slot, pos);
                spawnPlayerUnit(slot, 0, 0);
            }
            return slot;
        }
        return -1;
    }

    public static final void clearEntries() {
        int slots = cellCount2;
        while (--slots >= 0) {
            clearEntry(slots);
        }
        AppTHQPrison.campaignStep = 0;
        AppTHQPrison.currentSide = currentLevel == 0 ? defaultIndex : activeSide;
        boardSide = AppTHQPrison.currentSide;
        blockFlags = 0;
    }

    private static void clearEntry(int slot) {
        boardRowFlags[slot] = -1;
        entryLife[slot] = -1;
        AppTHQPrison.labels3[slot] = null;
        entryArg1[slot] = -1;
        entryArg2[slot] = -1;
        durability[slot] = -1;
    }

    public static final int findFreeSlot() {
        int slots = cellCount2;
        while (--slots >= 0) {
            // A slot is free when entryLife is negative, as clearEntry leaves it. Slots fill from
            // the top, 7, downward.
            if (entryLife[slots] < 0) {
                return slots;
            }
        }
        return -1;
    }

    public static final void removeEntry(int slot) {
        detachEntry(slot);
        // Units tied to this entry are cleared across all countAs slots only after detach and
        // release, and the entry itself is wiped last.
        releaseEntry(slot);
        int total = countAs;
        while (--total >= 0) {
            if (slotState[total] >= 0 && unitSide[total] == slot) {
                clearUnit(total);
            }
        }
        clearEntry(slot);
        AppTHQPrison.campaignStep--;
    }

    public static final int tokenForStage(int stage) {
        if (stage == 0) {
            // Stage 0 gives 10 + currentLevel, i.e. 11, 12, 13 for levels 1..3; any other stage n
            // gives 13 + n.
            return 11 + (AppTHQPrison.currentLevel - 1);
        }
        return 14 + (stage - 1);
    }

    /**
     * Types 7..13 share group 0; 14, 15, 16 map to 1, 2, 3; anything else gives -1.
     */
    public static final int kindToGroup(int kind) {
        switch (kind) {
            case 7:
            case 8:
            case 9:
            case 10:
                return 0;
            case 11:
            case 12:
            case 13:
                return 0;
            case 14:
                return 1;
            case 15:
                return 2;
            case 16:
                return 3;
            default:
                return -1;
        }
    }

    public static final int countEntriesOfKind(int kind) {
        int count = 0;
        for (int idx = 0; idx < cellCount2; idx++) {
            if (boardRowFlags[idx] == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only the first unitCount slots are scanned, unlike removeEntry, which scans all countAs
     * slots.
     */
    public static final int countSlotsInGroup(int group) {
        int count = 0;
        int units = unitCount;
        while (--units >= 0) {
            if (slotState[units] >= 0 && unitSide[units] == group) {
                count++;
            }
        }
        return count;
    }

    public static int baseOffsetA() {
        return 0;
    }

    public static int variantCountA() {
        int count = 3;
        if (AppTHQPrison.currentLevel == 2) {
            count++;
        }
        return count;
    }

    public static int fixedCount() {
        return 6;
    }

    public static int variantCountB() {
        if (AppTHQPrison.currentLevel == 2) {
            return 2;
        }
        return 3;
    }

    public static int variantCountC() {
        if (AppTHQPrison.currentLevel == 2) {
            return 5;
        }
        return 6;
    }

    public static final void applyEnergyRegen() {
        addEnergy(tryShiftAndReset(menuCount(), energy));
    }

    public static final void addEnergy(int amount) {
        // energy is a byte, so totals past 127 wrap.
        if (amount != 0) {
            AppTHQPrison.energy += amount;
        }
    }

    public static final int gradeForRatio(int total, int part) {
        // A total of 0 throws ArithmeticException. Thresholds are tried from keyBytes[4] down, and
        // the first one the ratio exceeds gives the grade; 0 also covers no match. Example: part 3
        // of total 4 gives a ratio of 75.
        int ratio = 100 * part / total;
        int idx = 5;
        while (--idx >= 0) {
            if (ratio > keyBytes[idx]) {
                return idx;
            }
        }
        return 0;
    }

    public static final void allocHistoryArrays() {
        // Seven entries each, one per digit of a stat up to 9999999.
        histLevel = new byte[7];
        heroTypes = new byte[7];
        flagCells = new int[7];
        cursorRects = new byte[7];
        cursorFlags = new byte[7];
        cursorIds = new int[7];
    }

    public static final void resetStats() {
        int idx = 4;
        // The stats are set only after the per-level arrays are zeroed; setStat also resets
        // baseLimit and both digit sets.
        while (--idx >= 0) {
            heldBuffs[idx] = 0;
            colOffsets[idx] = 0;
        }
        setStat(0, 0);
        setStat(1, 0);
    }

    public static final int sumStatTotals() {
        int total = 0;
        int idx = 4;
        while (--idx >= 0) {
            total += colOffsets[idx] + heldBuffs[idx];
        }
        return total;
    }

    public static final void addScore(int amount) {
        setStat(0, baseLimit + amount);
    }

    public static final void setStat(int slot, int value) {
        // Seven digits at most, matching the 7-entry digit arrays.
        int clamped = clamp(value, 0, 9999999);
        if (slot == 0) {
            AppTHQPrison.baseLimit = clamped;
            // heldBuffs has 4 entries, so currentLevel must be 0..3.
            heldBuffs[AppTHQPrison.currentLevel] = clamped;
            diffDigits(histLevel, heroTypes, flagCells, 7, clamped);
            return;
        }
        // Any slot other than 0 updates the second digit set.
        diffDigits(cursorRects, cursorFlags, cursorIds, 7, clamped);
    }

    public static final int computeBonusScore() {
        // difficulty doubles as the group passed to getCell; negative cells are skipped.
        int total = sumSlotBonus(AppTHQPrison.difficulty);
        if (AppTHQPrison.difficulty == 1) {
            total += 200;
        } else if (AppTHQPrison.difficulty == 2) {
            total += 400;
        }
        return total;
    }

    private static int sumSlotBonus(int group) {
        int total = 0;
        int idx = 4;
        while (--idx >= 0) {
            byte cell;
            if ((cell = lineupSlot(group, idx)) >= 0) {
                total += readRecordValue(13, attackCooldown[cell], 2);
            }
        }
        return total;
    }

    public static final int computeTotalBonus() {
        int total = 0;
        int slots = cellCount2;
        while (--slots >= 0) {
            byte kind;
            byte group;
            if ((kind = boardRowFlags[slots]) >= 0 && (group = (byte) kindToGroup(kind)) >= 0) {
                total = addToTotal(total + getScore(group), slots);
            }
        }
        return total;
    }

    public static final void resetFlags() {
        batchIndex = 0;
        AppTHQPrison.alertFlags = 0;
        AppTHQPrison.canSave = false;
    }

    public static final boolean canProceed() {
        // False only when the animation is ready and demo mode is off.
        if (isLevelDone() && !isDemoEnabled()) {
            return false;
        }
        return true;
    }

    public static boolean isLevelDone() {
        return canSave;
    }

    public static final boolean isAnyKeyPressed() {
        int i = 5;
        while (--i >= 0) {
            // Event ids 337..341 pair with 0..4.
            if (isEventPending(337 + i, 0 + i)) {
                return true;
            }
        }
        return false;
    }

    // Flag ids start at 321; each id maps to one bit of batchIndex.
    public static final boolean isFlagSet(int flag) {
        if ((batchIndex & 1 << flag - 321) != 0) {
            return true;
        }
        return false;
    }

    public static final void setFlag2(int flag, boolean on) {
        // Java uses only the low five bits of a shift count, so ids must stay within 321..352; id
        // 353 would alias bit 0, the bit of id 321.
        int bit = flag - 321;
        if (on) {
            AppTHQPrison.batchIndex |= 1 << bit;
            return;
        }
        AppTHQPrison.batchIndex &= ~(1 << bit);
    }

    public static final boolean tryTrigger(int id, boolean canFire, boolean wantFire, boolean flagB, int selected, int arg1, int arg2, boolean flagC,
            boolean flagD) {
        // Nothing fires while pendingScreen is 0 or more. canFire marks the id as done without
        // opening anything; otherwise wantFire opens the screen only when no screen is current.
        // Returns true only when a screen was opened.
        if (pendingScreen <= -1) {
            if (canFire) {
                setFlag2(id, true);
            } else if (wantFire && AppTHQPrison.currentScreenId == -1) {
                setFlag2(id, true);
                AppTHQPrison.selectedItem = selected;
                openMessage(id, flagB, arg1, arg2);
                return true;
            }
            return false;
        }
        return false;
    }

    public static final boolean testAndClearFlag(int flag) {
        // Returns true only when none of the mask bits were set before, and then sets them. While
        // demo mode is on the bits never stick, so every call returns true.
        boolean was = hasFlagBits(flag);
        addFlagBits(flag);
        if (!was) {
            return true;
        }
        return false;
    }

    public static final boolean hasFlagBits(int mask) {
        if ((AppTHQPrison.alertFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void addFlagBits(int mask) {
        if (!isDemoEnabled()) {
            AppTHQPrison.alertFlags |= mask;
        }
    }

    public static final void initArrays() {
        // cellCount2 and unitCount must be set first, since every other size derives from them.
        // With 8 and 24: objectCount 8, pendingAction 7*6+8+1 = 51, enemyCount2 32, countAs 83.
        // Index bands are 0..23 for unitCount arrays, 24..31, then 32..82; activeEnd is 23,
        // lastUnitIndex 31 and lastSlot 82.
        cellCount2 = 8;
        AppTHQPrison.unitCount = 24;
        AppTHQPrison.defaultIndex = (byte) (cellCount2 - 2);
        AppTHQPrison.activeSide = (byte) (cellCount2 - 1);
        // Iso tile size in pixels, 2:1 as projectHalf and projectScaled assume; nothing else sets it.
        tileWidth = 32;
        tileHeight = 16;
        // The round length (effectIndex) and the unit cycle are set before any board is drawn.
        setPriceScale();
        objectCount = cellCount2;
        pendingAction = (cellCount2 - 1) * 6 + cellCount2 + 1;
        AppTHQPrison.enemyCount2 = AppTHQPrison.unitCount + objectCount;
        AppTHQPrison.countAs = AppTHQPrison.enemyCount2 + pendingAction;
        AppTHQPrison.anim = 0;
        AppTHQPrison.firstUnitIndex = AppTHQPrison.unitCount;
        AppTHQPrison.itemStart = AppTHQPrison.enemyCount2;
        AppTHQPrison.activeEnd = AppTHQPrison.firstUnitIndex - 1;
        AppTHQPrison.lastUnitIndex = AppTHQPrison.itemStart - 1;
        AppTHQPrison.cursor = AppTHQPrison.lastUnitIndex;
        AppTHQPrison.lastSlot = AppTHQPrison.countAs - 1;
        AppTHQPrison.boardRowFlags = new byte[cellCount2];
        AppTHQPrison.entryLife = new byte[cellCount2];
        AppTHQPrison.labels3 = new String[cellCount2];
        AppTHQPrison.entryArg1 = new byte[cellCount2];
        AppTHQPrison.entryArg2 = new byte[cellCount2];
        AppTHQPrison.durability = new byte[cellCount2];
        // cellStride must already hold its value; it is not assigned here.
        AppTHQPrison.cellCounts = new byte[cellCount2 * cellStride];
        AppTHQPrison.cellData = new byte[cellCount2][10];
        AppTHQPrison.cellColors = new byte[cellCount2][10];
        AppTHQPrison.cellStates = new byte[cellCount2][10];
        AppTHQPrison.tileValues = new byte[cellCount2][10];
        AppTHQPrison.cellTimes = new byte[cellCount2][10];
        AppTHQPrison.cellX = new int[cellCount2][10];
        AppTHQPrison.cellY = new int[cellCount2][10];
        AppTHQPrison.gridScore = new int[cellCount2][10];
        AppTHQPrison.cellGrid = new byte[cellCount2][81];
        AppTHQPrison.slotState = new int[AppTHQPrison.countAs];
        AppTHQPrison.itemKinds = new byte[AppTHQPrison.countAs];
        AppTHQPrison.keyStates = new byte[AppTHQPrison.countAs];
        AppTHQPrison.unitX = new int[AppTHQPrison.countAs];
        AppTHQPrison.unitY = new int[AppTHQPrison.countAs];
        AppTHQPrison.enemyX = new int[AppTHQPrison.countAs];
        AppTHQPrison.enemyY = new int[AppTHQPrison.countAs];
        AppTHQPrison.unitCol = new byte[AppTHQPrison.countAs];
        AppTHQPrison.unitRow = new byte[AppTHQPrison.countAs];
        AppTHQPrison.enemyKind = new byte[AppTHQPrison.countAs];
        AppTHQPrison.unitSide = new byte[AppTHQPrison.countAs];
        AppTHQPrison.hpValues = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.cooldownTimes = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.clock2 = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.currentKey = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.unitKind = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.colorCells = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.itemLevel = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.enemyBirth = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.frameIndexes = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.frameDelays = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.itemSpeed = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.itemLife = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.cellPhase = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.animFrames = new byte[AppTHQPrison.enemyCount2][16];
        AppTHQPrison.animCells = new byte[AppTHQPrison.enemyCount2][16];
        AppTHQPrison.actionCode = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.actionTime = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.flagTime = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.animTicks = new int[AppTHQPrison.enemyCount2];
        AppTHQPrison.unitPartner = new byte[AppTHQPrison.enemyCount2];
        AppTHQPrison.attackCooldown = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cellOwner = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.unitX2 = new int[AppTHQPrison.unitCount];
        AppTHQPrison.unitY2 = new int[AppTHQPrison.unitCount];
        AppTHQPrison.accelZ = new int[AppTHQPrison.unitCount];
        AppTHQPrison.noiseTable = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderA = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderB = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderC = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderD = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.cmdOrderE = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.structureHpA = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.itemLocked = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.pieceLevels = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.spriteOffsets = new int[AppTHQPrison.unitCount];
        AppTHQPrison.pieceStates = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.flagTable = new byte[AppTHQPrison.unitCount];
        allocHistoryArrays();
        initPalettes();
        resetTables();
        // Per-level values of the four levels and the rewards evaluateLevelEnd grants: 4 bonuses, 3
        // extras, ten targets per level.
        AppTHQPrison.levelResources = new int[4];
        AppTHQPrison.levelDifficulty = new byte[4];
        AppTHQPrison.levelAssetRecords = new int[4];
        AppTHQPrison.levelRecords = new int[4];
        AppTHQPrison.levelValues = new int[4];
        AppTHQPrison.levelTargets = new byte[40];
        AppTHQPrison.featureValues = new int[4];
        AppTHQPrison.featureUnlockLevels = new byte[4];
        AppTHQPrison.itemValues = new int[3];
        AppTHQPrison.itemUnlockLevels = new byte[3];
        // The lineup: 3 rows of 4 slots, all closed (-2) until a row is built; 5 groups.
        AppTHQPrison.lineupSlots = new byte[12];
        resetLineup(0);
        AppTHQPrison.groupCounts = new byte[5];
        AppTHQPrison.groupSpecialCounts = new byte[5];
        AppTHQPrison.unitGroup = new byte[AppTHQPrison.unitCount];
        AppTHQPrison.hintTiles = new byte[4];
        AppTHQPrison.bitTable = new int[80];
        // New unit slots start free (slotState -1), as findEmptySlot expects.
        clearAllUnits();
        initRooms();
    }

    /**
     * The rooms are the boards (one per side, cellCount2 of them): the alarm, the lineup capacity,
     * morale and the waypoints are kept per side. The round code and the purchase checks read the
     * unit bands under second names: entities are the unit slots (kind = slotState), staff the
     * firstUnitIndex band, inmates the unitCount band, objects the item band.
     */
    public static final void initRooms() {
        roomCount = cellCount2;
        roomIds = new byte[cellCount2];
        // Room ids are looked up through heroTypes too, whose entries are digits.
        roomState = new byte[10];
        sideRoom = new byte[cellCount2];
        morale = new byte[cellCount2];
        waypointCol = new byte[cellCount2][10];
        waypointRow = new byte[cellCount2][10];
        roomConditions = new byte[cellCount2];
        for (int room = 0; room < cellCount2; room++) {
            roomIds[room] = (byte) room;
            morale[room] = 50;
        }
        alarmRoom = 0;
        entityKinds = slotState;
        entityCount = enemyCount2;
        firstStaff = firstUnitIndex;
        lastStaff = lastUnitIndex;
        firstInmate = anim;
        lastInmate = activeEnd;
        entityPosts = new byte[countAs];
        entityRoles = new byte[countAs];
        entityMood = new int[countAs];
        entityHealth = new int[countAs];
        entityHunger = new int[countAs];
        slotCount = unitCount;
        pieceStart = firstUnitIndex;
        pieceEnd = lastUnitIndex;
        unitStart = firstUnitIndex;
        unitEnd = lastUnitIndex;
        objectStart = itemStart;
        // Each block (room) has 10 build slots, empty (level -1) at first; layout n offers the
        // room types of slotRoomTypes pair n-1. Types 1..7 are rooms; 8 and 9 are upgrades.
        roomTypes = new byte[cellCount2][10];
        roomLevels = new byte[cellCount2][10];
        slotX = new int[cellCount2][10];
        slotY = new int[cellCount2][10];
        blockKinds = new byte[cellCount2];
        for (int block = 0; block < cellCount2; block++) {
            blockKinds[block] = (byte) (1 + block % 4);
            for (int slot = 0; slot < 10; slot++) {
                // An empty slot offers the layout's first room type.
                roomTypes[block][slot] = (byte) (1 + block % 4 * 2);
                roomLevels[block][slot] = -1;
                slotX[block][slot] = 1 + slot % 5 * 2;
                slotY[block][slot] = 1 + slot / 5 * 4;
            }
        }
        slotRoomTypes = new byte[] {1, 2, 3, 4, 5, 6, 7, -1};
        // A purchase sparkles.
        initEffects();
        // The build menu's price, up to 7 digits.
        priceDigits = new byte[7];
        priceDigitWidths = new byte[7];
        priceDigitX = new int[7];
        // The build menu's preview places each item by its span (rows minY..maxY, columns
        // minX..maxX): the whole box of the item's frame. Upgrade icons go up to item 52.
        // Its three stat icons: nothing sets a room's stats, so each shows the empty mark (-1).
        statIcons = new byte[] {-1, -1, -1};
        frameRects = new int[64 << 2];
        for (int item = 0; item < 64; item++) {
            resolveItemFrame(item, 0, false);
            frameRects[(item << 2) + 1] = getOffsetY(outFirst);
            frameRects[(item << 2) + 3] = getOffsetX(outFirst);
        }
        // Room type t at level l holds the first l+1 of its items (t-1)*5..(t-1)*5+4; an item's
        // price is its row of table 10.
        itemTableSize = 7 * 10 * 5;
        itemTable = new byte[itemTableSize];
        for (int i = 0; i < itemTableSize; i++) {
            int type = i / 50;
            int level = i / 5 % 10;
            int k = i % 5;
            itemTable[i] = (byte) (level < 4 && k <= level ? type * 5 + k : -1);
        }
        // Per level: the profit target in percent (every difficulty), the cash needed to open it,
        // the cash a new prison starts with; the round bonuses by round.
        for (int level = 0; level < 4; level++) {
            for (int d = 0; d < 10; d++) {
                levelTargets[level * 10 + d] = (byte) (5 + level * 5);
            }
            levelValues[level] = level * 25000;
        }
        levelStartCash = new int[] {20000, 25000, 30000, 35000};
        bonusAmounts = new int[] {500, 1000, 1500, 2000, 3000};
    }

    public static int[] levelStartCash;

    /** A fresh prison: the level's starting cash and a first intake of inmates. */
    public static final void startLevelMoney() {
        levelLost = false;
        cash = 0;
        addMoney(levelStartCash[currentLevel]);
        startRound();
        startLineup();
    }

    /** The build menu opens on the player's block, at its first empty slot. */
    public static final void openBuildMenu() {
        currentBlock = (byte) currentSide;
        cursorSlot = 0;
        while (cursorSlot < 9 && roomLevels[currentBlock][cursorSlot] >= 0) {
            cursorSlot++;
        }
        openUpgradeMenu();
    }

    /** A level is won by a round that reached its profit target (targetPercent, computeRoundResults). */
    public static final boolean isLevelWon() {
        return targetPercent >= 100 && !isGameOver();
    }

    /** The level-end result panel shows the level's reward; like the round's unlock, none in the demo. */
    public static final void openLevelResult() {
        if (!isDemoEnabled()) {
            evaluateLevelEnd();
        } else {
            // No reward: every result marker clear, as evaluateLevelEnd leaves them then.
            keyCodeByte = dirLeft = dirUp = dirRight = dirFire = altDirection = altDirection2 = -1;
        }
    }

    /** Select in the build menu buys only what updatePurchaseStatus allows (-1). */
    public static final void buySelected() {
        if ((purchaseStatus = updatePurchaseStatus()) == -1) {
            confirmPurchase();
        }
    }

    // Each bitTable entry holds a value shifted left by one; the low bit is a marker flag.
    public static final void buildBitTable() {
        for (int idx = 0; idx < 80; idx++) {
            AppTHQPrison.bitTable[idx] = readRecordValue(11, 0 + idx, 0) << 1 | 1;
        }
    }

    public static final boolean isAtPhase() {
        if (currentPhase == flashPhase) {
            return true;
        }
        return false;
    }

    public static final void addRankBonus() {
        int delta = tryShiftAndReset(getPageSize(), AppTHQPrison.pageIndex);
        // The text box got its text on entry; a turned page needs the new one.
        if (delta != 0) {
            AppTHQPrison.pageIndex += delta;
            setScreenTitle();
        }
    }

    public static final int getBitValue(int row, int col) {
        // The index is row*20+col, so rows 0..3 fill the 80 entries, and >>1 drops the flag bit.
        // Example: row 2, col 5 reads entry 45.
        return AppTHQPrison.bitTable[row * 20 + col] >> 1;
    }

    public static final int readBitTableAux(int index) {
        // Record 11 holds the 80 table values first, so this reads from position 80 on.
        return readRecordValue(11, 80 + index, 0);
    }

    public static final boolean isBitClear(int row, int col) {
        // This holds only for entries written by updateBitTable; buildBitTable sets the bit on
        // every loaded entry.
        if ((AppTHQPrison.bitTable[row * 20 + col] & 1) == 0) {
            return true;
        }
        return false;
    }

    // Inserts a new entry into a row of 20 sorted values, shifting lower ones down,
    // and records where it landed.
    public static final void updateBitTable(int row, int limit) {
        AppTHQPrison.pickedRow = -1;
        AppTHQPrison.pickedCol = -1;
        int found = 0;
        int cap = limit << 1;
        for (int idx = 19; idx >= 0; idx--) {
            int prev;
            // Index 0 compares against cap+1, so a value above every entry lands at position 0. A
            // stored v<<1|1 is above cap when v equals limit, so equal values stay ahead of the
            // new one. Example: a row starting 181 (90), 161 (80) with limit 85 gives cap 170;
            // entries from index 1 move down one place, 170 goes to index 1, and the old bottom
            // entry is dropped.
            if ((prev = idx == 0 ? cap + 1 : AppTHQPrison.bitTable[row * 20 + idx - 1]) < cap) {
                AppTHQPrison.bitTable[row * 20 + idx] = prev;
                found = 1;
            } else if (found != 0) {
                AppTHQPrison.bitTable[row * 20 + idx] = cap;
                // pickedRow is the 1-based rank, 2 in the example above; both picked values stay
                // -1 when nothing is written.
                AppTHQPrison.pickedRow = idx + 1;
                AppTHQPrison.pickedCol = row;
                return;
            }
        }
    }

    public static final void finishSelection() {
        if (AppTHQPrison.activeIndex >= 0) {
            applyMove(AppTHQPrison.activeIndex, AppTHQPrison.activeIndex);
            updateState2();
        } else {
            clearSelection2();
        }
        resetState3();
    }

    public static final void clearSelection3() {
        if (AppTHQPrison.activeIndex >= 0) {
            applyMove(AppTHQPrison.activeIndex, AppTHQPrison.activeIndex);
        }
        clearSelection2();
        resetState3();
    }

    public static final void cancelPending() {
        int unit;
        if ((unit = AppTHQPrison.activeUnit) >= 0) {
            tryRetreatTo(unit, false, 5);
            resetState3();
        }
    }

    public static final boolean canSelectCurrent() {
        // True only with no icon showing, a current side other than activeSide, and a selection
        // made.
        if (!isIconVisible() && AppTHQPrison.currentSide != activeSide && AppTHQPrison.activeIndex >= 0) {
            return true;
        }
        return false;
    }

    public static final boolean isSelectableCell() {
        int unit = AppTHQPrison.activeUnit;
        // A selected index that differs from activeUnit blocks the selection.
        if (AppTHQPrison.activeIndex >= 0 && AppTHQPrison.activeIndex != AppTHQPrison.activeUnit) {
            return false;
        }
        byte kind;
        // anim is 0 and activeEnd 23 after initArrays, so only the unitCount band, with unit kinds
        // 7, 8 or 9, can be selected.
        if (unit >= anim && unit <= AppTHQPrison.activeEnd && ((kind = unitKind[unit]) == 7 || kind == 8 || kind == 9)) {
            return true;
        }
        return false;
    }

    public static final void resetBoardView() {
        resetScroll();
    }

    public static final void clearSelectedSlot() {
        AppTHQPrison.lastSelected = -1;
    }

    public static final void runTick() {
        advanceTick();
    }

    private static final void advanceTick() {
        // Once effectIndex ticks have passed since lastTick2, no update runs: while paused the
        // window restarts, otherwise playIntroSound runs instead.
        if (currentTick - lastTick2 >= effectIndex) {
            if (isPaused2) {
                lastTick2 = currentTick;
                return;
            }
            endRound();
            return;
        }
        tick();
        updateAnchor();
        clearCells();
        updateUnits();
        updateUnitLogic(currentTick % cycleLength);
        updateEvent();
        int phase;
        // Phases repeat every 64 ticks: 8 advances the field, 16 boosts every live entry, 24
        // checks activeCount.
        if ((phase = currentTick & 0x3f) == 8) {
            advanceField();
        } else if (phase == 16) {
            int slots = cellCount2;
            while (--slots >= 0) {
                if (boardRowFlags[slots] >= 0) {
                    raiseMorale(slots);
                }
            }
        } else if (phase == 24 && AppTHQPrison.activeCount == 0) {
            // This returns before clock.advance and the increment, so while activeCount stays 0
            // every later call lands on phase 24 again.
            endRound();
            return;
        }
        // The tick advances before the trigger checks below, so they see the new value.
        clock.advance();
        AppTHQPrison.currentTick++;
        boolean set350 = isFlagSet(350);
        int spare = 0;
        if (!set350) {
            tryTrigger(350, false, getElapsed2() > 1000, true, findOwnedSlot(AppTHQPrison.currentSide), -1, -1, false, false);
        }
        if (!isFlagSet(322)) {
            tryTrigger(322, AppTHQPrison.canRedo, getElapsed2() > 15000 && AppTHQPrison.currentSide != activeSide, false, -1, -1, -1, false, false);
        }
        // Checked only on every 37th tick.
        if (!isFlagSet(334) && loadedHeroMana >= 1 && AppTHQPrison.currentTick % 37 == 0) {
            tryTrigger(334, hasAnyTile(), getElapsed2() > 3000 && AppTHQPrison.currentSide != activeSide, false, -1, -1, -1, false, false);
        }
        if (isFlagSet(334) && !isFlagSet(342) && AppTHQPrison.currentSide != activeSide && getElapsed2() > 2000 && AppTHQPrison.currentTick % 37 == 0
                && loadedHeroMana - bonus >= 2) {
            openMessage(342, false, -1, -1);
            setFlag2(342, true);
        }
        if (loadedHeroMana == 0 && !isFlagSet(344)) {
            // Fires once more than half the window has passed since lastTick2.
            tryTrigger(344, AppTHQPrison.bonusPoints > 0, AppTHQPrison.currentTick - lastTick2 > effectIndex >> 1, false, -1, -1, -1, false, false);
        }
        // Runs every quarter window, e.g. every 1000 ticks for effectIndex 4000; an effectIndex
        // below 4 makes the divisor 0. Screen 345 opens when no cellData cell holds 2.
        if ((AppTHQPrison.currentTick - lastTick2) % (effectIndex >> 2) == 0) {
            int found = 0;
            int slots = cellCount2;
            while (--slots >= 0) {
                int col = 10;
                while (--col >= 0) {
                    if (AppTHQPrison.cellData[slots][col] == 2) {
                        found = 1;
                    }
                }
            }
            if (found == 0) {
                openMessage(345, false, -1, -1);
            }
        }
        checkTimeout();
    }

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
                    setUnitKind(staff, (byte) 30, true);
                }
            }
            int room = roomCount;
            while (--room >= 0) {
                roomConditions[room] = 100;
            }
            for (int inmate = firstInmate; inmate <= lastInmate; inmate++) {
                if (entityKinds[inmate] >= 0) {
                    adjustStat(entityMood, inmate, -1000);
                    setClockTimer(inmate, 8, false, false);
                    setClockTimer(inmate, 2048, false, false);
                    byte b1;
                    // Inmates with roles 20 to 22 are released at the start of each round.
                    if ((b1 = entityRoles[inmate]) >= 20 && b1 <= 22) {
                        releaseEntity(false, inmate);
                    }
                }
            }
            highlightedEntity = -1;
            // The new day's window starts now.
            lastTick2 = currentTick;
        }
        // Runs even when the game is over, so the ending flag never stays set.
        roundEnding = false;
        setFlag2(342, false);
        refreshView();
    }

    public static final void endRound() {
        roundEndTime = getTicks();
        pauseSimulation();
        closeDialogs();
        setGameMode(4);
        activeEntityCount = 0;
        int entity = entityCount;
        while (--entity >= 0) {
            if (entityKinds[entity] >= 0) {
                // Entities with this flag get animation 0 and are left out of the active count.
                if (hasUnitFlag(entity, 131072)) {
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
        // The summary box (state 75) follows, then the summary pages.
        if (incidentCount > 0 || escapeCount > 0) {
            showEventSummary();
        } else {
            showPlainSummary();
        }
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
        if (!isDemoEnabled()) {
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
        targetPercent = min(profitPercent * 100 / target, 100);
        targetProfit = max(target * startWorth / 100, profit);
        if (!isDemoEnabled()) {
            updateHighScores();
        }
        if (isCampaignMode() && !isDemoEnabled()) {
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
        // A prison whose money ran out is lost.
        if (cash < 0) {
            markGameOver();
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
        setPendingKey(75);
    }

    public static final void showPlainSummary() {
        summaryTextId = 264;
        setPendingKey(75);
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
        if ((direction = dirX(getSpecialCount())) < 0 && current > min || direction > 0 && current < max) {
            scrollDirection = direction;
            playMoveSound();
            refreshList();
            // Redraws fully when this step lands on min or max, where an arrow goes. With min 0,
            // current 1 and direction -1, the selection reaches 0.
            if (direction < 0 && current == min + 1 || direction > 0 && current == max - 1) {
                markDirty(true);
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
        transitionEndTime = getTicks() + 550;
        transitionPhase = flashPhase;
        transitionDone = false;
        redrawNeeded = true;
        prepareTransition();
        setPendingKey(73);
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
                return getString(249);
            }
            return getString(316);
        }
        String s = null;
        String s1 = null;
        String s2 = null;
        int i = -1;
        for (int i1 = 0; i1 < 4; i1++) {
            int i2 = featureValues[i1];
            // Takes the first feature that is still locked and whose unlock level has been
            // reached.
            if (!isBitB(i1) && currentLevel >= featureUnlockLevels[i1]) {
                i = i2;
                break;
            }
        }
        for (int i1 = 0; i1 < 3; i1++) {
            int i2 = itemValues[i1];
            // An item replaces that value only if it is cheaper or no feature qualified. The first
            // such item wins.
            if (!isBitC(i1) && currentLevel >= itemUnlockLevels[i1] && (i < 0 || i2 < i)) {
                i = i2;
                break;
            }
        }
        if (i >= 0) {
            s = intToString(i);
        }
        if (rating < ratingGoal) {
            s1 = intToString(levelTarget(currentLevel));
        }
        // Levels 3 and up never show a next-level goal. levelValues is indexed one past the
        // current level.
        if (currentLevel < 3 && !isBitA(currentLevel + 1)) {
            s2 = intToString(levelValues[currentLevel + 1]);
        }
        goalsBuffer.setLength(0);
        goalsBuffer.append(isGameOver() ? getString(249) : getString(250));
        if (s != null) {
            // Each goal is preceded by two '|' characters, as in the message text.
            goalsBuffer.append('|');
            goalsBuffer.append('|');
            goalsBuffer.append(buildMessage(251, s, null, null, null, null, null, null, null));
        }
        if (s1 != null) {
            goalsBuffer.append('|');
            goalsBuffer.append('|');
            goalsBuffer.append(buildMessage(252, s1, null, null, null, null, null, null, null));
        }
        if (s2 != null) {
            goalsBuffer.append('|');
            goalsBuffer.append('|');
            goalsBuffer.append(buildMessage(253, s2, null, null, null, null, null, null, null));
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
            logBuffer.append(getString(messageTextId));
            return logBuffer.toString();
        }
        return getString(messageTextId);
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
        if (!isFlagSet(352)) {
            tryTrigger(352, false, textId == 350, true, findOwnedUnit(narratorId), -1, -1, false, false);
            return;
        }
        if (!isFlagSet(351)) {
            tryTrigger(351, false, textId == 352, true, findOwnedUnit(narratorId), -1, -1, false, false);
        }
    }

    public static final void openMessage(int textId, boolean blocking, int option, int speaker) {
        AppTHQPrison.messageTextId = textId;
        AppTHQPrison.messageSpeaker = speaker;
        AppTHQPrison.messageBlocking = blocking;
        AppTHQPrison.messageOption = option;
        setPendingKey(76);
    }

    public static final boolean startIncident(int id) {
        // Every call counts as an incident for the round summary. The method always returns true.
        incidentCount++;
        AppTHQPrison.incidentId = id;
        activeIncident = id;
        pauseForIncident();
        setPendingKey(77);
        return true;
    }

    public static final void initCheats() {
        String s;
        // Enabled only when the property exists and reads exactly "TRUE" after trimming. The test
        // is case-sensitive.
        cheatsEnabled = (s = getProperty("Enable-Cheats")) != null && "TRUE".equals(s.trim());
        cheatTarget = -1;
    }

    public static final void applyCheat(int i) {
        if (cheatsEnabled) {
            boolean handled = true;
            int screen = getCurrentIndex();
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
                        markDirty(true);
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
                        markDirty(true);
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
            cheatUsed |= handled;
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
        effectStartTimes[i4] = getTicks();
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
        int i = getTicks();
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
        setRandomSeed(i3);
        for (int i7 = 0; i7 < 5; i7++) {
            int i8;
            // Particles trail each other by 102 progress units (512/5). Each is visible only while
            // its own phase is strictly between 0 and 512, so at progress 300 particles 0 to 2 are
            // shown.
            if ((i8 = i2 - (i7 << 9) / 5) > 0 && i8 < 512) {
                int i9 = i1 - (i8 * 16 >> 7);
                int i10 = i + (((nextRandom() >> 4) % 16 - 8) * i8 >> 9) + (sinTimes((nextRandom() >> 3 & 0x1ff) + i8, 8) * i8 >> 9);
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
        setRandomSeed(i3);
        i1 -= 32;
        int i4 = i1 - 16 - sinTimes(i2, 4);
        i1 -= 8;
        drawSpark(graphics, i, i4, 4);
        for (int i5 = 0; i5 < 5; i5++) {
            int i6;
            if ((i6 = i2 - (i5 << 8) / 5) > 0 && i6 < 768) {
                int i7 = i1 - i6 * 16 / 768 + sinTimes(i6 + 128, 8);
                int i8;
                drawParticle(graphics, i + sinTimes((i8 = i6 + 128) + 128, 8), i7, 2, i6 * 6 / 768);
            }
        }
    }

    public static final void drawExplosion(Graphics graphics, int i, int i1, int i2, int i3) {
        setRandomSeed(i3);
        for (int i4 = 0; i4 < 3; i4++) {
            int i5;
            if ((i5 = i2 - (i4 << 8) / 3) > 0 && i5 < 768) {
                int i6 = nextRandom() >> 3;
                int i7 = i5 * (16 + (nextRandom() >> 3) % 8) / 768;
                int i8 = i + sinTimes(i6 + 128, i7);
                int i9 = i1 + sinTimes(i6, i7);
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
        setRandomSeed(i3);
        i1 -= 40;
        for (int i4 = 0; i4 < 5; i4++) {
            int i5;
            if ((i5 = i2 - (i4 << 8) / 5) > 0 && i5 < 768) {
                drawParticle(graphics, i + (((nextRandom() >> 3) % 64 - 32) * (i5 + 128) >> 10), i1 - sinTimes(i5 / 3, 16) + (8 * i5 * i5 >> 19),
                        0, i5 >> 7);
            } else {
                // Each splash drop uses one draw, so one skip keeps the remaining drops aligned.
                advanceRandom();
            }
        }
    }

    public static final void drawScatter(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        setRandomSeed(i3);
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

    /**
     * Reseeding with the same seed gives the same particle layout on every frame, so only progress
     * moves the particles. Particle n starts at progress n * 256 / count and lives while its age
     * is between 1 and 767. Over that life it rises 32 pixels and spreads sideways. For example,
     * with count 4 and progress 300 the ages are 300, 236, 172 and 108. An age of 384 puts a
     * particle 16 pixels above the raised origin.
     */
    public static final void drawParticles(Graphics graphics, int x, int y, int progress, int seed, int count) {
        setRandomSeed(seed);
        y -= 32;
        x -= 8;
        for (int n = 0; n < count; n++) {
            int age;
            if ((age = progress - (n << 8) / count) > 0 && age < 768) {
                int py = y - age * 32 / 768;
                // Both random draws must stay in this order. The else branch mirrors the two
                // calls.
                plotPoint(graphics, x + ((nextRandom() >> 3) % 16 - 8) * age / 768 + (nextRandom() >> 3) % 16, py, 1);
            } else {
                // keep the random sequence in step for particles that are not drawn
                advanceRandom();
                advanceRandom();
            }
        }
    }

    /**
     * Each 14-entry palette must be allocated before fillPalette runs.
     */
    public static final void initPalettes() {
        basePalette = new int[4];
        basePalette[0] = 0;
        basePalette[1] = 14273440;
        basePalette[2] = 6256756;
        basePalette[3] = 5268305;
        groundPalette = new int[4];
        groundPalette[0] = 7435351;
        groundPalette[1] = 9145715;
        groundPalette[2] = 11251342;
        groundPalette[3] = 13290667;
        wallShadePalette = new int[14];
        wallLightPalette = new int[14];
        fillPalette(wallShadePalette, 7703422, 8291766, 7699889, 6647464, 5792156, 5265549, 4804736, 7703422, 6850724,
                6193052, 5402504, 4743543, 4018789, 3425877);
        fillPalette(wallLightPalette, 7703422, 8032853, 9215306, 10594367, 12106045, 13682214, 14663703, 7703422,
                6650436, 7701562, 8949297, 11573296, 13674022, 14653975);
        floorPalette = new int[14];
        brickPalette = new int[14];
        stonePalette = new int[14];
        fillPalette(floorPalette, 5327446, 6115685, 6969462, 7889031, 8677271, 9399717, 9990832, 7959419, 8353411,
                8747659, 9601179, 10520493, 11111608, 11505600);
        fillPalette(brickPalette, 8616042, 9403753, 10257512, 11832677, 13802081, 14917983, 15837790, 6048579, 7492677,
                8936519, 8936519, 11824458, 12940364, 13990477);
        fillPalette(stonePalette, 8094062, 8686446, 9213551, 10201967, 11388015, 12309616, 12771184, 5790532, 6975303,
                8160329, 8426067, 9479768, 10335579, 10994526);
        highlightPalette = new int[5];
        highlightPalette[0] = 12446297;
        highlightPalette[1] = 13981659;
        highlightPalette[2] = 6271971;
        highlightPalette[3] = 16086094;
        highlightPalette[4] = 16774003;
        shadowPalette = new int[5];
        shadowPalette[0] = 8627766;
        shadowPalette[1] = 9975452;
        shadowPalette[2] = 3898529;
        shadowPalette[3] = 11488046;
        shadowPalette[4] = 13994527;
    }

    /**
     * Writes indices 0..13, so the palette array needs at least 14 entries or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static void fillPalette(int[] palette, int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7,
            int c8, int c9, int c10, int c11, int c12, int c13) {
        palette[0] = c0;
        palette[1] = c1;
        palette[2] = c2;
        palette[3] = c3;
        palette[4] = c4;
        palette[5] = c5;
        palette[6] = c6;
        palette[7] = c7;
        palette[8] = c8;
        palette[9] = c9;
        palette[10] = c10;
        palette[11] = c11;
        palette[12] = c12;
        palette[13] = c13;
    }

    public static boolean isAppPaused() {
        return appPaused;
    }

    public static void setAppPaused() {
        appPaused = true;
    }

    public static void clearAppPaused() {
        appPaused = false;
    }

    public static final int getSceneValue() {
        return clock.state;
    }

    /**
     * -1 marks no pending command, target or pause time. The level stat is set last, after the
     * stage objects are refreshed.
     */
    public static void resetSession() {
        pendingCommand = -1;
        pauseStartTime = -1;
        pendingTarget = -1;
        clearEntries();
        refreshStageObjects();
        setStat(0, heldBuffs[currentLevel]);
    }

    public static void restoreGame() {
        chooseMove();
        // Same energy range of 1..8 as canAdvance.
        if (energy >= 1 && energy <= 8) {
            updateCurrentTileFlag();
        }
        setAnchor(adjustY, adjustZ);
        setNeedsRedraw(true);
        lastIndex = currentTick;
        // When the sides differ, the field is rebuilt and loadStage restarts at 1 before totals
        // are recomputed.
        if (currentSide != activeSide) {
            resetField();
            loadStage = 1;
            recomputeTotals();
        }
        resetMode();
        initEffects();
    }

    public static void startLevel() {
        // A prison that has no money and no round behind it starts fresh.
        if (cash == 0 && roundCounter == 0) {
            startLevelMoney();
        }
        clock.start();
        clockState = 1;
        startNewGame();
        resetBits();
        resetFlags2();
    }

    public static void refreshScreen() {
        showMenu2();
        stopCurrent();
    }

    public static void markStarted() {
        startRequested = true;
    }

    public static void showMenu2() {
        setMenuVisible(true);
    }

    public static void showMenuIfSelected() {
        setMenuVisible(menuSelection >= 0);
    }

    /**
     * pauseStartTime records the tick the menu opened, and drawBonusLabel uses it for its
     * slide-out. -1 turns the slide off. clockState 2 makes updateMenu do nothing until the clock
     * is restarted.
     */
    public static final void setMenuVisible(boolean z) {
        clock.pause();
        clockState = 2;
        pauseStartTime = z ? getTicks() : -1;
    }

    public static void startGameplay() {
        clock.start();
        clockState = 1;
        retryCurrent();
        if (energy >= 1 && energy <= 8) {
            updateCurrentTileFlag();
        }
        startRequested = true;
        gameplayActive = true;
        choiceIndex = 1;
        resetBits();
        resetFlags2();
    }

    public static void stopScreen() {
        clock.stop();
        clockState = 0;
    }

    /**
     * False while a unit is selected or menuState is 7. Otherwise energy must be within 1..8.
     */
    public static boolean canAdvance() {
        if (activeIndex >= 0) {
            return false;
        }
        if (menuState != 7) {
            byte b;
            if ((b = energy) >= 1 && b <= 8) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isKeyUpHeld() {
        return isFlagSet(321);
    }

    public static boolean canContinue() {
        if (!isReady() && !isFlagSet(349) && percent < 0) {
            return true;
        }
        return false;
    }

    /**
     * Each call also runs pickRandomNext, so this advances random state and is not a pure query.
     */
    public static boolean isSoundOn() {
        pickRandomNext();
        return testAndClearFlag(8);
    }

    public static boolean isFirstLevel() {
        if (currentLevel == 0 && !isFlagI(currentLevel)) {
            return true;
        }
        return false;
    }

    public static boolean isLevelDone2() {
        return testAndClearFlag(2);
    }

    public static boolean isLevelVisited() {
        return isFlagI(currentLevel);
    }

    public static boolean isLevelLocked() {
        return isFlagJ(currentLevel);
    }

    public static void refreshMenu() {
        updateMenu(clockState != 0);
    }

    /**
     * Does nothing while paused. With flag set or a special key it retries the current entry,
     * otherwise it returns to the start.
     */
    public static final void updateMenu(boolean flag) {
        if (clockState != 2) {
            pageIndex = 0;
            int i = getCurrentIndex();
            if (flag || isKeyCode89(i)) {
                retryCurrent();
            } else {
                goToStart();
            }
            redrawPanel();
        }
    }

    public static void resetPage() {
        pageIndex = 0;
        startNewGame();
    }

    public static boolean supportsSound() {
        return true;
    }

    public static boolean supportsVibration() {
        return false;
    }

    public static boolean supportsPause() {
        return true;
    }

    public static boolean supportsSave() {
        return true;
    }

    public static boolean hasNextPage() {
        return checkDemoState();
    }

    /**
     * Returns an empty string when there is no k-th available entry.
     */
    public static String getLabel(int k) {
        int i = 0;
        if ((i = findNthAvailable(k)) < 0) {
            return "";
        }
        return labels3[i];
    }

    public static void flushText() {
        tryStart2();
    }

    public static int getPageSize() {
        return 5;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * True when either readyCount or pendingBonus is positive.
     */
    public static boolean hasDelay() {
        if (readyCount <= 0 && pendingBonus <= 0) {
            return false;
        }
        return true;
    }

    public static void tickIfReady() {
        if (isAtPhase()) {
            return;
        }
        finishLevel(false);
    }

    /**
     * Code 256 is formatted with the current score. Every other code is looked up in the string
     * table as it is.
     */
    public static void updateErrorText() {
        errorCode = getStatusCodeA();
        if (errorCode == 256) {
            defaultText = buildMessage(256, intToString(getScore(scoreIndex)), null, null, null, null, null, null, null);
            return;
        }
        defaultText = getString(errorCode);
    }

    /**
     * Interpolates listPosition from listStart to listEnd over listDuration. Key 81 is queued only
     * once elapsed time exceeds the duration, not when it equals it.
     */
    public static void updateListIndex() {
        int i = getElapsed2();
        listPosition = stepTowardsA(listStart, listEnd, i, listDuration);
        if (i > listDuration) {
            setPendingKey(81);
        }
    }

    /**
     * Messages start at string 193.
     */
    public static String getMessage(int j) {
        return getString(193 + j);
    }

    /**
     * Page 0 is the ranking, with the current total inserted once above the first stored entry it
     * strictly beats. Ties stay below the stored entry. rank does not advance on the inserted row,
     * so later entries shift down one place and the 20th stored entry is not shown. For example,
     * stored 50, 40, 30 and total 45 give "1: 50|{h}2: 45 *|3: 40|4: 30|...". Later pages read
     * table pageIndex - 1 and mark entries where isBitClear holds. Rows end in "|", "{h}" starts a
     * highlighted row, and " *" ends it.
     */
    public static String buildLog() {
        logBuffer.setLength(0);
        // Page 0 is the overall table, pages 1..4 the tables of the four prisons (level names).
        appendTagged(logBuffer, pageIndex + 1, getPageSize(), pageIndex > 0 ? getLabel2(pageIndex - 1) : getString(46));
        if (pageIndex > 0) {
            for (int i = 1; i <= 20; i++) {
                boolean highlighted;
                if (highlighted = isBitClear(pageIndex - 1, i - 1)) {
                    logBuffer.append("{h}");
                }
                logBuffer.append(new StringBuffer().append(i).append(": ").toString());
                logBuffer.append(getBitValue(pageIndex - 1, i - 1));
                if (highlighted) {
                    logBuffer.append(" *");
                }
                logBuffer.append("|");
            }

        } else {
            int rank = 0;
            int total = sumStatTotals();
            boolean inserted = false;
            for (int j = 1; j <= 20; j++) {
                int entry = readBitTableAux(rank);
                if (total > entry && !inserted) {
                    inserted = true;
                    logBuffer.append("{h}");
                    logBuffer.append(new StringBuffer().append(j).append(": ").toString());
                    logBuffer.append(total);
                    logBuffer.append(" *");
                    logBuffer.append("|");
                } else {
                    logBuffer.append(new StringBuffer().append(j).append(": ").toString());
                    logBuffer.append(entry);
                    logBuffer.append("|");
                    rank++;
                }
            }

        }
        return logBuffer.toString();
    }

    public static void advanceSelection() {
        changeLevel(tryShiftAndReset(4, currentLevel));
    }

    public static void updateBest() {
        handleUpgradeInput();
    }

    public static boolean isLevelBest() {
        return hasNoInput();
    }

    public static void updateBestTime() {
        commitMove();
    }

    public static void updateBonus() {
        markLastTick();
    }

    public static void setFade2() {
        commitDirection();
    }

    // Every dial code goes to the cheats; applyCheat acts only when Enable-Cheats is TRUE.
    public static void setFade(int i) {
        applyCheat(i);
    }

    public static void redrawPanel() {
        clearSelectedSlot();
    }

    public static void updateCells() {
        updateDescription();
    }

    public static void updateHover() {
        selectAtCursor();
    }

    public static String getName() {
        return buildScreenTitle();
    }

    /**
     * A negative code marks an error.
     */
    public static boolean hasError() {
        if (errorCode < 0) {
            return true;
        }
        return false;
    }

    public static boolean isBoardFull() {
        return canPurchase();
    }

    public static void updateScroll2() {
        finishSelection();
    }

    public static void updateText() {
        resetSelection2();
    }

    public static void updateIcons() {
        resetRound();
    }

    public static String getTitle() {
        return buildScreenTitle();
    }

    public static String getSubtitle() {
        return buildScreenTitle();
    }

    public static void updatePanel() {
        addRankBonus();
    }

    public static boolean isPanelOpen() {
        return hasPendingScreen();
    }

    public static boolean isIconVisible() {
        return isSelectableCell();
    }

    public static boolean isTileEmpty() {
        return isOtherSelectionAvailable();
    }

    public static void updateTiles() {
        resetBoard();
    }

    public static boolean isMoveValid() {
        return isIdleOrReady();
    }

    public static void updateBoard() {
        loadHeroMana();
    }

    public static void updateLayout() {
        clearSelection();
    }

    public static boolean isBonusActive() {
        return isSpecialSlot();
    }

    public static void updateBonuses() {
        clearStats();
    }

    public static boolean isBonusTimed() {
        return isItemSlot();
    }

    public static void updateBonusDisplay() {
        placeItem();
    }

    public static boolean isBonusFlagged() {
        return isEquipSlot();
    }

    public static void updateTimers() {
        advanceTurn();
    }

    public static void updateCombo() {
        clearSelection3();
    }

    public static void updateStartPosition() {
        decrementLives();
    }

    public static void updateDrop() {
        beginTurn();
    }

    public static void updateBlink() {
        updateTick();
    }

    public static void updateFlash() {
        tryStart();
    }

    public static boolean isCurrentSelectable() {
        return canSelectCurrent();
    }

    public static void updateWobble() {
        applyPending();
    }

    public static int getStatusCodeA2() {
        return 2;
    }

    public static void updateOffset() {
        resetBoardView();
    }

    public static boolean hasExtraLives() {
        return hasExtraLives2();
    }

    public static void updateKeys() {
        markGameOver();
    }

    public static boolean isSelectionActive() {
        return hasActiveSelection();
    }

    public static void updateScreen() {
        redrawItems();
    }

    public static void updateFrame() {
        runTick();
    }

    public static void updateAnim() {
        resetRound2();
    }

    public static boolean canShowHelp() {
        return isAnyKeyPressed();
    }

    public static boolean tutorialFinished() {
        return isTutorialDone();
    }

    public static boolean canMoveInDirection() {
        return isDirectionSet();
    }

    public static boolean rankReached() {
        return hasFullGauge();
    }

    public static boolean isSetUp() {
        return isInitialized();
    }

    public static void updateData() {
        clearFlagsA();
    }

    public static boolean hasEvent() {
        return isPending();
    }

    public static void updateHud() {
        applyEnergyRegen();
    }

    public static void updateTitle() {
        cancelPending();
    }

    /**
     * Setting flag 321 here makes isKeyUpHeld return true once this text has been fetched.
     */
    public static String getStatusText2() {
        setFlag2(321, true);
        return getString(321);
    }

    public static String getHelpText2() {
        return getString(268);
    }

    public static void updateCamera() {
        redrawStatus();
    }

    public static void updateColumns() {
        refreshColumns();
    }

    public static boolean isDataReady() {
        return isNoneSelected();
    }

    public static String getCachedName() {
        return buildStatusText();
    }

    public static void selectCurrentNow() {
        selectCurrent();
    }

    public static void startTurnNow() {
        startTurn();
    }

    public static boolean hasKindAvailable() {
        return canAssign();
    }

    public static int getBusyState() {
        return getCount();
    }

    public static boolean isSideAvailable() {
        return isNotSelected();
    }

    /**
     * The step lies in 0..period-1, taken from phase when phase is not negative, else from
     * currentTick. period must not be zero. The ellipse's height is its width shifted right by
     * shift, so shift 1 halves it. Drawing it five times with one-pixel offsets in a plus shape
     * thickens the outline.
     */
    public static final void drawSpinner(int x, int y, int size, int shift, int color, int phase, int period) {
        if (hidden) {
            return;
        }
        Graphics g = graphics;
        int step = phase >= 0 ? phase % period : currentTick % period;
        setColor(g, color);
        int width;
        int height = (width = sinTimes(step * 128 / period, size)) >> shift;
        int left = x - width / 2;
        int top = y - height / 2;
        drawArc(g, left, top, width, height, 0, 360);
        drawArc(g, left - 1, top, width, height, 0, 360);
        drawArc(g, left + 1, top, width, height, 0, 360);
        drawArc(g, left, top - 1, width, height, 0, 360);
        drawArc(g, left, top + 1, width, height, 0, 360);
    }

    /**
     * Default view size of 176 by 220.
     */
    public static final void setDefaultSizeValues() {
        viewWidth = 176;
        viewHeight = 220;
    }

    public static final void clearBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    /**
     * The buffer is at least the view size. It is dropped only when its size changes, so
     * createBuffer rebuilds it at the new size on the next frame.
     */
    public static final void computeBufferSize() {
        int i = max(viewWidth, iconOffsetX * 2);
        int j = max(viewHeight, iconOffsetY * 5);
        int k = bufferW;
        int l = bufferH;
        bufferW = i;
        bufferH = j;
        if (backBuffer != null && (bufferW != k || bufferH != l)) {
            clearBuffer();
        }
    }

    public static final void createBuffer() {
        if (backBuffer == null) {
            // A new image starts blank, so a full redraw is requested.
            backBuffer = Image.createImage(bufferW, bufferH);
            backGraphics = backBuffer.getGraphics();
            setNeedsRedraw(true);
        }
    }

    public static final void setNeedsRedraw(boolean flag) {
        redrawPending = flag;
    }

    // Isometric tile corner and centre positions, written to drawX / drawY
    public static final void projectIsoTopLeft(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + (tileHeight >> 1);
    }

    public static final void projectIsoTop(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1);
    }

    public static final void projectIsoRight(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1) + (tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + (tileHeight >> 1);
    }

    public static final void projectIsoLeft(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1) - (tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + (tileHeight >> 1);
    }

    public static final void projectIsoBottom(int i, int j) {
        drawX = (i * tileWidth >> 1) - (j * tileWidth >> 1);
        drawY = (i * tileHeight >> 1) + (j * tileHeight >> 1) + tileHeight;
    }

    // Screen position back to tile coordinates
    public static final void projectFixed(int i, int j) {
        int k = 1024 * i / tileWidth;
        int l = 1024 * j / tileHeight;
        drawX = (k + l) / 1024;
        drawY = (l - k) / 1024;
    }

    /**
     * Inputs are 12-bit fixed point. fromFixed is an arithmetic shift, so negative results round
     * down, unlike the division in projectFixed.
     */
    public static final void projectScaled(int i, int j) {
        drawX = fromFixed(i * 2 / 2 - j * 2 / 2);
        drawY = fromFixed(i * 1 / 2 + j * 1 / 2);
    }

    /**
     * The result stays in 12-bit fixed point. Call fromFixed on drawX and drawY to get whole
     * units.
     */
    public static final void projectHalf(int i, int j) {
        int k = toFixed(i);
        int l = toFixed(j);
        drawX = (2 * l + 1 * k) / 2;
        drawY = (2 * l - 1 * k) / 2;
    }

    /**
     * 12 fractional bits, so 1.0 is 4096. Values of magnitude 524288 or more overflow int.
     */
    public static final int toFixed(int i) {
        return i << 12;
    }

    public static final int fromFixed(int i) {
        return i >> 12;
    }

    public static final void drawFrame(boolean flag) {
        boolean markersMode = getCurrentIndex() == 15;
        // Cleared each frame so drawSpinner draws during this frame.
        hidden = false;
        // The buffer is created lazily on the first frame or after clearBuffer, and chooseMove
        // then runs once for it.
        if (backBuffer == null) {
            createBuffer();
            chooseMove();
        }
        Graphics g = graphics;
        Graphics g1 = backGraphics;
        int k = bufferW;
        int l = bufferH;
        setColor(g, 2238248);
        fillRectangle(g, 0, 0, screenWidth, screenHeight);
        int selected = activeIndex;
        // Shift binds looser than minus, so this is (viewWidth - k) >> 1, half of any excess of
        // the view over the buffer. For example, viewWidth 176 and a buffer width of 200 give
        // max(0, -12) = 0, so ox = 88 - cameraX.
        int ox = (viewWidth >> 1) - cameraX - max(0, viewWidth - k >> 1);
        int oy = (viewHeight >> 1) - cameraY - max(0, viewHeight - l >> 1);
        g.translate(ox, oy);
        // The back buffer is repainted only when marked dirty. Otherwise last frame's image is
        // reused. drawDialog draws with the origin moved to the buffer centre, and the translate
        // is undone right after.
        if (redrawPending) {
            setColor(g1, 2238248);
            fillRectangle(g1, 0, 0, k, l);
            g1.translate((k >> 1) + 0, (l >> 1) + 0);
            drawDialog(g1, flag);
            g1.translate(-(k >> 1) - 0, -(l >> 1) - 0);
            redrawPending = false;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Offsetting by half the buffer centres the
        // image on the camera origin.
        g.drawImage(backBuffer, -(k >> 1), -(l >> 1), 20);
        g.translate(0, 0);
        drawSprites(g, flag);
        byte state;
        if ((state = menuState) != 7) {
            drawIcon(state);
        }
        if (currentSide != activeSide && markersMode) {
            drawMarkers(graphics);
        }
        if (showTargets && activeIndex >= 0 && activeIndex < unitCount && activeUnit != activeIndex) {
            drawTargetDots(g, selected);
        }
        drawStatusBar();
        drawEffects(g);
        g.translate(0, 0);
        // Undoes the camera offset so the bonus label and gauge are placed in screen coordinates.
        g.translate(-ox, -oy);
        if (currentSide != activeSide) {
            drawBonusLabel(g, selected >= 0 ? selected : activeUnit, menuState);
        }
        drawGauge(g);
    }

    private static void drawIcon(byte byte0) {
        // Code kinds draw a flattened spinner. Phase -1 follows currentTick over a 12-tick cycle.
        drawSpinner(boardX, getAdjustedY(), barWidth >> 1, isCodeKind(byte0) ? 1 : 0, getHighlightColor(), -1, 12);
    }

    /**
     * The unit index must be within 0..lastUnitIndex, or nothing is drawn. While paused with a
     * recorded start tick, the panel slides from 0 toward -64 pixels over 500 ticks and is hidden
     * after that.
     */
    public static final void drawBonusLabel(Graphics g, int i, int j) {
        if (i < 0 || i > lastUnitIndex) {
            return;
        }
        // Keeps a 73-pixel panel plus labelMargin inside the right edge of the view.
        int k = viewWidth - 73 - labelMargin;
        int l = labelY;
        if (clockState == 2 && pauseStartTime >= 0) {
            int elapsed;
            if ((elapsed = getTicks() - pauseStartTime) >= 500) {
                return;
            }
            l += stepTowardsB(0, -64, elapsed, 500);
        }
        drawStatusPanel(g, i, k, l, -1, -1, -1, -1);
    }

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
            drawUnit(graphics, unit, slotState[unit], portraitX, portraitY, mirror, true, true);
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
        fillRectangle(pg, cx, cy, sizeV, sizeW >> 1);
        setColor(pg, 1646369);
        fillRectangle(pg, cx, cy + (sizeW >> 1), sizeV, sizeW >> 1);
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
        if (hasAlerts()) {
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
        drawSprite(graphics, 78, x, y, 0);
        // The mode frame is overlaid only while bit 1 of currentTick is clear, so it shows for two
        // ticks and hides for two.
        if ((currentTick >> 1 & 1) == 0)
        {
            drawSprite(graphics, 78, x, y, mode);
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
                AppTHQPrison.drawSprite(graphics, 83, dx, y, frameIdx);
            }
            else if (state < 4)
            {
                // blinking frames while the countdown runs out
                frameIdx = 11 + (state & 1);
                AppTHQPrison.drawSprite(graphics, 83, dx, y, frameIdx);
                states[i]--;
            }
            else
            {
                frameIdx = hasFrame ? (int) value : 10;
                AppTHQPrison.drawSprite(graphics, 83, dx, y, frameIdx);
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
            fillRectangle(graphics, px - 1, py - 1, 4, 4);
            setColor(graphics, cycle);
            fillRectangle(graphics, px, py, 2, 2);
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
            fillRectangle(graphics, x, y, fill, barHeight);
            setColor(graphics, highlight);
            // This is a one-pixel line along the top edge in the colour blended towards white.
            fillRectangle(graphics, x, y, fill, 1);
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
                    AppTHQPrison.drawSprite(graphics, 134, cellX[side][1 + edge] - 15, cellY[side][1 + edge] - 17 - 47 - ((metricK * 55) / 100), (alt ? 0 : 11));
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
            drawSprite(graphics, 57, 0 + i * animStepS, baseY - i * animStepR, (i & 1) * 2);
        }
        int baseY2 = 2 * iconOffsetY - animStepR + layoutSlot7;
        for (int i = count; --i >= 0; )
        {
            drawSprite(graphics, 57, -56 - i * animStepS, baseY2 - i * animStepR, 1 + (i & 1) * 2);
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
                AppTHQPrison.drawSprite(graphics, 57, gx, gy, 1 + (i & 1) * 2);
            }
        }

        for (int i = 0; i < 6; ++i)
        {
            for (int j = 2; --j >= 0; )
            {
                int gx = iconOffsetX + j * animStepS;
                int gy = (iconOffsetY >> 1) - i * step - 3 - layoutSlot7 - j * animStepR;
                AppTHQPrison.drawSprite(graphics, 57, gx, gy, 0 + (i & 1) * 2);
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
                AppTHQPrison.drawSprite(graphics, 54, dx + xOff - (spanX >> 1), dy + yOff - (spanY >> 1), set);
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
            AppTHQPrison.drawSprite(graphics, 21, textX, textY, mirror ? 0 : 1);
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
                            drawSprite(graphics, 74, x, y - 51, getSceneValue());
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

                setClipRect(graphics, clipX, clipY, hudHeight, hudPad);
                if (activeIndex == unit || activeUnit == unit) {
                    drawSelector(x, y + (isBullet ? -15 : 0));
                }

                if (!isBullet) {
                    drawUnit(graphics, unit, frame, x, y, true, false, true);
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
                    drawSprite(graphics, 78, x - 13, y - 76, 1);
                }
            } else {
                drawEffect(graphics, unit, x, y);
            }

            if (activeIndex == unit || activeUnit == unit) {
                drawSelector(x, y);
            }

            drawUnit(graphics, unit, frame, x, y, true, false, true);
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
            drawSprite(graphics, 58, x, y, 0);
            if (bullet && (currentTick & 1) == 0)
            {
                drawSprite(graphics, 58, x, y, 1);
            }
            return;
        }
        if (id >= 7 && id <= 16)
        {
            int skip = 0;
            drawSprite(graphics, unit, x, y - 6, id);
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
      drawSprite(g, 22, dirtyFlags, y, (byte) (enemyKindVal - 1) < 2 ? 0 : 1);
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
    int tick2 = currentTick >> (accY > 95 ? 2 : (hasAlerts() ? 0 : 1));
    // This indexes cornerOffsets with 0..3 while currentTick is not negative.
    gridX = hasFlag2 ? cornerOffsets[tick2 % 4] : 1;
    baseValue2 = 0;
    scrollStep = y + 1;
    boolean nearPlayer = false;
    boolean alternate = false;
    if (unitIndex < unitCount) {
      byte enemyKindVal = enemyKind[unitIndex];
      byte sideVal = unitSide[unitIndex];
      nearPlayer = enemyKindVal >= 0 && hasCellFeature(sideVal, enemyKindVal, 2);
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
      drawSprite(g, frameB, dirtyFlags, y, frameOffset2);
      drawSprite(g, 12, dirtyFlags, y, (frameA << 1) + marker);
    }
    if (!drawAura && !unused && unitIndex >= anim && unitIndex <= activeEnd && showSelection) {
      int key = getCurrentIndex();
      if (!isOne(key) && !isKeyCode89(key)) {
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
    drawSprite(g, 11, baseX, scrollStep, (armFrame << 1) + baseIndex);
    // With marker 0 or 1, this excludes boardChanged 8 (the value tryAttack sets), so the body
    // layer is hidden during the attack pose.
    if (frameOffset != 16 && frameOffset != 17) {
      drawSprite(g, 13, baseX, scrollStep, (bodyFrame << 1) + baseIndex);
    }
    if (headFrame >= 0) {
      if (headFrame == 17) {
        drawSprite(g, 14, baseX, scrollStep, baseIndex);
      } else if (headFrame == 15) {
        drawSprite(g, 15, baseX, scrollStep, baseIndex);
      } else {
        drawSprite(g, 16, baseX, scrollStep, (headFrame << 1) + baseIndex);
      }
    }
    if (!unused) {
      if (boardChanged == 32) {
        drawSprite(g, 17, dirtyFlags, y, baseIndex);
      } else {
        drawSprite(g, 18, dirtyFlags, y, frameOffset);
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
    setRandomSeed(seedVal + unitIndex);
    if (nextRandom() % 10000 < 50) {
      setClockTimer(unitIndex, 256, !hasUnitFlag(unitIndex, 256), false);
    }
    if (nextRandom() % 10000 < 2) {
      boolean hasFlagNew = hasUnitFlag(unitIndex, 128);
      setClockTimer(unitIndex, 128, !hasFlagNew, false);
      setClockTimer(unitIndex, 256, !hasFlagNew, false);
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
      setClockTimer(unit, 128, true, true);
      setClockTimer(unit, 256, false, true);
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
        setClockTimer(nearby, 32, true, false);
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
      setClockTimer(unit, 32, false, false);
      setClockTimer(unit, 64, true, false);
      int seedVal = (int) System.currentTimeMillis();
      setRandomSeed(seedVal);
      // With nextRandom() % 30 in 0..29, the smoke lands 6 to 14 units sideways and 15 to 30 units
      // up.
      int projX = enemyX[unit] + sign * 30 * (20 + nextRandom() % 30) / 100;
      int projY = enemyY[unit] - 51 * (30 + nextRandom() % 30) / 100;
      projectHalf(projX, projY);
      // This uses drawX and drawY as they stand right after projectHalf.
      queueSmoke(drawX, drawY);
    } else if (hasCharging) {
      setClockTimer(unit, 64, false, false);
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
      setRandomSeed(seedVal);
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
    setRandomSeed(currentTick - picIndex);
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
    drawSprite(g, 9, bodyX, bodyY, mirror ? 1 : 0);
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
      drawSprite(g, 85, markerX, baseY, 1);
      return;
    }
    drawSprite(g, 85, markerX, baseY, 0);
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
      clearAction(index);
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
    int accuracyTicks = aim ? (13 - min(delta, 13)) * 4 / 13 : 0;
    int x = baseX - sinTimes(min(delta, 5) * 256 / 5, 3);
    if (aim) {
      x += sinTimes(currentTick * 128, accuracyTicks);
    }
    int y = baseY - 51;
    y += stepTowardsC(51, 0, delta, 5);
    if (type == 0x6B) {
      drawSprite(g, 103, x, y, 1);
    } else {
      drawSprite(g, 103, x, y, 0);
    }
    drawSprite(g, type, x, y, code & 0xFFFF);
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
      drawSprite(g, frameIndex, x + dx * mirror, y + dy, i * 2 + (dir ? 0 : 1));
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
    drawTriangle(g, x0, y0, dx, dy - arrowWidth, dx, dy);
    drawTriangle(g, x0, y0, dx, dy - arrowWidth, x0, y0 - arrowWidth);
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

	// Draws a shaded block out of filled triangles and finishes it with a three-line outline.
	private static void drawPillar(Graphics graphics1, int x, int y, int style, int topColor, int sideColor, int height, int depth,
			int x1, int x2, int x3, int x4, boolean mirrored)
	{
		// This keeps about 40% of the height, rounded up: height 50 gives 50 - 30 = 20.
		int lowerHeight = height - (height * 60) / 100;
		int endX = x + iconOffsetX * (mirrored ? -1 : 1);
		int endY = y + iconOffsetY;
		if(style == 0)
		{
			// Each lower corner sits half its x distance below the base, on the absolute value: x1
			// = -30 gives y1 = 15.
			int y1 = (x1 >= 0 ? x1 : -x1) >> 1;
			int y2 = (x2 >= 0 ? x2 : -x2) >> 1;
			int y3 = (x3 >= 0 ? x3 : -x3) >> 1;
			int y4 = (-x4 >= 0 ? -x4 : x4) >> 1;
			setColor(graphics1, topColor);
			drawTriangle(graphics1, x, y - height, endX, endY - depth, endX, endY - height);
			drawTriangle(graphics1, x, y - height, endX, endY - depth, x, y - depth);
			drawTriangle(graphics1, x1, y1 - depth, x, y - lowerHeight, x, y - depth);
			drawTriangle(graphics1, x1, y1 - depth, x, y - lowerHeight, x1, y1 - lowerHeight);
			drawTriangle(graphics1, x3, y3 - depth, x2, y2 - lowerHeight, x2, y2 - depth);
			drawTriangle(graphics1, x3, y3 - depth, x2, y2 - lowerHeight, x3, y3 - lowerHeight);
			drawTriangle(graphics1, endX, endY - depth, x4, y4 - lowerHeight, x4, y4 - depth);
			drawTriangle(graphics1, endX, endY - depth, x4, y4 - lowerHeight, endX, endY - lowerHeight);
			setColor(graphics1, sideColor);
			drawTriangle(graphics1, x1, y1 - lowerHeight, x, y, x, y - lowerHeight);
			drawTriangle(graphics1, x1, y1 - lowerHeight, x, y, x1, y1);
			drawTriangle(graphics1, x3, y3 - lowerHeight, x2, y2, x2, y2 - lowerHeight);
			drawTriangle(graphics1, x3, y3 - lowerHeight, x2, y2, x3, y3);
			drawTriangle(graphics1, endX, endY - lowerHeight, x4, y4, x4, y4 - lowerHeight);
			drawTriangle(graphics1, endX, endY - lowerHeight, x4, y4, endX, endY);
		} else
		{
			setColor(graphics1, topColor);
			drawTriangle(graphics1, x, y - height, endX, endY - lowerHeight, endX, endY - height);
			drawTriangle(graphics1, x, y - height, endX, endY - lowerHeight, x, y - lowerHeight);
			setColor(graphics1, sideColor);
			drawTriangle(graphics1, x, y - lowerHeight, endX, endY, endX, endY - lowerHeight);
			drawTriangle(graphics1, x, y - lowerHeight, endX, endY, x, y);
		}
		drawOutline(graphics1, x, endX, (y - height) + 1, endY - height);
		if(style != 0)
		{
			drawOutline(graphics1, x, endX, y - 6, endY - 6);
		} else
		{
			// These three segments change the clip, so it is saved here and restored after them.
			// The caller's clip is then unchanged.
			saveClip(graphics1);
			drawSegment(graphics1, x, y, endX, endY, endX, x4);
			drawSegment(graphics1, x, y, endX, endY, x3, x2);
			drawSegment(graphics1, x, y, endX, endY, x1, 0);
			restoreClip(graphics1);
		}
	}

	// Draws the lower outline clipped to the horizontal span between fromX and toX.
	private static void drawSegment(Graphics graphics1, int x, int y, int endX, int endY, int fromX, int toX)
	{
		// The clip spans the whole screen height in both directions, so only the horizontal range
		// between fromX and toX limits the outline. fromX 40 with toX 10 clips to x 10, width 30.
		setClipRect(graphics1, fromX >= toX ? toX : fromX, -screenHeight, fromX - toX >= 0 ? fromX - toX : -(fromX - toX), screenHeight << 1);
		drawOutline(graphics1, x, endX, y - 6, endY - 6);
	}

	private static void drawOutline(Graphics graphics1, int x1, int x2, int y1, int y2)
	{
		setColor(graphics1, 0xeaf2d4);
		drawLine(graphics1, x1, y1, x2, y2);
		y1++;
		y2++;
		setColor(graphics1, 0xb6bda2);
		drawLine(graphics1, x1, y1, x2, y2);
		y1++;
		y2++;
		setColor(graphics1, 0xc4cbb2);
		drawLine(graphics1, x1, y1, x2, y2);
	}

	private static final void drawAtCursor(Graphics graphics1, int x, int y)
	{
		drawTileGrid(graphics1, x + anchorB, y + anchorC, 4, 4, -1);
	}

	private static void drawTileGrid(Graphics g, int offsetX, int offsetY, int cols, int rows, int fallback)
	{
		int count = cols * rows;
		for(int n = 0; n < count; n++)
		{
			int col = n % cols;
			// Columns step by layoutSlot3/layoutSlot4 and rows by layoutSlot5/colIndex, so the
			// grid follows skewed axes. A negative fallback draws sprite 46.
			int row = n / rows;
			drawSprite(g, fallback >= 0 ? fallback : 46, offsetX + col * layoutSlot3 + row * layoutSlot5, offsetY + col * layoutSlot4 + row * colIndex);
		}

	}

	private static final void drawIconAt(Graphics graphics1, int slot, boolean left, int percent, int unitFlags)
	{
		boolean flag1 = hasUnitFlag(unitFlags, 8192);
		boolean flag2 = hasUnitFlag(unitFlags, 16384);
		if(flag1 || flag2)
		{
			selectAnchor(slot);
			int anchorX = drawX;
			int anchorY = drawY;
			anchorX += left ? -48 : -2;
			// The icon rises by 58 plus that share of 58: percent 50 lifts it 87 pixels.
			anchorY -= 58 + (58 * percent) / 100;
			anchorX += left ? 2 : 1;
			anchorY--;
			// Bit 0 picks the flag2 frame, which wins when both flags are set. Bit 1 is set on the
			// right side.
			drawSprite(graphics1, 137, anchorX, anchorY, (flag2 ? 1 : 0) + (left ? 0 : 2));
		}
	}

	private static final void drawIndicator(Graphics g, int r, boolean all)
	{
		selectAnchor(r);
		int x = drawX;
		int y = drawY;
		x += r >= 2 ? -1 : -flashTimer;
		x += r >= 2 ? 0 : 3;
		y += -81 + hintTimer;
		if(all)
		{
			drawSprite(g, 55, x, y, 2 + (r >= 2 ? 1 : 0));
			return;
		}
		// Draws layers 2, 1, 0, so frames 4, 2, 0, plus 1 for slots 2 and 3, with layer 0 ending
		// on top.
		int layer = 3;
		
		do
		{
			layer--;
			if(layer < 0)
			{
				break;
			}
			drawSprite(g, 55, x, y, 2 * layer + (r >= 2 ? 1 : 0));
		} while(true);
	}
	
	// Sets drawX/drawY to the anchor point of the given slot.
	private static final void selectAnchor(int slot)
	{
		// Slots outside 0..3 leave drawX/drawY unchanged.
		switch(slot)
		{
		case 0:
			drawX = anchorE + 0;
			drawY = metricT + 0;
			return;

		case 1:
			drawX = anchorD + 0;
			drawY = metricS;
			return;

		case 2:
			drawX = anchorH + 0;
			drawY = metricS;
			return;

		case 3:
			drawX = anchorI + 0;
			drawY = metricT + 0;
			return;
		}
	}
	public static final void drawStatusBar()
	{
		if(hidden)
		{
			return;
		}
		if(hasTarget)
		{
			return;
		}
		Graphics graphics1 = graphics;
		// Counts as the other side only while some index is active.
		boolean otherSide = currentSide != activeSide && activeIndex >= 0;
		int bob = sinTimes(currentTick << 6, 3);
		int baseX = boardX;
		int baseY = getAdjustedY() + bob - (otherSide ? 0 : 7);
		int lift = 0;
		// Range check before indexing unitKind; an activeUnit of -1 means no unit.
		if(activeUnit >= 0 && activeUnit < unitCount && unitKind[activeUnit] == 6)
		{
			lift = 25;
		}
		// A kind of 17 cancels any lift. Kinds 7..10 sink further with the level: level 2 gives
		// -14 - 28 = -42.
		if(activeUnit >= itemStart)
		{
			if(itemKinds[activeUnit] == 17)
			{
				lift = 0;
			} else
			if(itemKinds[activeUnit] >= 7 && itemKinds[activeUnit] <= 10)
			{
				lift -= 14;
				lift -= 56 * currentLevel / 4;
			} else
			{
				lift -= 14;
			}
		}
		drawSprite(graphics1, otherSide ? 73 : 72, baseX + 1 + (otherSide ? -bob + 8 : -2), baseY + lift, otherSide ? 1 : 0);
	}

	public static final void drawMarkers(Graphics graphics1)
	{
		byte cell = currentSide;
		// Visits the 10 cells of the current side, from 9 down to 0.
		for(int i = 10; --i >= 0;)
		{
			if(cellData[cell][i] == -1 || !testGridCell(cell, i, 1))
			{
				continue;
			}
			int offsetX = cellX[cell][i];
			int offsetY = cellY[cell][i];
			if((mode == 1 || mode == 2) && activeIndex >= 0 && !isLocked(activeIndex))
			{
				// Adding i<<1 to the tick staggers the animation frame from cell to cell.
				drawSprite(graphics1, 76, offsetX, offsetY, currentTick + (i << 1));
			}
			drawSprite(graphics1, 75, offsetX, offsetY);
		}

	}

	/**
	 * Offsets are percentages of the sprite's own offsets; sprite 131 attached with offX 50 gives
	 * drawX -34. Sprites not listed get 0,0. A negative sprite leaves drawX/drawY as they were.
	 */
	public static final void setDrawOffset(boolean attached, int sprite, boolean alternate)
	{
		if(sprite < 0)
		{
			return;
		}
		int offX = getOffsetX(sprite);
		int offY = getOffsetY(sprite);
		drawX = 0;
		drawY = 0;
		if(attached)
		{
			if(sprite == 132)
			{
				if(alternate)
				{
					drawX = (-offY * 47) / 100;
				} else
				{
					drawX = (-offY * 20) / 100;
				}
				drawY = (-offY * 77) / 100;
			} else
			if(sprite == 131)
			{
				drawX = (-offX * 68) / 100;
				drawY = (-offY * 74) / 100;
			} else
			if(sprite == 133)
			{
				drawX = (-offX * 45) / 100;
				drawY = (-offY * 70) / 100;
			} else
			if(sprite == 135)
			{
				drawX = alternate ? 0 : (-offX * 10) / 100;
				drawY = (offY * 80) / 100;
			} else
			if(sprite == 113)
			{
				drawY = (offY * 10) / 100;
			} else
			if(sprite == 114)
			{
				drawY = (offY * 8) / 100;
			} else
			if(sprite == 115)
			{
				drawX = (offX * 6) / 100;
				drawY = (offY * 8) / 100;
			} else
			if(sprite == 116)
			{
				drawY = (offY * 15) / 100;
			} else
			if(sprite == 117)
			{
				drawY = (offY * 10) / 100;
			} else
			if(sprite == 118)
			{
				drawY = (offY * 15) / 100;
			} else
			if(sprite == 119)
			{
				drawX = 0;
				drawY = (offY * 10) / 100;
			} else
			if(sprite == 120)
			{
				drawX = alternate ? (offX * 12) / 100 : (-offX * 18) / 100;
				drawY = alternate ? (offY * 8) / 100 : (offY * 12) / 100;
			} else
			if(sprite == 122)
			{
				drawY = (offY * 50) / 100;
			} else
			if(sprite == 123)
			{
				drawX = (offX * 15) / 100;
				drawY = (offY * 60) / 100;
			} else
			if(sprite == 124)
			{
				drawX = alternate ? 0 : (offX * 20) / 100;
				drawY = (offY * 65) / 100;
			} else
			if(sprite == 125)
			{
				drawY = (offY * 50) / 100;
			} else
			if(sprite == 126)
			{
				drawX = (offX * 10) / 100;
				drawY = (offY * 10) / 100;
			}
		} else
		if(sprite == 131)
		{
			drawX = (-offX * 10) / 100;
			drawY = 0;
		} else
		if(sprite == 133)
		{
			drawX = (offX * 10) / 100;
			drawY = (-offY * 5) / 100;
		}
	}
	
	public static final boolean isMultiplayer()
	{
		return false;
	}

	public static final void drawEntry(int entryIndex)
	{
		projectHalf(enemyX[entryIndex], enemyY[entryIndex]);
		queueShake(drawX, drawY);
	}

	public static final boolean isSupported()
	{
		return true;
	}

	public static final boolean isDemo()
	{
		return false;
	}

	public static final int tickScroll()
	{
		// A zero scroll also clears debugOn.
		int scroll = scrollBy(screenWidth, 0, 400) * choiceIndex;
		if(scroll == 0)
		{
			debugOn = false;
		}
		if(scroll != 0)
		{
			markDirty(true);
		}
		return scroll;
	}

	public static final int scrollBy(int delta, int step, int max)
	{
		int advance = 0;
		if(flagJ)
		{
			// Nothing advances unless flagJ is set.
			advance = advanceScroll(delta, step, getElapsed2(), max);
		}
		if(advance != 0)
		{
			markDirty(true);
		}
		return advance;
	}

	public static final boolean finishFade(boolean fadeIn)
	{
		return updateFade(fadeIn, getElapsed2(), false);
	}

	// Wipes the screen with a solid color over 400 time units; returns true once the wipe is done.
	public static final boolean updateFade(boolean fadeIn, int elapsedMs, boolean invert)
	{
		// A request in the opposite direction to the fadingIn state counts as finished at once.
		// Only a completed fade-in clears fadingIn.
		if(fadeIn && !fadingIn || !fadeIn && fadingIn)
		{
			return true;
		}
		// Width example at screenWidth 240 and elapsed 100: a fade-in covers 300*240/400 = 180
		// pixels, a fade-out covers 60.
		int elapsed = min(elapsedMs, 400);
		if(elapsed >= 400)
		{
			if(fadeIn)
			{
				fadingIn = false;
			}
			return true;
		}
		Graphics graphics1 = graphics;
		setColor(graphics1, invert ? 0xffffff : 0x15);
		fillRectangle(graphics1, 0, 0, (fadeIn ? 400 - elapsed : elapsed) * screenWidth / 400, screenHeight);
		markDirty(true);
		return false;
	}

	public static final void drawScrollbar(int leftMargin, int rightMargin)  
	{  
		Graphics g = graphics;
		int tile = 62;
		if(screenHeight > 16)
		{
			saveClip(g);
			// Each 5-pixel band is clipped and shows the same slice of the ruler, drawn 5 pixels
			// above it. screenHeight 40 gives 7 bands at y 5..35. The two 8-pixel caps are then
			// redrawn over the ends, which needs more than 16 rows.
			int rows = 1 + (screenHeight - 10) / 5;
			for(int i = rows; --i >= 0;)
			{
				int ry = 5 + i * 5;
				setClipRect(g, 0, ry, screenWidth, 5);
				drawRuler(g, tile, ry - 5, leftMargin, rightMargin);
			}

			setClipRect(g, 0, 0, screenWidth, 8);
			drawRuler(g, tile, 0, leftMargin, rightMargin);
			setClipRect(g, 0, screenHeight - 8, screenWidth, 8);
			drawRuler(g, tile, screenHeight - 16, leftMargin, rightMargin);
			restoreClip(g);
		} else
		{
			drawRuler(g, tile, 0, leftMargin, rightMargin);
		}
	}

	private static void drawRuler(Graphics graphics1, int tile, int y, int leftMargin, int rightMargin)
	{
		int startX = leftMargin;
		int span = screenWidth - leftMargin - rightMargin;
		// The 10-pixel tiles fill the span between the two end caps. span 100 gives 8 middle tiles
		// at startX+10..80. Any remainder is covered by one more tile at span-20, which overlaps
		// its neighbour.
		int stripes = (span - 20) / 10;
		for(int seg = stripes; --seg >= 0;)
		{
			drawSprite(graphics1, tile, startX + 10 * (1 + seg), y, 1);
		}
		if((span - 20) % 10 > 0)
		{
			drawSprite(graphics1, tile, (startX + span) - 20, y, 1);
		}
		drawSprite(graphics1, tile, startX, y);
		drawSprite(graphics1, tile, (startX + span) - 10, y, 2);
	}

	// A packed rect holds x, y, width and height in 16-bit fields, from the high bits down.
	public static final long offsetPacked(long rect, int dx, int dy)
	{
		return packRect(((int)(rect >> 48) & 0xffff) + dx, ((int)(rect >> 32) & 0xffff) + dy, (int)(rect >> 16) & 0xffff, (int)rect & 0xffff);
	}

	public static final void drawGrid(Graphics g, int topColor, int bottomColor, int x, int y, int width, int height, int bandHeight)
	{
		// At least one band avoids dividing by zero when height is below bandHeight. bandHeight 0
		// still throws. bands+1 strips are each height/bands+1 tall, so they overlap without gaps.
		// Height 100 with bandHeight 30 gives 4 strips of 34 at offsets 0, 25, 50 and 75.
		int bands = max(1, height / bandHeight);
		int stripe = height / bands + 1;
		for(int seg = 0; seg <= bands; seg++)
		{
			int stripeY = y + height * seg / (bands + 1);
			setColor(g, blendColor(topColor, bands - seg, bottomColor, seg));
			fillRectangle(g, x, stripeY, width, stripe);
		}
	}

	public static final void drawPanel(int topColor, int bottomColor, int top, int height)
	{
		Graphics g = graphics;
		// Clamped to 1..5 layers; height 20 gives 2 layers, each 11 tall.
		int layers = max(1, min(height / 8, 5));
		int width = height / layers + 1;
		for(int seg = 0; seg <= layers; seg++)
		{
			int rOff = height * seg / (layers + 1);
			int nextTop = top + rOff;
			setColor(g, blendColor(topColor, layers - seg, bottomColor, seg));
			fillRectangle(g, 0, nextTop, screenWidth, width);
			if(width > 4)
			{
				// The line takes the current band colour and sits 2 pixels above the band. It is
				// drawn only when bands are taller than 4.
				drawHorizontalLine(g, 0, nextTop -  2, screenWidth - 1);
			}
		}
		setColor(g, topColor);
		fillRectangle(g, 0, 0, screenWidth, top);
		setColor(g, bottomColor);
		fillRectangle(g, 0, top + height, screenWidth, screenHeight - (top + height));
	}

	public static final void drawLabel(String text)
	{
		int w0 = measureText(0, text);
		int h0 = getTextHeight(0);
		// Tries font 0, then font 2, and falls back to wrapping; each must be strictly smaller
		// than the screen.
		if(w0 < screenWidth && h0 < screenHeight)
		{
			drawText(0, text, 3);
			return;
		}
		int w2 = measureText(2, text);
		int h2 = getTextHeight(2);
		if(w2 < screenWidth && h2 < screenHeight) {
			drawText(2, text, 3);
			return;
		}
		drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 3, true);
	}

	public static final void showMenu(boolean flag, int direction)
	{
		if(getSetting() != 13)
			drawScrollbar(0, screenWidth & 1);
		drawCorner(direction, flag, false);
	}

	// Draws the arrow for one direction (1, 2, 4 or 8) near the screen centre.
	public static final void drawCorner(int direction, boolean active, boolean background)
	{
		int sprite;
		
		switch(direction)
		{
		case 1: 
			sprite = background ? 2 : 4;
			break;

		case 2: 
			sprite = background ? 1 : 7;
			break;

		case 4: 
			sprite = background ? 3 : 5;
			break;

		case 8: 
			sprite = background ? 0 : 6;
			break;

		default:
			return;
		}
		// Nudges each arrow by one pixel from the exact centre.
		int dx = 0;
		int dy = 0;
		if(direction == 1)
		{
			dx = 0;
			dy = 1;
		} else
		if(direction == 2)
		{
			dx = 0;
			dy = -1;
		} else
		if(direction == 8)
		{
			dx = -1;
			dy = -1;
		} else
		if(direction == 4)
		{
			dx = 0;
			dy = -1;
		}
		drawSprite(graphics, sprite, (screenWidth >> 1) + dx, (screenHeight >> 1) + dy, active ? 1 : 0);
	}

	public static final boolean hasChanged()
	{
		if(getSetting() != lastCursor)
			return true;
		return false;
	}

	public static final void drawDialog(Graphics graphics1)
	{
		drawTitleBar(graphics1, false, false, null, null, false);
	}

	public static final boolean drawTitleBar(Graphics graphics1, boolean skipDraw, boolean useGiven, String leftText, String rightText, boolean highlighted)
	{
		boolean drawn = false;
		int font = highlighted ? getButtonCode(true, highlighted) : 1;
		String left;
		String right;
		if(useGiven)
		{
			left = leftText;
			right = rightText;
		} else
		{
			left = getTopLabel();
			right = getBottomLabel();
		}
		if(left != null)
		{
			// The left button starts at x 3 and the right one ends at x 173, both at y 202 and 16
			// tall. Width is the text plus 6 pixels on each side, so text 40 wide gives a 52-wide
			// rect starting at 121.
			long rect = packRect(3, 202, measureText(font, left) + 12, 16);
			if(!skipDraw)
			{
				drawn |= drawCentered(graphics1, highlighted, rect, left);
			}
		}
		if(right != null)
		{
			int width = measureText(font, right) + 12;
			long rect = packRect(173 - width, 202, width, 16);
			if(!skipDraw)
			{
				drawn |= drawCentered(graphics1, highlighted, rect, right);
			}
		}
		return drawn;
	}

	public static boolean drawCentered(Graphics graphics1, boolean highlighted, long rect, String s)
	{
		int font = highlighted ? getButtonCode(true, highlighted) : 1;

		// drawPacked and the popClip below bracket this drawing; keep them paired.
		drawPacked(rect);
		drawScrollbar(0, 0);
		drawString(font, graphics1, s, screenWidth >> 1, screenHeight >> 1, 3);
		popClip();
		return false;
	}

	// Effect blend of two RGB colors, channel by channel.
	public static final int blendColors(int c1, int c2)
	{
		int r1 = (c1 & 0xff0000) >> 16;
		int g1 = (c1 & 0xff00) >> 8;
		int b1 = c1 & 0xff;
		int r2 = (c2 & 0xff0000) >> 16;
		int g2 = (c2 & 0xff00) >> 8;
		int b2 = c2 & 0xff;
		int r;
		// Above 0x80 the channel screens and at or below it multiplies, so 0x80 leaves the base
		// unchanged: r2 128, r1 100 gives (128*100*2)>>8 = 100. Each result stays within 0..255,
		// so the channels never overlap.
		if(r2 > 0x80)
		{
			int rLift = (r2 - 0x80) << 1;
			r = 255 - (((255 - rLift) * (255 - r1)) >> 8);
		} else
		{
			r = (r2 * r1) << 1 >> 8;
		}
		
		int g;
		if(g2 > 0x80)
		{
			int gLift = (g2 - 0x80) << 1;
			g = 255 - (((255 - gLift) * (255 - g1)) >> 8);
		} else
		{
			g = (g2 * g1) << 1 >> 8;
		}
		
		int b;
		if(b2 > 0x80)
		{
			int bLift = (b2 - 0x80) << 1;
			b = 255 - (((255 - bLift) * (255 - b1)) >> 8);
		} else
		{
			b = (b2 * b1) << 1 >> 8;
		}
		int packedInt = (r << 16) | (g << 8) | b;
		return packedInt;
	}

	public static final boolean supportsAlpha()
	{
		return true;
	}

	public static final boolean isLowMemory()
	{
		return false;
	}

	public static final boolean isTrial()
	{
		if(isLowMemory())
			return true;
		return false;
	}
	
	public static final boolean isReady2()
	{
		return isTrial();
	}

	public static final void showSplash(Effect screen, boolean flag)  
	{  
		// The two layouts differ in both position and size; the true one is the 129-tall frame at
		// y 53.
		int flagX = flag ? 62 : 27;
		int flagY = flag ? 53 : 99;
		int flagW = flag ? 87 : 122;
		int flagH = flag ? 129 : 83;
		long rect = packRect(flagX, flagY, flagW, flagH);
		String s = screen.getText();
		screen.load(rect, 1, 2, 11);
		if(s != null)
		{
			screen.setText(s);
		}
		autoSave = flag;
	}

	public static final void layoutCursor(int sprite, int left, int right, int top, int bottom, int areaLeft, int areaRight, int areaTop, int areaBottom, boolean flag)
	{
		// A negative left leaves drawX as it was.
		boolean hasX = left >= 0;
		int height = bottom - top;
		int offsetY = -getOriginY(sprite) + (flag ? getOffsetY(sprite) : 0) - top;
		// Since + binds tighter than >>, the whole sum is halved, which centres the sprite:
		// areaTop 0, areaBottom 100, offsetY 0 and height 20 give drawY 40.
		drawY = areaTop + offsetY + (areaBottom + offsetY - height) >> 1;
		
		if(hasX)
		{
			int width = right - left;
			int offsetX = -getOriginX(sprite) - left;
			drawX = areaLeft + offsetX + (areaRight + offsetX - width) >> 1;
		}
	}
	public static final void resetState3()
	{
		applyMode();
		markDirty(true);
	}

    public static final void drawBox(long rect1, long rect2, long rect3, boolean flag, boolean flag1, int x, 
            int y, boolean flag2)
    {
        paintAll(findActiveScreen(), rect1, rect2, rect3, x, y, false, flag, flag2);
    }

    public static final boolean paintAll(Effect screen, long rect, long nextRect, long prevRect, int x, int y, boolean swapped, boolean timed, 
			boolean centered)
	{
		if(centered)
		{
			// The shift applies to (screenHeight - 129), centring a 129-tall frame, then removes
			// the 53 that the frame's own top already adds; screenHeight 320 gives 95 - 53 = 42.
			y = (screenHeight - 129 >> 1) - 53;
		}
		// A rect of 0 skips the timed frame; while it runs, nothing else is painted.
		if(rect != 0L && runTimedFrame(rect, x, y, timed, false, -1L))
		{
			return false;
		}
		if(screen == null)
		{
			return false;
		}
		Graphics g = graphics;
		if(screen.kind == 1)
		{
			long tp = screen.bounds;  
			// Widens the frame by 4 pixels on each side.
			drawPackedAt(packRect(unpackLeft(tp) - 4, unpackTop(tp) - 0, unpackWidth(tp) + 8, unpackHeight(tp) + 0), x, y);  
			setColor(g, 0x4f595d);  
			drawHorizontalLine(g, 0, screenHeight - 1, screenWidth);  
			drawVerticalLine(g, screenWidth - 1, 0, screenHeight);  
			popClip();  
		}
		boolean ready;
		// autoSave records which splash layout was last set, so the splash is set up again only
		// when readiness changes.
		if((ready = isReady2()) != autoSave)
		{
			 showSplash(getScreen(1), ready);
		}
		screen.paint(g, x, y);
		if(screen.hasPrevious())
		{
			drawPackedAt(prevRect, x, y);
			// swapped exchanges which arrows mark the previous and next pages.
			if(swapped)
				drawCorner(2, false, true);
			else
				drawCorner(4, false, true);
			popClip();
		}
		if(screen.hasNext())
		{
			drawPackedAt(nextRect, x, y);
			if(swapped)
				drawCorner(8, false, true);
			else
				drawCorner(1, false, true);
			popClip();
		}
		return false;
	}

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
            if ((elapsed = getElapsed2()) <= duration) {
                final int endW = unpackWidth(rect);
                final int endH = unpackHeight(rect);
                final int endX = unpackLeft(rect);
                final int endY = unpackTop(rect);
                int curX;
                int curY;
                int curW;
                int curH;
                if (startRect >= 0L) {
                    final int startX = unpackLeft(startRect);
                    final int startY = unpackTop(startRect);
                    final int startW = unpackWidth(startRect);
                    final int startH = unpackHeight(startRect);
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
        drawBox(4503771435499674L, rect, 23363213341818888L, animate, solidFill, 0, 0, modal);
    }

    public static final void showInGameMenu(int x) {
        drawBox(4503771435499674L, isInGame() ? 23362603456462857L : 23362801024958473L, 23363213341818888L, false,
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
            shiftBy(delta);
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
        final int total = getSettingMax();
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
        final int neededW = layoutLines((int) (keyW >> 16) & 0xFFFF, 220, text, height, height);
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
        if (firstVisible + storeIdB < getSettingMax()) {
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
            drawSprite(g, 68, 0, 0, 0);
            drawSprite(g, 68, screenWidth - 5, 0, 1);
            drawSprite(g, 68, screenWidth - 5, screenHeight - 5, 2);
            drawSprite(g, 68, 0, screenHeight - 5, 3);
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
        final int w = measureText(height, str);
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
        drawPanel(graphics, true);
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
        final int sw = layoutLines(124, 64, message, 1, 1);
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
            drawSprite(g, t ? 42 : 65, 8 + u * 46, y, 1 + (u & 1));
        }
        drawSprite(g, t ? 42 : 65, screenWidth - 8 - 46, y, 1);
        restoreClip(g);
        // The caps are drawn after the clip is restored, because they sit outside the clipped
        // middle.
        drawSprite(g, t ? 43 : 66, 0, y, 0);
        drawSprite(g, t ? 43 : 66, screenWidth - 8, y, 1);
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

  public static final void showMessage(String text, int index, int selection, boolean flag) {
    if (canDraw() || hasChanged()) {
      handleKey(index);
      drawSelection(selection);
      drawText(text, selection, true);
      drawDialog(graphics);
    }
  }

  public static final void showTimedMessage(String text, int index, long time, boolean flag) {
    if (canDraw()) {
      handleKey(index);
      showMenuScreen(false, false, time, false);
      drawText(text, 0, true);
      drawDialog(graphics);
    }
  }

  public static final void drawMenuEntry(String text, int x, int y, int index, boolean redraw, boolean highlight, int slot, int row, boolean dim) {
    if (canDraw()) {
      handleKey(index);
      drawSelection(slot);
      drawSlot(slot, false, -1);
      drawArrows(x, y, highlight, slot);
      showText(text, row, true);
      if (redraw) {
        drawDialog(graphics);
      }
    }
  }

  public static final void drawSlot(int slot, boolean flag, int unitIndex) {
    int unit;
    // A negative target means nothing to draw.
    if ((unit = unitIndex >= 0 ? unitIndex : chooseTarget(flag)) < 0) {
      return;
    }
    if (isReady2()) {
      drawUnit(graphics, unit, slotState[unit], 41 + slot, 104, false, false, false);
      return;
    }
    saveClip(graphics);
    setClipRect(graphics, 0, 42, screenWidth, 46);
    drawUnit(graphics, unit, slotState[unit], 88 + slot, 90, false, false, false);
    int center;
    // The shadow line is 25 pixels wide, centred on the slot's x, drawn as two rows at y 86 and 87
    // inside a clip from y 42 to 88.
    int left = (center = (screenWidth >> 1) + slot) - 12;
    int right = center + 12;
    setColor(graphics, 3351091);
    drawHorizontalLine(graphics, left, 87, right);
    setColor(graphics, 2236962);
    drawHorizontalLine(graphics, left, 86, right);
    restoreClip(graphics);
  }

  public static final int chooseTarget(boolean retry) {
    // The current target is kept while its slot state is non-negative; a new one is chosen only
    // when none is set or it has died.
    if (lastSelected < 0 || slotState[lastSelected] < 0) {
      if (retry) {
        int start = randomMod(AppTHQPrison.enemyCount2);
        int count = AppTHQPrison.enemyCount2;
        int candidate;
        do {
          // Scans every slot once, wrapping from a random start. With 5 enemies and start 3, the
          // candidates are 2, 1, 0, 4, 3. If all are dead, the old and still invalid lastSelected
          // is returned.
          if (--count < 0) {
            return lastSelected;
          }
          candidate = (start + count) % AppTHQPrison.enemyCount2;
        } while (slotState[candidate] < 0);
        lastSelected = candidate;
      } else {
        clearAllUnits();
        // 60% chance of a random unit of type 0 to 2, otherwise a player unit.
        lastSelected = randomMod(100) < 60 ? createRandomUnit(0 + randomMod(3), 1) : spawnPlayerUnit(defaultIndex, 0, 0);
        if (lastSelected >= firstUnitIndex && lastSelected <= lastUnitIndex) {
          // The 1024 flag is set on 20% of picks, and only for indices inside the unit range.
          setClockTimer(lastSelected, 1024, randomMod(100) < 20, false);
        }
        bossFlag = 1;
      }
    }
    return lastSelected;
  }

  public static final void showTextDialog(String text, int index, boolean flag) {
    if (canDraw()) {
      handleKey(index);
      showText(text, 0, true);
      showMessage(Effect.getDescription(), false, -1L);
      drawDialog(graphics);
    }
  }

  public static final void showDialog(String title, String text, int index, long time, boolean flag) {
    if (canDraw()) {
      handleKey(index);
      showText(title, 0, true);
      showMessage(text, false, time);
      drawDialog(graphics);
    }
  }

  public static final void redrawStatus() {
    drawFrame(currentSide == activeSide);
    drawDialog(graphics);
  }

  public static final void showPanel(String title, String text, long time) {
    if (canDraw()) {
      drawFrame(currentSide == activeSide);
      showText(title, 0, true);
      showMessage(text, false, time);
      drawDialog(graphics);
    }
  }

  public static final void runResultScreen(String title, String text, byte style) {
    // The same scroll value serves as both the panel offset and its selection.
    int scroll = scrollBy(screenWidth, 0, 400);
    long packed = drawPanel(true, true, title, text, true, style, false, false, true, scroll, scroll, true);
    drawPackedAt(4503771435499674L, scroll, 0);
    // The unit sprite is clipped to the panel body rectangle returned by drawPanel.
    pushClip(unpackLeft(packed), unpackTop(packed), unpackWidth(packed), unpackHeight(packed));
    drawUnit(graphics, selectedItem, slotState[selectedItem], screenWidth >> 1, centerOffset(8), false, false, true);
    popClip();
    popClip();
  }

  public static final void startGame2() {
    fadingIn = true;
    paintLoading();
    markDirty(true);
  }

  public static final void showOverlay(int index, boolean flag) {
    // The level screen is drawn only once the fade reports done.
    if (finishFade(false)) {
      showLevel(index, flag);
    }
  }

  public static final void showLevel(int index, boolean flag) {
    if (canDraw()) {
      paintFrame(21);
    }
    drawTitle(index);
  }

  public static final void drawTitle(int index) {
    Graphics graphics = AppTHQPrison.graphics;
    String s = null;
    if (index >= 0) {
      s = getString(index);
    }
    int textHeight = getTextHeight(0);
    int centerX = screenWidth >> 1;
    int top = 35 * screenHeight / 100;
    Image image;
    if ((image = getFrameImage(60, 0)) != null) {
      drawSprite(graphics, 60, centerX, top);
    }
    int bob = 0;
    int logoHeight = screenHeight / 10;
    int logoY = 45 * logoHeight / 100 + top;
    if (getFrameImage(61, 0) != null) {
      logoHeight = textHeight * 172 / 100;
      // Bob amplitude is logoHeight / 32, but at least 1 pixel.
      bob = sinTimes(flashPhase << 7, max(1, logoHeight >> 5));
      logoY = 45 * logoHeight / 100 + top;
      drawSprite(graphics, 61, centerX, logoY + bob + 0);
    }
    if (image != null) {
      setColor(graphics, 16777215);
      int x1 = centerX - 28;
      int y1 = top + 5;
      int x2 = centerX - 17;
      int y2 = top + 10;
      saveClip(graphics);
      // a narrow clip window sweeps along the line to make it glint
      int shift = flashPhase << 1;
      // With x1 = cx-28 and x2 = cx-17, span is 17, so the 6-pixel window steps left from x1+11 to
      // x1-5 as flashPhase grows, then jumps back.
      int span = x2 - x1 + 6;
      setClipRect(graphics, x1 - 6 + (span - shift % span), y1, 6, 25);
      drawLine(graphics, x1, y1, x2, y2);
      restoreClip(graphics);
    }
    int textX = screenWidth >> 1;
    // The title text moves by -bob while the logo moves by +bob, so the two bob in opposite
    // directions.
    int textY = -bob + logoY + (logoHeight >> 1) + (textHeight >> 1);
    // When both fonts have the same height, the text is pushed down another half line.
    if (getTextHeight(0) == getTextHeight(1)) {
      textY += getTextHeight(0) >> 1;
    }
    if (s != null) {
      drawString(0, graphics, s, textX, textY, 3);
    }
    markDirty(true);
  }

  public static final long drawPanel(boolean animate, boolean useFrame, String title, String text, boolean wide, byte style, boolean up, boolean down, boolean showDialog, int offset, int selection, boolean redraw) {
    if (isBusy() && animate) {
      if (useFrame) {
        drawFrame(currentSide == activeSide);
      } else {
        paintFrame(true);
      }
    }
    Graphics graphics = AppTHQPrison.graphics;
    int elapsed = getElapsed2();
    // Keeps repainting while the panel is offset or during its first 500 elapsed units.
    if (offset != 0 || elapsed < 500) {
      markDirty(true);
    }
    drawPackedAt(4503771435499674L, offset, 0);
    paintFrame(2236962);
    drawFrame2(false, false);
    // The title strip is 21 pixels tall; the body row is 8 pixels when wide, otherwise 5.
    int titleHeight = max(15, 21);
    int bottom = screenHeight - titleHeight - 5;
    int width = screenWidth - 8;
    int left = screenWidth - width >> 1;
    int rowHeight = max(5, wide ? 8 : 2);
    int top = bottom - rowHeight;
    pushClip(left, rowHeight, width, top);
    long packed = packRect(left, rowHeight, width, top);
    drawBackground(graphics);
    popClip();
    int bannerWidth = screenWidth - 8;
    pushClip(screenWidth - bannerWidth >> 1, bottom, bannerWidth, titleHeight);
    String bannerText = stripSoftHyphens(text);
    setFont(0, false);
    drawBanner(graphics, bannerText);
    popClip();
    // The pushes in this method are already matched, so this pop closes a clip opened before it;
    // runResultScreen likewise follows drawPackedAt with an extra popClip.
    popClip();
    if (up || down) {
      scrollMenu(up, down, offset, redraw);
    }
    showText(title, selection, true);
    if (isBusy() && showDialog) {
      drawDialog(AppTHQPrison.graphics);
    }
    if (wide) {
      pushClip(19 + offset, 32, 69, 16);
      drawHelp((byte) 2, histLevel, flagCells, heroTypes);
      popClip();
      pushClip(88 + offset, 32, 69, 16);
      drawHelp(style, cursorRects, cursorIds, cursorFlags);
      popClip();
      drawSprite(graphics, 84, 122 + offset, 48 - 3 * barWidth / 90);
    }
    // Callers get 0 instead of the body rectangle at this phase.
    if (isAtPhase()) {
      return 0L;
    }
    return packed;
  }

  public static final void drawBanner(Graphics graphics, String text) {
    setColor(graphics, 6718863);
    drawHorizontalLine(graphics, 0, 0, screenWidth - 1);
    drawHorizontalLine(graphics, 0, screenHeight, screenWidth - 1);
    setColor(graphics, 12310496);
    drawHorizontalLine(graphics, 0, 1, screenWidth - 1);
    drawHorizontalLine(graphics, 0, screenHeight - 1, screenWidth - 1);
    int textWidth;
    if ((textWidth = measureText(1, text)) < screenWidth - 8) {
      drawText(1, text, 3);
      return;
    }
    // text too wide: scroll it across the banner
    int period = screenWidth + textWidth;
    // Scroll period is screenWidth + textWidth, and the text moves one pixel left every 32 ticks,
    // starting half a screen in. With width 176 and text 200 the period is 376, so x runs from 88
    // down to -199 and wraps to 176, always entering from the right edge.
    drawString(1, graphics, text, period - ((getTicks() - deadline >> 5) + (screenWidth >> 1)) % period - textWidth, screenHeight >> 1, 6);
    // The scrolling text needs repainting every frame, so the screen is kept dirty while it
    // scrolls.
    markDirty(false);
  }

  public static final void drawBackground(Graphics graphics) {
    int h = screenHeight + 1;
    setColor(graphics, bandColors[3]);
    fillRectangle(graphics, 0, 0, screenWidth, h - 1);
    int band = 4;
    while (--band >= 0) {
      setColor(graphics, bandColors[band % 4]);
      // Four bands of h/8 each at the top, mirrored at the bottom, with band 2 cut by 30%. With
      // height 208, the bands are 26 pixels and band 2 is 19. bandColors needs at least 4 entries.
      int bandHeight = h / 8;
      int inset = band == 2 ? bandHeight * 30 / 100 : 0;
      fillRectangle(graphics, 0, 0 + band * bandHeight, screenWidth, bandHeight - inset);
      fillRectangle(graphics, 0, screenHeight - (1 + band) * bandHeight + inset, screenWidth, bandHeight - inset);
    }
    setColor(graphics, 2171426);
    fillRectangle(graphics, 0, 0, screenWidth, 3);
    fillRectangle(graphics, 0, screenHeight - 3, screenWidth, 3);
  }

  public static final void scrollMenu(boolean up, boolean down, int index, boolean flag) {
    if (up && runSelectFrame(1970591126126610L, 8, false, index, flag)) {
      moveCursor2(-1);
    }
    if (down && runSelectFrame(42502987772461074L, 2, false, index, flag)) {
      moveCursor2(1);
    }
  }

  public static final void drawHelp(byte style, byte[] levels, int[] ids, byte[] flags) {
    drawScrollbar(0, 0);
    Graphics graphics = AppTHQPrison.graphics;
    int insetY = screenHeight * 15 / 100;
    int insetX;
    // The inner box is inset 7% per side horizontally and 15% vertically; 176 by 208 gives a 152
    // by 146 box at (12, 31).
    pushClip(insetX = screenWidth * 7 / 100, insetY, screenWidth - (insetX << 1), screenHeight - (insetY << 1));
    if (!isMultiplayer()) {
      paintFrame(0);
    }
    popClip();
    int left = screenWidth - 52 >> 1;
    if (style == 2) {
      drawSprite(graphics, 81, left, screenHeight - 11 >> 1);
    } else {
      drawSprite(graphics, 82, left, screenHeight - 9 >> 1, (int) style);
    }
    drawSlotIcons(graphics, 10 + left, 0 + (screenHeight - 12 >> 1), levels, ids, flags);
  }

  public static final void paintFrame(boolean flag) {
    paintScene(graphics);
  }

  public static final void showMessageBox(String text) {
    showMessage(text, true, -1L);
    drawDialog(graphics);
  }

  public static final void showCatalogueScreen() {
    if (canDraw()) {
      handleKey(5);
      drawCatalogueScreen();
      drawDialog(graphics);
    }
  }

  public static boolean isTrueGate() {
    return isAlwaysOn();
  }

  public static final boolean isAlwaysOn() {
    return true;
  }

  public static final boolean isFlagSet() {
    return true;
  }

  /**
   * This always returns false, since isFlagSet always returns true.
   */
  public static boolean isDisabledPlatform() {
    if (isAlwaysOn() && !isFlagSet()) {
      return true;
    }
    return false;
  }

  /**
   * The request id is the tick count when the request is made. Only the most recent request across
   * GMG, catalogue and free content matches isCurrentId, and two requests in the same tick share
   * an id.
   */
  public static final int initStore(int lastSelection, String statusText2, String creditsText, String aboutText, String footerText, String statusText3) {
    soundEnabled2 = getTicks();
    AppTHQPrison.lastSelection = lastSelection;
    AppTHQPrison.statusText2 = statusText2;
    AppTHQPrison.creditsText = creditsText;
    AppTHQPrison.aboutText = aboutText;
    AppTHQPrison.footerText = footerText;
    AppTHQPrison.statusText3 = statusText3;
    cachedName = getString(7);
    return soundEnabled2;
  }

  public static final boolean isCurrentId(int id) {
    if (soundEnabled2 == id) {
      return true;
    }
    return false;
  }

  public static void fetchFirstAd() {
    setHoldFlag(true);
  }

  public static void loadStoreName() {
    parseStatus(statusText2);
  }

  public static void reloadStoreName() {
    parseStatus(statusText2);
  }

  private static final void parseStatus(String s) {
    musicEnabled = openUrl(s);
  }

  public static void fetchSecondAd() {
    setHoldFlag(false);
  }

  public static boolean isStatusOk() {
    return isStatusOne();
  }

  public static boolean hasHandler() {
    if (footerText != null) {
      return true;
    }
    return false;
  }

  private static final boolean isStatusOne() {
    if (musicEnabled == 1) {
      return true;
    }
    return false;
  }

  public static String getTagline() {
    return statusText3;
  }

  public static String getTitleText() {
    // isAlwaysOn always returns true, so creditsText is never returned here.
    if (isAlwaysOn()) {
      if (isStatusOne()) {
        return aboutText;
      }
      return footerText;
    }
    return creditsText;
  }

  public static String getFooterText() {
    return cachedName;
  }

  public static void refreshScores() {
    resetSaveState();
  }

  public static boolean isFeatureOn() {
    return true;
  }

  public static String getHelpText() {
    return getString(66);
  }

  public static boolean isGmgOn() {
    return gmgIsEnabled();
  }

  public static final boolean gmgIsEnabled() {
    return flagB;
  }

  public static final boolean isGmgAdLoaded() {
    return flagC;
  }

  public static final String getGmgItemName() {
    return gmgItemName;
  }

  public static final void loadGetMoreGames() {
    if (!loadSettings("/get-more-games-simple.txt")) {
      showMenu();
      return;
    }
    flagB = "TRUE".equals(getSetting("GetMoreGamesSimpleEnabled"));
    if (flagB) {
      String s = getLanguageCode();
      setTextBuffer("MenuItem-");
      logBuffer.append(s);
      gmgItemName = getSetting(logBuffer.toString());
      setTextBuffer("Url-");
      logBuffer.append(s);
      gmgItemUrl = getSetting(logBuffer.toString());
      // The ad stays marked as not loaded, so drawGmgAd shows the text dialog until flagC is set.
      flagC = false;
    }
  }

  public static final void loadGmgAd() {
    if (isGmgAdLoaded()) {
      cursorImage = loadImage(toAbsolutePath("/gmg-ad.png"));
    }
    // flagA records that loading ran even when no image was loaded, so unloadGmgAd knows to reset
    // it.
    flagA = true;
  }

  public static final void unloadGmgAd() {
    if (flagA) {
      if (isGmgAdLoaded()) {
        cursorImage = null;
        // The image reference is dropped first so the collection request can free its memory.
        System.gc();
      }
      flagA = false;
    }
  }

  public static void fetchGmgUrl() {
    fieldX = initStore(4, gmgItemUrl, getString(130), getString(6), getString(131), getString(132));
  }

  public static boolean isGmgReady() {
    return isCurrentId(fieldX);
  }

  public static void clearGmgRequest() {
    // Setting -1 keeps isGmgReady false until the next fetchGmgUrl, unless the stored id is also
    // -1.
    fieldX = -1;
  }

  public static final void drawGmgAd() {
    if (isGmgAdLoaded()) {
      drawGmgAdImage();
      return;
    }
    showDefaultDialog();
  }

  public static void drawGmgAdImage() {
    if (isDemo()) {
      // Anchor 6 is VCENTER|LEFT; otherwise the image is centred above an 18-pixel bottom strip,
      // with height 208 giving y = 95.
      graphics.drawImage(cursorImage, 0, AppTHQPrison.screenHeight >> 1, 6);
      return;
    }
    int h = AppTHQPrison.screenHeight;
    h -= 18;
    graphics.drawImage(cursorImage, screenWidth >> 1, h >> 1, 3);
  }

  public static void showDefaultDialog() {
    showTextDialog(null, 4, false);
  }

  public static boolean isCatalogueEnabled() {
    return isCatalogueActive();
  }

  public static final boolean isCatalogueActive() {
    return catalogueEnabled;
  }

  public static final String getCatalogueName() {
    return catalogueName;
  }

  public static final void loadCatalogue() {
    if (!loadSettings("/gmg-cat.txt")) {
      showMenu();
      return;
    }
    // The comparison is exact and case-sensitive; a missing setting counts as disabled.
    catalogueEnabled = "TRUE".equals(getSetting("GetMoreGamesCatalogueEnabled"));
    if (catalogueEnabled) {
      String s = getLanguageCode();
      setTextBuffer("MenuItem-");
      logBuffer.append(s);
      catalogueName = getSetting(logBuffer.toString());
      int pageCount;
      // A non-numeric page count throws NumberFormatException out of this method; the three page
      // arrays share this length.
      cataloguePageUrls = new String[pageCount = Integer.parseInt(getSetting("NumberOfPages"))];
      images = new Image[pageCount];
      cataloguePageLinks = new String[pageCount];
      for (int i = 0; i < pageCount; i++) {
        // Keys are built in the shared logBuffer, so each one is read before setTextBuffer resets
        // it. {0} is the 1-based page number and {1} the language code.
        setTextBuffer("Page-{0}-Image");
        replaceMarkers(logBuffer, 0, Integer.toString(i + 1));
        cataloguePageUrls[i] = getSetting(logBuffer.toString());
        setTextBuffer("Page-{0}-Url-{1}");
        replaceMarkers(logBuffer, 0, Integer.toString(i + 1));
        replaceMarkers(logBuffer, 1, s);
        cataloguePageLinks[i] = getSetting(logBuffer.toString());
      }
    }
  }

  public static final void loadCatalogueImages() {
    for (int i = 0; i < cataloguePageUrls.length; i++) {
      images[i] = loadImage(toAbsolutePath(new StringBuffer().append("/").append(cataloguePageUrls[i]).toString()));
    }
  }

  public static final void unloadCatalogueImages() {
    if (catalogueImagesLoaded) {
      int length = images.length;
      while (--length >= 0) {
        images[length] = null;
      }
      System.gc();
      catalogueImagesLoaded = false;
    }
  }

  public static void resetCarousel() {
    if (!catalogueBusy) {
      carouselIndex = 0;
      carouselPrevIndex = 0;
    }
    carouselStartTime = -1;
    carouselDirection = 0;
    carouselOffset = 0;
    catalogueBusy = false;
  }

  public static void updateCarousel() {
    if (carouselDirection == 0) {
      int keys = getSpecialCount();
      int i = 0;
      int direction;
      if ((direction = dirX(keys)) != 0) {
        advancePage(direction);
        resetBits();
        resetFlags2();
      }
      return;
    }
    int elapsed;
    // A slide lasts 1200 elapsed units; once it ends, the direction is cleared so input is read
    // again.
    if ((elapsed = getElapsed2() - carouselStartTime) >= 1200) {
      carouselDirection = 0;
      return;
    }
    int step = 0;
    // If ease returns 4096 the offset reaches the full 298-pixel slide; 2048 gives 149, the
    // halfway point drawCatalogueScreen switches pages at. The offset's sign is opposite to the
    // direction.
    carouselOffset = -carouselDirection * (298 * easeInOut(elapsed, 1200, 200, 900) >> 12);
  }

  private static void advancePage(int direction) {
    if (direction == 0) {
      return;
    }
    carouselStartTime = getElapsed2();
    AppTHQPrison.carouselDirection = direction;
    carouselOffset = 0;
    carouselPrevIndex = carouselIndex;
    carouselIndex += direction;
    // The index wraps both ways; the previous index is kept so the outgoing page can be drawn
    // during the slide.
    if (carouselIndex < 0) {
      carouselIndex = cataloguePageUrls.length - 1;
      return;
    }
    if (carouselIndex >= cataloguePageUrls.length) {
      carouselIndex = 0;
    }
  }

  public static void loadCatalogueEntry() {
    catalogueRequest = initStore(5, cataloguePageLinks[carouselIndex], getString(130), getString(6), null, getString(132));
  }

  public static boolean isCatalogueEntryReady() {
    return isCurrentId(catalogueRequest);
  }

  public static void clearCatalogueEntry() {
    catalogueRequest = -1;
    catalogueBusy = true;
  }

  public static final void drawCataloguePanel() {
    paintFrame(16777215);
    int top = screenHeight >> 1;
    drawPanel(16777215, 12961221, top, 37);
    top += 37;
    fillRectangle(graphics, 0, top, screenWidth, screenHeight - top);
  }

  public static final void drawCatalogueScreen() {
    Graphics graphics = AppTHQPrison.graphics;
    int page = AppTHQPrison.carouselIndex;
    int shift = 0;
    if (getCurrentIndex() == 70) {
      if (carouselDirection == 0) {
        page = AppTHQPrison.carouselIndex;
        shift = 0;
        int arrowY = (screenHeight >> 1) - 10;
        // Arrows are drawn only when no slide is running.
        pushClip(10, arrowY, 24, 40);
        int pad = 0;
        drawSprite(graphics, 41, 0, 0, 0);
        popClip();
        pushClip(142, arrowY, 24, 40);
        drawSprite(graphics, 41, screenWidth - 12 - 1 + 0, 0, 1);
        popClip();
      } else if (-carouselDirection * carouselOffset < 149) {
        // first half of the slide still shows the previous page
        page = carouselPrevIndex;
        shift = carouselOffset;
      } else {
        page = AppTHQPrison.carouselIndex;
        // The new page enters from the far side. For direction 1 and offset -200, the shift is 298
        // - 200 = 98, reaching 0 when the offset hits -298.
        shift = carouselDirection * 298 + carouselOffset;
      }
    }
    int imageY = 0;
    int imageHeight = 0;
    if (images[page] != null) {
      imageHeight = images[page].getHeight();
      imageY = max(4, (screenHeight >> 1) - (imageHeight >> 1));
      int drawOffset = 0;
      // Anchor 17 is TOP|HCENTER, so the page is centred on x = 88 plus the slide shift.
      graphics.drawImage(images[page], shift + 88, imageY, 17);
    }
    if (page == cataloguePageUrls.length - 1) {
      // The last page also gets a text block starting 7/16 of the way down the image, moving with
      // it.
      pushClip(36 + shift, imageY + (imageHeight * 7 >> 4), 105, 170);
      drawWrappedTextWithSoftHyphens(graphics, 0, 0, screenWidth, screenHeight, getString(133), 3, 3, 17, true);
      popClip();
    }
  }

  public static void loadFreeContent() {
    if (!loadSettings("/free-content.txt")) {
      showMenu();
      return;
    }
    flagG = "TRUE".equals(getSetting("FreeContentEnabled"));
    if (flagG) {
      String s = getLanguageCode();
      setTextBuffer("MenuItem-");
      logBuffer.append(s);
      freeContentName = getSetting(logBuffer.toString());
      setTextBuffer("Url-");
      logBuffer.append(s);
      freeContentUrl = getSetting(logBuffer.toString());
    }
  }

  public static String getFreeContentName() {
    return freeContentName;
  }

  public static void requestFreeContent() {
    freeContentRequest = initStore(4, freeContentUrl, null, getString(6), getString(129), getString(128));
  }

  public static boolean isFreeContentReady() {
    return isCurrentId(freeContentRequest);
  }

  public static void clearFreeContentRequest() {
    freeContentRequest = -1;
  }

  public static boolean isFreeContentEnabled() {
    return flagG;
  }

  public static final void applyTilt(int index, int weightA, int weightB, byte dir) {
    if (dir > 0) {
      // With weightA 4 and weightB 2, the factor is 40 + 40 - 20 = 60, so Y changes by -1200.
      int lift = -2000 * (40 + weightB * 20 - weightA * 5) / 100;
      addValue(unitY2, index, lift);
      addValue(unitX2, index, -100);
      return;
    }
    addValue(unitX2, index, 200);
  }

  public static final void setMotion(int index, int strength, int weight, byte skill) {
    int force = strength;
    int mass = weight;
    // Integer division yields whole steps: skill 100 gives 2, 60 gives 0 and 20 gives -1. With
    // strength 3, weight 2 and skill 100, X gets +600, accelZ -160 and Y +1000.
    int pushX = force * ((skill - 50) / 25);
    addValue(unitX2, index, pushX * 100);
    int lift = max(1, (1 + mass * 2 + skill / 30) / 2);
    addValue(accelZ, index, -lift * 40);
    addValue(unitY2, index, (5 + (mass + force)) * 100);
  }

  public static final void stopMotion(int index) {
    addValue(unitX2, index, -1000);
    addValue(unitY2, index, -1000);
  }

  public static final void resetMotion(int index) {
    addValue(accelZ, index, 1000);
    addValue(unitX2, index, 1000);
  }

  public static final void updateMotion(int index, int strength, int weight, byte skill, byte bonus) {
    // Nothing changes once the Y level is exactly 100.
    if (getLevel(unitY2, index) == 100) {
      return;
    }
    int force = strength;
    int mass = weight;
    // Speed is always -2 or lower. With strength 3, skill 50 and weight 5 it is -10, and bonus 100
    // adds half again, giving -1500 on X.
    int speed = -max(2, 10 * (force * skill - mass * 10) / 100);
    int speedCopy = speed;
    int speedB = speed + speed * bonus / 200;
    addValue(unitX2, index, speedB * 100);
    addValue(unitY2, index, 100);
    int dropZ = -max(0, mass - force / 2);
    addValue(accelZ, index, dropZ * 30);
  }

  public static final void applyImpulse(int index, int strength, int weight, int wear, int fatigue, byte skill) {
    int force = strength;
    int mass = weight;
    int gain;
    // The multiplier is 1 at skill 100 with no wear or fatigue; strength 3 and weight 2 then give
    // 85 points. The base turns negative once weight exceeds 7 + 4 × strength.
    addScore(gain = (35 + force * 20 - mass * 5) * ((skill << 1) + (100 - wear) + (100 - fatigue)) / 400);
    bonusPoints += gain;
    addValue(unitY2, index, (2 + (force + mass) * 2) * 100);
    // X push shrinks with skill: skill 100 gives 150, skill 10 gives 1500.
    addValue(unitX2, index, 1500 * (110 - skill) / 100);
    int dropZ = -max(0, mass - force / 2);
    addValue(accelZ, index, dropZ * 60);
  }

  public static final int wealthScore() {
    // The multiply comes before the divide, so the integer result is playerWood*5+40. For example,
    // 7 gives 420/12+40 = 75. playerWood*60 overflows int above about 35.7 million.
    return (playerWood * 60) / 12 + 40;
  }

  public static final void setPriceScale() {
    int tier = getBonusTier();

    // The table entries are percentages. A bonusColors entry of 100 gives 3333, and bonusSizes 50
    // gives 750. getBonusTier() must return an index valid for all three arrays.
    effectIndex = (bonusColors[tier] * 3333) / 100;
    freeContentTimer = (bonusSizes[tier] * 1500) / 100;
    cycleLength = (bonusX[tier] * 24) / 100;
  }

  public static final void initMoveCosts() {
    // This maps each key to a cost. An entry of 0 makes that move free.
    setShortEntry((byte) 0, 50);
    setShortEntry((byte) 1, 100);
    setShortEntry((byte) 2, 150);
    setShortEntry((byte) 3, 350);
    setShortEntry((byte) 4, 800);
    setShortEntry((byte) 5, 1000);
    setShortEntry((byte) 6, 50);
    setShortEntry((byte) 7, 100);
    setShortEntry((byte) 8, 350);
    setShortEntry((byte) 9, 550);
    setShortEntry((byte) 10, 450);
    setShortEntry((byte) 11, 550);
    setShortEntry((byte) 12, 50);
    setShortEntry((byte) 13, 210);
    setShortEntry((byte) 14, 320);
    setShortEntry((byte) 15, 50);
    setShortEntry((byte) 16, 50);
    setShortEntry((byte) 17, 300);
    setShortEntry((byte) 18, 250);
    setShortEntry((byte) 19, 1500);
    setShortEntry((byte) 20, 100);
    setShortEntry((byte) 21, 350);
    setShortEntry((byte) 22, 550);
    setShortEntry((byte) 23, 850);
    setShortEntry((byte) 24, 300);
    setShortEntry((byte) 25, 500);
    setShortEntry((byte) 26, 1200);
    setShortEntry((byte) 27, 300);
    setShortEntry((byte) 28, 150);
    setShortEntry((byte) 29, 400);
    setShortEntry((byte) 30, 450);
    setShortEntry((byte) 31, 750);
    setShortEntry((byte) 32, 200);
    setShortEntry((byte) 33, 150);
    setShortEntry((byte) 34, 500);
    setShortEntry((byte) 35, 0);
    setShortEntry((byte) 36, 650);
    setShortEntry((byte) 37, 50);
    setShortEntry((byte) 38, 100);
    setShortEntry((byte) 39, 150);
    setShortEntry((byte) 40, 350);
    setShortEntry((byte) 41, 380);
    setShortEntry((byte) 42, 150);
    setShortEntry((byte) 44, 0);
    setShortEntry((byte) 45, 50);
    setShortEntry((byte) 46, 400);
    setShortEntry((byte) 47, 150);
    setShortEntry((byte) 48, 80);
    setShortEntry((byte) 49, 500);
  }

  public static final void initTileTable() {
    // There are four groups, first byte 1..4, each with ten records indexed 0..9. The store
    // variant matches how many ids precede the final value: Short takes 1, Medium 2, Wide 3, Extra
    // 4 and storeRecord 5.
    storeRecordMedium((byte) 1, (byte) 0, 6, 0, colorTop);
    storeRecordWide((byte) 1, (byte) 1, 6, 1, 4, colorText);
    storeRecordExtra((byte) 1, (byte) 2, 7, 1, 4, 9, statSlot12);
    storeRecordExtra((byte) 1, (byte) 3, 7, 3, 5, 9, statSlot20);
    storeRecordMedium((byte) 1, (byte) 4, 8, 1, statSlot8);
    storeRecordWide((byte) 1, (byte) 5, 8, 10, 1, statSlot16);
    storeRecordWide((byte) 1, (byte) 6, 8, 10, 2, statSlot24);
    storeRecordWide((byte) 1, (byte) 7, 8, 1, 4, pairSlotL);
    storeRecordExtra((byte) 1, (byte) 8, 8, 1, 4, 9, pairSlotP);
    storeRecordExtra((byte) 1, (byte) 9, 8, 10, 1, 4, maxCols);

    storeRecordShort((byte) 2, (byte) 0, 20, colorMid);
    storeRecordMedium((byte) 2, (byte) 1, 20, 21, colorShadow);
    storeRecordMedium((byte) 2, (byte) 2, 20, 22, statSlot13);
    storeRecordWide((byte) 2, (byte) 3, 20, 22, 23, statSlot21);
    storeRecordMedium((byte) 2, (byte) 4, 20, 24, statSlot9);
    storeRecordMedium((byte) 2, (byte) 5, 20, 25, statSlot17);
    storeRecordMedium((byte) 2, (byte) 6, 20, 26, statSlot25);
    storeRecordWide((byte) 2, (byte) 7, 20, 21, 24, pairSlotM);
    storeRecordWide((byte) 2, (byte) 8, 20, 22, 24, pairSlotQ);
    storeRecordWide((byte) 2, (byte) 9, 20, 21, 25, screenWidth3);

    storeRecordMedium((byte) 3, (byte) 0, 11, 12, colorBottom);
    storeRecordWide((byte) 3, (byte) 1, 11, 12, 13, colorHighlight);
    storeRecordExtra((byte) 3, (byte) 2, 11, 12, 13, 14, statSlot14);
    storeRecord((byte) 3, (byte) 3, 11, 12, 13, 14, 19, statSlot22);
    storeRecordWide((byte) 3, (byte) 4, 11, 15, 16, statSlot10);
    storeRecordExtra((byte) 3, (byte) 5, 11, 15, 17, 18, statSlot18);
    storeRecord((byte) 3, (byte) 6, 11, 15, 17, 18, 19, statSlot26);
    storeRecordExtra((byte) 3, (byte) 7, 11, 15, 13, 14, pairSlotN);
    storeRecordExtra((byte) 3, (byte) 8, 11, 15, 13, 19, pairSlotR);
    storeRecordExtra((byte) 3, (byte) 9, 11, 15, 17, 19, statSlot38);

    storeRecordMedium((byte) 4, (byte) 0, 27, 28, colorAccent);
    storeRecordMedium((byte) 4, (byte) 1, 27, 32, maxSectors);
    storeRecordWide((byte) 4, (byte) 2, 27, 32, 33, statSlot15);
    storeRecordMedium((byte) 4, (byte) 3, 27, 34, statSlot23);
    storeRecordMedium((byte) 4, (byte) 4, 27, 29, statSlot11);
    storeRecordWide((byte) 4, (byte) 5, 27, 29, 30, statSlot19);
    storeRecordExtra((byte) 4, (byte) 6, 27, 29, 30, 31, statSlot27);
    storeRecordMedium((byte) 4, (byte) 7, 27, 32, pairSlotO);
    storeRecordExtra((byte) 4, (byte) 8, 27, 32, 33, 29, maxLevels);
    storeRecordWide((byte) 4, (byte) 9, 27, 33, 30, statSlot39);
  }

  public static void showMainMenu() {
    showSimpleMessage(getString(46), false);
  }

  public static void showSaveMenu() {
    if (isBusy()) {
      return;
    } else {
      int tick = tickScroll();
      drawMenuEntry(getString(46), pageIndex, getPageSize(), 2, true, false, tick, debugOn ? tick : 0, false);
      return;
    }
  }

  public static String getPageLabel() {
    return getLabel2(pageIndex);
  }

  public static final void setScrollFlags(int low, int high, int value) {
    // Both comparisons are strict, so scrolling stops at the bounds. With (0,2,v), v 0 disables up
    // and v 2 disables down.
    canScrollUp = value > low;
    canScrollDown = value < high;
  }

  public static void drawScreen() {
    paintScene(graphics);
    return;
  }

  public static void saveNow() {
    startGame2();
  }

  public static void clearScreenWhite() {
    paintFrame(0xffffff);
  }

  public static void showPrisonMenu() {
    showOverlay(201, false);
  }

  public static void showGuardMenu() {
    showOverlay(201, false);
  }

  public static void showInmateMenu() {
    showOverlay(201, false);
  }

  public static void showCellStatus() {
    int dy = scrollBy(screenWidth, 0, 400);
    // flagJ is cleared only when the slide offset has reached 0.
    if (dy == 0) {
      flagJ = false;
    }

    showCaption(getString(199), 3, dy);
    finishFade(true);
  }

  public static void showExitPrompt() {
    drawFrame(currentSide == activeSide);
    showText(getString(199), 0, true);
    showMessage(getString(254), false, 4503771435499674L);
    drawDialog(graphics);
  }

  public static void showRollCall() {
    paintScene(graphics);
    drawText(0, getString(200), 3);
  }

  public static void showDiary() {
    showOverlay(200, false);
  }

  public static void showMap() {
    showOverlay(200, false);
  }

  public static void showRules() {
    showOverlay(-1, false);
  }

  public static void showStats() {
    showOverlay(200, false);
  }

  public static void showInventory() {
    showOverlay(200, false);
  }

  public static void startTimer() {
    handleKey(1);
    markDirty(false);
  }

  public static void showFightResult() {
    int dy = scrollBy(screenWidth, 0, 400);
    if (isDemoMode()) {
      handleAction(2, dy);
      drawFightPanel();
    } else {
      handleAction(2, dy);
    }
    finishFade(true);
  }

  private static void drawFightPanel() {
    String text = getDemoText();
    int right = screenWidth - 8;
    int align = 0;
    int width = measureText(0, text);
    // The panel is 19 px tall and keeps a 4 px margin each side. Font 0 is tried first, then 2,
    // and 1 is used last without being measured. The chosen index is passed as both the font and
    // the alignment arguments.
    if (getTextHeight(0) > 19 || width > right) {
      align = 2;
      int width2 = measureText(2, text);
      if (getTextHeight(2) > 19 || width2 > right) {
        align = 1;
      }
    }

    drawWrappedText(graphics, 0, 0, screenWidth, 19, text, align, align, 3);
  }

  public static void showCanteen() {
    int dy = scrollBy(screenWidth, 0, 400);
    if (dy == 0) {
      flagJ = false;
    }

    showPrompt(getString(44), 2, dy, false);
    finishFade(true);
  }

  public static void showWorkMenu() {
    showSimpleMessage(getString(210), false);
  }

  public static void showYardMenu() {
    showPrompt(getString(53), 2, 0, false);
  }

  public static void showMealMenu() {
    // The slide offset only runs when ammoCount is 0. Otherwise dy stays 0, so flagJ is cleared at
    // once and caption type 3 is used.
    int dy = 0;
    if (ammoCount == 0) {
      dy = scrollBy(screenWidth, 0, 400);
    }

    if (dy == 0) {
      flagJ = false;
    }

    int type = ammoCount == 0 ? 2 : 3;
    showCaption(getString(50), type, dy);
  }

  public static void showLibrary() {
    showDialog(null, getString(244), 2, -1L, false);
  }

  public static final void showSimpleMessage(String text, boolean flag) {
    if (flag) {
      drawFrame(currentSide == activeSide);
    } else {
      refreshScreen2();
    }

    if (!debugOn) {
      int w = screenWidth;
      // dx is the part of the width not yet covered by the scroll. Multiplying by -choiceIndex
      // moves the box left when choiceIndex is 1.
      int dx = w - scrollBy(w, 0, 300);

      drawBox(4503771435499674L, 23362801024958473L, 23363213341818888L, false, false, dx * -choiceIndex, 0, false);

      showText(text, 0, true);
    }

    drawDialog(graphics);
  }

  public static void showShop() {
    showTimedMenu(getString(207), pageIndex, getPageCount());
  }

  public static final void showTimedMenu(String text, int value, int extra) {
    if (!isBusy()) {
      int tick = tickScroll();
      drawMenuEntry(text, value, extra, 2, true, false, tick, debugOn ? tick : 0, false);
    }
  }

  public static void showHelpMenu() {
    showSimpleMessage(getString(207), false);
  }

  public static void startNewGame() {
    // This matches resumeGame except for the final updateMenu call, which is told whether any ammo
    // remains.
    debugOn = true;
    flagJ = true;
    choiceIndex = 1;
    updateMenu(ammoCount != 0);
  }

  public static void resumeGame() {
    debugOn = true;
    flagJ = true;
    choiceIndex = 1;
  }

  public static void checkGameState() {
    // Both flags are set only on index 77 with no ammo. In every other case both are cleared.
    if (getCurrentIndex() == 77 && ammoCount == 0) {
      flagJ = true;
      debugOn = true;
    } else {
      flagJ = false;
      debugOn = false;
    }
  }

  public static void showEscapeMenu() {
    boolean flag = ammoCount == 0;

    int type = flag ? 2 : 3;

    showTimedMessage(getOptionText(menuCursor), type, isReady2() ? 23362603456462857L : 23362801024958473L, false);
    drawSlot(0, !flag, -1);
  }

  public static void showTradeMenu() {
    showDialog(getString(44), getString(245), 2, 4503771435499674L, false);
  }

  public static void showDayStart() {
    showOverlay(202, false);
  }

  public static void endDay() {
    redrawStatus();
    finishFade(true);
  }

  public static void showCountdown() {
    int dy = scrollBy(screenWidth, 0, 400);

    showCaption(getCurrentName(), 3, dy);
  }

  public static void showRecord() {
    showStatusBar(true);
  }

  public static final void showStatusBar(boolean flag) {
    if (!isBusy()) {
      String title = getStageName(lastLevel2);
      // lastLevel2 is expected in 0..3. The arrows are disabled at each end.
      boolean canUp = lastLevel2 > 0;
      boolean canDown = lastLevel2 < 3;
      int tick = flag ? tickScroll() : 0;
      long packed = drawPanel(true, true,
          getString(236), title,
          true, (byte) 1, canUp, canDown, true, tick, debugOn ? tick : 0, false);

      drawPacked(4503771435499674L);
      // The clip's left edge follows the scroll tick, so the clip slides with the panel.
      pushClip(unpackLeft(packed) + tick, unpackTop(packed), unpackWidth(packed), unpackHeight(packed));
      int token = tokenForStage(lastLevel2);
      // Tokens start at 11 and map onto consecutive images from 92. For example, token 13 gives
      // image 94.
      drawSprite(graphics, 92 + (token - 11), screenWidth >> 1, (screenHeight >> 1) + 8);
      if (!isBitB(lastLevel2)) {
        int x = screenWidth >> 1;
        int y = screenHeight >> 1;
        String hint = getString(215);
        drawString(0, graphics, hint, x, y, 3);
      }

      popClip();
      popClip();
      finishFade(true);
    }
  }

  public static void showConfirmMenu() {
    showSimpleMessage(getString(236), true);
  }

  public static void showWarning() {
    showPanel(null, getString(commitMove), -1L);
  }

  public final void showRoutine() {
    if (!isBusy()) {
      setScrollFlags(0, 2, difficulty);
      // difficulty 0..2 selects texts 293..295, the same range passed to setScrollFlags above.
      drawStatusLines(false, canScrollUp, canScrollDown, getString(209), getString(293 + difficulty), true, true);
      finishFade(true);
      markDirty(true);
    }
  }

  public static void showNews() {
    showSimpleMessage(getString(209), false);
  }

  public final void showRoutineAlt() {
    setScrollFlags(0, 2, difficulty);
    drawStatusLines(false, canScrollUp, canScrollDown, getString(209), getString(293 + difficulty), true, false);
    showMessageBox(getRoutineText());
  }

  public final void showAlertPanel() {
    if (!isBusy()) {
      boolean left = cellCount3 > 0;
      boolean right = readyCount > 0;
      int extra = 0;
      // Difficulty 0 hides the left arrow and reports cellCount3 beyond four. Other values hide
      // the right arrow and report readyCount beyond four. For example, 7 ready gives "+3".
      if (difficulty == 0) {
        left = false;
        if (cellCount3 > 4) {
          extra = cellCount3 - 4;
        }
      } else {
        right = false;
        if (readyCount > 4) {
          extra = readyCount - 4;
        }
      }

      int tick = drawStatusLines(true, left, right, getString(223), getString(224 + difficulty), difficulty == 0, true);

      if (extra > 0) {
        drawPackedAt(4503771435499674L, tick, 0);

        // The badge is twice the font height wide, centred on the point (screenWidth-w, 2/3 of
        // screenHeight). For example, h 12 gives a 24×14 panel.
        int h, w = ((h = getTextHeight(0)) << 1), x = (screenWidth - w), y = (screenHeight << 1) / 3;
        setColor(graphics, 1185304);
        fillPanel(graphics, w, h + 2, x - (w >> 1), y - (h >> 1));

        // logBuffer is shared, so it is emptied before building the "+n" label.
        logBuffer.setLength(0);
        logBuffer.append('+');
        logBuffer.append(extra);
        drawStringAt(0, logBuffer.toString(), x, y, 3);

        popClip();
      }

      finishFade(true);
    }
  }

  public static void showAlertInfo() {
    showSimpleMessage(getString(223), true);
  }

  private static int drawStatusLines(boolean wide, boolean canLeft, boolean canRight, String title, String text, boolean highlight, boolean animate) {
    // The same tick is returned so callers can offset later drawing by it.
    int tick = animate ? tickScroll() : 0;
    long packed = drawPanel(true, wide, title, text, highlight, (byte) 0, canLeft, canRight, true, tick, debugOn ? tick : 0, false);

    drawPackedAt(4503771435499674L, tick, 0);
    pushClip(unpackLeft(packed), unpackTop(packed), unpackWidth(packed), unpackHeight(packed));

    int difficulty;
    // This local shadows the field of the same name. A negative difficulty skips all item drawing,
    // but both clips are still popped below.
    if ((difficulty = AppTHQPrison.difficulty) >= 0) {
      int count = 0;
      // The slots are scanned from 3 down to 0. Only cells with a non-negative id count toward the
      // centring.
      for (int slot = 4; --slot >= 0; ) {
        if (lineupSlot(difficulty, slot) >= 0) {
          ++count;
        }
      }

      int placed = 0;
      // seeded from the difficulty so the random offsets repeat on every redraw
      GameClock.random.setSeed(AppTHQPrison.difficulty);
      for (int k = 4; --k >= 0; ) {
        byte cell;
        if ((cell = lineupSlot(difficulty, k)) >= 0) {
          int color;
          // A slot whose state is negative is skipped and does not advance placed. Because count
          // also includes it, the ranks of the remaining items then leave a gap.
          if ((color = slotState[cell]) >= 0) {
            // Ranks count down from count-1 as slots are placed. Even ranks go right of centre and
            // odd ranks go left, in 24 px steps: rank 0 sits at the centre, 1 at centre-24, 2 at
            // centre+24, 3 at centre-48.
            int rank = count - placed - 1;

            int x;
            if ((rank & 1) == 0) {
              x = (screenWidth >> 1) + ((rank >> 1) * 24);
            } else {
              x = (screenWidth >> 1) - (((rank >> 1) + 1) * 24);
            }

            // spanA is the vertical scatter range, screenHeight/64 capped at 8. For example, a 320
            // px screen gives 5.
            int spanA = min(screenHeight >> 6, 8);
            // Each item is shifted by x-2 plus a random amount. When the count of filled slots is
            // even, a further 12 px shift is added to balance the row.
            int jitter = x - 2 + randomMod(4)
                        + ((count & 1) == 1 ? 0 : 1) * 12;

            int spanB = min(screenHeight >> 5, 8);
            // Each rank raises the item by spanB, plus a random vertical spread when spanA is
            // positive. The result is clamped to 58..screenHeight, so small screens stack items at
            // the floor.
            int rowY = clamp(centerOffset(8) + spanB - rank * spanB
                + (spanA > 0 ? -(spanA >> 1) + randomMod(spanA) : 0), 58, screenHeight);
            drawUnit(graphics, cell, color, jitter, rowY, false, false, true);

            ++placed;
          }
        }
      }

      if (isLanguageReady()) {
        int x = screenWidth >> 1;
        int y = screenHeight >> 1;
        String hint = getString(215);
        drawString(0, graphics, hint, x, y, 3);
      }
    }

    popClip();
    popClip();
    return tick;
  }

  public static final int centerOffset(int i) {
    // Centres a block i px tall in the area below a 51 px header (8+13+30). For example, with
    // screenHeight 320 and i 8: (320-51-8)>>1 = 130, plus 51 plus 8 gives 189, minus
    // getOriginY(12).
    return ((screenHeight - 8 - 13 - 30 - i) >> 1) + 8 + 13 + 30 - getOriginY(12) + i;
  }

  public static void showSearch() {
    paintScene(graphics);

    showMessageBox(buildMessageText());

    finishFade(true);
  }

  public final void showRoutineInfo() {
    setScrollFlags(0, 2, difficulty);
    drawStatusLines(false, canScrollUp, canScrollDown, getString(209), getString(293 + difficulty), true, false);
    showMessageBox(getString(248));
  }

  public static void showEscapeStatus() {
    int dy = scrollBy(screenWidth, 0, 400);

    showLabeledPanel(getString(211), true, dy, dy, false);
    finishFade(true);
    if (ammoCount != 0) {
      return;
    }

    markDirty(false);
  }

  public static final void showLabeledPanel(String text, boolean flag, int value, int extra, boolean flag2) {
    // The value passed on is 3 when ammoCount is 2 and 2 for any other count.
    showSelectMessage(text, flag, false, ammoCount == 2 ? 3 : 2, value, extra);
    drawPanel2(value, drawX, drawY, cellX2, cellY2);
  }

  public static final void drawPanel2(int value, int x, int y, int w, int h) {
    Graphics graphics = AppTHQPrison.graphics;
    if (isReady2()) {
      int base = 0;

      drawSprite(graphics, base - 1, 39 + value, 53);
      return;
    }

    // Every translate must be undone with the same values before returning. The early return above
    // happens before any translate.
    graphics.translate(x + value, y);

    // Subtraction binds before the shift, so this is (h-39)/2. The same holds for the left, top
    // and image offsets below.
    int half = h - 39 >> 1;
    drawImageAnchored(graphics, 45, (w >> 1) - 60, h - half, 0);
    drawImageAnchored(graphics, 45, (w >> 1), h - half, 1);

    drawSprite(graphics, 44, (w >> 1), h - (h - 46 >> 1));

    graphics.translate(-(x + value), -y);
  }

  public static final void showPanelMessage(String text, boolean flag, boolean flag2, int value) {
    int width = scrollBy(screenWidth, 0, 400);

    showSelectMessage(text, flag, flag2, value, width, width);

    int selected = AppTHQPrison.selectedItem;
    if (isReady2()) {
      if (selected >= 0) {
        // When isReady2() holds, only the selected item is drawn, and only if one is selected
        // (index 0 or more).
        drawUnit(graphics, selected, slotState[selected], width + 27 + 12, 149, false, false, true);
      }
    } else {
      int originX = drawX + width;
      int originY = AppTHQPrison.drawY;
      int w = AppTHQPrison.cellX2;
      int h = AppTHQPrison.cellY2;
      // (w-73)/2 and (h-26)/2 centre the status panel inside the cell area. For example, w 122
      // gives a left of 24.
      int left = w - 73 >> 1;
      int top = h - 26 >> 1;

      // Screens 323/350, 325/352 and 326/351/348/347 each pick a status panel variant 0, 1 or 2.
      // The second id of each group animates one channel. Any other screen falls back to drawSlot.
      if (currentScreenId == 335) {
        graphics.translate(originX, originY);
        int cx = w >> 1;
        int cy = h + 0;
        drawImageAnchored(graphics, 103, cx, cy, 1);
        drawImageAnchored(graphics, 107, cx, cy, 0);

        graphics.translate(-originX, -originY);
      } else {
        if (currentScreenId == 323
            || currentScreenId == 350) {
          graphics.translate(originX, originY);
          if (currentScreenId == 350) {
            // The animated component advances once every 16 units of getElapsed2() and wraps at
            // 256, scaled to 100. The -1 arguments in the other branch select the static form.
            drawStatusPanel(graphics, selected, left, top, 0, sinTimes((getElapsed2() >> 4) % 256, 100), 0, 0);
          } else {
            drawStatusPanel(graphics, selected, left, top, 0, -1, -1, -1);
          }

          graphics.translate(-originX, -originY);
          markDirty(false);
        } else {
          if (currentScreenId == 325
              || currentScreenId == 352) {
            graphics.translate(originX, originY);
            if (currentScreenId == 352) {
              drawStatusPanel(graphics, selected, left, top, 1, 0, sinTimes((getElapsed2() >> 4) % 256, 100), 0);
            } else {
              drawStatusPanel(graphics, selected, left, top, 1, -1, -1, -1);
            }

            graphics.translate(-originX, -originY);
            markDirty(false);
          } else {
            if (currentScreenId == 326
                || currentScreenId == 351
                || currentScreenId == 348
                || currentScreenId == 347) {
              graphics.translate(originX, originY);
              if (currentScreenId == 351) {
                drawStatusPanel(graphics, selected, left, top, 2, 0, 0, sinTimes((getElapsed2() >> 4) % 256, 100));
              } else {
                drawStatusPanel(graphics, selected, left, top, 2, -1, -1, -1);
              }

              graphics.translate(-originX, -originY);
              markDirty(false);
            } else {
              drawSlot(width, false, selected);
            }
          }
        }
      }
    }
  }

  public static final void showSelectMessage(String text, boolean flag, boolean flag2, int value, int slide, int textSlide) {
    if (isSupported()) {
      handleKey(value);
      int pw = getPanelWidth();
      int ph = getPanelHeight();

      if (flag) {
        drawBox(4503771435499674L, isReady2() ? 23362603456462857L : 23362801024958473L,
                 23363213341818888L, flag2, false, slide, 0, false);
      }

      // With flag2 set, the body text is held back until getElapsed2() passes 700. Without it, the
      // text is drawn at once.
      if (!flag2 || getElapsed2() > 700) {
        showText(text, textSlide, true);
      }

      drawDialog(graphics);
      // These layout fields are read afterwards by drawPanel2 and showPanelMessage. They are only
      // written when isSupported() holds, so otherwise the values from an earlier call remain.
      drawX = 27;
      drawY = ph;
      cellX2 = 122;
      cellY2 = pw;

      markDirty(true);
    }
  }

  public static final int getPanelHeight() {
    return 45;
  }

  public static final int getPanelWidth() {
    return 43;
  }

  public static void showSubtitle() {
    showPanel(null, getSubtitle(), -1L);
  }

  public static void showChoiceB() {
    showPanelMessage(getString(bonusCount3), true, false, 3);
  }

  public static void showChoiceA() {
    runResultScreen(getString(217), getLabelTwo(), (byte) 0);
  }

  public static void showPaused() {
    runResultScreen(getString(218), getLabelThree(), (byte) 1);
  }

  public static void showLoseScreen() {
    paintScene(graphics);

    showMessageBox(getStatusText2());
  }

  public static void showWinScreen() {
    showOverlay(200, false);
  }

  public static void showSummary() {
    showOverlay(200, false);
  }

  public static void showTransition() {
    paintScene(graphics);
    drawBox(4503771435499674L, 23362603456462857L, 23363213341818888L, true, false, 0, 0, true);
    drawDialog(graphics);
    finishFade(true);
  }

  public static void showQuit() {
    showOverlay(201, true);
  }

  public static void showConfirmQuit() {
    showOverlay(201, true);
  }

  public static void showHelpScreen() {
    paintScene(graphics);

    showText(getString(214), 0, true);

    showMessage(Effect.getDescription(), false, 4503771435499674L);
    drawDialog(graphics);
  }

  public static void showOptions() {
    showTextDialog(getString(214), 2, false);
  }

  public static final void drawSprite(Graphics graphics, int id, int anchor, int x, int cellX, int cellY, int step, boolean flag) {
    layoutCursor(id, -1, -1, cellX, cellY, -1, -1, 0, step - 1, flag);
    // drawY is read after layoutCursor, which is given step-1, so the two calls must stay in this
    // order.
    drawImageAnchored(graphics, id, x, drawY, anchor);
  }

  public static void showLastScreen() {
    showPanel(null, getCachedName(), -1L);
    finishFade(true);
  }

	public final void drawMenuHud() {
		drawHud(true, false);
	}

	private static void drawHud(boolean drawAll, boolean skipMask) {
		if (isAtPhase()) {
			return;
		}
		int hudScroll = drawAll ? tickScroll() : 0;
		// The background offset follows the scroll only while debugOn is set.
		int bgW = debugOn ? hudScroll : 0;
		showLabeledPanel(buildMenuText(), skipMask ? false : true, hudScroll, bgW, false);
		// The left arrow shows when energy > 0 and the right arrow while it is below the last
		// entry.
		scrollMenu(energy > 0, energy < menuCount() - 1, hudScroll, skipMask);
		finishFade(true);
	}

	private static String buildMenuText() {
		return buildMessage(212, intToString(loadedHeroMana), null, null, null, null, null, null, null);
	}
	
	public static void showMenuText() {
		showSimpleMessage(buildMenuText(), false);
	}

	public static final int menuCount() {
		// Gives 5 entries, or 4 when wrapIndex returns a negative value.
		return 5 + (wrapIndex(loadedHeroMana - 1) >= 0 ? 0 : -1);
	}

	public static void drawInfoBox() {
		paintScene(graphics);
		drawBox(4503771435499674L, 23362603456462857L, 23363213341818888L, true, true, 0, 0, true);
		drawDialog(graphics);
		finishFade(true);
		markDirty(false);
	}
	
	public static void drawInfoBoxAndRefresh() {
		drawInfoBox();
		markDirty(true);
	}

	public static void showLevelScore() {
		int s0 = lastLevel2;
		showMessage(buildMessage(237, getLabel2(s0), intToString(getScore(s0)), null, null, null, null, null, null));
	}
	
	public static final void showMessage(String str) {
		showStatusBar(false);
		showMessageBox(str);
	}

	public static final String getCurrentName() {
		// The result is used as an index without a range check.
		int i = findEntry(Integer.MIN_VALUE, Integer.MIN_VALUE, activeUnit);
		return labels3[i];
	}

	public static final String getLabel2(int i) {
		return getString(228 + i);
	}

	public static void showBoard() {
		drawBoard();
	}

	public static void showHalfScorePanel() {
		String str;
		int s0 = lastLevel2;
		// Halves by shifting, e.g. 1501 gives 750.
		str = buildMessage(238, intToString(getScore(s0) >> 1), null, null, null, null, null, null, null);
		showPanel(getCurrentName(), str, 4503771435499674L);
	}

	public static void showNamePanel() {
		showPanel(getCurrentName(), defaultText, 4503771435499674L);
	}

	public static void showDefaultMessage() {
		showMessage(defaultText);
	}

	public static void showPendingDialog() {
		int subtitleHash;
		int mainTitleHash;
		mainTitleHash = hasPending() ? 262 : 263;
		subtitleHash = scrollBy(screenWidth, 0, 400);
		showDialog(getString(mainTitleHash), 3, subtitleHash);
	}

	public static void showEmptyPanel() {
		showPanel(null, getString(-1), -1L);
	}

	public static void showBonusPanel() {
		showPanel(null, buildMessage(243, intToString(2000), null, null, null, null, null, null, null), -1L);
	}

	public static void showDefaultPanel() {
		showPanel(null, defaultText, -1L);
	}

	public static void showOverlayBeforeSelection() {
		showOverlay(200, false);
	}

	public static void showOverlayOnSelectionEnter() {
		showOverlay(200, false);
	}

	public static void showOverlayOnSelectionLeave() {
		showOverlay(200, false);
	}

	public static void showOverlayOnSelectionReturn() {
		showOverlay(200, false);
	}

	public static void showSelectionDialog() {
		showTextDialog(null, lastSelection, false);
		finishFade(true);
	}

	public static void refreshSelectionDialog() {
		showTextDialog(null, lastSelection, false);
		finishFade(true);
	}

	public static void showOptionDialog() {
		showTextDialog(null, 4, false);
	}

	public static void showOverlayBeforeCatalogue() {
		showOverlay(200, false);
	}

	public static void showOverlayOnCatalogueEnter() {
		showOverlay(200, false);
	}

	public static void openCatalogue() {
		showCatalogueScreen();
	}

	public static void showOverlayAfterCatalogue() {
		showOverlay(200, false);
	}

	public static void showOverlayBeforeQuestion() {
		showOverlay(200, false);
	}

	public static void showQuestionDialog() {
		showTextDialog(getString(66), 2, false);
		finishFade(true);
	}

	public static void showOverlayAfterQuestion() {
		showOverlay(200, false);
	}

	public static void showOverlayBeforeRepeatQuestion() {
		showOverlay(200, false);
	}

	public static void showRepeatQuestionDialog() {
		showTextDialog(getString(66), 2, false);
		finishFade(true);
	}
	
	public static void showOverlayAfterRepeatQuestion() {
		showOverlay(200, false);
	}

	public static void showPlainQuestionDialog() {
		showTextDialog(getString(66), 2, false);
	}

	public static void showOverlayAfterPlainQuestion() {
		showOverlay(200, false);
	}

	public static void showPlainSelectionDialog() {
		showTextDialog(null, lastSelection, false);
	}

	public static void showOverlayAfterPlainSelection() {
		showOverlay(200, false);
	}

	public static void showResultMessage() {
		drawHud(false, true);
		showMessageBox(getString(259));
	}

	public static void runTurnAndShowName() {
		runTurnSequence(true, true, true, true, false);
		showMessageBox(getName());
	}

	public static void showInfoText() {
		showMessageBox(getString(255));
	}

	public static void showTitleText() {
		showSimpleMessage(getString(226), true);
	}

	public static void showDefaultInfo() {
		showMessageBox(defaultText);
	}

	public static void runQuietTurnSequence() {
		runTurnSequence(true, true, true, false, true);
	}

	public static void handleFirstKey() {
		handleKey(1);
		finishFade(true);
		markDirty(false);
	}

	public static void drawSelection() {
		renderSelection();
	}

	private static boolean drawSplashFrame(int width, int x, boolean drawInstant, boolean drawLogo, boolean flag, boolean flag2) {
		drawPacked(11534556L);
		paintFrame(0);
		if (drawInstant) {
			// Anchor 17 is HCENTER | TOP; anchor 3 below is HCENTER | VCENTER.
			graphics.drawImage(cursorImage2, screenWidth / 2, 0, 17);
		} else {
			graphics.drawImage(cursorImage2, screenWidth / 2, screenHeight / 2, 3);
		}
		drawDialog(graphics);
		popClip();
		if (flag || drawLogo) {
			fadingIn = true;
			updateFade(true, x, flag2);
		}
		// Done once the elapsed value reaches the given length.
		if (x >= width) {
			return true;
		}
		return false;
	}

	public static void loadThqSplash() {
		cursorImage2 = loadImage(toAbsolutePath("/splash-thq.png"));
	}

	public static void loadSecondThqSplash() {
		cursorImage2 = loadImage(toAbsolutePath("/splash-thq.png"));
	}

	public static void loadUniSplash() {
		cursorImage2 = loadImage(toAbsolutePath("/splash-uni.png"));
	}

	public static boolean isLongSplashDone(int drawX) {
		if (drawSplashFrame(2300, drawX, false, true, false, true) && drawX > 0) {
			return true;
		}
		return false;
	}

	public static boolean isShortSplashDone(int drawX) {
		if (drawSplashFrame(2000, drawX, false, false, false, false) && drawX > 0) {
			return true;
		}
		return false;
	}

	public static final void drawSplashFadeFrame() {
		drawSplashFrame(2300, getElapsed2(), false, true, true, false);
	}

	public static boolean drawProgressSplash(int drawX) {
		layoutMode = 1024;
		Graphics g = AppTHQPrison.graphics;
		paintScene(g);
		// The sprite appears only after 4000. Its x comes from stepTowardsC from screenWidth + 159
		// toward the centre, with progress drawX - 4000 out of 500. y is 19% of the height but at
		// least 41, e.g. a height of 320 gives 60.
		if (drawX > 4000) {
			drawSprite(g, 111, AppTHQPrison.stepTowardsC(AppTHQPrison.screenWidth + 159, AppTHQPrison.screenWidth >> 1, drawX - 4000, 500), AppTHQPrison.max(41, (AppTHQPrison.screenHeight * 19) / 100));
		}
		drawDialog(g);
		fadingIn = true;
		updateFade(true, drawX, false);
		// The splash ends once 4500 is reached.
		if (drawX >= 4500) {
			return true;
		}
		return false;
	}

	public static void releaseThqSplash() {
		cursorImage2 = null;
	}

	public static void releaseSecondThqSplash() {
		cursorImage2 = null;
	}

	public static void releaseUniSplash() {
		cursorImage2 = null;
	}

	public static void startFullRedraw() {
		paintScene(graphics);
		markDirty(true);
	}

	public static final boolean isStateFourteen(int state) {
		if (state == 14) {
			return true;
		}
		return false;
	}
	/**
	 * True only when bits 0 to 25 are all set (67108863 is 2^26 - 1, one bit per unlock id 0..25).
	 * Setting eventBits to -1 afterwards makes the test fail from then on, so this reports true at
	 * most once.
	 */
	public static boolean consumeEventFlag() {
		boolean result = eventBits == 67108863 ? true : false;
		if (result) eventBits = -1;
		return result;
	}

	/**
	 * bitTable is left as is; only the unlock bits and counters are zeroed.
	 */
	public static final void resetCounters() {
		eventBits = 0;
		costA = 0;
		for (int i = 3; --i >= 0;) counters[i] = 0;
		costB = 0;
		costC = 0;
		costD = 0;
	}

	// Layout: 80 ints of the bit table, the event bits, then the counter bytes.
	public static final int writeState(byte[] arr, int pos) {
		for (int i = 0; i < 80; i++) {
			pos = writeInt(arr, pos, bitTable[i]);
		}
		pos = writeInt(arr, pos, eventBits);
		pos = writeByte(arr, pos, (int)costA);
		for (int i = 3; --i >= 0;) pos = writeByte(arr, pos, (int)counters[i]);
		pos = writeByte(arr, pos, costB);
		pos = writeByte(arr, pos, costC);
		pos = writeByte(arr, pos, costD);
		return pos;
	}

	/**
	 * Reads the layout written by writeState and returns the position just past it. The 4-byte and
	 * 1-byte steps here have to match what writeInt and writeByte consume.
	 */
	public static final int readState(byte[] arr, int pos) {
		for (int i = 0; i < 80; i++) {
			bitTable[i] = readInt(arr, pos);
			pos += 4;
		}
		eventBits = readInt(arr, pos);
		pos += 4;
		costA = readByte(arr, pos);
		pos += 1;
		for (int i = 3; --i >= 0;) {
			counters[i] = readByte(arr, pos);
			pos++;
		}
		costB = readByte(arr, pos);
		pos += 1;
		costC = readByte(arr, pos);
		pos += 1;
		costD = readByte(arr, pos);
		pos += 1;
		return pos;
	}

	public static void clearActiveBlock() {
		activeBlock = -1;
	}

	/**
	 * Does anything only while saving is allowed, and sets each unlock bit once. activeBlock keeps
	 * only the first unlock since it was last cleared, and only that first one can raise message
	 * key 69. Returns true for every new unlock, first or not.
	 */
	public static final boolean unlockIfReady(boolean cond, int unlockBit, boolean showMessage) {
		if (canSave && cond && !isEventSet(unlockBit)) {
			setEventBit(unlockBit);
			if (activeBlock == -1) {
				activeBlock = unlockBit;
				if (showMessage) {
					setPendingKey(69);
				}
			}
			return true;
		}
		return false;
	}

	public static final int countActiveSlots() {
		int cnt = 0;
		// Only slots 0..unitCount-1 are counted; a negative state means the slot is not active.
		for (int i = unitCount; --i >= 0;) {
			if (slotState[i] >= 0) {
				cnt++;
			}
		}
		return cnt;
	}

	public static void checkSlotAchievement() {
		unlockIfReady(countActiveSlots() >= 12, 15, true);
	}

	public static final void checkCounterAchievements() {
		unlockIfReady(costB >= 5, 13, true);
		// The total-of-counters unlock is tried only when nothing has been unlocked since
		// activeBlock was last cleared.
		if (activeBlock == -1) {
			int total = 0;
			for (int i = 3; --i >= 0;) total += counters[i];
			unlockIfReady(total >= 10, 10, true);
		}
		unlockIfReady(counters[1] >= 5, 11, true);
		unlockIfReady(counters[2] >= 1, 12, true);
	}

	/**
	 * Call order matters: the first check that passes becomes activeBlock and is the one shown.
	 * Returns whether any unlock is waiting.
	 */
	public static final boolean checkAllAchievements() {
		boolean bestTimeZero = findFirstFreeSlot() == 1;
		boolean noCounters = bestTimeZero;
		for (int i = 4; !noCounters && --i >= 0;) noCounters = noCounters && isBitClear(i, 0);
		unlockIfReady(noCounters, 25, false);
		unlockIfReady(bestTimeZero, 24, false);
		unlockIfReady(pickedCol == 2 && pickedRow <= 1, 23, false);
		unlockIfReady(pickedCol == 1 && pickedRow <= 3, 22, false);
		unlockIfReady(pickedCol == 0 && pickedRow <= 5, 21, false);
		unlockIfReady(currentLevel == 2 && bestTime >= 100000, 3, false);
		unlockIfReady(costA >= 10, 0, false);
		unlockIfReady(currentLevel == 0 && loadedHeroMana >= 20, 14, false);
		unlockIfReady(rangeValue < 0, 20, false);
		unlockIfReady(currentLevel == 1 && bestTime >= 50000, 2, false);
		unlockIfReady(currentLevel == 0 && bestTime >= 30000, 1, false);
		unlockIfReady(costC >= 5, 16, false);
		unlockIfReady(costD >= 3, 19, false);
		return activeBlock >= 0;
	}

	public static void drawSlotScreen() {
		if (isAtPhase()) {
			return;
		}
		drawSlotEntry();
	}

	public static void showSlotTitle() {
		showSimpleMessage(getString(208), false);
	}

	public static void paintSlotPanel() {
		drawSlotPanel();
	}

	public static void repaintSlotPanel() {
		drawSlotPanel();
	}

	public static void showScrolledSlotTitle() {
		int arrowAnim = scrollBy(screenWidth, 0, 400);
		showLabeledPanel(getString(208), true, arrowAnim, arrowAnim, true);
		markDirty(false);
	}

	public static String getPanelTitle() {
		int panelTitle = 75;
		return getString(panelTitle);
	}

	private static void drawSlotPanel() {
		int arrowAnim = scrollBy(screenWidth, 0, 400);
		showSelectMessage(getString(73), true, false, 3, arrowAnim, arrowAnim);
		if (isReady2()) {
			int offset = 0;
			graphics.translate(27, 53);
			drawRoomItem(activeBlock, 28, arrowAnim);
			graphics.translate(-27, -53);
		} else {
			final int offsetX = drawX + arrowAnim;
			final int offsetY = drawY;
			graphics.translate(offsetX, offsetY);
			drawRoomItem(activeBlock, cellX2, 0);
			graphics.translate(-offsetX, -offsetY);
		}
	}

	public static void drawBoardTitleScreen() {
		fadingIn = false;
		drawFrame(currentSide == activeSide);
		drawTitle(201);
	}

	public static final boolean isEventSet(int unlockId) {
		// The shift binds tighter than &, so this tests bit unlockId alone. Ids 0..30 work; bit 31
		// would give a negative result and read as not set.
		if ((eventBits & 1 << unlockId) > 0) {
			return true;
		}
		return false;
	}

	public static final void setEventBit(int unlockId) {
		eventBits |= 1 << unlockId;
	}

	public static boolean canContinueGame() {
		if (!isReady() && checkAllAchievements()) {
			return true;
		}
		return false;
	}

	public static void requestGlobalSave() {
		requestAction(getLastKey(), 1);
	}

	public static String getSlotLabel() {
		return formatSlotLabel(pageIndex);
	}

	public static final String formatSlotLabel(int slot) {
		appendTagged(logBuffer, slot + 1, 26, getString(102 + slot));
		logBuffer.append(getString(76 + slot));
		return logBuffer.toString();
	}

	public static void advancePage2() {
		int delta = tryShiftAndReset(26, pageIndex);
		// The text box got its text on entry; a turned page needs the new one.
		if (delta != 0) {
			pageIndex += delta;
			setScreenTitle();
		}
	}

	public static final void drawSlotEntry() {
		int scroll = tickScroll();
		showSelectMessage(getString(45), true, false, 2, scroll, debugOn ? scroll : 0);
		drawArrows(pageIndex, 26, false, scroll);
		if (isReady2()) {
			final int rowOffset = 0;
			final int colOffset = 0;
			graphics.translate(27, 53);
			drawRoomItem(pageIndex, 30, scroll);
			graphics.translate(-27, -53);
		} else {
			final int offsetX = AppTHQPrison.drawX;
			final int offsetY = AppTHQPrison.drawY;
			graphics.translate(offsetX, offsetY);
			drawRoomItem(pageIndex, cellX2, scroll);
			graphics.translate(-offsetX, -offsetY);
		}
		drawDialog(graphics);
	}

	public static final void drawRoomItem(int col, int x, int yOffset) {
		if (isAtPhase()) {
			return;
		}
		// When isReady2 holds, one pair is drawn; otherwise bonusTable2[col] + 1 pairs are drawn,
		// using frames 2i and 2i+1.
		int numLanes = isReady2() ? 0 : bonusTable2[col];
		Graphics gfx = AppTHQPrison.graphics;
		int base = yOffset;
		if (isEventSet(col)) {
			// The shift applies to (x - 90) and centres a 90-wide pair, e.g. x = 130 gives 45 + 20
			// = 65 before the offset is added.
			int baseX = 45 + (x - 90 >> 1) + base;
			int baseY = -7 + sinTimes(getElapsed2() * 20 / 100, 2);
			for (int i = 0; i <= numLanes; i++) {
				drawSprite(gfx, 32, baseX, baseY, (i << 1) + 0);
				drawSprite(gfx, 32, baseX + 45, baseY, (i << 1) + 1);
			}
			int animFrame = getTicks() >> 7;
			setRandomSeed(col * 14050 + (animFrame >> 3));
			int midY = baseY + 16;
			int skyRange = 50 - (midY >> 1);
			drawSprite(gfx, 34,
				baseX - 16 + (nextRandom() % 32),
				(midY >> 1) + (nextRandom() % skyRange),
				(((animFrame + 0 & 7) * 5) >> 3)
			);
			// Shifting by 18 ticks moves the second sprite 2 steps later in the 8-step cycle, so
			// the two sprites never share a frame.
			animFrame += 18;
			setRandomSeed(baseX + baseY + (animFrame >> 3));
			drawSprite(gfx, 34,
				baseX - 16 + (nextRandom() % 32),
				(midY >> 1) + (nextRandom() % skyRange),
				(((animFrame + 0 & 7) * 5) >> 3)
			);
		} else {
			// Centres a 60-wide sprite, e.g. x = 100 gives 30 + 20 = 50.
			int baseX = 30 + (x - 60 >> 1) + base;
			int baseY = 0;
			int altFrame = 1;
			drawSprite(gfx, 33,
				baseX,
				18,
				0 + altFrame
			);
		}
		markDirty(false);
	}

	/**
	 * Returns the first rank 1..20 whose stored value is below the summed totals, or -1 when none
	 * is. A return of 1 means first place.
	 */
	public static final int findFirstFreeSlot() {
		int row = 0;
		int total = sumStatTotals();
		for (int i = 1; i <= 20; i++) {
			if (total > readBitTableAux(row)) {
				return i;
			}
			row++;
		}
		return -1;
	}

	public static String getActiveBlockName() {
		return formatBlockName(activeBlock);
	}

	public static String getActiveBlockLabel() {
		return formatBlockName(activeBlock);
	}

	public static final String formatBlockName(int checkIndex) {
		int unlockCount = bitCount(eventBits);
		String prefix = getString(74);
		logBuffer.setLength(0);
		appendTagged(logBuffer, unlockCount, 26, getString(102 + checkIndex));
		logBuffer.append(prefix);
		logBuffer.append(" \"");
		logBuffer.append(getString(76 + checkIndex));
		logBuffer.append("\"");
		return logBuffer.toString();
	}

	/**
	 * costC counts turns in a row with no chain, and costD counts turns in a row with a combo;
	 * each resets on the opposite case. costB is only zeroed here, when no actions were done.
	 */
	public static final void updateStreakCounters() {
		if (actionsDone == 0) costB = 0;
		if (chainCount == 0) {
			costC++;
		} else {
			costC = 0;
		}
		if (comboB > 0) {
			costD++;
		} else {
			costD = 0;
		}
	}

	// Runs the work for one pending request bit.
	public final void handleEvent(int flag) {
		if (flag == 1) {
			saveData("gd");
		} else if (flag == 2) {
			loadSaveData("gd");
		} else if (flag == 4) {
			saveData(new StringBuffer().append("gf").append(currentLevel).toString());
		} else if (flag == 8) {
			loadSaveData(new StringBuffer().append("gf").append(currentLevel).toString());
		} else if (flag == 16) {
			currentLevel = 0;
			pageIndex = 0;
			resetSaveState();
			resetAndRedraw();
			// Writes the freshly reset state over all four gf slots (3 down to 0) and then gd.
			for (int j = 4; --j >= 0;) saveData(new StringBuffer().append("gf").append(j).toString());
			saveData("gd");
		} else if (flag == 32) {
			loadSlotData(screenState);
		} else if (flag == 64) {
			loadThqSplash();
		} else if (flag == 128) {
			loadGmgAd();
		} else if (flag == 256) {
			unloadGmgAd();
		} else if (flag == 512) {
			loadCatalogueImages();
		} else if (flag == 1024) {
			unloadCatalogueImages();
		}
	}

	private void loadSlotData(int value) {
		setLanguageAndReload(value);
		loadDemoConfig();
		loadGetMoreGames();
		loadCatalogue();
		loadFreeContent();
	}

	/**
	 * Clears the bit before its work runs and counts each handled request in levelIds2[1].
	 */
	public static boolean takeEventFlag(int flag) {
		boolean wasSet = (pendingFlags & flag) != 0;
		if (wasSet) {
			pendingFlags &= ~flag;
			levelIds2[1]++;
		}
		return wasSet;
	}

	/**
	 * Handles only the lowest pending bit per call, so a caller keeps calling until this returns
	 * true, meaning no bits are left.
	 */
	public final boolean processPendingEvents() {
		for (int bit = 0; bit < 32; bit++) {
			int flag = 1 << bit;
			if (takeEventFlag(flag)) {
				handleEvent(flag);
				break;
			}
		}
		return pendingFlags == 0;
	}

	public static int pullPendingMask() {
		int total = 0;
		// Only the low 24 bits become work bits; higher bits of pendingMask are dropped here.
		int masked = pendingMask & 0x00FFFFFF;
		if (masked != 0) {
			pendingFlags |= masked;
			total += bitCount(masked);
		}
		return total;
	}

	public static void startSession() {
		canSave = true;
		resetAll();
		finishLoad();
	}
	public static void requestFullSave() {
		requestAction(getLastKey(), 5);
	}

	public static void finishLoad() {
		stopCurrent();
		if (getCurrentIndex() == 98 && !isFlagJ(currentLevel)) {
			resetActiveToken();
		}
	}

	public static boolean requestAction(int stage, int extra) {
		return tryAction(stage, extra, null, false);
	}
	
	/**
	 * Nothing is accepted during the first 800 of elapsed time. The stage passed in is kept, with
	 * 16 added, only when it is 4 or hasPending is set; any other value is replaced by -5.
	 */
	public static boolean tryAction(int stage, int extra, int[] path, boolean hasPending) {
		if (getElapsed2() < 800) {
			return false;
		} else {
			// extra becomes the request bits for handleEvent (1 save gd, 2 load gd, 4 save
			// gf<level>, 8 load it, 16 wipe, and so on); it is cleared only on success.
			pendingMask = extra;
			if (stage == 4 || hasPending) {
				stage |= 16;
			} else {
				stage = -5;
			}
			if (isReadyWith(stage, path)) {
				fadingIn = getCurrentIndex() != 94;
				pendingMask = 0;
				setPendingKey(81);
				return true;
			} else {
				// Past 10000 of elapsed time, a refused request also queues a reset.
				if (getElapsed2() > 10000) {
					queueReset();
				}
				return false;
			}
		}
	}

	public static void requestMenuReturn() {
		int extra = 0;
		int amount;
		if (currentSide == activeSide) {
			amount = 2952;
		} else {
			amount = 0x188 | (currentLevel == 0 ? 0 : 2560);
		}
		requestAction(amount | 0x40, 0);
	}

	public static void requestGlobalSaveFromMenu() {
		requestAction(getLastKey(), 1);
	}

	public static void requestResetAndRestart() {
		if (requestAction(getLastKey(), 16)) {
			goToStart();
		}
	}

	public static void requestGlobalLoad() {
		requestAction(104, 2);
	}

	public static void requestSplashLoad() {
		clearBuffer();
		if (requestAction(4, 64)) {
			System.gc();
		}
	}

	public static void requestTransitionAndCollect() {
		if (requestAction(4, 0)) {
			System.gc();
		}
	}

	public static void requestSlotReload() {
		requestAction(getLastKey(), 32);
	}

	public static void requestTransition() {
		requestAction(getLastKey(), 0);
	}

	public static void requestLevelLoad() {
		requestAction(getLastKey(), 8);
	}

	public static void requestMenuTransition() {
		requestAction(33554536, 0);
	}

	public static void requestGameTransition() {
		requestAction(67108969, 0);
	}

	public static void requestAdLoad() {
		requestAction(6291560, 128);
	}

	public static void requestAdUnload() {
		requestAction(104, 256);
	}

	public static void requestCatalogueLoad() {
		tryAction(10485769, 512, null, true);
	}

	public static void requestCatalogueUnload() {
		tryAction(-5, 1024, null, true);
	}

	public static void finishLevelWithoutFlag() {
		int mapId;
		mapId = currentLevel;
		if (!isFlagI(mapId)) {
			setFlagI(mapId, true);
		}
		if (isFlagJ(mapId)) {
			setFlagJ(mapId, false);
		}
		// Mask 5 queues bits 1 and 4: save gd, then save gf for the current level.
		requestAction(8200, 5);
	}

	public static void finishLevelWithFlag() {
		int mapId;
		mapId = currentLevel;
		if (!isFlagI(mapId)) {
			setFlagI(mapId, true);
		}
		if (!isFlagJ(mapId)) {
			setFlagJ(mapId, true);
		}
		// Sets both per-level flags before the same save of gd and the level slot.
		requestAction(104, 5);
	}

	private static void initSettings() {
		if (labels == null) {
			labels = new String[64][2];
		}
		saveSlotF = 0;
	}
	
	// Reads key=value lines; empty lines and lines starting with '!' are skipped.
	public static boolean loadSettings(String fileName) {
		initSettings();
		InputStream is = null;
		try {
			is = instance.getClass().getResourceAsStream(toAbsolutePath(fileName));
			int readed = is.read(byteBuffer);
			is.close();
			String s = decodeUnicode(new String(byteBuffer, 0, readed));
			final int length = s.length();
			int from = 0;
			int index = 0;
			boolean done = false;
			int n;
			do {
				int to = s.indexOf('\n', from);
				if (to == -1) {
					to = length;
					done = true;
				}
				final String line = s.substring(from, min(to, length));
				n = 0;
				if (line != null) {
					n = line.length();
					int index2;
					if (!line.equals("") && !line.startsWith("!") && (index2 = line.indexOf('=')) != -1) {
						labels[index][0] = line.substring(0, index2).trim();
						// labels holds 64 pairs, so a file with more entries does not fit.
						labels[index++][1] = line.substring(index2 + 1, n).trim();
					}
				} else {
					done = true;
				}
			} while ((from += n + 1) < length && !done);
			saveSlotF = index + 1;
			return true;
		} catch (IOException ex) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex2) {
				}
			}
			return false;
		}
	}
	
	/**
	 * A null key gives null. With duplicate keys, the first one loaded wins.
	 */
	public static final String getSetting(String s) {
		if (s == null) {
			return null;
		}
		for (int i = 0; i < saveSlotF; i++) {
			if (s.equals(labels[i][0])) {
				return labels[i][1];
			}
		}
		return null;
	}

    /**
     * Ends a state draw: drawDebugOverlay draws the debug overlay and drops the shared Graphics,
     * then the per-frame key housekeeping runs.
     */
    public static final void finishDraw() {
        drawDebugOverlay();
        // After this frame's update and draw have read the keys, so a press released between two
        // frames is seen exactly once.
        clearTransientFlags();
    }

    // Leaving the boot loading state: the loader thread has finished, so its slot is dropped
    public static final void cleanupState() {
        clearThread(2);
    }

    private static final void releaseStateData() {
        // startStateTimer sets an end time only when the next state's timeout condition holds, so
        // the old end time must not carry over into a state that has no timeout.
        bestTime2 = Integer.MAX_VALUE;
    }

    // Per side, how many units chose each order this tick; filled by incrementCell, cleared by clearCells.
    private static byte[][] sideOrderCounts;

    /** True for the side the player builds on. */
    public static final boolean isPlayerSide(byte side) {
        return side == playerSide;
    }

    /** Kinds 6 (locked in) and 37 (being reset) ignore hits. */
    public static final boolean isUnitDisabled(int unit) {
        return unitKind[unit] == 6 || unitKind[unit] == 37;
    }

    /** A side is locked down while an event runs on it. */
    public static final boolean isLockedDown(int side) {
        return eventStage > -1 && eventUnit >= 0 && unitSide[eventUnit] == side;
    }

    /** Only damaged sides show their durability bar. */
    public static final boolean isMark(byte side) {
        return side >= 0 && durability[side] < 100;
    }

    /** A main unit is settled once it stands on its cell and has no move queued. */
    public static final boolean isUnitSettled(byte side, int unit) {
        return unitSide[unit] == side && cellPhase[unit] <= 0 && unitKind[unit] == 6;
    }

    /** The room the side belongs to; showPopup names it. */
    public static final int zoneOf(byte side) {
        return sideRoom[side];
    }

    /** Live staff units of the side that are free for a search (no flag 1024 yet). */
    public static final int guardCount(byte side) {
        int count = 0;
        for (int i = firstUnitIndex; i <= lastUnitIndex; i++) {
            if (slotState[i] >= 0 && unitSide[i] == side && !hasUnitFlag(i, 1024)) {
                count++;
            }
        }
        return count;
    }

    /** True when cell @cell of @side has cell type @type (4 and 5 are the two exits). */
    public static final boolean hasCellFeature(byte side, int cell, int type) {
        return cellData[side][cell] == type;
    }

    /** Starts the next event stage; actionCount mirrors eventStage for the unit code of P15/P17. */
    public static final void nextEventStage() {
        eventStage++;
        actionCount = eventStage;
        eventStartTick = currentTick;
        lastActionTime = currentTick;
    }

    /** The lockdown is done once every live inmate of the event side is back inside (kind 6). */
    public static final boolean eventDone() {
        byte side = unitSide[eventUnit];
        int i = unitCount;
        while (--i >= 0) {
            if (slotState[i] >= 0 && unitSide[i] == side && unitKind[i] != 6) {
                return false;
            }
        }
        return true;
    }

    /** Flags up to eventTarget free guards of the event side for the search and sends them out. */
    public static final void startSearch() {
        byte side = unitSide[eventUnit];
        for (int i = firstUnitIndex; i <= lastUnitIndex && eventCount < eventTarget; i++) {
            if (slotState[i] >= 0 && unitSide[i] == side && !hasUnitFlag(i, 1024)) {
                setClockTimer(i, 1024, true, false);
                eventCount++;
            }
        }
    }

    /** The escorted unit is walked back into its cell (kind 6). */
    public static final void escortUnit(int unit) {
        setUnitOrder(unit, (byte) 6);
        popMove(unit);
    }

    /** True, and the next stage starts, once @ticks have passed in this stage. */
    public static final boolean eventElapsed(int ticks) {
        if (currentTick - eventStartTick >= ticks) {
            nextEventStage();
            return true;
        }
        return false;
    }

    /**
     * Orders the live units of @side that pass the filters (@inmates: below unitCount, @staff: from
     * firstUnitIndex, @searchers: flag 1024) to @order. True, and the next stage starts, once all of
     * them already follow it.
     */
    public static final boolean sendOrder(byte side, byte order, boolean inmates, boolean staff, boolean searchers) {
        boolean done = true;
        for (int i = enemyCount2 - 1; i >= 0; i--) {
            if (slotState[i] >= 0 && unitSide[i] == side && (!inmates || i < unitCount) && (!staff || i >= firstUnitIndex)
                    && (!searchers || hasUnitFlag(i, 1024)) && unitKind[i] != order) {
                done = false;
                // Units already given the order are left to finish their walk.
                if (itemLevel[i] != order) {
                    setUnitOrder(i, order);
                    popMove(i);
                }
            }
        }
        if (done) {
            nextEventStage();
        }
        return done;
    }

    /** Ends the current phase; the search guards (or only @unit when >= 0) head back to their posts. */
    public static final void endEventPhase(int unit) {
        for (int i = firstUnitIndex; i <= lastUnitIndex; i++) {
            if (slotState[i] >= 0 && hasUnitFlag(i, 1024) && (unit < 0 || i == unit)) {
                setUnitOrder(i, (byte) 37);
                popMove(i);
            }
        }
    }

    /** Called once the event has ended (eventStage already -1). */
    public static final void eventFinished() {
        actionCount = -1;
        eventUnit = -1;
        captureCount++;
        setNeedsRedraw(true);
    }

    public static final void resetEventState() {
        resetEvent();
        actionCount = -1;
    }

    /** True once @unit has been waiting @ticks at waypoint @point of its side; it is then given @order. */
    public static final boolean waitUnit(int unit, int point, byte order) {
        byte side = unitSide[unit];
        if (unitCol[unit] == waypointCol[side][point] && unitRow[unit] == waypointRow[side][point]) {
            return waitThenAct(unit, 0, order);
        }
        return moveUnitAndMark(unit, waypointCol[side][point], waypointRow[side][point], order);
    }

    /** Each row of the lineup steps one further until @rows rows have been shown. */
    public static final int nextRow(int rows, int row) {
        return row + 1 < rows ? 1 : 0;
    }

    public static final void setUnitGroup(int unit, byte group) {
        // fillLineupSlot gives -1 when the row is full.
        if (unit >= 0) {
            unitGroup[unit] = group;
        }
    }

    /** Even rows face one way, odd rows the other, as moveLineup sets them. */
    public static final void applyLineup() {
        if (currentRow < 0) {
            return;
        }
        int col = 4;
        while (--col >= 0) {
            byte slot;
            if ((slot = lineupSlot(currentRow, col)) >= 0) {
                setClockTimer(slot, 128, (currentRow & 1) == 0, false);
            }
        }
    }

    /** Sum of the table 13 value of the units in the current lineup row; 0 with no row. */
    public static final int lineupValue() {
        return currentRow < 0 ? 0 : sumSlotBonus(currentRow);
    }

    /** Unpacks a key from getTileValue into drawX (keep count) and drawY (lose count). */
    public static final void decodeCounts(int key) {
        if (key <= 3) {
            drawX = key;
            drawY = 0;
        } else if (key <= 6) {
            drawX = 0;
            drawY = key - 3;
        } else if (key <= 8) {
            drawX = key - 6;
            drawY = 1;
        } else {
            drawX = 2;
            drawY = 2;
        }
    }

    /** Order given to a unit that reaches a cell of this type: 6 inside a cell (type 2), else wander (30). */
    public static final byte cellFlag(byte type) {
        return type == 2 ? (byte) 6 : (byte) 30;
    }

    /** Order codes of the menu states: menu state 1..4 map to orders 26..29; others walk (0). */
    public static final byte toMoveFlags(byte state) {
        return state >= 1 && state <= 4 ? (byte) (25 + state) : (byte) 0;
    }

    /** Random cell within 2 of (col, row), in drawX/drawY. */
    public static final void pickRandomPoint(int col, int row) {
        drawX = clamp(col - 2 + randomMod(5), 0, 8);
        drawY = clamp(row - 2 + randomMod(5), 0, 8);
    }

    /** A tile is open when it is on the board and not taken. */
    public static final boolean canOccupy(byte side, boolean allowMarked, int col, int row) {
        return !canPlaceAt(side, col, row, -1, allowMarked);
    }

    public static final void incrementCell(byte side, byte order) {
        if (sideOrderCounts == null) {
            sideOrderCounts = new byte[cellCount2][41];
        }
        sideOrderCounts[side][order]++;
    }

    /** Clears the per-tick order counts before the units run. */
    public static final void clearCells() {
        if (sideOrderCounts != null) {
            int side = sideOrderCounts.length;
            while (--side >= 0) {
                fillBytes(sideOrderCounts[side], 41, (byte) 0);
            }
        }
    }

    /** Sends the unit at the type 1 cell @cell of its side when that cell is free. */
    public static final boolean orderAttackAt(int unit, int cell, byte order) {
        byte side = unitSide[unit];
        if (moveUnitAndMark(unit, cellColors[side][cell], cellStates[side][cell], order)) {
            enemyKind[unit] = (byte) cell;
            return true;
        }
        return false;
    }

    /** Links the unit to cell @cell of @side and queues the walk to (col, row). */
    public static final void setUnitPosition(int unit, byte cell, byte col, byte row, boolean now) {
        enemyKind[unit] = (byte) (cell + 1);
        setUnitDirection(unit, cell, col, row, now);
    }

    /** Before the piece state is dropped, its cell loses its occupant. */
    public static final void setUnitTarget(int unit, byte state) {
        if (state >= 0) {
            cellTimes[unitSide[unit]][state] = -1;
        }
    }

    /** Entering kind 6 occupies the unit's cell; leaving it frees the cell again. */
    public static final void updateStatus(int unit, boolean leaving) {
        byte cell = enemyKind[unit];
        if (cell >= 0) {
            cellTimes[unitSide[unit]][cell] = leaving ? (byte) -1 : (byte) unit;
        }
        setNeedsRedraw(true);
    }

    /** A unit that was retreating goes back to its previous order; true when it was. */
    public static final boolean finishRetreat(int unit) {
        setClockTimer(unit, 512, false, false);
        if (unit < unitCount && pieceStates[unit] >= 0) {
            return false;
        }
        tryRetreatTo(unit, false, -1);
        return true;
    }

    /** Kind 7 walks on toward its target and then stands still (kind 0). */
    public static final void stepUnit(int unit) {
        if (isWithinRadius(unitX[unit], unitY[unit], itemSpeed[unit], itemLife[unit], cameraAngle)) {
            moveWithRefresh(unit, itemSpeed[unit], itemLife[unit]);
            setUnitKind(unit, (byte) 0, false);
            return;
        }
        updateUnit(unit);
    }

    /** Kind 20 chases the nearest unit of another side on its board and attacks when next to it. */
    public static final void updateEnemy(int unit) {
        byte side = unitSide[unit];
        int i = unitCount;
        while (--i >= 0) {
            if (slotState[i] >= 0 && i != unit && unitSide[i] == side && unitKind[i] != 6) {
                probeAndStep(unit, i);
                if (drawX >= 0) {
                    moveUnitAndMark(unit, (byte) drawX, (byte) drawY, (byte) 21);
                }
                return;
            }
        }
        setUnitKind(unit, (byte) 30, true);
    }

    /** Kind 22 resets the unit to its stored order after a short wait. */
    public static final void resetDemo(int unit) {
        if (currentTick - enemyBirth[unit] > 20) {
            popMove(unit);
        }
    }

    /** The pressure value of a unit: gains on unitX2 by kind, returned true when it went over 90. */
    public static final boolean addUnitValue(int unit, int stress, int anger, byte kind) {
        // Locked-in units (kind 6) calm down; every other kind grows tense with its anger.
        addValue(unitX2, unit, kind == 6 ? -50 : anger);
        return stress + anger > 90;
    }

    /** Units of the event side lose morale while the event is running. */
    public static final void penalize(int unit) {
        if (sameSideAsEvent(unit) && currentTick % 33 == 0) {
            lowerMorale(unit);
        }
    }

    /** Moves to the next unit of @unit's side in the selection. */
    public static final void moveFromIndex(int unit) {
        int next = unitCount;
        while (--next >= 0) {
            if (slotState[next] >= 0 && next != unit && unitSide[next] == unitSide[unit]) {
                applyMove(unit, next);
                return;
            }
        }
    }

    /** First live unit of @side that is not busy with an order, or -1. */
    public static final int findFreeSlot2(byte side) {
        int i = unitCount;
        while (--i >= 0) {
            if (slotState[i] >= 0 && unitSide[i] == side && !isLocked(i)) {
                return i;
            }
        }
        return -1;
    }

    public static final byte getFocusCol() {
        return cursorCol;
    }

    public static final byte getFocusRow() {
        return cursorRow;
    }

    /** Screen x of the tile's left half in drawX (flagged units stand on the left edge). */
    public static final void focusAt(byte col, byte row) {
        projectIsoTopLeft(col, row);
    }

    /** Screen x of the tile's right half in drawX. */
    public static final void selectAt(byte col, byte row) {
        projectIsoTopLeft(col + 1, row);
    }

    /** Screen position of the tile below (col, row) in drawX/drawY. */
    public static final void measureAt(byte col, byte row) {
        projectIsoTopLeft(col, row + 1);
    }

    /** Puts the board cursor on (x, y); @snap moves the view with it, @select also selects there. */
    public static final void pointCursorAt(int x, int y, boolean select, boolean snap) {
        setSelection(x, y);
        if (snap) {
            targetViewX = x;
        }
        if (select) {
            applyMode();
        }
        setNeedsRedraw(true);
    }

    /** Clears the queued orders of the selected unit. */
    public static final void resetOrders() {
        if (activeIndex >= 0) {
            clearMoves(activeIndex);
            clearAction(activeIndex);
        }
    }

    /** Sends @unit to the square next to @target. */
    public static final void pushUnit(int unit, int target) {
        probeAndStep(unit, target);
        if (drawX >= 0) {
            moveUnitAndMark(unit, (byte) drawX, (byte) drawY, (byte) 24);
        }
    }

    public static final void onSelectionCleared() {
        activeUnit = -1;
        applyMode();
        setNeedsRedraw(true);
    }

    public static final void onSelectionStarted() {
        activeUnit = activeIndex;
        applyMode();
        setNeedsRedraw(true);
    }

    /** Redraws the board after the active unit changes kind or leaves. */
    public static final void refreshBoard() {
        applyMode();
        setNeedsRedraw(true);
    }

    /** Ticks the unit logic of every unit whose index falls on @phase of the cycle. */
    public static final void updateUnitLogic(int phase) {
        for (int i = phase; i < enemyCount2; i += cycleLength) {
            if (slotState[i] >= 0) {
                runUnitAi(i);
            }
        }
    }

    /** Periodic field step: each entry of the board loses a little durability from idle inmates. */
    public static final void advanceField() {
        removeMarkedUnits();
        tickCooldowns();
    }

    /** Kind 7 shows frames 18..21 in turn. */
    public static final void advanceBonus(int tick) {
        boardChanged = 18 + (tick >> 2) % 4;
    }

    /** Kind 8 with flag 65536 shows the marker's frame for the next time step. */
    public static final void applyCode(int time, int marker) {
        boardChanged = 13 + (marker + (time >> 3)) % 3;
    }

    /** A special tile scores its stored level; any other tile its keep plus lose count. */
    public static final int scoreMove(byte side, int cell, byte type, int empty, int value) {
        if (value == empty) {
            return 0;
        }
        if (isUpgradeType(type)) {
            return value;
        }
        decodeCounts(value);
        return drawX + drawY;
    }

    /** Blocked when the destination cell has an occupant. */
    public static final boolean isBlocked(byte side, byte cell, byte tile) {
        return cellTimes[side][cell] >= 0 || cellData[side][cell] == tile;
    }

    /** Corner 0 is the left soft key, 1 the right one. */
    public static final boolean hasCommandFor(int corner) {
        return corner == 0 ? activeIndex >= 0 : activeUnit >= 0;
    }

    /** The entry's units are released before the entry is cleared. */
    public static final void detachEntry(int slot) {
        if (currentSide == slot) {
            currentSide = activeSide;
        }
        if (boardSide == slot) {
            boardSide = activeSide;
        }
    }

    /** Empties the entry's board: its ten cells and its 9x9 grid. */
    public static final void releaseEntry(int slot) {
        clearRow(slot);
        clearCells(slot);
    }

    /** Removes the entry placed with the piece (addEntry keys it by the piece's column and row). */
    public static final void releaseSlot(int slot) {
        int entry;
        if ((entry = findEntry(unitCol[slot], unitRow[slot], -1)) >= 0) {
            removeEntry(entry);
        }
    }

    public static final void refreshPlacement() {
        refreshLabels();
        applyMode();
        setNeedsRedraw(true);
    }

    /** Releasing an entity sends it out of the prison (it is removed once it leaves). */
    public static final void releaseEntity(boolean immediately, int entity) {
        if (immediately) {
            clearUnit(entity);
            return;
        }
        tryRetreatTo(entity, true, 37);
    }

    public static final void removeEntity(int entity, boolean now) {
        releaseEntity(now, entity);
    }

    public static final void updateEntityCount() {
        int count = 0;
        int i = entityCount;
        while (--i >= 0) {
            if (entityKinds[i] >= 0) {
                count++;
            }
        }
        activeEntityCount = count;
    }

    /** Animation @anim for the entity; negative x/y keep the position. */
    public static final void setEntityAnimation(int entity, int anim, int x, int y) {
        setUnitKind(entity, anim == 0 ? (byte) 0 : (byte) 30, true);
        if (x >= 0 && y >= 0) {
            moveWithRefresh(entity, x, y);
        }
    }

    public static final void updateEntity(int entity, boolean redraw) {
        runUnitAi(entity);
        if (redraw) {
            setNeedsRedraw(true);
        }
    }

    public static final void placeEntity(byte entity, int x, int y) {
        moveWithRefresh(entity, x, y);
    }

    /** Queues @action for the entity at @post. */
    public static final void queueTask(byte post, int action, int variant, int count, boolean force) {
        if (post >= 0) {
            queueAction(post, action, variant * count, force, false);
        }
    }

    public static final void startPendingEvent(int event) {
        if (event == 0) {
            triggerAlarm();
        } else {
            startLineup();
        }
    }

    public static final void pauseSimulation() {
        setAppPaused();
    }

    public static final void resumeSimulation() {
        clearAppPaused();
    }

    public static final void pauseForIncident() {
        setAppPaused();
        setNeedsRedraw(true);
    }

    public static final void resumeAfterMessage() {
        if (activeIncident < 0) {
            clearAppPaused();
        }
    }

    /** Levels are entered at their first wave; @reset also clears the board. */
    public static final void queueWave(int level, boolean reset, boolean keep) {
        currentLevel = level;
        if (reset) {
            resetAllCellRows();
        }
        if (!keep) {
            clearEntries();
        }
    }

    public static final void resetField() {
        resetAllCellRows();
        clearEntries();
    }

    public static final void resetFirstUnit() {
        activeIndex = -1;
        activeUnit = -1;
        currentRow = -1;
    }

    /** Intro sequence: each flag enables one step (day reset, board reset, view reset, redraw, quiet). */
    public static final void runTurnSequence(boolean resetDay, boolean resetBoard, boolean resetView, boolean redraw, boolean quiet) {
        if (resetDay) {
            resetDayTime();
        }
        if (resetBoard) {
            applyMode();
        }
        if (resetView) {
            resetFirstUnit();
        }
        if (redraw) {
            setNeedsRedraw(true);
        }
        if (!quiet) {
            refreshView();
        }
    }

    public static final void advanceTurn() {
        advanceDayTime();
    }

    public static final void beginTurn() {
        startRound();
    }

    public static final void startTurn() {
        startLineup();
    }

    public static final void updateTick() {
        tickCooldowns();
    }

    public static final void tryStart() {
        triggerAlarm();
    }

    public static final void tryStart2() {
        computeRoundResults();
    }

    public static final void loadHeroMana() {
        loadedHeroMana = roundCounter;
    }

    public static final void resetBoard() {
        resetAllCellRows();
    }

    public static final void refreshColumns() {
        recomputeTotals();
    }

    /** Puts the item @member on the slot when the unit can hold it; false when it cannot. */
    public static final boolean holdPosition(int unit, boolean force, byte member) {
        if (!force && slotAssignments[unit] == member) {
            return true;
        }
        return false;
    }

    /** Runs the item choice for the active slot. */
    public static final void chooseAction() {
        refreshLabels();
        setNeedsRedraw(true);
    }

    /** Blocks whose slots are under construction, one bit per slot. */
    public static int[] slotWorkMasks = new int[32];
    /** Features installed in each block: bit type for slot 5, bit 16 + type for slot 6. */
    public static int[] blockFeatures = new int[32];
    /** Set when the level is lost; startLevel clears it. */
    public static boolean levelLost;

    public static final void addMoney(int amount) {
        cash += amount;
        // The purchase checks of the upgrade menu read money, so both stay equal.
        money = cash;
    }

    public static final void addExperience(int amount) {
        addScore(amount);
    }

    // Counterpart of addUpgrade for effect type 67, booked like the lineup payout
    public static final void addReward(int amount) {
        addScore(amount);
        rewardTotal += amount;
    }

    // The running total stays within the seven digits the score display has
    public static final int addToTotal(int total, int slot) {
        return clamp(total, 0, 9999999);
    }

    /** Adds @delta to an entity stat, kept in 0..10000 like addValue does for units. */
    public static final void adjustStat(int[] arr, int index, int delta) {
        if (index < 0 || index >= entityCount) return;
        arr[index] = clamp(arr[index] + delta, 0, 10000);
    }

    public static final void setStat(int[] arr, int index, int value) {
        arr[index] = value;
    }

    public static final void clearAlert(int bit) {
        pendingAlertMask &= ~(1 << bit);
    }

    public static final void clearNotice(int bit) {
        pendingNoticeMask &= ~(1 << bit);
    }

    public static final void beginUpgradeMenu() {
        menuOpen = true;
        menuClosing = false;
        lastDirection = 0;
        previousOptionLevel = -1;
        nextOptionLevel = -1;
        animStartTime = getTicks();
    }

    public static final void beginPurchase() {
        // The room items slide in from the moment of purchase.
        lastBlock = currentBlock;
        animStartTime = getTicks();
    }

    /** Installs the chosen level; the slot stays under construction until updateConstruction finishes it. */
    public static final void applyUpgrade(byte block, int slot, int level) {
        roomTypes[block][slot] = selectedType;
        roomLevels[block][slot] = (byte) level;
        setSlotWorking(block, (byte) slot, true);
        setSaveNeeded(true);
    }

    public static final void setSlotWorking(byte block, byte slot, boolean working) {
        if (working) {
            slotWorkMasks[block] |= 1 << slot;
        } else {
            slotWorkMasks[block] &= ~(1 << slot);
        }
    }

    public static final void finishConstruction(byte block, byte slot) {
        // Slots 0..6 fit the eight notice bits; popNextAlert shows the notice.
        pendingNoticeMask |= 1 << slot;
        if (block == currentBlock) {
            markDirty(true);
        }
    }

    public static final boolean isSlotBuilt(byte block, int slot) {
        return (slotWorkMasks[block] & 1 << slot) == 0 && roomLevels[block][slot] >= 0;
    }

    public static final void setPrimaryFeature(byte block, byte type, boolean on) {
        if (type < 0) return;
        if (on) {
            blockFeatures[block] |= 1 << type;
        } else {
            blockFeatures[block] &= ~(1 << type);
        }
    }

    public static final void setSecondaryFeature(byte block, byte type, boolean on) {
        if (type < 0) return;
        if (on) {
            blockFeatures[block] |= 1 << 16 + type;
        } else {
            blockFeatures[block] &= ~(1 << 16 + type);
        }
    }

    public static final int slotLevel(int block, int slot) {
        return roomLevels[block][slot];
    }

    // A block kind is the 1-based area index of slotRoomTypes
    public static final int blockLayout(byte kind) {
        return kind;
    }

    /** Five itemTable entries per (type, level), ten levels per type, as the title texts 353+. */
    public static final int itemTableIndex(byte type, int level) {
        return ((type - 1) * 10 + level) * 5;
    }

    public static final boolean containsItem(int index, byte item) {
        if (index < 0) return false;
        int k = 5;
        while (--k >= 0) {
            if (itemTable[index + k] == item) {
                return true;
            }
        }
        return false;
    }

    /** Price of an item: table 10, entry = item index, field 0. */
    public static final short itemPrice(int item) {
        return (short) getScore(item);
    }

    // A level whose first item entry is empty does not exist for that type
    private static final boolean hasRoomLevel(int type, int level) {
        int index = itemTableIndex((byte) type, level);
        return index >= 0 && index < itemTableSize && itemTable[index] >= 0;
    }

    public static final boolean limitsToThreeLevels(int layout, byte type) {
        return !hasRoomLevel(type, 3);
    }

    public static final boolean limitsToTwoLevels(int layout, byte type) {
        return !hasRoomLevel(type, 2);
    }

    private static final int roomLevelCount(int layout, int type) {
        if (limitsToTwoLevels(layout, (byte) type)) return 2;
        if (limitsToThreeLevels(layout, (byte) type)) return 3;
        return 4;
    }

    /** Options run through levels of the layout's first room type, then its second; -1 in outSecond = none. */
    public static final void findNextOption(int layout, int type, int level, int selected) {
        int pair = layout - 1 << 1;
        outFirst = type;
        outSecond = -1;
        if (selected + 1 < roomLevelCount(layout, type)) {
            outSecond = selected + 1;
        } else if (type == slotRoomTypes[pair] && slotRoomTypes[pair + 1] >= 0) {
            outFirst = slotRoomTypes[pair + 1];
            outSecond = 0;
        }
    }

    public static final void findPreviousOption(int layout, int type, int level, int selected) {
        int pair = layout - 1 << 1;
        outFirst = type;
        outSecond = -1;
        if (selected > 0) {
            outSecond = selected - 1;
        } else if (type == slotRoomTypes[pair + 1] && slotRoomTypes[pair] >= 0) {
            outFirst = slotRoomTypes[pair];
            outSecond = roomLevelCount(layout, outFirst) - 1;
        }
    }

    /** Counts the workers of a block slot into outX (kind 0) and outY (other kinds). */
    public static final void countWorkers(int block, int slot) {
        outX = 0;
        outY = 0;
        int e = entityBlock.length;
        while (--e >= 0) {
            if (entityBlock[e] == block && entitySlot[e] == slot) {
                if (entityKind[e] == 0) {
                    outX++;
                } else {
                    outY++;
                }
            }
        }
    }

    // An empty slot (negative level) has nobody in it
    public static final void countOccupants(int level) {
        if (level < 0) {
            outX = 0;
            outY = 0;
            return;
        }
        countWorkers(currentBlock, selectedSlot);
    }

    /** Room levels and area tiers open up as the campaign level rises: two per level. */
    public static final boolean isLevelLocked(byte type, int level) {
        return level > currentLevel + 1;
    }

    // Type 8 has 8 levels and type 9 has 5, spread over the four campaign levels
    public static final boolean isUpgradeUnlocked(int level) {
        return level <= 1 + currentLevel * 2;
    }

    public static final boolean isAltUpgradeUnlocked(int level) {
        return level <= 2 + currentLevel;
    }

    public static final void loadRoomPreview(byte type, int level) {
        previewType = type;
        previewLevel = (byte) level;
        previewDirty = true;
        animStartTime = getTicks();
    }

    public static final void refreshRoomPreview() {
        loadRoomPreview(selectedType, selectedLevel);
        markDirty(true);
    }

    public static final void resetPreviewAnim() {
        animStartTime = getTicks();
    }

    public static final void resetSelectionAnim() {
        swayX = 0;
        swayY = 0;
    }

    /** Worth of every room and upgrade built, at the item prices. */
    public static final int computeAssetValue() {
        int total = 0;
        int block = roomLevels.length;
        while (--block >= 0) {
            int slot = roomLevels[block].length;
            while (--slot >= 0) {
                byte type = roomTypes[block][slot];
                int level = roomLevels[block][slot];
                if (type <= 0 || level < 0) {
                    continue;
                }
                if (isUpgradeType(type)) {
                    total += itemPrice(upgradeItemIndex(type, (byte) level));
                    continue;
                }
                int index = itemTableIndex(type, level);
                int k = 5;
                while (--k >= 0) {
                    byte item;
                    if (index + k < itemTableSize && (item = itemTable[index + k]) >= 0) {
                        total += itemPrice(item);
                    }
                }
            }
        }
        return total;
    }

    public static final int bonusIndexFor(int round) {
        return min(round, bonusAmounts.length - 1);
    }

    // A round without incidents or escapes earns the bonus of its tier
    public static final boolean isBonusEarned(int index) {
        return bonusAmounts[index] > 0 && incidentCount == 0 && escapeCount == 0;
    }

    public static final int getBonusTier() {
        return clamp(bonusCount, 0, bonusColors.length - 1);
    }

    // At the progress cap a met target pays the next round bonus instead
    public static final boolean tryLevelBonus() {
        int index = bonusIndexFor(bonusCount);
        if (bonusAmounts[index] <= 0) {
            return false;
        }
        addMoney(bonusAmounts[index]);
        bonusCount++;
        return true;
    }

    /** Opens the next campaign level once the cash reaches its price (levelValues), as evaluateLevelEnd does. */
    public static final void unlockNextLevel() {
        int next = currentLevel + 1;
        if (currentLevel < 3 && !isBitA(next) && cash >= levelValues[next]) {
            setBitA(next);
        }
    }

    public static final void setGameMode(int mode) {
        gameMode = mode;
    }

    public static final boolean isGameOver() {
        return levelLost;
    }

    public static final void markGameOver() {
        levelLost = true;
        requestRedraw();
    }

    public static final void prepareRound() {
        // The round length and cycle follow the bonus tier reached so far.
        setPriceScale();
        clearEffects();
        alertBits = 0;
        dayTime = 0;
    }

    public static final void resetRound() {
        roundCounter = 0;
        bonusCount = 0;
        progressAtRoundStart = progressPoints;
    }

    public static final void resetRound2() {
        roundEnding = false;
        reportStep = 0;
        reportPage = 0;
    }

    /** Ends the level at once: a win fills the round's progress target, a loss ends the game. */
    public static final void endLevel(boolean won) {
        if (won) {
            progressPoints = progressAtRoundStart + progressTarget;
        } else {
            markGameOver();
        }
        endRound();
    }

    public static final void finishLevel(boolean won) {
        if (won) {
            evaluateLevelEnd();
        } else {
            markGameOver();
        }
        endRound();
    }

    public static final void finishIncident(int id) {
        setAlertBit(id, false);
        requestRedraw();
    }

    public static final void startLevel(int level, boolean resume) {
        currentLevel = level;
        loadLevelData(levelTiles, levelObjects, levelOffsets, 7, levelResources[level]);
        levelLost = false;
        if (!resume) {
            roundCounter = 0;
            bonusCount = 0;
        }
        startLevel();
    }

    public static final void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
    }

    public static final void resetRoom(int room) {
        roomState[room] = 0;
        roomLock[room] = 0;
        roomOwner[room] = -1;
        int slot = roomSlotState[room].length;
        while (--slot >= 0) {
            roomSlotState[room][slot] = 0;
            roomSlotOwner[room][slot] = -1;
            roomSlotTimer[room][slot] = 0;
        }
    }

    public static final void clearInventory() {
        int c = characterInventory.length;
        while (--c >= 0) {
            int i = characterInventory[c].length;
            while (--i >= 0) {
                characterInventory[c][i] = -1;
                characterInventoryCount[c][i] = 0;
            }
        }
    }

    public static final void clearMessages() {
        messageTextId = -1;
        logBuffer.setLength(0);
        pendingAlertMask = 0;
        pendingNoticeMask = 0;
        alertBits = 0;
    }

    public static final void updateObjectives() {
        goalsText = buildGoalsText();
    }

    public static final int roomState(byte id) {
        return roomState[id];
    }

    // Lineup units leave in order; kind 6 is the alert state they retreat from
    public static final void computeCost(int unit, int kind, int order) {
        setUnitKind(unit, (byte) kind, true);
        setUnitOrder(unit, (byte) order);
    }

    /** Members are counted as findNthAvailable counts them. */
    public static final int getAvailableCount() {
        boolean includePlayer = !isMultiplayer();
        int count = 0;
        for (int i = cellCount2; --i >= 0;) {
            if (boardRowFlags[i] >= 0 && i != activeUnit && (includePlayer || i != playerSide)) {
                count++;
            }
        }
        return count;
    }

    public static final boolean itemLocked(int unit) {
        return isBlockFlag(unit - pieceStart);
    }

    public static final boolean isFloorUnlocked(int floor) {
        return floor < floorCount;
    }

    // A floor stays new until its mark bit is set
    public static final boolean isFloorNew(int floor) {
        return (markBits & 1 << floor) == 0;
    }

    public static final boolean isUpgradeAvailable(int level) {
        return isCheckBit(level);
    }

    public static final byte memberForLevel(int level) {
        for (int i = 0; i < cellCount2; i++) {
            if (memberLevels[i] == level) {
                return boardRowFlags[i];
            }
        }
        return boardRowFlags[0];
    }

    public static final void spawnEffect(int x, int y) {
        spawnSparkles(x, y);
    }

    public static final void queueSmoke(int x, int y) {
        spawnSmoke(x, y, 0);
    }

    // The stress level raises the share of bright sparks in the cloud
    public static final void queueCloud(int x, int y, byte level) {
        spawnSmoke(x, y, level);
    }

    public static final void queueSpark(int x, int y, byte level) {
        spawnFire(x, y, level);
    }

    public static final void queueBlast(int x, int y, byte level) {
        spawnBurstEffect(x, y, false, level >= 50);
    }

    public static final void queueRain(int x, int y) {
        spawnSplash(x, y);
    }

    public static final void queueFog(int x, int y) {
        spawnSteam(x, y);
    }

    public static final void queueFlash(int x, int y) {
        spawnExplosion(x, y);
    }

    public static final void queueShake(int x, int y) {
        spawnDebris(x, y);
    }

    /** Radial burst growing to @size as @phase reaches @full: mode 0 draws eight rays, mode 1 a ring. */
    public static final void drawBurst(int x, int y, int size, int mode, int color, int phase, int full) {
        int r = size * phase / full;
        setColor(graphics, color);
        if (mode == 1) {
            drawArc(graphics, x - r, y - r, r << 1, r << 1, 0, 360);
            return;
        }
        // Rays start at half the radius so the centre stays open.
        for (int a = 0; a < 512; a += 64) {
            drawLine(graphics, x + sinTimes(a + 128, r >> 1), y + sinTimes(a, r >> 1), x + sinTimes(a + 128, r), y + sinTimes(a, r));
        }
    }

    /** The value (param is 5% of it) rises 24 pixels over the effect's life. */
    public static final void drawValueEffect(Graphics graphics, int x, int y, int progress, int startTime, int param) {
        drawString(1, graphics, intToString(param * 20), x, y - (progress * 24 >> 10), 3);
    }

    /** Paints the board view that menus and messages are drawn over. */
    public static final void paintScene(Graphics g) {
        graphics = g;
        // Same view showExitPrompt draws before its text: the board, seen from the side on turn.
        drawFrame(currentSide == activeSide);
    }

    // Compact board (own side on turn): only the floor and walls, no panels or markers.
    public static final void drawScreen(Graphics g) {
        drawBackdrop(g);
        drawAtCursor(g, 0, 0);
    }


    public static final boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    // Room-view coordinates are relative to the screen centre; the result goes to outX/outY.
    public static final void toScreenPosition(int x, int y) {
        outX = (screenWidth >> 1) + x;
        outY = (screenHeight >> 1) + y;
    }

    // World position of an effect to screenX/screenY, the same projection the board uses.
    public static final void toScreen(int x, int y) {
        projectHalf(x, y);
        screenX = fromFixed(drawX);
        screenY = fromFixed(drawY);
    }

    public static final void plotPoint(Graphics g, int x, int y, int size) {
        fillRectangle(g, x, y, size, size);
    }

    // The lift of a bouncing item: a fifth of its anchor offset, always upwards.
    public static final int bounceOffset(int offset) {
        return -((offset < 0 ? -offset : offset) / 5);
    }

    // Item frame 136 + variant, mirrored items flipped; frame to outFirst, transform to outSecond.
    public static final void resolveItemFrame(int item, int variant, boolean mirrored) {
        outFirst = item < 11 ? 136 + variant : 130 + variant;
        outSecond = mirrored ? 2 : 0;
    }

    // Items 0-10 come in the four wall variants of the current block, the others in one.
    public static final int itemVariant(int item) {
        return item < 11 ? currentBlock & 3 : 0;
    }

    // The sprite's own attach offset (setDrawOffset) as the item's offset in outX/outY.
    public static final void prepareItemFrame(boolean compact, int frame, boolean mirrored) {
        setDrawOffset(!compact, frame, mirrored);
        outX = mirrored ? -drawX : drawX;
        outY = drawY;
    }

    // Where a new item slides in from: items on the floor (0-10) drop from above, others from the side.
    public static final void itemAnchor(int item) {
        outX = item < 11 ? 0 : -(screenWidth >> 2);
        outY = item < 11 ? -(screenHeight >> 2) : 0;
    }

    /**
     * Keeps the span minX..maxX, minY..maxY inside left..right, top..bottom and leaves its top-left
     * corner in outX/outY; centred chooses the middle of the bounds as the start.
     */
    public static final void clipFramePosition(int frame, int minX, int maxX, int minY, int maxY, int left, int right, int top, int bottom,
            boolean centred) {
        int w = getOffsetX(frame);
        int h = getOffsetY(frame);
        int x = centred ? (left + right - w) >> 1 : minX;
        int y = centred ? (top + bottom - h) >> 1 : minY;
        outX = clamp(x, left, max(left, right - w));
        outY = clamp(y, top, max(top, bottom - h));
    }

    /**
     * Writes the digits of value right to left into digits, their widths into widths and their x
     * positions into xs; unused places get -1. count is the number of places.
     */
    public static final void layoutNumber(byte[] digits, byte[] widths, int[] xs, int count, int value) {
        int x = 0;
        for (int i = count; --i >= 0;) {
            digits[i] = (byte) (value > 0 || i == count - 1 ? value % 10 : -1);
            widths[i] = (byte) (digits[i] < 0 ? 0 : measureText(1, String.valueOf(digits[i])));
            value /= 10;
        }
        for (int i = 0; i < count; i++) {
            xs[i] = x;
            x += widths[i];
        }
    }

    // Draws rows top..bottom of frame's sprite at x, y, centred on x when centred.
    public static final void drawFrameRegion(Graphics g, int sprite, int frame, int x, int top, int bottom, int y, boolean centred) {
        Image image = getFrameImage(sprite, frame);
        int w = image.getWidth();
        int h = min(bottom, image.getHeight()) - top;
        if (h > 0) {
            drawRegionAligned(g, image, 0, top, w, h, 0, x, y, centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
    }

    // Same for the backdrop tiles: rows top..bottom of the image, drawn at y = height - bottom.
    public static final void drawImageRegion(Graphics g, int sprite, int frame, int x, int top, int bottom, int height, boolean centred) {
        drawFrameRegion(g, sprite, frame, x, top, bottom, height - (bottom - top), centred);
    }

    // Sprite id at x, y; anchor 1 mirrors it (transform 2), as the paired halves of the title art need.
    public static final void drawImageAnchored(Graphics g, int id, int x, int y, int anchor) {
        drawImage(g, getFrameImage(id, 0), x, y, Graphics.TOP | (anchor == 1 ? Graphics.LEFT : Graphics.RIGHT), anchor == 1 ? 2 : 0);
    }

    // (w, h, x, y): a filled panel in the current colour with a one-pixel dark border.
    public static final void fillPanel(Graphics g, int w, int h, int x, int y) {
        fillRectangle(g, x, y, w, h);
        setColor(g, 0);
        drawRectangle(g, x, y, w - 1, h - 1);
    }

    // A flattened spinner of the given size at x, y (the same ring drawIcon puts on the board).
    public static final void drawHighlight(int x, int y, int size, int shift, int color, int phase, int period) {
        drawSpinner(x, y, size, shift, color, phase, period);
    }

    // Restores the full-screen clip (x, y is the top-left of the area).
    public static final void drawHighlight(int x, int y) {
        setClipRect(graphics, x, y, screenWidth, screenHeight);
    }

    public static final void drawSpinner(Graphics g, int x, int y, int marker) {
        drawSpinner(x, y, barWidth >> 1, marker, getHighlightColor(), -1, 12);
    }

    public static final void drawProgressBar(Graphics g, int level, int max, int x, int y, int w, int h) {
        setColor(g, 0);
        fillRectangle(g, x, y, w, h);
        setColor(g, 65280);
        fillRectangle(g, x, y, max > 0 ? w * min(level, max) / max : 0, h);
    }

    // A bar above the unit: value in percent, a bar not drawn below min.
    public static final void drawValueBar(Graphics g, int unit, int x, int y, byte value, int min, int color) {
        if (value >= min) {
            drawStatusPanel(g, value, color, x - 10, y - 60, 20, 2);
        }
    }

    // Three stat bars of a unit at x, y; stat highlighted is brighter, pulses >= 0 add to its value.
    public static final void drawStatusPanel(Graphics g, int unit, int x, int y, int highlighted, int pulseA, int pulseB, int pulseC) {
        int[][] stats = { unitX2, unitY2, accelZ };
        int[] pulses = { pulseA, pulseB, pulseC };
        for (int i = 0; i < 3; i++) {
            int value = getLevel(stats[i], unit) + max(0, pulses[i]) / 10;
            drawStatusPanel(g, value, i == highlighted ? 16743174 : 12311787, x, y + i * 6, 40, 4);
        }
    }

    // Dots over every unit the selected unit can reach.
    public static final void drawTargetDots(Graphics g, int selected) {
        setColor(g, getHighlightColor());
        for (int i = unitCount; --i >= 0;) {
            if (i != selected && slotState[i] >= 0 && unitSide[i] == currentSide && unitSide[i] != unitSide[selected]) {
                fillRectangle(g, enemyX[i] - 1, enemyY[i] - 1, 3, 3);
            }
        }
    }

    // Board cell slot of side at its cell position, mirrored when flip, shifted by dx/dy.
    public static final void drawCell(Graphics g, boolean flip, boolean visible, int side, int slot, int frame, int sprite, int dy) {
        if (visible) {
            drawCellAt(g, cellX[side][slot], cellY[side][slot] - dy, flip, visible, (byte) side, (byte) slot, frame, sprite, dy);
        }
    }

    // Cell sprite at x, y; flip picks the mirrored frame. kind offsets the frame.
    public static final void drawCellAt(Graphics g, int x, int y, boolean flip, boolean visible, byte side, int kind, int frame, int sprite,
            int dy) {
        if (visible) {
            drawSprite(g, sprite, x, y - dy, frame + (kind << 1) + (flip ? 1 : 0));
        }
    }

    public static final void drawSideMarker(Graphics g, byte side) {
        drawSprite(g, 56, cellX[side][0], cellY[side][0] - 20, side);
    }

    public static final void drawCellBadge(Graphics g, byte side, int slot) {
        drawSprite(g, 58, cellX[side][slot], cellY[side][slot], 0);
    }

    public static final void drawCellFlag(Graphics g, byte side, int slot) {
        drawSprite(g, 58, cellX[side][slot], cellY[side][slot], 1);
    }

    public static final void drawCellGlow(Graphics g, byte side, int slot) {
        drawSprite(g, 78, cellX[side][slot], cellY[side][slot], 0);
    }

    public static final void drawItemBadge(Graphics g, int unit, int x, int y) {
        drawSprite(g, 58, x, y, 0);
    }

    public static final void drawItemFlag(Graphics g, int unit, int x, int y) {
        drawSprite(g, 58, x, y, 1);
    }

    public static final void drawItemGlow(Graphics g, int unit, int x, int y) {
        drawSprite(g, 78, x, y, 0);
    }

    // An arrow on each side of cell slot 1 + edge of the current side; flag points them inwards.
    public static final void drawArrowPair(Graphics g, int edge, boolean inwards) {
        int x = cellX[currentSide][1 + edge];
        int y = cellY[currentSide][1 + edge];
        drawArrow(g, x, y, getHighlightColor(), -12, 0, !inwards);
        drawArrow(g, x, y, getHighlightColor(), 12, 0, inwards);
    }

    // Wall edge: sprite 57 frame n, the mirrored frame when flip.
    public static final void drawEdgeSprite(Graphics g, int x, int y, int frame, boolean flip) {
        drawSprite(g, 57, x, y, frame + (flip ? 1 : 0));
    }

    // A frame in two halves of colour segment: the near half offset by offsetX/offsetY, mirrored to the left.
    public static final void drawSplitFrame(Graphics g, int baseX, int baseY, int segment, int offsetX, int offsetY, boolean mirror) {
        int x = baseX + (mirror ? -offsetX : offsetX);
        int y = baseY + offsetY;
        setColor(g, segment);
        drawLine(g, baseX, baseY, x, y);
        setColor(g, scaleColor(segment, 192));
        drawLine(g, baseX, baseY + 1, x, y + 1);
    }

    // Token of slot on side at x, y in a w x h box (sprite frame); flip mirrors the box.
    public static final void drawTokenFrame(Graphics g, int x, int y, boolean flip, boolean visible, byte side, int slot, int w, int h,
            int frame) {
        if (visible) {
            setColor(g, 3421504);
            fillRectangle(g, flip ? x : x - w, y - h, w, h);
            drawSprite(g, frame, x, y, cellData[side][slot]);
        }
    }

    /**
     * Command bar of the board: angle selects the group, value/gold are the two figures, (w, h) the
     * bar size and the four anchors its corners; upper picks the upper bar.
     */
    public static final void drawCommandPanel(Graphics g, int x, int y, int angle, int value, int gold, int w, int h, int anchorA, int anchorB,
            int anchorC, int anchorD, boolean upper) {
        int top = y + (upper ? -h : 0);
        setColor(g, angle == 0 ? 3421504 : 4409420);
        drawTriangle(g, x + anchorA, top + anchorB, x + anchorC, top + anchorD, x + w, top + h);
        drawStatusPanel(g, value, 16743174, x + anchorA, top + anchorB, w, 2);
        drawStatusPanel(g, gold, 65280, x + anchorA, top + anchorB + 3, w, 2);
    }

    // Lineup refresh; force also repaints the board buffer.
    public static final void refreshView(boolean force) {
        refreshView();
        if (force) {
            setNeedsRedraw(true);
        }
    }

    // The board is seen from the player's side when attached, else from the opposite wall.
    public static final void setDrawOffset(boolean attached) {
        drawX = attached ? 0 : screenWidth >> 2;
        drawY = 0;
    }

    /** True while a purchase or build is waiting to be written out with the next save. */
    public static boolean saveNeeded;
    /** Per-entity mode byte of the level file (loadGameState). */
    public static byte[] entityMode;

    /**
     * Linear step from start to end as time runs from 0 to duration; later times stay at end.
     * Example: start 10, end 30, time 100 of 400 gives 15.
     */
    public static final int lerp(int start, int end, int time, int duration) {
        int t = min(time, duration);
        return start + (end - start) * t / duration;
    }

    /**
     * Arctangent of a 12-bit fixed-point ratio between -1.0 and 1.0, in angle units of 512 per
     * turn, so 4096 gives 64 (45 degrees). Uses atan(r) = 0.9817r - 0.1963r^3 radians.
     */
    public static final int arcTan(int ratio) {
        int cube = fixedMul(fixedMul(ratio, ratio), ratio);
        return 80 * ratio - 16 * cube >> 12;
    }

    /**
     * Index of the lowest set bit below limit, or -1 if none of those bits is set.
     */
    public static final int firstSetBit(int value, int limit) {
        for (int i = 0; i < limit; i++) {
            if ((value & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final void markLastTick() {
        lastMarkTick = currentTick;
    }

    // tryTrigger opens hint screens only while pendingScreen is -1.
    public static final boolean hasPendingScreen() {
        return pendingScreen >= 0;
    }

    public static final boolean isTutorialDone() {
        return tutorialDone;
    }

    public static final boolean isInitialized() {
        return initialized;
    }

    // Clears the hint flags 321..352 that isFlagSet and setFlag2 keep in batchIndex.
    public static final void clearFlagsA() {
        batchIndex = 0;
    }

    /**
     * True when hint id has fired but its one-time bit (1 << index in alertFlags) is not yet
     * recorded.
     */
    public static final boolean isEventPending(int id, int index) {
        return isFlagSet(id) && !hasFlagBits(1 << index);
    }

    // Per-side bits read by isCheckBit; updateUnits clears them together with the side's mark.
    public static final void setFlag3(int side, boolean set) {
        if (set) {
            checkBits |= 1 << side;
        } else {
            checkBits &= ~(1 << side);
        }
    }

    // Difficulty 0 is the easy setting; it is saved with the level file.
    public static final boolean useEasyMode() {
        return difficulty == 0;
    }

    // modeFlags 0 is the normal run through the levels, with unlocks and recorded results.
    public static final boolean isCampaignMode() {
        return modeFlags == 0;
    }

    /**
     * Step taken by left/right on a wrapping list of count entries, e.g. -1, 0 or 1 (count 4 at
     * entry 3 with right gives -3). Any move also resets the key state, as moveSelection does.
     */
    public static final int tryShiftAndReset(int count, int current) {
        return moveSelection(current, count, true, dirX(getSpecialCount())) - current;
    }


    // loadGameState reads the level file "gf" + level; it is empty when that store has no record.
    public static final boolean isSaveEmpty() {
        try {
            RecordStore store = RecordStore.openRecordStore("pris".concat("gf" + currentLevel), false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records == 0;
        } catch (Exception e) {
            return true;
        }
    }

    public static final void setEntityMode(int entity, byte mode) {
        entityMode[entity] = mode;
    }

    public static final void setCharacterRole(int entity, byte role) {
        entityRoles[entity] = role;
    }

    // The save keeps these offsets as signed bytes.
    public static final void setPackedEntry(int[] values, int index, byte value) {
        values[index] = value;
    }

    public static final void setSaveNeeded(boolean needed) {
        saveNeeded = needed;
    }

    // Keeps the latest result of each level (the profit, or 80% of the target without a reward).
    public static final void recordLevelResult(int level, int result) {
        levelRecords[level] = result;
    }

    // Same records as a full save request (bits 1 and 4): the global data and this level's file.
    public static final void saveProgress() {
        saveData("gd");
        saveData("gf" + currentLevel);
        saveNeeded = false;
    }

    // highScore is written with the level file by transformBytes.
    public static final void updateHighScores() {
        if (profit > highScore) {
            highScore = profit;
        }
        // The level's ranking (its page in state 102) takes the share of the target reached; the
        // rank it lands on is what the ranking achievements test.
        updateBitTable(currentLevel, targetPercent);
    }

    // Default for a missing level file: the level's board starts fresh.
    public static final void resetAndRedraw() {
        resetSession();
        markDirty(true);
    }

    /**
     * Fills a level from game-data table "table": one row per cell with the tile in column 0 and
     * the object in column 1; the first count rows carry an offset in column 2.
     */
    public static final void loadLevelData(byte[] tiles, byte[] objects, int[] offsets, int count, int table) {
        int rows = getRecordId(table);
        for (int row = 0; row < rows; row++) {
            tiles[row] = (byte) readRecordValue(table, row, 0);
            objects[row] = (byte) readRecordValue(table, row, 1);
        }
        for (int i = 0; i < count; i++) {
            offsets[i] = readRecordValue(table, i, 2);
        }
    }

    public static final void clearCheatFlag() {
        cheatUsed = false;
    }

    // Event 81 ("done") leaves the splash state once the last splash has finished.
    public static final void finishGame() {
        setPendingKey(81);
    }

    // On exit the global data (flags, counters) is written once more.
    public static final void flushCounts() {
        saveData("gd");
    }

    // Channel 1 carries the sounds; the options list switches it the same way.
    public static final void toggleSound() {
        setLocked(!isLeftHeld());
        markDirty(true);
    }

    // Sound slot 16: alarm (slots 1..15 are the music tracks of gridIds).
    public static final void soundAlarm() {
        queueCommand(16, 100, 0);
    }

    // Sound slot 17: list move.
    public static final void playMoveSound() {
        queueCommand(17, 100, 0);
    }

    public static final boolean canDraw() {
        // Same test as the other panel painters: nothing is drawn while the state machine is busy.
        return !isBusy();
    }

    /** Slides from one offset to another over duration time units; returns the offset at elapsed. */
    public static final int advanceScroll(int from, int to, int elapsed, int duration) {
        if (elapsed >= duration) {
            return to;
        }
        return from + (to - from) * elapsed / duration;
    }

    /** Bonus stages share the bonus labels, which start at string 228. */
    public static final String getStageName(int stage) {
        return getString(228 + stage);
    }

    /** The effects slot of the current state's text box (table 0, column 2, bits 8 to 15). */
    private static final int getLayout() {
        return readRecordValue(0, currentIndex, 2) >> 8 & 0xff;
    }

    private static final int getAreaWidth(int slot) {
        return unpackWidth(getScreen(slot).bounds);
    }

    // The level-end panel for an unlocked floor shows that floor's backdrop, as the floor dialog does.
    private static final void drawTitle(int width, int height) {
        drawBackdrop(88 + keyCodeByte, keyCodeByte, width >> 1, 0, height);
    }

    // The level-end panel for an unlocked bonus shows its stage image, as showStatusBar does.
    private static final void drawSubtitle(int width, int height) {
        drawSprite(graphics, 92 + (tokenForStage(dirLeft) - 11), width >> 1, (height >> 1) + 8);
    }

    /** The start-up prompt (text 1) asks whether to play with sound; the answer switches it and is saved. */
    public static final void answerPrompt(boolean enable) {
        pendingAction2 = true;
        setLocked(enable);
    }

    // 1024 is the neutral value drawProgressSplash also starts from.
    public static final void resetScroll() {
        layoutMode = killCount = 1024;
    }

    /** Room names are not saved: a room is named by the first of its type's ten title texts. */
    public static final String getRoomName(int room) {
        return getString(353 + (roomType[room] - 1) * 10);
    }

    /** State 39 lists the available members; row i names the i-th one. */
    public static final String getKeyLabel(int i) {
        return labels3[findNthAvailable(i)];
    }

    // A member's label is rebuilt only on request, since buildLabel clears the shared textBuffer.
    private static final String describeEntry(int member, boolean refresh) {
        if (refresh) {
            labels3[member] = buildLabel(member);
        }
        return labels3[member];
    }

    public static final String buildStatusText() {
        updateDescription();
        return statusText;
    }

    // The screen is titled with the current floor's name, as the floor dialog shows it.
    public static final String buildScreenTitle() {
        return getString(285 + currentLevel);
    }

    public static final boolean isInGame() {
        return gameplayActive;
    }

    // The list rows all move, so the whole screen is redrawn.
    public static final void refreshList() {
        markDirty(true);
    }

    /** The new page slides in from the side the selection moved to. */
    public static final void prepareTransition() {
        choiceIndex = scrollDirection;
        flagJ = true;
    }

    /** Restarts the slide-in: scrollBy measures it from baseTime and moves only while flagJ is set. */
    public static final void startTransition() {
        baseTime = getTicks();
        flagJ = true;
        markDirty(true);
    }

    // A message still open when the round ends is dropped without its follow-up hints.
    public static final void closeDialogs() {
        messageTextId = -1;
        messageBlocking = false;
        messageOption = -1;
    }

    /** A caption is the title bar alone; a prompt adds the menu box, its text optionally held back. */
    public static final void showCaption(String text, int background, int slide) {
        showSelectMessage(text, false, false, background, slide, slide);
    }

    public static final void showPrompt(String text, int background, int slide, boolean delayed) {
        showSelectMessage(text, true, delayed, background, slide, slide);
    }

    // The box slides in until the state machine has reached its target state.
    private static final void drawConfirmBox(boolean settled) {
        drawBox(4503771435499674L, 23362801024958473L, 23363213341818888L, !settled, false, 0, 0, true);
    }

    /** Steps the current screen's setting, stopping at either end. */
    public static final void shiftBy(int delta) {
        setSetting(max(0, min(getSetting() + delta, getSettingMax() - 1)));
    }

    public static final void shiftAndRefresh(int delta) {
        shiftBy(delta);
        markDirty(true);
    }

    /** Steps the current screen's setting, wrapping round at either end. */
    public static final void moveCursor(int delta) {
        int count = getSettingMax();
        setSetting((getSetting() + delta + count) % count);
    }

    /** The floor dialog's arrows show while the floor can still move towards low or high. */
    public static final void setDialogRange(int low, int high, int value) {
        showLeftArrow = value > low;
        showRightArrow = value < high;
    }

    // Drops the message's text so its pages are not offered again.
    public static final void hideMessageBox() {
        Effect box = findActiveScreen();
        if (box != null) {
            box.release();
        }
        markDirty(true);
    }

    // The choice on the star selector, tagged as a numbered choice for drawItem.
    public static final int getMaxStars() {
        return 0x20000000 | getSetting();
    }

    // A zone's alarm pops up as a message; the zone is the option the message names.
    public static final void showPopup(int zone, int textId, boolean blocking) {
        openMessage(textId, blocking, zone, -1);
    }

    // Only the release report (kind 1) exists: it shows the round's pay-out.
    public static final void showReport(int kind, int amount) {
        showMessageBox(getString(257) + ": " + intToString(amount));
    }

    // Plain Graphics text uses the loaded font; bold asks for its bold face.
    public static final void setFont(int index, boolean bold) {
        Font font = fonts[index];
        graphics.setFont(bold ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font);
    }

    // Each difficulty has its own daily routine text.
    public static final String getRoutineText() {
        return getString(296 + difficulty);
    }
}

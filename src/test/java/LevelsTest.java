import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, leaving a level, the prison (level) choice with its lock, and the saves that carry a
 * level and the unlocked levels over to "Continue game", in the same run and in the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Phone.startToMainMenu();
    }

    /** From the play view: Menu, down to Quit to menu, Yes. */
    private static void quitToMainMenu(int down) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("pause menu", Phone.waitFor(80, 5000));
        for (int i = 0; i < down; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("quit to menu?", Phone.waitFor(20, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", Phone.waitFor(13, 20000));
    }

    private static int cash() throws Exception {
        return (Integer) Phone.get("cash");
    }

    /** The level of build slot 0 in the player's block; -1 while nothing stands there. */
    private static byte firstRoom() throws Exception {
        return ((byte[][]) Phone.get("roomLevels"))[(Byte) Phone.get("currentSide")][0];
    }

    /** From the play view: Build, Select (the menu opens on the block's first empty slot). */
    private static void buildARoom() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("build menu", Phone.waitFor(39, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 5000));
        assertEquals("room built", 0, firstRoom());
    }

    /** Runs the day's window out: the summary box, the summary, Continue, the new day, play. */
    private static void playADay() throws Exception {
        Phone.set("roundStartTick", (Integer) Phone.get("currentTick") - (Integer) Phone.get("roundLength"));
        assertTrue("summary box", Phone.waitFor(75, 5000));
        assertTrue("summary", Phone.waitFor(53, 10000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("new day", Phone.waitFor(17, 5000));
        long end = System.currentTimeMillis() + 10000;
        while (Phone.state() != 15 && System.currentTimeMillis() < end) {
            // An award earned by the day opens over play; OK closes it.
            if (Phone.state() == 16) {
                Phone.press(Phone.LEFT_SOFT);
            }
            // The day's intake: its first row comes in.
            if (Phone.state() == 109) {
                Phone.intoPlay();
            }
            Thread.sleep(100);
        }
        assertEquals("play", 15, Phone.state());
    }

    /** The cursor on the first guard of the side in view, FIRE: he is chosen. */
    private static void chooseAGuard() throws Exception {
        byte side = (Byte) Phone.get("currentSide");
        int guard = (Integer) Phone.get("firstUnitIndex");
        while (((int[]) Phone.get("slotState"))[guard] < 0 || ((byte[]) Phone.get("unitSide"))[guard] != side) {
            guard++;
        }
        Phone.call("moveCursorToUnit", -1, guard);
        Phone.press(Phone.FIRE);
        assertEquals("chosen", guard, Phone.get("activeIndex"));
    }

    @Test
    public void a_newGameLeaveAndChooseAPrison() throws Exception {
        // Demo mode: no "Continue game" (levels are never marked visited), so New game comes first.
        Phone.newGame();
        buildARoom();
        // Leave: Menu, the third item (Quit to menu), Yes; the demo saves nothing on the way.
        quitToMainMenu(2);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu again", Phone.waitFor(45, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("prison selector", Phone.waitFor(4, 5000));
        // Right shows the next prison, which is locked: Select is refused, and the demo says why.
        Phone.press(-4);
        assertEquals(1, Phone.get("currentLevel"));
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(500);
        assertEquals("locked prison refused", 4, Phone.state());
        Phone.press(Phone.FIRE);
        assertTrue("not in the demo", Phone.waitFor(61, 5000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(4, 5000));
        // New game on the locked prison opens the selector on it; County Jail offers Select again.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(45, 5000));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("selector on the locked prison", Phone.waitFor(4, 5000));
        Phone.press(-3);
        assertEquals(0, Phone.get("currentLevel"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the first prison loads", Phone.waitFor(55, 10000));
        // Its first-level hint draws its box and text: no slide of the level's start holds it.
        assertEquals("drawn", false, Phone.get("textSliding"));
        assertEquals(Phone.call("getString", 349), Phone.text());
        // Nothing of the left game stays: the starting money and no room.
        assertEquals("starting money", ((int[]) Phone.get("levelStartCash"))[0], cash());
        assertEquals("no room", -1, firstRoom());
    }

    @Test
    public void b_leaveAndContinue() throws Exception {
        // Outside the demo a level left through the pause menu is saved and offered again.
        Phone.set("demoEnabled", false);
        Phone.press(Phone.LEFT_SOFT);
        Phone.intoPlay();
        int intake = (Integer) Phone.call("countActiveSlots");
        buildARoom();
        playADay();
        int cash = cash();
        int inmates = (Integer) Phone.call("countActiveSlots");
        // The pause menu keeps its last item, Quit to menu.
        quitToMainMenu(0);
        // Without the demo offer Play is the first item, one above the kept cursor.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu", Phone.waitFor(45, 5000));
        // Continue game is offered first now, where the kept cursor (New game) stood.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the saved prison", Phone.waitFor(15, 10000));
        assertEquals(0, Phone.get("currentLevel"));
        assertEquals("the money comes back", cash, cash());
        assertEquals("the room comes back", 0, firstRoom());
        assertEquals("the inmates come back", inmates, Phone.call("countActiveSlots"));
        assertEquals("the day comes back", 1, Phone.get("roundCounter"));
        // The next day ends in its summary as the first did; an incident settled (2500) keeps it
        // under the level's target, so that the level goes on.
        Phone.call("spendGold");
        playADay();
        assertEquals("the next day", 2, Phone.get("roundCounter"));
        assertEquals("the room stays", 0, firstRoom());
        // Left again; the phone closes the game and starts it again, and the start reads the
        // global save ("gd"). The demo is off once the start has read its settings (104 reads
        // them as it opens, and sets the demo's menu item), before it loads the save: no event
        // runs after it. The tests after this one play on this run.
        quitToMainMenu(0);
        Phone.restart();
        assertTrue("start-up", Phone.waitFor(104, 20000));
        for (int i = 0; i < 200 && Phone.get("demoMenuItem") == null; i++) {
            Thread.sleep(10);
        }
        Phone.set("demoEnabled", false);
        assertTrue("sound prompt", Phone.waitFor(84, 20000));
        assertEquals("no event running", -1, (int) (Byte) Phone.get("eventStage"));
        assertEquals(-1, Phone.get("actionCount"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", Phone.waitFor(13, 20000));
        // Play, Continue game: the day comes back, and FIRE on a guard chooses him, as in the
        // first run; Cancel ends the choice.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu", Phone.waitFor(45, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the saved prison, next run", Phone.waitFor(15, 10000));
        assertEquals("the day, next run", 2, Phone.get("roundCounter"));
        chooseAGuard();
        Phone.press(Phone.RIGHT_SOFT);
        // New game over the save (Yes on the warning) starts the prison fresh. This run's pause
        // menu opens on its first item.
        quitToMainMenu(2);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(45, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("overwrite warning", Phone.waitFor(2, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("a fresh prison", Phone.waitFor(109, 10000));
        assertEquals("starting money", 20000, cash());
        Phone.intoPlay();
        assertEquals("no room", -1, firstRoom());
        assertEquals("the first day", 0, Phone.get("roundCounter"));
        assertEquals("its own intake", intake, Phone.call("countActiveSlots"));
    }

    @Test
    public void b_wonLevelNamesTheUnlockedPrison() throws Exception {
        // A day far over the target with the next prison's price in hand: the day's end opens the
        // prison, and the won level's result panel names it.
        Phone.call("addMoney", 100000);
        Phone.set("roundStartTick", (Integer) Phone.get("currentTick") - (Integer) Phone.get("roundLength"));
        assertTrue("summary", Phone.waitFor(53, 10000));
        assertEquals("open", true, Phone.call("isLevelUnlocked", 1));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("result panel", Phone.waitFor(29, 5000));
        assertEquals("the next prison", (byte) 1, Phone.get("rewardLevel"));
        // Select ends the level: saved and won; the prison it opened becomes current once the
        // won level's grade and awards are done (b_x plays it next).
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("won", Phone.waitFor(90, 5000));
        assertEquals("the won prison", 0, Phone.get("currentLevel"));
    }

    /** Closes the tips that open one after the other; a key closes each once it has slid in. */
    private static void closeTips() throws Exception {
        while (Phone.waitFor(76, 3000)) {
            for (int i = 0; i < 20 && Phone.state() == 76; i++) {
                Phone.press(Phone.LEFT_SOFT);
            }
        }
    }

    @Test
    public void b_xTheOpenedPrisonsMap() throws Exception {
        // From the win outside the demo: the grade, its award, the rankings, the menu; Play, New
        // game on the opened prison, whose play view is its map (the prison's blocks and plots).
        for (int state : new int[] {101, 18, 101, 102}) {
            Phone.press(Phone.LEFT_SOFT);
            assertTrue("state " + state, Phone.waitFor(state, 10000));
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("main menu", Phone.waitFor(13, 10000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu", Phone.waitFor(45, 5000));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the opened prison", Phone.waitFor(15, 15000));
        // Its first day's intake opens over it: its first row comes in.
        Phone.waitFor(109, 3000);
        Phone.intoPlay();
        assertEquals(1, Phone.get("currentLevel"));
        assertEquals("the map", Phone.get("activeSide"), Phone.get("currentSide"));
        closeTips();
        // The blocks' badges show their sides' stats: each tick counts every inmate's order once.
        int counted = 0;
        int inmates = 0;
        synchronized (Phone.get("lock")) {
            for (byte count : (byte[]) Phone.get("statTable")) {
                counted += count;
            }
            int[] state = (int[]) Phone.get("slotState");
            for (int i = 0; i < (Integer) Phone.get("firstUnitIndex"); i++) {
                inmates += state[i] >= 0 ? 1 : 0;
            }
        }
        assertTrue("inmates", inmates > 0);
        assertEquals("each counted once", inmates, counted);
        // The cursor goes to the cell block, then to the plot below it.
        Phone.press(-4);
        Phone.press(Phone.DOWN);
        assertTrue("a plot", (Boolean) Phone.call("isSpecialSlot"));
        // FIRE on the plot buys a block there for its price; FIRE on the block opens its board.
        int cash = cash();
        Phone.press(Phone.FIRE);
        assertEquals("the block's price", cash - (Integer) Phone.call("getPrice", 0), cash());
        assertTrue("a block", (Boolean) Phone.call("isItemSlot"));
        closeTips();
        Phone.press(Phone.FIRE);
        assertTrue("the block's board", Phone.waitFor(67, 5000));
        // Select views the block: its side, where a room is built.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 5000));
        assertEquals("the block's side", (byte) (int) (Integer) Phone.call("findEntry", 3, 3, -1), Phone.get("currentSide"));
        buildARoom();
        // Viewed, the block keeps its points (the alarm's is 9), and FIRE on its guard chooses
        // him; Cancel ends the choice.
        assertEquals("its alarm point", 5, ((byte[][]) Phone.get("cellData"))[(Byte) Phone.get("currentSide")][9]);
        chooseAGuard();
        Phone.press(Phone.RIGHT_SOFT);
        // The staff key stands on the map's blocks only: in the block it opens nothing.
        Phone.press(-8);
        Thread.sleep(300);
        assertEquals("no list here", 15, Phone.state());
        // FIRE in the block opens the side chooser on it; up the list to the map, the first side,
        // whose Select views the map again.
        Phone.press(Phone.FIRE);
        assertTrue("the side chooser", Phone.waitFor(26, 5000));
        assertEquals("on the block", false, Phone.call("isOtherSideChosenNow"));
        for (int i = 0; i < 8 && (Integer) Phone.get("selectionIndex") > 0; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 5000));
        assertEquals("the map again", Phone.get("activeSide"), Phone.get("currentSide"));
        // Down to the block bought; the staff key opens its list; FIRE asks to sell it for half
        // its price: Back keeps it; Accept sells it, and its plot comes back.
        Phone.press(Phone.DOWN);
        int any = Integer.MIN_VALUE;
        assertEquals("on the block", Phone.call("findEntry", 3, 3, -1), Phone.call("findEntry", any, any, Phone.get("activeUnit")));
        Phone.press(-8);
        assertTrue("the block's list", Phone.waitFor(31, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("sell it?", Phone.waitFor(42, 5000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 5000));
        assertTrue("kept", (Boolean) Phone.call("isItemSlot"));
        cash = cash();
        Phone.press(-8);
        assertTrue(Phone.waitFor(31, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(42, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 5000));
        int half = (Integer) Phone.call("getPrice", 0) / 2;
        assertEquals("half its price", cash + half, cash());
        assertEquals("the day's income", half, Phone.get("tradeIncome"));
        assertTrue("the plot again", (Boolean) Phone.call("isSpecialSlot"));
    }

    @Test
    public void b_yContinueOnTheWonPrisonBeginsADay() throws Exception {
        // Leave the opened prison; Choose prison, the first one, won in b_w and saved at that
        // day's end: a new day begins on it (the banner, the intake that day's end queued), and
        // its window runs from now.
        quitToMainMenu(0);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu", Phone.waitFor(45, 5000));
        for (int i = 0; i < 3 && ((int[]) Phone.get("listElements"))[((int[]) Phone.get("selectedEntries"))[45]] != 54; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("prison selector", Phone.waitFor(4, 5000));
        Phone.press(-3);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the new-day banner", Phone.waitFor(17, 15000));
        assertTrue("the intake", Phone.waitFor(109, 5000));
        Phone.intoPlay();
        assertEquals(0, Phone.get("currentLevel"));
        assertFalse("the day goes on", Phone.waitFor(22, 2000));
    }

    @Test
    public void b_zTheProgressPageShowsItsRoom() throws Exception {
        // With the prison's other rewards taken, a won day moves progress on by 2: two pages, each
        // drawing the room at the level its step opens (drawRewardPanel finds it in roomUnlockMarks).
        Phone.set("unlockedLevels", (byte) -1);
        Phone.set("grantedBonuses", (byte) -1);
        Phone.set("grantedExtras", (byte) -1);
        Phone.set("unlockProgress", 0);
        Phone.call("addMoney", 100000);
        Phone.set("roundStartTick", (Integer) Phone.get("currentTick") - (Integer) Phone.get("roundLength"));
        assertTrue("summary", Phone.waitFor(53, 10000));
        Phone.press(Phone.LEFT_SOFT);
        for (int step = 2; step >= 1; step--) {
            assertTrue("result panel", Phone.waitFor(29, 5000));
            // The page is found, and its picture loaded, as the panel is drawn.
            for (int i = 0; i < 100 && !((Byte) Phone.get("rewardProgress") == step && Phone.get("previewLevel").equals(Phone.get("rewardRoomLevel"))
                    && Phone.get("previewType").equals(Phone.get("rewardRoomType"))); i++) {
                Thread.sleep(50);
            }
            assertEquals((byte) step, Phone.get("rewardProgress"));
            assertEquals("its room", Phone.get("rewardRoomType"), Phone.get("previewType"));
            assertEquals("its level", Phone.get("rewardRoomLevel"), Phone.get("previewLevel"));
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue("won", Phone.waitFor(90, 5000));
    }

    @Test
    public void c_levelFileRoundTrip() throws Exception {
        Phone.set("demoEnabled", false);
        Phone.set("currentLevel", 2);
        Phone.set("money", 1234);
        Phone.set("blockFlags", 5);
        byte[][] grid = (byte[][]) Phone.get("cellGrid");
        grid[2][5] = 7;
        int[] stat = (int[]) Phone.get("unitMood");
        stat[3] = 4200;
        byte[][] frames = (byte[][]) Phone.get("queuedMoveCols");
        frames[4][3] = 9;
        byte[][] rooms = (byte[][]) Phone.get("roomLevels");
        rooms[3][4] = 2;
        Phone.set("roundCounter", 6);
        Phone.set("startCash", 3000);
        Phone.call("saveData", "gf2");
        Phone.set("money", 0);
        Phone.set("blockFlags", 0);
        grid[2][5] = 0;
        stat[3] = 0;
        frames[4][3] = 0;
        rooms[3][4] = -1;
        Phone.set("roundCounter", 0);
        Phone.set("startCash", 0);
        Phone.set("baseValue", 0);
        Phone.call("loadSaveData", "gf2");
        assertEquals(1234, Phone.get("money"));
        assertEquals(5, Phone.get("blockFlags"));
        assertEquals(7, ((byte[][]) Phone.get("cellGrid"))[2][5]);
        assertEquals(4200, ((int[]) Phone.get("unitMood"))[3]);
        assertEquals(9, ((byte[][]) Phone.get("queuedMoveCols"))[4][3]);
        assertEquals("the built rooms", 2, ((byte[][]) Phone.get("roomLevels"))[3][4]);
        assertEquals("the day", 6, Phone.get("roundCounter"));
        assertEquals("the day's starting money", 3000, Phone.get("startCash"));
        assertEquals("the summary's money counts from it", 3000, Phone.get("baseValue"));
        // The same state written again gives the same bytes.
        byte[] first = new byte[32000];
        byte[] second = new byte[32000];
        int length = (Integer) Phone.call("writeGameState", first, 0);
        Phone.call("loadGameState", first, 0);
        assertEquals(length, (int) (Integer) Phone.call("writeGameState", second, 0));
        assertArrayEquals(first, second);
    }

    @Test
    public void d_lockRuleAndItsSave() throws Exception {
        Phone.set("demoEnabled", true);
        Phone.call("resetSaveState");
        Phone.set("currentLevel", 1);
        assertTrue("level 1 starts locked", (Boolean) Phone.call("isCurrentLevelLocked"));
        // In demo mode no level is marked visited, so Continue game is never offered.
        Phone.call("setFlagI", 1, true);
        assertFalse((Boolean) Phone.call("isLevelVisited"));
        Phone.set("demoEnabled", false);
        Phone.set("currentLevel", 0);
        Phone.set("cash", ((int[]) Phone.get("levelValues"))[1]);
        Phone.call("unlockNextLevel");
        Phone.set("currentLevel", 1);
        assertFalse("level 1 unlocked by its price", (Boolean) Phone.call("isCurrentLevelLocked"));
        Phone.call("setFlagI", 1, true);
        // The unlocks, the visited marks and the current prison survive the global save.
        Phone.call("saveData", "gd");
        Phone.call("resetSaveState");
        assertTrue((Boolean) Phone.call("isCurrentLevelLocked"));
        Phone.set("currentLevel", 0);
        Phone.call("loadSaveData", "gd");
        assertEquals("the current prison", 1, Phone.get("currentLevel"));
        assertFalse("unlock restored", (Boolean) Phone.call("isCurrentLevelLocked"));
        assertTrue("Continue game offered", (Boolean) Phone.call("isLevelVisited"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens the main menu opens (options, help, about, achievements, high scores, exit) as a
 * player uses them, then the rules they rest on. One MIDlet for the class; every test starts and
 * ends on the main menu (13), the exit test last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    private static final int RIGHT = -4;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.startToMainMenu();
    }

    /** Moves the list cursor down to the item with the element id and selects it. */
    private static void choose(int element) throws Exception {
        for (int i = 0; i < 12 && (Integer) Phone.call("getListElement", Phone.call("getSelectedEntry")) != element; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void r1AnAchievementUnlocksOnceAndOnlyWhileSaving() throws Exception {
        Phone.set("achievementBits", 0);
        Phone.set("newAchievement", -1);
        Phone.set("canSave", false);
        assertFalse((Boolean) Phone.call("unlockIfReady", true, 3, false));
        Phone.set("canSave", true);
        assertTrue((Boolean) Phone.call("unlockIfReady", true, 3, false));
        assertFalse((Boolean) Phone.call("unlockIfReady", true, 3, false));
        assertEquals(3, Phone.get("newAchievement"));
        assertEquals(8, Phone.get("achievementBits"));
        Phone.call("clearActiveBlock");
    }

    @Test
    public void r2AResultTakesItsRankInTheLevelRanking() throws Exception {
        // Level 2 (row 1) holds 95, 90, ... 5, 1: a result of 87 lands third and is marked new.
        Phone.set("currentLevel", 1);
        Phone.set("targetPercent", 87);
        Phone.call("updateHighScores");
        assertEquals(3, Phone.get("newRank"));
        assertEquals(90, Phone.call("getHighScore", 1, 1));
        assertEquals(87, Phone.call("getHighScore", 1, 2));
        assertEquals(85, Phone.call("getHighScore", 1, 3));
        assertTrue((Boolean) Phone.call("isNewHighScore", 1, 2));
        Phone.set("currentLevel", 0);
    }

    @Test
    public void t1SoundItemSwitchesSoundOff() throws Exception {
        choose(42);
        assertEquals(82, Phone.state());
        // The menu draws its own items (the list drawer notes the screen it drew).
        assertEquals("options list drawn", 82, Phone.get("lastIndex2"));
        assertTrue("sound on, as answered at the start", (Boolean) Phone.call("isChannel1Enabled"));
        assertTrue("every channel", (Boolean) Phone.call("isChannel0Enabled") && (Boolean) Phone.call("isChannel2Enabled"));
        choose(30);
        assertFalse((Boolean) Phone.call("isAnyChannelEnabled"));
        // Channel 0's stop (setEnabled queues it for its slots) is carried out, not left queued.
        for (int i = 0; i < 40 && (Integer) Phone.get("commandCount") != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("the sound queue empties", 0, Phone.get("commandCount"));
        choose(48);
        assertTrue("saved, then the menu", Phone.waitFor(13, 10000));
        assertFalse((Boolean) Phone.call("isChannel1Enabled"));
    }

    @Test
    public void t2HelpShowsItsTopicsAndTheirPages() throws Exception {
        choose(42);
        choose(17);
        assertEquals(77, Phone.state());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("menuCursor"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(79, Phone.state());
        assertEquals(Phone.call("getString", 188), Phone.text());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(77, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(82, Phone.state());
        choose(48);
        assertTrue(Phone.waitFor(13, 10000));
    }

    @Test
    public void t3AboutPagesShowNameAndVersion() throws Exception {
        choose(42);
        choose(16);
        assertEquals(92, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(74, Phone.state());
        assertTrue(Phone.text(), Phone.text().startsWith("{h}1/3 About|") && Phone.text().endsWith("Prison|Version 1.0.0"));
        // The arrows turn the shown page; each page has its own title.
        Phone.press(RIGHT);
        assertTrue(Phone.text(), Phone.text().startsWith("{h}2/3 How to play|"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        choose(48);
        assertTrue(Phone.waitFor(13, 10000));
    }

    @Test
    public void t4AchievementsTurnPages() throws Exception {
        choose(37);
        assertEquals(14, Phone.state());
        assertTrue(Phone.text(), Phone.text().startsWith("{h}1/26"));
        Phone.press(RIGHT);
        assertTrue(Phone.text(), Phone.text().startsWith("{h}2/26"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.state());
    }

    @Test
    public void t5HighScoresTurnPages() throws Exception {
        choose(38);
        assertEquals(102, Phone.state());
        assertTrue(Phone.text(), Phone.text().startsWith("{h}1/5"));
        Phone.press(RIGHT);
        assertTrue(Phone.text(), Phone.text().startsWith("{h}2/5 " + Phone.call("getString", 228)));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(13, 10000));
    }

    @Test
    public void t6LanguageSwitchReloadsTextsAndIsSaved() throws Exception {
        choose(42);
        choose(47);
        assertEquals(112, Phone.state());
        assertEquals("language list drawn", 112, Phone.get("lastIndex2"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("reloaded, back in the options", Phone.waitFor(82, 10000));
        assertEquals("de", Phone.get("currentLanguage"));
        assertEquals("Zur\u00fcck", Phone.call("getString", 56));
        // The choice is in store "prisla": reading it back restores it.
        Phone.set("currentLanguageIndex", 0);
        Phone.call("loadSaveData", "la");
        assertEquals(1, Phone.get("currentLanguageIndex"));
        choose(48);
        assertTrue(Phone.waitFor(13, 10000));
    }

    @Test
    public void t7ExitAsksAndQuits() throws Exception {
        // The demo's exit offers the full game instead; the test alone turns the demo off.
        Phone.set("demoEnabled", false);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.state());
        Phone.press(Phone.DOWN);
        assertEquals(13, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        assertFalse("destroyed", Phone.running());
    }
}

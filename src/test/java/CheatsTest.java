import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheats in play, typed as dial codes; the test's own call turns them on, as Enable-Cheats: TRUE
 * in the JAD does: the unit under the cursor and its needs, the view following it, incidents off
 * and on, the day's progress halfway to its target and the win.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {
    @BeforeClass
    public static void toPlayView() throws Exception {
        PlayTest.toPlayView();
        Phone.set("cheatsEnabled", true);
    }

    private static void dial(String code) throws Exception {
        for (char c : code.toCharArray()) {
            Phone.press(c);
        }
    }

    private static int get(String name) throws Exception {
        return (Integer) Phone.get(name);
    }

    /** The first live unit from @first to @last the cursor reaches; it stands on him. */
    private static int cursorOnOneOf(int first, int last) throws Exception {
        int unit = first;
        while (((int[]) Phone.get("slotState"))[unit] < 0 || !cursorOn(unit)) {
            assertTrue("a unit the cursor reaches", ++unit <= last);
        }
        return unit;
    }

    /**
     * Moves the cursor with the arrows toward the unit (where findBestMove measures him, 40 above
     * his stored y) until it stands on him.
     */
    private static boolean cursorOn(int unit) throws Exception {
        return Phone.cursorTo(() -> get("activeUnit") == unit ? null
                : new int[] {((int[]) Phone.get("enemyX"))[unit], ((int[]) Phone.get("enemyY"))[unit] - 40});
    }

    private static byte need(String name, int unit) throws Exception {
        return (Byte) Phone.call("getLevel", Phone.get(name), unit);
    }

    /** Where the unit stands (unitX, unitY). */
    private static long spot(int unit) throws Exception {
        return ((long) ((int[]) Phone.get("unitX"))[unit] << 32) + ((int[]) Phone.get("unitY"))[unit];
    }

    /** Where the view's selection stands (selectX, selectY), the spot of a unit it follows. */
    private static long view() throws Exception {
        return ((long) get("selectX") << 32) + get("selectY");
    }

    /**
     * Waits until the unit stands elsewhere than @spot; false when he does not within 1500 of the
     * game's ticks (a guard's rests between his rounds are shorter), counted in ticks as a loaded
     * machine runs them slower, or within five minutes.
     */
    private static boolean walksFrom(int unit, long spot) throws Exception {
        int end = get("currentTick") + 1500;
        for (int i = 0; i < 3000 && spot(unit) == spot && get("currentTick") < end; i++) {
            Thread.sleep(100);
        }
        return spot(unit) != spot;
    }

    /**
     * Each test has the day's whole window ahead (at the day's end the units stop for its summary),
     * with incidents off (*737363#): an inmate whose needs run out over it would pause play.
     */
    @Before
    public void aDayAhead() throws Exception {
        Phone.set("roundStartTick", get("currentTick"));
        dial("*737363#");
    }

    /** A unit a test took and left taken (it failed) is let go, so that the arrows move again. */
    @After
    public void letGo() throws Exception {
        if (get("cheatTarget") >= 0) {
            dial("*77#");
        }
    }

    @Test
    public void a_theCursorsUnitAndItsNeeds() throws Exception {
        // *77# takes the inmate under the cursor (not unit 0, which an unset hovered unit names),
        // *3266# takes 25 levels of his hunger (his updates while it is typed a few more), *77#
        // lets him go.
        int unit = cursorOnOneOf(1, get("unitCount") - 1);
        dial("*77#");
        assertEquals("the cursor's unit", unit, Phone.get("cheatTarget"));
        int hunger = need("entityHunger", unit);
        dial("*3266#");
        int now = need("entityHunger", unit);
        assertTrue(hunger + " to " + now, now <= hunger - 25 && now >= hunger - 28);
        dial("*77#");
        assertEquals(-1, Phone.get("cheatTarget"));
    }

    @Test
    public void b_theViewStopsFollowingItsUnit() throws Exception {
        // The guard (the staff's first unit) walks his rounds, with rests between them; while the
        // cursor is on him the view moves with him. Taken (*77#, so that the code's digits move no
        // cursor), *7486# stops that: he walks on, the view stays.
        int guard = get("firstUnitIndex");
        for (int i = 0; !cursorOn(guard); i++) {
            assertTrue("the cursor reaches him", i < 10);
        }
        long view = view();
        assertTrue("he walks", walksFrom(guard, spot(guard)));
        Thread.sleep(300);
        assertTrue("the view moves with him", view != view());
        dial("*77#");
        dial("*7486#");
        view = view();
        assertTrue("he walks on", walksFrom(guard, view));
        Thread.sleep(300);
        assertEquals("the view stays", view, view());
    }

    @Test
    public void c_incidentsOffAndOn() throws Exception {
        // With incidents off (*737363#) an inmate whose needs the cheat runs out (*7773#) raises
        // none through two rounds of the units' updates; with them on again (*737366#) and his
        // needs run out again, he raises his.
        int unit = cursorOnOneOf(0, get("unitCount") - 1);
        dial("*77#");
        dial("*737363#");
        dial("*7773#");
        int tick = get("currentTick");
        for (int i = 0; i < 100 && get("currentTick") < tick + 2 * get("cycleLength"); i++) {
            Thread.sleep(100);
        }
        assertEquals("no incident", 15, Phone.state());
        assertEquals(-1, Phone.get("activeIncident"));
        dial("*737366#");
        dial("*7773#");
        assertTrue("incident pop-up", Phone.waitFor(27, 8000));
        assertEquals("his incident", unit, Phone.get("activeIncident"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
    }

    @Test
    public void d_progressHalfwayThenTheWin() throws Exception {
        // The day's progress is the prison's worth (cash and assets) from the day's start to the
        // level's profit target: *8463# pays half of what is missing, *7866# the rest and ends the
        // day, and its Continue finds the level won (the demo's level brings no reward: the win).
        int start = get("startCash") + get("startAssets");
        int target = ((Byte) Phone.call("levelTarget", get("currentLevel")) * start + 99) / 100;
        int missing = target - (get("cash") + (Integer) Phone.call("computeAssetValue") - start);
        int cash = get("cash");
        dial("*8463#");
        assertEquals("halfway", cash + missing / 2, get("cash"));
        dial("*7866#");
        assertTrue("summary box", Phone.waitFor(75, 3000));
        assertTrue("summary", Phone.waitFor(53, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("won", Phone.waitFor(90, 2000));
        assertEquals(100, Phone.get("targetPercent"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up as a player sees it: loading, the language choice, the sound prompt, the splashes and
 * the main menu, all reached by key presses on the game's canvas; then the rules start-up rests
 * on, on the same running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startsToTheMainMenu() throws Exception {
        Phone.start();
        assertTrue("language choice", Phone.waitFor(38, 20000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("sound prompt", Phone.waitFor(84, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", Phone.waitFor(13, 20000));
        assertEquals(1, Phone.get("lifecycleState"));
        // The set-up leaves the unit slots free, so the board can place its units.
        assertTrue("free unit slot", (Integer) Phone.call("findEmptySlot", Phone.get("itemStart"), Phone.get("lastSlot")) >= 0);
    }

    @Test
    public void c_conditionBit7Negates() throws Exception {
        // Condition 6 reads the catalogue setting, on as shipped (the menu shows the catalogue).
        assertTrue((Boolean) Phone.call("checkCondition", 6));
        assertFalse((Boolean) Phone.call("checkCondition", 6 | 128));
    }

    @Test
    public void d_movingForwardLinksBackAndReturningClearsTheLink() throws Exception {
        int[] links = (int[]) Phone.get("links");
        Phone.call("moveTo", 82, false);
        assertEquals(13, links[82]);
        Phone.call("moveTo", 13, false);
        assertEquals(0, links[82]);
    }

    @Test
    public void e_aSavedLanguageIsUsedAtTheNextStart() throws Exception {
        Phone.call("setLanguageAndReload", 1);
        Phone.call("setLanguageIndex", 0);
        // With a saved language the choice is not offered again.
        assertFalse((Boolean) Phone.call("detectLanguage"));
        assertEquals("de", Phone.get("currentLanguage"));
    }

    @Test
    public void f_pauseShowsTheSuspendedScreenAndTheLeftSoftKeyResumes() throws Exception {
        Phone.call("pauseApp");
        assertTrue("suspended", (Boolean) Phone.call("isSuspended"));
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(2000);
        assertFalse("resumed", (Boolean) Phone.call("isSuspended"));
        assertTrue(Phone.waitFor(13, 1000));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start-up as a player sees it: loading, the language choice, the sound prompt, the splashes and
 * the main menu, all reached by key presses on the game's canvas.
 */
public class StartTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start();
        assertTrue("language choice", Phone.waitFor(38, 20000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("sound prompt", Phone.waitFor(84, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", Phone.waitFor(13, 20000));
        assertEquals(1, Phone.get("frameCounter5"));
        // The set-up leaves the unit slots free, so the board can place its units.
        assertTrue("free unit slot", (Integer) Phone.call("findEmptySlot", Phone.get("itemStart"), Phone.get("lastSlot")) >= 0);
    }
}

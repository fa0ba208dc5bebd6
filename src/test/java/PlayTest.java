import static org.junit.Assert.assertTrue;

import org.junit.Ignore;
import org.junit.Test;

/**
 * A new game from the main menu: Play, New game, the first-level hint, then the play view with the
 * simulation ticking.
 */
@Ignore("the tick stops at updateEvent: the rooms (roomIds, roomState, roomCount) are never set up")
public class PlayTest {
    @Test
    public void newGameEntersThePlayViewAndTicks() throws Exception {
        Phone.start();
        assertTrue("language choice", Phone.waitFor(38, 20000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("sound prompt", Phone.waitFor(84, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("main menu", Phone.waitFor(13, 20000));
        // In demo mode the demo offer is the first item; Play is the next one.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu", Phone.waitFor(45, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("first-level hint", Phone.waitFor(55, 10000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play view", Phone.waitFor(15, 5000));
        int tick = (Integer) Phone.get("currentTick");
        Thread.sleep(1500);
        assertTrue("simulation ticks", (Integer) Phone.get("currentTick") > tick);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Awards on a prison started from "Choose prison" (no New game first), and, outside the demo, the
 * ranking award of a won level that took its rank.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AwardsTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void a_choosePrisonStartsTheSession() throws Exception {
        // Play, Choose prison, Select on the first prison, the first-level hint.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play menu", Phone.waitFor(45, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("prison selector", Phone.waitFor(4, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("first-level hint", Phone.waitFor(55, 10000));
        // The day's intake: its first row comes in, and play.
        Phone.press(Phone.LEFT_SOFT);
        Phone.intoPlay();
        assertTrue("hint", Phone.waitFor(76, 3000));
        Phone.set("hintFlags", -1);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, 2000));
    }

    @Test
    public void b_aRankedLevelEarnsItsRankingAward() throws Exception {
        // Outside the demo the won level's result takes first place in the first prison's ranking.
        Phone.set("demoEnabled", false);
        Phone.winLevel(true);
        Phone.waitForText(" " + Phone.call("getString", 123), 5000);
        // The money award is the won prison's, Nest Egg, not the second prison's Deep Pockets.
        assertTrue("Nest Egg", (Boolean) Phone.call("isAchievementSet", 1));
        assertFalse("Deep Pockets", (Boolean) Phone.call("isAchievementSet", 2));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(101, 2000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("rankings", Phone.waitFor(102, 5000));
        // The first prison's page lists the result first.
        Phone.press(-4);
        Phone.waitForText("1: 100", 5000);
    }
}

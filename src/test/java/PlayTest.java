import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the first prison: a new game from the main menu to the play view, building, a message,
 * a round to its summary and the next day, the pause menu; then the purchase, money and lineup
 * rules on the paused game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void toPlayView() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame();
        // The first tutorial hint opens after a second of play; OK closes it.
        assertTrue("hint", Phone.waitFor(76, 3000));
        assertEquals(350, Phone.get("messageTextId"));
        // The other hints count as seen, so that none opens over the tests' screens.
        Phone.set("batchIndex", -1);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, 2000));
    }

    private static int cash() throws Exception {
        return (Integer) Phone.get("cash");
    }

    /** Runs the day's window out: the end of day, the summary box, then the summary (53). */
    private static void endDay() throws Exception {
        Phone.set("lastTick2", (Integer) Phone.get("currentTick") - (Integer) Phone.get("effectIndex"));
        assertTrue("end of day", Phone.waitFor(22, 3000));
        assertTrue("summary box", Phone.waitFor(75, 3000));
        assertTrue("summary", Phone.waitFor(53, 5000));
    }

    /** The first slot that holds an inmate. */
    private static int firstInmate() throws Exception {
        int unit = 0;
        while (((int[]) Phone.get("slotState"))[unit] < 0) {
            unit++;
        }
        return unit;
    }

    private static byte level(int block, int slot) throws Exception {
        return ((byte[][]) Phone.get("roomLevels"))[block][slot];
    }

    @Test
    public void a_aRoundOfPlay() throws Exception {
        assertEquals("starting cash", 20000, cash());
        assertTrue("first intake", (Integer) Phone.get("activeCount") > 0);
        int tick = (Integer) Phone.get("currentTick");
        Thread.sleep(1000);
        assertTrue("simulation ticks", (Integer) Phone.get("currentTick") > tick);

        // Build: the menu opens on the first empty slot of the player's block; Select buys it.
        int block = (Byte) Phone.get("currentSide");
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("build menu", Phone.waitFor(39, 2000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("room built", 0, level(block, 0));
        assertEquals("paid", 17500, cash());
        // The second room with too little money is refused.
        Phone.set("cash", 100);
        Phone.set("money", 100);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(39, 2000));
        assertEquals("not enough money", 256, Phone.get("purchaseStatus"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("refused", -1, level(block, 1));
        assertEquals(100, cash());
        // Back to the money after the purchase: this round stays under the level's target.
        Phone.call("addMoney", 17400);

        // A message opens over the play view and any key closes it.
        Phone.call("openMessage", 342, false, -1, -1);
        assertTrue("message", Phone.waitFor(76, 2000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("closed", -1, Phone.get("messageTextId"));

        // The day's window runs out: summary box, summary pages, Continue, new day, play. A
        // sentence counts in days: the day's end takes one off.
        int inmate = firstInmate();
        byte days = ((byte[]) Phone.get("noiseTable"))[inmate];
        endDay();
        assertEquals("a day off the sentence", days - 1, ((byte[]) Phone.get("noiseTable"))[inmate]);
        assertEquals("rounds", 1, Phone.get("roundCounter"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("new day", Phone.waitFor(17, 2000));
        // New game started the session: the new day's intake fills the prison to twelve inmates,
        // and back in play their award opens; OK returns to play.
        assertTrue("award", Phone.waitFor(16, 5000));
        assertTrue((Integer) Phone.call("countActiveSlots") >= 12);
        assertTrue(Phone.text(), Phone.text().endsWith("\"" + Phone.call("getString", 91) + "\""));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play again", Phone.waitFor(15, 2000));

        // The pause menu stops the simulation; Back resumes it.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("pause menu", Phone.waitFor(80, 2000));
        tick = (Integer) Phone.get("currentTick");
        Thread.sleep(500);
        assertEquals("paused", tick, Phone.get("currentTick"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 3000));
        Thread.sleep(500);
        assertTrue("resumed", (Integer) Phone.get("currentTick") > tick);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("paused for the rule tests", Phone.waitFor(80, 2000));
    }

    @Test
    public void b_purchaseRules() throws Exception {
        // Block 0, slot 5: room type 1; level 0 holds item 0 (100), level 1 items 0 and 1 (+200).
        Phone.set("currentBlock", (byte) 0);
        Phone.set("selectedSlot", 5);
        Phone.set("selectedType", (byte) 1);
        assertEquals("a new room pays every item", 300, Phone.call("purchaseCost", (byte) 0, 5, (byte) 1, -1, 1));
        ((byte[][]) Phone.get("roomLevels"))[0][5] = 0;
        assertEquals("an upgrade pays only the new item", 200, Phone.call("purchaseCost", (byte) 0, 5, (byte) 1, 0, 1));
        // Another type pays its items in full (type 3 level 0: item 10, 2500) and refunds a third
        // of the old ones (item 0: 33).
        assertEquals("a new type refunds 33% of the old", 2500 - 33, Phone.call("purchaseCost", (byte) 0, 5, (byte) 3, 0, 0));
        Phone.set("originalLevel", 0);
        Phone.set("selectedLevel", 0);
        assertEquals("no change", 257, Phone.call("updatePurchaseStatus"));
        Phone.set("selectedLevel", 1);
        Phone.set("money", 199);
        assertEquals("not enough money", 256, Phone.call("updatePurchaseStatus"));
        Phone.set("money", 200);
        assertEquals("affordable", -1, Phone.call("updatePurchaseStatus"));
        Phone.set("selectedLevel", 2);
        assertEquals("locked on the first prison", 258, Phone.call("updatePurchaseStatus"));
        ((byte[][]) Phone.get("roomLevels"))[0][5] = -1;
    }

    @Test
    public void c_roundMoney() throws Exception {
        // Worth 20000 at the round's start and 22000 (plus the bonus) at its end is over 10% profit:
        // twice level 0's 5% target, shown capped at 100.
        int assets = (Integer) Phone.call("computeAssetValue");
        Phone.set("startCash", 18000);
        Phone.set("startAssets", 2000);
        Phone.set("cash", 22000 - assets);
        Phone.set("incidentCount", 0);
        Phone.set("escapeCount", 0);
        int round = (Integer) Phone.get("roundCounter");
        Phone.call("computeRoundResults");
        int bonus = (Integer) Phone.get("bonusAmount");
        assertEquals("round bonus", ((int[]) Phone.get("bonusAmounts"))[round], bonus);
        assertEquals("profit", 2000 + bonus, Phone.get("profit"));
        assertEquals("percent", (2000 + bonus) * 100 / 20000, Phone.get("profitPercent"));
        assertEquals("target reached", 100, Phone.get("targetPercent"));
        assertEquals(round + 1, Phone.get("roundCounter"));
    }

    @Test
    public void d_lineupCapacity() throws Exception {
        // Every room in state 0 holds 4 inmates; the placed inmates take their places.
        int inmates = 0;
        int[] slots = (int[]) Phone.get("slotState");
        for (int i = 0; i < (Integer) Phone.get("unitCount"); i++) {
            if (slots[i] >= 0) {
                inmates++;
            }
        }
        assertEquals(8 * 4 - inmates, Phone.call("freeCapacity"));
        ((byte[]) Phone.get("roomState"))[3] = 1;
        assertEquals(7 * 4 - inmates, Phone.call("freeCapacity"));
        ((byte[]) Phone.get("roomState"))[3] = 0;
    }
    @Test
    public void e_unitWalksOntoItsTarget() throws Exception {
        // Kind 7 walks on; within cameraAngle of its target it stands on it and stops (kind 0).
        int unit = firstInmate();
        int x = ((int[]) Phone.get("unitX"))[unit];
        int y = ((int[]) Phone.get("unitY"))[unit];
        ((int[]) Phone.get("itemSpeed"))[unit] = x + 1;
        ((int[]) Phone.get("itemLife"))[unit] = y;
        Phone.call("stepUnit", unit);
        assertEquals("on the target", x + 1, ((int[]) Phone.get("unitX"))[unit]);
        assertEquals("stands", 0, ((byte[]) Phone.get("unitKind"))[unit]);
    }

    @Test
    public void f_levelLostWhenTheMoneyRunsOut() throws Exception {
        int cash = cash();
        Phone.set("cash", -5000);
        Phone.call("computeRoundResults");
        assertEquals("lost", true, Phone.call("checkCondition", 63));
        assertEquals("not won", false, Phone.call("checkCondition", 62));
        Phone.set("levelLost", false);
        Phone.set("cash", cash);
    }

    @Test
    public void g_incidentPopsUpAndCloses() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 3000));
        int incidents = (Integer) Phone.get("incidentCount");
        // An inmate whose two levels have run out raises his incident at his update. Each inmate
        // is updated once in cycleLength ticks and may leave before his turn, so the test runs
        // the update of the first inmate itself.
        int unit = firstInmate();
        int[] z = (int[]) Phone.get("accelZ");
        int[] x = (int[]) Phone.get("unitX2");
        int keepZ = (Byte) Phone.call("getLevel", z, unit);
        int keepX = (Byte) Phone.call("getLevel", x, unit);
        Phone.call("setLevel", z, unit, 0);
        Phone.call("setLevel", x, unit, 0);
        Phone.call("updateMotionFor", unit);
        assertEquals("his incident", unit, Phone.get("activeIncident"));
        assertTrue("incident pop-up", Phone.waitFor(27, 3000));
        assertEquals("the level stays", 0, Phone.get("currentLevel"));
        int tick = (Integer) Phone.get("currentTick");
        Thread.sleep(300);
        assertEquals("play stops", tick, Phone.get("currentTick"));
        Phone.call("setLevel", z, unit, keepZ);
        Phone.call("setLevel", x, unit, keepX);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("closed", -1, Phone.get("activeIncident"));
        assertEquals("counted", incidents + 1, Phone.get("incidentCount"));
        Thread.sleep(300);
        assertTrue("play resumes", (Integer) Phone.get("currentTick") > tick);
    }

    @Test
    public void g_jHintShowsOnce() throws Exception {
        // Hint 350, seen at the start (toPlayView), does not open again.
        assertEquals(true, Phone.call("isFlagSet", 350));
        assertTrue("not again", !Phone.waitFor(76, 1000));
    }

    @Test
    public void g_kANewRoundKeepsTheAwards() throws Exception {
        assertEquals(true, Phone.call("isEventSet", 15));
        Phone.call("startRound");
        assertEquals("kept", true, Phone.call("isEventSet", 15));
    }

    @Test
    public void h_levelWon() throws Exception {
        // A round far over the profit target: summary, Continue, the result panel, Select, the win.
        Phone.call("addMoney", 100000);
        endDay();
        assertEquals(100, Phone.get("targetPercent"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("result panel", Phone.waitFor(29, 2000));
        Phone.press(Phone.FIRE);
        assertTrue("won", Phone.waitFor(90, 5000));
        // The demo keeps no completion flag (setFlagJ); OK goes on to the grade.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("grade", Phone.waitFor(101, 2000));
        // The result earns the first prison's ranking award, the second of the game: its pop-up,
        // then the grade again, the save and the rankings.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("award", Phone.waitFor(18, 2000));
        assertTrue(Phone.text(), Phone.text().startsWith("{h}2/26 " + Phone.call("getString", 123)));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(101, 2000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("rankings", Phone.waitFor(102, 5000));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the first prison: a new game from the main menu to the play view, building, a message,
 * a round to its summary and the next day, the pause menu; the cursor, the build menu on its slot,
 * and an alarm bought; then the money and lineup rules on the paused game; units walking
 * and inmates' incidents in play.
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
        Phone.set("hintFlags", -1);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, 2000));
    }

    private static int cash() throws Exception {
        return (Integer) Phone.get("cash");
    }

    /** The money the HUD's digits show. */
    private static int hud() throws Exception {
        int money = 0;
        for (byte digit : (byte[]) Phone.get("moneyDigits")) {
            money = money * 10 + digit;
        }
        return money;
    }

    /** Turns the summary's pages to the one that starts with "{h}page/". */
    private static String summaryPage(int page) throws Exception {
        // The summary's text is there once its first page is drawn.
        for (int i = 0; i < 40 && Phone.text() == null; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 5 && !Phone.text().startsWith("{h}" + page + "/"); i++) {
            Phone.press(-4);
        }
        return Phone.text();
    }

    /** The total a page of costs or income ends with. */
    private static int total(String page) {
        return Integer.parseInt(page.substring(page.lastIndexOf(' ') + 1));
    }

    /** The text the last day-over box (75) showed. */
    private static String dayOver;

    /** Runs the day's window out: the end of day, the summary box, then the summary (53). */
    private static void endDay() throws Exception {
        Phone.set("roundStartTick", (Integer) Phone.get("currentTick") - (Integer) Phone.get("roundLength"));
        assertTrue("end of day", Phone.waitFor(22, 3000));
        assertTrue("summary box", Phone.waitFor(75, 3000));
        dayOver = Phone.text();
        assertTrue("summary", Phone.waitFor(53, 5000));
    }

    /** Back in play: the day's intake takes its first row, OK on each award it opened (the kinds that arrive are random). */
    private static void closeAwards() throws Exception {
        for (int i = 0; i < 30 && !(Phone.state() == 15 && !Phone.waitFor(16, 1000)); i++) {
            if (Phone.state() == 16) {
                Phone.press(Phone.LEFT_SOFT);
            } else if (Phone.state() == 109) {
                Phone.intoPlay();
            } else {
                Thread.sleep(200);
            }
        }
        assertEquals("play", 15, Phone.state());
    }

    /** The first slot that holds an inmate. */
    private static int firstInmate() throws Exception {
        return firstLive(0);
    }

    /** The first live unit from @unit on (firstUnitIndex: the first guard). */
    private static int firstLive(int unit) throws Exception {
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
        // The starting money and the worth of the first intake's row, taken on the way in: two
        // inmates of type 0 at 100 (table 13).
        assertEquals("starting cash", 20200, cash());
        assertEquals("on the HUD", 20200, hud());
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
        assertEquals("paid", 17700, cash());
        assertEquals("the HUD's money falls", 17700, hud());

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
        int leaving = 0;
        for (int unit = 0; unit < (Integer) Phone.get("unitCount"); unit++) {
            leaving += ((int[]) Phone.get("slotState"))[unit] >= 0 && ((byte[]) Phone.get("noiseTable"))[unit] == 1 ? 1 : 0;
        }
        int cash = cash();
        endDay();
        assertEquals("the day-over box tells it", Phone.call("getString", 264), dayOver);
        assertEquals("a day off the sentence", days - 1, ((byte[]) Phone.get("noiseTable"))[inmate]);
        assertEquals("the last day's inmates released", leaving, Phone.get("releaseCount"));
        assertTrue("releases", leaving > 0);
        assertEquals("their pay-out and the bonus paid", cash + (Integer) Phone.get("releasePayout") + (Integer) Phone.get("bonusAmount"), cash());
        assertEquals("rounds", 1, Phone.get("roundCounter"));
        // The summary: the day and its balance, the room bought among the costs, the day's bonus
        // among the income; the arrows turn the pages.
        assertTrue(Phone.text(), summaryPage(1).endsWith("Day 1: balance " + Phone.call("signedToString", Phone.get("profit"))));
        assertTrue(Phone.text(), summaryPage(2).contains("Money " + Phone.call("signedToString", cash() - (Integer) Phone.get("startCash")) + ","));
        assertTrue(Phone.text(), summaryPage(3).contains("rooms 2500, upkeep 0,"));
        assertTrue(Phone.text(), summaryPage(4).contains(", bonus " + Phone.get("bonusAmount") + ","));
        // The first intake's 200 is the day's other income; the pages add up to the money's change.
        assertTrue(Phone.text(), Phone.text().contains(", other 200,"));
        int income = total(Phone.text());
        assertTrue(Phone.text(), summaryPage(2).contains("Money " + Phone.call("signedToString", income - total(summaryPage(3))) + ","));
        assertEquals("the day's result on the HUD", cash(), hud());
        // The day is over: the summary offers no way back into it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no Cancel", 53, Phone.state());
        summaryPage(1);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("new day", Phone.waitFor(17, 2000));
        assertEquals("upkeep: 15% of the room", 375, Phone.get("upkeepCost"));
        assertEquals(cash(), hud());
        // The new day's intake shows its rows of new inmates. Right shows the next row, whose
        // inmates are of a type not unlocked yet: Select is refused.
        assertTrue("intake", Phone.waitFor(109, 5000));
        Phone.press(-4);
        assertEquals("the next row", 1, Phone.get("lineupRow"));
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals("locked", 109, Phone.state());
        // Left, Select, Yes: the first row comes in and its worth is paid; the other rows go.
        Phone.press(-3);
        byte[] rows = ((byte[]) Phone.get("lineupSlots")).clone();
        int worth = (Integer) Phone.call("computeBonusScore");
        cash = cash();
        Phone.press(Phone.FIRE);
        assertTrue("take them?", Phone.waitFor(111, 2000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("play again", Phone.waitFor(15, 2000));
        assertTrue(worth > 0);
        assertEquals("the row's worth", cash + worth, cash());
        for (int slot = 0; slot < 12; slot++) {
            if (rows[slot] >= 0) {
                assertEquals("row " + slot / 4, slot < 4, ((int[]) Phone.get("slotState"))[rows[slot]] >= 0);
            }
        }
        closeAwards();
        // The second day's summary: its number and its own costs. An incident settled (2500) keeps
        // the day under the level's target, so that the level goes on.
        Phone.call("spendGold");
        endDay();
        assertTrue(Phone.text(), summaryPage(1).contains("Day 2: balance "));
        assertTrue(Phone.text(), summaryPage(3).contains("rooms 0, upkeep 375,"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("new day", Phone.waitFor(17, 2000));
        closeAwards();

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

    /** The price the build menu shows, read back from its digits. */
    private static int shownPrice() throws Exception {
        int price = 0;
        for (byte digit : (byte[]) Phone.get("priceDigits")) {
            price = price * 10 + digit;
        }
        return price;
    }

    @Test
    public void b_aArrowsMoveTheCursor() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("play", Phone.waitFor(15, 3000));
        // Right puts the cursor on the nearest room slot or unit to its right; the view eases after it.
        int x = (Integer) Phone.get("boardX");
        int view = (Integer) Phone.get("targetViewX");
        Phone.press(-4);
        assertTrue("moved right", (Integer) Phone.get("boardX") > x);
        assertTrue("on a room or a unit", (Byte) Phone.get("cursorCell") >= 0 || (Integer) Phone.get("activeUnit") >= 0);
        Thread.sleep(500);
        assertTrue("the view follows", (Integer) Phone.get("targetViewX") > view);
        // Toward a room slot the arrows can reach until the cursor stands on one (a unit met on the
        // way, as they walk, leaves cursorCell at -1).
        assertTrue("on a room slot", Phone.cursorTo(() -> (Byte) Phone.get("cursorCell") >= 0 ? null : slotSpot()));
    }

    /**
     * Where findBestMove measures the last slot it may pick in the block in view (in use, flag 1):
     * not the first empty one, where the build menu opens without a slot under the cursor.
     */
    private static int[] slotSpot() throws Exception {
        int side = (Byte) Phone.get("currentSide");
        int slot = 9;
        while (((byte[][]) Phone.get("cellData"))[side][slot] == -1 || !(Boolean) Phone.call("testGridCell", side, slot, 1)) {
            slot--;
        }
        return new int[] {((int[][]) Phone.get("cellX"))[side][slot], ((int[][]) Phone.get("cellY"))[side][slot]};
    }

    @Test
    public void b_bBuildMenuOnTheCursorsSlot() throws Exception {
        int block = (Byte) Phone.get("currentSide");
        int slot = (Byte) Phone.get("cursorCell");
        assertTrue("the cursor on a slot", slot >= 0);
        // Build opens the menu on the slot under the cursor; Select builds its first room for the
        // price shown.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("build menu", Phone.waitFor(39, 2000));
        assertEquals("the cursor's slot", slot, (int) (Byte) Phone.get("cursorSlot"));
        int cash = cash();
        int price = shownPrice();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("built", 0, level(block, slot));
        assertEquals("paid", cash - price, cash());
        // On the built slot the menu starts at what stands (no change); one press of Right is one
        // step, to the next level, which costs more than the money left: refused, with its text.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(39, 2000));
        assertEquals("no change", 257, Phone.get("purchaseStatus"));
        cash = cash();
        Phone.call("addMoney", 100 - cash);
        Phone.press(-4);
        assertTrue(Phone.get("levelLabel").toString(), Phone.get("levelLabel").toString().startsWith("2/"));
        assertEquals("not enough money", 256, Phone.get("purchaseStatus"));
        assertTrue(Phone.get("statusText").toString().contains(String.valueOf(shownPrice())));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("refused", 0, level(block, slot));
        // With the money back the upgrade is bought for its price.
        Phone.call("addMoney", cash - 100);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(39, 2000));
        Phone.press(-4);
        price = shownPrice();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("upgraded", 1, level(block, slot));
        assertEquals("paid", cash - price, cash());
    }

    /** The cursor on a live guard, as the arrows put it on one (he walks, so the arrows may not meet him soon). */
    private static int cursorOnAGuard() throws Exception {
        int guard = firstLive((Integer) Phone.get("firstUnitIndex"));
        Phone.call("moveCursorToUnit", -1, guard);
        return guard;
    }

    /**
     * A guard chosen (FIRE on him), the cursor on the block's alarm point (9) as an arrow puts it
     * there (the arrows' way to it runs past the inmates, who walk), FIRE: the alarm is offered.
     */
    private static void offerTheAlarm() throws Exception {
        cursorOnAGuard();
        Phone.press(Phone.FIRE);
        Phone.call("moveCursorToCell", 9);
        Phone.press(Phone.FIRE);
        assertTrue("buy the alarm?", Phone.waitFor(28, 2000));
    }

    @Test
    public void b_bzTheSoftKeysFollowTheChoice() throws Exception {
        // The cursor on a guard (as the arrows put it there), FIRE chooses him: Cancel replaces
        // Build; Cancel ends the choice and Build is back.
        assertEquals("Build", Phone.call("getRightSoftKeyLabel"));
        int guard = cursorOnAGuard();
        Phone.press(Phone.FIRE);
        assertEquals("chosen", guard, Phone.get("activeIndex"));
        assertEquals("Cancel", Phone.call("getRightSoftKeyLabel"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the choice ends", -1, Phone.get("activeIndex"));
        assertEquals("Build", Phone.call("getRightSoftKeyLabel"));
    }

    @Test
    public void b_cAnAlarmBoughtFindsItsStaff() throws Exception {
        // A bought alarm sends a staff member of the block in view; the test ends it after that.
        // The day's unrest tip (342, from day 2) counts as seen: the message waited for below is
        // the alarm's.
        Phone.call("setFlag", 342, true);
        // Without 2000 Accept is refused, and the refusal says why; OK, play.
        int cash = cash();
        Phone.call("addMoney", 1999 - cash);
        offerTheAlarm();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("refused", Phone.waitFor(48, 2000));
        assertEquals(Phone.call("buildMessage", 256, "2000", null, null, null, null, null, null, null), Phone.text());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("not sounded", -1, (int) (Byte) Phone.get("eventStage"));
        // With the money Accept sounds it: 2000 among the day's other costs.
        Phone.call("addMoney", cash - 1999);
        int other = (Integer) Phone.get("miscCost");
        offerTheAlarm();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        // Whatever happens, the alarm ends with the test (resetEventState), so that none runs on
        // over the next tests.
        try {
            assertEquals("paid", cash - 2000, cash());
            assertEquals("among the day's other costs", other + 2000, Phone.get("miscCost"));
            long end = System.currentTimeMillis() + 10000;
            while ((Byte) Phone.get("eventStage") < 1 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            int unit = (Integer) Phone.get("eventUnit");
            assertTrue("staff", unit >= (Integer) Phone.get("firstUnitIndex") && unit <= (Integer) Phone.get("lastUnitIndex"));
            assertEquals("of the block", Phone.get("currentSide"), ((byte[]) Phone.get("unitSide"))[unit]);
            // At his post the alarm's message (tip 17, text 338) opens; OK. Once the wait for the
            // inmates runs out, the search calls in searchers at the gate: the board's own staff
            // stay, unflagged (flag 1024 marks the units called in, which the event's end removes).
            assertTrue("alarm message", Phone.waitFor(76, 15000));
            assertEquals(338, Phone.get("messageTextId"));
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(15, 2000));
            int[] slots = ((int[]) Phone.get("slotState")).clone();
            Phone.set("eventStartTick", (Integer) Phone.get("currentTick") - 500);
            end = System.currentTimeMillis() + 10000;
            while ((Byte) Phone.get("eventStage") < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            int searchers = 0;
            for (int staff = (Integer) Phone.get("firstUnitIndex"); staff <= (Integer) Phone.get("lastUnitIndex"); staff++) {
                boolean flagged = (Boolean) Phone.call("hasUnitFlag", staff, 1024);
                if (slots[staff] >= 0) {
                    assertTrue("stays", ((int[]) Phone.get("slotState"))[staff] >= 0 && !flagged);
                } else if (((int[]) Phone.get("slotState"))[staff] >= 0 && flagged) {
                    searchers++;
                }
            }
            assertTrue("searchers called in", searchers > 0);
        } finally {
            Phone.call("resetEventState");
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("paused for the rule tests", Phone.waitFor(80, 2000));
    }

    @Test
    public void c_roundMoney() throws Exception {
        // Worth 20000 at the round's start and 22000 (plus the releases' 300 and the bonus) at its
        // end is over 10% profit: twice level 0's 5% target, shown capped at 100.
        int assets = (Integer) Phone.call("computeAssetValue");
        Phone.set("startCash", 18000);
        Phone.set("startAssets", 2000);
        Phone.set("cash", 22000 - assets);
        Phone.set("releasePayout", 300);
        Phone.set("incidentCount", 0);
        Phone.set("escapeCount", 0);
        int round = (Integer) Phone.get("roundCounter");
        Phone.call("computeRoundResults");
        int bonus = (Integer) Phone.get("bonusAmount");
        assertEquals("round bonus", ((int[]) Phone.get("bonusAmounts"))[round], bonus);
        assertEquals("paid", 22300 - assets + bonus, cash());
        assertEquals("profit", 2300 + bonus, Phone.get("profit"));
        assertEquals("percent", (2300 + bonus) * 100 / 20000, Phone.get("profitPercent"));
        assertEquals("target reached", 100, Phone.get("targetPercent"));
        assertEquals(round + 1, Phone.get("roundCounter"));
    }

    @Test
    public void c_theDayIsGraded() throws Exception {
        // The day's profit against its share of the target: a day far over it reads Very good on
        // the summary's last page and Excellent on the level's grade screen (outside the demo, a
        // step above); a day that lost money Very poor and Poor.
        int cash = cash();
        Phone.set("summaryPage", (byte) 4);
        for (int[] day : new int[][] {{5000, 280}, {-5000, 276}}) {
            Phone.set("startCash", cash);
            Phone.set("startAssets", Phone.call("computeAssetValue"));
            Phone.set("cash", cash + day[0]);
            Phone.set("releasePayout", 0);
            Phone.call("computeRoundResults");
            String lastPage = (String) Phone.call("buildSummary");
            assertTrue(lastPage, lastPage.endsWith((String) Phone.call("getString", day[1])));
            Phone.set("demoEnabled", false);
            assertEquals(Phone.call("getString", day[1] + 1), Phone.call("getStatusText"));
            Phone.set("demoEnabled", true);
        }
        Phone.set("cash", cash);
    }

    @Test
    public void c_wonLevelsScoreMovesProgress() throws Exception {
        // With no other reward left, a won level moves progress on by 2 from 150% of its target
        // (level 0: 5%) and by 1 below that: evaluateLevelEnd on the day's profit percent.
        byte[] kept = {(Byte) Phone.get("unlockedLevels"), (Byte) Phone.get("grantedBonuses"), (Byte) Phone.get("grantedExtras")};
        int cash = cash();
        for (int[] day : new int[][] {{100000, 2}, {60000, 1}}) {
            Phone.set("unlockedLevels", (byte) -1);
            Phone.set("grantedBonuses", (byte) -1);
            Phone.set("grantedExtras", (byte) -1);
            Phone.set("unlockProgress", 0);
            Phone.set("startCash", 1000000);
            Phone.set("startAssets", Phone.call("computeAssetValue"));
            Phone.set("cash", 1000000 + day[0]);
            Phone.call("computeRoundResults");
            Phone.call("evaluateLevelEnd");
            assertEquals("progress", day[1], (int) (Byte) Phone.get("rewardProgress"));
            assertEquals(day[1], Phone.get("unlockProgress"));
        }
        Phone.set("unlockedLevels", kept[0]);
        Phone.set("grantedBonuses", kept[1]);
        Phone.set("grantedExtras", kept[2]);
        Phone.set("unlockProgress", 0);
        Phone.set("cash", cash);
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
    public void d_theIntakeFollowsTheUnlockedTypes() throws Exception {
        // While inmate type 1 is locked, row 0 of the day's intake gets three extra inmates who
        // stay a day; once types 1 and 2 are unlocked (grantedExtras, as evaluateLevelEnd sets it),
        // none.
        byte kept = (Byte) Phone.get("grantedExtras");
        for (byte unlocked : new byte[] {1, 7}) {
            Phone.set("grantedExtras", unlocked);
            Phone.call("buildLineup");
            int oneDay = 0;
            for (int col = 0; col < 4; col++) {
                byte unit = (Byte) Phone.call("lineupSlot", 0, col);
                oneDay += unit >= 0 && ((byte[]) Phone.get("noiseTable"))[unit] == 1 ? 1 : 0;
            }
            assertTrue(unlocked + ": " + oneDay, unlocked == 1 ? oneDay >= 3 : oneDay <= 1);
            // No row taken: the intake's inmates go.
            Phone.set("lineupRow", -1);
            Phone.call("releaseLineup", -1);
        }
        Phone.set("grantedExtras", kept);
    }

    @Test
    public void e_unitsWalkOnTheirOwn() throws Exception {
        // In play the inmates and the staff walk about by themselves: one soon stands elsewhere. An
        // idle inmate sets off on a tick by chance (updateIdle, 1 in 128 to 256), so the test waits
        // in ticks: in 1000 of them one of the inmates has set off all but surely.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 3000));
        int[] x = ((int[]) Phone.get("unitX")).clone();
        int[] y = ((int[]) Phone.get("unitY")).clone();
        int end = (Integer) Phone.get("currentTick") + 1000;
        boolean moved = false;
        for (int i = 0; i < 1200 && !moved && (Integer) Phone.get("currentTick") < end; i++) {
            Thread.sleep(100);
            int[] slots = (int[]) Phone.get("slotState");
            for (int unit = 0; unit < (Integer) Phone.get("unitSlotCount"); unit++) {
                moved |= slots[unit] >= 0 && (((int[]) Phone.get("unitX"))[unit] != x[unit] || ((int[]) Phone.get("unitY"))[unit] != y[unit]);
            }
        }
        assertTrue("a unit walked", moved);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(80, 2000));
    }

    @Test
    public void e_zAnEscortedGuardWaitsThenGoesOn() throws Exception {
        // A guard left escorting (kind 39) stands for 700 ticks of his kind, then heads off.
        int guard = firstLive((Integer) Phone.get("firstUnitIndex"));
        Phone.call("setUnitOrder", guard, (byte) 39);
        Phone.call("setUnitKind", guard, (byte) 39, true);
        Phone.call("runUnitAi", guard);
        assertEquals("waits", 39, ((byte[]) Phone.get("unitOrder"))[guard]);
        ((int[]) Phone.get("kindStartTick"))[guard] -= 701;
        Phone.call("runUnitAi", guard);
        assertTrue("goes on", ((byte[]) Phone.get("unitOrder"))[guard] != 39);
    }

    @Test
    public void f_levelLostWhenTheMoneyRunsOut() throws Exception {
        int cash = cash();
        Phone.set("cash", -5000);
        Phone.call("computeRoundResults");
        // The summary's money is the real change, below 0 too.
        Phone.set("summaryPage", (byte) 1);
        assertTrue(((String) Phone.call("buildSummary")).contains("Money " + Phone.call("signedToString", cash() - (Integer) Phone.get("baseValue")) + ","));
        assertEquals("lost", true, Phone.call("checkCondition", 63));
        assertEquals("not won", false, Phone.call("checkCondition", 62));
        Phone.set("levelLost", false);
        Phone.set("cash", cash);
    }

    /**
     * Runs the inmate's mood and hunger out and keeps them out (his mood rises while he is blocked)
     * until the game raises his incident at his next update, within two rounds of the units' updates.
     */
    private static void runOut(int unit) throws Exception {
        int end = (Integer) Phone.get("currentTick") + 2 * (Integer) Phone.get("cycleLength");
        for (int i = 0; i < 600 && (Integer) Phone.get("activeIncident") < 0 && (Integer) Phone.get("currentTick") < end; i++) {
            ((int[]) Phone.get("entityMood"))[unit] = 0;
            ((int[]) Phone.get("entityHunger"))[unit] = 0;
            Thread.sleep(50);
        }
        assertTrue("incident pop-up", Phone.waitFor(27, 2000));
        assertEquals("his incident", unit, Phone.get("activeIncident"));
    }

    private static byte need(String name, int unit) throws Exception {
        return (Byte) Phone.call("getLevel", Phone.get(name), unit);
    }

    @Test
    public void g_incidentsArisingInPlayAreAnswered() throws Exception {
        // The day's unrest tip (342, from day 2) counts as seen, so that it opens over no test.
        Phone.call("setFlag", 342, true);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 3000));
        int incidents = (Integer) Phone.get("incidentCount");
        int cash = cash();
        int other = (Integer) Phone.get("miscCost");
        int unit = firstInmate();
        runOut(unit);
        assertEquals("the level stays", 0, Phone.get("currentLevel"));
        int tick = (Integer) Phone.get("currentTick");
        Thread.sleep(300);
        assertEquals("play stops", tick, Phone.get("currentTick"));
        // Select: he is fed in full for 2500, his mood put back, and the incident ends. His hunger
        // put back raises his tip (348, not seen yet), told in his block's name (the first
        // prison's); any key closes it.
        Phone.call("setFlag", 348, false);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("his tip", Phone.waitFor(76, 2000));
        assertEquals(Phone.call("getString", 285) + ":||" + Phone.call("getString", 348), Phone.call("buildMessageText"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("closed", -1, Phone.get("activeIncident"));
        assertEquals("counted", incidents + 1, Phone.get("incidentCount"));
        assertEquals("paid", cash - 2500, cash());
        assertEquals("among the day's other costs", other + 2500, Phone.get("miscCost"));
        assertTrue("mood put back", need("entityMood", unit) > 0);
        assertEquals("fed", 100, need("entityHunger", unit));
        // Play resumes and his hunger runs down again.
        for (int i = 0; i < 100 && need("entityHunger", unit) == 100; i++) {
            Thread.sleep(100);
        }
        assertEquals("hungry again", 99, need("entityHunger", unit));
        // A second incident, Cancel: nothing is paid and his needs are put back only a little.
        runOut(unit);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(15, 2000));
        assertEquals("counted", incidents + 2, Phone.get("incidentCount"));
        assertEquals("not paid", cash - 2500, cash());
        assertEquals("hunger put back", 10, need("entityHunger", unit));
    }

    @Test
    public void g_jHintShowsOnce() throws Exception {
        // Hint 350, seen at the start (toPlayView), does not open again.
        assertEquals(true, Phone.call("isFlagSet", 350));
        assertTrue("not again", !Phone.waitFor(76, 1000));
    }

    @Test
    public void g_kANewRoundKeepsTheAwards() throws Exception {
        Phone.call("setAchievementBit", 15);
        Phone.call("startRound");
        assertEquals("kept", true, Phone.call("isAchievementSet", 15));
    }

    @Test
    public void h_levelWon() throws Exception {
        // A round far over the profit target wins the level; the demo's level brings no reward, so
        // no result panel tells one. It ends with over 30000 in the first prison's bank (award 1);
        // the demo makes no ranking, so no ranking award. The first award earned here pops up,
        // then the grade again, the save and the rankings. The won screen draws a unit of the
        // prison, though none was named on the way (as the narrator's tips 351/352 leave it).
        Phone.set("featuredUnit", -1);
        Phone.winLevel(false);
        int unit = (Integer) Phone.get("featuredUnit");
        assertTrue("the won screen's unit " + unit, unit >= 0 && ((int[]) Phone.get("slotState"))[unit] >= 0);
        assertEquals(100, Phone.get("targetPercent"));
        assertEquals(true, Phone.call("isAchievementSet", 1));
        int shown = (Integer) Phone.get("newAchievement");
        assertTrue("not a ranking award: " + shown, shown < 21);
        Phone.waitForText(" " + Phone.call("getString", 102 + shown), 5000);
        assertEquals("no ranking award", false, Phone.call("isAchievementSet", 21));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(101, 2000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("rankings", Phone.waitFor(102, 5000));
    }
}

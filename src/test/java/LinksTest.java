import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The link screens of the main menu (catalogue, more games, free content, the demo's buy link),
 * the debug dial codes and the cheats, on one running game; the last test quits it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest {
    /** The headless emulator's platformRequest only posts an info message naming the URL. */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Message.addListener((level, title, text, cause) -> messages.add(text));
        Phone.startToMainMenu();
    }

    private static void choose(int element) throws Exception {
        int[] items = (int[]) Phone.get("listElements");
        int index = 0;
        while (items[index] != element) {
            index++;
        }
        while (((int[]) Phone.get("selectedEntries"))[13] != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void dial(String code) throws Exception {
        for (char c : code.toCharArray()) {
            Phone.press(c);
        }
    }

    @Test
    public void a_catalogueOpensAndIsCancelled() throws Exception {
        // The demo, catalogue, more-games and free-content items show, named by their files.
        int[] items = (int[]) Phone.get("listElements");
        assertEquals("[33, 36, 37, 38, 39, 40, 41, 42, 43]", Arrays.toString(Arrays.copyOf(items, 9)));
        assertEquals("Buy full game", Phone.get("demoMenuItem"));
        assertEquals("More games", Phone.get("gmgItemName"));
        assertEquals("Free content", Phone.get("freeContentName"));
        choose(39);
        assertTrue("carousel", Phone.waitFor(70, 5000));
        Phone.press(-4);
        assertEquals(1, Phone.get("carouselIndex"));
        Thread.sleep(1500);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("link confirm", Phone.waitFor(6, 5000));
        assertEquals("http://localhost/catalogue/2/en", Phone.get("statusText2"));
        // No returns to the carousel on the declined page; Back frees the pages.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back to the carousel", Phone.waitFor(70, 5000));
        assertEquals(1, Phone.get("carouselIndex"));
        assertTrue((Boolean) Phone.get("catalogueImagesLoaded"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back to the menu", Phone.waitFor(13, 5000));
        assertNull(((Object[]) Phone.get("cataloguePageImages"))[1]);
        assertTrue(messages.isEmpty());
    }

    /** True while drawDebugOverlay shows its "TST" screen: 2500 ticks after a dial. */
    private static boolean overlayShown() throws Exception {
        return (Integer) Phone.get("bufferOverlayTime") >= (Integer) Phone.call("getTicks") - 2500;
    }

    @Test
    public void b_dialCodeShowsTheBufferOverlayAndASecondDialHidesIt() throws Exception {
        assertFalse(overlayShown());
        dial("*878#");
        assertTrue("TST true", overlayShown() && Phone.get("buffer") != null);
        dial("*878#");
        assertNull("TST false", Phone.get("buffer"));
    }

    @Test
    public void c_cheatGivesMoneyWhenEnabled() throws Exception {
        assertFalse("shipped without Enable-Cheats", (Boolean) Phone.get("cheatsEnabled"));
        int cash = (Integer) Phone.get("cash");
        Phone.set("cheatsEnabled", true);
        dial("*4483#");
        assertEquals(cash + 15000, Phone.get("cash"));
        assertTrue((Boolean) Phone.get("cheatUsed"));
    }

    @Test
    public void d_demoBuyLinkIsAccepted() throws Exception {
        choose(33);
        assertTrue("buy offer", Phone.waitFor(59, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("link confirm", Phone.waitFor(6, 5000));
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 40 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.get(0).endsWith("http://localhost/buy/en"));
        // The platform opened it while the game runs (platformRequest false): "opened", then the menu.
        assertTrue("link opened", Phone.waitFor(7, 5000));
        assertEquals(Phone.call("getString", 6), Phone.call("getTitleText"));
        // While the link opens the platform's pause leaves the game running, until the menu is back.
        Phone.call("pauseApp");
        assertEquals(1, Phone.get("lifecycleState"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(13, 5000));
        assertFalse((Boolean) Phone.get("holdFlag"));
        assertTrue(Phone.running());
    }

    @Test
    public void e_settingsFileRules() throws Exception {
        // '!' lines are comments, a line splits at its first '=', keys and values are trimmed.
        assertTrue((Boolean) Phone.call("loadSettings", "/gmg-cat.txt"));
        assertEquals("2", Phone.call("getSetting", "NumberOfPages"));
        assertEquals("http://localhost/catalogue/2/de", Phone.call("getSetting", "Page-2-Url-de"));
        assertNull(Phone.call("getSetting", "! Games catalogue"));
        assertNull(Phone.call("getSetting", (Object) null));
        // Non-ASCII text is written as \\uXXXX escapes, decoded between plain text.
        assertEquals("Gr\u00fc\u00dfe!", Phone.call("decodeUnicode", "Gr\\u00fc\\u00dfe!"));
    }

    @Test
    public void f_moreGamesLinkIsKeptForTheExit() throws Exception {
        // More games shows the ad image on its link confirm.
        choose(40);
        assertTrue("link confirm", Phone.waitFor(6, 5000));
        assertNotNull(Phone.get("gmgAdImage"));
        // The emulator opens a link while the game runs; where the game must close first the
        // confirm is 8, whose Yes hands the link to the platform as the game closes.
        messages.clear();
        Phone.call("moveTo", 8, false);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 40 && Phone.running(); i++) {
            Thread.sleep(50);
        }
        assertFalse(Phone.running());
        assertTrue(messages.toString(), messages.get(0).endsWith("http://localhost/games/en"));
    }
}

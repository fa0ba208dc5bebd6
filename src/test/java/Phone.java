import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, presses keys on its canvas and reads its state.
 * The emulator loads the MIDlet through its own class loader, so the game's statics are read by
 * reflection on the running MIDlet's class.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;

    private static Object midlet;

    static void start() throws Exception {
        launch(() -> Headless.main(new String[] {"--rms", "memory", "AppTHQPrison", "--propertiesjad", "target/prison.jad"}));
    }

    /** Runs the emulator's start of the game and waits for a game other than the one before (none at first). */
    private static void launch(Runnable startGame) throws Exception {
        Object before = midlet;
        Thread emulator = new Thread(startGame);
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before); i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Closes the game as the phone does (destroyApp) and starts it again on the same phone: its
     * record store keeps what the first run saved, and the game's class is loaded anew, with its
     * statics as a run after the first has them.
     */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        launch(() -> phone.initMIDlet(true));
    }

    /** Starts the game and takes it, as a player on a first run, to the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        for (int state : new int[] {38, 84}) {
            if (!waitFor(state, 20000)) {
                throw new AssertionError("state " + state + " not reached");
            }
            press(LEFT_SOFT);
        }
        if (!waitFor(13, 20000)) {
            throw new AssertionError("main menu not reached");
        }
    }

    /**
     * From the main menu in demo mode (the demo offer first, then Play), a new game: the play menu,
     * New game, the first-level hint, the day's intake, the play view.
     */
    static void newGame() throws Exception {
        press(DOWN);
        press(LEFT_SOFT);
        if (!waitFor(45, 5000)) {
            throw new AssertionError("play menu not reached");
        }
        press(LEFT_SOFT);
        if (!waitFor(55, 10000)) {
            throw new AssertionError("first-level hint not reached");
        }
        press(LEFT_SOFT);
        intoPlay();
    }

    /**
     * On the way into play the day's intake shows its rows of new inmates (state 109) when it has
     * any: Select and Yes take the first row; OK on an award they earned. Then the play view.
     */
    static void intoPlay() throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (state() != 15 && System.currentTimeMillis() < end) {
            if (state() == 109) {
                press(FIRE);
                if (!waitFor(111, 2000)) {
                    throw new AssertionError("the intake's question not reached");
                }
                press(LEFT_SOFT);
            } else if (state() == 16) {
                press(LEFT_SOFT);
            }
            Thread.sleep(50);
        }
        if (state() != 15) {
            throw new AssertionError("play view not reached: " + state());
        }
    }

    /**
     * From play, a day far over the profit target to the level's end: the day's window runs out,
     * the summary, Continue, the result panel where the level brings a reward (Select), the win,
     * OK (the demo keeps no completion flag), the grade, OK: the award the level earned opens.
     */
    static void winLevel(boolean rewarded) throws Exception {
        call("addMoney", 100000);
        set("roundStartTick", (Integer) get("currentTick") - (Integer) get("roundLength"));
        int[] states = rewarded ? new int[] {53, 29, 90, 101, 18} : new int[] {53, 90, 101, 18};
        for (int i = 0; i < states.length; i++) {
            if (!waitFor(states[i], 8000)) {
                throw new AssertionError("state " + states[i] + " not reached");
            }
            if (i < states.length - 1) {
                press(states[i] == 29 ? FIRE : LEFT_SOFT);
            }
        }
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    static Object get(String name) throws Exception {
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : midlet.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The text of the text box the screen shows. */
    static String text() throws Exception {
        Object box = get("currentMenu");
        return (String) box.getClass().getMethod("getText").invoke(box);
    }

    static int state() throws Exception {
        return (Integer) get("currentIndex");
    }

    /** Waits until the game shows the state; false when it does not within the time. */
    static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Waits until the text box's text holds the part: the box gets it after the state is set, or a page after its key. */
    static void waitForText(String part, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!text().contains(part)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("\"" + part + "\" not in: " + text());
            }
            Thread.sleep(50);
        }
    }

    /** Where the arrows aim, as findBestMove measures it ({x, y}); null once the cursor is there. */
    interface Aim {
        int[] spot() throws Exception;
    }

    /**
     * Moves the cursor with the arrows toward the aim's spot until it is there: on the screen the
     * longer way to it first, then the shorter, then away from it, on a unit or slot it has stood
     * on before; false when it does not get there.
     */
    static boolean cursorTo(Aim aim) throws Exception {
        Map<Integer, Integer> visits = new HashMap<>();
        int[] spot;
        for (int i = 0; i < 16 && (spot = aim.spot()) != null; i++) {
            int x = (Integer) get("boardX");
            int y = (Integer) call("getAdjustedY");
            int right = spot[0] - x;
            int down = spot[1] - y;
            int across = right > 0 ? -4 : -3;
            int upDown = down > 0 ? DOWN : UP;
            int[] ways = Math.abs(right) > Math.abs(down)
                    ? new int[] {across, upDown, -7 - across, -3 - upDown}
                    : new int[] {upDown, across, -3 - upDown, -7 - across};
            // Counted by what it stands on: a unit walks, and an arrow meets him 40 above where the
            // cursor stands on him.
            int stood = visits.merge((Integer) get("activeUnit") * 31 + (Byte) get("cursorCell"), 1, Integer::sum);
            press(ways[(stood - 1) % 4]);
        }
        return aim.spot() == null;
    }

    static void press(int key) throws Exception {
        // Taken once: a key that ends the MIDlet leaves no display to release it on.
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(key);
        taken(display.getDisplay());
        Thread.sleep(80);
        display.keyReleased(key);
        taken(display.getDisplay());
        Thread.sleep(250);
    }

    /**
     * Waits until the game has taken the keys put before: the display's queue runs a serial call
     * after them. While the game's loop holds its lock (the sound's first start on a machine
     * builds the synthesizer's soundbank), the keys wait in that queue. Not after the MIDlet ends.
     */
    private static void taken(Display display) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        for (int i = 0; i < 600 && running() && !done.await(50, TimeUnit.MILLISECONDS); i++) {
        }
    }

    private Phone() {
    }
}

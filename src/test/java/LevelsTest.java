import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
    static void log(String s) throws Exception {
        System.out.println("STATE " + Phone.state() + " " + s + " level=" + Phone.get("currentLevel") + " last=" + Phone.get("lastLevel2") + " keyState=" + Phone.get("keyState"));
    }

    @Test
    public void explore() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(38, 20000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(84, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(13, 20000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(45, 5000));
        log("play menu");
        Phone.press(Phone.DOWN);
        log("down");
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        log("select");
        Phone.press(-4);
        Thread.sleep(500);
        log("right");
        Phone.press(-4);
        Thread.sleep(500);
        log("right");
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        log("select");
        Phone.press(-3);
        Thread.sleep(500);
        log("left");
        Phone.press(-3);
        Thread.sleep(500);
        log("left");
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(3000);
        log("select");
    }
}

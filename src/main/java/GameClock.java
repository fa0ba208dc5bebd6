/**
 * A clock that counts milliseconds while it runs. The root clock reads the system time; a child
 * clock reads its parent's ticks, so pausing the root pauses every child. The class also holds the
 * one random source of the game.
 */
public class GameClock {
    public static final java.util.Random random = new java.util.Random();
    /**
     * Milliseconds counted while running.
     */
    public int ticks;
    /**
     * 0 stopped, 1 running, 2 paused.
     */
    public int state;
    private final GameClock parent;
    private long last;

    public GameClock(GameClock parent) {
        this.parent = parent;
    }

    public static final long currentTime() {
        return System.currentTimeMillis();
    }

    public static final int random() {
        return random.nextInt();
    }

    private long now() {
        return parent == null ? System.currentTimeMillis() : parent.ticks;
    }

    /**
     * Adds the time since the last sample while running.
     */
    public final void advance() {
        if (parent != null) {
            parent.advance();
        }
        long now = now();
        if (state == 1) {
            ticks += (int) (now - last);
        }
        last = now;
    }

    public final void start() {
        advance();
        state = 1;
    }

    public final void resume() {
        start();
    }

    public final void pause() {
        advance();
        state = 2;
    }

    public final void stop() {
        advance();
        state = 0;
    }

    /**
     * Drops the time since the last sample, so time spent elsewhere is not counted.
     */
    public final void reset() {
        last = now();
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas. It hands painting, keys and visibility to the game's static methods.
 */
public class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void attach(Display display) {
        display.setCurrent(this);
    }

    /**
     * Paints now and waits for it.
     */
    public final void redraw() {
        repaint();
        serviceRepaints();
    }

    public final void refresh() {
        repaint();
    }

    protected void paint(Graphics g) {
        AppTHQPrison.getTimer().advance();
        AppTHQPrison.paint(g, getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        AppTHQPrison.onKeyPressed(key);
    }

    protected void keyReleased(int key) {
        AppTHQPrison.onKeyReleased(key);
    }

    protected void showNotify() {
        AppTHQPrison.resumeIfPaused();
    }

    protected void hideNotify() {
        AppTHQPrison.pauseGame();
    }
}

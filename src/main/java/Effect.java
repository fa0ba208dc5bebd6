import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A text box on the screen of a state. Its text is split into pages that fit its rectangle; while
 * a next page remains, it offers NEXT_PAGE as the element of the left soft key and turns the page
 * when that element's action comes in.
 */
public class Effect {
    /**
     * The element that turns the page: its built-in caption is "More".
     */
    public static final int NEXT_PAGE = 61;
    public final int kind;
    public boolean flagged;
    /**
     * x << 48 | y << 32 | width << 16 | height, as packRect gives.
     */
    public long bounds;
    private int headerFont;
    private int bodyFont;
    private int anchor;
    private String text;
    private final Vector pages = new Vector();
    private int page;
    private boolean laidOut;

    public Effect(int kind) {
        this.kind = kind;
    }

    public static final String getDescription() {
        Effect screen = AppTHQPrison.findActiveScreen();
        return screen == null ? null : screen.getText();
    }

    public final void load(long bounds, int headerFont, int bodyFont, int anchor) {
        this.bounds = bounds;
        this.headerFont = headerFont;
        this.bodyFont = bodyFont;
        this.anchor = anchor;
        laidOut = false;
    }

    public final void setText(String text) {
        this.text = text;
        page = 0;
        laidOut = false;
    }

    public final String getText() {
        return text;
    }

    /**
     * Splits the text into pages of at most as many lines as fit the rectangle.
     */
    public final void update() {
        if (laidOut || text == null) {
            return;
        }
        pages.removeAllElements();
        int width = AppTHQPrison.unpackWidth(bounds);
        int height = AppTHQPrison.unpackHeight(bounds);
        int offset = 0;
        while (offset < text.length()) {
            pages.addElement(new Integer(offset));
            String rest = text.substring(offset);
            boolean over = AppTHQPrison.layoutLines(width, height, rest, headerFont, bodyFont) > height;
            int length = 0;
            int lines = 0;
            while (lines < 20 && AppTHQPrison.layoutLineLengths[lines] >= 0) {
                lines++;
            }
            // The last line reaches past the bottom when the text is too tall; it starts the next page.
            if (over && lines > 1) {
                lines--;
            }
            for (int i = 0; i < lines; i++) {
                length += AppTHQPrison.layoutLineLengths[i];
            }
            offset += Math.max(1, length);
        }
        if (page >= pages.size()) {
            page = 0;
        }
        laidOut = true;
    }

    public final void paint(Graphics g, int x, int y) {
        update();
        if (pages.isEmpty()) {
            return;
        }
        int start = ((Integer) pages.elementAt(page)).intValue();
        int end = page + 1 < pages.size() ? ((Integer) pages.elementAt(page + 1)).intValue() : text.length();
        AppTHQPrison.drawWrappedText(g, AppTHQPrison.unpackLeft(bounds) + x, AppTHQPrison.unpackTop(bounds) + y,
                AppTHQPrison.unpackWidth(bounds), AppTHQPrison.unpackHeight(bounds), text.substring(start, end),
                headerFont, bodyFont, anchor);
    }

    public final boolean hasPrevious() {
        return page > 0;
    }

    public final boolean hasNext() {
        return page + 1 < pages.size();
    }

    public final int getElement() {
        return hasNext() ? NEXT_PAGE : -128;
    }

    /**
     * Turns to the next page.
     */
    public final void execute() {
        if (hasNext()) {
            page++;
        }
    }

    public final void release() {
        text = null;
        pages.removeAllElements();
        page = 0;
        laidOut = false;
    }
}

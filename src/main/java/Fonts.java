import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The three text fonts, by index 0 large, 1 medium and 2 small: bold system fonts, drawn in white
 * and anchored top left.
 */
final class Fonts
{
    static final Fonts large = new Fonts(Font.SIZE_LARGE);
    static final Fonts medium = new Fonts(Font.SIZE_MEDIUM);
    static final Fonts small = new Fonts(Font.SIZE_SMALL);
    static final Fonts[] byIndex = {large, medium, small};
    private final Font font;

    private Fonts(int size)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    void drawString(Graphics g, int x, int y, String text)
    {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static int stringWidth(String text, int index)
    {
        return byIndex[index].font.stringWidth(text);
    }

    static int height(int index)
    {
        return byIndex[index].font.getHeight();
    }
}

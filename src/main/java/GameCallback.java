import javax.microedition.lcdui.Graphics;

/**
 * A screen that the loop drives: MenuScreen or GameScreen. MainCanvas hands it the keys, the
 * pointer, the updates and the paints.
 */
interface GameCallback
{
    void update(int deltaMs);

    void paint(Graphics g);

    void handleKeys();

    void keysReleased();

    void onPointerPressed(int x, int y);

    void onPointerDragged(int x, int y);

    void onShow();
}

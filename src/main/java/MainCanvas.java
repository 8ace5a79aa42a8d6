import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop. About 25 times a second the loop lets the current screen
 * read the keys, clears them, updates the screen and waits for its paint. Input, updates and paints
 * hold the canvas lock, so none runs in the middle of another.
 */
final class MainCanvas extends Canvas implements Runnable
{
    private static final int FRAME_MS = 40;
    private volatile boolean running;

    MainCanvas()
    {
        setFullScreenMode(true);
    }

    void start()
    {
        running = true;
        new Thread(this).start();
    }

    void stop()
    {
        running = false;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            synchronized (this)
            {
                ScreenManager.current.handleKeys();
                Keys.clear();
                ScreenManager.current.update((int) (now - last));
            }
            last = now;
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e)
            {
                return;
            }
        }
    }

    protected synchronized void paint(Graphics g)
    {
        ScreenManager.current.paint(g);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        Keys.anyKey = true;
        switch (keyCode)
        {
        case -6:
            Keys.leftSoft = true;
            return;

        case -7:
            Keys.rightSoft = true;
            return;

        case KEY_NUM2:
            Keys.upAlt = true;
            return;

        case KEY_NUM8:
            Keys.downAlt = true;
            return;

        case KEY_NUM6:
            Keys.rightAlt = true;
            return;

        case KEY_NUM5:
            Keys.attack = true;
            return;

        default:
            break;
        }
        switch (getGameAction(keyCode))
        {
        case UP:
            Keys.up = true;
            break;

        case DOWN:
            Keys.down = true;
            break;

        case LEFT:
            Keys.left = true;
            break;

        case RIGHT:
            Keys.right = true;
            break;

        case FIRE:
            Keys.fire = true;
            break;

        default:
            break;
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        ScreenManager.current.keysReleased();
    }

    protected synchronized void pointerPressed(int x, int y)
    {
        ScreenManager.current.onPointerPressed(x, y);
        // The soft keys that a button tap set have acted already.
        Keys.clear();
    }

    protected synchronized void pointerDragged(int x, int y)
    {
        ScreenManager.current.onPointerDragged(x, y);
    }

    protected synchronized void showNotify()
    {
        ScreenManager.current.onShow();
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu, where the game starts and a finished run returns: a PLAY prompt over the menu tune.
 * FIRE, the left soft key or a tap starts a run.
 */
final class MenuScreen implements GameCallback
{
    private final Canvas canvas;

    MenuScreen(Canvas canvas, boolean flag)
    {
        this.canvas = canvas;
        Core.sound.stop();
        Core.sound.play(0, -1);
    }

    public void update(int deltaMs)
    {
        canvas.repaint();
    }

    public void paint(Graphics g)
    {
        g.setColor(0x000033);
        g.fillRect(0, 0, Screen.width, Screen.height);
        String play = Core.text.get("PLAY").toUpperCase();
        Fonts.large.drawString(g, Screen.width - Fonts.stringWidth(play, 0) >> 1, Screen.height - Fonts.height(0) >> 1, play);
    }

    public void handleKeys()
    {
        if (Keys.fire || Keys.leftSoft)
        {
            startRun();
        }
    }

    public void keysReleased()
    {
    }

    public void onPointerPressed(int x, int y)
    {
        startRun();
    }

    public void onPointerDragged(int x, int y)
    {
    }

    public void onShow()
    {
    }

    private void startRun()
    {
        ScreenManager.current = new GameScreen(canvas);
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start builds the full-screen canvas, the texts, the saved data and the sound,
 * shows the menu and starts the loop. Closing it stops the loop and saves the data.
 */
public final class Core extends MIDlet
{
    static Sound sound;
    static Text text;
    // Sound id of the in-game tune; id 0 is the menu tune.
    static int gameMusic = 1;
    private MainCanvas canvas;

    protected void startApp()
    {
        if (canvas != null)
        {
            return;
        }
        canvas = new MainCanvas();
        Screen.width = canvas.getWidth();
        Screen.height = canvas.getHeight();
        // GameScreen's constructor lays out its rows from the sizes, before its own load.
        Resources.load();
        text = new Text("/text.txt");
        GameData.load();
        sound = new Sound();
        ScreenManager.current = new MenuScreen(canvas, false);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
        GameData.save();
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The burst of a killed enemy: a fixed pool of small squares, thrown up, pulled down by gravity and
 * carried along with the world until they pass their ground line or leave the screen. Positions are
 * fixed point with 8 fraction bits.
 */
final class Particles
{
    private static final int COUNT = 100;
    private static final int[] COLOURS = {0xffffff, 0xffe040, 0xff9020, 0xe03020, 0xb000b0};
    private static boolean[] live;
    private static int[] x;
    private static int[] y;
    private static int[] speedX;
    private static int[] speedY;
    private static int[] size;
    private static int[] colour;
    private static int[] groundLine;

    /** Sets up the pool. */
    Particles()
    {
        live = new boolean[COUNT];
        x = new int[COUNT];
        y = new int[COUNT];
        speedX = new int[COUNT];
        speedY = new int[COUNT];
        size = new int[COUNT];
        colour = new int[COUNT];
        groundLine = new int[COUNT];
    }

    /**
     * Starts one particle dx, dy from the middle of a burst height px tall on ground line ground, at
     * x0. It moves speedX px an update and rises speedY px, one less each update; size 0 is 1 px.
     */
    static void emit(int x0, int height, int ground, int dx, int dy, int vx, int vy, int size0, int colourIndex)
    {
        for (int i = 0; i < COUNT; i++)
        {
            if (!live[i])
            {
                live[i] = true;
                x[i] = x0 + dx << 8;
                y[i] = ground - height / 2 + dy << 8;
                speedX[i] = vx;
                speedY[i] = vy;
                size[i] = size0 + 1;
                colour[i] = COLOURS[colourIndex];
                groundLine[i] = ground;
                return;
            }
        }
    }

    static void update(int scrollSpeed)
    {
        for (int i = 0; i < COUNT; i++)
        {
            if (live[i])
            {
                x[i] += (speedX[i] << 8) - scrollSpeed;
                y[i] -= speedY[i] << 8;
                speedY[i]--;
                if (y[i] >> 8 > groundLine[i] || x[i] >> 8 < 0 || x[i] >> 8 > Screen.width)
                {
                    live[i] = false;
                }
            }
        }
    }

    static void paint(Graphics g)
    {
        for (int i = 0; i < COUNT; i++)
        {
            if (live[i])
            {
                g.setColor(colour[i]);
                g.fillRect(x[i] >> 8, y[i] >> 8, size[i], size[i]);
            }
        }
    }
}

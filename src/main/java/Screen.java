/**
 * The canvas size, set once by Core from the full-screen canvas.
 */
final class Screen
{
    static int width;
    static int height;
}

/**
 * Key flags: MainCanvas sets them on a press, the current screen reads them in handleKeys, and the
 * loop clears them after that, so that a press acts once.
 */
final class Keys
{
    static boolean up;
    static boolean down;
    static boolean left;
    static boolean right;
    static boolean fire;
    static boolean upAlt;
    static boolean downAlt;
    static boolean rightAlt;
    static boolean attack;
    static boolean leftSoft;
    static boolean rightSoft;
    static boolean anyKey;

    static void clear()
    {
        up = false;
        down = false;
        left = false;
        right = false;
        fire = false;
        upAlt = false;
        downAlt = false;
        rightAlt = false;
        attack = false;
        leftSoft = false;
        rightSoft = false;
        anyKey = false;
    }
}

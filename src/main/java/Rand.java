import java.util.Random;

/**
 * The game's random numbers.
 */
final class Rand
{
    private static final Random random = new Random();

    /** 0 to n - 1. */
    static int nextInt(int n)
    {
        return random.nextInt(n);
    }

    /** lo to hi, both included. */
    static int between(int lo, int hi)
    {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** 0 to 99. */
    static int percent()
    {
        return random.nextInt(100);
    }
}

/**
 * Player settings.
 */
final class Settings
{
    static boolean soundOn = true;
}

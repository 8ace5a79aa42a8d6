/**
 * The screen that the loop updates, paints and hands input to is current. GameScreen.returnToMenu sets
 * pending beside it and clears overlay.
 */
final class ScreenManager
{
    static GameCallback current;
    static GameCallback pending;
    static GameCallback overlay;
}

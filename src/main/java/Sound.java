import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects: one player a sound id, made on its first play from /sfx/sound<id>.wav.
 * Ids 0 (menu) and Core.gameMusic are the looped tunes, the rest effects (see GameData). Where the
 * phone has no audio the host refuses the player, and the game goes on silent.
 */
final class Sound
{
    private final Player[] players = new Player[10];
    private boolean enabled = true;

    /** Plays sound id, loops times, or until stop() for -1; nothing while disabled. */
    void play(int id, int loops)
    {
        if (!enabled)
        {
            return;
        }
        try
        {
            if (players[id] == null)
            {
                players[id] = Manager.createPlayer(getClass().getResourceAsStream("/sfx/sound" + id + ".wav"), "audio/x-wav");
                players[id].realize();
            }
            players[id].stop();
            players[id].setMediaTime(0);
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception e)
        {
            // no audio line: the game goes on silent
        }
    }

    void stop()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                try
                {
                    players[i].stop();
                } catch (Exception e)
                {
                    // a player that can't stop isn't playing
                }
            }
        }
    }

    void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            stop();
        }
    }
}

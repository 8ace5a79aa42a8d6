/*
 * Holds the saved progress in static fields and moves it to and from a single RecordStore record
 * as six ints in a fixed order, which save writes and load reads back. Core calls load once at
 * start and save when the MIDlet is destroyed; the other mutators only change memory, so nothing
 * reaches the store between those two calls. The play methods hand the fixed effect ids 2 to 9 to
 * Core.sound, so they need the Sound that Core builds after load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The player's progress: best score, banked coins, distance, runs, revives and achievements, kept in
 * one record of a RecordStore. Also plays the sound effects.
 */
final class GameData
{
    static int bestScore;
    static int totalCoins;
    static int maxLives = 3;
    // Upgrade levels, 0..5: they index GameScreen's duration tables. Nothing raises them yet.
    static int invincibleLevel;
    static int magnetLevel;
    static int reviveCost = 100;
    /**
     * Built once from the starting reviveCost: a later change to reviveCost leaves this text as it
     * was.
     */
    static String reviveCostText = Integer.toString(reviveCost);
    static boolean startFlag;
    private static int totalDistance;
    private static int runs;
    private static int revives;
    // Bit id is set once achievement id is unlocked.
    private static int achievements;
    private static final String STORE = "progress";

    static boolean isLocked(int id)
    {
        // Each id owns bit id. For id 3 the mask is 8, so with achievements at 0 this returns
        // true, and after unlock(3) it returns false.
        return (achievements & 1 << id) == 0;
    }

    static void unlock(int id)
    {
        achievements |= 1 << id;
    }

    static void addDistance(int meters)
    {
        totalDistance += meters;
    }

    static void spendCoins(int amount)
    {
        totalCoins -= amount;
    }

    static void newRun()
    {
        runs++;
    }

    static void onRevive()
    {
        revives++;
    }

    static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order is the record layout, 24 bytes in all; load reads the same six
            // fields in the same order, so a new field has to go at the end of both.
            out.writeInt(bestScore);
            out.writeInt(totalCoins);
            out.writeInt(totalDistance);
            out.writeInt(runs);
            out.writeInt(revives);
            out.writeInt(achievements);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // A fresh store gives its first record id 1, so every later save overwrites that same
            // record with setRecord(1).
            if (store.getNumRecords() == 0)
            {
                store.addRecord(record, 0, record.length);
            } else
            {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (IOException e)
        {
            // A failed save is only printed; the values in memory stay as they are.
            System.out.println("save: " + e);
        } catch (RecordStoreException e)
        {
            System.out.println("save: " + e);
        }
    }

    /** Reads the saved values; the defaults stay on a first start or when the record can't be read. */
    static void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Reading into locals first means that a record which ends early throws before any
                // field changes, so the defaults or earlier values stay whole.
                int best = in.readInt();
                int coins = in.readInt();
                int distance = in.readInt();
                int runCount = in.readInt();
                int reviveCount = in.readInt();
                int unlocked = in.readInt();
                bestScore = best;
                totalCoins = coins;
                totalDistance = distance;
                runs = runCount;
                revives = reviveCount;
                achievements = unlocked;
            }
            store.closeRecordStore();
        } catch (IOException e)
        {
            System.out.println("load: " + e);
        } catch (RecordStoreException e)
        {
            System.out.println("load: " + e);
        }
    }

    static void playCoinSound()
    {
        // The second argument is 1 for each effect, where MenuScreen passes -1 for its tune.
        Core.sound.play(2, 1);
    }

    static void playDoubleJumpSound()
    {
        Core.sound.play(3, 1);
    }

    static void playHitSound()
    {
        Core.sound.play(4, 1);
    }

    static void playJumpSound()
    {
        Core.sound.play(5, 1);
    }

    static void playLandSound()
    {
        Core.sound.play(6, 1);
    }

    static void playLifeSound()
    {
        Core.sound.play(7, 1);
    }

    static void playPickupSound()
    {
        Core.sound.play(8, 1);
    }

    static void playSlideSound()
    {
        Core.sound.play(9, 1);
    }
}

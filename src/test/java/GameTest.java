/*
 * Checks the game's rules end to end inside MicroEmulator's headless host, which is started once
 * and then left running. Each test builds its own GameScreen and drives it with step, press, tap
 * and drag, which keep the loop's order of key handling, key clearing, a 40 ms update and a paint,
 * always under the canvas lock. Hazards are staged, and results read, by reflection on
 * GameScreen's private fields, so a renamed field fails at run time, not at compile time.
 * GameData's static bank, best score and achievements are shared by all tests, which is why newRun
 * and several tests set them first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs, run in MicroEmulator's headless host at 240x320. Core starts there with its loop;
 * the tests then drive their own GameScreen the way the loop does, holding the canvas lock.
 */
public class GameTest
{
    /**
     * Its monitor is the lock that every driver below takes.
     */
    private static Canvas canvas;
    /**
     * Graphics of an off-screen image the canvas's size, so paints from the tests stay off the
     * display.
     */
    private static Graphics screen;

    @BeforeClass
    public static void startHost() throws Exception
    {
        // Core sets ScreenManager.current once it runs, so a second test class in the same JVM
        // doesn't start the host again.
        if (ScreenManager.current == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Core"});
        }
        // The host shows the canvas on its own thread, so this polls for it at most 100 times 50
        // ms, five seconds.
        for (int i = 0; i < 100 && canvas == null; i++)
        {
            Thread.sleep(50);
            canvas = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        // Screen.width and height are read only after the wait, once Core has set them from the
        // canvas.
        screen = Image.createImage(Screen.width, Screen.height).getGraphics();
    }

    // ---- driving the game as the loop does

    private static GameScreen newRun() throws Exception
    {
        // Zeroes the bank so revive offers and banked totals start from a known value; state 1 is
        // a run in play.
        GameData.totalCoins = 0;
        GameScreen game = new GameScreen(canvas);
        step(game, 1);
        assertEquals(1, num(game, "state"));
        return game;
    }

    private static void step(GameScreen game, int updates)
    {
        for (int i = 0; i < updates; i++)
        {
            // Keys are read by handleKeys and cleared before the update, so a flag set by press
            // acts for exactly one update.
            synchronized (canvas)
            {
                game.handleKeys();
                Keys.clear();
                game.update(40);
                game.paint(screen);
            }
        }
    }

    private static void press(GameScreen game, Runnable key)
    {
        synchronized (canvas)
        {
            key.run();
            // Setting the flags inside the lock keeps the host loop from clearing them before the
            // step below reads them.
            Keys.anyKey = true;
        }
        step(game, 1);
    }

    private static void tap(GameScreen game, int x, int y)
    {
        synchronized (canvas)
        {
            game.onPointerPressed(x, y);
            // The clear follows the press, so the next step finds no key flag left behind by the
            // tap.
            Keys.clear();
        }
    }

    /** Steps until the run has ended in a dialog or results, at most 200 updates. */
    private static void stepToEnd(GameScreen game) throws Exception
    {
        // State 1 is play; the cap of 200 updates, eight seconds at 40 ms, keeps a run that never
        // ends from hanging the test.
        for (int i = 0; i < 200 && num(game, "state") == 1; i++)
        {
            step(game, 1);
        }
    }

    // ---- reading and staging by reflection

    private static Field field(String name) throws Exception
    {
        // getDeclaredField finds only fields declared in GameScreen itself; setAccessible opens
        // the private ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int num(GameScreen game, String name) throws Exception
    {
        return field(name).getInt(game);
    }

    private static boolean flag(GameScreen game, String name) throws Exception
    {
        return field(name).getBoolean(game);
    }

    private static Object value(GameScreen game, String name) throws Exception
    {
        return field(name).get(game);
    }

    private static void set(GameScreen game, String name, Object value) throws Exception
    {
        field(name).set(game, value);
    }

    /**
     * Keeps scrollSpeed at level times speedUnit, the value runningCountsMetresAndSpeedsUpAt15
     * expects for level 8.
     */
    private static void setSpeedLevel(GameScreen game, int level) throws Exception
    {
        set(game, "speedLevel", level);
        set(game, "scrollSpeed", level * Resources.speedUnit);
    }

    /**
     * Puts an object of the type into a pool slot that the piece generator leaves alone (tiles 12-17
     * hold only pieces it never picks), lead px right of the player, at the height that GameScreen
     * gives that type.
     */
    private static GameObject put(GameScreen game, String pool, int slot, int type, int lead) throws Exception
    {
        // Barriers and enemies stand on a line three quarters of groundHeight above the bottom,
        // type 4 starts obstacleHeight and a fifth above the middle of the ground, the pit starts
        // at the top of the ground, types 8 and 30 to 32 take upperRowY, 70 and up take bridgeY,
        // and all others stay at 20.
        int h = Screen.height;
        int ground = h - 3 * Resources.groundHeight / 4;
        int y = 20;
        if (type == 4)
        {
            y = h - Resources.groundHeight / 2 - Resources.obstacleHeight - Resources.obstacleHeight / 5;
        } else if (type == 5)
        {
            y = ground - Resources.barrierHeight;
        } else if (type == 28)
        {
            y = ground - Resources.enemyHeight;
        } else if (type == 40)
        {
            y = h - Resources.groundHeight;
        } else if (type == 8 || type >= 30 && type <= 32)
        {
            y = num(game, "upperRowY");
        } else if (type >= 70)
        {
            y = num(game, "bridgeY");
        }
        // An object already in the pool is respawned in place at x = playerOffsetX + lead, so lead
        // 0 puts it level with the player.
        GameObject o = ((GameObject[]) value(game, pool))[slot];
        o.spawn(Resources.playerOffsetX + lead, y, type, h - Resources.groundHeight / 2, Resources.playerOffsetX);
        return o;
    }

    // ---- start

    @Test
    public void startShowsTheMenuAndFireStartsARun() throws Exception
    {
        synchronized (canvas)
        {
            // Set under the lock so the host loop picks the menu up on its next pass.
            ScreenManager.current = new MenuScreen(canvas, false);
        }
        assertTrue(ScreenManager.current instanceof MenuScreen);
        // keyPressed is protected on Canvas, so it is reached by reflection and given the device's
        // FIRE code, as a real key event would be.
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas, canvas.getKeyCode(Canvas.FIRE));
        // The screen change happens on the host loop, so the test polls up to 100 times 20 ms for
        // a GameScreen in play.
        for (int i = 0; i < 100 && !(ScreenManager.current instanceof GameScreen && num((GameScreen) ScreenManager.current, "state") == 1); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(ScreenManager.current instanceof GameScreen);
        assertEquals(1, num((GameScreen) ScreenManager.current, "state"));
        synchronized (canvas)
        {
            // Puts the menu back so the host loop doesn't keep a run going beside the tests that
            // follow.
            ScreenManager.current = new MenuScreen(canvas, false);
        }
    }

    // ---- run

    @Test
    public void runningCountsMetresAndSpeedsUpAt15() throws Exception
    {
        GameScreen game = newRun();
        set(game, "lives", 1000);
        // A tile's x is taken here to show that the scene has moved left after the next 24
        // updates.
        step(game, 1);
        int x = ((GameObject[]) value(game, "tiles"))[0].getX();
        // Counting newRun's update and the one above, 26 updates of 40 ms have passed when the
        // first metre shows, still at level 7.
        step(game, 24);
        assertEquals(1, num(game, "distance"));
        assertEquals("1m", value(game, "distanceText"));
        assertTrue(((GameObject[]) value(game, "tiles"))[0].getX() < x);
        assertEquals(7, num(game, "speedLevel"));
        // 351 more updates reach 15 metres, where the level becomes 8 and scrollSpeed follows.
        step(game, 14 * 25 + 1);
        assertEquals(15, num(game, "distance"));
        assertEquals(8, num(game, "speedLevel"));
        assertEquals(8 * Resources.speedUnit, num(game, "scrollSpeed"));
    }

    // ---- jump

    @Test
    public void upJumpsLandsAndJumpsOnlyOnceMoreInTheAir() throws Exception
    {
        GameScreen game = newRun();
        // The y before any key is the ground line the landing must return to.
        int ground = num(game, "playerY");
        press(game, () -> Keys.up = true);
        assertTrue(flag(game, "jumping"));
        assertTrue(num(game, "playerY") < ground);
        step(game, 2);
        // upAlt pressed in the air spends the one extra jump, so canJump goes false.
        press(game, () -> Keys.upAlt = true);
        assertFalse(flag(game, "canJump"));
        int index = num(game, "curveIndex");
        // A third jump key in the air doesn't restart the curve: curveIndex moves on by only its
        // one update.
        press(game, () -> Keys.up = true);
        assertEquals(index + 1, num(game, "curveIndex"));
        step(game, 30);
        assertFalse(flag(game, "jumping"));
        assertEquals(ground, num(game, "playerY"));
        assertTrue(flag(game, "canJump"));
    }

    @Test
    public void aSingleJumpClearsEveryGroundObstacleAndThePitAtLevels7And10() throws Exception
    {
        // Runs level 7, then 10, against types 1, 2, 4, 5, 28 and the pit, 40.
        for (int level = 7; level <= 10; level += 3)
        {
            int[] types = {1, 2, 4, 5, 28, 40};
            for (int i = 0; i < types.length; i++)
            {
                assertTrue("type " + types[i] + " at level " + level, clearsWithOneJump(level, types[i]));
            }
        }
    }

    private static boolean clearsWithOneJump(int level, int type) throws Exception
    {
        // Tries leads 0, 4 and on up to 100, 26 placements, each in a fresh run; one that leaves 3
        // lives and the run in play is enough.
        for (int lead = 0; lead <= 100; lead += 4)
        {
            GameScreen game = newRun();
            setSpeedLevel(game, level);
            put(game, "tiles", 12, type, lead);
            press(game, () -> Keys.up = true);
            step(game, 30);
            if (num(game, "lives") == 3 && num(game, "state") == 1)
            {
                return true;
            }
        }
        return false;
    }

    // ---- slide

    @Test
    public void downSlidesUnderTheHeadHazardOnTheGroundOnly() throws Exception
    {
        GameScreen game = newRun();
        int height = num(game, "hitboxHalfHeight");
        // Type 3 sits 40 px ahead while the slide starts at once; it must pass without costing a
        // life.
        put(game, "tiles", 12, 3, 40);
        press(game, () -> Keys.down = true);
        assertTrue(flag(game, "sliding"));
        assertTrue(num(game, "hitboxHalfHeight") < height);
        // 20 updates later the slide is over and the hitbox is back to full height.
        step(game, 20);
        assertFalse(flag(game, "sliding"));
        assertEquals(height, num(game, "hitboxHalfHeight"));
        assertEquals(3, num(game, "lives"));
        // Jump first, then downAlt in the air: no slide starts.
        press(game, () -> Keys.up = true);
        press(game, () -> Keys.downAlt = true);
        assertFalse(flag(game, "sliding"));
    }

    // ---- attack

    @Test
    public void attackKillsAnEnemyInReachButNotFromTheAir() throws Exception
    {
        GameScreen game = newRun();
        // An enemy, type 28, 30 px ahead; the right key attacks, and 4 updates later it is gone
        // and counted, with no life lost.
        GameObject enemy = put(game, "tiles", 12, 28, 30);
        press(game, () -> Keys.right = true);
        step(game, 4);
        assertFalse(enemy.isActive());
        assertEquals(1, num(game, "enemiesKilled"));
        assertEquals(3, num(game, "lives"));
        press(game, () -> Keys.up = true);
        // After a jump, the attack key's update leaves attackFrame reading 5.
        press(game, () -> Keys.attack = true);
        assertEquals(5, num(game, "attackFrame"));
    }

    // ---- coins and pickups

    @Test
    public void coinsCountAndPickupsShieldHealAndRainCoins() throws Exception
    {
        GameScreen game = newRun();
        // A coin piece, type 8, at lead 0 overlaps the player and counts at once in both coins and
        // runCoins.
        put(game, "tiles", 12, 8, 0);
        step(game, 1);
        assertEquals(1, num(game, "coins"));
        assertEquals(1, num(game, "runCoins"));
        assertEquals("1x", value(game, "coinText"));
        // Type 30 sets invincible; with lives cut to 2, type 31 brings them back to 3.
        put(game, "tiles", 13, 30, 0);
        step(game, 1);
        assertTrue(flag(game, "invincible"));
        set(game, "lives", 2);
        put(game, "tiles", 14, 31, 0);
        step(game, 1);
        assertEquals(3, num(game, "lives"));
        // the magnet rains one coin beside each flat coin piece, and one only on each spot
        GameObject piece = put(game, "tiles", 15, 8, 100);
        // Beside means within half a coinWidth of a point 1.5 coinWidth right of the piece's x,
        // three updates after the magnet, type 32, is taken.
        put(game, "tiles", 16, 32, 0);
        step(game, 3);
        assertEquals(1, coinsNear(game, piece.getX() + 3 * Resources.coinWidth / 2));
        // the rained coin counts for the score, like the piece's
        step(game, 40);
        // 40 more updates let the player reach the piece and the rain; coins must still equal
        // runCoins.
        assertTrue(num(game, "coins") >= 3);
        assertEquals(num(game, "coins"), num(game, "runCoins"));
    }

    private static int coinsNear(GameScreen game, int x) throws Exception
    {
        // Counts active coins in coinObjects within half a coinWidth of x.
        GameObject[] rain = (GameObject[]) value(game, "coinObjects");
        int count = 0;
        for (int i = 0; i < rain.length; i++)
        {
            if (rain[i].isActive() && Math.abs(rain[i].getX() - x) <= Resources.coinWidth / 2)
            {
                count++;
            }
        }
        return count;
    }

    // ---- hits and deaths

    @Test
    public void aHitCostsALifeAndGivesAWhileOfInvulnerability() throws Exception
    {
        // Each of types 1 to 5 and 28, 20 px ahead, must cost one life out of 3 within 10 updates.
        int[] types = {1, 2, 3, 4, 5, 28};
        for (int i = 0; i < types.length; i++)
        {
            GameScreen game = newRun();
            put(game, "tiles", 12, types[i], 20);
            step(game, 10);
            assertEquals("type " + types[i], 2, num(game, "lives"));
            assertTrue(flag(game, "invincible"));
            // A second type 1 met while invincible costs nothing.
            put(game, "tiles", 13, 1, 20);
            step(game, 10);
            assertEquals(2, num(game, "lives"));
        }
    }

    @Test
    public void theLastLifeCrashesOrKnocksBackAndThePitEndsAnyRun() throws Exception
    {
        // On the last life types 1 and 4 play crashAnim, 2 and 28 knockAnim; the pit takes all 3
        // lives at once.
        assertEquals("crashAnim", lastHit(1, 1));
        assertEquals("crashAnim", lastHit(4, 1));
        assertEquals("knockAnim", lastHit(2, 1));
        assertEquals("knockAnim", lastHit(28, 1));
        assertEquals("fallingInPit", lastHit(40, 3));
    }

    /** Runs into the type with lives left and returns the death that plays; the run ends after it. */
    private static String lastHit(int type, int lives) throws Exception
    {
        GameScreen game = newRun();
        set(game, "lives", lives);
        put(game, "tiles", 12, type, 20);
        String death = null;
        // Polls up to 20 updates for whichever death flag turns on; with no banked coins from
        // newRun the run must end in results, state 3.
        for (int i = 0; i < 20 && death == null; i++)
        {
            step(game, 1);
            String[] deaths = {"crashAnim", "knockAnim", "fallingInPit"};
            for (int j = 0; j < deaths.length; j++)
            {
                if (flag(game, deaths[j]))
                {
                    death = deaths[j];
                }
            }
        }
        assertEquals(0, num(game, "lives"));
        stepToEnd(game);
        assertEquals(3, num(game, "state"));
        return death;
    }

    /**
     * Leaves one life, drops any invincibility and sets a type 1 hazard in slot 17, so the run
     * ends in the revive dialog (16) or the results (3).
     */
    private static void die(GameScreen game) throws Exception
    {
        set(game, "lives", 1);
        set(game, "invincible", false);
        put(game, "tiles", 17, 1, 20);
        stepToEnd(game);
    }

    // ---- revive

    @Test
    public void reviveIsOfferedWhenCoinsReachTheCostAndSpendsBankedCoinsFirst() throws Exception
    {
        GameScreen game = newRun();
        // 70 banked plus 50 in the run are enough; after the left soft key revives, the bank is 0
        // and the run keeps 20, so 100 was paid with the banked coins taken first.
        GameData.totalCoins = 70;
        set(game, "coins", 50);
        die(game);
        assertEquals(16, num(game, "state"));
        press(game, () -> Keys.leftSoft = true);
        assertEquals(1, num(game, "state"));
        assertEquals(0, GameData.totalCoins);
        assertEquals(20, num(game, "coins"));
        assertEquals(1, num(game, "lives"));
        step(game, 10);
        assertEquals(1, num(game, "state"));

        game = newRun();
        // 99 banked goes straight to results; 100 brings the offer, which the right soft key
        // declines, leaving the bank untouched.
        GameData.totalCoins = 99;
        die(game);
        assertEquals(3, num(game, "state"));

        game = newRun();
        GameData.totalCoins = 100;
        die(game);
        press(game, () -> Keys.rightSoft = true);
        assertEquals(3, num(game, "state"));
        assertEquals(100, GameData.totalCoins);
    }

    // ---- results

    @Test
    public void resultsScoreRankBestRetryAndMenu() throws Exception
    {
        // The first run sets the best: 40 coins + 10 x 3 kills + 500 m = 570; 349 scores lower and
        // leaves it at 570.
        GameData.bestScore = 0;
        assertEquals("NO MERCY", rank(40, 3, 500));
        assertEquals(570, GameData.bestScore);
        assertEquals("EPIC", rank(0, 0, 349));
        assertEquals(570, GameData.bestScore);
        assertEquals("UNTOUCHABLE", rank(0, 0, 650));
        assertEquals("BRUTAL", rank(0, 20, 0));
        assertEquals("WHAT A THIEF", rank(150, 20, 0));

        GameScreen game = newRun();
        die(game);
        // From results the left soft key retries with resultsTime back to 0; a tap in cancelBounds
        // goes to the menu, leaving Resources.runSprite null.
        press(game, () -> Keys.leftSoft = true);
        assertEquals(1, num(game, "state"));
        assertEquals(0, num(game, "resultsTime"));
        die(game);
        tap(game, Resources.cancelBounds[0] + 5, Resources.cancelBounds[1] + 5);
        assertTrue(ScreenManager.current instanceof MenuScreen);
        assertNull(Resources.runSprite);
    }

    private static String rank(int runCoins, int kills, int distance) throws Exception
    {
        GameScreen game = newRun();
        set(game, "runCoins", runCoins);
        set(game, "enemiesKilled", kills);
        set(game, "distance", distance);
        die(game);
        // finalScore is runCoins + 10 per kill + distance; the 200 updates let shownScore count up
        // to it.
        assertEquals(runCoins + 10 * kills + distance, num(game, "finalScore"));
        step(game, 200);
        assertEquals(num(game, "finalScore"), num(game, "shownScore"));
        return (String) value(game, "rankText");
    }

    // ---- pause

    @Test
    public void theRightSoftKeyOrPauseIconPausesCancelResumesConfirmEnds() throws Exception
    {
        GameData.bestScore = 1000;
        GameScreen game = newRun();
        set(game, "coins", 10);
        // The right soft key pauses (10) and resumes (1); in play a tap near cancelBounds'
        // bottom-right corner pauses too, and a tap at buttonMargin on the same row goes to the
        // menu, banking the 10 coins.
        press(game, () -> Keys.rightSoft = true);
        assertEquals(10, num(game, "state"));
        press(game, () -> Keys.rightSoft = true);
        assertEquals(1, num(game, "state"));
        tap(game, Resources.cancelBounds[0] + Resources.cancelBounds[2] - 5, Resources.cancelBounds[1] + Resources.cancelBounds[3] - 5);
        assertEquals(10, num(game, "state"));
        tap(game, Resources.buttonMargin + 5, Resources.cancelBounds[1] + 5);
        assertTrue(ScreenManager.current instanceof MenuScreen);
        assertEquals(10, GameData.totalCoins);

        GameData.bestScore = 0;
        game = newRun();
        set(game, "coins", 10);
        set(game, "runCoins", 10);
        // Pause, then the left soft key: the run ends in results, and the 10 run coins are banked.
        press(game, () -> Keys.rightSoft = true);
        press(game, () -> Keys.leftSoft = true);
        assertEquals(3, num(game, "state"));
        assertEquals(10, GameData.totalCoins);

        // the app shown again pauses a run in play, but not its results
        game = newRun();
        // onShow pauses a run in play, but once the run is in its results it stays in state 3.
        show(game);
        assertEquals(10, num(game, "state"));
        press(game, () -> Keys.rightSoft = true);
        die(game);
        show(game);
        assertEquals(3, num(game, "state"));
    }

    private static void show(GameScreen game)
    {
        synchronized (canvas)
        {
            game.onShow();
        }
    }

    @Test
    public void aPauseAsADeathEndsLeavesItToTheResults() throws Exception
    {
        GameScreen game = newRun();
        set(game, "lives", 1);
        put(game, "tiles", 12, 1, 20);
        // Waits up to 50 updates for gameOver; the pause key then leads to the results, state 3,
        // not the pause dialog.
        for (int i = 0; i < 50 && !flag(game, "gameOver"); i++)
        {
            step(game, 1);
        }
        press(game, () -> Keys.rightSoft = true);
        assertEquals(3, num(game, "state"));
    }

    // ---- touch

    @Test
    public void dragsUpJumpDownSlideAndRightAttack() throws Exception
    {
        GameScreen game = newRun();
        // Each drag goes 20 px from mid-canvas, and its effect is read with no update between; the
        // 20 updates let the jump and the slide end.
        drag(game, 0, -20);
        assertTrue(flag(game, "jumping"));
        step(game, 20);
        drag(game, 0, 20);
        assertTrue(flag(game, "sliding"));
        step(game, 20);
        drag(game, 20, 0);
        assertEquals(0, num(game, "attackFrame"));
    }

    private static void drag(GameScreen game, int dx, int dy)
    {
        synchronized (canvas)
        {
            // 120,150 lies near the middle of the 240x320 canvas.
            game.onPointerPressed(120, 150);
            game.onPointerDragged(120 + dx, 150 + dy);
        }
    }

    // ---- saved data and achievements

    @Test
    public void theFifthHitUnlocksAnAchievementAndProgressSurvivesSaveAndLoad() throws Exception
    {
        Field achievements = GameData.class.getDeclaredField("achievements");
        achievements.setAccessible(true);
        // achievements is a private static field, so it is zeroed by reflection to start with 14
        // locked.
        achievements.setInt(null, 0);
        GameScreen game = newRun();
        set(game, "lives", 100);
        // With 100 lives and invincibility cleared before each, five type 1 hits each cost a life;
        // 14 stays locked through the fourth and unlocks on the fifth.
        for (int hit = 1; hit <= 5; hit++)
        {
            assertTrue(GameData.isLocked(14));
            set(game, "invincible", false);
            put(game, "tiles", 12, 1, 20);
            step(game, 10);
            assertEquals(100 - hit, num(game, "lives"));
        }
        assertFalse(GameData.isLocked(14));
        GameData.bestScore = 570;
        GameData.totalCoins = 123;
        // Save, zero the values, load: bank, best score and achievement 14 must all come back.
        GameData.save();
        GameData.bestScore = 0;
        GameData.totalCoins = 0;
        achievements.setInt(null, 0);
        GameData.load();
        assertEquals(570, GameData.bestScore);
        assertEquals(123, GameData.totalCoins);
        assertFalse(GameData.isLocked(14));
    }

    @Test
    public void anUnreadableRecordLeavesTheValuesAlone() throws Exception
    {
        // The progress store's first record is replaced with, or set to, a 2-byte one that load
        // can't read, and load must keep bestScore at 42.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("progress", true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(new byte[2], 0, 2);
        } else
        {
            store.setRecord(1, new byte[2], 0, 2);
        }
        store.closeRecordStore();
        GameData.bestScore = 42;
        GameData.load();
        assertEquals(42, GameData.bestScore);
    }

    // ---- banking the coins

    @Test
    public void aPauseDoesNotBankTheRunCoinsTwice() throws Exception
    {
        GameData.bestScore = 1000;
        GameScreen game = newRun();
        set(game, "coins", 10);
        press(game, () -> Keys.rightSoft = true);
        // Pause and resume, then die: the bank holds the 10 coins once, not 20.
        press(game, () -> Keys.rightSoft = true);
        die(game);
        assertEquals(3, num(game, "state"));
        assertEquals(10, GameData.totalCoins);
    }
}

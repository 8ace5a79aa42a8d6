/*
 * Runs one side-scrolling play session on a Java ME Canvas, with an integer state choosing what
 * update, paint, the key handler and the pointer handlers do: loading, play, pause, revive offer
 * and results. During play, update advances speed, distance, the run animation and the jump or
 * fall curve, then calls updateWorld. updateWorld scrolls the object pools, applies pickups and
 * hits, finds the floor under the player, and places the next piece from the pattern generator
 * into fixed ring buffers of GameObject slots. drawWorld paints the layers in a fixed order and
 * also steps the attack and pit-fall animations, so painting is part of the simulation. A lethal
 * hit plays a death animation that sets gameOver; update then offers a paid revive when the coins
 * cover it, and otherwise opens an animated score screen. The constructor only sets defaults and
 * starts music; state 0 loads resources, and resetGame builds the pools and starts each run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen implements GameCallback {
    private static Canvas canvas;
    /**
     * Selects the mode for update, paint and the input handlers: 0 loads, 1 is play, 3 the
     * results, 4 passes straight back to 1, 9 a summary menu, 10 the pause dialog, 14 builds the
     * summary and moves to 9, 16 the revive offer, and 15 takes play keys while paint draws the
     * world under a dialog.
     */
    private int state;
    private static int scrollPos;
    /**
     * groundLevel, skyLevel, floorLevel and overflowLevel are derived together in resetGame from
     * the loaded sizes.
     */
    private static int groundLevel;
    private static int skyLevel;
    private static int floorLevel;
    private static int overflowLevel;
    /**
     * Accumulated deltaTime of the run; update stops adding once it passes 10000, so it ends
     * between 10000 and 10000 plus one tick.
     */
    private static int timeTicks;
    private int menuY;
    private int menuX;
    private int cursor;
    private int titleX;
    private int titleY;
    private int menuSpacing;
    private String titleText;
    /**
     * resetCountdown sets this to three countdownStep units and writes the step count into
     * countdownText.
     */
    private int countdownTime;
    private int countdownStep;
    private StringBuffer countdownText;
    private int resumeMode;
    /**
     * Length of every jump and fall curve array; the curve is read only while curveIndex is below
     * this value.
     */
    private int jumpFrames;
    private int[] highJumpCurve;
    private int[] jumpCurve;
    private int[] fallCurve;
    private int[] normalFallCurve;
    private int[] shortFallCurve;
    /**
     * One index shared by the jump and fall curves; jump() and startFall reset it, and each
     * refuses to start while the other motion runs, so only one curve moves the player at a time.
     */
    private int curveIndex;
    /**
     * Scratch time and step for the three curve builders.
     */
    private int curveTime;
    private int curveStep;
    private boolean falling;
    private boolean jumping;
    private int jumpStartY;
    private int fallStartY;
    /**
     * Contact flags that updateWorld clears and rebuilds on every step from the objects
     * overlapping the player.
     */
    private boolean fastGround;
    private boolean slideLocked;
    /**
     * Best surface top found so far under the feet during updateWorld; it starts at groundY and
     * ends up in floorY.
     */
    private int nearestGroundY;
    private int platformTopY;
    /**
     * Unlike the flags above, updateWorld does not clear this: a spanning tile sets it, and it
     * stays set until stopSlide clears it.
     */
    private boolean specialGround;
    private boolean landSoundPending;
    private boolean slideObstructed;
    private boolean underCeiling;
    private boolean underPlatform;
    /**
     * Next main tile slot, cycling 0 to 11; lastTileSlot is the slot whose right edge starts the
     * next piece.
     */
    private int tileSlot;
    private int lastTileSlot;
    private int spawnX;
    /**
     * Static so that the static startCoinRain can set it; updateCoinRain clears it once the
     * duration for magnetLevel runs out.
     */
    private static boolean coinRainActive = false;
    private static int[] patternMagnet;
    private static int[] patternShield;
    private static int[] patternRecovery;
    private static int[] patternFlat;
    private static int[] patternTwoGap;
    private static int[] patternThreeGap;
    private static int[] patternLong;
    /**
     * Single piece chosen by choosePiece, or 0 while a sequence supplies the pieces.
     */
    private int nextPiece;
    private int previousPiece;
    /**
     * Active piece sequence, walked by sequenceIndex up to sequenceEnd inclusive; null means
     * nextPiece is placed instead.
     */
    private int[] pieceSequence;
    private int sequenceIndex;
    private int sequenceEnd;
    private int pieceRoll;
    /**
     * Set when a placement used up the current piece or sequence; the next updateWorld then
     * chooses again.
     */
    private boolean needNextPiece;
    private int patternRoll;
    /**
     * Ready latches keep each distance milestone from firing on every tick spent on the same
     * meter; the pending flags are consumed by nextPattern.
     */
    private boolean bonusReady;
    private boolean bonusPending;
    private boolean lifeReady;
    private boolean lifePending;
    private int sequenceLength;
    /**
     * Last pattern built by buildBridgePattern.
     */
    private int[] builtPattern;
    private int[] bridgeHazards;
    /**
     * Set by pieces 2, 3 and 5 at stage 2; makes the next stage-2 pattern patternThreeGap.
     */
    private boolean chainPlatforms;
    private int difficultyStage;
    private int lastPiece;
    private static int currentPiece;
    /**
     * Next slot of the extra ring, 12 to 17, used by pieces that need an object beside their main
     * tile.
     */
    private int extraSlot;
    /**
     * Half a ground height above the screen bottom; passed to most spawns as their base line.
     */
    private static int baseLine;
    private int slotA;
    private int slotB;
    private int lastBridgeSlot;
    private int bridgeSlot;
    private int bridgeY;
    private int coinOffset;
    private int bridgeLength;
    private int enemyRoll;
    private int enemyIndex;
    private int bonusIndex;
    private int coinRoll;
    private boolean bonusAllowed;
    private int prevDecorSlot;
    private int decorSlot;
    private int decorCount;
    private int decorOffset;
    private int decorExtras;
    private int coinSlot;
    private boolean decorReady;
    private int bridgeRoll;
    private boolean forcedPattern;
    /**
     * Row for coins and raised pickups: three coin heights above the middle of the ground strip.
     */
    private int upperRowY;
    private String[] statLines;
    private int[] statX;
    private int menuWidth;
    private int menuItemWidth;
    private int drawY;
    /**
     * Ground scroll accumulator in fixed point; groundOffset is its pixel value and the x shift of
     * the ground and foreground images.
     */
    private int groundScroll;
    private int groundOffset;
    private int scrollSpeed;
    private int speedLevel;
    private int decorSpeed;
    /**
     * Fixed-point shift for all scroll positions: 4 until loading sets it to 8, after which one
     * pixel equals 256 speed units.
     */
    private int fixedShift;
    private int menuTextY;
    private Vector wrappedLines;
    private int wrappedCount;
    private boolean spawnParticles;
    private int touchY;
    private int touchX;
    /**
     * Touch jump state: -1 idle, 0 after a first press, 5 after the first swipe jump, 6 after a
     * second press, -5 once both jumps are used; landing resets it to -1.
     */
    private int swipeState;
    private int highJumpVelocity;
    private int highJumpGravity;
    private int jumpVelocity;
    private int gravity;
    private int jumpScale;
    private int highJumpScale;
    /**
     * Pixels the slide moves the sprite; update recomputes it on every sliding tick from what is
     * overhead.
     */
    private static int slideOffset;
    private int frame;
    private int frameTimer;
    /**
     * playerY is the sprite reference; the feet are at playerY + Resources.playerOffsetY, and that
     * sum is what gets compared with floorY.
     */
    private int playerX;
    private int playerY;
    private int groundY;
    private int floorY;
    /**
     * Collision box; its half sizes are what the collides calls receive.
     */
    private int hitboxWidth;
    private int hitboxHeight;
    private int hitboxHalfWidth;
    private int hitboxHalfHeight;
    private int lastFrame;
    private int frameDelay;
    private int distance;
    private int coins;
    private int livesCollected;
    /**
     * Eighteen tile slots: 0 to 11 form the main ring for placed pieces, 12 to 17 the extra ring.
     */
    private GameObject[] tiles;
    /**
     * 25 slots for coins spawned by the coin rain, reused in a ring by nextCoinSlot.
     */
    private GameObject[] coinObjects;
    private GameObject[] spareObjects;
    private GameObject spareObject;
    /**
     * 40 slots for bridge pieces and what sits on them, reused in a ring by nextBridgeSlot.
     */
    private GameObject[] bridgeObjects;
    /**
     * 40 decoration slots reused in a ring by nextDecorSlot.
     */
    private Decoration[] decorations;
    private int[] slotFlags;
    private boolean gameOver;
    /**
     * Static so isSliding can report it without an instance.
     */
    private static boolean sliding;
    private int skyY;
    private int slideCount;
    private int lives;
    /**
     * Upgrade levels copied from GameData by resetGame and used as indexes into the six-entry
     * duration tables, so they must stay between 0 and 5.
     */
    private int invincibleLevel;
    private int magnetLevel;
    /**
     * Coins picked up in this run, used for the score; coins is the HUD count, which the revive
     * may spend from.
     */
    private int runCoins;
    private int enemiesKilled;
    /**
     * Kills counted for achievements, reset only by resetGame.
     */
    private int killStreak;
    private int hitCount;
    private int reviveCount;
    private int pitFalls;
    private Vector reviveLines;
    private int coinTotal;
    private String totalLabel;
    private int reviveButtonY;
    private int statsX;
    private int headerY;
    private int totalPanelY;
    private int totalPanelX;
    private int shakeTicks;
    private boolean shaking;
    private String rankText;
    private int lineHeight;
    private int totalY;
    private int totalX;
    private int totalLabelY;
    private int totalLabelX;
    private int scoreY;
    private int scoreX;
    private int scoreWidth;
    private int rightStarY;
    private int rightStarX;
    private int leftStarY;
    private int leftStarX;
    private int rankY;
    private int rankX;
    private int rankTextY;
    private int rankTextX;
    /**
     * Time since the results dialog opened; paint reveals its parts at thresholds of this value.
     */
    private int resultsTime;
    private int finalScore;
    private String shownScoreText;
    private int blinkTimer;
    private boolean blinkOn;
    private boolean rankShown;
    private int rankTimer;
    private int countTimer;
    private int countDelay;
    /**
     * Score shown while it counts up to finalScore.
     */
    private int shownScore;
    private int shakeX;
    private int shakeY;
    private int hudMargin;
    private int coinTextX;
    private StringBuffer coinBuffer;
    private StringBuffer distanceBuffer;
    private StringBuffer livesBuffer;
    private String coinText;
    private String distanceText;
    /**
     * Running time of the current coin rain, reset to 0 when it ends.
     */
    private int coinRainTime;
    private int[] coinRainDurations;
    private boolean invincible;
    private int blinkCount;
    /**
     * blinkCount / 5; odd phases hide the player while invincible.
     */
    private int blinkPhase;
    private int invincibleTime;
    private int[] invincibleDurations;
    private boolean backgroundFlag;
    /**
     * Pixel x of the three background panels, derived from the fixed-point bgFixed values.
     */
    private int bgX1;
    private int bgX2;
    private int bgX3;
    private int bgFixed1;
    private int bgFixed2;
    private int bgFixed3;
    private int bgSpeed;
    /**
     * Random rolls that pick the art of panels 1 and 3; they are re-rolled when a panel wraps.
     */
    private static int bgRoll3;
    private static int bgRoll1;
    private static int bgDetailLeft;
    private static int bgDetailRight;
    private int bgDetail3;
    private int bgDetailRoll3;
    private boolean speedStepReady;
    private int[] speedSteps;
    private int speedStepIndex;
    /**
     * Update calls since the last meter; a meter passes when this reaches ticksPerMeter.
     */
    private int distanceTicks;
    private int ticksPerMeter;
    /**
     * jumpedOnce marks that the next jump is the second one; canJump is cleared by that second
     * jump and restored on landing or revive.
     */
    private boolean jumpedOnce;
    private boolean canJump;
    private int jumpFrame;
    private int jumpFrameDelay;
    private int jumpFrameTimer;
    private int keyHeld;
    private String[] textLines;
    private int[] textX;
    private int textTopY;
    private int textY;
    /**
     * Attack animation frame, 0 to 4 while it plays; drawWorld counts it up and sets attackReady,
     * which the kill checks read.
     */
    private int attackFrame;
    private boolean attackReady;
    /**
     * Crash death animation: frame, frame delay, elapsed time, and the x offset grown by crashStep
     * per frame.
     */
    private boolean crashAnim;
    private int crashFrame;
    private int crashDelay;
    private int crashTimer;
    private int crashOffset;
    private int crashStep;
    /**
     * Knock-back death animation, with the same layout as the crash fields but moving left.
     */
    private boolean knockAnim;
    private int knockFrame;
    private int knockDelay;
    private int knockTimer;
    private int knockOffset;
    private int knockStep;
    /**
     * 0 while alive; 1 after a lethal hit, which stops distance, speed, animation and updateWorld
     * until a revive or a new run resets it.
     */
    private int deathState;
    private int pitFallSpeed;
    private int pitFallDuration;
    private int pitFallTimer;
    /**
     * Pit death in progress; pitFallTimer measures it against pitFallDuration.
     */
    private boolean fallingInPit;
    /**
     * Meters since the last shield, life or magnet pickup, counted for achievement 22.
     */
    private int runWithoutPickup;

    /**
     * Builds the fixed piece patterns that nextPattern hands out; each begins with piece 88, so a
     * run starts the same way whichever pattern resetGame gets.
     */
    static
    {
        patternMagnet = new int[] {88, 32, 8};
        patternShield = new int[] {88, 30, 8};
        patternRecovery = new int[] {88, 31, 8};
        patternFlat = new int[] {88, 8, 8, 8};
        patternTwoGap = new int[] {88, 8, 8};
        patternThreeGap = new int[] {88, 8};
        patternLong = new int[] {88};
        slideOffset = 10;
        sliding = false;
        new Particles();
    }

    /**
     * Sets every per-screen default, keeps the canvas in a static field for update's repaint and
     * for returnToMenu, and restarts the game music; nothing is loaded here, state 0 makes the
     * first update do that and call resetGame.
     */
    GameScreen(Canvas canvas)
    {
        countdownStep = 750;
        countdownText = new StringBuffer();
        resumeMode = 1;
        jumpFrames = 50;
        highJumpCurve = null;
        jumpCurve = null;
        fallCurve = null;
        normalFallCurve = null;
        shortFallCurve = null;
        curveIndex = 0;
        curveTime = 0;
        curveStep = 0;
        falling = false;
        jumping = false;
        fastGround = false;
        slideLocked = false;
        specialGround = false;
        landSoundPending = false;
        slideObstructed = false;
        underCeiling = false;
        underPlatform = false;
        tileSlot = 0;
        lastTileSlot = 0;
        nextPiece = 0;
        previousPiece = 0;
        pieceSequence = null;
        sequenceIndex = 0;
        sequenceEnd = 0;
        needNextPiece = false;
        lifeReady = true;
        lifePending = false;
        bridgeHazards = new int[] {2, 3, 28};
        chainPlatforms = false;
        extraSlot = 12;
        // Equals groundY minus a plank height and a player height, so bridges float that far above
        // the running surface, which lies three quarters of a ground height above the bottom.
        bridgeY = Screen.height - 3 * Resources.groundHeight / 4 - Resources.bridgeHeight - Resources.playerHeight;
        // One and a half coin heights: with coinHeight 16 this is 32 - 8 = 24 pixels above bridgeY
        // for bridge coins.
        coinOffset = (Resources.coinHeight << 1) - Resources.coinHeight / 2;
        prevDecorSlot = 0;
        decorSlot = 0;
        decorOffset = 0;
        decorExtras = 0;
        decorReady = true;
        forcedPattern = false;
        upperRowY = Screen.height - Resources.groundHeight / 2 - 3 * Resources.coinHeight;
        statLines = new String[2];
        statX = new int[2];
        scrollSpeed = 0;
        speedLevel = 7;
        decorSpeed = 0;
        fixedShift = 4;
        spawnParticles = false;
        swipeState = -1;
        // Jump physics in scaled integers: buildJumpCurves turns velocity and gravity into pixel
        // offsets through jumpScale, which state 0 replaces once resources are loaded.
        highJumpVelocity = 5400;
        highJumpGravity = 240;
        jumpVelocity = 3400;
        gravity = 290;
        jumpScale = 20;
        highJumpScale = 20;
        lastFrame = 6;
        distance = 0;
        coins = 0;
        livesCollected = 0;
        tiles = null;
        coinObjects = null;
        spareObjects = new GameObject[6];
        spareObject = new GameObject();
        bridgeObjects = null;
        decorations = null;
        slotFlags = new int[] {0, 0, 0, 0, 0, 0};
        gameOver = false;
        skyY = 0;
        slideCount = 0;
        lives = 0;
        invincibleLevel = 0;
        magnetLevel = 0;
        reviveLines = new Vector();
        coinTotal = 0;
        shaking = false;
        blinkOn = true;
        rankShown = false;
        countDelay = 40;
        shakeX = 0;
        shakeY = 0;
        hudMargin = 5;
        coinBuffer = new StringBuffer();
        distanceBuffer = new StringBuffer();
        livesBuffer = new StringBuffer();
        // Indexed by magnetLevel; a coin rain ends once its accumulated deltaTime exceeds the
        // entry, e.g. level 2 ends after more than 600.
        coinRainDurations = new int[] {100, 300, 600, 900, 1200, 1500};
        invincible = false;
        // Indexed by invincibleLevel, with the same rule as the coin rain table: level 0 ends
        // after more than 1500.
        invincibleDurations = new int[] {1500, 2000, 2500, 3000, 4500, 5000};
        backgroundFlag = false;
        speedStepReady = true;
        speedSteps = new int[] {15, 50, 95, 150};
        speedStepIndex = 0;
        jumpedOnce = false;
        canJump = true;
        jumpFrame = 0;
        jumpFrameDelay = 4;
        jumpFrameTimer = 0;
        textLines = new String[8];
        textX = new int[8];
        // Any value above 4 means no attack is playing; input sets it to 0 and drawWorld counts it
        // up.
        attackFrame = 5;
        attackReady = false;
        crashAnim = false;
        crashFrame = 0;
        crashDelay = 50;
        crashTimer = 0;
        crashOffset = 0;
        crashStep = 0;
        knockAnim = false;
        knockFrame = 0;
        knockDelay = 35;
        knockTimer = 0;
        knockOffset = 0;
        knockStep = 0;
        deathState = 0;
        // After a pit hit the run ends once pitFallTimer passes 200; meanwhile drawWorld adds
        // pitFallSpeed to playerY on each paint and raises it by 10, so the drop reads 6, 16, 26
        // pixels.
        pitFallSpeed = 6;
        pitFallDuration = 200;
        pitFallTimer = 0;
        fallingInPit = false;
        runWithoutPickup = 0;
        GameScreen.canvas = canvas;
        state = 0;
        Core.sound.stop();
        Core.sound.setEnabled(Settings.soundOn);
        Core.sound.play(Core.gameMusic, -1);
    }

    /**
     * Called on every tick with the elapsed time; dispatches on state, then always asks the canvas
     * to repaint so paint shows the new state.
     */
    public final void update(int deltaTime)
    {
        switch (state)
        {
        // Loads resources and derives everything that depends on them before resetGame switches to
        // play; e.g. screenScale 270 gives jumpScale 180 * 270 / 270 = 180, and fixedShift 8 puts
        // all speeds in 1/256 pixel units.
        case 0:
            Resources.load();
            jumpScale = 180 * Resources.screenScale / 270;
            highJumpScale = jumpScale;
            fixedShift = 8;
            scrollSpeed = speedLevel * Resources.speedUnit;
            // Decorations move at 4/3 and the background at 2/3 of scrollSpeed, using integer
            // thirds: with scrollSpeed 448, decorSpeed is 448 + 149 = 597 and bgSpeed is 448 - 149
            // = 299.
            decorSpeed = scrollSpeed + scrollSpeed / 3;
            // The builders return at once when their arrays already exist, so a second pass
            // through state 0 keeps the first curves even if jumpScale changed.
            buildJumpCurves(20);
            buildFallCurve(30);
            buildShortFallCurve(20);
            bgSpeed = scrollSpeed - scrollSpeed / 3;
            // The normal fall curve is the default; landing restores it.
            fallCurve = normalFallCurve;
            Resources.setButtonSize(Screen.width / 3, 50);
            // Every placed piece and bridge object uses this base line.
            baseLine = Screen.height - (Resources.groundHeight >> 1);
            GameData.startFlag = false;
            resetGame();
            break;

        // Play tick. A set gameOver goes first to the revive offer or the results. Otherwise the
        // order is particles, death animations and slide offset; then, only while deathState is 0,
        // speed, distance, run animation, world and background; and after that pickup milestones,
        // coin rain, invincibility and the jump or fall curve.
        case 1:
            // offerRevive switches to state 16 when the coins cover the cost, so showResults is
            // reached only when they do not.
            if (gameOver && !offerRevive())
            {
                showResults();
            }
            if (!gameOver)
            {
                Particles.update(scrollSpeed);
                // Crash death: frames 0 to 5, 50 apart, with frame 5 held for 250. Each step moves
                // the sprite right by crashStep, a fifth of the obstacle width, so five steps
                // carry it across the obstacle. When frame 5 expires, gameOver is set and the
                // delay and offset return to their defaults for the next death.
                if (crashAnim)
                {
                    if (crashFrame == 5)
                    {
                        crashDelay = 250;
                    }
                    crashTimer += deltaTime;
                    if (crashTimer > crashDelay)
                    {
                        if (++crashFrame < 6)
                        {
                            crashTimer = 0;
                            crashOffset += crashStep;
                        } else
                        {
                            gameOver = true;
                            crashAnim = false;
                            crashDelay = 50;
                            crashOffset = 0;
                        }
                    }
                }
                // Knock-back death: frames 0 to 4, 35 apart, with frame 4 held for 250; each of
                // the four steps moves the sprite left by knockStep (15), 60 pixels in all, before
                // gameOver is set.
                if (knockAnim)
                {
                    if (knockFrame == 4)
                    {
                        knockDelay = 250;
                    }
                    knockTimer += deltaTime;
                    if (knockTimer > knockDelay)
                    {
                        if (++knockFrame < 5)
                        {
                            knockTimer = 0;
                            knockOffset -= knockStep;
                        } else
                        {
                            gameOver = true;
                            knockAnim = false;
                            knockDelay = 35;
                            knockOffset = 0;
                        }
                    }
                }
                // A pit death only waits out pitFallDuration here; drawWorld draws the drop
                // itself.
                if (fallingInPit)
                {
                    pitFallTimer += deltaTime;
                    if (pitFallTimer > pitFallDuration)
                    {
                        fallingInPit = false;
                        gameOver = true;
                        pitFallSpeed = 6;
                    }
                }
                // While sliding, slideOffset is half the player offset in the open, 0 under a
                // ceiling tile and 5 under a bridge piece; the ceiling test comes first when both
                // apply.
                if (sliding)
                {
                    if (!underCeiling && !underPlatform)
                    {
                        slideOffset = Resources.playerOffsetY / 2;
                    } else if (underCeiling)
                    {
                        slideOffset = 0;
                    } else if (underPlatform)
                    {
                        slideOffset = 5;
                    }
                }
                // Only a live player advances speed, distance and the world; during a death
                // animation the scene holds still apart from particles and timers.
                if (deathState == 0)
                {
                    if (speedLevel < 10)
                    {
                        // distance keeps one value for ticksPerMeter ticks, so the modulo test
                        // holds on several ticks in a row. speedStepReady lets the step fire once,
                        // and the check below re-arms it only after distance leaves the multiple. Steps
                        // fire at 15 m (level 8), 50 m (level 9) and 95 m (level 10). The level
                        // cap stops the check before the last entry, 150, is ever needed.
                        if (distance % speedSteps[speedStepIndex] == 0 && speedStepReady && distance != 0)
                        {
                            if (speedStepIndex < speedSteps.length)
                            {
                                speedStepIndex++;
                            }
                            if (speedLevel < 10)
                            {
                                speedLevel++;
                            }
                            scrollSpeed = speedLevel * Resources.speedUnit;
                            decorSpeed = scrollSpeed + scrollSpeed / 3;
                            bgSpeed = scrollSpeed - scrollSpeed / 3;
                            // Each speed step also shortens the meter: 25 ticks per meter at level
                            // 7, then 20, 15 and 10 at level 10.
                            ticksPerMeter -= 5;
                            speedStepReady = false;
                        }
                        if (distance % speedSteps[speedStepIndex] != 0 && !speedStepReady)
                        {
                            speedStepReady = true;
                        }
                    }
                    // Distance counts update calls, not time: at 25 ticks per meter, 100 calls
                    // make 4 m. The HUD text is rebuilt only when the meter changes.
                    distanceTicks++;
                    if (distanceTicks >= ticksPerMeter)
                    {
                        distance++;
                        runWithoutPickup++;
                        distanceBuffer.setLength(0);
                        distanceBuffer.append(distance).append("m");
                        distanceText = distanceBuffer.toString();
                        distanceTicks = 0;
                    }
                    // Coins do not reset runWithoutPickup, so 1000 meters with only coin pickups
                    // unlocks achievement 22.
                    if (GameData.isLocked(22) && runWithoutPickup >= 1000)
                    {
                        GameData.unlock(22);
                    }
                    // Running and sliding frames step on time; during a jump the jump frames below
                    // are used instead.
                    if (!jumping)
                    {
                        frameTimer += deltaTime;
                        // On fast ground the slide's held frame 2 has its timer set to 159, below
                        // the 480 hold, so with deltaTime under 321 the slide lasts as long as the
                        // ground stays fast.
                        if (fastGround && sliding && frame == 2)
                        {
                            frameTimer = 159;
                        }
                        if (frameTimer >= frameDelay)
                        {
                            // The frame wraps after lastFrame (6 running, 4 sliding); that wrap is
                            // what ends a slide, and stopSlide returns at once while running.
                            if (++frame > lastFrame)
                            {
                                frame = 0;
                                stopSlide();
                            }
                            // Slide frames: frame 1 lowers the player by slideOffset when nothing
                            // is overhead, frame 2 sets a 480 hold, and frame 3 raises the player
                            // again unless a tile keeps it low, then restores the 40 delay.
                            if (!underCeiling && !underPlatform && sliding && frame == 1)
                            {
                                playerY += slideOffset;
                            }
                            if (sliding && frame == 2)
                            {
                                frameDelay = 480;
                            }
                            if (sliding && frame == 3)
                            {
                                if (!slideLocked)
                                {
                                    playerY -= slideOffset;
                                }
                                frameDelay = 40;
                            }
                            frameTimer = 0;
                        }
                    }
                    // Background panels scroll in fixed point and are shifted back to pixels; a
                    // panel that has moved a full width off the left edge is placed right after
                    // the panel behind it, so the three loop, e.g. with width 240, bgX1 reaching
                    // -240 becomes bgX3 + 240.
                    updateWorld(deltaTime);
                    bgFixed1 -= bgSpeed;
                    bgFixed2 -= bgSpeed;
                    bgFixed3 -= bgSpeed;
                    bgX1 = bgFixed1 >> fixedShift;
                    bgX2 = bgFixed2 >> fixedShift;
                    bgX3 = bgFixed3 >> fixedShift;
                    if (bgX1 <= -Resources.backgroundWidth)
                    {
                        bgX1 = bgX3 + Resources.backgroundWidth;
                        bgFixed1 = bgX1 << fixedShift;
                        // New rolls choose the look of the panel that re-enters, read by
                        // drawWorld.
                        bgRoll1 = Rand.nextInt(100);
                        bgDetailLeft = Rand.nextInt(100);
                        bgDetailRight = Rand.nextInt(100);
                    }
                    if (bgX2 <= -Resources.backgroundWidth)
                    {
                        bgX2 = bgX1 + Resources.backgroundWidth;
                        bgFixed2 = bgX2 << fixedShift;
                    }
                    if (bgX3 <= -Resources.backgroundWidth)
                    {
                        bgX3 = bgX2 + Resources.backgroundWidth;
                        bgFixed3 = bgX3 << fixedShift;
                        bgRoll3 = Rand.nextInt(100);
                        bgDetail3 = Rand.nextInt(100);
                        bgDetailRoll3 = Rand.nextInt(100);
                    }
                }
                // Pickup milestones grow with speed: a bonus every 50 m and a life every 80 m at
                // levels 7 and 8, 75 and 120 at level 9, 110 and 180 at level 10. Each uses a
                // ready latch so one stay on a multiple sets its pending flag once, and
                // nextPattern consumes it.
                int bonusInterval = 50;
                int lifeInterval = 80;
                if (speedLevel == 7)
                {
                    bonusInterval = 50;
                    lifeInterval = 80;
                } else if (speedLevel == 8)
                {
                    bonusInterval = 50;
                    lifeInterval = 80;
                } else if (speedLevel == 9)
                {
                    bonusInterval = 75;
                    lifeInterval = 120;
                } else if (speedLevel == 10)
                {
                    bonusInterval = 110;
                    lifeInterval = 180;
                }
                if (distance % bonusInterval == 0 && bonusReady && distance != 0)
                {
                    bonusReady = false;
                    bonusPending = true;
                }
                if (distance % bonusInterval != 0 && !bonusReady)
                {
                    bonusReady = true;
                }
                if (distance % lifeInterval == 0 && lifeReady && distance != 0)
                {
                    lifeReady = false;
                    lifePending = true;
                }
                if (distance % lifeInterval != 0 && !lifeReady)
                {
                    lifeReady = true;
                }
                // A magnet pickup starts the rain; this call spawns its coins and times it.
                updateCoinRain(deltaTime);
                // Invincibility ends once invincibleTime passes
                // invincibleDurations[invincibleLevel]; blinkPhase = blinkCount / 5 changes parity
                // every 5 ticks, and drawWorld hides the player on odd phases.
                if (invincible)
                {
                    invincibleTime += deltaTime;
                    if (invincibleTime > invincibleDurations[invincibleLevel])
                    {
                        invincible = false;
                        invincibleTime = 0;
                    }
                    blinkCount++;
                    blinkPhase = blinkCount / 5;
                }
                if (timeTicks <= 10000)
                {
                    timeTicks += deltaTime;
                }
                // Feet above the floor found by updateWorld start a fall; startFall ignores this
                // during a jump or a fall already running.
                if (playerY + Resources.playerOffsetY < floorY)
                {
                    startFall();
                }
                // The jump follows jumpCurve from jumpStartY, one entry per tick while curveIndex
                // is below 50; the sprite frame climbs from 1 to 4, one step every jumpFrameDelay
                // (4) ticks. A death animation or pit fall stops the jump here.
                if (jumping && (!knockAnim && !crashAnim && !fallingInPit))
                {
                    if (curveIndex < jumpFrames)
                    {
                        playerY = jumpStartY - jumpCurve[curveIndex] - 1;
                        curveIndex++;
                    }
                    jumpFrameTimer++;
                    if (jumpFrame <= 3 && jumpFrameTimer >= jumpFrameDelay)
                    {
                        jumpFrame++;
                        jumpFrameTimer = 0;
                    }
                }
                // A fall adds fallCurve offsets to fallStartY, e.g. with jumpScale 180 the first
                // entry is 1305 * 180 / 10000 = 23 pixels.
                if (falling && fallCurve != null && curveIndex < jumpFrames)
                {
                    playerY = fallStartY + fallCurve[curveIndex];
                    curveIndex++;
                }
                // the curve has passed its top (jump) or keeps dropping (fall)
                boolean descending = jumping ? jumpCurve[curveIndex] >= jumpCurve[curveIndex + 1]
                        : falling ? fallCurve[curveIndex] <= fallCurve[curveIndex + 1] : false;
                // The player can land only on the way down: a slide is cut short, and once the
                // feet reach floorY they are snapped onto it and all jump, fall and swipe state is
                // cleared, so the next jump counts as a first jump again.
                if (descending)
                {
                    if (sliding)
                    {
                        stopSlide();
                    }
                    if (playerY + Resources.playerOffsetY >= floorY)
                    {
                        playerY = floorY - Resources.playerOffsetY;
                        fallCurve = normalFallCurve;
                        // 51 is above the run frameDelay of 40, so the run animation advances on
                        // the next tick.
                        frameTimer = 51;
                        jumping = false;
                        falling = false;
                        jumpedOnce = false;
                        canJump = true;
                        swipeState = -1;
                        // Set by a spanning object with a land sound; playing it here clears it,
                        // so one landing gives one sound.
                        if (landSoundPending)
                        {
                            GameData.playLandSound();
                            landSoundPending = false;
                        }
                    }
                }
            }
            break;

        // Results timing: the score starts counting 2800 after the dialog opens, and each
        // countDelay (40) it grows by 1 up to 10, by 31 above 10, by 81 above 100 and by 100 above
        // 1000, then clamps. For a final score of 190: eleven ones to 11, three 31s to 104, then
        // 185 and 266, clamped to 190.
        case 3:
            if (state == 3)
            {
                resultsTime += deltaTime;
            }
            if (state == 3 && resultsTime >= 2800)
            {
                countTimer += deltaTime;
                if (countTimer > countDelay && shownScore != finalScore)
                {
                    if (shownScore > 1000)
                    {
                        shownScore += 100;
                    } else if (shownScore > 100)
                    {
                        shownScore += 81;
                    } else if (shownScore > 10)
                    {
                        shownScore += 31;
                    } else
                    {
                        shownScore++;
                    }
                    countTimer = 0;
                }
                if (shownScore >= finalScore)
                {
                    shownScore = finalScore;
                }
            }
            // The rank text blinks, toggling every 500.
            blinkTimer += deltaTime;
            if (blinkTimer > 500)
            {
                blinkTimer -= 500;
                blinkOn = !blinkOn;
            }
            // rankShown is set by paint once the count finishes; rankTimer then runs to 400 before
            // the rank image appears.
            if (rankShown && rankTimer < 400)
            {
                rankTimer += deltaTime;
            }
            // paint sets shaking on every frame that shows the rank, but shakeTicks stays at 10
            // after the first shake, so the dialog jitters for nine ticks with Rand.between(-2, 1)
            // offsets only once per results screen.
            if (shaking && shakeTicks < 10)
            {
                shakeTicks++;
                if (shakeTicks < 10)
                {
                    shakeY = Rand.between(-2, 1);
                    shakeX = Rand.between(-2, 1);
                    break;
                }
                shaking = false;
                shakeY = 0;
                shakeX = 0;
            }
            break;

        // State 4 returns to play on its first tick.
        case 4:
            state = 1;
            break;

        default:
            break;
        }
        canvas.repaint();
    }

    /**
     * Draws the current state; states 1, 4 and 7 show only the world, and the dialog states draw
     * the world first and lay the dialog over it.
     */
    public final void paint(Graphics g)
    {
        switch (state)
        {
        case 0:
            Resources.drawLoading(g);
            return;

        case 1:
            drawWorld(g);
            return;

        case 3:
            drawWorld(g);
            // The score text is rebuilt on each paint and right-aligned so that its right edge
            // lies totalX from the screen's right edge, mirroring the label on the left.
            shownScoreText = new StringBuffer().append("").append(shownScore).toString();
            scoreWidth = Resources.numberWidth(shownScoreText, 1);
            scoreX = Screen.width - totalX - scoreWidth;
            Resources.drawElementAt(g, Resources.dialogImage, shakeX, shakeY);
            g.drawImage(Resources.resultsHeaderImage, (Screen.width - Resources.resultsHeaderWidth) / 2 + shakeX, headerY + shakeY, 0);
            Resources.drawHeaderAt(g, 0, true, shakeX, shakeY);
            Resources.drawConfirmButton(g, Resources.retryImage);
            Resources.drawCancelButton(g, Resources.cancelImage);
            textY = textTopY;
            // Stat rows appear one at a time at 500, 1000 and 1500; each has its label at statsX
            // and its value right-aligned statsX from the right edge.
            if (resultsTime >= 500)
            {
                Fonts.small.drawString(g, statsX + shakeX, textY + shakeY, textLines[0]);
                Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[1], 2) + shakeX, textY + shakeY, textLines[1]);
            }
            textY += lineHeight;
            if (resultsTime >= 1000)
            {
                Fonts.small.drawString(g, statsX + shakeX, textY + shakeY, textLines[2]);
                Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[3], 2) + shakeX, textY + shakeY, textLines[3]);
            }
            textY += lineHeight;
            if (resultsTime >= 1500)
            {
                Fonts.small.drawString(g, statsX + shakeX, textY + shakeY, textLines[4]);
                Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[5], 2) + shakeX, textY + shakeY, textLines[5]);
            }
            // The total panel, label image and stars appear at 2000, the TOTAL text at 2400; the
            // number is drawn animated with resultsTime.
            if (resultsTime >= 2000)
            {
                g.drawImage(Resources.totalPanelImage, (Screen.width - Resources.totalPanelWidth >> 1) + shakeX, totalPanelY + shakeY, 0);
                g.drawImage(Resources.totalLabelImage, totalX + shakeX, totalY + shakeY, 0);
                Resources.drawStar(g, leftStarX + shakeX, leftStarY + shakeY, true);
                if (resultsTime >= 2400)
                {
                    Fonts.small.drawString(g, totalLabelX + shakeX, totalLabelY + shakeY, totalLabel);
                }
                Resources.drawStar(g, rightStarX + shakeX, rightStarY + shakeY, false);
                Resources.drawAnimatedNumber(g, scoreX + shakeX, scoreY + shakeY, shownScoreText, 2, resultsTime);
            }
            // Once the count reaches the final score, paint itself sets rankShown so update starts
            // rankTimer; the rank box and its text come 400 later, the text blinking with blinkOn
            // and using the large font on screens up to 320 high.
            if (shownScore >= finalScore)
            {
                rankShown = true;
                if (rankTimer >= 400)
                {
                    g.drawImage(Resources.rankImage, rankX + shakeX, rankY + shakeY, 0);
                    shaking = true;
                    if (blinkOn)
                    {
                        if (Screen.height <= 320)
                        {
                            Fonts.large.drawString(g, rankTextX + shakeX, rankTextY + shakeY, rankText);
                            return;
                        }
                        Fonts.medium.drawString(g, rankTextX + shakeX, rankTextY + shakeY, rankText);
                    }
                }
            }
            return;

        case 4:
            drawWorld(g);
            return;

        case 7:
            drawWorld(g);
            return;

        case 9:
            // Summary screen: a grey fill, a centred title, then two centred stat lines, each one
            // medium font height below the last.
            g.setColor(0x4d4d4d);
            g.fillRect(0, 0, Screen.width, Screen.height);
            drawY = titleY;
            Fonts.large.drawString(g, titleX, drawY, titleText);
            drawY += Fonts.height(0);
            for (int i = 0; i < 2; i++)
            {
                Fonts.medium.drawString(g, statX[i], drawY, statLines[i]);
                drawY += Fonts.height(1);
            }
            for (int j = 0; j < 3; j++)
            {
                if (j == 0)
                {
                    Sprite sprite = null;
                    sprite.setFrame(7 + (j != cursor ? 0 : Resources.selectedFrame));
                }
                if (j == 1)
                {
                    Sprite sprite1 = null;
                    sprite1.setFrame(3 + (j != cursor ? 0 : Resources.selectedFrame));
                }
                if (j == 2)
                {
                    Sprite sprite2 = null;
                    sprite2.setFrame(4 + (j != cursor ? 0 : Resources.selectedFrame));
                }
                Sprite sprite3 = null;
                sprite3.setPosition(menuX + j * (0 + menuSpacing), drawY);
                Sprite sprite4 = null;
                sprite4.paint(g);
            }
            return;

        // Pause dialog: each of the first two lines pairs a label and a value and centres the pair
        // with x = (width - (w0 + w1)) >> 1, since the subtraction binds before the shift; e.g.
        // width 240 with widths 100 and 40 gives 50, and the value starts at 150.
        case 10:
            drawWorld(g);
            Resources.drawElement(g, Resources.dialogImage);
            Resources.drawHeader(g, 0, false);
            Resources.drawConfirmButton(g, Resources.confirmImage);
            Resources.drawCancelButton(g, Resources.cancelImage);
            textY = textTopY;
            Fonts.medium.drawString(g, Screen.width - (Fonts.stringWidth(textLines[0], 1) + Fonts.stringWidth(textLines[1], 1)) >> 1, textY, textLines[0]);
            Fonts.medium.drawString(g, (Screen.width - (Fonts.stringWidth(textLines[0], 1) + Fonts.stringWidth(textLines[1], 1)) >> 1) + Fonts.stringWidth(textLines[0], 1), textY, textLines[1]);
            textY += Fonts.height(2);
            Fonts.medium.drawString(g, Screen.width - (Fonts.stringWidth(textLines[2], 1) + Fonts.stringWidth(textLines[3], 1)) >> 1, textY, textLines[2]);
            Fonts.medium.drawString(g, (Screen.width - (Fonts.stringWidth(textLines[2], 1) + Fonts.stringWidth(textLines[3], 1)) >> 1) + Fonts.stringWidth(textLines[2], 1), textY, textLines[3]);
            textY += 3 * Fonts.height(2) / 2;
            // Wrapped menu lines start at menuTextY and are one medium height apart, as (i << 1) *
            // h / 2 equals i * h.
            for (int i = 0; i < wrappedCount; i++)
            {
                Fonts.medium.drawString(g, textX[i + 4], menuTextY + (i << 1) * Fonts.height(2) / 2, textLines[i + 4]);
            }
            return;

        case 13:
            return;

        case 15:
            drawWorld(g);
            Resources.drawElement(g, Resources.dialogImage);
            break;

        // Revive dialog: four label and value rows, the last one set a line further down except on
        // 128-wide screens, then the cost over a bar and the confirm button.
        case 16:
            drawWorld(g);
            Resources.drawElement(g, Resources.dialogImage);
            Resources.drawCancelButton(g, Resources.cancelImage);
            Resources.drawHeader(g, 0, false);
            textY = textTopY;
            Fonts.small.drawString(g, statsX, textY, textLines[0]);
            Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[1], 2), textY, textLines[1]);
            textY += lineHeight;
            Fonts.small.drawString(g, statsX, textY, textLines[2]);
            Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[3], 2), textY, textLines[3]);
            textY += lineHeight;
            Fonts.small.drawString(g, statsX, textY, textLines[4]);
            Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[5], 2), textY, textLines[5]);
            if (Screen.width != 128)
            {
                textY += lineHeight << 1;
            } else
            {
                textY += lineHeight;
            }
            Fonts.small.drawString(g, statsX, textY, textLines[6]);
            Fonts.small.drawString(g, Screen.width - statsX - Fonts.stringWidth(textLines[7], 2), textY, textLines[7]);
            // The bar is 4/3 of a button high and centred on reviveButtonY, e.g. buttonHeight 30
            // gives a 40-high bar starting 20 above it; the cost is centred in it using the digit
            // width and height of size 1.
            Resources.drawBar(g, reviveButtonY - (Resources.buttonHeight + Resources.buttonHeight / 3 >> 1));
            Resources.drawNumber(g, GameData.reviveCostText, Screen.width - GameData.reviveCostText.length() * Resources.digitSize[1][0] >> 1,
                    reviveButtonY - (Resources.buttonHeight + Resources.buttonHeight / 3 >> 1) + (Resources.buttonHeight + Resources.buttonHeight / 3 - Resources.digitSize[1][1] >> 1));
            Resources.drawConfirmButton(g, Resources.confirmImage);
            return;

        default:
            break;
        }
    }

    /**
     * Puts the countdown back to three steps, 3 * 750 = 2250, with "3" as its text.
     */
    private void resetCountdown()
    {
        countdownTime = 3 * countdownStep;
        countdownText.setLength(0);
        countdownText.append(countdownTime / countdownStep);
    }

    /**
     * Moves the summary cursor left when back is true, otherwise right, clamped to 0 to 2.
     */
    private void moveCursor(boolean back)
    {
        if (back)
        {
            if (--cursor < 0)
            {
                cursor = 0;
                return;
            }
        } else if (++cursor > 2)
        {
            cursor = 2;
        }
    }

    /**
     * Fills jumpCurve and highJumpCurve with heights above the jump start for 50 ticks: time grows
     * by 20 per entry, curveStep = time / 10 runs 2, 4 up to 100, and height = (v * s - g * s * s
     * / 2) * scale / 10000. For the normal jump, s = 2 gives 6220 * scale / 10000, the peak is at
     * s = 12 (entry 5, 19920 * scale / 10000), and from s = 24 the values are negative, so landing
     * is decided by floorY and not by the curve.
     */
    private void buildJumpCurves(int step)
    {
        if (jumpCurve != null)
        {
            return;
        }
        jumpCurve = new int[jumpFrames];
        highJumpCurve = new int[jumpFrames];
        curveTime = 0;
        curveStep = 0;
        for (int i = 0; i < jumpFrames; i++)
        {
            curveTime += 20;
            curveStep = curveTime / 10;
            jumpCurve[i] = (jumpVelocity * curveStep - (gravity * curveStep * curveStep >> 1)) * jumpScale / 10000;
            highJumpCurve[i] = (highJumpVelocity * curveStep - (highJumpGravity * curveStep * curveStep >> 1)) * highJumpScale / 10000;
        }
    }

    /**
     * Drop below the fall start under gravity alone, with time growing by 30 per entry (s = 3, 6,
     * 9 and on), so it falls faster per entry than the short curve: s = 3 gives 1305 * scale /
     * 10000 and s = 6 gives 5220 * scale / 10000.
     */
    private void buildFallCurve(int step)
    {
        if (normalFallCurve != null)
        {
            return;
        }
        normalFallCurve = new int[jumpFrames];
        curveTime = 0;
        curveStep = 0;
        for (int i = 0; i < jumpFrames; i++)
        {
            curveTime += 30;
            curveStep = curveTime / 10;
            normalFallCurve[i] = (gravity * curveStep * curveStep >> 1) * jumpScale / 10000;
        }
    }

    /**
     * The same gravity-only formula with time growing by 20 (s = 2, 4 and on): s = 2 gives 580 *
     * scale / 10000.
     */
    private void buildShortFallCurve(int step)
    {
        if (shortFallCurve != null)
        {
            return;
        }
        shortFallCurve = new int[jumpFrames];
        curveTime = 0;
        curveStep = 0;
        for (int i = 0; i < jumpFrames; i++)
        {
            curveTime += 20;
            curveStep = curveTime / 10;
            shortFallCurve[i] = (gravity * curveStep * curveStep >> 1) * jumpScale / 10000;
        }
    }

    /**
     * Emits a burst at an enemy's centre only while spawnParticles is set and clears it
     * afterwards, so each kill yields one burst; screens wider than 600 get 100 particles instead
     * of 40, and the screen height picks the bound passed to Rand.nextInt in each emit.
     */
    private void spawnExplosion(int x, int groundLine)
    {
        int count;
        if (Screen.width > 600)
        {
            count = 100;
        } else
        {
            count = 40;
        }
        if (spawnParticles)
        {
            if (Screen.height < 320)
            {
                for (int i = 0; i < count; i++)
                {
                    Particles.emit(x + Resources.enemyWidth / 2, (Resources.playerHeight << 1) + Resources.attackHeight / 2, groundLine,
                            Rand.between(-55, 35), Rand.between(-25, 25), Rand.between(-3, 3), Rand.between(6, 7), Rand.nextInt(3), Rand.between(0, 4));
                }
            } else if (Screen.height < 640)
            {
                for (int i = 0; i < count; i++)
                {
                    Particles.emit(x + Resources.enemyWidth / 2, (Resources.playerHeight << 1) + Resources.attackHeight / 2, groundLine,
                            Rand.between(-55, 35), Rand.between(-25, 25), Rand.between(-3, 3), Rand.between(6, 7), Rand.nextInt(4), Rand.between(0, 4));
                }
            } else
            {
                for (int i = 0; i < count; i++)
                {
                    Particles.emit(x + Resources.enemyWidth / 2, (Resources.playerHeight << 1) + Resources.attackHeight / 2, groundLine,
                            Rand.between(-55, 35), Rand.between(-25, 25), Rand.between(-3, 3), Rand.between(6, 7), Rand.nextInt(5), Rand.between(0, 4));
                }
            }
            spawnParticles = false;
        }
    }

    /**
     * One world step: scroll every pool, apply pickups and hits, settle the floor under the
     * player, place the next piece when its slots are free, and lay a decoration strip at distance
     * milestones. The contact flags are cleared first and rebuilt from this step's overlaps, so
     * later code sees only current contacts.
     */
    private void updateWorld(int deltaTime)
    {
        // The accumulator drops by speedUnit << fixedShift once its pixel value reaches speedUnit,
        // e.g. speedUnit 64 with shift 8 removes 16384, so the ground image shifts by at most
        // about speedUnit pixels and then jumps back.
        groundScroll += scrollSpeed;
        groundOffset = groundScroll >> fixedShift;
        if (groundOffset >= Resources.speedUnit)
        {
            groundScroll -= Resources.speedUnit << fixedShift;
        }
        // Every step starts from the running surface; a spanning surface that is on or below the
        // feet and nearer to them replaces it.
        int ground = groundY;
        platformTopY = ground;
        nearestGroundY = ground;
        floorY = ground;
        fastGround = false;
        slideLocked = false;
        underCeiling = false;
        slideObstructed = false;
        underPlatform = false;
        for (int i = 0; i < 40; i++)
        {
            if (decorations[i].active)
            {
                decorations[i].scroll(decorSpeed);
            }
        }
        // Rain coins count only when their type is 8 or 9; touching one raises both the HUD count
        // and the score count and frees the slot.
        for (int i = 0; i < 25; i++)
        {
            if (coinObjects[i].isActive())
            {
                coinObjects[i].update(scrollSpeed, deltaTime);
                if (coinObjects[i].collides(playerX, playerY, hitboxHalfWidth, hitboxHalfHeight)
                        && (coinObjects[i].getType() == 8 || coinObjects[i].getType() == 9))
                {
                    collectCoin();
                    runCoins++;
                    coinObjects[i].deactivate();
                }
            }
        }
        // Bridge pieces, and the coins, pickups and enemies that buildBridge puts on them. A
        // type-28 object dies while the attack plays if a box above the player's centre, with
        // extents 2/3 of the attack width and 1/4 of its height, overlaps it; this check comes
        // before the body check, so a slain enemy can no longer hurt.
        for (int i = 0; i < 40; i++)
        {
            if (bridgeObjects[i].isActive())
            {
                bridgeObjects[i].update(scrollSpeed, deltaTime);
                if (bridgeObjects[i].getType() == 28 && bridgeObjects[i].isAlive() && attackReady
                        && bridgeObjects[i].collides(playerX, playerY - Resources.playerHeight / 4, 2 * Resources.attackWidth / 3, Resources.attackHeight / 4)
                        && bridgeObjects[i].isAlive())
                {
                    countKill();
                    spawnParticles = true;
                    spawnExplosion(bridgeObjects[i].getX(), bridgeY);
                    enemiesKilled++;
                    bridgeObjects[i].kill();
                }
                if (bridgeObjects[i].collides(playerX, playerY, hitboxHalfWidth, hitboxHalfHeight))
                {
                    // Any other object that is not a pickup: touching a bridge piece (70 to 72)
                    // ends the jump and starts a fall, and a living object hurts unless
                    // invincible. A hit sets invincible at once, which is what keeps the following
                    // frames from taking more lives.
                    if (!bridgeObjects[i].isPickup())
                    {
                        if (bridgeObjects[i].getType() == 70 || bridgeObjects[i].getType() == 71 || bridgeObjects[i].getType() == 72)
                        {
                            jumping = false;
                            startFall();
                        }
                        if (!invincible && bridgeObjects[i].isAlive())
                        {
                            invincible = true;
                            if (lives != 0)
                            {
                                lives--;
                                updateLivesText();
                            }
                            // At zero lives an enemy or type 28 starts the knock-back death, and
                            // deathState freezes the world while it plays.
                            if (lives == 0 && (bridgeObjects[i].getType() == 28 || bridgeObjects[i].isEnemy()))
                            {
                                knockStep = 15;
                                knockAnim = true;
                                deathState = 1;
                                lives = 0;
                                knockFrame = 0;
                            }
                            updateLivesText();
                            countHit();
                        }
                    } else
                    {
                        // Pickups: type 9 is a coin, and the others are told apart by kind;
                        // shield, life and magnet reset runWithoutPickup. Every collected pickup
                        // frees its slot.
                        if (bridgeObjects[i].getType() == 9)
                        {
                            collectCoin();
                            runCoins++;
                        } else if (bridgeObjects[i].isShield())
                        {
                            startInvincible();
                            runWithoutPickup = 0;
                            GameData.playPickupSound();
                        } else if (bridgeObjects[i].isLife())
                        {
                            collectLife();
                            runWithoutPickup = 0;
                            GameData.playPickupSound();
                            GameData.playLifeSound();
                        } else if (bridgeObjects[i].isMagnet())
                        {
                            startCoinRain();
                            runWithoutPickup = 0;
                            GameData.playPickupSound();
                        }
                        bridgeObjects[i].deactivate();
                    }
                }
                // A bridge piece overhead only changes the slide offset; one spanning the player's
                // x gives a surface top, fast ground and a pending land sound.
                if (bridgeObjects[i].isOverhead(playerX, playerY, Resources.playerOffsetX))
                {
                    underPlatform = true;
                }
                if (bridgeObjects[i].spansX(playerX, Resources.playerOffsetX))
                {
                    platformTopY = bridgeObjects[i].getTop();
                    if (bridgeObjects[i].isFast())
                    {
                        fastGround = true;
                    }
                    if (!landSoundPending)
                    {
                        landSoundPending = bridgeObjects[i].hasLandSound();
                    }
                    // The top replaces nearestGroundY only when the feet are on or above it and it
                    // is nearer than the best so far: feet at 200 over tops 230 and 210 with
                    // ground at 250 pick 210.
                    if (playerY + Resources.playerOffsetY <= platformTopY && nearestGroundY > platformTopY)
                    {
                        nearestGroundY = platformTopY;
                    }
                }
            }
        }
        // The main and extra tile rings, handled like the bridge pool but with their own death
        // rules and slide flags.
        for (int i = 0; i < 18; i++)
        {
            if (tiles[i].isActive())
            {
                tiles[i].update(scrollSpeed, deltaTime);
                if (tiles[i].getType() == 28 && tiles[i].isAlive() && attackReady
                        && tiles[i].collides(playerX, playerY - Resources.playerHeight / 4, 2 * Resources.attackWidth / 3, Resources.attackHeight / 4)
                        && tiles[i].isAlive())
                {
                    countKill();
                    spawnParticles = true;
                    spawnExplosion(tiles[i].getX(), floorY);
                    enemiesKilled++;
                    tiles[i].kill();
                }
                if (tiles[i].collides(playerX, playerY, hitboxHalfWidth, hitboxHalfHeight))
                {
                    if (!tiles[i].isPickup())
                    {
                        if (!invincible && tiles[i].isAlive())
                        {
                            invincible = true;
                            if (lives != 0)
                            {
                                lives--;
                                updateLivesText();
                            }
                            // Type 40 is always fatal: lives drop to 0 and the pit fall ends the
                            // run after pitFallDuration; while achievement 8 is locked, the second
                            // pit fall of the run unlocks it.
                            if (tiles[i].getType() == 40)
                            {
                                if (GameData.isLocked(8) && ++pitFalls >= 2)
                                {
                                    GameData.unlock(8);
                                }
                                fallingInPit = true;
                                lives = 0;
                                pitFallTimer = 0;
                                deathState = 1;
                            } else
                            {
                                // Other lethal hits at zero lives: types 1 and 4 start the crash,
                                // with crashStep a fifth of the low or high obstacle width; types
                                // 5, 28, 2 and 3 start the knock-back.
                                if (lives == 0)
                                {
                                    if (tiles[i].getType() == 1 || tiles[i].getType() == 4)
                                    {
                                        if (tiles[i].getType() == 4)
                                        {
                                            crashStep = Resources.highObstacleWidth / 5;
                                        } else
                                        {
                                            crashStep = Resources.lowObstacleWidth / 5;
                                        }
                                        crashAnim = true;
                                        deathState = 1;
                                        lives = 0;
                                        crashFrame = 0;
                                    }
                                    if (tiles[i].getType() == 5 || tiles[i].getType() == 28 || tiles[i].getType() == 2
                                            || tiles[i].getType() == 3)
                                    {
                                        knockStep = 15;
                                        knockAnim = true;
                                        deathState = 1;
                                        lives = 0;
                                        knockFrame = 0;
                                    }
                                }
                                updateLivesText();
                                countHit();
                            }
                            if (tiles[i].playsHitSound())
                            {
                                GameData.playHitSound();
                            }
                        }
                    } else
                    {
                        // Tile pickups mirror the bridge ones, with type 8 as the coin.
                        if (tiles[i].getType() == 8)
                        {
                            collectCoin();
                            runCoins++;
                        } else if (tiles[i].isShield())
                        {
                            startInvincible();
                            runWithoutPickup = 0;
                            GameData.playPickupSound();
                        } else if (tiles[i].isLife())
                        {
                            collectLife();
                            runWithoutPickup = 0;
                            GameData.playPickupSound();
                            GameData.playLifeSound();
                        } else if (tiles[i].isMagnet())
                        {
                            startCoinRain();
                            runWithoutPickup = 0;
                            GameData.playPickupSound();
                        }
                        tiles[i].deactivate();
                    }
                }
                // Ceiling tiles set the zero slide offset, and tiles that block sliding make
                // slide() refuse to start.
                if (tiles[i].isCeiling(playerX, playerY, Resources.playerOffsetX))
                {
                    underCeiling = true;
                }
                if (tiles[i].blocksSlide(playerX, playerY, Resources.playerOffsetX))
                {
                    slideObstructed = true;
                }
                if (tiles[i].spansX(playerX, Resources.playerOffsetX))
                {
                    platformTopY = tiles[i].getTop();
                    if (tiles[i].isFast())
                    {
                        fastGround = true;
                    }
                    // A tile that keeps the player low stops slide frame 3 from raising the sprite
                    // again.
                    if (tiles[i].keepsLow())
                    {
                        slideLocked = true;
                    }
                    if (!specialGround)
                    {
                        specialGround = tiles[i].isSpecialGround();
                    }
                    if (!landSoundPending)
                    {
                        landSoundPending = tiles[i].hasLandSound();
                    }
                    if (playerY + Resources.playerOffsetY <= platformTopY && nearestGroundY > platformTopY)
                    {
                        nearestGroundY = platformTopY;
                    }
                }
            }
        }
        // floorY holds the nearest surface under the feet, which the fall check and landing in
        // update use.
        floorY = nearestGroundY;
        // When the last piece has been placed, the stage from distance picks what comes next:
        // after a flat piece choosePiece may give a single piece, otherwise a whole pattern
        // follows. previousPiece then remembers a single piece, which makes the next choice a
        // pattern.
        if (needNextPiece)
        {
            difficultyStage = stageFor(distance);
            switch (difficultyStage)
            {
            case 0:
                if (isFlatPiece(lastPiece))
                {
                    choosePiece(0);
                    break;
                }
                startPattern();
                break;
            case 1:
                if (isFlatPiece(lastPiece))
                {
                    choosePiece(1);
                    break;
                }
                startPattern();
                break;
            case 2:
                if (isFlatPiece(lastPiece))
                {
                    choosePiece(2);
                    break;
                }
                startPattern();
                break;
            default:
                startPattern();
                break;
            }
            previousPiece = nextPiece;
            needNextPiece = false;
        }
        // The piece to place is the current entry of the active sequence, or the single nextPiece
        // when no sequence runs.
        currentPiece = pieceSequence != null ? pieceSequence[sequenceIndex] : nextPiece;
        int slot = tileSlot;
        // pieces of 100 and more also need a second slot
        boolean canPlace;
        // Below 100 the piece needs its one main slot free, 100 to 199 two adjacent main slots,
        // 200 to 599 a main slot plus the current extra slot, 600 to 899 two main slots plus the
        // extra slot, and 900 and up are never placed. When the slots are busy nothing advances,
        // and the same piece is tried again on the next step.
        if (currentPiece < 100)
        {
            canPlace = !tiles[slot].isActive();
        } else if (currentPiece < 200)
        {
            // Indexes above 11 wrap to 0, e.g. slot 11 checks slots 11 and 0.
            slotA = slot > 11 ? 0 : slot;
            slotB = slot + 1 > 11 ? 0 : slot + 1;
            canPlace = !tiles[slotA].isActive() && !tiles[slotB].isActive();
        } else if (currentPiece < 600)
        {
            slotA = slot > 11 ? 0 : slot;
            canPlace = !tiles[slotA].isActive() && extraSlotFree();
        } else if (currentPiece < 900)
        {
            slotA = slot > 11 ? 0 : slot;
            slotB = slot + 1 > 11 ? 0 : slot + 1;
            canPlace = !tiles[slotA].isActive() && !tiles[slotB].isActive() && extraSlotFree();
        } else
        {
            canPlace = false;
        }
        placement:
        {
            // Placing uses up the piece: a single piece, or the last entry of a sequence, asks for
            // a new choice on the next step.
            if (canPlace)
            {
                lastPiece = currentPiece;
                if (pieceSequence == null)
                {
                    needNextPiece = true;
                } else if (++sequenceIndex > sequenceEnd)
                {
                    needNextPiece = true;
                }
                // New pieces start at the right edge of the last placed tile, or at the screen's
                // right edge while that tile's x is 0, as after a reset.
                spawnX = tiles[lastTileSlot].getX() == 0 ? Screen.width : tiles[lastTileSlot].getX() + tiles[lastTileSlot].getWidth();
                // Piece 4 may open a bridge: at stage 1 on a bridgeRoll up to 30, at stage 2 up to
                // 60. The bridge starts four tile widths past the obstacle with 4 planks at stage
                // 1, or 7 or 10 at stage 2, and forcedPattern makes the next pattern match that
                // length.
                if (currentPiece == 4)
                {
                    bridgeRoll = Rand.percent();
                    difficultyStage = stageFor(distance);
                    if (difficultyStage == 1 && bridgeRoll <= 30)
                    {
                        tiles[tileSlot].spawn(spawnX, baseLine - Resources.obstacleHeight - Resources.obstacleHeight / 5, currentPiece, baseLine, playerX);
                        lastTileSlot = tileSlot;
                        advanceTileSlot();
                        bridgeLength = 4;
                        buildBridge(spawnX + 4 * Resources.tileWidth);
                        forcedPattern = true;
                    } else if (difficultyStage == 2 && bridgeRoll <= 60)
                    {
                        tiles[tileSlot].spawn(spawnX, baseLine - Resources.obstacleHeight - Resources.obstacleHeight / 5, currentPiece, baseLine, playerX);
                        lastTileSlot = tileSlot;
                        advanceTileSlot();
                        if (Rand.nextInt(100) <= 50)
                        {
                            bridgeLength = 7;
                        } else
                        {
                            bridgeLength = 10;
                        }
                        buildBridge(spawnX + 4 * Resources.tileWidth);
                        forcedPattern = true;
                    } else
                    {
                        tiles[tileSlot].spawn(spawnX, baseLine - Resources.obstacleHeight - Resources.obstacleHeight / 5, currentPiece, baseLine, playerX);
                        lastTileSlot = tileSlot;
                        advanceTileSlot();
                    }
                } else if (currentPiece == 5)
                {
                    // Each type has its own spawn height from the screen bottom: 5 rests on the
                    // running surface, 8 sits on the coin row, and 88 sits one coin width further
                    // right.
                    tiles[tileSlot].spawn(spawnX, Screen.height - 3 * Resources.groundHeight / 4 - Resources.barrierHeight, currentPiece, baseLine, playerX);
                    lastTileSlot = tileSlot;
                    advanceTileSlot();
                } else if (currentPiece == 8)
                {
                    placeGround(tileSlot, spawnX, upperRowY);
                    lastTileSlot = tileSlot;
                    advanceTileSlot();
                } else if (currentPiece == 88)
                {
                    placeGround(tileSlot, spawnX + Resources.coinWidth, upperRowY);
                    lastTileSlot = tileSlot;
                    advanceTileSlot();
                } else if (currentPiece == 28)
                {
                    // Type 28 stands on the running surface.
                    tiles[tileSlot].spawn(spawnX, Screen.height - 3 * Resources.groundHeight / 4 - Resources.enemyHeight, currentPiece, baseLine, playerX);
                    lastTileSlot = tileSlot;
                    advanceTileSlot();
                } else
                {
                    if (currentPiece == 30)
                    {
                        // 30 hangs a quarter powerup height above the coin row and 31 and 32 sit
                        // on it; 40 is placed half a pit width earlier at the ground top, and 70
                        // to 72 are 1.5 player heights above it.
                        tiles[tileSlot].spawn(spawnX, Screen.height - Resources.groundHeight / 2 - 3 * Resources.coinHeight - Resources.powerupHeight / 4, currentPiece, baseLine, playerX);
                    } else if (currentPiece == 31)
                    {
                        tiles[tileSlot].spawn(spawnX, Screen.height - Resources.groundHeight / 2 - Resources.coinHeight * 3, currentPiece, baseLine, playerX);
                    } else if (currentPiece == 32)
                    {
                        tiles[tileSlot].spawn(spawnX, Screen.height - Resources.groundHeight / 2 - Resources.coinHeight * 3, currentPiece, baseLine, playerX);
                    } else if (currentPiece == 40)
                    {
                        tiles[tileSlot].spawn(spawnX - Resources.pitWidth / 2, Screen.height - Resources.groundHeight, currentPiece, baseLine, playerX);
                    } else if (currentPiece == 70)
                    {
                        tiles[tileSlot].spawn(spawnX, Screen.height - Resources.groundHeight - 3 * Resources.playerHeight / 2, currentPiece, baseLine, playerX);
                    } else if (currentPiece == 71)
                    {
                        tiles[tileSlot].spawn(spawnX, Screen.height - Resources.groundHeight - 3 * Resources.playerHeight / 2, currentPiece, baseLine, playerX);
                    } else if (currentPiece == 72)
                    {
                        tiles[tileSlot].spawn(spawnX, Screen.height - Resources.groundHeight - 3 * Resources.playerHeight / 2, currentPiece, baseLine, playerX);
                    } else
                    {
                        // 110-119: a tile of type 10-19 with a ground block above it
                        if (currentPiece == 110)
                        {
                            // The type-8 block goes into the following main slot at 1.5 coin
                            // heights above y 0, while lastTileSlot keeps pointing at the first
                            // tile, so the next piece starts after it.
                            tiles[tileSlot].spawn(spawnX, 0, 10, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 111)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 11, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 112)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 12, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 113)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 13, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 114)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 14, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 115)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 15, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 116)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 16, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 117)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 17, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 118)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 18, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        if (currentPiece == 119)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 19, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            placeGround(tileSlot, spawnX, 0 - 3 * Resources.coinHeight / 2);
                            advanceTileSlot();
                            break placement;
                        }
                        // 214-216 and 414-416 also place an object in the extra slots
                        if (currentPiece == 214)
                        {
                            // The extra object is type 4 plus Rand.nextInt(2) with its own base
                            // line at half the ground height; advanceExtraSlot keeps the extra
                            // ring within 12 to 17.
                            tiles[tileSlot].spawn(spawnX, 0, 14, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            tiles[extraSlot].spawn(spawnX, 0 - 4 * Resources.obstacleHeight / 5, 4 + Rand.nextInt(2), Screen.height - Resources.groundHeight / 2, playerX);
                            advanceExtraSlot();
                            break placement;
                        }
                        if (currentPiece == 215)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 15, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            tiles[extraSlot].spawn(spawnX, 0 - 4 * Resources.obstacleHeight / 5, 4 + Rand.nextInt(2), Screen.height - Resources.groundHeight / 2, playerX);
                            advanceExtraSlot();
                            break placement;
                        }
                        if (currentPiece == 216)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 16, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            tiles[extraSlot].spawn(spawnX, 0 - 4 * Resources.obstacleHeight / 5, 4 + Rand.nextInt(2), Screen.height - Resources.groundHeight / 2, playerX);
                            advanceExtraSlot();
                            break placement;
                        }
                        if (currentPiece == 414)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 14, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            // Pieces 414 to 416 put a type-7 object in the extra slot instead.
                            tiles[extraSlot].spawn(spawnX, 0, 7, baseLine, playerX);
                            advanceExtraSlot();
                            break placement;
                        }
                        if (currentPiece == 415)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 15, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            tiles[extraSlot].spawn(spawnX, 0, 7, baseLine, playerX);
                            advanceExtraSlot();
                            break placement;
                        }
                        if (currentPiece == 416)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, 16, baseLine, playerX);
                            lastTileSlot = tileSlot;
                            advanceTileSlot();
                            tiles[extraSlot].spawn(spawnX, 0, 7, baseLine, playerX);
                            advanceExtraSlot();
                            break placement;
                        }
                        if (currentPiece >= 14 && currentPiece <= 16)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, currentPiece, baseLine, playerX);
                        } else if (currentPiece >= 17 && currentPiece <= 19)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, currentPiece, baseLine, playerX);
                        } else if (currentPiece >= 10 && currentPiece <= 13)
                        {
                            tiles[tileSlot].spawn(spawnX, 0, currentPiece, baseLine, playerX);
                        } else
                        {
                            tiles[tileSlot].spawn(spawnX, 20, currentPiece, baseLine, playerX);
                        }
                    }
                    // Shared tail for every single-slot piece that did not already advance above.
                    lastTileSlot = tileSlot;
                    advanceTileSlot();
                }
            }
        }
        // Decoration strips use the same one-shot milestone latch as the speed steps: every 20 m
        // at levels 7 and 8, 30 at 9 and 45 at 10.
        int decorInterval = 20;
        if (speedLevel == 7)
        {
            decorInterval = 20;
        } else if (speedLevel == 8)
        {
            decorInterval = 20;
        } else if (speedLevel == 9)
        {
            decorInterval = 30;
        } else if (speedLevel == 10)
        {
            decorInterval = 45;
        }
        if (distance % decorInterval == 0 && decorReady && distance != 0)
        {
            decorReady = false;
            int startX;
            // The strip starts at the right screen edge, pushed right by the width of the
            // decoration in the previous slot when that one has a non-zero x.
            if (decorations[prevDecorSlot].x == 0)
            {
                startX = Screen.width;
            } else
            {
                startX = Screen.width + decorations[prevDecorSlot].width;
            }
            // A strip is laid left to right from startX + decorOffset; only pieces placed with
            // advance set add their width, so the others share the x of the next advancing piece.
            // drawWorld maps the numbers to images: 0 edge, 1 block, 2 fill, 3 to 5 extras, and 6
            // to 9 end and cap sprites, with 6 and 8 mirrored.
            placeDecoration(decorSlot, startX + decorOffset, 6, false);
            placeDecoration(decorSlot, startX + decorOffset, 8, true);
            // Between Rand.between(1, 3) fill and block pairs open the strip, then Rand.between(4,
            // 5) edge groups follow, each with a fill, maybe an extra, and a block.
            decorCount = Rand.between(1, 3);
            for (int i = 0; i < decorCount; i++)
            {
                placeDecoration(decorSlot, startX + decorOffset, 2, false);
                placeDecoration(decorSlot, startX + decorOffset, 1, true);
            }
            decorCount = Rand.between(4, 5);
            for (int i = 0; i < decorCount; i++)
            {
                placeDecoration(decorSlot, startX + decorOffset, 0, true);
                for (int j = 0; j < 1; j++)
                {
                    placeDecoration(decorSlot, startX + decorOffset, 2, false);
                    int roll = Rand.nextInt(100);
                    // An extra is centred on the block that follows; decorExtras allows at most
                    // two per strip and is cleared at the end of every step, and the kind roll
                    // picks type 3 up to 33, 4 up to 66, else 5.
                    if (roll <= 50 && decorExtras <= 1)
                    {
                        int extraX = startX + decorOffset;
                        int kind = Rand.nextInt(99);
                        if (kind <= 33)
                        {
                            decorations[decorSlot].place(extraX + Resources.decorBlockWidth / 2 - Resources.decorPlantWidth / 2, 3);
                        } else if (kind <= 66)
                        {
                            decorations[decorSlot].place(extraX + Resources.decorBlockWidth / 2 - Resources.decorRockWidth / 2, 4);
                        } else if (kind <= 99)
                        {
                            decorations[decorSlot].place(extraX + Resources.decorBlockWidth / 2 - Resources.decorSignWidth / 2, 5);
                        }
                        nextDecorSlot();
                        decorExtras++;
                    }
                    placeDecoration(decorSlot, startX + decorOffset, 1, true);
                }
            }
            // Closes with one edge, another one to three pairs and the two end caps; decorOffset
            // then returns to 0 for the next strip.
            placeDecoration(decorSlot, startX + decorOffset, 0, true);
            decorCount = Rand.between(1, 3);
            for (int i = 0; i < decorCount; i++)
            {
                placeDecoration(decorSlot, startX + decorOffset, 2, false);
                placeDecoration(decorSlot, startX + decorOffset, 1, true);
            }
            placeDecoration(decorSlot, startX + decorOffset, 7, false);
            placeDecoration(decorSlot, startX + decorOffset, 9, false);
            decorOffset = 0;
        }
        if (distance % decorInterval != 0)
        {
            decorReady = true;
        }
        // Tracked every step so the next strip can find the decoration placed last.
        prevDecorSlot = decorSlot;
        decorExtras = 0;
    }

    /**
     * Chooses the next sequence by priority: a forced bridge pattern first, then a pending bonus
     * (shield or magnet on a roll), then a pending life while lives are below the maximum, and
     * last a stage pattern. Stage 1 gives patternTwoGap on 80 of 100 rolls; stage 2 gives
     * patternThreeGap while chainPlatforms is set, otherwise mostly patternLong.
     */
    private int[] nextPattern()
    {
        difficultyStage = stageFor(distance);
        if (forcedPattern)
        {
            forcedPattern = false;
            // Only stages 1 and 2 build bridges, so at stage 0 a forced pattern is just
            // patternFlat.
            if (difficultyStage == 1)
            {
                return buildBridgePattern(bridgeLength);
            }
            if (difficultyStage == 2)
            {
                return buildBridgePattern(bridgeLength);
            }
            return patternFlat;
        }
        if (bonusPending)
        {
            bonusPending = false;
            patternRoll = Rand.nextInt(100);
            if (patternRoll <= 50)
            {
                return patternShield;
            }
            return patternMagnet;
        }
        if (lifePending && lives < GameData.maxLives)
        {
            lifePending = false;
            return patternRecovery;
        }
        if (difficultyStage == 0)
        {
            return patternFlat;
        }
        if (difficultyStage == 1)
        {
            if (Rand.nextInt(100) < 80)
            {
                return patternTwoGap;
            }
            return patternFlat;
        }
        if (difficultyStage == 2)
        {
            if (chainPlatforms)
            {
                return patternThreeGap;
            }
            if (Rand.nextInt(100) < 5)
            {
                return patternTwoGap;
            }
            if (Rand.nextInt(100) < 10)
            {
                return patternThreeGap;
            }
            return patternLong;
        }
        return patternFlat;
    }

    /**
     * Builds the run of pieces that follows a bridge: repeated 88, 8 and a random hazard from
     * bridgeHazards, ending in 88 and 8 for lengths 7 and 10; 4 gives 6 entries, 7 gives 8 and 10
     * gives 11. Any other length returns the array built before.
     */
    private int[] buildBridgePattern(int length)
    {
        switch (length)
        {
        case 4:
            builtPattern = new int[6];
            builtPattern[0] = 88;
            builtPattern[1] = 8;
            builtPattern[2] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            builtPattern[3] = 88;
            builtPattern[4] = 8;
            builtPattern[5] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            break;
        case 7:
            builtPattern = new int[8];
            builtPattern[0] = 88;
            builtPattern[1] = 8;
            builtPattern[2] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            builtPattern[3] = 88;
            builtPattern[4] = 8;
            builtPattern[5] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            builtPattern[6] = 88;
            builtPattern[7] = 8;
            break;
        case 10:
            builtPattern = new int[11];
            builtPattern[0] = 88;
            builtPattern[1] = 8;
            builtPattern[2] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            builtPattern[3] = 88;
            builtPattern[4] = 8;
            builtPattern[5] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            builtPattern[6] = 88;
            builtPattern[7] = 8;
            builtPattern[8] = bridgeHazards[Rand.nextInt(bridgeHazards.length)];
            builtPattern[9] = 88;
            builtPattern[10] = 8;
            break;
        default:
            break;
        }
        return builtPattern;
    }

    /**
     * Starts a sequence from nextPattern; nextPiece = 0 marks that no single piece is pending, and
     * the caller copies it into previousPiece.
     */
    private void startPattern()
    {
        nextPiece = 0;
        pieceSequence = nextPattern();
        sequenceEnd = pieceSequence.length - 1;
        sequenceIndex = 0;
    }

    /**
     * Rolls a single piece when the previous choice was not one; otherwise a pattern follows.
     * Stage 0 splits the roll into four equal bands: 1 up to 25, 2 up to 50, 3 up to 75, else 4.
     * Stage 1 gives type 28 up to 18 and splits the rest into 1 to 4 in bands of 18. Stage 2 uses
     * bands of 14: a pit or pit run, 1, 2, 3, 4, 5, and 28 above 84.
     */
    private void choosePiece(int stage)
    {
        if (lastPiece < 50 && lastPiece != 0 && lastPiece != 8)
        {
            startPattern();
            return;
        }
        pieceRoll = Rand.nextInt(100);
        pieceSequence = null;
        if (previousPiece != 0)
        {
            startPattern();
        } else if (stage == 0)
        {
            if (pieceRoll <= 25)
            {
                nextPiece = 1;
            } else if (pieceRoll <= 50)
            {
                nextPiece = 2;
            } else if (pieceRoll <= 75)
            {
                nextPiece = 3;
            } else
            {
                nextPiece = 4;
            }
        } else if (stage == 1)
        {
            if (pieceRoll > 18)
            {
                if (pieceRoll <= 36)
                {
                    nextPiece = 1;
                } else if (pieceRoll <= 54)
                {
                    nextPiece = 2;
                } else if (pieceRoll <= 72)
                {
                    nextPiece = 3;
                } else
                {
                    nextPiece = 4;
                }
            } else
            {
                nextPiece = 28;
            }
        } else if (stage == 2)
        {
            if (pieceRoll <= 14)
            {
                if (Rand.nextInt(100) < 80)
                {
                    nextPiece = 40;
                } else
                {
                    // a run of pits separated by ground blocks
                    nextPiece = 0;
                    // The run always starts at a pit, and each 88 is followed by 8 or 40 on a
                    // roll; a sequence may read 40, 88, 8, 40, 88, 40. previousPiece = 0 keeps the
                    // following choice open to a single piece.
                    sequenceLength = Rand.between(10, 12);
                    pieceSequence = new int[sequenceLength];
                    pieceSequence[0] = 40;
                    for (int i = 1; i < sequenceLength; i++)
                    {
                        int prev = pieceSequence[i - 1];
                        pieceSequence[i] = prev == 40 ? 88
                                : prev == 88 ? Rand.nextInt(100) <= 40 ? 8 : 40 : prev == 8 ? 40 : 0;
                    }
                    sequenceEnd = pieceSequence.length - 1;
                    sequenceIndex = 0;
                    previousPiece = 0;
                }
            } else if (pieceRoll <= 28)
            {
                nextPiece = 1;
            } else if (pieceRoll <= 42)
            {
                nextPiece = 2;
                chainPlatforms = true;
            } else if (pieceRoll <= 56)
            {
                nextPiece = 3;
                chainPlatforms = true;
            } else if (pieceRoll <= 70)
            {
                nextPiece = 4;
            } else if (pieceRoll <= 84)
            {
                nextPiece = 5;
                chainPlatforms = true;
            } else
            {
                nextPiece = 28;
            }
        }
        // Only pieces 2, 3 and 5 keep chainPlatforms; any other choice clears it.
        if (nextPiece != 2 && nextPiece != 3 && nextPiece != 5)
        {
            chainPlatforms = false;
        }
    }

    /**
     * True only for 0, 8 and 88, the pieces after which updateWorld lets choosePiece run.
     */
    private static boolean isFlatPiece(int piece)
    {
        if (piece != 0 && piece != 8 && piece != 88)
        {
            return false;
        }
        return true;
    }

    /**
     * 0 below 15 m, 1 from 15 to 49 m, 2 from 50 m on; the bounds match the first two speed steps.
     */
    private static int stageFor(int meters)
    {
        if (meters < 15)
        {
            return 0;
        }
        if (meters < 50)
        {
            return 1;
        }
        return 2;
    }

    /**
     * Spawns the type-8 piece on the main base line.
     */
    private void placeGround(int slot, int x, int y)
    {
        tiles[slot].spawn(x, y, 8, baseLine, playerX);
    }

    /**
     * Only the current extra slot is checked, since placements fill the extra ring in order.
     */
    private boolean extraSlotFree()
    {
        if (!tiles[extraSlot].isActive())
        {
            return true;
        }
        return false;
    }

    /**
     * Wraps the bridge ring at 40; a length-10 bridge uses at most 1 + 10 + 1 + 5 + 1 + 1 = 19
     * slots: start, planks, one enemy, five coins or a bonus, end and the end coin.
     */
    private void nextBridgeSlot()
    {
        if (++bridgeSlot >= 40)
        {
            bridgeSlot = 0;
        }
    }

    /**
     * Right edge of a bridge object, or the screen's right edge while its x is 0 or less.
     */
    private int bridgeEnd(int slot)
    {
        if (bridgeObjects[slot].getX() <= 0)
        {
            return Screen.width;
        }
        return bridgeObjects[slot].getX() + bridgeObjects[slot].getWidth();
    }

    private int bridgeStart(int slot)
    {
        return bridgeObjects[slot].getX();
    }

    /**
     * Puts a coin near the middle of a plank, half a plank minus a third of a coin from its left,
     * coinOffset above bridgeY.
     */
    private void placeBridgeCoin(int x, int slot)
    {
        bridgeObjects[slot].spawn(x + Resources.plankWidth / 2 - Resources.coinWidth / 3, bridgeY - coinOffset, 9, baseLine, playerX);
        nextBridgeSlot();
    }

    /**
     * Lays a bridge from x: a start piece (70), bridgeLength planks (71) each placed at the right
     * edge of the one before, and an end piece (72), with an optional enemy, coins and one bonus
     * on top. The rolls are drawn once at the start, so a whole bridge shares them.
     */
    private void buildBridge(int x)
    {
        difficultyStage = stageFor(distance);
        bonusIndex = Rand.between(0, bridgeLength);
        coinRoll = Rand.between(1, 100);
        enemyRoll = Rand.nextInt(100);
        enemyIndex = Rand.between(2, bridgeLength - 1);
        int slot = bridgeSlot;
        bridgeObjects[slot].spawn(x, bridgeY, 70, baseLine, playerX);
        lastBridgeSlot = slot;
        nextBridgeSlot();
        for (int i = 0; i < bridgeLength; i++)
        {
            int plankX = bridgeEnd(lastBridgeSlot);
            int plankSlot = bridgeSlot;
            bridgeObjects[plankSlot].spawn(plankX, bridgeY, 71, baseLine, playerX);
            lastBridgeSlot = plankSlot;
            nextBridgeSlot();
            // An enemyRoll up to 80 allows one enemy at plank enemyIndex, drawn with
            // Rand.between(2, bridgeLength - 1); it straddles the plank's left edge, and setting
            // enemyRoll to -1 stops a second one.
            if (i == enemyIndex && enemyRoll <= 80 && enemyRoll != -1)
            {
                int left = bridgeStart(lastBridgeSlot);
                int enemySlot = bridgeSlot;
                bridgeObjects[enemySlot].spawn(left - Resources.enemyWidth / 2, bridgeY - Resources.enemyHeight + Resources.enemyHeight / 10, 28, baseLine, playerX);
                nextBridgeSlot();
                enemyRoll = -1;
            }
            // With coinRoll below 75, coins go over the even planks; one of them becomes a bonus
            // (type 30 or 32) where i + 1 equals bonusIndex while bonusAllowed is set. As i is
            // even there, only an odd bonusIndex gives a bonus.
            if (coinRoll < 75 && i % 2 == 0)
            {
                if (bonusAllowed && i + 1 == bonusIndex)
                {
                    if (Rand.nextInt(100) <= 50)
                    {
                        int left = bridgeStart(lastBridgeSlot);
                        int bonusSlot = bridgeSlot;
                        bridgeObjects[bonusSlot].spawn(left + Resources.plankWidth / 2 - Resources.powerupWidth / 3 - Resources.powerupWidth / 6,
                                bridgeY - coinOffset - Resources.powerupHeight / 3, 30, baseLine, playerX);
                        nextBridgeSlot();
                    } else
                    {
                        int left = bridgeStart(lastBridgeSlot);
                        int plank = lastBridgeSlot;
                        int bonusSlot = bridgeSlot;
                        bridgeObjects[bonusSlot].spawn(left + bridgeObjects[plank].getWidth() / 2, bridgeY - coinOffset, 32, baseLine, playerX);
                        nextBridgeSlot();
                    }
                    bonusAllowed = false;
                } else
                {
                    placeBridgeCoin(bridgeStart(lastBridgeSlot), bridgeSlot);
                }
            }
        }
        // An even-length bridge gets one more coin over its end piece, so length 4 gets coins at
        // planks 0 and 2 plus this one.
        int endX = bridgeEnd(lastBridgeSlot);
        int endSlot = bridgeSlot;
        bridgeObjects[endSlot].spawn(endX, bridgeY, 72, baseLine, playerX);
        lastBridgeSlot = endSlot;
        nextBridgeSlot();
        if (bridgeLength % 2 == 0 && coinRoll < 75)
        {
            placeBridgeCoin(bridgeStart(lastBridgeSlot), bridgeSlot);
        }
        // bonusAllowed starts false for each screen object, so a bonus can appear only from its
        // second bridge on.
        bonusAllowed = true;
    }

    /**
     * Wraps the decoration ring at 40.
     */
    private void nextDecorSlot()
    {
        if (++decorSlot >= 40)
        {
            decorSlot = 0;
        }
    }

    /**
     * Wraps the coin ring at 25; the rain spawns into slots in order, whatever they hold.
     */
    private void nextCoinSlot()
    {
        if (++coinSlot >= 25)
        {
            coinSlot = 0;
        }
    }

    /**
     * Places one decoration; with advance set, its width moves the strip's x for the pieces after
     * it.
     */
    private void placeDecoration(int slot, int x, int type, boolean advance)
    {
        decorations[slot].place(x, type);
        if (advance)
        {
            decorOffset += decorations[slot].width;
        }
        nextDecorSlot();
    }

    /**
     * Main tile ring, 0 to 11.
     */
    private void advanceTileSlot()
    {
        if (++tileSlot > 11)
        {
            tileSlot = 0;
        }
    }

    /**
     * Extra tile ring, 12 to 17.
     */
    private void advanceExtraSlot()
    {
        if (++extraSlot > 17)
        {
            extraSlot = 12;
        }
    }

    /**
     * Summary menu actions: cursor 0 restarts the run, 1 goes to the menu with true, 2 with false.
     */
    private void selectMenuItem()
    {
        if (cursor == 0)
        {
            falling = false;
            jumping = false;
            resetGame();
            return;
        }
        if (cursor == 1)
        {
            returnToMenu(true);
            return;
        }
        if (cursor == 2)
        {
            returnToMenu(false);
        }
    }

    private void openPauseMenu()
    {
        finalScore = runCoins + enemiesKilled * 10 + distance;
        textLines[0] = new StringBuffer().append(Core.text.get("ACTUAL").toUpperCase()).append(": ").toString();
        textLines[1] = new StringBuffer().append(finalScore).append("").toString();
        textLines[2] = new StringBuffer().append(Core.text.get("BEST_SCORE").toUpperCase()).append(": ").toString();
        textLines[3] = new StringBuffer().append(GameData.bestScore).append("").toString();
        wrappedLines = Resources.wrapText(Core.text.get("TO_MENU").toUpperCase(), 7 * Screen.width / 8, 1);
        wrappedCount = wrappedLines.size();
        for (int i = 0; i < wrappedCount; i++)
        {
            textLines[i + 4] = wrappedLines.elementAt(i).toString();
        }
        for (int i = 0; i < 4 + wrappedCount; i++)
        {
            textX[i] = Screen.width - Fonts.stringWidth(textLines[i], 1) >> 1;
        }
        Resources.setupDialog(7 * Screen.width / 8 + 4, (Screen.height >> 1) + 20, false, Core.text.get("PAUSE_MENU").toUpperCase());
        textTopY = Resources.dialogTop + Resources.dialogHeaderHeight / 2 + Fonts.height(1) / 2;
        Resources.setButtonSize(7 * Screen.width / 8 - (Resources.buttonMargin << 1), 50);
        menuTextY = Resources.dialogTop + (Screen.height >> 1) - Fonts.height(1) - Resources.buttonHeight;
        System.gc();
        state = 10;
    }

    /**
     * Polls the Keys flags for the current state; touch handlers set the same flags and call this,
     * so both inputs share the paths below.
     */
    public final void handleKeys()
    {
        switch (state)
        {
        case 0:
            return;

        case 1:
        case 15:
            // Both key sets drive the same actions; jump also needs canJump, which the second jump
            // of a double jump clears. An attack starts only on the ground and not while sliding.
            if (Keys.rightSoft && !gameOver)
            {
                openPauseMenu();
            }
            if (Keys.downAlt)
            {
                slide();
            }
            if (Keys.down)
            {
                slide();
            }
            if (Keys.upAlt && canJump)
            {
                jump();
            }
            if (Keys.up && canJump)
            {
                jump();
            }
            if (Keys.right && !sliding && !jumping)
            {
                attackFrame = 0;
            }
            if (Keys.rightAlt && !sliding && !jumping)
            {
                attackFrame = 0;
            }
            if (Keys.attack && !sliding && !jumping)
            {
                attackFrame = 0;
                return;
            }
            break;

        case 2:
            return;

        // Left soft retries and right soft leaves for the menu; any key also skips the results
        // animation by pushing resultsTime past every threshold and showing the final score.
        case 3:
            if (Keys.leftSoft)
            {
                resetGame();
                return;
            }
            if (Keys.rightSoft)
            {
                returnToMenu(GameData.startFlag);
            }
            if (Keys.anyKey)
            {
                resultsTime = 10000;
                shownScore = finalScore;
                return;
            }
            break;

        // Menu selection 0 resumes play when resumeMode is 0 and otherwise goes to the menu;
        // selection 1 opens the pause dialog.
        case 5:
            if (Keys.up)
            {
                Resources.menuUp();
                return;
            }
            if (Keys.down)
            {
                Resources.menuDown();
                return;
            }
            if (Keys.fire)
            {
                if (Resources.menuSelection() == 0)
                {
                    if (0 == resumeMode)
                    {
                        state = 1;
                        return;
                    }
                    returnToMenu(false);
                    return;
                }
                if (Resources.menuSelection() == 1)
                {
                    openPauseMenu();
                }
            }
            break;

        case 9:
            if (Keys.left)
            {
                moveCursor(true);
            }
            if (Keys.right)
            {
                moveCursor(false);
            }
            if (Keys.fire)
            {
                selectMenuItem();
                return;
            }
            break;

        case 10:
            // Confirm banks the distance and ends the run: results on a new best score, otherwise
            // back to the menu, banking the run's coins on the way.
            if (Keys.leftSoft)
            {
                GameData.addDistance(distance);
                if (GameData.bestScore < finalScore)
                {
                    showResults();
                } else
                {
                    GameData.totalCoins += coins;
                    returnToMenu(GameData.startFlag);
                }
            }
            // Cancel resumes play through resetCountdown.
            if (Keys.rightSoft)
            {
                resetCountdown();
                gameOver = false;
                state = 1;
                return;
            }
            break;

        case 13:
            if (Keys.rightSoft)
            {
                state = 1;
                return;
            }
            break;

        // Builds the summary layout with centred title and stat lines, resets the cursor to 0 and
        // moves to state 9.
        case 14:
            titleText = Core.text.get("LEVEL_DONE");
            titleX = Screen.width - Fonts.stringWidth(titleText, 0) >> 1;
            titleY = 0 + (Fonts.height(0) >> 1);
            statLines[0] = new StringBuffer().append(Core.text.get("ATTEMPTS")).append(": ").append(0).toString();
            statLines[1] = new StringBuffer().append(Core.text.get("JUMPS")).append(": ").append(0).toString();
            menuSpacing = 10;
            menuX = Screen.width - (menuSpacing << 1) >> 1;
            menuY = (Screen.height >> 1) + 40;
            cursor = 0;
            menuWidth = 0 - (menuSpacing << 1);
            menuItemWidth = menuWidth / 3 + 1;
            for (int i = 0; i < 2; i++)
            {
                statX[i] = Screen.width - Fonts.stringWidth(statLines[i], 1) >> 1;
            }
            state = 9;
            return;

        // Revive: GameData.onRevive() runs before reviveCost is read. The bank pays when it can;
        // otherwise the shortfall comes out of the run coins and the bank is emptied, e.g. cost
        // 100 with bank 70 and 50 run coins leaves 20 run coins and bank 0, and the HUD coin text
        // is rebuilt.
        case 16:
            if (Keys.leftSoft)
            {
                GameData.onRevive();
                if (GameData.reviveCost <= GameData.totalCoins)
                {
                    GameData.spendCoins(GameData.reviveCost);
                } else
                {
                    coinTotal = GameData.reviveCost - GameData.totalCoins;
                    coins -= coinTotal;
                    GameData.spendCoins(GameData.totalCoins);
                    coinBuffer.setLength(0);
                    coinBuffer.append(coins).append("x");
                    coinTextX = Screen.width - (coinBuffer.toString().length() + 1) * Resources.digitSize[1][0] - hudMargin;
                    coinText = coinBuffer.toString();
                }
                // Counts only while achievement 23 is locked; the seventh revive of a run unlocks
                // it.
                if (GameData.isLocked(23) && ++reviveCount >= 7)
                {
                    GameData.unlock(23);
                }
                GameData.save();
                canJump = true;
                invincible = true;
                gameOver = false;
                crashFrame = 0;
                deathState = 0;
                // The player comes back 90 pixels above the floor with one life and invincibility,
                // so update's fall check drops them onto it while they are protected.
                playerY = floorY - Resources.playerOffsetY - 90;
                invincibleTime = 0;
                lives = 1;
                updateLivesText();
                state = 1;
            }
            if (Keys.rightSoft)
            {
                GameData.addDistance(distance);
                showResults();
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Releasing a key during play clears keyHeld.
     */
    public final void keysReleased()
    {
        switch (state)
        {
        case 1:
            keyHeld = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Releases the loaded resources and makes a new MenuScreen both the current and the pending
     * screen, passing the flag on.
     */
    private static void returnToMenu(boolean flag)
    {
        Resources.release();
        ScreenManager.current = ScreenManager.pending = new MenuScreen(canvas, flag);
        ScreenManager.overlay = null;
    }

    /**
     * Touches on the dialog confirm or cancel buttons become soft-key presses handled by
     * handleKeys; other touches depend on the state.
     */
    public final void onPointerPressed(int x, int y)
    {
        if (Resources.hitConfirmButton(x, y, Resources.confirmImage))
        {
            Keys.leftSoft = true;
            Keys.rightSoft = false;
            handleKeys();
            return;
        }
        if (Resources.hitCancelButton(x, y, Resources.cancelBounds))
        {
            Keys.leftSoft = false;
            Keys.rightSoft = true;
            handleKeys();
            return;
        }
        switch (state)
        {
        // A press moves swipeState from -1 to 0 or from 5 to 6; in any other swipe state the press
        // only records the drag origin.
        case 1:
            touchX = x;
            touchY = y;
            if (swipeState != -1 && swipeState != 5)
            {
                break;
            }
            swipeState++;
            return;

        case 3:
            return;

        case 9:
            if (y > menuY && y < 0 + menuY && x > menuX && x < menuWidth + menuX)
            {
                cursor = (x - menuX) / menuItemWidth;
                selectMenuItem();
            }
            break;

        case 10:
            if (x > menuX && x < menuX && y > menuY && y < menuY)
            {
                cursor = (x - menuX) / 0;
                if (cursor == 0)
                {
                    resetCountdown();
                    state = 1;
                    return;
                }
                if (cursor == 1)
                {
                    returnToMenu(GameData.startFlag);
                    return;
                }
                if (cursor == 2)
                {
                    Settings.soundOn = !Settings.soundOn;
                    Core.sound.setEnabled(Settings.soundOn);
                    Core.sound.play(0, -1);
                }
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Drags during play: rightward by 5 or more with at most 10 of vertical change starts an
     * attack, and that same event then neither jumps nor slides. Upward by 5 with at most 20 of
     * sideways change jumps on swipe states 0 and 6; downward by more than 5 slides.
     */
    public final void onPointerDragged(int x, int y)
    {
        switch (state)
        {
        case 1:
            int dx = touchX - x;
            int dy = touchY - y;
            if (x >= touchX + 5 && Math.abs(dy) <= 10)
            {
                attackFrame = 0;
            }
            if (attackFrame != 0)
            {
                if (y <= touchY - 5 && canJump)
                {
                    if (Math.abs(dx) <= 20)
                    {
                        // The first swipe jump moves to 5 so the next press can arm a second; the
                        // second moves to -5, which no press changes until landing resets it.
                        if (swipeState == 0)
                        {
                            jump();
                            swipeState = 5;
                            return;
                        }
                        if (swipeState == 6)
                        {
                            jump();
                            swipeState = -5;
                            return;
                        }
                    }
                    break;
                }
                if (y > touchY + 5 && Math.abs(dx) <= 20)
                {
                    slide();
                }
            }
            break;

        default:
            break;
        }
    }

    public final void onShow()
    {
        // Only a run in play pauses; a finished run or an open dialog stays as it is.
        if (state != 1 || gameOver) return;
        // gameOver stays true while the pause dialog is open; its cancel action clears it again.
        gameOver = true;
        openPauseMenu();
    }

    /**
     * Lets other classes ask whether the player is sliding, as the flag is static.
     */
    static boolean isSliding()
    {
        return sliding;
    }

    /**
     * Starts a new run: the four pools are rebuilt, lives and upgrade levels come from GameData,
     * run counters go back to zero, the player is placed on the running surface, the generator
     * restarts and speed returns to level 7. Ends in state 1.
     */
    private void resetGame()
    {
        GameData.newRun();
        extraSlot = 12;
        tileSlot = 0;
        lastTileSlot = 0;
        lives = GameData.maxLives;
        invincibleLevel = GameData.invincibleLevel;
        magnetLevel = GameData.magnetLevel;
        coinObjects = null;
        tiles = null;
        decorations = null;
        bridgeObjects = null;
        // The assignments to null just above make each run build fresh pool objects.
        if (decorations == null)
        {
            decorations = new Decoration[40];
            for (int i = 0; i < 40; i++)
            {
                decorations[i] = new Decoration();
            }
        } else
        {
            for (int i = 0; i < 40; i++)
            {
                decorations[i].active = false;
            }
        }
        if (coinObjects == null)
        {
            coinObjects = new GameObject[25];
            for (int i = 0; i < 25; i++)
            {
                coinObjects[i] = new GameObject();
            }
        } else
        {
            for (int i = 0; i < 25; i++)
            {
                coinObjects[i].deactivate();
            }
        }
        if (bridgeObjects == null)
        {
            bridgeObjects = new GameObject[40];
            for (int i = 0; i < 40; i++)
            {
                bridgeObjects[i] = new GameObject();
            }
        } else
        {
            for (int i = 0; i < 40; i++)
            {
                bridgeObjects[i].deactivate();
            }
        }
        swipeState = -1;
        attackReady = true;
        sliding = false;
        jumpedOnce = false;
        finalScore = 0;
        runCoins = 0;
        enemiesKilled = 0;
        resultsTime = 0;
        countTimer = 0;
        shownScore = 0;
        killStreak = 0;
        hitCount = 0;
        reviveCount = 0;
        pitFalls = 0;
        runWithoutPickup = 0;
        livesCollected = 0;
        pitFallSpeed = 6;
        deathState = 0;
        // The sky art sits one sky height above the ground top.
        skyY = Resources.groundTop - Resources.skyHeight;
        playerX = Resources.playerOffsetX;
        playerY = Screen.height - Resources.playerOffsetY - 3 * Resources.groundHeight / 4;
        groundY = Screen.height - 3 * Resources.groundHeight / 4;
        scrollPos = 0;
        // overflowLevel is the amount by which groundLevel lies above playerOffsetY, e.g.
        // groundLevel 20 with offset 30 gives 10, and 0 otherwise.
        groundLevel = Resources.groundTop - Resources.tileSizes[0][1] - (Resources.playerHeight << 1);
        skyLevel = groundLevel + 5 * Resources.playerHeight / 4;
        if (groundLevel - Resources.playerOffsetY < 0)
        {
            overflowLevel = Math.abs(groundLevel - Resources.playerOffsetY);
        } else
        {
            overflowLevel = 0;
        }
        floorLevel = skyLevel + (Resources.coinHeight >> 1) + overflowLevel;
        if (tiles == null)
        {
            tiles = new GameObject[18];
            for (int i = 0; i < 18; i++)
            {
                tiles[i] = new GameObject();
            }
        } else
        {
            for (int i = 0; i < 18; i++)
            {
                tiles[i].deactivate();
            }
        }
        // Six spare objects are recreated on every run.
        for (int i = 0; i < 6; i++)
        {
            spareObjects[i] = new GameObject();
        }
        if (spareObject != null)
        {
            spareObject.deactivate();
        }
        floorY = groundY;
        platformTopY = groundY;
        gameOver = false;
        canJump = true;
        jumping = false;
        falling = false;
        sliding = false;
        // The run hitbox is a third of the run sprite width by one player height; slide() cuts the
        // height to a sixth and stopSlide restores it.
        hitboxWidth = 2 * Resources.runSpriteWidth / 6;
        hitboxHeight = Resources.playerHeight;
        hitboxHalfWidth = hitboxWidth >> 1;
        hitboxHalfHeight = hitboxHeight >> 1;
        distance = 0;
        coins = 0;
        slideCount = 0;
        timeTicks = 0;
        sliding = false;
        frame = 0;
        lastFrame = 6;
        frameDelay = 40;
        backgroundFlag = false;
        // The three panels start side by side at 0, one width and two widths.
        bgX1 = 0;
        bgX2 = Resources.backgroundWidth;
        bgX3 = Resources.backgroundWidth << 1;
        bgFixed1 = bgX1 << fixedShift;
        bgFixed2 = bgX2 << fixedShift;
        bgFixed3 = bgX3 << fixedShift;
        landSoundPending = false;
        specialGround = false;
        // A fresh pattern is taken, but with sequenceEnd 0 only its first entry, 88 in every
        // pattern, is placed before the generator chooses again.
        pieceSequence = nextPattern();
        sequenceEnd = 0;
        sequenceIndex = 0;
        previousPiece = 0;
        distanceText = "0m";
        coinText = "0x";
        // Right-aligns the two characters of "0x" with the size-1 digit width and the HUD margin.
        coinTextX = Screen.width - 2 * Resources.digitSize[1][0] - hudMargin;
        invincible = false;
        invincibleTime = 0;
        speedStepIndex = 0;
        speedLevel = 7;
        scrollSpeed = speedLevel * Resources.speedUnit;
        decorSpeed = scrollSpeed + scrollSpeed / 3;
        bgSpeed = scrollSpeed - scrollSpeed / 3;
        // Speed level 7 goes with 25 ticks per meter; each speed step takes 5 off.
        ticksPerMeter = 25;
        state = 1;
    }

    /**
     * Paints the scene back to front: fill and background panels, ground, bridge pieces,
     * particles, tiles, foreground, the player or a death animation, the top parts of tiles,
     * bridges and coins, the coins, the attack, decorations and the HUD. It also moves the pit
     * fall and the attack frames, so how often it runs changes their timing.
     */
    private void drawWorld(Graphics g)
    {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0x000033);
        g.fillRect(0, 0, Screen.width, Screen.height);
        // Each panel is drawn only while its x is within the screen width. Panel 1 adds a centred
        // piece when bgRoll1 is under 30 and corner details when it is over 80; panel 2 prefers
        // backgroundImageB; panel 3 uses image C under 60, the base image with a detail under 90,
        // else image B, each falling back to the base image when the alternate is null.
        if (bgX1 <= Screen.width)
        {
            g.drawImage(Resources.backgroundImage, bgX1, skyY, 0);
            if (bgRoll1 < 30)
            {
                g.drawImage(Resources.backgroundCenterImage, bgX1 + (Resources.backgroundWidth - Resources.backgroundCenterWidth >> 1), skyY, 0);
            } else if (bgRoll1 > 80)
            {
                drawBackgroundDetail(g, bgX1, skyY, bgDetailLeft, true);
                drawBackgroundDetail(g, bgX1, skyY, bgDetailRight, false);
            }
        }
        if (bgX2 <= Screen.width)
        {
            if (Resources.backgroundImageB != null)
            {
                g.drawImage(Resources.backgroundImageB, bgX2, skyY, 0);
            } else
            {
                g.drawImage(Resources.backgroundImage, bgX2, skyY, 0);
            }
        }
        if (bgX3 <= Screen.width)
        {
            if (bgRoll3 < 60)
            {
                if (Resources.backgroundImageC != null)
                {
                    g.drawImage(Resources.backgroundImageC, bgX3, skyY, 0);
                } else
                {
                    g.drawImage(Resources.backgroundImage, bgX3, skyY, 0);
                }
            } else if (bgRoll3 < 90)
            {
                g.drawImage(Resources.backgroundImage, bgX3, skyY, 0);
                if (bgDetailRoll3 < 60)
                {
                    drawBackgroundDetail(g, bgX3, skyY, bgDetail3, true);
                }
            } else if (Resources.backgroundImageB != null)
            {
                g.drawImage(Resources.backgroundImageB, bgX3, skyY, 0);
            } else
            {
                g.drawImage(Resources.backgroundImage, bgX3, skyY, 0);
            }
        }
        // The ground image shifts left by the scroll's pixel offset; the foreground below uses the
        // same shift.
        g.drawImage(Resources.groundImage, -groundOffset, Resources.groundTop, 0);
        // Bridge enemies are drawn first so the other bridge pieces appear over them.
        for (int i = 0; i < 40; i++)
        {
            if (bridgeObjects[i] != null && bridgeObjects[i].isEnemy())
            {
                bridgeObjects[i].paint(g, 0);
            }
        }
        for (int i = 0; i < 40; i++)
        {
            if (bridgeObjects[i] != null && !bridgeObjects[i].isEnemy())
            {
                bridgeObjects[i].paint(g, 0);
            }
        }
        Particles.paint(g);
        for (int i = 0; i < 18; i++)
        {
            if (tiles[i] != null)
            {
                tiles[i].paint(g, 0);
            }
        }
        g.drawImage(Resources.foregroundImage, -groundOffset, 0, 0);
        // The player is hidden during a death animation and on odd blink phases while invincible.
        if (deathState == 0 && (!invincible || blinkPhase % 2 != 1))
        {
            if (sliding)
            {
                Resources.slideSprite.setFrame(frame);
                // Under a ceiling the slide sprite moves down by slideOffset, elsewhere up by it.
                if (underCeiling)
                {
                    Resources.slideSprite.setPosition(playerX - Resources.playerOffsetX, playerY - Resources.playerOffsetY + slideOffset);
                } else
                {
                    Resources.slideSprite.setPosition(playerX - Resources.playerOffsetX, playerY - Resources.playerOffsetY - slideOffset);
                }
                Resources.slideSprite.paint(g);
            } else if (jumping)
            {
                Resources.jumpSprite.setFrame(jumpFrame);
                Resources.jumpSprite.setPosition(playerX - Resources.playerOffsetX, playerY - Resources.playerOffsetY);
                Resources.jumpSprite.paint(g);
            } else
            {
                Resources.runSprite.setFrame(frame);
                Resources.runSprite.setPosition(playerX - Resources.playerOffsetX, playerY - Resources.playerOffsetY);
                Resources.runSprite.paint(g);
            }
        }
        if (crashAnim)
        {
            Resources.crashSprite.setFrame(crashFrame);
            Resources.crashSprite.setPosition(playerX + crashOffset, floorY - Resources.crashSpriteHeight);
            Resources.crashSprite.paint(g);
        }
        if (knockAnim)
        {
            Resources.knockSprite.setFrame(knockFrame);
            // The knock-back sprite stands on floorY when the player's centre is above the bridge
            // level and on groundY otherwise.
            if (playerY + hitboxHalfHeight / 2 < bridgeY)
            {
                Resources.knockSprite.setPosition(playerX + knockOffset, floorY - Resources.knockSpriteHeight);
            } else
            {
                Resources.knockSprite.setPosition(playerX + knockOffset, groundY - Resources.knockSpriteHeight);
            }
            Resources.knockSprite.paint(g);
        }
        // The pit drop happens while painting: playerY grows by pitFallSpeed, which rises by 10 on
        // each paint.
        if (fallingInPit)
        {
            if (fallingInPit)
            {
                playerY += pitFallSpeed;
                pitFallSpeed += 10;
            }
            Resources.runSprite.setFrame(frame);
            Resources.runSprite.setPosition(playerX - Resources.runSpriteWidth / 2, playerY);
            Resources.runSprite.paint(g);
        }
        for (int i = 0; i < 18; i++)
        {
            if (tiles[i] != null)
            {
                tiles[i].paintTop(g, 0);
            }
        }
        for (int i = 0; i < 40; i++)
        {
            if (bridgeObjects[i] != null && !bridgeObjects[i].isEnemy())
            {
                bridgeObjects[i].paintTop(g, 0);
            }
        }
        for (int i = 0; i < 25; i++)
        {
            if (coinObjects[i] != null && coinObjects[i].isActive())
            {
                coinObjects[i].paintTop(g, 0);
            }
        }
        for (int i = 0; i < 25; i++)
        {
            if (coinObjects[i] != null && coinObjects[i].isActive())
            {
                coinObjects[i].paint(g, 0);
            }
        }
        // On the ground, the attack plays frames 0 to 4, one per paint, with attackReady set;
        // beyond 4 it clears attackReady. While sliding or jumping neither changes.
        if (!sliding && !jumping)
        {
            if (attackFrame > 4)
            {
                attackReady = false;
            } else
            {
                attackReady = true;
                Resources.attackSprite.setFrame(attackFrame);
                Resources.attackSprite.setPosition(playerX - Resources.attackWidth / 3, playerY - Resources.playerHeight / 4);
                Resources.attackSprite.paint(g);
                attackFrame++;
            }
        }
        // Types 0 to 5 are plain images and 6 to 9 are the end and cap sprites; 6 and 8 are
        // mirrored and shifted right by the sprite width.
        for (int i = 0; i < 40; i++)
        {
            if (decorations[i] != null && decorations[i].active)
            {
                Decoration decor = decorations[i];
                if (decor.type == 0)
                {
                    g.drawImage(Resources.decorEdgeImage, decor.x, decor.y, 0);
                } else if (decor.type == 1)
                {
                    g.drawImage(Resources.decorBlockImage, decor.x, decor.y, 0);
                } else if (decor.type == 2)
                {
                    g.drawImage(Resources.decorFillImage, decor.x, decor.y, 0);
                } else if (decor.type == 3)
                {
                    g.drawImage(Resources.decorPlantImage, decor.x, decor.y, 0);
                } else if (decor.type == 4)
                {
                    g.drawImage(Resources.decorRockImage, decor.x, decor.y, 0);
                } else if (decor.type == 5)
                {
                    g.drawImage(Resources.decorSignImage, decor.x, decor.y, 0);
                } else if (decor.type == 6)
                {
                    Resources.decorEndSprite.setPosition(decor.x + Resources.decorEndWidth, decor.y);
                    Resources.decorEndSprite.setTransform(Sprite.TRANS_MIRROR);
                    Resources.decorEndSprite.paint(g);
                } else if (decor.type == 7)
                {
                    Resources.decorEndSprite.setPosition(decor.x, decor.y);
                    Resources.decorEndSprite.setTransform(Sprite.TRANS_NONE);
                    Resources.decorEndSprite.paint(g);
                } else if (decor.type == 8)
                {
                    Resources.decorCapSprite.setPosition(decor.x + Resources.decorCapWidth, decor.y);
                    Resources.decorCapSprite.setTransform(Sprite.TRANS_MIRROR);
                    Resources.decorCapSprite.paint(g);
                } else if (decor.type == 9)
                {
                    Resources.decorCapSprite.setPosition(decor.x, decor.y);
                    Resources.decorCapSprite.setTransform(Sprite.TRANS_NONE);
                    Resources.decorCapSprite.paint(g);
                }
            }
        }
        // HUD: distance at the top left, maxLives icons centred with full ones for the lives left,
        // coins right-aligned, and the pause icon only during play.
        Resources.drawNumber(g, distanceText, hudMargin, hudMargin);
        for (int i = 0; i < GameData.maxLives; i++)
        {
            if (i + 1 <= lives)
            {
                g.drawImage(Resources.lifeImage, (Screen.width - GameData.maxLives * Resources.lifeWidth) / 2 + i * Resources.lifeWidth, hudMargin, 0);
            } else
            {
                g.drawImage(Resources.emptyLifeImage, (Screen.width - GameData.maxLives * Resources.emptyLifeWidth) / 2 + i * Resources.emptyLifeWidth, hudMargin, 0);
            }
        }
        Resources.drawNumber(g, coinText, coinTextX, hudMargin);
        if (state == 1)
        {
            Resources.drawElement(g, Resources.pauseImage);
        }
    }

    /**
     * Returns false and changes nothing when bank plus run coins are below reviveCost, e.g. 70 +
     * 25 = 95 against a cost of 100. Otherwise it computes the score, fills the eight label and
     * value lines, lays out the revive dialog and moves to state 16.
     */
    private boolean offerRevive()
    {
        coinTotal = GameData.totalCoins + coins;
        if (coinTotal < GameData.reviveCost)
        {
            return false;
        }
        // Score: one point per coin, ten per kill, one per meter; 40 coins, 3 kills and 120 m give
        // 190.
        finalScore = runCoins + enemiesKilled * 10 + distance;
        if (Screen.width != 128)
        {
            // Stats are inset inside a dialog 7/8 of the screen wide so they line up with 9/10 of
            // the total panel: width 240 and panel 200 give (210 - 180 + 30) / 2 = 30; on 128-wide
            // screens the inset is (128 - 112) / 2 + 5 = 13.
            statsX = (7 * Screen.width / 8 - 9 * Resources.totalPanelWidth / 10 + (Screen.width - 7 * Screen.width / 8)) / 2;
        } else
        {
            statsX = (Screen.width - 7 * Screen.width / 8) / 2 + 5;
        }
        Resources.setButtonSize(Screen.width >> 1, Resources.buttonHeight + Resources.buttonHeight / 3);
        reviveLines = Resources.wrapText(Core.text.get("CONT").toUpperCase(), 7 * Screen.width / 8 - Resources.buttonMargin, 1);
        Resources.setupDialog(7 * Screen.width / 8, Screen.height >> 1, false, Core.text.get("REVIVE").toUpperCase());
        textLines[0] = Core.text.get("ENEMKILLED").toUpperCase();
        textLines[1] = new StringBuffer().append("").append(enemiesKilled).toString();
        textLines[2] = Core.text.get("DISTRUN").toUpperCase();
        textLines[3] = new StringBuffer().append("").append(distance).toString();
        textLines[4] = Core.text.get("COINSG").toUpperCase();
        textLines[5] = new StringBuffer().append("").append(runCoins).toString();
        textLines[6] = Core.text.get("BS").toUpperCase();
        textLines[7] = new StringBuffer().append("").append(GameData.bestScore).toString();
        for (int i = 0; i < 8; i++)
        {
            textX[i] = Screen.width - Fonts.stringWidth(textLines[i], 1) >> 1;
        }
        textTopY = Resources.dialogTop + Resources.dialogHeaderHeight / 2 + Fonts.height(1) / 2;
        menuTextY = Resources.dialogTop + (Screen.height >> 1) - (Fonts.height(1) << 1) - Resources.buttonHeight;
        reviveButtonY = Resources.dialogTop + (Screen.height >> 1);
        if (Screen.height <= 320)
        {
            lineHeight = Fonts.height(2);
        } else
        {
            lineHeight = 2 * Fonts.height(2) / 2;
        }
        state = 16;
        return true;
    }

    /**
     * Ends the run: settles the final frame, records a new best score, picks the rank text, fills
     * the stat lines, banks the run coins into GameData.totalCoins and computes the results layout
     * before entering state 3.
     */
    private void showResults()
    {
        // A player on the ground is shown on frame 6.
        if (!sliding && !jumping && !falling)
        {
            frame = 6;
        }
        gameOver = true;
        shakeTicks = 0;
        rankShown = false;
        rankTimer = 0;
        shaking = false;
        finalScore = runCoins + enemiesKilled * 10 + distance;
        if (GameData.bestScore < finalScore)
        {
            GameData.bestScore = finalScore;
        }
        // Rank by score: below 350, below 650, else the top text; 20 or more kills and then 150 or
        // more coins override it, and the coin rule is checked last, so it wins when both hold.
        if (finalScore < 350)
        {
            rankText = Core.text.get("EPIC").toUpperCase();
        } else if (finalScore < 650)
        {
            rankText = Core.text.get("NOMERCY").toUpperCase();
        } else
        {
            rankText = Core.text.get("UNTOUCHABLE").toUpperCase();
        }
        if (enemiesKilled >= 20)
        {
            rankText = Core.text.get("BRUTAL").toUpperCase();
        }
        if (runCoins >= 150)
        {
            rankText = Core.text.get("WHATATHIEF").toUpperCase();
        }
        totalLabel = Core.text.get("TOTAL").toUpperCase();
        textLines[0] = Core.text.get("ENEMKILLED").toUpperCase();
        textLines[1] = new StringBuffer().append("").append(enemiesKilled).toString();
        textLines[2] = Core.text.get("DISTRUN").toUpperCase();
        textLines[3] = new StringBuffer().append("").append(distance).toString();
        textLines[4] = Core.text.get("COINSG").toUpperCase();
        textLines[5] = new StringBuffer().append("").append(runCoins).toString();
        textLines[6] = "";
        for (int i = 0; i < 7; i++)
        {
            textX[i] = Screen.width - Fonts.stringWidth(textLines[i], 1) >> 1;
        }
        Resources.setupDialog(7 * Screen.width / 8, Screen.height - 4 * Resources.dialogButtonHeight / 3 - Resources.dialogBottomMargin - Resources.dialogButtonHeight / 2, true, Core.text.get("DIED").toUpperCase());
        Resources.setButtonSize(7 * Screen.width / 8 - (Resources.buttonMargin << 1), 50);
        // The run coins are banked here, so every path that ends in results banks them once.
        GameData.totalCoins += coins;
        if (Screen.width != 128)
        {
            statsX = (7 * Screen.width / 8 - 9 * Resources.totalPanelWidth / 10 + (Screen.width - 7 * Screen.width / 8)) / 2;
        } else
        {
            statsX = (Screen.width - 7 * Screen.width / 8) / 2 + 5;
        }
        headerY = Resources.dialogTop + Resources.dialogTitleHeight / 3;
        textTopY = headerY + Resources.resultsHeaderHeight + 2 * Resources.lineSpacing;
        if (Screen.height <= 320)
        {
            lineHeight = Fonts.height(2);
        } else
        {
            lineHeight = 2 * Fonts.height(2) / 2;
        }
        // The total panel sits four lines below the first stat row; the label is centred in it,
        // the score is mirrored on the right, the stars sit at the label's left and the score's
        // right edge raised 3/5 of a star height, and the rank box comes 1.5 label heights below
        // the score.
        totalPanelY = textTopY + 4 * lineHeight;
        totalPanelX = Screen.width - Resources.totalPanelWidth >> 1;
        totalY = totalPanelY + Resources.totalLabelHeight / 3;
        totalX = totalPanelX;
        totalLabelY = totalY + (Resources.totalLabelHeight - Fonts.height(2) >> 1);
        totalLabelX = totalX + (Resources.totalLabelWidth - Fonts.stringWidth(totalLabel, 2) >> 1);
        shownScoreText = new StringBuffer().append("").append(finalScore).toString();
        scoreWidth = Resources.numberWidth(shownScoreText, 2);
        scoreY = totalY - (Resources.scoreBoxHeight - Resources.totalLabelHeight) / 2;
        scoreX = Screen.width - totalX - scoreWidth;
        rightStarY = scoreY - 3 * Resources.starHeight / 5;
        rightStarX = scoreX + scoreWidth - Resources.starWidth / 2;
        leftStarY = totalY - 3 * Resources.starHeight / 5;
        leftStarX = totalX + Resources.starWidth / 2;
        rankY = scoreY + 3 * Resources.totalLabelHeight / 2;
        rankX = Screen.width - Resources.rankWidth >> 1;
        // Up to 320 high the rank text is centred in the large font, otherwise in the medium one,
        // matching paint.
        if (Screen.height <= 320)
        {
            rankTextY = rankY + (Resources.rankHeight - Fonts.height(0) >> 1);
            rankTextX = rankX + (Resources.rankWidth - Fonts.stringWidth(rankText, 0) >> 1);
        } else
        {
            rankTextY = rankY + (Resources.rankHeight - Fonts.height(1) >> 1);
            rankTextX = rankX + (Resources.rankWidth - Fonts.stringWidth(rankText, 1) >> 1);
        }
        System.gc();
        state = 3;
    }

    /**
     * Adds a coin and right-aligns the HUD text by character count, e.g. "12x" with 10-pixel
     * digits and margin 5 on a 240-wide screen starts at 240 - 30 - 5 = 205. Achievements 1 and 15
     * unlock at 50 and 200 of the HUD count, which a revive can lower.
     */
    private void collectCoin()
    {
        coins++;
        coinBuffer.setLength(0);
        coinBuffer.append(coins).append("x");
        coinTextX = Screen.width - coinBuffer.toString().length() * Resources.digitSize[1][0] - hudMargin;
        coinText = coinBuffer.toString();
        if (GameData.isLocked(15) && coins >= 200)
        {
            GameData.unlock(15);
        }
        if (GameData.isLocked(1) && coins >= 50)
        {
            GameData.unlock(1);
        }
        GameData.playCoinSound();
    }

    /**
     * A magnet taken during a rain neither restarts nor extends it; coinRainTime keeps running.
     */
    private static void startCoinRain()
    {
        if (coinRainActive)
        {
            return;
        }
        coinRainActive = true;
    }

    /**
     * A life beyond maxLives is not added, but the pickup still counts toward achievement 4 at
     * three lives collected.
     */
    private void collectLife()
    {
        if (lives < GameData.maxLives)
        {
            lives++;
            updateLivesText();
        }
        if (GameData.isLocked(4) && ++livesCollected >= 3)
        {
            GameData.unlock(4);
        }
    }

    /**
     * A shield taken while invincible does not reset invincibleTime, so the old expiry stands.
     */
    private void startInvincible()
    {
        if (invincible)
        {
            return;
        }
        invincible = true;
    }

    /**
     * Scans all 25 coin slots for one whose x lies within coinHeight / 2 of x, e.g. within 8
     * pixels for 16-pixel coins.
     */
    private boolean hasCoinNear(int x)
    {
        // Only coins lying less than one coin height below upperRowY count as near.
        int half = Resources.coinHeight / 2;
        for (int i = 0; i < 25; i++)
        {
            if (coinObjects[i] == null) continue;
            int coinX = coinObjects[i].getX();
            if (coinX <= x + half && coinX >= x - half && coinObjects[i].getY() < upperRowY + Resources.coinHeight)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * While a rain runs, each step puts a coin over every active type-8 or ground tile and every
     * active type-9 or ground bridge piece that has no coin near its spawn x; hasCoinNear keeps
     * the same object from getting a coin on every step.
     */
    private void updateCoinRain(int delta)
    {
        if (!coinRainActive) return;
        coinRainTime += delta;

        // The loop stops at 16 because the body reads tiles[i + 1].
        for (int i = 0; i < 17; i++)
        {
            if (tiles[i].isActive() && (tiles[i].getType() == 8 || tiles[i].isGroundTile()))
            {
                if (tiles[i + 1].getType() == 8)
                {
                    if (!hasCoinNear(tiles[i].getX() + (Resources.coinWidth << 1) - Resources.coinWidth / 2))
                    {
                        coinObjects[coinSlot].spawn(tiles[i].getX() + (Resources.coinWidth << 1) - Resources.coinWidth / 2, upperRowY, 8, baseLine, playerX);
                        nextCoinSlot();
                    }
                } else if (!hasCoinNear(tiles[i].getX() + (Resources.coinWidth << 1) - Resources.coinWidth / 2))
                {
                    coinObjects[coinSlot].spawn(tiles[i].getX() + (Resources.coinWidth << 1) - Resources.coinWidth / 2, upperRowY, 8, baseLine, playerX);
                    nextCoinSlot();
                }
            }
        }

        for (int i = 0; i < 40; i++)
        {
            // A bridge piece right after a type-72 slot gets no coin; slot 0 looks back at slot
            // 39.
            if (bridgeObjects[i].isActive() && (bridgeObjects[i].getType() == 9 || bridgeObjects[i].isGroundTile())
                    && bridgeObjects[i == 0 ? 39 : i - 1].getType() != 72)
            {
                int spawnAt = bridgeObjects[i].getX() + Resources.plankWidth / 2 + Resources.coinWidth / 2;
                if (!hasCoinNear(spawnAt))
                {
                    coinObjects[coinSlot].spawn(bridgeObjects[i].getX() + Resources.plankWidth / 2 + Resources.coinWidth / 2, bridgeY - coinOffset, 9, baseLine, playerX);
                    nextCoinSlot();
                }
            }
        }

        // The rain ends once its time passes the entry for magnetLevel.
        if (coinRainTime > coinRainDurations[magnetLevel]) { coinRainActive = false; coinRainTime = 0; }
    }

    /**
     * Draws one of four details at a panel's left or right side: a roll under 25 small, under 50
     * medium, under 75 large, else the wide one, which has its own x so on the right it ends one
     * detail width before the panel's edge.
     */
    private static void drawBackgroundDetail(Graphics g, int x, int y, int roll, boolean left)
    {
        int detailX;
        int wideX;
        if (left)
        {
            detailX = x + Resources.detailWidth / 2;
            wideX = x + Resources.detailWidth / 2;
        } else
        {
            detailX = x + Resources.backgroundWidth - 3 * Resources.detailWidth / 2;
            wideX = x + Resources.backgroundWidth - Resources.detailWidth - Resources.wideDetailWidth;
        }
        if (roll < 25)
        {
            g.drawImage(Resources.smallDetailImage, detailX, y, 0);
            return;
        }
        if (roll < 50)
        {
            g.drawImage(Resources.mediumDetailImage, detailX, y, 0);
            return;
        }
        if (roll < 75)
        {
            g.drawImage(Resources.largeDetailImage, detailX, y, 0);
            return;
        }
        g.drawImage(Resources.wideDetailImage, wideX, y, 0);
    }

    /**
     * Ends a slide: restores the run frames, hitbox height and 40 delay, and clears the sticky
     * ground and land-sound flags.
     */
    private void stopSlide()
    {
        if (!sliding)
        {
            return;
        }
        if (specialGround)
        {
            specialGround = false;
        }
        landSoundPending = false;
        sliding = false;
        frame = 0;
        lastFrame = 6;
        hitboxHeight = Resources.playerHeight;
        hitboxHalfHeight = hitboxHeight >> 1;
        frameDelay = 40;
    }

    /**
     * livesBuffer mirrors lives as text; the HUD itself draws icons from lives.
     */
    private void updateLivesText()
    {
        livesBuffer.setLength(0);
        livesBuffer.append(lives);
    }

    /**
     * Starts a fall from the current height unless a jump or fall is already running.
     */
    private void startFall()
    {
        if (jumping)
        {
            return;
        }
        if (falling)
        {
            return;
        }
        fallStartY = playerY;
        falling = true;
        curveIndex = 0;
    }

    /**
     * Starts a jump from the current height, refused while falling or sliding; a jump in the air
     * restarts the curve from there as the second jump, with its own sound, and clears canJump.
     * The jump frame starts at 1.
     */
    private void jump()
    {
        if (falling)
        {
            return;
        }
        if (sliding)
        {
            return;
        }
        if (!jumpedOnce)
        {
            GameData.playJumpSound();
        }
        if (jumpedOnce)
        {
            GameData.playDoubleJumpSound();
            canJump = false;
        }
        jumpStartY = playerY;
        jumping = true;
        jumpedOnce = true;
        curveIndex = 0;
        if (jumpedOnce)
        {
            jumpFrame = 1;
            return;
        }
        jumpFrame = 0;
    }

    /**
     * Starts a slide only from a plain run with nothing blocking it: run frames give way to five
     * slide frames and the hitbox shrinks to a sixth of the player height. While achievement 19 is
     * locked, the twentieth slide of the run unlocks it.
     */
    private void slide()
    {
        if (falling)
        {
            return;
        }
        if (jumping)
        {
            return;
        }
        if (sliding)
        {
            return;
        }
        if (slideObstructed)
        {
            return;
        }
        frame = 0;
        lastFrame = 4;
        hitboxHeight = Resources.playerHeight / 6;
        hitboxHalfHeight = hitboxHeight >> 1;
        sliding = true;
        if (GameData.isLocked(19) && ++slideCount >= 20)
        {
            GameData.unlock(19);
        }
        GameData.playSlideSound();
    }

    /**
     * Counts kills while achievement 5 or 11 is locked; the seventh kill unlocks 5 and the twelfth
     * unlocks 11.
     */
    private void countKill()
    {
        if (!GameData.isLocked(5) && !GameData.isLocked(11))
        {
            return;
        }
        killStreak++;
        if (killStreak == 7)
        {
            GameData.unlock(5);
            return;
        }
        if (killStreak == 12)
        {
            GameData.unlock(11);
        }
    }

    /**
     * Counts hits while achievement 14 is locked; the fifth hit unlocks it.
     */
    private void countHit()
    {
        if (!GameData.isLocked(14))
        {
            return;
        }
        if (++hitCount >= 5)
        {
            GameData.unlock(14);
        }
    }
}

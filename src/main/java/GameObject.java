import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One pooled world object, by type: 1 low and 4 high obstacle, 2 low and 3 head-height hazard, 5
 * barrier, 28 enemy, 40 pit, 8 and 9 coins, 30 shield, 31 life and 32 magnet pickups, and 70, 71
 * and 72 the start, planks and end of a bridge, a surface to run on. Kinds 10-19 are the ceiling
 * and platform tiles. X is fixed point with 8 fraction bits, like the ground scroll.
 */
final class GameObject
{
    private boolean active;
    private boolean alive;
    private int type;
    private int fixedX;
    private int y;
    private int width;
    private int height;
    private int animTime;
    private Sprite sprite;

    /**
     * Types 1, 2 and 3 come with a placeholder y and place themselves: 1 and 2 stand on the ground
     * line, a quarter of the ground strip above its middle (baseLine), and 3 hangs at head height.
     */
    void spawn(int x, int y, int type, int baseLine, int playerX)
    {
        this.type = type;
        sprite = spriteFor(type);
        width = sprite.getWidth();
        height = sprite.getHeight();
        fixedX = x << 8;
        int groundLine = baseLine - Resources.groundHeight / 4;
        if (type == 1 || type == 2)
        {
            this.y = groundLine - height;
        } else if (type == 3)
        {
            // Its lower edge is three quarters of a player up: a sliding player passes under it.
            this.y = groundLine - 3 * Resources.playerHeight / 4 - height;
        } else
        {
            this.y = y;
        }
        active = true;
        // Surfaces don't hurt: a jump from below only bumps against them.
        alive = !isSurface();
        animTime = 0;
    }

    private static Sprite spriteFor(int type)
    {
        switch (type)
        {
        case 1:
            return Resources.lowObstacleSprite;
        case 2:
            return Resources.lowHazardSprite;
        case 3:
            return Resources.headHazardSprite;
        case 4:
            return Resources.highObstacleSprite;
        case 5:
            return Resources.barrierSprite;
        case 8:
        case 9:
            return Resources.coinSprite;
        case 28:
            return Resources.enemySprite;
        case 30:
            return Resources.shieldSprite;
        case 31:
            return Resources.lifePickupSprite;
        case 32:
            return Resources.magnetSprite;
        case 40:
            return Resources.pitSprite;
        case 70:
            return Resources.bridgeStartSprite;
        case 72:
            return Resources.bridgeEndSprite;
        default:
            return Resources.plankSprite;
        }
    }

    /** Moves left by scrollSpeed / 256 px and steps the animation; gone once off the left edge. */
    void update(int scrollSpeed, int deltaMs)
    {
        fixedX -= scrollSpeed;
        animTime += deltaMs;
        if (getX() + width < 0)
        {
            active = false;
        }
    }

    boolean isActive()
    {
        return active;
    }

    void deactivate()
    {
        active = false;
    }

    boolean isAlive()
    {
        return alive;
    }

    void kill()
    {
        alive = false;
        active = false;
    }

    int getType()
    {
        return type;
    }

    int getX()
    {
        return fixedX >> 8;
    }

    int getY()
    {
        return y;
    }

    /** What the next piece lines up against: a tile for a flat coin piece, else its own width. */
    int getWidth()
    {
        return type == 8 ? Resources.tileWidth : width;
    }

    int getTop()
    {
        return y;
    }

    /** Overlaps the box of half sizes halfW, halfH around (px, py). */
    boolean collides(int px, int py, int halfW, int halfH)
    {
        int x = getX();
        return active && px + halfW > x && px - halfW < x + width && py + halfH > y && py - halfH < y + height;
    }

    boolean isPickup()
    {
        return type == 8 || type == 9 || type == 30 || type == 31 || type == 32;
    }

    boolean isEnemy()
    {
        return type == 28;
    }

    boolean isShield()
    {
        return type == 30;
    }

    boolean isLife()
    {
        return type == 31;
    }

    boolean isMagnet()
    {
        return type == 32;
    }

    boolean isGroundTile()
    {
        return type >= 70 && type <= 72;
    }

    private boolean isPlatform()
    {
        return type >= 10 && type <= 19;
    }

    private boolean isSurface()
    {
        return isGroundTile() || isPlatform();
    }

    /** A surface under some part of a player offX px either side of px. */
    boolean spansX(int px, int offX)
    {
        int x = getX();
        return isSurface() && px + offX > x && px - offX < x + width;
    }

    /** A bridge piece over the player's centre. */
    boolean isOverhead(int px, int py, int offX)
    {
        return isGroundTile() && spansX(px, offX) && y + height <= py;
    }

    boolean isCeiling(int px, int py, int offX)
    {
        return isPlatform() && spansX(px, offX) && y + height <= py;
    }

    /** No slide starts under a ceiling. */
    boolean blocksSlide(int px, int py, int offX)
    {
        return isCeiling(px, py, offX);
    }

    boolean keepsLow()
    {
        return isPlatform();
    }

    boolean isSpecialGround()
    {
        return isPlatform();
    }

    boolean isFast()
    {
        return isPlatform();
    }

    boolean hasLandSound()
    {
        return isSurface();
    }

    /** Everything that hurts but the pit. */
    boolean playsHitSound()
    {
        return !isSurface() && !isPickup() && type != 40;
    }

    /** The layer under the player: all but coins and pickups. */
    void paint(Graphics g, int dy)
    {
        if (active && !isPickup())
        {
            draw(g, dy);
        }
    }

    /** The layer over the player: coins and pickups. */
    void paintTop(Graphics g, int dy)
    {
        if (active && isPickup())
        {
            draw(g, dy);
        }
    }

    private void draw(Graphics g, int dy)
    {
        sprite.setFrame(animTime / 100 % sprite.getFrameSequenceLength());
        sprite.setPosition(getX(), y + dy);
        sprite.paint(g);
    }
}

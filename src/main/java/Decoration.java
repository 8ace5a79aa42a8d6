import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One piece of the foreground strip along the bottom of the screen, in front of the ground. Types as
 * drawWorld paints them: 0 edge, 1 block, 2 fill, 3 plant, 4 rock, 5 sign, 6 and 7 ends, 8 and 9
 * caps. X moves in fixed point with 8 fraction bits.
 */
final class Decoration
{
    boolean active;
    int x;
    int y;
    int width;
    int type;
    private int fixedX;

    void place(int x, int type)
    {
        this.x = x;
        this.type = type;
        fixedX = x << 8;
        if (type >= 6)
        {
            Sprite sprite = type < 8 ? Resources.decorEndSprite : Resources.decorCapSprite;
            width = sprite.getWidth();
            y = Screen.height - sprite.getHeight();
        } else
        {
            Image image = imageFor(type);
            width = image.getWidth();
            y = Screen.height - image.getHeight();
        }
        active = true;
    }

    private static Image imageFor(int type)
    {
        switch (type)
        {
        case 0:
            return Resources.decorEdgeImage;
        case 1:
            return Resources.decorBlockImage;
        case 2:
            return Resources.decorFillImage;
        case 3:
            return Resources.decorPlantImage;
        case 4:
            return Resources.decorRockImage;
        default:
            return Resources.decorSignImage;
        }
    }

    /** Moves left by speed / 256 px; ends once off the left edge. */
    void scroll(int speed)
    {
        fixedX -= speed;
        x = fixedX >> 8;
        if (x + width < 0)
        {
            active = false;
        }
    }
}

/*
 * Loads the art from /gfx once and then derives every layout size from the loaded images, the
 * fonts and Screen's size, so Screen.width and Screen.height must be set before load() runs.
 * Sprites are cut from sheets of equal-width frames laid side by side. The drawing helpers share
 * state: setupDialog stores the dialog's place and title that drawElementAt and drawHeaderAt read,
 * setButtonSize sets what drawBar fills, and the digit helpers lay characters in digitSize cells
 * so that numberWidth matches what they draw. menuIndex, moved by menuUp and menuDown and read by
 * menuSelection, stays 0 or 1.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The art, the sizes taken from it, and the drawing of numbers, dialogs and buttons. load() reads the
 * PNGs under /gfx, blank placeholders of one colour each, and release() drops them. The sizes fit a
 * 240x320 screen, where a single jump clears every ground obstacle and the pit.
 */
final class Resources
{
    static Image backgroundImage;
    // No variant panels on this build: drawWorld falls back to backgroundImage.
    static Image backgroundImageB;
    static Image backgroundImageC;
    static Image backgroundCenterImage;
    static Image smallDetailImage;
    static Image mediumDetailImage;
    static Image largeDetailImage;
    static Image wideDetailImage;
    static Image groundImage;
    static Image foregroundImage;
    static Image resultsHeaderImage;
    static Image totalPanelImage;
    static Image totalLabelImage;
    static Image rankImage;
    static Image starImage;
    static Image lifeImage;
    static Image emptyLifeImage;
    static Image decorEdgeImage;
    static Image decorBlockImage;
    static Image decorFillImage;
    static Image decorPlantImage;
    static Image decorRockImage;
    static Image decorSignImage;
    static Image dialogImage;
    static Image pauseImage;
    static Image confirmImage;
    static Image retryImage;
    static Image cancelImage;
    static Sprite runSprite;
    static Sprite slideSprite;
    static Sprite jumpSprite;
    static Sprite crashSprite;
    static Sprite knockSprite;
    static Sprite attackSprite;
    static Sprite decorEndSprite;
    static Sprite decorCapSprite;
    // GameObject's art, by the types it names
    static Sprite lowObstacleSprite;
    static Sprite lowHazardSprite;
    static Sprite headHazardSprite;
    static Sprite highObstacleSprite;
    static Sprite barrierSprite;
    static Sprite enemySprite;
    static Sprite pitSprite;
    static Sprite coinSprite;
    static Sprite shieldSprite;
    static Sprite lifePickupSprite;
    static Sprite magnetSprite;
    static Sprite bridgeStartSprite;
    static Sprite plankSprite;
    static Sprite bridgeEndSprite;
    // x, y, width and height of the cancel button at the bottom right. The confirm button stands at
    // the bottom left, the same size.
    static int[] cancelBounds = new int[4];
    // [style][0 = width, 1 = height] of a number's character cell; style s uses font s.
    static int[][] digitSize = new int[3][2];
    // [0] is a flat coin piece: a tile wide, a coin high.
    static int[][] tileSizes;
    static int screenScale;
    static int speedUnit;
    static int groundHeight;
    static int groundTop;
    static int skyHeight;
    static int backgroundWidth;
    static int backgroundCenterWidth;
    static int detailWidth;
    static int wideDetailWidth;
    static int playerHeight;
    static int playerOffsetX;
    static int playerOffsetY;
    static int runSpriteWidth;
    static int crashSpriteHeight;
    static int knockSpriteHeight;
    static int attackWidth;
    static int attackHeight;
    static int coinWidth;
    static int coinHeight;
    static int tileWidth;
    static int lowObstacleWidth;
    static int highObstacleWidth;
    static int obstacleHeight;
    static int barrierHeight;
    static int enemyWidth;
    static int enemyHeight;
    static int pitWidth;
    static int powerupWidth;
    static int powerupHeight;
    static int plankWidth;
    static int bridgeHeight;
    static int decorBlockWidth;
    static int decorPlantWidth;
    static int decorRockWidth;
    static int decorSignWidth;
    static int decorEndWidth;
    static int decorCapWidth;
    static int lifeWidth;
    static int emptyLifeWidth;
    static int buttonHeight;
    static int buttonMargin;
    static int dialogButtonHeight;
    static int dialogBottomMargin;
    static int dialogTop;
    static int dialogTitleHeight;
    static int dialogHeaderHeight;
    static int lineSpacing;
    static int resultsHeaderWidth;
    static int resultsHeaderHeight;
    static int totalPanelWidth;
    static int totalLabelWidth;
    static int totalLabelHeight;
    static int scoreBoxHeight;
    static int starWidth;
    static int starHeight;
    static int rankWidth;
    static int rankHeight;
    // Frame offset of the selected icon in the state 9 menu.
    static int selectedFrame = 1;
    /**
     * Set by setupDialog and read when drawElementAt draws dialogImage.
     */
    private static int dialogX;
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * Centred by drawHeaderAt, in whichever font it is given.
     */
    private static String dialogTitle;
    private static int barWidth;
    private static int barHeight;
    /**
     * Keeps its value between uses: nothing here sets it back to 0.
     */
    private static int menuIndex;

    /**
     * A missing or unreadable PNG stops loading at that image, before any of the sizes below is
     * derived.
     */
    static void load()
    {
        try
        {
            backgroundImage = image("background");
            backgroundCenterImage = image("background_center");
            smallDetailImage = image("detail_small");
            mediumDetailImage = image("detail_medium");
            largeDetailImage = image("detail_large");
            wideDetailImage = image("detail_wide");
            groundImage = image("ground");
            foregroundImage = image("foreground");
            resultsHeaderImage = image("results_header");
            totalPanelImage = image("total_panel");
            totalLabelImage = image("total_label");
            rankImage = image("rank");
            starImage = image("star");
            lifeImage = image("life");
            emptyLifeImage = image("life_empty");
            decorEdgeImage = image("decor_edge");
            decorBlockImage = image("decor_block");
            decorFillImage = image("decor_fill");
            decorPlantImage = image("decor_plant");
            decorRockImage = image("decor_rock");
            decorSignImage = image("decor_sign");
            dialogImage = image("dialog");
            pauseImage = image("pause");
            confirmImage = image("confirm");
            retryImage = image("retry");
            cancelImage = image("cancel");
            runSprite = sprite("run", 7);
            slideSprite = sprite("slide", 5);
            jumpSprite = sprite("jump", 5);
            crashSprite = sprite("crash", 6);
            knockSprite = sprite("knock", 5);
            attackSprite = sprite("attack", 5);
            decorEndSprite = sprite("decor_end", 1);
            decorCapSprite = sprite("decor_cap", 1);
            lowObstacleSprite = sprite("obstacle_low", 1);
            lowHazardSprite = sprite("hazard_low", 1);
            headHazardSprite = sprite("hazard_head", 1);
            highObstacleSprite = sprite("obstacle_high", 1);
            barrierSprite = sprite("barrier", 1);
            enemySprite = sprite("enemy", 2);
            pitSprite = sprite("pit", 1);
            coinSprite = sprite("coin", 4);
            shieldSprite = sprite("shield", 1);
            lifePickupSprite = sprite("life_pickup", 1);
            magnetSprite = sprite("magnet", 1);
            bridgeStartSprite = sprite("bridge_start", 1);
            plankSprite = sprite("plank", 1);
            bridgeEndSprite = sprite("bridge_end", 1);
        } catch (IOException e)
        {
            // The checked IOException is rethrown unchecked with only its text, so load() declares
            // nothing and the failure propagates out of startApp.
            throw new RuntimeException(e.toString());
        }
        // A jump rises about 2 * (2/3 screenScale) px: a quarter of the screen height keeps it on
        // screen. The world moves level * speedUnit / 256 px an update, some 4 px at level 7 on 240
        // px; the ground strip is speedUnit wider than the screen for its wrap.
        screenScale = Screen.height / 4;
        // A ground image no wider than the screen makes this 0 or less, and with it the world's
        // speed.
        speedUnit = groundImage.getWidth() - Screen.width;
        groundHeight = groundImage.getHeight();
        // The top row of the ground strip: a 60 px strip on a 320 px screen starts at y 260.
        groundTop = Screen.height - groundHeight;
        skyHeight = backgroundImage.getHeight();
        backgroundWidth = backgroundImage.getWidth();
        backgroundCenterWidth = backgroundCenterImage.getWidth();
        detailWidth = smallDetailImage.getWidth();
        wideDetailWidth = wideDetailImage.getWidth();
        // The run sheet sets the player's height, which GameObject uses to hang the head hazard.
        playerHeight = runSprite.getHeight();
        runSpriteWidth = runSprite.getWidth();
        // Half a run frame each way around the player's centre, rounded down for an odd size.
        playerOffsetX = runSpriteWidth / 2;
        playerOffsetY = playerHeight / 2;
        crashSpriteHeight = crashSprite.getHeight();
        knockSpriteHeight = knockSprite.getHeight();
        attackWidth = attackSprite.getWidth();
        attackHeight = attackSprite.getHeight();
        coinWidth = coinSprite.getWidth();
        coinHeight = coinSprite.getHeight();
        // A flat coin piece is three coins wide: 12 px coins give a 36 px tile, the width
        // GameObject.getWidth reports for type 8.
        tileWidth = 3 * coinWidth;
        tileSizes = new int[][] {{tileWidth, coinHeight}};
        lowObstacleWidth = lowObstacleSprite.getWidth();
        highObstacleWidth = highObstacleSprite.getWidth();
        obstacleHeight = highObstacleSprite.getHeight();
        barrierHeight = barrierSprite.getHeight();
        enemyWidth = enemySprite.getWidth();
        enemyHeight = enemySprite.getHeight();
        pitWidth = pitSprite.getWidth();
        // The pickups share the shield's size here; the life and magnet sheets' own sizes are not
        // read.
        powerupWidth = shieldSprite.getWidth();
        powerupHeight = shieldSprite.getHeight();
        plankWidth = plankSprite.getWidth();
        bridgeHeight = plankSprite.getHeight();
        decorBlockWidth = decorBlockImage.getWidth();
        decorPlantWidth = decorPlantImage.getWidth();
        decorRockWidth = decorRockImage.getWidth();
        decorSignWidth = decorSignImage.getWidth();
        decorEndWidth = decorEndSprite.getWidth();
        decorCapWidth = decorCapSprite.getWidth();
        lifeWidth = lifeImage.getWidth();
        emptyLifeWidth = emptyLifeImage.getWidth();
        buttonHeight = cancelImage.getHeight();
        // An integer sixth of the button height: a 36 px button gives a 6 px margin, and a 40 px
        // one gives 6 as well.
        buttonMargin = buttonHeight / 6;
        dialogButtonHeight = buttonHeight;
        dialogBottomMargin = buttonMargin;
        // On a 240x320 screen with a 60x36 cancel image and a 6 px margin, the cancel box is at x
        // 174, y 278, 60 wide and 36 high.
        cancelBounds[0] = Screen.width - buttonMargin - cancelImage.getWidth();
        cancelBounds[1] = Screen.height - buttonMargin - buttonHeight;
        cancelBounds[2] = cancelImage.getWidth();
        cancelBounds[3] = buttonHeight;
        for (int i = 0; i < 3; i++)
        {
            // The cell width comes from "0" plus a 1 px gap, so every digit gets the same advance
            // even in a proportional font.
            digitSize[i][0] = Fonts.stringWidth("0", i) + 1;
            digitSize[i][1] = Fonts.height(i);
        }
        // lineSpacing is a quarter of the small font's height; the title band is the large font's
        // height with that spacing above and below, and the header is two such bands.
        lineSpacing = Fonts.height(2) / 4;
        dialogTitleHeight = Fonts.height(0) + 2 * lineSpacing;
        dialogHeaderHeight = 2 * dialogTitleHeight;
        resultsHeaderWidth = resultsHeaderImage.getWidth();
        resultsHeaderHeight = resultsHeaderImage.getHeight();
        totalPanelWidth = totalPanelImage.getWidth();
        totalLabelWidth = totalLabelImage.getWidth();
        totalLabelHeight = totalLabelImage.getHeight();
        // The score box is as tall as a style 2 digit cell.
        scoreBoxHeight = digitSize[2][1];
        starWidth = starImage.getWidth();
        starHeight = starImage.getHeight();
        rankWidth = rankImage.getWidth();
        rankHeight = rankImage.getHeight();
    }

    private static Image image(String name) throws IOException
    {
        // Each name maps to /gfx/<name>.png; createImage throws IOException when that resource is
        // missing.
        return Image.createImage("/gfx/" + name + ".png");
    }

    /** A sheet of frames side by side. */
    private static Sprite sprite(String name, int frames) throws IOException
    {
        Image sheet = image(name);
        // The frame width is the sheet width divided by frames: a 70 px sheet of 7 frames gives 10
        // px frames, and the Sprite constructor rejects a sheet whose width is not a multiple of
        // the frame width.
        return new Sprite(sheet, sheet.getWidth() / frames, sheet.getHeight());
    }

    static void release()
    {
        // Only the art is dropped; the derived sizes, cancelBounds and digitSize keep their
        // values, and load() has to run again before any image or sprite here is drawn.
        backgroundImage = null;
        backgroundCenterImage = null;
        smallDetailImage = null;
        mediumDetailImage = null;
        largeDetailImage = null;
        wideDetailImage = null;
        groundImage = null;
        foregroundImage = null;
        resultsHeaderImage = null;
        totalPanelImage = null;
        totalLabelImage = null;
        rankImage = null;
        starImage = null;
        lifeImage = null;
        emptyLifeImage = null;
        decorEdgeImage = null;
        decorBlockImage = null;
        decorFillImage = null;
        decorPlantImage = null;
        decorRockImage = null;
        decorSignImage = null;
        dialogImage = null;
        pauseImage = null;
        confirmImage = null;
        retryImage = null;
        cancelImage = null;
        runSprite = null;
        slideSprite = null;
        jumpSprite = null;
        crashSprite = null;
        knockSprite = null;
        attackSprite = null;
        decorEndSprite = null;
        decorCapSprite = null;
        lowObstacleSprite = null;
        lowHazardSprite = null;
        headHazardSprite = null;
        highObstacleSprite = null;
        barrierSprite = null;
        enemySprite = null;
        pitSprite = null;
        coinSprite = null;
        shieldSprite = null;
        lifePickupSprite = null;
        magnetSprite = null;
        bridgeStartSprite = null;
        plankSprite = null;
        bridgeEndSprite = null;
    }

    /** Works before load(): only text. */
    static void drawLoading(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, Screen.width, Screen.height);
        // Needs Core.text to exist, since the word comes from the text table.
        String loading = Core.text.get("LOADING").toUpperCase();
        // Minus binds tighter than shift, so this halves the free space: 80 px of text on a 240 px
        // screen starts at x 80.
        Fonts.medium.drawString(g, Screen.width - Fonts.stringWidth(loading, 1) >> 1, Screen.height - Fonts.height(1) >> 1, loading);
    }

    /** The size of the bar that drawBar draws. */
    static void setButtonSize(int width, int height)
    {
        barWidth = width;
        barHeight = height;
    }

    /** Centres a dialog of this size in the space above the buttons. */
    static void setupDialog(int width, int height, boolean results, String title)
    {
        dialogWidth = width;
        dialogHeight = height;
        dialogX = Screen.width - width >> 1;
        // The gap from the top of the screen down to one margin above the buttons is split evenly:
        // button top 278, margin 6 and height 200 give dialogTop (278 - 6 - 200) >> 1 = 36.
        dialogTop = cancelBounds[1] - buttonMargin - height >> 1;
        dialogTitle = title;
    }

    static void drawElement(Graphics g, Image element)
    {
        drawElementAt(g, element, 0, 0);
    }

    /** The dialog, cut to its size, or another element (the pause icon) in the cancel button's corner. */
    static void drawElementAt(Graphics g, Image element, int dx, int dy)
    {
        if (element == dialogImage)
        {
            // The clip shows only dialogWidth by dialogHeight of the image from its top left, and
            // the full-screen clip is put back afterwards so that later drawing is not cut.
            g.setClip(dialogX + dx, dialogTop + dy, dialogWidth, dialogHeight);
            g.drawImage(element, dialogX + dx, dialogTop + dy, 0);
            g.setClip(0, 0, Screen.width, Screen.height);
        } else
        {
            // Aligns the element's right and bottom edges with the cancel button's: a 20x20 pause
            // icon with the box above sits at x 174 + 60 - 20 = 214 and y 278 + 36 - 20 = 294,
            // before dx and dy.
            g.drawImage(element, cancelBounds[0] + cancelBounds[2] - element.getWidth() + dx, cancelBounds[1] + cancelBounds[3] - element.getHeight() + dy, 0);
        }
    }

    static void drawHeader(Graphics g, int font, boolean onResultsHeader)
    {
        drawHeaderAt(g, font, onResultsHeader, 0, 0);
    }

    /** The dialog's title, centred in its title band or, on the results, on the results header. */
    static void drawHeaderAt(Graphics g, int font, boolean onResultsHeader, int dx, int dy)
    {
        // On the results the title is centred in the results header's height, starting a third of
        // a title band below dialogTop; otherwise it is centred in the title band at dialogTop.
        int y = onResultsHeader ? dialogTop + dialogTitleHeight / 3 + (resultsHeaderHeight - Fonts.height(font)) / 2
                : dialogTop + (dialogTitleHeight - Fonts.height(font)) / 2;
        Fonts.byIndex[font].drawString(g, (Screen.width - Fonts.stringWidth(dialogTitle, font) >> 1) + dx, y + dy, dialogTitle);
    }

    static void drawConfirmButton(Graphics g, Image button)
    {
        // Mirrors the cancel button: one margin in from the left edge, on the same row.
        g.drawImage(button, buttonMargin, cancelBounds[1], 0);
    }

    static void drawCancelButton(Graphics g, Image button)
    {
        g.drawImage(button, cancelBounds[0], cancelBounds[1], 0);
    }

    static boolean hitConfirmButton(int x, int y, Image button)
    {
        // The confirm box takes the cancel button's width and height at the mirrored x; the ranges
        // are half open, so x = buttonMargin + width already falls outside.
        return x >= buttonMargin && x < buttonMargin + cancelBounds[2] && y >= cancelBounds[1] && y < cancelBounds[1] + cancelBounds[3];
    }

    static boolean hitCancelButton(int x, int y, int[] bounds)
    {
        // bounds is read in cancelBounds' layout: x, y, width, height.
        return x >= bounds[0] && x < bounds[0] + bounds[2] && y >= bounds[1] && y < bounds[1] + bounds[3];
    }

    /** A HUD number: style 1. */
    static void drawNumber(Graphics g, String text, int x, int y)
    {
        // -1 matches no index, so no digit is raised.
        drawDigits(g, text, x, y, 1, -1);
    }

    static int numberWidth(String text, int style)
    {
        // The number of characters times the cell width, the same advance that drawDigits uses:
        // "120" in style 1 takes three cells.
        return text.length() * digitSize[style][0];
    }

    /** A ripple runs along the digits: one stands 2 px higher, the next one every 100 ms. */
    static void drawAnimatedNumber(Graphics g, int x, int y, String text, int style, int timeMs)
    {
        // For "1234" at 250 ms the index is 2, so the third digit is raised; text must not be
        // empty, since the index is taken modulo its length.
        drawDigits(g, text, x, y, style, timeMs / 100 % text.length());
    }

    /** One digitSize cell a character, so that numberWidth and right alignment hold. */
    private static void drawDigits(Graphics g, String text, int x, int y, int style, int raised)
    {
        for (int i = 0; i < text.length(); i++)
        {
            // Each character is drawn alone at the left of its cell, raised 2 px when its index
            // equals raised.
            Fonts.byIndex[style].drawString(g, x + i * digitSize[style][0], i == raised ? y - 2 : y, text.substring(i, i + 1));
        }
    }

    static void drawStar(Graphics g, int x, int y, boolean left)
    {
        g.drawImage(starImage, x, y, 0);
    }

    /** A bar of the setButtonSize size, centred across the screen. */
    static void drawBar(Graphics g, int y)
    {
        g.setColor(0x806020);
        // Centred across the screen like the texts, with its top at the given y.
        g.fillRect(Screen.width - barWidth >> 1, y, barWidth, barHeight);
    }

    /** Splits text at spaces into lines no wider than width in the font; a longer word keeps a line. */
    static Vector wrapText(String text, int width, int font)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Walks the text word by word: end is the next space or the end of the text, and start
        // then jumps past that space. Two spaces in a row give an empty word, which adds a space
        // to the line.
        while (start < text.length())
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
            {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word moves to a new line only when the current line isn't empty, so the first word
            // always goes in. For example, if "one two" fits the width but "one two three" does
            // not, the lines are "one two" and then "three".
            if (line.length() > 0 && Fonts.stringWidth(line + " " + word, font) > width)
            {
                lines.addElement(line);
                line = word;
            } else
            {
                line = line.length() > 0 ? line + " " + word : word;
            }
            start = end + 1;
        }
        // The last line is added here; an empty text gives an empty Vector.
        if (line.length() > 0)
        {
            lines.addElement(line);
        }
        return lines;
    }

    /** The two-entry in-game menu (resume, pause menu) that state 5 reads. */
    static void menuUp()
    {
        // The index stops at 0 and at 1 rather than wrapping around.
        if (menuIndex > 0)
        {
            menuIndex--;
        }
    }

    static void menuDown()
    {
        if (menuIndex < 1)
        {
            menuIndex++;
        }
    }

    static int menuSelection()
    {
        return menuIndex;
    }
}

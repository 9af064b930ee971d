import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers and the text table. Text draws with GameUtil.gameFont.
 */
public class TileDrawer {
    /**
     * The texts of /font.bin; line n is text id n.
     */
    private static String[] texts = new String[0];
    /**
     * Lines of the last layoutText, drawn one by one with drawTextLine.
     */
    private static String[] lines = new String[0];
    public static int lastLineCount;

    /**
     * Transforms indexed by flipX (1), flipY (2) and rotate (4).
     */
    private static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_ROT270};

    /**
     * Loads the text table: UTF-8, one text per line.
     */
    public static void loadTexts(String path) {
        try {
            String all = new String(GameUtil.readAll(path), "UTF-8");
            Vector vec = new Vector();
            int start = 0;
            while (start <= all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                vec.addElement(all.substring(start, end));
                start = end + 1;
            }
            texts = new String[vec.size()];
            vec.copyInto(texts);
        } catch (Exception e) {
            GameUtil.logError("loadTexts " + path + " " + e);
        }
    }

    /**
     * The text with that id, or "" when there is none.
     */
    public static String textOf(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static int getTransform(boolean flipX, boolean flipY, boolean rotate) {
        return transforms[(flipX ? 1 : 0) | (flipY ? 2 : 0) | (rotate ? 4 : 0)];
    }

    public static void drawRegion(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g) {
        drawRegion(x, y, w, h, srcX, srcY, img, g, Sprite.TRANS_NONE);
    }

    /**
     * Draws under a clip of its own target rectangle, whatever clip a caller left, and gives the
     * caller's clip back.
     */
    public static void drawRegion(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g, int transform) {
        if (img != null && w > 0 && h > 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x, y, w, h);
            g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * flip 1 mirrors left-right, 2 turns upside down, 4 does both.
     */
    public static void drawRegionFlip(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g, int flip) {
        drawRegion(x, y, w, h, srcX, srcY, img, g, getTransform(flip != 2, flip != 1, false));
    }

    public static void drawAnchored(Image img, int x, int y, int anchor, Graphics g) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public static void clearBackground(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawBorder(Graphics g, int color, int x1, int y1, int x2, int y2) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Digit d is the cell at d * digitW of img; digits stand gap px apart.
     */
    public static void drawNumber(int value, int x, int y, int digitW, int gap, int digitH, Image img, Graphics g) {
        String digits = String.valueOf(Math.abs(value));
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(x + i * (digitW + gap), y, digitW, digitH, (digits.charAt(i) - '0') * digitW, 0, img, g);
        }
    }

    public static void drawText(String s, Graphics g, int x, int y, int color, int anchor) {
        g.setFont(GameUtil.gameFont);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * shadow -1 draws no shadow.
     */
    public static void drawTextShadow(String s, Graphics g, int x, int y, int color, int shadow, int anchor) {
        if (shadow != -1) {
            drawText(s, g, x + 1, y + 1, shadow, anchor);
        }
        drawText(s, g, x, y, color, anchor);
    }

    /**
     * Wraps the text into the lines that drawTextLine draws, and sets lastLineCount.
     */
    public static void layoutText(String text, Font font, int width) {
        lines = GameState.wrapText(font, text, width);
        lastLineCount = lines.length;
    }

    /**
     * Draws line i of the last layoutText.
     */
    public static void drawTextLine(int i, Graphics g, int x, int y, int color, int anchor) {
        drawText(lines[i], g, x, y, color, anchor);
    }
}

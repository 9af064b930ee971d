import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames and actions, read from a small data file: the frame count, then x, y, width and
 * height of each frame in its image; the action count, then for each action its step count and
 * the frame id of each step. All values are unsigned bytes.
 */
public class Animation {
    public int[] frameCounts;
    private int[][] actions;
    private int[] frames;

    public Animation(String path) {
        try {
            DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(path));
            frames = new int[in.readUnsignedByte() * 4];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readUnsignedByte();
            }
            actions = new int[in.readUnsignedByte()][];
            frameCounts = new int[actions.length];
            for (int i = 0; i < actions.length; i++) {
                frameCounts[i] = in.readUnsignedByte();
                actions[i] = new int[frameCounts[i]];
                for (int j = 0; j < frameCounts[i]; j++) {
                    actions[i][j] = in.readUnsignedByte();
                }
            }
            in.close();
        } catch (Exception e) {
            GameUtil.logError("Animation " + path + " " + e);
        }
    }

    /**
     * Frame id of step i of the action.
     */
    public int getFrameIndex(int action, int i) {
        return actions[action][i];
    }

    /**
     * Draws the frame with its bottom centre (the feet) at (x, y).
     */
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, Image img) {
        int w = frames[frame * 4 + 2];
        int h = frames[frame * 4 + 3];
        TileDrawer.drawRegion(x - (w >> 1), y - h, w, h, frames[frame * 4], frames[frame * 4 + 1], img, g,
                TileDrawer.getTransform(flipX, flipY, false));
    }
}

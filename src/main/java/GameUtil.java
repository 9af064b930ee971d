import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop, the key state, the loaders of images, tilesets and maps, the live
 * actors and the stage steps that GameState.loadSceneResource runs one per loading frame.
 */
public class GameUtil extends Canvas implements Runnable {
    public static Font gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = gameFont.getHeight();
    public static boolean paused;
    public static boolean loadedOnce;
    public static boolean exitRequested;
    /**
     * frameDelta is the nominal frame time in ms, and extraDelta how much longer the last frame
     * took (negative when it was shorter).
     */
    public static int frameDelta = 80;
    public static int extraDelta;

    /**
     * Actor images indexed by actor type: 16 is the flame image and 21 the item icons (2 columns
     * by 6 rows of 24 px cells). Loaded once, by the first startScene.
     */
    public static Image[] images = new Image[25];
    public static Image[] tilesets = new Image[8];
    /**
     * 5 is the running figure of the loading screen and 25 the title sprites. The others, indexed
     * by actor type, share the actor frames.
     */
    public static Animation[] sprites = new Animation[26];
    /**
     * spawnData[2] is the type of the next actor that createActor makes.
     */
    public static int[] spawnData = new int[3];
    public static Actor currentActor;
    /**
     * The live actors, drawn by endFrame in this order.
     */
    public static Vector actors = new Vector();
    private static Random random = new Random();

    /**
     * Key bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft key, 64 right soft key, and
     * 128 for any key. pressedKeys collects the presses until the next frame takes them into
     * frameKeys; heldKeys follows the keys that are down.
     */
    private static int pressedKeys;
    private static int frameKeys;
    private static int heldKeys;

    private GameMIDlet midlet;
    public GameState gameState;
    public TileMap sceneRenderer;

    public GameUtil(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        sprites[5] = new Animation("/role.ani");
        sprites[25] = new Animation("/leaf.ani");
        sceneRenderer = new TileMap();
        gameState = new GameState(this);
    }

    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                frameKeys = pressedKeys;
                pressedKeys = 0;
            }
            gameState.updateGame();
            gameState.update();
            repaint();
            serviceRepaints();
            long used = System.currentTimeMillis() - start;
            if (used < frameDelta) {
                try {
                    Thread.sleep(frameDelta - used);
                } catch (InterruptedException e) {
                }
            }
            extraDelta = (int) (System.currentTimeMillis() - start) - frameDelta;
        }
        midlet.quit();
    }

    public void paint(Graphics g) {
        GameState.graphics = g;
        gameState.render();
    }

    /**
     * The phone interrupts the game: a call, or another screen.
     */
    protected void hideNotify() {
        GameState.onBackKey();
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pressedKeys |= bit | 128;
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * True when a key of the mask went down since the last frame.
     */
    public static boolean isKeyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    public static boolean keyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return frameKeys != 0;
    }

    /**
     * Forgets the presses so far, so that a press is not seen again after a screen change.
     */
    public static synchronized void flushFrame() {
        frameKeys = 0;
        pressedKeys = 0;
    }

    /* ------------------------------------------------------------------ loaders */

    /**
     * The image, or null when it is missing.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The PNG with the data of its PLTE chunk replaced by the .plt file (RGB triples), so the same
     * picture shows in other colours.
     */
    public static Image loadImage(String png, String plt) {
        try {
            byte[] data = readAll(png);
            byte[] palette = readAll(plt);
            // Chunks follow the 8 byte signature: length, type, data, CRC of type and data.
            int i = 8;
            while (i + 8 < data.length) {
                int length = (data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255;
                if (data[i + 4] == 'P' && data[i + 5] == 'L' && data[i + 6] == 'T' && data[i + 7] == 'E') {
                    System.arraycopy(palette, 0, data, i + 8, Math.min(length, palette.length));
                    int crc = crc32(data, i + 4, length + 4);
                    for (int k = 0; k < 4; k++) {
                        data[i + 8 + length + k] = (byte) (crc >>> 24 - 8 * k);
                    }
                    break;
                }
                i += length + 12;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            logError("loadImage " + png + " " + e);
            return null;
        }
    }

    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 255;
            for (int k = 0; k < 8; k++) {
                crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
            }
        }
        return ~crc;
    }

    /**
     * All bytes of a resource.
     */
    public static byte[] readAll(String path) throws IOException {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    public static void loadTileset(int i) {
        if (i >= 0 && i < tilesets.length && tilesets[i] == null) {
            tilesets[i] = loadImage("/tile" + i + ".png");
        }
    }

    public static int getTilesetWidth(int i) {
        return i >= 0 && i < tilesets.length && tilesets[i] != null ? tilesets[i].getWidth() : 0;
    }

    public static void skipBytes(InputStream in, int n) {
        try {
            for (int i = 0; i < n; i++) {
                in.read();
            }
        } catch (IOException e) {
            logError("skipBytes " + e);
        }
    }

    /**
     * One map value: two bytes, high byte first.
     */
    public static int readValue(InputStream in) {
        try {
            return in.read() << 8 | in.read();
        } catch (IOException e) {
            logError("readValue " + e);
            return 0;
        }
    }

    /**
     * Both ends included.
     */
    public static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * From min up to, not including, max.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    public static void logError(String message) {
        System.out.println(message);
    }

    public void swapEntries(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /* ------------------------------------------------------------------ actors and stage steps */

    /**
     * A new actor of type spawnData[2] and kind kind at (x, y), added to the live actors.
     */
    public static Actor createActor(int kind, boolean flag, int x, int y) {
        Actor actor = new Actor(spawnData[2], kind, x, y);
        actors.addElement(actor);
        return actor;
    }

    public void clearScene() {
        actors.removeAllElements();
        Actor.player = null;
        Actor.extra = null;
    }

    public void applyScene(int stage) {
        sceneRenderer.load(GameUtil.class.getResourceAsStream("/map" + stage + ".bin"));
    }

    /**
     * The actor images and frames, loaded once. The tilesets and the block image came with the
     * map.
     */
    public void startScene(int stage) {
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                images[i] = loadImage(i == Actor.FLAME ? "/fire.png" : "/actor" + i + ".png");
            }
            if (i != 5 && sprites[i] == null) {
                sprites[i] = i == 0 ? new Animation("/actor.ani") : sprites[0];
            }
        }
    }

    /**
     * The round's state in Actor starts over: no item effects, no counters, and the flame image
     * back from the recoloured one that item 10 put in.
     */
    public void finishScene(int stage) {
        Actor.hasSlowItem = false;
        Actor.hasFastItem = false;
        Actor.hasPush = false;
        Actor.hasShield = false;
        Actor.hasFreeze = false;
        Actor.enemyPoints = 0;
        Actor.blockPoints = 0;
        Actor.specialCount = 0;
        Actor.tutorialPage = -1;
        if (GameState.specialImage != null) {
            images[Actor.FLAME] = GameState.specialImage;
        }
    }

    /**
     * The player on the stage's start cell, followed by the camera.
     */
    public void enterScene(int stage) {
        int col = stage < 20 ? TileMap.startCells[stage << 1] : 1;
        int row = stage < 20 ? TileMap.startCells[stage << 1 | 1] : 1;
        spawnData[2] = Actor.PLAYER;
        Actor.player = createActor(0, false, col * TileMap.mapTileWidth + (TileMap.mapTileWidth >> 1),
                row * TileMap.mapTileHeight + TileMap.mapTileHeight - 2);
        Actor.actorsVisible = true;
        TileMap.setTarget(Actor.player, false);
    }

    public void releaseScene() {
        actors.removeAllElements();
        Actor.player = null;
        Actor.extra = null;
        TileMap.tileGrid = null;
    }

    public void beginFrame() {
        TileMap.updateScroll(true);
    }

    /**
     * Draws the live actors over the map: screen = map position - scroll + (offsetX, 40).
     */
    public void endFrame() {
        if (!Actor.actorsVisible) {
            return;
        }
        Graphics g = GameState.graphics;
        for (int i = 0; i < actors.size(); i++) {
            g.setClip(0, 40, 240, 280);
            ((Actor) actors.elementAt(i)).draw(g, TileMap.offsetX - TileMap.scrollX, 40 - TileMap.scrollY);
        }
        g.setClip(0, 0, 240, 320);
    }
}

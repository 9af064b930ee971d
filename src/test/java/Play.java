import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the MIDlet in MicroEmulator in this JVM, presses the phone's keys on the
 * game canvas and waits for the game to reach a state. Each test class runs in a JVM of its own.
 */
public class Play {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public interface Check {
        boolean ok();
    }

    public static GameUtil canvas;

    /**
     * Starts the game once, with an empty record store.
     */
    public static void start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            until("the canvas", new Check() {
                public boolean ok() {
                    return GameState.canvas != null;
                }
            });
            canvas = GameState.canvas;
        }
    }

    public static void until(String what, Check check) {
        until(what, check, 20000);
    }

    public static void until(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Presses and releases a key, held over a few frames.
     */
    public static void press(int keyCode) {
        hold(keyCode, 3 * GameUtil.frameDelta);
    }

    public static void hold(int keyCode, long ms) {
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
        sleep(2 * GameUtil.frameDelta);
    }

    public static void fire() {
        press(key(Canvas.FIRE));
    }

    /**
     * Waits until the given list is open and takes keys.
     */
    public static void listIdle(final byte[] list) {
        until("the list", new Check() {
            public boolean ok() {
                return GameState.listOpen && GameState.currentOptions == list && GameState.cursorState == 1;
            }
        });
    }

    /**
     * Moves the cursor of the open list to the entry and chooses it with fire.
     */
    public static void choose(byte[] list, int entry) {
        listIdle(list);
        while (GameState.cursorIndex != entry) {
            press(key(entry > GameState.cursorIndex ? Canvas.DOWN : Canvas.UP));
        }
        fire();
    }

    /**
     * From the start to the main menu, answering the music question when it has not been.
     */
    public static void toMainMenu(boolean music) {
        start();
        if (GameState.titlePhase < 2) {
            choose(GameState.musicQuestion, music ? 0 : 1);
        }
        listIdle(GameState.menuOptions);
    }

    /**
     * Writes a saved game that reached the stage, as the game saves it (record 1).
     */
    public static void savedGame(int maxStage) {
        GameState.maxStageReached = maxStage;
        for (int i = 0; i < GameState.itemCounts.length; i++) {
            GameState.itemCounts[i] = 1;
        }
        GameState.saveRecord(1);
    }

    /**
     * From the main menu through continue and the stage map into play on the stage.
     */
    public static void playStage(final int stage) {
        savedGame(Math.max(stage, GameState.maxStageReached));
        choose(GameState.menuOptions, 1);
        choose(GameState.stageList, stage);
        untilPlaying();
    }

    /**
     * Waits for play on the loaded stage, reading the intro's story pages and skipping the
     * question of the boss stages.
     */
    public static void untilPlaying() {
        until("the stage", new Check() {
            public boolean ok() {
                return GameState.currentScene == 6 && Actor.player != null;
            }
        });
        until("play", new Check() {
            public boolean ok() {
                if (GameState.listOpen && GameState.currentOptions == GameState.itemQuestion && GameState.cursorState == 1) {
                    choose(GameState.itemQuestion, 1);
                } else if (GameState.isStarting && GameState.introStep == 3) {
                    fire();
                }
                return !GameState.isStarting && !GameUtil.paused;
            }
        }, 60000);
    }

    /* ------------------------------------------------------------------ arranging a round */

    /**
     * Pauses play with the pause list, takes every block off the map and every actor but the
     * player, and puts the player on (c, r). resume() goes on.
     */
    public static void arena(int c, int r) {
        press(RIGHT_SOFT);
        listIdle(GameState.pauseOptions);
        Actor.actorsVisible = false;
        for (int i = 0; i < TileMap.mapCellCount; i++) {
            if ((TileMap.tileGrid[i] & 14336) == 0) {
                TileMap.tileGrid[i] |= 127;
            }
        }
        GameUtil.actors.removeAllElements();
        GameUtil.actors.addElement(Actor.player);
        Actor.player.x = c * 24 + 12;
        Actor.player.y = r * 24 + 22;
        GameState.killCount = 0;
    }

    public static void resume() {
        press(RIGHT_SOFT);
        until("play", new Check() {
            public boolean ok() {
                return !GameState.listOpen && !GameUtil.paused;
            }
        });
    }

    public static void block(int c, int r) {
        TileMap.tileGrid[r * TileMap.mapCols + c] &= (short) 0xFF80;
        TileMap.tileGrid[r * TileMap.mapCols + c] |= 1;
    }

    public static boolean isBlock(int c, int r) {
        return (TileMap.tileGrid[r * TileMap.mapCols + c] & 127) != 127;
    }

    /**
     * A new actor on (c, r), as GameState places one.
     */
    public static Actor put(int type, int kind, int c, int r) {
        GameUtil.spawnData[2] = type;
        Actor a = GameUtil.createActor(kind, false, 0, 0);
        a.x = c * 24 + 12;
        a.y = type == Actor.EXIT || type == Actor.ITEM ? r * 24 : r * 24 + 22;
        return a;
    }

    public static int col(Actor a) {
        return a.x / 24;
    }

    public static int row(Actor a) {
        return (a.y - 10) / 24;
    }

    /**
     * Holds the key until the player has moved one cell.
     */
    public static void step(int gameAction) {
        final int x = Actor.player.x;
        final int y = Actor.player.y;
        canvas.keyPressed(key(gameAction));
        until("a step", new Check() {
            public boolean ok() {
                return Math.abs(Actor.player.x - x) + Math.abs(Actor.player.y - y) >= 24;
            }
        }, 3000);
        canvas.keyReleased(key(gameAction));
        sleep(2 * GameUtil.frameDelta);
    }

    /**
     * Confirms the bonus count of the round's end and waits until it has ended.
     */
    public static void countBonus() {
        until("the bonus count", new Check() {
            public boolean ok() {
                return GameState.showingResult && GameState.stageSubState == 3;
            }
        });
        press(LEFT_SOFT);
        until("the count ends", new Check() {
            public boolean ok() {
                return GameState.scoreGoal == GameState.currentScore;
            }
        });
    }

    /**
     * Through the screens of a lost round back into play.
     */
    public static void replay() {
        countBonus();
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        untilPlaying();
    }
}

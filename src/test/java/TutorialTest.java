/*
 * Plays the tutorial through the game's own state. After the main menu it answers the tutorial
 * question and waits for the endless stage with only the player in it. It then alternates between
 * reading numbered pages with fire and acting in the stage. The helpers share the static tile grid
 * and player: walkTo searches free cells, read waits for a page and dismisses it, and bombHere
 * drops a bomb and waits until none is left.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The tutorial played through, from the question after a new game to the stage map.
 */
public class TutorialTest {

    /**
     * A cell counts as free only if none of the bits in 14336 are set and all seven low bits (127)
     * are set; cells are stored row by row, so (c, r) sits at r * mapCols + c.
     */
    static boolean free(int c, int r) {
        int v = TileMap.tileGrid[r * TileMap.mapCols + c];
        return (v & 14336) == 0 && (v & 127) == 127;
    }

    /**
     * Walks the shortest way over free cells.
     */
    static void walkTo(int c, int r) {
        int[] dc = {0, 1, 0, -1};
        int[] dr = {-1, 0, 1, 0};
        int[] keys = {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT};
        while (Play.col(Actor.player) != c || Play.row(Actor.player) != r) {
            // distances from the goal
            int[] dist = new int[TileMap.mapCellCount];
            java.util.Arrays.fill(dist, -1);
            int[] queue = new int[TileMap.mapCellCount];
            int head = 0;
            int tail = 0;
            dist[r * TileMap.mapCols + c] = 0;
            queue[tail++] = r * TileMap.mapCols + c;
            while (head < tail) {
                int cell = queue[head++];
                for (int d = 0; d < 4; d++) {
                    int next = cell + dr[d] * TileMap.mapCols + dc[d];
                    if (free(next % TileMap.mapCols, next / TileMap.mapCols) && dist[next] < 0) {
                        dist[next] = dist[cell] + 1;
                        queue[tail++] = next;
                    }
                }
            }
            int here = Play.row(Actor.player) * TileMap.mapCols + Play.col(Actor.player);
            // The player takes the first neighbour, in up, right, down, left order, that is closer
            // to the goal; standing at distance 3, a neighbour at 2 is chosen and one key press is
            // sent.
            for (int d = 0; d < 4; d++) {
                int next = here + dr[d] * TileMap.mapCols + dc[d];
                if (dist[next] >= 0 && dist[next] < dist[here]) {
                    Play.step(keys[d]);
                    break;
                }
            }
        }
    }

    /**
     * Waits for the page of the step, then reads it with fire.
     */
    static void read(final int page) {
        // A page is read only once introStep is -1 while that page is active; fire is then pressed
        // until the slot moves on.
        Play.until("page " + page, new Play.Check() {
            public boolean ok() {
                return GameState.isStarting && GameState.activeSlot == page && GameState.introStep == -1;
            }
        });
        while (GameState.isStarting && GameState.activeSlot == page) {
            Play.fire();
        }
    }

    static void bombHere() {
        Play.fire();
        Play.until("the bomb goes off", new Play.Check() {
            public boolean ok() {
                return StageTest.count(Actor.BOMB) == 0;
            }
        });
    }

    @Test
    public void theTutorialIsPlayedThroughToTheStageMap() {
        Play.toMainMenu(false);
        GameState.feeCompleted = true;
        Play.choose(GameState.menuOptions, 0);
        Play.until("the story", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 10;
            }
        });
        Play.press(Play.LEFT_SOFT);
        Play.choose(GameState.tutorialQuestion, 0);
        Play.until("stage 20", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 6 && GameState.endlessMode && Actor.player != null;
            }
        });
        // The player must be the only actor, and the stage must have no time limit.
        assertEquals("no enemies", 1, GameUtil.actors.size());
        assertEquals("no clock", 0, GameState.timerSeconds);
        // the opening pages 5 and 6, then page 0
        read(5);
        Play.press(Play.key(Canvas.DOWN));
        read(1);
        Play.sleep(800);
        Play.fire();
        read(2);
        Play.until("the bomb goes off", new Play.Check() {
            public boolean ok() {
                return StageTest.count(Actor.BOMB) == 0;
            }
        });
        // Three bombs in turn, each placed after a walk and waited out before the next walk
        // starts.
        walkTo(9, 11);
        bombHere();
        walkTo(9, 12);
        bombHere();
        walkTo(5, 12);
        bombHere();
        read(3);
        Play.press(Play.LEFT_SOFT);
        Play.until("the item panel", new Play.Check() {
            public boolean ok() {
                return GameState.itemPanelOpen && GameState.slideState == 1;
            }
        });
        Play.press(Play.RIGHT_SOFT);
        read(4);
        read(7);
        // Page 7 leads to the stage list, which must be reached with endless mode off and all
        // three lives kept.
        Play.listIdle(GameState.stageList);
        assertFalse(GameState.endlessMode);
        assertEquals("never hurt", 3, Actor.lives);
    }
}

/*
 * Continues a saved game onto stage 1. The tests that follow share that one session: the stage's
 * contents, the item panel, the timer and pause, a restart from the save, help, losing to time,
 * game over and the way back to the menu. Each test relies on the screen the previous one left,
 * hence the name-sorted order. The last test loads a hand-built map into the scene renderer to
 * check horizontal scrolling.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Continue, the stage map, a stage as it loads and shows, the item panel, the pause list and the
 * timer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    /**
     * Linear scan comparing each actor's type. The game thread runs meanwhile, so the result is a
     * snapshot.
     */
    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            if (((Actor) GameUtil.actors.elementAt(i)).type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_continueOpensTheStageMapAndLoadsTheChosenStage() {
        Play.toMainMenu(false);
        // A save that reached stage 2 lists stages 0 to 2 on the map; from cursor 0, up wraps to
        // 2.
        Play.savedGame(2);
        Play.choose(GameState.menuOptions, 1);
        Play.listIdle(GameState.stageList);
        assertEquals(11, GameState.currentScene);
        Play.press(Play.key(Canvas.UP));
        assertEquals("wraps within the reached stages", 2, GameState.cursorIndex);
        // Right soft backs out to the menu. Continuing again then loads stage 1 from the map.
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
        Play.choose(GameState.menuOptions, 1);
        Play.choose(GameState.stageList, 1);
        Play.untilPlaying();
        assertEquals(1, GameState.stage);
    }

    @Test
    public void b_theStageShowsItsMapHudActorsAndBlocks() {
        assertEquals(15, TileMap.mapCols);
        // The range allows for seconds that pass between the start of play and this check.
        assertTrue("the clock starts at 05:00", GameState.timerSeconds > 290 && GameState.timerSeconds <= 300);
        // stage 1: four of type 0 and two of type 1, all counted
        assertEquals(6, GameState.killCount);
        assertEquals(4, count(0));
        assertEquals(2, count(1));
        assertEquals(1, count(Actor.EXIT));
        // Item actors number one fewer than the entries in itemCells. Every listed cell must be
        // covered, because Play.isBlock treats all seven low bits set as no block.
        assertEquals(TileMap.itemCells.length - 1, count(Actor.ITEM));
        assertNotNull(Actor.player);
        for (int i = 0; i < TileMap.itemCells.length; i++) {
            assertTrue("a block hides it", (TileMap.tileGrid[TileMap.itemCells[i]] & 127) != 127);
        }
        assertEquals(TileMap.target, Actor.player);
    }

    @Test
    public void c_theItemPanelUsesAnItemAndRefusesWhatHasNoUse() {
        Play.press(Play.LEFT_SOFT);
        Play.until("the panel", new Play.Check() {
            public boolean ok() {
                return GameState.itemPanelOpen && GameState.slideState == 1;
            }
        });
        assertTrue(GameUtil.paused);
        // From index 0, one right and one down reach index 5, and fire uses one of that item.
        Play.press(Play.key(Canvas.RIGHT));
        Play.press(Play.key(Canvas.DOWN));
        assertEquals(5, GameState.selectedIndex);
        int count = GameState.itemCounts[5];
        Play.fire();
        assertEquals(count - 1, GameState.itemCounts[5]);
        assertTrue("item 5 makes the player safe", Actor.player.hasAmulet);
        // item 8 adds time, but not on a boss stage; a weapon at level 5 takes no more
        GameState.weapon[0] = 5;
        GameState.itemCounts[0] = 1;
        Play.press(Play.key(Canvas.UP));
        Play.press(Play.key(Canvas.LEFT));
        assertEquals(0, GameState.selectedIndex);
        Play.press(Play.LEFT_SOFT);
        assertEquals("refused", 2, GameState.flashState);
        assertEquals(1, GameState.itemCounts[0]);
        Play.press(Play.RIGHT_SOFT);
        Play.until("the panel closes", new Play.Check() {
            public boolean ok() {
                return !GameState.itemPanelOpen && !GameUtil.paused;
            }
        });
        // Restores weapon 0 for the later tests.
        GameState.weapon[0] = 1;
    }

    @Test
    public void d_theTimerCountsDownInPlayOnly() {
        int before = GameState.timerSeconds;
        // About 2.3 seconds must take at least two whole seconds off the clock.
        Play.sleep(2300);
        assertTrue(GameState.timerSeconds <= before - 2);
        // an interruption opens the pause list
        Play.canvas.hideNotify();
        Play.listIdle(GameState.pauseOptions);
        // While the pause list is open, the same wait must leave the clock unchanged. Entry 0 then
        // resumes play.
        int paused = GameState.timerSeconds;
        Play.sleep(2300);
        assertEquals(paused, GameState.timerSeconds);
        Play.choose(GameState.pauseOptions, 0);
        Play.until("play again", new Play.Check() {
            public boolean ok() {
                return !GameState.listOpen && !GameUtil.paused;
            }
        });
    }

    @Test
    public void e_thePauseListRestartsTheStageFromTheSave() {
        final Actor before = Actor.player;
        // The nine exist only in memory. The save from Play.savedGame holds one of each item, so
        // reading 1 after the restart shows the items came from the record.
        GameState.itemCounts[3] = 9;
        Play.press(Play.RIGHT_SOFT);
        Play.choose(GameState.pauseOptions, 1);
        Play.listIdle(GameState.restartQuestion);
        Play.choose(GameState.restartQuestion, 0);
        Play.until("the stage again", new Play.Check() {
            public boolean ok() {
                // A new player object shows that the stage was built again.
                return Actor.player != null && Actor.player != before && GameState.currentScene == 6;
            }
        });
        assertEquals("items as saved", 1, GameState.itemCounts[3]);
        Play.untilPlaying();
        assertTrue(GameState.timerSeconds > 290);
    }

    @Test
    public void f_helpFromThePauseListReturnsToIt() {
        Play.press(Play.RIGHT_SOFT);
        // Entry 3 opens help as scene 3. Right soft returns to the pause list, still in scene 6 on
        // stage 1.
        Play.choose(GameState.pauseOptions, 3);
        Play.until("help", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 3;
            }
        });
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.pauseOptions);
        assertEquals(6, GameState.currentScene);
        assertEquals(1, GameState.stage);
        Play.choose(GameState.pauseOptions, 0);
    }

    @Test
    public void g_timeUpLosesALifeAndConfirmReplaysTheStage() {
        Play.until("play", new Play.Check() {
            public boolean ok() {
                return !GameState.listOpen && !GameUtil.paused;
            }
        });
        final int lives = Actor.lives;
        // Two seconds left lets the clock run out quickly; scoreMode 1 marks the lost round.
        GameState.timerSeconds = 2;
        Play.until("the lost banner", new Play.Check() {
            public boolean ok() {
                return GameState.showingResult && GameState.scoreMode == 1;
            }
        });
        assertEquals(lives - 1, Actor.lives);
        Play.countBonus();
        // The bonus count after a lost round lands 50 below baseScore.
        assertEquals("the penalty", -50, GameState.scoreTarget - GameState.baseScore);
        Play.press(Play.LEFT_SOFT);
        assertEquals("the stage name and lives", 1, GameState.stageSubState);
        Play.press(Play.LEFT_SOFT);
        Play.untilPlaying();
        assertEquals(1, GameState.stage);
    }

    @Test
    public void h_noLivesLeftEndsTheGame() {
        // With one life, running out of time again ends the game. One confirm after the count
        // leads to the title, with lives back at 3 and a saved score of 0.
        Actor.lives = 1;
        GameState.timerSeconds = 2;
        Play.countBonus();
        Play.press(Play.LEFT_SOFT);
        Play.listIdle(GameState.menuOptions);
        assertEquals("back on the title", 2, GameState.currentScene);
        assertEquals(3, Actor.lives);
        GameState.loadRecord(1);
        assertEquals("the new game's score, as a restart reads it", 0, GameState.currentScore);
    }

    @Test
    public void i_backToTheMainMenuFromThePauseList() {
        // Plays stage 1 again from the main menu. Pause entry 4, then answer 0, returns to scene
        // 2.
        Play.playStage(1);
        Play.press(Play.RIGHT_SOFT);
        Play.choose(GameState.pauseOptions, 4);
        Play.choose(GameState.menuQuestion, 0);
        Play.listIdle(GameState.menuOptions);
        assertEquals(2, GameState.currentScene);
    }

    @Test
    public void j_aLevelNarrowerThanTheScreenIsNotScrolledPastItsLeftEdge() {
        // 8 x 15 wall cells of 24 pixels, with the tilesets of stage 1: 192 pixels wide.
        byte[] map = new byte[13 + 2 * 8 * 15];
        // The header carries 1, 8, 15, 24 and 24 at offsets 4 to 12. From offset 13, every cell
        // gets the same two bytes, 13 + 2 * 8 * 15 = 253 bytes in all.
        map[4] = 1;
        map[6] = 8;
        map[8] = 15;
        map[10] = 24;
        map[12] = 24;
        for (int i = 13; i < map.length; i += 2) {
            map[i] = 0x0F;
            map[i + 1] = (byte) 0xFF;
        }
        Play.canvas.sceneRenderer.load(new ByteArrayInputStream(map));
        // A target at x = 7 * 24 = 168 sits near the right of the 192-pixel level, yet scrollX
        // must stay 0.
        TileMap.setTarget(new Actor(0, 0, 7 * 24, 100), false);
        assertEquals(0, TileMap.scrollX);
    }
}

/*
 * Plays a paid new game from the main menu. The first test checks the new game's save, its
 * scrolling story, the tutorial question and the stage map, then backs out to the main menu. The
 * second test starts from that menu, so the name-sorted order is needed.
 */
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * New game once paid: the test sets GameState.feeCompleted itself, as nothing in the game may.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Waits, with Play.until's default limit, for scene 10, which New game enters; the test fails
     * if it never comes.
     */
    static void untilStory() {
        Play.until("the new-game story", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 10;
            }
        });
    }

    @Test
    public void a_aNewGameIsSavedItsStoryScrollsAndNoToTheTutorialOpensTheMap() throws Exception {
        Play.toMainMenu(false);
        GameState.feeCompleted = true;
        Play.choose(GameState.menuOptions, 0);
        untilStory();
        assertTrue("saved at once", GameState.hasRecord(1));
        RecordStore rs = RecordStore.openRecordStore("BombII", false);
        assertEquals(59, rs.getRecordSize(1));
        rs.closeRecordStore();
        assertEquals(3, Actor.lives);
        // The story's progress at this moment; the wait passes only once it has fallen by more
        // than 20. The variable must be final because the anonymous Check reads it.
        final int top = MenuScreen.progress;
        Play.until("it scrolls up", new Play.Check() {
            public boolean ok() {
                return MenuScreen.progress < top - 20;
            }
        });
        // Left soft leaves the story. Answer 1 declines the tutorial, and the stage map opens as
        // scene 11 with only stage 0 reached.
        Play.press(Play.LEFT_SOFT);
        Play.listIdle(GameState.tutorialQuestion);
        Play.choose(GameState.tutorialQuestion, 1);
        Play.listIdle(GameState.stageList);
        assertEquals(11, GameState.currentScene);
        assertEquals(0, GameState.maxStageReached);
        // Backing out of the map leaves the main menu idle for the next test.
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
    }

    @Test
    public void b_withASavedGameNewGameAsksFirst() {
        // Saving record 1 with stage 5 reached makes New game ask first: answer 1 keeps the save
        // and answer 0 resets it.
        GameState.maxStageReached = 5;
        GameState.saveRecord(1);
        Play.choose(GameState.menuOptions, 0);
        Play.listIdle(GameState.newGameQuestion);
        Play.choose(GameState.newGameQuestion, 1);
        Play.listIdle(GameState.menuOptions);
        assertEquals(5, GameState.maxStageReached);
        Play.choose(GameState.menuOptions, 0);
        Play.choose(GameState.newGameQuestion, 0);
        untilStory();
        assertEquals("started over", 0, GameState.maxStageReached);
    }
}

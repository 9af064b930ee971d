/*
 * Two ordered tests of the round intro, both started from the stage list after Play.savedGame(4)
 * and menu entry 1. untilDialog waits for scene 6 in its starting phase at intro step 3, with
 * story lines laid out and the game paused. The second test leaves the running stage through the
 * pause list.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The round intro: the story of a story stage read with fire, the banners, and the question of a
 * boss stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest {

    static void untilDialog() {
        Play.until("the story", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 6 && GameState.isStarting && GameState.introStep == 3
                        && GameState.lineCount > 0 && GameUtil.paused;
            }
        });
    }

    @Test
    public void a_stageZeroTellsItsStoryThenTheBannersRun() {
        Play.toMainMenu(false);
        Play.savedGame(4);
        Play.choose(GameState.menuOptions, 1);
        Play.choose(GameState.stageList, 0);
        untilDialog();
        Play.sleep(300);
        // 300 ms later the step is still 3, so the intro does not move on without fire.
        assertEquals("no play under the story", 3, GameState.introStep);
        final boolean[] banners = new boolean[8];
        Play.fire();
        Play.until("play", new Play.Check() {
            public boolean ok() {
                // introStep & 7 maps each step to one of eight flags, marking every step seen
                // before play begins.
                banners[GameState.introStep & 7] = true;
                return !GameState.isStarting;
            }
        });
        assertTrue("3, 2, 1, start", banners[4] && banners[5] && banners[6] && banners[7]);
    }

    @Test
    public void b_aBossStageAsksAboutItemsAfterItsStory() {
        // Right soft opens the pause list; entry 4 and a yes lead back to the main menu, then list
        // entry 4 is chosen.
        Play.press(Play.RIGHT_SOFT);
        Play.choose(GameState.pauseOptions, 4);
        Play.choose(GameState.menuQuestion, 0);
        Play.choose(GameState.menuOptions, 1);
        Play.choose(GameState.stageList, 4);
        untilDialog();
        // The story can span several pages, so fire is pressed after each one until the item
        // question opens.
        while (!GameState.listOpen) {
            untilDialog();
            Play.fire();
        }
        Play.listIdle(GameState.itemQuestion);
        assertEquals("a boss stage has no clock", 0, GameState.timerSeconds);
        Play.choose(GameState.itemQuestion, 1);
        Play.until("play", new Play.Check() {
            public boolean ok() {
                return !GameState.isStarting && !GameUtil.paused;
            }
        });
        // One actor of type 4 stands once play starts.
        assertEquals("the boss", 1, StageTest.count(4));
    }
}

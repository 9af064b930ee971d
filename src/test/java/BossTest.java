/*
 * Two JUnit tests run in name order, the second picking up where the first leaves the game. The
 * first starts stage 19 with a score of 100, bombs the boss until it is gone and checks the
 * cleared-stage result. The second goes from that result screen through the ending story (scene
 * 12) to the name entry (scene 7). The helpers find the boss as the actor of type 19 and drop a
 * bomb on its cell, then wait until no bomb actor is left.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Boss stages: the boss takes several hits, and clearing stage 19 leads to the ending story and
 * the name entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    /**
     * Returns the first actor of type 19 in GameUtil.actors, or null once the boss has left the
     * list.
     */
    static Actor boss() {
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.type == 19) {
                return a;
            }
        }
        return null;
    }

    /**
     * A bomb on the boss's cell, about to go off.
     */
    static void bombTheBoss(Actor boss) {
        // The bomb goes on the boss's own column and row with its timer at 24, and the extra 1.2 s
        // wait lets the blast pass before the caller checks the boss.
        Play.put(Actor.BOMB, 0, Play.col(boss), Play.row(boss)).timer = 24;
        Play.until("the bomb goes off", new Play.Check() {
            public boolean ok() {
                return StageTest.count(Actor.BOMB) == 0;
            }
        });
        Play.sleep(1200);
    }

    @Test
    public void a_theBossTakesThreeHitsAndClearsStageNineteen() {
        Play.toMainMenu(false);
        // A known score of 100 lets the second test check that the name entry gets a score above
        // it.
        GameState.currentScore = 100;
        Play.playStage(19);
        final Actor boss = boss();
        assertEquals("the boss and four of type 8", 5, StageTest.count(19) + StageTest.count(8));
        // Five actors stand but the kill count is 1, so only the boss is counted and the type 8
        // actors are not.
        assertEquals("type 8 does not count", 1, GameState.killCount);
        // the player stays away; the enemies stand still
        Actor.player.x = 1 * 24 + 12;
        Actor.player.y = 1 * 24 + 22;
        Actor.hasFreeze = true;
        Actor.player.hasAmulet = true;
        bombTheBoss(boss);
        assertTrue("one hit is not enough", GameUtil.actors.contains(boss));
        bombTheBoss(boss);
        assertTrue(GameUtil.actors.contains(boss));
        // The third hit ends the stage, so the check waits for the result screen with scoreMode 0
        // rather than for the bomb to vanish.
        Play.put(Actor.BOMB, 0, Play.col(boss), Play.row(boss)).timer = 24;
        Play.until("the stage is cleared", new Play.Check() {
            public boolean ok() {
                return GameState.showingResult && GameState.scoreMode == 0;
            }
        });
        assertFalse(GameUtil.actors.contains(boss));
        assertEquals(20, GameState.stage);
        // The stage number moves on to 20 while the highest stage reached stays at 19.
        assertEquals("stage 20 is never unlocked", 19, GameState.maxStageReached);
    }

    @Test
    public void b_theEndingScrollsAndConfirmSkipsToTheNameEntry() {
        Play.countBonus();
        Play.press(Play.LEFT_SOFT);
        Play.until("the ending", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 12;
            }
        });
        // drawStory lowers progress by 2 a frame, so a drop of more than 20 from this first value
        // means more than ten frames were drawn.
        final int top = MenuScreen.progress;
        Play.until("it scrolls up", new Play.Check() {
            public boolean ok() {
                return MenuScreen.progress < top - 20;
            }
        });
        Play.press(Play.LEFT_SOFT);
        Play.until("the name entry", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 7;
            }
        });
        // The name entry opens in edit mode 0 with the default name and the new score in slot 4.
        assertEquals(0, MenuScreen.mode);
        assertTrue(GameState.scores[4] > 100);
        assertEquals("PLAYER", new String(GameState.nameChars));
    }
}

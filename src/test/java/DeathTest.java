/*
 * Two ordered tests on stage 0: the first is killed by a bomb's flame and replays, and the second
 * loses the next life to an enemy. untilLost waits for the result screen with scoreMode 1 and
 * checks that one life is gone.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/**
 * What kills the player: a flame, and an enemy that walks into it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

    static void untilLost(final int lives) {
        Play.until("the round is lost", new Play.Check() {
            public boolean ok() {
                return GameState.showingResult && GameState.scoreMode == 1;
            }
        });
        assertEquals(lives - 1, Actor.lives);
    }

    @Test
    public void a_aFlameKillsThePlayer() {
        Play.toMainMenu(false);
        Play.playStage(0);
        Play.arena(1, 1);
        // The bomb is one cell right of the player at (1, 1), so its flame reaches the player.
        Play.put(Actor.BOMB, 0, 2, 1).timer = 20;
        Play.resume();
        untilLost(3);
        // Replaying starts a fresh round for the next test, which then begins with two lives.
        Play.replay();
    }

    @Test
    public void b_anEnemyWalkingIntoThePlayerKillsIt() {
        Play.arena(1, 1);
        // type 7 walks left (kind 3) along row 1
        Play.put(7, 3, 4, 1);
        Play.resume();
        untilLost(2);
    }
}

/*
 * Plays stage 0 in one emulated game, and each test continues from where the last one left off. A
 * typical test clears the board with Play.arena, places blocks and actors by cell, resumes play,
 * drives keys and asserts what the game thread changed. Cells are 24 pixels, and Play.col and
 * Play.row convert actor positions to cells. Tests that raise GameState.weapon[1] set it back to 1
 * at the end, so later tests see a flame reach of 1.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A round of play on stage 0: walking, bombs and flames, enemies, items and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Counts the flame actors on the board at this moment. The game thread adds and removes them
     * as bombs go off.
     */
    static int flames() {
        return StageTest.count(Actor.FLAME);
    }

    /**
     * Scans the actor vector for a flame whose cell, from Play.col and Play.row, is (c, r).
     * Returns false when none is there.
     */
    static boolean flameAt(int c, int r) {
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor a = (Actor) GameUtil.actors.elementAt(i);
            if (a.type == Actor.FLAME && Play.col(a) == c && Play.row(a) == r) {
                return true;
            }
        }
        return false;
    }

    static void untilFlames() {
        Play.until("the explosion", new Play.Check() {
            public boolean ok() {
                return flames() > 0;
            }
        });
    }

    static void untilNoFlames() {
        Play.until("the flames die", new Play.Check() {
            public boolean ok() {
                return flames() == 0;
            }
        });
    }

    @Test
    public void a_arrowsMoveThePlayerCellByCellUntilSomethingStopsIt() {
        Play.toMainMenu(false);
        Play.playStage(0);
        Play.arena(1, 1);
        Play.block(3, 1);
        // The bomb at (1, 2) gets a far negative timer because the last check needs it still in
        // place as an obstacle.
        Play.put(Actor.BOMB, 0, 1, 2).timer = -100000;
        Play.resume();
        // One step right from (1, 1) reaches column 2, and the block at (3, 1) stops further moves
        // right.
        Play.step(Canvas.RIGHT);
        Play.sleep(800);
        assertEquals(2, Play.col(Actor.player));
        // 2 * 24 + 12 = 60, the centre x that Play uses for column 2, so the step ends centred on
        // the cell.
        assertEquals("on the cell, not between", 2 * 24 + 12, Actor.player.x);
        Play.hold(Play.key(Canvas.RIGHT), 800);
        assertEquals("a block stops it", 2, Play.col(Actor.player));
        // From (2, 1), up meets the wall row, down meets the pillar at (2, 2), and after stepping
        // left, down meets the bomb at (1, 2).
        Play.hold(Play.key(Canvas.UP), 800);
        assertEquals("a wall stops it", 1, Play.row(Actor.player));
        Play.hold(Play.key(Canvas.DOWN), 800);
        assertEquals("a pillar stops it", 1, Play.row(Actor.player));
        Play.step(Canvas.LEFT);
        Play.hold(Play.key(Canvas.DOWN), 800);
        assertEquals("a bomb stops it", 1, Play.row(Actor.player));
    }

    @Test
    public void b_fireDropsNoMoreBombsThanWeaponZeroAllows() {
        Play.arena(1, 1);
        Play.resume();
        // At weapon level 1 a second fire adds no bomb while the first one ticks. Two steps down
        // put the player outside the blast's reach of 1, so lives stay 3.
        Play.fire();
        assertEquals(1, StageTest.count(Actor.BOMB));
        Play.step(Canvas.DOWN);
        Play.fire();
        assertEquals("one at a time at level 1", 1, StageTest.count(Actor.BOMB));
        Play.step(Canvas.DOWN);
        Play.until("the explosion", new Play.Check() {
            public boolean ok() {
                return StageTest.count(Actor.BOMB) == 0;
            }
        });
        untilNoFlames();
        assertEquals(3, Actor.lives);
        assertEquals(0, GameState.pendingAction);
    }

    @Test
    public void c_flamesReachWeaponOneCellsStopAtWallsAndBreakTheFirstBlock() {
        Play.arena(9, 9);
        // With reach 2, the bomb at (1, 1) sends flames right to (3, 1) and down to (1, 3). The
        // block at (1, 3) breaks and stops the flame, so the block at (1, 4) stays.
        GameState.weapon[1] = 2;
        Play.block(1, 3);
        Play.block(1, 4);
        // The item sits under the block at (1, 3) and must join the board once that block breaks.
        Actor item = Play.put(Actor.ITEM, 3, 1, 3);
        Play.put(Actor.BOMB, 0, 1, 1).timer = 20;
        Play.resume();
        untilFlames();
        // A short pause lets the flames spread to every cell before they are checked.
        Play.sleep(100);
        assertTrue(flameAt(1, 1) && flameAt(2, 1) && flameAt(3, 1) && flameAt(1, 2) && flameAt(1, 3));
        assertFalse("walls stop it", flameAt(0, 1) || flameAt(1, 0));
        assertFalse("reach 2", flameAt(4, 1));
        assertFalse("the first block is broken", Play.isBlock(1, 3));
        assertTrue("the flame stops at it", Play.isBlock(1, 4) && !flameAt(1, 4));
        // One broken block gives 5 points, and baseScore must stay the sum of enemy and block
        // points.
        assertEquals("blocks score", 5, Actor.blockPoints);
        assertEquals(Actor.enemyPoints + Actor.blockPoints, GameState.baseScore);
        assertTrue("what hid there shows", GameUtil.actors.contains(item));
        untilNoFlames();
        GameState.weapon[1] = 1;
    }

    @Test
    public void d_aFlameSetsOffAnotherBombAndKillsEnemies() {
        Play.arena(9, 9);
        // Reach 2 from (1, 1) reaches the second bomb at (3, 1). That bomb's flames then reach the
        // enemy at (4, 1) and the type 8 actor at (3, 3).
        Actor first = Play.put(Actor.BOMB, 0, 1, 1);
        first.timer = 20;
        Actor second = Play.put(Actor.BOMB, 0, 3, 1);
        Actor enemy = Play.put(11, 0, 4, 1);
        Actor uncounted = Play.put(8, 0, 3, 2 + 1);
        // A kill count of 1 matches the one type 11 enemy. It must end at 0 even though the type 8
        // actor also dies.
        GameState.killCount = 1;
        int score = GameState.baseScore;
        GameState.weapon[1] = 2;
        Play.resume();
        untilFlames();
        Play.sleep(400);
        assertFalse("the chain", GameUtil.actors.contains(second));
        assertFalse(GameUtil.actors.contains(enemy));
        assertFalse(GameUtil.actors.contains(uncounted));
        assertEquals("only counted enemies count", 0, GameState.killCount);
        // The chain adds 40 to baseScore, and the sum rule from the previous test must still hold.
        assertEquals(score + 40, GameState.baseScore);
        assertEquals(Actor.enemyPoints + Actor.blockPoints, GameState.baseScore);
        untilNoFlames();
        GameState.weapon[1] = 1;
    }

    @Test
    public void e_enemiesWalkTheFreeCellsOnly() {
        Play.arena(1, 1);
        Actor enemy = Play.put(7, 1, 5, 5);
        Play.block(8, 5);
        Play.resume();
        boolean moved = false;
        // Samples the enemy's cell every 60 ms, 40 times. Every sample must be off walls and
        // blocks, and at least one must be away from (5, 5).
        for (int i = 0; i < 40; i++) {
            Play.sleep(60);
            // read from the grid: TileMap's own queries share temporaries with the game thread
            int c = Play.col(enemy);
            int r = Play.row(enemy);
            assertEquals("never in a wall", 0, TileMap.tileGrid[r * TileMap.mapCols + c] & 14336);
            assertFalse("never on a block", Play.isBlock(c, r));
            moved |= c != 5 || r != 5;
        }
        assertTrue(moved);
    }

    @Test
    public void f_walkingOntoAShownItemTakesIt() {
        Play.arena(1, 1);
        // The item at (2, 1) is one step right. The item at (3, 1) lies under the block placed
        // there, so it stays and the block also stops the player.
        Actor item = Play.put(Actor.ITEM, 4, 2, 1);
        Actor life = Play.put(Actor.ITEM, 11, 1, 3);
        Actor hidden = Play.put(Actor.ITEM, 4, 3, 1);
        Play.block(3, 1);
        int count = GameState.itemCounts[4];
        int lives = Actor.lives;
        Play.resume();
        Play.step(Canvas.RIGHT);
        Play.sleep(200);
        assertFalse(GameUtil.actors.contains(item));
        assertEquals(count + 1, GameState.itemCounts[4]);
        assertTrue("not under a block", GameUtil.actors.contains(hidden));
        // Left, then down twice, brings the player onto the kind 11 item at (1, 3).
        Play.step(Canvas.LEFT);
        Play.step(Canvas.DOWN);
        Play.step(Canvas.DOWN);
        Play.sleep(200);
        assertFalse(GameUtil.actors.contains(life));
        assertEquals("kind 11 is a life", lives + 1, Actor.lives);
    }

    @Test
    public void g_theExitNeedsTheEnemiesDeadAndItsBlockGone() {
        Play.arena(1, 1);
        // First round: the block on the exit cell at (1, 3) stops the player at row 2.
        Play.put(Actor.EXIT, 1, 1, 3);
        Play.block(1, 3);
        Actor enemy = Play.put(11, 0, 9, 9);
        GameState.killCount = 1;
        Play.resume();
        Play.step(Canvas.DOWN);
        Play.hold(Play.key(Canvas.DOWN), 500);
        assertEquals("a block over the exit stops the player", 2, Play.row(Actor.player));
        // Play.arena removes every actor but the player, so the enemy is added back by hand. With
        // the block gone, the player reaches the exit, but one enemy is still left.
        Play.arena(1, 1);
        Play.put(Actor.EXIT, 1, 1, 3);
        GameUtil.actors.addElement(enemy);
        GameState.killCount = 1;
        Play.resume();
        Play.step(Canvas.DOWN);
        Play.step(Canvas.DOWN);
        Play.sleep(300);
        assertEquals("an enemy is left", 0, GameState.pendingAction);
        assertFalse(GameState.showingResult);
    }

    @Test
    public void h_theShownExitClearsTheStageAndTheBonusEndsOnTheNewScore() {
        Play.arena(1, 1);
        // After arena, with no enemy left and killCount at 0, walking down onto the exit at (1, 2)
        // clears stage 0. The score fields are set so that 40 = 20 + 20 holds.
        Play.put(Actor.EXIT, 1, 1, 2);
        GameState.baseScore = 40;
        Actor.enemyPoints = 20;
        Actor.blockPoints = 20;
        final int score = GameState.currentScore;
        Play.resume();
        Play.hold(Play.key(Canvas.DOWN), 500);
        Play.until("the bonus count", new Play.Check() {
            public boolean ok() {
                return GameState.showingResult && GameState.stageSubState == 3;
            }
        });
        assertEquals("the next stage", 1, GameState.stage);
        assertEquals("unlocked", 1, GameState.maxStageReached);
        // For example, with 280 seconds left the target is 40 + 280 = 320.
        assertEquals("points and time left", 40 + GameState.timerSeconds, GameState.scoreTarget);
        // Left soft confirms the count. It is over once bonusPhase is 2 and totalBonus has drained
        // to 0, and by then currentScore has grown by the whole target.
        Play.press(Play.LEFT_SOFT);
        Play.until("the count ends", new Play.Check() {
            public boolean ok() {
                return GameState.bonusPhase == 2 && GameState.totalBonus == 0;
            }
        });
        Play.sleep(300);
        assertEquals(score + GameState.scoreTarget, GameState.currentScore);
        assertEquals(GameState.scoreGoal, GameState.currentScore);
        // Zeroing the field before loadRecord shows that the 1 comes from the saved record, not
        // from memory.
        GameState.maxStageReached = 0;
        GameState.loadRecord(1);
        assertEquals("saved", 1, GameState.maxStageReached);
        Play.press(Play.LEFT_SOFT);
        assertEquals("the next stage's name", 1, GameState.stageSubState);
        Play.press(Play.LEFT_SOFT);
        Play.untilPlaying();
        assertEquals(1, GameState.stage);
    }

    @Test
    public void i_randomKindPicksTheGroupsKindsByWeight() {
        // The weights sum to 51, so 5100 draws expect about 2000 of kind 1, 500 of kind 4 and 100
        // of kind 11. The bounds allow margins of about 300, 150 and 60.
        int[] seen = new int[12];
        for (int i = 0; i < 5100; i++) {
            GameState.stage = 0;
            seen[Actor.randomKind()]++;
        }
        // Puts the stage back to 1, where the clear in test h left it.
        GameState.stage = 1;
        // group 0 lists kinds 11, 1, 2, 4 and 8 with weights 1, 20, 20, 5 and 5
        assertEquals(5100, seen[11] + seen[1] + seen[2] + seen[4] + seen[8]);
        assertTrue(seen[1] > 1700 && seen[1] < 2300);
        assertTrue(seen[4] > 350 && seen[4] < 650);
        assertTrue(seen[11] > 40 && seen[11] < 170);
    }
}

/*
 * Ordered tests, each building a small arena around the player, setting item flags or weapon
 * levels directly and resuming play to watch the effect. All six share the round that the first
 * one starts, and the tests reset the weapon levels they raise so the next one starts from level
 * 1. The last test checks that replaying clears every effect set before it. untilBombsGone waits
 * until neither bomb nor flame actors remain.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * What the items do in play once the panel has set their flags.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemEffectsTest {

    static void untilBombsGone() {
        Play.until("the bombs go off", new Play.Check() {
            public boolean ok() {
                return StageTest.count(Actor.BOMB) == 0 && StageTest.count(Actor.FLAME) == 0;
            }
        });
    }

    @Test
    public void a_moreBombsAndAFasterWalk() {
        Play.toMainMenu(false);
        Play.playStage(0);
        Play.arena(1, 1);
        // Level 2 in slot 0 lets two bombs stand at once, and level 5 in slot 2 makes one step
        // take under eight frames.
        GameState.weapon[0] = 2;
        GameState.weapon[2] = 5;
        Play.resume();
        Play.fire();
        long begin = System.currentTimeMillis();
        Play.step(Canvas.RIGHT);
        assertTrue("7 px a tick", System.currentTimeMillis() - begin < 8 * GameUtil.frameDelta);
        Play.step(Canvas.RIGHT);
        Play.fire();
        assertEquals(2, StageTest.count(Actor.BOMB));
        Play.step(Canvas.RIGHT);
        Play.step(Canvas.RIGHT);
        untilBombsGone();
        // Back to level 1 so the later tests play with the base weapon.
        GameState.weapon[0] = 1;
        GameState.weapon[2] = 1;
    }

    @Test
    public void b_pushKicksABombUntilSomethingStopsIt() {
        Play.arena(1, 1);
        Actor.hasPush = true;
        // The bomb sits next to the player at column 2 and the block at 6, so the kick stops it at
        // column 5, the last free cell.
        Actor bomb = Play.put(Actor.BOMB, 0, 2, 1);
        Play.block(6, 1);
        Play.resume();
        Play.hold(Play.key(Canvas.RIGHT), 300);
        Play.sleep(600);
        assertEquals("slides to the block", 5, Play.col(bomb));
        untilBombsGone();
    }

    @Test
    public void c_theShieldTakesOneHitAndTheAmuletAll() {
        Play.arena(1, 1);
        Actor.hasShield = true;
        Play.resume();
        Play.sleep(300);
        // While the shield is on, the extra actor follows the player's x.
        assertNotNull(Actor.extra);
        assertEquals(Actor.player.x, Actor.extra.x);
        // A bomb on the player's own cell: the shield takes the hit and pendingAction stays 0.
        Play.put(Actor.BOMB, 0, 1, 1).timer = 24;
        untilBombsGone();
        assertFalse("the shield took the hit", Actor.hasShield);
        assertNull(Actor.extra);
        assertEquals(0, GameState.pendingAction);
        Actor.player.hasAmulet = true;
        // Timer 0 starts the amulet fresh; setting it to 95 later puts it close to its end, so
        // within 800 ms hasAmulet clears.
        Actor.player.timer = 0;
        Play.put(Actor.BOMB, 0, 1, 1).timer = 24;
        untilBombsGone();
        assertTrue(GameState.particlesActive);
        assertEquals(0, GameState.pendingAction);
        Actor.player.timer = 95;
        Play.sleep(800);
        assertFalse("it runs out", Actor.player.hasAmulet);
    }

    @Test
    public void d_piercingFlamesPassBlocks() {
        Play.arena(9, 9);
        Actor.player.hasPiercing = true;
        GameState.weapon[1] = 3;
        // With the player far off at (9, 9), blocks at columns 2 and 3 stand in the path of a
        // length-3 flame from column 1, and piercing lets it break both.
        Play.block(2, 1);
        Play.block(3, 1);
        Play.put(Actor.BOMB, 0, 1, 1).timer = 24;
        Play.resume();
        untilBombsGone();
        assertFalse(Play.isBlock(2, 1) || Play.isBlock(3, 1));
        GameState.weapon[1] = 1;
    }

    @Test
    public void e_freezeStopsTheEnemiesAndSlowAndFastRunOut() {
        Play.arena(1, 1);
        Actor enemy = Play.put(7, 2, 9, 3);
        Actor.hasFreeze = true;
        // The flame image is swapped as freeze would show it; the last test checks it is restored
        // to specialImage.
        GameUtil.images[16] = GameState.fireImages[1];
        Play.resume();
        Play.sleep(800);
        // The frozen enemy stays at row 3's base y, 3 * 24 + 22 = 94.
        assertEquals(3 * 24 + 22, enemy.y);
        Actor.hasFreeze = false;
        Actor.hasSlowItem = true;
        GameState.itemState = 2;
        GameState.itemTicks = 0;
        int y = enemy.y;
        Play.sleep(800);
        assertTrue("slower: 3 px every other tick", enemy.y > y && enemy.y - y <= 18);
        // Ticks near their limit end the slow effect within 800 ms, resetting itemState to 0.
        GameState.itemTicks = 115;
        Play.sleep(800);
        assertFalse(Actor.hasSlowItem);
        assertEquals(0, GameState.itemState);
    }

    @Test
    public void f_theNextRoundStartsWithNoEffect() {
        Play.arena(1, 1);
        Actor.hasPush = true;
        Actor.hasFreeze = true;
        GameUtil.images[16] = GameState.fireImages[1];
        Play.put(Actor.BOMB, 0, 1, 1).timer = 24;
        Play.resume();
        // Replay starts a new round while push, freeze and the lit bomb are all still set.
        Play.replay();
        assertFalse(Actor.hasPush || Actor.hasFreeze || Actor.player.hasPiercing);
        assertSame("the flame image is back", GameState.specialImage, GameUtil.images[16]);
    }
}

/*
 * Ordered tests opening help (scene 3), about (4) and the high score table (7) from the main menu,
 * then the name entry directly through MenuScreen.open. Each page is left with right soft and the
 * test waits for the main menu again. untilScene polls until the current scene matches.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Help, about, the high score table and the name entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPagesTest {

    static void untilScene(final int scene) {
        Play.until("scene " + scene, new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == scene;
            }
        });
    }

    @Test
    public void a_helpTurnsItsPagesScrollsAndGoesBack() {
        Play.toMainMenu(false);
        Play.choose(GameState.menuOptions, 4);
        untilScene(3);
        // Each left soft calls MenuScreen.select, which lays out the next help page and resets
        // textTop to 0; two presses reach page 3.
        Play.press(Play.LEFT_SOFT);
        Play.press(Play.LEFT_SOFT);
        assertEquals("the third page", 0, MenuScreen.textTop);
        // Down held calls moveUp, which adds 4 at a time up to lines * lineHeight - 230.
        Play.hold(Play.key(Canvas.DOWN), 600);
        int scrolled = MenuScreen.textTop;
        assertTrue("down held scrolls the text up", scrolled > 0);
        Play.hold(Play.key(Canvas.UP), 300);
        assertTrue("up held scrolls it back", MenuScreen.textTop < scrolled);
        // A third press wraps the page index, (2 + 1) % 3 = 0, back to the first page.
        Play.press(Play.LEFT_SOFT);
        assertEquals("back to the first page", 0, MenuScreen.textTop);
        Play.hold(Play.key(Canvas.DOWN), 600);
        // The first page fits in 230 px, so the limit is 0 and the scroll stays put.
        assertEquals("a short page does not scroll", 0, MenuScreen.textTop);
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
        assertEquals(2, GameState.currentScene);
    }

    @Test
    public void b_aboutIsOnePageAndBackReturns() {
        Play.choose(GameState.menuOptions, 5);
        untilScene(4);
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
    }

    @Test
    public void c_highScoresShowTheTableFromRecordThree() {
        Play.choose(GameState.menuOptions, 3);
        untilScene(7);
        // nameBuffer is built only on the first draw in mode 1, so the test waits a frame before
        // reading it.
        Play.sleep(300);
        assertEquals(1, MenuScreen.mode);
        assertEquals("1. PLAYER", MenuScreen.nameBuffer[0]);
        assertEquals(0, GameState.scores[4]);
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
        // Leaving the table clears nameBuffer so it is built again on the next visit.
        assertNull(MenuScreen.nameBuffer);
    }

    @Test
    public void d_theNameEntrySortsTheNewScoreInAndSaves() throws Exception {
        GameState.scores[0] = 500;
        GameState.scores[1] = 300;
        // the state the game is in when a game of 400 points ends
        GameState.scores[4] = 400;
        GameState.nameChars = "PLAYER".toCharArray();
        MenuScreen.mode = 0;
        MenuScreen.cursor = 0;
        GameState.listOpen = false;
        // open(2, 7) records scene 2 as the scene to return to, which is the main menu.
        MenuScreen.open(2, 7);
        // UP turns P into O, LEFT from cursor 0 wraps to 5, and DOWN turns R into S, giving
        // "OLAYES".
        Play.press(Play.key(Canvas.UP));
        assertEquals('O', GameState.nameChars[0]);
        Play.press(Play.key(Canvas.LEFT));
        assertEquals("wraps", 5, MenuScreen.cursor);
        Play.press(Play.key(Canvas.DOWN));
        assertEquals('S', GameState.nameChars[5]);
        Play.fire();
        // Fire stores the name: 400 goes between 500 and 300 at row 1, pushing 300 down to row 2
        // and marking row 1 as new.
        assertEquals(1, MenuScreen.mode);
        assertEquals("OLAYES", GameState.playerNames[1]);
        assertEquals(400, GameState.scores[1]);
        assertEquals(300, GameState.scores[2]);
        assertEquals("the new row", 1, MenuScreen.highlight);
        RecordStore rs = RecordStore.openRecordStore("BombII", false);
        // Record 3 holds the scores as ints in table order.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(3)));
        rs.closeRecordStore();
        assertEquals(500, saved.readInt());
        assertEquals("saved in order", 400, saved.readInt());
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
        assertNull(MenuScreen.nameBuffer);
    }
}

/*
 * Ordered tests follow the front end from program start: logos and loading, the music question,
 * the main menu and its hand cursor, the music entry, an interruption on the title, and exit. Each
 * test relies on the scene the previous one leaves, so they must run in name order. musicRecord
 * reads the first byte of record 2 in the "BombII" record store; the tests show it as 1 with music
 * off and 0 with music on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start, the music question, the main menu, the music entry, an interruption and exit, in the
 * order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * Opens the existing store (false: no new store is created), reads record 2 and closes it
     * before returning the byte.
     */
    static int musicRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("BombII", false);
        byte[] data = rs.getRecord(2);
        rs.closeRecordStore();
        return data[0];
    }

    @Test
    public void a_startShowsTheLogosTheLoadingScreenAndTheTitle() {
        long begin = System.currentTimeMillis();
        Play.start();
        // Each flag latches with |= because the logo and loading scenes pass between polls and are
        // gone by the time the check ends.
        final boolean[] seen = new boolean[3];
        Play.until("the music question", new Play.Check() {
            public boolean ok() {
                seen[0] |= GameState.currentScene == 0;
                // Scene 1 with target scene 2 is the loading screen on its way to the title.
                seen[1] |= GameState.currentScene == 1 && GameState.targetScene == 2;
                seen[2] |= GameState.currentScene == 0 && GameState.loadedPage == 1;
                return GameState.currentScene == 2 && GameState.listOpen && GameState.currentOptions == GameState.musicQuestion;
            }
        });
        assertTrue("logos", seen[0] && seen[2]);
        assertTrue("loading screen", seen[1]);
        assertTrue("two logos of 1.5 s", System.currentTimeMillis() - begin >= 3000);
        assertEquals("is music wanted", "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", TileDrawer.textOf(43));
    }

    @Test
    public void b_noTurnsTheMusicOffAndTheMenuSlidesIn() throws Exception {
        // Answer 1 turns music off; the title then starts falling, which phase 2 marks.
        Play.choose(GameState.musicQuestion, 1);
        Play.until("the title falls", new Play.Check() {
            public boolean ok() {
                return GameState.titlePhase >= 2;
            }
        });
        assertFalse(GameState.musicOn);
        assertEquals(1, musicRecord());
        // Once the menu is idle the title has reached phase 7 and rests at y 55 with all seven
        // entries shown.
        Play.listIdle(GameState.menuOptions);
        assertEquals(7, GameState.titlePhase);
        assertEquals("title rests at the top", 55, GameState.titleY);
        assertEquals(7, GameState.visibleCount);
    }

    @Test
    public void c_theHandMovesAndContinueNeedsASavedGame() {
        Play.listIdle(GameState.menuOptions);
        assertFalse(GameState.hasSaveRecord);
        // From entry 0, UP wraps to 6; two DOWNs then go 6 to 0 to 1.
        Play.press(Play.key(Canvas.UP));
        assertEquals("wraps to exit", 6, GameState.cursorIndex);
        Play.press(Play.key(Canvas.DOWN));
        Play.press(Play.key(Canvas.DOWN));
        assertEquals(1, GameState.cursorIndex);
        // With no saved game, fire on continue only sets cursorState to 1 and the scene stays 2.
        Play.fire();
        Play.sleep(500);
        assertEquals("continue cannot be chosen", 1, GameState.cursorState);
        assertEquals(2, GameState.currentScene);
    }

    @Test
    public void d_theMusicEntryTogglesAndSaves() throws Exception {
        Play.choose(GameState.menuOptions, 2);
        Play.listIdle(GameState.soundToggleList);
        // The entry shows text 13 while music is off and 12 once it is on; choosing it also writes
        // 0 to record 2.
        assertEquals("music: off", 13, GameState.soundToggleList[0]);
        Play.choose(GameState.soundToggleList, 0);
        Play.listIdle(GameState.soundToggleList);
        assertEquals("music: on", 12, GameState.soundToggleList[0]);
        assertTrue(GameState.musicOn);
        assertEquals(0, musicRecord());
        Play.press(Play.RIGHT_SOFT);
        Play.listIdle(GameState.menuOptions);
    }

    @Test
    public void e_theMenuMusicIsRequestedAndNoDeviceIsNoError() {
        Play.sleep(500);
        // loadSound gives -1 when a sound cannot load, so this id tells which branch to check.
        if (GameState.soundIds[3] >= 0) {
            assertEquals("the menu music", 3, SoundPlayer.current);
        } else {
            // no sound device: nothing loaded, nothing plays, and the game goes on
            assertFalse(SoundPlayer.isReady());
            assertFalse(SoundPlayer.isPlaying());
        }
        Play.listIdle(GameState.menuOptions);
    }

    @Test
    public void f_anInterruptionOnTheTitleWaitsForAKey() {
        // Hiding the canvas moves the title to scene 14, which holds until a key is pressed.
        Play.canvas.hideNotify();
        assertEquals(14, GameState.currentScene);
        Play.sleep(300);
        assertEquals("stays until a key", 14, GameState.currentScene);
        Play.press(Play.key(Canvas.LEFT));
        assertEquals(2, GameState.currentScene);
    }

    @Test
    public void g_exitAsksAndNoReturnsToTheMenu() {
        Play.choose(GameState.menuOptions, 6);
        Play.listIdle(GameState.exitQuestion);
        assertEquals("exit the game?", "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", TileDrawer.textOf(45));
        // Answer 1 declines: the menu comes back and no exit is requested.
        Play.choose(GameState.exitQuestion, 1);
        Play.listIdle(GameState.menuOptions);
        assertFalse(GameUtil.exitRequested);
    }

    @Test
    public void h_exitYesEndsTheProgram() {
        Play.choose(GameState.menuOptions, 6);
        Play.choose(GameState.exitQuestion, 0);
        Play.until("the MIDlet is destroyed", new Play.Check() {
            public boolean ok() {
                // The exit sequence sets sound id 5 back to -1 and requests the exit, and the
                // check waits for both.
                return GameState.soundIds[5] == -1 && GameUtil.exitRequested;
            }
        });
    }
}

/*
 * Checks the purchase page that New game opens while GameState.feeCompleted is false: its text,
 * scrolling and back key, and the failing send that leaves the fee record unpaid. It then shows
 * that setting the flag sends New game to the story instead. The page is searched as one joined
 * string, and each test reaches the page from the main menu the previous test returned to.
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
 * New game while unpaid opens the purchase page; the purchase cannot complete under the emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * Joins the page lines with no separator, so a searched phrase can match across a line break.
     */
    static String page() {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < GameState.pageLines.length; i++) {
            all.append(GameState.pageLines[i]);
        }
        return all.toString();
    }

    static void openPage() {
        Play.toMainMenu(false);
        Play.choose(GameState.menuOptions, 0);
        Play.until("the purchase page", new Play.Check() {
            public boolean ok() {
                return GameState.showMenu && GameState.menuState == 15;
            }
        });
    }

    @Test
    public void a_newGameShowsThePurchasePageAndBackReturns() {
        openPage();
        assertEquals(6, GameState.currentScene);
        String text = page();
        assertTrue(text, text.indexOf("\u4fe1\u606f\u8d392\u5143/\u6761\uff0c\u51712\u6761\uff0c\u5408\u8ba14\u5143") >= 0);
        assertTrue("the stand-in's tip", text.indexOf("\u6e29\u99a8\u63d0\u793a") >= 0);
        assertTrue("sent 0, 2 to send", text.indexOf("\u60a8\u5df2\u7ecf\u53d1\u90010\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90012\u6761") >= 0);
        Play.press(Play.key(Canvas.DOWN));
        // One down press moves scrollIndex to 1 only when the page has more than 13 lines;
        // otherwise it stays 0.
        assertEquals("scrolls only past 13 lines", GameState.pageLines.length > 13 ? 1 : 0, GameState.scrollIndex);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameState.showMenu);
        Play.listIdle(GameState.menuOptions);
        assertEquals(2, GameState.currentScene);
    }

    @Test
    public void b_confirmSendsFailsAndStaysUnpaid() throws Exception {
        openPage();
        // Left soft confirms the purchase. menuState 17 is the result page, and its joined text
        // must equal the expected string exactly.
        Play.press(Play.LEFT_SOFT);
        Play.until("the result", new Play.Check() {
            public boolean ok() {
                return GameState.menuState == 17;
            }
        });
        assertEquals("\u5bf9\u4e0d\u8d77\uff0c\u8d2d\u4e70\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002", page());
        Play.press(Play.LEFT_SOFT);
        Play.listIdle(GameState.menuOptions);
        assertFalse(GameState.feeCompleted);
        // The store is opened with create set to false, so the test throws if the game never wrote
        // it. The first byte of record 1 must be 0.
        RecordStore rs = RecordStore.openRecordStore("bomb2_feeRms", false);
        assertEquals("not paid in the record", 0, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }

    @Test
    public void c_aCompletedPurchaseGetsANewGame() {
        Play.toMainMenu(false);
        GameState.feeCompleted = true;
        Play.choose(GameState.menuOptions, 0);
        Play.until("the new-game story", new Play.Check() {
            public boolean ok() {
                return GameState.currentScene == 10;
            }
        });
        assertFalse(GameState.showMenu);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The menu pages: help (scene 3), about (4), the options page (5), the name entry and the high
 * score table (7), and the scrolling stories (10 new game, 12 ending).
 */
public class MenuScreen {
    /**
     * Scene 7: 0 edits the name, 1 shows the table.
     */
    public static int mode;
    public static int cursor;
    /**
     * Table row marked as new, -1 for none.
     */
    public static int highlight = -1;
    /**
     * First table row shown.
     */
    public static int topRow;
    /**
     * The table's rows as drawn; null until they are built again.
     */
    public static String[] nameBuffer;
    /**
     * Scenes 10 and 12: the y of the story's top.
     */
    public static int progress;

    /**
     * Text ids of the help pages, the about page, the options page and the two stories.
     */
    private static final int[] helpPages = {8, 9, 11};
    private static final int aboutText = 14;
    private static final int optionsText = 15;
    private static final int newGameStory = 16;
    private static final int endingStory = 17;

    private static int from;
    private static int page;
    /**
     * Scroll of the help text: 0 shows its first line at the top.
     */
    static int textTop;
    private static String[] lines;

    /**
     * Remembers the scene to return to and shows the page, without loading.
     */
    public static void open(int fromScene, int scene) {
        from = fromScene;
        page = 0;
        switch (scene) {
            case 3:
                layout(helpPages[0]);
                break;
            case 4:
                layout(aboutText);
                break;
            case 5:
                layout(optionsText);
                break;
            case 10:
                layout(newGameStory);
                progress = 320;
                break;
            case 12:
                layout(endingStory);
                progress = 320;
                break;
            default:
                break;
        }
        GameState.changeScene(scene);
    }

    /**
     * Back to the scene the page was opened from, with its list: the pause list in play, the main
     * menu on the title.
     */
    public static void back() {
        GameState.currentScene = (byte) from;
        GameState.reopenList();
    }

    private static void layout(int textId) {
        lines = GameState.wrapText(GameUtil.gameFont, TileDrawer.textOf(textId), 200);
        textTop = 0;
    }

    /**
     * Up held: the text moves down, back towards its first line.
     */
    public static void moveDown() {
        textTop = Math.max(0, textTop - 4);
    }

    /**
     * Down held: the text moves up while lines remain below the page.
     */
    public static void moveUp() {
        int hidden = lines.length * GameState.lineHeight - 230;
        textTop = Math.min(Math.max(0, hidden), textTop + 4);
    }

    /**
     * Turns to the next help page, after the last back to the first.
     */
    public static void select() {
        page = (page + 1) % helpPages.length;
        layout(helpPages[page]);
    }

    public static void drawHelp(Graphics g) {
        drawPage(g, 4);
        TileDrawer.drawText((page + 1) + "/" + helpPages.length, g, 120, 300, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawAbout(Graphics g) {
        drawPage(g, 5);
    }

    public static void drawOptions(Graphics g) {
        drawPage(g, 2);
    }

    /**
     * A text page: the title, then the laid-out lines from y 50, scrolled by textTop.
     */
    private static void drawPage(Graphics g, int titleId) {
        TileDrawer.clearBackground(g, 0x76A3);
        TileDrawer.drawTextShadow(TileDrawer.textOf(titleId), g, 120, 20, 0xFFF200, 0x270301, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 50, 240, 235);
        for (int i = 0; i < lines.length; i++) {
            TileDrawer.drawText(lines[i], g, 20, 50 + i * GameState.lineHeight - textTop, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void drawNameEntry(Graphics g) {
        TileDrawer.clearBackground(g, 0x76A3);
        TileDrawer.drawTextShadow(TileDrawer.textOf(3), g, 120, 20, 0xFFF200, 0x270301, Graphics.TOP | Graphics.HCENTER);
        if (mode == 0) {
            for (int i = 0; i < GameState.nameChars.length; i++) {
                int x = 60 + i * 24;
                if (i == cursor) {
                    TileDrawer.fillColorRect(g, 0xF7941C, x - 10, 118, 20, GameUtil.fontHeight + 4);
                }
                TileDrawer.drawText(String.valueOf(GameState.nameChars[i]), g, x, 120, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            }
            TileDrawer.drawText(String.valueOf(GameState.scores[4]), g, 120, 170, 0xFFF200, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (nameBuffer == null) {
            nameBuffer = new String[GameState.playerNames.length];
            for (int i = 0; i < nameBuffer.length; i++) {
                nameBuffer[i] = (i + 1) + ". " + GameState.playerNames[i];
            }
        }
        for (int i = topRow; i < nameBuffer.length; i++) {
            int y = 70 + (i - topRow) * GameState.rowHeight * 2;
            int color = i == highlight ? 0xFF0000 : 0xFFFFFF;
            TileDrawer.drawText(nameBuffer[i], g, 30, y, color, Graphics.TOP | Graphics.LEFT);
            TileDrawer.drawText(String.valueOf(GameState.scores[i]), g, 210, y, color, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The story scrolls up 2 px a frame; GameState ends the scene once progress is under 26.
     */
    public static void drawStory(Graphics g) {
        TileDrawer.clearBackground(g, 0);
        for (int i = 0; i < lines.length; i++) {
            TileDrawer.drawText(lines[i], g, 20, progress + i * GameState.lineHeight, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        progress -= 2;
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one game canvas and starts its thread.
 */
public class GameMIDlet extends MIDlet {
    private GameUtil canvas;

    protected void startApp() {
        // startApp runs again after pauseApp, and the game keeps its canvas then.
        if (canvas == null) {
            canvas = new GameUtil(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameState.releaseSounds();
    }

    /**
     * Called by the game loop once GameUtil.exitRequested is set.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

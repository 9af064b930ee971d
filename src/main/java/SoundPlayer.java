import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through javax.microedition.media. Without a sound device nothing loads or plays, and the
 * game goes on silent.
 */
public class SoundPlayer {
    private static Player[] players = new Player[6];
    private static int loaded;
    private static boolean musicOn = true;
    /**
     * The id last asked to play, -1 after stopMusic.
     */
    static int current = -1;

    /**
     * Loads /name.mid. Ids follow the load order, also past a sound that failed, which gets -1.
     */
    public static int loadSound(String name) {
        int id = loaded++;
        try {
            Player player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.realize();
            players[id] = player;
            return id;
        } catch (Exception e) {
            GameUtil.logError("loadSound " + name + " " + e);
            return -1;
        }
    }

    public static void releaseSound(int id) {
        if (id >= 0 && id < players.length && players[id] != null) {
            if (id == current) {
                stopMusic();
            }
            players[id].close();
            players[id] = null;
        }
    }

    /**
     * Stops what plays and plays id, loops times (-1: forever).
     */
    public static void playSound(int id, int loops) {
        stopMusic();
        if (!musicOn || id < 0 || id >= players.length || players[id] == null) {
            return;
        }
        current = id;
        try {
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception e) {
            GameUtil.logError("playSound " + id + " " + e);
        }
    }

    public static void stopMusic() {
        if (current >= 0 && players[current] != null) {
            try {
                players[current].stop();
            } catch (Exception e) {
                GameUtil.logError("stopMusic " + e);
            }
        }
        current = -1;
    }

    public static void setMusic(boolean on) {
        musicOn = on;
        if (!on) {
            stopMusic();
        }
    }

    public static boolean isPlaying() {
        return current >= 0 && players[current] != null && players[current].getState() == Player.STARTED;
    }

    /**
     * Music on and the sounds loaded.
     */
    public static boolean isReady() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                return musicOn;
            }
        }
        return false;
    }
}

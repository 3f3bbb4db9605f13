/*
 * Entry point and home of the app-wide static settings: display, the sound and vibration switches,
 * game speed, two MIDI players and the one MissionCanvas. The constructor loads both sounds and
 * builds the canvas. startApp shows the screen remembered at the last pause, and destroyApp closes
 * the players and saves progress. Other classes reach these through the static members and helper
 * methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    public static Display display;
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    public static int gameSpeed = 30;
    private Displayable displayable;
    /**
     * Slot 0 holds the logo tune and slot 1 the win tune, matching menuSound and solvedSound.
     */
    private static Player[] players = new Player[2];
    public static int menuSound = 0;
    public static int solvedSound = 1;
    public static MissionCanvas canvas;

    public MainMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        // Both creations share one try, so if the first fails, the second slot also stays null.
        try {
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
            players[1] = Manager.createPlayer(getClass().getResourceAsStream("/win.mid"), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }

        canvas = new MissionCanvas();
        displayable = canvas;
    }

    public final void startApp() {
        display.setCurrent(displayable);
    }

    public static void showSettings() {
        display.setCurrent(new SettingsForm());
    }

    public static void showCanvas() {
        display.setCurrent(canvas);
    }

    public static void vibrate(int duration) {
        if (vibrateOn) {
            display.vibrate(duration);
        }

    }

    /**
     * Stops every player first, so only the requested sound plays. Any exception is printed and
     * ignored.
     */
    public static void playSound(int index, int loopCount) {
        try {
            if (soundOn) {
                for(int i = 0; i < players.length; ++i) {
                    if (players[i] != null) {
                        players[i].stop();
                    }
                }

                players[index].setLoopCount(loopCount);
                players[index].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void pauseApp() {
        // Remembering the current screen lets startApp restore the settings form as well as the
        // canvas.
        displayable = display.getCurrent();
    }

    public final void destroyApp(boolean unconditional) {
        for(int i = 0; i < players.length; ++i) {
            // A slot stays null when the device could not create its player.
            if (players[i] != null) {
                players[i].close();
            }
        }

        MissionCanvas.saveProgress();
    }

    /**
     * The static instance is cleared only after destroyApp and notifyDestroyed have used it.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}

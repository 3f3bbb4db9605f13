/*
 * Launches the game once per JVM and steers it like a player. key and press pass codes to the
 * canvas's keyPressed and wait for the game loop to take them. toMenu, menu, openMission and
 * fireAt are built from those presses. Results are read back from MissionCanvas's private fields
 * by reflection, and every wait polls a condition against a 30-second time-out.
 */
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, as a phone starts a MIDlet,
 * and drives it through the canvas's own key handling, reading the game's state back.
 */
final class Phone {
    /**
     * A polled check that may throw; waitFor turns a checked exception into an AssertionError.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Synchronized so that only one caller launches the MIDlet, which happens only while
     * MainMIDlet.canvas is null.
     */
    static synchronized MissionCanvas start() {
        if (MainMIDlet.canvas == null) {
            System.setProperty("java.awt.headless", "true");
            // RMS is kept in memory and classes come from the system class loader, so the tests
            // see the same static game state the MIDlet uses.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
        }
        // Waited for on every call, since a form or a restarting MIDlet may be what is showing.
        waitFor("the game's canvas to show", () -> MainMIDlet.display.getCurrent() == MainMIDlet.canvas && MainMIDlet.canvas.isShown());
        return MainMIDlet.canvas;
    }

    /** Polls with a generous time-out, since the game loop's frames come late on a busy machine. */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            // An AssertionError thrown by the condition is an Error, not an Exception, so it
            // passes straight out unwrapped.
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            Field field = MissionCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields work too, since the instance argument is ignored for them.
            return field.get(MainMIDlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        // Throws ClassCastException unless the field holds an int.
        return ((Integer) get(name)).intValue();
    }

    /** Presses a key and returns once the frame that handled it has ended. */
    static void key(int keyCode) {
        MainMIDlet.canvas.keyPressed(keyCode);
        // The game loop clears pendingKey when it takes the key; the one further frame lets the
        // handling finish.
        waitFor("the game loop to take the key", () -> getInt("pendingKey") == 0);
        frames(1);
    }

    static void press(int gameAction) {
        key(MainMIDlet.canvas.getKeyCode(gameAction));
    }

    /** Waits for frames to end; a key that hides the canvas stops the loop, which ends the wait. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            int alternate = getInt("alternate");
            // alternate changes value each frame; a null gameThread means the loop has stopped.
            waitFor("a frame", () -> getInt("alternate") != alternate || get("gameThread") == null);
        }
    }

    /** Returns to the main menu as a player would: FIRE leaves the list or about screen, the popup's back leaves a mission. */
    static void toMenu() {
        start();
        MissionCanvas canvas = MainMIDlet.canvas;
        long end = System.currentTimeMillis() + 30000;
        // Each pass makes one press toward the menu; the deadline bounds the loop, and the wait
        // below reports a failure if it runs out.
        while (canvas.screen != 0 && System.currentTimeMillis() < end) {
            // The list and about screens leave on FIRE; in a mission the star key opens the popup,
            // UP moves its cursor to back, and FIRE presses back.
            if (canvas.screen != 2) {
                press(Canvas.FIRE);
            } else if (!((Boolean) get("listOpen")).booleanValue()) {
                key(Canvas.KEY_STAR);
            } else if (popup()[getInt("listIndex")] != MissionCanvas.backButton) {
                press(Canvas.UP);
            } else {
                press(Canvas.FIRE);
            }
        }
        waitFor("the main menu", () -> canvas.screen == 0);
    }

    static Image[] popup() {
        return (Image[]) get("listImages");
    }

    /** setStage changes the stage before it builds the popup, so the popup is waited for. */
    static void waitForPopup(Image... items) {
        waitFor("a popup of " + items.length + " items", () -> (Boolean) get("listOpen") && Arrays.equals(items, popup()));
    }

    /** Selects a main menu button by its image and presses FIRE on it. */
    static void menu(Image button) {
        toMenu();
        // When stage is not 1 the first menu image is not shown, so the menu index is offset by
        // one into the image array.
        int cut = MissionCanvas.stage == 1 ? 0 : 1;
        Image[] images = (Image[]) get("menuImages");
        while (images[getInt("menuIndex") + cut] != button) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    static void openMission(int index) {
        menu(MissionCanvas.selectButton);
        while (getInt("pageCursor") != index) {
            // The mission list does not wrap, so the cursor moves in whichever direction closes
            // the gap.
            press(getInt("pageCursor") < index ? Canvas.DOWN : Canvas.UP);
        }
        press(Canvas.FIRE);
        waitFor("mission " + index, () -> MainMIDlet.canvas.screen == 2 && MissionCanvas.missionIndex == index);
    }

    static void fireAt(int row, int col) {
        // Only DOWN and RIGHT are pressed, so reaching a row or column before the cursor relies on
        // the cursor wrapping, as the last-mission test's move from row 10 to row 6 needs.
        while (getInt("cursorRow") != row) {
            press(Canvas.DOWN);
        }
        while (getInt("cursorCol") != col) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
    }

    static boolean heroAt(int row, int col) {
        // Cells are 16 pixels; the hero counts as at a cell only when exactly aligned, never while
        // it is between cells.
        return MissionCanvas.hero.getRefPixelX() == col * 16 && MissionCanvas.hero.getRefPixelY() == row * 16;
    }

    static void waitForHero(int row, int col) {
        waitFor("the hero at row " + row + ", col " + col, () -> heroAt(row, col));
    }
}

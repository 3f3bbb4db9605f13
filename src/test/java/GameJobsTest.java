/*
 * Plays each of the game's jobs end to end through the running MIDlet. Each test uses Phone's
 * helpers to walk from the main menu to a screen or mission: they press keys on the canvas and
 * wait for the game loop's frames. The test then checks the state MissionCanvas keeps in static
 * fields. All tests share one MIDlet started once per JVM, so each goes back to the main menu and
 * reloads its mission rather than assuming a fresh game. The settings and exit tests restore the
 * values and the running MIDlet that later tests rely on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** One test for each job of the game, driven through the running MIDlet's canvas. */
public class GameJobsTest {
    /**
     * The nine inventory slots mission 1 (Mirror Bomb) starts with: slot 0 holds item 19, slot 1
     * item 10 and slot 2 item 6. The reset test expects this same array back.
     */
    private static final int[] MIRROR_BOMB_ITEMS = {19, 10, 6, 0, 0, 0, 0, 0, 0};

    /** Starts the game first, so that the button images the tests pass exist. */
    @Before
    public void startGame() {
        // Phone.start launches the MIDlet only on its first call; later calls just wait until the
        // canvas shows again.
        Phone.start();
    }

    @Test
    public void startShowsMainMenuWhoseSelectionWrapsAndOpensMissionList() {
        MissionCanvas canvas = Phone.start();
        assertSame(canvas, MainMIDlet.display.getCurrent());
        Phone.toMenu();
        // With stage 1 the menu shows its first image, the play button, so there are five buttons;
        // otherwise Phone.menu skips that image and four remain.
        int buttons = MissionCanvas.stage == 1 ? 5 : 4;
        // Rewinds to the top so that the wrap below starts from index 0.
        while (Phone.getInt("menuIndex") != 0) {
            Phone.press(Canvas.DOWN);
        }
        // UP from the first button wraps to the last, and DOWN from there wraps back to 0.
        Phone.press(Canvas.UP);
        assertEquals(buttons - 1, Phone.getInt("menuIndex"));
        Phone.press(Canvas.DOWN);
        assertEquals(0, Phone.getInt("menuIndex"));
        Phone.menu(MissionCanvas.selectButton);
        assertEquals(1, canvas.screen);
    }

    @Test
    public void missionListMovesWithinTheMissionsAndLoadsTheChosenOne() {
        Phone.menu(MissionCanvas.selectButton);
        while (Phone.getInt("pageCursor") != 0) {
            Phone.press(Canvas.UP);
        }
        // Unlike the main menu, the mission list does not wrap: UP at 0 stays at 0, and more DOWN
        // presses than there are missions stop on the last one.
        Phone.press(Canvas.UP);
        assertEquals(0, Phone.getInt("pageCursor"));
        for (int i = 0; i < MissionCanvas.missionCount + 1; i++) {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(MissionCanvas.missionCount - 1, Phone.getInt("pageCursor"));
        // One UP from the last mission must land on index 1, Mirror Bomb, so the asserts below
        // expect exactly three missions.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(2, MainMIDlet.canvas.screen);
        assertEquals(1, MissionCanvas.missionIndex);
        assertEquals("Mirror Bomb", MissionCanvas.missionTitle);
        assertEquals(1, MissionCanvas.stage);
        // Tiles and cellTypes are indexed by row, then column; the hero's start cell, row 3 col 1,
        // holds no tile.
        assertEquals(31, MissionCanvas.tiles[1][0].type);
        assertEquals(25, MissionCanvas.tiles[5][4].type);
        assertEquals(36, MissionCanvas.tiles[5][9].type);
        assertEquals(3, MissionCanvas.cellTypes[9][4]);
        assertNull(MissionCanvas.tiles[3][1]);
        assertTrue(Phone.heroAt(3, 1));
        assertArrayEquals(MIRROR_BOMB_ITEMS, MissionCanvas.inventory);
    }

    @Test
    public void fireOnAFreeCellWalksTheHeroAroundStonesAndNotOntoATile() {
        Phone.openMission(0);
        // Firing at row 5, col 3 must not move the hero: after ten frames it is still on its start
        // cell, row 1 col 1.
        Phone.fireAt(5, 3);
        Phone.frames(10);
        assertTrue(Phone.heroAt(1, 1));
        Phone.fireAt(7, 2);
        // Checked on every poll: whenever the hero stands exactly on a cell, that cell holds no
        // tile, so the route went around the stones.
        Phone.waitFor("the hero below the stone wall", () -> {
            int x = MissionCanvas.hero.getRefPixelX();
            int y = MissionCanvas.hero.getRefPixelY();
            // Between cells the hero's pixels span two cells, so only positions aligned to the
            // 16-pixel grid are checked.
            if (x % 16 == 0 && y % 16 == 0) {
                assertNull("the hero stands on a stone", MissionCanvas.tiles[y / 16][x / 16]);
            }
            return Phone.heroAt(7, 2);
        });
        assertEquals(0, MissionCanvas.hero.state);
    }

    @Test
    public void walkingOntoAnItemCellPicksTheItemUp() {
        Phone.openMission(0);
        assertEquals(0, MissionCanvas.inventory[0]);
        Phone.fireAt(3, 8);
        Phone.waitForHero(3, 8);
        // Polled rather than asserted, so a pickup handled a frame after arrival still passes; the
        // picked cell's type then reads 0.
        Phone.waitFor("the item in the first slot", () -> MissionCanvas.inventory[0] == 7);
        assertEquals(0, MissionCanvas.cellTypes[3][8]);
    }

    @Test
    public void digitsSelectSlotsAndFirePlacesItemsAndUsesTools() {
        Phone.openMission(1);
        // A digit key chooses slot digit minus one, '0' clears the choice, and a digit naming an
        // empty slot leaves nothing chosen.
        Phone.key('2');
        assertEquals(1, MissionCanvas.selectedSlot);
        Phone.key('0');
        assertEquals(-1, MissionCanvas.selectedSlot);
        Phone.key('5');
        assertEquals("an empty slot is not selected", -1, MissionCanvas.selectedSlot);
        Phone.key('2');
        // Slot 1's item 10 on an empty cell places a type 26 tile, a fan; the slot empties and the
        // choice is cleared.
        Phone.fireAt(3, 7);
        Tile fan = MissionCanvas.tiles[3][7];
        assertNotNull(fan);
        assertEquals(26, fan.type);
        assertEquals(0, MissionCanvas.inventory[1]);
        assertEquals(-1, MissionCanvas.selectedSlot);
        // Slot 2's item 6 on the fan sets it off; once spent, the fan leaves the board.
        Phone.key('3');
        Phone.fireAt(3, 7);
        assertEquals(0, MissionCanvas.inventory[2]);
        Phone.waitFor("the fan set off and spent", () -> MissionCanvas.tiles[3][7] == null);
    }

    @Test
    public void mirrorTurnsTheBeamOntoTheBombAndTheBeamKillsTheHero() {
        Phone.openMission(1);
        Tile bomb = MissionCanvas.tiles[5][4];
        // Slot 0's item 19 on an empty cell places a type 35 tile, a mirror, which turns the beam
        // onto the bomb at row 5, col 4.
        Phone.key('1');
        Phone.fireAt(1, 4);
        assertEquals(35, MissionCanvas.tiles[1][4].type);
        Phone.waitFor("the beam to arm the bomb", () -> bomb.state != 0);
        // Walking to row 3, col 4 puts the hero in the beam; its death sets stage 2 and hero state
        // 5, and the popup then offers only reset and back.
        Phone.fireAt(3, 4);
        Phone.waitFor("the hero to die", () -> MissionCanvas.stage == 2);
        assertEquals(5, MissionCanvas.hero.state);
        assertTrue(Phone.heroAt(3, 4));
        Phone.waitForPopup(MissionCanvas.resetButton, MissionCanvas.backButton);
    }

    @Test
    public void armedBombExplodesSettingOffItsBlockAndCatchingTheHero() {
        Phone.openMission(1);
        Tile fan = MissionCanvas.tiles[5][5];
        Tile stone = MissionCanvas.tiles[5][3];
        // The hero is moved first to row 4, col 3, next to the bomb, so that the blast catches it.
        Phone.fireAt(4, 3);
        Phone.waitForHero(4, 3);
        Phone.key('1');
        Phone.fireAt(1, 4);
        Phone.waitFor("the explosion", () -> MissionCanvas.tiles[5][4] == null);
        Phone.waitFor("the fan beside the bomb to go off", () -> MissionCanvas.tiles[5][5] == null);
        assertTrue(fan.state != 0);
        // The stone at row 5, col 3 is still the same object: the blast sets off the fan on the
        // bomb's other side but leaves the stone.
        assertSame(stone, MissionCanvas.tiles[5][3]);
        assertTrue(MissionCanvas.hero.state >= 4);
        Phone.waitFor("the hero to die", () -> MissionCanvas.stage == 2);
    }

    @Test
    public void fanPushesTheClimbingHeroAway() {
        Phone.openMission(2);
        // Mission 2 has a type 1 cell at row 1, col 4; walking there sets the hero climbing (state
        // 3), and the fan pushes it to column 6, where it stays.
        Phone.fireAt(1, 4);
        Phone.waitFor("the hero to climb", () -> MissionCanvas.hero.state == 3);
        Phone.waitForHero(1, 6);
        Phone.frames(20);
        assertTrue(Phone.heroAt(1, 6));
        assertEquals(3, MissionCanvas.hero.state);
    }

    @Test
    public void reachingTheGoalSolvesTheMissionAndNextLoadsTheFollowingOne() {
        Phone.openMission(0);
        // This is the array the game itself writes, so the poll below sees the bit set for mission
        // 0, bit 0 of byte 0.
        byte[] progress = (byte[]) Phone.get("progressBits");
        assertEquals(0, progress[0] & 1);
        Phone.fireAt(10, 8);
        Phone.waitFor("the mission's progress flag", () -> (progress[0] & 1) == 1);
        assertEquals(3, MissionCanvas.stage);
        // A solved mission with a following one offers next and back; FIRE on the first item,
        // next, loads mission 1 and closes the popup.
        Phone.waitForPopup(MissionCanvas.nextButton, MissionCanvas.backButton);
        Phone.press(Canvas.FIRE);
        assertEquals(1, MissionCanvas.missionIndex);
        assertEquals("Mirror Bomb", MissionCanvas.missionTitle);
        assertEquals(1, MissionCanvas.stage);
        assertFalse((Boolean) Phone.get("listOpen"));
    }

    @Test
    public void lastMissionIsSolvedByClimbingLandingAndFreeingTheHeroAndOffersOnlyBack() {
        Phone.openMission(2);
        Phone.fireAt(1, 4);
        Phone.waitForHero(1, 6);
        // Slot 0 holds item 4 in this mission; used on the climbing hero's own cell, it turns
        // state 3 into 1, as heroTakesItemsByState also checks.
        Phone.key('1');
        Phone.fireAt(1, 6);
        assertEquals(1, MissionCanvas.hero.state);
        Phone.fireAt(10, 8);
        // The type 2 cell at row 6, col 8 stops the hero in state 2 on its way to the goal; item 5
        // from slot 1 returns it to state 1.
        Phone.waitFor("the hero held on the type 2 cell", () -> MissionCanvas.hero.state == 2);
        assertTrue(Phone.heroAt(6, 8));
        Phone.key('2');
        Phone.fireAt(6, 8);
        assertEquals(1, MissionCanvas.hero.state);
        Phone.fireAt(10, 8);
        Phone.waitFor("the mission solved", () -> MissionCanvas.stage == 3);
        // The last mission has no following one, so its popup offers back alone.
        Phone.waitForPopup(MissionCanvas.backButton);
    }

    @Test
    public void starOpensPopupWhoseResetRestoresAndBackLeavesAContinueButton() {
        Phone.openMission(1);
        Phone.key('2');
        Phone.fireAt(3, 7);
        assertNotNull(MissionCanvas.tiles[3][7]);
        Phone.fireAt(3, 6);
        Phone.key(Canvas.KEY_STAR);
        assertArrayEquals(new Image[] {MissionCanvas.playButton, MissionCanvas.resetButton, MissionCanvas.backButton}, Phone.popup());
        // DOWN from the first item picks reset, which removes the placed fan and restores the
        // starting inventory; ten frames later the hero stands on its start cell.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertNull(MissionCanvas.tiles[3][7]);
        assertArrayEquals(MIRROR_BOMB_ITEMS, MissionCanvas.inventory);
        Phone.frames(10);
        assertTrue("the hero walks on after the reset", Phone.heroAt(3, 1));
        Phone.key(Canvas.KEY_STAR);
        // UP from the first item wraps to back, the last item, which leads to the main menu; stage
        // stays 1, so the play button shows and reopens mission 1.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(0, MainMIDlet.canvas.screen);
        Phone.menu(MissionCanvas.playButton);
        assertEquals(2, MainMIDlet.canvas.screen);
        assertEquals(1, MissionCanvas.missionIndex);
    }

    @Test
    public void settingsOkStoresTheChoicesKeepsSpeedOnAnEmptyOrNegativeEntryAndBackReturns() {
        Phone.menu(MissionCanvas.settingsButton);
        Phone.waitFor("the settings form", () -> MainMIDlet.display.getCurrent() instanceof SettingsForm);
        SettingsForm form = (SettingsForm) MainMIDlet.display.getCurrent();
        // commandAction is called directly with an OK command rather than through a soft key.
        Command ok = new Command("确认", Command.OK, 1);
        try {
            form.soundChoice.setSelectedIndex(1, true);
            form.vibrateChoice.setSelectedIndex(1, true);
            form.speedField.setString("20");
            form.commandAction(ok, form);
            assertFalse(MainMIDlet.soundOn);
            assertFalse(MainMIDlet.vibrateOn);
            assertEquals(20, MainMIDlet.gameSpeed);
            assertSame(form, MainMIDlet.display.getCurrent());
            // An empty entry and a negative one are both ignored, keeping the stored speed of 20.
            form.speedField.setString("");
            form.commandAction(ok, form);
            assertEquals(20, MainMIDlet.gameSpeed);
            form.speedField.setString("-5");
            form.commandAction(ok, form);
            assertEquals(20, MainMIDlet.gameSpeed);
        } finally {
            // Puts back the settings the other tests run with and leaves the form, even when an
            // assert above fails.
            MainMIDlet.soundOn = true;
            MainMIDlet.vibrateOn = true;
            MainMIDlet.gameSpeed = 30;
            form.commandAction(new Command("返回", Command.BACK, 1), form);
        }
        // Waits for the canvas to show again after the form's back command.
        Phone.start();
    }

    @Test
    public void aboutOpensFromTheMenuAndAnyKeyReturns() {
        Phone.menu(MissionCanvas.helpButton);
        assertEquals(3, MainMIDlet.canvas.screen);
        // Any key, here '7', leaves the about screen for the main menu.
        Phone.key('7');
        assertEquals(0, MainMIDlet.canvas.screen);
    }

    @Test
    public void exitSavesTheProgressFlagsWhichTheNextStartReadsBack() throws Exception {
        Phone.openMission(2);
        // Solving mission 2 sets bit 2 of byte 0, which is why the saved first byte must have its
        // value 4 bit set.
        MissionCanvas.setStage(3);
        // Reaches the MIDlet's private players array by reflection to empty its second slot; exit
        // must still save.
        Field players = MainMIDlet.class.getDeclaredField("players");
        players.setAccessible(true);
        // as on a device that could not create the second tune's player
        ((Player[]) players.get(null))[1] = null;
        Phone.menu(MissionCanvas.exitButton);
        // Waiting for instance to turn null ensures the record is read only after the exit has
        // finished.
        Phone.waitFor("the MIDlet to quit", () -> MainMIDlet.instance == null);
        // The emulator keeps RMS in memory, so the store survives within this JVM; record 1 holds
        // the progress bytes.
        RecordStore store = RecordStore.openRecordStore("JDweep", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // A fresh MIDlet reads the record back into progressBits and opens on the main menu.
        new MainMIDlet().startApp();
        MissionCanvas restarted = Phone.start();
        assertEquals(4, saved[0] & 4);
        assertArrayEquals(saved, (byte[]) Phone.get("progressBits"));
        assertEquals(0, restarted.screen);
    }
}

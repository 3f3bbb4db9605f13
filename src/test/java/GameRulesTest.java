/*
 * Checks the game's rules one call at a time: path finding, how tiles and the hero react to items
 * and beams, mission loading, progress bits and inventory filling. Before each test the loop is
 * paused from the main menu, and the board rows, inventory, progress bytes, stage and mission
 * index are copied. Afterwards these are put back and the loop resumed, so the shared game the job
 * tests drive is left as it was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called directly while the game loop is paused, as it is while the
 * canvas is hidden; the board, inventory and flags are put back afterwards.
 */
public class GameRulesTest {
    /**
     * Copies of the twelve board rows, so that a test which swaps in new rows, as clearBoard does,
     * can be undone.
     */
    private Tile[][] tiles = new Tile[12][];
    private int[] inventory;
    private byte[] progress;
    private int stage;
    private int missionIndex;

    @Before
    public void pauseGame() {
        Phone.toMenu();
        // A frame still running on the main menu touches none of this.
        MainMIDlet.canvas.hideNotify();
        // Each row array is cloned, but the tile objects in it are shared, so the tests build
        // their own tiles before changing any.
        for (int r = 0; r < 12; r++) {
            tiles[r] = MissionCanvas.tiles[r].clone();
        }
        inventory = MissionCanvas.inventory.clone();
        progress = ((byte[]) Phone.get("progressBits")).clone();
        stage = MissionCanvas.stage;
        missionIndex = MissionCanvas.missionIndex;
    }

    @After
    public void resumeGame() throws Exception {
        for (int r = 0; r < 12; r++) {
            MissionCanvas.tiles[r] = tiles[r];
        }
        // Copies back into the game's existing arrays, keeping the objects that the game and
        // Phone.get refer to.
        System.arraycopy(inventory, 0, MissionCanvas.inventory, 0, 9);
        System.arraycopy(progress, 0, (byte[]) Phone.get("progressBits"), 0, progress.length);
        MissionCanvas.stage = stage;
        MissionCanvas.missionIndex = missionIndex;
        // setStage may have opened the popup; it is closed before the loop resumes.
        setListOpen(false);
        MainMIDlet.canvas.showNotify();
    }

    private static void setListOpen(boolean open) throws Exception {
        Field field = MissionCanvas.class.getDeclaredField("listOpen");
        field.setAccessible(true);
        field.setBoolean(null, open);
    }

    private static void clearBoard() {
        for (int r = 0; r < 12; r++) {
            MissionCanvas.tiles[r] = new Tile[10];
        }
    }

    private static Vector path(int startRow, int startCol, int targetRow, int targetCol) {
        Vector path = new Vector();
        // A leftover element: the asserts below pass only if findPath empties the vector before
        // filling it.
        path.addElement("left over from an earlier call");
        new PathFinder().findPath(startRow, startCol, targetRow, targetCol, path);
        return path;
    }

    @Test
    public void pathFinderGoesAroundTilesAndGivesNoPathToItselfOrWithNoRoute() {
        clearBoard();
        // A stone wall across row 5, columns 0 to 8, leaves column 9 as the only gap in the
        // ten-column board, so the path from row 2 to row 8 must detour.
        for (int c = 0; c < 9; c++) {
            MissionCanvas.tiles[5][c] = new Tile(36, 5, c);
        }
        Vector path = path(2, 1, 8, 1);
        PathNode first = (PathNode) path.firstElement();
        PathNode last = (PathNode) path.lastElement();
        assertEquals(2, first.row);
        assertEquals(1, first.col);
        assertEquals(8, last.row);
        assertEquals(1, last.col);
        // Each step moves to one of the eight neighbours, lands on an empty cell and adds 10 to
        // the cost for a straight step or 14 for a diagonal one.
        for (int i = 1; i < path.size(); i++) {
            PathNode from = (PathNode) path.elementAt(i - 1);
            PathNode to = (PathNode) path.elementAt(i);
            assertTrue(Math.abs(to.row - from.row) <= 1 && Math.abs(to.col - from.col) <= 1);
            assertTrue("path crosses a tile", MissionCanvas.isCellEmpty(to.row, to.col));
            assertEquals(from.cost + (to.row != from.row && to.col != from.col ? 14 : 10), to.cost);
        }

        // A start equal to the target gives an empty path, not a one-cell one.
        assertEquals(0, path(2, 1, 2, 1).size());

        // Eight stones around row 1, col 1 seal the start in, so there is no route and the path
        // comes back empty.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (r != 1 || c != 1) {
                    MissionCanvas.tiles[r][c] = new Tile(36, r, c);
                }
            }
        }
        assertEquals(0, path(1, 1, 8, 8).size());
    }

    @Test
    public void fansAndLasersTurnBothWaysAndWrapAndMirrorsSwap() {
        // Item 7 steps a fan one type up and item 8 one down, wrapping within 26 to 29: 26 goes to
        // 27, then 27 to 26 to 29, then 29 back to 26.
        Tile fan = new Tile(26, 3, 3);
        assertTrue(fan.apply(7));
        assertEquals(27, fan.type);
        assertTrue(fan.apply(8));
        assertTrue(fan.apply(8));
        assertEquals(29, fan.type);
        assertTrue(fan.apply(7));
        assertEquals(26, fan.type);

        // Lasers wrap within 30 to 33 the same way: 33 plus one gives 30, and 30 minus one gives
        // 33.
        Tile laser = new Tile(33, 3, 3);
        assertTrue(laser.apply(7));
        assertEquals(30, laser.type);
        assertTrue(laser.apply(8));
        assertEquals(33, laser.type);

        // Mirrors swap between 34 and 35 whichever of the two items is used.
        Tile mirror = new Tile(34, 3, 3);
        assertTrue(mirror.apply(8));
        assertEquals(35, mirror.type);
        assertTrue(mirror.apply(7));
        assertEquals(34, mirror.type);
    }

    @Test
    public void stonesSpentTilesAndMirrorsRefuseAndBombsArmAndDisarm() {
        // A stone refuses items 4 to 8 and 64, and keeps state 0.
        Tile stone = new Tile(36, 3, 3);
        for (int item = 4; item <= 8; item++) {
            assertFalse(stone.apply(item));
        }
        assertFalse(stone.apply(64));
        assertEquals(0, stone.state);

        // A fan with a non-zero state counts as spent and refuses every item, keeping its type and
        // state.
        Tile spent = new Tile(26, 3, 3);
        spent.state = 1;
        assertFalse(spent.apply(7));
        assertFalse(spent.apply(6));
        assertFalse(spent.apply(64));
        assertEquals(26, spent.type);
        assertEquals(1, spent.state);

        Tile mirror = new Tile(35, 3, 3);
        assertFalse(mirror.apply(64));
        assertEquals(0, mirror.state);

        // An unarmed bomb refuses item 4; item 5 arms it to state 3 and cannot arm it again, and
        // item 4 then disarms it to 0.
        Tile bomb = new Tile(25, 3, 3);
        assertFalse(bomb.apply(4));
        assertTrue(bomb.apply(5));
        assertEquals(3, bomb.state);
        assertFalse(bomb.apply(5));
        assertTrue(bomb.apply(4));
        assertEquals(0, bomb.state);

        // A new type 30 laser starts in state 3; item 6 moves it to state 2 once and is refused
        // after that.
        Tile laser = new Tile(30, 3, 3);
        assertFalse(laser.apply(64));
        assertEquals(3, laser.state);
        assertTrue(laser.apply(6));
        assertEquals(2, laser.state);
        assertFalse(laser.apply(6));
    }

    private static Hero hero(int state) {
        Hero hero = new Hero();
        // placeAt takes row then column, row 4 and col 2 here, as the pixel position set below
        // shows.
        hero.placeAt(4, 2);
        hero.state = state;
        return hero;
    }

    @Test
    public void heroTakesItemsByState() {
        // Each pair is a state before and after. Item 4 turns 0 and 3 into 1 and refuses 1; item 5
        // turns 0 into 4, 1 into 0 and 2 into 1, and refuses 3. apply returns true exactly when
        // the state changes.
        int[][] four = {{0, 1}, {1, 1}, {3, 1}};
        int[][] five = {{0, 4}, {1, 0}, {2, 1}, {3, 3}};
        for (int[] pair : four) {
            Hero hero = hero(pair[0]);
            assertEquals("state " + pair[0], pair[0] != pair[1], hero.apply(4));
            assertEquals(pair[1], hero.state);
        }
        for (int[] pair : five) {
            Hero hero = hero(pair[0]);
            assertEquals("state " + pair[0], pair[0] != pair[1], hero.apply(5));
            assertEquals(pair[1], hero.state);
        }
        // Item 9 changes nothing.
        assertFalse(hero(0).apply(9));

        Hero climbing = hero(3);
        // A climbing hero off the grid at x 38, y 73 lands on row 5, col 2 when given item 4: x
        // becomes 32 and y becomes 80.
        climbing.setRefPixelPosition(2 * 16 + 6, 4 * 16 + 9);
        climbing.apply(4);
        assertEquals(2 * 16, climbing.getRefPixelX());
        assertEquals(5 * 16, climbing.getRefPixelY());
    }

    @Test
    public void hitByBeamStopsAWalkIgnoresAClimbAndKillsOtherwise() {
        // Each pair is a state before and after a beam hit: 1 goes to 0, 3 is unchanged, and 0, 2
        // and 4 all end in 4.
        int[][] states = {{0, 4}, {1, 0}, {2, 4}, {3, 3}, {4, 4}};
        for (int[] pair : states) {
            Hero hero = hero(pair[0]);
            hero.hitByBeam();
            assertEquals("state " + pair[0], pair[1], hero.state);
        }
    }

    @Test
    public void loadMissionFindsALaterMissionPastEarlierOnes() throws Exception {
        // loadMission is private, so it is reached by reflection; loading mission 2 must skip past
        // the data of missions 0 and 1.
        Method load = MissionCanvas.class.getDeclaredMethod("loadMission", int.class);
        load.setAccessible(true);
        load.invoke(MainMIDlet.canvas, 2);
        assertEquals("Fan Ride", MissionCanvas.missionTitle);
        assertEquals(1, MissionCanvas.backgroundIndex);
        assertEquals(1, MissionCanvas.startRow);
        assertEquals(1, MissionCanvas.startCol);
        assertEquals(1, MissionCanvas.cellTypes[1][4]);
        assertEquals(2, MissionCanvas.cellTypes[6][8]);
        assertEquals(27, MissionCanvas.tiles[1][3].type);
        assertArrayEquals(new int[] {4, 5, 0, 0, 0, 0, 0, 0, 0}, MissionCanvas.inventory);
    }

    @Test
    public void solvingSetsBitNModEightOfByteNDivEightOnlyWhenTheStageChanges() throws Exception {
        byte[] progress = (byte[]) Phone.get("progressBits");
        // Starting from stage 1 makes the following setStage(3) a change.
        MissionCanvas.setStage(1);
        setListOpen(false);
        // Mission 13 maps to byte 13 / 8 = 1 and bit 13 % 8 = 5, so progress[1] becomes 32.
        MissionCanvas.missionIndex = 13;
        progress[1] = 0;
        MissionCanvas.setStage(3);
        assertEquals(1 << 5, progress[1]);
        assertTrue((Boolean) Phone.get("listOpen"));

        setListOpen(false);
        progress[1] = 0;
        // Setting stage 3 again is no change, so no bit is set and no popup opens; going from 3 to
        // 2 opens the popup, and 2 to 2 does not.
        MissionCanvas.setStage(3);
        assertEquals(0, progress[1]);
        assertFalse((Boolean) Phone.get("listOpen"));
        MissionCanvas.setStage(2);
        assertTrue((Boolean) Phone.get("listOpen"));
        setListOpen(false);
        MissionCanvas.setStage(2);
        assertFalse((Boolean) Phone.get("listOpen"));
    }

    @Test
    public void inventoryFillsTheFirstFreeSlotAndRefusesWhenFull() {
        // With all nine slots filled, addToInventory refuses and slot 8 keeps its 18.
        for (int i = 0; i < 9; i++) {
            MissionCanvas.inventory[i] = 10 + i;
        }
        assertFalse(MissionCanvas.addToInventory(7));
        assertEquals(18, MissionCanvas.inventory[8]);
        // With slots 3 and 6 both free, the item goes to slot 3, the lower one.
        MissionCanvas.inventory[6] = 0;
        MissionCanvas.inventory[3] = 0;
        assertTrue(MissionCanvas.addToInventory(7));
        assertEquals(7, MissionCanvas.inventory[3]);
        assertEquals(0, MissionCanvas.inventory[6]);
    }
}

/*
 * Checks how the train moves on its own. Each test puts a fresh 7 by 7 grid, every cell -1, into
 * MainCanvas's static grid and sets pieces by code. run ticks a new Train of the shared canvas
 * until it crashes, arrives or stands on a chosen cell. exit lays short feeder tracks so the train
 * enters a piece from each side, then reads the side it leaves from the cell it heads for next.
 */
package daltenor;

import static daltenor.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The train's rules, driven tick by tick on a Train of the running canvas over a grid set by
 * reflection, while the game itself waits at the menu.
 */
public class TrainRulesTest {
    /**
     * Train phase codes used by the asserts. GameTest's arrive also waits for phase 5.
     */
    private static final byte CRASHING = 0, ARRIVING = 5;
    /**
     * The same array object is set into MainCanvas, so writing to it here changes the grid the
     * Train reads.
     */
    private byte[][] grid;

    @BeforeClass
    public static void start() throws Exception {
        launchToMenu();
    }

    @Before
    public void emptyGrid() throws Exception {
        grid = new byte[7][7];
        for (byte[] row : grid) {
            // -1 marks an empty cell, which GameTest also sees after a blast.
            java.util.Arrays.fill(row, (byte) -1);
        }
        set(MainCanvas.class, "grid", grid);
    }

    /** Spawns a train at col, row and ticks it until it crashes, arrives or stands on the cell. */
    private static MainCanvas.Train run(int col, int row, int stopRow, int stopCol) throws Exception {
        // An inner-class instance bound to the shared canvas, kept apart from the game's own
        // train.
        MainCanvas.Train train = canvas.new Train();
        train.spawn(col, row);
        // The 1000-tick cap ends the loop if the train never stops. Passing -1, -1 as the stop
        // cell never matches, so then only the phase ends the run.
        for (int tick = 0; tick < 1000 && train.phase != CRASHING && train.phase != ARRIVING; tick++) {
            // The cell is checked before update, so the train is returned while standing on the
            // stop cell with its next cell already chosen.
            if (number(train, "cellRow") == stopRow && number(train, "cellCol") == stopCol) {
                break;
            }
            train.update();
        }
        return train;
    }

    /** Where the train leaves piece after entering it from side: L, R, U or D, or x for a crash. */
    private String exit(int piece, char side) throws Exception {
        emptyGrid();
        int row;
        int col = 1;
        // 'L' feeds row 3 straight from piece 10. 'T' runs along row 1 and turns down through
        // piece 4, entering row 2 from above. 'B' runs along row 5 and turns up through piece 3,
        // entering row 4 from below. The default, used for 'R', runs along row 1, turns down at
        // column 2 with 4 and back left with 3, entering row 2, column 1 from the right.
        switch (side) {
            case 'L':
                row = 3;
                grid[3][0] = 10;
                break;
            case 'T':
                row = 2;
                grid[1][0] = 10;
                grid[1][1] = 4;
                break;
            case 'B':
                row = 4;
                grid[5][0] = 10;
                grid[5][1] = 3;
                break;
            default:
                row = 2;
                grid[1][0] = 10;
                grid[1][1] = 0;
                grid[1][2] = 4;
                grid[2][2] = 3;
        }
        grid[row][col] = (byte) piece;
        // The train starts on piece 10 at column 0 of the feeder's first row.
        int spawnRow = side == 'L' ? 3 : side == 'B' ? 5 : 1;
        MainCanvas.Train train = run(0, spawnRow, row, col);
        if (train.phase == CRASHING) {
            return "x";
        }
        assertEquals(row, number(train, "cellRow"));
        // The side is read from the next cell. For example, nextRow 3 from row 2 gives down = 1,
        // so D.
        int down = number(train, "nextRow") - row;
        int right = number(train, "nextCol") - col;
        return down > 0 ? "D" : down < 0 ? "U" : right > 0 ? "R" : "L";
    }

    @Test
    public void eachPieceRoutesTheTrainFromEachSide() throws Exception {
        // entered from the left, the top, the bottom and the right
        String[] expected = {
            "0 R x x L", "1 x D U x", "2 x x R D", "3 U L x x", "4 D x L x", "5 x R x U",
            "6 D R L U", "7 U L R D", "8 R D U L", "9 R x x L", "10 R x x L", "11 R x x L",
            "12 x x x x", "13 x x x x", "14 x x x x", "15 x x x x", "16 x x x x", "17 x x x x",
            "20 x x x x"};
        // Each line lists a piece, then its exits when entered from the left, top, bottom and
        // right. For example, piece 6 entered from the top leaves right. Pieces 9, 10 and 11 run
        // only between left and right, and 12 to 17 and 20 take a train from no side.
        for (String line : expected) {
            int piece = Integer.parseInt(line.split(" ")[0]);
            String seen = piece + " " + exit(piece, 'L') + " " + exit(piece, 'T') + " "
                    + exit(piece, 'B') + " " + exit(piece, 'R');
            assertEquals(line, seen);
        }
    }

    @Test
    public void leavingTheGridArrivesOnlyFromTheStation() throws Exception {
        // Row 3 is laid from 10 to the station 11. Leaving the right edge through 11 arrives, but
        // leaving through 9, which also runs left to right, crashes.
        grid[3][0] = 10;
        for (int col = 1; col < 6; col++) {
            grid[3][col] = 0;
        }
        grid[3][6] = 11;
        assertEquals(ARRIVING, run(0, 3, -1, -1).phase);
        grid[3][6] = 9;
        assertEquals(CRASHING, run(0, 3, -1, -1).phase);

        // A station on the left edge: 4 turns the train down, 3 turns it left into 11 at row 2,
        // column 0, and the train leaves the left edge and arrives.
        emptyGrid();
        grid[1][0] = 10;
        grid[1][1] = 4;
        grid[2][1] = 3;
        grid[2][0] = 11;
        assertEquals("the station on the left", ARRIVING, run(0, 1, -1, -1).phase);
        // Piece 1 carries the train from top to bottom, so column 1 from row 2 to row 6 leads off
        // the bottom edge, and that crashes.
        grid[2][1] = 1;
        grid[3][1] = 1;
        grid[4][1] = 1;
        grid[5][1] = 1;
        grid[6][1] = 1;
        assertEquals("off the bottom", CRASHING, run(0, 1, -1, -1).phase);
    }

    @Test
    public void itemsArePickedUpAtTheirOwnCell() throws Exception {
        // As the asserts below show, the item at arguments 5, 3 sits at column 5, row 3 on the
        // track. The mirrored item, at column 3, row 5, is off the track, which catches a swapped
        // row and column.
        Cursor onTrack = new Cursor();
        onTrack.place(1, 5, 3, false);
        Cursor mirrored = new Cursor();
        mirrored.place(1, 3, 5, false);
        grid[3][0] = 10;
        // The track grows by one cell per pass, and each run stops the train on the newest cell,
        // so collision is checked at every column from 1 to 6.
        for (int col = 1; col < 7; col++) {
            grid[3][col] = 0;
            MainCanvas.Train train = run(0, 3, 3, col);
            assertEquals(col == 5, train.collidesWith(onTrack));
            assertFalse(train.collidesWith(mirrored));
        }
    }

    @Test
    public void everyBoardHasItsStationOnTheLeftOrRightEdge() throws Exception {
        call(canvas, "initGame");
        // Loads each of the three missions' nine boards through resetMission, which replaces the
        // static grid. Each board must hold exactly one station, in column 0 or 6.
        for (byte mission = 0; mission < 3; mission++) {
            for (byte board = 0; board < 9; board++) {
                set(MainCanvas.class, "missionIndex", mission);
                set(MainCanvas.class, "subMissionIndex", board);
                call(canvas, "resetMission");
                byte[][] layout = (byte[][]) get(MainCanvas.class, "grid");
                int stations = 0;
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        if (layout[row][col] == 11) {
                            stations++;
                            assertTrue("mission " + mission + " board " + board, col == 0 || col == 6);
                        }
                    }
                }
                assertEquals(1, stations);
            }
        }
    }
}

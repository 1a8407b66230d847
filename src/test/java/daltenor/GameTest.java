/*
 * Plays the real game with key presses and reflection, from opening menu item 0 to the win or lose
 * screen. One launch serves every test, so atTheMenu undoes what a test left behind: it pauses a
 * running game, restores item 0 and competitive mode, and empties the score store. The helpers
 * move the tray and grid cursors one key at a time. They drive the train directly while holding
 * the canvas lock, so the game's own tick cannot move it between steps. endsOn waits out the end
 * screen and the return to the menu, after which storedScores shows what was saved.
 */
package daltenor;

import static daltenor.GameConstants.*;
import static daltenor.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game, from a new game at the menu to its end. */
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        launchToMenu();
    }

    /** Each test starts at the menu on 开始游戏, with no game running and no score stored. */
    @Before
    public void atTheMenu() throws Exception {
        // The left soft key pauses a running game back to the menu, as
        // pauseAndHideKeepTheBoardForContinue shows.
        if (MainCanvas.state == GAME) {
            press(KEY_SOFT_LEFT);
        }
        until("the menu", () -> MainCanvas.state == MENU, 5000);
        // While a game is paused, item 0 reads 继续游戏. Writing the literal back keeps assertSame
        // working, since equal string literals are one interned object in the JVM.
        MainCanvas.menuItems[0] = "开始游戏";
        set(MainCanvas.class, "menuIndex", (byte) 0);
        set(MainCanvas.class, "competitiveMode", true);
        // Opening with create true makes sure the store exists, because deleteRecordStore throws
        // RecordStoreNotFoundException for a missing one.
        RecordStore.openRecordStore("score", true).closeRecordStore();
        RecordStore.deleteRecordStore("score");
    }

    private static byte[][] grid() throws Exception {
        return (byte[][]) get(MainCanvas.class, "grid");
    }

    private static byte[] tray() throws Exception {
        return (byte[]) get(MainCanvas.class, "tray");
    }

    private static MainCanvas.Train train() throws Exception {
        return (MainCanvas.Train) get(canvas, "train");
    }

    /** Opens menu item 0 and returns the states passed on the way to the board. */
    private static List<Byte> newGame() throws Exception {
        List<Byte> states = new ArrayList<>();
        press(KEY_SOFT_LEFT);
        until("the board", () -> {
            // A state is added only when it differs from the last one added, so the list holds the
            // distinct states passed through, not one entry per poll.
            if (states.isEmpty() || states.get(states.size() - 1) != MainCanvas.state) {
                states.add(MainCanvas.state);
            }
            return MainCanvas.state == GAME;
        }, 5000);
        return states;
    }

    /** Moves the tray cursor to slot, takes its piece and puts it at row, col. */
    private static void place(int slot, int row, int col) throws Exception {
        // No time limit here: slot must be a tray slot the cursor can reach, or the loop keeps
        // pressing.
        while (MainCanvas.trayCursor != slot) {
            press(MainCanvas.trayCursor < slot ? KEY_RIGHT : KEY_LEFT);
        }
        // '1' takes the piece under the tray cursor and starts placing; '3' below drops it at the
        // grid cursor.
        press('1');
        // The grid cursor is walked row first, then column, one cell per key.
        while (number(canvas, "gridRow") != row) {
            press(number(canvas, "gridRow") < row ? KEY_DOWN : KEY_UP);
        }
        while (number(canvas, "gridCol") != col) {
            press(number(canvas, "gridCol") < col ? KEY_RIGHT : KEY_LEFT);
        }
        press('3');
    }

    /**
     * As a player would: lays a left-right piece (0, or the crossing 8) at row 3, col from the
     * tray, first putting slot 0 on the next junk cell, off row 3, until one comes.
     */
    private static void layStraight(int col, int[] junk) throws Exception {
        while (true) {
            byte[] tray = tray();
            for (int slot = 0; slot < 3; slot++) {
                // As TrainRulesTest's table shows, pieces 0 and 8 both carry a train entering from
                // the left out to the right, so either one extends row 3.
                if (tray[slot] == 0 || tray[slot] == 8) {
                    place(slot, 3, col);
                    return;
                }
            }
            // Junk fills rows in order of distance from row 3, seven cells to a row. For example,
            // junk[0] = 9 gives row rowsNearest[1] = 2 and column 9 % 7 = 2. Six rows allow at
            // most 42 junk cells.
            int[] rowsNearest = {4, 2, 5, 1, 6, 0};
            place(0, rowsNearest[junk[0] / 7], junk[0]++ % 7);
        }
    }

    /** Drives the running train tick by tick to leave the grid from the station. */
    private static void arrive() throws Exception {
        // Holding the canvas lock, as until does, keeps the game's tick from running between these
        // steps.
        synchronized (canvas) {
            byte[][] grid = grid();
            int row = 0;
            // Finds the row whose last column holds piece 11, the station.
            while (grid[row][6] != 11) {
                row++;
            }
            MainCanvas.Train train = train();
            // spawn takes column and then row, so the train starts at column 5, next to the
            // station.
            train.spawn(5, row);
            // Phase 5 is arriving, as in TrainRulesTest. The 200-tick cap ends the loop if it
            // never arrives.
            for (int tick = 0; tick < 200 && train.phase != 5; tick++) {
                train.update();
            }
        }
    }

    /** Waits for the win or lose screen, then for the menu, where 开始游戏 shows again. */
    private static void endsOn(byte screen, long ms) throws Exception {
        until("screen " + screen, () -> MainCanvas.state == screen, ms);
        until("the menu", () -> MainCanvas.state == MENU, 3000);
        // assertSame passes only because the game writes back the same interned literal.
        assertSame("开始游戏", MainCanvas.menuItems[0]);
    }

    private static void loseByTime() throws Exception {
        set(canvas, "gameTicks", 1800);
        endsOn(LOSE, 3000);
    }

    @Test
    public void newGameShowsTheIntroThenTheFirstBoard() throws Exception {
        // State 4 has no name in Phone. It comes between the menu and INTRO (15), which leads to
        // GAME (5).
        assertEquals("[4, 15, 5]", newGame().toString());
        byte[][] grid = grid();
        // The first board's row 3 runs from piece 10 at column 0 to the station, piece 11, at
        // column 6.
        assertEquals(10, grid[3][0]);
        assertEquals(11, grid[3][6]);
        Cursor item = ((Cursor[]) get(canvas, "items"))[0];
        assertEquals(1, item.active);
        assertEquals(3, item.col);
        assertEquals(3, item.row);
        for (byte piece : tray()) {
            assertTrue(piece >= 0 && piece <= 8);
        }
        assertEquals(3, number(MainCanvas.class, "spareTracks"));
        assertEquals(0, number(MainCanvas.class, "score"));
        // While a game exists, item 0 offers to continue it.
        assertSame("继续游戏", MainCanvas.menuItems[0]);
        // Pauses back to the menu, where the next test's setup expects to be.
        press(KEY_SOFT_LEFT);
    }

    @Test
    public void buildTrackPlacesRefusesCancelsAndBlasts() throws Exception {
        newGame();
        press(KEY_RIGHT, KEY_RIGHT, KEY_RIGHT);
        assertEquals(2, MainCanvas.trayCursor);
        // '7' steps the tray cursor left, like KEY_LEFT.
        press('7');
        assertEquals(1, MainCanvas.trayCursor);
        byte piece = tray()[1];
        // Takes the piece in slot 1 and moves the grid cursor so that the '3' below drops it at
        // row 2, column 2.
        press('1', '8', '8', '9', '9');
        assertEquals(true, get(canvas, "placingTrack"));
        press('3');
        assertEquals(piece, grid()[2][2]);
        assertEquals(false, get(canvas, "placingTrack"));

        // tray() returns the canvas's own array, so it is cloned here; comparing with the same
        // array later would always pass.
        byte[] tray = tray().clone();
        press('1', '8', '7', '7', '1');
        assertEquals("a filled cell", 10, grid()[3][0]);
        assertArrayEquals(tray, tray());
        // The '3' is refused on the filled cell. The cursor then moves back to row 2, column 2,
        // and '4' ends placing without changing that cell.
        press('3', '5', '9', '9', '4');
        assertEquals(false, get(canvas, "placingTrack"));
        assertEquals("cancelled", piece, grid()[2][2]);

        press('1', '8', '9', '9', '9', '9', '2');
        assertEquals("a fixed piece", 11, grid()[3][6]);
        // The train now stands at column 2, row 2, so that cell must refuse the '2' below.
        synchronized (canvas) {
            train().spawn(2, 2);
        }
        press('5', '7', '7', '7', '7', '2');
        assertEquals("the train's cell", piece, grid()[2][2]);
        // Moving the train to column 0, row 3 frees row 2, column 2, and the next '2' empties it
        // to -1.
        synchronized (canvas) {
            train().spawn(0, 3);
        }
        press('2');
        assertEquals(-1, grid()[2][2]);
        assertEquals(0, number(MainCanvas.class, "spareTracks"));
        press('2');
        assertEquals(0, number(MainCanvas.class, "spareTracks"));
        press(KEY_SOFT_LEFT);
    }

    @Test
    public void trainRunsTheTrackTakesTheItemAndCrashesAtItsEnd() throws Exception {
        newGame();
        // A one-element array, so layStraight's count of junk cells carries over from one column
        // to the next.
        int[] junk = {0};
        for (int col = 1; col <= 3; col++) {
            layStraight(col, junk);
        }
        MainCanvas.Train train = train();
        // The train runs while the track is still being laid, so each column gets a long wait.
        for (int col = 1; col <= 3; col++) {
            int cell = col;
            until("the train at column " + col, () -> number(train, "cellCol") == cell, 40000);
        }
        // The item sits at column 3, row 3, and taking it adds 10 points.
        until("the item", () -> number(MainCanvas.class, "score") == 10, 2000);
        assertEquals(0, ((Cursor[]) get(canvas, "items"))[0].active);
        // No track is laid at column 4, so the train halts on its last piece. Its pixel position
        // must not change over ten more ticks before the loss.
        int x = number(train, "pixelX");
        int ticks = number(canvas, "gameTicks");
        until("some ticks", () -> number(canvas, "gameTicks") > ticks + 10, 5000);
        assertEquals("halted", x, number(train, "pixelX"));
        // Competitive mode stores the 10 points as the best score.
        endsOn(LOSE, 20000);
        assertEquals(10, storedScores()[0]);
    }

    @Test
    public void arrivalLeadsToTheNextBoardMissionAndTheWin() throws Exception {
        newGame();
        // arrive starts the train beside the station, so no track is needed. Each arrival adds 10
        // points and loads the next board, whose station is at row 1.
        arrive();
        until("board 2", () -> number(MainCanvas.class, "subMissionIndex") == 1, 2000);
        assertEquals(10, number(MainCanvas.class, "score"));
        assertEquals(GAME, MainCanvas.state);
        assertEquals(11, grid()[1][6]);

        set(MainCanvas.class, "subMissionIndex", (byte) 8);
        arrive();
        until("mission complete", () -> MainCanvas.state == MISSION_DONE, 2000);
        // After MISSION_DONE comes the next mission's intro, with the board index back at 0.
        until("mission 2", () -> MainCanvas.state == INTRO && number(MainCanvas.class, "missionIndex") == 1, 3000);
        assertEquals(0, number(MainCanvas.class, "subMissionIndex"));
        until("its board", () -> MainCanvas.state == GAME, 3000);

        set(MainCanvas.class, "missionIndex", (byte) 2);
        set(MainCanvas.class, "subMissionIndex", (byte) 8);
        arrive();
        endsOn(WIN, 5000);
        assertEquals(30, storedScores()[0]);
    }

    @Test
    public void boardNotFinishedInTimeIsLost() throws Exception {
        newGame();
        set(canvas, "gameTicks", 1795);
        assertEquals(GAME, MainCanvas.state);
        endsOn(LOSE, 5000);
    }

    @Test
    public void pauseAndHideKeepTheBoardForContinue() throws Exception {
        newGame();
        place(0, 2, 2);
        // Cloned for the same reason as in buildTrackPlacesRefusesCancelsAndBlasts: tray() returns
        // the live array.
        byte[] tray = tray().clone();
        int ticks = number(canvas, "gameTicks");
        press(KEY_SOFT_LEFT);
        assertEquals(MENU, MainCanvas.state);
        assertSame("继续游戏", MainCanvas.menuItems[0]);
        press(KEY_SOFT_LEFT);
        assertEquals(GAME, MainCanvas.state);
        assertTrue(grid()[2][2] >= 0);
        assertArrayEquals(tray, tray());
        // The tick count may have moved on, but it must not have been reset.
        assertTrue(number(canvas, "gameTicks") >= ticks);

        Display display = Display.getDisplay(midlet);
        // Putting another Displayable on screen hides the canvas, and the game goes to the menu
        // just as it does on a pause.
        display.setCurrent(new Form("other"));
        until("the menu", () -> MainCanvas.state == MENU, 3000);
        display.setCurrent(canvas);
        press(KEY_SOFT_LEFT);
        assertEquals(GAME, MainCanvas.state);
        assertTrue(grid()[2][2] >= 0);
        press(KEY_SOFT_LEFT);
    }

    @Test
    public void funModeGoesOnAtTheBoardReachedAndStoresNoScore() throws Exception {
        // Goes right to item 1 and opens settings. The left soft key turns competitive mode off,
        // the right soft key leaves, and KEY_LEFT returns to item 0.
        press(KEY_RIGHT, KEY_SOFT_LEFT, KEY_SOFT_LEFT, KEY_SOFT_RIGHT, KEY_LEFT);
        assertEquals(false, get(MainCanvas.class, "competitiveMode"));
        newGame();
        arrive();
        until("board 2", () -> number(MainCanvas.class, "subMissionIndex") == 1, 2000);
        arrive();
        until("board 3", () -> number(MainCanvas.class, "subMissionIndex") == 2, 2000);
        // In fun mode the loss stores no score.
        loseByTime();
        assertEquals(0, storedScores().length);
        // The next game opens at the board reached, index 2, with the score back at 0. The 9 at
        // row 3, column 2 shows that board's layout is loaded.
        newGame();
        assertEquals(2, number(MainCanvas.class, "subMissionIndex"));
        assertEquals(9, grid()[3][2]);
        assertEquals(0, number(MainCanvas.class, "score"));
        loseByTime();

        set(MainCanvas.class, "missionIndex", (byte) 2);
        set(MainCanvas.class, "subMissionIndex", (byte) 8);
        newGame();
        arrive();
        endsOn(WIN, 5000);
        newGame();
        assertEquals("a new game after the win", 0, number(MainCanvas.class, "missionIndex"));
    }
}

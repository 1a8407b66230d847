/*
 * Launches the MIDlet once and records each state change, with its time, on the way to the menu.
 * The tests then open the menu's pages: settings, help, about and high scores. Every test reaches
 * an item by counting cursor presses from item 0 and leaves with the right soft key, then presses
 * that bring the menu back to item 0. Each test therefore relies on the one before it ending
 * there. The @After waits for the menu so that a slow return does not spill into the next test.
 */
package daltenor;

import static daltenor.GameConstants.*;
import static daltenor.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The launch and the menu's pages, each left again to the menu. */
public class MenuTest {
    /**
     * Filled once by launchAndWatch. The entries at one index give a distinct state and the time
     * it was first seen, accurate to the 10 ms poll.
     */
    private static final List<Byte> launchStates = new ArrayList<>();
    private static final List<Long> launchTimes = new ArrayList<>();

    @BeforeClass
    public static void launchAndWatch() throws Exception {
        launch();
        until("the menu", () -> {
            if (launchStates.isEmpty() || launchStates.get(launchStates.size() - 1) != MainCanvas.state) {
                launchStates.add(MainCanvas.state);
                launchTimes.add(System.currentTimeMillis());
            }
            return MainCanvas.state == MENU;
        }, 10000);
    }

    @After
    public void backAtTheMenu() throws Exception {
        until("the menu", () -> MainCanvas.state == MENU, 3000);
    }

    @Test
    public void launchShowsBothSplashesThenTheMenu() throws Exception {
        // States 1 and 2 are the two splash screens, and 3 is MENU.
        assertEquals("[1, 2, 3]", launchStates.toString());
        // Each splash stays for at least 900 ms.
        assertTrue(launchTimes.get(1) - launchTimes.get(0) >= 900);
        assertTrue(launchTimes.get(2) - launchTimes.get(1) >= 900);
        assertNotNull(get(canvas, "splashImage"));
        assertSame("开始游戏", MainCanvas.menuItems[(byte) get(MainCanvas.class, "menuIndex")]);
    }

    @Test
    public void menuCyclesBothWaysAndOpensTheItemShown() throws Exception {
        // Six presses of KEY_RIGHT bring item 0 back, so the menu has six items: i % 6 gives 1, 2,
        // 3, 4, 5, 0.
        for (int i = 1; i <= 6; i++) {
            press(KEY_RIGHT);
            assertEquals(i % 6, (byte) get(MainCanvas.class, "menuIndex"));
        }
        press(KEY_LEFT);
        assertEquals(5, (byte) get(MainCanvas.class, "menuIndex"));
        // From item 5, two presses of KEY_RIGHT give 0 and then 1. Item 1 is settings.
        press(KEY_RIGHT, KEY_RIGHT, KEY_SOFT_LEFT);
        assertEquals(SETTINGS, MainCanvas.state);
        // The right soft key leaves settings at item 1, and KEY_LEFT returns to item 0.
        press(KEY_SOFT_RIGHT, KEY_LEFT);
    }

    @Test
    public void settingsToggleTheModeOnlyWhileNoGameRuns() throws Exception {
        press(KEY_RIGHT, KEY_SOFT_LEFT);
        assertEquals(SETTINGS, MainCanvas.state);
        set(MainCanvas.class, "missionIndex", (byte) 2);
        set(MainCanvas.class, "score", 40);
        press(KEY_SOFT_LEFT);
        assertEquals(false, get(MainCanvas.class, "competitiveMode"));
        assertEquals((byte) 0, get(MainCanvas.class, "missionIndex"));
        assertEquals(0, get(MainCanvas.class, "score"));
        // KEY_CENTRE switches the mode back.
        press(KEY_CENTRE);
        assertEquals(true, get(MainCanvas.class, "competitiveMode"));

        // Returns to item 0 and starts a game.
        press(KEY_SOFT_RIGHT, KEY_LEFT, KEY_SOFT_LEFT);
        until("the board", () -> MainCanvas.state == GAME, 5000);
        // Pauses the game, then reopens settings while the game still exists. There, neither key
        // changes the mode.
        press(KEY_SOFT_LEFT, KEY_RIGHT, KEY_SOFT_LEFT, KEY_SOFT_LEFT);
        assertEquals(SETTINGS, MainCanvas.state);
        assertEquals(true, get(MainCanvas.class, "competitiveMode"));
        press(KEY_CENTRE);
        assertEquals(true, get(MainCanvas.class, "competitiveMode"));
        press(KEY_SOFT_RIGHT, KEY_LEFT);
        // The paused game left item 0 reading 继续游戏. The other tests expect 开始游戏.
        MainCanvas.menuItems[0] = "开始游戏";
    }

    @Test
    public void helpScrollsWithinBounds() throws Exception {
        // Item 2 is help.
        press(KEY_RIGHT, KEY_RIGHT, KEY_SOFT_LEFT);
        assertEquals(HELP, MainCanvas.state);
        // KEY_UP at offset 0 keeps the offset at 0.
        press(KEY_UP);
        assertEquals(0, (byte) get(MainCanvas.class, "scrollOffset"));
        press(KEY_DOWN, KEY_DOWN);
        assertEquals(2, (byte) get(MainCanvas.class, "scrollOffset"));
        press(KEY_UP);
        assertEquals(1, (byte) get(MainCanvas.class, "scrollOffset"));
        // Leaves help, then steps back from item 2 to item 0.
        press(KEY_SOFT_RIGHT, KEY_LEFT, KEY_LEFT);
    }

    @Test
    public void aboutScrollsWithinBounds() throws Exception {
        // Three presses of KEY_LEFT from item 0 give 5, 4 and 3. Item 3 is about.
        press(KEY_LEFT, KEY_LEFT, KEY_LEFT, KEY_SOFT_LEFT);
        assertEquals(ABOUT, MainCanvas.state);
        assertEquals(0, (byte) get(MainCanvas.class, "scrollOffset"));
        // One press per credit line is more than the page can scroll, so the loop reaches the
        // lowest position.
        for (int i = 0; i < GameConstants.creditText.length; i++) {
            press(KEY_DOWN);
        }
        // The largest offset is seven less than the number of credit lines; with 20 lines, for
        // example, it stops at 13.
        assertEquals(GameConstants.creditText.length - 7, (byte) get(MainCanvas.class, "scrollOffset"));
        press(KEY_SOFT_RIGHT, KEY_RIGHT, KEY_RIGHT, KEY_RIGHT);
    }

    @Test
    public void highScoresShowTheRankedFive() throws Exception {
        RecordStore store = RecordStore.openRecordStore("score", true);
        for (int score : new int[] {300, 90, 70, 20, 10}) {
            // Each record is a four-byte big-endian int, the layout storedScores decodes. For
            // example, 300 is written as {0, 0, 1, 44}.
            store.addRecord(new byte[] {0, 0, (byte) (score >> 8), (byte) score}, 0, 4);
        }
        store.closeRecordStore();
        // Two presses of KEY_LEFT from item 0 give 5 and 4. Item 4 is high scores.
        press(KEY_LEFT, KEY_LEFT, KEY_SOFT_LEFT);
        assertEquals(HIGH_SCORE, MainCanvas.state);
        assertArrayEquals(new int[] {300, 90, 70, 20, 10}, (int[]) get(canvas, "highScores"));
        press(KEY_SOFT_RIGHT, KEY_RIGHT, KEY_RIGHT);
        // The in-memory store lasts for the whole JVM, so it is deleted here.
        RecordStore.deleteRecordStore("score");
    }
}

/*
 * Stores scores through the canvas's private saveScores, which ranks the static score into five
 * records, and checks their descending order, how ties rank and the cut-off. Leaving from the last
 * menu item must then store the current score the same way before the MIDlet ends.
 */
package daltenor;

import static daltenor.GameConstants.*;
import static daltenor.Phone.*;
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit saves the score into the ranked five, then ends the MIDlet. */
public class ExitTest {

    /**
     * saveScores reads the static score field, so the field is set before the call.
     */
    private static void saveScore(int score) throws Exception {
        set(MainCanvas.class, "score", score);
        call(canvas, "saveScores");
    }

    @Test
    public void exitSavesTheScoreByRankThenEnds() throws Exception {
        launchToMenu();
        saveScore(50);
        saveScore(30);
        saveScore(40);
        assertArrayEquals(new int[] {50, 40, 30, 0, 0}, storedScores());
        saveScore(40);
        assertArrayEquals("a tie ranks below", new int[] {50, 40, 40, 30, 0}, storedScores());
        saveScore(60);
        assertArrayEquals(new int[] {60, 50, 40, 40, 30}, storedScores());
        // With all five places full and 30 last, a new 30 ranks below the stored one and 20 is
        // lower still, so neither is kept.
        saveScore(30);
        saveScore(20);
        assertArrayEquals("a lower score is not stored", new int[] {60, 50, 40, 40, 30}, storedScores());

        set(MainCanvas.class, "score", 45);
        // KEY_LEFT wraps from item 0 to item 5, whose soft key ends the MIDlet.
        press(KEY_LEFT, KEY_SOFT_LEFT);
        until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertArrayEquals(new int[] {60, 50, 45, 40, 40}, storedScores());
        // Removed so that no score carries over into other classes sharing the in-memory store.
        RecordStore.deleteRecordStore("score");
    }
}

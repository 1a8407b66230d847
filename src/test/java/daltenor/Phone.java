/*
 * Shared by every test class. launch starts MicroEmulator with an in-memory record store and takes
 * the running MIDlet and, by reflection, its canvas; midlet and canvas must be set before until or
 * press is used. until evaluates its condition while holding the canvas lock. press waits first
 * for the key to pass through the display's serial queue, then for the game to clear pendingKey.
 * get, set, number and call reach private members declared on the owner's own class. storedScores
 * decodes the score records the game writes.
 */
package daltenor;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator, in-process and headless as the phone
 * does, presses its keys and reads the canvas. The game ticks every 200 ms, so waits poll its
 * state instead of sleeping.
 */
final class Phone {
    /**
     * State codes for MainCanvas.state. They must equal the game's own values for the comparisons
     * in the tests to hold.
     */
    static final byte MENU = 3, GAME = 5, HELP = 6, ABOUT = 7, LOSE = 9, MISSION_DONE = 12,
            SETTINGS = 13, HIGH_SCORE = 14, INTRO = 15, WIN = 16;

    /**
     * Assigned by launch; a later launch in the same JVM replaces them.
     */
    static DalteNorMIDlet midlet;
    static MainCanvas canvas;

    private Phone() {
    }

    static void launch() throws Exception {
        // Set before MicroEmulator starts, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // --rms memory keeps records only for this JVM. Loading the MIDlet through the system
        // class loader means MainCanvas here is the same class the game runs, so the tests read
        // its static fields directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "daltenor.DalteNorMIDlet"});
        midlet = (DalteNorMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (MainCanvas) get(midlet, "canvas");
    }

    static void launchToMenu() throws Exception {
        launch();
        until("the menu", () -> MainCanvas.state == MENU, 10000);
    }

    /** Polls cond between the game's ticks until it holds, and fails after ms. */
    static void until(String what, Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Evaluating cond under the canvas lock keeps it from seeing state halfway through a
            // tick that holds the lock.
            synchronized (canvas) {
                if (cond.call()) {
                    return;
                }
            }
            // The deadline is checked only after cond fails, so a condition that holds at the last
            // poll still passes. The 10 ms sleep is far shorter than a 200 ms tick.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses each key as the phone does and waits until the game has read it. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(code);
            // callSerially runs after the events already queued, so the countdown shows keyPressed
            // was dispatched. If it takes more than 5 s, the test fails.
            CountDownLatch delivered = new CountDownLatch(1);
            display.getDisplay().callSerially(delivered::countDown);
            assertTrue(delivered.await(5, TimeUnit.SECONDS));
            // -128, the byte minimum, in pendingKey means no key is waiting. Once it is back, the
            // game has taken this key, and the next key cannot overwrite it.
            until("key " + code + " to be read", () -> (byte) get(MainCanvas.class, "pendingKey") == -128, 5000);
        }
    }

    /** Reads a field, private or not; owner is the object, or the class for a static field. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    /** Reads a numeric field as an int. */
    static int number(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    /** Calls a private method that takes no arguments. */
    static Object call(Object owner, String name) throws Exception {
        // A Class owner means a static method. getDeclaredMethod finds only methods declared on
        // that class, not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }

    private static Field field(Object owner, String name) throws Exception {
        // As in call, a Class owner means a static field, and only fields declared on that class
        // itself are found.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The five ranked scores of record store score, as the game stores them. */
    static int[] storedScores() throws Exception {
        // With create true, a missing store is created, so an empty store gives a zero-length
        // array, as the fun-mode test expects.
        RecordStore store = RecordStore.openRecordStore("score", true);
        int[] scores = new int[store.getNumRecords()];
        for (int i = 0; i < scores.length; i++) {
            // Record ids start at 1, so ids 1 to n are read in order.
            byte[] r = store.getRecord(i + 1);
            // Big-endian: {0, 0, 1, 44} gives 1 << 8 | 44 = 300.
            scores[i] = (r[0] & 0xff) << 24 | (r[1] & 0xff) << 16 | (r[2] & 0xff) << 8 | (r[3] & 0xff);
        }
        store.closeRecordStore();
        return scores;
    }
}

/*
 * Starts the MIDlet once and walks its menus with timed key presses, while the game's own thread
 * keeps running the frames. The tests run in name order from the title screen and share the screen
 * state and the Bowling record store. Besides the menus, they check a RecordStoreMap round trip,
 * string lookups out of range, a resource read capped at the buffer size, and that Exit closes the
 * store.
 */
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 1, 4, 5, 6 and 13 by keys, and the store, resource loading and string table they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    @BeforeClass
    public static void start() {
        startPhone("bowling.jad");
    }

    @Test
    public void a_startShowsTheTitleThenTheMenuOnAnyKey() {
        assertEquals(GameScreen.S_TITLE, GameScreen.state);
        assertNotNull("title image", GameScreen.images[0]);
        press('1');
        assertEquals(GameScreen.S_MENU, GameScreen.state);
        // no game to resume yet: the cursor starts on New game
        assertEquals(1, GameScreen.cursor);
        press(UP);
        press(UP);
        press(DOWN);
        // With entry 0 skipped, UP from 1 wraps to 7, UP again gives 6, and DOWN returns to 7.
        assertEquals("up from the first entry wraps to Exit", 7, GameScreen.cursor);
    }

    @Test
    public void b_soundAndVibrationTogglesAreSaved() {
        toMainMenu();
        // Kept so the test holds whichever way the toggles start.
        boolean sound = MainMIDlet.soundOn, vibration = MainMIDlet.vibrationOn;
        choose(3);
        assertEquals(GameScreen.S_SETTINGS, GameScreen.state);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(!sound, MainMIDlet.soundOn);
        assertEquals(!vibration, MainMIDlet.vibrationOn);
        RecordStoreMap saved = RecordStoreMap.open("Bowling");
        // Each toggle is saved as the text of its boolean.
        assertEquals("" + !sound, saved.get("SND"));
        assertEquals("" + !vibration, saved.get("VIB"));
        press(DOWN);
        press(FIRE);
        assertEquals(GameScreen.S_MENU, GameScreen.state);
    }

    @Test
    public void c_highScoresHelpAndAboutOpenAndGoBack() {
        toMainMenu();
        int[] states = {GameScreen.S_HIGH_SCORE, GameScreen.S_HELP, GameScreen.S_ABOUT};
        for (int i = 0; i < states.length; i++) {
            // Entries 4, 5 and 6; each screen goes back with the right soft key even after a DOWN.
            choose(4 + i);
            assertEquals(states[i], GameScreen.state);
            press(DOWN);
            press(RIGHT_SOFT);
            assertEquals(GameScreen.S_MENU, GameScreen.state);
        }
    }

    @Test
    public void d_recordStoreMapSavesAndLoadsEntries() {
        // A store of its own, so the game's keys in Bowling are left alone.
        RecordStoreMap map = RecordStoreMap.open("RoundTrip");
        map.put("DLY", "5");
        map.put("NAM", "PLAYER01");
        map.save();
        map.put("DLY", "12");
        map.save();
        map.close();
        RecordStoreMap loaded = RecordStoreMap.open("RoundTrip");
        assertEquals("a second save overwrites the first", "12", loaded.get("DLY"));
        assertEquals("PLAYER01", loaded.get("NAM"));
        assertNull(loaded.get("TOK"));
        loaded.close();
    }

    @Test
    public void e_stringLookupOutOfRangeGivesEmpty() {
        // 88 still names a string; 89 and -1 lie past either end and give an empty one.
        assertFalse(MainMIDlet.getString(88).equals(""));
        assertEquals("", MainMIDlet.getString(89));
        assertEquals("", MainMIDlet.getString(-1));
    }

    @Test(timeout = 10000)
    public void f_aResourceLargerThanTheBufferIsCutOff() throws Exception {
        // Written at the class-path root, where the resource load looks for the file.
        java.nio.file.Path big = java.nio.file.Paths.get(MenuTest.class.getResource("/").toURI()).resolve("big.b");
        java.nio.file.Files.write(big, new byte[6000]);
        try {
            // The 6000-byte file is read only up to the buffer's length, which is what the call
            // returns.
            assertEquals(MainMIDlet.buffer.length, MainMIDlet.loadResourceFile("", "big.b"));
        } finally {
            java.nio.file.Files.delete(big);
        }
    }

    @Test
    public void z_exitClosesTheStoreAndDestroysTheMidlet() throws Exception {
        toMainMenu();
        choose(7);
        assertFalse(GameScreen.running);
        assertNotSame(MainMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        // The private RecordStore answers getNumRecords with RecordStoreNotOpenException once it
        // is closed.
        java.lang.reflect.Field field = RecordStoreMap.class.getDeclaredField("store");
        field.setAccessible(true);
        try {
            ((javax.microedition.rms.RecordStore) field.get(MainMIDlet.store)).getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}

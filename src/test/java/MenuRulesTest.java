/*
 * Checks three rules. loadSplitText splits a resource into lines and gives null for a missing one.
 * A toast survives the first key and closes on the second. saveSettings and loadSettings carry
 * experience, volume and buyCounts through the ACT2_SET record store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the menu jobs: text resources skip a 6-byte header; the ACT2_SET settings record round trip. */
@RunWith(Emulator.Runner.class)
public class MenuRulesTest {
    @Test
    public void textResourcesSkipTheirSixByteHeader() throws Exception {
        Emulator.start();
        String[] help = GameScreen.loadSplitText("/help.ms");
        assertEquals("Move: arrows or 2 4 6 8", help[0]);
        // A missing resource gives null rather than an exception.
        assertNull(GameScreen.loadSplitText("/none.ms"));
    }

    @Test
    public void aKeyShowsAToastWholeBeforeAnotherClosesIt() throws Exception {
        Emulator.newGame();
        GameScreen.showMessage("Box Empty"); // most often the key comes before the toast's first paint
        Emulator.press(-5);
        assertEquals(1, Toast.list.size());
        Emulator.press(-5);
        assertEquals(0, Toast.list.size());
    }

    @Test
    public void settingsRecordRoundTrip() throws Exception {
        Emulator.start();
        GameScreen.experience = 3;
        GameScreen.volume = 40;
        GameScreen.buyCounts[0] = 1;
        GameScreen.buyCounts[9] = 7;
        call("saveSettings");
        // Each field is first changed to a different value, so the asserts show that loadSettings
        // read the values back rather than leaving them in place.
        GameScreen.experience = 0;
        GameScreen.volume = 100;
        GameScreen.buyCounts = new int[10];
        call("loadSettings");
        assertEquals(3, GameScreen.experience);
        assertEquals(40, GameScreen.volume);
        assertEquals(1, GameScreen.buyCounts[0]);
        assertEquals(7, GameScreen.buyCounts[9]);
        // a second save overwrites record 1 rather than adding one
        GameScreen.volume = 60;
        call("saveSettings");
        GameScreen.volume = 0;
        call("loadSettings");
        assertEquals(60, GameScreen.volume);
        assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("ACT2_SET", false).getNumRecords());
    }

    /**
     * Runs a private, no-argument GameScreen method by reflection; invoking with a null target
     * works only because the method is static.
     */
    private static void call(String name) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }
}

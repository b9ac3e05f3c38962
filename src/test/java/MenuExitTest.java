/*
 * Picks Exit Game from the main menu and waits for XMidlet.instance to clear. It then reads
 * MIDlet's private destroyed field by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J9: "Exit Game" ends the MIDlet through XMidlet.quit(). */
@RunWith(Emulator.Runner.class)
public class MenuExitTest {
    @Test
    public void exitGameDestroysTheMidlet() throws Exception {
        Emulator.mainMenu();
        Emulator.press(-1);
        assertEquals(5, GameScreen.mainMenu.cursor);
        Emulator.screen.keyPressed(-5);
        while (Emulator.waiting(XMidlet.instance != null));
        assertNull(XMidlet.instance);
        // The field is private to MIDlet, so setAccessible must come before getBoolean on the
        // test's midlet.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Emulator.midlet));
    }
}

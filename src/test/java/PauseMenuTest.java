import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J26, J32: the pause menu's tabs and Status page, and the System tab's entries (Save Game: SaveLoadTest; Game Setup and Help: MenuSystemTest). */
@RunWith(Emulator.Runner.class)
public class PauseMenuTest {
    /** A key once nothing (a toast, a monster's line, a script) waits on the player, since those take keys first. */
    private static void key(int code) throws Exception {
        for (int i = 0; i < 300 && !Emulator.idle(); i++)
            Emulator.frames(1);
        Emulator.press(code);
    }

    /** From play to the System tab's entry given. */
    private static void system(int entry) throws Exception {
        key(-6);
        key(-3);
        key(-2);
        assertEquals(4, GameScreen.screenState);
        for (int i = 0; i < entry; i++)
            key(-2);
        key(-5);
    }

    @Test
    public void tabsStatusAndSystemEntries() throws Exception {
        Emulator.newGame();
        key(-6);
        assertEquals(3, GameScreen.screenState);
        assertArrayEquals(new String[] {"Status", "Item", "Skills", "Task", "System"}, GameScreen.itemMenu.items);
        Emulator.frames(3); // the Status page paints the hero's figures
        key(-4);
        assertEquals(1, GameScreen.itemMenu.cursor);
        key(-7);
        assertEquals(2, GameScreen.screenState);
        assertNull(GameScreen.itemMenu);
        system(0); // Back to Game
        assertEquals(2, GameScreen.screenState);
        system(1); // Back to Town: no return script was set
        assertEquals("Can't return.", ((Toast) Toast.list.lastElement()).text);
        for (int i = 0; i < 300 && Toast.list.size() > 0; i++)
            Emulator.frames(1);
        for (int i = 0; i < 4; i++)
            key(-2); // past Save Game, Game Setup and Game Help (SaveLoadTest, MenuSystemTest)
        key(-5); // Back to Menu
        Emulator.waitState(1);
    }
}

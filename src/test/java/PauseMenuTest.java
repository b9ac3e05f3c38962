import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J26, J32, J6: the pause menu's tabs and Status page, and the System tab's entries (Save Game: SaveLoadTest; Game Setup: MenuDialogsTest). */
@RunWith(Emulator.Runner.class)
public class PauseMenuTest {
    /** From play to the System tab's entry given. */
    private static void system(int entry) throws Exception {
        // -6 opens the pause menu on Status, left from the first tab wraps to System, and down
        // enters its list (state 4).
        Emulator.key(-6);
        Emulator.key(-3);
        Emulator.key(-2);
        assertEquals(4, GameScreen.screenState);
        // Entries: 0 Back to Game, 1 Back to Town, 2 Save Game, 3 Game Setup, 4 Game Help, 5 Back
        // to Menu.
        for (int i = 0; i < entry; i++)
            Emulator.key(-2);
        Emulator.key(-5);
    }

    @Test
    public void tabsStatusAndSystemEntries() throws Exception {
        Emulator.newGame();
        Emulator.key(-6);
        assertEquals(3, GameScreen.screenState);
        assertArrayEquals(new String[] {"Status", "Item", "Skills", "Task", "System"}, GameScreen.itemMenu.items);
        Emulator.frames(2); // the Status page paints the hero's figures
        Emulator.key(-4);
        assertEquals(1, GameScreen.itemMenu.cursor);
        // -7 closes the pause menu and drops itemMenu.
        Emulator.key(-7);
        assertEquals(2, GameScreen.screenState);
        assertNull(GameScreen.itemMenu);
        system(0); // Back to Game
        assertEquals(2, GameScreen.screenState);
        system(1); // Back to Town: no return script was set
        // The refusal leaves the System list open with the cursor still on Back to Town, where the
        // next presses count from.
        assertEquals("Can't return.", ((Toast) Toast.list.lastElement()).text);
        for (int i = 0; i < 3; i++)
            Emulator.key(-2); // past Save Game and Game Setup
        Emulator.key(-5); // Game Help
        Emulator.waitState(17);
        assertEquals("Help", GameScreen.dialogInfo.title);
        // Closing Help goes back to the System list, not to play.
        Emulator.key(-5);
        assertEquals(4, GameScreen.screenState);
        // One down from Game Help is Back to Menu.
        Emulator.key(-2);
        Emulator.key(-5); // Back to Menu
        Emulator.waitState(1);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J32 entries 3 and 4: Game Setup and Game Help opened from the pause menu's System tab return to it. */
@RunWith(Emulator.Runner.class)
public class MenuSystemTest {
    @Test
    public void gameHelpFromTheSystemTab() throws Exception {
        system(4);
        Emulator.waitState(17);
        assertEquals("Help", GameScreen.dialogInfo.title);
        Emulator.press(-5);
        assertEquals(4, GameScreen.screenState);
    }

    @Test
    public void gameSetupFromTheSystemTab() throws Exception {
        system(3);
        Emulator.waitState(7);
        MusicPlayer old = GameScreen.bgmPlayer;
        Emulator.press(-5);
        assertTrue(GameScreen.autoPlay);
        // turning music on makes a new player for /b1.mid; a key pressed before it is ready is lost
        for (int i = 0; i < 100 && (GameScreen.bgmPlayer == old || GameScreen.bgmPlayer == null); i++)
            Emulator.frames(1);
        Emulator.frames(5);
        Emulator.press(-5);
        assertFalse(GameScreen.autoPlay);
        Emulator.press(-7);
        assertEquals(4, GameScreen.screenState);
    }

    /** Selects an entry of the System tab, starting a new game first when this JVM has none. */
    private static void system(int entry) throws Exception {
        if (GameScreen.party[0] == null)
            Emulator.newGame();
        if (GameScreen.screenState != 4) {
            while (GameScreen.frameCounter > 0)
                Emulator.frames(1);
            Emulator.press(-6);
            for (int i = 0; i < 4; i++)
                Emulator.press(-4);
            Emulator.press(-2);
            Emulator.waitState(4);
        }
        for (int i = 0; i < 6 && GameScreen.gameMenu.cursor != entry; i++)
            Emulator.press(-2);
        Emulator.press(-5);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Music: "Yes" at the prompt plays /b1.mid through MMAPI; arriving on a map with variable d above 50 switches to /b2.mid. This host has no sound. */
@RunWith(Emulator.Runner.class)
public class MenuMusicTest {
    @Test
    public void musicOnPlaysB1ThenB2WhenDIsAbove50() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitState(-1);
        Emulator.press(-6);
        Emulator.waitState(1);
        assertTrue(GameScreen.autoPlay);
        waitTrack("/b1.mid");
        assertNotNull(GameScreen.bgmPlayer.player);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.settle();
        assertEquals("/b1.mid", screen.currentPath);
        GameScreen.scriptLines.addElement("006d,60");
        GameScreen.scriptLines.addElement("010");
        waitTrack("/b2.mid");
        assertEquals(2, GameScreen.screenState);
    }

    private static void waitTrack(String path) throws Exception {
        while (Emulator.waiting(!path.equals(Emulator.screen.currentPath)));
        assertEquals(path, Emulator.screen.currentPath);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Music: "Yes" at the prompt plays /b1.mid through MMAPI; East Field, whose script sets variable d above 50, switches to /b2.mid, and the way back to the village to /b1.mid again. */
@RunWith(Emulator.Runner.class)
public class MenuMusicTest {
    @Test
    public void musicOnPlaysB1AndEastFieldPlaysB2() throws Exception {
        GameScreen screen = Emulator.start();
        // State -1 is the music prompt; -6 answers Yes.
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
        screen.keyPressed(-4); // east, into East Field, whose script sets d above 50
        while (Emulator.waiting(screen.currentMapId == 1));
        screen.keyReleased(-4);
        waitTrack("/b2.mid");
        Emulator.settle();
        // Pause menu, System tab, second entry: Back to Town, here set by East Field's script.
        Emulator.key(-6);
        Emulator.key(-3);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5); // Back to Town
        waitTrack("/b1.mid");
        assertEquals(1, screen.currentMapId);
    }

    private static void waitTrack(String path) throws Exception {
        while (Emulator.waiting(!path.equals(Emulator.screen.currentPath)));
        assertEquals(path, Emulator.screen.currentPath);
    }
}

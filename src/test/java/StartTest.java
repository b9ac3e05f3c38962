import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J1-J3: XMidlet starts the game, the logo, the music prompt, then the title and the main menu. */
@RunWith(Emulator.Runner.class)
public class StartTest {
    @Test
    public void startShowsLogoThenMusicPromptThenMainMenu() throws Exception {
        GameScreen screen = Emulator.start();
        // The midlet must display this same canvas instance.
        assertSame(screen, javax.microedition.lcdui.Display.getDisplay(Emulator.midlet).getCurrent());
        Emulator.waitState(-1);
        // the prompt's "No" and the banner's "Skip" stand in charWidth units from the right edge
        assertTrue(BaseCanvas.charWidth + 5 >= BaseCanvas.font.stringWidth("No"));
        assertTrue((BaseCanvas.charWidth + 2) * 2 >= BaseCanvas.font.stringWidth("Skip"));
        Emulator.press(-7);
        Emulator.waitState(1);
        assertNotNull(GameScreen.mainMenu);
        assertEquals(6, GameScreen.mainMenu.items.length);
    }
}

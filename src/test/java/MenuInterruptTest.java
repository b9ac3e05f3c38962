import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J34: another screen hiding the game (a call) pauses it in state 29; back on screen, a key resumes play. */
@RunWith(Emulator.Runner.class)
public class MenuInterruptTest {
    @Test
    public void hiddenGamePausesAndAKeyResumes() throws Exception {
        GameScreen screen = Emulator.newGame();
        Display display = Display.getDisplay(Emulator.midlet);
        // An Alert on the display hides the canvas as an incoming call would.
        display.setCurrent(new Alert("Call"));
        Emulator.waitState(29);
        display.setCurrent(screen);
        // Ten frames back on screen do not resume play; only a key does.
        Emulator.frames(10);
        assertEquals(29, GameScreen.screenState);
        Emulator.press(-5);
        assertEquals(2, GameScreen.screenState);
    }
}

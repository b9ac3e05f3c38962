/*
 * Talks to the elder and the merchant through Emulator.ask and steps through the screen states
 * their scripts open. It checks the variables they set and the item they give.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J18 and J21: FIRE next to an NPC runs its script: choice menu (32), text crawl (25), dialogue, frame picker (9). */
@RunWith(Emulator.Runner.class)
public class MapTalkTest {
    @Test
    public void talkingRunsTheNpcScriptsAndTheirScreens() throws Exception {
        Emulator.newGame();
        Emulator.ask("elder", 2);
        assertEquals(2, GameScreen.getVar("menuid"));
        Emulator.waitState(25);
        Emulator.waitState(2);
        Emulator.ask("shop", 1);
        while (Emulator.waiting(Emulator.screen.pendingEvents.size() == 0));
        Emulator.press(-5);
        Emulator.waitState(9);
        // Key -2 in the frame picker leaves wr at 2; FIRE then adds one item 1.
        Emulator.press(-2);
        assertEquals(2, GameScreen.getVar("wr"));
        int before = Emulator.count(1);
        Emulator.press(-5);
        while (Emulator.waiting(Emulator.count(1) == before));
        assertEquals(before + 1, Emulator.count(1));
        assertEquals(1, GameScreen.getVar("gift"));
    }
}

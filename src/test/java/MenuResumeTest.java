import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J4/J5: Start Game begins with /b.ms when there is no save and resumes a game saved from the System tab; Continue always starts anew. */
@RunWith(Emulator.Runner.class)
public class MenuResumeTest {
    @Test
    public void startGameResumesTheSaveAndContinueStartsANewGame() throws Exception {
        GameScreen screen = Emulator.newGame();
        assertEquals("Green Village", GameScreen.currentMapName);
        assertEquals(1, GameScreen.getVar("intro"));
        screen.keyPressed(-4);
        Emulator.frames(15);
        screen.keyReleased(-4);
        GameScreen.scriptLines.addElement("0591234");
        GameScreen.scriptLines.addElement("01712,1");
        GameScreen.scriptLines.addElement("0440");
        system(2);
        assertEquals("Save Complete!", ((Toast) Toast.list.elementAt(0)).text);
        int x = GameScreen.party[0].worldX, y = GameScreen.party[0].worldY;
        system(5);
        Emulator.waitState(1);
        Emulator.press(-5);
        settle();
        assertEquals(x, GameScreen.party[0].worldX);
        assertEquals(y, GameScreen.party[0].worldY);
        assertEquals(1234, GameScreen.gold);
        assertEquals(12, ((Effect2) GameScreen.itemList.elementAt(0)).id);
        assertEquals(1, Registry.getStatus(0));
        assertEquals(1, Registry.flagList.size());
        system(5);
        Emulator.waitState(1);
        Emulator.press(-2);
        Emulator.press(-5);
        settle();
        assertEquals(0, GameScreen.gold);
        assertEquals(0, GameScreen.itemList.size());
        assertEquals(0, Registry.getStatus(0));
        assertEquals("Green Village", GameScreen.currentMapName);
    }

    /** Frames until play takes keys again, pressing FIRE through the opening banner and dialogue. */
    private static void settle() throws Exception {
        for (int i = 0; i < 400 && !(GameScreen.screenState == 2 && Emulator.idle()); i++) {
            if (GameScreen.screenState == 15 || Toast.list.size() > 0 || Emulator.screen.pendingEvents.size() > 0)
                Emulator.press(-5);
            Emulator.frames(1);
        }
        Emulator.waitState(2);
        while (GameScreen.frameCounter > 0)
            Emulator.frames(1);
    }

    /** The pause menu (left soft key), its System tab, then the given entry. */
    static void system(int entry) throws Exception {
        settle();
        Emulator.press(-6);
        for (int i = 0; i < 4; i++)
            Emulator.press(-4);
        Emulator.press(-2);
        Emulator.waitState(4);
        for (int i = 0; i < entry; i++)
            Emulator.press(-2);
        Emulator.press(-5);
    }
}

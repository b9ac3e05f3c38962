import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J31: a quest taken from the elder shows in the Task tab; selecting it opens its detail panel. */
@RunWith(Emulator.Runner.class)
public class TaskTabTest {
    /** A key once nothing (a toast, a monster's line, a script) waits on the player, since those take keys first. */
    private static void key(int code) throws Exception {
        for (int i = 0; i < 300 && !Emulator.idle(); i++)
            Emulator.frames(1);
        Emulator.press(code);
    }

    @Test
    public void takenQuestIsListedAndItsDetailShows() throws Exception {
        Emulator.newGame();
        for (int i = 1; i < GameScreen.sprites.size(); i++) {
            Object o = GameScreen.sprites.elementAt(i);
            if (o instanceof Fighter && "elder".equals(((Fighter) o).scriptName)) {
                GameScreen.party[0].worldX = ((Fighter) o).worldX;
                GameScreen.party[0].worldY = ((Fighter) o).worldY + 12;
            }
        }
        for (int i = 0; i < 40 && !(Registry.flagList.size() > 0 && Emulator.idle()); i++)
            Emulator.press(-5);
        GameScreen.party[0].worldY += 60; // away from the elder
        Emulator.frames(3);
        key(-6);
        key(-3);
        key(-3); // Task
        key(-2);
        assertEquals(31, GameScreen.screenState);
        assertEquals("Wolf Hunt", GameScreen.equipMenu.items[0]);
        key(-5);
        assertEquals("Wolf Hunt", GameScreen.centerPanel.title);
        key(-5);
        assertNull(GameScreen.centerPanel);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J31: a quest taken from the elder shows in the Task tab; selecting it opens its detail panel. */
@RunWith(Emulator.Runner.class)
public class TaskTabTest {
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
        Emulator.key(-6);
        Emulator.key(-3);
        Emulator.key(-3); // Task
        Emulator.key(-2);
        assertEquals(31, GameScreen.screenState);
        assertEquals("Wolf Hunt", GameScreen.equipMenu.items[0]);
        Emulator.key(-5);
        assertEquals("Wolf Hunt", GameScreen.centerPanel.title);
        Emulator.key(-5);
        assertNull(GameScreen.centerPanel);
    }
}

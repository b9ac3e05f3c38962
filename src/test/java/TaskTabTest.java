import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J31: a quest taken from the elder shows in the Task tab; selecting it opens its detail panel. */
@RunWith(Emulator.Runner.class)
public class TaskTabTest {
    @Test
    public void takenQuestIsListedAndItsDetailShows() throws Exception {
        Emulator.newGame();
        Emulator.ask("elder", 0);
        Emulator.talkOut();
        Emulator.key(-6);
        Emulator.key(-3);
        Emulator.key(-3); // Task
        Emulator.key(-2);
        assertEquals(31, GameScreen.screenState);
        // The only quest taken, so it is first in the list.
        assertEquals("Wolf Hunt", GameScreen.equipMenu.items[0]);
        Emulator.key(-5);
        assertEquals("Wolf Hunt", GameScreen.centerPanel.title);
        // A second FIRE closes the detail panel and clears centerPanel to null.
        Emulator.key(-5);
        assertNull(GameScreen.centerPanel);
    }
}

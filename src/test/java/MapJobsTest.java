import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J10: a new game shows its opening banner (state 15), loads the first map with a tip (state 5), shows the map name and puts the hero on it. */
@RunWith(Emulator.Runner.class)
public class MapJobsTest {
    @Test
    public void newGameLoadsTheVillageWithATipAndItsName() throws Exception {
        GameScreen screen = Emulator.newGame();
        // states is a comma-separated history of screen states; it must end with the banner (15),
        // the tip (5) and then 2, in that order.
        assertTrue(Emulator.states, Emulator.states.endsWith(",15,5,2"));
        assertTrue(screen.choices.length > 0);
        assertEquals("Green Village", GameScreen.currentMapName);
        assertEquals(1, screen.currentMapId);
        // Positions are in pixels and tiles are 16 wide, so the hero starts on column 3, row 10.
        assertEquals(3, Emulator.hero().worldX / 16);
        assertEquals(10, Emulator.hero().worldY / 16);
        assertNotNull(Emulator.script("elder"));
        assertNotNull(GameScreen.findFighterByType(6));
        assertNull("the village holds no monsters", Emulator.monster());
    }
}

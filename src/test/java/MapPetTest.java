import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J23: the elder's Pet menu runs commands 91-94: the duck comes to the hero, levels up, is boosted, leaves. */
@RunWith(Emulator.Runner.class)
public class MapPetTest {
    @Test
    public void thePetComesFollowsLevelsUpIsBoostedAndLeaves() throws Exception {
        Emulator.newGame();
        Emulator.ask("elder", 1);
        Emulator.choose(0);
        Emulator.talkOut();
        Fighter pet = GameScreen.findFighterByType(3);
        assertNotNull(pet);
        assertTrue(GameScreen.extraMemberActive);
        int level = pet.level;
        Emulator.ask("elder", 1);
        Emulator.choose(1);
        Emulator.talkOut();
        assertEquals(level + 1, pet.level);
        Emulator.ask("elder", 1);
        Emulator.choose(2);
        Emulator.talkOut();
        assertEquals(1, GameScreen.turnCounter);
        Emulator.ask("elder", 1);
        Emulator.choose(3);
        Emulator.talkOut();
        assertNull(GameScreen.findFighterByType(3));
        assertFalse(GameScreen.extraMemberActive);
    }
}

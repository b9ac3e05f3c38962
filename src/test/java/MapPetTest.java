import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J23: the elder's Pet menu runs commands 91-94: the duck comes to the hero, levels up, is boosted, leaves. */
@RunWith(Emulator.Runner.class)
public class MapPetTest {
    @Test
    public void thePetComesFollowsLevelsUpIsBoostedAndLeaves() throws Exception {
        MapJobsTest.newGame();
        MapJobsTest.talkToElder();
        MapJobsTest.choose(1);
        MapJobsTest.choose(0);
        MapJobsTest.talkOut();
        Fighter pet = GameScreen.findFighterByType(3);
        assertNotNull(pet);
        assertTrue(GameScreen.extraMemberActive);
        int level = pet.level;
        MapJobsTest.tap(-5);
        MapJobsTest.choose(1);
        MapJobsTest.choose(1);
        MapJobsTest.talkOut();
        assertEquals(level + 1, pet.level);
        MapJobsTest.tap(-5);
        MapJobsTest.choose(1);
        MapJobsTest.choose(2);
        assertEquals(1, GameScreen.turnCounter);
        MapJobsTest.tap(-5);
        MapJobsTest.choose(1);
        MapJobsTest.choose(3);
        Thread.sleep(300);
        assertNull(GameScreen.findFighterByType(3));
        assertFalse(GameScreen.extraMemberActive);
    }
}

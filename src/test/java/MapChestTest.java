import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J19: FIRE next to the village chest (sprite.dat row 6) gives its 500 gold and items once, then it is empty. */
@RunWith(Emulator.Runner.class)
public class MapChestTest {
    @Test
    public void theChestGivesItsGoldAndItemOnce() throws Exception {
        MapJobsTest.newGame();
        Fighter chest = GameScreen.findFighterByType(6);
        assertEquals(4, chest.role);
        int gold = GameScreen.gold, potions = MapJobsTest.count(0);
        MapJobsTest.walk(-2, 258);
        MapJobsTest.walk(-3, 46);
        MapJobsTest.tap(-5);
        MapJobsTest.talkOut();
        assertEquals(gold + 500, GameScreen.gold);
        assertEquals(potions + 1, MapJobsTest.count(0));
        assertEquals(1, chest.facing);
        MapJobsTest.tap(-5);
        MapJobsTest.talkOut();
        assertEquals(gold + 500, GameScreen.gold);
        assertEquals(potions + 1, MapJobsTest.count(0));
    }
}

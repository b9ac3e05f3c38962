import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J19: FIRE next to the village chest (sprite.dat row 6) gives its 500 gold and items once, then it is empty. */
@RunWith(Emulator.Runner.class)
public class MapChestTest {
    @Test
    public void theChestGivesItsGoldAndItemOnce() throws Exception {
        Emulator.newGame();
        Fighter chest = GameScreen.findFighterByType(6);
        // Totals are read before the walk, so the asserts count only what the chest gives.
        int gold = GameScreen.gold, potions = Emulator.count(0);
        Emulator.walk(-2, 258);
        Emulator.walk(-3, 46);
        for (int open = 0; open < 2; open++) { // the second time it is empty
            Emulator.press(-5);
            Emulator.talkOut();
            // Checked on both passes: the second opening must leave gold and potions where the
            // first one put them.
            assertEquals(gold + 500, GameScreen.gold);
            assertEquals(potions + 1, Emulator.count(0));
            assertEquals(1, chest.facing);
        }
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J29: Intensify from the bag's popup: twice the price in gold for a level, which the bag's label shows; refused without the gold or for a piece that cannot be enhanced. */
@RunWith(Emulator.Runner.class)
public class EnhanceTest {
    /** Intensify on the item reached by right steps; returns the last message it shows, then closes the popup. */
    private static String intensify(int right) throws Exception {
        for (int i = 0; i < right; i++)
            Emulator.key(-4);
        Emulator.key(-5);
        for (int i = 0; i < 3; i++)
            Emulator.key(-2);
        Emulator.key(-5);
        if (GameScreen.screenState == 34)
            Emulator.key(-5);
        String last = Toast.list.size() == 0 ? null : ((Toast) Toast.list.lastElement()).text;
        Emulator.key(-7);
        assertEquals(13, GameScreen.screenState);
        return last;
    }

    @Test
    public void enhanceCostsTwicePriceAndRefusesWhatCannotBeEnhanced() throws Exception {
        Emulator.newGame();
        GameScreen.addItem(12);
        GameScreen.addItem(13);
        GameScreen.gold = 500;
        Emulator.key(-6);
        Emulator.key(-4);
        Emulator.key(-2);
        Effect2 sword = (Effect2) GameScreen.itemList.elementAt(0);
        assertEquals("Enhancement success! Lv+1", intensify(0)); // level 0 never fails
        assertEquals(100, GameScreen.gold);
        assertEquals(1, sword.level);
        assertEquals("the bag's label follows the enhanced item", "Iron Sword +1 x 1", GameScreen.confirmMenu2.items[0]);
        assertEquals("Insufficient funds!", intensify(0));
        assertEquals(100, GameScreen.gold);
        assertEquals(1, sword.level);
        assertEquals("Item can not be enhanced", intensify(1));
        assertEquals(100, GameScreen.gold);
    }
}

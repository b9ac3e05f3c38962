import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J29: Intensify from the bag's popup: twice the price in gold for a level, which the bag's label shows; refused without the gold or for a piece that cannot be enhanced; the last piece, broken, closes the bag's grid. */
@RunWith(Emulator.Runner.class)
public class EnhanceTest {
    /** Intensify on the item reached by right steps; returns the last message it shows, then closes the popup while the grid is open. */
    private static String intensify(int right) throws Exception {
        for (int i = 0; i < right; i++)
            Emulator.key(-4);
        Emulator.key(-5);
        // Three downs reach the fourth entry, Intensify.
        for (int i = 0; i < 3; i++)
            Emulator.key(-2);
        Emulator.key(-5);
        // Where Intensify asks first (state 34), FIRE confirms.
        if (GameScreen.screenState == 34)
            Emulator.key(-5);
        String last = Toast.list.size() == 0 ? null : ((Toast) Toast.list.lastElement()).text;
        // The popup is closed only while a grid remains; breaking the last piece closes it by
        // itself.
        if (GameScreen.confirmMenu2 != null) {
            Emulator.key(-7);
            assertEquals(13, GameScreen.screenState);
        }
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
        // 500 - 100 = 400, twice the sword's price of 200.
        assertEquals(100, GameScreen.gold);
        assertEquals(1, sword.level);
        assertEquals("the bag's label follows the enhanced item", "Iron Sword +1 x 1", GameScreen.confirmMenu2.items[0]);
        assertEquals("Insufficient funds!", intensify(0));
        assertEquals(100, GameScreen.gold);
        assertEquals(1, sword.level);
        assertEquals("Item can not be enhanced", intensify(1));
        assertEquals(100, GameScreen.gold);
        // On the armor: popup, one down to Sell, FIRE.
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5); // the armor sold, the sword is the last item
        sword.level = 6;
        GameScreen.gold = 400;
        BaseCanvas.random = new Random() {
            public int nextInt() {
                return 99; // the highest roll, which breaks a piece at level 6
            }
        };
        // Read before the grid closes: the tab the empty grid must return to.
        int tab = GameScreen.confirmMenu2.returnState;
        assertEquals("Failed! Equipment broken!", intensify(0));
        assertEquals(0, GameScreen.itemList.size());
        assertEquals("the empty grid closes", tab, GameScreen.screenState);
        // The closed grid must paint two whole frames without throwing.
        Emulator.frames(2);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J25: the merchant's script opens the shop (command 14); Buy takes the price and adds the item; too little gold is refused. */
@RunWith(Emulator.Runner.class)
public class ShopTest {
    @Test
    public void buyingTakesThePriceAndTooLittleGoldIsRefused() throws Exception {
        Emulator.newGame();
        GameScreen.gold = 300;
        Emulator.ask("shop", 0);
        Emulator.waitState(18);
        // The shop lists five goods.
        assertEquals(5, GameScreen.boxList.size());
        Emulator.press(-4);
        Emulator.press(-4); // Iron Sword, 200
        Emulator.press(-5);
        assertEquals(20, GameScreen.screenState);
        Emulator.press(-5); // Buy
        // From 300 gold one buy of 200 leaves 100, too little for a second.
        assertEquals(100, GameScreen.gold);
        assertEquals(12, ((Effect2) GameScreen.itemList.lastElement()).id);
        assertEquals("Added:Iron Sword", ((Toast) Toast.list.lastElement()).text);
        Emulator.key(-5); // Buy again: refused, the popup closes
        assertEquals(100, GameScreen.gold);
        assertEquals(1, GameScreen.itemList.size());
        assertEquals("Lack of Money!", ((Toast) Toast.list.lastElement()).text);
        // The refusal closes the popup (20) and returns to the list (18).
        assertEquals(18, GameScreen.screenState);
        Emulator.key(-7);
        assertEquals(2, GameScreen.screenState);
    }
}

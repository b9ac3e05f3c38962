import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J25: the merchant's script opens the shop (command 14); Buy takes the price and adds the item; too little gold is refused. */
@RunWith(Emulator.Runner.class)
public class ShopTest {
    /** Stands the hero at the NPC whose talk script is the one named and presses FIRE until the screen state is reached. */
    static void talkTo(String script, int state) throws Exception {
        for (int i = 1; i < GameScreen.sprites.size(); i++) {
            Object o = GameScreen.sprites.elementAt(i);
            if (o instanceof Fighter && script.equals(((Fighter) o).scriptName)) {
                GameScreen.party[0].worldX = ((Fighter) o).worldX;
                GameScreen.party[0].worldY = ((Fighter) o).worldY + 12;
            }
        }
        for (int i = 0; i < 30 && GameScreen.screenState != state; i++)
            Emulator.press(-5);
        assertEquals(state, GameScreen.screenState);
    }

    @Test
    public void buyingTakesThePriceAndTooLittleGoldIsRefused() throws Exception {
        Emulator.newGame();
        GameScreen.gold = 300;
        talkTo("shop", 18);
        assertEquals(4, GameScreen.boxList.size());
        Emulator.press(-4);
        Emulator.press(-4); // Iron Sword, 200
        Emulator.press(-5);
        assertEquals(20, GameScreen.screenState);
        Emulator.press(-5); // Buy
        assertEquals(100, GameScreen.gold);
        assertEquals(12, ((Effect2) GameScreen.itemList.lastElement()).id);
        assertEquals("Added:Iron Sword", ((Toast) Toast.list.lastElement()).text);
        for (int i = 0; i < 300 && Toast.list.size() > 0; i++)
            Emulator.frames(1);
        Emulator.press(-5); // Buy again: refused, the popup closes
        assertEquals(100, GameScreen.gold);
        assertEquals(1, GameScreen.itemList.size());
        assertEquals("Lack of Money!", ((Toast) Toast.list.lastElement()).text);
        for (int i = 0; i < 300 && Toast.list.size() > 0; i++)
            Emulator.frames(1);
        assertEquals(18, GameScreen.screenState);
        Emulator.press(-7);
        assertEquals(2, GameScreen.screenState);
    }
}

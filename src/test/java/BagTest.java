import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J27, J28: the Item tab's bag: Use (a potion heals), Equip (stats change, a second piece swaps), Sell, View, unequipping. */
@RunWith(Emulator.Runner.class)
public class BagTest {
    private static Effect2 item(int i) {
        return (Effect2) GameScreen.itemList.elementAt(i);
    }

    /** From play to the Item tab's grid, then Use or Sell on the chosen item (right steps from the first item). */
    private static void choose(int right, int action) throws Exception {
        // Each right arrow moves the grid's cursor one item on.
        for (int i = 0; i < right; i++)
            Emulator.key(-4);
        Emulator.key(-5);
        // FIRE on an item opens its popup, state 14; a dropped press fails here rather than later.
        assertEquals(14, GameScreen.screenState);
        // Each down arrow moves one entry: 0 Use or Equip, 1 Sell, 2 View.
        for (int i = 0; i < action; i++)
            Emulator.key(-2);
        Emulator.key(-5);
    }

    @Test
    public void useEquipSwapSellViewAndUnequip() throws Exception {
        Emulator.newGame();
        GameScreen.addItem(13);
        GameScreen.addItem(12);
        GameScreen.addItem(0);
        GameScreen.addItem(12); // out of order: the bag sorts them
        Fighter hero = GameScreen.party[0];
        // Left soft key, right, down: from play into the Item tab's grid, state 13.
        Emulator.key(-6);
        Emulator.key(-4);
        Emulator.key(-2);
        // The assert below expects 10 plus the potion's 50.
        hero.hp = 10;
        int attack = hero.attack, defense = hero.defense, gold = GameScreen.gold;
        assertEquals(13, GameScreen.screenState);
        assertEquals("Small HP Potion x 1", GameScreen.confirmMenu2.items[0]); // the highlighted label is the item acted on
        choose(0, 0); // Use: Small HP Potion heals 50 and is used up
        assertEquals(60, hero.hp);
        // With the potion gone, the sorted bag starts with the sword.
        assertEquals(12, item(0).id);
        choose(0, 0); // Equip: Iron Sword
        assertEquals(12, GameScreen.effects[0].id);
        assertEquals(attack + 12, hero.attack);
        assertEquals(2, GameScreen.itemList.size());
        choose(0, 0); // the second sword swaps: the first goes back to the bag, the bonus is not doubled
        assertEquals(attack + 12, hero.attack);
        assertEquals(2, GameScreen.itemList.size());
        // Plus 15 gold is a tenth of the armor's price of 150.
        choose(1, 1); // Sell: Leather Armor for a tenth of its price
        assertEquals(gold + 15, GameScreen.gold);
        assertEquals(1, GameScreen.itemList.size());
        // The sold armor was never worn, so defence stays as it was.
        assertEquals(defense, hero.defense);
        Emulator.key(-3);
        choose(0, 2); // View: the item's dialog
        assertEquals(33, GameScreen.screenState);
        assertEquals("Iron Sword", Emulator.screen.confirmDialog.title);
        Emulator.frames(2); // the dialog paints
        // Two right soft keys lead back to the grid, state 13.
        Emulator.key(-7);
        Emulator.key(-7);
        assertEquals(13, GameScreen.screenState);
        Emulator.key(-2); // below the last row: the equipped slots
        assertEquals(8, GameScreen.screenState);
        Emulator.frames(2); // the equipped slots paint
        Emulator.key(-5); // takes the sword off
        assertNull(GameScreen.effects[0]);
        assertEquals(attack, hero.attack);
        // The returned sword gets its own entry: two single swords, not one pair.
        assertEquals(2, GameScreen.itemList.size());
        Emulator.key(-1); // back to the grid, where the sword can be selected again
        Emulator.key(-4);
        assertEquals(1, GameScreen.confirmMenu2.cursor);
        assertEquals("Iron Sword x 1", GameScreen.confirmMenu2.items[1]);
    }
}

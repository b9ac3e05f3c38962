import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J32, J4, J5: Save Game in the System tab writes the record; Continue in the main menu reads it back, Start Game starts anew. */
@RunWith(Emulator.Runner.class)
public class SaveLoadTest {
    /** The System tab's last entry, Back to Menu, from play. */
    private static void backToMenu() throws Exception {
        Emulator.key(-6);
        Emulator.key(-3);
        Emulator.key(-2);
        // Five more presses down reach Back to Menu, the sixth entry.
        for (int i = 0; i < 5; i++)
            Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitState(1);
    }

    @Test
    public void savedGameComesBackThroughContinue() throws Exception {
        Emulator.newGame();
        Fighter hero = GameScreen.party[0];
        // Every value changed here differs from a new game's, so each assert below shows it came
        // from the record.
        hero.worldX += 32;
        hero.level = 4;
        hero.attack += 7;
        GameScreen.gold = 555;
        GameScreen.skillPoints = 6;
        GameScreen.classIds[2] = 3;
        GameScreen.addItems(0, 3);
        // Three of item 0 stack in one entry and item 13 takes a second: two entries.
        GameScreen.addItem(13);
        GameScreen.effects[0] = new Effect2(12);
        GameScreen.effects[0].level = 2;
        Registry.activate(0);
        GameScreen.setVar("gut", 9);
        Emulator.key(-6); // the action stands still while the menu is open
        // Position and attack are read only now, once play has stopped.
        int x = hero.worldX, y = hero.worldY, attack = hero.attack;
        // Left to System, down into the list, then two more down to Save Game, entry 2.
        Emulator.key(-3);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5); // Save Game
        assertEquals("Save Complete!", ((Toast) Toast.list.lastElement()).text);
        // Saving returns straight to play.
        assertEquals(2, GameScreen.screenState);
        backToMenu();
        // Continue is the second main-menu entry.
        Emulator.key(-2);
        Emulator.key(-5); // Continue reads the record
        Emulator.waitState(2);
        while (Emulator.waiting(Emulator.screen.canExit || !Emulator.idle())); // the checkpoint script runs; the saved position is put back after it
        hero = GameScreen.party[0];
        assertEquals(x, hero.worldX);
        assertEquals(y, hero.worldY);
        assertEquals(4, hero.level);
        assertEquals(attack, hero.attack);
        assertEquals(555, GameScreen.gold);
        assertEquals(6, GameScreen.skillPoints);
        assertEquals(3, GameScreen.classIds[2]);
        assertEquals(2, GameScreen.itemList.size());
        assertEquals(3, ((Effect2) GameScreen.itemList.elementAt(0)).count);
        assertEquals(12, GameScreen.effects[0].id);
        assertEquals(2, GameScreen.effects[0].level);
        assertEquals(1, Registry.getStatus(0));
        assertEquals(1, Registry.flagList.size());
        assertEquals(9, GameScreen.getVar("gut"));
        backToMenu();
        Emulator.key(-5); // Start Game starts a new game with /b.ms even though a save exists
        Emulator.settle();
        // Zero gold, no items and status 0 show that Start Game ignores the record.
        assertEquals(0, GameScreen.gold);
        assertEquals(0, GameScreen.itemList.size());
        assertEquals(0, Registry.getStatus(0));
        assertEquals("Green Village", GameScreen.currentMapName);
    }
}

/*
 * Checks the numbers fighting rests on, in the game Emulator.newGame starts: damage and defence
 * from GameScreen's static methods on new Fighters, edge cases of rectsOverlap, the skill key's
 * cooldown and MP rules, and what boss kills drop. Random rolls are allowed for by testing ranges,
 * or pinned with Emulator.lowestRolls and restored afterwards.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules fighting rests on: damage and defence, hit boxes, skill cooldowns and MP, drops. */
@RunWith(Emulator.Runner.class)
public class FightRulesTest {
    /** The hero idle on the first map. */
    private static Fighter hero() throws Exception {
        Emulator.newGame();
        FightJobsTest.waitIdle(Emulator.hero());
        return Emulator.hero();
    }

    @Test
    public void defenceCutsDamageByItsShareAndStatusEffectsCount() throws Exception {
        hero();
        for (int i = 0; i < 20; i++) {
            // Each range holds a base plus up to a tenth more. Defence 100 against attack 200
            // gives 150 to 165, and defence 0 against 100 gives 100 to 110. The 20 rounds sample
            // the random spread.
            int d = GameScreen.applyDefense(200, 100);
            assertTrue(d + "", d >= 150 && d <= 165);
            d = GameScreen.applyDefense(100, 0);
            assertTrue(d + "", d >= 100 && d <= 110);
        }
        Fighter slime = new Fighter(4), wolf = new Fighter(5);
        slime.addEffectTimed(1, 50);
        wolf.addEffectTimed(2, 50);
        int d = GameScreen.computeDamage(slime, wolf);
        // Traced in integers: 18 * 100 / 318 is 5, and 22 * 5 / 100 is 1, so base is 21 and d must
        // lie from 21 to 23.
        int base = 22 - 22 * (18 * 100 / 318) / 100;
        assertTrue(d + "", d >= base && d <= base + base / 10);
    }

    @Test
    public void boxesOverlapOnlyPastTheirEdges() {
        // Arguments are x, y, width and height per box. A box one pixel inside overlaps, while
        // boxes that only touch at x = 10 or at y = 0 do not.
        assertTrue(GameScreen.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(GameScreen.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameScreen.rectsOverlap(0, 0, 10, 10, 0, -10, 10, 10));
    }

    @Test
    public void skillsWaitForTheirCooldownAndNeedMagic() throws Exception {
        Fighter hero = hero();
        hero.energy = hero.maxEnergy;
        // A running cooldown on key '7' (55) leaves energy untouched. With 0 energy the key posts
        // "Inadequate Magic!" instead.
        GameScreen.cooldowns[2] = 1000;
        Emulator.press(55);
        assertEquals(hero.maxEnergy, hero.energy);
        GameScreen.cooldowns[2] = 0;
        hero.energy = 0;
        Emulator.press(55);
        assertEquals("Inadequate Magic!", ((Object[]) MessageBox2.entries.lastElement())[0]);
        GameScreen.addItems(1, 1);
        Emulator.press(55);
        assertEquals("an MP potion is drunk first", Effect2.names.getValue(1, 11) - Database.table.getValue(3, 5), hero.energy);
    }

    @Test
    public void killsDropGoldAndTheirItemsWhichThePlayerPicksUp() throws Exception {
        Fighter hero = hero(), ogre = new Fighter(9);
        int gold = GameScreen.gold, item = Effect2.getDropTable(ogre.dropItem)[0], items = Emulator.count(item);
        // One pile is goldDrop plus a tenth plus 5. A goldDrop of 40 gives 49 a pile, and three
        // kills at 12 piles each give 36 piles.
        int pile = ogre.goldDrop + ogre.goldDrop / 10 + 5;
        GameScreen.cameraY += 3;
        Emulator.lowestRolls(); // a boss drops 12 piles, all of them, and its table's first item
        for (int n = 0; n < 3; n++) {
            ogre = new Fighter(9);
            ogre.worldX = hero.worldX;
            ogre.worldY = hero.worldY;
            ogre.hp = 0;
            Emulator.screen.handleDefeat(ogre);
        }
        while (Emulator.waiting(GameScreen.gold < gold + 36 * pile || Emulator.count(item) < items + 3));
        // Normal rolls come back before the asserts, so a failing assert does not leave the other
        // tests on the lowest rolls.
        BaseCanvas.random = new Random();
        assertEquals(gold + 36 * pile, GameScreen.gold);
        assertEquals(items + 3, Emulator.count(item));
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules fighting rests on: damage and defence, hit boxes, skill cooldowns and MP, EXP and levels, drops. */
@RunWith(Emulator.Runner.class)
public class FightRulesTest {
    /** The hero idle on the first map, the map's monsters standing still. */
    private static Fighter hero() throws Exception {
        if (GameScreen.party == null || GameScreen.party[0] == null)
            Emulator.newGame();
        Fighter hero = GameScreen.party[0];
        for (int i = 1; i < GameScreen.sprites.size(); i++) {
            Sprite s = (Sprite) GameScreen.sprites.elementAt(i);
            if (s.kind == 0)
                ((Fighter) s).aiEnabled = 0;
        }
        FightJobsTest.waitIdle(hero);
        return hero;
    }

    @Test
    public void defenceCutsDamageByItsShareAndStatusEffectsCount() throws Exception {
        hero();
        for (int i = 0; i < 20; i++) {
            int d = GameScreen.applyDefense(200, 100);
            assertTrue(d + "", d >= 150 && d <= 165);
            d = GameScreen.applyDefense(100, 0);
            assertTrue(d + "", d >= 100 && d <= 110);
        }
        Fighter slime = new Fighter(4), wolf = new Fighter(5);
        slime.addEffectTimed(1, 50);
        wolf.addEffectTimed(2, 50);
        assertEquals(slime.attack + 10, slime.getAttack());
        assertEquals(wolf.defense + 10, wolf.getDefense());
        int d = GameScreen.computeDamage(slime, wolf);
        int base = 22 - 22 * (18 * 100 / 318) / 100;
        assertTrue(d + "", d >= base && d <= base + base / 10);
    }

    @Test
    public void boxesOverlapOnlyPastTheirEdges() {
        assertTrue(GameScreen.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(GameScreen.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(GameScreen.rectsOverlap(0, 0, 10, 10, 0, -10, 10, 10));
    }

    @Test
    public void skillsWaitForTheirCooldownAndNeedMagic() throws Exception {
        Fighter hero = hero();
        hero.energy = hero.maxEnergy;
        GameScreen.cooldowns[2] = 0;
        Emulator.press(55);
        assertEquals(11, hero.action);
        int mp = hero.energy;
        assertEquals(hero.maxEnergy - Database.table.getValue(3, 5), mp);
        for (int i = 0; i < 60 && hero.action != 0; i++)
            Emulator.frames(1);
        assertTrue(GameScreen.cooldowns[2] > 0);
        Emulator.press(55);
        assertEquals(0, hero.action);
        assertEquals(mp, hero.energy);
        GameScreen.cooldowns[2] = 0;
        hero.energy = 0;
        Emulator.press(55);
        assertEquals(0, hero.action);
        assertEquals("Inadequate Magic!", ((Object[]) MessageBox2.entries.lastElement())[0]);
        GameScreen.addItems(1, 1);
        Emulator.press(55);
        assertEquals("an MP potion is drunk first", 11, hero.action);
        assertEquals(Effect2.names.getValue(1, 11) - Database.table.getValue(3, 5), hero.energy);
    }

    @Test
    public void expBuysLevelsAtTheirCost() throws Exception {
        Fighter hero = hero();
        hero.stamina = 0;
        hero.level = 1;
        Emulator.frames(3);
        int maxHp = hero.maxHp, attack = hero.attack, points = GameScreen.skillPoints;
        hero.stamina = 58 + 97 + 5;
        for (int i = 0; i < 30 && hero.level < 3; i++)
            Emulator.frames(1);
        assertEquals(3, hero.level);
        assertEquals(5, hero.stamina);
        assertEquals(maxHp + 20, hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(attack + 10, hero.attack);
        assertEquals(points + 6, GameScreen.skillPoints);
        assertTrue(EventQueue.events.size() > 0);
    }

    @Test
    public void killsDropGoldAndTheirItemsWhichThePlayerPicksUp() throws Exception {
        Fighter hero = hero();
        int gold = GameScreen.gold, size = GameScreen.sprites.size();
        GameScreen.cameraY += 3;
        for (int n = 0; n < 3; n++) {
            Fighter ogre = new Fighter(9);
            ogre.worldX = hero.worldX;
            ogre.worldY = hero.worldY;
            ogre.hp = 0;
            Emulator.screen.applyExperience(ogre);
            assertTrue(ogre.dead);
        }
        int golds = 0;
        for (int i = size; i < GameScreen.sprites.size(); i++) {
            Effect e = (Effect) GameScreen.sprites.elementAt(i);
            assertEquals(6, e.type);
            assertTrue(e.value + "", e.value < 0 || e.value >= 12 && e.value <= 14);
            if (e.value < 0)
                golds++;
        }
        assertTrue("boss class: 12-17 piles at 80% each", golds >= 20);
        for (int i = 0; i < 40 && GameScreen.sprites.size() > size; i++)
            Emulator.frames(1);
        assertTrue(GameScreen.gold > gold);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J13-J17, J22: fighting on the first map as XMidlet starts it, by keys into GameScreen. */
@RunWith(Emulator.Runner.class)
public class FightJobsTest {
    private static boolean started;

    /** Frames, closing popups, until the hero stands idle and his next action is taken. */
    static void waitIdle(Fighter hero) throws Exception {
        for (int i = 0; i < 300 && (hero.action != 0 || EventQueue.events.size() > 0); i++)
            if (EventQueue.events.size() > 0)
                Emulator.press(-5);
            else
                Emulator.frames(1);
        Emulator.frames(11);
    }

    /** Play on the first map, the hero idle at (88,130) facing right with no cooldown; returns a monster of the map (a new slime
     *  once they are all killed) before him at dx, not dodging. */
    private static Fighter ready(int dx) throws Exception {
        if (!started) {
            Emulator.newGame();
            started = true;
        }
        Fighter hero = GameScreen.party[0], foe = null;
        waitIdle(hero);
        for (int i = GameScreen.sprites.size() - 1; i > 0; i--) {
            Sprite s = (Sprite) GameScreen.sprites.elementAt(i);
            if (s.kind == 0 && ((Fighter) s).role == 1 && !((Fighter) s).dead)
                foe = (Fighter) s;
        }
        if (foe == null)
            GameScreen.addMapObject(foe = new Fighter(4));
        hero.worldX = 88;
        hero.worldY = 130;
        hero.faceDirection(2);
        hero.hp = hero.maxHp;
        hero.energy = hero.maxEnergy;
        GameScreen.actionTimer = 0;
        foe.worldX = 88 + dx;
        foe.worldY = 130;
        foe.aiEnabled = 0;
        foe.action = 0;
        foe.dodgeRate = 0;
        GameScreen.cooldowns[0] = GameScreen.cooldowns[1] = GameScreen.cooldowns[2] = GameScreen.cooldowns[3] = 0;
        return foe;
    }

    private static int count(int id) {
        int n = 0;
        for (int i = 0; i < GameScreen.itemList.size(); i++)
            if (((Effect2) GameScreen.itemList.elementAt(i)).id == id)
                n += ((Effect2) GameScreen.itemList.elementAt(i)).count;
        return n;
    }

    @Test
    public void fireAttacksAndChainsTheCombo() throws Exception {
        Fighter foe = ready(20);
        int hp = foe.hp;
        Emulator.press(-5);
        for (int i = 0; i < 30 && foe.hp == hp; i++)
            Emulator.frames(1);
        assertEquals(7, GameScreen.party[0].action);
        assertTrue(foe.hp < hp);
        assertSame(foe, GameScreen.focusPlayer);
        assertEquals(hp - foe.hp, ((int[]) GameScreen.damageNumbers.lastElement())[2]);
        Emulator.press(-5);
        assertEquals(1, GameScreen.comboStep);
        assertEquals(4, GameScreen.attackType);
    }

    @Test
    public void monstersChaseHurtTheHeroAndDie() throws Exception {
        Fighter foe = ready(60), hero = GameScreen.party[0];
        foe.worldY = 170;
        foe.aiEnabled = 1;
        foe.aiTick = 1;
        foe.aiInterval = 10000;
        foe.behavior = foe.nextBehavior = 6;
        for (int i = 0; i < 40 && foe.worldX >= 148; i++)
            Emulator.frames(1);
        assertTrue("chases", foe.worldX < 148 && foe.worldY < 170);
        foe.behavior = foe.nextBehavior = 0;
        foe.worldX = hero.worldX + 20;
        foe.worldY = hero.worldY;
        for (int i = 0; i < 150 && hero.hp == hero.maxHp; i++)
            Emulator.frames(1);
        assertTrue("hurts the hero", hero.hp < hero.maxHp);
        foe = ready(20);
        foe.hp = 1;
        Emulator.press(-5);
        for (int i = 0; i < 100 && GameScreen.sprites.contains(foe); i++)
            Emulator.frames(1);
        assertTrue(hero.action + " " + foe.worldX + " " + hero.worldX, foe.dead);
        assertFalse(GameScreen.sprites.contains(foe));
    }

    @Test
    public void skillKeysCostMagicAndCoolDown() throws Exception {
        Fighter foe = ready(30), hero = GameScreen.party[0];
        int mp = hero.energy, hp = foe.hp;
        Emulator.press(51);
        assertEquals(10, hero.action);
        assertEquals(mp - Database.table.getValue(2, 5), hero.energy);
        assertTrue(GameScreen.cooldowns[1] > 0);
        for (int i = 0; i < 30 && foe.hp == hp; i++)
            Emulator.frames(1);
        assertTrue(foe.hp < hp);
        for (int i = 0; i < 60 && hero.action != 0; i++)
            Emulator.frames(1);
        Emulator.screen.keyPressed(49);
        for (int i = 0; i < 30 && hero.moveCount < 12; i++)
            Emulator.frames(1);
        assertEquals("1 held channels", 9, hero.action);
        Emulator.screen.keyReleased(49);
        for (int i = 0; i < 30 && hero.action != 0; i++)
            Emulator.frames(1);
        assertEquals(0, hero.action);
    }

    @Test
    public void rageFiresThePortraitSpecial() throws Exception {
        Fighter foe = ready(20), hero = GameScreen.party[0];
        GameScreen.actionTimer = 98;
        Emulator.press(-5);
        for (int i = 0; i < 30 && !GameScreen.mapLoaded; i++)
            Emulator.frames(1);
        assertTrue("armed by the hit", GameScreen.mapLoaded);
        Emulator.frames(15);
        Emulator.press(-5);
        assertEquals(0, GameScreen.actionTimer);
        assertTrue(GameScreen.battleTurn >= 1);
        for (int i = 0; i < 60 && hero.action != 16; i++)
            Emulator.frames(1);
        assertEquals(16, hero.action);
        Emulator.frames(5);
        assertTrue(GameScreen.pauseFlag);
    }

    @Test
    public void starAndHashDrinkPotions() throws Exception {
        ready(100);
        Fighter hero = GameScreen.party[0];
        int owned = count(0) + count(1);
        GameScreen.addItems(0, 1);
        GameScreen.addItems(1, 1);
        hero.hp = 10;
        hero.energy = 0;
        Emulator.press(42);
        Emulator.press(35);
        assertEquals(10 + Effect2.names.getValue(0, 10), hero.hp);
        assertEquals(Effect2.names.getValue(1, 11), hero.energy);
        assertEquals(owned, count(0) + count(1));
    }

    @Test
    public void zeroAndTopRightToggleAutoBattle() throws Exception {
        ready(100);
        boolean on = Emulator.screen.autoBattle;
        Emulator.press(48);
        assertEquals(!on, Emulator.screen.autoBattle);
        Emulator.screen.pointerPressed(Emulator.screen.getWidth() - 10, 10);
        Emulator.screen.pointerReleased(Emulator.screen.getWidth() - 10, 10);
        Emulator.frames(10);
        assertEquals(on, Emulator.screen.autoBattle);
    }

    @Test
    public void aKillGivesExpDropsAndLevelUp() throws Exception {
        Fighter foe = ready(20), hero = GameScreen.party[0];
        foe.hp = 1;
        hero.level = 1;
        hero.stamina = 58 - foe.stamina;
        Emulator.press(-5);
        for (int i = 0; i < 30 && EventQueue.events.size() == 0; i++)
            Emulator.frames(1);
        assertTrue(foe.dead);
        String log = "";
        for (int i = 0; i < MessageBox2.entries.size(); i++)
            log += ((Object[]) MessageBox2.entries.elementAt(i))[0] + "|";
        assertTrue(log, log.indexOf("Value of Exp Increase" + foe.stamina + "|Level UP2Level") >= 0);
        assertEquals(2, hero.level);
        assertEquals(1, EventQueue.events.size());
    }
}

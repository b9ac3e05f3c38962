/*
 * Drives fights on the first map through the same key and pointer calls the host makes, then reads
 * GameScreen's static state. Each test starts with ready, which reuses the game Emulator.newGame
 * left running and resets hero and monster to fixed places and values, so a test does not depend
 * on where an earlier one left them. The tests share that one game and its static fields, so each
 * sets whatever it later reads, such as hp, energy, cooldowns and actionTimer. waitIdle sits
 * between steps, so a key is sent only once the hero has finished what he was doing.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J13-J17, J19, J22: fighting on the first map as XMidlet starts it, by keys into GameScreen. */
@RunWith(Emulator.Runner.class)
public class FightJobsTest {
    /** Frames, closing popups, until the hero stands idle. */
    static void waitIdle(Fighter hero) throws Exception {
        // The loop stops after 300 rounds, so a hero who never returns to action 0 does not hang
        // the test. FIRE is pressed only while an EventQueue popup is up, since in play the same
        // key would attack.
        for (int i = 0; i < 300 && (hero.action != 0 || EventQueue.events.size() > 0); i++)
            if (EventQueue.events.size() > 0)
                Emulator.press(-5);
            else
                Emulator.frames(1);
    }

    /** Play on the first map, the hero idle at (88,130) facing right with no cooldown; returns a monster of the map (a new slime
     *  once they are all killed) before him at dx, standing still, not dodging, with 1000 HP. */
    private static Fighter ready(int dx) throws Exception {
        Emulator.newGame();
        Fighter hero = Emulator.hero(), foe;
        waitIdle(hero);
        // An earlier test's kill can leave no monster on the map; a Fighter(4) is added then, so
        // every test has a target.
        if ((foe = Emulator.monster()) == null)
            GameScreen.addMapObject(foe = new Fighter(4));
        hero.worldX = 88;
        hero.worldY = 130;
        hero.faceDirection(2);
        hero.hp = hero.maxHp;
        hero.energy = hero.maxEnergy;
        // actionTimer starts from zero because a later test expects one hit to raise it to exactly
        // 10. focusPlayer is cleared because the first test waits for it to become the foe.
        GameScreen.actionTimer = 0;
        GameScreen.focusPlayer = null;
        foe.worldX = 88 + dx;
        foe.worldY = 130;
        foe.hp = foe.maxHp = 1000; // lives through every hit the tests deal
        foe.aiEnabled = 0;
        foe.action = 0;
        foe.dodgeRate = 0;
        // All four cooldowns are cleared, so a skill key takes effect at once.
        GameScreen.cooldowns[0] = GameScreen.cooldowns[1] = GameScreen.cooldowns[2] = GameScreen.cooldowns[3] = 0;
        return foe;
    }

    @Test
    public void fireAttacksAndChainsTheCombo() throws Exception {
        Fighter foe = ready(20);
        int hp = foe.hp;
        // Each number is copied into shown as it is added, so the last one can still be read after
        // the game has dropped it.
        final Vector shown = new Vector(); // each number lasts six frames: kept here
        GameScreen.damageNumbers = new Vector() {
            public synchronized void addElement(Object number) {
                shown.addElement(number);
                super.addElement(number);
            }
        };
        Emulator.press(-5);
        while (Emulator.waiting(GameScreen.focusPlayer != foe));
        // The number's element 2 is the damage dealt: a foe going from 1000 to 963 must show 37.
        assertEquals(hp - foe.hp, ((int[]) shown.lastElement())[2]);
        // FIRE is pressed at most 20 times, until comboStep leaves 0.
        for (int i = 0; i < 20 && GameScreen.comboStep == 0; i++)
            Emulator.press(-5); // FIRE from the attack's third frame on chains it
        assertEquals(1, GameScreen.comboStep);
        assertEquals(4, GameScreen.attackType);
    }

    @Test
    public void monstersChaseAndHurtTheHeroAndAFallenHeroRisesFromTheResultPanel() throws Exception {
        // The foe starts at (148,170), 60 right of and 40 below the hero. With behavior 6 the wait
        // below expects it to come closer on both axes.
        Fighter foe = ready(60), hero = Emulator.hero();
        hero.dodgeRate = 0;
        foe.worldY = 170;
        foe.aiEnabled = 1;
        foe.aiTick = 1;
        foe.aiInterval = 10000;
        foe.behavior = foe.nextBehavior = 6;
        while (Emulator.waiting(foe.worldX >= 148 || foe.worldY >= 170));
        assertTrue("chases", foe.worldX < 148 && foe.worldY < 170);
        foe.behavior = foe.nextBehavior = 0;
        // With behavior 0, the foe stands 20 to the right on the hero's row. The wait below ends
        // at the first HP he loses.
        foe.worldX = hero.worldX + 20;
        foe.worldY = hero.worldY;
        while (Emulator.waiting(hero.hp == hero.maxHp));
        assertTrue("hurts the hero", hero.hp < hero.maxHp);
        // At 1 HP the next hit fells the hero, and the wait below then needs the result panel to
        // open.
        hero.hp = 1;
        while (Emulator.waiting(!GameScreen.showResult));
        assertTrue("the fall opens the result panel", hero.locked);
        // The foe's AI is turned off before the panel closes, so no further hit lands and hp still
        // reads 1 afterwards.
        foe.aiEnabled = 0;
        Emulator.closeResultPanel();
        assertEquals(1, hero.hp);
        Emulator.walk(-3, hero.worldX - 8); // play goes on
    }

    @Test
    public void skillKeysCostMagicAndCoolDown() throws Exception {
        Fighter foe = ready(30), hero = Emulator.hero();
        int mp = hero.energy, hp = foe.hp;
        // Key 51, '3', takes Database.table.getValue(2, 5) from energy and starts cooldowns[1].
        Emulator.press(51);
        assertEquals(mp - Database.table.getValue(2, 5), hero.energy);
        assertTrue(GameScreen.cooldowns[1] > 0);
        while (Emulator.waiting(foe.hp == hp));
        assertTrue(foe.hp < hp);
        while (Emulator.waiting(hero.action != 0));
        // While '1' is held the hero must stay in action 9 for at least 12 moves. After release he
        // returns to action 0.
        Emulator.screen.keyPressed(49);
        while (Emulator.waiting(hero.action != 9 || hero.moveCount < 12));
        assertEquals("1 held channels", 9, hero.action);
        Emulator.screen.keyReleased(49);
        while (Emulator.waiting(hero.action != 0));
        assertEquals(0, hero.action);
    }

    @Test
    public void hitsFillTheRageThatFiresThePortraitSpecial() throws Exception {
        Fighter foe = ready(20), hero = Emulator.hero();
        // A hit takes actionTimer from 0 to 10. Setting it to 90 means the next hit brings it to
        // 100, which sets mapLoaded.
        Emulator.press(-5);
        while (Emulator.waiting(GameScreen.actionTimer == 0));
        assertEquals("a hit fills a tenth", 10, GameScreen.actionTimer);
        GameScreen.actionTimer = 90;
        waitIdle(hero);
        Emulator.press(-5);
        while (Emulator.waiting(!GameScreen.mapLoaded));
        assertTrue("armed by the hit", GameScreen.mapLoaded);
        waitIdle(hero);
        Emulator.press(-5);
        assertEquals(0, GameScreen.actionTimer);
        assertTrue(GameScreen.battleTurn >= 1);
        // The foe is moved 60 down, out of the channel's reach, so only the special can lower its
        // HP.
        foe.worldY += 60; // out of the channel's reach, not of the special's
        Emulator.screen.keyPressed(49); // 1 held: the hero channels while the portrait slides out
        while (Emulator.waiting(GameScreen.portraitX < Emulator.screen.getWidth()));
        // lastKey must stay unchanged while moveCount climbs to 40 with '1' held. Only the release
        // lets the special go on, with pauseFlag set and action 16.
        int step = GameScreen.lastKey;
        while (Emulator.waiting(hero.moveCount < 40));
        assertEquals("the portrait waits off-screen", step, GameScreen.lastKey);
        Emulator.screen.keyReleased(49);
        while (Emulator.waiting(!GameScreen.pauseFlag));
        assertEquals(16, hero.action);
        int hp = foe.hp;
        while (Emulator.waiting(hero.action == 16));
        assertTrue(foe.hp < hp);
        assertEquals("the special's own hits fill nothing", 0, GameScreen.actionTimer);
    }

    @Test
    public void starAndHashDrinkPotions() throws Exception {
        ready(100);
        Fighter hero = Emulator.hero();
        int owned = Emulator.count(0) + Emulator.count(1);
        // One potion of each kind is added. Drinking with '*' and '#' then leaves the combined
        // count unchanged only if each key used exactly one.
        GameScreen.addItems(0, 1);
        GameScreen.addItems(1, 1);
        hero.hp = 10;
        hero.energy = 0;
        Emulator.press(42);
        Emulator.press(35);
        // HP goes from 10 up by the potion's value, Effect2.names.getValue(0, 10). Energy goes
        // from 0 to Effect2.names.getValue(1, 11).
        assertEquals(10 + Effect2.names.getValue(0, 10), hero.hp);
        assertEquals(Effect2.names.getValue(1, 11), hero.energy);
        assertEquals(owned, Emulator.count(0) + Emulator.count(1));
    }

    @Test
    public void zeroAndTopRightToggleAutoBattle() throws Exception {
        ready(100);
        boolean on = Emulator.screen.showMinimap;
        // The '0' key turns showMinimap over. A tap 10 pixels in from the top-right corner turns
        // it back.
        Emulator.press(48);
        assertEquals(!on, Emulator.screen.showMinimap);
        Emulator.screen.pointerPressed(Emulator.screen.getWidth() - 10, 10);
        Emulator.screen.pointerReleased(Emulator.screen.getWidth() - 10, 10);
        while (Emulator.waiting(Emulator.screen.showMinimap != on));
        assertEquals(on, Emulator.screen.showMinimap);
    }

    @Test
    public void aKillGivesExpDropsAndLevelUp() throws Exception {
        Fighter foe = ready(20), hero = Emulator.hero();
        foe.hp = 1;
        hero.level = 1;
        // The kill's exp brings the total to exactly 58, which the asserts expect to reach level
        // 2.
        hero.exp = 58 - foe.exp;
        Emulator.press(-5);
        while (Emulator.waiting(EventQueue.events.size() == 0));
        assertTrue(foe.dead);
        String log = "";
        // Entries are joined with '|', so the check finds the exp line directly followed by the
        // level-up line.
        for (int i = 0; i < MessageBox2.entries.size(); i++)
            log += ((Object[]) MessageBox2.entries.elementAt(i))[0] + "|";
        assertTrue(log, log.indexOf("Value of Exp Increase" + foe.exp + "|Level UP2Level") >= 0);
        assertEquals(2, hero.level);
        assertEquals(1, EventQueue.events.size());
        String popup = new String(((Dialog) EventQueue.events.elementAt(0)).box.chars);
        // The one popup must show life rising by 10 to maxHp and 3 skill points.
        assertTrue(popup, popup.indexOf("Life: " + (hero.maxHp - 10) + " -> " + hero.maxHp) >= 0);
        assertTrue(popup, popup.indexOf("Skill points+ 3") >= 0);
    }
}

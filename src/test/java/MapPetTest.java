import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J23: the elder's Pet menu runs commands 91-94: the duck comes to the hero, levels up, is boosted and hits harder, leaves. */
@RunWith(Emulator.Runner.class)
public class MapPetTest {
    @Test
    public void thePetComesFollowsLevelsUpIsBoostedAndLeaves() throws Exception {
        Emulator.newGame();
        // Entry 1 of the elder's menu is Pet; its choices 0 to 3 come, level up, boost and leave.
        Emulator.ask("elder", 1);
        Emulator.choose(0);
        Emulator.talkOut();
        Fighter pet = GameScreen.findFighterByType(3);
        assertNotNull(pet);
        assertTrue(GameScreen.extraMemberActive);
        int level = pet.level;
        Emulator.ask("elder", 1);
        Emulator.choose(1);
        Emulator.talkOut();
        assertEquals(level + 1, pet.level);
        int damage = attack(pet);
        Emulator.ask("elder", 1);
        Emulator.choose(2);
        Emulator.talkOut();
        assertEquals(1, GameScreen.turnCounter);
        // The boosted hit must beat the earlier one by more than half: 40 before needs at least 61
        // now.
        assertTrue("a fed pet hits harder", attack(pet) > damage * 3 / 2);
        Emulator.ask("elder", 1);
        Emulator.choose(3);
        Emulator.talkOut();
        assertNull(GameScreen.findFighterByType(3));
        assertFalse(GameScreen.extraMemberActive);
    }

    /** The pet's attack on a slime before it, the pet's behaviour set so that it attacks; returns the damage. */
    private static int attack(Fighter pet) throws Exception {
        Fighter slime = new Fighter(4);
        slime.hp = 1000;
        // With both AIs off neither fighter moves, and dodge rate 0 makes the first swing land, so
        // the wait ends on that hit.
        slime.aiEnabled = pet.aiEnabled = 0;
        slime.dodgeRate = 0;
        pet.faceDirection(2);
        // Direction 2 faces the slime, set 20 pixels further along x and within reach.
        slime.worldX = pet.worldX + 20;
        slime.worldY = pet.worldY;
        GameScreen.addMapObject(slime);
        // Clearing the attack counters and setting action 7 starts a fresh attack.
        pet.attackStep = pet.hitPhase = 0;
        pet.action = 7;
        while (Emulator.waiting(slime.hp == 1000));
        // Removed again so that the next call's slime is the only target.
        GameScreen.sprites.removeElement(slime);
        pet.aiEnabled = 1;
        // 1000 hp outlasts any single hit, so the loss is the whole damage.
        return 1000 - slime.hp;
    }
}

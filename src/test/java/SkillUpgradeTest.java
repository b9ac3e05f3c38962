import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J30: the Skills tab: Upgrade spends the skill's cost in skill points and is refused without them, View shows its text. */
@RunWith(Emulator.Runner.class)
public class SkillUpgradeTest {
    @Test
    public void upgradeSpendsPointsAndViewShowsTheSkill() throws Exception {
        Emulator.newGame();
        // The cost of the skill at index 1, the one upgraded below.
        int cost = new Database(1).cost;
        GameScreen.skillPoints = cost;
        Emulator.key(-6);
        // Two presses right from Status reach Skills; down enters its list (state 12).
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-2);
        assertEquals(12, GameScreen.screenState);
        Emulator.key(-2); // the second skill
        Emulator.key(-5);
        assertEquals(30, GameScreen.screenState);
        GameScreen.skillPoints = cost - 1;
        Emulator.key(-5); // Upgrade, a point short: refused
        // A refused upgrade changes neither the skill level nor the points.
        assertEquals(1, GameScreen.classIds[1]);
        assertEquals(cost - 1, GameScreen.skillPoints);
        GameScreen.skillPoints = cost;
        Emulator.key(-5); // Upgrade
        assertEquals(2, GameScreen.classIds[1]);
        // With exactly the cost, points drop to 0 and the level rises from 1 to 2.
        assertEquals(0, GameScreen.skillPoints);
        Emulator.key(-2);
        Emulator.key(-5); // View
        assertEquals(1, EventQueue.events.size());
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J30: the Skills tab: Upgrade spends the skill's cost in skill points (refused without them), View shows its text. */
@RunWith(Emulator.Runner.class)
public class SkillUpgradeTest {
    /** A key once nothing (a toast, a monster's line, a script) waits on the player, since those take keys first. */
    private static void key(int code) throws Exception {
        for (int i = 0; i < 300 && !Emulator.idle(); i++)
            Emulator.frames(1);
        Emulator.press(code);
    }

    @Test
    public void upgradeSpendsPointsAndViewShowsTheSkill() throws Exception {
        Emulator.newGame();
        int cost = new Database(1).cost;
        GameScreen.skillPoints = cost;
        key(-6);
        key(-4);
        key(-4);
        key(-2);
        assertEquals(12, GameScreen.screenState);
        key(-2); // the second skill
        key(-5);
        assertEquals(30, GameScreen.screenState);
        key(-5); // Upgrade
        assertEquals(2, GameScreen.classIds[1]);
        assertEquals(0, GameScreen.skillPoints);
        Emulator.frames(60);
        key(-5); // again, without the points: refused
        assertEquals(2, GameScreen.classIds[1]);
        assertEquals(0, GameScreen.skillPoints);
        Emulator.frames(60);
        key(-2);
        key(-5); // View
        assertEquals(1, EventQueue.events.size());
    }
}

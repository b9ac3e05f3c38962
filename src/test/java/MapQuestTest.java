/*
 * Takes the elder's first quest, feeds made-up defeats to handleDefeat and follows that quest's
 * status and count in Registry through completion and reward. It then takes the second quest and
 * finishes it at the shop.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J22, J24: the elder gives the Wolf Hunt; wolf kills count to 3 and complete it; its reward; then the Letter, done at the merchant. */
@RunWith(Emulator.Runner.class)
public class MapQuestTest {
    @Test
    public void questsAreTakenCountedCompletedAndRewarded() throws Exception {
        GameScreen screen = Emulator.newGame();
        Emulator.ask("elder", 0);
        Emulator.talkOut();
        assertEquals(1, Registry.getStatus(0));
        assertEquals(1, Registry.flagList.size());
        // A type-4 defeat leaves quest 0's count at 0, while the type-5 defeats below raise it.
        screen.handleDefeat(dead(4));
        assertEquals(0, Registry.getCount(0));
        for (int i = 1; i <= 4; i++) {
            screen.handleDefeat(dead(5));
            // The count stops at 3: the fourth kill gives min(4, 3) = 3, and the status turns from
            // 1 to 2 on the third.
            assertEquals(Math.min(i, 3), Registry.getCount(0));
            assertEquals(i < 3 ? 1 : 2, Registry.getStatus(0));
        }
        Emulator.talkOut();
        int fruit = Emulator.count(8), antidote = Emulator.count(9);
        Emulator.ask("elder", 0);
        Emulator.talkOut();
        assertEquals(fruit + 1, Emulator.count(8));
        assertEquals(0, Registry.flagList.size());
        Emulator.ask("elder", 0);
        Emulator.talkOut();
        assertEquals(1, Registry.getStatus(1));
        Emulator.ask("shop", 2);
        assertEquals(2, Registry.getStatus(1));
        Emulator.ask("elder", 0);
        Emulator.talkOut();
        assertEquals(antidote + 1, Emulator.count(9));
    }

    /**
     * A new Fighter of the given type with hp 0, the state handleDefeat is given here.
     */
    static Fighter dead(int type) {
        Fighter f = new Fighter(type);
        f.hp = 0;
        return f;
    }
}

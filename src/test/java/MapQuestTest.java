import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J22, J24: the elder gives the Wolf Hunt; wolf kills count to 3 and complete it; its reward; then the Letter, done at the merchant. */
@RunWith(Emulator.Runner.class)
public class MapQuestTest {
    @Test
    public void questsAreTakenCountedCompletedAndRewarded() throws Exception {
        GameScreen screen = MapJobsTest.newGame();
        MapJobsTest.talkToElder();
        MapJobsTest.choose(0);
        MapJobsTest.talkOut();
        assertEquals(1, Registry.getStatus(0));
        assertEquals(1, Registry.flagList.size());
        screen.applyExperience(dead(4));
        assertEquals(0, Registry.getCount(0));
        for (int i = 1; i <= 4; i++) {
            screen.applyExperience(dead(5));
            assertEquals(Math.min(i, 3), Registry.getCount(0));
            assertEquals(i < 3 ? 1 : 2, Registry.getStatus(0));
        }
        MapJobsTest.talkOut();
        int fruit = MapJobsTest.count(8), antidote = MapJobsTest.count(9);
        MapJobsTest.tap(-5);
        MapJobsTest.choose(0);
        MapJobsTest.talkOut();
        assertEquals(fruit + 1, MapJobsTest.count(8));
        assertEquals(0, Registry.flagList.size());
        MapJobsTest.tap(-5);
        MapJobsTest.choose(0);
        MapJobsTest.talkOut();
        assertEquals(1, Registry.getStatus(1));
        MapJobsTest.walk(-4, 146);
        MapJobsTest.tap(-5);
        MapJobsTest.choose(2);
        assertEquals(2, Registry.getStatus(1));
        MapJobsTest.walk(-3, 88);
        MapJobsTest.tap(-5);
        MapJobsTest.choose(0);
        MapJobsTest.talkOut();
        assertEquals(antidote + 1, MapJobsTest.count(9));
    }

    static Fighter dead(int type) {
        Fighter f = new Fighter(type);
        f.hp = 0;
        return f;
    }
}

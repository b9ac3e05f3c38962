import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J18 and J21: FIRE next to an NPC runs its script: choice menu (32), text crawl (25), dialogue, frame picker (9). */
@RunWith(Emulator.Runner.class)
public class MapTalkTest {
    @Test
    public void talkingRunsTheNpcScriptsAndTheirScreens() throws Exception {
        MapJobsTest.newGame();
        MapJobsTest.talkToElder();
        MapJobsTest.until(32);
        assertEquals(-1, GameScreen.getVar("menuid"));
        MapJobsTest.choose(2);
        assertEquals(2, GameScreen.getVar("menuid"));
        MapJobsTest.until(25);
        MapJobsTest.until(2);
        MapJobsTest.walk(-4, 146);
        MapJobsTest.tap(-5);
        MapJobsTest.choose(1);
        assertEquals(1, Emulator.screen.pendingEvents.size());
        MapJobsTest.tap(-5);
        MapJobsTest.until(9);
        MapJobsTest.tap(-2);
        assertEquals(2, GameScreen.getVar("wr"));
        int before = MapJobsTest.count(1);
        MapJobsTest.tap(-5);
        MapJobsTest.until(2);
        Thread.sleep(500);
        assertEquals(before + 1, MapJobsTest.count(1));
        assertEquals(1, GameScreen.getVar("gift"));
    }
}

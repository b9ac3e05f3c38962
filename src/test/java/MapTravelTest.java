import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J20: the east trigger tile loads East Field; the way back opens once it is cleared; clearing it shows the result panel, and closing the panel returns to the village. The world map holds both places. */
@RunWith(Emulator.Runner.class)
public class MapTravelTest {
    @Test
    public void triggersChangeMapsAndClearingShowsTheResultPanel() throws Exception {
        GameScreen screen = MapJobsTest.newGame();
        assertEquals(2, GameScreen.cacheList.size());
        assertEquals("2", screen.pointStates[1]);
        MapJobsTest.walk(-4, 240);
        assertTrue(MapJobsTest.hero().worldX + "," + MapJobsTest.hero().worldY, GameScreen.screenState == 5 || screen.currentMapId == 2);
        MapJobsTest.until(2);
        assertEquals(2, screen.currentMapId);
        assertEquals("East Field", GameScreen.currentMapName);
        assertEquals("/1b.ms", GameScreen.lastText);
        MapJobsTest.calm();
        MapJobsTest.walk(-3, 20);
        assertEquals(2, screen.currentMapId);
        MapJobsTest.tap(48);
        assertTrue(screen.autoBattle);
        for (Fighter wolf; (wolf = GameScreen.findFighterByType(5)) != null && !GameScreen.debugMode; Thread.sleep(300)) {
            wolf.hp = 0;
            screen.applyExperience(wolf);
        }
        assertTrue(GameScreen.debugMode);
        Thread.sleep(1200);
        for (int i = 0; i < 6 && GameScreen.debugMode; i++)
            MapJobsTest.tap(-5);
        assertFalse(GameScreen.debugMode);
        for (int i = 0; i < 100 && !(screen.currentMapId == 1 && GameScreen.screenState == 2); i++)
            Thread.sleep(40);
        assertEquals(1, screen.currentMapId);
        assertEquals(13, MapJobsTest.hero().worldX / 16);
    }
}

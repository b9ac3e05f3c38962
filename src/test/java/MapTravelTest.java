import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J20: the east trigger tile loads East Field; the way back opens once it is cleared; clearing it shows the result panel, and closing the panel returns to the village. The world map holds both places. */
@RunWith(Emulator.Runner.class)
public class MapTravelTest {
    @Test
    public void triggersChangeMapsAndClearingShowsTheResultPanel() throws Exception {
        GameScreen screen = Emulator.newGame();
        assertEquals(2, GameScreen.cacheList.size());
        assertEquals("2", screen.pointStates[1]);
        screen.keyPressed(-4);
        while (Emulator.waiting(screen.currentMapId == 1));
        screen.keyReleased(-4);
        Emulator.waitState(2);
        assertEquals(2, screen.currentMapId);
        assertEquals("East Field", GameScreen.currentMapName);
        assertEquals("/1b.ms", GameScreen.lastText);
        Emulator.calm();
        screen.keyPressed(-3); // ten frames west: the way back is closed
        Emulator.frames(10);
        screen.keyReleased(-3);
        assertEquals(2, screen.currentMapId);
        Emulator.press(48);
        assertTrue(screen.autoBattle);
        for (Fighter wolf; (wolf = Emulator.monster()) != null;) {
            wolf.hp = 0;
            screen.applyExperience(wolf);
        }
        while (Emulator.waiting(!GameScreen.debugMode || screen.resultTimer <= 10));
        for (int i = 0; i < 20 && GameScreen.debugMode; i++) {
            screen.keyPressed(-5); // the panel reads FIRE held while it paints: once to skip the counting, once to close
            Emulator.frames(2);
            screen.keyReleased(-5);
        }
        assertFalse(GameScreen.debugMode);
        while (Emulator.waiting(!(screen.currentMapId == 1 && GameScreen.screenState == 2)));
        assertEquals(1, screen.currentMapId);
        assertEquals(13, Emulator.hero().worldX / 16);
    }
}

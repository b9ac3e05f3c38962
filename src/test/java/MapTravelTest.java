import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J20: the east trigger tile loads East Field; the way back opens once it is cleared; clearing it shows the result panel, and closing it puts the hero, even a hurt one, on the village start tile, from where he walks to the elder. The world map holds both places. */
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
        Emulator.walk(-3, 24); // onto the way back, closed while monsters are left
        Emulator.frames(10);
        assertEquals(2, screen.currentMapId);
        Emulator.press(48);
        assertTrue(screen.autoBattle);
        for (Fighter wolf; (wolf = Emulator.monster()) != null;) {
            wolf.hp = 0;
            screen.applyExperience(wolf);
        }
        Emulator.hero().action = 2; // hurt as the panel closes
        Emulator.hero().hurtTimer = 100000;
        Emulator.closeResultPanel();
        while (Emulator.waiting(!(screen.currentMapId == 1 && GameScreen.screenState == 2)));
        assertEquals(1, screen.currentMapId);
        assertEquals(3, Emulator.hero().worldX / 16);
        assertEquals(10, Emulator.hero().worldY / 16);
        Emulator.walk(-1, 104);
        Emulator.walk(-4, 80);
        while (Emulator.waiting(GameScreen.sprites.indexOf(Emulator.script("elder")) != GameScreen.selectedIndex));
        assertEquals("the elder is in reach", GameScreen.sprites.indexOf(Emulator.script("elder")), GameScreen.selectedIndex);
    }
}

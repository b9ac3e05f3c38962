import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J20: the east trigger tile loads East Field; the way back opens once it is cleared; clearing it shows the result panel, which counts that trip's kills, EXP and gold picked up, and closing it puts the hero, even a hurt one, on the village start tile, from where he walks to the elder. The world map holds both places. */
@RunWith(Emulator.Runner.class)
public class MapTravelTest {
    @Test
    public void triggersChangeMapsAndClearingShowsTheResultPanel() throws Exception {
        GameScreen screen = Emulator.newGame();
        // Both places are on the world map from the start; East Field's point state is "2".
        assertEquals(2, GameScreen.cacheList.size());
        assertEquals("2", screen.pointStates[1]);
        // Held east until the trigger tile changes the map.
        screen.keyPressed(-4);
        while (Emulator.waiting(screen.currentMapId == 1));
        screen.keyReleased(-4);
        Emulator.waitState(2);
        assertEquals(2, screen.currentMapId);
        assertEquals("East Field", GameScreen.currentMapName);
        // East Field's script file is the last text loaded.
        assertEquals("/1b.ms", GameScreen.lastText);
        Emulator.calm();
        Emulator.walk(-3, 24); // onto the way back, closed while monsters are left
        Emulator.frames(10);
        assertEquals(2, screen.currentMapId);
        // Key 48 opens the minimap while on the map.
        Emulator.press(48);
        assertTrue(screen.showMinimap);
        Fighter hero = Emulator.hero(), first = Emulator.monster();
        int gold = GameScreen.gold;
        first.worldX = hero.worldX + 20; // one hit from its fall, before the hero
        first.worldY = hero.worldY;
        first.hp = 1;
        first.dodgeRate = 0;
        hero.faceDirection(2);
        Emulator.lowestRolls(); // its gold piles fall by the hero
        Emulator.press(-5);
        while (Emulator.waiting(GameScreen.gold == gold));
        // A fresh Random undoes lowestRolls so later rolls are no longer fixed low.
        BaseCanvas.random = new Random();
        // The panel must show the hero's one kill, that monster's EXP and the gold picked up since
        // gold was read.
        clear(screen, 1, first.exp, gold);
        hero.action = 2; // hurt as the panel closes
        hero.hurtTimer = 100000;
        // A long hurt timer checks that closing the panel still moves a hurt hero.
        Emulator.closeResultPanel();
        while (Emulator.waiting(!(screen.currentMapId == 1 && GameScreen.screenState == 2)));
        assertEquals(1, screen.currentMapId);
        assertEquals(3, hero.worldX / 16);
        assertEquals(10, hero.worldY / 16);
        while (Emulator.waiting(GameScreen.frameCounter > 0)); // East Field again: its panel counts that trip alone
        screen.keyPressed(-4);
        while (Emulator.waiting(screen.currentMapId == 1));
        screen.keyReleased(-4);
        Emulator.settle();
        assertEquals(2, screen.currentMapId);
        Emulator.calm();
        // Second trip: no kill by the hero and gold counted from now, so the panel must show
        // zeros; counts kept from the first trip fail here.
        clear(screen, 0, 0, GameScreen.gold);
        Emulator.closeResultPanel();
        while (Emulator.waiting(!(screen.currentMapId == 1 && GameScreen.screenState == 2)));
        Emulator.walk(-1, 104);
        Emulator.walk(-4, 80);
        while (Emulator.waiting(GameScreen.sprites.indexOf(Emulator.script("elder")) != GameScreen.selectedIndex));
        assertEquals("the elder is in reach", GameScreen.sprites.indexOf(Emulator.script("elder")), GameScreen.selectedIndex);
    }

    /** Kills what is left of East Field outright, which counts no kill, and waits until its result panel has counted up to the kills and EXP given and the gold picked up since gold was held. */
    private static void clear(GameScreen screen, int kills, int exp, int gold) throws Exception {
        // hp 0 passed straight to handleDefeat is the outright kill the panel does not count.
        for (Fighter wolf; (wolf = Emulator.monster()) != null;) {
            wolf.hp = 0;
            screen.handleDefeat(wolf);
        }
        while (Emulator.waiting(!GameScreen.showResult || screen.shownKills != kills || screen.shownExp != exp || screen.shownGold != GameScreen.gold - gold));
        assertEquals("kills", kills, screen.shownKills);
        assertEquals("EXP", exp, screen.shownExp);
        assertEquals("gold picked up", GameScreen.gold - gold, screen.shownGold);
    }
}

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J10: a new game shows its opening banner (state 15), loads the first map with a tip, shows the map name and puts the hero on it; helpers for the map tests. */
@RunWith(Emulator.Runner.class)
public class MapJobsTest {
    static boolean sawTip, sawBanner;

    @Test
    public void newGameLoadsTheVillageWithATipAndItsName() throws Exception {
        GameScreen screen = newGame();
        assertTrue(sawTip);
        assertTrue(sawBanner);
        assertEquals("Green Village", GameScreen.currentMapName);
        assertEquals(1, screen.currentMapId);
        assertEquals(3, GameScreen.party[0].worldX / 16);
        assertEquals(10, GameScreen.party[0].worldY / 16);
        assertNotNull(script("elder"));
        assertNotNull(GameScreen.findFighterByType(6));
    }

    // The host paints the game as the device does; these helpers only press keys and wait.
    static GameScreen newGame() throws Exception {
        GameScreen screen = Emulator.start();
        if (GameScreen.screenState == 2)
            return screen;
        until(-1);
        tap(-7);
        until(1);
        tap(-5);
        tap(-5);
        for (int i = 0; i < 300 && !(GameScreen.screenState == 2 && Emulator.idle()); i++) {
            if (GameScreen.screenState == 15 || GameScreen.screenState == 2 && !Emulator.idle())
                tap(-5);
            sleep(40);
        }
        until(2);
        calm();
        return screen;
    }

    static void calm() {
        for (int i = 0; i < GameScreen.sprites.size(); i++)
            if (GameScreen.sprites.elementAt(i) instanceof Fighter && ((Fighter) GameScreen.sprites.elementAt(i)).role == 1)
                ((Fighter) GameScreen.sprites.elementAt(i)).aiEnabled = 0; // monsters stand still while the hero walks
    }

    static void until(int state) throws Exception {
        for (int i = 0; i < 500 && GameScreen.screenState != state; i++)
            sleep(40);
        assertEquals(state, GameScreen.screenState);
    }

    static void tap(int key) throws Exception {
        Emulator.screen.keyPressed(key);
        sleep(100);
        Emulator.screen.keyReleased(key);
        sleep(300);
    }

    /** Waits, noting the banner and the loading tip when they show. */
    static void sleep(int ms) throws Exception {
        for (int i = 0; i < ms; i += 20) {
            sawBanner |= GameScreen.screenState == 15;
            sawTip |= GameScreen.screenState == 5 && Emulator.screen.choices != null && Emulator.screen.choices.length > 0;
            Thread.sleep(20);
        }
    }

    /** Holds a direction key until the hero's x (left/right) or y (up/down) has passed the target. */
    static void walk(int key, int target) throws Exception {
        Emulator.screen.keyPressed(key);
        for (int i = 0; i < 600 && !(key == -1 ? hero().worldY <= target : key == -2 ? hero().worldY >= target
                : key == -3 ? hero().worldX <= target : hero().worldX >= target); i++)
            Thread.sleep(20);
        Emulator.screen.keyReleased(key);
        Thread.sleep(300);
    }

    /** Presses FIRE until no dialogue or script waits. */
    static void talkOut() throws Exception {
        for (int i = 0; i < 40 && !Emulator.idle(); i++)
            tap(-5);
    }

    /** Presses FIRE through dialogue up to the choice menu, then picks its entry n. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < 10 && GameScreen.screenState != 32 && !Emulator.idle(); i++)
            tap(-5);
        until(32);
        for (int i = 0; i < n; i++)
            tap(-2);
        tap(-5);
    }

    static Fighter hero() {
        return GameScreen.party[0];
    }

    static Fighter script(String name) {
        for (int i = 0; i < GameScreen.sprites.size(); i++)
            if (GameScreen.sprites.elementAt(i) instanceof Fighter && name.equals(((Fighter) GameScreen.sprites.elementAt(i)).scriptName))
                return (Fighter) GameScreen.sprites.elementAt(i);
        return null;
    }

    static int count(int item) {
        int n = 0;
        for (int i = 0; i < GameScreen.itemList.size(); i++)
            if (((Effect2) GameScreen.itemList.elementAt(i)).id == item)
                n += ((Effect2) GameScreen.itemList.elementAt(i)).count;
        return n;
    }

    /** From the start spot to the elder, then FIRE. */
    static void talkToElder() throws Exception {
        walk(-1, 96);
        walk(-4, 80);
        tap(-5);
    }
}

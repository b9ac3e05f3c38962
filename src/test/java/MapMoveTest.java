import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J11 and J12: walking with arrows, 2/4/6/8 and touch, the view scrolling, walls stopping the hero; the dash. */
@RunWith(Emulator.Runner.class)
public class MapMoveTest {
    @Test
    public void keysAndTouchWalkTheHeroTheViewFollowsAndWallsStopHim() throws Exception {
        MapJobsTest.newGame();
        Fighter hero = MapJobsTest.hero();
        int x = hero.worldX, y = hero.worldY;
        MapJobsTest.walk(-1, y - 20);
        assertTrue(hero.worldY <= y - 20);
        MapJobsTest.walk(56, y);
        assertTrue(hero.worldY >= y);
        MapJobsTest.walk(54, x + 20);
        assertTrue(hero.worldX >= x + 20);
        y = hero.worldY;
        Emulator.screen.pointerPressed(hero.mapX, ((Sprite) hero).y - 60);
        Thread.sleep(600);
        Emulator.screen.pointerReleased(hero.mapX, 0);
        assertTrue(hero.worldY < y);
        MapJobsTest.walk(-3, 0);
        assertEquals(1, hero.worldX / 16);
        int scroll = GameScreen.scrollX;
        MapJobsTest.walk(-4, 200);
        assertTrue(GameScreen.scrollX < scroll);
        assertEquals(hero.worldX + GameScreen.scrollX, hero.mapX);
    }

    @Test
    public void aDoubleTapSidewaysDashes() throws Exception {
        MapJobsTest.newGame();
        Emulator.screen.keyPressed(-4);
        Emulator.screen.keyReleased(-4);
        Emulator.screen.keyPressed(-4);
        assertEquals(8, MapJobsTest.hero().action);
        assertTrue(GameScreen.blinkActive);
        Emulator.screen.keyReleased(-4);
    }
}

/*
 * Drives the hero on the first map with keys, a touch drag and a wall, then checks that his screen
 * position equals his world position plus the view's scroll. A second test taps one side key,
 * releases it and presses it again, and expects action 8 and the blink flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J11 and J12: walking with arrows, 2/4/6/8 and touch, the view scrolling, walls stopping the hero; the dash. */
@RunWith(Emulator.Runner.class)
public class MapMoveTest {
    @Test
    public void keysAndTouchWalkTheHeroTheViewFollowsAndWallsStopHim() throws Exception {
        Emulator.newGame();
        Fighter hero = Emulator.hero();
        int x = hero.worldX, y = hero.worldY;
        Emulator.walk(-1, y - 20);
        Emulator.walk(56, y);
        Emulator.walk(54, x + 20);
        y = hero.worldY;
        // The touch lands 60 pixels above the hero's sprite on screen, so the loop below waits
        // until his world Y falls below the saved y before releasing.
        Emulator.screen.pointerPressed(hero.mapX, ((Sprite) hero).y - 60);
        while (Emulator.waiting(hero.worldY >= y));
        Emulator.screen.pointerReleased(hero.mapX, 0);
        assertTrue(hero.worldY < y);
        Emulator.walk(-3, 31);
        Emulator.screen.keyPressed(-3); // ten frames more against the wall
        Emulator.frames(10);
        Emulator.screen.keyReleased(-3);
        assertEquals(1, hero.worldX / 16);
        int scroll = GameScreen.scrollX;
        Emulator.walk(-4, 200);
        while (Emulator.waiting(hero.worldX + GameScreen.scrollX != hero.mapX)); // the view catches up
        assertTrue(GameScreen.scrollX < scroll);
        assertEquals(hero.worldX + GameScreen.scrollX, hero.mapX);
    }

    @Test
    public void aDoubleTapSidewaysDashes() throws Exception {
        Emulator.newGame();
        Emulator.screen.keyPressed(-4);
        Emulator.screen.keyReleased(-4);
        Emulator.screen.keyPressed(-4);
        // Action 8 is set while the second press is still held; the release comes only after the
        // checks.
        assertEquals(8, Emulator.hero().action);
        assertTrue(GameScreen.blinkActive);
        Emulator.screen.keyReleased(-4);
    }
}

/*
 * Opens three main-menu entries through choose and checks the dialog each one fills in GameScreen,
 * then the key that brings back menu state 1. The setup test also toggles autoPlay, waits for the
 * track path and steps the volume.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** J6-J8 from the main menu: Game Help, About ("Game On") and Game Setup each open and close back to the menu. */
@RunWith(Emulator.Runner.class)
public class MenuDialogsTest {
    @Test
    public void gameHelpShowsTheHelpText() throws Exception {
        choose(2);
        Emulator.waitState(17);
        assertEquals("Help", GameScreen.dialogInfo.title);
        assertTrue(new String(GameScreen.dialogInfo.box.chars).startsWith("Move: arrows or 2 4 6 8|Attack: 5 or FIRE|"));
        Emulator.press(-7);
        assertEquals(1, GameScreen.screenState);
        assertNull(GameScreen.dialogInfo);
    }

    @Test
    public void aboutShowsTheDeviceText() throws Exception {
        choose(3);
        Emulator.waitState(6);
        assertEquals("About", GameScreen.aboutDialog.title);
        assertEquals(DeviceInfo.aboutText, new String(GameScreen.aboutDialog.box.chars));
        Emulator.press(-5);
        assertEquals(1, GameScreen.screenState);
    }

    @Test
    public void gameSetupTurnsMusicOnAndOffAndSetsTheVolume() throws Exception {
        choose(4);
        Emulator.waitState(7);
        assertFalse(GameScreen.autoPlay);
        Emulator.press(-5);
        assertTrue(GameScreen.autoPlay);
        while (Emulator.waiting(Emulator.screen.currentPath.length() == 0));
        assertEquals("/b1.mid", Emulator.screen.currentPath);
        MusicPlayer player = GameScreen.bgmPlayer;
        assertNotNull(player.player);
        // Volume is set to 100 so the steps are known: two -3 presses give 80 and one -4 press
        // gives 90, 10 per press.
        GameScreen.volume = 100;
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(80, GameScreen.volume);
        Emulator.press(-4);
        assertEquals(90, GameScreen.volume);
        Emulator.press(-5);
        assertFalse(GameScreen.autoPlay);
        // Turning music off keeps the same MusicPlayer object in bgmPlayer.
        assertSame(player, GameScreen.bgmPlayer);
        Emulator.press(-7);
        assertEquals(1, GameScreen.screenState);
    }

    /** Selects a main-menu entry; the first call in this JVM answers "No" to music and opens the list. */
    private static void choose(int entry) throws Exception {
        // mainMenu is null only until the first Emulator.mainMenu() in this JVM, so later tests
        // reuse the open list.
        if (GameScreen.mainMenu == null)
            Emulator.mainMenu();
        // Key -2 moves the cursor until it reaches the entry, giving up after 6 presses.
        for (int i = 0; i < 6 && GameScreen.mainMenu.cursor != entry; i++)
            Emulator.press(-2);
        Emulator.press(-5);
    }
}

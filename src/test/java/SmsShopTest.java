/*
 * Drives the SMS shop from the emulated keypad, from the shop menu through the confirm dialog. The
 * test checks a failed send, then a send the emulator accepts. The demand helper presses FIRE and
 * gathers each distinct toast text until the toasts clear. The settings helper reads the first
 * record of the settings store, so saved state can be compared byte for byte.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J33: the right soft key opens the SMS shop, an entry its confirm dialog; the send fails and grants nothing. */
@RunWith(Emulator.Runner.class)
public class SmsShopTest {
    @Test
    public void shopSendFailsAndGrantsNothingUntilASendGoesThrough() throws Exception {
        GameScreen screen = Emulator.newGame();
        byte[] record = settings();
        Emulator.press(-7);
        assertEquals(35, GameScreen.screenState);
        assertEquals("Double Exp", screen.bossMenu.items[2]);
        // Two presses of -2 move the selection to the Double Exp entry, index 2.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(22, GameScreen.screenState);
        assertEquals("Double Exp", GameScreen.bossSet.title);
        assertEquals("[Send Failed!!]", demand());
        assertEquals(22, GameScreen.screenState);
        assertEquals(0, GameScreen.buyCounts[2]);
        assertEquals(0, GameScreen.experience);
        // An identical record shows the failed send saved nothing, neither a counter change nor a
        // purchase.
        assertArrayEquals(record, settings());

        Vector sent = Emulator.acceptSms();
        assertEquals("[Success!, Obtained Double Exp, Save the Game!]", demand());
        assertEquals(1, sent.size());
        assertEquals(1, GameScreen.buyCounts[2]);
        assertEquals(35, GameScreen.screenState);
        Fighter slime = new Fighter(4);
        slime.hp = 0;
        int exp = GameScreen.party[0].exp;
        screen.handleDefeat(slime);
        // Double Exp doubles the defeat reward: the first member gains twice the slime's exp.
        assertEquals(exp + 2 * slime.exp, GameScreen.party[0].exp);
        Emulator.press(-7);
        assertEquals(2, GameScreen.screenState);
    }

    /** FIRE on the confirm dialog; returns the messages it shows, after they are gone. */
    static String demand() throws Exception {
        Emulator.press(-5);
        Vector texts = new Vector();
        // Keeps polling until at least one message has appeared and every toast has gone.
        while (Emulator.waiting(texts.size() == 0 || Toast.list.size() > 0)) {
            // Works on an array copy of the list rather than on the live list.
            Object[] shown = Toast.list.toArray();
            for (int j = 0; j < shown.length; j++)
                if (!texts.contains(((Toast) shown[j]).text))
                    texts.addElement(((Toast) shown[j]).text);
        }
        return texts.toString();
    }

    /** The settings record (sent-message counter, volume, purchases), or null. */
    static byte[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ACT2_SET", true);
        // Returns null when the store is empty.
        byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return record;
    }
}

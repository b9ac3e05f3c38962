import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J33 rules: a completed purchase is saved, one-time products and the level cap are refused without a send. */
@RunWith(Emulator.Runner.class)
public class SmsRulesTest {
    @Test
    public void purchasesAreSavedAndRefusalsSendNothing() throws Exception {
        GameScreen screen = Emulator.newGame();
        // Every send is recorded in sent, so a refusal shows as no new entry.
        Vector sent = Emulator.acceptSms();
        assertEquals("[Success!, Points Activation Successful, Save the Game!]", buy(0));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(SmsShopTest.settings()));
        // The first int is 0, the second is skipped, and the third counts the one purchase of
        // product 0.
        assertEquals(0, saved.readInt());
        saved.readInt();
        assertEquals(1, saved.readInt());
        // A second buy of product 0 is refused before any send: sent stays at 1.
        assertEquals("[Points Activated]", buy(0));
        assertEquals(1, sent.size());

        Fighter hero = GameScreen.party[0];
        // Product 5 adds three levels: with a cap of 30, 28 would pass it and is refused, while 27
        // reaches it exactly.
        hero.level = screen.maxLevel - 2;
        assertEquals("[Class Full]", buy(5));
        assertEquals(screen.maxLevel - 2, hero.level);
        assertEquals(1, sent.size());
        hero.level = screen.maxLevel - 3;
        assertEquals("[Success!, Rate Upgraded, Save the Game!]", buy(5));
        assertEquals(screen.maxLevel, hero.level);

        assertEquals("[Success!, Super Package, Save the Game!]", buy(3));
        for (int id = 254; id <= 258; id++)
            assertEquals(id, ((Effect2) GameScreen.itemList.elementAt(GameScreen.itemList.size() - 259 + id)).id);
        // goods.dat has no rows 254-258: the bag still opens and paints them
        Emulator.press(-6);
        Emulator.press(-4);
        Emulator.press(-2);
        assertEquals(13, GameScreen.screenState);
        Emulator.frames(2);
    }

    /** From play: the shop, entry index, FIRE, FIRE; back to play. Returns the messages shown. */
    static String buy(int index) throws Exception {
        // -7 opens the shop from play and -7 leaves it; state 35 needs a second -7.
        Emulator.press(-7);
        for (int i = 0; i < index; i++)
            Emulator.press(-2);
        Emulator.press(-5);
        String texts = SmsShopTest.demand();
        Emulator.talkOut();
        Emulator.press(-7);
        if (GameScreen.screenState == 35)
            Emulator.press(-7);
        assertEquals(2, GameScreen.screenState);
        return texts;
    }
}

/*
 * Checks the rules under the map jobs against the first map. Script lines are pushed straight into
 * scriptLines and run until the queue is empty, then the variables are read. The map test reads
 * the fields filled on load and probes canMoveTo at fixed points.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the map jobs rest on: script records, variables, conditions, if-blocks and labels; the scene and world map readers and blocked tiles. */
@RunWith(Emulator.Runner.class)
public class MapRulesTest {
    @Test
    public void scriptRecordsSetVariablesAndFollowConditionsAndLabels() throws Exception {
        Emulator.newGame();
        // The records end with ta 7, tb 1, tc 2, td 10 and te 9. tb stays 1 although later records
        // name it with 5, 9 and 8, so those are the records the conditions and labels pass over.
        String[] lines = {"006ta,3", "006ta,4,1", "//note", "004ta=7", "006tb,1", "004ta>9", "006tb,5", "005", "005",
                "004ta!7", "006tb,9", "005", "004ta<8", "006tc,2", "005", "084on", "006tb,8", "085on", "006td,10,2", "006te,ta,3", "006te,tc,4"};
        for (int i = 0; i < lines.length; i++)
            GameScreen.scriptLines.addElement(lines[i]);
        while (Emulator.waiting(GameScreen.scriptLines.size() > 0));
        assertEquals(7, GameScreen.getVar("ta"));
        assertEquals(1, GameScreen.getVar("tb"));
        assertEquals(2, GameScreen.getVar("tc"));
        assertEquals(10, GameScreen.getVar("td"));
        assertEquals(9, GameScreen.getVar("te"));
    }

    @Test
    public void mapsAreReadWithTheirTilesEventsObjectsAndWorldPoints() throws Exception {
        GameScreen screen = Emulator.newGame();
        assertEquals(20, GameScreen.mapColumns);
        assertEquals(16, GameScreen.mapCols);
        assertEquals(16, GameScreen.tileWidth);
        // The first map's first queued event is the pair 174 and 2.
        assertArrayEquals(new String[] {"174", "2"}, (String[]) GameScreen.eventQueue.elementAt(0));
        Fighter gate = GameScreen.findFighterByType(10), chest = GameScreen.findFighterByType(6);
        assertEquals(232, gate.worldX);
        assertEquals(168, gate.worldY);
        assertEquals("-500*0*12*13", chest.label);
        assertEquals(3, Emulator.script("elder").role);
        // The world map points read on load, two of them, each held as three strings.
        assertArrayEquals(new String[] {"99", "1", "0"}, (String[]) GameScreen.cacheList.elementAt(0));
        assertArrayEquals(new String[] {"108", "2", "2"}, (String[]) GameScreen.cacheList.elementAt(1));
        assertEquals(8, screen.minimapTileWidth);
        // canMoveTo answers for the point and arguments together: at (120,180) it allows 4 but not
        // 12 as the third argument. With the same arguments, (100,20) is blocked while (100,30) is
        // open.
        assertTrue(GameScreen.canMoveTo(120, 180, 4, 0));
        assertFalse(GameScreen.canMoveTo(120, 180, 12, 0));
        assertFalse(GameScreen.canMoveTo(20, 100, 6, 3));
        assertFalse(GameScreen.canMoveTo(100, 20, 6, 1));
        assertTrue(GameScreen.canMoveTo(100, 30, 6, 1));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** LevelData.load on the real data file: the position markers and the layout records. */
public class LevelDataTest {

    /** The type-16 marker layers of frame (a,v,i), read straight from the node tree. */
    static List<short[]> markers(SpriteRenderer s, int a, int v, int i) {
        int f = s.nodeStart[s.nodeStart[a] + v] + i;
        List<short[]> m = new ArrayList<short[]>();
        for (int l = s.nodeStart[f]; l <= s.nodeEnd[f]; l++) {
            if (s.layers[l][0] == 16) m.add(s.layers[l]);
        }
        return m;
    }

    @Test
    public void markersFillScoreSlotsLivesInReverseAndTwoSlotsPerCount() {
        MicroEmuTestSupport.start();
        SpriteRenderer s = new SpriteRenderer(null);
        assertTrue("data file", s.loadAnimation("/png/176x208.jAni"));
        LevelData d = new LevelData(s, false);
        d.load();

        List<short[]> score = markers(s, 16, 1, 0);
        assertEquals(5, score.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("score slot " + i, score.get(i)[1], d.scoreX[i]);
            assertEquals(score.get(i)[2], d.scoreY[i]);
            if (i > 0) assertTrue("slots run left to right", d.scoreX[i] > d.scoreX[i - 1]);
        }
        List<short[]> lives = markers(s, 17, 1, 0);
        assertEquals(5, lives.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("life " + i, lives.get(i)[1], d.lifeX[4 - i]);
            assertEquals(lives.get(i)[2], d.lifeY[4 - i]);
        }
        for (int k = 0; k < 15; k++) {
            List<short[]> slots = markers(s, 15, 2, k);
            assertEquals("count slots of kind " + k, 2, slots.size());
            for (int j = 0; j < 2; j++) {
                assertEquals(slots.get(j)[1], d.countX[k][j]);
                assertEquals(slots.get(j)[2], d.countY[k][j]);
            }
            assertTrue("tens left of units", d.countX[k][0] < d.countX[k][1]);
        }
        // the layout records: board header, level digits, timer length, cursor size
        assertSame(s.getRecord(1, 0, 0, 1), d.grid);
        assertEquals(s.readValue(s.getRecord(16, 0, 0, 1), 1), d.levelTensX);
        assertEquals(s.readValue(s.getRecord(16, 0, 0, 3), 2), d.levelUnitsY);
        assertEquals(120, d.barLength); // the bar's full length is the full clock
        assertEquals(d.grid[3], d.cellWidth); // cursor width = cell width
        assertEquals(d.grid[4], d.cellHeight);
        assertEquals(s.getRecord(13, 0, 10, 0)[6], d.digitWidth);
    }
}

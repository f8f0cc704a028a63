import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Objects;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frame advance of the draw sequences and the layer links on a tiny hand-made node tree, and the
 * data file read in pieces.
 */
public class SpriteRendererTest {

    @BeforeClass
    public static void emulator() {
        MicroEmuTestSupport.start(); // Image needs the emulator's device
    }

    /**
     * Anim 0: one variation of 4 frames (durations 2,1,1,1), one type-17 layer each. Anim 1: one
     * frame of a 0x400 link to a green rect, then a blue rect whose values from index 3 on come
     * from another layer (split 3), then a data layer.
     */
    static SpriteRenderer renderer() {
        SpriteRenderer s = new SpriteRenderer(null);
        s.nodeStart = new short[] {2, 3, 4, 8, 0, 1, 2, 3, 4};
        s.nodeEnd = new short[] {2, 3, 7, 8, 0, 1, 2, 3, 6};
        s.baseFrame = s.nodeStart[s.nodeStart[0]];
        s.frameDurations = new byte[] {2, 1, 1, 1, 1};
        s.layers = new short[][] {
            {17, 0}, {17, 1}, {17, 2}, {17, 3},
            {0x400, 7},
            {(3 << 10) | 6, 2, 3, 8},
            {17},
            {6, 1, 1, 4, 4, 0x00FF, 0x00},
            {17, 0, 0, 5, 2, 0x0000, 0xFF},
        };
        return s;
    }

    /** Draws the sequence n times and returns the frames drawn (relative to the first). */
    static int[] play(SpriteRenderer s, short[] desc, int n) {
        int[] drawn = new int[n];
        for (int i = 0; i < n; i++) {
            s.drawSequence(null, desc);
            drawn[i] = desc[6] - s.baseFrame;
        }
        return drawn;
    }

    @Test
    public void oneShotStopsOnItsLastFrameAfterTheSumOfDurations() {
        SpriteRenderer s = renderer();
        short[] d = s.createSequence(0, 0, 0, 0, 1, 0, -1, 0);
        assertFalse(SpriteRenderer.isSequenceDone(d));
        assertArrayEquals(new int[] {0, 0, 1, 2}, play(s, d, 4));
        assertFalse(SpriteRenderer.isSequenceDone(d));
        assertArrayEquals(new int[] {3}, play(s, d, 1));
        assertTrue(SpriteRenderer.isSequenceDone(d));
        assertArrayEquals(new int[] {3, 3}, play(s, d, 2));
        // backwards one-shot starts on the last frame and stops on the first
        d = s.createSequence(0, 0, 0, 0, -1, 0, -1, 0);
        assertArrayEquals(new int[] {3, 2, 1, 0}, play(s, d, 4));
        assertFalse(SpriteRenderer.isSequenceDone(d));
        assertArrayEquals(new int[] {0, 0}, play(s, d, 2));
        assertTrue(SpriteRenderer.isSequenceDone(d));
        // mode 0 counts as done from the start
        assertTrue(SpriteRenderer.isSequenceDone(s.createSequence(0, 0, 0, 0, 0, 0, -1, 0)));
    }

    @Test
    public void loopWrapsToTheFirstFrameAndCountsLoops() {
        SpriteRenderer s = renderer();
        short[] d = s.createSequence(0, 0, 0, 0, 2, 1, 3, 2);
        assertArrayEquals(new int[] {1, 2, 3, 1, 2}, play(s, d, 5));
        assertFalse(SpriteRenderer.isSequenceDone(d));
        assertArrayEquals(new int[] {3, 1}, play(s, d, 2));
        assertTrue(SpriteRenderer.isSequenceDone(d));
        assertEquals(4, d[13]); // two wraps
        // with no loop limit the count stops short of the sign bit and the frames run on
        d = s.createSequence(0, 0, 0, 0, 2, 1, 3, 0);
        play(s, d, 3 * 16384);
        assertEquals(32766, d[13]);
        assertArrayEquals(new int[] {1, 2, 3, 1}, play(s, d, 4));
    }

    @Test
    public void bounceTurnsWithoutRepeatingTheEndFrames() {
        SpriteRenderer s = renderer();
        short[] d = s.createSequence(0, 0, 0, 0, 4, 0, 3, 1);
        assertArrayEquals(new int[] {0, 0, 1, 2, 3, 2, 1, 0}, play(s, d, 8));
        assertEquals(-4, d[11]); // running backwards after the first turn
        assertFalse(SpriteRenderer.isSequenceDone(d));
        assertArrayEquals(new int[] {0, 1}, play(s, d, 2));
        assertTrue(SpriteRenderer.isSequenceDone(d)); // two turns make one loop
    }

    @Test
    public void badNodePageOrFrameRangeGivesNoSequence() {
        SpriteRenderer s = renderer();
        assertNull(s.createSequence(0, 0, 9, 0, 1, 0, -1, 0));
        assertNull(s.createSequence(0, 0, 0, 1, 1, 0, -1, 0));
        assertNull(s.createSequence(0, 0, 0, 0, 1, 3, 1, 0));
        assertNull(s.createSequence(0, 0, 0, 0, 1, 0, 4, 0));
    }

    @Test
    public void linkedLayersAreFollowedWhenReadAndDrawn() {
        SpriteRenderer s = renderer();
        assertSame(s.layers[7], s.getRecord(1, 0, 0, 0)); // 0x400 link followed
        assertSame(s.layers[5], s.getRecord(1, 0, 0, 1));
        assertEquals(3, s.getRecordCount(1, 0, 0));
        short[] split = s.layers[5];
        assertEquals(6, s.readValue(split, 0)); // type only, split bits dropped
        assertEquals(2, s.readValue(split, 1));
        assertEquals(3, s.readValue(split, 2));
        assertEquals(5, s.readValue(split, 3)); // from layers[8]
        assertEquals(2, s.readValue(split, 4));
        assertEquals(0xFF, s.readValue(split, 6));
        assertEquals(4, s.readValue(s.layers[4], 3)); // through the link
        assertEquals(6, s.readValue(s.layers[4], 0));
        assertEquals(0, s.readValue(s.layers[6], 3)); // past the end

        Image img = Image.createImage(16, 16);
        s.draw(img.getGraphics(), null, 4, 4, 1, 0, 0);
        assertEquals(0xFFFFFF, rgb(img, 0, 0));
        assertEquals(0x00FF00, rgb(img, 5, 5)); // link: rect at (1,1) 4x4, moved by (4,4)
        assertEquals(0x00FF00, rgb(img, 8, 6));
        assertEquals(0xFFFFFF, rgb(img, 9, 5));
        assertEquals(0xFFFFFF, rgb(img, 4, 9));
        assertEquals(0x0000FF, rgb(img, 10, 8)); // split rect at (2,3) 5x2, moved by (4,4)
        assertEquals(0x00FF00, rgb(img, 5, 7));
    }

    @Test
    public void dataFileHandedOutInPiecesReadsTheSame() throws Exception {
        SpriteRenderer whole = new SpriteRenderer(null);
        assertTrue(whole.loadAnimation("/png/176x208.jAni"));
        // the same class, whose resource streams give one byte per read
        final ClassLoader parent = SpriteRendererTest.class.getClassLoader();
        ClassLoader pieces = new ClassLoader(parent) {
            protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                if (!n.equals("SpriteRenderer")) return super.loadClass(n, r);
                Class<?> c = findLoadedClass(n);
                if (c != null) return c;
                try {
                    byte[] b = new byte[65536];
                    InputStream in = parent.getResourceAsStream("SpriteRenderer.class");
                    int len = 0;
                    for (int k; (k = in.read(b, len, b.length - len)) > 0; len += k) ;
                    return defineClass(n, b, 0, len);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
            public InputStream getResourceAsStream(String n) {
                return new FilterInputStream(parent.getResourceAsStream(n)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        Class<?> c = pieces.loadClass("SpriteRenderer");
        Object s = c.getConstructor(GameCanvas.class).newInstance(new Object[] {null});
        assertEquals(Boolean.TRUE, c.getMethod("loadAnimation", String.class).invoke(s, "/png/176x208.jAni"));
        String[] tables = {"frameDurations", "nodeStart", "nodeEnd", "layers", "texts"};
        for (int i = 0; i < tables.length; i++) {
            Field f = c.getDeclaredField(tables[i]);
            f.setAccessible(true);
            assertTrue(tables[i], Objects.deepEquals(SpriteRenderer.class.getDeclaredField(tables[i]).get(whole), f.get(s)));
        }
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }
}

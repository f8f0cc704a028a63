import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** In-process MicroEmulator (HOST.md section 4) with a 176x208 full-screen canvas. */
public final class MicroEmuTestSupport {
    private static Common emulator;
    private static final PaintingDisplay display = new PaintingDisplay();
    /** MIDlets that called notifyDestroyed, in order. */
    static final List<MIDlet> destroyed = new ArrayList<MIDlet>();

    private MicroEmuTestSupport() {
    }

    public static synchronized Common start() {
        if (emulator != null) return emulator;
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = display;
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
            }
            public boolean platformRequest(String url) { return false; }
        };
        // notifyDestroyed is recorded instead of starting the emulator's launcher screen.
        emulator = new Common(ctx) {
            public void notifyDestroyed(MIDletContext c) {
                synchronized (destroyed) {
                    destroyed.add(c.getMIDlet());
                }
            }
        };
        List<String> p = new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--resizableDevice", "176", "208"));
        emulator.initParams(p, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return emulator;
    }

    /**
     * NoUiDisplayComponent ignores repaint requests, so Canvas.paint would never run. This one
     * paints the current displayable into an off-screen image on the calling thread, as the Swing
     * window's component does.
     */
    static final class PaintingDisplay implements DisplayComponent {
        private J2SEMutableImage image;
        private java.awt.Graphics graphics;

        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public synchronized MutableImage getDisplayImage() {
            return image;
        }

        public synchronized void repaintRequest(int x, int y, int w, int h) {
            if (DeviceFactory.getDevice() == null) return;
            J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            if (image == null) {
                image = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
                graphics = image.getImage().getGraphics();
            }
            dd.paintDisplayable(graphics, x, y, w, h);
        }
    }

    /**
     * Builds a GameMidlet as the emulator's launcher would: a MIDlet context of its own, made the
     * current MIDlet (the display paints the current MIDlet's screen), and its screen shown, which
     * starts the game thread.
     */
    public static GameMidlet newMidlet() throws InterruptedException {
        start();
        MIDletBridge.setThreadMIDletContext(null);
        GameMidlet m = new GameMidlet();
        MIDletBridge.setCurrentMIDlet(m);
        flushEvents(m);
        return m;
    }

    /** A pixel (0xRRGGBB) of the screen as last painted. */
    public static int pixel(int x, int y) {
        synchronized (display) {
            return ((java.awt.image.BufferedImage) display.image.getImage()).getRGB(x, y) & 0xFFFFFF;
        }
    }

    /** Deletes the game's settings store (the memory store lives as long as the JVM). */
    public static void deleteSettings() throws Exception {
        start();
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals("settings")) javax.microedition.rms.RecordStore.deleteRecordStore("settings");
        }
    }

    /** Display.setCurrent() is queued on the emulator's event thread; wait for the queue. */
    public static void flushEvents(MIDlet m) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event queue stuck");
    }
}

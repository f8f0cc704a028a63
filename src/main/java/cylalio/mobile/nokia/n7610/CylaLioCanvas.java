/*
 * A full-screen game canvas base class that runs a frame loop on its own thread while shown.
 * showNotify starts the thread, which calls init on its first run and resume on later runs, then
 * repeatedly calls update, measures fps and sleeps. Exit goes through flags: requestExit stops a
 * running loop, which then shuts down itself, or shuts down at once if no loop runs. Storage opens
 * lazily and is closed before the MIDlet is notified destroyed.
 */
package cylalio.mobile.nokia.n7610;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.AppStorage;

public abstract class CylaLioCanvas
  extends GameCanvas
  implements Runnable {
  public static boolean vibrationEnabled = true;
  public int rightSoftKey = -7, leftSoftKey = -6;

  private volatile boolean active;
  private volatile boolean running;
  private boolean initialized;
  private volatile boolean exitRequested;
  private long lastFrameTime = 0;
  private int frameDelay = 100;

  public String deviceModel = "7610";
  private MIDlet midlet;
  private AppStorage storage;
  public long fps = 0;

  public CylaLioCanvas(MIDlet midlet) {
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
  }

  private void shutdown() {
    try {
      if (storage != null) {
        storage.close(true);
      }
    }
    catch (Exception ignored) {
    }
    // Reached even when closing storage throws.
    midlet.notifyDestroyed();
  }

  public final void requestExit() {
    exitRequested = true;
    if (running) {
      // the game loop will call shutdown() once it has stopped
      active = false;
    }
    else {
      shutdown();
    }
  }

  public final void exit() {
    requestExit();
  }

  public final void flushGraphics() {
    repaint();
    serviceRepaints();
  }

  public abstract void update();

  public final AppStorage getStorage() {
    // A failed open leaves storage null, so this returns null and the next call retries.
    if (storage == null) {
      try {
        storage = AppStorage.open(midlet);
      }
      catch (Exception ignored) {
      }
    }
    return storage;
  }

  public abstract void resume();

  public final void hideNotify() {
  }

  public abstract void init();

  public final void paint(Graphics g) {
    render(g);
  }

  public abstract void render(Graphics g);

  public final void run() {
    running = true;
    if (!initialized) {
      init();
      initialized = true;
    }
    else {
      resume();
    }
    while (active) {
      update();
      long now = System.currentTimeMillis();
      // avoid dividing by zero when two frames share the same millisecond
      if (lastFrameTime == now) {
        lastFrameTime = now - 1;
      }
      // Frames 50 ms apart give 1000 / 50 = 20; equal timestamps are shifted by one, giving 1000.
      fps = 1000 / (now - lastFrameTime);
      lastFrameTime = now;
      try {
        // A delay of 0 or 1 skips sleeping, so the loop runs unthrottled.
        if (frameDelay > 1) {
          Thread.sleep(frameDelay);
        }
      }
      catch (Exception e) {
      }
    }
    // Cleared before the check, so a later requestExit calls shutdown directly.
    running = false;
    if (exitRequested) {
      shutdown();
    }
  }

  public final void setFrameDelay(int delay) {
    frameDelay = delay;
  }

  public final void showNotify() {
    // Starts a loop thread only when none is active; otherwise resume runs on this caller's
    // thread.
    if (!active) {
      active = true;
      (new Thread(this)).start();
    }
    else {
      resume();
    }
  }
}

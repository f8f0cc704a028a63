package cylalio.mobile.nec.n840;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.AppStorage;
import cylalio.mobile.Rng;

/**
 * This is the main game loop. It extends {@link javax.microedition.lcdui.game.GameCanvas},
 * and turns its commands into key events, which come as <code>keyPressed()</code>
 * and <code>keyReleased()</code>. It also delegates the <code>paint()</code>
 * method to <code>render()</code>. This is only useful to have a common
 * game structure.
 *
 */
public abstract class LoopCanvas
	extends GameCanvas implements Runnable, CommandListener {

	/**
	 * These are static and shared by every LoopCanvas. Constructing one replaces the MIDlet used
	 * by shutdown().
	 */
	private static MIDlet midlet;
	private static AppStorage session;

	private long lastFrameTime = 0;
	public long fps = 0;

	private static boolean created;
	private static volatile boolean processing;
	private static volatile boolean quitting;
	private static volatile boolean activated;
	private static int interval = 100;
	public static boolean vibrationEnabled = true;
	private Command pauseCommand;
	private Command menuCommand;

	public LoopCanvas(MIDlet midlet) {

		super(false);
		// Labels come from bundle "t" and are "" if absent. These commands are only added to the
		// screen through setPauseLabel or setMenuLabel.
		menuCommand = new Command(Rng.lookupText("t", "MENU"), Command.OK, 1);
		pauseCommand = new Command(Rng.lookupText("t", "PAUSE"), Command.CANCEL, 2);

		this.midlet = midlet;
		setCommandListener(this);
		}

	/**
	 * Commands become synthetic key codes, -256 for pause and -255 for menu. Each is sent as a
	 * press followed by a release.
	 */
	public final void commandAction(Command c, Displayable d) {

		if ( c == pauseCommand ) {
			keyPressed(-256);
			keyReleased(-256);
			return;
			} else if ( c == menuCommand ) {
			keyPressed(-255);
			keyReleased(-255);
			return;
			}

		}

	
	private void shutdown() {
		try { if ( session != null ) session.close(true); } catch ( Exception ignore ) { }
		midlet.notifyDestroyed();
		}

	/**
	 * Request an exit. This call will be slightly delayed; the main
	 * loop will be closed having the hint activated to FALSE,
	 * and afterwards the application will stop. The midlet will
	 * be notified about that last moment event.
	 */
	public final void requestExit() {
		// While the loop runs, clearing activated lets run() finish the current frame and then
		// call shutdown().
		quitting = true;
		if ( processing )
			activated = false;
		else shutdown();
		}

	/**
	 * Just an alias to requestExit().
	 */
	public final void exitGame() { requestExit(); }

	/**
	 * Repaints the canvas and waits until the painting is done.
	 */
	public final void flushGraphics() {
		// Blocks until paint, and so render, has finished.
		repaint();
		serviceRepaints();
		}

	/**
	 * The main game logic.
	 */
	public abstract void update();

	/**
	 * Get the current persistence session. It will be opened at
	 * first request.
	 *
	 * @see AppStorage
	 */
	public final AppStorage getSession() {
		// Opened lazily. A failed open leaves null and is retried on the next call.
		if ( session == null ) try {
			session = AppStorage.open(midlet);
			} catch ( Exception e ) { }
		return session;
		}

	public abstract void onResume();
	/**
	 * Hiding the canvas does not stop the loop.
	 */
	public final void hideNotify() { }
	public abstract void onCreate();
	public abstract void render(Graphics graphics);
	public final void paint(Graphics g) { render(g); }

	/**
	 * created is static, so onCreate runs once per class load. Later loop starts call onResume
	 * instead.
	 */
	public final void run() {

		processing = true;
		if ( ! created ) {
			onCreate();
			created = true;
			} else onResume();

		while ( activated ) {

			update();

			long currentTime = System.currentTimeMillis();
			// Prevents division by zero when two frames share a millisecond, in which case fps
			// reads 1000. Frames 125 ms apart give 8.
			if ( lastFrameTime == currentTime ) lastFrameTime = currentTime - 1;
			fps = (1000 / (currentTime - lastFrameTime));
			lastFrameTime = currentTime;

			try {
				// A delay of 1 or less skips sleeping entirely.
				if ( interval > 1 ) Thread.sleep(interval);
			} catch ( Exception e ) { }

			}
		
		processing = false;
		if ( quitting ) shutdown();

		}

	/**
	 * <p>Set the sleep time between each frame, in milliseconds.</p>
	 */
	public final void setFrameDelay(int delay) { interval = delay; }

	public final void setPauseLabel(String label) {
		if ( pauseCommand != null ) {
			removeCommand(pauseCommand);
			pauseCommand = null;
			}
		if ( label != null ) {
			// commandAction compares by identity, so the new BACK command still maps to -256.
			pauseCommand = new Command(label, Command.BACK, 1);
			addCommand(pauseCommand);
			}
		}

	public final void setMenuLabel(String label) {
		if ( menuCommand != null ) {
			removeCommand(menuCommand);
			menuCommand = null;
			}
		if ( label != null ) {
			menuCommand = new Command(label, Command.OK, 2);
			addCommand(menuCommand);
			}
		}

	/**
	 * Starts the loop thread only when none is active. Otherwise onResume runs on the caller's
	 * thread.
	 */
	public final void showNotify() {

		if ( ! activated ) {

			activated = true;
			new Thread(this).start();

			} else onResume();

		}
	}

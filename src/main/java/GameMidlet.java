import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. Shows the game canvas and asks it to exit when the
 * application is destroyed.
 */
public class GameMidlet extends MIDlet {
    BananaGame screen = new BananaGame(this);

    public GameMidlet() {
        // The canvas is made current in the constructor, so it is showing before startApp is ever
        // called.
        Display.getDisplay(this).setCurrent(screen);
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The canvas handles exit; nothing else is released here.
        screen.requestExit();
    }

    protected final void pauseApp() {
    }

    protected final void startApp() throws MIDletStateChangeException {
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet start class: shows RacerCanvas (splash, title, start-up purchase), then switches once
 * to the GameCanvas that runs RacerScreens.
 */
public final class PlatformMIDlet extends MIDlet {

    public static PlatformMIDlet instance;
    public static MIDlet midlet;
    public static Display display;
    private boolean started;
    private boolean destroyed;

    public PlatformMIDlet() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after every pause. Only the first call builds the canvas.
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        RacerCanvas canvas = new RacerCanvas();
        // destroyApp may have run while the canvas was being built; if so, nothing is started.
        if (destroyed) {
            return;
        }
        canvas.setFullScreenMode(true);
        canvas.startGame();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        destroyed = true;
        // The game is stopped before notifyDestroyed so no frame runs after the MIDlet is gone.
        GameCanvas.stopGame();
        notifyDestroyed();
    }

    /**
     * Called from RacerCanvas's key handler and from its paint while the key is held, so only the
     * first call starts the game; its thread makes the game canvas current.
     */
    public static synchronized void enterGame() {
        // Being synchronized together with this null check means the key handler and paint cannot
        // both create a GameCanvas.
        if (GameCanvas.instance != null) {
            return;
        }
        GameCanvas game = new GameCanvas();
        game.setFullScreenMode(true);
        game.startThread();
    }
}

/*
 * Owns the game-loop thread and routes platform events to one scene. startThread runs run(), which
 * makes the canvas current, records its size, initialises fonts, creates a RacerScreens scene and
 * calls its onUpdate until stopGame sets exitFlag. Key events are translated by mapKeyCode and
 * passed to the same scene. Drawing happens only through repaintAndWait, which raises a flag that
 * paint clears after the scene has drawn. hideNotify and showNotify suspend the loop between the
 * scene's onHide and onShow.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance = null;
    /**
     * Volatile because stopGame writes it from another thread while the loop reads it.
     */
    private static volatile int exitFlag;
    private static Thread loopThread;
    public static int width;
    public static int height;
    /**
     * Set by the platform's notify callbacks and polled by the loop thread.
     */
    private volatile boolean visible;
    private volatile boolean hidePending;
    public static EventHandler gameScene;
    private boolean initialized = false;
    private static volatile boolean repaintPending;

    public GameCanvas() {
        instance = this;
    }
    
    public final void startThread() {
        // Reset so a loop can start again after an earlier stopGame.
        exitFlag = 0;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * The loop exits only after the current onUpdate call returns.
     */
    public static void stopGame() {
        exitFlag = 1;
        SoundClip.stopAll();
    }

    
    public final void showNotify() {
        visible = true;
    }
    
    public final void hideNotify() {
        hidePending = true;
        visible = false;
        SoundClip.stopAll();
    }
    
    public final void run() {
        try {
            GameCanvas self = this;
            if (PlatformMIDlet.display.getCurrent() != self) {
                PlatformMIDlet.display.setCurrent(self);
            }
            width = self.getWidth();
            height = self.getHeight();

            Main.initFonts();

            gameScene = new RacerScreens();
            // onUpdate runs once per pass until exitFlag is 1. After a hide, onHide runs, the
            // loop waits in 100 ms sleeps until the canvas is visible, and then onShow runs.
            for (; exitFlag != 1; gameScene.onUpdate()) {
                if (self.hidePending) {
                    gameScene.onHide();
                    // If another hide arrives during the wait, hidePending is set again and the
                    // wait repeats, so onShow runs only once the canvas stays visible.
                    while (self.hidePending) {
                        self.hidePending = false;
                        do {
                            Main.sleep(100);
                        } while (!self.visible);
                    }
                    gameScene.onShow();
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop; it is logged, and the MIDlet is then destroyed just as
            // on a normal exit.
            Main.logError("run", e);
        }
        Main.log("exit");
        ((MIDlet) PlatformMIDlet.midlet).notifyDestroyed();
    }
    
    public final void keyPressed(int keyCode) {
        // Unmapped keys arrive at the scene as -1.
        int mappedKey = mapKeyCode(keyCode);
        if (gameScene != null) gameScene.onKeyDown(mappedKey);
    }
    
    public final void keyReleased(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        if (gameScene != null) gameScene.onKeyUp(mappedKey);
    }
    
    /**
     * Digit keys 48 to 57 become 1 to 10, so 53 gives 6. 42 gives 11, 35 gives 12, codes -1 to -4
     * give 17 to 20, -5 to -8 give 16, 14, 15 and 13, and anything else gives -1.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 48: case 49: case 50: case 51: case 52:
            case 53: case 54: case 55: case 56: case 57:
                return 1 + (keyCode - 48);
            case 42:
                return 11;
            case 35:
                return 12;
            case -1:
                return 17;
            case -2:
                return 18;
            case -3:
                return 19;
            case -4:
                return 20;
            case -5:
                return 16;
            case -6:
                return 14;
            case -7:
                return 15;
            case -8:
                return 13;
            default:
                return -1;
        }
    }
    
    public final synchronized void paint(Graphics g) {
        // Repaints the platform issues on its own draw nothing unless repaintAndWait asked for
        // one.
        if (!repaintPending) {
            return;
        }
        width = getWidth();
        height = getHeight();
        // The scene's onPaint draws through these shared references during this call.
        Main.graphics2.graphics = g;
        Main.graphics = g;
        try {
            Graphics gc = Main.graphics;
            int tx = gc.getTranslateX();
            int ty = gc.getTranslateY();
            // Cancels any existing translation, so the scene draws from origin 0,0.
            gc.translate(-tx, -ty);
            gameScene.onPaint();
        } catch (Exception e) {
            Main.logError("paint", e);
        }
        // Cleared even after an exception, so repaintAndWait can return.
        repaintPending = false;
    }
    
    /**
     * Blocks the caller, polling every 10 ms, until paint has run and cleared the flag.
     */
    public static void repaintAndWait() {
        repaintPending = true;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        while (repaintPending) {
            Main.sleep(10);
        }
    }
    
    
    
    /**
     * Before the scene exists, run() sets the size itself.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        if (gameScene != null) {
            width = getWidth();
            height = getHeight();
        }
    }
}

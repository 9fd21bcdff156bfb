import java.io.File;
import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import javax.microedition.lcdui.Displayable;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless host, in this JVM (surefire gives
 * each test class a fresh one), with record stores under a new temporary home; presses keys on the
 * current canvas and reads the game's state.
 */
final class Phone {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static void start() throws Exception {
        File home = File.createTempFile("phone", "");
        // The temporary file is deleted and made into a directory, giving a unique empty home.
        home.delete();
        home.mkdirs();
        // This must be set before the emulator starts so its record stores go under the new home.
        System.setProperty("user.home", home.getPath());
        new Thread() {
            public void run() {
                // The system class loader lets the tests read the same static fields the game
                // writes.
                org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "PlatformMIDlet"});
            }
        }.start();
        waitFor("the title", new Check() {
            public boolean ok() throws Exception {
                // Title state 4 is the one that takes keys.
                return current() instanceof RacerCanvas && ((Number) field(current(), "state")).intValue() == 4;
            }
        });
        Thread.sleep(1500); // the title takes keys from its tenth frame on
    }

    /** Starts, buys the game with the billing stand-in set to paid and waits for the main menu. */
    static void enterGame() throws Exception {
        start();
        // Paid only for the start-up purchase; it is reset below.
        SmsBilling.setPaid(true);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor("the success screen", new Check() {
            public boolean ok() throws Exception {
                // State 6 follows a paid purchase.
                return ((Number) field(current(), "state")).intValue() == 6;
            }
        });
        SmsBilling.setPaid(false);
        press(SOFT_LEFT);
        waitFor("the main menu", new Check() {
            public boolean ok() throws Exception {
                return GameMain.instance != null && GameMain.mode == 2 && form() == field(GameMain.instance, "startForm");
            }
        });
    }

    static Menu form() throws Exception {
        return (Menu) field(GameMain.instance, "activeForm");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 40 seconds covers loading and the slowest screen change.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        // The current Displayable and mode go in the message to show where the wait stuck.
        throw new AssertionError("timed out waiting for " + what + " on " + current() + " in mode " + GameMain.mode);
    }

    static Displayable current() {
        return PlatformMIDlet.display == null ? null : PlatformMIDlet.display.getCurrent();
    }

    /** Holds the key for a few frames, as a user's press does, then lets it go. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(300);
        display.keyReleased(keyCode);
        // The pause after release lets the game act on the key before the next press.
        Thread.sleep(200);
    }

    /** The RGB of a pixel of the phone's screen, as last painted. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static Object field(Object target, String name) throws Exception {
        // A Class target means a static field, read with a null instance.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // getDeclaredField sees only the class's own fields, so inherited ones are
                // searched for up the chain.
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}

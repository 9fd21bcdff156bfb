import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Platform services for the game code: drawing context, timing, resources, record stores, logging
 * and the application's exit.
 */
public final class Main {

    static final Graphics2 graphics2 = new Graphics2();
    static Graphics graphics;
    static Font[] fonts;

    public static Graphics2 getGraphics2() {
        return graphics2;
    }

    public static void initFonts() {
        // In MIDP these values are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
        fonts = new Font[]{Font.getFont(64, 0, 8)};
    }

    /** Paints the current mode once and returns when the paint is done; never call it from paint. */
    public static void reset() {
        GameCanvas.repaintAndWait();
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early without a notice.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void logError(String text, Throwable t) {
        System.out.println(text);
        t.printStackTrace();
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static SoundClip createSound(int type, byte[] data) {
        return new SoundPlayer(type, data);
    }

    public static SoundClip createSound(int type, String path) {
        return new SoundPlayer(type, path);
    }

    /** Returns null when the image is missing. */
    public static Image2 loadSprite(String path) {
        try {
            // Any failure, not only a missing file, gives null.
            return new Image2(Image.createImage(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null when the resource is missing. */
    public static DataInput openDataResource(String path) {
        InputStream in = Main.class.getResourceAsStream(path);
        return in == null ? null : new DataInput(in);
    }

    public static byte[] readRecord(int id) {
        try {
            // Each id has its own store, and only record 1 is used. A store that does not exist is
            // not created, and null is returned.
            RecordStore store = RecordStore.openRecordStore("Racer_opt" + id, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int id, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore("Racer_opt" + id, true);
            // In a new store the first added record gets id 1, so later writes overwrite that same
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Failures are only logged, so the caller is not told.
            logError("writeRecord " + id, e);
        }
    }

    public static String getAppProperty2(String key) {
        return PlatformMIDlet.instance.getAppProperty(key);
    }

    /** The body of an HTTP GET, or "" when it fails. */
    public static String fetchRemoteText(String url) {
        try {
            HttpConnection c = (HttpConnection) Connector.open(url);
            InputStream in = c.openInputStream();
            StringBuffer sb = new StringBuffer();
            for (int b; (b = in.read()) != -1; ) {
                // Each byte becomes the char of the same value, and multi-byte text is not
                // decoded.
                sb.append((char) b);
            }
            in.close();
            c.close();
            return sb.toString();
        } catch (Exception e) {
            // A failure cannot be told apart from an empty body.
            return "";
        }
    }

    public static void showLicense(String status) {
        log("MRC: " + status);
    }

    public static void openPlatformUrl(String url) {
        try {
            PlatformMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static void shutdown() {
        GameCanvas.stopGame();
    }

    public static void vibrate(int ms) {
        PlatformMIDlet.display.vibrate(ms);
    }

    public static String getLocale() {
        // This is null when the platform does not define the property.
        return System.getProperty("microedition.locale");
    }

    public static int getScreenWidth() {
        return GameCanvas.width;
    }

    public static int getScreenHeight() {
        return GameCanvas.height;
    }
}

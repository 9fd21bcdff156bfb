import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Build step: writes the game's binary resources into the directory given as the first argument.
 * Images are blank placeholders (one solid rectangle of the size the code needs); the data files
 * follow the layouts their readers fix, written here so that what they hold reads as source.
 */
public final class GenData {

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        // start-up screens
        png("/net.png", 120, 60, 0x3060a0);
        png("/sp.png", 120, 60, 0x205030);
        png("/title.png", 176, 208, 0x102040);
        png("/bg1.png", 176, 208, 0x284878);
        png("/im7", 100, 60, 0x806020);
        png("/c_yes.png", 30, 16, 0x208020);
        png("/c_no.png", 30, 16, 0x802020);
        write("/bg.mid", silentMidi());
    }

    /** A solid rectangle as PNG bytes. */
    static byte[] pngBytes(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        write(name, pngBytes(w, h, rgb));
    }

    /** A format-0 MIDI file with one track that holds only its end. */
    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(4);
        d.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(out, name.substring(1));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}

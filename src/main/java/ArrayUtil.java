import java.util.Random;

/**
 * Shared helpers: random numbers, array growth, the readers of the packed resource records and
 * drawing one cell of an image strip.
 */
public final class ArrayUtil {

    private static final Random rng = new Random();

    /** A non-negative random number of the given bit count (at most 31 bits stay non-negative). */
    public static int random(int bits) {
        // The top bits of one nextInt are kept: 31 gives 0 to 2^31 - 1. A bits value of 0 shifts
        // by 32, which Java reduces to 0, returning the full int.
        return bits >= 32 ? rng.nextInt() : rng.nextInt() >>> (32 - bits);
    }

    public static String toDigits(int value, int radix) {
        String digits = Integer.toString(value, radix).toUpperCase();
        // Pads to two digits: toDigits(10, 16) is "0A".
        return digits.length() < 2 ? "0" + digits : digits;
    }

    /** Stores value at index, growing the array when it is too short; returns the array in use. */
    public static Object[] set(Object[] array, int index, Object value) {
        if (array == null || index >= array.length) {
            // Grows to index + 4: index 5 on a length-3 array gives length 9. The old entries are
            // copied over.
            Object[] grown = new Object[index + 4];
            if (array != null) {
                System.arraycopy(array, 0, grown, 0, array.length);
            }
            array = grown;
        }
        array[index] = value;
        return array;
    }

    /** A copy of an int[] or byte[]. */
    public static Object copy(Object array) {
        // Anything that is not an int[] is cast to byte[], so other types throw
        // ClassCastException.
        int length = array instanceof int[] ? ((int[]) array).length : ((byte[]) array).length;
        Object copy = array instanceof int[] ? (Object) new int[length] : new byte[length];
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }

    /** The height left between a top and a bottom margin of the screen. */
    public static int pickSize(int top, int bottom) {
        return GameMain.screenHeight - top - bottom;
    }

    public static String[] readStringArray(DataInput in) {
        // The count is read unsigned here.
        String[] strings = new String[in.readCount()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static int[] readIntArray(DataInput in) {
        // The count is read signed, so a count above 32767 gives NegativeArraySizeException.
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static byte[] readByteArray(DataInput in) {
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }

    /**
     * One image record: a span byte (how many slots the image covers), an int length and that
     * many bytes of PNG data; a length of 0 leaves the slot empty.
     */
    public static void readImage(DataInput in, Image2[] images, byte[] spans, int index, int unused) {
        spans[index] = in.readByte();
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        images[index] = png.length == 0 ? null : new Image2(javax.microedition.lcdui.Image.createImage(png, 0, png.length));
    }

    public static void readImages(DataInput in, Image2[] images, byte[] spans, int count) {
        // Each step advances by the slot's span, at least 1, so a span of 0 still moves on. Slots
        // covered by a longer span keep their old value.
        for (int i = 0; i < count; i += Math.max(1, spans[i])) {
            readImage(in, images, spans, i, -1);
        }
    }

    /** An image record whose span is at least 1, as the glyph loop advances by it. */
    public static void readGlyphs(DataInput in, Image2[] images, byte[] spans, int index, int unused) {
        readImage(in, images, spans, index, unused);
        if (spans[index] < 1) {
            spans[index] = 1;
        }
    }

    /** Draws cell (col, row) of an image cut into cols x rows cells with its corner at (x, y). */
    public static void drawSprite(Image2 image, int x, int y, int cols, int rows, int col, int row) {
        Graphics2 g = Main.getGraphics2();
        // Cells come from integer division: the 96-wide /im8 with 12 cols gives 8-pixel cells.
        int w = image.image.getWidth() / cols;
        int h = image.image.getHeight() / rows;
        // clipRect only narrows the clip, so the old clip is saved here and restored after
        // drawing.
        int clipX = g.graphics.getClipX(), clipY = g.graphics.getClipY();
        int clipW = g.graphics.getClipWidth(), clipH = g.graphics.getClipHeight();
        g.graphics.clipRect(x, y, w, h);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(image, x - col * w, y - row * h, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}

/*
 * Wraps an LCDUI Image for Graphics2.drawImage, and holds static 16.16 fixed-point helpers where
 * 65536 is 1.0. The helpers cover multiply, divide, a square root by repeated Newton steps, 2D and
 * 3D lengths built on them, percentage and abs.
 */
import javax.microedition.lcdui.Image;

public class Image2 {
    Image image;
    
    protected Image2(Image image) {
        this.image = image;
    }

    public Image2() {}

    /**
     * Starts at (x + 1.0) / 2 and applies (a + x/a) / 2 sixteen times. Example: x = 4.0 (262144)
     * starts at 2.5, then gives (2.5 + 1.6) / 2 = 2.05, and converges toward 2.0 (131072).
     */
    public static long sqrtFixed(long x) {
        if (x == 0L) {
            return 0L;
        }
        long approx = x + 65536L >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        approx = approx + divideFixed(x, approx) >>> 1;
        return approx + divideFixed(x, approx) >>> 1;
    }
    
    public static int length3(int dx, int dy, int dz) {
        return (int) sqrtFixed(squaredLength3(dx, dy, dz));
    }
    
    /**
     * Squares in long, then shifts back to 16.16 before the root: 3.0 and 4.0 give 25.0, then 5.0.
     */
    public static int length2(int dx, int dy) {
        return (int) sqrtFixed((long) dx * (long) dx + (long) dy * (long) dy >> 16);
    }
    
    /**
     * Shifting up 32 and down 16 keeps the quotient's fraction bits. b = 0 throws
     * ArithmeticException.
     */
    public static int divFixed(int a, int b) {
        return (int) (((long) a << 32) / b >> 16);
    }
    
    public static long divideFixed(long a, long b) {
        return (a << 32) / b >> 16;
    }
    
    /**
     * Example: 2.0 times 3.0 is 131072 * 196608 >> 16 = 393216, which is 6.0.
     */
    public static int mulFixed(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }
    
    public static long squaredLength3(int x, int y, int z) {
        return ((long) x * (long) x + (long) y * (long) y + (long) z * (long) z) >> 16;
    }
    
    public static int percentOf(int value, int percent) {
        // Returns value*percent/100 in value's scale. Example: percentOf(200, 50) gives 100. A
        // percent of 32768 or more overflows the shift.
        return divFixed(mulFixed(value, percent << 16), 100 << 16);
    }
    
    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(int v) {
        return v < 0 ? -v : v;
    }
}

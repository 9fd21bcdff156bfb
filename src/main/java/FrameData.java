/**
 * Holds image data; the loaded flag tells whether the arrays below have been filled.
 */
public final class FrameData {

    boolean loaded;
    byte    flags;
    int     width;
    int     height;
    int[]   palette;
    int[][] ranges;
    short[][] tiles;
    byte[][]  pixels;
}

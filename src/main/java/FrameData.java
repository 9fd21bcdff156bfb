/**
 * A 3-D model: vertices, triangle faces with their colours per frame, and its sizes.
 */
public final class FrameData {

    boolean toggleFlag;
    byte    spriteId;
    int     radius;
    int     hitRadius;
    int[]   vertices;
    int[][] faceColors;
    short[][] faceShades;
    byte[][]  faces;
}

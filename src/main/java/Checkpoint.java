/**
 * Holds one record's properties, each set from an optional tagged parameter. Parameters that are
 * absent keep their defaults, such as targetId -1.
 */
public final class Checkpoint {

    boolean enabled;
    int flagMask;
    int rowCount;
    int colCount;
    int tileWidth;
    int tileHeight;
    int speed;
    int targetId = -1;
    int startFrame;
    int endFrame;
    int priority;
    int timeout;
    int[] childIndices;
    int[] parentIndices;
    boolean looping = false;
    boolean solid;
    boolean fixed;
    boolean hidden;
    boolean blocking;
    FrameData frontSprite;
    FrameData backSprite;
    FrameData leftSprite;
    FrameData rightSprite;
    Image2 mainImage;
    Image2 altImage;
    int originX;
    int originY;
    int anchorX;
    int[] xOffsets;
    int[] yOffsets;
    int layer;

    /**
     * Reads a flag list, then a counted list of typed parameters. The field widths are fixed by
     * the format, so reading a wrong width shifts every following parameter.
     */
    public final Checkpoint parseFrom(DataInput dataInput) {
        byte[] blocks = ArrayUtil.readByteArray(dataInput);
        for (int i = 0; i < blocks.length; ++i) {
            // Each byte sets one bit, and flags accumulate into any existing mask. Java uses only
            // the low 5 bits of an int shift, so a value of 32 sets bit 0.
            flagMask |= 1 << blocks[i];
        }
        short paramCount = dataInput.readShort();
        for (int i = 0; i < paramCount; ++i) {
            // A type outside 0..23 reads no payload, so the bytes that follow are misread as the
            // next type.
            byte paramType = dataInput.readByte();
            DataInput dis;
            byte fileIndex;
            switch (paramType) {
                case 0:
                    // This is a single byte, unlike originY, which is a full int.
                    originX = dataInput.readByte();
                    break;
                case 1:
                    originY = dataInput.readInt();
                    break;
                case 2:
                    xOffsets = ArrayUtil.readIntArray(dataInput);
                    break;
                case 3:
                    layer = dataInput.readInt();
                    break;
                case 4:
                    yOffsets = ArrayUtil.readIntArray(dataInput);
                    break;
                case 5:
                    anchorX = dataInput.readInt();
                    break;
                case 6:
                    fileIndex = dataInput.readByte();
                    // The sprite file name is the resource prefix followed by the decimal index.
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    frontSprite = new FrameData();
                    RaceGameCanvas.loadFrameData(dis, frontSprite);
                    dis.close();
                    break;
                case 7:
                    fileIndex = dataInput.readByte();
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    backSprite = new FrameData();
                    RaceGameCanvas.loadFrameData(dis, backSprite);
                    dis.close();
                    break;
                case 8:
                    fileIndex = dataInput.readByte();
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    leftSprite = new FrameData();
                    RaceGameCanvas.loadFrameData(dis, leftSprite);
                    dis.close();
                    break;
                case 9:
                    fileIndex = dataInput.readByte();
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    rightSprite = new FrameData();
                    RaceGameCanvas.loadFrameData(dis, rightSprite);
                    dis.close();
                    break;
                case 10:
                    solid = dataInput.readBoolean();
                    break;
                case 11:
                    fixed = dataInput.readBoolean();
                    break;
                case 12:
                    priority = dataInput.readInt();
                    break;
                case 13:
                    hidden = dataInput.readBoolean();
                    break;
                case 14:
                    blocking = dataInput.readBoolean();
                    break;
                case 15:
                    // Icons are referenced by short id.
                    mainImage = RacerScreens.loadIcon(dataInput.readShort());
                    break;
                case 16:
                    altImage = RacerScreens.loadIcon(dataInput.readShort());
                    break;
                case 17:
                    targetId = dataInput.readInt();
                    break;
                case 18:
                    startFrame = dataInput.readInt();
                    break;
                case 19:
                    endFrame = dataInput.readInt();
                    break;
                case 20:
                    childIndices = ArrayUtil.readIntArray(dataInput);
                    break;
                case 21:
                    parentIndices = ArrayUtil.readIntArray(dataInput);
                    break;
                case 22:
                    timeout = dataInput.readInt();
                    break;
                case 23:
                    looping = dataInput.readBoolean();
                    break;
            }
        }
        return this;
    }
}

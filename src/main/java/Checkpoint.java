/**
 * Holds one record's properties, each set from an optional tagged parameter. Parameters that are
 * absent keep their defaults, such as width -1.
 */
public final class Checkpoint {

    boolean enabled;
    /**
     * Bit mask built by parseFrom from the leading byte array. Each byte b sets bit (b & 31),
     * because Java masks an int shift to five bits, so b = 33 sets bit 1. Bits are ORed into the
     * current value, so parsing twice into the same object keeps the earlier bits. Example: bytes
     * {0, 3} give 9.
     */
    int flags;
    int rowCount;
    int colCount;
    int tileWidth;
    int tileHeight;
    int speed;
    int width = -1;
    int start;
    int end;
    int viewDistance;
    int height;
    int[] heights;
    int[] bandColors;
    boolean looping = false;
    boolean narrow;
    boolean useColorLeft;
    boolean useColorRight;
    boolean blocking;
    /**
     * Tags 6 to 9 fill these four in order. Each one is read from its own resource file, not from
     * the record stream.
     */
    FrameData leftModel;
    FrameData rightModel;
    FrameData altModel;
    FrameData rightSprite;
    /**
     * Tags 15 and 16 carry a short id that loadCarImage turns into an image at parse time.
     */
    Image2 mainImage;
    Image2 altImage;
    int originX;
    int color;
    int fillColor;
    int[] colorsA;
    int[] colorsB;
    int colorB;

    /**
     * Reads, in this order: the flag byte array, a short entry count, then that many entries of
     * one tag byte followed by its payload. The tag decides the payload's size: a byte, boolean,
     * short, int or array. A repeated tag overwrites the earlier value. Returns this so it can be
     * chained after construction.
     */
    public final Checkpoint parseFrom(DataInput dataInput) {
        byte[] blocks = ArrayUtil.readByteArray(dataInput);
        for (int i = 0; i < blocks.length; ++i) {
            flags |= 1 << blocks[i];
        }
        // A zero or negative count reads no entries.
        short paramCount = dataInput.readShort();
        for (int i = 0; i < paramCount; ++i) {
            // A tag outside 0 to 23 matches no case and reads no payload, so the bytes after it
            // are read as the next tag.
            byte paramType = dataInput.readByte();
            DataInput dis;
            byte fileIndex;
            switch (paramType) {
                case 0:
                    // This is a single byte, unlike color, which is a full int.
                    originX = dataInput.readByte();
                    break;
                case 1:
                    color = dataInput.readInt();
                    break;
                case 2:
                    colorsA = ArrayUtil.readIntArray(dataInput);
                    break;
                case 3:
                    colorB = dataInput.readInt();
                    break;
                case 4:
                    colorsB = ArrayUtil.readIntArray(dataInput);
                    break;
                case 5:
                    fillColor = dataInput.readInt();
                    break;
                case 6:
                    fileIndex = dataInput.readByte();
                    // The resource name is the prefix plus the index in decimal: index 3 appends
                    // "3" and a negative byte such as -5 appends "-5".
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    leftModel = new FrameData();
                    // readModel fills the new FrameData from the separate stream, which is closed
                    // afterwards. Only the index byte is consumed from the record stream.
                    RaceGameCanvas.readModel(dis, leftModel);
                    dis.close();
                    break;
                case 7:
                    fileIndex = dataInput.readByte();
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    rightModel = new FrameData();
                    RaceGameCanvas.readModel(dis, rightModel);
                    dis.close();
                    break;
                case 8:
                    fileIndex = dataInput.readByte();
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    altModel = new FrameData();
                    RaceGameCanvas.readModel(dis, altModel);
                    dis.close();
                    break;
                case 9:
                    fileIndex = dataInput.readByte();
                    dis = Main.openDataResource(ResourcePaths.paths[1] + fileIndex);
                    rightSprite = new FrameData();
                    RaceGameCanvas.readModel(dis, rightSprite);
                    dis.close();
                    break;
                case 10:
                    narrow = dataInput.readBoolean();
                    break;
                case 11:
                    useColorLeft = dataInput.readBoolean();
                    break;
                case 12:
                    viewDistance = dataInput.readInt();
                    break;
                case 13:
                    useColorRight = dataInput.readBoolean();
                    break;
                case 14:
                    blocking = dataInput.readBoolean();
                    break;
                case 15:
                    mainImage = RacerScreens.loadCarImage(dataInput.readShort());
                    break;
                case 16:
                    altImage = RacerScreens.loadCarImage(dataInput.readShort());
                    break;
                case 17:
                    width = dataInput.readInt();
                    break;
                case 18:
                    start = dataInput.readInt();
                    break;
                case 19:
                    end = dataInput.readInt();
                    break;
                case 20:
                    heights = ArrayUtil.readIntArray(dataInput);
                    break;
                case 21:
                    bandColors = ArrayUtil.readIntArray(dataInput);
                    break;
                case 22:
                    height = dataInput.readInt();
                    break;
                case 23:
                    looping = dataInput.readBoolean();
                    break;
            }
        }
        return this;
    }
}

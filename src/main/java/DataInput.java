import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Big-endian reader over a whole resource, read into memory when it is opened. Reading past the
 * end throws a RuntimeException.
 */
public final class DataInput {

    final byte[] data;
    private int pos;

    public DataInput(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            // Reading stops on -1 at the end, and also on a read of 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (Exception e) {
            // Any read error becomes a RuntimeException and stops loading this resource.
            throw new RuntimeException(e.toString());
        }
        data = out.toByteArray();
    }

    public byte readByte() {
        if (pos >= data.length) {
            throw new RuntimeException("end of data");
        }
        return data[pos++];
    }

    public int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    /** An unsigned 16-bit count. */
    public int readCount() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        // Bytes 00 01 80 00 give 0x00018000, which is fx(1.5).
        return readCount() << 16 | readCount();
    }

    public long readLong() {
        // The low half is masked so its sign does not fill the upper 32 bits.
        return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
    }

    public void readFully(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = readByte();
        }
    }

    public void readFully(byte[] b) {
        readFully(b, 0, b.length);
    }

    /** Modified UTF-8 with a 16-bit length, as DataOutputStream.writeUTF writes it. */
    public String readUTF() {
        // The length counts encoded bytes, not characters.
        int end = readCount() + pos;
        StringBuffer sb = new StringBuffer();
        while (pos < end) {
            int c = readUnsignedByte();
            if (c >= 0xE0) {
                // Java evaluates operands left to right, so the continuation bytes are read in
                // file order.
                c = (c & 0x0F) << 12 | (readUnsignedByte() & 0x3F) << 6 | readUnsignedByte() & 0x3F;
            } else if (c >= 0xC0) {
                c = (c & 0x1F) << 6 | readUnsignedByte() & 0x3F;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    public boolean atEnd() {
        return pos >= data.length;
    }

    /**
     * A no-op because the data is already in memory.
     */
    public void close() {
    }
}

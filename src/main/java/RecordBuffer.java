/**
 * Reads and writes big-endian primitives at one cursor over a byte array that fill attaches by
 * reference. readPos is both the read and the write position, and size() returns it, so after
 * writing it counts the bytes written. Example: writeInt(0x01020304) stores 01 02 03 04 and
 * advances 4. readInt masks each byte before shifting, so negative bytes don't sign-extend into
 * higher bits. Going past the array's end throws ArrayIndexOutOfBoundsException. readBytes and
 * writeBytes copy len bytes through Main.copyArray, addressing the other array from index 0.
 */
public final class RecordBuffer {
    private byte[] buffer;
    private int readPos;
    private int limit;
    
    public final void fill(byte[] data, int offset, int length) {
        buffer = data;
        readPos = 0;
        limit = length;
    }
    
    public final int size() {
        return readPos;
    }
    
    public final boolean readBoolean() { return readByte() != 0; }
    
    public final byte readByte() { return buffer[readPos++]; }

    public final int readInt() {
        return (buffer[readPos++] & 0xFF) << 24 |
               (buffer[readPos++] & 0xFF) << 16 |
               (buffer[readPos++] & 0xFF) << 8 |
               (buffer[readPos++] & 0xFF);
    }
    
    public final long readLong() {
        return (long)(buffer[readPos++] & 0xFF) << 56 |
               (long)(buffer[readPos++] & 0xFF) << 48 |
               (long)(buffer[readPos++] & 0xFF) << 40 |
               (long)(buffer[readPos++] & 0xFF) << 32 |
               (long)(buffer[readPos++] & 0xFF) << 24 |
               (long)(buffer[readPos++] & 0xFF) << 16 |
               (long)(buffer[readPos++] & 0xFF) << 8 |
               (long)(buffer[readPos++] & 0xFF);
    }
    
    public final void readBytes(byte[] dest, int offset, int len) {
        Main.copyArray(buffer, readPos, dest, 0, 0 + len);
        readPos += len;
    }
    
    public final void writeBoolean(boolean b) { writeByte(b ? 1 : 0); }
    
    public final void writeByte(int v) { buffer[readPos++] = (byte)v; }
    
    public final void writeInt(int v) {
        buffer[readPos++] = (byte)(v >>> 24);
        buffer[readPos++] = (byte)(v >>> 16);
        buffer[readPos++] = (byte)(v >>> 8);
        buffer[readPos++] = (byte)v;
    }
    
    public final void writeLong(long v) {
        buffer[readPos++] = (byte)((v >>> 56) & 0xFF);
        buffer[readPos++] = (byte)((v >>> 48) & 0xFF);
        buffer[readPos++] = (byte)((v >>> 40) & 0xFF);
        buffer[readPos++] = (byte)((v >>> 32) & 0xFF);
        buffer[readPos++] = (byte)((v >>> 24) & 0xFF);
        buffer[readPos++] = (byte)((v >>> 16) & 0xFF);
        buffer[readPos++] = (byte)((v >>> 8) & 0xFF);
        buffer[readPos++] = (byte)(v & 0xFF);
    }
    
    public final void writeBytes(byte[] src, int offset, int len) {
        Main.copyArray(src, 0, buffer, readPos, 0 + len);
        readPos += len;
    }
}

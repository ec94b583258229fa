/*
 * Writes and reads big-endian integers in byte arrays at a caller-given offset, high byte first,
 * and an offset too near the end throws ArrayIndexOutOfBoundsException. The writers keep only the
 * low 16 or 32 bits by shifting and casting. The nested reader rebuilds 16-, 24- and 32-bit values
 * from the same layout, each wider reader built on a narrower one.
 */
package com.valbelia.command;

/**
 * Big-endian helpers for the hand-written fields of the packets.
 */
public class ByteWriter {
    public static final ByteWriter writer = new ByteWriter();

    public void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public void putUShort(byte[] data, int offset, int value) {
        putShort(data, offset, value & 0xFFFF);
    }

    public void putInt32(byte[] data, int offset, int value) {
        putUInt32(data, offset, value);
    }

    public void putUInt32(byte[] data, int offset, long value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public void putShortHead(byte[] data, int value) {
        putShort(data, 0, value);
    }

    public void putUInt32Head(byte[] data, long value) {
        putUInt32(data, 0, value);
    }

    public static class Reader {

        public static short readShort(byte[] data, int offset) {
            // Bytes FF FE give 65534, which this cast turns into -2.
            return (short) readUnsignedShort(data, offset);
        }

        public static int readUnsignedShort(byte[] data, int offset) {
            return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
        }

        public static int readInt24(byte[] data, int offset) {
            return (data[offset] & 0xFF) << 16 | readUnsignedShort(data, offset + 1);
        }

        public static int readInt(byte[] data, int offset) {
            return (data[offset] & 0xFF) << 24 | readInt24(data, offset + 1);
        }

        public static long readUnsignedInt(byte[] data, int offset) {
            // The mask drops the sign that readInt gives, so FF FF FF FF reads as 4294967295
            // rather than -1.
            return readInt(data, offset) & 0xFFFFFFFFL;
        }
    }
}

package com.valbelia.command;

/**
 * The 8-byte header in front of every binary packet, all big-endian: 0xAB, flags, the length of
 * the command part, its checksum, and the low 16 bits of the sequence number.
 */
public class PacketHeader {
    private static final int LENGTH = 8;
    private static final byte MARK = (byte) 0xAB;
    // set in every packet of a group but the last
    private static final int FLAG_MORE = 0x40;

    public static byte[] create(int sequence, byte[] content) {
        return build(sequence, 0, content);
    }

    /**
     * The header of packet index (from 1) of total in one group.
     */
    public static byte[] create(int total, int index, int sequence, byte[] content) {
        // In a group of 3, packets 1 and 2 carry 0x40 and packet 3 carries 0.
        return build(sequence, index < total ? FLAG_MORE : 0, content);
    }

    private static byte[] build(int sequence, int flags, byte[] content) {
        byte[] header = new byte[LENGTH];
        header[0] = MARK;
        header[1] = (byte) flags;
        ByteWriter.writer.putUShort(header, 2, content.length);
        // Length and checksum cover the command part only, never the header.
        ByteWriter.writer.putUShort(header, 4, Utils.checksum(content));
        // Only the low 16 bits of the sequence go out, so 65536 is sent as 0.
        ByteWriter.writer.putUShort(header, 6, sequence);
        return header;
    }

    /**
     * The command part of a received packet, or null when it is not one of the watch's.
     */
    public static byte[] unpack(byte[] raw) {
        // Anything shorter than the header, or not starting with 0xAB, gives null. Exactly 8 bytes
        // gives an empty array.
        if (null == raw || raw.length < LENGTH || raw[0] != MARK) {
            return null;
        }
        byte[] content = new byte[raw.length - LENGTH];
        System.arraycopy(raw, LENGTH, content, 0, content.length);
        return content;
    }
}

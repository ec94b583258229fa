package com.valbelia.command;

/**
 * Builds the command part of a binary packet: command, 0, key, the value's length (big-endian,
 * 2 bytes), then the value.
 */
public class PacketBuilder {

    public byte[] build(byte command, byte key, byte[] value) {
        // A null value counts as empty and gives the 5-byte command part alone.
        int length = null == value ? 0 : value.length;
        byte[] content = new byte[5 + length];
        content[0] = command;
        content[1] = 0;
        content[2] = key;
        // The length field keeps only 16 bits, so the value must stay under 65536 bytes.
        ByteWriter.writer.putShort(content, 3, length);
        if (length > 0) {
            System.arraycopy(value, 0, content, 5, length);
        }
        return content;
    }
}

/*
 * Acts as the watch on both sides of the parser. It builds binary frames and KCT_PEDOMETER text
 * replies and passes them to KCTBluetoothCommand.getInstance(). As the IReceiveListener, it logs
 * each callback's command and values for the assertions. Tests send first and then read the newest
 * entry, and cmds and received grow together, one entry per callback. The static helpers build and
 * check packets whose content is the command, a zero byte, the key, a two-byte length (high byte
 * first) and the value.
 */
package com.valbelia.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the watch in the tests: builds its replies, and records what the library hands the app.
 */
final class Watch implements IReceiveListener {
    /**
     * Parallel logs: index i of cmds and index i of received belong to the same callback.
     */
    final List<Integer> cmds = new ArrayList<>();
    final List<Object[]> received = new ArrayList<>();

    @Override
    public void onReceive(int cmd, boolean success, Object... objects) {
        // A callback that reports failure fails the test at once, so these tests only cover
        // replies that the parser accepts.
        assertTrue(success);
        cmds.add(cmd);
        // the parser clears its lists after the call, so keep copies
        received.add(copy(Arrays.asList(objects)).toArray());
    }

    /**
     * Throws IndexOutOfBoundsException before any callback has arrived, so the tests for dropped
     * input check cmds.isEmpty() instead.
     */
    Object[] last() {
        return received.get(received.size() - 1);
    }

    int lastCmd() {
        return cmds.get(cmds.size() - 1);
    }

    void assertReceived(int cmd, Object... values) {
        assertEquals(cmd, lastCmd());
        // assertArrayEquals compares nested arrays by content, so expected byte[] values such as
        // bytes(9, 8) or new byte[48] match.
        assertArrayEquals(values, last());
    }

    void send(byte[] raw) {
        KCTBluetoothCommand.getInstance().d2a_command_Parse(context(), raw, this);
    }

    void send(int command, int key, int... value) {
        send(packet(0, command, key, value));
    }

    void sendText(String payload) {
        // The head has four space-separated parts before the payload. Its length field is
        // payload.length() in chars, which equals the byte count only for ASCII text.
        KCTBluetoothCommand.getInstance().d2a_MTK_command(
                ("KCT_PEDOMETER kct_pedometer 0 " + payload.length() + " " + payload).getBytes(), this);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A framed packet from the watch, with its flags and sequence. */
    static byte[] groupPacket(int flags, int sequence, int command, int key, int... value) {
        byte[] content = new PacketBuilder().build((byte) command, (byte) key, bytes(value));
        byte[] raw = Utils.frame(PacketHeader.create(sequence, content), content);
        // The flags go into byte 1 after framing. assertPacket checks the checksum against the
        // content alone, so this write leaves the frame consistent. The group tests use 0x40 on
        // the first part of a group.
        raw[1] = (byte) flags;
        return raw;
    }

    static byte[] packet(int sequence, int command, int key, int... value) {
        return groupPacket(0, sequence, command, key, value);
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int is cut to its low byte, so -93 and 163 give the same byte.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static int[] concat(int[]... parts) {
        int[] all = new int[0];
        for (int[] part : parts) {
            int[] joined = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, joined, all.length, part.length);
            all = joined;
        }
        return all;
    }

    /** Checks the header (mark, no flags, length, checksum) and the command part of a packet. */
    static void assertPacket(int command, int key, byte[] value, byte[] packet) {
        byte[] content = PacketHeader.unpack(packet);
        // Expected content: command, a zero byte, key, the value length high byte then low byte,
        // then the value.
        byte[] expected = new byte[5 + value.length];
        expected[0] = (byte) command;
        expected[2] = (byte) key;
        expected[3] = (byte) (value.length >> 8);
        expected[4] = (byte) value.length;
        System.arraycopy(value, 0, expected, 5, value.length);
        assertArrayEquals(expected, content);
        assertEquals(0, packet[1]);
        // Bytes 2–3 of the frame hold the content length, and bytes 4–5 hold the checksum of the
        // content.
        assertEquals(content.length, ByteWriter.Reader.readUnsignedShort(packet, 2));
        assertEquals(Utils.checksum(content), ByteWriter.Reader.readUnsignedShort(packet, 4));
    }

    static void assertPacket(int command, int key, int[] value, byte[] packet) {
        assertPacket(command, key, bytes(value), packet);
    }

    static String text(byte[] packet) {
        return new String(packet);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Takes keys and values in pairs. An odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        // Lists and maps are copied recursively. Every other value, arrays included, is kept as
        // the same object the parser passed.
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return (T) list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) map;
        }
        return value;
    }
}

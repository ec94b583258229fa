/*
 * Feeds the parser text replies framed as the watch sends them, and checks which command number
 * and which strings, maps or lists reach the listener. Each test sends through Watch.sendText and
 * then reads the newest callback with last, lastCmd or assertReceived. Several tests rely on the
 * parser keeping state between calls. That happens where a transfer spans packets, or where a new
 * first packet discards an unfinished one.
 */
package com.valbelia.command;

import static com.valbelia.command.Watch.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 24: what d2a_MTK_command makes of the watch's text packets. */
@RunWith(RobolectricTestRunner.class)
public class TextReplyTest {
    /**
     * JUnit makes a new instance for each test method, so cmds and received start empty in every
     * test.
     */
    private final Watch watch = new Watch();

    @Test
    public void malformedTextIsDropped() {
        // Raw text with no KCT_PEDOMETER head, and a head one field short, must each give no
        // callback.
        KCTBluetoothCommand.getInstance().d2a_MTK_command("GET,0".getBytes(), watch);
        KCTBluetoothCommand.getInstance().d2a_MTK_command("KCT_PEDOMETER 0 5 GET,0".getBytes(), watch);
        // These two have a full head, but the first has no command number and the second uses the
        // ECHO verb; neither may reach the listener.
        watch.sendText("GET");
        watch.sendText("ECHO,0");
        assertTrue(watch.cmds.isEmpty());
    }

    @Test
    public void deviceInformation() {
        // The expected map takes single fields as they stand and picks parts out of the '|'
        // groups: 'walk|1' yields pedometer '1', and the profile group yields height '175' and
        // birth '1990-3-5'.
        watch.sendText("GET,0,My Watch,1.0,2.0,walk|1,sleep|1,1,0,8000|1|175|68|a|b|c|1990-3-5,07:00,1,80,AA:BB");
        Map<?, ?> got = (Map<?, ?>) watch.last()[0];
        assertEquals(0, watch.lastCmd());
        assertEquals("My Watch", got.get("name"));
        assertEquals("2.0", got.get("display"));
        assertEquals("1", got.get("pedometer"));
        assertEquals("175", got.get("height"));
        assertEquals("1990-3-5", got.get("birth"));
        assertEquals("80", got.get("battery"));
        assertEquals("AA:BB", got.get("bt_address"));
        // The text ends before any crc field, so crc comes back as an empty string rather than
        // missing.
        assertEquals("", got.get("crc"));
    }

    @Test
    public void healthReplies() {
        // a record whose numbers don't parse is left out
        watch.sendText("GET,10,20240305|1000|50|700|30,20240306|many");
        watch.assertReceived(10, Arrays.asList(map("date", "20240305", "step", "1000", "calorie", "50", "distance", "700", "time", "30")));
        // A GET,10 with no records is reported as an empty string, not as an empty list.
        watch.sendText("GET,10");
        watch.assertReceived(10, "");
        // After 13 come the packet count and this packet's index (1 of 1 here), then the records.
        watch.sendText("GET,13,1,1,20240305|2300|1");
        watch.assertReceived(13, Arrays.asList(map("date", "20240305", "time", "2300", "mode", "1")));
        // a transfer cut off before its last packet is dropped when the next one starts
        watch.sendText("GET,13,2,1,20240305|2300|1");
        watch.sendText("GET,13,1,1,20240306|2300|2");
        watch.assertReceived(13, Arrays.asList(map("date", "20240306", "time", "2300", "mode", "2")));
        watch.sendText("GET,14,202403051400|72");
        watch.assertReceived(14, Arrays.asList(map("date", "202403051400", "heart", "72")));
        // GET,17 passes the rest of the text on unsplit.
        watch.sendText("GET,17,1,2,3");
        watch.assertReceived(17, "1,2,3");
        // The verb's number and the reported command can differ: GET,51 is reported as 19 and
        // GET,52 as 20.
        watch.sendText("GET,51,20240305|120|80");
        watch.assertReceived(19, Arrays.asList(map("date", "20240305", "highBp", "120", "lowBp", "80")));
        watch.sendText("GET,52,20240305|98");
        watch.assertReceived(20, Arrays.asList(map("date", "20240305", "oxy", "98")));
    }

    @Test
    public void sportRunsOverPackets() {
        watch.sendText("GET,11,2,1,2024-03-05|0800|1|500|400|20|10,2024-03-05|0900|2|600|450|25|12");
        // The first of two packets is reported only as progress, with the packet count and index
        // as strings.
        watch.assertReceived(11, "2", "1");
        watch.sendText("GET,11,2,2,2024-03-05|1000|1|700|500|30|14");
        // The second packet completes the run. Its list holds the two earlier records plus its
        // own, and each map carries the sum and index of the packet it came in.
        List<?> runs = (List<?>) watch.last()[0];
        assertEquals(3, runs.size());
        assertEquals(map("packet_sum", "2", "packet_index", "2", "date", "2024-03-05", "time", "1000", "mode", "1",
                "step", "700", "distance", "500", "calorie", "30", "delta_time", "14"), runs.get(2));
        watch.sendText("GET,11,2,1,2024-03-05|0800|1|500|400|20|10");
        // A fresh first packet replaces the unfinished transfer, so only its single record
        // remains.
        watch.sendText("GET,11,1,1,2024-03-06|0800|1|500|400|20|10");
        assertEquals(1, ((List<?>) watch.last()[0]).size());
    }

    @Test
    public void sportDataOverPackets() {
        watch.sendText("GET,18,3,2,1,1,20240305|100000,3600,5000,300,6,10,");
        // After the first packet only progress is reported; the map arrives with the text that
        // ends in 'end'.
        watch.assertReceived(18, "3", "2", "1");
        watch.sendText("GET,18,3,2,2,150|6000,80,100,130,60:2,120,90,hr,fr,sp,pa,1|2,31.1|121.2,end");
        Map<?, ?> got = (Map<?, ?>) watch.last()[0];
        assertEquals(18, watch.lastCmd());
        assertEquals("1", got.get("sportType"));
        assertEquals("5000", got.get("distance"));
        assertEquals("150", got.get("frequency"));
        assertEquals("6000", got.get("steps"));
        assertEquals("2", got.get("pauseNumber"));
        assertEquals("90", got.get("minStride"));
        assertEquals("1|2", got.get("altitudeArray"));
        assertEquals("31.1|121.2", got.get("trajectoryArray"));

        // without the steps, they are worked out from distance and stride
        watch.sendText("GET,18,4,1,1,1,20240305|100000,3600,5000,300,6,10,150,80,end");
        got = (Map<?, ?>) watch.last()[0];
        assertEquals("62500", got.get("steps"));
        // With no trajectory field, the map holds '0' for it.
        assertEquals("0", got.get("trajectoryArray"));
    }

    @Test
    public void setSendAndReturnReplies() {
        // SET,10 is reported as 21 and its '|' group becomes a map; SET,14 is reported as 22.
        watch.sendText("SET,10,8000|1|175|68");
        watch.assertReceived(21, map("goal", "8000", "sex", "1", "height", "175", "weight", "68"));
        watch.sendText("SET,14,1");
        watch.assertReceived(22, "1");
        watch.sendText("SET,35,1,0");
        watch.assertReceived(35, "1", "0");
        // SEND,10 gives the same map as a GET,10 record, but as a single map under 23 rather than
        // a list.
        watch.sendText("SEND,10,20240305|1000|50|700|30");
        watch.assertReceived(23, map("date", "20240305", "step", "1000", "calorie", "50", "distance", "700", "time", "30"));
        watch.sendText("SEND,12,1|3");
        // SEND,12 splits '1|3' into separate string values and is reported as 24.
        watch.assertReceived(24, "1", "3");
        watch.sendText("RET,SET,10");
        // A RET,SET acknowledgement carries an empty string. RET,SET,10 shares command 21 with
        // SET,10, while RET,SET,23 becomes 46.
        watch.assertReceived(21, "");
        watch.sendText("RET,SET,23");
        watch.assertReceived(46, "");
    }
}

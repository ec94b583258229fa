/*
 * Sends binary frames built by Watch to d2a_command_Parse and checks what reaches the listener for
 * each command and key. The areas covered are device information and weather layout, bracelet
 * settings, acknowledgements, sleep, hourly steps, health and sport records, music keys and other
 * replies. Values are written as ints and cut to bytes, so a key such as -94 is the signed form of
 * its byte. Where a reply has no plain key code, the tests expect a code that packs 0x01, the
 * command and the key one byte each: command 1 with key 25 gives 0x1011900. Several tests span
 * calls, so the order of sends within a test matters.
 */
package com.valbelia.command;

import static com.valbelia.command.BLEBluetoothManager.BLE_COMMAND_a2d_setInformation_pack;
import static com.valbelia.command.BLEBluetoothManager.BLE_COMMAND_a2d_synWeatherData2_pack;
import static com.valbelia.command.Watch.assertPacket;
import static com.valbelia.command.Watch.bytes;
import static com.valbelia.command.Watch.concat;
import static com.valbelia.command.Watch.context;
import static com.valbelia.command.Watch.map;
import static com.valbelia.command.Watch.groupPacket;
import static com.valbelia.command.Watch.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** Jobs 14 to 23: what d2a_command_Parse makes of the watch's binary packets. */
@RunWith(RobolectricTestRunner.class)
public class WatchToAppTest {
    /**
     * Each test gets its own Watch, but every send goes to the same parser instance.
     */
    private final Watch watch = new Watch();

    private static long seconds(int year, int month, int day, int hour, int minute, int second) {
        // The month is 1-based here and shifted for GregorianCalendar. The result is whole seconds
        // in the JVM's default time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis() / 1000;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> item(Object list, int index) {
        // The cast is unchecked; a wrong shape shows up as ClassCastException only when the
        // element is used as a map.
        return ((List<Map<String, Object>>) list).get(index);
    }

    @Test
    public void packetsNotFromTheWatchAreDropped() {
        // Null, a three-byte frame, a frame whose first byte is changed to 0xAC, and a frame whose
        // content is shorter than the five-byte command head must each give no callback.
        watch.send(null);
        watch.send(bytes(0xAB, 0, 0));
        byte[] wrongMark = packet(0, 5, 80);
        wrongMark[0] = (byte) 0xAC;
        watch.send(wrongMark);
        byte[] shortContent = bytes(5, 0, 80, 0);
        watch.send(Utils.frame(PacketHeader.create(0, shortContent), shortContent));
        assertTrue(watch.cmds.isEmpty());
    }

    @Test
    public void deviceInformation() {
        // Bytes 1, 2, 3 become 'v1.2.3' and 4 stays an int. The bytes 1, 2 give 258 (1 × 256 + 2),
        // and four trailing bytes add a second version string.
        watch.send(1, 19, 1, 2, 3, 4, 0, 1, 2, 1, 2, 3, 4);
        watch.assertReceived(19, "v1.2.3", 4, 258, "v1.2.3.4");
        // Without the trailing four bytes the reply has three values; with only the first four
        // bytes it is an empty string.
        watch.send(1, 19, 1, 2, 3, 4, 0, 1, 2);
        watch.assertReceived(19, "v1.2.3", 4, 258);
        watch.send(1, 19, 1, 2, 3, 4);
        watch.assertReceived(19, "");
        watch.send(1, 17, 5);
        watch.assertReceived(17, 5);
        watch.send(1, 25, 1, 2, 3, 4, 5, 6);
        // 0x0102, 0x0304 and 0x0506 are the six value bytes taken two at a time.
        watch.assertReceived(0x1011900, 0x0102, 0x0304, 0x0506);
        watch.send(1, 27, 1);
        watch.assertReceived(0x1011B00, true);
        // Key 27 with value 1 reports true; key 29 with no value bytes reports false.
        watch.send(1, 29);
        watch.assertReceived(0x1011D00, false);
        int calls = watch.cmds.size();
        // Key 21 updates the state that the weather packer reads, and it gives no callback.
        watch.send(1, 21, 0, 0, 185, 1, 2, 0);
        assertEquals(calls, watch.cmds.size());
    }

    @Test
    public void weatherLayoutFollowsDeviceInformation() {
        Map<String, Object> day = map("lowTem", 5, "highTem", 12, "code", 1, "curTem", 9);
        // With no weather protocol sent yet in this test, the day packs as low, high and code
        // under key 48, and curTem is left out.
        watch.send(1, 20);
        assertPacket(3, 48, new int[]{5, 12, 1}, BLE_COMMAND_a2d_synWeatherData2_pack(day));
        // weather protocol 2 takes the layout with city, 0 sends no weather
        watch.send(1, 21, 0, 0, 185, 1, 2, 0);
        // Index 2 of the content is the key, so protocol 2 moves the weather to key 55.
        assertEquals(55, PacketHeader.unpack(BLE_COMMAND_a2d_synWeatherData2_pack(day))[2]);
        watch.send(1, 21, 0, 0, 185, 1, 0, 0);
        assertNull(BLE_COMMAND_a2d_synWeatherData2_pack(day));
        // otherwise a font version above 1.1.3.0 takes the current temperature
        watch.send(1, 21, 0, 0, 185, 1, 1, 0);
        watch.send(1, 19, 1, 2, 3, 4, 0, 1, 2, 1, 2, 0, 0);
        assertPacket(3, 48, new int[]{5, 12, 1, 9, 0, 0, 0, 0}, BLE_COMMAND_a2d_synWeatherData2_pack(day, null));
        watch.send(1, 19, 1, 2, 3, 4, 0, 1, 2, 1, 1, 3, 0);
        assertPacket(3, 48, new int[]{5, 12, 1}, BLE_COMMAND_a2d_synWeatherData2_pack(day));
    }

    /**
     * The 86 bytes follow the trailing comments: five 5-byte alarms, then the fixed blocks. The
     * first 75 bytes end after mins, and the last 11 are the sp and extra period fields.
     */
    private static final int[] SETTINGS = {
            7, 30, 65, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // alarms
            1, 9, 18, 31, 1, 44, 0, 100, // sedentary
            0, 30, 180, 75, 0, 0x30, 0x39, 0, // user
            2, // setting
            1, 22, 0, 7, 0, // period
            1, 8, 0, 20, 0, 60, // interval period
            4, 1, 60, 0, // system
            1, 8, 0, 20, 0, 127, 0, 60, // reminder
            0, 0, // reserved
            0, 0x27, 0x10, 0, // value
            1, 1, 0, // gesture
            15, // mins
            1, 2, 3, 4, 5, 6, // sp
            1, 23, 0, 6, 0}; // extra period

    @Test
    public void braceletSettings() {
        watch.send(2, 47, SETTINGS);
        Object[] got = watch.last();
        assertEquals(47, watch.lastCmd());
        // The 25 alarm bytes give five alarms, including the four all-zero slots.
        assertEquals(5, ((List<?>) got[0]).size());
        // Repeat bytes come out as seven digits starting from the lowest bit: 65 gives '1000001'
        // and 31 gives '1111100'. The sedentary time bytes 1, 44 give 300.
        assertEquals(map("hour", 7, "minute", 30, "repeat", "1000001", "type", 1, "enable", true), item(got[0], 0));
        assertEquals(map("enable", true, "start", 9, "end", 18, "repeat", "1111100", "time", 300, "threshold", 100), got[1]);
        // The goal bytes 0x30 and 0x39 give 12345 (48 × 256 + 57).
        assertEquals(map("sex", 0, "age", 30, "height", 180, "weight", 75, "goal", 12345), got[2]);
        assertEquals(2, got[3]);
        assertEquals("1111111", ((Map<?, ?>) got[7]).get("repeat"));
        // The bytes 0x27 and 0x10 give 10000.
        assertEquals(10000, got[8]);
        assertEquals(map("hand", 1, "raise", true, "wrist", false), got[9]);
        assertEquals(map("mins", 15), got[10]);
        assertEquals(6, ((Map<?, ?>) got[11]).get("spEndSec"));
        assertEquals(map("enable", true, "startHour", 23, "startMin", 0, "endHour", 6, "endMin", 0), got[12]);

        // an older watch sends no extra fields
        watch.send(2, 47, Arrays.copyOf(SETTINGS, 75));
        // When the reply is cut at 75 bytes, the reply keeps its slots and puts null where sp and
        // the extra period would be.
        assertEquals(map("mins", 15), watch.last()[10]);
        assertNull(watch.last()[11]);
        assertNull(watch.last()[12]);
    }

    @Test
    public void settingsAcknowledgements() {
        // Acknowledgements with no value report an empty string, while command 2 key 56 with value
        // 1 reports true.
        watch.send(2, 1);
        watch.assertReceived(0x1020100, "");
        watch.send(2, 56, 1);
        watch.assertReceived(0x1023800, true);
        watch.send(2, 39);
        watch.assertReceived(0x1022700, "");
        watch.send(3, 48);
        watch.assertReceived(48, "");
        watch.send(6, 100);
        watch.assertReceived(100, "");
    }

    @Test
    public void deviceStatus() {
        watch.send(4, 67, 80);
        watch.assertReceived(67, 80);
        // The value bytes of key 82 are joined into the string 'Song'.
        watch.send(4, 82, 'S', 'o', 'n', 'g');
        watch.assertReceived(0x1045200, "Song");
        watch.send(4, 86, 1);
        watch.assertReceived(0x1045600, true);
        watch.send(4, 86);
        // A missing value reports null. The (Object) cast makes the expected array hold one null
        // instead of being null itself.
        watch.assertReceived(0x1045600, (Object) null);
        watch.send(4, 65, 1, 5);
        watch.assertReceived(65, 1, 5);
        watch.send(4, 84, 2, 1, 0, 3, 0);
        // The three bytes after the leading 2 come out as '1.0.3'.
        watch.assertReceived(0x1045400, 2, "1.0.3");
        watch.send(4, 85);
        // Key 85 with no value also reports under 0x1045600, with true.
        watch.assertReceived(0x1045600, true);
        watch.send(4, 64);
        watch.assertReceived(0x1044000, "");
    }

    @Test
    public void sleepPhases() {
        watch.send(8, -127, 24, 3, 5, 2, 1, 23, 0, 2, 1, 30);
        // The date bytes 24, 3, 5 give 2024, 3, 5, followed by a count of 2 and three bytes per
        // phase. The reply arrives under -94 although it was sent under -127.
        watch.assertReceived(-94, 2024, 3, 5, Arrays.asList(
                map("sleepMode", 1, "sleepHour", 23, "sleepMinute", 0),
                map("sleepMode", 2, "sleepHour", 1, "sleepMinute", 30)));
        watch.send(8, -127, 24, 3, 5, 1, 1, 23);
        // The count says 1 but only two phase bytes follow, so the reply is an empty string.
        watch.assertReceived(-94, "");
    }

    @Test
    public void sleepPhasesAcrossMidnight() {
        watch.send(10, -94, 24, 3, 5, 1, 23, 0, 2, 1, 30, 0, 6, 0);
        Object[] got = watch.last();
        assertEquals(-94, watch.lastCmd());
        assertEquals(3, ((List<?>) got[3]).size());
        // Three phases at 23:00, 01:30 and 06:00 give two intervals, each ending where the next
        // begins. A time earlier than the one before rolls to the next day, so 01:30 falls on 6
        // March.
        assertEquals(map("mode", 1, "beginTime", seconds(2024, 3, 5, 23, 0, 0), "endTime", seconds(2024, 3, 6, 1, 30, 0)),
                item(got[4], 0));
        assertEquals(map("mode", 2, "beginTime", seconds(2024, 3, 6, 1, 30, 0), "endTime", seconds(2024, 3, 6, 6, 0, 0)),
                item(got[4], 1));
        watch.send(10, -94, 24, 3, 5, 1);
        // A count with no phase bytes reports an empty string.
        watch.assertReceived(-94, "");
    }

    @Test
    public void hourlyStepsFromTheSavedProfile() {
        // Saves the profile that the step parser reads later, so this call must come before the
        // steps reply.
        BLE_COMMAND_a2d_setInformation_pack(context(), map("height", 180, "weight", 70));
        // The bytes 3, 232 give 1000 steps by hour 0, and 7, 208 give 2000 by hour 1.
        watch.send(10, -93, 24, 3, 5, 0, 0, 0, 3, 232, 0, 0, 7, 208);
        List<?> hours = (List<?>) watch.last()[0];
        assertEquals(2, hours.size());
        Map<String, Object> second = item(hours, 1);
        assertEquals(1, second.get("hour"));
        assertEquals(2000, second.get("step"));
        // 2000 steps of 0.45 x 180 cm, and 70 kg x 1.62 km x 1.036
        assertEquals(1620f, (float) second.get("distance"), 0.01f);
        assertEquals(117.4824f, (float) second.get("calorie"), 0.01f);
        // the second hour's segment is what it adds to the first
        assertEquals(1000, second.get("segmentationSteps"));
        // 810 is 1620 − 810, and 58.7412 is 117.4824 − 58.7412: the second hour's totals minus the
        // first's.
        assertEquals(810f, (float) second.get("segmentationDistance"), 0.01f);
        assertEquals(58.7412f, (float) second.get("segmentationCalorie"), 0.01f);
        watch.send(10, -93, 24, 3, 5, 0, 0, 0, 1);
        // A step count cut short gives an empty string.
        watch.assertReceived(-93, "");
    }

    @Test
    public void healthRecords() {
        watch.send(10, -92, 24, 3, 5, 14, 7, 9, 72);
        watch.assertReceived(-92, Arrays.asList(map("year", 2024, "month", 3, "day", 5, "hour", 14, "minute", 7, "second", 9, "heart", 72)));
        watch.send(10, -83, 24, 3, 5, 14, 7, 9, 120, 80);
        watch.assertReceived(-83, Arrays.asList(map("year", 2024, "month", 3, "day", 5, "hour", 14, "minute", 7, "second", 9,
                "heightBlood", 120, "minBlood", 80)));
        // The step bytes 23, 112 give 6000 (23 × 256 + 112), and the last four bytes give the
        // float 12.34.
        watch.send(10, -91, 24, 3, 5, 8, 0, 9, 0, 1, 0, 0, 23, 112, 65, 69, 112, 164);
        watch.assertReceived(-91, Arrays.asList(map("year", 2024, "month", 3, "day", 5, "startHour", 8, "startMin", 0,
                "endHour", 9, "endMin", 0, "type", 1, "step", 6000, "calorie", 12.34f)));
        watch.send(10, -73, 24, 3, 5, 8, 0, 0, 9, 0, 30, 1, 0, 0, 23, 112, 65, 69, 112, 164);
        // The -73 form adds a seconds byte to both start and end, so the end time 9:00:30 gives
        // endSec 30.
        assertEquals(30, item(watch.last()[0], 0).get("endSec"));
        assertEquals(12.34f, item(watch.last()[0], 0).get("calorie"));
        watch.send(10, -89, 3);
        watch.assertReceived(-89, 3);
        watch.send(10, -85, 1, 2, 0, 0, 0, 0, 0, 5);
        // The expected third value is the long 5L; an Integer 5 would not be equal to it.
        watch.assertReceived(-85, 1, 2, 5L);
        watch.send(10, -84, 0, 0, 0, 1, 66, 114, 0, 0, 66, 240, 128, 0);
        // The bytes 66, 114, 0, 0 and 66, 240, 128, 0 give the floats 60.5 and 120.25.
        watch.assertReceived(-84, 1, 60.5f, 120.25f);
        watch.send(10, -69, concat(new int[]{24, 3, 5}, new int[48]));
        // Three date bytes, then 48 bytes passed on as a raw byte array.
        watch.assertReceived(0x10ABB00, 2024, 3, 5, new byte[48]);
        watch.send(10, -83);
        watch.assertReceived(-83, "");
    }

    /**
     * Date and time to the second, then 0, 9, then two four-byte values, 31500000 and 121250000,
     * which the report shows divided by a million.
     */
    private static final int[] POINT_1 = {24, 3, 5, 8, 0, 1, 0, 9, 1, 224, 166, 224, 7, 58, 32, 208};

    @Test
    public void sportRecordWithGpsPointsOverPackets() {
        // The bytes 14, 16 give sportTime 3600, the bytes 23, 112 give sportStep 6000, and 80 is
        // the lowest of the three heart bytes.
        int[] record = {1, 24, 3, 5, 8, 0, 0, 0, 0, 14, 16, 0, 0, 19, 136, 0, 0, 1, 44, 0, 0, 23, 112, 150, 120, 80,
                0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0};
        watch.send(10, -91, concat(record, POINT_1));
        // A single GPS point gives no report; the record is reported after the second point.
        assertTrue(watch.cmds.isEmpty());
        int[] point2 = POINT_1.clone();
        point2[5] = 2;
        // the listener may keep the record after the call
        Object[] kept = new Object[1];
        // The call goes straight to the parser with a lambda, so objects[0] is held after the
        // callback without Watch's copy.
        KCTBluetoothCommand.getInstance().d2a_command_Parse(context(), packet(0, 10, -91, point2),
                (cmd, success, objects) -> kept[0] = objects[0]);
        Map<?, ?> got = (Map<?, ?>) kept[0];
        assertEquals(3600, got.get("sportTime"));
        assertEquals(6000, got.get("sportStep"));
        assertEquals(80, got.get("minHeart"));
        assertEquals(6, got.get("minPace"));
        // Each point becomes a '|' string, and changing byte 5 of the point turns second 01 into
        // 02.
        assertEquals(Arrays.asList("2024|03|05|08|00|01|9|31.5|121.25", "2024|03|05|08|00|02|9|31.5|121.25"), got.get("gpsList"));
    }

    @Test
    public void swimRecordOverPackets() {
        // The bytes 7, 8 give swimTime 1800 (7 × 256 + 8); this packet gives no callback.
        watch.send(10, -74, 2, 24, 3, 5, 9, 0, 0, 0, 0, 7, 8, 0, 0, 0, 200, 0, 50, 0, 2, 0, 0, 0, 40,
                0, 1, 0, 2, 0, 3, 1, 0, 0, 0, 0, 1, 0, 20, 0, 0, 0, 30);
        assertTrue(watch.cmds.isEmpty());
        // The four-byte 31 completes the list that began with 30 in the first packet.
        watch.send(10, -74, 0, 0, 0, 31);
        Map<?, ?> got = (Map<?, ?>) watch.last()[0];
        assertEquals(-74, watch.lastCmd());
        assertEquals(1800, got.get("swimTime"));
        assertEquals(50, got.get("swimLength"));
        assertEquals(Arrays.asList(map("posture", 1, "paddlingNumber", 20)), got.get("swimPostureList"));
        assertEquals(Arrays.asList(30, 31), got.get("swimNumberList"));
    }

    /**
     * As in the GPS record, 14, 16 and 23, 112 give 3600 and 6000. The bytes 0, 20 give
     * endAltitude 20, and the year comes from 24.
     */
    private static final int[] SPORT_HEAD = {0xAA, 0, 1, 24, 3, 5, 8, 0, 0, 0, 0, 14, 16, 0, 0, 19, 136, 0, 0, 1, 44,
            0, 0, 23, 112, 150, 120, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 2, 0, 0};
    // two heart rates, 5 and 10 seconds after slot 100
    private static final int[] HEART_RATES = {179, 2, 0, 0, 0, 100, 5, 90, 5, 95};

    @Test
    public void sportDataJoinedByGroup() {
        int[] record = concat(SPORT_HEAD, HEART_RATES);
        // Flags 0x40 with sequence 9 hold back the first 40 bytes. Flags 0 with the same sequence
        // closes the group, and the joined bytes are then parsed.
        watch.send(groupPacket(0x40, 9, 10, -70, Arrays.copyOf(record, 40)));
        assertTrue(watch.cmds.isEmpty());
        watch.send(groupPacket(0, 9, 10, -70, Arrays.copyOfRange(record, 40, record.length)));
        assertEquals(0x10ABA00, watch.lastCmd());
        List<?> records = (List<?>) watch.last()[0];
        assertEquals(1, records.size());
        Map<String, Object> got = item(records, 0);
        assertEquals(2024, got.get("year"));
        assertEquals(6000L, got.get("sportStep"));
        assertEquals(20, got.get("endAltitude"));
        assertEquals(seconds(2024, 3, 5, 8, 0, 0), got.get("timestamp"));
        // Heart times count from 2000-01-01 00:00: slot 100 plus 5 is 105 s (00:01:45), and
        // another 5 makes 110 s (00:01:50).
        assertEquals(Arrays.asList(map("timestamp", seconds(2000, 1, 1, 0, 1, 45), "hearRate", 90),
                map("timestamp", seconds(2000, 1, 1, 0, 1, 50), "hearRate", 95)), got.get("hearRateList"));
        // the next transfer may carry the same group id
        watch.send(groupPacket(0, 9, 10, -70, record));
        // A closed group leaves nothing behind, so the repeated id yields one record, not two.
        assertEquals(1, ((List<?>) watch.last()[0]).size());
    }

    @Test
    public void sportDataThatDoesNotAddUp() {
        // a new group drops the unfinished one
        watch.send(groupPacket(0x40, 10, 10, -70, SPORT_HEAD));
        // the head announces two heart rates, the packet holds none
        watch.send(groupPacket(0, 11, 10, -70, SPORT_HEAD));
        // The head alone, without its heart rates, reports an empty string.
        watch.assertReceived(0x10ABA00, "");
        watch.send(groupPacket(0, 12, 10, -70));
        // An empty packet reports an empty list instead.
        watch.assertReceived(0x10ABA00, Arrays.asList());
    }

    @Test
    public void musicControlReachesTheAudioService() {
        watch.send(13, 4);
        watch.send(13, 6);
        watch.send(13, 7);
        watch.send(13, 1);
        // Keys 4, 6 and 7 each dispatch a media key press and release. Key 1 is reported but
        // dispatches nothing, so four sends give six events.
        assertEquals(Arrays.asList(0x10D0400, 0x10D0600, 0x10D0700, 0x10D0100), watch.cmds);
        List<KeyEvent> events = shadowOf(context().getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT};
        assertEquals(6, events.size());
        for (int i = 0; i < events.size(); i++) {
            // i / 2 picks the key code; an even i is the press and an odd i is the release.
            assertEquals(codes[i / 2], events.get(i).getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, events.get(i).getAction());
        }
    }

    @Test
    public void flashDialStatusRenameAndOtherReplies() {
        watch.send(20, 2, 1, 0, 0, 1, 0, 1, 0, 0, 0, 9, 4, 0, 1, 0);
        // The bytes 0, 0, 1, 0 give 256, and 0, 0, 0, 9 give the long 9.
        watch.assertReceived(2, 1, 256, true, 9L, 4, 256);
        watch.send(20, 4, 0, 1, 0, 2, 1);
        watch.assertReceived(4, 1, 2, true);
        watch.send(20, 6, 3, 0, 0, 1, 0);
        watch.assertReceived(6, 3, 256);
        watch.send(-2, -15);
        // Command -2 and key -15 pack as 0xFE and 0xF2 into 0x1FEF200.
        watch.assertReceived(0x1FEF200, true);

        watch.send(22, 2, 1, 0, 1, 0, 1, 0, 0, 1, 0);
        // The byte after the key picks the layout and becomes the code's low byte: 0 gives
        // 0x1160200 with flags, and 1 gives 0x1160201 with int arrays.
        watch.assertReceived(0x1160200, true, false, true, 256);
        watch.send(22, 2, 1, 1, 1, 2, 3, 0, 0, 0, 7, 0, 0, 0, 8, 0, 0, 0, 9);
        watch.assertReceived(0x1160201, 1, 2, 3, new int[]{7, 8}, new int[]{9});
        watch.send(22, 4, 1, 0, 1);
        watch.assertReceived(0x1160400, 1);

        watch.send(25, 1, 0, 5, 80, 1, 24, 3, 5, 14, 7, 9, 0);
        // The final 0 is reported as true (and 1 as false in the next reply); the date and time
        // also come back as seconds.
        watch.assertReceived(0x1190100, 5, 80, 1, 2024, 3, 5, 14, 7, 9, seconds(2024, 3, 5, 14, 7, 9), true);
        watch.send(25, 4, 0, 60, 1);
        watch.assertReceived(0x1190400, 60, false);

        watch.send(12, -50, 1);
        // Command 12 key -50 with value 1 reports true, while key -57 with no value reports an
        // empty string.
        watch.assertReceived(0x10CCE00, true);
        watch.send(12, -57);
        watch.assertReceived(-57, "");
        watch.send(30, 5, 9, 8);
        // Command 30 passes the value bytes on raw under key 5.
        watch.assertReceived(5, (Object) bytes(9, 8));
    }
}

/*
 * Checks, under Robolectric, the binary packets that the BLEBluetoothManager pack methods build
 * from times, profile maps, schedules, weather, settings, binding and transfer arguments. Most
 * checks pass Watch.assertPacket two numbers and the expected value bytes. Others strip the header
 * with PacketHeader.unpack and count what follows the 5-byte command prefix. Some packets draw on
 * the default locale, the TIME_12_24 setting or saved preferences, so the @After method puts back
 * a locale that a test replaced.
 */
package com.valbelia.command;

import static com.valbelia.command.BLEBluetoothManager.*;
import static com.valbelia.command.Watch.assertPacket;
import static com.valbelia.command.Watch.bytes;
import static com.valbelia.command.Watch.context;
import static com.valbelia.command.Watch.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.location.Location;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 1 to 12: the binary packets that the app writes to the watch. */
@RunWith(RobolectricTestRunner.class)
public class AppToWatchTest {
    private static final Locale LOCALE = Locale.getDefault();
    /**
     * Month constants count from 0, so this is 5 March 2024 at 14:07:09. Packets carry it as 24,
     * 3, 5, 14, 7, 9, with a two-digit year and a month counted from 1.
     */
    private final Calendar march5 = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 9);

    /**
     * Runs after every test, so a locale set in one test cannot change the language byte that
     * another expects.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    @Test
    public void timeSync() {
        int[] time = {24, 3, 5, 14, 7, 9};
        assertPacket(2, 32, time, BLE_COMMAND_a2d_settime_pack(march5));
        assertPacket(2, 32, time, BLE_COMMAND_a2d_settime_pack(march5.getTime()));
        // The boolean adds a seventh byte, 1 for true.
        assertPacket(2, 32, new int[]{24, 3, 5, 14, 7, 9, 1}, BLE_COMMAND_a2d_settime_pack(march5, true));
        // After the 8-byte header and the 5-byte command prefix, 6 value bytes are left: the
        // no-argument form sends the time without the seventh byte.
        assertEquals(6, PacketHeader.unpack(BLE_COMMAND_a2d_settime_pack()).length - 5);

        ContentResolver resolver = context().getContentResolver();
        // With no TIME_12_24 value written yet, is12 is false. The context forms then take the
        // seventh byte from this setting: 1 for "12" and 0 for "24".
        assertFalse(TIME_12_24_is12(context()));
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        assertPacket(2, 32, new int[]{24, 3, 5, 14, 7, 9, 1}, BLE_COMMAND_a2d_settime_pack(context(), march5));
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        assertPacket(2, 32, new int[]{24, 3, 5, 14, 7, 9, 0}, BLE_COMMAND_a2d_settime_pack(context(), march5.getTime()));
    }

    @Test
    public void profileIsPackedAndSaved() {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // The age entry says 20, but the birthday 30 years back wins: the packet carries 30 and
        // the saved age is 30.
        Map<String, Object> profile = map("sex", 0, "height", 180, "weight", 75, "goal", 12345, "age", 20,
                "birthday", birthday.getTime());
        // Goal 12345 is 0x3039, packed low byte first over four bytes as 0x39, 0x30, 0, 0.
        assertPacket(2, 35, new int[]{0, 30, 180, 75, 0x39, 0x30, 0, 0},
                BLE_COMMAND_a2d_setInformation_pack(context(), profile));
        assertEquals(180, Utils.readPreference(context(), "height"));
        assertEquals(75, Utils.readPreference(context(), "weight"));
        assertEquals(30, Utils.readPreference(context(), "age"));

        // 10000 is 0x2710, so it is sent as 16, then 39, then two zero bytes.
        assertPacket(2, 34, new int[]{16, 39, 0, 0}, BLE_COMMAND_a2d_setGoal_pack(10000));
        assertPacket(2, 1, new int[]{1, 0}, BLE_COMMAND_a2d_setUnit_pack(1, 0));
    }

    @Test
    public void profileAgeRulesAndDefaults() {
        // a birthday not yet reached this year counts one year less
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DATE, 1);
        // Keys left out take the defaults: sex 1, height 170, weight 60 and goal 10000. A Calendar
        // birthday is accepted as well as a Date.
        assertPacket(2, 35, new int[]{1, 29, 170, 60, 16, 39, 0, 0},
                BLE_COMMAND_a2d_setInformation_pack(context(), map("birthday", birthday)));
        // text that is no date keeps the given age; mistyped values keep the defaults
        assertPacket(2, 35, new int[]{1, 40, 170, 60, 16, 39, 0, 0},
                BLE_COMMAND_a2d_setInformation_pack(context(), map("age", 40, "height", "180", "birthday", "soon")));
        // A null profile gives no packet rather than the defaults.
        assertNull(BLE_COMMAND_a2d_setInformation_pack(context(), null));
    }

    @Test
    public void remindersAndSchedules() {
        List<HashMap<String, Object>> alarms = new ArrayList<>();
        alarms.add((HashMap<String, Object>) map("hour", 7, "minute", 30, "repeat", "1000001", "type", 1, "enable", true));
        alarms.add((HashMap<String, Object>) map("hour", 8, "repeat", 31));
        for (int i = 0; i < 4; i++) {
            alarms.add((HashMap<String, Object>) map("hour", 10 + i));
        }
        // Each alarm fills 5 bytes: hour, minute, repeat, type, enable. "1000001" sets bits 0 and
        // 6, giving 65, while an int repeat such as 31 goes in as it is. The sixth alarm, hour 13,
        // is dropped because the packet holds five.
        assertPacket(2, 33, new int[]{7, 30, 65, 1, 1, 8, 0, 31, 0, 0, 10, 0, 0, 0, 0, 11, 0, 0, 0, 0, 12, 0, 0, 0, 0},
                BLE_COMMAND_a2d_setAlarmClock_pack(alarms));
        // An empty map gets hour 9 with the rest zero, and the four unused slots are zero-filled,
        // so the value stays 25 bytes.
        assertPacket(2, 33, new int[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                BLE_COMMAND_a2d_setAlarmClock_pack(Arrays.asList(new HashMap<>())));

        // "1111100" gives 31. The time 300 (0x012C) and the threshold 100 take two bytes each, low
        // byte first.
        assertPacket(2, 37, new int[]{1, 9, 18, 31, 44, 1, 100, 0}, BLE_COMMAND_a2d_setSedentary_pack(
                map("enable", true, "start", 9, "end", 18, "repeat", "1111100", "time", 300, "threshold", 100)));
        // The missing startMin becomes 0 and the int repeat 127 is kept; the interval 60 is
        // followed by a 0 byte.
        assertPacket(2, 40, new int[]{1, 8, 0, 20, 30, 127, 60, 0}, BLE_COMMAND_a2d_setDrink_pack(
                map("enable", true, "startHour", 8, "endHour", 20, "endMin", 30, "repeat", 127, "interval", 60)));
        Map<String, Object> period = map("enable", true, "startHour", 22, "startMin", 5, "endHour", 7, "endMin", 0);
        // One period map gives the same five values under both commands.
        assertPacket(6, 100, new int[]{1, 22, 5, 7, 0}, BLE_COMMAND_a2d_setDisturb_pack(period));
        assertPacket(2, 51, new int[]{1, 22, 5, 7, 0}, BLE_COMMAND_a2d_sendNightMode_pack(period));
        // Out-of-range times are clamped: hour 25 to 23, hour -1 to 0, minute -5 to 0 and minute
        // 70 to 59. With no enable key the first byte is 0.
        assertPacket(2, 51, new int[]{0, 23, 0, 0, 59}, BLE_COMMAND_a2d_sendNightMode_pack(
                map("startHour", 25, "startMin", -5, "endHour", -1, "endMin", 70)));
        // The enable flag comes first in the packet, though it is the last argument.
        assertPacket(2, 38, new int[]{1, 22, 30}, BLE_COMMAND_a2d_setAutoSleepTime_pack(22, 30, true));
        assertPacket(2, 49, new int[]{22, 0, 7, 0, 13, 0}, BLE_COMMAND_a2d_setsleeptime_pack(22, 0, 7, 0, 13, 0));
        // The missing start and end minutes become 0, and the interval 30 comes last.
        assertPacket(9, -110, new int[]{1, 8, 0, 22, 0, 30}, BLE_COMMAND_a2d_setAutoHeartData_pack(
                map("enable", true, "startHour", 8, "endHour", 22, "interval", 30)));
        assertPacket(6, 101, new int[]{2}, BLE_COMMAND_a2d_setAlertMode_pack(2));
    }

    @Test
    public void schedulesWithoutMapGiveNoPacket() {
        assertNull(BLE_COMMAND_a2d_setSedentary_pack(null));
        assertNull(BLE_COMMAND_a2d_setDrink_pack(null));
        assertNull(BLE_COMMAND_a2d_setDisturb_pack(null));
        assertNull(BLE_COMMAND_a2d_setAutoHeartData_pack(null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void weatherLayoutsByKeys() {
        long time = march5.getTimeInMillis();
        // With a city, the layout opens with the year, month, day and hour of timeMillis (the
        // minute 7 is left out), then the city's length and bytes. Each day then adds low, high,
        // code and current temperature; the second day has no curTem and takes 9.
        assertPacket(3, 55, new int[]{24, 3, 5, 14, 5, 'P', 'a', 'r', 'i', 's', 5, 12, 1, 9, 3, 10, 2, 9},
                BLE_COMMAND_a2d_synWeatherData_pack(
                        map("city", "Paris", "timeMillis", time, "lowTem", 5, "highTem", 12, "code", 1, "curTem", 9),
                        map("lowTem", 3, "highTem", 10, "code", 2)));
        // the first current temperature fills the days before it
        assertPacket(3, 48, new int[]{5, 12, 1, 8, 3, 10, 2, 8, 4, 5, 6, 8},
                BLE_COMMAND_a2d_synWeatherData_pack(map("lowTem", 5, "highTem", 12, "code", 1),
                        map("lowTem", 3, "highTem", 10, "code", 2, "curTem", 8), map("lowTem", 4, "highTem", 5, "code", 6)));
        // When no day has a curTem, each day shrinks to three bytes, and -2 goes in as a signed
        // byte.
        assertPacket(3, 48, new int[]{-2, 4, 3}, BLE_COMMAND_a2d_synWeatherData_pack(map("lowTem", -2, "highTem", 4, "code", 3)));
        // No days, or a null array, gives no packet.
        assertNull(BLE_COMMAND_a2d_synWeatherData_pack());
        assertNull(BLE_COMMAND_a2d_synWeatherData_pack((Map<String, Object>[]) null));

        // -5 is written as two bytes, low first (0xFB, 0xFF), and 0x0102 as 2, 1. The set and syn
        // forms give the same bytes.
        assertPacket(14, -31, new int[]{30, 0xFB, 0xFF, 2, 1}, BLE_COMMAND_a2d_synMeteorological_pack(30, -5, 0x0102));
        assertPacket(14, -31, new int[]{30, 0xFB, 0xFF, 2, 1}, BLE_COMMAND_a2d_setMeteorological_pack(30, -5, 0x0102));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cityWeatherIsCutToSevenDaysAndCityLength() {
        // Nine days and a 300-character city: the packet keeps only the first seven days and 254
        // bytes of the city.
        Map<String, Object>[] days = new Map[9];
        Arrays.fill(days, map("lowTem", 1, "highTem", 2, "code", 3, "curTem", 4));
        char[] city = new char[300];
        Arrays.fill(city, 'c');
        // timeMillis is given as an int here rather than a long, and the packet is still built.
        days[0] = map("city", new String(city), "timeMillis", (int) 0, "lowTem", 1, "highTem", 2, "code", 3, "curTem", 4);
        byte[] content = PacketHeader.unpack(BLE_COMMAND_a2d_synWeatherData_pack(days));
        // 5 command bytes, 5 bytes for the date and the city length, the shortened city, and 7
        // days of 4 bytes each.
        assertEquals(5 + 5 + 254 + 7 * 4, content.length);
        // The city length comes after the year, month, day and hour. 254 does not fit a signed
        // byte, hence the cast.
        assertEquals((byte) 254, content[5 + 4]);
    }

    @Test
    public void watchSettings() {
        // With German as the default locale, the first byte of the system data is 4.
        Locale.setDefault(Locale.GERMANY);
        // The context and boolean forms differ only in the second byte. The four-argument form
        // puts its arguments in the first four bytes, booleans as 1, and all three forms end with
        // 1.
        assertPacket(2, 39, new int[]{4, 0, 60, 0, 1}, BLE_COMMAND_a2d_setSystemData_pack(context()));
        assertPacket(2, 39, new int[]{4, 1, 60, 0, 1}, BLE_COMMAND_a2d_setSystemData_pack(true));
        assertPacket(2, 39, new int[]{2, 1, 30, 1, 1}, BLE_COMMAND_a2d_setSystemData_pack(2, true, 30, true));

        assertPacket(4, 74, new int[]{1, 1, 0}, BLE_COMMAND_a2d_setGestureData_pack(1, true, false));
        assertPacket(2, 36, new int[]{1, 10}, BLE_COMMAND_a2d_setAntiLost_pack(1, 10));
        assertPacket(2, 48, new int[]{5}, BLE_COMMAND_a2d_setMeditation_pack(5));
        assertPacket(2, 50, new int[]{120, 80, 1}, BLE_COMMAND_a2d_setBloodPressureCorrection_pack(120, 80, true));
        assertPacket(4, 70, new int[]{1}, BLE_COMMAND_a2d_setTakePhoto_pack(1));
        assertPacket(5, 80, new int[0], BLE_COMMAND_a2d_findDevice_pack());
        assertPacket(2, 55, new int[]{3, 'H', 'i'}, BLE_COMMAND_a2d_setAdditionalText_pack(3, "Hi"));
        assertPacket(12, -50, bytes('W', 'a', 't', 'c', 'h'), BLE_COMMAND_a2d_renameDevice_pack("Watch"));
        // An empty first argument adds nothing. The second number follows an 'A' and the third a
        // 'B', giving "A110B120".
        assertPacket(4, 21, "A110B120".getBytes(), BLE_COMMAND_a2d_setEmergencyNumber_pack("", "110", "120"));
        // Null and empty numbers leave the value empty.
        assertPacket(4, 21, new int[0], BLE_COMMAND_a2d_setEmergencyNumber_pack(null, "", null));
        assertPacket(6, 96, new int[]{1, 'H', 'i'}, BLE_COMMAND_a2d_sendNotificationData_pack(1, "Hi"));
        // A null text sends only the type byte.
        assertPacket(6, 96, new int[]{1}, BLE_COMMAND_a2d_sendNotificationData_pack(1, null));
    }

    @Test
    public void languageFromLocale() {
        // Chinese depends on the country: zh_TW gives 14 and zh_CN 0. A language with no mode of
        // its own falls back to 1.
        Locale.setDefault(new Locale("zh", "TW"));
        assertEquals(14, getLanguageMode());
        Locale.setDefault(Locale.CHINA);
        assertEquals(0, getLanguageMode());
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals(7, getLanguageMode());
        Locale.setDefault(new Locale("he", "IL"));
        assertEquals(15, getLanguageMode());
        Locale.setDefault(new Locale("xx"));
        assertEquals(1, getLanguageMode());
    }

    @Test
    public void longTextsAreCutToFit() {
        char[] chars = new char[200];
        Arrays.fill(chars, 'é');
        String text = new String(chars);
        // two bytes a character: 88 characters, 176 bytes
        assertEquals(5 + 1 + 176, PacketHeader.unpack(BLE_COMMAND_a2d_setAdditionalText_pack(1, text)).length);
        assertEquals(5 + 176, PacketHeader.unpack(BLE_COMMAND_a2d_renameDevice_pack(text)).length);
        Arrays.fill(chars, 'a');
        // Plain ASCII fills 177 bytes, so the é text stops at 176, since a 177th byte would split
        // a two-byte character.
        assertEquals(5 + 177, PacketHeader.unpack(BLE_COMMAND_a2d_renameDevice_pack(new String(chars))).length);
        // An empty name gives a packet with no value bytes.
        assertEquals(5, PacketHeader.unpack(BLE_COMMAND_a2d_renameDevice_pack("")).length);
    }

    @Test
    public void queriesAndSyncRequests() {
        // Queries carry no value bytes.
        assertPacket(4, 64, new int[0], BLE_COMMAND_a2d_getBatteryStatus_pack());
        assertPacket(1, 18, new int[0], BLE_COMMAND_a2d_getFirmwareData_pack());
        assertPacket(2, 44, new int[0], BLE_COMMAND_a2d_getConf_pack());
        assertPacket(2, 46, new int[0], BLE_COMMAND_a2d_getBraceletSet_pack());
        assertPacket(8, -128, new int[0], BLE_COMMAND_a2d_getSleepData_pack());
        assertPacket(4, 79, new int[0], BLE_COMMAND_a2d_getClockDialIndexList_pack());
        int[] sync = {1, 24, 3, 5, 14, 7, 9};
        // The dashed string, the Date and the Calendar give the same seven bytes, which are the
        // type followed by the time. A date with no time part gives zero hour, minute and second.
        assertPacket(10, -96, sync, BLE_COMMAND_a2d_synData_pack(1, "2024-3-5-14-7-9"));
        assertPacket(10, -96, sync, BLE_COMMAND_a2d_synData_pack(1, march5.getTime()));
        assertPacket(10, -96, sync, BLE_COMMAND_a2d_synData_pack(1, march5));
        assertPacket(10, -96, new int[]{1, 24, 3, 5, 0, 0, 0}, BLE_COMMAND_a2d_synData_pack(1, "2024-3-5"));
        // Without dashes the date is not read and no packet is made.
        assertNull(BLE_COMMAND_a2d_synData_pack(1, "20240305"));
        assertPacket(10, -90, new int[]{2}, BLE_COMMAND_a2d_synRealData_pack(2));
        // Type 2 gives a packet while type 1 gives none.
        assertNull(BLE_COMMAND_a2d_synRealData_pack(1));
    }

    @Test
    public void binding() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:0F");
        // The first 6 of the 8 given bytes, then the six address bytes in order, then 1.
        assertPacket(4, 68, new int[]{1, 2, 3, 4, 5, 6, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x0F, 1},
                BLE_COMMAND_a2d_setBindDevice_pack(bytes(1, 2, 3, 4, 5, 6, 7, 8), device));
        // Short input is zero-padded and a null device leaves six zero bytes, but the trailing 1
        // stays.
        assertPacket(4, 68, new int[]{1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
                BLE_COMMAND_a2d_setBindDevice_pack(bytes(1, 2), null));
        // The no-argument form sends 13 zero bytes, without the trailing 1.
        assertPacket(4, 68, new int[13], BLE_COMMAND_a2d_setBindDevice_pack());
        assertPacket(4, 0x42, new int[0], BLE_COMMAND_a2d_setUnBindDevice_pack());
    }

    @Test
    public void resetAndAnyCommand() {
        assertPacket(12, -57, new int[0], BLE_COMMAND_a2d_sendReset_pack());
        assertPacket(12, -52, new int[0], BLE_COMMAND_a2d_sendFactoryReset_pack());
        // Any command and key can be sent; a null value gives an empty one.
        assertPacket(7, 9, new int[]{1, 2}, BLE_COMMAND_a2d_sendCommandData_pack(7, 9, bytes(1, 2)));
        assertPacket(7, 9, new int[0], BLE_COMMAND_a2d_sendCommandData_pack(7, 9, null));
    }

    @Test
    public void firmwareAndFileTransfer() {
        assertPacket(1, 16, new int[0], BLE_COMMAND_a2d_sendFirmwareUpdate_pack());
        // The file type, then 300 as two bytes and 70000 (0x00011170) as four, both high byte
        // first. This is the reverse of the goal and sedentary fields.
        assertPacket(1, 24, new int[]{3, 0x01, 0x2C, 0x00, 0x01, 0x11, 0x70},
                BLE_COMMAND_a2d_sendCustomFileStart_pack(3, 70000, 300));
        // File data goes out with no header: 0xAB, then the low byte of the index 0x1FF, then the
        // data.
        assertArrayEquals(bytes(0xAB, 0xFF, 9, 8), BLE_COMMAND_a2d_sendCustomFileData_pack(0x1FF, bytes(9, 8)));
        assertArrayEquals(bytes(0xAB, 1), BLE_COMMAND_a2d_sendCustomFileData_pack(1, new byte[0]));
        // Both checksums go out as four bytes, high byte first.
        assertPacket(1, 26, new int[]{0, 0, 0x12, 0x34}, BLE_COMMAND_a2d_sendCustomFileGroupChecksum_pack(0x1234));
        assertPacket(1, 28, new int[]{0, 0, 0x56, 0x78}, BLE_COMMAND_a2d_sendCustomFileChecksum_pack(0x5678));

        // The mode byte, then the 32-bit value high byte first.
        assertPacket(20, 1, new int[]{1, 1, 2, 3, 4}, BLE_COMMAND_a2d_setFlashCommand_pack(1, 0x01020304));
        // When the last three arguments are all null, the packet ends after the third field.
        assertPacket(20, 1, new int[]{1, 0, 0, 0, 2, 10, 11, 12, 13},
                BLE_COMMAND_a2d_setFlashCommand_pack(1, 2, 0x0A0B0C0DL, null, null, null));
        assertPacket(20, 1, new int[]{1, 0, 0, 0, 2, 0, 0, 0, 5, 30, 0xBE, 0xEF, 0, 0, 0, 0x10, 0},
                BLE_COMMAND_a2d_setFlashCommand_pack(1, 2, 5L, 30, 0xBEEF, 4096L));
        // Once any of the last three is given, the null fields and the 0 are written as zeros, and
        // the packet keeps the same 17 bytes as the full form above.
        assertPacket(20, 1, new int[]{1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                BLE_COMMAND_a2d_setFlashCommand_pack(1, 2, null, null, 0, null));
        // the checksum is CRC-16/CCITT-FALSE, 0x29B1 for "123456789"
        assertPacket(20, 3, new int[]{1, 2, 3, 4, 0, 9, 0x29, 0xB1, '1', '2', '3', '4', '5', '6', '7', '8', '9'},
                BLE_COMMAND_a2d_sendFlashData_pack(0x0102, 0x0304, "123456789".getBytes()));
        assertPacket(20, 5, new int[]{1}, BLE_COMMAND_a2d_inquireFlashCommand_pack(1));
        // Command -2 and key -15 are 0xFE and 0xF1 as signed bytes, and the value is one zero
        // byte.
        assertPacket(-2, -15, new int[]{0}, BLE_COMMAND_a2d_sendEraseFlashBeforeFirmwareUpgradeForBK_pack());
    }

    @Test
    public void clockDials() {
        assertPacket(4, 78, new int[]{2}, BLE_COMMAND_a2d_switchClockDial_pack(2));
        // The three inquiries share key 1 and differ only in the second value byte.
        assertPacket(22, 1, new int[]{0, 0}, BLE_COMMAND_a2d_customClockDialInquireCurrentStatus());
        assertPacket(22, 1, new int[]{0, 1}, BLE_COMMAND_a2d_customClockDialInquireCurrentList());
        assertPacket(22, 1, new int[]{0, 2}, BLE_COMMAND_a2d_customClockDialInquireCompatInfo());
        // Switch and delete send a zero byte and a sub-command (0 or 1), then the dial id as four
        // bytes, high byte first.
        assertPacket(22, 3, new int[]{0, 0, 1, 2, 3, 4}, BLE_COMMAND_a2d_customClockDialSwitchTo(0x01020304));
        assertPacket(22, 3, new int[]{0, 1, 0, 0, 0, 5}, BLE_COMMAND_a2d_customClockDialDelete(5));
        // For a background: the id, then 1, 2, 240 and 280 as two bytes each, high byte first. 280
        // is 0x0118, giving 1, 24.
        assertPacket(22, 3, new int[]{0, 2, 10, 11, 12, 13, 0, 1, 0, 2, 0, 240, 1, 24},
                BLE_COMMAND_a2d_customClockDialRequireSetBackground(0x0A0B0C0DL, 1, 2, 240, 280));
        // For a push: 1 as one byte, the id as four bytes, then a trailing 0.
        assertPacket(22, 3, new int[]{0, 3, 1, 1, 2, 3, 4, 0}, BLE_COMMAND_a2d_customClockDialRequirePushDial(1, 0x01020304L));
    }

    @Test
    public void sportAndGpsLink() {
        assertPacket(10, -77, new int[]{1, 5}, BLE_COMMAND_a2d_synMotionStateToDevice_pack(1, 5));
        assertPacket(10, -76, new int[]{1, 5}, BLE_COMMAND_a2d_synMotionStateToApp_pack(1, 5));
        // The first argument keeps its low three bytes, low byte first, as 3, 2, 1. The two 32-bit
        // values are also written low byte first.
        assertPacket(2, 34, new int[]{3, 2, 1, 1, 0x44, 0x33, 0x22, 0x11, 0x88, 0x77, 0x66, 0x55},
                BLE_COMMAND_a2d_synMotionSetting_pack(0x010203, 1, 0x11223344, 0x55667788));
        // step at 4, maximum heart rate at 5, minimum at 6-9, sport type at 10-13, flags at 14-15
        assertPacket(21, 2, new int[]{1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 10, 11, 12, 13, 0, 5},
                packSixteenByteRecordWithFlags(1, 2, 3, 4, true, false, true, 5, 6, 0x01020304, 0x0A0B0C0D));
        // 0x0102 as two bytes high first, then 3.
        assertPacket(25, 2, new int[]{1, 2, 3}, BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(0x0102, 3));

        // 100 seconds after 2000-01-01 00:00 on the phone's clock
        Calendar slot100 = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 1, 40);
        // The number 7 as two bytes and the slot 100 as four. Latitude and longitude are
        // multiplied by 1000000 and take four bytes each (31500000 is 0x01E0A6E0). Altitude is
        // multiplied by 10 and takes two bytes, with 123.4 cut to 123.
        int[] location = {0, 7, 0, 0, 0, 100, 1, 224, 166, 224, 7, 58, 32, 208, 0, 123};
        assertPacket(25, 3, location, BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(7, slot100.getTime(), 31.5, 121.25, 12.34));
        Location fix = new Location("gps");
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        fix.setAltitude(12.34);
        fix.setTime(slot100.getTimeInMillis());
        // A Location holding the same fix gives the same bytes, whether passed alone or with a
        // separate Date.
        assertPacket(25, 3, location, BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(7, fix));
        assertPacket(25, 3, location, BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(7, slot100.getTime(), fix));

        // The date as six bytes, 3600 as four bytes high first (0x0E10), then 0x0102 as 1, 2.
        assertPacket(25, 6, new int[]{24, 3, 5, 14, 7, 9, 0, 0, 0x0E, 0x10, 1, 2},
                BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(march5.getTime(), 3600, 0x0102));
    }

    @Test
    public void ecgAnswer() {
        // The four arguments are sent as one byte each, in order.
        assertPacket(10, -74, new int[]{1, 2, 3, 4}, BLE_COMMAND_a2d_sendEcgDataAnswer_pack(1, 2, 3, 4));
    }
}

/*
 * Builds the byte arrays the app sends to a wearable device over Bluetooth LE, in two formats:
 * binary packets and plain-text MTK commands. Most binary builders fill a small payload array and
 * pass it to PacketBuilder.build with two leading byte arguments. They then wrap the result
 * through Utils.frame, with a header from PacketHeader.create that takes the next value of a
 * shared packet counter. The text builders instead go through a fixed prefix plus the payload
 * length and never touch the counter. Several builders read untyped maps, take a value only when
 * it has the expected boxed type, and fall back to defaults otherwise; a few also write the static
 * weight and height fields and persist values through Utils.saveSetting. The builders do not
 * depend on one another's call order, and several return null when their input is rejected.
 */
package com.valbelia.command;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Every field is static and every builder is a static method, so the instance from getInstance
 * carries no state; callers can use either the class or the instance.
 */
public class BLEBluetoothManager {
    /**
     * Lazily created single instance; stays null until getInstance is first called.
     */
    private static BLEBluetoothManager instance = null;
    /**
     * Shared sequence number for framed packets: each binary builder calls getAndIncrement once,
     * so the first packet gets 0, the next 1, and so on, across threads without locking. After
     * Integer.MAX_VALUE the AtomicInteger wraps to Integer.MIN_VALUE. The MTK text builders and
     * the raw file data builder do not consume a number.
     */
    private static AtomicInteger packetCounter = new AtomicInteger();
    /**
     * Last user weight and height handed to the device; they start at 60 and 170 and are
     * overwritten by the setInformation builder and the MTK user info builder, so readers see the
     * most recent values packed.
     */
    public static int weight = 60;
    public static int height = 170;

    /**
     * Creates the instance on the first call and returns that same object from then on; the
     * synchronized method keeps two threads from constructing it twice.
     */
    public static synchronized BLEBluetoothManager getInstance() {
        if (null == instance) {
            synchronized (BLEBluetoothManager.class) {
                if (null == instance) {
                    instance = new BLEBluetoothManager();
                }
            }
        }
        return instance;
    }

    /**
     * Time-setting packet for the current moment in the six-byte form that carries no 12/24 hour
     * flag; the Context and boolean overloads below produce the seven-byte form instead.
     */
    public static byte[] BLE_COMMAND_a2d_settime_pack() {
        return BLE_COMMAND_a2d_settime_pack(Calendar.getInstance());
    }

    public static byte[] BLE_COMMAND_a2d_settime_pack(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return BLE_COMMAND_a2d_settime_pack(calendar);
    }

    /**
     * Builds six payload bytes, one each for year, month, day, hour, minute and second. The year
     * keeps only its last two digits through year % 100, so a year ending in 07 sends 7. One is
     * added to Calendar.MONTH because that field counts from 0, so the first month sends 1. Hours
     * come from HOUR_OF_DAY, giving 0 to 23 whatever the phone's display setting.
     */
    public static byte[] BLE_COMMAND_a2d_settime_pack(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        byte[] value = new byte[6];
        value[0] = (byte) (year % 100);
        value[1] = (byte) (month);
        value[2] = (byte) (date);
        value[3] = (byte) (hour);
        value[4] = (byte) (min);
        value[5] = (byte) (second);

        // The payload goes to PacketBuilder.build with the pair 2 and 32; the seven-byte variant
        // uses the same pair and differs only in payload length. Utils.frame then joins a header
        // made from the next counter value with that content; the counter value is taken when the
        // packet is built, whether or not it is later sent.
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 32, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Reads the system 12/24 hour setting; a null or empty value counts as 24-hour, and only the
     * exact string "12" returns true, so "24" or any other value also returns false.
     */
    public static boolean TIME_12_24_is12(Context mContext) {
        String s = Settings.System.getString(mContext.getContentResolver(),
                Settings.System.TIME_12_24);
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        return s.equals("12");
    }

    /**
     * The Context overloads look up the phone's 12/24 preference first and then defer to the
     * matching boolean overload, so the packet follows the system clock format.
     */
    public static byte[] BLE_COMMAND_a2d_settime_pack(Context mContext) {
        return BLE_COMMAND_a2d_settime_pack(TIME_12_24_is12(mContext));
    }

    public static byte[] BLE_COMMAND_a2d_settime_pack(Context mContext, Date date) {
        return BLE_COMMAND_a2d_settime_pack(date, TIME_12_24_is12(mContext));
    }

    public static byte[] BLE_COMMAND_a2d_settime_pack(Context mContext, Calendar calendar) {
        return BLE_COMMAND_a2d_settime_pack(calendar, TIME_12_24_is12(mContext));
    }

    public static byte[] BLE_COMMAND_a2d_settime_pack(boolean is12) {
        return BLE_COMMAND_a2d_settime_pack(Calendar.getInstance(), is12);
    }

    public static byte[] BLE_COMMAND_a2d_settime_pack(Date date, boolean is12) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return BLE_COMMAND_a2d_settime_pack(calendar, is12);
    }

    /**
     * Same six time bytes as the form above plus a seventh byte that is 1 for 12-hour display and
     * 0 otherwise; for example 14:05:09 with is12 true ends in the bytes 14, 5, 9, 1.
     */
    public static byte[] BLE_COMMAND_a2d_settime_pack(Calendar calendar, boolean is12) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        byte[] value = new byte[7];
        value[0] = (byte) (year % 100);
        value[1] = (byte) (month);
        value[2] = (byte) (date);
        value[3] = (byte) (hour);
        value[4] = (byte) (min);
        value[5] = (byte) (second);
        value[6] = (byte) (is12 ? 1 : 0);
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 32, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Copies the six hour and minute arguments into one byte each, in argument order and with no
     * range checks; values above 127 become negative bytes and values above 255 lose their high
     * bits, so 300 sends 44.
     */
    public static byte[] BLE_COMMAND_a2d_setsleeptime_pack(int start1hour,
                                                           int start1min,
                                                           int end1hour,
                                                           int end1min,
                                                           int start2hour,
                                                           int start2min) {
        byte[] value = new byte[6];
        value[0] = (byte) (start1hour);
        value[1] = (byte) (start1min);
        value[2] = (byte) (end1hour);
        value[3] = (byte) (end1min);
        value[4] = (byte) (start2hour);
        value[5] = (byte) (start2min);

        byte[] content = new PacketBuilder().build((byte) 2, (byte) 49, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Request packets like this one pass null instead of a payload array to PacketBuilder.build;
     * only the two leading bytes (1 and 18 here) vary between them.
     */
    public static byte[] BLE_COMMAND_a2d_getFirmwareData_pack() {
        byte[] content = new PacketBuilder().build((byte) 1, (byte) 18, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Same shape as the firmware data request, differing only in the second leading byte, 16
     * instead of 18.
     */
    public static byte[] BLE_COMMAND_a2d_sendFirmwareUpdate_pack() {
        byte[] content = new PacketBuilder().build((byte) 1, (byte) 16, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Seven-byte header for a file transfer. The index's low byte sits at offset 0,
     * ByteWriter.putShort writes the package count at offsets 1 to 2, and ByteWriter.putUInt32
     * writes the total size at offsets 3 to 6. Only the low eight bits of index survive, so 257
     * becomes 1.
     */
    public static byte[] BLE_COMMAND_a2d_sendCustomFileStart_pack(int index, long size, int numOfPackages) {
        byte[] value = new byte[7];
        value[0] = (byte) (index & 0xFF);
        ByteWriter.writer.putShort(value, 1, numOfPackages);
        ByteWriter.writer.putUInt32(value, 3, size);
        byte[] content = new PacketBuilder().build((byte) 1, (byte) 24, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Returns a raw block that is neither passed to PacketBuilder nor framed, and takes no counter
     * value: a fixed 0xAB marker, the package id's low byte, then the data. An empty data array
     * still yields the two-byte block, since the copy is skipped when there is nothing to copy.
     */
    public static byte[] BLE_COMMAND_a2d_sendCustomFileData_pack(int pid, byte[] data) {
        byte[] packData = new byte[data.length + 2];
        packData[0] = (byte) 0xAB;
        packData[1] = (byte) (pid & 0xFF);

        if (data.length > 0) {
            System.arraycopy(data, 0, packData, 2, data.length);
        }
        return packData;
    }

    /**
     * Puts the checksum into a four-byte payload through ByteWriter.putUInt32Head and sends it
     * with pair 1 and 26; the per-file checksum builder below lays it out the same way but uses
     * 28.
     */
    public static byte[] BLE_COMMAND_a2d_sendCustomFileGroupChecksum_pack(int crc16) {
        byte[] value = new byte[4];
        ByteWriter.writer.putUInt32Head(value, crc16);
        byte[] content = new PacketBuilder().build((byte) 1, (byte) 26, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    public static byte[] BLE_COMMAND_a2d_sendCustomFileChecksum_pack(int nCrc16) {
        byte[] value = new byte[4];
        ByteWriter.writer.putUInt32Head(value, nCrc16);

        byte[] content = new PacketBuilder().build((byte) 1, (byte) 28, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Battery query with no payload, pair 4 and 64.
     */
    public static byte[] BLE_COMMAND_a2d_getBatteryStatus_pack() {
        byte[] content = new PacketBuilder().build((byte) 4, (byte) 64, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * One-byte payload holding the low byte of check, pair 4 and 70.
     */
    public static byte[] BLE_COMMAND_a2d_setTakePhoto_pack(int check) {
        byte[] value = new byte[1];
        value[0] = (byte) check;
        byte[] content = new PacketBuilder().build((byte) 4, (byte) 70, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Shared by the goal builder: the value takes three bytes, lowest first, and goalType the
     * fourth. For 10000 (0x002710) the payload is 0x10, 0x27, 0x00, then the type. Values at or
     * above 16777216 lose their top byte.
     */
    private static byte[] packGoal(int goalType, int value) {
        byte[] params = new byte[4];
        params[0] = (byte) (value & 0xFF);
        params[1] = (byte) ((value >> 8) & 0xFF);
        params[2] = (byte) ((value >> 16) & 0xFF);
        params[3] = (byte) (goalType & 0xFF);

        byte[] content = new PacketBuilder().build((byte) 2, (byte) 34, params);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Step goal sent with goal type 0.
     */
    public static byte[] BLE_COMMAND_a2d_setGoal_pack(int goal) {
        return packGoal(0, goal);
    }


    /**
     * Find-device request with no payload, pair 5 and 80.
     */
    public static byte[] BLE_COMMAND_a2d_findDevice_pack() {
        byte[] content = new PacketBuilder().build((byte) 5, (byte) 80, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Sixteen-byte record sent with pair 21 and 2. Item, calorie, time, distance, step and
     * heartRate_max take one byte each, so a calorie of 300 goes out as 44. heartRate_min and
     * sportType take four bytes each and sportFlags two, in the order produced by Utils.intToBytes
     * and Utils.shortToBytes.
     */
    public static byte[] packSixteenByteRecord(
            int item,
            int calorie,
            int time,
            int distance,
            int step,
            int heartRate_max,
            int heartRate_min,
            int sportType,
            int sportFlags
    ) {
        byte[] contentBuf = new byte[16];
        contentBuf[0] = (byte) item;
        contentBuf[1] = (byte) calorie;
        contentBuf[2] = (byte) time;
        contentBuf[3] = (byte) distance;
        contentBuf[4] = (byte) step;
        contentBuf[5] = (byte) heartRate_max;

        // Copies the four bytes of heartRate_min into offsets 6 to 9 exactly as returned; any byte
        // order comes from Utils.intToBytes, not from this method.
        byte[] minBytes = Utils.intToBytes(heartRate_min);
        contentBuf[6] = minBytes[0];
        contentBuf[7] = minBytes[1];
        contentBuf[8] = minBytes[2];
        contentBuf[9] = minBytes[3];

        byte[] typeBytes = Utils.intToBytes(sportType);
        contentBuf[10] = typeBytes[0];
        contentBuf[11] = typeBytes[1];
        contentBuf[12] = typeBytes[2];
        contentBuf[13] = typeBytes[3];

        // Only the first two bytes of the converted flags are copied, to offsets 14 and 15.
        byte[] flagBytes = Utils.shortToBytes(sportFlags);
        contentBuf[14] = flagBytes[0];
        contentBuf[15] = flagBytes[1];

        byte[] content = new PacketBuilder().build((byte) 21, (byte) 2, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Folds the three booleans into the flag field as bits: 1 when dontHaveSportType, 2 when
     * hadSportType, 4 when userFlag. For false, true, true the flags are 6. The result then goes
     * to packSixteenByteRecord with the arguments reordered to match its signature.
     */
    public static byte[] packSixteenByteRecordWithFlags(
            int item,
            int calorie,
            int time,
            int distance,
            boolean dontHaveSportType,
            boolean hadSportType,
            boolean userFlag,
            int step,
            int heartRate_max,
            int heartRate_min,
            int sportType) {
        int sportFlags = 0;
        if (dontHaveSportType) {
            sportFlags |= 1;
        }
        if (hadSportType) {
            sportFlags |= 2;
        }
        if (userFlag) {
            sportFlags |= 4;
        }
        return packSixteenByteRecord(item, calorie, time, distance, step, heartRate_max, heartRate_min, sportType, sportFlags);
    }

    /**
     * Packs up to five alarms, five bytes each: hour, minute, repeat, type and an enable byte. The
     * payload is always 25 bytes; slots beyond the list size stay zero and list entries beyond the
     * fifth are dropped. Each entry is a map read key by key, so a missing or wrongly typed key
     * keeps its default: disabled, 9:00, no repeat, type 0.
     */
    public static byte[] BLE_COMMAND_a2d_setAlarmClock_pack(List<HashMap<String, Object>> alarms) {
        byte[] params = new byte[5 * 5];
        // count starts at five slots and shrinks to the list size when fewer alarms are given, so
        // an empty list sends 25 zero bytes.
        int count = params.length / 5;
        if (alarms.size() < count) {
            count = alarms.size();
        }
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> map = alarms.get(i);
            boolean enable = false;
            int hour = 9;
            int min = 0;
            int repeat = 0;
            int method = 0;


            Object enableObj = map.get("enable");
            if (enableObj instanceof Boolean)
                enable = (boolean) enableObj;
            Object hourObj = map.get("hour");
            if (hourObj instanceof Integer)
                hour = (int) hourObj;
            Object minObj = map.get("minute");
            if (minObj instanceof Integer)
                min = (int) minObj;
            // repeat accepts an Integer as is or a String converted by Utils.parseRepeat; any
            // other type leaves it at 0.
            Object repeatObj = map.get("repeat");
            if (repeatObj instanceof Integer)
                repeat = (int) repeatObj;
            else if (repeatObj instanceof String)
                repeat = Utils.parseRepeat((String) repeatObj);

            Object method_obj = map.get("type");
            if (method_obj instanceof Integer)
                method = (int) method_obj;
            // Alarm i occupies bytes i*5 to i*5+4; the third alarm, for example, starts at offset
            // 10.
            params[i * 5] = (byte) hour;
            params[i * 5 + 1] = (byte) min;
            params[i * 5 + 2] = (byte) repeat;
            params[i * 5 + 3] = (byte) method;
            params[i * 5 + 4] = (byte) (enable ? 1 : 0);
        }
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 33, params);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Builds the user profile packet from a map and returns null when the map is null. Missing or
     * wrongly typed keys fall back to sex 1, weight 60, height 170, age 18 and goal 10000. It also
     * updates the static weight and height fields and stores height, weight, age, sex and goal
     * through Utils.saveSetting, so these side effects happen even if the returned packet is never
     * sent.
     */
    public static byte[] BLE_COMMAND_a2d_setInformation_pack(Context context, Map<String, Object> personalInfo) {

        if (null != personalInfo) {
            int sex = 1;
            // These locals shadow the static weight and height fields, which is why the
            // assignments further down qualify them with the class name.
            int weight = 60;
            int height = 170;
            int age = 18;
            int footConstant = 0;
            int goalsteps = 10000;
            Object sex_obj = personalInfo.get("sex");
            if (sex_obj instanceof Integer)
                sex = (int) sex_obj;
            Object weight_obj = personalInfo.get("weight");
            if (weight_obj instanceof Integer)
                weight = (int) weight_obj;
            Object height_obj = personalInfo.get("height");
            if (height_obj instanceof Integer)
                height = (int) height_obj;
            Object age_obj = personalInfo.get("age");
            if (age_obj instanceof Integer)
                age = (int) age_obj;

            // A birthday, when present, overrides any "age" value. It may be a Date, a Calendar, a
            // Long of epoch milliseconds or a "yyyy-MM-dd" string, and each is turned into an age
            // by Utils.birthdayToAge.
            Object birth_obj = personalInfo.get("birthday");
            if (null != birth_obj) {
                if (birth_obj instanceof Date)
                    age = Utils.birthdayToAge((Date) birth_obj);
                else if (birth_obj instanceof Calendar)
                    age = Utils.birthdayToAge((Calendar) birth_obj);
                else if (birth_obj instanceof Long)
                    age = Utils.birthdayToAge(new Date((Long) birth_obj));
                else if (birth_obj instanceof String) {
                    try {
                        // Parses with the default locale; a string that does not match throws, the
                        // exception is swallowed, and age keeps the value it already had, the
                        // "age" entry or 18.
                        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse((String) birth_obj);
                        age = Utils.birthdayToAge(date);
                    } catch (Exception ignored) {
                    }
                }
            }

            Object goal_obj = personalInfo.get("goal");
            if (goal_obj instanceof Integer)
                goalsteps = (int) goal_obj;

            // Eight-byte payload: sex, age, height and weight as single bytes, the step goal in
            // three bytes lowest first, and a foot constant that is always 0. A height above 255
            // keeps only its low eight bits.
            byte[] contentBuf = new byte[8];
            contentBuf[0] = (byte) sex;
            contentBuf[1] = (byte) age;
            contentBuf[2] = (byte) height;
            contentBuf[3] = (byte) weight;
            // A goal of 8000 (0x001F40) gives 0x40, 0x1F, 0x00.
            contentBuf[4] = (byte) (goalsteps & 0xFF);
            contentBuf[5] = (byte) ((goalsteps >> 8) & 0xFF);
            contentBuf[6] = (byte) ((goalsteps >> 16) & 0xFF);
            contentBuf[7] = (byte) (footConstant & 0xFF);

            BLEBluetoothManager.weight = weight;
            BLEBluetoothManager.height = height;

            // Persists the values actually packed, after defaults and birthday conversion, so the
            // stored age is the derived one.
            Utils.saveSetting(context, "height", height);
            Utils.saveSetting(context, "weight", weight);
            Utils.saveSetting(context, "age", age);
            Utils.saveSetting(context, "sex", sex);
            Utils.saveSetting(context, "goal", goalsteps);

            byte[] content = new PacketBuilder().build((byte) 2, (byte) 35, contentBuf);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }


    public static byte[] BLE_COMMAND_a2d_getBraceletSet_pack() {
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 46, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Forwards to the pranayama builder, so both produce the same packet with pair 2 and 48.
     */
    public static byte[] BLE_COMMAND_a2d_setMeditation_pack(int time) {
        return BLE_COMMAND_a2d_setPranayama_pack(time);
    }

    /**
     * One-byte payload holding the time's low byte.
     */
    public static byte[] BLE_COMMAND_a2d_setPranayama_pack(int time) {

        byte[] value = new byte[1];
        value[0] = (byte) time;

        byte[] content = new PacketBuilder().build((byte) 2, (byte) 48, value);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Two one-byte fields, antiLost then antiLostTime, each truncated to its low byte, with pair 2
     * and 36.
     */
    public static byte[] BLE_COMMAND_a2d_setAntiLost_pack(int antiLost, int antiLostTime) {
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 36, new byte[]{(byte) antiLost, (byte) antiLostTime});
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Sedentary reminder from a map, or null when the map is null; missing keys default to 0 or
     * disabled. Layout: enable, start, end and repeat one byte each, then time and threshold two
     * bytes each, low byte first.
     */
    public static byte[] BLE_COMMAND_a2d_setSedentary_pack(Map<String, Object> map) {

        if (null != map) {
            boolean enable = false;
            int start = 0;
            int end = 0;
            int repeat = 0;
            int time = 0;
            int threshold = 0;

            Object enable_obj = map.get("enable");
            if (enable_obj instanceof Boolean)
                enable = (boolean) enable_obj;
            Object start_obj = map.get("start");
            if (start_obj instanceof Integer)
                start = (int) start_obj;
            Object end_obj = map.get("end");
            if (end_obj instanceof Integer)
                end = (int) end_obj;
            Object repeat_obj = map.get("repeat");
            if (repeat_obj instanceof Integer)
                repeat = (int) repeat_obj;
            else if (repeat_obj instanceof String)
                repeat = Utils.parseRepeat((String) repeat_obj);
            Object threshold_obj = map.get("threshold");
            if (threshold_obj instanceof Integer)
                threshold = (int) threshold_obj;
            Object time_obj = map.get("time");
            if (time_obj instanceof Integer)
                time = (int) time_obj;


            byte[] params = new byte[8];
            params[0] = (byte) (enable ? 1 : 0);
            params[1] = (byte) (start);
            params[2] = (byte) (end);
            params[3] = (byte) (repeat);
            // Casting to byte keeps only the low eight bits of the shift, so time 300 (0x012C)
            // becomes 0x2C followed by 0x01; values above 65535 lose their higher bits.
            params[4] = (byte) (time & 0xFF);
            params[5] = (byte) (time >> 8);
            params[6] = (byte) (threshold & 0xFF);
            params[7] = (byte) (threshold >> 8);


            byte[] content = new PacketBuilder().build((byte) 2, (byte) 37, params);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * Three bytes in the order enable flag, hour, minute, although the arguments arrive as hour,
     * minute, flag.
     */
    public static byte[] BLE_COMMAND_a2d_setAutoSleepTime_pack(int autoSleepHour,int autoSleepMin,boolean autoSleep){

        byte[] params = new byte[3];
        params[0] = (byte) (autoSleep ? 1 : 0);
        params[1] = (byte) (autoSleepHour);
        params[2] = (byte) (autoSleepMin);
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 38, params);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Drink reminder from a map, or null for a null map. Enable, start hour and minute, end hour
     * and minute, and repeat take one byte each, then the interval takes two bytes, low first. The
     * interval is read from the "interval" key.
     */
    public static byte[] BLE_COMMAND_a2d_setDrink_pack(Map<String, Object> map) {

        if (null != map) {
            boolean enable = false;
            int startHour = 0;
            int startMin = 0;

            int endHour = 0;
            int endMin = 0;

            int repeat = 0;
            int time = 0;

            Object enable_obj = map.get("enable");
            if (enable_obj instanceof Boolean)
                enable = (boolean) enable_obj;

            Object startHour_obj = map.get("startHour");
            if (startHour_obj instanceof Integer)
                startHour = (int) startHour_obj;

            Object startMin_obj = map.get("startMin");
            if (startMin_obj instanceof Integer)
                startMin = (int) startMin_obj;

            Object endHour_obj = map.get("endHour");
            if (endHour_obj instanceof Integer)
                endHour = (int) endHour_obj;

            Object endMin_obj = map.get("endMin");
            if (endMin_obj instanceof Integer)
                endMin = (int) endMin_obj;


            Object repeat_obj = map.get("repeat");
            if (repeat_obj instanceof Integer)
                repeat = (int) repeat_obj;
            else if (repeat_obj instanceof String)
                repeat = Utils.parseRepeat((String) repeat_obj);
            Object time_obj = map.get("interval");
            if (time_obj instanceof Integer)
                time = (int) time_obj;


            byte[] params = new byte[8];
            params[0] = (byte) (enable ? 1 : 0);
            params[1] = (byte) (startHour);
            params[2] = (byte) (startMin);
            params[3] = (byte) (endHour);
            params[4] = (byte) (endMin);
            params[5] = (byte) (repeat);
            // Interval 90 gives 0x5A, 0x00; 600 (0x0258) gives 0x58, 0x02.
            params[6] = (byte) (time & 0xFF);
            params[7] = (byte) (time >> 8);


            byte[] content = new PacketBuilder().build((byte) 2, (byte) 40, params);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * b1 and b2 as single bytes and bl as 1 or 0, sent with pair 2 and 50.
     */
    public static byte[] BLE_COMMAND_a2d_setBloodPressureCorrection_pack(int b1,int b2,boolean bl){

        byte[] params = new byte[3];
        params[0] = (byte) b1;
        params[1] = (byte) b2;
        params[2] = (byte) (bl? 1 : 0);
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 50, params);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Do-not-disturb window from a map, or null when the map is null: the enable flag, then start
     * and end hour and minute, one byte each, with pair 6 and 100. Values are packed without range
     * checks.
     */
    public static byte[] BLE_COMMAND_a2d_setDisturb_pack(Map<String, Object> map) {
        if (null != map) {
            boolean enable = false;
            int startHour = 0;
            int startMin = 0;

            int endHour = 0;
            int endMin = 0;


            Object enable_obj = map.get("enable");
            if (enable_obj instanceof Boolean)
                enable = (boolean) enable_obj;

            Object startHour_obj = map.get("startHour");
            if (startHour_obj instanceof Integer)
                startHour = (int) startHour_obj;

            Object startMin_obj = map.get("startMin");
            if (startMin_obj instanceof Integer)
                startMin = (int) startMin_obj;

            Object endHour_obj = map.get("endHour");
            if (endHour_obj instanceof Integer)
                endHour = (int) endHour_obj;

            Object endMin_obj = map.get("endMin");
            if (endMin_obj instanceof Integer)
                endMin = (int) endMin_obj;

            byte[] params = new byte[5];
            params[0] = (byte) (enable ? 1 : 0);
            params[1] = (byte) (startHour);
            params[2] = (byte) (startMin);
            params[3] = (byte) (endHour);
            params[4] = (byte) (endMin);



            byte[] content = new PacketBuilder().build((byte) 6, (byte) 100, params);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * One-byte mode with pair 6 and 101.
     */
    public static byte[] BLE_COMMAND_a2d_setAlertMode_pack(int mode) {
        byte[] content = new PacketBuilder().build((byte) 6, (byte) 101, new byte[]{(byte) mode});
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * (byte) -128 is the bit pattern 0x80, so the second leading byte is 0x80.
     */
    public static byte[] BLE_COMMAND_a2d_getSleepData_pack() {

        byte[] content = new PacketBuilder().build((byte) 8, (byte) -128, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Accepts dash-separated numbers in the order year-month-day-hour-minute-second; parts left
     * out become 0. A string without any dash returns null, and a part that is not a number makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static byte[] BLE_COMMAND_a2d_synData_pack(int value, String date) {

        if (date.contains("-")) {
            String[] dateArr = date.split("-");
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minute = 0;
            int second = 0;
            if (dateArr.length >= 1)
                year = Integer.parseInt(dateArr[0]);
            if (dateArr.length >= 2)
                month = Integer.parseInt(dateArr[1]);
            if (dateArr.length >= 3)
                day = Integer.parseInt(dateArr[2]);
            if (dateArr.length >= 4)
                hour = Integer.parseInt(dateArr[3]);
            if (dateArr.length >= 5)
                minute = Integer.parseInt(dateArr[4]);
            if (dateArr.length >= 6)
                second = Integer.parseInt(dateArr[5]);

            Calendar calendar = Calendar.getInstance();
            // Calendar.set takes a zero-based month, hence month - 1. If the string has no month
            // part, month stays 0 and the lenient Calendar rolls the resulting -1 back into the
            // last month of the previous year. Milliseconds keep the current time's value, but
            // they are not packed.
            calendar.set(year, month - 1, day, hour, minute, second);

            return BLE_COMMAND_a2d_synData_pack(value, calendar);
        }
        return null;
    }

    public static byte[] BLE_COMMAND_a2d_synData_pack(int value, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return BLE_COMMAND_a2d_synData_pack(value, calendar);
    }

    /**
     * Seven-byte payload: value first, then year minus 2000, month plus one, day, hour, minute and
     * second. For years 2000 to 2099 the year byte matches the year % 100 used by the time
     * builders; earlier years give a negative difference. The leading pair is 0x0A and 0xA0.
     */
    public static byte[] BLE_COMMAND_a2d_synData_pack(int value, Calendar calendar) {
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        byte[] content = new PacketBuilder().build((byte) 0x0A,
                (byte) 0xA0,
                new byte[]{
                        (byte) (value),
                        (byte) (year),
                        (byte) (month),
                        (byte) (day),
                        (byte) (hour),
                        (byte) (minute),
                        (byte) (second)
                });
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Only values 2 and 3 are accepted; any other value returns null without consuming a counter
     * number. The second leading byte, (byte) -90, is 0xA6.
     */
    public static byte[] BLE_COMMAND_a2d_synRealData_pack(int value) {
        if (value == 2 || value == 3) {
            byte[] content = new PacketBuilder().build((byte) 10, (byte) -90, new byte[]{(byte) (value)});
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * Five bytes: maxTemp as one byte, then minTemp and weather as two bytes each, low byte first.
     * A minTemp of -5 is sent as 0xFB, 0xFF, its 16-bit two's complement, because the right shift
     * keeps the sign.
     */
    public static byte[] BLE_COMMAND_a2d_synMeteorological_pack(int maxTemp, int minTemp, int weather) {
        byte[] value = new byte[5];
        value[0] = (byte) maxTemp;
        value[1] = (byte) (minTemp & 0xff);
        value[2] = (byte) (minTemp >> 8);
        value[3] = (byte) (weather & 0xFF);
        value[4] = (byte) (weather >> 8);
        byte[] content = new PacketBuilder().build((byte) 14, (byte) -31, value);

        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Forwards its three arguments in order to the synMeteorological builder.
     */
    public static byte[] BLE_COMMAND_a2d_setMeteorological_pack(int weather, int temp, int id) {
        return BLE_COMMAND_a2d_synMeteorological_pack(weather, temp, id);
    }


    /**
     * Picks a weather layout from the keys present. If any map has "city", all maps go to the city
     * layout; otherwise, if any has "curTem", they go to the current-temperature layout; otherwise
     * they go to the plain three-byte layout. Returns null when no maps are given.
     */
    public static byte[] BLE_COMMAND_a2d_synWeatherData_pack(Map<String, Object>... maps) {
        if (null != maps && maps.length > 0) {
            for (Map<String, Object> map : maps) {
                if (map.containsKey("city"))
                    return packWeatherListWithCity(maps);
            }

            for (Map<String, Object> map : maps) {
                if (map.containsKey("curTem"))
                    return packWeatherListWithCurrent(maps);
            }

            return packWeatherList(maps);
        }
        return null;
    }


    /**
     * Chooses the layout from state reported by Utils rather than from the map keys. Connection
     * state 2 selects the city layout and 0 returns null. For -1 or any other state, a memory
     * level that is known and above 16844288 selects the current-temperature layout, and anything
     * else the plain layout.
     */
    public static byte[] BLE_COMMAND_a2d_synWeatherData2_pack(Map<String, Object>... maps) {
        if (null != maps && maps.length > 0) {
            int mode = Utils.getConnectionState();
            if (mode != -1) {
                switch (mode) {
                    case 2:
                        return packWeatherListWithCity(maps);
                    case 0:
                        return null;
                }
            }

            long mem = Utils.getMemoryLevel();
            if (mem != -1 && mem > 16844288L) {
                return packWeatherListWithCurrent(maps);
            }
            return packWeatherList(maps);
        }
        return null;
    }

    /**
     * Three bytes per entry: low, high and weather code. A null entry is skipped but keeps its
     * slot, so its three bytes stay 0 and later entries keep their positions.
     */
    private static byte[] packWeatherList(Map<String, Object>... maps) {
        if (null != maps && maps.length > 0) {
            byte[] mContentBuf = new byte[maps.length * 3];
            for (int i = 0; i < maps.length; i++) {
                if (null == maps[i])
                    continue;
                Map<String, Object> map = maps[i];
                int lowTem = 0;
                int highTem = 0;
                int code = 0;

                Object lowTem_obj = map.get("lowTem");
                if (lowTem_obj instanceof Integer)
                    lowTem = (int) lowTem_obj;

                Object highTem_obj = map.get("highTem");
                if (highTem_obj instanceof Integer)
                    highTem = (int) highTem_obj;
                Object code_obj = map.get("code");
                if (code_obj instanceof Integer)
                    code = (int) code_obj;

                mContentBuf[i * 3] = (byte) lowTem;
                mContentBuf[i * 3 + 1] = (byte) highTem;
                mContentBuf[i * 3 + 2] = (byte) code;
            }
            byte[] content = new PacketBuilder().build((byte) 3, (byte) 48, mContentBuf);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * Four bytes per entry: low, high, code and current temperature. Entries without "curTem" take
     * the nearest earlier value, and those before the first one that has it are filled backwards
     * from it. With curTem absent, absent, 20, absent, the fourth bytes come out 20, 20, 20, 20;
     * with none present they all stay 0.
     */
    private static byte[] packWeatherListWithCurrent(Map<String, Object>... maps) {
        if (null != maps && maps.length > 0) {
            byte[] mContentBuf = new byte[maps.length * 4];
            Integer lastCurrent = null;
            for (int i = 0; i < maps.length; i++) {
                if (null == maps[i])
                    continue;
                Map<String, Object> map = maps[i];
                int lowTem = 0;
                int highTem = 0;
                int curTem = 0;
                int code = 0;

                Object lowTem_obj = map.get("lowTem");
                if (lowTem_obj instanceof Integer)
                    lowTem = (int) lowTem_obj;

                Object highTem_obj = map.get("highTem");
                if (highTem_obj instanceof Integer)
                    highTem = (int) highTem_obj;

                Object current_obj = map.get("code");
                if (current_obj instanceof Integer)
                    code = (int) current_obj;

                Object curTem_obj = map.get("curTem");
                if (curTem_obj instanceof Integer) {
                    curTem = (int) curTem_obj;
                    // earlier entries had no current temperature: fill them with the first one found
                    if (lastCurrent == null && i != 0) {
                        for (int k = 0; k < i; k++) {
                            mContentBuf[k * 4 + 3] = (byte) curTem;
                        }
                    }
                    lastCurrent = curTem;
                } else {
                    if (lastCurrent != null)
                        curTem = lastCurrent;
                }

                mContentBuf[i * 4] = (byte) lowTem;
                mContentBuf[i * 4 + 1] = (byte) highTem;
                mContentBuf[i * 4 + 2] = (byte) code;
                mContentBuf[i * 4 + 3] = (byte) curTem;
            }


            byte[] content = new PacketBuilder().build((byte) 3, (byte) 48, mContentBuf);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * City layout: a five-byte header of two-digit year, month, day, hour and city byte length,
     * then the city bytes, then four bytes per day (low, high, code, current) as in the
     * current-temperature layout. At most seven days are packed; extra maps are ignored.
     */
    private static byte[] packWeatherListWithCity(Map<String, Object>... maps) {
        if (null != maps && maps.length > 0) {

            int max = maps.length;
            // The seven-day cap bounds the day block at 28 bytes, so the whole payload never
            // exceeds 5 + 254 + 28 = 287 bytes.
            if (max > 7) max = 7;
            byte[] mContentBuf_temp = new byte[max * 4];

            String city = "";
            Long timemillis = null;

            Integer lastCurrent = null;

            for (int i = 0; i < max; i++) {
                if (null == maps[i])
                    continue;
                Map<String, Object> map = maps[i];

                int lowTem = 0;
                int highTem = 0;
                int curTem = 0;
                int code = 0;

                Object lowTem_obj = map.get("lowTem");
                if (lowTem_obj instanceof Integer)
                    lowTem = (int) lowTem_obj;

                Object highTem_obj = map.get("highTem");
                if (highTem_obj instanceof Integer)
                    highTem = (int) highTem_obj;

                Object current_obj = map.get("code");
                if (current_obj instanceof Integer)
                    code = (int) current_obj;

                Object curTem_obj = map.get("curTem");
                if (curTem_obj instanceof Integer) {
                    curTem = (int) curTem_obj;
                    // earlier entries had no current temperature: fill them with the first one found
                    if (lastCurrent == null && i != 0) {
                        for (int k = 0; k < i; k++) {
                            mContentBuf_temp[k * 4 + 3] = (byte) curTem;
                        }
                    }
                    lastCurrent = curTem;
                } else {
                    if (lastCurrent != null)
                        curTem = lastCurrent;
                }

                // The city comes from the first entry whose "city" is a non-empty String; later
                // values are ignored.
                if (TextUtils.isEmpty(city)) {
                    Object city_obj = map.get("city");
                    if (city_obj instanceof String)
                        city = (String) city_obj;
                }

                // The timestamp likewise comes from the first entry with a Long or Integer
                // "timeMillis"; an Integer value is widened to long.
                if (null == timemillis) {
                    Object time_obj = map.get("timeMillis");
                    if (time_obj instanceof Long)
                        timemillis = (Long) time_obj;
                    else if (time_obj instanceof Integer)
                        timemillis = ((Integer) time_obj).longValue();
                }

                mContentBuf_temp[i * 4] = (byte) lowTem;
                mContentBuf_temp[i * 4 + 1] = (byte) highTem;
                mContentBuf_temp[i * 4 + 2] = (byte) code;
                mContentBuf_temp[i * 4 + 3] = (byte) curTem;
            }


            int index = 0;
            byte[] mCityBuf = Utils.stringToBytes(city);
            int mCityBuf_len = mCityBuf.length;
            // The length byte cannot go above 0xFE (254), so a longer converted city is cut to its
            // first 254 bytes.
            if (mCityBuf.length > 0xFE) mCityBuf_len = 0xFE;
            byte[] mContentBuf = new byte[
                    5
                            + mCityBuf_len
                            + mContentBuf_temp.length
            ];

            // With no timestamp in any entry, the header uses the phone's current time.
            Calendar calendar = Calendar.getInstance();
            if (null != timemillis)
                calendar.setTimeInMillis(timemillis);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int date = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            // The year keeps its last two digits, and the month is shifted from zero-based to
            // one-based.
            mContentBuf[index++] = (byte) (year % 100);
            mContentBuf[index++] = (byte) (month);
            mContentBuf[index++] = (byte) (date);
            mContentBuf[index++] = (byte) (hour);
            mContentBuf[index++] = (byte) (mCityBuf_len);

            System.arraycopy(mCityBuf, 0, mContentBuf, index, mCityBuf_len);
            index += mCityBuf_len ;


            // Day data follows right after the city bytes, so its offset is 5 plus the city
            // length; an empty city puts it at offset 5.
            System.arraycopy(mContentBuf_temp, 0, mContentBuf, index, mContentBuf_temp.length);

            byte[] content = new PacketBuilder().build(
                    (byte) 3,
                    (byte) 55,
                    mContentBuf
            );
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }

    /**
     * Automatic heart measurement window from a map, or null for a null map. The enable flag,
     * start hour and minute, end hour and minute, and interval take one byte each, with pair 9 and
     * 0x92. An interval above 255 keeps only its low byte.
     */
    public static byte[] BLE_COMMAND_a2d_setAutoHeartData_pack(Map<String, Object> map) {
        if (null != map) {
            boolean enable = false;
            int startHour = 0;
            int startMin = 0;
            int endHour = 0;
            int endMin = 0;
            int interval = 0;
            Object enable_obj = map.get("enable");
            if (enable_obj instanceof Boolean)
                enable = (boolean) enable_obj;
            Object startHour_obj = map.get("startHour");
            if (startHour_obj instanceof Integer)
                startHour = (int) startHour_obj;
            Object startMin_obj = map.get("startMin");
            if (startMin_obj instanceof Integer)
                startMin = (int) startMin_obj;
            Object endHour_obj = map.get("endHour");
            if (endHour_obj instanceof Integer)
                endHour = (int) endHour_obj;
            Object endMin_obj = map.get("endMin");
            if (endMin_obj instanceof Integer)
                endMin = (int) endMin_obj;
            Object interval_obj = map.get("interval");
            if (interval_obj instanceof Integer)
                interval = (int) interval_obj;
            byte[] mContentBuf = new byte[6];
            mContentBuf[0] = (byte) (enable ? 1 : 0);
            mContentBuf[1] = (byte) startHour;
            mContentBuf[2] = (byte) startMin;
            mContentBuf[3] = (byte) endHour;
            mContentBuf[4] = (byte) endMin;
            mContentBuf[5] = (byte) interval;
            byte[] content = new PacketBuilder().build((byte) 9, (byte) -110, mContentBuf);
            return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
        }
        return null;
    }


    /**
     * Two unit selectors as single bytes with pair 2 and 1; the weight parameter shadows the
     * static field and leaves it unchanged.
     */
    public static byte[] BLE_COMMAND_a2d_setUnit_pack(int distance, int weight) {
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 1, new byte[]{(byte) distance, (byte) weight});
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Alias for the gesture builder; both produce the same three bytes: length, arm flag and
     * meter-display flag.
     */
    public static byte[] BLE_COMMAND_a2d_setGestureData_pack(int length, boolean arm, boolean isShowMeter) {
        return BLE_COMMAND_a2d_setGesture_pack(length, arm, isShowMeter);
    }

    public static byte[] BLE_COMMAND_a2d_setGesture_pack(int length, boolean arm, boolean isShowMeter) {
        byte[] content = new PacketBuilder().build((byte) 4, (byte) 74, new byte[]{(byte) length, (byte) (arm ? 1 : 0), (byte) (isShowMeter ? 1 : 0)});
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Passes language code 1 down as the fallback.
     */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(Context context) {
        return BLE_COMMAND_a2d_setSystemData_pack(context, 1);
    }

    /**
     * Logs the phone language, reads the 12/24 setting and takes the language code from
     * getLanguageMode, using the argument only when that returns -1. Temperature and the remaining
     * fields get the defaults of the two-argument overload.
     */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(Context context, int language) {
        Log.d("language", Utils.getLanguage());
        boolean is12 = TIME_12_24_is12(context);

        int defLanguage = getLanguageMode();
        if (defLanguage == -1) defLanguage = language;
        return BLE_COMMAND_a2d_setSystemData_pack(defLanguage, is12);
    }

    /**
     * Language codes for the system-data packet, keyed by language string; "TW/HK/MO" is a single
     * literal key.
     */
    private static final Map<String, Integer> languageCodes = new HashMap<String, Integer>() {{
        put("zh", 0);
        put("en", 1);
        put("ru", 2);
        put("es", 3);
        put("de", 4);
        put("it", 5);
        put("fr", 6);
        put("pt", 7);
        put("pl", 8);
        put("nl", 9);
        put("el", 10);
        put("tr", 11);
        put("ro", 12);
        put("ja", 13);
        put("TW/HK/MO", 14);
        put("iw", 15);
        put("da", 16);
        put("sr", 17);
        put("sv", 18);
        put("cs", 19);
        put("sk", 20);
        put("hu", 21);
        put("ar", 22);
        put("bg", 23);
        put("th", 24);
        put("uk", 25);
        put("fi", 26);
        put("nb", 27);
        put("ko", 28);
        put("in", 29);
        put("lv", 30);
        put("lt", 31);
        put("et", 32);
        put("my", 33);
        put("vi", 34);
        put("hr", 35);
    }};

    /**
     * Maps the phone language to a device code. Any language containing "zh" gives 14 when the
     * country contains TW, HK or MO and 0 otherwise. Other languages try an exact key, then the
     * first key found as a substring, and fall back to 1; for example "pt" gives 7 by exact match.
     */
    public static int getLanguageMode() {
        String language = Utils.getLanguage();
        if (language.contains("zh")) {
            String country = Utils.getCountry();
            if (country.contains("TW") || country.contains("HK") || country.contains("MO"))
                return 14;
            return 0;
        } else {
            Integer defLanguage = languageCodes.get(language);
            if (defLanguage != null) return defLanguage;

            // The substring scan walks a HashMap, whose iteration order is unspecified, so if
            // several keys occur in the language string, this code does not fix which one wins.
            for (Map.Entry<String, Integer> item : languageCodes.entrySet()) {
                if (language.contains(item.getKey()))
                    return item.getValue();
            }
        }

        return 1;
    }

    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(int language, boolean is12, int temp) {
        return BLE_COMMAND_a2d_setSystemData_pack(language, is12, temp, false);
    }

    /**
     * Defaults the temperature byte to 60, which the four-argument overload sends unchanged.
     */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(int language, boolean is12) {
        return BLE_COMMAND_a2d_setSystemData_pack(language, is12, 60);
    }

    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(boolean is12) {
        int defLanguage = getLanguageMode();
        return BLE_COMMAND_a2d_setSystemData_pack(defLanguage, is12);
    }

    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(boolean is12, int language) {
        int defLanguage = getLanguageMode();
        if (defLanguage == -1) defLanguage = language;
        return BLE_COMMAND_a2d_setSystemData_pack(defLanguage, is12);
    }

    /**
     * Five bytes: language code, 12-hour flag, temp's low byte, on/off flag and a constant 1, sent
     * with pair 2 and 39.
     */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(int language, boolean is12, int temp, boolean onoff) {
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 39, new byte[]{(byte) language, (byte) (is12 ? 1 : 0), (byte) temp, (byte) (onoff ? 1 : 0), (byte) 1});
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Configuration query with no payload, pair 2 and 44.
     */
    public static byte[] BLE_COMMAND_a2d_getConf_pack() {
        byte[] content = new PacketBuilder().build((byte) 2, (byte) 44, null);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Binding packet of thirteen zero bytes; unlike the overload below, its last byte stays 0
     * instead of 1.
     */
    public static byte[] BLE_COMMAND_a2d_setBindDevice_pack() {
        byte[] mContentBuf = new byte[13];
        byte[] content = new PacketBuilder().build((byte) 4, (byte) 68, mContentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Thirteen bytes: up to six bytes of bondValue, six bytes parsed from the device's MAC
     * address, and a final 1. A shorter bondValue leaves the rest of its six bytes 0, and a longer
     * one is cut at six. A null bondValue or device leaves its part zeroed.
     */
    public static byte[] BLE_COMMAND_a2d_setBindDevice_pack(byte[] bondValue, BluetoothDevice device) {
        byte[] mContentBuf = new byte[13];

        if (null != bondValue)
            System.arraycopy(bondValue, 0, mContentBuf, 0, Math.min(bondValue.length, 6));
        if (null != device) {
            String mac = device.getAddress();
            // Each colon-separated pair is decoded as hexadecimal, so "1F" becomes 31 and "C8"
            // becomes 200, stored as the byte 0xC8; the six pairs fill offsets 6 to 11.
            String[] array = mac.split(":");
            for (int i = 0; i < array.length; i++) {
                mContentBuf[i + 6] = Integer.decode("0x" + array[i]).byteValue();
            }
        }
        mContentBuf[12] = 0x1;
        byte[] content = new PacketBuilder().build(
                (byte) 4,
                (byte) 68,
                mContentBuf
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Selects a dial by its index, sent as one byte with pair 4 and 78.
     */
    public static byte[] BLE_COMMAND_a2d_switchClockDial_pack(int index) {
        byte[] content = new PacketBuilder().build(
                (byte) 4,
                (byte) 78,
                new byte[]{(byte) (index)}
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Dial index list query with no payload, pair 4 and 79.
     */
    public static byte[] BLE_COMMAND_a2d_getClockDialIndexList_pack() {
        byte[] content = new PacketBuilder().build(
                (byte) 4,
                (byte) 79,
                null
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Joins up to three numbers into one text, each preceded by a letter: the first non-empty
     * number gets A, the next B, the next C. Empty or null numbers are skipped without using a
     * letter, so "", "123", "45" gives "A123B45". If all are empty, the payload passed on is null.
     */
    public static byte[] BLE_COMMAND_a2d_setEmergencyNumber_pack(String number, String number2, String number3) {
        String text = "";
        char index = 'A';
        if (!TextUtils.isEmpty(number)) {
            text += index + number;
            index++;
        }
        if (!TextUtils.isEmpty(number2)) {
            text += index + number2;
            index++;
        }
        if (!TextUtils.isEmpty(number3)) {
            text += index + number3;
            index++;
        }
        byte[] numbBytes = null;
        if (!TextUtils.isEmpty(text)) {
            try {
                // UTF-8 is a charset every Java platform must support, so the catch does not run
                // in practice; if it did, numbBytes would stay null.
                numbBytes = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        byte[] data = new PacketBuilder().build((byte) 4, (byte) 21,
                numbBytes
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Notification payload: the type's low byte, then the header text converted by
     * Utils.stringToBytes, sent with pair 6 and 96.
     */
    public static byte[] BLE_COMMAND_a2d_sendNotificationData_pack(int type, String header) {

        byte[] content = Utils.stringToBytes(header);


        byte[] data = new byte[content.length + 1];
        data[0] = (byte) type;
        System.arraycopy(content, 0, data, 1, content.length);

        data = new PacketBuilder().build(
                (byte) 6,
                (byte) 96,
                data
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Reset and factory reset share the first leading byte 12 and differ in the second, 0xC7 and
     * 0xCC, with no payload.
     */
    public static byte[] BLE_COMMAND_a2d_sendReset_pack() {

        byte[] data = new PacketBuilder().build(
                (byte) 12,
                (byte) -57,
                null
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    public static byte[] BLE_COMMAND_a2d_sendFactoryReset_pack() {
        byte[] data = new PacketBuilder().build(
                (byte) 12,
                (byte) -52,
                null
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Frames any payload under caller-chosen leading bytes; each is truncated to its low byte, so
     * a cmdID of 300 is sent as 44.
     */
    public static byte[] BLE_COMMAND_a2d_sendCommandData_pack(int cmdID, int dataID, byte[] data) {
        data = new PacketBuilder().build(
                (byte) cmdID,
                (byte) dataID,
                data
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Motion state in two bytes, state's low byte then type; the builder below differs only in its
     * second leading byte, 0xB4 instead of 0xB3.
     */
    public static byte[] BLE_COMMAND_a2d_synMotionStateToDevice_pack(int state, int type) {
        byte[] contentBuf = new byte[2];
        contentBuf[0] = (byte) (state & 0xFF);
        contentBuf[1] = (byte) (type);

        byte[] content = new PacketBuilder().build((byte) 10, (byte) -77, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    public static byte[] BLE_COMMAND_a2d_synMotionStateToApp_pack(int state, int type) {
        byte[] contentBuf = new byte[2];
        contentBuf[0] = (byte) (state & 0xFF);
        contentBuf[1] = (byte) (type);

        byte[] content = new PacketBuilder().build((byte) 10, (byte) -76, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Twelve bytes, lowest byte first: motionType in three bytes, motionStartInfo in one, then
     * startTime and nowTime in four each. It uses the same leading pair, 2 and 34, as the goal
     * packet, with a twelve-byte instead of a four-byte payload.
     */
    public static byte[] BLE_COMMAND_a2d_synMotionSetting_pack(int motionType, int motionStartInfo, int startTime, int nowTime) {
        byte[] contentBuf = new byte[12];
        contentBuf[0] = (byte) (motionType & 0xFF);
        contentBuf[1] = (byte) ((motionType >> 8));
        contentBuf[2] = (byte) ((motionType >> 16));
        contentBuf[3] = (byte) (motionStartInfo);

        contentBuf[4] = (byte) (startTime & 0xFF);
        contentBuf[5] = (byte) ((startTime >> 8) & 0xFF);
        contentBuf[6] = (byte) ((startTime >> 16) & 0xFF);
        contentBuf[7] = (byte) ((startTime >> 24) & 0xFF);

        contentBuf[8] = (byte) (nowTime & 0xFF);
        contentBuf[9] = (byte) ((nowTime >> 8) & 0xFF);
        contentBuf[10] = (byte) ((nowTime >> 16) & 0xFF);
        contentBuf[11] = (byte) ((nowTime >> 24) & 0xFF);

        byte[] content = new PacketBuilder().build((byte) 2, (byte) 34, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Unbind request with pair 4 and 0x42 and no payload.
     */
    public static byte[] BLE_COMMAND_a2d_setUnBindDevice_pack() {
        byte[] data = new PacketBuilder().build(
                (byte) 4,
                (byte) 0x42 ,
                null
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }


    /**
     * Passes nulls for all optional fields, which selects the five-byte form.
     */
    public static byte[] BLE_COMMAND_a2d_setFlashCommand_pack(int type, int nodeId) {
        return BLE_COMMAND_a2d_setFlashCommand_pack(type, nodeId, null, null, null, null);
    }

    /**
     * Boxing makes every optional argument non-null, so this overload always produces the
     * seventeen-byte form, even when the values are 0.
     */
    public static byte[] BLE_COMMAND_a2d_setFlashCommand_pack(int type, int nodeId, long localID, int overtime, int checksum, long imgSize) {
        return BLE_COMMAND_a2d_setFlashCommand_pack(type, nodeId, (Long) localID, (Integer) overtime, (Integer) checksum, (Long) imgSize);

    }

    /**
     * Payload size depends on which optional fields are non-null. With overtime, checksum and
     * imgSize all null it is 9 bytes when localID is set and 5 otherwise; any one of the three
     * makes it 17, with the missing ones written as 0. Byte 0 holds the type and bytes 1 to 4 the
     * node id in every form.
     */
    public static byte[] BLE_COMMAND_a2d_setFlashCommand_pack(int type, int nodeId, Long localID, Integer overtime, Integer checksum, Long imgSize) {
        byte[] contentBuf;
        if (null == overtime && null == checksum && null == imgSize){
            if (null != localID){
                contentBuf = new byte[9];
            }else {
                contentBuf = new byte[5];
            }
        } else
            contentBuf = new byte[17];

        // The cases have no break. The 17-byte form writes imgSize at 13, checksum at 10 and
        // overtime at 9, then continues into the 9-byte case to write localID at 5; the 5-byte
        // form skips both. Byte 12 is never written and stays 0.
        switch (contentBuf.length) {
            case 17:
                if (null == imgSize)
                    imgSize = 0L;
                ByteWriter.writer.putUInt32(contentBuf, 5 + 8, imgSize);
                if (null == checksum)
                    checksum = 0;
                ByteWriter.writer.putUShort(contentBuf, 5 + 4 + 1, checksum);
                if (null == overtime)
                    overtime = 0;
                contentBuf[9] = (byte) overtime.intValue();
            case 9:
                if (null == localID)
                    localID = 0L;
                ByteWriter.writer.putUInt32(contentBuf, 5, localID);
            default:
        }
        ByteWriter.writer.putInt32(contentBuf, 1, nodeId);
        contentBuf[0] = (byte) type;

        byte[] content = new PacketBuilder().build((byte) 20, (byte) 1, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);

    }

    /**
     * Eight-byte header, each field two bytes with the high byte first: start address, last
     * address, data length and Utils.checksum of the data, followed by the data. A 300-byte block
     * gives a length field of 0x01, 0x2C; addresses and lengths above 65535 lose their higher
     * bits.
     */
    public static byte[] BLE_COMMAND_a2d_sendFlashData_pack(int start_addr, int last_addr, byte[] byteData) {

        byte[] mContentBuf = new byte[8 + byteData.length];
        int checkSum = Utils.checksum(byteData);
        mContentBuf[0] = (byte) ((start_addr >> 8) & 0xFF);
        mContentBuf[1] = (byte) ((start_addr) & 0xFF);

        mContentBuf[2] = (byte) ((last_addr >> 8) & 0xFF);
        mContentBuf[3] = (byte) ((last_addr) & 0xFF);

        mContentBuf[4] = (byte) ((byteData.length >> 8) & 0xFF);
        mContentBuf[5] = (byte) ((byteData.length) & 0xFF);

        mContentBuf[6] = (byte) ((checkSum >> 8) & 0xFF);
        mContentBuf[7] = (byte) ((checkSum) & 0xFF);

        System.arraycopy(byteData, 0, mContentBuf, 8, byteData.length);

        byte[] content = new PacketBuilder().build((byte) 20, (byte) 3, mContentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * One-byte mode query with pair 20 and 5.
     */
    public static byte[] BLE_COMMAND_a2d_inquireFlashCommand_pack(int mode) {
        byte[] content = new PacketBuilder().build(
                (byte) 20,
                (byte) 5, new byte[]{(byte) mode}
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Dial query payload: a zero byte, then the subcommand byte, 0 for current status, 1 for the
     * current list and 2 for compatibility info per the three callers below. Sent with pair 22 and
     * 1.
     */
    private static byte[] packCustomClockDialQuery(byte dialSubID) {
        byte[] contentBuf = new byte[2];
        contentBuf[0] = (byte) 0;
        contentBuf[1] = dialSubID;

        byte[] content = new PacketBuilder().build((byte) 22, (byte) 1, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    public static byte[] BLE_COMMAND_a2d_customClockDialInquireCurrentStatus() {
        return packCustomClockDialQuery((byte) 0);
    }

    public static byte[] BLE_COMMAND_a2d_customClockDialInquireCurrentList() {
        return packCustomClockDialQuery((byte) 1);
    }

    public static byte[] BLE_COMMAND_a2d_customClockDialInquireCompatInfo() {
        return packCustomClockDialQuery((byte) 2);
    }

    /**
     * Dial action with pair 22 and 3: a zero byte, action 0, then the dial id in four bytes high
     * first, so 0x01020304 goes out as 01 02 03 04. Delete, background and push use the same pair
     * with actions 1, 2 and 3.
     */
    public static byte[] BLE_COMMAND_a2d_customClockDialSwitchTo(int dialID) {
        byte[] contentBuf = new byte[6];
        contentBuf[0] = (byte) 0;
        contentBuf[1] = (byte) 0;
        contentBuf[2] = (byte) ((dialID >>> 24) & 0xFF);
        contentBuf[3] = (byte) ((dialID >>> 16) & 0xFF);
        contentBuf[4] = (byte) ((dialID >>> 8) & 0xFF);
        contentBuf[5] = (byte) (dialID & 0xFF);

        byte[] content = new PacketBuilder().build((byte) 22, (byte) 3, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Same layout as switching, with action byte 1.
     */
    public static byte[] BLE_COMMAND_a2d_customClockDialDelete(int dialID) {
        byte[] contentBuf = new byte[6];
        contentBuf[0] = (byte) 0;
        contentBuf[1] = (byte) 1;
        contentBuf[2] = (byte) ((dialID >>> 24) & 0xFF);
        contentBuf[3] = (byte) ((dialID >>> 16) & 0xFF);
        contentBuf[4] = (byte) ((dialID >>> 8) & 0xFF);
        contentBuf[5] = (byte) (dialID & 0xFF);

        byte[] content = new PacketBuilder().build((byte) 22, (byte) 3, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Action 2 with a fourteen-byte payload: the background id in four bytes high first, taking
     * only the low 32 bits of the long, then x, y, width and height as two bytes each, high first.
     */
    public static byte[] BLE_COMMAND_a2d_customClockDialRequireSetBackground(long bkID, int x, int y, int w, int h) {
        byte[] contentBuf = new byte[14];
        contentBuf[0] = (byte) 0;
        contentBuf[1] = (byte) 2;
        contentBuf[2] = (byte) ((bkID >>> 24) & 0xFF);
        contentBuf[3] = (byte) ((bkID >>> 16) & 0xFF);
        contentBuf[4] = (byte) ((bkID >>> 8) & 0xFF);
        contentBuf[5] = (byte) (bkID & 0xFF);
        contentBuf[6] = (byte) ((x >>> 8) & 0xFF);
        contentBuf[7] = (byte) (x & 0xFF);
        contentBuf[8] = (byte) ((y >>> 8) & 0xFF);
        contentBuf[9] = (byte) (y & 0xFF);
        contentBuf[10] = (byte) ((w >>> 8) & 0xFF);
        contentBuf[11] = (byte) (w & 0xFF);
        contentBuf[12] = (byte) ((h >>> 8) & 0xFF);
        contentBuf[13] = (byte) (h & 0xFF);

        byte[] content = new PacketBuilder().build((byte) 22, (byte) 3, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Action 3: a type byte, then the dial id in four bytes high first at offsets 3 to 6; the
     * eighth byte is never set and stays 0.
     */
    public static byte[] BLE_COMMAND_a2d_customClockDialRequirePushDial(int type, long dialID) {
        byte[] contentBuf = new byte[8];
        contentBuf[0] = (byte) 0;
        contentBuf[1] = (byte) 3;
        contentBuf[2] = (byte) type;
        contentBuf[3] = (byte) ((dialID >>> 24) & 0xFF);
        contentBuf[4] = (byte) ((dialID >>> 16) & 0xFF);
        contentBuf[5] = (byte) ((dialID >>> 8) & 0xFF);
        contentBuf[6] = (byte) (dialID & 0xFF);

        byte[] content = new PacketBuilder().build((byte) 22, (byte) 3, contentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * A single zero byte with leading bytes 0xFE and 0xF1.
     */
    public static byte[] BLE_COMMAND_a2d_sendEraseFlashBeforeFirmwareUpgradeForBK_pack(){
        byte[] mContentBuf = new byte[]{0};
        byte[] content = new PacketBuilder().build((byte) -2, (byte) -15, mContentBuf);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * Night mode window from a map. Hours are clamped into 0 to 23 and minutes into 0 to 59 before
     * packing, so an hour of 25 is sent as 23 and a minute of -3 as 0. Sent with pair 2 and 51.
     */
    public static byte[] BLE_COMMAND_a2d_sendNightMode_pack(Map<String,Object> stringObjectMap) {
        boolean enable = false;
        int startHour = 0;
        int startMin = 0;
        int endHour = 0;
        int endMin = 0;
        Object enable_obj = stringObjectMap.get("enable");
        if (enable_obj instanceof Boolean)
            enable = (boolean) enable_obj;
        Object startHour_obj = stringObjectMap.get("startHour");
        if (startHour_obj instanceof Integer)
            startHour = (int) startHour_obj;
        Object startMin_obj = stringObjectMap.get("startMin");
        if (startMin_obj instanceof Integer)
            startMin = (int) startMin_obj;
        Object endHour_obj = stringObjectMap.get("endHour");
        if (endHour_obj instanceof Integer)
            endHour = (int) endHour_obj;
        Object endMin_obj = stringObjectMap.get("endMin");
        if (endMin_obj instanceof Integer)
            endMin = (int) endMin_obj;

        if (startHour < 0) {
            startHour = 0;
        }
        if (startHour > 23) {
            startHour = 23;
        }

        if (startMin < 0) {
            startMin = 0;
        }
        if (startMin > 59) {
            startMin = 59;
        }

        if (endHour < 0) {
            endHour = 0;
        }
        if (endHour > 23) {
            endHour = 23;
        }

        if (endMin < 0) {
            endMin = 0;
        }
        if (endMin > 59) {
            endMin = 59;
        }

        byte[] content = new PacketBuilder().build((byte) 2, (byte) 51, new byte[]{
                (byte) (enable ? 1 : 0),
                (byte) startHour,
                (byte) startMin,
                (byte) endHour,
                (byte) endMin
        });
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }

    /**
     * The low byte of each of the four arguments, in order, with pair 10 and 0xB6.
     */
    public static byte[] BLE_COMMAND_a2d_sendEcgDataAnswer_pack(int b1, int b2, int b3, int b4) {

        byte[] data = new PacketBuilder().build(
                (byte) 10,
                (byte) -74,
                new byte[]{
                        (byte) b1, (byte) b2, (byte) b3, (byte) b4
                }
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }



    /**
     * Three bytes: id written by ByteWriter.putShortHead into the first two, then type's low byte.
     * Unlike most builders, it uses the four-argument PacketHeader.create with two leading 1
     * arguments before the counter value.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(int id, int type) {
        byte[] data = new byte[3];
        ByteWriter.writer.putShortHead(data, id);

        data[2] = (byte) (type & 0xFF);

        data = new PacketBuilder().build((byte) 25, (byte) 2,
                data
        );
        return Utils.frame(PacketHeader.create(1, 1, packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Sixteen bytes: id in two, a time slot derived from the timestamp in four, latitude and
     * longitude scaled by one million in four each, and altitude scaled by ten in two. Sent with
     * pair 25 and 3 and the usual three-argument header.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
            int id,
            long dateTime,
            double latitude,
            double longitude,
            double altitude,
            float speed,
            float bearing,
            float accuracy,
            float verticalAccuracy,
            float speedAccuracy,
            float bearingAccuracy
    ) {
        int index = 0;
        byte[] data = new byte[16];
        ByteWriter.writer.putShort(data, index, id);
        index += 2;

        // The millisecond timestamp is first divided by 1000 into seconds, then converted by
        // Utils.toTimeSlot.
        ByteWriter.writer.putUInt32(data, index, Utils.toTimeSlot(dateTime / 1000));
        index += 4;

        // Scaling keeps six decimal places, so 1.5 degrees becomes 1500000; the cast to long
        // truncates toward zero and drops any further digits.
        ByteWriter.writer.putUInt32(data, index, (long) (latitude * 1E6));
        index += 4;

        ByteWriter.writer.putUInt32(data, index, (long) (longitude * 1E6));
        index += 4;

        // Altitude is sent in tenths, so 12.5 becomes 125.
        ByteWriter.writer.putShort(data, index, (int) (altitude * 10));

        data = new PacketBuilder().build((byte) 25, (byte) 3
                , data
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Fills the speed, bearing and accuracy arguments with 0.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
            int id,
            Date date,
            double latitude,
            double longitude,
            double altitude
    ) {
        long dateTime = date.getTime();
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(id, dateTime, latitude, longitude, altitude, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Uses the current time as the timestamp.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
            int id,
            double latitude,
            double longitude,
            double altitude
    ) {
        Date date = Calendar.getInstance().getTime();
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(id, date, latitude, longitude, altitude);
    }

    /**
     * On API level O (26) and later it also passes the vertical, speed and bearing accuracy, which
     * Location offers only from that level; on earlier levels it passes 0 for those three.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
            int id,
            long dateTime,
            Location location
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
                    id,
                    dateTime,
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.getSpeed(),
                    location.getBearing(),
                    location.getAccuracy(),
                    location.getVerticalAccuracyMeters(),
                    location.getSpeedAccuracyMetersPerSecond(),
                    location.getBearingAccuracyDegrees()
            );
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
                id,
                dateTime,
                location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                location.getSpeed(),
                location.getBearing(),
                location.getAccuracy(),
                0,
                0,
                0
        );
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
            int id,
            Date date,
            Location location
    ) {
        long dateTime = date.getTime();
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(id, dateTime, location);
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
            int id,
            Location location
    ) {
        // Takes the timestamp from the fix itself through Location.getTime, in epoch milliseconds.
        long dateTime = location.getTime();
        return BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(id, dateTime, location);
    }

    /**
     * These overloads reduce a Date, a Calendar or epoch milliseconds to the broken-down fields of
     * the eight-argument builder.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(
            Date date,
            int time,
            int heart
    ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(calendar, time, heart);
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(
            Calendar calendar,
            int time,
            int heart
    ) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int dateOfDay = calendar.get(Calendar.DATE);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(
                year,
                month,
                dateOfDay,
                hourOfDay,
                minute,
                second,
                time,
                heart
        );
    }

    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(
            long datatime,
            int time,
            int heart
    ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datatime);
        return BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(calendar, time, heart);
    }

    /**
     * Twelve bytes: year minus 2000, month, day, hour, minute and second one byte each, then time
     * in four bytes through ByteWriter.putUInt32 and heart in two through ByteWriter.putShort.
     * Month is taken as one-based, which is why the Calendar overload adds one. Framed with the
     * four-argument header like the GPS answer packet.
     */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(
            int year,
            int month,
            int dateOfDay,
            int hourOfDay,
            int minute,
            int second,
            int time,
            int heart
    ) {
        int index = 0;
        byte[] data = new byte[12];
        data[index++] = (byte) ((year - 2000) & 0xFF);
        data[index++] = (byte) (month & 0xFF);
        data[index++] = (byte) (dateOfDay & 0xFF);
        data[index++] = (byte) (hourOfDay & 0xFF);
        data[index++] = (byte) (minute & 0xFF);
        data[index++] = (byte) (second & 0xFF);

        ByteWriter.writer.putUInt32(data, index, time);
        index += 4;

        ByteWriter.writer.putShort(data, index, heart);

        data = new PacketBuilder().build((byte) 25, (byte) 6,
                data
        );
        return Utils.frame(PacketHeader.create(1, 1, packetCounter.getAndIncrement(), data), data);
    }


    /**
     * Trims the name one character at a time from the end until its UTF-8 form is at most 177
     * bytes, so a 200-character ASCII name is cut to 177 characters. A name already within the
     * limit passes unchanged, and an empty name sends an empty payload.
     */
    public static byte[] BLE_COMMAND_a2d_renameDevice_pack(
            String name
    ) {
        byte[] nameBytes;
        // Re-encodes on every pass, so the cost grows with the number of characters removed; the
        // last encoding computed is the one sent.
        while ((nameBytes = name.getBytes(Charset.forName("UTF-8"))).length > 177 ) {
            name = name.substring(0, name.length() - 1);
        }

        byte[] data = new PacketBuilder().build((byte) 12, (byte) -50,
                nameBytes
        );
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), data), data);
    }

    /**
     * Always returns null and builds no packet.
     */
    @Deprecated
    public static byte[] BLE_COMMAND_a2d_bondAuth_pack() {
        return null;
    }

    /**
     * Text is trimmed to 176 UTF-8 bytes so that, with the one-byte id in front, the payload is at
     * most 177 bytes, the same cap as the rename packet. Sent with pair 2 and 55.
     */
    public static byte[] BLE_COMMAND_a2d_setAdditionalText_pack(int id, String text) {
        byte[] mTextBytes;
        while ((mTextBytes = text.getBytes(Charset.forName("UTF-8"))).length > 176) {
            text = text.substring(0, text.length() - 1);
        }

        byte[] data = new byte[1 + mTextBytes.length];
        data[0] = (byte) id;
        System.arraycopy(mTextBytes, 0, data, 1, mTextBytes.length);

        byte[] content = new PacketBuilder().build((byte) 2, (byte) 55, data);
        return Utils.frame(PacketHeader.create(packetCounter.getAndIncrement(), content), content);
    }


    /**
     * Used by every MTK builder, including the weather builder that writes it directly instead of
     * calling packMtkText.
     */
    private static final String mtkHeaderPrefix = "KCT_PEDOMETER kct_pedometer 0 0 ";

    // MTK text command: prefix, payload length, a space, then the payload
    private static byte[] packMtkText(String text) {
        // Uses text.length(), the count of UTF-16 chars, and encodes with the platform default
        // charset; for "GET,0" the result is the bytes of "KCT_PEDOMETER kct_pedometer 0 0 5
        // GET,0".
        return (mtkHeaderPrefix + text.length() + " " + text).getBytes();
    }

    /**
     * The MTK builders differ only in their command text: send forms start with GET or SET, and
     * most reply forms start with RET followed by the command they answer.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKConfig_pack() {
        String text = "GET,0";
        return packMtkText(text);
    }


    public static byte[] BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack() {
        String text = "GET,10";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKCurrentAllRun_pack() {
        String text = "RET,GET,10";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKBurstRun_pack() {
        String text = "GET,11";
        return packMtkText(text);
    }

    /**
     * The reply carries total and index after the command, so 3 and 1 give "RET,GET,11,3,1".
     */
    public static byte[] BLE_COMMAND_a2d_retMTKBurstRun_pack(int total, int index) {
        String text = "RET,GET,11,";

        text += total + "," + index;
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKCurrentAllSleep_pack() {
        String text = "GET,12";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKCurrentAllSleep_pack() {
        String text = "RET,GET,12";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKBurstSleep_pack() {
        String text = "GET,13";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKBurstSleep_pack(int total, int index) {
        String text = "RET,GET,13,";
        text += total + "," + index;
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKHeart_pack() {
        String text = "GET,14";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKHeart_pack() {
        String text = "RET,GET,14";
        return packMtkText(text);
    }

    /**
     * Appends the argument as decimal text, so 1 gives "SET,14,1".
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKCamera_pack(int local) {
        String text = "SET,14," + local;
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKCamera_pack(boolean success) {
        String text = "RET,SET,14," + (success ? 1 : 0);
        return packMtkText(text);
    }

    /**
     * Shorthand for the successful reply, "RET,SET,14,1".
     */
    public static byte[] BLE_COMMAND_a2d_retMTKCamera_pack() {

        return BLE_COMMAND_a2d_retMTKCamera_pack(true);
    }

    /**
     * Only 1 and 0 produce a packet; any other value returns null.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKAPKState_pack(int in) {
        if (in == 1) {
            String text = "SET,15,1";
            return packMtkText(text);
        } else if (in == 0) {
            String text = "SET,15,0";
            return packMtkText(text);
        }
        return null;
    }

    public static byte[] BLE_COMMAND_a2d_retMTKAPKState_pack() {
        String text = "RET,SET,15";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSportIndex_pack() {
        String text = "GET,17";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSportData_pack(int sport) {
        String text = "GET,18," + sport;
        return packMtkText(text);
    }

    /**
     * Reply with three numbers: "RET,GET,18,total,index,sport".
     */
    public static byte[] BLE_COMMAND_a2d_retMTKSportData_pack(int total, int index, int sport) {
        String text = "RET,GET,18,";
        text += total + "," + index + "," + sport;
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKPressure_pack() {
        String text = "GET,51";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKPressure_pack() {
        String text = "RET,GET,51";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKOxyen_pack() {
        String text = "GET,52";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKOxyen_pack() {
        String text = "RET,GET,52";
        return packMtkText(text);
    }


    /**
     * Builds "SET,10,goal|sex|height|weight", so 8000, 1, 175, 70 gives "SET,10,8000|1|175|70".
     * Before returning, it also updates the static height and weight and persists height, weight,
     * sex and goal through Utils.saveSetting.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(Context mContext, int goal, int sex, int height, int weight) {
        BLEBluetoothManager.height = height;
        BLEBluetoothManager.weight = weight;

        Utils.saveSetting(mContext, "height", height);
        Utils.saveSetting(mContext, "weight", weight);
        Utils.saveSetting(mContext, "sex", sex);
        Utils.saveSetting(mContext, "goal", goal);

        String text = "SET,10," + goal + "|" + sex + "|" + height + "|" + weight;
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKSynUserInfo_pack() {
        String text = "SET,10,1";
        return packMtkText(text);
    }


    /**
     * Only 1 and 0 are accepted; other values return null.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKFindDevice_pack(int find) {
        if (find == 1) {
            String text = "SET,40,1";
            return packMtkText(text);
        } else if (find == 0) {
            String text = "SET,40,0";
            return packMtkText(text);
        }
        return null;
    }


    public static byte[] BLE_COMMAND_a2d_retMTKFindDevice_pack() {
        String text = "RET,SET,40,1";
        return packMtkText(text);
    }


    /**
     * Two unit selectors as comma-separated decimals: "SET,35,distance,weight".
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKUnit_pack(int distance, int weight) {
        String text = "SET,35," + distance + "," + weight;
        return packMtkText(text);
    }


    public static byte[] BLE_COMMAND_a2d_retMTKUnit_pack() {
        String text = "RET,SET,35,1";
        return packMtkText(text);
    }


    /**
     * Builds a locale tag from the phone language and country for the listed languages. Chinese
     * needs country CN, TW or HK; any unmatched combination leaves the tag empty, which the string
     * overload turns into a null result.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKLanguage_pack() {

        String language = Utils.getLanguage();
        String country = Utils.getCountry();
        String content = "";
        if (language.equals("zh")) {
            if (country.equals("CN")) {
                content = "zh_CN";
            } else if (country.equals("TW")) {
                content = "zh_TW";
            } else if (country.equals("HK")) {
                content = "zh_HK";
            }
        } else if (language.equals("en")) {
            content = "en_US";
        } else if (language.equals("es")) {
            content = "es_SA";
        } else if (language.equals("fr")) {
            content = "fr_FR";
        } else if (language.equals("pt")) {
            content = "pt_PT";
        } else if (language.equals("ko")) {
            content = "ko";
        } else if (language.equals("ja")) {
            content = "ja_JP";
        } else if (language.equals("ru")) {
            content = "ru_RU";
        } else if (language.equals("ro")) {
            content = "ro_RO";
        } else if (language.equals("it")) {
            content = "it_IT";
        } else if (language.equals("el")) {
            content = "el_GR";
        }
        return BLE_COMMAND_a2d_sendMTKLanguage_pack(content);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKLanguage_pack(String language) {

        // Rejects an empty tag and any tag containing a comma or a space, because those characters
        // also serve as separators in the command text and its prefix.
        if (TextUtils.isEmpty(language) || language.contains(",") || language.contains(" ")) return null;

        language = "SET,44," + language;
        return packMtkText(language);
    }


    /**
     * Sends "SET,45,flag|zone|seconds". The flag is 0 for 12-hour and 1 for 24-hour display, the
     * reverse of the binary time packet's flag. The zone comes from Utils.getCurrentTimeZone, and
     * seconds is the current epoch time divided by 1000.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKTime_pack(Context context) {
        int hourUser = TIME_12_24_is12(context) ? 0 : 1;
        String timeZone = Utils.getCurrentTimeZone();

        long time = System.currentTimeMillis() / 1000L;

        String content = hourUser + "|" + timeZone + "|" + time;
        String text = "SET,45," + content;

        return packMtkText(text);
    }


    /**
     * Sedentary reminder as "SET,12,time|open|start|end"; start and end are copied as given, so a
     * null string is written as "null".
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKLongSit_pack(int time, boolean open, String start, String end) {

        String content = time + "|" + (open ? 1 : 0) + "|" + start + "|" + end;
        String text = "SET,12," + content;

        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKLongSit_pack() {
        String text = "RET,SET,12,1";
        return packMtkText(text);
    }


    /**
     * Drink reminder in the same shape as the sedentary one, under command 21.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKDrink_pack(int number, boolean open,
                                                           String start, String end) {

        String content = number + "|" + (open ? 1 : 0) + "|"
                + start + "|" + end;

        String text = "SET,21," + content;

        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKDrink_pack() {
        String text = "RET,SET,21,1";
        return packMtkText(text);
    }

    /**
     * Weather as "SET,18,high|low|code|current|area|date|time|", with a bar after every field,
     * including the last.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKMeteorological_pack(int code,
                                                                     int temp_Highest,
                                                                     int temp_Lowest,
                                                                     int temp_Current,
                                                                     String area,
                                                                     String date,
                                                                     int time) {

        // With high 30, low 20, code 1 and current 25, local is "30|20|1|25|", and "SET,18," plus
        // local has 18 characters, the number written into the prefix.
        String local = temp_Highest + "|" + temp_Lowest + "|" + code + "|" +
                temp_Current + "|";
        String areaAndDate = area + "|" + date + "|" + time + "|";
        String content = local + areaAndDate;
        String weather_data = "SET,18," + content;

        // the length field only counts the temperature part, not area and date
        return (mtkHeaderPrefix + ("SET,18," + local).length() + " " + weather_data).getBytes();
    }

    /**
     * Heart schedule as "SET,19,open|startHour|startMin|endHour|endMin|time", with open written as
     * 1 or 0.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKAutoHeart_pack(boolean open,
                                                               int startHour, int startMin, int endHour, int endMin,
                                                               int time) {


        String content = (open ? 1 : 0) + "|"
                + startHour + "|" + startMin + "|" + endHour + "|" + endMin + "|" + time;
        String text = "SET,19," + content;

        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKAutoHeart_pack() {
        String text = "RET,SET,19,1";
        return packMtkText(text);
    }

    /**
     * Five on/off switches as 1 or 0 joined by bars, so true, false, true, true, false gives
     * "SET,46,1|0|1|1|0".
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKFunction_pack(boolean one,
                                                              boolean two,
                                                              boolean three,
                                                              boolean four,
                                                              boolean five) {

        String content = (one ? 1 : 0) + "|"
                + (two ? 1 : 0) + "|"
                + (three ? 1 : 0) + "|"
                + (four ? 1 : 0) + "|"
                + (five ? 1 : 0)
                ;
        String text = "SET,46," + content;

        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKFunction_pack() {
        String text = "RET,SET,46,1";
        return packMtkText(text);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKMusicOpen_pack() {
        String text = "RET,SET,43,1";
        return packMtkText(text);
    }


    /**
     * SOS setting "SET,23,open,name"; with an empty or null name the text ends in a bare comma,
     * "SET,23,1," for open 1.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKSOS_pack(int open, String name) {


        String content;
        if (TextUtils.isEmpty(name)) {
            content = open + ",";
        } else {
            content = open + "," + name;
        }
        String text = "SET,23," + content;

        return packMtkText(text);
    }

    /**
     * Weather list as "WEATHER;city;" followed by one "week,date,low,high,code" group per map,
     * with groups separated by bars; null maps contribute nothing. This text starts with WEATHER
     * rather than a GET, SET or RET command. Returns null when no maps are given.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKWeatherData_pack(String city, Map<String, Object>... params) {
        if (null != params && params.length > 0) {
            String content = "WEATHER;" + city + ";";
            for (int i = 0; i < params.length; i++) {
                if (null == params[i])
                    continue;
                Map<String, Object> map = params[i];


                int week = 0;
                String date = "";
                int lowTem = 0;
                int highTem = 0;
                int code = 0;

                Object week_obj = map.get("week");
                if (week_obj instanceof Integer)
                    week = (int) week_obj;

                Object date_obj = map.get("date");
                if (date_obj instanceof String)
                    date = (String) date_obj;

                Object lowTem_obj = map.get("lowTem");
                if (lowTem_obj instanceof Integer)
                    lowTem = (int) lowTem_obj;

                Object highTem_obj = map.get("highTem");
                if (highTem_obj instanceof Integer)
                    highTem = (int) highTem_obj;

                Object code_obj = map.get("code");
                if (code_obj instanceof Integer)
                    code = (int) code_obj;

                // Week 1, date "x", low 18, high 26 and code 3 give the group "1,x,18,26,3";
                // missing keys give 0 or an empty date.
                String single = week + "," + date + "," + lowTem + "," + highTem + "," + code;

                if (i == 0) {
                    content += single;
                } else {
                    content += "|" + single;
                }
            }


            return packMtkText(content);
        }
        return null;
    }

    /**
     * "SET,47,value1|value2|flag", with the flag written as 1 or 0.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKBloodPressureCorrection_pack(int value1, int value2, boolean value3) {
        String content = value1 + "|"
                + value2 + "|"
                + (value3 ? 1 : 0);
        String text = "SET,47," + content;
        return packMtkText(text);
    }

    /**
     * Formats the birthday as year-month-day without zero padding, using Locale.ENGLISH so the
     * digits are ASCII. It stores the Date through Utils.saveSetting and returns the text command
     * "SET,48," followed by that birthday.
     */
    public static byte[] BLE_COMMAND_a2d_sendMTKSynUserInfoBirthday_pack(Context mContext, Date date) {
        String birthday = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH).format(date);
        Utils.saveSetting(mContext, "birthday", date);
        return packMtkText("SET,48," + birthday);
    }


    public static byte[] BLE_COMMAND_a2d_sendMTKSynUserInfoBirthday_pack(Context mContext, Calendar date) {
        return BLE_COMMAND_a2d_sendMTKSynUserInfoBirthday_pack(mContext, date.getTime());
    }


    /**
     * Parses "yyyy-MM-dd" text in the default locale and forwards the Date; unlike the birthday
     * handling in the profile packet, a parse failure propagates as ParseException instead of
     * being ignored.
     */
    private static byte[] sendMtkBirthdayFromText(Context context, String str) throws ParseException {

        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = sdf_date.parse(str);

        return BLE_COMMAND_a2d_sendMTKSynUserInfoBirthday_pack(context, date);
    }


}

package com.valbelia.command;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the packet builders and the parser, and the values that the library keeps.
 */
public class Utils {
    private static final String PREFERENCES = "com.valbelia.command";
    // The watch counts its time from 2000-01-01 00:00 in the phone's time zone.
    private static final LocalDateTime SLOT_EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);

    // What the watch reported of itself in this process; -1 where it sent none.
    private static int firmwareVersion = -1;
    private static int btMode = -1;
    private static int firmwareSymbol = -1;
    private static long fontVersion = -1;
    private static int defaultMtu = -1;
    private static int gpsType = -1;
    private static int weatherProto = -1;
    private static int flashTransmitMode = -1;

    // ==================== Packets ====================

    public static byte[] frame(byte[] header, byte[] content) {
        // Header first, then content. Neither may be null.
        byte[] packet = new byte[header.length + content.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(content, 0, packet, header.length, content.length);
        return packet;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        // Big-endian: 258 gives 0, 0, 1, 2.
        ByteWriter.writer.putInt32(bytes, 0, value);
        return bytes;
    }

    public static byte[] shortToBytes(int value) {
        byte[] bytes = new byte[2];
        // Low 16 bits only: 65537 gives 0, 1.
        ByteWriter.writer.putShort(bytes, 0, value);
        return bytes;
    }

    public static byte[] stringToBytes(String text) {
        // A null text gives zero bytes, not null.
        return null == text ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return null == bytes ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, starting at 0xFFFF.
     */
    public static int checksum(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Each byte enters at the top of the 16-bit register.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
            // The shifts push bits past 16, so they are cut here after each byte. "123456789"
            // gives 0x29B1.
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static int bytesToInt(byte[] bytes, int offset) {
        return ByteWriter.Reader.readInt(bytes, offset);
    }

    public static int byteArrayToInt(byte[] fourBytes) {
        return bytesToInt(fourBytes, 0);
    }

    public static float bytesToFloat(byte[] bytes, int offset) {
        return Float.intBitsToFloat(bytesToInt(bytes, offset));
    }

    public static float readFloat(byte[] bytes, int offset) {
        return bytesToFloat(bytes, offset);
    }

    /**
     * The big-endian value of the bytes from offset to the end, 8 at most.
     */
    public static long bytesToLong(byte[] bytes, int offset) {
        long value = 0;
        // Fewer than 8 bytes left give a smaller value: {1, 2} is 258. A full 8 bytes with the top
        // bit set give a negative long.
        for (int i = offset; i < bytes.length && i < offset + 8; i++) {
            value = value << 8 | bytes[i] & 0xFF;
        }
        return value;
    }

    // ==================== Repeat days ====================

    /**
     * Seven '0' or '1', Monday first: character i is bit i of the repeat byte.
     */
    public static int parseRepeat(String days) {
        // "1000001" gives 1 + 64 = 65. Any character but '1' counts as 0. A null string throws.
        int repeat = 0;
        for (int i = 0; i < days.length(); i++) {
            if (days.charAt(i) == '1') {
                repeat |= 1 << i;
            }
        }
        return repeat;
    }

    public static String parseRepeat(byte repeat) {
        StringBuilder days = new StringBuilder();
        // Bit 7 is never read: 65 and -63 both give "1000001".
        for (int i = 0; i < 7; i++) {
            days.append((repeat >> i & 1) == 1 ? '1' : '0');
        }
        return days.toString();
    }

    // ==================== Time ====================

    public static long toTimeSlot(long secondsSince1970) {
        // The instant becomes local wall time first, so the slot follows the phone's zone. Local
        // 2000-01-01 00:01:40 is slot 100, and earlier times are negative.
        LocalDateTime local = Instant.ofEpochSecond(secondsSince1970).atZone(ZoneId.systemDefault()).toLocalDateTime();
        return Duration.between(SLOT_EPOCH, local).getSeconds();
    }

    public static Calendar toCalendar(long slot) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SLOT_EPOCH.plusSeconds(slot).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return calendar;
    }

    /**
     * The Unix time in seconds of that local time, month from 1.
     */
    public static long toTimestamp(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the millisecond field, so the result is that exact second. Month 3
        // becomes Calendar.MARCH, which is 2.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis() / 1000L;
    }

    public static int birthdayToAge(Date birthday) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthday);
        return birthdayToAge(calendar);
    }

    public static int birthdayToAge(Calendar birthday) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);
        // Born 5 March 1994, on 4 March 2024: 30 - 1 = 29. A birthday in the future gives a
        // negative age.
        if (month < 0 || month == 0 && today.get(Calendar.DATE) < birthday.get(Calendar.DATE)) {
            age--;
        }
        return age;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The default time zone's offset now, as "GMT+08:00".
     */
    public static String getCurrentTimeZone() {
        // The offset includes daylight saving at this instant. +5:30 is 330 minutes, giving
        // "GMT+05:30". With -210, abs gives "GMT-03:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    // ==================== Saved values ====================

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Keeps an Integer, or a Date as its milliseconds.
     */
    public static void saveSetting(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Any other type, null included, stores nothing, but apply still runs.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Date) {
            editor.putLong(key, ((Date) value).getTime());
        }
        // apply makes the value visible in memory at once and writes to disk later.
        editor.apply();
    }

    /**
     * The saved value, or null before any save.
     */
    public static Object readPreference(Context context, String key) {
        // A saved Date comes back as a Long of milliseconds, not a Date.
        return preferences(context).getAll().get(key);
    }

    public static void saveFirmwareInfo(int version, int mode, int symbol) {
        firmwareVersion = version;
        btMode = mode;
        firmwareSymbol = symbol;
    }

    public static void saveFontVersion(long version) {
        fontVersion = version;
    }

    public static void saveDefaultMtu(int mtu) {
        defaultMtu = mtu;
    }

    public static void saveGpsType(int type) {
        gpsType = type;
    }

    public static void saveWeatherProto(int proto) {
        weatherProto = proto;
    }

    public static void saveFlashTransmitMode(int mode) {
        flashTransmitMode = mode;
    }

    /**
     * The weather protocol that the watch reported: 2 takes the layout with city, 0 no weather.
     */
    public static int getConnectionState() {
        return weatherProto;
    }

    /**
     * The font version code that the watch reported.
     */
    public static long getMemoryLevel() {
        return fontVersion;
    }

    // ==================== Health ====================

    /**
     * Kilocalories: weight (kg) by distance (km) by 1.036, the distance from the profile's height.
     */
    public static float stepsToCalorie(int steps, int weightKg) {
        // 60 kg over 765 m: 60 * 765 / 1000 * 1.036 = 47.55 kcal. The height comes from
        // BLEBluetoothManager.height, not from an argument.
        return (float) (weightKg * stepsToDistance(steps, BLEBluetoothManager.height) / 1000 * 1.036);
    }

    /**
     * Metres: a stride of 0.45 of the height.
     */
    public static float stepsToDistance(int steps, int heightCm) {
        // 1000 steps at 170 cm: 1000 * 170 * 0.45 / 100 = 765 m.
        return (float) (steps * heightCm * 0.45 / 100);
    }
}

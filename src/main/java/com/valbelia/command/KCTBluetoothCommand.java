/*
 * Decodes replies and data packets from a Bluetooth wearable and passes the decoded values to an
 * IReceiveListener. Binary packets enter through d2a_command_Parse and are unpacked by
 * PacketHeader. They are then routed on the first body byte (a command group) and the third (a
 * sub-command) to inline cases or helper parsers, and most branches end in one onReceive call
 * carrying a numeric code and the decoded values. Text replies enter through d2a_MTK_command, are
 * split into comma fields and go to the GET, SET, SEND or RET handlers. Transfers spread over
 * several packets keep their partial state in fields of the one shared instance, so packets must
 * be fed in the order they arrive. The lists and maps handed to the listener are often reused and
 * cleared once the call returns.
 */
package com.valbelia.command;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Parses command packets received from a KCT Bluetooth device.
 */
public class KCTBluetoothCommand {

    /**
     * Lazily created single instance. Every parse path reads and writes the buffers, counters and
     * flags below, so all packets from one device must pass through this same object.
     */
    private static KCTBluetoothCommand instance;

    // ==================== Constants ====================
    private static final String TAG = "KCTBluetoothCommand";

    // Sport data versions
    private static final int DATA_VERSION_1 = 0x00;
    /**
     * A version byte of 1 selects the longer sport header, which adds the frequency and pace
     * sample totals.
     */
    private static final int DATA_VERSION_2 = 0x01;

    // Sport data header
    private static final int SPORT_HEADER = 0xAA;

    // Sport data lengths per version
    private static final int SPORT_DATA_LENGTH_V1 = 58;
    /**
     * Header sizes counted from the type byte. Version 0 runs through the swim detail total in 58
     * bytes, and version 1 adds two 4-byte totals for 66.
     */
    private static final int SPORT_DATA_LENGTH_V2 = 66;

    // GPS coordinate precision
    private static final double GPS_PRECISION = 1000000.0;

    /**
     * Smallest joined payload that buildSportMap will try to parse. It equals the version 0 header
     * size, so a shorter buffer cannot even hold a header.
     */
    private static final int SPORT_DATA_MIN_SIZE = 58;

    // ==================== Member Variables ====================
    private ArrayList<HashMap<String, Object>> resultList = new ArrayList<>();
    /**
     * Holds the text of GET,11 packets from index 1 up to the last index. It is cleared when index
     * 1 arrives and after a final packet that produced records.
     */
    private StringBuffer sportRunBuffer = new StringBuffer();
    /**
     * Same buffering as sportRunBuffer, but for GET,13 sleep packets.
     */
    private StringBuffer sleepBuffer = new StringBuffer();
    /**
     * Holds the payload text of GET,18 packets, copied from the joined command so that its commas
     * and empty fields survive.
     */
    private StringBuffer sportDataBuffer = new StringBuffer();

    // GPS points spread over several packets
    private boolean bIsHaveGPSData = false;
    /**
     * GPS point total announced by the current -91 record header. It is zero when no track is
     * pending.
     */
    private int iGPSNumber = 0;
    /**
     * Points received so far for the pending track. When the count reaches iGPSNumber the record
     * is reported and both counters return to zero.
     */
    private int iGPSNowIndex = 0;

    // Swim data spread over several packets
    private boolean bIsHaveSportData = false;
    /**
     * Posture entries stored so far for the current swim record. The record is complete only when
     * this equals iSportPostureNumber and the number counters also match.
     */
    private int iSportPostureCount = 0;
    /**
     * Posture total read from byte 34 of the first packet of the swim record.
     */
    private int iSportPostureNumber = 0;
    /**
     * Four-byte values stored so far for the current swim record.
     */
    private int iSportNumberCount = 0;
    /**
     * Value total read from bytes 22-23 of the first swim packet.
     */
    private int iSportNumberNumber = 0;

    // Cached data
    private HashMap<String, Object> tempObject = new HashMap<>();
    /**
     * GPS point strings collected for sportRecord. The record receives a copy, so clearing this
     * list afterwards leaves the reported list intact.
     */
    private ArrayList<String> gpsList = new ArrayList<String>();
    /**
     * Summary of the -91 record whose GPS points are still arriving. It is null when no record is
     * pending.
     */
    HashMap<String, Object> sportRecord = null;

    /**
     * Get singleton instance of KCTBluetoothCommand
     * @return KCTBluetoothCommand instance
     */
    public static synchronized KCTBluetoothCommand getInstance() {
        // The method-level lock and the class lock are both held while the instance is checked and
        // created, so only one instance is ever built. Later calls return it.
        if (null == instance) {
            synchronized (KCTBluetoothCommand.class) {
                if (null == instance) {
                    instance = new KCTBluetoothCommand();
                }
            }
        }
        return instance;
    }

    /**
     * Main entry point for parsing device commands
     * @param context Application context
     * @param data Raw byte data from device
     * @param mListener Listener for parsed data callbacks
     */
    public void d2a_command_Parse(Context context, byte[] data, IReceiveListener mListener) {
        // Plain delegation. The listener runs synchronously on the calling thread, before this
        // method returns.
        parseCommand(context, data, mListener);
    }

    // ==================== Main Command Parsing ====================

    /**
     * Main command parsing method
     * @param context Application context
     * @param rawData Raw byte data to parse
     * @param mListener Callback listener for parsed results
     */
    private void parseCommand(Context context, byte[] rawData, IReceiveListener mListener) {
        // PacketHeader.unpack turns the raw frame into the command body used below, and a null
        // result means the frame was rejected and is only logged. A few branches still pass
        // rawData on, because their parsers read fixed offsets in the raw frame.
        byte[] data = PacketHeader.unpack(rawData);

        if (data == null) {
            // A rejected frame produces no callback, so a caller waiting for a reply gets nothing.
            Log.d(TAG, "d2a_command_Parse: wrong data: " + Utils.bytesToString(rawData));
            return;
        }

        // Every branch reads data[0] and data[2], and many read a 16-bit length at data[3..4].
        // Bodies under 5 bytes are therefore dropped without a callback.
        if (data.length < 5) {
            Log.d(TAG, "d2a_command_Parse: wrong l2 data: " + Utils.bytesToString(data));
            return;
        }

        // Parse main command type based on first byte
        switch (data[0]) {
            // Group 0xFE, seen by the signed switch as -2. Its composite code is 0x1000000 |
            // 0xFE0000 | sub-command << 8. For sub-command 0xF2 (-14) that gives 0x01FEF200.
            case -2: {
                // The masks keep one byte at each position even for negative bytes. For example,
                // -2 << 16 is 0xFFFE0000, and masking it with 0x00FF0000 leaves 0x00FE0000.
                int cmd = 0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00);
                switch (data[2]) {
                    case -15:
                        // The 0xF1 (-15) reply is built with a fixed 0xF200 byte. The listener
                        // therefore receives 0x01FEF200, the same code as the 0xF2 reply, always
                        // with a true value.
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | 0xf200, true, true);
                        break;
                    case -14: {
                        // True only when a status byte is present and equals zero. A body of
                        // exactly 5 bytes gives false.
                        boolean bZero = data.length > 5 && data[5] == 0;
                        mListener.onReceive(cmd, true, bZero);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 1:
                // Group 1 carries device information. parseDeviceInfo reads the same unpacked
                // body.
                parseDeviceInfo(data, mListener);
                break;

            case 2: {
                // Composite code: 0x1000000 | group << 16 | sub-command << 8, each part masked to
                // one byte. Group 2 with sub-command 1 gives 0x01020100.
                int configCmd = 0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00);
                switch (data[2]) {
                    case 1:
                        // Sub-commands 1 and 51 and the default are plain acknowledgments carrying
                        // the composite code and an empty string.
                        mListener.onReceive(configCmd, true, "");
                        break;

                    // Sub-command 47 (0x2F) returns the whole settings block. The fixed copies
                    // below read up to index 78, so the body must hold at least 79 bytes or
                    // System.arraycopy throws. Bytes from 79 on are optional extensions.
                    case 47: {
                        byte[] alarmBytes = new byte[25];
                        byte[] remindBytes = new byte[8];
                        byte[] userBytes = new byte[8];
                        byte[] settingBytes = new byte[1];
                        byte[] periodBytes = new byte[5];
                        byte[] intervalPeriodBytes = new byte[6];
                        byte[] systemBytes = new byte[4];
                        byte[] reminderBytes = new byte[8];
                        byte[] reservedBytes = new byte[2];
                        byte[] valueBytes = new byte[4];
                        byte[] gestureBytes = new byte[3];
                        // Layout from index 5: five 5-byte alarms at 5-29, the first reminder at
                        // 30-37, user data at 38-45, a single setting byte at 46, the period at
                        // 47-51 and the interval period at 52-57. After that come system bytes at
                        // 58-61, the second reminder at 62-69, two bytes at 70-71, the value at
                        // 72-75 and the gesture at 76-78.
                        System.arraycopy(data, 5, alarmBytes, 0, alarmBytes.length);
                        System.arraycopy(data, 30, remindBytes, 0, remindBytes.length);
                        System.arraycopy(data, 38, userBytes, 0, userBytes.length);
                        System.arraycopy(data, 46, settingBytes, 0, settingBytes.length);
                        System.arraycopy(data, 47, periodBytes, 0, periodBytes.length);
                        System.arraycopy(data, 52, intervalPeriodBytes, 0, intervalPeriodBytes.length);
                        System.arraycopy(data, 58, systemBytes, 0, systemBytes.length);
                        System.arraycopy(data, 62, reminderBytes, 0, reminderBytes.length);
                        System.arraycopy(data, 70, reservedBytes, 0, reservedBytes.length);
                        System.arraycopy(data, 72, valueBytes, 0, valueBytes.length);
                        System.arraycopy(data, 76, gestureBytes, 0, gestureBytes.length);

                        HashMap<String, Object> minsMap = null;
                        // Each optional block is built only when the body can hold it. The single
                        // byte at 79 needs 80 bytes, the six bytes at 80-85 need 86, and the five
                        // bytes at 86-90 need 91. A missing block reaches the listener as null.
                        if (data.length >= 80) {
                            int offset = 79;
                            minsMap = new HashMap<>();
                            minsMap.put("mins", data[offset] & 0xFF);
                        }
                        HashMap<String, Object> spMap = null;
                        if (data.length >= 86) {
                            int offset = 80;
                            spMap = new HashMap<>();
                            // Start and end times carry seconds here, read as six consecutive
                            // unsigned bytes.
                            spMap.put("spStartHour", data[offset] & 0xFF);
                            spMap.put("spStartMin", data[offset + 1] & 0xFF);
                            spMap.put("spStartSec", data[offset + 2] & 0xFF);
                            spMap.put("spEndHour", data[offset + 3] & 0xFF);
                            spMap.put("spEndMin", data[offset + 4] & 0xFF);
                            spMap.put("spEndSec", data[offset + 5] & 0xFF);
                        }
                        HashMap<String, Object> extraPeriodMap = null;
                        if (data.length >= 91) {
                            extraPeriodMap = new HashMap<>();
                            int offset = 86;
                            // Any non-zero byte enables the period.
                            extraPeriodMap.put("enable", data[offset] != 0);
                            extraPeriodMap.put("startHour", data[offset + 1] & 0xFF);
                            extraPeriodMap.put("startMin", data[offset + 2] & 0xFF);
                            extraPeriodMap.put("endHour", data[offset + 3] & 0xFF);
                            extraPeriodMap.put("endMin", data[offset + 4] & 0xFF);
                        }
                        // 25 / 5 gives 5 alarms. Alarm i occupies bytes i*5 to i*5+4 of the copy,
                        // so alarm 2 starts at alarmBytes[10], which is data[15].
                        for (int i = 0; i < alarmBytes.length / 5; i++) {
                            HashMap<String, Object> alarmMap = new HashMap<>();
                            alarmMap.put("hour", alarmBytes[i * 5] & 0xFF);
                            alarmMap.put("minute", alarmBytes[i * 5 + 1] & 0xFF);
                            // The repeat byte is expanded by Utils.parseRepeat. Hour, minute and
                            // type stay unsigned bytes.
                            alarmMap.put("repeat", Utils.parseRepeat(alarmBytes[i * 5 + 2]));
                            alarmMap.put("type", alarmBytes[i * 5 + 3] & 0xFF);
                            alarmMap.put("enable", alarmBytes[i * 5 + 4] != 0);
                            resultList.add(alarmMap);
                        }
                        HashMap<String, Object> remindMap = new HashMap<>();
                        remindMap.put("enable", remindBytes[0] != 0);
                        remindMap.put("start", remindBytes[1] & 0xFF);
                        remindMap.put("end", remindBytes[2] & 0xFF);
                        remindMap.put("repeat", Utils.parseRepeat(remindBytes[3]));
                        // Two bytes are combined big-endian. The shift binds tighter than &, and &
                        // tighter than |, so 0x01 and 0x2C give 0x0100 | 0x2C = 300.
                        remindMap.put("time", remindBytes[4] << 8 & 0xff00 | remindBytes[5] & 0xff);
                        remindMap.put("threshold", remindBytes[6] << 8 & 0xff00 | remindBytes[7] & 0xff);
                        HashMap<String, Object> userMap = new HashMap<>();
                        userMap.put("sex", userBytes[0] & 0xFF);
                        userMap.put("age", userBytes[1] & 0xFF);
                        userMap.put("height", userBytes[2] & 0xFF);
                        userMap.put("weight", userBytes[3] & 0xFF);
                        // Three-byte big-endian goal: the bytes 0x00, 0x27 and 0x10 give 0x2710 =
                        // 10000.
                        userMap.put("goal", userBytes[4] << 16 & 0xff0000 | userBytes[5] << 8 & 0xff00 | userBytes[6] & 0xff);
                        // Kept signed, and the cast in the callback widens it, so a byte of 0xFF
                        // reaches the listener as -1.
                        byte settingValue = settingBytes[0];
                        HashMap<String, Object> periodMap = new HashMap<>();
                        periodMap.put("enable", periodBytes[0] != 0);
                        periodMap.put("startHour", periodBytes[1] & 0xFF);
                        periodMap.put("startMin", periodBytes[2] & 0xFF);
                        periodMap.put("endHour", periodBytes[3] & 0xFF);
                        periodMap.put("endMin", periodBytes[4] & 0xFF);
                        HashMap<String, Object> intervalPeriodMap = new HashMap<>();
                        intervalPeriodMap.put("enable", intervalPeriodBytes[0] != 0);
                        intervalPeriodMap.put("startHour", intervalPeriodBytes[1] & 0xFF);
                        intervalPeriodMap.put("startMin", intervalPeriodBytes[2] & 0xFF);
                        intervalPeriodMap.put("endHour", intervalPeriodBytes[3] & 0xFF);
                        intervalPeriodMap.put("endMin", intervalPeriodBytes[4] & 0xFF);
                        intervalPeriodMap.put("interval", intervalPeriodBytes[5] & 0xFF);
                        HashMap<String, Object> systemMap = new HashMap<>();
                        // System settings are four unsigned bytes, passed on without
                        // interpretation.
                        systemMap.put("language", systemBytes[0] & 0xFF);
                        systemMap.put("hour", systemBytes[1] & 0xFF);
                        systemMap.put("screen", systemBytes[2] & 0xFF);
                        systemMap.put("pair", systemBytes[3] & 0xFF);
                        HashMap<String, Object> reminderMap = new HashMap<>();
                        reminderMap.put("enable", reminderBytes[0] != 0);
                        reminderMap.put("startHour", reminderBytes[1] & 0xFF);
                        reminderMap.put("startMin", reminderBytes[2] & 0xFF);
                        reminderMap.put("endHour", reminderBytes[3] & 0xFF);
                        reminderMap.put("endMin", reminderBytes[4] & 0xFF);
                        reminderMap.put("repeat", Utils.parseRepeat(reminderBytes[5]));
                        reminderMap.put("interval", reminderBytes[6] << 8 & 0xff00 | reminderBytes[7] & 0xff);
                        // The first three value bytes form a 24-bit big-endian number.
                        int value = valueBytes[0] << 16 & 0xff0000 | valueBytes[1] << 8 & 0xff00 | valueBytes[2] & 0xff;
                        HashMap<String, Object> gestureMap = new HashMap<>();
                        // Hand is an unsigned byte. Raise and wrist are true for any non-zero
                        // byte.
                        gestureMap.put("hand", gestureBytes[0] & 0xFF);
                        gestureMap.put("raise", gestureBytes[1] != 0);
                        gestureMap.put("wrist", gestureBytes[2] != 0);
                        // The code here is the raw sub-command byte 47, not the composite code
                        // used by the other group-2 replies. resultList holds the five alarm maps
                        // and is the shared list cleared right after this call, so a listener that
                        // keeps it must copy it.
                        mListener.onReceive(data[2], true, resultList, remindMap, userMap, (int) settingValue, periodMap,
                                intervalPeriodMap, systemMap, reminderMap, value, gestureMap, minsMap, spMap, extraPeriodMap);
                        // Clearing after the callback keeps the shared list empty. Without it,
                        // these alarms would appear in the next list-based reply.
                        resultList.clear();
                        break;
                    }

                    case 51:
                        mListener.onReceive(configCmd, true, "");
                        break;

                    case 55:
                        // Sub-command 55 (0x37) is reported with 0x3800, the same composite code
                        // as sub-command 56.
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | 0x3800, true, "");
                        break;

                    case 56: {
                        boolean bFlag = false;
                        if (data.length > 5) {
                            // True only for a status byte of exactly 1. A missing byte leaves the
                            // value false.
                            bFlag = data[5] == 0x01;
                        }
                        mListener.onReceive(configCmd, true, bFlag);
                        break;
                    }

                    default:
                        // Any other group-2 sub-command is acknowledged with its composite code
                        // and an empty string.
                        mListener.onReceive(configCmd, true, "");
                        break;
                }
                break;
            }

            // Group 3 reports only sub-command 48. Other sub-commands produce no callback.
            case 3:
                switch (data[2]) {
                    case 48:
                        mListener.onReceive(data[2], true, "");
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                // Unlike most handlers, parseDeviceStatus receives the raw frame and reads its
                // command bytes at raw offsets 8 and 10.
                parseDeviceStatus(rawData, mListener);
                break;

            case 5:
                // Groups 5, 7, 9, 14 and 15 simply forward the signed sub-command byte with an
                // empty payload.
                mListener.onReceive(data[2], true, "");
                break;

            case 6:
                // The 0x66 branch and the default forward the same values, so every group-6
                // sub-command is acknowledged the same way.
                switch (data[2]) {
                    case 0x66:
                        mListener.onReceive(data[2], true, "");
                        break;
                    default:
                        mListener.onReceive(data[2], true, "");
                        break;
                }
                break;

            case 7:
                mListener.onReceive(data[2], true, "");
                break;

            case 8:
                switch (data[2]) {
                    // Sub-command 0x81 (-127) carries a day of sleep records, 3 bytes each from
                    // index 9 (mode, hour, minute). The date sits at 5-7 and the record count at
                    // 8. The reply uses code -94, the signed value of 0xA2.
                    case -127:
                        if (data.length > 8) {
                            // The year byte is an offset from 2000, so 24 becomes 2024.
                            int year = 2000 + (data[5] & 0xFF);
                            int month = data[6] & 0xFF;
                            int day = data[7] & 0xFF;
                            int number = data[8] & 0xFF;
                            // The 16-bit length counts 4 leading bytes plus 3 per record, so it
                            // must be 4 more than a multiple of 3. A length of 10 is accepted (two
                            // records), while 11 is reported as empty.
                            int dataHeadTotal = ((data[3] << 8) & 0xFF00) | (data[4] & 0xFF);
                            if ((dataHeadTotal - 4) % 3 != 0) {
                                mListener.onReceive(-94, true, "");
                                return;
                            }

                            // The loop stops at the count from byte 8, or earlier if the last byte
                            // of record j, at index j*3+11, would fall past the end of the body.
                            for (int j = 0; j < number && j * 3 + 11 < data.length; j++) {
                                HashMap<String, Object> sleepMap = new HashMap<String, Object>();
                                sleepMap.put("sleepMode", data[j * 3 + 9] & 0xFF);
                                sleepMap.put("sleepHour", data[j * 3 + 9 + 1] & 0xFF);
                                sleepMap.put("sleepMinute", data[j * 3 + 9 + 2] & 0xFF);
                                resultList.add(sleepMap);
                            }

                            // The date comes first, then the shared list, which is cleared once
                            // the callback returns.
                            mListener.onReceive(-94, true, year, month, day, resultList);
                            resultList.clear();
                            break;
                        }
                        // Bodies of 8 bytes or fewer lack the record count and get an empty reply.
                        mListener.onReceive(-94, true, "");
                        break;
                    default:
                        mListener.onReceive(data[2], true, "");
                        break;
                }
                break;

            case 9:
                mListener.onReceive(data[2], true, "");
                break;

            case 10:
                switch (data[2]) {
                    // Sub-command 0xA2 (-94) carries sleep records: the date at 5-7, then 3-byte
                    // records (mode, hour, minute) from index 8. Besides the raw records, it
                    // builds timed segments, each running from one record's time to the next
                    // record's time.
                    case -94: {
                        if (data.length <= 5) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // The length covers the 3 date bytes plus 3 bytes per record, so length -
                        // 3 must divide by 3. A length of 12 gives 3 records, while 13 is rejected
                        // with an empty reply.
                        int length = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        if (length < 3) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // The year byte is an offset from 2000, and month and day are passed on
                        // unchanged.
                        int year = 2000 + (data[5] & 0xff);
                        int month = data[6] & 0xff;
                        int day = data[7] & 0xff;
                        if ((length - 3) % 3 != 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        int count = (length - 3) / 3;

                        // One sleep phase, from its own record time to the next record's time
                        class SleepSegment {
                            /**
                             * The packet's date at the record's hour and minute, with seconds and
                             * milliseconds zeroed. Calendar.getInstance builds it in the default
                             * time zone.
                             */
                            private Calendar date = Calendar.getInstance();
                            private Calendar begin;
                            private Calendar end;
                            private int mode;

                            /**
                             * Calendar months are zero-based, hence month - 1. Begin and end both
                             * start at the record's own time, and the loop later moves end to the
                             * next record's time.
                             */
                            SleepSegment(int year, int month, int day, int mode, int hour, int minute) {
                                date.set(Calendar.YEAR, year);
                                date.set(Calendar.MONTH, month - 1);
                                date.set(Calendar.DAY_OF_MONTH, day);
                                date.set(Calendar.HOUR_OF_DAY, hour);
                                date.set(Calendar.MINUTE, minute);
                                date.set(Calendar.SECOND, 0);
                                date.set(Calendar.MILLISECOND, 0);
                                this.mode = mode;
                                setBegin(hour, minute);
                                setEnd(hour, minute);
                            }

                            /**
                             * Creates begin as a clone of date on first use, so it keeps the
                             * packet's date and only its hour and minute change.
                             */
                            private void setBegin(int hour, int minute) {
                                if (begin == null) {
                                    begin = (Calendar) date.clone();
                                }
                                begin.set(Calendar.HOUR_OF_DAY, hour);
                                begin.set(Calendar.MINUTE, minute);
                            }

                            /**
                             * Works like setBegin but for end. The loop calls it again with the
                             * next record's time, which overwrites the initial value.
                             */
                            private void setEnd(int hour, int minute) {
                                if (end == null) {
                                    end = (Calendar) date.clone();
                                }
                                end.set(Calendar.HOUR_OF_DAY, hour);
                                end.set(Calendar.MINUTE, minute);
                            }

                            /**
                             * Moves begin onto the calendar day (year and day of year) where an
                             * earlier segment ended, keeping its own hour and minute.
                             */
                            private void alignBeginDate(Calendar calendar) {
                                begin.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                                begin.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
                            }

                            /**
                             * Moves end onto the same day, before the midnight test runs on this
                             * segment.
                             */
                            private void alignEndDate(Calendar calendar) {
                                end.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                                end.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
                            }
                        }

                        // segments collects only closed phases. Each record first closes the
                        // previous phase with its own time. The last record therefore only closes
                        // the phase before it and never becomes a segment itself.
                        ArrayList<SleepSegment> segments = new ArrayList<>();
                        SleepSegment previous = null;
                        // Record i starts at i*3+8, and the guard keeps its last byte, at i*3+10,
                        // inside the body.
                        for (int i = 0; i < count && i * 3 + 10 < data.length; i++) {
                            int sleepMode = data[i * 3 + 8] & 0xff;
                            int sleepHour = data[i * 3 + 8 + 1] & 0xff;
                            int sleepMinute = data[i * 3 + 8 + 2] & 0xff;
                            HashMap<String, Object> sleepMap = new HashMap<>();
                            sleepMap.put("sleepMode", sleepMode);
                            sleepMap.put("sleepHour", sleepHour);
                            sleepMap.put("sleepMinute", sleepMinute);
                            // The raw record list is built alongside the segments, so the listener
                            // receives both views of the same bytes.
                            resultList.add(sleepMap);
                            SleepSegment current = new SleepSegment(year, month, day, sleepMode, sleepHour, sleepMinute);
                            if (previous != null) {
                                previous.setEnd(sleepHour, sleepMinute);
                                segments.add(previous);
                            }
                            previous = current;
                        }
                        ArrayList<HashMap<String, Object>> segmentList = new ArrayList<>();
                        // Segments are walked in order. Once a phase has crossed midnight,
                        // calendar holds the day its end moved to, and every later segment is
                        // moved onto that day before its own test.
                        if (!segments.isEmpty()) {
                            Calendar calendar = null;
                            for (SleepSegment segment : segments) {
                                if (calendar != null) {
                                    segment.alignBeginDate(calendar);
                                    segment.alignEndDate(calendar);
                                }
                                // the phase crosses midnight
                                if (segment.end.before(segment.begin)) {
                                    segment.end.add(Calendar.DAY_OF_MONTH, 1);
                                    calendar = segment.end;
                                }
                                HashMap<String, Object> segmentMap = new HashMap<>();
                                segmentMap.put("mode", segment.mode);
                                // Times are reported as epoch seconds. Each segment map holds the
                                // mode, begin and end.
                                segmentMap.put("beginTime", segment.begin.getTimeInMillis() / 1000L);
                                segmentMap.put("endTime", segment.end.getTimeInMillis() / 1000L);
                                segmentList.add(segmentMap);
                            }
                        }
                        // Both lists are handed over. resultList is the shared list cleared right
                        // after, while segmentList is new for each packet.
                        mListener.onReceive(data[2], true, year, month, day, resultList, segmentList);
                        resultList.clear();
                        break;
                    }

                    // Sub-command 0xA3 (-93) carries one day of hourly step totals: the date at
                    // 5-7 and a 4-byte value per hour from index 9.
                    case -93: {
                        if (data.length <= 5) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        if ((data[3] << 8 & 0xff00 | data[4] & 0xff) == 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // The length holds 4 leading bytes plus 4 per hour, so 100 gives (100-4)/4
                        // = 24 hours. Lengths where length - 4 is not a multiple of 4 get an empty
                        // reply.
                        int count = ((data[3] << 8 & 0xff00 | data[4] & 0xff) - 4) / 4;
                        if (((data[3] << 8 & 0xff00 | data[4] & 0xff) - 4) % 4 != 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // Height and weight come from saved preferences, defaulting to 170 and 60
                        // when unset. They feed the calorie and distance estimates below.
                        int height = Utils.readPreference(context, "height") == null ? 170
                                : ((Integer) Utils.readPreference(context, "height")).intValue();
                        int weight = Utils.readPreference(context, "weight") == null ? 60
                                : ((Integer) Utils.readPreference(context, "weight")).intValue();
                        int baseSteps = 0;
                        // Hour h reads bytes h*4+9 to h*4+12, and the guard stops before that
                        // range runs past the body.
                        for (int hour = 0; hour < count && hour * 4 + 12 < data.length; hour++) {
                            HashMap<String, Object> stepMap = new HashMap<>();
                            int steps = Utils.bytesToInt(data, hour * 4 + 9);
                            // The values are running totals, so the per-hour figure is the
                            // difference from the previous hour. Totals of 120 and then 450 give
                            // 120 for hour 0 and 330 for hour 1.
                            int segmentSteps = steps - baseSteps;
                            stepMap.put("year", 2000 + (data[5] & 0xff));
                            stepMap.put("month", data[6] & 0xff);
                            stepMap.put("day", data[7] & 0xff);
                            stepMap.put("hour", hour);
                            stepMap.put("step", steps);
                            stepMap.put("segmentationSteps", segmentSteps);
                            // Calorie and distance are estimated from the running total here, and
                            // from the per-hour difference in the segmentation keys.
                            stepMap.put("calorie", Utils.stepsToCalorie(steps, weight));
                            stepMap.put("distance", Utils.stepsToDistance(steps, height));
                            stepMap.put("segmentationCalorie", Utils.stepsToCalorie(segmentSteps, weight));
                            stepMap.put("segmentationDistance", Utils.stepsToDistance(segmentSteps, height));
                            resultList.add(stepMap);
                            // baseSteps starts at 0, so the first hour's segment equals its total.
                            baseSteps = steps;
                        }
                        mListener.onReceive(data[2], true, resultList);
                        resultList.clear();
                        break;
                    }

                    // Sub-command 0xA4 (-92) carries heart rate samples, 7 bytes each from index
                    // 5: year, month, day, hour, minute, second and rate.
                    case -92: {
                        if (data.length <= 5) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        if ((data[3] << 8 & 0xff00 | data[4] & 0xff) == 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // The length must be a whole number of 7-byte samples. A length of 21
                        // gives 3 samples, while 22 is rejected.
                        int count = (data[3] << 8 & 0xff00 | data[4] & 0xff) / 7;
                        if ((data[3] << 8 & 0xff00 | data[4] & 0xff) % 7 != 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // Sample i ends at index i*7+11, and the guard skips a sample the body
                        // does not fully hold.
                        for (int i = 0; i < count && i * 7 + 11 < data.length; i++) {
                            HashMap<String, Object> heartMap = new HashMap<>();
                            // Formatting with 20%02d and parsing back turns a year byte of 24 into
                            // 2024 and 5 into 2005. The %02d round trips on the other fields leave
                            // the value unchanged.
                            heartMap.put("year", Integer.parseInt(String.format("20%02d", data[i * 7 + 5] & 0xFF)));
                            heartMap.put("month", Integer.parseInt(String.format("%02d", data[i * 7 + 6] & 0xFF)));
                            heartMap.put("day", Integer.parseInt(String.format("%02d", data[i * 7 + 7] & 0xFF)));
                            heartMap.put("hour", Integer.parseInt(String.format("%02d", data[i * 7 + 8] & 0xFF)));
                            heartMap.put("minute", Integer.parseInt(String.format("%02d", data[i * 7 + 9] & 0xFF)));
                            heartMap.put("second", Integer.parseInt(String.format("%02d", data[i * 7 + 10] & 0xFF)));
                            heartMap.put("heart", data[i * 7 + 11] & 0xFF);
                            resultList.add(heartMap);
                        }
                        mListener.onReceive(data[2], true, resultList);
                        resultList.clear();
                        break;
                    }

                    // Sub-command 0xA5 (-91) carries three kinds of body, told apart by length and
                    // by the pending-GPS flag: a list of 16-byte sport summaries, a record header
                    // of 49 bytes or more that may be followed by GPS points, or a continuation
                    // made of 16-byte GPS points.
                    case -91: {
                        if (data.length <= 5) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        int length = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        // A zero length means the device has no records, answered with an empty
                        // reply.
                        if (length == 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // A record header is 49 bytes plus 16 per point, which is always 1 more
                        // than a multiple of 16 (49, 65, 81 and so on). Only summary lists and GPS
                        // continuations therefore have lengths divisible by 16.
                        if (length % 16 == 0) {
                            // With no track pending, each 16-byte block is a summary: the date at
                            // +5 to +7, start and end hour and minute at +8 to +11, the type at
                            // +12, steps at +13 and a float calorie at +17.
                            if (!bIsHaveGPSData) {
                                int count = length / 16;
                                for (int i = 0; i < count && i * 16 + 20 < data.length; i++) {
                                    HashMap<String, Object> sportMap = new HashMap<>();
                                    sportMap.put("year", Integer.parseInt(String.format("20%02d", data[i * 16 + 5] & 0xFF)));
                                    sportMap.put("month", Integer.parseInt(String.format("%02d", data[i * 16 + 6] & 0xFF)));
                                    sportMap.put("day", Integer.parseInt(String.format("%02d", data[i * 16 + 7] & 0xFF)));
                                    sportMap.put("startHour", data[i * 16 + 8] & 0xFF);
                                    sportMap.put("startMin", data[i * 16 + 9] & 0xFF);
                                    sportMap.put("endHour", data[i * 16 + 10] & 0xFF);
                                    sportMap.put("endMin", data[i * 16 + 11] & 0xFF);
                                    sportMap.put("type", data[i * 16 + 12] & 0xFF);
                                    sportMap.put("step", Utils.bytesToInt(data, i * 16 + 13));
                                    sportMap.put("calorie",
                                            (float) (Math.round(Utils.bytesToFloat(data, i * 16 + 17) * 100.0F) / 100.0F));
                                    resultList.add(sportMap);
                                }
                                mListener.onReceive(data[2], true, resultList);
                                resultList.clear();
                                break;
                            }
                            // continuation packet with GPS points
                            byte[] coordinate = new byte[4];
                            int count = length / 16;
                            if (count > 0) {
                                for (int i = 0; i < count && i * 16 + 20 < data.length; i++) {
                                    System.arraycopy(data, i * 16 + 13, coordinate, 0, 4);
                                    double latitude = Utils.byteArrayToInt(coordinate) / GPS_PRECISION;
                                    System.arraycopy(data, i * 16 + 17, coordinate, 0, 4);
                                    double longitude = Utils.byteArrayToInt(coordinate) / GPS_PRECISION;
                                    // Each point becomes a pipe-separated string: year, month,
                                    // day, hour, minute, second, a 16-bit value from bytes +11 to
                                    // +12, latitude and longitude. The date bytes are formatted as
                                    // signed bytes.
                                    String point = String.format("20%02d", Byte.valueOf(data[i * 16 + 5])) + "|"
                                            + String.format("%02d", Byte.valueOf(data[i * 16 + 6])) + "|"
                                            + String.format("%02d", Byte.valueOf(data[i * 16 + 7])) + "|"
                                            + String.format("%02d", Byte.valueOf(data[i * 16 + 8])) + "|"
                                            + String.format("%02d", Byte.valueOf(data[i * 16 + 9])) + "|"
                                            + String.format("%02d", Byte.valueOf(data[i * 16 + 10])) + "|"
                                            + (data[i * 16 + 11] << 8 & 0xff00 | data[i * 16 + 12] & 0xff) + "|"
                                            + latitude + "|" + longitude;
                                    gpsList.add(point);
                                    iGPSNowIndex++;
                                    // When the announced total is reached, the record receives a
                                    // copy of gpsList and is reported. All GPS state then resets,
                                    // so the next -91 body is read as a new header or summary
                                    // list.
                                    if (iGPSNowIndex == iGPSNumber) {
                                        iGPSNowIndex = 0;
                                        iGPSNumber = 0;
                                        bIsHaveGPSData = false;
                                        if (sportRecord != null) {
                                            sportRecord.put("gpsList", new ArrayList<>(gpsList));
                                            mListener.onReceive(data[2], true, sportRecord);
                                        }
                                        gpsList.clear();
                                        sportRecord = null;
                                    }
                                }
                            }
                            break;
                        }
                        // A header needs a length of at least 49 and a body long enough for the
                        // fields up to index 46. Shorter bodies whose length is not a multiple of
                        // 16 fall through with no callback.
                        if (length >= 49 && data.length > 46) {
                            sportRecord = new HashMap<>();
                            // Header layout: type at 5, date and time at 6-11, four 4-byte totals
                            // at 12-27, three heart bytes at 28-30, three frequencies, three paces
                            // as big-endian 16-bit values at 31-42, and the point total at 43.
                            sportRecord.put("type", data[5] & 0xff);
                            sportRecord.put("year", Integer.parseInt(String.format("20%02d", data[6] & 0xff)));
                            sportRecord.put("month", Integer.parseInt(String.format("%02d", data[7] & 0xff)));
                            sportRecord.put("day", Integer.parseInt(String.format("%02d", data[8] & 0xff)));
                            sportRecord.put("hour", Integer.parseInt(String.format("%02d", data[9] & 0xff)));
                            sportRecord.put("minute", Integer.parseInt(String.format("%02d", data[10] & 0xff)));
                            sportRecord.put("second", Integer.parseInt(String.format("%02d", data[11] & 0xff)));
                            // Four-byte fields are read with Utils.bytesToInt, while two-byte
                            // fields are combined big-endian inline.
                            sportRecord.put("sportTime", Utils.bytesToInt(data, 12));
                            sportRecord.put("sportDistance", Utils.bytesToInt(data, 16));
                            sportRecord.put("sportCalorie", Utils.bytesToInt(data, 20));
                            sportRecord.put("sportStep", Utils.bytesToInt(data, 24));
                            sportRecord.put("maxHeart", data[28] & 0xff);
                            sportRecord.put("avgHeart", data[29] & 0xff);
                            sportRecord.put("minHeart", data[30] & 0xff);
                            sportRecord.put("maxFrequency", data[31] << 8 & 0xff00 | data[32] & 0xff);
                            sportRecord.put("avgFrequency", data[33] << 8 & 0xff00 | data[34] & 0xff);
                            sportRecord.put("minFrequency", data[35] << 8 & 0xff00 | data[36] & 0xff);
                            sportRecord.put("maxPace", data[37] << 8 & 0xff00 | data[38] & 0xff);
                            sportRecord.put("avgPace", data[39] << 8 & 0xff00 | data[40] & 0xff);
                            sportRecord.put("minPace", data[41] << 8 & 0xff00 | data[42] & 0xff);
                            sportRecord.put("gpsNumber", Utils.bytesToInt(data, 43));
                            // The point total at bytes 43-46 drives the multi-packet state. Zero
                            // or a negative value reports the record immediately, while a positive
                            // value keeps it pending until that many points have arrived.
                            iGPSNumber = Utils.bytesToInt(data, 43);
                            if (iGPSNumber <= 0) {
                                mListener.onReceive(data[2], true, sportRecord);
                                iGPSNowIndex = 0;
                                iGPSNumber = 0;
                                bIsHaveGPSData = false;
                                gpsList.clear();
                                sportRecord = null;
                            } else {
                                bIsHaveGPSData = true;
                                // Points can be packed after the 49-byte header in this same body.
                                // A length of 81 gives (81-49)/16 = 2 points at base offsets 49
                                // and 65, read with the same layout as a continuation.
                                int count = (length - 49) / 16;
                                if (count > 0) {
                                    int base = 49;
                                    byte[] coordinate = new byte[4];
                                    for (int i = 0; i < count && base + i * 16 + 20 < data.length; i++) {
                                        System.arraycopy(data, base + i * 16 + 13, coordinate, 0, 4);
                                        double latitude = Utils.byteArrayToInt(coordinate) / GPS_PRECISION;
                                        System.arraycopy(data, base + i * 16 + 17, coordinate, 0, 4);
                                        double longitude = Utils.byteArrayToInt(coordinate) / GPS_PRECISION;
                                        String point = String.format("20%02d", Byte.valueOf(data[base + i * 16 + 5]))
                                                + "|" + String.format("%02d", Byte.valueOf(data[base + i * 16 + 6]))
                                                + "|" + String.format("%02d", Byte.valueOf(data[base + i * 16 + 7]))
                                                + "|" + String.format("%02d", Byte.valueOf(data[base + i * 16 + 8]))
                                                + "|" + String.format("%02d", Byte.valueOf(data[base + i * 16 + 9]))
                                                + "|" + String.format("%02d", Byte.valueOf(data[base + i * 16 + 10]))
                                                + "|" + (data[base + i * 16 + 11] << 8 & 0xff00
                                                | data[base + i * 16 + 12] & 0xff) + "|" + latitude + "|" + longitude;
                                        gpsList.add(point);
                                        iGPSNowIndex++;
                                        if (iGPSNowIndex == iGPSNumber) {
                                            iGPSNowIndex = 0;
                                            iGPSNumber = 0;
                                            bIsHaveGPSData = false;
                                            if (sportRecord != null) {
                                                sportRecord.put("gpsList", new ArrayList<>(gpsList));
                                                mListener.onReceive(data[2], true, sportRecord);
                                            }
                                            gpsList.clear();
                                            sportRecord = null;
                                            // Leaves the loop once the track is complete, so no
                                            // further blocks are added to the state that was just
                                            // cleared.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // A header whose points have not all arrived ends without a callback. The
                        // record is reported by a later continuation body.
                        break;
                    }

                    case -89:
                        // Sub-command 0xA7 (-89) carries a single unsigned state byte at index 5,
                        // or gets an empty reply without it.
                        if (data.length >= 6) {
                            int state = data[5] & 0xFF;
                            mListener.onReceive(data[2], true, state);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;

                    // Sub-command 0xAB (-85) collects whichever fields are present: byte 5, byte
                    // 6, and an 8-byte value from index 7, which needs 13 bytes. They are passed
                    // as an array in that order.
                    case -85: {
                        List<Object> dataCollectionInfo = new ArrayList<>();
                        if (data.length >= 6) {
                            dataCollectionInfo.add(data[5] & 0xFF);
                        }
                        if (data.length >= 7) {
                            dataCollectionInfo.add(data[6] & 0xFF);
                        }
                        if (data.length >= 13) {
                            dataCollectionInfo.add(Utils.bytesToLong(data, 7));
                        }
                        // Only a body with no fields at all falls back to the empty reply. A
                        // 6-byte body therefore yields a one-element array.
                        if (dataCollectionInfo.isEmpty()) {
                            mListener.onReceive(data[2], true, "");
                        } else {
                            mListener.onReceive(data[2], true, dataCollectionInfo.toArray());
                        }
                        break;
                    }

                    case -84:
                        // Sub-command 0xAC (-84) carries a 4-byte mode at 5 and two floats at 9
                        // and 13, so it needs 17 bytes.
                        if (data.length >= 17) {
                            int heartRateMode = Utils.bytesToInt(data, 5);
                            float minHeartRate = Utils.readFloat(data, 9);
                            float maxHeartRate = Utils.readFloat(data, 13);
                            mListener.onReceive(data[2], true, heartRateMode, minHeartRate, maxHeartRate);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;

                    // Sub-command 0xAD (-83) carries blood pressure records, 8 bytes each from
                    // index 5: six date and time bytes, then the high and low values.
                    case -83: {
                        if (data.length <= 5) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }

                        int bloodPressureLength = ((data[3] << 8) & 0xFF00) | (data[4] & 0xFF);
                        if (bloodPressureLength == 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }

                        // Integer division drops any trailing partial record, so a length of 20
                        // gives 2 records. Unlike the heart and step cases, a remainder is not
                        // rejected.
                        int bloodPressureRecords = bloodPressureLength / 8;
                        if (bloodPressureRecords > 0) {
                            // Record i ends at index i*8+12, and the guard stops before a record
                            // the body does not fully hold.
                            for (int i = 0; i < bloodPressureRecords && i * 8 + 12 < data.length; i++) {
                                HashMap<String, Object> bloodMap = new HashMap<String, Object>();

                                // The same 20%02d round trip as in the heart case maps a year byte
                                // of 24 to 2024.
                                int year = Integer.parseInt(String.format("20%02d", data[i * 8 + 5] & 0xFF));
                                int month = Integer.parseInt(String.format("%02d", data[i * 8 + 6] & 0xFF));
                                int day = Integer.parseInt(String.format("%02d", data[i * 8 + 7] & 0xFF));
                                int hour = Integer.parseInt(String.format("%02d", data[i * 8 + 8] & 0xFF));
                                int minute = Integer.parseInt(String.format("%02d", data[i * 8 + 9] & 0xFF));
                                int second = Integer.parseInt(String.format("%02d", data[i * 8 + 10] & 0xFF));
                                int bloodPressureHigh = data[i * 8 + 11] & 0xFF;
                                int bloodPressureLow = data[i * 8 + 12] & 0xFF;

                                bloodMap.put("year", year);
                                bloodMap.put("month", month);
                                bloodMap.put("day", day);
                                bloodMap.put("hour", hour);
                                bloodMap.put("minute", minute);
                                bloodMap.put("second", second);
                                bloodMap.put("heightBlood", bloodPressureHigh);
                                bloodMap.put("minBlood", bloodPressureLow);

                                resultList.add(bloodMap);
                            }

                            // If the body held no complete record, the list stays empty and an
                            // empty reply is sent instead.
                            if (resultList.size() > 0) {
                                mListener.onReceive(data[2], true, resultList);
                                resultList.clear();
                            } else {
                                mListener.onReceive(data[2], true, "");
                            }
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;
                    }

                    // Sub-commands 0xB1 (-79) and 0xB4 (-76) report two unsigned bytes, 0xB2 (-78)
                    // reports one, and 0xB3 (-77) is a bare acknowledgment.
                    case -79:
                        if (data.length >= 7) {
                            int first = data[5] & 0xFF;
                            int second = data[6] & 0xFF;
                            mListener.onReceive(data[2], true, first, second);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;

                    case -78:
                        if (data.length >= 6) {
                            int value = data[5] & 0xFF;
                            mListener.onReceive(data[2], true, value);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;

                    case -77:
                        mListener.onReceive(data[2], true, "");
                        break;

                    case -76:
                        if (data.length >= 7) {
                            int first = data[5] & 0xFF;
                            int second = data[6] & 0xFF;
                            mListener.onReceive(data[2], true, first, second);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;

                    // Sub-command 0xB6 (-74) carries a swim record that may span packets. The
                    // first packet holds the summary at 5-34 with the posture count at 34, 3-byte
                    // posture entries from 39, and then 4-byte values. Whatever does not fit
                    // arrives in later packets, tracked by the counters and bIsHaveSportData.
                    case -74: {
                        if (data.length <= 5) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        if ((data[3] << 8 & 0xff00 | data[4] & 0xff) == 0) {
                            mListener.onReceive(data[2], true, "");
                            return;
                        }
                        // A pending record means this body is a continuation, with its entries
                        // starting at index 5.
                        if (bIsHaveSportData) {
                            // continuation packet of a swim record
                            if (iSportNumberCount == iSportNumberNumber && iSportPostureCount == iSportPostureNumber) {
                                mListener.onReceive(data[2], true, tempObject);
                                bIsHaveSportData = false;
                                break;
                            }
                            int postureRemaining = 0;
                            // Posture entries come first. postureRemaining is fixed before
                            // reading, so the 4-byte values below are expected after all
                            // outstanding posture entries. For example, 2 outstanding postures put
                            // the first value at 5 + 6 = 11.
                            if (iSportPostureCount < iSportPostureNumber) {
                                postureRemaining = iSportPostureNumber - iSportPostureCount;
                                List<Object> postureList = new ArrayList<>();
                                // Appends to the list stored by earlier packets, so postures
                                // accumulate across the whole record.
                                if (tempObject.containsKey("swimPostureList")) {
                                    postureList = (List<Object>) tempObject.get("swimPostureList");
                                }
                                for (int j = 0; j < postureRemaining; j++) {
                                    if (5 + j * 3 < data.length && 5 + j * 3 + 1 < data.length
                                            && 5 + j * 3 + 2 < data.length) {
                                        HashMap<String, Object> postureMap = new HashMap<>();
                                        int posture = data[5 + j * 3] & 0xff;
                                        // Each posture entry is an unsigned posture byte followed
                                        // by a big-endian 16-bit stroke count.
                                        int paddlingNumber = data[5 + j * 3 + 1] << 8 & 0xff00 | data[5 + j * 3 + 2] & 0xff;
                                        postureMap.put("posture", posture);
                                        postureMap.put("paddlingNumber", paddlingNumber);
                                        postureList.add(postureMap);
                                        tempObject.put("swimPostureList", postureList);
                                        iSportPostureCount++;
                                    } else {
                                        bIsHaveSportData = true;
                                    }
                                }
                            }
                            if (iSportNumberCount < iSportNumberNumber) {
                                int numberRemaining = iSportNumberNumber - iSportNumberCount;
                                List<Object> numberList = new ArrayList<>();
                                if (tempObject.containsKey("swimNumberList")) {
                                    numberList = (List<Object>) tempObject.get("swimNumberList");
                                }
                                for (int j = 0; j < numberRemaining; j++) {
                                    // Value j ends at index 5 + postureRemaining*3 + j*4 + 3,
                                    // which must lie inside the body.
                                    if (5 + postureRemaining * 3 + j * 4 + 3 < data.length) {
                                        numberList.add(Utils.bytesToInt(data, 5 + postureRemaining * 3 + j * 4));
                                        tempObject.put("swimNumberList", numberList);
                                        iSportNumberCount++;
                                    } else {
                                        bIsHaveSportData = true;
                                    }
                                }
                            }
                            // Reports tempObject once both totals are met. It is the shared map
                            // cleared when the next record starts, so a listener that keeps it
                            // must copy it.
                            if (iSportNumberCount == iSportNumberNumber && iSportPostureCount == iSportPostureNumber) {
                                mListener.onReceive(data[2], true, tempObject);
                                bIsHaveSportData = false;
                            }
                            break;
                        }
                        // Start of a new record: the previous record's map and counters are
                        // discarded before the summary is read.
                        tempObject.clear();
                        iSportPostureNumber = 0;
                        iSportNumberNumber = 0;
                        iSportPostureCount = 0;
                        iSportNumberCount = 0;
                        int swimType = data[5] & 0xff;
                        tempObject.put("swimType", swimType);
                        // Date and time bytes are stored as received, without adding 2000 to the
                        // year as the other handlers do.
                        int swimYear = data[6] & 0xff;
                        tempObject.put("swimYear", swimYear);
                        int swimMonth = data[7] & 0xff;
                        tempObject.put("swimMonth", swimMonth);
                        int swimDay = data[8] & 0xff;
                        tempObject.put("swimDay", swimDay);
                        int swimHour = data[9] & 0xff;
                        tempObject.put("swimHour", swimHour);
                        int swimMinute = data[10] & 0xff;
                        tempObject.put("swimMinute", swimMinute);
                        int swimSecond = data[11] & 0xff;
                        tempObject.put("swimSecond", swimSecond);
                        int swimTime = Utils.bytesToInt(data, 12);
                        tempObject.put("swimTime", swimTime);
                        int swimCalorie = Utils.bytesToInt(data, 16);
                        tempObject.put("swimCalorie", swimCalorie);
                        // Two-byte fields are big-endian, and four-byte fields go through
                        // Utils.bytesToInt. Bytes 35-38 lie between the posture count and the
                        // first entry and are not read.
                        int swimLength = data[20] << 8 & 0xff00 | data[21] & 0xff;
                        tempObject.put("swimLength", swimLength);
                        int swimNumber = data[22] << 8 & 0xff00 | data[23] & 0xff;
                        tempObject.put("swimNumber", swimNumber);
                        // The number total and the posture total become the targets the counters
                        // must reach before the record is reported.
                        iSportNumberNumber = swimNumber;
                        int swimSwolf = Utils.bytesToInt(data, 24);
                        tempObject.put("swimSwolf", swimSwolf);
                        int swimMaxPace = data[28] << 8 & 0xff00 | data[29] & 0xff;
                        tempObject.put("swimMaxPace", swimMaxPace);
                        int swimAvgPace = data[30] << 8 & 0xff00 | data[31] & 0xff;
                        tempObject.put("swimAvgPace", swimAvgPace);
                        int swimMinPace = data[32] << 8 & 0xff00 | data[33] & 0xff;
                        tempObject.put("swimMinPace", swimMinPace);
                        int swimPosture = data[34] & 0xff;
                        tempObject.put("swimPosture", swimPosture);
                        iSportPostureNumber = swimPosture;
                        List<Object> postureList = new ArrayList<>();
                        // Each posture entry that fits is counted. One that does not fit sets the
                        // pending flag, and later packets continue the list from
                        // iSportPostureCount.
                        for (int j = 0; j < swimPosture; j++) {
                            HashMap<String, Object> postureMap = new HashMap<>();
                            if (39 + j * 3 < data.length && 39 + j * 3 + 1 < data.length
                                    && 39 + j * 3 + 2 < data.length) {
                                byte posture = data[39 + j * 3];
                                int paddlingNumber = data[39 + j * 3 + 1] << 8 & 0xff00 | data[39 + j * 3 + 2] & 0xff;
                                postureMap.put("posture", (int) posture);
                                postureMap.put("paddlingNumber", paddlingNumber);
                                postureList.add(postureMap);
                                tempObject.put("swimPostureList", postureList);
                                iSportPostureCount++;
                            } else {
                                bIsHaveSportData = true;
                            }
                        }
                        List<Object> numberList = new ArrayList<>();
                        for (int j = 0; j < swimNumber; j++) {
                            // Values start right after all declared posture entries, so 3 postures
                            // put value 0 at 39 + 9 = 48.
                            if (39 + swimPosture * 3 + j * 4 + 3 < data.length) {
                                numberList.add(Utils.bytesToInt(data, 39 + swimPosture * 3 + j * 4));
                                tempObject.put("swimNumberList", numberList);
                                iSportNumberCount++;
                            } else {
                                bIsHaveSportData = true;
                            }
                        }
                        // If everything fitted in one packet, the record is reported at once.
                        // Otherwise bIsHaveSportData stays set for the continuation branch above.
                        if (iSportNumberCount == iSportNumberNumber && iSportPostureCount == iSportPostureNumber) {
                            mListener.onReceive(data[2], true, tempObject);
                            bIsHaveSportData = false;
                        }
                        break;
                    }

                    // Sub-command 0xB7 (-73) carries 18-byte sport summaries that add start and
                    // end seconds to the 16-byte layout. They are reported under code -91, so
                    // listeners receive them like the 0xA5 summary list.
                    case -73: {
                        int cmd = -91;
                        int recordSize = 18;
                        if (data.length <= 5) {
                            mListener.onReceive(cmd, true, "");
                            return;
                        }
                        int length = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        if (length == 0) {
                            mListener.onReceive(cmd, true, "");
                            return;
                        }
                        // length / 18 records, each lying fully inside the body, since record i
                        // ends at i*18+22. A length of 36 gives two records, starting at 5 and 23.
                        int count = length / recordSize;
                        for (int i = 0; i < count && i * recordSize + 22 < data.length; i++) {
                            HashMap<String, Object> sportMap = new HashMap<>();
                            sportMap.put("year", Integer.parseInt(String.format("20%02d", data[i * recordSize + 5] & 0xFF)));
                            sportMap.put("month", Integer.parseInt(String.format("%02d", data[i * recordSize + 6] & 0xFF)));
                            sportMap.put("day", Integer.parseInt(String.format("%02d", data[i * recordSize + 7] & 0xFF)));
                            sportMap.put("startHour", data[i * recordSize + 8] & 0xFF);
                            sportMap.put("startMin", data[i * recordSize + 9] & 0xFF);
                            sportMap.put("startSec", data[i * recordSize + 10] & 0xFF);
                            sportMap.put("endHour", data[i * recordSize + 11] & 0xFF);
                            sportMap.put("endMin", data[i * recordSize + 12] & 0xFF);
                            sportMap.put("endSec", data[i * recordSize + 13] & 0xFF);
                            sportMap.put("type", data[i * recordSize + 14] & 0xFF);
                            sportMap.put("step", Utils.bytesToInt(data, i * recordSize + 15));
                            sportMap.put("calorie",
                                    (float) (Math.round(Utils.bytesToFloat(data, i * recordSize + 19) * 100.0F) / 100.0F));
                            resultList.add(sportMap);
                        }
                        mListener.onReceive(cmd, true, resultList);
                        resultList.clear();
                        break;
                    }

                    // Sub-command 0xBA (-70) carries multi-packet binary sport records, handled on
                    // the raw frame.
                    case -70:
                        parseSportData(rawData, mListener);
                        break;

                    // Sub-command 0xBB (-69) carries a date at 5-7 and, when the body reaches 56
                    // bytes, 48 values copied from index 8. The code is built from raw offsets 8
                    // and 10.
                    case -69: {
                        int cmd = 0x1000000 | (rawData[8] << 16 & 0x00ff0000) | (rawData[10] << 8 & 0x0000ff00);
                        if (data.length >= 8) {
                            int year = (data[5] & 0xFF) + 2000;
                            int month = data[6] & 0xFF;
                            int day = data[7] & 0xFF;
                            if (data.length >= 56) {
                                byte[] values = new byte[48];
                                System.arraycopy(data, 8, values, 0, values.length);
                                mListener.onReceive(cmd, true, year, month, day, values);
                                break;
                            }
                            // Without the 48-byte block the date is still reported, with null in
                            // its place. A body too short for the date reports four nulls.
                            mListener.onReceive(cmd, true, year, month, day, null);
                            break;
                        }
                        mListener.onReceive(cmd, true, null, null, null, null);
                        break;
                    }

                    default:
                        break;
                }
                break;

            // Group 11 mirrors the -79 and -78 replies of group 10 but sends nothing when the body
            // is too short. Other sub-commands are acknowledged.
            case 11:
                switch (data[2]) {
                    case -79:
                        if (data.length >= 7) {
                            int first = data[5] & 0xFF;
                            int second = data[6] & 0xFF;
                            mListener.onReceive(data[2], true, first, second);
                        }
                        break;
                    case -78:
                        if (data.length >= 6) {
                            int value = data[5] & 0xFF;
                            mListener.onReceive(data[2], true, value);
                        }
                        break;
                    default:
                        mListener.onReceive(data[2], true, "");
                        break;
                }
                break;

            // In group 12, sub-commands 0xC7 (-57) and 0xCC (-52) report the signed byte, and
            // every other sub-command reports the composite code.
            case 12:
                switch (data[2]) {
                    case -57:
                    case -52:
                        mListener.onReceive(data[2], true, "");
                        break;
                    default: {
                        int cmd = 0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00);
                        // Switching on data[2] & 0xFF compares unsigned values. 206 is the byte
                        // 0xCE, which the signed switch above sees as -50.
                        switch (data[2] & 0xFF) {
                            case 206:
                                if (data.length >= 6) {
                                    // Any non-zero byte at 5 means true.
                                    mListener.onReceive(cmd, true, data[5] != 0);
                                    break;
                                }
                                // Without a status byte, a one-element array holding null is
                                // passed.
                                mListener.onReceive(cmd, true, new Object[]{null});
                                break;
                            default:
                                mListener.onReceive(cmd, true, "");
                                break;
                        }
                        break;
                    }
                }
                break;

            // Group 13 is playback control sent by the device. Sub-commands 4 and 5 both send
            // play/pause, 6 sends previous and 7 sends next. Each of 1-7 is acknowledged with its
            // composite code, and other sub-commands are ignored.
            case 13:
                switch (data[2]) {
                    case 1:
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    case 2:
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    case 3:
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    case 4:
                        // The key press is dispatched before the listener is told, so playback has
                        // already been asked to toggle when onReceive runs.
                        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    case 5:
                        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    case 6:
                        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    case 7:
                        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
                        mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, "");
                        break;
                    default:
                        break;
                }
                break;

            case 14:
                mListener.onReceive(data[2], true, "");
                break;

            case 15:
                mListener.onReceive(data[2], true, "");
                break;

            case 20:
                switch (data[2]) {
                    // Sub-command 2 builds a list that grows with the body: signed byte 5, an int
                    // at 6 and a flag at 10 (11 bytes), then an unsigned int at 11 (15 bytes),
                    // byte 15 (16 bytes) and a 24-bit value at 16 (19 bytes).
                    case 0x02: {
                        if (data.length >= 11) {
                            List<Object> result = new ArrayList<>();
                            result.add((int) data[5]);
                            result.add(ByteWriter.Reader.readInt(data, 6));
                            // The flag is true only for a byte of exactly 1.
                            result.add(data[10] == 1);
                            if (data.length >= 15) {
                                result.add(ByteWriter.Reader.readUnsignedInt(data, 11));
                            }
                            if (data.length >= 16) {
                                result.add(data[15] & 0xFF);
                            }
                            if (data.length >= 19) {
                                result.add(ByteWriter.Reader.readInt24(data, 16));
                            }
                            mListener.onReceive(data[2], true, result.toArray());
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;
                    }
                    case 0x04: {
                        if (data.length >= 10) {
                            // Two big-endian 16-bit values at 5-6 and 7-8, and a flag that is true
                            // only when byte 9 equals 1.
                            int second = data[5] << 8 & 0xFF00 | data[6] & 0xFF;
                            int third = data[7] << 8 & 0xFF00 | data[8] & 0xFF;
                            boolean fourth = data[9] == 1;
                            mListener.onReceive(data[2], true, second, third, fourth);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;
                    }
                    case 0x06: {
                        if (data.length >= 10) {
                            // Byte 5 stays signed, and bytes 6-9 form a big-endian 32-bit value,
                            // so 0x00 0x00 0x01 0x00 gives 256.
                            int second = data[5];
                            int third = (data[6] << 24 & 0xFF000000) | (data[7] << 16 & 0x00FF0000) | (data[8] << 8 & 0x0000FF00) | (data[9] & 0x000000FF);
                            mListener.onReceive(data[2], true, second, third);
                        } else {
                            mListener.onReceive(data[2], true, "");
                        }
                        break;
                    }
                    // Other group-20 sub-commands produce no callback.
                    default:
                        break;
                }
                break;

            // Group 21 acknowledges only sub-command 1.
            case 21:
                switch (data[2]) {
                    case 0x01:
                        mListener.onReceive(data[2], true, "");
                        break;
                    default:
                        break;
                }
                break;

            case 22:
                // Group 22 (0x16) is clock dial management, parsed from the unpacked body.
                parseClockDial(data, mListener);
                break;

            case 25:
                // Group 25 is handled on the raw frame, like group 4.
                parseWatchStatus(rawData, mListener);
                break;

            default:
                // Unknown groups forward the body after its 5-byte head as a new byte array, so a
                // 10-byte body yields a 5-byte copy.
                if (data.length > 5) {
                    byte[] data_b = new byte[data.length - 5];
                    System.arraycopy(data, 5, data_b, 0, data_b.length);
                    mListener.onReceive(data[2], true, new Object[]{data_b});
                } else {
                    mListener.onReceive(data[2], true, "");
                }
                break;
        }
    }

    // ==================== Device Related Parsing ====================

    /**
     * Parse device related information commands
     * @param data Raw command byte array
     * @param mListener Callback listener
     */
    private void parseDeviceInfo(byte[] data, IReceiveListener mListener) {
        // Device info replies. Sub-commands 17 and 19 report the raw sub-command byte, 25, 27 and
        // 29 report the composite code, and 20 and 21 only save values.
        switch (data[2]) {
            case 17:
                // Sub-command 17 reports one byte kept signed, so 0xFF arrives as -1.
                if (data.length >= 6) {
                    byte deviceInfo = data[5];
                    mListener.onReceive(data[2], true, (int) deviceInfo);
                } else {
                    mListener.onReceive(data[2], true, "");
                }
                break;

            case 19:
                if (data.length >= 12) {
                    // The version string is built from the bytes as signed values, while the saved
                    // code masks them. Bytes 1, 2 and 3 give "v1.2.3" and the code 0x010203 =
                    // 66051.
                    String fw_version = "v" + data[5] + "." + data[6] + "." + data[7];
                    byte bt_mode = data[8];
                    // A 24-bit big-endian value from bytes 9-11.
                    int symbol = (data[9] << 16 & 0x00ff0000) | (data[10] << 8 & 0x0000ff00) | (data[11] & 0x000000ff);
                    Utils.saveFirmwareInfo((data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF, bt_mode, symbol);
                    // The font version is optional. A body of 16 bytes or more saves a 32-bit code
                    // and adds a four-part string to the callback. Otherwise -1 is saved and the
                    // callback carries one argument fewer.
                    if (data.length >= 16) {
                        String font_version = "v" + data[12] + "." + data[13] + "." + data[14] + "." + data[15];
                        long font_version_code = (data[12] & 0xFF) << 24 | (data[13] & 0xFF) << 16 | (data[14] & 0xFF) << 8 | data[15] & 0xFF;
                        Utils.saveFontVersion(font_version_code);
                        mListener.onReceive(data[2], true, fw_version, (int) bt_mode, symbol, font_version);
                    } else {
                        Utils.saveFontVersion(-1L);
                        mListener.onReceive(data[2], true, fw_version, (int) bt_mode, symbol);
                    }
                } else {
                    // Short replies save -1 for all three firmware values.
                    Utils.saveFirmwareInfo(-1, -1, -1);
                    mListener.onReceive(data[2], true, "");
                }
                break;

            case 20:
                // Sub-command 20 only resets the saved capabilities to -1 and sends no callback.
                Utils.saveDefaultMtu(-1);
                Utils.saveGpsType(-1);
                Utils.saveWeatherProto(-1);
                Utils.saveFlashTransmitMode(-1);
                break;

            case 21: {
                int mtu = -1;
                int gpsType = -1;
                int weatherNetwork = -1;
                int flashDelTime = -1;
                // Each field is read only when present, and missing ones stay -1. The MTU is
                // big-endian at 6-7, so 0x00 0xF7 gives 247. Byte 5 is not read.
                if (data.length > 7) {
                    mtu = (data[6] << 8 & 0x0000FF00) | (data[7] & 0x000000FF);
                }
                if (data.length > 8) {
                    gpsType = data[8] & 0xFF;
                }
                if (data.length > 9) {
                    weatherNetwork = data[9] & 0xFF;
                }
                if (data.length > 10) {
                    flashDelTime = data[10] & 0xFF;
                }
                // All four values are saved even when they are -1, overwriting values from an
                // earlier reply.
                Utils.saveDefaultMtu(mtu);
                Utils.saveGpsType(gpsType);
                Utils.saveWeatherProto(weatherNetwork);
                Utils.saveFlashTransmitMode(flashDelTime);
                Log.v("KCT", "DeviceDefaultMtu=" + mtu + ", GPS Type=" + gpsType + ", WeatherProto=" + weatherNetwork + ", FlashTransmitMode=" + flashDelTime);
                break;
            }

            case 25: {
                int second = -1;
                short third = -1;
                short fourth = -1;
                // An unsigned 16-bit value at 5 and two signed 16-bit values at 7 and 9, read with
                // ByteWriter.Reader. A body under 11 bytes reports -1 for all three.
                if (data.length >= 11) {
                    second = ByteWriter.Reader.readUnsignedShort(data, 5);
                    third = ByteWriter.Reader.readShort(data, 7);
                    fourth = ByteWriter.Reader.readShort(data, 9);
                }
                mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, second, (int) third, (int) fourth);
                break;
            }

            case 27:
            case 29: {
                // Sub-commands 27 and 29 share this path. The flag is true only when byte 5 is
                // exactly 1.
                boolean tag = false;
                if (data.length >= 6) {
                    tag = data[5] == 1;
                }
                mListener.onReceive(0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00), true, tag);
                break;
            }

            default:
                break;
        }
    }

    // ==================== Platform Specific Methods ====================

    /**
     * Send a media key press (down and up) to the audio service
     * @param context Application context
     * @param keyCode Key code to send (e.g., KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
     */
    private void sendMediaKey(Context context, int keyCode) {
        // Both events share one timestamp. changeAction copies the down event and changes only the
        // action, which gives a complete press and release.
        final long eventTime = SystemClock.uptimeMillis();
        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
        dispatchMediaKeyEvent(context, downEvent);

        KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
        dispatchMediaKeyEvent(context, upEvent);
    }

    /**
     * Dispatch media key event to audio service
     * @param context Application context
     * @param downEvent Key event to dispatch
     */
    private void dispatchMediaKeyEvent(Context context, KeyEvent downEvent) {
        // AudioManager.dispatchMediaKeyEvent exists from API 19 (KITKAT). Older systems only log,
        // so the key is never sent there.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (null != am) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.dispatchMediaKeyEvent(downEvent);
            } else {
                Log.w(TAG, "dispatchMediaKeyToAudioService failure: android api 18 not supported");
            }
        }
    }

    /**
     * Parse device status commands (main command 4)
     * @param data Raw command byte array
     * @param mListener Callback listener
     */
    private void parseDeviceStatus(byte[] data, IReceiveListener mListener) {
        // Works on the raw frame: the sub-command sits at raw offset 10 and the payload starts at
        // 13.
        byte subCommand = data[10];
        int commandType = subCommand & 0xFF;
        // Composite code from raw offsets 8 and 10. Group 4 with sub-command 0x52 gives
        // 0x01045200.
        int cmd = 0x1000000 | (data[8] << 16 & 0x00ff0000) | (data[10] << 8 & 0x0000ff00);

        switch (commandType) {
            case 21:
                mListener.onReceive(cmd, true, "");
                break;

            // Sub-command 65 reports two signed payload bytes at 13 and 14. Sub-commands 65
            // through 80 use the plain sub-command byte as their code rather than the composite
            // one.
            case 65:
                if (data.length >= 15) {
                    byte modeFlash = data[13];
                    byte brightness = data[14];
                    mListener.onReceive(subCommand, true, (int) modeFlash, (int) brightness);
                } else {
                    mListener.onReceive(subCommand, true, "");
                }
                break;

            case 67:
            case 69:
                if (data.length >= 14) {
                    // Sub-commands 67 and 69 report payload byte 13, unsigned.
                    mListener.onReceive(subCommand, true, data[13] & 0xFF);
                } else {
                    mListener.onReceive(subCommand, true, "");
                }
                break;

            case 70:
            case 71:
            case 72:
                mListener.onReceive(subCommand, true, "");
                break;

            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
                mListener.onReceive(subCommand, true, "");
                break;

            case 78:
                mListener.onReceive(subCommand, true, "");
                break;

            case 79:
            case 80:
                mListener.onReceive(subCommand, true, "");
                break;

            case 81:
                // Sub-command 81 replaces its own byte in the code with 0x52, so the listener sees
                // the same code as for sub-command 82. Sub-commands 83 and 85 do the same with
                // 0x54 and 0x56.
                mListener.onReceive(cmd & ~0xff00 | 0x5200, true, "");
                break;

            case 82:
                if (data.length > 13) {
                    // Everything from offset 13 on is the payload, converted with
                    // Utils.bytesToString. A frame of 13 bytes or fewer gives an empty string.
                    byte[] mData = new byte[data.length - 13];
                    System.arraycopy(data, 13, mData, 0, mData.length);
                    String nameMusic = Utils.bytesToString(mData);
                    mListener.onReceive(cmd, true, nameMusic);
                } else {
                    mListener.onReceive(cmd, true, "");
                }
                break;

            case 83:
                mListener.onReceive(cmd & ~0xff00 | 0x5400, true, "");
                break;

            case 84:
                // Needs more than 17 bytes. It reports byte 13 and bytes 14-16 joined with dots,
                // so 1, 2 and 3 give "1.2.3".
                if (data.length > 17) {
                    int version = data[13] & 0xFF;
                    String millis = (data[14] & 0xFF) + "." + (data[15] & 0xFF) + "." + (data[16] & 0xFF);
                    mListener.onReceive(cmd, true, version, millis);
                } else {
                    mListener.onReceive(cmd, true, "");
                }
                break;

            case 85:
                mListener.onReceive(cmd & ~0xff00 | 0x5600, true, true);
                break;

            case 86:
                if (data.length >= 14) {
                    // Any non-zero byte at 13 means true. Without it, a one-element array holding
                    // null is passed.
                    boolean isPlay = data[13] != 0;
                    mListener.onReceive(cmd, true, isPlay);
                } else {
                    mListener.onReceive(cmd, true, new Object[]{null});
                }
                break;

            default:
                // Unlisted sub-commands are acknowledged with the composite code.
                mListener.onReceive(cmd, true, "");
                break;
        }
    }

    /**
     * Collects the packets of a multi-packet sport data transfer
     */
    private static class PacketAssembler {

        /**
         * Single packet containing part of the sport data
         */
        private static class Packet {
            /** Header length of a packet */
            public static final int HEADER_LENGTH = 13;

            /** Type byte following the header */
            public final int type;
            /** Data after the header */
            public final byte[] payload;

            /**
             * Create a packet from byte array
             * @param type Type byte
             * @param packet Raw packet data
             * @param offset Offset into packet data
             */
            public Packet(int type, byte[] packet, int offset) {
                // The payload is everything from offset to the end of the array.
                this(type, packet, offset, packet.length - offset);
            }

            /**
             * Create a packet with specific offset and length
             * @param type Type byte
             * @param packet Raw packet data
             * @param offset Offset into packet data
             * @param length Length of payload
             */
            public Packet(int type, byte[] packet, int offset, int length) {
                this.type = type;
                // The array is shared when the whole range is used, and copied otherwise. The
                // assembler always passes offset 13, so its packets are copied.
                if (offset == 0 && length == packet.length) {
                    payload = packet;
                } else {
                    payload = new byte[length];
                    System.arraycopy(packet, offset, payload, 0, payload.length);
                }
            }
        }

        /**
         * Holds the payloads of one sport record in arrival order, from the packet whose type byte
         * is 0xAA up to the packet that closes the record.
         */
        private static class SportParser {
            private final List<Packet> packets = new ArrayList<>();

            /**
             * Empty payloads are skipped. Frames of 13 bytes or fewer never get here, because the
             * assembler treats them as closers.
             */
            public void addPacket(Packet packet) {
                if (packet.payload.length > 0) {
                    this.packets.add(packet);
                }
            }

            /**
             * Joins all payloads into one array and parses it. It returns null when the total is
             * under 58 bytes or when parsing throws, for example on an index past the end of a
             * truncated record.
             */
            private HashMap<String, Object> buildSportMap() {
                int total = 0;
                for (Packet packet : this.packets) {
                    total += packet.payload.length;
                }
                if (total < SPORT_DATA_MIN_SIZE) {
                    return null;
                }

                // Copies in arrival order, so a record split across packets is rebuilt as one
                // contiguous buffer.
                byte[] mData = new byte[total];
                int offset = 0;
                for (int i = 0; i < this.packets.size(); i++) {
                    Packet packet = this.packets.get(i);
                    System.arraycopy(packet.payload, 0, mData, offset, packet.payload.length);
                    offset += packet.payload.length;
                }

                try {
                    return this.parseSport(mData);
                } catch (Exception e) {
                    Log.w(TAG, "parse Sport", e);
                    return null;
                }
            }

            /**
             * Walks the buffer as a series of blocks, each led by one type byte. The 0xAA block is
             * the summary header and sets the expected totals. Blocks 176-182 each carry up to 255
             * samples of one series and may repeat, appending to the same list. At the end, each
             * list's size must equal the header's total or the record is rejected.
             */
            private HashMap<String, Object> parseSport(byte[] data) {
                HashMap<String, Object> result = new HashMap<>();
                int offset = 0, maxHeart;
                List<HashMap<String, Object>> gps = null, kilometerSign = null, steps = null, heartRates = null, swimDetails = null, frequencies = null, paces = null;
                long gpsTotal = 0L, kilometerSignTotal = 0L, stepsTotal = 0L, heartRatesTotal = 0L, swimDetailsTotal = 0L, frequencyTotal = 0L, paceTotal = 0L;
                // A do-while loop reads at least one block, which is why buildSportMap refuses
                // buffers smaller than the header.
                do {
                    int type = data[offset] & 0xFF;
                    offset++;
                    switch (type) {
                        // Header layout after the type byte: version, sport type, six date and
                        // time bytes, four 32-bit totals, three heart bytes, six 16-bit frequency
                        // and pace values, two altitudes, then the series totals. That makes 58
                        // bytes for version 0 and 66 for version 1.
                        case SPORT_HEADER: {
                            int version = data[offset] & 0xFF;
                            int dataLength;
                            switch (version) {
                                case DATA_VERSION_1:
                                    dataLength = SPORT_DATA_LENGTH_V1;
                                    break;
                                case DATA_VERSION_2:
                                    dataLength = SPORT_DATA_LENGTH_V2;
                                    break;
                                default:
                                    Log.w(TAG, "parse Sport: data version (" + version + ") unsupported");
                                    // An unsupported version byte abandons the whole record.
                                    return null;
                            }
                            if (data.length < dataLength) {
                                Log.w(TAG, "parse Sport: invalid length");
                                return null;
                            }
                            offset++;
                            int sportType = data[offset] & 0xFF;
                            offset++;
                            int year = data[offset] & 0xFF;
                            offset++;
                            int month = data[offset] & 0xFF;
                            offset++;
                            int day = data[offset] & 0xFF;
                            offset++;
                            int hour = data[offset] & 0xFF;
                            offset++;
                            int minute = data[offset] & 0xFF;
                            offset++;
                            int second = data[offset] & 0xFF;
                            offset++;
                            // Unsigned 32-bit fields are held in long variables, and unsigned
                            // 16-bit fields in int.
                            long sportTime = ByteWriter.Reader.readUnsignedInt(data, offset);
                            offset += 4;
                            long sportDistance = ByteWriter.Reader.readUnsignedInt(data, offset);
                            offset += 4;
                            long sportCalorie = ByteWriter.Reader.readUnsignedInt(data, offset);
                            offset += 4;
                            long sportStep = ByteWriter.Reader.readUnsignedInt(data, offset);
                            offset += 4;
                            // The same numbers are also reported under swim names: steps as
                            // paddlingNumber, and the three frequencies as swimLength, swimSwolf
                            // and posture.
                            long paddlingNumber = sportStep;
                            maxHeart = data[offset] & 0xFF;
                            offset++;
                            int avgHeart = data[offset] & 0xFF;
                            offset++;
                            int minHeart = data[offset] & 0xFF;
                            offset++;
                            int maxSwimFrequency = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int swimLength = maxSwimFrequency;
                            int avgSwimFrequency = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int swimSwolf = avgSwimFrequency;
                            int minSwimFrequency = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int posture = minSwimFrequency;
                            int maxSwimPace = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int avgSwimPace = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int minSwimPace = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int startAltitude = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            int endAltitude = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            long gpsNumber = ByteWriter.Reader.readUnsignedInt(data, offset);
                            offset += 4;
                            // The totals kept here are compared with the sample lists after the
                            // loop.
                            gpsTotal = gpsNumber;
                            int kilometerSignNumber = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            kilometerSignTotal = kilometerSignNumber;
                            int stepsNumber = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            stepsTotal = stepsNumber;
                            long heartRatesNumber = ByteWriter.Reader.readUnsignedInt(data, offset);
                            offset += 4;
                            heartRatesTotal = heartRatesNumber;
                            int swimDetailsNumber = ByteWriter.Reader.readUnsignedShort(data, offset);
                            offset += 2;
                            swimDetailsTotal = swimDetailsNumber;
                            // Only version 1 headers carry the frequency and pace totals. For
                            // version 0 they stay 0, so those lists must be absent.
                            if (version >= DATA_VERSION_2) {
                                frequencyTotal = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                result.put("frequencyNumber", frequencyTotal);
                                paceTotal = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                result.put("paceNumber", paceTotal);
                            }
                            result.put("type", sportType);
                            result.put("year", 2000 + year);
                            result.put("month", month);
                            result.put("day", day);
                            result.put("hour", hour);
                            result.put("minute", minute);
                            result.put("second", second);
                            // The year byte is offset by 2000 before conversion, so 24 becomes
                            // 2024.
                            result.put("timestamp", Utils.toTimestamp(2000 + year, month, day, hour, minute, second));
                            result.put("sportTime", sportTime);
                            result.put("sportDistance", sportDistance);
                            result.put("sportCalorie", sportCalorie);
                            result.put("sportStep", sportStep);
                            result.put("maxHeart", maxHeart);
                            result.put("avgHeart", avgHeart);
                            result.put("minHeart", minHeart);
                            result.put("maxFrequency", maxSwimFrequency);
                            result.put("avgFrequency", avgSwimFrequency);
                            result.put("minFrequency", minSwimFrequency);
                            result.put("maxPace", maxSwimPace);
                            result.put("avgPace", avgSwimPace);
                            result.put("minPace", minSwimPace);
                            result.put("startAltitude", startAltitude);
                            result.put("endAltitude", endAltitude);
                            result.put("gpsNumber", gpsNumber);
                            result.put("kilometerSignNumber", kilometerSignNumber);
                            result.put("stepsNumber", stepsNumber);
                            result.put("heartRateNumber", heartRatesNumber);
                            result.put("paddlingNumber", paddlingNumber);
                            result.put("swimLength", swimLength);
                            result.put("swimSwolf", swimSwolf);
                            result.put("posture", posture);
                            result.put("swimDetailNumber", swimDetailsNumber);
                            break;
                        }
                        // Block 176 holds GPS: a count byte and, when it is non-zero, a 32-bit
                        // base time converted by Utils.toCalendar, then 11 bytes per point (a
                        // 1-byte second delta, latitude and longitude as int millionths, and a
                        // 16-bit altitude).
                        case 176: {
                            int gpsCount = data[offset] & 0xFF;
                            offset++;
                            if (gpsCount > 0) {
                                long gpsTimeOffset = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                Calendar calendar = Utils.toCalendar(gpsTimeOffset);
                                for (int i = 0; i < gpsCount; i++) {
                                    int timeOffset = data[offset] & 0xFF;
                                    offset++;
                                    int latitude = ByteWriter.Reader.readInt(data, offset);
                                    offset += 4;
                                    double lat = latitude / GPS_PRECISION;
                                    int longitude = ByteWriter.Reader.readInt(data, offset);
                                    offset += 4;
                                    double lng = longitude / GPS_PRECISION;
                                    int altitude = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    // Deltas accumulate on one Calendar, so base T with deltas 0,
                                    // 5 and 5 gives T, T+5 and T+10.
                                    calendar.add(Calendar.SECOND, timeOffset);
                                    HashMap<String, Object> gpsPointMap = new HashMap<>();
                                    gpsPointMap.put("timestamp", calendar.getTimeInMillis() / 1000);
                                    gpsPointMap.put("latitude", lat);
                                    gpsPointMap.put("longitude", lng);
                                    gpsPointMap.put("altitude", altitude);
                                    if (null == gps) {
                                        gps = new ArrayList<>();
                                    }
                                    gps.add(gpsPointMap);
                                }
                            }
                            break;
                        }
                        // Block 177 holds kilometer signs. After the count, 4 bytes are skipped,
                        // then each sign takes 16 bytes with its own absolute time, coordinates
                        // and steps. No deltas are added.
                        case 177: {
                            int kilometerSignCount = data[offset] & 0xFF;
                            offset++;
                            if (kilometerSignCount > 0) {
                                offset += 4;
                                for (int j = 0; j < kilometerSignCount; j++) {
                                    long signTimeOffset = ByteWriter.Reader.readUnsignedInt(data, offset);
                                    offset += 4;
                                    int lat = ByteWriter.Reader.readInt(data, offset);
                                    offset += 4;
                                    double signLat = lat / GPS_PRECISION;
                                    int lng = ByteWriter.Reader.readInt(data, offset);
                                    offset += 4;
                                    double signLng = lng / GPS_PRECISION;
                                    long signSteps = ByteWriter.Reader.readUnsignedInt(data, offset);
                                    offset += 4;
                                    Calendar signTime = Utils.toCalendar(signTimeOffset);
                                    HashMap<String, Object> signMap = new HashMap<>();
                                    signMap.put("timestamp", signTime.getTimeInMillis() / 1000);
                                    signMap.put("latitude", signLat);
                                    signMap.put("longitude", signLng);
                                    signMap.put("steps", signSteps);
                                    if (null == kilometerSign) {
                                        kilometerSign = new ArrayList<>();
                                    }
                                    kilometerSign.add(signMap);
                                }
                            }
                            break;
                        }
                        // Block 178 holds step details: a base time, then 9 bytes per entry (a
                        // second delta, steps and distance).
                        case 178: {
                            int stepsCount = data[offset] & 0xFF;
                            offset++;
                            if (stepsCount > 0) {
                                long timeOffset2 = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                Calendar stepsTimeOffset = Utils.toCalendar(timeOffset2);
                                for (int j = 0; j < stepsCount; j++) {
                                    int timeOffset = data[offset] & 0xFF;
                                    offset++;
                                    long stepDetailSteps = ByteWriter.Reader.readUnsignedInt(data, offset);
                                    offset += 4;
                                    long stepDetailDistance = ByteWriter.Reader.readUnsignedInt(data, offset);
                                    offset += 4;
                                    stepsTimeOffset.add(Calendar.SECOND, timeOffset);
                                    HashMap<String, Object> stepDetailMap = new HashMap<>();
                                    stepDetailMap.put("timestamp", stepsTimeOffset.getTimeInMillis() / 1000);
                                    stepDetailMap.put("steps", stepDetailSteps);
                                    stepDetailMap.put("distance", stepDetailDistance);
                                    if (null == steps) {
                                        steps = new ArrayList<>();
                                    }
                                    steps.add(stepDetailMap);
                                }
                            }
                            break;
                        }
                        // Block 179 holds heart rate: a base time, then 2 bytes per sample (a
                        // second delta and the rate).
                        case 179: {
                            int heartCount = data[offset] & 0xFF;
                            offset++;
                            if (heartCount > 0) {
                                long timeOffsets = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                Calendar heartRateTimeOffset = Utils.toCalendar(timeOffsets);
                                for (int m = 0; m < heartCount; m++) {
                                    int timeOffset = data[offset] & 0xFF;
                                    offset++;
                                    int heartRate = data[offset] & 0xFF;
                                    offset++;
                                    heartRateTimeOffset.add(Calendar.SECOND, timeOffset);
                                    HashMap<String, Object> heartRateMap = new HashMap<>();
                                    heartRateMap.put("timestamp", heartRateTimeOffset.getTimeInMillis() / 1000);
                                    heartRateMap.put("hearRate", heartRate);
                                    if (null == heartRates) {
                                        heartRates = new ArrayList<>();
                                    }
                                    heartRates.add(heartRateMap);
                                }
                            }
                            break;
                        }
                        // Block 180 holds swim details: a count, 4 skipped bytes, then 14 bytes
                        // each with an absolute time and five 16-bit stroke counts.
                        case 180: {
                            int swimCount = data[offset] & 0xFF;
                            offset++;
                            if (swimCount > 0) {
                                offset += 4;
                                for (int i = 0; i < swimCount; i++) {
                                    long recordTime = ByteWriter.Reader.readUnsignedInt(data, offset);
                                    offset += 4;
                                    int paddleBack = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    int paddleBreaststroke = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    int paddleButterfly = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    int paddleFreestyle = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    int paddleMedley = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    Calendar swimDetailsTimeOffset = Utils.toCalendar(recordTime);
                                    HashMap<String, Object> paddlingMap = new HashMap<>();
                                    paddlingMap.put("timestamp", swimDetailsTimeOffset.getTimeInMillis() / 1000);
                                    paddlingMap.put("backPaddleNumber", paddleBack);
                                    paddlingMap.put("breastPaddleNumber", paddleBreaststroke);
                                    paddlingMap.put("butterflyPaddleNumber", paddleButterfly);
                                    paddlingMap.put("freestylePaddleNumber", paddleFreestyle);
                                    paddlingMap.put("medleyPaddleNumber", paddleMedley);
                                    if (null == swimDetails) {
                                        swimDetails = new ArrayList<>();
                                    }
                                    swimDetails.add(paddlingMap);
                                }
                            }
                            break;
                        }
                        // Blocks 181 and 182 share the delta layout: a base time, then 3 bytes per
                        // sample (a second delta and a 16-bit value).
                        case 181: {
                            int frequencyCount = data[offset] & 0xFF;
                            offset++;
                            if (frequencyCount > 0) {
                                long startTime = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                Calendar frequencyStartTime = Utils.toCalendar(startTime);
                                for (int i = 0; i < frequencyCount; i++) {
                                    int timeOffset = data[offset] & 0xFF;
                                    offset++;
                                    int swimFrequency = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    frequencyStartTime.add(Calendar.SECOND, timeOffset);
                                    HashMap<String, Object> swimFrequencyMap = new HashMap<>();
                                    swimFrequencyMap.put("timestamp", frequencyStartTime.getTimeInMillis() / 1000);
                                    swimFrequencyMap.put("frequency", swimFrequency);
                                    if (null == frequencies) {
                                        frequencies = new ArrayList<>();
                                    }
                                    frequencies.add(swimFrequencyMap);
                                }
                            }
                            break;
                        }
                        case 182: {
                            int paceCount = data[offset] & 0xFF;
                            offset++;
                            if (paceCount > 0) {
                                long startTime = ByteWriter.Reader.readUnsignedInt(data, offset);
                                offset += 4;
                                Calendar paceTimeOffset = Utils.toCalendar(startTime);
                                for (int i = 0; i < paceCount; i++) {
                                    int timeOffset = data[offset] & 0xFF;
                                    offset++;
                                    int swimPace = ByteWriter.Reader.readUnsignedShort(data, offset);
                                    offset += 2;
                                    paceTimeOffset.add(Calendar.SECOND, timeOffset);
                                    HashMap<String, Object> swimPaceMap = new HashMap<>();
                                    swimPaceMap.put("timestamp", paceTimeOffset.getTimeInMillis() / 1000);
                                    swimPaceMap.put("pace", swimPace);
                                    if (null == paces) {
                                        paces = new ArrayList<>();
                                    }
                                    paces.add(swimPaceMap);
                                }
                            }
                            break;
                        }
                        // An unknown type consumes only its type byte, and the next byte is then
                        // read as a new type.
                        default:
                            break;
                    }
                } while (offset < data.length);

                // Series without samples are stored as null, not as empty lists.
                result.put("gpsList", gps);
                result.put("kilometerSignList", kilometerSign);
                result.put("stepsList", steps);
                result.put("hearRateList", heartRates);
                result.put("swimDetailList", swimDetails);
                result.put("frequencyList", frequencies);
                result.put("paceList", paces);

                // Each list must match the count announced in the header
                if (!(gps == null && gpsTotal == 0L || gps.size() == gpsTotal)) {
                    Log.w(TAG, "GPS array number not correct: head: " + gpsTotal + " list: " + (gps == null ? "null" : gps.size()));
                    return null;
                } else if (!(kilometerSign == null && kilometerSignTotal == 0L || kilometerSign.size() == kilometerSignTotal)) {
                    Log.w(TAG, "kilometerSign array number not correct: head: " + kilometerSignTotal + " list: " + (kilometerSign == null ? "null" : kilometerSign.size()));
                    return null;
                } else if (!(steps == null && stepsTotal == 0L || steps.size() == stepsTotal)) {
                    Log.w(TAG, "stepDetail array number not correct: head: " + stepsTotal + " list: " + (steps == null ? "null" : steps.size()));
                    return null;
                } else if (!(heartRates == null && heartRatesTotal == 0L || heartRates.size() == heartRatesTotal)) {
                    Log.w(TAG, "hearRate array number not correct: head: " + heartRatesTotal + " list: " + (heartRates == null ? "null" : heartRates.size()));
                    return null;
                } else if (!(swimDetails == null && swimDetailsTotal == 0L || swimDetails.size() == swimDetailsTotal)) {
                    Log.w(TAG, "swimDetail array number not correct: head: " + swimDetailsTotal + " list: " + (swimDetails == null ? "null" : swimDetails.size()));
                    return null;
                } else if (!(frequencies == null && frequencyTotal == 0L || frequencies.size() == frequencyTotal)) {
                    Log.w(TAG, "frequency array number not correct: head: " + frequencyTotal + " list: " + (frequencies == null ? "null" : frequencies.size()));
                    return null;
                } else if (!(paces == null && paceTotal == 0L || paces.size() == paceTotal)) {
                    Log.w(TAG, "pace array number not correct: head: " + paceTotal + " list: " + (paces == null ? "null" : paces.size()));
                    return null;
                }
                return result;
            }
        }

        /** Group identifier for this assembler */
        private int groupId;
        /** All received packets */
        private List<byte[]> packets = new ArrayList<>();
        /** Completed sport records */
        private List<SportParser> parsers = new ArrayList<>();
        /** Sport record currently being collected */
        private SportParser currentParser;

        /**
         * Create a packet assembler for sport data
         * @param groupId Group identifier for this assembler
         */
        public PacketAssembler(int groupId) {
            // parseSportData compares groupId to decide whether a frame belongs to this transfer.
            this.groupId = groupId;
        }

        /**
         * Feed a received packet to the assembler
         * @param data Received packet data
         * @return Assembled sport data when complete, null if more data needed
         */
        public synchronized Object feed(byte[] data) {
            // Every frame is kept, including header-only ones. buildResult uses their count and
            // sizes to tell an empty transfer from a failed one.
            this.packets.add(data);
            // A frame of 13 bytes or fewer carries no payload and closes the record in progress.
            if (data.length <= Packet.HEADER_LENGTH) {
                if (null != this.currentParser) {
                    this.parsers.add(this.currentParser);
                    this.currentParser = null;
                }
            } else {
                // Byte 13 is the first payload byte. A new record starts only on 0xAA while none
                // is open, and payload arriving with no open record is dropped.
                int type = data[Packet.HEADER_LENGTH] & 0xFF;
                if ((null == this.currentParser) && (type == SPORT_HEADER)) {
                    this.currentParser = new SportParser();
                }
                if (null != this.currentParser) {
                    this.currentParser.addPacket(new Packet(type, data, Packet.HEADER_LENGTH));
                }
            }

            // Bit 0x40 of raw byte 1 marks that more frames will follow. Once it is clear the
            // transfer ends, any open record is closed and the result is built. Returning null
            // tells the caller to keep feeding.
            boolean hasNext = (data[1] & 0x40) != 0;
            if (!hasNext) {
                if (null != this.currentParser) {
                    this.parsers.add(this.currentParser);
                    this.currentParser = null;
                }
                return this.buildResult();
            }
            return null;
        }

        /**
         * Returns the parsed records, or an empty string when nothing could be parsed from frames
         * that had content. A transfer made of a single header-only frame yields an empty list.
         */
        private Object buildResult() {
            ArrayList<HashMap<String, Object>> result = new ArrayList<>();
            for (int i = 0; i < this.parsers.size(); i++) {
                SportParser parser = this.parsers.get(i);
                HashMap<String, Object> parsed = parser.buildSportMap();
                if (null != parsed) {
                    result.add(parsed);
                }
            }

            // Failure cases: some record was collected, more than one frame arrived, or the single
            // frame carried payload. Each gives "" instead of an empty list.
            if (result.isEmpty()) {
                if (!this.parsers.isEmpty()) {
                    return "";
                }
                if (this.packets.size() > 1) {
                    return "";
                }
                if (!this.packets.isEmpty()) {
                    if (this.packets.get(0).length > Packet.HEADER_LENGTH) {
                        return "";
                    }
                }
            }
            return result;
        }
    }

    /**
     * Assembler for the transfer in progress, null between transfers.
     */
    private PacketAssembler sportAssembler;

    /**
     * Feeds a sport data packet to the assembler and reports the result once the transfer is complete
     *
     * @param data Command byte array
     * @param mListener Callback listener for parsed results
     */
    private void parseSportData(byte[] data, IReceiveListener mListener) {
        // The group id at raw bytes 6-7 identifies the transfer. A frame with a different id
        // discards any unfinished assembler and starts a new one.
        int groupId = ByteWriter.Reader.readUnsignedShort(data, 6);
        if (null != this.sportAssembler) {
            if (this.sportAssembler.groupId != groupId) {
                this.sportAssembler = null;
            }
        }
        if (null == this.sportAssembler) {
            this.sportAssembler = new PacketAssembler(groupId);
        }
        // A non-null result ends the transfer. The assembler is dropped and the result, either a
        // list of record maps or an empty string, is reported under the code from raw offsets 8
        // and 10.
        Object result = this.sportAssembler.feed(data);
        if (null != result) {
            this.sportAssembler = null;
            int cmd = 0x1000000 | (data[8] << 16 & 0x00ff0000) | (data[10] << 8 & 0x0000ff00);
            mListener.onReceive(cmd, true, result);
        }
    }

    /**
     * Parse watch dial commands (0x16)
     * Handles custom watch dial management, settings, and data
     * @param data Raw command byte array
     * @param mListener Callback listener
     */
    private void parseClockDial(byte[] data, IReceiveListener mListener) {
        // Base code from group and sub-command. The item byte at 6 is ORed into the low byte, so
        // group 0x16, sub-command 2 and item 1 give 0x01160201.
        int cmd = 0x1000000 | (data[0] << 16 & 0x00ff0000) | (data[2] << 8 & 0x0000ff00);
        switch (data[2]) {
            case 0x02:
                if (data.length > 6) {
                    cmd |= (data[6] & 0xFF);
                    switch (data[6]) {
                        case 0x00:     // 表盘状态信息
                            // The status reply carries three flags at 7-9, where any non-zero byte
                            // means true, and a big-endian 32-bit size at 10-13. It needs 14
                            // bytes.
                            if (data.length > 13) {
                                boolean isFromWatch = data[7] != 0;

                                boolean isCustom = data[8] != 0;

                                boolean isCustomCover = data[9] != 0;

                                int maxSide = (data[10] & 0xFF) << 24 | (data[11] & 0xFF) << 16 | (data[12] & 0xFF) << 8 | (data[13] & 0xFF);
                                mListener.onReceive(cmd, true, isFromWatch, isCustom, isCustomCover, maxSide);
                            } else {
                                Log.e(TAG, "custom clock dial 表盘状态信息 invalid");
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        case 0x01:     // 当前表盘列表
                            // The list reply carries the count of ids at 7, the count of dials at
                            // 8 and the current id at 9, followed by the dial ids and then the
                            // other ids, 4 bytes each, big-endian.
                            if (data.length > 9) {
                                int totaldefaultId = data[7] & 0xFF;
                                int totaldefaultDial = data[8] & 0xFF;
                                int currentDialId = data[9] & 0xFF;
                                // The last id byte sits at 9 + 4*(dials + ids), so that index must
                                // exist. 2 dials and 1 id need 22 bytes, with dial ids at 10-17
                                // and the id at 18-21. Shorter bodies still report the counts,
                                // with empty arrays.
                                if (data.length > 9 + totaldefaultDial * 4 + totaldefaultId * 4) {
                                    int[] defaultDialIds = new int[totaldefaultDial];
                                    int[] defaultIds = new int[totaldefaultId];
                                    for (int i = 0; i < defaultDialIds.length; i++) {
                                        defaultDialIds[i] = (data[10 + i * 4] & 0xFF) << 24 | (data[10 + i * 4 + 1] & 0xFF) << 16 | (data[10 + i * 4 + 2] & 0xFF) << 8 | (data[10 + i * 4 + 3] & 0xFF);
                                    }
                                    for (int i = 0; i < defaultIds.length; i++) {
                                        defaultIds[i] = (data[10 + 4 * totaldefaultDial + i * 4] & 0xFF) << 24
                                                | (data[10 + 4 * totaldefaultDial + i * 4 + 1] & 0xFF) << 16
                                                | (data[10 + 4 * totaldefaultDial + i * 4 + 2] & 0xFF) << 8
                                                | (data[10 + 4 * totaldefaultDial + i * 4 + 3] & 0xFF);
                                    }
                                    mListener.onReceive(cmd, true, totaldefaultId, totaldefaultDial, currentDialId, defaultDialIds, defaultIds);
                                } else {
                                    mListener.onReceive(cmd, true, totaldefaultId, totaldefaultDial, currentDialId, new int[0], new int[0]);
                                }
                            } else {
                                Log.e(TAG, "custom clock dial 当前表盘列表 invalid");
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        case 0x02:     // 表盘兼容信息
                            // The compatibility reply carries a 32-bit size at 7-10, 16-bit width,
                            // height and type, a shape byte at 17 and a 32-bit version at 18-21.
                            // It needs 22 bytes.
                            if (data.length > 21) {
                                int dialSize = (data[7] & 0xFF) << 24 | (data[8] & 0xFF) << 16 | (data[9] & 0xFF) << 8 | (data[10] & 0xFF);
                                int screenWidth = (data[11] & 0xFF) << 8 | (data[12] & 0xFF);
                                int screenHeight = (data[13] & 0xFF) << 8 | (data[14] & 0xFF);
                                int screenType = (data[15] & 0xFF) << 8 | (data[16] & 0xFF);
                                int shape = data[17] & 0xFF;

                                long dialVersion = (data[18] & 0xFF) << 24 | (data[19] & 0xFF) << 16 | (data[20] & 0xFF) << 8 | (data[21] & 0xFF);
                                mListener.onReceive(cmd, true, dialSize, screenWidth, screenHeight, screenType, shape, dialVersion);
                            } else {
                                Log.e(TAG, "custom clock dial 表盘兼容信息 invalid");
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 0x04:
                // Result replies: byte 7 is a status code, logged for values 0-3 and passed on
                // unsigned whatever its value. Other items produce no callback.
                if (data.length > 6) {
                    cmd = cmd | (data[6] & 0xFF);
                    switch (data[6]) {
                        case 0x00:     // 设置使用表盘
                            if (data.length > 7) {
                                switch (data[7]) {
                                    case 0x00:
                                        Log.v(TAG, "设置使用表盘: 失败");
                                        break;
                                    case 0x01:
                                        Log.v(TAG, "设置使用表盘: 成功");
                                        break;
                                    case 0x02:
                                        Log.v(TAG, "设置使用表盘: 表盘已使用");
                                        break;
                                    case 0x03:
                                        Log.v(TAG, "设置使用表盘: 空间不足");
                                        break;
                                    default:
                                        break;
                                }
                                // The callback carries the status even for values outside 0-3.
                                mListener.onReceive(cmd, true, data[7] & 0xFF);
                            } else {
                                Log.e(TAG, "custom clock dial 设置使用表盘 invalid");
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        case 0x01:     // 删除表盘
                            if (data.length > 7) {
                                switch (data[7]) {
                                    case 0x00:
                                        Log.v(TAG, "删除表盘: 失败");
                                        break;
                                    case 0x01:
                                        Log.v(TAG, "删除表盘: 成功");
                                        break;
                                    case 0x02:
                                        Log.v(TAG, "删除表盘: 表盘已使用");
                                        break;
                                    case 0x03:
                                        Log.v(TAG, "删除表盘: 空间不足");
                                        break;
                                    default:
                                        break;
                                }
                                mListener.onReceive(cmd, true, data[7] & 0xFF);
                            } else {
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        case 0x02:     // 设置背景图
                            if (data.length > 7) {
                                switch (data[7]) {
                                    case 0x00:
                                        Log.v(TAG, "设置背景图: 失败");
                                        break;
                                    case 0x01:
                                        Log.v(TAG, "设置背景图: 成功");
                                        break;
                                    case 0x02:
                                        Log.v(TAG, "设置背景图: 表盘已使用");
                                        break;
                                    case 0x03:
                                        Log.v(TAG, "设置背景图: 空间不足");
                                        break;
                                    default:
                                        break;
                                }
                                mListener.onReceive(cmd, true, data[7] & 0xFF);
                            } else {
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        case 0x03:     // 推送新表盘返回
                            if (data.length > 7) {
                                switch (data[7]) {
                                    case 0x00:
                                        Log.v(TAG, "推送新表盘返回: 失败");
                                        break;
                                    case 0x01:
                                        Log.v(TAG, "推送新表盘返回: 成功");
                                        break;
                                    case 0x02:
                                        Log.v(TAG, "推送新表盘返回: 表盘已使用");
                                        break;
                                    case 0x03:
                                        Log.v(TAG, "推送新表盘返回: 空间不足");
                                        break;
                                    default:
                                        break;
                                }
                                mListener.onReceive(cmd, true, data[7] & 0xFF);
                            } else {
                                mListener.onReceive(cmd, true, "");
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    private void parseWatchStatus(byte[] data, IReceiveListener mListener) {
        // Raw frame again: the sub-command is at offset 10 and the payload at 13.
        int commandType = data[10] & 0xFF;
        int cmd = 0x1000000 | (data[8] << 16 & 0x00ff0000) | (data[10] << 8 & 0x0000ff00);
        int offset = 5 + 8; // Offset for command data
        switch (commandType) {
            case 1: {
                // Sub-command 1 needs 24 bytes: a 16-bit value at 13, a battery byte, a state
                // byte, six date and time bytes from 17 (year offset by 2000), and a power byte at
                // 23 that means true when it is 0. A shorter frame gets a callback with no values.
                if (data.length >= 24) {
                    int currentBand = ByteWriter.Reader.readUnsignedShort(data, offset);
                    int currentElectricity = data[offset + 2] & 0xFF;
                    int currentState = data[offset + 3] & 0xFF;
                    int year = data[offset + 4] & 0xFF;
                    int month = data[offset + 5] & 0xFF;
                    int day = data[offset + 6] & 0xFF;
                    int hour = data[offset + 7] & 0xFF;
                    int minute = data[offset + 8] & 0xFF;
                    int second = data[offset + 9] & 0xFF;
                    // The six bytes are also turned into a timestamp by Utils.toTimestamp and
                    // passed after the separate fields.
                    long millisecond = Utils.toTimestamp(year + 2000, month, day, hour, minute, second);
                    boolean powerState = data[offset + 10] == 0;
                    mListener.onReceive(cmd, true, currentBand, currentElectricity, currentState, year + 2000, month, day, hour, minute, second, millisecond, powerState);
                } else {
                    mListener.onReceive(cmd, true);
                }
            }
            break;
            case 3: {
                // Reported under sub-command code 4 in place of 3, the same code as the
                // sub-command 4 reply.
                cmd = cmd & ~0xff00 | 0x400;
                mListener.onReceive(cmd, true);
            }
            break;
            case 4: {
                if (data.length >= 16) {
                    // A 16-bit value at 13-14 and a power flag at 15 that is true when the byte is
                    // 0.
                    int second = ByteWriter.Reader.readUnsignedShort(data, offset);
                    boolean power = data[offset + 2] == 0;
                    mListener.onReceive(cmd, true, second, power);
                } else {
                    mListener.onReceive(cmd, true);
                }
            }
            break;
            case 5: {
                mListener.onReceive(cmd, true);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Entry point for the text protocol. The bytes are decoded with the platform default charset,
     * the first four space-separated parts are dropped and the rest are rejoined, so "p0 p1 p2 p3
     * GET,14,x" yields "GET,14,x". The first comma field then picks the handler.
     */
    public void d2a_MTK_command(byte[] value, IReceiveListener mListener) {
        String data = new String(value);
        if (!data.contains(" ")) {
            Log.d(TAG, "d2a_MTK_command: wrong data: " + Utils.bytesToString(value));
            return;
        }
        String[] parts = data.split(" ");
        // Fewer than five space-separated parts means there is no command text, so the input is
        // only logged.
        if (parts.length < 5) {
            Log.d(TAG, "d2a_MTK_command: the command is error (" + Utils.bytesToString(value) + ")");
            return;
        }
        String cmd = "";
        for (int i = 4; i < parts.length; i++) {
            if (i == (parts.length - 1)) {
                cmd += parts[i];
            } else {
                cmd += parts[i] + " ";
            }
        }

        if (!cmd.contains(",")) {
            Log.d(TAG, "the command is error (" + Utils.bytesToString(cmd.getBytes()) + ")");
            return;
        }

        // String.split drops trailing empty fields, so a command made only of commas yields an
        // empty array and is rejected here.
        String[] command = cmd.split(",");
        if (command.length < 1) {
            Log.d(TAG, "can not process data:" + Utils.bytesToString(cmd.getBytes()));
            return;
        }

        // Dispatches on the verb, and an unknown verb produces no callback. Only GET needs the
        // joined text, to copy GET,18 payloads with their commas intact.
        if ("GET".equals(command[0])) {
            parseGetResponse(command, mListener, cmd);
        } else if ("SET".equals(command[0])) {
            parseSetResponse(command, mListener);
        } else if ("SEND".equals(command[0])) {
            parseSendResponse(command, mListener);
        } else if ("RET".equals(command[0])) {
            parseReturnResponse(command, mListener);
        }
    }

    /**
     * GET replies: command[1] selects the data set, and each set reports under its own listener
     * code. Sets not listed get no callback.
     */
    private void parseGetResponse(String[] command, IReceiveListener mListener, String cmd) {
        if (command.length < 2) {
            return;
        }

        // Set 0 is device information in fixed positions from 2 onward. Fields the reply does not
        // reach keep their defaults: "" in general, and "0" for the step, sleep, heart and
        // sedentary entries.
        if ("0".equals(command[1])) {
            String device_name = "";
            String device_software_version = "";
            String device_hardware_version = "";
            String device_walk = "0";
            String device_sleep = "0";
            String device_heart = "0";
            String device_sedentary = "0";
            String device_exercise_target = "";
            String device_sex = "";
            String device_height = "";
            String device_weight = "";
            String device_date_birthday = "";
            String device_alarm_clock = "";
            String device_alarm_type = "";
            String device_battery_level = "";
            String device_mac = "";
            String device_rtk_software_version = "";
            String device_pressure = "";
            String device_oxygen = "";
            String device_adapt_list = "";
            String device_crc = "";
            String device_heart_set = "";
            String device_drink_set = "";
            String device_motion_set = "";

            if (command.length >= 3) {
                device_name = command[2];
            }
            if (command.length >= 4) {
                device_software_version = command[3];
            }
            if (command.length >= 5) {
                device_hardware_version = command[4];
            }
            // Fields 5 and 6 hold two pipe-separated parts, and only the second part is kept.
            if (command.length >= 6 && command[5].contains("|")) {
                String[] tempValue = command[5].split("\\|");
                device_walk = tempValue[1];
            }
            if (command.length >= 7 && command[6].contains("|")) {
                String[] tempValue = command[6].split("\\|");
                device_sleep = tempValue[1];
            }
            if (command.length >= 8) {
                device_heart = command[7];
            }
            if (command.length >= 9) {
                device_sedentary = command[8];
            }
            // Field 9 packs user data separated by pipes: goal, sex, height and weight in parts
            // 0-3, and the birth date in part 7.
            if (command.length >= 10) {
                String data = command[9];
                if (data.contains("|")) {
                    String[] userInfo = data.split("\\|");
                    if (userInfo.length >= 1) {
                        device_exercise_target = userInfo[0];
                    }
                    if (userInfo.length >= 2) {
                        device_sex = userInfo[1];
                    }
                    if (userInfo.length >= 3) {
                        device_height = userInfo[2];
                    }
                    if (userInfo.length >= 4) {
                        device_weight = userInfo[3];
                    }
                    if (userInfo.length >= 8) {
                        device_date_birthday = userInfo[7];
                    }
                }
            }
            if (command.length >= 11) {
                device_alarm_clock = command[10];
            }
            if (command.length >= 12) {
                device_alarm_type = command[11];
            }
            if (command.length >= 13) {
                device_battery_level = command[12];
            }
            if (command.length >= 14) {
                device_mac = command[13];
            }
            if (command.length >= 15) {
                device_rtk_software_version = command[14];
            }
            if (command.length >= 16) {
                device_pressure = command[15];
            }
            if (command.length >= 17) {
                device_oxygen = command[16];
            }
            if (command.length >= 18) {
                device_adapt_list = command[17];
            }
            if (command.length >= 19) {
                device_crc = command[18];
            }
            if (command.length >= 20) {
                device_heart_set = command[19];
            }
            if (command.length >= 21) {
                device_drink_set = command[20];
            }
            if (command.length >= 22) {
                device_motion_set = command[21];
            }

            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("name", device_name);
            hashMap.put("version", device_software_version);
            hashMap.put("display", device_hardware_version);
            hashMap.put("pedometer", device_walk);
            hashMap.put("sleep", device_sleep);
            hashMap.put("heart", device_heart);
            hashMap.put("sit", device_sedentary);
            hashMap.put("goal", device_exercise_target);
            hashMap.put("sex", device_sex);
            hashMap.put("height", device_height);
            hashMap.put("weight", device_weight);
            hashMap.put("birth", device_date_birthday);
            hashMap.put("alarm", device_alarm_clock);
            hashMap.put("alart_type", device_alarm_type);
            hashMap.put("battery", device_battery_level);
            hashMap.put("bt_address", device_mac);
            hashMap.put("software_version", device_rtk_software_version);
            hashMap.put("bloodpress", device_pressure);
            hashMap.put("oxygen", device_oxygen);
            hashMap.put("adaptlist", device_adapt_list);
            hashMap.put("crc", device_crc);
            hashMap.put("heart_set", device_heart_set);
            hashMap.put("drink_set", device_drink_set);
            hashMap.put("motion_set", device_motion_set);

            // Set 0 reports under code 0 with all 24 keys present.
            mListener.onReceive(0, true, hashMap);

        } else if ("10".equals(command[1])) {
            if (command.length >= 3) {

                // Set 10: each field holding a pipe is one day of date, step, calorie, distance
                // and time.
                for (int i = 2; i < command.length; i++) {
                    if (command[i].contains("|")) {
                        try {
                            HashMap<String, Object> hashMap = new HashMap<>();
                            String[] fields = command[i].split("\\|");
                            String date = "";
                            String step = "";
                            String calorie = "";
                            String distance = "";
                            String sportTime = "";
                            if (fields.length >= 1) {
                                date = fields[0];
                            }
                            if (fields.length >= 2) {
                                step = fields[1];
                                // These parseInt calls only validate. A non-integer step, calorie
                                // or distance throws, and the catch below drops that entry while
                                // keeping the others.
                                Integer.parseInt(step);
                            }
                            if (fields.length >= 3) {
                                calorie = fields[2];
                                Integer.parseInt(calorie);
                            }
                            if (fields.length >= 4) {
                                distance = fields[3];
                                Integer.parseInt(distance);
                            }
                            if (fields.length >= 5) {
                                sportTime = fields[4];
                            }

                            hashMap.put("date", date);
                            hashMap.put("step", step);
                            hashMap.put("calorie", calorie);
                            hashMap.put("distance", distance);
                            hashMap.put("time", sportTime);
                            resultList.add(hashMap);
                        } catch (Exception e) {
                            Log.e(TAG, "数据格式错误，忽略该数据");
                        }
                    }
                }

                // When no entry survives, nothing is reported for this packet.
                if (resultList.size() > 0) {
                    mListener.onReceive(10, true, resultList);
                    resultList.clear();
                }

            } else {
                mListener.onReceive(10, true, "");
            }

        } else if ("11".equals(command[1])) {
            // Set 11 carries sport records split over several packets. Field 2 is the packet total
            // and field 3 this packet's index, compared as strings.
            if (command.length >= 5) {
                String package_sum = command[2];
                String package_index = command[3];
                // Index "1" restarts the buffer, dropping text left from a transfer that never
                // reached its last packet.
                if ("1".equals(package_index)) {
                    sportRunBuffer.delete(0, sportRunBuffer.length());
                }
                // A first field containing "-" is separated from the earlier text by a comma. Any
                // other first field is appended directly, so text cut at a packet boundary is
                // joined back into one field.
                if (command[4].contains("-")) {
                    sportRunBuffer.append(",");
                }

                for (int i = 4; i < command.length; i++) {

                    if (i == (command.length - 1)) {
                        sportRunBuffer.append(command[i]);
                    } else {
                        sportRunBuffer.append(command[i]).append(",");
                    }
                }

                // On the last packet the whole buffer is split on commas, and each field
                // containing a pipe becomes one record of up to seven parts. The buffer is cleared
                // only when at least one record was built.
                if (package_index.equals(package_sum)) {

                    String[] records = sportRunBuffer.toString().split(",");
                    for (int i = 0; i < records.length; i++) {
                        if (records[i].contains("|")) {
                            HashMap<String, Object> hashMap = new HashMap<>();
                            String[] fields = records[i].split("\\|");
                            String date = "";
                            String time = "";
                            String mode = "";
                            String step = "";
                            String distance = "";
                            String calorie = "";
                            String delta_time = "";
                            if (fields.length >= 1) {
                                date = fields[0];
                            }
                            if (fields.length >= 2) {
                                time = fields[1];
                            }
                            if (fields.length >= 3) {
                                mode = fields[2];
                            }
                            if (fields.length >= 4) {
                                step = fields[3];
                            }
                            if (fields.length >= 5) {
                                distance = fields[4];
                            }
                            if (fields.length >= 6) {
                                calorie = fields[5];
                            }
                            if (fields.length >= 7) {
                                delta_time = fields[6];
                            }


                            hashMap.put("packet_sum", package_sum);
                            hashMap.put("packet_index", package_index);
                            hashMap.put("date", date);
                            hashMap.put("time", time);
                            hashMap.put("mode", mode);
                            hashMap.put("step", step);
                            hashMap.put("distance", distance);
                            hashMap.put("calorie", calorie);
                            hashMap.put("delta_time", delta_time);
                            resultList.add(hashMap);
                        }
                    }

                    if (resultList.size() > 0) {
                        mListener.onReceive(11, true, resultList);
                        resultList.clear();
                        sportRunBuffer.delete(0, sportRunBuffer.length());
                    }
                } else {
                    // Intermediate packets report progress as total and index.
                    mListener.onReceive(11, true, package_sum, package_index);
                }
            } else {
                mListener.onReceive(11, true, "");
            }

        } else if ("13".equals(command[1])) {
            // Set 13 carries sleep records with the same total and index buffering as set 11,
            // except that pieces are always appended directly, without the separator rule.
            if (command.length >= 5) {
                String total = command[2];
                String index = command[3];
                if ("1".equals(index)) {
                    sleepBuffer.delete(0, sleepBuffer.length());
                }

                for (int i = 4; i < command.length; i++) {
                    if (i == (command.length - 1)) {
                        sleepBuffer.append(command[i]);
                    } else {
                        sleepBuffer.append(command[i] + ",");
                    }
                }
                if (index.equals(total)) {

                    String[] records = sleepBuffer.toString().split(",");
                    for (int i = 0; i < records.length; i++) {
                        // Each record holds date, time and mode separated by pipes.
                        if (records[i].contains("|")) {
                            HashMap<String, Object> hashMap = new HashMap<>();
                            String[] fields = records[i].split("\\|");
                            String date = "";
                            String time = "";
                            String mode = "";
                            if (fields.length >= 1) {
                                date = fields[0];
                            }
                            if (fields.length >= 2) {
                                time = fields[1];
                            }
                            if (fields.length >= 3) {
                                mode = fields[2];
                            }

                            hashMap.put("date", date);
                            hashMap.put("time", time);
                            hashMap.put("mode", mode);
                            resultList.add(hashMap);
                        }
                    }

                    if (resultList.size() > 0) {
                        mListener.onReceive(13, true, resultList);
                        resultList.clear();
                        sleepBuffer.delete(0, sleepBuffer.length());
                    }
                } else {
                    mListener.onReceive(13, true, total, index);
                }

            } else {
                mListener.onReceive(13, true, "");
            }

        } else if ("14".equals(command[1])) {
            // Set 14 carries heart samples, one date and value per field, reported under code 14.
            if (command.length >= 3) {
                for (int i = 2; i < command.length; i++) {
                    if (command[i].contains("|")) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        String[] fields = command[i].split("\\|");
                        String date = "";
                        String heart_rate_value = "";
                        if (fields.length >= 1) {
                            date = fields[0];
                        }
                        if (fields.length >= 2) {
                            heart_rate_value = fields[1];
                        }

                        hashMap.put("date", date);
                        hashMap.put("heart", heart_rate_value);
                        resultList.add(hashMap);
                    }
                }

                if (resultList.size() > 0) {
                    mListener.onReceive(14, true, resultList);
                    resultList.clear();
                }

            } else {
                mListener.onReceive(14, true, "");
            }

        } else if ("17".equals(command[1])) {
            // Set 17 passes the remaining fields rejoined with commas as one string.
            if (command.length >= 3) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 2; i < command.length; i++) {
                    if (i == (command.length - 1)) {
                        stringBuffer.append(command[i]);
                    } else {
                        stringBuffer.append(command[i] + ",");
                    }
                }

                mListener.onReceive(17, true, stringBuffer.toString());
            } else {
                mListener.onReceive(17, true, "");
            }

        } else if ("18".equals(command[1])) {
            // Set 18 is a single sport record of many comma fields, sent in packets. Fields 2-4
            // are the sport index, the total and the packet index.
            if (command.length >= 6) {
                String sport_index_value = command[2];
                String sum = command[3];
                String index = command[4];
                if ("1".equals(index)) {
                    sportDataBuffer.delete(0, sportDataBuffer.length());
                }

                // The payload is cut from the joined text after this prefix rather than rebuilt
                // from split fields, so empty fields and commas are kept. If the prefix cannot be
                // found, the packet is ignored.
                String prefix = "GET,18," + sport_index_value + "," + sum + "," + index + ",";
                int firstIndex = cmd.indexOf(prefix);
                if (firstIndex < 0) {
                    return;
                }
                sportDataBuffer.append(cmd.substring(firstIndex + prefix.length()));
                if (index.equals(sum)) {
                    // On the last packet, everything from the last "end" marker onward is removed,
                    // along with a comma left just before it.
                    int idx = sportDataBuffer.lastIndexOf("end");
                    if (idx >= 0) {
                        sportDataBuffer.delete(idx, sportDataBuffer.length());
                        if (sportDataBuffer.charAt(sportDataBuffer.length() - 1) == ',') {
                            sportDataBuffer.deleteCharAt(sportDataBuffer.length() - 1);
                        }
                    }

                    // A limit of -1 keeps trailing empty fields, so positions stay fixed.
                    String[] tmpValue = sportDataBuffer.toString().split(",", -1);
                    String sportType = "";
                    String startTime = "";
                    String sportTime = "";
                    String sportDistance = "";
                    String sportCalorie = "";
                    String sportPace = "";
                    String sportSpeed = "";
                    String frequencyString = "";
                    String stepsString = "";
                    String stepDistance = "";
                    String altitude = "";
                    String heartRate = "";
                    String stopString = "";
                    String stopCount = "";
                    String maxStride = "";
                    String minStride = "";
                    String heartArr = "";
                    String frequencyArr = "";
                    String speedArr = "";
                    String paceArr = "";
                    String altitudeArr = "";

                    String mapArr = "";

                    if (tmpValue.length > 0) {
                        sportType = tmpValue[0];
                    }
                    // The remaining fields are read only when field 1, the start time, contains a
                    // pipe.
                    if (tmpValue.length > 1 && tmpValue[1].contains("|")) {
                        if (tmpValue.length > 1) {
                            startTime = tmpValue[1];
                        }
                        if (tmpValue.length > 2) {
                            sportTime = tmpValue[2];
                        }
                        if (tmpValue.length > 3) {
                            sportDistance = tmpValue[3];
                        }
                        if (tmpValue.length > 4) {
                            sportCalorie = tmpValue[4];
                        }
                        if (tmpValue.length > 5) {
                            sportPace = tmpValue[5];
                        }
                        if (tmpValue.length > 6) {
                            sportSpeed = tmpValue[6];
                        }
                        // Field 7 may hold the frequency and step count together, as
                        // "frequency|steps".
                        if (tmpValue.length > 7) {
                            frequencyString = tmpValue[7];
                            if (frequencyString.contains("|")) {
                                String temp[] = frequencyString.split("\\|");
                                frequencyString = temp[0];
                                stepsString = temp[1];
                            }
                        }
                        if (tmpValue.length > 8) {
                            stepDistance = tmpValue[8];
                            // Without a step count it is derived from distance and stride, so
                            // distance 1200 and stride 80 give 1200 * 1000 / 80 = 15000. A
                            // non-numeric or zero stride throws, the trace is printed, and steps
                            // stay empty.
                            if (TextUtils.isEmpty(stepsString)) {
                                try {
                                    stepsString = String.valueOf(Long.parseLong(sportDistance) * 1000L / Long.parseLong(stepDistance));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (tmpValue.length > 9) {
                            altitude = tmpValue[9];
                        }
                        if (tmpValue.length > 10) {
                            heartRate = tmpValue[10];
                        }
                        if (tmpValue.length > 11) {
                            stopString = tmpValue[11];
                            // Field 11 has two layouts. "time:count" puts the pause count inside
                            // it, with max and min stride in 12 and 13. A plain time puts the
                            // count in 12 and max stride in 13, leaving min stride empty.
                            if (stopString.contains(":")) {
                                String temp[] = stopString.split(":");
                                stopString = temp[0];
                                if (temp.length > 1) {
                                    stopCount = temp[1];
                                }
                                if (tmpValue.length > 12) {
                                    maxStride = tmpValue[12];
                                }
                                if (tmpValue.length > 13) {
                                    minStride = tmpValue[13];
                                }
                            } else {
                                if (tmpValue.length > 12) {
                                    stopCount = tmpValue[12];
                                }
                                if (tmpValue.length > 13) {
                                    maxStride = tmpValue[13];
                                }
                            }
                        }
                        if (tmpValue.length > 14) {
                            heartArr = tmpValue[14];
                        }
                        if (tmpValue.length > 15) {
                            frequencyArr = tmpValue[15];
                        }
                        if (tmpValue.length > 16) {
                            speedArr = tmpValue[16];
                        }
                        if (tmpValue.length > 17) {
                            paceArr = tmpValue[17];
                        }

                        int tempIndex = 18;

                        // The trajectory is the first field holding ":" or "|" together with "."
                        for (int i = tempIndex; i <= 21; i++) {
                            if (tmpValue.length > i) {
                                String temp = tmpValue[i];
                                if ((temp.contains(":") || temp.contains("|")) && temp.contains(".")) {
                                    mapArr = temp;
                                    if ((i - tempIndex) > 0)
                                        altitudeArr = tmpValue[i - 1];
                                    tempIndex = i + 1;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // With no trajectory found, it reports "0" and takes the first field in
                        // 18-20 that is neither empty nor "0" as the altitudes, or "0" if there is
                        // none.
                        if (TextUtils.isEmpty(mapArr)) {
                            mapArr = "0";

                            for (int i = tempIndex; i <= 20; i++) {
                                if (tmpValue.length > i) {
                                    String temp = tmpValue[i];
                                    if (!temp.isEmpty()) {
                                        if (!temp.equals("0")) {
                                            altitudeArr = temp;
                                            break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            if (TextUtils.isEmpty(altitudeArr)) {
                                altitudeArr = "0";
                            }
                        }
                    }
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("pack_sum", sum);
                    hashMap.put("pack_index", index);
                    hashMap.put("sport_index", sport_index_value);
                    hashMap.put("sportType", sportType);
                    hashMap.put("startTime", startTime);
                    hashMap.put("time", sportTime);
                    hashMap.put("distance", sportDistance);
                    hashMap.put("calorie", sportCalorie);
                    hashMap.put("pace", sportPace);
                    hashMap.put("speed", sportSpeed);
                    hashMap.put("frequency", frequencyString);
                    hashMap.put("steps", stepsString);
                    hashMap.put("stride", stepDistance);
                    hashMap.put("altitude", altitude);
                    hashMap.put("heart", heartRate);
                    hashMap.put("pauseTime", stopString);
                    hashMap.put("pauseNumber", stopCount);
                    hashMap.put("maxStride", maxStride);
                    hashMap.put("minStride", minStride);
                    hashMap.put("heartArray", heartArr);
                    hashMap.put("frequencyArray", frequencyArr);
                    hashMap.put("speedArray", speedArr);
                    hashMap.put("paceArray", paceArr);
                    hashMap.put("altitudeArray", altitudeArr);
                    hashMap.put("trajectoryArray", mapArr);
                    // Sent once per record after the last packet, and the buffer is then cleared
                    // for the next record.
                    mListener.onReceive(18, true, hashMap);
                    sportDataBuffer.delete(0, sportDataBuffer.length());

                } else {
                    // Intermediate packets report the sport index, total and index as progress.
                    mListener.onReceive(18, true, sport_index_value, sum, index);
                }

            } else {
                mListener.onReceive(18, true, "");
            }

        } else if ("51".equals(command[1])) {
            // Set 51 carries blood pressure, one date with high and low values per field, reported
            // under code 19.
            if (command.length >= 3) {
                for (int i = 2; i < command.length; i++) {
                    if (command[i].contains("|")) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        String[] fields = command[i].split("\\|");
                        String date = "";
                        String highest = "";
                        String minimum = "";

                        if (fields.length >= 1) {
                            date = fields[0];
                        }
                        if (fields.length >= 2) {
                            highest = fields[1];

                        }
                        if (fields.length >= 3) {
                            minimum = fields[2];
                        }
                        hashMap.put("date", date);
                        hashMap.put("highBp", highest);
                        hashMap.put("lowBp", minimum);
                        resultList.add(hashMap);
                    }
                }

                if (resultList.size() > 0) {
                    mListener.onReceive(19, true, resultList);
                    resultList.clear();
                }

            } else {
                mListener.onReceive(19, true, "");
            }

        } else if ("52".equals(command[1])) {
            // Set 52 carries oxygen, one date and value per field, reported under code 20.
            if (command.length >= 3) {
                for (int i = 2; i < command.length; i++) {
                    if (command[i].contains("|")) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        String[] fields = command[i].split("\\|");
                        String date = "";
                        String oxy = "";
                        if (fields.length >= 1) {
                            date = fields[0];
                        }
                        if (fields.length >= 2) {
                            oxy = fields[1];
                        }
                        hashMap.put("date", date);
                        hashMap.put("oxy", oxy);
                        resultList.add(hashMap);
                    }
                }

                if (resultList.size() > 0) {
                    mListener.onReceive(20, true, resultList);
                    resultList.clear();
                }

            } else {
                mListener.onReceive(20, true, "");
            }

        }
    }

    /**
     * SET replies map to their own codes: 10 to 21, 14 to 22, 35 to 35, 40 to 40 and 43 to 43.
     */
    private void parseSetResponse(String[] command, IReceiveListener mListener) {
        if (command.length >= 2) {
            if ("10".equals(command[1])) {
                if (command.length >= 3) {
                    // A user-info field without a pipe gets no callback, while a missing field
                    // gets an empty reply.
                    if (command[2].contains("|")) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        String[] fields = command[2].split("\\|");
                        String goal = "";
                        String sex = "";
                        String height = "";
                        String weight = "";
                        if (fields.length >= 1) {
                            goal = fields[0];
                        }
                        if (fields.length >= 2) {
                            sex = fields[1];
                        }
                        if (fields.length >= 3) {
                            height = fields[2];
                        }
                        if (fields.length >= 4) {
                            weight = fields[3];
                        }
                        hashMap.put("goal", goal);
                        hashMap.put("sex", sex);
                        hashMap.put("height", height);
                        hashMap.put("weight", weight);
                        mListener.onReceive(21, true, hashMap);
                    }
                } else {
                    mListener.onReceive(21, true, "");
                }
            } else if ("14".equals(command[1])) {
                if (command.length >= 3) {
                    String result = command[2];
                    mListener.onReceive(22, true, result);
                } else {
                    mListener.onReceive(22, true, "");
                }
            } else if ("35".equals(command[1])) {
                if (command.length >= 4) {
                    String interval = command[2];
                    String duration = command[3];
                    // Both values are passed on as the strings received, with no numeric check.
                    mListener.onReceive(35, true, interval, duration);
                } else {
                    mListener.onReceive(35, true, "");
                }
            } else if ("40".equals(command[1])) {
                if (command.length >= 3) {
                    String result = command[2];
                    mListener.onReceive(40, true, result);
                } else {
                    mListener.onReceive(40, true, "");
                }
            } else if ("43".equals(command[1])) {
                if (command.length >= 3) {
                    String result = command[2];
                    mListener.onReceive(43, true, result);
                } else {
                    mListener.onReceive(43, true, "");
                }
            }
        }
    }

    /**
     * SEND replies map 10 to 23, 12 to 24, 51 to 25 and 52 to 26. Each needs a pipe-separated
     * field 2 and sends nothing if that field has no pipe.
     */
    private void parseSendResponse(String[] command, IReceiveListener mListener) {
        if (command.length >= 2) {
            if ("10".equals(command[1])) {
                if (command.length >= 3) {
                    if (command[2].contains("|")) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        String[] fields = command[2].split("\\|");
                        String date = "";
                        String step = "";
                        String calorie = "";
                        String distance = "";
                        String sportTime = "";
                        if (fields.length >= 1) {
                            date = fields[0];
                        }
                        if (fields.length >= 2) {
                            step = fields[1];
                        }
                        if (fields.length >= 3) {
                            calorie = fields[2];
                        }
                        if (fields.length >= 4) {
                            distance = fields[3];
                        }
                        if (fields.length >= 5) {
                            sportTime = fields[4];
                        }

                        hashMap.put("date", date);
                        hashMap.put("step", step);
                        hashMap.put("calorie", calorie);
                        hashMap.put("distance", distance);
                        hashMap.put("time", sportTime);
                        mListener.onReceive(23, true, hashMap);
                    }
                } else {
                    mListener.onReceive(23, true, "");
                }
            } else if ("12".equals(command[1])) {
                if (command.length >= 3) {
                    if (command[2].contains("|")) {
                        String[] fields = command[2].split("\\|");
                        String health_data_status = "";
                        String health_data_index = "";
                        if (fields.length >= 1) {
                            health_data_status = fields[0];
                        }
                        if (fields.length >= 2) {
                            health_data_index = fields[1];
                        }
                        mListener.onReceive(24, true, health_data_status, health_data_index);
                    }
                } else {
                    mListener.onReceive(24, true, "");
                }
            } else if ("51".equals(command[1])) {
                if (command.length >= 3) {
                    if (command[2].contains("|")) {
                        String[] fields = command[2].split("\\|");
                        String setting_status = "";
                        String setting_index = "";
                        String setting_value = "";
                        if (fields.length >= 1) {
                            setting_status = fields[0];
                        }
                        if (fields.length >= 2) {
                            setting_index = fields[1];
                        }
                        if (fields.length >= 3) {
                            setting_value = fields[2];
                        }
                        mListener.onReceive(25, true, setting_status, setting_index, setting_value);
                    }
                } else {
                    mListener.onReceive(25, true, "");
                }
            } else if ("52".equals(command[1])) {
                if (command.length >= 3) {
                    if (command[2].contains("|")) {
                        String[] fields = command[2].split("\\|");
                        String setting_status = "";
                        String setting_index = "";
                        if (fields.length >= 1) {
                            setting_status = fields[0];
                        }
                        if (fields.length >= 2) {
                            setting_index = fields[1];
                        }
                        mListener.onReceive(26, true, setting_status, setting_index);
                    }
                } else {
                    mListener.onReceive(26, true, "");
                }
            }
        }
    }

    /**
     * RET replies read the command kind from field 2, not field 1, and reuse the SET codes: 10
     * maps to 21, 14 to 22, and 35 and 40 to themselves, while 23 maps to 46.
     */
    private void parseReturnResponse(String[] command, IReceiveListener mListener) {
        if (command.length > 2) {
            if (command[2].equals("10")) {
                mListener.onReceive(21, true, "");
            } else if (command[2].equals("40")) {
                mListener.onReceive(40, true, "");
            } else if (command[2].equals("14")) {
                mListener.onReceive(22, true, "");
            } else if (command[2].equals("35")) {
                mListener.onReceive(35, true, "");
            } else if (command[2].equals("23")) {
                mListener.onReceive(46, true, "");
            }
        }
    }
}

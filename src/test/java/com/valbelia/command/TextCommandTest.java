/*
 * Checks, under Robolectric, the text packets that the BLEBluetoothManager MTK pack methods build,
 * turned into strings by Watch.text and compared whole. Each expected string is the fixed prefix,
 * the character count of the command text, a space, and then that text, with fields split by
 * commas or '|'. Some methods read the default locale, time zone or 12/24 setting, or save values
 * to preferences, so the locale and zone are restored after every test.
 */
package com.valbelia.command;

import static com.valbelia.command.BLEBluetoothManager.*;
import static com.valbelia.command.Watch.context;
import static com.valbelia.command.Watch.map;
import static com.valbelia.command.Watch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Job 13: the text packets that the app writes to the watch. */
@RunWith(RobolectricTestRunner.class)
public class TextCommandTest {
    /**
     * The length follows this prefix: "GET,0" is 5 characters, so the packet reads "5 GET,0".
     */
    private static final String PREFIX = "KCT_PEDOMETER kct_pedometer 0 0 ";
    private static final Locale LOCALE = Locale.getDefault();
    /**
     * Read once when the class loads; languageFromLocale changes the locale and timeWithTimeZone
     * changes the zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(LOCALE);
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void fixedCommands() {
        assertEquals(PREFIX + "5 GET,0", text(BLE_COMMAND_a2d_sendMTKConfig_pack()));
        assertEquals(PREFIX + "14 RET,GET,11,3,1", text(BLE_COMMAND_a2d_retMTKBurstRun_pack(3, 1)));
        assertEquals(PREFIX + "16 RET,GET,18,2,1,4", text(BLE_COMMAND_a2d_retMTKSportData_pack(2, 1, 4)));
        assertEquals(PREFIX + "12 RET,SET,14,0", text(BLE_COMMAND_a2d_retMTKCamera_pack(false)));
        assertEquals(PREFIX + "8 SET,15,1", text(BLE_COMMAND_a2d_sendMTKAPKState_pack(1)));
        // Only 0 and 1 give a packet here: state 2 gives none, for the APK state and for
        // find-device alike.
        assertNull(BLE_COMMAND_a2d_sendMTKAPKState_pack(2));
        assertEquals(PREFIX + "8 SET,40,0", text(BLE_COMMAND_a2d_sendMTKFindDevice_pack(0)));
        assertNull(BLE_COMMAND_a2d_sendMTKFindDevice_pack(2));
        assertEquals(PREFIX + "10 SET,35,1,0", text(BLE_COMMAND_a2d_sendMTKUnit_pack(1, 0)));
    }

    @Test
    public void userInfoAndBirthdayAreSaved() {
        // The four values are joined by '|', and the height and weight are also saved to
        // preferences.
        assertEquals(PREFIX + "20 SET,10,8000|1|175|68",
                text(BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(context(), 8000, 1, 175, 68)));
        assertEquals(175, Utils.readPreference(context(), "height"));
        assertEquals(68, Utils.readPreference(context(), "weight"));

        // Month 2 is March in the calendar. The text writes the month from 1 without padding, and
        // the birthday is saved as milliseconds.
        GregorianCalendar birthday = new GregorianCalendar(1990, 2, 5);
        assertEquals(PREFIX + "15 SET,48,1990-3-5", text(BLE_COMMAND_a2d_sendMTKSynUserInfoBirthday_pack(context(), birthday)));
        assertEquals(birthday.getTimeInMillis(), Utils.readPreference(context(), "birthday"));
    }

    @Test
    public void languageFromLocale() {
        Locale.setDefault(Locale.FRANCE);
        // The locale goes out as language_country.
        assertEquals(PREFIX + "12 SET,44,fr_FR", text(BLE_COMMAND_a2d_sendMTKLanguage_pack()));
        Locale.setDefault(Locale.TAIWAN);
        assertEquals(PREFIX + "12 SET,44,zh_TW", text(BLE_COMMAND_a2d_sendMTKLanguage_pack()));
        Locale.setDefault(new Locale("zh", "SG"));
        // zh_SG gives no packet though zh_TW does, and a given string with a space or a comma is
        // refused.
        assertNull(BLE_COMMAND_a2d_sendMTKLanguage_pack());
        assertNull(BLE_COMMAND_a2d_sendMTKLanguage_pack("en US"));
        assertNull(BLE_COMMAND_a2d_sendMTKLanguage_pack("en,US"));
    }

    @Test
    public void timeWithTimeZone() {
        // A fixed zone makes the second field "GMT+08:00" whatever zone the machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        Settings.System.putString(context().getContentResolver(), Settings.System.TIME_12_24, "12");
        long before = System.currentTimeMillis() / 1000;
        String text = text(BLE_COMMAND_a2d_sendMTKTime_pack(context()));
        String[] fields = text.substring(text.indexOf("SET,45,") + 7).split("\\|");
        // With TIME_12_24 set to "12", the first field is 0.
        assertEquals("0", fields[0]);
        assertEquals("GMT+08:00", fields[1]);
        long sent = Long.parseLong(fields[2]);
        // The third field is the Unix time in seconds, allowed up to 5 seconds after the test
        // started.
        assertTrue(sent >= before && sent <= before + 5);
        // The length has two digits here, so it equals the whole text less the prefix and 3
        // characters for the digits and the space.
        assertTrue(text.startsWith(PREFIX + (text.length() - PREFIX.length() - 3) + " SET,45,"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void remindersWeatherAndFunctions() {
        // true becomes 1 and false 0 in these fields.
        assertEquals(PREFIX + "23 SET,12,60|1|09:00|18:00", text(BLE_COMMAND_a2d_sendMTKLongSit_pack(60, true, "09:00", "18:00")));
        assertEquals(PREFIX + "22 SET,21,8|0|08:00|20:00", text(BLE_COMMAND_a2d_sendMTKDrink_pack(8, false, "08:00", "20:00")));
        // the length counts the temperatures only
        assertEquals(PREFIX + "18 SET,18,30|20|1|25|Paris|2024-03-05|14|",
                text(BLE_COMMAND_a2d_sendMTKMeteorological_pack(1, 30, 20, 25, "Paris", "2024-03-05", 14)));
        // Each day is week, date, low, high and code joined by commas, and days are joined by '|'.
        // The second day's missing temperatures and code become 0.
        assertEquals(PREFIX + "42 WEATHER;Paris;2,03-05,5,12,1|3,03-06,0,0,0",
                text(BLE_COMMAND_a2d_sendMTKWeatherData_pack("Paris",
                        map("week", 2, "date", "03-05", "lowTem", 5, "highTem", 12, "code", 1), map("week", 3, "date", "03-06"))));
        // A city with no days gives no packet.
        assertNull(BLE_COMMAND_a2d_sendMTKWeatherData_pack("Paris"));
        assertEquals(PREFIX + "20 SET,19,1|8|0|22|0|30", text(BLE_COMMAND_a2d_sendMTKAutoHeart_pack(true, 8, 0, 22, 0, 30)));
        assertEquals(PREFIX + "16 SET,46,1|0|1|0|1", text(BLE_COMMAND_a2d_sendMTKFunction_pack(true, false, true, false, true)));
        assertEquals(PREFIX + "12 SET,23,1,Mum", text(BLE_COMMAND_a2d_sendMTKSOS_pack(1, "Mum")));
        // A null name leaves the field empty after the comma, 9 characters in all.
        assertEquals(PREFIX + "9 SET,23,0,", text(BLE_COMMAND_a2d_sendMTKSOS_pack(0, null)));
        assertEquals(PREFIX + "15 SET,47,120|80|1", text(BLE_COMMAND_a2d_sendMTKBloodPressureCorrection_pack(120, 80, true)));
    }
}

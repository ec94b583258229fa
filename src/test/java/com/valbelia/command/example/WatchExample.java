/*
 * Shows the app's calls in order. It saves a profile with BLE_COMMAND_a2d_setInformation_pack and
 * prints the packet that call returns. It then frames a steps reply by hand and passes it to
 * d2a_command_Parse, whose listener prints each callback. The profile must come first, since the
 * steps parser reads the saved height and weight.
 */
package com.valbelia.command.example;

import android.content.Context;

import com.valbelia.command.BLEBluetoothManager;
import com.valbelia.command.IReceiveListener;
import com.valbelia.command.KCTBluetoothCommand;
import com.valbelia.command.PacketBuilder;
import com.valbelia.command.PacketHeader;
import com.valbelia.command.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's part: it saves a profile, then hands the library a watch's hourly steps reply.
 * Run with: mvn -q test -Dtest=WatchExample
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        IReceiveListener listener = (cmd, success, objects) ->
                System.out.println("received " + cmd + " " + success + " " + Arrays.deepToString(objects));

        Map<String, Object> profile = new HashMap<>();
        profile.put("height", 180);
        profile.put("weight", 75);
        profile.put("age", 30);
        // With 180 cm and 75 kg, the rule the tests check gives hour 1's 2000 steps a distance of
        // 1620 and a calorie value of about 125.87.
        byte[] packet = BLEBluetoothManager.BLE_COMMAND_a2d_setInformation_pack(context, profile);
        System.out.println("profile packet: " + hex(packet));

        // What the watch sends back: 2024-03-05, then the steps at hour 0 and hour 1.
        byte[] steps = new PacketBuilder().build((byte) 10, (byte) -93,
                new byte[]{24, 3, 5, 0, 0, 0, 0x03, (byte) 0xE8, 0, 0, 0x07, (byte) 0xD0});
        // Framing with sequence 0 and no flags matches what Watch.packet builds.
        byte[] reply = Utils.frame(PacketHeader.create(0, steps), steps);
        KCTBluetoothCommand.getInstance().d2a_command_Parse(context, reply, listener);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a byte prints its unsigned value, so (byte) 0xE8 prints as E8.
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}

/*
 * Tests how DeviceSettings turns setters into IOCTRL requests and replies into callbacks, without
 * a camera session. RecordingDevice keeps each request as a type and byte copy instead of sending
 * it. The settings object's callbacks each add one line to calls. Replies are passed straight to
 * onDataReceived, so the order of the lines in calls is the order in which the reply handling
 * fired the callbacks. The device and the settings are rebuilt for each test, and the request list
 * is emptied once the settings exist.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import camera.protocol.CameraSlot;
import camera.protocol.MessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /** The camera with its session replaced by a list of the IOCTRL requests it would send. */
    static class RecordingDevice extends P2PDevice {
        /**
         * Each entry is {Integer type, byte[] payload}, in send order.
         */
        final List<Object[]> sent = new ArrayList<>();

        RecordingDevice() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int sendRawIOCtrl(int type, byte[] data, int length) {
            // copyOf trims the buffer to length, so the checks see only the bytes that would go
            // out.
            sent.add(new Object[]{type, Arrays.copyOf(data, length)});
            // Returns at least 1, even for an empty payload, so setters that treat a positive
            // result as success see success; setVideoQuality's result is checked against this.
            return Math.max(1, length);
        }
    }

    private RecordingDevice device;
    private final List<String> calls = new ArrayList<>();
    private DeviceSettings settings;

    @Before
    public void setUp() {
        device = new RecordingDevice();
        settings = new DeviceSettings(device) {
            @Override
            public void onVideoSettingsChanged(int quality, int environment, int flip) {
                calls.add("video " + quality + " " + environment + " " + flip);
            }

            @Override
            public void onWifiScanResult(ArrayList<MessageDialog> networks, boolean connected, int strength, String ssid) {
                calls.add("wifi " + networks.size() + " " + connected + " " + strength + " " + ssid);
            }

            @Override public void onWifiMessage(String message, String error) { calls.add("wifi message " + message); }
            @Override public void onPlaybackEvent(int event, int percent) { calls.add("playback " + event + " " + percent); }
            @Override public void onDeviceOptions(String[] options) { calls.add("options " + String.join(",", options)); }
            @Override public void onConfigSaved() { calls.add("saved"); }
            @Override public void onCloudStatus(boolean expired, String date) { calls.add("cloud " + expired + " " + date); }
            @Override public void onCheckFirmwareRespond(int status) { calls.add("firmware " + status); }
            @Override public void onAlarmEvent(byte motion, byte audio, byte pir, byte[] power) { calls.add("alarm " + motion + audio + pir); }
            @Override public void onCameraSlotUpdated(CameraSlot slot) { calls.add("slot " + slot.getSlotId()); }
        };
        // Emptied after the settings exist, so that sent.get(0) in each test is the first request
        // that test makes.
        device.sent.clear();
    }

    @Test
    public void setRequestsCarryTheValue() {
        assertTrue(settings.setVideoQuality(2) > 0);
        assertEquals(DeviceSettings.IOCTRL_SET_VALUE, device.sent.get(0)[0]);
        // The setting id comes first as a little-endian number: 0x4d, 0x04 is 0x044d = 1101,
        // followed by the value 2 as a little-endian int.
        assertArrayEquals(new byte[]{0x4d, 0x04, 0, 0, 2, 0, 0, 0}, (byte[]) device.sent.get(0)[1]);

        // an index outside TIME_ZONES sends nothing
        assertEquals(-1, settings.setTimeZone(DeviceSettings.TIME_ZONES.length, false));
        // The size stays 1, from the quality request, so the rejected time zone index added no
        // request.
        assertEquals(1, device.sent.size());
    }

    @Test
    public void repliesReachTheCallbacks() {
        // A count byte and three padding bytes, then 8-byte records holding a little-endian
        // setting id and, 4 bytes further on, its value: 0x0450 = 1104 and 0x0516 = 1302.
        byte[] values = new byte[4 + 24];
        values[0] = 3;
        values[4] = 0x4d; values[5] = 0x04; values[8] = 1;      // 1101 quality = 1
        values[12] = 0x50; values[13] = 0x04; values[16] = 3;   // 1104 flip = 3
        values[20] = 0x16; values[21] = 0x05; values[24] = 1;   // 1302 SD overwrite on
        // Replies arrive under the request type plus one.
        settings.onDataReceived(DeviceSettings.IOCTRL_GET_VALUES + 1, device, values);

        // A count of 2, then 36-byte network entries from byte 4: "home" at 4 and "office" at 40 =
        // 4 + 36, with the byte 32 into the entry set to 3.
        byte[] wifi = new byte[4 + 72];
        wifi[0] = 2;
        System.arraycopy("home".getBytes(), 0, wifi, 4, 4);
        System.arraycopy("office".getBytes(), 0, wifi, 40, 6);
        wifi[40 + 32] = 3;                                       // weak signal on "office"
        settings.onDataReceived(28, device, wifi);

        // The two video records give one line each, the second showing flip 3; the 1302 record
        // adds no line and only shows up through isSdOverwrite.
        assertEquals(Arrays.asList("video 1 0 0", "video 1 0 3", "wifi 2 true 3 office"), calls);
        assertEquals(3, settings.getVideoFlip());
        assertTrue(device.isSdOverwrite());   // what the settings screen reads for the 1302 switch

        calls.clear();
        // Newline-separated key=value pairs, as the info reply carries them.
        byte[] info = "version=1.0.0.1\nserverVersion=1.0.0.2\nwifi=HomeNet\ncloudSn=2\ncloudExpire=2027-03-01\ncloudDevices=Phone,Tablet"
                .getBytes();
        settings.getFirmwareCheckResult();
        settings.onDataReceived(DeviceSettings.IOCTRL_GET_INFO + 1, device, info);
        settings.onDataReceived(DeviceSettings.IOCTRL_SET_VALUE + 1, device, new byte[]{(byte) 0xe8, 0x03, 0, 0, 0, 0, 0, 0});
        settings.onDataReceived(8, device, new byte[]{2, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        settings.onDataReceived(214, device, new byte[]{1, 0, 1, 0, 0, 0, 0, 0});
        byte[] slot = new byte[256];
        slot[0] = 2;
        settings.onDataReceived(32, device, slot);
        // The first four lines all come from the one info reply. 0xe8, 0x03 is 1000 as a
        // little-endian id, and that SET_VALUE reply gives "saved". The alarm line joins the bytes
        // 1, 0, 1 without separators.
        assertEquals(Arrays.asList("wifi message HomeNet", "options Phone,Tablet", "cloud false 2027-03-01", "firmware 2",
                "saved", "playback 2 40", "alarm 101", "slot 2"), calls);
        // after a change the camera is asked for its values again
        assertEquals(DeviceSettings.IOCTRL_GET_VALUES, device.sent.get(device.sent.size() - 1)[0]);
    }
}

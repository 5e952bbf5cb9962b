package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.device.CameraSetup;

import camera.protocol.Message2;

import java.util.ArrayList;
import java.util.List;

import jp.co.optex.optexvision.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sensor pairing job: list, pick a type, the camera pairs it, name it, and it is listed with no gaps for free slots. */
@RunWith(RobolectricTestRunner.class)
public class SensorPairingJobTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    private Context context;
    private final List<byte[]> added = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setup.server.addCamera(DID, "secret", "GMAPP3");
        // 181: nine 32-byte slots, the added sensors from slot 3
        setup.server.on(180, (session, payload) -> {
            byte[] list = new byte[32 * 9];
            for (int i = 0; i < added.size(); i++) {
                System.arraycopy(added.get(i), 0, list, 32 * (3 + i), 32);
            }
            return list;
        });
        // 177: a sensor of the requested type answered (result 0 in byte 7), key 9 8 7 6
        setup.server.on(176, (session, payload) -> new byte[]{9, 8, 7, 6, 0, payload[5], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        setup.server.on(178, (session, payload) -> {
            added.add(payload);
            return payload;
        });
    }

    private static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the camera's sensor setup and pairs a remote: the request, the camera's answer, then its page. */
    private FragmentActivitySensorSetup pairRemote() throws Exception {
        CameraSetup.await("connected", setup.load("Door", DID, "secret")::isConnected, true);
        Intent intent = new Intent(context, FragmentActivitySensorSetup.class).putExtra("P2PDev_index", 0);
        FragmentActivitySensorSetup activity = Robolectric.buildActivity(FragmentActivitySensorSetup.class, intent).setup().get();
        run(1000);

        activity.findViewById(R.id.ivAddSensor).performClick();
        run(300);
        activity.findViewById(R.id.setup_select_remoter).performClick();
        run(1000);
        return activity;
    }

    @Test
    public void pairedRemoteIsNamedAndListed() throws Exception {
        FragmentActivitySensorSetup activity = pairRemote();
        ((EditText) activity.findViewById(R.id.sensorSetupEditName)).setText("Key fob");
        activity.findViewById(R.id.sensorSetupNext).performClick();
        run(1500);

        assertEquals(1, added.size());
        Message2 sensor = FragmentActivitySensorSetup.sensorList.get(3);
        assertTrue(sensor.isEnabled());
        assertEquals(22, sensor.type);
        assertEquals(3, sensor.id); // the first free slot
        assertEquals("Key fob", sensor.text);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SensorListFragment);
        ListView rows = activity.findViewById(R.id.list_sensor);
        assertEquals(0, rows.getChildAt(0).getHeight()); // a free slot leaves no gap above the sensor
    }

    @Test
    public void sensorWithResetPanKeepsItsSlot() throws Exception {
        // slot 3 holds a door sensor whose pan preset was reset (status 0)
        added.add(new Message2(3, new byte[]{1, 2, 3, 4}, (byte) 1, (byte) 16, (byte) 0, (byte) 0, (byte) 0, (byte) 0, "Door").toBytes(true));
        FragmentActivitySensorSetup activity = pairRemote();
        ((EditText) activity.findViewById(R.id.sensorSetupEditName)).setText("Key fob");
        activity.findViewById(R.id.sensorSetupNext).performClick();
        run(1500);

        assertEquals(2, added.size());
        assertEquals(4, FragmentActivitySensorSetup.sensorList.get(4).id); // not the door sensor's 3
    }

    @Test
    public void pairingAListedSensorAgainOpensItsEditPage() throws Exception {
        added.add(new Message2(3, new byte[]{9, 8, 7, 6}, (byte) 1, (byte) 22, (byte) 0, (byte) 0, (byte) 0, (byte) 3, "Gate fob").toBytes(true));
        FragmentActivitySensorSetup activity = pairRemote(); // the camera answers with the listed key 9 8 7 6

        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SensorEditFragment);
        assertEquals("Gate fob", ((EditText) activity.findViewById(R.id.sensorEditName)).getText().toString());
    }
}

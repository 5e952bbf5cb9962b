package app.device;

import com.p2p.standin.CameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import camera.protocol.ByteUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The talk job: while the intercom is on, the microphone reaches the camera, amplified. */
@RunWith(RobolectricTestRunner.class)
public class IntercomJobTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();

    @Test
    public void intercomSendsTheAmplifiedMicrophoneUntilStopped() throws Exception {
        // a microphone that hears a constant 100 and, like a real one, blocks for each 40 ms read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Writes little-endian 16-bit samples; the i + 1 bound keeps an odd trailing byte
                // from being written past offset + size.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buf[i] = 100;
                    buf[i + 1] = 0;
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "pw", "GMAPP3");
        try {
            P2PDevice device = setup.connect(DID, "pw", new ListenerLog());
            device.setVolume(2.0f);
            assertTrue(device.startIntercom() > 0);
            // Polls every 20 ms for at most 10 s, until 3 × 640 bytes have reached the camera.
            for (long end = System.currentTimeMillis() + 10000; camera.talkBytes < 3 * 640 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertEquals(640, camera.lastTalkFrame.length);
            // The last sample sits at bytes 638 and 639 of the 640-byte frame: 100 × 2.0 = 200.
            assertEquals(200, ByteUtils.readShortLe(camera.lastTalkFrame, 638));

            device.stopIntercom();
            // The first pause lets frames already in flight arrive; the count must then stay the
            // same over the next 300 ms.
            Thread.sleep(200);
            long received = camera.talkBytes;
            Thread.sleep(300);
            assertEquals(received, camera.talkBytes);
        } finally {
            // Removes the fake microphone even when an assertion fails, so later tests start
            // without it.
            ShadowAudioRecord.clearSource();
        }
    }
}

package app.device;

import com.p2p.standin.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import camera.protocol.ByteUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The talk job: while the intercom is on, the microphone reaches the camera, amplified. */
@RunWith(RobolectricTestRunner.class)
public class IntercomJobTest {
    private static final String DID = "ABCD-123456-EFGHJ";

    @Test
    public void intercomSendsTheAmplifiedMicrophoneUntilStopped() throws Exception {
        // a microphone that hears a constant 100 and, like a real one, blocks for each 40 ms read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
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
        CameraStandIn server = CameraStandIn.start(0);
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        CameraStandIn.Camera camera = server.addCamera(DID, "pw", "GMAPP3");
        CameraRegistry.setFlag(true);
        P2PDevice device = P2PDevice.create(RuntimeEnvironment.getApplication(), DID);
        device.setViewerPassword("pw");
        device.setVolume(2.0f);
        ListenerLog log = new ListenerLog();
        device.addAVListener(log);
        try {
            device.connectWithDelay(0);
            log.await("status 5099 " + DID);
            assertTrue(device.startIntercom() > 0);
            for (long end = System.currentTimeMillis() + 10000; camera.talkBytes < 3 * 640 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertEquals(640, camera.lastTalkFrame.length);
            assertEquals(200, ByteUtils.readShortLe(camera.lastTalkFrame, 638));

            device.stopIntercom();
            Thread.sleep(200);
            long received = camera.talkBytes;
            Thread.sleep(300);
            assertEquals(received, camera.talkBytes);
        } finally {
            device.stopConnect(false);
            server.stop();
            ShadowAudioRecord.clearSource();
        }
    }
}

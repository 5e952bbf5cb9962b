package app.device;

import android.content.Context;
import android.os.Looper;

import com.p2p.standin.CameraStandIn;
import com.zenrelin.camera.ErrorCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class P2PDeviceRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule public final CameraSetup setup = new CameraSetup();

    @Test
    public void didChecksAcceptOnlyTheCanonicalFormAndFindItInText() {
        assertTrue(P2PDevice.isValidUid("ABCD-123456-EFGHJ"));
        assertFalse(P2PDevice.isValidUid("abcd-123456-efghj"));
        assertFalse(P2PDevice.isValidUid("ABCD-12345-EFGHJ"));
        assertFalse(P2PDevice.isValidUid(null));
        // matchDid accepts lower case, missing dashes and surrounding spaces, and returns the
        // dashed upper-case form.
        assertEquals("ABCD-123456-EFGHJ", P2PDevice.matchDid(" abcd123456efghj "));
        // A trailing "-1" makes the text fail to match, so null is returned.
        assertNull(P2PDevice.matchDid("ABCD-123456-EFGHJ-1"));
        assertEquals("XYZ1", P2PDevice.normalizeDid("xyz1"));
        assertEquals("ABCD-123456-EFGHJ", P2PDevice.extractUid("did:ABCD-123456-EFGHJ mapping is OK"));
        assertNull(P2PDevice.extractUid("ABCDE-1234-EFG"));
        // The quoted string is accepted; the plain network name is not.
        assertTrue(P2pDevice.isKnownDeviceId("\"HD-123456\""));
        assertFalse(P2pDevice.isKnownDeviceId("HomeNet"));
    }

    @Test
    public void failuresMapToStatusCodesAndAWrongPasswordOutlivesTheClose() {
        assertEquals(5003, P2PDevice.statusOf(ErrorCode.NO_SUCH_DEVICE));
        assertEquals(5004, P2PDevice.statusOf(ErrorCode.AUTH_FAIL));
        assertEquals(5005, P2PDevice.statusOf(ErrorCode.DEVICE_NOT_ONLINE));
        assertEquals(5006, P2PDevice.statusOf(ErrorCode.SESSION_CLOSED_REMOTE));

        P2PDevice device = P2PDevice.create(context, "ABCD-123456-EFGHJ");
        ListenerLog log = new ListenerLog();
        device.addAVListener(log);
        // The auth failure is recorded as 5004. The later remote-close error, whose code maps to
        // 5006, leaves errorCode at 5004.
        device.onConnectFailed(device, ErrorCode.AUTH_FAIL);
        device.onError(ErrorCode.SESSION_CLOSED_REMOTE);
        assertEquals(5004, device.errorCode);
    }

    @Test
    public void armReplyIsKeptForTheGetters() throws Exception {
        setup.server.addCamera("ABCD-123456-EFGHJ", "pw", "GMAPP3");
        ListenerLog log = new ListenerLog();
        P2PDevice device = setup.connect("ABCD-123456-EFGHJ", "pw", log);
        device.addMessageListener(log);
        // -1 means no arm reply has been handled yet.
        assertEquals(-1, device.getAckResult());
        // Drains what the connection already posted, so that the wait below only notices work
        // queued by the fetch.
        shadowOf(Looper.getMainLooper()).idle();
        device.sendFetchArmSetting();
        // Waits up to 1000 × 10 ms, about 10 s, until the main looper has a task queued, that is
        // until the reply has been read and posted.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // the reply is read and posted; the screens' main-thread turn still sees the old state
        assertEquals(-1, device.getAckResult());
        // Running the posted reply through the looper is what changes the ack result from -1 to 0.
        log.await("data 189 ABCD-123456-EFGHJ");
        assertEquals(0, device.getAckResult());
        device.setArmed(true);
        // The 187 reply to setArmed is what makes isPrimaryMode true.
        log.await("data 187 ABCD-123456-EFGHJ");
        assertTrue(device.isPrimaryMode());
    }

    @Test
    public void h264FramesAreDecodedForTheListeners() throws Exception {
        setup.server.addCamera("ABCD-123456-EFGHJ", "pw", "GMAPP3").h264 = true;
        ListenerLog log = new ListenerLog();
        setup.connect("ABCD-123456-EFGHJ", "pw", log).startVideoDefault();
        // Status 5112 is expected before the first decoded 160×120 frame reaches the listener.
        log.await("status 5112 ABCD-123456-EFGHJ");
        log.await("bitmap 160x120 ABCD-123456-EFGHJ");
    }

    @Test
    public void videoStartsAgainAfterTheCameraRestarts() throws Exception {
        setup.server.addCamera("ABCD-123456-EFGHJ", "pw", "GMAPP3").h264 = true;
        ListenerLog log = new ListenerLog();
        P2PDevice device = setup.connect("ABCD-123456-EFGHJ", "pw", log);
        device.startVideoDefault();
        log.await("bitmap 160x120 ABCD-123456-EFGHJ");
        int port = setup.server.getPort();
        setup.server.stop();
        log.await("status 5006 ABCD-123456-EFGHJ");
        Thread.sleep(1000); // the camera takes its time to come back; the video reader has ended by then

        // Assigned to setup.server so that the rule's clean-up stops this new instance.
        setup.server = CameraStandIn.start(port);
        setup.server.addCamera("ABCD-123456-EFGHJ", "pw", "GMAPP3").h264 = true;
        // A fresh log holds only events from after the restart, so statuses from the first session
        // cannot satisfy the waits.
        ListenerLog again = new ListenerLog();
        device.addAVListener(again);
        device.connectWithDelay(0);
        again.await("status 5099 ABCD-123456-EFGHJ");
        device.startVideoDefault();
        again.await("status 5112 ABCD-123456-EFGHJ");
        again.await("bitmap 160x120 ABCD-123456-EFGHJ");
    }

    @Test
    public void positionOfAnAbsentCameraIsMinusOne() {
        CameraRegistry registry = CameraRegistry.getInstance();
        registry.init(false, null, null);
        P2PDevice listed = P2PDevice.create(context, "ABCD-123456-EFGHJ");
        listed.setTimeOffset(1);
        CameraRegistry.addIfAbsent(listed);
        P2PDevice other = P2PDevice.create(context, "ABCD-654321-EFGHJ");
        other.setTimeOffset(2);
        assertEquals(0, registry.positionOf(listed));
        // positionOf gives the list index of a listed camera and -1 for one never added.
        assertEquals(-1, registry.positionOf(other));
    }
}

package app.device;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The firmware job: the image is sent in chunks with its progress, and the camera takes it whole. */
@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {
    private static final String DID = "OVSA-123456-ABCDE";
    @Rule public final CameraSetup setup = new CameraSetup();

    @Test
    public void uploadSendsTheWholeImageWithProgressUpTo100() throws Exception {
        setup.server.addCamera(DID, "pw", "GMAPP3");
        final List<String> progress = new ArrayList<>();
        // Starts at 99 so that a run in which onUpgradeStart never fires cannot pass the check for
        // 0.
        final int[] result = {99};
        final CountDownLatch done = new CountDownLatch(1);
        P2pDevice device = (P2pDevice) setup.connect(DID, "pw", new ListenerLog());
        File image = new File(device.getFirmwareFilePath());
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // 2500 bytes in chunks of at most 1004 gives 1004, 1004 and 492; the totals sent are
            // 1004/2500 = 40.16 %, 2008/2500 = 80.32 % and 100 %, which is the expected [40, 80,
            // 100 done].
            out.write(new byte[2500]);   // three chunks of at most 1004 bytes
        }
        new OtaManager(RuntimeEnvironment.getApplication(), device).startUpload(new OtaManager.UpgradeListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onUpgrade(int percent, boolean finished) {
                progress.add(percent + (finished ? " done" : ""));
            }

            @Override
            public void onUpgradeStart(int code) {
                result[0] = code;
                done.countDown();
            }
        });
        // CameraSetup.await idles the main looper every 100 ms for up to 10 s, until getCount
        // returns 0L.
        CameraSetup.await("upload finished", done::getCount, 0L);   // the replies come through the main looper
        assertEquals("[40, 80, 100 done]", progress.toString());
        assertEquals(0, result[0]);
    }
}

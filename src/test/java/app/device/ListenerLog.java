package app.device;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Records what a camera hands its listeners ("status 5099 DID", "data 57 DID") for the tests. */
class ListenerLog implements TileLoadListener, DataListener {
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> payloads = new ArrayList<>();

    @Override
    public synchronized void onTileReady(int code, Object device, int arg1, int arg2) {
        add("status " + code + " " + ((P2PDevice) device).getDid(), null);
    }

    @Override
    public void onTileFailed(int code, Object device, int arg1, int arg2) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object device) {
        add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + ((P2PDevice) device).getDid(), null);
    }

    @Override
    public void onDataReceived(int type, Object device, byte[] data) {
        add("data " + type + " " + ((P2PDevice) device).getDid(), data);
    }

    private synchronized void add(String event, byte[] data) {
        events.add(event);
        payloads.add(data);
        notifyAll();
    }

    /** Waits up to 10 s for the event, running the main looper (data comes through it); returns its payload (the last one received). */
    synchronized byte[] await(String event) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; wait(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            int i = events.lastIndexOf(event);
            if (i >= 0) {
                events.set(i, "seen " + event);
                return payloads.get(i);
            }
        }
        fail("no " + event + " in " + events);
        return null;
    }
}

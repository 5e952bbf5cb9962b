package app.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * After a camera was given the home Wi-Fi, joins the phone to that network again and waits until
 * it is on it, so the camera can be reached there. The listener is called on the main thread.
 */
public class DeviceWaiter {
    public static final int WAIT_MS = 45000;
    public static final int ERROR_NO_WIFI = 1;
    public static final int ERROR_TIMEOUT = 2;

    private final WifiHelper wifi;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceWaitListener listener;

    public interface DeviceWaitListener {
        void onSuccess();

        void onFailure(int errId);
    }

    public DeviceWaiter(Context context) {
        wifi = WifiHelper.getInstance(context);
    }

    public void setWaitListener(DeviceWaitListener listener) {
        this.listener = listener;
    }

    /** Joins ssid and polls once a second until connected, or WAIT_MS passed. */
    public void waitForDevice(final String ssid, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifi.connect(ssid, password) < 0 && !wifi.isConnectedTo(ssid)) {
                    report(ERROR_NO_WIFI);
                    return;
                }
                for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; ) {
                    if (wifi.isConnectedTo(ssid)) {
                        report(0);
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                report(ERROR_TIMEOUT);
            }
        }, "DeviceWaiter").start();
    }

    private void report(final int error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error == 0) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(error);
                }
            }
        });
    }
}

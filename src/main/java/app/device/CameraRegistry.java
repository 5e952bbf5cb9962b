/*
 * Keeps one process-wide list of P2PDevice objects, with a lazily created singleton that holds the
 * listeners attached to each device. init stores the listeners, empties the list and starts the
 * network layer. loadCameras rebuilds the list from DeviceDatabase and starts staggered
 * connections. updateCameraOrder re-attaches listeners and reconnects. syncCameras can write the
 * list back to the database, then detaches and stops every device and shuts the network down.
 * Devices are looked up by their DID string, and list position is the index used by the
 * index-based methods.
 */
package app.device;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The list is static, so every instance and every static method share it; the singleton only holds
 * the listeners and the reconnect setting.
 */
public class CameraRegistry {
    private static CameraRegistry instance = null;
    private static List<P2PDevice> cameras = new ArrayList<>();
    private static final String TAG = "n";
    private TileLoadListener listener;
    private DataListener messageListener;
    /**
     * Passed to setStopped for each device built by loadCameras; only enableReconnect changes it,
     * and it is never reset to false.
     */
    private boolean reconnectEnabled = false;

    /**
     * Short-circuits so it returns false for null or for a DID already present; unlike addCamera
     * it starts no connection.
     */
    public static boolean addIfAbsent(P2PDevice camera) {
        return camera != null && indexOfName(camera.getDid()) < 0 && cameras.add(camera);
    }

    /**
     * Copies each Thumbnail field onto a new device and attaches whatever listeners init stored,
     * so init should run first or no listener is attached.
     */
    private P2PDevice createCamera(Thumbnail item, Context context) {
        P2PDevice camera;
        camera = P2PDevice.create(context, item.getAuthor());
        camera.setTimeOffset(item.getSize());
        camera.setDeviceKey(item.getTitle());
        camera.setDeviceUid(item.getAuthor());
        camera.setViewerPassword(item.getUrl());
        camera.setSnapshot(item.getImage());
        camera.setMode(item.getCount());
        camera.setDeviceName(item.getSummary());
        camera.updateLogTag();
        camera.setVolume(item.getRating());
        camera.addAVListener(this.listener);
        camera.addMessageListener(this.messageListener);
        camera.active = false;
        return camera;
    }

    public static int getCount() {
        return cameras == null ? 0 : cameras.size();
    }

    /**
     * Synchronized so two threads cannot create separate instances with separate listener fields.
     */
    public static synchronized CameraRegistry getInstance() {
        if (instance == null) {
            instance = new CameraRegistry();
        }

        return instance;
    }

    /**
     * Returns the live list itself, so callers' changes alter the registry.
     */
    public static List<P2PDevice> getCameras() {
        return cameras;
    }

    public static int indexOfCamera(P2PDevice camera) {
        return indexOfName(camera.getDid());
    }

    /**
     * Exact, case-sensitive match on DID in list order: with [A, B], "B" gives 1 and "b" gives -1.
     */
    public static int indexOfName(String name) {
        for (int index = 0; index < cameras.size(); index++) {
            if (cameras.get(index).getDid().equals(name)) {
                return index;
            }
        }

        return -1;
    }

    public static P2PDevice getCameraAt(int index) {
        return index >= 0 && index < cameras.size() ? cameras.get(index) : null;
    }

    /**
     * The do-while scans every entry; a null name never matches, so it returns null after the full
     * pass.
     */
    public static P2PDevice findCamera(String name) {
        Iterator<P2PDevice> iterator = cameras.iterator();

        P2PDevice camera;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            camera = iterator.next();
        } while (name == null || !name.equals(camera.getDid()));

        return camera;
    }

    public static P2PDevice removeAt(int index) {
        return index >= 0 && index < cameras.size() ? cameras.remove(index) : null;
    }

    /**
     * Finds the first DID match, then removes that element with List.remove(Object).
     */
    public static boolean removeByName(String name) {
        Iterator<P2PDevice> iterator = cameras.iterator();

        P2PDevice camera;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            camera = iterator.next();
        } while (name == null || !name.equals(camera.getDid()));

        return cameras.remove(camera);
    }

    public static void setFlag(boolean flag) {
        P2PDevice.setVerbose(flag);
    }

    /**
     * An empty list returns early so the tables are not rebuilt with nothing in them; otherwise
     * rows are written in list order and each insert's return value is stored back through
     * setTimeOffset.
     */
    public void sortCamerasInDb(Context context) {
        if (cameras.size() == 0) {
            return;
        }

        try {
            DeviceDatabase.recreateTables(context);
            Iterator<P2PDevice> iterator = cameras.iterator();

            while (iterator.hasNext()) {
                P2PDevice camera = iterator.next();
                camera.setTimeOffset(DeviceDatabase.addDeviceWithType(context, camera.getSessionName(), camera.getDid(), camera.getRecordFileName2(), camera.deviceModel, camera.getStreamType()));
            }
        } catch (Exception e) {
            // An exception stops the loop, so devices after the failing one are not written.
            Log.e(TAG, "sortCameraModelToDb, Exception=" + e.toString());
        }

    }

    public void refreshCameras() {
        for (int index = 0; index < cameras.size(); ++index) {
            cameras.get(index).stopOnePicFromRealStream();
        }

    }

    /**
     * The delay is in seconds: 3 becomes reconnect(3000), while 0 or less connects at once.
     * Duplicates are not checked.
     */
    public boolean addCamera(P2PDevice camera, int delay) {
        if (camera == null) {
            return false;
        } else {
            if (delay > 0) {
                camera.reconnect(delay * 1000);
            } else {
                camera.connectWithDelay(0);
            }

            return cameras.add(camera);
        }
    }

    /**
     * loadCamera returns null when the database has no last device, and addCamera then returns
     * false.
     */
    public boolean addDefaultCamera(Context context, int delay) {
        return this.addCamera(this.loadCamera(context), delay);
    }

    public void enableReconnect() {
        this.reconnectEnabled = true;
    }

    /**
     * Matches on getStartTime equality rather than identity or DID, returning the first equal
     * entry's position.
     */
    public int positionOf(P2PDevice camera) {
        int index = -1;
        if (camera == null) {
            return -1;
        }

        for (P2PDevice item : cameras) {
            ++index;
            if (item.getStartTime() == camera.getStartTime()) {
                return index;
            }
        }

        return -1;
    }

    public int size() {
        return getCount();
    }

    public P2PDevice loadCamera(Context context) {
        DeviceDatabase db = new DeviceDatabase(context);
        Thumbnail item = db.getLastDevice();
        // The database is closed before the device is built, so createCamera needs no open handle.
        db.close();
        return item == null ? null : this.createCamera(item, context);
    }

    public List<P2PDevice> getCameraList() {
        return cameras;
    }

    /**
     * Clears the list without stopping its devices and returns initNetwork's result.
     */
    public int init(boolean flagged, TileLoadListener listener, DataListener messageListener) {
        this.listener = listener;
        this.messageListener = messageListener;
        cameras.clear();
        setFlag(flagged);
        return P2PDevice.initNetwork();
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Case-insensitive, unlike indexOfName; the loop breaks on the first match, so the flag keeps
     * true.
     */
    public boolean containsName(String name) {
        boolean flag = false;

        for (P2PDevice item : cameras) {
            flag = name != null && name.equalsIgnoreCase(item.getDid());
            if (flag) {
                Log.w(TAG, name + " is in contains ");
                break;
            }
        }

        return flag;
    }

    public boolean isFlagSet() {
        return P2PDevice.audioCodecReady;
    }

    /**
     * Existing devices are stopped only when stopConnection is set, but the list is cleared either
     * way.
     */
    public void loadCameras(Context context, String current, boolean stopConnection) {
        if (!cameras.isEmpty() && stopConnection) {
            Iterator<P2PDevice> iterator = cameras.iterator();

            while (iterator.hasNext()) {
                P2PDevice camera = iterator.next();
                camera.stopConnect(true);
            }
        }

        DeviceDatabase db = new DeviceDatabase(context);
        List<Thumbnail> list = db.getDevices();
        db.close();
        cameras.clear();
        int connectIndex = 0;
        Iterator<Thumbnail> iterator2 = list.iterator();

        while (iterator2.hasNext()) {
            Thumbnail item = iterator2.next();
            P2PDevice camera = this.createCamera(item, context);
            if (camera != null) {
                cameras.add(camera);
                camera.setStopped(this.reconnectEnabled);
                // The device whose session name equals current connects at once; others wait 50 ms
                // times their load position. For current "B" and rows A, B, C, the delays are 0, 0
                // and 100 ms. A null current gives 0 for all.
                camera.connectWithDelay(current != null && !current.equals(camera.getSessionName()) ? connectIndex * 50 : 0);
                ++connectIndex;
            }
        }

    }

    /**
     * Forces verbose mode and re-adds both listeners to every device, which syncCameras had
     * removed.
     */
    public void updateCameraOrder(boolean sorted, boolean currentOnly) {
        P2PDevice.setVerbose(true);
        int index = 0;

        P2PDevice camera;
        for (Iterator<P2PDevice> iterator = cameras.iterator(); iterator.hasNext(); index += 1) {
            camera = iterator.next();
            camera.addAVListener(this.listener);
            camera.addMessageListener(this.messageListener);
            if (!currentOnly) {
                // Staggered by 50 ms per list position; currentOnly skips both the reconnect and
                // the snapshot request.
                camera.connectWithDelay(index * 50);
                // With sorted set, only connected devices whose settings are not ready are asked
                // for one picture.
                if (sorted && camera.isConnected() && !camera.getSettings().isReady()) {
                    camera.startGetOnePic();
                }
            }
        }

    }

    /**
     * The list keeps its entries after this; only listeners, connections and the network layer are
     * torn down.
     */
    public void syncCameras(boolean refresh, Context context) {
        if (refresh) {
            this.sortCamerasInDb(context);
        }

        Iterator<P2PDevice> iterator = cameras.iterator();

        while (iterator.hasNext()) {
            P2PDevice camera = iterator.next();
            camera.removeEventListener(this.listener);
            camera.removeListener(this.messageListener);
            camera.stopConnect(true);
        }

        P2PDevice.deInitNetwork();
    }
}

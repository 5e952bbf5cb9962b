package app.device;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraRegistry {
    private static CameraRegistry instance = null;
    private static List<Camera> cameras = new ArrayList<>();
    private static final String TAG = "n";
    private TileLoadListener listener;
    private DataListener messageListener;
    private boolean reconnectEnabled = false;

    public static boolean addIfAbsent(Camera camera) {
        return camera != null && cameras.add(camera);
    }

    private Camera createCamera(Thumbnail item, Context context) {
        Camera camera;
        camera = Camera.create(context, item.getAuthor());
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

    public static synchronized CameraRegistry getInstance() {
        if (instance == null) {
            instance = new CameraRegistry();
        }

        return instance;
    }

    public static List<Camera> getCameras() {
        return cameras;
    }

    public static int indexOfCamera(Camera camera) {
        return indexOfName(camera.getDid());
    }

    public static int indexOfName(String name) {
        for (int index = 0; index < cameras.size(); index++) {
            if (cameras.get(index).getDid().equals(name)) {
                return index;
            }
        }

        return -1;
    }

    public static Camera getCameraAt(int index) {
        return index >= 0 && index < cameras.size() ? cameras.get(index) : null;
    }

    public static Camera findCamera(String name) {
        Iterator<Camera> iterator = cameras.iterator();

        Camera camera;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            camera = iterator.next();
        } while (name == null || !name.equals(camera.getDid()));

        return camera;
    }

    public static Camera removeAt(int index) {
        return index >= 0 && index < cameras.size() ? cameras.remove(index) : null;
    }

    public static boolean removeByName(String name) {
        Iterator<Camera> iterator = cameras.iterator();

        Camera camera;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            camera = iterator.next();
        } while (name == null || !name.equals(camera.getDid()));

        return cameras.remove(camera);
    }

    public static void setFlag(boolean flag) {
        Camera.setVerbose(flag);
    }

    public void sortCamerasInDb(Context context) {
        if (cameras.size() == 0) {
            return;
        }

        try {
            DeviceDatabase.beginSort(context);
            Iterator<Camera> iterator = cameras.iterator();

            while (iterator.hasNext()) {
                Camera camera = iterator.next();
                camera.setTimeOffset(DeviceDatabase.sortOrder(context, camera.getSessionName(), camera.getDid(), camera.getRecordFileName2(), camera.deviceModel, camera.getStreamType()));
            }
        } catch (Exception e) {
            Log.e(TAG, "sortCameraModelToDb, Exception=" + e.toString());
        }

    }

    public void refreshCameras() {
        for (int index = 0; index < cameras.size(); ++index) {
            cameras.get(index).stopOnePicFromRealStream();
        }

    }

    public boolean addCamera(Camera camera, int delay) {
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

    public boolean addDefaultCamera(Context context, int delay) {
        return this.addCamera(this.loadCamera(context), delay);
    }

    public void enableReconnect() {
        this.reconnectEnabled = true;
    }

    public int positionOf(Camera camera) {
        int index = -1;
        if (camera == null) {
            return -1;
        }

        for (Camera item : cameras) {
            ++index;
            if (item.getStartTime() == camera.getStartTime()) {
                break;
            }
        }

        return index;
    }

    public int size() {
        return getCount();
    }

    public Camera loadCamera(Context context) {
        DeviceDatabase db = new DeviceDatabase(context);
        Thumbnail item = db.loadThumbnail();
        db.close();
        return item == null ? null : this.createCamera(item, context);
    }

    public List<Camera> getCameraList() {
        return cameras;
    }

    public int init(boolean flagged, TileLoadListener listener, DataListener messageListener) {
        this.listener = listener;
        this.messageListener = messageListener;
        cameras.clear();
        setFlag(flagged);
        return Camera.initNetwork();
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public boolean containsName(String name) {
        boolean flag = false;

        for (Camera item : cameras) {
            flag = name != null && name.equalsIgnoreCase(item.getDid());
            if (flag) {
                Log.w(TAG, name + " is in contains ");
                break;
            }
        }

        return flag;
    }

    public boolean isFlagSet() {
        return Camera.audioCodecReady;
    }

    public void loadCameras(Context context, String current, boolean stopConnection) {
        if (!cameras.isEmpty() && stopConnection) {
            Iterator<Camera> iterator = cameras.iterator();

            while (iterator.hasNext()) {
                Camera camera = iterator.next();
                camera.stopConnect(true);
            }
        }

        DeviceDatabase db = new DeviceDatabase(context);
        List<Thumbnail> list = db.loadThumbnails();
        db.close();
        cameras.clear();
        int connectIndex = 0;
        Iterator<Thumbnail> iterator2 = list.iterator();

        while (iterator2.hasNext()) {
            Thumbnail item = iterator2.next();
            Camera camera = this.createCamera(item, context);
            if (camera != null) {
                cameras.add(camera);
                camera.setStopped(this.reconnectEnabled);
                camera.connectWithDelay(current != null && !current.equals(camera.getSessionName()) ? connectIndex * 50 : 0);
                ++connectIndex;
            }
        }

    }

    public void updateCameraOrder(boolean sorted, boolean currentOnly) {
        Camera.setVerbose(true);
        int index = 0;

        Camera camera;
        for (Iterator<Camera> iterator = cameras.iterator(); iterator.hasNext(); index += 1) {
            camera = iterator.next();
            camera.addAVListener(this.listener);
            camera.addMessageListener(this.messageListener);
            if (!currentOnly) {
                camera.connectWithDelay(index * 50);
                if (sorted && camera.isConnected() && !camera.getSettings().isReady()) {
                    camera.startGetOnePic();
                }
            }
        }

    }

    public void syncCameras(boolean refresh, Context context) {
        if (refresh) {
            this.sortCamerasInDb(context);
        }

        Iterator<Camera> iterator = cameras.iterator();

        while (iterator.hasNext()) {
            Camera camera = iterator.next();
            camera.removeEventListener(this.listener);
            camera.removeListener(this.messageListener);
            camera.stopConnect(true);
        }

        Camera.deInitNetwork();
    }
}

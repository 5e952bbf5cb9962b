/*
 * Runs a firmware update for one P2pDevice through checking, downloading and uploading.
 * checkVersion fetches a version XML and reports to a ResultListener. startDownload fetches the
 * image while a second thread fetches its MD5, and it reports 1 only when both finish and the
 * checksum matches. startUpload sends a 36-byte header. Device replies arrive through the listener
 * callbacks and are posted to a private HandlerThread: reply 239 starts the chunked upload, 245
 * carries the final result and 5006 ends the session. Results below the continue thresholds call
 * destroy, which quits the thread, so an instance serves one update.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implementing both listener interfaces lets the device deliver its replies straight into this
 * manager's handler.
 */
public final class OtaManager implements DataListener, TileLoadListener {
    private Context context;
    private UpgradeListener upgradeListener;
    private ResultListener resultListener;

    private P2pDevice camera;
    /**
     * A Java thread cannot be restarted, so after destroy quits this thread the instance cannot
     * process messages again.
     */
    private HandlerThread handlerThread = new HandlerThread("OTA_HandlerThread");
    private Handler handler;
    private FirmwareDownloadTask downloadTask;

    public OtaManager(Context context, P2pDevice camera) {
        this.context = context;
        this.camera = camera;
        // The handler must exist before the callbacks are registered, because every callback posts
        // to it.
        this.initHandlerLooper();
        this.registerCallbacks();
    }

    private void dispatchUploadProgress(int progress, boolean finished) {
        if (this.upgradeListener != null) {
            this.upgradeListener.onUpgrade(progress, finished);
        }
    }

    private void dispatchProgress(int progress) {
        if (this.upgradeListener != null) {
            this.upgradeListener.onProgress(progress);
        }
    }

    private void initHandlerLooper() {
        Log.d("OTAManager", "initHandlerLooper, isAlive=" + this.handlerThread.isAlive() + " isInterrupted=" + this.handlerThread.isInterrupted() + " isDaemon=" + this.handlerThread.isDaemon());
        if (!this.handlerThread.isAlive()) {
            this.handlerThread.start();
        }

        // getLooper blocks until the started thread has created its looper, so handleMessage
        // always runs on that thread.
        this.handler = new Handler(this.handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                byte[] byteArray;
                byte result;
                switch (what) {
                    case 239:
                        Log.d("OTAManager", "HandlerThread, cmd = UPLOAD_FILE_START_RESP threadId=" + OtaManager.this.getHandlerThread().getThreadId() + " name=" + OtaManager.this.getHandlerThread().getName());
                        if (OtaManager.this.camera != null) {
                            (new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    String firmwarePath = OtaManager.this.camera.getFirmwareFilePath();
                                    OtaManager.this.uploadFirmwareFile(firmwarePath);
                                }
                            })).start();
                        } else {
                            OtaManager.this.dispatchDownloadResult(-1);
                        }
                        break;
                    case 245:
                        Bundle bundle = msg.getData();
                        byteArray = bundle != null ? bundle.getByteArray("data") : null;

                        // A first payload byte of 1 maps to 0, anything else to -5. Both are below
                        // 1, so either outcome destroys the manager after the listener is told.
                        result = byteArray[0];
                        OtaManager.this.dispatchDownloadResult(result == (byte) 1 ? 0 : -5);
                        Log.d("OTAManager", "HandlerThread, cmd = UPLOAD_START_FW_UPGRADE_RESP(send FirmwareFile success) threadId=" + OtaManager.this.getHandlerThread().getThreadId() + " result = " + result);
                        break;
                    case 5006:
                        // Destroy is delayed 500 ms and posted to this same handler, so messages
                        // already queued are handled first.
                        this.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                OtaManager.this.destroy();
                            }
                        }, 500L);
                        Log.d("OTAManager", "HandlerThread, cmd = CONN_INFO_SESSION_CLOSED threadId=" + OtaManager.this.getHandlerThread().getThreadId());
                }

            }
        };
    }

    /**
     * Keeps the low 32 bits, least significant byte first; 0x12345678 becomes {0x78, 0x56, 0x34,
     * 0x12}, and higher bits are dropped.
     */
    private byte[] toLittleEndianBytes(long num) {
        byte[] byteBuffer = new byte[4];
        byteBuffer[0] = (byte) ((int) num);
        byteBuffer[1] = (byte) ((int) (num >>> 8));
        byteBuffer[2] = (byte) ((int) (num >>> 16));
        byteBuffer[3] = (byte) ((int) (num >>> 24));
        return byteBuffer;
    }

    private void registerCallbacks() {
        if (this.camera != null) {
            this.camera.addAVListener(this);
            this.camera.addMessageListener(this);
        }

    }

    private void reportErrorCode(int code) {
        this.reportResultWithMessage(code, "");
    }

    /**
     * The listener is notified before destroy clears it. Codes below 3 end the session, while 3
     * keeps it alive for startDownload.
     */
    private void reportResultWithMessage(int code, String msg) {
        if (this.resultListener != null) {
            this.resultListener.onResult(code, msg);
        }

        if (code < 3) {
            this.destroy();
        }

    }

    /**
     * Codes below 1 (0, -1, -4, -5) tear down after notifying; only 1, a verified download, keeps
     * the manager for startUpload.
     */
    private void dispatchDownloadResult(int code) {
        if (this.upgradeListener != null) {
            this.upgradeListener.onUpgradeStart(code);
        }

        if (code < 1) {
            this.destroy();
        }

    }

    /**
     * Sends the file in 1004-byte chunks numbered from 0. Progress uses long arithmetic because
     * sent * 100 overflows int past about 21 MB. A 2500-byte file goes out as 1004, 1004 and 492
     * bytes with progress 40, 80 and 100, and finished is true only on the last chunk, when the
     * next read returns -1.
     */
    private void uploadFirmwareFile(String name) {
        Log.d("OTAManager", "sendFirmwareFile name = " + name);

        try (FileInputStream file_pos = new FileInputStream(new File(name))) {
            byte[] buffer = new byte[1004];
            int totalLen = file_pos.available();
            int count = file_pos.read(buffer, 0, 1004);
            int index = 0;
            int sent = 0;
            int ret = 0;

            while (count > 0) {
                ret = this.camera.sendPacket(index, buffer, count, 150);
                // A negative send result stops the loop and is reported as -5, which destroys the
                // manager.
                if (ret < 0) {
                    Log.e("OTAManager", "sendFirmwareFile ret = " + ret);
                    break;
                }

                index++;
                sent += count;
                int progress = (int) ((long) sent * 100 / totalLen);
                count = file_pos.read(buffer, 0, 1004);
                boolean finished = sent >= totalLen && count < 0 && ret >= 0;
                this.dispatchUploadProgress(progress, finished);
            }

            if (ret < 0) {
                this.dispatchDownloadResult(-5);
                file_pos.close();
                return;
            }

            Log.d("OTAManager", "sendFirmwareFile send " + sent + "/" + totalLen + " buffer=" + count + " ret=" + ret);
            // After a full send it waits 2 seconds, then sends 244 with no payload; the device's
            // answer comes back as message 245.
            if (this.camera.isDidValid()) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException interrupted) {
                    interrupted.printStackTrace();
                }

                this.camera.sendRawIOCtrl(244, null, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.dispatchDownloadResult(-5);
        }

    }

    /**
     * Builds the header from the file's available() size and sends it as 238; the device replying
     * 239 is what starts uploadFirmwareFile.
     */
    private void sendFirmwareFileInfo(String name) {
        Log.d("OTAManager", "sendFirmwareFileInfo, name=" + name);

        try {
            File file = new File(name);
            FileInputStream file_pos = new FileInputStream(file);
            int len = file_pos.available();
            // 36-byte header: file name at offset 0, little-endian file size at offset 32
            byte[] buffer = new byte[36];
            Charset charset = Charset.forName("UTF-8");
            // The name field always holds this fixed text; the rest of its 32 bytes stay zero from
            // array creation.
            byte[] nameByte = "FW.BIN".getBytes(charset);
            System.arraycopy(nameByte, 0, buffer, 0, nameByte.length);
            System.arraycopy(this.toLittleEndianBytes((long) len), 0, buffer, 32, 4);
            this.camera.sendRawIOCtrl(238, buffer, buffer.length);
            file_pos.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.dispatchDownloadResult(-5);
        }

    }

    /**
     * Only the image download is tracked; a running version check is not cancelled.
     */
    private void cancelDownload() {
        if (this.downloadTask != null) {
            this.downloadTask.cancelDownload();
        }

    }

    private void unregisterCallbacks() {
        if (this.camera != null) {
            this.camera.removeEventListener(this);
            this.camera.removeListener(this);
        }

    }

    public final void checkVersion(final ResultListener listener) {
        this.resultListener = listener;
        if (this.camera != null) {
            String dirPath = this.camera.getFirmwareDir();
            File dir = new File(dirPath);
            // Only SecurityException is caught here, reported as -3.
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (SecurityException e) {
                    this.reportErrorCode(-3);
                    return;
                }
            }

            String fileName = this.camera.getVersionXmlPath();
            File versionFile = new File(fileName);
            // The old version file is deleted so a stale copy cannot be read if the new download
            // fails.
            if (versionFile.exists()) {
                versionFile.delete();
            }

            OtaManager.VersionCheckTask task = new OtaManager.VersionCheckTask(this.context, fileName);
            StringBuilder builder = (new StringBuilder()).append("the version url = ");
            Log.v("OTAManager", builder.append(this.camera.getVersionUrl()).toString());
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queueing behind them.
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            String[] urls = new String[1];
            urls[0] = this.camera.getVersionUrl();
            task.executeOnExecutor(executor, urls);
        } else {
            this.reportErrorCode(-1);
        }

    }

    /**
     * Listeners are cleared first, so results produced while tearing down reach nobody.
     */
    public final void destroy() {
        Log.v("OTAManager", "destroy, handlerThread threadId = " + this.handlerThread.getThreadId());
        this.upgradeListener = null;
        this.resultListener = null;
        this.unregisterCallbacks();
        this.cancelDownload();
        this.handlerThread.quit();
        this.handlerThread.interrupt();
    }

    /**
     * The payload is bundled under "data", the key case 245 reads it back from.
     */
    @Override
    public void onDataReceived(int what, Object obj, byte[] data) {
        Message message = this.handler.obtainMessage();
        message.what = what;
        message.obj = obj;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }

        this.handler.sendMessage(message);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object obj) {
    }

    /**
     * Carries what, arg1 and arg2 into the same handler switch; the failure and bitmap callbacks
     * do nothing.
     */
    @Override
    public void onTileReady(int what, Object obj, int arg1, int arg2) {
        Message message = this.handler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        this.handler.sendMessage(message);
    }

    @Override
    public void onTileFailed(int what, Object obj, int arg1, int arg2) {
    }

    public final HandlerThread getHandlerThread() {
        return this.handlerThread;
    }

    /**
     * Both the MD5 location and the image URL come from the version XML that checkVersion saved,
     * so a successful check must come first.
     */
    public final void startDownload(final UpgradeListener listener) {
        this.upgradeListener = listener;
        if (camera != null) {
            String versionFile = this.camera.getVersionXmlPath();
            File file = new File(versionFile);
            String md5File = this.camera.getImageMd5(file);
            Log.v("OTAManager", "startDownload, md5File = " + md5File);
            String imageFileName = this.camera.getFirmwareFilePath();
            FirmwareDownloadTask task = new FirmwareDownloadTask(this.context, imageFileName, md5File);
            this.downloadTask = task;

            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            String[] urls = new String[1];
            urls[0] = this.camera.getImageFile(file);
            task.executeOnExecutor(executor, urls);
        } else {
            this.dispatchDownloadResult(-1);
        }
    }

    /**
     * Only the header is sent here; the file data follows once the device answers 239.
     */
    public final void startUpload(final UpgradeListener listener) {
        this.upgradeListener = listener;
        if (this.camera != null) {
            String firmwarePath = this.camera.getFirmwareFilePath();
            this.sendFirmwareFileInfo(firmwarePath);
        } else {
            this.dispatchDownloadResult(-1);
        }

    }

    /**
     * Combines two parallel jobs, the download finishing in onPostExecute and the MD5 fetch on its
     * own thread. markDone makes sure notifyResult runs once, after whichever job finishes last.
     */
    private final class FirmwareDownloadTask extends FileDownloadTask {
        private String imageMd5;
        private int result;
        private String md5File;
        private final String fileName;
        private boolean downloadDone;
        private boolean md5Done;
        private boolean notified;

        public FirmwareDownloadTask(Context context, String fileName, String md5File) {
            super(context, fileName);

            this.fileName = fileName;
            // Starts at -1 so notifyResult reports -4 unless the download returned 0.
            this.result = -1;
            this.md5File = md5File;
            this.setTrustAllCerts(false);
        }

        private final void notifyResult() {
            int flag = -4;
            // Reports 1 only when the download returned 0 and the file's MD5 matches the fetched
            // value; otherwise it reports -4, which destroys.
            if (this.result == 0 && Md5Utils.checkFileMd5(this.imageMd5, new File(this.fileName))) {
                flag = 1;
            }

            OtaManager.this.dispatchDownloadResult(flag);
        }

        /**
         * If the MD5 thread finishes first, downloadDone is still false and it returns false. The
         * later download call then returns true and sets notified, so any further call returns
         * false.
         */
        private synchronized boolean markDone(boolean download) {
            if (download) {
                this.downloadDone = true;
            } else {
                this.md5Done = true;
            }
            if (this.notified || !this.downloadDone || !this.md5Done) {
                return false;
            }
            this.notified = true;
            return true;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);

            this.result = result.intValue();
            Log.v("OTAManager", "GetImageFile onPostExecute result = " + this.result + " md5 = " + this.imageMd5);
            if (this.markDone(true)) {
                this.notifyResult();
            }

        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(Arrays.copyOf(progress, progress.length));
            Integer value = progress[0];

            OtaManager.this.dispatchProgress(value.intValue());
        }

        @Override
        public void cancelDownload() {
            super.cancelDownload();
        }

        /**
         * Runs before the download begins, so the MD5 request starts alongside it.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Fetch the expected MD5 of the image in parallel with the download
            (new Thread(new Runnable() {
                @Override
                public final void run() {
                    HttpClient httpclient = HttpClientFactory.create();
                    HttpGet httpget = new HttpGet(OtaManager.FirmwareDownloadTask.this.md5File);

                    try {
                        HttpParams params = httpclient.getParams();
                        HttpConnectionParams.setConnectionTimeout(params, 5000);
                        HttpConnectionParams.setSoTimeout(params, 5000);
                        HttpResponse response = httpclient.execute(httpget);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        // A non-200 status leaves imageMd5 unset, but the job still counts as done
                        // below, so a result is still dispatched.
                        if (statusCode == 200) {
                            HttpEntity entity = response.getEntity();
                            InputStream content = entity.getContent();
                            InputStreamReader inputreader = new InputStreamReader(content);
                            BufferedReader buffreader = new BufferedReader(inputreader);
                            OtaManager.FirmwareDownloadTask task = OtaManager.FirmwareDownloadTask.this;
                            try {
                                String line = buffreader.readLine();

                                // Keeps the first 32 characters of the first line, the length of a
                                // hex MD5 digest.
                                line = line.subSequence(0, 32).toString();
                                task.imageMd5 = line;
                            } finally {
                                buffreader.close();
                            }
                        }

                        if (OtaManager.FirmwareDownloadTask.this.markDone(false)) {
                            OtaManager.FirmwareDownloadTask.this.notifyResult();
                        }

                        StringBuilder builder = (new StringBuilder()).append("GetImageFile onPreExecute statusCode = ").append(statusCode).append(" imageMD5 = ");
                        String md5 = OtaManager.FirmwareDownloadTask.this.imageMd5;
                        if (md5 != null) {
                            Log.v("OTAManager", builder.append(md5).append(" mResult=").append(OtaManager.FirmwareDownloadTask.this.result).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failure path also marks the job done, so the download side is not
                        // left waiting without a result.
                        if (OtaManager.FirmwareDownloadTask.this.markDone(false)) {
                            OtaManager.FirmwareDownloadTask.this.notifyResult();
                        }
                        return;
                    } finally {
                        // Runs on every path, including the early return after an exception.
                        httpclient.getConnectionManager().shutdown();
                    }

                }
            })).start();
        }
    }

    /**
     * Receives the checkVersion outcome: 3 with the version code, 2 for none newer, and -1, -3, -4
     * or -99 for failures.
     */
    public interface ResultListener {
        void onResult(int code, String message);
    }

    /**
     * onProgress carries download percent, onUpgrade carries upload percent and completion, and
     * onUpgradeStart carries the codes 1, 0, -1, -4 and -5.
     */
    public interface UpgradeListener {
        void onProgress(int progress);

        void onUpgrade(int progress, boolean finished);

        void onUpgradeStart(int code);
    }

    private final class VersionCheckTask extends FileDownloadTask {
        private final String fileName;

        public VersionCheckTask(Context context, String fileName) {
            super(context, fileName);

            this.fileName = fileName;
            this.setTrustAllCerts(false);
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            StringBuilder builder = (new StringBuilder()).append("onPostExecute result = ");

            Log.v("OTAManager", builder.append(result.intValue()).append(" fileName=").append(this.fileName).toString());
            // Treats 0 as a completed download: a newer version reports 3 and keeps the session, a
            // missing or not-newer file reports 2, 404 reports -4 and any other value -99.
            if (result.intValue() == 0) {
                File versionFile = new File(this.fileName);
                if (versionFile.exists()) {
                    if (OtaManager.this.camera.isNewerFirmware(versionFile)) {
                        String versionCode = OtaManager.this.camera.getVersionCodeFromFile(versionFile);
                        OtaManager.this.reportResultWithMessage(3, versionCode);
                        return;
                    }
                }

                OtaManager.this.reportErrorCode(2);
            } else if (result.intValue() == 404) {
                OtaManager.this.reportErrorCode(-4);
            } else {
                OtaManager.this.reportErrorCode(-99);
            }

        }
    }
}

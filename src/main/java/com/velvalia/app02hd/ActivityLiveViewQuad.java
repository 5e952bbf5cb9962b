/*
 * Shows up to four camera live streams in a grid and can switch between the grid and a single
 * enlarged cell with that cell's controls. Each LiveCell holds one cell's views, its bound
 * P2PDevice and its stream statistics. onResume binds each cell to the registry camera named by
 * its intent segment, registers the activity as listener and starts video; onPause stops every
 * cell and the timer. Device callbacks arrive on other paths and are forwarded as Messages to
 * messageHandler, which finds the cell by camera identity and updates it. The repeating timer
 * counts ticks and refreshes fps, bitrate and info text on every second tick.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.protocol.ByteUtils;
import camera.protocol.Message2;
import camera.protocol.SensorCodec;
import camera.protocol.StatusParser;
import app.device.DataListener;
import app.device.P2PDevice;
import app.device.CameraRegistry;
import app.device.TileLoadListener;
import app.camera.video.AccountSession;
import app.ui.ButtonTextProvider;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.optex.optexvision.R;

/**
 * Receives tile, data and timer callbacks itself, so each camera it plays must be registered with
 * this instance and removed again in stopCell.
 */
public class ActivityLiveViewQuad extends Activity implements
        TileLoadListener, DataListener, RepeatingTimer.TickListener {

    private Context context;
    private String tag = ActivityLiveViewQuad.class.getSimpleName();
    /**
     * Gates the extra logging and whether the session-info long click is attached at all.
     */
    private boolean debug = false;
    /**
     * Set from the application's hardware-decode switch on each resume; it picks the snapshot
     * source, the view setupVideoView shows, the teardown branch in stopCell and one flag passed
     * to startAVWithDefaults.
     */
    private boolean audioEnabled = true;
    /**
     * True while one cell is enlarged; it also selects the value passed to startAVWithDefaults and
     * the ratio given to the spherical player on layout changes.
     */
    private boolean singleView = false;
    /**
     * Counts timer ticks; onTick2 resets it to 0 on every second tick, so it only takes the values
     * 0 and 1 between calls.
     */
    private int frameCounter = 0;

    /**
     * Filled with exactly four cells by initViews, in layout order, so a cell's list index matches
     * the "segment" intent extra suffix read for it.
     */
    private List<LiveCell> cells = null;
    private ImageView quadImage;
    protected RepeatingTimer timer = new RepeatingTimer(this);

    /**
     * Toggles the global ActivityMain.sConnectFailed and redraws the cell's info text; the new
     * value only changes streaming once startPlayVideo runs again.
     */
    private View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v){
            LiveCell cell = (LiveCell) v.getTag();
            ActivityMain.sConnectFailed = !ActivityMain.sConnectFailed;
            updateInfoText(cell);
            return true;
        }
    };

    /**
     * Handles a state of 1 as a toggle between grid and single-cell layout; any other state value
     * is ignored. The index and state come from the arg1 and arg2 of message 100, which the player
     * views are given in setupVideoView.
     */
    private void switchCellFocus(int cellIndex, int state){
        if(cellIndex < 0 || cellIndex > cells.size()){
            return;
        }

        if(state == 1){
            // Going back to the grid: every cell and the grid overlay become visible, controller
            // bars hide, and each bound camera restarts video with 3.
            if(singleView){
                singleView = false;
                if(quadImage != null){
                    quadImage.setVisibility(View.VISIBLE);
                }
                for(LiveCell cell : cells){
                    cell.setCellVisibility(View.VISIBLE);
                    cell.setControllerVisibility(View.GONE);
                    if(cell.camera != null){
                        cell.camera.startVideo(3);
                    }
                }
            }else{
                // Enlarging: only the chosen cell and its controller stay visible, that camera
                // restarts video with 0, and every other bound camera stops video so only one
                // stream keeps running.
                singleView = true;
                if(quadImage != null){
                    quadImage.setVisibility(View.GONE);
                }
                int count = 0;
                for(LiveCell cell : cells){
                    cell.setCellVisibility(cellIndex == count ? View.VISIBLE : View.GONE);
                    cell.setControllerVisibility(cellIndex == count ? View.VISIBLE : View.GONE);
                    if(cell.camera != null){
                        if(cellIndex == count){
                            cell.camera.startVideo(0);
                        }else{
                            cell.camera.stopVideo();
                        }
                    }
                    ++count;
                }
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor during activity construction, so it runs on
     * the main thread; all listener callbacks are funneled here so view updates happen on the UI
     * thread.
     */
    private Handler messageHandler = new Handler(){

        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // A null or unknown camera gives no cell, or the first cell with no camera bound,
            // because findCellByCamera compares by identity.
            P2PDevice camera = (P2PDevice) msg.obj;
            LiveCell cell = findCellByCamera(camera);
            Bundle data = msg.getData();
            byte[] avData = null;
            if (data != null){
                avData = data.getByteArray("data");
            }

            switch (msg.what) {

                case 5112:
                    if(cell == null){
                        return;
                    }
                    // Applies a new size only when both dimensions are positive and both differ
                    // from the current ones; e.g. 1280x720 followed by 1920x720 keeps 1280x720
                    // because the height is unchanged.
                    if (msg.arg1 > 0 && msg.arg1 != cell.videoWidth
                            && msg.arg2 > 0 && msg.arg2 != cell.videoHeight) {
                        Log.i(tag, "AV_RESOLUTION changed, current:"
                                + cell.videoWidth + "x"
                                + cell.videoHeight + " new:"
                                + msg.arg1 + "x" + msg.arg2);
                        cell.videoWidth = msg.arg1;
                        cell.videoHeight = msg.arg2;
                    }

                    // The label stays untouched until both dimensions are known; e.g. 1920x1080 is
                    // shown as "1920X1080".
                    if (cell.videoWidth == 0 || cell.videoHeight == 0) {
                        break;
                    }
                    String string = String.format(Locale.US,"%dX%d", cell.videoWidth, cell.videoHeight);
                    if(string != null) {
                        cell.resolutionText.setText(string);
                    }
                    break;

                case 5111:
                    if(cell == null){
                        return;
                    }
                    // arg1 is stored as the client count and arg2 as the connection type, which
                    // updateInfoText maps to direct (0) or relay (1).
                    cell.clientCount = msg.arg1;
                    cell.connectionType = msg.arg2;
                    // Until a resolution is known, only the info text is refreshed and the
                    // resolution label is left as it is.
                    if (cell.videoWidth == 0 || cell.videoHeight == 0) {
                        updateInfoText(cell);
                        return;
                    }
                    String info = String.format(Locale.US,"%dX%d",cell.videoWidth, cell.videoHeight);
                    if (info != null) {
                        cell.resolutionText.setText(info);
                    }
                    break;
                case 101:
                    // Payloads shorter than 32 bytes are ignored before ByteUtils reads them. At
                    // 3 or more connections a dialog opens that outside touches cannot close, and
                    // OK stops every cell.
                    if(avData != null && avData.length >= 32){
                        final int count = ByteUtils.readIntLe(avData, 0);
                        if(count >= 3){
                            AlertDialog wndDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                    .setMessage(R.string.tips_connection_full)
                                    .setPositiveButton(ButtonTextProvider.toButtonText(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            stopAllCells();
                                        }
                                    }).create();
                            wndDialog.setCanceledOnTouchOutside(false);
                            wndDialog.show();
                        }
                    }
                    return;

                case 5115:
                    if(cell == null){
                        return;
                    }

                    // A frame arriving hides the offline overlay and is counted for the fps that
                    // computeFps works out on the next second tick.
                    if (cell.offlineView.getVisibility() == View.VISIBLE) {
                        cell.offlineView.setVisibility(View.GONE);
                    }
                    countFrame(cell);
                    break;

                case 5213:
                    // Shows the offline overlay without clearing the resolution or info text,
                    // unlike updateCellState.
                    if (cell != null) {
                        cell.offlineView.setVisibility(View.VISIBLE);
                    }
                    break;

                case 5099:
                    if(cell == null){
                        return;
                    }
                    // updateCellState decides from the camera's error code whether the offline
                    // overlay is shown, so the message code itself only picks this branch.
                    updateCellState(cell, msg.what);
                    Log.d(tag, "handler, CONN_INFO_CONNECTED");
                    break;

                case 5002:
                case 5003:
                case 5004:
                case 5005:
                    if(cell != null){
                        updateCellState(cell, msg.what);
                    }
                    break;

                case 5006:
                    if(cell == null){
                        return;
                    }
                    // After the overlay update, the camera is told of an abnormal disconnect; the
                    // cell keeps its camera binding.
                    updateCellState(cell, msg.what);
                    Log.e(tag, "handler, CONN_INFO_SESSION_CLOSED");
                    if(cell.camera != null){
                        cell.camera.abnormalDisconnect();
                    }
                    break;

                case 181:
                    if(avData != null && cell != null){
                        // The decoded list is what showPtzDialog reads for preset points; until
                        // this arrives the PTZ dialog refuses to open.
                        cell.sensors = new SensorCodec().decode(avData);
                    }
                    break;

                case 5114:
                    // Recording state is only tracked while playAllCells has set the live-view
                    // state to 1.
                    if (ActivityMain.sLiveViewState == 1) {
                        if(cell == null){
                            return;
                        }
                        // The raw state is kept even when the icon is missing, because
                        // toggleRecording reads it to decide which tip to show.
                        cell.recordingState = msg.arg2;
                        if(cell.recordingIcon == null){
                            break;
                        }
                        switch (msg.arg2) {
                            case 1:
                                if (cell.camera == null) {
                                    break;
                                }
                                // State 1 shows the icon only when the camera settings report
                                // recording or the camera reports recording support; every other
                                // state hides it.
                                if ((cell.camera.getSettings().hasRecording()) || (cell.camera.isRecordSupported())) {
                                    cell.recordingIcon.setVisibility(View.VISIBLE);
                                } else {
                                    cell.recordingIcon.setVisibility(View.INVISIBLE);
                                }
                                break;
                            default:
                                cell.recordingIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;

                case 193:
                    // The parsed status feeds setLightState, which ignores it unless the cell is
                    // waiting for a light status reply.
                    StatusParser parser = new StatusParser();
                    if(avData != null) {
                        parser.parseStatus(avData);
                    }
                    if(avData != null && cell != null){
                        cell.setLightState(parser.getStatus() == 1);
                    }
                    break;

                case 5212:
                    if(cell != null && cell.camera != null){
                        cell.camera.getSettings().hasRecording();
                    }
                    break;

                case 5116:
                    Log.w(tag, "handler, INFO_TRY_AGAIN_LATER");
                    break;

                case 100:
                    switchCellFocus(msg.arg1, msg.arg2);
                    break;
                case 143:
                    // Reads the third payload byte: 0 shows the rejected toast, 1 the granted
                    // toast, and any other value shows nothing.
                    int status = avData[2];
                    if (status == 0) {
                        Toast.makeText(context, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT).show();
                    } else if (status == 1) {
                        Toast.makeText(context, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Inner class, so its listeners and methods reach the activity's context, handler and flags
     * directly; bindCamera must run before any control or playback method because they use the
     * bound camera and the views it sets up.
     */
    private class LiveCell {
        private View cellRoot = null;
        private TouchedView liveView = null;
        private TouchedTextureView hwLiveView = null;
        private SphericalVideoPlayer sphericalPlayer;
        private RelativeLayout frameRoot = null;
        private LinearLayout offlineView = null;
        private ImageView intercomIcon = null;
        private ImageView recordingIcon = null;
        private TextView resolutionText = null;
        private TextView sessionInfoText = null;
        private LinearLayout sessionInfoSet;
        private ViewStub controllerStub = null;

        /**
         * streamMode, quality and startTime are reset by bindCamera and passed unchanged to
         * startPlayVideo.
         */
        private int streamMode = 1;
        private int connectionType = -1;
        private int clientCount = 0;
        private int videoWidth = 0;
        private int videoHeight = 0;

        /**
         * Index into CameraRegistry read from the intent; the default of -1 makes playAllCells
         * skip the cell.
         */
        private int segment = -1;
        private int quality = 0;

        /**
         * Frames counted since the last fps computation; reset by computeFps and by playAllCells.
         */
        private int frameCount = 0;
        private double fps = 0;
        /**
         * Bytes per tick derived in onTick2 from two readings of the camera's download progress.
         */
        private long bitrate = 0;
        private long lastSampleTime = 0;
        private long sampleTime;
        private long startTime = 0;
        /**
         * Last recording state from message 5114; 0 means toggleRecording sends audio settings
         * instead of showing a tip.
         */
        private int recordingState = 0;
        private boolean muted = false;
        private boolean lightOn = false;
        /**
         * True while the light button waits for its first status reply; its click listener is
         * removed until setLightState restores it.
         */
        private boolean lightPending = false;
        /**
         * Chosen in bindCamera; true routes video through the spherical player instead of the two
         * other views.
         */
        private boolean hwDecode = false;
        private List<Message2> sensors = null;

        private P2PDevice camera = null;
        private View controllerView = null;
        private TextView snapshotButton = null;
        private TextView soundButton = null;
        private TextView recButton = null;
        private TextView ptzButton = null;
        private TextView intercomButton = null;
        private TextView lightButton = null;

        private TextView doorLock1Button = null;
        private TextView doorLock2Button = null;

        /**
         * Receives what 1 from the spherical player once playback starts and hands the player's
         * decode surface to the camera, so decoding can only begin after startPlayback has run.
         */
        private Handler surfaceHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        camera.setPreviewSurface(sphericalPlayer.getVideoDecodeSurface());

                        break;

                }

            }

        };

        /**
         * Picks the bitmap source by decode path: the spherical player for hardware panorama, the
         * software view's last frame when audioEnabled is false, otherwise the texture view. A
         * missing view leaves no bitmap and the failure tip is shown.
         */
        private void takeSnapshot(){
            Bitmap jpegImage = null;
            String errorTips = getText(R.string.tips_snapshot0).toString();
            if (ActivityLiveView.isStorageMounted()) {
                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");
                // A SecurityException while creating the folder ends the method without any toast.
                if (path.exists() == false) {
                    try {
                        path.mkdir();
                    } catch (SecurityException e) {
                        return;
                    }
                }
                // The file lands in a "snapshot" folder under external storage with a name built
                // by ActivityLiveView.
                String snapShotPath = path.getAbsoluteFile().toString() + "/" + ActivityLiveView.makeSnapshotFileName();

                if (hwDecode) {
                    if (sphericalPlayer == null) {
                        jpegImage = null;
                    } else {
                        jpegImage = sphericalPlayer.getBitmap();
                    }

                } else if (audioEnabled == false) {
                    if (liveView == null) {
                        jpegImage = null;
                    } else {
                        jpegImage = liveView.getLastFrame();
                    }
                } else {
                    if (hwLiveView == null) {
                        jpegImage = null;
                    } else {
                        jpegImage = hwLiveView.getBitmap();
                    }
                }
                if (jpegImage != null){
                    // Only a successful save switches the toast to the success tip and asks the
                    // media scanner to index the new file so galleries can list it.
                    if(ActivityLiveView.saveBitmap(snapShotPath, jpegImage)){
                        errorTips = getText(R.string.tips_snapshot1).toString();
                        MediaScannerConnection.scanFile(context,  new String[] {snapShotPath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                    }
                }
            } else {
               errorTips = getText(R.string.tips_save1).toString();

            }

            DialogUtils.showToast(context, errorTips);
        }

        /**
         * Flips muted and updates the button to offer the opposite action; the stop or start
         * streaming call runs on a new thread so the UI thread does not wait on the device.
         */
        private void toggleSound(){
            if(soundButton == null){
                return;
            }

            muted = !muted;


            if (muted) {
                soundButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_on_rvdp, 0, 0);
                soundButton.setText(R.string.unmute);
                // The button still changes when no camera is bound, but no streaming call is made.
                if(camera == null) return;
                (new Thread(new Runnable() {

                    @Override
                    public void run() {
                        camera.stopStreaming();

                    }
                })).start();


            } else {
                soundButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_off_rvdp, 0, 0);
                soundButton.setText(R.string.mute);
                if(camera == null) return;

                (new Thread(new Runnable() {

                    @Override
                    public void run() {
                        camera.startStreaming();

                    }
                })).start();
            }
        }
        /**
         * Refuses with a no-card tip when the camera reports no recording support. States 1, 2 and
         * 3 only show a tip; any other state sends the audio settings to the camera.
         */
        private void toggleRecording(){
            if(camera == null) return;
            if(!camera.isRecordSupported()){
                DialogUtils.showToast(context, getText(R.string.tips_format_no_sdcard).toString());
                return;
            }
            String msg = null;
            switch (recordingState) {
                case 1:
                    msg = getText(R.string.tips_sdcard_recording).toString();
                    break;
                case 2:
                    msg = getText(R.string.tips_sdcard_formating).toString();
                    break;
                case 3:
                    msg = getText(R.string.tips_format_no_sdcard).toString();
                    break;
                default:
                    camera.sendAudioSettings();
                    break;
            }
            if(msg != null){
                DialogUtils.showToast(context, msg);
            }
        }
        /**
         * Builds the preset dialog from the decoded sensor list; it cannot open before message 181
         * has filled that list.
         */
        private void showPtzDialog(){
            if(sensors == null){
                Log.w(tag, "btnPtzOnClickListener, sensor list not ready.");
                return;
            }

            int blackColor = getResources().getColor(R.color.black);
            final Dialog wnd = new Dialog(context, R.style.ptzDialog);
            wnd.setContentView(R.layout.ptz_control);

            // Each record button stores the current position as preset 0, 1 or 2 and closes the
            // dialog.
            wnd.findViewById(R.id.btnRecordPoint1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordPtzPoint(0);
                    wnd.dismiss();
                }
            });
            wnd.findViewById(R.id.btnRecordPoint2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordPtzPoint(1);
                    wnd.dismiss();
                }
            });
            wnd.findViewById(R.id.btnRecordPoint3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordPtzPoint(2);
                    wnd.dismiss();

                }
            });

            // Only presets whose sensor entry is enabled get the active icon, black text and a
            // go-to action; the size checks keep a shorter list from reading past its end.
            if(sensors.size() > 0 && sensors.get(0).isEnabled()){
                ((ImageView) wnd.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
                ((TextView) wnd.findViewById(R.id.tvPtzPoint1)).setTextColor(blackColor);
                wnd.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        goToPtzPoint(0);
                        wnd.dismiss();
                    }
                });

            }
            if(sensors.size() > 1 && sensors.get(1).isEnabled()){
                ((ImageView) wnd.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
                ((TextView) wnd.findViewById(R.id.tvPtzPoint2)).setTextColor(blackColor);
                wnd.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        goToPtzPoint(1);
                        wnd.dismiss();
                    }
                });

            }
            if(sensors.size() > 2 && sensors.get(2).isEnabled()){
                ((ImageView) wnd.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
                ((TextView) wnd.findViewById(R.id.tvPtzPoint3)).setTextColor(blackColor);
                wnd.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        goToPtzPoint(2);
                        wnd.dismiss();
                    }
                });

            }
            wnd.findViewById(R.id.btnCalibration).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Sends PTZ step 16, then shows a non-cancelable progress bar that fills over
                    // the ten-second countdown.
                    wnd.dismiss();
                    if(camera != null){
                        camera.sendPtzStep(16, 0);

                        //show progress
                        final int countDown = 10;
                        final ProgressDialog dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
                        dialog.setTitle("System Calibration");
                        dialog.setMessage("Please wait a moment...");
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.setMax(countDown);
                        dialog.setProgress(1);
                        dialog.setCancelable(false);
                        dialog.setProgressNumberFormat(null);
                        dialog.setProgressPercentFormat(null);
                        dialog.show();
                        final CountDownTimer timer = new CountDownTimer(countDown * 1000, 1000) {
                            // Starts at 1 to match the initial progress and rises by one per tick;
                            // the dialog closes in onFinish whatever value it reached.
                            int count = 1;

                            @Override
                            public void onTick(long millisUntilFinished) {
                                ++count;
                                if(debug){
                                    Log.v(tag, "Calibration countdown " + (countDown * 1000 - (int) millisUntilFinished) + " " + count);
                                }
                                dialog.setProgress(count);

                            }
                            @Override
                            public void onFinish() {
                                dialog.dismiss();
                            }
                        };
                        timer.start();
                    }
                }
            });

            wnd.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wnd.dismiss();
                }
            });
            // Both buttons are hidden before showing, so the dialog offers only the record and
            // go-to actions.
            wnd.findViewById(R.id.btnCalibration).setVisibility(View.GONE);
            wnd.findViewById(R.id.btnCancelPtzSetting).setVisibility(View.GONE);
            wnd.show();
        }
        /**
         * Sends PTZ step 13 for the preset; a positive reply marks that sensor entry enabled so
         * the next dialog offers going to it. An index outside the list is still sent but not
         * recorded.
         */
        private void recordPtzPoint(int which){
            if(camera != null){
                int ret = camera.sendPtzStep(13, which);
                if(sensors != null && which < sensors.size()){
                    if(ret > 0){
                        sensors.get(which).setEnabled(true);
                    }
                }
            }
        }

        /**
         * Sends PTZ step 12 to move the camera to the stored preset.
         */
        private void goToPtzPoint(int which){
            if(camera != null){
                camera.sendPtzStep(12, which);
            }
        }

        private void unlockDoor1(){

        }

        private void unlockDoor2(){

        }

        /**
         * Acts only on the first status reply after applyCapabilities set lightPending; later
         * replies are ignored, so button state afterwards comes from clicks.
         */
        private void setLightState(boolean on){
            if(lightPending){
                lightPending = false;
                lightOn = on;
                // Restores the listener that applyCapabilities removed, so the button only becomes
                // usable once its state is known.
                lightButton.setOnClickListener(lightClickListener);
                updateLightButton();
            }
        }

        private void updateLightButton(){
            if(lightOn){
                lightButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_light_on, 0, 0);
                lightButton.setText(getText(R.string.light_on).toString());
            }else{
                lightButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_light_off, 0, 0);
                lightButton.setText(getText(R.string.light_off).toString());
            }
        }

        /**
         * Streaming is stopped before the intercom starts; a return of -6004 shows the busy toast
         * and leaves the intercom icon hidden.
         */
        private void startIntercom(){
            camera.stopStreaming();
            int ret = camera.startIntercom();
            if(ret == -6004){
                Toast.makeText(context, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
            }else{

                intercomIcon.setVisibility(View.VISIBLE);
            }
        }

        private void stopIntercom(){
            intercomIcon.setVisibility(View.INVISIBLE);

            camera.stopIntercom();
            // Streaming resumes 1000 ms after the intercom stops, through messageHandler, unless
            // the cell was stopped meanwhile.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(camera != null){
                        camera.startStreaming();
                    }
                }
            }, 1000);
        }

        /**
         * These listeners read the cell back from the view tag set in setupControls rather than
         * using the enclosing instance.
         */
        private View.OnClickListener snapshotClickListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                LiveCell cell = (LiveCell)v.getTag();
                cell.takeSnapshot();
            }
        };

        private View.OnClickListener soundClickListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                LiveCell cell = ((LiveCell)v.getTag());
                if(cell.camera == null) return;
                cell.toggleSound();
            }
        };

        private View.OnClickListener recClickListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                LiveCell cell = ((LiveCell)v.getTag());
                if(cell.camera == null) return;
                cell.toggleRecording();
            }
        };

        private View.OnClickListener ptzClickListener = new View.OnClickListener() {
            public void onClick(View v)
            {
                LiveCell cell = ((LiveCell) v.getTag());
                if (cell.camera == null) return;
                cell.showPtzDialog();
            }
        };

        /**
         * Press-and-hold intercom: touching down starts it and lifting the finger stops it.
         * Returning true keeps the event here, and performClick keeps the click contract of the
         * view.
         */
        private View.OnTouchListener intercomTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LiveCell cell = ((LiveCell)v.getTag());
                if(cell.camera == null){
                    return false;
                }

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    cell.startIntercom();

                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    cell.stopIntercom();
                }
                v.performClick();
                return true;
            }
        };

        /**
         * Uses the enclosing cell's camera directly. Cameras with a plain light use setArmed and
         * those with a reported state use setArmedIfSupported; a negative result, or a camera with
         * neither, leaves lightOn and the button unchanged.
         */
        private View.OnClickListener lightClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(camera == null){
                    return;
                }
                boolean state = !lightOn;

                int ret = -1;
                if(camera.getSettings().hasLight()){
                    ret = camera.setArmed(state);

                }else if(camera.getSettings().hasLightWithStatus()){
                    ret = camera.setArmedIfSupported(state);
                }

                if(ret >= 0){
                    lightOn = state;
                    updateLightButton();
                }
            }

        };

        private View.OnClickListener doorLock1ClickListener = new View.OnClickListener() {
            public void onClick(View v){
                LiveCell cell = ((LiveCell)v.getTag());
                if(cell.camera == null){
                    return;
                }
                cell.unlockDoor1();

            }
        };

        private View.OnClickListener doorLock2ClickListener = new View.OnClickListener() {
            public void onClick(View v){
                LiveCell cell = ((LiveCell)v.getTag());
                if(cell.camera == null){
                    return;
                }
                cell.unlockDoor2();

            }
        };

        /**
         * Binds the camera, starts a connection when none exists, and resets stream parameters.
         * The order matters: setupControls must find the buttons before applyCapabilities touches
         * lightButton, and setupVideoView chooses the view that setupSurface prepares.
         */
        private void bindCamera(P2PDevice camera, int cellIndex, boolean isAudioEnabled) {
            this.camera = camera;
            if(!camera.isConnected()){
                camera.connectWithDelay(0);
            }
            this.streamMode = 1;
            this.quality = 0;
            this.startTime = 0;

            AccountSession settings = camera.getSettings();
            // Hardware spherical decoding is used only for panorama cameras on API levels above
            // 21.
            this.hwDecode = settings.isPanorama() && (Build.VERSION.SDK_INT > 21);
            this.muted = settings.isMutedByDefault();

            setupVideoView(camera, cellIndex, isAudioEnabled);
            setupControls(settings);
            applyCapabilities(settings);
        }

        /**
         * Runs the capability-driven startup: prepares the spherical surface, asks for arm
         * settings, the sensor list for PTZ, and the light state.
         */
        private void applyCapabilities(AccountSession settings){
            if (hwDecode) {
                setupSurface();
            }
            // The reply to this request is not handled by messageHandler.
            if(settings.hasArmSetting()){
                P2PDevice camera = this.camera;
                camera.sendFetchArmSetting();
            }
            // The reply arrives as message 181 and fills sensors for the PTZ dialog.
            if(settings.hasPtz()){
                this.camera.fetchSensorList();
            }
            // A plain light has no status reply, so the button is drawn straight from the local
            // lightOn flag.
            if(settings.hasLight()){
                this.updateLightButton();
            }else if(settings.hasLightWithStatus()){
                // light state is unknown until the status reply arrives
                lightButton.setOnClickListener(null);
                lightPending = true;
                // The reply arrives as message 193, which calls setLightState.
                camera.fetchSensorStatus();
            }
        }

        private void setupControls(AccountSession settings) {
            if(controllerView == null){ // the stub inflates once; a later bind reuses its view
                controllerStub.setLayoutResource(R.layout.liveview_controller);
                controllerView = controllerStub.inflate();
            }
            // Controls start hidden; switchCellFocus shows them only for the enlarged cell.
            controllerView.setVisibility(View.GONE);
            snapshotButton = (TextView)controllerView.findViewById(R.id.txvSnapshot);

            // Each button is tagged with this cell so the shared listeners can find it, and is
            // shown only when the camera settings report the matching feature.
            if (null != snapshotButton) {
                snapshotButton.setTag(this);
                snapshotButton.setOnClickListener(snapshotClickListener);
                if (settings.hasSnapshot()) {
                    snapshotButton.setVisibility(View.VISIBLE);

                } else {
                    snapshotButton.setVisibility(View.GONE);
                }
            }
            soundButton = (TextView) controllerView.findViewById(R.id.btnSound);
            if(soundButton != null){
                soundButton.setTag(this);
                soundButton.setOnClickListener(soundClickListener);
                if (settings.hasSound()) {
                    soundButton.setVisibility(View.VISIBLE);

                } else {
                    soundButton.setVisibility(View.GONE);

                }
            }

            recButton = (TextView)controllerView.findViewById(R.id.txvRec);

            if (recButton != null) {
                recButton.setTag(this);
                recButton.setOnClickListener(recClickListener);
                if (settings.hasRecording()) {
                    recButton.setVisibility(View.VISIBLE);

                } else {
                    recButton.setVisibility(View.GONE);

                }
            }

            ptzButton = (TextView)controllerView.findViewById(R.id.txvPTZ);
            if(ptzButton != null){
                ptzButton.setTag(this);
                ptzButton.setOnClickListener(ptzClickListener);
                if(settings.hasPtz()){
                    ptzButton.setVisibility(View.VISIBLE);

                }else{
                    ptzButton.setVisibility(View.GONE);

                }
            }

            intercomButton = (TextView)controllerView.findViewById(R.id.txvIntercomm);
            if(intercomButton != null){
                intercomButton.setTag(this);
                intercomButton.setOnTouchListener(intercomTouchListener);
                if(settings.hasIntercom()){
                    intercomButton.setVisibility(View.VISIBLE);

                }else{
                    intercomButton.setVisibility(View.GONE);

                }
            }

            lightButton = (TextView)controllerView.findViewById(R.id.txvLight);
            if(lightButton != null){
                lightButton.setTag(this);
                lightButton.setOnClickListener(lightClickListener);
                if(settings.hasLightWithStatus() || settings.hasLight()){
                    lightButton.setVisibility(View.VISIBLE);

                }else{
                    lightButton.setVisibility(View.GONE);

                }
                // Only the plain-light case draws the button now; the status case waits for
                // setLightState.
                if(settings.hasLight()){
                    updateLightButton();
                }

            }

            doorLock1Button = (TextView) controllerView.findViewById(R.id.txvDoorLock1);
            if (doorLock1Button != null) {
                doorLock1Button.setTag(this);
                doorLock1Button.setOnClickListener(doorLock1ClickListener);
                doorLock1Button.setVisibility(settings.hasDoorLock1() ? View.VISIBLE : View.GONE);
            }
            doorLock2Button = (TextView) controllerView.findViewById(R.id.txvDoorLock2);
            if (doorLock2Button != null) {
                doorLock2Button.setTag(this);
                doorLock2Button.setOnClickListener(doorLock2ClickListener);
                doorLock2Button.setVisibility(settings.hasDoorLock2() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Loads player parameters from a raw resource, then starts playback once the texture
         * exists and stops it when the texture is destroyed; an IOException while reading them is
         * printed and setup continues.
         */
        private void setupSurface(){
            InputStream xml = getApplicationContext().getResources().openRawResource(R.raw.setting_single);
            try {
                sphericalPlayer.setParameter(xml);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sphericalPlayer
                    .setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture st,
                                                              int width, int height) {
                            sphericalPlayer.startPlayback(st, width, height, surfaceHandler);
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture st,
                                                                int width, int height) {
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                            sphericalPlayer.stopPlayback();
                            // Returning false means the TextureView does not release the
                            // SurfaceTexture itself on destruction.
                            return false;


                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture st) {
                        }
                    });
            sphericalPlayer.setVisibility(View.VISIBLE);
            // Resizes the player when the cell's layout changes, using ratio 2 in single view and
            // 1 in the grid.
            cellRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    if(sphericalPlayer == null){
                        return;
                    }
                    boolean effectiveFrame = view.getWidth() > 0 && view.getHeight() > 0;
                    // Both width and height must differ from the previous bounds; e.g. 800x450 to
                    // 1600x900 resizes, while 800x450 to 800x900 does not.
                    boolean sizeChanged = view.getWidth() != oldRight - oldLeft && view.getHeight() != oldBottom - oldTop;
                    if (!effectiveFrame || !sizeChanged){
                        return;
                    }

                    sphericalPlayer.resize(view.getWidth(), view.getHeight());
                    sphericalPlayer.setRatio(singleView? 2 : 1);

                }

            });
        }

        /**
         * Shows exactly one of the three video views. The spherical player reports focus taps as
         * message 100 with the cell index. Otherwise a false flag attaches the software view, and
         * a true flag attaches the texture view with the same handler, what code and index.
         */
        private void setupVideoView(P2PDevice camera, int cellIndex, boolean wasActive){
            if (hwDecode) {
                sphericalPlayer.setMessageHandler(messageHandler, 100, cellIndex);
                sphericalPlayer.setVisibility(View.VISIBLE);
                liveView.setVisibility(View.GONE);
                hwLiveView.setVisibility(View.GONE);
            } else {
                sphericalPlayer.setVisibility(View.GONE);
                if(!wasActive) {
                    if (liveView != null) {
                        liveView.setVisibility(View.VISIBLE);
                        liveView.attach(camera, 0);
                    }
                    if (hwLiveView != null) {
                        hwLiveView.setVisibility(View.GONE);
                        hwLiveView.setSurfaceTextureListener(null);
                    }

                }else{
                    if (liveView != null) {
                        liveView.setVisibility(View.GONE);
                    }
                    if (hwLiveView != null) {
                        hwLiveView.setVisibility(View.VISIBLE);
                        hwLiveView.setSurfaceTextureListener(new TouchedTextureView.TouchedSurfaceListener(hwLiveView));
                        hwLiveView.attachDeviceWithHandler(camera, messageHandler, 100, cellIndex);
                    }
                }
            }
        }

        public void setControllerVisibility(int visibility){
            if(controllerView != null){
                controllerView.setVisibility(visibility);
            }
        }

        public void setCellVisibility(int visibility){
            if(cellRoot != null){
                cellRoot.setVisibility(visibility);
            }
        }
    }

    /**
     * An error code of 5099 or more only hides the offline overlay; anything lower clears
     * resolution and session text, shows the overlay and hides the recording icon.
     */
    private void updateCellState(LiveCell cell, int what){

        if(cell.camera == null){
            return;
        }
        if(cell.camera.errorCode >= 5099){
            cell.offlineView.setVisibility(View.GONE);
            return;
        }

        cell.resolutionText.setText("");
        cell.sessionInfoText.setText("");
        cell.offlineView.setVisibility(View.VISIBLE);
        cell.recordingIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * A null parent gives a cell with no views; callers in initViews pass the four cell layouts,
     * so every view lookup is expected to succeed.
     */
    private LiveCell initCell(View parent){
        LiveCell cell = new LiveCell();
        if(parent != null){
            cell.cellRoot = parent;
            cell.frameRoot = (RelativeLayout)parent.findViewById(R.id.liveCellFrameRoot);
            cell.frameRoot.setBackgroundColor(getResources().getColor(R.color.black));

            cell.intercomIcon = (ImageView) parent.findViewById(R.id.liveCellUsingIntercom);
            cell.recordingIcon = (ImageView) parent.findViewById(R.id.liveCellRecordingNow);
            cell.offlineView = (LinearLayout) parent.findViewById(R.id.liveCellOffline);
            cell.resolutionText = (TextView) parent.findViewById(R.id.liveCellResolution);
            cell.sessionInfoText = (TextView) parent.findViewById(R.id.liveCellSessionInfo);
            cell.liveView = (TouchedView) parent.findViewById(R.id.liveCellTochvLiveView);
            cell.hwLiveView = (TouchedTextureView) parent.findViewById(R.id.liveCellTochvHwDecodeLiveView);
            cell.sphericalPlayer = (SphericalVideoPlayer) parent.findViewById(R.id.spherical_video_player);
            cell.controllerStub = (ViewStub) parent.findViewById(R.id.layout_stub);
            cell.sessionInfoSet = (LinearLayout) parent.findViewById(R.id.liveCellSessionInfoSet);
            // The tag lets the long-click listener find its cell; the listener itself is only
            // attached in debug mode.
            cell.sessionInfoSet.setTag(cell);
            if(debug){
                cell.sessionInfoSet.setOnLongClickListener(cellLongClickListener);
            }
        }
        return cell;
    }
    private String formatFps(double fps){
        return String.format(Locale.US,"%.1f", fps);
    }
    /**
     * Maps the rate to a label: 5 or less is Poor, above 5 and below 15 is Normal, 15 or more is
     * Good; e.g. 5.0 gives Poor and 14.9 gives Normal.
     */
    private String formatQuality(double fps){
        String strQuality = getText(R.string.Poor).toString();
        if(fps > 5 && fps < 15){
            strQuality = getText(R.string.Normal).toString();
        }else if(fps >= 15){
            strQuality = getText(R.string.Good).toString();
        }
        return strQuality;
    }
    /**
     * Writes nothing while the connection type is neither 0 nor 1, such as the initial -1 before
     * message 5111 arrives.
     */
    private void updateInfoText(LiveCell cell){
        if(cell == null){
            return;
        }

        String connectionTypeName = "";
        if (cell.connectionType == 0) {
            connectionTypeName = getText(R.string.Direct_Connection).toString();
        } else if (cell.connectionType == 1) {
            connectionTypeName = getText(R.string.Relay_Connection).toString();
        } else {
            return;
        }
        String info = "";
        boolean showUserDebug = CommonSettingsActivity.isSwitchOn(102);
        // With the debug switch on, the text shows type, client count, fps with one decimal,
        // bitrate per tick and the camera's buffer counters; otherwise it shows type, client count
        // and the quality label.
        if (showUserDebug) {
            cell.sessionInfoSet.setVisibility(View.VISIBLE);
            String strBitrate = ByteUtils.formatByteSize(cell.bitrate, true);
            info = String.format(Locale.US,"%s, N=%d, %sFPS, %s/s",
                    connectionTypeName, cell.clientCount, formatFps(cell.fps), strBitrate);
            if (cell.camera != null) {
                info += "\nNet speed:" + ByteUtils.formatByteSize(cell.camera.getDownloadDuration(), true);
                info += "\nFIFO video:" + cell.camera.getVideoBufferCount() + " audio:" + cell.camera.getFrameCount();
            }
        } else {
            cell.sessionInfoSet.setVisibility(View.INVISIBLE);
            info = String.format(Locale.US,"%s, N=%d, %s", connectionTypeName, cell.clientCount, formatQuality(cell.fps));
        }

        if(info != null) {
            cell.sessionInfoText.setText(info);
        }
    }
    /**
     * countFrame and computeFps both lock the activity, so a frame count can't interleave with its
     * read and reset.
     */
    private synchronized void countFrame(LiveCell cell) {
        ++cell.frameCount;
    }

    /**
     * Divides the frames counted by the number of ticks; e.g. 30 frames over an interval of 2
     * gives 15.0. An interval of 0 or less leaves fps and the count untouched.
     */
    private synchronized void computeFps(LiveCell cell, int interval) {
        if(interval <= 0){
            return;
        }

        cell.fps = 1.0 * cell.frameCount / interval;
        cell.frameCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(debug) {
                Log.d(tag, "onKeyDown(): KeyEvent.KEYCODE_BACK");
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the screen on and goes fullscreen, then builds the four cells and reads their segments
     * from the intent extras "segment0" to "segment3".
     */
    private void initViews(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        cells = new ArrayList<LiveCell>();

        setContentView(R.layout.liveview_landscape);
        quadImage = (ImageView) findViewById(R.id.liveview_img_quad);

        cells.add(initCell(findViewById(R.id.liveViewCell1)));
        cells.add(initCell(findViewById(R.id.liveViewCell2)));
        cells.add(initCell(findViewById(R.id.liveViewCell3)));
        cells.add(initCell(findViewById(R.id.liveViewCell4)));

        Intent intent = getIntent();
        for(int i=0; i<cells.size(); ++i){
            LiveCell cell = cells.get(i);
            cell.segment = intent.getIntExtra("segment"+i, -1);
        }
    }

    /**
     * Stopping every cell before the timer unbinds the cameras, so later ticks and delayed
     * intercom tasks see no camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(tag, "onPause");
        stopAllCells();
        timer.stop();
    }

    /**
     * Compares by reference and returns the first match; null is returned when no cell holds the
     * camera.
     */
    private LiveCell findCellByCamera(P2PDevice camera){
        LiveCell mCell = null;
        for(LiveCell cell : cells){
            if(cell.camera == camera){
                mCell = cell;
                break;
            }
        }

        return mCell;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
        // Read before playAllCells because the flag steers view selection and the start parameters
        // used there.
        audioEnabled = MainApplication.getInstance().isLiveviewHwDecodeOn();

        playAllCells();

        timer.start(1000);
    }

    /**
     * Does nothing when the registry has no camera at that segment. Listeners are registered
     * before binding so messages triggered by the connection reach messageHandler.
     */
    private void playCell(int index, LiveCell cell){
        P2PDevice camera = CameraRegistry.getCameraAt(cell.segment);
        if(camera == null){
            return;
        }
        camera.addAVListener(this);

        camera.addMessageListener(this);
        cell.bindCamera(camera, index, audioEnabled);

        startPlayVideo(camera, cell.streamMode, cell.quality, cell.startTime);
    }

    /**
     * Sets the live-view state that gates recording updates, clears frame counts and skips cells
     * whose segment is outside the registry range.
     */
    private void playAllCells(){
        ActivityMain.sLiveViewState = 1;
        for(int i=0; i<cells.size(); ++i){
            LiveCell cell = cells.get(i);
            cell.frameCount = 0;
            if(cell.segment < 0 || cell.segment >= CameraRegistry.getCount()){
                continue;
            }
            playCell(i, cell);
        }
    }

    private void startPlayVideo(P2PDevice c, int streamMode, int streamQuality, long startTime) {
        if (c == null) {
            Log.w(tag, "startPlayVideo, camera == null");
            return;

        }
        c.active = true;
        // The second argument is 3 in the grid when sConnectFailed is false, and 0 in single view
        // or when it is true; the last flag is true for panorama cameras or when audioEnabled is
        // set.
        c.startAVWithDefaults(streamMode, !ActivityMain.sConnectFailed && !singleView ? 3 : 0, (byte) streamQuality, startTime, false, c.getSettings().isPanorama() || audioEnabled);
    }

    /**
     * Tears down by the same rule setupVideoView used: spherical player when the cell decodes in
     * hardware, else the texture view when the passed flag is true, else the software view.
     */
    private void stopCell(LiveCell cell, boolean hwDecode){
        if(cell.camera == null){
            return;
        }
        if (cell.hwDecode) {
            cell.sphericalPlayer.stopPlayback();
        } else if (hwDecode) {
            if (cell.hwLiveView != null) {
                cell.hwLiveView.release();
                cell.hwLiveView.setSurfaceTextureListener(null);
            }
        } else {
            if (cell.liveView != null){
                cell.liveView.detach();
            }
        }
        if (cell.camera != null) {
            cell.camera.removeListener(this);

            cell.camera.removeEventListener(this);
            // Stop calls run only on connected cameras; any exception is logged so the remaining
            // cells are still stopped.
            if (cell.camera.isConnected()) {
                try {
                    cell.camera.stopAV2();
                    cell.camera.stopStreaming();
                } catch (Exception e) {
                    Log.e(tag, "Fail to stop AV while Back To Device List");

                }
            }
        }

        // Clearing the camera makes later messages for it fail findCellByCamera and lets click and
        // delayed handlers see that the cell is stopped.
        cell.camera.active = false;
        cell.camera = null;
    }

    private void stopAllCells(){
        if(debug) {
            Log.d(tag, "quit(): ");
        }
        for(LiveCell cell : cells){
            stopCell(cell, audioEnabled);
        }
    }

    @Override
    public void onTick2() {

        // Only every second tick does work; e.g. ticks 1, 2, 3, 4 act on 2 and 4, with the counter
        // back at 0 after each.
        ++frameCounter;

        if (frameCounter % 2 != 0) {
            return;
        }
        frameCounter = 0;

        for(LiveCell cell : cells){
            if(cell != null){
                // The text is written before computeFps, so it shows the fps from the previous
                // window.
                updateInfoText(cell);
                computeFps(cell, 2);
                if (cell.camera != null) {
                    cell.sampleTime = cell.camera.getDownloadProgress();
                    // Bitrate is the progress delta over the two ticks; e.g. readings of 200000
                    // then 400000 give 100000 per tick.
                    cell.bitrate = (cell.sampleTime - cell.lastSampleTime) / 2;
                    cell.lastSampleTime = cell.sampleTime;
                }
            }
        }
     }

    /**
     * Both tile callbacks copy their fields into a Message for messageHandler, so processing moves
     * to the UI thread.
     */
    @Override
    public void onTileFailed(int messageType, Object camera, int arg1, int arg2) {
        Message msg = messageHandler.obtainMessage();
        msg.what = messageType;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = camera;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onTileReady(int messageType, Object camera, int arg1, int arg2) {
        Message msg = messageHandler.obtainMessage();
        msg.what = messageType;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = camera;

        messageHandler.sendMessage(msg);
    }

    /**
     * The payload goes into the Bundle under "data", the key messageHandler reads; a null payload
     * leaves the Bundle out.
     */
    @Override
    public void onDataReceived(int messageType, Object target, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = messageType;
        msg.obj = target;
        if(data != null){
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object object) {
        // No camera is attached, so the handler resolves this message against a null camera.
        Message msg = messageHandler.obtainMessage();
        msg.what = 5212;
        messageHandler.sendMessage(msg);
    }
}

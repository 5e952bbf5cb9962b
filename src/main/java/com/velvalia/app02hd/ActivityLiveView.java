/*
 * Runs the live-video screen for one camera taken from CameraRegistry. It also drives that
 * camera's controls: sound, snapshot, recording, PTZ presets, alarm, intercom, door locks, light,
 * lighting level and arm state. onResume calls initPlayback, which calls readIntentAndCamera (the
 * camera and its AccountSession capability), then initViews and refreshUi (which controls are
 * shown), then initCameraParams (renderer choice, listener registration, startPlayVideo and the
 * refresh timer). The device calls onTileReady, onDataReceived, onTileFailed and onBitmapLoaded,
 * and these turn each callback into a Message for messageHandler, whose switch updates fields and
 * views by message code. RepeatingTimer calls onTick2, which turns the frame count and byte count
 * into fps, net speed and a low-frame-rate prompt. onStop calls quitLiveView, which releases the
 * renderer and stops audio and video.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import camera.protocol.ByteUtils;
import camera.protocol.CameraConfig;
import camera.protocol.ConfigPacket;
import camera.protocol.DeviceSettings;
import camera.protocol.Message2;
import camera.protocol.RangeInfo;
import camera.protocol.SensorCodec;
import camera.protocol.StatusParser;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.SpeakerRouter;
import app.device.TileLoadListener;
import app.camera.video.AccountSession;
import app.ui.ButtonTextProvider;
import app.ui.popup.PopupMenu;
import app.ui.popup.PopupMenuBase;
import app.ui.popup.PopupMenuItem;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.lorsatec.view.AdminPasswordDialog;
import com.lorsatec.view.PasswordChangeDialog;
import com.lorsatec.view.SeekArc;
import com.lorsatec.view.TipsDialogBuilder;
import com.lorsatec.view.WaveProgressView;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The three interfaces let the device push tiles, data packets and bitmaps, and let refreshHandler
 * drive onTick2. Every device callback becomes a Message on messageHandler, so all of its view
 * updates run in handleMessage.
 */
public class ActivityLiveView extends Activity implements TileLoadListener, DataListener, RepeatingTimer.TickListener {
    /**
     * Static, so the value is shared by every instance and readable from outside.
     * onConfigurationChanged writes it from the new orientation, and it is never reset when the
     * screen closes.
     */
    public static boolean isLandscape;
    private SphericalVideoPlayer sphericalPlayer;
    private RelativeLayout seekArcLayout;
    private TextView titleText;
    private TextView cameraNameText;
    private TextView connectStatusText;
    private TextView reConnectStatusText;
    private TextView resolutionText;
    private TextView sessionInfoText;
    private TextView recordingText;
    private TextView notificationText;
    private TextView backText;
    private TextView eventListText;

    private TextView advSettingText;

    private TextView soundText;

    private TextView snapshotText;

    private TextView recText;

    private TextView ptzText;

    private TextView alarmText;

    private TextView intercomText;

    private TextView unlock1Text;

    private TextView unlock2Text;

    private TextView lightText;
    /**
     * Set by onPtzRecordClick so that, in default mode 2, the second-level preset menu opened from
     * ptzMenuA can anchor to the same view the user tapped.
     */
    public View lastClickedView;

    private TextView videoText;
    private CountDownTimer dialogTimer;
    Context context;
    private ImageView armImage;
    private ImageView recordingImage;
    private ImageView signalImage;
    private ImageView recordingIcon;
    private ImageView notificationImage;
    private ImageView connectStatusImage;
    private AlertDialog alertDialog;
    private Spinner cameraIndexSpinner;
    private ArrayAdapter<String> cameraIndexAdapter;
    private LinearLayout cameraInfoLayout;
    private LinearLayout functionsLayout;
    private LinearLayout armDisarmLayout;
    private LinearLayout adjustVideoLayout;
    private SeekArc seekArc;
    private TouchedTextureView hwDecodeView;
    private WaveProgressView lightLevelView;

    String logTag = ActivityLiveView.class.getSimpleName();

    /**
     * Every Log.d wrapped in this flag stays silent unless the value is set to true here.
     * Unconditional Log calls elsewhere are not affected.
     */
    boolean debugEnabled = false;

    /**
     * Read from MainApplication.isLiveviewHwDecodeOn in readIntentAndCamera. When fish-eye is off,
     * true selects hwDecodeView and false selects touchedView. It is also OR-ed with
     * fishEyeSupported into the last argument of startAV2 and picks the snapshot bitmap source.
     */
    private boolean useBdPlayback = false;


    /**
     * Lets the low-frame-rate prompt in onTick2 fire at most once per resolution. The 5112
     * resolution-change message clears it again.
     */
    private boolean resolutionHandled = false;

    /**
     * True only when the capability reports a fish-eye lens and the SDK level is above 21. In that
     * case sphericalPlayer renders the video, and both flat views are hidden.
     */
    private boolean fishEyeSupported = false;

    /**
     * Copied once, when the activity object is constructed, from ActivityMain.sLiveMode. Later
     * changes to that static are not seen by this instance. The flag decides between the compact
     * layout and the full layout in many places.
     */
    private boolean isSimpleLayout = ActivityMain.sLiveMode;

    private boolean lightOn = false;
    /**
     * Set in refreshUi just before fetchSensorStatus. Response 193 applies the light state only
     * while this is true and then clears it. Later 193 packets therefore leave the light button
     * alone.
     */
    private boolean awaitingLightStatus = false;

    /**
     * Mirrors the selected state of the video button. While true, message 5213 does not show the
     * offline overlay, and flashAlertAndRing returns without doing anything.
     */
    private boolean videoPaused = false;
    /**
     * Updated only from device packets 12 and 214. onAlarmClick sends the opposite of this value
     * and waits for the device to report the new state.
     */
    private boolean alarmArmed = false;
    /**
     * In the click-driven intercom this flag records whether the intercom is running. It decides
     * whether the next click starts or stops the intercom and whether portrait is forced.
     * quitLiveView and message 5006 stop the intercom when it is set.
     */
    private boolean orientationLocked = false;
    /**
     * Intent extra "LiveViewType", default 1. initCameraParams copies it into
     * ActivityMain.sLiveViewState, startAV2 receives it as its first argument, and refreshUi
     * returns at once for any other value.
     */
    private int liveViewType = 1;
    /**
     * Intent extra "CamIndex", default 0, so the -1 here lasts only until readIntentAndCamera
     * runs. It is the spinner position set in initCameraParams and the channel byte passed to
     * startAV2.
     */
    private int camIndex = -1;
    /**
     * onTick2 wraps this counter every 2 ticks to sample fps and net speed.
     */
    private int frameCounter = 0;
    /**
     * onTick2 wraps this counter every 10 ticks for the low-fps check. The adjust-video dialog
     * buttons reset it to 0, so the next check waits a full 10 ticks.
     */
    private int tickCounter = 0;
    /**
     * Filled from device packet 181, which follows fetchSensorList in refreshUi. handleBack reads
     * only the first entry.
     */
    List<Message2> rfDeviceList = null;
    private LinearLayout titleLayout = null;
    private LinearLayout viewAreaLayout = null;
    private LinearLayout offlineLayout = null;
    private LinearLayout cameraIndexLayout = null;
    private LinearLayout backgroundLayout = null;
    private LinearLayout conversationLayout = null;
    private TouchedView touchedView = null;
    /**
     * Intent extra "index". It is the position passed to CameraRegistry.getCameraAt, and it
     * differs from camIndex, which is a channel inside that camera.
     */
    private int cameraIndex = -1;
    /**
     * Intent extra "EventType". A nonzero value forces quality 3 in startPlayVideo. The value is
     * reset to 0 after the first start, so later restarts fall back to the normal quality rule.
     */
    private int eventType = 0;
    P2PDevice camera = null;
    private AccountSession capability = null;
    private SpeakerRouter fishEyeHelper = null;

    private Button intercomButton = null;

    private Button doorLock1Button = null;

    private Button doorLock2Button = null;

    private Button handUpButton = null;

    private Button adjustVideoButton = null;

    private ImageView ptArrowUp = null;

    private ImageView ptArrowDown = null;

    private ImageView ptArrowLeft = null;

    private ImageView ptArrowRight = null;

    private ImageView intercomImage = null;
    private RelativeLayout autoRegulationLayout = null;
    private boolean soundOn = false;
    /**
     * Width used for the video area when applyOrientationLayout runs in portrait. It starts from
     * the main screen's cell width, and message 5112 replaces it with the full screen width.
     */
    private int landscapeWidth = ActivityMain.sCellWidth;

    /**
     * Height paired with landscapeWidth for the portrait video area. applyOrientationLayout
     * recomputes it on each call as either the 16:9 or the 4:3 cell height.
     */
    private int landscapeHeight = ActivityMain.sCellHeight169;
    /**
     * First byte of packet 9. showPtArrowNow maps 1 to up, 2 to down, 3 to left and 4 to right,
     * and shows no arrow for any other value.
     */
    private int ptDirection = 0;
    /**
     * Message 5111 sets this from arg2. updateSessionInfo writes text only for 0 (direct) and 1
     * (relay); -1 or any other value leaves the old text in place.
     */
    private int connectionType = -1;
    private int frameCount = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Counts the frames received since the last updateFps call. The increment and the
     * read-and-reset both hold the activity monitor.
     */
    private int frameCountTick = 0;
    /**
     * Counts consecutive two-tick windows whose fps fell below 5. Any window at 5 fps or more
     * resets it to 0.
     */
    private int lowFpsCount = 0;
    private double fps = 0.0d;
    /**
     * Despite its name, this holds the previous getDownloadProgress byte total. onTick2 subtracts
     * it from the current total to get net speed.
     */
    private long lastTimeStamp = 0;
    private long netBytes = 0;
    private long netSpeed = 0;
    /**
     * Drives onTick2. initCameraParams starts it with 1000 and onPause stops it, so no ticks
     * arrive while the screen is paused.
     */
    protected RepeatingTimer refreshHandler = new RepeatingTimer(this);
    /**
     * Set from message 5114 arg2 while live view state is 1. onRecordClick refuses with a toast
     * for 1, 2 and 3, and sends the command for any other value.
     */
    private int recordState = 0;
    /**
     * Preset numbers 0, 1 and 2, passed as the second argument of the PTZ record (13) and reset
     * (12) steps by the popup menu items.
     */
    int presetIndex1 = 0;
    int presetIndex2 = 1;
    int presetIndex3 = 2;
    private PopupMenu ptzMenuA = null;
    private PopupMenu ptzMenuB = null;
    private PopupMenu ptzMenuC = null;
    /**
     * Counts taps on the camera info bar for onTitleTap. The counter goes back to 0 on every tenth
     * tap.
     */
    public long tapCount = 0;


    /**
     * Created on the first 211 lighting packet and refilled by later ones. While it is null, the
     * seek arc stays hidden and the light-level handlers do nothing.
     */
    private CameraConfig lightSettings = null;

    /**
     * Opens the event list for the current camera, identified by its CameraRegistry position. Flag
     * 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so an existing event-list activity in the task
     * is brought forward and the activities above it are closed.
     */
    private View.OnClickListener onEventListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivityLiveView.this, ActivityEventList.class);
            intent.setFlags(67108864);
            intent.putExtra("P2PDev_index", CameraRegistry.indexOfCamera(ActivityLiveView.this.camera));
            ActivityLiveView.this.startActivity(intent);
        }
    };
    /**
     * Asks for the admin password before advanced settings open. The dialog is made
     * non-cancelable, so the only way out is through its own buttons.
     */
    private View.OnClickListener onAdvSettingClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityLiveView activityLiveView = ActivityLiveView.this;
            AlertDialog dialog = AdminPasswordDialog.showAdminPasswordDialog(activityLiveView, activityLiveView.camera, true);
            dialog.setCancelable(false);
            dialog.show();
        }
    };
    /**
     * The view's selected state doubles as the paused flag: selecting it stops video, and
     * deselecting restarts it with startVideoDefault. Nothing happens when no camera is bound.
     */
    private View.OnClickListener onVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActivityLiveView.this.camera == null) {
                return;
            }
            if (ActivityLiveView.this.debugEnabled) {
                Log.d(ActivityLiveView.this.logTag, "onVideoOnClick(): " + v);
            }
            v.setSelected(!v.isSelected());
            ActivityLiveView.this.videoPaused = v.isSelected();
            if (v.isSelected()) {
                ActivityLiveView.this.camera.stopVideo();
            } else {
                ActivityLiveView.this.camera.startVideoDefault();
            }
        }
    };

    /**
     * Writes the current frame as a JPEG into a "snapshot" folder under external storage and
     * reports the result with a toast. It shows tips_snapshot1 on success, tips_snapshot0 when no
     * frame was captured or saving failed, and tips_save1 when storage is not mounted.
     */
    private View.OnClickListener onSnapshotClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int msgId;
            if (ActivityLiveView.isStorageMounted()) {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");
                // A SecurityException from mkdir ends the click with no toast. If mkdir just
                // returns false, saveBitmap fails later and the failure toast is shown.
                if (!file.exists()) {
                    try {
                        file.mkdir();
                    } catch (SecurityException e) {
                        return;
                    }
                }
                String fileName = file.getAbsoluteFile().toString() + "/" + ActivityLiveView.makeSnapshotFileName();
                // The frame source follows the active renderer. Fish-eye takes the spherical
                // player's bitmap, software decode takes touchedView's last frame, and hardware
                // decode takes hwDecodeView's bitmap. A missing view gives null.
                Bitmap bm = ActivityLiveView.this.fishEyeSupported ? ActivityLiveView.this.sphericalPlayer == null ? null : ActivityLiveView.this.sphericalPlayer.getBitmap() : !ActivityLiveView.this.useBdPlayback ? ActivityLiveView.this.touchedView != null ? ActivityLiveView.this.touchedView.getLastFrame() : null : ActivityLiveView.this.hwDecodeView == null ? null : ActivityLiveView.this.hwDecodeView.getBitmap();
                // Short-circuits, so saveBitmap is never called with a null bitmap.
                boolean saveSuc = (bm != null) && ActivityLiveView.saveBitmap(fileName, bm);
                if (saveSuc) {
                    MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    };
                    // Registers the new file with the media scanner so media apps can list it. The
                    // completion listener does nothing.
                    MediaScannerConnection.scanFile(ActivityLiveView.this.context, new String[]{fileName}, null, scanListener);
                    msgId = jp.co.optex.optexvision.R.string.tips_snapshot1;
                } else {
                    msgId = jp.co.optex.optexvision.R.string.tips_snapshot0;
                }
            } else {
                msgId = jp.co.optex.optexvision.R.string.tips_save1;
            }
            DialogUtils.showToast(ActivityLiveView.this.context, ActivityLiveView.this.getText(msgId).toString());
        }
    };

    /**
     * Flips soundOn first, then redraws the icon; updateSoundIcon also passes soundOn to
     * setPlaybackEnabled. Last, it starts or stops the audio stream.
     */
    private View.OnClickListener onSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityLiveView.this.camera == null) {
                return;
            }
            ActivityLiveView.this.soundOn = !ActivityLiveView.this.soundOn;
            ActivityLiveView activityLiveView = ActivityLiveView.this;
            activityLiveView.updateSoundIcon(activityLiveView.soundOn);
            // The start and stop calls run on a new thread each time, not on the UI thread. Fast
            // repeated taps can therefore leave several of these threads running at once.
            Thread soundTask = ActivityLiveView.this.soundOn ? new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityLiveView.this.camera.startStreaming();
                }
            }) : new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityLiveView.this.camera.stopStreaming();
                }
            });
            soundTask.start();
        }
    };
    /**
     * Checks run in a fixed order: missing camera, no record support, then recordState 1, 2 and 3.
     * Only when all of these pass is sendAudioSettings called. State 3 shows the same no-SD-card
     * message as the no-support case.
     */
    private View.OnClickListener onRecordClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityLiveView.this.camera == null) {
                Log.e(ActivityLiveView.this.logTag, "btnRecOnClickListener, camera not exist.");
            } else if (!ActivityLiveView.this.camera.isRecordSupported()) {
                DialogUtils.showToast(ActivityLiveView.this.context, ActivityLiveView.this.getText(jp.co.optex.optexvision.R.string.tips_format_no_sdcard).toString());
            } else if (ActivityLiveView.this.recordState == 1) {
                DialogUtils.showToast(ActivityLiveView.this.context, ActivityLiveView.this.getText(jp.co.optex.optexvision.R.string.tips_sdcard_recording).toString());
            } else if (ActivityLiveView.this.recordState == 2) {
                DialogUtils.showToast(ActivityLiveView.this.context, ActivityLiveView.this.getText(jp.co.optex.optexvision.R.string.tips_sdcard_formating).toString());
            } else if (ActivityLiveView.this.recordState == 3) {
                DialogUtils.showToast(ActivityLiveView.this.context, ActivityLiveView.this.getText(jp.co.optex.optexvision.R.string.tips_format_no_sdcard).toString());
            } else {
                ActivityLiveView.this.camera.sendAudioSettings();
            }
        }
    };

    /**
     * Attached to the PTZ button by refreshUi when the capability reports PTZ control. That takes
     * precedence over the preset menus.
     */
    private View.OnClickListener onPtzClick = new PtzClickListener(this);

    /**
     * In default modes 0 and 1, the single menu built by setupPtzMenus opens directly. In mode 2,
     * ptzMenuA opens first and leads to the record menu or the reset menu. Other modes do nothing.
     */
    private View.OnClickListener onPtzRecordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityLiveView.this.lastClickedView = v;
            if (ActivityMain.sDefaultMode == 0 || ActivityMain.sDefaultMode == 1) {
                ActivityLiveView.this.ptzMenuB.setAnchorView(v);
                ActivityLiveView.this.ptzMenuB.show(4);
            } else if (ActivityMain.sDefaultMode == 2) {
                ActivityLiveView.this.ptzMenuA.setAnchorView(v);
                ActivityLiveView.this.ptzMenuA.show(4);
            }
        }
    };
    /**
     * Sends 1 when alarmArmed is false and 0 when it is true. The local flag is not changed here;
     * packets 12 or 214 update it later.
     */
    private View.OnClickListener onAlarmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActivityLiveView.this.camera != null) {
                ActivityLiveView.this.camera.setVideoFlip2(!ActivityLiveView.this.alarmArmed ? 1 : 0);
            }
        }
    };
    /**
     * Attached only when the capability has the advanced intercom. initCameraParams creates
     * fishEyeHelper in exactly that case.
     */
    private View.OnClickListener onHandUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityLiveView.this.fishEyeHelper.toggleSpeakerMode();
        }
    };
    /**
     * Click-driven intercom used with the advanced intercom. Each click starts the intercom when
     * orientationLocked is false and stops it otherwise.
     */
    private View.OnClickListener onIntercomClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int nResult;
            if (ActivityLiveView.this.camera == null) {
                return;
            }
            if (!ActivityLiveView.this.orientationLocked) {
                nResult = ActivityLiveView.this.camera.startIntercom();
            } else {
                int nResult2 = ActivityLiveView.this.camera.stopIntercom();
                nResult = nResult2;
            }
            // A result of -6004 shows the system-busy toast and keeps the state. Any other
            // negative result also keeps it, silently. Only a result of 0 or more flips
            // orientationLocked and the button's selected state.
            if (nResult == -6004) {
                Toast.makeText(ActivityLiveView.this.context, jp.co.optex.optexvision.R.string.toast_systembusy, 0).show();
            } else if (nResult >= 0) {
                ActivityLiveView.this.orientationLocked = !ActivityLiveView.this.orientationLocked;
                ActivityLiveView.this.intercomButton.setSelected(ActivityLiveView.this.orientationLocked);
            }
            // Requested orientation 1 (portrait) is applied while the intercom runs, and -1
            // (unspecified) afterwards. This runs even when the start or stop call failed.
            if (ActivityLiveView.this.orientationLocked) {
                ActivityLiveView.this.setRequestedOrientation(1);
            } else {
                ActivityLiveView.this.setRequestedOrientation(-1);
            }
        }
    };

    /**
     * Amplification steps cycled by long-pressing the intercom button. updateAmplificationButton
     * has a background only for 2.0 and 5.0; every other value gets the default one.
     */
    float[] amplificationLevels = {2.0f, 3.5f, 5.0f};

    /**
     * Default step, replaced in readIntentAndCamera by the value stored in DeviceDatabase for this
     * camera.
     */
    private float amplification = 3.5f;

    /**
     * Works only while the click-driven intercom is running. It moves to the next level and wraps
     * around: from 3.5 (index 1) to index 2, which is 5.0; from 5.0, (2+1)%3 = 0 gives 2.0. A
     * stored value not in the list counts as index 1, so the next level is 5.0.
     */
    private View.OnLongClickListener onIntercomLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (ActivityLiveView.this.camera == null || !ActivityLiveView.this.orientationLocked) {
                return false;
            }
            int currentIndex = ActivityLiveView.this.findAmplificationIndex() + 1;
            ActivityLiveView activityLiveView = ActivityLiveView.this;
            int index = currentIndex % activityLiveView.amplificationLevels.length;
            activityLiveView.amplification = activityLiveView.amplificationLevels[index];
            ActivityLiveView activityLiveView2 = ActivityLiveView.this;
            // The new level is saved to the database, drawn on the button, and sent to the device
            // with setVolume. A toast then shows the factor through the amplification_factor
            // format string.
            activityLiveView2.setAmplification(activityLiveView2.amplification);
            ActivityLiveView activityLiveView3 = ActivityLiveView.this;
            activityLiveView3.updateAmplificationButton(activityLiveView3.amplification);
            ActivityLiveView.this.camera.setVolume(ActivityLiveView.this.amplification);
            DialogUtils.showToast(ActivityLiveView.this, String.format(Locale.getDefault(), ActivityLiveView.this.getText(jp.co.optex.optexvision.R.string.amplification_factor).toString(), Float.valueOf(ActivityLiveView.this.amplificationLevels[index])));
            return true;
        }
    };

    /**
     * Push-to-talk used by intercomText, and by intercomButton when two-way audio lacks the
     * advanced intercom. The touch is consumed for every action; only down and up have effects.
     */
    private View.OnTouchListener onIntercomTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (ActivityLiveView.this.camera == null) {
                return false;
            }
            // Action 0 is ACTION_DOWN. Incoming audio is stopped and the sound button disabled so
            // the device audio does not play during talk. Portrait is then forced and the intercom
            // started.
            if (motionEvent.getAction() == 0) {
                ActivityLiveView.this.camera.stopStreaming();
                ActivityLiveView.this.soundText.setEnabled(false);
                ActivityLiveView.this.updateSoundIcon(false);
                ActivityLiveView.this.setRequestedOrientation(1);
                int nResult = ActivityLiveView.this.camera.startIntercom();
                if (nResult == -6004) {
                    Toast.makeText(ActivityLiveView.this.context, jp.co.optex.optexvision.R.string.toast_systembusy, 0).show();
                } else {
                    // Devices with two-way audio show the state on the big button, other devices
                    // on intercomText. On -6004 neither is selected and the talking icon stays
                    // hidden.
                    if (ActivityLiveView.this.capability.hasTwoWayAudio()) {
                        ActivityLiveView.this.intercomButton.setSelected(true);
                    } else {
                        ActivityLiveView.this.intercomText.setSelected(true);
                    }
                    ActivityLiveView.this.intercomImage.setVisibility(View.VISIBLE);
                }
                return true;
            } else if (motionEvent.getAction() == 1) {
                // Action 1 is ACTION_UP. It reverses the press: orientation released, selection
                // cleared, icon hidden, intercom stopped.
                ActivityLiveView.this.setRequestedOrientation(-1);
                if (ActivityLiveView.this.capability.hasTwoWayAudio()) {
                    ActivityLiveView.this.intercomButton.setSelected(false);
                } else {
                    ActivityLiveView.this.intercomText.setSelected(false);
                }
                ActivityLiveView.this.intercomImage.setVisibility(View.INVISIBLE);
                ActivityLiveView.this.camera.stopIntercom();
                // One second after release, the sound icon is redrawn from soundOn, the sound
                // button is re-enabled and startStreaming is called. startStreaming runs whatever
                // the value of soundOn.
                ActivityLiveView.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityLiveView.this.updateSoundIcon(ActivityLiveView.this.soundOn);
                        ActivityLiveView.this.soundText.setEnabled(true);
                        ActivityLiveView.this.camera.startStreaming();
                    }
                }, 1000L);
                return true;
            } else {
                return true;
            }
        }
    };
    /**
     * One listener shared by both unlock text views and both door-lock buttons.
     */
    private View.OnClickListener onDoorLockClick = new AdminAuthListener(this);

    /**
     * Uses setArmed when the capability has a light, or setArmedIfSupported when it has only a
     * light sensor. With neither, the result stays -1 and nothing changes. lightOn flips only
     * after a result of 0 or more.
     */
    private View.OnClickListener onLightClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityLiveView.this.camera == null) {
                return;
            }
            boolean nextOn = !ActivityLiveView.this.lightOn;
            int nResult = -1;
            if (ActivityLiveView.this.capability.hasLight()) {
                nResult = ActivityLiveView.this.camera.setArmed(nextOn);
            } else if (ActivityLiveView.this.capability.hasLightSensor()) {
                nResult = ActivityLiveView.this.camera.setArmedIfSupported(nextOn);
            }
            if (nResult >= 0) {
                ActivityLiveView.this.lightOn = nextOn;
                ActivityLiveView.this.updateLightButton();
            }
        }
    };


    /**
     * Goes through handleBack, like the hardware back key, so the home-position prompt can appear
     * before the screen closes.
     */
    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(ActivityLiveView.this.logTag, "btnBackOnClickListener...!!!");
            ActivityLiveView.this.handleBack();
        }
    };
    /**
     * Attached to adjustVideoButton. It shows a confirmation dialog about adjusting the video, and
     * both answers hide the adjust-video banner and restart the 10-tick low-fps window.
     */
    private View.OnClickListener showPtArrow = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TipsDialogBuilder builder = new TipsDialogBuilder(ActivityLiveView.this.context, ActivityLiveView.this.getString(jp.co.optex.optexvision.R.string.tips_adjust_video_msg));
            builder.setMessageStyle(jp.co.optex.optexvision.R.color.PrimaryBlue, 17);
            AlertDialog mTipsDialog = builder.create();
            builder.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    // The step sent with sendStartStream depends on the current width: 1920 sends
                    // 2, 1280 sends 3, and any other width, 640 for example, sends 0.
                    int step = 0;
                    if (ActivityLiveView.this.videoWidth == 1920) {
                        step = 2;
                    } else if (ActivityLiveView.this.videoWidth == 1280) {
                        step = 3;
                    }
                    ActivityLiveView.this.camera.sendStartStream(0, step, 0);
                    ActivityLiveView.this.tickCounter = 0;
                    ActivityLiveView.this.adjustVideoLayout.setVisibility(View.GONE);
                    mTipsDialog.dismiss();
                }
            });
            builder.setCancelButton(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    ActivityLiveView.this.tickCounter = 0;
                    ActivityLiveView.this.adjustVideoLayout.setVisibility(View.GONE);
                    mTipsDialog.dismiss();
                }
            });
            mTipsDialog.show();
        }
    };
    /**
     * Opens the admin password dialog with isFishEye false, so the password is sent through
     * sendCredentials.
     */
    private View.OnClickListener onAdjustVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityLiveView.this.showAdminPasswordDialog(false);
        }
    };
    /**
     * Used only in the compact layout, through notificationImage, and only acts in primary mode.
     * It requests the opposite of isPlayingLive, and the switch is redrawn only when
     * setEventNotifyApns returns 0 or more.
     */
    private View.OnClickListener onRecordSwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityLiveView.this.camera.isPrimaryMode()) {
                boolean eventsOn = !ActivityLiveView.this.camera.isPlayingLive();
                int result = ActivityLiveView.this.camera.setEventNotifyApns(eventsOn);
                if (result >= 0) {
                    ActivityLiveView.this.updateUnlockState(eventsOn);
                }
            }
        }
    };
    // Every tenth tap toggles the detailed session info.
    private View.OnClickListener onTitleTap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every tap counts, whatever the current state. On the tenth tap the counter returns
            // to 0 and ActivityMain.sConnectFailed is flipped. Taps one to nine change nothing.
            // That static flag also picks the detailed text in updateSessionInfo and affects the
            // quality in startPlayVideo.
            long taps = ActivityLiveView.this.tapCount + 1;
            ActivityLiveView.this.tapCount = taps;
            if (ActivityMain.sConnectFailed) {
                if (taps == 10) {
                    ActivityLiveView.this.tapCount = 0L;
                    ActivityMain.sConnectFailed = false;
                    return;
                }
                return;
            }
            if (taps == 10) {
                ActivityLiveView.this.tapCount = 0L;
                ActivityMain.sConnectFailed = true;
            }
        }
    };
    /**
     * Attached instead of the tap listener when the layout is compact or setting 102 is on. In the
     * compact layout it shows or hides the session and resolution text. Otherwise it flips
     * sConnectFailed and redraws the session info at once.
     */
    private View.OnLongClickListener onTitleLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (ActivityLiveView.this.isSimpleLayout) {
                ActivityLiveView activityLiveView = ActivityLiveView.this;
                // A visibility other than 0 (VISIBLE) means the text is hidden now, so the call
                // shows it, and the reverse.
                activityLiveView.updateInfoVisibility(activityLiveView.sessionInfoText.getVisibility() != 0);
            } else {
                ActivityMain.sConnectFailed = !ActivityMain.sConnectFailed;
                ActivityLiveView.this.updateSessionInfo();
            }
            return true;
        }
    };
    /**
     * Cycles the lighting type from 0 to 1, 1 to 2 and 2 back to 0, and sends the new
     * configuration. Any other type is sent back unchanged.
     */
    private View.OnClickListener onLightLevelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityLiveView.this.lightSettings == null) {
                return;
            }
            int next = ActivityLiveView.this.lightSettings.getType();
            if (next == 0) {
                next = 1;
            } else if (next == 1) {
                next = 2;
            } else if (next == 2) {
                next = 0;
            }
            ActivityLiveView.this.lightSettings.setType(next);
            ActivityLiveView.this.applyLightSetting();
        }
    };
    /**
     * Progress changes during a drag only redraw the wave. The configuration goes to the device
     * when a touch begins, carrying the arc progress at that moment. Releasing the touch sends
     * nothing.
     */
    private SeekArc.OnSeekArcChangeListener seekArcListener = new SeekArc.OnSeekArcChangeListener() {
        @Override
        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
            ActivityLiveView.this.updateLightWave();
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekBar) {
            ActivityLiveView.this.applyLightSetting();
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekBar) {
        }
    };
    /**
     * Callback handler given to sphericalPlayer.startRendering. Message 1, and message 6 (logged
     * as an EGL exception), both hand the player's decode surface back to the camera as the
     * preview surface. All other codes are ignored.
     */
    private Handler mediaHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int i = message.what;
            if (i != 1) {
                if (i != 6) {
                    return true;
                }
                Log.e(ActivityLiveView.this.logTag, "MSG_EGL_EXCEPTION, ");
                ActivityLiveView.this.camera.setPreviewSurface(ActivityLiveView.this.sphericalPlayer.getVideoDecodeSurface());
                return true;
            }
            ActivityLiveView.this.camera.setPreviewSurface(ActivityLiveView.this.sphericalPlayer.getVideoDecodeSurface());
            return true;
        }
    });
    /**
     * The main dispatcher. Device callbacks arrive here as messages whose what field is the
     * device's type code; arg1 and arg2 carry sizes or states, and any packet sits in the bundle
     * under "data". Each case updates state and views for one code.
     */
    @SuppressLint({"HandlerLeak"})
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages from onTileReady, onTileFailed and onBitmapLoaded carry no bundle, so
            // buffer stays null for them. Cases that read bytes check for null before use.
            Bundle bundle = msg.getData();
            byte[] buffer = null;
            if (bundle != null) {
                buffer = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // When setting 107 is on, a device-info response reruns the whole initPlayback
                // setup. With the setting off, it is ignored.
                case 6:
                    if (CommonSettingsActivity.isSwitchOn(107)) {
                        ActivityLiveView.this.initPlayback();
                        Log.d(ActivityLiveView.this.logTag, "DEVINFO_RESP, recreate ActivityLiveView");
                        return;
                    }
                    return;
                // Takes a PT direction from the first byte and flashes the matching arrow for 300
                // ms.
                case 9:
                    ActivityLiveView.this.ptDirection = buffer[0];
                    ActivityLiveView.this.showPtArrowNow();
                    return;
                // Alarm event. The end value of the decoded RangeInfo sets the flag: 65 arms, 66
                // disarms, and any other value keeps the old state. The toast then shows the
                // resulting state even when nothing changed.
                case 12:
                    if (ActivityLiveView.this.camera != null && ActivityLiveView.this.capability.hasAlarm() && buffer != null) {
                        int param = new RangeInfo(buffer).getEnd();
                        if (param == 65) {
                            ActivityLiveView.this.alarmArmed = true;
                        } else if (param == 66) {
                            ActivityLiveView.this.alarmArmed = false;
                        }
                        int resId = ActivityLiveView.this.alarmArmed ? jp.co.optex.optexvision.R.string.txtInstantAlarm : jp.co.optex.optexvision.R.string.txtReleaseAlarm;
                        DialogUtils.showToast(ActivityLiveView.this.context, ActivityLiveView.this.getText(resId));
                        return;
                    }
                    return;
                // Event-notification status arrived; the switch is redrawn from isPlayingLive.
                // refreshUi asks for this through fetchEventNotifyApns while the cached status is
                // -1.
                case 72:
                    if (ActivityLiveView.this.camera != null) {
                        ActivityLiveView.this.updateUnlockState(ActivityLiveView.this.camera.isPlayingLive());
                        return;
                    }
                    return;
                // Acts only on packets of at least 32 bytes whose first little-endian int is 3 or
                // more. The full layout then shows a blocking connection-full dialog whose OK
                // quits the live view. The compact layout instead shows status 204 (a failure, as
                // it is below 5099) and stops audio and video.
                case 101:
                    if (buffer != null && buffer.length >= 32 && ByteUtils.readIntLe(buffer, 0) >= 3) {
                        if (!ActivityLiveView.this.isSimpleLayout) {
                            AlertDialog dialog = new AlertDialog.Builder(ActivityLiveView.this.context, 3).setMessage(jp.co.optex.optexvision.R.string.tips_connection_full).setPositiveButton(ButtonTextProvider.styled(ActivityLiveView.this.getText(jp.co.optex.optexvision.R.string.btn_ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which) {
                                    ActivityLiveView.this.quitLiveView();
                                }
                            }).create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return;
                        }
                        ActivityLiveView.this.updateConnectionStatus(204);
                        ActivityLiveView.this.camera.stopAV2();
                        return;
                    }
                    return;
                // Door-lock reply. Byte 2 equal to 0 means rejected and 1 means granted; any other
                // value shows no toast.
                case 143:
                    int resId2 = 0;
                    if (buffer[2] == 0) {
                        resId2 = jp.co.optex.optexvision.R.string.toast_rvdp_door_lock_action_rejected;
                    } else if (buffer[2] == 1) {
                        resId2 = jp.co.optex.optexvision.R.string.toast_rvdp_door_lock_action_granted;
                    }
                    if (resId2 != 0) {
                        Toast.makeText(ActivityLiveView.this.context, resId2, 0).show();
                        return;
                    }
                    return;
                // Stores the decoded RF device list, replacing the previous one. Only the log uses
                // its size here.
                case 181:
                    if (buffer != null) {
                        SensorCodec sensorCodec = new SensorCodec();
                        ActivityLiveView.this.rfDeviceList = sensorCodec.parseList(buffer);
                        Log.d(ActivityLiveView.this.logTag, "GET_RF_DEVICE_LIST_RESP:, data length:" + buffer.length + " list size:" + ActivityLiveView.this.rfDeviceList.size());
                        return;
                    }
                    return;
                // A status packet for arm-capable devices. It redraws the arm state from
                // isPrimaryMode without animation.
                case 189:
                    if (ActivityLiveView.this.camera != null && buffer != null && ActivityLiveView.this.capability.hasArmSupport()) {
                        ActivityLiveView.this.updateArmState(ActivityLiveView.this.camera.isPrimaryMode(), false);
                        return;
                    }
                    return;
                // Light sensor status. It is applied only for the single request made in
                // refreshUi. Status 1 means on, and the light button is made visible and given its
                // click listener here, because refreshUi shows it only for cameras with a light.
                case 193:
                    if (buffer != null) {
                        StatusParser getSettingParser = new StatusParser();
                        getSettingParser.parseStatus(buffer);
                        if (ActivityLiveView.this.awaitingLightStatus) {
                            ActivityLiveView.this.awaitingLightStatus = false;
                            ActivityLiveView.this.lightOn = getSettingParser.getStatus() == 1;
                            ActivityLiveView.this.lightText.setVisibility(View.VISIBLE);
                            ActivityLiveView.this.lightText.setOnClickListener(ActivityLiveView.this.onLightClick);
                            ActivityLiveView.this.updateLightButton();
                            return;
                        }
                        return;
                    }
                    return;
                // Audio setting reply. soundOn becomes the inverse of the setting's enabled flag.
                // When the result is off, the sound button is disabled, loses its listener and
                // shows the off icon. An on result does not re-enable it.
                case 201:
                    if (buffer == null) {
                        return;
                    }
                    DeviceSettings dsp = new DeviceSettings(buffer);
                    ActivityLiveView.this.soundOn = !dsp.isEnabled();
                    if (!ActivityLiveView.this.soundOn) {
                        ActivityLiveView.this.soundText.setEnabled(false);
                        ActivityLiveView.this.soundText.setOnClickListener(null);
                        ActivityLiveView.this.updateSoundIcon(false);
                    }
                    Log.d(ActivityLiveView.this.logTag, "GET_AUDIO_SETTING_RESP, bSoundOn=" + ActivityLiveView.this.soundOn);
                    return;
                // Lighting configuration reply. The seek arc is set to the configured quality, the
                // wave is redrawn and the arc panel shown. A null seekArc leaves the parsed
                // settings stored but nothing shown.
                case 211:
                    if (ActivityLiveView.this.camera != null && ActivityLiveView.this.capability.hasLightingSetting() && buffer != null) {
                        if (ActivityLiveView.this.lightSettings == null) {
                            ActivityLiveView.this.lightSettings = new CameraConfig();
                        }
                        ActivityLiveView.this.lightSettings.fromBytes(buffer);
                        if (ActivityLiveView.this.seekArc != null) {
                            ActivityLiveView.this.seekArc.setProgress(ActivityLiveView.this.lightSettings.getQuality());
                            ActivityLiveView.this.updateLightWave();
                            ActivityLiveView.this.seekArcLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    return;
                // Alarm state reply. A first byte of 1 means armed; any other byte means disarmed.
                case 214:
                    if (ActivityLiveView.this.camera != null && ActivityLiveView.this.capability.hasAlarm() && buffer != null) {
                        ActivityLiveView.this.alarmArmed = buffer[0] == 1;
                        return;
                    }
                    return;
                // Connection status codes go straight to updateConnectionStatus. Codes below 5099
                // disable the controls; 5099 enables them.
                case 5001:
                case 5002:
                case 5003:
                case 5004:
                case 5005:
                case 5099:
                    ActivityLiveView.this.updateConnectionStatus(msg.what);
                    return;
                // Session closed. A running click-driven intercom is stopped on a new thread and
                // its button cleared. With setting 107 on, the session is closed and a reconnect
                // attempt starts. The compact layout returns before updateConnectionStatus, so
                // there the status views are not updated for this code.
                case 5006:
                    if (ActivityLiveView.this.orientationLocked && ActivityLiveView.this.camera != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityLiveView.this.camera.stopIntercom();
                            }
                        }).start();
                        ActivityLiveView.this.orientationLocked = false;
                        ActivityLiveView.this.intercomButton.setSelected(false);
                    }
                    if (CommonSettingsActivity.isSwitchOn(107) && ActivityLiveView.this.camera != null) {
                        ActivityLiveView.this.camera.stopConnect(true);
                        if (ActivityLiveView.this.isSimpleLayout) {
                            return;
                        }
                        String text = ActivityLiveView.this.camera.getSessionName() + " " + ActivityLiveView.this.getString(jp.co.optex.optexvision.R.string.tips_setting_wizard_connecting_to_device);
                        Toast.makeText(ActivityLiveView.this.context, text, 0).show();
                        // Checks every 250 ms for up to 7 s. On the first tick where the camera
                        // has video enabled and is in single mode, it calls connectWithDelay(0)
                        // and cancels, which also skips onFinish. If the 7 s run out and the
                        // camera is still not connected, the busy toast appears.
                        new CountDownTimer(7000, 250) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (ActivityLiveView.this.camera != null && ActivityLiveView.this.camera.isVideoEnabled() && ActivityLiveView.this.camera.isSingleMode()) {
                                    ActivityLiveView.this.camera.connectWithDelay(0);
                                    cancel();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (ActivityLiveView.this.camera != null && !ActivityLiveView.this.camera.isConnected()) {
                                    Toast.makeText(ActivityLiveView.this.context, jp.co.optex.optexvision.R.string.toast_systembusy, 0).show();
                                }
                            }
                        }.start();
                        Log.e(ActivityLiveView.this.logTag, "handler, CONN_INFO_SESSION_CLOSED, is wrong password=" + ActivityLiveView.this.camera.isSingleMode());
                    }
                    ActivityLiveView.this.updateConnectionStatus(msg.what);
                    return;
                // Offline notice. The overlay is shown in the full layout and stays hidden in the
                // compact one.
                case 5011:
                    ActivityLiveView.this.offlineLayout.setVisibility(ActivityLiveView.this.isSimpleLayout ? View.GONE : View.VISIBLE);
                    return;
                // Stores the frame count and connection type. Before any resolution is known only
                // the session text is refreshed; afterwards only the resolution label is.
                case 5111:
                    ActivityLiveView.this.frameCount = msg.arg1;
                    ActivityLiveView.this.connectionType = msg.arg2;
                    if (ActivityLiveView.this.videoWidth == 0 || ActivityLiveView.this.videoHeight == 0) {
                        ActivityLiveView.this.updateSessionInfo();
                        return;
                    }
                    ActivityLiveView.this.updateResolutionText();
                    return;
                // Video size report. The controls are enabled first. The size counts as new only
                // when both the width and the height differ from the stored ones and are positive,
                // so a change of one dimension alone is ignored.
                case 5112:
                    ActivityLiveView.this.updateConnectionStatus(5099);
                    if (msg.arg1 > 0 && msg.arg1 != ActivityLiveView.this.videoWidth && msg.arg2 > 0 && msg.arg2 != ActivityLiveView.this.videoHeight) {
                        ActivityLiveView.this.dismissDialogs();
                        StringBuilder sb = new StringBuilder();
                        sb.append("AV_RESOLUTION changed, current:");
                        sb.append(ActivityLiveView.this.videoWidth);
                        sb.append("x");
                        sb.append(ActivityLiveView.this.videoHeight);
                        sb.append(" new:");
                        sb.append(msg.arg1);
                        sb.append("x");
                        sb.append(msg.arg2);
                        sb.append(" isHwDecode:");
                        sb.append(ActivityLiveView.this.useBdPlayback);
                        sb.append(" bSupportFishEyeLens:");
                        sb.append(ActivityLiveView.this.fishEyeSupported);
                        Log.d(ActivityLiveView.this.logTag, sb.toString());
                        // Clearing resolutionHandled allows the low-fps prompt again for the new
                        // size.
                        ActivityLiveView.this.resolutionHandled = false;
                        ActivityLiveView.this.videoWidth = msg.arg1;
                        ActivityLiveView.this.videoHeight = msg.arg2;
                        ActivityLiveView.this.landscapeWidth = ActivityMain.sScreenWidth;
                        // 4:3-style height scaling applies only for model types up to 3 at 640x480
                        // or smaller. For example, a 1080-pixel screen width with 640x480 gives
                        // 1080*480/640 = 810. applyOrientationLayout then recomputes
                        // landscapeHeight itself, choosing either the 16:9 or the 4:3 cell height.
                        ActivityLiveView.this.landscapeHeight = ActivityLiveView.this.camera == null || ActivityLiveView.this.capability.getModelType() > 3 || ActivityLiveView.this.videoWidth > 640 || ActivityLiveView.this.videoHeight > 480 ? ActivityMain.sCellHeight169 : (ActivityMain.sScreenWidth * msg.arg2) / msg.arg1;
                        ActivityLiveView.this.applyOrientationLayout(ActivityMain.isPortrait(ActivityLiveView.this));
                    }
                    ActivityLiveView.this.updateResolutionText();
                    return;
                // The device switched channel. The new channel is stored before the spinner moves,
                // so the spinner's selection listener sees the same channel.
                case 5113:
                    int channel = msg.arg2;
                    if (ActivityLiveView.this.camera != null && ActivityLiveView.this.camera.channel2 != channel) {
                        ActivityLiveView.this.camera.channel2 = channel;
                        ActivityLiveView.this.cameraIndexSpinner.setSelection(channel);
                        return;
                    }
                    return;
                // Recording status, taken only while live view state is 1. When arg2 is 1, the
                // recording badge is shown if the capability or the camera supports recording. A
                // null camera in that case returns without touching the badge. Every other case
                // hides it.
                case 5114:
                    if (ActivityMain.sLiveViewState == 1) {
                        ActivityLiveView.this.recordState = msg.arg2;
                        if (ActivityLiveView.this.recordingImage != null) {
                            if (msg.arg2 != 0 && msg.arg2 == 1) {
                                if (ActivityLiveView.this.camera == null) {
                                    return;
                                }
                                if (ActivityLiveView.this.capability.hasRecord() || ActivityLiveView.this.camera.isRecordSupported()) {
                                    ActivityLiveView.this.recordingImage.setVisibility(View.VISIBLE);
                                    return;
                                }
                                Log.v(ActivityLiveView.this.logTag, "STATUS_INFO_REMOTE_RECORDING, imgRecording  INVISIBLE");
                            }
                            ActivityLiveView.this.recordingImage.setVisibility(View.INVISIBLE);
                            return;
                        }
                        return;
                    }
                    return;
                // Frame-arrived notice. Frames count toward fps only after a resolution is known,
                // and the first counted frame hides the offline overlay.
                case 5115:
                    if (ActivityLiveView.this.videoWidth != 0 && ActivityLiveView.this.videoHeight != 0) {
                        if (ActivityLiveView.this.offlineLayout.getVisibility() == 0) {
                            ActivityLiveView.this.offlineLayout.setVisibility(View.GONE);
                        }
                        ActivityLiveView.this.incrementFrameCount();
                        return;
                    }
                    return;
                case 5116:
                    Log.w(ActivityLiveView.this.logTag, "handler, INFO_TRY_AGAIN_LATER");
                    return;
                // Sent by onBitmapLoaded. It re-enables the record button for cameras that can
                // record.
                case 5212:
                    if (ActivityLiveView.this.camera != null && ActivityLiveView.this.capability.hasRecord()) {
                        ActivityLiveView.this.recText.setEnabled(true);
                        return;
                    }
                    return;
                // Shows the offline overlay in the full layout unless video was paused by the
                // user.
                case 5213:
                    if (!ActivityLiveView.this.videoPaused) {
                        ActivityLiveView.this.offlineLayout.setVisibility(ActivityLiveView.this.isSimpleLayout ? View.GONE : View.VISIBLE);
                        return;
                    }
                    return;
                default:
                    super.handleMessage(msg);
                    return;
            }
        }
    };

    /**
     * The label text comes from resolutionLabel. Before initViews the view is null and nothing
     * happens.
     */
    private void updateResolutionText() {
        TextView textView = this.resolutionText;
        if (textView != null) {
            textView.setText(resolutionLabel(this.videoWidth, this.videoHeight));
        }
    }

    /**
     * Builds the session line from the connection type, the frame count, fps and net speed. The
     * detailed form is used when sConnectFailed is set or setting 102 is on. It shows fps to one
     * decimal plus a second line with the formatted getDownloadDuration value.
     */
    private void updateSessionInfo() {
        String connectMode;
        int i = this.connectionType;
        if (i == 0) {
            connectMode = getText(jp.co.optex.optexvision.R.string.Direct_Connection).toString();
        } else if (i != 1) {
            return;
        } else {
            connectMode = getText(jp.co.optex.optexvision.R.string.Relay_Connection).toString();
        }
        String netSpeedStr = ByteUtils.formatByteSize(this.netSpeed, true);
        String netCountStr = ByteUtils.formatByteSize(this.camera.getDownloadDuration(), true);
        // For example, relay, N=3 and 8.5 fps give "…, N=3, 8.5FPS, …/s" in the detailed form and
        // "…, N=3, 8.50FPS, …/s" in the normal one. The normal form also updates the signal icon
        // as a side effect of updateSignalStrength.
        String sessionInfo = (ActivityMain.sConnectFailed || CommonSettingsActivity.isSwitchOn(102)) ? String.format(Locale.US, "%s, N=%d, %sFPS, %s/s", connectMode, Integer.valueOf(this.frameCount), formatFps(this.fps), netSpeedStr) + "\nNet speed:" + netCountStr : String.format(Locale.US, "%s, N=%d, %s, %s/s", connectMode, Integer.valueOf(this.frameCount), updateSignalStrength(this.fps), netSpeedStr);
        this.sessionInfoText.setText(sessionInfo);
    }

    /**
     * The icon and label follow the parameter, but setPlaybackEnabled always receives the soundOn
     * field. During push-to-talk the icon can therefore show off while playback keeps the field's
     * value. The compact layout keeps its empty label.
     */
    private void updateSoundIcon(boolean soundOn) {
        P2PDevice p2PDevice = this.camera;
        if (p2PDevice != null) {
            p2PDevice.setPlaybackEnabled(this.soundOn);
        }
        if (soundOn) {
            this.soundText.setCompoundDrawablesWithIntrinsicBounds(0, jp.co.optex.optexvision.R.drawable.btn_selor_sound_on, 0, 0);
            if (this.isSimpleLayout) {
                return;
            }
            this.soundText.setText(jp.co.optex.optexvision.R.string.mute);
            return;
        }
        this.soundText.setCompoundDrawablesWithIntrinsicBounds(0, jp.co.optex.optexvision.R.drawable.btn_selor_sound_off, 0, 0);
        if (this.isSimpleLayout) {
            return;
        }
        this.soundText.setText(jp.co.optex.optexvision.R.string.unmute);
    }

    /**
     * Synchronized on the activity, like the read-and-reset in updateFps, so no frame counted
     * during a reset is lost.
     */
    private synchronized void incrementFrameCount() {
        this.frameCountTick++;
    }

    /**
     * Average frames per tick over period ticks. For example, 17 frames over 2 ticks give 8.5. Any
     * reading below 5 increments lowFpsCount and any other reading resets it. A period of zero or
     * less is ignored, which avoids dividing by zero.
     */
    private void updateFps(int period) {
        if (period <= 0) {
            return;
        }
        synchronized (this) {
            this.fps = (this.frameCountTick * 1.0d) / period;
            this.frameCountTick = 0;
            if (this.fps < 5.0d) {
                this.lowFpsCount++;
            } else {
                this.lowFpsCount = 0;
            }
        }
    }

    /**
     * Runs on every onResume. It rebuilds the views from the intent, sizes them for the current
     * orientation, then binds the camera and starts video.
     */
    private void initPlayback() {
        readIntentAndCamera();
        applyOrientationLayout(ActivityMain.isPortrait(this));
        // A saved new password (onDismiss) redoes setup on the UI thread. Cancelling the change
        // (onSaved) closes the screen instead.
        PasswordChangeDialog.PasswordDialogActions passwordCallback = new PasswordChangeDialog.PasswordDialogActions() {
            @Override
            public void onDismiss() {
                ActivityLiveView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityLiveView.this.initCameraParams();
                    }
                });
            }

            @Override
            public void onSaved() {
                ActivityLiveView.this.finish();
            }
        };
        // initCameraParams runs before the password check, so video may already be starting when
        // the change-password dialog appears.
        initCameraParams();
        if (this.camera == null) {
            return;
        }
        if (this.camera.isConnected()) {
            // When connected and the value of getRecordFileName2 equals
            // AppConstants.defaultPassword, the modify-password dialog opens with request 1002.
            // When not connected, single mode shows status 5004 and any other mode tries to
            // connect after 100.
            if (this.camera.getRecordFileName2().equals(AppConstants.defaultPassword)) {
                AdminPasswordDialog.showModifyPasswordDialogWithListener(this, this.camera, 1002, false, passwordCallback);
            }
        } else if (this.camera.isSingleMode()) {
            Log.v(this.logTag, "chackDefaultPassword, authorize failing");
            updateConnectionStatus(5004);
        } else {
            this.camera.connectWithDelay(100);
        }
    }

    /**
     * Chooses the intercom button background by level: 5.0 uses the high drawable, 2.0 the low
     * drawable, and 3.5 or any other value the default one. The float and double comparisons are
     * exact for these values.
     */
    private void updateAmplificationButton(float amplification) {
        if (amplification == 5.0d) {
            this.intercomButton.setBackgroundResource(jp.co.optex.optexvision.R.drawable.btn_selor_2_way_intercom_high);
        } else if (amplification == 2.0d) {
            this.intercomButton.setBackgroundResource(jp.co.optex.optexvision.R.drawable.btn_selor_2_way_intercom_low);
        } else {
            this.intercomButton.setBackgroundResource(jp.co.optex.optexvision.R.drawable.btn_selor_2_way_intercom_default);
        }
    }

    /**
     * When a connected camera's first RF device entry is not enabled, a dialog offers to save the
     * PTZ home position. Save sends PTZ step 13 with preset 0, and cancel skips it; both buttons
     * finish the activity. In every other case the screen closes at once.
     */
    private void handleBack() {
        if (this.camera != null && this.camera.isConnected() && this.rfDeviceList != null && !this.rfDeviceList.isEmpty() && !this.rfDeviceList.get(0).isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context, 3);
            builder.setTitle(jp.co.optex.optexvision.R.string.tips);
            builder.setMessage(jp.co.optex.optexvision.R.string.tips_set_ptz_home_position);
            builder.setIcon(jp.co.optex.optexvision.R.drawable.btn_normal_point01_liveview);
            builder.setPositiveButton(ButtonTextProvider.styled(getText(jp.co.optex.optexvision.R.string.btn_save)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityLiveView.this.camera.sendPtzStep(13, 0);
                    ActivityLiveView.this.finish();
                }
            });
            builder.setNegativeButton(ButtonTextProvider.styled(getText(jp.co.optex.optexvision.R.string.btn_cancel)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityLiveView.this.finish();
                }
            });
            builder.create().show();
            return;
        }
        finish();
    }

    /**
     * Cancels the countdown and dismisses the alert if they exist. Message 5112 calls it before
     * applying a new resolution.
     */
    private void dismissDialogs() {
        CountDownTimer countDownTimer = this.dialogTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        AlertDialog alertDialog = this.alertDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
    }

    /**
     * Maps fps to a signal icon: more than 1 and below 5 uses icon 01, 5 up to 9 icon 02, 9 or
     * more icon 03, and 1 or less icon 04. For example, 7.0 gives icon 02. The returned text is
     * fps to two decimals plus "FPS". The getText results here are not used.
     */
    private String updateSignalStrength(double fps) {
        int strengthIcon;

        if (fps > 1.0d && fps < 5.0d) {
            getText(jp.co.optex.optexvision.R.string.Poor).toString();
            strengthIcon = jp.co.optex.optexvision.R.drawable.img_wifi_01;
        } else if (fps >= 5.0d && fps < 9.0d) {
            getText(jp.co.optex.optexvision.R.string.Normal).toString();
            strengthIcon = jp.co.optex.optexvision.R.drawable.img_wifi_02;
        } else if (fps >= 9.0d) {
            getText(jp.co.optex.optexvision.R.string.Good).toString();
            strengthIcon = jp.co.optex.optexvision.R.drawable.img_wifi_03;
        } else {
            getText(jp.co.optex.optexvision.R.string.Poor).toString();
            strengthIcon = jp.co.optex.optexvision.R.drawable.img_wifi_04;
        }
        this.signalImage.setImageDrawable(ContextCompat.getDrawable(this.context, strengthIcon));
        String fpsStr = String.format(Locale.US, "%.2fFPS", Double.valueOf(fps));
        return fpsStr;
    }

    /**
     * Fills the screen for the bound camera. It sets the title, connecting status, the controls
     * the capability allows, the listeners, the first device queries and the channel spinner. It
     * does nothing without a camera or when liveViewType is not 1.
     */
    private void refreshUi() {
        if (this.camera == null || this.liveViewType != 1) {
            return;
        }
        if (this.titleText != null) {
            this.titleText.setText(this.camera.getSessionName());
        }
        TextView textView = this.cameraNameText;
        if (textView != null) {
            textView.setText(String.format("%s(%s)", this.camera.getSessionName(), getText(jp.co.optex.optexvision.R.string.liveview_type_realav).toString()));
        }
        updateConnectionStatus(5001);
        // The compact layout shows icons without labels, so every function label is cleared and
        // the drawable padding is reduced.
        if (this.isSimpleLayout) {
            this.soundText.setText("");
            this.snapshotText.setText("");
            this.recText.setText("");
            this.ptzText.setText("");
            this.alarmText.setText("");
            this.intercomText.setText("");
            this.unlock1Text.setText("");
            this.unlock2Text.setText("");
            this.lightText.setText("");
            this.videoText.setText("");
            int padding = getResources().getDimensionPixelOffset(jp.co.optex.optexvision.R.dimen.drawablePadding_no_text);
            this.soundText.setCompoundDrawablePadding(padding);
            this.snapshotText.setCompoundDrawablePadding(padding);
            this.recText.setCompoundDrawablePadding(padding);
            this.ptzText.setCompoundDrawablePadding(padding);
            this.alarmText.setCompoundDrawablePadding(padding);
            this.intercomText.setCompoundDrawablePadding(padding);
            this.unlock1Text.setCompoundDrawablePadding(padding);
            this.unlock2Text.setCompoundDrawablePadding(padding);
            this.lightText.setCompoundDrawablePadding(padding);
            this.videoText.setCompoundDrawablePadding(padding);
        }
        this.soundText.setVisibility(this.capability.hasSoundToggle() ? View.VISIBLE : View.GONE);
        this.snapshotText.setVisibility(this.capability.hasSnapshot() ? View.VISIBLE : View.GONE);
        this.recText.setVisibility(this.capability.hasRecord() ? View.VISIBLE : View.GONE);
        this.lightText.setVisibility(this.capability.hasLight() ? View.VISIBLE : View.GONE);
        this.alarmText.setVisibility(this.capability.hasAlarm() ? View.VISIBLE : View.GONE);
        // intercomText appears only for intercom-capable devices without two-way audio. Two-way
        // devices use the big button inside conversationLayout instead.
        this.intercomText.setVisibility((!this.capability.hasIntercomCapability() || this.capability.hasTwoWayAudio()) ? View.GONE : View.VISIBLE);
        // The channel spinner appears only when the capability lists more than one channel name.
        this.cameraIndexLayout.setVisibility(this.capability.getChannelNames().length > 1 ? View.VISIBLE : View.GONE);
        this.conversationLayout.setVisibility(this.capability.hasTwoWayAudio() ? View.VISIBLE : View.GONE);
        this.videoText.setVisibility(this.capability.hasTwoWayAudio() ? View.VISIBLE : View.GONE);
        this.handUpButton.setVisibility(this.capability.hasAdvancedIntercom() ? View.VISIBLE : View.GONE);
        this.unlock1Text.setVisibility(this.capability.hasUnlock1() ? View.VISIBLE : View.GONE);
        this.unlock2Text.setVisibility(this.capability.hasUnlock2() ? View.VISIBLE : View.GONE);
        this.adjustVideoLayout.setVisibility(View.GONE);
        if (this.isSimpleLayout) {
            this.sessionInfoText.setVisibility(View.INVISIBLE);
            this.resolutionText.setVisibility(View.INVISIBLE);
        }
        if (this.fishEyeSupported) {
            initVideoPlayer();
        }
        if (this.capability.hasSoundToggle()) {
            updateSoundIcon(this.soundOn);
        }
        if (this.capability.hasAdvancedIntercom()) {
            updateAmplificationButton(this.amplification);
        }
        // The PTZ button and the PT layout appear when either presets or direct PTZ control are
        // supported.
        if (this.capability.hasPtzPresets() || this.capability.hasPtzControl()) {
            this.ptzText.setVisibility(View.VISIBLE);
            findViewById(jp.co.optex.optexvision.R.id.pt_linear_layout).setVisibility(View.VISIBLE);
        } else {
            this.ptzText.setVisibility(View.GONE);
            findViewById(jp.co.optex.optexvision.R.id.pt_linear_layout).setVisibility(View.GONE);
        }
        if (!this.capability.hasAutoRegulation()) {
            this.autoRegulationLayout.setVisibility(View.GONE);
        }
        if (this.lightSettings == null) {
            this.seekArcLayout.setVisibility(View.GONE);
        }
        // Asks for the RF device list; the reply arrives as packet 181 and later feeds handleBack.
        if (this.capability.hasPtzPresets()) {
            this.camera.fetchSensorList();
        }
        // Direct PTZ control wins. The preset menus are built, and the preset listener attached,
        // only when control is absent but presets exist.
        if (this.capability.hasPtzControl()) {
            this.ptzText.setOnClickListener(this.onPtzClick);
        } else if (this.capability.hasPtzPresets()) {
            this.ptzText.setOnClickListener(this.onPtzRecordClick);
            setupPtzMenus();
        }
        if (this.capability.hasLight()) {
            this.lightText.setOnClickListener(this.onLightClick);
            updateLightButton();
        }
        if (this.capability.hasLightSensor()) {
            // The flag must be set before the request so that the 193 reply is accepted.
            this.awaitingLightStatus = true;
            this.camera.fetchSensorStatus();
        }
        if (this.capability.hasAlarm()) {
            this.camera.fetchSystemStatus();
        }
        // Arm support is skipped for model types listed in AppConstants. Otherwise updateArmState
        // runs unconditionally, so an ack result of -1 only adds one more call after hiding the
        // layout. In the full layout updateArmState makes the layout visible again.
        if (this.capability.hasArmSupport() && !AppConstants.containsCode(this.capability.getModelType())) {
            if (this.camera.getAckResult() == -1) {
                this.armDisarmLayout.setVisibility(View.GONE);
                updateArmState(this.camera.isPrimaryMode(), false);
            }
            updateArmState(this.camera.isPrimaryMode(), false);
        } else {
            this.armDisarmLayout.setVisibility(View.GONE);
        }
        // Requests the lighting configuration, which arrives as packet 211. The arc's outline
        // clipping is turned off only on SDK 21 or newer, where that call is available.
        if (this.capability.hasLightingSetting()) {
            this.camera.fetchLightingSetting();
            if (Build.VERSION.SDK_INT >= 21) {
                this.seekArc.setClipToOutline(false);
            }
            this.seekArc.setOnSeekArcChangeListener(this.seekArcListener);
        }
        // A cached status of -1 means unknown, so it is requested and message 72 redraws the
        // switch later. Otherwise the switch is drawn now.
        if (this.camera.getEventNotifyStatus() == -1) {
            this.camera.fetchEventNotifyApns();
        } else {
            updateUnlockState(this.camera.isPlayingLive());
        }
        this.cameraIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View arg1, int index, long arg3) {
                // Selections are forwarded only while live view state is 1. Together with soundOn,
                // the index tells the camera which channel to stream.
                Log.d(ActivityLiveView.this.logTag, ActivityLiveView.this.camera.getLogTag() + " on camera index select, m_nConnInfo=" + ActivityLiveView.this.camera.errorCode);
                if (ActivityMain.sLiveViewState != 1) {
                    return;
                }
                ActivityLiveView.this.camera.sendChangeCamIndex(index, ActivityLiveView.this.soundOn);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Channel names are given language prefixes. The adapter is created only once and reused
        // on later calls, so it keeps the names from its first creation.
        String[] mCameraLanguageItems = ResourceLabels.getInstance(this.context).channelPrefixNames(this.capability.getChannelNames());
        if (this.cameraIndexAdapter == null) {
            this.cameraIndexAdapter = new ArrayAdapter<>(this, jp.co.optex.optexvision.R.layout.simple_spinner_item, mCameraLanguageItems);
        }
        this.cameraIndexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cameraIndexSpinner.setAdapter(this.cameraIndexAdapter);
    }

    /**
     * Inflates the portrait layout, looks up every view and attaches listeners, then calls
     * refreshUi. capability must already be set, because several steps here read it.
     */
    private void initViews() {
        setContentView(jp.co.optex.optexvision.R.layout.liveview_portrait);
        this.titleLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.llLiveViewTitle);
        this.cameraInfoLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.linoutCameraInfoSet);
        this.conversationLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.llConversation);
        this.backgroundLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.llLiveviewBackground);
        this.viewAreaLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.linoutViewArea);
        this.offlineLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.linoutOffline);
        this.functionsLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.linoutFunctionsSet);
        this.cameraIndexLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.linoutCameraIndex);
        this.armDisarmLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.liveViewLlArmDisarm);
        this.adjustVideoLayout = (LinearLayout) findViewById(jp.co.optex.optexvision.R.id.liveAdjustVideo);
        this.titleText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvTitle);
        this.cameraNameText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvCameraName);
        this.connectStatusText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvConnectStatus);
        this.reConnectStatusText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvReConnectStatus);
        this.sessionInfoText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvSessionInfo);
        this.resolutionText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvReso);
        this.backText = (TextView) findViewById(jp.co.optex.optexvision.R.id.btnBackLiveview);
        this.eventListText = (TextView) findViewById(jp.co.optex.optexvision.R.id.lvEventlist);
        this.advSettingText = (TextView) findViewById(jp.co.optex.optexvision.R.id.lvAdvSetting);
        this.soundText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvSound);
        this.snapshotText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvSnapshot);
        this.recText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvRec);
        this.ptzText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvPTZ);
        this.alarmText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvAlarm);
        this.intercomText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvIntercomm);
        this.unlock1Text = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvUnlock1);
        this.unlock2Text = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvUnlock2);
        this.lightText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvLight);
        this.videoText = (TextView) findViewById(jp.co.optex.optexvision.R.id.txvVideo);
        this.cameraIndexSpinner = (Spinner) findViewById(jp.co.optex.optexvision.R.id.spnCameraIndex);
        this.signalImage = (ImageView) findViewById(jp.co.optex.optexvision.R.id.ivStrength);
        this.armImage = (ImageView) findViewById(jp.co.optex.optexvision.R.id.imageViewArmLiveView);
        this.recordingImage = (ImageView) findViewById(jp.co.optex.optexvision.R.id.imgRecording);
        this.intercomImage = (ImageView) findViewById(jp.co.optex.optexvision.R.id.imgvUsingIntercom);
        this.connectStatusImage = (ImageView) findViewById(jp.co.optex.optexvision.R.id.ivConnectStatus);
        this.intercomButton = (Button) findViewById(jp.co.optex.optexvision.R.id.btnIntercommBig);
        this.doorLock1Button = (Button) findViewById(jp.co.optex.optexvision.R.id.btnRvdpDoorLock1);
        this.doorLock2Button = (Button) findViewById(jp.co.optex.optexvision.R.id.btnRvdpDoorLock2);
        this.handUpButton = (Button) findViewById(jp.co.optex.optexvision.R.id.btnRvdpHandUp);
        this.adjustVideoButton = (Button) findViewById(jp.co.optex.optexvision.R.id.btnLiveAdjustVideo);
        this.ptArrowUp = (ImageView) findViewById(jp.co.optex.optexvision.R.id.pt_arrow_up);
        this.ptArrowDown = (ImageView) findViewById(jp.co.optex.optexvision.R.id.pt_arrow_down);
        this.ptArrowLeft = (ImageView) findViewById(jp.co.optex.optexvision.R.id.pt_arrow_left);
        this.ptArrowRight = (ImageView) findViewById(jp.co.optex.optexvision.R.id.pt_arrow_right);
        this.autoRegulationLayout = (RelativeLayout) findViewById(jp.co.optex.optexvision.R.id.autoregulation);
        this.touchedView = (TouchedView) findViewById(jp.co.optex.optexvision.R.id.tochvLiveView);
        this.hwDecodeView = (TouchedTextureView) findViewById(jp.co.optex.optexvision.R.id.tochvHwDecodeLiveView);
        this.sphericalPlayer = (SphericalVideoPlayer) findViewById(jp.co.optex.optexvision.R.id.spherical_video_player);
        this.seekArcLayout = (RelativeLayout) findViewById(jp.co.optex.optexvision.R.id.rlSeekArc);
        this.lightLevelView = (WaveProgressView) findViewById(jp.co.optex.optexvision.R.id.wpvLightingLevel);
        this.seekArc = (SeekArc) findViewById(jp.co.optex.optexvision.R.id.seekArc);
        this.recordingIcon = (ImageView) findViewById(jp.co.optex.optexvision.R.id.ivRecoding);
        this.recordingText = (TextView) findViewById(jp.co.optex.optexvision.R.id.tvRecoding);
        this.notificationImage = (ImageView) findViewById(jp.co.optex.optexvision.R.id.ivNotification);
        this.notificationText = (TextView) findViewById(jp.co.optex.optexvision.R.id.tvNotification);
        // The compact layout, or setting 102, uses the long-press toggle. Otherwise ten taps flip
        // the detailed info flag.
        if (this.isSimpleLayout || CommonSettingsActivity.isSwitchOn(102)) {
            this.cameraInfoLayout.setOnLongClickListener(this.onTitleLongClick);
        } else {
            this.cameraInfoLayout.setOnClickListener(this.onTitleTap);
        }
        this.eventListText.setOnClickListener(this.onEventListClick);
        this.advSettingText.setOnClickListener(this.onAdvSettingClick);
        this.snapshotText.setOnClickListener(this.onSnapshotClick);
        this.soundText.setOnClickListener(this.onSoundClick);
        this.recText.setOnClickListener(this.onRecordClick);
        this.alarmText.setOnClickListener(this.onAlarmClick);
        this.intercomText.setOnTouchListener(this.onIntercomTouch);
        this.unlock1Text.setOnClickListener(this.onDoorLockClick);
        this.unlock2Text.setOnClickListener(this.onDoorLockClick);
        this.videoText.setOnClickListener(this.onVideoClick);
        this.backText.setOnClickListener(this.onBackClick);
        this.lightLevelView.setOnClickListener(this.onLightLevelClick);
        // Two-way audio with the advanced intercom uses click to toggle, long-press for
        // amplification and the hand-up speaker switch. Plain two-way audio uses press-and-hold on
        // the big button.
        if (this.capability.hasTwoWayAudio()) {
            if (this.capability.hasAdvancedIntercom()) {
                this.intercomButton.setOnClickListener(this.onIntercomClick);
                this.intercomButton.setOnLongClickListener(this.onIntercomLongClick);
                this.handUpButton.setOnClickListener(this.onHandUpClick);
            } else {
                this.intercomButton.setOnTouchListener(this.onIntercomTouch);
            }
        }
        this.doorLock1Button.setOnClickListener(this.onDoorLockClick);
        this.doorLock2Button.setOnClickListener(this.onDoorLockClick);
        // In the compact layout the arm panel is hidden, and the two switches open the admin
        // dialog and toggle event notification. In the full layout the arm image opens the admin
        // dialog.
        if (this.isSimpleLayout) {
            this.armDisarmLayout.setVisibility(View.GONE);
            findViewById(jp.co.optex.optexvision.R.id.layoutRecordSwitch).setVisibility(View.VISIBLE);
            this.recordingIcon.setOnClickListener(this.onAdjustVideoClick);
            this.notificationImage.setOnClickListener(this.onRecordSwitchClick);
            findViewById(jp.co.optex.optexvision.R.id.tvBtnBack_Liveview).setOnClickListener(this.onBackClick);
        } else {
            findViewById(jp.co.optex.optexvision.R.id.layoutRecordSwitch).setVisibility(View.GONE);
            findViewById(jp.co.optex.optexvision.R.id.tvBtnBack_Liveview).setVisibility(View.GONE);
            this.armImage.setOnClickListener(this.onAdjustVideoClick);
        }
        this.adjustVideoButton.setOnClickListener(this.showPtArrow);
        // The arrows start invisible; showPtArrowNow reveals one at a time on packet 9.
        this.ptArrowUp.setVisibility(View.INVISIBLE);
        this.ptArrowDown.setVisibility(View.INVISIBLE);
        this.ptArrowLeft.setVisibility(View.INVISIBLE);
        this.ptArrowRight.setVisibility(View.INVISIBLE);
        refreshUi();
    }

    /**
     * Fixed US locale, so the decimal separator is always a dot: 8.5 gives "8.5".
     */
    private String formatFps(double fps) {
        return String.format(Locale.US, "%.1f", Double.valueOf(fps));
    }

    /**
     * Linear search with exact float equality. Returns 1, the default level's index, when the
     * current value is not in the list.
     */
    private int findAmplificationIndex() {
        for (int i = 0; i < this.amplificationLevels.length; i++) {
            if (this.amplificationLevels[i] == this.amplification) {
                return i;
            }
        }
        return 1;
    }

    /**
     * Builds the preset menus for the current default mode. Mode 0 gives one menu with a record
     * item and a reset item for preset 1. Mode 1 gives one menu with six record and reset items
     * for presets 1 to 3. Mode 2 gives a chooser (A) that opens a record-only menu (B) or a
     * reset-only menu (C).
     */
    private void setupPtzMenus() {
        if (ActivityMain.sDefaultMode == 0) {
            PopupMenuItem pt = new PopupMenuItem(1, getText(jp.co.optex.optexvision.R.string.tips_record_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc = new PopupMenuItem(2, getText(jp.co.optex.optexvision.R.string.tips_reset_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            this.ptzMenuB = new PopupMenu(this.context, 1);
            this.ptzMenuB.addItem(pt);
            this.ptzMenuB.addItem(rc);
            this.ptzMenuB.setOnItemClickListener(new PopupMenu.OnMenuItemSelectedListener() {
                @Override
                public void onItemSelected(PopupMenu mPopupMenu, int position, int id) {
                    // Record items send step 13 and reset items send step 12, both with preset
                    // number 1 in mode 0.
                    if (position == 0) {
                        if (ActivityLiveView.this.camera == null) {
                            return;
                        }
                        ActivityLiveView.this.camera.sendPtzStep(13, 1);
                    } else if (position == 1 && ActivityLiveView.this.camera != null) {
                        ActivityLiveView.this.camera.sendPtzStep(12, 1);
                    }
                }
            });
        } else if (ActivityMain.sDefaultMode == 1) {
            PopupMenuItem pt1 = new PopupMenuItem(1, getText(jp.co.optex.optexvision.R.string.tips_record_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc1 = new PopupMenuItem(2, getText(jp.co.optex.optexvision.R.string.tips_reset_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            PopupMenuItem pt2 = new PopupMenuItem(3, getText(jp.co.optex.optexvision.R.string.tips_record_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc2 = new PopupMenuItem(4, getText(jp.co.optex.optexvision.R.string.tips_reset_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            PopupMenuItem pt3 = new PopupMenuItem(5, getText(jp.co.optex.optexvision.R.string.tips_record_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc3 = new PopupMenuItem(6, getText(jp.co.optex.optexvision.R.string.tips_reset_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            this.ptzMenuB = new PopupMenu(this.context, 1);
            this.ptzMenuB.addItem(pt1);
            this.ptzMenuB.addItem(rc1);
            this.ptzMenuB.addItem(pt2);
            this.ptzMenuB.addItem(rc2);
            this.ptzMenuB.addItem(pt3);
            this.ptzMenuB.addItem(rc3);
            this.ptzMenuB.setOnItemClickListener(new PopupMenu.OnMenuItemSelectedListener() {
                @Override
                public void onItemSelected(PopupMenu mPopupMenu, int position, int id) {
                    // Items alternate record and reset, so an even position sends step 13 and an
                    // odd position sends step 12. Position 2 * k and 2 * k + 1 use preset k + 1,
                    // for example position 3 resets presetIndex2.
                    if (ActivityLiveView.this.camera != null) {
                        if (position == 0) {
                            ActivityLiveView.this.camera.sendPtzStep(13, ActivityLiveView.this.presetIndex1);
                        } else if (position == 1) {
                            ActivityLiveView.this.camera.sendPtzStep(12, ActivityLiveView.this.presetIndex1);
                        } else if (position == 2) {
                            ActivityLiveView.this.camera.sendPtzStep(13, ActivityLiveView.this.presetIndex2);
                        } else if (position == 3) {
                            ActivityLiveView.this.camera.sendPtzStep(12, ActivityLiveView.this.presetIndex2);
                        } else if (position == 4) {
                            ActivityLiveView.this.camera.sendPtzStep(13, ActivityLiveView.this.presetIndex3);
                        } else if (position == 5) {
                            ActivityLiveView.this.camera.sendPtzStep(12, ActivityLiveView.this.presetIndex3);
                        }
                    }
                }
            });
        }
        if (ActivityMain.sDefaultMode == 2) {
            PopupMenuItem pt = new PopupMenuItem(1, getText(jp.co.optex.optexvision.R.string.tips_record_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc = new PopupMenuItem(2, getText(jp.co.optex.optexvision.R.string.tips_reset_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            this.ptzMenuA = new PopupMenu(this.context, 1);
            this.ptzMenuA.addItem(pt);
            this.ptzMenuA.addItem(rc);
            this.ptzMenuA.setOnItemClickListener(new PopupMenu.OnMenuItemSelectedListener() {
                @Override
                public void onItemSelected(PopupMenu mPopupMenu, int position, int id) {
                    // Chooser A switches on the item id, not the position: id 1 opens the record
                    // menu and id 2 the reset menu, both anchored to lastClickedView.
                    if (id == 1) {
                        ActivityLiveView.this.ptzMenuA.dismiss();
                        ActivityLiveView.this.ptzMenuB.setAnchorView(ActivityLiveView.this.lastClickedView);
                        ActivityLiveView.this.ptzMenuB.show(4);
                    } else if (id == 2) {
                        ActivityLiveView.this.ptzMenuA.dismiss();
                        ActivityLiveView.this.ptzMenuC.setAnchorView(ActivityLiveView.this.lastClickedView);
                        ActivityLiveView.this.ptzMenuC.show(4);
                    }
                }
            });
            PopupMenuItem pt1 = new PopupMenuItem(1, getText(jp.co.optex.optexvision.R.string.tips_record_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc1 = new PopupMenuItem(2, getText(jp.co.optex.optexvision.R.string.tips_reset_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            PopupMenuItem pt2 = new PopupMenuItem(3, getText(jp.co.optex.optexvision.R.string.tips_record_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc2 = new PopupMenuItem(4, getText(jp.co.optex.optexvision.R.string.tips_reset_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            PopupMenuItem pt3 = new PopupMenuItem(5, getText(jp.co.optex.optexvision.R.string.tips_record_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            PopupMenuItem rc3 = new PopupMenuItem(6, getText(jp.co.optex.optexvision.R.string.tips_reset_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            this.ptzMenuB = new PopupMenu(this.context, 1);
            this.ptzMenuB.addItem(pt1);
            // Menu B holds only the three record items, so positions 0 to 2 send step 13 with
            // presets 1 to 3.
            this.ptzMenuB.addItem(pt2);
            this.ptzMenuB.addItem(pt3);
            this.ptzMenuB.setOnItemClickListener(new PopupMenu.OnMenuItemSelectedListener() {
                @Override
                public void onItemSelected(PopupMenu mPopupMenu, int position, int id) {
                    if (ActivityLiveView.this.camera != null) {
                        if (position == 0) {
                            ActivityLiveView.this.camera.sendPtzStep(13, ActivityLiveView.this.presetIndex1);
                        } else if (position == 1) {
                            ActivityLiveView.this.camera.sendPtzStep(13, ActivityLiveView.this.presetIndex2);
                        } else if (position == 2) {
                            ActivityLiveView.this.camera.sendPtzStep(13, ActivityLiveView.this.presetIndex3);
                        }
                    }
                }
            });
            // Menu C holds only the reset items, so positions 0 to 2 send step 12 with presets 1
            // to 3.
            this.ptzMenuC = new PopupMenu(this.context, 1);
            this.ptzMenuC.addItem(rc1);
            this.ptzMenuC.addItem(rc2);
            this.ptzMenuC.addItem(rc3);
            this.ptzMenuC.setOnItemClickListener(new PopupMenu.OnMenuItemSelectedListener() {
                @Override
                public void onItemSelected(PopupMenu mPopupMenu, int position, int id) {
                    if (ActivityLiveView.this.camera != null) {
                        if (position == 0) {
                            ActivityLiveView.this.camera.sendPtzStep(12, ActivityLiveView.this.presetIndex1);
                        } else if (position == 1) {
                            ActivityLiveView.this.camera.sendPtzStep(12, ActivityLiveView.this.presetIndex2);
                        } else if (position == 2) {
                            ActivityLiveView.this.camera.sendPtzStep(12, ActivityLiveView.this.presetIndex3);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds "yyyyMMdd_HHmmss_<ms>.jpg" from the current local time. The Calendar fields are 1
     * YEAR, 2 MONTH (zero-based, hence the +1), 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13
     * SECOND and 14 MILLISECOND. Every part but the year and the milliseconds is padded to two
     * digits, so month 3 becomes "03" and 7 ms stays "7".
     */
    public static String makeSnapshotFileName() {
        Calendar c = Calendar.getInstance();
        int year = c.get(1);
        int month = c.get(2) + 1;
        int day = c.get(5);
        int hour = c.get(11);
        int minute = c.get(12);
        int second = c.get(13);
        int ms = c.get(14);
        StringBuffer fileName = new StringBuffer();
        fileName.append(year);
        if (month < 10) {
            fileName.append('0');
        }
        fileName.append(month);
        if (day < 10) {
            fileName.append('0');
        }
        fileName.append(day);
        fileName.append('_');
        if (hour < 10) {
            fileName.append('0');
        }
        fileName.append(hour);
        if (minute < 10) {
            fileName.append('0');
        }
        fileName.append(minute);
        if (second < 10) {
            fileName.append('0');
        }
        fileName.append(second);
        fileName.append("_");
        fileName.append(ms);
        fileName.append(".jpg");
        return fileName.toString();
    }

    /**
     * Reads the saved intercom level for this camera's getDid value from a DeviceDatabase opened
     * only for this read and then closed.
     */
    private float readAmplification() {
        DeviceDatabase db = new DeviceDatabase(this);
        float value = db.getIntercomAmp(this.camera.getDid());
        db.close();
        return value;
    }

    /**
     * Loads the player parameters from a raw resource, then hooks rendering to the texture's life.
     * The stream is closed in finally whether or not loading failed, and an IOException is only
     * printed.
     */
    private void initVideoPlayer() {
        InputStream inputStream = getApplicationContext().getResources().openRawResource(jp.co.optex.optexvision.R.raw.setting_single);
        try {
            this.sphericalPlayer.setParameter(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        // Rendering starts when the surface becomes available, with mediaHandler so that the
        // player can ask for the decode surface to be rebound. It stops when the surface is
        // destroyed. Returning false leaves releasing the SurfaceTexture to the player.
        this.sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int hight) {
                ActivityLiveView.this.sphericalPlayer.startRendering(surface, width, hight, ActivityLiveView.this.mediaHandler);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int hight) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                ActivityLiveView.this.sphericalPlayer.stopRendering();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        this.sphericalPlayer.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the camera: live view state, channel spinner, the two listener registrations, the
     * ability query and the renderer choice. Video starts only when the camera is already
     * connected and authorized, and then the tick timer starts. Without a camera the activity
     * finishes.
     */
    private void initCameraParams() {
        Log.v(this.logTag, "initCamParams, m_curIndex=" + this.cameraIndex + " m_curCamera=" + this.camera + " fishEys=" + this.fishEyeSupported + " hwDecodec=" + this.useBdPlayback);
        if (this.camera != null) {
            this.frameCountTick = 0;
            ActivityMain.sLiveViewState = this.liveViewType;
            this.cameraIndexSpinner.setEnabled(true);
            this.cameraIndexSpinner.setSelection(this.camIndex);
            this.camera.addAVListener(this);
            this.camera.addMessageListener(this);
            this.camera.fetchAbility();
            if (this.capability.hasAdvancedIntercom()) {
                initFishEyeHelper();
            }
            TouchedTextureView.TouchedSurfaceListener touchlistener = null;
            // Exactly one renderer is visible. Fish-eye uses sphericalPlayer, hardware decode uses
            // hwDecodeView with a touch-aware surface listener, and otherwise touchedView decodes
            // in software.
            if (this.fishEyeSupported) {
                initVideoPlayer();
                this.sphericalPlayer.setVisibility(View.VISIBLE);
                this.touchedView.setVisibility(View.GONE);
                this.hwDecodeView.setVisibility(View.GONE);
            } else {
                this.sphericalPlayer.setVisibility(View.GONE);
                if (this.useBdPlayback) {
                    this.touchedView.setVisibility(View.GONE);
                    this.hwDecodeView.setVisibility(View.VISIBLE);
                    this.hwDecodeView.attachDevice(this.camera, 0);
                    touchlistener = new TouchedTextureView.TouchedSurfaceListener(this.hwDecodeView);
                } else {
                    this.touchedView.setVisibility(View.VISIBLE);
                    this.touchedView.attach(this.camera, 0);
                    this.hwDecodeView.setVisibility(View.GONE);
                }
                // In the software path touchlistener is still null, so this clears any listener
                // hwDecodeView kept from an earlier hardware-decode run.
                this.hwDecodeView.setSurfaceTextureListener(touchlistener);
            }
            if (this.camera.isConnected() && this.camera.isAuthorized()) {
                startPlayVideo();
            }
            this.refreshHandler.start(1000);
            // Resets the two-tick phase so the first fps sample covers a full two ticks after the
            // restart.
            this.frameCounter = 0;
            return;
        }
        finish();
    }

    /**
     * Creates the SpeakerRouter once and only resumes it on later calls. A headset toggle switches
     * audio to the earpiece, and a speakerphone change sets the hand-up button's selected state on
     * the UI thread, inverted.
     */
    private void initFishEyeHelper() {
        if (this.fishEyeHelper != null) {
            this.fishEyeHelper.resume();
        } else {
            this.fishEyeHelper = new SpeakerRouter(this.context) {
                @Override
                public void onHeadsetToggled() {
                    ActivityLiveView.this.fishEyeHelper.useEarpiece();
                }

                @Override
                public void onSpeakerphoneChanged(final boolean use) {
                    ActivityLiveView.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityLiveView.this.handUpButton.setSelected(!use);
                        }
                    });
                }
            };
        }
    }

    /**
     * Reads the intent extras and looks up the camera. capability, decoder mode, sound default,
     * fish-eye support and amplification must all be set before initViews, which reads them.
     * Without a camera the activity finishes and no views are built.
     */
    private void readIntentAndCamera() {
        Intent intent = getIntent();
        if (intent != null) {
            this.cameraIndex = intent.getIntExtra("index", -1);

            this.liveViewType = intent.getIntExtra("LiveViewType", 1);
            this.camIndex = intent.getIntExtra("CamIndex", 0);
            this.eventType = intent.getIntExtra("EventType", 0);
        }
        if (this.debugEnabled) {
            Log.d(this.logTag, "initialSetup(), Get event type:" + this.eventType);
        }
        this.camera = CameraRegistry.getCameraAt(this.cameraIndex);
        P2PDevice p2PDevice = this.camera;
        if (p2PDevice != null) {
            this.capability = p2PDevice.getSession();
            this.useBdPlayback = MainApplication.getInstance().isLiveviewHwDecodeOn();
            // Sound starts on only for two-way audio devices. Packet 201 can still switch it off.
            this.soundOn = this.capability.hasTwoWayAudio();
            this.fishEyeSupported = this.capability.hasFishEye() && Build.VERSION.SDK_INT > 21;
            this.amplification = readAmplification();
            if (this.debugEnabled) {
                Log.d(this.logTag, "initialSetup(), Get amplification=" + this.amplification);
            }
            initViews();
            return;
        }
        finish();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so true means external storage can be
     * read and written.
     */
    public static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * Width alone picks the label: more than 1280 gives "Full HD", 641 to 1280 gives "HD" (1280
     * itself included), 1 to 640 gives "VGA", and 0 or less gives the fallback text.
     */
    private String resolutionLabel(int width, int height) {
        return width > 1280 ? "Full HD" : width > 640 ? "HD" : width > 0 ? "VGA" : "Unknow";
    }

    /**
     * Tears down in order: the flat renderer, then the speaker router, then the listeners, then
     * intercom, audio and video. The fish-eye renderer is left to its own surface callback. Stop
     * calls are made only when connected, and any exception from them is logged without stopping
     * the teardown.
     */
    private void quitLiveView() {
        if (this.debugEnabled) {
            Log.d(this.logTag, "quit(): ");
        }

        if (!this.fishEyeSupported) {
            if (this.useBdPlayback) {
                TouchedTextureView touchedTextureView = this.hwDecodeView;
                if (touchedTextureView != null) {
                    touchedTextureView.release();
                    this.hwDecodeView.setSurfaceTextureListener(null);
                }
            } else {
                TouchedView touchedView = this.touchedView;
                if (touchedView != null) {
                    touchedView.detach();
                }
            }
        }

        if (this.camera != null) {
            if (this.capability != null && this.capability.hasAdvancedIntercom()) {
                this.fishEyeHelper.stop();
                this.fishEyeHelper.unregisterProximity();
            }

            this.camera.removeListener(this);
            this.camera.removeEventListener(this);
            if (this.camera.isConnected()) {
                try {
                    if (this.orientationLocked) {
                        this.orientationLocked = !this.orientationLocked;
                        this.camera.stopIntercom();
                    }
                    this.camera.stopAV2();
                    this.camera.stopStreaming();
                } catch (Exception e) {
                    Log.e(this.logTag, "Fail to stop AV while Back To Device List");
                }
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80. A null or empty path returns false at once, and any
     * exception while writing returns false. The stream is closed in finally in both cases.
     */
    public static boolean saveBitmap(String file, Bitmap bitmap) {
        if (file == null || file.length() == 0) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                return true;
            } catch (Exception e) {
                return false;
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * The compact layout has no arm image. There the record switch shows the mode, and when the
     * camera is not in primary mode, event notification is turned off if the ack result is known.
     * The unlock switch is also set off while live. The full layout shows the arm panel with a
     * still image or, when animate is true, an animation.
     */
    private void updateArmState(boolean mode, boolean animate) {
        if (this.isSimpleLayout) {
            updateRecordState(mode);
            if (!mode) {
                P2PDevice p2PDevice = this.camera;
                if (p2PDevice != null && p2PDevice.getAckResult() != -1) {
                    this.camera.setEventNotifyApns(false);
                }
                if (this.camera.isPlayingLive()) {
                    updateUnlockState(false);
                    return;
                }
                return;
            }
            return;
        }
        this.armDisarmLayout.setVisibility(View.VISIBLE);
        int armDrawId = jp.co.optex.optexvision.R.drawable.img_animate_disarm05_setting;
        // Primary mode shows disarm05 still or the arm animation. Otherwise it shows disarm01
        // still or the disarm animation.
        if (mode) {
            if (animate) {
                armDrawId = jp.co.optex.optexvision.R.drawable.animation_arm;
            }
            this.armImage.setImageResource(armDrawId);
        } else {
            if (animate) {
                armDrawId = jp.co.optex.optexvision.R.drawable.animation_disarm;
            } else {
                armDrawId = jp.co.optex.optexvision.R.drawable.img_animate_disarm01_setting;
            }
            this.armImage.setImageResource(armDrawId);
        }
        // The animation drawables are started through Animatable. Still images are not Animatable,
        // so this cast is reached only when animate is true.
        if (animate) {
            ((Animatable) this.armImage.getDrawable()).start();
        }
    }

    /**
     * Enables or disables every control from one status code and switches the offline and status
     * views. Codes below 5099 count as failures, for example 5001 while connecting or 204 for a
     * full server. 5099 and above count as connected.
     */
    private void updateConnectionStatus(int status) {
        if (this.camera == null) {
            return;
        }
        boolean b = status < 5099;
        boolean enabled = b ? false : true;
        this.eventListText.setEnabled(enabled);
        this.advSettingText.setEnabled(enabled);
        this.snapshotText.setEnabled(enabled);
        this.soundText.setEnabled(enabled);
        this.recText.setEnabled(enabled);
        this.ptzText.setEnabled(enabled);
        this.alarmText.setEnabled(enabled);
        this.intercomText.setEnabled(enabled);
        this.unlock1Text.setEnabled(enabled);
        this.unlock2Text.setEnabled(enabled);
        this.videoText.setEnabled(enabled);
        this.lightText.setEnabled(enabled);
        this.intercomButton.setEnabled(enabled);
        this.doorLock1Button.setEnabled(enabled);
        this.doorLock2Button.setEnabled(enabled);
        this.recordingText.setEnabled(enabled);
        this.recordingIcon.setEnabled(enabled);
        this.notificationText.setEnabled(enabled);
        this.notificationImage.setEnabled(enabled);
        Log.d(this.logTag, "setConnectionInfo, status=" + status + " bConnectFailure=" + b);
        if (b) {
            this.sessionInfoText.setText("");
            this.resolutionText.setText("");
            // Inside this failure branch enabled is false, so both text views become GONE here.
            this.sessionInfoText.setVisibility(enabled ? View.VISIBLE : View.GONE);
            this.resolutionText.setVisibility(enabled ? View.VISIBLE : View.GONE);
            this.offlineLayout.setVisibility(this.isSimpleLayout ? View.GONE : View.VISIBLE);
            this.intercomImage.setVisibility(View.INVISIBLE);
            this.recordingImage.setVisibility(View.INVISIBLE);
            if (this.isSimpleLayout) {
                this.connectStatusImage.setImageResource(ActivityMain.getStatusIcon(status));
                // Continuous spin of 0 to 350 degrees around the view's centre (1 is
                // RELATIVE_TO_SELF) every 700 ms. It starts only for status 5001; any other
                // failure code stops it.
                RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 350.0f, 1, 0.5f, 1, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(-1);
                rotateAnimation.setDuration(700L);
                if (status == 5001) {
                    this.connectStatusImage.startAnimation(rotateAnimation);
                } else {
                    if (this.connectStatusImage.getAnimation() != null) {
                        this.connectStatusImage.getAnimation().cancel();
                    }
                    this.connectStatusImage.clearAnimation();
                    rotateAnimation.setAnimationListener(null);
                }
                this.connectStatusImage.setVisibility(View.VISIBLE);
                this.reConnectStatusText.setText(ActivityMain.getStatusText(this.context, status));
                this.reConnectStatusText.setTextColor(ActivityMain.getStatusColor(this.context, status));
            } else {
                this.connectStatusImage.setVisibility(View.GONE);
            }
        } else {
            this.cameraIndexSpinner.setEnabled(true);
            this.offlineLayout.setVisibility(View.GONE);
        }
        // In the compact layout the status icon and text replace the connection text and signal
        // icon during failures, and the reverse once connected.
        if (this.isSimpleLayout) {
            this.connectStatusText.setVisibility(enabled ? View.VISIBLE : View.GONE);
            this.signalImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
            this.connectStatusImage.setVisibility(b ? View.VISIBLE : View.GONE);
            this.reConnectStatusText.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draws the event-notification switch and its on or off text and colour from one flag.
     */
    private void updateUnlockState(boolean on) {
        this.notificationImage.setImageResource(on ? jp.co.optex.optexvision.R.drawable.img_switch_01 : jp.co.optex.optexvision.R.drawable.img_switch_02);
        this.notificationText.setText(getString(on ? jp.co.optex.optexvision.R.string.sc_di_unlock_on : jp.co.optex.optexvision.R.string.sc_di_unlock_off));
        this.notificationText.setTextColor(ContextCompat.getColor(this.context, on ? jp.co.optex.optexvision.R.color.PrimaryBlue : jp.co.optex.optexvision.R.color.PrimaryGrayContentsText));
    }

    /**
     * Draws the compact-layout record switch the same way as updateUnlockState, with the same on
     * and off strings.
     */
    private void updateRecordState(boolean on) {
        this.recordingIcon.setImageResource(on ? jp.co.optex.optexvision.R.drawable.img_switch_01 : jp.co.optex.optexvision.R.drawable.img_switch_02);
        this.recordingText.setText(getString(on ? jp.co.optex.optexvision.R.string.sc_di_unlock_on : jp.co.optex.optexvision.R.string.sc_di_unlock_off));
        this.recordingText.setTextColor(ContextCompat.getColor(this.context, on ? jp.co.optex.optexvision.R.color.PrimaryBlue : jp.co.optex.optexvision.R.color.PrimaryGrayContentsText));
    }

    /**
     * Uses INVISIBLE rather than GONE so the layout keeps its space when the text is hidden.
     */
    private void updateInfoVisibility(boolean visible) {
        this.sessionInfoText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.resolutionText.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Persists the level through DeviceDatabase.updateIntercomAmp with the camera's getStartTime
     * value. Nothing is saved when no camera is bound.
     */
    private void setAmplification(float amplification) {
        P2PDevice p2PDevice = this.camera;
        if (p2PDevice != null) {
            DeviceDatabase.updateIntercomAmp(this.context, amplification, p2PDevice.getStartTime());
        }
    }

    /**
     * Window flag 2048 is FLAG_FORCE_NOT_FULLSCREEN and 1024 is FLAG_FULLSCREEN. Portrait shows
     * the status bar, a grey background and the title, info and function bars. Landscape goes
     * fullscreen on black and hides those bars.
     */
    private void applyOrientationLayout(boolean portrait) {
        Window window = getWindow();
        if (portrait) {
            window.addFlags(2048);
            getWindow().clearFlags(1024);
        } else {
            window.addFlags(1024);
            getWindow().clearFlags(2048);
        }
        LinearLayout linearLayout = this.backgroundLayout;
        if (linearLayout != null) {
            int colorID = portrait ? jp.co.optex.optexvision.R.color.gray_bg : jp.co.optex.optexvision.R.color.black;
            linearLayout.setBackgroundColor(getResources().getColor(colorID));
        }
        int visibility = portrait ? 0 : 8;
        LinearLayout linearLayout2 = this.titleLayout;
        if (linearLayout2 != null) {
            linearLayout2.setVisibility(visibility);
        }
        LinearLayout linearLayout3 = this.cameraInfoLayout;
        if (linearLayout3 != null) {
            linearLayout3.setVisibility(visibility);
        }
        LinearLayout linearLayout4 = this.functionsLayout;
        if (linearLayout4 != null) {
            linearLayout4.setVisibility(visibility);
        }

        // The 4:3 cell height is used only for a camera with model type up to 3 streaming exactly
        // 640x480. Every other case, including no camera, uses the 16:9 height.
        this.landscapeHeight = this.camera == null || this.capability.getModelType() > 3 || this.videoWidth != 640 || this.videoHeight != 480 ? ActivityMain.sCellHeight169 : ActivityMain.sCellHeight43;
        LinearLayout layout = this.viewAreaLayout;
        if (layout != null) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            // Portrait sizes the area to landscapeWidth by landscapeHeight. Landscape uses
            // sScreenHeight as the width and sScreenWidth as the height.
            params.width = portrait ? this.landscapeWidth : ActivityMain.sScreenHeight;
            params.height = portrait ? this.landscapeHeight : ActivityMain.sScreenWidth;
            this.viewAreaLayout.setLayoutParams(params);
            this.viewAreaLayout.invalidate();
            if (this.camera != null && this.fishEyeSupported && this.sphericalPlayer != null) {
                this.sphericalPlayer.resize(params.width, params.height);
                float defaultRatio = this.sphericalPlayer.getRatio();
                // Leaves a ratio of 0.8 as it is. Any other nonzero ratio, 1.0 for example,
                // becomes 2.0, and a ratio of 0 becomes 0.8.
                if (defaultRatio != 0.8f) {
                    this.sphericalPlayer.setRatio(defaultRatio != 0.0f ? 2.0f : 0.8f);
                }
            }
        }
        // The parent of the video views gets the same size as the view area, so both stay aligned
        // after rotation.
        RelativeLayout videoLayout = (RelativeLayout) findViewById(jp.co.optex.optexvision.R.id.view_re_layout_parent);
        if (videoLayout != null) {
            ViewGroup.LayoutParams params2 = videoLayout.getLayoutParams();
            params2.width = portrait ? this.landscapeWidth : ActivityMain.sScreenHeight;
            params2.height = portrait ? this.landscapeHeight : ActivityMain.sScreenWidth;
            videoLayout.setLayoutParams(params2);
            videoLayout.invalidate();
        }
    }

    /**
     * Alerts the user to a sustained low frame rate. It plays the default notification sound (type
     * 2), shows the adjust-video banner and blinks the auto-regulation layout. It does nothing
     * while video is paused.
     */
    private void flashAlertAndRing() {
        if (this.videoPaused) {
            return;
        }
        try {
            Uri relativeFromLocalRingUri = RingtoneManager.getDefaultUri(2);
            RingtoneManager.getRingtone(getApplicationContext(), relativeFromLocalRingUri).play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.adjustVideoLayout.setVisibility(View.VISIBLE);
        this.autoRegulationLayout.setVisibility(View.INVISIBLE);
        // Every 400 ms for 2.1 s the layout toggles between VISIBLE (0) and INVISIBLE (4), about
        // five toggles. It ends GONE. A GONE layout is not toggled.
        new CountDownTimer(2100, 400) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (ActivityLiveView.this.autoRegulationLayout.getVisibility() == 0) {
                    ActivityLiveView.this.autoRegulationLayout.setVisibility(View.INVISIBLE);
                } else if (ActivityLiveView.this.autoRegulationLayout.getVisibility() == 4) {
                    ActivityLiveView.this.autoRegulationLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                ActivityLiveView.this.autoRegulationLayout.setVisibility(View.GONE);
                cancel();
            }
        }.start();
    }

    /**
     * Builds the admin password dialog and routes its results. An empty submission shows a prompt,
     * a send error opens a notice, and a correct password opens ActivitySettingAdvanced with
     * request code 9. A data reply with an active packet redraws the arm state with animation.
     */
    private void showAdminPasswordDialog(final boolean isFishEye) {
        final AdminPasswordDialog dialog = new AdminPasswordDialog(this.context, this.camera);
        AlertDialog pwdDlg = dialog.createPasswordDialog(getString(jp.co.optex.optexvision.R.string.txtAdminPasswd));
        final ProgressDialog mProgressDialog = new ProgressDialog(pwdDlg.getWindow().getContext(), 3);
        dialog.setCallback(new AdminPasswordDialog.AdminPasswordCallback() {
            private void showToast(final int tipId) {
                ActivityLiveView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        Toast.makeText(ActivityLiveView.this.context, tipId, 0).show();
                    }
                });
            }

            @Override
            public void onError(int code) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onLocked() {
                showToast(jp.co.optex.optexvision.R.string.toast_adv_set_locked_by_other_user);
            }

            @Override
            public void onPasswordChecked(boolean success, String password) {
                if (success) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("P2PDev_index", CameraRegistry.indexOfCamera(ActivityLiveView.this.camera));
                    mIntent.setClass(ActivityLiveView.this.context, ActivitySettingAdvanced.class);
                    ActivityLiveView.this.startActivityForResult(mIntent, 9);
                    return;
                }
                showToast(jp.co.optex.optexvision.R.string.toast_wrong_admin_passwd);
            }

            @Override
            public void onSubmit(final String password) {
                if (password.length() == 0) {
                    showToast(jp.co.optex.optexvision.R.string.tips_input_password);
                    return;
                }
                // isFishEye picks the plain password sender. Otherwise the credentials go out
                // together with the inverse of primary mode.
                int nResult = isFishEye ? dialog.sendPassword(password) : dialog.sendCredentials(!ActivityLiveView.this.camera.isPrimaryMode(), password);
                if (nResult < 0) {
                    TipsDialogBuilder builder = new TipsDialogBuilder(ActivityLiveView.this.context, ActivityLiveView.this.getString(jp.co.optex.optexvision.R.string.toast_fail_send_admin_passwd));
                    final AlertDialog mTipsDialog = builder.create();
                    builder.setOkButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTipsDialog.dismiss();
                        }
                    });
                    mTipsDialog.show();
                }
            }

            @Override
            public void onDataReceived(byte[] result) {
                mProgressDialog.dismiss();
                if (result != null) {
                    ConfigPacket pack = new ConfigPacket();
                    pack.parse(result);
                    if (pack.isActive()) {
                        // The arm redraw is posted to the UI thread. The call passes false when
                        // the camera is gone, so no null is read.
                        ActivityLiveView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityLiveView.this.updateArmState(ActivityLiveView.this.camera != null && ActivityLiveView.this.camera.isPrimaryMode(), true);
                            }
                        });
                    } else {
                        showToast(jp.co.optex.optexvision.R.string.toast_wrong_admin_passwd);
                    }
                }
            }

            @Override
            public void releaseTrack() {
                mProgressDialog.dismiss();
            }
        });
        pwdDlg.setCancelable(false);
        pwdDlg.show();
    }

    /**
     * Marks the camera active and starts audio and video for the chosen type, quality, channel and
     * event. eventType is cleared after use, so a later restart does not replay the event.
     */
    private void startPlayVideo() {
        if (this.camera == null) {
            Log.w(this.logTag, "startPlayVideo, camera == null");
            return;
        }

        this.camera.active = true;
        // Quality is 3 for an event start, or for a camera with a nonzero channel while
        // sConnectFailed is false; otherwise it is 0. For example, channel 2 with the flag clear
        // gives 3, and the same camera with the flag set gives 0.
        boolean isLargePackage = (!ActivityMain.sConnectFailed && this.camera.channel != 0) || this.eventType != 0;
        int quality = isLargePackage ? 3 : 0;
        this.camera.startAV2(this.liveViewType, quality, (byte) this.camIndex, 0L, this.eventType, true, this.fishEyeSupported || this.useBdPlayback);
        this.eventType = 0;
        Log.d(this.logTag, "Start play, quality=" + quality + " bOnGetSnapshot=" + this.camera.isRunning());

        // With sound off, the audio stream is stopped 500 ms after the start request.
        if (!this.soundOn) {
            this.messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivityLiveView.this.camera != null) {
                        ActivityLiveView.this.camera.stopStreaming();
                    }
                }
            }, 500L);
        }

    }

    /**
     * Swaps the light button background and label between on and off from lightOn.
     */
    private void updateLightButton() {
        if (this.lightOn) {
            this.lightText.setBackground(getResources().getDrawable(jp.co.optex.optexvision.R.drawable.btn_selor_light_on));
            this.lightText.setText(getText(jp.co.optex.optexvision.R.string.light_on).toString());
            return;
        }
        this.lightText.setBackground(getResources().getDrawable(jp.co.optex.optexvision.R.drawable.btn_selor_light_off));
        this.lightText.setText(getText(jp.co.optex.optexvision.R.string.light_off).toString());
    }

    /**
     * Copies the arc's current progress into the lighting configuration, sends the bytes and
     * redraws the wave. Without a camera or settings it does nothing.
     */
    private void applyLightSetting() {
        if (this.camera == null || this.lightSettings == null) {
            return;
        }
        this.lightSettings.setQuality(this.seekArc.getProgress());
        this.camera.sendConfig(this.lightSettings.toBytes());
        updateLightWave();
    }

    /**
     * Draws the light-level wave for the lighting type. Type 2 shows a full red-tinted wave
     * labelled auto, type 0 shows an empty wave, and any other type shows the arc progress as a
     * percentage, for example 45 as "45%". Progress outside 0 to 100 draws nothing.
     */
    private void updateLightWave() {
        if (this.lightSettings == null) {
            return;
        }
        int sProgress = this.seekArc.getProgress();
        if (this.lightLevelView == null || sProgress < 0 || sProgress > 100) {
            return;
        }
        if (this.lightSettings.getType() == 2) {
            this.lightLevelView.setWaveBackground(ContextCompat.getDrawable(this.context, jp.co.optex.optexvision.R.drawable.bg_light_level));
            this.lightLevelView.setWaveColor("#FFFF4019");
            this.lightLevelView.setWaveRange(0.0f, 30.0f);
            this.lightLevelView.setWaveTint("#FFFF4019", 60);
            this.lightLevelView.setProgress(100, getString(jp.co.optex.optexvision.R.string.light_status_auto));
        } else if (this.lightSettings.getType() == 0) {
            this.lightLevelView.setWaveBackground(ContextCompat.getDrawable(this.context, jp.co.optex.optexvision.R.drawable.btn_light_line_off));
            this.lightLevelView.setWaveColor("#FFFFDF3F");
            this.lightLevelView.setWaveRange(0.0f, 30.0f);
            this.lightLevelView.setWaveTint("#FFFFFFFF", 40);
            this.lightLevelView.setProgress(0, "");
        } else {
            this.lightLevelView.setWaveBackground(ContextCompat.getDrawable(this.context, jp.co.optex.optexvision.R.drawable.bg_light_level));
            this.lightLevelView.setWaveRange(0.0f, 30.0f);
            this.lightLevelView.setWaveColor("#FFFFDF3F");
            this.lightLevelView.setProgress(sProgress, sProgress + "%");
        }
    }

    /**
     * Called when the 300 ms arrow flash ends. It hides all four arrows with GONE.
     */
    public void hidePtArrows() {
        this.ptArrowUp.setVisibility(View.GONE);
        this.ptArrowDown.setVisibility(View.GONE);
        this.ptArrowLeft.setVisibility(View.GONE);
        this.ptArrowRight.setVisibility(View.GONE);
    }

    /**
     * Runs on each refresh tick. It redraws the session line, samples fps and net speed every
     * second tick, and every tenth tick checks whether the low-frame-rate prompt should fire.
     */
    @Override
    public void onTick2() {
        this.frameCounter++;
        this.tickCounter++;
        updateSessionInfo();
        if (this.frameCounter % 2 == 0) {
            this.frameCounter = 0;
            updateFps(2);
            P2PDevice p2PDevice = this.camera;
            if (p2PDevice != null) {
                this.netBytes = p2PDevice.getDownloadProgress();
                // Bytes gained over two ticks, halved to a per-tick rate. Totals going from 400000
                // to 1000000 give (1000000 - 400000) / 2 = 300000.
                this.netSpeed = (this.netBytes - this.lastTimeStamp) / 2;
                this.lastTimeStamp = this.netBytes;
            }
        }
        if (this.tickCounter % 10 == 0) {
            this.tickCounter = 0;
            if (!this.resolutionHandled) {
                P2PDevice p2PDevice2 = this.camera;
                // The prompt needs a connected camera and more than 5 low readings, meaning at
                // least six consecutive two-tick windows below 5 fps. It fires only once per
                // resolution.
                if (p2PDevice2 != null && p2PDevice2.isConnected() && this.lowFpsCount > 5) {
                    int i = this.videoWidth;
                    // Streams at or below 640 wide, or at or below 480 high, never get the prompt.
                    // This return, like the ones below, skips hiding the banner.
                    if (i <= 640 || this.videoHeight <= 480) {
                        return;
                    }
                    this.lowFpsCount = 0;
                    this.resolutionHandled = true;
                    if (this.capability.hasAutoRegulation()) {
                        flashAlertAndRing();
                        return;
                    }
                    return;
                }
            }
            // Reached when the prompt is not due. It hides the adjust-video banner, so a banner
            // shown by flashAlertAndRing stays up until a later tenth tick gets here or a dialog
            // button hides it.
            this.adjustVideoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-posts the callback to messageHandler with the width and height in arg1 and arg2. The 5111
     * to 5115 cases read these.
     */
    @Override
    public void onTileReady(int type, final Object objID, int width, int height) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = type;
        msg.arg1 = width;
        msg.arg2 = height;
        msg.obj = objID;
        this.messageHandler.sendMessage(msg);
    }

    /**
     * Copies the packet into the bundle under "data", the key handleMessage reads. A null packet
     * sends a message without a bundle.
     */
    @Override
    public void onDataReceived(int type, final Object objID, byte[] buffer) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = objID;
        if (buffer != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", buffer);
            msg.setData(bundle);
        }
        this.messageHandler.sendMessage(msg);
    }

    /**
     * Whatever bitmap arrives, only code 5212 is posted, which re-enables the record button.
     */
    @Override
    public void onBitmapLoaded(Bitmap bmp, final Object objID) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = 5212;
        this.messageHandler.sendMessage(msg);
    }

    /**
     * Re-lays out the screen for the new orientation; 1 is ORIENTATION_PORTRAIT. Any open preset
     * popup is dismissed, since its anchor moves.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation != 1;
        applyOrientationLayout(!isLandscape);
        if (this.capability.hasPtzPresets()) {
            PopupMenuBase popupMenuBase = this.ptzMenuA;
            if (popupMenuBase != null) {
                popupMenuBase.dismiss();
            }
            PopupMenuBase popupMenuBase2 = this.ptzMenuB;
            if (popupMenuBase2 != null) {
                popupMenuBase2.dismiss();
            }
            PopupMenuBase popupMenuBase3 = this.ptzMenuC;
            if (popupMenuBase3 != null) {
                popupMenuBase3.dismiss();
            }
        }
    }

    /**
     * Keeps the screen on with window flag 128 (FLAG_KEEP_SCREEN_ON). Views and the camera are set
     * up later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(128, 128);
        this.context = this;
    }

    /**
     * Clears the camera's active flag and drops the reference. Listeners and streams were already
     * removed in onStop.
     */
    @Override
    protected void onDestroy() {
        Log.v(this.logTag, "onDestroy()");
        super.onDestroy();
        P2PDevice p2PDevice = this.camera;
        if (p2PDevice != null) {
            p2PDevice.active = false;
            this.camera = null;
        }
    }

    /**
     * Key code 4 is KEYCODE_BACK; it is consumed and routed through handleBack. Other keys go to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            if (this.debugEnabled) {
                Log.d(this.logTag, "onKeyDown(): KeyEvent.KEYCODE_BACK");
            }
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the tick timer so onTick2 does not run while paused. Streams keep running until
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(this.logTag, "onPause");
        this.refreshHandler.stop();
    }

    /**
     * Rebuilds everything on each resume, including setContentView in initViews, so returning from
     * another screen starts from a fresh layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(this.logTag, "onResume");
        initPlayback();
    }

    /**
     * Lets the speaker router record its wake-lock state, then tears down playback with
     * quitLiveView.
     */
    @Override
    protected void onStop() {
        Log.v(this.logTag, "onStop()");
        SpeakerRouter speakerRouter = this.fishEyeHelper;
        if (speakerRouter != null) {
            speakerRouter.flagIfWakeLockHeld();
        }
        quitLiveView();
        super.onStop();
    }

    /**
     * Re-posts the failure with row and column in arg1 and arg2, through the same handler as the
     * other callbacks.
     */
    @Override
    public void onTileFailed(int type, Object objId, int row, int col) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = type;
        msg.arg1 = row;
        msg.arg2 = col;
        msg.obj = objId;
        this.messageHandler.sendMessage(msg);
    }

    /**
     * Hides every arrow, then shows the one matching ptDirection: 1 up, 2 down, 3 left, 4 right.
     * Any other value leaves all arrows hidden.
     */
    public void showPtArrowNow() {
        this.ptArrowUp.setVisibility(View.GONE);
        this.ptArrowDown.setVisibility(View.GONE);
        this.ptArrowLeft.setVisibility(View.GONE);
        this.ptArrowRight.setVisibility(View.GONE);
        int i = this.ptDirection;
        if (i == 1) {
            this.ptArrowUp.setVisibility(View.VISIBLE);
        } else if (i == 2) {
            this.ptArrowDown.setVisibility(View.VISIBLE);
        } else if (i == 3) {
            this.ptArrowLeft.setVisibility(View.VISIBLE);
        } else if (i == 4) {
            this.ptArrowRight.setVisibility(View.VISIBLE);
        }

        // After 300 ms all arrows are hidden again. Each packet starts its own timer, so an
        // earlier timer can hide an arrow shown by a later packet.
        new CountDownTimer(300, 100) {
            @Override
            public void onFinish() {
                ActivityLiveView.this.hidePtArrows();
            }

            @Override
            public void onTick(long j) {
            }
        }.start();
    }
}

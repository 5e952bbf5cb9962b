package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2PDevice;
import app.ui.ButtonTextProvider;
import camera.protocol.ByteUtils;
import camera.protocol.RecordEntry2;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.lorsatec.utility.CircleProgressBar;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import jp.co.optex.optexvision.R;

/**
 * Activity that owns at most one MediaPlayer at a time and is itself the listener for every player
 * callback it registers, as well as the device DataListener; device traffic and timed work all
 * pass through the handler field.
 */
@SuppressWarnings("deprecation")
public class VideoPlayback extends Activity implements DataListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "MP4 PlayBack";

    /**
     * What-codes the activity posts to itself; they share the handler's switch with the device
     * codes (5213, 5002 to 5006, 101 and 8), so new codes must not collide with those.
     */
    private static final int MSG_START_PLAYBACK = 1;
    private static final int MSG_UPDATE_UI = 2002;
    private static final int MSG_EXIT_PLAYBACK = 2001;

    private Context context;
    /**
     * Looked up from CameraRegistry by the intent's index and null when nothing is stored there;
     * startPlayback and the buffering path expect it to be non-null.
     */
    private P2PDevice currentCamera = null;
    /**
     * Created in playVideo and set back to null by releasePlayer, so callers test it for null
     * before use.
     */
    private MediaPlayer mediaPlayer;
    /**
     * landscape tracks the orientation last requested or accepted; orientationPending is set by a
     * manual toggle and cleared when the sensor reports the matching orientation, while
     * portraitAllowed and landscapeAllowed stop the sensor from undoing the manual choice in the
     * meantime.
     */
    private boolean landscape = false;
    private boolean orientationPending = false;
    private boolean portraitAllowed = true;
    private boolean landscapeAllowed = true;

    /**
     * Set by the first nonzero onVideoSizeChanged; together with prepared it decides whether
     * onPrepared or onVideoSizeChanged starts playback.
     */
    private boolean videoSizeKnown = false;
    /**
     * While true, resumePlayer does nothing. It starts true so a downloading recording is held
     * until the re-buffering check in MSG_UPDATE_UI clears it; the local-file path clears it in
     * startPlayback before playVideo, and it is set again whenever the buffer runs low.
     */
    private boolean autoPlayBlocked = true;       //auto Play Flag
    /**
     * prepared also stops playVideo from creating a second player, completed ends the buffering
     * logic once the end is reached, and closing is set once by stopStreaming and ends the UI
     * loop.
     */
    private boolean prepared = false;
    private boolean completed = false;
    private boolean closing = false;
    private boolean soundOn = true;
    /**
     * stoppedByActivity is true between onPause and onResume, and pausedByUser records a pause
     * from the play/pause button; the re-buffering branch restarts play only when both are false.
     */
    private boolean stoppedByActivity = false;
    private boolean pausedByUser = false;
    private boolean remoteStream = false;      //local or remote stream
    /**
     * Chosen once in onCreate; it selects which view supplies the video surface and which view
     * snapshots read from.
     */
    private boolean useSpherical = false;      //use spherical view
    private boolean fullVersion = ActivityMain.sFullVersion;       //true:FullVersion, false:Lite version

    /**
     * Also the CameraRegistry position of the device; -1 when the intent has no "index" extra.
     */
    private int recordIndex = -1;              //record index of event list
    private int camIndex = 0;                  //camera index, for multi-channel NVR
    private long playbackTime = 0L;            //record event & playback time
    /**
     * 4 plays an existing local file and 2 enables the download buffering logic in MSG_UPDATE_UI;
     * onCreate overwrites this default with the intent value, which falls back to 1.
     */
    private int liveViewType = 4;              //LiveViewType => record or local video
    private int currentPosition;

    //buffer progressbar values
    private int totalSize = 0;        //total buffer size
    /**
     * Filled from device records (type 15 and type 0 in case 8) and used only as the ratio
     * downloadedSize * 100.0 / totalSize; totalSize stays 0 until a type 0 record arrives.
     */
    private int downloadedSize = 0;   //downloaded buffer size
    /**
     * MSG_UPDATE_UI sets it to the player duration plus one millisecond right before dividing by
     * it, so the divisor there is at least 1.
     */
    private int duration = 1;         //media source duration
    private int bufferPercent = 0;    //buffer loading percentage

    //progress & downloaded percentage
    private double playedPercent = 0.0;
    /**
     * Both are percentages of the whole file, 0 to 100; their difference is the lead of the
     * download over the play head that the thresholds below are compared against.
     */
    private double downloadedPercent = 0.0;

    //buffer threshold
    private int startThreshold = 55;       //downloaded percentage to start play
    /**
     * All three are percentages of the file. Play first starts when downloadedPercent reaches
     * startThreshold, which detectPlatformStartDelay changes per hardware. Playback pauses when
     * the lead drops to bufferStartThreshold and resumes when it reaches bufferEndThreshold.
     * bufferEndThreshold must stay above bufferStartThreshold, because their difference is a
     * divisor.
     */
    private int bufferEndThreshold = 20;
    private int bufferStartThreshold = 15;

    /**
     * Only one of textureView and sphericalPlayer is visible; videoSurface comes from whichever is
     * in use and is released in onDestroy.
     */
    private TextureView textureView;
    private SphericalVideoPlayer sphericalPlayer;
    private Surface videoSurface;
    /**
     * Overlay holding the circular bufferProgressBar, shown while waiting for enough data before
     * or during play.
     */
    private RelativeLayout bufferFrameLayout;
    private CircleProgressBar bufferProgressBar;
    /**
     * controllerLayout holds the landscape controls and portraitControllerLayout the portrait
     * ones; applyFullScreen gives them opposite visibilities.
     */
    private LinearLayout controllerLayout;               //bottom layout
    private LinearLayout portraitControllerLayout;       //bottom layout
    private LinearLayout backgroundLayout = null;        //mp4 player background
    /**
     * Its width and height are rewritten by applyFullScreen on every orientation change.
     */
    private LinearLayout portraitBackgroundLayout = null; //videoSurface area

    /**
     * Created only when remoteStream is set, and stopped in onDestroy.
     */
    private VideoFileServer httpServer;
    private AudioManager audioManager;
    /**
     * Created and enabled in bindListeners, disabled in onDestroy.
     */
    private OrientationEventListener orientationListener;

    private TextView backLiveviewButton;
    private TextView titleView;
    private TextView cameraNameView;
    private TextView connectStatusView;
    private TextView sessionInfoView;
    private TextView resolutionView;
    private TextView timeStartView;
    private TextView timeEndView;
    private TextView timeStartPortraitView;
    private TextView timeEndPortraitView;
    private TextView snapshotView;
    private TextView soundView;
    private TextView soundLandscapeView;
    private TextView snapshotLandscapeView;

    private ProgressBar progressBar;
    private ProgressBar progressBarPortrait;
    private ImageView statusImage;
    private ImageView fullScreenImage;
    private ImageView statusImagePortrait;
    private ImageView fullScreenImagePortrait;
    private ImageView downloadImage;

    /**
     * Every message, whether posted by this activity or by the device through onDataReceived, is
     * handled here. The no-argument Handler binds to the main looper because the activity is
     * constructed on that thread. Device payloads arrive in the Bundle under the key "data".
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;

            Bundle bundle = msg.getData();
            if (bundle != null)
                data = bundle.getByteArray("data");

            switch (msg.what) {
                // Used with the spherical view: setupSphericalSurface passes this handler to
                // startRendering, and here the spherical player's decode surface becomes
                // videoSurface before playback starts.
                case MSG_START_PLAYBACK:
                    videoSurface = sphericalPlayer.getVideoDecodeSurface();
                    startPlayback();
                    break;

                case 5213:
                    // Shows the offline panel but leaves playback and the activity running.
                    findViewById(R.id.linoutOffline).setVisibility(View.VISIBLE);
                    break;

                case 5002:
                case 5003:
                case 5004:
                case 5005:
                case 5006:
                    // Each code from 5002 to 5006 picks one status string, and 5006 falls to the
                    // last branch. The status is shown and toasted, then the activity finishes at
                    // once rather than through the delayed exit message.
                    String strStatusText = null;
                    if (msg.what == 5002)
                        strStatusText = getText(R.string.tips_no_network).toString();
                    else if (msg.what == 5003)
                        strStatusText = getText(R.string.info_connect_wrong_did).toString();
                    else if (msg.what == 5004)
                        strStatusText = getText(R.string.info_connect_wrong_pwd).toString();
                    else if (msg.what == 5005)
                        strStatusText = getText(R.string.info_connect_fail).toString();
                    else
                        strStatusText = getText(R.string.info_session_closed).toString();

                    Log.w(TAG, "Connect failure, status:" + strStatusText);
                    if (connectStatusView != null) {
                        connectStatusView.setTextColor(getResources().getColor(R.color.status_disconnected));
                        connectStatusView.setText(strStatusText);
                    }
                    Toast.makeText(context, strStatusText, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 101:
                    // connection full
                    if (data != null && data.length >= 32) {
                        // The first four bytes of the payload are read as a little-endian group
                        // type. Group type 3 or higher shows a modal dialog whose OK button only
                        // closes it.
                        int groupType = ByteUtils.readIntLe(data, 0);

                        if (groupType >= 3) {
                            AlertDialog dialog = new AlertDialog.Builder(context, 3).
                                    setMessage(R.string.tips_connection_full).
                                    setPositiveButton(ButtonTextProvider.styled(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                        }
                                    }).create();
                            // Touching outside the dialog cannot dismiss it, so the user has to
                            // press OK.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                    break;

                case 8:
                    // Play-state records are ignored when the shared live view state is 1 or 3;
                    // onCreate sets that state to this activity's liveViewType.
                    if (ActivityMain.sLiveViewState != 1) {
                        if (ActivityMain.sLiveViewState != 3) {
                            // At least 12 bytes are needed before the RecordEntry2 is parsed.
                            if (data != null && data.length >= 12) {
                                RecordEntry2 playStateResponse = new RecordEntry2(data, 0);
                                if (playStateResponse.getType() == 15) {//play progress
                                    // Type 15 updates downloadedSize from the frame count, which
                                    // the next MSG_UPDATE_UI turns into downloadedPercent; both
                                    // bars take the entry's getCamIndex value as their secondary
                                    // progress.
                                    downloadedSize = playStateResponse.getFrameCount();
                                    if (progressBar != null) {//buffering progress update
                                        progressBar.setSecondaryProgress(playStateResponse.getCamIndex());
                                    }
                                    if (progressBarPortrait != null) {//portrait buffering progress update
                                        progressBarPortrait.setSecondaryProgress(playStateResponse.getCamIndex());
                                    }
                                } else if (playStateResponse.getType() == 0) {//play start
                                    // Type 0 sets totalSize, the divisor for downloadedPercent.
                                    totalSize = playStateResponse.getEndTime();
                                    Log.i(TAG, "RECORD_PLAYCONTROL_RESP, PLAY_START total size:" + totalSize);
                                } else if (playStateResponse.getType() == 4) {//play end
                                    // Type 4 reveals the download button; type 21 is only logged.
                                    downloadImage.setVisibility(View.VISIBLE);
                                    Log.i(TAG, "RECORD_PLAYCONTROL_RESP, PLAY_END");
                                } else if (playStateResponse.getType() == 21) {//download failure
                                    Log.e(TAG, "RECORD_PLAYCONTROL_RESP, DOWNLOAD_FAILURE");
                                }
                            }
                        }
                    }
                    break;

                case MSG_UPDATE_UI:
                    if (!closing) {
                        //update progress position
                        if (mediaPlayer != null && prepared) {
                            // Adding 1 keeps the divisor positive. For example, getDuration 60000
                            // and position 30000 give 30000 * 100.0 / 60001 = 49.99, so the bars
                            // show 49. At the very end, 60000 / 60001 gives 99.998, shown as 99,
                            // which onCompletion then raises to 100.
                            duration = mediaPlayer.getDuration() + 1;
                            currentPosition = mediaPlayer.getCurrentPosition();
                            playedPercent = currentPosition * 100.0 / duration * 1.0;
                            // Values above 100 are skipped so the bars stay within the max of 100
                            // set in bindViews.
                            if (progressBar != null && playedPercent <= 100.0) {
                                progressBar.setProgress((int) playedPercent);
                                progressBarPortrait.setProgress((int) playedPercent);
                            }
                            timeStartView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                            timeStartPortraitView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                        }

                        //update buffer progress when download video to local storage
                        if (liveViewType == 2 && !completed) {
                            // For example, downloadedSize 300 of totalSize 1000 gives 30.0.
                            downloadedPercent = downloadedSize * 100.0 / totalSize;

                            if (mediaPlayer == null && !prepared) {
                                //first downloading playback
                                bufferPercent = (int) ((downloadedPercent - playedPercent) * 100 / startThreshold);
                                bufferProgressBar.setProgress(bufferPercent);

                                // Once enough is downloaded the player is created. autoPlayBlocked
                                // is normally still true here, so onPrepared does not start it;
                                // the paused-player branch below starts it when the lead reaches
                                // bufferEndThreshold or the download is complete.
                                if (downloadedPercent >= startThreshold) {
                                    //compute minimum buffering by MCU power
                                    String strFilePath = null;
                                    // The HTTP form points at the VideoFileServer that onCreate
                                    // starts on port 8080 with the SD-card path as its root;
                                    // otherwise the file is opened directly from that path.
                                    if (remoteStream) {
                                        strFilePath = "http://127.0.0.1:8080/" + currentCamera.getRecordFileName();
                                    } else {
                                        strFilePath = currentCamera.getExtSdPath() + File.separator + currentCamera.getRecordFileName();
                                    }
                                    playVideo(strFilePath);
                                    Log.d(TAG, "Auto start play video:" + strFilePath);

                                    if (!fullVersion) {
                                        controllerLayout.setVisibility(View.VISIBLE);
                                    }
                                    // The overlay is hidden even though play has not started yet;
                                    // the paused-player branch shows it again while it waits.
                                    bufferFrameLayout.setVisibility(View.INVISIBLE);
                                }
                            } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                //already playing, but player had deplete buffering
                                // and re-buffering from downloadedPercent to bufferStartThreshold
                                if ((int) downloadedPercent < 100 && (downloadedPercent - playedPercent) <= bufferStartThreshold) {
                                    autoPlayBlocked = true;
                                    pausePlayer();
                                }
                            } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                                //re-buffering
                                double bufferOffset = (downloadedPercent - playedPercent - bufferStartThreshold) > 0
                                        ? (downloadedPercent - playedPercent - bufferStartThreshold) : 0;
                                bufferPercent = (int) (bufferOffset * 100
                                        / (bufferEndThreshold - bufferStartThreshold));
                                bufferProgressBar.setProgress(bufferPercent);
                                if(bufferFrameLayout.getVisibility() != View.VISIBLE){
                                    bufferFrameLayout.setVisibility(View.VISIBLE);
                                }

                                // Resumes at a full download or at a lead of bufferEndThreshold;
                                // the cast to int means 99.9 does not count as full. A pause by
                                // the user or by onPause still holds the player, but
                                // autoPlayBlocked is cleared so the play button works again.
                                if ((int) downloadedPercent == 100
                                        || (downloadedPercent - playedPercent) >= bufferEndThreshold) {
                                    //buffering finished, resume play
                                    autoPlayBlocked = false;
                                    bufferFrameLayout.setVisibility(View.INVISIBLE);
                                    if (!completed && !stoppedByActivity && !pausedByUser) {
                                        resumePlayer();
                                    }
                                }
                            }
                        }
                        // The loop reposts itself every second and stops once closing is set;
                        // startPlayback starts it.
                        if (!closing) {
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 1000);
                        }
                    }
                    break;

                case MSG_EXIT_PLAYBACK:
                    // RESULT_OK is set before finishing, and every delayed exit request in this
                    // activity ends here.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The exit goes through MSG_EXIT_PLAYBACK after 500 ms, the same way as the back key.
            handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 500);
        }
    };
    /**
     * Saves the frame shown by the active view as a file in the snapshot folder of external
     * storage, then asks the media scanner to index it. The toast reports one of three outcomes:
     * storage not mounted, save failed, or saved.
     */
    private View.OnClickListener snapshotListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int stringId = 0;
            if (ActivityLiveView.isStorageMounted()) {
                String myPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot";
                File dirFile = new File(myPath);
                if (!dirFile.exists()) {
                    try {
                        // If creating the folder raises a SecurityException, the click ends
                        // without any message.
                        dirFile.mkdir();
                    } catch (SecurityException e) {
                        return;
                    }
                }
                String strFileName = dirFile.getAbsoluteFile().toString() + "/" + ActivityLiveView.makeSnapshotFileName();

                boolean bResult = false;
                Bitmap bitmap = null;
                // Reads from the view that is actually rendering, as chosen by useSpherical.
                if (useSpherical) {
                    bitmap = sphericalPlayer.getBitmap();
                } else {
                    bitmap = textureView.getBitmap();
                }
                if (bitmap != null) {
                    bResult = ActivityLiveView.saveBitmap(strFileName, bitmap);
                }

                if (bResult == true) {
                    // Registers the new file with the media store; the completion callback does
                    // nothing.
                    MediaScannerConnection.scanFile(VideoPlayback.this, new String[]{strFileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                    stringId = R.string.tips_snapshot1;
                } else {
                    stringId = R.string.tips_snapshot0;
                }
            } else {
                stringId = R.string.tips_save1;
            }
            DialogUtils.showToast(VideoPlayback.this, getText(stringId).toString());
        }
    };
    /**
     * pausedByUser is what keeps the re-buffering branch from restarting a player the user
     * stopped. Resume still goes through resumePlayer, so it does nothing while autoPlayBlocked is
     * set during re-buffering.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentCamera != null && mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    pausedByUser = true;
                    pausePlayer();
                } else {
                    pausedByUser = false;
                    resumePlayer();
                }
            }
        }
    };
    /**
     * Without a device the click is ignored; otherwise the flag flips and updateSoundState mutes
     * or unmutes the music stream and swaps both sound icons.
     */
    private View.OnClickListener soundToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentCamera == null) {
                return;
            }
            soundOn = !soundOn;
            updateSoundState(soundOn);
        }
    };
    /**
     * A manual switch: the requested orientation changes at once, and the opposite sensor
     * direction is blocked by clearing landscapeAllowed or portraitAllowed until the sensor
     * reports the chosen orientation and clears orientationPending.
     */
    private View.OnClickListener orientationToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            orientationPending = true;
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                landscape = false;
                landscapeAllowed = false;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                landscape = true;
                portraitAllowed = false;
            }
        }
    };
    /**
     * Swaps the icon to the check image, calls setAudioMuted(true) on the device and shows the
     * save tip; without a device only the icon changes.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_check_01));
            if (currentCamera != null) {
                currentCamera.setAudioMuted(true);
                Toast.makeText(VideoPlayback.this, getText(R.string.tips_save8),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Called once the output surface exists. A local recording (type 4) is opened straight from
     * the SD-card path built from playbackTime. Any other type asks the device to start sending
     * the record, and play then begins from MSG_UPDATE_UI when enough is downloaded. In both cases
     * the once-per-second UI loop is started.
     */
    private void startPlayback() {

        if (!fullVersion) {
            resolutionView.setText(P2PDevice.buildVideoName(playbackTime));
        }

        //1. Start fetch data from VelvaLia or from SD card, then starting display video
        if (liveViewType == 4) {
            //playback from local storage video file
            String strFileName = currentCamera.getExtSdPath() + File.separator +
                    P2PDevice.buildVideoName(playbackTime) + currentCamera.getSettings().getVideoExtension();
            // A close already in progress keeps the player from being created.
            if (!closing) {
                autoPlayBlocked = false;
                playVideo(strFileName);
            }
        } else {
            //download record file and saving to SD card
            currentCamera.startAVWithDefaults(this.liveViewType, 0, (byte) camIndex, this.playbackTime, false, false);
        }
        handler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    /**
     * A failure to start only logs a warning; httpServer stays assigned, so onDestroy still calls
     * stop on it.
     */
    private void startHttpServer(int port, String wwwroot) {
        httpServer = new VideoFileServer(port, wwwroot);
        try {
            httpServer.start();
        } catch (IOException ioe) {
            Log.w("Httpd", "The server could not start. " + ioe.toString());
        }
    }

    /**
     * Acts once: the first call sets closing and later calls do nothing. stopAV2 and
     * removeListener run on a new thread, and any exception there is only logged. Setting closing
     * also ends the UI loop and keeps startPlayback from opening a local file.
     */
    private void stopStreaming() {
        if (!closing) {
            closing = true;
            if (currentCamera != null) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            currentCamera.stopAV2();
                            currentCamera.removeListener(VideoPlayback.this);
                        } catch (Exception e) {
                            Log.e("LiveView", "Fail to stop AV while Back To Device List");
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The argument is true in portrait, as onConfigurationChanged and onResume pass it. True
     * clears FLAG_FULLSCREEN, shows the title, info and function rows and the portrait controls,
     * hides the landscape controls, and sizes the video area to sCellWidth by sCellHeight169.
     * False does the reverse, sets FLAG_FULLSCREEN and sizes the area from sScreenHeight by
     * sScreenWidth.
     */
    private void applyFullScreen(boolean fullScreen) {
        int leftLayout = fullScreen ? View.VISIBLE : View.GONE;
        int rightLayout = fullScreen ? View.GONE : View.VISIBLE;
        int imageId = fullScreen ? R.drawable.btn_fullversion_playback : R.drawable.btn_normalversion_playback;
        int colorId = fullScreen ? R.color.gray_bg : R.color.black;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags = fullScreen ? (params.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN)) : params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);

        portraitControllerLayout.setVisibility(leftLayout);
        findViewById(R.id.llLiveViewTitle).setVisibility(leftLayout);
        findViewById(R.id.linoutCameraInfoSet).setVisibility(leftLayout);
        findViewById(R.id.linoutFunctionsSet).setVisibility(leftLayout);
        if (!fullVersion)
            fullScreenImage.setImageResource(imageId);
        backgroundLayout.setBackgroundColor(getResources().getColor(colorId));

        //update bottom layout
        controllerLayout.setVisibility(rightLayout);
        soundLandscapeView.setVisibility(rightLayout);
        snapshotLandscapeView.setVisibility(rightLayout);

        int screenWidth = ActivityMain.sCellWidth;
        int screenHeight = ActivityMain.sCellHeight169;
        if (!fullScreen) {
            screenWidth = ActivityMain.sScreenHeight;
            screenHeight = ActivityMain.sScreenWidth;
        }
        ViewGroup.LayoutParams linearParams = (ViewGroup.LayoutParams) portraitBackgroundLayout.getLayoutParams();
        linearParams.width = screenWidth;
        linearParams.height = screenHeight;
        portraitBackgroundLayout.setLayoutParams(linearParams);
        portraitBackgroundLayout.invalidate();

        // The spherical renderer is given the new size explicitly.
        if (useSpherical) {
            sphericalPlayer.resize(linearParams.width, linearParams.height);
        }
    }

    /**
     * Does nothing when there is no player or it is not playing; only an actual pause switches the
     * icons to the play image.
     */
    private void pausePlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            statusImage.setImageResource(R.drawable.img_playback_01);
            statusImagePortrait.setImageResource(R.drawable.img_playback_01);
        }
    }

    /**
     * autoPlayBlocked overrides every caller, including the play button and onPrepared.
     */
    private void resumePlayer() {
        if (mediaPlayer != null && !autoPlayBlocked) {
            mediaPlayer.start();
            statusImage.setImageResource(R.drawable.img_pause_01);
            statusImagePortrait.setImageResource(R.drawable.img_pause_01);
        }
    }

    /**
     * Cleared together, so a new player has to report preparation and a valid video size again
     * before it starts.
     */
    private void resetPlaybackFlags() {
        videoSizeKnown = false;
        prepared = false;
        completed = false;
    }

    /**
     * Called from onDestroy: releases the player, stops the device stream and shows the
     * end-of-play toast.
     */
    private void onPlaybackEnd() {
        releasePlayer();
        stopStreaming();
        Toast.makeText(context, R.string.playback_play_end, Toast.LENGTH_LONG).show();
    }

    /**
     * Inflates the layout and fills every view field, so it must run before bindListeners and
     * anything else in onCreate that touches a view. Both progress bars get a max of 100 so the
     * percentages from MSG_UPDATE_UI map onto them directly.
     */
    private void bindViews() {
        setContentView(R.layout.activity_playback);
        backgroundLayout = (LinearLayout) findViewById(R.id.llLiveviewBackground);
        controllerLayout = (LinearLayout) findViewById(R.id.videoPlayerController);
        // The landscape controls start hidden and are shown once playback is ready.
        controllerLayout.setVisibility(View.INVISIBLE);
        portraitControllerLayout = (LinearLayout) findViewById(R.id.videoPlayerControllerPortrait);
        //top title information
        titleView = (TextView) findViewById(R.id.txvTitle);
        cameraNameView = (TextView) findViewById(R.id.txvCameraName);
        connectStatusView = (TextView) findViewById(R.id.txvConnectStatus);
        sessionInfoView = (TextView) findViewById(R.id.txvSessionInfo);
        resolutionView = (TextView) findViewById(R.id.txvReso);
        timeStartView = (TextView) findViewById(R.id.videoPlayerTvTimeStart);
        timeEndView = (TextView) findViewById(R.id.videoPlayerTvTimeEnd);
        timeStartPortraitView = (TextView) findViewById(R.id.videoPlayerTvTimeStartPortrait);
        timeEndPortraitView = (TextView) findViewById(R.id.videoPlayerTvTimeEndPortrait);

        //video player
        textureView = (TextureView) findViewById(R.id.videoPlayerTextureView);
        sphericalPlayer = (SphericalVideoPlayer) findViewById(R.id.videoPlayerSpherical);
        portraitBackgroundLayout = (LinearLayout) findViewById(R.id.linoutViewArea);

        //buffer progress
        bufferFrameLayout = (RelativeLayout) findViewById(R.id.videoBufferFrameLayout);
        bufferProgressBar = (CircleProgressBar) findViewById(R.id.videoBufferProgressBar);

        //top  button
        backLiveviewButton = (TextView) findViewById(R.id.btnBackLiveview);
        snapshotView = (TextView) findViewById(R.id.txvSnapshot);
        soundView = (TextView) findViewById(R.id.txvSound);
        soundLandscapeView = (TextView) findViewById(R.id.txvSoundLandscape);

        //landscape button
        snapshotLandscapeView = (TextView) findViewById(R.id.txvSnapshotLandscape);

        //bottom button
        statusImage = (ImageView) findViewById(R.id.videoPlayerIvStatus);
        fullScreenImage = (ImageView) findViewById(R.id.videoPlayerIvFullScreen);
        progressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBar);
        progressBar.setMax(100);

        //portrait mode
        statusImagePortrait = (ImageView) findViewById(R.id.videoPlayerIvStatusPortrait);
        fullScreenImagePortrait = (ImageView) findViewById(R.id.IvFullScreenPortrait);
        progressBarPortrait = (ProgressBar) findViewById(R.id.videoPlayerProgressBarPortrait);
        progressBarPortrait.setMax(100);

        //download image
        downloadImage = (ImageView) findViewById(R.id.ivEventDownload);
    }

    /**
     * Minutes wrap at 60, so hours are dropped. 125000 ms gives 125 s, which is 2 minutes 5
     * seconds, "02:05"; 3725000 ms gives 62 minutes, which wraps to 2, also "02:05". Locale.US
     * keeps ASCII digits.
     */
    private String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        minutes %= 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Looks up the file path of a content URI from the DATA column of the first row. A missing
     * column throws from getColumnIndexOrThrow; its caller in this class catches that and keeps
     * the original string.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cursor.close();
        return imagePath;
    }

    /**
     * Last resort of setDataSourceFromPath: finds the media store row whose DATA column equals the
     * path, under the audio content URI for that path. When a nonzero _ID is found and the URI
     * does not already end with it, the ID is appended, so a collection URI plus ID 42 becomes
     * that URI followed by "/42". Otherwise the bare collection URI is returned.
     */
    private String resolveMediaUri(Context context, String path) {

        Uri audioUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Cursor cursor = context.getContentResolver().query(audioUri, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);

        boolean hasRow = cursor.moveToFirst();
        // -1 when the result has no _ID column, which leaves audioId at 0.
        int cursorCount = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        long audioId = 0;
        if (hasRow && cursorCount != -1) {
            audioId = cursor.getLong(cursorCount);
        }
        cursor.close();

        Uri resultUri = audioUri;
        if (audioId != 0 && !audioUri.toString().endsWith(String.valueOf(audioId))) {
            resultUri = Uri.parse(audioUri + "/" + audioId);
        }
        return resultUri.toString();
    }

    /**
     * Loads the spherical projection settings from the raw setting_single resource before
     * rendering; an IOException there is only printed. Rendering starts, with this handler, when
     * the view's surface becomes available and stops when that surface is destroyed.
     */
    private void setupSphericalSurface() {
        Resources resources = getApplicationContext().getResources();
        InputStream inputstream = resources.openRawResource(R.raw.setting_single);
        try {
            sphericalPlayer.setParameter(inputstream);

        } catch (IOException e) {
            e.printStackTrace();
        }
        sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                sphericalPlayer.startRendering(surface, width, height, handler);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                sphericalPlayer.stopRendering();
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        sphericalPlayer.setVisibility(View.VISIBLE);
    }

    /**
     * In the plain view, playback starts as soon as the surface exists, wrapped in a Surface that
     * onDestroy releases; later size changes are not passed to the player.
     */
    private void setupTextureSurface() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.i(TAG, "onSurfaceTextureAvailable, is local video?" + (liveViewType == 4));
                videoSurface = new Surface(surface);
                startPlayback();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * String.matches must match all of Build.HARDWARE. Exactly "qcom" sets startThreshold to 20,
     * and "mt" followed only by digits, such as "mt123", sets it to 50; any other value keeps 55.
     * The value is the download percentage that MSG_UPDATE_UI waits for.
     */
    private void detectPlatformStartDelay() {
        String chipName = Build.HARDWARE;
        Log.i(TAG, "Check platform=" + chipName);

        if (chipName.matches("qcom")) {
            Log.d(TAG, "Qualcomm platform, auto start at 20 seconds");
            startThreshold = 20;
        } else if (chipName.matches("mt[0-9]*")) {
            Log.d(TAG, "MTK platform, auto start at 25 seconds");
            startThreshold = 50;
        }
    }

    /**
     * Creates a new player for the given path or URL. An empty path, or a call while a player is
     * already prepared, is refused and logged. Remote URLs go straight to setDataSource, while
     * local paths go through the fallbacks of setDataSourceFromPath.
     */
    private void playVideo(String strFileName) {
        Log.d(TAG, "playVideo, path:" + strFileName);

        if (strFileName == null || strFileName.equals("") || prepared) {
            Log.e(TAG, "playVideo, get video path failure. => " + strFileName);
            return;
        }
        // Listeners are attached before prepareAsync, so onPrepared and onError cannot be missed.
        // Any exception here releases the player, shows a message and leaves the activity.
        mediaPlayer = new MediaPlayer();
        try {
            if (remoteStream) {
                mediaPlayer.setDataSource(context, Uri.parse(strFileName));
            } else {
                setDataSourceFromPath(context, mediaPlayer, strFileName);
            }
            // The output surface is already set at this point, because playVideo is reached from
            // startPlayback or from the UI loop it starts, both of which follow the surface
            // callback.
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            // Preparation is asynchronous. Play is started later by onPrepared, onVideoSizeChanged
            // or the UI loop, each through resumePlayer.
            mediaPlayer.prepareAsync();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
            stopStreaming();
            Toast.makeText(context, R.string.playback_unknow_error, Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 1000);
        }
    }

    /**
     * Resets the playback flags first, even when no player exists, so a later playVideo is not
     * refused by a stale prepared flag.
     */
    private void releasePlayer() {
        resetPlaybackFlags();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Second attempt on old SDKs: the whole path is URI-encoded and parsed as a URI. reset puts
     * the player back into the idle state that setDataSource requires after a failed attempt.
     */
    private void setDataSourceEncoded(Context context, MediaPlayer mp, String path) throws IOException {
        mp.reset();
        mp.setDataSource(context, Uri.parse(Uri.encode(path)));
    }

    /**
     * First attempt on old SDKs, passing the path string unchanged.
     */
    private void setDataSourceByPath(Context context, MediaPlayer mp, String path) throws IOException {
        mp.reset();
        mp.setDataSource(path);
    }

    /**
     * Default on newer SDKs: the data source is the descriptor of the opened file, and MediaPlayer
     * lets the caller close the stream once setDataSource returns.
     */
    private void setDataSourceByFile(Context context, MediaPlayer mp, String path) throws IOException {
        File file = new File(path);
        FileInputStream inputStream = new FileInputStream(file);
        mp.reset();
        mp.setDataSource(inputStream.getFD());
        inputStream.close();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "onBufferingUpdate percent:" + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion called");
        completed = true;
        statusImage.setImageResource(R.drawable.img_pause_01);
        statusImagePortrait.setImageResource(R.drawable.img_pause_01);
        if (progressBar != null) {
            if (progressBar.getProgress() == 99) {
                progressBar.setProgress(100);
            }
        }
        if (progressBarPortrait != null) {
            if (progressBarPortrait.getProgress() == 99) {
                progressBarPortrait.setProgress(100);
            }
        }
        handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 1500);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = getResources().getConfiguration().orientation;
        applyFullScreen(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        bindViews();
        bindListeners();
        detectPlatformStartDelay();

        Intent intent = getIntent();
        recordIndex = intent.getIntExtra("index", -1);
        camIndex = intent.getIntExtra("CamIndex", 0);
        playbackTime = intent.getLongExtra("PlaybackTime", 0);
        liveViewType = intent.getIntExtra("LiveViewType", 1);

        titleView.setText(getText(R.string.txt_event_play).toString());
        connectStatusView.setText(P2PDevice.formatTime(playbackTime, "EEE,MMM dd, yyyy"));
        sessionInfoView.setText(P2PDevice.formatTime(playbackTime, "h:mm a"));

        currentCamera = CameraRegistry.getCameraAt(recordIndex);
        if (currentCamera != null) {
            // The spherical view is used only when the device settings report a spherical camera
            // and the SDK level is above 21.
            useSpherical = (currentCamera.getSettings().isSpherical() && (Build.VERSION.SDK_INT > 21)) ? true : false;

            // Shared state read by the device-message branch (case 8) of the handler.
            ActivityMain.sLiveViewState = liveViewType;
            if (currentCamera != null && liveViewType != 4) {
                // Only non-local modes listen to device messages; a local file needs none.
                currentCamera.addMessageListener(this);
            }
            cameraNameView.setText(currentCamera.getSessionName());
        }

        if (useSpherical) {
            textureView.setVisibility(View.GONE);
            sphericalPlayer.setVisibility(View.VISIBLE);
            setupSphericalSurface();
        } else {
            sphericalPlayer.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            setupTextureSurface();
        }

        timeStartView.setText("00:00");
        timeStartPortraitView.setText("00:00");

        // A local file does not buffer, so the overlay is removed from the layout.
        if (liveViewType == 4) {
            bufferFrameLayout.setVisibility(View.GONE);
        } else if (remoteStream) {//remote stream
            startHttpServer(8080, currentCamera.getExtSdPath());
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Applies the starting sound state, which unmutes the music stream because soundOn starts
        // true.
        updateSoundState(soundOn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        onPlaybackEnd();
        if (videoSurface != null) {
            videoSurface.release();
        }

        if (httpServer != null) {
            httpServer.stop();
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError, what:" + what + " extra:" + extra);
        if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Toast.makeText(context, "onMediaPlayerError:" + what + ":" + extra, Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 100);
            stopStreaming();
            return true;
        }
        Toast.makeText(context, R.string.playback_unknow_error, Toast.LENGTH_LONG).show();
        handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 1000);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        stoppedByActivity = true;
        pausePlayer();
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.d(TAG, "onPrepared called");
        completed = false;
        this.prepared = true;

        if (videoSizeKnown && !stoppedByActivity) {
            if (liveViewType == 4) {
                if (!fullVersion) {
                    controllerLayout.setVisibility(View.VISIBLE);
                }
            }
            resumePlayer();
        }
        // End times come from getDuration of the prepared player.
        timeEndView.setText(formatTime(mediaPlayer.getDuration()));
        timeEndPortraitView.setText(formatTime(mediaPlayer.getDuration()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        stoppedByActivity = false;

        applyFullScreen(ActivityMain.isPortrait(this));
        if (audioManager != null) {
            updateSoundState(soundOn);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged called width(" + width + ") height(" + height + ")");
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        boolean firstSize = !videoSizeKnown;
        videoSizeKnown = true;
        // A first size reported after onPrepared starts playback here instead.
        if (firstSize && prepared && !stoppedByActivity) {
            if (liveViewType == 4 && !fullVersion) {
                controllerLayout.setVisibility(View.VISIBLE);
            }
            resumePlayer();
        }
    }

    public void setDataSourceFromPath(Context context, MediaPlayer mediaPlayer, String strFileName) throws IOException {

        if (strFileName.startsWith("content://")) {
            try {
                Uri fileUri = Uri.parse(strFileName);
                strFileName = getPathFromUri(context, fileUri);
            } catch (Exception e) {
            }
        }
        Log.i(TAG, "setMediaPlayerDataSource, fileInfo:" + strFileName);

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Try setting the data source through the simple path string
                try {
                    setDataSourceByPath(context, mediaPlayer, strFileName);
                } catch (Exception e) {
                    // Fall back to the encoded URI of the path
                    setDataSourceEncoded(context, mediaPlayer, strFileName);
                }
            } else {
                // Set the data source from the file descriptor
                setDataSourceByFile(context, mediaPlayer, strFileName);
            }
        } catch (Exception e) {
            // Set the data source with the ContentResolver provided path
            String dataSource = resolveMediaUri(context, strFileName);
            // reset clears whatever state the failed attempt left before the final setDataSource.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(dataSource);
        }
    }

    @Override
    public void onDataReceived(int what, Object ref, byte[] data) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = ref;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: //volume up
                if (action == KeyEvent.ACTION_DOWN) {
                    if (audioManager != null) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN: //volume down
                if (action == KeyEvent.ACTION_DOWN) {
                    if (audioManager != null) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK: {//return key
                if (action == KeyEvent.ACTION_DOWN) {//action down
                    handler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 500);
                }
            }
            break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Needs bindViews first, since every listener is attached to a view field. Each action uses
     * one listener for both orientations.
     */
    private final void bindListeners() {
        backLiveviewButton.setOnClickListener(backClickListener);
        findViewById(R.id.tvBtnBack_Liveview).setOnClickListener(backClickListener);
        statusImage.setOnClickListener(playPauseListener);
        statusImagePortrait.setOnClickListener(playPauseListener);
        fullScreenImage.setOnClickListener(orientationToggleListener);
        fullScreenImagePortrait.setOnClickListener(orientationToggleListener);
        //top right
        snapshotView.setOnClickListener(snapshotListener);
        snapshotLandscapeView.setOnClickListener(snapshotListener);
        soundView.setOnClickListener(soundToggleListener);
        soundLandscapeView.setOnClickListener(soundToggleListener);

        //button save file
        downloadImage.setOnClickListener(downloadClickListener);

        // Follow the device rotation unless the user has just toggled the orientation manually
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                // Angles 0 to 30 and 330 and above count as portrait, 230 to 310 as landscape, and
                // anything else, including the -1 reported for a flat device, is ignored. With a
                // manual toggle pending, the sensor only confirms it: reaching the chosen
                // orientation re-enables the other one and clears the pending flag, while the
                // opposite orientation returns early. With no toggle pending, a reading in the
                // other orientation requests that orientation.
                if (i >= 0 && i <= 30 || i >= 330) {
                    //Portrait mode
                    if (orientationPending) {
                        if (landscape && !portraitAllowed) {
                            return;
                        }
                        landscapeAllowed = true;
                        orientationPending = false;
                        landscape = false;
                    } else {
                        if (!landscape) {
                            return;
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        landscape = false;
                    }
                } else if (i >= 230 && i <= 310) {
                    //Landscape mode
                    if (orientationPending) {
                        if ((!landscape) && !landscapeAllowed) {
                            return;
                        }
                        portraitAllowed = true;
                        orientationPending = false;
                        landscape = true;
                    } else {
                        if (landscape) {
                            return;
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        landscape = true;
                    }
                } else {
                    return;
                }
                // Reached only after a branch above has accepted the angle, so each accepted
                // reading also ends any pending manual toggle.
                orientationPending = false;
            }
        };
        // The sensor stays on until onDestroy disables it.
        orientationListener.enable();
    }

    /**
     * Mutes or unmutes the system-wide music stream and shows the matching icons in both
     * orientations; the text of soundView changes only when fullVersion is false.
     */
    private void updateSoundState(boolean on) {
        if (on) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            soundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_on, 0, 0);
            soundLandscapeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_on_rvdp, 0, 0);
            if (!fullVersion) {
                soundView.setText(R.string.unmute);
            }
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            soundView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_off, 0, 0);
            soundLandscapeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_off_rvdp, 0, 0);
            if (!fullVersion) {
                soundView.setText(R.string.mute);
            }
        }
    }
}

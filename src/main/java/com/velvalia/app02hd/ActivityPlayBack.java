/*
 * Plays back a recorded camera stream for the session picked by the intent's index, and shows
 * status, resolution and frame-rate text around a TouchedView. onResume registers this activity as
 * listener on the session, attaches the view, starts the stream at the intent's time and starts a
 * one-second RepeatingTimer. stopPlayback undoes this on a background thread, and markStopped
 * guards it. Device callbacks and timer ticks become Messages posted to messageHandler, whose
 * switch on msg.what updates the shared fields and views. Every second tick recomputes FPS from
 * frameCounter, which onBitmapLoaded raises. Each tick while playing advances playbackTime by one
 * second.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.protocol.RecordEntry2;
import app.device.TileLoadListener;
import app.device.DataListener;
import app.device.P2PDevice;
import app.device.CameraRegistry;

import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;

import java.util.Locale;

import jp.co.optex.optexvision.R;

/**
 * 活动播放类
 */
public class ActivityPlayBack extends Activity implements TileLoadListener, DataListener, RepeatingTimer.TickListener {
   /**
    * stopPlayback cancels these when they are non-null.
    */
   CountDownTimer playTimer =null;
   CountDownTimer statusTimer =null;
   /**
    * Read from the "CamIndex" extra, default 0, and passed as a byte to startAVWithDefaults in
    * onResume.
    */
   private int camIndex =0;
   /**
    * Counts timer ticks in onTick2, and is reset to 0 on every second tick and in onResume.
    */
   private int tickCount = 0;
   private LinearLayout backgroundLayout = null;
   private LinearLayout viewAreaLayout = null;
   private LinearLayout offlineLayout = null;
   private TouchedView liveView = null;
   private TouchedTextureView textureView;
   private TextView cameraNameView;
   private TextView statusView;
   private TextView resolutionView;
   private TextView sessionInfoView;
   private LinearLayout titleLayout;
   private TextView titleView;
   private TextView backButton;
   private LinearLayout cameraInfoLayout;
   private LinearLayout functionsLayout;
   private TextView soundView;
   private TextView playPauseView;
   /**
    * Position in CameraRegistry from the "index" extra; the default of -1 leaves session null.
    */
   private int index = -1;
   private P2PDevice session = null;
   /**
    * Flipped by the play/pause button and cleared by end-of-file or error records; while false,
    * 6001 ticks stop advancing playbackTime.
    */
   private boolean isPlaying = true;
   private boolean isMuted = false;
   /**
    * Set from arg2 of message 5111; 0 is labelled direct and 1 relay, and any other value gives an
    * empty label.
    */
   private int connectionType = -1;
    /**
     * Set from arg1 of message 5111 and shown as the N= value.
     */
    private int frameCount =0;
    /**
     * Last size accepted by message 5112; both stay 0 until the first valid one arrives.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Bitmaps decoded since the last FPS sample; it is read and reset under the lock on this.
     */
    private int frameCounter = 0;
    /**
     * Holds either the formatted number from formatFps or, when sConnectFailed is false, a
     * Good/Normal/Poor label set by updateConnectionStatus.
     */
    private String fpsText = "0.00";
    /**
     * Start time from the "PlaybackTime" extra; each 6001 message adds 1000, so a later onResume
     * restarts the stream from the advanced time.
     */
    private long playbackTime = 0;
    /**
     * Volatile so a write on one thread is seen by readers on other threads, such as onTick2.
     */
    private volatile boolean playbackEnded = false;
    /**
     * Set by the failure, no-network, closed and offline messages; while true, message 5099 does
     * not show "connected". onResume clears it.
     */
    private volatile boolean sessionClosed = false;
    /**
     * Calls onTick2 on this activity; onResume starts it with a 1000 period and stopPlayback stops
     * it.
     */
    protected RepeatingTimer playbackTimer = new RepeatingTimer(this);

    /**
     * True while the lock screen restricts input; onTick2 uses it to post 6000, which stops
     * playback and closes the activity.
     */
    public static final boolean isKeyguardLocked(Context context)
    {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns at once, and the teardown runs on a new thread, so a caller on the UI thread does
     * not wait on stopAV2. The view is detached and both listeners removed before the stream
     * stops, so callbacks from the ending stream no longer reach this activity.
     */
    private void stopPlayback() {
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                // Back, onPause, screen lock, end of playback and the connection-full dialog all
                // call this. The flag makes the teardown run only once until the next onResume.
                if (markStopped()) {
                    if (playTimer != null) playTimer.cancel();
                    if (statusTimer != null) statusTimer.cancel();
                    if (liveView != null) {
                        liveView.detach();
                    }
                    // A local copy, so the null check and the calls below all use the same
                    // reference even if the field changes.
                    P2PDevice device = session;
                    if (device == null) return;
                    device.removeListener(ActivityPlayBack.this);
                    device.removeEventListener(ActivityPlayBack.this);
                    try {
                        device.stopAV2();
                        playbackTimer.stop();
                    } catch (Exception sex) {
                        Log.e("LiveView", "Fail to stop AV while Back To Device List");
                    }
                    device.active = false;
                }
            }
        };
        Thread stopThread = new Thread(stopTask);
        stopThread.start();
    }

    public long tapCount = 0;

    public float fps = 0.0f;

    /**
     * Must run before updateLayout, which reads the view fields bound here. The buttons start in
     * the pause and unmute look that onResume's playing state expects.
     */
    private void initViews() {
        setContentView(R.layout.liveview_portrait);
        // Portrait keeps the status bar, and updateLayout swaps these flags for landscape.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The shared live-view layout has controls that playback does not use, so they are hidden.
        findViewById(R.id.videoPlayerView_re_layout_parent).setVisibility(View.GONE);
        findViewById(R.id.linoutCameraIndex).setVisibility(View.GONE);
        findViewById(R.id.pt_linear_layout).setVisibility(View.GONE);
        findViewById(R.id.liveViewLlArmDisarm).setVisibility(View.GONE);
        findViewById(R.id.liveAdjustVideo).setVisibility(View.GONE);
        findViewById(R.id.txvRec).setVisibility(View.GONE);
        findViewById(R.id.lvEventlist).setVisibility(View.GONE);
        findViewById(R.id.lvAdvSetting).setVisibility(View.GONE);

        liveView = (TouchedView) findViewById(R.id.tochvLiveView);
        textureView = (TouchedTextureView) findViewById(R.id.tochvHwDecodeLiveView);
        backgroundLayout = (LinearLayout) findViewById(R.id.llLiveviewBackground);
        viewAreaLayout = (LinearLayout) findViewById(R.id.linoutViewArea);
        offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        cameraNameView = (TextView) findViewById(R.id.txvCameraName);
        statusView = (TextView) findViewById(R.id.txvConnectStatus);
        resolutionView = (TextView) findViewById(R.id.txvReso);
        sessionInfoView = (TextView) findViewById(R.id.txvSessionInfo);
        titleLayout = (LinearLayout) findViewById(R.id.llLiveViewTitle);
        titleView = (TextView) findViewById(R.id.txvTitle);
        backButton = (Button) findViewById(R.id.btnBackLiveview);
        cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
        soundView = (TextView) findViewById(R.id.txvSound);
        soundView.setBackgroundResource(R.drawable.btn_selor_sound_on_rvdp);
        soundView.setText(getString(R.string.unmute));
        playPauseView = (TextView) findViewById(R.id.txvSnapshot);
        playPauseView.setBackgroundResource(R.drawable.btn_selor_playback_pause);
        playPauseView.setText(getString(R.string.playback_paused));

        // Frames are drawn by the TouchedView attached in onResume, so the texture view is hidden
        // and gets no surface listener.
        textureView.setVisibility(View.GONE);
        textureView.setSurfaceTextureListener(null);


        backButton.setOnClickListener(backListener);
        soundView.setOnClickListener(soundListener);
        playPauseView.setOnClickListener(playPauseListener);
        cameraInfoLayout.setOnClickListener(tapListener);
        updateLayout();
    }

    /**
     * Sizes the video area from the static screen metrics in ActivityMain, and refreshes the
     * title, camera name, audio button and status fields.
     */
    private void updateLayout() {
        boolean isPortrait = ActivityMain.isPortrait(this);
        if (isPortrait) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.gray_bg));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.black));
        }
        // Landscape hides the title, camera info and function bars.
        int visibility = isPortrait ? View.VISIBLE : View.GONE;
        titleLayout.setVisibility(visibility);
        cameraInfoLayout.setVisibility(visibility);
        functionsLayout.setVisibility(visibility);
        int screenWidth = ActivityMain.sScreenWidth;
        int cellHeight = ActivityMain.sCellHeight169;
        P2PDevice device = session;
        // The 4:3 cell height is used only for a known session with device type 3 or less and
        // exactly 640x480 video; for example, before the first 5112 message width is 0, so the
        // 16:9 height is kept.
        if (!(device == null || device.getSettings().getDeviceType() > 3 || videoWidth != 640 || videoHeight != 480)) {
            cellHeight = ActivityMain.sCellHeight43;
        }
        ViewGroup.LayoutParams params = viewAreaLayout.getLayoutParams();

                        // In landscape the stored screen height becomes the width and the stored
                        // screen width the height, so the area fills the rotated screen.
                        params.width = isPortrait ? screenWidth : ActivityMain.sScreenHeight;
                        params.height = isPortrait ? cellHeight : ActivityMain.sScreenWidth;
                        viewAreaLayout.setLayoutParams(params);
        viewAreaLayout.invalidate();
        // The parent relative layout gets the same size as the view area, so the two stay aligned.
        RelativeLayout reLayout = (RelativeLayout) findViewById(R.id.view_re_layout_parent);
        ViewGroup.LayoutParams reParam = reLayout.getLayoutParams();
        reParam.width = isPortrait ? screenWidth : ActivityMain.sScreenHeight;// 设置宽度
        reParam.height = isPortrait ? cellHeight : ActivityMain.sScreenWidth;// 设置高度
        reLayout.setLayoutParams(reParam);
        reLayout.invalidate();
        titleView.setText(String.format("%s(%s)", getText(R.string.app_name).toString(), getText(R.string.liveview_type_playback).toString()));
        if (session != null) {
            cameraNameView.setText(session.getSessionName());
            if (session.getSettings().supportsAudio()) {
                findViewById(R.id.liveviewSound).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.liveviewSound).setVisibility(View.GONE);
            }
            int errorCode = session.errorCode;
            if (errorCode < 5099) {
                statusView.setText(ActivityMain.getStatusText(this, errorCode));
            } else if (ActivityMain.sPendingFlag) {
            }
            // Resolution and info text are reset to unknown on each layout pass; case 5112 writes
            // the resolution again right after calling this.
            resolutionView.setText(getText(R.string.Unknown).toString());
            sessionInfoView.setText(getText(R.string.Unknown).toString() + ", N=0, 0.00FPS");
        }
    }

    /**
     * Synchronized like the block in updateFps, so a frame counted between the read and the reset
     * there is not lost.
     */
    public synchronized void incrementFrameCount() {
        this.frameCounter++;
    }

    /**
     * Called by onTick2 with 2, the length of the sampling window in seconds; a non-positive
     * window is ignored, which also avoids dividing by zero.
     */
    public void updateFps(long seconds) {
        if (seconds <= 0) {
            return;
        }
        long fps = 0;
        synchronized (this) {
            // The count is scaled by 100 and divided by the window length, and formatFps places the
            // decimal point two digits from the right. For example, 30 frames over 2 seconds gives
            // 30*100/2 = 1500, which shows as "15.00".
            fps = (this.frameCounter * 100) / seconds;
            this.frameCounter = 0;
        }
        this.fpsText = formatFps(fps);
        // The formatted text is parsed back, so "15.00" gives 15.0, and updateConnectionStatus
        // compares that float against its bands.
        this.fps = Float.valueOf(this.fpsText);
    }

    public void updateConnectionStatus() {
        // The label stays empty for any connection type other than 0 or 1.
        String connectionStatus = "";
        int type = this.connectionType;
        if (type == 0) {
            connectionStatus = getText(R.string.Direct_Connection).toString();
        } else if (type == 1) {
            connectionStatus = getText(R.string.Relay_Connection).toString();
        }
        if (this.session != null) {
            int errorCode = this.session.errorCode;
            // These are the failed, closed and offline codes from messageHandler. The controls are
            // disabled and the method returns early, so no FPS or status update happens.
            if (errorCode == 5005 || errorCode == 5006 || errorCode == 5213) {
                this.resolutionView.setText(getText(R.string.Unknown).toString());
                this.sessionInfoView.setText(getText(R.string.Unknown).toString() + ", N=0, 0.00FPS");
                this.playPauseView.setEnabled(false);
                this.soundView.setEnabled(false);
                return;
            }
            // The FPS value comes from the timer ticks only.
            // FPS bands: 0 to 5 shows connecting, and 6 to 15 and 16 and above show playing with
            // the time. Values between 5 and 6 or between 15 and 16 leave the status text
            // unchanged.
            if (this.fps >= 0.0f && this.fps <= 5.0f) {
                this.statusView.setText(R.string.info_connecting);
            } else if (this.fps < 6.0f || this.fps > 15.0f) {
                if (this.fps >= 16.0f) {
                    this.statusView.setText(String.format("%s, %s", new Object[]{getText(R.string.playback_playing), ActivityEventList.formatTimestamp(this.playbackTime)}));
                }
            } else {
                this.statusView.setText(String.format("%s, %s", new Object[]{getText(R.string.playback_playing), ActivityEventList.formatTimestamp(this.playbackTime)}));
            }
            // sConnectFailed is flipped by tapListener; when true the numeric FPS is shown, and
            // otherwise fpsText is replaced by a quality label.
            if (ActivityMain.sConnectFailed) {
                String sessionInfo = String.format(Locale.US, "%s, N=%d, %sFPS", new Object[]{connectionStatus, Integer.valueOf(this.frameCount), this.fpsText});
                TextView infoView = this.sessionInfoView;
                if (infoView != null) {
                    infoView.setText(sessionInfo);
                }
            } else {
                // For example, 3.0 FPS gives Poor, 10.0 gives Normal and 20.0 gives Good, while
                // 15.5 keeps the numeric text "15.50" from the last updateFps.
                float poorFps = this.fps;
                if (poorFps < 0.0f || poorFps > 5.0f) {
                    float normalFps = this.fps;
                    if (normalFps < 6.0f || normalFps > 15.0f) {
                        if (this.fps >= 16.0f) {
                            this.fpsText = getText(R.string.Good).toString();
                        }
                    } else {
                        this.fpsText = getText(R.string.Normal).toString();
                    }
                } else {
                    this.fpsText = getText(R.string.Poor).toString();
                }
                this.sessionInfoView.setText(String.format(Locale.US, "%s, N=%d, %s", new Object[]{connectionStatus, Integer.valueOf(this.frameCount), this.fpsText}));
            }
            // Any call that gets past the error-code check enables both buttons again, including
            // after a data record disabled them.
            this.playPauseView.setEnabled(true);
            this.soundView.setEnabled(true);
        }
    }

    /**
     * Treats the value as hundredths. For example, 1500 gives "15.00", 42 gives "0.42", 7 gives
     * "0.07" through the "0.0" prefix, and 0 gives "0.00".
     */
    protected String formatFps(long fps) {
        StringBuffer sb = new StringBuffer(Long.toString(fps));
        int len = sb.length();
        String prefix = "0.";
        if (len > 2) {
            sb.insert(len - 2, '.');
        } else {
            if (len != 2) {
                prefix = "0.0";
            }
            sb.insert(0, prefix);
        }
        return sb.toString();
    }

    @Override // com.velvalia.app02hd.RepeatingTimer.TickListener
    public void onTick2() {
        this.tickCount++;
        if (this.tickCount % 2 == 0) {
            this.tickCount = 0;
            updateFps(2);
            if (isKeyguardLocked(this)) {
                Message msg = this.messageHandler.obtainMessage();
                msg.what = 6000;
                msg.obj = this.session;
                this.messageHandler.sendMessage(msg);
            }
        }

        // The one-second time advance is posted only while the state is 2, as set in onResume, the
        // file has not ended, and playback is not paused.
        if (ActivityMain.sLiveViewState == 2 && !this.playbackEnded && this.isPlaying) {
            Message msg2 = this.messageHandler.obtainMessage();
            msg2.what = 6001;
            msg2.obj = this.session;
            this.messageHandler.sendMessage(msg2);
        }
    }

    @Override
    public void onTileReady(int what, Object ref, int data, int dataNum) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = data;
        msg.arg2 = dataNum;
        msg.obj = ref;
        this.messageHandler.sendMessage(msg);
    }

    @Override // app.device.TileLoadListener
    public void onTileFailed(int what, Object ref, int data, int dataNum) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = data;
        msg.arg2 = dataNum;
        msg.obj = ref;
        this.messageHandler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(int what, Object ref, byte[] data) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = what;
        msg.obj = ref;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        this.messageHandler.sendMessage(msg);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object ref) {
        incrementFrameCount();
    }

    /**
     * Does nothing unless the live-view state is 2. Resuming sets record off and seeks with 2, and
     * pausing sets record on and seeks with 1. The button drawable and text change with the state.
     */
    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView view = null;
            int textResId = -1;
            if (ActivityMain.sLiveViewState == 2) {
                isPlaying = !isPlaying;
                if (isPlaying) {
                    if (session == null) return;
                    session.setRecordEnabled(false);
                    session.seekPlayback(2);
                    view = playPauseView;
                    view.setBackgroundResource(R.drawable.btn_selor_playback_pause);
                    textResId = R.string.playback_paused;
                } else {
                    if (session == null) return;
                    session.setRecordEnabled(true);
                    session.seekPlayback(1);
                    view = playPauseView;
                    view.setBackgroundResource(R.drawable.btn_selor_playback_play);
                    textResId = R.string.play;
                }
                view.setText(textResId);
            }
        }
    };

    /**
     * isMuted is passed to setPlaybackEnabled as it stands. onResume sets both to true, so the
     * first click makes isMuted false, calls setPlaybackEnabled(false) and shows the sound-off
     * drawable with the unmute text.
     */
    private View.OnClickListener soundListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (session == null) return;

                isMuted = !isMuted;

            if (session != null) {
                session.setPlaybackEnabled(isMuted);
            }
            if (isMuted) {
                soundView.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on_rvdp));
                soundView.setText(R.string.mute);
            } else {
                soundView.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off_rvdp));
                soundView.setText(R.string.unmute);
            }
        }
    };

    /**
     * onPause later calls stopPlayback again, but markStopped makes that second call do nothing.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
            finish();
        }
    };

    private View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // every tenth tap on the camera info area toggles the numeric FPS display
            tapCount++;
            // sConnectFailed is a static in ActivityMain, so the toggle persists beyond this
            // activity.
            if (tapCount != 10) return;
            tapCount = 0;
            ActivityMain.sConnectFailed = !ActivityMain.sConnectFailed;
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("ActivityPlayBack", "onConfigurationChanged");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        updateLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keep the screen on
        Intent intent = getIntent();
        this.index = intent.getIntExtra("index", -1);
        camIndex = intent.getIntExtra("CamIndex", 0);
        this.playbackTime = intent.getLongExtra("PlaybackTime", 0);
        ActivityEventList.formatTimestamp(this.playbackTime);
        int cameraIndex = this.index;
        if (cameraIndex >= 0) {
            this.session = CameraRegistry.getCameraAt(cameraIndex);
        }
        initViews();
        if (session.getSettings().supportsAudio()) {
            findViewById(R.id.liveviewSound).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.liveviewSound).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlayback();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ActivityPlayBack", "onPause");
        stopPlayback();
    }
    /**
     * Cleared in onResume and set by markStopped; it decides whether a stopPlayback call tears
     * anything down.
     */
    public boolean stopped = false;

    /**
     * Synchronized test-and-set, so only the first caller after onResume gets true, even when
     * stopPlayback threads run at the same time.
     */
    private synchronized boolean markStopped() {
        if (stopped) return false;
        stopped = true;
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ActivityPlayBack", "onResume");
        if (this.session != null) {
            this.sessionClosed = false;
            synchronized (this) { stopped = false; }
            this.frameCounter = 0;
            this.session.setRecordEnabled(false);
            this.session.setDownloadEnabled(false);
            this.session.active = true;
            ActivityMain.sLiveViewState = 2;
            this.session.addAVListener(this);
            this.session.addMessageListener(this);
            this.liveView.attach(this.session, 0);

            // Starts at playbackTime on the camera index from the intent.
            this.session.startAVWithDefaults(2, 0, (byte)camIndex, this.playbackTime, true, false);
            tickCount =0;
            playbackTimer.start(1000); // Start plays timer
            // Kept in step with the setPlaybackEnabled(true) call below, which soundListener
            // relies on.
            isMuted = true;
            session.setPlaybackEnabled(true);
            session.startStreaming();
        }
    }

    /**
     * Built without a Looper argument, so it handles messages on the thread that constructs the
     * activity, where the views can be changed.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] byte_array = null;

            // Message.getData creates an empty Bundle when none is set, so byte_array is null
            // unless onDataReceived stored a payload.
            final Bundle data = msg.getData();
            if (data != null)
                byte_array = data.getByteArray( "data" );

            switch(msg.what) {

                case 5111: // AV info
                    // Stores the frame count and connection type, then refreshes the resolution
                    // text and the status line.
                    frameCount = msg.arg1;
                    connectionType = msg.arg2;
                    if (videoWidth != 0 && videoHeight != 0) {
                        String tmp = String.format(Locale.US, "%dX%d",videoWidth,videoHeight);
                        if (resolutionView != null)
                            resolutionView.setText(tmp);
                    }
                    updateConnectionStatus();
                    break;

                case 5112: // AV resolution
                {
                    int width, height;
                    width = msg.arg1;
                    height = msg.arg2;
                    // A new size is taken when both width and height are positive and either
                    // differs from the current ones.
                    if (width > 0 && height > 0 && (width != videoWidth || height != videoHeight)) {
                        Log.d("ActivityPlayBack", "AV_RESOLUTION changed, current:" + videoWidth + "x" + videoHeight + " new:" + msg.arg1 + "x" + msg.arg2);
                        videoWidth = msg.arg1;
                        videoHeight = msg.arg2;
                        // updateLayout resets the resolution text, so it is written again below.
                        updateLayout();
                    }

                    if (videoWidth != 0 && videoHeight != 0) {
                        String tmp = String.format(Locale.US, "%dX%d",videoWidth,videoHeight);
                        if (resolutionView != null && tmp != null)
                            resolutionView.setText(tmp);
                    }
                    break;
                }

                case 5113: // AV channel
                    // Copies the channel from arg2 into the session only when it changed.
                    if (session != null && session.channel2 != msg.arg2) {
                        session.channel2 = msg.arg2;
                    }
                    break;

                case 8: // data package received
                    // At least 12 bytes are required before a record is parsed; shorter or missing
                    // payloads are ignored.
                    if (byte_array != null && byte_array.length >= 12) {
                        RecordEntry2 manager = new RecordEntry2(byte_array, 0);
                        if (manager.getType() == 1) {
                            String statusInfo;
                            String time = "";
                            if (!ActivityMain.sPendingFlag)
                                time = ActivityEventList.formatTimestamp(playbackTime);
                            statusInfo = String.format("%s, %s", getText(R.string.playback_paused), time);
                            statusView.setText(statusInfo);
                        } else if (manager.getType() == 2) {
                            if (!ActivityMain.sPendingFlag)
                                ActivityEventList.formatTimestamp(playbackTime);
                        } else if (manager.getType() == 4) {
                            if (session != null)
                                session.setDownloadEnabled(true);
                        } else if (manager.getType() == 0xf0) {
                            isPlaying = false;
                            if (playPauseView != null) playPauseView.setEnabled(false);
                            if (soundView != null) soundView.setEnabled(false);
                            statusView.setText(getText(R.string.playback_void_file));
                        } else if (manager.getType() == 0xf1) {
                            isPlaying = false;
                            if (playPauseView != null) playPauseView.setEnabled(false);
                            if (soundView != null) soundView.setEnabled(false);
                            statusView.setText(getText(R.string.tips_connection_full));
                            statusView.setTextColor(Color.RED);
                            AlertDialog.Builder tips = new AlertDialog.Builder(ActivityPlayBack.this);
                            tips.setIcon(android.R.drawable.ic_dialog_alert);
                            tips.setMessage(R.string.tips_connection_full);
                            tips.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopPlayback();
                                }}).show();
                        } else if (manager.getType() == 0xff) {
                            isPlaying = false;
                            if (playPauseView != null) playPauseView.setEnabled(false);
                            if (soundView != null) soundView.setEnabled(false);
                            statusView.setText(getText(R.string.playback_unknow_error));
                        }
                    }
                    break;

                case 5005: // connection failed
                    if (statusView != null)
                        statusView.setText(getText(R.string.info_connect_fail));
                    sessionClosed = true;
                    // updateConnectionStatus checks session.errorCode, not msg.what, so whether
                    // the controls are disabled depends on the code the session holds.
                    updateConnectionStatus();
                    break;

                case 5002:  // no network
                    sessionClosed = true;
                    if (statusView != null)
                        statusView.setText(getText(R.string.tips_no_network));
                    updateConnectionStatus();
                    break;

                case 5006: // session closed
                    // The closed flag is set only when the message carries a session object.
                    if ((P2PDevice) msg.obj != null)
                        sessionClosed = true;
                    if (statusView != null) {
                        statusView.setText(getText(R.string.info_session_closed));
                        // All three views are bound together in initViews, so checking statusView
                        // is enough here.
                        resolutionView.setText(getText(R.string.Unknown).toString());
                        sessionInfoView.setText(getText(R.string.Unknown).toString() + ", N=0, 0.00FPS");
                        updateConnectionStatus();
                    }
                    break;

                case 5099: // connected
                    // After a failure, close or offline message, a later connected report is
                    // ignored until onResume clears the flag.
                    if (statusView != null && !sessionClosed)
                        statusView.setText(getText(R.string.info_connected));
                    break;

                case 5211: // playback reached the end
                    // Only set to true in this class, so the one-second time advance stays off for
                    // the rest of this instance.
                    playbackEnded = true;
                    if (ActivityMain.sLiveViewState != 1) {
                        String timeString = "";
                        if (!ActivityMain.sPendingFlag)
                            timeString = ActivityEventList.formatTimestamp(playbackTime);
                        String statusInfo = String.format("%s, %s", getText(R.string.playback_play_end), timeString);
                        statusView.setText(statusInfo);
                        isPlaying = false;
                        Toast.makeText(ActivityPlayBack.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
                        stopPlayback();
                        finish();
                    }
                    break;

                case 5213: // device offline
                    // Shows the offline panel, and updateConnectionStatus disables the controls
                    // when the session reports the offline code.
                    offlineLayout.setVisibility(View.VISIBLE);
                    sessionClosed = true;
                    updateConnectionStatus();
                    break;

                case 6000: // screen locked
                    // Posted by onTick2 when the keyguard is locked.
                    stopPlayback();
                    finish();
                    break;

                case 6001: // one second of playback elapsed
                    // One timer second adds 1000 to the playback time, the amount onTick2 asks for
                    // with each 6001 message.
                    playbackTime += 1000;
                    if (!ActivityMain.sPendingFlag)
                        ActivityEventList.formatTimestamp(playbackTime);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}

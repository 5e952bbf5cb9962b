/*
 * Plays back one recorded camera event, a video or a photo, after getting the file in one of three
 * ways chosen by the "type" extra: asking the P2P device to send it, downloading it from a bound
 * cloud drive, or opening a local path directly. Device and drive callbacks are turned into
 * Messages for the handler, which updates status text and download progress and, once the file is
 * ready, calls onMessage to show the photo or start the VideoView. The onTick2 callback drives the
 * frame-rate, screen-lock and playback-clock messages. A self-reposting message refreshes the seek
 * bar and time labels every second until finishing is set. Layout follows portrait or landscape,
 * switched by a button or by the orientation sensor, and on destroy the fetched file is deleted
 * unless it was marked to keep.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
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

import app.drive.CloudCallback;
import app.drive.DriveClient;
import app.drive.FileEntry;
import app.drive.MediaItem;
import app.drive.MediaType;

import app.device.P2PDevice;
import app.device.DataListener;
import app.device.P2pDevice;
import app.device.CameraRegistry;
import app.device.TileLoadListener;

import camera.protocol.RecordCommands;
import camera.protocol.RecordEntry2;

import com.lorsatec.view.TipsDialogBuilder;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import jp.co.optex.optexvision.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityScPlayBack extends ExitActivity
			implements TileLoadListener, DataListener, RepeatingTimer.TickListener, CloudCallback {

	// periodic playback progress update
	private static final int VIDEO_PLAYER_TOUCH = 2002;

	private RelativeLayout parentLayout;
	private LinearLayout videoAreaLayout;
	private LinearLayout offlineLayout;
	private LinearLayout videoControllerLayout;
	private LinearLayout portraitControllerLayout;
	private LinearLayout titleLayout;
	private LinearLayout cameraInfoLayout;
	private LinearLayout functionsLayout;
	private LinearLayout endLayout;
	private VideoView videoView;
	private TextView timeStartText;
	private TextView timeEndText;
	private TextView timeStartPortraitText;
	private TextView timeEndPortraitText;
	private ProgressBar loadingProgressBar;
	private ProgressBar portraitProgressBar;
	/**
	 * Counts onTick2 calls so that the frame-rate and screen-lock check runs on every second call;
	 * it is reset there and whenever the download dialog is shown.
	 */
	private int clickCount = 0;
	private ImageView statusImagePortrait;
	private ImageView statusImage;
	private TextView cameraNameText;
	private TextView connectStatusText;
	private TextView resolutionText;
	private TextView sessionInfoText;
	private TextView soundButtonText;
	private TextView snapshotText;
	private TextView soundLandscapeText;
	private TextView snapshotLandscapeText;
	private ImageView fullScreenImage;
	private ImageView fullScreenImagePortrait;
	private ImageView downloadImage = null; // EventList download icon
	private ImageView previewImage = null;

	private P2pDevice device = null;
	/**
	 * Set when the user pauses; with it set, the next play tap resumes instead of pausing.
	 */
	private boolean paused;
	private int deviceIndex = -1;
	/**
	 * Cleared by the device error and end-of-playback messages; while false, onTick2 stops posting
	 * the one-second clock message 6001.
	 */
	private boolean playing = true;
	private boolean muted = true;
	/**
	 * Tracks the orientation this activity last requested, while orientationChanging and the two
	 * allowed flags hold a button-forced choice until the sensor reaches the matching range.
	 */
	private boolean landscape = false;
	private boolean orientationChanging = false;
	private boolean landscapeAllowed = true;
	private boolean portraitAllowed = true;
	private TextView titleText;
	private TipsDialogBuilder progressDialog;
	private int connectionType = -1;
	private int clientCount = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int frameCounter = 0;
	private String fpsText = "0.00";
	private long playbackTime = 0;
	/**
	 * Set once message 5211 arrives; after that onTick2 no longer advances the playback clock.
	 */
	private volatile boolean playbackEnded = false;
	/**
	 * Frames per second from the last updateFrameRate, e.g. 25.0; updateStatus maps it to the
	 * connecting/Poor, Normal or Good bands.
	 */
	public float signalQuality = 0;
	/**
	 * Set by the completion listener; the next play tap then seeks to the start and replays
	 * instead of toggling pause.
	 */
	private boolean completed;
	private String url = "";
	private long startTime = 0;
	private DriveClient downloader = null;
	private String filePath = "";
	/**
	 * Set by onBackPressed and onDestroy; the progress loop checks it before updating views and
	 * before reposting.
	 */
	private boolean finishing;
	/**
	 * 1 fetches from the device, 2 from the cloud drive, 3 opens a local file; -1 when the extra
	 * is missing, in which case onCreate starts no fetch. The download icon also sets it to 3 so
	 * onDestroy keeps the file.
	 */
	private int playType = -1;
	private int eventType = 0;
	private int photoNumber = 0;
	private String bindingDrive = "";
	private AudioManager audioManager;
	/**
	 * Height divided by width for the portrait video area; stays 0.75 until the device or the
	 * loaded file supplies a value.
	 */
	private float aspectRatio = 0.75f;
	private AlertDialog alertDialog = null;
	private OrientationEventListener orientationListener = null;

	private View.OnClickListener togglePlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			togglePlayback();
		}
	};

	/**
	 * Handles three states behind the play/pause icons: completed replays from position 0, paused
	 * resumes, and otherwise it pauses and returns early so that the shared
	 * start-and-show-pause-icon tail is skipped. Both the portrait and the landscape icons are set
	 * each time so they stay in step.
	 */
	private void togglePlayback() {
		if (completed) {
			Log.d("JswPlayback", "Replay file=" + filePath);
			completed = false;
			videoView.seekTo(0);
		} else {
			if (paused) {
				Log.d("JswPlayback", "Video Resume");
				paused = false;
			} else {
				Log.d("JswPlayback", "Video Pause");
				paused = true;
				videoView.pause();
				statusImagePortrait.setImageDrawable(ContextCompat.getDrawable(
						this, R.drawable.img_playback_01));
				statusImage.setImageDrawable( ContextCompat.getDrawable(
						this, R.drawable.img_playback_01));
				return;
			}
		}

		videoView.start();
		statusImagePortrait.setImageDrawable( ContextCompat.getDrawable(
				this, R.drawable.img_pause_01));
		statusImage.setImageDrawable(ContextCompat.getDrawable(
				this, R.drawable.img_pause_01));
	}

	private View.OnClickListener soundListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flipped flag is applied to the audio stream and to both sound buttons through
			// setMuted.
			muted = !muted;
			setMuted(muted);
		}
	};

	private View.OnClickListener snapshotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays at the storage message, which is what the user sees when external storage is
			// not mounted.
			int messageId = R.string.tips_save1;
			boolean success = false;
            Activity activity = ActivityScPlayBack.this;
			if (ActivityLiveView.isStorageMounted()) {
				File sdCard = Environment.getExternalStorageDirectory();
				String dirPath = sdCard.getAbsolutePath() + "/snapshot";
				File dir = new File(dirPath);
				if (!dir.exists()) {
					// A SecurityException from mkdir leaves without any toast at all.
					try {
						dir.mkdir();
					} catch (SecurityException se) {
						return;
					}
				}

				dirPath = dir.getAbsoluteFile().toString();
				String fileName = dirPath
						+ "/"
						+ ActivityLiveView.makeSnapshotFileName();
				// The frame comes from the VideoView's drawing cache; when that yields null,
				// saving is skipped and the failure message is shown.
				Bitmap frame = videoView != null ? videoView.getDrawingCache() : null;
				Log.d("JswPlaybck", "Snapshot frame=null?" + (frame == null) + " path=" + fileName);
				success = (frame != null) ? ActivityLiveView.saveBitmap(
						fileName, frame) : false;

				if (success) {
					messageId = R.string.tips_snapshot1;
					// Registering the saved file with the media scanner lets gallery apps list it;
					// the completion callback has nothing more to do.
					MediaScannerConnection.scanFile(
							ActivityScPlayBack.this,
							new String[] { fileName },
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
								}
							});
				} else {
					messageId = R.string.tips_snapshot0;
				}
			}

			DialogUtils.showToast(activity, activity.getText(messageId).toString());
		}
	};

	private View.OnClickListener fullScreenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Forces the opposite orientation and records which one was forced, so the sensor
			// listener in initViews does not undo it until the phone is physically turned to
			// match.
			orientationChanging = true;
			if (landscape) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				landscape = false;
				portraitAllowed = false;
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				landscape = true;
				landscapeAllowed = false;
			}
		}
	};

	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the first tap acts: switching playType to 3 makes onDestroy keep the file, and
			// the check icon shows that it is kept.
			if (playType != 3) {
				playType = 3;
				Toast.makeText(ActivityScPlayBack.this,
						getText(R.string.tips_save8), Toast.LENGTH_SHORT)
						.show();
				downloadImage.setImageDrawable(
						ContextCompat.getDrawable(ActivityScPlayBack.this,
								 R.drawable.img_check_01));
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Bound to the looper of the thread that constructs the activity, so device and drive
	 * callbacks routed through onDataReceived, onTileReady and onTileFailed can touch views here.
	 * The what codes mix device replies (1, 8, 173), status codes from the device layer and local
	 * timer codes (6000, 6001).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Byte payloads travel in the message Bundle under "data", as packed by
			// onDataReceived; for messages without a payload response stays null.
			byte[] response = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				response = bundle.getByteArray("data");
			}
			switch (msg.what) {
			case 8: {
				// record state notification
				if(response == null || response.length < 12){
					return;
				}
				RecordEntry2 entry = new RecordEntry2(response, 0);
				// Entry types handled: 1 shows the paused status with the clock time, 4 marks the
				// device record closed, 15 reports download progress, 240, 241 and 255 are errors,
				// and 20 means the file has arrived.
				if (entry.getType() == 1) {
					String date = ActivityMain.sPendingFlag ? "" : ActivityScEventListSD.formatTimestamp(playbackTime);
					String status = String.format("%s, %s",
							getText(R.string.playback_paused), date);
					connectStatusText.setText(status);
				} else if (entry.getType() == 2) {
					if (!ActivityMain.sPendingFlag) {
						ActivityScEventListSD.formatTimestamp(playbackTime);
					}
				} else if (entry.getType() == 4) {
					if (device != null) {
						device.setRecordClosed(true);
					}
				} else if (entry.getType() == 15) {
					// download progress
					if (progressDialog != null) {
						// For type 15 the percentage is carried in the field read by getCamIndex.
						progressDialog.updateProgressPercent(entry.getCamIndex());
					}
				} else if (entry.getType() == 240) {
					// Errors 240, 241 and 255 all stop playing and disable the play icon and sound
					// button; only the status text differs.
					playing = false;
					if (statusImagePortrait != null) {
						statusImagePortrait.setEnabled(false);
					}
					if (soundButtonText != null) {
						soundButtonText.setEnabled(false);
					}
					connectStatusText
							.setText(getText(R.string.playback_void_file));
				} else if (entry.getType() == 241) {
					playing = false;
					if (statusImagePortrait != null) {
						statusImagePortrait.setEnabled(false);
					}
					if (soundButtonText != null) {
						soundButtonText.setEnabled(false);
					}
					// The connection-full case additionally paints the text red and opens a dialog
					// that its OK button dismisses.
					connectStatusText
							.setText(getText(R.string.tips_connection_full));
					connectStatusText.setTextColor(0xffff0000);
					TipsDialogBuilder builder = new TipsDialogBuilder(
							ActivityScPlayBack.this, ActivityScPlayBack.this
							.getString(R.string.tips_connection_full));
					builder.setMessageStyle(R.color.PrimaryBlue,
							Gravity.CENTER);
					final AlertDialog dialog = builder.create();
					builder.setOkButton(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else if (entry.getType() == 255) {
					playing = false;
					if (statusImagePortrait != null) {
						statusImagePortrait.setEnabled(false);
					}
					if (soundButtonText != null) {
						soundButtonText.setEnabled(false);
					}
					connectStatusText
							.setText(getText(R.string.playback_unknow_error));
				} else if (entry.getType() == 20) {
					// file received from the device, start playing it
					Calendar c = Calendar.getInstance(TimeZone.getDefault());
					c.setTimeInMillis(startTime);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					sdf.setTimeZone(TimeZone.getDefault());
					// The device derives the local path from the same start time, event type and
					// photo number used for the request. Both listeners are removed before
					// onMessage so no further device messages reach this screen while the file is
					// shown.
					filePath = device.getRecordFilePath(startTime, eventType, photoNumber);
					device.removeDataListener(ActivityScPlayBack.this);
					device.removeTileListener(ActivityScPlayBack.this);
					ActivityScPlayBack.this.onMessage(filePath);
				}
			}
				break;
			case VIDEO_PLAYER_TOUCH:
				if (finishing) {
					return;
				}
				if (videoView != null) {
					// Adding 1 ms keeps the division defined for a zero duration; e.g. position
					// 5000 of duration 9999 gives 5000*100/10000 = 50 percent, and anything above
					// 100 leaves the bars unchanged.
					long duration = videoView.getDuration() + 1L;
					double percent = videoView.getCurrentPosition() * 100.0 / duration * 1.0;
					if (loadingProgressBar != null && percent <= 100.0) {
						loadingProgressBar.setProgress((int) percent);
						portraitProgressBar.setProgress((int) percent);
					}
					timeStartText.setText(formatTime(videoView.getCurrentPosition()));
					timeStartPortraitText.setText(formatTime(videoView.getCurrentPosition()));
				}
				// This message reposts itself every second. The loop stops only once finishing is
				// set, which happens in onBackPressed or onDestroy.
				if (!finishing) {
					handler.sendEmptyMessageDelayed(VIDEO_PLAYER_TOUCH, 1000L);
				}
				break;
			case 5002:
				// No network: the status line says so and updateStatus refreshes the session
				// labels.
				if (connectStatusText != null) {
					connectStatusText.setText(getText(R.string.tips_no_network));
				}
				updateStatus();
				break;
			case 5211:
				// event playback finished
				playbackEnded = true;
				// In live-view state 1 the end of playback is only recorded and the screen stays open.
				// Otherwise the end is shown, toasted and the activity finishes.
				if (ActivityMain.sLiveViewState == 1) {
					break;
				}
				String date = ActivityMain.sPendingFlag ? "" : ActivityScEventListSD
						.formatTimestamp(playbackTime);
				String status = String.format("%s, %s",
						getText(R.string.playback_play_end), date);
				connectStatusText.setText(status);

				playing = false;
				Toast.makeText(ActivityScPlayBack.this,
						getText(R.string.playback_play_end), Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case 5213:
				// device offline
				offlineLayout.setVisibility(View.VISIBLE);
				updateStatus();
				break;
			case 5215:
				// playback timeout
				dismissDialog();
				Toast.makeText(ActivityScPlayBack.this,
						R.string.tips_playback_timeout, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5005:
				if (connectStatusText != null) {
					connectStatusText
							.setText(getText(R.string.info_connect_fail));
				}
				updateStatus();
				break;
			case 5006: {
				P2pDevice device = (P2pDevice) msg.obj;

				if (connectStatusText == null)
					return;

				// Session closed: the labels fall back to Unknown with zero clients and 0.00 FPS.
				connectStatusText
						.setText(getText(R.string.info_session_closed));
				resolutionText.setText(getText(R.string.Unknown).toString());
				String sessionInfo = getText(R.string.Unknown).toString()
						+ ", N=0, 0.00FPS";
				sessionInfoText.setText(sessionInfo);
				updateStatus();
			}
				break;
			case 6000:
				// screen locked
				finish();
				break;
			case 6001:
				// one second of playback elapsed
				playbackTime += 1000;
				if (ActivityMain.sPendingFlag) {
					return;
				}
				ActivityScEventListSD.formatTimestamp(playbackTime);
				break;
			case 5111:
				// arg1 is the client count and arg2 the connection type that updateStatus turns
				// into direct or relay; the resolution label waits until 5112 has supplied a
				// nonzero size.
				clientCount = msg.arg1;
				connectionType = msg.arg2;
				if (videoWidth == 0 || videoHeight == 0) {
					updateStatus();
					return;
				}
				String resolutionWithClientCount = String
						.format("%dX%d", videoWidth, videoHeight);
				if (resolutionText != null) {
					resolutionText.setText(resolutionWithClientCount);
				}
				updateStatus();
				break;

			case 5112:
				// arg1 is width and arg2 height; a zero in either leaves the label as it was.
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				if (videoWidth == 0 || videoHeight == 0) {
					return;
				}
				String resolution = String.format("%dX%d", videoWidth,
						videoHeight);
				if (resolutionText != null) {
					resolutionText.setText(resolution);
				} else {
					return;
				}
				break;
			case 5113: {
				if (device != null) {
					// Copies the channel mode from arg2 onto the device only when it differs.
					if (device.channelMode != msg.arg2)
						device.channelMode = msg.arg2;
				}
			}

				break;
			case 1:
			case 173: {
				// event list result: number of recorded files
				int count = ((response[2] & 0xFF) << 8) | (response[1] & 0xFF);
				if (count > 0) {
					// The playback request runs on a new thread, off the main thread; the timeout
					// and the notify code 173 are set on the device before playback is started.
					new Thread() {
						@Override
						public void run() {
							device.setTimeout(10);
							device.setPlayNotify(
									173,
									eventType);

							device.startEventPlayback(
									deviceIndex,
									startTime,
									eventType,
									count, photoNumber);
						}
					}.start();
				} else {
					// Zero files: the dialog closes and a failure toast is shown.
					dismissDialog();
					Activity activity = ActivityScPlayBack.this;
					DialogUtils.showToast(activity, activity.getText(
							R.string.playback_fail).toString());
				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called once the player has opened the file, when the duration is known, so the end-time
	 * labels and pause icons are set here through runOnUiThread.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusImagePortrait.setImageDrawable(ContextCompat.getDrawable(
							ActivityScPlayBack.this, R.drawable.img_pause_01));
					statusImage.setImageDrawable(ContextCompat.getDrawable(
							ActivityScPlayBack.this, R.drawable.img_pause_01));
					timeEndText
							.setText(formatTime(videoView.getDuration()));
					timeEndPortraitText.setText(formatTime(videoView
							.getDuration()));
				}
			});
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			Log.d("JswPlayback", "Play finish ");
			// Read by togglePlayback to turn the next play tap into a replay from the start.
			completed = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusImagePortrait.setImageDrawable(ContextCompat.getDrawable(
							ActivityScPlayBack.this,
							R.drawable.img_playback_01));
					statusImage.setImageDrawable(ContextCompat.getDrawable(
							ActivityScPlayBack.this,
							R.drawable.img_playback_01));
				}
			});
		}
	};

	/**
	 * Milliseconds to "mm:ss"; e.g. 125000 gives 125 s, 2 min and 5 s, "02:05". Minutes are taken
	 * modulo 60, so 3725000 ms also shows "02:05". The fixed locale keeps the digits independent
	 * of the device language.
	 */
	private String formatTime(long time) {
		int second = (int) time / 1000;
		int minute = second / 60;
		second = second % 60;
		minute %= 60;
		return String.format(Locale.UK, "%02d:%02d", minute, second);
	}

	/**
	 * Used by the dialog's cancel button: closes the dialog and hides the play, sound and download
	 * controls.
	 */
	private void hideControls() {
		dismissDialog();
		if (statusImagePortrait != null) {
            statusImagePortrait.setVisibility(View.GONE);
		}
		if (soundButtonText != null) {
			soundButtonText.setVisibility(View.GONE);
		}
		if (downloadImage != null) {
			downloadImage.setVisibility(View.GONE);
		}

	}

	/**
	 * Applies the flag to the music stream and swaps the icons on both the portrait and the
	 * landscape sound buttons; the portrait button's label is set only outside live mode.
	 */
	private void setMuted(boolean muted) {
		if (muted) {

			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			soundButtonText.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_selor_sound_on, 0, 0);
			soundLandscapeText.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_selor_sound_on_rvdp, 0, 0);
			if (!ActivityMain.sLiveMode)
				soundButtonText.setText(R.string.unmute);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			soundButtonText.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_selor_sound_off, 0, 0);
			soundLandscapeText.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.btn_selor_sound_off_rvdp, 0, 0);
			if (!ActivityMain.sLiveMode)
				soundButtonText.setText(R.string.mute);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole time this activity is shown.
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Without an initialized Vitamio nothing below runs, so no layout is set and no fetch
		// starts.
		if (!Vitamio.isInitialized(getApplicationContext())) {
			return;
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// "url" is the cloud source, "time" the event start that also seeds the playback clock,
		// "index" the camera slot, "eventType" 1 for a photo, "type" the fetch source, and
		// "filePath" is read only for type 3.
		url = extras.getString("url");
		startTime = extras.getLong("time");
		playbackTime = startTime;
		deviceIndex = extras.getInt("index");
		eventType = extras.getByte("eventType", (byte) 0);
		photoNumber = extras.getInt("photoNumber", 0);
		playType = extras.getInt("type", -1);
		bindingDrive = extras.getString("bindingDrive");
		// The progress dialog appears before any fetch; onMessage, onError, the timeout and the
		// zero-files path close it.
		showDownloadDialog();
		device = (P2pDevice) CameraRegistry.getCameraAt(deviceIndex);
		Log.d("JswPlayback", "Device Index" + deviceIndex);

		if (device != null) {
			aspectRatio = device.getAspectRatio();
		}

		// initViews must run before updateDateText and setMuted, which write to the views it looks
		// up.
		initViews();

		updateDateText(startTime);
		setMuted(muted);

		// Type 1 asks the device to send the file, type 2 downloads from the cloud drive, type 3
		// shows the given local file at once.
		switch (playType) {
		case 1:
			requestDownload(eventType, photoNumber);
			break;
		case 2:
			startDownload();
			break;
		case 3:
			filePath = extras.getString("filePath");
			onMessage(filePath);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting finishing and removing pending progress messages stops the one-second loop from
		// touching views after destroy.
		finishing = true;
		handler.removeMessages(VIDEO_PLAYER_TOUCH);
		if (orientationListener != null) {
			orientationListener.disable();
		}
		if (device != null) {
			device.removeDataListener(this);
			device.removeTileListener(this);
		}

		// Files fetched for types 1 and 2 are temporary and deleted here; type 3, whether opened
		// from a path or marked by the download icon, is kept.
		if (playType != 3) {
			File path = new File(filePath);
			boolean state = path.delete();
			Log.d("playback", "onDestroy, delete [" + filePath
					+ "] successful=" + state);
		}
	}

	private void startDownload() {
		// The drive client reports back through the callback methods this activity implements,
		// such as onProgress and onError.
		downloader = DriveClient.createDrive(this, bindingDrive);
		downloader.setListener(this);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startTime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		MediaItem item;
		// The item name is "photo_" or "video_" plus the start time as 14 digits, in the default
		// time zone.
		if (eventType == 1) {
			item = new MediaItem("photo_" + sdf.format(c.getTime()),
					"", url, "", MediaType.IMAGE);
		} else {
			item = new MediaItem("video_" + sdf.format(c.getTime()),
					"", url, "", MediaType.VIDEO);
		}

		// 创建目录
		File dir = new File(device.getDownloadDir());
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (SecurityException se) {
				return;
			}
		}

		// A photo gets "-" plus its number and ".jpg", e.g. "-2.jpg" for photo 2, and a video gets
		// ".mp4"; the full path is the device download directory, "/", the name and the extension.
		String ext = eventType == 1 ? ("-" + photoNumber + ".jpg") : ".mp4";
		this.filePath = device.getDownloadDir() + "/" + item.getName() + ext;
		downloader.startDownload(this.filePath, item);

		Log.d("JswPlayback", "Url =   " + url);
	}

	private void requestDownload(int type, int photoNumber) {
		// A negative index means there is no camera slot, so nothing is registered or sent.
		if (deviceIndex < 0)
			return;

		// Listeners are registered before the command goes out so that any reply reaches the
		// handler.
		device.addDataListener(this);
		device.addTileListener(this);
		if (device.isOnline()) {
			sendDownloadCommand(type, photoNumber);
		} else {
			Toast.makeText(ActivityScPlayBack.this,
					getText(R.string.playback_download_fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void initViews() {
		setContentView(R.layout.scplayback);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		parentLayout = (RelativeLayout) findViewById(R.id.relaoutViewParent);
		videoAreaLayout = (LinearLayout) findViewById(R.id.linoutViewArea);
		offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
		videoControllerLayout = (LinearLayout) findViewById(R.id.videoPlayerController);
		// The landscape controller stays hidden until updateLayout decides which set of controls
		// fits the orientation.
		videoControllerLayout.setVisibility(View.INVISIBLE);
		portraitControllerLayout = (LinearLayout) findViewById(R.id.videoPlayerControllerPortrait);
		functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
		endLayout = (LinearLayout) findViewById(R.id.linoutEnd);
		cameraNameText = (TextView) findViewById(R.id.txvCameraName);
		connectStatusText = (TextView) findViewById(R.id.txvConnectStatus);
		resolutionText = (TextView) findViewById(R.id.txvReso);
		sessionInfoText = (TextView) findViewById(R.id.txvSessionInfo);
		soundButtonText = (TextView) findViewById(R.id.txvSound);
		snapshotText = (TextView) findViewById(R.id.txvSnapshot);
		soundLandscapeText = (TextView) findViewById(R.id.txvSoundLandscape);
		snapshotLandscapeText = (TextView) findViewById(R.id.txvSnapshotLandscape);

		videoView = (VideoView) findViewById(R.id.videoView);
		previewImage = (ImageView) findViewById(R.id.imageView);
		statusImagePortrait = (ImageView) findViewById(R.id.videoPlayerIvStatusPortrait);
		statusImage = (ImageView) findViewById(R.id.videoPlayerIvStatus);
		downloadImage = (ImageView) findViewById(R.id.ivEventDownload);

		titleLayout = (LinearLayout) findViewById(R.id.linoutTitle);
		titleText = (TextView) findViewById(R.id.txvTitle);
		cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
		timeStartText = (TextView) findViewById(R.id.videoPlayerTvTimeStart);
		timeEndText = (TextView) findViewById(R.id.videoPlayerTvTimeEnd);

		timeStartPortraitText = (TextView) findViewById(R.id.videoPlayerTvTimeStartPortrait);
		timeEndPortraitText = (TextView) findViewById(R.id.videoPlayerTvTimeEndPortrait);
		loadingProgressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBar);
		portraitProgressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBarPortrait);
		fullScreenImage = (ImageView) findViewById(R.id.videoPlayerIvFullScreen);
		fullScreenImagePortrait = (ImageView) findViewById(R.id.IvFullScreenPortrait);
		soundButtonText.setOnClickListener(soundListener);
		soundLandscapeText.setOnClickListener(soundListener);
		snapshotText.setOnClickListener(snapshotListener);
		snapshotLandscapeText.setOnClickListener(snapshotListener);

		statusImagePortrait.setOnClickListener(togglePlayListener);
		statusImage.setOnClickListener(togglePlayListener);

		fullScreenImage.setOnClickListener(fullScreenListener);
		fullScreenImagePortrait.setOnClickListener(fullScreenListener);
		downloadImage.setOnClickListener(downloadListener);

		// Hidden until onMessage shows a fetched file.
		downloadImage.setVisibility(View.GONE);

		findViewById(R.id.actionBarBack).setOnClickListener(backListener);
		findViewById(R.id.tvBtnBack_Liveview).setOnClickListener(backListener);

		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {

				// Portrait is 0 to 30 or at least 330 degrees, landscape 230 to 310; all other
				// readings, including unknown, are ignored.
				if ((orientation >= 0 && orientation <= 30)
						|| orientation >= 330) {
					// After a button-forced landscape the portrait readings are ignored until the
					// sensor has once reached landscape; otherwise a portrait reading clears the
					// pending state.
					if (orientationChanging) {
						if (landscape && !landscapeAllowed) {
							return;
						}
						portraitAllowed = true;
						orientationChanging = false;
						landscape = false;
					} else {
						// With no forced change pending, turning the phone upright while in
						// landscape switches back to portrait.
						if (landscape) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							landscape = false;
						} else {
							return;
						}
					}
				} else if (orientation >= 230 && orientation <= 310) {
					// After a button-forced portrait, landscape readings are ignored until the
					// sensor has first reached portrait, which sets portraitAllowed again.
					if (orientationChanging) {
						if (landscape || portraitAllowed) {
							landscapeAllowed = true;
							orientationChanging = false;
							landscape = true;
						} else {
							return;
						}
					} else {
						if (landscape) {
							return;
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							landscape = true;
						}
					}
				} else {
					return;
				}

				orientationChanging = false;
			}
		};
		orientationListener.enable();

		updateLayout();
	}

	private void updateLayout() {
		// Portrait shows title, info, function and end rows and sizes the video by aspect ratio,
		// e.g. width 1080 * 0.75 = 810; landscape shows the overlay controls and uses screen
		// height as width and screen width as height.
		boolean portrait = ActivityMain.isPortrait(this);

		int portraitVisibility = portrait ? View.VISIBLE : View.GONE;

		int landscapeVisibility = portrait ? View.GONE : View.VISIBLE;

		int color = portrait ? R.color.gray_bg : R.color.black;

		titleLayout.setVisibility(portraitVisibility);

		cameraInfoLayout.setVisibility(portraitVisibility);

		functionsLayout.setVisibility(portraitVisibility);

		endLayout.setVisibility(portraitVisibility);
		videoControllerLayout.setVisibility(landscapeVisibility);
		soundLandscapeText.setVisibility(landscapeVisibility);

		parentLayout.setBackgroundColor(getResources().getColor(color));

		int w = 0;
		int h = 0;

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (portrait) {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			parentLayout.setBackgroundColor(getResources().getColor(
					R.color.gray_bg));
			w = ActivityMain.sScreenWidth;
			h = (int) (w * aspectRatio);
		} else {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			w = ActivityMain.sScreenHeight;
			h = ActivityMain.sScreenWidth;
		}

		setVideoSize(w, h);

		titleText.setText(getText(R.string.txt_event_play));

		if (device != null) {
			cameraNameText.setText(device.getName());
			soundButtonText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces any open dialog. It cannot be dismissed by back or outside taps, so only its cancel
	 * button or code closes it. The title says video for eventType 0 and photo otherwise.
	 */
	private void showDownloadDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		
		progressDialog = new TipsDialogBuilder(this);
		progressDialog.showTitle( getString( eventType == 0 ?
				R.string.dialog_video_download : R.string.dialog_photo_download));
		progressDialog.setProgress(0, 100);

		progressDialog.setCancelButton(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the device field at click time, so the lookup that follows in onCreate is
				// in place by then.
				device.setDownloadCancelled(true);
				hideControls();
			}
		});

		alertDialog = progressDialog.create();
		alertDialog.setCancelable(false);
		alertDialog.show();

		clickCount = 0;

	}

	/**
	 * Needs mounted external storage; the command 188 carries the camera index, start time, event
	 * type and photo number packed by RecordCommands, and replies arrive through onDataReceived.
	 */
	private void sendDownloadCommand(int type, int photoNumber) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(ActivityScPlayBack.this, R.string.tips_save1,
					Toast.LENGTH_SHORT)
					.show();
			return;
		}

		byte[] data = RecordCommands.buildRecordCmd(deviceIndex,
														startTime, type,
														photoNumber);
		device.sendCommand( 188, data, data.length);
	}

	@Override
	public void onProgress(int percent) {
		if (progressDialog != null) {
			progressDialog.updateProgressPercent( percent);
		}
	}

	@Override
	public void onFilesLoaded(List<MediaItem> items) {
	}

	@Override
	public void onFolderSelected(FileEntry folder) {
	}

	/**
	 * Shows the event's date in the status line and its time of day in the session line until
	 * status messages replace them.
	 */
	private void updateDateText(long time) {
		connectStatusText.setText(P2PDevice.formatTime(time, "EEE,MMM dd, yyyy"));
		sessionInfoText.setText(P2PDevice.formatTime(time, "h:mm a"));
	}

	/**
	 * The container, VideoView and preview image get the same size, so a photo and a video occupy
	 * the same area.
	 */
	private void setVideoSize(int w, int h) {
		ViewGroup.LayoutParams lp = videoAreaLayout.getLayoutParams();
		lp.width = w;
		lp.height = h;
		videoAreaLayout.setLayoutParams(lp);
		lp = videoView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		videoView.setLayoutParams(lp);
		lp = previewImage.getLayoutParams();
		lp.width = w;
		lp.height = h;
		previewImage.setLayoutParams(lp);
    }

	@Override
	public void onDataReceived(int what, Object object, byte[] data) {
		// Each device callback becomes a handler Message; a byte payload is put in its Bundle
		// under "data", where handleMessage reads it back.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = object;
		if (data != null) {
	    	Bundle bundle = new Bundle();  
	    	bundle.putByteArray("data", data);
	    	msg.setData(bundle);
	    }
		handler.sendMessage(msg);
	}

	@Override
	public void onMessage(final String filename) {
		Log.d("JswPlaybck", "Filename=" + filename);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int h = 0, w = 0;
				if (eventType == 1) {
					Bitmap bitmap = BitmapFactory.decodeFile(filename);
					if (bitmap != null) {
						h = bitmap.getHeight();
						w = bitmap.getWidth();
					}
					previewImage.setImageBitmap(bitmap);
					videoView.setVisibility(View.GONE);
					statusImagePortrait.setVisibility(View.GONE);
				} else {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					try {
						mmr.setDataSource(filename);
						Bitmap bitmap = mmr.getFrameAtTime();
						// A null frame or an unreadable file is caught here as well, leaving w and
						// h at 0 so the aspect ratio stays unchanged.
						h = bitmap.getHeight();
						w = bitmap.getWidth();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							mmr.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					videoView.setVideoPath(filename);
					videoView.setOnPreparedListener(preparedListener);
					videoView.setOnCompletionListener(completionListener);
					videoView.start();
					previewImage.setVisibility(View.GONE);

					// Starts the one-second progress loop handled under VIDEO_PLAYER_TOUCH.
					handler.sendEmptyMessage(VIDEO_PLAYER_TOUCH);
				}
				if (h != 0 && w != 0) {
					// e.g. a 1920x1080 frame gives 1080/1920 = 0.5625, so in portrait a 1080-wide
					// screen sizes the area to 607 high; in landscape the size is left to
					// updateLayout.
					aspectRatio = (float) h / w;
					if (ActivityMain.isPortrait(ActivityScPlayBack.this)) {
						setVideoSize(ActivityMain.sScreenWidth,
								(int) (ActivityMain.sScreenWidth * aspectRatio));
					}
				}

				dismissDialog();
				// The download icon appears only for files fetched from the device or the drive.
				if (playType == 1 || playType == 2) {
					downloadImage.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onBitmapLoaded(Bitmap frame, Object ref) {
		// Each decoded frame counts toward the rate computed in updateFrameRate.
		increaseFrameCount();
	}

	/**
	 * Synchronized and nulls the field, so repeated calls from different paths do nothing after
	 * the first.
	 */
	private synchronized void dismissDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	public synchronized void increaseFrameCount() {
		++frameCounter;
	}

	public void updateFrameRate(long seconds) {
		if (seconds <= 0)
			return;
		long nFps;
		synchronized (this) {
			// Reads and resets the counter in one step against increaseFrameCount. Example: 50
			// frames in 2 s gives 100*50/2 = 2500, formatted "25.00", so signalQuality becomes
			// 25.0.
			nFps = 100 * frameCounter / seconds;
			frameCounter = 0;
		}
		fpsText = formatFps(nFps);
		signalQuality = (float) Float.valueOf(fpsText);
	}

	public boolean isScreenLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, which onTick2 turns into message 6000.
		return km.inKeyguardRestrictedInputMode();
	}

	@Override
	public void onError(int taskid) {
		// A drive failure only closes the progress dialog, on the UI thread, without any message.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// finishing is set before finish so the progress loop stops reposting.
		finishing = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		onBackPressed();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE
				|| orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Re-lays out for landscape or portrait; other orientation values are ignored.
			updateLayout();

		}
	}

	@Override
	public void onPause() {
		if (audioManager != null) {
			// The music stream is unmuted when leaving, and onResume reapplies the muted flag.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (audioManager != null) {
			setMuted(muted);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		// Volume keys adjust the music stream on key down and are consumed on both down and up;
		// back calls onBackPressed on key down and still reaches the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN && audioManager != null) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);

			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN && audioManager != null) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				onBackPressed();
			}
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onTick2() {
		// every second tick: refresh frame rate and leave when the screen is locked
		if (++clickCount % 2 == 0)
		{
			clickCount = 0;
			// Two ticks pass per call, so the frame count is divided over 2 seconds.
			updateFrameRate(2);
			if (isScreenLocked(this)) {
				Message msg = handler.obtainMessage();
				msg.what = 6000;
				msg.obj = device;
				handler.sendMessage(msg);
			}
		}
		

		// Playback time advances only in live-view state 2 while playing and before the end message has
		// arrived.
		if (ActivityMain.sLiveViewState == 2
				&& !playbackEnded && playing) {
			Message msg = handler.obtainMessage();
			msg.what = 6001;
			msg.obj = device;
			handler.sendMessage(msg);
		}

	}

	@Override
	public void onTileReady(int what, Object object, int arg1, int arg2) {
		// arg1 and arg2 pass through unchanged, feeding the client count, connection type and
		// video size codes; onTileFailed posts the same way, so the handler tells them apart only
		// by what.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = object;
		handler.sendMessage(msg);
	}

	@Override
	public void onTileFailed(int what, Object object, int arg1, int arg2) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = object;
		handler.sendMessage(msg);
	}

	@Override
	public void onSelectionChanged(int index) {

	}

	@Override
	public void onStateChanged(int state) {
	}

	@Override
	public void onCountChanged(int count) {

	}

	@Override
	public void onDriveInitialized() {

	}

	public void updateStatus() {
		// Connection type 0 shows direct and 1 relay; anything else leaves the label empty.
		String connectType = "";
		switch (connectionType) {
		case 0:
			connectType = getText(R.string.Direct_Connection).toString();
			break;
		case 1:
			connectType = getText(R.string.Relay_Connection).toString();
			break;
		default:
			break;
		}
		if (device != null) {
			// Connect failed, session closed and device offline fall to the else branch, which
			// shows Unknown and disables the controls.
			int errorCode = device.connectState;
			// connect failed, session closed or device offline
			if (errorCode != 5005
					&& errorCode != 5006
					&& errorCode != 5213) {
				// This call also counts toward clickCount, so status updates shorten the two-tick
				// cycle.
				onTick2();

				// Bands: 0 to 5 connecting, 6 to 15 and 16 and up playing with the clock time; a
				// value such as 5.5 matches none and leaves the text as it was.
				if (signalQuality >= 0 && signalQuality <= 5) {
					connectStatusText.setText(R.string.info_connecting);
				} else if (signalQuality >= 6 && signalQuality <= 15) {
					String date = ActivityScEventListSD.formatTimestamp(playbackTime);
					String status = String.format("%s, %s",
							getText(R.string.playback_playing), date);
					connectStatusText.setText(status);
				} else if (signalQuality >= 16) {
					String date = ActivityScEventListSD.formatTimestamp(playbackTime);
					String status = String.format("%s, %s",
							getText(R.string.playback_playing), date);
					connectStatusText.setText(status);
				}

				// When the connect-failed flag is set the raw fps text is shown; otherwise fpsText
				// is overwritten with Poor, Normal or Good by the same bands.
				if (ActivityMain.sConnectFailed) {
					String sessionInfo = String.format("%s, N=%d, %sFPS",
							connectType, clientCount, fpsText);
					if (sessionInfoText != null) {
						sessionInfoText.setText(sessionInfo);
					}

				} else {
					if (signalQuality >= 0 && signalQuality <= 5) {
						fpsText = getText(R.string.Poor).toString();
					} else if (signalQuality >= 6 && signalQuality <= 15) {
						fpsText = getText(R.string.Normal).toString();
					} else if (signalQuality >= 16) {
						fpsText = getText(R.string.Good).toString();
					}

					String sessionInfo = String.format("%s, N=%d, %s",
							connectType, clientCount, fpsText);

					sessionInfoText.setText(sessionInfo);
				}

				statusImagePortrait.setEnabled(true);
				soundButtonText.setEnabled(true);

			} else {
				resolutionText.setText(getText(R.string.Unknown).toString());
				String sessionInfo = getText(R.string.Unknown).toString()
						+ ", N=0, 0.00FPS";

				sessionInfoText.setText(sessionInfo);
				statusImagePortrait.setEnabled(false);
				soundButtonText.setEnabled(false);
			}
		}
	}

	protected String formatFps(long nFps) {
		// Renders a value in hundredths with two decimals: 2500 gives "25.00", 45 gives "0.45", 7
		// gives "0.07" and 0 gives "0.00".
		StringBuffer sb = new StringBuffer(Long.toString(nFps));
		int len = sb.length();
		if (len > 2) {
			sb.insert(len - 2, '.');
		} else {
			sb.insert(0, len == 2 ? "0." : "0.0");
		}
		return sb.toString();
	}

}

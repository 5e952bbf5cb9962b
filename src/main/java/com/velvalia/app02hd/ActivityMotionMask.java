/*
 * Lets the user edit a camera's motion mask (a 5×5 grid exchanged with the device as an int) or
 * privacy mask (a 40×24 grid exchanged as bytes) drawn over a snapshot from the device. onCreate
 * reads the device index, the mask type and an optional preloaded mask from the launching intent.
 * It then registers as a listener on the P2PDevice, requests a snapshot and, unless a mask was
 * passed in, asks the device for the current one. Device callbacks are repacked into Messages and
 * handled by messageHandler, which draws received masks, retries snapshot timeouts and finishes
 * the activity. Submit writes the grid back to the device and finishes with the inverse mask as
 * the result.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import camera.protocol.PtzPosition;
import app.device.TileLoadListener;
import app.device.DataListener;
import app.device.P2PDevice;
import app.device.CameraRegistry;

import com.lorsatec.view.DrawView;

import lib.timer.core.CountDownTimer2;

import jp.co.optex.optexvision.R;

public class ActivityMotionMask  extends Activity implements TileLoadListener,DataListener{
	private static final String TAG = ActivityMotionMask.class.getSimpleName();
	private Context context;
	private TextView refreshButton,submitButton;
	
	private RelativeLayout contentLayout;
	private ImageView snapshotView;
	private LinearLayout waitingLayout;
	private DrawView drawView;
	private Button backButton,cleanButton,rightButton,leftButton;
	private TextView titleView;
	private ProgressDialog progressDialog;
	/**
	 * Motion mask passed in by the caller when "update" is true; 0 means none and leaves the grid
	 * untouched in onBitmapLoaded.
	 */
	private int prevInverseMask = 0;
	/**
	 * Privacy mask bytes passed in by the caller; only read when maskType is 1 and loadPrevMask is
	 * set.
	 */
	private byte[] privateMask = null;
	private int deviceIndex = -1;
	private P2PDevice camera = null;
	private CountDownTimer2 snapshotTimer;
	/**
	 * Snapshot retries left: starting at 3, the first three timeouts restart the snapshot and the
	 * fourth shows the timeout toast.
	 */
	private int retryCount = 3;
	/**
	 * True when the caller supplied the mask in the intent, so no fetch request is sent and
	 * onBitmapLoaded applies the supplied mask instead.
	 */
	private boolean loadPrevMask;
	/**
	 * 0 selects the motion mask and 1 the privacy mask; any other value sets no title, no grid
	 * size and sends no fetch.
	 */
	private int maskType = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_motion_mask);
		
		this.context = this;				
		// Init view
		contentLayout = (RelativeLayout) findViewById(R.id.motionMaskLayout);
		waitingLayout = (LinearLayout) findViewById(R.id.msWaitingSnapsoht);
		backButton = (Button) findViewById(R.id.motionMaskBtnBack);
		snapshotView = (ImageView) findViewById(R.id.motionMaskIvSnapshot);
		drawView = (DrawView) findViewById(R.id.motionMaskDrawView);
		cleanButton = (Button) findViewById(R.id.motionMaskButtonClean);
		rightButton = (Button) findViewById(R.id.motionMaskButtonTwoFifthsOfTheRight);
		leftButton = (Button) findViewById(R.id.motionMaskThreeFifthsOfTheLeft);
		titleView = (TextView) findViewById(R.id.motionMaskTvTitle);
		refreshButton = (TextView) findViewById(R.id.motionMaskBtnRefresh);
		submitButton = (TextView) findViewById(R.id.motionMaskBtnSubmit);
		
		// The back button uses refreshClickListener, which posts 2002 and so finishes without
		// setting a result.
		backButton.setOnClickListener(refreshClickListener);
		cleanButton.setOnClickListener(maskClickListener);
		rightButton.setOnClickListener(maskClickListener);
		leftButton.setOnClickListener(maskClickListener);
		refreshButton.setOnClickListener(snapshotClickListener);
		submitButton.setOnClickListener(submitClickListener);
				
		// Parse intent data
		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing.
		deviceIndex = intent.getIntExtra("P2PDev_index", -1);
		loadPrevMask = intent.getBooleanExtra("update", false);
		maskType = intent.getIntExtra("mask_type", 0);
		Log.i(TAG, "Get intent, devIdx="+deviceIndex+" bPrevLoadMask="+loadPrevMask+" mask type="+maskType);

		// Initialize camera resources
		camera = CameraRegistry.getCameraAt(deviceIndex);
		// With no camera, no listener is registered, no snapshot starts and the fetch helpers
		// below do nothing, so the view gets neither a snapshot nor a device mask.
		if(camera != null) {
			camera.addAVListener(this);
			camera.addMessageListener(this);
			startGetSnapShot();
		}

		// Check mask type
		if(maskType == 0) {
			titleView.setText(getString(R.string.txtMotionMask));
			drawView.setGridSize(5, 5);
			// A preloaded mask is only stored here; it is drawn once the snapshot bitmap arrives
			// in onBitmapLoaded.
			if(loadPrevMask) {
				prevInverseMask = intent.getIntExtra("motion_mask", 0);
			} else {
				requestMotionMask();
			}
		} else if(maskType == 1) {
			titleView.setText(getString(R.string.txtPrivateMask));
			drawView.setGridSize(40, 24);
			if(loadPrevMask) {
				privateMask = intent.getByteArrayExtra("private_mask");
			} else {
				requestPrivateMask();
			}
		}			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the device and cancels the pending snapshot timer, so neither reaches
		// back into the destroyed activity.
		if (camera != null) {
			camera.removeListener(this);
			camera.removeEventListener(this);
		}
		if(snapshotTimer != null) {
			snapshotTimer.cancel();
		}
	}

// ---------------------------------------------------------------------------------------
// Listener
// ---------------------------------------------------------------------------------------
	@Override
	public void onTileReady(int tag, Object cookie, final int offsetX, final int offsetY) {
		// Repacks the callback as a Message so the view work happens in messageHandler: tag
		// becomes what, the offsets go in arg1/arg2 and the cookie in obj.
		Message message = this.messageHandler.obtainMessage();
		message.what = tag;
		message.arg1 = offsetX;
		message.arg2 = offsetY;
		message.obj = cookie;
		this.messageHandler.sendMessage(message);
	}
	
	@Override
	public void onTileFailed(int tag, Object cookie, int  offsetX, int offsetY) {
	}
	
	@Override
	public void onDataReceived(int what, Object cookie, final byte[] data) {
		// The payload travels in a Bundle under "data"; when data is null no Bundle is set, so
		// handleMessage reads data as null and the length checks return early.
		Message message = this.messageHandler.obtainMessage();
		message.what = what;
		message.obj = cookie;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		this.messageHandler.sendMessage(message);
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bmp, Object cookie) {
		// Shows the decoded snapshot, resizes the content area to the cell size held in
		// ActivityMain, then overlays the preloaded mask if one was passed in.
		snapshotView.setImageBitmap(bmp);
		
		ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
		layoutParams.width = ActivityMain.sCellWidth;
		layoutParams.height = ActivityMain.sCellHeight169;
		contentLayout.setLayoutParams(layoutParams);
		contentLayout.invalidate();

		// A prevInverseMask of 0 is skipped, so the grid is not overwritten with an empty mask.
		if(loadPrevMask && maskType == 0) {
			if(prevInverseMask > 0)
				drawView.setMaskOfInverse(prevInverseMask);
		} else if(loadPrevMask && maskType == 1) {
			drawView.setPrivacyMask(privateMask);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// obj carries the cookie from the listener callbacks and is cast to the device; for
			// 2001 and 2002, sent through sendEmptyMessageDelayed, it is null.
			P2PDevice camera = (P2PDevice)msg.obj;
			PtzPosition pos;
			byte[] data = null;
			Bundle b = msg.getData();
			
			if (b != null) {
				data = b.getByteArray("data");
			}
			String valString = "";
			switch (msg.what) {
				// Session closed
				case 5006:
				{
					// Quit this Activity
					if (camera != null) {
						// Finishing through 2001 after 500 ms lets the toast appear first and
						// returns the current inverse mask as a RESULT_OK result.
						Toast.makeText(context, getString(R.string.info_session_closed), Toast.LENGTH_LONG).show();
						messageHandler.sendEmptyMessageDelayed(2001, 500);
						Log.w(TAG, "CONN_INFO_SESSION_CLOSED");
					}
					break;
				}

				// Snapshot received
				case 5215:
					waitingLayout.setVisibility(View.INVISIBLE);
					if(camera != null) {
						// Decoding is left to the device object that arrived as this message's
						// cookie.
						camera.decodeSnapshot2();
					}
					break;

				// Motion mask read from the device
				case 163:
					// Only payloads of at least 16 bytes are parsed; the mask value is read as the
					// X field of a PtzPosition parsed from offset 0.
					if(data == null || data.length < 16)
						return;
					
					dismissProgress();
					pos = new PtzPosition();
					pos.parse(data, 0);
					setInverseMask(pos.getX());
					valString = "IOCTRL_TYPE_GET_MOTION_MASK_RESP, value:";
					Log.v(TAG, valString+pos.getX());
					break;
					
				// Privacy mask read from the device: index, enable, reserved, pad, then the cells
				case 167:
					dismissProgress();
					// Skips the four header bytes; a payload of exactly 4 bytes gives an empty
					// cell array.
					if(data == null || data.length < 4)
						return;

					drawView.setPrivacyMask(Arrays.copyOfRange(data, 4, data.length));
					drawView.refreshAll();
					break;

				// Motion mask written to the device
				case 161:
					dismissProgress();
					// Only logs the echoed value; the activity is finished from saveMotionMask,
					// not from this response.
					if(data == null || data.length < 16)
						return;
					
					pos = new PtzPosition();
					pos.parse(data, 0);
					valString = "IOCTRL_TYPE_SET_MOTION_MASK_RESP, value:";
					Log.v(TAG, valString+pos.getX());
					break;

				// Snapshot timed out
				case 5214:
					// Post-decrement: with retryCount at 3 the checks see 3, 2 and 1 and retry,
					// then 0 shows the toast; later timeouts keep counting below zero and keep
					// showing it.
					if(retryCount-- > 0){
						startGetSnapShot();
					} else {
						waitingLayout.setVisibility(View.INVISIBLE);
						Toast.makeText(ActivityMotionMask.this,getString(R.string.tips_snapshot_timeout), Toast.LENGTH_LONG).show();
					}
					break;

				// Finish with result (2001) or go back (2002)
				case 2001:
				case 2002:
				{
					// 2001 returns the drawn inverse mask under "motion_mask" with RESULT_OK for
					// both mask types; 2002 finishes without a result.
					if(msg.what == 2001){
						Intent intent = new Intent();
						intent.putExtra("motion_mask", getInverseMask());
						ActivityMotionMask.this.setResult(RESULT_OK, intent);
					}
					ActivityMotionMask.this.finish();
				}
				default:
					break;
			}
		}
	};

	private void startGetSnapShot() {
		// No snapshot is requested while the device is disconnected or bEnterLiveview is set; the
		// waiting overlay and the timer are then left as they were.
		if(camera == null || !camera.isConnected() || camera.bEnterLiveview){
			Log.w(TAG, "startGetSnapShot, camera not connected or bEnterLiveview");
			return;
		}
		waitingLayout.setVisibility(View.VISIBLE);
		if(camera != null) {
			camera.startGetOnePic();
		}
		// Cancelling the previous timer keeps one countdown per request, so a refresh tap restarts
		// the wait instead of adding a second overlay-hiding timer.
		if(snapshotTimer != null) {
			snapshotTimer.cancel();
		}
		CountDownTimer2 countDownTimer2 = new CountDownTimer2(11000,1000)
		{
			@Override
			public void onFinish() {
				// Hides the waiting overlay when the countdown ends, even if no snapshot arrived;
				// retries are driven by message 5214, not by this timer.
				waitingLayout.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onTick(long millisUntilFinished) {//每秒執行
			}
		};
		snapshotTimer = countDownTimer2;
		countDownTimer2.start();
	}
// ---------------------------------------------------------------------------------------
// onClick
// ---------------------------------------------------------------------------------------
	View.OnClickListener refreshClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			messageHandler.sendEmptyMessageDelayed(2002, 500);
		}	
	};
	
	/**
	 * The clean, right and left buttons share this listener and are told apart by view id.
	 */
	View.OnClickListener maskClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Clear mask
				case R.id.motionMaskButtonClean:
					drawView.clearMask();
					break;
					
				// Set right 2/5 mask
				case R.id.motionMaskButtonTwoFifthsOfTheRight:
					drawView.fillRight();
					break;
					
				// Set left 3/5 mask
				case R.id.motionMaskThreeFifthsOfTheLeft:
					drawView.fillLeft();
					break;
			}
		}
	};
	
	View.OnClickListener snapshotClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			startGetSnapShot();
		}
	};
	
	View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Set MASK
			if(maskType == 0) {
				// Motion masks go through a confirmation first; privacy masks are written
				// directly.
				confirmDisable();
			} else if(maskType == 1) {
				savePrivateMask();
			}
		}
		
		private void confirmDisable() {
			// An inverse value of 0 asks for confirmation before writing; Cancel leaves both the
			// grid and the device unchanged.
			int inverse = getInverseMask();				
			if(inverse == 0) {					
				new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.tips_motion_mask_disable)
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int bid) {
						saveMotionMask();
					}
				})
				.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int bid) { }
				}).show();
			} else {
				saveMotionMask();
			}
		}
	};
	
// ---------------------------------------------------------------------------------------
// Function
// ---------------------------------------------------------------------------------------
	private void saveMotionMask() {
		// A negative return from the device call only logs; zero or a positive value shows the
		// saved toast and finishes with the result after 500 ms.
		int inverse = getInverseMask();						
		int ret = setMotionMaskToDevice(inverse);
		if(ret >= 0) {
			Toast.makeText(context, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
			messageHandler.sendEmptyMessageDelayed(2001, 500);
		} else {
			Log.w(TAG, "onSubmitClickListener, Motion mask write failure.");
		}
	}
	
	/**
	 * Same flow as saveMotionMask, but the 2001 result still carries the inverse mask, not the
	 * privacy bytes.
	 */
	private void savePrivateMask() {
		byte[] mask = getPrivateMask();
		int ret = setPrivateMaskToDevice(mask);
		if(ret >= 0) {
			Toast.makeText(context, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
			messageHandler.sendEmptyMessageDelayed(2001, 500);
		} else {
			Log.w(TAG, "onSubmitClickListener, Private mask write failure.");
		}
	}
	
	private void dismissProgress() {
		// progressDialog stays null until the first fetch, so this does nothing when no fetch was
		// made.
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	private void requestMotionMask() {
		if(camera != null) {
			// The dialog stays up until the matching response reaches messageHandler.
			showProgress(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
			camera.fetchMotionMaskStatus();
		}
	}
	
	private void requestPrivateMask() {
		if(camera != null) {
			showProgress(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
			camera.fetchPrivateMaskStatus();
		}
	}
	
	private int getInverseMask() {
		return drawView.getMaskOfInverse();
	}	
	
	private byte[] getPrivateMask() {
		return drawView.getPrivacyMask();
	}
	
	private void setInverseMask(int mask) {
		drawView.setMaskOfInverse(mask);
		drawView.refreshAll();
	}
	
	private int setMotionMaskToDevice(int value) {
		Log.v(TAG, "setMotionMaskToDevice, value:"+value);
		// The same value is passed as both arguments of setMotionMaskBits.
		return camera.setMotionMaskBits(value, value);
	}
	
	private int setPrivateMaskToDevice(byte[] value) {
		Log.v(TAG, "setPrivateMaskToDevice");
		// The three leading byte arguments are always 0.
		return camera.setPrivateMaskBits((byte)0, (byte)0, (byte)0, value);
	}

	private void showProgress(String title, String message) {
		// Each call creates a new dialog and overwrites the field, so dismissProgress only reaches
		// the latest one.
		progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		if(title != null)
			progressDialog.setTitle(title);
		if(message != null)
			progressDialog.setMessage(message);
		progressDialog.show();
	}
}

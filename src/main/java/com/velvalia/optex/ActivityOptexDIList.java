/*
 * Shows the door inputs (DIs) registered on one camera and lets the user set the chime tone, pick
 * the unlock DI and its relay duration, rename or delete a DI, and add a new one. Each resume
 * registers this activity as the camera's data listener, shows a loading dialog and asks for the
 * DI list. Device replies reach onDataReceived, which forwards them to MessageHandler by message
 * id. Id 261 replaces diInfoList and redraws the list, and the other ids update toneIndex,
 * durationIndex or report a finished delete. The dialogs, the adapter and the handler all read and
 * write the same index fields.
 */
package com.velvalia.optex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cloudauth.DialogHelper;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2PDevice;
import camera.protocol.PairPacket;
import camera.protocol.RecordIndex;
import camera.protocol.ValuePacket;

import com.lorsatec.view.SingleChoiceAdapter;
import com.lorsatec.view.TipsDialogBuilder;
import com.velvalia.app02hd.MainApplication;

import java.lang.ref.WeakReference;

import jp.co.optex.optexvision.R;

/**
 * Device callbacks come in through DataListener and are applied on the handler's thread, so views
 * are only touched from MessageHandler.
 */
public class ActivityOptexDIList extends Activity implements DataListener {
	private static final String TAG = ActivityOptexDIList.class.getSimpleName();
	private Handler handler;
	/**
	 * Registry index from the intent, or -1 when absent; it is passed unchanged to the add and
	 * edit screens so they address the same camera.
	 */
	private int cameraIndex;
	private P2PDevice camera;
	private TextView titleView;

	private TextView editView;
	private LinearLayout addLayout;
	private TextView chimeToneView;
	private TextView unlockSettingView;
	private LinearLayout settingLayout;
	/**
	 * Tone and duration hold the device's one-based values, and -1 means not yet known;
	 * unlockIndex holds a DI index from diInfoList.getIndex, not a row position, and -1 means
	 * unlock is disabled.
	 */
	private int toneIndex = -1;
	private int unlockIndex = -1;
	private int durationIndex = -1;
	/**
	 * Stays null until the first 261 reply, so the adapter reports zero rows and the chime dialogs
	 * refuse to open before then.
	 */
	private RecordIndex diInfoList;
	private AlertDialog loadingDialog;
	private AlertDialog chimeDialog;
	/**
	 * The deleting progress dialog, kept so the success dialog can close it when the delete reply
	 * arrives.
	 */
	private AlertDialog pairingDialog;

	/**
	 * Belongs to the chime dialog that is currently open and is replaced each time showChimeDialog
	 * builds a new one.
	 */
	private SingleChoiceAdapter toneAdapter;
	/**
	 * Zero-based row chosen in the open chime dialog; -1 means no row is selected.
	 */
	private int settingPos = -1;

	/**
	 * Adapter row last tapped in edit mode; both the rename intent and the delete command read it.
	 */
	private int selectedPos;
	private boolean editMode = false;

	private DiListAdapter diAdapter = new DiListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		// The handler must exist before any device callback, and the listener is added only later
		// in onResume.
		handler = new MessageHandler(this);
		initCamera();
		initViews();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	private void requestDiList() {
		if (camera != null)
			camera.fetchOptexDoorChimeInfo2();
	}

	private void initCamera() {
		cameraIndex = getIntent().getIntExtra("P2PDev_index", -1);
		camera = CameraRegistry.getCameraAt(cameraIndex);
		// Starts from the unlock DI saved under the device id, until the first list reply resolves
		// it against the real records.
		if (camera != null)
			unlockIndex = MainApplication.getInstance().getIntPreference(camera.getDid());
		Log.d(TAG, "getCurrentCamera, index=" + cameraIndex + " unlock index=" + unlockIndex);

		// no camera selected, finish me
		if (camera == null)
			finish();
	}

	private void initViews() {
		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_di_list);

		TextView btnBack = (TextView) this.findViewById(R.id.diListBtnBack);
		titleView = this.findViewById(R.id.tvDiListTitle);
		editView = this.findViewById(R.id.diListEdit);
		addLayout = this.findViewById(R.id.diAdd);
		chimeToneView = this.findViewById(R.id.tvDiListChimeTone);
		unlockSettingView = this.findViewById(R.id.tvDiListUnlockSetting);
		settingLayout = this.findViewById(R.id.diListSettingLayout);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		RecyclerView listView = findViewById(R.id.rcvDiList);
		listView.setLayoutManager(layoutManager);
		// Attached while diInfoList is still null, so the list stays empty until the first 261
		// reply.
		listView.setAdapter(diAdapter);

		// button click listener
		btnBack.setOnClickListener(clickListener);
		editView.setOnClickListener(clickListener);
		addLayout.setOnClickListener(clickListener);
		chimeToneView.setOnClickListener(clickListener);
		unlockSettingView.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.diListEdit:
					visibleEditMode(true);
					break;

				case R.id.diAdd:
					Intent intent = new Intent(ActivityOptexDIList.this, ActivityOptexAddDI.class);
					intent.putExtra("P2PDev_index", cameraIndex);
					// Request code 2 is matched in onActivityResult, which reloads the list after
					// a successful add.
					startActivityForResult(intent, 2);
					break;

				case R.id.tvDiListChimeTone:
					showChimeDialog(10);
					break;

				case R.id.tvDiListUnlockSetting:
					// Unlock setup starts with DI selection (11); confirming with unlock on chains
					// into the duration dialog (12).
					showChimeDialog(11);
					break;

				case R.id.diListBtnBack:
					// Back leaves edit mode first and closes the screen only from normal mode.
					if (editMode)
						visibleEditMode(false);
					else
						finish();
					break;
			}
		}
	};

	/**
	 * Runs when message 275 arrives: it replaces the deleting dialog with a success screen whose
	 * OK reloads the list.
	 */
	private void showDeleteSuccessDialog() {
		if (pairingDialog != null)
			pairingDialog.dismiss();

		final AlertDialog dialog = DialogHelper.showFullscreenDialog(this, R.layout.di_delete_success);
		dialog.setCancelable(false);
		dialog.show();

		TextView titleView = dialog.findViewById(R.id.diSuccessTitle);
		View btnBack = dialog.findViewById(R.id.diPairingSuccessBtnBack);
		// Back is hidden and the dialog is not cancelable, so OK is the only way out and the
		// reload always runs.
		btnBack.setVisibility(View.INVISIBLE);

		TextView btnNext = dialog.findViewById(R.id.diPairingSuccessBtnNext);
		btnNext.setText(getString(R.string.btn_ok));
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int diCurrentIndex = diInfoList.getIndex(selectedPos);
				int channel = MainApplication.getInstance().getIntPreference(camera.getDid());
				Log.d(TAG, "showDeleteSuccessDialog, cur=" + diCurrentIndex + " save=" + channel);

				// The loading dialog stays up until the 261 reply dismisses it in the handler.
				showLoadingDialog();
				requestDiList();
				dialog.dismiss();
			}
		});
	}

	/**
	 * The delete command is sent only when the user presses OK here; closing with back sends
	 * nothing.
	 */
	private void showDeletingDialog() {
		pairingDialog = DialogHelper.showFullscreenDialog(this, R.layout.di_pairing);
		pairingDialog.setCancelable(false);
		pairingDialog.show();

		TextView titleView = pairingDialog.findViewById(R.id.diPairingTitle);
		titleView.setText(getString(R.string.sc_di_deleting));

		TextView tips = pairingDialog.findViewById(R.id.diPairingTips);
		tips.setText(R.string.sc_di_deleting_tips);

		TextView msgText = pairingDialog.findViewById(R.id.diPairingMessage);
		msgText.setText(R.string.sc_di_deleting_led_tips);

		ImageView iv = pairingDialog.findViewById(R.id.diPairAnim);
		// The cast requires the layout's image to be an AnimationDrawable, otherwise it throws
		// ClassCastException.
		AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
		ad.start();

		TextView okBtn = pairingDialog.findViewById(R.id.diPairingBtnOk);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (camera != null) {
					// Converts the tapped row position into the device's DI index before deleting.
					camera.deleteOptexDevice(diInfoList.getIndex(selectedPos));
				}
			}
		});
		okBtn.setVisibility(View.VISIBLE);

		View btnBack = pairingDialog.findViewById(R.id.diPairingBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pairingDialog.dismiss();
			}
		});
	}

	private void showLoadingDialog() {
		// Closes any earlier loading dialog first, so replacing the field never leaves one on
		// screen.
		dismissLoadingDialog();

		loadingDialog = DialogHelper.showDialog(this, R.layout.loading_dlgwait);
		TextView msgText = loadingDialog.findViewById(R.id.text_tip);
		msgText.setText(getString(R.string.btn_load));
	}

	// type: 10 chime tone, 11 unlock DI selection, 12 unlock duration
	private void showChimeDialog(final int type) {
		// With no list or no recorded DIs nothing opens, which matches the gray buttons set in the
		// 261 branch.
		if (diInfoList == null || diInfoList.countRecorded() <= 0)
			return;

		// Snapshots taken before any Test press, so cancel can send back the values that were in
		// effect when the dialog opened.
		final int diSaveIndex = toneIndex;
		final int diSaveDuration = this.durationIndex;

		chimeDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		View dialogView = chimeDialog.getLayoutInflater().inflate(R.layout.di_chime_tone_dialog, null);
		chimeDialog.setCancelable(false);
		chimeDialog.setView(dialogView);

		CheckBox unlockCheckBox = dialogView.findViewById(R.id.diUnlockCheckBox);
		TextView title = dialogView.findViewById(R.id.diChimeTitle);
		TextView okBtn = dialogView.findViewById(R.id.diChimeBtnOk);
		TextView btnCancel = dialogView.findViewById(R.id.diChimeBtnCancel);

		final ImageView iv = dialogView.findViewById(R.id.ivDiTest);
		LinearLayout unlockLayout = dialogView.findViewById(R.id.diChimeUnlockLayout);
		LinearLayout btnTest = dialogView.findViewById(R.id.diChimeBtnTest);

		ListView chimeListView = dialogView.findViewById(R.id.diChimeListView);

		Drawable itemBackground = null;
		String[] items = null;

		if (type == 10) {
			title.setText(getString(R.string.sc_di_chime_tone));
			unlockLayout.setVisibility(View.GONE);
			btnTest.setVisibility(View.VISIBLE);

			itemBackground = ContextCompat.getDrawable(this,R.drawable.img_chime_tone_01);

			items = getResources().getStringArray(R.array.optex_door_chime_ringtone);
			settingPos = toneIndex - 1; // toneIndex is not zero-based, plus one

		} else if (type == 11) {
			title.setText(getString(R.string.sc_di_select_unlock_di));
			unlockLayout.setVisibility(View.VISIBLE);
			btnTest.setVisibility(View.GONE);

			items = diInfoList.getNames();
			// Maps the stored DI index back to its row, so the current unlock DI shows as
			// selected.
			settingPos = diInfoList.getUnlockPosition(unlockIndex);

		} else if (type == 12) {
			title.setText(getString(R.string.sc_di_duration_time));
			unlockLayout.setVisibility(View.GONE);
			btnTest.setVisibility(View.GONE);

			itemBackground = ContextCompat.getDrawable(this,R.drawable.img_unlock_setting_01);

			items = getResources().getStringArray(R.array.optex_door_chime_relay_time);
			// Same one-based shift as the tone: durationIndex 3 preselects row 2.
			settingPos = durationIndex - 1;
		}

		if (itemBackground != null)
			iv.setImageDrawable(itemBackground);

		SingleChoiceAdapter.ItemClickListener itemClickListener = new SingleChoiceAdapter.ItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Tapping the row that is already selected changes nothing.
				if (position == settingPos)
					return;

				settingPos = position;
				Log.d(TAG, "onItemClick, position=" + position);
				toneAdapter.setSelectedPosition(position);
			}
		};

		// Test sends the chosen value to the device at once without closing, so the user can hear
		// or try it; cancel undoes it using the snapshots.
		View.OnClickListener testClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (type == 10) {
					setChimeTone(settingPos);
				} else if (type == 12) {
					setUnlockDuration(unlockIndex, settingPos);
				}
			}
		};

		View.OnClickListener okClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				chimeDialog.dismiss();

				switch (type) {
					case 10:
						Log.d(TAG, "onBtnOkClick,  mDiSettingPos=" + settingPos + " diToneIndex=" + toneIndex);
						// settingPos is zero-based and toneIndex one-based: with toneIndex 3,
						// choosing row 2 sends nothing, while row 4 sends tone 5.
						if (toneIndex != settingPos + 1) {
							setChimeTone(settingPos);
						}
						break;

					case 11:
						// An unlock DI is stored only when the box is checked and a row is chosen;
						// its current duration is loaded so the duration dialog opens on it.
						if (unlockCheckBox.isChecked() && settingPos >= 0) {
							unlockIndex = diInfoList.getIndex(settingPos);
							durationIndex = diInfoList.getDuration(unlockIndex);

							showChimeDialog(12);

						} else {
							unlockIndex = -1; // disable unlock
						}

						Log.d(TAG, "onBtnOkClick,  mDiSettingPos=" + settingPos + " diUnlockIndex=" + unlockIndex);
						// Saved whether unlock was set or disabled; opening dialog 12 above does
						// not block, so this still runs, and that dialog reads the field, not the
						// preference.
						MainApplication.getInstance().setIntPreference(camera.getDid(), unlockIndex);
						break;

					case 12:
						// Sends only on a real change, for example durationIndex 2 with row 1
						// sends nothing.
						if (settingPos != durationIndex - 1)
							setUnlockDuration(unlockIndex, settingPos);
						break;
				}

				// Rebinds the rows so the unlock icon moves to the newly chosen DI.
				diAdapter.notifyDataSetChanged();
			}
		};

		View.OnClickListener cancelClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				chimeDialog.dismiss();

				if (type == 10) {
					if (diSaveIndex != toneIndex) { // restore tone index for no-saving data
						// diSaveIndex is one-based and setChimeTone adds one, hence the minus one;
						// the comparison works because toneIndex changes only when message 267
						// arrives.
						setChimeTone(diSaveIndex - 1);
					}
				} else if (type == 12) {
					// Cancelling the duration step restores the old duration if a Test changed it
					// and goes back to DI selection; cancelling selection (11) leaves unlockIndex
					// unchanged.
					if (unlockIndex >=0 && diSaveDuration != durationIndex) {
						setUnlockDuration(unlockIndex, diSaveDuration - 1);
					}
					showChimeDialog(11);
				}
			}
		};

		toneAdapter = new SingleChoiceAdapter(this, chimeDialog.getLayoutInflater(), items);
		toneAdapter.setSelectedPosition(settingPos);
		// In the DI selection dialog the rows can only be picked while the unlock box is checked.
		toneAdapter.setItemsEnabled((type != 11) || unlockCheckBox.isChecked());
		toneAdapter.setOnItemClickListener(itemClickListener);
		chimeListView.setAdapter(toneAdapter);
		chimeListView.setVisibility(View.VISIBLE);

		// The listener is set before the initial setChecked below, so the starting state also sets
		// the label, color and row enabling.
		unlockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setText(getString(isChecked? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off));
				buttonView.setTextColor(getResources().getColor(isChecked? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));
				toneAdapter.setItemsEnabled(isChecked); // about to unlock DI
			}
		});
		// disabled unlock when empty DI, not position selected
		unlockCheckBox.setChecked(diInfoList.countRecorded() > 0 && unlockIndex >= 0);

		btnTest.setOnClickListener(testClickListener);
		okBtn.setOnClickListener(okClickListener);
		btnCancel.setOnClickListener(cancelClickListener);
		chimeDialog.show();
	}

	private void visibleEditMode(boolean visibled) {
		editMode = visibled;
		refreshViews();
	}

	/**
	 * Edit mode hides the edit button and the settings area and changes the title; rebinding swaps
	 * the row icons between edit and normal mode.
	 */
	private void refreshViews() {
		int visible = editMode? View.INVISIBLE : View.VISIBLE;
		if (editMode) {
			titleView.setText(getText(R.string.sc_di_list_edit));
		} else {
			titleView.setText(getText(R.string.sc_di_list));
		}

		editView.setVisibility(visible);
		settingLayout.setVisibility(visible);

		diAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes a zero-based row: row 0 sends ringtone 1.
	 */
	private void setChimeTone(int index) {
		int ringtone = index + 1; // toneIndex is not zero-based, plus one

		if (camera != null) {
			camera.setDoorChimeRingtone(ringtone);
		}
	}

	/**
	 * position 0 sends duration value 1 for DI diIndex.
	 */
	private void setUnlockDuration(int diIndex, int position) { // diIndex and Duration
		int diDurationIndex = position + 1; // diDurationIndex is not zero-based, plus one

		if (camera != null) {
			camera.setOptexDIRelayTime2(diIndex, diDurationIndex);
		}

		Log.d(TAG, "updateUnlockDuration, index=" + diIndex + " pos=" + position
				+ " diDurationIndex=" + diDurationIndex);
	}

	@Override
	public void onDataReceived(int msgId, Object target, byte[] data) {
		Message msg = handler.obtainMessage();
		msg.what = msgId;
		msg.obj = target;

		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}

		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 comes from the rename screen and code 2 from the add screen; both reload only on
		// RESULT_OK, and other codes or a cancel do nothing.
		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					Log.v("hsc", "EDIT_DI RESULT_OK");
					showLoadingDialog();
					requestDiList();
				}
				break;

			case 2:
				if (resultCode == Activity.RESULT_OK) {
					Log.v("hsc", "ADD_DI RESULT_OK");
					showLoadingDialog();
					requestDiList();
				}
				break;
		}
	}

	@SuppressLint("HandlerLeak")
	private class MessageHandler extends Handler {
		private WeakReference<ActivityOptexDIList> activityRef;

		MessageHandler(ActivityOptexDIList activity) {
			activityRef = new WeakReference<ActivityOptexDIList>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Stops when the weakly held activity has already been collected.
			ActivityOptexDIList activity = activityRef.get();
			if (activity == null) {
				return;
			}

			Bundle b = msg.getData();
			byte[] data = null;

			if (b != null)
				data = b.getByteArray("data");

			switch (msg.what) {
				case 261:
					// The loading dialog closes even when the reply carries no data.
					dismissLoadingDialog();
					if (data == null)
						return;

					diInfoList = RecordIndex.parse(data);

					// The tone index comes from the record's getCount.
					toneIndex = diInfoList.getCount();
					// Checks the saved unlock channel against the parsed records and saves the
					// result back, so the preference follows the device's current list.
					unlockIndex = diInfoList.findUnlockChannel(MainApplication.getInstance().getIntPreference(camera.getDid()));

					if (diInfoList.countRecorded() > 0) {
						chimeToneView.setBackground(ContextCompat.getDrawable(ActivityOptexDIList.this, R.drawable.bg_shape_blue));
						unlockSettingView.setBackground(ContextCompat.getDrawable(ActivityOptexDIList.this, R.drawable.bg_shape_blue));
					} else {
						chimeToneView.setBackground(ContextCompat.getDrawable(ActivityOptexDIList.this, R.drawable.bg_shape_gray));
						unlockSettingView.setBackground(ContextCompat.getDrawable(ActivityOptexDIList.this, R.drawable.bg_shape_gray));

						// With no recorded DIs the edit button is hidden and edit mode ends,
						// because no rows are left to edit.
						editView.setVisibility(View.GONE);
						editMode = false;
					}

					MainApplication.getInstance().setIntPreference(camera.getDid(), unlockIndex);
					refreshViews();
					// refreshViews shows the edit button again in normal mode, so it must be
					// hidden again afterwards when the list is empty.
					if (diInfoList.countRecorded() <= 0)
						editView.setVisibility(View.GONE);
					Log.d(TAG, "Get DC info resp, tone index=" + toneIndex + " unlock index=" + unlockIndex + " duration=" + diInfoList.getDuration(unlockIndex));
					break;

				case 267:
					if (data != null)
						toneIndex = ValuePacket.fromBytes(data).value;
					break;

				case 269:
					if (data == null)
						return;

					// The duration reply replaces durationIndex, which the cancel path of the
					// duration dialog compares with its snapshot.
					durationIndex = PairPacket.fromBytes(data).value;
					Log.d(TAG, "set duration resp, duration time=" + durationIndex);
					break;

				case 275:
					// A delete reply triggers the success dialog, whose OK reloads the list.
					showDeleteSuccessDialog();
					break;
			}
		}
	};

	/**
	 * Rows come straight from diInfoList, and the row count is its countRecorded, or zero before
	 * the first reply.
	 */
	public class DiListAdapter extends RecyclerView.Adapter<DiListAdapter.DiViewHolder> {
		@Override
		public void onBindViewHolder(@NonNull DiViewHolder holder, int position) {
			holder.nameView.setText(diInfoList.getName(position));
			// Each row stores its position as a tag, so the shared click listener can tell which
			// DI was tapped.
			holder.itemView.setTag(position);
			holder.unlockView.setTag(position);
			holder.melodyView.setTag(position);

			// In edit mode each row shows a settings icon for rename and a delete icon; in normal
			// mode only the unlock DI row shows the unlock icon.
			if (editMode) {
				holder.unlockView.setVisibility(View.VISIBLE);
				holder.unlockView.setImageDrawable(ContextCompat.getDrawable(ActivityOptexDIList.this, R.drawable.btn_selor_setting));
				holder.melodyView.setImageDrawable(ContextCompat.getDrawable(ActivityOptexDIList.this, R.drawable.btn_selor_del));

			} else {
				if (unlockIndex == diInfoList.getIndex(position)) {
					holder.unlockView.setImageDrawable(ContextCompat.getDrawable(ActivityOptexDIList.this,  R.drawable.btn_selor_di_unlock));
					holder.unlockView.setVisibility(View.VISIBLE);
				} else {
					holder.unlockView.setVisibility(View.INVISIBLE);
				}

				holder.melodyView.setImageDrawable(ContextCompat.getDrawable(ActivityOptexDIList.this,  R.drawable.img_di_setsign_chime));
			}

			// The add row hides in edit mode or once 4 rows exist; this runs only when a row
			// binds, so with no rows its visibility is left unchanged.
			addLayout.setVisibility((editMode || getItemCount() >= 4)? View.GONE : View.VISIBLE);
		}

		@NonNull
		@Override
		public DiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.activity_di_list_item, parent, false);
			DiViewHolder vh = new DiViewHolder(itemView);

			// Both icons use the one listener, which tells them apart by view id.
			vh.unlockView.setOnClickListener(itemClickListener);
			vh.melodyView.setOnClickListener(itemClickListener);
			return vh;
		}

		@Override
		public int getItemCount() {
			return diInfoList == null? 0 : diInfoList.countRecorded();
		}

		public class DiViewHolder extends RecyclerView.ViewHolder {
			View itemView;
			TextView nameView;
			ImageView unlockView;
			ImageView melodyView;

			public DiViewHolder(View itemView) {
				super(itemView);

				this.itemView = itemView;
				this.nameView = itemView.findViewById(R.id.tvDiName);
				this.unlockView = itemView.findViewById(R.id.ivDiUnlock);
				this.melodyView = itemView.findViewById(R.id.ivDiMelody);
			}
		}

		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored outside edit mode.
				if (!editMode)
					return;

				selectedPos = (int) view.getTag();
				final String name = diInfoList.getName(selectedPos);

				// The unlock view, which shows the settings icon in edit mode, opens rename; the
				// melody view, which shows the delete icon, starts a delete.
				final boolean isEditName =  (view.getId() == R.id.ivDiUnlock);
				String deleteTip = getText(R.string.tips_del2) + " '" + name + "'?";
				String showTip = isEditName ? String.format(getText(R.string.tips_edit_device).toString(), name) : deleteTip;

				TipsDialogBuilder builder = new TipsDialogBuilder(ActivityOptexDIList.this, showTip);
				final AlertDialog dialog = builder.create();
				builder.setOkButton(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						if (isEditName) {
							Intent intent = new Intent(ActivityOptexDIList.this, ActivityOptexEditDI.class);
							intent.putExtra("P2PDev_index", cameraIndex);
							// Passes the device's DI index, not the row; request code 1 reloads
							// the list when the rename succeeds.
							intent.putExtra("DI_index", diInfoList.getIndex(selectedPos));
							intent.putExtra("DI_name", name);
							startActivityForResult(intent, 1);

						} else {
							showDeletingDialog();
						}
					}
				});
				builder.setCancelButton(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		};
	}

	@Override
	public void onPause() {
		// Replies arriving after pause no longer reach this activity.
		super.onPause();

		if (camera != null)
			camera.removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every resume, including the return from add or rename, reloads the list behind a loading
		// dialog.
		if (camera != null)
			camera.addMessageListener(this);

		showLoadingDialog();
		requestDiList();
	}
}

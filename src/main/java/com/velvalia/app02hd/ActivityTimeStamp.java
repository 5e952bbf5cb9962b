/*
 * Lets the user turn a camera's on-screen time stamp on or off and set its corner and background
 * colour, then returns the choice to the caller. The camera is looked up by index and registered
 * for data and tile callbacks. Those callbacks turn into Messages on messageHandler, so replies
 * such as the settings response (115), snapshot events and session loss are all handled on the UI
 * thread. In live mode only a dialog with an enable checkbox and a position list is shown.
 * Otherwise a snapshot preview appears with a draggable time-stamp label, colour buttons and seek
 * bars. Submit writes the settings to the camera. Result message 2001 then packs the fields into
 * the activity result and falls through to finish.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2PDevice;
import app.device.TileLoadListener;

import app.protocol.command.TimeStampResponse;

import com.lorsatec.view.SingleChoiceAdapter;

import lib.timer.core.CountDownTimer2;

import jp.co.optex.optexvision.R;

public class ActivityTimeStamp extends Activity implements TileLoadListener, DataListener {
    private P2PDevice camera = null;
    private LinearLayout waitingLayout;
    private ImageView snapshotView;
    private RelativeLayout rootLayout;
    private LinearLayout timeStampLayout;
    private TextView timeStampText;
    private SeekBar frontColorBar;
    private SeekBar backColorBar;
    /**
     * Shared by the toggle, the dialog checkbox and the settings response. Every write and the
     * returned result read it.
     */
    private boolean timeStampEnabled = false;
    /**
     * Together with isTop, this holds the label's corner. computePositionCode and
     * applyPositionFlags convert between the flags and the camera's position code.
     */
    private boolean isLeft = true;
    private boolean isTop = true;
    private int fontIndex = 14;
    /**
     * The camera's colour code. Only 1, 12, 6, 2 and 13 have a matching bar position and preview
     * colour.
     */
    private int colorBoard = 1;
    private int osdStyle = 0;
    /**
     * Counts down on snapshot timeouts. It is reset to 3 once the retries are used up.
     */
    private int retryCount = 3;
    private ProgressDialog progressDialog;
    private AlertDialog positionDialog;
    private SingleChoiceAdapter positionAdapter;
    private CountDownTimer2 snapshotTimer;

    /**
     * Moves the time-stamp label to the quarter of the preview where it is dropped.
     */
    class TimeStampDragListener implements View.OnDragListener {
        TimeStampDragListener() {
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            // Returns true for every other action, including the drag start, so this view keeps
            // receiving drag events until the drop.
            if (action != 3 && action != 6) {
                return true;
            }
            // At drag end the hidden label is shown again, whether or not the drop landed here.
            if (action == 6) {
                ((View) event.getLocalState()).setVisibility(0);
                return true;
            }
            // These sizes come from the layout params that initViews sets to the screen width and
            // inner height, not from the measured view.
            int width = ActivityTimeStamp.this.rootLayout.getLayoutParams().width;
            int height = ActivityTimeStamp.this.rootLayout.getLayoutParams().height;
            boolean z = false;
            // The split is at the half lines. With width 1080 and x 300, isLeft becomes true. With
            // height 608 and y 400, 400 > 304 makes isTop true, so the lower half sets isTop.
            ActivityTimeStamp.this.isLeft = ((double) event.getX()) < (((double) width) * 1.0d) / 2.0d;
            ActivityTimeStamp activityTimeStamp = ActivityTimeStamp.this;
            if (((double) event.getY()) > (((double) height) * 1.0d) / 2.0d) {
                z = true;
            }
            activityTimeStamp.isTop = z;
            View locationLayout = (View) event.getLocalState();
            // Only the preview label moves here. The camera is written only on submit or toggle.
            ActivityTimeStamp.this.updateLayoutRules();
            locationLayout.setVisibility(0);
            Log.v("TimeStamp", "DragEvent.ACTION_DROP, view w:" + width + " h:" + height + " x:" + event.getX() + " y:" + event.getY());
            return true;
        }
    }

    private final class TimeStampLongClickListener implements View.OnLongClickListener {
        private TimeStampLongClickListener() {
        }

        @Override
        public boolean onLongClick(View v) {
            // The drag carries the view's tag as plain text and the view itself as local state,
            // which the drag listener reads back to restore it.
            ClipData dragData = new ClipData(v.getTag().toString(), new String[]{"text/plain"}, new ClipData.Item((CharSequence) v.getTag()));
            v.startDrag(dragData, new View.DragShadowBuilder(v), v, 0);
            // Hidden while dragging, so only the drag shadow is seen. It is shown again on drop or
            // drag end.
            v.setVisibility(4);
            return true;
        }
    }

    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new state is the opposite of whether the label is visible now, so each tap on
            // the preview flips it.
            ActivityTimeStamp.this.timeStampEnabled = ActivityTimeStamp.this.timeStampLayout.getVisibility() != 0;
            int str = ActivityTimeStamp.this.timeStampEnabled ? R.string.txtTimeStampEnable : R.string.txtTimeStampDisable;
            ActivityTimeStamp.this.setTimeStampLayoutVisible(ActivityTimeStamp.this.timeStampEnabled);
            // The toast appears only when the camera call returns a non-negative result. The local
            // flag and visibility have already changed either way.
            if (ActivityTimeStamp.this.writeTimeStamp(ActivityTimeStamp.this.computePositionCode())) {
                Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getString(str), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener positionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Colour buttons do nothing while the time stamp is off.
            if (ActivityTimeStamp.this.timeStampEnabled) {
                int barPos = 0;
                if (v.getId() == R.id.TimeStampButton0) {
                    barPos = 0;
                    ActivityTimeStamp.this.colorBoard = 1;
                } else if (v.getId() == R.id.TimeStampButton1) {
                    barPos = 1;
                    ActivityTimeStamp.this.colorBoard = 12;
                } else if (v.getId() == R.id.TimeStampButton2) {
                    barPos = 2;
                    ActivityTimeStamp.this.colorBoard = 6;
                } else if (v.getId() == R.id.TimeStampButton3) {
                    barPos = 3;
                    ActivityTimeStamp.this.colorBoard = 2;
                } else if (v.getId() == R.id.TimeStampButton4) {
                    barPos = 4;
                    ActivityTimeStamp.this.colorBoard = 13;
                }
                // Moving the bar also fires seekBarListener when the progress changes, which maps
                // the same position back to the same code. The two tables must stay in sync with
                // applyColorBoard.
                ActivityTimeStamp.this.backColorBar.setProgress(barPos);
                ActivityTimeStamp.this.applyColorBoard(ActivityTimeStamp.this.colorBoard);
            }
        }
    };

    /**
     * Shared by both seek bars, so moving either one sets the background colour code.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A progress outside 0 to 4 falls back to code 1.
            ActivityTimeStamp.this.colorBoard = 1;
            if (progress == 0) {
                ActivityTimeStamp.this.colorBoard = 1;
            } else if (progress == 1) {
                ActivityTimeStamp.this.colorBoard = 12;
            } else if (progress == 2) {
                ActivityTimeStamp.this.colorBoard = 6;
            } else if (progress == 3) {
                ActivityTimeStamp.this.colorBoard = 2;
            } else if (progress == 4) {
                ActivityTimeStamp.this.colorBoard = 13;
            }
            ActivityTimeStamp.this.applyColorBoard(ActivityTimeStamp.this.colorBoard);
        }
    };

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityTimeStamp.this.startSnapshotCountdown();
        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActivityTimeStamp.this.writeTimeStamp(ActivityTimeStamp.this.computePositionCode())) {
                Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
                // The short delay lets the toast appear before message 2001 returns the result and
                // closes the screen.
                ActivityTimeStamp.this.messageHandler.sendEmptyMessageDelayed(2001, 500);
                return;
            }
            // On failure the screen stays open, so the user can retry.
            Log.w("TimeStamp", "onSubmitClickListener, time stamp write failure.");
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityTimeStamp.this.messageHandler.sendEmptyMessageDelayed(2002, 500);
        }
    };

    @SuppressLint({"HandlerLeak"})
    private Handler messageHandler = new Handler() {
        private P2PDevice device;

        @Override
        public void handleMessage(Message msg) {
            // Messages sent with sendEmptyMessage* carry no object, so for 2001 and 2002 this is
            // null.
            this.device = (P2PDevice) msg.obj;
            Bundle data = msg.getData();
            byte[] payload = null;
            if (data != null) {
                payload = data.getByteArray("data");
            }
            switch (msg.what) {
                case 5214: // snapshot timed out
                    // With retryCount at 3, the timeouts seen at 3, 2 and 1 each retry, the one
                    // seen at 0 retries too, and the next timeout resets the count to 3 and shows
                    // the toast.
                    if (ActivityTimeStamp.this.retryCount-- != 0) {
                        ActivityTimeStamp.this.startSnapshotCountdown();
                        return;
                    }
                    ActivityTimeStamp.this.retryCount = 3;
                    Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getText(R.string.tips_snapshot_timeout), 1).show();
                    return;
                case 5215: // snapshot ready to decode
                    ActivityTimeStamp.this.waitingLayout.setVisibility(4);
                    if (this.device != null) {
                        this.device.decodeSnapshot2();
                        return;
                    }
                    return;
                case 115:
                    // Shorter or missing payloads are ignored, and the progress dialog stays up.
                    if (payload != null && payload.length >= 8) {
                        ActivityTimeStamp.this.dismissProgress();
                        TimeStampResponse resp = new TimeStampResponse();
                        resp.decode(payload);
                        ActivityTimeStamp.this.timeStampEnabled = resp.isEnabled();
                        if (ActivityMain.sLiveMode) {
                            // In live mode the reply only fills the dialog. The device position
                            // becomes a list index through toPositionIndex.
                            ActivityTimeStamp.this.showPositionDialog(ActivityTimeStamp.this.timeStampEnabled, ActivityTimeStamp.this.toPositionIndex(resp.getPosition()));
                        } else {
                            ActivityTimeStamp.this.applyColorBoard(resp.getColorBoard());
                            ActivityTimeStamp.this.applyPositionFlags(resp.getPosition());
                            ActivityTimeStamp.this.setOsdText(resp.getOsdText());
                            ActivityTimeStamp.this.setTimeStampLayoutVisible(ActivityTimeStamp.this.timeStampEnabled);
                        }
                        Log.v("TimeStamp", "GET_TIMESTAMP_RESP, pos:" + resp.getPosition() + " color board:" + resp.getColorBoard() + " font:" + resp.getFontIndex());
                        return;
                    }
                    return;
                // The result array is ordered as position, colour code, font index, OSD style. The
                // case sets RESULT_OK and then falls through into 2002 so that finish follows.
                case 2001:
                    Intent intent = new Intent();
                    intent.putExtra("enable", ActivityTimeStamp.this.timeStampEnabled);
                    int[] iArr = new int[4];
                    // In live mode selectedPosition comes from the position dialog. In preview mode
                    // the position code written to the camera is reported.
                    iArr[0] = ActivityMain.sLiveMode ? ActivityTimeStamp.this.toDeviceIndex(ActivityTimeStamp.this.selectedPosition) : ActivityTimeStamp.this.computePositionCode();
                    iArr[1] = ActivityTimeStamp.this.colorBoard;
                    iArr[2] = ActivityTimeStamp.this.fontIndex;
                    iArr[3] = ActivityTimeStamp.this.osdStyle;
                    intent.putExtra("timestamp", iArr);
                    ActivityTimeStamp.this.setResult(-1, intent);
                case 2002:
                    ActivityTimeStamp.this.finish();
                    return;
                case 5006: // session closed
                    if (this.device != null) {
                        Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getText(R.string.info_session_closed), 1).show();
                        // Losing the session returns the current settings as the result and closes
                        // the screen.
                        sendEmptyMessageDelayed(2001, 500);
                        Log.e("TimeStamp", "CONN_INFO_SESSION_CLOSED");
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * The position list index chosen in the dialog. It stays -1 until showPositionDialog runs.
     */
    private int selectedPosition = -1;

    /**
     * Left and top give 3, left alone gives 0, top alone gives 5, and neither gives 2.
     * applyPositionFlags is the exact inverse.
     */
    private int computePositionCode() {
        if (this.isLeft && this.isTop) {
            return 3;
        }
        if (this.isLeft && !this.isTop) {
            return 0;
        }
        if (this.isLeft || this.isTop) {
            return 5;
        }
        return 2;
    }

    private void dismissProgress() {
        // Null until a settings request has shown the dialog.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    private void initViews() {
        final TextView backButton = (TextView) findViewById(R.id.TimeStampBtnBack);
        TextView refreshButton = (TextView) findViewById(R.id.TimeStampBtnRefresh);
        TextView submitButton = (TextView) findViewById(R.id.TimeStampBtnSubmit);
        Button button0 = (Button) findViewById(R.id.TimeStampButton0);
        Button button1 = (Button) findViewById(R.id.TimeStampButton1);
        Button button2 = (Button) findViewById(R.id.TimeStampButton2);
        Button button3 = (Button) findViewById(R.id.TimeStampButton3);
        Button button4 = (Button) findViewById(R.id.TimeStampButton4);
        this.rootLayout = (RelativeLayout) findViewById(R.id.TimeStampRootLayout);
        this.timeStampLayout = (LinearLayout) findViewById(R.id.TimeStampLayout);
        this.waitingLayout = (LinearLayout) findViewById(R.id.tsWaitingSnapsoht);
        this.snapshotView = (ImageView) findViewById(R.id.TimeStampIvSnapshot);
        this.timeStampText = (TextView) findViewById(R.id.TimeStampTextView);
        this.frontColorBar = (SeekBar) findViewById(R.id.TimeStampFrontColorSeekBar);
        this.backColorBar = (SeekBar) findViewById(R.id.TimeStampBackColorSeekBar);

        // The long-click listener uses this tag as the drag's text, so it must not be null.
        this.timeStampLayout.setTag("The TimeStamp Tag");
        this.frontColorBar.setTag("front color Tag");
        this.frontColorBar.setVisibility(View.INVISIBLE);
        this.backColorBar.setTag("back color Tag");
        this.backColorBar.setVisibility(View.INVISIBLE);

        // Fixes the preview area to the shared screen sizes. The drag listener reads these params
        // to find the half lines.
        ViewGroup.LayoutParams params = this.rootLayout.getLayoutParams();
        params.width = ActivityMain.sScreenWidth;
        params.height = ActivityMain.sInnerHeight169;
        this.rootLayout.setLayoutParams(params);
        this.rootLayout.invalidate();

        backButton.setOnClickListener(backClickListener);
        // A tap anywhere on the preview toggles the time stamp and writes it to the camera.
        this.rootLayout.setOnClickListener(toggleClickListener);
        this.rootLayout.setOnDragListener(new TimeStampDragListener());
        this.timeStampLayout.setOnLongClickListener(new TimeStampLongClickListener());
        button0.setOnClickListener(this.positionClickListener);
        button1.setOnClickListener(this.positionClickListener);
        button2.setOnClickListener(this.positionClickListener);
        button3.setOnClickListener(this.positionClickListener);
        button4.setOnClickListener(this.positionClickListener);
        refreshButton.setOnClickListener(this.refreshClickListener);
        submitButton.setOnClickListener(this.submitClickListener);
        this.frontColorBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.backColorBar.setOnSeekBarChangeListener(this.seekBarListener);
    }

    private void requestTimeStampSettings() {
        // The reply comes back as message 115, which dismisses this progress dialog. With no
        // camera nothing is shown.
        if (this.camera != null) {
            showProgressDialog(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
            this.camera.fetchTimeStampStatus();
        }
    }

    private int toPositionIndex(int devvalue) {
        // Device position 1 becomes list index 0, and every other value becomes index 1.
        return devvalue == 1 ? 0 : 1;
    }

    private int toDeviceIndex(int position) {
        // The inverse of toPositionIndex on its output: index 0 goes back to 1, and any other
        // index becomes 4. So a device value such as 3 returns as 4.
        return position == 0 ? 1 : 4;
    }

    private void setOsdText(String text) {
        this.timeStampText.setText(text);
    }

    private void applyPositionFlags(int position) {
        // A code other than 3, 5, 0 or 2 leaves both flags as they were, but the layout is still
        // rebuilt.
        if (position == 3) {
            this.isLeft = true;
            this.isTop = true;
        } else if (position == 5) {
            this.isLeft = false;
            this.isTop = true;
        } else if (position == 0) {
            this.isLeft = true;
            this.isTop = false;
        } else if (position == 2) {
            this.isLeft = false;
            this.isTop = false;
        }
        updateLayoutRules();
    }

    private int sendTimeStampSetting(boolean enable, int position, int colorBoard, int fontIndex, int style) {
        Log.v("TimeStamp", "SET_TIMESTAMP, enable:" + enable + " pos:" + position + " color board:" + colorBoard + " font:" + fontIndex);
        // A negative return means failure, as writeTimeStamp reads it.
        return this.camera.setTimeStampFeatures(enable, position, colorBoard, fontIndex, style);
    }

    private void setTimeStampLayoutVisible(boolean visible) {
        this.timeStampLayout.setVisibility(visible ? 0 : 4);
    }

    private void showProgressDialog(String title, String message) {
        this.progressDialog = new ProgressDialog(this, 3);
        if (title != null) {
            this.progressDialog.setTitle(title);
        }
        if (message != null) {
            this.progressDialog.setMessage(message);
        }
        this.progressDialog.show();
    }

    private void showPositionDialog(boolean enabled, int selectedItem) {
        // Set before the list is built, so the adapter and the click check start from the device's
        // value.
        this.selectedPosition = selectedItem;
        this.positionDialog = new AlertDialog.Builder(this, 3).create();
        View layout = this.positionDialog.getLayoutInflater().inflate(R.layout.time_stamp_dialog, null);
        // Not cancelable, so only OK or Cancel closes it, and each of them ends the activity
        // through 2001 or 2002.
        this.positionDialog.setCancelable(false);
        this.positionDialog.setView(layout);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.timeStampCheckBox);
        TextView okButton = (TextView) layout.findViewById(R.id.timeStampBtnOk);
        TextView cancelButton = (TextView) layout.findViewById(R.id.timeStampBtnCancel);
        ListView listView = (ListView) layout.findViewById(R.id.timeStampListView);
        SingleChoiceAdapter.ItemClickListener itemListener = new SingleChoiceAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position != ActivityTimeStamp.this.selectedPosition) {
                    ActivityTimeStamp.this.selectedPosition = position;
                    Log.d("TimeStamp", "onItemClick, position=" + position);
                    ActivityTimeStamp.this.positionAdapter.setSelectedPosition(position);
                }
            }
        };
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTimeStamp.this.positionDialog.dismiss();
                // OK sends the result without delay. The checkbox and list have already updated
                // the fields that 2001 reads.
                ActivityTimeStamp.this.messageHandler.sendEmptyMessageDelayed(2001, 0);
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTimeStamp.this.positionDialog.dismiss();
                ActivityTimeStamp.this.messageHandler.sendEmptyMessageDelayed(2002, 0);
            }
        };
        // Registered before setChecked, so setting the initial state can already update the label
        // text and colour.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActivityTimeStamp.this.timeStampEnabled = isChecked;
                buttonView.setText(ActivityTimeStamp.this.getString(isChecked ? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off));
                buttonView.setTextColor(ActivityTimeStamp.this.getResources().getColor(isChecked ? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));
            }
        });
        checkBox.setChecked(enabled);
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
        String[] timeStampSettings = getResources().getStringArray(R.array.optex_time_stamp_setting);
        this.positionAdapter = new SingleChoiceAdapter(this, this.positionDialog.getLayoutInflater(), timeStampSettings);
        this.positionAdapter.setSelectedPosition(selectedItem);
        this.positionAdapter.setRadioVisible(true);
        this.positionAdapter.setOnItemClickListener(itemListener);
        listView.setAdapter(this.positionAdapter);
        listView.setVisibility(View.VISIBLE);
        this.positionDialog.show();
    }

    private void startSnapshotCountdown() {
        // A snapshot is requested only when the camera is connected and its active flag is clear.
        // Otherwise only a warning is logged.
        if (this.camera != null && this.camera.isConnected() && !this.camera.active) {
            this.waitingLayout.setVisibility(View.VISIBLE);
            if (this.camera != null) {
                this.camera.startGetOnePic();
            }
            // Replaces any timer already running, so only one countdown hides the waiting view.
            if (this.snapshotTimer != null) {
                this.snapshotTimer.cancel();
            }
            // After 11 s the waiting indicator is hidden even if no picture arrived. Retries are
            // driven by message 5214, not by this timer.
            snapshotTimer = new CountDownTimer2(11000L, 1000L) {
                @Override
                public void onTick(long time) {
                }

                @Override
                public void onFinish() {
                    ActivityTimeStamp.this.waitingLayout.setVisibility(4);
                }
            };
            snapshotTimer.start();
            return;
        }
        Log.w("TimeStamp", "startGetSnapShot, camera not connected or bEnterLiveview");
    }

    private void applyColorBoard(int colorBoard) {
        // Stored even for codes with no matching colour. Those codes show the first colour but are
        // still written and returned as they are.
        this.colorBoard = colorBoard;
        int color = getResources().getColor(R.color.timestamp_color0);
        if (colorBoard == 1) {
            color = getResources().getColor(R.color.timestamp_color0);
        } else if (colorBoard == 12) {
            color = getResources().getColor(R.color.timestamp_color1);
        } else if (colorBoard == 6) {
            color = getResources().getColor(R.color.timestamp_color2);
        } else if (colorBoard == 2) {
            color = getResources().getColor(R.color.timestamp_color3);
        } else if (colorBoard == 13) {
            color = getResources().getColor(R.color.timestamp_color4);
        }
        this.timeStampText.setBackgroundColor(color);
    }

    private void updateLayoutRules() {
        // A fresh wrap-content params object replaces the old one, so no rule from the previous
        // position is left over.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        // Each flag switches one rule of its pair on with -1 and the other off with 0.
        if (this.isLeft) {
            params.addRule(9, -1);
            params.addRule(11, 0);
        } else {
            params.addRule(9, 0);
            params.addRule(11, -1);
        }
        if (this.isTop) {
            params.addRule(10, 0);
            params.addRule(12, -1);
        } else {
            params.addRule(10, -1);
            params.addRule(12, 0);
        }
        this.timeStampLayout.setLayoutParams(params);
    }

    private boolean writeTimeStamp(int position) {
        // Always sends all current fields together, so changing one setting resends the others as
        // they are now.
        return sendTimeStampSetting(this.timeStampEnabled, position, this.colorBoard, this.fontIndex, this.osdStyle) >= 0;
    }

    @Override
    public void onBitmapLoaded(Bitmap bm, Object tag) {
        this.snapshotView.setImageBitmap(bm);
    }

    @Override
    public void onTileReady(int msgId, Object user, int error, int value) {
        // Forwards the tile event to the handler on the UI thread, with the error and value in
        // arg1 and arg2.
        Message msg = this.messageHandler.obtainMessage();
        msg.what = msgId;
        msg.arg1 = error;
        msg.arg2 = value;
        msg.obj = user;
        this.messageHandler.sendMessage(msg);
    }

    @Override
    public void onTileFailed(int msgId, Object user, int error, int value) {
    }

    @Override
    public void onDataReceived(int msgId, Object user, byte[] data) {
        // The payload travels in the message bundle under "data", where case 115 reads it back.
        Message msg = this.messageHandler.obtainMessage();
        msg.what = msgId;
        msg.obj = user;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        this.messageHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean update = intent.getBooleanExtra("update", false);
        // With no extras the time stamp starts enabled at position 5 with colour code 1, and stays
        // that way until the camera's reply arrives.
        this.timeStampEnabled = intent.getBooleanExtra("enable", true);
        int position = intent.getIntExtra("position", 5);
        int boardColor = intent.getIntExtra("boardColor", 1);
        String osd = intent.getStringExtra("osdFormat");
        this.camera = CameraRegistry.getCameraAt(intent.getIntExtra("P2PDev_index", -1));
        if (this.camera == null) {
            finish();
        } else {
            this.camera.addAVListener(this);
            this.camera.addMessageListener(this);
        }
        setContentView(R.layout.advancedsetting_timestamp);
        // Live mode hides the preview container and never runs initViews, so the preview fields
        // stay null there.
        if (ActivityMain.sLiveMode) {
            findViewById(R.id.TimeStampContainer).setVisibility(8);
            if (update) {
                showPositionDialog(this.timeStampEnabled, toPositionIndex(position));
            }
        } else {
            initViews();
            startSnapshotCountdown();
            if (update) {
                applyPositionFlags(position);
                applyColorBoard(boardColor);
                if (osd != null) {
                    setOsdText(osd);
                }
                setTimeStampLayoutVisible(this.timeStampEnabled);
            }
        }
        // Without update extras the settings are fetched from the camera, and message 115 applies
        // them in the matching mode.
        if (!update) {
            requestTimeStampSettings();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the camera so that it no longer calls back into this finished activity.
        if (this.camera != null) {
            this.camera.removeListener(this);
            this.camera.removeEventListener(this);
        }
    }
}

/*
 * Lists the registered cameras in a draggable list, where rows can be reordered, edited or
 * deleted. loadDevices copies each camera's position and session name from CameraRegistry into the
 * pairs that back the adapter, and the position becomes the row's item id. Dropping a dragged row
 * moves the camera in the list returned by CameraRegistry.getCameras and sets RESULT_OK. The edit
 * and delete icons carry their row position as a tag, which the click handlers store in
 * selectedIndex before opening a confirm dialog. Editing starts ActivitySetting with request code
 * 1 and, on return, may reconnect the device and reloads the rows. Data reported through
 * DataListener is posted to EditorHandler.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.cloudauth.DialogHelper;

import com.lorsatec.view.TipsDialogBuilder;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.optex.optexvision.R;

public class ActivityDevicesEditor extends Activity implements DataListener{
    private static final String TAG = ActivityDevicesEditor.class.getSimpleName();
    /**
     * Static camera that the open dialog acts on. showEditDialog and showDeleteDialog set it, and
     * the dialog's OK handler reads it later, when the button is pressed.
     */
    private static P2PDevice currentDevice = null;

    /**
     * Static row position of the last edit or delete tap. openEditSettings passes it to the
     * settings screen as P2PDev_index.
     */
    private static int selectedIndex = -1;

    /**
     * Holds the activity only through a WeakReference, so pending messages do not keep a closed
     * editor alive. handleMessage returns early once the activity has been collected.
     */
    private static class EditorHandler extends Handler{
        private WeakReference<ActivityDevicesEditor> activityRef;
        EditorHandler(ActivityDevicesEditor activity) {
            activityRef = new WeakReference<ActivityDevicesEditor>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            ActivityDevicesEditor activity = activityRef.get();
            if(activity == null) return;
            // Unpacks what onDataReceived packed: the device in obj and the optional bytes under
            // the "data" key.
            P2PDevice c = (P2PDevice) m.obj;

            Bundle b = m.getData();
            byte[] bb = null;
            if (b != null)
                bb = b.getByteArray("data");
    }
    }

    /**
     * One pair per camera: the registry position at load time, which serves as the item id, and
     * the session name shown in the row.
     */
    private ArrayList<Pair<Long, String>> devices = new ArrayList<>();

    DragListView.DragListListener dragListener = new DragListView.DragListListener() {

		@Override
		public void onItemDragStarted(int position) {
			
		}

		@Override
		public void onItemDragging(int itemPosition, float x, float y) {
		}

		@Override
		public void onItemDragEnded(int fromPosition, int toPosition) {
			Log.d(TAG, "onItemDragEnded"
					+ ", " + "fromPosition=" + fromPosition + " toPosition=" + toPosition);
			// Dropping a row where it started changes nothing and leaves the result untouched.
			if (fromPosition == toPosition) {
				return;
			}
			
			try {
				
				List<P2PDevice> cs = CameraRegistry.getCameras();
				for (P2PDevice c : cs) {
					Log.v(TAG, "onItemDragEnded" + ", " + "index:" + c.getStartTime() + " name:"
							+ c.getSessionName() + " did:" + c.getSessionName() + " model:" + c.getDeviceName2());
				}				
				
				// Takes the camera out and reinserts it at the drop position. For example, [A,B,C]
				// moved from 0 to 2 becomes [B,C] and then [B,C,A].
				P2PDevice dp = cs.get(fromPosition);
				if (cs.remove(dp)) {
					cs.add(toPosition, dp);

					// RESULT_OK tells the calling screen that the camera order changed.
					setResult(RESULT_OK);
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
				
				cs = CameraRegistry.getCameras();
				for (P2PDevice c : cs) {
					Log.v(TAG, "onItemMoveEnded" + ", " + "index:" + c.getStartTime() + " name:"
							+ c.getSessionName() + " did:" + c.getSessionName() + " model:" + c.getDeviceName2());
				}	
				
				
			} catch (IndexOutOfBoundsException e) {
				Log.w(TAG, "onItemDragEnded" + ", " + "IndexOutOfBounds swap pos"
						+ fromPosition + "&pos" + toPosition);
			}
		}
    };

    /**
     * Builds the floating view shown while dragging. It copies the pressed row's name and paints
     * the editor item background.
     */
    private static class DevicesDragItem extends DragItem {

        DevicesDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.devsEditorTv)).getText();
            ((TextView) dragView.findViewById(R.id.devsEditorTv)).setText(text);
            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.devices_editor_item_background));
        }

    }

    /**
     * Adapter over the (id, name) pairs. getUniqueItemId returns the pair's first value, so row
     * identity survives reordering.
     */
    protected class DevicesEditorAdapter extends DragItemAdapter<Pair<Long, String>, DevicesEditorAdapter.DevicesEditorViewHolder> {

        private int layoutResId;
        private int dragHandleId;
        private boolean dragOnLongPress;

        DevicesEditorAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int dragHandleId, boolean dragOnLongPress) {
            this.layoutResId = layoutId;
            this.dragHandleId = dragHandleId;
            this.dragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public DevicesEditorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            return new DevicesEditorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DevicesEditorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            String text = mItemList.get(position).second;
            holder.titleView.setText(text);
            holder.itemView.setTag(mItemList.get(position));
            // The row position goes into both icon tags, and editClickListener and
            // deleteClickListener read it back to find the camera.
            holder.editButton.setTag(position);
            holder.deleteButton.setTag(position);

            holder.editButton.setOnClickListener(editClickListener);
            holder.deleteButton.setOnClickListener(deleteClickListener);
        }

        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        class DevicesEditorViewHolder extends DragItemAdapter.ViewHolder {
            TextView titleView;
            ImageView editButton;
            ImageView deleteButton;

            DevicesEditorViewHolder(final View itemView) {
                // The adapter is built with the sort icon as the drag handle and dragOnLongPress
                // false, so drags start from that icon rather than from a long press.
                super(itemView, dragHandleId, dragOnLongPress);
                titleView = (TextView) itemView.findViewById(R.id.devsEditorTv);
                editButton = (ImageView) itemView.findViewById(R.id.devsEditorImgEdit);
                deleteButton = (ImageView) itemView.findViewById(R.id.devsEditorImgDel);
            }           
        }
    }

    private DevicesEditorAdapter adapter;
    private DragListView dragListView;
    private Context context;
	private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_editor);

        context = this;

		// Created in onCreate, so its messages are handled on this thread's looper.
		handler = new EditorHandler(this);


        findViewById(R.id.devEditBtnBack).setOnClickListener(backListener);
        dragListView = (DragListView) findViewById(R.id.drag_list_view);

        // The pairs must be loaded before the adapter is built, because the adapter is given this
        // list.
        loadDevices();
        dragListView.setDragListListener(dragListener);

        dragListView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DevicesEditorAdapter(devices, R.layout.devices_editor_list_item, R.id.devsEditorImgSort, false);
        dragListView.setAdapter(adapter, true);
        // Rows can move only up and down.
        dragListView.setCanDragHorizontally(false);
        dragListView.setCustomDragItem(new DevicesDragItem(context, R.layout.devices_editor_list_item));
    }

    private void loadDevices(){
	    devices.clear();
        // Ids follow registry order, e.g. three cameras give the pairs (0,name0), (1,name1) and
        // (2,name2).
        for (int i = 0; i < CameraRegistry.getCount(); i++) {
            devices.add(new Pair<Long, String>((long) i, CameraRegistry.getCameraAt(i).getSessionName()));
        }
    }

    private AlertDialog showDeleteDialog(final int position) {
        // The row position doubles as the registry index, so this relies on the rows and the
        // registry being in the same order. No dialog is shown when there is no camera at that
        // index.
        currentDevice = CameraRegistry.getCameraAt(position);
        if(currentDevice == null)
            return null;
        final String msg = getText(R.string.tips_del2)+ " '"+currentDevice.getSessionName()+"' ?";


        DialogHelper h = null;
		AlertDialog dialog = h.showDialog(this.context, R.layout.dlg_del_devices);
		final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.dlg_del_checkBox);
		final TextView statusView = (TextView) dialog.findViewById(R.id.tipsDialogCheckboxStatus);
		TextView msgView = (TextView) dialog.findViewById(R.id.dlg_del_msg);
		if(msgView != null) msgView.setText(msg);
		// Ticking the box switches the status text and colour. The box's state also decides at OK
		// time whether recorded files are kept.
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean checked) {
						if (statusView != null) {
							statusView.setText(getText(checked ? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off));
							statusView.setTextColor(getResources().getColor(checked ? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));
						}
					}
				}
		);


        final AlertDialog finalDialog = dialog;
        View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons. Only OK deletes anything, and both buttons
				// dismiss the dialog.
				if (v.getId() == R.id.delDialogOk) {
					currentDevice.stopConnect(true);
					// Each deletion step runs only if the previous one succeeded. At least one
					// database row keyed by start time must be removed before the camera leaves
					// the registry by DID. Then its preference is reset to -1, its push mapping is
					// dropped, and its row is removed.
					if (((DeviceDatabase) null).deleteDevice(ActivityDevicesEditor.this.context, currentDevice.getStartTime()) > 0) {

						if (CameraRegistry.removeByName(currentDevice.getDid())) {
							MainApplication.getInstance().setIntPreference(currentDevice.getDid(), -1);
							unregisterMapping(currentDevice.getDid(), currentDevice.getSessionName());

							dragListView.getAdapter().removeItem(position);

							final boolean savePickupFiles = checkBox.isChecked();
							// An unticked box means the camera's record directory is cleared as
							// well.
							if (!savePickupFiles) {
								currentDevice.clearRecordDir();
							}
						}
					}
					dragListView.getAdapter().notifyDataSetChanged();

					// Closes the editor once the last camera has been deleted.
					if (CameraRegistry.getCount() == 0) {
						ActivityDevicesEditor.this.finish();
					}
				}
				finalDialog.dismiss();
			}

			// Runs the push unregistration on a new thread so the click handler returns without
			// waiting for it.
			private void unregisterMapping(final String did, final String name){
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						PushManager.getInstance().unRegisterMapping(did, name);
					}
				});
				t.start();
			}
		};
		dialog.findViewById(R.id.delDialogOk).setOnClickListener(l);
		dialog.findViewById(R.id.delDialogCancel).setOnClickListener(l);


		dialog.show();

		return dialog;
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to the row position in onBindViewHolder.
            final int itemPosition = (int) v.getTag();
            selectedIndex = itemPosition;
            showEditDialog(selectedIndex);
        }
    };

    private View.OnClickListener deleteClickListener  = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            final int itemPosition = (int) v.getTag();
            selectedIndex = itemPosition;
            showDeleteDialog(selectedIndex);
        }
    };

    private void openEditSettings(){
		Intent act = new Intent(this, ActivitySetting.class);
		act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 1 is what onActivityResult checks for.
		act.putExtra("P2PDev_index", selectedIndex);
		startActivityForResult(act, 1);
	}

	private void showEditDialog(final int position){

	    currentDevice = CameraRegistry.getCameraAt(position);
        if(currentDevice == null)
            return;

        // The tips_edit_device string is a format pattern, and the camera's session name fills it.
        String msg = String.format(getText(R.string.tips_edit_device).toString(), currentDevice.getSessionName());
        TipsDialogBuilder tipsDialog = new TipsDialogBuilder(context, msg);
        final AlertDialog dialog = tipsDialog.create();

        tipsDialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openEditSettings();
            }
        });

        tipsDialog.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            ActivityDevicesEditor.this.finish();
        }
    };

    /**
     * Can be called from any thread. It packs index, device and optional bytes into a Message so
     * EditorHandler handles them on its own looper.
     */
    @Override
    public void onDataReceived(int index, Object obj, byte[] bb) {

		Message m = handler.obtainMessage();
		m.what = index;
		m.obj = obj;
		if (bb != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", bb);
			m.setData(b);
		}

		handler.sendMessage(m);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData){
        if(requestCode == 1){
            if(resultCode == RESULT_OK) {
                // The settings screen sends back the device index, with -1 if it is missing, and
                // whether it needs a reconnect.
                int selectedNetworkIndex = returnData.getIntExtra("P2PDev_index", -1);
                boolean needReconnect = returnData.getBooleanExtra("needReconnect", false);

                P2PDevice dev = CameraRegistry.getCameraAt(selectedNetworkIndex);
                if(dev != null && needReconnect){
                    // A connected device is stopped before connectWithDelay(0) starts a new
                    // connection at once.
                    if(dev.isConnected())
                        dev.stopConnect(false);
                    dev.connectWithDelay(0);
                }
            }
            // Rows are rebuilt from the registry whatever the result code, so renamed cameras show
            // their new names.
            if(adapter != null) {
				loadDevices();
				adapter.setItemList(devices);
                adapter.notifyDataSetChanged();
			}
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}

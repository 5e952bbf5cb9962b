/*
 * Lists one camera system's recorded events, searchable by time range, and lets the user play,
 * download, share or delete them. onCreate looks up the device from the intent index, registers
 * this activity as its listener and opens the search dialog. Device callbacks reach onDataReceived
 * and onTileReady, which post them to one Handler; that handler parses replies into the shared
 * events list and drives the adapter, the delete progress and the download dialogs. setDeleteMode
 * swaps each row's download button for a checkbox. During a download a repeating timer calls
 * updateProgress, which turns static packet counters into a rate and a time-left message.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import camera.protocol.ByteUtils;
import camera.protocol.ConfigHeader;
import camera.protocol.DateTimeInfo;
import camera.protocol.RecordEntry2;
import camera.protocol.StorageInfo;

import app.cloudauth.DialogHelper;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2PDevice;
import app.device.TileLoadListener;

import com.lorsatec.view.TipsDialogBuilder;
import com.velvalia.liveview.VideoPlayback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.optex.optexvision.R;

public class ActivityEventList extends Activity implements DataListener, TileLoadListener, RepeatingTimer.TickListener {

	/**
	 * Set in onCreate before showSearchDialog runs. It serves as the Context for the pickers, the
	 * mobile download dialog, the preferences and the spinner labels, so those paths assume
	 * onCreate has already run.
	 */
	public static ActivityEventList instance;
	/**
	 * Both formats are static and shared by the row text, the filter text and the picker labels.
	 * formatTime resets their zone to the default before it formats a row.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE,MMM dd, yyyy", Locale.getDefault());
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
	/**
	 * Style passed to every date and time picker this activity opens.
	 */
	private int theme = R.style.DialogDatePickTheme;
	private String logTag = ActivityEventList.class.getSimpleName();
	private boolean debugEnabled = false;
	private boolean useBdPlayback = false;

	private TextView titleView;
    private TextView backButton;
	private TextView searchButton;

	private TextView selectButton;
	private TextView cancelSelectButton;
	private TextView menuButton;
	private TextView deleteButton;

	private TextView startDateView;
	private TextView startTimeView;
	private TextView endDateView;
	private TextView endTimeView;

	private LinearLayout selectAllLayout;
	private LinearLayout barTextLayout;

	private TextView systemNameView;
	private TextView filterText;
	private CheckBox selectAllBox;
	private ListView listView;

	/**
	 * The single list behind the adapter, so row positions are indexes into it and serve as view
	 * tags. queryEvents clears it, and the handler appends parsed records to it. After a piecewise
	 * delete, the handler replaces its contents with remainingEvents.
	 */
	private List<EventItem> events = Collections.synchronizedList(new LinkedList<EventItem>());
	private EventAdapter eventAdapter;

	/**
	 * Static, and created anew each time showSearchDialog opens. The pickers write into them, and
	 * the next-page prompt moves endCalendar to the last loaded event's time.
	 */
	private static Calendar startCalendar;
	private static Calendar endCalendar;
	private AlertDialog downloadingDialog;
	private TipsDialogBuilder downloadProgressDialog;
	private int camIndex = 0;
	private Spinner camSpinner;
	/**
	 * Added in hours to the current time to form the default search start, so a dialog opened at
	 * 14:30 proposes 13:30 until now.
	 */
	private int hourOffset = -1;
	/**
	 * Copied from byte 9 of each event list reply. A value of 1 suppresses the next-page prompt,
	 * and -1 makes the handler show the busy dialog.
	 */
	private int endFlag = 0;
	/**
	 * Taken from the "P2PDev_index" extra, or -1 when that extra is absent. It is passed on as
	 * "index" to the playback screens.
	 */
	private int deviceIndex = -1;
	private P2PDevice device = null;
	/**
	 * Set by downloadEvent and shareEvent. downloadRecord reads its time, so a download must
	 * always go through downloadEvent first.
	 */
	private EventItem pendingEvent = null;
	/**
	 * While this is true, rows show checkboxes and the handler leaves the search button disabled.
	 */
	private volatile boolean deleteMode = false;
	/**
	 * The range of the last query. A select-all delete removes this whole range on the device, not
	 * only the loaded rows.
	 */
	private long queryStartTime = 0;
	private long queryStopTime = 0;
	/**
	 * deleteTotal counts removeEventAt requests sent, and deleteDone counts the replies the
	 * handler receives. The list is rebuilt once the two counts meet.
	 */
	private int deleteTotal = 0;
	private int deleteDone = 0;
	/**
	 * Unselected events gathered during a piecewise delete. The handler restores them into events
	 * after the last reply.
	 */
	private LinkedList<EventItem> remainingEvents = null;
	private ProgressDialog deleteProgress = null;
	private AlertDialog downloadDialog = null;
	/**
	 * Static download-rate counters. Each type-15 download entry bumps packetCount. Once per timer
	 * tick, updateProgress adds packetCount to totalPackets and clears it, while bitrateSum and
	 * sampleCount hold the running average.
	 */
	private static long packetCount = 0;
	private static long totalPackets = 0;
	private static long bitrateSum = 0;
	private static long sampleCount = 0;
	private static int totalFileCount = 0;
	private int tickCount = 0;
	/**
	 * Its ticks call onTick2. startDownloadProgress starts it, and dismissDownloadDialog stops it.
	 */
	protected RepeatingTimer timer = new RepeatingTimer(this);
	public String layoutTag = "ALC layout";
	public String className = ActivityEventList.class.getSimpleName();

	/**
	 * Ignores taps past the list end. It also ignores taps while ActivityMain.sLiveViewState is 3,
	 * which startDownloadProgress sets for the length of a download.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			if (events.size() == 0 || events.size() <= position) {
				Log.w(logTag, "onItemClick, error position:" + position + " lise size:"
						+ events.size());
				return;
			}
			if(ActivityMain.sLiveViewState == 3){
				Log.w(logTag, "onItemClick, Live view type not Download m_LiveViewType="+ActivityMain.sLiveViewState);
				return;
			}

            EventItem selectedEvent = events.get(position);
			Log.v(logTag, "onItemClick, p:" + position + " name:" + getEventFileName(selectedEvent.time));

			// There are three outcomes. A saved .mp4 opens in the player for result 100 with
			// LiveViewType 4. Any other saved file goes to an app that views video. An event with
			// no local file opens remote playback with LiveViewType 2.
			Intent intent;
            if(fileExists(selectedEvent.time)){
                if(device.getSettings().getVideoExtension().equals(".mp4")){
					intent = new Intent();
					intent.putExtra("index", deviceIndex);
					intent.putExtra("LiveViewType", 4);
					intent.putExtra("CamIndex", camIndex);
					intent.putExtra("PlaybackTime", selectedEvent.time);
					// Both branches pick VideoPlayback, which also stands for the Bd player.
					if(!(useBdPlayback && !device.getSettings().isVideoPlaybackForced()))
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
					else
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
					// Request code 100 makes onActivityResult refresh the rows, so each row
					// re-checks whether its file exists.
					startActivityForResult(intent, 100);
					return;
                }
				intent = new Intent(Intent.ACTION_VIEW);
				File f = new File(device.getExtSdPath() + File.separator + getEventFileName(selectedEvent.time));
				// getShareUri yields a content URI on API 24 and up and a file URI below. The read
				// grant on the next line lets the viewing app open the content URI.
				intent.setDataAndType(getShareUri(selectedEvent), "video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				System.out.println("Intent Video file name: "+ Uri.fromFile(f));
            }else{
				intent = new Intent();
				intent.putExtra("index", deviceIndex);
				intent.putExtra("LiveViewType", 2);
				intent.putExtra("CamIndex", camIndex);
				intent.putExtra("PlaybackTime", selectedEvent.time);

				// .mp4 devices get VideoPlayback. Any other extension uses ActivityPlayBack.
				if (device.getSettings().getVideoExtension().equals(".mp4")) {
					if(useBdPlayback)
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
					else
						intent.setClass(ActivityEventList.this, VideoPlayback.class);
				} else {
					intent.setClass(ActivityEventList.this, ActivityPlayBack.class);
				}

            }
			startActivity(intent);
		}
	};

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire. That happens only
	 * when the device supports download and the position lies inside the list.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
			Log.v(logTag, "listViewOnItemLongClickListener, v:" + v.getTag() + " pos:" + position);
			if (device.getSettings().supportsDownload()) {
				if (events.size() == 0 || events.size() <= position) {
					return false;
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * When scrolling stops with the last row in view and endFlag is not 1, this offers a next
	 * page. The next page keeps the same start and moves the end to the last loaded event's time.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Returns on an empty list or one shorter than the view's row count, so the get below
			// stays in range.
			if (events.size() == 0 || events.size() <= view.getCount() - 1) {
				return;
			}

            final EventItem itemLast = events.get(view.getCount() - 1);
            if (scrollState == SCROLL_STATE_IDLE)  {
                if (view.getLastVisiblePosition() == view.getCount() - 1 && endFlag != 1)
                {
                    String msg = getString(R.string.txt_event_start) + " "
							+dateFormat.format(startCalendar.getTime()) + " "
                            + timeFormat.format(startCalendar.getTime()) + "\n"
                            + getString(R.string.txt_event_stop) + " "
                            + dateFormat.format(itemLast.time) + " "
                            + timeFormat.format(itemLast.time);

					TipsDialogBuilder builder;
					builder = new TipsDialogBuilder(ActivityEventList.this, msg);
					builder.showTitle(getString(R.string.dialog_next_page));
					final AlertDialog dialog = builder.create();
					builder.setOkButton(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String strMsg = dateFormat.format(startCalendar.getTime())
									+ " " + timeFormat.format(startCalendar.getTime()) + "~";
							strMsg += dateFormat.format(itemLast.time) + " "
									+ timeFormat.format(itemLast.time);
							filterText.setText(strMsg);

							// queryEvents clears the list before it asks, so the next page
							// replaces the current rows instead of adding to them.
							endCalendar.setTimeInMillis(itemLast.time);
							endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
							queryEvents(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
							dialog.dismiss();
						}
					});

					builder.setCancelButton(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
                }
            }
		}

		@Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Each picker opens on the static calendar's current value and writes the choice straight back
	 * into it, so the search button reads whatever was picked last. Setting the date keeps the
	 * hour and minute, and setting the time keeps the date.
	 */
	private View.OnClickListener startDateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DatePickerDialog dateDlg = new DatePickerDialog(instance, theme, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					startCalendar.set(year, monthOfYear, dayOfMonth);
					startDateView.setText(dateFormat.format(startCalendar.getTime()));
				}
			}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			dateDlg.show();
		}
	};
	private View.OnClickListener startTimeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TimePickerDialog timeDlg = new TimePickerDialog(instance, theme, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					startCalendar.set(Calendar.MINUTE, minute);
					startTimeView.setText(timeFormat.format(startCalendar.getTime()));
				}
			}, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false);
			timeDlg.show();
		}
	};
	private View.OnClickListener endDateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DatePickerDialog dateDlg = new DatePickerDialog(instance, theme, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					endCalendar.set(year, monthOfYear, dayOfMonth);
					endDateView.setText(dateFormat.format(endCalendar.getTime()));
				}
			}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
			dateDlg.show();
		}
	};
	private View.OnClickListener endTimeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TimePickerDialog timeDlg = new TimePickerDialog(instance, theme, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					endCalendar.set(Calendar.MINUTE, minute);
					endTimeView.setText(timeFormat.format(endCalendar.getTime()));
				}
			}, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false);
			timeDlg.show();
		}
	};

	/**
	 * Turns epoch milliseconds into text in the device's default zone. Setting the zone on the
	 * shared format first undoes any other zone left on it.
	 */
	private static String formatTime(long time, SimpleDateFormat format) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(time);

		format.setTimeZone(TimeZone.getDefault());
		return format.format(cal.getTime());
	}

	/**
	 * Returns false on an empty list, while allEventsSelected below returns true on one.
	 */
	private boolean hasSelectedEvents() {
		for (EventItem eventItem : this.events) {
			if (eventItem.selected) {
				return true;
			}
		}
		return false;
	}

	private boolean allEventsSelected() {
		for (EventItem eventItem : this.events) {
			if (!eventItem.selected) {
				return false;
			}
		}
		return true;
	}

	/**
	 * In delete mode, back only leaves delete mode. Otherwise it detaches from the device and
	 * finishes.
	 */
	private void onBackAction() {
		if (this.deleteMode) {
			this.deleteMode = false;
			setDeleteMode(this.deleteMode);
		} else {
			quit2();
		}
	}

	/**
	 * Finishes only when device is not null. With no device, the activity stays open.
	 */
	private void quit2()
	{
		if(debugEnabled) {
			Log.d(logTag, "quit(): ");
		}
		if (device != null)
		{
			device.removeEventListener(this);
			device.removeListener(this);
			finish();
		}
	}

	/**
	 * Clears the list, shows the loading dialog and re-sets the adapter before asking, so replies
	 * from the handler fill an empty list.
	 */
	private void queryEvents(long startTime, long endTime, int retrieve, int camIndex) {
		if (device != null) {
			this.queryStartTime = startTime;
			this.queryStopTime = endTime;
			events.clear();
			showLoadingDialog();
			listView.setAdapter(eventAdapter);
			// When errorCode lies in 5001..5098, no request is sent. Instead a 5005 message goes
			// to the handler, which closes the loading dialog and shows the offline toast; for
			// example, errorCode 5010 ends in that toast.
			if(device.errorCode >= 5001 && device.errorCode < 5099){
				Message msg = handler.obtainMessage();
				msg.what = 5005;
				msg.obj = device;
				handler.sendMessage(msg);
			}
			else{
				device.fetchEvents(camIndex, startTime, endTime);
				// Stays disabled until the handler receives any message, which re-enables it
				// unless delete mode is on.
				searchButton.setEnabled(false);
			}
		}
	}

	/**
	 * Builds a fresh dialog and fresh calendars on every open, so earlier picks are dropped and
	 * the range defaults to hourOffset hours before now until now. camIndex survives between opens
	 * and preselects the spinner.
	 */
	private void showSearchDialog() {
		final AlertDialog dialog = DialogHelper.showDialog(this, R.layout.event_search);

		this.camSpinner = (Spinner) dialog.findViewById(R.id.spinner_cam_index);
		startDateView = (TextView) dialog.findViewById(R.id.btn_event_startdate);
		startTimeView = (TextView) dialog.findViewById(R.id.btn_event_starttime);
		endDateView = (TextView) dialog.findViewById(R.id.btn_event_enddate);
		endTimeView = (TextView) dialog.findViewById(R.id.btn_event_endtime);

		startCalendar = Calendar.getInstance(TimeZone.getDefault());
		endCalendar = Calendar.getInstance(TimeZone.getDefault());
		startCalendar.add(Calendar.HOUR, hourOffset);

		startDateView.setText(dateFormat.format(startCalendar.getTime()));
		startTimeView.setText(timeFormat.format(startCalendar.getTime()));
		endDateView.setText(dateFormat.format(endCalendar.getTime()));
		endTimeView.setText(timeFormat.format(endCalendar.getTime()));

		startDateView.setOnClickListener(startDateListener);
		startTimeView.setOnClickListener(startTimeListener);
		endDateView.setOnClickListener(endDateListener);
		endTimeView.setOnClickListener(endTimeListener);

		dialog.findViewById(R.id.eventDialogSearch).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					// A reversed range only shows a toast, and the dialog is already closed, so
					// the user must reopen it.
					if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
						Toast.makeText(ActivityEventList.this, getText(R.string.tips_start_time_must_occur_earlier_than_stop_time).toString(), Toast.LENGTH_SHORT).show();

					} else {
						String strMsg = dateFormat.format(startCalendar.getTime()) + " " + timeFormat.format(startCalendar.getTime()) + "~";
						strMsg += dateFormat.format(endCalendar.getTime()) + " " + timeFormat.format(endCalendar.getTime());

						filterText.setText(strMsg);

						startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
						endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));

						queryEvents(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
						// The title gets the chosen camera's label only when the device reports
						// more than one camera name.
						if ((device.getSettings().getCameraNames().length > 1) && (camSpinner.getSelectedView() instanceof TextView)) {
							String boxName = ((TextView) camSpinner.getSelectedView()).getText().toString();
							String newTitle = getString(R.string.event_list_page_title) + " (" + boxName + ")";
							titleView.setText(newTitle);
						}
					}
				}
			});

		dialog.findViewById(R.id.eventDialogCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

		// Picking an item only updates camIndex. The new camera applies to the next query and to
		// delete and download requests.
		this.camSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				camIndex = position;
				System.out.println("m_camIndex="+camIndex);
				System.out.println("onItemSelected(..),m_camIndex="+camIndex);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// spinner item
		byte[] systemArray = device.getSettings().getCameraNames();
		// Labels come from the device's camera name bytes. The spinner is hidden below when there
		// is only one label.
		String[] spinnerItem = ResourceLabels.getInstance(instance).channelPrefixNames(systemArray);
		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, spinnerItem);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camSpinner.setAdapter(arrayAdapter);
		camSpinner.setSelection(camIndex);

		if (spinnerItem.length > 1) {
			camSpinner.setVisibility(View.VISIBLE);
		} else {
			camSpinner.setVisibility(View.GONE);
		}

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackAction();
		}
	};
	private View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            System.out.println("searchOnClickListene");
			showSearchDialog();
		}
	};
	private View.OnClickListener selectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (events.size() == 0) {
				Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
			} else {
				deleteMode = true;
				ActivityEventList.this.setDeleteMode(deleteMode);
			}

		}
	};
	private View.OnClickListener cancelSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deleteMode = false;
			ActivityEventList.this.setDeleteMode(deleteMode);

		}
	};
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(hasSelectedEvents()) {
                showDeleteDialog();
			}else{
				Toast.makeText(ActivityEventList.this, getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
			}
        }
    };

	private View.OnClickListener selectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setSelectAll(((CheckBox) v).isChecked());
		}
	};

    /**
     * Built on the thread that creates the activity, so every callback posted by onDataReceived
     * and onTileReady is handled there. Each message first closes the loading dialog and, outside
     * delete mode, re-enables search. msg.what picks the reply kind, and data is the "data" bundle
     * entry, or null when the callback carried none.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			P2PDevice dev = (P2PDevice) msg.obj;
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
            dismissLoadingDialog();

			if (!deleteMode) {
				searchButton.setEnabled(true);
			}
			switch (msg.what) {
                // Messages 5002 and 5006 show the offline toast, close any download dialog and
                // leave the activity.
                case 5002:
                case 5006:
					System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, "+dev.alias);
					if(dev != null)
						Log.w(logTag, "handler, SESSION_CLOSED");
					Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_LONG).show();
					dismissDownloadDialog();
					quit2();
					break;
				// Messages 5003 to 5005 show the offline toast and close the delete progress, but
				// the activity stays open.
				case 5003:
                case 5004:
                case 5005:
				{
					Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT).show();
					dismissDeleteProgress();
				}
					break;
				// Parses storage info and sets ActivityMain.sPendingFlag from a number built out
				// of the dotted string that getIpAddress returns.
				case 6:
					if (data != null) {
						StorageInfo storageInfo = new StorageInfo();
						storageInfo.parse(data, 0);
						System.out.println("Device Info Model:" + storageInfo.getName()
								+ " Vendor:" + storageInfo.getModel()
								+ " FWVer:" + storageInfo.getIpAddress()
								+ " Total:" + storageInfo.getFreeSpace() + " MB"
								+ " Free:" + storageInfo.getTotalSpace() + " MB");
						String tempFirmware = storageInfo.getIpAddress().replace(".", "");
						// Pad a 4-digit firmware version to 5 digits before comparing
						if(tempFirmware.length() == 4){
							tempFirmware = tempFirmware.substring(0, 3) + "0" + tempFirmware.substring(3, 4);
						}
						int firmwareVersion = Integer.parseInt(tempFirmware);
						if(firmwareVersion >= 10500)
							ActivityMain.sPendingFlag = true;
						else
							ActivityMain.sPendingFlag = false;
					}
					break;
                case 11:
					// Replies need at least 12 bytes. The int that ByteUtils.readIntLe reads at
					// offset 0 becomes every item's cameraIndex. Byte 9 is endFlag and byte 10 is
					// the record count. Byte 11 equal to 1 tells toMillis the times are UTC.
					if ((data != null) && (data.length >= 12)) {
						int index = ByteUtils.readIntLe(data, 0);
						endFlag = data[9];
						byte num = data[10];

						boolean bUTCTime = false;
						short flag = (short)(data[11] & 0xFF);
						if(flag==0x01)
							bUTCTime = true;
						System.out.println(" Handler(), num=" + num + ", bUTCTime="+bUTCTime+", endFlag="+endFlag);
						// num is a signed byte, so a count above 127 reads as negative and adds no
						// rows.
						if (num > 0) {
							EventItem item;
							for (int i = 0; i < num; ++i) {
								byte [] EventTime = new byte[8];
								// Record i spans 12 bytes from offset 12+12i: 8 time bytes, then
								// the type at 20+12i and the status at 21+12i. The loop stops once
								// the status byte would fall past the end. For example, a 40-byte
								// reply with num 3 adds two rows, since the third record would
								// need 46 bytes.
								int step = i*12;
								if (step + 22 > data.length) {
									break;
								}
								System.arraycopy(data, step+(8 + 4), EventTime, 0, 8);
								DateTimeInfo testDate = new DateTimeInfo(EventTime);
								testDate.month= (byte) (testDate.month-1);
								byte type = data[step +20];
								byte status = data[step +21];
								item=new EventItem(index, type, testDate.toMillis(bUTCTime), status);
								events.add(item);
							}
							// Rows are appended, so several replies to one query accumulate in the
							// list that queryEvents emptied.
							eventAdapter.notifyDataSetChanged();
						}

						if (endFlag == -1) {
							final TipsDialogBuilder builder = new TipsDialogBuilder(ActivityEventList.this, getString(R.string.toast_systembusy));
							final AlertDialog builderDlg = builder.create();
							builder.setOkButton(new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									builderDlg.dismiss();
								}
							});

							builderDlg.setCancelable(false);
							builderDlg.show();
						}
						// Any reply that leaves the list empty shows the no-event toast, including
						// a busy reply.
						if (events.size() == 0) {
							Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
						}
					}
					break;
                case 107:
					dismissDeleteProgress();
					System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
					break;
				// Each removeEventAt request gets one reply. With 3 rows selected, the third reply
				// swaps in remainingEvents and closes the progress. The deleteTotal > 0 check
				// keeps a reply from rebuilding the list when no piecewise delete has been
				// counted.
				case 109:
					deleteDone++;
					Log.v(logTag, "REMOVE_EVENT_RESP 1/2 is select all?"+selectAllBox.isChecked()+ " check count ("+deleteDone+"/"+deleteTotal+")");
					if( (deleteDone >= deleteTotal) && (deleteTotal > 0)) {
						events.clear();
						if(remainingEvents != null) {
							events.addAll(remainingEvents);
						}
						System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size="+events.size());
						eventAdapter.notifyDataSetChanged();
						if(deleteProgress != null) {
							dismissDeleteProgress();
						}
					}

					// The parsed header only feeds the log.
					if (data != null && data.length >= 16) {
						ConfigHeader hdr = new ConfigHeader();
						hdr.parse(data, 0);
						Log.v(logTag, "REMOVE_EVENT_RESP 2/2 result=" + hdr.getVersion() + ",files=" + hdr.getFlags() + ",dirs=" + hdr.getCount());
					}
					break;
				case 8:
					// Download entries are dropped while sLiveViewState is 1 or 2. Since
					// dismissDownloadDialog sets 1, entries that arrive after the dialog closes
					// change nothing. Type 16 sets the progress maximum and totalFileCount, 15
					// counts a packet, and 22 updates the percent. Types 20, 21 and 19 close the
					// dialog with a toast, 240 also leaves the activity, and 241 and 255 close it
					// with an error toast.
					if ((ActivityMain.sLiveViewState == 1) ||
							(ActivityMain.sLiveViewState == 2))
						return;
					if ((data == null) || (data.length < 12))
						return;
					RecordEntry2 entry = new RecordEntry2(data, 0);

					if (entry.getType() == 16) {
						if (downloadProgressDialog != null) {
							downloadProgressDialog.setProgress(0,entry.getEndTime()/1024);
						}
						// updateProgress subtracts totalPackets from this value to estimate the
						// time left.
						totalFileCount = entry.getStartTime();
						System.out.println("ActivityEventList, download start totalcount=" + totalFileCount);
					} else if(entry.getType()== 20){
						eventAdapter.notifyDataSetChanged();
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
					} else if(entry.getType()== 21){
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.tips_save9, Toast.LENGTH_SHORT).show();
					}else if(entry.getType()== 19){
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
					}
					else if(entry.getType() == 15){
						incrementPacketCount();
					}
					else if(entry.getType() == 22){
						if(downloadProgressDialog!=null){
							downloadProgressDialog.updateProgressPercent(entry.getFrameCount()/1024);
						}
					}else if(entry.getType() == 240){
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
						quit2();

					}else if(entry.getType() == 241){
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
					}else if(entry.getType() == 255){
						dismissDownloadDialog();
						Toast.makeText(ActivityEventList.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
					}
					break;
                default:
					break;
			}
		}
    };

	/**
	 * Locks on the class because the counter is static. updateProgress reads and clears it once
	 * per timer tick.
	 */
	public static synchronized void incrementPacketCount() {
		packetCount += 1;
	}

	/**
	 * Shows the delete button only when selecting all. It then marks every item and redraws.
	 * setDeleteMode(false) calls it with false to clear all selections.
	 */
	private void setSelectAll(boolean bSel) {
		selectAllBox.setChecked(bSel);
		if(bSel) {
			deleteButton.setVisibility(View.VISIBLE);
		}else{
			deleteButton.setVisibility(View.GONE);
		}
		for (EventItem eventItem : this.events) {
			eventItem.selected = bSel;
		}

		if (eventAdapter != null) {
			eventAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks for confirmation, then deletes either the whole queried range or each selected row. In
	 * both cases it leaves delete mode afterwards.
	 */
	private void showDeleteDialog() {
		TipsDialogBuilder builder = new TipsDialogBuilder(this, getString(R.string.tips_del_events));
		final AlertDialog dialog = builder.create();
		builder.setOkButton(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.d(logTag, "showDeletDialog, m_bSelAll?"+selectAllBox.isChecked());
				// A checked select-all box sends one range request for the last query's range and
				// camera. The list is emptied at once, without waiting for a reply.
				if(selectAllBox.isChecked()) {
					device.removeEventRange(camIndex, queryStartTime, queryStopTime);
					events.clear();
					eventAdapter.notifyDataSetChanged();
				}else{
					// Resets the counters, then sends one removeEventAt per selected row with a 4
					// ms sleep between sends on the UI thread. Unselected rows are kept in
					// remainingEvents so the handler can restore them.
					deleteDone = 0;
					deleteTotal = 0;
					remainingEvents = null;
					remainingEvents = new LinkedList<EventItem>();
					for(EventItem it: events) {
						if(it.selected) {
							deleteTotal++;
							device.removeEventAt(camIndex, it.time);
							try {
								Thread.sleep(4L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else{
							remainingEvents.add(it);
						}
					}
				}
				// The progress closes when a reply arrives or after 5000 ms, whichever comes
				// first. dismissDeleteProgress clears its field, so a second call does nothing.
				showDeleteProgress();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissDeleteProgress();
					}
				}, 5000);
				// The selection must be read above before this call, because leaving delete mode
				// clears every selected flag through setSelectAll(false).
				deleteMode = false;
				ActivityEventList.this.setDeleteMode(deleteMode);
                dialog.dismiss();
            }});
		builder.setCancelButton(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteMode = false;
				ActivityEventList.this.setDeleteMode(deleteMode);
				dialog.dismiss();
			}});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * One list row. time is in epoch milliseconds and also keys the local file name through
	 * getEventFileName. A status of 0 draws the normal color and any other value draws gray.
	 * selected matters only in delete mode.
	 */
	public class EventItem {
		private int cameraIndex = 0;
		private byte eventType = 0;
		private long time = 0;
		private int status = 0;
		private boolean selected = false;

		public EventItem(int camIndex, byte type, long time, int status) {
			this.cameraIndex = camIndex;
			this.eventType = type;
			this.time = time;
			this.status = status;
			this.selected = false;
		}
	}

	/**
	 * Caches a row's child views plus its original text colors and date typeface, so a recycled
	 * row can be reset before the new item's styling applies.
	 */
	private final class ViewHolder {
		public ImageView iconView;
		public TextView eventView;
		public TextView dateView;
		public TextView timeView;
		public CheckBox checkBox;
		public TextView downloadView;
		public ColorStateList eventColors;
		public ColorStateList dateColors;
		public Typeface dateTypeface;
	}

	/**
	 * Renders events directly, so adapter positions equal list indexes. With autoDownload on,
	 * tapping a row whose file already exists shares it. showDownloadText adds labels under the
	 * icons.
	 */
	public class EventAdapter extends BaseAdapter {
		boolean autoDownload = true;
		boolean showDownloadText = false;

		private Context context;
		private LayoutInflater inflater;

		public EventAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * An empty list disables every position.
		 */
		@Override
		public boolean isEnabled(int position) {
			if(events.size() == 0){
				return false;
			}
			return super.isEnabled(position);
		}

		/**
		 * The tag holds the row position set in getView. After updating the item, it re-checks the
		 * delete button and the select-all box, so unchecking one of five checked rows clears the
		 * select-all box.
		 */
		private OnClickListener checkClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				Log.v(logTag, "check_delOnClickListener, index:" + index);
				if (index < 0) {
					return;
				}
				CheckBox current = (CheckBox) v;
				events.get(index).selected = current.isChecked();
				deleteButton.setVisibility(hasSelectedEvents()? View.VISIBLE : View.GONE);
				selectAllBox.setChecked(allEventsSelected());
			}
		};

		/**
		 * With autoDownload on, a row whose file exists shares it. Otherwise the tap starts
		 * downloadEvent, which itself refuses an existing file.
		 */
		private OnClickListener downloadClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				if (index < 0) {
					return;
				}

				EventItem eventItem = events.get(index);
				if(autoDownload && fileExists(eventItem.time)) {
					shareEvent(eventItem);
					return;
				}
				Log.v(logTag, "downloadOnClickListener, index:" + index);
				downloadEvent(eventItem);
			}
		};

        /**
         * Reuses recycled rows through ViewHolder. It restores the cached styles first, then
         * applies the camera prefix, the event text, the status color, the saved-file marks and
         * the mode-dependent visibility.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventItem item = (EventItem) this.getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_list, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.eventView = (TextView) convertView.findViewById(R.id.event);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.eventColors = holder.eventView.getTextColors();
                holder.dateColors = holder.dateView.getTextColors();
                holder.dateTypeface = holder.dateView.getTypeface();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_del);
                holder.checkBox.setOnClickListener(checkClickListener);

                holder.downloadView = (TextView) convertView.findViewById(R.id.eventDownload);
                holder.downloadView.setOnClickListener(downloadClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (device.getSettings().supportsDownload()) {
				holder.downloadView.setVisibility(View.VISIBLE);
				// The tag is set only when the button can show. On other devices the view stays
				// hidden, so its old tag is never clicked.
				holder.downloadView.setTag(position);
			}else{
				// The checkbox keeps its listener so rows can still be selected for deletion.
				holder.checkBox.setOnClickListener(checkClickListener);
				holder.downloadView.setVisibility(View.GONE);
			}

			holder.checkBox.setTag(position);
			holder.checkBox.setChecked(item.selected);

            StringBuffer buffer = new StringBuffer();

			// If the number of cameras is greater than 1, then add camera prefix.
			if((device!=null) && (device.getSettings().getCameraNames().length > 1))
			{
				buffer.append("camera ");
				// Cameras are shown 1-based, so cameraIndex 0 reads "camera 1, ".
				buffer.append(item.cameraIndex+1);
				buffer.append(", ");
			}
            buffer.append(formatDate(item.time));

			holder.iconView.setVisibility(View.GONE);

			holder.eventView.setText(ActivityMain.getEventTypeText(ActivityEventList.this,item.eventType));
			holder.dateView.setText( buffer.toString());
			holder.timeView.setText(formatClock(item.time));

			if (item.status == 0)
			{
				holder.eventView.setTypeface(null, Typeface.NORMAL);
				holder.eventView.setTextColor(holder.eventColors);
			}
			else
			{
				holder.eventView.setTypeface(null, Typeface.NORMAL);
				holder.eventView.setTextColor(0xFF999999);
			}

			// Reset first, because a recycled row may still carry the red bold style of its
			// previous item.
			holder.dateView.setTypeface(holder.dateTypeface);
			holder.dateView.setTextColor(holder.dateColors);
			// A saved file turns the date red and bold outside live mode and shows the share icon.
			// A row with no file shows the download icon.
			if(fileExists(item.time)) {
				if(!ActivityMain.sLiveMode) {
					holder.dateView.setTypeface(null, Typeface.BOLD);
					holder.dateView.setTextColor(Color.RED);
				}
				if(autoDownload) {
					if(showDownloadText) {
						holder.downloadView.setText(R.string.btn_share);
						holder.downloadView.setCompoundDrawablePadding(0);
					}
					holder.downloadView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.btn_selor_share), null, null);
				}else{
					if(ActivityMain.sLiveMode) {
						holder.downloadView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.img_check_01), null, null);
					}
				}
			}
			else {
				if(showDownloadText) {
					holder.downloadView.setText(R.string.btn_download);
					holder.downloadView.setCompoundDrawablePadding(0);
				}
				holder.downloadView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.img_download_01), null, null);
			}

			// This runs last and overrides the visibility set above: delete mode shows only the
			// checkbox, and normal mode shows only the download button where supported.
			if (deleteMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.downloadView.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				holder.downloadView.setVisibility(device.getSettings().supportsDownload() ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Setting state 3 blocks row taps and lets the handler's download entries through. The cancel
	 * button stops the device threads off the UI thread. The rate counters, apart from
	 * packetCount, restart at zero before the timer starts.
	 */
	private void startDownloadProgress() {
		ActivityMain.sLiveViewState = 3;

        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        downloadProgressDialog = new TipsDialogBuilder(this, getString(R.string.tips_waiting));
        downloadProgressDialog.setMessageStyle(R.color.PrimaryBlue, Gravity.CENTER);
		downloadProgressDialog.showTitle(getString(R.string.dialog_video_download));
        downloadProgressDialog.setProgress(0,0);
		downloadProgressDialog.setCancelButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDownloadDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						device.stopThreads(true);
					}
				}).start();
			}
		});

        downloadDialog = downloadProgressDialog.create();
        downloadDialog.show();

		tickCount=0;
		totalPackets = 0;
		bitrateSum=0;
		sampleCount=0;
		timer.start(1000);
	}

	/**
	 * A new loading dialog is built for each query and closed by dismissLoadingDialog when any
	 * handler message arrives.
	 */
	private void showLoadingDialog(){
		downloadingDialog = DialogHelper.showDialog(this, R.layout.loading_dlgwait);

		((TextView)downloadingDialog.findViewById(R.id.text_tip)).setText(R.string.tips_waiting);
		downloadingDialog.setCancelable(false);
	}
	private void showDeleteProgress() {
		deleteProgress=null;
		deleteProgress= ProgressDialog.show(this,"",getText(R.string.tips_deleting));
	}
    /**
     * Needs external storage to be mounted, and pendingEvent set by downloadEvent. Both callers
     * pass 3 as the channel.
     */
    private void downloadRecord(int channel) {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
			device.startAVWithDefaults(channel, 0, camIndex, pendingEvent.time, false, false);
			startDownloadProgress();
        } else {
            Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entering delete mode hides search and select and shows the select-all bar. Leaving it first
     * clears every selection. The delete button always starts hidden, and checkbox clicks reveal
     * it. cancelSelectButton is hidden in both modes.
     */
    private void setDeleteMode(boolean bDelMode) {
        Log.e(layoutTag,"798/"+className+"  in "+ Thread.currentThread().getStackTrace()[2].getMethodName() + " bDelMode="+bDelMode);

        if (bDelMode) {
            barTextLayout.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);

        } else {
            setSelectAll(false);
            barTextLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);

        }
		cancelSelectButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        eventAdapter.notifyDataSetChanged();
    }

	/**
	 * Called from message 107, message 109, messages 5003 to 5005 and the 5000 ms timeout. The
	 * null check and reset make repeated calls do nothing.
	 */
	private synchronized void dismissDeleteProgress(){
		if(deleteProgress != null) {
			deleteProgress.dismiss();
			deleteProgress = null;
		}
	}
    /**
     * Always sets state 1, even when no dialog is open. The timer stops only when a dialog was
     * actually showing.
     */
    private synchronized void dismissDownloadDialog() {
		ActivityMain.sLiveViewState = 1;
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
            timer.stop();
        }
    }

	/**
	 * Warns before downloading over a mobile network. Its checkbox stores the "mobile_download"
	 * preference that downloadEvent consults.
	 */
	private void showMobileDownloadDialog() {
		final AlertDialog dialog = DialogHelper.showDialog(instance, R.layout.dlg_del_devices);

		dialog.findViewById(R.id.keepSwLayout).setVisibility(View.VISIBLE);
		((TextView) dialog.findViewById(R.id.tipsDialogSwText)).setText(R.string.tips_dont_show_again);

		final TextView checkboxStatusView = (TextView)dialog.findViewById(R.id.tipsDialogCheckboxStatus);

		CheckBox dialogCheckBox = (CheckBox)dialog.findViewById(R.id.dlg_del_checkBox);
		dialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkboxStatusView.setText(getText(isChecked ? R.string.sc_di_unlock_on
						: R.string.sc_di_unlock_off));
				checkboxStatusView.setTextColor(getResources().getColor(
						isChecked ? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));

				// The preference is written only when the box changes. While it is true,
				// downloadEvent skips this dialog.
				SharedPreferences prefs = instance.getSharedPreferences("tips", 0);
				SharedPreferences.Editor perEditor = prefs.edit();
				perEditor.putBoolean("mobile_download", isChecked);
				perEditor.commit();
			}
		});

		TextView msgView = (TextView) dialog.findViewById(R.id.dlg_del_msg);
		if (msgView != null) {
			msgView.setText(getString(R.string.tips_mobile_download));
			msgView.setTextColor(getResources().getColor(R.color.black));
		}

		// Shared by both buttons: OK starts the download, and either button closes the dialog.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.delDialogOk) {
					downloadRecord(3);
				}

				dialog.dismiss();
			}
		};

		dialog.findViewById(R.id.delDialogOk).setOnClickListener(listener);
		dialog.findViewById(R.id.delDialogCancel).setOnClickListener(listener);

		dialog.show();
	}

	private void dismissLoadingDialog(){
		if(downloadingDialog!=null && downloadingDialog.isShowing())
			downloadingDialog.dismiss();
	}

    /**
     * Asks first when the network type is "mobile" in any case and the preference is unset. For
     * example, "MOBILE" with the preference false opens the dialog. With no active network
     * getNetworkType returns null, which counts as not mobile.
     */
    private void downloadEvent(EventItem item) {
		pendingEvent = item;
		Log.v(logTag, "eventDownload, " + formatTimestamp(pendingEvent.time) + " p2p mode:" + (device.channel == 0));
		SharedPreferences prefs = instance.getSharedPreferences("tips", 0);
		if ("mobile".equalsIgnoreCase(getNetworkType()) && !prefs.getBoolean("mobile_download", false)) {
			showMobileDownloadDialog();
		} else {
			if(fileExists(pendingEvent.time)) {
				Toast.makeText(this,"File exists already.", Toast.LENGTH_SHORT).show();
			}else {
				downloadRecord(3);
			}
		}
    }

	/**
	 * Sends the saved file through a chooser. The read grant matters from API 24, where
	 * getShareUri returns a content URI.
	 */
	private void shareEvent(EventItem item) {
		pendingEvent = item;
		if(fileExists(pendingEvent.time)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("video/mp4");
			if (Build.VERSION.SDK_INT >= 24) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			intent.putExtra(Intent.EXTRA_STREAM, getShareUri(item));
			startActivity(Intent.createChooser(intent, "Share image using"));
		}
	}

    private String formatDate(long time) {
        return formatTime(time, dateFormat);
    }

    private String formatClock(long time) {
        return formatTime(time, timeFormat);
    }

	/**
	 * Builds a new US-locale 24-hour format on each call, and formatTime applies the default zone.
	 */
	public static String formatTimestamp(long time) {
		return formatTime(time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
	}

	/**
	 * Returns the active network's type name, or null when no network is active.
	 */
	private String getNetworkType() {
		ConnectivityManager connManager =
				(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.getTypeName();
		}
		return null;
	}

	/**
	 * From API 24 it returns a FileProvider content URI, because passing a file URI to another app
	 * there throws FileUriExposedException. Older releases get a plain file URI.
	 */
	private Uri getShareUri(EventItem item) {
		File file = getEventFile(item.time);
		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(this, "jp.co.optex.optexvision.provider", file);
		}else{
			return Uri.fromFile(file);
		}
	}

	public boolean fileExists(long time) {
		return getEventFile(time).exists();
	}

	/**
	 * The path is the device's external SD path plus buildVideoName(time) plus the device's video
	 * extension. It and its callers need device to be non-null.
	 */
	public File getEventFile(long time) {
		return new File(device.getExtSdPath() + File.separator + getEventFileName(time));
	}

	public String getEventFileName(long time) {
		return P2PDevice.buildVideoName(time) + device.getSettings().getVideoExtension();
	}

	@Override
	public void onTick2() {
		this.tickCount++;
		// Any count modulo 1 is zero, so updateProgress(1) runs on every tick.
		if( (this.tickCount % 1) == 0) {
			this.tickCount = 0;
			updateProgress(1);
		}
	}


	@Override
	public void onBitmapLoaded(Bitmap bitmap, Object tag) {
	}


	@Override
	public void onTileFailed(int frameType, Object tag, int errCode, int quality) {
	}


	/**
	 * Forwards to the handler with frameType as msg.what, so frame types share the same switch as
	 * reply types.
	 */
	@Override
	public void onTileReady(int frameType, Object tag, int width, int height) {
		Message msg = handler.obtainMessage();
		msg.what = frameType;
		msg.arg1 = width;
		msg.arg2 = height;
		msg.obj = tag;
		handler.sendMessage(msg);
	}


	/**
	 * Packs the callback into a Message so the handler does the work on its own thread. data
	 * travels in the "data" bundle entry that handleMessage reads.
	 */
	@Override
	public void onDataReceived(int ioctrlType, Object tag, byte[] data) {
		Message msg = handler.obtainMessage();
		msg.what = ioctrlType;
		msg.obj = tag;
		if (data != null) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			msg.setData(bd);
		}
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws after the player opened with request code 100 returns, so the rows re-check
		// their saved files.
		if (requestCode == 100 && eventAdapter != null) {
			eventAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed()
	{
		if(debugEnabled) {
			Log.d(logTag, "onBackPressed(): ");
		}
		// Detaches from the device before the default back handling finishes the activity.
		if(device != null)
		{
			device.removeEventListener(this);
			device.removeListener(this);
		}
		super.onBackPressed();
	}

	/**
	 * Wires views and listeners first, then looks up the device. The search dialog opens only when
	 * a device is found, since it reads the device's camera names.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_view);

		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActivityEventList.instance = this;

		// Action bar
		titleView = (TextView) findViewById(R.id.actionBarTitle);
		titleView.setText(getText(R.string.event_list_page_title));

        backButton = (TextView)findViewById(R.id.actionBarBack);

        searchButton = (TextView)findViewById(R.id.actionBarBtn1);
        searchButton.setVisibility(View.VISIBLE);

		cancelSelectButton = (TextView)findViewById(R.id.actionBarBtn2);
		selectButton = (TextView)findViewById(R.id.actionBarBtn3);
		selectButton.setVisibility(View.VISIBLE);

        menuButton = (TextView)findViewById(R.id.actionBarBtn4);
        deleteButton = (TextView)findViewById(R.id.actionBarBtn5);

        // Select all layout
        selectAllLayout = (LinearLayout)findViewById(R.id.eventSelAllLay);
        selectAllLayout.setVisibility(View.GONE);

        barTextLayout = (LinearLayout)findViewById(R.id.layout_bar_text);
        systemNameView = (TextView) findViewById(R.id.txt_system_name);
        filterText = (TextView) findViewById(R.id.txt_filter);
        selectAllBox = (CheckBox) findViewById(R.id.eventSelectAll);

		// Event list
		eventAdapter = new EventAdapter(this);
		listView = (ListView) findViewById(R.id.lstEventList);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(eventAdapter);

		// listener
		selectAllBox.setOnClickListener(selectAllListener);
        backButton.setOnClickListener(backListener);
		searchButton.setOnClickListener(searchListener);
		cancelSelectButton.setOnClickListener(cancelSelectListener);
		selectButton.setOnClickListener(selectListener);
		deleteButton.setOnClickListener(deleteListener);
		
		Intent intent = getIntent();
		deviceIndex = intent.getIntExtra("P2PDev_index", -1); 
		// CameraRegistry returns null for an unknown index such as the default -1, which leaves
		// the activity with no search and an empty list.
		device = CameraRegistry.getCameraAt(deviceIndex);
		if (device != null) {
			device.fetchDeviceStatus();
			StringBuffer buffer =
					new StringBuffer(device.getSessionName()).append('(').append(device.alias).append(')');
			systemNameView.setText(buffer.toString());
			device.addAVListener(this);
			device.addMessageListener(this);
			
			showSearchDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Detaches this activity from the device, as quit2 and onBackPressed also do.
		if (device != null) {
			device.removeEventListener(this);
			device.removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key through onBackAction, so delete mode is left before the activity is.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(logTag, "ActivityEventList onResume");
		// The 500 ms delayed refresh makes rows re-check fileExists after returning from other
		// screens.
		if(eventAdapter != null)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					eventAdapter.notifyDataSetChanged();
				}
			}, 500);
	}

	/**
	 * Computes the current and average rate and the time left from the packets counted since the
	 * last tick, then clears packetCount.
	 */
	public void updateProgress(long interval)
	{
		// sampleCount is increased before any division, so the average never divides by zero, even
		// right after the reset below.
		sampleCount++;
		totalPackets += packetCount;

		if (interval <= 0L) return;

		long currentKbps, averageKbps;
		int remainingTime;

		synchronized(this)
		{
			// Rate is packets times 32 divided by interval, so 250 packets in interval 1 gives
			// 8000.
			currentKbps = packetCount * 8 * 4 / interval;
			bitrateSum += currentKbps;

			averageKbps = bitrateSum / sampleCount;

			String remainingText;
			if (averageKbps != 0)
			{
				// For example, totalFileCount 100000, totalPackets 4000 and an average of 8000
				// give 96000 * 32 / 8000 = 384.
				remainingTime = (int) ((totalFileCount-totalPackets) * 4 * 8 / averageKbps);
			}
			else
			{
				// Before any rate exists, the time left shows as 60, which displays as 1 minute.
				remainingTime = 60;
			}

			// format text
			remainingText = String.format(Locale.US, "%,d%s%s%,d%s\n%s%,d%s",
					currentKbps, " Kbps", "(avg. ", averageKbps, " Kbps)",
					this.getText(R.string.txt_RemainingTime),
					(remainingTime >= 60) ? remainingTime / 60 : remainingTime,
					(remainingTime >= 60) ? this.getText(R.string.txt_minute) : this.getText(R.string.txt_seconds));

			if(downloadProgressDialog != null)
				downloadProgressDialog.setProgressMessage(remainingText);
			packetCount = 0;
			// A zero rate clears the running average, so averaging restarts after a stall.
			if (currentKbps == 0)
			{
				bitrateSum = 0;
				sampleCount = 0;
			}

		}
	}
}

/*
 * Lists photo and video events stored on a cloud drive for one camera, and lets the user play,
 * download, share or delete them while download progress is shown. A search runs as a chain of
 * DriveClient callbacks: searchEvents creates the client and starts a refresh, onDriveInitialized
 * asks for the folder named by the device DID, onFolderSelected lists files in the chosen window,
 * and onFilesLoaded turns matching files into CloudEvent rows drawn by EventListAdapter. Device
 * messages from onDataReceived or onTileReady are posted to a Handler and handled on the main
 * thread. A row counts as downloaded only when a file with the expected name exists in the device
 * download directory, so saveEventFile and the getVideoFile/getPhotoFile helpers must build
 * identical names. The static instance, the shared calendars and the adapter all assume onCreate
 * has run first.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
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
import camera.protocol.DateTimeInfo;
import camera.protocol.ConfigHeader;
import camera.protocol.RecordEntry2;
import camera.protocol.StorageInfo;
import app.drive.CloudCallback;
import app.drive.DriveClient;
import app.drive.FileEntry;
import app.drive.MediaItem;
import app.drive.MediaType;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2pDevice;
import app.device.TileLoadListener;
import app.cloudauth.DialogHelper;
import app.cloudauth.SerialItem;

import com.lorsatec.utility.ImageLoader;
import com.lorsatec.view.TipsDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import jp.co.optex.optexvision.R;

/**
 * Serves as listener for device data, tile results, a repeating timer and the cloud drive, so
 * every callback below lands on this one object and shares its fields.
 */
public class ActivityScCloudEventList extends ExitActivity implements DataListener, TileLoadListener, RepeatingTimer.TickListener, CloudCallback {

    /**
     * One list row. Cloud results give videos eventType 0 and photos 1; time holds the
     * name-derived timestamp, url the download link and fileName the drive path later passed to
     * requestDelete.
     */
    public class CloudEvent {
        /**
         * Zero-based camera index; rows from onFilesLoaded always use 0, so a multi-channel device
         * labels them as camera 1.
         */
        private int			camIndex				= 0;
        private int			eventType				= 0;
        private long		time					= 0;
        /**
         * Tick state in select mode, read by confirmDelete and deleteSelectedFiles and cleared
         * whenever select mode ends.
         */
        private boolean		selected				= false;
        /**
         * Trailing number of a photo's name, which becomes the '-N' part of its local .jpg name;
         * videos keep 1.
         */
        private int			photoNumber = 1;
        private String		url;
        private String		fileName;

        /**
         * filesize and thumbnail are accepted but not stored. photoNumber keeps its default of 1,
         * which is what video events use.
         */
        CloudEvent(int camIndex, int type, long time, int filesize, String downloadUrl, String thumbnail, String path)
        {
            this.camIndex = camIndex;
            this.eventType = type;
            this.time = time;
            selected = false;
            url = downloadUrl;
            fileName = path;
        }

        /**
         * Photo constructor; photoNumber comes from parseEventIndex.
         */
        CloudEvent(int camIndex, int type, long time, int filesize, String downloadUrl, String thumbnail, String path, int photoNumber)
        {
            this.camIndex = camIndex;
            this.eventType = type;
            this.time = time;
            selected = false;
            url = downloadUrl;
            fileName = path;
            this.photoNumber = photoNumber;
        }
    }

    /**
     * Reads straight from the activity's events list, so each change to that list must be followed
     * by notifyDataSetChanged on the main thread.
     */
    public class EventListAdapter extends BaseAdapter
    {
        private LayoutInflater	inflater;

        /**
         * Cached child views of one recycled row, kept as the row's tag.
         */
        private final class ViewHolder
        {
            public TextView			eventText;
            public ImageView		icon;
            public TextView			dateText;
            public TextView			timeText;
            public FrameLayout		layout;
            public CheckBox			checkBox;
            public TextView			downloadButton;
        }

        public EventListAdapter(Context context)
        {
            super();
            inflater = android.view.LayoutInflater.from(context);
            new ImageLoader(context, R.drawable.url_loading);
        }

        public int getCount()
        {
            return (events.size());
        }

        public Object getItem(int position)
        {
            return (events.get(position));
        }

        public long getItemId(int position)
        {
            return (position);
        }

        @Override
        public boolean isEnabled(int position) {

            // With an empty list no row can be tapped; the click listeners still check the index
            // themselves.
            if(events.size()==0){
                return false;
            }

            return super.isEnabled(position);
        }

        /**
         * Rebinds a row that may be recycled, so each visual property that differs between states
         * is set again here. The position is stored as the tag of both the checkbox and the
         * download button so their shared listeners know which event was tapped.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String strSrc = null;
            StringBuffer sb;
            CloudEvent ev = (CloudEvent)getItem(position);
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.event_list, null);
                holder = new ViewHolder();
                holder.eventText = (TextView) convertView.findViewById(R.id.event);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.layout = (FrameLayout)convertView.findViewById(R.id.eventLayout);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.check_del);
                holder.checkBox.setOnClickListener(checkBoxListener);
                holder.downloadButton = (TextView)convertView.findViewById(R.id.eventDownload);
                holder.downloadButton.setOnClickListener(downloadListener);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // The icon stays hidden for every row; the download button's drawable carries the
            // state instead.
            holder.icon.setVisibility(View.GONE);
            holder.downloadButton.setTag(position);
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(ev.selected);
            sb = new StringBuffer();

            // Example: camIndex 0 on a multi-channel device gives 'camera 1, ' followed by the
            // formatted date.
            if (null != p2pDevice && p2pDevice.isMultiChannel()) {
                sb.append("camera ");
                sb.append(ev.camIndex + 1);
                sb.append(", ");
            }

            strSrc = formatDate(ev.time);
            sb.append(strSrc);
            // This label is replaced a few lines below by 'Video' or 'Photo', so the mode text is
            // what the row finally shows.
            holder.eventText.setText(ActivityMain.getEventTypeText(ActivityScCloudEventList.this, (byte)ev.eventType));
            holder.dateText.setText(sb.toString());
            holder.timeText.setText(formatTime(ev.time));

            String mode="Video";
            // Any non-zero type is labelled as a photo here.
            if(ev.eventType != 0) {
                mode="Photo";
            }

            holder.eventText.setText(mode);
            holder.eventText.setTypeface(null, Typeface.NORMAL);
            holder.eventText.setTextColor(Color.BLACK);
            // In live mode the type label is hidden and the download button's icon shows the
            // state; otherwise text colour and weight do.
            holder.eventText.setVisibility(ActivityMain.sLiveMode ? View.GONE : View.VISIBLE);
            // Downloaded means the local file built by getVideoFile or getPhotoFile exists.
            if (isDownloaded(ev.time, ev.eventType, ev.photoNumber)) {
                if (!ActivityMain.sLiveMode) {
                    holder.timeText.setTypeface(null, Typeface.BOLD);
                    holder.timeText.setTextColor(Color.RED);
                }
                else {
                    // With sharing off, a downloaded row shows its button with no icon.
                    if (!showShareAction) {
                        holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    else {
                        holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(ActivityScCloudEventList.instance, R.drawable.btn_selor_share), null, null);
                    }
                }
            }
            else {
                if (!ActivityMain.sLiveMode) {
                    holder.dateText.setTypeface(null, Typeface.BOLD);
                    holder.dateText.setTextColor(Color.BLACK);
                    holder.timeText.setTypeface(null, Typeface.NORMAL);
                    holder.timeText.setTextColor(Color.BLACK);
                }
                else {
                    holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(ActivityScCloudEventList.instance, R.drawable.img_download_01), null, null);
                }
            }

            // Select mode swaps each row's download button for the delete checkbox.
            if (m_bDelMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
            }
            return (convertView);
        }

        /**
         * A downloaded event is shared; any other is fetched, possibly after the mobile-data
         * prompt. selectedEvent is set first because saveEventFile and startDownload read it
         * instead of taking a parameter.
         */
        private View.OnClickListener downloadListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                selectedEvent = events.get(position);
                if (isDownloaded(selectedEvent.time, selectedEvent.eventType, selectedEvent.photoNumber)) {
                    if (showShareAction) {
                        shareEvent(selectedEvent);
                    }
                }
                else {
                    // The mobile-data prompt appears unless "mobile_download" is stored as true.
                    // The key is written on any toggle of the prompt's checkbox. With no active network
                    // the type name is null, equalsIgnoreCase returns false, and the download
                    // starts directly.
                    SharedPreferences sp = ActivityScCloudEventList.instance.getSharedPreferences("tips", 0);
                    if ("mobile".equalsIgnoreCase(getNetworkTypeName())) {
                        if (!sp.getBoolean("mobile_download", false)) {
                            showMobileDownloadDialog();
                        }
                        else {
                            downloadOrSave();
                        }
                    }
                    else {
                        downloadOrSave();
                    }
                }

            }
        };

        /**
         * Keeps CloudEvent.selected in step with the row checkbox, since recycled views cannot
         * hold the state themselves.
         */
        private View.OnClickListener checkBoxListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                // Negative tags are ignored.
                if (position < 0) {
                    return;
                }
                CheckBox checkBox = (CheckBox)v;

                CloudEvent ev = events.get(position);
                ev.selected = checkBox.isChecked();
                if (!checkBox.isChecked()) {
                    // Unticking any row clears the selectAll flag; the header checkbox view itself
                    // is not changed here.
                    selectAll = false;
                }
            }
        };
    }

    /**
     * Style handed to every date and time picker.
     */
    private int				themeId						= R.style.DialogDatePickTheme;
    /**
     * Shared static formatters; formatWith resets their zone to the device default before each
     * use.
     */
    private static SimpleDateFormat		dateFormat			= new SimpleDateFormat("EEE,MMM dd, yyyy", Locale.getDefault());
    private static SimpleDateFormat		timeFormat			= new SimpleDateFormat("h:mm a", Locale.getDefault());

    /**
     * Assigned in onCreate; dialogs and preference lookups use it as their Context, so those paths
     * need onCreate to have run.
     */
    public static ActivityScCloudEventList instance;

    /**
     * Search window bounds, created anew each time showSearchDialog opens; the picker listeners
     * and the next-page prompt read and change them.
     */
    private static Calendar				startCalendar;
    private static Calendar				endCalendar;
    private EventListAdapter			adapter;
    private ListView					listView			= null;
    private LinearLayout				selectAllLayout;
    private LinearLayout				barLayout;
    private LinearLayout				barTextLayout;
    private TextView					systemNameView;
    private TextView					filterView;
    private TextView					startDateView;
    private TextView					startTimeView;
    private TextView					endDateView;
    private TextView					endTimeView;
    private Spinner 					camSpinner;
    private ArrayAdapter<String>		camAdapter;
    private AlertDialog					waitingDialog;
    /**
     * Backing list of the adapter: filled by onFilesLoaded, cleared by searchEvents and pruned
     * after deletions, which run on a worker thread.
     */
    private List<CloudEvent>			events				= Collections.synchronizedList(new LinkedList<CloudEvent>());
    private int							camIndex			= 0;
    /**
     * Added to the current time to preset the search start; -1 places it one hour before now while
     * the end stays at now.
     */
    private int 	 					timeOffsetHours 	= -1;
    /**
     * Drive binding from the intent: getIndex picks the first screen state in onCreate, getLabel
     * selects the DriveClient and getDetails feeds startRefresh.
     */
    private SerialItem driveObject;

    /**
     * End-of-results marker: taken from byte 9 of an event-list message, where -1 means busy, and
     * set to 1 once a cloud listing finishes, which stops the scroll listener's next-page prompt.
     */
    private int							endFlag				= 0;
    /**
     * Index into CameraRegistry from the 'P2PDev_index' extra; -1 when absent, which leaves
     * p2pDevice null.
     */
    private int							p2pIndex			= -1;
    private P2pDevice 					p2pDevice 			= null;
    /**
     * Event the download or share button last acted on.
     */
    private CloudEvent					selectedEvent		= null;
    private TipsDialogBuilder 			downloadDialog		= null;
    private AlertDialog					downloadAlert		= null;
    /**
     * Gates the search menu action; set back to true when a message is handled outside select mode
     * and when a listing finishes or fails.
     */
    private boolean 					canShowDialogs		= true;
    // 分享視頻
    private boolean						showShareAction		= true;

    /**
     * True while rows show delete checkboxes.
     */
    private volatile boolean			m_bDelMode			= false;
    private volatile boolean			selectAll = false;

    /**
     * Window of the current search in milliseconds; onFolderSelected passes it to the drive and
     * isInSearchRange keeps only files whose parsed time lies inside it.
     */
    private long						searchStart			= 0;
    private long						searchEnd			= 0;

    /**
     * Used by handler case 109: the list is rebuilt from backupEvents only after
     * deleteResponseCount reaches this value and the value is above zero.
     */
    private int 						expectedDeleteCount = 0;
    private int 						deleteResponseCount = 0;

    private LinkedList<CloudEvent> backupEvents = null;

    /**
     * Static statistics for updateDownloadSpeed. bytesReceived counts progress callbacks since the
     * last tick; totalBytes sums those counts, and speedSum over speedSamples gives the average
     * speed.
     */
    private static long					bytesReceived = 0;
    private static long					totalBytes    = 0;
    private static long					speedSum      = 0;
    private static long					speedSamples  = 0;
    /**
     * Total announced by a type-16 record in handler case 8; the remaining-time estimate subtracts
     * totalBytes from it.
     */
    private static int					downloadTotal = 0;
    private int 						progressCounter = 0;
    /**
     * Calls onTick2 every second while the download dialog is open; started in startDownload and
     * stopped in dismissDownloadDialog.
     */
    protected RepeatingTimer			progressTimer = new RepeatingTimer(this);
    private DriveClient 				cloudClient = null;

    /**
     * Opens playback for a row. The 'type' extra is 2 when only the cloud URL is passed and 3 when
     * the event is downloaded and its local path is added as well.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            System.out.println("listViewOnItemClickListener");
            if (0 == events.size()) {
                return;
            }

            // Guards against a stale position after the list was cleared or shrank.
            if (!(events.size() > position)) {
                return;
            }

            CloudEvent ev = events.get(position);

            Intent intent = new Intent();
            intent.putExtra("index", p2pIndex);
            intent.putExtra("CamIndex", camIndex);
            intent.putExtra("time", ev.time);
            intent.putExtra("url", ev.url);
            intent.putExtra("eventType", (byte) ev.eventType);
            int type = 2;
            intent.putExtra("photoNumber", ev.photoNumber);
            if (isDownloaded(ev.time, ev.eventType, ev.photoNumber)) {
                String path = p2pDevice.getEventFilePath(ev.time, ev.eventType, ev.photoNumber);
                intent.putExtra("filePath", path);
                type = 3;
            }
            intent.putExtra("type", type);
            intent.putExtra("bindingDrive", driveObject.getLabel());
            intent.setClass(ActivityScCloudEventList.this, ActivityScPlayBack.class);
            ActivityScCloudEventList.this.startActivity(intent);
        }
    };

    /**
     * When scrolling stops on the final row, offers a fresh search from the current start to the
     * time of the last event shown.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (0 == events.size()) {
                return;
            }

            // view.getCount() - 1 is the last index; the check keeps events.get in range if the
            // list and the view differ in size.
            if (!(events.size() > view.getCount() -1)) {
                return;
            }

            CloudEvent lastEv = events.get(view.getCount() - 1);

            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // reaching the end of the list offers to search up to the last event shown
                    if (view.getLastVisiblePosition() == (view.getCount() - 1) && endFlag != 1)
                    {
                        // The message shows the current start and, as the new stop, the last
                        // event's time.
                        String msg = getString(R.string.txt_event_start) + " " + dateFormat.format(startCalendar.getTime()) + " " + timeFormat.format(startCalendar.getTime())+ "\n" +
                                getString(R.string.txt_event_stop) + " " + dateFormat.format(lastEv.time) + " " + timeFormat.format(lastEv.time);
                        AlertDialog dialog = new AlertDialog.Builder(instance)
                                .setTitle(R.string.dialog_next_page)
                                .setMessage(msg)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        filterView.setText(dateFormat.format(startCalendar.getTime()) + " " + timeFormat.format(startCalendar.getTime()) + "~" + dateFormat.format(lastEv.time) + " " + timeFormat.format(lastEv.time));
                                        // The end bound moves back to that event's time and a new
                                        // search replaces the list, since searchEvents clears
                                        // events first.
                                        endCalendar.setTimeInMillis(lastEv.time);
                                        endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                                        searchEvents(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
                                    }
                                })
                                .setNegativeButton(R.string.btn_back, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        // Outside taps do not close the prompt; one of its two buttons must be
                        // pressed.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    break;
            }


        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    };

    /**
     * Only the date fields change; the hour and minute already in startCalendar stay.
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new DatePickerDialog(instance, themeId, new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day)
                {
                    // The picker's month is zero-based, matching Calendar.set.
                    startCalendar.set(year, month, day);
                    startDateView.setText(dateFormat.format(startCalendar.getTime()));
                }
            }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        }
    };

    /**
     * The picker runs in 24-hour form while the label uses the 'h:mm a' format.
     */
    private View.OnClickListener startTimeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new TimePickerDialog(instance, themeId, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute)
                {
                    // Seconds and milliseconds keep their values from when the calendar was
                    // created, so the bound carries that creation second.
                    startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    startCalendar.set(Calendar.MINUTE, minute);
                    startTimeView.setText(timeFormat.format(startCalendar.getTime()));
                }
            }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
        }
    };

    /**
     * Same as the start-date picker but for endCalendar.
     */
    private View.OnClickListener endDateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new DatePickerDialog(instance, themeId, new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day)
                {
                    endCalendar.set(year, month, day);
                    endDateView.setText(dateFormat.format(endCalendar.getTime()));
                }
            }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        }
    };

    /**
     * Same as the start-time picker but for endCalendar.
     */
    private View.OnClickListener endTimeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new TimePickerDialog(instance, themeId, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute)
                {
                    endCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    endCalendar.set(Calendar.MINUTE, minute);
                    endTimeView.setText(timeFormat.format(endCalendar.getTime()));
                }
            }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true).show();
        }
    };

    /**
     * Wires the list, reads the device index and drive binding from the intent, then picks the
     * first screen from driveObject.getIndex(): 0 opens the search dialog, -2 shows the
     * no-cloud-storage view and any other value the no-connection view. Without 'P2PDev_index'
     * only the list is set up.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.event_view_sc);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be assigned before any dialog or listener that uses instance as its Context.
        instance = this;

        adapter = new EventListAdapter(this);
        listView = (ListView) findViewById(R.id.lstEventList);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        selectAllLayout = (LinearLayout) findViewById(R.id.eventSelAllLay);
        // The select-all header and the bar stay hidden until they are needed.
        selectAllLayout.setVisibility(View.GONE);

        barLayout = (LinearLayout) findViewById(R.id.layout_bar);
        barLayout.setVisibility(View.GONE);

        barTextLayout = (LinearLayout) findViewById(R.id.layout_bar_text);
        systemNameView = (TextView) findViewById(R.id.txt_system_name);
        filterView = (TextView) findViewById(R.id.txt_filter);
        CheckBox selectAllCB = (CheckBox) findViewById(R.id.eventSelectAll);
        selectAllCB.setOnCheckedChangeListener(selectAllListener);

        Intent intent = getIntent();
        p2pIndex = intent.getIntExtra("P2PDev_index", -1);
        driveObject = (SerialItem)intent.getSerializableExtra("DriveObject");

        if (p2pIndex >= 0)
        {
            p2pDevice = (P2pDevice) CameraRegistry.getCameraAt(p2pIndex);

            // The title shows the device name followed by its uid in parentheses.
            StringBuffer nameString = new StringBuffer(p2pDevice.getName()).append('(').append(p2pDevice.uid).append(')');
            systemNameView.setText(nameString.toString());

            p2pDevice.getDid();
            p2pDevice.initDevice();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (driveObject.getIndex() == 0) {
                        showSearchDialog();
                    } else if (driveObject.getIndex() == -2) {
                        findViewById(R.id.noCloudStorage).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.noConnectionDetected).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        super.onCreate(savedInstanceState);
    }
    protected void onDestroy()
    {
        super.onDestroy();
    }
    protected void onResume()
    {
        // Redraws rows half a second after resuming, so files saved while another screen was open
        // show as downloaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(null != adapter){
                    adapter.notifyDataSetChanged();
                }
            }
        }, 500);
        super.onResume();
    }

    private void closeScreen()
    {
        finish();
    }

    /**
     * Starts a cloud search for the window from start to end. The window is stored before the
     * request because onFolderSelected and isInSearchRange read it later. A new DriveClient is
     * created each time with this activity as listener, replacing the previous cloudClient
     * reference.
     */
    private void searchEvents(long start, long end, int eventType, int camIndex)
    {
        if (p2pDevice != null) {
            searchStart = start;
            searchEnd = end;
            events.clear();

            showWaitingDialog();
            // Reattaching the adapter redraws the now-empty list from the top.
            listView.setAdapter(adapter);

            Log.d("JswEvent", "Search By Time");
            cloudClient = DriveClient.createDrive(this, driveObject.getLabel());
            if (cloudClient != null) {
                cloudClient.setListener(this);
                cloudClient.startRefresh(driveObject.getDetails());
            }
        }
    }

    /**
     * Builds the search dialog each time and recreates both calendars, so the window defaults to
     * the last hour up to now. Search closes the dialog before validating, so an inverted window
     * only shows a toast and the dialog must be reopened.
     */
    private void showSearchDialog()
    {
        final AlertDialog dialog = DialogHelper.showDialog(this, R.layout.event_search);

        camSpinner = (Spinner)dialog.findViewById(R.id.spinner_cam_index);

        startDateView = (TextView) dialog.findViewById(R.id.btn_event_startdate);
        startTimeView = (TextView) dialog.findViewById(R.id.btn_event_starttime);
        endDateView = (TextView) dialog.findViewById(R.id.btn_event_enddate);
        endTimeView = (TextView) dialog.findViewById(R.id.btn_event_endtime);

        startCalendar = Calendar.getInstance(TimeZone.getDefault());
        endCalendar = Calendar.getInstance(TimeZone.getDefault());
        startCalendar.add(Calendar.HOUR, timeOffsetHours);

        startDateView.setText(dateFormat.format(startCalendar.getTime()));
        startTimeView.setText(timeFormat.format(startCalendar.getTime()));
        endDateView.setText(dateFormat.format(endCalendar.getTime()));
        endTimeView.setText(timeFormat.format(endCalendar.getTime()));

        startDateView.setOnClickListener(startDateClickListener);
        startTimeView.setOnClickListener(startTimeClickListener);
        endDateView.setOnClickListener(endDateClickListener);
        endTimeView.setOnClickListener(endTimeClickListener);

        dialog.findViewById(R.id.eventDialogSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                // Example: a start later than the end gives the toast and no search.
                if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
                    Toast.makeText(ActivityScCloudEventList.this, getText(R.string.tips_start_time_must_occur_earlier_than_stop_time).toString(), Toast.LENGTH_SHORT).show();
                    return;
                }

                StringBuffer filterServerStr = new StringBuffer();
                // The filter text shows the window in local time before the calendars are switched
                // to the gmt zone.
                filterServerStr.append(dateFormat.format(startCalendar.getTime())).append(' ').append(timeFormat.format(startCalendar.getTime()));
                filterServerStr.append('~').append(dateFormat.format(endCalendar.getTime())).append(' ').append(timeFormat.format(endCalendar.getTime()));
                filterView.setText(filterServerStr.toString());

                startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                searchEvents(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
            }
        });

        dialog.findViewById(R.id.eventDialogCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        camSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner position becomes camIndex and is restored on later openings.
                camIndex = position;
                System.out.println("m_camIndex="+camIndex);
                System.out.println("onItemSelected(..),m_camIndex="+camIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Four fixed camera labels; position 0 is 'Camera 1'.
        String[] array = new String[]{ "Camera 1", "Camera 2", "Camera 3", "Camera 4" };

        // The adapter is built once and reused; setSelection restores the previously chosen
        // camera.
        if(null == this.camAdapter){
            this.camAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
        }

        this.camAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camSpinner.setAdapter(this.camAdapter);
        this.camSpinner.setSelection(camIndex);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Copies the header checkbox state into every event's selected flag and redraws.
     */
    private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            selectAll = isChecked;
            for (Iterator<CloudEvent> i = events.iterator(); i.hasNext();) {
                CloudEvent ev = i.next();
                ev.selected = selectAll;
            }
            System.out.println("delSelAllOnClickListener, m_bSelAll=" + selectAll);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Menu codes: 1 search, 2 enter select mode, 3 delete the selection, 4 leave select mode.
     * Select mode needs a DriveClient, which exists only once a search or download has created
     * one, because deletion goes through it.
     */
    public void onMenuAction (int which)
    {
        switch (which) {
            case 1: // search
                if (canShowDialogs)
                    showSearchDialog();
                break;
            case 2: // select
                if (null == cloudClient) {
                    break;
                }
                m_bDelMode = true;
                setSelectMode(m_bDelMode);
                break;
            case 3: // delete
                confirmDelete();
                break;
            case 4: // cancel
                m_bDelMode = false;
                setSelectMode(m_bDelMode);
                break;
        }
    }

    /**
     * With nothing ticked it leaves select mode and shows a hint instead of asking. On confirm the
     * waiting dialog appears and deleteSelectedFiles runs on a new thread, since it issues one
     * drive request per file.
     */
    private void confirmDelete()
    {
        boolean bNeedDelete = false;
        for (Iterator<CloudEvent> i = events.iterator(); i.hasNext();) {
            CloudEvent ev = i.next();
            if (ev.selected) {
                bNeedDelete = true;
                break;
            }
        }

        if (!bNeedDelete)
        {
            m_bDelMode = false;
            setSelectMode(m_bDelMode);
            Toast.makeText(this, getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
            return;
        }

        final TipsDialogBuilder dialogBuilder = new TipsDialogBuilder(this, getString(R.string.tips_del_events));
        final AlertDialog dialog = dialogBuilder.create();
        dialogBuilder.setOkButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Log.d("JswEvent", "Confirm to delete");
                showWaitingDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteSelectedFiles();
                    }
                }).start();
                dialog.dismiss();
            }
        });

        dialogBuilder.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_bDelMode = false;
                setSelectMode(m_bDelMode);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Leaving select mode clears every selection and the selectAll flag, so the next entry starts
     * empty.
     */
    private void setSelectMode(boolean bDelMode)
    {
        if (bDelMode)
        {
            barTextLayout.setVisibility(View.INVISIBLE);
            selectAllLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            selectAll = false;
            for (Iterator<CloudEvent> i = events.iterator(); i.hasNext();) {
                CloudEvent ev = i.next();
                ev.selected = false;
            }
            barTextLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Created with the activity on the main thread's looper, so every device message is handled on
     * the UI thread. Each message first dismisses the waiting dialog, whatever its code.
     */
    private Handler	handler	= new Handler(){
        public void handleMessage(Message msg)
        {
            P2pDevice device = (P2pDevice) msg.obj;
            Bundle b = msg.getData();
            byte[] data = null;
            if (b != null)
            {
                // The payload travels under the 'data' key that onDataReceived writes; tile
                // messages carry none, so data stays null.
                data = b.getByteArray("data");
            }


            dismissWaitingDialog();


            // In select mode canShowDialogs is left as it was.
            if (!m_bDelMode)
                canShowDialogs = true;

            switch (msg.what) {
                // Parses a StorageInfo; the string returned by getIpAddress, with its dots
                // removed, is compared as a number to set ActivityMain.sPendingFlag.
                case 6: // device info
                    if (data != null) {
                        StorageInfo info = new StorageInfo();
                        info.parse(data, 0);

                        System.out.println("Device Info Model:" + info.getName() + " Vendor:" + info.getModel() + " FWVer:" + info.getIpAddress() + " Total:" + info.getFreeSpace() + " MB Free:" + info.getTotalSpace() + " MB");

                        info.getFreeSpace();
                        String fwVer = info.getIpAddress().replace(".", "");
                        // pad a four-digit version to five digits before comparing
                        if (fwVer.length() == 4) {
                            fwVer = fwVer.substring(0, 3) + "0" + fwVer.substring(3, 4);
                        }
                        // Example: '1.2.34' becomes '1234', is padded to '12304', and 12304 >=
                        // 10500 sets the flag; '10.50.1' gives 10501 with no padding. Non-digit
                        // text makes parseInt throw.
                        int nFW = Integer.parseInt(fwVer);
                        if (nFW >= 10500) {
                            ActivityMain.sPendingFlag = true;
                        } else {
                            ActivityMain.sPendingFlag = false;

                        }
                    }
                    break;
                // Layout: camera index as a little-endian int at offset 0, end flag at byte 9,
                // entry count at byte 10, UTC flag at byte 11, then 12-byte entries from offset
                // 12, each an 8-byte date-time, a type byte and a status byte. Entries are decoded
                // and printed here; rows come from onFilesLoaded.
                case 11: // event list
                    if (data == null || data.length < 12)
                        break;

                    int camIndex = ByteUtils.readIntLe(data, 0);
                    endFlag = data[9];
                    // num is a signed byte, so a count above 127 reads as negative and no entry is
                    // read.
                    byte num = data[10];
                    boolean bUTCTime = ((data[11] & 0xff) ==1)? true:false;
                    System.out.println(" Handler(), num=" + num + ", bUTCTime="+ bUTCTime + ", endFlag="+endFlag);

                    int base = 12;
                    byte[] buffer;
                    if (num > 0)
                    {
                        for (int i = 0; i < num; i++)
                        {
                            // Entry i needs bytes up to base + i*12 + 10. Example with 36 bytes:
                            // entry 0 needs 22, entry 1 needs 34, and entry 2 would need 46, which
                            // ends the loop.
                            if (base + i * 12 + 10 > data.length)
                                break;
                            buffer = new byte[8];

                            System.arraycopy(data, base
                                    + i * 12, buffer, 0,
                                    8);
                            DateTimeInfo dri = new DateTimeInfo(buffer);
                            // The month is shifted to zero-based before being printed.
                            dri.month--;
                            byte eventType = data[base+i*12+8];
                            byte eventStatus = data[base+i*12+9];
                            System.out.println(" cam:"+camIndex+", event:"+eventType+", status: "+eventStatus +" -> "+ dri.year + "/" + dri.month + "/" + dri.day + " " + dri.hour + ":" + dri.minute + ":" + dri.second+") ");


                        }
                        adapter.notifyDataSetChanged();
                    }

                    // endFlag -1 is the byte 0xFF.
                    if (endFlag == -1) {
                        DialogUtils.showAlertDialog(ActivityScCloudEventList.this, null, getText(R.string.toast_systembusy), getText(R.string.btn_ok));
                    } else {
                        if (events.size() == 0)
                            Toast.makeText(ActivityScCloudEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();

                    }
                    break;
                case 107: // remove event list response
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
                    break;
                // Every response increments deleteResponseCount; the list is rebuilt only when the
                // count reaches a positive expectedDeleteCount.
                case 109: // remove event response
                    Log.v("ssssssssssssssssssssss", "ssssssssssssssssssssss");
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 1");
                    if (++deleteResponseCount >= expectedDeleteCount && expectedDeleteCount > 0) {
                        events.clear();
                        if (backupEvents != null) {
                            events.addAll(backupEvents);
                        }
                        System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + events.size());
                        adapter.notifyDataSetChanged();
                        dismissWaitingDialog();
                    }

                    // ConfigHeader is parsed only when at least 16 bytes are present.
                    if (data != null && data.length >= 16) {
                        ConfigHeader page = new ConfigHeader();
                        page.parse(data, 0);
                        System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 2, result=" + page.getVersion() + ",files=" + page.getFlags() + ",dirs=" + page.getCount());
                    }
                    break;
                // Ignored while ActivityMain.sLiveViewState is 1 or 2. The record type picks the
                // outcome: 16 stores the total from getEndTime, 15 reports progress with
                // getCamIndex as the percent, 20 is success, 19 cancel, 241 busy and 255 error,
                // and 240 also closes the screen.
                case 8: // download record
                    if (ActivityMain.sLiveViewState == 1 || ActivityMain.sLiveViewState ==2)
                        break;

                    if (data == null || data.length < 12)
                        break;
                    RecordEntry2 re = new RecordEntry2(data, 0);
                    if (re.getType() == 16)
                    {
                        downloadTotal = re.getEndTime();
                        System.out.println("ActivityEventList, download start totalcount=" + downloadTotal);
                    }
                    else if (re.getType() == 20)
                    {
                        adapter.notifyDataSetChanged();
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScCloudEventList.this, R.string.tips_save8,
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (re.getType() == 19)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScCloudEventList.this, R.string.tips_download_cancel,
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (re.getType() == 15)
                    {
                        if (downloadDialog != null) {
                            downloadDialog.updateProgressPercent(re
                                    .getCamIndex());
                            increaseBytesCounter();
                        }
                    }
                    else if (re.getType() == 240)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScCloudEventList.this, R.string.playback_void_file,
                                Toast.LENGTH_LONG).show();

                        closeScreen();
                    }
                    else if (re.getType() == 241)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScCloudEventList.this, R.string.toast_systembusy,
                                Toast.LENGTH_LONG).show();

                    }
                    else if (re.getType() == 255)
                    {
                        dismissDownloadDialog();
                        Toast.makeText(ActivityScCloudEventList.this, R.string.playback_unknow_error,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // These offline codes only show a toast; 5002 and 5006 below also disconnect the
                // device and close the screen.
                case 5003:
                case 5004:
                case 5005:
                    Toast.makeText(ActivityScCloudEventList.this, getText(R.string.toast_sys_offline),
                            Toast.LENGTH_SHORT).show();
                    dismissWaitingDialog();
                    break;

                case 5002:
                case 5006: // session closed
                    System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, "+(device != null ? device.uid : null));

                    if(device !=null)
                    {
                        // The device is disconnected before the screen closes.
                        device.abnormalDisconnect();
                        System.out.println("ActivityEventList, will abnormalDisconn, "+device.uid);
                    }
                    Toast.makeText(ActivityScCloudEventList.this, getText(R.string.toast_sys_offline),
                            Toast.LENGTH_LONG).show();

                    dismissDownloadDialog();
                    closeScreen();
                    break;
            }
        }
    };

    /**
     * Not cancelable, so it stays until dismissWaitingDialog runs after a handled message, a
     * finished listing or a failure.
     */
    private void showWaitingDialog()
    {
        waitingDialog = DialogHelper.showDialog(this, R.layout.loading_dlgwait);
        TextView text = (TextView) waitingDialog.findViewById(R.id.text_tip);
        text.setText(R.string.tips_waiting);
        waitingDialog.setCancelable(false);
    }
    /**
     * Does nothing when no dialog was shown or it is already closed.
     */
    private void dismissWaitingDialog()
    {
        if(waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    /**
     * Shared failure path of the drive callbacks: on the main thread it re-enables the search
     * action and closes the waiting dialog before the toast.
     */
    private void showNoEventToast()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canShowDialogs = true;
                dismissWaitingDialog();
                Toast.makeText(ActivityScCloudEventList.this, getText(R.string.toast_search_no_event),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String formatDate(long millis)
    {
        return (formatWith(millis, dateFormat));
    }

    private String formatTime(long millis)
    {
        return (formatWith(millis, timeFormat));
    }

    /**
     * Sets the shared formatter to the device zone on each call, so output is local time whatever
     * zone it held before.
     */
    private String formatWith(long millis, SimpleDateFormat formatter)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        calendar.setTimeInMillis(millis);
        formatter.setTimeZone(TimeZone.getDefault());

        return (formatter.format(calendar.getTime()));
    }

    /**
     * Keeps only video and image files whose name-derived time lies in the search window,
     * appending a row for each, then on the main thread marks the search finished (endFlag 1) and
     * redraws. Videos get type 0; photos get type 1 and their trailing number. Rows are appended;
     * only searchEvents clears the list.
     */
    @Override
    public void onFilesLoaded(List<MediaItem> fileList) {
        for (int i = 0; i < fileList.size(); i++) {
            MediaItem file = fileList.get(i);

            if (file.getType() == MediaType.VIDEO || file.getType() == MediaType.IMAGE) {
                Date date = parseEventDate(file.getName());
                // getTimezoneOffset is in minutes, UTC minus local, so subtracting it turns the
                // local-zone Date back into the name's fields read as UTC. Example: in a UTC+9
                // zone the offset is -540, so 540 * 60000 ms, nine hours, is added.
                long ts = date.getTime() - date.getTimezoneOffset() * 60000;
                Log.d("JswEvent", "Event Time is " + ts);
                if (isInSearchRange(ts)) {
                    int type = file.getType() == MediaType.VIDEO ? 0 : 1;
                    CloudEvent event = null;
                    if (file.getType() == MediaType.VIDEO) {
                        event = new CloudEvent(0, type, ts, 0, file.getDownloadUrl(), file.getThumbnail(), file.getPath());
                    }
                    else {
                        // The photo's number comes from the end of its file name.
                        int photoNumber = parseEventIndex(file.getName());
                        event = new CloudEvent(0, type, ts, 0, file.getDownloadUrl(), file.getThumbnail(), file.getPath(), photoNumber);
                    }
                    events.add(event);
                }
            }

            Log.d("JswEvent", "File Info DID=" + file.getName());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                endFlag = 1;
                dismissWaitingDialog();
                canShowDialogs = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the first six underscore-separated tokens as year, month, day, hour, minute and second
     * in the device zone; milliseconds stay those of the current time. setDate(1) first keeps a
     * large current day from rolling the month while year and month change. Fewer than six tokens
     * throws NoSuchElementException, and a non-numeric token throws NumberFormatException.
     */
    private Date parseEventDate(String eventId) {
        Date date = new Date();
        date.setDate(1);
        StringTokenizer st = new StringTokenizer(eventId,"_");
        date.setYear(Integer.parseInt(st.nextToken()) - 1900);
        date.setMonth(Integer.parseInt(st.nextToken()) - 1);
        date.setDate(Integer.parseInt(st.nextToken()));
        date.setHours(Integer.parseInt(st.nextToken()));
        date.setMinutes(Integer.parseInt(st.nextToken()));
        date.setSeconds(Integer.parseInt(st.nextToken()));
        return date;
    }

    /**
     * Takes the last underscore-separated token and parses the text before its first dot; example:
     * a name ending '_3.jpg' gives 3. A last token with no dot makes indexOf return -1 and
     * substring throw.
     */
    private int parseEventIndex(String eventId) {
        StringTokenizer st = new StringTokenizer(eventId,"_");
        String last = "0";
        while (st.hasMoreTokens()) {
            last = st.nextToken();
        }
        return Integer.parseInt(last.substring(0, last.indexOf(".")));
    }

    /**
     * Both ends of the window are included.
     */
    private boolean isInSearchRange(long ts) {
        return ts >= searchStart && ts <= searchEnd;
    }

    /**
     * Second step of a search: lists this folder's files within the stored window.
     */
    @Override
    public void onFolderSelected(FileEntry folder) {
        Log.d("JswEvent", "Target DID=" + p2pDevice.getDid());
        cloudClient.startFileList(folder, searchStart, searchEnd);
    }

    /**
     * First step after startRefresh: asks for the folder named by the device DID.
     */
    @Override
    public void onDriveInitialized() {
        Log.d("JswEvent", "Init drive success");
        cloudClient.startFolderList(p2pDevice.getDid());
    }

    @Override
    public void onBitmapLoaded(Bitmap bm, Object object) {

    }

    /**
     * onStateChanged, onCountChanged and onSelectionChanged all end a search the same way, through
     * showNoEventToast, each with its own log line.
     */
    @Override
    public void onStateChanged(int state) {
        Log.d("JswEvent", "Init drivefail");
        showNoEventToast();
    }

    @Override
    public void onCountChanged(int count) {
        Log.d("JswEvent", "get drive file fail");
        showNoEventToast();
    }

    @Override
    public void onSelectionChanged(int which) {
        Log.d("JswEvent", "get drive folder fail");
        showNoEventToast();
    }

    /**
     * Runs on the worker thread started by confirmDelete. Each ticked event's drive path is passed
     * to requestDelete as it is found, and the events are collected so the main thread can drop
     * them afterwards without waiting for any delete result.
     */
    private void deleteSelectedFiles() {
        Log.d("JswEvent", "Start delete files");
        final List<CloudEvent> deleteList = Collections.synchronizedList(new LinkedList<CloudEvent>());

        for (Iterator<CloudEvent> i = events.iterator(); i.hasNext();) {
            CloudEvent ev = i.next();
            if (ev.selected) {
                Log.d("JswEvent", "delete file " + ev.fileName);
                deleteList.add(ev);
                cloudClient.requestDelete(ev.fileName);
            }
        }
        // List and view changes go through the main thread, where the adapter must be notified.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (CloudEvent ev : deleteList) {
                    events.remove(ev);
                }
                adapter.notifyDataSetChanged();
                dismissWaitingDialog();
                m_bDelMode = false;
                setSelectMode(m_bDelMode);
            }
        });
    }

    /**
     * Creates a new DriveClient for the download and names the local file from the event time in
     * the device zone: 'video_' plus yyyyMMddHHmmss plus '.mp4', or 'photo_' plus the same stamp
     * plus '-N.jpg' with N the photo number. These names must match getVideoFile and getPhotoFile
     * or the row never shows as downloaded.
     */
    private void saveEventFile() {
        cloudClient = DriveClient.createDrive(this, driveObject.getLabel());
        cloudClient.setListener(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedEvent.time);
        // Locale.US keeps the digits ASCII, as in getVideoFile and getPhotoFile, so both sides
        // format the stamp the same way.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        MediaItem fileInfo = null;
        if (selectedEvent.eventType == 1) {
            fileInfo = new MediaItem("photo_" + formatter.format(calendar.getTime()), "", selectedEvent.url, "", MediaType.IMAGE);
        }
        else {
            fileInfo = new MediaItem("video_" + formatter.format(calendar.getTime()), "", selectedEvent.url, "", MediaType.VIDEO);
        }
        // mkdir creates only the last directory level; a SecurityException ends the method before
        // any download starts.
        File f = new File(p2pDevice.getDownloadDir());
        if (!f.exists()) {
            try {
                f.mkdir();
            } catch (SecurityException se) {
                return;
            }
        }
        String suffix = ".mp4";
        if (selectedEvent.eventType == 1) {
            suffix = "-" + selectedEvent.photoNumber + ".jpg";
        }
        String target = p2pDevice.getDownloadDir() + "/" + fileInfo.getName() + suffix;
        cloudClient.startDownload(target, fileInfo);
    }

    /**
     * Counts one progress callback; synchronized on the class because the handler and onProgress
     * both call it.
     */
    public static synchronized void increaseBytesCounter() {
        bytesReceived++;
    }

    /**
     * Updates the percent and counts a callback only while downloadDialog is set.
     */
    @Override
    public void onProgress(final int p) {
        if (downloadDialog != null) {
            downloadDialog.updateProgressPercent(p);
            increaseBytesCounter();
        }
    }

    /**
     * Treated as download completion: redraws rows so the new file shows as downloaded, closes the
     * dialog and shows the saved toast.
     */
    @Override
    public void onMessage(String line) {
        adapter.notifyDataSetChanged();
        dismissDownloadDialog();
        Toast.makeText(this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int error) {
    }

    /**
     * Called once per tick with delta 1. speed is the tick's callback count times 32 over delta,
     * avgSpeed is speedSum over speedSamples, and the estimate is (downloadTotal - totalBytes) *
     * 32 / avgSpeed. Example: samples 160 and 96 average 128; with 400 left the estimate is 400 *
     * 32 / 128 = 100, shown as 1 minute.
     */
    public void updateDownloadSpeed(long delta)
    {
        speedSamples++;
        totalBytes += bytesReceived;
        // speedSamples and totalBytes are updated before this return, so a non-positive delta
        // still counts as a sample.
        if (delta <= 0)
            return;

        synchronized (this) {
            long speed = (bytesReceived * 8 * 4) / delta;
            speedSum += speed;

            long avgSpeed = speedSum / speedSamples;
            int estimateTime;

            // With a zero average the estimate defaults to 60, which prints as 1 minute.
            if (avgSpeed != 0)
                estimateTime = (int) (((downloadTotal - totalBytes) * 4 * 8) / avgSpeed);
            else
                estimateTime = 60;

            // Estimates of 60 or more print whole minutes, smaller ones seconds.
            String strSpeed = (estimateTime >= 60) ? String.format("%s\n\n%,d%s%s%,d%s\n%s%,d%s", getResources().getString(R.string.tips_waiting), speed, " Kbps", "(avg. ", avgSpeed, " Kbps)", getText(R.string.txt_RemainingTime), estimateTime / 60,
                    getText(R.string.txt_minute)) : String.format("%s\n\n%,d%s%s%,d%s\n%s%,d%s", getResources().getString(R.string.tips_waiting), speed, " Kbps", "(avg. ", avgSpeed, " Kbps)", getText(R.string.txt_RemainingTime), estimateTime,
                    getText(R.string.txt_seconds));

            String msg = strSpeed;
            if (downloadDialog != null)
                downloadDialog.setProgressMessage(msg);
            // The per-tick count restarts at zero, and a zero-speed tick also clears the running
            // average so the next estimate starts over.
            bytesReceived = 0;
            if (speed == 0) {
                speedSum = 0;
                speedSamples = 0;
            }

        }
    }

    /**
     * Any int modulo 1 is 0, so every tick resets progressCounter and refreshes the speed text
     * with delta 1.
     */
    @Override
    public void onTick2() {
        if (++progressCounter % 1 == 0) {
            progressCounter = 0;
            updateDownloadSpeed(1);
        }
    }

    /**
     * Shows the non-cancelable progress dialog and resets the speed statistics before starting the
     * one-second timer. downloadOrSave calls it after saveEventFile has started the transfer, and
     * onProgress ignores callbacks while downloadDialog is still null.
     */
    private void startDownload() {
        if (downloadAlert != null) {
            downloadAlert.dismiss();
        }
        int type = selectedEvent.eventType == 0 ? R.string.dialog_video_download : R.string.dialog_photo_download;
        downloadDialog = new TipsDialogBuilder(this, getString(type));
        downloadDialog.showTitle(getString(type));
        downloadDialog.setProgress(0, 100);
        downloadDialog.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops the device's threads, then closes the dialog and its timer.
                p2pDevice.stopThreads(true);
                dismissDownloadDialog();
            }
        });
        downloadAlert = downloadDialog.create();
        downloadAlert.setCancelable(false);
        downloadAlert.show();
        progressCounter = 0;
        totalBytes    = 0;
        speedSum      = 0;
        speedSamples  = 0;
        progressTimer.start(1000);
    }

    /**
     * Stops the timer only when a dialog was open, so a second call does nothing.
     */
    private synchronized void dismissDownloadDialog() {
        if (downloadAlert != null) {
            downloadAlert.dismiss();
            downloadAlert = null;
            progressTimer.stop();
        }
    }

    /**
     * Repackages the callback as a Handler message with status in arg1 and value in arg2, so it is
     * handled on the main thread.
     */
    @Override
    public void onTileReady(int what, Object obj, int status, int value) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = status;
        msg.arg2 = value;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    @Override
    public void onTileFailed(int what, Object obj, int status, int value) {

    }

    /**
     * Posts device data to the handler; the bytes go under the 'data' key that handleMessage
     * reads, and a null block leaves the message without data.
     */
    public void onDataReceived(int what, Object object, byte[] dataBlock) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = object;
        if (dataBlock != null)
        {
            Bundle b = new Bundle();
            b.putByteArray("data", dataBlock);
            msg.setData(b);
        }
        handler.sendMessage(msg);
    }

    /**
     * The 'don't show again' checkbox writes its state to 'mobile_download' at once, so ticking it
     * and then pressing cancel still suppresses later prompts. Only the OK button calls
     * downloadOrSave; both buttons close the dialog.
     */
    private void showMobileDownloadDialog(){
        final AlertDialog dialog = DialogHelper.showDialog(instance, R.layout.dlg_del_devices);
        dialog.findViewById(R.id.keepSwLayout).setVisibility(View.VISIBLE);
        ((TextView)dialog.findViewById(R.id.tipsDialogSwText)).setText(R.string.tips_dont_show_again);

        final TextView tv = (TextView)dialog.findViewById(R.id.tipsDialogCheckboxStatus);

        ((CheckBox)dialog.findViewById(R.id.dlg_del_checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tv.setText(getText(isChecked ? R.string.sc_di_unlock_on:R.string.sc_di_unlock_off));
                tv.setTextColor(getResources().getColor(isChecked ? R.color.PrimaryBlue:R.color.PrimaryGrayContentsText));

                SharedPreferences sp = ActivityScCloudEventList.instance.getSharedPreferences("tips", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("mobile_download", isChecked);
                editor.commit();
            }
        });

        TextView Msg = (TextView) dialog.findViewById(R.id.dlg_del_msg);
        if(null != Msg) {
            Msg.setText(getString(R.string.tips_mobile_download));
            Msg.setTextColor(getResources().getColor(R.color.black));
        }

        View.OnClickListener buttonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int id = v.getId();
                if (id == R.id.delDialogOk)
                {
                    downloadOrSave();
                }

                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.delDialogOk).setOnClickListener(buttonListener);
        dialog.findViewById(R.id.delDialogCancel).setOnClickListener(buttonListener);
        dialog.show();
    }

    /**
     * Returns the active network's type name, or null when no network is active.
     */
    private String getNetworkTypeName() {
        String strNetworkTypeName = null;
        ConnectivityManager conMan = (ConnectivityManager)getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        if(netInfo != null) {
            strNetworkTypeName = netInfo.getTypeName();
        }
        return strNetworkTypeName;
    }

    /**
     * Shares only an existing local file; eventType 1 is sent as JPEG and any other type as MP4.
     */
    private void shareEvent(CloudEvent ev) {
        if (isDownloaded(ev.time, ev.eventType, ev.photoNumber)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(ev.eventType == 1 ? "image/jpeg" : "video/mp4");
            // From Android N the receiving app needs the read grant to open the content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri(ev));
            startActivity(Intent.createChooser(shareIntent, "Share image using"));
        }
    }

    /**
     * Type 1 checks the photo file with its number; any other type checks the video file.
     */
    public boolean isDownloaded(long ts, int fileType, int index) {
        if (fileType == 1) {
            return isPhotoDownloaded(ts, index);
        }
        else {
            return isVideoDownloaded(ts);
        }
    }

    public boolean isPhotoDownloaded(long ts, int index) {
        return getPhotoFile(ts, index).exists();
    }

    public boolean isVideoDownloaded(long ts) {
        return getVideoFile(ts).exists();
    }

    /**
     * Same name pattern that saveEventFile writes for videos.
     */
    private File getVideoFile(long ts) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(ts);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        String fileName = "video_" + formatter.format(calendar.getTime()) + ".mp4";
        return new File(p2pDevice.getDownloadDir() + "/" + fileName);
    }

    /**
     * Example: number 3 gives photo_ plus the stamp plus '-3.jpg' in the download directory.
     */
    private File getPhotoFile(long ts, int index) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(ts);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        return new File(p2pDevice.getDownloadDir() + "/photo_" + formatter.format(calendar.getTime()) + "-" + index + ".jpg");
    }

    /**
     * Below Android N a plain file URI is returned; from N a FileProvider content URI under the
     * app's provider authority, because file URIs cannot be handed to other apps there.
     */
    private Uri getShareUri(CloudEvent ev) {
        File file = ev.eventType == 1 ? getPhotoFile(ev.time, ev.photoNumber) : getVideoFile(ev.time);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        else {
            return FileProvider.getUriForFile(this, "jp.co.optex.optexvision.provider", file);
        }
    }

    /**
     * Needs mounted external storage, otherwise only a toast appears. saveEventFile runs first,
     * then startDownload shows the progress dialog.
     */
    private void downloadOrSave() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            saveEventFile();
            startDownload();
        }
        else {
            Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
        }
    }
}

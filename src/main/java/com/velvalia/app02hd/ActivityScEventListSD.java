/*
 * Lists the events recorded on a camera device's storage within a chosen time range, and lets the
 * user play, download, share or batch-delete them. Requests go out through the P2pDevice picked by
 * the intent's index. Replies arrive through onDataReceived and onTileReady, which repackage them
 * as Messages for the handler, so list and dialog updates happen in handleMessage. The shared
 * events list backs EventAdapter: each query clears it and each list reply appends to it.
 * deleteMode, the selection flags and the download fields (downloadEvent, the static speed
 * counters, the timer) link row buttons to the replies that finish each operation, and a new
 * search waits until a reply has been handled outside delete mode.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import camera.protocol.DeleteRecordCommands;
import camera.protocol.EventRequests;
import camera.protocol.RecordCommands;
import camera.protocol.RecordEntry2;
import camera.protocol.StorageInfo;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2pDevice;
import app.device.TileLoadListener;
import app.cloudauth.DialogHelper;

import com.lorsatec.view.TipsDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.optex.optexvision.R;

/**
 * 此类为事件列表管理类
 */
public class ActivityScEventListSD extends ExitActivity implements DataListener, TileLoadListener, RepeatingTimer.TickListener {
    private static final String TAG = ActivityScEventListSD.class.getSimpleName();
    /**
     * Set in onCreate and never cleared in this class. Dialogs, pickers, preferences and row
     * drawables use it as their Context, so it always refers to the most recently created list
     * screen.
     */
    public static ActivityScEventListSD instance = null;
    /**
     * Shared by row text, picker labels and the filter line; formatInDefaultZone resets their zone
     * to the device default before row formatting, while the picker and filter paths use them as
     * they stand.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE,MMM dd, yyyy", Locale.getDefault());
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Static, and created fresh by each showSearchDialog, so the pickers, the search button and
     * the next-page dialog all read and move the same two instances.
     */
    private static Calendar startCalendar, endCalendar;
    private TextView systemNameView;
    private EventAdapter adapter;
    private int dialogTheme = R.style.DialogDatePickTheme;
    private ListView listView = null;
    private TextView filterView;
    private Spinner camSpinner;
    private ArrayAdapter<String> camAdapter;
    /**
     * Wrapped with Collections.synchronizedList so single calls such as add, get and clear are
     * atomic; it is the adapter's only data source, cleared by queryEvents and filled by list
     * replies in the handler.
     */
    private List<EventItem> events = Collections.synchronizedList(new LinkedList<EventItem>());
    /**
     * Camera chosen in the search dialog's spinner, 0 to 3; it is used in queries, deletes,
     * downloads and playback intents in place of each row's own camera index.
     */
    private int camIndex = 0;
    /**
     * Added in hours to the current time to form the default search start, so -1 makes the default
     * window the last hour.
     */
    private int hourOffset = -1;
    /**
     * Byte 9 of the latest list reply, read as a signed byte; 1 stops the scroll listener from
     * offering a next page, and -1 (byte 0xFF) shows the busy alert.
     */
    private int endFlag = 0;
    /**
     * Set at the end of onCreate so that onResume opens the search dialog once the screen is
     * showing, then clears it.
     */
    private boolean pendingDialog;
    /**
     * Stays -1 when the intent carries no P2PDev_index, and device then stays null.
     */
    private int deviceIndex = -1;
    private P2pDevice device = null;
    /**
     * Builder of the current download dialog; progress replies and updateDownloadSpeed write into
     * it, and both skip the update while it is null.
     */
    private TipsDialogBuilder downloadBuilder;
    /**
     * Overwritten by every row bind in getView and by the download click, so it only names the
     * last row touched.
     */
    private EventItem selectedEvent = null;
    private EventItem downloadEvent = null;    //the event whose download button was clicked

    private LinearLayout selectAllLayout, barLayout, barTextLayout;
    private CheckBox selectAllCheck;

    private boolean readyToSearch = true;    //是否可以进行查询,当上一次查询结束后才能进行下一次查询

    /**
     * True while rows show checkboxes instead of download buttons; while it is true, handled
     * replies do not re-enable searching.
     */
    private volatile boolean deleteMode = false;

    /**
     * Range of the last query in milliseconds; the select-all delete path sends this range so the
     * device removes everything in it.
     */
    private long startTime = 0, stopTime = 0;
    /**
     * deleteTotal counts the delete commands sent on the per-row non-OV path and deleteDone counts
     * replies 109; the list is rebuilt once deleteDone reaches a non-zero deleteTotal.
     */
    private int deleteTotal = 0, deleteDone = 0;

    /**
     * Rows left unselected while delete commands are built; they replace the list once the
     * deletion is treated as finished.
     */
    private LinkedList<EventItem> remainingEvents = null;

    private ProgressDialog deleteProgress = null;
    private AlertDialog loadingDialog;
    private AlertDialog downloadDialog = null;    //下载文件对话框

    /**
     * Download speed counters shared by the handler (incrementPacketCount on each progress reply)
     * and the timer tick (updateDownloadSpeed); startDownloadProgress zeroes all of them except
     * packetCount.
     */
    private static long packetCount = 0, totalBytes = 0, bitrateSum = 0, sampleCount = 0;
    private static int downloadTotal = 0;    //file size
    private int tickCount = 0;    //计时计数
    /**
     * Each tick of this timer calls onTick2; it runs only between startDownloadProgress and
     * dismissDownloadDialog.
     */
    protected RepeatingTimer timer = new RepeatingTimer(this);

    /**
     * 创建事件列表
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 获取屏幕常亮权限即屏幕不会自动关闭

        setContentView(R.layout.event_view_sc);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stored before any dialog can open, because the pickers, preference writes and row
        // drawables use this static reference as their Context.
        instance = this;
        adapter = new EventAdapter(this);

        listView = (ListView) this.findViewById(R.id.lstEventList);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        selectAllLayout = (LinearLayout) findViewById(R.id.eventSelAllLay);
        selectAllLayout.setVisibility(View.GONE);
        barLayout = (LinearLayout) findViewById(R.id.layout_bar);
        barLayout.setVisibility(View.GONE);
        barTextLayout = (LinearLayout) findViewById(R.id.layout_bar_text);
        systemNameView = (TextView) findViewById(R.id.txt_system_name);

        filterView = (TextView) findViewById(R.id.txt_filter);

        selectAllCheck = (CheckBox) findViewById(R.id.eventSelectAll);
        selectAllCheck.setOnCheckedChangeListener(selectAllListener);

        deviceIndex = getIntent().getIntExtra("P2PDev_index", -1);

        // With no device index, nothing is registered and the header keeps its layout text.
        if (deviceIndex >= 0) {
            device = (P2pDevice) CameraRegistry.getCameraAt(deviceIndex);

            // Header shows the session name with the alias in parentheses, for example session
            // Home and alias Cam give Home(Cam).
            StringBuffer buffer = new StringBuffer(device.getSessionName()).append('(').append(device.alias).append(')');

            systemNameView.setText(buffer.toString());

            // Registers this activity, which implements the listener interfaces, so the device can
            // call back into it; onResume registers again after onPause removed it.
            device.addAVListener(this);
            device.addMessageListener(this);

        }

        super.onCreate(savedInstanceState);

        if (device != null) {
            // Requests device status only after views and listeners are set up, so the reply finds
            // the handler and views ready.
            device.fetchDeviceStatus();
        }
        pendingDialog = true;
    }

    /**
     * 屏幕后台运行
     */
    @Override
    protected void onPause() {
        // Detaches from the device while the screen is hidden so replies are not handled by a
        // paused activity; onResume registers again.
        if (device != null) {
            device.removeEventListener(this);
            device.removeListener(this);
        }
        super.onPause();
    }

    /**
     * 返回事件列表
     */
    @Override
    protected void onResume() {
        // Opens the search dialog only on the first resume after onCreate; later resumes keep the
        // current list.
        if (pendingDialog) {
            showSearchDialog();
            pendingDialog = false;
        }
        if (null != device) {
            device.addAVListener(this);
            device.addMessageListener(this);
        }
        // Redraws the rows half a second after resuming so each row runs fileExists again and
        // shows the current date colour or share/download icon.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "notifyDataSetChanged");
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }, 500);

        super.onResume();

    }

    /**
     * Called at the start of every handled message, so any reply, error codes included, removes
     * the waiting dialog.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 每个事件
     */
    public class EventItem {

        /**
         * Camera index read from the list reply; rows show it one-based on basic models.
         */
        private int camIndex = 0;
        /**
         * 0 is treated as video and any other value as photo, both in new-protocol row text and in
         * the download dialog title.
         */
        private byte eventType = 0;
        private long startTime = 0;
        /**
         * Non-zero greys the event text on devices that are not new-protocol.
         */
        private int status = 0;
        private boolean selected = false;    //表示是否选中,若选中则显示CheckBox打钩,反之则不打钩
        /**
         * Stays -1 for entries built with the four-argument constructor, which are the non-OV list
         * entries; it is passed unchanged into file paths, downloads and deletes.
         */
        private int photoNumber = -1;

        EventItem(int camIndex, byte event_type, long start_time, int status) {
            this.camIndex = camIndex;
            this.eventType = event_type;
            this.startTime = start_time;
            this.status = status;
            selected = false;
        }
        EventItem(int camIndex, byte eventType, long start_time, int status, int photo) {
            this.camIndex = camIndex;
            this.eventType = eventType;
            this.startTime = start_time;
            this.status = status;
            selected = false;
            this.photoNumber = photo;
        }
    }

    /**
     * 适配器类
     */
    public class EventAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private EventAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The count follows events directly, so every change to the list needs
         * notifyDataSetChanged before the view reads it again.
         */
        public int getCount() {
            return events.size();
        }

        public Object getItem(int position) {
            return events.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a row view and fills it from events at position; fileExists is called
         * twice per bind, once for the log and once for the display choice.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            EventItem itemData = (EventItem) getItem(position);

            // Each bound row becomes selectedEvent. The download click keeps the clicked row in
            // downloadEvent, which the download uses.
            setCurrentItem(itemData);

            ViewHolder holder = null;

            // New rows get their child views and the shared click listeners once; recycled rows
            // reuse the ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_list, null);

                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.eventText = (TextView) convertView.findViewById(R.id.event);
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_del);
                holder.checkBox.setOnClickListener(checkListener);
                holder.downloadButton = (TextView) convertView.findViewById(R.id.eventDownload);
                holder.downloadButton.setOnClickListener(downloadListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setVisibility(View.GONE);
            // Positions are kept as tags because the listeners are attached once per view and must
            // find, at click time, which row that view now shows.
            holder.downloadButton.setTag(Integer.valueOf(position));
            holder.checkBox.setTag(Integer.valueOf(position));
            // Setting the checkbox from the item every time stops a recycled row from keeping the
            // previous row's tick.
            holder.checkBox.setChecked(itemData.selected);

            // New-protocol devices label rows by type (0 Video, others Photo) and hide the label
            // in live mode; other devices use ActivityMain's event text and grey it when status is
            // non-zero.
            if (device.isNewProtocolDev2()) {
                String eventText = itemData.eventType == 0 ? "Video" : "Photo";

                holder.eventText.setText(eventText);
                holder.eventText.setTypeface(null, Typeface.NORMAL);
                holder.eventText.setTextColor(Color.BLACK);
                holder.eventText.setVisibility(ActivityMain.sLiveMode ? View.GONE : View.VISIBLE);
            } else {
                holder.eventText.setText(ActivityMain.getEventTypeText(ActivityScEventListSD.this, itemData.eventType));
                if (itemData.status == 0) {
                    holder.eventText.setTypeface(null, Typeface.NORMAL);
                    holder.eventText.setTextColor(Color.BLACK);
                } else {
                    holder.eventText.setTypeface(null, Typeface.NORMAL);
                    holder.eventText.setTextColor(0xFF999999);
                }
            }

            StringBuffer buffer = new StringBuffer();

            // Basic models put the camera number first, one-based: camIndex 0 gives "camera 1, "
            // before the date.
            if (device != null && device.isBasicModel()) {
                buffer.append("camera ");
                buffer.append(itemData.camIndex + 1);
                buffer.append(", ");
            }
            buffer.append(formatDate(itemData.startTime));

            holder.dateText.setText(buffer.toString());
            holder.timeText.setText(formatTime(itemData.startTime));
            Log.d(TAG, "checkFileOnStorage=" + fileExists(itemData.startTime, itemData.eventType, itemData.photoNumber));
            /**
             * 文件在存储卡上
             */
            if (fileExists(itemData.startTime ,itemData.eventType, itemData.photoNumber)) {
                // Outside live mode a local copy shows as a red date and its absence as a black
                // one; in live mode the button icon becomes share or download, the same choice
                // downloadListener makes.
                if (!ActivityMain.sLiveMode) {
                    holder.dateText.setTypeface(null, Typeface.BOLD);
                    holder.dateText.setTextColor(Color.RED);
                } else {
                    holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(instance, R.drawable.btn_selor_share), null, null);
                }

            } else {
                /**
                 * 文件不在存储卡上
                 */
                if (!ActivityMain.sLiveMode) {
                    holder.dateText.setTypeface(null, Typeface.BOLD);
                    holder.dateText.setTextColor(Color.BLACK);
                } else {
                    holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            ContextCompat.getDrawable(instance, R.drawable.img_download_01), null, null);
                }
            }

            // Delete mode swaps the download button for the selection checkbox in every row.
            if (deleteMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public boolean isEnabled(int position) {
            // Rows are disabled while the list is empty.
            if (events.size() == 0)
                return false;

            return super.isEnabled(position);
        }

        /**
         * The checkbox is clicked
         */
        private View.OnClickListener checkListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                if (index < 0) {
                    return;
                }
                // The click has already toggled the box, so isChecked is the new state copied into
                // the item.
                CheckBox cb = (CheckBox) v;
                events.get(index).selected = cb.isChecked();

                // Unchecking one row clears select-all with its listener detached; with the
                // listener attached, selectAllListener would fire and deselect every row.
                if (!cb.isChecked()) {
                    selectAllCheck.setOnCheckedChangeListener(null);
                    selectAllCheck.setChecked(false);
                    selectAllCheck.setOnCheckedChangeListener(selectAllListener);
                }
            }
        };

        /**
         * The item of download is clicked
         */
        private View.OnClickListener downloadListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the row position set in getView; downloadEvent keeps this row for
                // requestDownload and the later replies, since selectedEvent changes whenever
                // another row binds.
                Integer position = (Integer) v.getTag();
                selectedEvent = events.get(position);
                downloadEvent = selectedEvent;
                // A local copy is shared rather than downloaded again.
                if (fileExists(selectedEvent.startTime, selectedEvent.eventType, selectedEvent.photoNumber)) {
                    shareEvent(selectedEvent);
                } else {
                    SharedPreferences sp = instance.getSharedPreferences("tips", MODE_PRIVATE);
                    // The prompt appears only on a mobile network and only while the stored
                    // preference is not true. A null network type compares as not equal.
                    if ("mobile".equalsIgnoreCase(getNetworkType()) && !sp.getBoolean("mobile_download", false)) {
                        showMobileDownloadDialog();
                    } else {
                        requestDownload();
                    }
                }
            }
        };

        private final class ViewHolder {
            public ImageView icon;
            public TextView eventText;
            public TextView dateText;
            public TextView timeText;
            public CheckBox checkBox;
            public TextView downloadButton;
        }
    }

    /**
     * 列表的点击事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            System.out.println("listViewOnItemClickListener");
            // Drops clicks that arrive after the list was cleared or became shorter than the
            // clicked position.
            if (events.size() == 0 || events.size() <= position) {
                return;
            }

            // ignore clicks while a download is in progress
            if (ActivityMain.sLiveViewState == 3) {
                return;
            }

            EventItem ei = (EventItem) events.get(position);
            // Connected: opens ActivityScPlayBack with type 3 and the local path when the file
            // exists, otherwise type 1; the camera passed is the search's camIndex, not the row's.
            if (device.isConnectedAny()) {
                Intent intent = new Intent();

                intent.putExtra("index", deviceIndex);
                intent.putExtra("CamIndex", camIndex);
                intent.putExtra("time", ei.startTime);
                intent.putExtra("eventType", ei.eventType);
                intent.putExtra("photoNumber", ei.photoNumber);

                if (fileExists(ei.startTime, ei.eventType, ei.photoNumber)) {
                    intent.putExtra("type", 3);
                    intent.putExtra("filePath", device.getFilePath(ei.startTime, ei.eventType, ei.photoNumber));
                } else {
                    intent.putExtra("type", 1);
                }

                intent.setClass(ActivityScEventListSD.this, ActivityScPlayBack.class);
                startActivity(intent);
            } else {
                // Not connected: a local file opens in an outside viewer through getShareUri with
                // read permission granted; without one, ActivityPlayBack starts with LiveViewType
                // 2 and the event's start time.
                Intent intent;

                if (fileExists(ei.startTime, ei.eventType, ei.photoNumber)) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(device.getFilePath(ei.startTime, ei.eventType, ei.photoNumber));
                    intent.setDataAndType(getShareUri(ei), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    System.out.println("Intent Video file name: " + Uri.fromFile(file));
                } else {
                    intent = new Intent();

                    intent.putExtra("index", deviceIndex);
                    intent.putExtra("LiveViewType", 2);
                    intent.putExtra("CamIndex", camIndex);
                    intent.putExtra("PlaybackTime", ei.startTime);

                    intent.setClass(ActivityScEventListSD.this, ActivityPlayBack.class);
                }
                startActivity(intent);
            }
        }
    };

    /**
     * 滚动条事件,查看是否滚到最后一行
     */
    @SuppressWarnings("unused")
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        // Offers the next page only when scrolling stops with the last row visible and the latest
        // reply's endFlag is not 1.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // while in event is blank, should be ignore scorllbar.
            if (events.size() == 0 || events.size() <= view.getCount() - 1) {
                return;
            }
            // The last listed row's start time becomes the end of the next query.
            final EventItem lastItem = events.get(view.getCount() - 1);

            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == view.getCount() - 1) {

                    if (endFlag != 1) {

                        StringBuffer buffer = new StringBuffer();
                        buffer.append(getString(R.string.txt_event_start)).append(" ");
                        buffer.append(dateFormat.format(startCalendar.getTime())).append(" ");
                        buffer.append(timeFormat.format(startCalendar.getTime())).append("\n");
                        buffer.append(getString(R.string.txt_event_stop)).append(" ");
                        buffer.append(dateFormat.format(lastItem.startTime)).append(" ");
                        buffer.append(timeFormat.format(lastItem.startTime));

                        AlertDialog nextPageDialog = new AlertDialog.Builder(ActivityScEventListSD.instance)
                                .setTitle(R.string.dialog_next_page)
                                .setMessage(buffer.toString())
                                .setPositiveButton(R.string.btn_ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // Re-queries from the same start up to the last
                                                // listed event; queryEvents clears the list first,
                                                // so the new page replaces the old rows instead of
                                                // adding to them.
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(dateFormat.format(startCalendar.getTime())).append(" ");
                                                buffer.append(timeFormat.format(startCalendar.getTime())).append("~");
                                                buffer.append(dateFormat.format(lastItem.startTime)).append(" ");
                                                buffer.append(timeFormat.format(lastItem.startTime));

                                                filterView.setText(buffer.toString());

                                                // setTimeZone keeps the stored milliseconds, so the
                                                // query end is exactly the last item's start time.
                                                endCalendar.setTimeInMillis(lastItem.startTime);
                                                endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                                                queryEvents(
                                                        startCalendar.getTimeInMillis(), endCalendar
                                                                .getTimeInMillis(), 0, camIndex);
                                            }
                                        })
                                .setNegativeButton(R.string.btn_back,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        }).create();

                        // Touches outside do not close it; only its two buttons do.
                        nextPageDialog.setCanceledOnTouchOutside(false);
                        nextPageDialog.show();
                    }
                }
            }

        }
    };

    /**
     * The listener of check all events
     */
    private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Sets every row's flag to the box's state and redraws; setDeleteMode(false) also
            // triggers it when it unchecks a checked box.
            for (EventItem ei : events) {
                ei.selected = isChecked;
            }
            System.out.println("delSelAllOnClickListener, m_bSelAll=" + isChecked);
            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Formats in the device's default zone; the shared formatter's zone is set on each call, so
     * whatever zone it held before does not reach the row text.
     */
    private static final String formatInDefaultZone(long timestamp, SimpleDateFormat format) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(timestamp);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(cal.getTime());
    }

    /**
     * A new formatter each call with Locale.US keeps the digits and separators fixed whatever the
     * device locale, giving 24-hour yyyy-MM-dd HH:mm:ss text in the default zone.
     */
    public static final String formatTimestamp(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return formatInDefaultZone(timestamp, format);
    }

    private String formatDate(long timestamp) {
        return formatInDefaultZone(timestamp, dateFormat);
    }

    private String formatTime(long timestamp) {
        return formatInDefaultZone(timestamp, timeFormat);
    }

    /**
     * Close this event list.
     */
    private void closeEventList() {
        // Detaches from the device before finishing so late replies are not delivered to a
        // finished screen.
        if (device != null) {
            device.removeEventListener(this);
            device.removeListener(this);
        }

        finish();
    }

    /**
     * Clears the list and shows the waiting dialog, then either sends the list request or, when
     * errorCode is between 5001 and 5098, posts message 5005 so the handler closes the dialog and
     * shows the offline toast. Every caller here passes next_page 0.
     */
    private void queryEvents(long startListTime, long endListTime, int next_page, int camera_Index) {
        if (device != null) {
            startTime = startListTime;
            stopTime = endListTime;
            this.events.clear();
            showLoadingDialog();

            // Attaching the adapter again makes the list view read the now empty list at once.
            listView.setAdapter(adapter);

            int errCode = device.errorCode;
            if ((errCode >= 5001 && errCode < 5099)) {
                Message msg;
                msg = handler.obtainMessage();
                msg.what = 5005;
                msg.obj = device;
                handler.sendMessage(msg);
            } else {
                device.requestListEvent(startListTime, endListTime, next_page, camera_Index);
                // Blocks search requests from startNewAction until the handler processes a message
                // outside delete mode.
                readyToSearch = false;
            }
        }
    }

    private void showSearchDialog() {
        final AlertDialog searchDialog = DialogHelper.showDialog(this, R.layout.event_search);

        camSpinner = (Spinner) searchDialog.findViewById(R.id.spinner_cam_index);

        startDateView = (TextView) searchDialog.findViewById(R.id.btn_event_startdate);
        startTimeView = (TextView) searchDialog.findViewById(R.id.btn_event_starttime);
        endDateView = (TextView) searchDialog.findViewById(R.id.btn_event_enddate);
        endTimeView = (TextView) searchDialog.findViewById(R.id.btn_event_endtime);

        // New calendars each time, so a previous search's GMT zone and picked values do not carry
        // over; the start is now plus hourOffset hours, for example now 10:30 gives 9:30 to 10:30.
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

        searchDialog.findViewById(R.id.eventDialogSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before validation, so a rejected range needs a new search from
                // the menu.
                searchDialog.dismiss();
                // A start later than the end only shows a toast and sends nothing; equal times are
                // accepted.
                if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
                    Toast.makeText(ActivityScEventListSD.this, getText(R.string.tips_start_time_must_occur_earlier_than_stop_time).toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                StringBuffer buffer = new StringBuffer();
                buffer.append(dateFormat.format(startCalendar.getTime())).append(" ");
                buffer.append(timeFormat.format(startCalendar.getTime())).append("~");
                buffer.append(dateFormat.format(endCalendar.getTime())).append(" ");
                buffer.append(timeFormat.format(endCalendar.getTime()));

                filterView.setText(buffer.toString());

                // set TimeZone to "gmt"
                startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                // Changing the zone leaves getTimeInMillis unchanged, so the values sent are the
                // instants the user picked in local time.
                queryEvents(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), 0, camIndex);
            }
        });
        searchDialog.findViewById(R.id.eventDialogCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                searchDialog.dismiss();

            }
        });

        // Only basic models show the camera spinner; other models keep whatever camIndex was last
        // chosen, 0 at first.
        if (device != null && device.isBasicModel()) {
            camSpinner.setVisibility(View.VISIBLE);
        } else
            camSpinner.setVisibility(View.GONE);

        camSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                camIndex = arg2;
                System.out.println("m_camIndex=" + camIndex);

                System.out.println("onItemSelected(..),m_camIndex=" + camIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        // Fixed four entries, so camIndex ranges from 0 to 3.
        String[] cameraNames = {"Camera 1","Camera 2","Camera 3","Camera 4"};

        // Built once and reused by later search dialogs.
        if (null == camAdapter) {
	    camAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cameraNames);
        }

        camAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camSpinner.setAdapter(camAdapter);
        // Restores the previous choice so reopening the dialog does not reset the camera.
        camSpinner.setSelection(camIndex);
        searchDialog.setCanceledOnTouchOutside(false);
        searchDialog.show();

    }

    private TextView startDateView, endDateView, startTimeView, endTimeView;

    /**
     * @param itemData the itemData to set
     */
    private void setCurrentItem(EventItem itemData) {
        this.selectedEvent = itemData;
    }

    private View.OnClickListener startDateListener = new View.OnClickListener() {
        public void onClick(View v) {
            DatePickerDialog dialog = new DatePickerDialog(instance, dialogTheme,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Changes only year, month and day; the hour and minute already set
                            // stay.
                            startCalendar.set(year, monthOfYear, dayOfMonth);
                            startDateView.setText(dateFormat.format(startCalendar.getTime()));
                        }
                    }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE));
            dialog.show();
        }
    };

    private View.OnClickListener startTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The false argument selects 12-hour display, matching timeFormat's "h:mm a".
            TimePickerDialog dialog = new TimePickerDialog(instance, dialogTheme,
                    new TimePickerDialog.OnTimeSetListener() {

                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only hour and minute change; seconds and milliseconds keep the
                            // values the calendar got when it was created.
                            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCalendar.set(Calendar.MINUTE, minute);
                            startTimeView.setText(timeFormat.format(startCalendar.getTime()));
                        }
                    }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false);
            dialog.show();
        }
    };

    private View.OnClickListener endDateListener = new View.OnClickListener() {
        public void onClick(View v) {
            DatePickerDialog dialog = new DatePickerDialog(instance, dialogTheme,
                    new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            endCalendar.set(year, monthOfYear, dayOfMonth);
                            endDateView.setText(dateFormat.format(endCalendar.getTime()));
                        }
                    }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DATE));
            dialog.show();
        }
    };

    private View.OnClickListener endTimeListener = new View.OnClickListener() {
        public void onClick(View v) {
            TimePickerDialog dialog = new TimePickerDialog(instance, dialogTheme,
                    new TimePickerDialog.OnTimeSetListener() {

                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCalendar.set(Calendar.MINUTE, minute);
                            endTimeView.setText(timeFormat.format(endCalendar.getTime()));
                        }
                    }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false);
            dialog.show();
        }
    };

    /**
     * 批量删除事件视频显示的对话框
     */
    private void showDeleteDialog() {
        // With nothing selected, delete mode ends and a prompt is shown instead of a confirmation.
        boolean selected = false;

        for (EventItem ei : events) {
            if (ei.selected) {
                selected = true;
                break;
            }
        }

        if (!selected) {
            deleteMode = false;
            setDeleteMode(deleteMode);
            Toast.makeText(this, getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
            return;
        }

        final TipsDialogBuilder builder = new TipsDialogBuilder(this, getString(R.string.tips_del_events));
        final AlertDialog alertDialog = builder.create();
        builder.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // try_delay is the pause in milliseconds after each delete command; the loops run
                // inside this click, so 50 selected rows take about 200 ms of pauses.
                int try_delay = 4, i;

                // OV devices: one record command per selected row, progress shown first, and the
                // list is rebuilt right after sending without waiting for replies.
                if (device.isOvSerial()) {
                    showDeleteProgress();

                    // A checked select-all marks every row, so every row gets a command and
                    // remainingEvents ends up empty.
                    if (selectAllCheck.isChecked()) {
                        for (i=0; i < events.size(); i++) {
                            (events.get(i)).selected = true;
                        }
                    }

                    remainingEvents = null;
                    remainingEvents = new LinkedList<EventItem>();

                    for (EventItem ei : events) {

                        if (ei.selected) {
                            byte[] cmd = RecordCommands.buildRecordCmd(camIndex,
                                    ei.startTime, ei.eventType, ei.photoNumber);

                            device.sendRawIOCtrl(108, cmd, cmd.length);
                            try {
                                Thread.sleep(try_delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            remainingEvents.add(ei);
                        }
                    }
                } else if (selectAllCheck.isChecked()) {
                    // Non-OV select-all: one removal request for the whole last queried range,
                    // startTime to stopTime, then the list is emptied; reply 107 closes the
                    // progress dialog.
                    byte[] cmd = EventRequests.buildRemoveEventRequest(
                            camIndex, startTime, stopTime, (byte) 0,
                            (byte) 1);

                    device.sendRawIOCtrl(106, cmd, 24);
                    events.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    // Per-row path: each selected row gets its own command and raises deleteTotal;
                    // replies 109 raise deleteDone until the list is rebuilt from remainingEvents.
                    deleteDone = 0;
                    deleteTotal = 0;
                    remainingEvents = null;
                    remainingEvents = new LinkedList<EventItem>();

                    for (EventItem ei : events) {
                        if (ei.selected) {
                            deleteTotal++;

                            byte[] cmd = DeleteRecordCommands.buildDeleteRecordCmd(
                                    camIndex, ei.startTime, (byte) 1, 1);
                            device.sendRawIOCtrl(108, cmd, 16);
                            try {
                                Thread.sleep(try_delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            remainingEvents.add(ei);
                        }
                    }
                }
                // setDeleteMode(false) clears every selected flag, so it has to run after the
                // loops above have read them.
                deleteMode = false;

                Log.e("master", "detCamera" + deleteTotal);

                // On non-OV paths the progress dialog appears only after all commands were sent,
                // and replies 107 or 109 close it.
                if (!device.isOvSerial()) {
                    showDeleteProgress();
                }

                setDeleteMode(deleteMode);

                // OV deletions are treated as done at once: the unselected rows replace the list
                // and the progress dialog closes.
                if (device.isOvSerial()) {
                    events.clear();
                    if (remainingEvents != null) {
                        events.addAll(remainingEvents);
                    }
                    System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size=" + events.size());
                    adapter.notifyDataSetChanged();
                    if (deleteProgress != null) {
                        dismissDeleteProgress();
                    }
                }
                alertDialog.dismiss();
            }
        });

        builder.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMode = false;
                setDeleteMode(deleteMode);
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 开始显示下载视频的进度框
     */
    private void startDownloadProgress() {
        // State 3 makes row clicks ignored until dismissDownloadDialog sets it back to 1; case 8
        // replies are handled only while the state is neither 1 nor 2.
        ActivityMain.sLiveViewState = 3;

        // Closes any earlier download dialog so only one is showing.
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }

        // Title text follows downloadEvent's type: 0 gives the video title, any other value the
        // photo title.
        downloadBuilder = new TipsDialogBuilder(this,
                getString(downloadEvent.eventType == 0x00 ? R.string.dialog_video_download
                        : R.string.dialog_photo_download));
        downloadBuilder.showTitle(getString(downloadEvent.eventType == 0x00 ? R.string.dialog_video_download
                : R.string.dialog_photo_download));
        downloadBuilder.setProgress(0, 100);
        downloadBuilder.setCancelButton(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel stops the device's transfer threads and closes the dialog, which also
                // stops the timer.
                device.stopThreads(true);
                dismissDownloadDialog();
            }
        });
        downloadDialog = downloadBuilder.create();
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        // Counters restart for each download; packetCount is not reset here, and the first tick
        // folds any earlier count in and then zeroes it.
        tickCount = 0;
        totalBytes = 0;
        bitrateSum = 0;
        sampleCount = 0;

        timer.start(1000);
    }

    private void showLoadingDialog() {
        // Not cancelable, so it stays until the handler's next message dismisses it.
        loadingDialog = DialogHelper.showDialog(this, R.layout.loading_dlgwait);

        TextView tv = (TextView) loadingDialog.findViewById(R.id.text_tip);
        tv.setText(R.string.tips_waiting);
        loadingDialog.setCancelable(false);
    }

    /**
     * 批量删除是开始删除的显示删除过程
     */
    private void showDeleteProgress() {
        // Only the latest dialog is kept; dismissDeleteProgress closes that one.
        deleteProgress = null;
        deleteProgress = ProgressDialog.show(ActivityScEventListSD.this, "", getText(R.string.tips_deleting));
        System.out.println("ProgressDialog.show");
    }

    /**
     * 点击下载正式执行的措施
     */
    private void requestDownload() {
        // Needs mounted external storage; the request is sent first, its size reply (message 1 or
        // 173) starts the actual transfer, and the progress dialog opens right after the request.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            device.requestDownloadEvent(camIndex, downloadEvent.startTime, downloadEvent.eventType, downloadEvent.photoNumber);
            startDownloadProgress();
        } else {
            Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
        }
    }

    private void setDeleteMode(boolean mode) {
        if (mode) {
            barTextLayout.setVisibility(View.INVISIBLE);
            selectAllLayout.setVisibility(View.VISIBLE);
        } else {
            // Unchecking select-all triggers selectAllListener only if it was checked; the loop
            // also clears the flags when it was not.
            selectAllCheck.setChecked(false);
            for (EventItem ei : events) {
                ei.selected = false;
            }
            barTextLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
        }
        // Redraw so every row switches between checkbox and download button.
        adapter.notifyDataSetChanged();
    }

    private synchronized void dismissDeleteProgress() {
        if (deleteProgress != null) {
            deleteProgress.dismiss();
            deleteProgress = null;
        }
    }

    private synchronized void dismissDownloadDialog() {
        // The state is reset even when no dialog is open, so every error path that calls this also
        // re-enables row clicks.
        ActivityMain.sLiveViewState = 1;
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
            // The timer only stops when a dialog existed, which matches the case where
            // startDownloadProgress started it.
            timer.stop();
        }
    }

    /**
     * Static and synchronized on the class; the handler calls it once per progress reply of type
     * 15.
     */
    public static synchronized void incrementPacketCount() {
        ++packetCount;
    }

    /**
     * Each tick passes timeInSec 1: packets since the last tick give bitrate =
     * packetCount·32/timeInSec, e.g. 100 packets give 3200, and the average is
     * bitrateSum/sampleCount. Remaining time is (downloadTotal − totalBytes)·32/average:
     * downloadTotal 5000 and totalBytes 100 give 4900·32/3200 = 49, shown as seconds; 60 or more
     * shows whole minutes, so 150 shows 2.
     */
    public void updateDownloadSpeed(long timeInSec) {
        long bitrate;
        int seconds;

        // sampleCount and totalBytes change before the timeInSec check, so a zero interval still
        // counts as a sample.
        ++sampleCount;

        totalBytes += packetCount;

        if (timeInSec <= 0) {
            return;
        }

        synchronized (this) {
            bitrate = packetCount * 8 * 4 / timeInSec;    //根据收到的数据包数计算每秒的Kbps
            bitrateSum += bitrate;

            long avgBitRate = bitrateSum / sampleCount;

            // A zero average would divide by zero, so the estimate falls back to 60, which
            // displays as 1 minute.
            if (avgBitRate != 0) {
                seconds = (int) (((downloadTotal - totalBytes) * 4 * 8)
                        / avgBitRate);    //若avgBitRate不为零,算出传输完成需要的时间
            } else {
                seconds = 60;
            }

            String message = String.format(Locale.US, "%,d%s%s%,d%s\n%s%,d%s", bitrate, " Kbps",
                    "(avg. ", avgBitRate, " Kbps)", getText(R.string.txt_RemainingTime),
                    seconds >= 60 ? seconds / 60 : seconds,
                    seconds >= 60 ? getText(R.string.txt_minute) : getText(R.string.txt_seconds));    //设置提示内容

            if (downloadBuilder != null) {
                downloadBuilder.setProgressMessage(message);
            }

            // Zeroed so the next tick measures only packets that arrive after this one.
            packetCount = 0;

            // A tick with no packets drops the average; the next call raises sampleCount to 1
            // before dividing, so the division never sees zero.
            if (bitrate == 0) {
                bitrateSum = 0;
                sampleCount = 0;
            }
        }
    }

    public boolean fileExists(long startTime, int eventType, int photoNumber) {
        // The path comes from the device for this time, type and photo number; row styling, the
        // click target and the share-or-download choice all follow this check.
        File file = new File(device.getFilePath(startTime, eventType, photoNumber));
        return file.exists();
    }

    private String getNetworkType() {
        // Returns the active network's type name, such as MOBILE or WIFI, or null with no active
        // network; the download button compares it with "mobile" ignoring case.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.getTypeName();
        }
        return null;
    }

    public String getEventFileName(long startTime) {
        // Builds "video_" plus the local time as yyyyMMddHHmmss plus the device's record
        // extension; Locale.US keeps the digits ASCII.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(startTime);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return "video_" + sdf.format(cal.getTime()) + device.getRecordExtension();
    }

    private Uri getShareUri(EventItem event) {
        // From Android N on, a file URI handed to another app throws FileUriExposedException, so a
        // FileProvider content URI is used; the authority must match a provider declared with that
        // name.
        File file = new File(device.getFilePath(event.startTime, event.eventType, event.photoNumber));
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(this, "jp.co.optex.optexvision.provider", file) :
                Uri.fromFile(file);
    }

    private void shareEvent(EventItem event) {
        // Does nothing when the file is missing; otherwise offers it through a chooser to apps
        // that accept video/mp4.
        if (fileExists(event.startTime, event.eventType, event.photoNumber)) {
            Intent share = new Intent(Intent.ACTION_SEND);

            share.setType("video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Lets the receiving app read the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            share.putExtra(Intent.EXTRA_STREAM, getShareUri(event));
            startActivity(Intent.createChooser(share, "Share image using"));
        }
    }

    /**
     * 从外部开始事件处理   菜单事件
     *
     * @param action 外部传过来的行动码
     */
    public void startNewAction(int action) {
        // Menu actions: 1 opens the search dialog only once the last query has been answered, 2
        // enters delete mode, 3 asks to delete the selected rows, 4 leaves delete mode; any other
        // value does nothing.
        Log.d(TAG, "startNewAction, action=" + action);
        switch (action) {
            case 1:
                if (readyToSearch) {
                    showSearchDialog();
                }
                break;
            case 2:
                deleteMode = true;
                setDeleteMode(deleteMode);
                break;
            case 3:
                showDeleteDialog();
                break;
            case 4:
                deleteMode = false;
                setDeleteMode(deleteMode);
                break;
        }
    }

    /**
     * 显示手机下载的dlg,当手机网络让继续进行程序后执行
     */
    private void showMobileDownloadDialog() {
        // Reuses the dlg_del_devices layout with its keep switch shown as a "don't show again"
        // box.
        final AlertDialog dialog = DialogHelper.showDialog(instance, R.layout.dlg_del_devices);

        dialog.findViewById(R.id.keepSwLayout).setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.tipsDialogSwText)).setText(R.string.tips_dont_show_again);

        final TextView statusView = (TextView) dialog.findViewById(R.id.tipsDialogCheckboxStatus);
        ((CheckBox) dialog.findViewById(R.id.dlg_del_checkBox)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The status text and colour follow the box, so the user sees whether the
                        // prompt will stay hidden.
                        statusView.setText(getText(isChecked ? R.string.sc_di_unlock_on :
                                R.string.sc_di_unlock_off));
                        statusView.setTextColor(getResources().getColor(isChecked ?
                                R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));

                        SharedPreferences sp = instance.getSharedPreferences("tips",
                                MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("mobile_download", isChecked);
                        // Toggling the box stores its state; a stored true suppresses the
                        // mobile-network prompt.
                        edit.commit();
                    }
                });

        TextView text = (TextView) dialog.findViewById(R.id.dlg_del_msg);
        if (text != null) {
            text.setText(getString(R.string.tips_mobile_download));
            text.setTextColor(getResources().getColor(R.color.black));
        }

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share this listener: OK starts the download, and either one closes
                // the dialog.
                if (v.getId() == R.id.delDialogOk) {
                    requestDownload();
                }
                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.delDialogOk).setOnClickListener(l);
        dialog.findViewById(R.id.delDialogCancel).setOnClickListener(l);

        dialog.show();
    }

    @Override
    public void onTileReady(int what, Object instance, int arg1, int arg2) {
        // Forwards the code, arguments and object to the handler; the object must be a P2pDevice
        // or null because handleMessage casts it.
        Message msg = handler.obtainMessage();

        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = instance;

        handler.sendMessage(msg);
    }

    @Override
    public void onTileFailed(int what, Object instance, int arg1, int arg2) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bmp, Object instance) {
    }

    @Override
    public void onDataReceived(int what, Object instance, byte[] data) {
        // Copies the payload into the message's Bundle under "data"; a null payload leaves no
        // entry, and the cases that need data check for null.
        Message msg = handler.obtainMessage();

        msg.what = what;
        msg.obj = instance;

        if (data != null) {
            Bundle b = new Bundle();

            b.putByteArray("data", data);
            msg.setData(b);
        }

        handler.sendMessage(msg);
    }

    @Override
    public void onTick2() {
        // tickCount % 1 is always 0, so every tick resets the counter and updates the speed for
        // one second.
        ++tickCount;
        if (tickCount % 1 == 0) {
            tickCount = 0;
            updateDownloadSpeed(1);
        }
    }

    /**
     * Created with the Looper of the thread that constructs the activity, the main thread, so its
     * cases may touch views; every message first closes the waiting dialog and, outside delete
     * mode, re-enables searching.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Cast for every message, so each sender has to put a P2pDevice or null in obj.
            P2pDevice devObj = (P2pDevice) msg.obj;
            Bundle bundle = msg.getData();
            byte[] data = null;

            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            dismissLoadingDialog();

            if (!deleteMode) {
                readyToSearch = true;
            }

            int evnetId = msg.what;

        switch (evnetId) {
            case 6:
                StorageInfo storageInfo;
                String strVersion = "";
                int version = 0;

                if (data == null) {
                    break;
                }

                // The parsed info is only logged, apart from the version text that sets
                // ActivityMain.sPendingFlag.
                storageInfo = new StorageInfo();
                storageInfo.parse(data, 0);

                System.out.println("Device Info Model:"
                        + storageInfo.getName() + " Vendor:"
                        + storageInfo.getModel() + " FWVer:"
                        + storageInfo.getIpAddress() + " Total:"
                        + storageInfo.getFreeSpace() + " MB Free:"
                        + storageInfo.getTotalSpace() + " MB");

                storageInfo.getFreeSpace();

                strVersion = storageInfo.getIpAddress();
                strVersion=strVersion.replace(".","");

                if (strVersion.length() == 4){
                    String strtemp = strVersion.substring(0,3);
                    strtemp = strtemp + "0";
                    String  strversion_add = strVersion.substring(3,4);
                    strVersion = strtemp + strversion_add;
                }

                // Integer.parseInt throws NumberFormatException on any non-digit left after the
                // dots are removed.
                version = Integer.parseInt(strVersion);
                ActivityMain.sPendingFlag = (version >= 10500) ? true : false;
                break;
            case 1:
            case 173:
                // the file size has arrived, start downloading the selected event
                if (data == null || data.length < 3) {
                    break;
                }
                // Clears channel 10 before the transfer starts.
                device.clearChannel(10);
                // The size is a little-endian 16-bit value in bytes 1 and 2: data[1] 0x34 and
                // data[2] 0x12 give 0x1234 = 4660, so it ranges from 0 to 65535.
                int fileSize = ((data[2] & 0xff) << 8) | (data[1] & 0xff);
                // Uses downloadEvent, which the row's download click set, so the transfer matches
                // the row the user chose.
                device.sendZenreLinCtrl(173, downloadEvent.eventType);
                device.startZenreLinDownload(camIndex, downloadEvent.startTime, downloadEvent.eventType, fileSize, downloadEvent.photoNumber);
                // Becomes the target in the remaining-time estimate; a later type 16 status can
                // overwrite it.
                downloadTotal = fileSize;
                break;
            case 8:
                // download task status and progress
                if (ActivityMain.sLiveViewState == 1 || ActivityMain.sLiveViewState == 2
                        || data == null || data.length < 12) {
                    break;
                }

                // Needs at least 12 bytes; state 1, set by dismissDownloadDialog, makes status
                // that arrives after a cancel or finish be ignored.
                RecordEntry2 taskStatus = new RecordEntry2(data, 0);

                if (taskStatus.getType() == 16) {
                    // Type 16 takes the total from the end-time field.
                    downloadTotal = taskStatus.getEndTime();
                    System.out.println("ActivityEventList, download start totalcount=" + downloadTotal);
                } else if (taskStatus.getType() == 20) {
                    // Type 20 redraws so the downloaded row shows its local-file look, then closes
                    // the dialog.
                    adapter.notifyDataSetChanged();
                    dismissDownloadDialog();
                    Toast.makeText(ActivityScEventListSD.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
                } else if (taskStatus.getType() == 19) {
                    dismissDownloadDialog();
                    Toast.makeText(ActivityScEventListSD.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
                } else if (taskStatus.getType() == 15) {
                    if (downloadBuilder != null) {
                        // Type 15 reads the percent from the camIndex field and counts one packet
                        // for the speed estimate.
                        downloadBuilder.updateProgressPercent(taskStatus.getCamIndex());
                        incrementPacketCount();
                    }
                } else if (taskStatus.getType() == 240) {
                    // Type 240 also closes the whole list screen after the toast.
                    dismissDownloadDialog();
                    Toast.makeText(ActivityScEventListSD.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
                    closeEventList();
                } else if (taskStatus.getType() == 241) {
                    dismissDownloadDialog();
                    Toast.makeText(ActivityScEventListSD.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
                } else if (taskStatus.getType() == 255) {
                    dismissDownloadDialog();
                    Toast.makeText(ActivityScEventListSD.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case 11:
                Log.d("JswEvet", "ListEvent Resp");
                if (data == null || data.length < 12) {
                    break;
                }

                // Reply layout: camera index as a little-endian int at byte 0, end flag at byte 9,
                // record count at byte 10, UTC flag at byte 11, then 12-byte records.
                int cameraIndex = ByteUtils.readIntLe(data, 0);
                boolean bUTCTime;

                endFlag = data[9];

                // The count is capped by the buffer: a 36-byte reply holds (36 − 12)/12 = 2
                // records, so a count byte of 5 still reads only 2.
                int num = Math.min(data[10] & 0xff, (data.length - 12) / 12);

                Log.d("JswEvet", "ListEvent Resp End Count= " + num + " flag=" + endFlag);
                bUTCTime = (data[11] & 0xff) == 1 ? true : false;

                System.out.println(" Handler(), num=" + num
                        + ", bUTCTime=" + bUTCTime + ", endFlag=" + endFlag);

                if (num > 0) {
                    for (int i = 0; i < num; i++) {
                        byte cdata[] = new byte[8];
                        // Record i starts at 12 + 12·i with 8 bytes of date-time, then type at +8,
                        // status at +9 and, for OV devices, photo number at +10; record 1 starts
                        // at byte 24.
                        System.arraycopy(data, 8 + 4 + (i * 12), cdata, 0, 8);

                        DateTimeInfo dti = new DateTimeInfo(cdata);
                        dti.month -= 1;    //calendar's month: 0~11

                        byte eventType, status;
                        EventItem ei;

                        // OV entries ignore the UTC flag and keep the photo number; other entries
                        // convert with the reply's UTC flag and keep photoNumber -1.
                        if (device.isOvSerial()) {
                            eventType = data[8 + 4 + (i * 12) + 8];
                            status = data[8 + 4 + (i * 12) + 9];
                            int photoNumber = data[8 + 4 + (i * 12) + 10] & 0xff;

                            System.out.println(" cam:" + cameraIndex + ", event:"
                                    + eventType + ", status: " + status
                                    + " -> " + dti.year + "/" + dti.month
                                    + "/" + dti.day + " " + dti.hour + ":"
                                    + dti.minute + ":" + dti.second + ") ");

                            ei = new EventItem(cameraIndex, eventType, dti.toMillis(false), status, photoNumber);
                        } else {
                            eventType = data[8 + 4 + (i * 12) + 8];
                            status = data[8 + 4 + (i * 12) + 9];

                            System.out.println(" cam:" + cameraIndex + ", event:"
                                    + eventType + ", status: " + status
                                    + " -> " + dti.year + "/" + dti.month
                                    + "/" + dti.day + " " + dti.hour + ":"
                                    + dti.minute + ":" + dti.second + ") ");

                            ei = new EventItem(cameraIndex, eventType,
                                    dti.toMillis(bUTCTime), status);
                        }

                        // Entries are added after any rows from earlier replies, since only
                        // queryEvents clears the list.
                        events.add(ei);
                    }
                    adapter.notifyDataSetChanged();
                }

                // A flag of -1 shows the busy alert and skips the empty-list toast.
                if (endFlag == -1) {
                    DialogUtils.showAlertDialog(ActivityScEventListSD.this, null,
                            ActivityScEventListSD.this.getText(R.string.toast_systembusy),
                            ActivityScEventListSD.this.getText(R.string.btn_ok));
                    break;
                }

                // Reached with no rows after this reply, so the user learns the range held no
                // events.
                if (events.size() == 0) {
                    Toast.makeText(ActivityScEventListSD.this, ActivityScEventListSD.this.getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
            case 107:
                System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
                // Reply to the select-all range removal; it only closes the progress dialog, as
                // the list was already emptied.
                dismissDeleteProgress();
                break;
            case 109:
                Log.v("ssssssssssssssssssssss", "ssssssssssssssssssssss");
                System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 1");
                deleteDone++;
                // deleteTotal > 0 stops a reply with no counted commands, where 0 >= 0, from
                // rebuilding the list.
                if (deleteDone >= deleteTotal && deleteTotal > 0) {
                    events.clear();

                    if (remainingEvents != null) {
                        events.addAll(remainingEvents);
                    }
                    System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size="
                            + events.size());
                    adapter.notifyDataSetChanged();

                    if (deleteProgress != null) {
                        dismissDeleteProgress();
                    }
                }

                // The optional 16-byte header is only parsed for logging.
                if (data != null && data.length >= 16) {
                    ConfigHeader header = new ConfigHeader();
                    header.parse(data, 0);
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 2, result="
                            + header.getVersion() + ",files=" + header.getFlags()
                            + ",dirs=" + header.getCount());
                }
                break;
            case 5002:
            case 5006:
                System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, "
                        + (devObj != null ? devObj.alias : null));

                // Marks the device disconnected before the toast, then any download dialog closes
                // and the screen finishes.
                if (devObj != null) {
                    devObj.abnormalDisconnect();
                    System.out.println("ActivityEventList, will abnormalDisconn, "
                            + devObj.alias);
                }

                Toast.makeText(ActivityScEventListSD.this,
                        ActivityScEventListSD.this.getText(R.string.toast_sys_offline),
                        Toast.LENGTH_LONG).show();

                dismissDownloadDialog();
                closeEventList();
                break;
            case 5003:
            case 5004:
            // 5005 is also what queryEvents posts for device error codes; these codes only show
            // the offline toast and close the delete progress.
            case 5005:
                Toast.makeText(ActivityScEventListSD.this,
                        ActivityScEventListSD.this.getText(R.string.toast_sys_offline),
                        Toast.LENGTH_SHORT).show();
                dismissDeleteProgress();
                break;
            case 5215:
                // A download timeout closes the dialog and resets the live-view state so rows
                // accept clicks again.
                dismissDownloadDialog();
                Toast.makeText(ActivityScEventListSD.this, R.string.tips_download_timeout, Toast.LENGTH_SHORT).show();
                break;
             default:
                 break;
        }
        }
    };
}

/*
 * Edits an on/off lighting schedule that arrives in the launching Intent and returns it as the
 * activity result. onCreate inflates the views. loadSettings then copies the extras into fields,
 * checks the weekday toggles from the bit masks, fills both time labels and loads the picker with
 * the on time. One TimePicker is shared: tapping a time label switches editingOff and reloads the
 * picker, and picker changes are written back to whichever time is selected. Save rebuilds the
 * weekday masks from the toggles and returns every value under the same extra keys it read; back
 * returns RESULT_CANCELED with no data.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import jp.co.optex.optexvision.R;

public class ActivityLightingSchedule extends Activity {
    private Button backButton, saveButton;
    private LinearLayout weekdayOnLayout, weekdayOffLayout;
    private TextView onTimeView, offTimeView;
    private TimePicker timePicker;
    private String logTag = "LightingSchedule";

    /**
     * Only loadSettings assigns these, so save passes back exactly what was received.
     */
    private boolean onEnabled, offEnabled;
    /**
     * Hours run 0 to 23 and minutes 0 to 59, as the picker reports them; each week value is a bit
     * mask with bit n for the n-th ToggleButton of its row.
     */
    private int onWeek, offWeek, onHour, onMin, offHour, offMin;
    /**
     * editingOff starts false, so the on time is the one selected and loaded into the picker
     * first.
     */
    private boolean ignoreTimeChange, editingOff;

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // editingOff must be set before the refresh so the picker loads the selected time.
            // The flag is raised before the refresh so the partial update it fires is dropped,
            // and cleared after it so the user's next picker change is kept.
            editingOff = (v.getId() == R.id.tvScheduleOffTime);
            ignoreTimeChange = true;
            refreshTimeViews();
            ignoreTimeChange = false;
        }
    };

    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Ignore the first onTimeChange after changing editing mode
            if (ignoreTimeChange) {
                ignoreTimeChange = false;
                return;
            }
            onTimeChanged2(hourOfDay, minute);
        }
    };

    View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            // Back without save
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            // The masks are rebuilt from the toggles only here, so toggle taps need no listeners
            // of their own.
            onWeek = readWeekMask(weekdayOnLayout);
            offWeek = readWeekMask(weekdayOffLayout);

            Intent intent = new Intent();
            intent.putExtra("onenabled", onEnabled);
            intent.putExtra("onHour", onHour);
            intent.putExtra("onMin", onMin);
            intent.putExtra("onWeek", onWeek);
            intent.putExtra("offenabled", offEnabled);
            intent.putExtra("offHour", offHour);
            intent.putExtra("offMin", offMin);
            intent.putExtra("offWeek", offWeek);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private void refreshTimeViews() {
        // The unselected label is dimmed to 0.3 alpha and flattened, while the selected one is
        // lifted with elevation 4 and translation Z 12.
        onTimeView.setAlpha(editingOff ? 0.3f : 1.0f);
        onTimeView.setElevation(editingOff ? 0f : 4f);
        onTimeView.setTranslationZ(editingOff ? 0f : 12f);
        offTimeView.setAlpha(editingOff ? 1.0f : 0.3f);
        offTimeView.setElevation(editingOff ? 4f : 0f);
        offTimeView.setTranslationZ(editingOff ? 12f : 0f);

        // The picker is loaded from the stored fields of the selected time, so switching labels
        // shows that time's own value rather than the last one edited.
        timePicker.setCurrentHour(editingOff ? offHour : onHour);
        timePicker.setCurrentMinute(editingOff ? offMin : onMin);
    }

    private static String formatTwoDigits(int value) {
        // Pads 0 to 9 with a leading zero: 7 gives "07" and 15 gives "15".
        return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    private void loadSettings() {
        Intent intent = getIntent();
        // Missing extras default to false or 0, so an empty Intent gives both times disabled at
        // 12:00 AM with no weekdays checked.
        onEnabled = intent.getBooleanExtra("onenabled", false);
        onHour = intent.getIntExtra("onHour", 0);
        onMin = intent.getIntExtra("onMin", 0);
        onWeek = intent.getIntExtra("onWeek", 0);

        offEnabled = intent.getBooleanExtra("offenabled", false);
        offHour = intent.getIntExtra("offHour", 0);
        offMin = intent.getIntExtra("offMin", 0);
        offWeek = intent.getIntExtra("offWeek", 0);

        Log.i(logTag, "Get settings, weekOn:" + onWeek + " on time:" + formatTime(onHour, onMin)
                + " weekOff:" + offWeek + " off time:" + formatTime(offHour, offMin));

        applyWeekMask(onWeek, weekdayOnLayout);
        applyWeekMask(offWeek, weekdayOffLayout);

        // Both labels and fields are filled before refreshTimeViews loads the picker from them.
        setTime(false, onHour, onMin);
        setTime(true, offHour, offMin);
        refreshTimeViews();

        // The picker shows AM/PM, but the hour it reports stays in 0 to 23 form, which is what
        // formatTime expects.
        timePicker.setIs24HourView(false);
        // The change listener is registered only after the first refreshTimeViews, so loading the
        // picker there does not call back into setTime.
        timePicker.setOnTimeChangedListener(timeChangedListener);
        onTimeView.setOnClickListener(timeClickListener);
        offTimeView.setOnClickListener(timeClickListener);
        backButton.setOnClickListener(closeListener);
        saveButton.setOnClickListener(saveListener);
    }

    private void initViews() {
        setContentView(R.layout.modify_lighting_schedular);
        backButton = (Button) findViewById(R.id.btn_back);
        weekdayOnLayout = (LinearLayout) findViewById(R.id.llRepeatWeekdayOn);
        weekdayOffLayout = (LinearLayout) findViewById(R.id.llRepeatWeekdayOff);
        onTimeView = (TextView) findViewById(R.id.tvScheduleOnTime);
        offTimeView = (TextView) findViewById(R.id.tvScheduleOffTime);
        timePicker = (TimePicker) findViewById(R.id.repeatWeekdayTimePicker);
        saveButton = (Button) findViewById(R.id.advtimeScheduleBtnSave);
    }

    /**
     * 14:05 gives "02:05" followed by the PM string, 12:30 "12:30" PM and 0:15 "12:15" AM.
     */
    private String formatTime(int hour, int minute) {
        // hour % 12 maps 13 to 23 onto 1 to 11, while 0 and 12 both give 0, which is shown as 12.
        String sHour = formatTwoDigits(hour % 12 == 0 ? 12 : hour % 12);
        String sMin = formatTwoDigits(minute);
        return sHour + ":" + sMin + getString(hour >= 12 ? R.string.timeSchedulePM : R.string.timeScheduleAM);
    }

    /**
     * Only ToggleButton children count: any other child throws ClassCastException, is skipped and
     * does not advance index. With children [TextView, unchecked toggle, checked toggle], the
     * result is 2 (bit 1).
     */
    private int readWeekMask(LinearLayout ll) {
        int week = 0;
        int index = 0;
        for (int i = 0; i < ll.getChildCount(); i++) {
            try {
                ToggleButton tb = (ToggleButton) ll.getChildAt(i);
                if (tb != null) {
                    if (tb.isChecked()) week |= (1 << index);
                    index++;
                }
            } catch (ClassCastException e) {}
        }
        return week;
    }

    /**
     * Uses the same bit order as readWeekMask. Bits past the last ToggleButton match nothing, so
     * they are lost when the mask is read back on save.
     */
    private void applyWeekMask(int weekMask, LinearLayout ll) {
        int index = 0;
        for (int i = 0; i < ll.getChildCount(); i++) {
            try {
                ToggleButton tb = (ToggleButton) ll.getChildAt(i);
                if (tb != null) {
                    tb.setChecked((weekMask & (1 << index)) != 0);
                    index++;
                }
            } catch (ClassCastException e) {}
        }
    }

    private void onTimeChanged2(int hourOfDay, int minute) {
        // Writes the picker value into whichever time editingOff selects.
        setTime(editingOff, hourOfDay, minute);
    }

    /**
     * Shared by loadSettings and picker changes: it stores the value in the chosen fields and
     * shows it formatted, so 18:05 becomes "06:05" followed by the PM string.
     */
    private void setTime(boolean isOffTime, int hour, int min) {
        TextView v;

        if (isOffTime) {
            offHour = hour;
            offMin = min;
            v = offTimeView;
        } else {
            onHour = hour;
            onMin = min;
            v = onTimeView;
        }

        v.setText(formatTime(hour, min));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout of this Activity
        initViews();
        // Process the intent
        loadSettings();
    }
}

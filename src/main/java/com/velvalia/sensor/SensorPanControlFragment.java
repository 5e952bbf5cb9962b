/*
 * Shows a live view of the setup activity's activeDevice with arrow, reset, save and cancel
 * buttons, each forwarded to the hosting activity as a numeric action through
 * callback.handleAction. The decoded flag, read from the "decodec" argument in onCreateView,
 * chooses between two live views: a TouchedTextureView when true and a TouchedView otherwise.
 * onActivityCreated shows the chosen view and sizes the panel. onResume attaches that view to the
 * device and onPause releases or detaches it, so attach and release pair up on every resume and
 * pause.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvalia.app02hd.ActivityMain;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;
import com.velvalia.wizard.WizardActionListener;

import jp.co.optex.optexvision.R;

public class SensorPanControlFragment extends Fragment {
    WizardActionListener callback = null;

    /**
     * Stays false, which selects liveView, when no arguments are given. It is set only in
     * onCreateView, so it holds the same value in onResume and onPause.
     */
    boolean decoded = false;

    private ImageView arrowUp, arrowDown, arrowLeft, arrowRight;
    private TextView resetButton, saveButton, cancelButton;

    private TouchedView liveView = null;
    private TouchedTextureView liveTextureView;
    private LinearLayout panelArea;
    private RelativeLayout panelLayout;

    /**
     * One listener serves all seven buttons, and the view id picks the action. Example: a tap on
     * the left arrow sends action 11.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int action;
            boolean isValid = true;

            // Action codes handled by the setup activity
            switch(v.getId()) {
                case R.id.panCtrlPt_arrow_up:
                    action = 9;
                    break;

                case R.id.panCtrlPt_arrow_down:
                    action = 10;
                    break;

                case R.id.panCtrlPt_arrow_left:
                    action = 11;
                    break;

                case R.id.panCtrlPt_arrow_right:
                    action = 12;
                    break;

                case R.id.panCtrlReset:
                    action = 13;
                    break;

                case R.id.panCtrlPanSave:
                    action = 14;
                    break;

                case R.id.panCtrlCancel:
                    action = 15;
                    break;

                // Any other id sends nothing, so the activity never receives action -1.
                default:
                    isValid = false;
                    action = -1;
                    break;
            }

            if (isValid) {
                final Bundle bundle = new Bundle();
                bundle.putInt("action", action);

                SensorPanControlFragment.this.callback.handleAction(bundle);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Attached here so the live view is attached again after every onPause detach
        if (decoded) {
            // A new surface listener is set on every resume because onPause clears it, and it is
            // set before attachDevice is called.
            liveTextureView.setSurfaceTextureListener(new TouchedTextureView.TouchedSurfaceListener(liveTextureView));
            liveTextureView.attachDevice(FragmentActivitySensorSetup.activeDevice, 0);
        } else {
            liveView.attach(FragmentActivitySensorSetup.activeDevice, 0);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Exactly one live view is shown and later attached in onResume; the other is hidden and has
        // its surface listener cleared, so the two are never active together.
        if (decoded) {
            liveView.setVisibility(View.GONE);
            liveTextureView.setVisibility(View.VISIBLE);
        } else {
            liveView.setVisibility(View.VISIBLE);

            liveTextureView.setVisibility(View.GONE);
            liveTextureView.setSurfaceTextureListener(null);
        }

        // Sizes the panel from static cell dimensions held on ActivityMain, using whatever values
        // they have at this moment.
        final ViewGroup.LayoutParams panelAreaLayoutParams = panelArea.getLayoutParams();
        panelAreaLayoutParams.width = ActivityMain.sCellWidth;
        panelAreaLayoutParams.height = ActivityMain.sCellHeight169;
        panelArea.setLayoutParams(panelAreaLayoutParams);

        panelArea.invalidate();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The cast requires the host to be FragmentActivitySensorSetup; any other activity throws
        // ClassCastException here.
        this.callback = (FragmentActivitySensorSetup)activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.setting_sensor_pan_control, container, false);

        // View
        liveView = (TouchedView)v.findViewById(R.id.panCtrlTochvLiveView);
        liveTextureView = (TouchedTextureView)v.findViewById(R.id.panCtrlTochvHwDecodeLiveView);
        panelArea = (LinearLayout)v.findViewById(R.id.panCtrlLinoutViewArea);
        panelLayout = (RelativeLayout)v.findViewById(R.id.panCtrlView_re_layout_parent);
        arrowUp = (ImageView)v.findViewById(R.id.panCtrlPt_arrow_up);
        arrowDown = (ImageView)v.findViewById(R.id.panCtrlPt_arrow_down);
        arrowLeft = (ImageView)v.findViewById(R.id.panCtrlPt_arrow_left);
        arrowRight = (ImageView)v.findViewById(R.id.panCtrlPt_arrow_right);
        resetButton = (TextView)v.findViewById(R.id.panCtrlReset);
        saveButton = (TextView)v.findViewById(R.id.panCtrlPanSave);
        cancelButton = (TextView)v.findViewById(R.id.panCtrlCancel);

        // Get Params
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The key is spelled "decodec"; Bundle.getBoolean gives false when it is missing.
            decoded = bundle.getBoolean("decodec");
        }

        this.arrowUp.setOnClickListener(this.clickListener);
        this.arrowDown.setOnClickListener(this.clickListener);
        this.arrowLeft.setOnClickListener(this.clickListener);
        this.arrowRight.setOnClickListener(this.clickListener);
        this.resetButton.setOnClickListener(this.clickListener);
        this.saveButton.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases whichever view the decoded branch in onResume attached, so decoded must hold the same
     * value here as it did there.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (decoded) {
            if (liveTextureView != null) {
                liveTextureView.release();
                liveTextureView.setSurfaceTextureListener(null);
            }
        } else {
            if (liveView != null)
                liveView.detach();
        }
    }
}

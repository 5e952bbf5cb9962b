package com.velvalia.app02hd;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

/**
 * Opens the PTZ dialog. Record buttons are always active. Go-to rows become active only for
 * enabled rfDeviceList entries.
 */
class PtzClickListener implements View.OnClickListener {

    final ActivityLiveView activity;

    PtzClickListener ( ActivityLiveView a ) {
        activity= a;
    }

    /**
     * Does nothing without a camera.
     */
    final void goToPoint ( int pointIndex ) {
        // PTZ command 12: go to the stored point
        if (activity.camera != null)
            activity.camera.ptzCommand(12, pointIndex);
    }

    /**
     * pointIndex is both the camera preset number and the rfDeviceList position. The entry is
     * enabled only when the camera returns a positive result.
     */
    final void recordPoint ( int pointIndex ) {
        // PTZ command 13: store the current position as point
        if (activity.camera != null) {
            int res = activity.camera.ptzCommand(13, pointIndex);
            if (activity.rfDeviceList != null && pointIndex < activity.rfDeviceList.size() && res > 0) {
                activity.rfDeviceList.get(pointIndex).setEnabled(true);
            }
        }
    }

    public void onClick(View arg0) {
        // The go-to rows depend on rfDeviceList, so no dialog opens until the list exists.
        if (activity.rfDeviceList == null) {
            Log.w(activity.logTag, "btnPtzOnClickListener, sensor list not ready.");
            return;
        }

        int textColor = activity.getResources().getColor(R.color.black);

        final Dialog dialog = new Dialog(activity.context, R.style.ptzDialog);
        dialog.setContentView(R.layout.ptz_control);

        // Set the listener of record point function
        dialog.findViewById(R.id.btnRecordPoint1).setOnClickListener(new RecordPoint1Listener(this, dialog));

        dialog.findViewById(R.id.btnRecordPoint2).setOnClickListener(new RecordPoint2Listener(this, dialog));

        dialog.findViewById(R.id.btnRecordPoint3).setOnClickListener(new RecordPoint3Listener(this, dialog));

        // Set the listener of Go To the point based on the point's valid
        if (activity.rfDeviceList.size() > 0 && activity.rfDeviceList.get(0).isEnabled()) {
            ((ImageView) dialog.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
            ((TextView) dialog.findViewById(R.id.tvPtzPoint1)).setTextColor(textColor);
            dialog.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(new GoToPoint1Listener(this, dialog));
        }

        if (activity.rfDeviceList.size() > 1 && activity.rfDeviceList.get(1).isEnabled()) {
            ((ImageView) dialog.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
            ((TextView) dialog.findViewById(R.id.tvPtzPoint2)).setTextColor(textColor);
            dialog.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(new GoToPoint2Listener(this, dialog));
        }

        if (activity.rfDeviceList.size() > 2 && activity.rfDeviceList.get(2).isEnabled()) {
            ((ImageView) dialog.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
            ((TextView) dialog.findViewById(R.id.tvPtzPoint3)).setTextColor(textColor);
            dialog.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(new GoToPoint3Listener(this, dialog));
        }

        dialog.findViewById(R.id.btnCalibration).setOnClickListener(new CalibrationListener(this, dialog));

        // Set the listener of cancel button
        dialog.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }
}

/*
 * Wizard page that scans QR and Code 39 barcodes with a continuous camera decoder and reports a
 * valid device UID to the hosting activity. Scanning starts from onActivityCreated and pauses and
 * resumes with the fragment. Results feed scanCallback, which ignores null or repeated text and
 * forwards as action 14 only values accepted by P2PDevice.isValidUid. The back, search and
 * manual-input views share one click listener that dispatches by view ID. The host listener is
 * captured in onAttach.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.device.P2PDevice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.optex.optexvision.R;

public class QrScanFragment extends Fragment {
    private TextView backView, titleView, searchView, manualInputView;
    private LinearLayout tipsLayout;
    private DecoratedBarcodeView scannerView;
    private WizardActionListener callback = null;
    private boolean existDevice;

    /**
     * The decoder accepts only these two formats; startScanning passes them to
     * DefaultDecoderFactory.
     */
    private Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

    /**
     * Holds the last decoded text so repeated reports of the same code are dropped. It is updated
     * even for text that is not a valid UID, so such a code is not checked again until a different
     * one is read.
     */
    private String lastResult = "";

    private BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() == null || result.getText().equals(lastResult)) {
                return;
            }

            lastResult = result.getText();
            // The decoded text is shown on the scanner view even when it is not a valid UID.
            scannerView.setStatusText(result.getText());

            if (P2PDevice.isValidUid(lastResult)) {
                sendSelection("found_qr_code", lastResult);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Each selection sends action 14 with the choice tag, the device ID (null for manual input)
     * and the exist-device flag.
     */
    private void sendSelection(String select, String deviceId) {
        Bundle b = new Bundle();
        b.putString("select", select);
        b.putString("device_id", deviceId);
        b.putBoolean("setup_exist_device", existDevice);
        b.putInt("action", 14);
        callback.handleAction(b);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.actionBarBack:
                    goBack();
                    break;
                case R.id.wizardManualInput:
                    sendSelection("manual_input", null);
                    break;

                // Search sends back_key_press 31 with new_or_exist_dialog false and
                // setup_exist_device true, but no action key.
                case R.id.wizardSearch: {
                    Bundle b = new Bundle();
                    b.putBoolean("new_or_exist_dialog", false);
                    b.putBoolean("setup_exist_device", true);

                    b.putInt("back_key_press", 31);

                    callback.handleAction(b);
                }
                break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The camera is paused here and restarted in onResume, tying it to the fragment's resumed
        // state.
        scannerView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.resume();
    }

    public void goBack() {
        Bundle b = new Bundle();
        b.putInt("back_key_press", 31);
        callback.handleAction(b);
    }

    private void startScanning() {

        if (getActivity() != null) {
            // Runs only while an activity is attached; without one, the decoder is never set up
            // and scanning does not start.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(R.string.setting_wizard_page_scan_qrcode);
                    scannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
                    scannerView.decodeContinuous(scanCallback);
                    scannerView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backView.setOnClickListener(clickListener);
        searchView.setOnClickListener(clickListener);
        manualInputView.setOnClickListener(clickListener);

        Bundle b = getArguments();
        if (b != null) {
            // Any non-null string stored under setup_exist_device counts as true. A boolean stored
            // under that key reads as null through getString, so it counts as false.
            existDevice = b.getString("setup_exist_device") != null;
            Log.d("QRCODE", "onActivityCreated, bExist=" + existDevice);
            if (existDevice) {
                // For an existing device, the search option is removed from the layout rather than
                // hidden.
                tipsLayout.removeView(searchView);
            }
        }

        startScanning();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            callback = (FragmentActivityWizard) context;
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The SDK check limits this assignment to API levels below 23. The Context overload
        // assigns the same callback at any level.
        if (Build.VERSION.SDK_INT < 23) {
            callback = (FragmentActivityWizard) activity;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.settings_wizard_scan_qr_code, container, false);
        backView = (TextView) v.findViewById(R.id.actionBarBack);
        titleView = (TextView) v.findViewById(R.id.tvQrCodeTiTle);
        tipsLayout = (LinearLayout) v.findViewById(R.id.searchQrcodeFunction);
        searchView = (TextView) v.findViewById(R.id.wizardSearch);
        manualInputView = (TextView) v.findViewById(R.id.wizardManualInput);
        scannerView = (DecoratedBarcodeView) v.findViewById(R.id.barcode_scanner);
        return v;
    }
}

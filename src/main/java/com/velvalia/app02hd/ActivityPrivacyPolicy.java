/*
 * Scans QR and Code 39 barcodes for a camera UID and drives TermsDialog screens around the scan.
 * On start the scanner is hidden and a settings dialog is shown, and its barcode-settings callback
 * starts continuous scanning. A new scan that passes P2PDevice.isValidUid hides the scanner and
 * opens a device dialog for that UID. That dialog's revoke callback removes the camera from the
 * connection, the database, push mapping and CameraRegistry. Back or cancel in a dialog closes the
 * activity.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.CameraRegistry;
import app.device.DeviceDatabase;
import app.device.P2PDevice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.lorsatec.view.TermsDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.optex.optexvision.R;

public class ActivityPrivacyPolicy extends Activity
{
    private LinearLayout barcodeLayout;
    private DecoratedBarcodeView barcodeScanner;
    /**
     * Passed to the decoder factory, so only these two formats are decoded.
     */
    private Collection<BarcodeFormat> supportedFormats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
    /**
     * Remembers the last decoded text; it is assigned only in barcodeResult, so scanning the same
     * code again never reopens the dialog.
     */
    private String lastResult = "";
    private BarcodeCallback decodeCallback = new BarcodeCallback() {
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            // Null results and repeats of the last text are ignored, because continuous decoding
            // reports the same code frame after frame.
            if (result.getText() == null)
                return;
            if (result.getText().equals(lastResult))
                return;
            lastResult = result.getText();
            // Every new text is shown as status, even one that is not a valid UID.
            barcodeScanner.setStatusText(result.getText());
            if (P2PDevice.isValidUid(lastResult)) {
                showConfirmDialog(lastResult);
            }
        }
    };

    private TermsDialog.TermsListener dialogListener = new TermsDialog.TermsListener()
    {
        @Override
        public void onBack() {
            finish();
        }

        @Override
        public void onAccept() {
        }

        @Override
        public void onAgree() {
        }

        @Override
        public void onCancelled() {
            finish();
        }

        @Override
        public void onBarcodeSettings() {
            startScanning();
        }

        // Hides the scanner first. The stop and delete steps run only when the UID is registered,
        // but the name is removed from the registry either way.
        @Override
        public void onRevoke(String deviceId){
            barcodeLayout.setVisibility(View.INVISIBLE);

            final P2PDevice device = CameraRegistry.findCamera(deviceId);

            if (device != null) {
                device.stopConnect(false);

                // The database row is keyed by the device's start time cast to int.
                DeviceDatabase.deleteDevice(ActivityPrivacyPolicy.this, (int)device.getStartTime());
            }

            // Push unregistration runs on its own thread, so this callback does not wait for it;
            // the final local lets the thread read the device.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (device != null) {
                        PushManager.getInstance().unRegisterMapping(device.getDid(), device.getSessionName());
                    }
                }
            }).start();

            CameraRegistry.removeByName(deviceId);

            finish();
        }
    };

    /**
     * The decoder and visibility changes are posted to the UI thread, so this can be called from a
     * dialog callback on any thread.
     */
    private void startScanning() {
        runOnUiThread(new Runnable() {
            public void run() {
                barcodeScanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(supportedFormats));
                barcodeScanner.decodeContinuous(decodeCallback);
                barcodeScanner.setVisibility(View.VISIBLE);
                barcodeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Nothing is queued here in the shown code; finish still clears any pending callbacks and
     * messages before closing.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {};

    private void showConfirmDialog(String uid) {
        barcodeLayout.setVisibility(View.INVISIBLE);

        TermsDialog dialog = new TermsDialog(this, true, dialogListener);
        dialog.showDeviceDialog(uid);
    }

    private void showScanDialog(boolean create){
        barcodeLayout.setVisibility(View.INVISIBLE);

		TermsDialog dialog = new TermsDialog(this, create, dialogListener);
		dialog.showSettingsDialog();
	}

    public void finish() {
        handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_wizard_scan_qr_code);

        findViewById(R.id.actionBarBack).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                showScanDialog(true);
		}});

        barcodeLayout = (LinearLayout) findViewById(R.id.barcode_view);
        // The scanner stays hidden until the settings dialog's barcode-settings callback calls
        // startScanning.
        barcodeLayout.setVisibility(View.INVISIBLE);

        barcodeScanner = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        findViewById(R.id.searchQrcodeFunction).setVisibility(View.INVISIBLE);
        TextView tvQrCodeTiTle = (TextView)findViewById(R.id.tvQrCodeTiTle);
        tvQrCodeTiTle.setText(getText(R.string.setting_wizard_page_scan_qrcode));

        showScanDialog(true);
    }

    @Override
    public void onPause() {
		super.onPause();
		// The camera preview is paused and resumed with the activity's lifecycle.
		barcodeScanner.pause();
	}

    @Override
    public void onResume() {
		super.onResume();
		barcodeScanner.resume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("onKeyDown", "barcodeView.getVisibility() == View.VISIBLE?" + (barcodeLayout.getVisibility() == View.VISIBLE));
			// While the scanner is visible, back returns to the settings dialog instead of
			// closing; otherwise the default back handling applies.
			if (barcodeLayout.getVisibility() == View.VISIBLE) {
				showScanDialog(true);
				return true;
			}
		}

        return super.onKeyDown(keyCode, event);
	}
}

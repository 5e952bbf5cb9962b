/*
 * Runs a multi-page wizard that lists, pairs, adds, edits and aims RF sensors attached to one
 * camera device, showing each page as a fragment in a single container. onCreate resolves the
 * device, registers this activity as its listener and requests the sensor list behind a progress
 * dialog with a 5 second timeout. Device callbacks are packed into Messages and handled by
 * eventHandler on the thread that created it: a list reply (181) rebuilds sensorList, a pairing
 * reply (177) leads to the edit or add page, and connection errors open a dialog. Page fragments
 * report user choices through handleAction as an integer "action". That method sends pairing, add
 * and PTZ commands, switches pages, and for some actions requests the list again. The static
 * fields activeDevice, currentSensor and sensorList carry the shared state for every instance of
 * the class.
 */
package com.velvalia.sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import camera.protocol.ByteUtils;
import camera.protocol.Message2;
import camera.protocol.SensorCodec;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2PDevice;
import app.device.TileLoadListener;
import app.ui.ButtonTextProvider;

import com.velvalia.wizard.WizardActionListener;

import lib.timer.core.CountDownTimer2;

import java.util.Arrays;
import java.util.List;

import jp.co.optex.optexvision.R;

public class FragmentActivitySensorSetup extends FragmentActivity implements WizardActionListener, TileLoadListener, DataListener {

    /**
     * Set in onCreate only when the intent carries a camera index; as a static field it keeps its
     * value beyond this instance.
     */
    public static P2PDevice activeDevice;


    private Context appContext;
    private ProgressDialog progressDialog;
    /**
     * The sensor being paired, added or edited; it is replaced by a list entry when editing and by
     * the parsed pairing reply when a new sensor is found.
     */
    protected static Message2 currentSensor = new Message2();
    /**
     * Stays null until the first 181 reply is parsed; isSensorExist, findUnusedIndex and action 4
     * iterate or index it directly.
     */
    protected static List<Message2> sensorList;

    /**
     * Timeout for the list request; cancelled and cleared when the list reply arrives or an error
     * dialog opens.
     */
    private CountDownTimer2 connectTimer;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private SensorListFragment sensorListFragment;
    private SensorSelectFragment selectDeviceFragment;
    private SensorPairingFragment pairingFragment;
    private SensorSetupFragment addSensorFragment;
    private SensorEditFragment modifyFragment;
    private SensorPanControlFragment panControlFragment;
    private SensorCodec sensorCodec = new SensorCodec();

    FrameLayout container;
    ImageView backButton;
    ImageView cancelButton;
    TextView titleView;

    private enum SetupPage {
        SENSOR_LIST,
        SELECT_DEVICE,
        PAIRRING,
        PAIR_FAIL,
        SENSOR_ADD,
        PAN_CONTROL,
        SENSOR_MODIFY
    }

    /**
     * Current wizard page, set by every show method and read by the back button to choose between
     * closing and returning to the list.
     */
    private SetupPage page = SetupPage.SENSOR_LIST;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (page) {
                case SENSOR_LIST:
                    // On the list page, back closes the activity after a 250 ms delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 250);
                    break;
                // Leaving the pan page also stops the AV stream that sendPanRequest started.
                case PAN_CONTROL:
                    showSensorList();
                    stopStreaming();
                    break;
                default:
                    showSensorList();
                    break;
            }
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel returns to the list page from any page without sending a command.
            switch (page) {
                default:
                    showSensorList();
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler eventHandler = new Handler() {
        String lastLog = "";
        P2PDevice device = null;

        @Override
        public void handleMessage(Message msg) {

            // obj is whatever object the device callback passed in; it is used only to stop the
            // connection on 5005.
            device = (P2PDevice) msg.obj;

            Bundle data = msg.getData();
            byte[] bData = null;

            if (data != null) {
                // Only messages built by onDataReceived carry the "data" byte array; messages from
                // onTileReady leave bData null.
                bData = data.getByteArray("data");
            }

            switch (msg.what) {
                case 5001: // CONN_INFO_CONNECTING
                    lastLog = "ioCtrlHandler, CONN_INFO_CONNECTING";
                    break;
                case 5099: // CONN_INFO_CONNECTED
                    lastLog = "ioCtrlHandler, CONN_INFO_CONNECTED";
                    break;
                case 5112:
                case 5115:
                    break;
                case 5003: // CONN_INFO_CONNECT_WRONG_DID
                    showErrorDialog(getText(R.string.tips), "CONNECT_WRONG_DID");
                    break;
                case 5005: // CONN_INFO_CONNECT_FAIL
                    if (device != null) device.stopConnect(true);
                    showErrorDialog(getText(R.string.tips), "CONNECT_FAIL");
                    break;
                case 5004: // CONN_INFO_CONNECT_WRONG_PWD
                    Log.d("SensorSetup", "ioCtrlHandler, CONN_INFO_CONNECT_WRONG_PWD");
                    showErrorDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd).toString());
                    break;
                case 5006: // CONN_INFO_SESSION_CLOSED
                    lastLog = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
                    Log.w("SensorSetup", "ioCtrlHandler, CONN_INFO_SESSION_CLOSED");
                    showErrorDialog(getText(R.string.tips), getText(R.string.info_session_closed).toString());
                    break;

                case 6: // DEVINFO_RESP
                    lastLog = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";
                    break;

                case 181: // GET_RF_DEVICE_LIST_RESP
                    // A list reply ends the wait begun by startConnectTimeout, so the dialog is
                    // closed and the timer cancelled before the page changes.
                    if (progressDialog != null)progressDialog.dismiss();
                    cancelConnectTimeout();
                    if (bData != null) {
                        sensorList = sensorCodec.parseSensorList(bData);
                        showSensorList();
                        Log.v("SensorSetup", "GET_RF_DEVICE_LIST_RESP, data length:" + bData.length + " list size:" + sensorList.size());
                    }
                    break;
                case 177: // SET_RF_PAIRING_RESP
                    // A pairing reply must be exactly 16 bytes; parseHeader returns a status byte,
                    // where 1 means pairing began and 0 means a sensor answered.
                    if(bData==null || bData.length != 16) return;
                    Message2 msg2 = new Message2();
                    byte paired = msg2.parseHeader(bData);
                    if(paired == 1) {
                        Log.i("SensorSetup", "SET_RF_PAIRING_RESP, Pairring started.");
                    }
                    else if(paired == 0) {

                        // A sensor whose sessionKey is already listed is opened for editing
                        // instead of being added twice.
                        if (isSensorExist(msg2)) {
                            for (Message2 listed : sensorList) {
                                if (Arrays.equals(listed.sessionKey, msg2.sessionKey)) {
                                    currentSensor = listed;
                                    break;
                                }
                            }
                            showSensorModify();
                            return;
                        }

                        // findUnusedIndex returns 3 to 8 or -1, so any value not above zero means
                        // all slots are taken.
                        int tmpIndex = findUnusedIndex();

                        if (tmpIndex <= 0) {
                            Toast.makeText(appContext, getText(R.string.sensorCountReachedTheLimit), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        currentSensor = msg2;
                        // The new sensor takes the free slot as both its id and its status; with
                        // slot 5 both become 5.
                        msg2.id = tmpIndex;
                        msg2.status = (byte) tmpIndex;
                        showSensorAdd(msg2.type);
                        Log.d("SensorSetup", "SET_RF_PAIRING_RESP, index:" + tmpIndex + " type:" + currentSensor.type + " ID:" + ByteUtils.bytesToIntLe(currentSensor.sessionKey));
                    }
                    break;
                case 179: // SET_RF_ADD_DEVICE_RESP
                    // An add-device reply must be exactly 32 bytes; it is parsed only for the log
                    // line.
                    if(bData==null || bData.length != 32) return;
                    msg2 = new Message2();
                    paired = msg2.parseHeader(bData);
                    Log.d("SensorSetup", "SET_RF_ADD_DEVICE_RESP, ret:" + paired + " type:" + msg2.type + " id: node:" + msg2.channel + ByteUtils.bytesToIntLe(currentSensor.sessionKey) + " misc:" + msg2.mode);
                    break;

                default:
                    Log.w("SensorSetup", "get not handle command:" + msg.what);
                    break;
            }
        }
    };

    /**
     * Matches session keys by array content and stops at the first match; an empty list gives
     * false.
     */
    private boolean isSensorExist(Message2 newSensor) {

        boolean exist = false;

        for (Message2 msg : sensorList) {
            exist = Arrays.equals(newSensor.sessionKey, msg.sessionKey);
            Log.v("SensorSetup", "checkSensorExist, " + msg.id + ":" + msg.status + " " + msg.text + " exist?" + exist);
            if (exist) break;
        }

        return exist;
    }

    /**
     * Slots run from 3 to 8 inclusive. A slot is taken when any listed sensor's id equals it.
     * With ids {3, 4, 6} the result is 5; with all six in use it is -1.
     */
    private int findUnusedIndex() {
        for (int i = 3; i < 9; i++) {
            boolean free = true;
            for (Message2 msg : sensorList)
                if (msg.id == i) {
                    free = false;
                    break;
                }
            if (free) {
                Log.d("SensorSetup", "getUnusedIndex, index:" + i);
                return i;
            }
        }
        Log.w("SensorSetup", "getUnusedIndex, Index FULL");
        return -1;
    }

    /**
     * Sends PTZ step command 12 with the given point and returns the device's result, or -1 when
     * no device is set.
     */
    private int sendPresetCommand(int point) {
        int ret = -1;

        if (activeDevice != null) {
            ret = activeDevice.sendPtzStep(12, point);
        }

        return ret;
    }

    /**
     * Requests the sensor list, shows a progress dialog and starts a 5 second timer ticking each
     * second; if no list reply comes first, the timer returns to the list page with whatever list
     * is already held.
     */
    private void startConnectTimeout() {
        activeDevice.fetchSensorList();

        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        connectTimer = new CountDownTimer2(5000L, 1000L) {

            @Override
            public void onFinish() {

                // time's up.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    showSensorList();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        connectTimer.start();
    }

    /**
     * Clears the stored position to 0 and saves the sensor again with an add request.
     */
    private int resetAndSaveSensor() {
        currentSensor.status = 0;
        return sendAddDevice(true);
    }

    /**
     * Serializes currentSensor through toBytes with the given flag and sends it as IOCTRL 178;
     * returns -1 without a device but still writes the log line.
     */
    private int sendAddDevice(boolean isAdd) {
        int ret = -1;

        if (activeDevice != null) {
            byte[] bRaw = currentSensor.toBytes(isAdd);
            ret = activeDevice.sendRawIOCtrl(178, bRaw, bRaw.length);
        }

        Log.d("SensorSetup", "setRfAddDevices, index:" + currentSensor.id + " pos:" + currentSensor.status +
                " type:" + currentSensor.type +
                " ID:" + ByteUtils.bytesToIntLe(currentSensor.sessionKey) +
                " name:" + currentSensor.text);

        return ret;
    }

    /**
     * Builds the pairing request for the sensor type and sends it as IOCTRL 176; returns -1
     * without a device.
     */
    private int sendPairingCommand(byte type) {
        int ret = -1;
        if (activeDevice != null) {

            byte[] bRaw = SensorCodec.buildPairingRequest(type);
            ret = activeDevice.sendRawIOCtrl(176, bRaw, bRaw.length);
            Log.d("SensorSetup", "setRfPairring type:" + type);

        }

        return ret;
    }

    private void sendPanRequest() {
        if (activeDevice == null) return;

        // Starts the AV stream with fixed arguments; stopStreaming detaches the preview surface
        // and stops it again.
        activeDevice.startAVWithDefaults(1, 3, (byte)0, 0L, false, false);
    }

    private void cancelConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private void stopStreaming() {
        if (activeDevice != null) {
            activeDevice.setPreviewSurface(null);
            activeDevice.stopAV2();
        }
    }

    /**
     * Like the other show methods, this updates page, title and buttons, then swaps in a new
     * fragment only when none is attached; if commit throws IllegalStateException, the labels
     * change but the old fragment stays.
     */
    private void showPanControl() {
        page = SetupPage.PAN_CONTROL;
        titleView.setText(getString(R.string.SS_Title_PanControl));
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        if (panControlFragment == null || !panControlFragment.isAdded()) {
            try {
                panControlFragment = new SensorPanControlFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.sensor_setup_container, panControlFragment);

                Bundle bundle = new Bundle();
                bundle.putBoolean("decodec", false);
                panControlFragment.setArguments(bundle);

                fragmentTransaction.commit();

                // The stream is requested only when a new pan fragment was created.
                sendPanRequest();

            } catch (java.lang.IllegalStateException e) {
            }
        }
    }

    private void showSelectDevice() {
        page = SetupPage.SELECT_DEVICE;
        titleView.setText(getString(R.string.SS_Title_SelectDevice));
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        if (selectDeviceFragment == null || !selectDeviceFragment.isAdded()) {

            try {
                selectDeviceFragment = new SensorSelectFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.sensor_setup_container, selectDeviceFragment);
                fragmentTransaction.commit();

            } catch (java.lang.IllegalStateException e) {
            }
        }
    }

    private void showSensorAdd(byte type) {
        page = SetupPage.SENSOR_ADD;

        titleView.setText(getString(R.string.SS_Title_SensorSetup));
        backButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        if (addSensorFragment == null || !addSensorFragment.isAdded()) {

            try {
                addSensorFragment = new SensorSetupFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.sensor_setup_container, addSensorFragment);

                Bundle bundle = new Bundle();
                bundle.putByte("sensorType", type);
                addSensorFragment.setArguments(bundle);

                fragmentTransaction.commit();
            } catch (java.lang.IllegalStateException e) {
            }
        }
    }

    private void showSensorModify() {
        page = SetupPage.SENSOR_MODIFY;
        titleView.setText(getString(R.string.SS_Title_SensorEdit));
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        if (modifyFragment == null || !modifyFragment.isAdded()) {

            try {
                modifyFragment = new SensorEditFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.sensor_setup_container, modifyFragment);

                Bundle bundle = new Bundle();
                // Pan is offered only for alarm-type sensors on devices whose settings support
                // pan.
                bundle.putBoolean("panSupport", currentSensor.isAlarmType() && activeDevice.getSettings().isPanSupported() ? true : false);
                modifyFragment.setArguments(bundle);

                fragmentTransaction.commit();
            } catch (java.lang.IllegalStateException e) {
            }
        }
    }

    private void showSensorList() {
        page = SetupPage.SENSOR_LIST;
        titleView.setText(getString(R.string.SS_Title_SensorSetup));
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        if (sensorListFragment == null || !sensorListFragment.isAdded()) {

            try {
                sensorListFragment = new SensorListFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.sensor_setup_container, sensorListFragment);
                fragmentTransaction.commit();

            } catch (java.lang.IllegalStateException e) {
            }
        }
    }


    private void showPairing() {
        page = SetupPage.PAIRRING;
        titleView.setText(getString(R.string.SS_Title_Pairing));
        backButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        // send command
        sendPairingCommand(currentSensor.type);

        if (pairingFragment == null || !pairingFragment.isAdded()) {

            try {
                pairingFragment = new SensorPairingFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.sensor_setup_container, pairingFragment);
                fragmentTransaction.commit();

            } catch (java.lang.IllegalStateException e) {
            }
        }
    }

    // Handle the different events
    @Override
    public void handleAction(Bundle bundle) {
        int action = bundle.getInt("action");
        int typeIndex;

        if (action == 0) return;

        // Cases ending in return only change pages or send one command; cases ending in break (6,
        // 7, 13, 14, 15) fall to the list refresh below, and unknown actions do nothing.
        switch (action) {

            case 1:
                showSelectDevice();
                return;

            case 2:
                // The chosen type is kept on currentSensor so showPairing sends it in the pairing
                // request.
                currentSensor.type = bundle.getByte("sensorType");
                showPairing();
                return;

            case 3:
                currentSensor.text = bundle.getString("sensorName");
                currentSensor.type = bundle.getByte("sensorType");
                // After saving a new sensor, alarm types on pan-capable devices go on to aiming;
                // any other sensor triggers a list refresh.
                sendAddDevice(true);

                if (currentSensor.isAlarmType() && activeDevice.getSettings().isPanSupported()) {
                    showPanControl();
                } else
                    startConnectTimeout();

                Log.d("SensorSetup", "ACTION_DEVICE_ADDED, index:" + currentSensor.id + " pos:" + currentSensor.status + " name:" + currentSensor.text);
                return;

            case 4:
                typeIndex = bundle.getInt("listIndex");

                // listIndex is the position in sensorList, not the sensor's slot id.
                currentSensor = sensorList.get(typeIndex);
                showSensorModify();
                Log.v("SensorSetup", "ACTION_DEVICE_MODIFY, list " + typeIndex + " index:" + currentSensor.id + " pos:" + currentSensor.status + " name:" + currentSensor.text);
                return;

            case 5:
                // Moves the camera to the sensor's stored position, then shows the pan page.
                sendPresetCommand(currentSensor.status);
                showPanControl();
                return;

            case 6:
                sendAddDevice(false);
                break;

            case 7:
                sendAddDevice(true);
                break;

            case 8:
                sendPairingCommand(currentSensor.type);
                return;

            case 9:
            case 10:
            case 11:
            case 12:
                // The arrows up, down, left and right move the camera one step (PTZ 1 to 4).
                if (activeDevice != null) {
                    activeDevice.sendPtzStep(action - 8, 1);
                }
                return;

            case 13:
                if (resetAndSaveSensor() > 0)
                    Toast.makeText(appContext, R.string.panControlResetSuccess, Toast.LENGTH_SHORT).show();
                break;

            case 14:
                // Stores the slot id as the sensor's position before saving; id 5 gives status 5.
                // Execution then runs on into case 15.
                currentSensor.status = (byte) currentSensor.id;
                if (sendAddDevice(true) > 0)
                    Toast.makeText(appContext, getText(R.string.tips_save8), Toast.LENGTH_SHORT).show();
                // fall through
            case 15:
                stopStreaming();
                break;

            default:
                return;
        }
        // Re-requests the list so the list page reflects the change just sent.
        startConnectTimeout();
    }

    protected void showErrorDialog(CharSequence title, String msg) {
        // Cancelling the timer first keeps the timeout from switching pages behind the dialog.
        cancelConnectTimeout();
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ButtonTextProvider.toButtonText(getText(R.string.btn_ok)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    @Override
    public void onTileReady(int w, Object obj, int h, int type) {
        // w becomes the message code and h and type go into arg1 and arg2, which the handler never
        // reads; no data bundle is attached.
        Message message = eventHandler.obtainMessage();
        message.what = w;
        message.arg1 = h;
        message.arg2 = type;
        message.obj = obj;
        eventHandler.sendMessage(message);
    }

    @Override
    public void onTileFailed(int i, Object o, int i1, int i2) {

    }

    @Override
    public void onDataReceived(int what, Object obj, byte[] data) {

        // Copies the code, source object and payload into a Message so the payload is handled on
        // the handler's thread.
        Message message = eventHandler.obtainMessage();
        message.what = what;
        message.obj = obj;

        if (data != null) {
            Bundle bumdle = new Bundle();
            bumdle.putByteArray("data", data);
            message.setData(bumdle);
        }

        eventHandler.sendMessage(message);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object o) {
        if (panControlFragment != null) panControlFragment.isAdded();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sensor_main);
        appContext = this;

        container = this.findViewById(R.id.sensor_setup_container);
        backButton = this.findViewById(R.id.sensor_setup_back);
        cancelButton = this.findViewById(R.id.sensor_setup_cancel);
        titleView = this.findViewById(R.id.sensor_setup_page_title);

        cancelButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(backClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        fragmentManager = getSupportFragmentManager();

        int camIndex = getIntent().getIntExtra("P2PDev_index", -1);

        if (camIndex != -1) {
            activeDevice = CameraRegistry.getCameraAt(camIndex);
            // Listening before the list request, so a quick reply is not lost before onResume.
            activeDevice.addMessageListener(this);
            startConnectTimeout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activeDevice != null) {
            // Detaches this activity from the device while paused; onResume attaches it again.
            activeDevice.removeEventListener(this);
            activeDevice.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activeDevice != null) {
            activeDevice.addAVListener(this);
            activeDevice.addMessageListener(this);
        }
    }

}

/*
 * Handles taps on the advanced settings list by turning each child item's numeric tag into an
 * action: a dialog built here, or a separate settings activity. Every value shown comes from the
 * host activity, mostly from its deviceSettings object and its option arrays. Activities are
 * started for a result with a request code, so their answers return to the host and not to this
 * class. OK and confirm actions go to listener objects that are given this handler. The one piece
 * of state kept here, selectedIndex, holds the choice in the in-place list dialog while that
 * dialog is open.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import camera.protocol.ImageSettings;
import camera.protocol.WlanStatus;
import app.device.CameraRegistry;
import app.cloudauth.CloudWebController;
import app.common.cloud.IpAddressValidator;
import app.stream.StreamConfig;

import com.lorsatec.view.PasswordChangeDialog;
import com.lorsatec.view.SingleChoiceAdapter;
import com.lorsatec.view.TipsDialogBuilder;
import com.kyleduo.switchbutton.SwitchButton;
import com.velvalia.optex.ActivityOptexDIList;
import com.velvalia.sensor.FragmentActivitySensorSetup;
import com.velvalia.wizard.FragmentActivityWizard;
import com.zenrelin.wizard.AdvGuideStorageActivity;
import com.zenrelin.wizard.CloudSettingWeb;

import java.util.ArrayList;
import java.util.List;

import jp.co.optex.optexvision.R;

/**
 * The listener set on the host's expandable list. It keeps no settings of its own and reads and
 * writes everything through the host, so it must be built with a live activity.
 */
class AdvancedSettingClickHandler implements ExpandableListView.OnChildClickListener {
    /**
     * The activity that owns the list. Its context, strings, settings model, option arrays and
     * request-code results are all used through this reference.
     */
    final ActivitySettingAdvanced host;
    /**
     * The current choice in the dialog opened by showChimeToneDialog. It is seeded when that
     * dialog opens and is shared with the listeners that receive this handler, so opening another
     * such dialog overwrites it.
     */
    int selectedIndex;

    AdvancedSettingClickHandler(ActivitySettingAdvanced activity) {
        host = activity;
    }

    /**
     * The checked row is found by passing the stored siren duration to
     * host.findSirenDurationIndex, not by using that value as a position. The volume dialog below
     * differs here and uses its stored index directly.
     */
    private void showSirenDuringDialog() {
        // The item listener is null, so tapping a row only moves the radio check. The choice is
        // acted on only when OK is pressed, through the listener that gets this handler.
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_menu_more)
                .setTitle(R.string.txtSirenDuring)
                .setSingleChoiceItems(host.sirenDurationOptions, host.findSirenDurationIndex(host.sirenDurationIndex), null)
                .setPositiveButton(host.getText(R.string.btn_ok), new ValueSelectListener(this))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    // The cancel listener is empty because AlertDialog dismisses itself after any
                    // button press, so no work is needed to discard the selection. The other
                    // dialogs in this class rely on the same behaviour.
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * Unlike the duration dialog, the checked row here is host.sirenVolumeIndex used directly as a
     * list position, so it must lie within sirenVolumeOptions (or be -1, which checks no row).
     */
    private void showSirenVolumeDialog() {
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_menu_more)
                .setTitle(R.string.txtSirenVolome)
                .setSingleChoiceItems(host.sirenVolumeOptions, host.sirenVolumeIndex, null)
                .setPositiveButton(host.getText(R.string.btn_ok), new IndexSelectListener(this))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * Fills a custom information layout from one of two sources. New devices read getDeviceInfo(),
     * which may be null, and never supply a custom string. Older devices read getRemoteInfo() and
     * getDeviceCustom() without a null check.
     */
    private void showDeviceInfoDialog() {
        String model = null, custom = null, mcuVersion = null;
        // The dialog is created before the view is inflated so that the dialog's own inflater is
        // used. The view is then attached with setView before it is shown.
        final AlertDialog dialog = new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.advancedsetting_device_information, null);
        dialog.setView(view);
        TextView version = view.findViewById(R.id.txtDeviceVersion);
        TextView total = view.findViewById(R.id.txtStorageTotalSize);
        TextView free = view.findViewById(R.id.txtStorageFreeSize);
        TextView ok = view.findViewById(R.id.txtOK);

        TextView tvModel = view.findViewById(R.id.txtDeviceModel);
        TextView tvCustom = view.findViewById(R.id.txtDeviceCustom);
        TextView tvMcu = view.findViewById(R.id.txtMcuVersion);

        TextView tvIp = view.findViewById(R.id.txtIpAddress);
        TextView tvMac = view.findViewById(R.id.txtMacAddress);
        TextView tvRssi = view.findViewById(R.id.txtRssi);

        // For a new device whose info is null, no text is set at all, model and mcuVersion stay
        // null, and so the MCU row ends up hidden below.
        if (host.isNewDevice) {
            if (host.deviceSettings.getDeviceInfo() != null) {
                version.setText(host.deviceSettings.getDeviceInfo().getFirmwareVersion());
                total.setText(host.deviceSettings.getDeviceInfo().getTotalSize());
                free.setText(host.deviceSettings.getDeviceInfo().getFreeSize());
                model = host.deviceSettings.getDeviceInfo().getModel();
                mcuVersion = host.deviceSettings.getDeviceInfo().getMcuVersion();
            }
        } else {
            version.setText(host.deviceSettings.getRemoteInfo().getFirmwareVersion());
            total.setText(host.deviceSettings.getRemoteInfo().getTotalSize());
            free.setText(host.deviceSettings.getRemoteInfo().getFreeSize());
            custom = host.deviceSettings.getDeviceCustom();
            model = host.deviceSettings.getRemoteInfo().getDeviceModel();
            mcuVersion = host.deviceSettings.getRemoteInfo().getMcuVersion();
        }
        // Empty or null model strings leave whatever text the layout already gives the label.
        if (model != null && model.length() > 0) tvModel.setText(model);
        // The custom string is put in parentheses only when the model label already shows text.
        // For example, a model of "A1" and a custom of "B" show "A1" and "(B)"; with no model
        // text, "B" is shown bare. The check reads the label itself, so text supplied by the
        // layout also counts.
        if (custom != null && custom.length() > 0) {
            if (tvModel.getText().toString().length() > 0)
                custom = "(" + custom + ")";
            tvCustom.setText(custom);
        }
        // The whole MCU row is shown or hidden, not just its value, so devices that report no MCU
        // version show no empty line.
        if (mcuVersion != null && mcuVersion.length() > 0) {
            tvMcu.setText(mcuVersion);
            view.findViewById(R.id.advancedInfoMcuVersion).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.advancedInfoMcuVersion).setVisibility(View.GONE);
        }

        // A null network status hides the entire network block. Otherwise IP, MAC and RSSI are
        // copied as given, with no check on each value.
        WlanStatus wlanStatus = host.deviceSettings.getNetworkStatus();
        if (wlanStatus == null) {
            view.findViewById(R.id.layout_adv_ext_network_info).setVisibility(View.GONE);
        } else {
            tvIp.setText(wlanStatus.getIp());
            tvMac.setText(wlanStatus.getMac());
            tvRssi.setText(wlanStatus.getRssiDbm());
        }

        // The layout supplies its own OK label instead of dialog buttons, so it must dismiss the
        // dialog itself. This is why the dialog reference is final.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Offers two actions, save and load, with the first preselected. Which one runs is decided by
     * the OK listener from the checked position (0 for save, 1 for load).
     */
    private void showProfileDialog() {
        String[] profileOptions = new String[]{
                host.getString(R.string.btn_save),
                host.getString(R.string.btn_load)
        };
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(R.drawable.i9profile_setting)
                .setTitle(host.getText(R.string.txtProfile))
                .setSingleChoiceItems(profileOptions, 0, null)
                .setPositiveButton(host.getText(R.string.btn_ok), new ActionSelectListener(this))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * Builds a confirmation dialog. The OK listener is given both this handler and the created
     * dialog, so it can close the dialog after acting. Cancel only dismisses.
     */
    private void showMessageDialog(CharSequence title, CharSequence message) {
        final TipsDialogBuilder builder = new TipsDialogBuilder(host.context, message);
        builder.showTitle(title);
        // create() must come before the buttons are wired because both button listeners need the
        // dialog instance they will dismiss.
        final android.app.AlertDialog dialog = builder.create();
        builder.setOkButton(new MessageDialogClickListener(this, dialog));
        builder.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A shared single-choice list dialog, used for power saving, frame rate, recording cycle, door
     * bell sound and, in live mode, for video quality, environment and brightness. actionId is the
     * tapped item's tag, passed to the OK listener so that it knows which setting to apply.
     */
    private void showChimeToneDialog(int titleId, int actionId, int selectedIndex, String[] options) {
        // Stored before the adapter and listeners are built, because the adapter's selection is
        // seeded from this field a few lines below.
        this.selectedIndex = selectedIndex;
        // Built with the host activity itself as context, while the other dialogs here use
        // host.context.
        final AlertDialog dialog = new AlertDialog.Builder(host, AlertDialog.THEME_HOLO_LIGHT).create();
        final SingleChoiceAdapter adapter = new SingleChoiceAdapter(
                host.context,
                dialog.getLayoutInflater(),
                options
        );

        final View view = dialog.getLayoutInflater().inflate(R.layout.di_chime_tone_dialog, null);
        // Made non-cancelable so that back or an outside tap cannot close it; only the layout's OK
        // and Cancel views end it.
        dialog.setCancelable(false);
        dialog.setView(view);
        // The layout is shared with an unlock chime dialog. The unlock section and the test button
        // are hidden so that only the title, list and OK/Cancel remain.
        view.findViewById(R.id.diChimeUnlockLayout).setVisibility(View.GONE);
        view.findViewById(R.id.diChimeBtnTest).setVisibility(View.GONE);

        TextView diChime_title = view.findViewById(R.id.diChimeTitle);
        final TextView diChime_ok = view.findViewById(R.id.diChimeBtnOk);
        final TextView diChime_cancel = view.findViewById(R.id.diChimeBtnCancel);
        ListView diChime_list = view.findViewById(R.id.diChimeListView);

        diChime_title.setText(host.getString(titleId));

        View.OnClickListener listener_ok = new ModeClickListener(this, dialog, actionId);
        View.OnClickListener listener_cancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        // The row-click listener gets the adapter as well as this handler, so a tap can move the
        // adapter's radio mark along with the shared selection.
        ItemChangeListener listener_item = new ItemChangeListener(this, adapter);

        diChime_ok.setOnClickListener(listener_ok);
        diChime_cancel.setOnClickListener(listener_cancel);
        // A selectedIndex outside the options array marks no radio at first. OK then acts on
        // whatever selectedIndex holds.
        adapter.setSelectedPosition(this.selectedIndex);
        adapter.setRadioVisible(true);
        adapter.setOnItemClickListener(listener_item);

        diChime_list.setAdapter(adapter);
        diChime_list.setVisibility(View.VISIBLE);
        dialog.show();

    }

    /**
     * A negative sunrise result from the settings model is treated as a failed sunrise/sunset
     * lookup. Zero or any positive value shows the generic saved tip instead.
     */
    private void showSunTimeTip() {
        if (host.deviceSettings.getSunriseResult() < 0) {
            Toast.makeText(host.context, R.string.tips_get_sunrise_sunset_failed,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(host.context, R.string.tips_save7, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the other device screens, the index is looked up from host.camera in CameraRegistry
     * instead of taken from host.cameraIndex. Request code 15 is the code the result returns
     * under.
     */
    private void openDeviceList() {
        Intent intent = new Intent();
        intent.putExtra("P2PDev_index", CameraRegistry.indexOfCamera(host.camera));
        intent.setClass(host.context, ActivityOptexDIList.class);
        host.startActivityForResult(intent, 15);
    }

    /**
     * Brightness, environment, flip and, outside live mode, video quality all use the same generic
     * item-picker activity. A title, the option array and the current index are passed under
     * shared keys, and each setting gets its own request code so the host can tell the results
     * apart.
     */
    private void openVideoBrightnessSetting() {
        Intent intent = new Intent(host, ActivityFunctionItems.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", host.getString(R.string.txtVideoBrightness));
        bundle.putStringArray("FunctionItems", host.brightnessOptions);
        bundle.putInt("SelectedItem", host.deviceSettings.getVideoBrightness());
        intent.putExtras(bundle);
        host.startActivityForResult(intent, 5);
    }

    /**
     * Prefills the edit field with the current camera name. The OK listener gets both the inflated
     * view and the field, so it reads the typed text only after confirmation; cancel leaves the
     * name unchanged.
     */
    private void showCamNameDialog() {
        View view1 = LayoutInflater.from(host.context).inflate(R.layout.advancedsetting_cam_name, null);
        final EditText name = view1.findViewById(R.id.edtCamName);
        name.setText(host.deviceSettings.getCameraName());
        AlertDialog.Builder builder = new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(host.getText(R.string.cam_name));
        builder.setView(view1);
        builder.setPositiveButton(host.getText(R.string.btn_ok), new ConfirmEditListener(this, view1, name));
        builder.setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * A cloud dialog for devices that are not new. It shows the cloud status and limit text, a
     * bind or unbind button, a device spinner and an overwrite switch, all set from the host's
     * cached cloud data.
     */
    private void showCloudDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .create();
        final LayoutInflater inflater = dialog.getLayoutInflater();
        View customView = inflater.inflate(R.layout.advancedsetting_cloud, null);

        dialog.setView(customView);

        final TextView cloudName = customView.findViewById(R.id.settingAdvancedCloudName);
        final TextView cloudUsers = customView.findViewById(R.id.settingAdvancedCloudLimit);
        final TextView cloudOverwriteStatus = customView.findViewById(R.id.CloudStorageOverwriteStatus);
        final Button cloudLinkBtn = customView.findViewById(R.id.settingAdvancedCloudLinkBtn);
        final LinearLayout layoutCloudDetail = customView.findViewById(R.id.linoutCloudDetail);
        final Spinner spinner = customView.findViewById(R.id.settingAdvancedCloudSpinner);
        final SwitchButton imgCloudOverwrite = customView.findViewById(R.id.CheckCloudStorageOverwrite);

        // Empty status or limit strings leave the layout's default text in place. The null checks
        // allow layouts that lack these views.
        if (cloudName != null && host.cloudStatus.length() > 0)
            cloudName.setText(host.cloudStatus);
        if (cloudUsers != null && host.cloudLimit.length() > 0)
            cloudUsers.setText(host.cloudLimit);

        // A device counts as bound when its bind count is above zero. For example, a count of 0
        // hides the detail block and shows the blue binding button, while a count of 1 or more
        // shows the details with the white unbind button.
        boolean isBind = host.deviceSettings.getCloudDevice().getBindCount() > 0;

        if (isBind) {
            layoutCloudDetail.setVisibility(View.VISIBLE);
            cloudLinkBtn.setText(host.getResources().getString(R.string.btnCloudUnbind));
            cloudLinkBtn.setBackground(host.getDrawable(R.drawable.btn_selor_white));
        } else {
            layoutCloudDetail.setVisibility(View.GONE);
            cloudLinkBtn.setText(host.getResources().getString(R.string.btnCloudBinding));
            cloudLinkBtn.setBackground(host.getDrawable(R.drawable.btn_selor_blue));
        }

        // The spinner lists the cloud device's names with the standard Android spinner row and
        // dropdown layouts.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(host.context, android.R.layout.simple_spinner_item, host.deviceSettings.getCloudDevice().getNames());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // The saved cloud index is applied only when host.deviceOptions exists and has more
        // entries than that index. Otherwise the spinner keeps its default first row.
        if (host.deviceOptions != null && host.deviceOptions.length > host.deviceSettings.getCloudSelectedIndex())
            spinner.setSelection(host.deviceSettings.getCloudSelectedIndex());

        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

        // The bind/unbind listener gets the dialog so that it can close it as part of its action.
        cloudLinkBtn.setOnClickListener(new CloudServerListener(this, dialog));

        // The overwrite listener gets the status label, so switching can update the text beside
        // the switch. The stored overwrite flag is then applied to the switch.
        imgCloudOverwrite.setOnCheckedChangeListener(new UnlockCheckedListener(this, cloudOverwriteStatus));
        imgCloudOverwrite.setChecked(host.deviceSettings.isCloudOverwrite());

        dialog.show();
    }

    private void openEnvironmentSetting() {
        Intent intent = new Intent(host, ActivityFunctionItems.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", host.getString(R.string.txtEnvironment));
        bundle.putStringArray("FunctionItems", host.environmentOptions);
        bundle.putInt("SelectedItem", host.deviceSettings.getEnvironment());
        intent.putExtras(bundle);
        host.startActivityForResult(intent, 4);
    }

    private void openVideoFlipSetting() {
        Intent intent = new Intent(host, ActivityFunctionItems.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", host.getString(R.string.txtVideoFlip));
        bundle.putStringArray("FunctionItems", host.flipOptions);
        bundle.putInt("SelectedItem", host.deviceSettings.getVideoFlip());
        intent.putExtras(bundle);
        host.startActivityForResult(intent, 3);
    }

    /**
     * The password dialog is kept in host.spareDialog, so the host holds the one reference to the
     * dialog that is showing. The callback gets actionId, so it knows which password the entered
     * values change.
     */
    private void showPasswordDialog(final int actionId) {
        final PasswordChangeDialog dialog = new PasswordChangeDialog(host.context, null);
        final String title;
        // 1001 changes the admin password, any other id the device password
        if (actionId == 1001) {
            title = host.getString(R.string.dialog_ModifyAdminPasswd);
        } else {
            title = host.getString(R.string.dialog_ModifyDevPasswd);
        }
        host.spareDialog = dialog.createDialog(title, actionId, false);
        dialog.setListener(new PasswordChangeCallback(this, actionId));
        host.spareDialog.show();
    }

    /**
     * The sensor setup screen receives only the device index. Any current values it needs are not
     * passed from here.
     */
    private void openSensorSetup() {
        Intent intent = new Intent(host, FragmentActivitySensorSetup.class);
        intent.putExtra("P2PDev_index", host.cameraIndex);
        host.startActivityForResult(intent, 11);
    }

    /**
     * The current timestamp values are added only when the settings model has a timestamp object,
     * and always together with "update" = true. Without one, the screen gets only the device
     * index.
     */
    private void openTimeStampSetting() {
        Intent intent = new Intent(host, ActivityTimeStamp.class);
        intent.putExtra("P2PDev_index", host.cameraIndex);
        if (host.deviceSettings.getTimeStamp() != null) {
            intent.putExtra("update", true);
            intent.putExtra("enable", host.deviceSettings.getTimeStamp().isEnabled());
            intent.putExtra("position", host.deviceSettings.getTimeStamp().getPosition());
            intent.putExtra("boardColor", host.deviceSettings.getTimeStamp().getColorBoard());
            intent.putExtra("fontColor", host.deviceSettings.getTimeStamp().getFontIndex());
            intent.putExtra("osdFormat", host.deviceSettings.getTimeStamp().getOsdFormat());
        }
        host.startActivityForResult(intent, 9);
    }

    /**
     * Passes the current time zone index and daylight-saving flag so the screen opens on the
     * device's present values. Request code 1 identifies its result.
     */
    private void openTimeZoneSetting() {
        Intent intent = new Intent(host, ActivityTimeZone.class);
        intent.putExtra("P2PDev_index", host.cameraIndex);
        intent.putExtra("index_TimeZone", host.deviceSettings.getTimeZoneIndex());
        intent.putExtra("daylight_saving", host.deviceSettings.isDaylightSaving());
        host.startActivityForResult(intent, 1);
    }

    private void openVideoQualitySetting() {
        Intent intent = new Intent(host, ActivityFunctionItems.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", host.getString(R.string.txtVideoQuality));
        bundle.putStringArray("FunctionItems", host.resolutionOptions);
        bundle.putInt("SelectedItem", host.deviceSettings.getVideoQuality());
        intent.putExtras(bundle);
        host.startActivityForResult(intent, 2);
    }

    /**
     * The title depends on the capability check: devices that support detect mode get the
     * detect-mode title, others the motion-detection title. The same activity and the same extras
     * are used either way, including day and night values and the software motion index.
     */
    private void openMotionDetectSetting() {
        String title = host.getString(host.capabilities.supportsDetectMode()
                ? R.string.txtDetectModeSetting : R.string.txtMotionDetectionSetting);
        Intent intent = new Intent(host, ActivityDetectMode.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putStringArray("FunctionItems", host.detectModeOptions);
        bundle.putInt("SelectedItem", host.deviceSettings.getDetectMode());
        bundle.putInt("SoftwareMotionIndex", host.capabilities.getSoftwareMotionIndex());
        bundle.putInt("para_sBarMotionDetectDay", host.deviceSettings.getMotionDetectDay());
        bundle.putInt("para_sBarMotionDetectNight", host.deviceSettings.getMotionDetectNight());
        intent.putExtras(bundle);
        host.startActivityForResult(intent, 6);
    }

    /**
     * The checked row is host.busyResult minus one. For example, a busyResult of 1 checks the
     * first melody, and 0 gives -1, which AlertDialog treats as no row checked.
     */
    private void showDoorChimeMelodyDialog() {
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_menu_more)
                .setTitle(R.string.txtDoorChimeMelody)
                .setSingleChoiceItems(host.doorChimeOptions, host.busyResult - 1, null)
                .setPositiveButton(host.getText(R.string.btn_ok), new NextTrackListener(this))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * One dialog for three duration settings, selected by the item tag.
     */
    private void showChimeDurationDialog(int type) {
        // 1508: external door chime, 1509: unlock 1, otherwise unlock 2
        int titleId;
        if (type == 1508) {
            titleId = R.string.txtExternalDoorChimeDuring;
        } else if (type == 1509) {
            titleId = R.string.txtUnlock1During;
        } else {
            titleId = R.string.txtUnlock2During;
        }

        // The preselected row comes from the image settings object. 1508 uses the preset index,
        // 1509 the level index, and any other type the gain index. For example, type 1509 opens
        // the unlock 1 title with unlock1Options and the level index checked.
        ImageSettings image = host.deviceSettings.getImageSettings();
        int defaultItem = type == 1508
                ? image.getPresetIndex()
                : (type == 1509 ? image.getLevelIndex() : image.getGainIndex());
        String[] options = type == 1508
                ? host.externalChimeOptions
                : (type == 1509 ? host.unlock1Options : host.unlock2Options);
        // The OK listener gets the type, so one listener class serves all three settings.
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_menu_more)
                .setTitle(titleId)
                .setSingleChoiceItems(options, defaultItem, null)
                .setPositiveButton(host.getText(R.string.btn_ok), new ChoiceDispatchListener(this, type))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * Offers the host's light mode options with the current light mode index checked. The chosen
     * mode is applied only by the OK listener.
     */
    private void showLightCtrlAutoDialog() {
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_menu_more)
                .setTitle(R.string.txtLightCtrlAuto)
                .setSingleChoiceItems(host.lightModeOptions, host.lightModeIndex, null)
                .setPositiveButton(host.getText(R.string.btn_ok), new ScheduleOptionListener(this))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * The checked row is the motion detection value from the settings model, used directly as a
     * position in motionDetectionOptions.
     */
    private void showMotionDetectionDialog() {
        new AlertDialog.Builder(host.context, AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(R.drawable.i18motion_detection)
                .setTitle(host.getText(R.string.txtMotionDetectionSetting))
                .setSingleChoiceItems(host.motionDetectionOptions, host.deviceSettings.getMotionDetection(), null)
                .setPositiveButton(host.getText(R.string.btn_ok), new ItemSelectListener(this))
                .setNegativeButton(host.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                })
                .show();
    }

    /**
     * The same mask activity also serves the private mask. Here mask_type 0 and the "motion_mask"
     * key are used with request code 8, while the private mask uses type 1, the "private_mask" key
     * and code 14. The mask data is sent only when the model has one, together with "update".
     */
    private void openMotionMaskSetting() {
        Intent intent = new Intent(host, ActivityMotionMask.class);
        intent.putExtra("P2PDev_index", host.cameraIndex);
        intent.putExtra("mask_type", 0);
        if (host.deviceSettings.getMotionMask() != null) {
            intent.putExtra("update", true);
            intent.putExtra("motion_mask", host.deviceSettings.getMotionMask().getMask());
        }
        host.startActivityForResult(intent, 8);
    }

    /**
     * The controller is fetched with the configured cloud domain, and hasOtp() decides between the
     * storage guide and a web login screen. Without a camera the method returns before giving the
     * controller any device details or starting either screen.
     */
    private void openCloudSetting() {
        CloudWebController controller = CloudWebController.getInstance(host.context, host.getString(R.string.config_cloud_server_domain));
        boolean authed = controller.hasOtp();
        if (host.camera == null) return;

        // The device id, name and code are set on the controller before either screen starts, so
        // both screens find the selected camera already in place.
        controller.setDeviceId(host.camera.getDeviceId());
        controller.setName(host.camera.getDeviceName());
        controller.setCode(host.camera.getCode());

        if (authed) {
            Intent intent = new Intent();
            intent.setClass(host.context, AdvGuideStorageActivity.class);
            intent.putExtras(new Bundle());           // Create an empty Bundle object
            host.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(host.context, CloudSettingWeb.class);

            Bundle bundle = new Bundle();
            bundle.putString("loadUrl", controller.getLoginUrl());
            bundle.putString("exitString", host.getString(R.string.exit_cloud_setting_login));
            intent.putExtras(bundle);

            host.startActivity(intent);
        }
    }

    /**
     * The private mask counterpart of openMotionMaskSetting, sharing its activity and device index
     * but using its own type, key and request code.
     */
    private void openPrivateMaskSetting() {
        Intent intent = new Intent(host, ActivityMotionMask.class);
        intent.putExtra("P2PDev_index", host.cameraIndex);
        intent.putExtra("mask_type", 1);
        if (host.deviceSettings.getPrivateMask() != null) {
            intent.putExtra("update", true);
            intent.putExtra("private_mask", host.deviceSettings.getPrivateMask().getMaskData());
        }
        host.startActivityForResult(intent, 14);
    }

    /**
     * Finds the tapped child through the host's menu groups and dispatches on its checkTag, not on
     * the list position, so reordering the menu does not change behaviour. Tags that match no case
     * do nothing, and the click is still consumed because true is always returned.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SettingGroup group = host.menuGroups.get(groupPosition);
        int itemId = group.items.get(childPosition).checkTag;
        switch (itemId) {
            case 1001:
                showPasswordDialog(1001);
                break;
            case 1002:
                showPasswordDialog(1002);
                break;
            case 1012:
                showCamNameDialog();
                break;
            case 1401:
                showProfileDialog();
                break;
            case 1900:
                openDeviceList();
                break;
            case 1702:
                // The power saving item opens the in-place list dialog with the host's own stored
                // index and options.
                showChimeToneDialog(R.string.txtPowerSavingMode, itemId,
                        host.powerSavingIndex, host.powerSavingOptions);
                break;
            case 1006:
                showSunTimeTip();
                break;
            case 1008:
                // For a new device, the device's Wi-Fi status string is parsed by the wizard
                // helpers into an SSID and a signal level, with "%" added to the level. For
                // example, a parsed level of 80 shows "80%". The dialog also gets the saved
                // phone-side password for that SSID and the device's own password. A null
                // WifiManager skips the dialog.
                if (host.isNewDevice) {
                    WifiManager wifiMgr = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiMgr == null) break;
                    String wifiInfo = host.deviceSettings.getDeviceInfo().getWifiStatus();
                    String signal = FragmentActivityWizard.parseSignalLevel(wifiInfo) + "%";
                    String ssid = FragmentActivityWizard.parseSsid(wifiInfo);
                    host.showSetWifiDialog(ssid, signal, FragmentActivityWizard.getWifiPassword(ssid), host.deviceSettings.getDeviceInfo().getPassword());
                } else if (ActivitySettingAdvanced.wifiNetworks.size() > 0) {
                    host.showWifiListDialog();
                }
                break;
            case 1007:
                openTimeZoneSetting();
                break;
            case 1009:
                openTimeStampSetting();
                break;
            case 1010:
                host.showEmailSettingsDialog();
                break;
            case 1100: {
                showChimeToneDialog(R.string.txtVideoFrameRate, itemId,
                        host.frameRateIndex, host.frameRateOptions);
                break;
            }
            case 1101: {
                // ActivityMain.sLiveMode decides how the quality, environment and brightness items
                // are edited: in live mode through the in-place list dialog, otherwise through the
                // separate item-picker activity. Both use the same current value and option array.
                if (ActivityMain.sLiveMode) {
                    showChimeToneDialog(R.string.txtVideoQuality, itemId,
                            host.deviceSettings.getVideoQuality(), host.resolutionOptions);
                } else {
                    openVideoQualitySetting();
                }
                break;
            }
            case 1104: {
                openVideoFlipSetting();
                break;
            }
            case 1102: {
                if (ActivityMain.sLiveMode) {
                    showChimeToneDialog(R.string.txtEnvironment, itemId,
                            host.deviceSettings.getEnvironment(), host.environmentOptions);
                } else {
                    openEnvironmentSetting();
                }
                break;
            }
            case 1103: {
                if (ActivityMain.sLiveMode) {
                    showChimeToneDialog(R.string.txtVideoBrightness, itemId,
                            host.deviceSettings.getVideoBrightness(), host.brightnessOptions);
                } else {
                    openVideoBrightnessSetting();
                }
                break;
            }
            case 1106: {
                showChimeToneDialog(R.string.txtVideoRecCycleTime, itemId,
                        host.recCycleIndex, host.recCycleOptions);
                break;
            }
            case 1105: {
                openPrivateMaskSetting();
                break;
            }
            case 1203: {
                openMotionDetectSetting();
                break;
            }
            case 1204: {
                showMotionDetectionDialog();
                break;
            }
            case 1003: {
                openSensorSetup();
                break;
            }
            case 1205: {
                openMotionMaskSetting();
                break;
            }
            // Formatting the SD card goes through a confirmation dialog. Only its OK listener
            // acts, so nothing happens on cancel.
            case 1301: {
                showMessageDialog(host.getString(R.string.tips),
                        host.getString(R.string.tips_format_sdcard_confirm));
                break;
            }
            case 1406: {
                // ignore repeated clicks while the timer is still running
                if (host.logTimer != null) break;
                // The progress is reset and the item text cleared before the timer starts, so the
                // summary does not show a stale value. The timer is kept on the host, where the
                // check above finds it; this method never clears it again.
                host.deviceSettings.resetProgress();
                host.updateItemText(1406, host.emptySummary);
                host.logTimer = new LogTimeoutTimer(this, 6000L, 100L);
                host.logTimer.start();
                break;
            }
            // New devices go through checkOrUpdateFirmware; older ones only refresh their version
            // info.
            case 1404: {
                if (host.isNewDevice) {
                    host.checkOrUpdateFirmware();
                } else {
                    host.refreshVersionInfo();
                }
                break;
            }
            case 1407: {
                if (host.isNewDevice) {
                    host.checkOrUpdateFirmware();
                } else if (host.deviceSettings.getRemoteInfo().isUpToDate()) {
                    host.refreshVersionInfo();
                } else {
                    host.firmwareCheckDialog = new LoadingDialog(host.context, 10,
                            Integer.valueOf(R.string.tips_checking_for_updates));
                    host.firmwareCheckDialog.setCancelable(false);
                    host.firmwareCheckDialog.setCallback(new FirmwareUpdateCallback(this));
                    int result = host.deviceSettings.getFirmwareCheckResult();
                    Log.d(ActivitySettingAdvanced.TAG, "onChildClick: checkFirmware: " + result);
                }
                break;
            }
            case 1402:
                showDeviceInfoDialog();
                break;
            case 1408: {
                // Opens the firmware licenses page, passing the title and the configured URL. The
                // final true is handed through to ActivityOpenSourceLicenses.start unchanged.
                Activity licenseActivity = host;
                ActivityOpenSourceLicenses.start(licenseActivity, licenseActivity.getString(R.string.optOpenSourceLicenses), host.getString(R.string.cfg_url_open_source_licenses_fw), true);
                break;
            }
            // Cloud settings are chosen by device generation: new devices go to the web or guide
            // flow, older ones get the in-place cloud dialog.
            case 1004: {
                if (host.isNewDevice) {
                    openCloudSetting();
                } else {
                    showCloudDialog();
                }
                break;
            }
            // All three duration tags share one dialog, which tells them apart by the tag passed
            // in.
            case 1508:
            case 1509:
            case 1510:
                showChimeDurationDialog(itemId);
                break;
            case 1511:
                showDoorChimeMelodyDialog();
                break;
            case 1601:
                showLightCtrlAutoDialog();
                break;
            case 1503:
                showSirenVolumeDialog();
                break;
            case 1504:
                showSirenDuringDialog();
                break;
            // These two tags map directly onto the camera's disableOption and enableOption calls,
            // with no dialog and no refresh of the item text here.
            case 1501:
                host.camera.disableOption();
                break;
            case 1502:
                host.camera.enableOption();
                break;
            case 1505:
                showChimeToneDialog(R.string.txtDoorBellSound, itemId,
                        host.deviceSettings.getDoorBellIndex(), host.doorBellOptions);
                break;
            case 2102: {
                // The RTSP network item is ignored unless the stream config and its transport
                // endpoint both exist. The dialog opens from the endpoint's current TCP flag and
                // host.
                StreamConfig config = host.deviceSettings.getStreamConfig();
                if (config == null) break;

                StreamConfig.Endpoint external = config.getTransport();
                if (external == null) break;
                RtspNetworkDialog dialog = new RtspNetworkDialog(
                        host.getString(R.string.title_rtsp_network_setting),
                        external.isTcp(),
                        external.getHost());
                dialog.setCancelable(false);
                dialog.setNegativeButton(host.getString(R.string.btn_cancel), null);
                // When the dialog's DHCP option is selected, only the endpoint's TCP flag is set.
                // Otherwise the typed address must pass IpAddressValidator before it is stored. An
                // invalid address shows a toast and returns before dismiss, so the dialog stays
                // open for correction.
                dialog.setPositiveButton(host.getString(R.string.btn_ok), (v1, view) -> {
                    if (dialog.isUseDhcp()) {
                        external.setTcp(true);
                    } else {
                        String updatedIp = dialog.getIpAddress();
                        if (!IpAddressValidator.isValid(updatedIp)) {
                            Toast.makeText(host.context, R.string.tip_err_ip_address_is_invalid, Toast.LENGTH_LONG).show();
                            return;
                        }
                        external.setHost(updatedIp);
                        external.setTcp(false);
                    }

                    v1.dismiss();
                });
                dialog.show(host.getSupportFragmentManager(), "");
                break;
            }
            case 2103: {
                StreamConfig config1 = host.deviceSettings.getStreamConfig();
                // A negative port is taken to mean the device reports none, so the item does
                // nothing. Otherwise the current port is prefilled as text in a number-only field.
                if (config1 == null || config1.getPort() < 0) break;

                EditContentDialog dialog = new EditContentDialog(
                        host.getString(R.string.title_rtsp_port),
                        host.getString(R.string.tip_rtsp_port),
                        "" + config1.getPort(),
                        EditContentDialog.InputType.NUMBER);
                dialog.setCancelable(false);
                dialog.setAutoFocus(true);
                dialog.setNegativeButton(host.getString(R.string.btn_cancel), null);
                dialog.setPositiveButton(host.getString(R.string.btn_ok), (v1, view) -> {
                    // The value is stored, shown on the item and the dialog closed only if
                    // StreamConfig.isAllowedPort accepts it. A rejected port shows a toast and
                    // keeps the dialog open. The config is fetched again here, so the write goes
                    // to whatever object the model holds when OK is pressed.
                    int port = dialog.getInputInt();
                    if (StreamConfig.isAllowedPort(port)) {
                        host.deviceSettings.getStreamConfig().setPort(port);
                        host.setItemTextOnUi(2103, "" + port);
                        v1.dismiss();
                    } else {
                        Toast.makeText(host.context, R.string.tip_err_rtsp_port, Toast.LENGTH_LONG).show();
                    }
                });
                dialog.show(host.getSupportFragmentManager(), "");
                break;
            }
            case 2104: {
                StreamConfig config2 = host.deviceSettings.getStreamConfig();
                // The URL list is built only when presets exist. Each preset's value becomes the
                // row title and its name the tip, and the first row is preselected.
                if (config2 == null || config2.getPresets().isEmpty()) break;

                List<OptionDialog.OptionItem> items = new ArrayList<>();
                for (StreamConfig.StreamPreset preset : config2.getPresets()) {
                    OptionDialog.OptionItem option = new OptionDialog.OptionItem();
                    option.title = preset.getValue();
                    option.tip = preset.getName();
                    items.add(option);
                }

                OptionDialog dialog = new OptionDialog(
                        host.getString(R.string.title_rtsp_url),
                        items, 0);
                // The positive button copies the selected row's title, which is the preset value,
                // to the clipboard as plain text with an empty label. No negative button is set on
                // this dialog.
                dialog.setPositiveButton(host.getString(R.string.btn_copy_to_clipboard), (v1, view) -> {
                    String url = dialog.getSelectedOption().title;
                    ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", url);
                    clipboard.setPrimaryClip(clip);

                    v1.dismiss();
                    Toast.makeText(host.context, R.string.tip_rtsp_url_copyed, Toast.LENGTH_SHORT).show();
                });
                dialog.show(host.getSupportFragmentManager(), "");
                break;
            }
            case 2105: {
                StreamConfig config3 = host.deviceSettings.getStreamConfig();
                // A null secure flag makes the item do nothing. rtspAuthOptions and
                // rtspAuthTipOptions are read as parallel arrays, so the tip array must be at
                // least as long as the option array.
                if (config3 == null || config3.getSecure() == null) break;

                List<OptionDialog.OptionItem> items = new ArrayList<>();
                for (int i = 0; i < host.rtspAuthOptions.length; ++i) {
                    OptionDialog.OptionItem option = new OptionDialog.OptionItem();
                    option.position = i;
                    option.title = host.rtspAuthOptions[i];
                    option.subtitleHtml = host.rtspAuthTipOptions[i];
                    items.add(option);
                }
                // Position 1 means authentication on, both when preselecting and when saving. For
                // example, a secure flag of true checks row 1, and confirming row 0 then stores
                // false and shows row 0's title on the item.
                int selectedIdx = config3.getSecure() ? 1 : 0;
                OptionDialog dialog = new OptionDialog(
                        host.getString(R.string.title_rtsp_authentication),
                        items, selectedIdx);
                dialog.setNegativeButton(host.getString(R.string.btn_cancel), null);
                dialog.setPositiveButton(host.getString(R.string.btn_ok), (v1, view) -> {
                    OptionDialog.OptionItem option = dialog.getSelectedOption();
                    host.deviceSettings.getStreamConfig().setSecure(option.position == 1);
                    host.setItemTextOnUi(2105, option.title);
                    v1.dismiss();
                });
                dialog.show(host.getSupportFragmentManager(), "");
                break;
            }
        }

        return true;
    }
}

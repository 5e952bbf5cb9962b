/*
 * Shows a fullscreen terms and privacy screen in two modes. In agree mode, for first use, the user
 * accepts; in menu mode, for settings, the button deletes consent for a device. Tapping the terms
 * text replaces the screen with a policy view holding a web view of a localized asset page, and
 * leaving that view rebuilds the main screen with the stored mode and device id. The dialog field
 * always points to the last screen built, and the lambdas read it when they run. Results go to the
 * TermsListener.
 */
package com.lorsatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cloudauth.DialogHelper;
import app.device.cloudauth.ScrollWebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.optex.optexvision.R;

public class TermsDialog {

    private AlertDialog dialog;
    private final Context context;
    private boolean agreeEnabled;
    private TermsListener listener;
    private boolean fromSettings;
    /**
     * This device id is shown on screen and later passed to onRevoke; buildDialog overwrites it,
     * so showAgreeDialog and showSettingsDialog set it to null.
     */
    private String deviceId = "";

    public TermsDialog(Context context, boolean agreeEnabled, TermsListener listener) {
        this.context = context;
        this.agreeEnabled = agreeEnabled;
        this.listener = listener;
    }

    /**
     * Appends the default language code and ".html", then returns that URL if any asset name in
     * the asset root occurs inside it; otherwise it returns the "en" page. For language "fr" the
     * candidate ends in "_fr.html", and it is used if a root asset with that name exists. An error
     * while listing assets also falls back to "en".
     */
    private String localizeUrl(String url) {
        String loc = Locale.getDefault().getLanguage();
        String translatedUrl = url + loc.toLowerCase() + ".html";

        try {
            AssetManager assets = context.getResources().getAssets();
            String[] locAssets = assets.list("");
            List<String> assetList = Arrays.asList(locAssets);
            Object[] langsArray = assetList.toArray();
            for (Object loca : langsArray) {
                if (translatedUrl.contains((CharSequence) loca))
                    return translatedUrl;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return url + "en.html";
    }

    private String getTermsUrl() {
        return localizeUrl("file:///android_asset/optex_vision_terms_and_conditions_privacy_statment_");
    }

    /**
     * Built on the current dialog's window context. OK closes it and opens the revoke dialog;
     * Cancel only closes it.
     */
    private void showDeleteConfirm() {
        TipsDialogBuilder tipsDialogBuilder = new TipsDialogBuilder(dialog.getWindow().getContext(), context.getString(R.string.tips_del2));
        final AlertDialog deleteDialog = tipsDialogBuilder.create();
        tipsDialogBuilder.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                showRevokeDialog();
            }
        });
        tipsDialogBuilder.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Every call overwrites fromSettings and deviceId, including the rebuilds from the policy
     * view, which pass the stored deviceId back. showRevokeDialog reads deviceId later.
     */
    private AlertDialog buildDialog(boolean menu, String PICloudGDPR) {
        this.fromSettings = menu;
        this.deviceId = PICloudGDPR;

        // Reassigns the shared dialog field; the click handlers below read the field at click
        // time.
        dialog = DialogHelper.showFullscreenDialog(context, R.layout.tems_and_conditions_menu);
        dialog.setCanceledOnTouchOutside(false);
        // Touches outside do not cancel the dialog; any other cancel reports onCancelled.
        dialog.setOnCancelListener(d -> listener.onCancelled());

        final TextView terms = dialog.findViewById(R.id.textViewTerms);
        final TextView agree = dialog.findViewById(R.id.agreeButton);
        TextView deviceIdTextView = dialog.findViewById(R.id.gdpr_dev_id);

        // With no device id, the text view keeps its layout text.
        if (deviceIdTextView != null && PICloudGDPR != null) {
            deviceIdTextView.setText(PICloudGDPR);
        }

        dialog.findViewById(R.id.topActionBar).setVisibility(menu ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the space of the remove control in agree mode.
        dialog.findViewById(R.id.privacyRemove).setVisibility(menu ? View.VISIBLE : View.INVISIBLE);
        terms.setOnClickListener(v -> {
            dialog.dismiss();
            showPolicyView();
        });

        // When agreeEnabled is false the button stays disabled, and the only way forward is the
        // policy view, whose agree step sets it to true.
        if (agreeEnabled) {
            if (menu) {
                final TextView title = dialog.findViewById(R.id.actionBarTitle);
                title.setText(context.getText(R.string.optPrivacyPolicy));
                dialog.findViewById(R.id.actionBarBack).setOnClickListener(v -> {
                    listener.onBack();
                    dialog.dismiss();
                });
                dialog.findViewById(R.id.settingBarcode).setOnClickListener(v -> {
                    listener.onBarcodeSettings();
                    dialog.dismiss();
                });
                agree.setText(context.getText(R.string.btn_delete));
                // Deletion needs a non-empty device id, so showSettingsDialog, which passes null,
                // leaves the button disabled.
                agree.setEnabled(PICloudGDPR != null && PICloudGDPR.length() > 0);
            } else {
                agree.setEnabled(true);
            }
            // In menu mode the button starts the delete confirmation; in agree mode it reports
            // onAccept and closes.
            agree.setOnClickListener(v -> {
                if (menu)
                    showDeleteConfirm();
                else {
                    listener.onAccept();
                    dialog.dismiss();
                }
            });
        } else {
            agree.setEnabled(false);
        }

        return dialog;
    }

    private void showRevokeDialog() {
        // Not cancelable, so the only way out is OK, which reports onRevoke with the stored device
        // id.
        final AlertDialog tipsDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = tipsDialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.tems_and_conditions_revoke, null);
        View tipsOK = view.findViewById(R.id.tipsDialogOk);
        tipsOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRevoke(deviceId);
                tipsDialog.dismiss();
            }
        });

        tipsDialog.setView(view);
        tipsDialog.setCancelable(false);
        tipsDialog.show();
    }

    private void showPolicyView() {
        // Also reassigns dialog, so the handlers created in buildDialog now refer to this view.
        dialog = DialogHelper.showFullscreenDialog(context, R.layout.tems_and_conditions);

        dialog.findViewById(R.id.topActionBar).setVisibility(agreeEnabled ? View.VISIBLE : View.GONE);
        LinearLayout layout = dialog.findViewById(R.id.policyView);
        final CheckBox checkBox = dialog.findViewById(R.id.checkBoxAgree);
        final TextView agree = dialog.findViewById(R.id.textViewAgree);
        // Created in code and added to the policyView container so that it fills it.
        ScrollWebView webView = new ScrollWebView(context);
        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(getTermsUrl());
        webView.setOnScrollChangeListener(new ScrollWebView.ScrollChangeListener() {
            @Override
            public void onScrolled(int dx, int dy, int scrollX, int scrollY) {
            }

            // Reaching the end of the scroll checks the checkbox, which in the not-yet-agreed
            // branch enables the agree text.
            @Override
            public void onScrollEnded(int scrollX, int scrollY, int clampedX, int clampedY) {
                checkBox.setChecked(true);
            }

            @Override
            public void onOverScrolled(int scrollX, int scrollY, int clampedX, int clampedY, float maxX) {
            }
        });

        // When the user has already agreed, the policy is read-only, and back, an outside touch or
        // a cancel returns to the main screen.
        if (agreeEnabled) {
            checkBox.setSelected(true);
            agree.setSelected(true);
            ((TextView) dialog.findViewById(R.id.actionBarTitle)).setText(context.getText(R.string.optPrivacyPolicy));
            dialog.findViewById(R.id.actionBarBack).setOnClickListener(v -> {
                dialog.dismiss();
                buildDialog(fromSettings, deviceId);
            });
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(d -> {
                dialog.dismiss();
                buildDialog(fromSettings, deviceId);
            });
        } else {
            // When the user has not yet agreed, the view cannot be cancelled, and agree stays
            // disabled until the checkbox is checked.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            agree.setEnabled(false);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Disabling the checkbox once it is checked keeps the user from unchecking it.
                    checkBox.setEnabled(false);
                    agree.setEnabled(true);
                }
            });

            agree.setOnClickListener(v -> {
                // onAgree fires only on the first agreement; after that, the rebuilt main screen
                // has its button enabled.
                if (!agreeEnabled) {
                    agreeEnabled = true;
                    listener.onAgree();
                }
                dialog.dismiss();
                buildDialog(fromSettings, deviceId);
            });
        }
    }


    public interface TermsListener {
        void onAccept();

        void onAgree();

        void onCancelled();

        void onBack();

        void onRevoke(String PICloudGDPR);

        void onBarcodeSettings();
    }

    /**
     * Opens agree mode with no device id.
     */
    public AlertDialog showAgreeDialog() {
        return buildDialog(false, null);
    }

    public AlertDialog showSettingsDialog() {
        return buildDialog(true, null);
    }

    /**
     * Opens menu mode with a device id; a non-empty id enables the delete button.
     */
    public AlertDialog showDeviceDialog(String PICloudGDPR) {
        return buildDialog(true, PICloudGDPR);
    }

}

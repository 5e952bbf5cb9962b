/*
 * Builds a themed alert dialog from one layout holding a title, message, password field, switch
 * row, progress section and OK and cancel buttons, all hidden at first except the message. Callers
 * turn sections on with the show and set methods, then call create(). The builder keeps references
 * to the same views the dialog shows, so setters called after create() still change the shown
 * dialog, as the other dialogs here do with setOkButton. maxProgress carries the total from
 * setProgress to updateProgressPercent.
 */
package com.lorsatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class TipsDialogBuilder extends AlertDialog.Builder {

    private TextView titleView;
    private TextView messageView;
    private RelativeLayout inputLayer;
    private EditText inputField;
    private ImageView eyeIcon;
    private TextView switchText;
    private TextView checkboxStatus;
    private CheckBox checkbox;
    private LinearLayout progressLayer;
    private ProgressBar progressBar;
    /**
     * Holds the total from the last setProgress; it stays 0 until then, which makes
     * updateProgressPercent do nothing.
     */
    private float maxProgress = 0.0f;
    private TextView progressMessage;
    private TextView progressText;
    private TextView currentPercent;
    private TextView totalPercent;
    private TextView cancelButton;
    private LinearLayout switchLayer;
    /**
     * Flipped on each eye-icon tap; starts as hidden.
     */
    private boolean passwordVisible = false;
    private TextView okButton;

    private Context context;
    private SwitchListener switchListener;

    /**
     * The CharSequence given here becomes the message text, not the title; use showTitle to set a
     * title.
     */
    public TipsDialogBuilder(Context c, CharSequence titleStr) {
        super(c, R.style.AlertDialogCustom);
        context = c;
        inflateViews(titleStr);
    }

    /**
     * With no message, the message view is hidden.
     */
    public TipsDialogBuilder(Context c) {
        super(c, R.style.AlertDialogCustom);
        context = c;
        inflateViews(null);
    }

    private void inflateViews(CharSequence msg) {
        View view = View.inflate(context, R.layout.tips_alert_dialog, null);

        titleView = view.findViewById(R.id.tipsDialogTitle);
        messageView = view.findViewById(R.id.tipsDialogMsg);
        inputLayer = view.findViewById(R.id.tipsDialogEditTextLayout);
        inputField = view.findViewById(R.id.tipsDialogEditText);
        eyeIcon = view.findViewById(R.id.tipsDialogIV);
        switchText = view.findViewById(R.id.tipsDialogSwText);
        okButton = view.findViewById(R.id.tipsDialogOk);
        cancelButton = view.findViewById(R.id.tipsDialogCancel);
        switchLayer = view.findViewById(R.id.tipsDialogSwitchLayer);
        checkboxStatus = view.findViewById(R.id.tipsDialogCheckboxStatus);
        checkbox = view.findViewById(R.id.tipsDialogCheckbox);

        progressLayer = view.findViewById(R.id.tipsDialogProgressLayer);
        progressBar = view.findViewById(R.id.tipsProgressBar);
        progressMessage = view.findViewById(R.id.tvProgressMsg);
        progressText = view.findViewById(R.id.tvProgress);
        currentPercent = view.findViewById(R.id.tvCurPercentage);
        totalPercent = view.findViewById(R.id.tvTotalPercentage);

        // Every optional section starts hidden, so each dialog shows only what its caller turns
        // on.
        titleView.setVisibility(View.GONE);
        inputLayer.setVisibility(View.GONE);
        switchLayer.setVisibility(View.GONE);
        progressLayer.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        if (msg != null) {
            messageView.setText(msg);
        } else {
            messageView.setVisibility(View.GONE);
        }
        // setView on the builder makes these views the content of each dialog built by create().
        setView(view);
    }

    public String getInputText() {
        // Returns null only when the layout has no edit-text view.
        return inputField == null ? null : inputField.getText().toString();
    }

    /**
     * A null text keeps the field's current content. Each tap on the eye icon flips
     * passwordVisible and passes it, with the field and icon, to
     * PasswordChangeDialog.setPasswordVisible.
     */
    public void showEditText(String text) {
        if (text != null)
            inputField.setText(text);
        inputLayer.setVisibility(View.VISIBLE);
        inputField.requestFocus();
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                PasswordChangeDialog.setPasswordVisible(context, passwordVisible, inputField, eyeIcon);
            }
        });
    }

    /**
     * Takes a color resource id, and does nothing when the layout has no message view.
     */
    public TipsDialogBuilder setMessageStyle(int color, int gravity) {
        if (messageView != null) {
            messageView.setTextColor(context.getResources().getColor(color));
            messageView.setGravity(gravity);
        }
        return this;
    }

    /**
     * A null message leaves the view as it is, hidden or shown.
     */
    public void showMessage(CharSequence msgStr) {
        if (msgStr != null) {
            messageView.setText(msgStr);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    public void setOnMessageLongClick(View.OnLongClickListener listener) {
        if (listener != null) {
            messageView.setOnLongClickListener(listener);
        }
    }

    /**
     * Shows OK only when a listener is given. The builder's setCancelable(false) takes effect at
     * create(), so it only affects dialogs created after this call.
     */
    public void setOkButton(View.OnClickListener listener) {
        if (listener != null) {
            okButton.setOnClickListener(listener);
            okButton.setVisibility(View.VISIBLE);
            setCancelable(false);
        }
    }

    /**
     * A null listener leaves the cancel button hidden.
     */
    public TipsDialogBuilder setCancelButton(View.OnClickListener listener) {
        if (listener != null) {
            cancelButton.setOnClickListener(listener);
            cancelButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * The bar gets the raw current value while the label gets a percentage: current 30 of total
     * 120 gives 30/120*100 = 25, shown as "25 %". With a total of 0 or less, the label is left
     * unchanged. The division is done in float so small ratios are not truncated to 0 before
     * scaling.
     */
    public TipsDialogBuilder setProgress(int current, int total) {
        maxProgress = total;
        progressBar.setProgress(current);
        if (maxProgress > 0) {
            progressText.setText((int) ((current / maxProgress) * 100.0f) + " %");
        }
        currentPercent.setText(String.valueOf(current));
        totalPercent.setText(String.valueOf(total));
        progressLayer.setVisibility(View.VISIBLE);
        return this;
    }

    public void setProgressMessage(CharSequence msgStr) {
        if (msgStr != null) {
            progressMessage.setText(msgStr);
        }
    }

    /**
     * Works like setProgressMessage and also sets the color from a resource id; null leaves both
     * text and color unchanged.
     */
    public void setProgressMessageColor(CharSequence msgStr, int color) {
        if (msgStr != null) {
            progressMessage.setText(msgStr);
            progressMessage.setTextColor(getContext().getResources().getColor(color));
        }
    }

    /**
     * With a null message nothing is set up and the row stays hidden. Otherwise the status label
     * and its color follow the checkbox state, and each change is forwarded to the listener.
     */
    public void showSwitch(CharSequence msg, boolean startCheck, SwitchListener listener) {
        this.switchListener = listener;
        if (msg != null) {
            switchText.setText(msg);
            checkboxStatus.setText(getContext().getText(startCheck ? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off));
            checkboxStatus.setTextColor(getContext().getResources().getColor(startCheck ? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));
            checkbox.setChecked(startCheck);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkboxStatus.setText(getContext().getText(isChecked ? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off));
                    checkboxStatus.setTextColor(getContext().getResources().getColor(isChecked ? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));
                    switchListener.onSwitchChanged(isChecked);
                }
            });
            switchLayer.setVisibility(View.VISIBLE);
        }
    }

    public TipsDialogBuilder showTitle(CharSequence titleStr) {
        if (titleStr != null) {
            titleView.setText(titleStr);
            titleView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Unlike setProgress, this sets the bar to the percentage: current 60 with a max of 120 gives
     * 50. The total label is left unchanged.
     */
    public void updateProgressPercent(int current) {
        if (maxProgress <= 0) {
            return;
        }
        int percent = (int) ((current / maxProgress) * 100.0f);
        progressBar.setProgress(percent);
        progressText.setText(percent + " %");
        currentPercent.setText(String.valueOf(current));
    }

    public interface SwitchListener {
        void onSwitchChanged(boolean checked);
    }

}

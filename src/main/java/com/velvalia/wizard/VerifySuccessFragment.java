/*
 * Final wizard page that reports a completed setup and closes the wizard. When arguments are
 * present, onActivityCreated picks one of two sets of texts depending on activity.isRvdpDevice()
 * and relabels the button as OK. Pressing the button sends action 15 at once. If the activity's
 * checkedFlag is set, it first shows a non-cancelable connectivity tip and sends action 15 after
 * OK is pressed. onAttach stores the host both as the listener and as FragmentActivityWizard.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velvalia.app02hd.MessageDialog;

import jp.co.optex.optexvision.R;

public class VerifySuccessFragment extends Fragment {
    private TextView headingView, titleView, messageView, nextButton;
    private WizardActionListener callback = null;
    /**
     * Same object as callback, kept with its concrete type so isRvdpDevice and checkedFlag can be
     * read.
     */
    private FragmentActivityWizard activity = null;

    private void finishWizard() {
        Bundle b = new Bundle();
        b.putInt("action", 15);
        callback.handleAction(b);
    }


    private void showConnectivityError() {
        MessageDialog dialog = new MessageDialog(getString(R.string.tips),
                getString(R.string.tips_check_internet_connectivity));
        dialog.setPositiveButton(getString(R.string.btn_ok), (d, v) -> {
            d.dismiss();
            finishWizard();
        });
        // Non-cancelable, so the wizard finishes only through the OK button.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(),"");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments, the layout's default texts and button label remain, and only the
        // click handler is set.
        if (b != null) {
            if (activity.isRvdpDevice()) {
                headingView.setVisibility(View.GONE);
                // The heading is dropped and the title is reset to the default typeface, replacing
                // any style set in the layout.
                titleView.setTypeface(Typeface.DEFAULT);
                titleView.setText(R.string.setting_wizard_page_wifi_setup_complete);
                messageView.setText(R.string.setting_wizard_page_wifi_setup_complete_msg);
            } else {
                titleView.setText(R.string.setting_wizard_page_setup_wizard_complete);
                messageView.setText(R.string.setting_wizard_page_setup_wizard_complete_msg);
            }

            nextButton.setText(R.string.btn_ok);
        }
        nextButton.setOnClickListener(v -> {
            if (activity.checkedFlag) {
                showConnectivityError();
            } else {
                finishWizard();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // One cast sets both fields; a non-Activity context leaves them null.
            callback = activity = (FragmentActivityWizard) context;
        }
    }


    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The SDK check limits this assignment to API levels below 23. The Context overload
        // assigns the same object at any level.
        if (Build.VERSION.SDK_INT < 23) {
            callback = this.activity = (FragmentActivityWizard) activity;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_wizard_verify_success, container, false);
        headingView = (TextView) v.findViewById(R.id.wizardHeading);
        titleView = (TextView) v.findViewById(R.id.wizardSubject);
        messageView = (TextView) v.findViewById(R.id.wizardMessage);
        nextButton = (TextView) v.findViewById(R.id.wizardBtnNext);
        return v;
    }
}

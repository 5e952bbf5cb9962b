/*
 * Shows the first guide page, whose next button sends the host action 2. On each resume, if
 * FragmentActivityWizard.getScanResults2() is empty, it sends action 7 instead of waiting for the
 * user. The button is bound in onCreateView and wired in onActivityCreated.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import jp.co.optex.optexvision.R;

public class WizardFirstGuideFragment extends Fragment {
    WizardActionListener callback = null;
	Button nextButton;
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not just the first, so the host may get action 7 repeatedly.
        if (FragmentActivityWizard.getScanResults2().size() == 0 ) {
            Bundle args = new Bundle();
            args.putInt("action", 7);
            callback.handleAction(args);
        }
    }
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("action", 2);
                callback.handleAction(args);
            }
        });
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Throws ClassCastException unless the host is FragmentActivityWizard.
        callback = (FragmentActivityWizard) a;
    }
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v= i.inflate(R.layout.activity_sc_first_guide_on_alc_style, c, false);
        nextButton = (Button) v.findViewById(R.id.btnNext);
        return v;
    }
}

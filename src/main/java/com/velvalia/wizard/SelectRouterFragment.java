package com.velvalia.wizard;

import android.os.Bundle;

/**
 * Wizard page for choosing the home router: its action asks the wizard for the phone's Wi-Fi
 * settings (action 10).
 */
public class SelectRouterFragment extends AbstractWizardFragment {

    @Override
    public void handleAction() {
        Bundle args = new Bundle();
        args.putInt("action", 10);
        ((WizardActionListener) getActivity()).handleAction(args);
    }
}

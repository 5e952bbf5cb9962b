/*
 * Base type for wizard pages that respond to an action trigger.
 */
package com.velvalia.wizard;

import androidx.fragment.app.Fragment;

abstract public class AbstractWizardFragment extends Fragment {

    public abstract void handleAction();
}

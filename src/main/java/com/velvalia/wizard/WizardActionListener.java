/*
 * Callback through which screens hand their host a Bundle describing an action.
 */
package com.velvalia.wizard;

import android.os.Bundle;

public interface WizardActionListener {
    void handleAction(Bundle args);
}

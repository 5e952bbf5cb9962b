/*
 * CountdownDialog subclass that keeps the settings activity and overrides onWaitEnded so the end
 * of the wait does nothing.
 */
package com.velvalia.app02hd;

import android.content.Context;

class ActivityResourceAdapter extends CountdownDialog {
	final ActivitySettingAdvanced activity;

	ActivityResourceAdapter(ActivitySettingAdvanced activity, Context context, int textId, int intervalLength) {
		super(context, textId, intervalLength);
		this.activity = activity;
	}

	@Override
	public void onWaitEnded() {
	}    
}

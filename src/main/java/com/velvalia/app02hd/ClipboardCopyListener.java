/*
 * Click listener that places a prepared clip on the clipboard and shows a short toast using the
 * activity's context. Both happen only when a clipboard manager was supplied, so with a null
 * manager a click does nothing.
 */
package com.velvalia.app02hd;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import jp.co.optex.optexvision.R;

class ClipboardCopyListener implements View.OnClickListener
{
	final ActivitySettingAdvanced activity;
	final ClipboardManager clipboard;
	final ClipData clipData;

	ClipboardCopyListener(ActivitySettingAdvanced activity, ClipboardManager clipboard, ClipData clipData)
	{
		this.activity = activity;
		this.clipboard = clipboard;
		this.clipData = clipData;
	}

	@Override
	public void onClick(View v)
	{
		if (clipboard != null)
		{
			clipboard.setPrimaryClip(clipData);

			Toast.makeText(activity.context, R.string.txtDeviceLogCopyedTips, Toast.LENGTH_SHORT).show();
		}
	}
}

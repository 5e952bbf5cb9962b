/*
 * Builds an about box showing the app version, the P2P API version and optional network info, with
 * one OK button. The API version integer is split into four bytes, most significant first, and
 * shown as dotted decimals after the API_ver label. Clicking the API version line seven times sets
 * ActivityMain.sReservedFlag.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ui.ButtonTextProvider;

import com.p2p.pppp_api.PPPP_APIs;

import jp.co.optex.optexvision.R;

public class AboutDialog extends AlertDialog implements
		DialogInterface.OnClickListener {
	/**
	 * Counts clicks on the API version line and is never reset, so every click from the seventh on
	 * sets the flag again.
	 */
	int clickCount = 0;

	public AboutDialog(Context context, String title, String app_ver, String netinfo) {
		super(context, AlertDialog.THEME_HOLO_LIGHT);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.about, null);
		this.setView(v);
		this.setTitle(title);

		this.setButton(
				DialogInterface.BUTTON_POSITIVE,
				ButtonTextProvider.format( context.getText(R.string.btn_ok) ),
				this
		);

		// 显示版本号
		TextView view = (TextView) v.findViewById(R.id.app_version);
		view.setText(app_ver);

		// 显示API版本号
		TextView view2 = (TextView) v.findViewById(R.id.api_ver);
		byte[] bytes = new byte[4];
		StringBuffer api_ver = new StringBuffer(context.getText(R.string.API_ver).toString());
		int verAPI = PPPP_APIs.ms_verAPI;
		bytes[3] = (byte) verAPI;
		bytes[2] = (byte) (verAPI >>> 8);
		bytes[1] = (byte) (verAPI >>> 16);
		bytes[0] = (byte) (verAPI >>> 24);

		api_ver.append(bytes[0]&0xFF).append('.');
		api_ver.append(bytes[1]&0xFF).append('.');
		api_ver.append(bytes[2]&0xFF).append('.');
		api_ver.append(bytes[3]&0xFF);
		view2.setText(api_ver.toString());

		// 连续点击7次后置位
		view2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (++clickCount >= 7)
					ActivityMain.sReservedFlag = true;
			}
		});

		TextView netinfoView = (TextView) v.findViewById(R.id.net_info);
		// A null netinfo hides the line with GONE, so it takes no space in the layout.
		if (netinfo != null) {
			netinfoView.setText(netinfo);
			netinfoView.setVisibility(View.VISIBLE);
		} else {
			netinfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing to do here; AlertDialog closes itself after a button press.
	 */
	@Override
	public void onClick(DialogInterface dialog, int button) {
	}
}

/*
 * A LinearLayout that only keeps a ListView reference handed over through setListView, adding no
 * layout or drawing behavior.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

public class LinearLayoutListView extends LinearLayout {

	ListView listView;

	public LinearLayoutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public void setListView(ListView listView){
		this.listView = listView;
	}
}

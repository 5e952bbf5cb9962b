/*
 * Row-click listener for a single-choice list that records the chosen row in the shared handler
 * and marks it in the adapter.
 */
package com.velvalia.app02hd;

import android.view.View;

import com.lorsatec.view.SingleChoiceAdapter;

class ItemChangeListener
		implements SingleChoiceAdapter.ItemClickListener {

	final SingleChoiceAdapter adapter;
	final AdvancedSettingClickHandler handler;

	ItemChangeListener(
			AdvancedSettingClickHandler handler,
			SingleChoiceAdapter adapter1) {
		super();
		this.handler = handler;
		this.adapter = adapter1;
	}

	@Override
	public void onItemClick(View view, int position) {
		// Clicking the row that is already selected changes nothing, so the adapter is only told
		// about real changes.
		if (position != handler.selectedIndex) {
			handler.selectedIndex = position;
			adapter.setSelectedPosition(position);
		}
	}
}

/*
 * Hosts two event-list tabs inside one ActivityGroup: device storage (ActivityScEventListSD) and
 * cloud (ActivityScCloudEventList). Both receive the device index from the launching intent, and
 * the cloud tab also gets the drive object. The action-bar buttons forward numeric action codes to
 * whichever tab is current through dispatchToCurrentTab. They also toggle edit mode, which decides
 * which buttons are shown. Changing tabs or pressing back in edit mode sends code 4 and leaves
 * edit mode.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import app.cloudauth.SerialItem;

import jp.co.optex.optexvision.R;

public class ActivityScEventList extends ActivityGroup {
	private static final String TAG = ActivityScEventList.class.getSimpleName();

	/**
	 * True after button 3 sends code 2; cleared by button 2, button 5, back and any tab change.
	 */
	private boolean isEditMode;
    private TabHost tabHost;
	/**
	 * 0 for the "sdcard" tab and 1 for "cloud", set in onTabChanged.
	 */
	private int tabIndex;
	/**
	 * True only when the intent carries a drive object whose index is 0.
	 */
	private boolean isLocalDrive;

	//顶部操作栏
	private TextView backButton;
    private TextView firstButton;
    private TextView secondButton;
    private TextView thirdButton;
    private TextView fourthButton;
    private TextView fifthButton;

    public ActivityScEventList() {
		super();
		tabIndex = 0;
	}

    /**
     * The icon is applied as the tab background only when a background image is also given; both
     * callers pass a null icon. The tag given here is what the tab-change listener and
     * dispatchToCurrentTab compare against.
     */
    private void addCustomTab(TabHost tabhost, Intent intent, String tag, String label, Integer icon, Integer backgroud) {
        View view = LayoutInflater.from(this).inflate(R.layout.sc_eventlist_custom_tab, null);

        if (backgroud != null) {
            ImageView background = (ImageView) view.findViewById(R.id.icon);

            if (icon != null) {
                view.setBackgroundResource(icon);
            }
            background.setImageResource(backgroud);
            background.setVisibility(View.VISIBLE);
        }

        if (label != null) {
            TextView text = (TextView) view.findViewById(R.id.text);

            text.setText(label);
            text.setVisibility(View.VISIBLE);
        }

        TabHost.TabSpec tabSpec = tabhost.newTabSpec(tag);
        tabSpec.setIndicator(view);
        tabSpec.setContent(intent);
        tabhost.addTab(tabSpec);
    }

    /**
     * Back in edit mode tells the tab to leave it with code 4 and stays on screen; otherwise it
     * closes.
     */
    private void handleBack() {
        if (isEditMode) {
            dispatchToCurrentTab(4);
            setEditMode(false);
        } else {
            finish();
        }
    }

    /**
     * Edit mode shows only button 5; normal mode shows buttons 1 and 3. Button 2 stays hidden in
     * both, and button 4 is not touched.
     */
    private void setEditMode(boolean editMode) {
        isEditMode = editMode;

        if (isEditMode) {
        	firstButton.setVisibility(View.GONE);
			secondButton.setVisibility(View.GONE);
			thirdButton.setVisibility(View.GONE);
			fifthButton.setVisibility(View.VISIBLE);
        } else {
			firstButton.setVisibility(View.VISIBLE);
			secondButton.setVisibility(View.GONE);
			thirdButton.setVisibility(View.VISIBLE);
			fifthButton.setVisibility(View.GONE);
        }
    }

    /**
     * The current tab's activity is looked up by its tag. The code reaches the tab only if it is
     * one of the two known event-list activities; otherwise it is dropped.
     */
    public void dispatchToCurrentTab(int what) {        
        LocalActivityManager mag = getLocalActivityManager();
        Activity currentTab = mag.getActivity(tabHost.getCurrentTabTag());

        if (currentTab instanceof ActivityScEventListSD) {
        	((ActivityScEventListSD) currentTab).startNewAction(what);
		} else if (currentTab instanceof ActivityScCloudEventList) {
			((ActivityScCloudEventList) currentTab).onMenuAction(what);
		}
    }

	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_sc_eventlist);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		// -1 is forwarded to both tabs when the caller gave no device index.
		int device_idx = intent.getIntExtra("P2PDev_index", -1);
		SerialItem driveObject = (SerialItem)intent.getSerializableExtra("DriveObject");

		isLocalDrive = driveObject != null && driveObject.getIndex() == 0;

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                	case R.id.actionBarBack: {
						handleBack();
					} break;
                    case R.id.actionBarBtn1: {
                        dispatchToCurrentTab(1);
                    } break;
                    // Codes 4 and 3 go with leaving edit mode, and code 2 with entering it.
                    case R.id.actionBarBtn2: {
                        dispatchToCurrentTab(4);
                        setEditMode(false);
                    } break;
                    case R.id.actionBarBtn3: {
                        dispatchToCurrentTab(2);
                        setEditMode(true);
                    } break;
                    case R.id.actionBarBtn5: {
                        dispatchToCurrentTab(3);
                        setEditMode(false);
                    } break;
                }
            }
        };

    	//顶部操作栏
        TextView title = (TextView) findViewById(R.id.actionBarTitle);
        title.setText(getText(R.string.event_list_page_title));

        backButton = (TextView) findViewById(R.id.actionBarBack);
        firstButton = (TextView) findViewById(R.id.actionBarBtn1);
        secondButton = (TextView) findViewById(R.id.actionBarBtn2);
        thirdButton = (TextView) findViewById(R.id.actionBarBtn3);
        fourthButton = (TextView) findViewById(R.id.actionBarBtn4);
        fifthButton = (TextView) findViewById(R.id.actionBarBtn5);

        // The action-bar views must be bound before the tabs are added. Adding the first tab makes
        // it current, which can run the tab-change listener, and that listener calls setEditMode
        // on these buttons.
        firstButton.setVisibility(View.VISIBLE);
        thirdButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(clickListener);
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
		thirdButton.setOnClickListener(clickListener);
		fifthButton.setOnClickListener(clickListener);


		tabHost = (TabHost) findViewById(R.id.eventtabHost);
		tabHost.setup(getLocalActivityManager());
		// TabHost sets the new current tab before calling this listener, so code 4 reaches the tab
		// just selected.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Log.d(TAG, "onTabChanged, tabId=" + tabId);

				if (tabId.equals("sdcard")) {
					tabIndex = 0;
				} else if (tabId.equals("cloud")) {
					tabIndex = 1;
				}

				dispatchToCurrentTab(4);
                setEditMode(false);

				// On the cloud tab of a drive that is not local, buttons 1 and 3 are made
				// invisible but keep their space. In every other case they are shown.
				firstButton.setVisibility((tabIndex == 1 && ! isLocalDrive)? View.INVISIBLE : View.VISIBLE);
				thirdButton.setVisibility((tabIndex == 1 && ! isLocalDrive)? View.INVISIBLE : View.VISIBLE);
			}
		});
		Intent intentSD = new Intent().setClass(this, ActivityScEventListSD.class).putExtra("P2PDev_index", device_idx);
        addCustomTab(tabHost, intentSD, "sdcard", getString(R.string.sc_event_device), null, R.drawable.select_btn_device);

		// Only the cloud tab gets the drive object; both tabs get the same device index.
		Intent intentCloud = new Intent().setClass(this, ActivityScCloudEventList.class).putExtra("P2PDev_index", device_idx).putExtra("DriveObject", driveObject);
        addCustomTab(tabHost, intentCloud, "cloud", getString(R.string.sc_event_cloud), null, R.drawable.select_btn_cloud);
	}

	/**
	 * Back is always consumed here and routed through handleBack, so in edit mode it never closes
	 * the screen.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			return true;
		}

		return super.onKeyDown(KeyCode, event);
	}
}

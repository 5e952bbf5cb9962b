/*
 * Holds the data GroupListAdapter shows: a titled group with a mutable list of SettingItem rows,
 * each carrying fields for both row kinds, of which the adapter reads only those for the item's
 * type.
 */
package com.velvalia.app02hd;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SettingGroup {
    public String title;
    public List<SettingItem> items = new ArrayList<SettingItem>();

    public SettingGroup() {
        
    }

    public SettingGroup(String title) {
        this.title = title;
    }
    
    public static class SettingItem {
        public int type = 1;  // 1: checkbox 2: button, other: hidden
        public Drawable icon;
        public String text = "";

        public String description = "";

        public int checkTag = 0;
        /**
         * The adapter shows the checkbox only when this equals View.VISIBLE; any other value hides
         * it.
         */
        public int checkVisibility = View.GONE;
        public boolean checked = false;

        public boolean buttonEnabled = true;
        public boolean arrowVisible = true;
        public String buttonText = null;
        public View.OnClickListener buttonClickListener = null;
    }
}

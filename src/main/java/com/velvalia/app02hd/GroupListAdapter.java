/*
 * Supplies group and child rows for an ExpandableListView built from a list of SettingGroup
 * objects. The constructor installs expand and collapse listeners on the list that record each
 * group's open state in expandedStates, and getGroupView reads that array to pick the arrow image,
 * since recycled views do not keep it. Child rows come from one layout holding two blocks, and
 * SettingItem.type picks the visible block: 1 shows icon, texts, optional checkbox and arrow, 2
 * shows the apply button, anything else hides both. View holders kept in each view's tag spare
 * repeated findViewById calls on recycled rows.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.optex.optexvision.R;

public class GroupListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ExpandableListView listView;
    /**
     * Shared by every visible checkbox; each checkbox gets its item's checkTag as its view tag
     * before this listener is attached.
     */
    private CompoundButton.OnCheckedChangeListener checkListener;

    private List<SettingGroup> groups;

    /**
     * Indexed by group position, 1 for expanded and 0 for collapsed. It is sized once in the
     * constructor, so the group list must not grow afterwards or the listeners and getGroupView
     * would index past the end.
     */
    private int[] expandedStates; // 回收机制的话 展开collapse状态就不存在了，所以用数组保存状

    private boolean hasTopPadding = false;

    public GroupListAdapter(Context _Context, ExpandableListView _listView,
            List<SettingGroup> _groups, CompoundButton.OnCheckedChangeListener listener) {
        context = _Context;
        groups = _groups;

        listView = _listView;
        this.checkListener = listener;

        expandedStates = new int[ _groups.size() ];

        setupExpandListeners();
    }


    /**
     * Replaces any expand or collapse listener already set on the list view, since it holds only
     * one of each.
     */
    private void setupExpandListeners() {
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedStates[groupPosition] = 1;
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedStates[groupPosition] = 0;
            }
        });
    }



    @Override
    public String getChild(int groupPosition, int itemPosition) {
        // Returns only the item's text, not the SettingItem itself.
        return groups.get(groupPosition).items.get(itemPosition).text;
    }

    @Override
    public long getChildId(int groupPosition, int itemPosition) {
        return 0;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getChildView(int groupPosition, int itemPosition,
            boolean isLastChild, View itemview, ViewGroup parent) {
        ChildViewHolder holder;
        // A null itemview means no recycled row is available, so the layout is inflated and its
        // holder built once.
        if (itemview == null) {
            // 经过数据适配以后，加载布局
            itemview = LayoutInflater.from(context).inflate(R.layout.list_group_item,
                    null);

            holder = new ChildViewHolder();

            holder.groupItem = (ViewGroup)itemview.findViewById(R.id.groupItem);
            holder.groupItem2 = (ViewGroup)itemview.findViewById(R.id.groupItem2);
            holder.icon = (ImageView) itemview.findViewById(R.id.listItemIvIcon);
            holder.title = (TextView) itemview.findViewById(R.id.listItemTvTitle);
            holder.desc = (TextView) itemview.findViewById(R.id.listItemTvDesc);
            holder.check = (CheckBox) itemview.findViewById(R.id.listItemSwitch);
            holder.applyButton = (Button) itemview.findViewById(R.id.btnApply);

            itemview.setTag(holder);
        } else {
            holder = (ChildViewHolder) itemview.getTag();
        }

        SettingGroup.SettingItem item = groups.get(groupPosition).items.get(itemPosition);

        if (item.type == 1) {
            holder.groupItem.setVisibility(View.VISIBLE);
            holder.groupItem2.setVisibility(View.GONE);

            if (item.icon == null) {
                holder.icon.setVisibility(View.INVISIBLE);
            } else {
                holder.icon.setImageDrawable(item.icon);
                holder.icon.setVisibility(View.VISIBLE);
            }

            holder.title.setText(item.text);
            holder.desc.setText(item.description);

            // The listener is detached before setChecked so that restoring a recycled row's state
            // does not report a change the user never made, then reattached for real clicks.
            if (item.checkVisibility == View.VISIBLE) {
                holder.check.setTag(item.checkTag);
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setOnCheckedChangeListener(null);
                holder.check.setChecked(item.checked);
                holder.check.setOnCheckedChangeListener(this.checkListener);
            } else {
                // Hidden checkboxes lose their listeners so a recycled row cannot report changes
                // for an item that has no checkbox.
                holder.check.setVisibility(View.GONE);
                holder.check.setOnClickListener(null);
                holder.check.setOnCheckedChangeListener(null);
            }
            // Looked up on every bind because the holder has no field for the arrow.
            itemview.findViewById(R.id.listItemIvExpandArrow).setVisibility(
                    (item.arrowVisible) ? View.VISIBLE : View.GONE
                    );
        } else if (item.type == 2) {
            holder.groupItem.setVisibility(View.GONE);
            holder.groupItem2.setVisibility(View.VISIBLE);

            holder.applyButton.setEnabled(item.buttonEnabled);
            holder.applyButton.setText(item.buttonText);
            // The item's own listener replaces whatever the recycled row held; a null listener
            // leaves the button with no click handler.
            holder.applyButton.setOnClickListener(item.buttonClickListener);
        } else {
            holder.groupItem.setVisibility(View.GONE);
            holder.groupItem2.setVisibility(View.GONE);
        }

        return itemview;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View itemview,
            ViewGroup parent) {
        GroupViewHolder holder;
        if (itemview == null) {
            itemview = LayoutInflater.from(context).inflate(R.layout.list_group, null);
            holder = new GroupViewHolder();
            holder.tagImage = (ImageView) itemview.findViewById(R.id.tag_img);
            holder.title = (TextView) itemview.findViewById(R.id.group_title);
            itemview.setTag(holder);
        } else {
            holder = (GroupViewHolder) itemview.getTag();
        }

        // When enabled, every group but the first gets 20 pixels of top padding.
        if (hasTopPadding) {
            if (groupPosition == 0) {
                itemview.setPadding(0, 0, 0, 0);
            } else {
                itemview.setPadding(0, 20, 0, 0);
            }
        }

        // Collapsed groups (0) use img_arrow_01, expanded ones img_arrow_02.
        if (expandedStates[groupPosition] == 0) {
            holder.tagImage.setImageResource(R.drawable.img_arrow_01);
        } else {
            holder.tagImage.setImageResource(R.drawable.img_arrow_02);
        }

        holder.title.setText(groups.get(groupPosition).title);
        return itemview;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int itemPosition) {
        return true;
    }

    private static class GroupViewHolder {
        ImageView tagImage;
        TextView title;
    }
    private static class ChildViewHolder {
        ViewGroup groupItem;
        ViewGroup groupItem2;
        ImageView icon;
        TextView title;
        TextView desc;
        CheckBox check;
        Button applyButton;
    }
}

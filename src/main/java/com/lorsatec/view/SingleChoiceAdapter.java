/*
 * Backs a list of strings shown as rows with a radio button, where at most one row is checked. The
 * selection lives only in selectedPosition: a row click is passed to the ItemClickListener with
 * its position, and the caller must call setSelectedPosition to move the check. getView reuses row
 * views through a holder stored in each row's tag.
 */
package com.lorsatec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class SingleChoiceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] items;
    /**
     * -1 means no row is checked, since no position equals it.
     */
    private int selectedPosition = -1;
    private ItemClickListener itemClickListener;
    private Context context;
    /**
     * This is a color resource id, not a color value; getView resolves it through the resources.
     */
    private int textColor = R.color.PrimaryGrayContentsText;
    private boolean itemsEnabled = true;
    private boolean radioVisible = true;

    public SingleChoiceAdapter(Context context, LayoutInflater inflater, String[] items) {
        this.context = context;
        this.inflater = inflater;
        this.items = items;
    }

    public static interface ItemClickListener {
        public void onItemClick(View v, int position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Takes a color resource id and does not refresh the list, so the change shows on the next
     * getView pass.
     */
    public void setTextColor(int color) {
        textColor = color;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    /**
     * Also does not refresh; the change appears when rows are next drawn.
     */
    public void setRadioVisible(boolean visible) {
        radioVisible = visible;
    }

    /**
     * A null array is ignored and the current items are kept.
     */
    public void setItems(String[] items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    class SingleChoiceViewHolder {
        RadioButton radioButton;
        TextView textView;
        LinearLayout layout;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws, like any array access.
        return (items == null) ? null : items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SingleChoiceViewHolder holder;
        // Reads the position from the clicked view's tag, which is set on the row layout below, so
        // a recycled row reports its current position.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, (Integer) v.getTag());
                }
            }

        };
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.single_selecter_list_item, null);
            holder = new SingleChoiceViewHolder();
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            holder.textView = (TextView) convertView.findViewById(R.id.textViewitem);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.LinearLayoutItem);
            convertView.setTag(holder);
        } else {
            holder = (SingleChoiceViewHolder) convertView.getTag();

        }
        // Skips setting the text when the position is past the end of the array.
        if (items != null && position < items.length) {
            holder.textView.setText(items[position]);
            holder.textView.setTextColor(context.getResources().getColor(textColor));
        }
        holder.radioButton.setTag(position);
        // Disabled items show no check even at the selected position: with selectedPosition 2 and
        // items disabled, row 2 stays unchecked.
        holder.radioButton.setChecked(selectedPosition == position && itemsEnabled);
        holder.radioButton.setEnabled(itemsEnabled);
        holder.radioButton.setVisibility(radioVisible ? View.VISIBLE : View.GONE);
        // With items disabled, the row gets no click handler at all.
        holder.layout.setOnClickListener(itemsEnabled ? onClickListener : null);
        holder.layout.setTag(position);
        return convertView;
    }
}

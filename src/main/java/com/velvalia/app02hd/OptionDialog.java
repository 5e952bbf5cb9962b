/*
 * Single-choice dialog whose content area is a RecyclerView listing OptionItem rows; each row has
 * a radio button, a title, an optional HTML subtitle and an optional tip. The constructor copies
 * the list, clears every checked flag and marks the chosen item. Tapping a row re-marks the flags
 * in the adapter and reports the item, which the dialog stores for getSelectedOption. The list is
 * copied but the OptionItem objects are shared with the caller, so their checked flags change in
 * place.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog extends BaseDialogFragment {
    private List<OptionItem> options = new ArrayList<>();
    private OptionItem selectedOption;

    public OptionDialog(String title, List<OptionItem> options, int selectedIndex) {
        // selectedIndex must lie inside the list or get throws IndexOutOfBoundsException; with
        // three items, index 1 picks the second.
        this(title, options, options.get(selectedIndex));
    }

    /**
     * selected is marked checked even if it is not one of the options. A null selected throws
     * NullPointerException when it is marked.
     */
    public OptionDialog(String title, List<OptionItem> options, OptionItem selected) {
        this.title = title;
        this.options.addAll(options);
        this.selectedOption = selected;
        for (OptionItem item : this.options) {
            item.checked = false;
        }
        selected.checked = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The root of the content layout is cast directly, so that layout's root element must be a
        // RecyclerView or a ClassCastException follows.
        RecyclerView list = (RecyclerView) contentView;

        OptionAdapter adapter = new OptionAdapter(options);
        // Keeps only the item tapped most recently; closing the dialog without a tap leaves the
        // constructor's choice.
        adapter.listener = (view, item) -> selectedOption = item;
        list.setAdapter(adapter);

        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return jp.co.optex.optexvision.R.layout.dialog_option_content;
    }

    public OptionItem getSelectedOption() {
        return selectedOption;
    }

    public static class OptionItem {
        public String title;
        public String subtitleHtml;
        public String tip;
        /**
         * Rewritten by the constructor and on each tap; onBindViewHolder copies it into the row's
         * radio button.
         */
        public boolean checked;
        public int position;
    }

    /**
     * Called after the adapter has updated the checked flags for the tap.
     */
    public interface OnOptionSelectedListener {
        void onSelected(View view, OptionItem item);
    }

    private static class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        private List<OptionItem> items;
        private OnOptionSelectedListener listener;

        public OptionAdapter(List<OptionItem> options) {
            items = options;
        }

        /**
         * Clears every flag, sets the tapped one and rebinds all rows, so the radio button of the
         * previous choice is unchecked.
         */
        private void selectItem(int position) {
            for (OptionItem item : items) {
                item.checked = false;
            }
            items.get(position).checked = true;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            final OptionItem item = items.get(position);

            // The listener captures the position and item of this bind; the rebind after
            // notifyDataSetChanged installs a fresh one.
            holder.itemView.setOnClickListener(view -> {
                selectItem(position);
                if (listener != null) {
                    listener.onSelected(view, item);
                }
            });

            holder.titleView.setText(item.title);
            // Made unclickable so taps reach the row's listener and the check state follows
            // item.checked alone.
            holder.radioButton.setClickable(false);
            holder.radioButton.setChecked(item.checked);

            // Visibility is set in both branches because a recycled holder may still carry the
            // state of a previous row.
            if (!TextUtils.isEmpty(item.subtitleHtml)) {
                holder.subtitleView.setText(Html.fromHtml(item.subtitleHtml));
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.tip)) {
                holder.tipView.setText(item.tip);
                holder.tipView.setVisibility(View.VISIBLE);
            } else {
                holder.tipView.setVisibility(View.GONE);
            }
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(jp.co.optex.optexvision.R.layout.item_dialog_option, parent, false);

            return new OptionViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private static class OptionViewHolder extends RecyclerView.ViewHolder {
            RadioButton radioButton;
            TextView titleView;
            TextView subtitleView;
            TextView tipView;

            public OptionViewHolder(View itemView) {
                super(itemView);

                radioButton = itemView.findViewById(jp.co.optex.optexvision.R.id.rbContent);
                titleView = itemView.findViewById(jp.co.optex.optexvision.R.id.tvContent);
                subtitleView = itemView.findViewById(jp.co.optex.optexvision.R.id.tvSubContent);
                tipView = itemView.findViewById(jp.co.optex.optexvision.R.id.tvTip);
            }
        }
    }
}

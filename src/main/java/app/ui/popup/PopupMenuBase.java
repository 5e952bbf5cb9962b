package app.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup window holding one row per added item, in the order added. Tapping a row closes the
 * popup and reports the row's position and item id to the subclass.
 */
public abstract class PopupMenuBase {

    protected final Context context;
    protected final PopupWindow window;
    private final LinearLayout rows;
    private int count = 0;

    /**
     * orientation is LinearLayout's: 1 lists the items top to bottom, 0 side by side.
     */
    protected PopupMenuBase(Context context, int orientation) {
        this.context = context;
        rows = new LinearLayout(context);
        rows.setOrientation(orientation);
        window = new PopupWindow(rows, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void addItem(final PopupMenuItem item) {
        final int position = count++;
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView row = new TextView(context);
        row.setText(item.title);
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad * 2, pad);
        row.setCompoundDrawablePadding(pad);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onItemClick(position, item.id);
            }
        });
        rows.addView(row);
    }

    protected abstract void onItemClick(int position, int itemId);

    public void dismiss() {
        window.dismiss();
    }
}

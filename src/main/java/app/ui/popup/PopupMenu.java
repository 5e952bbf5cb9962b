/*
 * Adds an anchor view and a dp offset to the shared popup rows, and forwards each row tap that the
 * base class reports to one selection listener. show places the menu under whatever anchor was set
 * beforehand.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;

/**
 * A popup menu shown under an anchor view.
 */
public class PopupMenu extends PopupMenuBase {

    public interface OnMenuItemSelectedListener {
        void onItemSelected(PopupMenu menu, int position, int id);
    }

    private OnMenuItemSelectedListener listener;
    private View anchor;

    public PopupMenu(Context context, int orientation) {
        super(context, orientation);
    }

    public void setOnItemClickListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setAnchorView(View anchor) {
        this.anchor = anchor;
    }

    /**
     * Shows the menu offsetDp below the anchor's bottom edge.
     */
    public void show(int offsetDp) {
        // Converts dp to pixels with the display density and truncates the result; for example, 4
        // dp at density 2.75 gives 11 px.
        int offset = (int) (offsetDp * context.getResources().getDisplayMetrics().density);
        window.showAsDropDown(anchor, 0, offset);
    }

    @Override
    protected void onItemClick(int position, int itemId) {
        // The base class has already dismissed the window, so with no listener set a tap only
        // closes the menu.
        if (listener != null) {
            listener.onItemSelected(this, position, itemId);
        }
    }
}

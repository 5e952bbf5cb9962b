/*
 * Forwards each row tap from the shared popup rows to an item listener, and hooks the window's own
 * dismiss callback to a second listener. The base class dismisses the window before it reports a
 * tap, so the dismiss listener fires on every selection and also on an outside touch.
 */
package app.ui.popup;

import android.app.Activity;
import android.widget.PopupWindow;

/**
 * The main screen's drop-down menu, reporting selections and its closing.
 */
public class PopupMenuView extends PopupMenuBase {

    public interface ItemListener {
        void onItemSelected(PopupMenuView menu, int position, int itemId);
    }

    public interface DismissListener {
        void onDismiss();
    }

    private ItemListener listener;

    public PopupMenuView(Activity activity, int orientation) {
        super(activity, orientation);
    }

    public void setOnItemSelectedListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the window's earlier dismiss callback, so only the last listener set is
     * told.
     */
    public void setOnDismissListener(final DismissListener dismissListener) {
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissListener.onDismiss();
            }
        });
    }

    @Override
    protected void onItemClick(int position, int itemId) {
        // With no item listener set, a tap still closes the menu and still fires the dismiss
        // callback.
        if (listener != null) {
            listener.onItemSelected(this, position, itemId);
        }
    }
}

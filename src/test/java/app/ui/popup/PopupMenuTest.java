/*
 * Shows a two-row popup over a bare activity's content view and taps the second row. The listener
 * must get position 1 with the item id 3 it was added under, and the popup window must be closed
 * afterwards.
 */
package app.ui.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {

    /** Live view's preset menu: a tapped row reaches the listener with its position and id. */
    @Test
    public void tappedRowReachesTheListenerAndClosesTheMenu() {
        // The activity gives the popup a live window to attach to and a view to anchor on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        final int[] selected = {-1, -1};
        PopupMenu menu = new PopupMenu(activity, 1);
        menu.addItem(new PopupMenuItem(1, "Save preset 1", null));
        menu.addItem(new PopupMenuItem(3, "Save preset 2", null));
        menu.setOnItemClickListener((m, position, id) -> {
            selected[0] = position;
            selected[1] = id;
        });
        menu.setAnchorView(anchor);
        menu.show(4);
        assertTrue(menu.window.isShowing());

        ViewGroup rows = (ViewGroup) menu.window.getContentView();
        assertEquals(2, rows.getChildCount());
        // Row 1 is the second item added, whose id is 3; the position and the id differ on purpose
        // so that a mix-up shows.
        rows.getChildAt(1).performClick();

        assertEquals(1, selected[0]);
        assertEquals(3, selected[1]);
        assertFalse(menu.window.isShowing());
    }
}

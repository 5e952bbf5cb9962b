package app.ui.popup;

import android.graphics.drawable.Drawable;

/**
 * One row of a popup menu: the id handed to the listener, its title and its icon.
 */
public class PopupMenuItem {

    final int id;
    final String title;
    final Drawable icon;

    public PopupMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}

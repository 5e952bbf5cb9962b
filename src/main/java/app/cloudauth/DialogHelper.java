/*
 * Builds AlertDialogs that display a given layout resource. showDialog, showLightDialog and
 * showFullscreenDialog each pick a theme and background, and all of them route through
 * createDialog.
 */
package app.cloudauth;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class DialogHelper
{
    public static AlertDialog showDialog(Context context, int layout)
    {
        return createDialog(context, layout, AlertDialog.THEME_HOLO_LIGHT,true);
    }

    public static AlertDialog createDialog(Context context
            , int layout, int theme, boolean transparentView)
    {
        AlertDialog result = null;
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
            result = builder.create();
            // show() must run before setContentView, because the dialog installs its own layout
            // when first shown and that would replace content set earlier.
            result.show();
            result.setContentView(layout);
            if (transparentView) {
                Window win = result.getWindow();
                if (win != null) {
                    // A fully transparent color means only the layout's own drawing is visible.
                    win.setBackgroundDrawable(new ColorDrawable(0x00000000));
                }
            }
        }
        catch (WindowManager.BadTokenException bte) {
        }
        return result;
    }

    public static AlertDialog showLightDialog(Context context, int layout)
    {
        int theme;
        // API levels 24 and up get the NoActionBar variant of the theme.
        if (android.os.Build.VERSION.SDK_INT > 23) {
            theme = android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar;
        } else {
            theme = android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge;
        }
        return createDialog(context, layout, theme, false);
    }

    public static AlertDialog showFullscreenDialog(Context context, int layout)
    {
        int theme;
        if (Build.VERSION.SDK_INT > 23) {
            theme = android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
        } else {
            theme = android.R.style.Theme_NoTitleBar_Fullscreen;
        }
        return createDialog(context, layout, theme, false);
    }
}

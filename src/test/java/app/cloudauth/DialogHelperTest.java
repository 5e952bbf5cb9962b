package app.cloudauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /** The wait dialog that the screens show is the app's own layout, read from the resources aapt built. */
    @Test
    public void waitDialogShowsTheAppLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = DialogHelper.showDialog(activity, R.layout.loading_dlgwait);
        assertTrue(dialog.isShowing());
        TextView tip = dialog.findViewById(R.id.text_tip);
        assertEquals(activity.getString(R.string.loading), tip.getText().toString());
        assertEquals("jp.co.optex.optexvision", activity.getPackageName());
    }
}

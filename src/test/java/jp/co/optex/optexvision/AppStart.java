/*
 * Launches ActivitySplash under Robolectric in native graphics mode, with a CameraStandIn on
 * loopback whose port goes into the p2p.server property. It prints the activity's class and every
 * visible, non-empty text in the window's view tree, then draws the decor view into a PNG. The
 * server is stopped in finally, so a failing launch still releases its port. printTexts walks the
 * tree depth first and skips a hidden view along with all its children.
 */
package jp.co.optex.optexvision;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p2p.standin.CameraStandIn;
import com.velvalia.app02hd.ActivitySplash;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app as the phone does, under Robolectric - the
 * Application from the manifest, then the launcher activity - with the camera stand-in on
 * loopback, prints what the first screen holds and saves it as target/screenshots/start.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CameraStandIn cameras = CameraStandIn.start(0);
        // The property is set before the activity is built, so the app's P2P code connects to this
        // server's port.
        System.setProperty("p2p.server", "127.0.0.1:" + cameras.getPort());
        try {
            Activity activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("Activity: " + activity.getClass().getName());
            printTexts(root);
            // Native graphics mode lets the view draw real pixels. createBitmap throws when the
            // width or height is zero, so this relies on setup having laid out the decor view.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/screenshots/start.png");
            // The folder is resolved against the working directory, and mkdirs creates
            // target/screenshots if it is missing.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            cameras.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, even if its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextView subclasses with at least one character are printed; empty ones would only
        // add blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

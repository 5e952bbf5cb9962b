package app.device.cloudauth;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling, and when the reader has reached the end of the page.
 */
public class ScrollWebView extends WebView {

    public interface ScrollChangeListener {
        void onScrolled(int dx, int dy, int scrollX, int scrollY);

        void onScrollEnded(int scrollX, int scrollY, int clampedX, int clampedY);

        void onOverScrolled(int scrollX, int scrollY, int clampedX, int clampedY, float maxX);
    }

    private ScrollChangeListener listener;

    public ScrollWebView(Context context) {
        super(context);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) return;
        listener.onScrolled(l - oldl, t - oldt, l, t);
        if (!canScrollVertically(1)) {
            listener.onScrollEnded(l, t, 0, 0);
        }
    }

    /**
     * A pull past the bottom edge also ends the page, so a page shorter than the view can be
     * finished too.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (listener == null) return;
        listener.onOverScrolled(scrollX, scrollY, clampedX ? 1 : 0, clampedY ? 1 : 0,
                computeHorizontalScrollRange() - getWidth());
        if (clampedY && !canScrollVertically(1)) {
            listener.onScrollEnded(scrollX, scrollY, clampedX ? 1 : 0, 1);
        }
    }
}

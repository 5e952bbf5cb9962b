/*
 * STAND-IN for the fisheye (360°) video player library, com.AVS360.Avisonic.player, which can't be
 * had here. A plain TextureView: the camera decodes straight onto the view's own surface with no
 * dewarping, the ratio is only kept, and a tap is reported to the message
 * handler. Its parameters are read from an XML stream whose root element may carry a "ratio"
 * attribute (res/raw/setting_single.xml).
 */
package com.AVS360.Avisonic.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class SphericalVideoPlayer extends TextureView {

    /** Sent to the rendering handler once the decode surface is ready. */
    private static final int MSG_SURFACE_READY = 1;

    private Surface decodeSurface;
    private float ratio;
    private Handler tapHandler;
    private int tapWhat;
    private int tapArg;

    public SphericalVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParameter(InputStream xml) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(xml, null);
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return;
            }
            String value = parser.getAttributeValue(null, "ratio");
            if (value != null) setRatio(Float.parseFloat(value));
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException(e);
        } finally {
            xml.close();
        }
    }

    public void startRendering(SurfaceTexture texture, int width, int height, Handler handler) {
        decodeSurface = new Surface(texture);
        handler.sendEmptyMessage(MSG_SURFACE_READY);
    }

    public void startPlayback(SurfaceTexture texture, int width, int height, Handler handler) {
        startRendering(texture, width, height, handler);
    }

    public void stopRendering() {
        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }
    }

    public void stopPlayback() {
        stopRendering();
    }

    public Surface getVideoDecodeSurface() {
        return decodeSurface;
    }

    public void resize(int width, int height) {
        if (getLayoutParams() != null) {
            getLayoutParams().width = width;
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public float getRatio() {
        return ratio;
    }

    /** The dewarping zoom; kept only, as this stand-in shows the frame as decoded. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setMessageHandler(Handler handler, int what, int arg1) {
        tapHandler = handler;
        tapWhat = what;
        tapArg = arg1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tapHandler != null && event.getAction() == MotionEvent.ACTION_UP) {
            tapHandler.obtainMessage(tapWhat, tapArg, 0).sendToTarget();
            performClick();
        }
        return tapHandler != null || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}

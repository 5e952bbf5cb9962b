/*
 * A TextureView that shows a P2PDevice preview and turns touches into pan/tilt commands or local
 * pinch zoom. One touch listener passes every event to a scale detector and a gesture detector. It
 * then runs a small state machine in touchMode: a one-finger drag ends in sendPtzCommand, a pinch
 * scales the view, and a one-finger drag while zoomed pans it. Zoom state lives in baseScale,
 * currentScale and viewCenter; moveCenter and updateScale change it, and updateTransform turns it
 * into the view's matrix. Taps and long presses are posted to an optional Handler, and the nested
 * TouchedSurfaceListener hands the texture surface to the bound device.
 */
package com.velvalia.liveview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import app.device.P2PDevice;

public class TouchedTextureView extends TextureView implements GestureDetector.OnGestureListener {
    /**
     * This is the finger spacing at the moment the second pointer went down. updateScale divides
     * the live spacing by it.
     */
    private float pinchStartDistance;
    private Handler handler;
    private P2PDevice device;
    private boolean debugEnabled = false;
    private boolean commandEnabled = true;
    private static final int TOUCH_ACTION_NONE = 0;
    private static final int TOUCH_ACTION_DRAG = 1;
    private static final int TOUCH_ACTION_ZOOM = 2;
    private static final int TOUCH_ACTION_ZOOM_MOVE = 3;
    /**
     * Set for 200 ms after each command is sent. Commands that arrive in that window are dropped
     * with a warning.
     */
    private boolean ptzLocked = false;
    /**
     * Both stay -1 until attachDeviceWithHandler sets them. They become the what and arg1 of every
     * tap and long-press message.
     */
    private int messageWhat = -1;
    private int messageArg = -1;
    /**
     * Holds one of the four TOUCH_ACTION constants. ZOOM persists between gestures while the view
     * is zoomed, so the next single-finger touch becomes ZOOM_MOVE instead of DRAG.
     */
    private int touchMode = TOUCH_ACTION_NONE;
    /**
     * baseScale is the scale committed when a pinch ends. currentScale is the live scale during a
     * pinch. updateScale keeps currentScale at 1 or more, and resetView returns both to 1.
     */
    private float baseScale = 1.0f;
    private float currentScale = 1.0f;
    private Matrix transformMatrix = new Matrix();
    private PointF lastTouchPoint = new PointF();
    /**
     * The point, in unzoomed view coordinates, that the zoomed window is centred on. (0,0) means
     * no zoom centre has been chosen yet.
     */
    private PointF viewCenter = new PointF(0, 0);
    private Context context;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Only onScaleBegin matters here: it switches touchMode to zoom. The scale itself is computed
     * from raw pointer spacing in updateScale, so onScale just accepts the event.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = TOUCH_ACTION_ZOOM;
            return true;
        }
    }


    /**
     * The touch listener is installed here and again by both attach methods, because release
     * removes it.
     */
    public TouchedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, this);
        setLongClickable(true);
        setOnTouchListener(this.touchListener);
    }


    /**
     * This reads pointers 0 and 1, so it is only called from ACTION_POINTER_DOWN, where at least
     * two pointers exist.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Nothing is drawn differently at scale 1 or below. Example: width 1000, height 600, scale 2
     * gives a visible half-size of 250 by 150. A centre of (100,300) gives a begin point of
     * (-150,150), which is clamped to (0,150). Clamping keeps the visible window inside the view's
     * bounds.
     */
    private void updateTransform() {
        if (this.currentScale <= 1.0f) {
            return;
        }
        float viewWidth = (((float) getWidth()) / this.currentScale) / 2.0f;
        float viewHeight = (((float) getHeight()) / this.currentScale) / 2.0f;
        float beginX = viewCenter.x - viewWidth;
        float beingY = viewCenter.y - viewHeight;
        if (beginX < 0.0f) {
            beginX = 0.0f;
        } else if ((viewWidth * 2.0f) + beginX > ((float) getWidth())) {
            beginX = ((float) getWidth()) - (viewWidth * 2.0f);
        }
        if (beingY < 0.0f) {
            beingY = 0.0f;
        } else if ((beingY + (2.0f * viewHeight)) > ((float) getHeight())) {
            beingY = ((float) getHeight()) - (2.0f * viewHeight);
        }
        Log.d("jsw-touchtexture", "Begin Point x = " + beginX + " y=" + beingY);
        // Translating first and then scaling maps the begin point to the view's top-left corner.
        // Any point p ends up at (p - begin) * scale.
        transformMatrix.setTranslate(beginX * -1.0f, beingY * -1.0f);
        transformMatrix.postScale(this.currentScale, this.currentScale);
        setTransform(transformMatrix);
    }

    /**
     * Drag distances are divided by baseScale, so a finger move of 100 px at 2x moves the centre
     * 50 content pixels. The clamps keep the centre at least half a visible window from each edge.
     * With width 1000 at 2x, x stays within 250..750.
     */
    private void moveCenter(float distanceX, float distanceY) {
        float newX = viewCenter.x + (distanceX / this.baseScale);
        float newY = viewCenter.y + (distanceY / this.baseScale);
        float rateX = ((float) getWidth()) / this.baseScale;
        float rateY = ((float) getHeight()) / this.baseScale;
        if (newX - (rateX / 2.0f) < 0.0f) {
            newX = rateX / 2.0f;
        }
        if ((rateX / 2.0f) + newX > ((float) getWidth())) {
            newX = ((float) getWidth()) - (rateX / 2.0f);
        }
        if (newY - (rateY / 2.0f) < 0.0f) {
            newY = rateY / 2.0f;
        }
        if ((rateY / 2.0f) + newY > ((float) getHeight())) {
            newY = ((float) getHeight()) - (rateY / 2.0f);
        }
        viewCenter.set(newX, newY);
    }

    /**
     * The scale is relative to baseScale, so each pinch multiplies the committed zoom. Example:
     * start spacing 200, new spacing 300 and baseScale 1 give 1.5.
     */
    private void updateScale(MotionEvent event, float oldDistance) {
        if (event.getPointerCount() < 2) {
            return;
        }
        float newDistance = computeSpacing(event);
        float oldScale = this.currentScale;
        this.currentScale = (newDistance / oldDistance) * this.baseScale;
        // A change of less than about 10% from the previous value is ignored, which stops small
        // jitter. Going from 1.0 to 1.05 keeps 1.0.
        if (this.currentScale / oldScale < 1.1d && this.currentScale / oldScale > 0.9d) {
            this.currentScale = oldScale;
        }
        if (this.currentScale < 1.0f) {
            this.currentScale = 1.0f;
        }
        Log.d("jsw-touchtexture", "newScale =" + this.currentScale);
    }

    private float computeSpacing(MotionEvent event) {
        float distanceX = event.getX(0) - event.getX(1);
        float distanceY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((double) ((distanceX * distanceX) + (distanceY * distanceY)));
    }


    /**
     * A command type of -1 skips that axis, so a diagonal drag can send one step per axis.
     * flipEnabled on the device is true from the send until the lock clears.
     */
    private void sendPtzCommand(final int cmdTypeX, final int cmdStepX, final int cmdTypeY, final int cmdStepY) {
        if (this.ptzLocked) {
            Log.w("jsw-touchtexture", "sendIOCtrl_PTAction, LOCK!!!");
        } else {
            Log.i("jsw-touchtexture", "sendIOCtrl_PTAction, cmdX=" + cmdTypeX + " stip:" + cmdStepX + " cmdY=" + cmdTypeY + " step:" + cmdStepY);
            this.ptzLocked = true;
            if (this.device != null) {
                this.device.flipEnabled = true;
                if (cmdTypeX != -1) {
                    this.device.sendPtzStep(cmdTypeX, cmdStepX);
                }
                if (cmdTypeY != -1) {
                    this.device.sendPtzStep(cmdTypeY, cmdStepY);
                }
            }
            // The timer's single finish after 200 ms clears the lock and flipEnabled. Ticks are
            // not used.
            new CountDownTimer(200, 200) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    ptzLocked = false;
                    if (device != null) {
                        device.flipEnabled = false;
                    }
                }
            }.start();
        }
    }

    /**
     * バインドであるP2PDeviceをリリースします。
     */
    public void release() {
        // Removing the listener stops new touch handling until one of the attach methods runs
        // again. The handler and message codes are left as they are.
        this.setOnTouchListener(null);
        if (device != null) {
            device = null;
        }
    }

    /**
     * Puts the zoom state back to 1 and applies an identity transform. ACTION_POINTER_UP calls it
     * when a pinch ends at scale 1, and the surface listener calls it after a size change.
     */
    public void resetView()
    {
        Log.d("jsw-touchtexture", "Reset View");
        this.baseScale = 1.0f;
        this.currentScale = 1.0f;
        viewCenter.set(0,0);
        this.transformMatrix.setScale(1.0f, 1.0f);
        transformMatrix.postTranslate(0, 0);
        setTransform(transformMatrix);
    }



    /**
     * The touch listener ignores the gesture detector's result, so these return values do not
     * decide whether an event is consumed.
     */
    public boolean onDown(MotionEvent event) {
        return false;
    }

    public boolean onFling(MotionEvent down, MotionEvent move, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Posts a message with arg2 9 and the device as obj, so the receiver can tell a long press
     * from a tap.
     */
    public void onLongPress(MotionEvent event) {
        if (this.debugEnabled)
            Toast.makeText(this.context, "onLongPress", Toast.LENGTH_SHORT).show();
        if (this.handler != null) {
            Message message = this.handler.obtainMessage(this.messageWhat, this.messageArg, 9, this.device);
            message.sendToTarget();
        }
    }

    public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent event) {
    }

    /**
     * Posts a message with arg2 1 and the device as obj. Without a handler it reports the tap as
     * not handled.
     */
    public boolean onSingleTapUp(MotionEvent event) {
        if (this.debugEnabled)
            Toast.makeText(this.context, "onSingleTapUp", Toast.LENGTH_SHORT).show();
        if (this.handler != null) {
            Message message = this.handler.obtainMessage(this.messageWhat, this.messageArg, 1, this.device);
            message.sendToTarget();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Every event goes to both detectors first. That way onScaleBegin can switch touchMode to zoom
     * before the switch below reads it.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A first finger on an unzoomed view starts a drag. A first finger while
                    // zoomed starts a pan. Other modes are left unchanged.
                    if (touchMode == TOUCH_ACTION_NONE) {
                        Log.d("jsw-touchtexture", "Drag mode");
                        touchMode = TOUCH_ACTION_DRAG;
                    } else if (TOUCH_ACTION_ZOOM == touchMode) {
                        Log.d("jsw-touchtexture", "Zoom move mode");
                        touchMode = TOUCH_ACTION_ZOOM_MOVE;
                    }

                    if (debugEnabled)
                        Log.d("jsw-touchtexture", "Start X=" + event.getX() + " Y=" + event.getY());
                    // The start point is kept for the drag distance measured on ACTION_UP and as
                    // the reference for panning.
                    lastTouchPoint.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d("jsw-touchtexture", "ACTION_POINTER_DOWN, Motion Pointer downP");
                    touchMode = TOUCH_ACTION_ZOOM;
                    lastTouchPoint.set(event.getX(), event.getY());
                    PointF newMiddlePoint = new PointF(0, 0);
                    computeMidPoint(newMiddlePoint, event);

                    // On the first pinch the zoom centres on the fingers' midpoint. On later
                    // pinches the centre is shifted by the midpoint's offset from the view centre,
                    // scaled down by baseScale. Note that getWidth() / 2 uses integer division.
                    if (baseScale == 1.0f) {
                        viewCenter.set(newMiddlePoint.x, newMiddlePoint.y);
                    } else {
                        Log.d("jsw-touchtexture", "Old Center x=" + viewCenter.x + " y= " + viewCenter.y);
                        Log.d("jsw-touchtexture", "MidPoint x=" + newMiddlePoint.x + " y= " + newMiddlePoint.y);
                        Log.d("jsw-touchtexture", "Width=" + getWidth() + " Height= " + getHeight());
                        moveCenter(newMiddlePoint.x - (getWidth() / 2), newMiddlePoint.y - (getHeight() / 2));
                    }
                    Log.d("jsw-touchtexture", "New Center x=" + viewCenter.x + " y= " + viewCenter.y);
                    pinchStartDistance = computeSpacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag changes nothing while the finger moves. Its command is only worked
                    // out on ACTION_UP.
                    if (touchMode == TOUCH_ACTION_DRAG) {
                        {
                            return false;
                        }
                    } else if (TOUCH_ACTION_ZOOM == touchMode)
                    // Zooming mode
                    {
                        updateScale(event, pinchStartDistance);
                    } else if (TOUCH_ACTION_ZOOM_MOVE == touchMode) {
                        // Panning needs the finger to move more than 1/30 of the view in some
                        // direction. With width 1200 that is 40 px. Smaller moves are skipped and
                        // the reference point is not updated.
                        float stepX = ((float) getWidth() / 30);
                        float stepY = ((float) getHeight() / 30);
                        float distanceX = lastTouchPoint.x - event.getX();
                        float distanceY = lastTouchPoint.y - event.getY();
                        if (Math.abs(distanceX) > stepX || Math.abs(distanceY) > stepY) {
                            moveCenter(distanceX, distanceY);
                            lastTouchPoint.set(event.getX(), event.getY());
                            if (debugEnabled) {
                                Log.d("jsw-touchtexture", "Zoom Move New Center x=" + viewCenter.x + " y= " + viewCenter.y);
                            }
                        } else {
                            return false;
                        }

                    } else {
                        return false;
                    }
                    updateTransform();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    Log.d("jsw-touchtexture", "Mointion Pointer up");
                    // If the pinch ends above 1x, that scale is committed as baseScale and the
                    // mode stays zoom. Otherwise the zoom is dropped completely.
                    if (TOUCH_ACTION_ZOOM == touchMode) {
                        updateScale(event, pinchStartDistance);
                        if (currentScale > 1.0f) {
                            baseScale = currentScale;
                        } else {
                            touchMode = TOUCH_ACTION_NONE;
                            resetView();
                        }
                    } else {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    int x = 1;
                    int y = 1;
                    // getWidth() / 16 is integer division before the cast, which splits the width
                    // into 16 steps and the height into 5. Example: width 1600 and a drag of 250
                    // px to the left give stepX 100 and a step count of 2.
                    float stepX = (float) (getWidth() / 16);
                    float stepY = (float) (getHeight() / 5);
                    float distanceX = (lastTouchPoint.x - event.getX()) / stepX;
                    float distanceY = (lastTouchPoint.y - event.getY()) / stepY;
                    x = (int) Math.abs(distanceX);
                    y = (int) Math.abs(distanceY);
                    if (debugEnabled)
                        Log.d("jsw-touchtexture", "setp X:" + distanceX + " Y:" + distanceY + " x:" + x + " y:" + y);
                    if (touchMode == TOUCH_ACTION_DRAG) {
                        if (commandEnabled) {
                            // A null device passes this check. In that case sendPtzCommand only
                            // takes the lock and starts the timer.
                            if ((device == null) || (device.getSettings().isPtzSupported())) {
                                distanceX = lastTouchPoint.x - event.getX();
                                distanceY = lastTouchPoint.y - event.getY();

                                int cmdTypeX = -1;
                                int cmdTypeY = -1;
                                try {
                                    // An axis needs more than 100 px of travel. On x, a finger
                                    // that moved right gives a negative distance and type 3, and
                                    // leftwards gives 4. On y, downwards gives 1 and upwards gives
                                    // 2.
                                    if (Math.abs(distanceX) > (float) 100) {
                                        cmdTypeX = (distanceX < 0) ? 3 : 4;
                                    }

                                    if (Math.abs(distanceY) > (float) 100) {
                                        cmdTypeY = (distanceY < 0) ? 1 : 2;
                                    }

                                    sendPtzCommand(cmdTypeX, x, cmdTypeY, y);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Log.d("jsw-touchtexture", "Wrong device Type");
                            }
                        }
                        // The drag always ends here, even when commands are disabled, so the next
                        // touch starts a fresh drag.
                        touchMode = TOUCH_ACTION_NONE;
                    } else if (TOUCH_ACTION_ZOOM_MOVE == touchMode) {
                        distanceX = lastTouchPoint.x - event.getX();
                        distanceY = lastTouchPoint.y - event.getY();
                        moveCenter(distanceX, distanceY);
                        Log.d("jsw-touchtexture", "Zoom Move New Center x=" + viewCenter.x + " y= " + viewCenter.y);
                        updateTransform();
                        touchMode = TOUCH_ACTION_ZOOM;
                        if (debugEnabled) {
                            Log.d("jsw-touchtexture", "Finish zoom move");
                        }
                    }
                    break;
                default:
                    return false;

            }
            // Returning false lets the view's own onTouchEvent also get the event, since the view
            // is clickable and long-clickable.
            return false;
        }
    };

    /**
     * 指定のオブジェクトをこのViewにバインドします。
     *
     * @param device        バインド対象となるP2PDevice
     * @param previewAction 未使用
     */
    public void attachDevice(P2PDevice device, int previewAction) {
        // Reinstalls the listener that release removed. A handler set by an earlier
        // attachDeviceWithHandler stays in place.
        this.setOnTouchListener(this.touchListener);
        this.device = device;
    }

    /**
     * 指定のオブジェクトをこのViewにバインドします。
     *
     * @param device  バインド対象となるP2PDevice
     * @param handler メッセージ送信先のハンドラ
     * @param what    メッセージコード
     * @param arg     メッセージ引数
     */
    public void attachDeviceWithHandler(P2PDevice device, Handler handler, int what, int arg) {
        // The handler and message codes set here are used by onSingleTapUp and onLongPress.
        this.setOnTouchListener(this.touchListener);
        this.device = device;
        this.handler = handler;
        this.messageWhat = what;
        this.messageArg = arg;
    }

    /**
     * Passes the texture's surface to the bound device. It reads the view's device field directly,
     * so it follows attach and release.
     */
    public static class TouchedSurfaceListener implements TextureView.SurfaceTextureListener {
        public String tag = TouchedSurfaceListener.class.getSimpleName();
        public boolean debugEnabled = false;
        private TouchedTextureView touchedView = null;

        public TouchedSurfaceListener(TouchedTextureView view) {
            if (debugEnabled)
                Log.d(tag, "TouchedSurfaceTextureListener(): " + view);
            this.touchedView = view;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (debugEnabled)
                Log.d(tag, "onSurfaceTextureAvailable(): " + width + "x" + height + " @ " + surface);
            if (touchedView.device == null) {
                Log.w(tag, "Lost P2PDev target!");
            } else {
                // A new Surface is wrapped around the texture on each call and given to the device
                // for preview.
                touchedView.device.setPreviewSurface(new Surface(surface));
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (debugEnabled)
                Log.d(tag, "onSurfaceTextureSizeChanged(): " + width + "x" + height + " @ " + surface);
            if (touchedView.device == null) {
                Log.w(tag, "Lost P2PDev target!");
            } else {
                // The preview surface is cleared before the device gets the resized surface. The
                // zoom is then reset because the old scale and centre were worked out for the
                // previous size.
                touchedView.device.setPreviewSurface(null);
                touchedView.device.setSurface(new Surface(surface), width, height);
                touchedView.resetView();
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (debugEnabled)
                Log.d(tag, "onSurfaceTextureUpdated(): " + surface);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (debugEnabled)
                Log.d(tag, "onSurfaceTextureDestroyed(): " + surface);
            // Returning false tells TextureView not to release the SurfaceTexture itself after
            // this callback.
            return false;
        }
    }


    /**
     * Measurement is left entirely to TextureView.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

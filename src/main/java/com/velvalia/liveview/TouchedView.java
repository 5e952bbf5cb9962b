/*
 * Shows live video frames from a P2PDevice in a matrix-scaled ImageView and turns touches into
 * zoom, pan or pan-tilt step commands. The device calls onBitmapLoaded on its own thread, and
 * frameHandler copies each frame into a bitmap that this view owns. onMeasure fits that image to
 * the view and centres it, which gives the offsetX/offsetY pair later used for re-centring. The
 * touch listener picks one of three touch modes: a pinch rescales imageMatrix, a drag pans a
 * zoomed image, and a swipe at minimum zoom sends rate-limited PTZ steps to the device. attach
 * must be called before frames or PTZ commands flow, and detach unhooks the view again.
 */
package com.velvalia.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import app.device.TileLoadListener;
import app.device.P2PDevice;

import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityMain;

public class TouchedView extends ImageView implements
		GestureDetector.OnGestureListener, TileLoadListener {

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * Set while a PTZ command is in flight; sendPtCommand drops any command that arrives while it
	 * is set, and a 200 ms timer clears it.
	 */
	private boolean ptLocked = false;
	
	// ImageMatrix is used to display the image
	public Matrix imageMatrix = new Matrix();
	// DrawMatrix is used for real time scrolling, then copied to ImageMatrix
	public Matrix drawMatrix = new Matrix();
	// SavedMatrix saves the imageMatrix at its current state for other purposes.
	private Matrix savedMatrix = new Matrix();

	/** The last received frame */
	private Bitmap lastFrame = null;

	float[] matrixValues;

	/**
	 * 0 means no gesture, 1 means one finger down, and 2 means a pinch with two or more pointers.
	 */
	private int touchMode = 0;

	public boolean touchEnabled = true;
	PointF midPoint = new PointF();
	PointF startPoint = new PointF();
	private float pinchStartSpan;

	float viewWidth;
	float viewHeight;
	float imageWidth,imageHeight;
	/**
	 * Centring offsets computed in onMeasure; resetToCenter and isAtEdge reuse them.
	 */
	float offsetX, offsetY;
	float currentScale = 1.0f;

	Bitmap bitmap;
	Canvas canvas;

	float minScale;

	/**
	 * Only when this is true does ACTION_UP treat the gesture as a PTZ swipe. It keeps its value
	 * from the previous move, and only a move at minimum scale, or with reconnection panning
	 * disallowed, sets it back to true.
	 */
	private boolean dragging = true;

	private P2PDevice device;

	/**
	 * Sets up the scale and gesture detectors, switches the view to matrix scaling and installs
	 * touchListener as the source of all touch handling.
	 */
	public TouchedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);

		this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		imageMatrix.setTranslate(1f, 1f);
		matrixValues = new float[9];

		setImageMatrix(imageMatrix);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(this);
		setLongClickable(true);
		setOnTouchListener(touchListener);

	}
	
	/**
	 * Sets p to the average of the first two pointers, so it needs at least two pointers in the
	 * event.
	 */
	private void setMidpoint(PointF p, MotionEvent event)  {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		p.set(x / 2f,  y / 2f);
	}

	/**
	 * Check if image offsets are at the edge of the view
	 */
	private boolean isAtEdge() {
		if (bitmap == null)
			return false;

		// Maps the bitmap's corners through drawMatrix, the candidate pan, to see where the image
		// would land before that pan is committed.
		float[] values = new float[9];
		drawMatrix.getValues(values);

		int deltaX = 0;
		int deltaY = 0;

		float x0 = values[0] * deltaX + values[1] * deltaY + values[2];
		float x1 = values[3] * deltaX + values[4] * deltaY + values[5];

		int deltaX2 = bitmap.getWidth();
		int deltaY2 = 0;
		int deltaX3 = 0;
		int deltaY3 = bitmap.getHeight();
		int deltaX4 = bitmap.getWidth();
		int deltaY4 = bitmap.getHeight();

		// four points of the image
		float x2 = values[0] * deltaX2 + values[1] * deltaY2 + values[2];
		float x3 = values[0] * deltaX3 + values[1] * deltaY3 + values[2];
		float x4 = values[0] * deltaX4 + values[1] * deltaY4 + values[2];

		float y2 = values[3] * deltaX2 + values[4] * deltaY2 + values[5];
		float y3 = values[3] * deltaX3 + values[4] * deltaY3 + values[5];
		float y4 = values[3] * deltaX4 + values[4] * deltaY4 + values[5];

		// set the threshold according to the screen size of the zoomed image
		double threshold;
		// The threshold depends on bitmap width and orientation. For example, with a 1280-wide
		// bitmap in landscape the left bound is 1280 * 5 / 3, about 2133, and the method returns
		// true if every sampled x is below it. It also returns true if every sampled x exceeds two
		// thirds of offsetX, and runs the same tests vertically; a true result vetoes the pan.
		if (bitmap.getWidth() == 1280){
			if(ActivityLiveView.isLandscape)
				threshold = (5f);
			else
				threshold = (2.5f);
		}
		else if (bitmap.getWidth() == 640 ){
			if(ActivityLiveView.isLandscape){
				threshold = (7f);
			}
			else {
				threshold = (5);
			}
		}
		else {
			if(ActivityLiveView.isLandscape){
				threshold = (16f);
			}
			else {
				threshold = (10f);
			}
		}

		// judge if zoomed image is at the edge of the screen 
		if ((x0 < bitmap.getWidth() * (threshold) / 3.0)
				&& (x2 < bitmap.getWidth() * (threshold) / 3.0)
				&& (x3 < bitmap.getWidth() * (threshold) / 3.0)
				&& (x4 < bitmap.getWidth() * (threshold) / 3.0))
			return true;

		// horizontal compare
		if ((x0 > offsetX * 2.0f / 3.0f) && (x2 > offsetX * 2.0f / 3.0f)
				&& (x3 > offsetX * 2.0f / 3.0f)
				&& (x4 > offsetX * 2.0f / 3.0f))
			return true;

		// vertical compare
		if ((x1 < bitmap.getHeight() * (threshold) / 3.0)
				&& (y3 < bitmap.getHeight() * (threshold) / 3.0)
				&& (y2 < bitmap.getHeight() * (threshold) / 3.0)
				&& (y4 < bitmap.getHeight() * (threshold) / 3.0))
			return true;

		if ((x1 > offsetY * 2.0f / 3.0f) 
				&& (y3 > offsetY * 2.0f / 3.0f)
				&& (y2 > offsetY * 2.0f / 3.0f)
				&& (y4 > offsetY * 2.0f / 3.0f))
			return true;

		return false;
	}


	/**
	 * minScale is the fit ratio: for a 1080x1920 view and a 1280x720 bitmap it is min(0.84375,
	 * 2.67) = 0.84375. The matrix is only scaled down, never up; a null bitmap gives 1.
	 */
	private void applyMinScale()
	{
		minScale = bitmap == null ? 1.0f : Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
		if (minScale < 1.0)
			imageMatrix.postScale(minScale, minScale);
	}

	/**
	 * Same fit ratio as applyMinScale, but it only records it for isAtMinScale and resetToCenter
	 * without touching the matrix.
	 */
	private void updateMinScale()
	{
		minScale = bitmap == null ? 1.0f : Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
	}


	/**
	 * Only onScaleBegin acts here, switching to pinch mode; the zoom itself is computed in
	 * touchListener from pinchSpan ratios.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector gestureDetector)
		{
			return true;	
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector gestureDetector)
		{
			touchMode = 2;
			return true;	
		}
	}

	/**
	 * Sends at most one pan and one tilt step per call; -1 skips an axis. flipEnabled stays set on
	 * the device until the unlock timer fires.
	 */
	private void sendPtCommand(int cmdPanning, int stepXY, int cmdTilting, int stepZ){
		
		Log.d("TouchedView", "sendIOCtrl_PTAction, cmdX:" + cmdPanning + " step:" + stepXY
				+ " cmdY:" + cmdTilting + " step:" + stepZ);
		
		if (ptLocked) {
			Log.e("lock PT","PT is lock");
			return;
		}
		ptLocked = true;
		
		if (this.device != null){
			device.flipEnabled = true;
			if (cmdPanning != -1){
				this.device.sendPtzStep(cmdPanning, stepXY);
			}
			if (cmdTilting != -1){
				this.device.sendPtzStep(cmdTilting, stepZ);
			}
		}
		
		// unlock PT commands after 200 ms
		new CountDownTimer(200,200) {
			@Override
			public void onTick(long millisUntilFinished) {
				// not used
			}
			@Override
			public void onFinish() {
				// Runs 200 ms later and clears the lock, so swipes inside that window are dropped
				// rather than queued.
				ptLocked = false;
				if (device != null){
					Log.e("lock PT","PT is unlock");
					device.flipEnabled = false;
				}
			}
		}.start();
	}
	
	/**
	 * Handles touches only once touchEnabled is true and at least one frame has arrived. Returning
	 * false lets the view's own onTouchEvent still run, so click handling is kept.
	 */
	private OnTouchListener touchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent motion)
		{
			if (!touchEnabled)
				return false;

			if (lastFrame == null)
				return false;
			
			// Both detectors see every event first; the scale detector can switch touchMode to 2
			// before the switch below reads it.
			scaleDetector.onTouchEvent(motion);
			gestureDetector.onTouchEvent(motion);
			imageMatrix.getValues(matrixValues);
			int action = motion.getAction() & MotionEvent.ACTION_MASK;
			
			int offsetX, offsetY;

			switch (action)
			{
			// Records the finger position and a snapshot of the matrix, so later moves are applied
			// to savedMatrix rather than accumulated.
			case MotionEvent.ACTION_DOWN:
				touchMode = 1;
				updateMinScale();
				startPoint.set(motion.getX(), motion.getY());
				savedMatrix.set(imageMatrix);
				midPoint.set(motion.getX(), motion.getY());
				startPoint.set(midPoint);
				
				break;
			// Lifting one pointer of a pinch runs resetToCenter while touchMode is still 2, so a
			// zoom below minScale snaps back.
			case MotionEvent.ACTION_POINTER_UP:
				updateMinScale();
				resetToCenter();
				touchMode = 0;
				break;
			case MotionEvent.ACTION_UP:
				float offsetXF = startPoint.x - motion.getX();
				float offsetYF = startPoint.y - motion.getY();
				
				// Converts the swipe distance into step counts: the width is split into 16 slices
				// and the height into 5. For example, on a 1600-pixel-wide view a 250-pixel swipe
				// gives 250 / 100 = step 2.
				offsetXF /= (getWidth()/16);
				offsetYF /= (getHeight()/5);
				
				offsetX = (int)Math.abs(offsetXF);
				offsetY = (int)Math.abs(offsetYF);
				
				Log.d( "TouchedView", "setp X:"+offsetXF + " Y:" + offsetYF + " x:"+offsetX + " y:"+offsetY+
						" mode:"+touchMode);
				
				if (touchMode == 1 && dragging)
				{
					if (touchEnabled) {
						if (lastFrame != null) {
							if(device != null && device.getSettings().isPtzEnabled()){
								try {
									float pointX = startPoint.x - motion.getX();
									float pointY = startPoint.y - motion.getY();
									
									// horizontal swipe: 3 or 4, vertical swipe: 1 or 2
									int cmdX = -1;
									// A component counts only beyond 100 pixels. Finger moving
									// right or down makes pointX or pointY negative, giving
									// command 3 or 1 respectively.
									if (Math.abs(pointX) > 100){
										cmdX = pointX < 0 ? 3 : 4;
									}
									
									int cmdY = -1;
									if (Math.abs(pointY) > 100) {
										cmdY = pointY < 0 ? 1 : 2;
									}
									sendPtCommand(cmdX, offsetX, cmdY, offsetY);
								} 
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				touchMode = 0;
				break;
			// A second finger starts a pinch: it disables PTZ swiping for this gesture and stores
			// the starting span and midpoint.
			case MotionEvent.ACTION_POINTER_DOWN:
				touchMode = 2;
				dragging = false;
				startPoint.set(motion.getX(), motion.getY());
				savedMatrix.set(imageMatrix);
				pinchStartSpan = pinchSpan(motion);
				setMidpoint(midPoint, motion);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == 1)
				{
					// Panning only applies while zoomed in past minScale. Each move rebuilds
					// drawMatrix from savedMatrix, then copies it to imageMatrix only if isAtEdge
					// allows.
					if (ActivityMain.sAllowRecon && !isAtMinScale())
					{
						dragging = false;
						drawMatrix.set(savedMatrix);
						float distX = motion.getX() - startPoint.x;
						float distY = motion.getY() - startPoint.y;
						drawMatrix.postTranslate(distX, distY);
						if (!isAtEdge()){
							imageMatrix.set(drawMatrix);
						}
					}
					else
					{
						dragging = true;
					}
				}
				else if (touchMode == 2)
				{
					dragging = false;
					// Scale is the span relative to the start: a span going from 200 to 300 pixels
					// scales savedMatrix by 1.5 about the midpoint.
					float span = pinchSpan(motion);
					float scaleValue = span / pinchStartSpan;
					imageMatrix.set(savedMatrix);
					imageMatrix.postScale(scaleValue, scaleValue, midPoint.x, midPoint.y);
				}
				break;

			}
			// Applied after every event, even unchanged, so the displayed matrix always tracks
			// imageMatrix.
			setImageMatrix(imageMatrix);
			return false;
		}
	};

	/**
	 * Restores the fitted scale and centring offsets only when a pinch has left the horizontal
	 * scale below minScale; larger zooms are kept.
	 */
	private void resetToCenter()
	{
		float[] currentValues = new float[9];
		imageMatrix.getValues(currentValues);
		if (touchMode == 2)
		{
			if (currentValues[Matrix.MSCALE_X] < minScale)
			{
				imageMatrix.setScale(minScale, minScale);
				imageMatrix.postTranslate(offsetX, offsetY);
			}
		}
	}
	

	private boolean isAtMinScale()
	{
		float[] currentValues = new float[9];
		imageMatrix.getValues(currentValues);
		return (currentValues[Matrix.MSCALE_X] <= minScale);
	}

	/**
	 * Distance between the first two pointers; ACTION_POINTER_DOWN has at least two, so index 1
	 * exists.
	 */
	private float pinchSpan(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * Does nothing unless attached; otherwise it unregisters and drops the drawing bitmap, so the
	 * next frame reallocates it.
	 */
	public void detach() {
		if (device != null) {
			device.removeEventListener(this);
			device = null;
			canvas = null;
			bitmap = null;
		}
	}

	@Override
	public void onTileReady(int sequenceNumber, Object token, int left, int top) {

	}

	public synchronized Bitmap getLastFrame() {
		return lastFrame;
	}

	/**
	 * Runs on the thread that constructed the view. Each frame is drawn into a bitmap owned by
	 * this view. That bitmap is reused and reallocated when its width or height differs from the
	 * displayed image.
	 */
	private Handler frameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The bundle key matches the one onBitmapLoaded writes. The drawing bitmap is created
			// on the first frame and recreated whenever the frame size differs from
			// imageWidth/imageHeight.
			Bitmap bmp = (Bitmap)msg.getData().getParcelable("image");
			TouchedView.this.lastFrame = bmp;

			if (TouchedView.this.canvas == null && TouchedView.this.bitmap == null)
			{
				TouchedView.this.bitmap = Bitmap.createBitmap(bmp.getWidth(),  bmp.getHeight(), bmp.getConfig());
				TouchedView.this.canvas = new Canvas(bitmap);
				setImageBitmap(TouchedView.this.bitmap);
			}
			else if (imageWidth != bmp.getWidth() || imageHeight != bmp.getHeight())
			{
				TouchedView.this.bitmap = Bitmap.createBitmap(bmp.getWidth(),  bmp.getHeight(), bmp.getConfig());
				TouchedView.this.canvas = new Canvas(bitmap);
				try {
					setImageBitmap(TouchedView.this.bitmap);
				} catch (Exception e) {
					Log.e("TouchedView", "handler, setImageBitmap exception:"+e.toString());
				}
			}

			// Copies the frame into the view's own bitmap, which is already set as the image, so
			// invalidate alone shows it.
			TouchedView.this.canvas.drawBitmap(bmp, 0f, 0f, new Paint());
			
			TouchedView.this.invalidate();
		}
	};

	/**
	 * Called off the UI thread; it hands the frame to frameHandler so all drawing happens on the
	 * handler's thread.
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Object token) {
		Message msg = new Message();
		Bundle b = new Bundle();

		b.putParcelable("image", bitmap);

		msg.setData(b);
		frameHandler.sendMessage(msg);
	}

	/**
	 * Fits the image inside the view and centres it, then resets currentScale. For example, a
	 * 1080x1920 view and a 1280x720 image give scale 0.84375, offsetX 0 and offsetY (1920 - 607.5)
	 * / 2 = 656.25.
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Remeasure with new dimensions 
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		float scaleX = viewWidth / imageWidth;
		float scaleY = viewHeight / imageHeight;
		float scale = Math.min(scaleX, scaleY);

		imageMatrix.setScale(scale,  scale);
		setImageMatrix(imageMatrix);
		currentScale = 1.0f;
		offsetY = viewHeight - imageHeight * scale;
		offsetX = viewWidth - imageWidth * scale;
		offsetY /= 2.0f;
		offsetX /= 2.0f;
		imageMatrix.postTranslate(offsetX, offsetY);
		setImageMatrix(imageMatrix);

	} 

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
			float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onTileFailed(int sequenceNumber, Object token, int left,
			int top) {

	}

	/**
	 * Records the image size so frameHandler can detect resolution changes and onMeasure can fit
	 * the image.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.imageWidth= bm.getWidth();
		this.imageHeight = bm.getHeight();
	}

	public void setMaxZoom(float maxZoom) {

	}

	/**
	 * Registers for frames and stores the device that sendPtCommand targets.
	 */
	public void attach(P2PDevice device, int sid) {
		device.addAVListener(this);
		this.device = device;
	}

}

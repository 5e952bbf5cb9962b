/*
 * Shows an editable grid of cells, five by five by default, over a translucent layer. Each cell's
 * state is kept as an ASCII '0' or '1' byte in privacyMask at index x + y * hGridSize. Touches go
 * through a GestureDetector: a single tap toggles one cell, and a scroll darkens the cells the
 * finger passes over. Cells are painted into an offscreen bitmap that onDraw creates on the first
 * draw and then copies to the screen, with '1' cells dark and '0' cells light. Callers can read or
 * set the mask as a byte array or as an int where bit i is set when cell i is '0', and can fill
 * the grid by column.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class DrawView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private Paint bitmapPaint = new Paint(), fillPaint = new Paint();
    private Bitmap mBitmap = null;
    private Canvas cv = null;
    /**
     * Stays true until the first onDraw. Until then there is no bitmap or canvas, so cell drawing
     * returns false, and size or grid changes only store values.
     */
    private boolean FIRST_DRAW = true;
    private int viewWidthSize = 0;
    private int viewHeightSize = 0;
    private float gridWidthSize;
    private float gridHeightSize;
    /**
     * The cell of the last rectangle drawn by any path, including full repaints. paintAtPoint
     * compares against it so a cell is not repainted while the finger stays inside it.
     */
    private int vLastX = -1, vLastY = -1;
    private int hGridSize = 5;
    private int vGridSize = 5;
    private GestureDetector gesture;
    /**
     * One byte per cell, '0' or '1', sized from the defaults and replaced by setGridSize.
     */
    private byte[] privacyMask = new byte[hGridSize * vGridSize];
    private final String tag = DrawView.class.getSimpleName();

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    /************************************************************/
    /*********
     * Private area
     ***********/
    /************************************************************/
    /* Calculate the grid position of the pointer ID on the view */
    private boolean paintAtPoint(float x, float y) {
        // Cell sizes stay zero until onSizeChanged runs; returning false then reports the scroll
        // as not handled.
        if ((gridWidthSize <= 0) || (gridHeightSize <= 0)) {
            Log.e(tag, "calcGridPosition, mGrid width or height <= 0");
            return false;
        }
        int nx = (int) (x / gridWidthSize);
        int ny = (int) (y / gridHeightSize);
        // Points outside the grid are consumed without painting.
        if (nx < 0 || ny < 0 || nx >= hGridSize || ny >= vGridSize) {
            return true;
        }
        // A cell is darkened when the pointer is in a different column from the last drawn cell,
        // or in a different row while the cell is still '0'. For example, with 100-pixel cells a
        // point at (250, 120) maps to cell (2, 1).
        if ((vLastX != nx && ((nx < hGridSize) // Draw only when cell not
                                              // penetrated
        )) || (vLastY != ny && ((ny < vGridSize) && (getCellValue(nx, ny) == '0')))) {
            // The mask becomes '1' only if the bitmap draw succeeded, so before the first draw the
            // mask stays unchanged.
            if (darkenCell(nx, ny)) { // rectangle was drawn, update mask value
                                      // and redraw
                setCellValue(nx, ny, (byte) '1');
            }
            this.invalidate();
        }
        return true;
    }

    private boolean lightenCell(int x, int y) {
        // Alpha 30 over black gives the light look of '0' cells; darkenCell uses alpha 210 for '1'
        // cells.
        return drawCellMask(x, y, Color.BLACK, 30);
    }

    /*
     * Create a Mask form canvas for draw into Bitmbap, can used as source /
     * dest. Setting the canvas to Mask and then drawing performs a the way the
     * bitmap draws in this window
     */
    private void createMaskBitmap(int w, int h) {
        // Create a bitmap
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Place everything in a canvas which will be taken to this bitmap
        cv = new Canvas();
        cv.setBitmap(mBitmap);
        // draw background
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setAlpha(15);
        // Fills the whole bitmap with a faint black at alpha 15. The one-pixel gaps that
        // drawRectangle leaves between cells show this fill as grid lines.
        cv.drawRect(0, 0, w, h, fillPaint);
        // draw grid
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        // Repaints every cell from the mask, so a rebuilt bitmap matches the current state.
        refreshAll();
        Log.d(tag, "createBmpMask, w:" + mBitmap.getWidth() + " h:" + mBitmap.getHeight());
    }

    private boolean darkenCell(int x, int y) {
        return drawCellMask(x, y, Color.BLACK, 210);
    }

    private boolean drawCellMask(int x, int y, int fillColor, int alpha) {
        fillPaint.setColor(fillColor);
        fillPaint.setAlpha(alpha);
        // SRC replaces pixels instead of blending them. A dark cell turned light therefore ends at
        // alpha 30, not a mix of both.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        return drawRectangle(x, y);
    }

    private boolean drawRectangle(int x, int y) {
        if ((cv == null) || (fillPaint == null)) {
            Log.e(tag, "drawRectangle, null point exception, cv or drawPaint are null");
            return false;
        }
        // Records this cell as the last one drawn, for paintAtPoint.
        vLastX = x;
        vLastY = y;
        int startX = (int) (gridWidthSize * x);
        int startY = (int) (gridHeightSize * y);
        // The right and bottom edges stop one pixel short. With 100.6-pixel cells, cell 1 spans x
        // 100 to 199 and cell 2 starts at 201, so column 200 keeps the background fill.
        cv.drawRect(startX, startY, (int) (gridWidthSize + startX - 1), (int) (gridHeightSize + startY - 1), fillPaint);
        return true;
    }

    private void refreshCell(int x, int y) {
        // Any byte other than '0' or '1', such as the -1 from getMaskValue, leaves the cell as
        // drawn.
        if (getCellValue(x, y) == '1') {
            this.darkenCell(x, y);
        } else if (getCellValue(x, y) == '0') {
            this.lightenCell(x, y);
        }
    }

    private byte getMaskValue(int index) {
        if (index >= this.privacyMask.length) {
            // -1 marks an index past the end of the array.
            return -1;
        } else {
            return this.privacyMask[index];
        }
    }

    private byte getCellValue(int x, int y) {
        // false protection
        if (x < 0 || y < 0 || x >= hGridSize || y >= vGridSize) {
            // Outside the grid a cell reads as '0', the unset state.
            return '0';
        }
        // Row-major index: cell (2, 1) in a 5-wide grid is 2 + 1 * 5 = 7.
        int index = x + y * hGridSize;
        return getMaskValue(index);
    }

    private void resetMask() {
        Arrays.fill(privacyMask, (byte) '0');
    }

    private boolean onTapAt(float x, float y) {
        int nx = (int) (x / gridWidthSize);
        int ny = (int) (y / gridHeightSize);
        boolean ret = false;
        // Toggles the cell: a '0' cell is darkened and set to '1', and anything else is lightened
        // and set to '0'. The mask changes and the view is invalidated only when the draw
        // succeeded.
        if (getCellValue(nx, ny) == '0') {
            if (ret = darkenCell(nx, ny)) {
                setCellValue(nx, ny, (byte) '1');
            }
        } else {
            if (ret = lightenCell(nx, ny)) {
                setCellValue(nx, ny, (byte) '0');
            }
        }
        if (ret)
            this.invalidate();
        return ret;
    }

    private void setMaskValue(int index, byte value) {
        // Indexes past the end are ignored.
        if (index < this.privacyMask.length) {
            this.privacyMask[index] = value;
        }
    }

    private void setCellValue(int x, int y, byte val) {
        // false protection
        if (x < 0 || y < 0 || x >= hGridSize || y >= vGridSize) {
            return;
        }
        int index = y * hGridSize + x;
        setMaskValue(index, val);
    }

    /************************************************************/
    /*********
     * Public area
     ***********/
    /************************************************************/
    public void clearMask() {
        // Resets every cell to '0', repaints all cells into the bitmap, then schedules a redraw.
        this.resetMask();
        this.refreshAll();
        invalidate();
    }

    /**
     * Does not invalidate; callers such as clearMask do that. Before the first draw each cell draw
     * returns false and nothing is painted.
     */
    public void refreshAll() {
        for (int j = 0; j < vGridSize; j++) {
            for (int i = 0; i < hGridSize; i++) {
                this.refreshCell(i, j);
            }
        }
    }

    public int getMaskOfInverse() {
        int mask = 0;
        for (int i = 0; i < this.privacyMask.length; i++) {
            // Bit i is set when cell i is '0'. In a 5x5 grid where only cell 0 is '1', the result
            // is 0x1FFFFFE.
            mask |= (this.getMaskValue(i) == '0') ? (1 << i) : 0;
        }
        return mask;
    }

    public byte[] getPrivacyMask() {
        // Returns the live array, so writes through it change the mask without repainting.
        return this.privacyMask;
    }

    public void fillRows(int weight, int total, boolean isLeft) {
        Log.d(tag, "Fill rows, weight " + String.valueOf(weight) + "/" + String.valueOf(total) + ", fill of the "
                + (isLeft ? "Left " : "Right"));
        // Columns whose left edge lies left of this width take the left value. With a 500-pixel
        // view, 5 columns and 3/5, the width is 300: columns 0 to 2 (left edges 0, 100, 200) are
        // left and columns 3 and 4 are right.
        float width = this.viewWidthSize * ((float) weight / (float) total);
        // With isLeft the left part becomes '1' and the right part '0'; false swaps them.
        byte lValue = (isLeft) ? (byte) '1' : (byte) '0';
        byte rValue = (isLeft) ? (byte) '0' : (byte) '1';
        byte value;
        for (int y = 0; y < vGridSize; y++) {
            for (int x = 0; x < hGridSize; x++) {
                value = (this.gridWidthSize * x < width) ? lValue : rValue;
                this.setCellValue(x, y, value);
                // Each cell is repainted as it is set, but invalidate is left to the caller, as
                // fillLeft and fillRight do.
                this.refreshCell(x, y);
            }
        }
    }

    public void initView(Context context) {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setLongClickable(false);
        // The view listens to its own touches and hands them to the detector created next.
        this.setOnTouchListener(this);
        gesture = new GestureDetector(context, this);
        gesture.setIsLongpressEnabled(false);
        this.resetMask();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // will be called at invalidate()
        if (FIRST_DRAW) {
            FIRST_DRAW = false;
            // The bitmap takes the canvas size on the first draw; later size changes rebuild it in
            // onSizeChanged.
            this.createMaskBitmap(canvas.getWidth(), canvas.getHeight()); // Create
                                                                          // masks
        }
        canvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Uses e2, the current point, so each scroll step paints the cell under the finger.
        return paintAtPoint(e2.getX(), e2.getY());
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return onTapAt(e.getX(), e.getY());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidthSize = w;
        viewHeightSize = h;
        // Float division, so the cells cover the whole view. With w=503 the cell width is 100.6.
        gridWidthSize = (float) w / hGridSize;
        gridHeightSize = (float) h / vGridSize;
        // Before the first draw only the sizes are stored; onDraw builds the bitmap from them
        // later.
        if (FIRST_DRAW == false) {
            this.createMaskBitmap(w, h); // Create masks
            this.invalidate();
        }
        Log.i(tag, "onSizeChanged, w:" + w + " h:" + h + " grid w:" + gridWidthSize + " h:" + gridHeightSize);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gesture.onTouchEvent(event);
        // Returns true for every event, so the view keeps receiving the rest of each gesture.
        return true;
    }

    public void setGridSize(int hSize, int vSize) {
        this.hGridSize = hSize;
        this.vGridSize = vSize;
        // The new array is reset to '0' and the cell sizes are recomputed from the current view size.
        this.privacyMask = new byte[hSize * vSize];
        this.resetMask();
        gridWidthSize = (float) viewWidthSize / hGridSize;
        gridHeightSize = (float) viewHeightSize / vGridSize;
        // The mask was just reset, so the rebuilt bitmap shows every cell light.
        if (FIRST_DRAW == false) {
            this.createMaskBitmap(viewWidthSize, viewHeightSize);
            this.invalidate();
        }
    }

    public void fillLeft() {
        // In a 5-wide grid this sets columns 0 to 2 to '1' and columns 3 and 4 to '0'.
        this.fillRows(3, 5, true);
        invalidate();
    }

    public void setMaskOfInverse(int src) {
        // Only the array changes; refreshAll and invalidate are needed to show it. Each bit set in
        // src becomes '0', the reverse of getMaskOfInverse.
        this.resetMask();
        for (int i = 0; i < this.privacyMask.length; i++) {
            this.setMaskValue(i, (((src & (1 << i)) != 0) ? (byte) '0' : (byte) '1'));
        }
    }

    public void setPrivacyMask(byte[] recevMask) {
        // On a length mismatch the mask stays unchanged, and only the log records it.
        if (recevMask.length != privacyMask.length) {
            Log.e(tag, "setMask, recevMask arrays length not match. " + recevMask.length);
            return;
        }
        // Copies the values, so later changes to the caller's array do not affect the view. The
        // bitmap is not repainted here.
        System.arraycopy(recevMask, 0, privacyMask, 0, privacyMask.length);
    }

    public void fillRight() {
        // In a 5-wide grid this sets columns 0 to 2 to '0' and columns 3 and 4 to '1'.
        this.fillRows(3, 5, false);
        invalidate();
    }
}

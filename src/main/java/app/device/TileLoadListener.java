/*
 * Callbacks reporting a tile at a level, column and row as failed or ready, and delivering loaded
 * bitmaps.
 */
package app.device;

import android.graphics.Bitmap;

public interface TileLoadListener {
    public void onTileFailed(int levelNo, Object rootObject, int colNo, int rowNo);
    public void onTileReady(int levelNo, Object rootObject, int colNo, int rowNo);
    public void onBitmapLoaded(Bitmap bitmap, Object o);
}

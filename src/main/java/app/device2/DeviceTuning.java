/*
 * Five tuning values each device profile returns: zoom range, frame skip, quality, blur.
 */
package app.device2;

public interface DeviceTuning {
    float getZoomMax();

    int getFrameSkip();

    float getZoomMin();

    int getQualityLevel();

    float getBlurRadius();
}

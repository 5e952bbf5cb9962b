/*
 * Fallback tuning when neither model nor brand matched. When enabled it has the widest zoom range,
 * 3.25 to 4.25, with blur 3.25 and quality 7.
 */
package app.device2;

public class GenericProfile extends DeviceProfile {
    @Override
    public float getZoomMax() {
        return this.enabled ? 4.25f : 3.0f;
    }

    @Override
    public int getFrameSkip() {
        boolean enabled = this.enabled;
        return 3;
    }

    @Override
    public float getZoomMin() {
        return this.enabled ? 3.25f : 1.0f;
    }

    @Override
    public int getQualityLevel() {
        return this.enabled ? 7 : 1;
    }

    @Override
    public float getBlurRadius() {
        return this.enabled ? 3.25f : 2.25f;
    }
}

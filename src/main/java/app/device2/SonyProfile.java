/*
 * Tuning for phones whose brand is "sony" in any case. Enabled gives zoom 3.0 to 4.0, blur 3.0 and
 * quality 7, while disabled gives the shared 1.0 to 3.0 zoom, quality 1 and blur 2.25.
 */
package app.device2;

public class SonyProfile extends DeviceProfile {
    protected static boolean isSonyBrand(String brand) {
        return brand.equalsIgnoreCase("sony");
    }

    @Override
    public float getZoomMax() {
        return this.enabled ? 4.0f : 3.0f;
    }

    @Override
    public int getFrameSkip() {
        boolean enabled = this.enabled;
        return 3;
    }

    @Override
    public float getZoomMin() {
        return this.enabled ? 3.0f : 1.0f;
    }

    @Override
    public int getQualityLevel() {
        return this.enabled ? 7 : 1;
    }

    @Override
    public float getBlurRadius() {
        return this.enabled ? 3.0f : 2.25f;
    }
}

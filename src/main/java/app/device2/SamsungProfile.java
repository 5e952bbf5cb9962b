/*
 * Tuning for any Samsung-branded phone not caught by a Galaxy model rule. The brand test ignores
 * case, and its values match GalaxyS6Profile in both enabled and disabled states.
 */
package app.device2;

public class SamsungProfile extends DeviceProfile {
    protected static boolean isSamsungBrand(String brand) {
        return brand.equalsIgnoreCase("samsung");
    }

    @Override
    public float getZoomMax() {
        return this.enabled ? 3.5f : 3.0f;
    }

    @Override
    public int getFrameSkip() {
        boolean enabled = this.enabled;
        return 3;
    }

    @Override
    public float getZoomMin() {
        return this.enabled ? 2.5f : 1.0f;
    }

    @Override
    public int getQualityLevel() {
        return this.enabled ? 7 : 1;
    }

    @Override
    public float getBlurRadius() {
        return this.enabled ? 2.5f : 2.25f;
    }
}

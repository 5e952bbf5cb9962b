/*
 * Tuning for Galaxy S6 models, matched by an SM-G920 prefix or by exact name in the list. When
 * enabled it zooms 2.5 to 3.5 with quality 7 and blur 2.5. Disabled falls back to 1.0 to 3.0,
 * quality 1 and blur 2.25, while frame skip stays 3.
 */
package app.device2;

import java.util.Arrays;
import java.util.List;

public class GalaxyS6Profile extends DeviceProfile {
    private static List<String> s6Models = Arrays.asList("SAMSUNG-SM-G920AZ", "SAMSUNG-SM-G920A", "SM-S906L", "SM-S907VL");

    protected static boolean isGalaxyS6(String model) {
        return model.startsWith("SM-G920") || s6Models.contains(model);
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

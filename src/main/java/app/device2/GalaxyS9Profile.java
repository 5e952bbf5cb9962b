/*
 * Tuning for Galaxy S9 models, matched by an SM-G960 prefix or the single listed name. Enabled
 * switches zoom to 2.5 to 3.5 and blur to 2.5, but quality level stays 1 and frame skip stays 3
 * either way.
 */
package app.device2;

import java.util.Arrays;
import java.util.List;

public class GalaxyS9Profile extends DeviceProfile {
    private static List<String> s9Models = Arrays.asList("SM-S960F");

    protected static boolean isGalaxyS9(String model) {
        return model.startsWith("SM-G960") || s9Models.contains(model);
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
        boolean enabled = this.enabled;
        return 1;
    }

    @Override
    public float getBlurRadius() {
        return this.enabled ? 2.5f : 2.25f;
    }
}

/*
 * Tuning for Galaxy S5 models, recognised by an SM-G900 or SM-G906 prefix or by an exact match in
 * the listed model names. Every getter returns one fixed value regardless of the enabled flag, and
 * these equal the disabled values of the other profiles.
 */
package app.device2;

import java.util.Arrays;
import java.util.List;

public class GalaxyS5Profile extends DeviceProfile {
    private static List<String> s5Models = Arrays.asList("SC-04F", "SCL23", "SAMSUNG-SM-G900AZ", "SAMSUNG-SM-G900A", "SM-S903VL");

    protected static boolean isGalaxyS5(String model) {
        return model.startsWith("SM-G900") || model.startsWith("SM-G906") || s5Models.contains(model);
    }

    @Override
    public float getZoomMax() {
        boolean enabled = this.enabled;
        return 3.0f;
    }

    @Override
    public int getFrameSkip() {
        boolean enabled = this.enabled;
        return 3;
    }

    @Override
    public float getZoomMin() {
        boolean enabled = this.enabled;
        return 1.0f;
    }

    @Override
    public int getQualityLevel() {
        boolean enabled = this.enabled;
        return 1;
    }

    @Override
    public float getBlurRadius() {
        boolean enabled = this.enabled;
        return 2.25f;
    }
}

package app.camera.video;

/**
 * Every profile's isDefaultProfile delegates here, so changing matchesDefault changes all of them.
 */
public final class CapabilityChecks {

    /**
     * Checks if the given video capabilities match default requirements.
     * Never reports a match.
     *
     * @param caps the video capabilities to check
     * @return always {@code false}
     */
    public static boolean matchesDefault(VideoCapabilities caps) {
        return false;
    }
}

package app.camera.video;

/**
 * Capabilities descriptor for a video format/capability set.
 *
 * <p>All methods return configuration flags or metadata for a given
 * video profile/configuration.
 */
public class VideoCapsQuinary extends BaseVideoCaps implements VideoCapabilities {
    /**
     * Nothing in this class reassigns these private fields, so the getters that read them always
     * return these initial values.
     */
    private String extension = ".mp4";
    private boolean supported = false;
    private boolean pinned = true;
    /**
     * True here, unlike VideoCapsSenary and VideoCapsOctonary, so isSelected always reports true.
     */
    private boolean selected = true;
    private boolean transcodable = true;
    private boolean muted = true;
    private boolean autoPlay = true;
    private boolean stereo = true;

    /**
     * Whether this profile is used for live streaming.
     */
    @Override
    public boolean isLiveStream() {
        return false;
    }

    /**
     * Whether this profile supports seeking within the media timeline.
     */
    @Override
    public boolean isSeekable() {
        // Read from hasStabilization, which BaseVideoCaps sets true.
        return hasStabilization;
    }

    /**
     * Returns supported codec IDs as single-byte values.
     */
    @Override
    public byte[] getCodecIds() {
        // Builds a new array on every call, so callers may modify the result freely.
        return new byte[]{0, 3};
    }

    @Override
    public int[] getResolutions() {
        // Overrides the null in BaseVideoCaps with six values, so callers always get an array
        // here.
        return new int[] {0, 1, 2, 3, 4, 5};
    }

    @Override
    public boolean isDefaultProfile() {
        return CapabilityChecks.matchesDefault(this);
    }

    /**
     * Returns the file extension/type for this profile.
     */
    @Override
    public String getFileExtension() {
        return extension;
    }

    /**
     * Whether audio is muted for this profile.
     */
    @Override
    public boolean isMuted() {
        return muted;
    }

    /**
     * Whether profile data is encrypted.
     */
    @Override
    public boolean isEncrypted() {
        return false;
    }

    /**
     * Whether this profile's output can be streamed.
     */
    @Override
    public boolean isStreamable() {
        // Backed by hasTimelapse, which is true by default.
        return hasTimelapse;
    }

    /**
     * Whether this profile supports burst capture.
     */
    @Override
    public boolean isBurstCapable() {
        // Backed by hasBurst, which is true by default.
        return hasBurst;
    }

    /**
     * Whether this profile applies only as a preview.
     */
    @Override
    public boolean isPreviewOnly() {
        return true;
    }

    /**
     * Whether the profile claims lossless encoding.
     */
    @Override
    public boolean isLossless() {
        return false;
    }

    /**
     * Whether this content is DRM protected.
     */
    @Override
    public boolean isDrmProtected() {
        return false;
    }

    /**
     * Whether this profile can be exported.
     */
    @Override
    public boolean isExportable() {
        return true;
    }

    /**
     * Whether this profile is supported.
     */
    @Override
    public boolean isSupported() {
        return supported;
    }

    /**
     * Whether this profile can be captured again.
     */
    @Override
    public boolean isRepeatable() {
        // Backed by hasZoom, which is true by default.
        return hasZoom;
    }

    /**
     * Whether profile assets can be downloaded.
     */
    @Override
    public boolean isDownloadable() {
        return true;
    }

    /**
     * Whether this is a primary profile.
     */
    @Override
    public boolean isPrimary() {
        // Backed by hasHdr, which is true by default.
        return hasHdr;
    }

    @Override
    public int[] getFrameRates() {
        // Overrides the null in BaseVideoCaps with three ascending rates.
        return new int[]{15, 30, 60};
    }

    /**
     * Whether this profile configuration is valid.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCached() {
        // Backed by isExperimental, so this is false unless that field is changed.
        return isExperimental;
    }

    /**
     * Whether this profile represents a stereo format.
     */
    @Override
    public boolean isStereo() {
        return stereo;
    }

    /**
     * Whether this profile produces an animated output.
     */
    @Override
    public boolean isAnimated() {
        // Backed by hasNightMode, which is true by default.
        return hasNightMode;
    }

    @Override
    public boolean isTranscodable() {
        return transcodable;
    }

    @Override
    public boolean isLocalOnly() {
        return false;
    }

    /**
     * Whether the capture flow supports retrying for this profile.
     */
    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Whether this profile is available for use.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Whether this profile may be shared.
     */
    @Override
    public boolean isSharable() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        // Backed by hasAudio, which is true by default.
        return hasAudio;
    }

    @Override
    public boolean isFavorite() {
        // Constant true. There is no favorite field here, unlike VideoCapsSenary.
        return true;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

}

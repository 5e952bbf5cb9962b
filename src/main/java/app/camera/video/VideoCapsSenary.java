package app.camera.video;

/**
 * Capabilities descriptor for a video format/capability set.
 *
 * <p>All methods return configuration flags or metadata for a given
 * video profile/configuration.
 */
public class VideoCapsSenary extends BaseVideoCaps implements VideoCapabilities {
    /**
     * There is no resolution or frame-rate override in this class, so those getters return the
     * null from BaseVideoCaps, unlike VideoCapsQuinary.
     */
    private String extension = ".mp4";
    /**
     * Package-private, so same-package code can change what isFavorite returns. It starts true.
     */
    boolean favorite = true;
    private boolean supported = false;
    private boolean pinned = true;
    private boolean selected = false;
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

    /**
     * Whether this profile is the default for its category.
     */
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
        // Reads the package-private favorite field, so the result can change at run time.
        return favorite;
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

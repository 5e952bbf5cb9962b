/*
 * Answers VideoCapabilities queries from constants, private per-instance fields and the capture
 * flags inherited from BaseVideoCaps. With the inherited defaults, isStreamable, isBurstCapable,
 * isRepeatable, isPrimary, isAnimated and isCompleted return true, and isCached and isFavorite
 * return false, because the parent starts those fields that way. The private fields have no
 * setters here, so an instance keeps its answers unless a class in the same package changes the
 * inherited flags.
 */
package app.camera.video;

/**
 * Same flag mapping as VideoCapsPrimary. It differs only in reporting supported and in codec ID
 * 1 where VideoCapsPrimary has 11.
 */
public class VideoCapsQuaternary extends BaseVideoCaps implements VideoCapabilities {
    private String extension = ".mp4";
    /**
     * No code in this class assigns it after construction, so isSeekable returns false.
     */
    private boolean seekable = false;
    private boolean supported = true;
    private boolean pinned = true;
    private boolean selected = false;
    private boolean transcodable = true;
    private boolean muted = true;
    private boolean autoPlay = true;
    private boolean stereo = true;

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return seekable;
    }

    @Override
    public byte[] getCodecIds() {
        // Built on each call, in the order 0, 1, 3.
        return new byte[]{0, 1, 3};
    }

    @Override
    public boolean isDefaultProfile() {
        // Hands this object to CapabilityChecks, so any query it makes resolves to the overrides
        // in this class.
        return CapabilityChecks.matchesDefault(this);
    }

    @Override
    public String getFileExtension() {
        return extension;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return hasTimelapse;
    }

    @Override
    public boolean isBurstCapable() {
        return hasBurst;
    }

    @Override
    public boolean isPreviewOnly() {
        return false;
    }

    @Override
    public boolean isLossless() {
        return false;
    }

    @Override
    public boolean isDrmProtected() {
        return false;
    }

    @Override
    public boolean isExportable() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return supported;
    }

    @Override
    public boolean isRepeatable() {
        return hasZoom;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public boolean isPrimary() {
        return hasHdr;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCached() {
        return isExperimental;
    }

    @Override
    public boolean isStereo() {
        return stereo;
    }

    @Override
    public boolean isAnimated() {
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

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public boolean isAutoPlay() {
        return autoPlay;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSharable() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return hasAudio;
    }

    @Override
    public boolean isFavorite() {
        // Reads the inherited isSlowMotion rather than a field of its own, so with the
        // BaseVideoCaps default it returns false.
        return isSlowMotion;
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

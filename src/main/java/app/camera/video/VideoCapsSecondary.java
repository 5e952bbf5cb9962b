/*
 * Answers VideoCapabilities queries on top of BaseVideoCapsAlt. It reads that class's flags
 * (streamable, burstCapable, repeatable, primary, cached, animated, completed and seekable) rather
 * than the BaseVideoCaps has* flags. With the inherited defaults, isSeekable returns true and
 * isCached returns false. It reports live-stream, encrypted, local-only and retryable as true,
 * where the classes built directly on BaseVideoCaps report false.
 */
package app.camera.video;

public class VideoCapsSecondary extends BaseVideoCapsAlt implements VideoCapabilities {
    private String extension = ".mp4";
    /**
     * isFavorite reads this field, not the inherited favorite, so setting favorite has no effect
     * on the answer.
     */
    boolean favoriteEnabled = false;
    private boolean supported = false;
    private boolean pinned = true;
    private boolean selected = false;
    private boolean transcodable = true;
    private boolean muted = true;
    private boolean autoPlay = true;
    private boolean stereo = true;

    @Override
    public boolean isLiveStream() {
        return true;
    }

    @Override
    public boolean isSeekable() {
        // Inherited from BaseVideoCapsAlt, where it starts true.
        return seekable;
    }

    @Override
    public byte[] getCodecIds() {
        return new byte[]{0, 3};
    }

    @Override
    public boolean isDefaultProfile() {
        // Any query matchesDefault makes on this object sees the BaseVideoCapsAlt-backed answers,
        // such as isStreamable coming from streamable.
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
        return true;
    }

    @Override
    public boolean isStreamable() {
        return streamable;
    }

    @Override
    public boolean isBurstCapable() {
        return burstCapable;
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
        return repeatable;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCached() {
        return cached;
    }

    @Override
    public boolean isStereo() {
        return stereo;
    }

    @Override
    public boolean isAnimated() {
        return animated;
    }

    @Override
    public boolean isTranscodable() {
        return transcodable;
    }

    @Override
    public boolean isLocalOnly() {
        // Returns true, whereas the classes built directly on BaseVideoCaps return false.
        return true;
    }

    @Override
    public boolean isRetryable() {
        return true;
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
        // Reads the BaseVideoCapsAlt completed flag, not hasAudio.
        return completed;
    }

    @Override
    public boolean isFavorite() {
        return favoriteEnabled;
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

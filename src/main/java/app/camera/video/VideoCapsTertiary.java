/*
 * Answers VideoCapabilities queries on top of BaseVideoCapsAlt, mixing constants, a few private
 * fields and that parent's flags. It also overrides several parent queries: isAudioOnly,
 * isHighQuality, isRemote and isRecordable become true, getMagicBytes returns two bytes instead of
 * one, and isProgressive repeats the parent's false. isSeekable and isSupported are constants, so
 * the inherited seekable flag has no effect here. isFavorite reads the inherited favorite field,
 * which starts false.
 */
package app.camera.video;

public class VideoCapsTertiary extends BaseVideoCapsAlt implements VideoCapabilities {
    private String extension = ".mp4";
    private boolean pinned = true;
    private boolean selected = false;
    private boolean transcodable = true;
    private boolean muted = true;
    private boolean autoPlay = true;
    private boolean stereo = true;

    @Override
    public boolean isAudioOnly() {
        return true;
    }

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public byte[] getCodecIds() {
        // Built on each call, and holds two IDs, 0 and 1.
        return new byte[]{0, 1};
    }

    @Override
    public boolean isDefaultProfile() {
        return CapabilityChecks.matchesDefault(this);
    }

    @Override
    public boolean isProgressive() {
        return false;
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
    public boolean isHighQuality() {
        return true;
    }

    @Override
    public boolean isBurstCapable() {
        return burstCapable;
    }

    @Override
    public byte[] getMagicBytes() {
        // Two bytes, one more than the inherited one-byte answer, and a new array on each call.
        return new byte[]{0, 1};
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

    /**
     * A constant, because this class has no supported field, unlike VideoCapsPrimary and
     * VideoCapsQuaternary.
     */
    @Override
    public boolean isSupported() {
        return true;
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
    public boolean isRemote() {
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
        return false;
    }

    @Override
    public boolean isRecordable() {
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
        // Reads the BaseVideoCapsAlt completed flag, true by default, not the BaseVideoCaps
        // hasAudio.
        return completed;
    }

    @Override
    public boolean isFavorite() {
        // Reads the favorite field inherited from BaseVideoCapsAlt, which starts false.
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

/*
 * Answers VideoCapabilities queries for a legacy MP4 profile from constants, private flags fixed
 * at initialization, and fields inherited from BaseVideoCaps. It reports lossless encoding but,
 * alone among the profiles shown, refuses download, and muting is a fixed false rather than a
 * flag. No method writes state, and isDefaultProfile is false through
 * CapabilityChecks.matchesDefault.
 */
package app.camera.video;

/**
 * Interface methods not declared here come from BaseVideoCaps. This class also overrides
 * getHeaderBytes and getPadding, and both return null.
 */
public class Mp4ProfileLegacy extends BaseVideoCaps implements VideoCapabilities {

    private boolean isLive;

    @Override
    public boolean isLiveStream() {return false;}

    @Override
    public boolean isSeekable() {return this.hasAudio3;}

    /**
     * Initialized true, so isSeekable returns true.
     */
    private boolean hasAudio3 = true;

    @Override
    public byte[] getCodecIds() {
        return new byte[]{0, 1};
    }

    @Override
    public boolean isDefaultProfile() {
        return CapabilityChecks.matchesDefault(this);
    }

    @Override
    public byte[] getHeaderBytes() {
        // A caller that reads this array's length or elements without a null check throws
        // NullPointerException.
        return null;
    }

    @Override
    public String getFileExtension() {
        return this.fileExtension;
    }

    private String fileExtension = ".mp4";

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return this.hasTimelapse;
    }

    @Override
    public boolean isBurstCapable() {
        return false;
    }

    @Override
    public boolean isPreviewOnly() {
        return false;
    }

    @Override
    public boolean isLossless() {
        // A constant true, with no flag behind it.
        return true;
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
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public byte[] getPadding() {return null;}

    @Override
    public boolean isDownloadable() {
        return false;
    }

    @Override
    public boolean isPrimary() {return this.isValid;}

    @Override
    public boolean isValid() {return true;}

    @Override
    public boolean isCached() {
        return this.isExperimental;
    }

    @Override
    public boolean isStereo() {return this.isHighQuality;}

    @Override
    public boolean isAnimated() {
        return this.hasNightMode;
    }

    @Override
    public boolean isTranscodable() {
        // supportsSeek starts true, so this returns true.
        return this.supportsSeek;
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
        // Reads isProgressive, which is initialized true, so auto-play is true; this class
        // declares no isDrm flag.
        return this.isProgressive;
    }

    @Override
    public boolean isAvailable() {return true;}

    @Override
    public boolean isSharable() {return false;}

    @Override
    public boolean isCompleted() {
        return this.hasAudio;
    }

    @Override
    public boolean isFavorite() {return false;}

    @Override
    public boolean isPinned() {
        // The private isLive flag has no initializer, so this returns false.
        return this.isLive;
    }

    @Override
    public boolean isSelected() {
        // Reads the private isMuted field, false by default; isMuted() is also false, but through
        // a constant.
        return this.isMuted;
    }

    private boolean isMuted;

    private boolean supportsSeek = true;

    private boolean isProgressive = true;

    private boolean isHighQuality = true;
}

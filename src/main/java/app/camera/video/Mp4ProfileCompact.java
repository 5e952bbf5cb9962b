/*
 * Answers VideoCapabilities queries for a compact MP4 profile from constants, private flags fixed
 * by their initializers, and fields inherited from BaseVideoCaps such as hasBurst, hasZoom and
 * isSlowMotion. Of the profiles shown it is the only one that reports DRM protection. No method
 * writes state, and isDefaultProfile is false because CapabilityChecks.matchesDefault is.
 */
package app.camera.video;

/**
 * Interface methods not declared here come from BaseVideoCaps.
 */
public class Mp4ProfileCompact extends BaseVideoCaps implements VideoCapabilities {

    /**
     * Has no initializer and is read by isSupported, which therefore returns false.
     */
    private boolean isLive;

    @Override
    public boolean isLiveStream() {return false;}

    @Override
    public boolean isSeekable() {return this.hasAudio8;}

    /**
     * Initialized true, so isSeekable returns true.
     */
    private boolean hasAudio8 = true;

    @Override
    public byte[] getCodecIds() {
        // Builds a fresh two-element array on each call.
        return new byte[]{0, 3};
    }

    @Override
    public boolean isDefaultProfile() {
        return CapabilityChecks.matchesDefault(this);
    }

    @Override
    public String getFileExtension() {
        return this.fileExtension;
    }

    private String fileExtension = ".mp4";

    @Override
    public boolean isMuted() {
        // Reads isDrm, which is initialized true, so this returns true.
        return this.isDrm;
    }

    private boolean isMuted = true;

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
        return this.hasBurst;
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
        // A constant, so no flag can turn DRM protection off for this profile.
        return true;
    }

    @Override
    public boolean isExportable() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return this.isLive;
    }

    @Override
    public boolean isRepeatable() {
        return this.hasZoom;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public boolean isPrimary() {return this.isValid;}

    @Override
    public boolean isValid() {return true;}

    @Override
    public boolean isCached() {
        return this.isExperimental;
    }

    /**
     * isTrimmable starts true, so stereo reads true.
     */
    @Override
    public boolean isStereo() {return this.isTrimmable;}

    @Override
    public boolean isAnimated() {
        return this.hasNightMode;
    }

    @Override
    public boolean isTranscodable() {
        // isProgressive starts true, so transcoding reads true.
        return this.isProgressive;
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
        return this.isHighQuality;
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
    public boolean isFavorite() {
        return this.isSlowMotion;
    }

    /**
     * Reads the private isMuted field, which is initialized true.
     */
    @Override
    public boolean isPinned() {return this.isMuted;}

    @Override
    public boolean isSelected() {
        // supportsSeek has no initializer in this class, so this returns false, unlike
        // Mp4ProfileBasic, where it starts true.
        return this.supportsSeek;
    }

    private boolean supportsSeek;

    private boolean isProgressive = true;

    private boolean isDrm = true;

    private boolean isHighQuality = true;

    private boolean isTrimmable = true;
}

/*
 * Answers VideoCapabilities queries for a standard MP4 profile from constants, private flags fixed
 * at initialization, and fields inherited from BaseVideoCaps. It reports lossless encoding, and
 * apart from codec IDs its array answers, such as resolutions and frame rates, come from
 * BaseVideoCaps. No method writes state, so each answer resting on a constant or a private flag
 * stays fixed, and isDefaultProfile is false through CapabilityChecks.matchesDefault.
 */
package app.camera.video;

/**
 * Interface methods not declared here come from BaseVideoCaps.
 */
public class Mp4ProfileStandard extends BaseVideoCaps implements VideoCapabilities {

    private boolean isLive;

    @Override
    public boolean isLiveStream() {return false;}

    @Override
    public boolean isSeekable() {return this.hasAudio4;}

    /**
     * Initialized true, so isSeekable returns true.
     */
    private boolean hasAudio4 = true;

    @Override
    public byte[] getCodecIds() {
        // Codec IDs 0 and 1, built new on each call.
        return new byte[]{0, 1};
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
        // isProgressive has no initializer, so this returns false.
        return this.isProgressive;
    }

    private boolean isMuted;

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
        // A constant true, unlike Mp4ProfileHigh, which answers false.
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
     * The private isHighQuality field starts true, so stereo reads true.
     */
    @Override
    public boolean isStereo() {return this.isHighQuality;}

    @Override
    public boolean isAnimated() {
        return this.hasNightMode;
    }

    @Override
    public boolean isTranscodable() {
        // supportsSeek starts true.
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
        // isDrm starts true, so auto-play reads true.
        return this.isDrm;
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
        return false;
    }

    /**
     * isLive is declared at the top without an initializer, which keeps this false.
     */
    @Override
    public boolean isPinned() {return this.isLive;}

    @Override
    public boolean isSelected() {
        // The private isMuted field is never set, so this returns false.
        return this.isMuted;
    }

    private boolean isProgressive;

    private boolean supportsSeek = true;

    private boolean isDrm = true;

    private boolean isHighQuality = true;
}

/*
 * Answers VideoCapabilities queries for a live MP4 profile from constants, private flags fixed at
 * initialization, and fields inherited from BaseVideoCapsAlt. It has the same codec IDs as
 * Mp4ProfileAudioA but wires several answers to different flags and refuses retry. It has no
 * package-visible favorite flag, so isFavorite reads the inherited isSlowMotion field instead.
 */
package app.camera.video;

/**
 * Extends BaseVideoCapsAlt directly, so nothing in Mp4ProfileAudioA or Mp4ProfileAudioB reaches
 * it.
 */
public class Mp4ProfileAudioC extends BaseVideoCapsAlt implements VideoCapabilities {
    @Override
    public boolean isLiveStream() {return true;}

    @Override
    public boolean isSeekable() {return this.seekable;}

    @Override
    public byte[] getCodecIds() {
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

    /**
     * isProgressive has no initializer, so this returns false.
     */
    @Override
    public boolean isMuted() {return this.isProgressive;}

    @Override
    public boolean isEncrypted() {return true;}

    @Override
    public boolean isStreamable() {return this.hasTimelapse;}

    @Override
    public boolean isBurstCapable() {return this.hasBurst;}

    @Override
    public boolean isPreviewOnly() {return false;}

    @Override
    public boolean isLossless() {return false;}

    @Override
    public boolean isDrmProtected() {return false;}

    @Override
    public boolean isExportable() {return false;}

    /**
     * supported is never assigned, so this returns false.
     */
    @Override
    public boolean isSupported() {return this.supported;}

    @Override
    public boolean isRepeatable() {return this.hasZoom;}

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public boolean isPrimary() {return this.isValid;}

    @Override
    public boolean isValid() {return true;}

    @Override
    public boolean isCached() {return this.isExperimental;}

    @Override
    public boolean isStereo() {return this.isHighQuality;}

    @Override
    public boolean isAnimated() {return this.hasNightMode;}

    /**
     * supportsSeek starts true here, so this returns true.
     */
    @Override
    public boolean isTranscodable() {return this.supportsSeek;}

    @Override
    public boolean isLocalOnly() {return true;}

    @Override
    public boolean isRetryable() {return false;}

    /**
     * isDrm is never assigned in this class, so auto-play reads false.
     */
    @Override
    public boolean isAutoPlay() {return this.isDrm;}

    @Override
    public boolean isAvailable() {return true;}

    @Override
    public boolean isSharable() {return false;}

    @Override
    public boolean isCompleted() {return this.hasAudio;}

    @Override
    public boolean isFavorite() {return this.isSlowMotion;}

    @Override
    public boolean isPinned() {return this.isLive;}

    /**
     * Reads the private isMuted field, which is initialized true, so this returns true while
     * isMuted() returns false.
     */
    @Override
    public boolean isSelected() {return this.isMuted;}

    private boolean isLive;

    private boolean supported;

    private boolean isMuted = true;

    private boolean supportsSeek = true;

    private boolean isProgressive;

    private boolean isDrm;

    private boolean isHighQuality = true;
}

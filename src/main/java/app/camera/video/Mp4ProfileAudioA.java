/*
 * Answers each VideoCapabilities query for one MP4 profile in one of three ways: a constant, a
 * private flag declared at the end of the class, or a field inherited from BaseVideoCapsAlt. No
 * method here writes any field, so answers built on constants or private flags are fixed for the
 * object's lifetime. Answers that read inherited fields or the package-visible favorite flag
 * depend on code outside this class. isDefaultProfile defers to CapabilityChecks.matchesDefault
 * and so is false.
 */
package app.camera.video;

/**
 * Interface methods not declared here come from BaseVideoCapsAlt. Unlike the BaseVideoCaps
 * profiles, this one reports live streaming, encryption, local-only use and retry.
 */
public class Mp4ProfileAudioA extends BaseVideoCapsAlt implements VideoCapabilities {
    @Override
    public boolean isLiveStream() {return true;}

    @Override
    public boolean isSeekable() {return this.seekable;}

    @Override
    public byte[] getCodecIds() {
        // Builds a new array on each call, so a caller that edits the result cannot change what
        // later calls see.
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
     * Reads the private isDrm flag, which starts true and is never reassigned, so this returns
     * true.
     */
    @Override
    public boolean isMuted() {return this.isDrm;}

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
     * The private isLive flag has no initializer or assignment, so this returns false.
     */
    @Override
    public boolean isSupported() {return this.isLive;}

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
    public boolean isStereo() {return this.isTrimmable;}

    @Override
    public boolean isAnimated() {return this.hasNightMode;}

    @Override
    public boolean isTranscodable() {return this.isProgressive;}

    @Override
    public boolean isLocalOnly() {return true;}

    @Override
    public boolean isRetryable() {return true;}

    @Override
    public boolean isAutoPlay() {return this.isHighQuality;}

    @Override
    public boolean isAvailable() {return true;}

    @Override
    public boolean isSharable() {return false;}

    @Override
    public boolean isCompleted() {return this.hasAudio;}

    @Override
    public boolean isFavorite() {return this.favorite;}

    /**
     * Reads the private isMuted field, which is true, not the isMuted() method.
     */
    @Override
    public boolean isPinned() {return this.isMuted;}

    @Override
    public boolean isSelected() {return this.supportsSeek;}

    private boolean isLive;

    /**
     * Package-private rather than private, so other classes in app.camera.video can set it and so
     * change what isFavorite returns.
     */
    boolean favorite;

    private boolean isMuted = true;

    private boolean supportsSeek;

    private boolean isProgressive = true;

    private boolean isDrm = true;

    private boolean isHighQuality = true;

    private boolean isTrimmable = true;
}

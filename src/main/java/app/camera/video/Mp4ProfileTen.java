package app.camera.video;

/*
 * Capabilities of an .mp4 recording profile.
 */
public class Mp4ProfileTen extends BaseVideoCapsAlt implements VideoCapabilities {
    /**
     * Every field here is private except reversible, which is package-private and may be changed
     * by other classes in app.camera.video.
     */
    private String          extension   = ".mp4";
    boolean                 reversible  = false;
    private boolean         transcodable= false;
    private boolean         background  = true;
    private boolean         muxable     = false;
    private boolean         recordable  = true;
    private boolean         fixedRate   = true;
    private boolean         progressive = true;
    private boolean         cached      = true;

    /**
     * @return Only Audio track is saved - Video is skipped
     */
    @Override
    public boolean isAudioOnly(){
        return true;
    }

    @Override
    public boolean isLiveStream(){ return false; }

    /**
     * @return Seeking or scrubbing is allowed
     */
    @Override
    public boolean isSeekable(){
        // Fixed true. This class has no seekable field of its own.
        return true;
    }

    /**
     * @return Codec ids
     */
    @Override
    public byte[] getCodecIds(){
        // A new array is built on each call. The order 0, 11, 3 is not ascending, so code
        // searching it must not assume sorted input.
        return new byte[] { 0, 11, 3 };
    }

    /**
     * @return Is the default or primary profile
     */
    @Override
    public boolean isDefaultProfile(){
        return CapabilityChecks.matchesDefault( this );
    }

    @Override
    public boolean isProgressive(){
        // Fixed false, while isAutoPlay reads the progressive field (true). The two are
        // independent, so they give different answers here.
        return false;
    }

    /**
     * @return The file extension
     */
    @Override
    public String getFileExtension(){
        return extension;
    }

    /**
     * @return True if muting is allowed
     */
    @Override
    public boolean isMuted(){
        return this.fixedRate;
    }

    /**
     * @return Requires encryption
     */
    @Override
    public boolean isEncrypted(){
        // Fixed true. No field controls it.
        return true;
    }

    /**
     * @return Returns true if streaming is supported
     */
    @Override
    public boolean isStreamable(){
        return this.streamable;
    }

    /**
     * @return Returns true if High speed capture is supported
     */
    @Override
    public boolean isBurstCapable(){
        // burstCapable is not declared in this class, so the value comes from a supertype.
        return this.burstCapable;
    }

    /**
     * @return Some videos recorded are for previews only and cannot be saved, just to screen
     */
    @Override
    public boolean isPreviewOnly(){
        return false;
    }

    @Override
    public boolean isLossless(){
        return false;
    }

    /**
     * @return All videos recorded cannot be captured due to DRM settings
     */
    @Override
    public boolean isDrmProtected(){
        return false;
    }

    @Override
    public boolean isExportable(){
        return false;
    }

    @Override
    public boolean isSupported(){
        return this.transcodable;
    }

    @Override
    public boolean isRepeatable(){
        return this.repeatable;
    }

    @Override
    public boolean isDownloadable(){
        return true;
    }

    /**
     * @return Returns true if High Dynamic Range is supported
     */
    @Override
    public boolean isPrimary(){
        return this.primary;
    }

    @Override
    public boolean isValid(){
        return true;
    }

    @Override
    public boolean isCached(){
        return this.cached;
    }

    @Override
    public boolean isStereo(){
        return this.cached;
    }

    @Override
    public boolean isAnimated(){
        return this.animated;
    }

    @Override
    public boolean isTranscodable(){
        return this.recordable;
    }

    /**
     * @return Only internal device storage is accessible
     */
    @Override
    public boolean isLocalOnly(){
        return false;
    }

    @Override
    public byte[] getChecksum(){
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls. The order is 0 then 1.
        return new byte[]{ 0, 1 };
    }

    @Override
    public boolean isRetryable(){
        return true;
    }

    /**
     * @return Use this profile for playing the video automatically
     */
    @Override
    public boolean isAutoPlay(){
        return this.progressive;
    }

    @Override
    public boolean isAvailable(){
        return true;
    }

    @Override
    public boolean isSharable(){
        return false;
    }

    @Override
    public boolean isCompleted(){
        return this.completed;
    }

    /**
     * @return This video should be remembered and bookmarked
     */
    @Override
    public boolean isFavorite(){
        // Reads reversible, which starts false but is package-private, so it may change after
        // construction.
        return this.reversible;
    }

    @Override
    public boolean isPinned(){
        return this.background;
    }

    /**
     * @return Show check mark on this recording
     */
    @Override
    public boolean isSelected(){
        // muxable is private and false, so this always returns false.
        return this.muxable;
    }
}

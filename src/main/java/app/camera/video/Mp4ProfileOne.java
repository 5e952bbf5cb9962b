package app.camera.video;

/*
 * Capabilities of an .mp4 recording profile.
 */
public class Mp4ProfileOne extends BaseVideoCaps implements VideoCapabilities {
    /**
     * Each flag below is private and never reassigned in this class, so a getter that reads one
     * returns the same value for the object's whole life. Several getters read a field whose name
     * differs from the method, so check which getters use a field before changing it.
     */
    private String          extension   = ".mp4";
    private boolean         seekable    = true;
    private boolean         transcodable= false;
    private boolean         background  = true;
    private boolean         muxable     = false;
    private boolean         recordable  = true;
    private boolean         fixedRate   = true;
    private boolean         progressive = true;
    private boolean         cached      = true;

    @Override
    public boolean isLiveStream() { return false; }

    /**
     * @return Seeking or scrubbing is allowed
     */
    @Override
    public boolean isSeekable(){
        return this.seekable;
    }

    /**
     * @return Codec ids
     */
    @Override
    public byte[] getCodecIds(){
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls. The order is 0 then 3.
        return new byte[] { 0, 3 };
    }

    /**
     * @return Is the default or primary profile
     */
    @Override
    public boolean isDefaultProfile(){
        // Not fixed here: CapabilityChecks decides from this instance, so changing other getters may
        // change the result.
        return CapabilityChecks.matchesDefault( this );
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
        // Reads fixedRate, which is true, so this always returns true.
        return this.fixedRate;
    }

    /**
     * @return Requires encryption
     */
    @Override
    public boolean isEncrypted(){
        return false;
    }

    /**
     * @return Returns true if streaming is supported
     */
    @Override
    public boolean isStreamable(){
        // hasTimelapse is not declared in this class, so the value comes from a supertype.
        return this.hasTimelapse;
    }

    /**
     * @return Returns true if High speed capture is supported
     */
    @Override
    public boolean isBurstCapable(){
        return this.hasBurst;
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
        // Reads transcodable (false), while isTranscodable reads recordable (true).
        return this.transcodable;
    }

    @Override
    public boolean isRepeatable(){
        return this.hasZoom;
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
        return this.hasHdr;
    }

    @Override
    public boolean isValid(){
        return true;
    }

    @Override
    public boolean isCached(){
        return this.isExperimental;
    }

    @Override
    public boolean isStereo(){
        // Reads cached, which is true, so this always returns true.
        return this.cached;
    }

    @Override
    public boolean isAnimated(){
        return this.hasNightMode;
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
    public boolean isRetryable(){
        return false;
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
        return this.hasAudio;
    }

    /**
     * @return This video should be remembered and bookmarked
     */
    @Override
    public boolean isFavorite(){
        return this.isSlowMotion;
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
        return this.muxable;
    }
}

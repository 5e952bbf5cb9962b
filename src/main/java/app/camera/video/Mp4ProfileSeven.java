package app.camera.video;

/*
 * Capabilities of an .mp4 recording profile.
 */
public class Mp4ProfileSeven extends BaseVideoCaps implements VideoCapabilities {
    /**
     * This class has no fixedRate field. Each flag below is private and never reassigned here, and
     * several getters read a field named for another capability.
     */
    private String          extension   = ".mp4";
    private boolean         seekable    = true;
    private boolean         transcodable= false;
    private boolean         background  = false;
    private boolean         muxable     = true;
    private boolean         recordable  = false;
    private boolean         progressive = true;
    private boolean         cached      = true;

    @Override
    public boolean isLiveStream(){ return false; }

    /**
     * @return Seeking or scrubbing is allowed
     */
    @Override
    public boolean isSeekable(){
        return this.seekable;
    }

    @Override
    public boolean isVariableRate(){
        return true;
    }

    /**
     * @return Codec ids
     */
    @Override
    public byte[] getCodecIds(){
        // A new array is built on each call. It holds two ids in the order 0, 11.
        return new byte[] { 0, 11 };
    }

    /**
     * @return List of supported stream resolutions
     */
    @Override
    public int[] getResolutions(){
        // A new array is built on each call. It holds six entries, 0 through 5, in ascending
        // order.
        return new int[]{ 0, 1, 2, 3, 4, 5 };
    }

    /**
     * @return Is the default or primary profile
     */
    @Override
    public boolean isDefaultProfile(){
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
        // Reads recordable, which is false, so this always returns false.
        return this.recordable;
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
        return this.hasTimelapse;
    }

    @Override
    public boolean isHighQuality(){
        return false;
    }

    /**
     * @return Returns true if High speed capture is supported
     */
    @Override
    public boolean isBurstCapable(){
        // Fixed false. hasBurst is not consulted here.
        return false;
    }

    @Override
    public boolean isLooping(){
        return true;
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
        // Fixed true, so the transcodable field (false) has no effect on it.
        return true;
    }

    @Override
    public boolean isRepeatable(){
        return true;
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
    public int[] getFrameRates(){
        // A new array is built on each call. The three rates are ascending, and each after the
        // first doubles the one before: 15, 30, 60.
        return new int[]{ 15, 30, 60 };
    }

    @Override
    public int[] getKeyFrameIntervals(){
        // A new array is built on each call. It holds two entries in the order 0, 2.
        return new int[]{ 0, 2 };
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
        return this.cached;
    }

    @Override
    public boolean isAnimated(){
        return this.hasNightMode;
    }

    @Override
    public boolean isTranscodable(){
        // Reads muxable (true), so this always returns true.
        return this.muxable;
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
        return false;
    }

    @Override
    public boolean isPinned(){
        // Reads transcodable, which is false, so this always returns false.
        return this.transcodable;
    }

    /**
     * @return Show check mark on this recording
     */
    @Override
    public boolean isSelected(){
        // Reads background, which is false, so this always returns false.
        return this.background;
    }
}

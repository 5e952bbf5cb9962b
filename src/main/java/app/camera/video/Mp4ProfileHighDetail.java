/*
 * Answers VideoCapabilities queries for a detailed high MP4 profile from constants, private flags
 * fixed at initialization, and fields inherited from BaseVideoCaps. It supplies variable rate,
 * looping, six resolution codes, three frame rates and two key frame intervals, and builds each
 * array new on every call. No method writes state, so every answer resting on a constant or a
 * private flag is fixed for the object's lifetime. As a separate class, it is not reached by edits
 * to Mp4ProfileHigh or by the isHighQuality override in Mp4ProfileHighPlus.
 */
package app.camera.video;

/**
 * Interface methods not declared here come from BaseVideoCaps. Apart from the codec IDs it
 * answers like Mp4ProfileHigh, but it does not extend it.
 */
public class Mp4ProfileHighDetail extends BaseVideoCaps implements VideoCapabilities {

    private boolean isLive;

    @Override
    public boolean isLiveStream() {return false;}

    @Override
    public boolean isSeekable() {return this.hasAudio6;}

    /**
     * Initialized true, so isSeekable returns true.
     */
    private boolean hasAudio6 = true;

    @Override
    public boolean isVariableRate() {return true;}

    @Override
    public byte[] getCodecIds() {
        // Two codec IDs, 0 and 11, in a new array on each call.
        return new byte[]{0, 11};
    }

    @Override
    public int[] getResolutions() {
        return new int[]{0, 1, 2, 3, 4, 5};
    }

    @Override
    public boolean isHighQuality() {
        // Returns false even though isStereo reads a private isHighQuality field that is true.
        return false;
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
        // isProgressive is never assigned, so this returns false.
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
    public boolean isLooping() {
        return true;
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
    public int[] getFrameRates() {
        // Three rates, 15, 30 and 60, in ascending order; these are the same values as in
        // Mp4ProfileHigh, kept in a separate copy.
        return new int[]{15, 30, 60};
    }

    @Override
    public int[] getKeyFrameIntervals() {
        return new int[]{0, 2};
    }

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

    @Override
    public boolean isPinned() {return this.isLive;}

    @Override
    public boolean isSelected() {
        // The private isMuted field has no initializer, so this returns false.
        return this.isMuted;
    }

    private boolean isProgressive;

    private boolean supportsSeek = true;

    private boolean isDrm = true;

    private boolean isHighQuality = true;
}

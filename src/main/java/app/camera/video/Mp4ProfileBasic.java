/*
 * Answers VideoCapabilities queries for a basic MP4 profile from constants, from private flags set
 * only by their initializers, and from fields inherited from BaseVideoCaps. No method writes
 * state, so each answer resting on a constant or a private flag is fixed for the object's
 * lifetime, and isDefaultProfile is false through CapabilityChecks.matchesDefault. Unlike the
 * other BaseVideoCaps profiles shown, it reports sharing.
 */
package app.camera.video;

/**
 * Interface methods not declared here come from BaseVideoCaps. Several answers read private
 * fields that this class never assigns, so those answers stay false.
 */
public class Mp4ProfileBasic extends BaseVideoCaps implements VideoCapabilities {

    private boolean isLive;

    @Override
    public boolean isLiveStream() {return false;}

    /**
     * hasAudio2 has no initializer, so seeking reads false.
     */
    @Override
    public boolean isSeekable() {return this.hasAudio2;}

    private boolean hasAudio2;

    @Override
    public byte[] getCodecIds() {
        // Builds a new three-element array on each call, so edits made by a caller do not persist.
        return new byte[]{0, 1, 3};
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
        // Reads the private isProgressive flag, which defaults to false.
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
    public boolean isPrimary() {
        return this.isValid;
    }

    @Override
    public boolean isValid() {return true;}

    @Override
    public boolean isCached() {
        return this.isExperimental;
    }

    /**
     * Reads the private isHighQuality field, which is initialized true, so this returns true.
     */
    @Override
    public boolean isStereo() {return this.isHighQuality;}

    @Override
    public boolean isAnimated() {
        return this.hasNightMode;
    }

    @Override
    public boolean isTranscodable() {
        // supportsSeek starts true, so transcoding reads true.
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
    public boolean isSharable() {return true;}

    @Override
    public boolean isCompleted() {
        return this.hasAudio;
    }

    @Override
    public boolean isFavorite() {
        return false;
    }

    /**
     * isLive is declared at the top of the class without an initializer, so this returns false.
     */
    @Override
    public boolean isPinned() {return this.isLive;}

    @Override
    public boolean isSelected() {
        // Returns the private isMuted field, false by default, which is separate from the answer
        // given by isMuted().
        return this.isMuted;
    }

    private boolean isProgressive;

    private boolean supportsSeek = true;

    private boolean isDrm = true;

    private boolean isHighQuality = true;
}

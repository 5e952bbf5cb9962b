/*
 * Describes the .mp4 video format as a fixed set of answers to VideoCapabilities queries. Each
 * method returns one of three things: a constant, one of this class's own flags, or a flag
 * inherited from BaseVideoCaps. The own flags are set at declaration and no method here assigns
 * them. isFavorite is the only one that is not private, so other classes in this package can
 * change its answer. isDefaultProfile hands this object to CapabilityChecks for its comparison.
 */
package app.camera.video;

public class Mp4Format extends BaseVideoCaps implements VideoCapabilities
{
    private String extension = ".mp4";

    private boolean supported = false;
    private boolean visible = true;
    private boolean muted = true;

    private boolean selected = false;
    private boolean isTranscodable = true;
    private boolean autoPlay = true;
    /**
     * Package-private, unlike the other flags, so classes in app.camera.video can change what
     * isFavorite returns.
     */
    boolean isFavorite = true;
    private boolean stereo = true;

    @Override
    public byte[] getCodecIds() {
        // A new array is built on each call, so a caller that changes the returned bytes does not
        // affect later calls.
        byte[] result = new byte[]{ 0x00, 0x03 };
        return result;
    }

    @Override
    public boolean isDefaultProfile()
    {
        // Delegates to CapabilityChecks with this instance, so the result follows that check
        // rather than any single field here.
        return CapabilityChecks.matchesDefault(this);
    }

    @Override
    public String getFileExtension() {
        return extension;
    }

    @Override
    public boolean isFavorite() {
        return isFavorite;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        // Reports the inherited hasTimelapse flag; several later methods likewise return inherited
        // flags instead of fields of this class.
        return hasTimelapse;
    }

    @Override
    public boolean isBurstCapable() {
        return hasBurst;
    }

    @Override
    public boolean isPreviewOnly()  {
        return true;
    }
    @Override
    public boolean isLossless()  {
        return true;
    }


    @Override
    public boolean isDrmProtected() {
        return false;
    }

    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return supported;
    }

    @Override
    public boolean isRepeatable() {
        return hasZoom;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public boolean isPrimary() {
        return hasHdr;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isCached() {
        return isExperimental;
    }

    @Override
    public boolean isStereo() {
        return stereo;
    }

    @Override
    public boolean isAnimated() {
        return hasNightMode;
    }

    @Override
    public boolean isTranscodable() {
        return isTranscodable;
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
        return autoPlay;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSharable() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return hasAudio;
    }

    @Override
    public boolean isPinned() {
        return visible;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }
}

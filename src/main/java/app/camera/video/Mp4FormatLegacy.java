/*
 * Describes .mp4 capabilities the same way as Mp4Format, answering each VideoCapabilities query
 * with a constant, a private flag set at declaration, or an inherited BaseVideoCaps flag. It
 * differs in three answers: isLossless is false, selected starts true, and isFavorite is a
 * constant true with no backing field. No method here assigns the private flags, so these answers
 * stay fixed for the life of the object. The inherited flags and isDefaultProfile can still vary.
 */
package app.camera.video;

public class Mp4FormatLegacy extends BaseVideoCaps implements VideoCapabilities
{
    private String extension = ".mp4";

    private boolean supported = false;
    private boolean visible = true;

    private boolean isTranscodable = true;
    private boolean autoPlay = true;

    private boolean muted = true;

    private boolean selected = true;

    private boolean stereo = true;


    @Override
    public byte[] getCodecIds() {
        // Returns a fresh array on each call, so callers may modify it without affecting later
        // results.
        byte[] result = new byte[]{ 0x00, 0x03 };
        return result;
    }


    @Override
    public boolean isDefaultProfile()
    {
        // Gives CapabilityChecks this instance, so the result follows that check and this object's
        // other answers.
        return CapabilityChecks.matchesDefault(this);
    }


    @Override
    public String getFileExtension() {
        return extension;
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
        // Reports lossless as false, the one constant answer here that differs from Mp4Format.
        return false;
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
    public boolean isFavorite() {
        // Always true, with no field behind it, so no other code can change this answer.
        return true;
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

/*
 * Supplies fixed default capability answers and ten package-private boolean flags for the video
 * capability classes in this package. Subclasses read the flags directly to back their own
 * answers, so changing a default here changes every subclass that reads it. Every boolean query
 * here returns false, and every int[] query returns null.
 */
package app.camera.video;

public class BaseVideoCaps {
    /**
     * Subclasses read these flags directly: hasAudio backs isCompleted, hasTimelapse isStreamable,
     * hasBurst isBurstCapable, hasZoom isRepeatable, hasHdr isPrimary, hasNightMode isAnimated and
     * isExperimental isCached.
     */
    boolean hasAudio = true;
    boolean hasStabilization = true;
    boolean hasZoom = true;
    boolean isSlowMotion = false;
    boolean hasHdr = true;
    boolean hasNightMode = true;
    boolean isExperimental = false;
    boolean hasBurst = true;
    boolean hasTimelapse = true;
    boolean isValid = true;

    public boolean isAudioOnly() {
        return false;
    }

    public int[] getBitrates() {
        return null;
    }

    public boolean isVariableRate() {
        return false;
    }

    public int[] getResolutions() {
        return null;
    }

    public boolean isProgressive() {
        return false;
    }

    /**
     * Built anew on each call, so a caller that writes into the array does not change what later
     * calls return.
     */
    public byte[] getHeaderBytes() {
        return new byte[]{0x00, 0x01, 0x02, 0x03, 0x04};
    }

    /**
     * Returns null, unlike the other byte[] queries in this class.
     */
    public byte[] getFooterBytes() {
        return null;
    }

    public int[] getChannelCounts() {
        return null;
    }

    public boolean isHighQuality() {
        return false;
    }

    public boolean isLooping() {
        return false;
    }

    public byte[] getMagicBytes() {
        return new byte[]{0x00};
    }

    public boolean isSubtitled() {
        return false;
    }

    public boolean isOffline() {
        return false;
    }

    public byte[] getSignature() {
        return new byte[]{0x02, 0x04, 0x05};
    }

    public byte[] getPadding() {
        return new byte[]{0x00, 0x01, 0x02, 0x03};
    }

    public int[] getFrameRates() {
        return null;
    }

    public int[] getKeyFrameIntervals() {
        return null;
    }

    public boolean isRemote() {
        return false;
    }

    public int[] getSampleRates() {
        return null;
    }

    public boolean isRecordable() {
        return false;
    }

    public byte[] getChecksum() {
        return new byte[]{0x00, 0x01, 0x03, 0x05};
    }

    public boolean isPlayable() {
        return false;
    }

    public byte[] getTrailerBytes() {
        return new byte[]{0x00, 0x01, 0x02};
    }

    public boolean isBackgroundAllowed() {
        return false;
    }

    public int[] getPriorities() {
        return null;
    }

}

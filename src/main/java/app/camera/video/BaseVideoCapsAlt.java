/*
 * Refines the BaseVideoCaps defaults and adds a second flag set for the capability classes built
 * on it. Four answers change from the parent: isSubtitled, isPlayable and isBackgroundAllowed
 * return true, and getChecksum returns null. Every other override returns the parent's value.
 * VideoCapsSecondary and VideoCapsTertiary return these fields from methods such as isStreamable
 * and isCompleted in place of the parent's has* flags.
 */
package app.camera.video;

public class BaseVideoCapsAlt extends BaseVideoCaps {
    /**
     * VideoCapsSecondary reads seekable but not favorite, and VideoCapsTertiary reads favorite but
     * not seekable.
     */
    boolean completed = true;
    boolean seekable = true;
    boolean repeatable = true;
    boolean favorite = false;
    boolean primary = true;
    boolean animated = true;
    boolean cached = false;
    boolean burstCapable = true;
    boolean streamable = true;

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

    public byte[] getHeaderBytes() {
        return new byte[]{0x00, 0x01, 0x02, 0x03, 0x04};
    }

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
        return true;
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

    /**
     * Returns null where the parent returns an array, so code holding a BaseVideoCaps reference
     * must handle both.
     */
    public byte[] getChecksum() {
        return null;
    }

    public boolean isPlayable() {
        return true;
    }

    public byte[] getTrailerBytes() {
        return new byte[]{0x00, 0x01, 0x02};
    }

    public boolean isBackgroundAllowed() {
        return true;
    }

    public int[] getPriorities() {
        return null;
    }
}

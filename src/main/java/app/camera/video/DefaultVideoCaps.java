/*
 * Holds a full set of fixed capability answers in a class with no parent and no interface, so it
 * cannot stand in where a BaseVideoCaps or VideoCapabilities is required. Each method returns a
 * constant except getFileExtension, which returns the extension field. Besides the BaseVideoCaps
 * queries, it answers per-profile queries such as isMuted, getCodecIds and isPinned, but it
 * declares no isLiveStream, isDefaultProfile or isLocalOnly. Several values differ from
 * BaseVideoCaps: for example, isProgressive, isPlayable and isOffline return true.
 */
package app.camera.video;

public class DefaultVideoCaps {
    /**
     * Includes the leading dot, and is protected so a subclass can make getFileExtension return
     * another value.
     */
    protected String extension = ".mp4";

    public boolean isAudioOnly() {
        return false;
    }

    public boolean isSeekable() {
        return false;
    }

    /**
     * Unlike BaseVideoCaps, which returns null here, this builds a fresh array on each call, so
     * callers may sort or change it.
     */
    public int[] getBitrates() {
        return new int[]{10, 15, 30};
    }

    public boolean isVariableRate() {
        return false;
    }

    /**
     * Returns null, so callers must check before reading codec IDs.
     */
    public byte[] getCodecIds() {
        return null;
    }

    public int[] getResolutions() {
        return null;
    }

    public boolean isProgressive() {
        return true;
    }

    /**
     * Seven bytes, two more than the BaseVideoCaps header.
     */
    public byte[] getHeaderBytes() {
        return new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x06, 0x07};
    }

    public String getFileExtension() {
        return extension;
    }

    public byte[] getFooterBytes() {
        return null;
    }

    public boolean isMuted() {
        return true;
    }

    public int[] getChannelCounts() {
        return new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    }

    public boolean isEncrypted() {
        return true;
    }

    public boolean isStreamable() {
        return false;
    }

    public boolean isHighQuality() {
        return false;
    }

    public boolean isBurstCapable() {
        return false;
    }

    public boolean isLooping() {
        return false;
    }

    public byte[] getMagicBytes() {
        return new byte[]{0x00};
    }

    public boolean isPreviewOnly() {
        return false;
    }

    public boolean isSubtitled() {
        return true;
    }

    public boolean isLossless() {
        return false;
    }

    public boolean isDrmProtected() {
        return false;
    }

    public boolean isOffline() {
        return true;
    }

    public boolean isExportable() {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isRepeatable() {
        return true;
    }

    public byte[] getSignature() {
        return new byte[]{0x02, 0x05};
    }

    /**
     * Returns null where BaseVideoCaps returns an array.
     */
    public byte[] getPadding() {
        return null;
    }

    public boolean isDownloadable() {
        return true;
    }

    public boolean isPrimary() {
        return false;
    }

    public int[] getFrameRates() {
        return null;
    }

    public int[] getKeyFrameIntervals() {
        return null;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isRemote() {
        return false;
    }

    public boolean isCached() {
        return true;
    }

    public boolean isStereo() {
        return true;
    }

    public boolean isAnimated() {
        return true;
    }

    public boolean isTranscodable() {
        return false;
    }

    public int[] getSampleRates() {
        return new int[]{5, 10, 15, 30, 60};
    }

    public boolean isRecordable() {
        return false;
    }

    public byte[] getChecksum() {
        return null;
    }

    public boolean isPlayable() {
        return true;
    }

    /**
     * Two bytes, one fewer than the BaseVideoCaps trailer.
     */
    public byte[] getTrailerBytes() {
        return new byte[]{0x00, 0x01};
    }

    public boolean isBackgroundAllowed() {
        return true;
    }

    public boolean isRetryable() {
        return true;
    }

    public boolean isAutoPlay() {
        return false;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isSharable() {
        return false;
    }

    public boolean isCompleted() {
        return true;
    }

    public boolean isFavorite() {
        return false;
    }

    public boolean isPinned() {
        return false;
    }

    /**
     * Ascending in steps of 30, and a new array on each call.
     */
    public int[] getPriorities() {
        return new int[]{30, 60, 90, 120};
    }

    public boolean isSelected() {
        return false;
    }
}

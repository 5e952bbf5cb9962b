package app.camera.video;

/**
 * Interface defining video recording and playback capabilities.
 * <p>
 * Provides methods for querying video format support, quality settings,
 * and playback features available in the current profile.
 * </p>
 */
public interface VideoCapabilities {

    /**
     * Indicates if this is audio-only content without video.
     *
     * @return true if audio-only
     */
    boolean isAudioOnly();

    /**
     * Indicates if this is live streaming content.
     *
     * @return true if live streaming
     */
    boolean isLiveStream();

    /**
     * Indicates if seeking/scrubbing is supported in playback.
     *
     * @return true if playback is seekable
     */
    boolean isSeekable();

    /**
     * Gets supported video bitrates.
     *
     * @return array of supported bitrates
     */
    int[] getBitrates();

    /**
     * Indicates if variable bitrate encoding is supported.
     *
     * @return true if VBR is supported
     */
    boolean isVariableRate();

    /**
     * Gets supported video codec identifiers.
     *
     * @return array of supported codec IDs
     */
    byte[] getCodecIds();

    /**
     * Gets supported video resolution codes.
     *
     * @return array of supported resolutions
     */
    int[] getResolutions();

    /**
     * Indicates if this uses the default video profile.
     *
     * @return true if using default profile settings
     */
    boolean isDefaultProfile();

    /**
     * Indicates if progressive download playback is supported.
     *
     * @return true if progressive download is supported
     */
    boolean isProgressive();

    /**
     * Gets the video container file header bytes.
     *
     * @return header bytes, may be null
     */
    byte[] getHeaderBytes();

    /**
     * Gets the video file extension.
     * <p>
     * Includes the leading period (e.g., ".mp4").
     * </p>
     *
     * @return file extension string
     */
    String getFileExtension();

    /**
     * Gets the video container file footer bytes.
     *
     * @return footer bytes
     */
    byte[] getFooterBytes();

    /**
     * Indicates if video should be muted initially.
     *
     * @return true if video should start muted
     */
    boolean isMuted();

    /**
     * Gets supported audio channel counts for video.
     *
     * @return array of supported channel counts
     */
    int[] getChannelCounts();

    /**
     * Indicates if video encryption is supported.
     *
     * @return true if encryption is available
     */
    boolean isEncrypted();

    /**
     * Indicates if adaptive streaming is supported.
     *
     * @return true if streaming is available
     */
    boolean isStreamable();

    /**
     * Indicates if high-quality video is supported.
     *
     * @return true if high quality is available
     */
    boolean isHighQuality();

    /**
     * Indicates if burst capture is supported.
     *
     * @return true if burst capture is available
     */
    boolean isBurstCapable();

    /**
     * Indicates if looping playback is supported.
     *
     * @return true if looping is available
     */
    boolean isLooping();

    /**
     * Gets the video container file magic bytes.
     *
     * @return magic bytes
     */
    byte[] getMagicBytes();

    /**
     * Indicates if preview-only mode is supported.
     *
     * @return true if preview-only mode is available
     */
    boolean isPreviewOnly();

    /**
     * Indicates if subtitles are supported.
     *
     * @return true if subtitles are available
     */
    boolean isSubtitled();

    /**
     * Indicates if lossless video encoding is supported.
     *
     * @return true if lossless encoding is available
     */
    boolean isLossless();

    /**
     * Indicates if Digital Rights Management (DRM) protection is supported.
     *
     * @return true if DRM protection is available
     */
    boolean isDrmProtected();

    /**
     * Indicates if offline playback is supported after download.
     *
     * @return true if offline playback is available
     */
    boolean isOffline();

    /**
     * Indicates if video export is supported.
     *
     * @return true if export is available
     */
    boolean isExportable();

    /**
     * Indicates if video format is supported in this profile.
     *
     * @return true if format is supported
     */
    boolean isSupported();

    /**
     * Indicates if video recording can be repeated consecutively.
     *
     * @return true if consecutive recording is supported
     */
    boolean isRepeatable();

    /**
     * Gets the video stream signature bytes.
     *
     * @return signature bytes
     */
    byte[] getSignature();

    /**
     * Gets the video container padding bytes.
     *
     * @return padding bytes, may be null
     */
    byte[] getPadding();

    /**
     * Indicates if video results can be downloaded.
     *
     * @return true if download is supported
     */
    boolean isDownloadable();

    /**
     * Indicates if this uses primary profile settings.
     *
     * @return true if using primary profile
     */
    boolean isPrimary();

    /**
     * Gets supported video frame rates.
     *
     * @return array of supported frame rates
     */
    int[] getFrameRates();

    /**
     * Gets supported keyframe intervals.
     *
     * @return array of supported keyframe intervals
     */
    int[] getKeyFrameIntervals();

    /**
     * Indicates if current capabilities are valid.
     *
     * @return true if capabilities are valid
     */
    boolean isValid();

    /**
     * Indicates if video source is remote.
     *
     * @return true if video is remote
     */
    boolean isRemote();

    /**
     * Indicates if video can be cached for offline playback.
     *
     * @return true if caching is supported
     */
    boolean isCached();

    /**
     * Indicates if stereoscopic 3D video is supported.
     *
     * @return true if stereo video is available
     */
    boolean isStereo();

    /**
     * Indicates if animated GIF-style video is supported.
     *
     * @return true if animation is available
     */
    boolean isAnimated();

    /**
     * Indicates if video can be transcoded to other formats.
     *
     * @return true if transcoding is supported
     */
    boolean isTranscodable();

    /**
     * Gets supported audio sample rates.
     *
     * @return array of supported sample rates
     */
    int[] getSampleRates();

    /**
     * Indicates if video is only available locally.
     *
     * @return true if local-only
     */
    boolean isLocalOnly();

    /**
     * Indicates if video recording is supported.
     *
     * @return true if recording is available
     */
    boolean isRecordable();

    /**
     * Gets the video data checksum bytes for integrity verification.
     *
     * @return checksum bytes
     */
    byte[] getChecksum();

    /**
     * Indicates if video playback is supported.
     *
     * @return true if playback is available
     */
    boolean isPlayable();

    /**
     * Gets the video container trailer bytes.
     *
     * @return trailer bytes
     */
    byte[] getTrailerBytes();

    /**
     * Indicates if background video processing is allowed.
     *
     * @return true if background processing is allowed
     */
    boolean isBackgroundAllowed();

    /**
     * Indicates if failed video operations can be retried.
     *
     * @return true if retry is supported
     */
    boolean isRetryable();

    /**
     * Indicates if video playback starts automatically.
     *
     * @return true if auto-play is enabled
     */
    boolean isAutoPlay();

    /**
     * Indicates if video format is available for use.
     *
     * @return true if format is available
     */
    boolean isAvailable();

    /**
     * Indicates if video content can be shared.
     *
     * @return true if sharing is supported
     */
    boolean isSharable();

    /**
     * Indicates if video recording has completed.
     *
     * @return true if video recording is complete
     */
    boolean isCompleted();

    /**
     * Indicates if video can be marked as favorite.
     *
     * @return true if favoriting is supported
     */
    boolean isFavorite();

    /**
     * Indicates if this video format is pinned.
     *
     * @return true if video format is pinned
     */
    boolean isPinned();

    /**
     * Gets supported video encoding priorities.
     *
     * @return array of priority levels
     */
    int[] getPriorities();

    /**
     * Indicates if this video format is currently selected.
     *
     * @return true if video format is selected
     */
    boolean isSelected();
}

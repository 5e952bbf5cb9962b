package app.drive;

import java.util.List;

/**
 * What a DriveClient reports back: the refresh, folder, listing and download steps each end in one
 * of these, called on the worker thread except for onProgress, onMessage and onError.
 */
public interface CloudCallback {
	void onDriveInitialized();

	void onStateChanged(int state);

	void onError(int error);

	void onMessage(String filePath);

	void onProgress(int percent);

	void onCountChanged(int count);

	void onFilesLoaded(List<MediaItem> files);

	void onFolderSelected(FileEntry folder);

	void onSelectionChanged(int code);
}

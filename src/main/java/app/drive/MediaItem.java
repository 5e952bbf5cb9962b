/*
 * A file entry extended with a download URL, a thumbnail reference and a media type, all settable
 * after construction. The listing code matches items by type and by the date read from the name,
 * and downloads use the download URL.
 */
package app.drive;

public class MediaItem extends FileEntry {
	private String downloadUrl;
	private String thumbnail;
	private MediaType type;

	public MediaItem(String name, String path, String downloadUrl, String thumbnail, MediaType type) {
		super(name, path);
		this.setDownloadUrl(downloadUrl);
		this.setType(type);
		this.setThumbnail(thumbnail);
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getThumbnail() {
		return this.thumbnail;
	}

	public MediaType getType() {
		return type;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setType(MediaType type) {
		this.type = type;
	}
}

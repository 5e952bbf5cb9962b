/*
 * Name and path pair fixed at construction; entries from fetchFolder carry the folder path as
 * their name.
 */
package app.drive;

public class FileEntry {
	private String name;
	private String path;

	public FileEntry(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
}

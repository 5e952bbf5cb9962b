/*
 * Media kinds; only IMAGE and VIDEO items can pass isMatchingMedia.
 */
package app.drive;

public enum MediaType {
	UNKNOWN(0), IMAGE(1), VIDEO(2);

	MediaType(long id) {
	}
}

/*
 * Stand-in for android.net.http.AndroidHttpClient, which the framework jar built against here
 * (android-all 15) no longer holds. Only the member the drive code calls: the body of a response,
 * unwrapped when the server sent it gzip-encoded.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {
	private AndroidHttpClient() {
	}

	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(in);
		}
		return in;
	}
}

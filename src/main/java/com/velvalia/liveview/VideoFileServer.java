/*
 * Serves files under rootDir over HTTP, always as video/mp4, with single byte-range support and
 * ETag-based 304 replies. serve resolves the request path against rootDir and rejects anything
 * that escapes it. serveFile then chooses among a 206 partial, 416, 304 or full 200 response.
 */
package com.velvalia.liveview;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class VideoFileServer extends CapabilityChecks {

	String rootDir = "";

	public VideoFileServer(int port, String dir) {
		super(port);
		rootDir = dir;
	}

	private Response newStreamResponse(Response.Status status, String mimeType, InputStream message) {
		Response r = new Response(status, mimeType, message);
		r.addHeader("Accept-Ranges", "bytes");
		return r;
	}

	private Response newTextResponse(Response.Status status, String mimeType, String message) {
		Response r = new Response(status, mimeType, message);
		return r;
	}

	/**
	 * Compares canonical paths so symlinks and dot segments are resolved. When rootDir ends with a
	 * separator, the target must start with the base plus a separator.
	 */
	private boolean isInsideRoot(File file) {
		try {
			String base = new File(rootDir.isEmpty() ? "." : rootDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			if (rootDir.isEmpty() || rootDir.endsWith("/") || rootDir.endsWith(File.separator)) {
				return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private Response serveFile(String uri, Map<String, String> header, File file, String mime) {
		Response res;
		try {
			// Calculate etag
			String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file
					.length()).hashCode());

			// Support (simple) skipping:
			long startFrom = 0;
			// Only "bytes=a-b" with a non-empty start is parsed. For "bytes=100-" the start is
			// parsed, then the empty end throws and is ignored, leaving endAt at -1. "bytes=-500"
			// has the dash at index 0, so nothing is parsed.
			long endAt = -1;
			String range = header.get("range");
			if (range != null) {
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					try {
						if (minus > 0) {
							startFrom = Long.parseLong(range.substring(0, minus));
							endAt = Long.parseLong(range.substring(minus + 1));
						}
					} catch (NumberFormatException ignored) {
					}
				}
			}

			// Change return code and add Content-Range header when skipping is
			// requested
			long fileLen = file.length();
			// Any Range header takes the partial path. For example, "bytes=100-" on a 1000-byte
			// file clamps endAt to 999 and sends 900 bytes as "bytes 100-999/1000".
			if (range != null && startFrom >= 0) {
				if (startFrom >= fileLen) {
					res = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
					res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
				} else {
					if (endAt < 0 || endAt >= fileLen) {
						endAt = fileLen - 1;
					}
					long newLen = endAt - startFrom + 1;
					// An end before the start, such as "bytes=500-100", yields a zero-length body.
					if (newLen < 0) {
						newLen = 0;
					}
					final long dataLen = newLen;
					// available reports the range length rather than the bytes left in the file.
					FileInputStream fis = new FileInputStream(file) {
						@Override
						public int available() throws IOException {
							return (int) dataLen;
						}
					};
					fis.skip(startFrom);

					res = newStreamResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
					res.addHeader("Content-Length", "" + dataLen);
					res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
				}
			} else {
				// If-None-Match is consulted only without a Range header; the tag is the hex hash
				// of path, modification time and length.
				if (etag.equals(header.get("if-none-match")))
					return newTextResponse(Response.Status.NOT_MODIFIED, mime, "");
				else {
					res = newStreamResponse(Response.Status.OK, mime, new FileInputStream(file));
					res.addHeader("Content-Length", "" + fileLen);
				}
			}

			res.addHeader("ETag", etag);
		} catch (IOException ioe) {
			// Any read failure, such as a missing file, becomes a 403 rather than a 404.
			res = newTextResponse(Response.Status.FORBIDDEN, "text/plain",
					"FORBIDDEN: Reading file failed.");
		}

		return res;
	}

	@Override
	public Response serve(String uri, Session session, Map<String, String> headers, Map<String, String> parms,
			Map<String, String> files) {
		Response res;

		// Strip the leading slash
		String path = uri.replaceFirst("/", "");
		// rootDir is joined by plain concatenation, so it needs a trailing separator for the path
		// to land inside it.
		File file = new File(rootDir + path);

		Log.i("HttpServer", "serve, folder=" + rootDir + " uri=" + path);

		// Prohibit getting out of the root directory
		if (path.contains("../") || !isInsideRoot(file)) {
			res = newTextResponse(Response.Status.FORBIDDEN, "text/plain",
					"FORBIDDEN: Won't serve ../ for security reasons.");
		} else {
			res = serveFile(uri, headers, file, "video/mp4");
		}

		return res;
	}

}

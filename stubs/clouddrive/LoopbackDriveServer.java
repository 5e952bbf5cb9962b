/*
 * Stand-in for the cloud drive servers (Dropbox API v2 and Google Drive API v3), which can't be
 * had here: a small HTTP server on 127.0.0.1 that lists, serves and deletes the files of a folder
 * it is given. Each sub-folder is one drive folder (the app names them after the camera's DID).
 * Requests must carry "Authorization: Bearer <token>" with the token it was given. The drive code
 * is pointed at it by the settings config_dropbox_api_server, config_dropbox_content_server and
 * config_google_drive_server (res/values/strings_events.xml).
 */
package clouddrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class LoopbackDriveServer extends NanoHTTPD {
	private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	private static final Pattern NAME_QUERY = Pattern.compile("name = '([^']*)'");
	private static final Pattern PARENT_QUERY = Pattern.compile("'([^']*)' in parents");

	private final File root;
	private final String token;

	public LoopbackDriveServer(int port, File root, String token) {
		super("127.0.0.1", port);
		this.root = root;
		this.token = token;
	}

	/** By hand: java clouddrive.LoopbackDriveServer PORT FOLDER TOKEN */
	public static void main(String[] args) throws IOException, InterruptedException {
		new LoopbackDriveServer(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
		Thread.currentThread().join();
	}

	@Override
	public Response serve(IHTTPSession session) {
		if (!("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
			return json(Response.Status.UNAUTHORIZED, "{\"error\":\"invalid_access_token\"}");
		}
		try {
			String uri = session.getUri();
			if (uri.startsWith("/2/files/")) {
				return dropbox(uri.substring("/2/files/".length()), session);
			}
			if (uri.startsWith("/drive/v3/files")) {
				return googleDrive(uri.substring("/drive/v3/files".length()), session);
			}
		} catch (IOException | JSONException | ResponseException e) {
			return json(Response.Status.BAD_REQUEST, JSONObject.quote(e.toString()));
		}
		return json(Response.Status.NOT_FOUND, "{\"error\":\"not_found\"}");
	}

	private Response dropbox(String call, IHTTPSession session) throws IOException, JSONException, ResponseException {
		String arg = session.getHeaders().get("dropbox-api-arg");
		if (arg == null) {
			Map<String, String> body = new HashMap<>();
			session.parseBody(body);
			arg = body.get("postData");
		}
		File file = resolve(new JSONObject(arg).getString("path"));
		if (file == null || !file.exists()) {
			return json(Response.Status.CONFLICT, "{\"error_summary\":\"path/not_found/\"}");
		}
		switch (call) {
			case "get_metadata":
				return json(Response.Status.OK, dropboxEntry(file).toString());
			case "list_folder":
				JSONArray entries = new JSONArray();
				for (File child : children(file)) {
					entries.put(dropboxEntry(child));
				}
				// The whole folder comes back in one reply with an empty cursor and has_more
				// false, unlike Dropbox, which may page a listing behind a cursor.
				return json(Response.Status.OK, new JSONObject().put("entries", entries)
						.put("cursor", "").put("has_more", false).toString());
			case "download":
				return fileBody(file, "application/octet-stream");
			case "delete":
				JSONObject metadata = dropboxEntry(file);
				// A folder that still holds files fails to delete here, since File.delete only
				// removes empty folders, unlike Dropbox, which deletes a folder with its contents.
				return file.delete() ? json(Response.Status.OK, new JSONObject().put("metadata", metadata).toString())
						: json(Response.Status.CONFLICT, "{\"error_summary\":\"path_lookup/not_found/\"}");
			default:
				return json(Response.Status.NOT_FOUND, "{\"error\":\"not_found\"}");
		}
	}

	private Response googleDrive(String rest, IHTTPSession session) throws IOException, JSONException {
		if (rest.isEmpty() || rest.equals("/")) {
			String q = session.getParms().get("q");
			// Only a parent clause, or else a name clause, of q is read and the rest is ignored,
			// unlike Google Drive, which applies the whole query.
			Matcher parent = PARENT_QUERY.matcher(q == null ? "" : q);
			Matcher name = NAME_QUERY.matcher(q == null ? "" : q);
			JSONArray files = new JSONArray();
			if (parent.find()) {
				File folder = resolve(parent.group(1));
				for (File child : folder == null ? new File[0] : children(folder)) {
					files.put(googleEntry(child));
				}
			} else if (name.find()) {
				File folder = resolve(name.group(1));
				if (folder != null && folder.isDirectory()) {
					files.put(googleEntry(folder));
				}
			}
			return json(Response.Status.OK, new JSONObject().put("files", files).toString());
		}
		File file = resolve(rest.substring(1));
		// Folder ids give 404 here for both metadata and delete, unlike Google Drive, which serves
		// and deletes folders by id.
		if (file == null || !file.isFile()) {
			return json(Response.Status.NOT_FOUND, "{\"error\":{\"code\":404}}");
		}
		if (session.getMethod() == Method.DELETE) {
			return file.delete() ? newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "")
					: json(Response.Status.INTERNAL_ERROR, "{\"error\":{\"code\":500}}");
		}
		if ("media".equals(session.getParms().get("alt"))) {
			return fileBody(file, mimeOf(file));
		}
		return json(Response.Status.OK, googleEntry(file).toString());
	}

	/** A path or id relative to the root, or null when it leaves the root. */
	private File resolve(String path) {
		try {
			File file = new File(root, path).getCanonicalFile();
			String base = root.getCanonicalPath();
			return file.getPath().equals(base) || file.getPath().startsWith(base + File.separator) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	private String idOf(File file) throws JSONException {
		try {
			return file.getCanonicalPath().substring(root.getCanonicalPath().length() + 1);
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}

	private static File[] children(File folder) {
		File[] list = folder.listFiles();
		return list == null ? new File[0] : list;
	}

	private JSONObject dropboxEntry(File file) throws JSONException {
		return new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file").put("name", file.getName())
				.put("path_display", "/" + idOf(file)).put("size", file.length());
	}

	private JSONObject googleEntry(File file) throws JSONException {
		return new JSONObject().put("id", idOf(file)).put("name", file.getName())
				.put("mimeType", file.isDirectory() ? FOLDER_MIME : mimeOf(file));
	}

	private static String mimeOf(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
	}

	private static Response fileBody(File file, String mime) throws IOException {
		return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
	}

	private static Response json(Response.Status status, String body) {
		return newFixedLengthResponse(status, "application/json", body);
	}
}

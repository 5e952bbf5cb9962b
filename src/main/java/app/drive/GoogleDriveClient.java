package app.drive;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.optex.optexvision.R;

/**
 * Google Drive (REST v3) beside DropboxDrive: the event folder is the folder named after the DID,
 * items are its files, and the file id is both the item path and its download argument. Lazily
 * created single instance; the Context is not kept.
 */
public class GoogleDriveClient extends DriveClient {
	private static GoogleDriveClient driveInstance;
	/**
	 * Copy of the token taken at refresh; sent as the Bearer token on every request.
	 */
	private String accessToken2 = null;
	/**
	 * Drive API host, from the setting config_google_drive_server.
	 */
	private final String server;

	public static GoogleDriveClient getInstance(Context context) {
		if (driveInstance == null) {
			driveInstance = new GoogleDriveClient(context);
		}
		return driveInstance;
	}

	private GoogleDriveClient(Context ctx) {
		server = ctx.getString(R.string.config_google_drive_server);
	}

	private String filesUrl(String id) {
		return server + "/drive/v3/files" + (id == null ? "" : "/" + Uri.encode(id));
	}

	/**
	 * One page of the files matching q, or null on failure.
	 */
	private JSONObject query(String q, String pageToken) {
		Uri.Builder url = Uri.parse(filesUrl(null)).buildUpon().appendQueryParameter("q", q)
				.appendQueryParameter("fields", "nextPageToken,files(id,name,mimeType)");
		if (pageToken != null) {
			url.appendQueryParameter("pageToken", pageToken);
		}
		HttpGet httpGet = new HttpGet(url.build().toString());
		httpGet.setHeader("Authorization", "Bearer " + accessToken2);
		return executeGet(httpGet);
	}

	@Override
	void deleteFile(String id) {
		HttpDelete httpDelete = new HttpDelete(filesUrl(id));
		httpDelete.setHeader("Authorization", "Bearer " + accessToken2);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			Log.d("JswGoogleDrive", "delete " + id + " = " + httpClient.execute(httpDelete).getStatusLine());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * params[0] is the file id. Returns null on success or a cancel, and error text on failure.
	 */
	@Override
	String downloadFile(String filePath, String... params) {
		HttpGet httpGet = new HttpGet(filesUrl(params[0]) + "?alt=media");
		httpGet.setHeader("Authorization", "Bearer " + accessToken2);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				return response.getStatusLine().toString();
			}
			long fileLength = response.getEntity().getContentLength();
			InputStream input = response.getEntity().getContent();
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				byte[] buffer = new byte[4096];
				long readBytes = 0;
				int len;
				while ((len = input.read(buffer)) != -1) {
					if (downloadTask.isCancelled()) {
						return null;
					}
					readBytes += len;
					if (fileLength > 0) {
						downloadTask.publishProgressValue((int) (100 * readBytes / fileLength));
					}
					fos.write(buffer, 0, len);
				}
			} finally {
				fos.close();
				input.close();
			}
		} catch (Exception e) {
			return e.toString();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Same contract as DropboxDrive: 0 when at least one matching item was found, else -1.
	 */
	@Override
	int listFiles(FileEntry folder, List<MediaItem> list, long start, long end) {
		String pageToken = null;
		do {
			JSONObject page = query("'" + folder.getPath() + "' in parents and trashed = false", pageToken);
			JSONArray files = page == null ? null : page.optJSONArray("files");
			if (files == null) {
				return -1;
			}
			for (int i = 0; i < files.length(); i++) {
				try {
					JSONObject file = files.getJSONObject(i);
					String mime = file.optString("mimeType");
					MediaType type = mime.startsWith("video/") ? MediaType.VIDEO
							: mime.startsWith("image/") ? MediaType.IMAGE : MediaType.UNKNOWN;
					String id = file.getString("id");
					MediaItem item = new MediaItem(file.getString("name"), id, id, "", type);
					if (isMatchingMedia(item, start, end)) {
						list.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pageToken = page.optString("nextPageToken", null);
		} while (pageToken != null);
		return list.isEmpty() ? -1 : 0;
	}

	/**
	 * The entry keeps the DID as its name and the folder id as its path.
	 */
	@Override
	int fetchFolder(String name, FileEntry[] entries) {
		JSONObject page = query("name = '" + name + "' and mimeType = 'application/vnd.google-apps.folder'"
				+ " and trashed = false", null);
		JSONArray folders = page == null ? null : page.optJSONArray("files");
		if (folders == null || folders.length() == 0) {
			return -1;
		}
		entries[0] = new FileEntry(name, folders.optJSONObject(0).optString("id"));
		return 0;
	}

	/**
	 * Makes no network call: the token handed in is the access token.
	 */
	@Override
	int refreshToken() {
		accessToken2 = accessToken;
		ready = true;
		return 0;
	}
}

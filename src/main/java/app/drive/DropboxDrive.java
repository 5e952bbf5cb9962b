/*
 * Implements the drive hooks against the Dropbox HTTP API, reading the API and content hosts from
 * string resources in the private constructor behind a lazily created shared instance.
 * refreshToken only copies the token handed to startRefresh and marks the drive ready; each later
 * request sends it as a Bearer header. fetchFolder confirms a folder and stores its path as the
 * entry's name, which listFiles then prefixes with a slash to page through the contents with a
 * cursor. Downloads stream to a local file and report progress through the running DownloadTask.
 */
package app.drive;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.optex.optexvision.R;

public class DropboxDrive extends DriveClient {
	private static DropboxDrive driveInstance;
	/**
	 * Copy of the token taken at refresh time; every request header in this class uses it.
	 */
	private String accessToken2 = null;
	/**
	 * The API and content hosts, from the settings config_dropbox_api_server and
	 * config_dropbox_content_server.
	 */
	private final String apiServer;
	private final String contentServer;

	/**
	 * Created on the first call; the context is only used to read the two host settings.
	 */
	public static DropboxDrive getInstance(Context context) {
		if (driveInstance == null) {
			driveInstance = new DropboxDrive(context);
		}
		return driveInstance;
	}

	/**
	 * Reads in 4 KB chunks, checking cancellation before each write and returning null, the same
	 * result as success. Any exception, including a non-numeric Content-Length, returns its text,
	 * which DownloadTask reports as an error.
	 */
	private String downloadToFile(String filePath, HttpPost httpPost) {
		HttpClient httpClient = null;
		FileOutputStream fos = null;
		InputStream input = null;

		try {
			httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			input = response.getEntity().getContent();
			fos = new FileOutputStream(filePath);
			// A missing Content-Length header gives a length of zero, so progress is not reported.
			org.apache.http.Header lengthHeader = response.getFirstHeader("Content-Length");
			int fileLength = lengthHeader != null ? Integer.valueOf(lengthHeader.getValue()) : 0;
			Log.d("JswDropbox", "postContentDownload: fileLength = " + fileLength);
			byte readBuffer[] = new byte[4096];
			long readBytes = 0;
			int len;
			while((len = input.read(readBuffer)) != -1) {
				if (downloadTask.isCancelled()) {
					input.close();
					return null;
				}
				readBytes += len;
				if (fileLength > 0) {
					// readBytes is a long so 100 * readBytes cannot overflow an int: with a length
					// of 8192, the first 4096-byte chunk reports 50.
					downloadTask.publishProgressValue((int) (100 * readBytes / fileLength));
				}
				fos.write(readBuffer, 0, len);
			}
		} catch (Exception e) {
			Log.d("JswDropbox", "Start download fail : Exception" + e.toString());
			return e.toString();
		} finally {
			try {
				if (fos != null) fos.close();
				if (input != null) input.close();
			} catch (IOException ignored) {
			}
			httpClient.getConnectionManager().shutdown();
		}

		Log.d("JswDropbox", "Finish download");
		return null;
	}

	@Override
	protected void deleteFile(String url) {
		// The path is sent as given, without the leading slash that listFiles and fetchFolder add;
		// the response is only logged.
		String postUrl = apiServer + "/2/files/delete";
		Log.d("JswDropbox", "URL=" + postUrl);

		HttpPost httpPost = new HttpPost(postUrl);

		httpPost.setHeader("Authorization", "Bearer " + accessToken2);
		httpPost.setHeader("Content-Type", "application/json");

		try {
			JSONObject arg = new JSONObject();
			arg.put("path", url);
			httpPost.setEntity(new StringEntity(arg.toString(), "UTF8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject jsonObject = executePost(httpPost);
		Log.d("JswDropbox", "deleteFile ret jsonObject = " + jsonObject);
	}

	@Override
	protected String downloadFile(String downloadPath, String... params) {
		String url = contentServer + "/2/files/download";
		Log.d("JswDropbox", "URL=" + url);

		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Authorization", "Bearer " + accessToken2);

		JSONObject para = new JSONObject();
		try {
			// The download endpoint takes its arguments as JSON in this header rather than in the
			// body; params[0] is the item's download URL, which listFiles fills with the entry's
			// display path.
			para.put("path", params[0]);
			httpPost.setHeader("Dropbox-API-Arg", para.toString());
			return downloadToFile(downloadPath, httpPost);
		} catch (JSONException e) {
			return e.toString();
		}
	}

	@Override
	protected int listFiles(FileEntry folderPath, List<MediaItem> mediaList, long start, long end) {
		String url = apiServer + "/2/files/list_folder";
		String cursor = null;
		boolean next = false;
		do {
			HttpPost httpPost = new HttpPost(url);
			Log.d("JswDropbox", "URL=" + url);

			httpPost.setHeader("Authorization", "Bearer " + accessToken2);
			httpPost.setHeader("Content-Type", "application/json");

			try {
				JSONObject para = new JSONObject();
				if (cursor == null) {
					para.put("path", "/" + folderPath.getName());
				} else {
					para.put("cursor", cursor);
				}
				httpPost.setEntity(new StringEntity(para.toString(), "UTF8"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject json = executePost(httpPost);
			Log.d("JswDropbox", "ret jsonObject=" + json);

			// Reset before parsing so that any failure on this page ends the loop.
			next = false;
			if (json != null) {
				try {
					JSONArray jsonArry = json.getJSONArray("entries");
					for (int i = 0; i < jsonArry.length(); i++) {
						// A malformed entry is skipped without dropping the rest of the page.
						try {
							JSONObject media = jsonArry.getJSONObject(i);
							Log.v("JswDropbox", "jsonobject = " + media);

							String fileName = media.getString("name");
							String filePath = media.getString("path_display");
							MediaType mediaType;
							// Any name containing .mp4 counts as a video and everything else,
							// folders included, as an image; isMatchingMedia then drops names that
							// carry no date.
							if (media.getString("name").contains(".mp4")) {
								mediaType = MediaType.VIDEO;
							}  else {
								mediaType = MediaType.IMAGE;
							}
							String downloadUrl = media.getString("path_display");
							Log.d("JswDropbox", "downloadUrl = " + downloadUrl);
							String thumbnailId = "";

							MediaItem mediaItem = new MediaItem(fileName, filePath, downloadUrl, thumbnailId, mediaType);
							if (isMatchingMedia(mediaItem, start, end)) {
								mediaList.add(mediaItem);
							}
						} catch (JSONException e) {
							Log.d("JswDropbox", "Json Exception");
							e.printStackTrace();
						}
					}

					if (json.getBoolean("has_more")) {
						next = true;
						Log.d("JswDropbox", "has_more");
						url = apiServer + "/2/files/list_folder/continue";
						cursor = json.getString("cursor");
					} else if (mediaList != null && !mediaList.isEmpty()) {
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} while (next);

		return -1;
	}

	@Override
	protected int fetchFolder(String path, FileEntry[] entryList) {
		String url = apiServer + "/2/files/get_metadata";
		Log.d("JswDropbox", "URL=" + url);

		HttpPost httpPost = new HttpPost(url);

		httpPost.setHeader("Authorization", "Bearer " + accessToken2);
		httpPost.setHeader("Content-Type", "application/json");

		try {
			JSONObject arg = new JSONObject();
			arg.put("path", "/"+path);
			httpPost.setEntity(new StringEntity(arg.toString(), "UTF8"));

			JSONObject jsonObject = executePost(httpPost);
			Log.d("JswDropbox", "jsonObject=" + jsonObject);
			if (jsonObject != null) {
				try {
					String tag = jsonObject.getString(".tag");
					if (tag.equals("folder")) {
						entryList[0] = new FileEntry(path, "NULL");
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	@Override
	protected int refreshToken() {
		accessToken2 = accessToken;
		ready = true;
		return 0;
	}

	private DropboxDrive(Context ctx) {
		apiServer = ctx.getString(R.string.config_dropbox_api_server);
		contentServer = ctx.getString(R.string.config_dropbox_content_server);
	}
}

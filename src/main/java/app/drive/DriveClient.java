/*
 * Base for cloud-drive clients: a factory picks the subclass, and each request starts one
 * background worker that calls a subclass hook and reports through the shared CloudCallback.
 * startRefresh must run first, because the subclass's refreshToken is what sets ready, and list,
 * folder and delete requests are ignored until then. Each worker field doubles as a busy flag: a
 * start call is ignored while its worker is non-null, and the worker clears the field when it
 * finishes. Listing keeps only images and videos whose underscore-separated date name falls in the
 * requested window, then sorts them newest first.
 */
package app.drive;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DriveClient {
	private RefreshThread refreshThread = null;
	private FolderThread folderThread = null;
	private FileListThread fileThread = null;
	protected DownloadTask downloadTask = null;
	/**
	 * Cleared by startRefresh and set by the subclass's refreshToken; list, folder and delete
	 * requests check it.
	 */
	protected boolean ready = false;
	/**
	 * Raw token handed in by startRefresh; the subclass reads it during refreshToken.
	 */
	protected String accessToken = null;
	protected CloudCallback listener = null;

	public static DriveClient createDrive(Context contxt, String bindingDrive){
		Log.v("JswDriveManager", "bindingDrive = " + bindingDrive);
		// The name match ignores case, so dropbox or DROPBOX also work; any other name returns
		// null, and a null name throws NullPointerException.
		return bindingDrive.equalsIgnoreCase("GoogleDrive")?GoogleDriveClient.getInstance(contxt):bindingDrive.equalsIgnoreCase("Dropbox")?DropboxDrive.getInstance(contxt):null;
	}

	private boolean isInRange(long value, long start, long end) {
		return value >= start && value <= end;
	}

	/**
	 * Reads the first six underscore-separated tokens as year, month (1-based), day, hour, minute
	 * and second, ignoring any further tokens. A token that is not an integer throws
	 * NumberFormatException, and fewer than six tokens throw NoSuchElementException.
	 */
	private Date parseDate(String str) {
		Date eventDate = new Date();
		// The day is set to 1 before the year and month change so that on a day such as the 31st,
		// moving to a shorter month does not roll over into the following month.
		eventDate.setDate(1);
		StringTokenizer strToken = new StringTokenizer(str, "_");

		eventDate.setYear(Integer.parseInt(strToken.nextToken()) - 1900);
		// Date counts months from 0, so a month token of 1 becomes 0; the year is likewise stored
		// as the token minus 1900.
		eventDate.setMonth(Integer.parseInt(strToken.nextToken()) - 1);
		eventDate.setDate(Integer.parseInt(strToken.nextToken()));

		eventDate.setHours(Integer.parseInt(strToken.nextToken()));
		eventDate.setMinutes(Integer.parseInt(strToken.nextToken()));
		eventDate.setSeconds(Integer.parseInt(strToken.nextToken()));
		return eventDate;
	}

	/**
	 * Runs the subclass delete on the calling thread, not on a worker; nothing happens before a
	 * refresh has completed.
	 */
	public void requestDelete(String url) {
		if (ready) {
			deleteFile(url);
		}
	}

	abstract void deleteFile(String url);

	abstract String downloadFile(String arg1, String... para);

	/**
	 * Ignored while a listing is running or before the drive is ready; start and end are
	 * milliseconds compared with the time read from each item's name.
	 */
	public void startFileList(FileEntry fileEntry, long start, long end) {
		if (fileThread == null && ready) {
			fileThread = new FileListThread(fileEntry, start, end);
			fileThread.start();
		}
	}

	public void startFolderList(String arg) {
		if (folderThread == null && ready) {
			folderThread = new FolderThread(arg);
			folderThread.start();
		}
	}

	abstract int listFiles(FileEntry fileEntry, List<MediaItem> list, long start, long end);

	abstract int fetchFolder(String arg1, FileEntry[] arg2);

	/**
	 * Uses a fresh client per call and shuts its connection manager down in finally, which also
	 * runs after the return inside try. The body is un-gzipped when the response marks it
	 * compressed, decoded with the declared charset or UTF-8, and parsed as JSON; null comes back
	 * when the request fails or the body is not a JSON object, and callers treat null as failure.
	 */
	protected JSONObject executeGet(HttpGet para2) {
		HttpClient httpClient = new DefaultHttpClient();

		try {
			HttpResponse response = httpClient.execute(para2);
			String charSet = EntityUtils.getContentCharSet(response.getEntity());
			if(charSet == null) {
				charSet = HTTP.UTF_8;
			}

			InputStream ins = AndroidHttpClient.getUngzippedContent(response.getEntity());
			String responseString = EntityUtils.toString(new InputStreamEntity(ins, -1), charSet);
			Log.d("JswDriveManager", "Responese=" + responseString);

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(responseString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * A second call while a refresh is running is ignored, token included. Clearing ready first
	 * blocks new list and delete requests until the subclass reports success.
	 */
	public void startRefresh(String call) {
		if (refreshThread == null) {
			ready = false;
			accessToken = call;
			refreshThread = new RefreshThread();
			refreshThread.start();
		}
	}

	protected boolean isMatchingMedia(MediaItem mediaItem, long start, long end) {
		if (mediaItem.getType() == MediaType.VIDEO || mediaItem.getType() == MediaType.IMAGE) {
			Date eventDate;
			try {
				eventDate = parseDate(mediaItem.getName());
			} catch (RuntimeException e) { // a name without the six date fields is no event
				return false;
			}
			// getTimezoneOffset is UTC minus local time in minutes, so subtracting it reads the
			// name's wall-clock fields as UTC: with an offset of -540, 32,400,000 ms are added
			// before the range check.
			long eventTime = eventDate.getTime() - (eventDate.getTimezoneOffset() * 60000);
			Log.d("JswDriveManager", "Event Time is " + eventTime);
			if (isInRange(eventTime, start, end)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same steps as executeGet for a POST request, including the null result on failure.
	 */
	protected JSONObject executePost(HttpPost para2) {
		HttpClient httpClient = new DefaultHttpClient();

		try {
			HttpResponse response = httpClient.execute(para2);
			String charSet = EntityUtils.getContentCharSet(response.getEntity());
			if(charSet == null) {
				charSet = HTTP.UTF_8;
			}

			InputStream ins = AndroidHttpClient.getUngzippedContent(response.getEntity());
			String responseString = EntityUtils.toString(new InputStreamEntity(ins, -1), charSet);
			Log.d("JswDriveManager", "Responese=" + responseString);

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(responseString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonObject;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	abstract int refreshToken();

	public void setListener(CloudCallback call) {
		listener = call;
	}

	/**
	 * Only one download runs at a time; the item's download URL becomes the task's first
	 * parameter. The thread-pool executor lets it run alongside other AsyncTasks instead of
	 * queuing behind them on the serial default.
	 */
	public void startDownload(String path, MediaItem mediaItem) {
		if (downloadTask == null) {
			downloadTask = new DownloadTask(path);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaItem.getDownloadUrl());
		}
	}

	/**
	 * A refreshToken result of zero or more reports onDriveInitialized and a negative one goes to
	 * onStateChanged; both callbacks run on this worker thread, not the UI thread.
	 */
	class RefreshThread extends Thread {
		public void run() {
			super.run();
			Log.d("JswDriveManager", "Enter refresh token thread");
			int ret = refreshToken();
			if (ret >= 0) {
				if (listener != null) {
					listener.onDriveInitialized();
				}
			} else {
				if (listener != null) {
					listener.onStateChanged(ret);
				}
			}
			refreshThread = null;
			Log.d("JswDriveManager", "Leave  refresh token  thread");
		}
	}

	/**
	 * Wraps downloadFile, whose contract is null on success and an error text on failure.
	 * AsyncTask runs onPostExecute and onProgressUpdate on the UI thread, so those listener calls
	 * arrive there.
	 */
	protected class DownloadTask extends AsyncTask<String, Integer, String> {
		private String filePath = null;

		public DownloadTask(String path) {
			filePath = path;
		}

		@Override
		protected String doInBackground(String... para) {
			return downloadFile(filePath, para);
		}

		@Override
		protected void onPostExecute(String finish) {
			// The error text itself is not passed on; the listener only receives onError(-1).
			if (finish != null) {
				if (listener != null) {
					listener.onError(-1);
				}
			} else if (!isCancelled()) {
				if (listener != null) {
					listener.onMessage(filePath);
				}
			}

			// Clearing the field lets startDownload accept the next request.
			downloadTask = null;
		}

		@Override
		protected void onProgressUpdate(Integer... value) {
			super.onProgressUpdate(value);
			if (listener != null) {
				listener.onProgress(value[0]);
			}
		}

		/**
		 * Gives the outer class's download loop access to the protected publishProgress.
		 */
		protected void publishProgressValue(int value) {
			super.publishProgress(value);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	class FileListThread extends Thread {
		FileEntry folder;
		long startTime = 0;
		long endTime = 0;

		FileListThread(FileEntry arg, long start, long end) {
			folder = arg;
			startTime = start;
			endTime = end;
		}

		public void run() {
			super.run();
			Log.d("JswDriveManager", "Enter getFile thread");
			List<MediaItem> result = new ArrayList<>();
			int ret = listFiles(folder, result, startTime, endTime);
			// A negative code and an empty list both go to onCountChanged, so an empty successful
			// listing reports 0.
			if (ret < 0 || result.isEmpty()) {
				if (listener != null) {
					listener.onCountChanged(ret);
				}
			} else {
				if (listener != null) {
					Collections.sort(result, new Comparator<MediaItem>() {
						@Override
						public int compare(MediaItem o1, MediaItem o2) {
							// The arguments are swapped, so the list comes out newest first: times
							// 100 and 200 sort as 200, then 100.
							long time1 = parseDate(o2.getName()).getTime();
							long time2 = parseDate(o1.getName()).getTime();
							return Long.valueOf(time1).compareTo(Long.valueOf(time2));
						}
					});
					listener.onFilesLoaded(result);
				}
			}

			fileThread = null;
			Log.d("JswDriveManager", "Leave  getFile  thread");
		}
	}

	class FolderThread extends Thread {
		String folderPath = null;

		public FolderThread(String path) {
			folderPath = path;
		}

		public void run() {
			super.run();
			Log.d("JswDriveManager", "Enter getFolder thread");
			// One-slot array used as an out parameter that fetchFolder fills on success.
			FileEntry[] entries = new FileEntry[1];
			int ret = fetchFolder(folderPath, entries);
			if (ret >= 0) {
				if (listener != null) {
					listener.onFolderSelected(entries[0]);
				}
			} else {
				if (listener != null) {
					listener.onSelectionChanged(ret);
				}
			}

			folderThread = null;
			Log.d("JswDriveManager", "Leave  getFolder  thread");
		}
	}
}

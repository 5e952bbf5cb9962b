/*
 * Downloads one URL to a local file path on an AsyncTask background thread, reporting percentage
 * progress when the server sends a length. doInBackground returns 0 on success, the HTTP status
 * for any non-200 reply, and -1 after an exception or a size mismatch, in which case any partial
 * file is deleted. The volatile completed flag is set only at the end of a successful run, so
 * cancelDownload, called from another thread, can tell whether the file on disk is whole and may
 * be kept.
 */
package app.device;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The type arguments are the URL string passed to execute, an integer percent for progress, and
 * the integer result code described above.
 */
public class FileDownloadTask extends AsyncTask<String,Integer,Integer> {
    private String filePath = null;
    private boolean trustAllCerts = false;
    /**
     * Volatile because doInBackground writes it on the worker thread while cancelDownload reads it
     * on the caller's thread.
     */
    private volatile boolean completed = false;

    /**
     * The context is not kept; only the target path is stored.
     */
    public FileDownloadTask(Context context, String filePath){
        this.filePath = filePath;
        completed = false;
    }

    /**
     * Each check is handed to the platform's default hostname verifier, so this accepts exactly
     * the hosts that the default accepts.
     */
    final static HostnameVerifier ALLOW_ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    @Override
    public Integer doInBackground(String... params){

        int count;
        long total = -1;
        int fileSize = Integer.MAX_VALUE;
        OutputStream output = null;
        InputStream input = null;
        HttpURLConnection urlConnection = null;
        boolean failed = false;
        try {
            // Only params[0] is read; a malformed URL throws here, lands in the catch, and the
            // task returns -1.
            URL url = new URL(params[0]);
            Log.d("hsc", "Start download " + url);
            if(url.getProtocol().toLowerCase(Locale.getDefault()).equals("https"))
            {
                if(trustAllCerts)
                {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                }
                else
                {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                }
            }
            else
            {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // The connection attempt is limited to 5000 ms.
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();

            Log.d("hsc", "Start download 1");
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (urlConnection.getResponseCode() != 200) {
                Log.d("hsc", "Start download fail : connect" +  urlConnection.getResponseCode());
                // The output file has not been opened yet, so nothing is written or deleted for a
                // non-200 reply such as 404; the finally block still disconnects.
                return urlConnection.getResponseCode();
                // server returned the wrong response code
            }
            Log.d("hsc", "Start download 2");
            // this will be useful for displaying download percentage
            // might be -1: server did not report the length
            fileSize = urlConnection.getContentLength();
            String contentLengthStr = urlConnection.getHeaderField("content-length");
            Log.d("hsc", "Start download 2-1, contentLengthStr = " + contentLengthStr);
            // download the file
            input = urlConnection.getInputStream();
            // The target file is created or truncated only after a 200 reply.
            output = new FileOutputStream(filePath);

            Log.d("hsc", "Start download 3, fileLength = " + fileSize);
            byte data[] = new byte[4096];
            total = 0;

            Log.d("hsc", "Start download 4");
            // When cancelled, the loop breaks with total short of fileSize, so the size check
            // below deletes the file whenever the length was known.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    break;
                }
                total += count;
                // publishing the progress....
                if (fileSize > 0) { // only if total length is known
                    // The product is computed in long, so large files do not overflow: 2048 of
                    // 8192 bytes gives 2048 * 100 / 8192 = 25.
                    publishProgress((int) (total * 100 / fileSize));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            Log.d("hsc", "Start download fail : Exception" + e.toString());
            failed = true;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (urlConnection != null)
                urlConnection.disconnect();
        }
        Log.d("hsc", "Start download 5, total = " + total);

        // With an unknown length (-1) no size check is possible, so a transfer that ended without
        // an exception counts as success.
        if(failed || (fileSize > 0 && total != fileSize))
        {
            // For example, if 8192 bytes were expected and 6000 arrived, the partial file is
            // removed and the caller gets -1.
            File file = new File(filePath);
            if(file.exists())
                file.delete();
            return -1;
        }

        // This is the only place that marks the download whole, so cancelDownload spares the file
        // only after this point.
        completed = true;
        return 0;
    }

    public void onPostExecute(Integer result){
        super.onPostExecute(result);
        Log.d("hsc", "DownloadFileAsyncTask onPostExecute");
    }

    @Override
    public void onPreExecute(){
        super.onPreExecute();
    }


    /**
     * Progress values are passed only to the superclass and do not reach any UI here.
     */
    @Override
    public void onProgressUpdate(Integer... progress){
        super.onProgressUpdate(progress);
    }

    /**
     * The flag is read when doInBackground opens an https connection, so it has to be set before
     * execute.
     */
    public void setTrustAllCerts(boolean trustAllCerts)
    {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * cancel(true) may interrupt the worker thread. The file is deleted unless completed is
     * already set, which also covers a cancel that comes before the download starts.
     */
    public void cancelDownload(){
        if(!isCancelled ())
        {
            cancel(true);
        }
        if(!completed)
        {
            File file = new File(filePath);
            if(file.exists())
                file.delete();
        }
    }
}

/*
 * Handles uncaught exceptions by building a text report, adding it to a log file and posting it to
 * a URL, then scheduling a restart activity and ending the process. uncaughtException drives the
 * whole sequence. writeLog and postReport each catch their own failures, so the restart scheduling
 * still runs. The application and activity given to the constructor are dereferenced on the crash
 * path. logPath or reportUrl may be null, which skips that step.
 */
package app.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private String reportUrl;
    private Application application;
    private Activity activity;
    private String logPath;
    private Class<?> restartActivity;

    /**
     * Written as key=value lines ahead of the stack trace. Because this is a HashMap, the order of
     * those lines is not fixed.
     */
    private Map<String, String> customData = new HashMap<String, String>();

    public CrashReporter( //
                          Activity context, Class<?> restartActivity, Application application, String logPath, String url
    ) {
        activity = context;
        this.restartActivity = restartActivity;
        this.application = application;
        this.logPath = logPath;
        reportUrl = url;
    }

    /**
     * Sends one form-encoded UTF-8 POST with the fields filename and stacktrace, synchronously on
     * the crashing thread. The response is ignored and any failure is only printed.
     */
    private void postReport(String stacktrace, String filename) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(reportUrl);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("filename", filename));
        nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            httpClient.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens logPath/filename in append mode, so repeated crashes accumulate in the same file. Each
     * entry is a header line with a US-locale yyyy-MM-dd HH:mm:ss timestamp, then the report, then
     * a blank line.
     */
    private void writeLog(String report, String filename) {
        String header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).
                format(new Date(System.currentTimeMillis()));
        header = "--=== " + header + " ===--";
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(
                    logPath + File.separator + filename, true));
            bw.write(header + "\n");
            bw.write(report + "\n\n");
            bw.flush();
            bw.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        StringBuffer errorReport = new StringBuffer();

        if (customData.size() > 0) {
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                errorReport.append(entry.getKey() + "=" + entry.getValue() + "\n");
            }
        }

        Throwable cause = e;
        // Prints the thrown exception first, then each getCause() in turn until it is null, all
        // into the same buffer.
        do {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        } while (cause != null);

        // Closing flushes the PrintWriter, so result holds the full trace before it is appended.
        printWriter.close();
        errorReport.append(result.toString());

        if (logPath != null) {
            writeLog(errorReport.toString(), "stack.trace");
        }

        if (reportUrl != null) {
            postReport(errorReport.toString(), "stack.trace");
        }

        Intent intent = new Intent(application, restartActivity);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm is set to fire 100 ms from now, after System.exit below has ended this
        // process. FLAG_ONE_SHOT lets the PendingIntent be used once, and the clear-task flags
        // start the activity in a fresh task.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                application.getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) application.getBaseContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        // These calls must follow mgr.set, because exit status 2 ends the process and nothing
        // after it runs.
        activity.finish();
        System.exit(2);
    }
}

/*
 * Shows a crash report saved in the app's private file "stack.trace". Another activity calls
 * checkForCrashReport, which launches this activity only if the file exists. onCreate reads the
 * file into trace, shows it in a dialog and then deletes the file. If the user accepts,
 * executeHttpPost sends the text to a tracking endpoint on a background thread. Every dialog
 * outcome (accept, refuse, cancel) finishes the activity.
 */
package cgn.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cgn.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReportActivity extends Activity
{
    /**
     * Holds the text of the saved trace, and stays null if the file cannot be read.
     */
    private String trace;
    
    public CrashReportActivity()
    {
        this.trace = null;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.sendException(this);
    }
    
    public void sendException(final Context context) {
        // An IOException, such as a missing file, is swallowed, so trace keeps its earlier value
        // and the dialog still appears.
        try (final BufferedReader input = new BufferedReader(new InputStreamReader(context.openFileInput("stack.trace")))) {
            final StringBuilder buffer = new StringBuilder();
            while (true) {
                final String line = input.readLine();
                if (line == null) {
                    break;
                }
                // readLine strips line endings, so "\n" is added back to keep the trace's line
                // breaks.
                buffer.append(line).append("\n");
            }
            this.trace = buffer.toString();
        }
        catch (IOException ex) {}
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.crashreporttitle);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.crashreportaccept, (dialog, which) -> {
            // The network post runs on a new thread, since Android forbids network calls on the
            // main thread; the activity finishes without waiting for it, and the result is
            // dropped.
            new Thread(() -> this.executeHttpPost(this.trace)).start();
            this.finish();
        });
        builder.setNegativeButton(R.string.crashreportrefuse, (dialogInterface, i) -> this.finish());
        builder.setOnCancelListener((dialog) -> this.finish());
        builder.setMessage(this.getString(R.string.crashreportmessage) + "\n\n" + this.trace);
        builder.create().show();
        // The file is deleted as soon as the dialog is shown, whatever the user chooses, so each
        // saved trace is offered only once.
        context.deleteFile("stack.trace");
    }
    
    public static boolean fileExists(final String fname, final Context context) {
        String[] list = null;
        // A null name, or a null file list, counts as "not present".
        if (fname == null) return false;
        list = context.fileList();
        if (list == null) return false;
        return Arrays.asList(list).contains(fname);
    }
    
    /**
     * Posts the trace as the form field "error" and returns the response body, joined with the
     * platform line separator. Any exception makes it return null.
     */
    public String executeHttpPost(final String trace) {
        BufferedReader in = null;
        String result = null;
        try {
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpPost post = new HttpPost("https://track.example/track.php");
            final List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
            postParameters.add(new BasicNameValuePair("error", trace));
            final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
            post.setEntity(formEntity);
            final HttpResponse response = httpClient.execute(post);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            final StringBuilder sb = new StringBuilder("");
            final String NL = System.lineSeparator();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append(NL);
            }
            in.close();
            result = sb.toString();
        }
        catch (Exception e) {
            // result is only set after the whole body has been read, so a failure part-way through
            // still returns null; the finally block still runs.
            return result;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    public static void checkForCrashReport(final Activity activity) {
        // With no saved trace, nothing is started.
        if (!fileExists("stack.trace", activity)) {
            return;
        }
        final Intent intent = new Intent(activity.getApplication(), CrashReportActivity.class);
        // A new task is needed because the intent is built from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}

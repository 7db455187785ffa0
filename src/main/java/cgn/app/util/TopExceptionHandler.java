package cgn.app.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the stack trace of an uncaught exception to the private file "stack.trace", which
 * CrashReportActivity offers to send on the next start, then hands the exception on to the
 * handler that was installed before.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final Context context;

    public TopExceptionHandler(Activity app) {
        // Taken at construction, so installing this handler does not make it its own successor.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The application context writes to the same private files and outlives the activity.
        this.context = app.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder report = new StringBuilder();
        appendTrace(report, e);
        // The cause often holds the real error, so its trace follows.
        Throwable cause = e.getCause();
        if (cause != null) {
            report.append("\n-------------------------------\n\n");
            report.append("Cause:\n\n");
            appendTrace(report, cause);
        }

        // Overwrites any older report; a failure here must not hide the original exception.
        try (Writer trace = new OutputStreamWriter(context.openFileOutput("stack.trace", Context.MODE_PRIVATE))) {
            trace.write(report.toString());
        } catch (Exception ioe) {
            Log.e("CGN", ioe.toString(), ioe);
        }

        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }

    private static void appendTrace(StringBuilder report, Throwable e) {
        report.append(e.toString()).append("\n\n");
        report.append("--------- Stack trace ---------\n\n");
        for (StackTraceElement element : e.getStackTrace()) {
            report.append("    ").append(element.toString()).append("\n");
        }
    }
}

/*
 * Drives the start of the app and crash reporting. launch builds StartViewActivity from the
 * package's launcher intent. The splash then hands over to TabActivity after its gong ends, or at
 * once on a tap. crashAndRestart installs a recording default handler and starts the main screen.
 * It then sends a crash through the current default handler, expects it passed on to the recording
 * handler, and expects a "stack.trace" file. A second start then offers CrashReportActivity.
 * Accepting sends the report to the server and deletes the file; refusing deletes it without
 * sending. The @After hook resets the process-wide handler so no test sees another's.
 */
package cgn.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;

import cgn.app.AppTestBase;
import cgn.app.TabActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.StubServer;

/** What the app does when it starts: the splash, and the report of a crash of the run before. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cause is there so the sent report can be checked for its "Cause:" section.
     */
    private final Throwable crash = new IllegalStateException("boom", new IOException("disk full"));
    /**
     * Set by crashAndRestart, so that the tests can check afterwards that the report screen
     * finished.
     */
    private CrashReportActivity report;

    @After
    public void forgetHandler() {
        // The default handler is static for the whole process, so a handler left here would catch
        // crashes in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private StartViewActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(StartViewActivity.class, launcher).setup().get();
    }

    private void assertMainScreenOpened(StartViewActivity splash) {
        // The next started activity must be the main screen, and the splash must be finishing too.
        assertEquals(TabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashPlaysGongAndOpensMainScreenWhenItEnds() {
        StartViewActivity splash = launch();
        ArrayList<View> shown = new ArrayList<>();
        // Exactly one view on the splash shows the text "Airport".
        splash.findViewById(android.R.id.content).findViewsWithText(shown, "Airport", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertTrue(splash.mMediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)); // the gong lasts 1000 ms
        // At 900 ms nothing has been started yet, so the handover does not happen early.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // This brings the total to 1100 ms, past the gong's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertMainScreenOpened(splash);
        assertFalse(splash.mMediaPlayer.isPlaying());
    }

    @Test
    public void tapOnSplashOpensMainScreenBeforeGongEnds() {
        StartViewActivity splash = launch();
        // A down and an up event at the same point, 10 ms apart, form a tap.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        splash.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        assertMainScreenOpened(splash);
    }

    /** Crashes a running main screen, starts it again and opens the report it offers. */
    private AlertDialog crashAndRestart() {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e)); // the one before the app's
        startMain(null);
        // The app installed its own default handler during startMain. Calling it stands for an
        // uncaught crash on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The app's handler passed the crash on to the previous handler exactly once.
        assertEquals(List.of(crash), passedOn);
        assertTrue(CrashReportActivity.fileExists("stack.trace", app));

        // On the next start the stored trace makes the main screen start CrashReportActivity.
        startMain(null);
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), offer.getComponent().getClassName());
        report = Robolectric.buildActivity(CrashReportActivity.class, offer).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("java.lang.IllegalStateException: boom"));
        return dialog;
    }

    @Test
    public void crashIsOfferedOnNextStartAndSentWhenAccepted() {
        crashAndRestart().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending happens off the test thread, so this polls until the server has a report.
        assertTrue(Host.waitFor(() -> StubServer.lastReport() != null, 10));
        String sent = StubServer.lastReport();
        // The report starts with the exception's toString and a newline. The stack frames name
        // this test class, and the cause follows after "Cause:".
        assertTrue(sent, sent.startsWith("java.lang.IllegalStateException: boom\n"));
        assertTrue(sent, sent.contains("AppStartTest") && sent.contains("Cause:\n\njava.io.IOException: disk full"));
        assertFalse(CrashReportActivity.fileExists("stack.trace", app));
        assertTrue(report.isFinishing());
    }

    @Test
    public void refusedCrashReportIsDeletedWithoutSendingAndNotOfferedAgain() {
        crashAndRestart().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A condition that is never true just waits out the timeout, giving any send time to reach
        // the server.
        Host.waitFor(() -> false, 1);
        assertTrue(StubServer.receivedReports().isEmpty());
        assertFalse(CrashReportActivity.fileExists("stack.trace", app));
        assertTrue(report.isFinishing());
        startMain(null);
        // With the file deleted, a later start offers no report.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

/*
 * Host part, not the app's: what a phone and the outside world give the app, set up here for the
 * tests and the start command. It starts the replacement servers of this folder, tells
 * Robolectric's media player how long the gong lasts (it cannot read the sound itself), and runs
 * the main looper along with real time while the app's worker threads talk to the servers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {

    private Host() {
    }

    public static void start() {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Lets 100 ms pass on the main looper, and as much in real time for the worker threads.
     */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Steps until done holds, at most for the given number of seconds; returns whether it held.
     */
    public static boolean waitFor(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 5; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            step();
        }
        return done.getAsBoolean();
    }
}

/*
 * Resets static app state before each test, starts the launcher activity under Robolectric, and
 * polls conditions while running queued main-looper work, because downloads run on their own
 * MeterDownloader threads and post their results back.
 */
package barcelona.develop.android.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and waits for the downloader's work on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetApp() {
        AppSettings.primePurchased = false;
        AppSettings.primeInsPurchased = false;
        AppSettings.demoActive = false;
        c.b.a.b_2.plugIn(null, null, null);
        // Every test gets the same ANDROID_ID value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void endRuns() throws InterruptedException {
        // The flag is cleared first; then each live MeterDownloader thread is joined, with a wait
        // of up to 10 seconds for each.
        MeterProtocol.waitingAck = false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MeterDownloader)
                thread.join(10000);
    }

    static ddccActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so the first screen is in
        // place when this returns.
        return Robolectric.buildActivity(ddccActivity.class, launcher).setup().get();
    }

    static InstantMeasureFragment instantScreen(ddccActivity activity) {
        return (InstantMeasureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idle followed by a 10 ms sleep, about 10 seconds plus looper time,
        // before the final assert fails with "timed out".
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

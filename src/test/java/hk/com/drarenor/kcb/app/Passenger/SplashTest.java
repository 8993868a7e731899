/*
 * Tests SplashActivity's launch flow against the "app" object in server.data. It covers the
 * delayed opening of the route list, retry and exit with no network, suspension, optional and
 * forced updates, and a plain message. start() swaps in each case's "app" object, and
 * restoreAppData puts the defaults back after every test. opened() advances the main looper's
 * clock in 100 ms steps to catch the screen the splash starts.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.time.Duration;

public class SplashTest extends AppTestSupport {

    /**
     * This is the activity from the last start(), and opened() reads the intents it has started,
     * so start() must run first.
     */
    private SplashActivity splash;

    @After
    public void restoreAppData() throws Exception {
        server.data.put("app", new JSONObject("{\"minimumVersionCode\": 1, \"latestVersionCode\": 1, \"suspended\": false, \"title\": \"\", \"message\": \"\"}"));
    }

    private void start(String app) throws Exception {
        server.data.put("app", new JSONObject(app));
        splash = launch(SplashActivity.class, intent(SplashActivity.class));
    }

    private AlertDialog shownDialog() throws InterruptedException {
        await(() -> dialog() != null && dialog().isShowing());
        return (AlertDialog) dialog();
    }

    /** Lets the splash's clock run on for up to the seconds given; the screen that it opens, or null. */
    private Intent opened(int seconds) throws InterruptedException {
        // Each step moves the main looper on 100 ms and also sleeps 10 ms of real time, so answers
        // from other threads can reach the looper. For example, opened(2) runs 20 steps covering 2
        // s of looper time. getNextStartedActivity consumes the intent it returns, so a later call
        // sees only newer ones.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent intent = shadowOf(splash).getNextStartedActivity();
            if (intent != null)
                return intent;
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheRouteListAfterThreeSeconds() throws Exception {
        start("{\"minimumVersionCode\": 1, \"latestVersionCode\": 1}");
        settle();
        // Nothing opens in the first 2 s and the route list opens within the next 2 s, so the open
        // falls between 2 and 4 s.
        assertNull(opened(2));
        Intent intent = opened(2);
        assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TASK clears the task the splash was in, so Back cannot return to it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void noNetworkOffersRetryAndExit() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back for the retry, and a null active
        // network stands for offline.
        android.net.NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        start("{\"minimumVersionCode\": 1, \"latestVersionCode\": 1}");
        AlertDialog dialog = shownDialog();
        assertEquals("Unable to connect to the network.", dialogMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = shownDialog();
        // Retry while still offline shows a new dialog rather than reusing the old one.
        assertTrue(again != dialog);

        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        click(again, AlertDialog.BUTTON_POSITIVE);
        // With the network back, Retry continues to the route list within 5 s.
        assertEquals(RouteActivity.class.getName(), opened(5).getComponent().getClassName());

        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        start("{}");
        // The no-network dialog appears before the empty "app" object matters, and its negative
        // button exits.
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchModes() throws Exception {
        // -1 with a message: shown, then the app exits.
        start("{\"minimumVersionCode\": 1, \"latestVersionCode\": 1, \"suspended\": true, \"title\": \"Suspended\", \"message\": \"Service suspended today.\"}");
        AlertDialog dialog = shownDialog();
        assertEquals("Service suspended today.", dialogMessage());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(splash.isFinishing());
        // Four seconds pass after the exit without the route list opening.
        assertNull(opened(4));

        // -2: an optional update; Ignore goes on.
        start("{\"minimumVersionCode\": 1, \"latestVersionCode\": 2}");
        dialog = shownDialog();
        assertEquals("A new version of the app is available.", dialogMessage());
        assertEquals("Ignore", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(RouteActivity.class.getName(), opened(4).getComponent().getClassName());

        // -3: a forced update; Update opens the store page and Exit leaves.
        start("{\"minimumVersionCode\": 2, \"latestVersionCode\": 2}");
        dialog = shownDialog();
        assertEquals("This version is no longer supported. Please update the app.", dialogMessage());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The store intent starts on the click itself, so one second is enough.
        assertEquals("market://details?id=hk.com.drarenor.kcb.app.Passenger", opened(1).getData().toString());
        assertTrue(splash.isFinishing());

        // Any other mode with a message: shown, then Confirm goes on.
        start("{\"minimumVersionCode\": 1, \"latestVersionCode\": 1, \"message\": \"Welcome aboard.\"}");
        dialog = shownDialog();
        assertEquals("Welcome aboard.", dialogMessage());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(RouteActivity.class.getName(), opened(4).getComponent().getClassName());
    }
}

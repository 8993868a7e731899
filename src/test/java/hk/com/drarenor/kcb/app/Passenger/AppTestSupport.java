/*
 * Shared base of the Robolectric tests. It starts one local bus API server with a fixed clock, and
 * points the app at it through the "serverUrl" system property. It also offers helpers that store
 * access tokens, build intents, launch activities and pump the main looper until HttpTask answers
 * arrive. Views are read back as plain text, so assertions compare newline-joined strings.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import busapi.BusApiServer;

/** Runs the app against the bus API stand-in, whose clock stands at Wednesday 2026-12-16 08:03:40. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Static, so every test in the run shares one server and its data; tests lock or edit
     * server.data directly and must restore any change.
     */
    static BusApiServer server;

    @Before
    public void startServer() throws Exception {
        // The null check starts the server only once; later tests reuse it.
        if (server == null) {
            ZoneId zone = ZoneId.systemDefault();
            // The fixed instant is built in the system zone, so the server sees the same local
            // time on any machine.
            server = new BusApiServer(0, BusApiServer.readData("stubs/data.json"),
                    Clock.fixed(LocalDateTime.of(2026, 12, 16, 8, 3, 40).atZone(zone).toInstant(), zone));
            System.setProperty("serverUrl", server.url());
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the tokens as a JSON array string under the key the screens read; commit writes at
     * once, before an activity starts.
     */
    static void tokens(String... tokens) {
        context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("accessTokens", new JSONArray(Arrays.asList(tokens)).toString()).commit();
    }

    static String storedTokens() {
        return context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("accessTokens", "[]");
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Extras come as name, value pairs: Integer values become int extras and any other value is
     * cast to String. For example ("routeId", 11, "routeMode", "GPS") adds one int and one string;
     * an odd count or another type throws.
     */
    static Intent intent(Class<?> activity, Object... extras) {
        Intent intent = new Intent(context(), activity);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer)
                intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            else
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    /** Runs the main looper, letting HttpTask's requests answer, until done or 10 s pass. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The sleep between rounds gives the background request time to finish; the check runs
        // after each idle, so a finished state returns at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    /** Lets the requests that are under way answer, when nothing on screen tells that they have. */
    static void settle() throws InterruptedException {
        // 50 rounds of idling and a 10 ms sleep, about half a second in all, with no condition to
        // stop early.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, one per line. */
    static String texts(View view) {
        // Hidden or gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // A TextView's own text comes first, then each child's texts in order, depth first.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        // Needs a latest dialog that has the standard message view, or it throws.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }
}

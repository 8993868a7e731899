/* Stand-in for the phone that starts the app: README's start command runs it under Robolectric. It starts
 * the bus API stand-in, points serverUrl at it, launches SplashActivity, follows the intent that the app
 * starts onto the route list and prints what that screen shows. */
package hk.com.drarenor.kcb.app.Passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Duration;

import busapi.BusApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BusApiServer server = new BusApiServer(0, BusApiServer.readData("stubs/data.json"), Clock.systemDefaultZone());
        System.setProperty("serverUrl", server.url());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity route = Robolectric.buildActivity(RouteActivity.class, next).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Screen: " + route.getClass().getSimpleName());
        print(route.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ListView)
            for (int i = 0; i < ((ListView) view).getCount(); i++)
                print(((ListView) view).getAdapter().getView(i, null, (ListView) view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

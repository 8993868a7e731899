/*
 * Tests RouteStopActivity against the test server's data. It checks the header fields, the arrival
 * rows with their minutes, kind and wheelchair mark, the geo intent from the map action, and the
 * timed refresh. The last test mutates server.data inside try/finally, so later tests see the
 * route back in service.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

public class RouteStopTest extends AppTestSupport {

    /**
     * Waits for three adapter items and also for three attached child views, because row() reads
     * rows by child index and getChildAt gives null for a row not yet laid out. Every caller here
     * expects exactly three arrivals.
     */
    private static RecyclerView arrivals(int routeId, int stopId) throws InterruptedException {
        RouteStopActivity activity = launch(RouteStopActivity.class, intent(RouteStopActivity.class, "routeId", routeId, "stopId", stopId));
        RecyclerView recyclerView = activity.findViewById(R.id.rv_estimatedArrivals);
        await(() -> recyclerView.getAdapter().getItemCount() == 3 && recyclerView.getChildCount() == 3);
        return recyclerView;
    }

    private static String row(RecyclerView recyclerView, int position) {
        // Joins a row's texts and adds "wheelchair" only when the wheelchair icon is visible, so
        // one string checks both the text and the icon.
        return texts(recyclerView.getChildAt(position)) + (recyclerView.getChildAt(position).findViewById(R.id.iv_wheelChair).getVisibility() == View.VISIBLE ? "wheelchair" : "");
    }

    @Test
    public void stopArrivals() throws Exception {
        tokens("ST-0001");
        RecyclerView recyclerView = arrivals(12, 203);
        View screen = recyclerView.getRootView();
        assertEquals("Sha Tin Line", text(screen, R.id.tv_serviceName));
        assertEquals("2", text(screen, R.id.tv_routeNo));
        assertEquals("Shan Mei Street", text(screen, R.id.tv_stopName));
        assertEquals("Shan Mei Street", text(screen, R.id.tv_stopLocation));
        // Departures of 08:00, 08:15 and 08:30, nine minutes from the start, at 08:03:40.
        assertEquals("5\nmin\nEstimated time\n\n", row(recyclerView, 0));
        // 08:15 plus nine minutes is 08:24, which is 20 min 20 s after 08:03:40 and so shows as
        // 20. The first row's 08:09 gives 5 min 20 s, shown as 5, and only that first row is
        // marked estimated.
        assertEquals("20\nmin\nScheduled\n\n", row(recyclerView, 1));

        RouteStopActivity activity = (RouteStopActivity) recyclerView.getContext();
        // The started intent is only recorded by the shadow, so getNextStartedActivity reads it
        // without another screen running.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The query holds the stop's coordinates, then its name with the space encoded as %20.
        assertEquals("geo:0,0?q=22.399, 114.198(Shan%20Mei%20Street)", map.getData().toString());
    }

    @Test
    public void minutesDepartLabelAndKind() throws Exception {
        tokens("ST-0001");
        // Four minutes from the start: the 08:00 departure arrives in 20 s, under a minute.
        RecyclerView soon = arrivals(12, 202);
        // An arrival under a minute away shows "Departing" in place of a number, and without the
        // "min" line.
        assertEquals("Departing\nEstimated time\n\n", row(soon, 0));
        // 08:15 plus four minutes is 08:19, which is 15 min 20 s after 08:03:40.
        assertEquals("15\nmin\nScheduled\n\n", row(soon, 1));
        // tv_message holds several lines, and the reference note is the second one.
        assertEquals("Arrival times are for reference only.", text(soon.getRootView(), R.id.tv_message).split("\n")[1]);

        // A GPS route: a departure that has left shows no kind; wheelchair buses show the mark.
        RecyclerView gps = arrivals(11, 102);
        // The empty third line is the missing kind of a departure that has already left.
        assertEquals("2\nmin\n\nwheelchair", row(gps, 0));
        assertEquals("12\nmin\nScheduled\n\nwheelchair", row(gps, 1));
        // The last row hides its divider.
        assertEquals(View.GONE, gps.getChildAt(2).findViewById(R.id.divider).getVisibility());
    }

    @Test
    public void refreshesGoOnWhenOutOfServiceAndStopWhilePaused() throws Exception {
        tokens("ST-0001");
        // A route out of service answers no arrivals; the screen still asks again 30 s later.
        JSONObject route = server.data.getJSONArray("routes").getJSONObject(1);
        route.put("outOfService", true);
        RouteStopActivity activity;
        try {
            activity = launch(RouteStopActivity.class, intent(RouteStopActivity.class, "routeId", 12, "stopId", 203));
            settle();
            assertEquals("Shan Mei Street", text(activity.getWindow().getDecorView(), R.id.tv_stopName));
        } finally {
            route.remove("outOfService");
        }
        RecyclerView recyclerView = activity.findViewById(R.id.rv_estimatedArrivals);
        assertEquals(0, recyclerView.getAdapter().getItemCount());
        // Moving the main looper's clock 30 s on fires the pending refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> recyclerView.getAdapter().getItemCount() == 3);

        // Left while its first request is under way: the answer doesn't reach the paused screen.
        ActivityController<RouteStopActivity> controller;
        // Setup and pause run while this thread holds server.data's monitor. The checks below then
        // expect the first answer not to have filled the paused screen.
        synchronized (server.data) {
            controller = Robolectric.buildActivity(RouteStopActivity.class, intent(RouteStopActivity.class, "routeId", 12, "stopId", 203)).setup().pause();
        }
        settle();
        View screen = controller.get().getWindow().getDecorView();
        assertEquals("", text(screen, R.id.tv_routeNo));
        // Resuming has to bring the data in, so the stop name fills.
        controller.resume();
        await(() -> text(screen, R.id.tv_stopName).length() > 0);
    }
}

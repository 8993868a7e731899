/*
 * Tests the bus location screen against the server data. A departure with buses draws the route's
 * polyline and one marker per bus. A departure without buses, or a route without live location,
 * shows a notice instead. A screen paused while its first request is held back gets nothing until
 * it resumes. The map is captured through getMapAsync, and its recorded markers and polylines are
 * read directly.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BusLocationTest extends AppTestSupport {

    /**
     * Set by the getMapAsync callback; a test resets it to null before it opens a second screen,
     * so the wait sees the new map.
     */
    private GoogleMap map;

    private BusLocationActivity open(int routeId, int departureRecordId) throws InterruptedException {
        BusLocationActivity activity = launch(BusLocationActivity.class,
                intent(BusLocationActivity.class, "routeId", routeId, "departureRecordId", departureRecordId));
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map = googleMap);
        // Waits for both the map and a filled route number, which shows that the first answer has
        // been applied.
        await(() -> map != null && text(activity.getWindow().getDecorView(), R.id.tv_routeNo).length() > 0);
        return activity;
    }

    @Test
    public void busesOnTheRoute() throws Exception {
        tokens("ST-0001");
        BusLocationActivity activity = open(11, 5001);
        // Markers can arrive after the route details, so a separate wait is made for the two
        // buses.
        await(() -> map.markers.size() == 2);
        assertEquals("Sha Tin Station - Ma On Shan", text(activity.getWindow().getDecorView(), R.id.tv_routeName));
        assertEquals(4, map.polylines.get(0).getPoints().size());
        MarkerOptions second = map.markers.get(1);
        assertEquals(22.4050, second.getPosition().latitude, 1e-9);
        assertEquals(114.2200, second.getPosition().longitude, 1e-9);
        // The marker title carries the time of that bus's report.
        assertEquals("2026-12-16 08:03:20", second.getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_locationServiceNotAvailable).getVisibility());
        // The camera moves onto the buses.
        assertEquals(22.3975, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void noBusAndEtaDisabled() throws Exception {
        tokens("ST-0001", "TP-0001");
        BusLocationActivity noBus = open(11, 4999);
        await(() -> noBus.findViewById(R.id.tv_locationServiceNotAvailable).getVisibility() == View.VISIBLE);
        assertEquals("Location service is not available.", text(noBus.getWindow().getDecorView(), R.id.tv_locationServiceNotAvailable));
        // The route's polyline is still drawn when no bus is found; only the markers are absent.
        assertEquals(1, map.polylines.size());
        assertEquals(0, map.markers.size());

        map = null;
        BusLocationActivity disabled = open(21, 4999);
        await(() -> disabled.findViewById(R.id.tv_locationServiceNotAvailable).getVisibility() == View.VISIBLE);
        assertEquals("This route has no live bus location.", text(disabled.getWindow().getDecorView(), R.id.tv_locationServiceNotAvailable));
    }

    @Test
    public void leftWhileLoadingThenBack() throws Exception {
        tokens("ST-0001");
        ActivityController<BusLocationActivity> controller;
        // Opening and pausing happen while server.data is locked, which the test relies on to hold
        // the first answer back until the screen is paused.
        synchronized (server.data) {
            controller = Robolectric.buildActivity(BusLocationActivity.class,
                    intent(BusLocationActivity.class, "routeId", 11, "departureRecordId", 5001)).setup();
            ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map = googleMap);
            controller.pause();
        }
        // The answer to the request under way doesn't reach the paused screen, nor start a refresh.
        settle();
        // An empty route number shows that the answer was dropped.
        assertEquals("", text(controller.get().getWindow().getDecorView(), R.id.tv_routeNo));
        assertEquals(0, map.markers.size());
        // Resuming must send a new request, because the first answer was discarded.
        controller.resume();
        await(() -> map.markers.size() == 2);
    }
}

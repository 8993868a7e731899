/*
 * Tests the route information screen's four pages, reached through the bottom navigation as a user
 * would, against the server data. It covers which pages each route mode has, current departures
 * and their bus state, stop lists, and timetables shown as day-type lists or as HTML. It also
 * covers notices with their detail screen, the popup notice and its don't-show-again choice, and
 * pages paused mid-request. Rows are compared as newline-joined visible text. Screens that a click
 * opens are read from the recorded started intents rather than run.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RouteInformationTest extends AppTestSupport {

    /**
     * setup creates, starts and resumes the screen; the controller form is kept for tests that
     * pause or destroy it.
     */
    private static RouteInformationActivity open(int routeId, String mode) {
        return controller(routeId, mode).get();
    }

    private static ActivityController<RouteInformationActivity> controller(int routeId, String mode) {
        return Robolectric.buildActivity(RouteInformationActivity.class, intent(RouteInformationActivity.class, "routeId", routeId, "routeMode", mode)).setup();
    }

    /** The page's view, after the bottom bar has shown it as the user does. */
    private static View page(RouteInformationActivity activity, Class<? extends Fragment> type) {
        // The two arrays are parallel: bar item i shows fragment type i.
        int[] items = {R.id.item_current, R.id.item_stop_list, R.id.item_time_table, R.id.item_news};
        Class<?>[] types = {CurrentFragment.class, StopListFragment.class, TimeTableFragment.class, NoticeFragment.class};
        for (int i = 0; i < items.length; i++)
            if (types[i] == type)
                ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(items[i]);
        // Idling lets the pager create the selected page's fragment before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // Only this activity's fragments are searched, so pages of other screens opened in the
        // same test are not mixed in.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String row(ListView listView, int position) {
        // Builds a fresh row view from the adapter, so rows outside the visible area can be read
        // too.
        return texts(listView.getAdapter().getView(position, null, listView));
    }

    private static void click(ListView listView, int position) {
        ListAdapter adapter = listView.getAdapter();
        // The child index is the position minus the first visible one; when that row isn't laid
        // out, a fresh view stands in for the click.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        listView.performItemClick(row != null ? row : adapter.getView(position, null, listView), position, adapter.getItemId(position));
    }

    private static Dialog popup() {
        Dialog dialog = dialog();
        // Only a showing dialog with the don't-show-again box counts as the popup notice, so other
        // dialogs, such as the stop dialog, give null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.cb_dontShowAgain) != null ? dialog : null;
    }

    @Test
    public void pagesFollowTheRouteMode() throws Exception {
        tokens("ST-0001");
        // GPS mode has all four pages, and the current departures page comes first at index 0.
        RouteInformationActivity gps = open(11, "GPS");
        ViewPager2 viewPager = gps.findViewById(R.id.viewPager);
        assertEquals(4, viewPager.getAdapter().getItemCount());
        assertEquals(0, viewPager.getCurrentItem());
        page(gps, NoticeFragment.class);
        // The notices item maps to index 3, the last of the four pages.
        assertEquals(3, viewPager.getCurrentItem());
        page(gps, CurrentFragment.class);

        RouteInformationActivity eta = open(12, "ETA");
        // ETA mode has three pages: the current item is hidden and the stop list is selected
        // first.
        assertEquals(3, ((ViewPager2) eta.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        BottomNavigationView etaNavigation = eta.findViewById(R.id.bottom_navigation);
        assertFalse(etaNavigation.getMenu().findItem(R.id.item_current).isVisible());
        assertEquals(R.id.item_stop_list, etaNavigation.getSelectedItemId());
    }

    @Test
    public void currentDepartures() throws Exception {
        tokens("ST-0001");
        RouteInformationActivity activity = open(11, "GPS");
        View view = page(activity, CurrentFragment.class);
        ListView listView = view.findViewById(R.id.listView);
        // Before its answer arrives, the list holds a single row, so a count above one shows that
        // departures arrived.
        await(() -> listView.getAdapter().getCount() > 1);
        assertEquals("Sha Tin Line", text(view, R.id.tv_serviceName));
        assertEquals("1", text(view, R.id.tv_routeNo));
        assertEquals("Sha Tin Station - Ma On Shan", text(view, R.id.tv_routeName));
        // 30 minutes back to an hour ahead, every 10 minutes; the latest departure that has left has the buses.
        assertEquals(9 + 1, listView.getAdapter().getCount());
        assertEquals("07:40\n2026-12-16\n", row(listView, 0));
        // Row 2 is 08:00, the latest departure before 08:03:40, so it is the one with buses.
        assertEquals("08:00\n2026-12-16\nBus on the way\n", row(listView, 2));
        assertEquals("Departures may be delayed by traffic.\n", row(listView, 9));

        // A departure with a bus opens the bus location screen with that departure's record id.
        click(listView, 2);
        Intent busLocation = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusLocationActivity.class.getName(), busLocation.getComponent().getClassName());
        assertEquals(5001, busLocation.getIntExtra("departureRecordId", -1));

        // Row 3 is 08:10, which hasn't left, so the click shows a message and starts nothing.
        click(listView, 3);
        await(() -> texts(activity.getWindow().getDecorView()).contains("Location service is not available."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stopList() throws Exception {
        tokens("ST-0001", "TP-0001");
        RouteInformationActivity gps = open(11, "GPS");
        ListView gpsStops = page(gps, StopListFragment.class).findViewById(R.id.listView);
        await(() -> gpsStops.getAdapter().getCount() == 3);
        // The stop that only some departures observe gets a bracketed suffix after its name.
        assertEquals("City One [Some departures observe only]\n", row(gpsStops, 1));

        RouteInformationActivity eta = open(12, "ETA");
        View view = page(eta, StopListFragment.class);
        ListView etaStops = view.findViewById(R.id.listView);
        await(() -> etaStops.getAdapter().getCount() == 3);
        assertEquals("Sha Tin Station - Fo Tan", text(view, R.id.tv_routeName));
        // In ETA mode, a stop click opens the route stop screen with that stop's id.
        click(etaStops, 1);
        Intent routeStop = shadowOf(eta).getNextStartedActivity();
        assertEquals(RouteStopActivity.class.getName(), routeStop.getComponent().getClassName());
        assertEquals(202, routeStop.getIntExtra("stopId", -1));

        RouteInformationActivity other = open(21, "SCHEDULE");
        ListView otherStops = page(other, StopListFragment.class).findViewById(R.id.listView);
        await(() -> otherStops.getAdapter().getCount() == 2);
        // In SCHEDULE mode, a stop click shows a dialog with the name and location instead; its
        // positive button opens a geo URI at the stop's coordinates, with the percent-encoded name
        // as the label.
        click(otherStops, 1);
        assertEquals("Sam Mun Tsai\n\nSam Mun Tsai San Tsuen", dialogMessage());
        assertNull(shadowOf(other).getNextStartedActivity());
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(other).getNextStartedActivity().getData().toString().startsWith("geo:0,0?q=22.455, 114.2(Sam%20Mun%20Tsai)"));
    }

    @Test
    public void routeOfAServiceNotLinkedIsNotShown() throws Exception {
        tokens("ST-0001");
        // Route 21 is on the service of the TP-0001 token, which isn't stored here, so the page
        // stays empty; settle is used because nothing on screen changes.
        View view = page(open(21, "SCHEDULE"), StopListFragment.class);
        settle();
        assertEquals("", text(view, R.id.tv_routeName));
        assertEquals(0, ((ListView) view.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void timeTableIsHtmlOrDayTypes() throws Exception {
        tokens("ST-0001", "TP-0001");
        ExpandableListView daily = page(open(11, "GPS"), TimeTableFragment.class).findViewById(R.id.listView);
        await(() -> daily.getExpandableListAdapter().getGroupCount() == 1);
        // A single day type starts expanded; 144 departures are six an hour for 24 hours.
        assertTrue(daily.isGroupExpanded(0));
        assertEquals(144, daily.getExpandableListAdapter().getChildrenCount(0));

        View view = page(open(12, "ETA"), TimeTableFragment.class);
        ExpandableListView days = view.findViewById(R.id.listView);
        await(() -> days.getExpandableListAdapter().getGroupCount() == 2);
        // With two day types, none starts expanded; each child row shows the time and then the
        // variant name.
        assertFalse(days.isGroupExpanded(0));
        assertEquals("Sunday and public holidays", days.getExpandableListAdapter().getGroup(1));
        days.expandGroup(1);
        assertEquals("00:30\n(Via Shan Mei Street)\n", texts(days.getExpandableListAdapter().getChildView(1, 1, false, null, days)));
        assertEquals(View.GONE, view.findViewById(R.id.webView).getVisibility());

        // A day type whose departures lack a field: the day types before it still show.
        JSONObject sunday = server.data.getJSONArray("routes").getJSONObject(1).getJSONArray("timeTable").getJSONObject(1);
        // Without this field, the Sunday day type can't be read; the shared server data is
        // restored in finally so later tests see it whole.
        Object variant = sunday.remove("routeVariantName_e");
        try {
            ExpandableListView partial = page(open(12, "ETA"), TimeTableFragment.class).findViewById(R.id.listView);
            await(() -> partial.getExpandableListAdapter().getGroupCount() > 0);
            assertEquals(1, partial.getExpandableListAdapter().getGroupCount());
            // getCount counts the visible group and child rows, so 1 means only the first day
            // type's group row shows.
            assertEquals(1, partial.getCount());
        } finally {
            sunday.put("routeVariantName_e", variant);
        }

        // Route 21's timetable is HTML, so the web view shows and the list is hidden.
        View html = page(open(21, "SCHEDULE"), TimeTableFragment.class);
        WebView webView = html.findViewById(R.id.webView);
        await(() -> webView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, html.findViewById(R.id.listView).getVisibility());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("From Tai Po Market Station"));
    }

    @Test
    public void noticesAndTheirDetail() throws Exception {
        tokens("ST-0001");
        RouteInformationActivity activity = open(11, "GPS");
        ListView notices = page(activity, NoticeFragment.class).findViewById(R.id.listView);
        await(() -> notices.getAdapter().getCount() == 2);
        // Notice rows show the title and then the time; the second notice carries id "2" as a
        // string extra.
        assertEquals("Stop relocation\n2026-11-20 12:00:00\n", row(notices, 1));
        click(notices, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("2", detail.getStringExtra("noticeId"));

        // The recorded intent is launched so the detail screen reads the same extras that the list
        // passed.
        NoticeDetailActivity detailActivity = launch(NoticeDetailActivity.class, detail);
        await(() -> text(detailActivity.getWindow().getDecorView(), R.id.tv_title).length() > 0);
        assertEquals("Stop relocation", text(detailActivity.getWindow().getDecorView(), R.id.tv_title));
        WebView webView = detailActivity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("The City One stop has moved to Sha Kok Street."));

        View none = page(open(12, "ETA"), NoticeFragment.class);
        await(() -> none.findViewById(R.id.tv_noNotice).getVisibility() == View.VISIBLE);
        // A route without notices hides the list and shows the empty text.
        assertEquals(View.GONE, none.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void pagesLeftWhileLoadingThenBack() throws Exception {
        tokens("ST-0001");
        ActivityController<RouteInformationActivity> controller;
        View current, notice;
        // Both pages are shown and the screen is paused while server.data is locked, so their
        // first answers can only come back after the pause.
        synchronized (server.data) {
            controller = controller(11, "GPS");
            current = page(controller.get(), CurrentFragment.class);
            notice = page(controller.get(), NoticeFragment.class);
            controller.pause();
        }
        // The answers to the requests under way don't reach the paused pages, nor start refreshes.
        settle();
        ListView departures = current.findViewById(R.id.listView);
        ListView notices = notice.findViewById(R.id.listView);
        // One departures row and no notice rows are what the pages hold before any answer is
        // applied.
        assertEquals(1, departures.getAdapter().getCount());
        assertEquals(0, notices.getAdapter().getCount());
        // On resume, the shown notices page loads again; the departures page loads once it is
        // shown again.
        controller.resume();
        await(() -> notices.getAdapter().getCount() == 2);
        page(controller.get(), CurrentFragment.class);
        await(() -> departures.getAdapter().getCount() > 1);
    }

    @Test
    public void popupNoticeShowsUntilDismissedAtThatModification() throws Exception {
        tokens("ST-0001");
        // Not on a screen destroyed, as on rotation, while the notices load.
        synchronized (server.data) {
            // A screen destroyed before the notices answer must not show the popup.
            controller(11, "GPS").pause().stop().destroy();
        }
        settle();
        assertNull(popup());

        open(11, "GPS");
        await(() -> popup() != null);
        Dialog dialog = popup();
        assertEquals("Christmas arrangements", text(dialog.getWindow().getDecorView(), R.id.tv_title));
        // Closing without the box ticked stores nothing, so the next screen shows the popup again.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());

        // Closed without the box ticked: it shows again; ticked: it doesn't.
        open(11, "GPS");
        // The closed dialog no longer counts as a popup, and this check also makes sure the new
        // screen's dialog is the one found.
        await(() -> popup() != null && popup() != dialog);
        Dialog again = popup();
        ((CheckBox) again.findViewById(R.id.cb_dontShowAgain)).setChecked(true);
        again.findViewById(R.id.btn_close).performClick();
        // Ticking stores the notice's last modified time under its id, so the popup stays hidden
        // while that time is still the notice's current one.
        assertEquals("2026-12-10 09:00:00", context().getSharedPreferences("NoticePopup", Context.MODE_PRIVATE).getString("1", null));
        open(11, "GPS");
        settle();
        assertNull(popup());

        // A change to the notice shows it once more.
        JSONObject notice = server.data.getJSONArray("routes").getJSONObject(0).getJSONArray("notices").getJSONObject(0);
        // A later modification time makes the stored one stale; the finally block restores it for
        // other tests.
        notice.put("lastModifiedTime", "2026-12-15 10:00:00");
        try {
            open(11, "GPS");
            await(() -> popup() != null);
        } finally {
            notice.put("lastModifiedTime", "2026-12-10 09:00:00");
        }
    }
}

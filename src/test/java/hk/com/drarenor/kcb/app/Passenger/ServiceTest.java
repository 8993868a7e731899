/*
 * Tests the linked-service list and the token linking screen against the services in server.data
 * and the app's stored token list. Each stored token gives one row, duplicates included. Removing
 * a token drops every copy of it both locally and on the server. A failed remove keeps the token.
 * Linking trims and upper-cases the input, stores the server's token, and reports bad, full or
 * failed requests in a dialog. The helpers wait on the UI, since requests finish off the main
 * thread.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class ServiceTest extends AppTestSupport {

    /**
     * Waits for count rows and for the progress indicator to be gone, so a count of 0 means the
     * load finished empty and not that it is still running.
     */
    private static ServiceActivity services(int count) throws InterruptedException {
        ServiceActivity activity = launch(ServiceActivity.class, intent(ServiceActivity.class));
        LinearLayout list = activity.findViewById(R.id.ll_list);
        await(() -> list.getChildCount() == count && activity.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Idles the main looper after the click, so work the button handler posts has run before the
     * next assertion.
     */
    private static void click(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns on either outcome: the screen finishing on success, or an error dialog showing.
     */
    private static LinkServiceActivity link(String token) throws InterruptedException {
        LinkServiceActivity activity = launch(LinkServiceActivity.class, intent(LinkServiceActivity.class));
        ((EditText) activity.findViewById(R.id.et_token)).setText(token);
        activity.findViewById(R.id.btn_submit).performClick();
        await(() -> activity.isFinishing() || (dialog() != null && dialog().isShowing()));
        return activity;
    }

    private static JSONArray serviceTokens(int service) throws Exception {
        // Returns the array inside server.data itself, so put and remove on it change what the
        // server holds.
        return server.data.getJSONArray("services").getJSONObject(service).getJSONArray("accessTokens");
    }

    @Test
    public void linkedServicesAndRemoveDropsEveryCopy() throws Exception {
        // The duplicate ST-0002 shows as a second "Sha Tin Line" row.
        tokens("ST-0002", "TP-0001", "ST-0002");
        ServiceActivity activity = services(3);
        LinearLayout list = activity.findViewById(R.id.ll_list);
        assertEquals("Sha Tin Line\nRemove\nTai Po Village Bus\nRemove\nSha Tin Line\nRemove\n", texts(list));

        list.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        assertEquals("Remove this service?", dialogMessage());
        click(AlertDialog.BUTTON_NEUTRAL);
        // Removing one row drops both ST-0002 copies, leaving one row, while TP-0001 stays stored
        // and ST-0002 is gone from the server's tokens.
        await(() -> list.getChildCount() == 1);
        assertEquals("[\"TP-0001\"]", storedTokens());
        assertFalse(serviceTokens(0).toString().contains("ST-0002"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // The Add action starts the link screen.
        assertEquals(LinkServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedRemoveShowsTheErrorAndKeepsTheToken() throws Exception {
        serviceTokens(0).put("ST-TEMP");
        tokens("ST-TEMP");
        ServiceActivity activity = services(1);
        serviceTokens(0).remove(serviceTokens(0).length() - 1);
        ((LinearLayout) activity.findViewById(R.id.ll_list)).getChildAt(0).findViewById(R.id.btn_remove).performClick();
        click(AlertDialog.BUTTON_NEUTRAL);
        await(() -> dialogMessage().startsWith("An error occurred."));
        // The failed removal leaves the stored token unchanged.
        assertEquals("[\"ST-TEMP\"]", storedTokens());
    }

    @Test
    public void upArrowAboveTheTaskRoot() {
        ActivityController<ServiceActivity> controller = Robolectric.buildActivity(ServiceActivity.class, intent(ServiceActivity.class));
        // The flag is set before setup(), which runs the lifecycle that configures the action bar.
        shadowOf(controller.get()).setIsTaskRoot(false);
        ServiceActivity activity = controller.setup().get();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up finishes the activity rather than starting another one.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        RouteActivity root = launch(RouteActivity.class, intent(RouteActivity.class));
        // RouteActivity launched normally shows no Up arrow.
        assertEquals(0, root.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void nothingLinked() throws Exception {
        // With no tokens stored the list is empty, the "no linked service" text shows and the
        // scroll view is hidden.
        ServiceActivity activity = services(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noLinkedService).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    @Test
    public void linkStoresTheAccessToken() throws Exception {
        tokens("TP-0001");
        LinkServiceActivity activity = link("  shatin ");
        // "  shatin " is trimmed and upper-cased in the field itself.
        assertEquals("SHATIN", ((EditText) activity.findViewById(R.id.et_token)).getText().toString());
        assertTrue(activity.isFinishing());
        JSONArray stored = new JSONArray(storedTokens());
        // TP-0001 stays at index 0 and the new token is appended. The stored value is the
        // service's last access token, not the typed text.
        assertEquals(2, stored.length());
        assertEquals(serviceTokens(0).getString(serviceTokens(0).length() - 1), stored.getString(1));
    }

    @Test
    public void linkErrors() throws Exception {
        // Blank input gets the same "Incorrect token." message as an unknown token.
        assertFalse(link(" ").isFinishing());
        assertEquals("Incorrect token.", dialogMessage());
        click(AlertDialog.BUTTON_NEUTRAL);

        assertFalse(link("nope").isFinishing());
        assertEquals("Incorrect token.", dialogMessage());
        click(AlertDialog.BUTTON_NEUTRAL);

        LinkServiceActivity full = link("taipo");
        assertEquals("This token has reached its member limit.", dialogMessage());
        // The submit button stays visible after the member-limit error, so the user can try again.
        assertEquals(View.VISIBLE, full.findViewById(R.id.btn_submit).getVisibility());
        click(AlertDialog.BUTTON_NEUTRAL);

        // A failed request (the server answers 400) leaves no data: the error dialog.
        Object services = server.data.remove("services");
        try {
            link("shatin");
            assertEquals("An error occurred.\nPlease try again.", dialogMessage());
        } finally {
            server.data.put("services", services);
        }
        // None of the failed attempts stored a token.
        assertEquals("[]", storedTokens());
    }
}

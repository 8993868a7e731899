/*
 * Tests the route list screen against the server data: routes of the linked services sorted by
 * service name, the keyword filter, opening a route and the empty text. It also covers names and
 * order in the stored language, the language change that stores the choice and restarts at the
 * splash screen, and the menu items for services and the privacy policy.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

public class RouteListTest extends AppTestSupport {

    /**
     * Waits until exactly count rows show, and fails on timeout when more or fewer arrive.
     */
    private static RouteActivity routes(int count) throws InterruptedException {
        RouteActivity activity = launch(RouteActivity.class, intent(RouteActivity.class));
        ListView listView = activity.findViewById(R.id.listView);
        await(() -> listView.getAdapter().getCount() == count);
        return activity;
    }

    private static String rows(RouteActivity activity) {
        ListView listView = activity.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            rows.append(texts(listView.getAdapter().getView(i, null, listView)).replace('\n', ' ')).append("| ");
        return rows.toString();
    }

    private static void storeLocale(String code) {
        // Stores a language code under LOCALE, which getLocale reads when the next screen attaches
        // its context in BaseActivity.
        context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("LOCALE", code).commit();
    }

    @Test
    public void routesOfLinkedServicesSortedAndFiltered() throws Exception {
        // The tokens are stored in the reverse order of the rows, so the order comes from sorting
        // by service name, not from the tokens.
        tokens("TP-0001", "ST-0001");
        RouteActivity activity = routes(3);
        assertEquals("1 Sha Tin Line Sha Tin Station - Ma On Shan | 2 Sha Tin Line Sha Tin Station - Fo Tan | "
                + "20K Tai Po Village Bus Tai Po Market Station - Sam Mun Tsai | ", rows(activity));

        // The keyword matches service and route names, in any case, but not route numbers.
        EditText keyword = activity.findViewById(R.id.et_keyword);
        // Spaces around the keyword are trimmed and case is ignored, so " fo tan " matches Fo Tan.
        keyword.setText(" fo tan ");
        assertEquals("2 Sha Tin Line Sha Tin Station - Fo Tan | ", rows(activity));
        keyword.setText("tai po");
        assertEquals("20K Tai Po Village Bus Tai Po Market Station - Sam Mun Tsai | ", rows(activity));
        keyword.setText("20K");
        // 20K appears only as a route number, so nothing matches and the empty text shows.
        assertEquals("", rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noLinkedService).getVisibility());

        keyword.setText("");
        ListView listView = activity.findViewById(R.id.listView);
        // With the filter cleared, position 2 is route 21, which opens with its SCHEDULE mode.
        listView.performItemClick(null, 2, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteInformationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(21, intent.getIntExtra("routeId", -1));
        assertEquals("SCHEDULE", intent.getStringExtra("routeMode"));
    }

    @Test
    public void nothingLinkedShowsTheEmptyText() throws Exception {
        // No tokens are stored, so no service is linked; settle is used because only the empty
        // text shows that the answer came.
        RouteActivity activity = launch(RouteActivity.class, intent(RouteActivity.class));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noLinkedService).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void storedLanguageShowsItsNamesAndOrder() throws Exception {
        tokens("ST-0001", "TP-0001");
        storeLocale("TRADITIONAL_CHINESE");
        RouteActivity chinese = routes(3);
        // The stored choice sets both the process default locale and the activity's configuration.
        assertEquals("zh", Locale.getDefault().getLanguage());
        assertEquals("zh", chinese.getResources().getConfiguration().locale.getLanguage());
        // Sorted by the Chinese service names: 大埔村巴 comes before 沙田專線.
        assertEquals("20K 大埔村巴 大埔墟站 - 三門仔 | 1 沙田專線 沙田站 - 馬鞍山 | 2 沙田專線 沙田站 - 火炭 | ", rows(chinese));

        // Each new screen reads the stored choice again, so storing ENGLISH switches back without
        // a restart.
        storeLocale("ENGLISH");
        assertTrue(rows(routes(3)).startsWith("1 Sha Tin Line"));
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void changeLanguageStoresTheChoiceAndRestarts() throws Exception {
        RouteActivity activity = launch(RouteActivity.class, intent(RouteActivity.class));
        // The menu handler is called directly with a fake item, so no menu is inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_language));
        AlertDialog dialog = (AlertDialog) dialog();
        // Item 0 is the traditional Chinese choice, as the stored value below shows, and item 1
        // starts checked.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 0, 0);
        // Kept so the finally block can restore it.
        SecurityManager securityManager = System.getSecurityManager();
        // setLocale ends the process to restart the app; the exit is stopped here, inside the test only.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission is allowed, so only the exit is blocked.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reaching this line means no exit happened, so the test fails.
            throw new AssertionError("no restart");
        } catch (SecurityException exit) {
            // The app ends with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(securityManager);
        }
        // The choice was stored before the exit, and the application was asked to start the splash
        // screen.
        assertEquals("TRADITIONAL_CHINESE", context().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("LOCALE", null));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void menuOpensServicesAndPrivacyPolicy() throws Exception {
        RouteActivity activity = launch(RouteActivity.class, intent(RouteActivity.class));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_service));
        assertEquals(ServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The privacy policy intent is launched to check that the screen shows the policy text.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_privacy_policy));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PrivacyPolicyActivity policy = launch(PrivacyPolicyActivity.class, intent);
        assertTrue(texts(policy.getWindow().getDecorView()).contains("access tokens of the services that you link"));
    }
}

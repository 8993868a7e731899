/*
 * Hosts a paged route screen whose pages and bottom navigation items are kept in step, and then
 * shows the route's popup notices one at a time. onCreate builds the id list items from the
 * routeMode extra and gives the pager an adapter built from the same flag. It then wires the pager
 * and the navigation bar so that each drives the other through that list. loadNoticesForPopup
 * requests the route's notice list and queues the unconfirmed popup notices in pendingNotices,
 * sorted by lastModifiedTime. It then starts a chain: fetchAndShowNextNotice fetches one notice's
 * content, showNoticePopup displays it, and its close button starts the next fetch, so only one
 * notice dialog is open at a time.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteInformationActivity extends BaseActivity
        implements CurrentFragment.OnFragmentInteractionListener, StopListFragment.OnFragmentInteractionListener,
        TimeTableFragment.OnFragmentInteractionListener,
        NoticeFragment.OnFragmentInteractionListener {

    /**
     * Route whose notices are requested; it is -1 when the intent has no routeId extra, and that
     * value is still sent to the server unchanged.
     */
    private int routeId;
    /**
     * Maps a pager position to a bottom navigation item id, in both directions. This order must
     * match the page order of the adapter, which is built from the same isGpsMode flag.
     */
    private List<Integer> items;

    // Notice popup
    private final ArrayList<Notice> pendingNotices = new ArrayList<>();
    /**
     * The dialog on screen, or null. It is set just before show and cleared on close, so onDestroy
     * only dismisses a dialog that is still open; pendingNotices above is the queue it draws from.
     */
    private Dialog currentNoticeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_information);

        // Get route mode from intent
        String routeMode = getIntent().getStringExtra("routeMode");
        // Only the exact string GPS turns on GPS mode; a missing extra or any other value,
        // including lower-case gps, gives the three-page layout.
        boolean isGpsMode = (routeMode != null && routeMode.equals("GPS"));

        routeId = getIntent().getIntExtra("routeId", -1);

        // Create dynamic list of item IDs
        items = new ArrayList<>();
        // In GPS mode items is [current, stop list, time table, news], so the stop list sits at
        // position 1; otherwise it is [stop list, time table, news] and the stop list is at
        // position 0.
        if (isGpsMode) {
            items.add(R.id.item_current);
        }
        items.add(R.id.item_stop_list);
        items.add(R.id.item_time_table);
        items.add(R.id.item_news);

        ViewPager2 viewPager = findViewById(R.id.viewPager);

        RouteInformationViewPagerAdapter adapter = new RouteInformationViewPagerAdapter(this, isGpsMode);
        viewPager.setAdapter(adapter);
        // The limit equals the page count, so every page stays alive off screen.
        viewPager.setOffscreenPageLimit(items.size());

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // The current item is hidden rather than removed, because in this mode items has no entry
        // for it and the pager has no page to match it.
        if (!isGpsMode) {
            // Hide current page in bottomnavigation
            MenuItem currentItem = bottomNavigation.getMenu().findItem(R.id.item_current);
            currentItem.setVisible(false);
        }

        bottomNavigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // indexOf maps the tapped item to its page; an id absent from items gives -1 and
            // leaves the pager where it is.
            int position = items.indexOf(id);
            if (position >= 0) {
                viewPager.setCurrentItem(position);
            }
            return true;
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Guards the lookup so get is never called past the end of items.
                if (position < items.size()) {
                    bottomNavigation.setSelectedItemId(items.get(position));
                }
            }
        });

        // Set default page
        if (isGpsMode) {
            // setSelectedItemId behaves like a tap, so the listener above also moves the pager to
            // that item's index. In both modes the default item is at index 0, so the explicit
            // setCurrentItem(0, false) lands on the same page without animation.
            bottomNavigation.setSelectedItemId(R.id.item_current);
            viewPager.setCurrentItem(0, false);
        } else {
            bottomNavigation.setSelectedItemId(R.id.item_stop_list);
            viewPager.setCurrentItem(0, false);
        }

        // Notices popup
        loadNoticesForPopup();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    // Notice popup methods
    private void loadNoticesForPopup() {
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            // The stored access tokens go with every request; when none are stored, an empty array
            // is sent.
            jsonObject.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
            jsonObject.put("routeId", routeId);

            HttpTask httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/notice/list", jsonObject, new Handler(msg -> {
                try {
                    String data = msg.getData().getString("data");
                    JSONObject obj = new JSONObject(data);
                    JSONArray noticesArray = obj.getJSONArray("notices");

                    // Get current language
                    Locale locale = Locale.getDefault();
                    // Any Chinese locale, whatever its region, reads the _c fields; every other
                    // language reads the _e fields.
                    boolean isChinese = locale.getLanguage().equals("zh");
                    SharedPreferences prefsPopup = getSharedPreferences("NoticePopup", MODE_PRIVATE);

                    // Collect all notices that need popup
                    for (int i = 0; i < noticesArray.length(); i++) {
                        JSONObject noticeObj = noticesArray.getJSONObject(i);
                        String noticeId = noticeObj.getString("noticeId");
                        String title = noticeObj.getString(isChinese ? "title_c" : "title_e");
                        String lastModifiedTime = noticeObj.getString("lastModifiedTime");
                        // Only the exact value YES marks a notice for a popup.
                        boolean needPopup = noticeObj.getString("popup").equals("YES");

                        // Check if already confirmed
                        String confirmedLastModifiedTime = prefsPopup.getString(noticeId, null);

                        // A notice is queued when it wants a popup and was either never confirmed
                        // or confirmed at a different lastModifiedTime, so a notice edited on the
                        // server appears again even after don't show again was ticked.
                        if (needPopup && (confirmedLastModifiedTime == null || !confirmedLastModifiedTime.equals(lastModifiedTime))) {
                            // Content stays null here; it is fetched for each notice just before
                            // that notice is shown.
                            Notice notice = new Notice(noticeId, title, null, lastModifiedTime);
                            pendingNotices.add(notice);
                        }
                    }

                    // Sort notices by lastModifiedTime (earliest first)
                    Collections.sort(pendingNotices, new Comparator<Notice>() {
                        @Override
                        public int compare(Notice n1, Notice n2) {
                            // Compares the raw strings, so the order is the text order of
                            // lastModifiedTime.
                            return n1.lastModifiedTime.compareTo(n2.lastModifiedTime);
                        }
                    });

                    // Show notices one by one
                    fetchAndShowNextNotice();
                } catch (Exception e) {
                    // A missing field or parse failure in any notice ends the whole batch here,
                    // and fetchAndShowNextNotice is never called, so no notice is shown.
                    e.printStackTrace();
                }
                return true;
            }));
            httpTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops the head of the queue, fetches its full content and shows it. It stops when the queue
     * is empty or the activity is finishing or destroyed.
     */
    private void fetchAndShowNextNotice() {
        if (pendingNotices.isEmpty() || isFinishing() || isDestroyed()) {
            return; // No more notices or activity finishing or destroyed
        }

        // The notice is removed before its request, so a notice that fails is dropped rather than
        // retried, and the next call moves on.
        Notice notice = pendingNotices.remove(0);

        // Fetch full content
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            jsonObject.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
            jsonObject.put("routeId", routeId);
            jsonObject.put("noticeId", notice.noticeId);

            HttpTask httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/notice/get", jsonObject, new Handler(msg -> {
                try {
                    String data = msg.getData().getString("data");
                    JSONObject obj = new JSONObject(data);
                    JSONObject noticeObj = obj.getJSONObject("notice");

                    Locale locale = Locale.getDefault();
                    String content = noticeObj.getString(locale.getLanguage().equals("zh") ? "content_c" : "content_e");

                    notice.content = content;

                    // Show popup for this notice
                    showNoticePopup(notice);
                } catch (Exception e) {
                    // A failure here, or in building the request below, goes straight on to the
                    // next notice, so one bad notice does not stall the queue.
                    e.printStackTrace();
                    // Skip to next notice if error
                    fetchAndShowNextNotice();
                }
                return true;
            }));
            httpTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Skip to next notice if error
            fetchAndShowNextNotice();
        }
    }

    private void showNoticePopup(Notice notice) {
        // Showing a dialog for a finishing or destroyed activity (e.g. after a rotation) fails, so
        // this is skipped; the remaining queue is simply not shown.
        if (isFinishing() || isDestroyed()) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_notice_popup, null);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        WebView webView = view.findViewById(R.id.webView);
        ImageButton btnClose = view.findViewById(R.id.btn_close);
        CheckBox cbDontShowAgain = view.findViewById(R.id.cb_dontShowAgain);

        tvTitle.setText(notice.title);

        // Detect dark mode
        int nightModeFlags = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        final boolean isDarkMode = (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES);

        // WebView setup - pinch zoom without on-screen zoom controls
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        // Enable dark mode for WebView content
        if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.ALGORITHMIC_DARKENING)) {
            // Newer WebView builds use algorithmic darkening and older ones use force dark. On
            // Android Q and later, when neither feature is reported, the platform setForceDark is
            // used; below that the content keeps its own colours.
            androidx.webkit.WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), isDarkMode);
        } else if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.FORCE_DARK)) {
            androidx.webkit.WebSettingsCompat.setForceDark(webView.getSettings(),
                    isDarkMode ? android.webkit.WebSettings.FORCE_DARK_ON : android.webkit.WebSettings.FORCE_DARK_OFF);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            webView.getSettings().setForceDark(isDarkMode ? android.webkit.WebSettings.FORCE_DARK_ON : android.webkit.WebSettings.FORCE_DARK_OFF);
        }

        // Images are capped at the view width and keep their aspect ratio, and the viewport tag
        // sizes the page to the device, so the notice HTML fits without horizontal scrolling.
        String css = "<style>img{max-width:100%;height:auto!important;}</style>";
        String head = "<head><meta name='viewport' content='width=device-width, initial-scale=1.0'>" + css + "</head>";
        String html = "<html>" + head + "<body>" + notice.content + "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        dialog.setCancelable(false); // Disable tap-outside dismiss

        // Set dialog to 80% of screen height
        if (dialog.getWindow() != null) {
            // Example: a 2000 pixel tall display gives a 1600 pixel tall dialog, while the width
            // fills the screen.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int dialogHeight = (int) (screenHeight * 0.8);
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dialogHeight
            );
        }

        // Because the dialog cannot be cancelled, this button is the only way out. It records the
        // confirmation when the box is ticked, clears currentNoticeDialog and pulls the next
        // notice from the queue.
        btnClose.setOnClickListener(v -> {
            if (cbDontShowAgain.isChecked()) {
                SharedPreferences prefsPopup = getSharedPreferences("NoticePopup", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefsPopup.edit();
                // The stored value is the lastModifiedTime seen now, which the check in
                // loadNoticesForPopup compares on later visits.
                editor.putString(notice.noticeId, notice.lastModifiedTime);
                editor.apply();
            }
            dialog.dismiss();
            currentNoticeDialog = null;

            // Show next notice
            fetchAndShowNextNotice();
        });

        currentNoticeDialog = dialog;
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed so it does not outlive this activity's window; any
        // notices still queued are then dropped by the finishing and destroyed checks.
        super.onDestroy();
        // Dismiss any showing dialog
        if (currentNoticeDialog != null && currentNoticeDialog.isShowing()) {
            currentNoticeDialog.dismiss();
            currentNoticeDialog = null;
        }
    }

    // Simple Notice class
    private static class Notice {
        String noticeId;
        String title;
        /**
         * Stays null until fetchAndShowNextNotice fills it from the notice/get response, which is
         * why the fields are not final.
         */
        String content;
        String lastModifiedTime;

        Notice(String noticeId, String title, String content, String lastModifiedTime) {
            this.noticeId = noticeId;
            this.title = title;
            this.content = content;
            this.lastModifiedTime = lastModifiedTime;
        }
    }
}

/*
 * Builds a request from the stored access tokens and the routeId and noticeId extras, posts it
 * through HttpTask, and on the answer fills the title view and the web view with the notice's
 * title and HTML content. The language of both fields is picked from the default locale's language
 * code. A failed request, or a response without the expected fields, is caught and printed, and
 * the screen stays blank.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one notice of a route, given as the "routeId" and "noticeId" extras: its title, and its
 * content as HTML.
 */
public class NoticeDetailActivity extends BaseActivity {

    private TextView tv_title;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        // Both views must be found before loadNotice runs, because its handler writes to them.
        tv_title = findViewById(R.id.tv_title);
        webView = findViewById(R.id.webView);
        loadNotice();
    }

    private void loadNotice() {
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            // The tokens are stored as a JSON array string; when none are stored, "[]" sends an
            // empty array.
            jsonObject.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
            // A missing routeId extra is sent as -1.
            jsonObject.put("routeId", getIntent().getIntExtra("routeId", -1));
            jsonObject.put("noticeId", getIntent().getStringExtra("noticeId"));

            HttpTask httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/notice/get", jsonObject, new Handler(msg -> {
                try {
                    JSONObject noticeObj = new JSONObject(msg.getData().getString("data")).getJSONObject("notice");
                    // Only the language "zh" picks the _c fields; every other language gets the _e
                    // ones.
                    boolean isChinese = Locale.getDefault().getLanguage().equals("zh");
                    tv_title.setText(noticeObj.getString(isChinese ? "title_c" : "title_e"));
                    String content = noticeObj.getString(isChinese ? "content_c" : "content_e");
                    // The content is an HTML fragment, so it is wrapped in a minimal page before
                    // it is loaded.
                    webView.loadDataWithBaseURL(null, "<html><body>" + content + "</body></html>", "text/html", "utf-8", null);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request leaves out "data", so the parse above throws and ends here;
                    // returning false leaves the message to the Handler's own handleMessage.
                    return false;
                }
            }));
            httpTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

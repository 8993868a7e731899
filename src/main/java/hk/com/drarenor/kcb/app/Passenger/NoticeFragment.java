/*
 * Shows the notices for one route, taking the route id from the host activity's intent and polling
 * the server while the fragment is resumed. Each resume posts the shared runnable, which sends the
 * stored access tokens and route id. The response callback refills the adapter's backing list and
 * switches between the list and the empty label. It then reposts the same runnable after 5
 * minutes, or after 30 seconds on a bad response. Pausing removes pending runs, so polling only
 * continues on screen. Tapping a row opens the detail screen with the route id and that row's
 * notice id.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Read from the activity intent in onCreateView, with -1 when the extra is absent; it is sent
     * unchanged to the server and to the detail screen.
     */
    private int routeId;
    /**
     * Created in onCreateView, so the view must be built before onResume posts to it; it schedules
     * every polling run.
     */
    private Handler refreshHandler;
    /**
     * Latest request only, kept so onPause can cancel it.
     */
    private HttpTask httpTask;
    /**
     * A single shared instance, so removeCallbacks in onPause matches every pending post of it.
     */
    private final Runnable runnable = this::loadNotices;
    private ListView listView;
    private LinearProgressIndicator linearProgressIndicator;
    private TextView tv_noNotice;
    private OnFragmentInteractionListener mListener;

    public NoticeFragment() {

    }

    public static NoticeFragment newInstance() {
        return new NoticeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // getIntExtra falls back to -1 when the launching intent carries no routeId.
        routeId = getActivity().getIntent().getIntExtra("routeId", -1);
        // The adapter keeps this list, and the response handler clears and refills it in place
        // instead of swapping adapters.
        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity(), new ArrayList<Object[]>());
        listView.setAdapter(customListAdapter);
        linearProgressIndicator = view.findViewById(R.id.linearProgressIndicator);
        tv_noNotice = view.findViewById(R.id.tv_noNotice);
        refreshHandler = new Handler();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads at once on each resume; later runs are chained from the response handler, not from
        // a fixed timer.
        refreshHandler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(runnable);
        // A request under way is cancelled too, so its response schedules no second loop.
        if (httpTask != null) httpTask.cancel(true);
    }

    private void loadNotices() {
        try {
            JSONObject params = new JSONObject();
            // Tokens are stored as a JSON array string; when none are saved, "[]" sends an empty
            // array.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            params.put("accessTokens", new JSONArray(sharedPreferences.getString("accessTokens", "[]")));
            params.put("routeId", routeId);
            // The callback reads the response body as JSON from the "data" string in the message
            // bundle.
            httpTask = new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/notice/list", params, new Handler(message -> {
                try {
                    JSONObject object = new JSONObject(message.getData().getString("data"));
                    ArrayList<Object[]> list = ((CustomListAdapter) listView.getAdapter()).list;
                    list.clear();
                    JSONArray notices = object.getJSONArray("notices");
                    // Any language other than Chinese reads the English title, e.g. "fr" uses
                    // title_e while "zh" uses title_c.
                    boolean en = !Locale.getDefault().getLanguage().equals("zh");
                    for (int i = 0; i < notices.length(); i++) {
                        JSONObject notice = notices.getJSONObject(i);
                        String noticeId = notice.getString("noticeId");
                        String title = notice.getString(en ? "title_e" : "title_c");
                        String publishTime = notice.getString("publishTime");
                        // Each row is {noticeId, title, publishTime}; getView reads indexes 1 and
                        // 2, and onItemClick reads index 0.
                        list.add(new Object[] {noticeId, title, publishTime});
                    }
                    ((CustomListAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // Refresh every 5 minutes
                    refreshHandler.postDelayed(runnable, 300000);
                    // The progress bar is hidden only after a successful parse, so it stays up
                    // through failed attempts.
                    linearProgressIndicator.setVisibility(View.GONE);
                    // Exactly one of the label and the list is visible: zero notices shows the
                    // label and hides the list.
                    tv_noNotice.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    listView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Retry sooner after a failed response
                    refreshHandler.postDelayed(runnable, 30000);
                }
                // Both branches report the message as handled.
                return true;
            }));
            httpTask.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
            // If building the request throws, for example because the stored tokens are not valid
            // JSON, the load is retried after 15 seconds.
            refreshHandler.postDelayed(runnable, 15000);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener throws, so the host activity
        // must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the same list that getView renders, so the clicked row and its
        // notice id match.
        Object[] object = (Object[]) listView.getAdapter().getItem(position);
        String noticeId = (String) object[0];
        Intent intent = new Intent(getActivity(), NoticeDetailActivity.class);
        intent.putExtra("routeId", routeId);
        intent.putExtra("noticeId", noticeId);
        startActivity(intent);
    }

    /**
     * Reads rows from the fragment-owned list it was given and inflates a new row view on every
     * call, showing the title and publish time.
     */
    private class CustomListAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<Object[]> list;

        public CustomListAdapter(Context context, ArrayList<Object[]> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.listview_item_notice, viewGroup, false);
            Object[] object = (Object[]) getItem(position);
            ((TextView) view.findViewById(R.id.tv_title)).setText((String) object[1]);
            ((TextView) view.findViewById(R.id.tv_publishTime)).setText((String) object[2]);
            return view;
        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

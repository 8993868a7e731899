/*
 * Shows the departures currently listed for one route and keeps them refreshed while the fragment
 * is visible. onResume posts a runnable that calls loadRoute. Its response fills the header texts,
 * stores mode and isEtaEnabled, then calls loadCurrent. The loadCurrent response rebuilds the
 * adapter's list and footer message and schedules the next run 30 seconds later. An exception
 * while building either request or parsing its response reschedules the runnable after 15 seconds,
 * and onPause removes pending runs and cancels the request held in httpTask. Tapping a row opens
 * BusLocationActivity only for departures flagged as having bus location service.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, because onAttach throws
 * otherwise.
 */
public class CurrentFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private Locale locale;
    /**
     * Sent with both requests and passed on to BusLocationActivity. It is -1 when the intent lacks
     * the extra, and stays at the field default 0 when there is no activity or intent.
     */
    private int routeId;
    /**
     * Both are overwritten from the route response on every refresh cycle.
     */
    private String mode;
    private int isEtaEnabled;

    private TextView tv_serviceName;
    private TextView tv_routeNo;
    private TextView tv_routeName;
    private ListView listView;
    private CustomListAdapter listAdapter;
    private TextView tv_message;

    private Handler refreshHandler;
    /**
     * Holds whichever request was started last, route or departures, so onPause can cancel the one
     * in flight.
     */
    private HttpTask httpTask;
    /**
     * One shared instance, so a single removeCallbacks in onPause matches every post and
     * postDelayed of it.
     */
    private final Runnable runnable = this::loadRoute;

    public CurrentFragment() {

    }

    /**
     * Takes no arguments because the route id is read from the host activity's intent in
     * onCreateView.
     */
    public static CurrentFragment newInstance() {
        return new CurrentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current, container, false);

        if (getActivity() != null && getActivity().getIntent() != null) {
            routeId = getActivity().getIntent().getIntExtra("routeId", -1);
        }

        // Captured once per view. A language of "zh" selects the *_c fields and any other language
        // selects the *_e fields.
        locale = Locale.getDefault();

        tv_serviceName = view.findViewById(R.id.tv_serviceName);
        tv_routeNo = view.findViewById(R.id.tv_routeNo);
        tv_routeName = view.findViewById(R.id.tv_routeName);

        listView = view.findViewById(R.id.listView);
        View footer = inflater.inflate(R.layout.listview_footer_message, listView, false);
        tv_message = footer.findViewById(R.id.tv_message);
        // The footer is added as not selectable, so item clicks come only from departure rows, and
        // the adapter's positions count only departures.
        listView.addFooterView(footer, null, false);
        listView.setOnItemClickListener(this);

        // This list is shared with the adapter. loadCurrent clears and refills the same instance
        // through listAdapter.items instead of replacing it.
        List<DepartureItem> items = new ArrayList<DepartureItem>();
        listAdapter = new CustomListAdapter(getActivity(), items);
        listView.setAdapter(listAdapter);

        // Built with no looper argument in onCreateView, so posted runs execute on the main thread
        // and may touch the views.
        refreshHandler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a cycle at once, and the cycle keeps itself going through
        // postDelayed until onPause.
        refreshHandler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a run that is already scheduled and cancels a request that has already been sent,
        // so its response schedules nothing; onResume starts the cycle again.
        refreshHandler.removeCallbacks(runnable);
        if (httpTask != null) httpTask.cancel(true);
    }

    private void loadRoute() {
        // When the fragment isn't attached, nothing is sent and nothing is rescheduled, so the
        // cycle stops until the next onResume.
        if (getActivity() != null && isAdded()) {
            try {
                JSONObject postData = new JSONObject();

                SharedPreferences prefs = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                // The stored string is the JSON array that LinkServiceActivity maintains. The
                // default "[]" sends an empty array when no service has been linked.
                postData.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
                postData.put("routeId", routeId);

                // The response arrives as the "data" string of a message handled on the main
                // thread.
                httpTask = new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/get", postData, new Handler(message -> {
                    try {
                        JSONObject jObj = new JSONObject(message.getData().getString("data"));
                        JSONObject route = jObj.getJSONObject("route");
                        String serviceName = route.getJSONObject("service").getString("serviceName_c");
                        // serviceName_c is read first, so it must be present even for English
                        // users, because getString throws on a missing key and sends control to
                        // the 15-second retry.
                        if (!locale.getLanguage().equals("zh")) {
                            serviceName = route.getJSONObject("service").getString("serviceName_e");
                        }
                        String routeNo = route.getString("routeNo");
                        String routeName = route.getString("routeName_c");
                        if (!locale.getLanguage().equals("zh")) {
                            routeName = route.getString("routeName_e");
                        }
                        mode = route.getString("mode");
                        isEtaEnabled = route.getInt("isEtaEnabled");
                        tv_serviceName.setText(serviceName);
                        tv_routeNo.setText(routeNo);
                        tv_routeName.setText(routeName);

                        // Departures are fetched only after the route parsed successfully, so each
                        // 30-second cycle re-fetches both the route and its departures.
                        loadCurrent();

                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure here retries the whole cycle, route first, after 15
                        // seconds instead of 30.
                        refreshHandler.postDelayed(runnable, 15000);
                    }

                    // Returning false lets the Handler's own handleMessage run, which does nothing
                    // for a plain Handler.
                    return false;
                }));
                httpTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                refreshHandler.postDelayed(runnable, 15000);
            }
        }
    }

    private void loadCurrent() {
        if (getActivity() != null && isAdded()) {
            try {
                JSONObject postData = new JSONObject();

                SharedPreferences prefs = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                postData.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
                postData.put("routeId", routeId);

                httpTask = new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/departure/current", postData, new Handler(message -> {
                    try {
                        JSONObject jObj = new JSONObject(message.getData().getString("data"));

                        // The list is cleared in place before parsing. A response without a
                        // "departures" key therefore ends with an empty list.
                        List<DepartureItem> items = listAdapter.items;
                        items.clear();

                        if (jObj.has("departures")) {
                            JSONArray departures = jObj.getJSONArray("departures");
                            for (int i = 0; i < departures.length(); i++) {
                                JSONObject dep = departures.getJSONObject(i);

                                // 獲取時間字串 (API 返回的完整 dateTime)
                                String time = dep.getString("time");

                                // The same language rule as the header applies here:
                                // routeVariantName_c is required even when the English name is
                                // shown.
                                String routeVariantName = dep.getString("routeVariantName_c");
                                if (!locale.getLanguage().equals("zh")) {
                                    routeVariantName = dep.getString("routeVariantName_e");
                                }

                                Integer departureRecordId = null;
                                Integer timeTableId = null;

                                // isNull is true both for a missing key and for a JSON null, and
                                // in either case the id stays null.
                                if (!dep.isNull("departureRecordId")) {
                                    departureRecordId = dep.getInt("departureRecordId");
                                }
                                if (!dep.isNull("timeTableId")) {
                                    timeTableId = dep.getInt("timeTableId");
                                }

                                // Only the value 1 enables the location feature; 0 or any other
                                // number disables it.
                                boolean busLocationServiceAvailable = dep.getInt("busLocationServiceAvailable") == 1;

                                items.add(new DepartureItem(time, routeVariantName, departureRecordId, timeTableId, busLocationServiceAvailable));
                            }
                        }

                        // The message key is required. An empty message hides the footer, and a
                        // non-empty one replaces the previous text.
                        String message_text = jObj.getString((locale.getLanguage().equals("zh")) ? "message_c" : "message_e");
                        if (!message_text.isEmpty()) {
                            tv_message.setText(message_text);
                            tv_message.setVisibility(View.VISIBLE);
                        } else {
                            tv_message.setVisibility(View.GONE);
                        }

                        // Needed because the list was changed in place, without going through the
                        // adapter.
                        listAdapter.notifyDataSetChanged();
                        
                        // Resume background refresh only when data is successfully loaded
                        refreshHandler.postDelayed(runnable, 30000);
                        
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Same 15-second retry as loadRoute, but the retry starts again from
                        // loadRoute.
                        refreshHandler.postDelayed(runnable, 15000);
                    }
                    return false;
                }));
                httpTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                refreshHandler.postDelayed(runnable, 15000);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps directly onto items, which works because the only extra row is the
        // unselectable footer.
        DepartureItem item = listAdapter.items.get(position);
        if (item.busLocationServiceAvailable) {
            Intent intent = new Intent(getActivity(), BusLocationActivity.class);
            intent.putExtra("routeId", routeId);
            intent.putExtra("departureRecordId", item.departureRecordId);
            startActivity(intent);
        } else {
            // Anchored to the tapped row and uses the same flag that shows or hides the row's
            // position indicator.
            Snackbar.make(view, R.string.location_service_not_available, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * One departure row. Both ids are null when the server omits them or sends null.
     */
    private static class DepartureItem {
        String time;
        String routeVariantName;
        Integer departureRecordId;
        Integer timeTableId;
        boolean busLocationServiceAvailable;

        DepartureItem(String time, String routeVariantName, Integer departureRecordId, Integer timeTableId, boolean busLocationServiceAvailable) {
            this.time = time;
            this.routeVariantName = routeVariantName;
            this.departureRecordId = departureRecordId;
            this.timeTableId = timeTableId;
            this.busLocationServiceAvailable = busLocationServiceAvailable;
        }
    }

    /**
     * Non-static inner class. Its items list is the one created in onCreateView, and the refresh
     * code fills it directly.
     */
    private class CustomListAdapter extends BaseAdapter {
        private final List<DepartureItem> items;
        private final Context context;

        public CustomListAdapter(Context context, List<DepartureItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids shift whenever the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item_current, parent, false);
            View ll_background = convertView.findViewById(R.id.ll_background);
            TextView tv_departureTime = convertView.findViewById(R.id.tv_departureTime);
            TextView tv_departureDate = convertView.findViewById(R.id.tv_departureDate);
            TextView tv_routeVariantName = convertView.findViewById(R.id.tv_routeVariantName);
            LinearLayout ll_busCurrentPosition = convertView.findViewById(R.id.ll_busCurrentPosition);

            // Rows alternate in color: positions 0, 2, 4 use surface, and positions 1, 3, 5 use
            // surfaceContainer.
            if (position % 2 == 0) {
                // Row even - Item background using surface color
                ll_background.setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_surface));
            } else {
                // Row odd - Item background using surfaceContainer for contrast
                ll_background.setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_surfaceContainer));
            }

            DepartureItem item = items.get(position);

            // 處理時間與日期解析
            try {
                // For a time value such as "yyyy-MM-dd 08:15:00", the time view shows 08:15 and
                // the date view shows the yyyy-MM-dd part.
                SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                
                Date parsedDate = sdfFull.parse(item.time);
                if (parsedDate != null) {
                    tv_departureTime.setText(sdfTime.format(parsedDate));
                    tv_departureDate.setText(sdfDate.format(parsedDate));
                } else {
                    tv_departureTime.setText(item.time);
                    tv_departureDate.setText("");
                }
            } catch (Exception e) {
                // A string that doesn't match the full pattern is shown as is, and the date line
                // is left blank.
                tv_departureTime.setText(item.time);
                tv_departureDate.setText("");
            }

            // A non-empty name is shown in parentheses. An empty one hides the view so it takes no
            // space.
            if (!item.routeVariantName.isEmpty()) {
                tv_routeVariantName.setText("(" + item.routeVariantName + ")");
                tv_routeVariantName.setVisibility(View.VISIBLE);
            } else {
                tv_routeVariantName.setText("");
                tv_routeVariantName.setVisibility(View.GONE);
            }

            // Follows the same flag that onItemClick checks before opening BusLocationActivity.
            if (item.busLocationServiceAvailable) {
                ll_busCurrentPosition.setVisibility(View.VISIBLE);
            } else {
                ll_busCurrentPosition.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Declares no methods and serves only as the type that onAttach requires of the host.
     */
    public interface OnFragmentInteractionListener {
    }
}

/*
 * Shows one bus route's header and timetable for the route id passed in the hosting activity's
 * intent. Each resume runs a two-step chain: loadRoute posts the stored access tokens and route id
 * to the route endpoint, fills the service, number and name labels, then calls loadTimeTable,
 * which posts the same body to the timetable endpoint. That reply either carries ready-made HTML,
 * shown in the WebView, or day types with departures, shown in the expandable list through the
 * inner adapter. The adapter reads the same header list and map that loadTimeTable clears and
 * refills in place. Text comes from the _c fields when the default language is zh and from the _e
 * fields otherwise.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the list's group-expand and child-click listener; both handlers take no action.
 */
public class TimeTableFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Stays -1 when the intent has no routeId extra, and is sent to the server as is.
     */
    private int routeId;
    /**
     * Captured once in onCreateView; only its language code is checked, to pick the _c or _e
     * fields.
     */
    private Locale locale;
    private TextView tv_serviceName;
    private TextView tv_routeNo;
    private TextView tv_routeName;
    private ExpandableListView expandableListView;
    private WebView webView;

    /**
     * Copied from the route reply each time loadRoute's callback parses it.
     */
    private String mode;
    private int isEtaEnabled;

    /**
     * Held in a field so that removeCallbacks in onPause gets the same Runnable instance that
     * would have been posted.
     */
    private final Runnable runnable = this::loadRoute;
    /**
     * Created in onCreateView, so it is bound to the looper of the thread that builds the view.
     */
    private Handler refreshHandler;

    public static TimeTableFragment newInstance() {
        return new TimeTableFragment();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_time_table, container, false);
        routeId = getActivity().getIntent().getIntExtra("routeId", -1);
        locale = Locale.getDefault();
        tv_serviceName = view.findViewById(R.id.tv_serviceName);
        tv_routeNo = view.findViewById(R.id.tv_routeNo);
        tv_routeName = view.findViewById(R.id.tv_routeName);
        expandableListView = view.findViewById(R.id.listView);
        // Removes the default arrow; getGroupView shows the expanded state by choosing between two
        // layouts instead.
        expandableListView.setGroupIndicator(null);
        expandableListView.setOnGroupExpandListener(this);
        expandableListView.setOnChildClickListener(this);
        webView = view.findViewById(R.id.webView);

        // 檢查是否為深色主題
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Masking uiMode keeps only the night bits, so other mode flags do not affect the
        // comparison.
        boolean isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;

        // Tries algorithmic darkening first, then the androidx force-dark setting, then the
        // platform setting on Q and later; below Q with neither feature the page keeps its own
        // colours.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), isNightMode);
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webView.getSettings(), isNightMode ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.getSettings().setForceDark(isNightMode ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }


        // Start empty; the adapter keeps these exact objects, and loadTimeTable later fills them.
        List<String> listHeader = new ArrayList<>();
        HashMap<String, List<Object[]>> listChild = new HashMap<>();
        CustomExpandableListAdapter adapter = new CustomExpandableListAdapter(getActivity(), listHeader, listChild);
        expandableListView.setAdapter(adapter);

        refreshHandler = new Handler();

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back to the screen refreshes both the route and the
        // timetable.
        loadRoute();
    }

    @Override public void onPause() {
        super.onPause();
        // Drops any pending post of the runnable so loadRoute does not run while the fragment is
        // paused.
        refreshHandler.removeCallbacks(runnable);
    }

    private void loadRoute() {
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences sp = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            // With nothing stored, the default "[]" sends an empty token array.
            jsonObject.put("accessTokens", new JSONArray(sp.getString("accessTokens", "[]")));
            jsonObject.put("routeId", routeId);
            // The callback reads the reply text from the message's "data" entry; returning true
            // marks the message handled.
            new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/get", jsonObject, new Handler(msg -> {
                try {
                    Bundle bundle = msg.getData();
                    JSONObject response = new JSONObject(bundle.getString("data"));
                    JSONObject route = response.getJSONObject("route");
                    String serviceName = route.getJSONObject("service").getString("serviceName_c");
                    // Any language other than zh, for example en or fr, takes the English fields.
                    if (!locale.getLanguage().equals("zh")) serviceName = route.getJSONObject("service").getString("serviceName_e");
                    String routeNo = route.getString("routeNo");
                    String routeName = route.getString("routeName_c");
                    if (!locale.getLanguage().equals("zh")) routeName = route.getString("routeName_e");
                    mode = route.getString("mode");
                    isEtaEnabled = route.getInt("isEtaEnabled");
                    tv_serviceName.setText(serviceName);
                    tv_routeNo.setText(routeNo);
                    tv_routeName.setText(routeName);
                    // Chained here so the timetable is requested only after the route reply
                    // parsed; any exception above skips it.
                    loadTimeTable();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            })).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTimeTable(){
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences sp = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            jsonObject.put("accessTokens", new JSONArray(sp.getString("accessTokens", "[]")));
            jsonObject.put("routeId", routeId);
            new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/timeTable/list", jsonObject, new Handler(msg -> {
                try {
                    Bundle bundle = msg.getData();
                    JSONObject response = new JSONObject(bundle.getString("data"));
                    String html = null;
                    // For zh, html_c is used if present, else html_e; for other languages only
                    // html_e is checked. With neither, html stays null and the list is shown.
                    if (locale.getLanguage().equals("zh") && response.has("html_c")) html = response.getString("html_c");
                    else if (response.has("html_e")) html = response.getString("html_e");
                    if (html != null){
                        expandableListView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    } else {
                        expandableListView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        // The adapter holds references to these same objects, so they are cleared
                        // and refilled rather than replaced; new lists would never reach the
                        // adapter.
                        List<String> listHeader = ((CustomExpandableListAdapter) expandableListView.getExpandableListAdapter()).listHeader;
                        HashMap<String, List<Object[]>> listChild = ((CustomExpandableListAdapter) expandableListView.getExpandableListAdapter()).listChild;
                        listHeader.clear();
                        listChild.clear();
                        if (response.has("timeTable")) {
                            JSONArray timeTableArray = response.getJSONArray("timeTable");
                            for (int i = 0; i < timeTableArray.length(); i++) {
                                JSONObject timeTable = timeTableArray.getJSONObject(i);
                                String dayTypeName = timeTable.getString("dayTypeName_c");
                                if (!locale.getLanguage().equals("zh")) dayTypeName = timeTable.getString("dayTypeName_e");
                                JSONArray departureArray = timeTable.getJSONArray("departures");
                                List<Object[]> departuresData = new ArrayList<>();
                                for (int j = 0; j < departureArray.length(); j++) {
                                    JSONObject departure = departureArray.getJSONObject(j);
                                    String routeVariantName = departure.getString("routeVariantName_c");
                                    if (!locale.getLanguage().equals("zh")) routeVariantName = departure.getString("routeVariantName_e");
                                    // Row layout is {timeTableId, time, variant name};
                                    // getChildView reads indexes 1 and 2 by position, so the order
                                    // matters.
                                    departuresData.add(new Object[]{
                                            departure.getInt("timeTableId"),
                                            departure.getString("time"),
                                            routeVariantName
                                    });
                                }
                                // Departures are keyed by the header text, so two day types with
                                // the same name share one map entry. The later one overwrites the
                                // earlier, and both groups then show the later departures. The
                                // header is added only once its departures have parsed, so every
                                // header has its entry.
                                listHeader.add(dayTypeName);
                                listChild.put(dayTypeName, departuresData);
                            }
                        }
                        ((CustomExpandableListAdapter) expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
                        // A timetable with exactly one day type opens straight away; the
                        // isGroupExpanded check skips it when a refresh finds that group already
                        // open. With two or more groups all stay as they are.
                        if (expandableListView.getExpandableListAdapter().getGroupCount() == 1 && !expandableListView.isGroupExpanded(0)) expandableListView.expandGroup(0);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Shows the day types that parsed before the failure.
                    ((CustomExpandableListAdapter) expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
                }
                return false;
            })).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, otherwise attaching fails at
        // once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returning false leaves the click unconsumed.
        return false;
    }

    @Override public void onGroupExpand(int groupPosition) {

    }

    /**
     * Groups are day-type names in listHeader order; children are the departure arrays stored
     * under each name in listChild.
     */
    private class CustomExpandableListAdapter extends BaseExpandableListAdapter {

        private final Context context;
        private final List<String> listHeader;
        private final HashMap<String, List<Object[]>> listChild;

        public CustomExpandableListAdapter(Context context, List<String> listHeader, HashMap<String, List<Object[]>> listChild) {
            this.context = context;
            this.listHeader = listHeader;
            this.listChild = listChild;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the group's header text, then that header's departure list, so a header
            // with no map entry would throw here.
            return this.listChild.get(this.listHeader.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is not reused.
            View view = layoutInflater.inflate(R.layout.listview_item_time_table, parent, false);

            View ll_background = view.findViewById(R.id.ll_background);
            TextView tv_departureTime = view.findViewById(R.id.tv_departureTime);
            TextView tv_routeVariantName = view.findViewById(R.id.tv_routeVariantName);

            // Stripes rows by position within the group: children 0, 2, 4 get the surface colour
            // and 1, 3 the container colour, restarting in each group.
            if (childPosition % 2 == 0) ll_background.setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_surface)); else ll_background.setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_surfaceContainer));

            Object[] departure = (Object[]) getChild(groupPosition, childPosition);
            String departureTime = (String) departure[1];
            String routeVariantName = (String) departure[2];

            // Keeps the first five characters, so "07:45:00" shows as "07:45"; a time string
            // shorter than five characters throws here.
            tv_departureTime.setText(departureTime.substring(0, 5));
            // A name such as "A" shows as "(A)"; an empty name hides the view so it takes no
            // space.
            if (!routeVariantName.isEmpty()) {
                tv_routeVariantName.setText("(" + routeVariantName + ")");
                tv_routeVariantName.setVisibility(View.VISIBLE);
            } else {
                tv_routeVariantName.setText("");
                tv_routeVariantName.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Uses the same header-to-map lookup as getChild, so both agree on each group's size.
            return this.listChild.get(this.listHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.listHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            // The two layouts differ by expanded state; both must contain a tv_text view for the
            // header text.
            if (isExpanded) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.listview_group_expanded, null);
            } else {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.listview_group_collapsed, null);
            }

            String headerTitle = (String) getGroup(groupPosition);
            TextView textView = view.findViewById(R.id.tv_text);
            textView.setText(headerTitle);

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child reports itself as not selectable.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

    }

    /**
     * Contract the host activity must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}

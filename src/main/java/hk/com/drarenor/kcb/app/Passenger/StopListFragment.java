/*
 * Lists the stops of one route, chosen by the "routeId" extra of the hosting activity's intent.
 * Creating the view installs an empty adapter and calls loadRoute, which fills the service, route
 * number and route name headers and records the route's mode. Only after that succeeds does it
 * call loadStops, which refills the adapter's list. Both requests send the access tokens stored
 * under "accessTokens". Tapping a stop opens RouteStopActivity when the mode is "ETA", and
 * otherwise shows a dialog with the stop's name, location and a map button.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set on attach and cleared on detach.
     */
    private OnFragmentInteractionListener mListener;
    private ListView listView;
    private TextView tv_serviceName, tv_routeNo, tv_routeName;
    /**
     * Captured when the view is created; "zh" selects the _c fields of the replies, any other
     * language the _e fields.
     */
    private Locale locale;
    /**
     * Holds -1 when the intent carries no "routeId" extra, and is sent to both endpoints as-is.
     */
    private int routeId;
    /**
     * Assigned from the route reply before loadStops runs, so it is already set by the time any
     * stop row exists to be tapped.
     */
    private String mode;

    public static StopListFragment newInstance() {
        return new StopListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stop_list, container, false);
        // Read from the hosting activity's intent, which is why newInstance takes no arguments.
        routeId = getActivity().getIntent().getIntExtra("routeId", -1);
        locale = Locale.getDefault();
        tv_serviceName = view.findViewById(R.id.tv_serviceName);
        tv_routeNo = view.findViewById(R.id.tv_routeNo);
        tv_routeName = view.findViewById(R.id.tv_routeName);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // The adapter keeps this same ArrayList, and loadStops mutates it in place through the
        // adapter's list field.
        CustomArrayAdapter customArrayAdapter = new CustomArrayAdapter(getActivity(), R.layout.listview_item_stop, new ArrayList<Stop>());
        listView.setAdapter(customArrayAdapter);
        loadRoute();
        return view;
    }

    private void loadRoute() {
        try {
            JSONObject request = new JSONObject();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            // A malformed stored token string throws before the request is sent; the outer catch
            // only logs it, so the headers and the list stay empty.
            request.put("accessTokens", new JSONArray(sharedPreferences.getString("accessTokens", "[]")));
            request.put("routeId", routeId);
            HttpTask routeGet = new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/get", request, new Handler(msg -> {
                try {
                    // getString and getJSONObject throw on missing keys, so an incomplete route
                    // leaves the headers blank and the stops are never requested.
                    JSONObject route = new JSONObject(msg.getData().getString("data")).getJSONObject("route");
                    String serviceName = route.getJSONObject("service").getString("serviceName_c");
                    if (!locale.getLanguage().equals("zh"))
                        serviceName = route.getJSONObject("service").getString("serviceName_e");
                    String routeNo = route.getString("routeNo");
                    String routeName = route.getString("routeName_c");
                    if (!locale.getLanguage().equals("zh"))
                        routeName = route.getString("routeName_e");
                    mode = route.getString("mode");
                    tv_serviceName.setText(serviceName);
                    tv_routeNo.setText(routeNo);
                    tv_routeName.setText(routeName);
                    // Chaining the stop request here guarantees mode is assigned before any stop
                    // appears.
                    loadStops();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }));
            routeGet.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadStops() {
        try {
            JSONObject request = new JSONObject();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            request.put("accessTokens", new JSONArray(sharedPreferences.getString("accessTokens", "[]")));
            request.put("routeId", routeId);
            HttpTask stopListGet = new HttpTask(getActivity(), Config.SERVER_URL + "/bus/passenger/api/route/stop/list", request, new Handler(msg -> {
                try {
                    JSONObject response = new JSONObject(msg.getData().getString("data"));
                    // Clearing and refilling the adapter's own backing list replaces the previous
                    // stops; notifyDataSetChanged below then redraws the ListView.
                    ArrayList<Stop> list = ((CustomArrayAdapter) listView.getAdapter()).list;
                    list.clear();
                    JSONArray stops = response.getJSONArray("stops");
                    for (int i = 0; i < stops.length(); i++) {
                        JSONObject stop = stops.getJSONObject(i);
                        int stopId = stop.getInt("stopId");
                        String stopName = stop.getString("stopName_c");
                        if (!locale.getLanguage().equals("zh"))
                            stopName = stop.getString("stopName_e");
                        String stopLocation = stop.getString("stopLocation_c");
                        if (!locale.getLanguage().equals("zh"))
                            stopLocation = stop.getString("stopLocation_e");
                        double latitude = stop.getDouble("latitude");
                        double longitude = stop.getDouble("longitude");
                        // Kept as an int; getView treats only the value 1 as the flag that appends
                        // the observe-only label.
                        int someDepartureObserveOnly = stop.getInt("someDepartureObserveOnly");
                        list.add(new Stop(stopId, stopName, stopLocation, latitude, longitude, someDepartureObserveOnly));
                    }
                    ((CustomArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }));
            stopListGet.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException.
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
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // pos indexes the adapter, which holds the list filled by loadStops.
        Stop stop = (Stop) listView.getAdapter().getItem(pos);
        // Any mode other than "ETA" shows the static information dialog instead.
        if (mode.equals("ETA")) {
            Intent intent = new Intent(getActivity(), RouteStopActivity.class);
            intent.putExtra("routeId", routeId);
            intent.putExtra("stopId", stop.getStopId());
            startActivity(intent);
        } else {
            AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
            dialogBuilder.setIcon(R.drawable.ic_info);
            dialogBuilder.setTitle(R.string.stop_information);
            dialogBuilder.setMessage(stop.getStopName() + "\n\n" + stop.getStopLocation());
            dialogBuilder.setNeutralButton(R.string.confirm, (dialogInterface, i) -> {
            });
            dialogBuilder.setPositiveButton(R.string.map, (dialogInterface, i) -> {
                try {
                    // The geo query is latitude, longitude and the encoded name in parentheses;
                    // e.g. 22.3, 114.2 and "Main St" give geo:0,0?q=22.3, 114.2(Main%20St).
                    // Without a geo handler the same query goes to the Google Maps web page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + stop.getLatitude() + ", " + stop.getLongitude() + "(" + Uri.encode(stop.getStopName()) + ")"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ignored) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q=" + stop.getLatitude() + ", " + stop.getLongitude() + "(" + Uri.encode(stop.getStopName()) + ")"));
                    startActivity(intent);
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class CustomArrayAdapter extends ArrayAdapter<Stop> {
        private final ArrayList<Stop> list;
        private final Context context;
        private final int listViewItemResourceId;

        public CustomArrayAdapter(Context context, int listViewItemResourceId, ArrayList<Stop> list) {
            super(context, listViewItemResourceId, list);
            this.context = context;
            this.listViewItemResourceId = listViewItemResourceId;
            this.list = list;
        }

        /**
         * Inflates a new row on every call without reusing convertView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listViewItem = inflater.inflate(listViewItemResourceId, parent, false);
            View ll_background = listViewItem.findViewById(R.id.ll_background);
            TextView tv_stopName = listViewItem.findViewById(R.id.tv_stopName);
            // Rows alternate backgrounds by position: 0, 2, 4 use the surface color and 1, 3, 5
            // the surface-container color.
            if (position % 2 == 0)
                ll_background.setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_surface));
            else
                ll_background.setBackgroundColor(ContextCompat.getColor(context, R.color.md_theme_surfaceContainer));
            String stopName = list.get(position).getStopName();
            // The label comes from the enclosing fragment's getString, reachable because the
            // adapter is a non-static inner class.
            if (list.get(position).getSomeDepartureObserveOnly() == 1)
                stopName += " [" + getString(R.string.some_departure_observe_only) + "]";
            tv_stopName.setText(stopName);
            return listViewItem;
        }
    }
}

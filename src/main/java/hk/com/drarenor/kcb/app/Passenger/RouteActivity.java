/*
 * Lists the routes returned for the stored access tokens and lets the user filter them by keyword
 * and open one. Each resume fetches the full set into routes. updateList rebuilds the adapter's
 * list from routes, keeping entries whose service or route name contains the typed keyword. It
 * then sorts that list and refreshes the view, and it runs again on every keystroke and after each
 * load. Tapping a row opens route information with the route id and mode. The options menu
 * switches the app language or opens the service and privacy screens.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private EditText et_keyword;
    private ListView listView;
    /**
     * Full unfiltered result of the last load; updateList only reads it, and loadRoutes is the
     * only code that refills it.
     */
    private ArrayList<Route> routes;
    /**
     * Captured once in onCreate and used only by the sort; row views read the resource
     * configuration locale instead.
     */
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // When the filtered list is empty, the no-linked-service label is shown in place of the
        // list.
        listView.setEmptyView(findViewById(R.id.tv_noLinkedService));
        // The adapter wraps this list directly; loadRoutes and updateList mutate it and then rely
        // on notifyDataSetChanged.
        CustomArrayAdapter customArrayAdapter = new CustomArrayAdapter(this, R.layout.listview_item_route, new ArrayList<Route>());
        listView.setAdapter(customArrayAdapter);
        routes = new ArrayList<Route>();
        locale = Locale.getDefault();
        et_keyword = findViewById(R.id.et_keyword);
        et_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering runs on each text change against whatever routes holds; before the
                // first response arrives, that gives an empty list.
                updateList();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The route list is refetched each time the activity returns to the foreground, not only
        // on creation.
        loadRoutes();
    }

    private void loadRoutes() {
        try {
            JSONObject params = new JSONObject();
            SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            // Tokens come from the same preferences file and key that the notice screen uses, with
            // "[]" when none are stored.
            params.put("accessTokens", new JSONArray(sharedPreferences.getString("accessTokens", "[]")));
            HttpTask httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/list", params, new Handler(message -> {
                try {
                    JSONObject object = new JSONObject(message.getData().getString("data"));
                    // The full set is emptied before parsing, so the new response replaces earlier
                    // routes instead of appending to them.
                    routes.clear();
                    ((CustomArrayAdapter)listView.getAdapter()).list.clear();
                    JSONArray routeArray = object.getJSONArray("routes");
                    for (int i = 0; i < routeArray.length(); i++) {
                        JSONObject route = routeArray.getJSONObject(i);
                        int routeId = route.getInt("routeId");
                        // Service fields are nested in a "service" object on each route entry,
                        // while the route fields sit at the top level.
                        int serviceId = route.getJSONObject("service").getInt("serviceId");
                        String serviceName_c = route.getJSONObject("service").getString("serviceName_c");
                        String serviceName_e = route.getJSONObject("service").getString("serviceName_e");
                        String routeNo = route.getString("routeNo");
                        String routeName_c = route.getString("routeName_c");
                        String routeName_e = route.getString("routeName_e");
                        String mode = route.getString("mode");
                        routes.add(new Route(routeId, new Service(serviceId, serviceName_c, serviceName_e), routeNo,
                                routeName_c, routeName_e, mode));
                    }
                    // Reapplies the current keyword, so a reload keeps the user's filter and sort.
                    updateList();
                    return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }));
            httpTask.execute();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateList() {
        ArrayList<Route> list = ((CustomArrayAdapter)listView.getAdapter()).list;
        list.clear();
        // The keyword is trimmed and upper-cased, e.g. "  line " becomes "LINE"; an empty keyword
        // matches every route because contains("") is true.
        String keyword = et_keyword.getEditableText().toString().trim().toUpperCase();
        for (int i = 0; i < routes.size(); i++) {
            int routeId = routes.get(i).getRouteId();
            int serviceId = routes.get(i).getService().getServiceId();
            String serviceName_c = routes.get(i).getService().getServiceName_c();
            String serviceName_e = routes.get(i).getService().getServiceName_e();
            String routeNo = routes.get(i).getRouteNo();
            String routeName_c = routes.get(i).getRouteName_c();
            String routeName_e = routes.get(i).getRouteName_e();
            String mode = routes.get(i).getMode();
            // Only the four names are tested, not the route number; upper-casing both sides makes
            // the test case-insensitive, e.g. "LINE" matches a name "Main Line".
            if (serviceName_c.toUpperCase().contains(keyword) || serviceName_e.toUpperCase().contains(keyword) ||
                    routeName_c.toUpperCase().contains(keyword) || routeName_e.toUpperCase().contains(keyword)) {
                // Each match is copied into a new Route and Service, so the shown list holds
                // objects separate from routes.
                list.add(new Route(routeId, new Service(serviceId, serviceName_c, serviceName_e), routeNo,
                        routeName_c, routeName_e, mode));
            }
        }
        // Sort by service name, then route number, then route name
        Collections.sort(list, (route1, route2) -> {
            // Names are compared in the language of the locale captured in onCreate; compareTo
            // orders by character code, so route number "10" sorts before "9".
            String serviceName1 = route1.getService().getServiceName_c();
            String serviceName2 = route2.getService().getServiceName_c();
            if (!locale.getLanguage().equals("zh")) {
                serviceName1 = route1.getService().getServiceName_e();
                serviceName2 = route2.getService().getServiceName_e();
            }
            int order = serviceName1.compareTo(serviceName2);
            if (order != 0) {
                return order;
            }
            order = route1.getRouteNo().compareTo(route2.getRouteNo());
            if (order != 0) {
                return order;
            }
            String routeName1 = route1.getRouteName_c();
            String routeName2 = route2.getRouteName_c();
            if (!locale.getLanguage().equals("zh")) {
                routeName1 = route1.getRouteName_e();
                routeName2 = route2.getRouteName_e();
            }
            return routeName1.compareTo(routeName2);
        });
        ((CustomArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItem returns the Route at that position in the filtered, sorted list, not in routes.
        Route route = (Route) listView.getAdapter().getItem(position);
        Intent intent = new Intent(this, RouteInformationActivity.class);
        intent.putExtra("routeId", route.getRouteId());
        intent.putExtra("routeMode", route.getMode());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_change_language) {
            String[] locales = getResources().getStringArray(R.array.locale_name);
            String[] localeCodes = getResources().getStringArray(R.array.locale_code);
            // Preselects index 0 when the app locale is Chinese and 1 otherwise, so both locale
            // arrays must list Chinese first and keep the same order.
            int currentLocale = ((MainApplication) getApplication()).getLocale().getLanguage().equals("zh") ? 0 : 1;
            new MaterialAlertDialogBuilder(this).setIcon(R.drawable.ic_language).setTitle(R.string.change_language).setSingleChoiceItems(locales, currentLocale, null)
                    .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                        // The single-choice listener is null, so the chosen index is read from the
                        // dialog's list view rather than taken from the button's argument.
                        i = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                        ((MainApplication) getApplication()).setLocale(localeCodes[i]);
                    }).show();
            return true;
        }
        else if (id == R.id.action_service) {
            startActivity(new Intent(this, ServiceActivity.class));
            return true;
        }
        else if (id == R.id.action_privacy_policy) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            return true;
        }
        // Menu items not handled above fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a fresh row on each call and picks Chinese or English names from the resource
     * configuration's locale when the row is drawn.
     */
    private static class CustomArrayAdapter extends ArrayAdapter<Route> {

        private final Context context;
        private final int listViewItemResourceId;
        private final ArrayList<Route> list;

        public CustomArrayAdapter(@NonNull Context context, int resource, ArrayList<Route> list) {
            super(context, resource, list);
            this.context = context;
            listViewItemResourceId = resource;
            this.list = list;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View view, @NonNull ViewGroup viewGroup) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(listViewItemResourceId, viewGroup, false);
            // Chinese names are shown for "zh" and English names for any other language; the route
            // number is shown in both cases.
            if (context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                ((TextView) view.findViewById(R.id.tv_serviceName)).setText(list.get(position).getService().getServiceName_c());
                ((TextView) view.findViewById(R.id.tv_routeName)).setText(list.get(position).getRouteName_c());
            } else {
                ((TextView) view.findViewById(R.id.tv_serviceName)).setText(list.get(position).getService().getServiceName_e());
                ((TextView) view.findViewById(R.id.tv_routeName)).setText(list.get(position).getRouteName_e());
            }
            ((TextView) view.findViewById(R.id.tv_routeNo)).setText(list.get(position).getRouteNo());
            return view;
        }

    }

}

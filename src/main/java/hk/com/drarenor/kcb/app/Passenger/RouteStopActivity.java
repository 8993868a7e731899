/*
 * Shows one stop on one route with its localized names and a live list of estimated arrivals,
 * refreshing while the screen is in the foreground. onResume posts runnable, which runs loadRoute;
 * its success callback calls loadStop, and that one's success calls loadEstimatedArrivalTime.
 * Every cycle therefore refetches the route, the stop and the arrivals in that order, and the
 * arrivals step relies on route and stop already being set. After the arrivals step the cycle
 * reposts itself after 30 seconds, while a failure at an earlier step reposts after 15 seconds.
 * onPause removes the pending post and cancels the request held in httpTask, and
 * EstimatedArrivalAdapter renders the shared estimatedArrivals list.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteStopActivity extends BaseActivity {
    private int routeId;
    private int stopId;
    /**
     * Set from the stop response and read by the map action; both are 0.0 until the first stop
     * load succeeds.
     */
    private double latitude;
    private double longitude;

    /**
     * Read once in onCreate, so every request and label in this activity's lifetime uses the
     * language that was current then.
     */
    private Locale locale;
    private TextView tv_stopName;
    private TextView tv_stopLocation;
    private TextView tv_serviceName;
    private TextView tv_routeNo;
    private TextView tv_routeName;
    private TextView tv_message;
    private RecyclerView rv_estimatedArrivals;

    /**
     * Created in onCreate with no looper argument, so it posts to the main thread; it runs both
     * the periodic refresh and the retries.
     */
    private Handler refreshHandler;
    /**
     * Holds only the most recent of the three chained requests, which is the one onPause cancels.
     */
    private HttpTask httpTask;
    /**
     * Shared with the adapter by reference: the activity changes it and then notifies the adapter.
     */
    private final ArrayList<NextArrival> estimatedArrivals = new ArrayList<>();
    /**
     * A single Runnable instance, so removeCallbacks in onPause matches every post made with it.
     */
    private final Runnable runnable = this::loadRoute;

    /**
     * stop and route are set by loadStop and loadRoute before the arrivals request starts, and are
     * passed into every NextArrival; they are null until then.
     */
    private Stop stop;
    private Route route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_stop);

        Intent intent = getIntent();
        routeId = intent.getIntExtra("routeId", -1);
        stopId = intent.getIntExtra("stopId", -1);

        locale = Locale.getDefault();

        tv_stopName = findViewById(R.id.tv_stopName);
        tv_stopLocation = findViewById(R.id.tv_stopLocation);
        tv_serviceName = findViewById(R.id.tv_serviceName);
        tv_routeNo = findViewById(R.id.tv_routeNo);
        tv_routeName = findViewById(R.id.tv_routeName);
        tv_message = findViewById(R.id.tv_message);

        rv_estimatedArrivals = findViewById(R.id.rv_estimatedArrivals);
        rv_estimatedArrivals.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_estimatedArrivals.setAdapter(new EstimatedArrivalAdapter(estimatedArrivals));

        refreshHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a cycle immediately on every resume, including the first.
        refreshHandler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any refresh or retry that is waiting to run, and the request under way.
        refreshHandler.removeCallbacks(runnable);
        if (httpTask != null) httpTask.cancel(true);
    }

    private void loadRoute() {
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            jsonObject.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
            jsonObject.put("routeId", routeId);

            httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/get", jsonObject, new Handler(msg -> {
                try {
                    String data = msg.getData().getString("data");
                    JSONObject obj = new JSONObject(data);
                    JSONObject routeObj = obj.getJSONObject("route");
                    // Service record
                    JSONObject serviceObj = routeObj.getJSONObject("service");
                    int serviceId = serviceObj.getInt("serviceId");
                    String serviceName_c = serviceObj.getString("serviceName_c");
                    String serviceName_e = serviceObj.getString("serviceName_e");
                    String serviceName = locale.getLanguage().equals("zh") ? serviceName_c : serviceName_e;
                    // Route record
                    String routeNo = routeObj.getString("routeNo");
                    String routeName_c = routeObj.getString("routeName_c");
                    String routeName_e = routeObj.getString("routeName_e");
                    String routeName = locale.getLanguage().equals("zh") ? routeName_c : routeName_e;
                    // mode is optional in the response and defaults to an empty string.
                    String mode = routeObj.has("mode") ? routeObj.getString("mode") : "";
                    // Both language variants are kept in the Route, while only the chosen one is
                    // displayed.
                    route = new Route(routeId, new Service(serviceId, serviceName_c, serviceName_e), routeNo, routeName_c, routeName_e, mode);
                    // Display text
                    tv_serviceName.setText(serviceName);
                    tv_routeNo.setText(routeNo);
                    tv_routeName.setText(routeName);
                    // load stop information
                    loadStop();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any missing field or parse error restarts the whole chain from loadRoute in
                    // 15 seconds.
                    refreshHandler.postDelayed(runnable, 15000);
                    return false;
                }
                return true;
            }));
            httpTask.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only building the request body can throw here; response errors are handled in the
            // callback.
            refreshHandler.postDelayed(runnable, 15000);
        }
    }

    private void loadStop() {
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            jsonObject.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
            jsonObject.put("routeId", routeId);
            jsonObject.put("stopId", stopId);

            httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/stop/get", jsonObject, new Handler(msg -> {
                try {
                    String data = msg.getData().getString("data");
                    JSONObject obj = new JSONObject(data);
                    JSONObject stopObj = obj.getJSONObject("stop");

                    String stopName_c = stopObj.getString("stopName_c");
                    String stopName_e = stopObj.getString("stopName_e");
                    String stopName = locale.getLanguage().equals("zh") ? stopName_c : stopName_e;

                    String stopLocation_c = stopObj.getString("stopLocation_c");
                    String stopLocation_e = stopObj.getString("stopLocation_e");
                    String stopLocation = locale.getLanguage().equals("zh") ? stopLocation_c : stopLocation_e;

                    // Kept in fields as well so the map action can use them.
                    latitude = stopObj.getDouble("latitude");
                    longitude = stopObj.getDouble("longitude");

                    // someDepartureObserveOnly is optional and defaults to 0.
                    stop = new Stop(stopId, stopName, stopLocation, latitude, longitude, stopObj.has("someDepartureObserveOnly") ? stopObj.getInt("someDepartureObserveOnly") : 0);

                    tv_stopName.setText(stopName);
                    tv_stopLocation.setText(stopLocation);

                    // fetch Estimated Arrival Time
                    loadEstimatedArrivalTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshHandler.postDelayed(runnable, 15000);
                    return false;
                }
                return true;
            }));
            httpTask.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            refreshHandler.postDelayed(runnable, 15000);
        }
    }

    private void loadEstimatedArrivalTime() {
        try {
            JSONObject jsonObject = new JSONObject();
            SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
            jsonObject.put("accessTokens", new JSONArray(prefs.getString("accessTokens", "[]")));
            JSONArray routeStops = new JSONArray();
            // The endpoint takes a list of route-stop pairs; this screen sends one and reads back
            // index 0.
            JSONObject routeStop = new JSONObject();
            routeStop.put("routeId", routeId);
            routeStop.put("stopId", stopId);
            routeStops.put(routeStop);
            jsonObject.put("routeStops", routeStops);
            // Only zh or en is sent, so every non-Chinese locale asks for English.
            jsonObject.put("language", locale.getLanguage().equals("zh") ? "zh" : "en");

            httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/stop/estimatedArrivals", jsonObject, new Handler(msg -> {
                try {
                    String data = msg.getData().getString("data");
                    JSONObject obj = new JSONObject(data);
                    // Clearing before parsing means the old arrivals disappear on every response,
                    // even one without routeStops.
                    estimatedArrivals.clear();
                    rv_estimatedArrivals.getAdapter().notifyDataSetChanged();
                    tv_message.setText("");

                    if (obj.has("routeStops")) {
                        // Get first routeStop
                        JSONArray responseRouteStops = obj.getJSONArray("routeStops");
                        // An empty routeStops array, or a missing key, shows no arrivals; the next
                        // refresh is still scheduled below.
                        if (responseRouteStops.length() == 0) { // out of service
                        } else {
                            JSONObject routeStopObj = responseRouteStops.getJSONObject(0);
                            // Turns <br>, <br/> and <br /> tags into newlines for the TextView; a
                            // missing message leaves the text empty.
                            String message = routeStopObj.has("message") ? routeStopObj.getString("message").replaceAll("<br\\s*/?>", "\n") : "";
                            tv_message.setText(message);
                            // Iterate Estimated Arrival Time
                            JSONArray estimatedArrivalArray = routeStopObj.getJSONArray("estimatedArrivals");
                            for (int i = 0; i < estimatedArrivalArray.length(); i++) {
                                JSONObject estimatedArrival = estimatedArrivalArray.getJSONObject(i);

                                Calendar estimatedArrivalTime = Calendar.getInstance();
                                // Both times are parsed with the same default time zone, so their
                                // difference does not depend on the zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                estimatedArrivalTime.setTime(Objects.requireNonNull(sdf.parse(estimatedArrival.getString("estimatedArrivalTime"))));

                                Calendar generateTime = Calendar.getInstance();
                                generateTime.setTime(Objects.requireNonNull(sdf.parse(estimatedArrival.getString("generateTime"))));

                                // The millisecond gap is truncated to whole seconds and then
                                // floored to minutes. For example, 330000 ms gives 330 s, then
                                // 5.5, then 5; 59999 ms gives 59 s and then 0.
                                int minutes = (int) Math.floor((estimatedArrivalTime.getTimeInMillis() - generateTime.getTimeInMillis()) / 1000L / 60.0);

                                // A gap under one minute, including a negative one, gives an empty
                                // minute text, which makes the adapter show tvArrivalDepart
                                // instead of a count. Each flag is true only for the value 1, and
                                // the timestamp is the local time at which the row was built.
                                NextArrival arrival = new NextArrival(stop, route, estimatedArrival.getString("routeVariantName"), minutes < 1 ? "" : String.valueOf(minutes), Calendar.getInstance().getTimeInMillis(), estimatedArrival.getInt("departed") == 1, estimatedArrival.getInt("noGPS") == 1, estimatedArrival.getInt("wheelChair") == 1);
                                estimatedArrivals.add(arrival);
                            }
                            // The adapter is notified once, after the whole list is built, rather
                            // than once per row.
                            rv_estimatedArrivals.getAdapter().notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    estimatedArrivals.clear();
                    rv_estimatedArrivals.getAdapter().notifyDataSetChanged();
                    // A failed arrivals response empties the list and retries after 30 seconds,
                    // the same delay as a normal refresh.
                    refreshHandler.postDelayed(runnable, 30000);
                    return false;
                }
                // The normal refresh: after a successful response, including one with no arrivals,
                // the chain restarts from loadRoute in 30 seconds.
                refreshHandler.postDelayed(runnable, 30000);
                return true;
            }));
            httpTask.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            refreshHandler.postDelayed(runnable, 15000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_stop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_map) {
            try {
                // Uses the geo:0,0?q= query form, so the map app searches for the coordinates with
                // the encoded stop name in parentheses as the label; before the stop loads, the
                // coordinates are 0.0 and 0.0.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + latitude + ", " + longitude + "(" + Uri.encode(tv_stopName.getText().toString()) + ")"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no app handles geo URIs, the same query opens as a web link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q=" + latitude + ", " + longitude + "(" + Uri.encode(tv_stopName.getText().toString()) + ")"));
                startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the list it is given by reference and never changes it; the owner must notify it
     * after each change.
     */
    public static class EstimatedArrivalAdapter extends RecyclerView.Adapter<EstimatedArrivalAdapter.ArrivalViewHolder> {

        private final ArrayList<NextArrival> arrivals;

        public EstimatedArrivalAdapter(ArrayList<NextArrival> arrivals) {
            this.arrivals = arrivals;
        }

        @NonNull
        @Override
        public ArrivalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_route_stop, parent, false);
            return new ArrivalViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ArrivalViewHolder holder, int position) {
            NextArrival arrival = arrivals.get(position);

            // An empty arrival time means less than a minute: the minutes block is hidden and
            // tvArrivalDepart is shown in its place.
            if (arrival.getArrivalTime().isEmpty()) {
                holder.llMin.setVisibility(View.GONE);
                holder.tvArrivalDepart.setVisibility(View.VISIBLE);
            } else {
                holder.llMin.setVisibility(View.VISIBLE);
                holder.tvArrivalDepart.setVisibility(View.GONE);
                holder.tvArrivalTime.setText(arrival.getArrivalTime());
            }

            // A bus that has not departed shows the scheduled label, a departed bus without GPS
            // shows the estimated label, and a departed bus with GPS shows no label.
            if (!arrival.isDeparted()) {
                holder.tvType.setVisibility(View.VISIBLE);
                holder.tvType.setText(R.string.scheduled);
            } else if (arrival.isNoGPS()) {
                holder.tvType.setVisibility(View.VISIBLE);
                holder.tvType.setText(R.string.estimated_time);
            } else {
                holder.tvType.setVisibility(View.GONE);
            }

            holder.ivWheelChair.setVisibility(arrival.isWheelChair() ? View.VISIBLE : View.GONE);

            holder.tvRouteVariantName.setText(arrival.getRouteVariant());

            // Every row except the last gets a divider; with three rows, positions 0 and 1 show it
            // and position 2 hides it. The whole list is rebound on each notify, so the last row's
            // divider stays correct as the list changes.
            holder.divider.setVisibility(position != getItemCount() - 1 ? View.VISIBLE : View.GONE);

            // Rows are for display only and take no clicks or focus.
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
        }

        @Override
        public int getItemCount() {
            return arrivals.size();
        }

        /**
         * Looks up each row's views once, so binding does not search the layout again.
         */
        public static class ArrivalViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llMin;
            TextView tvArrivalTime, tvArrivalDepart;
            TextView tvType, tvRouteVariantName;
            ImageView ivWheelChair;
            View divider;

            public ArrivalViewHolder(@NonNull View itemView) {
                super(itemView);
                llMin = itemView.findViewById(R.id.ll_min);
                tvArrivalTime = itemView.findViewById(R.id.tv_arrivalTime);
                tvArrivalDepart = itemView.findViewById(R.id.tv_arrivalDepart);
                tvType = itemView.findViewById(R.id.tv_type);
                tvRouteVariantName = itemView.findViewById(R.id.tv_routeVariantName);
                ivWheelChair = itemView.findViewById(R.id.iv_wheelChair);
                divider = itemView.findViewById(R.id.divider);
            }
        }

    }

}

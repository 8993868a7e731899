/*
 * Shows where the buses of one departure are on a map, refreshing from the server every 15 seconds
 * while the screen is visible. onCreate reads the route and departure ids from the intent and asks
 * for the map, and onResume starts a Runnable on refreshHandler. Once the map exists, loadRoute
 * fetches route names and the route line into mapRoutes. When ETA is enabled it chains into
 * loadBusLocation, which redraws that line plus one marker per bus and schedules the next cycle.
 * httpTask always holds the latest request so onPause can cancel it, and isFirstLoad lets the
 * camera jump to the buses only once.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusLocationActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Both ids default to -1 when the intent lacks the extra, and they are sent to the server
     * unchanged.
     */
    private int departureRecordId, routeId;
    /**
     * Captured once in onCreate; language "zh" selects the *_c fields from responses, any other
     * language the *_e fields.
     */
    private Locale locale;

    private TextView tv_serviceName, tv_routeNo, tv_routeName, tv_locationServiceNotAvailable;
    private Handler refreshHandler;
    private HttpTask httpTask;
    /**
     * Stays true until a response with at least one bus has moved the camera, so empty results
     * keep the first fit pending.
     */
    private boolean isFirstLoad;

    /**
     * Null until onMapReady runs; the refresh Runnable waits on this before any request is made.
     */
    private GoogleMap map;
    /**
     * Rebuilt by each loadRoute response and read by loadBusLocation, which needs it because
     * map.clear() also wipes the route polyline.
     */
    private ArrayList<PolylineOptions> mapRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_location);

        Intent intent = getIntent();
        departureRecordId = intent.getIntExtra("departureRecordId", -1);
        routeId = intent.getIntExtra("routeId", -1);
        locale = Locale.getDefault();

        tv_serviceName = findViewById(R.id.tv_serviceName);
        tv_routeNo = findViewById(R.id.tv_routeNo);
        tv_routeName = findViewById(R.id.tv_routeName);
        tv_locationServiceNotAvailable = findViewById(R.id.tv_locationServiceNotAvailable);
        isFirstLoad = true;

        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mapRoutes = new ArrayList<>();
        refreshHandler = new Handler();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        setupMap();
    }

    private void setupMap() {
        UiSettings uiSettings = this.map.getUiSettings();
        // With rotation off the map stays north-up, so a marker bitmap rotated by the bus heading
        // points the way the bus travels on screen.
        uiSettings.setRotateGesturesEnabled(false);
        LatLng newTerritories = new LatLng(22.39694061, 114.13347955);
        // Fixed starting view at zoom 10, shown until the first bus positions arrive.
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(newTerritories, 10));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the refresh cycle. Every completion path of loadRoute/loadBusLocation reposts the
        // runnable exactly once, so an extra post here or there would double the polling rate.
        // onPause removes pending posts and cancels the request under way, so nothing refreshes
        // while hidden.
        refreshHandler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(runnable);
        if (httpTask != null) httpTask.cancel(true);
    }

    /**
     * Polls every 2 seconds until onMapReady has set map, then starts one loadRoute cycle; later
     * cycles are scheduled by the response handlers.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (map == null) {
                refreshHandler.postDelayed(runnable, 2000);
                return;
            }

            loadRoute();
        }
    };

    /**
     * Requests route details with the stored access tokens and routeId, fills the header texts and
     * mapRoutes, then either shows the server's ETA-disabled message or hands off to
     * loadBusLocation.
     */
    private void loadRoute() {
        try {
            JSONObject requestJson = new JSONObject();
            SharedPreferences sp = getSharedPreferences("MainActivity", MODE_PRIVATE);
            // Tokens are kept as a JSON array string in the "MainActivity" preferences; with
            // nothing stored an empty array is sent.
            requestJson.put("accessTokens", new JSONArray(sp.getString("accessTokens", "[]")));
            requestJson.put("routeId", routeId);

            // The Handler is created on the thread running the Runnable, the main thread, so the
            // callback may update views directly.
            httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/get", requestJson, new Handler(msg -> {
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    JSONObject route = data.getJSONObject("route");
                    String serviceName_c = route.getJSONObject("service").getString("serviceName_c");
                    String serviceName = locale.getLanguage().equals("zh") ? serviceName_c : route.getJSONObject("service").getString("serviceName_e");
                    String routeNo = route.getString("routeNo");
                    String routeName_c = route.getString("routeName_c");
                    String routeName = locale.getLanguage().equals("zh") ? routeName_c : route.getString("routeName_e");

                    tv_serviceName.setText(serviceName);
                    tv_routeNo.setText(routeNo);
                    tv_routeName.setText(routeName);

                    // Cleared first so each refresh keeps exactly one polyline rather than
                    // stacking copies.
                    mapRoutes.clear();
                    ArrayList<LatLng> latLongs = new ArrayList<>();
                    JSONArray mapData = route.getJSONObject("map").getJSONArray("route");
                    for (int i = 0; i < mapData.length(); i++) {
                        latLongs.add(new LatLng(mapData.getJSONObject(i).getDouble("latitude"), mapData.getJSONObject(i).getDouble("longitude")));
                    }
                    PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.RED).addAll(latLongs);
                    mapRoutes.add(polylineOptions);

                    // Any value other than 1 counts as disabled; bus positions are then not
                    // requested and the route is retried after 15000 ms.
                    if (route.getInt("isEtaEnabled") != 1) {
                        String etaDisabledMessage_c = route.getString("etaDisabledMessage_c");
                        String etaDisabledMessage = locale.getLanguage().equals("zh") ? etaDisabledMessage_c : route.getString("etaDisabledMessage_e");
                        tv_locationServiceNotAvailable.setText(etaDisabledMessage);
                        tv_locationServiceNotAvailable.setVisibility(View.VISIBLE);
                        refreshHandler.postDelayed(runnable, 1000 * 15);
                    }
                    else {
                        // No repost here, because loadBusLocation schedules the next cycle itself.
                        loadBusLocation();
                    }
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    tv_serviceName.setText("");
                    tv_routeNo.setText("");
                    tv_routeName.setText("");
                    tv_locationServiceNotAvailable.setText(R.string.location_service_not_available);
                    tv_locationServiceNotAvailable.setVisibility(View.VISIBLE);
                    refreshHandler.postDelayed(runnable, 1000 * 15);
                    return false;
                }
            }));
            httpTask.execute();
        } catch (JSONException ex) {
            ex.printStackTrace();
            tv_serviceName.setText("");
            tv_routeNo.setText("");
            tv_routeName.setText("");
            tv_locationServiceNotAvailable.setText(R.string.location_service_not_available);
            tv_locationServiceNotAvailable.setVisibility(View.VISIBLE);
            refreshHandler.postDelayed(runnable, 1000 * 15);
        }
    }

    /**
     * Fetches current positions for this departure, redraws the route and one marker per bus, and
     * always reposts the Runnable for 15 seconds later, on success or failure.
     */
    private void loadBusLocation() {
        try {
            JSONObject requestJson = new JSONObject();
            SharedPreferences sp = getSharedPreferences("MainActivity", MODE_PRIVATE);
            requestJson.put("accessTokens", new JSONArray(sp.getString("accessTokens", "[]")));
            requestJson.put("routeId", routeId);
            requestJson.put("departureRecordId", departureRecordId);

            httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/route/departure/busLocation", requestJson, new Handler(msg -> {
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    // Clearing removes old markers and the polyline together; the line is re-added
                    // from mapRoutes, which loadRoute filled earlier in the same cycle.
                    map.clear();
                    for (int i = 0; i < mapRoutes.size(); i++) {
                        map.addPolyline(mapRoutes.get(i));
                    }
                    JSONArray buses = data.getJSONArray("buses");

                    if (buses.length() > 0) {
                        // The text is reset before hiding so the next time it is shown it reads
                        // the generic message rather than a leftover ETA message.
                        tv_locationServiceNotAvailable.setText(R.string.location_service_not_available);
                        tv_locationServiceNotAvailable.setVisibility(View.GONE);

                        // One [latitude, longitude] pair per bus, collected for the camera fit
                        // below.
                        double[][] latLngs = new double[buses.length()][2];
                        for (int i = 0; i < buses.length(); i++) {
                            JSONObject bus = buses.getJSONObject(i);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar cal = Calendar.getInstance();
                            // Parsed in the device's default time zone; an unparseable value
                            // throws ParseException, which is caught below like any other failure.
                            cal.setTime(sdf.parse(bus.getString("updateTime")));
                            latLngs[i][0] = bus.getDouble("latitude");
                            latLngs[i][1] = bus.getDouble("longitude");

                            MarkerOptions markerOptions = createMarkerOptions(new LatLng(bus.getDouble("latitude"), bus.getDouble("longitude")), bus.getString("licensePlate"), (float)bus.getDouble("direction"), cal);
                            map.addMarker(markerOptions);
                        }
                        // Only the first non-empty response moves the camera, so later refreshes
                        // leave the user's pan and zoom alone.
                        if (isFirstLoad) {
                            isFirstLoad = false;
                            zoomToCentroidAndAdjustZoomLevel(map, latLngs);
                        }
                    } else {
                        tv_locationServiceNotAvailable.setText(R.string.location_service_not_available);
                        // isFirstLoad stays true here, so the first later response with buses
                        // still recenters the camera.
                        tv_locationServiceNotAvailable.setVisibility(View.VISIBLE);
                    }

                    refreshHandler.postDelayed(runnable, 1000 * 15);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    tv_serviceName.setText("");
                    tv_routeNo.setText("");
                    tv_routeName.setText("");
                    tv_locationServiceNotAvailable.setText(R.string.location_service_not_available);
                    tv_locationServiceNotAvailable.setVisibility(View.VISIBLE);
                    refreshHandler.postDelayed(runnable, 1000 * 15);
                    return false;
                }
                return true;
            }));
            httpTask.execute();
        } catch (JSONException ex) {
            ex.printStackTrace();
            tv_serviceName.setText("");
            tv_routeNo.setText("");
            tv_routeName.setText("");
            // Unlike the other failure paths, this one does not reset the message text, so the
            // view keeps whatever text it had.
            tv_locationServiceNotAvailable.setVisibility(View.VISIBLE);
            refreshHandler.postDelayed(runnable, 1000 * 15);
        }
    }

    /**
     * Draws the plate text above the bus icon rotated to its heading, inside an orange circle.
     * Example: a 100x100 icon rotated 45° measures about 142x142, and text bounds of 120x30 give a
     * 142x172 canvas; the circle centre is then at (71, 101) with radius 71*0.85 ≈ 60.
     */
    private MarkerOptions createMarkerOptions(LatLng latLng, String licensePlate, float rotation, Calendar cal) {
        MarkerOptions markerOptions;
        try {
            Bitmap busBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bus2);
            Matrix matrix = new Matrix();
            // A negative heading means none is known, so the icon is drawn at 270° instead.
            if (rotation < 0) {
                matrix.postRotate(270); // give some default direction
            } else {
                matrix.postRotate(rotation);
            }
            Bitmap rotateBusBitmap = Bitmap.createBitmap(busBitmap, 0, 0, busBitmap.getWidth(), busBitmap.getHeight(), matrix, true);

            // The 45-degree rotated bitmap gives the largest footprint the icon can take at any rotation
            matrix = new Matrix();
            matrix.postRotate(45);
            Bitmap diagonalBusBitmap = Bitmap.createBitmap(busBitmap, 0, 0, busBitmap.getWidth(), busBitmap.getHeight(), matrix, true);
            int diagonalBusBitmapWidth = diagonalBusBitmap.getWidth();
            int diagonalBusBitmapHeight = diagonalBusBitmap.getHeight();
            // The 45° copy is only needed for its size and is freed straight away.
            diagonalBusBitmap.recycle();

            Paint busBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            busBorderPaint.setStyle(Paint.Style.STROKE);
            busBorderPaint.setStrokeWidth(5);
            busBorderPaint.setColor(Color.parseColor("#FF6600"));

            Paint licensePlatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            licensePlatePaint.setColor(Color.BLACK);
            // 20dp converted to pixels for this screen's density, so the plate reads the same size
            // on every screen.
            int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            licensePlatePaint.setTextSize(textSize);
            licensePlatePaint.setFakeBoldText(true); //make it bold

            Rect licensePlateBounds = new Rect();
            licensePlatePaint.getTextBounds(licensePlate, 0, licensePlate.length(), licensePlateBounds);
            int bitmapWidth = Math.max(licensePlateBounds.width(), diagonalBusBitmapWidth);
            int bitmapHeight = licensePlateBounds.height() + diagonalBusBitmapHeight;

            Bitmap markerBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            // drawText takes a baseline, so placing it at the text height puts the tops of the
            // glyphs near the top edge.
            canvas.drawText(licensePlate, bitmapWidth / 2 - licensePlateBounds.width() / 2, licensePlateBounds.height(), licensePlatePaint);
            // Centres the rotated icon in the diagonal-sized square under the text; its own size
            // changes with the angle, hence the offsets.
            canvas.drawBitmap(rotateBusBitmap, bitmapWidth / 2 - rotateBusBitmap.getWidth() / 2, licensePlateBounds.height() + (diagonalBusBitmapHeight - rotateBusBitmap.getHeight()) / 2, null);
            canvas.drawCircle(bitmapWidth / 2, licensePlateBounds.height() + diagonalBusBitmapWidth / 2, (diagonalBusBitmapWidth / 2) * 0.85f, busBorderPaint);

            // Source bitmaps are freed after drawing; markerBitmap is kept because the icon
            // descriptor is built from it.
            busBitmap.recycle();
            rotateBusBitmap.recycle();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String updateTime = sdf.format(cal.getTime());
            markerOptions = (new MarkerOptions())
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .anchor(0.5f, 0.6f)
                .title(updateTime);
        } catch (OutOfMemoryError ex) {
            markerOptions = (new MarkerOptions())
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus));
        }
        return markerOptions;
    }

    /**
     * Needs at least one point; the only caller passes one entry per bus and only when the list is
     * non-empty, since an empty array would give NaN centroids. It starts from a bounds fit with
     * 100 px padding and uses a fixed zoom of 13 for a single bus.
     */
    private void zoomToCentroidAndAdjustZoomLevel(GoogleMap googleMap, double[][] latLngs) {
        double sumLatitude = 0;
        double sumLongitude = 0;
        double minLatitude = Double.POSITIVE_INFINITY;
        double maxLatitude = Double.NEGATIVE_INFINITY;
        double minLongitude = Double.POSITIVE_INFINITY;
        double maxLongitude = Double.NEGATIVE_INFINITY;

        // Calculate centroid of the cluster and the min/max latitude and longitude
        for (double[] coordinate : latLngs) {
            double latitude = coordinate[0];
            double longitude = coordinate[1];
            sumLatitude += latitude;
            sumLongitude += longitude;
            maxLatitude = Math.max(maxLatitude, latitude);
            minLatitude = Math.min(minLatitude, latitude);
            maxLongitude = Math.max(maxLongitude, longitude);
            minLongitude = Math.min(minLongitude, longitude);
        }

        double centroidLatitude = sumLatitude / latLngs.length;
        double centroidLongitude = sumLongitude / latLngs.length;
        LatLngBounds bounds;
        CameraUpdate cameraUpdate;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Two corners made from the extreme values enclose every point, even when no single bus
        // sits at a corner.
        builder.include(new LatLng(maxLatitude, maxLongitude));
        builder.include(new LatLng(minLatitude, minLongitude));
        bounds = builder.build();

        // Set camera update based on bounds
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);

        float currentZoom = googleMap.getCameraPosition().zoom;
        float newZoom = googleMap.getCameraPosition().zoom;

        // Adjust zoom until the bounds fit within the screen
        while (newZoom > 1) {
            LatLng ne = googleMap.getProjection().fromScreenLocation(new Point((int) googleMap.getProjection().toScreenLocation(bounds.northeast).x, (int) googleMap.getProjection().toScreenLocation(bounds.southwest).y));
            LatLng sw = googleMap.getProjection().fromScreenLocation(new Point((int) googleMap.getProjection().toScreenLocation(bounds.southwest).x, (int) googleMap.getProjection().toScreenLocation(bounds.northeast).y));
            double latDiff = Math.abs(ne.latitude - sw.latitude);
            double lonDiff = Math.abs(ne.longitude - sw.longitude);

            if (latDiff < maxLatitude - minLatitude && lonDiff < maxLongitude - minLongitude) {
                // Apply specific zoom limit only when adjusting the zoom to fit bounds
                if (newZoom > 13) {
                    newZoom = 13;
                }
                break;
            }
            newZoom -= 1;
        }

        // The centroid-centred zoom replaces the bounds fit only when newZoom is above the
        // camera's current zoom.
        if (currentZoom < newZoom) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(centroidLatitude, centroidLongitude), newZoom);
        }

        // With one bus the bounds are a single point, so a fixed zoom of 13 centred on it is used
        // instead.
        if (latLngs.length == 1) {
            // Keep specific zoom level (13) only when there is one point
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centroidLatitude, centroidLongitude), 13));
        } else {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu is shown with no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up arrow, handled the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); // call this to finish the current activity
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/* Stand-in for the bus operator's passenger API server, which can't be had here: it answers every call
 * that the app makes (POST, JSON in and out, under /bus/passenger/api/) from a JSON data file, by
 * default stubs/data.json, and the clock. Settings: -Dstub.data=<file>, -Dstub.port=<port> (8432). */
package busapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusApiServer {
    private static final String PREFIX = "/bus/passenger/api/";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The data that every answer is computed from; link and unlink change it. */
    public final JSONObject data;
    private final Clock clock;
    private final HttpServer server;

    public BusApiServer(int port, JSONObject data, Clock clock) throws IOException {
        this.data = data;
        this.clock = clock;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BusApiServer server = new BusApiServer(Integer.getInteger("stub.port", 8432),
                readData(System.getProperty("stub.data", "stubs/data.json")), Clock.systemDefaultZone());
        System.out.println("Bus API stand-in at " + server.url());
    }

    public static JSONObject readData(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** The value for the app's serverUrl setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (data) {
                body = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), request).toString();
            }
        } catch (Exception e) {
            status = e instanceof IllegalArgumentException ? 404 : 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    private JSONObject answer(String call, JSONObject request) throws JSONException {
        switch (call) {
            case "app/launch": return launch(request.optInt("versionCode"));
            case "service/list": return serviceList(request.optJSONArray("accessTokens"));
            case "service/link": return link(request.optString("token"));
            case "service/unlink": return unlink(request.optString("accessToken"));
            case "route/list": return routeList(request.optJSONArray("accessTokens"));
            case "route/stop/estimatedArrivals": return estimatedArrivals(request);
        }
        JSONObject route = linkedRoute(request.optJSONArray("accessTokens"), request.optInt("routeId"));
        if (route == null)
            return error(-1);
        switch (call) {
            case "route/get": return new JSONObject().put("route", routeJson(route));
            case "route/stop/list": return new JSONObject().put("stops", route.getJSONArray("stops"));
            case "route/stop/get":
                JSONObject stop = find(route.getJSONArray("stops"), "stopId", request.optString("stopId"));
                return stop == null ? error(-1) : new JSONObject().put("stop", stop);
            case "route/timeTable/list": return timeTable(route);
            case "route/notice/list": return new JSONObject().put("notices", route.getJSONArray("notices"));
            case "route/notice/get":
                JSONObject notice = find(route.getJSONArray("notices"), "noticeId", request.optString("noticeId"));
                return notice == null ? error(-1) : new JSONObject().put("notice", notice);
            case "route/departure/current": return current(route);
            case "route/departure/busLocation": return busLocation(route, request.optString("departureRecordId"));
        }
        throw new IllegalArgumentException("unknown call " + call);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    /** The element of the array whose key, as text, equals the value; null when none does. */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).optString(key).equals(value))
                return array.getJSONObject(i);
        return null;
    }

    private JSONObject launch(int versionCode) throws JSONException {
        JSONObject app = data.getJSONObject("app");
        String message = app.optString("message");
        int mode = 0;
        if (app.optBoolean("suspended") && !message.isEmpty())
            mode = -1;
        else if (versionCode < app.getInt("minimumVersionCode"))
            mode = -3;
        else if (versionCode < app.getInt("latestVersionCode"))
            mode = -2;
        return new JSONObject().put("mode", mode).put("title", app.optString("title")).put("message", message);
    }

    /** The service that issued the access token, or null. */
    private JSONObject serviceOf(String accessToken) throws JSONException {
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONArray accessTokens = services.getJSONObject(i).getJSONArray("accessTokens");
            for (int j = 0; j < accessTokens.length(); j++)
                if (accessTokens.getString(j).equals(accessToken))
                    return services.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> linkedServices(JSONArray accessTokens) throws JSONException {
        List<JSONObject> services = new ArrayList<>();
        for (int i = 0; accessTokens != null && i < accessTokens.length(); i++) {
            JSONObject service = serviceOf(accessTokens.optString(i));
            if (service != null && !services.contains(service))
                services.add(service);
        }
        return services;
    }

    private JSONObject serviceList(JSONArray accessTokens) throws JSONException {
        JSONArray services = new JSONArray();
        for (int i = 0; accessTokens != null && i < accessTokens.length(); i++) {
            JSONObject service = serviceOf(accessTokens.optString(i));
            if (service != null)
                services.put(serviceJson(service).put("accessToken", accessTokens.getString(i)));
        }
        return new JSONObject().put("services", services);
    }

    private static JSONObject serviceJson(JSONObject service) throws JSONException {
        return new JSONObject().put("serviceId", service.getInt("serviceId"))
                .put("serviceName_c", service.getString("serviceName_c")).put("serviceName_e", service.getString("serviceName_e"));
    }

    private JSONObject link(String token) throws JSONException {
        JSONObject service = find(data.getJSONArray("services"), "linkToken", token.toUpperCase());
        if (service == null || token.isEmpty())
            return error(-1);
        JSONArray accessTokens = service.getJSONArray("accessTokens");
        if (accessTokens.length() >= service.getInt("memberLimit"))
            return error(-2);
        String accessToken = UUID.randomUUID().toString().toUpperCase();
        accessTokens.put(accessToken);
        return error(0).put("accessToken", accessToken);
    }

    private JSONObject unlink(String accessToken) throws JSONException {
        JSONObject service = serviceOf(accessToken);
        if (service == null)
            return error(-1);
        JSONArray accessTokens = service.getJSONArray("accessTokens");
        for (int i = accessTokens.length() - 1; i >= 0; i--)
            if (accessTokens.getString(i).equals(accessToken))
                accessTokens.remove(i);
        return error(0);
    }

    private JSONObject routeList(JSONArray accessTokens) throws JSONException {
        List<JSONObject> services = linkedServices(accessTokens);
        JSONArray routes = new JSONArray();
        JSONArray all = data.getJSONArray("routes");
        for (int i = 0; i < all.length(); i++)
            if (services.contains(serviceById(all.getJSONObject(i).getInt("serviceId"))))
                routes.put(routeJson(all.getJSONObject(i)));
        return new JSONObject().put("routes", routes);
    }

    private JSONObject serviceById(int serviceId) throws JSONException {
        return find(data.getJSONArray("services"), "serviceId", String.valueOf(serviceId));
    }

    /** The route, when it belongs to a service that one of the access tokens links; else null. */
    private JSONObject linkedRoute(JSONArray accessTokens, int routeId) throws JSONException {
        JSONObject route = find(data.getJSONArray("routes"), "routeId", String.valueOf(routeId));
        if (route == null || !linkedServices(accessTokens).contains(serviceById(route.getInt("serviceId"))))
            return null;
        return route;
    }

    private JSONObject routeJson(JSONObject route) throws JSONException {
        JSONObject json = new JSONObject().put("service", serviceJson(serviceById(route.getInt("serviceId"))))
                .put("map", new JSONObject().put("route", route.getJSONArray("map")));
        for (String key : new String[] {"routeId", "routeNo", "routeName_c", "routeName_e", "mode", "isEtaEnabled",
                "etaDisabledMessage_c", "etaDisabledMessage_e"})
            json.put(key, route.get(key));
        return json;
    }

    /** Each day type's departures, first to last every so many minutes; timeTableId = routeId * 10000 + day type * 1000 + index. */
    private static List<JSONObject> departures(JSONObject route, int dayType) throws JSONException {
        JSONObject day = route.getJSONArray("timeTable").getJSONObject(dayType);
        List<JSONObject> departures = new ArrayList<>();
        LocalTime last = LocalTime.parse(day.getString("last"));
        LocalTime time = LocalTime.parse(day.getString("first"));
        for (int i = 0; !time.isAfter(last); i++) {
            departures.add(new JSONObject().put("timeTableId", route.getInt("routeId") * 10000 + dayType * 1000 + i)
                    .put("time", time.toString() + ":00")
                    .put("routeVariantName_c", day.opt("routeVariantName_c")).put("routeVariantName_e", day.opt("routeVariantName_e")));
            LocalTime next = time.plusMinutes(day.getInt("every"));
            if (next.isBefore(time))
                break;
            time = next;
        }
        return departures;
    }

    private JSONObject timeTable(JSONObject route) throws JSONException {
        if (route.has("html_c"))
            return new JSONObject().put("html_c", route.getString("html_c")).put("html_e", route.getString("html_e"));
        JSONArray timeTable = new JSONArray();
        for (int i = 0; i < route.getJSONArray("timeTable").length(); i++) {
            JSONObject day = route.getJSONArray("timeTable").getJSONObject(i);
            timeTable.put(new JSONObject().put("dayTypeName_c", day.getString("dayTypeName_c"))
                    .put("dayTypeName_e", day.getString("dayTypeName_e")).put("departures", new JSONArray(departures(route, i))));
        }
        return new JSONObject().put("timeTable", timeTable);
    }

    /** Today's departures of the route, each with its date and time as "yyyy-MM-dd HH:mm:ss" in "dateTime". */
    private List<JSONObject> today(JSONObject route, LocalDateTime now) throws JSONException {
        List<JSONObject> today = new ArrayList<>();
        JSONArray timeTable = route.optJSONArray("timeTable");
        for (int i = 0; timeTable != null && i < timeTable.length(); i++) {
            JSONArray days = timeTable.getJSONObject(i).getJSONArray("days");
            for (int j = 0; j < days.length(); j++)
                if (days.getInt(j) == now.getDayOfWeek().getValue())
                    for (JSONObject departure : departures(route, i))
                        today.add(departure.put("dateTime", now.toLocalDate().atTime(LocalTime.parse(departure.getString("time")))));
        }
        today.sort((a, b) -> a.optString("dateTime").compareTo(b.optString("dateTime")));
        return today;
    }

    /** Departures from 30 minutes ago to an hour ahead; the route's departure records go to those that have left, latest first. */
    private JSONObject current(JSONObject route) throws JSONException {
        LocalDateTime now = LocalDateTime.now(clock);
        List<JSONObject> shown = new ArrayList<>();
        int departed = 0;
        for (JSONObject departure : today(route, now)) {
            LocalDateTime time = (LocalDateTime) departure.get("dateTime");
            if (!time.isBefore(now.minusMinutes(30)) && !time.isAfter(now.plusHours(1))) {
                shown.add(departure);
                departed += time.isAfter(now) ? 0 : 1;
            }
        }
        JSONArray records = route.getJSONArray("departureRecords");
        JSONArray departures = new JSONArray();
        for (int i = 0; i < shown.size(); i++) {
            JSONObject departure = shown.get(i);
            int record = departed - 1 - i;
            JSONObject departureRecord = record >= 0 && record < records.length() ? records.getJSONObject(record) : null;
            departures.put(new JSONObject().put("time", DATE_TIME.format((LocalDateTime) departure.get("dateTime")))
                    .put("routeVariantName_c", departure.getString("routeVariantName_c"))
                    .put("routeVariantName_e", departure.getString("routeVariantName_e"))
                    .put("timeTableId", departure.getInt("timeTableId"))
                    .put("departureRecordId", departureRecord == null ? JSONObject.NULL : departureRecord.get("departureRecordId"))
                    .put("busLocationServiceAvailable", departureRecord != null && departureRecord.getJSONArray("buses").length() > 0 ? 1 : 0));
        }
        return new JSONObject().put("departures", departures)
                .put("message_c", route.getString("message_c")).put("message_e", route.getString("message_e"));
    }

    private JSONObject busLocation(JSONObject route, String departureRecordId) throws JSONException {
        JSONObject record = find(route.getJSONArray("departureRecords"), "departureRecordId", departureRecordId);
        JSONArray buses = new JSONArray();
        for (int i = 0; record != null && i < record.getJSONArray("buses").length(); i++)
            buses.put(new JSONObject(record.getJSONArray("buses").getJSONObject(i).toString())
                    .put("updateTime", DATE_TIME.format(LocalDateTime.now(clock).minusSeconds(20))));
        return new JSONObject().put("buses", buses);
    }

    /** For each linked route in service ("outOfService" not true) and stop asked for: the next three departures that have not yet reached the stop. */
    private JSONObject estimatedArrivals(JSONObject request) throws JSONException {
        LocalDateTime now = LocalDateTime.now(clock);
        String suffix = request.optString("language").equals("zh") ? "_c" : "_e";
        JSONArray routeStops = new JSONArray();
        JSONArray asked = request.getJSONArray("routeStops");
        for (int i = 0; i < asked.length(); i++) {
            JSONObject route = linkedRoute(request.optJSONArray("accessTokens"), asked.getJSONObject(i).optInt("routeId"));
            JSONObject stop = route == null || route.optBoolean("outOfService") ? null : find(route.getJSONArray("stops"), "stopId", asked.getJSONObject(i).optString("stopId"));
            if (stop == null)
                continue;
            JSONArray arrivals = new JSONArray();
            for (JSONObject departure : today(route, now)) {
                LocalDateTime time = (LocalDateTime) departure.get("dateTime");
                LocalDateTime arrival = time.plusMinutes(stop.getInt("minutes"));
                if (arrival.isBefore(now) || arrivals.length() == 3)
                    continue;
                arrivals.put(new JSONObject().put("estimatedArrivalTime", DATE_TIME.format(arrival))
                        .put("generateTime", DATE_TIME.format(now))
                        .put("routeVariantName", departure.getString("routeVariantName" + suffix))
                        .put("departed", time.isAfter(now) ? 0 : 1)
                        .put("noGPS", route.getInt("noGPS")).put("wheelChair", route.getInt("wheelChair")));
            }
            routeStops.put(new JSONObject().put("routeId", route.getInt("routeId")).put("stopId", stop.getInt("stopId"))
                    .put("message", stop.getString("message")).put("estimatedArrivals", arrivals));
        }
        return new JSONObject().put("routeStops", routeStops);
    }
}

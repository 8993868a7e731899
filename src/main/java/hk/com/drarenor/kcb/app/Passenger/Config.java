package hk.com.drarenor.kcb.app.Passenger;

public class Config {
    /**
     * Base URL for API requests. Endpoint paths beginning with "/" are appended directly, so it
     * must not end with a slash. The JVM system property serverUrl, when set, points it at another
     * server.
     */
    public static final String SERVER_URL = System.getProperty("serverUrl", "https://api.example:8432");
}

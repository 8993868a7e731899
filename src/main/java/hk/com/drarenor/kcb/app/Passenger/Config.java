package hk.com.drarenor.kcb.app.Passenger;

public class Config {
    /**
     * Base URL for API requests. Endpoint paths beginning with "/" are appended directly, so it
     * must not end with a slash.
     */
    public static final String SERVER_URL = "https://api.example:8432";
}

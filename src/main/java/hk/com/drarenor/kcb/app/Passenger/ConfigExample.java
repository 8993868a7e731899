package hk.com.drarenor.kcb.app.Passenger;

public class ConfigExample {
    /**
     * Same shape as Config; only Config.SERVER_URL is read by BusLocationActivity.
     */
    public static final String SERVER_URL = "https://example.com";
}

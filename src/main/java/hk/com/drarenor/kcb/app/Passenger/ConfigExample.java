package hk.com.drarenor.kcb.app.Passenger;

public class ConfigExample {
    /**
     * Same shape as Config; Config.SERVER_URL is the base of every request.
     */
    public static final String SERVER_URL = "https://example.com";
}

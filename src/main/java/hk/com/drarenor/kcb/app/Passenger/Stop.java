package hk.com.drarenor.kcb.app.Passenger;

/**
 * Holder for one stop of a route. The names are already in the shown language; someDepartureObserveOnly
 * is 1 when some departures only observe this stop.
 */
public class Stop {

    private int stopId;
    private String stopName;
    private String stopLocation;
    private double latitude;
    private double longitude;
    private int someDepartureObserveOnly;

    public Stop(int stopId, String stopName, String stopLocation, double latitude, double longitude, int someDepartureObserveOnly) {
        this.stopId = stopId;
        this.stopName = stopName;
        this.stopLocation = stopLocation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.someDepartureObserveOnly = someDepartureObserveOnly;
    }

    public int getStopId() {
        return stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public String getStopLocation() {
        return stopLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSomeDepartureObserveOnly() {
        return someDepartureObserveOnly;
    }
}

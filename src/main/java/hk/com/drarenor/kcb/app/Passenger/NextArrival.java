/*
 * Holds one upcoming arrival for a stop. The stop and route are fixed at construction. The route
 * variant, arrival time text, its last-update value and the departed, no-GPS and wheelchair flags
 * can each be changed through setters. There is no validation or derived state, and every accessor
 * returns or assigns a field directly.
 */
package hk.com.drarenor.kcb.app.Passenger;

public class NextArrival {
    /**
     * Stop and route are final, so moving an arrival to another stop or route requires a new
     * object.
     */
    private final Stop stop;
    private final Route route;
    private String routeVariant;
    private String arrivalTime;
    /**
     * Kept apart from arrivalTime, so setArrivalTime doesn't update it; callers must set both when
     * the time changes.
     */
    private long arrivalTimeLastUpdate;
    private boolean departed;
    private boolean noGPS;
    private boolean wheelChair;

    public NextArrival(Stop stop, Route route, String routeVariant, String arrivalTime, long arrivalTimeLastUpdate, boolean departed,
                       boolean noGPS, boolean wheelChair) {
        this.stop = stop;
        this.route = route;
        this.routeVariant = routeVariant;
        this.arrivalTime = arrivalTime;
        this.arrivalTimeLastUpdate = arrivalTimeLastUpdate;
        this.departed = departed;
        this.noGPS = noGPS;
        this.wheelChair = wheelChair;
    }

    public Stop getStop() {
        return stop;
    }

    public Route getRoute() {
        return route;
    }

    public String getRouteVariant() {
        return routeVariant;
    }

    public void setRouteVariant(String routeVariant) {
        this.routeVariant = routeVariant;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public long getArrivalTimeLastUpdate() {
        return arrivalTimeLastUpdate;
    }

    public void setArrivalTimeLastUpdate(long arrivalTimeLastUpdate) {
        this.arrivalTimeLastUpdate = arrivalTimeLastUpdate;
    }

    public boolean isDeparted() {
        return departed;
    }

    public void setDeparted(boolean departed) {
        this.departed = departed;
    }

    public boolean isNoGPS() {
        return noGPS;
    }

    public void setNoGPS(boolean noGPS) {
        this.noGPS = noGPS;
    }

    public boolean isWheelChair() {
        return wheelChair;
    }

    public void setWheelChair(boolean wheelChair) {
        this.wheelChair = wheelChair;
    }
}

/*
 * Holds one route as parsed from the route-list response: its id, owning service, route number,
 * Chinese and English names, and mode. RouteActivity builds these from JSON, copies the matching
 * ones into its filtered list, and passes routeId and mode on when a route is opened.
 */
package hk.com.drarenor.kcb.app.Passenger;

public class Route {

    private int routeId;
    private Service service;
    private String routeNo;
    private String routeName_c;
    private String routeName_e;
    /**
     * Passed to the route information screen as the routeMode extra.
     */
    private String mode;

    public Route(int routeId, Service service, String routeNo, String routeName_c, String routeName_e, String mode) {
        this.routeId = routeId;
        this.service = service;
        this.routeNo = routeNo;
        this.routeName_c = routeName_c;
        this.routeName_e = routeName_e;
        this.mode = mode;
    }

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public String getRouteNo() {
        return routeNo;
    }

    public void setRouteNo(String routeNo) {
        this.routeNo = routeNo;
    }

    public String getRouteName_c() {
        return routeName_c;
    }

    public void setRouteName_c(String routeName_c) {
        this.routeName_c = routeName_c;
    }

    public String getRouteName_e() {
        return routeName_e;
    }

    public void setRouteName_e(String routeName_e) {
        this.routeName_e = routeName_e;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

}

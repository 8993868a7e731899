package hk.com.drarenor.kcb.app.Passenger;

/**
 * Mutable holder for a service id and its names in both languages; route pages build one from the
 * service record.
 */
public class Service {
    private int serviceId;
    private String serviceName_c;
    private String serviceName_e;

    /**
     * Service instance constructor
     *
     * @param serviceId     the service id
     * @param serviceName_c the service name (Chinese)
     * @param serviceName_e the service name (English)
     */
    public Service(int serviceId, String serviceName_c, String serviceName_e) {
        this.serviceId = serviceId;
        this.serviceName_c = serviceName_c;
        this.serviceName_e = serviceName_e;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName_c() {
        return serviceName_c;
    }

    public void setServiceName_c(String serviceName_c) {
        this.serviceName_c = serviceName_c;
    }

    public String getServiceName_e() {
        return serviceName_e;
    }

    public void setServiceName_e(String serviceName_e) {
        this.serviceName_e = serviceName_e;
    }
}

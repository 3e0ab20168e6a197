/* Stand-in for the Play services client library (outside code): a client bound to one service. */
package clients;

public final class ParcelClient {
    private final ParcelService service;

    public ParcelClient(ParcelService service) {
        this.service = service;
    }

    public Object getService() {
        return service;
    }
}

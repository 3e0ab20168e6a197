/* Stand-in for the HTTP request library (outside code): an HTTP reply's status and body. */
package delivery;

public final class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}

/* Stand-in for the HTTP request library (outside code): one JSON request to the API and the listeners
 * that its reply goes to. */
package requests;

import android.util.Log;

import org.json.JSONObject;

import app.api.ApiErrorListener;
import app.api.ApiSuccessListener;

public final class NetworkRequest {
    public final Object lock = new Object();
    public boolean responseDelivered;
    public final String url;
    public final JSONObject body;
    public final String token;
    public final ApiSuccessListener successListener;
    public final ApiErrorListener errorListener;

    public NetworkRequest(String url, JSONObject body, String token,
                          ApiSuccessListener successListener, ApiErrorListener errorListener) {
        this.url = url;
        this.body = body;
        this.token = token;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    public void addMarker(String tag) {
        Log.d("NetworkRequest", tag + " " + body.optString("accion"));
    }
}

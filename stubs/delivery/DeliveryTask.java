/* Stand-in for the HTTP request library (outside code): hands a reply to the request's listeners, the
 * JSON body of a 2xx reply to the success listener, anything else (no reply included) as an ApiError. */
package delivery;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import actions.PostDeliveryAction;
import app.api.ApiError;
import requests.NetworkRequest;

public final class DeliveryTask implements Runnable {
    private final NetworkRequest request;
    private final NetworkResponse response;
    private final PostDeliveryAction action;

    public DeliveryTask(NetworkRequest request, NetworkResponse response, PostDeliveryAction action, int kind) {
        this.request = request;
        this.response = response;
        this.action = action;
    }

    @Override
    public void run() {
        JSONObject json = null;
        if (response != null && response.statusCode >= 200 && response.statusCode < 300) {
            try {
                json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                json = null;
            }
        }
        if (json != null) {
            request.successListener.onSuccess(json);
        } else {
            request.errorListener.onError(new ApiError(response));
        }
        if (action != null) action.run();
    }
}

/*
 * Success callback for ApiClient.post, given the reply's JSON body.
 */
package app.api;

import org.json.JSONObject;

/**
 * Recibe la respuesta JSON de una peticion correcta.
 */
public interface ApiSuccessListener {
    void onSuccess(JSONObject response);
}

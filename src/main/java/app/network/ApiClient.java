/*
 * Sends JSON API calls. post builds a NetworkRequest from the api_url resource, the body, the
 * token and both listeners. It then runs send on a new thread and passes the request with its
 * response to TaskWrapper on a main-looper Handler for delivery. send performs one blocking HTTP
 * POST and returns the status with the raw body.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.api.ApiErrorListener;
import app.api.ApiSuccessListener;
import app.location.TaskWrapper;
import com.example.sisytecprototipouno.R;
import delivery.NetworkResponse;
import requests.NetworkRequest;

/**
 * Cliente de la API JSON: envia {@code {accion, data}} por POST a {@code api_url} en un hilo aparte
 * y entrega la respuesta a los listeners en el hilo principal.
 */
public final class ApiClient {

    private ApiClient() {
    }

    public static void post(Context context, JSONObject body, String token,
                            ApiSuccessListener onSuccess, ApiErrorListener onError) {
        NetworkRequest request = new NetworkRequest(context.getString(R.string.api_url), body, token, onSuccess, onError);
        new Thread(() -> {
            NetworkResponse response = null;
            try {
                response = send(request);
            } catch (IOException e) {
                // A network failure is logged and leaves response null, which ApiError reports as
                // no reply.
                Log.e("ApiClient", "Sin respuesta de " + request.url, e);
            }
            // Always reached, so every call gets exactly one delivery, with a null response when
            // sending failed.
            new TaskWrapper(new Handler(Looper.getMainLooper())).deliverResponse(request, response, null);
        }, "ApiClient").start();
    }

    private static NetworkResponse send(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Allows 10 s to connect and 15 s to read. A timeout throws an IOException, which post
            // handles.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Login posts with a null token, so its request carries no Authorization header.
            if (request.token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + request.token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For status 400 and above the body is on the error stream, which can be null. In that
            // case data stays empty, so a 500 with no body gives an empty array.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    data = stream.readAllBytes();
                }
            }
            return new NetworkResponse(status, data);
        } finally {
            // Releases the connection both on success and on any exception.
            connection.disconnect();
        }
    }
}

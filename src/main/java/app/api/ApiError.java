/*
 * Wraps a failed API call. The message reads "Sin respuesta" when there was no response, or "HTTP"
 * plus the status code when there was one, for example "HTTP 500".
 */
package app.api;

import delivery.NetworkResponse;

/**
 * Error de una peticion a la API. {@code networkResponse} es null cuando no llego respuesta.
 */
public class ApiError extends Exception {
    public final NetworkResponse networkResponse;

    public ApiError(NetworkResponse networkResponse) {
        super(networkResponse == null ? "Sin respuesta" : "HTTP " + networkResponse.statusCode);
        this.networkResponse = networkResponse;
    }
}

/*
 * Failure callback for ApiClient.post; AuthActivity reads a null networkResponse as no connection.
 */
package app.api;

/**
 * Recibe el error de una peticion fallida.
 */
public interface ApiErrorListener {
    void onError(ApiError error);
}

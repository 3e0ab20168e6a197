/*
 * Finishes a clock-out once the open entry's id is known. The status reply supplies that id, which
 * is stored on HomeFragment before clockOut runs with the coordinates saved here.
 */
package app.callback;

import android.util.Log;

import org.json.JSONObject;

import app.api.ApiSuccessListener;
import app.home.HomeFragment;

/**
 * Respuesta de ch.estado pedida para recuperar el id del fichaje abierto antes de una salida: lleva
 * las coordenadas de la salida hasta que se conoce el id y entonces envia ch.salida.
 */
public final class CoordinatesCallback implements ApiSuccessListener {
    public final HomeFragment fragment;
    public final Double latitude;
    public final Double longitude;
    public final int kind;

    public CoordinatesCallback(HomeFragment fragment, Double latitude, Double longitude, int kind) {
        this.fragment = fragment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.kind = kind;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The reply can arrive after the fragment has been detached, and touching it then would
        // fail.
        if (!fragment.isAdded()) return;
        JSONObject data = response.optJSONObject("data");
        // For example, {"fichado":true,"id":37} gives 37, while a missing data object, fichado
        // false or a missing id all give -1.
        int id = data != null && data.optBoolean("fichado", false) ? data.optInt("id", -1) : -1;
        if (id <= 0) {
            // No hay fichaje abierto: la salida no tiene sentido y se sincroniza la pantalla.
            Log.w("HomeFragment", "ch.estado sin fichaje abierto; no se envia ch.salida");
            fragment.refreshStatus();
            return;
        }
        // Stored before clockOut is called, because the exit is sent only once the id is known.
        fragment.openEntryId = id;
        fragment.clockOut(latitude, longitude);
    }
}

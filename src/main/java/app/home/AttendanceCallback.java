/*
 * Handles the replies of the attendance screen for a HomeFragment: the location permission answer,
 * the success and error responses of the status, entry and exit calls, and a location failure.
 * Each path writes its outcome into fragment state (currentStatus, openEntryId, entryTimeView,
 * exitTimeView) and then calls back into the fragment to redraw or re-fetch. Each instance is
 * built with a kind code, and onSuccess and onError read that code with their own mappings. After
 * an entry or exit succeeds, refreshStatus is called so that a status reply brings the screen back
 * in line with server values.
 */
package app.home;

import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import app.api.ApiError;
import app.api.ApiErrorListener;
import app.api.ApiSuccessListener;
import tasks.FailureListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single class serves as the permission result, API response, API error and location failure
 * callback. The meaning of kind differs per method. In onSuccess, 3 is status, 5 is entry and any
 * other value is exit. In onError, 0 is exit, 1 and 4 are status, and any other value is entry.
 */
public final class AttendanceCallback implements ApiSuccessListener, ActivityResultCallback, ApiErrorListener, FailureListener {
    /**
     * Per-method action code, mapped as the class comment says for onSuccess and onError;
     * onActivityResult and onFailure ignore it.
     */
    public final int kind;
    public final HomeFragment fragment;

    public AttendanceCallback(HomeFragment homeFragment, int kind) {
        this.kind = kind;
        this.fragment = homeFragment;
    }

    @Override
    public void onActivityResult(Object obj) {
        // The pending clock type is read and cleared before branching, so a denied or repeated
        // answer can never reuse a stale value.
        Boolean granted = (Boolean) obj;
        HomeFragment homeFragment = this.fragment;
        String pending = homeFragment.pendingClockType;
        homeFragment.pendingClockType = null;
        // Permission denied, or no clock type was stashed: the fragment shows its
        // location-required state and nothing is sent.
        if (!granted.booleanValue() || pending == null) {
            homeFragment.showLocationRequired();
            return;
        }
        homeFragment.requestLocation(pending);
    }

    @Override
    public void onSuccess(JSONObject jSONObject) {
        HomeFragment homeFragment = this.fragment;
        switch (this.kind) {
            case 3:
                Log.d("HomeFragment", "ch.estado OK: " + jSONObject.toString());
                // The UI is only touched when isAdded() is true. Otherwise the response is just logged.
                if (homeFragment.isAdded()) {
                    try {
                        JSONObject data = jSONObject.getJSONObject("data");
                        // Missing fields fall back to not clocked in and zero hours.
                        boolean clockedIn = data.optBoolean("fichado", false);
                        double hoursToday = data.optDouble("horas_hoy", 0.0d);
                        // "Dentro" and "Fuera" are the exact strings AttendanceClickListener
                        // compares against to choose between Salida and Entrada.
                        homeFragment.currentStatus = clockedIn ? "Dentro" : "Fuera";
                        homeFragment.updateStatusUi();
                        // Re-enables the action with no message, which undoes an earlier offline
                        // disable.
                        homeFragment.setActionEnabled(null, true);
                        if (clockedIn) {
                            String entry = data.optString("ent", "");
                            homeFragment.entryTimeView.setText(HomeFragment.extractTime(entry));
                            // The open entry's id is kept; -1 marks that no entry is open, and it
                            // is also the value used when the id field is absent.
                            homeFragment.openEntryId = data.optInt("id", -1);
                        } else {
                            homeFragment.entryTimeView.setText("--:--");
                            homeFragment.openEntryId = -1;
                        }
                        // Hours become whole minutes, with negatives clamped to zero: 7.5 gives
                        // 450 and "7h 30m", 1.999 gives 119.94 rounded to 120 and "2h 0m", and -1
                        // gives "0h 0m".
                        int minutes = (int) Math.round((hoursToday < 0.0d ? 0.0d : hoursToday) * 60.0d);
                        homeFragment.exitTimeView.setText(minutes / 60 + "h " + minutes % 60 + "m");
                    } catch (JSONException e) {
                        Log.e("HomeFragment", "Respuesta ch.estado malformada", e);
                    }
                }
                return;
            case 5:
                Log.d("HomeFragment", "ch.entrada OK: " + jSONObject.toString());
                if (homeFragment.isAdded()) {
                    try {
                        JSONObject data = jSONObject.getJSONObject("data");
                        homeFragment.openEntryId = data.optInt("id", -1);
                        String entry = data.optString("ent", "");
                        homeFragment.currentStatus = "Dentro";
                        homeFragment.updateStatusUi();
                        homeFragment.entryTimeView.setText(HomeFragment.extractTime(entry));
                        Toast.makeText(homeFragment.requireContext(), "Entrada registrada a las " + HomeFragment.extractTime(entry), Toast.LENGTH_SHORT).show();
                        // The server status is re-fetched after the local update, and also from
                        // the catch below, so the screen resyncs even when the reply is malformed.
                        homeFragment.refreshStatus();
                    } catch (JSONException e) {
                        Log.e("HomeFragment", "Respuesta ch.entrada malformada", e);
                        homeFragment.refreshStatus();
                    }
                }
                return;
            default:
                Log.d("HomeFragment", "ch.salida OK: " + jSONObject.toString());
                if (homeFragment.isAdded()) {
                    try {
                        String exit = jSONObject.getJSONObject("data").optString("sal", "");
                        homeFragment.openEntryId = -1;
                        homeFragment.currentStatus = "Fuera";
                        homeFragment.updateStatusUi();
                        homeFragment.entryTimeView.setText("--:--");
                        Toast.makeText(homeFragment.requireContext(), "Salida registrada a las " + HomeFragment.extractTime(exit), Toast.LENGTH_SHORT).show();
                        homeFragment.refreshStatus();
                    } catch (Exception e) {
                        Log.e("HomeFragment", "Respuesta ch.salida malformada", e);
                        homeFragment.refreshStatus();
                    }
                }
                return;
        }
    }

    @Override
    public void onError(ApiError apiError) {
        HomeFragment homeFragment = this.fragment;
        switch (this.kind) {
            case 0:
                homeFragment.onClockError(apiError, "Salida");
                return;
            case 1:
                homeFragment.onStatusError(apiError);
                return;
            case 4:
                // Only kind 4 logs the error before handing it to the fragment; kind 1 forwards it
                // without logging.
                Log.e("HomeFragment", "ch.estado error: " + apiError.toString());
                homeFragment.onStatusError(apiError);
                return;
            default:
                homeFragment.onClockError(apiError, "Entrada");
                return;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        Log.e("Geo", "Error al obtener ubicación (cht=2)", exc);
        this.fragment.showLocationRequired();
    }
}

/*
 * Runs the home screen: onCreateView binds the views, creates the session store and location
 * helper, and wires the button listeners and the permission launcher. onResume then fills in the
 * initials, name, greeting and date, and either disables the action button when offline or asks
 * the server for the current state through refreshStatus. Clock-in is sent as ch.entrada from
 * performClock. Clock-out in clockOut needs openEntryId, and when that id is unknown it first
 * sends ch.estado to get it back. Every request carries the session token and ANDROID_ID as
 * device_id, and a missing token leads to logoutExpiredSession, while onClockError and
 * onStatusError turn the server's "error" code into a toast, a status refresh or a logout.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiError;
import app.callback.CoordinatesCallback;
import app.client.ClientOptionsHolder;
import app.client.ClientSettings;
import app.concurrent.MainThreadExecutor;
import app.location.LocationHelper;
import app.network.ApiClient;
import app.session.SessionStore;

import tasks.ActivityListenerRegistry;
import tasks.ListenerQueue;
import tasks.SuccessListener;
import tasks.Task;
import tasks.TaskExecutors;
import tasks.TaskListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.AuthActivity;

/**
 * Pantalla principal con layout {@code fragment_home}.
 *
 * <p>Muestra el saludo, la fecha y el estado de la jornada, y gestiona los
 * botones de fichaje Entrada / Salida contra la API de fichajes
 * ({@code ch.estado}, {@code ch.entrada}, {@code ch.salida}). Cada peticion
 * lleva el token de sesion y el {@code device_id} del dispositivo.</p>
 *
 * <h3>Mapeo de errores &rarr; UI</h3>
 * <table border="1">
 *   <tr><th>Error</th><th>Causa</th><th>Accion UI</th></tr>
 *   <tr><td>ERCH002</td><td>Ubicacion requerida</td><td>Toast indicando ubicacion obligatoria</td></tr>
 *   <tr><td>ERCH003</td><td>Ya existe entrada abierta</td><td>Refrescar estado</td></tr>
 *   <tr><td>ERCH004</td><td>El fichaje ya no esta abierto</td><td>Refrescar estado</td></tr>
 *   <tr><td>ERT540/541</td><td>Sesion caducada</td><td>Logout y volver a Login</td></tr>
 *   <tr><td>ERCH001</td><td>device_id no enviado</td><td>Log + mensaje</td></tr>
 * </table>
 */
public class HomeFragment extends Fragment {

    private static final String LOG_TAG = "HomeFragment";

    /**
     * Locale usado para formatear la fecha de cabecera.
     */
    public final Locale spanishLocale = new Locale("es", "ES");

    /**
     * Vistas del layout XML.
     */
    public TextView initialsView;
    public TextView greetingView;
    public TextView nameView;
    public TextView dateView;

    public View statusCircleView;
    public LinearLayout clockButton;

    public TextView statusView;
    public View statusDetailView;

    /**
     * The button's enabled state, alpha and disabled label come from setActionEnabled, while its
     * background, icon and label follow currentStatus in updateStatusUi.
     */
    public LinearLayout actionButton;
    public View actionButtonBackground;
    public ImageView actionIconView;
    public TextView actionLabelView;

    /**
     * onStatusError resets these two views to "--:--" and "--" when the state cannot be
     * synchronised.
     */
    public TextView entryTimeView;
    public TextView exitTimeView;
    public TextView historyButton;

    /**
     * Estado actual de la jornada ("Dentro" | "Fuera"). Empieza en "Fuera".
     */
    public String currentStatus = "Fuera";

    /**
     * Extrae "HH:mm" de un timestamp "yyyy-MM-dd HH:mm...".
     * Devuelve el placeholder "--:--" si no tiene ese formato.
     */
    public static String extractTime(String isoTime) {
        // Null or empty input returns the placeholder before any charAt call, so short input never
        // throws.
        if (isoTime == null || isoTime.isEmpty()) return "--:--";
        // The input needs at least 16 characters and a space at index 10, which separates date and
        // time. Characters 11 to 15 are then the HH:mm part: a 19-character "yyyy-MM-dd HH:mm:ss"
        // value yields its HH:mm, while a 10-character date alone, or a value with 'T' at index
        // 10, yields "--:--".
        int space = isoTime.length() >= 16 && isoTime.charAt(10) == ' ' ? 11 : -1;
        return space > 0 ? isoTime.substring(11, 16) : "--:--";
    }

    /**
     * Cliente de ubicacion usado para obtener las coordenadas al fichar.
     */
    public LocationHelper locationHelper;

    // Lanzador registrado con registerForActivityResult en onCreateView.
    public ActivityResultLauncher<String> permissionLauncher;

    public String pendingClockType = null;

    /**
     * Id del fichaje de entrada abierto. Necesario para {@code ch.salida}
     * (campo {@code idr}); -1 si no se conoce.
     */
    public int openEntryId = -1;

    /**
     * All views are looked up here, so every other method assumes onCreateView has already run.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        initialsView = root.findViewById(R.id.initialsView);
        greetingView = root.findViewById(R.id.greetingView);
        nameView = root.findViewById(R.id.nameView);
        statusDetailView = root.findViewById(R.id.statusDetailView);

        clockButton = root.findViewById(R.id.clockButton);
        statusCircleView = root.findViewById(R.id.statusCircleView);
        statusView = root.findViewById(R.id.statusView);
        dateView = root.findViewById(R.id.dateView);

        actionLabelView = root.findViewById(R.id.actionLabelView);
        actionIconView = root.findViewById(R.id.actionIconView);
        actionButton = root.findViewById(R.id.actionButton);
        actionButtonBackground = root.findViewById(R.id.actionButtonBackground);

        entryTimeView = root.findViewById(R.id.entryTimeView);
        exitTimeView = root.findViewById(R.id.exitTimeView);
        historyButton = root.findViewById(R.id.historyButton);

        Context context = requireContext();
        // The session is created here, before onResume reads preferences from it and before any
        // request asks it for the token.
        session = new SessionStore(context, 6);
        FragmentActivity activity = requireActivity();
        locationHelper = new LocationHelper(
                activity,
                activity,
                LocationHelper.API,
                ClientOptionsHolder.NONE,
                ClientSettings.DEFAULT
        );

        // The same listener class serves both buttons; they are told apart by the int passed in.
        actionButton.setOnClickListener(new AttendanceClickListener(this, 0));

        historyButton.setOnClickListener(new AttendanceClickListener(this, 1));

        // The launcher is registered during view creation, while the fragment is still before
        // STARTED, as the Activity Result API requires.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new AttendanceCallback(this, 2)
        );

        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A missing name falls back to "Usuario", so a stored session without a name shows initial
        // "U".
        String nombre = session.preferences.getString("userName", "Usuario");
        String apellido = session.preferences.getString("userApellido", "");

        // Iniciales
        StringBuilder ini = new StringBuilder();
        // Each part is trimmed before its first letter is taken, so "  ana" with surname "pérez"
        // gives "AP".
        if (nombre != null && !nombre.trim().isEmpty()) {
            ini.append(Character.toUpperCase(nombre.trim().charAt(0)));
        }
        if (apellido != null && !apellido.trim().isEmpty()) {
            ini.append(Character.toUpperCase(apellido.trim().charAt(0)));
        }
        // "?" is shown only when both name and surname are null or blank.
        if (ini.length() == 0) ini.append("?");
        initialsView.setText(ini.toString());

        // trim drops the joining space when either part is empty, so "Ana" with no surname shows
        // "Ana", and an all-empty result falls back to "Usuario".
        String fullName = ((nombre != null ? nombre : "") + " "
                + (apellido != null ? apellido : "")).trim();
        nameView.setText(fullName.isEmpty() ? "Usuario" : fullName);

        // Saludo segun la hora del dia
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;
        // The bounds give 06:00–12:59 for morning, 13:00–20:59 for afternoon, and both 21:00–23:59
        // and 00:00–05:59 for night.
        if (hour >= 6 && hour < 13) {
            greeting = "Buenos d\u00edas,";
        } else if (hour >= 13 && hour < 21) {
            greeting = "Buenas tardes,";
        } else {
            greeting = "Buenas noches,";
        }
        greetingView.setText(greeting);

        // Fecha con la primera letra en mayuscula
        String dateStr = new SimpleDateFormat("EEEE, d 'De' MMMM", spanishLocale).format(new Date());
        // The Spanish weekday is formatted in lowercase, so only the first character is raised,
        // e.g. "lunes" becomes "Lunes"; the month name stays lowercase.
        if (!dateStr.isEmpty()) {
            dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        }
        dateView.setText(dateStr);

        // Sin red el boton queda deshabilitado; con red se consulta el estado.
        if (!isNetworkAvailable()) {
            setActionEnabled(getString(R.string.status_unavailable), false);
        } else {
            // The button is disabled with the syncing label before refreshStatus, so it cannot be
            // tapped while the state is still unknown.
            setActionEnabled(getString(R.string.status_syncing), false);
            refreshStatus();
        }
    }

    /**
     * Actualiza el anillo, el circulo, el texto de estado y el boton segun
     * el estado actual.
     */
    public final void updateStatusUi() {
        // Calling equals on the literal means a null or unknown currentStatus is styled as
        // outside.
        boolean isInside = "Dentro".equals(currentStatus);

        if (isInside) {
            clockButton.setBackgroundResource(R.drawable.bg_ring_entrada);
            statusCircleView.setBackgroundResource(R.drawable.bg_circle_inside);
            statusView.setText(R.string.status_inside);
            statusView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cyan_teal));
            statusDetailView.setVisibility(View.VISIBLE);
        } else {
            clockButton.setBackgroundResource(R.drawable.bg_ring_salida);
            statusCircleView.setBackgroundResource(R.drawable.bg_circle_outside);
            statusView.setText(R.string.status_outside);
            statusView.setTextColor(ContextCompat.getColor(requireContext(), R.color.error));
            statusDetailView.setVisibility(View.GONE);
        }

        // The button offers the opposite of the current state: inside shows clock-out, outside
        // shows clock-in.
        if (isInside) {
            actionButton.setBackgroundResource(R.drawable.bg_btn_salida);
            actionButtonBackground.setBackgroundResource(R.drawable.bg_btn_salida_drawable);

            actionIconView.setImageResource(R.drawable.ic_exit);
            actionLabelView.setText(R.string.action_clock_out);
        } else {
            actionButton.setBackgroundResource(R.drawable.bg_btn_entrada);
            actionButtonBackground.setBackgroundResource(R.drawable.bg_btn_entrada_drawable);

            actionIconView.setImageResource(R.drawable.ic_enter);
            actionLabelView.setText(R.string.action_clock_in);
        }
    }

    /**
     * Avisa al usuario de que no se puede fichar sin ubicacion.
     */
    public final void showLocationRequired() {
        // This is also reached from asynchronous callbacks, and requireContext throws once the
        // fragment is detached, so a detached fragment shows nothing.
        if (!isAdded()) return;
        Toast.makeText(requireContext(),
                "No se puede fichar sin ubicaci\u00f3n. Act\u00edvala en Ajustes.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Envia ch.entrada, o delega en {@link #clockOut} para la salida.
     * Si no hay coordenadas se envia sin lat/lon.
     *
     * @param action     "Entrada" o "Salida".
     * @param latitud    latitud, o null.
     * @param longitud   longitud, o null.
     */
    public final void performClock(String action, Double latitud, Double longitud) {
        // Any action other than exactly "Entrada", including null, is routed to clockOut.
        if ("Entrada".equals(action)) {
            String token = session.getToken();
            String deviceId = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // No request is sent without a token; the user is logged out instead.
            if (token == null || token.isEmpty()) {
                logoutExpiredSession();
                return;
            }

            JSONObject body;
            try {
                body = new JSONObject();
                body.put("accion", "ch.entrada");
                JSONObject data = new JSONObject();
                data.put("token", token);
                data.put("device_id", deviceId);
                // Coordinates are added only as a pair. A lone latitude or longitude is dropped,
                // and the request is sent without location.
                if (latitud != null && longitud != null) {
                    data.put("lat", latitud);
                    data.put("lon", longitud);
                }
                body.put("data", data);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error construyendo body ch.entrada", e);
                return;
            }

            ApiClient.post(
                    requireContext(),
                    body,
                    token,
                    new AttendanceCallback(this, 5),
                    new AttendanceCallback(this, 6)
            );
        } else {
            clockOut(latitud, longitud);
        }
    }

    /**
     * Borra la sesion local y vuelve a la pantalla de login.
     */
    public final void logoutExpiredSession() {
        // This method is also reached from asynchronous callbacks, so it does nothing once the
        // fragment is detached.
        if (!isAdded()) return;
        Toast.makeText(requireContext(),
                "Tu sesi\u00f3n ha caducado. Vuelve a iniciar sesi\u00f3n.",
                Toast.LENGTH_LONG).show();

        SharedPreferences.Editor et = session.editor;
        // clear removes every key in the session preferences, including the name fields read by
        // onResume, and apply writes them asynchronously.
        et.clear();
        et.apply();

        Intent intent = new Intent(requireActivity(), AuthActivity.class);
        // NEW_TASK plus CLEAR_TASK makes the login screen the root of a fresh task, so Back cannot
        // return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Comprueba si hay una red activa con internet validado.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) requireContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network both count as offline.
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                // Both capabilities are required. A network that is connected but not validated,
                // such as one behind a captive portal, counts as unavailable.
                return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    /**
     * Envia ch.salida. Si no se conoce el fichaje abierto, primero lo
     * recupera con ch.estado.
     */
    public final void clockOut(Double latitud, Double longitud) {
        // Zero and any negative id count as unknown, not only the -1 default.
        if (openEntryId <= 0) {
            Log.w(LOG_TAG, "ch.salida llamado sin fichajeIdAbierto; recuperando con ch.estado");
            String token = session.getToken();
            String deviceId = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (token == null || token.isEmpty()) {
                logoutExpiredSession();
                return;
            }
            JSONObject bodyE;
            try {
                bodyE = new JSONObject();
                bodyE.put("accion", "ch.estado");
                JSONObject dataE = new JSONObject();
                dataE.put("token", token);
                dataE.put("device_id", deviceId);
                bodyE.put("data", dataE);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error construyendo body ch.estado (recuperar id)", e);
                return;
            }
            // The coordinates travel inside CoordinatesCallback, so they are still available once
            // the state reply arrives. This branch returns without sending ch.salida.
            ApiClient.post(
                    requireContext(),
                    bodyE,
                    token,
                    new CoordinatesCallback(this, latitud, longitud, 1),
                    new AttendanceCallback(this, 1)
            );
            return;
        }

        String token = session.getToken();
        String deviceId = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (token == null || token.isEmpty()) {
            logoutExpiredSession();
            return;
        }
        // The id is read once, so the request carries the value openEntryId had when the body was
        // built.
        final int idr = openEntryId;

        JSONObject body;
        try {
            body = new JSONObject();
            body.put("accion", "ch.salida");
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("device_id", deviceId);
            data.put("idr", idr);
            if (latitud != null && longitud != null) {
                data.put("lat", latitud);
                data.put("lon", longitud);
            }
            body.put("data", data);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error construyendo body ch.salida", e);
            return;
        }

        ApiClient.post(
                requireContext(),
                body,
                token,
                new AttendanceCallback(this, 8),
                new AttendanceCallback(this, 0)
        );
    }

    /**
     * Traduce el codigo de error de un fichaje fallido a un mensaje o accion.
     */
    public final void onClockError(ApiError error, String action) {
        if (!isAdded()) return;

        // The code is -1 when the error carries no HTTP response, for example a network failure.
        int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        String ert = null;
        // A missing body, a body that is not JSON, or a body with no "error" key leaves ert null,
        // and that case gets the generic connection toast below.
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                String raw = new String(error.networkResponse.data, "utf-8");
                JSONObject json = new JSONObject(raw);
                ert = json.optString("error", null);
                Log.e(LOG_TAG, "Fichaje " + action + " http=" + code + " body=" + raw);
            }
        } catch (Exception e) {
        	/* Ignorar */
        }

        if (ert == null) {
            Toast.makeText(requireContext(),
                    "Error de conexi\u00f3n al fichar.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        switch (ert) {
            case "ERCH002":
                // La cuenta exige ubicacion para fichar.
                Toast.makeText(requireContext(),
                        "Tu cuenta exige ubicaci\u00f3n para fichar. Act\u00edvala e int\u00e9ntalo de nuevo.",
                        Toast.LENGTH_LONG).show();
                break;
            case "ERCH003":
                // Ya habia una entrada abierta: se vuelve a consultar el estado.
                Toast.makeText(requireContext(),
                        "Ya ten\u00edas una entrada abierta. Estado sincronizado.",
                        Toast.LENGTH_LONG).show();
                // The server already has an open entry, so the local state is re-read to match it.
                refreshStatus();
                break;
            case "ERCH004":
                // El fichaje ya no esta abierto: se invalida el id y se consulta el estado.
                Toast.makeText(requireContext(),
                        "Ese fichaje ya no est\u00e1 abierto. Estado sincronizado.",
                        Toast.LENGTH_LONG).show();
                // Resetting the id makes the next clockOut go through the ch.estado lookup instead
                // of reusing the stale id.
                openEntryId = -1;
                refreshStatus();
                break;
            case "ERT540":
            case "ERT541":
                // Sesion caducada: vuelta al login.
                logoutExpiredSession();
                break;
            case "ERCH001":
                // device_id no enviado.
                Log.e(LOG_TAG, "BUG: device_id no enviado en " + action);
                Toast.makeText(requireContext(),
                        "Error t\u00e9cnico al fichar (" + ert + ").",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(requireContext(),
                        "Error al fichar (" + ert + ").",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Consulta el estado de fichaje en el servidor (ch.estado).
     */
    public final void refreshStatus() {
        // The token and device id are fetched on each call, so a token cleared meanwhile is caught
        // by the check below.
        String token = session.getToken();
        String deviceId = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // No hay token valido
        if (token == null || token.isEmpty()) {
            logoutExpiredSession();
            return;
        }

        JSONObject body;
        try {
            body = new JSONObject();
            body.put("accion", "ch.estado");
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("device_id", deviceId);
            body.put("data", data);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error construyendo body ch.estado", e);
            return;
        }

        ApiClient.post(
                requireContext(),
                body,
                token,
                new AttendanceCallback(this, 3),
                new AttendanceCallback(this, 4)
        );
    }

    /**
     * Maneja los errores de ch.estado: sesion caducada vuelve al login; en
     * otro caso se avisa, se deshabilita el boton y se limpian las horas.
     */
    public final void onStatusError(ApiError error) {
        // Skipped when detached, because the toasts and views below need an attached fragment.
        if (!isAdded()) return;

        int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        String ert = null;
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                String raw = new String(error.networkResponse.data, "utf-8");
                JSONObject json = new JSONObject(raw);
                ert = json.optString("error", null);
                Log.e(LOG_TAG, "ch.estado http=" + code + " body=" + raw);
            }
        } catch (Exception e) {
        	/* Ignorar */
        }

        // Session-expiry codes log out and return before the button and times are touched.
        if ("ERT540".equals(ert) || "ERT541".equals(ert)) {
            logoutExpiredSession();
            return;
        }

        if ("ERCH001".equals(ert)) {
            Log.e(LOG_TAG, "BUG: device_id no enviado en ch.estado");
            Toast.makeText(requireContext(),
                    "Error t\u00e9cnico al sincronizar (ERCH001).",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(),
                    "No se pudo sincronizar el estado.",
                    Toast.LENGTH_SHORT).show();
        }
        // Every other error leaves the button disabled with the unavailable label. The next
        // onResume with a network calls refreshStatus again.
        setActionEnabled(getString(R.string.status_unavailable), false);

        entryTimeView.setText("--:--");
        exitTimeView.setText("--");
    }

    /**
     * Pide la ubicacion para fichar. El resultado llega a
     * {@link LocationCallback} y los fallos a {@link AttendanceCallback}.
     */
    public final void requestLocation(String action) {
        try {
            // Getting the location can throw SecurityException when the permission is missing,
            // which the catch below turns into the location-required toast.
            Task task = locationHelper.getCurrentLocation();
            FragmentActivity activity = requireActivity();
            LocationCallback successListener = new LocationCallback(this, action, 2);
            ListenerQueue listenerQueue = task.listeners;
            MainThreadExecutor executor = TaskExecutors.MAIN_THREAD;
            // The success listener runs on the main-thread executor, so it can update views
            // directly.
            TaskListener onSuccess = new TaskListener(executor, (SuccessListener) successListener);
            listenerQueue.add(onSuccess);
            // Each listener is added to the task's queue and also registered against the hosting
            // activity; flushIfComplete is called after each add.
            ActivityListenerRegistry.forActivity(activity).register(onSuccess);
            task.flushIfComplete();

            FragmentActivity failureActivity = requireActivity();
            // The failure path uses the same queue, executor and activity registration as the
            // success path.
            AttendanceCallback failureListener = new AttendanceCallback(this, 7);
            TaskListener onFailure = new TaskListener(executor, failureListener);
            listenerQueue.add(onFailure);
            ActivityListenerRegistry.forActivity(failureActivity).register(onFailure);
            task.flushIfComplete();
        } catch (SecurityException e) {
            Log.e("Geo", "Error de seguridad (cht=2)", e);
            showLocationRequired();
        }
    }

    /**
     * Habilita o deshabilita el boton de fichaje; al deshabilitarlo muestra
     * el texto indicado.
     */
    public final void setActionEnabled(String label, boolean enabled) {
        actionButton.setEnabled(enabled);
        // A disabled button is shown at half opacity, and an enabled one at full opacity.
        actionButton.setAlpha(enabled ? 1f : 0.5f);
        // A label and the clock-in icon are applied only when disabling. Enabling changes only the
        // enabled state and alpha.
        if (!enabled && label != null) {
            actionLabelView.setText(label);
            actionIconView.setImageResource(R.drawable.ic_enter);
        }
    }

    /**
     * Assigned in onCreateView; onResume, the requests and logoutExpiredSession all read it.
     */
    public SessionStore session;
}

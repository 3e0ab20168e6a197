/*
 * Lists the user's permissions and sends new ones. onResume calls loadPermissions, which posts
 * permisos.list through ApiClient, and showPermissions then rebuilds both items and the row views
 * from the reply. Each row, or the add button, opens DateTimePickerFragment with that item (or
 * null) and a PermissionDialogListener pointing back here. savePermission posts permisos.set and
 * reloads the list on success. Every body comes from request(), which adds the session token and
 * the device's ANDROID_ID. Every callback checks isAdded, because replies come back on the main
 * thread after the fragment may be gone.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.example.sisytecprototipouno.R;

import api.PermissionEdit;
import app.network.ApiClient;
import app.session.SessionStore;
import model.PermissionItem;

/**
 * Pestana de permisos con layout {@code fragment_permissions}: lista los permisos del usuario
 * ({@code permisos.list}) y abre {@link DateTimePickerFragment} para pedir uno nuevo o ver uno.
 */
public class PermissionsFragment extends Fragment {
    private static final String LOG_TAG = "PermissionsFragment";

    public SessionStore session;
    public LinearLayout permissionList;
    /**
     * Kept in step with the rows of permissionList: showPermissions clears and refills both
     * together.
     */
    public final List<PermissionItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permissions, container, false);
        permissionList = root.findViewById(R.id.permissionList);
        root.findViewById(R.id.addPermissionButton).setOnClickListener(view -> openDialog(null));
        session = new SessionStore(requireContext(), 6);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, including the first one, so there is no separate initial load.
        loadPermissions();
    }

    public final void loadPermissions() {
        String token = session.getToken();
        // The body is built before the null check. With a null token nothing is sent, the list
        // stays as it was and no message is shown.
        JSONObject body = request("permisos.list", token, requireContext());
        if (token == null || body == null) return;
        ApiClient.post(requireContext(), body, token, this::showPermissions, error -> {
            if (isAdded()) Toast.makeText(requireContext(), R.string.msg_permissions_error, Toast.LENGTH_SHORT).show();
        });
    }

    public final void showPermissions(JSONObject response) {
        if (!isAdded()) return;
        // Clearing first means a repeated load replaces the rows instead of appending a second
        // copy.
        items.clear();
        permissionList.removeAllViews();
        JSONArray list = response.optJSONArray("data");
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm", DateTimePickerFragment.SPAIN_LOCALE);
        String[] statuses = getResources().getStringArray(R.array.permission_status);
        // A missing data array leaves the list empty.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            JSONObject editJson = json.optJSONObject("edicion");
            // The pending edit is read only when an edicion object is present; otherwise item.edit
            // is null.
            PermissionEdit edit = editJson == null ? null : new PermissionEdit(date(editJson, "inicio"),
                    date(editJson, "fin"), editJson.optString("notas", null), editJson.optBoolean("abierto", false));
            PermissionItem item = new PermissionItem(json.optLong("id"), json.optInt("estado"),
                    date(json, "inicio"), date(json, "fin"), json.optString("notas", null), edit);
            items.add(item);

            TextView row = new TextView(requireContext());
            row.setPadding(0, 24, 0, 24);
            // Each row reads start → end · status. A missing or unparseable date shows "--", and a
            // status outside the permission_status array shows as its number, so 7 with three
            // labels shows "7".
            row.setText((item.start != null ? shown.format(item.start) : "--") + " \u2192 "
                    + (item.end != null ? shown.format(item.end) : "--") + "  \u00b7  "
                    + (item.status >= 0 && item.status < statuses.length ? statuses[item.status] : String.valueOf(item.status)));
            // Captures this item, so tapping the row opens the dialog on it.
            row.setOnClickListener(view -> openDialog(item));
            permissionList.addView(row);
        }
    }

    /**
     * A null item opens the dialog for a new permission; a list item opens it on that permission.
     */
    public final void openDialog(PermissionItem item) {
        DateTimePickerFragment dialog = new DateTimePickerFragment();
        dialog.selection = item;
        dialog.listener = new PermissionDialogListener(this);
        dialog.show(getParentFragmentManager(), "permission_dialog");
    }

    /**
     * Envia permisos.set (sin id, un permiso nuevo) y recarga la lista.
     */
    public static void savePermission(PermissionsFragment host, Long id, String startDate, String startTime,
                                      String endDate, String endTime, String notes, boolean openEnded) {
        // The method is static and takes the host so the dialog can call it. The host must still
        // be attached here, because requireContext throws otherwise.
        String token = host.session.getToken();
        JSONObject body = request("permisos.set", token, host.requireContext());
        if (token == null || body == null) return;
        try {
            JSONObject data = body.getJSONObject("data");
            // org.json's put removes a key on null, so a null id or null notes leaves that key
            // out, and a new permission is sent without an id.
            data.put("id", id);
            data.put("fecha_inicio", startDate);
            data.put("hora_inicio", startTime);
            data.put("fecha_fin", endDate);
            data.put("hora_fin", endTime);
            data.put("notas", notes);
            data.put("abierto", openEnded);
        } catch (JSONException e) {
            // If building the body fails, nothing is sent and the user sees no message.
            Log.e(LOG_TAG, "Error construyendo body permisos.set", e);
            return;
        }
        ApiClient.post(host.requireContext(), body, token, response -> {
            // The reply may arrive after the fragment is detached; in that case neither the toast
            // nor the reload runs.
            if (!host.isAdded()) return;
            Toast.makeText(host.requireContext(), R.string.msg_permission_saved, Toast.LENGTH_SHORT).show();
            // Reloads so the saved permission appears in the list.
            host.loadPermissions();
        }, error -> {
            if (host.isAdded()) Toast.makeText(host.requireContext(), R.string.msg_permission_error, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds the shared {accion, data} envelope, and callers add their own fields to data. Returns
     * null only when building the JSON fails.
     */
    private static JSONObject request(String action, String token, Context context) {
        try {
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            return new JSONObject().put("accion", action).put("data", data);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error construyendo body " + action, e);
            return null;
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" in Locale.US, so the result does not depend on the device locale.
     * An absent key, an empty value or a bad format all give null.
     */
    private static Date date(JSONObject json, String key) {
        String value = json.optString(key, "");
        try {
            return value.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}

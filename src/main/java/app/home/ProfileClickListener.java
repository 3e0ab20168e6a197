/*
 * Handles the profile screen's clicks, with the mode fixed at construction choosing the action.
 * Mode 0 logs out: it sends usuario.logout.log when a token exists, and both outcomes of that
 * request end the local session through ProfileErrorCallback. Mode 1 opens the terms URL in a
 * browser. Any other mode validates the name, surname and phone fields and then sends
 * usuario.datos.set, whose success goes to SaveProfileCallback and whose failure goes to
 * ProfileErrorCallback mode 0.
 */
package app.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.network.ApiClient;

import com.example.sisytecprototipouno.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileClickListener implements View.OnClickListener {

    /**
     * Set once in the constructor, so one instance always performs the same action.
     */
    public final int mode;
    public final ProfileFragment profileFragment;

    public ProfileClickListener(ProfileFragment profileFragment, int mode) {
        this.mode = mode;
        this.profileFragment = profileFragment;
    }

    @Override
    public final void onClick(View view) {
        int mod = mode;
        ProfileFragment fragment = this.profileFragment;
        switch (mod) {
            case 0: {
                // Lógica del botón de "Cerrar sesión"
                String token = fragment.session.getToken();
                String deviceId = Settings.Secure.getString(fragment.requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // Only a null token skips the server call and ends the session locally; an empty
                // token is still sent.
                if (token == null) {
                    fragment.endLocalSession();
                } else {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("accion", "usuario.logout.log");
                        JSONObject data = new JSONObject();
                        data.put("token", token);
                        data.put("device_id", deviceId);
                        body.put("data", data);
                    } catch (JSONException e) {
                        Log.e("Profile", "Error construyendo body logout", e);
                        fragment.endLocalSession();
                        return;
                    }
                    ApiClient.post(
                            fragment.requireContext(),
                            body,
                            token,
                            new ProfileErrorCallback(fragment, 1),
                            new ProfileErrorCallback(fragment, 2)
                    );
                }
                break;
            }

            case 1: {
                // Lógica para "Términos del servicio"
                String url = fragment.getString(R.string.url_terms);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    fragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("Profile", "No hay navegador disponible para abrir " + url, e);
                    Toast.makeText(fragment.requireContext(), 
                            "No se pudo abrir el navegador.", 
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            default: {
                // Lógica del botón de "Cambios Guardados"
                boolean isValid = true;

                // Values are trimmed, so leading and trailing spaces do not count toward the
                // length limits and a blank field counts as empty.
                String nameEntry = fragment.firstNameView.getText().toString().trim();
                String lastNameEntry = fragment.lastNameView.getText().toString().trim();
                String phoneEntry = fragment.phoneView.getText().toString().trim();

                // Validaciones
                if (nameEntry.isEmpty()) {
                    fragment.firstNameView.setError("El nombre no puede estar vacío");
                    isValid = false;
                } else if (nameEntry.length() > 20) {
                    fragment.firstNameView.setError("Máximo 20 caracteres");
                    isValid = false;
                } else {
                    fragment.firstNameView.setError(null); // Borrar error si está OK
                }

	            // Los apellidos no pueden estar vacíos ni pasar de 30 caracteres.
                if (lastNameEntry.isEmpty()) {
                    fragment.lastNameView.setError("Los apellidos no pueden estar vacíos");
                    isValid = false;
                } else if (lastNameEntry.length() > 30) {
                    fragment.lastNameView.setError("Máximo 30 caracteres");
                    isValid = false;
                } else {
                    fragment.lastNameView.setError(null); // Apellidos correctos
                }

                // Phone checks run in order: empty, then longer than 20, then PHONE_PATTERN. A
                // 25-character number therefore reports the length error, not the pattern error.
                if (phoneEntry.isEmpty()) {
                    fragment.phoneView.setError("El teléfono no puede estar vacío");
                    isValid = false;
                } else if (phoneEntry.length() > 20) {
                    fragment.phoneView.setError("Máximo 20 caracteres");
                    isValid = false;
                } else if (!ProfileFragment.PHONE_PATTERN.matcher(phoneEntry).matches()) {
                    fragment.phoneView.setError("Solo se permiten números y símbolos (+, -, .)");
                    isValid = false;
                } else {
                    fragment.phoneView.setError(null); // Teléfono correcto
                }

                if (!isValid) {
                    Toast.makeText(fragment.requireContext(), "Por favor, revisa los errores en el formulario.", Toast.LENGTH_SHORT).show();
                }

                // Envío de los datos a la API.
                if (isValid) {
                    Toast.makeText(fragment.requireContext(), "Guardando datos...", Toast.LENGTH_SHORT).show();

                    // The fields are read again from the views, and these trimmed values are what
                    // SaveProfileCallback stores on success.
                    String fname2 = fragment.firstNameView.getText().toString().trim();
                    String lastname = fragment.lastNameView.getText().toString().trim();
                    String phone = fragment.phoneView.getText().toString().trim();
                    String sessionToken = fragment.session.getToken();
                    String deviceId = Settings.Secure.getString(fragment.requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                    // With no token, only a toast is shown and no request is made.
                    if (sessionToken == null) {
                        Toast.makeText(fragment.requireContext(), "Error: No hay token de sesión.", Toast.LENGTH_SHORT).show();
                    } else {
                        // El json a la api.
                        org.json.JSONObject body;
                        try {
                            body = new org.json.JSONObject();
                            body.put("accion", "usuario.datos.set");

                            org.json.JSONObject data = new org.json.JSONObject();
                            data.put("token", sessionToken);
                            data.put("device_id", deviceId);
                            data.put("nom", fname2);
                            data.put("ape", lastname);
                            data.put("mov", phone);

                            body.put("data", data);
                        } catch (org.json.JSONException e) {
                            Log.e("Profile", "Error construyendo body datos.set", e);
                            Toast.makeText(fragment.requireContext(), "Error preparando la petición.", Toast.LENGTH_SHORT).show();
                            // When the body cannot be built, the user gets a toast and no request
                            // is sent.
                            return;
                        }

                        // SaveProfileCallback updates the preferences and the screen only when the
                        // response has "ok" set to true.
                        ApiClient.post(
                                fragment.requireContext(),
                                body,
                                sessionToken,
                                new SaveProfileCallback(fragment, fname2, lastname, phone),
                                new ProfileErrorCallback(fragment, 0)
                        );
                    }
                }
                break;
            }
        }
    }
}

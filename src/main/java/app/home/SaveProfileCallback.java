package app.home;

import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONObject;

import app.api.ApiSuccessListener;

/**
 * Callback de guardado de datos en la vista "Mi Perfil".
 */
public final class SaveProfileCallback implements ApiSuccessListener {

	/**
	 * Referencia al fragment para acceder a vistas y SharedPreferences.
	 */
	public final ProfileFragment profileFragment;

	// Datos introducidos por el usuario en el formulario.
	public final String firstName;
	public final String lastName;
	public final String phone;

	/**
	 * Constructor.
	 *
	 * @param fragment  referencia al ProfileFragment que inició la petición.
	 * @param firstName nombre introducido por el usuario.
	 * @param lastName  apellidos introducidos por el usuario.
	 * @param phone     teléfono introducido por el usuario.
	 */
	public SaveProfileCallback(ProfileFragment fragment,
							   String firstName,
							   String lastName,
							   String phone) {
		this.profileFragment = fragment;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		// The guard is needed because requireContext and the views are unusable once the fragment
		// is detached.
		if (!profileFragment.isAdded()) {
			return;
		}

		// Only an explicit ok=true counts as saved; a missing "ok" is treated as a rejection.
		if (response.optBoolean("ok", false)) {
			Toast.makeText(profileFragment.requireContext(), "\u00a1Datos guardados correctamente!", Toast.LENGTH_LONG).show();

			// Actualizar SharedPreferences.
			SharedPreferences.Editor nameEditor = profileFragment.session.editor;
			nameEditor.putString("userName", firstName);
			nameEditor.apply();
			SharedPreferences.Editor lastNameEditor = profileFragment.session.editor;
			lastNameEditor.putString("userApellido", lastName);
			lastNameEditor.apply();
			SharedPreferences.Editor phoneEditor = profileFragment.session.editor;
			phoneEditor.putString("userTelefono", phone);
			phoneEditor.apply();

			// Refrescar la cara visual de "Mi Perfil".
			profileFragment.updateProfileUi(
					firstName,
					lastName,
					profileFragment.session.preferences.getString("userEmail", ""),
					profileFragment.session.preferences.getString("userEntidad", "")
			);
		} else {
			Toast.makeText(profileFragment.requireContext(), "La API rechaz\u00f3 el guardado.", Toast.LENGTH_LONG).show();
		}
	}
}

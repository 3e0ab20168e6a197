package app.home;

import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import app.api.ApiError;
import app.api.ApiErrorListener;
import app.api.ApiSuccessListener;

/**
 * Callback compartido por las peticiones de la vista "Mi Perfil".
 */
public final class ProfileErrorCallback implements ApiErrorListener, ApiSuccessListener {

	/**
	 * Modo: 0 = error al guardar datos; otro = cierre de sesión.
	 */
	public final int mode;

	/**
	 * Referencia al fragment para acceder a vistas y SharedPreferences.
	 */
	public final ProfileFragment profileFragment;

	/**
	 * Constructor.
	 *
	 * @param fragment referencia al ProfileFragment que inició la petición.
	 * @param mode     modo del callback.
	 */
	public ProfileErrorCallback(ProfileFragment fragment, int mode) {
		this.mode = mode;
		this.profileFragment = fragment;
	}

	@Override
	public void onSuccess(JSONObject response) {
		profileFragment.endLocalSession();
	}

	@Override
	public void onError(ApiError error) {
		switch (mode) {
			case 0:
				if (profileFragment.isAdded()) {
					Log.e("Profile", "Error API al guardar datos", error);
					Toast.makeText(profileFragment.requireContext(), "Error al guardar.", Toast.LENGTH_LONG).show();
				}
				return;
			// Unlike mode 0, this path calls endLocalSession without checking isAdded first.
			default:
				profileFragment.endLocalSession();
				return;
		}
	}
}

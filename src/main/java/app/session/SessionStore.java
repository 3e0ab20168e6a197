/*
 * Opens the app-private "session" preferences file. Reads go through SecurePreferences and writes
 * through one editor created up front. Writes take effect only after editor.apply().
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.SecurePreferences;

/**
 * Sesion del usuario: token y datos de perfil guardados tras el login.
 */
public final class SessionStore {
    public static final String PREFS_NAME = "session";

    public final SecurePreferences preferences;
    public final SharedPreferences.Editor editor;

    public SessionStore(Context context, int kind) {
        SharedPreferences shared = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.preferences = new SecurePreferences(shared);
        this.editor = shared.edit();
    }

    public String getToken() {
        // Returns null when no login has saved a token.
        return preferences.getString("token", null);
    }
}

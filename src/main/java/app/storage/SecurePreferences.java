/*
 * Read-only wrapper over SharedPreferences. Each getter passes straight through and returns the
 * default when the key is absent, while writes go through SessionStore.editor.
 */
package app.storage;

import android.content.SharedPreferences;

/**
 * Lectura de los datos de sesion guardados en un fichero de preferencias privado de la app.
 */
public final class SecurePreferences {
    private final SharedPreferences preferences;

    public SecurePreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
}

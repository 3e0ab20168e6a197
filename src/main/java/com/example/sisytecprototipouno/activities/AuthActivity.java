/*
 * Signs the user in and opens HomeActivity. onCreate skips the form when a non-empty token is
 * stored. Otherwise login checks the fields, posts usuario.login without a token and disables the
 * button until a reply comes. onLogin stores the token and the profile fields that ProfileFragment
 * reads, and onLoginError re-enables the button and picks the message.
 */
package com.example.sisytecprototipouno.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.sisytecprototipouno.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiError;
import app.network.ApiClient;
import app.session.SessionStore;

/**
 * Pantalla de login (usuario.login). Con un token guardado pasa directamente a HomeActivity.
 */
public class AuthActivity extends Activity {
    public SessionStore session;
    public EditText userField;
    public EditText passwordField;
    public Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this, 6);
        String token = session.getToken();
        // An empty stored token counts as signed out, the same as no token.
        if (token != null && !token.isEmpty()) {
            openHome();
            return;
        }
        // The layout is set only on this path, so the view fields stay null when going straight
        // home.
        setContentView(R.layout.activity_auth);
        userField = findViewById(R.id.userField);
        passwordField = findViewById(R.id.passwordField);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(view -> login());
    }

    public final void login() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.msg_login_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("usuario", user);
            data.put("password", password);
            data.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            body.put("accion", "usuario.login");
            body.put("data", data);
        } catch (JSONException e) {
            // If building the JSON fails, this returns quietly and the button stays enabled.
            return;
        }
        // Disabled to stop a second submit while one is in flight; onLoginError turns it back on.
        loginButton.setEnabled(false);
        ApiClient.post(this, body, null, this::onLogin, this::onLoginError);
    }

    private void onLogin(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        String token = data != null ? data.optString("token", "") : "";
        if (token.isEmpty()) {
            // A reply without a token is shown as a failed login, because a null error is not
            // treated as a no-reply case.
            onLoginError(null);
            return;
        }
        SessionStore store = session;
        store.editor.putString("token", token);
        store.editor.putString("userName", data.optString("nombre", ""));
        store.editor.putString("userApellido", data.optString("apellido", ""));
        store.editor.putString("userEmail", data.optString("email", ""));
        store.editor.putString("userEntidad", data.optString("entidad", ""));
        store.editor.putInt("userCht", data.optInt("cht", 0));
        store.editor.putString("userTelefono", data.optString("telefono", ""));
        // Applied before openHome so the next screens find the token.
        store.editor.apply();
        openHome();
    }

    private void onLoginError(ApiError error) {
        loginButton.setEnabled(true);
        // No response at all gives the connection message; an HTTP 401 or a null error gives the
        // failed-login message.
        boolean noReply = error != null && error.networkResponse == null;
        Toast.makeText(this, noReply ? R.string.msg_connection_error : R.string.msg_login_failed, Toast.LENGTH_LONG).show();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}

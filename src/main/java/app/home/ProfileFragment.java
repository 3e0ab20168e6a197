/*
 * Shows and edits the profile saved at login. onCreateView reads the names, email, entidad and
 * phone from the session preferences that AuthActivity wrote. It wires the logout, terms and save
 * buttons to ProfileClickListener instances told apart by a code. endLocalSession wipes those
 * preferences and returns to the login screen.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.regex.Pattern;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.AuthActivity;

import app.session.SessionStore;

/**
 * Vista "Mi Perfil" con layout {@code fragment_profile}: datos del usuario, guardado
 * ({@code usuario.datos.set}), cierre de sesion ({@code usuario.logout.log}) y terminos.
 */
public class ProfileFragment extends Fragment {

    /** Telefono: solo digitos y los simbolos + - . */
    public static final Pattern PHONE_PATTERN = Pattern.compile("[0-9+\\-.]+");

    public SessionStore session;
    public EditText firstNameView;
    public EditText lastNameView;
    public EditText phoneView;
    public TextView emailView;
    public TextView entidadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        firstNameView = root.findViewById(R.id.firstNameView);
        lastNameView = root.findViewById(R.id.lastNameView);
        phoneView = root.findViewById(R.id.phoneView);
        emailView = root.findViewById(R.id.emailView);
        entidadView = root.findViewById(R.id.entidadView);
        // All three buttons use the same listener class; only the code passed in differs.
        root.findViewById(R.id.logoutButton).setOnClickListener(new ProfileClickListener(this, 0));
        root.findViewById(R.id.termsButton).setOnClickListener(new ProfileClickListener(this, 1));
        root.findViewById(R.id.saveProfileButton).setOnClickListener(new ProfileClickListener(this, 2));

        session = new SessionStore(requireContext(), 6);
        // Missing keys fall back to empty strings, so the fields show blank rather than null.
        updateProfileUi(
                session.preferences.getString("userName", ""),
                session.preferences.getString("userApellido", ""),
                session.preferences.getString("userEmail", ""),
                session.preferences.getString("userEntidad", ""));
        // The phone is set on its own because updateProfileUi does not take it.
        phoneView.setText(session.preferences.getString("userTelefono", ""));
        return root;
    }

    public final void updateProfileUi(String firstName, String lastName, String email, String entidad) {
        firstNameView.setText(firstName);
        lastNameView.setText(lastName);
        emailView.setText(email);
        entidadView.setText(entidad);
    }

    /**
     * Termina la sesion local y vuelve al login: se llama al acabar la peticion de logout, con exito o
     * sin el, y cuando no hay token.
     */
    public final void endLocalSession() {
        // Also reached from a network callback, which can arrive after the fragment is detached;
        // requireActivity would throw then.
        if (!isAdded()) return;
        // Clearing removes the token, so AuthActivity shows the login form instead of going
        // straight home.
        session.editor.clear();
        session.editor.apply();
        Intent intent = new Intent(requireActivity(), AuthActivity.class);
        // CLEAR_TASK together with NEW_TASK drops HomeActivity from the task, so Back cannot
        // return to the signed-out screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}

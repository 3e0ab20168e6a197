/*
 * Hosts the three tabs in fragmentContainer. Each bottom-navigation selection replaces the current
 * fragment with a new instance.
 */
package com.example.sisytecprototipouno.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.sisytecprototipouno.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.home.HomeFragment;
import app.home.PermissionsFragment;
import app.home.ProfileFragment;

/**
 * Pantalla principal con navegacion inferior: inicio (fichaje), permisos y perfil.
 */
public class HomeActivity extends FragmentActivity {
    public BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_hours) {
                show(new PermissionsFragment());
            } else if (id == R.id.nav_profile) {
                show(new ProfileFragment());
            } else {
                // Any other item, including the home one, shows HomeFragment.
                show(new HomeFragment());
            }
            // Returning true marks the tapped item as selected.
            return true;
        });
        // After recreation the fragment manager restores the shown tab, and adding HomeFragment
        // again would replace it.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace removes the previous tab, so only one fragment lives in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}

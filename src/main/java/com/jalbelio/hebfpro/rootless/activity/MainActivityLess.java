/*
 * Sets up the themed toolbar and, on a fresh start only, places the dashboard in the fragment
 * container with its title.
 */
package com.jalbelio.hebfpro.rootless.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.rootless.battery.DashboardFragment;
import com.jalbelio.hebfpro.util.AppUtils;
import com.jalbelio.hebfpro.util.ThemeHelper;

/**
 * The rootless mode's main screen. It opens on the rootless dashboard, whose links reach the
 * other rootless screens.
 */
public class MainActivityLess extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the chosen theme.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_main_less);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // After a recreation the fragment manager restores the shown fragment itself, and adding
        // the dashboard again would stack a second copy on top.
        if (savedInstanceState == null) {
            AppUtils.replaceFragment(getSupportFragmentManager(), getSupportActionBar(),
                    getString(R.string.dashboard), new DashboardFragment());
        }
    }
}

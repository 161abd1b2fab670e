/*
 * Shows the version screen, whose content comes entirely from its layout. The code only applies
 * the theme, installs the toolbar as the action bar with an up arrow, and restyles that toolbar
 * for the white theme.
 */
package com.jalbelio.hebfpro.activity.internal;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.ThemeHelper;
import com.jalbelio.hebfpro.util.AppPreferences;

public class VersionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_version);

        final AppPreferences preferences;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = AppPreferences.getInstance(this);
        // Falls back to "light" when the preference is unset; only "white" changes the title and
        // subtitle colours and the up-arrow icon.
        if (preferences.getString("theme", "light").equals("white")) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccentWhite));
            toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.darkness));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_theme);
        }
    }
}

/*
 * Fills the version text from PackageHelper for the app's own package name and starts a separate
 * activity from each of three buttons; the screen holds no state of its own.
 */
package com.jalbelio.hebfpro.activity.internal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.ToolbarActivity;
import com.jalbelio.hebfpro.util.PackageHelper;

/**
 * The app's name, version and icon, with the version, thanks and donate screens.
 */
public class AboutActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).setText(new PackageHelper(this).getVersionName(getPackageName()));
        findViewById(R.id.about_open_version).setOnClickListener(v -> startActivity(new Intent(this, VersionActivity.class)));
        findViewById(R.id.about_open_thanks).setOnClickListener(v -> startActivity(new Intent(this, ThanksActivity.class)));
        findViewById(R.id.about_open_donate).setOnClickListener(v -> startActivity(new Intent(this, DonateActivity.class)));
    }
}

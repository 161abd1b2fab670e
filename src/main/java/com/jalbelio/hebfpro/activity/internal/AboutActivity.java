package com.jalbelio.hebfpro.activity.internal;

import android.os.Bundle;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.ToolbarActivity;
import com.jalbelio.hebfpro.util.PackageHelper;

/**
 * The app's name, version and icon.
 */
public class AboutActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).setText(new PackageHelper(this).getVersionName(getPackageName()));
    }
}

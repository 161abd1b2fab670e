/*
 * Gets the launcher packages from PackageHelper, drops duplicates while keeping first-seen order,
 * and shows each one with a label and icon the helper looks up as each row is drawn. A tap asks
 * the package manager for that app's launch intent and starts it.
 */
package com.jalbelio.hebfpro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.PackageHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Lists the apps that have a launcher entry; a tap starts the app.
 */
public class RunningAppsActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.activity_running_apps);

        PackageHelper helper = new PackageHelper(this);
        // LinkedHashSet removes repeated package names but keeps the helper's order; for example
        // [a, b, a] becomes [a, b].
        List<String> packages = new ArrayList<>(new LinkedHashSet<>(helper.getLauncherPackages()));
        ListView list = findViewById(R.id.running_apps_list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.small_app_list, R.id.app_nome, packages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row and writes the package name into
                // R.id.app_nome, which the next line replaces with the label.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.app_nome)).setText(helper.getAppLabel(packages.get(position)));
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(helper.getAppIcon(packages.get(position)));
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent launch = getPackageManager().getLaunchIntentForPackage(packages.get(position));
            // A package with no launch intent does nothing when tapped.
            if (launch != null) startActivity(launch);
        });
    }
}

/*
 * Builds the settings screen from the default preferences: a theme spinner and two switches. Each
 * control shows the stored value before its listener is attached and writes back on change. A
 * theme change or an advanced-option change recreates the activity, so the whole screen is rebuilt
 * with the new values.
 */
package com.jalbelio.hebfpro.fragments;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.util.AppPreferences;
import com.jalbelio.hebfpro.util.AppUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The settings the app reads and no other screen sets: the theme, always continuing anonymously
 * and the advanced options.
 */
public class SettingsFragment extends BaseFragment {
    /**
     * A row's position in this list is its spinner position, so the order here decides which name
     * each row stores.
     */
    private static final List<String> THEMES = Arrays.asList("light", "white", "darkness", "amoled", "green", "dark_green");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        AppPreferences prefs = AppPreferences.getInstance(getContext());

        Spinner theme = view.findViewById(R.id.settings_theme);
        theme.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, THEMES));
        // A missing or unknown stored theme gives indexOf -1, which max turns into 0, the first
        // row.
        theme.setSelection(Math.max(0, THEMES.indexOf(prefs.getString("theme", "light"))));
        theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner also reports its initial selection. Comparing with the stored theme
                // keeps that first call from writing and recreating again and again.
                if (!THEMES.get(position).equals(prefs.getString("theme", "light"))) {
                    prefs.putString("theme", THEMES.get(position));
                    activity.recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SwitchCompat anonymous = view.findViewById(R.id.settings_always_anonymous);
        // Set before the listener, so showing the stored value writes nothing.
        anonymous.setChecked(prefs.getBoolean("always_anonymous", false));
        anonymous.setOnCheckedChangeListener((button, checked) -> prefs.putBoolean("always_anonymous", checked));

        SwitchCompat advanced = view.findViewById(R.id.settings_advanced);
        advanced.setChecked(prefs.getBoolean("unlocked_advanced_options", false));
        advanced.setOnCheckedChangeListener((button, checked) -> {
            prefs.putBoolean("unlocked_advanced_options", checked);
            // Turning the option on records the achievement; turning it off leaves the achievement
            // in place. Either way the activity is rebuilt so the change shows on the new screen.
            if (checked) AppUtils.unlockAchievement(getContext(), "advanced");
            activity.recreate();
        });
        return view;
    }
}

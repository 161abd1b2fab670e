/*
 * Uses PlainFragment's title-and-layout constructor and, in onCreateView, links two views in the
 * returned layout to the Sysctl and ScriptsRunner activities through opens.
 */
package com.jalbelio.hebfpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.advanced.ScriptsRunner;
import com.jalbelio.hebfpro.activity.advanced.Sysctl;

/**
 * The advanced options: the sysctl editor and the scripts runner.
 */
public class AdvancedFragment extends PlainFragment {
    public AdvancedFragment() {
        super(R.string.advanced_options, R.layout.fragment_advanced);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        opens(view, R.id.advanced_sysctl, Sysctl.class);
        opens(view, R.id.advanced_scripts, ScriptsRunner.class);
        return view;
    }
}

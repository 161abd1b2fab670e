/*
 * Shows the RAM manager title in its own layout and wires one button there to the app killing
 * tendency screen.
 */
package com.jalbelio.hebfpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.activity.AppKillingTendencyActivity;

/**
 * The RAM manager: opens the app killing tendency screen, which sets a process's OOM score.
 */
public class RamManagerFragment extends PlainFragment {
    public RamManagerFragment() {
        super(R.string.ram_manager, R.layout.fragment_ram_manager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates fragment_ram_manager and sets the title, so that layout needs
        // plain_title as well as ram_killing_tendency.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        opens(view, R.id.ram_killing_tendency, AppKillingTendencyActivity.class);
        return view;
    }
}

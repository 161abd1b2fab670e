package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class AdvancedFragment extends PlainFragment {
    public AdvancedFragment() {
        super(R.string.advanced_options);
    }
}

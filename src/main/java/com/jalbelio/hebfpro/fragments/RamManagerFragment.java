package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class RamManagerFragment extends PlainFragment {
    public RamManagerFragment() {
        super(R.string.ram_manager);
    }
}

/*
 * A drawer screen that shows only the internet tweaks title, in fragment_plain.
 */
package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class InternetTweaksFragment extends PlainFragment {
    public InternetTweaksFragment() {
        super(R.string.internet_tweaks);
    }
}

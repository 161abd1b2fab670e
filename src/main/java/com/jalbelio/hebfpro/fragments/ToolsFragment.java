/*
 * Builds a fragment that passes the tools string resource to PlainFragment's constructor.
 */
package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class ToolsFragment extends PlainFragment {
    public ToolsFragment() {
        super(R.string.tools);
    }
}

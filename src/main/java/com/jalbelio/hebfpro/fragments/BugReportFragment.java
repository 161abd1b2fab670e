/*
 * A PlainFragment built from nothing but its title string resource.
 */
package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class BugReportFragment extends PlainFragment {
    public BugReportFragment() {
        super(R.string.bug_report);
    }
}

/*
 * A drawer screen that shows only the kernel title, in fragment_plain.
 */
package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class KernelFragment extends PlainFragment {
    public KernelFragment() {
        super(R.string.kernel);
    }
}

/*
 * A PlainFragment built from nothing but its title string resource.
 */
package com.jalbelio.hebfpro.fragments;

import com.jalbelio.hebfpro.R;

public class DeviceInfoFragment extends PlainFragment {
    public DeviceInfoFragment() {
        super(R.string.device_info);
    }
}

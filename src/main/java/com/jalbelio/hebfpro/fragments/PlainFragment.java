package com.jalbelio.hebfpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;

/**
 * A drawer screen that shows only its title.
 */
public class PlainFragment extends BaseFragment {
    private final int titleRes;

    PlainFragment(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plain, container, false);
        ((TextView) view.findViewById(R.id.plain_title)).setText(titleRes);
        return view;
    }
}

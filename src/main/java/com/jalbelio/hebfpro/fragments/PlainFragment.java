/*
 * Inflates a layout and puts a title string into its plain_title view. Subclasses choose both
 * through the constructors, and they can wire buttons with opens after calling this class's
 * onCreateView.
 */
package com.jalbelio.hebfpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelio.hebfpro.R;

/**
 * A drawer screen that shows its title, in fragment_plain or in a layout of its own that also holds
 * buttons opening other screens.
 */
public class PlainFragment extends BaseFragment {
    private final int titleRes;
    private final int layoutRes;

    /**
     * Uses fragment_plain, for screens that hold nothing but a title.
     */
    PlainFragment(int titleRes) {
        this(titleRes, R.layout.fragment_plain);
    }

    PlainFragment(int titleRes, int layoutRes) {
        this.titleRes = titleRes;
        this.layoutRes = layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any layout passed in must hold a TextView with id plain_title, or the cast and setText
        // below fail.
        View view = inflater.inflate(layoutRes, container, false);
        ((TextView) view.findViewById(R.id.plain_title)).setText(titleRes);
        return view;
    }

    /**
     * Makes the view with this id open the screen.
     */
    void opens(View view, int id, Class<? extends Activity> screen) {
        // The view must hold the id, or findViewById returns null before any listener is set. The
        // intent is built at click time, with the context of that moment.
        view.findViewById(id).setOnClickListener(v -> startActivity(new Intent(getContext(), screen)));
    }
}

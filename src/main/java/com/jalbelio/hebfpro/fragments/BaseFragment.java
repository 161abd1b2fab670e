/*
 * Stores the host activity in onAttach and clears it in onDetach, so that work finishing in the
 * background can call isActivityAlive before touching the UI.
 */
package com.jalbelio.hebfpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The fragment every screen extends. It keeps its host activity in {@link #activity} while
 * attached.
 */
public class BaseFragment extends Fragment {
    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * The host activity while attached, else the fragment's context.
     */
    public Context findContext() {
        return activity != null ? activity : getContext();
    }

    public boolean isActivityAlive() {
        // False once detached, while the activity is finishing, or when the fragment is not added.
        return activity != null && !activity.isFinishing() && isAdded();
    }
}

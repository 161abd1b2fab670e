/*
 * Wraps a Snackbar in a Runnable whose run() dismisses it, so the dismissal can be passed to any
 * code that takes a Runnable.
 */
package com.jalbelio.hebfpro.activity.internal;

import android.support.design.widget.Snackbar;

final class DismissRunnable implements Runnable {
    private final Snackbar snackbar;

    private DismissRunnable(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    static Runnable create(Snackbar snackbar) {
        return new DismissRunnable(snackbar);
    }

    @Override
    public void run() {
        snackbar.dismiss();
    }
}

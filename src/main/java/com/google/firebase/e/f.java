/*
 * Forwards each callback result, cast to au, to the handler given at construction, together with
 * the task given at construction.
 */
package com.google.firebase.e;

import com.google.android.gms.common.api.l;
import com.google.android.gms.common.api.m;
import com.google.android.gms.d.d.au;
import com.google.android.gms.f.h;

final class f implements m {
    private final a resultHandler;
    private final h task;

    f(a resultHandler, h task) {
        this.resultHandler = resultHandler;
        this.task = task;
    }

    @Override
    public final void a(l result) {
        // A result of any other type makes this cast throw ClassCastException before the handler
        // runs.
        au response = (au) result;
        this.resultHandler.a(this.task, response);
    }
}

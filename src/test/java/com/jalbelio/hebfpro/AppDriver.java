/*
 * Drives the app under Robolectric through one ActivityController that holds the activity in
 * front. launch finds the manifest's LAUNCHER activity and passes it to start, which builds and
 * sets up that activity and then calls settle. settle runs the main looper's queue and, each time
 * the app has started another of its own activities, starts that one too, so a click returns the
 * screen a user would end on. pause and waitFor add real waiting so worker threads and timers can
 * post their results, and texts and savePng read whatever current returns.
 */
package com.jalbelio.hebfpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a person would under Robolectric: starts the manifest's LAUNCHER activity,
 * clicks views or drawer items by id name and follows the activities each click starts.
 */
public class AppDriver {
    /**
     * Replaced on every start, so earlier activities are dropped rather than stacked; it stays
     * null until start runs, so current and everything built on it fail before launch or start.
     */
    private ActivityController<? extends Activity> controller;

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; a manifest with no LAUNCHER activity gives an empty list and
        // get(0) throws.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // start loads the activity class by the component's name, so the resolved class is written
        // into the intent here.
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    public Activity start(Intent intent) {
        try {
            // The intent must name a component, as launch and the Intent(Context, Class)
            // constructor do; a class that does not extend Activity makes asSubclass throw
            // ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start, postCreate, resume and visible,
            // so its views are in place when the caller reads them.
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** The activity shown now, which is a new instance once the activity recreated itself. */
    public Activity current() {
        return controller.get();
    }

    /** Runs what the main thread has queued and moves on to any of the app's activities that was started. */
    public Activity settle() {
        // At most 20 hops, so two activities that keep starting each other cannot hang a test;
        // after the 20th the activity in front is returned as it is.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            // peek leaves the intent queued, so one aimed outside the app, such as a share
            // chooser, stays for a test to read with getNextStartedActivity.
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // Stops on no intent, an intent without a component, or a component in another
            // package.
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(current().getPackageName())) {
                return current();
            }
            // getNextStartedActivity removes the intent just peeked so it is not started twice;
            // start calls settle itself, so further hops are followed in that nested call before
            // this loop looks again.
            start(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        return current();
    }

    /** Lets the app's worker threads and timers run for a while, running what they post as it comes. */
    public Activity pause(long millis) throws InterruptedException {
        // Wall-clock time, because the app's worker threads run in real time and not on the
        // looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            // The sleep gives background threads real time; the idle that follows moves the
            // looper's clock on 50 ms so delayed posts due by then run too.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return settle();
    }

    /** Runs the app as pause does until the condition holds, for ten seconds at most. */
    public boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of pause(50), each sleeping at least 50 ms, giving about ten seconds;
        // the final check tells whether the condition held when time ran out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) pause(50);
        return condition.getAsBoolean();
    }

    /** Clicks the view with this id name, or selects the drawer item with it. */
    public Activity click(String idName) {
        // getIdentifier returns 0 when no id resource has this name in the app's package.
        int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
        if (id == 0) throw new IllegalArgumentException("No id " + idName);
        View view = current().findViewById(id);
        // The drawer is checked first, so an id that names both a drawer item and a view is
        // handled as the drawer item.
        NavigationView drawer = findNavigation(current().getWindow().getDecorView());
        MenuItem item = drawer == null ? null : drawer.getMenu().findItem(id);
        if (item != null) {
            // Runs the menu's item handler as a tap would; flag 0 asks for no special behaviour.
            drawer.getMenu().performIdentifierAction(id, 0);
        } else if (view != null) {
            view.performClick();
        } else {
            throw new IllegalArgumentException("Nothing to click for " + idName + " on " + current().getClass().getSimpleName());
        }
        return settle();
    }

    /** The texts of the shown text views, top to bottom. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    public void savePng(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        // Measures and lays the window out at exactly 480 by 800 pixels so the drawing fills the
        // bitmap of that size below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first in child order, returning the first NavigationView found or null.
     */
    private static NavigationView findNavigation(View view) {
        if (view instanceof NavigationView) return (NavigationView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NavigationView found = findNavigation(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts under a hidden
        // parent are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped; the walk adds a view before its children and children in order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

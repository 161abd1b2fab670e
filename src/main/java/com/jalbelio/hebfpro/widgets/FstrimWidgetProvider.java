/*
 * Turns a tap on the fstrim home-screen widget into a launch of WidgetFstrim. onUpdate binds the
 * widget's root view to a broadcast back to this provider carrying FSTRIM_ACTION. onReceive starts
 * the activity for that action and passes every other broadcast to the base class, which
 * dispatches onUpdate.
 */
package com.jalbelio.hebfpro.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalbelio.hebfpro.R;

public class FstrimWidgetProvider extends AppWidgetProvider {
    public static String FSTRIM_ACTION = "trim";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(FSTRIM_ACTION)){
            Intent i = new Intent(context, WidgetFstrim.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fstrim);
        Intent intent = new Intent(context, FstrimWidgetProvider.class);
        intent.setAction(FSTRIM_ACTION);
        // Newer Android releases require a mutability flag on every PendingIntent. The same view
        // set is then applied to every widget id passed in.
        PendingIntent trim = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.fstrim_widget, trim);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

}

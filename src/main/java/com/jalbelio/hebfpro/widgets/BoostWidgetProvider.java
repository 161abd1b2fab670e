/*
 * Turns a tap on the boost home-screen widget into a launch of WidgetBoost. onUpdate gives the
 * widget a broadcast aimed back at this provider with BOOST_ACTION, and onReceive catches that
 * action and starts the activity. Any other broadcast goes to the base class, which is what calls
 * onUpdate.
 */
package com.jalbelio.hebfpro.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalbelio.hebfpro.R;

public class BoostWidgetProvider extends AppWidgetProvider {
    public static String BOOST_ACTION = "boost";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BOOST_ACTION)){
            Intent i = new Intent(context, WidgetBoost.class);
            // A receiver has no task of its own, so the activity needs a new task to start.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_boost);
            Intent intent = new Intent(context, BoostWidgetProvider.class);
            intent.setAction(BOOST_ACTION);
            PendingIntent boost = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.boost_widget, boost);
            appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}

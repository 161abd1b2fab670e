/*
 * Turns a tap on the LMK home-screen widget into a launch of WidgetLMK. onUpdate attaches a
 * broadcast to this provider with MINFREETOGGLE, and onReceive starts the activity when that
 * action arrives. Other broadcasts, including the update one, go to the base class.
 */
package com.jalbelio.hebfpro.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalbelio.hebfpro.R;

public class LMKWidgetProvider extends AppWidgetProvider {
    /**
     * Action string shared by the click intent in onUpdate and the check in onReceive; both must
     * keep the same value or taps do nothing.
     */
    public static String MINFREETOGGLE = "minfree";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(MINFREETOGGLE)){
            Intent i = new Intent(context, WidgetLMK.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lmk);
        Intent broadcast = new Intent(context, LMKWidgetProvider.class);
        broadcast.setAction(MINFREETOGGLE);
        PendingIntent minfree = PendingIntent.getBroadcast(context, 0, broadcast, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_lmk, minfree);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}

/*
 * Turns a tap on the reboot home-screen widget into a launch of WidgetReboot. The click broadcast
 * built in onUpdate targets this provider with REBOOT_ACTION. onReceive answers that action with
 * the activity and forwards all other broadcasts to the base class.
 */
package com.jalbelio.hebfpro.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalbelio.hebfpro.R;

public class RebootWidgetProvider extends AppWidgetProvider {
    public static String REBOOT_ACTION = "reboot";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(REBOOT_ACTION)){
            Intent i = new Intent(context, WidgetReboot.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_reboot);
        Intent intent = new Intent(context, RebootWidgetProvider.class);
        intent.setAction(REBOOT_ACTION);
        PendingIntent reboot = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_reboot, reboot);
        // One RemoteViews instance is pushed to all the ids in the array, so every placed reboot
        // widget gets the same click handler.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}

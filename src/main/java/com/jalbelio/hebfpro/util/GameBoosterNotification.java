/*
 * Shows or removes a single ongoing Game Booster notification under a fixed id, so each refresh
 * replaces the previous one instead of adding another. refreshNotification is the entry point:
 * true builds and posts the notification, and false cancels it. The notification carries two
 * buttons that broadcast to NotificationButtonReceiver and a tap action that opens
 * MainActivityLess. On Android O and later it is built with the platform builder and a channel,
 * and on earlier versions with the support-library builder.
 */
package com.jalbelio.hebfpro.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.receiver.NotificationButtonReceiver;
import com.jalbelio.hebfpro.rootless.activity.MainActivityLess;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterNotification {
    private static List<String> activeIds = new ArrayList<>();

    private static void updateNotification(Context context, boolean isRemoving) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isRemoving) {
            // Cancels by the same id that notify uses below, so removal targets only this
            // notification.
            mNotificationManager.cancel(6);
            return;
        }
        final String channelId = "HEBF";
        final int colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);

        Intent disable = new Intent(context, NotificationButtonReceiver.class);
        Intent optimize = new Intent(context, NotificationButtonReceiver.class);
        // The extra is the only difference between the two intents, and it is what lets the
        // receiver tell the buttons apart.
        disable.putExtra("hebf_notif_id", 4);
        optimize.putExtra("hebf_notif_id", 5);
        // Distinct request codes 0, 1 and 2 keep these PendingIntents separate. Intent matching
        // ignores extras, so with a shared code FLAG_UPDATE_CURRENT would make both buttons send
        // the last extra.
        final PendingIntent disablePendingIntent = PendingIntent.getBroadcast(context, 0, disable, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent optimizePendingIntent = PendingIntent.getBroadcast(context, 1, optimize, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Intent startApp = new Intent(context, MainActivityLess.class);
        final PendingIntent startAppPending = PendingIntent.getActivity(context, 2, startApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from O on. Creating the channel again on every call does not
            // reset an existing channel's importance.
            NotificationChannel lowChannel = new NotificationChannel("HEBF", "Ongoing notifications", NotificationManager.IMPORTANCE_DEFAULT);
            lowChannel.setDescription("HEBF System notifications");
            mNotificationManager.createNotificationChannel(lowChannel);

            Notification.Builder builder = new Notification.Builder(context, "HEBF");
            builder.setChannelId(channelId);
            builder.setSmallIcon(R.drawable.ic_whatshot);
            builder.setContentTitle("Game Booster");
            builder.setContentText(context.getString(R.string.game_on));
            // Ongoing together with no auto-cancel keeps the notification from being swiped away
            // or removed when tapped.
            builder.setOngoing(true);
            builder.setColor(colorPrimary);
            final Notification.Action actionDisable = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_close),
                    context.getString(R.string.disable),
                    disablePendingIntent).build();
            final Notification.Action actionOptimize = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_close),
                    context.getString(R.string.optimize),
                    optimizePendingIntent).build();
            builder.addAction(actionDisable);
            builder.addAction(actionOptimize);
            builder.setContentIntent(startAppPending);
            builder.setAutoCancel(false);
            builder.setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.game_on)));
            notification = builder.build();
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_whatshot);
            builder.setContentTitle("Game Booster");
            builder.setContentText(context.getString(R.string.game_on));
            // Before O there are no channels, so priority is set on the notification itself.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setOngoing(true);
            builder.setColor(colorPrimary);
            builder.addAction(R.drawable.ic_close, context.getString(R.string.disable), disablePendingIntent);
            builder.addAction(R.drawable.ic_close,context.getString(R.string.optimize), optimizePendingIntent);
            builder.setContentIntent(startAppPending);
            builder.setAutoCancel(false);
            builder.setStyle(
                    new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.game_on))
            );

            notification = builder.build();
        }

        mNotificationManager.notify(6, notification);
    }

    public static void refreshNotification (boolean isGameOn, Context context) {
        if (isGameOn) {
            updateNotification(context, false);
        } else {
            updateNotification(context, true);
        }
    }
}

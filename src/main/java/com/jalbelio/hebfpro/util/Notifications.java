/*
 * Shows the app's notifications and cancels them by id. post makes sure the "HEBF" channel exists
 * on Android O and later. It then attaches a single close action whose broadcast carries buttonId,
 * so the receiver can tell which button was pressed.
 */
package com.jalbelio.hebfpro.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.receiver.NotificationButtonReceiver;

/**
 * Posts the app's notifications on the "HEBF" channel. Each has one button that sends its
 * "hebf_notif_id" to NotificationButtonReceiver.
 */
public final class Notifications {
    private Notifications() {
    }

    public static void post(Context context, int id, int icon, String title, String text,
                            boolean ongoing, String buttonText, int buttonId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every post; creating a channel that already exists is allowed, so no
            // check is made first.
            manager.createNotificationChannel(new NotificationChannel("HEBF", "Ongoing notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent button = new Intent(context, NotificationButtonReceiver.class).putExtra("hebf_notif_id", buttonId);
        // buttonId is also the request code, so each button id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
        PendingIntent pendingButton = PendingIntent.getBroadcast(context, buttonId, button,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, new NotificationCompat.Builder(context, "HEBF")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .addAction(R.drawable.ic_close, buttonText, pendingButton)
                .build());
    }

    public static void cancel(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(id);
    }
}

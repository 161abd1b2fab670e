/*
 * A started service that keeps the repeating fstrim alarm in place while it runs. onStartCommand
 * sets running and schedules the alarm unless "fstrim_scheduled" is already true; onDestroy
 * cancels the alarm and resets that flag and the stored spinner choice. settings is assigned only
 * in onStartCommand, so onDestroy relies on the service having been started.
 */
package com.jalbelio.hebfpro.service.fstrim;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalbelio.hebfpro.util.Logger;
import com.jalbelio.hebfpro.util.PrefsManager;

public class FstrimService extends Service {
    static boolean running;
    private PrefsManager settings;
    FstrimAlarmReceiver receiver;

    public FstrimService() {
        // Used only to call schedule and cancelSchedule; it is never registered as a receiver.
        receiver = new FstrimAlarmReceiver();
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        receiver.cancelSchedule(this);
        settings.putBoolean("fstrim_scheduled", false);
        settings.putInt("fstrim_spinner_selection", 0);
        Logger.logInfo("Fstrim service destroyed", getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        settings = PrefsManager.getInstance(this);
        running = true;
        if (!settings.getBoolean("fstrim_scheduled", false)) {
            receiver.schedule(this);
        }

        // Asks the system to recreate the service after it is killed, which calls onStartCommand
        // again.
        return START_STICKY;
    }
}

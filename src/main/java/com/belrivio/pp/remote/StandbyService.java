/*
 * Runs PprServer inside a foreground Service that can be both started and bound. The first
 * onStartCommand creates the notification channel on Android O and later, posts an ongoing
 * notification whose action broadcasts "disable_perfect_remote" to BootupReceiver, and starts the
 * server with a StandbyCallback. Later start commands return at once because of the started flag.
 * Bound clients get the instance through LocalBinder and can call restartServer to install their
 * own callback, and onDestroy stops the server.
 */
package com.belrivio.pp.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.alexplay.appax.R;
import com.belrivio.pp.BootupReceiver;
import com.valsano.ppr.server.PprServer;
import com.valsano.ppr.server.RemoteCallback;

public class StandbyService extends Service {
    /**
     * Set after the first start so that repeated startService calls don't post the notification or
     * start the server a second time.
     */
    private boolean started = false;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public StandbyService getService() {
            return StandbyService.this;
        }
    }

    private void stopServer() {
        PprServer.stop();
    }

    /**
     * Called only on O and later, where NotificationChannel exists; IMPORTANCE_NONE keeps the
     * channel silent, and the same id is returned whether or not the manager was found.
     */
    private String createNotificationChannel() {
        String channelId = "perfect_cast_service";
        NotificationChannel chan = new NotificationChannel(channelId,
                "Perfect Cast Service", NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(chan);
            return channelId;
        }
        return channelId;
    }

    /**
     * A null callback falls back to StandbyCallback, so the server is always given one; it is
     * started with the main looper.
     */
    private void startServer(RemoteCallback pprCallback) {
        if (pprCallback == null) {
            pprCallback = new StandbyCallback(this);
        }
        PprServer.start(this, Looper.getMainLooper(), pprCallback);
    }

    /**
     * Stops the running server before starting it again with the given callback; passing null
     * returns it to the standby callback.
     */
    public void restartServer(RemoteCallback pprCallback) {
        stopServer();
        startServer(pprCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (started) {
            return START_STICKY;
        }

        // Below O the channel id stays empty, which NotificationCompat ignores on those versions.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }
        Intent disableIntent = new Intent(this, BootupReceiver.class);
        disableIntent.setAction("disable_perfect_remote");
        disableIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass 0.
        PendingIntent pendingIntentYes = PendingIntent.getBroadcast(this, 0, disableIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Action disableAction = new NotificationCompat.Action.Builder(0, getString(R.string.text_turn_off), pendingIntentYes).build();

        // Puts the service in the foreground under notification id 101, with the turn-off action
        // built above attached.
        startForeground(101, new NotificationCompat.Builder(this, channelId).a(true)
                .a((CharSequence) "Perfect Cast Receiver")
                .a(R.drawable.ic_perfect_player)
                .b(-2).a("service")
                .a(disableAction).a());

        // A null callback here means the server starts with StandbyCallback.
        startServer(null);
        started = true;
        return START_STICKY;
    }
}

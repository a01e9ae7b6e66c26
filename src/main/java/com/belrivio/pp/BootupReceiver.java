/*
 * Reacts to two broadcasts. After boot, it restarts the standby service if the remote setting is
 * on. If autostart is on, it also opens either this app's MainActivity or the app whose package
 * name is stored in preferences. On the "disable_perfect_remote" action it stops that service and
 * turns the remote setting off. The default shared preferences are the only state: they are read
 * at boot and written when the service is stopped.
 */
package com.belrivio.pp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrivio.pp.remote.StandbyService;

@SuppressWarnings("deprecation")
public class BootupReceiver extends BroadcastReceiver {
    /**
     * From Android O on, a service started while the app is in the background must go through
     * startForegroundService, so the call is chosen by SDK level.
     */
    private void startStandbyService(Context context) {
        Intent intent = new Intent(context, StandbyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void stopStandbyService(Context context) {
        Intent intent = new Intent(context, StandbyService.class);
        // stopService returns true only if the service was running, and only then is the enable
        // flag cleared, so the next boot will not restart it.
        if (context.stopService(intent)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pref_key_enable_perfect_remote", false);
            editor.apply();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or null action returns at once, and any action other than the two cases
        // below falls through the switch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return;
        switch (action) {
            case "android.intent.action.BOOT_COMPLETED": {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The remote setting and the autostart setting are checked independently, so both,
                // either or neither of their actions may run on one boot.
                if (sharedPreferences.getBoolean("pref_key_enable_perfect_remote", false)) {
                    startStandbyService(context);
                }
                if (sharedPreferences.getBoolean("pref_key_autostart_at_bootup", false)) {
                    String appID = sharedPreferences.getString("pref_key_launcher_app_id", null);
                    Intent launcherIntent;
                    // An empty or missing package name falls back to this app's MainActivity.
                    // Otherwise the named package's launch intent is used, and a package with no
                    // launcher entry ends the handling without starting anything.
                    if (TextUtils.isEmpty(appID)) {
                        launcherIntent = new Intent(context, MainActivity.class);
                    } else {
                        launcherIntent = context.getPackageManager().getLaunchIntentForPackage(appID);
                        if (launcherIntent == null)
                            return;
                    }
                    // Starting an activity from a receiver's non-activity context needs NEW_TASK.
                    launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launcherIntent);
                }
                break;
            }
            case "disable_perfect_remote":
                stopStandbyService(context);
                break;
        }
    }
}

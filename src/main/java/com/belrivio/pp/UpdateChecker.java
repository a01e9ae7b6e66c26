/*
 * Checks for a newer app build by downloading a small properties file into the app's files
 * directory. It reads the offered version code, release time, name and URL, and offers the update
 * in a dialog. checkForUpdate creates a fresh instance for each call, so the name and URL fields
 * hold one check's values until the delayed dialog reads them. The check returns silently if the
 * download fails or the offered code is not above both a fixed floor and the installed code. It
 * also stops if the release is under three days old, or if the same code was already announced
 * within the last week.
 */
package com.belrivio.pp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alexplay.appax.R;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class UpdateChecker {

  private boolean forceUpdate = false;

  private String newVersionName = null;

  private String downloadUrl = null;

  private static final String logTag = "f";

  public static void checkForUpdate() {
    UpdateChecker checker = new UpdateChecker();
    checker.fetchVersionInfo();
  }

  private void fetchVersionInfo() {
    newVersionName = null;
    downloadUrl = null;

    boolean isFileDownloaded;
    String infoFileName = "ppaLastVer.info";
    String downloadFilePath = MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + infoFileName;
    String infoUrl = "http://updates.example/files/" + infoFileName;
    // openFileInput below reads this same file by name from the files directory, so the name used
    // in both places must agree.
    isFileDownloaded = IoUtils.downloadFile(downloadFilePath, infoUrl, 4000, 4000,0);

    if(!isFileDownloaded)
      return;

    Properties props = new Properties();
    try {
      props.load(MainActivity.appContext.openFileInput(infoFileName));
      // A missing or non-numeric VersionCode makes parseInt throw; the generic catch below logs it
      // and no dialog is shown.
      int vc = Integer.parseInt(props.getProperty("VersionCode"));
      int LOWEST_UPDATABLE_VERSION_CODE = 5500;
      if(vc <= LOWEST_UPDATABLE_VERSION_CODE)
        return;
      // Skips when the offered code is not newer than the installed versionCode.
      if(vc <= MainActivity.appContext.getPackageManager().getPackageInfo(MainActivity.appContext.getPackageName(), 0).versionCode)
        return;

      long now = System.currentTimeMillis();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
      // VersionDate must be a yyyyMMddHHmmss string and is read in the device's default time zone;
      // a missing or malformed value throws and is logged.
      Date dt = sdf.parse(props.getProperty("VersionDate"));
      long ver_time = dt.getTime();
      // 1000*60*60*24*3 = 259,200,000 ms, which still fits in an int before it is widened to long.
      long three_days = 1000 * 60 * 60 * 24 * 3;
      if((now - ver_time) < three_days)
        return;

      int notified_vc = MainActivity.preferences.getInt("pref_key_new_version_code_notified", 0);
      long last_notified = MainActivity.preferences.getLong("pref_key_new_version_last_notified", 0);
      // 2 * 259,200,000 + 259,200,000 / 3 = 518,400,000 + 86,400,000 = 604,800,000 ms, exactly
      // seven days.
      long one_week = three_days * 2 + three_days / 3;
      // A different code is announced at once; the same code is announced again only after a week.
      if(vc == notified_vc && (now - last_notified) < one_week)
        return;

      newVersionName = props.getProperty("VersionName", "");
      downloadUrl = props.getProperty("VersionURL");

      // The code and time are saved before the dialog is scheduled, so a dialog that never appears
      // still counts as a notification.
      SharedPreferences.Editor edt = MainActivity.preferences.edit();
      edt.putInt("pref_key_new_version_code_notified", vc);
      edt.putLong("pref_key_new_version_last_notified", now);
      edt.apply();

      showUpdateDialog();
    } catch (IOException e) {
      Log.w(logTag, "File '" + infoFileName + " not found'", e);
    } catch (Exception e) {
      Log.w(logTag, "Exception", e);
    }
  }

  private void showUpdateDialog() {
    Handler handler = new Handler(Looper.getMainLooper());
    // Runs on the main looper 30,000 ms later, because the dialog must be built on the UI thread.
    // It uses MainActivity.instance as it is at that moment, not as it was at check time.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        String title = MainActivity.appContext.getString(R.string.text_update);
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(title);
        builder.setMessage(MainActivity.appContext.getString(R.string.text_update_to_newer_version) + "\nNova TV " + newVersionName);
        builder.setPositiveButton(MainActivity.appContext.getString(R.string.text_update),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Without a VersionURL, no browser is opened.
                if(downloadUrl != null) {
                  // Open browser to download updated app
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                  MainActivity.instance.startActivity(intent);
                }

                if(forceUpdate)
                  MainActivity.instance.finish();
                else
                  dialogInterface.cancel();
              }
            });
        builder.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                if(forceUpdate)
                  MainActivity.instance.finish();
                else
                  dialogInterface.cancel();
              }
            });

        if(forceUpdate)
          builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }, 30000);
  }
}

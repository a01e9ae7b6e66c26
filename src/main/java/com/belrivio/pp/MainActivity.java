package com.belrivio.pp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import billing.Billing;

import com.belrivio.pp.database.NotificationDatabase;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.settings.SettingsBackup;
import com.belrivio.pp.settings.SettingsFragment;
import com.belrivio.pp.util.CenterLayout;

/**
 * The launcher. It sets the app-wide statics, sends a viewer who is not logged in to the login
 * screen, and otherwise shows the video with the on-screen display over it.
 */
public class MainActivity extends Activity {

	public static MainActivity instance;
	public static Context appContext;
	public static SharedPreferences preferences;
	/** Set only by a completed purchase. */
	public static boolean fullVersionUnlocked = false;
	public static boolean active;
	public static boolean isMotorola;
	public static boolean volumeLocked;
	public static boolean volumeControlEnabled = true;
	public static NotificationDatabase database;
	public static final DeviceSettings settings = new DeviceSettings();

	private CenterLayout videoLayout;
	private SurfaceView surfaceView;
	private PlaybackController playbackController;
	private PlayerView playerView;
	private PlaylistUpdater updater;
	private SettingsFragment settingsFragment;
	private int hideReasons;

	/** What this device allows. */
	public static class DeviceSettings {
		/** The stream volume may be set to 0. */
		public boolean isZeroVolumeAllowed() {
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		appContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		isMotorola = Build.MANUFACTURER.toLowerCase().contains("motorola");
		if (!getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).getBoolean("is_logged_in", false)) {
			startActivity(new Intent(this, InfaLoginActivity.class));
			finish();
			return;
		}
		active = true;
		database = new NotificationDatabase(appContext);
		database.openDatabase();
		// The windows' field initialisers read the theme and the metrics, so they come first.
		ThemeManager.init();
		OsdInfoBar.updateBarTop();

		FrameLayout root = new FrameLayout(this);
		root.setId(android.R.id.content + 1);
		videoLayout = new CenterLayout(this);
		root.addView(videoLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		playbackController = new PlaybackController();
		refreshSurface();
		playerView = new PlayerView(this, playbackController);
		playbackController.setRenderTarget(playerView);
		root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		playerView.requestFocus();

		// A re-created activity shows the stored channels without downloading them again.
		updater = new PlaylistUpdater(playerView, savedInstanceState != null);
		updater.start();
	}

	/** A new video surface, for a decoder that resets or a display mode change. */
	public void refreshSurface() {
		if (surfaceView != null) {
			videoLayout.removeView(surfaceView);
		}
		surfaceView = new SurfaceView(this);
		CenterLayout.LayoutParams params = new CenterLayout.LayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		params.fillParent = true;
		videoLayout.addView(surfaceView, params);
		surfaceView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> playbackController.setSurfaceSize(r - l, b - t));
		playbackController.setSurface(surfaceView);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (playerView != null && !playerView.isSettingsVisible() && hideReasons == 0) {
			return playerView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The power button of the on-screen remote. */
	public void handleBack() {
		playerView.handleBack();
	}

	/** Shows the settings over the player. */
	public void openSettings() {
		settingsFragment = new SettingsFragment();
		settingsFragment.setListener(updater);
		getFragmentManager().beginTransaction().add(android.R.id.content + 1, settingsFragment).addToBackStack(null).commit();
		playerView.setSettingsVisible(true);
	}

	@Override
	public void onBackPressed() {
		if (playerView != null && playerView.isSettingsVisible()) {
			getFragmentManager().popBackStack();
			playerView.setSettingsVisible(false);
			playerView.requestFocus();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A reason to hand the keys to a system dialog over the player (2: the new-group name
	 * dialog). While one is set, the player takes no keys.
	 */
	public void updateHideReason(int reason, boolean set) {
		hideReasons = set ? hideReasons | reason : hideReasons & ~reason;
	}

	/** Starts the system's speech recogniser. */
	public void startVoiceSearch() {
		try {
			startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 2);
		} catch (ActivityNotFoundException e) {
			Log.w("MainActivity", "No speech recogniser", e);
		}
	}

	/** The purchase of the full version, through the billing stand-in, which answers unpaid. */
	public void startPurchase() {
		fullVersionUnlocked = Billing.purchaseFullVersion(this);
		if (settingsFragment != null && fullVersionUnlocked) {
			settingsFragment.updatePurchaseState();
		}
	}

	/**
	 * Restore (a backup's path) or reset (null): the updater lets go of its databases first, then
	 * the settings are restored or cleared and the app starts again.
	 */
	public void finishAndReset(String backupPath) {
		resetPath = backupPath;
		resetPending = true;
		updater.requestDispose(true);
	}

	@Override
	protected void onDestroy() {
		active = false;
		if (updater != null) {
			updater.requestDispose(false);
		}
		super.onDestroy();
	}

	public PlaylistUpdater getUpdater() {
		return updater;
	}

	/** True when reading storage is granted; otherwise asks for it and answers false. */
	public boolean canReadStorage() {
		return canUseStorage(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** True when writing storage is granted; otherwise asks for it and answers false. */
	public boolean canWriteStorage() {
		return canUseStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private boolean canUseStorage(String permission) {
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		requestPermissions(new String[]{permission}, 1);
		return false;
	}

	/** Ad consent: a stand-in for the ad service, which shows no ad and asks no consent. */
	public void checkAdConsent() {
	}

	/** Ad state: a stand-in for the ad service, which shows no ad. */
	public void updateAdState() {
	}

	private boolean resetPending;
	private String resetPath;

	/** The updater has closed (and on reset deleted) its databases. */
	void onUpdaterReleased() {
		if (resetPending) {
			if (resetPath != null) {
				new SettingsBackup().restoreFromBackup(resetPath);
			} else {
				preferences.edit().clear().commit();
				for (String file : fileList()) {
					deleteFile(file);
				}
			}
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	/** No premium device is known to this build. */
	public static boolean isPremiumDevice() {
		return false;
	}
}

package com.belrivio.pp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import billing.Billing;

import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.cache.ProgrammeNotification;
import com.belrivio.pp.cache.ProgrammeNotifications;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.database.NotificationDatabase;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.player.PlayedUrlCache;
import com.belrivio.pp.remote.StandbyService;
import com.belrivio.pp.settings.SettingsBackup;
import com.belrivio.pp.settings.SettingsFragment;
import com.belrivio.pp.util.CenterLayout;
import com.belrivio.pp.util.FullscreenController;
import com.belrivio.pp.util.IoUtils;
import com.valsano.player.core.favorites.FavoriteChannel;
import com.valsano.ppr.server.RemoteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The launcher. It sets the app-wide statics, sends a viewer who is not logged in to the login
 * screen, and otherwise shows the video with the on-screen display over it.
 */
public class MainActivity extends Activity {

	/**
	 * Set at the start of onCreate, before the login check, so they hold even for an instance that
	 * finishes at once and sends the viewer to the login screen.
	 */
	public static MainActivity instance;
	public static Context appContext;
	public static SharedPreferences preferences;
	/** Set only by a completed purchase. */
	public static boolean fullVersionUnlocked = false;
	/**
	 * True from a passed login check until the current instance is destroyed.
	 */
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
	/**
	 * A bit mask of updateHideReason's reasons. Keys reach the player only while it is 0.
	 */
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
		// The language of the settings, else the system's.
		String language = preferences.getString("pref_key_language", "system");
		if (!"system".equals(language)) {
			Configuration configuration = new Configuration(getResources().getConfiguration());
			configuration.setLocale(new Locale(language));
			// Both the activity's and the application context's resources change, so strings read
			// through appContext follow the chosen language too.
			getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
			appContext.getResources().updateConfiguration(configuration, appContext.getResources().getDisplayMetrics());
		}
		// On this path none of the fields onDestroy releases is set, so its null checks leave it
		// nothing to do. Unregistering a listener that was never registered is harmless.
		if (!getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).getBoolean("is_logged_in", false)) {
			startActivity(new Intent(this, InfaLoginActivity.class));
			finish();
			return;
		}
		active = true;
		database = new NotificationDatabase(appContext);
		database.openDatabase();
		ProgrammeNotifications.removeExpired();
		// The windows' field initialisers read the theme and the metrics, so they come first.
		ThemeManager.init();
		OsdInfoBar.updateBarTop();

		FrameLayout root = new FrameLayout(this);
		// openSettings adds the settings fragment into this view by the same id. It comes after
		// the player view in the root, so it draws over it.
		root.setId(android.R.id.content + 1);
		videoLayout = new CenterLayout(this);
		root.addView(videoLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		playbackController = new PlaybackController();
		// The video's area is the whole layout; the players size the surface inside it.
		videoLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					playbackController.setSurfaceSize(right - left, bottom - top);
				}
			}
		});
		// This needs videoLayout and playbackController, so it follows them.
		refreshSurface();
		playerView = new PlayerView(this, playbackController);
		playbackController.setRenderTarget(playerView);
		root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		// Full screen, with the navigation bar hidden too.
		FullscreenController.create(this, root, 2).enterFullscreen();
		playerView.requestFocus();

		// A re-created activity shows the stored channels without downloading them again.
		updater = new PlaylistUpdater(playerView, savedInstanceState != null);
		updater.start();
		// The first check runs at once. The Runnable then schedules itself every 10 s until
		// onDestroy removes it.
		reminderHandler.post(reminderCheck);

		applyRemoteSetting();
		// It is registered after the first applyRemoteSetting, and the listener reacts only to
		// turning the setting off.
		preferences.registerOnSharedPreferenceChangeListener(remoteSettingListener);
	}

	/** The notification's "Turn off" clears the remote setting while this screen holds the service: it ends then too. */
	private final SharedPreferences.OnSharedPreferenceChangeListener remoteSettingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Turning the setting on is not handled here. onSplashEvent calls applyRemoteSetting
			// when the settings close with layoutChanged.
			if ("pref_key_enable_perfect_remote".equals(key) && !prefs.getBoolean(key, false)) {
				applyRemoteSetting();
			}
		}
	};

	/** The phone remote's server runs while pref_key_enable_perfect_remote is on. */
	void applyRemoteSetting() {
		Intent standby = new Intent(this, StandbyService.class);
		// standbyBound guards both branches, so a repeated call neither binds twice nor unbinds a
		// connection that is not bound.
		if (preferences.getBoolean("pref_key_enable_perfect_remote", false) && !standbyBound) {
			// From Android O a background start needs startForegroundService, and the service then
			// has to enter the foreground itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(standby);
			} else {
				startService(standby);
			}
			// The service is started as well as bound. onDestroy only unbinds, so the server keeps
			// running after this screen is gone, and only turning the setting off stops it. A
			// failed bind leaves standbyBound false, so the next call tries again.
			standbyBound = bindService(standby, standbyConnection, Context.BIND_AUTO_CREATE);
		} else if (!preferences.getBoolean("pref_key_enable_perfect_remote", false) && standbyBound) {
			// It is unbound before stopService, so no connection of this screen keeps the service
			// alive past the stop request.
			unbindService(standbyConnection);
			standbyBound = false;
			standbyService = null;
			stopService(standby);
		}
	}

	/** A new video surface, for a decoder that resets or a display mode change. */
	public void refreshSurface() {
		// The old surface leaves the layout first, so the layout holds only one surface.
		if (surfaceView != null) {
			videoLayout.removeView(surfaceView);
		}
		surfaceView = new SurfaceView(this);
		CenterLayout.LayoutParams params = new CenterLayout.LayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		params.fillParent = true;
		videoLayout.addView(surfaceView, params);
		playbackController.setSurface(surfaceView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the settings or a system dialog hold the keys, they go to the activity's default
		// handling. The back key then reaches onBackPressed.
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
		// Back with the settings open pops only their fragment and gives the keys back to the
		// player.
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
		// Each reason is its own bit. Setting 2 and then 4 gives 6; clearing 2 leaves 4, and the
		// player still takes no keys.
		hideReasons = set ? hideReasons | reason : hideReasons & ~reason;
	}

	/** Starts the system's speech recogniser. */
	public void startVoiceSearch() {
		try {
			// Request code 2 is the one onActivityResult checks.
			startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 2);
		} catch (ActivityNotFoundException e) {
			Log.w("MainActivity", "No speech recogniser", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2: startVoiceSearch's recogniser; what it heard goes to the channel search.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null && playerView != null) {
			playerView.onVoiceSearch(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
		}
	}

	/** The purchase of the full version, through the billing stand-in, which answers unpaid. */
	public void startPurchase() {
		// This is assigned from each answer, so an unpaid answer leaves it false.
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
		// These are read in onUpdaterReleased. The updater reaches it through
		// PlayerView.releaseActivity once its dispose is done.
		resetPath = backupPath;
		resetPending = true;
		updater.requestDispose(true);
	}

	private final Handler reminderHandler = new Handler(Looper.getMainLooper());

	/** Every 10 s: a reminder whose programme has started shows over the player, and is then gone. */
	private final Runnable reminderCheck = new Runnable() {
		@Override
		public void run() {
			ProgrammeNotification due;
			// Every reminder due by now is taken in one pass, and each one shows for 10 s.
			while ((due = ProgrammeNotifications.pollDue(System.currentTimeMillis())) != null) {
				playerView.showMessage(due.channelName, due.title, 0, 10000);
			}
			reminderHandler.postDelayed(this, 10000);
		}
	};

	@Override
	protected void onDestroy() {
		// A restarted screen may already be the current one: only that one clears the flag.
		if (instance == this) active = false;
		preferences.unregisterOnSharedPreferenceChangeListener(remoteSettingListener);
		if (playbackController != null) {
			// Saves the channel's position and the last channel, and the volume and mute.
			playbackController.release();
		}
		// This ends the self-scheduling reminder chain, which would otherwise keep posting after
		// the screen is gone.
		reminderHandler.removeCallbacks(reminderCheck);
		// Only a running updater: the stop request is shared by every updater, so one that has
		// already ended (after a restore or reset) would otherwise stop the next start's updater.
		if (updater != null && updater.isRunning()) {
			updater.requestDispose(false);
		}
		if (standbyService != null) {
			// Back to the service's own answers while this screen is gone.
			standbyService.restartServer(null);
			standbyService = null;
		}
		if (standbyBound) {
			unbindService(standbyConnection);
			standbyBound = false;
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
		// Request code 1. The call answers false while the request is open, so the caller stops
		// there.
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
		// Without a pending reset, this is the end of an ordinary dispose, and the screen just
		// finishes.
		if (resetPending) {
			if (resetPath != null) {
				new SettingsBackup().restoreFromBackup(resetPath);
			} else {
				// commit, not apply: the write completes before the new screen reads the settings.
				preferences.edit().clear().commit();
				// Every file in the app's private files directory is deleted, not only the
				// settings.
				for (String file : fileList()) {
					deleteFile(file);
				}
			}
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}

	private StandbyService standbyService;
	private boolean standbyBound;

	private final ServiceConnection standbyConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Each connection gives the server a new callback bound to this screen.
			standbyService = ((StandbyService.LocalBinder) binder).getService();
			standbyService.restartServer(createRemoteCallback());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			standbyService = null;
		}
	};

	/**
	 * The PPR remote's view of this screen, called on the main thread. Item ids are indices into
	 * playerView.getChannels(); the playlist checksum guards them, so a play request with an
	 * out-of-date id arrives as -1.
	 * Favourites are ChannelCustoms' (lowercased channel name, lowercased playlist name or null).
	 */
	private RemoteCallback createRemoteCallback() {
		return new RemoteCallback() {
			private ArrayList<Track> channels() {
				// This never returns null. With no view or no list it returns an empty list, so
				// every id falls outside it.
				ArrayList<Track> list = playerView != null ? playerView.getChannels() : null;
				return list != null ? list : new ArrayList<Track>();
			}

			// Ids outside the current list, including the -1 of a stale checksum, give null, and
			// the callers then do nothing.
			private Track channel(int itemId) {
				ArrayList<Track> list = channels();
				if (itemId < 0 || itemId >= list.size()) {
					return null;
				}
				return list.get(itemId);
			}

			private String playlistName(Track track) {
				return track.sourceInfo != null ? track.sourceInfo.name : null;
			}

			@Override
			public boolean isAvailable() {
				return playerView != null;
			}

			@Override
			public List<RemoteCallback.Entry> getEntries() {
				ArrayList<Track> list = channels();
				List<RemoteCallback.Entry> entries = new ArrayList<>(list.size());
				for (int i = 0; i < list.size(); i++) {
					Track track = list.get(i);
					RemoteCallback.Entry entry = new RemoteCallback.Entry();
					entry.id = i;
					entry.title = track.key;                  // channel name
					entry.playlistId = playlistName(track);
					entry.groupName = track.path;             // group title
					entry.urlHash = track.title != null ? track.title.hashCode() : 0;   // title holds the URL
					entry.playedNum = track.title != null ? PlayedUrlCache.getWatchedCount(track.title) : 0;
					entry.iconId = track.label;               // logo file in IoUtils.getLogosDir()
					entries.add(entry);
				}
				return entries;
			}

			@Override
			public int getEntryIndex() {
				ArrayList<Track> list = channels();
				// This follows the scheme of List.hashCode over five fields per channel, and int
				// overflow just wraps. An empty list gives 1. One channel with all five fields
				// null gives 31, 961, 29791, 923521, then 28629151. Any change of a name, URL,
				// group, logo, playlist or order changes the result.
				int checksum = 1;
				for (int i = 0; i < list.size(); i++) {
					Track track = list.get(i);
					checksum = 31 * checksum + (track.key != null ? track.key.hashCode() : 0);
					checksum = 31 * checksum + (track.title != null ? track.title.hashCode() : 0);
					checksum = 31 * checksum + (track.path != null ? track.path.hashCode() : 0);
					checksum = 31 * checksum + (track.label != null ? track.label.hashCode() : 0);
					String playlist = playlistName(track);
					checksum = 31 * checksum + (playlist != null ? playlist.hashCode() : 0);
				}
				return checksum;
			}

			@Override
			public List<RemoteCallback.Record> getRecords() {
				ArrayList<FavoriteChannel> favorites = ChannelCustoms.getFavoriteChannels();
				List<RemoteCallback.Record> records = new ArrayList<>();
				if (favorites != null) {
					for (FavoriteChannel favorite : favorites) {
						RemoteCallback.Record record = new RemoteCallback.Record();
						record.title = favorite.channelName;
						record.playlistId = favorite.playlistName;
						records.add(record);
					}
				}
				return records;
			}

			@Override
			public int getRecordIndex() {
				ArrayList<FavoriteChannel> favorites = ChannelCustoms.getFavoriteChannels();
				// A null favourite list and an empty one both give 1.
				int checksum = 1;
				if (favorites != null) {
					for (FavoriteChannel favorite : favorites) {
						checksum = 31 * checksum + (favorite.channelName != null ? favorite.channelName.hashCode() : 0);
						checksum = 31 * checksum + (favorite.playlistName != null ? favorite.playlistName.hashCode() : 0);
					}
				}
				return checksum;
			}

			/** The loaded EPG window (EpgLoader keeps programmes sorted by start, shift applied). */
			@Override
			public List<RemoteCallback.Item> getItems(int itemId, int depth, long timeNow) {
				Track track = channel(itemId);
				if (track == null || track.timeline == null) {
					// This returns null for an unknown id or a channel without a guide. Otherwise
					// it returns a list, which may be empty.
					return null;
				}
				// A timeNow of 0 or less means the device's clock.
				long now = timeNow > 0 ? timeNow : System.currentTimeMillis();
				List<RemoteCallback.Item> items = new ArrayList<>();
				// A copy is walked, so a change to the programme list during the loop does not
				// reach it.
				for (Programme programme : new ArrayList<>(track.timeline.programmes)) {
					// A depth of 0 or less means no limit. Otherwise at most depth programmes are
					// returned.
					if (depth > 0 && items.size() >= depth) {
						break;
					}
					// A programme ending exactly at now counts as over. Untitled programmes and
					// those with start 0 are skipped too.
					if (programme.title == null || programme.start == 0 || programme.stop <= now) {
						continue;
					}
					RemoteCallback.Item item = new RemoteCallback.Item();
					item.title = programme.title;
					item.category = programme.category;
					item.description = programme.description;
					item.start = programme.start;
					item.stop = programme.stop;
					items.add(item);
				}
				return items;
			}

			/** Only a logo some channel uses, so a client cannot name any other file. */
			@Override
			public File getFile(String iconId) {
				String logosDir = IoUtils.getLogosDir();
				if (TextUtils.isEmpty(iconId) || logosDir == null) {
					return null;
				}
				for (Track track : channels()) {
					// The id must equal a channel's label exactly. The first match decides, and a
					// missing file gives null.
					if (iconId.equals(track.label)) {
						File file = new File(logosDir, track.label);
						return file.isFile() ? file : null;
					}
				}
				return null;
			}

			/** Plays the channel; the archive window and position (start, stop, playPos) are not used. */
			@Override
			public void open(int itemId, long start, long stop, long playPos) {
				Track track = channel(itemId);
				if (track != null) {
					// This goes through playTrack, so a locked channel still asks for the PIN on
					// this screen.
					playerView.playTrack(track, false);
				}
			}

			/** A remote button acts as that key on this screen: "KEYCODE_DPAD_UP" etc. (or a key code number from API 29). */
			@Override
			public void open(String btnCode) {
				int keyCode = KeyEvent.keyCodeFromString(btnCode);
				if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
					// Both events go through dispatchKeyEvent, so they meet the same checks as a
					// real key: the settings, the hide reasons and the player's windows.
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
					dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
				}
			}
		};
	}

	/** No premium device is known to this build. */
	public static boolean isPremiumDevice() {
		return false;
	}
}

/*
 * Tests the settings screen over the player on a TV-sized landscape configuration. logIn starts
 * the StandInServers, logs in as demo and waits until the channels are loaded and the updater has
 * no pending work. close destroys whichever screen is current, waits for the updater thread to
 * end, and restores the font size and theme. Settings are reached by key presses through
 * openSettings, except in the slot test, which calls openSettings on a paused activity. Results
 * are checked through preferences, row counts read straight from the SQLite files, and the
 * activities started.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.alexplay.appax.R;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.settings.PlaylistPreference;
import com.belrivio.pp.settings.SettingsFragment;
import com.belrivio.pp.util.FilePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.server.StandInServers;

/** The settings screen over the player, from a logged-in start (account demo, XC). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsTest {

	/**
	 * The restore test replaces this with the restarted screen, so close always destroys the
	 * current one.
	 */
	private ActivityController<MainActivity> main;
	private PlayerView playerView;

	@Before
	public void logIn() throws Exception {
		StandInServers.start();
		main = Session.logIn("demo", "demo123");
		playerView = Session.playerView(main.get());
		// Waits for two conditions: channels are present and the updater has no pending work, so
		// every test starts from filled databases.
		Session.await(() -> playerView.getChannels().isEmpty() || main.get().getUpdater().hasPendingWork() ? null : playerView);
	}

	/** The updater thread closes the shared databases when it ends: it ends before the next test. */
	@After
	public void close() throws Exception {
		// The updater is taken before destroy, so close can wait on its thread after the screen is
		// gone.
		PlaylistUpdater updater = main.get().getUpdater();
		main.pause().stop().destroy();
		Session.await(() -> updater.isAlive() ? null : updater);
		// Font size 2 is the index the font test takes as its starting size. ThemeManager.init
		// runs again after the change.
		MainActivity.preferences.edit().putString("pref_key_font_size", "2").commit();
		ThemeManager.init();
	}

	/**
	 * Sends a full press (down, then up). It then draws the player view once into an off-screen
	 * bitmap, as a display frame would, and runs the main looper's pending tasks.
	 */
	private void key(int code) {
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		playerView.draw(new Canvas(Bitmap.createBitmap(playerView.getWidth(), playerView.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MENU, then OK on the last button of the playback controls. */
	private SettingsFragment openSettings() {
		key(KeyEvent.KEYCODE_MENU);
		// From the button that MENU focuses, five RIGHT presses reach the last control, which is
		// the sixth when the first one has focus.
		for (int i = 0; i < 5; i++) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(playerView.isSettingsVisible());
		// The settings fragment sits in the container whose id is android.R.id.content + 1.
		return (SettingsFragment) main.get().getFragmentManager().findFragmentById(android.R.id.content + 1);
	}

	private static long rows(String database, String table) {
		Context context = RuntimeEnvironment.getApplication();
		// Opens the database file read-only by its path, apart from the app's own connection. The
		// finally closes it even when the count throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	@Test
	public void changedFontSizeReachesTheOsdMetricsOnClose() {
		// This is the row height at the starting size, which the final assertion takes to be size
		// index 2.
		float medium = OsdView.rowHeight;
		SettingsFragment settings = openSettings();
		((ListPreference) settings.findPreference("pref_key_font_size")).setValue("4");
		// BACK closes the settings. Only then does the chosen size reach OsdView's static metrics.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(playerView.isSettingsVisible());
		assertEquals(4, OsdView.sizeIndex);
		// Row height scales by the ratio of the table entries. For example, a medium height of 40
		// with sizeTable[2] = 1 and sizeTable[4] = 1.5 expects 40 × 1.5 / 1 = 60.
		assertEquals(medium * OsdView.sizeTable[4] / OsdView.sizeTable[2], OsdView.rowHeight, 1e-6f);
	}

	@Test
	public void logOutEmptiesTheDatabasesAndOpensTheLoginScreen() throws Exception {
		// There must be channel rows first, so the zero counts after logout show a real deletion.
		assertTrue(rows("playlist.db", "channel") > 0);
		SettingsFragment settings = openSettings();
		settings.findPreference("infa_pref_key_logout").performClick(settings.getPreferenceScreen());
		// Logout asks for confirmation. The positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Session.idle(50);

		// The whole login preferences file must be empty. The tables of both databases, counted
		// together, must hold no rows.
		assertTrue(main.get().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(0, rows("playlist.db", "playlist") + rows("playlist.db", "channel"));
		assertEquals(0, rows("epg.db", "epg_source") + rows("epg.db", "epg_programme"));
		assertEquals(InfaLoginActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		// The next start asks for the login again.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		// A fresh MainActivity without the login key sends the viewer straight to the login
		// screen.
		assertEquals(InfaLoginActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Clicks a settings entry that opens the file picker, picks in it and hands the answer back. */
	private void pick(SettingsFragment settings, String key, boolean file) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		// The preference click starts FilePicker for a result. Its intent is both the picker's
		// input and the key under which the result comes back.
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		ActivityController<FilePicker> picker = Robolectric.buildActivity(FilePicker.class, request.intent).setup();
		if (file) {
			ListView list = picker.get().getListView();
			for (int i = 0; i < list.getCount(); i++) {
				// Clicks every row whose name ends in .ppbck, the extension of the backup the
				// earlier pick wrote.
				if (list.getItemAtPosition(i).toString().endsWith(".ppbck")) {
					list.performItemClick(null, i, i);
				}
			}
		} else {
			// In folder mode the choose button accepts the folder being shown.
			picker.get().findViewById(R.id.btnChoose).performClick();
		}
		assertTrue(picker.get().isFinishing());
		// The picker must have finished. Its result then goes to the main activity under the
		// original request intent.
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
	}

	@Test
	public void restoreBringsBackTheBackupsSettingsAndDataServerAndTheSettingsOpenAgain() throws Exception {
		// These two values are what the backup will hold.
		MainActivity.preferences.edit().putString("pref_key_user_agent", "Agent/1").putString("pref_key_iptv_data_server", "localhost").commit();
		SettingsFragment settings = openSettings();
		// A folder pick writes the backup. The user agent is then changed and the data server
		// removed, so the restore has something to bring back.
		pick(settings, "pref_key_backup_settings", false);
		((EditTextPreference) settings.findPreference("pref_key_user_agent")).setText("Agent/2");
		// The data server (no entry on an account's screen) is gone since the backup.
		MainActivity.preferences.edit().remove("pref_key_iptv_data_server").commit();

		pick(settings, "pref_key_restore_settings", true);
		// Restore finishes the current screen. Waiting for that ensures the restore has run before
		// the checks.
		Session.await(() -> main.get().isFinishing() ? main : null);
		assertEquals("Agent/1", MainActivity.preferences.getString("pref_key_user_agent", null));
		// The databases were deleted and the backup's playlist put back, then the app starts
		// again (the system ends the old screen after the new one starts) and loads its channels
		// from the data server: its playlist is the updater's default one, numbered -1.
		assertEquals(1, rows("playlist.db", "playlist"));
		// Builds the screen the restore launched before destroying the old one, the same order the
		// existing comment gives for the system.
		ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		main.pause().stop().destroy();
		main = restarted;
		playerView = Session.playerView(main.get());
		List<Track> channels = Session.await(() -> playerView.getChannels().isEmpty() ? null : playerView.getChannels());
		assertEquals(-1, channels.get(0).sourceInfo.index);
		// On the restarted screen the updater is running and the settings still offer logout, so
		// the login survived the restore.
		assertTrue(main.get().getUpdater().isRunning());
		assertNotNull(openSettings().findPreference("infa_pref_key_logout"));
	}

	@Test
	public void playlistSlotEditedInItsDialogIsStored() throws Exception {
		// This build takes the playlist slots off the screen when it resumes: opened over a
		// paused player, the screen has them.
		main.pause();
		main.get().openSettings();
		// openSettings on the activity only queues a fragment transaction. Executing it makes the
		// fragment findable right away.
		main.get().getFragmentManager().executePendingTransactions();
		SettingsFragment settings = (SettingsFragment) main.get().getFragmentManager().findFragmentById(android.R.id.content + 1);
		PlaylistPreference slot = (PlaylistPreference) settings.findPreference("pref_key_playlist_1");
		slot.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) slot.getDialog();
		((EditText) dialog.findViewById(R.id.etName)).setText("Minha lista");
		// The positive button stores the slot. The short idle lets the write complete before
		// playlistDb is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Session.idle(50);
		assertEquals("Minha lista", PlaylistUpdater.playlistDb.getPlaylists(1).get(0).name);
		// Resumes the paused screen so close can take it through pause, stop and destroy.
		main.resume();
	}
}

package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServers;

/**
 * The channel window's options menu (MENU), through the keys as the viewer presses them, with the
 * demo account's channels: Canal Um, Info 24, Esporte Mais, Arena Futebol, ...
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelMenuTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void logIn() {
		StartApp.install();
		StandInServers.start();
		PlayerView.pinCheckTime = 0;
		Session.signedIn("demo", "demo123");
	}

	@After
	public void stop() {
		// A test that fails midway still leaves its activity running; quitting here also waits out
		// its updater.
		if (controller != null) quit();
	}

	@Test
	public void favouritesOnlyListsTheFavouriteAfterARestart() throws Exception {
		start();
		// OK opens the channel list, and two DOWNs select its third channel, Esporte Mais.
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		// The menu ends with favourites, lock, show favourites; UP from the first item wraps.
		keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		// A single UP wraps to the last item, show favourites.
		keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		// The restart checks that the favourites-only view was stored, not just held in memory.
		quit();

		start();
		// One row: DOWN stays on it.
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Esporte Mais", playing());
	}

	@Test
	public void lockedChannelPlaysOnlyWithTheRightPin() throws Exception {
		start();
		// Lock Info 24: with no PIN yet, the PIN entered becomes it.
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		// The four digits and OK become the PIN and lock the selected Info 24.
		keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_CENTER);

		// The list still selects Info 24; OK asks for the PIN, and 0000 is wrong.
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_DPAD_CENTER);
		assertNotEquals("Info 24", playing());
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Info 24", playing());
	}

	@Test
	public void searchFindsAChannelByItsLettersAndPlaysIt() throws Exception {
		start();
		// Info 24 has no archive: the search is the menu's third item.
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		// The letters A and R narrow the search to Arena Futebol, which OK then plays.
		keys(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Arena Futebol", playing());
	}

	@Test
	public void channelMovedToANewGroupIsListedThere() throws Exception {
		// commit() writes synchronously, so the mode is set before MainActivity reads it in setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_groups_management_mode", true).commit();
		start();
		// Info 24 (group Notícias); the groups panel is the third item, its first row the new group.
		keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's EditText is found in its view tree and filled in directly, instead of
		// through key presses.
		Session.find(dialog.getWindow().getDecorView(), EditText.class).setText("Minhas");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This runs the work that the positive button's click posted.
		idle();

		assertEquals("Minhas", channel("Info 24").path);
		// Reloading the customs from storage checks that the new group was saved, not only set on
		// the loaded Track.
		ChannelCustoms.load();
		assertEquals("Minhas", ChannelCustoms.getGroupTitle(channel("Info 24")));
	}

	private void start() {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Loaded, and the updater idle, so no new list moves the selection.
		Session.await(() -> view().getChannels().size() == 7 && !controller.get().getUpdater().hasPendingWork() ? controller : null);
	}

	private void quit() {
		// The updater is taken before the controller is cleared, so its thread can still be
		// awaited afterwards.
		PlaylistUpdater updater = controller.get().getUpdater();
		controller.pause().stop().destroy();
		controller = null;
		// await polls until the lambda returns non-null; that happens only once the updater thread
		// is no longer alive.
		Session.await(() -> updater.isAlive() ? null : updater);
	}

	private PlayerView view() {
		return Session.playerView(controller.get());
	}

	private String playing() {
		Track track = view().currentTrack();
		return track == null ? null : track.key;
	}

	private Track channel(String name) {
		for (Track track : view().getChannels()) {
			if (name.equals(track.key)) return track;
		}
		return null;
	}

	private void keys(int... codes) {
		for (int code : codes) {
			// Each key is sent as a down/up pair, the way a remote sends it.
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			// Idling after each key lets its posted work finish before the next key arrives.
			idle();
		}
	}

	private static void idle() {
		// idle() runs only the main looper's tasks that are due now; delayed ones stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

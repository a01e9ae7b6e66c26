package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrivio.pp.custom.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

import stubs.server.StandInServers;

/** The main screen's jobs, through the keys a remote control sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	private ActivityController<MainActivity> controller;
	private PlayerView view;
	private final ArrayList<Track> channels = new ArrayList<>();

	@Before
	public void start() {
		StandInServers.start();
		StartApp.install();
		RuntimeEnvironment.getApplication().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE)
				.edit().putBoolean("is_logged_in", true).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		view = Session.playerView(controller.get());
		// Named after their order, each with a stream of the stand-in server.
		for (String[] channel : new String[][]{{"One", "101"}, {"Two", "102"}, {"Three", "201"}}) {
			Track track = new Track();
			track.key = channel[0];
			track.title = "http://localhost/live/demo/demo123/" + channel[1] + ".ts";
			track.playable = true;
			channels.add(track);
		}
		// The channels come after the updater's own first pass (it has no playlist here).
		for (int i = 0; i < 100 && controller.get().getUpdater().hasPendingWork(); i++) {
			sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		view.setChannels(channels, null, false, false);
	}

	@After
	public void quit() {
		PlaylistUpdater updater = controller.get().getUpdater();
		// Destroys only once the updater is idle, then waits for its thread to end so it cannot
		// run on into the next test.
		Session.await(() -> updater.hasPendingWork() ? null : updater);
		controller.pause().stop().destroy();
		Session.await(() -> updater.isAlive() ? null : updater);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void press(int... codes) {
		for (int code : codes) {
			// Each key is handled, the main looper drained and a frame drawn before the next key,
			// as on a device.
			controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			shadowOf(Looper.getMainLooper()).idle();
			frame();
		}
	}

	/** Waits, as a viewer would, until the channel opened plays: its first frame ends the switch. */
	private Track waitPlaying() {
		// At most 50 rounds of 100 ms looper time plus 20 ms real time. The extra 300 ms lets the
		// switch finish after the first frame.
		for (int i = 0; i < 50 && !(player().isReady() && playing() != null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return playing();
	}

	private com.belrivio.pp.player.PlaybackController player() {
		try {
			// The player is held in PlayerView's private field "player", so it is read by
			// reflection.
			java.lang.reflect.Field field = PlayerView.class.getDeclaredField("player");
			field.setAccessible(true);
			return (com.belrivio.pp.player.PlaybackController) field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Track playing() {
		return player().getCurrentItem();
	}

	@Test
	public void channelChosenInTheWindowPlays() {
		// Centre opens the window, down moves to the second channel, centre plays it.
		press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Two", waitPlaying().key);
		press(KeyEvent.KEYCODE_CHANNEL_UP);
		assertEquals("Three", waitPlaying().key);
		// Channel up from the last one wraps to the first.
		press(KeyEvent.KEYCODE_CHANNEL_UP);
		assertEquals("One", waitPlaying().key);
	}

	@Test
	public void quickSwitchesPlayTheChannelTheScreenNames() {
		// The second press comes while the player still opens the first channel.
		press(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP);
		// With nothing playing, the first press names One and the second Two; the later press must
		// win.
		assertEquals("Two", waitPlaying().key);
	}

	/** A tap as the screen sends it, then the frame that takes it. */
	private void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame();
		// What it opens slides in over a quarter of a second.
		sleep(300);
		frame();
	}

	/** The display draws the screen at each frame. */
	private void frame() {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void onScreenRemoteTakesTaps() {
		// Its tab at the right edge slides it in; its channel-up button plays the first channel.
		tap(1900, 540);
		tap(1751, 435);
		assertEquals("One", waitPlaying().key);
	}

	@Test
	public void backAsksBeforeLeaving() {
		// Back opens the question with yes focused: down then centre picks no, centre alone picks
		// yes.
		press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse("no keeps the player", controller.get().isFinishing());
		press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("yes leaves", controller.get().isFinishing());
	}
}

package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.alexplay.appax.R;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.ValuePicker;
import com.belrivio.pp.player.PlaybackController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServers;

/** Channels played through MainActivity's PlaybackController, its events seen by the PlayerView. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * 86,400,000 ms, still within int. Used as media length so no stream ends during a test.
	 */
	private static final int DAY = 24 * 3600 * 1000;
	private final List<String> events = new ArrayList<>();
	private PlayerView view;
	private PlaybackController player;
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	/**
	 * Every main screen the test started ends, and its updater too: the updaters share one stop
	 * request and the databases. One still at its start would take the stop as another's and wait.
	 */
	@After
	public void quit() {
		for (ActivityController<MainActivity> controller : started) {
			PlaylistUpdater updater = controller.get().getUpdater();
			// A screen a test already destroyed skips the idle wait, but its updater thread is
			// still waited out.
			if (!controller.get().isDestroyed()) {
				Session.await(() -> updater.hasPendingWork() ? null : updater);
				controller.pause().stop().destroy();
			}
			Session.await(() -> updater.isAlive() ? null : updater);
		}
	}

	@Test
	public void channelPlaysWithTheDecoderChosenForIt() throws Exception {
		start();
		String[][] cases = {
				// pref_key_decoder, the choice saved for the channel's URL, the backend that plays, the stream
				{"native", null, "NativePlayer", "101"},
				{"hw", null, "IjkPlayer", "102"},
				{"hw_plus", null, "ExoPlayerWrapper", "201"},
				{"native", "sw", "IjkPlayer", "202"},
		};
		Track previous = null;
		for (String[] c : cases) {
			// commit() so the next play reads the new decoder.
			MainActivity.preferences.edit().putString("pref_key_decoder", c[0]).commit();
			Track channel = channel("http://localhost/live/demo/demo123/" + c[3] + ".ts");
			// A choice saved for the URL overrides the preference: native with "sw" saved plays
			// IjkPlayer.
			if (c[1] != null) PlaybackController.saveDecoderForItem(channel, c[1]);
			play(channel);
			waitFor("2");
			waitFor("3");
			// backend is private, so it is read by reflection.
			assertEquals(c[2], ReflectionHelpers.getField(player, "backend").getClass().getSimpleName());
			if (previous != null) {
				// Leaving a channel saves it as the last one.
				assertEquals(previous.key + "," + previous.title, MainActivity.preferences.getString("pref_key_last_channel", null));
			}
			previous = channel;
		}
	}

	@Test
	public void failedStreamFallsBackAndDroppedStreamReconnects() throws Exception {
		start();
		// auto tries native first: its MediaPlayer cannot open this one, so hw plays it.
		MainActivity.preferences.edit().putString("pref_key_decoder", "auto").commit();
		Track refused = channel("http://localhost/live/demo/demo123/101.ts");
		// ShadowMediaPlayer throws this IOException when the URL is set as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(refused.title), new IOException("refused"));
		play(refused);
		waitFor("3");
		assertEquals("IjkPlayer", ReflectionHelpers.getField(player, "backend").getClass().getSimpleName());
		// No event "10": the fallback kept the failure from the viewer.
		assertFalse(events.contains("10"));

		// With native alone there is nothing to fall back to: the viewer gets the error.
		MainActivity.preferences.edit().putString("pref_key_decoder", "native").commit();
		play(refused);
		waitFor("10");

		// A stream that drops 5 s in is opened again (the player reconnects one that has played
		// for more than 3 s by the wall clock).
		Track dropping = channel("http://localhost/live/demo/demo123/102.ts");
		// A day-long stream with a 200 ms preparation delay.
		ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(DAY, 200);
		// The server error comes at 5000 ms of playback.
		media.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dropping.title), media);
		play(dropping);
		waitFor("2");
		// 3100 ms of real time passes the 3 s wall-clock limit before the error.
		Thread.sleep(3100);
		waitFor("1 RECONNECTING_CHANNEL");
		waitFor("2 RECONNECTING_CHANNEL");
	}

	@Test
	public void channelTheServerLacksEndsInTheFailureMessageAfterTheFallbackAndChannelDownPlaysTheOneBefore() throws Exception {
		ActivityController<MainActivity> controller = start();
		// auto: native's MediaPlayer and then hw's ijkplayer each fail to open the stream (404).
		MainActivity.preferences.edit().putString("pref_key_decoder", "auto").commit();
		Track before = channel("http://localhost/live/demo/demo123/201.ts");
		Track dead = channel("http://localhost/live/demo/demo123/999.ts");
		// The channels come after the updater's own first pass (it has no playlist here) and after
		// the empty list it posted has reached the view.
		Session.await(() -> controller.get().getUpdater().hasPendingWork() ? null : true);
		shadowOf(Looper.getMainLooper()).idle();
		view.setChannels(new ArrayList<>(List.of(channel("http://localhost/live/demo/demo123/101.ts"), before, dead)), null, false, false);
		play(dead);
		waitFor("10");
		assertEquals("IjkPlayer", ReflectionHelpers.getField(player, "backend").getClass().getSimpleName());
		// The message dialog's second item holds "<channel name>: <failure text>".
		assertEquals(dead.key + ": " + view.getContext().getString(R.string.text_failure),
				((ValuePicker) view.messageDialog.getItems().get(1)).secondaryItems[0]);

		events.clear();
		// The list order is 101, before, dead, so channel down from dead plays before.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
		waitFor("2");
		assertSame(before, player.getCurrentItem());
	}

	@Test
	public void udpxyServerCarriesMulticastLinks() throws Exception {
		start();
		List<DataSource> opened = new ArrayList<>();
		// Records every source opened and gives each a day-long stream, so the last entry is the
		// URL last played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return new ShadowMediaPlayer.MediaInfo(DAY, 200);
		});
		MainActivity.preferences.edit().putString("pref_key_udpxy_server", "192.168.1.2:4022").commit();
		String[][] links = {
				{"udp://@239.1.1.1:1234", "http://192.168.1.2:4022/udp/239.1.1.1:1234"},
				{"rtp://@239.1.1.2:5000", "http://192.168.1.2:4022/udp/239.1.1.2:5000"},
				{"http://localhost/live/demo/demo123/3.ts", "http://localhost/live/demo/demo123/3.ts"},
		};
		for (String[] link : links) {
			play(channel(link[0]));
			waitFor("2");
			assertEquals(DataSource.toDataSource(link[1]), opened.get(opened.size() - 1));
		}
	}

	@Test
	@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
	public void aspectChoiceSizesTheVideoInsideTheScreen() throws Exception {
		SurfaceView surface = ReflectionHelpers.getField(start().get(), "surfaceView");
		play(channel("http://localhost/live/demo/demo123/201.ts"));
		waitFor("2");
		// Aspect indices are 1-based into PlaybackController.ASPECT_RATIOS: 2 is 4:3, 3 is 16:9.
		player.setPanelOffset(2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// On the 1920x1080 px screen, 4:3 at full height is 1080 x 4 / 3 = 1440 wide. 16:9 fills
		// the whole screen.
		assertEquals(1440, surface.getWidth());
		player.setPanelOffset(3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1920, surface.getWidth());
		assertEquals(1080, surface.getHeight());
	}

	@Test
	public void playResumesWhereThePlayedUrlCacheLeftOff() throws Exception {
		String film = "http://localhost/movie/demo/demo123/7.mp4";
		// A 100 s film, so the 30 s position is well inside it.
		ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(100_000, 200);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(film), media);
		ActivityController<MainActivity> first = start();
		// Starts at position 0.
		player.openUrl(film, film, 2, 0);
		waitFor("2");
		// 30 s of looper time is 30 s of playback, so the stored position should fall between
		// 30,000 and 32,000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Leaving the app saves the position in playedURLs.xml; the next start reads it back.
		first.pause().stop().destroy();
		start();
		long stored = player.getStoredPosition(film);
		assertTrue("stored " + stored, stored >= 30_000 && stored < 32_000);
		// The cast cannot overflow: the position is below 100,000 ms.
		player.openUrl(film, film, 2, (int) stored);
		waitFor("3 PLAY_AFTER_SEEKING");
		assertTrue(player.getPosition() >= stored);
	}

	@Test
	@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void volumeOverlayShowsTheSoundOffIconWhileMuted() {
		ActivityController<MainActivity> controller = start();
		// The classic overlay's icon, at the top centre: a red cross while muted, a green speaker with sound.
		int muted = overlayIconAfterMuteKey(controller);
		assertTrue(Integer.toHexString(muted), Color.red(muted) > Color.green(muted));
		int sound = overlayIconAfterMuteKey(controller);
		assertTrue(Integer.toHexString(sound), Color.green(sound) > Color.red(sound));
	}

	private static int overlayIconAfterMuteKey(ActivityController<MainActivity> controller) {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_MUTE));
		View root = controller.get().getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		// y = 1080 x 0.0185 = 19.98, rounded to row 20, where the overlay's icon sits.
		return frame.getPixel(frame.getWidth() / 2, Math.round(frame.getHeight() * 0.0185f));
	}

	/** A logged-in start; the test sees the player's events on their way to the PlayerView. */
	private ActivityController<MainActivity> start() {
		StandInServers.start();
		StartApp.install();
		RuntimeEnvironment.getApplication().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE)
				.edit().putBoolean("is_logged_in", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		view = ReflectionHelpers.getField(controller.get(), "playerView");
		player = ReflectionHelpers.getField(controller.get(), "playbackController");
		// Every event is recorded before the view gets it, so waitFor sees exactly what the view
		// saw.
		player.setRenderTarget((type, extra) -> {
			events.add(type + (extra == null ? "" : " " + extra));
			view.onPlayerEvent(type, extra);
		});
		return controller;
	}

	private static Track channel(String url) {
		Track channel = new Track();
		// The same URL always gives the same key, so a channel can be matched by key and title.
		channel.key = "Channel " + url.hashCode();
		channel.title = url;
		return channel;
	}

	private void play(Track channel) {
		// Cleared so waitFor matches only this play's events.
		events.clear();
		view.playTrack(channel, false);
	}

	private void waitFor(String event) {
		Session.await(() -> events.contains(event) ? event : null);
	}
}

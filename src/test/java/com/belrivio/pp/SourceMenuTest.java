/*
 * Tests the source menu of the playback controls: films and series from the Xtream account, and
 * files on shared storage. logIn installs the system parts, signs in directly and waits for the
 * channels. choose moves the top window's selection down to a named row, presses OK and waits
 * until a list window is no longer busy. names reads the items' titles. media reaches by
 * reflection into the app's playback controller for the MediaPlayer shadow, so tests can check the
 * URL given to the player and move its position.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.osd.PluginListWindow;
import com.belrivio.pp.player.PlayedUrlCache;
import com.belrivio.pp.source.HttpClient;
import com.belrivio.pp.source.InfoFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServers;

import java.io.File;
import java.util.ArrayList;

/** Films, series and local files, chosen from the source menu of the playback controls. */
@RunWith(RobolectricTestRunner.class)
public class SourceMenuTest {

	private static final String SERVER = "http://localhost";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PlayerView view;

	/** Logged in to the stand-in Xtream account demo, its channels loaded. */
	@Before
	public void logIn() throws Exception {
		// install comes first so the media provider, services and receivers are in place when the
		// activity starts.
		StartApp.install();
		StandInServers.start();
		Session.signedIn("demo", "demo123");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = Session.playerView(activity);
		Session.await(() -> view.getChannels().isEmpty() ? null : view);
	}

	@After
	public void quit() {
		controller.pause().stop().destroy();
	}

	@Test
	public void filmOpensItsDetailsAndPlaysItsUrl() throws Exception {
		view.openSourceMenu();
		choose("Films");
		// The categories must appear in this order, then the films of Drama.
		assertEquals("[Drama, Ação, Comédia]", names().toString());
		choose("Drama");
		assertEquals("[O Farol, Mar de Papel]", names().toString());

		// The details: the poster, and the film's info as the info panel shows it.
		PluginListWindow films = (PluginListWindow) view.topWindow();
		// The poster loads in the background; await polls until getPreviewBitmap is non-null.
		Session.await(films::getPreviewBitmap);
		// The description of row 0 is the URL of the film's info request, which is fetched and
		// formatted as the info panel does.
		String info = films.getDataSource().getDescription(0);
		assertTrue(info, info.endsWith("action=get_vod_info&vod_id=5001"));
		String details = new InfoFormatter().transform(HttpClient.fetch(info, "UTF-8"));
		assertTrue(details, details.contains("{Genre: }Drama\n{Plot: }Um faroleiro guarda um segredo numa ilha isolada."));

		choose("O Farol");
		// Choosing the film gives the player the movie URL built from the account and the film's
		// id.
		assertEquals(DataSource.toDataSource(SERVER + "/movie/demo/demo123/5001.mp4"), media().getDataSource());
	}

	@Test
	public void seriesEpisodePlays() throws Exception {
		view.openSourceMenu();
		choose("Series");
		assertEquals("[Cidade Alta, Turma do Bairro]", names().toString());
		choose("Cidade Alta");
		assertEquals("[Season 1, Season 2]", names().toString());
		choose("Season 1");
		assertEquals("[A Chegada, O Hóspede, A Herança]", names().toString());
		choose("O Hóspede");
		assertEquals(DataSource.toDataSource(SERVER + "/series/demo/demo123/8002.mp4"), media().getDataSource());
	}

	@Test
	public void localFilePlaysAndRecordsItsProgress() throws Exception {
		// Empty files are enough, since opening an empty file succeeds. The canonical path is what
		// the player must receive.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		new File(movies, "Holiday.mp4").createNewFile();
		new File(movies, "Song.mp3").createNewFile();
		String holiday = new File(movies, "Holiday.mp4").getCanonicalPath();

		view.openSourceMenu();
		choose("Files");
		choose("Movies");
		assertEquals("[.., Holiday.mp4, Song.mp3]", names().toString());
		choose("Holiday.mp4");
		assertEquals(DataSource.toDataSource(holiday), media().getDataSource());
		// The player reaches STARTED only after the file opened, because prepare opens it before
		// reporting the player prepared.
		Session.await(() -> media().getState() == ShadowMediaPlayer.State.STARTED ? media() : null);
		media().setCurrentPosition(6 * 3600 * 1000);	// a quarter of the day-long stand-in media

		// The next file: the browser opens again at the one playing, whose progress is then kept.
		view.openSourceMenu();
		choose("Files");
		choose("Song.mp3");
		// Six hours of a 24-hour media is 6/24 = 0.25, which was recorded when the next file
		// replaced this one.
		assertEquals(0.25f, PlayedUrlCache.getProgress(holiday), 0.01f);
		view.openSourceMenu();
		choose("Files");
		// Item 1 is Holiday.mp4, because item 0 is the ".." row.
		assertEquals(0.25f, ((ImageTextItem) view.topWindow().getItems().get(1)).progress, 0.01f);
	}

	/** The MediaPlayer the app plays with. */
	private ShadowMediaPlayer media() {
		// Follows the fields playbackController, then backend, then mediaPlayer. Renaming any of
		// them breaks this lookup.
		Object backend = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "playbackController"), "backend");
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(backend, "mediaPlayer"));
	}

	/** Moves the selection of the top window down to the named row, and presses OK. */
	private void choose(String name) throws Exception {
		Carousel window = view.topWindow();
		int index = names().indexOf(name);
		assertTrue(name + " in " + names(), index >= 0);
		// Only DOWN presses are sent, from the current selection to the target, so the target must
		// be at or below the current selection.
		for (int i = window.getSelectedIndex(); i < index; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Waits only while the top window is a PluginListWindow that is still loading. Any other
		// window ends the wait at once.
		Session.await(() -> view.topWindow() instanceof PluginListWindow && ((PluginListWindow) view.topWindow()).isBusy() ? null : view);
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<>();
		// Every item of the top window is assumed to be an ImageTextItem; any other type throws
		// ClassCastException.
		for (BaseItem item : view.topWindow().getItems()) names.add(((ImageTextItem) item).titleText);
		return names;
	}

	private void key(int code) {
		// Unlike the settings test, no frame is drawn here. Only the main looper runs after the
		// press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.cache.ProgrammeNotifications;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.TextRenderer;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.CardView;
import com.belrivio.pp.f.clock.TimedTextView;
import com.belrivio.pp.f.clock.ValuePicker;
import com.belrivio.pp.osd.OsdInfoBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import billing.Billing;
import stubs.server.StandInServers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The guide, the archive (catch-up) and the reminders of the player screen, on the stand-in's demo account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpgScreensTest {

	private final List<DataSource> played = new ArrayList<>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PlayerView view;

	@Test
	public void guideListsThePlayingChannelsProgrammes() throws Exception {
		Track channel = startAndPlayFirstChannel();
		key(KeyEvent.KEYCODE_GUIDE);
		draw();
		List<Programme> programmes = channel.timeline.programmes;
		int current = currentIndex(channel);
		ArrayList<BaseItem> items = view.epgMenu.getItems();
		assertTrue(((TimedTextView) items.get(0)).text.endsWith(programmes.get(current).description));
		// The cards: from the programme before the one on air onwards.
		ArrayList<String> titles = new ArrayList<>();
		for (BaseItem item : items) if (item instanceof CardView) titles.add(((CardView) item).footerText);
		ArrayList<String> expected = new ArrayList<>();
		for (int i = current - 1; i < current + 14 && i < programmes.size(); i++) expected.add(programmes.get(i).title);
		assertEquals(expected, titles);

		// Browsing: the next programme's description.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		draw();
		assertTrue(((TimedTextView) view.epgMenu.getItems().get(0)).text.endsWith(programmes.get(current + 1).description));
	}

	@Test
	public void infoBarIsDrawnOnlyWithTheFullVersionAndShowsTheProgrammeOnNowAndNext() throws Exception {
		Track first = startAndPlayFirstChannel();
		draw();
		// Unpaid: the bar is locked out.
		assertFalse(infoBar().isVisible(true));
		assertFalse(texts().contains(first.timeline.programmes.get(currentIndex(first)).title));

		// Bought while the settings are open; closing them builds the info bar again.
		Billing.setPaidForTest(true);
		activity.openSettings();
		shadowOf(Looper.getMainLooper()).idle();
		activity.startPurchase();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		key(KeyEvent.KEYCODE_CHANNEL_UP);
		Track channel = view.getChannels().get(1);
		assertEquals(DataSource.toDataSource(channel.title), played.get(played.size() - 1));
		draw();
		assertTrue(infoBar().isVisible(true));
		List<Programme> programmes = channel.timeline.programmes;
		int current = currentIndex(channel);
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.contains(programmes.get(current).title));
		assertTrue(texts.toString(), texts.contains(programmes.get(current + 1).title));
	}

	@Test
	public void archiveChoicePlaysTheArchiveOfItsStartAndDuration() throws Exception {
		Track channel = startAndPlayFirstChannel();
		view.openArchive(channel);
		key(KeyEvent.KEYCODE_DPAD_DOWN);   // the programme before the one on air
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Programme previous = channel.timeline.programmes.get(currentIndex(channel) - 1);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String archive = "http://localhost/streaming/timeshift.php?username=demo&password=demo123&stream=101&start="
				+ utc.format(previous.start) + "&duration=" + (previous.stop - previous.start) / 60000;
		assertEquals(DataSource.toDataSource(archive), played.get(played.size() - 1));
		// Cine Clássico keeps 30 days of archive, more milliseconds than an int holds, and the
		// stored channel that a restart shows keeps them too
		assertEquals(30 * 24 * 3600 * 1000L, PlaylistUpdater.playlistDb.getChannels(false, false, null).get(4).schedule.bufferMs);
	}

	@Test
	public void reminderShowsWhenItsProgrammeStartsAndIsGoneAfter() throws Exception {
		start();
		// The updater's messages come before the reminder.
		awaitGuide();
		Track channel = new Track();
		channel.key = "Canal Um";
		channel.title = "http://localhost/live/demo/demo123/101.ts";
		Programme programme = new Programme();
		programme.title = "Jornal da Manhã";
		programme.start = System.currentTimeMillis() + 3000;
		programme.stop = programme.start + 3600000;
		ProgrammeNotifications.setNotification(programme, channel, false);
		poll();
		assertFalse(("Canal Um: Jornal da Manhã").equals(message()));

		while (System.currentTimeMillis() <= programme.start) Thread.sleep(100);
		poll();
		assertEquals("Canal Um: Jornal da Manhã", message());
		assertFalse(ProgrammeNotifications.isScheduled(programme, channel));
		assertEquals(0, DatabaseUtils.queryNumEntries(MainActivity.database.database, "epg_programme_notification"));
	}

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
		Billing.setPaidForTest(false);
		MainActivity.fullVersionUnlocked = false;
	}

	/** What a sign-in to the demo account leaves behind, then the launcher. */
	private void start() {
		StandInServers.start();
		StartApp.install();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 200);
		});
		Session.signedIn("demo", "demo123");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = Session.playerView(activity);
	}

	/**
	 * Waits until the updater's passes are done: the first loads the channels and finds their guide's
	 * address, the one after it loads the guide and shows the updater's messages.
	 */
	private Track awaitGuide() {
		return Session.await(() -> view.getChannels().isEmpty() || view.getChannels().get(0).timeline == null
				|| activity.getUpdater().hasPendingWork() ? null : view.getChannels().get(0));
	}

	/** Waits for the channels with their guide, then plays the first (OK opens the list, OK plays). */
	private Track startAndPlayFirstChannel() throws Exception {
		start();
		Track channel = awaitGuide();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		draw();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(DataSource.toDataSource(channel.title), played.get(played.size() - 1));
		// The player takes the next item once this one is open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return channel;
	}

	private static int currentIndex(Track channel) {
		Track copy = new Track(channel);
		copy.refresh();
		return copy.currentIndex;
	}

	private void key(int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void draw() {
		view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
	}

	/** One round of the reminder check, which runs every 10 s. */
	private void poll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** The info bar that the player screen draws. */
	private OsdInfoBar infoBar() {
		return ReflectionHelpers.getField(view, "infoBar");
	}

	/** The texts of the info bar's lines, as its last drawing left them. */
	private List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (Field line : OsdInfoBar.class.getDeclaredFields()) {
			TextRenderer renderer = line.getType() == TextRenderer.class ? ReflectionHelpers.getField(infoBar(), line.getName()) : null;
			if (renderer != null) texts.add(ReflectionHelpers.getField(renderer, "text"));
		}
		return texts;
	}

	private String message() {
		if (view.messageDialog == null || !view.messageDialog.isActive()) return null;
		ArrayList<BaseItem> items = view.messageDialog.getItems();
		return ((ValuePicker) items.get(items.size() - 1)).secondaryItems[0];
	}
}

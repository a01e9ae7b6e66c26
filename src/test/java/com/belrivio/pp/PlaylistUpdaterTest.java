package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.belrivio.pp.custom.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.StandInServers;

/** The main screen's PlaylistUpdater against the stand-in panel (stubs/server/data). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistUpdaterTest {

	private ActivityController<MainActivity> main;
	private PlayerView player;

	@Before
	public void setUp() {
		StartApp.install();
		StandInServers.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		if (main != null) {
			PlaylistUpdater updater = main.get().getUpdater();
			main.pause().stop().destroy();
			// Waits up to 10 s for the updater thread to end before the next test starts its own.
			updater.join(10000);
		}
	}

	/** Logs in to the m3u account and waits until its channels and guide are in the player. */
	private void logIn() throws Exception {
		main = Session.logIn("m3udemo", "m3u123");
		player = Session.playerView(main.get());
		// Waits for the channels, the first one's guide and an idle updater, so later checks see
		// the finished load.
		Session.await(() -> !player.getChannels().isEmpty() && player.getChannels().get(0).timeline != null && !main.get().getUpdater().hasPendingWork() ? player : null);
	}

	/** Waits until the updater has given the player a list other than that one, and is idle. */
	private ArrayList<Track> reloaded(ArrayList<Track> before) {
		// Compared by identity: a reload hands the player a new list object.
		return Session.await(() -> player.getChannels() != before && !main.get().getUpdater().hasPendingWork() ? player.getChannels() : null);
	}

	@Test
	public void anM3uAccountLoadsItsChannelsGroupsAndProgrammesIntoThePlayer() throws Exception {
		logIn();

		ArrayList<String> names = new ArrayList<>(), groups = new ArrayList<>();
		for (Track track : player.getChannels()) {
			names.add(track.key);
			groups.add(track.path);
		}
		assertEquals(Arrays.asList("Canal Um", "Info 24", "Esporte Mais", "Arena Futebol", "Cine Clássico", "Desenhos Kids", "Música Viva"), names);
		assertEquals(Arrays.asList("Notícias", "Notícias", "Esportes", "Esportes", "Filmes", "Infantil", "Música"), groups);
		// programmes.txt gives canal-um.br a programme at any time of the day, and the next one after it
		Track first = player.getChannels().get(0);
		long now = System.currentTimeMillis();
		first.refresh();
		assertTrue(first.currentSegment.title, first.currentSegment.start <= now && now < first.currentSegment.stop);
		assertEquals(first.currentSegment.stop, first.nextSegment.start);
		// The seventh channel has no programmes, so it has no timeline.
		assertEquals(null, player.getChannels().get(6).timeline);
		// and both databases hold them
		assertEquals(7, PlaylistUpdater.playlistDb.getChannels(false, false, null).size());
		Cursor epg = PlaylistUpdater.epgDb.database.rawQuery("SELECT COUNT(DISTINCT c.id), COUNT(p.id) FROM epg_channel c, epg_programme p WHERE p.id_epg_channel=c.id", null);
		epg.moveToFirst();
		// Six channels have programmes, and there are more programmes than channels.
		assertEquals(6, epg.getInt(0));
		assertTrue(epg.getInt(1) > 6);
		epg.close();
	}

	/**
	 * Moves the updater's last full load the given hours back, and lets it check again (under its
	 * lock, which its loop takes on each pass before the check).
	 */
	private void lastLoad(int hoursAgo) throws Exception {
		PlaylistUpdater updater = main.get().getUpdater();
		synchronized (updater) {
			// 3,600,000 ms per hour, as a long. Clearing lastQuickCheck makes the loop check on
			// its next pass, and checked() > 0 shows that the pass has run.
			field("lastFullCheck").setLong(updater, System.currentTimeMillis() - hoursAgo * 3600000L);
			field("lastQuickCheck").setLong(updater, 0);
		}
	}

	private long checked() {
		PlaylistUpdater updater = main.get().getUpdater();
		// Read under the updater's lock so the loop's write is visible.
		synchronized (updater) {
			try {
				return field("lastQuickCheck").getLong(updater);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = PlaylistUpdater.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void theChannelsReloadOnRequestAndSixHoursAfterTheLastLoad() throws Exception {
		logIn();

		ArrayList<Track> before = player.getChannels();
		main.get().getUpdater().requestChannelsReload();
		ArrayList<Track> second = reloaded(before);

		main.get().getUpdater().requestReload(true, true, true, false);
		ArrayList<Track> third = reloaded(second);

		// the automatic reload: none 5 hours after the last load, one after 6
		lastLoad(5);
		Session.await(() -> checked() > 0 ? main : null);
		// 100 ms and a drained looper give any wrong reload time to reach the view before the
		// same-list check.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.get().getUpdater().hasPendingWork());
		assertSame(third, player.getChannels());
		lastLoad(7);
		// 7 hours is past the 6-hour limit, so this check must reload.
		reloaded(third);
	}
}

package com.belrivio.pp.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrivio.pp.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.StandInServers;

/** Downloading and parsing playlists, and the stored channel and group orders. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoadingTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// These statics are set before every test; the sort-by-name flag the order test commits
		// goes into these default preferences.
		MainActivity.appContext = context;
		MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Test
	public void m3uFromALocalFileKeepsItsAttributesAndGroups() throws Exception {
		File file = new File(context.getCacheDir(), "list.m3u");
		Files.write(file.toPath(), ("#EXTM3U url-tvg=\"http://epg.example/a.xml.gz, http://epg.example/b.zip\" tvg-shift=2 catchup=\"append\" catchup-source=\"?utc=${start}\" catchup-days=30\n"
				+ "#EXTINF:-1 tvg-id=\"um.br\" tvg-name=\"Canal Um HD\" tvg-logo=\"http://logos.example/um\" group-title=\"Notícias\",[COLOR red]Canal Um[/COLOR]\n"
				+ "http://stream.example/um.ts|user-agent=\"Box 1.0\" x-forwarded-for=10.0.0.1\n"
				+ "#EXTGRP:Rádios\n"
				+ "#EXTINF:-1 tvg-shift=-1 radio=true ,Rádio Dois\n"
				+ "an unknown line\n"
				+ "http://stream.example/dois.mp3\n"
				+ "#EXTINF:-1,Canal Três\n"
				+ "#EXTCTRL:ctrl\n"
				+ "udp://@239.0.0.3:1234\n"
				+ "#EXTINF:-1,Canal Quatro\n"
				+ "#EXTGRP:Filmes\n"
				+ "http://stream.example/quatro.ts\n"
				+ "#EXTINF:-1,\n"
				+ "http://stream.example/dropped.ts\n").getBytes(StandardCharsets.UTF_8));
		// The plain path is passed as the url, so the fetch reads a local file instead of making a
		// network request.
		PlaylistSource source = source(file.getAbsolutePath(), 1);
		PlaylistLoader loader = new PlaylistLoader();
		ArrayList<Track> tracks = downloadAndLoad(source, loader);

		// Five #EXTINF entries give four tracks: the last has nothing after its comma and is not
		// kept, and the stray text line adds nothing.
		assertEquals(4, tracks.size());
		Track um = tracks.get(0), dois = tracks.get(1), tres = tracks.get(2);
		assertEquals("Canal Um", um.key);
		assertEquals("http://stream.example/um.ts", um.title);
		assertEquals("um.br", um.thumbnail);
		// The upper-cased tvg-name with spaces turned into underscores, so "Canal Um HD" gives
		// "CANAL_UM_HD"; without a tvg-name the display name is used, as "RÁDIO_DOIS" shows below.
		assertEquals("CANAL_UM_HD", um.mimeType);
		assertEquals("um.png", um.label);
		assertEquals("http://logos.example/um.png", um.checksum);
		assertEquals("Notícias", um.path);
		// Taken from the header's tvg-shift=2; Rádio Dois's own tvg-shift=-1 replaces it for that
		// entry.
		assertEquals(2, um.count);
		assertEquals("Box 1.0", um.subtitle);
		assertEquals("10.0.0.1", um.description);
		assertEquals(2, um.schedule.modeId);
		// catchup-days=30 is 30 × 86,400,000 = 2,592,000,000 ms, above the int limit of
		// 2,147,483,647, so the L keeps the product in long arithmetic.
		assertEquals(30 * 24 * 3600 * 1000L, um.schedule.bufferMs);
		assertEquals(source, um.sourceInfo);

		assertEquals("Rádios", dois.path);
		assertEquals(-1, dois.count);
		assertTrue(dois.cached);
		assertEquals("RÁDIO_DOIS", dois.mimeType);
		assertEquals("Rádio Dois.png", dois.label);

		// Canal Três has no group of its own and carries on the "Rádios" from the #EXTGRP line
		// above Rádio Dois.
		assertEquals("Rádios", tres.path);
		assertEquals("ctrl", tres.token);
		assertFalse(tres.cached);
		// an #EXTGRP after the #EXTINF names the group instead of the one inherited
		assertEquals("Filmes", tracks.get(3).path);
		// The url-tvg value is split at its comma, with the space after it trimmed off.
		assertEquals(Arrays.asList("http://epg.example/a.xml.gz", "http://epg.example/b.zip"), loader.getFormats());
	}

	@Test
	public void xtreamAccountLoadsItsLiveStreamsThroughTheApi() {
		StandInServers.start();
		PlaylistSource source = source("http://localhost/get.php?username=demo&password=demo123&type=m3u_plus&output=ts", 2);
		PlaylistLoader loader = new PlaylistLoader();
		ArrayList<Track> tracks = downloadAndLoad(source, loader);

		assertEquals(7, tracks.size());
		Track um = tracks.get(0);
		assertEquals("Canal Um", um.key);
		assertEquals("http://localhost/live/demo/demo123/101.ts", um.title);
		assertEquals("Notícias", um.path);
		assertEquals("canal-um.br", um.thumbnail);
		assertEquals("CANAL_UM", um.mimeType);
		assertEquals("canal-um.png", um.label);
		assertEquals(3, um.schedule.modeId);
		// Three days is 259,200,000 ms, small enough for int arithmetic here.
		assertEquals(3 * 24 * 3600 * 1000, um.schedule.bufferMs);
		assertNull(tracks.get(1).schedule);
		assertEquals("Música", tracks.get(6).path);
		assertNull(tracks.get(6).thumbnail);
		assertEquals(Arrays.asList("http://localhost/xmltv.php?username=demo&password=demo123"), loader.getFormats());
	}

	@Test
	public void aFailedDownloadKeepsTheLastPlaylist() {
		StandInServers.start();
		PlaylistSource source = source("http://localhost/get.php?username=m3udemo&password=m3u123&type=m3u_plus&output=ts", 1);
		// This successful fetch stores a playlist, which the later loads fall back on.
		assertTrue(new PlaylistDownloadChecker(null).fetchSource(source));

		PlaylistSource refused = source("http://localhost/get.php?username=m3udemo&password=wrong&type=m3u_plus&output=ts", 1);
		assertFalse(new PlaylistDownloadChecker(null).fetchSource(refused));
		// Port 1 on localhost is expected to be unreachable, so this fetch fails as well.
		assertFalse(new PlaylistDownloadChecker(null).fetchSource(source("http://localhost:1/list.m3u", 1)));
		ArrayList<Track> tracks = new ArrayList<>();
		// Each source built by source() has index 1 and file base "playlist1", so after the
		// refused fetch, load still returns 0 and the seven tracks stored by the first fetch.
		assertEquals(0, new PlaylistLoader().load(refused, tracks, false, null));
		assertEquals(7, tracks.size());
	}

	@Test
	public void storedChannelAndGroupOrdersComeFirstAndNewEntriesFollow() throws Exception {
		PlaylistSource list = source("http://list.example/a.m3u", 1);
		list.name = "Lista";
		ArrayList<Track> tracks = new ArrayList<>(Arrays.asList(track("Canal Um", "http://a/1", "Notícias", list),
				track("Rádio Dois", "http://a/2", "Rádios", list), track("Canal Três", "http://a/3", "Esportes", list)));
		// Version 2 entries: name, url, playlist; a changed url still matches by name and playlist
		write("channelsOrder.txt", "#version:2\nRádio Dois\nhttp://a/2\nLista\nCanal Um\nhttp://old/1\nLista\nGone\nhttp://a/9\nLista\n");
		// Rádio Dois and Canal Um follow the stored order; Canal Um still matches although its
		// stored url is old. "Gone" matches nothing, and Canal Três, missing from the file, comes
		// last.
		assertEquals(Arrays.asList("Rádio Dois", "Canal Um", "Canal Três"), keys(ChannelOrder.sortChannels(tracks, false, null)));
		// The file is rewritten with the current urls, without "Gone", and with Canal Três
		// appended.
		assertEquals("#version:2\nRádio Dois\nhttp://a/2\nLista\nCanal Um\nhttp://a/1\nLista\nCanal Três\nhttp://a/3\nLista\n", read("channelsOrder.txt"));

		MainActivity.preferences.edit().putBoolean("pref_key_channels_list_sort_by_name", true).commit();
		// By name, "Canal Três" comes before "Canal Um" because 'T' sorts before 'U'.
		assertEquals(Arrays.asList("Canal Três", "Canal Um", "Rádio Dois"), keys(ChannelOrder.sortChannels(new ArrayList<>(tracks), false, null)));
		// a management mode (forceNoSort) keeps the stored order instead
		assertEquals(Arrays.asList("Rádio Dois", "Canal Um", "Canal Três"), keys(ChannelOrder.sortChannels(new ArrayList<>(tracks), true, null)));

		write("groupsOrder.txt", "#version:1\nEsportes\nGone\nRádios\n");
		GroupOrder.loadGroupOrder(tracks);
		// Stored groups Esportes and Rádios come first, "Gone" is dropped, and the unlisted
		// Notícias follows.
		assertEquals(Arrays.asList("Esportes", "Rádios", "Notícias"), GroupOrder.sortGroups(new ArrayList<>(Arrays.asList("Notícias", "Rádios", "Esportes"))));
		assertEquals("#version:1\nEsportes\nRádios\nNotícias\n", read("groupsOrder.txt"));
	}

	/** Downloads the source as the updater does, then parses what it stored. */
	private static ArrayList<Track> downloadAndLoad(PlaylistSource source, PlaylistLoader loader) {
		// Both steps must succeed; load returns 0 in every success case these tests check.
		assertTrue(new PlaylistDownloadChecker(null).fetchSource(source));
		ArrayList<Track> tracks = new ArrayList<>();
		assertEquals(0, loader.load(source, tracks, false, null));
		return tracks;
	}

	private static PlaylistSource source(String url, int format) {
		PlaylistSource source = new PlaylistSource();
		source.url = url;
		source.format = format;
		source.index = 1;
		source.fileBase = "playlist1";
		source.label = "UTF8";
		return source;
	}

	private static Track track(String name, String url, String group, PlaylistSource source) {
		Track track = new Track();
		track.key = name;
		track.title = url;
		track.path = group;
		track.sourceInfo = source;
		return track;
	}

	private static ArrayList<String> keys(ArrayList<Track> tracks) {
		ArrayList<String> keys = new ArrayList<>();
		for (Track track : tracks) keys.add(track.key);
		return keys;
	}

	private void write(String name, String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that name.
		try (OutputStream out = context.openFileOutput(name, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String read(String name) throws Exception {
		// Carriage returns are removed so that CRLF line endings still match the expected "\n"
		// text.
		return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8).replace("\r", "");
	}
}

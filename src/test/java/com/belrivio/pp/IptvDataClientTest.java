package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import stubs.server.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class IptvDataClientTest {

	@Test
	public void channelsGuideAndLogosComeFromTheDataServer() throws Exception {
		StandInServers.start();
		// The data server names the demo account's streams, whoever logs in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_iptv_data_server", "localhost").commit();
		ActivityController<MainActivity> controller = Session.logIn("trial", "trial123");
		PlayerView view = Session.playerView(controller.get());
		// The lambda returns null, so the wait goes on, until any channel has a timeline, meaning
		// the guide has reached the list.
		List<Track> channels = Session.await(() -> view.getChannels().stream().anyMatch(track -> track.timeline != null) ? view.getChannels() : null);

		assertEquals(List.of("Canal Um", "Info 24", "Esporte Mais", "Arena Futebol", "Cine Clássico", "Desenhos Kids", "Música Viva"),
				channels.stream().map(track -> track.key).collect(Collectors.toList()));
		assertTrue(channels.get(0).title, channels.get(0).title.endsWith("/live/demo/demo123/101.ts"));
		assertTrue(new File(IoUtils.getLogosDir(), channels.get(0).label).isFile());
		controller.pause().stop().destroy();
	}
}

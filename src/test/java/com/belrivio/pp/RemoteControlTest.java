/*
 * Drives the app's remote-control server from a RemoteClient that acts as a phone, and checks what
 * happens at boot, under Robolectric. setUp starts the StandInServers before each test. tearDown
 * stops PprServer and then polls discovery until it goes quiet, so the next test cannot reach the
 * previous server. The phone test logs in through Session and wraps the private ask helper in
 * Session.await, so each request is sent again until a matching response arrives. The boot tests
 * broadcast BOOT_COMPLETED after StartApp.install has registered the manifest's receivers.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.custom.Track;
import com.valsano.ppr.server.PprServer;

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

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.server.RemoteClient;
import stubs.server.StandInServers;

/** The phone remote (stubs.server.RemoteClient) against the app's remote server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	/**
	 * The servers must be running before any login or boot step, because the app's account
	 * requests go to them.
	 */
	@Before
	public void setUp() {
		StandInServers.start();
	}

	/** As a phone does: finds the app and connects, again while its server is not listening yet. */
	private static RemoteClient connect() throws Exception {
		// Makes up to 21 attempts (i from 0 to 20) and rethrows the last ConnectException. Between
		// attempts, Session.idle(250) sleeps 50 ms of real time and advances the main looper 250
		// ms, so a server that is still starting gets time to listen.
		for (int i = 0; ; i++) {
			try {
				return RemoteClient.connect(RemoteClient.discover(10000));
			} catch (ConnectException e) {
				if (i == 20) throw e;
				Session.idle(250);
			}
		}
	}

	/** Stops the server and waits until its discovery stops answering (the next test's server has another UUID). */
	@After
	public void tearDown() throws Exception {
		PprServer.stop();
		// The loop body is empty on purpose: it makes at most ten 500 ms discovery probes and
		// stops at the first one that gets no answer (null).
		for (int i = 0; i < 10 && RemoteClient.discover(500) != null; i++) {
		}
	}

	@Test
	public void phoneListsTheChannelsAndTheirGuideAndPlaysTheSecond() throws Exception {
		// The remote preference is committed before login, so it is already set when the main
		// screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_enable_perfect_remote", true).commit();
		ActivityController<MainActivity> controller = Session.logIn("demo", "demo123");
		MainActivity main = controller.get();
		List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
		// This replaces the provider that StartApp.install set inside logIn, so no prepare is run
		// here. Every source handed to a MediaPlayer is recorded, and the media reports a day-long
		// duration: 24 × 3600 × 1000 = 86,400,000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
		});

		// The discovery answer names the server after the device's model.
		assertEquals(Build.MODEL, RemoteClient.discover(10000).name());
		try (RemoteClient phone = connect()) {
			// A playlist response without the "playlist" key counts as no answer, so the request
			// is repeated until one carries the list, for at most 30 s.
			Map<String, Object> playlist = Session.await(() -> {
				Map<String, Object> r = ask(phone, () -> phone.requestPlaylist(0), "ppr_playlist_resp");
				return r != null && r.containsKey("playlist") ? r : null;
			});
			List<Track> channels = Session.playerView(main).getChannels();
			List<?> entries = (List<?>) playlist.get("playlist");
			// The titles in the phone's list must equal each channel's key, in the same order.
			assertEquals(channels.stream().map(track -> track.key).collect(Collectors.toList()),
					entries.stream().map(entry -> ((Map<?, ?>) entry).get("title")).collect(Collectors.toList()));

			// Entry 1 is the second channel. Its id is used for the guide request, the programme
			// lookup and the play request.
			Map<?, ?> second = (Map<?, ?>) entries.get(1);
			int id = ((Number) second.get("id")).intValue();
			Map<String, Object> epg = Session.await(() -> {
				Map<String, Object> r = ask(phone, () -> phone.requestEpg(id, 0, 0), "ppr_epg_resp");
				return r != null && r.containsKey("epg") ? r : null;
			});
			Map<?, ?> first = (Map<?, ?>) ((List<?>) epg.get("epg")).get(0);
			// Finds the programme of channel 1 whose start equals the start of the first guide
			// entry. get() fails the test if no programme matches.
			Programme programme = Session.playerView(main).getChannels().get(1).timeline.programmes.stream()
					.filter(p -> p.start == ((Number) first.get("start")).longValue()).findFirst().get();
			assertEquals(programme.title, first.get("title"));

			Map<?, ?> withIcon = (Map<?, ?>) entries.get(0);
			// The id and icon_id of entry 0 are sent back in the icon request. The await ends at
			// the first icon response.
			Map<String, Object> icon = Session.await(() -> ask(phone,
					() -> phone.requestIcon(((Number) withIcon.get("id")).intValue(), (String) withIcon.get("icon_id")), "ppr_icon_resp"));
			// The MIME decoder skips line breaks in the base64 text. The first four decoded bytes
			// must be the PNG signature.
			byte[] png = Base64.getMimeDecoder().decode((String) icon.get("icon_data"));
			assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

			// The play request carries the playlist response's checksum along with the channel id.
			phone.play(id, ((Number) playlist.get("checksum")).intValue());
			// The channel's title is what the player is expected to receive as its source, so
			// playback is checked through the recorded DataSources.
			DataSource secondUrl = DataSource.toDataSource(channels.get(1).title);
			Session.await(() -> played.contains(secondUrl) ? secondUrl : null);

			// CHANNEL_UP from the phone must move playback on to the channel at index 2.
			phone.click("KEYCODE_CHANNEL_UP");
			DataSource thirdUrl = DataSource.toDataSource(channels.get(2).title);
			Session.await(() -> played.contains(thirdUrl) ? thirdUrl : null);
		}

		// With the main screen gone the service answers for the app: no list, and a play request opens it.
		controller.pause().stop().destroy();
		try (RemoteClient phone = connect()) {
			// Any playlist response ends this wait, because the response is expected to carry no
			// list.
			Map<String, Object> playlist = Session.await(() -> ask(phone, () -> phone.requestPlaylist(0), "ppr_playlist_resp"));
			assertFalse(playlist.containsKey("playlist"));
			// After this play request only the start of MainActivity is checked, not which channel
			// was asked for.
			phone.play(1, 0);
			Session.await(() -> {
				// Takes the started activities one at a time. Any activity other than MainActivity
				// is consumed and skipped.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()) ? next : null;
			});
		}
	}

	@Test
	public void atBootTheServiceAnswersDiscoveryAndItsNotificationTurnsItOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With only the remote preference on, boot must start the remote service and no activity.
		prefs.edit().putBoolean("pref_key_enable_perfect_remote", true).commit();
		StartApp.install();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The short idle lets the boot receiver run and StartApp.runServices start whatever the
		// receiver asked for.
		Session.idle(50);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Discovery answers, also after a packet longer than a request.
		assertNotNull(RemoteClient.discover(10000));
		// Sends a datagram longer than a discovery request to the discovery port. The discover
		// call after it must still be answered.
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] longer = "DISCOVER_PPSERVER_REQUEST_OF_ANOTHER_KIND".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(longer, longer.length, InetAddress.getByName("localhost"), RemoteClient.DISCOVERY_PORT));
		}
		assertEquals(Build.MODEL, RemoteClient.discover(10000).name());

		// The main screen, bound to the service, does not keep it from turning off.
		Session.signedIn("demo", "demo123");
		// signedIn has already stored the login, so this main screen starts without the login
		// screen and binds to the service.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the PendingIntent of action 0 of notification 101 stands for the viewer's tap on
		// it.
		shadowOf(notifications).getNotification(101).actions[0].actionIntent.send();
		Session.idle(50);
		// Afterwards the server instance is gone, no notification remains, and the remote
		// preference is off.
		assertNull(PprServer.getInstance());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(prefs.getBoolean("pref_key_enable_perfect_remote", true));
		main.pause().stop().destroy();
	}

	@Test
	public void atBootTheAppOrTheChosenLauncherStarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartApp.install();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With autostart on and no launcher chosen, boot must start MainActivity and start no
		// service.
		prefs.edit().putBoolean("pref_key_autostart_at_bootup", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Session.idle(50);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

		// Registers a package with an activity that answers MAIN/LAUNCHER, so that the package
		// manager can resolve the chosen package to that activity.
		ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		shadowOf(app.getPackageManager()).addPackage(home.getPackageName());
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
		// Only the package name is stored. The second boot must start that package's launcher
		// activity instead of MainActivity.
		prefs.edit().putString("pref_key_launcher_app_id", home.getPackageName()).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Session.idle(50);
		assertEquals(home, shadowOf(app).getNextStartedActivity().getComponent());
	}

	/**
	 * Works like Runnable but may throw, so each RemoteClient request can be passed as a lambda.
	 */
	private interface Request {
		void send() throws Exception;
	}

	/** Sends a request and waits a little for its answer (null when none came). */
	private static Map<String, Object> ask(RemoteClient phone, Request request, String response) {
		try {
			request.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Makes up to 20 polls, each sleeping 50 ms and advancing the looper 50 ms, which is about
		// one second. It then returns null, and await sends the request again.
		for (int i = 0; i < 20; i++) {
			Session.idle(50);
			Map<String, Object> r = phone.take(response);
			if (r != null) {
				return r;
			}
		}
		return null;
	}
}

package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.belrivio.pp.custom.PlaylistDownloadChecker;
import com.belrivio.pp.custom.PlaylistLoader;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.database.PlaylistDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import stubs.server.StandInServers;

/** The login screen against the stand-in sign-in service and panel (stubs/server/data/accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StartApp.install();
		StandInServers.start();
	}

	/** Types the account into the login screen, presses login and waits until the screen has answered. */
	private static InfaLoginActivity logIn(String username, String password) {
		InfaLoginActivity login = Session.submitLogin(username, password);
		// The view tagged "5" carries the screen's status text.
		TextView message = login.getWindow().getDecorView().findViewWithTag("5");
		// The screen has answered once it is finishing, as after a good login, or once it shows a
		// message that does not start with "Validando". Until then the lambda returns null and the
		// wait goes on.
		return Session.await(() -> login.isFinishing() || (message.length() > 0 && !message.getText().toString().startsWith("Validando")) ? login : null);
	}

	private SharedPreferences loginPreferences() {
		return context.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
	}

	@Test
	public void goodLoginStoresThePlaylistAndTheAccountAndOpensTheMainScreen() throws Exception {
		InfaLoginActivity login = logIn("demo", "demo123");

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		PlaylistDatabase playlists = new PlaylistDatabase(context);
		playlists.open();
		// Columns are read by position: 0 id, 1 num_pref, 2 url, 3 format, 4 name, 5 checked.
		Cursor row = playlists.db.rawQuery("SELECT id, num_pref, url, format, name, checked FROM playlist", null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(1, row.getInt(1));
		assertEquals("http://localhost/get.php?username=demo&password=demo123&type=m3u_plus&output=ts", row.getString(2));
		assertEquals("xc", row.getString(3));
		assertEquals("Appax", row.getString(4));
		assertEquals(1, row.getInt(5));
		SharedPreferences keys = loginPreferences();
		assertTrue(keys.getBoolean("is_logged_in", false));
		assertEquals("xc", keys.getString("account_type", null));
		// The stored playlist id must match the row just read, so the cursor stays open until
		// here.
		assertEquals(row.getLong(0), keys.getLong(InfaLoginActivity.PK_PLAYLIST_ID, -1));
		row.close();
		playlists.close();
		assertEquals("demo", keys.getString(InfaLoginActivity.PK_USERNAME, null));
		assertEquals("Active", keys.getString(InfaLoginActivity.PK_STATUS, null));
		assertEquals("0", keys.getString(InfaLoginActivity.PK_IS_TRIAL, null));
		assertEquals("2", keys.getString(InfaLoginActivity.PK_MAX_CONNECTIONS, null));
		assertEquals("0", keys.getString(InfaLoginActivity.PK_ACTIVE_CONNECTIONS, null));
		// accounts.txt: expiry in 365 days, created 30 days ago (epoch seconds)
		long day = 86400, today = System.currentTimeMillis() / 1000 / day * day;
		// today is the current time cut down to a whole day in epoch seconds; for example, 1000.6
		// days becomes 1000. The one-day delta absorbs that cut and a run that crosses midnight.
		assertEquals(today + 365 * day, Long.parseLong(keys.getString(InfaLoginActivity.PK_EXPIRY, null)), day);
		assertEquals(today - 30 * day, Long.parseLong(keys.getString(InfaLoginActivity.PK_CREATED_AT, null)), day);
	}

	@Test
	public void aPasswordWithSignsThatAUrlReservesStillLoadsTheAccountsChannels() throws Exception {
		logIn("ana", "a&b+c");

		// the stored playlist, loaded as the main screen's updater loads it
		MainActivity.appContext = context;
		PlaylistDatabase playlists = new PlaylistDatabase(context);
		playlists.open();
		PlaylistSource source = playlists.getPlaylists(1).get(0);
		playlists.close();
		source.fileBase = "playlist1";
		source.label = "UTF8";
		assertTrue(new PlaylistDownloadChecker(null).fetchSource(source));
		ArrayList<Track> tracks = new ArrayList<>();
		// The load returns 0 and all seven tracks from a URL built with & and + in the password.
		assertEquals(0, new PlaylistLoader().load(source, tracks, false, null));
		assertEquals(7, tracks.size());
	}

	@Test
	public void wrongPasswordShowsItsErrorAndStoresNothing() throws Exception {
		InfaLoginActivity login = logIn("demo", "wrong");

		assertEquals("Acesso inválido! : Verifique seus acesso ", ((TextView) login.getWindow().getDecorView().findViewWithTag("5")).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertTrue(login.getWindow().getDecorView().findViewWithTag("3").isEnabled());
		// A refused login must not create the playlist database at all, not merely leave it empty.
		assertFalse(context.getDatabasePath("playlist.db").exists());
		assertTrue(loginPreferences().getAll().isEmpty());
	}

	@Test
	public void anEmptyFieldShowsItsMessage() throws Exception {
		// An empty password alone is enough to bring up the empty-field message.
		InfaLoginActivity login = logIn("demo", "");

		assertEquals("Preencha com seu acesso.", ((TextView) login.getWindow().getDecorView().findViewWithTag("5")).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(loginPreferences().getAll().isEmpty());
	}

	@Test
	public void accountInfoShowsTheStoredAccount() {
		// the keys as a login stores them from the panel's user_info
		loginPreferences().edit().putString(InfaLoginActivity.PK_USERNAME, "demo").putString(InfaLoginActivity.PK_STATUS, "Active")
				.putString(InfaLoginActivity.PK_EXPIRY, "1798675200").putString(InfaLoginActivity.PK_IS_TRIAL, "1")
				.putString(InfaLoginActivity.PK_ACTIVE_CONNECTIONS, "1").putString(InfaLoginActivity.PK_MAX_CONNECTIONS, "2")
				.putString(InfaLoginActivity.PK_CREATED_AT, "1700000000").commit();

		// The screen is built only after the keys are committed, because setup runs its creation,
		// which reads and shows them.
		View screen = Robolectric.buildActivity(InfaAccountInfoActivity.class, new Intent(context, InfaAccountInfoActivity.class))
				.setup().get().getWindow().getDecorView();

		SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		// Expected texts in tag order 1 to 7: username, status, expiry date, trial shown as "Sim"
		// for "1", active connections, creation date, maximum connections. Both dates are
		// formatted in the default time zone.
		String[] shown = {"demo", "Active", day.format(new Date(1798675200000L)), "Sim", "1", day.format(new Date(1700000000000L)), "2"};
		for (int tag = 1; tag <= shown.length; tag++) {
			// The message names the tag of the field that differs.
			assertEquals("tag " + tag, shown[tag - 1], ((TextView) screen.findViewWithTag(Integer.toString(tag))).getText().toString());
		}
	}
}

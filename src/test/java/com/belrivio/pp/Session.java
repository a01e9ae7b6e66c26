package com.belrivio.pp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrivio.pp.database.PlaylistDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.Supplier;

/** A viewer's session for tests: log in on the login screen, find the main screen, wait while the app works. */
final class Session {

	private Session() {
	}

	/** Logs in as a viewer does and starts the main screen the login screen opens. */
	static ActivityController<MainActivity> logIn(String user, String password) throws Exception {
		// The same Application installs only once, so calling this again is harmless.
		StartApp.install();
		submitLogin(user, password);
		// Waits for the start the login screen makes once its check of the account ends.
		Intent main = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return Robolectric.buildActivity(MainActivity.class, main).setup();
	}

	/** Opens the login screen, types the account in and presses login; returns the screen, which then checks the account. */
	static InfaLoginActivity submitLogin(String user, String password) {
		InfaLoginActivity login = Robolectric.buildActivity(InfaLoginActivity.class).setup().get();
		View form = login.getWindow().getDecorView();
		((EditText) form.findViewWithTag("1")).setText(user);
		((EditText) form.findViewWithTag("2")).setText(password);
		form.findViewWithTag("3").performClick();
		return login;
	}

	/** What a sign-in to an xc account of the stand-in server leaves behind: its playlist row and the login key. */
	static void signedIn(String user, String password) {
		Context app = RuntimeEnvironment.getApplication();
		ContentValues playlist = new ContentValues();
		playlist.put("num_pref", 1);
		playlist.put("url", "http://localhost/get.php?username=" + user + "&password=" + password + "&type=m3u_plus&output=ts");
		playlist.put("format", "xc");
		playlist.put("name", user);
		playlist.put("vod", 0);
		playlist.put("checked", 1);
		playlist.put("active", 1);
		PlaylistDatabase database = new PlaylistDatabase(app);
		database.open();
		database.infaSetLoginData(playlist);
		database.close();
		app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().putBoolean("is_logged_in", true).commit();
	}

	/** The main screen's on-screen display. */
	static PlayerView playerView(Activity activity) {
		return find(activity.getWindow().getDecorView(), PlayerView.class);
	}

	/** The first view of that type in the tree of view, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		// Depth first, children in order. The view itself counts, so the root can be the result.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper as time passes while the app's threads work, until the value is there (at most 30 s). */
	static <T> T await(Supplier<T> value) {
		// 300 rounds of 50 ms of looper time give 30 s, with at least as much real time spent
		// sleeping. Only a non-null value ends the wait, so a supplier must return null, not
		// false, while it is not ready.
		for (int i = 0; i < 300; i++) {
			T v = value.get();
			if (v != null) {
				return v;
			}
			idle(50);
		}
		throw new AssertionError("nothing within 30 s");
	}

	/** Lets ms pass on the main looper's clock, after a short real pause for the app's threads. */
	static void idle(long ms) {
		try {
			// The real pause is always 50 ms whatever ms is. Only the looper clock moves by ms.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			// Started and stopped services are handled in every idle, as the system would
			// meanwhile.
			StartApp.runServices();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Checks how MainActivity starts under Robolectric on a landscape television configuration with
 * native graphics. With no is_logged_in flag it starts InfaLoginActivity and finishes. With the
 * flag set it stays open and draws its splash, which the test samples as pixels from a rendered
 * frame.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	@Test
	public void launcherOpensLoginWhenNobodyIsLoggedIn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(InfaLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void loggedInStartShowsThePlayerWithItsSplash() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE)
				.edit().putBoolean("is_logged_in", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(controller.get().isFinishing());
		View root = controller.get().getWindow().getDecorView();
		// At xhdpi, twice mdpi's density, the 960x540dp screen gives a bitmap of about 1920x1080
		// pixels.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The splash fades in from its first frame.
		root.draw(new Canvas(frame));
		// The second draw, a little over a second later, sees the fade well advanced.
		Thread.sleep(1100);
		root.draw(new Canvas(frame));
		// The pixel is sampled at the horizontal centre, two fifths down; the splash must show
		// there as strong blue, over hex C0, with red under hex 40.
		int centre = frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 2 / 5);
		assertTrue("splash drawn, found " + Integer.toHexString(centre), Color.blue(centre) > 0xC0 && Color.red(centre) < 0x40);
		controller.pause().stop().destroy();
	}
}

/*
 * Checks the app's update prompt end to end: after logging in with the servers StandInServers
 * starts, it waits for the start-up dialog announcing a newer version, clicks its positive button
 * and expects a VIEW intent for a download URL. It then points the stubs.data system property at a
 * temporary directory whose server.properties names the installed versionCode, runs
 * UpdateChecker.checkForUpdate again, and expects that version to be recorded in ppaLastVer.info
 * with no dialog shown. tearDown clears the property so later tests do not read this directory.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alexplay.appax.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.server.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

	@After
	public void tearDown() {
		System.clearProperty("stubs.data");
	}

	@Test
	public void aNewerVersionIsAnnouncedAndAnEqualOneIsNot() throws Exception {
		StandInServers.start();
		ActivityController<MainActivity> controller = Session.logIn("demo", "demo123");
		MainActivity main = controller.get();
		// The start-up check: the stand-in's version file names a newer version than the installed one.
		AlertDialog dialog = Session.await(() -> {
			Session.idle(1000);
			return ShadowAlertDialog.getLatestAlertDialog();
		});
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.text_update_to_newer_version)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Session.idle(50);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().startsWith("http://updates.example/files/"));

		// A version file that names the installed version.
		ShadowAlertDialog.reset();
		Path data = Files.createTempDirectory("stand-in-data");
		// The installed versionCode is read at run time, so the file names exactly the installed
		// version, neither newer nor older.
		int installed = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionCode;
		Files.writeString(data.resolve("server.properties"), "update.version_code=" + installed + "\nupdate.age_days=10\n");
		// The property is set only after server.properties is written, so the next check never
		// sees an empty directory.
		System.setProperty("stubs.data", data.toString());
		UpdateChecker.checkForUpdate();
		Session.idle(31000);
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// checker records the version it compared against.
		assertTrue(Files.readString(main.getFileStreamPath("ppaLastVer.info").toPath()).contains("VersionCode=" + installed));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.pause().stop().destroy();
	}
}

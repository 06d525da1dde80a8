/*
 * Checks the launcher of this build: MainActivity picks the player build that matches the CPU,
 * starts that package's MainActivity and finishes, or, when that activity cannot be resolved,
 * stays open with a dialog whose positive button opens the market page of that package.
 */
package com.bradatro.playerarm7n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// This machine has no /system/bin/cat, so getCPUName answers "6".
	@Test
	public void launchStartsTheBuildForThisCpuAndFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The CPU answer goes into the package name, giving com.bradatro.playerarm6.
		assertEquals("com.bradatro.playerarm6", started.getComponent().getPackageName());
		assertEquals("com.bradatro.playerarm6.MainActivity", started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchOffersTheDownloadWhenThatBuildIsMissing() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// checkActivities(true) makes Robolectric refuse intents for activities the package
		// manager does not know, as on a device without that build.
		application.checkActivities(true);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.download_plugin_message), shadowOf(dialog).getMessage());

		// The store that answers market:// links is there on the device.
		application.checkActivities(false);
		// Resolution checks are turned off again first, so the market intent is recorded rather
		// than refused.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = application.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.bradatro.playerarm6", market.getDataString());
	}
}

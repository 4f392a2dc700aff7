/*
 * Checks the warning the main screen shows when a package labelled AdAway is installed. The dialog
 * can't be cancelled. Its positive button asks the system to delete that package, and its negative
 * button only finishes. With no such package, no dialog appears.
 */
package com.garlerix.HueCameraFX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {
	/**
	 * Registers the package with Robolectric's package manager under the name org.adaway and the
	 * label AdAway, which the warning's message is checked to contain.
	 */
	private static void installAdAway() {
		PackageInfo info = new PackageInfo();
		info.packageName = "org.adaway";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "AdAway";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Starts the main screen, answers the warning with that button, and returns the main screen. */
	private static HueCameraFXActivity answer(int button) {
		HueCameraFXActivity main = Support.startMain();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertFalse(shadowOf(warning).isCancelable());
		assertTrue(shadowOf(warning).getMessage().toString().contains("AdAway"));
		warning.getButton(button).performClick();
		// Runs the queued main-thread work so the click's effects have happened before isFinishing
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		return main;
	}

	@Test
	public void uninstallStartsTheDeletionOfTheBlocker() {
		installAdAway();
		Intent delete = shadowOf(answer(AlertDialog.BUTTON_POSITIVE)).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:org.adaway", delete.getDataString());
	}

	@Test
	public void leaveJustFinishes() {
		installAdAway();
		// The negative answer starts no activity at all.
		assertNull(shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getNextStartedActivity());
	}

	@Test
	public void noBlockerNoWarning() {
		Support.startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

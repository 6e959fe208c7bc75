/*
 * Drives the activity through Robolectric to check several behaviours: the update offer at login,
 * restoring saved engine state, the return to the front, a forced logout, and the handling of Back
 * and the volume keys. Each test starts its own activity through AppRun and keeps it in the one
 * field, so that the @After method can stop it however the test ended.
 */
package com.welranor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17 and 18: updating the app, and the life cycle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleAndUpdateTest {
	private WelraNorActivity activity;

	@After
	public void stop() {
		// Runs after each test, so the next test does not start alongside this activity.
		AppRun.stop(activity);
	}

	@Test
	public void updateOpensDownloadsAndBrowserThenQuits() throws Exception {
		// The engine reports a newer app version, so logging in ends on the may-update dialog
		// rather than on a screen.
		AppRun.engineData("newerAppVersion=2.0");
		activity = AppRun.startToLogin();
		AlertDialog mayUpdate = (AlertDialog) AppRun.loginToDialog(activity, "student", "secret");
		SecurityManager previous = System.getSecurityManager();
		// Allows every permission check so the test keeps running, but turns System.exit into a
		// SecurityException carrying the status, so the app's quit can be caught instead of ending
		// the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			mayUpdate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The condition never holds, so this waits the full 8 seconds unless the quit throws
			// first; reaching fail means no exit was requested.
			AppHost.waitFor(() -> false, 8000);
			fail("the app did not quit");
		} catch (RuntimeException quit) {
			// The exit may arrive wrapped by whatever ran it, so the cause chain is walked down to
			// the SecurityException; any other failure is rethrown unchanged.
			Throwable cause = quit;
			while (!(cause instanceof SecurityException) && cause.getCause() != null) cause = cause.getCause();
			if (!(cause instanceof SecurityException)) throw quit;
			assertEquals("exit 0", cause.getMessage());
		} finally {
			// Restored even when an assertion fails, so later tests run under the earlier security
			// manager.
			System.setSecurityManager(previous);
		}
		// Started activities come out in the order they were started: first the browser with the
		// download link, then the system downloads list.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://downloads.welranor.invalid/welranor.apk", browser.getDataString());
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void savedStateIsRestoredIntoTheEngine() {
		activity = AppRun.loginToSelect();
		// Engine state is set, saved into a Bundle and then overwritten, so the final check passes
		// only if the restart hands the Bundle's copy back to the engine.
		WelraNorLibrary.QWelraNorRestoreState("course=1;unit=3");
		Bundle saved = new Bundle();
		AppRun.controller.saveInstanceState(saved);
		assertEquals("SELECT", saved.getString("currentActivity"));
		WelraNorLibrary.QWelraNorRestoreState("course=-1;unit=0");
		AppRun.stop(activity);
		activity = AppRun.startToLogin(saved);
		assertEquals("course=1;unit=3", WelraNorLibrary.QWelraNorSaveState());
	}

	@Test
	public void returningToTheSelectScreenAsksStillYouAndQuitLogsOut() {
		activity = AppRun.loginToSelect();
		Dialog before = ShadowDialog.getLatestDialog();
		// Walks the full leave-and-return sequence of the life cycle; the first dialog shown after
		// it must be the still-you question.
		AppRun.controller.pause().stop().restart().start().resume();
		AlertDialog stillYou = (AlertDialog) AppRun.nextDialog(before);
		assertEquals("Sam Student\n\nMSG_Message_SureWantToContinue", AppRun.message(stillYou));
		// The negative button is the quit choice: it must end on the login screen with an empty
		// user account.
		stillYou.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRun.waitForScreen(activity, "login"));
		assertEquals("", WelraNorLibrary.QWelraNorGetUserAccount());
	}

	@Test
	public void forcedLogoutReturnsToTheLoginScreenOnResume() {
		activity = AppRun.loginToSelect();
		// With the engine's quit flag at 1, a pause and resume alone must switch to the login
		// screen and clear the account.
		WelraNorLibrary.QWelraNorSetQuitFlag(1);
		AppRun.controller.pause().resume();
		assertEquals("login", AppHost.screenName(activity));
		assertEquals("", WelraNorLibrary.QWelraNorGetUserAccount());
	}

	@Test
	public void backOnTheLoginScreenAsksToQuitAndYesFinishes() {
		activity = AppRun.startToLogin();
		// Back on the login screen does not finish at once; it asks first, and only the positive
		// button finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog reallyQuit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("MSG_ReallyQuit", AppRun.message(reallyQuit));
		reallyQuit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(activity::isFinishing, 2000));
	}

	@Test
	public void volumeKeysChangeTheMusicVolume() {
		activity = AppRun.startToLogin();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5, one volume-up press gives 6 and two volume-down presses give 4, so each
		// press moves the music stream by exactly one step; the true return shows the key was
		// consumed.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}

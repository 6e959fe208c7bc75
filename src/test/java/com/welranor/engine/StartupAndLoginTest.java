/*
 * Drives the app through start-up, storage choice, login, reset and the post-login web page under
 * Robolectric. It works mostly through the AppRun and AppHost helpers. The checks cover files in
 * the data directory, saved preferences, dialog texts, screen names and started intents. Each test
 * keeps its activity in the field so the @After method can stop it. Several tests change the world
 * before the first start: a zip in Downloads, a held AsyncTask executor, a release name, a second
 * storage area, extra engine data lines or a missing network.
 */
package com.welranor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 1 to 4 and 20: start-up and install, storage, login, reset, web page after login. */
@RunWith(RobolectricTestRunner.class)
public class StartupAndLoginTest {
	private WelraNorActivity activity;

	@After
	public void stop() {
		AppRun.stop(activity);
	}

	/**
	 * Logs in with the given pair and reduces the resulting dialog to its message text, so the
	 * failure cases compare only that text.
	 */
	private String loginDialog(String user, String password) {
		return AppRun.message(AppRun.loginToDialog(activity, user, password));
	}

	@Test
	public void secondStartKeepsTheInstalledDataAndShowsNoLicenceNotice() throws Exception {
		activity = AppRun.startToLogin();
		File licence = new File(AppRun.dataDirectory(activity), "support/licenses/license_eng.txt");
		// The installed licence is overwritten between two starts. The second start must leave it
		// unchanged and leave the licence text view empty, which shows the data was not extracted
		// again.
		Files.write(licence.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		AppRun.stop(activity);
		activity = AppRun.startToLogin();
		assertEquals("changed", new String(Files.readAllBytes(licence.toPath()), StandardCharsets.UTF_8));
		assertEquals("", ((TextView) activity.findViewById(R.id.licenseTextView)).getText().toString());
	}

	/** Where a course archive put in the Downloads folder lies. */
	private static File downloadsZip() {
		// External storage is marked mounted before the public Downloads folder is asked for.
		// mkdirs creates the folder so the archive can be written into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		return new File(downloads, "DynEdCourse.zip");
	}

	@Test
	public void downloadsZipIsInstalledAndDeletedAndEntriesOutsideAreSkipped() throws Exception {
		File zip = downloadsZip();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Folder entries end in "/" and get no data. The last entry climbs one level out with
			// "..", so if it were extracted it would land next to the data directory rather than
			// inside it.
			for (String name : new String[] {"content/", "content/010mul50/", "content/010mul50/Notes.TXT", "../escaped.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) out.write("x".getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		activity = AppRun.startToLogin();
		File data = AppRun.dataDirectory(activity);
		// The entry was stored as Notes.TXT, but the check looks for the lower-case name.
		assertTrue(new File(data, "content/010mul50/notes.txt").canRead());
		// The "../" entry would resolve to the data directory's parent, so nothing may exist there
		// after the install.
		assertFalse(new File(data.getParentFile(), "escaped.txt").exists());
		// An archive that was installed completely is removed from Downloads.
		assertFalse(zip.exists());
	}

	@Test
	public void downloadsZipThatIsCutShortIsKept() throws Exception {
		File zip = downloadsZip();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String folder : new String[] {"content/", "content/010mul50/"}) out.putNextEntry(new ZipEntry(folder));
			out.putNextEntry(new ZipEntry("content/010mul50/lesson.txt"));
			// Writing 5000 numbers gives the entry enough bytes that halving the file cuts inside
			// its data. The halving also drops the zip's central directory, which sits at the end
			// of the file.
			for (int i = 0; i < 5000; i++) out.write(Integer.toString(i * 7919).getBytes(StandardCharsets.UTF_8));
		}
		// a download that has not finished yet
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(zip, "rw")) {
			file.setLength(file.length() / 2);
		}
		activity = AppRun.startToLogin();
		// The archive that could not be read must still be in Downloads after start-up.
		assertTrue(zip.exists());
	}

	@Test
	public void tapOnTheSplashSkipsTheFiveSecondWait() {
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask executed from here on is added to the list instead of run, so the
		// start-up task waits until the test releases it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity = AppHost.start().get();
		// The tap lands while the task is still held, before any waiting has begun.
		activity.findViewById(R.id.splashImage).performClick();
		// Restores the normal executor. The held task is then run on a thread of its own, and the
		// timer starts just before it.
		ShadowPausedAsyncTask.reset();
		long started = System.currentTimeMillis();
		new Thread(held.get(0)).start();
		AppRun.toLogin(activity);
		// Login has to be reached in under 4000 ms from the release, which is less than the
		// five-second splash wait.
		assertTrue(System.currentTimeMillis() - started < 4000);
	}

	@Test
	public void aReleaseNamedInWordsStillReachesTheLoginScreen() {
		// This test has no assert: it passes when startToLogin completes with a release string
		// that holds no digits.
		ShadowBuild.setVersionRelease("Tiramisu");
		activity = AppRun.startToLogin();
	}

	/** The host's part: a device with a second storage area, an SD card. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowTwoStorageAreas extends ShadowContextImpl {
		/**
		 * Static because Robolectric creates the shadow instances itself. The field is null until
		 * a test assigns a temporary folder, and it must be set before the activity starts.
		 */
		static File card;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// The first area is the ordinary external files folder and the second is the card
			// folder, in that order. The tests rely on this order when they pick index 0 or 1.
			return new File[] {getExternalFilesDir(type), card};
		}
	}

	@Test
	@Config(shadows = ShadowTwoStorageAreas.class)
	public void twoStorageAreasAskWhereAndSdMovesTheData() throws Exception {
		ShadowTwoStorageAreas.card = Files.createTempDirectory("sdcard").toFile();
		activity = AppHost.start().get();
		File[] areas = activity.getExternalFilesDirs(null);
		// A file placed in the first area before the choice lets the test tell a move of existing
		// data apart from a fresh install.
		File moved = new File(areas[0], "records.ini");
		Files.write(moved.toPath(), "records".getBytes(StandardCharsets.UTF_8));
		AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please select the storage location for course data.", AppRun.message(storage));
		// The positive button chooses the SD card. The checks below expect preference 1, the file
		// gone from the first area, and both it and a new version2a.ini on the card.
		storage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.toLogin(activity);
		// getPreferences reads the activity's own preference file. The default of -1 would show
		// that the choice was never saved.
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("storagePref", -1));
		assertFalse(moved.exists());
		assertTrue(new File(areas[1], "records.ini").exists());
		assertTrue(new File(areas[1], "version2a.ini").exists());
	}

	@Test
	@Config(shadows = ShadowTwoStorageAreas.class)
	public void internalMemoryChoiceKeepsTheDataInTheFirstArea() throws Exception {
		ShadowTwoStorageAreas.card = Files.createTempDirectory("sdcard").toFile();
		activity = AppHost.start().get();
		// The negative button keeps internal memory: preference 0, the install in the first area
		// and no version2a.ini on the card.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.toLogin(activity);
		assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("storagePref", -1));
		assertTrue(new File(activity.getExternalFilesDirs(null)[0], "version2a.ini").exists());
		assertFalse(new File(ShadowTwoStorageAreas.card, "version2a.ini").exists());
	}

	@Test
	public void rightLoginShowsTheSelectScreen() {
		activity = AppRun.loginToSelect();
		// After loginToSelect has reached the select screen, the user's display name is read back
		// from the library for the account that logged in.
		assertEquals("Sam Student", WelraNorLibrary.QWelraNorGetUserActualName());
	}

	@Test
	public void failedLoginsShowTheirDialogs() {
		activity = AppRun.startToLogin();
		// An unknown user and an empty pair both give the same generic message. Only a known user
		// with a wrong password gets a message that names the user, and the app stays on the login
		// screen in all three cases.
		assertEquals("MSG_ProblemWithRS", loginDialog("nobody", "secret"));
		assertEquals("MSG_ProblemWithRS", loginDialog("", ""));
		assertTrue(loginDialog("student", "wrong").contains("MSG_Message_WrongPassword student"));
		assertEquals("login", AppHost.screenName(activity));
	}

	@Test
	public void anyOtherLoginResultShowsTheWrongDateDialog() throws Exception {
		// A notBefore line far in the future is set before start, so even the right password is
		// refused with the wrong-date message.
		AppRun.engineData("notBefore=2999-01-01");
		activity = AppRun.startToLogin();
		assertEquals("MSG_Message_WrongSystemDate", loginDialog("student", "secret"));
	}

	@Test
	public void offlineLoginOffersOfflineStudyThenTheSelectScreen() {
		activity = AppRun.startToLogin();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the device look offline. A right login then offers
		// offline study, and accepting it must open the select screen with work-off-line set to 1.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AlertDialog offline = (AlertDialog) AppRun.loginToDialog(activity, "student", "secret");
		assertEquals("MSG_Message_StudyOffline", AppRun.message(offline));
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.waitForScreen(activity, "select"));
		assertEquals(1, WelraNorLibrary.QWelraNorGetWorkOffLine());
	}

	@Test
	public void newerAppVersionAsksToUpdateAndNoGoesOn() throws Exception {
		// A newerAppVersion line makes the login ask about updating. Declining with the negative
		// button must still lead to the select screen.
		AppRun.engineData("newerAppVersion=2.0");
		activity = AppRun.startToLogin();
		AlertDialog mayUpdate = (AlertDialog) AppRun.loginToDialog(activity, "student", "secret");
		assertTrue(AppRun.message(mayUpdate).contains("MSG_Message_WouldYouLikeToDownload"));
		mayUpdate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRun.waitForScreen(activity, "select"));
	}

	@Test
	public void resetRemovesAccountsAndVersionThenInstallsAgain() throws Exception {
		activity = AppRun.startToLogin();
		File data = AppRun.dataDirectory(activity);
		File account = new File(data, "Data_i_student");
		assertTrue(new File(account, "records").mkdirs());
		Files.write(new File(account, "records/r.ini").toPath(), "r".getBytes(StandardCharsets.UTF_8));
		File kept = new File(data, "keep.txt");
		Files.write(kept.toPath(), "k".getBytes(StandardCharsets.UTF_8));
		// Logging in as reset/RESET must delete the Data_i_ account folder but keep other files
		// such as keep.txt. It must also return to the startup screen, and the next pass to login
		// installs version2a.ini again.
		AppRun.typeLogin(activity, "reset", "RESET");
		assertFalse(account.exists());
		assertTrue(kept.exists());
		assertEquals("startup", AppHost.screenName(activity));
		AppRun.toLogin(activity);
		assertTrue(new File(data, "version2a.ini").exists());
	}

	@Test
	public void webPageAfterLoginOpensTheBrowser() throws Exception {
		// The .invalid top-level domain is reserved and never resolves, so only the started intent
		// is checked, not any page load.
		AppRun.engineData("webPageUrl=https://news.welranor.invalid/today");
		activity = AppRun.loginToSelect();
		// getNextStartedActivity takes the oldest recorded intent, so the browser intent has to be
		// the first one the app started after login.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://news.welranor.invalid/today", browser.getDataString());
	}
}

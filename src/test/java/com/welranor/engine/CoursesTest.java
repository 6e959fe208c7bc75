/*
 * Drives the select screen through AppRun, with a loopback ContentServer serving course 49 and
 * shadows for free space and connectivity. Each test logs in, or installs files first, acts on the
 * course or unit gallery, then polls for files or dialogs, because downloads and media copies
 * finish away from the main thread. When a server is used, it is started and written into the
 * engine data before the app starts. After each test the activity's servers and threads are
 * stopped and the server is closed.
 */
package com.welranor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 11, 12, 13 and 19: select a course, download it, uninstall it, media copies. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
	private WelraNorActivity activity;
	private ContentServer server;

	@After
	public void stop() throws Exception {
		// Stops the activity's servers and threads and clears the engine data property, so the
		// next test starts without them.
		AppRun.stop(activity);
		if (server != null) server.close();
	}

	/**
	 * Writes course 49 into a temporary root and adds its URL to the engine data as
	 * contentServerUrl.
	 */
	private ContentServer serveCourse() throws Exception {
		File root = Files.createTempDirectory("content-server").toFile();
		AppRun.courseFiles(root, 9000);
		server = new ContentServer(root);
		AppRun.engineData("contentServerUrl=" + server.url());
		return server;
	}

	private AlertDialog tapCourse(int position) {
		// Taking the latest dialog before the tap lets nextDialog wait for one that is really new.
		Dialog before = ShadowDialog.getLatestDialog();
		Gallery courses = activity.findViewById(R.id.courseGallery);
		courses.performItemClick(null, position, position);
		return (AlertDialog) AppRun.nextDialog(before);
	}

	private static int markOf(View tile) {
		ImageView mark = tile.findViewById(R.id.courseGalleryMark);
		// 0 means no mark is shown; otherwise it is the resource the mark's drawable was created
		// from, such as selectlock.
		return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
	}

	private File course() {
		return new File(AppRun.dataDirectory(activity), "content/049mul50");
	}

	@Test
	public void selectScreenShowsCourseTilesWithTheirMarksAndTheCourseUnits() throws Exception {
		activity = AppRun.loginToSelect();
		Gallery courses = activity.findViewById(R.id.courseGallery);
		assertEquals(4, courses.getAdapter().getCount());
		View first = courses.getAdapter().getView(0, null, courses);
		assertEquals("First English", ((TextView) first.findViewById(R.id.courseGalleryTitle)).getText().toString());
		// Before installation the first tile carries the download mark and a half-transparent
		// image, alpha 128.
		assertEquals(R.drawable.selectdownload, markOf(first));
		assertEquals(128, ((ImageView) first.findViewById(R.id.courseGalleryImage)).getImageAlpha());
		assertEquals(R.drawable.selectlock, markOf(courses.getAdapter().getView(2, null, courses)));
		Gallery units = activity.findViewById(R.id.unitGallery);
		assertEquals(6, units.getAdapter().getCount());
		assertEquals("Unit 9", ((TextView) units.getAdapter().getView(1, null, units).findViewById(R.id.unitGalleryTitle)).getText().toString());

		// Installing while the screen shows changes the next view the adapter builds: the mark
		// goes and the image becomes opaque at 255.
		AppRun.installCourse(AppRun.dataDirectory(activity));
		View installed = courses.getAdapter().getView(0, null, courses);
		assertEquals(0, markOf(installed));
		assertEquals(255, ((ImageView) installed.findViewById(R.id.courseGalleryImage)).getImageAlpha());
		// the gallery hands a row back for another course, whose mark shows again
		assertEquals(R.drawable.selectlock, markOf(courses.getAdapter().getView(2, installed, courses)));
	}

	@Test
	public void unitTilesOfACourseStartAtItsOwnImages() {
		activity = AppRun.loginToSelect();
		WelraNorActivity.UnitGalleryAdapter units = activity.new UnitGalleryAdapter(activity, true);
		Gallery gallery = activity.findViewById(R.id.unitGallery);
		// Each row holds a course number, its expected unit count and its first unit's image
		// resource.
		int[][] courses = {{62, 3, R.drawable.mod_062_01}, {81, 10, R.drawable.mod_081_01}, {138, 1, R.drawable.mod_138_01}};
		for (int[] course : courses) {
			// Uses the same adapter for every course, so switching must replace both the count and
			// the images.
			units.setCurrentSelection(course[0], true);
			assertEquals(course[1], units.getCount());
			ImageView first = units.getView(0, null, gallery).findViewById(R.id.unitGalleryImage);
			assertEquals(course[2], shadowOf(first.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void downloadFetchesEveryFileAndMarksTheCourseInstalled() throws Exception {
		serveCourse();
		activity = AppRun.loginToSelect();
		AlertDialog download = tapCourse(0);
		assertTrue(shadowOf(download).getMessage().toString().startsWith("MSG_Message_SpaceRequiredFree 17.7KB "));
		download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The test treats complete.txt as the end of the download; each file must then match the
		// server's copy byte for byte.
		assertTrue(AppHost.waitFor(() -> new File(course(), "complete.txt").exists(), 15000));
		for (String name : new String[] {"picture01.png", "lesson.mp3", "lesson.mp4"}) {
			assertArrayEquals(Files.readAllBytes(new File(server.root, "content/049mul50/" + name).toPath()),
					Files.readAllBytes(new File(course(), name).toPath()));
		}
		// The dialog with id 7 must close once the download is over, and a ProgressDialog must
		// have been among those shown.
		assertTrue(AppHost.waitFor(() -> shadowOf(activity).getDialogById(7) == null, 5000));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog));
		assertEquals(0, WelraNorLibrary.QWelraNorGetProductDecorator(0));
	}

	@Test
	public void cancelInTheProgressDialogStopsAndRemovesThePartialFile() throws Exception {
		serveCourse();
		// At 5 ms per 4096-byte block, 2,000,000 bytes take at least 489 blocks × 5 ms, about 2.4
		// s, which leaves time to cancel mid-file.
		Files.write(new File(server.root, "content/049mul50/picture01.png").toPath(), new byte[2000000]);
		server.slowMillisPerBlock = 5;
		activity = AppRun.loginToSelect();
		tapCourse(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File partial = new File(course(), "picture01.png");
		// Waits until some bytes are on disk and dialog 7 is open, so the cancel lands during the
		// transfer.
		assertTrue(AppHost.waitFor(() -> partial.length() > 0 && shadowOf(activity).getDialogById(7) != null, 10000));
		shadowOf(activity).getDialogById(7).cancel();
		// Catches the dialog the cancel shows; the wait below makes sure the latest alert is the
		// one whose message starts with MSG_Button_Cancel.
		AlertDialog reallyCancel = (AlertDialog) AppRun.nextDialog(null);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("MSG_Button_Cancel"), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming must delete the partial file and must leave no complete.txt.
		assertTrue(AppHost.waitFor(() -> !partial.exists(), 10000));
		assertFalse(new File(course(), "complete.txt").exists());
		assertNotNull(reallyCancel);
	}

	/** Downloads the course while the server drops its first answer halfway. */
	private void downloadWithTheFirstAnswerDropped(boolean serverIgnoresRanges) throws Exception {
		serveCourse();
		// A 50000-byte picture, so the halfway drop comes after 28672 bytes, in the middle of the
		// file.
		Files.write(new File(server.root, "content/049mul50/picture01.png").toPath(), new byte[50000]);
		server.dropFirstResponse = true;
		server.ignoreRanges = serverIgnoresRanges;
		activity = AppRun.loginToSelect();
		tapCourse(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> new File(course(), "complete.txt").exists(), 20000));
		// Exactly one Range header means only the retry after the drop asked for a range. The file
		// must end at its full size whether the server answered 206 from the offset or 200 with
		// the whole file again.
		assertEquals(1, server.ranges.size());
		assertEquals(50000, new File(course(), "picture01.png").length());
	}

	@Test
	public void droppedConnectionIsResumedWithARangeRequest() throws Exception {
		downloadWithTheFirstAnswerDropped(false);
	}

	@Test
	public void aServerIgnoringTheRangeMakesTheFileStartOver() throws Exception {
		downloadWithTheFirstAnswerDropped(true);
	}

	@Test
	public void offlineOrWithoutFreeSpaceNoDownloadIsOffered() throws Exception {
		activity = AppRun.loginToSelect();
		AlertDialog online = tapCourse(0);
		assertEquals(View.VISIBLE, online.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		online.dismiss();
		// 100 blocks with none free: the offer still appears, but without its download button.
		ShadowStatFs.registerStats(AppRun.dataDirectory(activity), 100, 0, 0);
		AlertDialog full = tapCourse(0);
		assertEquals(View.GONE, full.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		full.dismiss();
		// Restores the space that AppHost.start registers, so the missing network alone hides the
		// button next.
		ShadowStatFs.registerStats(AppRun.dataDirectory(activity), 1 << 20, 1 << 19, 1 << 19);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(View.GONE, tapCourse(0).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void uninstallRemovesTheCourseAndItsMediaCopies() throws Exception {
		activity = AppRun.startToLogin();
		File data = AppRun.dataDirectory(activity);
		File course = AppRun.installCourse(data);
		// Cut to 4096 bytes, as a media copy leaves them, with 9000-byte copies in Music and
		// Movies under the data directory.
		WelraNorLibrary.TruncateFile(new File(course, "lesson.mp3"), 4096);
		WelraNorLibrary.TruncateFile(new File(course, "lesson.mp4"), 4096);
		File musicCopy = new File(data, "Music/lesson.mp3");
		File movieCopy = new File(data, "Movies/lesson.mp4");
		Files.write(musicCopy.toPath(), new byte[9000]);
		Files.write(movieCopy.toPath(), new byte[9000]);
		AppRun.typeLogin(activity, "student", "secret");
		assertTrue(AppRun.waitForScreen(activity, "select"));
		Gallery courses = activity.findViewById(R.id.courseGallery);
		Dialog before = ShadowDialog.getLatestDialog();
		// A long press on the first course opens its dialog, and the neutral button there
		// uninstalls.
		courses.getOnItemLongClickListener().onItemLongClick(courses, null, 0, 0);
		AlertDialog dialog = (AlertDialog) AppRun.nextDialog(before);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.waitFor(() -> !course().exists(), 5000));
		assertFalse(musicCopy.exists());
		assertFalse(movieCopy.exists());
	}

	@Test
	public void mediaCopyMovesLargeMediaAndTruncatesTheSource() throws Exception {
		activity = AppRun.startToLogin();
		File course = AppRun.installCourse(AppRun.dataDirectory(activity));
		File source = new File(course, "lesson.mp3");
		// null at first: the copy runs in the background and nothing replaces the source yet.
		assertNull(activity.fixMediaFileLocation(source.toString(), true));
		File copy = new File(AppRun.dataDirectory(activity), "Music/lesson.mp3");
		// All 9000 bytes must reach Music/lesson.mp3 and the source must be cut to 4096 bytes
		// before the second call returns the copy.
		assertTrue(AppHost.waitFor(() -> copy.length() == 9000 && source.length() == 4096, 5000));
		assertEquals(copy.toString(), activity.fixMediaFileLocation(source.toString(), true));
	}

	@Test
	public void tooSmallMediaUnmarksTheCourseAndThePublicCopyWins() throws Exception {
		activity = AppRun.loginToSelect();
		File course = AppRun.installCourse(AppRun.dataDirectory(activity));
		// A 100-byte video fails the media check, which must remove complete.txt so the course no
		// longer counts as installed.
		Files.write(new File(course, "lesson.mp4").toPath(), new byte[100]);
		activity.fixMediaFileLocation(new File(course, "lesson.mp4").toString(), true);
		assertTrue(AppHost.waitFor(() -> !new File(course, "complete.txt").exists(), 5000));

		File publicMusic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		publicMusic.mkdirs();
		File publicCopy = new File(publicMusic, "lesson.mp3");
		Files.write(publicCopy.toPath(), new byte[9000]);
		// A copy in the public music folder is returned instead of the course's own file.
		assertEquals(publicCopy.toString(), activity.fixMediaFileLocation(new File(course, "lesson.mp3").toString(), true));
	}
}

package com.welranor.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app from its start the way a user would, for the tests. */
final class AppRun {
	private AppRun() {
	}

	static ActivityController<WelraNorActivity> controller;

	/**
	 * Starts the app, taps the splash before the installation's background work begins (it is
	 * held until then) and waits for the login screen.
	 */
	static WelraNorActivity startToLogin() {
		return startToLogin(null);
	}

	static WelraNorActivity startToLogin(Bundle savedState) {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		controller = AppHost.start(savedState);
		ShadowPausedAsyncTask.reset();
		WelraNorActivity activity = controller.get();
		activity.findViewById(R.id.splashImage).performClick();
		for (Runnable work : held) new Thread(work).start();
		return toLogin(activity);
	}

	static WelraNorActivity toLogin(WelraNorActivity activity) {
		if (activity.findViewById(R.id.splashImage) != null) activity.findViewById(R.id.splashImage).performClick();
		assertTrue("login screen", waitForScreen(activity, "login"));
		return activity;
	}

	static boolean waitForScreen(WelraNorActivity activity, String screen) {
		return AppHost.waitFor(() -> AppHost.screenName(activity).equals(screen), 15000);
	}

	static void typeLogin(WelraNorActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.userName)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
	}

	/** Logs in and returns the dialog that the login's result shows. */
	static Dialog loginToDialog(WelraNorActivity activity, String user, String password) {
		Dialog before = ShadowDialog.getLatestDialog();
		typeLogin(activity, user, password);
		return nextDialog(before);
	}

	static WelraNorActivity loginToSelect() {
		WelraNorActivity activity = startToLogin();
		typeLogin(activity, "student", "secret");
		assertTrue("select screen", waitForScreen(activity, "select"));
		return activity;
	}

	/** Waits for a newly shown dialog other than the given one. */
	static Dialog nextDialog(Dialog before) {
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null, 10000);
		return ShadowDialog.getLatestDialog();
	}

	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	static File dataDirectory(WelraNorActivity activity) {
		return activity.getExternalFilesDir(null);
	}

	/**
	 * Writes course 49's files under root/content/049mul50 (a picture, an mp3 of mp3Bytes made of
	 * 128 kbps 44.1 kHz frames, an mp4) and returns the course folder.
	 */
	static File courseFiles(File root, int mp3Bytes) throws IOException {
		File course = new File(root, "content/049mul50");
		course.mkdirs();
		Files.copy(Paths.get("src/main/res/drawable/icon_049.png"), new File(course, "picture01.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		byte[] mp3 = new byte[mp3Bytes];
		for (int i = 0; i + 3 < mp3Bytes; i += 417) {
			mp3[i] = (byte) 0xFF;
			mp3[i + 1] = (byte) 0xFB;
			mp3[i + 2] = (byte) 0x90;
			mp3[i + 3] = (byte) 0x64;
		}
		Files.write(new File(course, "lesson.mp3").toPath(), mp3);
		Files.write(new File(course, "lesson.mp4").toPath(), new byte[9000]);
		return course;
	}

	/** Installs course 49 into the data directory as a finished download leaves it. */
	static File installCourse(File dataDirectory) throws IOException {
		File course = courseFiles(dataDirectory, 9000);
		new File(course, "complete.txt").createNewFile();
		return course;
	}

	/** Points the engine stand-in at a copy of its data file with the given lines added. */
	static void engineData(String... lines) throws IOException {
		File copy = File.createTempFile("engine-data", ".properties");
		Files.copy(Paths.get("stubs/engine-data.properties"), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.write(copy.toPath(), ("\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		System.setProperty("welranor.engine.data", copy.toString());
	}

	/** Stops what the activity left running (its servers and threads), as a quit would. */
	static void stop(WelraNorActivity activity) {
		System.clearProperty("welranor.engine.data");
		if (activity == null) return;
		for (String name : new String[] {"stopBackgroundCycle", "stopPeerToPeerClient", "stopServer", "stopBroadcastServer", "stopBroadcastClient"}) {
			try {
				Method method = WelraNorActivity.class.getDeclaredMethod(name);
				method.setAccessible(true);
				method.invoke(activity);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(name, e);
			}
		}
	}
}

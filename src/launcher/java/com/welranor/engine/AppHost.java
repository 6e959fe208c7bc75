package com.welranor.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as Android would do it: grants the permissions, starts WelraNorActivity, runs
 * its main thread while the app's own threads work, names the screen showing and saves it as a
 * picture. Its storage has 2 GB free, and its media player plays any file it is given for three
 * seconds.
 */
final class AppHost {
	private AppHost() {
	}

	/** Starts the app as a new process would: the engine library is loaded afresh. */
	static ActivityController<WelraNorActivity> start() {
		return start(null);
	}

	/** Starts the app with the state Android saved for it, or afresh when there is none. */
	static ActivityController<WelraNorActivity> start(Bundle savedState) {
		ShadowWelraNorLibrary.reset();
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		File storage = application.getExternalFilesDir(null);
		ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
		ActivityController<WelraNorActivity> controller = Robolectric.buildActivity(WelraNorActivity.class);
		return (savedState == null) ? controller.setup() : controller.setup(savedState);
	}

	/** Runs the main thread in 20 ms steps until the condition holds; false after the timeout. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	static String screenName(WelraNorActivity activity) {
		if (activity.findViewById(R.id.presentViewArea) != null) return "present";
		if (activity.findViewById(R.id.selectViewArea) != null) return "select";
		if (activity.findViewById(R.id.loginViewArea) != null) return "login";
		if (activity.findViewById(R.id.startupViewArea) != null) return "startup";
		return "none";
	}

	static File screenshot(WelraNorActivity activity, String name) throws IOException {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}

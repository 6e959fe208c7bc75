/*
 * Starts the app under Robolectric and waits up to 20 seconds for the login screen. It then checks
 * that the payload was extracted into the data directory and that the licence notice is shown on
 * this first start.
 */
package com.welranor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private WelraNorActivity activity;

	@After
	public void stop() {
		// Runs after each test, even a failed one, so the started activity is always handed back
		// to AppRun to stop.
		AppRun.stop(activity);
	}

	@Test
	public void startExtractsThePayloadAndReachesTheLoginScreen() {
		activity = AppHost.start().get();
		assertTrue(AppHost.waitFor(() -> AppHost.screenName(activity).equals("login"), 20000));
		File data = AppRun.dataDirectory(activity);
		assertTrue(new File(data, "version2a.ini").canRead());
		assertTrue(new File(data, "support/licenses/license_eng.txt").canRead());
		// A length over a million bytes rejects a speech model file that exists but was only
		// partly written.
		assertTrue(new File(data, "techm/sr/enu_16k_p_1_a.mod").length() > 1000000);
		assertEquals("MSG_LicenseUse", ((TextView) activity.findViewById(R.id.licenseTextView)).getText().toString());
	}
}

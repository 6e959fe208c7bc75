/*
 * Checks the login screen's settings dialog and the entries of the info menu through Robolectric,
 * using real files in the app's data directory. The infoItem helper opens the info menu and clicks
 * an item by index: 0 is about, 1 and 2 report a problem, 3 is the licence and 4 is sync. The
 * in-app report test points the app at a local GreenMail SMTP server through two system
 * properties. The @After method clears those properties and also stops the activity.
 */
package com.welranor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 5 to 10: settings, about, report a problem (mail app and in the app), licence, sync. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndInfoTest {
	private WelraNorActivity activity;

	/**
	 * Clearing the SMTP properties here keeps a later test from sending mail to a server that is
	 * no longer running.
	 */
	@After
	public void stop() {
		AppRun.stop(activity);
		System.clearProperty("welranor.smtp.host");
		System.clearProperty("welranor.smtp.port");
	}

	/** Opens the info menu and picks an item; returns the dialog that item shows, if any. */
	private Dialog infoItem(int item) {
		activity.findViewById(R.id.infoButton).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		// The menu is passed in as the dialog to look past, so the result is whatever the clicked
		// item opened.
		return AppRun.nextDialog(menu);
	}

	@Test
	public void settingsListServersAndLanguagesAndTheChoiceShowsOnTheLoginScreen() {
		activity = AppRun.startToLogin();
		activity.findViewById(R.id.serverButton).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		Spinner servers = settings.findViewById(R.id.serverspinner);
		Spinner languages = settings.findViewById(R.id.languagespinner);
		// Three servers and four languages are offered; picking server index 2 and language index
		// 1 must be stored by the engine and echoed in the login screen's two info lines.
		assertEquals(3, servers.getAdapter().getCount());
		assertEquals(4, languages.getAdapter().getCount());
		servers.setSelection(2);
		languages.setSelection(1);
		// Waits up to 3 seconds for the language choice to reach the engine before the saved
		// values are read.
		AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetLanguageSaved() == 1, 3000);
		assertEquals(2, WelraNorLibrary.QWelraNorGetServerSaved());
		assertEquals("Records server (Americas)", ((TextView) activity.findViewById(R.id.serverInfo)).getText().toString());
		assertEquals("Français", ((TextView) activity.findViewById(R.id.languageInfo)).getText().toString());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void taiwanReadsTheEngineTextInItsOwnCodePage() {
		activity = AppRun.startToLogin();
		// the settings that a first start opens are closed, and open again with the engine's text in code pages
		ShadowDialog.getLatestDialog().findViewById(R.id.donebutton).performClick();
		// With use_unicode at 0, the engine hands its text over as code-page bytes, which the app
		// must decode in the locale's code page.
		WelraNorLibrary.QWelraNorSetIntValue("use_unicode", 0);
		activity.findViewById(R.id.serverButton).performClick();
		Spinner languages = ShadowDialog.getLatestDialog().findViewById(R.id.languagespinner);
		// The expected value is what Big5 decoding makes of a fixed string's UTF-8 bytes, so
		// language item 3 must have been decoded as Big5 under this locale.
		assertEquals(new String("\u65e5\u672c\u8a9e".getBytes(StandardCharsets.UTF_8), java.nio.charset.Charset.forName("Big5")),
				languages.getAdapter().getItem(3).toString());
	}

	@Test
	public void aboutShowsVersionCodeAndTheLocalServer() throws Exception {
		// A loopback Wi-Fi address is installed before start, so the about text must end with that
		// address and a client count of 0.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(connection);
		activity = AppRun.startToLogin();
		String about = AppRun.message(infoItem(0));
		// Only the start and end are fixed, because the resolution between them depends on the
		// Robolectric display.
		assertTrue(about, about.startsWith("WelraNor Engine 1.0 (build 100 - 42)\n\n(c) WelraNor\n\nResolution ["));
		assertTrue(about, about.endsWith(" - 127.0.0.1\nServing 0 clients"));
	}

	@Test
	public void reportByMailAppSendsTheLogsToSupport() throws Exception {
		activity = AppRun.startToLogin();
		// With a debug file present, the mail carries two attachments, and the first must be the
		// app log.
		Files.write(new File(AppRun.dataDirectory(activity), "QDebugPrintf.txt").toPath(), "debug".getBytes(StandardCharsets.UTF_8));
		activity.findViewById(R.id.infoButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The mail goes out through a chooser, so the mail intent itself is read from the
		// chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@welranor.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, logs.size());
		assertTrue(logs.get(0).getPath().endsWith("welranor_log.txt"));
	}

	@Test
	public void chromeDeviceReportsInTheAppOrAsksToConnectWhenOffline() {
		// With this manufacturer and model, item 1 opens an in-app description dialog instead of a
		// mail app; once the engine works offline, the same item shows only the must-connect
		// message.
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setModel("Chromebook");
		activity = AppRun.startToLogin();
		Dialog report = infoItem(1);
		assertEquals("MSG_DescribeProblem", shadowOf(report).getTitle().toString());
		WelraNorLibrary.QWelraNorSetWorkOffLine(1);
		report.dismiss();
		assertEquals("MSG_MustConnectOnline", AppRun.message(infoItem(1)));
	}

	@Test
	public void reportInTheAppMailsTheDescriptionAndLogs() throws Exception {
		// ServerSetupTest.SMTP fixes the port, which is passed to the app as a string property
		// before login.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			System.setProperty("welranor.smtp.host", "127.0.0.1");
			System.setProperty("welranor.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
			activity = AppRun.loginToSelect();
			Files.write(new File(AppRun.dataDirectory(activity), "QDebugPrintf.txt").toPath(), "debug".getBytes(StandardCharsets.UTF_8));
			AlertDialog describe = (AlertDialog) infoItem(2);
			((EditText) shadowOf(describe).getView()).setText("The video stops");
			describe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits up to 10 seconds for exactly one mail; part 0 must be the typed description
			// and part 2 the debug file.
			assertTrue(AppHost.waitFor(() -> smtp.getReceivedMessages().length == 1, 10000));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("support@welranor.invalid", mail.getAllRecipients()[0].toString());
			assertEquals("sam@welranor.invalid", mail.getFrom()[0].toString());
			MimeMultipart parts = (MimeMultipart) mail.getContent();
			assertEquals(3, parts.getCount());
			assertEquals("The video stops", parts.getBodyPart(0).getContent());
			assertEquals("QDebugPrintf.txt", parts.getBodyPart(2).getFileName());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void licenceShowsTheEnglishTextWhenNoLocalizedOneExists() throws Exception {
		activity = AppRun.startToLogin();
		File english = new File(AppRun.dataDirectory(activity), "support/licenses/license_eng.txt");
		// The dialog must show the English licence file byte for byte, because no file exists for
		// the locale.
		assertEquals(new String(Files.readAllBytes(english.toPath())), AppRun.message(infoItem(3)));
	}

	@Test
	@Config(qualifiers = "fr")
	public void licenceShowsTheLocalizedText() throws Exception {
		activity = AppRun.startToLogin();
		File french = new File(AppRun.dataDirectory(activity), "support/licenses/license_fra.txt");
		// Writing the French file before item 3 is opened shows that, under the fr qualifier, the
		// localized file is read instead of the English one.
		Files.write(french.toPath(), "Licence en français".getBytes(StandardCharsets.UTF_8));
		assertEquals("Licence en français", AppRun.message(infoItem(3)));
	}

	@Test
	public void syncRunsTheSyncPhaseAndItsSpinnerCloses() {
		activity = AppRun.loginToSelect();
		Dialog spinner = infoItem(4);
		assertTrue(spinner.isShowing());
		// Robolectric's removeDialog forgets the managed dialog without dismissing it
		assertTrue(AppHost.waitFor(() -> shadowOf(activity).getDialogById(0) == null, 5000));
		// A syncCount of 1 shows that the sync phase ran exactly once.
		assertEquals(1, WelraNorLibrary.QWelraNorGetIntValue("syncCount"));
	}
}

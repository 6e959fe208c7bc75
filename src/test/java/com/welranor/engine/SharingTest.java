/*
 * Exercises peer sharing on the loopback interface: the app's HTTP file server on port 8080, the
 * JSON announcements that peers send over UDP to port 13000, the broadcast client that picks a
 * peer for a course, and copying a course from a peer. The helpers speak raw HTTP and raw UDP, so
 * the tests see exactly the bytes on the wire. The app's own server and listener hold those ports,
 * so tests that need a port first call the activity's private stopServer or stopBroadcastClient by
 * reflection. The @After method stops the activity, the standalone client and the peer server,
 * each only if it was started.
 */
package com.welranor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 14: sharing courses with peers, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private WelraNorActivity activity;
	private WelraNorBroadcastClient client;
	private WelraNorServer peer;

	@After
	public void stop() {
		AppRun.stop(activity);
		if (client != null) client.stop();
		if (peer != null) peer.stop();
	}

	/**
	 * Sends one request followed by the blank line that ends the headers, then returns everything
	 * the server writes until it closes the connection. ISO-8859-1 maps bytes to chars one for
	 * one, so bodies compare byte for byte.
	 */
	private static String http(String request) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8080)) {
			OutputStream out = socket.getOutputStream();
			out.write((request + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			in.transferTo(response);
			return response.toString(StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Builds a peer announcement with address, version, client count and product list, which the
	 * overload below sends as one UTF-8 datagram to port 13000 on loopback.
	 */
	private static void announce(String address, int clients, String... products) throws Exception {
		JSONObject peer = new JSONObject();
		peer.put("address", address);
		peer.put("version", "1.0");
		peer.put("clientcount", clients);
		peer.put("products", new org.json.JSONArray(java.util.Arrays.asList(products)));
		announce(peer);
	}

	private static void announce(JSONObject peer) throws Exception {
		byte[] data = peer.toString().getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 13000));
		}
	}

	/** Binds the port once the app's own listener, just told to stop, has let it go. */
	private static DatagramSocket listenWhenFree(int port) throws Exception {
		// Tries up to 31 times with 100 ms between attempts, about 3 seconds in all, before
		// passing on the last BindException.
		for (int attempt = 0; ; attempt++) {
			try {
				return new DatagramSocket(port, InetAddress.getLoopbackAddress());
			} catch (java.net.BindException stillBound) {
				if (attempt == 30) throw stillBound;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Calls a private no-argument method of the activity by name; the tests use it to stop the
	 * app's server or broadcast client so that they can take its port.
	 */
	private static void invoke(WelraNorActivity activity, String name) throws Exception {
		Method method = WelraNorActivity.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(activity);
	}

	/**
	 * Gives the shadow Wi-Fi connection the loopback address, which the app then announces as its
	 * own.
	 */
	private static void setWifiAddress() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(connection);
	}

	@Test
	public void serverServesFilesListingsAndErrors() throws Exception {
		activity = AppRun.startToLogin();
		File data = AppRun.dataDirectory(activity);
		// A file must come back with 200, text/plain and its exact bytes; a folder without an
		// index gets an HTML listing with links; a folder with index.html gets that file; a path
		// climbing above the root gets 403, a missing file 404, and a method other than GET 500.
		String licence = http("GET /support/licenses/license_eng.txt HTTP/1.0");
		assertTrue(licence, licence.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(licence.contains("Content-Type: text/plain\r\n"));
		assertTrue(licence.endsWith(new String(Files.readAllBytes(new File(data, "support/licenses/license_eng.txt").toPath()))));
		assertTrue(http("GET /support/licenses HTTP/1.1").contains("<a href=\"/support/licenses/license_eng.txt\">license_eng.txt</a>"));
		Files.write(new File(data, "support/index.html").toPath(), "<p>index</p>".getBytes(StandardCharsets.UTF_8));
		assertTrue(http("GET /support/ HTTP/1.0").endsWith("<p>index</p>"));
		assertTrue(http("GET /../../etc/passwd HTTP/1.0").startsWith("HTTP/1.0 403 "));
		assertTrue(http("GET /missing.txt HTTP/1.0").startsWith("HTTP/1.0 404 "));
		assertTrue(http("POST /version2a.ini HTTP/1.0").startsWith("HTTP/1.0 500 "));
		// a name with a bare '%' cannot be decoded, and its connection is closed all the same
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8080)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("GET /100%.txt HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void mediaIsServedFromWhereItReallyIs() throws Exception {
		activity = AppRun.startToLogin();
		File course = AppRun.installCourse(AppRun.dataDirectory(activity));
		// The course's mp3 is cut to 4096 bytes while a 9000-byte copy sits in Music, so a
		// Content-Length of 9000 shows that the server sent the Music copy.
		WelraNorLibrary.TruncateFile(new File(course, "lesson.mp3"), 4096);
		Files.write(new File(AppRun.dataDirectory(activity), "Music/lesson.mp3").toPath(), new byte[9000]);
		String mp3 = http("GET /content/049mul50/lesson.mp3 HTTP/1.0");
		assertTrue(mp3, mp3.contains("Content-Type: audio/mp3\r\nExpires: Thu, 07 Jun 2012 22:00:00 GMT\r\nContent-Length: 9000\r\n"));
	}

	@Test
	@Config(shadows = StartupAndLoginTest.ShadowTwoStorageAreas.class)
	public void videoOnTheSdCardPrefersThePublicMoviesCopy() throws Exception {
		// The shadow from StartupAndLoginTest supplies a second storage area at this temp folder,
		// and storagePref 1 selects it, so the app describes its storage as SD.
		StartupAndLoginTest.ShadowTwoStorageAreas.card = Files.createTempDirectory("sdcard").toFile();
		RuntimeEnvironment.getApplication().getSharedPreferences("WelraNorActivity", Context.MODE_PRIVATE).edit().putInt("storagePref", 1).commit();
		activity = AppRun.startToLogin();
		assertEquals("SD", activity.getLocalWelraNorDescription());
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		File publicCopy = new File(movies, "lesson.mp4");
		Files.write(publicCopy.toPath(), new byte[9000]);
		// Port 0 is passed and the server is never started, because only its path mapping is
		// checked: a video path under content must map to the public Movies copy.
		WelraNorServer server = new WelraNorServer(activity, AppRun.dataDirectory(activity), 0);
		server.mainActivity = activity;
		assertEquals(publicCopy.toString(), server.fixMediaFileLocation("/x/content/049mul50/lesson.mp4"));
	}

	@Test
	public void aboutBroadcastsTheInstalledCoursesUntilDone() throws Exception {
		setWifiAddress();
		activity = AppRun.startToLogin();
		AppRun.installCourse(AppRun.dataDirectory(activity));
		// The app's broadcast client holds port 13000; stopping it lets listenWhenFree bind the
		// port and hear the app's announcements.
		invoke(activity, "stopBroadcastClient");
		try (DatagramSocket listener = listenWhenFree(13000)) {
			listener.setSoTimeout(5000);
			activity.findViewById(R.id.infoButton).performClick();
			AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(menu).clickOnItem(0);
			AlertDialog about = (AlertDialog) AppRun.nextDialog(menu);
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			// The first announcement, awaited for up to 5 seconds, must carry the Wi-Fi address
			// and exactly the one installed course.
			listener.receive(packet);
			JSONObject announced = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			assertEquals("127.0.0.1", announced.getString("address"));
			assertEquals("049mul50", announced.getJSONArray("products").getString(0));
			assertEquals(1, announced.getJSONArray("products").length());
			about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// After Done, 300 ms pass, then up to three more packets are awaited with 2.5-second
			// timeouts; fewer than two may arrive, which allows for one send already under way.
			AppHost.waitFor(() -> false, 300);
			listener.setSoTimeout(2500);
			int afterDone = 0;
			try {
				for (; afterDone < 3; afterDone++) listener.receive(packet);
			} catch (SocketTimeoutException stopped) {
				// no announcement after Done, beyond one already on its way
			}
			assertTrue(afterDone < 2);
		}
	}

	@Test
	public void broadcastClientKeepsPeersAndPicksTheLeastBusyOne() throws Exception {
		client = new WelraNorBroadcastClient();
		// The peer whose address equals serverAddressString is never returned, even with 0
		// clients: for 049mul50 the pick is the 1-client peer over the 3-client one, and for
		// 010mul50 it is the 3-client peer.
		client.serverAddressString = "127.0.0.9";
		client.start();
		// Gives the client 300 ms to start listening before the first announcement is sent.
		Thread.sleep(300);
		// a peer of another version that sends only its address is listed with no products
		announce(new JSONObject().put("address", "127.0.0.5"));
		announce("127.0.0.9", 0, "049mul50", "010mul50");
		announce("127.0.0.2", 3, "049mul50", "010mul50");
		announce("127.0.0.3", 1, "049mul50");
		assertTrue(AppHost.waitFor(() -> "127.0.0.3".equals(client.getBestServerForProduct("049mul50")), 3000));
		assertEquals("127.0.0.2", client.getBestServerForProduct("010mul50"));
		assertEquals("127.0.0.2", client.getBestServerForProduct("111mul50"));
		assertNull(client.getBestServerForProduct("050mul50"));
		// Moving the clock 21 seconds forward makes every announcement stale, so even 049mul50 has
		// no peer left.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
		assertNull(client.getBestServerForProduct("049mul50"));
	}

	/** Logs in and serves course 49 from a peer on this machine, which the app then hears of. */
	private File startPeer() throws Exception {
		// The app's server is stopped so that a peer server rooted in a temp folder can bind 8080.
		// Announcing that peer on loopback with 0 clients must make the first course downloadable
		// from it within 5 seconds.
		activity = AppRun.loginToSelect();
		File peerRoot = Files.createTempDirectory("peer").toFile();
		File peerCourse = AppRun.courseFiles(peerRoot, 9000);
		invoke(activity, "stopServer");
		peer = new WelraNorServer(activity, peerRoot, 8080);
		peer.mainActivity = activity;
		peer.start();
		announce("127.0.0.1", 0, "049mul50");
		assertTrue(AppHost.waitFor(() -> activity.canPeerDownload(0), 5000));
		return peerCourse;
	}

	private void download() {
		Gallery courses = activity.findViewById(R.id.courseGallery);
		Dialog before = ShadowDialog.getLatestDialog();
		// Tapping the first course opens a confirmation, whose positive button starts the copy.
		courses.performItemClick(null, 0, 0);
		((AlertDialog) AppRun.nextDialog(before)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void peerDownloadIsCancelledByBack() throws Exception {
		File peerCourse = startPeer();
		// A 30 MB video keeps the copy running long enough for Back to arrive while it is under
		// way.
		Files.write(new File(peerCourse, "lesson.mp4").toPath(), new byte[30_000_000]);
		// a folder is copied before the files beside it, so the cancel always leaves it behind
		new File(peerCourse, "extra").mkdir();
		Files.write(new File(peerCourse, "extra/notes.txt").toPath(), new byte[100]);
		download();
		// Back comes right after the tap on Download; the copy stops at its first progress update
		new Handler(Looper.getMainLooper()).post(activity::onBackPressed);
		File course = new File(AppRun.dataDirectory(activity), "content/049mul50");
		// Dialog 7 is the copy's progress dialog; its removal marks the end of the cancelled copy.
		assertTrue(AppHost.waitFor(() -> shadowOf(activity).getDialogById(7) == null, 10000));
		// what the copy left is gone with its course folder, so a later copy cannot take it as done
		assertFalse(course.exists());
	}

	@Test
	public void peerDownloadCopiesTheCourseFromAPeer() throws Exception {
		File peerCourse = startPeer();
		Gallery courses = activity.findViewById(R.id.courseGallery);
		ImageView mark = courses.getAdapter().getView(0, null, courses).findViewById(R.id.courseGalleryMark);
		// Before the download, the selectcopy mark shows that the first course is offered as a
		// copy from a peer.
		assertEquals(R.drawable.selectcopy, shadowOf(mark.getDrawable()).getCreatedFromResId());
		download();
		File course = new File(AppRun.dataDirectory(activity), "content/049mul50");
		// complete.txt appears once the copy has finished, and up to 15 seconds are allowed for
		// it; the three files must then match the peer's byte for byte.
		assertTrue(AppHost.waitFor(() -> new File(course, "complete.txt").exists(), 15000));
		for (String name : new String[] {"picture01.png", "lesson.mp3", "lesson.mp4"}) {
			assertArrayEquals(Files.readAllBytes(new File(peerCourse, name).toPath()), Files.readAllBytes(new File(course, name).toPath()));
		}
		assertTrue(AppHost.waitFor(() -> shadowOf(activity).getDialogById(7) == null, 5000));
		assertFalse(activity.canPeerDownload(2));
	}
}

/*
 * Plain stand-in for the native engine libwelranor, which is not here and is not rebuilt: a
 * Robolectric shadow of WelraNorLibrary's native methods and of its static block. Its data
 * (servers, languages, accounts, products with their units and files, app version text, URLs,
 * support address, content server URL) comes from one plain file, stubs/engine-data.properties, or from
 * the file that the system property welranor.engine.data names. Everything else it computes from
 * what the app hands it.
 */
package com.welranor.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Keeps every engine answer in static fields shared by the app's threads; the resetter clears
 * them, and the data file is read again on the first lookup after a reset. A course download is a
 * handshake: QWelraNorDoSelectCourse posts one file at a time through downloadUrl, downloadPath
 * and downloadStart, then polls every 10 ms until QWelraNorSetDownloadDone arrives or a quit flag
 * is set. It writes complete.txt only when every file reported 0. QWelraNorCycle fills the draw
 * list once per chosen lesson, from the course folder's picture, mp3 and mp4 files plus one
 * unit-name text entry.
 */
@Implements(className = "com.welranor.engine.WelraNorLibrary", isInAndroidSdk = false)
public class ShadowWelraNorLibrary {
	static final int PRESENT_LEFT = 41;
	static final int PRESENT_TOP = 66;
	static final int AUDIO_SECTORS = 150;
	static final int VIDEO_FRAMES = 90;

	/** One entry of the draw list, as the widget reads it. */
	static class DrawEntry {
		volatile int instruction, start, finish, left, top, width, height, size, scale, textColor = 0xFFFFFFFF, textFace;
		float textSize = 2.0f;
		byte[] bytes;
		String string;
	}

	private static Properties data;
	private static final Map<String, Long> intValues = new HashMap<>();
	private static final Map<String, String> stringValues = new HashMap<>();
	private static File dataDirectory;
	private static String account;
	private static int serverSaved, languageSaved, productSaved, workOffLine, speechEnabled = -1;
	private static volatile int quitFlag, controlFlag, downloadStart;
	private static volatile Integer downloadDone;
	private static String downloadUrl = "", downloadPath = "", downloadAgent = "";
	private static int lessonCourse = -1, lessonUnit;
	private static boolean lessonFilled, wentToBackground, returningFromBackground;
	static final List<DrawEntry> drawList = new CopyOnWriteArrayList<>();
	private static volatile float textWidthSize;
	private static String textWidthText = "";
	private static volatile int pixelLeft = -1, pixelTop = -1;
	private static RandomAccessFile wavFile;

	@Resetter
	public static synchronized void reset() {
		data = null;
		intValues.clear();
		stringValues.clear();
		dataDirectory = null;
		account = null;
		serverSaved = languageSaved = productSaved = workOffLine = 0;
		speechEnabled = -1;
		quitFlag = controlFlag = downloadStart = 0;
		downloadDone = null;
		downloadUrl = downloadPath = downloadAgent = "";
		lessonCourse = -1;
		lessonUnit = 0;
		lessonFilled = wentToBackground = returningFromBackground = false;
		drawList.clear();
		textWidthSize = 0;
		textWidthText = "";
		pixelLeft = pixelTop = -1;
		wavFile = null;
	}

	/** The class's own static block runs; only its System.loadLibrary finds no library. */
	@Implementation
	protected static void __staticInitializer__() {
		try {
			Shadow.directInitialize(WelraNorLibrary.class);
		} catch (UnsatisfiedLinkError noLibrary) {
			// the engine is this stand-in
		}
	}

	private static synchronized String value(String key) {
		if (data == null) {
			File file = new File(System.getProperty("welranor.engine.data", "stubs/engine-data.properties"));
			data = new Properties();
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				data.load(reader);
			} catch (IOException e) {
				throw new IllegalStateException("engine data " + file.getAbsolutePath(), e);
			}
		}
		return data.getProperty(key, "");
	}

	private static List<String> list(String key, String separator) {
		List<String> items = new ArrayList<>();
		for (String item : value(key).split(separator)) {
			if (!item.trim().isEmpty()) items.add(item.trim());
		}
		return items;
	}

	private static String item(List<String> items, int index) {
		return (index >= 0 && index < items.size()) ? items.get(index) : "";
	}

	private static byte[] bytes(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	// ---- key values, log and data directory

	@Implementation
	protected static void QWelraNorSetIntValue(String key, long value) {
		synchronized (intValues) { intValues.put(key, value); }
		// an answered prompt settles the error messages it showed
		if (key.equals("dialogResult") && value != 0) {
			QWelraNorSetStringValue("errorMessage", "");
			QWelraNorSetStringValue("gErrorMessage", "");
		}
	}

	@Implementation
	protected static long QWelraNorGetIntValue(String key) {
		synchronized (intValues) {
			Long value = intValues.get(key);
			if (value == null) return "use_unicode".equals(key) ? 1 : 0;
			return value;
		}
	}

	@Implementation
	protected static void QWelraNorSetStringValue(String key, String textString) {
		synchronized (stringValues) { stringValues.put(key, textString); }
	}

	@Implementation
	protected static byte[] QWelraNorGetStringValue(String key) {
		synchronized (stringValues) { return bytes(stringValues.get(key)); }
	}

	@Implementation
	protected static void QWelraNorWriteLog(int priority, String message) {
		System.out.println("welranor[" + priority + "] " + message);
		File directory = dataDirectory;
		if (directory != null && directory.isDirectory()) {
			try (FileWriter log = new FileWriter(new File(directory, "welranor_log.txt"), true)) {
				log.write(message + "\n");
			} catch (IOException e) {
				System.out.println("welranor log not written: " + e);
			}
		}
	}

	@Implementation
	protected static boolean QWelraNorIsDataStale(String first, String second, int third, int fourth) {
		dataDirectory = new File(second);
		return !new File(dataDirectory, "version2a.ini").exists();
	}

	@Implementation
	protected static int QReReadRecordsIni() { return 0; }

	@Implementation
	protected static void QWelraNorDoInitialize(int width, int height) {
		QWelraNorWriteLog(4, "engine initialised at " + width + "x" + height);
	}

	@Implementation
	protected static void QWelraNorSetAndroidVersion(int major, int minor, int dot) {
		QWelraNorSetStringValue("androidVersion", major + "." + minor + "." + dot);
	}

	@Implementation
	protected static void QWelraNorSetDeviceModel(String model) { QWelraNorSetStringValue("deviceModel", model); }

	@Implementation
	protected static void QWelraNorMemoryCheck() { }

	@Implementation
	protected static void QWelraNorMemoryFree() { }

	// ---- localized strings, servers and languages

	@Implementation
	protected static byte[] QWelraNorGetLocalizedString(String key) { return bytes(key); }

	@Implementation
	protected static byte[] QWelraNorGetLocalizedString1(String key, String parameter1) { return bytes(key + " " + parameter1); }

	@Implementation
	protected static byte[] QWelraNorGetLocalizedString2(String key, String parameter1, String parameter2) {
		return bytes(key + " " + parameter1 + " " + parameter2);
	}

	@Implementation
	protected static int QWelraNorGetServerCount() { return list("servers", "\\|").size(); }

	@Implementation
	protected static byte[] QWelraNorGetServer(int index) { return bytes(item(list("servers", "\\|"), index)); }

	@Implementation
	protected static int QWelraNorGetLanguageCount() { return list("languages", "\\|").size(); }

	@Implementation
	protected static byte[] QWelraNorGetLanguage(int index) { return bytes(item(list("languages", "\\|"), index)); }

	@Implementation
	protected static void QWelraNorSetServerSaved(int value) { serverSaved = value; }

	@Implementation
	protected static int QWelraNorGetServerSaved() { return serverSaved; }

	@Implementation
	protected static int QWelraNorGetRecordsServer() { return serverSaved; }

	@Implementation
	protected static void QWelraNorSetLanguageSaved(int value) { languageSaved = value; }

	@Implementation
	protected static int QWelraNorGetLanguageSaved() { return languageSaved; }

	@Implementation
	protected static int QWelraNorGetWorkOffLine() { return workOffLine; }

	@Implementation
	protected static void QWelraNorSetWorkOffLine(int value) { workOffLine = value; }

	// ---- app texts and addresses

	@Implementation
	protected static String QWelraNorGetAppVersion() { return value("appVersion"); }

	@Implementation
	protected static String QWelraNorGetAppURL() { return value("appUrl"); }

	@Implementation
	protected static String QWelraNorGetWebPageURL() { return account == null ? "" : value("webPageUrl"); }

	@Implementation
	protected static String QWelraNorGetSupportEmailAddress() { return value("supportEmail"); }

	@Implementation
	protected static String QWelraNorGetSupportEmailString(String prefValue) { return value("supportEmail"); }

	@Implementation
	protected static String QWelraNorGetRecordServerIPAddress() { return value("recordServerAddress"); }

	// ---- login and user

	@Implementation
	protected static int QWelraNorDoLogin(String username, String password) {
		account = null;
		for (String user : list("accounts", ",")) {
			if (!username.isEmpty() && user.equalsIgnoreCase(username)) {
				if (!value("account." + user + ".password").equals(password)) {
					QWelraNorSetStringValue("errorMessage", "MSG_Message_WrongPassword " + username);
					return 5;
				}
				if (System.currentTimeMillis() < java.time.LocalDate.parse(value("notBefore")).toEpochDay() * 86400000L) {
					return 8; // the device's clock is earlier than the data: a wrong system date
				}
				account = user;
				if (WelraNorActivity.GetConnectionStatus() == 1) return 2;
				return value("newerAppVersion").isEmpty() ? 0 : 1;
			}
		}
		return 7;
	}

	@Implementation
	protected static String QWelraNorGetUserAccount() { return account == null ? "" : account; }

	@Implementation
	protected static String QWelraNorGetUserActualName() { return account == null ? "" : value("account." + account + ".name"); }

	@Implementation
	protected static String QWelraNorGetUserEmailAddress() { return account == null ? "" : value("account." + account + ".email"); }

	@Implementation
	protected static void QWelraNorWeShouldLogout() { account = null; }

	@Implementation
	protected static void QWelraNorReInit() { account = null; }

	@Implementation
	protected static int QWelraNorSyncAllRecordsNow() {
		QWelraNorSetIntValue("syncCount", QWelraNorGetIntValue("syncCount") + 1);
		return 0;
	}

	// ---- products and units

	/** The product number at an index, -1 when there is none. */
	private static int product(int index) {
		String number = item(list("products", ","), index);
		return number.isEmpty() ? -1 : Integer.parseInt(number);
	}

	private static String productValue(int number, String key) {
		return value("product." + number + "." + key);
	}

	private static List<Integer> parts(int number) {
		List<Integer> parts = new ArrayList<>();
		for (String part : list("product." + number + ".parts", ",")) parts.add(Integer.parseInt(part));
		return parts;
	}

	private static String productPath(int number) {
		return new File(QWelraNorGetContentPath(), String.format("%03dmul50", number)).toString();
	}

	private static boolean installed(int number) {
		return new File(productPath(number), "complete.txt").exists();
	}

	@Implementation
	protected static String QWelraNorGetContentPath() { return new File(dataDirectory, "content").toString(); }

	@Implementation
	protected static int QWelraNorGetProductCount() { return list("products", ",").size(); }

	@Implementation
	protected static String QWelraNorGetProductName(int index) { return productValue(product(index), "name"); }

	@Implementation
	protected static int QWelraNorGetProductNumber(int index) { return Math.max(product(index), 0); }

	@Implementation
	protected static String QWelraNorGetProductPath(int index) {
		int number = product(index);
		return number < 0 ? null : productPath(number);
	}

	@Implementation
	protected static int QWelraNorGetProductDecorator(int index) {
		int number = product(index);
		if (number < 0) return 1;
		if (Boolean.parseBoolean(productValue(number, "locked"))) return 4;
		List<Integer> parts = parts(number);
		if (parts.isEmpty()) return installed(number) ? 0 : 1;
		for (int part : parts) {
			if (!installed(part)) return 1;
		}
		return 0;
	}

	@Implementation
	protected static double QWelraNorGetProductSizeInBytes(int index) {
		long total = 0;
		for (String[] file : productFiles(product(index))) total += Long.parseLong(file[1]);
		return total;
	}

	/** Each file of a product, or of the products it is made of, as {path, size}. */
	private static List<String[]> productFiles(int number) {
		List<String[]> files = new ArrayList<>();
		List<Integer> parts = parts(number);
		for (int part : parts) files.addAll(productFiles(part));
		if (parts.isEmpty()) {
			for (String file : list("product." + number + ".files", "\\|")) files.add(file.split(":"));
		}
		return files;
	}

	@Implementation
	protected static int QWelraNorIsProductAVirtualModule(int number) { return parts(number).isEmpty() ? 0 : 1; }

	@Implementation
	protected static String QWelraNorGetProductsThatMakeUpCertCourse(int number) {
		StringBuilder names = new StringBuilder();
		for (int part : parts(number)) names.append(String.format("%03d", part));
		return names.toString();
	}

	@Implementation
	protected static void QWelraNorSetProductSaved(int value) { productSaved = value; }

	@Implementation
	protected static int QWelraNorGetProductSaved() { return productSaved; }

	@Implementation
	protected static void QWelraNorUpdateInstalledProducts() { }

	@Implementation
	protected static int QWelraNorGetUpdatingInstalledProducts() { return 0; }

	/** The units of the chosen product, each {name, decorator}. */
	private static String[] unit(int index) {
		String unit = item(list("product." + product(productSaved) + ".units", "\\|"), index);
		return unit.isEmpty() ? null : unit.split(":");
	}

	@Implementation
	protected static String QWelraNorGetUnitName(int index) {
		String[] unit = unit(index);
		return unit == null ? "" : unit[0];
	}

	@Implementation
	protected static int QWelraNorGetUnitDecorator(int index) {
		String[] unit = unit(index);
		return unit == null ? 1 : Integer.parseInt(unit[1]);
	}

	// ---- downloads

	@Implementation
	protected static void QWelraNorSetQuitFlag(int mark) { quitFlag = mark; }

	@Implementation
	protected static int QWelraNorGetQuitFlag() { return quitFlag; }

	@Implementation
	protected static void QWelraNorSetControlFlag(int which) { controlFlag = which; }

	@Implementation
	protected static String QWelraNorGetDownloadUrl() { return downloadUrl; }

	@Implementation
	protected static String QWelraNorGetDownloadPath() { return downloadPath; }

	@Implementation
	protected static String QWelraNorGetDownloadAgent() { return downloadAgent; }

	@Implementation
	protected static String QWelraNorGetDownloadPostData() { return ""; }

	@Implementation
	protected static int QWelraNorGetDownloadStart() {
		int start = downloadStart;
		downloadStart = 0;
		return start;
	}

	@Implementation
	protected static void QWelraNorSetDownloadDone(int value) { downloadDone = value; }

	@Implementation
	protected static void QWelraNorDoSelectCourse(int productID, int productLevelsUnit, boolean download) {
		if (!download) {
			lessonCourse = productID;
			lessonUnit = productLevelsUnit;
			lessonFilled = false;
			controlFlag = 0;
			return;
		}
		int number = product(productID);
		for (String[] file : productFiles(number)) {
			File target = new File(dataDirectory, file[0]);
			target.getParentFile().mkdirs();
			downloadUrl = value("contentServerUrl") + file[0];
			downloadPath = target.toString();
			downloadAgent = "WelraNor Launcher/1.0";
			downloadDone = null;
			downloadStart = 1;
			while (downloadDone == null && quitFlag == 0) {
				pause(10);
			}
			if (downloadDone == null || downloadDone != 0) {
				QWelraNorWriteLog(3, "engine download stopped at " + downloadPath);
				return;
			}
		}
		List<Integer> numbers = parts(number);
		if (numbers.isEmpty()) numbers.add(number);
		for (int part : numbers) {
			try {
				new File(productPath(part), "complete.txt").createNewFile();
			} catch (IOException e) {
				QWelraNorWriteLog(0, "engine complete.txt " + e);
			}
		}
	}

	private static void pause(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- the lesson: cycle, draw list, taps

	@Implementation
	protected static int QWelraNorCycle() {
		if (controlFlag == 5 || quitFlag == 2) return 0;
		if (!lessonFilled) {
			lessonFilled = true;
			fillDrawList();
		}
		pause(10);
		return 1;
	}

	private static void fillDrawList() {
		drawList.clear();
		String path = QWelraNorGetProductPath(lessonCourse);
		File[] files = path == null ? null : new File(path).listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		int left = PRESENT_LEFT + 20;
		for (File file : files) {
			String name = file.getName().toLowerCase();
			DrawEntry entry = new DrawEntry();
			entry.string = file.toString();
			entry.left = left;
			entry.top = PRESENT_TOP + 20;
			if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif")) {
				try {
					entry.bytes = Files.readAllBytes(file.toPath());
				} catch (IOException e) {
					continue;
				}
				entry.instruction = 1;
				entry.size = entry.bytes.length;
				left += 200;
			} else if (name.endsWith(".mp3")) {
				entry.instruction = 8;
				entry.finish = AUDIO_SECTORS;
			} else if (name.endsWith(".mp4")) {
				entry.instruction = 7;
				entry.top = PRESENT_TOP + 260;
				entry.width = 320;
				entry.height = 240;
				entry.finish = VIDEO_FRAMES;
			} else {
				continue;
			}
			drawList.add(entry);
		}
		DrawEntry text = new DrawEntry();
		text.instruction = 6;
		text.string = QWelraNorGetUnitName(lessonUnit);
		text.bytes = bytes(text.string);
		text.left = PRESENT_LEFT + 20;
		text.top = PRESENT_TOP + 500;
		drawList.add(text);
		textWidthText = text.string;
		textWidthSize = text.textSize;
		pixelLeft = 30;
		pixelTop = 30;
	}

	private static DrawEntry entry(int index) {
		return (index >= 0 && index < drawList.size()) ? drawList.get(index) : new DrawEntry();
	}

	@Implementation
	protected static int QWelraNorGetDrawListCount() { return drawList.size(); }

	@Implementation
	protected static int QWelraNorGetDrawListInstruction(int index) { return entry(index).instruction; }

	@Implementation
	protected static void QWelraNorSetDrawListInstruction(int index, int value) { entry(index).instruction = value; }

	@Implementation
	protected static int QWelraNorGetDrawListStart(int index) { return entry(index).start; }

	@Implementation
	protected static void QWelraNorSetDrawListStart(int index, int value) { entry(index).start = value; }

	@Implementation
	protected static int QWelraNorGetDrawListFinish(int index) { return entry(index).finish; }

	@Implementation
	protected static int QWelraNorGetDrawListLeft(int index) { return entry(index).left; }

	@Implementation
	protected static int QWelraNorGetDrawListTop(int index) { return entry(index).top; }

	@Implementation
	protected static int QWelraNorGetDrawListWidth(int index) { return entry(index).width; }

	@Implementation
	protected static int QWelraNorGetDrawListHeight(int index) { return entry(index).height; }

	@Implementation
	protected static int QWelraNorGetDrawListTextFace(int index) { return entry(index).textFace; }

	@Implementation
	protected static int QWelraNorGetDrawListSize(int index) { return entry(index).size; }

	@Implementation
	protected static int QWelraNorGetDrawListScale(int index) { return entry(index).scale; }

	@Implementation
	protected static int QWelraNorGetDrawListTextColor(int index) { return entry(index).textColor; }

	@Implementation
	protected static float QWelraNorGetDrawListTextSize(int index) { return entry(index).textSize; }

	@Implementation
	protected static byte[] QWelraNorGetDrawListBytes(int index) { return entry(index).bytes; }

	@Implementation
	protected static byte[] QWelraNorGetDrawListImage(int index) { return entry(index).bytes; }

	@Implementation
	protected static String QWelraNorGetDrawListString(int index) { return entry(index).string; }

	@Implementation
	protected static boolean QWelraNorIsControlBarTall() { return false; }

	@Implementation
	protected static int QWelraNorGetClickAndDrag() { return (int) QWelraNorGetIntValue("clickAndDrag"); }

	@Implementation
	protected static void QWelraNorMouseTap(int x, int y, int state) {
		QWelraNorSetStringValue("lastTap", x + "," + y + "," + state);
		WelraNorLibrary.PlaySystemClick();
	}

	@Implementation
	protected static void QWelraNorSetTextWidthSize(int value) {
		QWelraNorSetIntValue("textWidth", value);
		textWidthSize = 0;
	}

	@Implementation
	protected static float QWelraNorGetTextWidthSize() { return textWidthSize; }

	@Implementation
	protected static int QWelraNorGetTextWidthFace() { return 0; }

	@Implementation
	protected static byte[] QWelraNorGetTextWidthBytes() { return bytes(textWidthText); }

	@Implementation
	protected static int QWelraNorGetPixelLeft() { return pixelLeft; }

	@Implementation
	protected static int QWelraNorGetPixelTop() { return pixelTop; }

	@Implementation
	protected static void QWelraNorSetPixelLeft(int left) { pixelLeft = left; }

	@Implementation
	protected static void QWelraNorSetPixelColor(int color) { QWelraNorSetIntValue("pixelColor", color); }

	// ---- state and background

	@Implementation
	protected static String QWelraNorSaveState() { return "course=" + lessonCourse + ";unit=" + lessonUnit; }

	@Implementation
	protected static void QWelraNorRestoreState(String state) {
		if (state == null) return;
		for (String pair : state.split(";")) {
			String[] keyValue = pair.split("=");
			if (keyValue.length != 2) continue;
			if (keyValue[0].equals("course")) lessonCourse = Integer.parseInt(keyValue[1]);
			if (keyValue[0].equals("unit")) lessonUnit = Integer.parseInt(keyValue[1]);
		}
	}

	@Implementation
	protected static void QWelraNorGoingInToBackground() { wentToBackground = true; }

	@Implementation
	protected static void QWelraNorSetReturningFromBackground() {
		returningFromBackground = wentToBackground;
		wentToBackground = false;
	}

	@Implementation
	protected static int QWelraNorGetReturningFromBackground() {
		int value = returningFromBackground ? 1 : 0;
		returningFromBackground = false;
		return value;
	}

	// ---- speech: status, words, energy and the wav file

	@Implementation
	protected static int QWelraNorIsSpeechRecognitionEnabled() { return speechEnabled; }

	@Implementation
	protected static void QWelraNorSetSpeechRecognitionEnabled(boolean yes) { speechEnabled = yes ? 1 : 0; }

	@Implementation
	protected static String QWelraNorGetSpeechVocabulary() { return new File(dataDirectory, "techm/sr/ba_6c5_s1.dec").toString(); }

	@Implementation
	protected static String QWelraNorGetSpeechSettings() { return new File(dataDirectory, "techm/sr/ba_6c5_s1.lxd").toString(); }

	@Implementation
	protected static int QWelraNorGetAudioRecordingStatus() { return (int) QWelraNorGetIntValue("audioRecordingStatus"); }

	@Implementation
	protected static int QWelraNorGetAudioRecognizingStatus() { return (int) QWelraNorGetIntValue("audioRecognizingStatus"); }

	@Implementation
	protected static void QWelraNorSetSRIsProcessing(int isProcessing) { QWelraNorSetIntValue("srIsProcessing", isProcessing); }

	@Implementation
	protected static void QWelraNorSetSpeechEnergy(int energy) { QWelraNorSetIntValue("speechEnergy", energy); }

	@Implementation
	protected static void QWelraNorSetRecognizedWord(String recognizedWord, float timeOffset, int score, int utteranceID) {
		byte[] words = QWelraNorGetStringValue("recognizedWords");
		String before = words == null ? "" : new String(words, StandardCharsets.UTF_8) + " ";
		QWelraNorSetStringValue("recognizedWords", before + recognizedWord);
	}

	@Implementation
	protected static synchronized int QWelraNorPrepareWavFile() {
		try {
			wavFile = new RandomAccessFile(new File(dataDirectory, "welranor.wav"), "rw");
			wavFile.setLength(0);
			wavFile.write(wavHeader(0));
			return 0;
		} catch (IOException e) {
			QWelraNorWriteLog(0, "engine wav " + e);
			wavFile = null;
			return -1;
		}
	}

	@Implementation
	protected static synchronized void QWelraNorAppendWavFile(byte[] chunk) {
		if (wavFile == null) return;
		try {
			wavFile.seek(wavFile.length());
			wavFile.write(chunk);
		} catch (IOException e) {
			QWelraNorWriteLog(0, "engine wav " + e);
		}
	}

	@Implementation
	protected static synchronized void QWelraNorFinishWavFile() {
		if (wavFile == null) return;
		try {
			int dataLength = (int) wavFile.length() - 44;
			wavFile.seek(0);
			wavFile.write(wavHeader(dataLength));
			wavFile.close();
		} catch (IOException e) {
			QWelraNorWriteLog(0, "engine wav " + e);
		}
		wavFile = null;
	}

	/** RIFF header of 16 kHz mono 16-bit PCM. */
	private static byte[] wavHeader(int dataLength) {
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		header.putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		return header.array();
	}
}

/*
 * Runs course 49's second unit on the present screen and checks what the app does with the
 * engine's state: it draws the draw list on the widget, plays audio and video, passes taps, opens
 * prompts and records speech. startLesson reaches the present screen and returns the drawing
 * widget. Most checks set a value through WelraNorLibrary or ShadowWelraNorLibrary and then poll
 * with AppHost.waitFor, since the app answers on its own threads and the main looper. After each
 * test the audio source shadow is cleared along with the activity's servers and threads.
 */
package com.welranor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** Jobs 15 and 16: presenting a lesson, and speaking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LessonTest {
	private WelraNorActivity activity;

	@After
	public void stop() {
		AppRun.stop(activity);
		ShadowAudioRecord.clearSource();
	}

	/** Logs in with course 49 installed and starts its second unit. */
	private WelraNorWidgetAd startLesson() throws Exception {
		activity = AppRun.startToLogin();
		// Installed before login, so the select screen already knows the course is installed.
		AppRun.installCourse(AppRun.dataDirectory(activity));
		AppRun.typeLogin(activity, "student", "secret");
		assertTrue(AppRun.waitForScreen(activity, "select"));
		((Gallery) activity.findViewById(R.id.unitGallery)).performItemClick(null, 1, 1);
		assertTrue(AppRun.waitForScreen(activity, "present"));
		RelativeLayout presentArea = activity.findViewById(R.id.presentArea);
		// The drawing widget is the last child added to the present area.
		return (WelraNorWidgetAd) presentArea.getChildAt(presentArea.getChildCount() - 1);
	}

	/**
	 * Builds one draw-list entry; other fields keep their defaults unless a test sets them.
	 */
	private static ShadowWelraNorLibrary.DrawEntry entry(int instruction, int left, int top, int width, int height, int color) {
		ShadowWelraNorLibrary.DrawEntry entry = new ShadowWelraNorLibrary.DrawEntry();
		entry.instruction = instruction;
		entry.left = left;
		entry.top = top;
		entry.width = width;
		entry.height = height;
		entry.textColor = color;
		return entry;
	}

	@Test
	public void lessonDrawsItsListPlaysItsMediaAndBackReturnsToSelect() throws Exception {
		WelraNorWidgetAd widget = startLesson();
		RelativeLayout presentArea = activity.findViewById(R.id.presentArea);
		// The widget's minimum width equals the present area's width, and the tap scale below is
		// derived from it.
		assertEquals(presentArea.getLayoutParams().width, widget.getMinimumWidth());
		// the draw list: mp3, mp4, picture, unit name
		assertTrue(AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetDrawListCount() == 4
				&& WelraNorLibrary.QWelraNorGetDrawListInstruction(2) == 0 && WelraNorLibrary.QWelraNorGetDrawListInstruction(3) == 0, 5000));
		// -1 means no pixel is requested. Setting 30 asks the widget to read one, and the value
		// drops back to -1 once pixelColor holds the answer.
		assertEquals(-1, WelraNorLibrary.QWelraNorGetPixelLeft());
		WelraNorLibrary.QWelraNorSetPixelLeft(30);
		assertTrue(AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetPixelLeft() == -1, 3000));
		// The probed pixel must be something other than opaque black.
		assertTrue(widget.getPixelRGBA(30, 30) != 0xFF000000);
		assertEquals(widget.getPixelRGBA(30, 30), WelraNorLibrary.QWelraNorGetIntValue("pixelColor"));
		assertTrue(WelraNorLibrary.QWelraNorGetIntValue("textWidth") > 0);
		// audio plays its range and its start follows playback; video plays in the video view
		assertTrue(AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetDrawListStart(0) > 0, 10000));
		TextureVideoView video = activity.findViewById(R.id.videoView);
		assertTrue(AppHost.waitFor(video::isPlaying, 10000));
		// The course mp3 has been cut to 4096 bytes, as a media copy leaves it.
		assertEquals(4096, new File(AppRun.dataDirectory(activity), "content/049mul50/lesson.mp3").length());

		long now = SystemClock.uptimeMillis();
		widget.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
		// A tap is divided by minimum width / 942 and then offset. At a width of 471 the scale is
		// 0.5, so a tap at 100,150 reaches the engine as 241,366,0.
		float scale = widget.getMinimumWidth() / 942f;
		assertEquals((int) (100 / scale) + 41 + "," + ((int) (150 / scale) + 66) + ",0", new String(WelraNorLibrary.QWelraNorGetStringValue("lastTap")));

		activity.onBackPressed();
		assertTrue(AppRun.waitForScreen(activity, "select"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void videoLiesWhereTheWidgetPutsItsEntry() throws Exception {
		WelraNorWidgetAd widget = startLesson();
		TextureVideoView video = activity.findViewById(R.id.videoView);
		// Waits until the video view is laid out, with its top above 0, and is also playing.
		assertTrue(AppHost.waitFor(() -> video.isPlaying() && video.getTop() > 0, 10000));
		View presentArea = activity.findViewById(R.id.presentArea);
		long now = SystemClock.uptimeMillis();
		// A tap on the video's corner, given in present-area coordinates, must reach the engine as
		// entry 1's left and top, so the view sits where that entry places it.
		widget.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				video.getLeft() - presentArea.getLeft(), video.getTop() - presentArea.getTop(), 0));
		assertEquals(WelraNorLibrary.QWelraNorGetDrawListLeft(1) + "," + WelraNorLibrary.QWelraNorGetDrawListTop(1) + ",0",
				new String(WelraNorLibrary.QWelraNorGetStringValue("lastTap")));
	}

	@Test
	public void drawListInstructionsPaintTheScreenAndAreCleared() throws Exception {
		WelraNorWidgetAd widget = startLesson();
		// Lets the lesson's own list be drawn first, then replaces it.
		AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetDrawListInstruction(2) == 0, 5000);
		ShadowWelraNorLibrary.drawList.clear();
		ShadowWelraNorLibrary.drawList.add(entry(3, 100, 100, 50, 50, 0xFFFF0000));
		// Entry 9 stores the region after the red fill and before the blue one; the entry 10
		// further down brings that red back.
		ShadowWelraNorLibrary.DrawEntry save = entry(9, 100, 100, 50, 50, 0);
		ShadowWelraNorLibrary.drawList.add(save);
		ShadowWelraNorLibrary.drawList.add(entry(4, 100, 100, 50, 50, 0xFF0000FF));
		ShadowWelraNorLibrary.DrawEntry arc = entry(2, 300, 100, 100, 100, 0xFF00FF00);
		arc.size = 360;
		ShadowWelraNorLibrary.drawList.add(arc);
		// A 60-pixel entry 5 at 500,100: its edge pixel at 530,101 has red and no blue, while its
		// middle at 530,130 stays black, so only an outline is drawn.
		ShadowWelraNorLibrary.drawList.add(entry(5, 500, 100, 60, 60, 0xFFFFFF00));
		// an arc with a scale is drawn 1:1 in present pixels
		ShadowWelraNorLibrary.DrawEntry presentArc = entry(2, 600, 300, 100, 100, 0xFF00FFFF);
		presentArc.size = 360;
		presentArc.scale = 1;
		ShadowWelraNorLibrary.drawList.add(presentArc);
		// One Update draws every entry and then sets each instruction to 0.
		widget.Update();
		assertEquals(0xFF0000FF, widget.getPixelRGBA(125, 125));
		// The 360-degree arc inside 300,100,100,100 covers its centre at 350,150.
		assertEquals(0xFF00FF00, widget.getPixelRGBA(350, 150));
		// With scale 1 the arc's centre at 650,350 is cyan at the same present coordinates.
		assertEquals(0xFF00FFFF, widget.getPixelRGBA(650, 350));
		int outline = widget.getPixelRGBA(530, 101);
		assertTrue(Integer.toHexString(outline), ((outline >> 16) & 0xFF) > 0 && (outline & 0xFF) == 0);
		assertEquals(0xFF000000, widget.getPixelRGBA(530, 130));
		for (int i = 0; i < 6; i++) assertEquals(0, WelraNorLibrary.QWelraNorGetDrawListInstruction(i));

		ShadowWelraNorLibrary.drawList.clear();
		// A list with only the restore: the blue square must give way to the red saved earlier,
		// and the entry must be cleared.
		ShadowWelraNorLibrary.DrawEntry restore = entry(10, 100, 100, 50, 50, 0);
		ShadowWelraNorLibrary.drawList.add(restore);
		widget.Update();
		assertEquals(0xFFFF0000, widget.getPixelRGBA(125, 125));
		assertEquals(0, restore.instruction);
	}

	/**
	 * Sets the source string, then waits for an alert that shows exactly that text.
	 */
	private static AlertDialog promptWith(String source, String text) {
		WelraNorLibrary.QWelraNorSetStringValue(source, text);
		assertTrue(source, AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void promptsOpenWithTheirButtonsAndAnAnswerClearsThem() throws Exception {
		startLesson();
		WelraNorLibrary.QWelraNorSetStringValue("dialogButton1", "Yes");
		WelraNorLibrary.QWelraNorSetStringValue("dialogButton2", "No");
		WelraNorLibrary.QWelraNorSetStringValue("dialogButton3", "Later");
		AlertDialog prompt = promptWith("dialogPrompt", "Try again?");
		// The neutral button is the third one and must answer 3.
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetIntValue("dialogResult") == 3, 3000));
		// Answering must clear the prompt text.
		assertEquals("", new String(WelraNorLibrary.QWelraNorGetStringValue("dialogPrompt")));

		for (String source : new String[] {"tutorMessageDetail", "errorMessage", "gErrorMessage"}) {
			// Reset to 0 first, so the wait below sees the 1 from this message's Done and not an
			// earlier answer.
			WelraNorLibrary.QWelraNorSetIntValue("dialogResult", 0);
			AlertDialog message = promptWith(source, "Message from " + source);
			assertEquals("MSG_Button_Done", message.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetIntValue("dialogResult") == 1, 3000));
		}
	}

	@Test
	public void lessonGoesOnAfterATutorPromptSoBackStillReturns() throws Exception {
		startLesson();
		AlertDialog tip = promptWith("tutorMessageDetail", "A tip");
		// the present loop spins while paused, long enough for the JIT to compile it
		AppHost.waitFor(() -> false, 1500);
		tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activity.onBackPressed();
		assertTrue(AppRun.waitForScreen(activity, "select"));
	}

	@Test
	public void eachPromptShowsOnlyItsOwnTitleAndButtons() throws Exception {
		startLesson();
		WelraNorLibrary.QWelraNorSetStringValue("dialogTitle", "Question");
		WelraNorLibrary.QWelraNorSetStringValue("dialogButton1", "Yes");
		WelraNorLibrary.QWelraNorSetStringValue("dialogButton2", "No");
		WelraNorLibrary.QWelraNorSetStringValue("dialogButton3", "Later");
		for (String source : new String[] {"tutorMessageDetail", "errorMessage", "gErrorMessage"}) {
			// A titled prompt with three buttons comes first and is answered with its negative
			// button; the message that follows must show no title and no neutral button.
			promptWith("dialogPrompt", "Before " + source).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Runs the main thread so the answer is handled before the next source is set.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog message = promptWith(source, "From " + source);
			assertEquals(source, "", String.valueOf(shadowOf(message).getTitle()));
			assertEquals(source, View.GONE, message.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
			message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void speakingRecordsRecognizesAndWritesTheWav() throws Exception {
		// Each 320-byte chunk holds 160 little-endian samples. The first 51 chunks, counted across
		// reads, are a ±3000 square wave, and every later chunk is silence; each read takes 50 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int chunks;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				ByteBuffer samples = ByteBuffer.wrap(buffer, offset, size).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < size / 320; i++, chunks++) {
					for (int s = 0; s < 160; s++) samples.putShort((short) (chunks < 51 ? (s % 2 == 0 ? 3000 : -3000) : 0));
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		activity = AppRun.startToLogin();
		WelraNorLibrary.QWelraNorSetSpeechRecognitionEnabled(true);
		AppRun.installCourse(AppRun.dataDirectory(activity));
		AppRun.typeLogin(activity, "student", "secret");
		assertTrue(AppRun.waitForScreen(activity, "select"));
		((Gallery) activity.findViewById(R.id.unitGallery)).performItemClick(null, 1, 1);
		assertTrue(AppRun.waitForScreen(activity, "present"));
		// Status 1 starts recognition and the status 0 below ends it; the words must come back as
		// "yes".
		WelraNorLibrary.QWelraNorSetIntValue("audioRecognizingStatus", 1);
		assertTrue(AppHost.waitFor(() -> WelraNorLibrary.QWelraNorGetStringValue("recognizedWords") != null, 10000));
		assertEquals("yes", new String(WelraNorLibrary.QWelraNorGetStringValue("recognizedWords")));
		WelraNorLibrary.QWelraNorSetIntValue("audioRecognizingStatus", 0);
		File wav = new File(AppRun.dataDirectory(activity), "welranor.wav");
		// 44 header bytes plus the 51 loud chunks give 16364 bytes, with 16320 in the header's
		// data length, so the silent chunks are left out.
		assertTrue(AppHost.waitFor(() -> wav.length() == 44 + 51 * 320 && dataLength(wav) == 51 * 320, 10000));
		// After the silence the speech energy must read 0.
		assertEquals(0, WelraNorLibrary.QWelraNorGetIntValue("speechEnergy"));
	}

	private static int dataLength(File wav) {
		try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
			byte[] header = new byte[44];
			file.readFully(header);
			// The data size is the little-endian int at byte 40 of the canonical 44-byte WAV
			// header; any failure returns -1, so the wait keeps polling.
			return ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
		} catch (Exception e) {
			return -1;
		}
	}
}

package com.welranor.engine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.lorrirex.android.acaasr.acaasrandroid;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Deprecation warnings are suppressed because the class relies on the managed dialog API
 * (showDialog, onCreateDialog, removeDialog), ProgressDialog, Gallery and NetworkInfo throughout.
 */
@SuppressWarnings("deprecation")
public class WelraNorActivity extends Activity {

    /**
     * Work the engine thread performs for one startBackgroundCycle call.
     * NativeCodeLoopRunnable.run switches on it, and renderTask reads it again after the thread
     * ends to decide which screen follows.
     */
    public enum NativeState {
        SYNC, LOGIN, DOWNLOAD, SELECT, PRESENT
    }

    /**
     * Screens the activity can show. UNUSED is the state before any screen is configured. QUITTING
     * is only a target with no layout: terminateEverything uses it so configureScreenState tears
     * down the current screen without building another.
     */
    public enum ActiveScreen {
        UNUSED, STARTUP, LOGIN, SELECT, PRESENT, QUITTING
    }

    /**
     * Keys for the managed dialogs. showDialog builds a dialog through onCreateDialog the first
     * time an id is used and then reuses it until removeDialog, which is why several call sites
     * remove an id just before showing it, forcing a rebuild with current texts and state.
     */
    private static final int DIALOG_PAYLOAD_ID = 0;
    private static final int DIALOG_INSTALL_ID = 1;
    private static final int DIALOG_SERVER_ID = 2;
    private static final int DIALOG_INFO_ID = 3;
    private static final int DIALOG_ABOUT_ID = 4;
    private static final int DIALOG_LICENSE_ID = 5;
    private static final int DIALOG_DOWNLOAD_ID = 6;
    private static final int DIALOG_PROGRESS_ID = 7;

    private static final int DIALOG_PROGRESS_CANCEL_ID = 8;
    private static final int DIALOG_LOGIN_FAILED_ID = 9;
    private static final int DIALOG_LOGIN_EMAIL_ID = 10;
    private static final int DIALOG_LOGIN_MESSAGE_ID = 11;
    private static final int DIALOG_LOGIN_CONNECT_ID = 12;
    private static final int DIALOG_LOGIN_OFFLINE_ID = 13;
    private static final int DIALOG_LOGIN_MUST_UPDATE_ID = 14;
    private static final int DIALOG_LOGIN_MAY_UPDATE_ID = 15;
    private static final int DIALOG_REALLY_QUIT_ID = 16;
    private static final int DIALOG_PROMPT_ID = 17;

    private static final int DIALOG_CHANGE_PASSWORD_ID = 18;
    /**
     * Bound for the removeDialog loop in setDefaultState, which clears every id below it.
     */
    private static final int DIALOG_LAST_ID = 19;
    private static final int DIALOG_WRONG_SYSTEM_DATE = 20;
    private static final int DIALOG_CHOOSE_STORAGE = 21;
    private static final int DIALOG_PERMISSIONS_EXPLANATION = 22;
    private static final int DIALOG_STILL_YOU = 23;
    /**
     * Request codes matched in onRequestPermissionsResult to tell the microphone answer from the
     * storage answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 200;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 201;

    /**
     * Set to 1 until the login screen has asked for the microphone once; configureLoginScreen
     * clears it, so later visits to the login screen within this instance do not ask again.
     */
    private int first_time_mic = 1;

    /**
     * Static, so the value is shared by every instance of this activity. Volatile, so the
     * present loop sees Done release it.
     */
    private static volatile boolean paused;
    /**
     * Screen now shown and screen requested. configureScreenState compares the two and performs
     * the change, so callers set nextActivity first and then call it.
     */
    private ActiveScreen currentActivity;
    private ActiveScreen nextActivity;
    /**
     * Phase of the last started background cycle. It is kept after the thread ends, so renderTask
     * can route on the phase that just finished.
     */
    private NativeState nativeCodeRunPhase;
    /**
     * Non-null while an engine thread exists. startBackgroundCycle refuses to start a second
     * thread, and renderTask clears this once the thread reports it is no longer running.
     */
    private WelraNorControllableThread nativeCodeLoopRunnable;
    /**
     * Non-null while audio capture runs; renderTask starts and stops it from the engine's
     * recording and recognizing status.
     */
    private WelraNorControllableThread audioCaptureLoopRunnable;

    private WelraNorBroadcastClient broadcastClient;
    private WelraNorBroadcastServer broadcastServer;
    private WelraNorClient peerToPeerClient;
    private WelraNorServer server;
    /**
     * Written by the engine thread from QWelraNorDoLogin and read by renderTask on the UI thread
     * after the thread has ended; codes 0 to 7 select the login outcome.
     */
    private int nativeCodeResult;

    /**
     * Caption and product name for the progress dialog, filled lazily by updateProgressDialog and
     * reused between updates.
     */
    private String theDownloadingString;
    private String theProductName;

    /**
     * At most one HTTP download runs at a time: renderTask starts one only while this is null and
     * the engine asks for a download, and onPostExecute sets it back to null.
     */
    private DownloadFileTask downloadFileTask;

    private InstallAndGoToLoginTask installAndGoToLoginTask;

    /**
     * Credentials typed on the login screen, read by the engine thread in the LOGIN phase.
     */
    private String selectedUserName;
    private String selectedPassword;
    /**
     * Unit and product index chosen on the select screen, passed to QWelraNorDoSelectCourse.
     * selectedProductPathString is that product's folder, where the media size checks delete
     * complete.txt.
     */
    private int selectedUnit;
    private int selectedIndex;
    private String selectedProductPathString;

    /**
     * Set by tapping the splash image while the install task runs, which lets the task skip the
     * rest of its five-second minimum display.
     */
    private boolean clickThrough;
    /**
     * Set when the user confirms cancelling a download, or presses back on the select screen while
     * progress shows. DownloadFileTask reads it from its worker thread between reads, the peer
     * runnable stops the client on it, and each engine cycle start clears it.
     */
    private boolean progressDialogCancelled;

    /**
     * Last percentage drawn when no DownloadFileTask exists, such as during a peer download, so
     * the bar redraws only when the value changes; -1 forces the first draw.
     */
    private int percentage_last = -1;
    private String theMessage;

    private String dialogPrompt;
    private String dialogTitle;
    private String dialogButton1;
    private String dialogButton2;
    private String dialogButton3;
    private final String fourKErrorString = "4KERROR ";

    /**
     * True while the cancel confirmation is up; updateProgressDialog then returns early so the
     * progress dialog is not shown over the confirmation.
     */
    private boolean cancelDialogActive = false;

    private Gallery courseGallery;
    private CourseGalleryAdapter courseGalleryAdapter;

    private Gallery unitGallery;
    private UnitGalleryAdapter unitGalleryAdapter;

    /**
     * Root of all local course data, with its Movies and Music subfolders that hold the private
     * media copies; all three are set by findLocalWelraNorDirectory.
     */
    private File localWelraNorDirectory;
    private File localWelraNorMusicDirectory;
    private File localWelraNorMoviesDirectory;
    /**
     * Values picked in setDefaultState from the device language: the code and index handed to the
     * engine and used for decoding, and the three-letter tag used in license file names.
     */
    private int localWelraNorLocaleCode;
    private int localWelraNorLocaleIndex;
    private String localWelraNorLocale;
    /**
     * Device description built by the install task and inserted after the word Launcher in each
     * download's user agent.
     */
    private String localWelraNorModel;
    private String localWelraNorDescription;

    private AsyncFileCopyTask asyncFileCopyTask;

    private WelraNorWidgetAd welraNorWidget;
    private ProgressDialog progressDialog;
    private Dialog promptDialog;
    /**
     * Speech recognizer. It stays null when speech is off, and is set back to null when loading
     * any of its files fails; audio capture then runs without it.
     */
    private acaasrandroid ASR = null;
    /**
     * Samples per chunk handed to the capture thread; 160 until activateSpeechRecognition reads
     * the value from the recognizer's settings.
     */
    private int asrChunkSize = 160;
    // Set when no version2a.ini is readable in the local directory
    private boolean freshInstallation = false;

    /**
     * Handles the info menu. Item indices follow the menuItems order in createInfoDialog, and
     * index 5 exists only when password change is allowed.
     */
    private final DialogInterface.OnClickListener infoMenuListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener about");
                    showDialog(DIALOG_ABOUT_ID);
                    break;
                case 1:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener report");
                    String deviceString = Build.MANUFACTURER + ' ' + Build.MODEL;
                    // Devices whose manufacturer and model text matches this check send the report
                    // through the in-app email dialog, or see the must-connect notice while
                    // offline, instead of handing it to an external mail app.
                    if (deviceString.toLowerCase().contains("chrome")) {
                        if (WelraNorLibrary.QWelraNorGetWorkOffLine() == 1) {
                            createLoginConnectDialog().show();
                        } else {
                            createInternalEmailDialog().show();
                        }
                    } else {
                        // -2 keeps the current data directory unless it looks unset, so the log
                        // files are looked up where the rest of the data lives.
                        findLocalWelraNorDirectory(-2);
                        File file = new File(localWelraNorDirectory, "welranor_log.txt");
                        File pp_file = new File(localWelraNorDirectory, "QDebugPrintf.txt");
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{WelraNorLibrary.QWelraNorGetSupportEmailString("XX")});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "WelraNor Android Problem");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getLocalizedString("MSG_DescribeProblem"));
                        // Each log file is attached only when readable, and is made readable to
                        // all apps first so the receiving mail app can open it through its file
                        // URI.
                        if (file.canRead()) {
                            file.setReadable(true, false);
                            uris.add(Uri.fromFile(file));
                        }
                        if (pp_file.canRead()) {
                            pp_file.setReadable(true, false);
                            uris.add(Uri.fromFile(pp_file));
                        }
                        if (!uris.isEmpty()) {
                            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        // A device with no app able to send the mail only gets a log entry.
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener report " + ex.toString());
                        }
                    }
                    break;
                case 2:
                    // Goes straight to the in-app email dialog, for devices without a mail app;
                    // offline it shows the must-connect notice instead.
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener report (no email)");
                    if (WelraNorLibrary.QWelraNorGetWorkOffLine() == 1) {
                        createLoginConnectDialog().show();
                    } else {
                        createInternalEmailDialog().show();
                    }
                    break;
                case 3:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener license");
                    showDialog(DIALOG_LICENSE_ID);
                    break;
                case 4:
                    WelraNorLibrary.QWelraNorWriteLog(4, "\nsync all records button pressed  <-------- \n");
                    // Shows the spinner, then runs the record sync on the engine thread; the SYNC
                    // branch of NativeCodeLoopRunnable removes the spinner itself when the sync
                    // returns.
                    showDialog(DIALOG_PAYLOAD_ID);
                    startBackgroundCycle(NativeState.SYNC);
                    break;
                case 5:
                    WelraNorLibrary.QWelraNorWriteLog(4, "password change requested");
                    showDialog(DIALOG_CHANGE_PASSWORD_ID);
                    break;
            }
        }
    };

    /**
     * Set while the About dialog exists, so updateAboutDialog can refresh its text; cleared by its
     * Done button.
     */
    private AlertDialog aboutDialog;
    /**
     * Rebuilds the About text whenever it is run, such as after the served client count changed;
     * does nothing once the dialog is closed.
     */
    public final Runnable updateAboutDialog = new Runnable() {
        public void run() {
            if (aboutDialog != null) {
                aboutDialog.setMessage(generateAboutMessageString());
            }
        }
    };

    /**
     * Counters kept by updateProgressDialog; they are zeroed the first time a download shows below
     * ten percent.
     */
    private int earlyProgressCount;
    private int progressRedrawCount;
    private int progressCallCount;
    /**
     * 1 until updateProgressDialog first runs below ten percent; at that point it loads the
     * caption and zeroes the counters once.
     */
    private int firstTime = 1;
    /**
     * -1 so the first progress update always fetches the product name for the current
     * selectedIndex.
     */
    private int thePreviousProductIndex = -1;
    /**
     * Time the next renderTask run is due, or 0 once stopBackgroundCycle has cancelled it;
     * stopBackgroundCycle uses a non-zero value as the sign that a callback may still be pending.
     */
    private long nextCycleTime;
    /**
     * Created in the constructor, and Android constructs activities on the main thread, so the
     * handler and renderTask run on the UI thread.
     */
    private final Handler cycleHandler;
    private final Runnable renderTask;

    /**
     * Last seen state of the engine's preventDeviceSleep value, so the wake lock is acquired or
     * released only when that value changes.
     */
    private int preventDeviceSleepOld;

    /**
     * Redraws the progress bar with no extra bytes, and once the user confirmed cancelling, stops
     * the peer client.
     */
    public final Runnable updatePeerDownload = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                updateProgressDialog(0);
            }
            if (progressDialogCancelled && peerToPeerClient != null) {
                peerToPeerClient.stop();
            }
        }
    };
    /**
     * Tears down both progress dialogs after a peer download and zeroes downloadTotal so the next
     * download starts from a clean count. On the select screen the installed list is reread before
     * the tiles refresh, so they show the new state; then the wake lock is released and the peer
     * client stopped.
     */
    public final Runnable finishPeerDownload = new Runnable() {
        public void run() {
            removeDialog(DIALOG_PROGRESS_ID);
            removeDialog(DIALOG_PROGRESS_CANCEL_ID);
            progressDialog = null;
            WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0);
            if (currentActivity == ActiveScreen.SELECT) {
                WelraNorLibrary.QWelraNorUpdateInstalledProducts();
                updateSelectScreen();
            }
            allowDeviceSleep();
            stopPeerToPeerClient();
        }
    };

    /**
     * Created on first use and held at most once at a time; see preventDeviceSleep.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Factor computed by the last top-level scaleViewTree call. Gallery adapters apply it to each
     * item view they inflate, because item views are created after the screen itself was scaled.
     */
    private float gCurrentScaleFactor;

    /**
     * Creates the handler and renderTask. renderTask is the UI-thread half of each background
     * cycle: it reposts itself while the engine thread runs and handles the end of the cycle once
     * it stops.
     */
    public WelraNorActivity() {
        cycleHandler = new Handler();
        // Polls the native engine every 10 ms while its loop runs, then handles the finished phase
        renderTask = new Runnable() {
            // Reused for every measurement and reset on each use, so sizes and styles from the
            // last request do not carry over.
            private final Paint paint = new Paint();

            @Override
            public void run() {
                // Text measuring handshake: a positive size from the engine is a request for a
                // width. The text bytes are decoded in the saved language, measured at that scale
                // and face, and the pixel width is written back through QWelraNorSetTextWidthSize.
                float textWidthSize = WelraNorLibrary.QWelraNorGetTextWidthSize();
                if (textWidthSize > 0.0f) {
                    String text = convertToUnicode(WelraNorLibrary.QWelraNorGetTextWidthBytes(),
                            WelraNorLibrary.QWelraNorGetLanguageSaved(), false);
                    int face = WelraNorLibrary.QWelraNorGetTextWidthFace();
                    paint.reset();
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    WelraNorLibrary.QWelraNorSetTextWidthSize(getStringWidth(text, textWidthSize, face, paint));
                }
                // Starts an HTTP download when the engine reports a pending one and none runs. The
                // engine supplies agent, URL, target path, optional POST body and its records
                // server address; an agent such as "X Launcher Y" becomes "X Launcher
                // <localWelraNorModel> Y".
                if (downloadFileTask == null && WelraNorLibrary.QWelraNorGetDownloadStart() > 0) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask.run DOWNLOAD");
                    String agent = WelraNorLibrary.QWelraNorGetDownloadAgent()
                            .replaceFirst("Launcher", "Launcher " + localWelraNorModel);
                    String url = WelraNorLibrary.QWelraNorGetDownloadUrl();
                    File downloadPath = new File(WelraNorLibrary.QWelraNorGetDownloadPath());
                    String postData = WelraNorLibrary.QWelraNorGetDownloadPostData();
                    String serverAddress = WelraNorLibrary.QWelraNorGetRecordServerIPAddress();
                    downloadFileTask = new DownloadFileTask(agent, url, downloadPath, postData, serverAddress);
                    downloadFileTask.execute(new Void[0]);
                }
                // The engine raises downloadUpdate when progress changed. It is cleared before
                // drawing, so a change that arrives during the draw raises it again and is drawn
                // on the next tick.
                if (progressDialog != null && WelraNorLibrary.QWelraNorGetIntValue("downloadUpdate") != 0L) {
                    WelraNorLibrary.QWelraNorSetIntValue("downloadUpdate", 0L);
                    updateProgressDialog(0L);
                }
                // Capture runs while the engine is recording or recognizing, either status above
                // zero, and stops once both are zero or below; the inner test only adds the check
                // that capture exists.
                if (WelraNorLibrary.QWelraNorGetAudioRecordingStatus() <= 0
                        && WelraNorLibrary.QWelraNorGetAudioRecognizingStatus() <= 0) {
                    if (WelraNorLibrary.QWelraNorGetAudioRecordingStatus() <= 0
                            && WelraNorLibrary.QWelraNorGetAudioRecognizingStatus() <= 0
                            && audioCaptureLoopRunnable != null) {
                        WelraNorLibrary.QWelraNorWriteLog(4, "renderTask.run VOICE stop recording");
                        stopAudioCapture();
                    }
                } else if (audioCaptureLoopRunnable == null) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask.run VOICE start recording");
                    startAudioCapture();
                }
                // Prompt sources are checked in order: engine prompt, tutor message, error, global
                // error. Each is taken only while no prompt dialog is up, so at most one shows per
                // tick and the rest wait. removeDialog before showDialog rebuilds the dialog with
                // the new texts.
                if (promptDialog == null) {
                    byte[] promptBytes = WelraNorLibrary.QWelraNorGetStringValue("dialogPrompt");
                    if (promptBytes != null && promptBytes.length > 0) {
                        removeDialog(DIALOG_PROMPT_ID);
                        dialogPrompt = convertToUnicode(promptBytes, localWelraNorLocaleIndex, true);
                        dialogTitle = convertToUnicode(WelraNorLibrary.QWelraNorGetStringValue("dialogTitle"),
                                localWelraNorLocaleIndex, true);
                        dialogButton1 = convertToUnicode(WelraNorLibrary.QWelraNorGetStringValue("dialogButton1"),
                                localWelraNorLocaleIndex, true);
                        dialogButton2 = convertToUnicode(WelraNorLibrary.QWelraNorGetStringValue("dialogButton2"),
                                localWelraNorLocaleIndex, true);
                        dialogButton3 = convertToUnicode(WelraNorLibrary.QWelraNorGetStringValue("dialogButton3"),
                                localWelraNorLocaleIndex, true);
                        showDialog(DIALOG_PROMPT_ID);
                    }
                }
                // A tutor message shows with a single Done button and sets paused, which holds the
                // present loop until Done is pressed.
                if (promptDialog == null) {
                    byte[] tutorBytes = WelraNorLibrary.QWelraNorGetStringValue("tutorMessageDetail");
                    if (tutorBytes != null && tutorBytes.length > 0) {
                        removeDialog(DIALOG_PROMPT_ID);
                        dialogPrompt = convertToUnicode(tutorBytes, localWelraNorLocaleIndex, true);
                        dialogTitle = null;
                        dialogButton1 = getLocalizedString("MSG_Button_Done");
                        dialogButton2 = null;
                        dialogButton3 = null;
                        showDialog(DIALOG_PROMPT_ID);
                        paused = true;
                    }
                }
                // Errors are held back while a download cycle runs; once shown, the present loop
                // is paused as for tutor messages.
                if (promptDialog == null && nativeCodeRunPhase != NativeState.DOWNLOAD) {
                    byte[] errorBytes = WelraNorLibrary.QWelraNorGetStringValue("errorMessage");
                    if (errorBytes != null && errorBytes.length > 0) {
                        removeDialog(DIALOG_PROMPT_ID);
                        dialogPrompt = convertToUnicode(errorBytes, localWelraNorLocaleIndex, true);
                        dialogTitle = null;
                        dialogButton1 = getLocalizedString("MSG_Button_Done");
                        dialogButton2 = null;
                        dialogButton3 = null;
                        showDialog(DIALOG_PROMPT_ID);
                        paused = true;
                    }
                }
                if (promptDialog == null && nativeCodeRunPhase != NativeState.DOWNLOAD) {
                    byte[] globalErrorBytes = WelraNorLibrary.QWelraNorGetStringValue("gErrorMessage");
                    if (globalErrorBytes != null && globalErrorBytes.length > 0) {
                        removeDialog(DIALOG_PROMPT_ID);
                        dialogPrompt = convertToUnicode(globalErrorBytes, localWelraNorLocaleIndex, true);
                        dialogTitle = null;
                        dialogButton1 = getLocalizedString("MSG_Button_Done");
                        dialogButton2 = null;
                        dialogButton3 = null;
                        showDialog(DIALOG_PROMPT_ID);
                        paused = true;
                    }
                }
                // Pixel color handshake: the engine asks for a color by setting a non-negative
                // left coordinate, and setting it back to -1 marks the request as answered.
                if (welraNorWidget != null) {
                    int pixelLeft = WelraNorLibrary.QWelraNorGetPixelLeft();
                    if (pixelLeft >= 0) {
                        int pixelTop = WelraNorLibrary.QWelraNorGetPixelTop();
                        WelraNorLibrary.QWelraNorSetPixelColor(welraNorWidget.getPixelRGBA(pixelLeft, pixelTop));
                        WelraNorLibrary.QWelraNorSetPixelLeft(-1);
                    }
                    // The widget is updated on every tick while the present screen exists.
                    welraNorWidget.Update();
                }
                // Edge-triggered: the wake lock changes only when the engine's value moves between
                // zero and non-zero, so repeated ticks do not acquire or release again.
                if (WelraNorLibrary.QWelraNorGetIntValue("preventDeviceSleep") != 0L) {
                    if (preventDeviceSleepOld == 0) {
                        preventDeviceSleep();
                        preventDeviceSleepOld = 1;
                    }
                } else if (preventDeviceSleepOld != 0) {
                    allowDeviceSleep();
                    preventDeviceSleepOld = 0;
                }
                // While the engine thread runs, the next tick is scheduled 10 ms later. Otherwise
                // the end-of-cycle handling below runs, once, because that branch does not repost.
                if (nativeCodeLoopRunnable != null && nativeCodeLoopRunnable.isRunning()) {
                    nextCycleTime = System.currentTimeMillis() + 10L;
                    cycleHandler.postDelayed(this, 10L);
                } else {
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask.run END");
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask cleans up");
                    // Clearing the field lets startBackgroundCycle start a new thread for the next
                    // phase.
                    nativeCodeLoopRunnable = null;
                    // Closes any download progress dialog and zeroes the total, so a later
                    // download starts from a clean count.
                    if (progressDialog != null) {
                        removeDialog(DIALOG_PROGRESS_ID);
                        removeDialog(DIALOG_PROGRESS_CANCEL_ID);
                        progressDialog = null;
                        WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0L);
                    }
                    // Routes on the current screen together with the phase that just ended. A
                    // phase that does not belong to the screen, such as SYNC on the login screen,
                    // changes nothing here.
                    switch (currentActivity) {
                        case LOGIN:
                            if (nativeCodeRunPhase == NativeState.LOGIN) {
                                // QWelraNorDoLogin result codes: 0 continues to selection, 1
                                // offers an update, 2 switches to offline and tells the user, 3
                                // must update, 4 must connect, 5 shows the engine's own message, 6
                                // needs an email account, 7 failed. Any other value shows the
                                // wrong-date dialog.
                                switch (nativeCodeResult) {
                                    case 0:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN ONLINE");
                                        nextActivity = ActiveScreen.SELECT;
                                        configureScreenState();
                                        break;
                                    case 1:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN ONLINE CAN UPDATE");
                                        showDialog(DIALOG_LOGIN_MAY_UPDATE_ID);
                                        break;
                                    case 2:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN OFFLINE");
                                        WelraNorLibrary.QWelraNorSetWorkOffLine(1);
                                        showDialog(DIALOG_LOGIN_OFFLINE_ID);
                                        break;
                                    case 3:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN OFFLINE MUST UPDATE");
                                        showDialog(DIALOG_LOGIN_MUST_UPDATE_ID);
                                        updateLoginScreen();
                                        break;
                                    case 4:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN OFFLINE MUST CONNECT");
                                        showDialog(DIALOG_LOGIN_OFFLINE_ID);
                                        updateLoginScreen();
                                        break;
                                    case 5:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN FAILED WITH MESSAGE");
                                        // Removed first so createLoginMessageDialog reads the
                                        // current errorMessage instead of reusing an old dialog.
                                        removeDialog(DIALOG_LOGIN_MESSAGE_ID);
                                        showDialog(DIALOG_LOGIN_MESSAGE_ID);
                                        break;
                                    case 6:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN FAILED NEED EMAIL ACCOUNT");
                                        showDialog(DIALOG_LOGIN_EMAIL_ID);
                                        break;
                                    case 7:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run LOGIN FAILED");
                                        showDialog(DIALOG_LOGIN_FAILED_ID);
                                        updateLoginScreen();
                                        break;
                                    default:
                                        WelraNorLibrary.QWelraNorWriteLog(3, "renderTask.run WRONG SYSTEM DATE");
                                        showDialog(DIALOG_WRONG_SYSTEM_DATE);
                                        break;
                                }
                            }
                            break;
                        case SELECT:
                            // A finished download stays on the select screen and only refreshes
                            // the tiles; a finished SELECT phase opens the presentation.
                            if (nativeCodeRunPhase == NativeState.DOWNLOAD) {
                                updateSelectScreen();
                                break;
                            }
                            if (nativeCodeRunPhase == NativeState.SELECT) {
                                nextActivity = ActiveScreen.PRESENT;
                                configureScreenState();
                            }
                            break;
                        case PRESENT:
                            // The presentation ending returns to course selection.
                            if (nativeCodeRunPhase == NativeState.PRESENT) {
                                nextActivity = ActiveScreen.SELECT;
                                configureScreenState();
                            }
                            break;
                        default:
                            break;
                    }
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask ends");
                }
            }
        };
    }

    String getLocalWelraNorDescription() {
        return this.localWelraNorDescription;
    }
	
	/**
	 * Returns the bytes available to the app on the file system holding dir, as available blocks
	 * times block size. A null, pathless or unreadable dir gives 0, which callers then compare as
	 * storage with no free space.
	 */
	long calculateFreeSpace(File dir) {

	    if (dir == null){
	        return 0;
	         }
	    if (dir.getPath() == null) {
	        return 0;
	    }
	     if (!dir.canRead()) { // test if below path exists and we can read it
	         return 0;
	     }
	     StatFs stat = new StatFs(dir.getPath());
	     // Both factors are widened to long before multiplying, since block count times block size
	     // passes the int range on storage larger than 2 GB.
	     @SuppressWarnings("deprecation")
		long  bytesAvailable=(long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
	     return bytesAvailable;
	}

	/**
	 * Formats a byte count in the largest binary unit it exceeds, with at most two decimals:
	 * 1,610,612,736 gives 1.5GB, 2,621,440 gives 2.5MB, and exactly 1,024 stays 1,024 bytes
	 * because each test is strictly greater. Grouping and decimal marks follow the default locale.
	 */
	String calculateSpaceDescription(long bytesAvailable) {
		String numberText = (new DecimalFormat("###,###.##")).format((double)bytesAvailable);
		String units = " bytes";
		if (bytesAvailable > 1024L*1024L*1024L) {
			units = "GB";
			long unitSize = 1024L*1024L*1024L;
			if ( bytesAvailable > unitSize )
				numberText = (new DecimalFormat("###,###.##")).format( (double) bytesAvailable / unitSize );
		} else if (bytesAvailable > 1024L*1024L) {
			units = "MB";
			long unitSize = 1024L*1024L;
			if ( bytesAvailable > unitSize )
				numberText = (new DecimalFormat("###,###.##")).format( (double) bytesAvailable / unitSize );
		} else if (bytesAvailable > 1024L) {
			units = "KB";
			long unitSize = 1024L;
			if ( bytesAvailable > unitSize )
				numberText = (new DecimalFormat("###,###.##")).format( (double) bytesAvailable / unitSize );
		} else {
			// Format the number to the default locale, should we use English US?
			numberText = (new DecimalFormat("###,###.##")).format(bytesAvailable);
		}
		return numberText + units;
	}

	/**
	 * Moves sourceFile to destFile, recursing through directories; a null argument makes the call
	 * a logged no-op.
	 */
	void recursiveMoveFiles(File sourceFile, File destFile) throws IOException {
		if ((null == sourceFile) || (null == destFile)) {
			Log.d("relocateDataToSDCard", "source or dest = null");
			return;
		}
		
	    // A move is a copy and then a delete for each file. Directories are recreated on the
	    // destination but not deleted from the source, and unreadable children, like files whose
	    // copy came out short or unreadable, are left behind.
	    if (sourceFile.isDirectory()) {
	        // mkdir creates one level only; this works because the recursion always creates a
	        // parent before visiting its children.
	        if (!destFile.exists()) {
	            destFile.mkdir();
	        }
	        String [] files = sourceFile.list();
	        int len = files.length;
	        for (int i=0; i<len; i++) {
	        	File testFile = new File(sourceFile, files[i]);
	    		if (!testFile.canRead()) {
	    			Log.e("relocateDataToSDCard", "Unable to read file: " + files[i]);
	    			continue;
	    		}
	    		recursiveMoveFiles(new File(sourceFile, files[i]), new File(destFile, files[i]));
	        }
	    } else {
	    			// Failing to open the source throws out of the whole move, ending it;
	    			// relocateDataToSDCardIfNeeded catches the exception.
	    			InputStream in = new FileInputStream(sourceFile);
	    			OutputStream out = null;
	    			try {
		    			out = new FileOutputStream(destFile);
		    		    // Transfer bytes from in to out
		    			Log.d("relocateDataToSDCard", "Moving " + sourceFile.toString() + " to " + destFile.toString());
						byte[] buf = new byte[1024];
		    		    int len;
		    		    // Copies in 1 KB chunks until read reports the end of the stream.
		    		    while ((len = in.read(buf)) > 0){
		    		        out.write(buf, 0, len);
		    		    }
	    			} finally {
		    		    in.close();
		    		    if (out != null) out.close();
	    			}
	    		    // The source is deleted only when its copy can be read back at full length.
	    		    if (!destFile.canRead()) {
	    		    	Log.e("relocateDataToSDCard", "Unable to read destination file!");
	    		    } else if (sourceFile.length() != destFile.length()) {
	    		    	Log.e("relocateDataToSDCard", "File size mismatch! Source=" + sourceFile.length() + " Dest=" + destFile.length());
	    		    } else if (sourceFile.delete())
	    				Log.d("relocateDataToSDCard", "Deleted " + sourceFile.toString());
	    			else
	    				Log.e("relocateDataToSDCard", "Failed to delete " + sourceFile.toString());
	    }
	    return;		
	}
	
	/**
	 * Moves everything from the first directory of the array into the second; callers pass the
	 * result of getExternalFilesDirs, so index 0 is the primary location and index 1 the SD card.
	 * A failure is only logged, and the caller still switches to the SD card.
	 */
	void relocateDataToSDCardIfNeeded(File[] externalFilesDir) {
		Log.d("relocateDataToSDCard", "Entered relocateDataToSDCardIfNeeded");
  		try {
  			recursiveMoveFiles(externalFilesDir[0], externalFilesDir[1]);
  		} catch (IOException e) {
  			Log.e("relocateDataToSDCard", "recursiveMoveFiles failed with exception " + e.getMessage());
  		}
		return;		
	}
	
	/**
	 * Picks localWelraNorDirectory and its Movies and Music subfolders. storagePreferences is 0
	 * for internal, 1 for SD card, or -2 to keep the current choice; with -2, a directory that is
	 * null, 20 characters or shorter, or without "files" in its path counts as unset, and the
	 * saved storagePref is used instead, no saved value meaning 0.
	 */
	void findLocalWelraNorDirectory(int storagePreferences) {
		
		if (storagePreferences == -2) {
			if ( localWelraNorDirectory == null
			|| localWelraNorDirectory.toString().length() <= 20
				|| localWelraNorDirectory.toString().contains("files") == false) {
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: Something was wrong with localWelraNorDirectory");
				storagePreferences= getPreferences(Context.MODE_PRIVATE).getInt("storagePref", -1);
				if (storagePreferences == -1) {
					storagePreferences = 0;
				}
			} else {
				return;
			}
		}
		// Index 0 is the primary app-specific external directory, used here as the internal
		// location; getFilesDir serves only when the list is empty. Index 1, when present, is the
		// SD card, and may be null while the card is unavailable.
		File[] externalFilesDirs=ContextCompat.getExternalFilesDirs(this,null);
		File internalFilesDir;
		if (externalFilesDirs.length > 0) {
			internalFilesDir=externalFilesDirs[0];
		} else {
			internalFilesDir=getFilesDir();
		}
		// records.ini in the internal location marks data already installed there.
		File testFile  = new File(internalFilesDir,"records.ini");
		// SD card chosen and readable: any internal data is moved there first, then the card is
		// used.
		if ( externalFilesDirs.length > 1 && externalFilesDirs[1] != null &&
				externalFilesDirs[1].canRead() && storagePreferences == 1) {
			relocateDataToSDCardIfNeeded(externalFilesDirs);
			localWelraNorDirectory=externalFilesDirs[1];
			localWelraNorMoviesDirectory = new File( localWelraNorDirectory, "Movies" );
			localWelraNorMusicDirectory = new File( localWelraNorDirectory, "Music" );
            try {
                if (!localWelraNorMoviesDirectory.mkdir()) Log.i("MoviesMusicFolderCreate","Failed to create Movies folder in SD card. May already exist.");
                if (!localWelraNorMusicDirectory.mkdir()) Log.i("MoviesMusicFolderCreate","Failed to create Music folder in SD card. May already exist.");
            } catch (Exception e) {
                Log.e("MoviesMusicFolderCreate","Failed to create Movies or Music folder in SD card.");
                e.printStackTrace();
            }

            localWelraNorDescription = "SD";
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA "+localWelraNorMusicDirectory);
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA VIDEO "+localWelraNorMoviesDirectory);
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE existing external " + externalFilesDirs[1].toString());
			return;
		} else if (  externalFilesDirs.length > 1 && externalFilesDirs[1] != null &&
				testFile.canRead() == false && storagePreferences == 1){
			// SD card chosen but not readable, with no data installed internally: the card is used
			// only if it reports at least as much free space as the internal location, and
			// calculateFreeSpace returns 0 for an unreadable directory.
			long freeSpaceInternal = calculateFreeSpace(internalFilesDir);
	    	long freeSpaceExternal = calculateFreeSpace(externalFilesDirs[1]);
	    	WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: compare " + calculateSpaceDescription(freeSpaceInternal) +
	    			" free to "+ calculateSpaceDescription(freeSpaceExternal) + " free");
	    	if (freeSpaceExternal >= freeSpaceInternal) {
	    		relocateDataToSDCardIfNeeded(externalFilesDirs);
	    		localWelraNorDirectory = externalFilesDirs[1];
		    	localWelraNorMoviesDirectory = new File( localWelraNorDirectory, "Movies" );
		    	localWelraNorMusicDirectory = new File( localWelraNorDirectory, "Music" );
                try {
                    if (!localWelraNorMoviesDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Movies folder in SD card. May already exist.");
                    if (!localWelraNorMusicDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Music folder in SD card. May already exist.");
                } catch (Exception e) {
                    Log.e("MoviesMusicFolderCreate","Failed to create Movies or Music folder in SD card.");
                    e.printStackTrace();
                }
				localWelraNorDescription = "SD";
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA "+localWelraNorMusicDirectory);
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA VIDEO "+localWelraNorMoviesDirectory);
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE new external " + externalFilesDirs[1].toString());
				return;
	    	}
	    	// Internal location chosen; execution falls through to the shared subfolder setup
	    	// below.
	    	localWelraNorDirectory = internalFilesDir;
		} else {
			localWelraNorDirectory = internalFilesDir;
		} 
		
		// SOMETIMES THIS DIRECTORY DOESN'T EXIST, MAKE SURE IT DOES!!! 
		localWelraNorMoviesDirectory = new File( localWelraNorDirectory, "Movies" );
		localWelraNorMusicDirectory = new File( localWelraNorDirectory, "Music" );
        try {
            if (!localWelraNorMoviesDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Movies folder in Internal Storage. May already exist.");
            if (!localWelraNorMusicDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Music folder in Internal Storage. May already exist.");
        } catch (Exception e) {
            Log.e("MoviesMusicFolderCreate","Failed to create Movies or Music folder in Internal Storage.");
            e.printStackTrace();
        }
        localWelraNorDescription = "internal";
		WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA "+localWelraNorMusicDirectory);
		WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA VIDEO "+localWelraNorMoviesDirectory);
		// Logs whether data was already installed in the internal location.
		if (testFile.canRead())
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE existing internal " + internalFilesDir.toString());
		else if ( internalFilesDir != null && internalFilesDir.toString() != null )
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE new internal " + internalFilesDir.toString());
		else
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE new internal ?????");
	}
	
	/**
	 * Lowercases only ASCII A to Z by adding 0x20, so "Data/ABC.TXT" becomes "data/abc.txt". Every
	 * other character, accented letters included, is kept as is, so zip entry names map the same
	 * way whatever the device locale.
	 */
	String toLowerCase(String upper) {
		String lower = "";
		int stringLength = upper.length();
		for (int i=0; i < stringLength; i++) {
			int testCharacter = upper.charAt(i);
			if (testCharacter >= 0x41 && testCharacter <= 0x5a)
				testCharacter += 0x20;
			lower += (char)testCharacter;
		}
		
		return lower;
	}
	
	/**
	 * Returns false when the archive could not be read to its end.
	 */
	boolean unzipInputStream(InputStream inputStream) {
		// Unzip the file
		WelraNorLibrary.QWelraNorWriteLog(4, "unzipInputStream");
		try {
			ZipInputStream zipInputStream = null;
			
		  	// Closing the zip stream at the end also closes the buffered raw stream beneath it.
		  	zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
		   	ZipEntry zipEntry = null;
		   	// Entries are extracted in archive order; each name is lowercased and resolved against
		   	// the data directory, which is looked up again for every entry.
		   	while ((zipEntry = zipInputStream.getNextEntry()) != null) {
		    	findLocalWelraNorDirectory(-2);
				File outputFile=new File(localWelraNorDirectory,toLowerCase(zipEntry.getName()));
				// Entries whose canonical path leaves the data directory, such as names containing
				// "../", are skipped rather than written.
				if (!isInsideDirectory(localWelraNorDirectory, outputFile)) {
					WelraNorLibrary.QWelraNorWriteLog(0, "extractPayload: SKIPPED entry outside target directory "+zipEntry.getName());
					continue;
				}
		    	if (zipEntry.isDirectory()) {
		    		// mkdir creates one level only, so a directory whose parent has not been
		    		// extracted yet fails and is logged.
		    		if (!outputFile.isDirectory()) {
		    			if (outputFile.mkdir()) {
							WelraNorLibrary.QWelraNorWriteLog(4, "extractPayload: directory "+outputFile);
		    			} else {
							WelraNorLibrary.QWelraNorWriteLog(0, "extractPayload: FAILED directory "+outputFile);
		    			}
		    		}
		    	} else {
		    		// A readable file with the same name is kept and the entry's bytes are
		    		// skipped, so extraction never overwrites and a rerun only fills in missing
		    		// files.
		    		if (outputFile.canRead()) {
		    			// Already extracted
		    		} else {
		  				// Not extracted yet. Save it to a new file using the already open input stream.
		  				OutputStream outputStream = new FileOutputStream(outputFile);
		  		     	byte[] buffer = new byte[WelraNorLibrary.kCopyBufferSize];
		            	int count, totalCount = 0; 
		            	try {
						   	// ZipInputStream reports the end at the close of each entry, so the
						   	// loop copies only this entry's bytes.
						   	while ((count = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
						   		outputStream.write(buffer, 0, count);
						   	    totalCount += count;
						   	}
		            	} finally {
						   	outputStream.close();	
		            	}
						WelraNorLibrary.QWelraNorWriteLog(4, "extractPayload: file "+outputFile.toString() +" of "+ totalCount + " bytes");
		    		}
		   		}
				
		   	}
		   	zipInputStream.close();	
			inputStream.close();	
			return true;
		} catch (IOException e) {
			// Any read or write failure ends extraction; files already written stay in place, and
			// the caller gets false.
			WelraNorLibrary.QWelraNorWriteLog(0, "unzipInputStream: FAILED "+e.toString());
			WelraNorUtilities.closeSafely(inputStream);
		}
		return false;
	}
	
	/**
	 * True when file resolves inside baseDirectory or to the directory itself. Canonical paths
	 * resolve ".." and links, and the separator is appended to the prefix so a base of /data/a
	 * does not accept /data/ab/x; a null base means the current working directory.
	 */
	private boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		String basePath = (baseDirectory != null ? baseDirectory : new File("")).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}
	
	/**
	 * Extracts the zip bundled as a raw resource into the data directory; since existing files are
	 * kept, only missing ones are added.
	 */
	void extractPayload() {
		WelraNorLibrary.QWelraNorWriteLog(4, "extractPayload");
    	InputStream inputStream = getResources().openRawResource(R.raw.payload_zip);
    	if (null == inputStream) {
    		WelraNorLibrary.QWelraNorWriteLog(0, "extractPayload: cannot read payload");
    		return;
    	}
    	unzipInputStream(inputStream);
	}

	/**
	 * Checks a media copy before it is made; AsyncFileCopyTask passes the source first. The first
	 * file must be at least kMinimumMediaFileSize long; smaller ones, and ones below
	 * kMaximumStubFileSize in particular, are logged. It also refuses when the second file is
	 * above the minimum while the first is not. On any refusal complete.txt in the selected
	 * product folder is deleted.
	 */
	boolean testFileSizeForCopy( File mediaTargetFile, File mediaCommonFile ) {
		boolean fileSizeOK = false;
		if ( mediaTargetFile == null || mediaCommonFile == null  ) {
			WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to copy files when at least one of them is null");
		} else {
			if ( mediaTargetFile.length() < WelraNorLibrary.kMinimumMediaFileSize ) {
// Possibly a stub file
				WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to copy a media file that is too small to be valid " + mediaTargetFile.toString() + " " + mediaTargetFile.length() + " 4196");
// Stub file? it may not exist
				if ( mediaTargetFile.length() < WelraNorLibrary.kMaximumStubFileSize ) {
					WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to copy a media file that appears to be a stub file " + mediaTargetFile.toString() + mediaTargetFile.toString() + " " + mediaTargetFile.length() + " 1024");
				}
				fileSizeOK = false;
			} else {
				fileSizeOK = true;
			}
			if ( mediaCommonFile.length() > WelraNorLibrary.kMinimumMediaFileSize && mediaTargetFile.length() < WelraNorLibrary.kMinimumMediaFileSize ) {
				WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to overwrite a media file that is large enough to be valid  with one that is too small to be valid" + mediaTargetFile.toString() + mediaTargetFile.toString() + " " + mediaTargetFile.length() + " 4196 "  + mediaCommonFile.length());
				fileSizeOK = false;
			}
// Invalidate the product's completion marker
			if ( fileSizeOK == false ) {
				File complete = new File(selectedProductPathString, "complete.txt");
				WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  deleting complete.txt file " + mediaTargetFile.length() + " " + mediaCommonFile.length() );
				complete.delete();
			}
		}

		return fileSizeOK;
	}

	/**
	 * Decides whether the source of a finished copy may be truncated; the result depends only on
	 * the second file, the copy, being at least kMinimumMediaFileSize long. A first file already
	 * below that size is only logged, and complete.txt in the selected product folder is deleted
	 * only when both are below the minimum.
	 */
	boolean testFileSizeForTruncate( File truncateFile, File goodFile ) {
		boolean fileSizeOK = false;
		if ( truncateFile == null || goodFile == null ) {
            WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  testFileSizeForTruncate got invalid null parameters");
        } else {
            if (truncateFile.length() < WelraNorLibrary.kMinimumMediaFileSize) {
                // Possibly a stub file
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file that appears have already been truncated " + truncateFile.toString());
                // Stub file? it may not exist
                if ( truncateFile.length() < WelraNorLibrary.kMaximumStubFileSize ) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file that appears to be a stub file " + truncateFile.toString());
                }
            }
            if ( goodFile.length() < WelraNorLibrary.kMinimumMediaFileSize ) {
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media but the common file is too small to be valid " + truncateFile.toString());
                // Stub file? it may not exist
                if ( goodFile.length() < WelraNorLibrary.kMaximumStubFileSize ) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file but the common file appears to be a stub file " + truncateFile.toString());
                }
            } else {
                fileSizeOK = true;
            }

            if ( truncateFile.length() < WelraNorLibrary.kMinimumMediaFileSize && goodFile.length() < WelraNorLibrary.kMinimumMediaFileSize) {
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file but both " + truncateFile.toString() + " and " +  goodFile.toString() + "are too small to be valid");
// Make sure the complete.txt is gone
                File complete = new File(selectedProductPathString, "complete.txt");
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  testFileSizeForTruncate deleting complete.txt file");
                complete.delete();
            }
        }

		return fileSizeOK;
	}

	/**
	 * Maps a media path to its copy in the private Movies or Music folder. Only names ending in
	 * .mp3 or .mp4 after a separator past the first character are mapped; other names come back
	 * unchanged. Returns null when replaceFilesFlag is set while a copy task runs, or when the
	 * original is still the file to keep, in which case replaceFilesFlag also starts a copy into
	 * the private folder.
	 */
	String fixMediaFileLocation( String mediaOriginalName, boolean replaceFilesFlag ) {
  		String mediaFileName = mediaOriginalName;
	    if ( replaceFilesFlag && ( asyncFileCopyTask != null ) )
	    	return null;

		// Searching back from the last character finds the final separator; an index of 0 or -1,
		// as for "/a.mp3" or "a.mp3", leaves the name untouched.
		int fileSeparatorIndex = mediaFileName.lastIndexOf(File.separator, mediaFileName.length() - 1);

		if ( fileSeparatorIndex > 0 ) {
	    	String baseFileName = mediaFileName.substring(fileSeparatorIndex + 1);
	  		File mediaTargetFile;
	  		File mediaCommonFile;
			mediaFileName = mediaOriginalName;
  			WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA original "+ mediaFileName);
        	if ( baseFileName.endsWith(".mp3") ) {
        		// The target lives in the private Music folder; the common file has the same name
        		// in the device's public Music directory.
        		mediaTargetFile = new File( localWelraNorMusicDirectory, baseFileName );
        		mediaCommonFile = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), baseFileName );
        		if ( localWelraNorMusicDirectory.exists() == false) {
        			try {
						if (!localWelraNorMusicDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Music folder in Internal Storage (1)");
					} catch (Exception e) {
						Log.e("MoviesMusicFolderCreate","Failed to create Music folder in Internal Storage (2)");
						e.printStackTrace();
					}
        		}
        	} else if ( baseFileName.endsWith(".mp4") ) {
        		mediaTargetFile = new File( localWelraNorMoviesDirectory, baseFileName );
        		mediaCommonFile = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), baseFileName );
        		if ( localWelraNorMoviesDirectory.exists() == false) {
        			try {
						if (!localWelraNorMoviesDirectory.mkdir()) Log.e("MoviesMoviesFolderCreate","Failed to create Movies folder in Internal Storage (1)");
					} catch (Exception e) {
						Log.e("MoviesMoviesFolderCreate","Failed to create Movies folder in Internal Storage (2)");
						e.printStackTrace();
					}
        		}
 			} else {
 				return mediaOriginalName;
 			}
			File mediaOriginalFile = new File(mediaFileName);
			// With replaceFilesFlag, a readable public copy wins over both the original and the
			// private copy.
			if ( replaceFilesFlag && mediaCommonFile.canRead() ) {
				mediaFileName = mediaCommonFile.toString();
				WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA override with file " + mediaFileName);
				return mediaFileName;
			} else if ( mediaOriginalFile.canRead() && ( mediaOriginalFile.length() > WelraNorLibrary.kMinimumMediaFileSize || mediaTargetFile.canRead() == false )) {
				if (mediaOriginalFile.length() > WelraNorLibrary.kMinimumMediaFileSize)
					WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA have updated file " + mediaOriginalFile.toString());
				else
					WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA only have file " + mediaOriginalFile.toString());
				if ( replaceFilesFlag ) {
					asyncFileCopyTask = new AsyncFileCopyTask();
					asyncFileCopyTask.execute(mediaTargetFile, mediaOriginalFile);
				}
				return null;
			} else {
				// Otherwise the private copy is the path to use, whether or not it exists; a
				// missing or undersized private copy also deletes complete.txt.
				if ( mediaTargetFile.canRead() )
					WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA already have file " + mediaTargetFile.toString());
				else
					WelraNorLibrary.QWelraNorWriteLog(3, "fixMediaFileLocation: MEDIA don't see file " + mediaTargetFile.toString() + " or " + mediaOriginalFile.toString());

				// Target file missing or too small
				if ( mediaTargetFile.length() < WelraNorLibrary.kMinimumMediaFileSize ) {
					WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  fixMediaFileSize error " + mediaOriginalName + " and " + mediaTargetFile.toString() + "are too small to be valid");
					File complete = new File(selectedProductPathString, "complete.txt");
					WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  fixMediaFileSize error deleting complete.txt file");
					complete.delete();
				}

			}
         	mediaFileName = mediaTargetFile.toString();
		} else {
			WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA not touching " + mediaFileName);
		}
		return mediaFileName;
	}
	
	private void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	    	File []files = fileOrDirectory.listFiles();
	    	if (null != files) {
	        	for (File child : files) {
	        		DeleteRecursive(child);
	    	    }
	    	}
	    } else if (!fileOrDirectory.canRead()) {
			WelraNorLibrary.QWelraNorWriteLog(4, "DeleteRecursive not found " + fileOrDirectory.toString());
			return;
		} else {
			// Also delete the matching copy in the Movies or Music folder
			String mediaDeleteName = fixMediaFileLocation(fileOrDirectory.toString(), false);
			if ( mediaDeleteName != null ) {
	  			File mediaDeleteFile = new File(mediaDeleteName);
				if ( mediaDeleteFile.canRead() ) {
					WelraNorLibrary.QWelraNorWriteLog(4, "DeleteRecursive deleting copy " + mediaDeleteFile.toString());
					mediaDeleteFile.delete(); 
				}
			}
		}
  
	    // Directories reach this point after their children, so they are empty unless some child
	    // could not be deleted, in which case the directory delete fails without notice.
	    if (fileOrDirectory.canRead()) {
			WelraNorLibrary.QWelraNorWriteLog(4, "DeleteRecursive deleting " + fileOrDirectory.toString());
   			fileOrDirectory.delete();
		}
	}

	/**
	 * Confirmation shown when the progress dialog is cancelled. Yes marks the download cancelled
	 * and sets the engine quit flag to 1; No shows the progress dialog again. The dialog is
	 * rebuilt on every show, which is what sets cancelDialogActive back to true each time.
	 */
	private Dialog createProgressCancelDialog() {
    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog");
    	AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	builder.setMessage(
    		getLocalizedString("MSG_Button_Cancel") +
    		" " + 
    		WelraNorLibrary.QWelraNorGetProductName(selectedIndex));
    	
    	builder.setPositiveButton(getLocalizedString("MSG_Button_Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick Yes");
		    	// progressDialogCancelled is polled by DownloadFileTask between reads and by the
		    	// peer runnable; the engine sees the quit flag.
		    	progressDialogCancelled = true;
		    	cancelDialogActive = false;
				WelraNorLibrary.QWelraNorSetQuitFlag(1);
			}
    		
    	});
    	
    	builder.setNegativeButton(getLocalizedString("MSG_Button_No"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick No");
		    	cancelDialogActive = false;
		    	
				WelraNorActivity.this.showDialog(DIALOG_PROGRESS_ID);
			}
    		
    	});
    	
    	AlertDialog dialog = builder.create();
    	dialog.setCancelable(false);
    	dialog.setCanceledOnTouchOutside(false);
    	cancelDialogActive = true;
    	return dialog;
    }
	
	/**
	 * Horizontal bar with no number text, driven by updateProgressDialog. Cancelling it with back
	 * opens the confirmation instead of stopping anything directly.
	 */
	private Dialog createProgressDialog() {
    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressDialog");
    	ProgressDialog dialog = new ProgressDialog(WelraNorActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	dialog.setProgressNumberFormat(null);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getLocalizedString("MSG_PleaseWait"));
        dialog.setCancelable(true);
        // A new progress dialog starts uncancelled.
        progressDialogCancelled = false;
        
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				WelraNorLibrary.QWelraNorWriteLog(4, "progressDialog.onCancel");
				// Removed first so the confirmation is rebuilt, which sets cancelDialogActive
				// again and picks up the current product name.
				WelraNorActivity.this.removeDialog(DIALOG_PROGRESS_CANCEL_ID);
				WelraNorActivity.this.showDialog(DIALOG_PROGRESS_CANCEL_ID);
			}

        });
        
        return dialog;
    	
    }
    
    /**
     * Runs on every show of the progress dialog, and it is the only place progressDialog is set to
     * a dialog; other code reads a non-null progressDialog as a download in progress.
     */
    private void prepareProgressDialog(ProgressDialog dialog) {
    	WelraNorLibrary.QWelraNorWriteLog(4, "prepareProgressDialog");
    	progressDialog = dialog;
    	String message = getLocalizedString("MSG_Message_Downloading1");
    	message += " ";
    	message += WelraNorLibrary.QWelraNorGetProductName(selectedIndex);
        progressDialog.setMessage(message);
        progressDialog.setProgress(0);
    }

    /*
     * updateProgressDialog reports download progress to user
     */
    private void updateProgressDialog(long progressTotal)
    {
    	// Percentage is downloadProgress plus progressTotal against downloadTotal, clamped to
    	// 0..99, with the total padded by 20 percent. Example: total 1,000,000 becomes 1,200,000,
    	// and 600,000 bytes gives 600,000 × 99.9 / 1,200,000 = 49.95, shown as 49; all 1,000,000
    	// bytes show as 83.
    	int percentage = 99;
    	
        if (progressDialog == null)
        {
            return;
        }
        if (cancelDialogActive)
        {
            // cancel dialog is showing, ignore for now
            return;
        }

    	DecimalFormat formatter = new DecimalFormat("###,###,###,###");
    	long downloadProgress = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");
        long downloadTotal = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
        // total is padded by 20%
        downloadTotal = (long) (downloadTotal * 1.2F);
        // A zero or negative total shows 0 percent.
        if (downloadTotal > 0) {
        	percentage = (int) ((float) (downloadProgress + progressTotal) * 99.9F / downloadTotal);
        	percentage = (percentage < 0) ? 0 : ((percentage > 99) ? 99 : percentage);
        	percentage = (percentage > 99) ? 99 : percentage;
        } else {
        	percentage = 0;
        }
        
        // Below ten percent the caption and product name are checked; the name is fetched again
        // only when selectedIndex changed since the last fetch, and "WelraNor" is used when the
        // engine returns no name.
        if (percentage < 10){
       	 	earlyProgressCount++;
       	 	
       	if (firstTime == 1)
       		{
       			theDownloadingString = getLocalizedString("MSG_Message_Downloading1");
       			firstTime = 0;
       			earlyProgressCount = 0; progressRedrawCount = 0; progressCallCount = 0;
       		}
       		
       	if (theDownloadingString == null)
       	{
       		theDownloadingString = getLocalizedString("MSG_Message_Downloading1");
       		if (theDownloadingString == null)
       			theDownloadingString = "Downloading...";
       	}
       		 		      		// check and set the name of the product to be shown
       			       		if (thePreviousProductIndex != selectedIndex)
       			       			{
       			       				theProductName = WelraNorLibrary.QWelraNorGetProductName (selectedIndex);
       			       				thePreviousProductIndex = selectedIndex;
       			       				theMessage = theDownloadingString + " " + theProductName;
       			       				WelraNorLibrary.QWelraNorWriteLog(4, "WELRANOR33-ANDROID-4 " + theProductName);
       			       				if (theMessage.length() != 0) 
       			       					progressDialog.setMessage(theMessage);
       			       			}
       			       		if (theProductName == null) {
      			       			theProductName = WelraNorLibrary.QWelraNorGetProductName(selectedIndex);
      			       			if(theProductName == null)
      			       				theProductName="WelraNor";
      			       		}	
       			
       	}
        
       	// counts the calls to this method
       	progressCallCount++;
 
        // Negative counters are adjusted only for the text below; percentage was already computed
        // from the raw values.
        if (downloadProgress < 0) downloadProgress = 0;
        if (downloadTotal < 0) downloadTotal = 1000000;
          // During an HTTP download the last drawn percentage is kept in the task, which resets it
          // when it opens a fresh dialog; otherwise percentage_last is used. Either way the bar
          // and text change only when the percentage does.
          if (this.downloadFileTask != null)
        {
            long downloadPrevious = this.downloadFileTask.getDownloadPrevious();
            if (percentage != downloadPrevious)
            {
                progressDialog.setProgress(percentage);
                progressDialog.setMessage(theDownloadingString + " " + theProductName + "\n" + formatter.format(downloadProgress) + " / " + formatter.format(downloadTotal));
                WelraNorLibrary.QWelraNorWriteLog(4, "updateProgressDialog DOWNLOAD PROGRESS-1 " + percentage + "% at " + downloadProgress + "+" + progressTotal
                        + " of " + downloadTotal);
                progressRedrawCount++;
                this.downloadFileTask.setDownloadPrevious(percentage);
            }
        }
        else
        {
            if (percentage != percentage_last)
            {
                progressDialog.setProgress(percentage);
                progressDialog.setMessage(theDownloadingString + " " + theProductName + "\n" + formatter.format(downloadProgress) + " / " + formatter.format(downloadTotal));
                WelraNorLibrary.QWelraNorWriteLog(4, "updateProgressDialog DOWNLOAD PROGRESS-2 " + percentage + "% at " + downloadProgress + "+" + progressTotal
                        + " of " + downloadTotal);
                progressRedrawCount++;
                percentage_last = percentage;
            }
        }
        // show is called on every update that gets past the early checks, so a dialog hidden by
        // createPromptDialog comes back with the next progress.
        progressDialog.show();
    }

   /**
    * Opens the engine's web page URL in a browser when it has one; the engine thread calls this
    * right after the login call returns.
    */
   private void LaunchAWebPage()
    {
    	String webPageURL;
    	webPageURL = WelraNorLibrary.QWelraNorGetWebPageURL();
    	WelraNorLibrary.QWelraNorWriteLog(4, "LaunchWebPage " + webPageURL);
    	if (webPageURL.isEmpty() == false) {
	 	   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPageURL));
		   startActivity (browserIntent);
    	}
    }
   
   /**
    * Shows the system downloads list and opens the engine's app download URL in a browser, then
    * quits this app through AsyncQuitTask; an empty URL does nothing.
    */
   private void DownloadApplicationUpdate()
   {
    	String url = WelraNorLibrary.QWelraNorGetAppURL();
    	WelraNorLibrary.QWelraNorWriteLog(4, "DownloadApplicationUpdate " + url);
    	if (url.isEmpty() == false) {
    		Intent downloadsIntent = new Intent();

    		// Opens the downloads directory in the native file manager.
    		downloadsIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
    		this.startActivity(downloadsIntent);

    		// Launches a browser to open the download link.
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    		browserIntent.setData(Uri.parse(url));
    		this.startActivity(browserIntent);

    		// Quits the application in the background.
    		new AsyncQuitTask(this).execute();
    	}
    }
   
    /**
     * Builds the engine prompt from dialogTitle, dialogPrompt and up to three buttons; a null or
     * empty text leaves out the title or that button. Each button stores 1, 2 or 3 as the engine's
     * dialogResult, clears dialogPrompt so renderTask does not show it again, and clears
     * promptDialog so the next prompt may appear. Only button 1 also clears the tutor message and
     * releases a paused presentation loop.
     */
    private Dialog createPromptDialog()
    {
        AlertDialog.Builder promptDialogBuilder;

        WelraNorLibrary.QWelraNorWriteLog(4,"createPromptDialog " + dialogPrompt);
        if (progressDialog != null)
        {
            // hide keeps the progress dialog object, so updateProgressDialog can show it again on
            // its next update.
            progressDialog.hide();
        }

        promptDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        
        if ((dialogTitle != null) && (dialogTitle.isEmpty() == false))
        {
            promptDialogBuilder.setTitle(dialogTitle);
        }
        promptDialogBuilder.setMessage(dialogPrompt);
        if ((dialogButton1 != null) && (dialogButton1.isEmpty() == false))
        {
            promptDialogBuilder.setPositiveButton(dialogButton1,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    WelraNorLibrary.QWelraNorWriteLog(4,"createPromptDialog.onClick button 1");
                    WelraNorLibrary.QWelraNorSetIntValue("dialogResult",1);
                    WelraNorLibrary.QWelraNorSetStringValue("dialogPrompt","");
                    WelraNorLibrary.QWelraNorSetStringValue("tutorMessageDetail","");
                    promptDialog = null;
                    if (nativeCodeLoopRunnable != null)
                    {
                        if (nativeCodeRunPhase == NativeState.PRESENT)
                        {
                            paused = false;
                        }
                    }
                }
            });
        }
        if ((dialogButton2 != null) && (dialogButton2.isEmpty() == false))
        {
            promptDialogBuilder.setNegativeButton(dialogButton2,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    WelraNorLibrary.QWelraNorWriteLog(4,"createPromptDialog.onClick button 2");
                    WelraNorLibrary.QWelraNorSetIntValue("dialogResult",2);
                    WelraNorLibrary.QWelraNorSetStringValue("dialogPrompt","");
                    promptDialog = null;
                }
            });
        }
        if ((dialogButton3 != null) && (dialogButton3.isEmpty() == false))
        {
            promptDialogBuilder.setNeutralButton(dialogButton3,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    WelraNorLibrary.QWelraNorWriteLog(4,"createPromptDialog.onClick button 3");
                    WelraNorLibrary.QWelraNorSetIntValue("dialogResult",3);
                    WelraNorLibrary.QWelraNorSetStringValue("dialogPrompt","");
                    promptDialog = null;
                }
            });
        }
        promptDialog = promptDialogBuilder.create();
        // Not cancelable, so the dialog closes only through a button, and each button stores a
        // dialogResult.
        promptDialog.setCancelable(false);
        promptDialog.setCanceledOnTouchOutside(false);
        return (promptDialog);
    }

    /**
     * Static entry point that relies on WelraNorLibrary.welraNorActivity holding this activity; returns
     * 0 when online, 1 when offline.
     */
    public static int GetConnectionStatus()
    {
        return (WelraNorLibrary.welraNorActivity.testWorkOffLine());
    }
    
    
    /**
     * testWorkOffLine
     * 
     * @return 0 when a network is connected, 1 otherwise
     */
    private int testWorkOffLine()   
    {
        int networkOffLine;
        ConnectivityManager connectivityManager;
        NetworkInfo networkInfo;
        int testOffLine;

        networkOffLine = 1;
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The following methods required the ACCESS_NETWORK_STATE permission
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only the active network decides the result; the Wi-Fi and mobile checks below just log
        // which kind is connected.
        if ((networkInfo != null) && networkInfo.isConnected())
        {
            NetworkInfo mobileNetworkInfo;

            networkOffLine = 0;

            // Wifi Network
            testOffLine = 0;
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((networkInfo != null) && networkInfo.isConnected())
            {
                testOffLine = 1;
                WelraNorLibrary.QWelraNorWriteLog(0,"@@@@@ Android NETWORK WIFI connected");
            }
            // Mobile Network
            mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((mobileNetworkInfo != null) && mobileNetworkInfo.isConnected())
            {
                testOffLine = 1;
                WelraNorLibrary.QWelraNorWriteLog(0,"@@@@@ Android NETWORK MOBILE connected");
            }
            // Unknown Network
            if (testOffLine == 0)
            {
                WelraNorLibrary.QWelraNorWriteLog(0,"@@@@@ Android NETWORK UNKNOWN connected");
            }

        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(0,"@@@@@ Android NETWORK DISCONNECTED");
        }
        return (networkOffLine);
    }
    
    /**
     * When the recognizer exists and the engine is recognizing, loads the engine's current
     * vocabulary and settings, retrying each missing path in lower case. Any load failure drops
     * the recognizer until activateSpeechRecognition creates a new one. The capture thread then
     * starts one priority step above the caller, with or without a recognizer.
     */
    private void startAudioCapture()
    {
    	File vocFile;
    	File settingsFile;

        if (ASR!=null && WelraNorLibrary.QWelraNorGetAudioRecognizingStatus()>0)
        {
	    	vocFile = new File(WelraNorLibrary.QWelraNorGetSpeechVocabulary());
	    	settingsFile = new File(WelraNorLibrary.QWelraNorGetSpeechSettings());
	    	
	    	if ((vocFile.canRead() == false)) {
	    		vocFile = new File(vocFile.toString().toLowerCase());
	    	}
	    	
	    	if((settingsFile.canRead() == false)) {
	    		settingsFile = new File(settingsFile.toString().toLowerCase());
	    	}
	    	
	    	WelraNorLibrary.QWelraNorWriteLog(4, "startAudioCapture vocPath=" + vocFile.toString() + (vocFile.canRead()?" exists"
	                : " MISSING"));
	    	WelraNorLibrary.QWelraNorWriteLog(4, "startAudioCapture settingsPath=" + settingsFile.toString() + (settingsFile.canRead()?" exists"
	                : " MISSING"));
        
	        int vocResult = ASR.setVocabulary(vocFile.toString());
	        
    	    if (vocResult==0) {
    	    	WelraNorLibrary.QWelraNorWriteLog(4,"startAudioCapture ASR vocabulary OK");
    			int settingsResult = ASR.loadSettings(settingsFile.toString());
    			if (settingsResult==0)
    			{
    		    	WelraNorLibrary.QWelraNorWriteLog(4,"startAudioCapture ASR settings OK");
    			}
    			else
    			{
    		    	WelraNorLibrary.QWelraNorWriteLog(0,"startAudioCapture ASR settings FAILED " + settingsResult);
    		    	ASR = null;
    			}
    	    	if (ASR!=null)
    	    	{
        	    	// Noise reduction and automatic gain are switched on after each successful
        	    	// load, and the recognizer is reset so it starts fresh for this capture.
        	    	ASR.setSetting(acaasrandroid.EarNoiseReduction, 1);
        	    	ASR.setSetting(acaasrandroid.EarUseAGC, 1);
        			ASR.resetAsr();
    	    	}
    	    }
            else
            {
		    	WelraNorLibrary.QWelraNorWriteLog(0,"startAudioCapture ASR vocabulary FAILED " + vocResult);
		    	ASR = null;
	        }	        
        }
	    
        if (audioCaptureLoopRunnable == null)
        {
        	audioCaptureLoopRunnable = new WelraNorControllableThread(Thread.currentThread().getPriority()+1, new AudioCaptureLoopRunnable(this, ASR, asrChunkSize),"AudioCapture");
        	audioCaptureLoopRunnable.start();
        }
        
    }

    /**
     * Stops and forgets the capture thread; does nothing when none runs.
     */
    private void stopAudioCapture()
    {
        if (audioCaptureLoopRunnable != null)
        {
        	audioCaptureLoopRunnable.stop();
        	audioCaptureLoopRunnable = null;
        }
    } 

    /**
     * Creates the recognizer once from three files under techm/sr in the data directory. All three
     * must be readable and the model larger than 1,000,000 bytes; otherwise, or when init or
     * settings loading returns non-zero, ASR goes back to null and speech stays off. On success
     * the chunk size from the settings replaces the default of 160.
     */
    void activateSpeechRecognition()
    {

        File modelPath;
        File vocPath;
        File settingsPath;
        long fileSize;
        if (ASR != null)
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR already initialized");
            return;
        }
        ASR = new acaasrandroid(null);
        findLocalWelraNorDirectory(-2); 

        modelPath = new File(localWelraNorDirectory,"techm/sr/enu_16k_p_1_a.mod");
        vocPath = new File(localWelraNorDirectory,"techm/sr/ba_6c5_s1.dec");
        settingsPath = new File(localWelraNorDirectory,"techm/sr/ba_6c5_s1.lxd");

        WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR modelPath=" + modelPath.toString() + (modelPath.canRead()?" exists "
                : " MISSING ") + modelPath.length() + " bytes");
        WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR vocPath=" + vocPath.toString() + (vocPath.canRead()?" exists"
                : " MISSING"));
        WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR settingsPath=" + settingsPath.toString() + (settingsPath.canRead()?" exists"
                : " MISSING"));
        if ((ASR != null) && modelPath.canRead() && vocPath.canRead() && settingsPath.canRead())
        {
        	fileSize = modelPath.length();
            if (fileSize > 1000000)
            {
                int modResult = ASR.initAsr(modelPath.toString(),vocPath.toString());
                if (modResult == 0)
                {
                    WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR initialized OK");
                    int settingsResult = ASR.loadSettings(settingsPath.toString());
                    if (settingsResult == 0)
                    {
                        int samplingFrequency = (int) ASR.getSetting(acaasrandroid.EarSamplingFrequency);
                        asrChunkSize = (int) ASR.getSetting(acaasrandroid.EarBufferChunkSize);
                        WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR OK samplingFrequency " + samplingFrequency
                                + " chunkSize " + asrChunkSize);
                    }
                    else
                    {
                        WelraNorLibrary.QWelraNorWriteLog(0, "activateSpeechRecognition ASR settings FAILED " + settingsResult);
                        ASR = null;
                    }
                }
                else
                {
                    WelraNorLibrary.QWelraNorWriteLog(0, "activateSpeechRecognition ASR init FAILED " + modResult);
                    ASR = null;
                }
            }
            else
            {
                WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android ASR MOD FILE CORRUPT!!!");
                ASR = null;
            }
            
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android ASR FILE MISSING!!!");
            ASR = null;
        }
    }
    
    /**
     * Indeterminate spinner the user cannot dismiss, shown while the payload is extracted and
     * during a record sync.
     */
    private Dialog createPayloadDialog()
    {
        ProgressDialog progressDialog;

        WelraNorLibrary.QWelraNorWriteLog(4,"createPayloadDialog");
        progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return (progressDialog);
    }

    /**
     * createInstallDialog
     * 
     * @return Dialog
     */
    private Dialog createInstallDialog()
    {
        WelraNorLibrary.QWelraNorWriteLog(4,"createInstallDialog");
        String pleaseWait = getLocalizedString("MSG_PleaseWait");

        ProgressDialog installProgress = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        installProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // only show the text when a translation was found
        if(pleaseWait.compareTo("MSG_PleaseWait") != 0) {
        	installProgress.setMessage(pleaseWait);
        }
        installProgress.setCancelable(false);
        installProgress.setCanceledOnTouchOutside(false);
        return (installProgress);
    }

    /**
     * Shows the splash layout, scales it to the screen and starts the install task once; when the
     * task finishes it moves to the login screen.
     */
    private void configureStartupScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4,"configureStartupScreen");
        setContentView(R.layout.startupview);
        
        // allow user to cancel splash screen message
        clickThrough = false;
        
        ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
        splashImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	WelraNorLibrary.QWelraNorWriteLog(4,"splashImage.onClick");
                if (installAndGoToLoginTask != null)
                {
                    clickThrough = true;
                }
            }
        });

        View view = findViewById(R.id.startupViewArea);
        // analyzeViewTree only walks the tree; scaling happens in scaleViewTree, where -1 asks for
        // the factor to be computed from the root's size.
        analyzeViewTree(view, 0);
        scaleViewTree(findViewById(R.id.startupViewArea),-1.0F);
        view = findViewById(R.id.startupViewArea);
        analyzeViewTree(view, 0);
        
        
        if (installAndGoToLoginTask == null)
        {
        	installAndGoToLoginTask = new InstallAndGoToLoginTask();
            installAndGoToLoginTask.execute();      			//<-- starts the installation task.
            // continues asynchronously in AsyncTask
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(4,"configureStartupScreen ALREADY RUNNING?");
        }
    }

    /**
     * Removes the payload spinner in case the install task left it showing.
     */
    private void leaveStartupScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4,"leaveStartupScreen");
        removeDialog(DIALOG_PAYLOAD_ID);
    }

    /**
     * Shows the login layout: refreshes the offline state, fills in the saved account name, and
     * wires the login, server and info buttons. On a fresh installation the license notice is
     * shown and the server dialog opens at once.
     */
    private void configureLoginScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4,"configureLoginScreen");
        setContentView(R.layout.loginview);
        String shownLicenseWords = "";
        
        WelraNorLibrary.QWelraNorSetWorkOffLine(testWorkOffLine());
        this.updateLoginScreen();
        String userName = WelraNorLibrary.QWelraNorGetUserAccount();
        EditText userNameEditText = (EditText) findViewById(R.id.userName);
        userNameEditText.setText(userName);
        if (freshInstallation) shownLicenseWords = getLocalizedString("MSG_LicenseUse");
        
        TextView licenseTextView = (TextView) findViewById(R.id.licenseTextView);
        licenseTextView.setText(shownLicenseWords);
        
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	EditText userNameEditText = (EditText) findViewById(R.id.userName);
            	EditText passwordEditText = (EditText) findViewById(R.id.password);
            	selectedUserName = userNameEditText.getText().toString();
            	selectedPassword = passwordEditText.getText().toString();

            	// "reset" / "reset" wipes the local data and restarts the installation
            	if ((selectedUserName.compareToIgnoreCase("reset") == 0) && 
            			(selectedPassword.compareToIgnoreCase("reset") == 0)) {
            		String[] directoryEntries;
            		File accountDir;
                    File versionPath;
            		
                    // Deletes each folder whose name starts with data_i_ in any case, and
                    // version2a.ini, then restarts at the startup screen, where the install task
                    // finds no version file and treats the installation as fresh.
                    findLocalWelraNorDirectory(-2);           	
            		if(localWelraNorDirectory != null) {
            			directoryEntries = localWelraNorDirectory.list();
            			if ((directoryEntries != null)) {
            	            for (String entryName : directoryEntries) {
            	            	if (entryName.matches("(?i:data_i_.*)")) {
            	            		accountDir = new File(localWelraNorDirectory,entryName);
            	            		WelraNorLibrary.QWelraNorWriteLog(0, "RESET delete " + accountDir.toString());
            	            		DeleteRecursive(accountDir);
            	            	}
            	            }
            			}
                       }
            		versionPath = new File(localWelraNorDirectory,"version2a.ini");
            		if (versionPath.canRead()) {
            			versionPath.delete();
            		}
            	
            		nextActivity = ActiveScreen.STARTUP;
            		configureScreenState();
            	}
            	else{
            		// The offline state is checked again right before login, since the network may
            		// have changed while the screen was up.
            		WelraNorLibrary.QWelraNorSetWorkOffLine(testWorkOffLine());
            		startBackgroundCycle(NativeState.LOGIN);
            	}
            }
        });
        
        
        Button serverButton = (Button) findViewById(R.id.serverButton);
        serverButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	WelraNorLibrary.QWelraNorWriteLog(4,"serverButton.onClick");
            	showDialog(DIALOG_SERVER_ID);
            }
        });
        
        
        Button infoButton = (Button) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                WelraNorLibrary.QWelraNorWriteLog(4,"infoButton.onClick");
                showDialog(DIALOG_INFO_ID);
            }
        });
        
        View view = findViewById(R.id.loginViewArea);
        analyzeViewTree(view,0);
        scaleViewTree(findViewById(R.id.loginViewArea),-1.0F);
        view = findViewById(R.id.loginViewArea);
        analyzeViewTree(view,0);
        
        // Asked once per activity instance, on the first visit to the login screen.
        if(first_time_mic == 1){
            getMicrophonePermissions();
            first_time_mic = 0;
        }
        
        if (freshInstallation)
        { 
        	showDialog(DIALOG_SERVER_ID);
        }

    }

    /**
     * Public so the engine thread's SYNC branch can remove the spinner when the sync returns.
     */
    public void removeSyncingDialog()
    {
        removeDialog(DIALOG_PAYLOAD_ID);
    }


    /**
     * createInternalEmailDialog
     * 
     * @return Dialog
     */
    private Dialog createInternalEmailDialog()
    {
        Dialog emailDialog;
        AlertDialog.Builder builder;
       
    	builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	builder.setTitle(this.getLocalizedString("MSG_DescribeProblem"));

    	// Description Edit Text
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setLines(5);
    	input.setGravity(Gravity.TOP);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        { 
        	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// The typed description and the data directory path are handed to EmailUtil, which
        		// is then started.
        		String description = input.getText().toString();
        		findLocalWelraNorDirectory(-2);
        		EmailUtil emailUtil = new EmailUtil(localWelraNorDirectory.toString(),description);
        		emailUtil.start();
        	}
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dialog.cancel();
        	} 
         }); 	
        emailDialog = builder.create();
        emailDialog.setCancelable(false);
        emailDialog.setCanceledOnTouchOutside(false);
        return(emailDialog);
    }

   /**
    * Builds the info menu; the item order must match the cases in infoMenuListener, and the
    * password entry is cut off when password change is not allowed.
    */
   private Dialog createInfoDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createInfoDialog");

      AlertDialog infoDialog;
      String emailItem = getLocalizedString("MSG_ReportProblem") + " (" + getLocalizedString("MSG_EmailNotFound") + ") ";

      String menuItems[] = { getLocalizedString("MSG_Menu_About"),
                     getLocalizedString("MSG_ReportProblem"),
                     emailItem,
                     getLocalizedString("MSG_LicenseAgreement"),
                     getLocalizedString("MSG_Menu_SyncAllRecordsNow"),
                     getLocalizedString("MSG_Button_SetPassword") };

      // The last entry (set password) is only offered when password changes are allowed
      int menuItemCount = (WelraNorLibrary.AllowPasswordChange(this) ? 6 : 5);
      CharSequence menuSequence[] = new CharSequence[menuItemCount];
      System.arraycopy(menuItems, 0, menuSequence, 0, menuItemCount);

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle(getLocalizedString("MSG_Info"));
      builder.setItems(menuSequence, infoMenuListener);
      builder.setNegativeButton(getLocalizedString("MSG_Button_Done"),
      new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            removeDialog(DIALOG_INFO_ID);
         }
      });

      infoDialog = builder.create();
      infoDialog.setCancelable(false);
      infoDialog.setCanceledOnTouchOutside(false);
      return infoDialog;
   }

   /**
    * Builds the About text: app version, screen size and, when the local server has an address,
    * that address and its client count. The package version code is inserted before the first
    * ")\n\n(c)" sequence, so "App (2.1)\n\n(c)..." with code 57 becomes "App (2.1 -
    * 57)\n\n(c)..."; text without that sequence is unchanged.
    */
   private String generateAboutMessageString()
   {
      DisplayMetrics dpm = getResources().getDisplayMetrics();

      int versionCode = 0;
      try {
        versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
      }
      catch (Exception e) { WelraNorUtilities.printExceptionToLog(e); }

      String serverInformationString =
        WelraNorLibrary.QWelraNorGetAppVersion() + "\n\n" +
        getResources().getText(R.string.deviceResolution) + " [" + dpm.widthPixels + "," + dpm.heightPixels + "]";

      serverInformationString = serverInformationString.replace(")\n\n(c)", " - " + versionCode + ")\n\n(c)");

      if(server != null && !server.serverAddressString.isEmpty())
      {
        serverInformationString += " - " + server.serverAddressString;
        serverInformationString += "\nServing " + server.clientCounter.value() + " clients";
      }

      return serverInformationString;
   }

   /**
    * The About dialog keeps the device awake while open; its Done button stops the broadcast
    * server, releases the wake lock and forgets the dialog.
    */
   private Dialog createAboutDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createAboutDialog");

      preventDeviceSleep();

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle(getLocalizedString("MSG_Menu_About"));
      builder.setMessage(generateAboutMessageString());
      builder.setNegativeButton(getLocalizedString("MSG_Button_Done"),
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          stopBroadcastServer();
          allowDeviceSleep();
          aboutDialog = null;
        }
      });

      aboutDialog = builder.create();
      aboutDialog.setCancelable(false);
      aboutDialog.setCanceledOnTouchOutside(false);
      return aboutDialog;
   }

   private void prepareAboutDialog(AlertDialog prepareDialog)
   {
     if(aboutDialog != prepareDialog)
     {
        aboutDialog = prepareDialog;
     }

     // A reused dialog is not created again, so the device is kept awake here as well
     preventDeviceSleep();
     // The broadcast server is started only while online.
     if(WelraNorLibrary.QWelraNorGetWorkOffLine() == 0)
        startBroadcastServer();
     aboutDialog.setMessage(generateAboutMessageString());
   }

   /**
    * Returns an empty string when the new password is non-empty and matches the confirmation; both
    * failures return the same mismatch message.
    */
   String getPasswordErrorText(String _currentPassword, String _newPassword, String _newPassword2)
   {
      if(!_newPassword.equals(_newPassword2))
         return getLocalizedString("MSG_CMS_PasswordsDontMatch");
      else if(_newPassword.isEmpty())
         return getLocalizedString("MSG_CMS_PasswordsDontMatch");
      else
         return "";
   }

   private Dialog createChangePasswordDialog()
   {
      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.changepassworddialog,
                                     (ViewGroup) findViewById(R.id.changePasswordRoot));


      TextView currentPasswordText = (TextView) layout.findViewById(R.id.TextViewCurrentPassword);
      final EditText currentPassword = (EditText) layout.findViewById(R.id.EditTextCurrentPassword);
      TextView newPasswordText = (TextView) layout.findViewById(R.id.TextViewNewPassword);
      final EditText newPassword = (EditText) layout.findViewById(R.id.EditTextNewPassword);
      TextView confirmPasswordText = (TextView) layout.findViewById(R.id.TextViewConfirmPassword);
      final EditText confirmPassword = (EditText) layout.findViewById(R.id.EditTextConfirmPassword);
      final TextView errorText = (TextView) layout.findViewById(R.id.TextViewPasswordProblem);

      currentPasswordText.setText(getLocalizedString("MSG_CMS_StudentPassword"));
      newPasswordText.setText(getLocalizedString("MSG_Button_SetPassword"));
      confirmPasswordText.setText(getLocalizedString("MSG_Record_Psswrd2Prompt"));
      errorText.setText(getLocalizedString("MSG_CMS_PasswordsDontMatch"));


      // Recomputes the error text after every edit of a watched field.
      TextWatcher passwordListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s)
        {
           errorText.setText(getPasswordErrorText(currentPassword.getText().toString(),
                   newPassword.getText().toString(), confirmPassword.getText().toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
        int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
        int before, int count)
        {

        }
      };



      currentPasswordText.addTextChangedListener(passwordListener);
      newPassword.addTextChangedListener(passwordListener);
      confirmPassword.addTextChangedListener(passwordListener);

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle(getLocalizedString("MSG_Button_SetPassword"));
      builder.setView(layout);
      builder.setNegativeButton(android.R.string.cancel,
      new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            removeDialog(DIALOG_CHANGE_PASSWORD_ID);
         }
      });


      builder.setPositiveButton(android.R.string.ok,
      new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            removeDialog(DIALOG_CHANGE_PASSWORD_ID);
         }
      });
      builder.setCancelable(false);


      return builder.create();
   }


   /**
    * Shows the license text for the device locale tag, falling back to the English file; if
    * neither can be read, the dialog shows no message.
    */
   private Dialog createLicenseDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createLicenseDialog");

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

      File licenseFile = null;
      byte []licenseBytes = null;

      // Called before the path below reads localWelraNorDirectory and localWelraNorLocale.
      findLocalWelraNorDirectory(-2);
      licenseFile = new File(localWelraNorDirectory, "/support/licenses/license_" + localWelraNorLocale+".txt");
      WelraNorLibrary.QWelraNorWriteLog(0, localWelraNorDirectory.toString() + "/support/licenses/license_" + localWelraNorLocale+".txt");

      // Fall back to the English license when no localized one is readable
      if (!licenseFile.canRead())
      {
           licenseFile = new File(localWelraNorDirectory, "/support/licenses/license_eng.txt");
           WelraNorLibrary.QWelraNorWriteLog(0, localWelraNorDirectory.toString() + "/support/licenses/license_eng.txt");
      }

      InputStream licenseInputStream = null;
      try
      {
        licenseInputStream = new FileInputStream(licenseFile);
        // The buffer is sized from the file length, and read repeats until the buffer is full or
        // the stream ends, since a single read may return fewer bytes.
        licenseBytes = new byte[(int)licenseFile.length()];
        int totalLicenseLength = licenseBytes.length;
        WelraNorLibrary.QWelraNorWriteLog(0, "length " + licenseBytes.length);
        int offset = 0, numRead = 0;
        while (offset < totalLicenseLength && (numRead=licenseInputStream.read(licenseBytes, offset, totalLicenseLength-offset)) != -1)
            offset += numRead;
        WelraNorLibrary.QWelraNorWriteLog(0, "total " + offset);
      }

      catch (IOException ex)
      {
        WelraNorLibrary.QWelraNorWriteLog(4, "createLicenseDialog FAILED " + ex.toString());
      }
      finally
      {
        WelraNorUtilities.closeSafely(licenseInputStream);
      }

      builder.setTitle(getLocalizedString("MSG_LicenseAgreement"));
      builder.setMessage(licenseBytes == null ? null : new String(licenseBytes));

      builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

      final Dialog licenseDialog = builder.create();
      licenseDialog.setCancelable(false);
      licenseDialog.setCanceledOnTouchOutside(false);
      return licenseDialog;
   }

   /**
    * Settings dialog with a server spinner and a language spinner. A selection saves the spinner
    * position to the engine at once and refreshes the login screen; Done removes the dialog, so
    * the next open rebuilds both lists.
    */
   private Dialog createServerDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createServerDialog");

      Dialog dialog = new Dialog(this, R.style.ServerDialog);

      dialog.setContentView(R.layout.serverdialog);

      dialog.setTitle(getLocalizedString("MSG_Settings"));

      TextView recordsServer = (TextView) dialog.findViewById(R.id.recordsserver);
      recordsServer.setText(getLocalizedString("MSG_RecordsServer"));

      final Spinner serverSpinner = (Spinner) dialog.findViewById(R.id.serverspinner);
      serverSpinner.setPrompt(getLocalizedString("MSG_ChooseARecordsServer"));
      int numServers = WelraNorLibrary.QWelraNorGetServerCount();
      String[] serverEntries = new String[numServers];
      // Entries keep the native index order, so a spinner position can be passed straight to
      // QWelraNorSetServerSaved.
      for (int i = 0; i < numServers; i++)
        serverEntries[i] = convertToUnicode(WelraNorLibrary.QWelraNorGetServer(i),localWelraNorLocaleIndex,true);

      ArrayAdapter compatServerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, serverEntries);

      serverSpinner.setAdapter(compatServerAdapter);
      serverSpinner.setSelection(WelraNorLibrary.QWelraNorGetServerSaved());

      serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
         {
            WelraNorLibrary.QWelraNorWriteLog(4, "serverSpinner.onItemSelected " + position);
            WelraNorLibrary.QWelraNorSetServerSaved(position);
            updateLoginScreen();
         }
         public void onNothingSelected(AdapterView<?> parent)
         {
            WelraNorLibrary.QWelraNorWriteLog(4, "serverSpinner.onNothingSelected");
         }
      });

      TextView supportedLanguages = (TextView) dialog.findViewById(R.id.supportlanguage);
      supportedLanguages.setText(getLocalizedString("MSG_Message_SupportLanguage"));

      final Spinner languageSpinner = (Spinner) dialog.findViewById(R.id.languagespinner);
      languageSpinner.setPrompt(getLocalizedString("MSG_Message_SupportLanguage"));
      int numLanguages = WelraNorLibrary.QWelraNorGetLanguageCount();
      String[] languageEntries = new String[numLanguages];
      // Entries keep the native index order, so a spinner position can be passed straight to
      // QWelraNorSetLanguageSaved.
      for (int i = 0; i < numLanguages; i++)
        languageEntries[i] = convertToUnicode(WelraNorLibrary.QWelraNorGetLanguage(i),localWelraNorLocaleIndex,true);

      ArrayAdapter compatLanguageAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, languageEntries);

      languageSpinner.setAdapter(compatLanguageAdapter);
      languageSpinner.setSelection(WelraNorLibrary.QWelraNorGetLanguageSaved());

      languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
          WelraNorLibrary.QWelraNorWriteLog(4, "languageSpinner.onItemSelected " + position);
          WelraNorLibrary.QWelraNorSetLanguageSaved(position);
          updateLoginScreen();
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
          WelraNorLibrary.QWelraNorWriteLog(4, "languageSpinner.onNothingSelected");
        }
      });

      Button done = (Button) dialog.findViewById(R.id.donebutton);
      done.setText(getLocalizedString("MSG_Button_Done"));

      done.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          removeDialog(DIALOG_SERVER_ID);
        }
      });
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

	/**
	 * Returns the text for key "MSG", "BTN_IN" or "BTN_SD" in the device language from a fixed
	 * table. Languages without an entry get the MSG_ key names, and a key that is not one of the
	 * three returns "TranslationError".
	 */
	private String getTranslationForStorageDialog(String key)
	{
		//examine the locale of the device
		String deviceLanguage = Locale.getDefault().getLanguage();
		Log.d("UsingLocale", deviceLanguage);

		String deviceCountry = Locale.getDefault().getCountry();
		Log.d("UsingLocaleCountry", deviceCountry);

		String deviceLocale = deviceLanguage + "-" + deviceCountry;
		Log.d("UsingLocaleCombo", deviceLocale);

		if (deviceLanguage.equals(new Locale("en").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("fr").getLanguage()))
		{
			if ( key == "MSG" ) return "Veuillez sélectionner la destination du stockage des données des cours.";
			else if ( key == "BTN_IN" ) return "Mémoire interne";
			else if ( key == "BTN_SD" ) return "Carte SD";
		}
		else if (deviceLanguage.equals(new Locale("ja").getLanguage()))
		{
			if ( key == "MSG" ) return "コースデータの保存場所を選択してください。";
			else if ( key == "BTN_IN" ) return "内部ストレージ";
			else if ( key == "BTN_SD" ) return "SDカード";
		}
		else if (deviceLanguage.equals(new Locale("es").getLanguage()))
		{
			if ( key == "MSG" ) return "Por favor, seleccione la ubicación de almacenamiento para los datos del curso.";
			else if ( key == "BTN_IN" ) return "Memoria interna";
			else if ( key == "BTN_SD" ) return "Tarjeta SD";
		}
		else if (deviceLanguage.equals(new Locale("ko").getLanguage()))
		{
			if ( key == "MSG" ) return "프로그램을 저장할 위치를 선택하시오.";
			else if ( key == "BTN_IN" ) return "내장메모리";
			else if ( key == "BTN_SD" ) return "SD 카드";
		}
		else if (deviceLanguage.equals(new Locale("pt-BR").getLanguage()) || deviceLocale.equals("pt-BR"))
		{
			// Portuguese in Brazil matches through deviceLocale "pt-BR"; other Portuguese devices
			// reach the next branch, because new Locale("PT") reports its language lowercased as
			// "pt".
			if ( key == "MSG" ) return "Por favor, selecione o local de armazenamento para os dados do curso.";
			else if ( key == "BTN_IN" ) return "Memória interna";
			else if ( key == "BTN_SD" ) return "Memória SD";
		}
		else if (deviceLanguage.equals(new Locale("pt-PT").getLanguage()) || deviceLanguage.equals(new Locale("PT").getLanguage()) || deviceLocale.equals("pt-PT"))
		{
			if ( key == "MSG" ) return "Por favor, selecione o local de armazenamento para os dados do curso.";
			else if ( key == "BTN_IN" ) return "Memória interna";
			else if ( key == "BTN_SD" ) return "Cartão SD";
		}
		else if (deviceLanguage.equals(new Locale("it").getLanguage()))
		{
			if ( key == "MSG" ) return "Si prega di selezionare la posizione di archiviazione dei corsi.";
			else if ( key == "BTN_IN" ) return "Memoria interna";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("de").getLanguage()))
		{
			if ( key == "MSG" ) return "Bitte wählen Sie den Speicherort für die Kursdaten.";
			else if ( key == "BTN_IN" ) return "Interner Speicher";
			else if ( key == "BTN_SD" ) return "SD-Karte";
		}
		else if (deviceLanguage.equals(new Locale("th").getLanguage()))
		{
			if ( key == "MSG" ) return "กรุณาเลือกพื้นที่จัดเก็บข้อมูลบทเรียน";
			else if ( key == "BTN_IN" ) return "ความจำในเครื่อง";
			else if ( key == "BTN_SD" ) return "เก็บในการ์ด SD";
		}
		else if (deviceLanguage.equals(new Locale("zh-Hant").getLanguage()) || deviceLocale.equals("zh-TW"))
		{
			if ( key == "MSG" ) return "請為課程數據選擇存儲路徑";
			else if ( key == "BTN_IN" ) return "內部存儲設備";
			else if ( key == "BTN_SD" ) return  "SD卡";
		}
		else if (deviceLanguage.equals(new Locale("zh-Hans").getLanguage()) || deviceLocale.equals("zh-CN"))
		{
			if ( key == "MSG" ) return "请为课程数据选择存储位置";
			else if ( key == "BTN_IN" ) return "内部存储设备";
			else if ( key == "BTN_SD" ) return  "SD卡";
		}
		else if (deviceLanguage.equals(new Locale("tr").getLanguage()))
		{
			if ( key == "MSG" ) return "Lütfen, çalışma verilerinizin saklanacağı yeri seçin.";
			else if ( key == "BTN_IN" ) return "Dahili Hafıza";
			else if ( key == "BTN_SD" ) return "SD Kartı";
		}
		else if (deviceLanguage.equals(new Locale("ar").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("ml").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("id").getLanguage()))
		{
			if ( key == "MSG" ) return "Pilih lokasi penyimpanan data program.";
			else if ( key == "BTN_IN" ) return "Memori internal";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("cs").getLanguage()))
		{
			if ( key == "MSG" ) return "Vyberte prosím místo uložení zdrojových dat.";
			else if ( key == "BTN_IN" ) return "Vnitřní paměť";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("sk").getLanguage()))
		{
			if ( key == "MSG" ) return "Prosím vyberte miesto uloženia dát kurzu";
			else if ( key == "BTN_IN" ) return "Interná pamäť";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("el").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("ro").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("hu").getLanguage()))
		{
			if ( key == "MSG" ) return "Kérjük válassza ki a tanfolyami adatok tárolási helyét.";
			else if ( key == "BTN_IN" ) return "Belső memória";
			else if ( key == "BTN_SD" ) return "Memóriakártya";
		}
		else if (deviceLanguage.equals(new Locale("hi").getLanguage()))
		{
			if ( key == "MSG" ) return "कृपया पाठ्यक्रम डेटा के लिए भंडारण स्थान का चयन करें";
			else if ( key == "BTN_IN" ) return "आंतरिक मेमोरी";
			else if ( key == "BTN_SD" ) return "एसएसडी कार्ड";
		}
		else if (deviceLanguage.equals(new Locale("pa").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (deviceLanguage.equals(new Locale("uk").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else
		{
			Log.d("MissingLocale", deviceLanguage + ", " + deviceLocale);
			if ( key == "MSG" ) return "MSG_SelectStorageLocation";
			else if ( key == "BTN_IN" ) return "MSG_InternalMemory";
			else if ( key == "BTN_SD" ) return "MSG_SDCard";
		}

		return "TranslationError";
	}
	
  	/**
  	 * Lets the user pick SD card or internal memory once; the choice is committed to preferences
  	 * before startup continues with doBasicStartup.
  	 */
  	private Dialog createSelectStorageDialog() {

  		getTranslationForStorageDialog("1");
  		WelraNorLibrary.QWelraNorWriteLog(4, "createSelectStorageDialog");
  		getTranslationForStorageDialog("MSG");
		
        // Every dialog in this class uses the device default light theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setMessage(getTranslationForStorageDialog("MSG"));

        builder.setPositiveButton(getTranslationForStorageDialog("BTN_SD"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               	dialog.cancel();
               	SharedPreferences.Editor prefEditor = getPreferences(Context.MODE_PRIVATE).edit();
               	prefEditor.putInt("storagePref", 1);
               	// commit writes before returning, so the findLocalWelraNorDirectory(-2) calls made
               	// during startup already read the new storagePref.
               	prefEditor.commit();
			    doBasicStartup(1);
           }
        });

        builder.setNegativeButton(getTranslationForStorageDialog("BTN_IN"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	SharedPreferences.Editor prefEditor = getPreferences(Context.MODE_PRIVATE).edit();
            	prefEditor.putInt("storagePref", 0);
            	prefEditor.commit();
			    doBasicStartup(0);
        }
        });

        final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Shown for any login result code outside 0 to 7.
     */
    private Dialog createWrongDateDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createWrongDateDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(getLocalizedString("MSG_Message_WrongSystemDate"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

    /**
     * Shown for login result 7.
     */
    private Dialog createLoginFailedDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginFailedDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(getLocalizedString("MSG_ProblemWithRS"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

    /**
     * Shown for login result 6.
     */
    private Dialog createLoginEmailDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginEmailDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(getLocalizedString("MSG_Message_InvalidEmail"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

    /**
     * Shows the engine's errorMessage for login result 5. Returns null when the engine has no
     * message, and showDialog then shows nothing.
     */
    private Dialog createLoginMessageDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginMessageDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		byte[] rawErrorMessage = WelraNorLibrary.QWelraNorGetStringValue("errorMessage");
		String errorMessage = convertToUnicode(rawErrorMessage, localWelraNorLocaleIndex, true);
		if(errorMessage == null)
			return null;

	  	builder.setMessage(errorMessage);

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

  	/**
  	 * Also shown from the info menu when a report is attempted while offline.
  	 */
  	private Dialog createLoginConnectDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginConnectDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(getLocalizedString("MSG_MustConnectOnline"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

	/**
	 * Offline study notice for login results 2 and 4; OK continues to the select screen.
	 */
	private Dialog createLoginOfflineDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(getLocalizedString("MSG_Message_StudyOffline"));

	  	builder.setPositiveButton(getLocalizedString("MSG_Button_OK"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick");

			  	nextActivity = ActiveScreen.SELECT;
				configureScreenState();
			}
		});

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	
	/**
	 * Must-update notice for login result 3; Continue only closes it, leaving the user on the
	 * login screen.
	 */
	private Dialog createLoginMustUpdateDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginMustUpdateDialog");

		String message = getLocalizedString1("MSG_Message_ThereIsANewerVersion", "WelraNor") + "\n\n";
		message += getLocalizedString("MSG_MustRunUpToDate");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(message);
		builder.setPositiveButton(getLocalizedString("MSG_Dialog_Button_Continue"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick Cancel");
			}
		});
	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	
	/**
	 * Optional update for login result 1: Yes runs DownloadApplicationUpdate, which quits the app,
	 * and No continues to the select screen as a normal login would.
	 */
	private Dialog createLoginMayUpdateDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginMayUpdateDialog");

		String message = getLocalizedString1("MSG_Message_ThereIsANewerVersion", "WelraNor") + "\n\n";
		message += getLocalizedString("MSG_Message_WouldYouLikeToDownload");
		message += "\n\n" + getLocalizedString("MSG_Message_RecommendedUpdate");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(message);
		builder.setPositiveButton(getLocalizedString("MSG_Button_Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick Update");
				DownloadApplicationUpdate();
			}
		});
		builder.setNegativeButton(getLocalizedString("MSG_Button_No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick Cancel");
				// continue to completion of login
			  	nextActivity = ActiveScreen.SELECT;
				configureScreenState();
			}
		});
	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	
  	/**
  	 * Yes finishes the activity, after which onDestroy ends the process; No only closes the
  	 * dialog.
  	 */
  	private Dialog createReallyQuitDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createReallyQuitDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(getLocalizedString("MSG_ReallyQuit"));

        builder.setPositiveButton(getLocalizedString("MSG_Button_Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick Yes");
            	finish();
            }
        });

        builder.setNegativeButton(getLocalizedString("MSG_Button_No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick No");
        }
        });

        final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

	/**
	 * Tests build properties for emulator markers; one matching marker is enough for true.
	 */
	public boolean isRunningOnEmulator() {
	    return Build.FINGERPRINT.startsWith("generic")
	    		|| Build.FINGERPRINT.startsWith("unknown")
	    		|| Build.MODEL.contains("google_sdk")
	            || Build.MODEL.contains("Emulator")
	            || Build.MODEL.contains("Android SDK built for x86")
	            || Build.MANUFACTURER.contains("Genymotion")
	            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
	            || "google_sdk".equals(Build.PRODUCT)
	            || Build.PRODUCT.contains("vbox86p")
	            || Build.DEVICE.contains("vbox86p")
	            || Build.HARDWARE.contains("vbox86");
	}

  	/**
  	 * Asks whether the signed-in user is still the one at the device. Quit logs out, frees engine
  	 * memory, re-initializes the engine at 1024 by 768 and goes straight to the login screen by
  	 * setting both screen fields and calling configureLoginScreen, so no leave method of the
  	 * previous screen runs. Continue only closes the dialog.
  	 */
  	private Dialog createStillYouDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createStillYouDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

	  	builder.setMessage(WelraNorLibrary.QWelraNorGetUserActualName() + "\n\n" + getLocalizedString("MSG_Message_SureWantToContinue"));

		builder.setNegativeButton(getLocalizedString("MSG_Menu_File_Quit"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick Yes");
                    WelraNorLibrary.QWelraNorWeShouldLogout();
                    WelraNorLibrary.QWelraNorMemoryFree();
                    
                    WelraNorLibrary.QWelraNorDoInitialize( 1024, 768 );
                    currentActivity = ActiveScreen.LOGIN;
                    nextActivity = ActiveScreen.LOGIN;
                    configureLoginScreen();
                }
            });

          builder.setPositiveButton(getLocalizedString("MSG_Dialog_Button_Continue"), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick No");
              }
          });
          
	    final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

  	/**
  	 * Engine strings arrive as bytes and are decoded in the device locale's encoding through
  	 * convertToUnicode.
  	 */
  	String getLocalizedString(String localKey)
	{
	    return convertToUnicode(WelraNorLibrary.QWelraNorGetLocalizedString(localKey), localWelraNorLocaleIndex, true);
	}

	String getSupportEmailString(String source) {
		String path = WelraNorLibrary.QWelraNorGetSupportEmailString(source);
		WelraNorLibrary.QWelraNorWriteLog(1, path);
		return path;
	}

	String getLocalizedString1(String source, String parameter1) {
		return convertToUnicode(WelraNorLibrary.QWelraNorGetLocalizedString1(source, parameter1), localWelraNorLocaleIndex, true);
	}

	String getLocalizedString2(String source, String parameter1, String parameter2) {
		return convertToUnicode(WelraNorLibrary.QWelraNorGetLocalizedString2(source, parameter1, parameter2), localWelraNorLocaleIndex, true);
	}

	/**
	 * Decodes engine bytes as UTF-8 when allowUnicode is set and the engine's use_unicode value is
	 * 1, otherwise with the code page at localeIndex in WelraNorLibrary.codePages; locale index 3
	 * with use_unicode 0 uses codePages[3]. If that decoding fails, the platform default decoding
	 * made first is returned; null bytes give null.
	 */
	public String convertToUnicode(byte[] bytes, int localeIndex, boolean allowUnicode) {
		if (bytes == null) {
			return null;
		}
		String encoding = "UTF-8";
		String result = new String(bytes);
		// Fall back to the locale's code page unless unicode is enabled
		if (!allowUnicode || WelraNorLibrary.QWelraNorGetIntValue("use_unicode") != 1L) {
			encoding = WelraNorLibrary.codePages[localeIndex];
		}
		try {
			result = new String(bytes, encoding);
		} catch (Exception e) {
			WelraNorLibrary.QWelraNorWriteLog(0, "convertToUnicode STRING FAILED to convert string from " + encoding);
		}
		return result;
	}
	
	/**
	 * Refreshes the login screen's texts and image from the engine. Every view is looked up and
	 * checked for null, since this is also called from the server dialog and from renderTask, when
	 * the login layout may not be the one shown.
	 */
	private void updateLoginScreen() {
		WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen");
		WelraNorLibrary.QWelraNorGetServerSaved();
		int server = WelraNorLibrary.QWelraNorGetRecordsServer();
		
		ImageView image = (ImageView)findViewById(R.id.loginImage);
		if (image == null) {
			WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen username loginImage was null.");
		} else {
			// Records server 6 gets its own login image; every other server uses the default one.
			switch (server) {
				case 6:
					image.setImageResource(R.drawable.login_mone);
					break;
				default:
					image.setImageResource(R.drawable.login);
			}
		}

		EditText view = (EditText)findViewById(R.id.userName);
		if (view != null) {
			view.setHint(getLocalizedString("MSG_MessageStudentLoginID"));
		} else {
			WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen username EditText was null.");
		}

		view = (EditText)findViewById(R.id.password);
		if (view != null) {
			view.setHint(getLocalizedString("MSG_CMS_StudentPassword"));
		} else {
			WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen password EditText was null.");
		}

		Button button = (Button)findViewById(R.id.loginButton);
		// Offline, the login button carries the study-offline text instead of the sign-in text.
		long workOffLine = WelraNorLibrary.QWelraNorGetWorkOffLine();
		if (workOffLine == 0) {
			if (button != null) {
				button.setText(getLocalizedString("MSG_SignInButton"));
			} else {
				WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen loginbutton EditText was null.");
			}
		} else {
			if (button != null) {
				button.setText(getLocalizedString("MSG_Message_StudyOffline"));
			} else {
				WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen loginbutton EditText was null.");
			}
		}

		TextView textView = (TextView)findViewById(R.id.serverInfo);
		if (textView != null) {
			textView.setText(convertToUnicode(WelraNorLibrary.QWelraNorGetServer(WelraNorLibrary.QWelraNorGetServerSaved()),localWelraNorLocaleIndex,true));
		}

		textView = (TextView)findViewById(R.id.languageInfo);
		if (textView != null) {
			textView.setText(convertToUnicode(WelraNorLibrary.QWelraNorGetLanguage(WelraNorLibrary.QWelraNorGetLanguageSaved()),localWelraNorLocaleIndex,true));
		}
	}

	private void leaveLoginScreen() {
		WelraNorLibrary.QWelraNorWriteLog(4, "leaveLoginScreen");
	}

	/**
	 * Deletes the selected product folder with DeleteRecursive, which also removes its private
	 * media copies.
	 */
	private void deleteCurrentCourse() {
		if (selectedProductPathString != null) {
			File productDirectory = new File(selectedProductPathString);
			WelraNorLibrary.QWelraNorWriteLog(4, "deleteCurrentCourse Remove " + productDirectory.toString());
			DeleteRecursive(productDirectory);
		}
	}

	/**
	 * Builds the download, update or uninstall choice for selectedIndex. Download and update
	 * buttons appear only when online and the product size in bytes is below the free space, e.g.
	 * 300 MB needed with 2 GB free. When the course adapter is missing, the select screen is
	 * configured again to recreate it.
	 */
	private Dialog createDownloadDialog() {
		int mustDownload;
		long total;
		long progress;
		
		if (courseGalleryAdapter != null) {
			mustDownload = courseGalleryAdapter.getMustDownload();
		} else {
			Log.e("createDownloadDialog", "Caught NullPointerException() courseGalleryAdapter was NULL");
			configureSelectScreen();
			if (courseGalleryAdapter != null) {
				Log.e("createDownloadDialog", "Caught NullPointerException() Successfully recreated courseGalleryAdapter");
				mustDownload = courseGalleryAdapter.getMustDownload();
			} else {
				Log.e("createDownloadDialog","Caught NullPointerException() Defaulted mustDownload to 1");
				mustDownload = 1;
			}
		}
		progress = 0;
		final boolean offline = WelraNorLibrary.QWelraNorGetWorkOffLine() != 0;
		findLocalWelraNorDirectory(-2);
		final long bytesFree = calculateFreeSpace(localWelraNorDirectory);
		String freeSpace = calculateSpaceDescription(bytesFree);

		final double bytesUsed = WelraNorLibrary.QWelraNorGetProductSizeInBytes(selectedIndex);
		total = (long) bytesUsed;
		String productSize = calculateSpaceDescription(total);

		String productName = WelraNorLibrary.QWelraNorGetProductName(selectedIndex);
		String message = getLocalizedString2("MSG_Message_SpaceRequiredFree", productSize, freeSpace);

		WelraNorLibrary.QWelraNorWriteLog(5, "createDownloadDialog " + selectedIndex + " " + productName + " " + productSize + " " + freeSpace);

		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(WelraNorLibrary.QWelraNorGetProductName(selectedIndex) + ".");
		builder.setMessage(message);
		builder.setCancelable(true);

		// downloadTotal is set and downloadProgress zeroed here, so the progress bar has a total
		// before the first bytes arrive.
		if (!offline && (bytesUsed < bytesFree)) {
			WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", total);
			WelraNorLibrary.QWelraNorSetIntValue("downloadProgress",
					progress);
			// Code 1 offers Download and code 6 offers Update; both keep the device awake and try
			// a peer download before the engine download cycle. Code 7 replaces the message with
			// the not-started text and offers no button; any other code offers Update through the
			// engine alone.
			if (mustDownload == 1) {
				builder.setPositiveButton(
						getLocalizedString("MSG_Button_Download"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WelraNorLibrary
								.QWelraNorWriteLog(4,
										"createDownloadDialog.onClick SLEEP Download");
								preventDeviceSleep();

								if (!startPeerDownload()) {
									startBackgroundCycle(NativeState.DOWNLOAD);
								}
							}
						});
			} else if ((mustDownload == 6)
					&& (WelraNorLibrary.QWelraNorGetWorkOffLine() == 0)) {
				builder.setPositiveButton(
						getLocalizedString("MSG_Button_UpDate"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WelraNorLibrary
								.QWelraNorWriteLog(4,
										"createDownloadDialog.onClick SLEEP Download");
								preventDeviceSleep();
								if (!startPeerDownload()) {
									startBackgroundCycle(NativeState.DOWNLOAD);
								}
							}
						});
			} else if (mustDownload == 7) {
				builder.setMessage(getLocalizedString("MSG_StudentNotBeginYet"));
			} else {
				builder.setPositiveButton(
						getLocalizedString("MSG_Button_UpDate"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								WelraNorLibrary
								.QWelraNorWriteLog(4,
										"createDownloadDialog.onClick SLEEP Download");
								preventDeviceSleep();
								startBackgroundCycle(NativeState.DOWNLOAD);
							}
						});
			}
		}

		// Uninstall is offered for codes other than 1 and 7 when the product number is below 100;
		// it deletes the folder under the install spinner and refreshes the tiles.
		if ((mustDownload != 1)
				&& (mustDownload != 7)
				&& (WelraNorLibrary.QWelraNorGetProductNumber(selectedIndex) < 100)) {
			builder.setNeutralButton(
					getLocalizedString("MSG_Button_Uninstall"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showDialog(DIALOG_INSTALL_ID);
							deleteCurrentCourse();
							removeDialog(DIALOG_INSTALL_ID);
							updateSelectScreen();
						}
					});
		}

		// Cancel releases the wake lock that a download button may have taken.
		builder.setNegativeButton(getLocalizedString("MSG_Button_Cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						WelraNorLibrary
						.QWelraNorWriteLog(4,
								"createDownloadDialog.onClick Cancel");
						allowDeviceSleep();
					}
				});

		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	/**
	 * Shows the course and unit galleries. The broadcast client starts first so course tiles can
	 * ask it about peer copies; the engine's saved product becomes the selection, and
	 * updateSelectScreen brings both galleries in line with it.
	 */
	private void configureSelectScreen() {
		WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-100");

		setContentView(R.layout.selectview);
		WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-101");

		startBroadcastClient();
		WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-102");

		selectedIndex = WelraNorLibrary.QWelraNorGetProductSaved();
		WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-103");

		selectedProductPathString = WelraNorLibrary
		.QWelraNorGetProductPath(selectedIndex);
		WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-104");

		selectedUnit = 0;

		courseGallery = (Gallery) findViewById(R.id.courseGallery);
		courseGalleryAdapter = new CourseGalleryAdapter(this.getApplicationContext(), 0);
		courseGallery.setAdapter(courseGalleryAdapter);
		courseGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long inId) {
				// Taps are ignored while the engine updates its installed products list; while a
				// download progress dialog is up, a tap only brings it back.
				if (WelraNorLibrary.QWelraNorGetUpdatingInstalledProducts() == 0) {
					WelraNorLibrary
					.QWelraNorWriteLog(4,
							"courseGallery.onItemClick " + position + " id " + inId);

					analyzeViewTree(findViewById(R.id.selectViewArea), 0);

					if (progressDialog == null) {
						selectedIndex = position;
						selectedProductPathString = WelraNorLibrary
						.QWelraNorGetProductPath(selectedIndex);
						updateSelectScreen();

						// A tap opens the download dialog only for codes 1 and 6; removing it
						// first rebuilds it for the new selection.
						if (courseGalleryAdapter.getMustDownload() == 1 || 
								courseGalleryAdapter.getMustDownload() == 6) {
							removeDialog(DIALOG_DOWNLOAD_ID);
							showDialog(DIALOG_DOWNLOAD_ID);

						}
					} else {
						showDialog(DIALOG_PROGRESS_ID);
					}
				}else{
					Log.e("IgnorePress","Did not respond to click because the Installed Products list was being updated.");
				}
			}
		});

		courseGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				if (WelraNorLibrary.QWelraNorGetUpdatingInstalledProducts() == 0) {
					WelraNorLibrary.QWelraNorWriteLog(4,"courseGallery.onItemLongClick " + position + " id " + id);
					
					if (progressDialog == null) {
						selectedIndex = position;
						selectedProductPathString = WelraNorLibrary.QWelraNorGetProductPath(selectedIndex);
						updateSelectScreen();

						// A long press opens the dialog for any product that is not locked, which
						// is how uninstall is reached.
						if (!courseGalleryAdapter.getIsLocked(selectedIndex)) {
							removeDialog(DIALOG_DOWNLOAD_ID);
							showDialog(DIALOG_DOWNLOAD_ID);
						}
					} else {
						showDialog(DIALOG_PROGRESS_ID);
					}
				}else{
					Log.d("IgnorePress","Did not respond to long click because the Installed Products list was being updated.");
				}
				return true;
			}
		});

		unitGallery = (Gallery) findViewById(R.id.unitGallery);
		unitGalleryAdapter = new UnitGalleryAdapter(this.getApplicationContext(), false);
		unitGallery.setAdapter(unitGalleryAdapter);

		unitGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long inId) {
				WelraNorLibrary.QWelraNorWriteLog(4, "unitGallery.onItemClick " + position);
				
				analyzeViewTree(findViewById(R.id.selectViewArea), 0);

				// A unit starts the engine's SELECT cycle only when both the course and the unit
				// are active; renderTask moves to the present screen once that cycle ends.
				if (courseGalleryAdapter.getIsActive() && unitGalleryAdapter.getIsActive(position)) {
					selectedUnit = position;					
					// Cancelling the pending long press keeps this touch from also counting as a
					// long click.
					unitGallery.cancelLongPress();
					startBackgroundCycle(NativeState.SELECT);
				} else if (progressDialog != null) {
					showDialog(DIALOG_PROGRESS_ID);
				}
			}
		});

		Button button = (Button) findViewById(R.id.infoButton);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				WelraNorLibrary.QWelraNorWriteLog(4,"infoButton.onClick");
				showDialog(DIALOG_INFO_ID);
			}
		});

		analyzeViewTree(findViewById(R.id.selectViewArea), 0);
		scaleViewTree(findViewById(R.id.selectViewArea), -1.0f);
		analyzeViewTree(findViewById(R.id.selectViewArea), 0);
		
		updateSelectScreen();
	}

	/**
	 * Brings the galleries in line with selectedIndex: refreshes the offline state, clears the
	 * engine quit flag and releases the wake lock, then clamps an out-of-range index to 0, saves
	 * the selection through the course adapter and loads that course's units. Before the galleries
	 * exist it stops after clearing the quit flag.
	 */
	private void updateSelectScreen() {

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-1");
		WelraNorLibrary.QWelraNorSetWorkOffLine(testWorkOffLine());
		WelraNorLibrary.QWelraNorSetQuitFlag(0);
		if ((courseGalleryAdapter == null) || (unitGalleryAdapter == null)
				|| (unitGallery == null)) {
			WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-7");
			return;
		}

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-2");

		allowDeviceSleep();

		if ((selectedIndex < 0)
				|| (selectedIndex > WelraNorLibrary.QWelraNorGetProductCount() - 1)) {
			WelraNorLibrary.QWelraNorWriteLog(5,
					"updateSelectScreen: index out of range, reset to 0");
			selectedIndex = 0;
		}
		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-2");
		courseGalleryAdapter.setCurrentSelection(selectedIndex);

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-3");
		courseGallery.setSelection(selectedIndex);

		int currentCourse = courseGalleryAdapter.getCurrentCourse();

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-4 "
				+ currentCourse);
		unitGalleryAdapter.setCurrentSelection(currentCourse, courseGalleryAdapter.getIsActive());

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-5");
		unitGallery.setSelection(unitGalleryAdapter.getInitialSelection());

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-6");
		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-7");
	}

	/**
	 * Stops the broadcast client and any engine cycle, deletes the temporary welranor.wav, and
	 * drops the progress dialog and the download total.
	 */
	private void leaveSelectScreen() {
		WelraNorLibrary.QWelraNorWriteLog(4, "leaveSelectScreen");
		stopBroadcastClient();
		stopBackgroundCycle();
		
		/* Remove the transient audio file. */
		findLocalWelraNorDirectory(-2);
		File temporaryAudioFile = new File(localWelraNorDirectory, "welranor.wav");
		
		if (temporaryAudioFile.canRead()) {
			WelraNorLibrary.QWelraNorWriteLog(1, "welranor.wav[" + temporaryAudioFile.length() + "] - deleted");
			temporaryAudioFile.delete();
		}
		
		allowDeviceSleep();
		removeDialog(DIALOG_PROGRESS_ID);
		progressDialog = null;
		WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0L);

	}

	/**
	 * Width in pixels of text at the scaled paint size, rounded to the nearest pixel; null text
	 * measures 0. With style bit 2 the text is measured with a trailing "." added.
	 */
	public int getStringWidth(String text, float scale, int style, Paint paint) {
		if (text == null)
			return 0;
		setupPaint(scale, style, paint);
		if ((style & 2) != 0)
			text = text + ".";
		return (int) (paint.measureText(text) + 0.5f);
	}

	/**
	 * Multiplies the paint's current text size, so it expects a freshly reset paint: the default
	 * 12 px size with scale 1.5 gives 18 px.
	 */
	public void setupPaint(float scale, int style, Paint paint) {
		paint.setTextSize((scale * paint.getTextSize()));
		// style bits: 1 bold, 2 italic, 4 underline
		if ((style & 1) != 0)
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		if ((style & 2) != 0)
			paint.setTextSkewX(-0.25f);
		if ((style & 4) != 0)
			paint.setUnderlineText(true);
	}

	/**
	 * Starts one engine thread for newState, one priority step below the caller, and the
	 * renderTask polling chain. A call while a thread exists is only logged, so a new phase cannot
	 * start until renderTask has cleared the previous one. Removing renderTask before posting
	 * keeps a single polling chain.
	 */
	void startBackgroundCycle(NativeState newState) {
		
		if (nativeCodeLoopRunnable == null) {
			nativeCodeRunPhase = newState;
			// Clears the previous login result, so a phase that sets none leaves 0.
			nativeCodeResult = 0;
			nativeCodeLoopRunnable = new WelraNorControllableThread(
					Thread.currentThread().getPriority() - 1, // leave main thread some processing time
					new NativeCodeLoopRunnable(), "NativeCode");
			nativeCodeLoopRunnable.start();
			
			nextCycleTime = System.currentTimeMillis();
			cycleHandler.removeCallbacks(renderTask);
			WelraNorLibrary.QWelraNorWriteLog(4, "startBackgroundCycle cycleTask " + nextCycleTime);
			cycleHandler.post(renderTask);

		} else {
			if (nativeCodeLoopRunnable.isRunning() == true) {
				WelraNorLibrary.QWelraNorWriteLog(4, "startBackgroundCycle already running in state "
						+ nativeCodeRunPhase.toString());
			} else {
				WelraNorLibrary.QWelraNorWriteLog(4, "startBackgroundCycle not running");
			}
		}
	}

	/**
	 * Asks the engine thread to stop and cancels any pending renderTask, so no end-of-cycle
	 * routing runs for that cycle.
	 */
	void stopBackgroundCycle() {
		if (nativeCodeLoopRunnable != null) {
			nativeCodeLoopRunnable.stop();
			nativeCodeLoopRunnable = null;
		}
		
		if (nextCycleTime != 0) {
			WelraNorLibrary.QWelraNorWriteLog(4, "stopBackgroundCycle cycleTask");
			cycleHandler.removeCallbacks(renderTask);
			nextCycleTime = 0;
		}
	}

	private void startPeerToPeerClient(){
		if (peerToPeerClient == null) {
			peerToPeerClient = new WelraNorClient();
			peerToPeerClient.welraNorActivity = this;
		}
	}
	
	private void stopPeerToPeerClient(){
		if (peerToPeerClient != null) {
			peerToPeerClient.stop();
			peerToPeerClient = null;
		}
	}
	
	/**
	 * True when the broadcast client knows a peer offering a product named like this product's
	 * folder; false without a client or a product path.
	 */
	boolean canPeerDownload( int courseIndex) {
		if (broadcastClient == null){
			return false;
		}
		String productPath = WelraNorLibrary.QWelraNorGetProductPath(courseIndex);
		String bestServer = null;
		if (productPath != null){
			File productLocation = new File(productPath);
			String productName = productLocation.getName();
			bestServer = broadcastClient.getBestServerForProduct(productName);
		}
		return (bestServer != null);
	}
	
	/**
	 * Starts a peer download of the selected product when a peer offers it, and returns false
	 * otherwise so the caller uses the engine download. It expects the broadcast client to exist.
	 * The folder name must end in eight characters whose first three are digits: a name ending in
	 * 12345678 gives product ID 123. The last eight characters are cut from
	 * selectedProductPathString, which keeps the shortened value afterwards, and the download
	 * comes from the peer on port 8080, the port startServer uses.
	 */
	boolean startPeerDownload() {
		// See if we have a server that has this product.
		File productLocation = new File(selectedProductPathString);
		String productName = productLocation.getName();
		String bestServer = broadcastClient.getBestServerForProduct(productName);
		if (bestServer != null) {
			// Reset the download progress
			long total = (long) WelraNorLibrary.QWelraNorGetProductSizeInBytes( selectedIndex );
			WelraNorLibrary.QWelraNorSetIntValue("downloadTotal",total);
			WelraNorLibrary.QWelraNorSetIntValue("downloadProgress",0L);
			// Throw up the please wait dialog
			showDialog(DIALOG_PROGRESS_ID);
			// Strip the last 8 characters from the product path
			selectedProductPathString = selectedProductPathString.substring(0, selectedProductPathString.length() - 8);
			// Create the client
			startPeerToPeerClient();
			// And download from it i.e. server.peer:8080/content/productName
			String serverAddress = "http://" + bestServer + ":8080/content/";
			Log.d("CertP2P","theProductName: " + productName.substring(productName.length() - 8, productName.length() - 5));
			int theProductID = Integer.valueOf(productName.substring(productName.length() - 8, productName.length() - 5));

			// A virtual module is downloaded as the list of products that make up the course.
			if (WelraNorLibrary.QWelraNorIsProductAVirtualModule(theProductID) == 1){
				String productNames = WelraNorLibrary.QWelraNorGetProductsThatMakeUpCertCourse(theProductID);	
				peerToPeerClient.startDownload(serverAddress, selectedProductPathString, productNames);
				
			} else{
				peerToPeerClient.startDownload(serverAddress, selectedProductPathString, productName.substring(productName.length() - 8, productName.length() - 5));
			}
			return true;
		}
		// Didn't have a download.
		return false;
	}



    /**
     * Builds the presentation screen: extracts the bundled files if the speech model is missing,
     * sets up speech from the engine's flag, adds the drawing widget sized to the scaled present
     * area, and starts the PRESENT cycle.
     */
    private void configurePresentScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "configurePresentScreen");

        File soundFile = new File(localWelraNorDirectory, "techm/sr/enu_16k_p_1_a.mod");
        if( !soundFile.canRead() )
        {
            extractPayload();
        }

        switch( WelraNorLibrary.QWelraNorIsSpeechRecognitionEnabled() )
        {
            case -1:
                // Never been initialized
                WelraNorLibrary.QWelraNorSetSpeechRecognitionEnabled(false);
                break;
            case 0:
                // OK Never been enabled
                break;
            case 1:
                // Enabled
                activateSpeechRecognition();
                break;
        }

        setContentView(R.layout.presentview);


        RelativeLayout presentArea  = (RelativeLayout) findViewById(R.id.presentArea);
        TextureVideoView videoView  = (TextureVideoView) findViewById(R.id.videoView);

        analyzeViewTree(findViewById(R.id.presentViewArea), 0);
        scaleViewTree(findViewById(R.id.presentViewArea), -1.0f);

        // Read after scaleViewTree, so the widget gets the scaled pixel size.
        ViewGroup.LayoutParams layoutParams = presentArea.getLayoutParams();
        welraNorWidget = new WelraNorWidgetAd(this, videoView, layoutParams.width, layoutParams.height);

        presentArea.addView(welraNorWidget);

        analyzeViewTree(findViewById(R.id.presentViewArea), 0);

        startBackgroundCycle(NativeState.PRESENT);
        WelraNorLibrary.QWelraNorWriteLog(4, "BLACK_SCREEN 5");
        
        // Cleared after the loop starts, because the loop spins while paused; a pause left over
        // from an earlier prompt would otherwise hold the new presentation.
        if( paused )
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "BLACK_SCREEN 6");
            paused = false;
        }

    }


    /**
     * Must run only while the present screen is configured, because welraNorWidget is null
     * afterwards. The widget is paused before audio capture and the native loop stop.
     */
    private void leavePresentScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "leavePresentScreen");

        welraNorWidget.onPause();
        welraNorWidget = null;

        stopAudioCapture();
        stopBackgroundCycle();


        WelraNorLibrary.QWelraNorWriteLog(4, "leavePresentScreen native thread terminated");
    }


    /**
     * Resets the screen fields to UNUSED with STARTUP next and maps the device language to the
     * engine's locale tag, code and index, with English kept for languages not listed. It then
     * clears pending engine prompts and removes the managed dialogs with ids below DIALOG_LAST_ID.
     */
    void setDefaultState()
    {
        currentActivity = ActiveScreen.UNUSED;
        nextActivity    = ActiveScreen.STARTUP;

        Locale systemLocale = getResources().getConfiguration().locale;
        
        String languageCode = systemLocale.getLanguage();

        
        // default values
        localWelraNorLocale        = "eng";
        localWelraNorLocaleCode    = 1033;
        localWelraNorLocaleIndex   = 0;
        
        if( languageCode.compareToIgnoreCase("fr") == 0 )
        {
            // French
            
            localWelraNorLocale        = "fra";
            localWelraNorLocaleCode    = 1036;
            localWelraNorLocaleIndex   = 1;
        }
        else
        if( languageCode.compareToIgnoreCase("it") == 0 )
        {
            // Italian
            
            localWelraNorLocale        = "itl";
            localWelraNorLocaleCode    = 1040;
            localWelraNorLocaleIndex   = 2;
        }
        else
        if( languageCode.compareToIgnoreCase("ja") == 0 )
        {
            // Japanese
        
            localWelraNorLocale        = "jpn";
            localWelraNorLocaleCode    = 1041;
            localWelraNorLocaleIndex   = 3;
        }
        else
        if( languageCode.compareToIgnoreCase("ko") == 0 )
        {
            // Korean
        
            localWelraNorLocale        = "kor";
            localWelraNorLocaleCode    = 1042;
            localWelraNorLocaleIndex   = 4;
        }
        else
        if( languageCode.compareToIgnoreCase("zh") == 0 )
        {
            // zh_CN, zh_HK, a bare zh and other variants get index 10 and code 2052; zh_TW gets
            // index 5 and code 1028. zh_HK takes the tag "man" together with index 10 and code
            // 2052.
            String china = Locale.CHINA.toString();
            String taiwan = Locale.TAIWAN.toString();
            String fullCode = systemLocale.toString();
            if( fullCode.startsWith("zh_CN") )
            {
                // Chinese - Mainland China
                localWelraNorLocale        = "mas";
                localWelraNorLocaleCode    = 2052;
                localWelraNorLocaleIndex   = 10;
            }
            else
            if( fullCode.startsWith("zh_TW") )
            {
                // Chinese - Taiwan
                localWelraNorLocale        = "man";
                localWelraNorLocaleCode    = 1028;
                localWelraNorLocaleIndex   = 5;
            }
            else
            if( fullCode.startsWith("zh_HK") )
            {
                // Chinese - Hong Kong
                localWelraNorLocale        = "man";
                localWelraNorLocaleCode    = 2052;
                localWelraNorLocaleIndex   = 10;
            }
            else            
            if( fullCode.equalsIgnoreCase(china) )
            {
                // Chinese China
            
                localWelraNorLocale        = "mas";
                localWelraNorLocaleCode    = 2052;
                localWelraNorLocaleIndex   = 10;
            }   
            else 
            if( fullCode.equalsIgnoreCase(taiwan) )
            {
                // Chinese TAIWAN
            
                localWelraNorLocale        = "man";
                localWelraNorLocaleCode    = 1028;
                localWelraNorLocaleIndex   = 5;
            }   
            else
            {
                localWelraNorLocale        = "mas";
                localWelraNorLocaleCode    = 2052;
                localWelraNorLocaleIndex   = 10;
            }

                    
        }
        else
        if( languageCode.compareToIgnoreCase("pt") == 0 )
        {
            // Portuguese Brazil or Portugal

            String fullCode = systemLocale.toString();

            // Brazil and Portugal share index 6 and differ only in tag and code; other Portuguese
            // locales take Portugal's values.
            if( fullCode.equalsIgnoreCase("pt_BR") )
            {
                // Portuguese Brazil

                localWelraNorLocale = "bra";
                localWelraNorLocaleCode = 1046;
                localWelraNorLocaleIndex = 6;
            }
            else
            if( fullCode.equalsIgnoreCase("pt_PT") )
            {
                // Portuguese Portugal

                localWelraNorLocale        = "prt";
                localWelraNorLocaleCode    = 2070;
                localWelraNorLocaleIndex   = 6;
            }
            else
            {
                // Portuguese or unknown

                localWelraNorLocale        = "prt";
                localWelraNorLocaleCode    = 2070;
                localWelraNorLocaleIndex   = 6;
            }

        }
        else
        if( languageCode.compareToIgnoreCase("es") == 0 )
        {
            // Spanish

            localWelraNorLocale        = "spn";
            localWelraNorLocaleCode    = 1034;
            localWelraNorLocaleIndex   = 7;
        }
        else
        if( languageCode.compareToIgnoreCase("th") == 0 )
        {
            // Thai

            localWelraNorLocale        = "tai";
            localWelraNorLocaleCode    = 1054;
            localWelraNorLocaleIndex   = 8;
        }
        else
        if( languageCode.compareToIgnoreCase("tr") == 0 )
        {
            // Turkish

            localWelraNorLocale        = "tur";
            localWelraNorLocaleCode    = 1055;
            localWelraNorLocaleIndex   = 9;
        }
        else
        if( languageCode.compareToIgnoreCase("ar") == 0 )
        {
            // Arabic

            localWelraNorLocale        = "arb";
            localWelraNorLocaleCode    = 1025;
            localWelraNorLocaleIndex   = 12;
        }
        else
        if( languageCode.compareToIgnoreCase("ms") == 0 )
        {
            // Malay

            localWelraNorLocale        = "mal";
            localWelraNorLocaleCode    = 1086;
            localWelraNorLocaleIndex   = 13;
        }
        else
        if( languageCode.compareToIgnoreCase("in") == 0 )
        {
            // Indonesian
            
            localWelraNorLocale        = "ind";
            // Java reports Indonesian under the legacy language code "in", which is why that code
            // is tested here.
            localWelraNorLocaleCode    = 1057;
            localWelraNorLocaleIndex   = 14;
        }
        else
        if( languageCode.compareToIgnoreCase("cs") == 0 )
        {
            // Czech

            localWelraNorLocale        = "czh";
            localWelraNorLocaleCode    = 1029;
            localWelraNorLocaleIndex   = 15;
        }
        else
        if( languageCode.compareToIgnoreCase("sk") == 0 )
        {
            // Slovak

            localWelraNorLocale        = "svk";
            localWelraNorLocaleCode    = 1051;
            localWelraNorLocaleIndex   = 16;
        }
        else
        if( languageCode.compareToIgnoreCase("ro") == 0 )
        {
            // Romanian

            localWelraNorLocale        = "rou";
            localWelraNorLocaleCode    = 1048;
            localWelraNorLocaleIndex   = 18;
        }
        else
        if( languageCode.compareToIgnoreCase("hu") == 0 )
        {
            // Hungarian

            localWelraNorLocale        = "hun";
            localWelraNorLocaleCode    = 1038;
            localWelraNorLocaleIndex   = 19;
        }
        else
        if( languageCode.compareToIgnoreCase("hi") == 0 )
        {
            // Hindi

            localWelraNorLocale        = "hin";
            localWelraNorLocaleCode    = 1081;
            localWelraNorLocaleIndex   = 20;
        }
        else
        if( languageCode.compareToIgnoreCase("pa") == 0 )
        {
            // Punjabi

            localWelraNorLocale        = "pun";
            localWelraNorLocaleCode    = 1094;
            localWelraNorLocaleIndex   = 21;
        }
        else
        if( languageCode.compareToIgnoreCase("ru") == 0 )
        {
            // Russian

            localWelraNorLocale        = "rus";
            localWelraNorLocaleCode    = 1049;
            localWelraNorLocaleIndex   = 22;
        }
        else
        if( languageCode.compareToIgnoreCase("kk") == 0 )
        {
            // Kazakh

            localWelraNorLocale        = "kas";
            localWelraNorLocaleCode    = 1087;
            localWelraNorLocaleIndex   = 23;
        }


        WelraNorLibrary.QWelraNorWriteLog(4, "setDefaultState " + nextActivity.toString() +
                " LANGUAGE " + systemLocale.getLanguage() + " country " + systemLocale.getCountry() + " locale " + systemLocale.toString() +
                " string " + localWelraNorLocale + " index " + localWelraNorLocaleIndex);


        // Clearing these keeps renderTask from showing a prompt or tutor message left from before
        // the reset.
        WelraNorLibrary.QWelraNorSetStringValue("dialogPrompt", "");
        WelraNorLibrary.QWelraNorSetStringValue("tutorMessageDetail", "");

        for( int i=0; i<DIALOG_LAST_ID; ++i )
        {
            removeDialog(i);
        }
    }


    /**
     * Stores the screen name and the engine's serialized state; nothing is stored before a screen
     * has been set.
     */
    void saveStateInBundle(Bundle savedState)
    {
        if( savedState != null && currentActivity != null )
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "saveStateInBundle: currentActivity=" + currentActivity.toString());
            savedState.putString("currentActivity", currentActivity.toString());
            
            String nativeState = WelraNorLibrary.QWelraNorSaveState();
            WelraNorLibrary.QWelraNorWriteLog(4, "saveStateInBundle: nativeState=" + nativeState);
            savedState.putString("nativeState", nativeState);
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "saveStateInBundle: no savedState");
        }
    }


    /**
     * Restores only the engine state; the screen always restarts from STARTUP, whatever screen was
     * saved.
     */
    void restoreStateFromBundle(Bundle savedState)
    {
        if( savedState != null )
        {
            currentActivity = ActiveScreen.UNUSED;
            nextActivity    = ActiveScreen.STARTUP;
            WelraNorLibrary.QWelraNorWriteLog(4, "restoreStateFromBundle: nextActivity=" + currentActivity.toString());

            String nativeState = savedState.getString("nativeState");
            WelraNorLibrary.QWelraNorWriteLog(4, "restoreStateFromBundle: nativeState=" + nativeState);
            
            WelraNorLibrary.QWelraNorRestoreState(nativeState);
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "restoreStateFromBundle: no savedState");
        }
    }


    /**
     * Changes the screen from currentActivity to nextActivity: the old screen's leave method, then
     * the new screen's configure method; asking for the current screen again does nothing. From
     * UNUSED the teardown calls setDefaultState, which sets nextActivity back to STARTUP, so every
     * transition out of UNUSED lands on the startup screen. QUITTING has no configure step.
     */
    void configureScreenState()
    {
        if(currentActivity!=ActiveScreen.UNUSED && currentActivity==nextActivity)
        {
            return;
        }

        if( currentActivity == null )
        {
            setDefaultState();
        }
        
        WelraNorLibrary.QWelraNorWriteLog(4, "configureScreenState: from " + currentActivity.toString() + " to " + nextActivity.toString());

        // Tear down the ending screen
        switch( currentActivity )
        {
            case STARTUP:
                leaveStartupScreen();
                break;
            case LOGIN:
                leaveLoginScreen();
                break;
            case SELECT:
                leaveSelectScreen();
                break;
            case PRESENT:
                leavePresentScreen();
                break;
            default:
                setDefaultState();
                break;
        }
        
        
        if( nextActivity == ActiveScreen.LOGIN )
        {
            // The engine is re-initialized each time the login screen is entered.
            WelraNorLibrary.QWelraNorReInit();
        }


        currentActivity = nextActivity;


        // Fire up the Starting screen
        switch( currentActivity )
        {
            case STARTUP:
                configureStartupScreen();
                break;
            case LOGIN:
                configureLoginScreen();
                break;
                case SELECT:
                configureSelectScreen();
                break;
            case PRESENT:
                configurePresentScreen();
                break;
            default:
                break;
        }
    }
    
    
    /**
     * Shuts down in order: stop capture, tell any HTTP download to stop, leave the current screen
     * through QUITTING, close the recognizer, stop the peer client, servers and broadcast client,
     * free and check engine memory, then end the process.
     */
    void terminateEverything()
    {
        paused = false;
                
        stopAudioCapture();

        if( downloadFileTask != null )
        {
            downloadFileTask.setDownloadTerminateCurrent();
        }
        
        nextActivity = ActiveScreen.QUITTING;
        configureScreenState();


        if( ASR != null )
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "terminateEverything closing ASR");
            ASR.closeAsr();
            ASR = null;
        }

        stopPeerToPeerClient();
        stopServer();
        stopBroadcastServer();
        stopBroadcastClient();


        WelraNorLibrary.QWelraNorMemoryFree();
        WelraNorLibrary.QWelraNorMemoryCheck();


        System.exit(0);
    }


    
    /**
     * Builds each managed dialog the first time its id is shown; Android caches it until
     * removeDialog. Ids without a case return null, so nothing is shown for them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "onCreateDialog: " + id);
        
        switch( id )
        {
            case DIALOG_PAYLOAD_ID:
                return createPayloadDialog();
            case DIALOG_INSTALL_ID:
                return createInstallDialog();
            case DIALOG_WRONG_SYSTEM_DATE:
                return createWrongDateDialog();
            case DIALOG_SERVER_ID:
                return createServerDialog();
            case DIALOG_INFO_ID:
                return createInfoDialog();
            case DIALOG_ABOUT_ID:
                return createAboutDialog();
            case DIALOG_STILL_YOU:
                return createStillYouDialog();
            case DIALOG_CHANGE_PASSWORD_ID:
                return createChangePasswordDialog();
            case DIALOG_LICENSE_ID:
                return createLicenseDialog();
            case DIALOG_DOWNLOAD_ID:
                return createDownloadDialog();
            case DIALOG_PROGRESS_ID:
                return createProgressDialog();
            case DIALOG_PROGRESS_CANCEL_ID:
                return createProgressCancelDialog();
            case DIALOG_LOGIN_FAILED_ID:
                return createLoginFailedDialog();
            case DIALOG_LOGIN_EMAIL_ID:
                return createLoginEmailDialog();
            case DIALOG_LOGIN_MESSAGE_ID:
                return createLoginMessageDialog();
            case DIALOG_LOGIN_CONNECT_ID:
                return createLoginConnectDialog();
            case DIALOG_LOGIN_OFFLINE_ID:
                return createLoginOfflineDialog();
            case DIALOG_LOGIN_MUST_UPDATE_ID:
                return createLoginMustUpdateDialog();
            case DIALOG_LOGIN_MAY_UPDATE_ID:
                return createLoginMayUpdateDialog();
            case DIALOG_REALLY_QUIT_ID:
                return createReallyQuitDialog();
            case DIALOG_PROMPT_ID:
                return createPromptDialog();
            
            case DIALOG_CHOOSE_STORAGE:
                return createSelectStorageDialog();
        }
        
        return null;
    }


    
    /**
     * Runs before every show, cached dialogs included; the About and progress dialogs refresh
     * their content here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "onPrepareDialog: " + id);

        switch( id )
        {
            case DIALOG_ABOUT_ID:
                prepareAboutDialog((AlertDialog)dialog);
                break;
            case DIALOG_PROGRESS_ID:
                prepareProgressDialog((ProgressDialog)dialog);
                break;
        }
    }

    
    /**
     * Starts this device's content server on port 8080 once; later calls keep the running one.
     */
    private void startServer(File localWelraNorDirectory)
    {
        if( server == null )
        {
            server = new WelraNorServer(this, localWelraNorDirectory, 8080);
            server.mainActivity = this;
            server.start();
        }
        
        return;
    }
    
    private void stopServer()
    {
        if( server != null )
        {
            server.stop();
            server.mainActivity = null;
            server = null;
        }
    }
    
    /**
     * Creates the broadcast server once and starts it with the content server's address; without
     * that address it is not started and its address is set to "not started".
     */
    private void startBroadcastServer()
    {
        if( broadcastServer == null )
        {
            broadcastServer = new WelraNorBroadcastServer();
        }
        
        if( server != null && server.serverAddressString != null )
        {
            broadcastServer.serverAddressString = server.serverAddressString;
            broadcastServer.start();
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "ERROR startBroadcastServer server.serverAddressString was NULL - Not Starting");
            broadcastServer.serverAddressString = "not started";
        }
    }

    private void stopBroadcastServer()
    {
        if( broadcastServer != null )
        {
            broadcastServer.stop();
            broadcastServer = null;
        }
    }
        
    /**
     * Creates and starts the broadcast client once, which the course tiles and startPeerDownload
     * query for peers; it carries this device's own server address or "not started".
     */
    private void startBroadcastClient()
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-200");
        if( broadcastClient != null )
        {
            return;
        }
        
        WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-201");
        broadcastClient = new WelraNorBroadcastClient();

        WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-202");
        if( server != null && server.serverAddressString != null )
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "startBroadcastClient server.serverAddressString was " + server.serverAddressString);
            broadcastClient.serverAddressString = server.serverAddressString;
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(4, "startBroadcastClient server.serverAddressString was NULL");
            broadcastClient.serverAddressString = "not started";
        }

        WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-203");
        broadcastClient.start();

        WelraNorLibrary.QWelraNorWriteLog(4, "configureSelectScreen-204");
    }

    private void stopBroadcastClient()
    {
        if( broadcastClient == null )
        {
            return;
        }
        
        broadcastClient.stop();
        broadcastClient = null;
    }



    /**
     * Acquires the full wake lock once. Platform wake locks count acquires by default, so the
     * isHeld guard keeps the count at one and a single allowDeviceSleep releases it.
     */
    private void preventDeviceSleep()
    {
        if( wakeLock == null )
        {
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "WelraNor WakeLock");
        }
        
        if( wakeLock.isHeld() )
        {
            return;
        }
        
        WelraNorLibrary.QWelraNorWriteLog(4, "preventDeviceSleep LIFECYCLE");
        wakeLock.acquire();
    }
    
    /**
     * Releases the wake lock when held; otherwise does nothing.
     */
    private void allowDeviceSleep()
    {
        if( wakeLock == null || wakeLock.isHeld() == false )
        {
            return;
        }
        
        WelraNorLibrary.QWelraNorWriteLog(4, "allowDeviceSleep LIFECYCLE");
        wakeLock.release();
    }

    /**
     * Plays the standard click on the content view, posting to the UI thread so callers on other
     * threads can use it.
     */
    public void playclicksound()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().getDecorView().findViewById(android.R.id.content).playSoundEffect(SoundEffectConstants.CLICK);
            }
        });
    }


    /**
     * Sets up process-wide state and asks for storage permission. When it is already granted,
     * storage is chosen, by the user when there are two locations and none is saved, and the
     * screens start; otherwise startup waits for onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("AndroidLifecycle", "onCreate");


        // An empty VM policy turns off the VM checks, among them the one that rejects file URIs
        // such as those the problem report attaches.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        super.onCreate(savedInstanceState);

        // Published before any engine call, so static entry points such as GetConnectionStatus can
        // reach this activity.
        WelraNorLibrary.welraNorActivity = this;        
        
        WelraNorLibrary.QWelraNorWriteLog(4, "onCreate LIFECYCLE start");
        
        // A process-wide cookie store lets HttpURLConnection keep cookies between the download
        // requests.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int whichStorage = sharedPref.getInt("storagePref", -1);

        getStoragePermissions();

        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if( hasPermission == PackageManager.PERMISSION_GRANTED )
        {
            if( ContextCompat.getExternalFilesDirs(this, null).length>1 )
            {
                // multiple storage areas likely exist
                if( whichStorage == -1 )
                {
                    // user has not had this dialog displayed yet
                    showDialog(DIALOG_CHOOSE_STORAGE);
                }
                else
                {
                    // user had had the dialog displayed and made a choice
                    doBasicStartup(whichStorage);
                }
            }
            else
            {
                // no choice, use default zero
                sharedPref = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("storagePref", 0);
                editor.apply();

                doBasicStartup(0);
            }
        }

        // Runs even while startup waits for a permission; it restores only engine state.
        restoreStateFromBundle(savedInstanceState);

        WelraNorLibrary.QWelraNorWriteLog(4, "onCreate LIFECYCLE done");
    }

    /**
     * The directory must be found before any screen is configured, because configurePresentScreen
     * reads localWelraNorDirectory.
     */
    public void doBasicStartup(int whichStorage)
    {
        findLocalWelraNorDirectory(whichStorage);
        setDefaultState();
        configureScreenState();
    }


    /**
     * restoreStateFromBundle puts the screen back to UNUSED, so configureScreenState then runs the
     * startup screen again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "onRestoreInstanceState LIFECYCLE");
        super.onRestoreInstanceState(savedInstanceState);
        restoreStateFromBundle(savedInstanceState);
        configureScreenState();
    }


    @Override
    protected void onStart()
    {
        Log.d("AndroidLifecycle", "onStart");

        
        WelraNorLibrary.QWelraNorWriteLog(4, "onStart LIFECYCLE");
        super.onStart();
    }


    /**
     * Clears the engine thread's quitting mark, then decides what the returning user sees. An
     * engine quit flag of 1 forces a logout straight to the login screen; returning from the
     * background anywhere but login, or resuming on the select screen, asks whether it is still
     * the same user. The local server and broadcast client are started if not yet running.
     */
    @Override
    protected void onResume()
    {
        Log.d("AndroidLifecycle", "onResume");

        
        WelraNorLibrary.QWelraNorWriteLog(4, "\n\nvvvvvvvvvvvvvvvvvvvvvvv 5555555555555555555 vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv onResume LIFECYCLE start\n");
        super.onResume();

        // applicationQuitting belongs to the thread wrapper; it is cleared on every resume while a
        // thread exists.
        if( nativeCodeLoopRunnable!=null )
        {
            nativeCodeLoopRunnable.applicationQuitting = false;
        }

        if( nativeCodeLoopRunnable != null )
        {
            WelraNorLibrary.QWelraNorWriteLog(3, "onResume  nativeCodeLoopRunnable != null");
        }
        else
        {
            WelraNorLibrary.QWelraNorWriteLog(3, "onResume  nativeCodeLoopRunnable = null");
        }

        // Only the present screen tells the engine it is returning; the engine's returning flag is
        // read further down.
        if( currentActivity==ActiveScreen.PRESENT )
        {
            WelraNorLibrary.QWelraNorSetReturningFromBackground();
        }
        
        if( WelraNorLibrary.QWelraNorGetQuitFlag() == 1 )
        {
            // we should logout forcibly
            WelraNorLibrary.QWelraNorWriteLog(4, "onResume force quit");
            WelraNorLibrary.QWelraNorWeShouldLogout();
            WelraNorLibrary.QWelraNorMemoryFree();
            currentActivity = ActiveScreen.LOGIN;
            nextActivity = ActiveScreen.LOGIN;
            configureLoginScreen();
        }
        else
        if( WelraNorLibrary.QWelraNorGetReturningFromBackground() == 1 && currentActivity != ActiveScreen.LOGIN )
        {
            // returning from the background: ask whether the user is still there
            createStillYouDialog().show();
        }
        else
        if( currentActivity == ActiveScreen.SELECT )
        {
            createStillYouDialog().show();
        }

        configureScreenState();

        findLocalWelraNorDirectory(-2);

        // start our server and the broadcast client
        startServer(localWelraNorDirectory);
        startBroadcastClient();
        
        WelraNorLibrary.QWelraNorWriteLog(4, "^^^^^^^^^^^^^^^^^^^^^^^ 5555555555555555555 ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ onResume LIFECYCLE done\n");
    }


    @Override
    protected void onPause()
    {
        Log.d("AndroidLifecycle", "onPause");
        
        
        WelraNorLibrary.QWelraNorWriteLog(4, "\n\nvvvvvvvvvvvvvvvvvvvvvvv 4444444444444444444 vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv onPause LIFECYCLE start\n");
        WelraNorLibrary.QWelraNorWriteLog(4, "Android onPause LIFECYCLE");

        
        // Only the presentation is told that the app goes into the background.
        if( currentActivity==ActiveScreen.PRESENT )
        {
            WelraNorLibrary.QWelraNorGoingInToBackground();
        }
        
        super.onPause();


        
        WelraNorLibrary.QWelraNorWriteLog(4, "^^^^^^^^^^^^^^^^^^^^^^^ 4444444444444444444 ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ onPause LIFECYCLE done\n\n");
    }

    @Override
    protected void	onStop() {
        Log.d("AndroidLifecycle", "onStop");
        WelraNorLibrary.QWelraNorWriteLog(4, "onStop LIFECYCLE start");
        WelraNorLibrary.QWelraNorWriteLog(4, "Android onStop LIFECYCLE");
        super.onStop();
        WelraNorLibrary.QWelraNorWriteLog(4, "onStop LIFECYCLE done");
    }

    @Override
    protected void onRestart() {
        Log.d("AndroidLifecycle", "onRestart");
        WelraNorLibrary.QWelraNorWriteLog(4, "onRestart LIFECYCLE start");
        super.onRestart();
        // Checks the data directory field again with -2 and, when it looks unset, picks it from
        // the saved preference.
        findLocalWelraNorDirectory(-2);
        WelraNorLibrary.QWelraNorWriteLog(4, "onRestart LIFECYCLE done");
    }

    @Override
    protected void	onSaveInstanceState(Bundle bundle) {
        WelraNorLibrary.QWelraNorWriteLog(4, "onSaveInstanceState LIFECYCLE");
        super.onSaveInstanceState(bundle);
        saveStateInBundle(bundle);
    }

    @Override
    protected void	onDestroy() {
        Log.d("AndroidLifecycle", "onDestroy");
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy LIFECYCLE start");
        WelraNorLibrary.QWelraNorWriteLog(4, "Android onDestroy LIFECYCLE");
        super.onDestroy();
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy =========================================================================================");
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy LIFECYCLE done");
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy =========================================================================================");

        // Ends the whole process once the activity is destroyed
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Volume keys always move the music stream with the system volume slider shown, and back goes
     * to onBackPressed; other keys reach the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                WelraNorLibrary.QWelraNorWriteLog(4, "onKeyDown KEYCODE_VOLUME_DOWN");
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                WelraNorLibrary.QWelraNorWriteLog(4, "onKeyDown KEYCODE_VOLUME_UP");
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK:
                WelraNorLibrary.QWelraNorWriteLog(4, "onKeyDown KEYCODE_BACK");
                WelraNorLibrary.QWelraNorWriteLog(4, "Android onKeyDown KEYCODE_BACK LIFECYCLE");
                onBackPressed();
                return true;
            default:
                WelraNorLibrary.QWelraNorWriteLog(5, "onKeyDown ignored " + keyCode);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On the select screen back cancels a running download when the progress dialog is up, and
     * asks to quit otherwise; during a presentation it only sets engine control flag 5; elsewhere
     * it asks to quit.
     */
    @Override
    public void onBackPressed() {
    switch(currentActivity) {
        case SELECT:
        if(progressDialog != null) { progressDialogCancelled = true; }
        else {
            WelraNorLibrary.QWelraNorWriteLog(4, "onBackPressed LIFECYCLE terminate the application");
            WelraNorLibrary.QWelraNorWriteLog(4, "Android onBackPressed LIFECYCLE");
            showDialog(DIALOG_REALLY_QUIT_ID);
        }
        break;
        case PRESENT: WelraNorLibrary.QWelraNorSetControlFlag(5); break;
        default:
            WelraNorLibrary.QWelraNorWriteLog(4, "onBackPressed LIFECYCLE terminate the application");
            WelraNorLibrary.QWelraNorWriteLog(4,"Android onBackPressed LIFECYCLE");
            showDialog(DIALOG_REALLY_QUIT_ID);
            break;
        }
    }

    // Walks the view tree; only recurses into the children
    void analyzeViewTree(View view, int depth) {
        if(view == null) return;
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) analyzeViewTree(group.getChildAt(i), depth + 1);
        }
    }
    /**
     * Scales a view tree to fit the screen. With scaleFactor 0 or less the root's fixed layout
     * size sets the factor, the smaller of the width fit and 96 percent of the height fit, stored
     * in gCurrentScaleFactor. Example: a 1024 × 768 root on 1920 × 1080 gives min(1.875, 1080 ×
     * 0.96 / 768 = 1.35) = 1.35, and its width becomes 1383.
     */
    void scaleViewTree(View view, float scaleFactor) {

        if(view == null) return;
        {
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            if (layout != null) {
                // A root without a positive fixed width and height yields no factor, and then
                // nothing in the tree is scaled.
                if (scaleFactor <= 0 && layout.width > 0 && layout.height > 0) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int deviceWidth = metrics.widthPixels;
                    int deviceHeight = metrics.heightPixels;

                    float widthScaleFactor = (float) deviceWidth / layout.width;
                    scaleFactor = deviceHeight * 0.96f / layout.height;  // keep the full height on screen and a little bottom margin
                    if (widthScaleFactor < scaleFactor) scaleFactor = widthScaleFactor;

                    gCurrentScaleFactor = scaleFactor;
                }
                if (scaleFactor > 0) {
                    // Adding 0.9999 before truncating rounds up, e.g. 1382.4 becomes 1383;
                    // negative sizes such as MATCH_PARENT are left alone, and left and top margins
                    // round down.
                    if (layout.width >= 0) layout.width = (int) (layout.width * scaleFactor + 0.9999f);
                    if (layout.height >= 0) layout.height = (int) (layout.height * scaleFactor + 0.9999f);

                    if (layout instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layout;
                        margin.setMargins((int) (margin.leftMargin * scaleFactor),
                                (int) (margin.topMargin * scaleFactor),
                                (int) (margin.rightMargin * scaleFactor + 0.9999f),
                                (int) (margin.bottomMargin * scaleFactor + 0.9999f));
                    }
                    view.setLayoutParams(layout);
                }
            }
        }

        // next scale the text size and paddings as well
        {
            if(scaleFactor > 0) {
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            text.getTextSize() * scaleFactor);
                }

                view.setPadding((int) (view.getPaddingLeft() * scaleFactor),
                        (int) (view.getPaddingTop() * scaleFactor),
                        (int) (view.getPaddingRight() * scaleFactor + 0.9999f),
                        (int) (view.getPaddingBottom() * scaleFactor + 0.9999f));
            }
        }

        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children get the factor already computed, so only the root decides it.
            for(int i = 0; i < group.getChildCount(); i++) scaleViewTree(group.getChildAt(i), scaleFactor);
        }
    }

    /**
     * Requests the microphone only when it is not yet granted; the answer is only logged.
     */
    private void getMicrophonePermissions() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
    }

    /**
     * Requests storage only when not yet granted; onRequestPermissionsResult continues startup
     * with the answer.
     */
    private void getStoragePermissions() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
    }

    /**
     * True only when both storage and microphone are granted.
     */
    private boolean arePermissionsAccepted() {
        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        return (storagePermission == PackageManager.PERMISSION_GRANTED &&
                audioPermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A storage grant continues startup as onCreate would: the user picks a location when two
     * exist and none is saved; otherwise startup runs with the saved or default choice. A denial
     * finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Log.i("PermissionsManager", "Record Audio Permission Granted!");
                else
                    Log.e("PermissionsManager", "Record Audio Permission Denied!");
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PermissionsManager", "Write Storage Permission Granted!");
                    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    int storageSetting = preferences.getInt("storagePref", -1);

                    File[] dirs = ContextCompat.getExternalFilesDirs(this, null);
                    boolean twoPlacesReal = dirs.length > 1;
                    if (twoPlacesReal) {
                        // Let the user pick the storage unless a choice was already saved
                        if (storageSetting == -1) {
                            showDialog(DIALOG_CHOOSE_STORAGE);
                        } else {
                            doBasicStartup(storageSetting);
                        }
                    } else {
                        SharedPreferences.Editor pedit = preferences.edit();
                        pedit.putInt("storagePref", 0);
                        pedit.commit();
                        doBasicStartup(0);
                    }
                } else {
                    Log.e("PermissionsManager", "Write Storage Permission Denied!");
                    finish();
                }
                break;
        }
    }

    /**
     * Body of the engine thread: one blocking engine call chosen by nativeCodeRunPhase, after
     * which the thread ends. running is true for the duration of run; quitRunning asks the PRESENT
     * loop to stop and sets the engine quit flag to 2.
     */
    public class NativeCodeLoopRunnable implements WelraNorIRunnable {

        private boolean running = false;
        private volatile boolean quit = false;

        @Override
        public void setRunning() {
            running = true;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void quitRunning() {
            WelraNorLibrary.QWelraNorSetQuitFlag(2);
            quit = true;
        }

        @Override
        public void run() {
            running = true;
            WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable START " + nativeCodeRunPhase.toString());
            // Each cycle starts uncancelled, so a cancel from an earlier download does not affect
            // this one.
            progressDialogCancelled = false;
            switch(nativeCodeRunPhase) {
                case SYNC:
                    WelraNorLibrary.QWelraNorSyncAllRecordsNow();
                    removeSyncingDialog();
                    break;
                case LOGIN: {
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable login starts");
                    // The result code is read by renderTask once this thread has ended.
                    nativeCodeResult = WelraNorLibrary.QWelraNorDoLogin(selectedUserName, selectedPassword);
                    // Opens the engine's web page, if any, right after the login call returns.
                    LaunchAWebPage();
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable login ends");
                    break;
                }

                case DOWNLOAD:
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable download starts");
                    // DOWNLOAD and SELECT make the same engine call and differ only in its last
                    // argument.
                    WelraNorLibrary.QWelraNorDoSelectCourse(selectedIndex, selectedUnit, true);
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable download ends successfully");
                    break;

                case SELECT:
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable select starts");
                    WelraNorLibrary.QWelraNorDoSelectCourse(selectedIndex, selectedUnit, false);
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable select ends");
                    break;

                case PRESENT: {
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable present starts");
                    // Keeps the device awake for the whole presentation; the lock is released when
                    // the loop ends.
                    preventDeviceSleep();

                    // Run the native cycle until it ends or quit is requested; while paused, just spin
                    while (!quit && (paused || WelraNorLibrary.QWelraNorCycle() != 0)) {}

                    allowDeviceSleep();
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable present ends");
                }
                break;
            }
            WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable END");
            running = false;
        }
    }

    /**
     * Shows one tile per unit of the current course. setCurrentSelection finds the course in
     * mImageMap, sums the group sizes before it into mBase and takes its own group size as the
     * tile count. Tiles are dimmed when the course is not loaded or the engine gives the unit a
     * non-zero decorator, and decorator 4 adds a lock mark.
     */
    public class UnitGalleryAdapter extends BaseAdapter {

        private final Context mContext;
        private boolean mIsLoaded;

        /**
         * Starts with one tile showing image 0 until setCurrentSelection picks a course.
         */
        public UnitGalleryAdapter(Context context, boolean isCourseLoaded) {
            mContext = context;
            mIsLoaded = isCourseLoaded;
            mBase = 0;
            mCount = 1;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                convertView = layoutInflater.inflate(R.layout.unitgalleryitem, parent, false);
            }

            // Decorator 0 is the only value that leaves the tile undimmed, given the course is
            // loaded.
            int decorator = WelraNorLibrary.QWelraNorGetUnitDecorator(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.unitGalleryImage);
            // mBase plus position indexes into the course's group, and position stays below
            // mCount, at most the group size.
            imageView.setImageResource(mImageIds[mBase + position]);
            boolean dimmed = !mIsLoaded || decorator != 0;
            imageView.setAlpha(dimmed ? 128 : 255);

            ImageView markImageView = (ImageView) convertView.findViewById(R.id.unitGalleryMark);
            if (decorator != 4 /* locked */ ) {
                markImageView.setVisibility(View.INVISIBLE);
            } else {
                markImageView.setVisibility(View.VISIBLE);
                markImageView.setImageResource(R.drawable.selectlock);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.unitGalleryTitle);
            textView.setText(WelraNorLibrary.QWelraNorGetUnitName(position));
            boolean textDimmed = !mIsLoaded || decorator != 0;
            textView.setTextColor(textDimmed ? 0x80ffffff : 0xffffffff);

            // Item views are built after the screen was scaled, so each gets the stored factor.
            scaleViewTree(convertView, gCurrentScaleFactor);

            return convertView;
        }


        // course ids, each starting a group of images in mImageIds
        private final Integer[] mImageMap = new Integer[]{
                0, 10, 11, 12, 13, 14, 21, 27, 28, 30, 31,
                34, 35, 38, 39, 49, 50, 52, 53, 54, 55, 56, 57, 58, 59,
                60, 61, 62, 63, 64, 72, 73, 80, 81, 82, 83,
                111, 112, 113, 114, 115, 116,
                117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
                127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138
        };

        // number of images of each course in mImageMap
        private final Integer[] mImageGroups = new Integer[]{
                1, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 12, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                3, 2, 2, 2, 2, 6, 10, 6, 6, 1, 1,
                1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };

        /**
         * Unit images grouped per course in mImageMap order, each group mImageGroups long; adding
         * a course means adding its map entry, group size and images at the matching place in all
         * three arrays.
         */
        private final Integer[] mImageIds = new Integer[]{
                R.drawable.mod_000_00,
                R.drawable.mod_010_01, R.drawable.mod_010_02, R.drawable.mod_010_03, R.drawable.mod_010_04, R.drawable.mod_010_05, R.drawable.mod_010_06, R.drawable.mod_010_07, R.drawable.mod_010_08,
                R.drawable.mod_011_01,
                R.drawable.mod_012_01,
                R.drawable.mod_013_01,
                R.drawable.mod_014_01,
                R.drawable.mod_021_01,
                R.drawable.mod_027_01,
                R.drawable.mod_028_01,
                R.drawable.mod_030_01,
                R.drawable.mod_031_01,
                R.drawable.mod_034_01,
                R.drawable.mod_035_01,
                R.drawable.mod_038_01,
                R.drawable.mod_039_01,
                R.drawable.mod_049_01, R.drawable.mod_049_02, R.drawable.mod_049_03, R.drawable.mod_049_04, R.drawable.mod_049_05, R.drawable.mod_049_06, R.drawable.mod_049_07, R.drawable.mod_049_08, R.drawable.mod_049_09, R.drawable.mod_049_10, R.drawable.mod_049_11, R.drawable.mod_049_12,
                R.drawable.mod_050_01, R.drawable.mod_050_02,
                R.drawable.mod_052_01,
                R.drawable.mod_053_01,
                R.drawable.mod_054_01,
                R.drawable.mod_055_01,
                R.drawable.mod_056_01,
                R.drawable.mod_057_01,
                R.drawable.mod_058_01,
                R.drawable.mod_059_01,
                R.drawable.mod_060_01,
                R.drawable.mod_061_01,
                R.drawable.mod_062_01, R.drawable.mod_062_02, R.drawable.mod_062_03,
                R.drawable.mod_063_01, R.drawable.mod_063_02,
                R.drawable.mod_064_01, R.drawable.mod_064_02,
                R.drawable.mod_072_01, R.drawable.mod_072_02,
                R.drawable.mod_073_01, R.drawable.mod_073_02,
                R.drawable.mod_080_01, R.drawable.mod_080_02, R.drawable.mod_080_03, R.drawable.mod_080_04, R.drawable.mod_080_05, R.drawable.mod_080_06,
                R.drawable.mod_081_01, R.drawable.mod_081_02, R.drawable.mod_081_03, R.drawable.mod_081_04, R.drawable.mod_081_05, R.drawable.mod_081_06, R.drawable.mod_081_07, R.drawable.mod_081_08, R.drawable.mod_081_09, R.drawable.mod_081_10,
                R.drawable.mod_082_01, R.drawable.mod_082_02, R.drawable.mod_082_03, R.drawable.mod_082_04, R.drawable.mod_082_05, R.drawable.mod_082_06,
                R.drawable.mod_083_01, R.drawable.mod_083_02, R.drawable.mod_083_03, R.drawable.mod_083_04, R.drawable.mod_083_05, R.drawable.mod_083_06,


                R.drawable.mod_111_01,
                R.drawable.mod_112_01,
                R.drawable.mod_113_01,
                R.drawable.mod_114_01,
                R.drawable.mod_115_01,
                R.drawable.mod_116_01,
                R.drawable.mod_117_01,
                R.drawable.mod_118_01,
                R.drawable.mod_119_01,
                R.drawable.mod_120_01,
                R.drawable.mod_121_01,
                R.drawable.mod_122_01,
                R.drawable.mod_123_01,
                R.drawable.mod_124_01,
                R.drawable.mod_125_01,
                R.drawable.mod_126_01,
                R.drawable.mod_127_01,
                R.drawable.mod_128_01,
                R.drawable.mod_129_01,
                R.drawable.mod_130_01,
                R.drawable.mod_131_01,
                R.drawable.mod_132_01,
                R.drawable.mod_133_01,
                R.drawable.mod_134_01,
                R.drawable.mod_135_01,
                R.drawable.mod_136_01,
                R.drawable.mod_137_01,
                R.drawable.mod_138_01

        };

        private int mBase;
        private int mCount;

        /**
         * Example: course 11 is third in mImageMap, after groups of 1 and 8, so mBase is 9 and
         * mCount 1, showing mImageIds[9], mod_011_01. A course not in the map gives no tiles and
         * an unloaded state.
         */
        public void setCurrentSelection(int courseId, boolean isCourseLoaded) {

            mBase = 0;
            mCount = 0;
            WelraNorLibrary.QWelraNorWriteLog(5, "UnitGalleryAdapter.setCurrentSelection-1 " + courseId + " at " + mBase + "[" + mCount + "]");

            for (int i = 0; i < mImageMap.length; ++i) {
                if (mImageMap[i] == courseId) {
                    mCount = mImageGroups[i];
                    // course 49 shows only 6 images when its first unit covers units 1-8
                    if (courseId == 49) {
                        String unit0Name = WelraNorLibrary.QWelraNorGetUnitName(0);
                        if (unit0Name.contains("Units 1-8")) {
                            WelraNorLibrary.QWelraNorWriteLog(0, "ALDO-2a: " + unit0Name);
                            mCount = 6;
                        } else WelraNorLibrary.QWelraNorWriteLog(0, "ALDO-2b: " + unit0Name);
                    }

                    mIsLoaded = isCourseLoaded;
                    WelraNorLibrary.QWelraNorWriteLog(5, "UnitGalleryAdapter.setCurrentSelection-2 " + courseId + " at " + mBase + "[" + mCount + "]");
                    notifyDataSetChanged();
                    return;
                } else mBase += mImageGroups[i];
            }

            // The course was not found: show no units
            WelraNorLibrary.QWelraNorWriteLog(0, "UnitGalleryAdapter.setCurrentSelection-3 FAILED " + courseId + " not found");
            mBase = 0;
            mCount = 0;
            mIsLoaded = false;
            notifyDataSetChanged();
        }

        /**
         * Picks the starting tile: the first for 1 or 2 tiles, the second for 3 or 4, the third
         * for more; 12 tiles start at position 2.
         */
        public int getInitialSelection() {
            int tiles = mCount;
            if (tiles <= 2) return 0;
            if (tiles <= 4) return 1;
            return 2;
        }

        /**
         * Units with decorator 0 or 2 can be opened; any other value, the lock included, cannot.
         */
        public boolean getIsActive(int position) {
            int decorator = WelraNorLibrary.QWelraNorGetUnitDecorator(position);
            switch (decorator) {
                case 0:
                    return true;
                case 2:
                    return true;
                default:
                    return false;
            }
        }
    }


	/**
	 * Startup work off the UI thread: marks a fresh installation, extracts the bundled payload
	 * when the engine reports the data stale, initializes the engine, installs matching zip files
	 * from Downloads, copies missing files from the app's files directory, reports device details
	 * to the engine, and keeps the splash up for at least five seconds. onPostExecute then moves
	 * to the login screen.
	 */
	private class InstallAndGoToLoginTask extends AsyncTask<Void, Integer, Void> {
				
		@Override
		protected Void doInBackground(Void... params) {
			final long deadline;
			
			boolean isDataStale;
			File downloadsDirectory;
			String[] downloadFiles;
			int local_language;
			int serverTarget;
			int languageSaved;

			WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.doInBackground local_language="
					+ localWelraNorLocaleIndex);
			
			DecimalFormat df = new DecimalFormat("###,###.##");

			try {

			// The deadline is set before the work, so the five seconds include it. Below, locale
			// index 10 is passed to the stale check as 5, and every other index unchanged.
			deadline = System.currentTimeMillis() + 5000L;

			// Choose which language to use for initial installation based on device locale
			local_language = (localWelraNorLocaleIndex == 10)?(5):(localWelraNorLocaleIndex);

			// Compute local installation directory first so we can check for existing files
			findLocalWelraNorDirectory(-2);
			// freshInstallation is read later by the login screen for the license notice and the
			// server dialog.
			if (!(new File(localWelraNorDirectory, "version2a.ini").canRead()))
			{
				freshInstallation = true;
			}

			// Extract the payload if the installed data is stale
			isDataStale = WelraNorLibrary.QWelraNorIsDataStale(""
					,(localWelraNorDirectory.toString() != null)?(localWelraNorDirectory.toString()):("")
					,localWelraNorLocaleCode, local_language
					);
			if (isDataStale)
			{
				// Save existing values before extracting
				serverTarget = WelraNorLibrary.QWelraNorGetServerSaved();
				languageSaved = WelraNorLibrary.QWelraNorGetLanguageSaved();

				// Bring up dialog if this may take a while
				publishProgress(0);
				extractPayload();

				// Restore the saved values
				WelraNorLibrary.QWelraNorSetServerSaved(serverTarget);
				WelraNorLibrary.QWelraNorSetLanguageSaved(languageSaved);

				// Reread values in case ini file was automatically created
				WelraNorLibrary.QReReadRecordsIni();
			}


			// Initialize the engine before continuing
			WelraNorLibrary.QWelraNorDoInitialize(1024,768);

			// Install any WelraNor zip files that exist in the downloads folder
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				downloadsDirectory = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				downloadFiles = downloadsDirectory.list();
				if (downloadFiles != null) {
					for (String fileName : downloadFiles) {
						// Matching zip names, in any case, are unzipped into the data directory
						// under the payload spinner and deleted afterwards.
						if (fileName.matches("(?i:dyned.*\\.zip)")) {
							publishProgress(0);

							File zipFile = new File(downloadsDirectory,
									fileName);
							WelraNorLibrary.QWelraNorWriteLog(0, "FAST CONTENT INSTALL " + zipFile.toString());
							try {
								FileInputStream downloadStream = new FileInputStream(
										zipFile);
								boolean unzipped = unzipInputStream(downloadStream);
								downloadStream.close();
								// an archive that could not be read to its end is kept
								if (!unzipped) throw new IOException("archive not complete");
								zipFile.delete();
								WelraNorLibrary.QWelraNorWriteLog(0, "FAST CONTENT DELETED");
							} catch (IOException f) {
								WelraNorLibrary.QWelraNorWriteLog(0, "FAST CONTENT FAILED " + f.toString() + " on " + zipFile.toString());
							}
						}
					}
				}
			}
			else
			{
				WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.doInBackground: NOT Environment.MEDIA_MOUNTED.equals(state)");
			}

			// Copy files from internal storage into the local directory where missing
			findLocalWelraNorDirectory(-2);
			File filesDirectory = getFilesDir();
			if (filesDirectory != localWelraNorDirectory)
			{
				CopyFolder(filesDirectory,localWelraNorDirectory);
			}

			// Log model, version and display size details
			DisplayMetrics currentDisplay = getResources().getDisplayMetrics();
			
			// Ratio of the screen to 1256 × 896, the smaller of the two, logged in eighths: 1920 ×
			// 1080 gives min(1.529, 1.205) = 1.205, logged as 9.64/8.
			float displayScaleFactor = Math.min(currentDisplay.widthPixels / 1256.0f, currentDisplay.heightPixels / 896.0f);
			
			String dynedbucket;
			
			// Size class from pixel dimensions: 800 × 480 is large because 800 is below 960, and
			// 1280 × 800 is xlarge.
			if (currentDisplay.widthPixels < 470 || currentDisplay.heightPixels < 320) {
				dynedbucket = "small";
			} else if (currentDisplay.widthPixels < 640 || currentDisplay.heightPixels < 480) {
				dynedbucket = "normal";
			} else if (currentDisplay.widthPixels < 960 || currentDisplay.heightPixels < 720) {
				dynedbucket = "large";
			} else {
				dynedbucket = "xlarge";
			}
			
			// Known densities get their names; any other shows as the raw value, e.g. 420dpi.
			String densityBucket = currentDisplay.densityDpi + "dpi";
			if (currentDisplay.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				densityBucket = "xhdpi";
			} else if (currentDisplay.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				densityBucket = "hdpi";
			} else if (currentDisplay.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				densityBucket = "mdpi";
			} else if (currentDisplay.densityDpi == DisplayMetrics.DENSITY_LOW) {
				densityBucket = "ldpi";
			} else if (currentDisplay.densityDpi == DisplayMetrics.DENSITY_TV) {
				densityBucket = "tvdpi";
			} else if (currentDisplay.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
				densityBucket = "xxhdpi";
			}

			WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android OS " + Build.MANUFACTURER + ' '
					+ Build.MODEL + ' ' + Build.VERSION.RELEASE + ' '
					+ Build.DISPLAY + ' ' + System.getProperty("os.arch") + ' '
					+ System.getProperty("os.version") + ' '
					+ getResources().getConfiguration().locale.getCountry()
					+ ' ' + getResources().getConfiguration().locale.getLanguage() + ' ' + localWelraNorLocale + ' ' + localWelraNorLocaleIndex);
			WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android DISPLAY " + currentDisplay.widthPixels
					+ " by " + currentDisplay.heightPixels + " at "
					+ currentDisplay.densityDpi + "dpi "
					+ df.format(currentDisplay.widthPixels / currentDisplay.xdpi)
					+ "\" by "
					+ df.format(currentDisplay.heightPixels / currentDisplay.ydpi)
					+ "\" " + currentDisplay.density
					+ " " + currentDisplay.scaledDensity
					+ " "+ df.format(displayScaleFactor * 8.0f) + "/8 "
					+ dynedbucket + "-" + densityBucket + " from "
					+ getResources().getText(R.string.deviceResolution));

			// Device description for the download user agent: manufacturer, model, storage kind,
			// Android release, pixel size, density, width in inches and size class.
			localWelraNorModel = Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + localWelraNorDescription + '|'
					+ Build.VERSION.RELEASE + '|' + currentDisplay.widthPixels + 'x'
					+ currentDisplay.heightPixels + ' ' + currentDisplay.densityDpi
					+ "dpi " + df.format(currentDisplay.widthPixels / currentDisplay.xdpi) + "in " + dynedbucket + "-" + densityBucket;
			WelraNorLibrary.QWelraNorSetDeviceModel(Build.MANUFACTURER + ' ' + Build.MODEL);
			// Release "8.1.0" gives 8, 1, 0 and release "10" gives 10, 0, 0.
			String[] parts = Build.VERSION.RELEASE.split("\\.");
			try {
				WelraNorLibrary.QWelraNorSetAndroidVersion(
						(parts.length >= 1)?(Integer.parseInt(parts[0])):(0),
						(parts.length >= 2)?(Integer.parseInt(parts[1])):(0),
						(parts.length >= 3)?(Integer.parseInt(parts[2])):(0));
			} catch (NumberFormatException e) {
				// A release that is not all numbers, such as a preview's code name, is only logged
				WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android OS release not numeric " + Build.VERSION.RELEASE);
			}

			publishProgress(100);

			// Keep this screen up for at least five seconds unless click-through is set
			long currentTimeMillis = System.currentTimeMillis();
			// Sleeps only the time left; a splash tap before this point skips the wait.
			if (!clickThrough && currentTimeMillis < deadline) {
					Thread.sleep(deadline - currentTimeMillis);
			}
			} catch (InterruptedException e) {

			}
			return null;
		}

		/**
		 * Progress 0 shows the payload spinner and 100 removes it; the task publishes 0 before
		 * each extraction.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 0) {
				WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.onProgressUpdate first");
				showDialog(DIALOG_PAYLOAD_ID);
			} else if (values[0] == 100) {
				WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.onProgressUpdate last");
				removeDialog(DIALOG_PAYLOAD_ID);
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.onPostExecute");
			removeDialog(DIALOG_PAYLOAD_ID);
			// Moves to login only when still on the startup screen. Clearing the task lets a later
			// startup screen, such as after a reset, start a new one.
			if (currentActivity == ActiveScreen.STARTUP)
			{
				nextActivity = ActiveScreen.LOGIN;
		
				configureScreenState();
			}
			installAndGoToLoginTask = null;
		}

		// Recursively copy files that do not yet exist in the target; existing files are left alone.
		private void CopyFolder(File source, File target)
		{
			String[] children;

			if (source.isDirectory())
			{
				// Make sure that parent directory actually exists
				if (!target.exists())  
				{
					// It does not exist, so create it now
					target.mkdir();
				}

				children = source.list();
				for (String child : children) {
					CopyFolder(new File(source, child),new File(target, child));
				}
			}
			else // File
			{
				if (!target.exists()) {
					WelraNorLibrary.CopyFile(source,target);
				}
			}
		}

	} // end class InstallAndGoToLoginTask

	/**
	 * Shows one tile per engine product, using the icon whose index in mImageMap matches the
	 * product number, with a frame on the current selection. Decorators 0 and 2 give full strength
	 * and others half; the mark shows download or peer copy for 1 and 6, update for 2, delete for
	 * 3 and lock for 4.
	 */
	public class CourseGalleryAdapter extends BaseAdapter {
		private final Context mContext;
		private int mCurrentSelection;
		/**
		 * Course numbers in icon order; mImageIds must keep the same order and length.
		 */
		private final Integer[] mImageMap = {0,
									10, 11, 12, 13, 14, 21, 27, 28, 30, 31, 34, 
									35, 38, 39, 49, 50, 52, 53, 54, 55, 56, 57, 
									58, 59, 60, 61, 62, 63, 64, 72, 73, 80, 81,
									82, 83, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 
									121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132,
									133, 134, 135, 136, 137, 138};

		private final Integer[] mImageIds = {
				R.drawable.icon_000, // 000
				R.drawable.icon_010, R.drawable.icon_011,
				R.drawable.icon_012, R.drawable.icon_013, R.drawable.icon_014,
				R.drawable.icon_021, R.drawable.icon_027, R.drawable.icon_028,
				R.drawable.icon_030, R.drawable.icon_031, R.drawable.icon_034,
				R.drawable.icon_035, R.drawable.icon_038, R.drawable.icon_039,
				R.drawable.icon_049, R.drawable.icon_050, R.drawable.icon_052,
				R.drawable.icon_053, R.drawable.icon_054, R.drawable.icon_055,
				R.drawable.icon_056, R.drawable.icon_057, R.drawable.icon_058,
				R.drawable.icon_059, R.drawable.icon_060, R.drawable.icon_061,
				R.drawable.icon_062, R.drawable.icon_063, R.drawable.icon_064,
				R.drawable.icon_072, R.drawable.icon_073, R.drawable.icon_080,
				R.drawable.icon_081, R.drawable.icon_082, R.drawable.icon_083,
				R.drawable.icon_111, R.drawable.icon_112, R.drawable.icon_113,
				R.drawable.icon_114, R.drawable.icon_115, R.drawable.icon_116,
				R.drawable.icon_117, R.drawable.icon_118, R.drawable.icon_119,
				R.drawable.icon_120, R.drawable.icon_121, R.drawable.icon_122,
				R.drawable.icon_123, R.drawable.icon_124, R.drawable.icon_125,
				R.drawable.icon_126, R.drawable.icon_127, R.drawable.icon_128,
				R.drawable.icon_129, R.drawable.icon_130, R.drawable.icon_131,
				R.drawable.icon_132, R.drawable.icon_133, R.drawable.icon_134,
				R.drawable.icon_135, R.drawable.icon_136, R.drawable.icon_137,
				R.drawable.icon_138
		};

		// Constructor
		public CourseGalleryAdapter(Context c, int defaultSelection) {
			mContext = c;
			// give default position for initial view
			mCurrentSelection = defaultSelection;
		}

		@Override
		public int getCount() {
			// The tile count follows the engine's product list on every call.
			return WelraNorLibrary.QWelraNorGetProductCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (null == itemView) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				itemView = inflater.inflate(R.layout.coursegalleryitem, parent, false);
			}
			int currentCourse = WelraNorLibrary.QWelraNorGetProductNumber(position);
			int assetIndex = getAssetFromPosition(position);
			int decorator = WelraNorLibrary.QWelraNorGetProductDecorator(position);
			
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.getView " + position + " product " + currentCourse + " asset " + assetIndex);

			ImageView iv = (ImageView) itemView.findViewById(R.id.courseGalleryBox);
			// Only the selected tile shows its frame and yellow title text.
			if (position == mCurrentSelection)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);

			iv = (ImageView) itemView.findViewById(R.id.courseGalleryImage);
			iv.setImageResource(mImageIds[assetIndex]);

			TextView tv = (TextView) itemView.findViewById(R.id.courseGalleryTitle);
			tv.setText(WelraNorLibrary.QWelraNorGetProductName(position));
			
			if ((decorator==0) || (decorator==2)) // Fully opaque course
			{
				iv.setAlpha(255);
				if (position == mCurrentSelection)
					tv.setTextColor(0xFFFFFF00);
				else
					tv.setTextColor(0xFFFFFFFF);
			}
			else // Dimmed course
			{
				iv.setAlpha(128);
				if (position == mCurrentSelection)
					tv.setTextColor(0x80FFFF00);
				else
					tv.setTextColor(0x80FFFFFF);
			}
			
			iv = (ImageView) itemView.findViewById(R.id.courseGalleryMark);
			// A recycled row may have had its mark hidden
			iv.setVisibility(View.VISIBLE);
			switch (decorator) {
				case 1:
				case 6:
					// The mark reflects what the broadcast client knows when the tile is drawn.
					if (canPeerDownload(position))
					{
						iv.setImageResource(R.drawable.selectcopy);
					}
					else // Download first
					{
						iv.setImageResource(R.drawable.selectdownload);
					}
					break;
				case 2:
					iv.setImageResource(R.drawable.selectupdate);
					break;
				case 3:
					iv.setImageResource(R.drawable.selectdelete);
					break;
				case 4:
					iv.setImageResource(R.drawable.selectlock);
					break;
					
				default:
					iv.setVisibility(View.INVISIBLE);
					break;
			}

			scaleViewTree(itemView, gCurrentScaleFactor);
			return itemView;
		}

		// allow activity to change mCurrentSelection
		public void setCurrentSelection(int position) {
			// Also saves the selection in the engine, so the next configureSelectScreen starts
			// from it.
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.setCurrentSelection " + position);
			mCurrentSelection = position;
			WelraNorLibrary.QWelraNorSetProductSaved(position);
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.setCurrentSelection-2 " + position);
			notifyDataSetChanged();
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.setCurrentSelection-3 " + position);
		}

		// return activity's currentCourse
		public int getCurrentCourse() {
			// Course number of the selection as found in mImageMap; a product number not in the
			// map gives 0.
			return mImageMap[getAssetFromPosition(mCurrentSelection)];
		}
		
		public boolean getIsActive() {
			WelraNorLibrary.QWelraNorWriteLog(5,"getIsActive-1 ");
			int retval = WelraNorLibrary.QWelraNorGetProductDecorator(mCurrentSelection);
			if (retval == 0)
				return true;
			if (retval == 2)
				return true;
			return false;
		}
		
		public boolean getIsLocked(int position) {
			return (WelraNorLibrary.QWelraNorGetProductDecorator(position) == 4);
		}

		// return activity directive for what must be done before continuing to page turner
		public int getMustDownload() {
			// Maps the selection's decorator to the code used by createDownloadDialog and the
			// gallery click; 3, 4 and unknown values all give 0.
			switch (WelraNorLibrary.QWelraNorGetProductDecorator(mCurrentSelection))
			{
				case 0:
					return 0;
				case 1:
					return 1;
				case 2:
					return 2;
				case 6:
					return 6;
				case 7:
					return 7;

				case 3:
				case 4:
				default:
					return 0;
			}
		}		

		/**
		 * Index of the product number in mImageMap, or 0 for a number not listed, so such products
		 * show the first icon.
		 */
		public int getAssetFromPosition(int position)
		{
			int currentCourse = WelraNorLibrary.QWelraNorGetProductNumber(position);
			for(int i = 0; i < mImageMap.length; i++) 
			{
				if(mImageMap[i] == currentCourse) {
					return i;
				}
			}
			return 0;
		}
	}
	
	/**
	 * Copies files[1] to files[0] off the UI thread once testFileSizeForCopy approves the source;
	 * a source above kMinimumFileSizeToDisplayActivityIndicator shows the install spinner. After a
	 * good copy the source is truncated to kTruncatedFileSize when testFileSizeForTruncate allows,
	 * and asyncFileCopyTask is cleared at the end so the next copy can start.
	 */
	private class AsyncFileCopyTask extends AsyncTask<File, Integer, Void> {
		
		@Override protected Void doInBackground(File... files) {
			File toFile = files[0];
			File fromFile = files[1];
			// testFileSizeForCopy takes the source first.
			if (!testFileSizeForCopy(fromFile, toFile)) {
				WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.doInBackground: MEDIA failed testFileSizeForCopy"); 
				return null;
			}
			long length = fromFile.length();
			WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.doInBackground: MEDIA copying file " + fromFile.toString() + " of " +
					Long.toString(length) + " bytes"); 
			if (length > WelraNorLibrary.kMinimumFileSizeToDisplayActivityIndicator) {
				publishProgress(0); // display copying dialog
			}
			if (WelraNorLibrary.CopyFile(fromFile, toFile) && testFileSizeForTruncate(fromFile, toFile)) {
				if (!WelraNorLibrary.TruncateFile(fromFile, WelraNorLibrary.kTruncatedFileSize)) {
					WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.doInBackground: MEDIA error during truncation of "
							+ fromFile.toString());
				}
			} else {
				WelraNorLibrary.QWelraNorWriteLog(0, "AsyncFileCopyTask.doInBackground: MEDIA FAILED during copy from " +
						fromFile.toString() + " to " + toFile.toString()); 
			}
			return null;
		}
		@Override protected void onProgressUpdate(Integer... args) {
			WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.onProgressUpdate MEDIA " + args[0]);
			showDialog(DIALOG_INSTALL_ID);
		}
		@Override protected void onPostExecute(Void dummyParam) {
			WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.onPostExecute MEDIA");
			removeDialog(DIALOG_INSTALL_ID);
			asyncFileCopyTask = null;
		}
	}
	
	/**
	 * Download a file from url to path, posting downloadPostData first if it is given.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {
		/**
		 * Up to five reconnects for a broken transfer; the counter resets after a successful read.
		 */
		private final static int maxAttempts = 5;
		private String downloadAgent, downloadUrl, downloadPostData;
		private File downloadPath;
		/**
		 * Last percentage drawn for this download, kept by updateProgressDialog so it redraws only
		 * on change.
		 */
		private long downloadPrevious;
		private String recordIPAddress;
		/**
		 * Set by terminateEverything and checked between reads together with
		 * progressDialogCancelled.
		 */
		private boolean downloadTerminateCurrent = false;
		
		public DownloadFileTask(String downloadAgent, String downloadUrl, File downloadPath, String downloadPostData, String recordIPAddress) {
			this.downloadAgent = downloadAgent;
			this.downloadUrl = downloadUrl;
			this.downloadPostData = downloadPostData;
			this.downloadPath = downloadPath;
			this.recordIPAddress = recordIPAddress;
		}
		
		public long getDownloadPrevious() {
			return downloadPrevious;
		}
		
		public void setDownloadPrevious(long downloadPrevious) {
			this.downloadPrevious = downloadPrevious;
		}
		
		public void setDownloadTerminateCurrent() {
			downloadTerminateCurrent = true;
		}
		
		/**
		 * Return codes: 0 done or already present, 1 stopped before any transfer, 2 failed during
		 * the transfer, -1 cancelled mid-transfer. onPostExecute passes non-negative codes to
		 * QWelraNorSetDownloadDone; the -1 path reports 1 itself before returning.
		 */
		@Override protected Integer doInBackground(Void... unused) {
			// Cleared at start, so a terminate request from an earlier download does not stop this
			// one.
			this.downloadTerminateCurrent = false;

			if (downloadPath==null || downloadUrl==null) {
				WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD NO INFO");
				return 1; // download cancelled
			}
			
			URL url;
			
			try {
				url = new URL(downloadUrl);
			} catch (MalformedURLException e1) {
				WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD URL MALFORMED");
				return 1; // download cancelled
			}

			// An existing target counts as already downloaded; its length is added to
			// downloadProgress when a total is known.
			if (downloadPath.canRead()) {
				// file is already there - count it as downloaded
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground DOWNLOAD ALREADY EXISTS: "
						+ downloadPath.toString() + " with " + downloadPath.length());
				long totalSize = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
				long downloadedSoFar = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");
				if (totalSize > 0) {
					WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", downloadedSoFar + downloadPath.length());
					publishProgress(0L);
				}
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask file exists");
				return 0; // success
			}

			// check cancelled before establishing connection
			if (progressDialogCancelled) {
				WelraNorLibrary.QWelraNorWriteLog(5, "DownloadFileTask.doInBackground DOWNLOAD cancelled 1");
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask cancelled 1");
				return 1; // download cancelled
			}

			// Reconnecting is not tried when the URL contains the records server address.
			boolean urlHasIp = downloadUrl.contains(recordIPAddress);

			OutputStream outStream;
			
			try {
				// The target is opened before connecting; each failure path below deletes it, so a
				// partial file is not left for the existence check above.
				outStream = new BufferedOutputStream(new FileOutputStream(downloadPath));
			} catch (FileNotFoundException e) {
				WelraNorUtilities.printExceptionToLog(e);
				return 1; // download cancelled
			}

			HttpURLConnection conn;

			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD OPEN CONNECTION FAILED");
				WelraNorUtilities.closeSafely(outStream);
				downloadPath.delete();
				return 1; // download cancelled
			}

			conn.setInstanceFollowRedirects(true);

			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground DOWNLOAD agent " + downloadAgent);

			conn.setRequestProperty( "User-Agent", downloadAgent );

			long totalNumread = 0;
			boolean hasData = false;
			
			try {
				// A POST body, when given, is sent with a fixed length before the response is
				// read.
				if (downloadPostData!=null && !downloadPostData.isEmpty()) {
					conn.setDoOutput(true);
					conn.setFixedLengthStreamingMode(downloadPostData.getBytes().length);
					OutputStream out = new BufferedOutputStream(conn.getOutputStream());
					out.write(downloadPostData.getBytes());
					out.flush();
					out.close();
				}

				byte[] buf = new byte[WelraNorLibrary.kNetworkBufferSize];
				int numread;
				int currentAttempt = 0;
				boolean acceptRanges = false;
				
				while (true) {
					boolean doneCopy = false;

					try {
						BufferedInputStream instream =
								new BufferedInputStream(conn.getInputStream());

						// Retries become possible only after a response that carried
						// Accept-Ranges.
						acceptRanges = (conn.getHeaderField("Accept-Ranges")!=null);
						// After a retry only a partial answer continues the file; a whole one
						// starts it over.
						if (totalNumread > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							// Example: 3,000,000 bytes were saved, the retry asked for
							// bytes=3000000-, and the server answered 200; the file is reopened
							// empty and 3,000,000 is taken back off downloadProgress before the
							// full body is read.
							outStream.close();
							outStream = new BufferedOutputStream(new FileOutputStream(downloadPath));
							WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", WelraNorLibrary.QWelraNorGetIntValue("downloadProgress") - totalNumread);
							totalNumread = 0;
						}
						
						while ((numread = instream.read(buf, 0, buf.length)) > 0) {
							hasData = true;
							outStream.write(buf, 0, numread);
							totalNumread += numread;
							// Any block read after a retry counts as progress and resets the
							// attempt counter.
							if (currentAttempt!=0 && buf.length>=numread) {
								// successful at least at one complete block - reset attempt counter
								currentAttempt = 0;
							}
							
							long downloadedSoFar = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");
							
							// downloadProgress is a running sum that each task adds to, not a
							// count for this file alone.
							WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", downloadedSoFar + numread);
							
							if (progressDialogCancelled || downloadTerminateCurrent) {
								WelraNorLibrary.QWelraNorWriteLog(5, "DownloadFileTask.doInBackground DOWNLOAD cancelled 2");
								downloadTerminateCurrent = false;
								WelraNorUtilities.closeSafely(outStream);
								WelraNorUtilities.closeSafely(instream);
								downloadPath.delete();
								WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask DOWNLOAD cancelled 2");
								WelraNorLibrary.QWelraNorSetDownloadDone(1); // signal cancelled download
								return -1; // download cancelled
							}
							
							// Reports this file's bytes so far, which updateProgressDialog adds to
							// downloadProgress for the drawn percentage.
							publishProgress(totalNumread);
						}

						doneCopy = true;
						
					} catch (IOException e) {
						WelraNorUtilities.printExceptionToLog(e);
						if (!urlHasIp && acceptRanges && currentAttempt < maxAttempts) {
							// retry from the current position with a range request a limited number of times,
							// but not when the url holds the ip address
							currentAttempt++;
							try {
								// Waits one second before reconnecting.
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask " + e1.toString());
							}
							try {
								conn.disconnect();
								conn = (HttpURLConnection) url.openConnection();
								conn.setInstanceFollowRedirects(true);
								conn.setRequestProperty("User-Agent", downloadAgent );
								if (downloadPostData!=null && !downloadPostData.isEmpty()) {
									conn.setDoOutput(true);
									conn.setFixedLengthStreamingMode(downloadPostData.getBytes().length);
									OutputStream out = new BufferedOutputStream(conn.getOutputStream());
									out.write(downloadPostData.getBytes());
									out.flush();
									out.close();
								}
							} catch (IOException e2) {
								WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD OPEN CONNECTION FAILED");
								WelraNorUtilities.closeSafely(outStream);
								downloadPath.delete();
								return 1; // download cancelled
							}
							// Asks for the rest of the file, uncompressed so the byte offset
							// matches the bytes already saved.
							conn.setRequestProperty("Accept-Encoding", "identity");
							conn.setRequestProperty("Range", "bytes=" + totalNumread + "-");
						} else {
							throw e;
						}
					}
					
					if (doneCopy) {
						break; // exit loop
					}
				}

			} catch (IOException e) {
				WelraNorLibrary.QWelraNorWriteLog(0, "DownloadFileTask.doInBackground DOWNLOAD FAILED " + downloadPath.toString() +
						"\n exception " + e.toString());
				WelraNorUtilities.printExceptionToLog(e);
				WelraNorUtilities.closeSafely(outStream);
				downloadPath.delete();
				if (hasData) {
					WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask FAILED DATA exception " + e.toString());
				} else {
					WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask FAILED NO DATA exception " + e.toString());
				}
				// A zero update lets the progress view redraw after a failure.
				publishProgress(0L);
				return 2; // download failed
			} finally {
				conn.disconnect();
			}
								
			// all bytes received now
			
			try {
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				WelraNorLibrary.QWelraNorWriteLog(0, "DownloadFileTask.doInBackground DOWNLOAD FAILED " + downloadPath.toString() +
						"\n exception " + e.toString());
				WelraNorUtilities.closeSafely(outStream);
				downloadPath.delete();
				publishProgress(0L);
				return 2; // download failed
			}
			
			WelraNorUtilities.closeSafely(outStream);
							
			long downloadTotal = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
			long downloadDone = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");

			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground: DOWNLOAD file " + downloadPath.toString() +
					" of " + totalNumread + " bytes, " + downloadDone + " of " + downloadTotal);
			
			publishProgress(0L);
			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground DOWNLOAD done");
			
			return 0; // success
		}

		/**
		 * With a progress dialog up, redraws it; otherwise a known total opens the dialog, with
		 * downloadPrevious reset so the first update draws.
		 */
		@Override protected void onProgressUpdate(Long... args) {
	        if (progressDialog != null) {
				updateProgressDialog(args[0]);
			} else {
				long totalDownload = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
				if (totalDownload > 0) {
					downloadPrevious = 0;
					showDialog(DIALOG_PROGRESS_ID);
				}
			}
		}

		/**
		 * Clearing downloadFileTask lets renderTask start the engine's next requested download;
		 * after a confirmed cancel the progress dialog is closed and the total zeroed.
		 */
		@Override
		protected void onPostExecute(Integer returnValue) {
			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.onPostExecute DOWNLOAD " + returnValue);
			downloadUrl = null;
			downloadPath = null;
			downloadFileTask = null;
			if (returnValue>=0) {
				WelraNorLibrary.QWelraNorSetDownloadDone(returnValue);
			}

			if (progressDialogCancelled) {
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.onPostExecute cancelling download");
				removeDialog(DIALOG_PROGRESS_ID);
				progressDialog = null;
				WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0L);
			}
		}
		
	}
}

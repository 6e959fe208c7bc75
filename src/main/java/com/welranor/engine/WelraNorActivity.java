package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Gallery;

import com.lorrirex.android.acaasr.acaasrandroid;
import java.io.File;
import java.util.ArrayList;

public class WelraNorActivity extends Activity {

    /**
     * The phase the native loop is running; renderTask reads it to decide what to do when the loop
     * ends.
     */
    public enum NativeState {
        SYNC, LOGIN, DOWNLOAD, SELECT, PRESENT
    }

    /**
     * The screen being shown; paired with NativeState when the native loop finishes.
     */
    public enum ActiveScreen {
        UNUSED, STARTUP, LOGIN, SELECT, PRESENT, QUITTING
    }

    /**
     * These ids are the keys for showDialog and removeDialog, so each must stay unique.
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
    private static final int DIALOG_LAST_ID = 19;
    private static final int DIALOG_WRONG_SYSTEM_DATE = 20;
    private static final int DIALOG_CHOOSE_STORAGE = 21;
    private static final int DIALOG_PERMISSIONS_EXPLANATION = 22;
    private static final int DIALOG_STILL_YOU = 23;
    /**
     * Permission request codes, matched in the permission result callback.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 200;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 201;

    private int first_time_mic = 1;

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean paused;
    private ActiveScreen currentActivity;
    private ActiveScreen nextActivity;
    private NativeState nativeCodeRunPhase;
    private WelraNorControllableThread nativeCodeLoopRunnable;
    private WelraNorControllableThread audioCaptureLoopRunnable;

    private WelraNorBroadcastClient broadcastClient;
    private WelraNorBroadcastServer broadcastServer;
    private WelraNorClient peerToPeerClient;
    private WelraNorServer server;
    private int nativeCodeResult;

    private String theDownloadingString;
    private String theProductName;

    private DownloadFileTask downloadFileTask;

    private InstallAndGoToLoginTask installAndGoToLoginTask;

    private String selectedUserName;
    private String selectedPassword;
    private int selectedUnit;
    private int selectedIndex;
    private String selectedProductPathString;

    private boolean clickThrough;
    private boolean progressDialogCancelled;

    private int percentage_last = -1;
    private String theMessage;

    private String dialogPrompt;
    private String dialogTitle;
    private String dialogButton1;
    private String dialogButton2;
    private String dialogButton3;
    private final String fourKErrorString = "4KERROR ";

    private boolean cancelDialogActive = false;

    private Gallery courseGallery;
    private CourseGalleryAdapter courseGalleryAdapter;

    private Gallery unitGallery;
    private UnitGalleryAdapter unitGalleryAdapter;

    private File localWelraNorDirectory;
    private File localWelraNorMusicDirectory;
    private File localWelraNorMoviesDirectory;
    private int localWelraNorLocaleCode;
    private int localWelraNorLocaleIndex;
    private String localWelraNorLocale;
    private String localWelraNorModel;
    private String localWelraNorDescription;

    private AsyncFileCopyTask asyncFileCopyTask;

    private WelraNorWidgetAd welraNorWidget;
    private ProgressDialog progressDialog;
    private Dialog promptDialog;
    private acaasrandroid ASR = null;
    private int asrChunkSize = 160;
    private boolean freshInstallation = false;

    private final DialogInterface.OnClickListener infoMenuListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            // The item index is the menu position, 0 to 5; any other index does nothing.
            switch (item) {
                case 0:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener about");
                    showDialog(DIALOG_ABOUT_ID);
                    break;
                case 1:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener report");
                    String deviceString = Build.MANUFACTURER + ' ' + Build.MODEL;
                    // On devices whose manufacturer and model contain "chrome", in any case, the
                    // report goes through the in-app email dialog, or the connect dialog when
                    // working offline.
                    if (deviceString.toLowerCase().contains("chrome")) {
                        if (WelraNorLibrary.QWelraNorGetWorkOffLine() == 1) {
                            Dialog dialog2 = createLoginConnectDialog();
                            dialog2.show();
                        } else {
                            Dialog dialogInternalEmail = createInternalEmailDialog();
                            dialogInternalEmail.show();
                        }
                    } else {
                        findLocalWelraNorDirectory(-2);
                        File file = new File(localWelraNorDirectory, "welranor_log.txt");
                        File pp_file = new File(localWelraNorDirectory, "QDebugPrintf.txt");
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{WelraNorLibrary.QWelraNorGetSupportEmailString("XX")});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "WelraNor Android Problem");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getLocalizedString("MSG_DescribeProblem"));
                        if (file.canRead()) {
                            // Each log is made readable to all users so the receiving mail app can
                            // open the file Uri.
                            file.setReadable(true, false);
                            uris.add(Uri.fromFile(file));
                        }
                        if (pp_file.canRead()) {
                            pp_file.setReadable(true, false);
                            uris.add(Uri.fromFile(pp_file));
                        }
                        // EXTRA_STREAM is added only when at least one log could be read; with
                        // none, the mail is sent without attachments.
                        if (!uris.isEmpty()) {
                            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener report " + ex.toString());
                        }
                    }
                    break;
                case 2:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener report (no email)");
                    if (WelraNorLibrary.QWelraNorGetWorkOffLine() == 1) {
                        Dialog dialog3 = createLoginConnectDialog();
                        dialog3.show();
                    } else {
                        Dialog dialogInternalEmail2 = createInternalEmailDialog();
                        dialogInternalEmail2.show();
                    }
                    break;
                case 3:
                    WelraNorLibrary.QWelraNorWriteLog(4, "infoMenuListener license");
                    showDialog(DIALOG_LICENSE_ID);
                    break;
                case 4:
                    WelraNorLibrary.QWelraNorWriteLog(4, "\nsync all records button pressed  <-------- \n");
                    // The payload dialog is shown before the sync cycle starts, so it is up while
                    // the cycle runs.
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

    private AlertDialog aboutDialog;
    /**
     * Does nothing while the about dialog has not been created.
     */
    public final Runnable updateAboutDialog = new Runnable() {
        public void run() {
            if (aboutDialog != null) {
                aboutDialog.setMessage(generateAboutMessageString());
            }
        }
    };

    private int theCounter;
    private int theCounter2;
    private int theCounter3;
    private int firstTime = 1;
    private int thePreviousProductIndex = -1;
    private long nextCycleTime;
    private final Handler cycleHandler;
    private final Runnable renderTask;

    /**
     * Last sleep state applied: 1 while the device is kept awake, 0 otherwise.
     */
    private int preventDeviceSleepOld;

    public final Runnable updatePeerDownload = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                updateProgressDialog(0);
            }
            // Stopping the peer client on cancel is checked on every progress update, so a cancel
            // takes effect at the next update.
            if (progressDialogCancelled && peerToPeerClient != null) {
                peerToPeerClient.stop();
            }
        }
    };
    public final Runnable finishPeerDownload = new Runnable() {
        public void run() {
            // Both progress dialog variants are removed, because either may be the one showing.
            removeDialog(DIALOG_PROGRESS_ID);
            removeDialog(DIALOG_PROGRESS_CANCEL_ID);
            progressDialog = null;
            WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0);
            // Installed products are rescanned only when the select screen is showing, since that
            // is the screen which lists them.
            if (currentActivity == ActiveScreen.SELECT) {
                WelraNorLibrary.QWelraNorUpdateInstalledProducts();
                updateSelectScreen();
            }
            // The sleep lock is released before the peer client is stopped.
            allowDeviceSleep();
            stopPeerToPeerClient();
        }
    };

    private PowerManager.WakeLock wakeLock = null;
    private float gCurrentScaleFactor = 1.0f;

    /**
     * Handler() binds to the looper of the constructing thread, which for an Activity is the main
     * thread, so renderTask always runs on the UI thread.
     */
    public WelraNorActivity() {
        cycleHandler = new Handler();
        // Polls the native engine every 10 ms while its loop runs, then handles the finished phase
        renderTask = new Runnable() {
            // One Paint is reused on every tick; reset() keeps settings from a previous
            // measurement from carrying over.
            private final Paint paint = new Paint();

            @Override
            public void run() {
                // The same native field carries the font size requested and, once written back,
                // the measured width in pixels; a value of zero or less means no measurement is
                // pending.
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
                // While a task is held here, no second download starts, even if the native start
                // flag stays positive across many ticks.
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
                // The flag is cleared before the refresh, so each native update causes exactly one
                // progress redraw.
                if (progressDialog != null && WelraNorLibrary.QWelraNorGetIntValue("downloadUpdate") != 0L) {
                    WelraNorLibrary.QWelraNorSetIntValue("downloadUpdate", 0L);
                    updateProgressDialog(0L);
                }
                // Capture starts when either recording or recognizing status is positive and no
                // capture loop exists, and stops only once both are zero or less.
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
                // Prompt sources are checked in this order: native prompt, tutor message, error
                // message, then global error. Each is considered only while promptDialog is null.
                if (promptDialog == null) {
                    byte[] promptBytes = WelraNorLibrary.QWelraNorGetStringValue("dialogPrompt");
                    if (promptBytes != null && promptBytes.length > 0) {
                        // showDialog reuses a cached dialog for the same id; removing it first
                        // makes the dialog be built again with the new strings.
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
                if (promptDialog == null) {
                    byte[] tutorBytes = WelraNorLibrary.QWelraNorGetStringValue("tutorMessageDetail");
                    if (tutorBytes != null && tutorBytes.length > 0) {
                        removeDialog(DIALOG_PROMPT_ID);
                        dialogPrompt = convertToUnicode(tutorBytes, localWelraNorLocaleIndex, true);
                        dialogTitle = null;
                        dialogButton1 = getLocalizedString("MSG_Button_Done");
                        dialogButton2 = null;
                        showDialog(DIALOG_PROMPT_ID);
                        // The tutor and error prompts also set the shared paused flag.
                        paused = true;
                    }
                }
                // Error messages are held back during the DOWNLOAD phase and shown on a later
                // tick.
                if (promptDialog == null && nativeCodeRunPhase != NativeState.DOWNLOAD) {
                    byte[] errorBytes = WelraNorLibrary.QWelraNorGetStringValue("errorMessage");
                    if (errorBytes != null && errorBytes.length > 0) {
                        removeDialog(DIALOG_PROMPT_ID);
                        dialogPrompt = convertToUnicode(errorBytes, localWelraNorLocaleIndex, true);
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
                        dialogButton1 = getLocalizedString("MSG_Button_Done");
                        dialogButton2 = null;
                        dialogButton3 = null;
                        showDialog(DIALOG_PROMPT_ID);
                        paused = true;
                    }
                }
                // A left coordinate of zero or more is a pending pixel read; writing -1 back marks
                // it answered, so the colour is sampled once per request rather than on every
                // tick.
                if (welraNorWidget != null) {
                    int pixelLeft = WelraNorLibrary.QWelraNorGetPixelLeft();
                    if (pixelLeft >= 0) {
                        int pixelTop = WelraNorLibrary.QWelraNorGetPixelTop();
                        WelraNorLibrary.QWelraNorSetPixelColor(welraNorWidget.getPixelRGBA(pixelLeft, pixelTop));
                        WelraNorLibrary.QWelraNorSetPixelLeft(-1);
                    }
                    welraNorWidget.Update();
                }
                // preventDeviceSleepOld remembers the last applied state, so the wake lock is
                // taken or released only on a change of the native flag, not every 10 ms.
                if (WelraNorLibrary.QWelraNorGetIntValue("preventDeviceSleep") != 0L) {
                    if (preventDeviceSleepOld == 0) {
                        preventDeviceSleep();
                        preventDeviceSleepOld = 1;
                    }
                } else if (preventDeviceSleepOld != 0) {
                    allowDeviceSleep();
                    preventDeviceSleepOld = 0;
                }
                // The task reposts itself only while the native loop runs; once it stops, the
                // cleanup below runs exactly once and the polling ends.
                if (nativeCodeLoopRunnable != null && nativeCodeLoopRunnable.isRunning()) {
                    nextCycleTime = System.currentTimeMillis() + 10L;
                    cycleHandler.postDelayed(this, 10L);
                } else {
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask.run END");
                    WelraNorLibrary.QWelraNorWriteLog(4, "renderTask cleans up");
                    // Cleared so the loop is seen as finished by later checks.
                    nativeCodeLoopRunnable = null;
                    if (progressDialog != null) {
                        removeDialog(DIALOG_PROGRESS_ID);
                        removeDialog(DIALOG_PROGRESS_CANCEL_ID);
                        progressDialog = null;
                        // The total is reset together with the dialog so a later download does not
                        // start from the old figure.
                        WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0L);
                    }
                    switch (currentActivity) {
                        case LOGIN:
                            if (nativeCodeRunPhase == NativeState.LOGIN) {
                                // Any result outside 0 to 7 is treated as a wrong system date.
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
                                        // Offline mode is recorded before the dialog so later
                                        // choices see it.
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
                                        // Removed first so the dialog is rebuilt with the current
                                        // native message text.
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
                            // A finished download keeps the select screen and only refreshes it; a
                            // finished select moves to the presentation, and a finished
                            // presentation returns to select.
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
}

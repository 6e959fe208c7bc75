package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorrirex.android.acaasr.acaasrandroid;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Locale;

public class WelraNorActivity extends Activity
{
    public enum NativeState { SYNC, LOGIN, DOWNLOAD, SELECT, PRESENT }
    public enum ActiveScreen { UNUSED, STARTUP, LOGIN, SELECT, PRESENT, QUITTING }
    private ActiveScreen currentActivity;
    private ActiveScreen nextActivity;

    private File localWelraNorDirectory;
    private String localWelraNorLocale;
    private int localWelraNorLocaleCode;
    private int localWelraNorLocaleIndex;
    private acaasrandroid ASR;

    private DownloadFileTask downloadFileTask;



    private static boolean paused;

    private PowerManager.WakeLock wakeLock;

    
    private WelraNorControllableThread nativeCodeLoopRunnable;
    private WelraNorWidgetAd welraNorWidget;
    private WelraNorServer server;
    private WelraNorBroadcastServer broadcastServer;
    private WelraNorBroadcastClient broadcastClient;



    /**
     * Builds the presentation screen. The speech model file is checked, and the payload extracted
     * if the file is unreadable, before speech recognition can be activated below.
     */
    private void configurePresentScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "configurePresentScreen");

        File soundFile = new File(localWelraNorDirectory, "techm/sr/enu_16k_p_1_a.mod");
        if( !soundFile.canRead() )
        {
            extractPayload();
        }

        // The stored setting has three values. -1 means never set, and it is stored as disabled so
        // later starts read 0.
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
        scaleViewTree(findViewById(R.id.presentViewArea), (float)-1);

        // The widget's size comes from presentArea's layout params, read after scaleViewTree has
        // run over the tree.
        ViewGroup.LayoutParams layoutParams = presentArea.getLayoutParams();
        welraNorWidget = new WelraNorWidgetAd(this, videoView, layoutParams.width, layoutParams.height);

        presentArea.addView(welraNorWidget);

        analyzeViewTree(findViewById(R.id.presentViewArea), 0);

        // The native loop starts only once the widget is attached to the layout.
        startBackgroundCycle(NativeState.PRESENT);
        WelraNorLibrary.QWelraNorWriteLog(4, "BLACK_SCREEN 5");
        
        // paused is static, so it outlives a recreated activity in the same process. It is cleared
        // once the present screen is up again.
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
     * Resets the screen state machine to UNUSED then STARTUP, and picks the content locale from
     * the system language. Name, code and index are always set together as one triple. A language
     * with no match keeps the English defaults.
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
        
        // A result of 0 from compareToIgnoreCase means a case-insensitive exact match of the
        // language code.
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
            String china = Locale.CHINA.toString();
            String taiwan = Locale.TAIWAN.toString();
            String fullCode = systemLocale.toString();
            // The startsWith tests run first, so any Chinese locale beginning with zh_CN, zh_TW or
            // zh_HK is settled here, including forms with extra suffixes. Other Chinese locales
            // fall to the last else.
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
                localWelraNorLocaleCode    = 2052;
                localWelraNorLocaleIndex   = 10;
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
                localWelraNorLocaleCode    = 1028;
                localWelraNorLocaleIndex   = 10;
            }

                    
        }
        else
        if( languageCode.compareToIgnoreCase("pt") == 0 )
        {
            // Portuguese Brazil or Portugal

            String fullCode = systemLocale.toString();

            // Any Portuguese locale other than pt_BR gets the Portugal values. Both variants share
            // index 6.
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


        // Clears these native strings so text from an earlier session is not shown again.
        WelraNorLibrary.QWelraNorSetStringValue("dialogPrompt", "");
        WelraNorLibrary.QWelraNorSetStringValue("tutorMessageDetail", "");

        // Removes cached managed dialogs 0 to 18 so onCreateDialog builds them fresh next time.
        // Ids 20, 21 and 23 fall outside this range and stay cached.
        for( int i=0; i<19; ++i )
        {
            removeDialog(i);
        }
    }


    /**
     * Nothing is written while currentActivity is null, which is before the first setDefaultState.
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
     * Only the native state is restored. The saved "currentActivity" string is not read back, so
     * the Java side always restarts from STARTUP.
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


    void configureScreenState()
    {
        // This early return lets onResume, onRestoreInstanceState and onCreate all call
        // configureScreenState without rebuilding a screen that is already up. UNUSED never
        // returns early here.
        if(currentActivity!=ActiveScreen.UNUSED && currentActivity==nextActivity)
        {
            return;
        }

        // currentActivity is null only before setDefaultState has ever run. Filling it in here
        // matters because switching on a null enum throws NullPointerException.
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
        
        
        // Native state is reinitialised only after the old screen is torn down and before the
        // login screen is built.
        if( nextActivity == ActiveScreen.LOGIN )
        {
            WelraNorLibrary.QWelraNorReInit();
        }


        // The new screen is recorded before it is configured. QUITTING matches no case below, so
        // after this call nothing is built.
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
     * Audio stops and the download is told to end before the screen is torn down. ASR is closed
     * only after the screen has been left. Native memory is freed and then checked, and
     * System.exit(0) ends the process, so no further lifecycle teardown runs.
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
     * Ids are matched one by one, not in sequence. An unlisted id returns null, so no dialog is
     * shown for it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "onCreateDialog: " + id);
        
        switch( id )
        {
            case 0:
                return createPayloadDialog();
            case 1:
                return createInstallDialog();
            case 20:
                return createWrongDateDialog();
            case 2:
                return createServerDialog();
            case 3:
                return createInfoDialog();
            case 4:
                return createAboutDialog();
            case 23:
                return createStillYouDialog();
            case 18:
                return createChangePasswordDialog();
            case 5:
                return createLicenseDialog();
            case 6:
                return createDownloadDialog();
            case 7:
                return createProgressDialog();
            case 8:
                return createProgressCancelDialog();
            case 9:
                return createLoginFailedDialog();
            case 10:
                return createLoginEmailDialog();
            case 11:
                return createLoginMessageDialog();
            case 12:
                return createLoginConnectDialog();
            case 13:
                return createLoginOfflineDialog();
            case 14:
                return createLoginMustUpdateDialog();
            case 15:
                return createLoginMayUpdateDialog();
            case 16:
                return createReallyQuitDialog();
            case 17:
                return createPromptDialog();
            
            case 21:
                return createSelectStorageDialog();
        }
        
        return null;
    }


    
    /**
     * This runs on every showDialog, even for a cached dialog, so the about and progress dialogs
     * are refreshed each time. The casts rely on these ids having been built by the matching
     * create methods.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        WelraNorLibrary.QWelraNorWriteLog(4, "onPrepareDialog: " + id);

        switch( id )
        {
            case 4:
                prepareAboutDialog((AlertDialog)dialog);
                break;
            case 7:
                prepareProgressDialog((ProgressDialog)dialog);
                break;
        }
    }

    
    /**
     * This is idempotent, and the port is fixed at 8080. The back reference is set before start.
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
     * Starts only when the server has an address. Otherwise the object is kept with the
     * placeholder "not started" and is not started, and stopBroadcastServer still calls stop on
     * it.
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
     * This is idempotent. Unlike the broadcast server, the client is started even when no server
     * address exists, carrying "not started" instead.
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
     * The lock is created once and reused. The isHeld check keeps acquires from stacking, since a
     * default wake lock is reference counted and each acquire would need its own release.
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
     * Posts to the UI thread, so this can be called from any thread, since views must only be
     * touched on the UI thread.
     */
    public void playclicksound()
    {
        final WelraNorActivity activity = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.getWindow().getDecorView().findViewById(android.R.id.content).playSoundEffect(SoundEffectConstants.CLICK);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("AndroidLifecycle", "onCreate");


        // An empty VmPolicy turns off all VM-level StrictMode checks for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        super.onCreate(savedInstanceState);

        WelraNorLibrary.welraNorActivity = this;        
        
        WelraNorLibrary.QWelraNorWriteLog(4, "onCreate LIFECYCLE start");
        
        // A process-wide cookie store lets HttpURLConnection keep cookies across requests.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // -1 means no storage choice has been stored yet.
        int whichStorage = sharedPref.getInt("storagePref", -1);

        getStoragePermissions();

        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // If write permission is not already granted, no screen is built in onCreate.
        if( hasPermission == PackageManager.PERMISSION_GRANTED )
        {
            // With more than one external files area and no stored choice, dialog 21 is shown and
            // startup waits for it.
            if( ContextCompat.getExternalFilesDirs(this, null).length>1 )
            {
                // multiple storage areas likely exist
                if( whichStorage == -1 )
                {
                    // user has not had this dialog displayed yet
                    showDialog(21);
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
                sharedPref = getPreferences(this.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("storagePref", 0);
                editor.apply();

                doBasicStartup(0);
            }
        }

        // This runs after startup. With a saved bundle it resets the screen state to UNUSED and
        // STARTUP, so the next configureScreenState builds the startup screen again.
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
     * Native state is restored here a second time, after onCreate has already restored it.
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


    @Override
    protected void onResume()
    {
        Log.d("AndroidLifecycle", "onResume");

        
        WelraNorLibrary.QWelraNorWriteLog(4, "\n\nvvvvvvvvvvvvvvvvvvvvvvv 5555555555555555555 vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv onResume LIFECYCLE start\n");
        super.onResume();

        // A native loop kept from before the pause is told the app is no longer quitting.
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

        if( currentActivity==ActiveScreen.PRESENT )
        {
            // This flag is set before GetReturningFromBackground is queried below, and only while
            // the present screen is active.
            WelraNorLibrary.QWelraNorSetReturningFromBackground();
        }
        
        // On a forced logout, both fields are set to LOGIN before the login screen is built, so
        // the configureScreenState call below returns early instead of tearing it down again.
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

        // The server is started with the directory found here, after the screen has been
        // configured.
        findLocalWelraNorDirectory(-2);

        // start our server and the broadcast client
        startServer(localWelraNorDirectory);
        startBroadcastClient();
        
        WelraNorLibrary.QWelraNorWriteLog(4, "^^^^^^^^^^^^^^^^^^^^^^^ 5555555555555555555 ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ onResume LIFECYCLE done\n");
    }


    /**
     * The native side is told about going into the background only on the present screen, before
     * super.onPause. This pairs with SetReturningFromBackground in onResume. The server and
     * broadcast client keep running through a pause.
     */
    @Override
    protected void onPause()
    {
        Log.d("AndroidLifecycle", "onPause");
        
        
        WelraNorLibrary.QWelraNorWriteLog(4, "\n\nvvvvvvvvvvvvvvvvvvvvvvv 4444444444444444444 vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv onPause LIFECYCLE start\n");
        WelraNorLibrary.QWelraNorWriteLog(4, "Android onPause LIFECYCLE");

        
        if( currentActivity==ActiveScreen.PRESENT )
        {
            WelraNorLibrary.QWelraNorGoingInToBackground();
        }
        
        super.onPause();


        
        WelraNorLibrary.QWelraNorWriteLog(4, "^^^^^^^^^^^^^^^^^^^^^^^ 4444444444444444444 ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ onPause LIFECYCLE done\n\n");
    }


}

package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.android.acaasr.acaasrandroid;
import java.io.File;
import java.text.DecimalFormat;

/**
 * Class to display application activity
 *
 */
public class WelraNorActivity extends Activity
{
    /**
     * States in which the class that runs the native code can be.
     */
    public enum NativeState
    {
        SYNC,
        LOGIN,
        DOWNLOAD,
        SELECT,
        PRESENT
    }
    
    /**
     * States for the screens that can be shown to the user
     */
    public enum ActiveScreen
    {
        UNUSED,
        STARTUP,
        LOGIN,
        SELECT,
        PRESENT,
        QUITTING
    }
    
    private WelraNorControllableThread audioCaptureLoopRunnable;
    private acaasrandroid ASR;                              //acapela speech recognition
    private int asrChunkSize;
    private boolean clickThrough;
    private WelraNorControllableThread nativeCodeLoopRunnable;
    /**
     * Static, so the pause state is shared by every instance of this activity; button 1 of the
     * prompt dialog clears it.
     */
    private static boolean paused=false;
    private ActiveScreen nextActivity;
    private NativeState nativeCodeRunPhase;
    private InstallAndGoToLoginTask installAndGoToLoginTask;
    private DownloadFileTask downloadFileTask;
    private ProgressDialog progressDialog;
    private boolean cancelDialogActive;
    private Dialog promptDialog;
    private String dialogTitle;
    private String dialogPrompt;
    private String dialogButton1;
    private String dialogButton2;
    private String dialogButton3;
    private File localWelraNorDirectory;
    private String theDownloadingString;
    private String theMessage;
    private String theProductName;
    private int theCounter=0; 
    private int theCounter2=0; 
    private int theCounter3=0; 
    private int firstTime=0;  
    private int thePreviousProductIndex;
    private int first_time_mic=1; 
    /**
     * Starts at -1 so the first progress update without a download task is always drawn.
     */
    private int percentage_last = -1;
    
    private boolean freshInstallation;
    private String selectedUserName;
    private String selectedPassword;
    private int selectedIndex;

    /*
     * updateProgressDialog reports download progress to user
     */
    private void updateProgressDialog(long progressTotal)
    {
    	// Overwritten in both branches below.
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
        if (downloadTotal > 0) {
        	// Total is padded by 20% first, so the bar lags real progress; e.g. 400000 done plus
        	// 100000 in flight of a 1000000 total gives 500000 * 99.9 / 1200000 = 41%, and the
        	// value is then clamped to 0..99 so the bar never shows 100 from here.
        	percentage = (int) ((float) (downloadProgress + progressTotal) * 99.9F / (float) downloadTotal);
        	percentage = (percentage < 0) ? 0 : ((percentage > 99) ? 99 : percentage);
        	percentage = (percentage > 99) ? 99 : percentage;
        } else {
        	percentage = 0;
        }
        
        // Label and product name are set up only while below 10%, so later calls reuse whatever
        // was set at the start of a download.
        if (percentage < 10){
       	 	theCounter++;
       	 	
       	// Setting firstTime to 1 forces the label to be reloaded and the counters reset on the
       	// next early update.
       	if (firstTime == 1)
       		{
       			theDownloadingString = getLocalizedString("MSG_Message_Downloading1");
       			firstTime = 0;
       			theCounter = 0; theCounter2 = 0; theCounter3 = 0;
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
       	theCounter3++;
 
        // These clamps come after the percentage is computed, so they only change the text shown;
        // a negative total is displayed as 1000000, while the padded total is what the text shows
        // otherwise.
        if (downloadProgress < 0) downloadProgress = 0;
        if (downloadTotal < 0) downloadTotal = 1000000;
          if (this.downloadFileTask != null)
        {
            long downloadPrevious = this.downloadFileTask.getDownloadPrevious();
            // The last shown percentage lives in the download task while one exists, so a new task
            // starts its own comparison; redrawing and logging happen only when the value changes.
            if (percentage != downloadPrevious)
            {
                progressDialog.setProgress(percentage);
                progressDialog.setMessage(theDownloadingString + " " + theProductName + "\n" + formatter.format(downloadProgress) + " / " + formatter.format(downloadTotal));
                WelraNorLibrary.QWelraNorWriteLog(4, "updateProgressDialog DOWNLOAD PROGRESS-1 " + percentage + "% at " + downloadProgress + "+" + progressTotal
                        + " of " + downloadTotal);
                theCounter2++;
                this.downloadFileTask.setDownloadPrevious((long) percentage);
            }
        }
        else
        {
            // Without a download task the last value is kept locally; it starts at -1 so the first
            // call always draws.
            if (percentage != percentage_last)
            {
                progressDialog.setProgress(percentage);
                progressDialog.setMessage(theDownloadingString + " " + theProductName + "\n" + formatter.format(downloadProgress) + " / " + formatter.format(downloadTotal));
                WelraNorLibrary.QWelraNorWriteLog(4, "updateProgressDialog DOWNLOAD PROGRESS-2 " + percentage + "% at " + downloadProgress + "+" + progressTotal
                        + " of " + downloadTotal);
                theCounter2++;
                percentage_last = percentage;
            }
        }
        // Shown on every call, so a dialog hidden by createPromptDialog reappears on the next
        // progress report.
        progressDialog.show();
    }

   private void LaunchAWebPage()
    {
    	String WebPageURL;
    	WebPageURL = WelraNorLibrary.QWelraNorGetWebPageURL();
    	WelraNorLibrary.QWelraNorWriteLog(4, "LaunchWebPage " + WebPageURL);
    	// Nothing is launched for an empty URL.
    	if (WebPageURL.isEmpty() == false) {
	 	   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WebPageURL));
		   startActivity (browserIntent);
    	}
    }
   
   private void DownloadApplicationUpdate()
   {
    	String url = WelraNorLibrary.QWelraNorGetAppURL();
    	WelraNorLibrary.QWelraNorWriteLog(4, "DownloadApplicationUpdate " + url);
    	if (url.isEmpty() == false) {
    		Intent intent = new Intent();

    		// Opens the downloads directory in the native file manager.
    		intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
    		this.startActivity(intent);

    		// Launches a browser to open the download link.
    		Intent intent2 = new Intent(Intent.ACTION_VIEW);
    		intent2.setData(Uri.parse(url));
    		this.startActivity(intent2);

    		// Quits the application in the background.
    		new AsyncQuitTask(this).execute();
    	}
    }
   
    private Dialog createPromptDialog()
    {
        ProgressDialog progressDialog;
        AlertDialog.Builder promptDialogBuilder;

        WelraNorLibrary.QWelraNorWriteLog(4,"createPromptDialog " + dialogPrompt);
        progressDialog = this.progressDialog;
        if (progressDialog != null)
        {
            // Hidden rather than dismissed so updateProgressDialog can show it again.
            progressDialog.hide();
        }

        promptDialogBuilder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        
        if ((dialogTitle != null) && (dialogTitle.isEmpty() == false))
        {
            promptDialogBuilder.setTitle(dialogTitle);
        }
        promptDialogBuilder.setMessage(dialogPrompt);
        // A button is added only when its text is non-empty; dialogResult 1, 2 and 3 map to
        // positive, negative and neutral.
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
                    // Clearing the reference lets the next prompt build a new dialog.
                    promptDialog = null;
                    // Only button 1 also clears tutorMessageDetail and releases the pause, and
                    // only while the native loop runs in the PRESENT phase.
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
        // Not cancelable, so dialogResult is set only by a button; with all three texts empty the
        // user cannot close it.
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
        if ((networkInfo != null) && networkInfo.isConnected())
        {
            NetworkInfo networkInfo2;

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
            networkInfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((networkInfo2 != null) && networkInfo2.isConnected())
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
    
    private void startAudioCapture()
    {
    	File vocFile;
    	File settingsFile;

        if (ASR!=null && WelraNorLibrary.QWelraNorGetAudioRecognizingStatus()>0)
        {
	    	vocFile = new File(WelraNorLibrary.QWelraNorGetSpeechVocabulary());
	    	settingsFile = new File(WelraNorLibrary.QWelraNorGetSpeechSettings());
	    	
	    	// An unreadable path is retried in lower case, since file names on the device are case
	    	// sensitive.
	    	if ((vocFile.canRead() == false)) {
	    		String tempFileName;
	    		
	    		tempFileName = vocFile.toString().toLowerCase();
	    		vocFile = new File(tempFileName);
	    	}
	    	
	    	if((settingsFile.canRead() == false)) {
	    		String tempSettingFileName;
	    		
	    		tempSettingFileName = settingsFile.toString().toLowerCase();
	    		settingsFile = new File(tempSettingFileName);
	    	}
	    	
	    	WelraNorLibrary.QWelraNorWriteLog(4, "startAudioCapture vocPath=" + vocFile.toString() + (vocFile.canRead()?" exists"
	                : " MISSING"));
	    	WelraNorLibrary.QWelraNorWriteLog(4, "startAudioCapture settingsPath=" + settingsFile.toString() + (settingsFile.canRead()?" exists"
	                : " MISSING"));
        
	        // The vocabulary must load before the settings; any failure drops ASR, and the capture
	        // thread below is still started, with a null recognizer.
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
        	    	ASR.setSetting(403, 1);
        	    	ASR.setSetting(404, 1);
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
        	// Only one capture thread exists at a time; it runs one priority step above the caller
        	// and takes the chunk size read in activateSpeechRecognition.
        	audioCaptureLoopRunnable = new WelraNorControllableThread(Thread.currentThread().getPriority()+1, new AudioCaptureLoopRunnable(this, ASR, asrChunkSize),"AudioCapture");
        	audioCaptureLoopRunnable.start();
        }
        
    }

    private void stopAudioCapture()
    {
        if (audioCaptureLoopRunnable != null)
        {
        	// Clearing the reference lets the next startAudioCapture create a fresh thread.
        	audioCaptureLoopRunnable.stop();
        	audioCaptureLoopRunnable = null;
        }
    } 

    void activateSpeechRecognition()
    {

        File modelPath;
        File vocPath;
        File settingsPath;
        long fileSize;
        // Returns early when a recognizer exists; every failure path below sets ASR back to null
        // so a later call tries again.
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
            // A model file of 1000000 bytes or less is treated as corrupt rather than handed to
            // the recognizer.
            if (fileSize > 1000000)
            {
                int modResult = ASR.initAsr(modelPath.toString(),vocPath.toString());
                if (modResult == 0)
                {
                    WelraNorLibrary.QWelraNorWriteLog(4, "activateSpeechRecognition ASR initialized OK");
                    int settingsResult = ASR.loadSettings(settingsPath.toString());
                    if (settingsResult == 0)
                    {
                        int samplingFrequency = (int) ASR.getSetting(10000);
                        // The chunk size is kept for the capture loop; the sampling frequency is
                        // only logged.
                        asrChunkSize = (int) ASR.getSetting(19999);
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
    
    private Dialog createPayloadDialog()
    {
        ProgressDialog progressDialog;

        WelraNorLibrary.QWelraNorWriteLog(4,"createPayloadDialog");
        progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Spinner only, and it cannot be cancelled by the user.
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
        Dialog installDialog;

        WelraNorLibrary.QWelraNorWriteLog(4,"createInstallDialog");
        String pleaseWait = getLocalizedString("MSG_PleaseWait");

        ProgressDialog installProgress = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        installProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // only show the text when a translation was found
        if(pleaseWait.compareTo("MSG_PleaseWait") != 0) {
        	installProgress.setMessage(pleaseWait);
        }
        installDialog = installProgress;
        installDialog.setCancelable(false);
        installDialog.setCanceledOnTouchOutside(false);
        return (installDialog);
    }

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
        // The tree is analyzed before and after scaling so both layouts are logged.
        analyzeViewTree(view, 0);
        scaleViewTree(findViewById(R.id.startupViewArea),-1.0F);
        view = findViewById(R.id.startupViewArea);
        analyzeViewTree(view, 0);
        
        
        // The install task is started at most once, even if this screen is configured again.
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

    private void leaveStartupScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4,"leaveStartupScreen");
        // Removes dialog 0, the same one removeSyncingDialog removes.
        removeDialog(0);
    }

    private void configureLoginScreen()
    {
        WelraNorLibrary.QWelraNorWriteLog(4,"configureLoginScreen");
        setContentView(R.layout.loginview);
        String shownLicenseWords = "";
        
        // The offline flag is set before updateLoginScreen reads it.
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
            		
                    findLocalWelraNorDirectory(-2);           	
            		if(localWelraNorDirectory != null) {
            			directoryEntries = localWelraNorDirectory.list();
            			if ((directoryEntries != null)) {
            	            for (String entryName : directoryEntries) {
            	            	// Only entries whose names start with data_i_, in any case, are
            	            	// deleted; other files stay.
            	            	if (entryName.matches("(?i:data_i_.*)")) {
            	            		accountDir = new File(localWelraNorDirectory,entryName);
            	            		WelraNorLibrary.QWelraNorWriteLog(0, "RESET delete " + accountDir.toString());
            	            		DeleteRecursive(accountDir);
            	            	}
            	            }
            			}
                       }
            		// Removing this file and going back to STARTUP makes the installation run
            		// again.
            		versionPath = new File(localWelraNorDirectory,"version2a.ini");
            		if (versionPath.canRead()) {
            			versionPath.delete();
            		}
            	
            		nextActivity = ActiveScreen.STARTUP;
            		configureScreenState();
            	}
            	else{
            		// Retested at click time because the network may have changed since the screen
            		// was built.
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
            	showDialog(2);
            }
        });
        
        
        Button infoButton = (Button) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                WelraNorLibrary.QWelraNorWriteLog(4,"infoButton.onClick");
                showDialog(3);
            }
        });
        
        View view = findViewById(R.id.loginViewArea);
        analyzeViewTree(view,0);
        scaleViewTree(findViewById(R.id.loginViewArea),-1.0F);
        view = findViewById(R.id.loginViewArea);
        analyzeViewTree(view,0);
        
        // Permissions are requested only on the first login screen of this activity instance.
        if(first_time_mic == 1){
            getMicrophonePermissions();
            first_time_mic = 0;
        }
        
        // A fresh installation shows the license text and opens dialog 2 at once, the same one the
        // server button opens.
        if (freshInstallation)
        { 
        	showDialog(2);
        }

    }

    public void removeSyncingDialog()
    {
        removeDialog(0);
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
        		String description = input.getText().toString();
        		findLocalWelraNorDirectory(-2);
        		// The report is sent from the local data directory on its own thread so the dialog
        		// closes without waiting.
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
}

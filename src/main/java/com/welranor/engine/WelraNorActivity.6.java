package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;

public class WelraNorActivity extends Activity {
	private WelraNorBroadcastClient broadcastClient;
	private Gallery courseGallery;
	private CourseGalleryAdapter courseGalleryAdapter;
	private File localWelraNorDirectory;
	private int localWelraNorLocaleIndex;
	private WelraNorControllableThread nativeCodeLoopRunnable;
	private int nativeCodeResult;
	private NativeState nativeCodeRunPhase;
	private WelraNorClient peerToPeerClient;
	private ProgressDialog progressDialog;
	private int selectedIndex;
	private String selectedProductPathString;
	private int selectedUnit;
	private Gallery unitGallery;
	private UnitGalleryAdapter unitGalleryAdapter;
	private long nextCycleTime;
	private final Handler cycleHandler;
	private final Runnable renderTask;

	public enum NativeState {
		SYNC,
		LOGIN,
		DOWNLOAD,
		SELECT,
		PRESENT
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
	
	private void updateLoginScreen() {
		WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen");
		WelraNorLibrary.QWelraNorGetServerSaved();
		int server = WelraNorLibrary.QWelraNorGetRecordsServer();
		
		ImageView image = (ImageView)findViewById(R.id.loginImage);
		if (image == null) {
			WelraNorLibrary.QWelraNorWriteLog(4, "updateLoginScreen username loginImage was null.");
		} else {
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
		long wo = WelraNorLibrary.QWelraNorGetWorkOffLine();
		if (wo == 0) {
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

	private void deleteCurrentCourse() {
		if (selectedProductPathString != null) {
			File productFileDescriptor = new File(selectedProductPathString);
			WelraNorLibrary.QWelraNorWriteLog(4, "deleteCurrentCourse Remove " + productFileDescriptor.toString());
			DeleteRecursive(productFileDescriptor);
		}
	}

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

		if (!offline && (bytesUsed < bytesFree)) {
			WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", total);
			WelraNorLibrary.QWelraNorSetIntValue("downloadProgress",
					progress);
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

		if ((mustDownload != 1)
				&& (mustDownload != 7)
				&& (WelraNorLibrary.QWelraNorGetProductNumber(selectedIndex) < 100)) {
			builder.setNeutralButton(
					getLocalizedString("MSG_Button_Uninstall"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							showDialog(1);
							deleteCurrentCourse();
							removeDialog(1);
							updateSelectScreen();
						}
					});
		}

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

						if (courseGalleryAdapter.getMustDownload() == 1 || 
								courseGalleryAdapter.getMustDownload() == 6) {
							removeDialog(6);
							showDialog(6);

						}
					} else {
						showDialog(7);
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

						if (!courseGalleryAdapter.getIsLocked(selectedIndex)) {
							removeDialog(6);
							showDialog(6);
						}
					} else {
						showDialog(7);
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

				if (courseGalleryAdapter.getIsActive() && unitGalleryAdapter.getIsActive(position)) {
					selectedUnit = position;					
					unitGallery.cancelLongPress();
					startBackgroundCycle(NativeState.SELECT);
				} else if (progressDialog != null) {
					showDialog(7);
				}
			}
		});

		Button button = (Button) findViewById(R.id.infoButton);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				WelraNorLibrary.QWelraNorWriteLog(4,"infoButton.onClick");
				showDialog(3);
			}
		});

		analyzeViewTree(findViewById(R.id.selectViewArea), 0);
		scaleViewTree(findViewById(R.id.selectViewArea), -1.0f);
		analyzeViewTree(findViewById(R.id.selectViewArea), 0);
		
		updateSelectScreen();
	}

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

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-2");
		courseGalleryAdapter.setCurrentSelection(selectedIndex);

		WelraNorLibrary.QWelraNorWriteLog(4, "updateSelectScreen-3");
		if ((selectedIndex < 0)
				|| (selectedIndex > WelraNorLibrary.QWelraNorGetProductCount() - 1)) {
			WelraNorLibrary.QWelraNorWriteLog(5,
					"updateSelectScreen: index out of range, reset to 0");
			selectedIndex = 0;
		}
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
		removeDialog(7);
		progressDialog = null;
		WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0L);

	}

	public int getStringWidth(String text, float scale, int style, Paint paint) {
		if (text == null)
			return 0;
		setupPaint(scale, style, paint);
		if ((style & 2) != 0)
			text = text + ".";
		return (int) (paint.measureText(text) + 0.5f);
	}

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

	void startBackgroundCycle(NativeState newState) {
		
		if (nativeCodeLoopRunnable == null) {
			nativeCodeRunPhase = newState;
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
			peerToPeerClient.welranorActivity = this;
		}
	}
	
	private void stopPeerToPeerClient(){
		if (peerToPeerClient != null) {
			peerToPeerClient.stop();
			peerToPeerClient = null;
		}
	}
	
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
			showDialog(7);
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

}

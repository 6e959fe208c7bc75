/*
 * Gathers the Java side of the native bridge: most members are native declarations bound to the
 * welranor library, which the static initializer loads the first time the class is used. Alongside
 * them sit the code page table, size constants, a click-sound hook on a shared activity reference,
 * and two file helpers. TruncateFile and CopyFile report failure as a false return, except for the
 * cases they let escape, and log every problem through the native QWelraNorWriteLog. So even these
 * pure-Java helpers depend on the library having loaded. Some natives are synchronized on the
 * class lock while most are not.
 */
package com.welranor.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

class WelraNorLibrary {

	//Code pages.
	public static final String[] codePages = {
		"Cp1252",	"Cp1252",	"Cp1252",	"SJIS", 	"MS949",	"Big5",
		"Cp1252",	"Cp1252",	"MS874",	"Cp1254",	"MS936",	"Cp1252",
		"Cp1256",	"Cp1252",	"Cp1252",	"Cp1250",	"Cp1250",	"Cp1253",
		"Cp1250",	"Cp1250",	"Cp1250",	"Cp1250",	"Cp1251",	"Cp1251"
	};
	
	//Activity indicator related constants
	public static final int kMinimumFileSizeToDisplayActivityIndicator = 500 * 1024;
	
	
	public static final int kMinimumMediaFileSize = 4196;
	public static final int kTruncatedFileSize = 4096;
	public static final int kMaximumStubFileSize = 1024;
	
	/**
	 * Public and writable from anywhere, with no locking and no volatile. PlaySystemClick is its
	 * only reader here and treats null as having no activity.
	 */
	public static WelraNorActivity welraNorActivity = null;

	public static void PlaySystemClick() {
		// Does nothing until welraNorActivity is assigned, since it is null when the class loads.
		if (welraNorActivity != null) {
			welraNorActivity.playclicksound();
		}
	}
	
	/**
	 * Returns false for any activity passed, null included, without reading it.
	 */
	public static boolean AllowPasswordChange(WelraNorActivity activity) {
		return false;
	}
	
	/**
	 * Returns false when the file cannot be opened or truncated, or when the close fails
	 * afterwards.
	 */
	public static boolean TruncateFile(File file, long length) {
		// Ends true only when both truncate and close succeed. FileOutputStream creates the file
		// if it is missing and opens it in append mode, so the bytes before length are kept. A negative length makes truncate throw
		// IllegalArgumentException, which is not caught here, though finally still closes the
		// stream.
		boolean truncate = false;
		
		FileOutputStream truncateStream = null;
		
		try {
			truncateStream = new FileOutputStream(file, true);
			// FileChannel.truncate only shrinks a file. For example, a 10000-byte file cut to 4096
			// keeps bytes 0 to 4095, while a length at or above the current size leaves the file
			// as it was.
			truncateStream.getChannel().truncate(length);
			truncate = true;
		}
		catch (FileNotFoundException fileNotFoundException) {
			QWelraNorWriteLog(4, "TruncateFile " + file.toString() + " failed with exception " + fileNotFoundException.toString());
		}
		catch (IOException ioException) {
			QWelraNorWriteLog(4, "TruncateFile " + file.toString() + " failed with exception " + ioException.toString());
		}
		finally {
			if (truncateStream != null) {
				try {
					truncateStream.close();
				} catch (IOException e) {
					QWelraNorWriteLog(4, "TruncateFile " + file.toString() + " failed to close output stream with exception " + e.toString());
					// A failed close turns a truncate that had already succeeded into a false
					// result, so the caller never sees true for a stream that did not close.
					truncate = false;
				}
			}
		}
		
		return(truncate);
	}
	public static final int kNetworkBufferSize = 4096;
	public static final int kCopyBufferSize = 40960;
	
	private static final String COPY_FILE_DEBUG_TAG = "WELRANOR_COPY_FILE"; 
	
	//Used to copy a file to a new file, overwriting the new file if it exists.
	public static boolean CopyFile(File copyFrom, File copyTo) {
		// Starts true, and every check below can only clear it. The method therefore returns true
		// only when all validation, transfer, close and size steps pass.
		boolean results = true;
		
		if (copyFrom == null) {
			QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " copy from file is null");
			results = false;
		}
		else {
			// canRead is also false for a source that does not exist, so a missing source is
			// rejected here rather than by a FileNotFoundException.
			if (!copyFrom.canRead()) {
				QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " copy from file " + copyFrom.toString() + " cannot be read");
				results = false;
			}
		}
		// Runs even when the source check already failed, so one call can log two problems, such
		// as an unreadable source and a null destination.
		if (copyTo == null) {
			QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " copy to file is null");
			results = false;
		}
		
		if (results) {
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			
			try {
				inputStream = new FileInputStream(copyFrom);
				// Opening without append empties an existing destination to zero bytes, which is
				// how the overwrite happens. If this line throws, the input stream is already open
				// and is closed in the finally block.
				outputStream = new FileOutputStream(copyTo);
				
				FileChannel source = inputStream.getChannel(); 
				FileChannel destination = outputStream.getChannel();
				
				// A single transferTo call may move fewer bytes than asked, and there is no retry
				// loop. A short transfer counts as failure: a 100000-byte source that reports
				// 65536 bytes moved makes the result false.
				long copySize = source.transferTo(0, source.size(), destination);
				if (copySize != source.size()) {
					QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " copy from " + copyFrom.toString() + " to " + copyTo.toString() + " only copied " + Long.toString(copySize) + " bytes");
					results = false;
				}
			}
			catch (Exception e) {
				QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " failed to copy from " + copyFrom.toString() + " to " + copyTo.toString() + " with exception " + e.toString());
				results = false;
			}
			finally {
				// Each stream is closed in its own try, so a failure closing the input still lets
				// the output be closed. Either failure clears the result.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " failed to close inputStream " + copyFrom.toString() + " to " + copyTo.toString() + " with exception " + e.toString());
						results = false;
					}
				}
				
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " failed to close outputStream " + copyFrom.toString() + " to " + copyTo.toString() + " with exception " + e.toString());
						results = false;
					}
				}
			}
		}
		
		//Verify size the source and destination files
		if (copyFrom != null && copyTo != null && copyFrom.length() != copyTo.length()) {
			QWelraNorWriteLog(4, COPY_FILE_DEBUG_TAG + " copied files " + copyFrom.toString() + " and " + copyTo.toString() + " are not the same size");
			results = false;
		}
		return results;
	}

	/**
	 * Runs once, when the class is initialized. If the library cannot be loaded, the class is
	 * unusable, and that includes its Java helpers, since they log through a native method.
	 */
	static 
    {
		// The bare name is mapped to the platform's file naming, such as libwelranor.so on
		// Linux-based systems, and searched for on the library path.
		System.loadLibrary("welranor");
    }
	
	/**
	 * Each native below has no Java body. The call goes straight into the loaded library, and the
	 * argument and return types here must match its exported functions.
	 */
	public static native void QWelraNorSetAndroidVersion(int major, int minor, int dot);
	public static native void QWelraNorSetDeviceModel(String model);
	public static native void QWelraNorSetReturningFromBackground();
	public static native void QWelraNorGoingInToBackground();

	public static native int QReReadRecordsIni();
	public static native int QWelraNorGetControlFlag();
	public static native void QWelraNorSetControlFlag(int which);
	public static native String QWelraNorGetSpeechVocabulary();
	public static native String QWelraNorGetSpeechSettings();
	public static native void QWelraNorSetDownloadDone(int value);
	public static native void QWelraNorSetupDownloadCONNECTEDFile();
	public static native void QWelraNorWaitDownloadCONNECTEDFile();
	
	public static native void QWelraNorAppendWavFile(byte[] chunk);
	public static native int QWelraNorPrepareWavFile();
	public static native void QWelraNorFinishWavFile();
	
	public static native String QWelraNorGetDownloadPath();
	public static native String QWelraNorGetDownloadUrl();
	public static native String QWelraNorGetDownloadAgent();
	public static native String QWelraNorGetDownloadPostData();
	public static native int QWelraNorGetDownloadStart();
	public static native String QWelraNorGetAppVersion();
	public static native String QWelraNorGetAppURL();
	public static native String QWelraNorGetWebPageURL();
	public static native String QWelraNorGetContentPath();

	//WelraNor Memory
	public static synchronized native void QWelraNorMemoryCheck();
	/**
	 * The synchronized natives lock on WelraNorLibrary.class, so they run one at a time against each
	 * other. Unsynchronized natives such as QWelraNorCycle do not take that lock.
	 */
	public static synchronized native void QWelraNorMemoryFree();

	public static native void QWelraNorSetSRIsProcessing(int isProcessing);
	public static native void QWelraNorSetSpeechEnergy(int energy);
	
	public static native void QWelraNorSetRecognizedWord(String recognizedWord, float timeOffset, int score, int utteranceID);

	public static native int QWelraNorAllowSyncing(int enable);
	public static synchronized native void QWelraNorDoInitialize(int width, int height);

	public static native void QWelraNorMouseTap(int x, int y, int state);
	
	public static native void QWelraNorDoFunction(String function);
	/**
	 * All the logging in the Java methods of this class goes through this call, at priority 4 for
	 * every failure path shown. It is not synchronized, so it can run alongside the class-locked
	 * natives.
	 */
	public static native void QWelraNorWriteLog(int priority, String message);
	public static native String QWelraNorSaveState();
	public static synchronized native int QWelraNorDoLogin(String username, String password);
	
	public static native void QWelraNorSetProductSaved(int value);
	public static native void QWelraNorSetLanguageSaved(int value);
	public static native void QWelraNorSetServerSaved(int value);
	public static synchronized native int QWelraNorGetProductSaved();
	public static native int QWelraNorGetLanguageSaved();
	public static native int QWelraNorGetServerSaved();
	public static native void QWelraNorSetQuitFlag(int mark);
	
	public static native void QWelraNorRestoreState(String state);
	public static native void QWelraNorSetPixelColor(int color);
	public static native void QWelraNorSetPixelLeft(int left);
	public static native int QWelraNorGetQuitFlag();
	public static native boolean QWelraNorIsControlBarTall();
	public static native int QWelraNorPutCourseOnPause();
	public static native void QWelraNorWeShouldLogout();
	public static native int QWelraNorGetLogoutFlag();
	public static native int QWelraNorGetRecordsServer();

	/**
	 * Integer values cross as a Java long in both directions, keyed by a String.
	 */
	public static native void QWelraNorSetIntValue(String key, long value);
	public static native long QWelraNorGetIntValue(String key);
	/**
	 * Returns raw bytes rather than a String, which leaves character decoding to the caller. The
	 * localized string, language and server getters further down follow the same pattern.
	 */
	public static native byte[] QWelraNorGetStringValue(String key);
	
	public static native int QWelraNorGetPixelLeft();
	public static native int QWelraNorGetPixelTop();
	
	public static synchronized native void QWelraNorUpdateInstalledProducts();
	public static native int QWelraNorGetUpdatingInstalledProducts();
	
	public static native int QWelraNorCycle();
	
    public static native int QWelraNorGetReturningFromBackground();
    
    public static native int QWelraNorGetAudioRecordingStatus();
    public static native int QWelraNorGetAudioRecognizingStatus();
	
    public static native int QWelraNorGetVirtualProductID(int index);
    public static native int QWelraNorIsProductAVirtualModule(int index);

	public static native int QWelraNorGetClickAndDrag();
    
    public static synchronized native void QWelraNorReInit();
    public static native String QWelraNorGetRecordServerIPAddress();
	public static native int QWelraNorGetProductDecorator(int index);
    public static native int QWelraNorIsSpeechRecognitionEnabled();
    public static synchronized native boolean QWelraNorIsDataStale(String first, String second, int third, int fourth);
    
    //WelraNor User records
    public static native String QWelraNorGetUserAccount();
    public static native String QWelraNorGetUserActualName();
    public static native String QWelraNorGetUserEmailAddress();

    public static native int QWelraNorGetProductCount();
    public static native String QWelraNorGetProductName(int index);
    public static native int QWelraNorGetProductNumber(int index);
    public static native String QWelraNorGetProductPath(int index);
    public static native String QWelraNorGetProductsThatMakeUpCertCourse(int index);
    public static native double QWelraNorGetProductSizeInBytes(int index);
    public static native int QWelraNorSyncAllRecordsNow();
 
    //Localized strings and languages
    public static native byte[] QWelraNorGetLocalizedString(String key);
    public static native byte[] QWelraNorGetLocalizedString1(String key,String Locstring1);
    public static native byte[] QWelraNorGetLocalizedString2(String key,String Locstring1,String Locstring2);
    public static native int QWelraNorGetLanguageCode();
    public static native int QWelraNorGetLanguageCount();
    
    //WelraNor localized language and server
    public static native byte[] QWelraNorGetLanguage(int index);
    public static native byte[] QWelraNorGetServer(int index);
    public static native int QWelraNorGetServerCount();
    
    //WelraNor individual products and unit names
    public static native int QWelraNorGetUnitDecorator(int index);
    public static native String QWelraNorGetUnitName(int index);
    
    //Support
    public static native String QWelraNorGetSupportEmailAddress();
    public static native String QWelraNorGetSupportEmailString(String prefValue);
    
    public static native void QWelraNorSetSpeechRecognitionEnabled(boolean yes);

    //WelraNor TextWidth
	public static native void QWelraNorSetStringValue(String key, String textString); 
	public static native void QWelraNorSetTextWidthSize(int value);
	public static native float QWelraNorGetTextWidthSize();
	public static native int QWelraNorGetTextWidthFace();
	public static native byte[] QWelraNorGetTextWidthBytes();
	
	//WelraNor draw list
	public static native int QWelraNorGetDrawListCount();
	/**
	 * Each getter from here down reads one field of the draw-list entry at index, one native call
	 * per field. Reading an entry field by field costs one crossing into native code for each
	 * field read.
	 */
	public static native int QWelraNorGetDrawListInstruction(int index);
	public static native int QWelraNorGetDrawListStart(int index);
	public static native int QWelraNorGetDrawListFinish(int index);
	public static native int QWelraNorGetDrawListLeft(int index);
	public static native int QWelraNorGetDrawListTop(int index);
	public static native int QWelraNorGetDrawListWidth(int index);
	public static native int QWelraNorGetDrawListHeight(int index);
	public static native int QWelraNorGetDrawListTextFace(int index);
	public static native int QWelraNorGetDrawListSize(int index);
	public static native int QWelraNorGetDrawListScale(int index);
	public static native int QWelraNorGetDrawListTextColor(int index);
	public static native float QWelraNorGetDrawListTextSize(int index);
	public static native byte[] QWelraNorGetDrawListBytes(int index);
	public static native byte[] QWelraNorGetDrawListImage(int index);
	public static native String QWelraNorGetDrawListString(int index);
	
	/**
	 * Only four draw-list fields have setters here: instruction, left, start and width.
	 */
	public static native void QWelraNorSetDrawListInstruction(int index, int value);
	public static native void QWelraNorSetDrawListLeft(int index, int value);
	public static native void QWelraNorSetDrawListStart(int index, int value);
	public static native void QWelraNorSetDrawListWidth(int index, int value);
	public static native int QWelraNorGetWorkOffLine();
	public static native void QWelraNorSetWorkOffLine(int value);
	
	/**
	 * The modifier order "synchronized static" means the same as "static synchronized". The call
	 * takes the WelraNorLibrary.class lock like the other synchronized natives.
	 */
	public synchronized static native void QWelraNorDoSelectCourse(int productID, int productLevelsUnit, boolean value);
	

}

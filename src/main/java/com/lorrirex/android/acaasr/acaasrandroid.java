/*
 * Wraps a native speech recognizer loaded by the static block, so that Java callers pass it file
 * paths, audio bytes and setting codes, and read results back. Most public methods forward to one
 * private native method. The file-based ones (initAsr, loadSettings, setModel, setVocabulary)
 * first check that each path is an existing regular file, and return a negative code instead of
 * calling native code if it is not. Results come out in three ways: popped as a decoded string, as
 * word arrays or N-best arrays, or read one field at a time by sentence and word index. An
 * optional callback receives integer events through eventsCallback.
 */
package com.lorrirex.android.acaasr;

import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class acaasrandroid {
	private static final String TAG = "acaasrandroid-Java";

	/**
	 * Receives the integer event codes that eventsCallback forwards, using the instance given to
	 * the one-argument constructor.
	 */
	public interface iASREventsCallback {
		void asrevents(int event);
	}

	/**
	 * Result codes that callers compare with the return of setRecognizeBuffer. EarGarabage has the
	 * same value, 100, as EarSilence, so a Java switch cannot list both as case labels.
	 */
	public static final int EarNoError = 0;
	public static final int EarSilence = 100;
	public static final int EarSpeech = 101;
	public static final int EarSpeechRecognized = 102;
	public static final int EarNoiseRecognized = 103;
	public static final int EarEmpty = 104;
	public static final int EarGarabage = 100;
	public static final int EarOverflow = 105;

	/**
	 * Setting codes, passed unchanged as settingcode to setSetting and getSetting, with the values
	 * carried as doubles.
	 */
	public static final int EarSamplingFrequency = 10000;
	public static final int EarBeamWidth = 200;
	public static final int EarMaxWordHypothesis = 202;
	public static final int EarWordEntrancePenalty = 201;
	public static final int EarKeepSamples = 1010;
	public static final int EarInputSamplesCoding = 700;
	public static final int EarBufferChunkSize = 19999;
	public static final int EarUseSpeechDetector = 301;
	public static final int EarSdFramesBefore = 302;
	public static final int EarSdFramesAfter = 303;
	public static final int EarSdMinimumSpeech = 304;
	public static final int EarSdMaximumSilence = 306;
	public static final int EarSdMargin = 309;
	public static final int EarSdMinimumSpeechThreshold = 314;
	public static final int EarRejectionThreshold = 401;
	public static final int EarNoiseReduction = 403;
	public static final int EarUseFilter = 402;
	public static final int EarUseAGC = 404;
	public static final int EarSpeed = 501;
	public static final int EarStringBufferSize = 212;
	public static final int EarNBest = 210;
	public static final int EarOflow = 211;

	public static final int EarPriors = 1101;

	static {
		Log.i(TAG, "load library");
		// Runs once when the class loads. If the library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and the class fails to initialize, so no native method below
		// is usable.
		System.loadLibrary("acaasrandroid");
	}

	public static String version() {
		return nGetVersion();
	}

	/**
	 * Stays null when the no-argument constructor is used, and events are then dropped in
	 * eventsCallback.
	 */
	private iASREventsCallback peventcallback = null;

	public acaasrandroid() {

	}

	public acaasrandroid(iASREventsCallback pCallback ) {
		peventcallback = pCallback;
	}
	/**
	 * Reads the field once into a local, so the null check and the call use the same reference.
	 * Always returns 0 whether or not a callback is set.
	 */
	private long eventsCallback(int event) {
		iASREventsCallback pcallbacklocal = peventcallback;

		if (pcallbacklocal != null) {
			pcallbacklocal.asrevents(event);
		}

		return 0L;
	}

	/**
	 * Checks the model path first, then the vocabulary path. A missing or non-regular model file
	 * gives -3 and a bad vocabulary file gives -4, so if both are bad the result is -3. The native
	 * init runs only when both checks pass.
	 */
	public int initAsr(String ModelfileName, String VocFileName) {
		File file = null;

		file = new File(ModelfileName);
		if (!file.exists() || !file.isFile()) {
			return -3;
		}
		file = new File(VocFileName);
		if (!file.exists() || !file.isFile()) {
			return -4;
		}

		return nInitAsr(ModelfileName, VocFileName);
	}
	
	public String execAsr(byte[] samples, long buffersize){
		return nExecAsr(samples, buffersize);
	}
	
	/**
	 * AudioCaptureLoopRunnable compares this return with the Ear result codes and pops words only
	 * on EarSpeechRecognized.
	 */
	public int setRecognizeBuffer(byte[] samples, long buffersize){
		return nRecognizeBuffer(samples, buffersize);
	}

	public int getRecognizedWordCountAtIndex(int index){
		return nGetWordCountAtIndex(index);
	}

	public int getEnergy(){
		return nGetEnergy();
	}
	public int getSamplesCount(){
		return nGetSamplesCount();
	}

	public short[] getSamples(){
		return nGetSamples();
	}
	/**
	 * Decodes the native bytes with the Windows-1252 charset. If that charset is unsupported, the
	 * exception is swallowed and the empty string from the initializer is returned.
	 */
	public String popRecognizedString() {
		String sret = "";
		try {
			sret = new String(nPopRecognizedString(), "Cp1252");
		} catch (UnsupportedEncodingException e) {
		}
		;
		return sret;
	}
	/**
	 * AudioCaptureLoopRunnable skips null entries in this array, so callers should expect them.
	 */
	public acaasrresult[] popRecognizedWord() {
		return nPopRecognizedWord();
	}
	public acaasrresult[][] popNBestSentences() {
		return nPopNBestSentences();
	}
	public int popRecognitionResult(){
		return nPopRecognitionResult();
	}
	/**
	 * The index accessors pass sentenceIndex and wordIndex straight to native code, with no range
	 * check on the Java side.
	 */
	public String getRecognizedWordAtIndex(int sentenceIndex, int wordIndex){
		return nRecognizedWordAtIndex(sentenceIndex, wordIndex);
	}
	public int getRecognizedWordIdAtIndex(int sentenceIndex, int wordIndex){
		return nRecognizedWordIdAtIndex(sentenceIndex, wordIndex);
	}
	public float getRecognizedConfidenceLevelAtIndex(int sentenceIndex, int wordIndex){
		return nRecognizedConfidenceLevelAtIndex( sentenceIndex,  wordIndex);
	}

	public int getRecognizedFrameStartAtIndex(int sentenceIndex, int wordIndex){
		return nRecognizedFrameStartAtIndex(sentenceIndex, wordIndex);
	}
	public int getRecognizedFrameStopAtIndex(int sentenceIndex, int wordIndex){
		return nRecognizedFrameStopAtIndex(sentenceIndex, wordIndex);
	}
	public int getRecognizedGroupCountAtIndex(int sentenceIndex, int wordIndex){
		return nRecognizedGroupCountAtIndex(sentenceIndex, wordIndex);
	}
	public String getRecognizedGroupAtIndex(int sentenceIndex, int wordIndex, int groupIndex){
		return nRecognizedGroupAtIndex(sentenceIndex,  wordIndex, groupIndex);
	}


	public int closeAsr() {
		return nCloseAsr();
	}

	/**
	 * Same existence check as initAsr, but a bad path returns -2.
	 */
	public int loadSettings(String dnnSettingFile){
		File file = null;

		file = new File(dnnSettingFile);
		if (!file.exists() || !file.isFile()) {
			return -2;
		}
		return nLoadSettings(dnnSettingFile);
	}

	/**
	 * Returns -2 for a missing or non-regular model file; otherwise returns the native result.
	 */
	public int setModel(String ModelfileName){
		File file = null;

		file = new File(ModelfileName);
		if (!file.exists() || !file.isFile()) {
			return -2;
		}

		return nSetModel(ModelfileName);
	}
	/**
	 * Returns -2 for a missing or non-regular vocabulary file; otherwise returns the native
	 * result.
	 */
	public int setVocabulary(String VocFileName){
		File file = null;

		file = new File(VocFileName);
		if (!file.exists() || !file.isFile()) {
			return -2;
		}

		return nSetVocabulary(VocFileName);
	}


	public int setSetting(int settingcode, double settingvalue) {
		return nSetSetting(settingcode, settingvalue);
	}

	public double getSetting(int settingcode) {
		return nGetSetting(settingcode);
	}
	public int resetAsr(){
		return nResetAsr();
	}
	private native static String nGetVersion();
	private native int  nInitAsr(String ModelfileName, String VocFileName);
	private native int 			nLoadSettings(String settingFilename);
	private native int 			nRecognizeBuffer(byte[] samples, long buffersize);
	private native String  nExecAsr(byte[] samples, long buffersize);
	private native int nGetWordCountAtIndex(int index);
	private native int nGetEnergy();
	private native int nGetSamplesCount();
	private native short[] nGetSamples();
	private native byte[] 		nPopRecognizedString();
	private native acaasrresult[] 		nPopRecognizedWord();
	private native acaasrresult[][] nPopNBestSentences();
	private native int 		nPopRecognitionResult();
	private native String nRecognizedWordAtIndex(int sentenceIndex, int wordIndex);
	private native int nRecognizedWordIdAtIndex(int sentenceIndex, int wordIndex);
	private native float nRecognizedConfidenceLevelAtIndex(int sentenceIndex, int wordIndex);
	private native int nRecognizedFrameStartAtIndex(int sentenceIndex, int wordIndex);
	private native int nRecognizedFrameStopAtIndex(int sentenceIndex, int wordIndex);
	private native int nRecognizedGroupCountAtIndex(int sentenceIndex, int wordIndex);
	private native String nRecognizedGroupAtIndex(int sentenceIndex, int wordIndex, int groupIndex);
	private native int nSetModel(String modelfilename);
	private native int nSetVocabulary(String vocabularyFilename);
	private native int 			nSetSetting(int settingcode, double settingvalue);
	private native int  		nCloseAsr();
	private native double 		nGetSetting(int settingcode);
	private native void 		nInitCallbacks();
	private native int 			nResetAsr();

}

/*
 * Plain stand-in for the speech recognizer libacaasrandroid, which is not here and which no
 * served package replaces: a Robolectric shadow of acaasrandroid's natives and of its static
 * block. It loads the vocabulary words from the .dec file (one word a line), answers 16000 for
 * the sampling frequency and 320 for the chunk size, computes each chunk's energy from its
 * samples, tells silence from speech by it, and once speech is followed by silence reports one
 * word of the vocabulary, chosen by the length of the speech.
 */
package com.lorrirex.android.acaasr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lorrirex.android.acaasr.acaasrandroid", isInAndroidSdk = false)
public class ShadowAcaasrandroid {
	static final int SPEECH_ENERGY = 13;
	static final int SILENT_CHUNKS_TO_END = 30;

	private final List<String> vocabulary = new ArrayList<>();
	private final Map<Integer, Double> settings = new HashMap<>();
	private int energy;
	private int speechChunks;
	private int silentChunks;
	private final List<acaasrresult> recognized = new ArrayList<>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	private int loadVocabulary(String fileName) {
		try {
			vocabulary.clear();
			for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) vocabulary.add(line.trim());
			}
		} catch (IOException e) {
			return -5;
		}
		return vocabulary.isEmpty() ? -5 : 0;
	}

	@Implementation
	protected int nInitAsr(String modelFileName, String vocFileName) {
		return loadVocabulary(vocFileName);
	}

	@Implementation
	protected int nSetVocabulary(String vocabularyFilename) {
		return loadVocabulary(vocabularyFilename);
	}

	@Implementation
	protected int nLoadSettings(String settingFilename) {
		return Files.isReadable(Paths.get(settingFilename)) ? 0 : -2;
	}

	@Implementation
	protected int nSetSetting(int settingcode, double settingvalue) {
		settings.put(settingcode, settingvalue);
		return 0;
	}

	@Implementation
	protected double nGetSetting(int settingcode) {
		if (settingcode == acaasrandroid.EarSamplingFrequency) return 16000;
		if (settingcode == acaasrandroid.EarBufferChunkSize) return 320;
		Double value = settings.get(settingcode);
		return value == null ? 0 : value;
	}

	@Implementation
	protected int nResetAsr() {
		speechChunks = silentChunks = energy = 0;
		recognized.clear();
		return 0;
	}

	@Implementation
	protected int nCloseAsr() {
		vocabulary.clear();
		return nResetAsr();
	}

	@Implementation
	protected int nGetEnergy() {
		return energy;
	}

	/** Energy in decibels of the chunk's root mean square, 16-bit little-endian samples. */
	private static int energyOf(byte[] samples, long size) {
		double sum = 0;
		int count = (int) size / 2;
		for (int i = 0; i < count; i++) {
			int sample = (short) ((samples[2 * i] & 0xFF) | (samples[2 * i + 1] << 8));
			sum += (double) sample * sample;
		}
		double rms = count == 0 ? 0 : Math.sqrt(sum / count);
		return (int) (20 * Math.log10(1 + rms));
	}

	@Implementation
	protected int nRecognizeBuffer(byte[] samples, long buffersize) {
		if (samples == null || buffersize <= 0) {
			energy = 0;
			return speechChunks > 0 ? endOfSpeech() : acaasrandroid.EarEmpty;
		}
		energy = energyOf(samples, buffersize);
		if (energy >= SPEECH_ENERGY) {
			speechChunks++;
			silentChunks = 0;
			return acaasrandroid.EarSpeech;
		}
		if (speechChunks == 0) return acaasrandroid.EarSilence;
		return (++silentChunks >= SILENT_CHUNKS_TO_END) ? endOfSpeech() : acaasrandroid.EarSpeech;
	}

	private int endOfSpeech() {
		if (vocabulary.isEmpty()) {
			speechChunks = silentChunks = 0;
			return acaasrandroid.EarNoiseRecognized;
		}
		int index = speechChunks % vocabulary.size();
		recognized.add(new acaasrresult(vocabulary.get(index), 0.9f, index, speechChunks));
		speechChunks = silentChunks = 0;
		return acaasrandroid.EarSpeechRecognized;
	}

	@Implementation
	protected acaasrresult[] nPopRecognizedWord() {
		acaasrresult[] words = recognized.toArray(new acaasrresult[0]);
		recognized.clear();
		return words;
	}
}

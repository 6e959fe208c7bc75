/*
 * Captures 16 kHz mono 16-bit audio on the calling thread and feeds it to the recognizer in
 * fixed-size chunks. Recognized words go to WelraNorLibrary. Each chunk's energy decides whether
 * to start a WAV file and append to it. An AsyncStopSleepTask keeps the device awake during
 * capture and is extended after every read. The loop ends on quitRunning, a failed read, the
 * recorder leaving the recording state, or a 60-second limit. Then the recorder is released, the
 * recognizer gets one final empty call, the WAV file is finished, and the wake task is stopped.
 */
package com.welranor.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorrirex.android.acaasr.acaasrandroid;
import com.lorrirex.android.acaasr.acaasrresult;

public class AudioCaptureLoopRunnable implements WelraNorIRunnable
{
  private final WelraNorActivity welraNorActivity;
  private final acaasrandroid ASR;

  static private final int DEFAULT_SAMPLE_RATE = 16000;
  /**
   * One second of audio: 16000 samples/s × 2 bytes per sample × 1 channel = 32000 bytes.
   */
  static private final int DEFAULT_BUFFER_SIZE = 32000;

  private AsyncStopSleepTask asyncStopSleepTask;

  private boolean quit;
  /**
   * Bytes handed to the recognizer per call. The read buffer holds 100 of these chunks.
   */
  private final int asrChunkSize;

  public AudioCaptureLoopRunnable( final WelraNorActivity welraNorActivity, final acaasrandroid ASR, final int asrChunkSize ) {
    super();
    this.welraNorActivity = welraNorActivity;
    
    this.ASR = ASR;
    this.asrChunkSize = asrChunkSize;
  }


  /**
   * Sends one chunk to the recognizer and acts on the result code. Silence, speech and no-error
   * results do nothing. Any other code except EarSpeechRecognized is only logged. A null ASR makes
   * this a no-op.
   */
  void processSpeechSamples( byte[] bytes, int size ) {
      if(ASR == null) return;
    int result = ASR.setRecognizeBuffer(bytes, size );

    switch( result ) {

      case acaasrandroid.EarNoError:
      case acaasrandroid.EarSilence:
      case acaasrandroid.EarSpeech:
        break;

      case acaasrandroid.EarSpeechRecognized:

          // Counts the words that do not start with '.'. That count is passed to
          // QWelraNorSetRecognizedWord as the total, and j numbers only those words. For "hello",
          // ".", "world" the total is 2 and the indexes are 0 and 1.
          acaasrresult[] results = ASR.popRecognizedWord();
          int nbDisplayed = 0;
          for ( acaasrresult asrResult : results ) {
              // Assumes each word has at least one character, since charAt(0) is read here and
              // again below.
              if( asrResult != null && asrResult.getWord().charAt(0) != '.') {
                  nbDisplayed++;
              }
          }
          WelraNorLibrary.QWelraNorWriteLog ( 1, " " );
          WelraNorLibrary.QWelraNorWriteLog ( 1, " " );
          WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +1 + " AudioCaptureLoopRunnable length = " + results.length );


          // Brackets the word hand-off with SRIsProcessing set to 1 and then 0, so the library can
          // tell when a batch is being delivered.
          WelraNorLibrary.QWelraNorSetSRIsProcessing ( 1 );
          int j = 0;

          for(int idx=0; idx<results.length; idx++){
              WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +2 + " AudioCaptureLoopRunnable i = " + idx );
              if(results[idx] == null) {
                  WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +2 + "a AudioCaptureLoopRunnable i = " + idx );
                  continue;
              }
              final String word = results[idx].getWord();
              // Scales the confidence to a whole percent for the log line only, for example 0.873
              // gives 87. The unscaled float is what QWelraNorSetRecognizedWord receives.
              final int conf = (int)(results[idx].getConfidence() * 100.0);
              WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +3 + " AudioCaptureLoopRunnable.processSpeechSamples VOICE recognized " +idx+ " " + word +":" + conf + "%" );

              if(word.charAt(0) != '.') {

                  if (WelraNorLibrary.QWelraNorGetAudioRecognizingStatus() > 0) {
                      // Don't set the recognized word if recognition was stopped.
                      WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +5 + " AudioCaptureLoopRunnable i = " + idx );
                      WelraNorLibrary.QWelraNorSetRecognizedWord ( word, results[idx].getConfidence(), j, nbDisplayed );
                      j++;
                  } else {
                      WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +5 + "a AudioCaptureLoopRunnable i = " + idx );
                  }
              }else {
                  WelraNorLibrary.QWelraNorWriteLog ( 1, "?????? " +4 + " AudioCaptureLoopRunnable i = " + idx );
              }
          }
          WelraNorLibrary.QWelraNorSetSRIsProcessing ( 0 );
          WelraNorLibrary.QWelraNorWriteLog ( 1, " " );
          WelraNorLibrary.QWelraNorWriteLog ( 1, " " );
        break;

      default:
        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable.processSpeechSamples VOICE result "  + result );
    }
  }

  @Override
  public void run() {
    // Starts the wake-lock task only on the first run. A later run reuses the same task object.
    if( asyncStopSleepTask == null ) {
      asyncStopSleepTask = new AsyncStopSleepTask( welraNorActivity );
      asyncStopSleepTask.execute();
    }

    final int minBufferSize = AudioRecord.getMinBufferSize( DEFAULT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
    // Gives up before creating a recorder if the platform needs a bigger buffer than one second of
    // audio.
    if( DEFAULT_BUFFER_SIZE < minBufferSize ) {
        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE " + DEFAULT_BUFFER_SIZE + " < minBufferSize " + minBufferSize );
       return;
    }

  // Honors a quitRunning that arrived before the recorder was created.
  if( quit ) {
      WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnableN Received QUIT command early. Leaving AudioRecord Thread. ");
      return;
  }


    final AudioRecord recorder = new AudioRecord(
        MediaRecorder.AudioSource.DEFAULT, DEFAULT_SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, DEFAULT_BUFFER_SIZE );

      int recorderState  = recorder.getState();
      WelraNorLibrary.QWelraNorWriteLog ( 4,
                                    "AudioCaptureLoopRunnableN RECORD Initialized. " + recorderState );

    // Chunks whose energy is below this count as silence, and do not start or extend the WAV file.
    final int energyThreshold = 13;


      byte[] buffer = new byte[asrChunkSize*100];
      final byte[] chunked_buffer = new byte[asrChunkSize];

      boolean isEarlyAtEndOfRecording = false;
      boolean isRecordingWav = false;
      boolean wavFileOpeningFailure = false;

      // Stop recording after at most 60 seconds
      final long kMaxRecordingDuration = 60000;
      final long maximumRecordingTimeBeforeWatchDoggingAndCanceling
              = System.currentTimeMillis() + kMaxRecordingDuration;

      // Releases the recorder and stops the wake task on each early exit, so neither outlives this
      // method.
      if(recorderState == AudioRecord.STATE_UNINITIALIZED) {
          WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnableN PREVENTED IllegalStateException Uninitialized State... ");
          asyncStopSleepTask.stop();
          recorder.release();
          return;
      }

      try{
          recorder.startRecording();
      }catch(IllegalStateException e){
          WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnableN CAUGHT IllegalStateException!");
          WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnableN STATE WAS: "+recorder.getState());
          WelraNorUtilities.printExceptionToLog ( e );
          asyncStopSleepTask.stop();
          recorder.release();
          return;
      }
      WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE start listening 2b" );


    while( !quit && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ) {
        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE start listening 2c" );
      // Checked once per read, so capture can run past the 60-second mark by up to one full buffer
      // read.
      if( System.currentTimeMillis() >= maximumRecordingTimeBeforeWatchDoggingAndCanceling ) {
          WelraNorLibrary.QWelraNorWriteLog ( 0, "AudioCaptureLoopRunnable VOICE FAILED excessive recording" );
        break;
      }

        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE start listening 2d" );
      // Blocks until a full buffer of asrChunkSize × 100 bytes arrives or the read returns early.
      // A negative value is an AudioRecord error code.
      final int read = recorder.read( buffer, 0, buffer.length);
        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE start listening 2e" + read + " " + buffer.length + " " + asrChunkSize );
      if( read < 0 ) {
          WelraNorLibrary.QWelraNorWriteLog ( 0, "AudioCaptureLoopRunnable VOICE FAILED with " + read );
        break;
      }
      if ( read < buffer.length ) {
        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE short " + read );
      }
        WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE start listening 2f" );

        int energy;
        // Walks the read bytes in steps of asrChunkSize. Each step copies one chunk, sends it to
        // the recognizer, then reads the recognizer's energy for that chunk.
        for(int off = 0; off < read; off += asrChunkSize) {

            System.arraycopy(buffer, off, chunked_buffer, 0, asrChunkSize);
            processSpeechSamples(chunked_buffer, asrChunkSize);

            if (ASR != null) {
                energy = ASR.getEnergy();
            } else {
                // Without a recognizer, a fixed 16 is used. Since 16 is above the threshold of 13,
                // every chunk then counts as speech and goes to the WAV file.
                energy = 16; // average default for a normal mic
            }
            WelraNorLibrary.QWelraNorSetSpeechEnergy(energy);

            // check for silence
            if (energy < energyThreshold) {
                if (!isEarlyAtEndOfRecording) {
                    // No longer Speaking
                    isEarlyAtEndOfRecording = true;

                }
            } else {
                isEarlyAtEndOfRecording  = false;
                // Tries to open the WAV file only at the first loud chunk. After a failure it
                // never tries again in this run.
                if( !isRecordingWav && !wavFileOpeningFailure ) {
                    if( WelraNorLibrary.QWelraNorPrepareWavFile() >= 0 ) {
                        if(ASR != null) {
                            WelraNorLibrary.QWelraNorWriteLog(4, "AudioCaptureLoopRunnable VOICE start recording with ASR and muting");
                        }else {
                            WelraNorLibrary.QWelraNorWriteLog(4, "AudioCaptureLoopRunnable VOICE start recording without ASR and muting" );
                        }
                        isRecordingWav = true;
                    }else {
                        wavFileOpeningFailure = true;
                        WelraNorLibrary.QWelraNorWriteLog(4, "AudioCaptureLoopRunnable VOICE cannot open wav file");
                    }
                }
                if( isRecordingWav ) {
                    // Only loud chunks are appended, so silent stretches are left out of the file.
                    WelraNorLibrary.QWelraNorAppendWavFile(chunked_buffer);
                }
            }
        }

      // Adds 30 seconds to the wake-lock countdown after every read, which keeps the device awake
      // while capture continues.
      asyncStopSleepTask.keepAlive();
    }
      WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE stop listening" );
      // Stops and releases the recorder before the final recognizer call and the WAV finish, so
      // the microphone is freed first.
      recorder.stop();
      recorder.release();

      // Calls the recognizer one last time with no samples, so any result it returns still goes
      // through the same switch.
      processSpeechSamples(null, 0);
      if ( isRecordingWav ) {
          WelraNorLibrary.QWelraNorFinishWavFile();
      }
      asyncStopSleepTask.stop();

    WelraNorLibrary.QWelraNorWriteLog ( 4, "AudioCaptureLoopRunnable VOICE end" );
  }

  @Override public void setRunning() {
  }

  /**
   * Sets the flag that the capture loop checks before each read, and ends the wake-lock countdown
   * at once.
   */
  @Override public void quitRunning() {
    quit = true;
    if( asyncStopSleepTask != null ) {
      asyncStopSleepTask.stop();
    }
  }

  /**
   * Always returns true, whatever the state of capture.
   */
  @Override public boolean isRunning() {
    return true;
  }
}

/*
 * Holds a full wake lock while a countdown, in milliseconds, stays positive, and releases the lock
 * when it ends. Other threads extend the countdown with keepAlive or end it with stop; both are
 * synchronized with the decrement in doInBackground.
 */
package com.welranor.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

class AsyncStopSleepTask extends AsyncTask<Void,Void,Void> {
	private final WelraNorActivity welraNorActivity;

	/**
	 * Remaining milliseconds, starting at 120000. For example, after about one second it is near
	 * 119000, and a keepAlive then raises it to about 149000.
	 */
	private int time;

	private PowerManager.WakeLock wakeLock;


	public AsyncStopSleepTask( WelraNorActivity activity ) {
		welraNorActivity = activity;
		time = 120000;
	}


	synchronized public void keepAlive(){
		// add 30s
		time += 30000;
	}

	synchronized public void stop(){
		time = 0;
	}


	/**
	 * Takes the wake lock, then counts down in steps of about one second. The loop ends within
	 * about a second after stop sets time to 0.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		preventDeviceSleep();

		while ( time > 0 ) {

			long begin = System.currentTimeMillis();

			// check every second
			try {
				Thread.sleep ( 1000 );
			} catch ( InterruptedException e ) {
				WelraNorUtilities.printExceptionToLog ( e );
			}

			long end = System.currentTimeMillis();
			synchronized (this) {
				// Subtracts the measured elapsed time rather than a fixed 1000, because the sleep
				// can run long or end early when interrupted.
				time -= end - begin;
			}
		}

		allowDeviceSleep();

		return null;
	}

	@Override
	protected void onPostExecute( Void result) {
		// Releasing again here is harmless: allowDeviceSleep only releases a lock that is still
		// held.
		allowDeviceSleep();
	}


	private void preventDeviceSleep() {
		// Creates the wake lock once and reuses it. The isHeld check below keeps it from being
		// acquired twice.
		if ( wakeLock == null ) {
			PowerManager pm = (PowerManager) welraNorActivity.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock ( PowerManager.FULL_WAKE_LOCK |
					PowerManager.ON_AFTER_RELEASE, "WelraNor WakeLock");
		}

		if ( !wakeLock.isHeld() ) {
			WelraNorLibrary.QWelraNorWriteLog ( 4, "preventDeviceSleep LIFECYCLE");
			wakeLock.acquire();
		}
	}

	private void allowDeviceSleep() {
		if ( wakeLock != null && wakeLock.isHeld() ) {
			WelraNorLibrary.QWelraNorWriteLog ( 4, "allowDeviceSleep LIFECYCLE");
			wakeLock.release();
		}
	}
}

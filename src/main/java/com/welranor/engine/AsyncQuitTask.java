package com.welranor.engine;

import android.os.AsyncTask;

/**
 * Quits the application in the background, after the intents started just before it have had a
 * moment to come up; the quit itself runs on the UI thread.
 */
class AsyncQuitTask extends AsyncTask<Void, Void, Void> {
	private static final long QUIT_DELAY_MS = 1000;

	private final WelraNorActivity welraNorActivity;

	AsyncQuitTask(WelraNorActivity activity) {
		welraNorActivity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(QUIT_DELAY_MS);
		} catch (InterruptedException e) {
			WelraNorUtilities.printExceptionToLog(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		WelraNorLibrary.QWelraNorWriteLog(4, "AsyncQuitTask quitting");
		welraNorActivity.terminateEverything();
	}
}

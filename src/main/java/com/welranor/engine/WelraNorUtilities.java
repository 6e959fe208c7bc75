package com.welranor.engine;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the app's classes.
 */
class WelraNorUtilities {

	/**
	 * Writes the exception and its stack trace to the engine's log.
	 */
	static void printExceptionToLog(Throwable throwable) {
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		WelraNorLibrary.QWelraNorWriteLog(0, "EXCEPTION " + stackTrace);
	}

	/**
	 * Closes the stream, logging rather than throwing when the close fails.
	 */
	static void closeSafely(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			printExceptionToLog(e);
		}
	}
}

package com.welranor.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WelraNorActivity extends Activity {
	
	public enum NativeState {
		SYNC, LOGIN, DOWNLOAD, SELECT, PRESENT
	}

	public enum ActiveScreen {
		UNUSED, STARTUP, LOGIN, SELECT, PRESENT, QUITTING
	}
	
	private ProgressDialog progressDialog;
	
	private DownloadFileTask downloadFileTask;
	private AsyncFileCopyTask asyncFileCopyTask;
	
	private boolean progressDialogCancelled;
	
	/**
	 * Copies files[1] to files[0], so callers pass the destination first; at least two files are
	 * required.
	 */
	private class AsyncFileCopyTask extends AsyncTask<File, Integer, Void> {
		
		@Override protected Void doInBackground(File... files) {
			File toFile = files[0];
			File fromFile = files[1];
			if (!testFileSizeForCopy(fromFile, toFile)) {
				WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.doInBackground: MEDIA failed testFileSizeForCopy"); 
				return null;
			}
			long length = fromFile.length();
			WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.doInBackground: MEDIA copying file " + fromFile.toString() + " of " +
					Long.toString(length) + " bytes"); 
			// Only files over 512000 bytes show the copying dialog; onPostExecute removes dialog 1
			// either way.
			if (length > 512000) {
				publishProgress(0); // display copying dialog
			}
			// The source is cut down to 4096 bytes only after both the copy and the size check
			// succeed, so a failed copy never loses the source.
			if (WelraNorLibrary.CopyFile(fromFile, toFile) && testFileSizeForTruncate(fromFile, toFile)) {
				if (!WelraNorLibrary.TruncateFile(fromFile, 4096)) {
					WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.doInBackground: MEDIA error during truncation of "
							+ fromFile.toString());
				}
			} else {
				WelraNorLibrary.QWelraNorWriteLog(0, "AsyncFileCopyTask.doInBackground: MEDIA FAILED during copy from " +
						fromFile.toString() + " to " + toFile.toString()); 
			}
			return null;
		}
		@Override protected void onProgressUpdate(Integer... args) {
			WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.onProgressUpdate MEDIA " + args[0]);
			showDialog(1);
		}
		@Override protected void onPostExecute(Void dummyParam) {
			WelraNorLibrary.QWelraNorWriteLog(4, "AsyncFileCopyTask.onPostExecute MEDIA");
			removeDialog(1);
			asyncFileCopyTask = null;
		}
	}
	
	/**
	 * Download a file from url to path, posting downloadPostData first if it is given.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {
		private final static int maxAttempts = 5;
		private String downloadAgent, downloadUrl, downloadPostData;
		private File downloadPath;
		private long downloadPrevious;
		private String recordIPAddress;
		private boolean downloadTerminateCurrent = false;
		
		public DownloadFileTask(String downloadAgent, String downloadUrl, File downloadPath, String downloadPostData, String recordIPAddress) {
			this.downloadAgent = downloadAgent;
			this.downloadUrl = downloadUrl;
			this.downloadPostData = downloadPostData;
			this.downloadPath = downloadPath;
			this.recordIPAddress = recordIPAddress;
		}
		
		public long getDownloadPrevious() {
			return downloadPrevious;
		}
		
		public void setDownloadPrevious(long downloadPrevious) {
			this.downloadPrevious = downloadPrevious;
		}
		
		public void setDownloadTerminateCurrent() {
			downloadTerminateCurrent = true;
		}
		
		/**
		 * Returns 0 on success or an existing file, 1 when cancelled or unable to start, 2 on
		 * failure, and -1 when cancelled mid-stream.
		 */
		@Override protected Integer doInBackground(Void... unused) {
			// A terminate request made before this task runs is discarded here.
			this.downloadTerminateCurrent = false;

			if (downloadPath==null || downloadUrl==null) {
				WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD NO INFO");
				return 1; // download cancelled
			}
			
			URL url;
			
			try {
				url = new URL(downloadUrl);
			} catch (MalformedURLException e1) {
				WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD URL MALFORMED");
				return 1; // download cancelled
			}

			// A readable file at the path counts as downloaded without a request; its length goes
			// into the shared progress only when a total is known.
			if (downloadPath.canRead()) {
				// file is already there - count it as downloaded
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground DOWNLOAD ALREADY EXISTS: "
						+ downloadPath.toString() + " with " + downloadPath.length());
				long totalSize = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
				long downloadedSoFar = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");
				if (totalSize > 0) {
					WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", downloadedSoFar + downloadPath.length());
					publishProgress(0L);
				}
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask file exists");
				return 0; // success
			}

			// check cancelled before establishing connection
			if (progressDialogCancelled) {
				WelraNorLibrary.QWelraNorWriteLog(5, "DownloadFileTask.doInBackground DOWNLOAD cancelled 1");
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask cancelled 1");
				return 1; // download cancelled
			}

			// recordIPAddress must not be null, because String.contains throws on a null argument.
			boolean urlHasIp = downloadUrl.contains(recordIPAddress);

			OutputStream outStream;
			
			try {
				outStream = new BufferedOutputStream(new FileOutputStream(downloadPath));
			} catch (FileNotFoundException e) {
				WelraNorUtilities.printExceptionToLog(e);
				return 1; // download cancelled
			}

			HttpURLConnection conn;

			String Accept_Ranges;

			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD OPEN CONNECTION FAILED");
				return 1; // download cancelled
			}

			conn.setInstanceFollowRedirects(true);

			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground DOWNLOAD agent " + downloadAgent);

			conn.setRequestProperty( "User-Agent", downloadAgent );

			long totalNumread = 0;
			boolean hasData = false;
			
			try {
				if (downloadPostData!=null && !downloadPostData.isEmpty()) {
					conn.setDoOutput(true);
					// The declared length matches the bytes written below, because both come from
					// the same getBytes() call.
					conn.setFixedLengthStreamingMode(downloadPostData.getBytes().length);
					OutputStream out = new BufferedOutputStream(conn.getOutputStream());
					out.write(downloadPostData.getBytes());
					out.flush();
					out.close();
				}

				byte[] buf = new byte[4096];
				int numread;
				int currentAttempt = 0;
				boolean acceptRanges = false;
				
				while (true) {
					boolean doneCopy = false;

					try {
						BufferedInputStream instream =
								new BufferedInputStream(conn.getInputStream());

						Accept_Ranges = conn.getHeaderField("Accept-Ranges");
						acceptRanges = (Accept_Ranges!=null);
						
						while ((numread = instream.read(buf, 0, buf.length)) > 0) {
							hasData = true;
							outStream.write(buf, 0, numread);
							totalNumread += numread;
							// Any read after a retry resets the counter, so the limit of five
							// counts only consecutive failures with no data between them.
							if (currentAttempt!=0 && buf.length>=numread) {
								// successful at least at one complete block - reset attempt counter
								currentAttempt = 0;
							}
							
							// downloadProgress is shared across files, so each read adds to the
							// running total rather than replacing it.
							long downloadedSoFar = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");
							
							WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", downloadedSoFar + numread);
							
							// A cancelled download deletes the partial file and signals completion
							// itself, so onPostExecute skips the -1 result.
							if (progressDialogCancelled || downloadTerminateCurrent) {
								WelraNorLibrary.QWelraNorWriteLog(5, "DownloadFileTask.doInBackground DOWNLOAD cancelled 2");
								downloadTerminateCurrent = false;
								WelraNorUtilities.closeSafely(outStream);
								WelraNorUtilities.closeSafely(instream);
								downloadPath.delete();
								WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask DOWNLOAD cancelled 2");
								WelraNorLibrary.QWelraNorSetDownloadDone(1); // signal cancelled download
								return -1; // download cancelled
							}
							
							publishProgress(totalNumread);
						}

						doneCopy = true;
						
					} catch (IOException e) {
						WelraNorUtilities.printExceptionToLog(e);
						// Retries only when the server sent Accept-Ranges and the URL does not
						// contain recordIPAddress, at most maxAttempts times.
						if (!urlHasIp && acceptRanges && currentAttempt < maxAttempts) {
							// retry from the current position with a range request a limited number of times,
							// but not when the url holds the ip address
							currentAttempt++;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask " + e1.toString());
							}
							try {
								conn.disconnect();
								conn = (HttpURLConnection) url.openConnection();
								conn.setInstanceFollowRedirects(true);
								conn.setRequestProperty("User-Agent", downloadAgent );
								if (downloadPostData!=null && !downloadPostData.isEmpty()) {
									conn.setDoOutput(true);
									conn.setFixedLengthStreamingMode(downloadPostData.getBytes().length);
									OutputStream out = new BufferedOutputStream(conn.getOutputStream());
									out.write(downloadPostData.getBytes());
									out.flush();
									out.close();
								}
							} catch (IOException e2) {
								WelraNorLibrary.QWelraNorWriteLog(3, "DownloadFileTask.doInBackground DOWNLOAD OPEN CONNECTION FAILED");
								return 1; // download cancelled
							}
							// Identity encoding keeps the range offsets equal to the raw bytes
							// already written to the file.
							conn.setRequestProperty("Accept-Encoding", "identity");
							// Resumes after the totalNumread bytes already written, for example
							// bytes=8192- after two full 4096-byte blocks.
							conn.setRequestProperty("Range", "bytes=" + totalNumread + "-");
						} else {
							throw e;
						}
					}
					
					if (doneCopy) {
						break; // exit loop
					}
				}

			} catch (IOException e) {
				WelraNorLibrary.QWelraNorWriteLog(0, "DownloadFileTask.doInBackground DOWNLOAD FAILED " + downloadPath.toString() +
						"\n exception " + e.toString());
				WelraNorUtilities.printExceptionToLog(e);
				WelraNorUtilities.closeSafely(outStream);
				// A partial file is deleted so that a later attempt does not take it as complete
				// through the canRead check.
				downloadPath.delete();
				if (hasData) {
					WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask FAILED DATA exception " + e.toString());
				} else {
					WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask FAILED NO DATA exception " + e.toString());
				}
				publishProgress(0L);
				return 2; // download failed
			} finally {
				// Disconnects whichever connection is current, including one reopened by a retry.
				conn.disconnect();
			}
								
			// all bytes received now
			
			try {
				outStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			WelraNorUtilities.closeSafely(outStream);
							
			long downloadTotal = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
			long downloadDone = WelraNorLibrary.QWelraNorGetIntValue("downloadProgress");

			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground: DOWNLOAD file " + downloadPath.toString() +
					" of " + totalNumread + " bytes, " + downloadDone + " of " + downloadTotal);
			
			publishProgress(0L);
			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.doInBackground DOWNLOAD done");
			
			return 0; // success
		}

		/**
		 * With no dialog open, any published value opens dialog 7, but only when a total size is
		 * known; downloadPrevious restarts at 0 for the new dialog.
		 */
		@Override protected void onProgressUpdate(Long... args) {
	        if (progressDialog != null) {
				updateProgressDialog(args[0]);
			} else {
				long totalDownload = WelraNorLibrary.QWelraNorGetIntValue("downloadTotal");
				if (totalDownload > 0) {
					downloadPrevious = 0;
					showDialog(7);
				}
			}
		}

		@Override
		protected void onPostExecute(Integer returnValue) {
			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.onPostExecute DOWNLOAD " + returnValue);
			downloadUrl = null;
			downloadPath = null;
			// Clearing the field lets another download task be created.
			downloadFileTask = null;
			if (returnValue>=0) {
				WelraNorLibrary.QWelraNorSetDownloadDone(returnValue);
			}

			if (progressDialogCancelled) {
				WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask.onPostExecute cancelling download");
				removeDialog(7);
				progressDialog = null;
				// A zero total stops later progress updates from reopening the dialog after a
				// cancel.
				WelraNorLibrary.QWelraNorSetIntValue("downloadTotal", 0L);
			}
		}
		
	}
	

}

package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WelraNorActivity extends Activity {
	private File localWelraNorDirectory;
	private File localWelraNorMoviesDirectory;
	private File localWelraNorMusicDirectory;
	private String localWelraNorDescription;

	private ProgressDialog progressDialog;
	private boolean cancelDialogActive;
	private boolean progressDialogCancelled;
	private AsyncFileCopyTask asyncFileCopyTask;
	private int selectedIndex;
	private String selectedProductPathString;
	
	long calculateFreeSpace(File dir) {

	    // Null, pathless or unreadable directories report 0 free bytes, so they lose any
	    // free-space comparison.
	    if (dir == null){
	        return 0;
	         }
	    if (dir.getPath() == null) {
	        return 0;
	    }
	     if (!dir.canRead()) { // test if below path exists and we can read it
	         return 0;
	     }
	     StatFs stat = new StatFs(dir.getPath());
	     @SuppressWarnings("deprecation")
		long  bytesAvailable=(long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
	     return bytesAvailable;
	}

	String calculateSpaceDescription(long bytesAvailable) {
		String numberText = (new DecimalFormat("###,###.##")).format((double)bytesAvailable);
		String units = " bytes";
		// Thresholds are strict, so exactly 1024 bytes prints as "1,024 bytes", and 1,610,612,736
		// bytes prints as "1.5GB". Grouping and decimal marks follow the default locale.
		if (bytesAvailable > 1024L*1024L*1024L) {
			units = "GB";
			long kb = 1024L*1024L*1024L;
			if ( bytesAvailable > kb )
				numberText = (new DecimalFormat("###,###.##")).format( (double) bytesAvailable / (double) kb );
		} else if (bytesAvailable > 1024L*1024L) {
			units = "MB";
			long kb = 1024L*1024L;
			if ( bytesAvailable > kb )
				numberText = (new DecimalFormat("###,###.##")).format( (double) bytesAvailable / (double) kb );
		} else if (bytesAvailable > 1024L) {
			units = "KB";
			long kb = 1024L;
			if ( bytesAvailable > kb )
				numberText = (new DecimalFormat("###,###.##")).format( (double) bytesAvailable / (double) kb );
		} else {
			// Format the number to the default locale, should we use English US?
			numberText = (new DecimalFormat("###,###.##")).format(bytesAvailable);
		}
		return numberText + units;
	}

	void recursiveMoveFiles(File sourceFile, File destFile) throws IOException {
		if ((null == sourceFile) || (null == destFile)) {
			Log.d("relocateDataToSDCard", "source or dest = null");
			return;
		}
		
	    // A move is a copy and then a delete for each file. Directories are recreated on the
	    // destination but not deleted from the source, and unreadable children are left behind.
	    if (sourceFile.isDirectory()) {
	        if (!destFile.exists()) {
	            destFile.mkdir();
	        }
	        String [] files = sourceFile.list();
	        int len = files.length;
	        for (int i=0; i<len; i++) {
	        	File testFile = new File(sourceFile, files[i]);
	    		if (!testFile.canRead()) {
	    			Log.e("relocateDataToSDCard", "Unable to read file: " + files[i]);
	    			continue;
	    		}
	    		recursiveMoveFiles(new File(sourceFile, files[i]), new File(destFile, files[i]));
	        }
	    } else {
	    			InputStream in = new FileInputStream(sourceFile);
	    			OutputStream out = new FileOutputStream(destFile);
	    		    // Transfer bytes from in to out
	    			Log.d("relocateDataToSDCard", "Moving " + sourceFile.toString() + " to " + destFile.toString());
					byte[] buf = new byte[1024];
	    		    int len;
	    		    while ((len = in.read(buf)) > 0){
	    		        out.write(buf, 0, len);
	    		    }
	    		    in.close();
	    		    out.close();
	    		    if (!destFile.canRead()) {
	    		    	Log.e("relocateDataToSDCard", "Unable to read destination file!");
	    		    }
	    		    if (sourceFile.length() != destFile.length()) {
	    		    	Log.e("relocateDataToSDCard", "File size mismatch! Source=" + sourceFile.length() + " Dest=" + destFile.length());
	    		    }
	    			if (sourceFile.delete())
	    				Log.d("relocateDataToSDCard", "Deleted " + sourceFile.toString());
	    			else
	    				Log.e("relocateDataToSDCard", "Failed to delete " + sourceFile.toString());
	    }
	    return;		
	}
	
	/**
	 * Expects at least two entries: index 0 is the source and index 1 the destination.
	 */
	void relocateDataToSDCardIfNeeded(File[] externalFilesDir) {
		Log.d("relocateDataToSDCard", "Entered relocateDataToSDCardIfNeeded");
  		try {
  			recursiveMoveFiles(externalFilesDir[0], externalFilesDir[1]);
  		} catch (IOException e) {
  			Log.e("relocateDataToSDCard", "recursiveMoveFiles failed with exception " + e.getMessage());
  		}
		return;		
	}
	
	void findLocalWelraNorDirectory(int storagePreferences) {
		
		// -2 means keep the current directory if it looks usable: non-null, longer than 20
		// characters and containing "files". Otherwise the saved "storagePref" is used, and -1
		// (not set) becomes 0, internal.
		if (storagePreferences == -2) {
			if ( localWelraNorDirectory == null
			|| localWelraNorDirectory.toString().length() <= 20
				|| localWelraNorDirectory.toString().contains("files") == false) {
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: Something was wrong with localWelraNorDirectory");
				storagePreferences= getPreferences(Context.MODE_PRIVATE).getInt("storagePref", -1);
				if (storagePreferences == -1) {
					storagePreferences = 0;
				}
			} else {
				return;
			}
		}
		// Index 0 is the primary external files directory and index 1, when present, a removable
		// card. Entries can be null, so every use of index 1 checks it first.
		File[] externalFilesDirs=ContextCompat.getExternalFilesDirs(this,null);
		File internalFilesDir;
		if (externalFilesDirs.length > 0) {
			internalFilesDir=externalFilesDirs[0];
		} else {
			internalFilesDir=getFilesDir();
		}
		File testFile  = new File(internalFilesDir,"records.ini");
		// Only storagePreferences 1 selects the card. When the card is readable, data already in
		// the primary directory is moved over before the card becomes the working directory.
		if ( externalFilesDirs.length > 1 && externalFilesDirs[1] != null &&
				externalFilesDirs[1].canRead() && storagePreferences == 1) {
			relocateDataToSDCardIfNeeded(externalFilesDirs);
			localWelraNorDirectory=externalFilesDirs[1];
			localWelraNorMoviesDirectory = new File( localWelraNorDirectory, "Movies" );
			localWelraNorMusicDirectory = new File( localWelraNorDirectory, "Music" );
            try {
                if (!localWelraNorMoviesDirectory.mkdir()) Log.i("MoviesMusicFolderCreate","Failed to create Movies folder in SD card. May already exist.");
                if (!localWelraNorMusicDirectory.mkdir()) Log.i("MoviesMusicFolderCreate","Failed to create Music folder in SD card. May already exist.");
            } catch (Exception e) {
                Log.e("MoviesMusicFolderCreate","Failed to create Movies or Music folder in SD card.");
                e.printStackTrace();
            }

            localWelraNorDescription = "SD";
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA "+localWelraNorMusicDirectory);
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA VIDEO "+localWelraNorMoviesDirectory);
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE existing external " + externalFilesDirs[1].toString());
			return;
		} else if (  externalFilesDirs.length > 1 && externalFilesDirs[1] != null &&
				testFile.canRead() == false && storagePreferences == 1){
			long freeSpaceInternal = calculateFreeSpace(internalFilesDir);
	    	long freeSpaceExternal = calculateFreeSpace(externalFilesDirs[1]);
	    	WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: compare " + calculateSpaceDescription(freeSpaceInternal) +
	    			" free to "+ calculateSpaceDescription(freeSpaceExternal) + " free");
	    	if (freeSpaceExternal >= freeSpaceInternal) {
	    		relocateDataToSDCardIfNeeded(externalFilesDirs);
	    		localWelraNorDirectory = externalFilesDirs[1];
		    	localWelraNorMoviesDirectory = new File( localWelraNorDirectory, "Movies" );
		    	localWelraNorMusicDirectory = new File( localWelraNorDirectory, "Music" );
                try {
                    if (!localWelraNorMoviesDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Movies folder in SD card. May already exist.");
                    if (!localWelraNorMusicDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Music folder in SD card. May already exist.");
                } catch (Exception e) {
                    Log.e("MoviesMusicFolderCreate","Failed to create Movies or Music folder in SD card.");
                    e.printStackTrace();
                }
				localWelraNorDescription = "SD";
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA "+localWelraNorMusicDirectory);
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA VIDEO "+localWelraNorMoviesDirectory);
				WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE new external " + externalFilesDirs[1].toString());
				return;
	    	}
	    	// Internal storage is used whenever the card is not chosen above.
	    	localWelraNorDirectory = internalFilesDir;
		} else {
			localWelraNorDirectory = internalFilesDir;
		} 
		
		// SOMETIMES THIS DIRECTORY DOESN'T EXIST, MAKE SURE IT DOES!!! 
		localWelraNorMoviesDirectory = new File( localWelraNorDirectory, "Movies" );
		localWelraNorMusicDirectory = new File( localWelraNorDirectory, "Music" );
        try {
            if (!localWelraNorMoviesDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Movies folder in Internal Storage. May already exist.");
            if (!localWelraNorMusicDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Music folder in Internal Storage. May already exist.");
        } catch (Exception e) {
            Log.e("MoviesMusicFolderCreate","Failed to create Movies or Music folder in Internal Storage.");
            e.printStackTrace();
        }
        localWelraNorDescription = "internal";
		WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA "+localWelraNorMusicDirectory);
		WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE MEDIA VIDEO "+localWelraNorMoviesDirectory);
		if (testFile.canRead())
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE existing internal " + internalFilesDir.toString());
		else if ( internalFilesDir != null && internalFilesDir.toString() != null )
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE new internal " + internalFilesDir.toString());
		else
			WelraNorLibrary.QWelraNorWriteLog(4, "findLocalWelraNorDirectory: STORAGE new internal ?????");
	}
	
	String toLowerCase(String upper) {
		String lower = "";
		int stringLength = upper.length();
		for (int i=0; i < stringLength; i++) {
			// Only ASCII 'A' to 'Z' (0x41 to 0x5A) shift by 0x20 to lowercase. Other characters
			// pass unchanged, and the result does not depend on the device locale.
			int testCharacter = upper.charAt(i);
			if (testCharacter >= 0x41 && testCharacter <= 0x5a)
				testCharacter += 0x20;
			lower += (char)testCharacter;
		}
		
		return lower;
	}
	
	void unzipInputStream(InputStream inputStream) {
		// Unzip the file
		WelraNorLibrary.QWelraNorWriteLog(4, "unzipInputStream");
		try {
			ZipInputStream zipInputStream = null;
			
		  	zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
		   	ZipEntry zipEntry = null;
		   	while ((zipEntry = zipInputStream.getNextEntry()) != null) {
		    	// Called for every entry with -2, so the current directory is kept while it looks
		    	// valid and is only re-resolved otherwise.
		    	findLocalWelraNorDirectory(-2);
				// Entry names are lowercased with ASCII rules, so "Movies/A.MP4" lands at
				// "movies/a.mp4".
				File outputFile=new File(localWelraNorDirectory,toLowerCase(zipEntry.getName()));
				// Entries whose resolved path leaves the storage directory, for example "../x",
				// are skipped rather than written. An IOException from this path check ends the
				// whole extraction through the catch below.
				if (!isInsideDirectory(localWelraNorDirectory, outputFile)) {
					WelraNorLibrary.QWelraNorWriteLog(0, "extractPayload: SKIPPED entry outside target directory "+zipEntry.getName());
					continue;
				}
		    	if (zipEntry.isDirectory()) {
		    		if (!outputFile.isDirectory()) {
		    			if (outputFile.mkdir()) {
							WelraNorLibrary.QWelraNorWriteLog(4, "extractPayload: directory "+outputFile);
		    			} else {
							WelraNorLibrary.QWelraNorWriteLog(0, "extractPayload: FAILED directory "+outputFile);
		    			}
		    		}
		    	} else {
		    		// Existing readable files are never overwritten, so rerunning the extraction
		    		// only fills in missing entries.
		    		if (outputFile.canRead()) {
		    			// Already extracted
		    		} else {
		  				// Not extracted yet. Save it to a new file using the already open input stream.
		  				OutputStream outputStream = new FileOutputStream(outputFile);
		  		     	byte[] buffer = new byte[40960];
		            	int count, totalCount = 0; 
					   	while ((count = zipInputStream.read(buffer, 0, buffer.length)) > 0) {
					   		outputStream.write(buffer, 0, count);
					   	    totalCount += count;
					   	}
					   	outputStream.close();	
						WelraNorLibrary.QWelraNorWriteLog(4, "extractPayload: file "+outputFile.toString() +" of "+ totalCount + " bytes");
		    		}
		   		}
				
		   	}
		   	zipInputStream.close();	
			inputStream.close();	
		} catch (IOException e) {
			WelraNorLibrary.QWelraNorWriteLog(0, "unzipInputStream: FAILED "+e.toString());
		}
	}
	
	private boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		// A null base falls back to the canonical current working directory.
		String basePath = (baseDirectory != null ? baseDirectory : new File("")).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as ".../files2" from passing as inside
		// ".../files". Comparing canonical paths resolves ".." and symbolic links first.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}
	
	void extractPayload() {
		WelraNorLibrary.QWelraNorWriteLog(4, "extractPayload");
    	InputStream inputStream = getResources().openRawResource(R.raw.payload_zip);
    	// Logs and skips extraction when the payload stream is null.
    	if (null == inputStream) {
    		WelraNorLibrary.QWelraNorWriteLog(0, "extractPayload: cannot read payload");
    		return;
    	}
    	unzipInputStream(inputStream);
	}

	boolean testFileSizeForCopy( File mediaTargetFile, File mediaCommonFile ) {
		boolean fileSizeOK = false;
		if ( mediaTargetFile == null || mediaCommonFile == null  ) {
			WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to copy files when at least one of them is null");
		} else {
			// Files under 4196 bytes are treated as invalid media, and under 1024 as likely stubs.
			// A false result also deletes complete.txt in the selected product folder, so the
			// product is no longer marked complete.
			if ( mediaTargetFile.length() < 4196L ) {
// Possibly a stub file
				WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to copy a media file that is too small to be valid " + mediaTargetFile.toString() + " " + mediaTargetFile.length() + " 4196");
// Stub file? it may not exist
				if ( mediaTargetFile.length() < 1024L ) {
					WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to copy a media file that appears to be a stub file " + mediaTargetFile.toString() + mediaTargetFile.toString() + " " + mediaTargetFile.length() + " 1024");
				}
				fileSizeOK = false;
			} else {
				fileSizeOK = true;
			}
			// Refuses to replace a common file over 4196 bytes with a target under that size.
			if ( mediaCommonFile.length() > 4196L && mediaTargetFile.length() < 4196 ) {
				WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to overwrite a media file that is large enough to be valid  with one that is too small to be valid" + mediaTargetFile.toString() + mediaTargetFile.toString() + " " + mediaTargetFile.length() + " 4196 "  + mediaCommonFile.length());
				fileSizeOK = false;
			}
// Invalidate the product's completion marker
			if ( fileSizeOK == false ) {
				File complete = new File(selectedProductPathString, "complete.txt");
				WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  deleting complete.txt file " + mediaTargetFile.length() + " " + mediaCommonFile.length() );
				complete.delete();
			}
		}

		return fileSizeOK;
	}

	boolean testFileSizeForTruncate( File truncateFile, File goodFile ) {
		boolean fileSizeOK = false;
		if ( truncateFile == null || goodFile == null ) {
            WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  testFileSizeForTruncate got invalid null parameters");
        } else {
            if (truncateFile.length() < 4196L) {
                // Possibly a stub file
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file that appears have already been truncated " + truncateFile.toString());
                // Stub file? it may not exist
                if ( truncateFile.length() < 1024L ) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file that appears to be a stub file " + truncateFile.toString());
                }
            }
            // The result depends only on goodFile being at least 4196 bytes; the size of
            // truncateFile is only logged.
            if ( goodFile.length() < 4196L ) {
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media but the common file is too small to be valid " + truncateFile.toString());
                // Stub file? it may not exist
                if ( goodFile.length() < 1024L ) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file but the common file appears to be a stub file " + truncateFile.toString());
                }
            } else {
                fileSizeOK = true;
            }

            // complete.txt is removed only when neither file is large enough.
            if ( truncateFile.length() < 4196L && goodFile.length() < 4196L) {
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR attempting to truncate a media file but both " + truncateFile.toString() + " and " +  goodFile.toString() + "are too small to be valid");
// Make sure the complete.txt is gone
                File complete = new File(selectedProductPathString, "complete.txt");
                WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  testFileSizeForTruncate deleting complete.txt file");
                complete.delete();
            }
        }

		return fileSizeOK;
	}

	String fixMediaFileLocation( String mediaOriginalName, boolean replaceFilesFlag ) {
  		String mediaFileName = mediaOriginalName;
	    // With a copy already running, a replace request returns null at once and starts nothing.
	    if ( replaceFilesFlag && ( asyncFileCopyTask != null ) )
	    	return null;

		int fileSeparatorIndex = mediaFileName.lastIndexOf(File.separator, mediaFileName.length() - 1);

		// Requires a separator after the first character. Names with none, or with only a leading
		// one, are returned unchanged.
		if ( fileSeparatorIndex > 0 ) {
	    	String baseFileName = mediaFileName.substring(fileSeparatorIndex + 1);
	  		File mediaTargetFile;
	  		File mediaCommonFile;
			mediaFileName = mediaOriginalName;
  			WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA original "+ mediaFileName);
        	// Only names ending in lowercase ".mp3" or ".mp4" are relocated, to the Music or
        	// Movies folder. Anything else is returned as given.
        	if ( baseFileName.endsWith(".mp3") ) {
        		mediaTargetFile = new File( localWelraNorMusicDirectory, baseFileName );
        		mediaCommonFile = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), baseFileName );
        		if ( localWelraNorMusicDirectory.exists() == false) {
        			try {
						if (!localWelraNorMusicDirectory.mkdir()) Log.e("MoviesMusicFolderCreate","Failed to create Music folder in Internal Storage (1)");
					} catch (Exception e) {
						Log.e("MoviesMusicFolderCreate","Failed to create Music folder in Internal Storage (2)");
						e.printStackTrace();
					}
        		}
        	} else if ( baseFileName.endsWith(".mp4") ) {
        		mediaTargetFile = new File( localWelraNorMoviesDirectory, baseFileName );
        		mediaCommonFile = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), baseFileName );
        		if ( localWelraNorMoviesDirectory.exists() == false) {
        			try {
						if (!localWelraNorMoviesDirectory.mkdir()) Log.e("MoviesMoviesFolderCreate","Failed to create Movies folder in Internal Storage (1)");
					} catch (Exception e) {
						Log.e("MoviesMoviesFolderCreate","Failed to create Movies folder in Internal Storage (2)");
						e.printStackTrace();
					}
        		}
 			} else {
 				return mediaOriginalName;
 			}
			File mediaOriginalFile = new File(mediaFileName);
			// Returns the public-folder copy when replacing and it is readable. Returns null when
			// the original is readable and either over 4196 bytes or the target is missing, and
			// starts a background copy only when replacing. Otherwise it returns the target path.
			if ( replaceFilesFlag && mediaCommonFile.canRead() ) {
				mediaFileName = mediaCommonFile.toString();
				WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA override with file " + mediaFileName);
				return mediaFileName;
			} else if ( mediaOriginalFile.canRead() && ( mediaOriginalFile.length() > 4196L || mediaTargetFile.canRead() == false )) {
				if (mediaOriginalFile.length() > 4196L)
					WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA have updated file " + mediaOriginalFile.toString());
				else
					WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA only have file " + mediaOriginalFile.toString());
				if ( replaceFilesFlag ) {
					asyncFileCopyTask = new AsyncFileCopyTask();
					asyncFileCopyTask.execute(mediaTargetFile, mediaOriginalFile);
				}
				return null;
			} else {
				if ( mediaTargetFile.canRead() )
					WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA already have file " + mediaTargetFile.toString());
				else
					WelraNorLibrary.QWelraNorWriteLog(3, "fixMediaFileLocation: MEDIA don't see file " + mediaTargetFile.toString() + " or " + mediaOriginalFile.toString());

				// Target file missing or too small
				if ( mediaTargetFile.length() < 4196L ) {
					WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  fixMediaFileSize error " + mediaOriginalName + " and " + mediaTargetFile.toString() + "are too small to be valid");
					File complete = new File(selectedProductPathString, "complete.txt");
					WelraNorLibrary.QWelraNorWriteLog(4, "4KERROR  fixMediaFileSize error deleting complete.txt file");
					complete.delete();
				}

			}
         	mediaFileName = mediaTargetFile.toString();
		} else {
			WelraNorLibrary.QWelraNorWriteLog(4, "fixMediaFileLocation: MEDIA not touching " + mediaFileName);
		}
		return mediaFileName;
	}
	
	private void DeleteRecursive(File fileOrDirectory) {
	    // Children are deleted before their directory, so the directory is empty when its own
	    // delete runs.
	    if (fileOrDirectory.isDirectory()) {
	    	File []files = fileOrDirectory.listFiles();
	    	if (null != files) {
	        	for (File child : files) {
	        		DeleteRecursive(child);
	    	    }
	    	}
	    } else if (!fileOrDirectory.canRead()) {
			WelraNorLibrary.QWelraNorWriteLog(4, "DeleteRecursive not found " + fileOrDirectory.toString());
			return;
		} else {
			// Also delete the matching copy in the Movies or Music folder
			String mediaDeleteName = fixMediaFileLocation(fileOrDirectory.toString(), false);
			if ( mediaDeleteName != null ) {
	  			File mediaDeleteFile = new File(mediaDeleteName);
				if ( mediaDeleteFile.canRead() ) {
					WelraNorLibrary.QWelraNorWriteLog(4, "DeleteRecursive deleting copy " + mediaDeleteFile.toString());
					mediaDeleteFile.delete(); 
				}
			}
		}
  
	    if (fileOrDirectory.canRead()) {
			WelraNorLibrary.QWelraNorWriteLog(4, "DeleteRecursive deleting " + fileOrDirectory.toString());
   			fileOrDirectory.delete();
		}
	}

	private Dialog createProgressCancelDialog() {
    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog");
    	AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	builder.setMessage(
    		getLocalizedString("MSG_Button_Cancel") +
    		" " + 
    		WelraNorLibrary.QWelraNorGetProductName(selectedIndex));
    	
    	builder.setPositiveButton(getLocalizedString("MSG_Button_Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick Yes");
		    	// Yes marks the progress as cancelled and sets the library quit flag.
		    	progressDialogCancelled = true;
		    	cancelDialogActive = false;
				WelraNorLibrary.QWelraNorSetQuitFlag(1);
			}
    		
    	});
    	
    	builder.setNegativeButton(getLocalizedString("MSG_Button_No"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick No");
		    	cancelDialogActive = false;
		    	
				// No reopens dialog 7.
				WelraNorActivity.this.showDialog(7);
			}
    		
    	});
    	
    	AlertDialog dialog = builder.create();
    	// Not cancelable, so the user must answer Yes or No.
    	dialog.setCancelable(false);
    	dialog.setCanceledOnTouchOutside(false);
    	cancelDialogActive = true;
    	return dialog;
    }
	
	private Dialog createProgressDialog() {
    	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressDialog");
    	ProgressDialog dialog = new ProgressDialog(WelraNorActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	// A null format hides the numeric progress counter, leaving only the bar.
    	dialog.setProgressNumberFormat(null);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getLocalizedString("MSG_PleaseWait"));
        dialog.setCancelable(true);
        // Each new progress dialog starts uncancelled.
        progressDialogCancelled = false;
        
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				WelraNorLibrary.QWelraNorWriteLog(4, "progressDialog.onCancel");
				// Removing first discards the cached managed dialog, so showDialog builds dialog 8
				// anew.
				WelraNorActivity.this.removeDialog(8);
				WelraNorActivity.this.showDialog(8);
			}

        });
        
        return dialog;
    	
    }
    
    private void prepareProgressDialog(ProgressDialog dialog) {
    	WelraNorLibrary.QWelraNorWriteLog(4, "prepareProgressDialog");
    	// Kept so later progress updates reach the shown dialog. Progress restarts at 0 each time
    	// it is prepared.
    	progressDialog = dialog;
    	String message = getLocalizedString("MSG_Message_Downloading1");
    	message += " ";
    	message += WelraNorLibrary.QWelraNorGetProductName(selectedIndex);
        progressDialog.setMessage(message);
        progressDialog.setProgress(0);
    }
    
    
}

/*
 * Downloads course content from a peer's HTTP server by reading its HTML directory listings and
 * mirroring them into local folders. startDownload stores the remote and local roots and a string
 * of three-character course codes, then starts the runnable. Its go() handles one "mul50" folder
 * per code. Each course goes through downloadDirectory, which fetches a listing, parses it with
 * DirectoryListing, recurses into subfolders and calls downloadObject for each file. A course that
 * finishes gets a complete.txt marker, the file the broadcast server checks before announcing a
 * product, and a failed course folder is deleted. stop() sets the stop flag and closes the shared
 * HTTP client so pending requests fail.
 */
package com.welranor.engine;

import android.net.http.AndroidHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

class WelraNorClient extends WelraNorRunnable 
{
	private String remoteToDownload = null;
	private String localToDownload = null;
	/**
	 * Holds concatenated three-character course codes; the default empty string makes go()
	 * download nothing.
	 */
	private String needToDownload = "";
	/**
	 * Counts the bytes across all courses in one run, including files already on disk, and is
	 * published as "downloadProgress".
	 */
	private long downloadTotal;
	private AndroidHttpClient client;
	public WelraNorActivity welraNorActivity;
	
	/**
	 * Splits one directory-listing page into full remote paths of subfolders and files.
	 */
	public class DirectoryListing
	{		
		final String[] directories;
		final String[] files;
		
		DirectoryListing(String basePath, String[] remoteListing)
		{
			ArrayList<String> dirListArrayList = new ArrayList<String>();
			ArrayList<String> fileListArrayList = new ArrayList<String>();
			
			for (String anotherLine: remoteListing)
			{
				int nameStart = 0;
				if (anotherLine.contains("href"))
				{
					// Find the name of the file or dir
					nameStart = anotherLine.indexOf("\"", anotherLine.indexOf("href")) + 1;
					String newName = anotherLine.substring(nameStart, anotherLine.indexOf("\"", nameStart));
					newName = basePath.concat(newName);
					newName = removeTrailingSeparator(newName);
					// If it is a dir, then it has a type
					if (anotherLine.contains("dir"))
					{
						dirListArrayList.add(newName);
					}
					// Otherwise, it is a file
					else
					{
						fileListArrayList.add(newName);
					}
				}
			}
			
			String[] toReturn = new String[dirListArrayList.size()];
			directories = dirListArrayList.toArray(toReturn);
			toReturn = new String[fileListArrayList.size()];
			files = fileListArrayList.toArray(toReturn);
		}
	}
    
	String[] splitStringIntoLines(String response)
    {
		// The character class splits on \n, \r and '|'. Blank pieces from "\r\n" have no href, so
		// DirectoryListing skips them. The lowercasing here is why every name ends up lowercase.
		return response.toLowerCase().split("[\\n\\r|\\n|\\r]");
    }
    
    String getBasePath(String fullPath)
    {
    	String baseLocation = "";
    	if (fullPath != null)
    	{
			baseLocation = fullPath;		                			
			int separatorIndex = baseLocation.indexOf(File.separator, 7);
			if (separatorIndex > 0)
			{
				// Remove the file name from the url.
				baseLocation = baseLocation.substring(0, separatorIndex);
			}
    	}
    	
    	return baseLocation;
    }
    
    String getLastPathComponent(String fullPath)
    {
    	String fileName = "";
    	if (fullPath != null)
    	{
    		fileName = fullPath;
    		fileName = removeTrailingSeparator(fileName);
    		if (fileName.contains(File.separator))
    		{
    			String[] tempItems = fileName.split(File.separator);
    			fileName = tempItems[tempItems.length - 1];
    		}
    	}
    	
    	return fileName;
    }
    
    boolean downloadDirectory(String remoteObject, String toDownload)
	{
		HttpGet getDirectory = new HttpGet(remoteObject);

    	// Check to makes sure the remoteObject is not null
    	if (remoteObject != null)
    	{
    		// Check and make sure the stop boolean has not been set
    		if (shouldStop() == false)
    		{
				File dirInfo = new File(toDownload);
			    // Get the html page of the directory listing.
    	    	try 
        		{
    				HttpResponse response = client.execute(getDirectory);
    				int statusCode = response.getStatusLine().getStatusCode();
    				
    				// Check to make sure that the page is downloaded
    	    		if (statusCode == HttpStatus.SC_OK) 
    				{	    				
    	        		// Split the full remote object path into lines
		                String fullRemoteObjectPath = EntityUtils.toString(response.getEntity());
		                String[] fullRemoteObjectPathLines = splitStringIntoLines(fullRemoteObjectPath);
		                
		                // Get the base path of the remote item to download
		                String baseRemoteObjectPath = getBasePath(remoteObject);
		                		                
		                // Get the listing from the items path
		                DirectoryListing downloadThisDirectory = new DirectoryListing(baseRemoteObjectPath, fullRemoteObjectPathLines);
		                
		                // Download directories in the current item path
		                for (String remoteDirectory : downloadThisDirectory.directories)
		                {
		                	// Check to make sure the stop boolean has not been set
		                	if (shouldStop() == false)
		                	{
			                	String dirName = getLastPathComponent(remoteDirectory);
			                	if (isLocalEntryName(dirName) == false)
			                	{
			                		continue;
			                	}
			                	
			                	// Recursively download the directory at this path
			                	boolean valueFromDirDownload = downloadDirectory(remoteDirectory, toDownload + File.separator + dirName);
			                	// A failed subfolder calls stop(), so the whole run ends, not only
			                	// this folder.
			                	if (valueFromDirDownload == false)
			                	{
			                		stop();
			                		break;
			                	}
		                	}
		                	else
		                	{
		                		break;
		                	}
		                }
		                
		                // Download files in the current item path
		                for (String remoteFile : downloadThisDirectory.files)
		                {
		                	// Check to make sure the stop boolean has not been set
		                	if (shouldStop() == false)
		                	{
				                String fileName = getLastPathComponent(remoteFile);
				                // Don't download the complete.txt file
				                if (isLocalEntryName(fileName) && fileName.equalsIgnoreCase("complete.txt") == false)
				                {			                	
				                	if (downloadObject(remoteFile, toDownload + File.separator + fileName) == false)
				                	{
		                				stop();
		                				break;
				                	}
				                }
		                	}
		                	else
		                	{
		                		break;
		                	}
		                }
	    			}
	    			else
		    		{
	    				// A non-200 listing closes the client and stops the run, so later requests
	    				// fail as well.
	    				client.close();    				
	        			if (dirInfo.exists())
				    		dirInfo.delete();
	        		
	        			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask failed 1 " + statusCode);
	                	stop();
		    		}
        		}
    			// stop() closes the client, so a request made after it throws IllegalStateException
    			catch (IOException | IllegalStateException ioe)
    			{
            		dirInfo.delete();
            		WelraNorLibrary.QWelraNorWriteLog(4, "DownloadFileTask exception " + ioe.toString());
    			    return false;
    			}
	    	}
    	}
    	
		// Any stop, including one requested from outside, gives false, and go() then deletes the
		// course folder.
		return (shouldStop() == false);
	}
    
    // File.delete alone fails on a folder that still holds files.
    private static void deleteRecursive(File fileOrDirectory)
    {
    	// listFiles gives null for a plain file, so the recursion ends there.
    	File[] children = fileOrDirectory.listFiles();
    	if (children != null)
    	{
    		for (File child : children)
    		{
    			deleteRecursive(child);
    		}
    	}
    	fileOrDirectory.delete();
    }

    /**
     * Fetches one file to localObjPath and adds its bytes to the progress values. Returns true
     * only if no stop has been requested and nothing failed.
     */
    boolean downloadObject(String remoteObjPath, String localObjPath)
    {		
		boolean toReturn = true;
	    
	    File fileLocation = new File(localObjPath);
	    // A readable local file is taken as already complete, and only its size is counted. The
	    // failure paths below delete the partial file, so it is fetched again on a later run.
	    if ((fileLocation).canRead())
	    {
	    	downloadTotal += fileLocation.length();
    		WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", downloadTotal);
    		WelraNorLibrary.QWelraNorSetIntValue("downloadUpdate", 1);
	    }
	    else
	    {
	    	// Make sure the remote link is not null
	    	if (remoteObjPath != null)
	    	{
	    		// Make sure the stop boolean has not been set
	    		if (shouldStop() == false)
	    		{
					HttpGet getFile = new HttpGet(remoteObjPath);

					InputStream is = null;
					FileOutputStream os = null;
							
		    		try 
		    		{
		    			HttpResponse response = client.execute(getFile);
		    			int statusCode = response.getStatusLine().getStatusCode();
		    			
		    			if (statusCode == HttpStatus.SC_OK) {
		    				HttpEntity entity = response.getEntity();
		    				if (entity != null) 
		    				{
		    		    	    File dirInfo = fileLocation.getParentFile();
		    				    if (!dirInfo.exists())
		    				    {
		    				    	// Parent folders are created here because downloadDirectory
		    				    	// never creates them.
		    				    	dirInfo.mkdirs();
		    				    }
		    					is = entity.getContent();
		    					os = new FileOutputStream(localObjPath);	                		    					
    		    				byte data[] = new byte[WelraNorLibrary.kNetworkBufferSize];
		                		int length = 0;
		                		long bytes = 0;
		    					
		    					// read returns -1 at the end of the stream; a zero-length read
		    					// simply loops again.
		    					while ((length = is.read(data, 0, data.length)) >= 0) 
		    					{
		    						// Checking before each write means a stop deletes the partial
		    						// file instead of leaving it readable, where it would be taken
		    						// as complete.
		    						if (shouldStop())
		    	                	{
		    	                		toReturn = false;
		    	                		fileLocation.delete();
						        		break;
		    	                	}
		    						
		    						os.write(data, 0, length);
		    				    	downloadTotal = downloadTotal + length;
		    				    	bytes += length;
		    		        		WelraNorLibrary.QWelraNorSetIntValue("downloadProgress", downloadTotal);
		    		        		WelraNorLibrary.QWelraNorSetIntValue("downloadUpdate", 1);
		    		        		if (welraNorActivity != null)
		    		        		{
					                	// Progress is posted to the UI thread after every chunk.
					                	welraNorActivity.runOnUiThread(welraNorActivity.updatePeerDownload);
		    		        		}
		    					}
		    					WelraNorLibrary.QWelraNorWriteLog(4, "Downloaded " + downloadTotal + " from " + remoteObjPath);
    		    				os.flush();
    		    				// A length of -1 with zero bytes read means the stream ended
    		    				// normally with nothing in it; the empty file is kept.
    		    				if ((length < 0) && (bytes == 0))
    		    				{
    		    					WelraNorLibrary.QWelraNorWriteLog(4, "Got zero length file " + remoteObjPath);
    		    				}
		    					
	                   		}
		    				else 
			    			{
		    					// A 200 response with no entity is handled like a failed status.
		    					client.close();	
		    				    fileLocation.delete();
								WelraNorLibrary.QWelraNorWriteLog(4, "DownloadObject failed with statusCode: " + statusCode + "\nRemote Path: " + remoteObjPath);
			                	stop();
			                	toReturn = false;
			    			}
	                	}
		    			else 
		    			{
	    					WelraNorLibrary.QWelraNorWriteLog(4, "DownloadObject DOWNLOAD FAILED statusCode " + statusCode + "\nRemote Path: " + remoteObjPath);
	    					client.close();	
	    				    fileLocation.delete();
		                	stop();
		                	toReturn = false;
		    			}
		    		} 
		    		catch (IOException | IllegalStateException e) 
		    		{
		    			if (fileLocation.exists())
		    				fileLocation.delete();
		    			WelraNorLibrary.QWelraNorWriteLog(4, "DownloadObject exception " + e.toString());
		    			// This path does not call stop(); the false return makes downloadDirectory
		    			// stop the run.
		    			toReturn = false;
		    		}
		    		finally
		    		{
		    			// Both streams are closed on every path, including success.
		    			try {
			    			if (is != null)
			    			{
			    				is.close();	
			    			}
			    			if (os != null) 
		    				{
			    				os.close();
		    				}
		    			}
		    			catch (IOException e) 
		    			{
							e.printStackTrace();
						}
		            }
	    		}
	    	}
	    }
		
		return toReturn && (shouldStop() == false);
    }
    
	private boolean isLocalEntryName(String name)
	{
		return (name != null) && (name.length() > 0)
				&& (name.equals(".") == false) && (name.equals("..") == false)
				&& (name.contains(File.separator) == false) && (name.contains("\\") == false);
	}

	String removeTrailingSeparator(String path)
	{
    	// This also lowercases the path to match the listing names, and it removes only one
    	// trailing separator: " Img/ " becomes "img".
    	String fixedPath = path.trim().toLowerCase();
		if (fixedPath.endsWith(File.separator) == true)
		{
			int index = fixedPath.lastIndexOf(File.separator);
			fixedPath = fixedPath.substring(0, index);
		}

		return fixedPath;
	}
	
    public void startDownload(String remoteToDownload, String localToDownload, String needToDownload)
    {
    	this.remoteToDownload = remoteToDownload;
    	this.localToDownload = localToDownload;
    	this.downloadTotal = 0;
    	this.needToDownload = needToDownload;

    	start();
    }

	@Override
	public void stop() {
		super.stop();
		// Closing the client makes in-flight and later execute calls fail, which ends the download
		// loops.
		if (client != null) {
			client.close();
		}
	}
	
	@Override
	void go()
	{
		// A new client is created per run because the finally block below closes it.
		client = AndroidHttpClient.newInstance("WelraNorAndroid");
		WelraNorLibrary.QWelraNorWriteLog(3, "Go-1 " + "WelraNorAndroid");
			
		// Check to make sure that the remote path is not null
		if ((remoteToDownload != null) && 
			(localToDownload != null))
		{			
			downloadTotal = 0;
			
			try 
			{
				// Each three-character slice names one course; "123456" gives "123mul50" and then
				// "456mul50".
				for (int i = 0; i < needToDownload.length(); i = i + 3)
				{
					String perCourseLocalToDownload = localToDownload + needToDownload.substring(i, i + 3) + "mul50";
					
					// Build the full remote path
					String perCourseRemoteToDownload = remoteToDownload +
							needToDownload.substring(i, i + 3) + "mul50";
					
		    		WelraNorLibrary.QWelraNorWriteLog(3, "Go-2 " + 
				    		localToDownload + " " + remoteToDownload);

					// Download the file or directory						    
					boolean readyToSetComplete = downloadDirectory(perCourseRemoteToDownload, perCourseLocalToDownload);
			
			    	WelraNorLibrary.QWelraNorWriteLog(3, "Go-3 " + readyToSetComplete);
	
			    	// We successfully downloaded the item, so create the 'complete.txt' file
					if (readyToSetComplete)
					{
				    	// The marker is written only after the whole course has succeeded, and it
				    	// is what the broadcast server announces on.
				    	String txtFilePath = perCourseLocalToDownload + File.separator + "complete.txt";
				    	File completeFile = new File(txtFilePath);
				    	
				    	WelraNorLibrary.QWelraNorWriteLog(3, "Go-4 " + txtFilePath);
				    	
				    	if (completeFile.exists() == false)
						{
							completeFile.createNewFile();
							WelraNorLibrary.QWelraNorWriteLog(3, "Go-5 ");
						}
					}
					// The download failed, so delete the partially downloaded local location.
					else
					{
						// Delete the local item because it wasn't successfully downloaded
						File aLocalFile = new File(perCourseLocalToDownload);
				    	
				    	if (aLocalFile.exists() == true)
						{
							// deleteRecursive is needed because the partial folder still holds
							// files.
							deleteRecursive(aLocalFile);
							WelraNorLibrary.QWelraNorWriteLog(3, "Go-6 ");
						}
					}
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (client != null)
				{
					client.close();
				}
				
				// The paths are cleared so a later startDownload must supply fresh ones.
				localToDownload = null;
				remoteToDownload = null;
				
				if (welraNorActivity != null)
				{
		        	// finishPeerDownload is posted whether or not the courses succeeded.
		        	welraNorActivity.runOnUiThread(welraNorActivity.finishPeerDownload);
				}
			}
		}
	}
}

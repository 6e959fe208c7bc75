package com.welranor.engine;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

class WelraNorBroadcastServer extends WelraNorRunnable 
{
	private DatagramSocket socket = null;
	private String broadcastText;
	public String serverAddressString;
	
	/**
	 * Create broadcast text on demand
	 */
	String getBroadcastText()
	{
		String textToReturn = null;
		File fileContentPath = new File(WelraNorLibrary.QWelraNorGetContentPath());
		if (fileContentPath.canRead())
		{
			File[] flistFiles = fileContentPath.listFiles();
			String completeTxt = "complete.txt";
			ArrayList<String> products = new ArrayList<String>(flistFiles.length);
			
			for (File afile : flistFiles)
			{
				// Only fully downloaded products have a complete.txt file
				if (afile.isDirectory() && new File(afile, completeTxt).exists())
				{
					products.add(afile.getName());
				}
			}

			// Build the JSON object
			try 
			{
				DynEdjsonKeys dynedjsonkeys = DynEdjsonKeys.getInstance();
				JSONArray jsonproducts = new JSONArray(products);
				
				JSONObject jsonobject = new JSONObject();
				String appVersion = WelraNorLibrary.QWelraNorGetAppVersion();
				jsonobject.put(dynedjsonkeys.getVersionKey(), appVersion);
				jsonobject.put(dynedjsonkeys.getClientCountKey(), 1);
				jsonobject.put(dynedjsonkeys.getProductsKey(), jsonproducts);
				jsonobject.put(dynedjsonkeys.getAddressKey(), serverAddressString);
				
				textToReturn = jsonobject.toString();
			}
			catch (Exception e)
			{
	        	WelraNorUtilities.printExceptionToLog(e);				
			} 
		}
		
		return textToReturn;
	}
	
	void updateBroadcastText()
	{
		broadcastText = getBroadcastText();
	}

	@Override
	void go()
	{
    	byte[] messagebyte = null;
		try {
			
			socket = new DatagramSocket();
			socket.setBroadcast(true);
	        
	        // build the initial broadcast text
	        updateBroadcastText();
	    
	        // send the message out to the world
	        while (broadcastText != null &&  shouldStop() == false)
	        {
	        	updateBroadcastText();
	        	// An unreadable content folder gives no text, and the loop then ends
	        	if (broadcastText != null && shouldStop() == false)
	        	{
	        		messagebyte = broadcastText.getBytes();
		            try 
		            {
		    			// Send it to the broadcast address setting, 255.255.255.255 unless set
		            	DatagramPacket packet = new DatagramPacket(messagebyte , messagebyte.length ,
		                  InetAddress.getByName(System.getProperty("welranor.broadcast.address", "255.255.255.255")) , 13000);
		            	socket.send(packet);
		            }
		            catch (Exception e)
		            {
		            	WelraNorUtilities.printExceptionToLog(e);
		            }
		    		
		    		// Loop through each network interface on the phone and send it on each separately
		            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
		        	while (list.hasMoreElements() && shouldStop() == false)
		        	{
		        		NetworkInterface iface = list.nextElement();
		        		// Don't use the Loopback interface (127.0.0.1), only the others
		        		if (iface.isLoopback() == false)
		        		{
		        			if (iface.isUp())
		        			{
		        				// Send it to the broadcast of the network
		        				for (InterfaceAddress interfaceaddress : iface.getInterfaceAddresses())
		        				{
		        					InetAddress broadcast = interfaceaddress.getBroadcast();
		        					if (shouldStop() == true)
		        					{
		        						break;
		        					}
		        					
		        					if (broadcast == null)
		        					{
		        						continue;
		        					}
		        					
		        					try
		        					{
		        						// out put what you do have to all sockets on all adapters
			        					DatagramPacket sendPacket = new DatagramPacket(messagebyte, messagebyte.length, broadcast, 13000);
			        					socket.send(sendPacket);
		        					}
				                    catch (Exception e)
				                    {
				                    	WelraNorUtilities.printExceptionToLog(e);
				                    }
		        				}
		        			}
		        		}
		        	}
		        	// Be responsible and sleep for a second
		        	if (shouldStop() == false)
		        	{
			        	try {
				        	Thread.sleep(1000);
			    		}
			    		catch (InterruptedException e)
			    		{
		    				WelraNorUtilities.printExceptionToLog(e);
			    		}
		        	}
	        	}
	        }
		}
		catch (SocketException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (socket != null)
			{
				if (socket.isClosed() == false) 
				{
					socket.close();
				}
				socket = null;
			}
		}
	}
	
	@Override
	public void stop() 
	{
		super.stop();
		if (socket != null)
		{
			if (socket.isClosed() == false) 
			{
				socket.close();
			}
			socket = null;
		}
	}
}

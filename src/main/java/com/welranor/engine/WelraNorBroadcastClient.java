/*
 * Listens for UDP broadcasts on port 13000 from peers that announce which products they hold, and
 * picks a peer address to download a product from. go() runs the receive loop and passes each JSON
 * packet to dealWithIncomingPacket. That method updates or adds one WelraNorServerProductInfo
 * entry per address and skips packets that carry this device's own serverAddressString. The shared
 * list info is created by go(), and after that it is read and changed only in synchronized
 * methods, so getBestServerForProduct on another thread sees a consistent list. Entries silent for
 * more than 20 seconds are pruned, and until go() runs, info is null and lookups return null.
 */
package com.welranor.engine;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WelraNorBroadcastClient extends WelraNorRunnable 
{
	private DatagramSocket socket;
	private List<WelraNorServerProductInfo> info;
	public String serverAddressString;
	
	/**
	 * One peer's latest announcement: its address, version, client count and product names, plus
	 * the elapsed-realtime stamp of its last update.
	 */
	public class WelraNorServerProductInfo 
	{
		public long time;
		public String address;
		public String version;
		public int clientCount;
		public String[] products = new String[0];
		
		WelraNorServerProductInfo(JSONObject data)
		{
			update(data);
		}
		
		public void update(JSONObject data)
		{
			try {
				DynEdjsonKeys dynedjsonkeys = DynEdjsonKeys.getInstance();
				
				// time is set before any key is read. A packet that fails part way through parsing
				// still refreshes the entry and keeps it from being pruned, while fields not yet
				// reached keep their earlier values.
				time = SystemClock.elapsedRealtime();
				address = data.getString(dynedjsonkeys.getAddressKey());
				version = data.getString(dynedjsonkeys.getVersionKey());
				clientCount = data.getInt(dynedjsonkeys.getClientCountKey());
				JSONArray jsonproducts = data.getJSONArray(dynedjsonkeys.getProductsKey());
				products = new String[jsonproducts.length()];
				
				for (int i = 0; i < products.length; i++)
				{
					products[i] = jsonproducts.getString(i);
				}
			}
			catch (JSONException e) {
				WelraNorUtilities.printExceptionToLog(e);
			}
		}
		
		public boolean contains(String productName)
		{
			for (String product : this.products)
			{
				// Matching ignores case, so "123MUL50" matches "123mul50"; an empty products array
				// never matches.
				if (product.equalsIgnoreCase(productName) == true)
				{
					return true;
				}
			}
			
			return false;
		}
		
		public String toString()
		{
			String str = address;
			for (String product : products)
			{
				str = str + " " + product;
			}
			
			return str;
		}
		
		public long timeSinceUpdate()
		{
			long now = SystemClock.elapsedRealtime();
			// This is the number of milliseconds since the last update, measured on the monotonic
			// elapsed-realtime clock.
			long ret = now - time;
			if (ret < 0)
			{
				// A negative difference becomes a huge value: time 5000 and now 4000 give
				// Long.MAX_VALUE - 1000, which exceeds the 20-second limit, so
				// removeOutdatedServers drops the entry.
				ret = Long.MAX_VALUE - time + SystemClock.elapsedRealtime();
			}
			
			return ret;
		}
	}
	
    synchronized void dealWithIncomingPacket(DatagramPacket packet)
    {
    	try
    	{
    		// The whole buffer is decoded, not only packet.getLength() bytes; go() allocates a
    		// fresh zeroed buffer per packet, so no bytes from an earlier, longer packet remain in
    		// it.
    		String rawpacket = new String(packet.getData());
    		JSONObject data = new JSONObject(rawpacket);
    		// A packet without the address key throws JSONException here and is logged and
    		// ignored.
    		String foundAddress = data.getString(DynEdjsonKeys.getInstance().getAddressKey());
    		// Own broadcasts are skipped, so the device never selects itself as a peer.
    		if (foundAddress.equals(this.serverAddressString) == false)
    		{
        		WelraNorServerProductInfo tmpinfo = null;
        		
        		// If the address already exists, then update, otherwise create and add.
        		for (WelraNorServerProductInfo aninfo : info)
		        {
        			if (foundAddress.equals(aninfo.address) == true)
        			{
        				tmpinfo = aninfo;
        				break;
        			}
		        }
		        
        		if (tmpinfo != null)
		        {
		        	tmpinfo.update(data);
		        }
				else
				{
					tmpinfo = new WelraNorServerProductInfo(data);
					info.add(tmpinfo);
		        	WelraNorLibrary.QWelraNorWriteLog(4, getClass().getName() + 
		        			": found " + tmpinfo.toString());
				}
    		}
		}
		catch (JSONException e) 
		{
			WelraNorUtilities.printExceptionToLog(e);
		}
    }
    
    /**
     * Returns the address of the peer with the lowest clientCount that can serve productName, or
     * null. The first three characters must parse as an integer, otherwise the call returns null.
     * Ties keep the earlier list entry, because only a strictly smaller count replaces the best.
     */
    public synchronized String getBestServerForProduct(String productName)
    {
    	int intProductName;
    	
    	try
    	{
    		intProductName = Integer.valueOf(productName.substring(0, 3));
    	}
    	catch (NumberFormatException e)
    	{
    		Log.d("CaughtException", "Caught NumberFormatException. Product was not an int.");
    		if (productName != null)
    			Log.d("CaughtException", "Product Name: " + productName);
    		return null;
    	}
    	
    	WelraNorServerProductInfo bestItem = null;
    	
    	if ((info == null) || (info.size() <= 0))
    	{
    		return null;
    	}
    	
    	// Pruning before choosing keeps a peer that has been silent for more than 20 seconds from
    	// being returned.
    	removeOutdatedServers();   	
    	
    	if (WelraNorLibrary.QWelraNorIsProductAVirtualModule(intProductName) == 1)
    	{
    		// The result is a run of three-character codes. For example, "123456" requires a peer
    		// to hold both "123mul50" and "456mul50"; an empty string leaves hasItem true, so
    		// every peer qualifies.
    		String productNamePrereqs = WelraNorLibrary.QWelraNorGetProductsThatMakeUpCertCourse(intProductName);
    		for (WelraNorServerProductInfo item : info)
		    {
    			boolean hasItem = true;
    			
    			// A peer is only usable if it has every product of the course
    			for (int i = 0; i < productNamePrereqs.length(); i = i + 3)
    	   		{
    				String productNameInPrereqs = productNamePrereqs.substring(i, i + 3) + "mul50";
    	   			if (item.contains(productNameInPrereqs))
    	   			{
    	   				hasItem = true;
    	   			}
    	   			else
    	   			{
    	   				Log.d("CertP2P", item.address + " does not have " + productNameInPrereqs + " and is therefore not a good peer for " + productName);
    	   				hasItem = false;
    	   				break;
    	   			}
    		    }
    			if ((hasItem == true) && 
    		    	((bestItem == null) || 
    		    	(item.clientCount < bestItem.clientCount)))
    		    {
    		    	bestItem = item;
    		    }
		    }
    	}
    	else
    	{
	        for (WelraNorServerProductInfo item : info)
	        {
	        	if (item.contains(productName))
	        	{
	        		Log.d("CertP2P", "Found a peer for " + productName);
	        		if (bestItem == null)
	        		{
	        			Log.d("CertP2P", "Setting best item 1 to " + item.address);
	        			bestItem = item;
	        		}
		        	else if (item.clientCount < bestItem.clientCount)
		        	{
		        		Log.d("CertP2P", "Setting best item 2 to " + item.address);
		        		bestItem = item;
		        	}
				}
	        }
    	}
    	
        if (bestItem == null)
	        return null;
        
    	WelraNorLibrary.QWelraNorWriteLog(4, getClass().getName() + ": using " + 
    			bestItem.address + " for " + productName);
    	Log.d("CertP2P", bestItem.address + " is an acceptable peer for " + productName );
        return bestItem.address;
    }
    
    /**
     * If we didn't receive a broadcast from a peer in the last 20 seconds, remove it from the list.
     */
    synchronized void removeOutdatedServers()
    {
    	// Walking backwards means remove(i) shifts only entries that have already been checked.
    	for (int i = info.size() - 1; i >= 0; i--)
    	{
    	    Long max_age_ms = 20000L; //20 seconds
    		    	    
    	    if (info.get(i).timeSinceUpdate() > max_age_ms)
    	    {
	        	WelraNorLibrary.QWelraNorWriteLog(4, getClass().getName() + ": lost " + 
	        			info.get(i).toString()); 
    	    	info.remove(i);
    	    }
    	}
    }

	@Override
	void go()
	{
		info = new ArrayList<WelraNorServerProductInfo>();
		
		try {
			// Binds to the wildcard address on port 13000, the port the broadcast server sends to.
			socket = new DatagramSocket(13000, InetAddress.getByName("0.0.0.0"));

			while ((socket != null) && (shouldStop() == false))
			{
				// listen until stopped
				byte[] packetbuffer = new byte[1500];
				DatagramPacket packet = new DatagramPacket(packetbuffer, packetbuffer.length);
				// receive blocks; when stop() closes the socket, it throws, and the loop exits
				// through the catch and finally blocks.
				socket.receive(packet);
				// A packet that arrives while stopping is dropped.
				if (shouldStop() == false)
				{
			        dealWithIncomingPacket(packet); 
				}
    	  		// Because receive blocks, this pruning runs only after a packet arrives;
    	  		// getBestServerForProduct prunes as well.
    	  		removeOutdatedServers();
			}
		} catch (IOException e) {
			System.out.println("got ioexception in server");
		}
		finally {
			// socket may already have been closed and cleared by stop().
			if (socket != null) {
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
		// The stop flag is set before the close, so a packet received just before the close is not
		// processed.
		super.stop();
		if (socket != null) {
			if (socket.isClosed() == false) 
			{
				socket.close();
			}
			socket = null;
		}
	}
}

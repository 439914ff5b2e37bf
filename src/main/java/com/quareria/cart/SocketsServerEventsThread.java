/*
 * Keeps a line-based TCP subscription for this device's serial and hands each received line to
 * BusinessLogic on a new thread. The loop reconnects whenever a pass ends without a read timeout,
 * sends a "p" ping on every sixth pass over a kept socket, and forces a reconnect after twelve
 * passes in which no "p" reply reset gotPing. Every message other than "p" or "OK" is answered
 * with "OK" and marks the internet as up.
 */
package com.quareria.cart;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketsServerEventsThread implements Runnable 
{
	BusinessLogic lock;
	int serial;
	private String server;
	private String message;
	private boolean readtimeout;
	private int gotPing;

	SocketsServerEventsThread (BusinessLogic lock, int serial) throws FileNotFoundException, IOException, InterruptedException
	{
		this.lock=lock;
		this.serial=serial;
		server=lock.sockets_server;
		log(server);
		// An empty sockets_server falls back to the built-in host name.
		if(server.equals(""))
			server="sockets.vendor.example";
	}
	
	private void log(String s)
	{
		synchronized (lock) {
			lock.log(s);
		}
		

	}
	
	@Override
	public void run() 

	{	
		log("Vendor Socket Subscribe Events Running");
		gotPing=0;
		Socket socket=null;
		int count=0;
		PrintWriter writer=null;
		BufferedReader reader=null;
		for(;;)
		{
			try
			{
	        	Thread.sleep(50);
	    	} 
	        catch (Exception e) 
	        {
	        	 e.printStackTrace();
	    	}
			
			try
			{
				// Without a ping for twelve passes the connection is opened again
				if(++gotPing>=12)
				{
					readtimeout=false;
					gotPing=0;
				}
				
				if(!readtimeout)
				{
					if(socket!=null)
					{
						try
						{
							socket.close();
						}
						catch(Exception e)
						{
							
						}
					}
					
					socket = new Socket(server, 6379);
					// Reads block for at most 10 seconds. A timeout leaves readtimeout true, so
					// the next pass keeps this socket instead of reconnecting.
					socket.setSoTimeout(10000);
				    writer = new PrintWriter(socket.getOutputStream(), true);
					reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					
					log("SocketsServerEventsThread listen "+server+" EVENTS_FOR_DEVICE_"+serial);
					writer.println("key EVENTS_FOR_DEVICE_"+serial);
					count=0;
				}
				
				readtimeout=false;
				// count is reset on each reconnect, so the ping goes out on the sixth pass over
				// the same socket.
				if(++count==6)
				{
					writer.println("p");
					count=0;
				}
				
				while ((message = reader.readLine()) != null)
		        {	
					if (!(message.equals("p") || message.equals("OK"))) 
					{
						System.err.println("SocketsServerEventsThread: Sending OK");
						writer.println( "OK" );
						synchronized(lock)
						{
							lock.setNoInternetStatus2(true);
						}
						
					}

					final String line = message;
					// Each line is handled on its own thread so the reader keeps draining the
					// socket. These threads compete for the BusinessLogic lock, so lines may be
					// processed out of order.
					new Thread(){ 
			  	  	    	
			  	  	    	@Override
			  	  	    	public void run()
			  	  	    	{
			  	  	    		synchronized (lock) 
			  	  	    		{
			  						try
			  						{
			  							log("Got Sockets 1:"+line);
			  							if(line.equals("p"))
			  								gotPing=0;
			  							else
			  								lock.processMessage(line);
			  						}
			  						catch(Exception e)
			  						{
			  							e.printStackTrace();
			  						}

			  	  	    		}
			  	  	    	}
					}.start();
		        }
			}
			catch(UnknownHostException e)
			{
				System.err.println("Don't know about host " + server);
			}
			catch (Exception e1) 
			{
				readtimeout=true;
			    // A null message or "Read timed out" counts as a timeout. Any other failure
			    // reports the internet as down and reconnects after a 1.5-second pause.
			    if(e1.getMessage()==null || e1.getMessage().equals("Read timed out"))
			    {	
			    }
			    else
			    {
			    	readtimeout=false; 
			    	lock.setNoInternetStatus2(false);
			    }
			} 
			
			try
	        {
				// The pause comes only before a reconnect, so after a timeout the loop goes
				// straight back to reading.
				if(!readtimeout)
					Thread.sleep(1500);
	    	} 
	        catch (Exception e) 
	        {
	        	 e.printStackTrace();
	    	}
			
		}
	}
	
}

/*
 * Keeps a socket subscription to a media relay alive for one device serial, looping until the
 * thread is interrupted. Each connect reads one status line, which sets the shared online flag,
 * then sends the key and publish lines for the serial. Every later line is acknowledged and handed
 * to the shared DisplayCommands object while its monitor is held. The readtimeout and gotData
 * flags decide between pinging the open connection again and reconnecting.
 */
package com.quareria.cart;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class MediaSubscribeThread implements Runnable {

	int portNumber = 6379;
	/**
	 * True after a read timeout, so the next pass keeps the socket and only pings again; false
	 * makes the next pass open a new connection.
	 */
	private boolean readtimeout;
	private boolean gotData = false;
	private boolean firstTimeOnline = true;
	DisplayCommands lock;
	int serial;
	int subscriberCount;
	private final String sockets_ip;
	MediaSubscribeThread(DisplayCommands LockPass, int serialPass, String key)
			throws FileNotFoundException, IOException, InterruptedException
	{
		lock = LockPass;
		serial = serialPass;
		sockets_ip = "media-relay.example";
	}
	
	private static void log(String message) {
	    System.out.println(message);
	}
	
	
	public void run()
	{
		log("Kiosk MediaSubscribeThread Subscribe Thread is Running");
		
		Socket echoSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		// Counts passes without received data; more than three such passes in a row force a
		// reconnect.
		int gotDataCount =0;
		while(!Thread.currentThread().isInterrupted())
		{
			try{
				
				//Try to reconnect if >3
				if (!gotData && ++gotDataCount>3){readtimeout=false;gotDataCount=0;};
				
				if (!readtimeout){
				if (echoSocket!= null){echoSocket.close();}
				echoSocket = new Socket(sockets_ip, portNumber);
				// A silent connection throws SocketTimeoutException after 10 seconds; the outer
				// catch treats that as expected.
				echoSocket.setSoTimeout(10000);
				
				out = new PrintWriter(echoSocket.getOutputStream(),true);			
				in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream(),"UTF-8"));
				System.err.println("Connected to "+sockets_ip+"\n");
					String theMessage = "";
					try{
						theMessage = in.readLine();
					}
					catch (Exception e)
						{e.printStackTrace();}
					System.err.println("Got Message: "+theMessage+"\n");
					// The online state and the no-internet status are changed under the lock so
					// that ProcessMessage calls never see them half-updated.
					if (theMessage.equals("status,online")) {synchronized(lock){
						lock.online=true;
						lock.mymain.logic.setNoInternetStatus2(true);
					}};
					if (theMessage.equals("status,offline")){synchronized(lock){
						lock.online=false;
						lock.mymain.logic.setNoInternetStatus2(false);
					}};
					log("Sockets listen PUBLISH_DEVICE_"+serial);
            		// Sent once per connection, after the first status line has been read.
            		out.println("key PUBLISH_DEVICE_"+serial);
            		out.println("publish MEDIA_EVENTS_"+serial + " up");
            		gotData = true;
				}

				if (out != null){
					readtimeout = false;
					System.err.println("MediaSubscribeThread: Sending Ping");
					// Sent on every pass, including passes that reuse a connection after a
					// timeout.
					out.println("p");
					if(in!=null)
					{
					    String userInput;
					    while((userInput = in.readLine()) != null)
					    {
				    	try{
							if (Thread.currentThread().isInterrupted())
							{
								log("Kiosk MediaSubscribeThread Subscribe Thread is Quitting");
								echoSocket.close();
								return;
							}		            		
							gotData = true;
		            		try{log("Got Sockets 2:"+userInput+"\n");
								synchronized(lock){};
								
								// Every line except a ping echo or an acknowledgement is answered
								// with OK before it is processed.
								if (!userInput.equals("p") && !userInput.equals("OK")){
									System.err.println("MediaSubscribeThread: Sending OK");									
									out.println("OK"); //Need to write if failed to process message, then don't respond with OK
								}
								
								final String[] theMessageArray = userInput.split(",");
								synchronized(lock)
								{		
								// Comma-separated fields are passed as an array, and the miss
								// counter is reset only after they are processed without an
								// exception.
								lock.ProcessMessage(theMessageArray);
								gotDataCount=0;
								}
		            	}catch (Exception e){gotDataCount=0;readtimeout = false;gotData=false;e.printStackTrace();}
					    }
					    catch (Exception e){readtimeout = false;gotData=false;e.printStackTrace();}
					}
				}
				
				}
			}catch (Exception e){readtimeout = true;gotData=false;
				e.getMessage();
				// readtimeout stays true only for timeouts; any other error clears it so the next
				// pass reconnects after the pause.
				if (e instanceof SocketTimeoutException){System.err.println("MediaSubscribeThread: Got 10 secs timeout, expected");}
				else{readtimeout = false;;
					synchronized(lock){};
					System.err.println("MediaSubscribeThread: Couldn't get I/O for the connection to server");
					System.err.println("MediaSubscribeThread:"+e.getMessage());
					System.err.println("\n2");
					System.err.println(e.getMessage());
					System.err.println("\n3");
					System.err.println(e.getLocalizedMessage());
					System.err.println("\n4");
					System.err.println(e.getCause());
				}
				}
			try{
				// Runs after an error or the end of the stream, pausing 5 seconds before
				// reconnecting; interruption during the pause restores the flag so the loop ends.
				if (!readtimeout){
					System.err.println("It was an error other than timeout, lets sleep");
					Thread.sleep(5000);
				}
			}
			catch (Exception e)
			{
				System.err.println("Got unknown error here...");
				if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			}

			
		}
		try { if (echoSocket != null) echoSocket.close(); } catch (Exception e) {}
		log("Kiosk Socket Subscribe Thread is Quitting");

	}

}

/*
 * Runs one loop that both reads from and writes to a board's serial port. Each pass reads with a
 * 100 ms timeout, appends the bytes to line and handles at most one response frame: "OK" goes to
 * gotOK, and anything else goes to kserver.AnalyzeValue under the kserver lock. Reading repeats
 * while the last read returned bytes. Then, at most every 250 ms, the head of allMessages is
 * removed and written. Glyph commands set waitForOK so gotOK can requeue them; exit() ends the
 * loop, after which run() closes the port.
 */
package com.quareria.cart;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PolpoSerial implements Runnable {
	private Object lastLogDate;
	private	final String TAG=getClass().getSimpleName();
	private boolean exit=false;
	private Polpo polpo;
	private boolean leave;
	long lastSend=0;
	String subdomain="";
	String server="";
	String mserver="";
	/**
	 * This outgoing queue is shared with Polpo, and every change to it locks on the list.
	 */
	ArrayList<BoardMessage> allMessages=new ArrayList<BoardMessage>();
	int serial;
	public PolpoSerial(BusinessLogic kserver,UsbSerialPort port,Polpo polpo) {
		this.polpo=polpo;
		this.kserver=kserver;
		this.port=port; 
	}
	BusinessLogic kserver;
	UsbSerialPort port;
	byte[][]currentPacket=new byte[2][60];
	public boolean waitForOK=false;
	 
	BoardMessage message=null;
	BoardMessage glyphMessage=null;

	// Removes matching messages one at a time until a pass finds none left
	public void clearMessages(MessageType statusPolling, int board) {
		synchronized (allMessages) {
		try {
		    boolean ok;
		    do {
				// AllMessages empties the queue at once. Any other type restarts the scan after
				// each removal, so [A,B,A] with type A takes two removing passes and one final
				// pass that finds nothing.
				if(statusPolling==MessageType.AllMessages) {
					allMessages.clear();
					return;
				}
				ok=false;
				try {
				for (int i=0; i<allMessages.size();i++) {
					if(statusPolling==allMessages.get(i).type) {
						try {
							allMessages.remove(i);
						}
						catch(Exception e) {
						}
						ok=true;
						break;
					}
				}
				}
				catch (Exception e) {
				}
		    }
			while(ok);
		}
		catch(Exception e) {
		}
		}
	}
	
	private long waitForOKTime;
	
	private void hardlog(String msg) {
		synchronized(kserver) {
		kserver.log("Serial Sender: "+msg);
		}
	}

	public void gotOK() {
	    try {
		if(waitForOK) {
			// An OK arriving too late means the line is sent again, up to three tries
			if(new Date().getTime()-waitForOKTime>2000) {
			    // glyphMessage is the glyph waiting for this OK. It goes back to the front of the
			    // queue so it is sent next.
			    waitForOK=false;
			    glyphMessage.retryCount++;
			    // If retryCount starts at 0, it becomes 1 and then 2 and the glyph is requeued
			    // both times; at 3 the glyph is dropped. An OK within two seconds only clears
			    // waitForOK.
			    if(glyphMessage.retryCount<3) {
			        synchronized (allMessages) {
			        allMessages.add(0, glyphMessage);
			        }
			    }
			}
			else {
			    waitForOK=false;
			}
		}
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}

	long lastPacketDateTime;	
	
	private void sendString(String message) {
		// The newline is added only when missing, so run()'s own trailing "\n" is not doubled. A
		// failed write calls exit(3), which ends the run loop.
		if(!message.endsWith("\n")) {
			message=message+"\n";
		}
		byte [] buffer = new byte[message.length()];
		for(int chindex=0;chindex<message.length();chindex++) {
			buffer[chindex]=(byte)message.getBytes()[chindex];
		 }
		 try {
			 port.write(buffer, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			exit(3);
		}		
	}
	
	
	public void run() {
		byte[] buffer = new byte[1000];
		String line="";
		long t=new Date().getTime();
		
		do {
		try {
					boolean needs_run=true;
					while(needs_run) {
					 int red=0;
						try {
							// Read errors are only printed; red stays 0, which ends the inner read
							// loop.
							red = port.read(buffer, 100);
						} catch (IOException e) {
							e.printStackTrace();
						}
					    needs_run=false;
						// needs_run is set only when bytes arrived, so reading continues until a
						// read returns nothing.
						for(int i=0;i<red;i++) {
						line+=(char)(buffer[i]&0xFF);
						needs_run=true;
						}
					 // '^' starts a response; '\n', '\r' or '|' ends it
					 String buffer_line="";
				     for(int i=0;i<line.length();i++) {
				    	 if(line.charAt(i)=='^') {
				    		 buffer_line="";
				    	 }
				    	 else if (line.charAt(i)=='\n'||line.charAt(i)=='\r'||line.charAt(i)=='|') {
				    		 // Empty frames are skipped, so the "\n" of a "\r\n" pair does not
				    		 // produce a second response.
				    		 if(!buffer_line.isEmpty()) {
									String responseRead=buffer_line;
									line=line.replace("\r\n", "\n");
									// The consumed frame is cut off and the scan stops, leaving
									// later frames for a later pass. For example, "^w,5\n^OK\n"
									// yields "w,5" now and "OK" afterwards.
									line=line.substring(i+1);
									System.out.println("SerialReader: "+responseRead);
									if(responseRead.equals("OK")) {
										gotOK();
									    break;
									}
									synchronized(kserver) {
										try {
											kserver.AnalyzeValue(19,responseRead,this.polpo);
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									}
				             }
				    	}
				    	else {
				    		buffer_line=buffer_line+(char)line.charAt(i);
				    	}
				     }
				     System.out.println("");
					}
				if (leave) {
					break;
				}
				else {
					long d=new Date().getTime();
					if(d-lastSend>250) {
					   lastSend=d;
					   if(d-t>10000) {
						   t=new Date().getTime();

					   }
					   if(allMessages.size()>0) {
						   synchronized (allMessages) {
						   message = allMessages.get(0);
						   if(message!=null) {
							      try {
								        if(allMessages.size()>0) {
								        	allMessages.remove(0);
								        }
							    } catch (Exception e) {
								
							    }
						   }
						   }
						   if(message==null) {
							   continue;
						   }
						   // response begins with message.message, so the prefix checks below
						   // match only messages whose text already starts with "\n".
						   String response=message.message+"\n";
						   try {
							   if (port!=null) {
								       sendString(response);
							   }
							   else {
								   hardlog("Not sending, outputStream is null board "+polpo.serial);
							   }
						   } 
						   catch (Exception e) {
							   e.printStackTrace();
							   hardlog("Not sending, outputStream is error board "+polpo.serial);
							   break;
						   }

						   if(response.startsWith("\nc:glyph,")) {
							   try {
								   // After a glyph, the thread waits 200 ms, then records the
								   // message as glyphMessage, sets waitForOK and stamps the time
								   // for gotOK's two-second check.
								   Thread.sleep(200);
							   }
							   catch (Exception e) {
								   e.printStackTrace();
							   }
							   try {
								   glyphMessage=message;
								   waitForOK=true;
								   waitForOKTime=new Date().getTime();
							   }
							   catch (Exception e) {
								   e.printStackTrace();
							   }
						   }
						   else if(response.startsWith("\nc:display,0,|")) {
								   // Display messages only restamp waitForOKTime and do not set
								   // waitForOK.
								   try {
									   waitForOKTime=new Date().getTime();
								   }
								   catch (Exception e) {
									   e.printStackTrace();
								   }
						   }
						   else if(response.startsWith("\nc:display,")) {
								   try {
									   waitForOKTime=new Date().getTime();
								   }
								   catch (Exception e) {
									   e.printStackTrace();
								   }
						   }
						   else if(response.startsWith("\nunlock")) {
						   }
					}
				}
				}
				}
				catch (Exception exception1) {
					exception1.printStackTrace();
					hardlog(exception1.getMessage());
				}
		} while (!leave);
		// Reached once leave is set; the reader thread closes the port itself.
		try {
	        port.close();
        } catch (IOException e) {
	        e.printStackTrace();
        }
	}
	
	
	public void exit(int i) {
		// Only sets the flag. The loop sees it after its current pass, so shutdown can lag by a
		// read timeout and one send.
		leave=true;
	}
}

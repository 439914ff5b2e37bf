/*
 * Drives one board's serial port on its own thread. Each pass reads incoming bytes and splits them
 * into values that end at a line break or '|'; a '^' discards what came before it. Each value goes
 * to AnalyzeValue under the BusinessLogic lock, except "OK", which goes to gotOK. At most every
 * 250 ms, the first queued message is then removed and written with a newline. Other threads add
 * or clear messages under the allMessages lock, and exit ends the loop, after which the port is
 * closed.
 */
package com.quareria.cart;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SonicSerial implements Runnable 
{
	private final String TAG = this.getClass().getSimpleName();
	 private boolean exit=false;
	long lastSend=0;
	String subdomain="";
	String server="";
	String mserver="";
	private boolean leave;
	private Object lastLogDate;
	
	ArrayList <BoardMessage> allMessages = new ArrayList <BoardMessage> ();
	
	byte currentPacket[][]=new byte[2][60];
	private long waitForOKTime;
	public boolean waitForOK=false;
	BoardMessage message=null;
	BoardMessage glyphMessage=null;
	int serial;
	long lastPacketDateTime;
	BusinessLogic kserver;
	private Sonic sonic;
	UsbSerialPort port;

	public SonicSerial(BusinessLogic kserver, UsbSerialPort port, Sonic sonic)
	{
		this.kserver=kserver;
		this.sonic=sonic;
		this.port=port;
	}
	
	/**
	 * Removes the first matching message and then rescans from the start, until a scan removes
	 * nothing. AllMessages instead empties the list in one step.
	 */
	public void clearMessages(MessageType type, int serial) {
		synchronized (allMessages) {
		try
		{
			// Removes matching messages one at a time until none is left
			while(true){
				if(type==MessageType.AllMessages)
				{
					allMessages.clear();
					break;
				}
				boolean something_removed=false;
				try
				{
					for(int a=0;a<allMessages.size();a++)
					{
						if(type==allMessages.get(a).type)
						{
							try
							{
								allMessages.remove(a);
							}
							catch(Exception e1)
							{
								
							}
							something_removed=true;
							
							break;
						}
					}
				}
				catch(Exception e)
				{
					
				}
				
				if(!something_removed)
					break;
			}
		}
		catch(Exception ex)
		{
			
		}
		}
	}
	
	private void hardlog(String string) 
	{
		synchronized(kserver)
		{
			kserver.log("Sonic Serial: "+string);
		}
		
	}

	public void gotOK() 
	{
		try
		{
			if(waitForOK)
			{
				Date d=new Date();
				// For example, a glyph stamped at 10000 ms whose OK arrives at 12500 ms gives
				// 2500, which is late, so it is requeued.
				long millis=d.getTime()-waitForOKTime;
				// An OK that arrives too late puts the message back for another try
				if(millis>2000)
				{
					waitForOK=false;
					glyphMessage.retryCount++;
					// The glyph goes back to the front at most twice: retryCount 1 and 2 are
					// requeued, 3 is dropped.
					if(glyphMessage.retryCount<3)
						synchronized (allMessages) {
							allMessages.add(0,glyphMessage);
						}
				}
				else
				{
					waitForOK=false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void sendString(String string) 
	{
		{
			if(!string.endsWith("\n"))
				string+="\n";
			// Uses the platform default encoding. A write error, including the 1000 ms timeout,
			// makes the run loop leave through exit(3).
			byte[] writeBuffer2=new byte[string.getBytes().length];
			for(int a=0;a<writeBuffer2.length;a++)
				writeBuffer2[a]=string.getBytes()[a];
			try
			{
				port.write(writeBuffer2, 1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				exit(3);
			}
		}
		
	}

	public void run()
	{
		byte readBuffer[]=new byte[1000];
		long ztimeSessionStart =(new Date()).getTime();
		
		String buffer="";
		do
		{
			try
			{
				int n=1;
				String xbuffer;
				while(n!=0)
				{
					int read;
					try 
					{
						// Waits up to 100 ms for data. An IOException counts as no data, which
						// ends this read loop.
						read=port.read(readBuffer, 100);
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						read=0;
					}
					
					n=0;
					for(int a=0;a<read;a++)
					{
						// Each byte becomes one char from 0 to 255, so multi-byte text is not
						// decoded.
						buffer+=(char)(readBuffer[a]&0xFF);
						n=1;
					}
					
					
					xbuffer="";
					// Handles at most one complete value per read. The remaining text stays in
					// buffer and is scanned again on the next read.
					for(int a=0;a<buffer.length();a++)
					{
						char c=buffer.charAt(a);
						if(c=='^')
						{
							xbuffer="";
							continue;
						}
							
						
						// '|' ends a value just like a line break
						if(c=='\n' || c=='\r' || c=='|')
						{
							if(xbuffer!="")
							{
								buffer=buffer.substring(a+1);
								buffer=buffer.replace("\r\n","\n");
								System.out.println("Sonic Serial: "+xbuffer);
								if(xbuffer.equals("OK"))
									gotOK();
								else
								{
									synchronized(kserver)
									{
										try 
										{
											kserver.AnalyzeValue(19, xbuffer,sonic.polpo);
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
									}
								}
								break;
							}
							xbuffer="";
						}
						else
							xbuffer+=(char)c;
					}
					
					System.out.println("");
				}
				if(leave)
					break;
				
				Date d=new Date();
				long time=d.getTime();


				// Messages are sent at most every 250 ms
				long millis=time-lastSend;
				
				// If it is too soon to send, the loop goes back to reading without touching the
				// queue.
				if(millis<=250)continue;
				lastSend=time;

				millis=time-ztimeSessionStart;
				
				if(millis>10000)
				{
					d=new Date();
					ztimeSessionStart=d.getTime();
				}
				
				if(allMessages.size()<=0)
					continue;
				
				
				
				
				message=null;
				synchronized (allMessages) {
				message = allMessages.get(0);
				if(message!=null)
				{
					try
					{
						if(allMessages.size()>0)
						{
							allMessages.remove(0);
						}
					}
					catch(Exception e)
					{
						
					}
				}
				}
				
				if(message==null)
					continue;
				
				String packet="";
				packet=message.message;
				
				packet+="\n";
				
				try
				{
					
					if(port!=null)
					{
						sendString(packet);
					}

					else
					{
						hardlog ("Not sending, outputStream is null board "+sonic.serial);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					hardlog ("Not sending, outputStream is error board "+sonic.serial);
					// Leaving the loop here closes the port below.
					break;
				}
				
				// These prefixes match only message text that itself starts with a newline.
				if(packet.startsWith("\nc:glyph,"))
				{
					try
					{
						// This pause delays the next read. The OK clock starts after it, so the
						// glyph counts as late if its OK comes more than 2 seconds after this
						// point.
						Thread.sleep(200);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						glyphMessage=message;
						waitForOK=true;
						d=new Date();
						waitForOKTime=d.getTime();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(packet.startsWith("\nc:display,0,|"))
				{
					// Display commands restamp waitForOKTime without setting waitForOK, so a
					// pending glyph's 2-second window restarts from here.
					try
					{
						d=new Date();
						waitForOKTime=d.getTime();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				
				else if(packet.startsWith("\nc:display,"))
				{
					try
					{
						d=new Date();
						waitForOKTime=d.getTime();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				hardlog(ex.getMessage());
			}
			
		} while(!leave);
		
		try 
		{
			port.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}




	
	public void exit(int why)
	{
		// The loop sees this flag only after the current read-and-send pass.
		leave=true;
	}
}

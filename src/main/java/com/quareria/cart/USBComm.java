/*
 * Drives one USB serial card reader on its own thread. run opens the port, calls the subclass's
 * init, then loops every 200 ms, reading bytes into fixedReadBuffer and sending a throttled poll.
 * A read that returns bytes appends them. A read that returns none hands the collected bytes to
 * the subclass's processData; if that reports a card, callServer validates it through a new
 * CardService. exit closes the connection and sets leave, which the loop checks at the end of each
 * pass.
 */
package com.quareria.cart;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

abstract class USBComm  implements Runnable {
	String className;
	protected String deviceType="GenericUSB";
	/**
	 * Time in ms of the last received bytes or the last poll sent; sendPoll only sends once more
	 * than 1000 ms have passed since it.
	 */
	private long waitingForDataTime;
	/**
	 * Collects the bytes of one message across reads, and currentFixedReadBufferPos counts the
	 * valid ones; run discards everything once the total would pass 600 bytes.
	 */
	byte[] fixedReadBuffer=new byte[600];
	int currentFixedReadBufferPos=0;
	boolean encrypted;
	BusinessLogic businessLogic;
	String server = "";
	
	int serial = 0;
	private int justStarted = 0;
	private boolean oneSec;
	private boolean leave;
	private String pollString = null;
	private CardService cardService = null;
	/**
	 * Used by setupConnection with 8 data bits, 1 stop bit and no parity; subclasses set it in
	 * their constructor, before run opens the port.
	 */
	protected int baudRate=9600;
	 public static final String ACTION_USB_PERMISSION = "com.quareria.cart.USB_PERMISSION";
	 public UsbManager usbManager;
	 public UsbDeviceConnection connection;
	 public UsbSerialDriver driver;
	 public UsbSerialPort port;
	 public boolean connected; 
	 public float firmware;


	
	 public USBComm(BusinessLogic kserver, UsbManager usbManager,UsbSerialDriver driver,int instanceID,int mserial) {

		 super();
		 this.businessLogic = kserver;
		 this.serial=mserial;
		 className=this.getClass().getName();
		 kserver.log(className + ": Starting " + instanceID);
		 this.driver=driver;
		 this.usbManager=usbManager;
		 // Only the driver's first port is used; get(0) throws if the driver reports none.
		 port = driver.getPorts().get(0); 
		// list all usb devices
		System.out.println(listUsbDevices());
  

			
	 }
	 

	 /**
	  * Reads b[0] as the high byte and b[1] as the low byte of an unsigned 16-bit value, e.g.
	  * {0x01, 0x02} gives 258; b needs at least two elements.
	  */
	 public static int byteArrayToInt(byte[] b) 
	 {
	     return   b[1] & 0xFF | (b[0] & 0xFF) << 8;
	 }

    /**
     * Builds a readable dump of every attached device with its interfaces and endpoints, or a
     * short message when the manager is null or reports no devices.
     */
    public String listUsbDevices(){
    	if (usbManager==null){
    		return "no usb devices";
    	}
    	HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

    	if (deviceList.size() == 0)
    		return "no usb devices found";
    	String msg="";
    	for (UsbDevice usbDevice : deviceList.values()) {

    		// To open a connection with this device, call UsbManager.openDevice(UsbDevice).
    		msg+="Name: " + usbDevice.getDeviceName();
    		msg+="\nID: " + usbDevice.getDeviceId();
    		msg+="\nProtocol: " + usbDevice.getDeviceProtocol();
    		msg+="\nClass: " + usbDevice.getDeviceClass();
    		msg+="\nSubclass: " + usbDevice.getDeviceSubclass();
    		msg+="\nProduct ID: " + usbDevice.getProductId();
    		msg+="\nVendor ID: " + usbDevice.getVendorId();
    		msg+="\nInterface count: " + usbDevice.getInterfaceCount();

    		for (int iIndex = 0; iIndex < usbDevice.getInterfaceCount(); ++iIndex) {
    			UsbInterface iface = usbDevice.getInterface(iIndex);

    			msg+="\n  Interface " + iIndex;
    			msg+="\n\tInterface ID: " + iface.getId();
    			msg+="\n\tClass: " + iface.getInterfaceClass();
    			msg+="\n\tProtocol: " + iface.getInterfaceProtocol();
    			msg+="\n\tSubclass: " + iface.getInterfaceSubclass();
    			msg+="\n\tEndpoint count: " + iface.getEndpointCount();

    			for (int eIndex = 0; eIndex < iface.getEndpointCount(); ++eIndex) {
    				msg+="\n\t  Endpoint " + eIndex;
    				msg+="\n\t\tAddress: " + iface.getEndpoint(eIndex).getAddress();
    				msg+="\n\t\tAttributes: " + iface.getEndpoint(eIndex).getAttributes();
    				msg+="\n\t\tDirection: " + iface.getEndpoint(eIndex).getDirection();
    				msg+="\n\t\tNumber: " + iface.getEndpoint(eIndex).getEndpointNumber();
    				msg+="\n\t\tInterval: " + iface.getEndpoint(eIndex).getInterval();
    				msg+="\n\t\tType: " + iface.getEndpoint(eIndex).getType();
    				msg+="\n\t\tMax packet size: " + iface.getEndpoint(eIndex).getMaxPacketSize();
    			}
    		}
    	}
		return msg;
 
	   	
	   
    	
    }
    /**
     * A null connection from openDevice means access is missing, so a permission request is
     * broadcast and the method returns with connected still false; any exception while opening or
     * configuring also sends that request.
     */
    private void setupConnection(){
		if (port!=null){
			try {
				connection = usbManager.openDevice(driver.getDevice());

				if (connection == null) {
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent(ACTION_USB_PERMISSION), 0);
					usbManager.requestPermission(driver.getDevice(), mPermissionIntent);

					return;
				}
				port.open(connection);
				port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
				connected=true;
				
			} catch (Exception e) {

				try {
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(businessLogic.mymain, 0, new Intent(ACTION_USB_PERMISSION), 0);
					usbManager.requestPermission(driver.getDevice(), mPermissionIntent);

					return;
				}catch (Exception ee) {
					ee.printStackTrace();
				}

			}
 
			
		}
    }
    /**
     * Returns at once while pollString is null. Since run refreshes waitingForDataTime on each
     * received chunk, a poll goes out only after the line has been quiet for over a second, and
     * the read position is reset so the reply starts at offset 0.
     */
    public void sendPoll() {
    
		if (pollString == null) {
			return;
		}
		
		if (new Date().getTime() - waitingForDataTime <= 1000 ) return;
		
		waitingForDataTime=new Date().getTime();
		currentFixedReadBufferPos=0;
		
		sendHexString(pollString);
    }
    /**
     * Expects space-separated hex bytes, e.g. "02 1A FF" becomes {0x02, 0x1A, (byte)0xFF}; all
     * tokens are parsed before sending, so one bad or empty token (such as from a double space)
     * sends nothing.
     */
    public void sendHexString(String str){		
		try {
			String[] arrs = str.split(" ");
			byte[] outBuffer=new byte[arrs.length];
			for (int i=0;i < arrs.length;++i) {
				outBuffer[i] = (byte)Integer.parseInt(arrs[i],16);
			}
			send (outBuffer);		
		} catch (Exception e) {
			e.printStackTrace();
		
		}
    	

    	
    }
    /**
     * Writes with a 1000 ms timeout; on an IOException it calls setupConnection again but does not
     * resend the buffer.
     */
    public void send (byte outBuffer[]) {
    	try {
    		port.write(outBuffer,1000);	

        } catch (IOException e) {
            e.printStackTrace();
 			///try to reconnect
 		   setupConnection();
    		
        } catch(Exception e) {
        		e.printStackTrace();
        
        }
    }
	public void run() {
 		setupConnection();

			justStarted=0;
			init();
			

		byte readBuffer[]=new byte[1000];
		while (true) {
			try
			{
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
		try{

		int result = 0;


			// Waits up to 1000 ms; a timeout yields 0, which leads to processData below even when
			// nothing was collected.
			result=port.read(readBuffer,1000);
				
				// Example: with 550 bytes held and 60 new ones, 610 exceeds 600, so both are
				// dropped; result is zeroed, so the else branch then calls processData with a
				// count of 0.
				if (result>=600 || currentFixedReadBufferPos>=600 || currentFixedReadBufferPos+result>600) {
					///too much, probably corrupt - clean up
					currentFixedReadBufferPos=0;
					result=0;

				}
				if ( (result > 0)) {
					
					waitingForDataTime=new Date().getTime();					
					///move bytes into real reader
					
					for (int i=0;i<result;++i) {
						fixedReadBuffer[currentFixedReadBufferPos+i]=readBuffer[i];
					}
					currentFixedReadBufferPos+=result;
					
					
				}
				else
				{
		
					CardInfo2 credit=new CardInfo2();
					if (processData(credit, fixedReadBuffer,  currentFixedReadBufferPos)) {
						callServer(credit);
					}
					currentFixedReadBufferPos=0;
					oneSec=false;
					
					
				}
				
				
				

				sendPoll();
				
				
			}
		    catch(IOException e){
		        //woops, fatal error 
		    	e.printStackTrace();
				// An IOException from read ends the thread after logging; other exceptions are
				// logged and the loop carries on.
				try {
					synchronized(businessLogic) {
						businessLogic.log(className + ": Error 4 " + e.getMessage());
						return;
					}	
				}
				catch(Exception ee) {
					return;
				}
		      } catch(Exception e) {
		    	
		      e.printStackTrace();
		    	
		    	try {
					synchronized(businessLogic) {
						businessLogic.log(className + ": Error 2 " + e.getMessage());
					}	
				}
				catch(Exception ee) {
					
				}
		    	
		    }

		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// leave is only checked here, so after exit the thread stops at the end of its current
			// pass.
			if (leave) {
				return;
			}
	}	}
	public void exit(int locationId) {
		try {
			if (connection!=null)
				connection.close();
			
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				synchronized(businessLogic) {
					businessLogic.log(className + ": Error 3 " + e.getMessage());
				}	
			}
			catch(Exception ee) {
				
			}
		}
		synchronized(businessLogic) {
			businessLogic.log(className + ": Asked to leave " + locationId);
		}
		leave=true;
	}
	protected abstract void init();
	abstract boolean processData(CardInfo2 credit, byte[] fixedReadBuffer, int currentFixedReadBufferPos);
	
	 /**
	  * Holds the businessLogic monitor for the whole validation and builds a new CardService on
	  * each call; it returns true unless an exception is thrown, so the result does not reflect
	  * the validation outcome.
	  */
	 public boolean callServer(CardInfo2 info) {
			try{
			
			synchronized(businessLogic) {
			businessLogic.log(className + ": Calling Server");
			cardService = new CardService(businessLogic,serial,businessLogic.filesPath);
			
			cardService.validate_card(encrypted,deviceType,info.cardInfo,info.cardNumber,info.firstName,info.lastName,info.exp,info.toJSON(),info.contactless);
			}
			return true;
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		
	}
	
	
	/**
	 * Masks each byte to 0-255 and pads it to two uppercase hex digits, e.g. {0x0A, (byte)0xFF}
	 * gives "0A FF", the same form sendHexString reads; count must not exceed the buffer length.
	 */
	protected String buffToHexString(byte buff[],int count) {
		String output="";
		if (buff==null)
			return "";
		
		for (int i=0;i<count;++i) {
			//output with 2 hex as strings, seperate with spaces, all uppercase
        	output+=String.format("%2s", Integer.toHexString(buff[i] & 0xFF)).replace(' ', '0').toUpperCase() + " ";
		}
		return output.trim();
	}

}
